// Stand-in for the app's own backend (see BackendServer.kt): accounts, sessions, profiles, progress,
// experiments, purchases, app copy, support addresses and mail (UserAccountService, AppService,
// EmailService).
package co.oblatia.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Base64

private val HANDLE = Regex("^[A-Za-z0-9_.]{1,30}$")

internal fun BackendServer.accountRoutes(): List<Route> = listOf(
    Route("POST", "/session") { c -> postSession(c) },
    Route("DELETE", "/session") { c ->
        c.cookies("session_id").forEach { sessions.remove(it) }
        Reply(200, mapOf("message" to "Signed out"), headers = listOf("Set-Cookie" to "session_id=; Path=/; Max-Age=0"))
    },
    Route("GET", "/user") { c -> getUser(c) },
    Route("POST", "/user") { c ->
        withAccount(c) { a ->
            c.json()?.takeIf { it.isJsonObject }?.asJsonObject?.get("firebase_id")?.let { if (!it.isJsonNull) a.firebaseId = it.asString }
            Reply.ok(accountJson(c, a))
        }
    },
    Route("DELETE", "/user") { c ->
        withAccount(c) { a ->
            accounts.remove(a.loginId)
            sessions.values.removeAll { it == a.loginId }
            lists.values.removeAll { it.ownerId == a.loginId }
            cards.values.removeAll { it.createdBy == a.loginId }
            comments.values.removeAll { it.createdBy == a.loginId || !cards.containsKey(it.cardId) }
            accounts.values.forEach { it.follows.remove(a.loginId) }
            Reply.ok(mapOf("message" to "Account deleted"))
        }
    },
    Route("POST", "/facebook") { c ->
        withAccount(c) { a ->
            val id = c.q("facebook_id").orEmpty()
            if (id.isEmpty() || c.q("facebook_token").isNullOrEmpty()) return@withAccount Reply.error(400, "Facebook id and token are needed")
            if (accounts.values.any { it !== a && it.facebookId == id }) return@withAccount Reply.error(500, "This Facebook account is linked to another account")
            a.facebookId = id
            Reply.ok(mapOf("message" to "Facebook account linked"))
        }
    },
    Route("DELETE", "/facebook") { c ->
        withAccount(c) { a ->
            if (a.facebookId.isNullOrEmpty() || a.facebookId != c.q("facebook_id")) return@withAccount Reply.error(404, "This Facebook account is not linked")
            a.facebookId = null
            Reply.ok(mapOf("message" to "Facebook account unlinked"))
        }
    },
    Route("POST", "/resetpassword") { c ->
        val name = c.form("username").orEmpty().trim()
        val a = accounts.values.firstOrNull { it.email.equals(name, true) && it.email.isNotEmpty() }
            ?: return@Route Reply.error(404, "No account with this email address")
        mails.add(Mail("reset", "help@support.example", listOf(a.email), "Reset your password", "A link to reset the password of ${a.email}."))
        Reply.noContent()
    },
    Route("GET", "/user/profile") { c -> withAccount(c) { a -> Reply.ok(profileJson(c, a, a)) } },
    Route("POST", "/user/profile") { c -> withAccount(c) { a -> postProfile(c, a) } },
    Route("GET", "/picture/{login_id}") { c ->
        val a = c.paramLong("login_id")?.let { accounts[it] }
        val pic = a?.picture ?: return@Route Reply.error(404, "No picture")
        Reply(200, pic, a.pictureMime)
    },
    Route("PUT", "/user/notifications/fcm") { c ->
        withAccount(c) { a ->
            a.fcmId = c.json()?.takeIf { it.isJsonObject }?.asJsonObject?.get("fcm_id")?.asString.orEmpty()
            Reply.ok(mapOf("message" to "Token saved"))
        }
    },
    Route("POST", "/androidsubscription") { c -> validatePurchase(c, false) },
    Route("POST", "/androidpurchaseproduct") { c -> validatePurchase(c, true) },
    Route("GET", "/user/notifications") { c ->
        withAccount(c) { a ->
            val offset = c.qInt("offset", 0)
            val limit = c.qInt("limit", 20)
            Reply.ok(mapOf("offset" to offset, "limit" to limit, "notifications" to page(a.notifications.map { notificationJson(c, a, it) }, offset, limit)))
        }
    },
    Route("GET", "/user/handle") { c ->
        val query = c.q("query").orEmpty()
        if (!HANDLE.matches(query)) return@Route Reply.error(400, "A user name can hold letters, digits, '_' and '.' only")
        val me = account(c)
        Reply.ok(mapOf("query" to query, "availability" to !handleTaken(query, me)))
    },
    Route("GET", "/user/handle/suggestions") { c ->
        val first = c.q("firstname").orEmpty().lowercase().filter { it.isLetterOrDigit() }
        val last = c.q("lastname").orEmpty().lowercase().filter { it.isLetterOrDigit() }
        val me = account(c)
        val stems = listOf("$first$last", "${first}_$last", "$first.$last", "$last$first").filter { it.trim('_', '.').isNotEmpty() }.distinct()
        val found = ArrayList<String>()
        var n = 0
        while (found.size < 3 && stems.isNotEmpty() && n < 100) {
            for (s in stems) {
                val name = if (n == 0) s else "$s$n"
                if (found.size < 3 && HANDLE.matches(name) && !handleTaken(name, me) && name !in found) found.add(name)
            }
            n++
        }
        Reply.ok(mapOf("suggestions" to found))
    },
    Route("GET", "/user/stats") { c -> withAccount(c) { a -> Reply.ok(mapOf("login_id" to a.loginId.toString(), "stats" to statsJson(a))) } },
    Route("GET", "/user/follow/followers/{login_id}") { c ->
        val a = c.paramLong("login_id")?.let { accounts[it] } ?: return@Route Reply.error(404, "No such user")
        val viewer = account(c)
        Reply.ok(mapOf("results" to followers(a).map { profileJson(c, it, viewer) }))
    },
    Route("GET", "/user/follow/following/{login_id}") { c ->
        val a = c.paramLong("login_id")?.let { accounts[it] } ?: return@Route Reply.error(404, "No such user")
        val viewer = account(c)
        Reply.ok(mapOf("results" to a.follows.keys.mapNotNull { accounts[it] }.map { profileJson(c, it, viewer) }))
    },
    Route("GET", "/user/progress") { c -> withAccount(c) { a -> Reply.ok(bookProgressJson(a)) } },
    Route("POST", "/user/progress") { c ->
        withAccount(c) { a ->
            val body = c.json()?.takeIf { it.isJsonObject }?.asJsonObject ?: return@withAccount Reply.error(400, "A JSON body is needed")
            val bookId = body.get("bookid")?.asLong ?: 0L
            if (!books.containsKey(bookId)) return@withAccount Reply.error(404, "No such title")
            saveProgress(a.progress, bookId, body, "createdfrom", "updatedfrom")
            Reply.ok(bookProgressJson(a))
        }
    },
    Route("GET", "/user/list/progress") { c -> withAccount(c) { a -> Reply.ok(listProgressJson(a)) } },
    Route("POST", "/user/list/progress") { c ->
        withAccount(c) { a ->
            val body = c.json()?.takeIf { it.isJsonObject }?.asJsonObject ?: return@withAccount Reply.error(400, "A JSON body is needed")
            val listId = body.get("list_id")?.asLong ?: 0L
            if (!lists.containsKey(listId)) return@withAccount Reply.error(404, "List not found")
            saveProgress(a.listProgress, listId, body, "created_from_device", "updated_from_device")
            Reply.ok(listProgressJson(a))
        }
    },
    Route("GET", "/experiments") { c ->
        val known = subject(c)
        val subject = known.ifEmpty { java.util.UUID.randomUUID().toString() }
        val headers = if (known.isEmpty()) listOf("Set-Cookie" to "subject=$subject; Path=/") else emptyList()
        Reply(200, experimentsJson(subject), headers = headers)
    },
    Route("POST", "/experiments/{experiment_name}") { c ->
        val name = c.param("experiment_name")
        val e = catalogue.experiments.firstOrNull { it.name == name } ?: return@Route Reply.error(404, "No such experiment")
        val body = c.json()?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val variant = body.get("variant")?.asInt ?: 0
        if (variant < 0 || variant >= e.variant_count) return@Route Reply.error(400, "No such variant")
        val subject = subject(c).ifEmpty { return@Route Reply.error(400, "No subject") }
        variants.getOrPut(subject) { HashMap() }[name] = (body.get("status")?.asBoolean ?: false) to variant
        Reply.ok(experimentsJson(subject))
    },
    Route("GET", "/copy") { c ->
        val offset = c.qInt("offset", 0)
        val limit = c.qInt("limit", 100)
        Reply.ok(mapOf("offset" to offset, "limit" to limit, "copy" to page(catalogue.copy.map { mapOf("code" to it.code, "text" to it.text) }, offset, limit)))
    },
    Route("GET", "/email") { Reply.ok(mapOf("emails" to catalogue.emails.map { mapOf("email" to it) })) },
    Route("POST", "/v3/{domain}/messages") { c ->
        val to = c.formAll("to")
        if (to.isEmpty()) return@Route Reply.error(400, "'to' parameter is missing")
        // This handler only appends the message to mails and reads no credentials, whereas the
        // mail API whose path and 'Queued. Thank you.' reply it copies needs an API key and
        // delivers the mail.
        mails.add(Mail("message", c.form("from").orEmpty(), to, c.form("subject").orEmpty(), c.form("text").orEmpty()))
        Reply.ok(mapOf("id" to "<${mails.size}@${c.param("domain")}>", "message" to "Queued. Thank you."))
    },
    Route("POST", "/feedback/email") { c ->
        val from = c.form("from").orEmpty()
        if (from.isBlank()) return@Route Reply.error(400, "A sender address is needed")
        mails.add(Mail("feedback", from, catalogue.emails.take(1), c.form("subject").orEmpty(), c.form("body").orEmpty()))
        Reply.ok(mapOf("message" to "Feedback received"))
    }
)

