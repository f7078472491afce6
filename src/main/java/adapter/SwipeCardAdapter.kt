/*
 * Binds user cards for a swipe deck, turning each ListUserEntity in a fixed list into an item
 * view. getView picks one of three layouts by userId: "-2" builds a liked-me summary card, "-3"
 * builds a dating-gallery card when the configured gallery card has both a photoId and a src, and
 * every other entry fills a recycled item_card through a ViewHolder kept in the view's tag. The
 * liked-me card reads its count from BadgeManager and its faces from CardDataManger. It then shows
 * either a five-avatar stack or a RecyclerView list.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.CardDataManger
import com.ralrofen.common.manager.ServiceConfigManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.util.userNeedShowVerifyIncomeIcon
import com.ralrofen.common.util.userNeedShowVerifyMIcon
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.spark.R

import java.util.Locale

/**
 * Positions index straight into dataList, so getCount, getItem and getView must be called with
 * positions below the list size the adapter was built with.
 */
class SwipeCardAdapter(private val context: Context, private val dataList: List<ListUserEntity>) :
    BaseAdapter() {

    override fun getCount(): Int {
        return dataList.size
    }

    override fun getItem(position: Int): ListUserEntity {
        return dataList[position]
    }

    /**
     * The id comes from the entity's hashCode, so two entities that are equal under equals() get
     * the same id.
     */
    override fun getItemId(position: Int): Long {
        return dataList[position].hashCode().toLong()
    }

    /**
     * Only the normal path reuses convertView. The liked-me and gallery paths inflate a fresh view
     * on every call and return before the holder logic runs.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val user = dataList[position]

        // "-2" marks the liked-me card
        if (user.userId == "-2") {
            // This view never gets a tag, so the tag check below keeps it from being reused as a
            // normal card.
            val view =
                LayoutInflater.from(context).inflate(R.layout.item_card, parent, false)
            showLikesMe(ViewHolder(view))
            return view
        }
        // 分为普通item和dating_gallery item
        if (user.userId == "-3") {
            val datingGalleryCard = ServiceConfigManager.instance.datingGalleryCard
            // A null photoId or src counts as length 0. If either is empty, a "-3" entry falls
            // through and is drawn as a normal card from its own avatar.
            if ((datingGalleryCard.photoId?.length ?: 0) > 0 && (datingGalleryCard.src?.length ?: 0) > 0) {
                return getDatingGalleryView(parent, datingGalleryCard.src!!).apply {
                    findViewById<ImageView>(R.id.ivHead).load(
                        datingGalleryCard.src!!,
                        radius = context.dimen(R.dimen.corner_spark_card),
                        cropInfo = user.cropInfo
                    )
                }
            }
        }
        // A non-null tag marks a view built by this branch, since only here is a ViewHolder
        // stored. Any other convertView is dropped and a new item_card is inflated.
        val view =
            if (convertView != null && convertView.tag != null) convertView else LayoutInflater.from(
                context
            ).inflate(R.layout.item_card, parent, false).apply {
                tag = ViewHolder(this)
            }
        val holder = view.tag as ViewHolder

        holder.ivHead.load(
            user.avatar,
            radius = context.dimen(R.dimen.corner_spark_card),
            cropInfo = user.cropInfo
        )

        val photoNum = user.photoCnt
        // The photo counter appears only for two or more photos. A count of 0 or 1 hides the whole
        // counter layout.
        if (photoNum > 1) {
            holder.tvPhotoNum.text = photoNum.toString()
            holder.tvPhotoLyt.visible()
        } else {
            holder.tvPhotoLyt.gone()
        }

        // For example, username "anna" and age 28 give "ANNA, 28". Locale.ROOT keeps the
        // uppercasing the same on every device locale.
        holder.tvUsername.text = user.username.uppercase(Locale.ROOT) + ", " + user.age

		holder.ivPremium.visible(user.isGold)

        holder.ivVerify.visible(user.isVerified)
        // The expression reduces to income-check OR multimillionaire-check. For example, false for
        // income and true for multimillionaire still shows ivVerifyIncome, while
        // ivMultimillionaire itself is always hidden.
        holder.ivVerifyIncome.visible(userNeedShowVerifyIncomeIcon(user.incomeVerified(), user.gender) && !userNeedShowVerifyMIcon(user.multiMillionaireVerified(), user.gender) ||
            userNeedShowVerifyMIcon(user.multiMillionaireVerified(), user.gender))
        holder.ivMultimillionaire.visible(false)

        val strGender = TypeConfig.instance.typeGender.getValueByKey(user.gender, true)
        // The gender label is prefixed only when the is_bc_genders flag is on and the label is
        // non-empty. For example, "Woman" yields "Woman, " before the location, and otherwise only
        // the location shows.
        val strJoinGender = when {
            boolean(com.ralrofen.common.R.bool.is_bc_genders) && strGender.isNotEmpty() -> strGender + ", "
            else -> ""
        }
        holder.tvInfo.text = strJoinGender + UserHelper.getExtendLocation(user)

        // Recycled views may still hold the like/dislike overlay alpha from an earlier card.
        // Resetting it to 0 starts each new card with both overlays hidden.
        holder.ivLike.imageAlpha = 0
        holder.ivDislike.imageAlpha = 0

        // tvUserOnline is hidden in all three branches. The online and recently-online branches
        // only update its text, and only the offline branch also hides tvOnline and
        // tvOnlineRecently.
        if (user.isOnline) {
            holder.tvUserOnline.gone()
            holder.tvUserOnline.text = string(com.ralrofen.common.R.string.label_online)
        } else if (user.isOnLineRecently) {
            holder.tvUserOnline.gone()
            holder.tvUserOnline.text = string(com.ralrofen.common.R.string.label_online_recently)
        } else {
            holder.tvUserOnline.gone()
            holder.tvOnline.gone()
            holder.tvOnlineRecently.gone()
        }

        // Living-with text appears only when the need_living_with flag is on and the looked-up
        // value is non-null and non-empty. It is hidden in every other case, so a recycled view
        // never keeps an old value.
        if (boolean(com.ralrofen.common.R.bool.need_living_with)) {
            val livingWith = UserHelper.getLivingWithValue(user.disability)
            holder.tvLivingWith.text = livingWith
            holder.tvLivingWith.visible(!livingWith.isNullOrEmpty())
        } else {
            holder.tvLivingWith.gone()
        }

        holder.likedMeTip.visible(user.isLikedMe)

        //init lottie  ivLikeAnim
        holder.ivLikeAnim.setSafeMode(true)
        // Checking isAnimating keeps a recycled card whose animation is still running from being
        // restarted on every rebind.
        if (!holder.ivLikeAnim.isAnimating) {
            holder.ivLikeAnim.playAnimation()
        }

        //lgbt icon
        holder.ivLgbt.apply {
            // The icon is both selected and shown only when lightLgbtLogo() is true. Otherwise it
            // is hidden and isSelected is left unchanged.
            if (user.lightLgbtLogo()) {
                isSelected = true
                visible()
            } else {
                gone()
            }
        }

        //职业
        val occupation = TypeConfig.instance.typeOccupation.getValueByKey(user.occupation)
        if (occupation.isNotEmpty()) {
            holder.tvOccupation.visible()
            holder.tvOccupation.text = when {
                // A looked-up label of "Other", or the occupation key 0x800000L, is shown as
                // "Other occupation". Any other non-empty label is shown as is, and an empty
                // lookup hides the field.
                occupation == "Other" || user.occupation == 0x800000L -> "Other occupation"
                else -> occupation
            }
        } else {
            holder.tvOccupation.gone()
        }

        return view
    }

    /**
     * A new gallery view is inflated on every call with no tag. Its two buttons get listeners for
     * the given image url, and both texts are held at 12f.
     */
    private fun getDatingGalleryView(parent: ViewGroup, url: String): View {
        return UIHelper.inflate(context, R.layout.item_spark_dating_gallery, parent, false).apply {
            findViewById<View>(R.id.tv_download).click(listener = downloadClickListener(this, url))
            findViewById<View>(R.id.tv_see_more).click(listener = seeMoreClickListener())
            findViewById<TextView>(R.id.tv_download).keepOriginTextSize(12f)
            findViewById<TextView>(R.id.tv_see_more).keepOriginTextSize(12f)
        }
    }

    /**
     * The lookups through rootView below expect the vsLikedMe stub's layout to be present once the
     * stub is made visible, as a ViewStub inflates its layout when set visible.
     */
    private fun showLikesMe(holder: ViewHolder) {
        holder.vsLikedMe.visible()
        holder.viewLayer.gone()
        holder.rootView.let { rootView ->
            val rvLikesMeList = rootView.findViewById<RecyclerView>(R.id.rv_likes_me_list)
            val btLikesMeBuy = rootView.findViewById<Button>(R.id.bt_likes_me_buy)
            val btLikesMeOk = rootView.findViewById<Button>(R.id.bt_likes_me_ok)
            val tvLikesMeContent = rootView.findViewById<TextView>(R.id.tv_likes_me_content)
            val clLikedMeStack = rootView.findViewById<ConstraintLayout>(R.id.liked_me_stack)
            // The badge count is used first. A null or zero badge falls back to the size of
            // likedMeList, so badge 0 with 7 cached users gives 7.
            val likeMeCount =
                (BadgeManager.instance.badgeLiveData.value?.likedMe
                    ?: 0).let { if (it == 0) CardDataManger.instance.likedMeList.size else it }
            //更改集合内容展示
            if (likeMeCount >= 5 && CardDataManger.instance.likedMeList.size >= 5) {
                // The stack is used only when both the count and the cached list reach 5, so
                // reading indexes 0 to 4 below cannot go out of range. For example, badge 12 with
                // only 3 cached users falls back to the list.
                rvLikesMeList.gone()
                clLikedMeStack.visible()
                val likesMeList: List<ListUserEntity> = CardDataManger.instance.likedMeList.map { it.copy() }
                // The last entry of a copy of likedMeList is marked "-2"; the shared list keeps its
                // ids. last() throws NoSuchElementException on an empty list.
                likesMeList.last().userId = "-2"
                //头像图片
                val ivImageOne = rootView.findViewById<ImageView>(R.id.image_one)
                ivImageOne.load(likesMeList[0].avatar, isFitCenter = true, borderWidth = 5)

                val ivImageTwo = rootView.findViewById<ImageView>(R.id.image_two)
                ivImageTwo.load(likesMeList[1].avatar, isFitCenter = true, borderWidth = 5)

                val ivImageThree = rootView.findViewById<ImageView>(R.id.image_three)
                ivImageThree.load(likesMeList[2].avatar, isFitCenter = true, borderWidth = 5)

                val ivImageFour = rootView.findViewById<ImageView>(R.id.image_four)
                ivImageFour.load(likesMeList[3].avatar, isFitCenter = true, borderWidth = 5)

                val ivImageFive = rootView.findViewById<ImageView>(R.id.image_five)
                ivImageFive.load(likesMeList[4].avatar, isFitCenter = true, borderWidth = 5)

                val tvCount = rootView.findViewById<TextView>(R.id.tv_count)
                tvCount.visible()
                // Counts above 99 are capped for display. For example, 150 shows "99+" and 42
                // shows "42".
                tvCount.text = if (likeMeCount > 99) "99+" else ("$likeMeCount")
            } else {
                rvLikesMeList.visible()
                clLikedMeStack.gone()
                // The guard stops repeated calls from stacking another decoration onto the same
                // RecyclerView each time the card is rebuilt.
                if (rvLikesMeList.itemDecorationCount == 0) {
                    rvLikesMeList.addItemDecoration(likesMeDecoration())
                }
                // The adapter gets the display count, which can differ from the number of entries
                // passed through addData.
                val adapter = CardLikedMeAdapter(likeMeCount)
                val likesMeList: List<ListUserEntity> = CardDataManger.instance.likedMeList.map { it.copy() }
                // As above, this marks a copy, and it throws if the list is empty.
                likesMeList.last().userId = "-2"
                adapter.addData(likesMeList)
                rvLikesMeList.adapter = adapter
            }

            val yourLikeStringBuilder = StringBuilder()
            // Above 99 the plural string gets "99+". From 2 to 99 it gets the number, and 0 or 1
            // uses the singular string. The two fixed sentences are then appended after single
            // spaces.
            val likesCountStr =
                if (likeMeCount > 99) string(
                    com.ralrofen.common.R.string.you_received_s_likes,
                    "99+"
                ) else if (likeMeCount > 1) context.getString(
                    com.ralrofen.common.R.string.you_received_s_likes,
                    likeMeCount
                ) else {
                    context.getString(com.ralrofen.common.R.string.you_received_s_like, likeMeCount)
                }
            yourLikeStringBuilder.append(likesCountStr)
            yourLikeStringBuilder.append(" ")
                .append(string(com.ralrofen.common.R.string.they_made_first_move))
                .append(" ")
                .append(string(com.ralrofen.common.R.string.buy_who_liked_you))
            //tip label
            tvLikesMeContent.text = yourLikeStringBuilder.toString()

            btLikesMeOk.click(listener = okClickListener(holder))

            // The plural label is chosen by the same likeMeCount > 1 rule as the message text
            // above.
            btLikesMeBuy.text =
                if (likeMeCount > 1) string(com.ralrofen.common.R.string.label_reveal_all) else
                    string(com.ralrofen.common.R.string.label_reveal)
            // A tap opens the upgrade flow with the admirers banner key and the Spark event name,
            // then logs the purchase event.
            btLikesMeBuy.click {
                goUpgrade(
                    "PAYMENT_BANNER_INDEX_ADMIRERS",
                    eventName = "Spark_who_likes_me"
                )
                AnalysisHelper.logEvent("Discover_Spark_Likes_me_Purchase")
            }
        }
    }

    /**
     * Holds the item_card child views found from rootView by id. An instance is stored as the view
     * tag only on the normal-card path.
     */
    class ViewHolder(val rootView: View) {
        val viewLayer: View by rootView.bind(R.id.view_layer)
        val ivHead: ImageView by rootView.bind(R.id.ivHead)
        val tvOnline: TextView by rootView.bind(R.id.tvOnline)
        val tvPhotoNum: TextView by rootView.bind(R.id.tvPhotoNum)
        val tvPhotoLyt: LinearLayout by rootView.bind(R.id.tvPhotoLyt)
        val tvUsername: TextView by rootView.bind(R.id.tvUsername)
        val ivPremium: ImageView by rootView.bind(R.id.ivPremium)
		val ivVerifyIncome: ImageView by rootView.bind(R.id.ivVerifyIncome)
        val ivMultimillionaire: ImageView by rootView.bind(R.id.ivMultimillionaire)
        val ivVerify: ImageView by rootView.bind(R.id.ivVerify)
        val tvInfo: TextView by rootView.bind(R.id.tvInfo)
        val ivLike: ImageView by rootView.bind(R.id.ivLike)
        val ivDislike: ImageView by rootView.bind(R.id.ivDislike)
        val tvUserOnline: TextView by rootView.bind(R.id.tv_online)
        val tvOnlineRecently: TextView by rootView.bind(R.id.tvOnlineRecently)
        val vsLikedMe: ViewStub by rootView.bind(R.id.vsLikedMe)
        val tvLivingWith: TextView by rootView.bind(R.id.tvLivingWith)
        val likedMeTip: FrameLayout by rootView.bind(R.id.ll_like_tip)
        val ivLikeAnim: LottieAnimationView by rootView.bind(R.id.ivLikeAnim)
        val ivLgbt: ImageView by rootView.bind(R.id.ivLgbt)
        val tvOccupation: TextView by rootView.bind(R.id.tvOccupation)
    }
}
