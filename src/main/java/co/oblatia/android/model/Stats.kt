/*
 * Nullable per-login counters, where only follows is mutable; the class is Java Serializable.
 */
package co.oblatia.android.model

import java.io.Serializable

data class Stats(
    val login_id: String? = "",
    val followers: Long? = 0,
    var follows: Long? = 0,
    val likes: Long? = 0,
    val user_cards_likes: Long? = 0
) : Serializable
