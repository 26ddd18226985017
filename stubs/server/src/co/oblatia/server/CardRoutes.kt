// Stand-in for the app's own backend (see BackendServer.kt): cards, their likes, shares and
// comments, card creation, filters, follows and other users' pages (CardService,
// CardsCommentsService, SearchService's people search).
package co.oblatia.server

import com.google.gson.JsonObject

internal fun BackendServer.cardRoutes(): List<Route> = listOf(
    Route("GET", "/user/cards/tags") { Reply.ok(mapOf("tags" to catalogue.tags)) },
    Route("POST", "/user/cards/create") { c -> withAccount(c) { a -> createCard(c, a) } },
    Route("DELETE", "/user/cards/create") { c ->
        withAccount(c) { a ->
            // One id or several, comma-separated, as the profile's multi-select sends them.
            val found = c.q("card_id").orEmpty().split(',').map { id -> id.trim().toLongOrNull()?.let { cards[it] } }
            if (found.any { card -> card == null || card.createdBy != a.loginId }) return@withAccount Reply.error(404, "Card not found")
            for (card in found.filterNotNull()) {
                cards.remove(card.cardId)
                comments.values.removeAll { it.cardId == card.cardId }
                accounts.values.forEach { it.likedCards.remove(card.cardId) }
            }
            Reply.ok(mapOf("message" to "Card deleted"))
        }
    },
    Route("GET", "/user/cards/create") { c ->
        val viewer = account(c)
        val ownerId = c.qLong("login_id") ?: viewer?.loginId ?: return@Route Reply.error(401, "Please sign in")
        if (!accounts.containsKey(ownerId)) return@Route Reply.error(404, "No such user")
        Reply.ok(mapOf("cards" to cards.values.filter { it.createdBy == ownerId }.reversed().map { cardJson(c, it, viewer) }))
    },
    Route("GET", "/user/cards") { c -> withAccount(c) { a -> Reply.ok(likedCards(c, a)) } },
    Route("PUT", "/user/cards/{cardid}") { c ->
        withAccount(c) { a ->
            val card = c.paramLong("cardid")?.let { cards[it] } ?: return@withAccount Reply.error(404, "Card not found")
            like(a, card)
            Reply.ok(likedCards(c, a))
        }
    },
    Route("DELETE", "/user/cards/{cardid}") { c ->
        withAccount(c) { a ->
            val id = c.paramLong("cardid")?.takeIf { cards.containsKey(it) } ?: return@withAccount Reply.error(404, "Card not found")
            a.likedCards.remove(id)
            Reply.ok(likedCards(c, a))
        }
    },
    Route("POST", "/user/sync/cards") { c ->
        withAccount(c) { a ->
            val body = c.json()?.takeIf { it.isJsonArray }?.asJsonArray ?: return@withAccount Reply.error(400, "A JSON list is needed")
            for (item in body) {
                if (!item.isJsonObject) continue
                item.asJsonObject.getAsJsonArray("like_card_ids")?.forEach { e -> cards[e.asLong]?.let { like(a, it) } }
                item.asJsonObject.getAsJsonArray("dislike_card_ids")?.forEach { e -> a.likedCards.remove(e.asLong) }
            }
            Reply.ok(likedCards(c, a))
        }
    },
    Route("GET", "/recommendations/categoryfilters") { c -> Reply.ok(filtersJson(subject(c))) },
    Route("POST", "/recommendations/categoryfilters") { c ->
        val body = c.json()?.takeIf { it.isJsonObject }?.asJsonObject ?: return@Route Reply.error(400, "A JSON body is needed")
        val subject = subject(c, body.get("subject_id")?.asString).ifEmpty { return@Route Reply.error(400, "No subject") }
        val ids = body.getAsJsonArray("filter_ids")?.map { it.asInt }.orEmpty()
        if (ids.any { id -> catalogue.categories.none { it.category_id == id } }) return@Route Reply.error(404, "No such category")
        filtersBySubject[subject] = LinkedHashSet(ids)
        Reply.ok(filtersJson(subject))
    },
    Route("POST", "/recommendations/cards/activity") { c ->
        val body = c.json()?.takeIf { it.isJsonObject }?.asJsonObject ?: return@Route Reply.error(400, "A JSON body is needed")
        val subject = subject(c, body.get("subject_id")?.asString).ifEmpty { return@Route Reply.error(400, "No subject") }
        val events = body.getAsJsonArray("events")?.filter { it.isJsonObject }.orEmpty()
        val seen = seenBySubject.getOrPut(subject) { LinkedHashSet() }
        events.forEach { e -> e.asJsonObject.get("book_card_id")?.asLong?.let { seen.add(it) } }
        if (events.isNotEmpty()) trainedAtBySubject[subject] = System.currentTimeMillis() / 1000
        Reply.ok(mapOf("subject_id" to subject, "events" to events.size))
    },
    Route("GET", "/recommendations/cards") { c ->
        val viewer = account(c)
        val subject = subject(c, c.q("subject_id"))
        val chosen = c.q("category")?.split(',')?.mapNotNull { it.trim().toIntOrNull() }?.toSet()?.takeIf { it.isNotEmpty() }
            ?: filtersBySubject[subject]?.takeIf { it.isNotEmpty() }
        val seen = seenBySubject[subject].orEmpty()
        val feed = cards.values.filter { card -> chosen == null || books[card.bookId]?.category_id in chosen }
            .sortedWith(compareBy<CardRecord> { it.cardId in seen }.thenByDescending { it.createdAt })
        feedReply(c, feed, viewer)
    },
    Route("GET", "/user/following/cards") { c ->
        withAccount(c) { a ->
            val chosen = c.q("category")?.split(',')?.mapNotNull { it.trim().toIntOrNull() }?.toSet()?.takeIf { it.isNotEmpty() }
            val feed = cards.values.filter { a.follows.containsKey(it.createdBy) && (chosen == null || books[it.bookId]?.category_id in chosen) }
                .sortedByDescending { it.createdAt }
            feedReply(c, feed, a)
        }
    },
    Route("GET", "/book/cards") { c ->
        val bookId = c.qLong("bookid")?.takeIf { books.containsKey(it) } ?: return@Route Reply.error(404, "No such title")
        Reply.ok(bookCardsResponse(c, cardsOfBook(bookId, c.q("creator")), account(c)))
    },
    Route("GET", "/book/cards/next/{bookid}") { c ->
        val bookId = c.paramLong("bookid")?.takeIf { books.containsKey(it) } ?: return@Route Reply.error(404, "No such title")
        val ids = books.keys.toList()
        val after = ids.drop(ids.indexOf(bookId) + 1) + ids.take(ids.indexOf(bookId))
        val next = after.firstOrNull { cardsOfBook(it, c.q("creator")).isNotEmpty() } ?: return@Route Reply.error(400, "No more cards")
        Reply.ok(bookCardsResponse(c, cardsOfBook(next, c.q("creator")), account(c)))
    },
    Route("GET", "/recommendations/trainedtimstamp") { c ->
        Reply.ok(mapOf("traindtimestamp" to (trainedAtBySubject[subject(c)] ?: 0L).toInt()))
    },
    Route("GET", "/user/card/share/{cardid}") { c -> withAccount(c) { a -> share(c, a) } },
    Route("GET", "/card/share/{cardid}") { c -> share(c, null) },
    Route("GET", "/user/card/{card_id}") { c ->
        val card = c.paramLong("card_id")?.let { cards[it] } ?: return@Route Reply.error(400, "Card not found")
        Reply.ok(cardJson(c, card, account(c)))
    },
    Route("GET", "/cards/suggestions/0") { c ->
        val url = c.q("volume_url").orEmpty()
        val b = books.values.firstOrNull { it.is_google_book && url.isNotEmpty() && url.trimEnd('/').endsWith("/book/${it.book_id}") }
            ?: return@Route Reply.error(404, "No such title")
        Reply.ok(mapOf("book_id" to b.book_id.toString(), "books" to listOf(suggestionsOf(c, b))))
    },
    Route("GET", "/cards/suggestions/{book_id}") { c ->
        val b = c.paramLong("book_id")?.let { books[it] } ?: return@Route Reply.error(404, "No such title")
        Reply.ok(mapOf("book_id" to b.book_id.toString(), "books" to listOf(suggestionsOf(c, b))))
    },
    Route("POST", "/cards/suggestions/popular") { c ->
        val count = c.json()?.takeIf { it.isJsonObject }?.asJsonObject?.get("count")?.asInt ?: 3
        val popular = books.values.sortedByDescending { b -> cards.values.filter { it.bookId == b.book_id }.sumOf { likesOf(it.cardId) } }
            .filter { it.chapters.isNotEmpty() }.take(maxOf(0, count))
        Reply.ok(mapOf("book_id" to "0", "books" to popular.map { suggestionsOf(c, it) }))
    },
    Route("POST", "/user/follow/{login_id}") { c ->
        withAccount(c) { a ->
            val other = c.paramLong("login_id")?.let { accounts[it] } ?: return@withAccount Reply.error(404, "No such user")
            if (other === a) return@withAccount Reply.error(400, "You can't follow yourself")
            val now = System.currentTimeMillis()
            if (!a.follows.containsKey(other.loginId)) {
                a.follows[other.loginId] = now
                notify(other, NotificationRecord("FOLLOW", a.loginId, now))
            }
            Reply.ok(mapOf("follow" to mapOf("login_id" to other.loginId.toString(), "timestamp" to iso(a.follows[other.loginId]!!))))
        }
    },
    Route("DELETE", "/user/follow/{login_id}") { c ->
        withAccount(c) { a ->
            val id = c.paramLong("login_id") ?: 0L
            if (a.follows.remove(id) == null) return@withAccount Reply.error(404, "You don't follow this user")
            Reply.ok(mapOf("message" to "Unfollowed"))
        }
    },
    Route("GET", "/user/search") { c ->
        val q = c.q("q").orEmpty().trim().lowercase()
        val viewer = account(c)
        val found = if (q.isEmpty()) emptyList() else accounts.values.filter {
            it.userhandle.isNotEmpty() && (it.userhandle + " " + it.firstname + " " + it.lastname).lowercase().contains(q)
        }
        Reply.ok(mapOf("results" to found.map { profileJson(c, it, viewer) }))
    },
    Route("GET", "/recommendations/users") { c ->
        val viewer = account(c)
        val found = accounts.values.filter { it !== viewer && it.userhandle.isNotEmpty() && viewer?.follows?.containsKey(it.loginId) != true }
            .sortedByDescending { followers(it).size }
        Reply.ok(mapOf("results" to found.map { profileJson(c, it, viewer) }))
    },
    Route("GET", "/user/{login_id}/profile") { c ->
        val other = c.paramLong("login_id")?.let { accounts[it] } ?: return@Route Reply.error(404, "No such user")
        Reply.ok(profileJson(c, other, account(c)))
    },
    Route("GET", "/user/{login_id}/cards") { c ->
        val other = c.paramLong("login_id")?.let { accounts[it] } ?: return@Route Reply.error(404, "No such user")
        val viewer = account(c)
        Reply.ok(
            mapOf(
                "login_id" to other.loginId, "name" to "${other.firstname} ${other.lastname}".trim(), "order" to 0,
                "created_cards" to cards.values.filter { it.createdBy == other.loginId }.reversed().map { cardJson(c, it, viewer) },
                "liked_cards" to other.likedCards.entries.sortedByDescending { it.value }.mapNotNull { cards[it.key] }.map { cardJson(c, it, viewer) }
            )
        )
    },
    Route("GET", "/user/{login_id}/library") { c ->
        val other = c.paramLong("login_id")?.let { accounts[it] } ?: return@Route Reply.error(404, "No such user")
        Reply.ok(mapOf("login_id" to other.loginId, "library" to other.library.filter { it.value.active }.keys.mapNotNull { books[it] }.map { bookJson(c, it, null, full = false) }))
    },
    Route("GET", "/user/{login_id}/list") { c ->
        val other = c.paramLong("login_id")?.let { accounts[it] } ?: return@Route Reply.error(404, "No such user")
        val viewer = account(c)
        Reply.ok(mapOf("login_id" to other.loginId, "list_info" to lists.values.filter { it.ownerId == other.loginId }.map { listJson(c, it, viewer) }))
    },
    // Comments
    Route("POST", "/comments/cards/{card_id}") { c ->
        withAccount(c) { a ->
            val card = c.paramLong("card_id")?.let { cards[it] } ?: return@withAccount Reply.error(404, "Card not found")
            val content = c.form("content").orEmpty().trim()
            if (content.isEmpty()) return@withAccount Reply.error(400, "A comment can't be empty")
            val comment = CommentRecord(newId(), card.cardId, content, a.loginId, System.currentTimeMillis())
            comments[comment.id] = comment
            accounts[card.createdBy]?.let { notify(it, NotificationRecord("COMMENT_NEW", a.loginId, comment.createdAt, card.cardId, content)) }
            Reply.ok(commentJson(c, comment, a))
        }
    },
    Route("GET", "/comments/cards/{card_id}") { c ->
        val card = c.paramLong("card_id")?.let { cards[it] } ?: return@Route Reply.error(404, "Card not found")
        val viewer = account(c)
        Reply.ok(commentsJson(c, viewer, card.cardId.toString(), comments.values.filter { it.cardId == card.cardId }))
    },
    Route("GET", "/comments") { c ->
        withAccount(c) { a -> Reply.ok(commentsJson(c, a, "", comments.values.filter { it.createdBy == a.loginId }.reversed())) }
    },
    Route("GET", "/comments/users/{login_id}") { c ->
        val other = c.paramLong("login_id")?.let { accounts[it] } ?: return@Route Reply.error(404, "No such user")
        Reply.ok(commentsJson(c, account(c), "", comments.values.filter { it.createdBy == other.loginId }.reversed()))
    },
    Route("PUT", "/comments/{card_id}/likes") { c ->
        withAccount(c) { a ->
            val comment = c.paramLong("card_id")?.let { comments[it] } ?: return@withAccount Reply.error(404, "Comment not found")
            if (comment.likedBy.add(a.loginId)) {
                accounts[comment.createdBy]?.let { notify(it, NotificationRecord("COMMENT_LIKE", a.loginId, System.currentTimeMillis(), comment.cardId, comment.content)) }
            }
            Reply.ok(mapOf("id" to comment.id.toString(), "likes_count" to comment.likedBy.size, "self_like" to true))
        }
    },
    Route("DELETE", "/comments/{card_id}/likes") { c ->
        withAccount(c) { a ->
            val comment = c.paramLong("card_id")?.let { comments[it] } ?: return@withAccount Reply.error(404, "Comment not found")
            comment.likedBy.remove(a.loginId)
            Reply.ok(mapOf("id" to comment.id.toString(), "likes_count" to comment.likedBy.size, "self_like" to false))
        }
    },
    Route("DELETE", "/comments/{card_id}") { c ->
        withAccount(c) { a ->
            val comment = c.paramLong("card_id")?.let { comments[it] } ?: return@withAccount Reply.error(404, "Comment not found")
            if (comment.createdBy != a.loginId && cards[comment.cardId]?.createdBy != a.loginId) {
                return@withAccount Reply.error(403, "Only the writer of a comment or of its card can delete it")
            }
            comments.remove(comment.id)
            Reply.ok(mapOf("message" to "Comment deleted"))
        }
    }
)

