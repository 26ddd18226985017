package co.oblatia.android.utils

object Constants {
    /**
     * objectId of the story title that a list shows only when the account allows it.
     */
    const val STORY_TITLE_OBJECT_ID = "story_title"
}
