/*
 * Builds the listen tab from the book stored in SessionManagerHelper. The chapters are sorted by
 * displayOrder, listed through AudioContentsAdapter and played through the shared
 * AudioPlayerHelper. Play and pause are not sent to the player directly: the fragment writes PLAY
 * or PAUSE to the global audioPlayingLiveData, and it redraws when that LiveData or the helper's
 * playingState changes. Most controls act only when this fragment's book is the one loaded in the
 * player; otherwise play or a chapter tap first loads this book. While the tab is shown, a
 * one-second loop on the main thread refreshes the seek bar and time labels, and hiding the tab or
 * destroying its view stops that loop.
 */
package co.oblatia.android.fragment

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.activity.BookPagesActivity
import co.oblatia.android.adapter.AudioContentsAdapter
import co.oblatia.android.adapter.OnAudioContentClickListener
import co.oblatia.android.helper.AudioPlayerHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.SessionManagerHelper.GlobalAudioPlayer
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.AudioItem
import co.oblatia.android.model.BookTheme
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.ThemeModel
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.FileUtils
import timber.log.Timber

/**
 * The listen tab of BookPagesActivity: lists the book's audio chapters, loads them into the shared
 * player (AudioPlayerHelper) and drives play/pause, seeking, speed and chapter changes. The global
 * mini player follows the same player on other screens.
 */
class AudioBookFragment : Fragment() {

    /**
     * This is set in onCreateView, and the public methods check isInitialized because they can be
     * reached before any view exists.
     */
    private lateinit var fragmentRootView: View
    /**
     * This stays unset when no book was stored in the session, and every use is guarded by
     * isInitialized or by audioItems being empty.
     */
    private lateinit var selectedBookItem: BooksItem
    /**
     * Positions in this list are used directly as player window indexes by seekTo and
     * getCurrentWindowIndex, so the list must keep the order given to updateMediaSources.
     */
    private var audioItems: List<AudioItem> = emptyList()
    private lateinit var audioPlayerHelper: AudioPlayerHelper
    lateinit var contentsAdapter: AudioContentsAdapter
    /**
     * Showing the tab loads this book into the player automatically only when this flag is true.
     */
    private var isFromBookOverview = false
    /**
     * This starts from BookTheme's stored speed, and speed taps change only this field and the
     * player.
     */
    private var audioSpeed = 1.0f
    /**
     * This is true while the thumb is being dragged, so the periodic refresh does not overwrite
     * the position the user is choosing.
     */
    private var isUserSeeking = false
    /**
     * The handler runs on the main looper, so progressRunnable can touch views.
     */
    private val progressHandler = Handler(Looper.getMainLooper())

    fun setFromBookOverview(isFromBookOverview: Boolean) {
        this.isFromBookOverview = isFromBookOverview
    }

    fun getAudioSpeed(): Float = audioSpeed

    fun updateThemeChanges(themeModel: ThemeModel) {
        // If onCreateView has not run yet, this does nothing, because neither the adapter nor the
        // views exist.
        if (!::fragmentRootView.isInitialized) return
        contentsAdapter.updateCurrentTheme(themeModel)
        // fontColor must be a string that Color.parseColor accepts, such as "#RRGGBB"; any other
        // value throws IllegalArgumentException.
        val fontColor = Color.parseColor(themeModel.fontColor)
        fragmentRootView.findViewById<AppCompatTextView>(R.id.audioChapterTitle).setTextColor(fontColor)
        fragmentRootView.findViewById<AppCompatTextView>(R.id.audioElapsedTime).setTextColor(fontColor)
        fragmentRootView.findViewById<AppCompatTextView>(R.id.audioTotalTime).setTextColor(fontColor)
        fragmentRootView.findViewById<AppCompatTextView>(R.id.audioSpeedView).setTextColor(fontColor)
        // Theme icons are looked up by name; a name with no drawable keeps the layout's icon.
        val context = fragmentRootView.context
        FileUtils.getDrawableImageResourceId(context, themeModel.replaySecIcon).takeIf { it != 0 }?.let {
            fragmentRootView.findViewById<AppCompatImageView>(R.id.audioReplayView).setImageResource(it)
        }
        FileUtils.getDrawableImageResourceId(context, themeModel.forwardSecIcon).takeIf { it != 0 }?.let {
            fragmentRootView.findViewById<AppCompatImageView>(R.id.audioForwardView).setImageResource(it)
        }
    }