private fun BackendServer.like(a: Account, card: CardRecord) {
    if (a.likedCards.containsKey(card.cardId)) return
    val now = System.currentTimeMillis()
    a.likedCards[card.cardId] = now
    accounts[card.createdBy]?.let { notify(it, NotificationRecord("LIKE", a.loginId, now, card.cardId)) }
}

private fun BackendServer.likedCards(c: Call, a: Account) =
    bookCardsResponse(c, a.likedCards.entries.sortedByDescending { it.value }.mapNotNull { cards[it.key] }, a)

/** "Oblatia": the editors' cards; "Community": cards the users made; anything else: all. */
private fun BackendServer.cardsOfBook(bookId: Long, creator: String?) = cards.values.filter {
    it.bookId == bookId && when {
        creator.equals("oblatia", true) -> !it.userCreated
        creator.equals("community", true) -> it.userCreated
        else -> true
    }
}

private fun BackendServer.feedReply(c: Call, feed: List<CardRecord>, viewer: Account?): Reply {
    val offset = c.qInt("offset", 0)
    val limit = c.qInt("limit", 20)
    return Reply.ok(mapOf("offset" to offset, "limit" to limit, "cards" to page(feed.map { cardJson(c, it, viewer) }, offset, limit)))
}

private fun BackendServer.share(c: Call, a: Account?): Reply {
    val card = c.paramLong("cardid")?.let { cards[it] } ?: return Reply.error(404, "Card not found")
    card.shares++
    a?.sharedCards?.add(card.cardId)
    return Reply.ok(bookCardsResponse(c, listOf(card), a))
}