internal fun BackendServer.withAccount(c: Call, block: (Account) -> Reply): Reply {
    val a = account(c) ?: return Reply.error(401, "Please sign in")
    return block(a)
}

private fun BackendServer.signedIn(c: Call, a: Account, isNew: Boolean): Reply {
    val token = newSession(a)
    return Reply(200, accountJson(c, a, token, isNew), headers = sessionCookies(token, a.subject))
}

private fun BackendServer.postSession(c: Call): Reply {
    val type = c.exchange.requestHeaders.getFirst("Content-Type").orEmpty()
    if (type.contains("json")) {
        val token = c.json()?.takeIf { it.isJsonObject }?.asJsonObject?.getAsJsonObject("google")?.get("id_token")?.asString.orEmpty()
        if (token.isEmpty()) return Reply.error(401, "Invalid username and password.")
        accounts.values.firstOrNull { it.googleToken == token }?.let { return signedIn(c, it, false) }
        val claims = jwtClaims(token)
        val email = claims?.get("email")?.asString.orEmpty()
        accounts.values.firstOrNull { email.isNotEmpty() && it.email.equals(email, true) }?.let { it.googleToken = token; return signedIn(c, it, false) }
        val a = Account(newId(), email, null, claims?.get("given_name")?.asString.orEmpty(), claims?.get("family_name")?.asString.orEmpty())
        a.googleToken = token
        accounts[a.loginId] = a
        return signedIn(c, a, true)
    }
    val facebookId = c.form("facebook_id")
    if (facebookId != null) {
        if (facebookId.isEmpty() || c.form("facebook_token").isNullOrEmpty()) return Reply.error(401, "Invalid username and password.")
        val email = c.form("email").orEmpty().trim()
        accounts.values.firstOrNull { it.facebookId == facebookId }?.let { return signedIn(c, it, false) }
        accounts.values.firstOrNull { email.isNotEmpty() && it.email.equals(email, true) }?.let { it.facebookId = facebookId; return signedIn(c, it, false) }
        val a = Account(newId(), email, null, c.form("firstname").orEmpty(), c.form("lastname").orEmpty())
        a.facebookId = facebookId
        accounts[a.loginId] = a
        return signedIn(c, a, true)
    }
    val username = c.form("username")
    if (username != null) {
        val a = accounts.values.firstOrNull { it.email.isNotEmpty() && it.email.equals(username.trim(), true) }
        if (a == null || a.password == null || a.password != c.form("password")) return Reply.error(401, "Invalid username and password.")
        return signedIn(c, a, false)
    }
    val email = c.form("email").orEmpty().trim()
    val password = c.form("password").orEmpty()
    if (!email.contains('@') || password.isEmpty()) return Reply.error(422, "An email address and a password are needed")
    if (accounts.values.any { it.email.equals(email, true) }) return Reply.error(400, "An account with this email address already exists.")
    val a = Account(newId(), email, password, c.form("firstname").orEmpty(), c.form("lastname").orEmpty())
    accounts[a.loginId] = a
    return signedIn(c, a, true)
}

