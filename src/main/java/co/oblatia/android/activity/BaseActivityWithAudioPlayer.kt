/*
 * Hosts a global audio player panel below each subclass screen and keeps it in step with shared
 * playback state. onCreate sets the common layout, inflates the subclass layout into a stub and
 * calls initGUI. It then fetches the audio helper and observes three LiveData sources: the
 * session's playing state, download work infos and network connectivity. The playing-state
 * LiveData acts as both command and status: panel buttons write PLAY, PAUSE or CLOSED into it, and
 * its observer drives the player, the panel's visibility, panelState and onGlobalPlayerState.
 * Because the helper is assigned after initGUI, initGUI must not touch audioPlayerHelper.
 */
package co.oblatia.android.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import co.oblatia.android.R
import co.oblatia.android.helper.AudioPlayerHelper
import co.oblatia.android.helper.BookMoreOptionsHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.SessionManagerHelper.GlobalAudioPlayer
import co.oblatia.android.helper.setMargins
import kotlinx.android.synthetic.main.base_activity_global_audio_player.*

abstract class BaseActivityWithAudioPlayer : AppCompatActivity() {
    // Assigned in onCreate only after initGUI returns; reading it earlier throws
    // UninitializedPropertyAccessException.
    lateinit var audioPlayerHelper: AudioPlayerHelper
    // Starts false and changes only in networkConnectionObserver, so until the first network value
    // arrives, forward and rewind stay disabled unless the book is in downloads.
    private var isConnected: Boolean = false
    // Tracks the panel as HIDDEN, COLLAPSED or EXPANDED; this class only writes and reads its
    // value and never observes it itself.
    var panelState: MutableLiveData<GlobalAudioPanelState> = MutableLiveData()

    // Returning 0 skips inflating a subclass layout, leaving only the panel layout.
    abstract fun getLayoutId(): Int
    abstract fun initGUI()
    // Called with true when the observer handles PLAY or PAUSE, and with false on CLOSED or when
    // onResume finds no playing state.
    abstract fun onGlobalPlayerState(playerState: Boolean)

    // A back press first collapses an expanded panel and only otherwise leaves the screen; this
    // sets panelState alone and changes no view.
    override fun onBackPressed() {
        if (panelState.value == GlobalAudioPanelState.EXPANDED) {
            panelState.value = GlobalAudioPanelState.COLLAPSED
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_activity_global_audio_player)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val layoutId = getLayoutId()

        if (layoutId != 0) {
            containerViewStub.layoutResource = layoutId
            containerViewStub.inflate()
        }
        // Runs before audioPlayerHelper is set and before any observer is registered.
        initGUI()

        audioPlayerHelper = AudioPlayerHelper.getInstance(this)
        // All three observers are tied to this activity's lifecycle, so they receive values only
        // while it is started and are removed on destroy.
        SessionManagerHelper.getInstance().audioPlayingLiveData.observe(this, globalAudioPlayerObserver)
        BookMoreOptionsHelper.getInstance(this).outputWorkInfos.observe(this, workInfosObserver())
        SessionManagerHelper.getInstance().networkLiveData.observe(this, networkConnectionObserver)

        // Click listeners are attached last; each reads audioPlayerHelper only when clicked, by
        // which time it is set.
        initGlobalAudioPanelLayout()
    }

