/*
 * Holds the fixed strings for analytics event names, the keys of the properties attached to them,
 * and labels for a user's subscription state. They are grouped into nested objects, so callers
 * write GAConstants.EventName.X or GAConstants.Property.Y. There is no state or behaviour here.
 * Each value is the exact text that other code passes on, so a Kotlin name can be renamed freely,
 * but editing a value changes the string that is produced. Most entries are const val and are
 * inlined into callers at compile time; the plain val entries are read from the object at run time
 * instead.
 */
package co.oblatia.android.analytics

/**
 * A Kotlin object is a single lazily created instance; since every member here is a string
 * literal, the nested objects serve only as namespaces.
 */
object GAConstants {
    /** Screens that open the account screen, sent as its from-screen extra. */
    object AccountScreen {
        /**
         * A from-screen extra matches this value only on its exact text, including the spaces and
         * capitals.
         */
        const val PLAY_LIST_SCREEN = "Play List Screen"
    }

    /**
     * Event names mix casing and style, e.g. "App Opened" beside "app notification sent" and
     * "create card tapped". Strings that differ only in case are different strings, so copy the
     * existing value exactly when reusing an event.
     */
    object EventName {
        const val APP_OPENED = "App Opened"
        /**
         * This is a plain val rather than const val, so it is not a compile-time constant and
         * cannot be used as an annotation argument; the same holds for every other val entry in
         * these objects.
         */
        val APP_INSTALLED = "App Installed"
        const val LOGGED_IN_WITH = "Logged in with"
        const val NEW_SIGN_UP_WITH = "New SignUp with"
        val PURCHASE_FAILED = "Purchase failed"
        const val PURCHASE_RESTORE = "Purchase restored"
        const val RESTORE_PURCHASE_FAILED = "Restore purchase failed"
        const val FORGOT_PASSWORD = "Forgot Password"
        const val LOG_OUT = "Logout"
        const val SUBSCRIBE_BTN_CLICKED = "Subscribe Button Clicked"
        const val SHOW_ALL_PLANS_CLICKED = "Show All Plans Clicked"
        const val CATEGORY_COLLAPSED = "Category Collapsed"
        const val CATEGORY_VIEW_ALL_SELECTED = "Category ViewAll Selected"
        const val FILTER_CATEGORY_NAME_SELECTED = "Filter Category Name Selected"
        val DISCOVER_SCREEN_OPENED = "Discover Screen Opened"
        const val FEEDBACK_SUBMITTED = "Feedback submitted"
        const val FEEDBACK_SCREEN_OPENED = "Feedback screen opened"
        const val NEED_SUPPORT_CLICKED = "Need Support clicked"
        const val ACCOUNT_SCREEN_LET_US_KNOW_CLICK = "Account screen Let us know clicked"
        const val FOLLOW_US_ON_TWITTER = "Follow us on Twitter clicked"
        const val FOLLOW_US_ON_LINKEDIN = "Follow us on LinkedIn clicked"
        const val FOLLOW_US_ON_INSTAGRAM = "Follow us on Instagram clicked"
        const val FOLLOW_US_ON_YOUTBE = "Follow us on Youtube clicked"
        const val LIKE_US_ON_FACEBOOK = "Like us on Facebook clicked"
        const val SUBSCIBR_TO_NEWSLETTER = "Subscribe to Newsletter"
        const val ACCOUNT_SCREEN_OPENED = "Account Screen Opened"
        const val BOOK_SELECTED = "Book Selected"
        const val SEARCH_SCREEN_OPENED = "Search Screen Opened"
        val SEARCH_FILTER_CHANGED = "Search Filter Changed"
        val SEARCH_LETUS_KNOW_CLICKED = "Search screen Let us know clicked"
        const val READING_SCALE_CHANGED = "Reading Scale Changed"
        const val READING_COLOR_CHANGED = "Reading Color Changed"
        const val SCREEN_BRIGHTNESS_CHANGED = "Screen Brightness Changed"
        const val CARD_BUTTON_TAPPED = "Card Button Tapped"
        const val FULL_EBOOK_TAPPED = "Full Ebook Tapped"
        const val BOOK_PREVIEW_CARDS_TAB_TOGGLED = "Book Preview Cards Tab Toggled"
        const val AUDIO_TIME_OUT = "Audio Timeout"
        const val SUBSCRIBED = "Subscribed"