private fun BackendServer.filtersJson(subject: String): Map<String, Any?> {
    val chosen = filtersBySubject[subject].orEmpty()
    return mapOf(
        "limit" to catalogue.categories.size, "offset" to 0,
        "categoies" to catalogue.categories.map { mapOf("category_id" to it.category_id, "name" to it.name, "status" to if (it.category_id in chosen) 1 else 0) }
    )
}

/** Each sentence of each chapter (or of the description) is a suggestion a card can be made from. */
private fun BackendServer.suggestionsOf(c: Call, b: BookEntry): Map<String, Any?> {
    val parts = b.chapters.map { it.title to it.text }.ifEmpty { listOf("Description" to b.description) }
    return mapOf(
        "book_id" to b.book_id.toString(), "title" to b.title,
        "chapters" to parts.mapIndexed { ci, (name, text) ->
            mapOf("chapter_name" to name, "suggestions" to sentences(text).mapIndexed { si, s ->
                mapOf(
                    "suggestion_id" to "${b.book_id}-${ci + 1}-${si + 1}", "book_id" to b.book_id.toString(), "chapter_name" to name,
                    "content" to s, "title" to b.title, "author_name" to authorName(b), "cover_url" to coverUrl(c, b),
                    "discover_url" to "", "card_type" to catalogue.tags.firstOrNull().orEmpty()
                )
            })
        }
    )
}

