/*
 * Lists user profiles as rows with picture, name and handle; when isFromStandaloneTab is set, each
 * row also shows a follower count and a follow button. Row taps send the whole list and the tapped
 * position to ProfileClickListener, and follow taps send the single entry and its position.
 * updateData swaps in a new list and redraws every row. shouldUpdateFollowingText is a one-shot
 * flag that only the next bound row reads. context is captured when holders are created and is
 * later used by the follow handler.
 */
package co.oblatia.android.profilecreation.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.R
import co.oblatia.android.glide.GlideApp
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.UserProfileResult
import co.oblatia.android.utils.ThemeHelper

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.android.synthetic.main.profileview_search.view.*

class ProfileListAdapter(
    var userprofile: ArrayList<UserProfileResult>,
    var clickListener: ProfileClickListener

) : RecyclerView.Adapter<ProfileListAdapter.ViewHolder>() {
    // Controls whether bound rows show the follower count and the follow button.
    var isFromStandaloneTab:Boolean = false
    // Read and cleared by the next onBindViewHolder call, whichever row that is, so setting it
    // affects one bind only.
    var shouldUpdateFollowingText :Boolean = false
    // Assigned on the first onCreateViewHolder; reading it before any holder exists throws.
    lateinit var context:Context
    inner
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val view = LayoutInflater.from(parent.context)
            .inflate(
                R.layout.profileview_search,
                parent,
                false
            )
        /**
         * The row handler is attached once per holder and reads adapterPosition at tap time, so a
         * recycled holder reports its current row.
         */
        return ViewHolder(view).also { viewHolder ->
            viewHolder.itemView.profileRootView.setSingleOnClickListener {
                clickListener.searchProfileClickListener(userprofile, viewHolder.adapterPosition)
            }
        }
    }

    fun updateData(userprofile: ArrayList<UserProfileResult>){
        this.userprofile = userprofile
        this.notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = userprofile[position].userprofile
        holder.itemView.run {
            GlideApp.with(this.context).load(item.profile_picture)
                .placeholder(R.drawable.bg_with_dummyprofile)
                .into(findViewById<CircleImageView>(R.id.profile_circular))
            // With both names null this yields a single space, e.g. " ".
            val fullName = "${item.firstname ?: ""} ${item.lastname ?: ""}"
            if (ThemeHelper.isDarkMode(this.context)) {
                user_fullname.setTextColor(ContextCompat.getColor(this.context, R.color.colorWhite))
                username.setTextColor(
                    ContextCompat.getColor(
                        this.context,
                        R.color.comment_hint_color
                    )
                )
            } else {
                user_fullname.setTextColor(
                    ContextCompat.getColor(
                        this.context,
                        R.color.black_text_color
                    )
                )
                username.setTextColor(ContextCompat.getColor(this.context, R.color.comment_hint_color))
            }
            // Falls back to the fixed label when the joined name is only whitespace, such as the "
            // " from two null names.
            user_fullname.text = if (fullName.isEmpty() || fullName.isBlank()) "Oblatia User" else fullName
            username.text = item.userhandle
            // The count is shown only when stats exist; a null followers value inside stats prints
            // as 0.
            if (isFromStandaloneTab && userprofile[position].stats != null) {
                userFollowers.text =
                    String.format(
                        this.resources.getString(R.string.followers_text),
                        userprofile[position].stats?.followers ?: 0L
                    )
                userFollowers.visibility = View.VISIBLE
            } else {
                userFollowers.visibility = View.GONE
            }

            followButton.visibility = if(isFromStandaloneTab) View.VISIBLE else View.GONE
            // Each bind re-enables the button and resets its text, undoing the disabled
            // "following" state a tap may have left on this recycled holder.
            followButton.isEnabled = true
            followButton.text = if(shouldUpdateFollowingText) this.resources.getString(R.string.following) else this.resources.getString(R.string.follow_text)
            // Cleared here so the flag does not carry over to the rows bound after this one.
            shouldUpdateFollowingText = false

            // Replaced on each bind, so only the latest handler stays on the button.
            holder.itemView.followButton.setSingleOnClickListener {
                // adapterPosition is negative when the holder no longer maps to an item, e.g.
                // after removal, so the tap is ignored.
                if (holder.adapterPosition < 0) return@setSingleOnClickListener
                clickListener.followClickListener(
                    userprofile[holder.adapterPosition],
                    holder.adapterPosition
                )
                // The button switches to "following" and is disabled right after the listener
                // call, without waiting for any result.
                holder.itemView.followButton.
                setText(this@ProfileListAdapter.context.resources.
                getString(R.string.following))
                holder.itemView.followButton.isEnabled=false
            }
        }
    }

    override fun getItemCount() = userprofile.size

    interface ProfileClickListener{
        fun followClickListener(userProfile: UserProfileResult,position: Int)
        /**
         * Receives the full current list so the handler can look up neighbours of the tapped
         * position.
         */
        fun searchProfileClickListener(userProfiles: List<UserProfileResult>,position: Int)
    }
}