    private fun initGlobalAudioPanelLayout() {
        val globalAudioPlayerState = SessionManagerHelper.getInstance().audioPlayingLiveData.value

                slidingUpPanelLayout.findViewById<AppCompatImageView>(R.id.globalPlayClose)
                    .setOnClickListener {
                        // Writing CLOSED makes globalAudioPlayerObserver save progress and release
                        // the player; hiding the panel here takes effect at once.
                        SessionManagerHelper.getInstance().audioPlayingLiveData.value = GlobalAudioPlayer.CLOSED
                        slidingUpPanelLayout.visibility = View.GONE
                        panelState.value = GlobalAudioPanelState.HIDDEN
                    }

                slidingUpPanelLayout.findViewById<AppCompatImageView>(R.id.globalPlayPauseView)
                    .setOnClickListener {
                        // Toggles by writing the opposite state, for example playing becomes
                        // PAUSE; the observer then calls setPlayWhenReady and swaps the icon.
                        val globalAudioPlayerState = audioPlayerHelper.isPlaying
                        SessionManagerHelper.getInstance().audioPlayingLiveData.value =
                            if (globalAudioPlayerState) GlobalAudioPlayer.PAUSE else GlobalAudioPlayer.PLAY
                    }

                slidingUpPanelLayout.findViewById<AppCompatImageView>(R.id.globalPlayerRewindView)
                    .setOnClickListener {
                        audioPlayerHelper.doRewind()
                    }

                slidingUpPanelLayout.findViewById<AppCompatImageView>(R.id.globalPlayerForwardView)
                    .setOnClickListener {
                        audioPlayerHelper.doFastfwd()
                    }
                slidingUpPanelLayout.findViewById<AppCompatImageView>(R.id.globalPlayBookIndex)
                    .setOnClickListener {
                        // Marks the panel expanded and reuses the titles click handler to open the
                        // pages screen.
                        panelState.value = GlobalAudioPanelState.EXPANDED
                        slidingUpPanelLayout.findViewById<LinearLayout>(R.id.globalAudioTitles).callOnClick()
                    }

                slidingUpPanelLayout.findViewById<LinearLayout>(R.id.globalAudioTitles)
                    .setOnClickListener {
                        // With panelState just set to EXPANDED, the when below takes the EXPANDED
                        // branch and opens BookPagesActivity.
                        panelState.value = GlobalAudioPanelState.EXPANDED
                        when (panelState.value) {
                            GlobalAudioPanelState.EXPANDED -> {
                                startActivityForResult(Intent(this, BookPagesActivity::class.java).apply {
                                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    // The current book reaches the next screen through the session
                                    // singleton rather than an intent extra; it is set while the
                                    // intent is built, before the start call.
                                    SessionManagerHelper.getInstance().intentExtraBookObj = audioPlayerHelper.currentAudioBookItem
                                    putExtra("is_from_gap", true)
                                    putExtra("fragment_id", 1)
                                }.apply {
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }, -1)
                                overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
                            }
                            GlobalAudioPanelState.COLLAPSED->{
                                slidingUpPanelLayout.visibility = View.VISIBLE
                            }
                            GlobalAudioPanelState.HIDDEN->{
                                slidingUpPanelLayout.visibility = View.GONE
                            }
                            else -> {}
                        }
                    }
    }


