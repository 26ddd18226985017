/*
 * A Serializable set of optional fields describing a follow, like or comment event, each nullable
 * so a payload can leave out any of them.
 */
package co.oblatia.android.profilecreation.models

import java.io.Serializable

/**
 * The id fields and liked_by default to 0, while commented_by and the text fields default to null.
 */
data class Meta(
    val follower_id: Long? = 0,
    val card_id: Long? = 0,
    val content: String? = null,
    val firstname: String? = null,
    val lastname: String? = null,
    val profile_picture: String? = null,
    val title: String? = null,
    val authorName:String? = null,
    val userhandle:String? = null,
    val liked_by:Long? = 0,
    val cover_url:String?=null,
    val commented_by:Long?=null,
    val comment_content: String?=null,

    ) : Serializable