private fun sentences(text: String) = text.split(Regex("(?<=[.!?;])\\s+")).map { it.trim() }.filter { it.isNotEmpty() }

private fun BackendServer.createCard(c: Call, a: Account): Reply {
    val card = c.json()?.takeIf { it.isJsonObject }?.asJsonObject?.getAsJsonObject("card") ?: return Reply.error(400, "A card is needed")
    fun str(o: JsonObject, key: String) = o.get(key)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asString.orEmpty()
    var bookId = str(card, "book_id").toLongOrNull() ?: 0L
    var title = str(card, "title")
    var content = str(card, "content")
    val suggestionId = str(card, "suggestion_id")
    if (suggestionId.isNotEmpty()) {
        val (b, ci, si) = suggestionId.split('-').map { it.toIntOrNull() ?: 0 }.let { Triple(it.getOrElse(0) { 0 }, it.getOrElse(1) { 0 }, it.getOrElse(2) { 0 }) }
        val book = books[b.toLong()] ?: return Reply.error(404, "No such suggestion")
        val text = book.chapters.getOrNull(ci - 1)?.text ?: book.description
        content = sentences(text).getOrNull(si - 1) ?: return Reply.error(404, "No such suggestion")
        bookId = book.book_id
        title = book.title
    }
    card.getAsJsonObject("google_book_meta")?.let { meta ->
        val url = str(meta, "volume_url")
        books.values.firstOrNull { it.is_google_book && url.trimEnd('/').endsWith("/book/${it.book_id}") }?.let { bookId = it.book_id }
    }
    val book = books[bookId] ?: return Reply.error(404, "No such title")
    if (content.isBlank()) return Reply.error(400, "A card can't be empty")
    val meta = card.getAsJsonObject("card_meta") ?: JsonObject()
    val image = card.get("bg_image")?.takeIf { it.isJsonObject }?.asJsonObject
    val bgImage = if (image != null && str(image, "data").isNotEmpty()) "data:${str(image, "mime_type").ifEmpty { "image/png" }};base64,${str(image, "data")}" else ""
    val record = CardRecord(
        newId(), book.book_id, a.loginId, str(card, "card_type").ifEmpty { catalogue.tags.firstOrNull().orEmpty() },
        title.ifEmpty { book.title }, content.trim(), str(meta, "start_color"), str(meta, "end_color"),
        meta.get("tint")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false, bgImage, userCreated = true
    )
    cards[record.cardId] = record
    return Reply.ok(mapOf("card" to createdCardJson(record)))
}

