package stubs.server

import com.ralrofen.common.net.exception.ErrorCode

/** The albums a user's photos live in, by the type the app names them with. */
private val ALBUMS = mapOf(1 to "photos", 2 to "privateAlbum", 5 to "luxuryAlbum", 9 to "luxuryAlbum", 12 to "petAlbum")
private val TYPE_CODES = mapOf("photos" to 1001, "privateAlbum" to 1002, "luxuryAlbum" to 1003, "petAlbum" to 1007)

/** Photos an album holds at most (the app's private_album_num). */
private const val ALBUM_MAX = 6

@Suppress("UNCHECKED_CAST")
private fun album(me: Json, key: String): MutableList<Json> = me.getOrPut(key) { mutableListOf<Json>() } as MutableList<Json>

@Suppress("UNCHECKED_CAST")
private fun customAlbums(me: Json): MutableList<Json> = me.getOrPut("customAlbum") { mutableListOf<Json>() } as MutableList<Json>

/** The list holding my photo [attachId] (an album or a custom album's photos) and the photo. */
@Suppress("UNCHECKED_CAST")
private fun findPhoto(me: Json, attachId: String): Pair<MutableList<Json>, Json> {
    val lists = TYPE_CODES.keys.map { album(me, it) } + customAlbums(me).map { it["photos"] as MutableList<Json> }
    for (list in lists) list.firstOrNull { it["attachId"]?.toString() == attachId }?.let { return list to it }
    throw ApiError(ErrorCode.UNKNOWN, msg = "No such photo.")
}

/** The first public photo is the avatar. */
private fun markAvatar(me: Json) {
    val photos = album(me, "photos")
    photos.forEachIndexed { i, p -> p["avatar"] = i == 0 }
    me["avatar"] = photos.firstOrNull()?.get("url") ?: ""
}

/** Comments on profiles: commentId, profileId, userId (author), text, commentStatus (1 shown, 2 hidden by the owner), created. */
private fun profileComments(c: Call) = c.store.bag("profileComments") { mutableListOf<Json>() }

/** Comments a member without Gold may leave on profiles. */
private const val FREE_PROFILE_COMMENTS = 3

/** A comment as [c]'s caller sees it: the author's name and picture and the block state between them. */
private fun commentView(c: Call, comment: Json): Json {
    val author = c.store.users[comment["userId"].toString()].orEmpty()
    val me = c.userId!!
    val authorId = comment["userId"].toString()
    return comment.filterKeys { it != "profileId" }.toMutableMap().apply {
        put("username", author["username"]); put("avatar", author["avatar"]); put("age", author["age"]); put("gender", author["gender"])
        put("blocked", if ((me to authorId) in c.store.blocks) 1 else 0)
        put("blockedMe", if ((authorId to me) in c.store.blocks) 1 else 0)
    }
}

private fun myComment(c: Call, list: MutableList<Json>): Json =
    list.firstOrNull { it["commentId"] == c.str("commentId") } ?: throw ApiError(ErrorCode.UNKNOWN, msg = "No such comment.")

/** Comments on photos: commentId, ownerId, attachId, userId (author), commentContent, hiddenByPid / commentStatus (1 shown, 2 hidden), created. */
private fun photoComments(c: Call) = c.store.bag("photoComments") { mutableListOf<Json>() }

/** Keeps the photo's comment count in step with its comments. */
private fun countPhotoComments(c: Call, ownerId: String, attachId: String) {
    val owner = c.store.users[ownerId] ?: return
    val n = photoComments(c).count { it["attachId"] == attachId }
    runCatching { findPhoto(owner, attachId).second["commentCnt"] = n }
}

/**
 * A filter model of the photo-filter screen (1, 5 cartoon styles; 6 eye flashing). The stand-in
 * has no image model: it checks the request and hands the picture back as it came (Base64).
 */
