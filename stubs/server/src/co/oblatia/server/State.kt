// Stand-in for the app's own backend (see BackendServer.kt): what it holds while it runs.
package co.oblatia.server

class Account(val loginId: Long, var email: String, var password: String?, var firstname: String, var lastname: String) {
    val subject: String = java.util.UUID.randomUUID().toString()
    val createdAt: Long = System.currentTimeMillis()
    var userhandle = ""
    var description = ""
    var website = ""
    var picture: ByteArray? = null
    var pictureMime = "image/png"
    var facebookId: String? = null
    var googleToken: String? = null
    var firebaseId = ""
    var fcmId = ""
    var notifySocial = true
    var notifyNewBook = true

    /** Entitlement, set only by an accepted purchase: seconds since the epoch. */
    var expiration = 0L
    var paymentState = ""
    var purchaseState: String? = null
    var autoRenewing = false

    /** Library: book id to (active, last change in ms); removed titles stay as inactive. */
    val library = LinkedHashMap<Long, LibraryEntry>()
    val recent = LinkedHashMap<Long, Long>()
    val progress = LinkedHashMap<Long, ProgressRecord>()
    val listProgress = LinkedHashMap<Long, ProgressRecord>()
    val likedCards = LinkedHashMap<Long, Long>()
    val sharedCards = LinkedHashSet<Long>()
    val likedLists = LinkedHashSet<Long>()
    val follows = LinkedHashMap<Long, Long>()
    val notifications = ArrayList<NotificationRecord>()
}

class LibraryEntry(var active: Boolean, var updatedAt: Long)

class ProgressRecord(
    var progressJson: String, var finished: Boolean, val createdFrom: String, var updatedFrom: String,
    val createdAt: Long, var updatedAt: Long
)

class CardRecord(
    val cardId: Long, val bookId: Long, val createdBy: Long, val cardType: String, val title: String,
    val content: String, val startColor: String, val endColor: String, val tint: Boolean = false,
    val bgImage: String = "", val userCreated: Boolean = false, val googleVolumeUrl: String = "",
    val createdAt: Long = System.currentTimeMillis()
) {
    var shares = 0
}

class CommentRecord(val id: Long, val cardId: Long, val content: String, val createdBy: Long, val createdAt: Long) {
    val likedBy = LinkedHashSet<Long>()
}

class ListRecord(val listId: Long, var name: String, val ownerId: Long, val adminCreated: Boolean, val createdAt: Long) {
    /** Book id to the time it was added, in list order. */
    val books = LinkedHashMap<Long, Long>()
    var updatedAt = createdAt
}

class NotificationRecord(val type: String, val fromId: Long, val createdAt: Long, val cardId: Long = 0, val comment: String? = null)

/** A mail the server was asked to send: feedback, a message through /v3/{domain}/messages, a reset link. */
data class Mail(val kind: String, val from: String, val to: List<String>, val subject: String, val body: String)