        const val MARK_AS_FINISHED = "Mark As Finished"
        val EBOOK_SECTION_READ = "Ebook section read"
        const val LIBRARY_SCREEN_OPENED = "Library Screen Opened"
        const val ACCOUNT_DELETED = "Account Deleted"
        /**
         * "app notification sent", "push notification sent" (PUSH_NOTIFICATION_SENT) and "Push
         * Notification Received" (PUSH_MESSAGE_RECEIVED) are three distinct strings.
         */
        const val APP_NOTIFICATION_SENT = "app notification sent"

        const val BOOK_ADDED_TO_LIBRARY = "Book added to Library"
        const val BOOK_REMOVED_FROM_LIBRARY = "Book removed from Library"


        const val CARD_LIKED = "Card Liked"
        const val CARD_UNLIKED = "Card Unliked"
        const val CARD_REPLAY = "Card Replay"

        /**
         * The value carries "Screen Opened" although the constant name does not, so go by the
         * value when matching recorded names.
         */
        const val STANDALONE_CARD_OPENED = "Standalone Card Screen Opened"
        const val CARD_PASSED = "Card Passed"
        const val PUSH_NOTIFICATION_SENT = "push notification sent"


        const val CREATE_CARD_TAPPED = "create card tapped"
        const val CREATE_CARD_BACKGROUND_CHANGED = "create card background changed"
        const val CREATE_CARD_BACKGROUND_IMAGE_ADDED = "create card background image added"
        const val CREATE_CARD_NEXT_TAPPED = "create card next tapped"
        const val CREATE_CARD_NETWORK_SHARED = "create card network shared"
        const val CARD_CREATED = "card created"
        const val CARD_SHARED = "Card Shared"
        const val CARD_SHARE_BUTTON_TAPPED = "Card Share Button Tapped"


        const val FULL_NAME_CREATED = "full name created"
        const val FULL_NAME_UPDATED = "full name updated"

        const val PROFILE_PHOTO_CREATED = "profile photo created"
        const val PROFILE_PHOTO_UPDATED = "profile photo updated"

        const val PROFILE_OBLATIA_SECTION_TAPPED = "profile oblatia section tapped"
        const val PROFILE_CARD_SECTION_TAPPED = "profile card section tapped"

        const val PROFILE_LIST_SECTION_TAPPED = "profile lists section tapped"

        const val BIO_CREATED = "bio created"
        const val BIO_UPDATED = "bio updated"

        const val USERNAME_CREATED = "username created"
        const val USERNAME_UPDATED = "username updated"

        const val PERSONAL_URL_CREATED = "personal url created"
        const val PERSONAL_URL_UPDATED = "personal url updated"

        const val CREATOR_FOLLOWED = "creator followed"
        const val CREATOR_UNFOLLOWED = "creator unfollowed"

        const val Comment_Liked = "Comment Liked"
        const val Comment_Unliked = "Comment Unliked"
        const val NEW_LABEL_CREATED = "new label created"
        const val Comment_Posted = "Comment Posted"
        const val Comment_Deleted = "Comment Deleted"

        const val STANDALONE_CARD_FILETR_TAPPED = "Standalone Card Filter Tapped"
        /**
         * The value "Card Title Tapped" has no Standalone prefix, and neither does "Card Author
         * Tapped" on the next line, unlike "Standalone Card Filter Tapped" just above.
         */
        const val STANDALONE_CARD_TITLE_TAPPED = "Card Title Tapped"
        const val STANDALONE_CARD_AUTHOR_TAPPED = "Card Author Tapped"
        /**
         * These two differ only in their last word, "User" versus "Thirdparty", so each is a
         * separate event name.
         */
        const val Comments_tab_tapped_user = "Comments Tab Tapped User"
        const val Comments_tab_tapped_third_party = "Comments Tab Tapped Thirdparty"
        const val DOWNLOAD_TO_DEVICE = "Download to Device"
        const val REMOVE_FROM_DEVICE = "Remove from Device"
        const val AUDIO_BOOK_SECTION_LISTEN = "Audiobook section listened"