private fun BackendServer.commentJson(c: Call, m: CommentRecord, viewer: Account?): Map<String, Any?> {
    val card = cards[m.cardId]
    val book = card?.let { books[it.bookId] }
    val writer = accounts[m.createdBy]
    return linkedMapOf(
        "id" to m.id.toString(), "card_id" to m.cardId.toString(), "content" to m.content, "created_by" to m.createdBy.toString(),
        "created_at" to iso(m.createdAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"), "likes_count" to m.likedBy.size, "self_like" to (viewer != null && viewer.loginId in m.likedBy),
        "card" to mapOf(
            "title" to card?.title.orEmpty(), "content" to card?.content.orEmpty(), "card_book_id" to card?.bookId,
            "cover_url" to (book?.let { coverUrl(c, it) } ?: ""), "author_name" to (book?.let { authorName(it) } ?: "")
        ),
        "meta" to mapOf(
            "firstname" to writer?.firstname.orEmpty(), "lastname" to writer?.lastname.orEmpty(), "userhandle" to writer?.userhandle.orEmpty(),
            "profile_picture" to (writer?.let { pictureUrl(c, it) } ?: ""), "comment_created_by" to m.createdBy.toString()
        )
    )
}

private fun BackendServer.commentsJson(c: Call, viewer: Account?, cardId: String, list: List<CommentRecord>): Map<String, Any?> = mapOf(
    "login_id" to (viewer?.loginId?.toString() ?: ""), "card_id" to cardId, "comments" to list.map { commentJson(c, it, viewer) }
)