    /**
     * Back online: a player that stopped on a network error is prepared again, so streaming
     * resumes from where it stopped.
     */
    fun updateNetworkConnectivityState() {
        // selectedBookItem is assigned after audioPlayerHelper in onCreateView, so this check also
        // means the helper exists.
        if (!::selectedBookItem.isInitialized) return
        if (audioPlayerHelper.isSelectedBookIsSameAsPlayingBook(selectedBookItem)) {
            audioPlayerHelper.getExoPlayer()?.prepare()
        }
        updatePlayerViews()
    }

    fun playPreviousAudio() {
        val index = audioPlayerHelper.getCurrentWindowIndex()
        // Index 0 has no previous chapter, so the tap is ignored there; the new chapter starts at
        // 0 ms.
        if (index > 0) playAudioAt(index - 1, 0L)
    }

    fun playNextAudio() {
        val index = audioPlayerHelper.getCurrentWindowIndex()
        // With 5 chapters and the player on index 4, 4 + 1 is not below 5, so nothing happens on
        // the last chapter.
        if (index + 1 < audioItems.size) playAudioAt(index + 1, 0L)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        fragmentRootView = inflater.inflate(R.layout.audio_book_fragment, container, false)
        audioPlayerHelper = AudioPlayerHelper.getInstance(fragmentRootView.context)
        audioSpeed = BookTheme.getInstance(fragmentRootView.context).audioSpeed

        // With no stored book, audioItems stays empty and selectedBookItem stays unset, so the
        // list is empty and the controls do nothing.
        val bookItem = SessionManagerHelper.getInstance().intentExtraBookObj
        if (bookItem != null) {
            selectedBookItem = bookItem
            // Display orders 3, 1, 2 become rows 0, 1, 2 in ascending order.
            audioItems = bookItem.audio.sortedBy { it.displayOrder }
        } else {
            Timber.e("No book to listen to")
        }
        contentsAdapter = AudioContentsAdapter(
            audioItems,
            BookTheme.getInstance(fragmentRootView.context).currentTheme,
            audioContentClickListener
        )
        fragmentRootView.findViewById<RecyclerView>(R.id.audioContentsRecyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = contentsAdapter
        }
        setOnClickListeners()
        // Both observers are tied to viewLifecycleOwner, so they stop when the view is destroyed
        // and a recreated view does not add duplicate observers.
        SessionManagerHelper.getInstance().audioPlayingLiveData.observe(viewLifecycleOwner, audioPlayingObserver)
        audioPlayerHelper.playingState.observe(viewLifecycleOwner, playingStateObserver)
        return fragmentRootView
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hiding the tab stops the one-second refresh and skips the rest.
        if (hidden) {
            progressHandler.removeCallbacks(progressRunnable)
            return
        }
        if (!::selectedBookItem.isInitialized || audioItems.isEmpty()) return
        // Opened for another book than the one playing: that book's audio is loaded from the
        // chosen chapter, or the last listened one, or the first.
        if (isFromBookOverview && !audioPlayerHelper.isSelectedBookIsSameAsPlayingBook(selectedBookItem)) {
            // Saved progress for this book supplies the last listened chapter and its position.
            val progress = UserAccountPrefsHelper.getInstance(fragmentRootView.context)
                .getProgressForLibBook(selectedBookItem.objectId)
            val contentId = requireArguments().getString("content_id", "").orEmpty()
                .ifEmpty { progress?.bookLastListenContentId.orEmpty() }
            // An empty or unknown id makes indexOfFirst return -1, which is coerced to chapter 0.
            val index = audioItems.indexOfFirst { it.objectId == contentId }.coerceAtLeast(0)
            // The saved position is used only when the chosen chapter is the one last listened to.
            // For example, if content_id names chapter 2 but progress was saved in chapter 4,
            // chapter 2 starts at 0.
            val position = if (progress != null && progress.bookLastListenContentId == audioItems[index].objectId)
                progress.lastDuration else 0L
            loadBookAudio()
            playAudioAt(index, position)
        }
        (activity as? BookPagesActivity)?.checkAndAddBookToLibrary()
        updatePlayerViews()
        // The loop is restarted on every show, and the removal on hide balances it.
        progressHandler.post(progressRunnable)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The runnable reads fragmentRootView's views, so stopping it here keeps it from running
        // after the view is gone.
        progressHandler.removeCallbacks(progressRunnable)
    }