private fun photoFilter(c: Call, models: Set<Int>): String {
    c.me()
    val model = c.int("modelType")
    if (model !in models) throw ApiError(ErrorCode.UNKNOWN, msg = "Unknown filter.")
    val data = c.fields["originFileBase64"]
    // a photo kept here comes by its address (originPhotoUrl) instead
    val bytes = if (data != null) try { java.util.Base64.getMimeDecoder().decode(data) } catch (e: IllegalArgumentException) { null }
        else c.fields["originPhotoUrl"]?.let { servedFile(c.store, it) } ?: throw ApiError(ErrorCode.UNKNOWN, msg = "The filter needs the picture itself.")
    if (bytes == null || bytes.isEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "This is not a picture.")
    return java.util.Base64.getEncoder().encodeToString(bytes)
}

/* ----------------------------- gesture-video, income and certificate verification ----------------------------- */

/** The gestures a verification video copies. */
internal val GESTURES = listOf("peace", "thumbs-up", "ok", "open-palm")

/** My upload [id] (upload/file, or upload/awsSign once its file was sent); refused when missing or someone else's. */
private fun myUpload(c: Call, id: String, what: String): Json {
    val a = c.store.bag("attachments") { LinkedHashMap<String, Json>() }[id]
    if (a == null || a["userId"] != c.userId || a["uploaded"] == false) throw ApiError(ErrorCode.UNKNOWN, msg = "Please add $what.")
    return a
}

/** My income verifications by type ("1" income, "2" multimillionaire): verifyId, firstName, lastName, attach, idCard, displayType, insertMainPhoto. */
@Suppress("UNCHECKED_CAST")
private fun incomeVerify(me: Json): MutableMap<String, Json> = me.getOrPut("incomeVerify") { mutableMapOf<String, Json>() } as MutableMap<String, Json>

private fun incomeCertified(me: Json, type: Int) =
    if (type == 2) me["lastMultiMillionaireStatus"] == "1" else (me["verifiedIncome"] as? Number)?.toInt() == 1