    @SuppressLint("SetTextI18n")
    private val globalAudioPlayerObserver = Observer<GlobalAudioPlayer?> { it ->
        slidingUpPanelLayout.findViewById<AppCompatTextView>(R.id.globalAudioBookTitle)
            .text = audioPlayerHelper.currentAudioBookItem?.title
        slidingUpPanelLayout.findViewById<AppCompatTextView>(R.id.globalAudioBookAuthorName)
            .text = audioPlayerHelper.currentAudioBookItem?.authorName
        when (it) {
            // While buffering, globalPauseView is shown in place of the play/pause button.
            GlobalAudioPlayer.BUFFERING -> {
                slidingUpPanelLayout.findViewById<AppCompatImageView>(R.id.globalPlayPauseView).visibility =
                    View.GONE
                slidingUpPanelLayout.findViewById<AppCompatImageView>(R.id.globalPauseView).visibility =
                    View.VISIBLE
            }
            GlobalAudioPlayer.READY -> {
                slidingUpPanelLayout.findViewById<AppCompatImageView>(R.id.globalPlayPauseView).visibility =
                    View.VISIBLE
                slidingUpPanelLayout.findViewById<AppCompatImageView>(R.id.globalPauseView).visibility =
                    View.GONE
                if (audioPlayerHelper.isPlaying) {
                    slidingUpPanelLayout.findViewById<AppCompatImageView>(R.id.globalPlayPauseView)
                        .setImageResource(R.drawable.pause_outline)
                } else {
                    slidingUpPanelLayout.findViewById<AppCompatImageView>(R.id.globalPlayPauseView)
                        .setImageResource(R.drawable.play_outline)
                }
                // READY is re-emitted as PLAY or PAUSE depending on whether the helper is playing,
                // so the observer runs again and settles in one of those branches.
                SessionManagerHelper.getInstance().audioPlayingLiveData.value =
                    if (audioPlayerHelper.isPlaying) GlobalAudioPlayer.PLAY else GlobalAudioPlayer.PAUSE
            }
            GlobalAudioPlayer.PAUSE -> {

                slidingUpPanelLayout.findViewById<AppCompatImageView>(R.id.globalPlayPauseView).visibility =
                    View.VISIBLE
                slidingUpPanelLayout.findViewById<AppCompatImageView>(R.id.globalPauseView).visibility =
                    View.GONE
                slidingUpPanelLayout.findViewById<AppCompatImageView>(R.id.globalPlayPauseView)
                    .setImageResource(R.drawable.play_outline)
                // Pausing goes through setPlayWhenReady(false) rather than releasing the player,
                // so PLAY can resume it.
                audioPlayerHelper.setPlayWhenReady(false)
                slidingUpPanelLayout.visibility = View.VISIBLE

                //:loc: Need to check is this the required validation as of now
                if (panelState.value != GlobalAudioPanelState.EXPANDED) {
                    // An expanded panel stays expanded; any other state becomes collapsed because
                    // the panel is now visible.
                    panelState.value = GlobalAudioPanelState.COLLAPSED
                }
                onGlobalPlayerState(true)

            }
            GlobalAudioPlayer.CLOSED -> {
                // The progress update is issued before the player is released in the last step of
                // this branch.
                audioPlayerHelper.updateListenProgressToServer()
                panelState.value = GlobalAudioPanelState.HIDDEN
                onGlobalPlayerState(false)
                slidingUpPanelLayout.visibility = View.GONE
                // Resetting to null makes onResume treat playback as absent and hide the panel;
                // the resulting null dispatch falls to the empty else branch.
                SessionManagerHelper.getInstance().audioPlayingLiveData.value = null
                audioPlayerHelper.releaseExoplayer()
            }
            GlobalAudioPlayer.PLAY -> {

                slidingUpPanelLayout.findViewById<AppCompatImageView>(R.id.globalPlayPauseView).visibility =
                    View.VISIBLE
                slidingUpPanelLayout.findViewById<AppCompatImageView>(R.id.globalPauseView).visibility =
                    View.GONE
                slidingUpPanelLayout.visibility = View.VISIBLE

                if (panelState.value != GlobalAudioPanelState.EXPANDED) {
                    panelState.value = GlobalAudioPanelState.COLLAPSED
                }

                audioPlayerHelper.setPlayWhenReady(true)
                onGlobalPlayerState(true)
                // Forces a new layout pass after the panel may have gone from GONE to VISIBLE.
                slidingUpPanelLayout.requestLayout()
                slidingUpPanelLayout.findViewById<AppCompatImageView>(R.id.globalPlayPauseView)
                    .setImageResource(R.drawable.pause_outline)
            }
            else -> {}
        }
    }

    enum class GlobalAudioPanelState {
        HIDDEN, EXPANDED, COLLAPSED
    }

    // Sets only the icon from the helper's playing flag and does not write the shared playing
    // state.
    fun updatePlayPauseIconForGlobalPlayer() {
        val isPlaying = audioPlayerHelper.isPlaying
        if (isPlaying)
            slidingUpPanelLayout.findViewById<AppCompatImageView>(R.id.globalPlayPauseView)
                .setImageResource(R.drawable.pause_outline)
        else
            slidingUpPanelLayout.findViewById<AppCompatImageView>(R.id.globalPlayPauseView)
                .setImageResource(R.drawable.play_outline)
    }

