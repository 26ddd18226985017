// Stand-in for the app's own backend (see BackendServer.kt): user lists of titles, their likes
// (PlayListService).
package co.oblatia.server

internal fun BackendServer.listRoutes(): List<Route> = listOf(
    Route("GET", "/list/books") { c ->
        val l = c.qLong("listid")?.let { lists[it] } ?: return@Route Reply.error(404, "List not found")
        val offset = c.qInt("offset", 0)
        val limit = c.qInt("limit", 20)
        Reply.ok(titlesReply(c, l, offset, limit))
    },
    Route("GET", "/list") { c ->
        val l = c.qLong("listid")?.let { lists[it] } ?: return@Route Reply.error(404, "List not found")
        Reply.ok(mapOf("offset" to 0, "limit" to 1, "list_info" to listOf(listJson(c, l, account(c)))))
    },
    Route("GET", "/user/list") { c ->
        withAccount(c) { a ->
            val listId = c.q("listid")
            if (listId != null) {
                val l = listId.toLongOrNull()?.let { lists[it] } ?: return@withAccount Reply.error(404, "List not found")
                return@withAccount Reply.ok(mapOf("offset" to 0, "limit" to 1, "list_info" to listOf(listJson(c, l, a))))
            }
            val offset = c.qInt("offset", 0)
            val limit = c.qInt("limit", 20)
            val mine = lists.values.filter { it.ownerId == a.loginId || it.listId in a.likedLists }.sortedByDescending { it.updatedAt }
            Reply.ok(mapOf("offset" to offset, "limit" to limit, "list_info" to page(mine.map { listJson(c, it, a) }, offset, limit)))
        }
    },
    Route("PUT", "/user/list") { c ->
        withAccount(c) { a ->
            val like = c.q("likelist")
            val id = (like ?: c.q("dislikelist"))?.toLongOrNull() ?: return@withAccount Reply.error(400, "likelist or dislikelist is needed")
            val l = lists[id] ?: return@withAccount Reply.error(404, "List not found")
            if (like != null) {
                if (l.ownerId == a.loginId) return@withAccount Reply.error(409, "This is your own list")
                a.likedLists.add(l.listId)
            } else {
                a.likedLists.remove(l.listId)
            }
            Reply.ok(mapOf("list_id" to l.listId, "like_status" to (l.listId in a.likedLists)))
        }
    },
    Route("DELETE", "/user/list") { c ->
        withAccount(c) { a ->
            val l = c.qLong("listid")?.let { lists[it] } ?: return@withAccount Reply.error(404, "List not found")
            if (l.ownerId != a.loginId) return@withAccount Reply.error(403, "Only the owner can change this list")
            val bookId = c.q("bookid")
            if (bookId != null) {
                if (l.books.remove(bookId.toLongOrNull()) == null) return@withAccount Reply.error(404, "This title is not in the list")
                l.updatedAt = System.currentTimeMillis()
                return@withAccount Reply.ok(titlesReply(c, l, 0, 0))
            }
            lists.remove(l.listId)
            accounts.values.forEach { it.likedLists.remove(l.listId); it.listProgress.remove(l.listId) }
            Reply.ok(mapOf("message" to "List deleted"))
        }
    },
    // Create (body {"name"}) and add a title (body {"list_id","book_id"}) share the verb and path.
    Route("POST", "/user/list") { c ->
        withAccount(c) { a ->
            val body = c.json()?.takeIf { it.isJsonObject }?.asJsonObject ?: return@withAccount Reply.error(400, "A JSON body is needed")
            val now = System.currentTimeMillis()
            if (body.has("name")) {
                val name = body.get("name").asString.trim()
                if (name.isEmpty()) return@withAccount Reply.error(400, "A list needs a name")
                if (lists.values.any { it.ownerId == a.loginId && it.name.equals(name, true) }) {
                    return@withAccount Reply.error(409, "You already have a list with this name")
                }
                val l = ListRecord(newId(), name, a.loginId, false, now)
                lists[l.listId] = l
                return@withAccount Reply.ok(mapOf("offset" to 0, "limit" to 1, "list_info" to listOf(listJson(c, l, a))))
            }
            val l = body.get("list_id")?.asString?.toLongOrNull()?.let { lists[it] } ?: return@withAccount Reply.error(404, "List not found")
            val b = body.get("book_id")?.asString?.toLongOrNull()?.let { books[it] } ?: return@withAccount Reply.error(404, "No such title")
            if (l.ownerId != a.loginId) return@withAccount Reply.error(403, "Only the owner can change this list")
            if (l.books.containsKey(b.book_id)) return@withAccount Reply.error(409, "This title is already in the list")
            l.books[b.book_id] = now
            l.updatedAt = now
            Reply.ok(titlesReply(c, l, 0, 0))
        }
    }
)

private fun BackendServer.titlesReply(c: Call, l: ListRecord, offset: Int, limit: Int): Map<String, Any?> = mapOf(
    "offset" to offset, "limit" to limit,
    "list_books_info" to page(l.books.mapNotNull { (id, t) -> listTitleJson(c, l, id, t) }, offset, limit)
)
