package co.oblatia.android.utils

/**
 * The like state sent for a list: true likes it, false removes the like.
 */
enum class LikeStatus(val status: Boolean) {
    LIKE(true),
    UN_LIKE(false),
}
