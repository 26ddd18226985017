/*
 * Holds the request parameter names, URL keys, timeout and HTTP status lookups shared by network
 * calls. Everything lives in the companion object; const entries compile to static fields, while
 * plain val entries are companion properties that Java reaches through NetworkConstants.Companion
 * getters. errorCodesMap is the only mutable piece and is filled once when the companion
 * initializes.
 */
package co.oblatia.android.utils

class NetworkConstants {
    companion object {
        //KEY's FOR RETROFIT
        const val KEY_USERNAME = "username"
        const val KEY_FIRST_NAME = "firstname"
        const val KEY_LAST_NAME = "lastname"
        const val KEY_EMAIL = "email"
        const val KEY_PASSWORD = "password"
        const val KEY_LOGIN_ID = "login_id"
        const val KEY_DOMAIN = "domain"
        const val KEY_TEXT = "text"
        const val KEY_WEBSITE = "website"
        const val KEY_USERHANDLE = "userhandle"
        const val KEY_NAME = "name"
        const val KEY_PROFILEPICTURE = "profile_picture"
        const val KEY_AUTHOR_ID = "author_id"
        const val KEY_SUBJECT = "subject"
        const val KEY_BODY = "body"
        const val KEY_FROM = "from"
        const val KEY_TO = "to"
        const val KEY_MAIL_BCC = "bcc"
        const val NEW_BOOK = "new_book"
        const val KEY_QUERY = "query"
        const val KEY_CREATOR = "creator"
        const val KEY_DESCRIPTION = "description"
        const val KEY_LIMIT = "limit"
        const val KEY_EXPERIMENT_NAME = "experiment_name"
        /**
         * These keys are plain val rather than const, so they read the same from Kotlin but cannot
         * be used as annotation arguments.
         */
        val KEY_EXPERIMENT_VARIANT = "variant"
        val KEY_EXPERIMENT_STATUS = "status"
        val KEY_FIREBASE_ID = "firebase_id"
        val KEY_APPS_FLYER_ID = "appsflyer_id"
        val KEY_ACTIVE_BOOK_IDS = "active_book_ids"
        val KEY_IN_ACTIVE_BOOK_IDS = "inactive_book_ids"
        const val KEY_SUBJECT_ID = "subject_id"
        val PLAN_ID = "plan_id"
        /**
         * FirebaseTokenUtils.sendFcmToken sends the device push token under this key.
         */
        const val KEY_FCM_TOKEN = "fcm_id"
        val KEY_PURCHASE_TOKEN = "purchase_token"
        const val KEY_CATEGORY = "category"
        const val KEY_CATEGORY_ID = "category_id"
        const val KEY_SOURCE = "source"
        const val KEY_JSON_OBJECT = "filter_ids"

        const val TIMEOUT: Long = 120
        /**
         * Maps a status code to a message; a code with no entry gives null from get.
         */
        val errorCodesMap: HashMap<Int, String> = HashMap()
        /**
         * Same text as the 400 entry below, minus its final period.
         */
        val EMAIL_EXIST_STRING = "An account with this email address already exists"
        val CONFLICT_ERROR_CODE = 409
        val NOT_FOUND_ERROR_CODE = 404
        /**
         * Shares 400 with the errorCodesMap entry whose message is about an existing email
         * account.
         */
        val NO_CARD_FOUND_ERROR_CODE = 400

        /**
         * Runs once when the companion initializes, before any read of errorCodesMap; 204 is a
         * success code here, paired with the reset link notice.
         */
        init {
            errorCodesMap[400] = "An account with this email address already exists."
            errorCodesMap[401] = "Invalid username and password."
            errorCodesMap[204] = "Reset password link will be sent to registered email. Please check your mail"
            errorCodesMap[500] = "Internal Server Error"
        }

        //Url
        const val KEY_BOOK_ID = "bookid"
        const val KEY_BOOK_LIMIT = "booklimit"
        const val KEY_CARD_ID = "cardid"
        const val KEY_CONTENT = "content"
        const val KEY_LIKE_LIST = "likelist"
        const val KEY_SEND_LIKE_LIST = "like_card_ids"
        const val KEY_SEND_UNLIKE_LIST = "dislike_card_ids"
        const val KEY_DIS_LIKE_LIST = "dislikelist"
        const val KEY_CARDID = "card_id"
        const val KEY_LIST_ID = "listid"
        const val KEY_OFFSET = "offset"

        const val HAPTIC = "haptic"
        const val VOLUME_URL = "volume_url"
        const val KEY_ADD_BOOK = "addbook"
        const val KEY_REMOVE_BOOK = "removebook"
        const val IS_GOOGLE_BOOK = "is_google_book"

        const val KEY_BOOK_OBJ_ID = "object_id"

        //Other
        const val NOTIFICATION_SETTINGS = "notification_setting"

        const val SOCIAL = "social"

    }
}