        const val AUDIO_PLAYBACK_RATE_CHANGED = "Audio Playback Rate Changed"
        const val TITLE_ADDED_TO_LIST = "Title Added to List"
        const val TITLE_REMOVED_FROM_LIST = "Title Removed from List"
        const val LIST_CREATED = "List Created"
        const val LIST_PREVIEW = "List Preview"
        const val LIST_DELETED = "List Deleted"
        const val LIST_SHARED = "List Shared"
        const val LIST_LIKED = "List Liked"
        const val LIST_DOWNLOADED = "List Downloaded"

        const val HIGH_LIGHT_TAPPED = "Highlight tapped"
        const val SUBSCRIPTION_PAYMENT = "Subscription Payment"
        val PUSH_MESSAGE_RECEIVED = "Push Notification Received"
        val PUSH_MESSAGE_TAPPED = "Push Notification Tapped"

        const val SUGGESTED_CONTENT_TAPPED = "Suggested Content Tapped"
        const val LIST_MARK_AS_FINISHED = "List Mark as Finished"
        const val LIST_REMOVED_FROM_LIB = "List Removed from Library"
        val BOOK_PREVIEW_PAGE_SHARED = "Book Preview Page Shared"
        const val AUDIO_BUTTON_CLICKED = "AudioBook button clicked"
        val EBOOK_BUTTON_CLICKED = "EBook button clicked"
        val CATEGORY_PAGE_SHARED = "Category page shared"
        const val STANDALONE_CARDS_TAB_TOGGLED = "Standalone Cards Tab Toggled"

        val BRANCH_SHARE_INSTALL = "Branch share Install"
    }



    /**
     * Keys vary in spacing and case: "BookTitle", "title name" and "Title" are three distinct
     * keys, as are "BookId", "id" and "user id".
     */
    object Property {
        /**
         * Lower-case "source" is distinct from "signup_source" (SIGNUP_SOURCE) and from "From
         * Share" (FROM_SHARE_SOURCE).
         */
        const val SOURCE = "source"
        const val CATEGORY_NAME = "Category Name"
        const val SUMMARY = "Summary"
        const val FEEDBACK = "Feedback"
        const val EMAIL = "email"
        const val CAMPAIGN = "Campaign"
        const val FROM = "From"
        const val BOOKAUTHOR = "BookAuthor"
        const val BOOKCATEGORY = "BookCategory"
        const val BOOKSUMMARY = "BookSummary"
        const val BOOKTITLE = "BookTitle"
        const val BOOK_ID = "BookId"
        /**
         * The value is "FilterTitle" despite the TAB name, and TAB_INDEX likewise maps to
         * "FilterIndex".
         */
        const val TAB_TITLE = "FilterTitle"
        const val TAB_INDEX = "FilterIndex"
        const val SCREEN = "Screen"
        const val COMMUNITY = "Community"
        const val FOLLOWING = "Following"
        const val ALL = "All"
        const val TRENDING = "Trending"
        const val OBLATIA = "Oblatia"
        const val READING_COLOR = "ReadingColor"
        const val PLAY_BACK_RATE = "PlaybackRate"
        const val READING_SCALE = "ReadingScale"
        const val BRIGHTNESS = "Brightness"
        const val CATEGORY = "Category"
        const val USER_TYPE = "UserType"
        const val PROVIDER = "Provider"
        const val ID = "id"
        const val BOOK_PROVIDER = "BookProvider"
        /**
         * These two, and the payment keys from AMOUNT through LAST_ACTIVE below, are plain val, so
         * they are read at run time rather than inlined.
         */
        val FROM_SHARE_SOURCE = "From Share"
        val THIRD_PARTY_APP_USED = "Third party App used for sharing"

        val AMOUNT = "Amount"
        val TRANSACTION_DATE = "TransactionDate"
        val RENEWAL = "Renewal"
        val PLATFORM = "Platform"
        val PRODUCT = "Product"
        /**
         * This key is snake case, as is SIGNUP_SOURCE further down, unlike the spaced or
         * camel-case keys around it.
         */
        val LAST_ACTIVE = "last_active"
        const val USER_NAME = "User Name"


