// Stand-in for the app's own backend API, which can't be had here. It serves the verbs, paths and
// bodies that the app's Retrofit services (co.oblatia.android.network.service) declare, with the
// JSON shapes its model classes read, computed from the state it holds while it runs. The catalogue
// is the made-up data in stubs/server/catalogue.json. It binds the loopback address only.
// Start: BackendServer().start(port) (port 0 picks a free one), or run co.oblatia.server.MainKt.
package co.oblatia.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class BackendServer(val catalogue: Catalogue = Catalogue.load()) {

    constructor(catalogueFile: File) : this(Catalogue.load(catalogueFile))

    internal val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    internal val startedAt = System.currentTimeMillis()
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private var nextId = 1000L

    /** Feedback and other mails the app asked to send, for tests to read. */
    val mails: MutableList<Mail> = java.util.Collections.synchronizedList(ArrayList())

    /** "VERB /path" of each call that carried a valid session cookie, for tests to read. */
    val signedInCalls: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    /**
     * Purchase tokens that /androidsubscription and /androidpurchaseproduct accept. Empty, so every
     * purchase is refused, unless a test adds the token its billing stand-in produced.
     */
    val acceptedPurchaseTokens: MutableSet<String> = java.util.Collections.synchronizedSet(LinkedHashSet())

    /**
     * Paths (such as "/user/12/profile") whose calls a test holds: each waits unanswered, while the
     * server answers other calls, until the test removes its path (an answer still on its way).
     */
    val heldPaths: MutableSet<String> = java.util.Collections.synchronizedSet(LinkedHashSet())

    internal val accounts = LinkedHashMap<Long, Account>()
    internal val sessions = HashMap<String, Long>()
    internal val books = LinkedHashMap<Long, BookEntry>()
    internal val cards = LinkedHashMap<Long, CardRecord>()
    internal val comments = LinkedHashMap<Long, CommentRecord>()
    internal val lists = LinkedHashMap<Long, ListRecord>()
    internal val filtersBySubject = HashMap<String, MutableSet<Int>>()
    internal val seenBySubject = HashMap<String, MutableSet<Long>>()
    internal val trainedAtBySubject = HashMap<String, Long>()
    internal val variants = HashMap<String, MutableMap<String, Pair<Boolean, Int>>>()

    private var server: HttpServer? = null

    init {
        for (p in catalogue.people) {
            accounts[p.login_id] = Account(p.login_id, "", null, p.firstname, p.lastname).apply {
                userhandle = p.userhandle; description = p.description; website = p.website
            }
        }
        for (b in catalogue.books) books[b.book_id] = b
        for (c in catalogue.cards) {
            cards[c.card_id] = CardRecord(c.card_id, c.book_id, c.created_by, c.card_type, c.title, c.content, c.start_color, c.end_color)
        }
        for (l in catalogue.lists) {
            lists[l.list_id] = ListRecord(l.list_id, l.list_name, l.login_id, true, startedAt).apply {
                l.books.forEach { books[it] = startedAt }
            }
        }
        val maxId = (accounts.keys + books.keys + cards.keys + lists.keys).maxOrNull() ?: 0L
        nextId = maxOf(nextId, maxId + 1)
    }

    internal fun newId(): Long = nextId++

    /** Binds 127.0.0.1 at the port (0: any free one) and starts serving. */
    fun start(port: Int = 8099): HttpServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { exchange -> handle(exchange) }
        http.executor = java.util.concurrent.Executors.newFixedThreadPool(4) { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        http.start()
        server = http
        return http
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    val port: Int get() = server?.address?.port ?: -1

    private val routes: List<Route> by lazy { accountRoutes() + cardRoutes() + listRoutes() + bookRoutes() }

    private fun handle(exchange: HttpExchange) {
        while (exchange.requestURI.path in heldPaths && server != null) Thread.sleep(10)
        val reply = try {
            val call = Call(exchange)
            val route = routes.firstOrNull { r -> r.match(call)?.also { call.params = it } != null }
            if (route == null) {
                Reply.error(404, "No such endpoint")
            } else {
                if (account(call) != null) signedInCalls.add("${exchange.requestMethod} ${exchange.requestURI.path}")
                synchronized(this) { route.handler(call) }
            }
        } catch (e: Exception) {
            Reply.error(500, "Internal Server Error")
        }
        try {
            for ((name, value) in reply.headers) exchange.responseHeaders.add(name, value)
            val bytes = when (val body = reply.body) {
                null -> null
                is ByteArray -> body
                is String -> body.toByteArray()
                else -> gson.toJson(body).toByteArray()
            }
            if (bytes == null || reply.status == 204) {
                exchange.sendResponseHeaders(reply.status, -1)
            } else {
                exchange.responseHeaders.set("Content-Type", reply.contentType)
                exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
        } finally {
            exchange.close()
        }
    }

    // ---- sessions -------------------------------------------------------------------------------

    /** The signed-in account of the call, from any session_id cookie it carries. */
    internal fun account(call: Call): Account? =
        call.cookies("session_id").mapNotNull { sessions[it] }.lastOrNull()?.let { accounts[it] }

    /** The analytics subject: the account's, else the subject cookie, else the given fallback. */
    internal fun subject(call: Call, given: String? = null): String =
        account(call)?.subject ?: given?.takeIf { it.isNotEmpty() } ?: call.cookies("subject").lastOrNull() ?: ""

    internal fun newSession(account: Account): String {
        val token = ByteArray(18).also { SecureRandom().nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
        sessions[token] = account.loginId
        return token
    }

    internal fun sessionCookies(token: String, subject: String) = listOf(
        "Set-Cookie" to "session_id=$token; Path=/; HttpOnly",
        "Set-Cookie" to "subject=$subject; Path=/"
    )

    // ---- signing of audio links -----------------------------------------------------------------

    private fun sign(text: String): String {
        // Signatures here are an HMAC-SHA256 of the encoded policy plus the key-pair id, keyed by
        // a random secret made for each server, so only the same running instance can check them
        // in policyAllows. CloudFront, whose policy format and URL-safe alphabet these links copy,
        // instead checks an RSA-SHA1 signature of the policy made with the key pair's private key.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret, "HmacSHA256"))
        return urlSafe(Base64.getEncoder().encodeToString(mac.doFinal(text.toByteArray())))
    }

    /** The alphabet signed links carry: '-' for '+', '_' for '=', '~' for '/'. */
    private fun urlSafe(b64: String) = b64.replace('+', '-').replace('=', '_').replace('/', '~')
    private fun fromUrlSafe(s: String) = s.replace('-', '+').replace('_', '=').replace('~', '/')

    /** Policy, signature and key-pair id that open audio under resource until the epoch second. */
    internal fun signedPolicy(resource: String, epochSeconds: Long, keyPairId: String): Triple<String, String, String> {
        val policy = gson.toJson(
            mapOf("Statement" to listOf(mapOf("Resource" to resource, "Condition" to mapOf("DateLessThan" to mapOf("AWS:EpochTime" to epochSeconds)))))
        )
        val encoded = urlSafe(Base64.getEncoder().encodeToString(policy.toByteArray()))
        return Triple(encoded, sign(encoded + keyPairId), keyPairId)
    }

    /** True when the policy was signed here for that key pair, is unexpired and covers the path. */
    internal fun policyAllows(policy: String?, signature: String?, keyPairId: String?, path: String): Boolean {
        if (policy.isNullOrEmpty() || signature.isNullOrEmpty() || keyPairId.isNullOrEmpty()) return false
        if (sign(policy + keyPairId) != signature) return false
        return try {
            val json = com.google.gson.JsonParser.parseString(String(Base64.getDecoder().decode(fromUrlSafe(policy)))).asJsonObject
            val statement = json.getAsJsonArray("Statement")[0].asJsonObject
            val epoch = statement.getAsJsonObject("Condition").getAsJsonObject("DateLessThan").get("AWS:EpochTime").asLong
            val resourcePath = java.net.URI(statement.get("Resource").asString.replace("*", "")).path
            System.currentTimeMillis() / 1000 < epoch && path.startsWith(resourcePath)
        } catch (e: Exception) {
            false
        }
    }

    internal fun isSubscribed(a: Account) = a.expiration * 1000 > System.currentTimeMillis()

    // ---- formats --------------------------------------------------------------------------------

    internal fun iso(ms: Long, pattern: String = "yyyy-MM-dd'T'HH:mm:ss'Z'"): String =
        SimpleDateFormat(pattern).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

    /** The progress times the app parses with "yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'". */
    internal fun isoProgress(ms: Long) = iso(ms, "yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'")

    /** The scheme and host the call came in on, so links point back at this server. */
    internal fun base(call: Call): String = "http://" + (call.exchange.requestHeaders.getFirst("Host") ?: "localhost:$port")

    internal fun page(items: List<Any>, offset: Int, limit: Int): List<Any> {
        val from = offset.coerceIn(0, items.size)
        val to = if (limit <= 0) items.size else minOf(items.size, from + limit)
        return items.subList(from, to)
    }

    internal fun authorName(b: BookEntry) = catalogue.authors.firstOrNull { it.author_id == b.author_id }?.name.orEmpty()
    internal fun categoryName(b: BookEntry) = catalogue.categories.firstOrNull { it.category_id == b.category_id }?.name.orEmpty()
    internal fun coverUrl(call: Call, b: BookEntry) = base(call) + "/cover/" + b.object_id + ".png"
    internal fun pictureUrl(call: Call, a: Account) = if (a.picture == null) "" else base(call) + "/picture/" + a.loginId

    // ---- JSON shapes ----------------------------------------------------------------------------

    /** A title in the BooksItem shape (and the BooksGoogleItem fields, as both read /book/{id}). */
    internal fun bookJson(call: Call, b: BookEntry, viewer: Account? = null, full: Boolean = true): MutableMap<String, Any?> {
        val base = base(call)
        val m = LinkedHashMap<String, Any?>()
        m["book_id"] = b.book_id
        m["object_id"] = b.object_id
        m["title"] = b.title
        m["subtitle"] = b.subtitle
        m["author_name"] = authorName(b)
        m["author_id"] = b.author_id
        m["authors"] = listOf(authorName(b))
        m["category_id"] = b.category_id
        m["category_name"] = categoryName(b)
        m["categories"] = listOf(categoryName(b))
        m["subcategory_names"] = emptyList<String>()
        m["subcategory_ids"] = emptyList<Int>()
        m["fiction"] = b.fiction
        m["published"] = b.published
        m["isbn"] = b.isbn
        m["summary_type"] = b.summary_type
        m["is_google_book"] = b.is_google_book
        m["description"] = b.description.ifEmpty { b.chapters.firstOrNull()?.text.orEmpty() }
        m["preview_link"] = b.preview_link
        m["live"] = true
        m["language"] = "en"
        m["thumbnail_url"] = coverUrl(call, b)
        m["cover_url"] = coverUrl(call, b)
        m["banner_url"] = coverUrl(call, b)
        m["created_at"] = iso(startedAt)
        m["updated_at"] = isoProgress(startedAt)
        m["book_cards_count"] = cards.values.count { it.bookId == b.book_id }
        m["book_text_count"] = b.chapters.size
        m["book_text_duration"] = b.chapters.sumOf { it.text.split(' ').size } * 60L / 200
        m["book_audio_count"] = b.audio.size
        m["book_audio_duration"] = b.audio.size * Media.AUDIO_SECONDS
        m["markdown_preview"] = b.chapters.firstOrNull()?.text.orEmpty()
        m["html_preview"] = b.chapters.firstOrNull()?.let { "<p>${it.text}</p>" }.orEmpty()
        if (full) {
            m["text"] = b.chapters.mapIndexed { i, c ->
                mapOf(
                    "display_order" to i + 1, "markdown" to "## ${c.title}\n\n${c.text}", "html" to "<h2>${c.title}</h2><p>${c.text}</p>",
                    "book_id" to b.book_id, "title" to c.title, "object_id" to "${b.object_id}_t${i + 1}", "booktext_id" to b.book_id * 100 + i + 1
                )
            }
            m["audio"] = b.audio.mapIndexed { i, a ->
                mapOf(
                    "duration" to Media.AUDIO_SECONDS, "bookaudio_id" to b.book_id * 100 + i + 1, "display_order" to i + 1,
                    "book_id" to b.book_id, "title" to a.title, "object_id" to "${b.object_id}_a${i + 1}",
                    "url" to "$base/audio/${b.object_id}_${i + 1}.wav"
                )
            }
        }
        if (b.daily_pick) m["dailypick"] = listOf(dailyPick(call, b))
        if (viewer != null) viewer.progress[b.book_id]?.let { p -> m["progress"] = progressOfBook(viewer, b.book_id, p) }
        return m
    }

    /** Today's free pick: open to read and listen from 00:00 UTC today until 00:00 UTC tomorrow. */
    private fun dailyPick(call: Call, b: BookEntry): Map<String, Any?> {
        val day = 24 * 3600 * 1000L
        val start = System.currentTimeMillis() / day * day
        val (policy, signature, user) = signedPolicy(base(call) + "/audio/${b.object_id}_*", (start + day) / 1000, "DAILY")
        return mapOf(
            "book_id" to b.book_id, "start_date" to iso(start), "end_date" to iso(start + day), "is_active" to true,
            "book_read" to true, "book_listen" to true, "policy" to policy, "signature" to signature, "user" to user
        )
    }

    private fun progressOfBook(a: Account, bookId: Long, p: ProgressRecord): Map<String, Any?> = mapOf(
        "book_id" to bookId, "login_id" to a.loginId, "mark_as_finished" to p.finished,
        "progress" to com.google.gson.JsonParser.parseString(p.progressJson),
        "created_at" to iso(p.createdAt), "updated_at" to iso(p.updatedAt)
    )

    /** The UserAccount shape; entitlement fields come only from an accepted purchase. */
    internal fun accountJson(call: Call, a: Account, session: String? = null, isNew: Boolean = false): Map<String, Any?> {
        val m = LinkedHashMap<String, Any?>()
        m["id"] = a.loginId
        m["object_id"] = "u${a.loginId}"
        m["email"] = a.email
        m["username"] = a.email
        m["firstname"] = a.firstname
        m["lastname"] = a.lastname
        m["full_name"] = "${a.firstname} ${a.lastname}".trim()
        m["has_password"] = a.password != null
        m["is_new"] = isNew
        m["created_at"] = a.createdAt / 1000
        m["session"] = session ?: call.cookies("session_id").lastOrNull().orEmpty()
        m["subject"] = a.subject
        m["roles"] = emptyList<String>()
        m["facebook_id"] = a.facebookId.orEmpty()
        m["firebase_id"] = a.firebaseId
        m["library"] = a.library.filter { it.value.active }.keys.mapNotNull { books[it] }.map { bookJson(call, it, a) }
        m["library_book"] = a.library.mapNotNull { (id, e) ->
            books[id]?.let { mapOf("book_id" to id, "is_active" to e.active, "book_item" to bookJson(call, it, a), "updated_at" to iso(e.updatedAt)) }
        }
        m.putAll(entitlementJson(call, a))
        m["expiration"] = a.expiration
        m["expiration_android_date"] = if (a.expiration > 0) iso(a.expiration * 1000) else ""
        return m
    }

    /** The PurchaseValidationResponse fields (also part of the account). */
    internal fun entitlementJson(call: Call, a: Account): Map<String, Any?> {
        val m = LinkedHashMap<String, Any?>()
        m["expiration_android"] = a.expiration
        m["expiration_android_istrial"] = false
        m["auto_renewing"] = a.autoRenewing
        m["auto_renewal_status"] = a.autoRenewing
        m["payment_state"] = a.paymentState
        m["purchase_state"] = a.purchaseState
        m["cancel_reason"] = -1
        m["encoded_receipt"] = ""
        if (isSubscribed(a)) {
            val (policy, signature, user) = signedPolicy(base(call) + "/audio/*", a.expiration, "K${a.loginId}")
            m["policy"] = policy
            m["signature"] = signature
            m["user"] = user
        } else {
            m["policy"] = ""
            m["signature"] = ""
            m["user"] = ""
        }
        return m
    }

    internal fun followers(a: Account) = accounts.values.filter { it.follows.containsKey(a.loginId) }

    internal fun statsJson(a: Account): Map<String, Any?> = mapOf(
        "login_id" to a.loginId.toString(),
        "followers" to followers(a).size.toLong(),
        "follows" to a.follows.size.toLong(),
        "likes" to cards.values.filter { it.createdBy == a.loginId }.sumOf { c -> likesOf(c.cardId) }.toLong(),
        "user_cards_likes" to a.likedCards.size.toLong()
    )

    /** UserProfileMain / UserProfileResult: stats and the profile as the viewer sees it. */
    internal fun profileJson(call: Call, a: Account, viewer: Account?): Map<String, Any?> {
        val self = viewer?.loginId == a.loginId
        val profile = linkedMapOf<String, Any?>(
            "login_id" to a.loginId, "firstname" to a.firstname, "lastname" to a.lastname, "userhandle" to a.userhandle,
            "description" to a.description, "website" to a.website, "profile_picture" to pictureUrl(call, a),
            "follows" to (viewer?.follows?.containsKey(a.loginId) ?: false), "timestamp" to iso(a.createdAt)
        )
        if (self) {
            profile["email"] = a.email
            profile["firebase_id"] = a.firebaseId
            profile["notification_setting"] = mapOf("social" to a.notifySocial, "new_book" to a.notifyNewBook)
        }
        return mapOf("stats" to statsJson(a), "userprofile" to profile)
    }

    internal fun miniProfile(call: Call, a: Account?): Map<String, Any?> = mapOf(
        "login_id" to (a?.loginId ?: 0).toString(), "userhandle" to a?.userhandle.orEmpty(), "firstname" to a?.firstname.orEmpty(),
        "lastname" to a?.lastname.orEmpty(), "profile_picture" to (a?.let { pictureUrl(call, it) } ?: "")
    )

    internal fun likesOf(cardId: Long) = accounts.values.count { it.likedCards.containsKey(cardId) }

    /** A card in the CardsItem shape, with the viewer's like and share state. */
    internal fun cardJson(call: Call, c: CardRecord, viewer: Account?): Map<String, Any?> {
        val book = books[c.bookId]
        return linkedMapOf(
            "card_id" to c.cardId, "book_card_id" to c.cardId, "book_id" to c.bookId, "book_object_id" to book?.object_id.orEmpty(),
            "author_name" to (book?.let { authorName(it) } ?: ""), "title" to c.title, "content" to c.content,
            "card_type" to c.cardType, "created_by" to c.createdBy.toString(),
            "card_meta" to mapOf("start_color" to c.startColor, "end_color" to c.endColor, "tint" to c.tint, "bg_image" to c.bgImage),
            "likes_count" to likesOf(c.cardId), "comments_count" to comments.values.count { it.cardId == c.cardId },
            "shares_count" to c.shares, "slot_id" to null, "recommender_model" to "recent",
            "profile" to miniProfile(call, accounts[c.createdBy]),
            "like_status" to (viewer?.likedCards?.containsKey(c.cardId) ?: false),
            "share_status" to (viewer?.sharedCards?.contains(c.cardId) ?: false)
        )
    }

    /** The Card shape of a created card (CardCreation.card). */
    internal fun createdCardJson(c: CardRecord): Map<String, Any?> {
        val book = books[c.bookId]
        return linkedMapOf(
            "card_id" to c.cardId.toString(), "book_id" to c.bookId.toString(), "author_name" to (book?.let { authorName(it) } ?: ""),
            "card_meta" to mapOf("start_color" to c.startColor, "end_color" to c.endColor, "tint" to c.tint, "bg_image" to c.bgImage),
            "card_status" to "published", "card_type" to c.cardType, "content" to c.content, "title" to c.title,
            "created_at" to iso(c.createdAt), "updated_at" to iso(c.createdAt), "created_by" to c.createdBy.toString(),
            "updated_by" to c.createdBy.toString(), "created_type" to "user", "duplicate_of" to "", "share_image" to ""
        )
    }

    /** BookCardsResponse: the cards grouped by title, in the order given. */
    internal fun bookCardsResponse(call: Call, list: List<CardRecord>, viewer: Account?): Map<String, Any?> {
        val groups = list.groupBy { it.bookId }
        val items = groups.map { (bookId, cs) ->
            val book = books[bookId]
            linkedMapOf(
                "book_id" to bookId, "book_object_id" to book?.object_id.orEmpty(), "title" to book?.title.orEmpty(),
                "subtitle" to book?.subtitle.orEmpty(), "thumbnail_url" to (book?.let { coverUrl(call, it) } ?: ""),
                "cover_url" to (book?.let { coverUrl(call, it) } ?: ""), "card_count" to cs.size,
                "offset" to 0, "limit" to cs.size, "cards" to cs.map { cardJson(call, it, viewer) }
            )
        }
        return mapOf("offset" to 0, "limit" to items.size, "book_cards" to items)
    }

    internal fun listTitleJson(call: Call, l: ListRecord, bookId: Long, addedAt: Long): Map<String, Any?>? {
        val b = books[bookId] ?: return null
        return linkedMapOf(
            "list_id" to l.listId, "book_id" to bookId, "object_id" to b.object_id, "title" to b.title, "author_name" to authorName(b),
            "thumbnail_url" to coverUrl(call, b), "summary_type" to b.summary_type, "book_audio_duration" to b.audio.size * Media.AUDIO_SECONDS,
            "created_at" to iso(addedAt), "updated_at" to isoProgress(addedAt)
        )
    }

    /** A list in the PlayListInfoItem shape, as the viewer sees it. */
    internal fun listJson(call: Call, l: ListRecord, viewer: Account?, withTitles: Boolean = true): Map<String, Any?> {
        val owner = accounts[l.ownerId]
        val titles = l.books.keys.mapNotNull { books[it] }
        val m = linkedMapOf<String, Any?>(
            "list_id" to l.listId, "list_name" to l.name, "login_id" to l.ownerId,
            "firstname" to owner?.firstname.orEmpty(), "lastname" to owner?.lastname.orEmpty(),
            "is_admin_created" to l.adminCreated, "list_type_status" to if (l.adminCreated) "public" else "private",
            "book_count" to titles.size, "audio_time" to titles.sumOf { it.audio.size * Media.AUDIO_SECONDS },
            "cover_image_urls" to titles.take(4).map { coverUrl(call, it) },
            "cover_image" to (titles.firstOrNull()?.let { coverUrl(call, it) } ?: ""),
            "bookobj_ids" to titles.map { it.object_id },
            "list_like_count" to accounts.values.count { it.likedLists.contains(l.listId) }.toLong(),
            "list_rank" to 0L, "created_at" to iso(l.createdAt), "updated_at" to isoProgress(l.updatedAt),
            "like_status" to (viewer?.likedLists?.contains(l.listId) ?: false),
            "is_completed" to (viewer?.listProgress?.get(l.listId)?.finished ?: false)
        )
        if (withTitles) m["list_books_info"] = l.books.mapNotNull { (id, t) -> listTitleJson(call, l, id, t) }
        return m
    }

    internal fun notify(to: Account, n: NotificationRecord) {
        if (to.loginId == n.fromId) return
        to.notifications.add(0, n)
    }
}

/** Runs the server alone: args [port] [catalogue file]. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8099
    val file = args.getOrNull(1)?.let { File(it) } ?: Catalogue.defaultFile
    val server = BackendServer(file)
    val http = server.start(port)
    println("Backend stand-in serving on http://127.0.0.1:${http.address.port}/")
    Thread.currentThread().join()
}
