package co.oblatia.android.activity

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import co.oblatia.android.R
import co.oblatia.android.adapter.PlayListMoreOptionsRecyclerAdapter
import co.oblatia.android.adapter.PlaylistTitleItemRecyclerAdapter
import co.oblatia.android.helper.AudioPlayerHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.setMargins
import co.oblatia.android.model.ListTitleInfo
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.view.IRPlayListCoverImageLayout
import co.oblatia.android.view.IRPlayListTitleCoverLayout

class PlayListOverviewActivity : BaseActivityWithAudioPlayer() {

    private val BOTTOM_PANEL_FOR_USER_LIST: Int
    private val BOTTOM_PANEL_FOR_TITLE: Int
    private var BOTTOM_PANEL_FOR_LIST: Int
    lateinit var currentPlayListInfoItem: PlayListInfoItem
    private lateinit var moreOptionsView: View
    private lateinit var playListMoreOptionsRecyclerAdapter: PlayListMoreOptionsRecyclerAdapter
    private lateinit var titleItemRecyclerAdapter: PlaylistTitleItemRecyclerAdapter
    private lateinit var audioPlayerHelper: AudioPlayerHelper
    private var currentListId: Long = 0


    /**
     * type picks one of three panel contents. Any other value only shows the panel and resets the
     * headers, so the content from the previous call stays.
     */
    private fun showBottomPanelView(type: Int, listTitleInfo: ListTitleInfo? = null) {
        findViewById<LinearLayout>(R.id.listScreenBottomPanelVew).visibility = View.VISIBLE
        // Each call returns to the main options header and hides the sub-options header, whichever
        // header was open before.
        moreOptionsView.findViewById<LinearLayout>(R.id.moreOptionsHeaderLayout).visibility =
            View.VISIBLE
        moreOptionsView.findViewById<RelativeLayout>(R.id.subOptionsHeaderLayout).visibility =
            View.GONE
        if (type == BOTTOM_PANEL_FOR_TITLE) {
            moreOptionsView.findViewById<LinearLayout>(R.id.listCoverParentLayout).visibility =
                View.GONE
            moreOptionsView.findViewById<RelativeLayout>(R.id.titleBookCoverLayout).visibility =
                View.VISIBLE
            // A null listTitleInfo gives an empty URL, title and category here, not null.
            val thumbnailUrl = listTitleInfo?.thumbnailUrl ?: ""
            moreOptionsView.findViewById<RelativeLayout>(R.id.titleBookCoverLayout)
                .findViewById<IRPlayListTitleCoverLayout>(R.id.bookCoverLayout)
                .setViewWidth((AppUtils.screenWidth / 9.4F).toInt())
            moreOptionsView.findViewById<RelativeLayout>(R.id.titleBookCoverLayout)
                .findViewById<IRPlayListTitleCoverLayout>(R.id.bookCoverLayout)
                .findViewById<IRAppImageView>(R.id.bookCoverImage).loadImageWithRoundedCorners(
                    thumbnailUrl,
                    R.drawable.book_cover_placeholder,
                    resources.getDimension(R.dimen.small_books_titles_rounded_corners).toInt()
                )
            moreOptionsView.findViewById<RelativeLayout>(R.id.titleBookCoverLayout)
                .findViewById<IRPlayListTitleCoverLayout>(R.id.bookCoverLayout)
                .findViewById<IRAppImageView>(R.id.bookCoverImage).invalidate()
            moreOptionsView.findViewById<RelativeLayout>(R.id.titleBookCoverLayout)
                .findViewById<AppCompatTextView>(R.id.bookTitleView).text =
                listTitleInfo?.title ?: ""
            moreOptionsView.findViewById<RelativeLayout>(R.id.titleBookCoverLayout)
                .findViewById<AppCompatTextView>(R.id.bookCategoryName).text =
                listTitleInfo?.summaryType ?: ""
            moreOptionsView.findViewById<RelativeLayout>(R.id.titleBookCoverLayout)
                .findViewById<IRPlayListTitleCoverLayout>(R.id.bookCoverLayout)
                .findViewById<IRAppImageView>(R.id.bookCoverImage).invalidate()
            // Owners of the list get a different option set for a title than other users.
            if (isOwnerOfTheList()) {
                playListMoreOptionsRecyclerAdapter.updateDataSet(
                    resources.getStringArray(R.array.more_options_for_title_owner),
                    resources.obtainTypedArray(R.array.more_options_for_title_icons_owner)
                )
            } else {
                playListMoreOptionsRecyclerAdapter.updateDataSet(
                    resources.getStringArray(R.array.more_options_for_title),
                    resources.obtainTypedArray(R.array.more_options_for_title_icons)
                )
            }
        } else if (type == BOTTOM_PANEL_FOR_LIST) {
            moreOptionsView.findViewById<LinearLayout>(R.id.listCoverParentLayout).visibility =
                View.VISIBLE
            // Takes at most the first three cover URLs, and fewer if the list has fewer. The copy
            // is a new ArrayList handed to the cover layout.
            val list = ArrayList(currentPlayListInfoItem.coverImageUrls.take(3))
            // Admin-created lists show their single listCoverImage, and the three URLs above are
            // not used.
            if (currentPlayListInfoItem.isAdminCreated) {
                moreOptionsView.findViewById<IRPlayListCoverImageLayout>(R.id.listCoverImageLayout)
                    .loadAdminCoverImage(currentPlayListInfoItem.listCoverImage)
            } else {
                moreOptionsView.findViewById<IRPlayListCoverImageLayout>(R.id.listCoverImageLayout)
                    .loadBookCoverImages(
                        list,
                        IRPlayListCoverImageLayout.PLAY_LIST_HEADER
                    )
            }
            moreOptionsView.findViewById<RelativeLayout>(R.id.titleBookCoverLayout).visibility =
                View.GONE
            moreOptionsView.findViewById<AppCompatTextView>(R.id.playListTitleView).text =
                currentPlayListInfoItem.listName
            // Owners and users who liked the list get the same "liked list" option set.
            if (isOwnerOfTheList() || currentPlayListInfoItem.likeStatus) {
                playListMoreOptionsRecyclerAdapter.updateDataSet(
                    resources.getStringArray(R.array.more_options_for_liked_list),
                    resources.obtainTypedArray(R.array.more_options_for_liked_list_icons)
                )
            } else {
                playListMoreOptionsRecyclerAdapter.updateDataSet(
                    resources.getStringArray(R.array.more_options_for_list),
                    resources.obtainTypedArray(R.array.more_options_for_list_icons)
                )
            }

        } else if (type == BOTTOM_PANEL_FOR_USER_LIST) {
            moreOptionsView.findViewById<LinearLayout>(R.id.listCoverParentLayout).visibility =
                View.VISIBLE
            moreOptionsView.findViewById<RelativeLayout>(R.id.titleBookCoverLayout).visibility =
                View.GONE
            moreOptionsView.findViewById<AppCompatTextView>(R.id.playListTitleView).text =
                currentPlayListInfoItem.listName
            val list = ArrayList(currentPlayListInfoItem.coverImageUrls.take(3))
            if (currentPlayListInfoItem.isAdminCreated) {
                moreOptionsView.findViewById<IRPlayListCoverImageLayout>(R.id.listCoverImageLayout)
                    .loadAdminCoverImage(currentPlayListInfoItem.listCoverImage)
            } else {
                moreOptionsView.findViewById<IRPlayListCoverImageLayout>(R.id.listCoverImageLayout)
                    .loadBookCoverImages(
                        list,
                        IRPlayListCoverImageLayout.PLAY_LIST_HEADER
                    )
            }
            // User-created lists always get this one option set, whatever the ownership or like
            // status.
            playListMoreOptionsRecyclerAdapter.updateDataSet(
                resources.getStringArray(R.array.more_options_for_user_created_list),
                resources.obtainTypedArray(R.array.more_options_for_user_created_list_icons)
            )
        }
    }



    override fun onGlobalPlayerState(isPlaying: Boolean) {
        if (isPlaying) {
            // While audio plays, the bottom margin equals the action bar height. It goes back to
            // zero when playback stops.
            findViewById<FrameLayout>(R.id.parentLayoutOfPlayList).setMargins(0, 0, 0, AppUtils.getActionbarHeight(this))
        } else {
            findViewById<FrameLayout>(R.id.parentLayoutOfPlayList).setMargins(0, 0, 0, 0)
        }
    }

    override fun onResume() {
        super.onResume()
        // The share mapping is set again on every resume. If no list id has been assigned, it
        // records "0".
        SessionManagerHelper.getInstance().updateShareIntentMap("List", currentListId.toString())
        if (audioPlayerHelper.isPlaying()) {
            // 0L is passed both when nothing is playing and when there is no current audio item,
            // so the adapter sees both cases the same way.
            titleItemRecyclerAdapter.updatePlayPauseIconState(audioPlayerHelper.getCurrentAudioBookItem()?.bookId ?: 0L)
        } else {
            titleItemRecyclerAdapter.updatePlayPauseIconState(0L)
        }
    }
}