        const val USER_ID = "user id"
        const val CARD_TEXT = "card text"
        const val CARD_INDEX = "Card Index"
        const val FULL_NAME_TEXT = "full name text"
        const val USERNAME_TEXT = "username text"
        const val BOOK_CARD_ID = "book card id"
        const val BACKGROUND_COLOR = "background color"
        const val NOTIFICATION_TEXT = "notification text"
        const val PERSONAL_URL = "personal url"
        const val BIO_TEXT = "bio text"
        const val TITLE_NAME = "title name"
        const val AUTHOR_NAME = "author name"
        const val CARD_ID = "Card ID"
        const val COMMENT_ID = "Comment ID"
        /**
         * The four keys starting MIXPANEL_ or MIX_PANEL_ repeat the exact values of READING_COLOR,
         * READING_SCALE, BRIGHTNESS and PLAY_BACK_RATE. Either constant therefore gives the same
         * key, and editing only one of a pair would split that property across two keys.
         */
        const val MIXPANEL_READING_COLOR_KEY = "ReadingColor"
        const val MIXPANEL_READING_SCALE_KEY = "ReadingScale"
        const val MIXPANEL_BRIGHTNESS_KEY = "Brightness"
        const val MIX_PANEL_PLAY_BACK_RATE_KEY = "PlaybackRate"
        const val CARD_WORD_COUNT = "card word count"
        const val LABEL = "label"
        const val CREATED = "created"
        const val CREATOR_ID = "creator id"
        const val TITLE = "Title"
        const val AUTHOR = "Author"
        const val LABEL_TEXT = "label text"
        const val SCREEN_TAPPED_ON = "screen tapped on"
        /**
         * The value is "ErrorDomain", which sits with "ErrorCode" and "ErrorMessage" on the next
         * two lines.
         */
        const val DOMAIN = "ErrorDomain"
        const val ERROR_CODE = "ErrorCode"
        const val ERROR_MESSAGE = "ErrorMessage"
        const val USER = "User"
        const val NAME = "name"
        /**
         * The values are "section", "sectionIndex" and "sectionCount", which are camel case unlike
         * the spaced keys nearby.
         */
        const val SECTION_NAME = "section"
        const val SECTION_INDEX = "sectionIndex"
        const val SECTION_COUNT = "sectionCount"

        const val PERCENT_COMPLETE = "percentComplete"
        const val MESSAGE_TYPE = "Message Type"

        const val TOTAL_CARDS = "totalCards"


        const val LIST_NAME = "List Name"
        /**
         * The value is "List User Name", and LIST_LIKES_COUNT below is just "Likes", so go by
         * these values rather than the constant names.
         */
        const val LIST_CREATED_BY = "List User Name"
        const val LIST_LIKES_COUNT = "Likes"

        const val USER_EMAIL = "user email"
        const val SIGNUP_SOURCE = "signup_source"
        const val LAST_NAME = "last name"
        const val FIRST_NAME = "first name"
        /**
         * These map to "SearchText" and "SearchResultCount"; both are plain val.
         */
        val SEARCH_QUERY = "SearchText"
        val SEARCH_RESULTS_COUNT = "SearchResultCount"
    }

    /**
     * Subscription-state labels pair a platform with either a subscribed state or a trial state,
     * plus two states with no platform at all.
     */
    object SubscriptionTypes {
        const val OblatiaSubscribed = "OblatiaSubscribed"
        const val AndroidSubscribed = "AndroidSubscribed"
        /**
         * Here the value repeats the constant name exactly, "AndroidTrailSubscribed", unlike
         * AppleTrail and StripeTrial below.
         */
        const val AndroidTrailSubscribed = "AndroidTrailSubscribed"
        const val AppleSubscribed = "AppleSubscribed"
        /**
         * This value has no platform prefix: AppleTrail yields "TrialSubscribed", while
         * StripeTrial yields "StripeTrialSubscribed".
         */
        const val AppleTrail = "TrialSubscribed"
        const val StripeSubscribed = "StripeSubscribed"
        const val StripeTrial = "StripeTrialSubscribed"
        /**
         * The names differ from the values: TypeExpired is "UnSubscribed" and NewUser is
         * "NeverSubscribed".
         */
        const val TypeExpired = "UnSubscribed"
        const val NewUser = "NeverSubscribed"
    }
}