    // Applies margins through the setMargins extension; the null check guards against the
    // synthetic view lookup finding no panel.
    fun setMarginForSlideUpPanel(left: Int, top: Int, right: Int, bottom: Int) {
        if (slidingUpPanelLayout != null) {
            slidingUpPanelLayout.setMargins(left, top, right, bottom)
        }
    }

    override fun onResume() {
        super.onResume()

        // Refreshed on every resume because the current book or its download status may have
        // changed while paused.
        updateForwardRewindIconStates()

        // PLAY and PAUSE show the panel collapsed, null hides it, and BUFFERING, READY or CLOSED
        // leave it as it is.
        if (SessionManagerHelper.getInstance().audioPlayingLiveData.value == GlobalAudioPlayer.PAUSE ||
            SessionManagerHelper.getInstance().audioPlayingLiveData.value == GlobalAudioPlayer.PLAY
        ) {
            showGlobalAudioPlayerLayout()
        } else if (SessionManagerHelper.getInstance().audioPlayingLiveData.value == null) {
            hideGlobalAudioPlayerLayout()
            onGlobalPlayerState(false)
        }
    }

    fun hideGlobalAudioPlayerLayout() {
        panelState.value = GlobalAudioPanelState.HIDDEN
        slidingUpPanelLayout.visibility = View.GONE
    }

    fun showGlobalAudioPlayerLayout() {
        panelState.value = GlobalAudioPanelState.COLLAPSED
        slidingUpPanelLayout.visibility = View.VISIBLE
    }

    // Only the first work info is used; the library flag turns true once that work reaches a
    // finished state (SUCCEEDED, FAILED or CANCELLED).
    private fun workInfosObserver(): Observer<List<WorkInfo>> {
        return Observer { listOfWorkInfo ->
            // If there are no matching work info, do nothing
            if (listOfWorkInfo == null || listOfWorkInfo.isEmpty()) {
                return@Observer
            }
            // Only the first work info is looked at.
            val workInfo = listOfWorkInfo[0]
            val progress = workInfo.progress
            progress.getInt("Progress", 0)
            BookMoreOptionsHelper.getInstance(this).libraryMutableLiveData.value =
                workInfo.state.isFinished
        }
    }

    private fun updateForwardRewindIconStates() {
        val objectId = audioPlayerHelper.currentAudioBookItem?.objectId?:""

        val isLibraryBook = BookMoreOptionsHelper.getInstance(this).checkBookIsInDownloads(objectId)

        // Seeking is disabled only when both offline and not downloaded; for example, offline with
        // the book downloaded keeps both buttons enabled at full opacity.
        if (!isConnected && !isLibraryBook) {
            slidingUpPanelLayout.findViewById<AppCompatImageView>(R.id.globalPlayerRewindView).isEnabled =
                false
            slidingUpPanelLayout.findViewById<AppCompatImageView>(R.id.globalPlayerRewindView).alpha =
                .5f
            slidingUpPanelLayout.findViewById<AppCompatImageView>(R.id.globalPlayerForwardView).alpha =
                .5f
            slidingUpPanelLayout.findViewById<AppCompatImageView>(R.id.globalPlayerForwardView).isEnabled =
                false
        } else {
            slidingUpPanelLayout.findViewById<AppCompatImageView>(R.id.globalPlayerRewindView).isEnabled =
                true
            slidingUpPanelLayout.findViewById<AppCompatImageView>(R.id.globalPlayerForwardView).isEnabled =
                true
            slidingUpPanelLayout.findViewById<AppCompatImageView>(R.id.globalPlayerRewindView).alpha =
                1f
            slidingUpPanelLayout.findViewById<AppCompatImageView>(R.id.globalPlayerForwardView).alpha =
                1f
        }
    }

    private val networkConnectionObserver = Observer<Boolean?> {
        // A null network value makes the !! throw NullPointerException; each value recomputes the
        // forward and rewind button states.
        isConnected = it!!
        updateForwardRewindIconStates()
    }
}