    /**
     * Hands the book and its chapters to the shared player. The notification service is started
     * only when another book was playing or none is shown.
     */
    private fun loadBookAudio() {
        // This is evaluated before the helper is given the new book, so it is judged against the
        // state before the switch.
        val startService = audioPlayerHelper.shouldStartService(selectedBookItem)
        if (audioPlayerHelper.currentAudioBookItem != null) {
            // The book being replaced keeps its listening progress.
            audioPlayerHelper.updateListenProgressToServer()
        }
        audioPlayerHelper.setSelectedBookItem(selectedBookItem)
        audioPlayerHelper.updateMediaSources(selectedBookItem, audioItems)
        audioPlayerHelper.getExoPlayer()
        // The fragment's current speed is applied to the newly loaded book.
        audioPlayerHelper.updatePlayBackParams(audioSpeed)
        if (startService) audioPlayerHelper.startPlayerNotificationService()
    }

    /**
     * Moves the player to chapter [index] at [positionMs] and starts playing; the global player
     * observer turns PLAY into playWhenReady.
     */
    private fun playAudioAt(index: Int, positionMs: Long) {
        // Any out-of-range index does nothing, and when audioItems is empty every index is out of
        // range.
        if (index < 0 || index >= audioItems.size) return
        if (!audioPlayerHelper.isSelectedBookIsSameAsPlayingBook(selectedBookItem)) loadBookAudio()
        // seekTo(window, position) picks the chapter and the offset in milliseconds in one call.
        audioPlayerHelper.getExoPlayer()?.seekTo(index, positionMs)
        contentsAdapter.updatedSelectedItem(index)
        // Setting the value on the main thread notifies active observers right away, including
        // audioPlayingObserver here.
        SessionManagerHelper.getInstance().audioPlayingLiveData.value = GlobalAudioPlayer.PLAY
        updatePlayerViews()
    }

