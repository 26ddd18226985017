// Stand-in for the app's own backend (see BackendServer.kt): the made-up catalogue it serves, read
// from stubs/server/catalogue.json.
package co.oblatia.server

import com.google.gson.Gson
import java.io.File

class Catalogue(
    val categories: List<CategoryEntry> = emptyList(),
    val authors: List<AuthorEntry> = emptyList(),
    val people: List<PersonEntry> = emptyList(),
    val books: List<BookEntry> = emptyList(),
    val cards: List<CardEntry> = emptyList(),
    val lists: List<ListEntry> = emptyList(),
    val home: List<HomeSection> = emptyList(),
    val trending: List<Long> = emptyList(),
    val tags: List<String> = emptyList(),
    val copy: List<CopyEntry> = emptyList(),
    val emails: List<String> = emptyList(),
    val experiments: List<ExperimentEntry> = emptyList()
) {
    companion object {
        /** The file beside this source tree: stubs/server/catalogue.json under the project. */
        val defaultFile = File("stubs/server/catalogue.json")

        fun load(file: File = defaultFile): Catalogue =
            file.reader(Charsets.UTF_8).use { Gson().fromJson(it, Catalogue::class.java) }
    }
}

class CategoryEntry(val category_id: Int = 0, val name: String = "")
class AuthorEntry(val author_id: Int = 0, val name: String = "")
class PersonEntry(
    val login_id: Long = 0, val firstname: String = "", val lastname: String = "",
    val userhandle: String = "", val description: String = "", val website: String = ""
)
class ChapterEntry(val title: String = "", val text: String = "")
class AudioEntry(val title: String = "")
class BookEntry(
    val book_id: Long = 0, val object_id: String = "", val title: String = "", val subtitle: String = "",
    val author_id: Int = 0, val category_id: Int = 0, val fiction: Boolean = false, val published: Int = 0,
    val isbn: String = "", val summary_type: String = "", val daily_pick: Boolean = false,
    val is_google_book: Boolean = false, val description: String = "", val preview_link: String = "",
    val chapters: List<ChapterEntry> = emptyList(), val audio: List<AudioEntry> = emptyList()
)
class CardEntry(
    val card_id: Long = 0, val book_id: Long = 0, val created_by: Long = 0, val card_type: String = "",
    val title: String = "", val content: String = "", val start_color: String = "", val end_color: String = ""
)
class ListEntry(val list_id: Long = 0, val list_name: String = "", val login_id: Long = 0, val books: List<Long> = emptyList())
class HomeSection(
    val name: String = "", val order: Int = 0, val books: List<Long>? = null,
    val category_id: Int? = null, val lists: List<Long>? = null
)
class CopyEntry(val code: String = "", val text: String = "")
class ExperimentEntry(
    val experiment_id: Int = 0, val name: String = "", val variant_count: Int = 1,
    val audience: Int = 100, val live: Boolean = true
)