/** A drawn certificate: the stand-in draws none, so it is the placeholder picture img/certificate.png. */
private fun certificateUrl(c: Call) = picture(c.store, "certificate.png")

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. */
internal val USER_PHOTO_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "POST photo/setAvatar" to { c ->
        val me = c.me()
        val (list, photo) = findPhoto(me, c.str("attachId"))
        list.remove(photo)
        photo["type"] = 1001
        album(me, "photos").add(0, photo)
        markAvatar(me)
        mapOf("setPending" to false)
    },
    "POST photo/delete" to { c ->
        val me = c.me()
        val (list, photo) = findPhoto(me, c.str("attachId"))
        list.remove(photo)
        markAvatar(me)
        mapOf("result" to true)
    },
    "POST photo/changeType" to { c ->
        val me = c.me()
        val key = ALBUMS[c.int("type")] ?: throw ApiError(ErrorCode.UNKNOWN, msg = "Unknown album.")
        val target = album(me, key)
        if (target.size >= ALBUM_MAX) throw ApiError(ErrorCode.UNKNOWN, msg = "This album is full.")
        val (list, photo) = findPhoto(me, c.str("attachId"))
        list.remove(photo)
        photo["type"] = TYPE_CODES[key]
        target += photo
        markAvatar(me)
        mapOf("result" to true)
    },
    "POST photo/updateInfo" to { c ->
        val me = c.me()
        val about = c.fields["about"].orEmpty()
        if (about.length > 300) throw ApiError(ErrorCode.UNKNOWN, msg = "The caption is too long.")
        findPhoto(me, c.str("attachId")).second["about"] = about
        mapOf("result" to true)
    },
    "POST photo/order" to { c ->
        val me = c.me()
        val list = album(me, ALBUMS[c.int("type")] ?: throw ApiError(ErrorCode.UNKNOWN, msg = "Unknown album."))
        val order = c.str("attachIds[]").split(',')
        if (order.toSet() != list.map { it["attachId"].toString() }.toSet()) throw ApiError(ErrorCode.UNKNOWN, msg = "The photos changed; reload them.")
        list.sortBy { order.indexOf(it["attachId"].toString()) }
        if (c.int("type") == 1) markAvatar(me)
        mapOf("type" to c.int("type"), "photos" to list)
    },
    // Answers {"ret": ...}.
    "POST photo/customAlbum" to { c ->
        val me = c.me()
        val name = c.str("name").trim()
        val albums = customAlbums(me)
        val albumId = c.fields["albumId"]?.toIntOrNull()
        val ret: Any = when {
            name.isEmpty() || name.length > 30 -> mapOf("pass" to false, "reason" to "Please enter an album name of up to 30 characters.")
            albums.any { it["name"] == name && (it["id"] as Number).toInt() != albumId } -> mapOf("pass" to false, "reason" to "You already have an album with this name.")
            albumId != null -> {
                val found = albums.firstOrNull { (it["id"] as Number).toInt() == albumId } ?: throw ApiError(ErrorCode.UNKNOWN, msg = "No such album.")
                found["name"] = name
                true
            }
            ((me["member"] as? Number)?.toInt() ?: 0) <= 0 -> throw ApiError(ErrorCode.UNKNOWN, msg = "Upgrade to create your own albums.")
            else -> {
                val id = (albums.maxOfOrNull { (it["id"] as Number).toInt() } ?: 0) + 1
                albums += mutableMapOf("id" to id, "name" to name, "photos" to mutableListOf<Json>())
                id
            }
        }
        mapOf("ret" to ret)
    },
    "POST photo/customAlbum/delete" to { c ->
        val removed = customAlbums(c.me()).removeAll { (it["id"] as Number).toInt() == c.int("albumId") }
        if (!removed) throw ApiError(ErrorCode.UNKNOWN, msg = "No such album.")
        mapOf("result" to true)
    },
    "POST photo/customAlbum/add" to { c ->
        val me = c.me()
        val albumId = c.int("albumId")
        val albumJson = customAlbums(me).firstOrNull { (it["id"] as Number).toInt() == albumId } ?: throw ApiError(ErrorCode.UNKNOWN, msg = "No such album.")
        @Suppress("UNCHECKED_CAST")
        val photos = albumJson["photos"] as MutableList<Json>
        if (photos.size >= ALBUM_MAX) throw ApiError(ErrorCode.UNKNOWN, msg = "This album is full.")
        val uploads = album(me, "customUploads")
        val photo = uploads.firstOrNull { it["attachId"]?.toString() == c.str("attachId") } ?: findPhoto(me, c.str("attachId")).second
        uploads.remove(photo)
        photo["albumId"] = albumId
        photos += photo
        mapOf("result" to true)
    },
    "GET user/profileComments" to { c ->
        c.me()
        val owner = otherUser(c, c.str("userId"))["userId"].toString()
        val shown = profileComments(c).filter { it["profileId"] == owner }
            .filter { owner == c.userId || it["userId"] == c.userId || it["commentStatus"] != 2 }
            .filter { (it["userId"].toString() to c.userId!!) !in c.store.blocks }
            .sortedByDescending { (it["created"] as Number).toLong() }
        page(shown.map { commentView(c, it) }, c.int("page", 1), 30)
    },
    "POST user/profileComment" to { c ->
        val me = c.me()
        val owner = otherUser(c, c.str("userId"))["userId"].toString()
        val text = c.str("text").trim()
        if (owner == c.userId) throw ApiError(ErrorCode.UNKNOWN, msg = "You can't comment on your own profile.")
        if (text.isEmpty() || text.length > 500) throw ApiError(ErrorCode.UNKNOWN, msg = "A comment has 1 to 500 characters.")
        val mine = profileComments(c).count { it["userId"] == c.userId }
        if (((me["member"] as? Number)?.toInt() ?: 0) <= 0 && mine >= FREE_PROFILE_COMMENTS) throw ApiError(ErrorCode.ERROR_UPGRADE_FOR_COMMENTS)
        val id = "pc" + (profileComments(c).size + 1)
        profileComments(c) += mutableMapOf("commentId" to id, "profileId" to owner, "userId" to c.userId, "text" to text,
            "commentStatus" to 1, "created" to System.currentTimeMillis() / 1000)
        val ownerUser = c.store.users[owner]!!
        ownerUser["profileCommentNumber"] = profileComments(c).count { it["profileId"] == owner }
        mapOf("result" to true)
    },
    "POST user/profileComment/delete" to { c ->
        c.me()
        val comment = myComment(c, profileComments(c))
        if (comment["userId"] != c.userId) throw ApiError(ErrorCode.UNKNOWN, msg = "Only its author can delete a comment.")
        profileComments(c).remove(comment)
        c.store.users[comment["profileId"].toString()]?.let { it["profileCommentNumber"] = profileComments(c).count { x -> x["profileId"] == comment["profileId"] } }
        mapOf("result" to true)
    },
    "POST user/profileComment/hide" to { c ->
        c.me()
        val comment = myComment(c, profileComments(c))
        if (comment["profileId"] != c.userId) throw ApiError(ErrorCode.UNKNOWN, msg = "Only the profile's owner can hide a comment.")
        comment["commentStatus"] = when (c.str("action")) { "hide" -> 2; "show" -> 1; else -> throw ApiError(ErrorCode.UNKNOWN, msg = "Unknown action.") }
        mapOf("result" to true)
    },
    "GET photo/comments" to { c ->
        c.me()
        val owner = otherUser(c, c.str("userId"))["userId"].toString()
        val list = photoComments(c).filter { it["ownerId"] == owner && it["attachId"] == c.str("attachId") }
            .filter { (it["userId"].toString() to c.userId!!) !in c.store.blocks }
            .sortedByDescending { (it["created"] as Number).toLong() }
        page(list.map { commentView(c, it) }, c.int("page", 1), 30)
    },
    "POST photo/comment" to { c ->
        c.me()
        val owner = otherUser(c, c.str("userId"))
        val ownerId = owner["userId"].toString()
        val attachId = c.str("attachId")
        findPhoto(owner, attachId)
        val text = c.str("text").trim()
        if (text.isEmpty() || text.length > 500) throw ApiError(ErrorCode.UNKNOWN, msg = "A comment has 1 to 500 characters.")
        val comment: Json = mutableMapOf("commentId" to "phc" + (photoComments(c).size + 1), "ownerId" to ownerId, "attachId" to attachId,
            "userId" to c.userId, "commentContent" to text, "hiddenByPid" to 1, "commentStatus" to "1", "created" to System.currentTimeMillis() / 1000)
        photoComments(c) += comment
        countPhotoComments(c, ownerId, attachId)
        commentView(c, comment)
    },
    "POST photo/comment/delete" to { c ->
        c.me()
        val comment = myComment(c, photoComments(c))
        if (comment["userId"] != c.userId) throw ApiError(ErrorCode.UNKNOWN, msg = "Only its author can delete a comment.")
        photoComments(c).remove(comment)
        countPhotoComments(c, comment["ownerId"].toString(), comment["attachId"].toString())
        mapOf("result" to true)
    },
    "POST photo/comment/hide" to { c ->
        c.me()
        val comment = myComment(c, photoComments(c))
        if (comment["ownerId"] != c.userId) throw ApiError(ErrorCode.UNKNOWN, msg = "Only the photo's owner can hide a comment.")
        val status = c.int("status")
        if (status != 1 && status != 2) throw ApiError(ErrorCode.UNKNOWN, msg = "Unknown status.")
        comment["hiddenByPid"] = status
        comment["commentStatus"] = status.toString()
        mapOf("result" to true)
    },
    // The quality-single parts sent for review, by part number: {type, status (2 pending, 1 passed, 0 refused), attach}.
    "GET verify/advanced" to { c -> c.me()["advancedVerify"] ?: emptyMap<String, Any>() },
    "POST user/verifyEmail" to { c ->
        val me = c.me()
        val entry = c.store.emailCodes[c.str("key")]
        if (entry == null || !entry.first.equals(me["email"].toString(), ignoreCase = true) || entry.second != c.str("code")) {
            throw ApiError(ErrorCode.UNKNOWN, msg = "The code is wrong or has expired.")
        }
        c.store.emailCodes.remove(c.str("key"))
        me["emailVerified"] = 1
        mapOf("result" to true)
    },
    "POST photo/aiCartoon" to { c -> photoFilter(c, setOf(1, 5)) },
    "POST photo/eyeFlashing" to { c -> photoFilter(c, setOf(6)) },
    "POST verify/advanced" to { c ->
        val me = c.me()
        val type = c.int("data[verifyType]")
        if (type !in 1..4) throw ApiError(ErrorCode.UNKNOWN, msg = "Unknown verification.")
        val descr = c.str("data[verifyDescr]").trim()
        if (descr.isEmpty() || descr.length > 40) throw ApiError(ErrorCode.UNKNOWN, msg = "Please describe it in 1 to 40 characters.")
        val proofs = c.str("data[proofAttachIds]").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val uploads = c.store.bag("attachments") { LinkedHashMap<String, Json>() }
        if (proofs.isEmpty() || proofs.any { uploads[it]?.get("userId") != c.userId }) throw ApiError(ErrorCode.UNKNOWN, msg = "Please add photos of the proof.")
        @Suppress("UNCHECKED_CAST")
        val sent = me.getOrPut("advancedVerify") { mutableMapOf<String, Any?>() } as MutableMap<String, Any?>
        // 0: waiting for review (1 passed, 2 refused, set by a reviewer).
        sent[type.toString()] = mutableMapOf("type" to type, "status" to 0, "title" to descr, "attach" to proofs.joinToString(","),
            "details" to c.fields["data[verifyDetails]"].orEmpty(), "link" to c.fields["data[linkedinUrl]"].orEmpty())
        mapOf("result" to true)
    },
    // An ID photo sent for review: the verification waits (verified 2) until a reviewer decides.
    "POST verify/id" to { c ->
        val me = c.fields["key"]?.let { k -> c.store.users.values.firstOrNull { it["suspendKey"] == k } } ?: c.me()
        val attachId = c.str("attachId")
        val upload = c.store.bag("attachments") { LinkedHashMap<String, Json>() }[attachId]
        if (upload == null || upload["userId"] != (c.userId ?: "")) throw ApiError(ErrorCode.UNKNOWN, msg = "Please add a photo of your ID.")
        if ((me["verified"] as? Number)?.toInt() == 1) throw ApiError(ErrorCode.UNKNOWN, msg = "You are already verified.")
        me["verified"] = 2
        me["canSendVerifyPhoto"] = 0
        me["verifyIdAttach"] = attachId
        mapOf("result" to true)
    },
    // The gesture to copy in the video (kept on me until the video is sent).
    "GET verify/gesture" to { c ->
        val me = c.me()
        val g = GESTURES.random()
        me["verifyGesture"] = g
        // Its picture is a placeholder (img/gesture-<name>.png), the same either way round.
        val pic = picture(c.store, "gesture-$g.png")
        mapOf("pic" to pic, "horizontalPic" to pic, "verticalPic" to pic)
    },
    // A gesture video sent for review (an uploaded video, its cover optional): waits (verified 2) for a reviewer.
    "POST verify/video" to { c ->
        val me = c.me()
        if ((me["verified"] as? Number)?.toInt() == 1) throw ApiError(ErrorCode.UNKNOWN, msg = "You are already verified.")
        val video = myUpload(c, c.str("videoId"), "your video")
        if (video["fileType"] != "video") throw ApiError(ErrorCode.UNKNOWN, msg = "Please add your video.")
        c.fields["videoCoverId"]?.takeIf { it.isNotEmpty() }?.let { myUpload(c, it, "a cover") }
        me["verified"] = 2
        me["canSendVerifyPhoto"] = 0
        me["verifyVideoAttach"] = video["id"]
        me["verifyVideoGesture"] = me["verifyGesture"]
        mapOf("result" to true)
    },
    "POST verify/checkId" to { c ->
        c.me()
        myUpload(c, c.str("attachId"), "a photo of your ID")
        mapOf("result" to true)
    },
    // Income proofs and the ID sent for review: the income verification waits (2) for a reviewer.
    "POST verify/income" to { c ->
        val me = c.me()
        val type = if (c.fields["type"] == "2") "2" else "1"
        val proofs = c.str("incomeAttachIds").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        if (proofs.isEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "Please add photos of the proof.")
        proofs.forEach { myUpload(c, it, "photos of the proof") }
        val idCard = myUpload(c, c.str("idCardAttachId"), "a photo of your ID")
        val first = c.str("firstName").trim()
        val last = c.str("lastName").trim()
        if (first.isEmpty() || last.isEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "Please enter your name.")
        incomeVerify(me)[type] = mutableMapOf("verifyId" to "${c.userId}-$type-${System.nanoTime()}", "firstName" to first, "lastName" to last,
            "attach" to proofs.joinToString(","), "idCard" to idCard["id"], "displayType" to 0, "insertMainPhoto" to 0)
        if (type == "2") {
            me["lastMultiMillionaireStatus"] = "0"
            me["verifyIngMultiMillionaire"] = 1
        } else {
            me["verifiedIncome"] = 2
        }
        mapOf("result" to true)
    },
    "GET verify/info" to { c ->
        val v = incomeVerify(c.me())[if (c.int("type", 1) == 2) "2" else "1"] ?: throw ApiError(ErrorCode.UNKNOWN, msg = "No verification was sent.")
        mapOf("verifyInfo" to v.filterKeys { it in setOf("verifyId", "firstName", "lastName", "displayType", "insertMainPhoto") })
    },
    "POST verify/realName" to { c ->
        val v = incomeVerify(c.me()).values.firstOrNull { it["verifyId"] == c.str("verifyId") }
            ?: throw ApiError(ErrorCode.UNKNOWN, msg = "No such verification.")
        val first = c.str("firstName").trim()
        val last = c.str("lastName").trim()
        if (first.isEmpty() || last.isEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "Please enter your name.")
        v["firstName"] = first
        v["lastName"] = last
        mapOf("result" to true)
    },
    // Draws the certificate of a passed income verification with my username or my real name.
    "POST verify/certificate" to { c ->
        val me = c.me()
        val type = c.int("type")
        val v = incomeVerify(me)[type.toString()]
        if (v == null || !incomeCertified(me, type)) throw ApiError(ErrorCode.UNKNOWN, msg = "Your certificate is not ready yet.")
        val name = c.str("name").trim()
        val displayType = when {
            name.equals(me["username"].toString(), ignoreCase = true) -> 1
            name.equals("${v["firstName"]} ${v["lastName"]}", ignoreCase = true) -> 2
            else -> throw ApiError(ErrorCode.UNKNOWN, msg = "The certificate shows your username or your real name.")
        }
        v["displayType"] = displayType
        v["insertMainPhoto"] = if (c.int("avatar", 0) == 1) 1 else 0
        val url = certificateUrl(c)
        me[if (type == 2) "verifiedMultimillionaireAttach" else "verifiedIncomeAttach"] = url
        mapOf("attach" to mapOf("url" to url))
    },
    // Draws the quality-single certificate (once passed) with my username (1) or a real name (2).
    "POST verify/advancedCertificate" to { c ->
        val me = c.me()
        if (me["verifiedAdvancedAttach"]?.toString().isNullOrEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "Your certificate is not ready yet.")
        val type = c.int("data[displayType]")
        val name = c.str("data[name]").trim()
        when {
            type == 1 && name.equals(me["username"].toString(), ignoreCase = true) -> {}
            type == 2 && name.isNotEmpty() -> me["advancedRealName"] = name
            else -> throw ApiError(ErrorCode.UNKNOWN, msg = "The certificate shows your username or your real name.")
        }
        me["advancedDisplayType"] = type
        val url = certificateUrl(c)
        me["verifiedAdvancedAttach"] = url
        mapOf("attach" to mapOf("url" to url))
    },
)
