package co.oblatia.android.utils

/**
 * Links opened from settings. The social links are the ones in AppConstants; the account pages
 * are placeholders like the other hosts in the app.
 */
object Constants {
    const val NEED_SUPPORT_URL = "mailto:help@support.example"
    const val DELETE_ACCOUNT_URL = "https://reader.example/delete-account"
    const val CHANGE_PASSWORD_URL = "https://reader.example/change-password"
    const val FACEBOOK_LINK = AppConstants.LIKE_FB_WEBURL
    const val TWITTER_LINK = AppConstants.FOLLOW_ON_TWITTER
    const val NEWSLETTER_LINK = AppConstants.SUBSCRIBE_TO_NEWSLETTER
    const val YOUTUBE_LINK = AppConstants.YOUTUBE_URL
    const val INSTAGRAM_LINK = AppConstants.INSTAGRAM_URL
    const val LINKEDIN_LINK = AppConstants.LINKEDIN_URL

    /**
     * objectId of the story title that a list shows only when the account allows it.
     */
    const val STORY_TITLE_OBJECT_ID = "story_title"
}
