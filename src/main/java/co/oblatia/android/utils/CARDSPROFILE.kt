package co.oblatia.android.utils

enum class CARDSPROFILE(var value: String) {
    CREATEDCARDS(AppConstants.CREATED_CARDS),
    LIKEDCARDS(AppConstants.LIKED_CARDS),
}
