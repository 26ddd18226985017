package co.oblatia.android.utils

enum class PlayListFilterThirdParty(var value: String) {
    CREATED_LIST("Created Lists"),
    SAVED_LIST("Saved Lists"),
}
