// Stand-in for the app's own backend (see BackendServer.kt): the catalogue, discover page, search,
// library sync, recently read titles, audio and covers (DiscoverService, BookService, SearchService).
package co.oblatia.server

internal fun BackendServer.bookRoutes(): List<Route> = listOf(
    Route("GET", "/discover/home") { c ->
        val viewer = account(c)
        val offset = c.qInt("offset", 0)
        val limit = c.qInt("limit", 20)
        val sections = catalogue.home.sortedBy { it.order }.map { s ->
            val sectionBooks = sectionBooks(s)
            val url = if (s.category_id != null) "books?category_id=${s.category_id}" else "discover?category=${s.name}"
            mapOf(
                "name" to s.name, "order" to s.order, "url" to url, "collapse" to false,
                "books" to sectionBooks.map { bookJson(c, it, viewer, full = false) },
                "lists" to s.lists.orEmpty().mapNotNull { lists[it] }.map { listJson(c, it, viewer, false) }
            )
        }
        Reply.ok(mapOf("sections" to page(sections, offset, limit), "offset" to offset, "limit" to limit))
    },
    Route("GET", "/discover") { c ->
        val name = c.q("category").orEmpty()
        val offset = c.qInt("offset", 0)
        val limit = c.qInt("limit", 20)
        val viewer = account(c)
        val section = catalogue.home.firstOrNull { it.name.equals(name, true) }
        val found = when {
            section != null -> sectionBooks(section)
            else -> catalogue.categories.firstOrNull { it.name.equals(name, true) }?.let { cat -> books.values.filter { it.category_id == cat.category_id } }
        } ?: return@Route Reply.error(404, "No such category")
        val sectionLists = section?.lists.orEmpty().mapNotNull { lists[it] }
        Reply.ok(
            mapOf(
                "books" to page(found.map { bookJson(c, it, viewer, full = false) }, offset, limit),
                "list_info" to page(sectionLists.map { listJson(c, it, viewer, false) }, offset, limit),
                "offset" to offset, "limit" to limit
            )
        )
    },
    Route("GET", "/books") { c ->
        val offset = c.qInt("offset", 0)
        val limit = c.qInt("limit", 20)
        val categoryId = c.q("category_id")?.toIntOrNull()
        val authorId = c.q("author_id")?.toIntOrNull()
        val found = when {
            categoryId != null -> {
                if (catalogue.categories.none { it.category_id == categoryId }) return@Route Reply.error(404, "No such category")
                books.values.filter { it.category_id == categoryId }
            }
            authorId != null -> {
                if (catalogue.authors.none { it.author_id == authorId }) return@Route Reply.error(404, "No such author")
                books.values.filter { it.author_id == authorId }
            }
            else -> return@Route Reply.error(400, "category_id or author_id is needed")
        }
        val viewer = account(c)
        Reply.ok(mapOf("books" to page(found.map { bookJson(c, it, viewer, full = false) }, offset, limit), "list_info" to emptyList<Any>(), "offset" to offset, "limit" to limit))
    },
    // BookService declares "  /book/{object_id}": OkHttp drops the leading blanks when it resolves
    // the path against the base URL, so it arrives here as /book/{object_id}, the same path as the
    // outside-title call, which passes the numeric book id.
    Route("GET", "/book/{object_id}") { c ->
        val id = c.param("object_id")
        val b = books.values.firstOrNull { it.object_id == id || it.book_id.toString() == id } ?: return@Route Reply.error(404, "No such title")
        Reply.ok(bookJson(c, b, account(c)))
    },
    Route("PUT", "/user/recent/{bookid}") { c ->
        withAccount(c) { a ->
            val b = c.paramLong("bookid")?.let { books[it] } ?: return@withAccount Reply.error(404, "No such title")
            a.recent.remove(b.book_id)
            a.recent[b.book_id] = System.currentTimeMillis()
            Reply.ok(bookJson(c, b, a))
        }
    },
    Route("POST", "/user/sync/library") { c ->
        withAccount(c) { a ->
            val body = c.json()?.takeIf { it.isJsonArray }?.asJsonArray ?: return@withAccount Reply.error(400, "A JSON list is needed")
            val now = System.currentTimeMillis()
            for (item in body) {
                if (!item.isJsonObject) continue
                item.asJsonObject.getAsJsonArray("active_book_ids")?.forEach { e ->
                    val id = e.asLong
                    if (books.containsKey(id)) a.library[id]?.apply { active = true; updatedAt = now } ?: run { a.library[id] = LibraryEntry(true, now) }
                }
                item.asJsonObject.getAsJsonArray("inactive_book_ids")?.forEach { e ->
                    a.library[e.asLong]?.apply { active = false; updatedAt = now }
                }
            }
            Reply.ok(accountJson(c, a))
        }
    },
    Route("GET", "/search") { c ->
        val query = c.q("query").orEmpty().trim()
        val viewer = account(c)
        val words = query.lowercase().split(' ').filter { it.isNotEmpty() }
        fun hit(text: String) = words.isNotEmpty() && words.all { text.lowercase().contains(it) }
        val found = books.values.filter { hit(it.title + " " + it.subtitle + " " + authorName(it) + " " + categoryName(it)) }
        Reply.ok(
            mapOf(
                "query" to query,
                "books" to found.map { bookJson(c, it, viewer, full = false) },
                "fullaudiobooks" to found.filter { it.summary_type == "fullaudiobook" }.map { bookJson(c, it, viewer, full = false) },
                "categories" to catalogue.categories.filter { hit(it.name) }.map { cat ->
                    mapOf("category_id" to cat.category_id, "name" to cat.name, "category_name" to cat.name, "book_count" to books.values.count { it.category_id == cat.category_id })
                },
                "authors" to catalogue.authors.filter { hit(it.name) }.map { au ->
                    mapOf("author_id" to au.author_id, "name" to au.name, "author_name" to au.name, "book_count" to books.values.count { it.author_id == au.author_id })
                }
            )
        )
    },
    Route("GET", "/trending/books") { c ->
        val viewer = account(c)
        val found = catalogue.trending.mapNotNull { books[it] }.map { bookJson(c, it, viewer, full = false) }
        Reply.ok(mapOf("query" to "", "books" to page(found, c.qInt("offset", 0), c.qInt("limit", 20))))
    },
    Route("GET", "/user/recent") { c ->
        withAccount(c) { a ->
            val found = a.recent.entries.sortedByDescending { it.value }.mapNotNull { books[it.key] }.map { bookJson(c, it, a, full = false) }
            Reply.ok(mapOf("query" to "", "books" to page(found, c.qInt("offset", 0), c.qInt("limit", 20))))
        }
    },
    Route("GET", "/cards/books/search") { c ->
        val q = c.q("q").orEmpty().trim().lowercase()
        val found = if (q.isEmpty()) emptyList() else books.values.filter { (it.title + " " + authorName(it)).lowercase().contains(q) }
        Reply.ok(mapOf("books" to found.map { b ->
            mapOf(
                "book_id" to b.book_id, "title" to b.title, "subtitle" to b.subtitle, "author_name" to authorName(b), "isbn" to b.isbn,
                "cover_url" to coverUrl(c, b), "thumbnail_url" to coverUrl(c, b), "is_google_book" to b.is_google_book,
                "google_book_meta" to mapOf("volume_url" to if (b.is_google_book) base(c) + "/book/" + b.book_id else "")
            )
        }))
    },
    // Audio opens only with a policy this server signed (an accepted purchase, or today's free pick).
    Route("GET", "/audio/{file}") { c ->
        val file = c.param("file")
        val objectId = file.substringBeforeLast('_')
        val index = file.substringAfterLast('_').removeSuffix(".wav").toIntOrNull() ?: 0
        val b = books.values.firstOrNull { it.object_id == objectId }
        if (b == null || index < 1 || index > b.audio.size) return@Route Reply.error(404, "No such audio")
        if (!policyAllows(c.q("Policy"), c.q("Signature"), c.q("Key-Pair-Id"), "/audio/$file")) return@Route Reply.error(403, "Access denied")
        Reply(200, Media.toneWav, "audio/wav")
    },
    Route("GET", "/cover/{file}") { c ->
        val objectId = c.param("file").removeSuffix(".png")
        if (books.values.none { it.object_id == objectId }) return@Route Reply.error(404, "No such cover")
        Reply(200, Media.solidPng(objectId), "image/png")
    }
)

private fun BackendServer.sectionBooks(s: HomeSection): List<BookEntry> = when {
    s.books != null -> s.books.mapNotNull { books[it] }
    s.category_id != null -> books.values.filter { it.category_id == s.category_id }
    else -> emptyList()
}