/** The claims of a token shaped like a JWT, or null. */
private fun jwtClaims(token: String): JsonObject? = try {
    val parts = token.split('.')
    if (parts.size != 3) null else JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]))).asJsonObject
} catch (e: Exception) {
    null
}

/** GET /user, and the same path with ?addbook= or ?removebook= to change the library. */
private fun BackendServer.getUser(c: Call): Reply = withAccount(c) { a ->
    val add = c.q("addbook")
    val remove = c.q("removebook")
    val now = System.currentTimeMillis()
    if (add != null) {
        val id = add.toLongOrNull()?.takeIf { books.containsKey(it) } ?: return@withAccount Reply.error(404, "No such title")
        a.library[id]?.apply { active = true; updatedAt = now } ?: run { a.library[id] = LibraryEntry(true, now) }
    } else if (remove != null) {
        val entry = remove.toLongOrNull()?.let { a.library[it] } ?: return@withAccount Reply.error(404, "This title is not in the library")
        entry.active = false
        entry.updatedAt = now
    }
    Reply.ok(accountJson(c, a))
}

private fun BackendServer.handleTaken(name: String, me: Account?) =
    accounts.values.any { it !== me && it.userhandle.equals(name, true) }

private fun BackendServer.postProfile(c: Call, a: Account): Reply {
    val body = c.json()?.takeIf { it.isJsonObject }?.asJsonObject ?: return Reply.error(400, "A JSON body is needed")
    fun str(key: String) = body.get(key)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asString
    str("userhandle")?.let { handle ->
        if (!HANDLE.matches(handle)) return Reply.error(400, "A user name can hold letters, digits, '_' and '.' only")
        if (handleTaken(handle, a)) return Reply.error(409, "This user name is taken")
    }
    str("userhandle")?.let { a.userhandle = it }
    str("firstname")?.let { a.firstname = it }
    str("lastname")?.let { a.lastname = it }
    str("description")?.let { a.description = it }
    str("website")?.let { a.website = it }
    body.get("notification_setting")?.takeIf { it.isJsonObject }?.asJsonObject?.let { n ->
        n.get("social")?.takeIf { !it.isJsonNull }?.let { a.notifySocial = it.asBoolean }
        n.get("new_book")?.takeIf { !it.isJsonNull }?.let { a.notifyNewBook = it.asBoolean }
    }
    body.get("profile_picture")?.takeIf { it.isJsonObject }?.asJsonObject?.let { p ->
        val data = p.get("data")?.asString.orEmpty()
        if (data.isNotEmpty()) {
            a.picture = try {
                Base64.getMimeDecoder().decode(data.substringAfter("base64,"))
            } catch (e: IllegalArgumentException) {
                return Reply.error(400, "The picture could not be read")
            }
            a.pictureMime = p.get("mime_type")?.asString?.ifEmpty { null } ?: "image/png"
        }
    }
    return Reply.ok(profileJson(c, a, a))
}

