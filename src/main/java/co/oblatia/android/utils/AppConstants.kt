/*
 * Holds shared string keys, display labels, numeric limits, delays and integer codes as companion
 * members, so code that stores a value under a key and code that reads it back use the same
 * literal. Members are reached as AppConstants.NAME with no instance, and the class declares
 * nothing outside its companion. Most members are const and inlined where used; the plain vals are
 * read through the companion at run time. One member, cardSwipedAction, is mutable, so every
 * caller in the process reads and overwrites the same value.
 */
package co.oblatia.android.utils

class AppConstants {
    companion object {
        /**
         * INTENT_EXTRA_BOOK_ID ("extra_book_id") and BOOK_ID ("book_id") are different keys, so a
         * value put under one is not found under the other.
         */
        const val INTENT_EXTRA_BOOK_ID = "extra_book_id"
        const val INTENT_EXTRA_BOOK_OBJECT_ID = "object_id"
        const val INTENT_EXTRA_WEB_URL = "web_url"
        const val INTENT_EXTRA_OBJ_ARG = "obj_param_extra"
        const val FROM_SUGGESTED_LIST = "Suggested Titles"
        const val VIEWTYPE = "viewtype"
        const val FROM_PLAY_LIST = "Play list"
        const val KEY_SOURCE_FROM_PLAYLIST = "PlayList"
        const val KEY_PLAY_LIST_OFFSET = "offset"
        /**
         * Declared val, not const: Kotlin callers read it the same way, but Java reaches it
         * through AppConstants.Companion.getKEY_HIGHLIGHTED_TEXT(), and it cannot appear in an
         * annotation or a const initializer; the same holds for the other plain vals here.
         */
        val KEY_HIGHLIGHTED_TEXT = "highlightedText"
        val KEY_IS_FROM_HIGHLIGHT = "isFromHighlight"
        const val KEY_RECOMMENDATION = "key_recommendation"
        const val SUGGESTION_ID = "suggestion_id"
        const val SUGGESTION_DATA = "suggestion_data"
        val COMMON_SUGGESTIONS_REQ_COUNT = 10
        const val USER_DATA = "userdata"
        val FROM_NAVIGATION_STANDALONE_TAB = "from_standalone_tab"
        const val BOOK_ID = "book_id"
        val FROM_BOOK_OVERVIEW = "from_book_overview"
        /**
         * Same string as INTENT_EXTRA_TITLE, so both names address one entry in a Bundle, and
         * putting a value under one replaces a value put under the other.
         */
        const val TITILE = "title"
        val SEARCH_SOURCE_LIST = "list"
        const val BG_IMAGE = "bg_image"
        const val CARD_TYPE = "card_type"
        const val BOOK_PROGRESS_LISTEN = "Listened"
        const val BOOK_PROGRESS_READ = "Read"
        /**
         * The first and last characters must be letters or digits, with at least one letter,
         * digit, dot or underscore between them, so the shortest match is three characters: "a.b"
         * and "ab1" match, while "ab", "a_" and "._x" do not.
         */
        const val REGEX_USERNAME = "^[A-Za-z0-9][A-Za-z0-9._]+[A-Za-z0-9]$"
        const val KEY_TIMESTAMP_STANDALONE = "key_timestamp_standalone"
        val CARD_BOOKS_LIMIT = 20
        val BOOKS_LIMIT = 100
        val RECOMMENDED_CARDS_LIMIT = 50
        const val PLAYLIST_TITLES_LIMIT = 20
        const val PLAYLIST_LIMIT = 100
        val POPULAR_CATEGORY_IMAGES_LIMIT = 5
        const val IS_FROM_SELF_PROFILE = "is_from_self_profile"
        const val IS_FROM_THIRDPARTY_PROFILE = "is_from_thirdparty_profile"
        const val INTENT_EXTRA_SELF_PROFILE = "selfProfile"
        const val INTENT_EXTRA_BOOK_IMAGE_URL: String = "extra_book_image_url"
        /**
         * APP_STRINGS_FILE_NAME repeats this text with ".json" added, but the two are separate
         * literals, so renaming one leaves the other unchanged.
         */
        const val COPY_STRINGS_DIR: String = "app_strings"
        const val APP_STRINGS_FILE_NAME: String = "app_strings.json"
        const val SUGGESTED_BOOKS_FILE_NAME: String = "suggested_books.json"

        /**
         * Equal to LANDSCAPE_SPAN_COUNT, so code that picks one of the two by orientation gets 3
         * either way.
         */
        const val PORTRAIT_SPAN_COUNT = 3
        const val LANDSCAPE_SPAN_COUNT = 3

        const val MAX_BRIGHTNESS_OF_DEVICE = 255

        //Subscription Purchase
        const val SUBSCRIPTION_FROM = "subscription_from"
        /**
         * These are the codes paired with SUBSCRIPTION_FROM. Nothing here uses 2, so treat them as
         * distinct tags to compare by name, not as a contiguous range or an ordering.
         */
        const val SUBSCRIPTION_PURCHASE = 1
        const val SUBSCRIPTION_RESTORE = 0
        const val SUBSCRIPTION_VALIDATION = 3


        //Debug recommended card sources and their colors
        const val DEBUG_RECOMMENDED_CARD_ENCODER = "encoder"
        const val DEBUG_RECOMMENDED_CARD_POPULAR = "popular"
        const val DEBUG_RECOMMENDED_CARD_SURPRISE = "surprise"

        /**
         * Written as negative hex Int literals, because in Kotlin a hex literal above
         * Int.MAX_VALUE is typed Long and would not fit a const Int.
         */
        const val DEBUG_RECOMMENDED_CARD_COLOR_ENCODER = -0x777778
        const val DEBUG_RECOMMENDED_CARD_COLOR_POPULAR = -0xff0100
        const val DEBUG_RECOMMENDED_CARD_COLOR_SURPRISE = -0xff0001
        const val DEBUG_RECOMMENDED_CARD_COLOR_DEFAULT = -0x000001
        const val DEBUG_RECOMMENDED_CARD_COLOR_UNKNOWN = -0x1000000


        const val MAIL_SUBJECT = "User Feedback"
        const val INSTAGRAM_URL = "https://www.instagram.com/exampleapp/"
        const val YOUTUBE_URL = "https://www.youtube.com/exampleapp"
        const val LINKEDIN_URL = "https://www.linkedin.com/company/exampleapp/"
        const val LIKE_FB_WEBURL = "https://www.facebook.com/exampleapp/"
        const val FOLLOW_ON_TWITTER = "https://twitter.com/exampleapp"
        const val SUBSCRIBE_TO_NEWSLETTER = "https://exampleapp.example/newsletter"

        //Other Constants
        const val SHOULD_ADD_TO_LIST = "should_add_to_list"


        //CARD COUNT TO SAVE
        const val THRESHOLD_TO_SAVE_CARDS_LIMIT = 15

        // Navigation
        const val LIBRARY_AUTO_REFRESH_DELAY = 2000L
        const val BANNER_AUTO_PLAY_DELAY = 3000L
        const val IS_LOGIN_FROM_ACCOUNTACTIVITY = "isLoginFromAccountActivity"

        //Playlist Maintain
        const val ISCARDFROMBOOKOVER = "isCardFromBookOver"
        const val ISCONTENTSAMEORNOT = "isContentSameOrNot"
        const val CONTENT = "content"

        //Likewrkr Constant
        const val CARD_LIKED_LIST_WORKER = "Liked_Card_Worker"
        const val CARD_UNLIKED_LIST_WORKER = "Unliked_Card_Worker"
        const val THRESHOLD_TO_SHOW_LOGIN_DIALOG = 10


        //CARD Id Constants
        const val INTENT_EXTRA_LAST_VIEWED_CARD = "last_viewed_card"
        const val INTENT_EXTRA_LAST_VIEWED_CARD_ID = "last_viewed_card_id"

        // User Profile
        const val NAME = "Name"
        const val USERNAME = "Username"
        const val USERBIO = "Bio"
        const val USERWEBSITELINK = "Website"
        const val USERABOUT = "About"

        val NOTIFICATION_CHANNEL_ID: String = "oblatia_channel_id"
        val INTENT_EXTRA_IS_FROM_NOTIFICATION: String = "from_notification"

        //Playlist/Card Meta
        const val CARD_META = "card_meta"
        const val PLAY_LIST_INFO_ITEM = "list_name"
        const val CARD_OBJ = "card"
        const val TEMP_PATH = "temp"

        //BOOK SUGGESTED
        const val GOOGLE_BOOK_META = "google_book_meta"

        //PLAYLIST NAME
        const val PLAY_LIST_NAME = "List name"

        //Share URL Key
        const val SHARE_KEY_BOOK_ID = "\$share_book_id"
        /**
         * As with SHARE_KEY_BOOK_ID above, each backslash escapes the dollar sign so Kotlin does
         * not read the text as a string template, and every stored key starts with a literal "$".
         */
        const val SHARE_REQ_VALUE_KEY = "\$share_req_value"
        const val SHARE_REQ_TYPE_KEY = "\$share_req_type"
        const val SHARE_SOURCE_TYPE = "\$source_type"
        const val SHARE_KEY_BOOK_OBJ_ID = "\$share_book_obj_id"

        //Share Param Key
        const val SHARE_PARAM_REQ_TYPE_BOOK = "Book"
        const val SHARE_PARAM_REQ_TYPE_CARD = "Card"
        const val SHARE_PARAM_REQ_TYPE_PLAY_LIST = "List"
        const val SHARE_PARAM_REQ_TYPE_PLAY_LIST_CATEGORY = "List_Category"
        const val SHARE_PARAM_SOURCE_TYPE_PUSH = "Push"
        const val SHARE_PARAM_REQ_TYPE_CATEGORY = "Category"

        //Category Param Key
        val CATEGORY_DAILY_PICK = "Dailypick"
        val CATEGORY_POPULAR = "Popular"
        val CATEGORY_LIST_FEATURE = "Lists"


        //CARD METRICS
        const val CARD_METRIC_SEEN_VALUE = 0
        /**
         * With CARD_METRIC_SEEN_VALUE at 0, the four metric codes are 0 to 3 and all distinct, so
         * one Int tells the card events apart.
         */
        const val CARD_METRIC_LIKED_VALUE = 1
        const val CARD_METRIC_UNLIKE_VALUE = 2
        const val CARD_METRIC_SHARE_VALUE = 3

        /**
         * This is the Play Store app's package name, so an intent can be aimed at that app.
         */
        const val PLAY_STORE_PACKAGE = "com.android.vending"
        const val CARD_STANDALONE = "Card Standalone"
        // FRAGMENT NAVIGATION NAME (SOURCE)
        const val DISCOVER_FRAGMENT = "Discover Fragment"
        const val SEARCH_FRAGMENT = "Search Fragment"
        const val LIBRARY_FRAGMENT = "Library Fragment"
        const val ACCOUNT_FRAGMENT = "Account Fragment"

        //PROFILE META
        const val SELECTED_CATEGORY_ID = "selected_category_id"
        const val SELECTED_CATEGORY = "selected_category"
        const val SELECTED_CATEGORY_URL = "selected_category_url"
        const val SELECTED_BOOK_OBJ_ID = "selected_book_id"


        /**
         * Differs from CONTENT only in case ("Content" vs "content"), and string keys compare
         * case-sensitively, so the two are not interchangeable.
         */
        const val CARD_CONTENT = "Content"
        const val INTENT_EXTRA_BOOLEAN = "extra_boolean"
        const val INTENT_EXTRA_SOURCE = "extra_source"
        const val INTENT_EXTRA_IS_FROM_GAP = "is_from_gap"
        const val INTENT_EXTRA_IS_OWNER = "is_owner_of_list"
        const val INTENT_EXTRA_TITLE_AUTHOR = "author"
        const val INTENT_EXTRA_LIST_ID = "list_id"
        const val SEARCH_BOOKS = "SearchedBooks"
        const val INTENT_EXTRA_SEARCH_STRING = "searchQuery"
        const val LIKED_CARDS = "Liked Cards"
        const val CREATED_CARDS = "Created Cards"
        const val INTENT_EXTRA_FRAGMENT_ID = "fragment_id"
        const val INTENT_EXTRA_CARDS_COUNT = "cards_count"
        const val LABEL = "label"
        const val INTENT_EXTRA_CATEGORY_NAME = "category"
        const val INTENT_EXTRA_CONTENT_ID = "content_id"
        const val BOOKS_BY_AUTHOR = "books_by_author"
        const val INTENT_EXTRA_TITLE = "title"
        const val INTENT_EXTRA_SUMMARY = "summary"
        const val INTENT_EXTRA_NEW_OBJ_ARG = "new_book_obj"
        val RELEASE_NOTIFICATIONS: String = "release_notifications"
        val SOCIAL_NOTIFICATIONS: String = "social_notifications"
        const val FROM_CARD_FRAGMENT_TOLOGIN: String = "FromCardFragment"
        /**
         * Source tags compared as exact uppercase strings, so "gbook" would not match
         * CREATED_SOURCE_GBOOK.
         */
        val CREATED_SOURCE_GBOOK: String = "GBOOK"
        val CREATED_SOURCE_OBLATIA_BOOK: String = "OBLATIA"
        // Same key as the book object extra that notifications put.
        const val INTENT_EXTRA_BOOK_OBJ = "intentExtraBookObj"
        const val INTENT_EXTRA_NEW_SIGNUP = "extra_new_signup"
        // ThirdPartyProfileActivity reads the profile's login id under this key.
        const val LOGIN_ID_INTENT_FLAG = "profileLoginId"
        const val USER_NAME_FIRST = "user_name_first"
        const val INTENT_FROM = "intent_from"
        const val FROM_LOGIN = "from_login"
        /**
         * Aliases INTENT_EXTRA_SOURCE with the same value, so extras written under either name can
         * be read back under the other.
         */
        const val INTENT_SOURCE_KEY = INTENT_EXTRA_SOURCE
        const val FROM_NO_ACTIVE_CARDS = "from_no_active_cards"
        const val FROM_BOOK_TOGGLE_PREVIEW = "book_toggle_preview"
        const val FROM_BOOK_TOGGLE_UGC = "book_toggle_ugc"
        const val BOOK_PREVIEWS = "book_previews"
        const val UGC_SELF = "ugc_self"
        const val LIKED = "Liked"
        // How the last card left the stack; "buttonAction" when a button swiped it.
        var cardSwipedAction = ""
    }
}