    private fun setOnClickListeners() {
        fragmentRootView.findViewById<AppCompatImageView>(R.id.audioPlayPauseView).setOnClickListener {
            // Without a book or without chapters, the play button does nothing.
            if (!::selectedBookItem.isInitialized || audioItems.isEmpty()) return@setOnClickListener
            // When another book, or none, is in the player, play starts this book from its first
            // chapter at 0 ms instead of resuming.
            if (!audioPlayerHelper.isSelectedBookIsSameAsPlayingBook(selectedBookItem)) {
                playAudioAt(0, 0L)
                return@setOnClickListener
            }
            // A playing player gets PAUSE and a paused one gets PLAY; the global observer applies
            // the change to the player.
            SessionManagerHelper.getInstance().audioPlayingLiveData.value =
                if (audioPlayerHelper.isPlaying) GlobalAudioPlayer.PAUSE else GlobalAudioPlayer.PLAY
        }
        fragmentRootView.findViewById<AppCompatImageView>(R.id.audioReplayView).setOnClickListener {
            // Rewind, and forward below, act only on this book and are ignored while another book
            // is loaded.
            if (::selectedBookItem.isInitialized && audioPlayerHelper.isSelectedBookIsSameAsPlayingBook(selectedBookItem)) audioPlayerHelper.doRewind()
        }
        fragmentRootView.findViewById<AppCompatImageView>(R.id.audioForwardView).setOnClickListener {
            if (::selectedBookItem.isInitialized && audioPlayerHelper.isSelectedBookIsSameAsPlayingBook(selectedBookItem)) audioPlayerHelper.doFastfwd()
        }
        fragmentRootView.findViewById<AppCompatTextView>(R.id.audioSpeedView).setOnClickListener {
            // Each tap moves to the next speed, wrapping after the fastest.
            val next = AUDIO_SPEEDS.indexOfFirst { it > audioSpeed }
            // For example, 1.25 becomes 1.5, and 2.0 finds no larger value, gets -1 and wraps to
            // 0.75. A stored speed missing from the list, such as 1.1, jumps to 1.25.
            audioSpeed = if (next == -1) AUDIO_SPEEDS[0] else AUDIO_SPEEDS[next]
            audioPlayerHelper.updatePlayBackParams(audioSpeed)
            updatePlayerViews()
        }
        fragmentRootView.findViewById<SeekBar>(R.id.audioSeekBar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Only drags by the user update the elapsed label here; updateProgressViews
                    // sets it in every other case.
                    if (fromUser) {
                        fragmentRootView.findViewById<AppCompatTextView>(R.id.audioElapsedTime).text =
                            AppUtils.stringForTime(progress.toLong())
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    isUserSeeking = true
                }

                // The player seeks once, on release, to the thumb's position in milliseconds
                // within the current chapter.
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    isUserSeeking = false
                    if (::selectedBookItem.isInitialized && audioPlayerHelper.isSelectedBookIsSameAsPlayingBook(selectedBookItem)) {
                        audioPlayerHelper.getExoPlayer()?.seekTo(seekBar.progress.toLong())
                    }
                }
            })
    }

    /**
     * The row position is taken as the chapter index, and the chapter always starts from 0 ms.
     */
    private val audioContentClickListener = object : OnAudioContentClickListener {
        override fun onAudioContentSelected(contentId: String, position: Int) {
            playAudioAt(position, 0L)
        }
    }

    /**
     * Every PLAY, PAUSE or null value simply redraws the controls.
     */
    private val audioPlayingObserver = Observer<GlobalAudioPlayer?> {
        updatePlayerViews()
    }

    /**
     * A chapter change inside the player (end of a chapter, seek to another one) moves the
     * selected row.
     */
    private val playingStateObserver = Observer<Int> {
        if (::selectedBookItem.isInitialized && audioPlayerHelper.isSelectedBookIsSameAsPlayingBook(selectedBookItem)) {
            val index = audioPlayerHelper.getCurrentWindowIndex()
            // The row is moved only when it differs, so repeated state events do not select the
            // same row again.
            if (index != contentsAdapter.selectedItemPos) contentsAdapter.updatedSelectedItem(index)
        }
        updatePlayerViews()
    }

    private val progressRunnable: Runnable = object : Runnable {
        // This refreshes once, then reposts itself every 1000 ms until its callbacks are removed.
        override fun run() {
            updateProgressViews()
            progressHandler.postDelayed(this, 1000L)
        }
    }

    private fun updatePlayerViews() {
        if (!::fragmentRootView.isInitialized) return
        val isThisBook = ::selectedBookItem.isInitialized &&
            audioPlayerHelper.isSelectedBookIsSameAsPlayingBook(selectedBookItem)
        // -1 means that another book is loaded, and it fails the indices check below.
        val index = if (isThisBook) audioPlayerHelper.getCurrentWindowIndex() else -1
        // The title falls back from the chapter title to the book title, and then to an empty
        // string.
        fragmentRootView.findViewById<AppCompatTextView>(R.id.audioChapterTitle).text =
            if (index in audioItems.indices) audioItems[index].title
            else if (::selectedBookItem.isInitialized) selectedBookItem.title else ""
        fragmentRootView.findViewById<AppCompatImageView>(R.id.audioPlayPauseView).setImageResource(
            if (isThisBook && audioPlayerHelper.isPlaying) R.drawable.pause_outline else R.drawable.play_outline
        )
        // The speed is shown as, for example, "1.25x"; Float's toString gives "1.0x" for normal
        // speed.
        fragmentRootView.findViewById<AppCompatTextView>(R.id.audioSpeedView).text = "${audioSpeed}x"
        updateProgressViews()
    }

    private fun updateProgressViews() {
        // During a drag the seek bar belongs to the user, so the refresh is skipped.
        if (!::selectedBookItem.isInitialized || isUserSeeking) return
        val seekBar = fragmentRootView.findViewById<SeekBar>(R.id.audioSeekBar)
        // While another book is loaded, the bar shows 0 and the time labels keep their last text.
        if (!audioPlayerHelper.isSelectedBookIsSameAsPlayingBook(selectedBookItem)) {
            seekBar.progress = 0
            return
        }
        val player = audioPlayerHelper.getExoPlayer() ?: return
        // ExoPlayer reports an unknown duration as a negative constant, so coercing it to 0 keeps
        // the bar's max from going negative.
        val duration = player.duration.coerceAtLeast(0L)
        // Milliseconds held in an Int reach about 24.8 days before they overflow.
        seekBar.max = duration.toInt()
        seekBar.progress = player.currentPosition.toInt()
        fragmentRootView.findViewById<AppCompatTextView>(R.id.audioElapsedTime).text =
            AppUtils.stringForTime(player.currentPosition)
        fragmentRootView.findViewById<AppCompatTextView>(R.id.audioTotalTime).text =
            AppUtils.stringForTime(duration)
    }

    companion object {
        /**
         * The values must stay in ascending order, because the speed tap finds the next one with
         * indexOfFirst { it > speed }.
         */
        private val AUDIO_SPEEDS = floatArrayOf(0.75f, 1.0f, 1.25f, 1.5f, 2.0f)

        fun newInstance() =
            AudioBookFragment().apply {
                // An empty Bundle is set so that requireArguments() in onHiddenChanged does not
                // throw, and content_id then falls back to "".
                arguments = Bundle()
            }
    }
}