/**
 * Purchase validation. Only a token a test put in acceptedPurchaseTokens passes; anything else is
 * refused, so no purchase opens the paid titles by itself.
 */
private fun BackendServer.validatePurchase(c: Call, product: Boolean): Reply = withAccount(c) { a ->
    val body = c.json()?.takeIf { it.isJsonObject }?.asJsonObject ?: return@withAccount Reply.error(400, "A JSON body is needed")
    val token = body.get("purchase_token")?.asString.orEmpty()
    if (token.isEmpty() || token !in acceptedPurchaseTokens) return@withAccount Reply.error(403, "This purchase could not be verified")
    val plan = body.get("plan_id")?.asString.orEmpty()
    val day = 24 * 3600L
    val now = System.currentTimeMillis() / 1000
    a.expiration = now + when {
        product -> 100 * 365 * day
        plan.contains("year", true) -> 365 * day
        else -> 31 * day
    }
    a.autoRenewing = !product
    a.paymentState = "Payment Received"
    a.purchaseState = "Purchased"
    Reply.ok(entitlementJson(c, a))
}

private fun BackendServer.notificationJson(c: Call, me: Account, n: NotificationRecord): Map<String, Any?> {
    val from = accounts[n.fromId]
    val card = cards[n.cardId]
    val book = card?.let { books[it.bookId] }
    val meta = linkedMapOf<String, Any?>(
        "firstname" to from?.firstname, "lastname" to from?.lastname, "userhandle" to from?.userhandle,
        "profile_picture" to from?.let { pictureUrl(c, it) }
    )
    when (n.type) {
        "FOLLOW" -> meta["follower_id"] = n.fromId
        "LIKE" -> meta["liked_by"] = n.fromId
        else -> { meta["commented_by"] = n.fromId; meta["comment_content"] = n.comment }
    }
    if (card != null) {
        meta["card_id"] = card.cardId
        meta["content"] = card.content
        meta["title"] = card.title
        meta["authorName"] = book?.let { authorName(it) }
        meta["cover_url"] = book?.let { coverUrl(c, it) }
    }
    return mapOf("created_at" to iso(n.createdAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"), "login_id" to me.loginId, "notification_type" to n.type, "meta" to meta)
}

private fun BackendServer.saveProgress(store: MutableMap<Long, ProgressRecord>, id: Long, body: JsonObject, createdKey: String, updatedKey: String) {
    fun device(key: String) = body.get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.firstOrNull()?.asJsonObject?.get("device")?.asString.orEmpty()
    val now = System.currentTimeMillis()
    val progress = body.get("progress")?.takeIf { it.isJsonArray }?.toString() ?: "[]"
    val finished = body.get("mark_as_finished")?.asBoolean ?: false
    val old = store[id]
    if (old == null) {
        store[id] = ProgressRecord(progress, finished, device(createdKey), device(updatedKey).ifEmpty { device(createdKey) }, now, now)
    } else {
        old.progressJson = progress
        old.finished = finished
        old.updatedFrom = device(updatedKey).ifEmpty { old.updatedFrom }
        old.updatedAt = now
    }
}

private fun BackendServer.bookProgressJson(a: Account): Map<String, Any?> = mapOf(
    "offset" to 0, "limit" to a.progress.size,
    "progress" to a.progress.map { (id, p) ->
        mapOf(
            "login_id" to a.loginId, "book_id" to id, "progress" to p.progressJson, "mark_as_finished" to p.finished,
            "updated_at" to isoProgress(p.updatedAt), "created_from_device" to p.createdFrom, "updated_from_device" to p.updatedFrom
        )
    }
)

private fun BackendServer.listProgressJson(a: Account): Map<String, Any?> = mapOf(
    "offset" to 0, "limit" to a.listProgress.size,
    "list_progress_info" to a.listProgress.map { (id, p) ->
        mapOf(
            "login_id" to a.loginId, "list_id" to id, "progress" to p.progressJson, "mark_as_finished" to p.finished,
            "updated_at" to isoProgress(p.updatedAt), "created_from_device" to p.createdFrom, "updated_from_device" to p.updatedFrom
        )
    }
)

/** Each subject's variant is the one recorded for it, else -1: unassigned, for the app to draw and post. */
private fun BackendServer.experimentsJson(subject: String): Map<String, Any?> = mapOf(
    "subject" to subject,
    "experiments" to catalogue.experiments.map { e ->
        val chosen = variants[subject]?.get(e.name)
        val variant = chosen?.second ?: -1
        mapOf(
            "id" to e.experiment_id, "experiment_id" to e.experiment_id, "name" to e.name, "audience" to e.audience,
            "variant_count" to e.variant_count, "variant" to variant, "variant_result" to variant,
            "created_at" to (startedAt / 1000).toInt(), "live" to e.live, "status" to (chosen?.first ?: e.live)
        )
    }
)
