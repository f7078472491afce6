package com.ralrofen.discover

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.ServiceConfigManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.BaseActivity
import com.ralrofen.run.StandIn
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/** Shared by the discover, spark and contact tests: the signed-in user, a host screen, list rows. */
val store get() = StandIn.server!!.store

val likes get() = store.bag("likes") { mutableListOf<MutableMap<String, Any?>>() }

/** [from] likes (or passes) [to], as the server keeps it. */
fun like(from: String, to: String, kind: String = "like") {
    likes.removeAll { it["from"] == from && it["to"] == to }
    likes += mutableMapOf("from" to from, "to" to to, "kind" to kind, "source" to "", "time" to System.currentTimeMillis() / 1000 + likes.size, "day" to "")
}

/** Signs the seed's user [id] in (a server token, the app's user with a photo) and loads today's limits. */
fun signIn(id: String, member: Int = 0) {
    val u = store.users[id]!!
    likes.removeAll { it["from"] == id || it["to"] == id }
    store.matches.removeAll { it.first == id || it.second == id }
    synchronized(store.views) { store.views.removeAll { it.second == id } }
    UserManager.getInstance().accessToken = AccessToken(store.issueToken(id))
    UserManager.getInstance().user = UserEntity(userId = id, username = u["username"].toString(), avatar = "https://img/$id.jpg",
        gender = (u["gender"] as Number).toInt(), matchGender = (u["matchGender"] as Number).toLong(), verified = 1, member = member,
        photos = mutableListOf(PhotoEntity(id = "1", url = "https://img/$id.jpg", userId = id)))
    ServiceConfigManager.getInstance().requestConfig()
}

/** Keeps what [keys] of the seed's user [id] hold now; the function returned puts them back (for the tests after one that changes them). */
fun keep(id: String, vararg keys: String): () -> Unit {
    val user = store.users[id]!!
    val kept = keys.associateWith { user[it] }
    return { kept.forEach { (key, value) -> if (value == null) user.remove(key) else user[key] = value } }
}

/**
 * No seed account is paid: this makes the seed's user [id] a paying member in the stand-in's store
 * (test code alone does), with one Google Play payment of the month on record; [member] 0 ends it.
 */
fun paid(id: String, member: Int = 1) {
    val u = store.users[id]!!
    u["member"] = member
    val payments = store.bag("payments") { mutableMapOf<String, MutableList<MutableMap<String, Any?>>>() }
    payments.remove(id)
    val now = System.currentTimeMillis() / 1000
    if (member > 0) payments[id] = mutableListOf(mutableMapOf("transId" to "GPA.3345-$id", "type" to "1", "typeName" to "Google Play",
        "amount" to "29.99", "currency" to "USD", "username" to u["username"], "paymentDateTsp" to now - 10 * 86400, "expiredDateTsp" to now + 20 * 86400))
}

/** A screen of the app's own kind (BaseActivity) holding [fragment]. */
class Host : BaseActivity()

fun <F : Fragment> host(fragment: F): F {
    val activity = Robolectric.buildActivity(Host::class.java).setup().get()
    activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    return fragment
}

/** The seed's users (1001-1013; other tests may register more) in the rows of [list]. */
@Suppress("UNCHECKED_CAST")
fun users(list: RecyclerView) = (list.adapter as BaseQuickAdapter<ListUserEntity, *>).data.map { it.userId }.filter { (it.toLongOrNull() ?: 0) in 1001..1013 }

/** The shown row of user [id] in [list]. */
@Suppress("UNCHECKED_CAST")
fun row(list: RecyclerView, id: String): android.view.View {
    val adapter = list.adapter as BaseQuickAdapter<ListUserEntity, *>
    list.measure(1080 or (1 shl 30), 4000 or (1 shl 30)); list.layout(0, 0, 1080, 4000)
    ShadowLooper.idleMainLooper()
    return list.findViewHolderForAdapterPosition(adapter.data.indexOfFirst { it.userId == id } + adapter.headerLayoutCount)!!.itemView
}
