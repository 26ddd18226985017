/*
 * Plays one audiobook's tracks as a playlist through a single shared ExoPlayer and records
 * listening progress per track, per book and per playlist. updateMediaSources turns a book's audio
 * list into media sources and seeds per-track progress entries. The player is created lazily by
 * getExoPlayer or setPlayWhenReady and picks up any sources already built. Its listener posts
 * states to playingState and, on each position discontinuity, saves track progress through
 * updateTrackProgress into UserAccountPrefsHelper. currentAudioBookItem must be set before the
 * progress methods do anything. In play-all mode, updatePlayListProgress and loadNextBookAudio
 * also keep whole-list progress and push it to the server from background coroutines.
 */
package co.oblatia.android.helper

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import co.oblatia.android.R
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.app.QueueLiveData
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.model.AudioItem
import co.oblatia.android.model.BookProgress
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.ContentsProgress
import co.oblatia.android.model.CurrentPlayListInfo
import co.oblatia.android.model.DailypickItem
import co.oblatia.android.model.PlayListProgress
import co.oblatia.android.utils.AppServerCallUtils
import co.oblatia.android.utils.AppUtils

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.IllegalSeekPositionException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import timber.log.Timber

class AudioPlayerHelper(val context: Context) {

    /**
     * Set by updateMediaSources. When true, releaseExoplayer saves playlist progress before
     * tearing down, then resets it to false.
     */
    var isFromListPlayAll: Boolean = false
    /**
     * The one player instance. It is null until initializePlayer runs and becomes null again after
     * releaseExoplayer.
     */
    private var simpleExoplayer: ExoPlayer? = null
    /**
     * Rebuilt on every updateMediaSources call. It is also handed to a newly built player, so
     * sources prepared before the player exists are still played.
     */
    private val mediaSources = ArrayList<MediaSource>()
    /**
     * Keyed by track objectId. totalPercent is the track's share of the whole book as a fraction,
     * and completedPercent is the share listened so far. Cleared together with mediaSources.
     */
    private val tracksWithProgress = HashMap<String, ContentsProgress>()
    private var playbackPosition = 0L
    var isPlaying = false
    /**
     * Set when a rewind jumps to the previous item. onTracksChanged consumes it to land near the
     * end of that item instead of its start.
     */
    var switchToPreviousTrack: Boolean = false
    /**
     * Book whose tracks are loaded. Progress methods return early while it is null, and
     * releaseExoplayer clears it.
     */
    var currentAudioBookItem : BooksItem? = null
    var anotherAudioBookItem : BooksItem? = null
    /**
     * Carries ExoPlayer playback-state values plus the two negative codes below.
     */
    val playingState = QueueLiveData<Int>()
    /**
     * Read by shouldStartService to decide whether the notification service must be started again.
     */
    var isShowingNotification = false
    var currentPlayListInfo: CurrentPlayListInfo? = null

    companion object {
        @Volatile
        private var instance: AudioPlayerHelper? = null

        /**
         * Double-checked locking. The context from the first call is kept, and every later caller
         * gets that same instance whatever context it passes.
         */
        fun getInstance(context: Context) =
            instance ?: synchronized(this) {
                instance ?: AudioPlayerHelper(
                    context
                ).also { instance = it }
            }

        /**
         * Negative, so they cannot clash with ExoPlayer's Player.STATE_* values, which are all
         * positive.
         */
        const val PLAYER_ERROR = -1
        const val PLAYER_POSITION_DIS_CONT = -2

        /**
         * Milliseconds. Used as the player's seek increments and by doRewind, doFastfwd and
         * onTracksChanged.
         */
        const val REWIND_TIME = 15000L
        const val FAST_FORWARD_TIME = 30000L
    }


    /**
     * Does nothing for a null book or an empty track list. A user who is neither subscribed nor on
     * a free daily book gets no source for any track, yet tracksWithProgress is still filled. If
     * no player exists yet, the sources wait in mediaSources until initializePlayer.
     */
    fun updateMediaSources(audioBookItem: BooksItem?, bookAudio: List<AudioItem>, isFromListPlayAll : Boolean = false) {
        if (audioBookItem == null || bookAudio.isEmpty()) return
        this.isFromListPlayAll = isFromListPlayAll
        val isFreeDailyBook = AppUtils.isFreeDailyBook(audioBookItem)
        // For a free daily book, takes the dailypick entry whose bookId matches, and the last
        // match wins. With no match, policy, signature and user are passed as null.
        val book = if (isFreeDailyBook) {
            var book: DailypickItem? = null
            audioBookItem.dailypick.forEach {
                if (it.bookId == audioBookItem.bookId) book = it
            }
            book
        } else null
        mediaSources.clear()
        tracksWithProgress.clear()
        val bookId = audioBookItem.objectId

        // Saved progress for this book. Its per-track entries replace the defaults, so earlier
        // listening is kept.
        val booksQueueItem = UserAccountPrefsHelper.getInstance(context)
            .getProgressForLibBook(bookId ?: "")

        val finalAduioBookDuration = audioBookItem.bookAudioDuration
        val isSubscribedUser =  IRBillingManager.getInstance(context).isSubscribedUser
        bookAudio.forEachIndexed { _, mediaItem ->
            val calcPer = (mediaItem.duration * 100f) / finalAduioBookDuration.toFloat()
            val bd = BigDecimal(calcPer.toString())
            val finalPercentage = bd.setScale(2, RoundingMode.HALF_EVEN).toFloat()

            // Uses the saved entry only when the book has one for this track; otherwise a fresh
            // entry starts at -1 listened with the computed share.
            val progress = if (booksQueueItem != null && booksQueueItem.tracksWithProgress.isNotEmpty())
                booksQueueItem.tracksWithProgress[mediaItem.objectId] else null
            val oldProgress = progress ?: ContentsProgress(mediaItem.objectId, -1f, finalPercentage / 100f)

            tracksWithProgress[mediaItem.objectId] = oldProgress

            if (isFreeDailyBook && !isSubscribedUser) {
                // The local file is used only when localFileUrl is set and the formatted remote
                // URL is non-empty; otherwise the remote URL is played.
                if (mediaItem.localFileUrl.isNullOrEmpty() || (BookMoreOptionsHelper.getInstance(context).getFormattedAudioUrl(mediaItem.url,  book?.policy, book?.signature, book?.user).toString().isEmpty())){
                    mediaSources.add(
                        buildMediaSource(
                            BookMoreOptionsHelper.getInstance(context).getFormattedAudioUrl(mediaItem.url,  book?.policy, book?.signature, book?.user)
                        )
                    )
                } else
                    mediaSources.add(buildMediaSource(Uri.parse(mediaItem.localFileUrl)))
            } else if (isSubscribedUser) {
                if (mediaItem.localFileUrl.isNullOrEmpty() || (BookMoreOptionsHelper.getInstance(context).getFormattedAudioUrl(mediaItem.url).toString().isEmpty()))
                    mediaSources.add(
                        buildMediaSource(
                            BookMoreOptionsHelper.getInstance(context).getFormattedAudioUrl(mediaItem.url
                            )
                        )
                    )
                else
                    mediaSources.add(buildMediaSource(Uri.parse(mediaItem.localFileUrl)))
            }
        }
        // Replaces the player's whole playlist. With no player, both calls do nothing.
        simpleExoplayer?.setMediaSources(mediaSources)
        simpleExoplayer?.prepare()
    }

    /**
     * Creates the player on first use, so callers never get null while a context is available.
     */
    fun getExoPlayer(): ExoPlayer? {
        if (simpleExoplayer == null) initializePlayer()
        return simpleExoplayer
    }

    /**
     * Seek increments make seekBack and seekForward move 15 s and 30 s. Passing true with the
     * speech audio attributes lets the player handle audio focus itself.
     */
    private fun initializePlayer() {
        val builder = ExoPlayer.Builder(context)
        builder.setSeekBackIncrementMs(REWIND_TIME)
        builder.setSeekForwardIncrementMs(FAST_FORWARD_TIME)
        simpleExoplayer = builder.build()
        simpleExoplayer?.addListener(eventListener)
        simpleExoplayer?.setMediaSources(mediaSources)
        simpleExoplayer?.setRepeatMode(Player.REPEAT_MODE_OFF)
        val audioAttributes: AudioAttributes =
            com.google.android.exoplayer2.audio.AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_SPEECH)
                .build()
        simpleExoplayer?.setAudioAttributes(audioAttributes, true)
        simpleExoplayer?.prepare()

    }

    private val eventListener = object : Player.Listener {

        override fun onLoadingChanged(isLoading: Boolean) {

        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {

        }

        // After a rewind into the previous item, waits until that item's duration is known and
        // then seeks to 15 s before its end. For example, 600000 ms leads to a seek to 585000.
        // Items of 15 s or less stay at their start. The flag is cleared only once a positive
        // duration is seen.
        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
            //check for track changed
            if (simpleExoplayer!!.duration > 0 && switchToPreviousTrack) {
                if (simpleExoplayer!!.duration - REWIND_TIME > 0)
                    simpleExoplayer?.seekTo(simpleExoplayer!!.duration - REWIND_TIME)
                switchToPreviousTrack = false
            }
        }

        // The session LiveData is updated only when it already holds a value. The raw ExoPlayer
        // state is then posted.
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            if (SessionManagerHelper.getInstance().audioPlayingLiveData.value != null)
                SessionManagerHelper.getInstance().audioPlayingLiveData.value = if (playWhenReady) {
                    SessionManagerHelper.GlobalAudioPlayer.PLAY
                } else {
                    SessionManagerHelper.GlobalAudioPlayer.PAUSE
                }
            playingState.postValue(playbackState)
        }

        // Errors reach observers only as PLAYER_ERROR; the exception itself is not passed on.
        override fun onPlayerError(error: PlaybackException) {
            playingState.postValue(PLAYER_ERROR)
        }


        // Fires on auto-advance and on seeks. previousMediaItemIndex is the item before the
        // current one in the playlist, or -1 at the first, so a seek inside track 3 also marks
        // track 2. That earlier item is saved as fully listened with doSync set to true.
        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ){
            if (getExoPlayer()?.previousMediaItemIndex != -1)
                updateTrackProgress(getExoPlayer()?.previousMediaItemIndex ?: 0, true)
            playingState.postValue(PLAYER_POSITION_DIS_CONT)
        }
    }


    /**
     * progress is in seconds and converted to milliseconds for the seek. A negative index is
     * ignored.
     */
    fun moveToSelectedMediaSource(selectedAudioItemIndex: Int, progress: Long) {
        if (selectedAudioItemIndex >= 0) {
            val trackCount = currentAudioBookItem?.audio?.size ?: 0
            if (trackCount >= selectedAudioItemIndex) {
                val seekDuration = TimeUnit.SECONDS.toMillis(progress)
                simpleExoplayer?.seekTo(selectedAudioItemIndex, seekDuration)
            }
        }
    }


    fun isSelectedBookIsSameAsPlayingBook(selectedBookItem: BooksItem?): Boolean {
        return selectedBookItem != null && currentAudioBookItem != null && selectedBookItem.bookId == currentAudioBookItem?.bookId
    }

    /**
     * 0L is treated as no book.
     */
    fun isSelectedBookIsSameAsPlayingBook(objectId: Long): Boolean {
        return objectId != 0L && currentAudioBookItem != null && currentAudioBookItem != null && objectId == currentAudioBookItem?.bookId
    }

    /**
     * Picks the source type from the URI's inferred content type and throws for any other type.
     * The tag is the URI, which getCurrentTag returns as a string.
     */
    private fun buildMediaSource(uri: Uri): MediaSource {
        val type = Util.inferContentType(uri)

        val dataSourceFactory =
            DefaultDataSourceFactory(
                context,
                Util.getUserAgent(context, context.resources.getString(R.string.app_name))
            )
        val uriModel = MediaItem.Builder()
        uriModel.setUri(uri)
        uriModel.setTag(uri)
        val mediaSource: BaseMediaSource = when (type) {
            C.TYPE_DASH -> DashMediaSource.Factory(dataSourceFactory).createMediaSource(uriModel.build())
            C.TYPE_SS -> SsMediaSource.Factory(dataSourceFactory).createMediaSource(uriModel.build())
            C.TYPE_HLS -> HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uriModel.build())
            C.TYPE_OTHER -> ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uriModel.build())
            else -> throw IllegalStateException("Unsupported type: $type")
        }
        return mediaSource
    }

    /**
     * Order matters: pause first, then save playlist progress while currentAudioBookItem and
     * currentPlayListInfo are still set, since both are cleared below.
     */
    fun releaseExoplayer() {
        if (simpleExoplayer != null) {
            setPlayWhenReady(false)
            if (isFromListPlayAll)
            updatePlayListProgress()
            playbackPosition = simpleExoplayer?.currentPosition ?: 0
            simpleExoplayer?.stop()
            simpleExoplayer?.release()
            simpleExoplayer = null
            currentAudioBookItem = null
            isFromListPlayAll = false
            currentPlayListInfo  = null
        }
    }

    /**
     * Saves the listen progress of the track at [trackObjId]. With [doSync] the whole share
     * of the track is taken as listened.
     */
    fun updateTrackProgress(trackObjId: Int, doSync: Boolean = false) {

        // Returns without saving when no book is set, or when the index is -1 or past the book's
        // track list.
        currentAudioBookItem ?: return
        if (trackObjId == -1 || trackObjId >= currentAudioBookItem!!.audio.size) return
        val contentId = currentAudioBookItem!!.audio[trackObjId].objectId

        if (contentId.isEmpty()) return
        val currentDuration = getExoPlayer()?.currentPosition ?: 0L
        // Position times 100 over duration gives the percent of the track played. For example,
        // 150000 of 600000 ms gives 25.
        val currentDurationIntoInt = (currentDuration * 100).toFloat()
        val finalAduioBookDurationInLong =
            BigDecimal.valueOf(getExoPlayer()?.duration ?: 0L)

        val bd1 =
            finalAduioBookDurationInLong.setScale(2, RoundingMode.HALF_EVEN)
        val finalAduioBookDuration = bd1.toFloat()
        val currentContentDurationFinally =
            currentDurationIntoInt / finalAduioBookDuration

        // With doSync the track's whole share counts as listened. Otherwise the share is scaled by
        // the percent played, for example 0.25 × 25 / 100 = 0.0625. A track with no entry gives
        // -1.
        val totalPercent: Float = if (doSync) {
            tracksWithProgress[contentId]?.totalPercent ?: -1f
        } else {
            (tracksWithProgress[contentId]?.totalPercent ?: -1f) * currentContentDurationFinally / 100
        }

        // Falls back to a fresh record pointing at the current track when nothing is stored for
        // this book.
        val bookProgress = UserAccountPrefsHelper.getInstance(context)
            .getProgressForLibBook(currentAudioBookItem!!.objectId) ?: BookProgress(
            currentAudioBookItem!!.objectId, 0.0f, 0.0f, "", currentAudioBookItem!!.audio[getCurrentWindowIndex()].objectId,
            0, "Listened", 0, hashMapOf()
        )

        bookProgress.bookProgressType = "Listened"

        // Progress only moves forward. When the new share is not above the stored one, only the
        // resume point (current track and position) is saved, and the per-track values are left as
        // they were.
        if (totalPercent <= (tracksWithProgress[contentId]?.completedPercent ?: -1f)) {
            bookProgress.lastDuration = getExoPlayer()?.currentPosition ?: 0L
            bookProgress.bookLastListenContentId = currentAudioBookItem!!.audio[getCurrentWindowIndex()].objectId
            UserAccountPrefsHelper.getInstance(context).updateProgressForBook(
                currentAudioBookItem!!.objectId,
                0.0f,
                bookProgress.listenProgress,
                bookProgress.bookProgressType,
                "",
                bookProgress.bookLastListenContentId,
                bookProgress.lastDuration,
                0L,
                tracksWithProgress
            )
            return
        }

        tracksWithProgress[contentId]?.let { it.completedPercent = totalPercent }

        var finalProgressInFloat = 0f

        // Adds up the positive completed shares of all tracks; tracks still at -1 are skipped. For
        // example, 0.25 + 0.0625 gives listenProgress 31.25.
        for (i in currentAudioBookItem!!.audio.indices) {
            val completedPercent0 = tracksWithProgress[currentAudioBookItem!!.audio[i].objectId]?.completedPercent ?: 0f
            if (completedPercent0 > 0f)
                finalProgressInFloat += tracksWithProgress[currentAudioBookItem!!.audio[i].objectId]?.completedPercent ?: -1f
        }

        if (finalProgressInFloat < 0) return

        bookProgress.listenProgress = finalProgressInFloat * 100
        // Saving the last track of a multi-track book resets the resume point to the first track
        // at 0. Otherwise it is the current track and position, which after a discontinuity is the
        // track just entered.
        if (currentAudioBookItem!!.audio.size > 1 && contentId == currentAudioBookItem!!.audio[currentAudioBookItem!!.audio.size - 1].objectId) {
            bookProgress.bookLastListenContentId = currentAudioBookItem!!.audio[0].objectId
            bookProgress.lastDuration = 0
        } else {
            bookProgress.lastDuration = getExoPlayer()?.currentPosition ?: 0L
            bookProgress.bookLastListenContentId =
                currentAudioBookItem!!.audio[getCurrentWindowIndex()].objectId
        }

        AnalyticsUtils.logAudioBookSectionListenEvent(context, currentAudioBookItem!!, bookProgress.listenProgress,
            currentAudioBookItem!!.audio.size, getCurrentWindowIndex(), currentAudioBookItem!!.audio[getCurrentWindowIndex()].title)
        UserAccountPrefsHelper.getInstance(context).updateProgressForBook(
            currentAudioBookItem!!.objectId,
            0.0f,
            bookProgress.listenProgress,
            bookProgress.bookProgressType,
            "",
            bookProgress.bookLastListenContentId,
            bookProgress.lastDuration,
            0L,
            tracksWithProgress
        )
    }

    /**
     * Saves the current track first, so the stored record read back below includes it.
     */
    fun updateListenProgressToServer() {
        updateTrackProgress(getCurrentWindowIndex())
        val book = currentAudioBookItem ?: return

        val bookProgress = UserAccountPrefsHelper.getInstance(context)
            .getProgressForLibBook(book.objectId) ?: BookProgress(
            book.objectId, 0.0f, 0.0f, "", "", 0, "Listened", 0, hashMapOf()
        )

        val isBookMarkedAsFinishedTag = UserAccountPrefsHelper.getInstance(context).isBookMarkedAsFinished(book.objectId)
        // Skipped only when the network LiveData is explicitly false; a null value still sends.
        // The coroutine runs in a new scope on Dispatchers.Default and nothing here cancels it.
        if (SessionManagerHelper.getInstance().networkLiveData.value == false) return
        CoroutineScope(Job()).launch {
            AppServerCallUtils.updateProgressToServer(  context ,isBookMarkedAsFinishedTag, book.bookId, bookProgress)
        }
    }

    /**
     * -1 when no player exists.
     */
    fun getCurrentWindowIndex() = simpleExoplayer?.currentWindowIndex ?: -1

    /**
     * 1.0 is normal speed, and pitch stays at 1.0.
     */
    fun updatePlayBackParams(speed: Float) {
        val playbackParameters = PlaybackParameters(speed)
        simpleExoplayer?.playbackParameters = playbackParameters
    }

    /**
     * Creates the player if needed, so this can be the first call. isPlaying records the requested
     * state, not the player's actual state.
     */
    fun setPlayWhenReady(shouldPlay: Boolean) {
        if (simpleExoplayer == null) initializePlayer()
        simpleExoplayer?.playWhenReady = shouldPlay
        isPlaying = shouldPlay
        if (shouldPlay) simpleExoplayer?.play() else simpleExoplayer?.pause()
    }


    fun stopPlayer() {
        simpleExoplayer?.stop()
    }


    /**
     * Seeks to the start of the selected item, except when the index equals windowCount, where the
     * current position is carried over. An index the timeline rejects is logged instead of thrown.
     */
    fun seekPlayerTo(selectedWindowIndex: Int, windowCount: Int) {
        if (selectedWindowIndex < 0 || windowCount < 0) return
        var currentPlayerPosition = 0L
        if (selectedWindowIndex == windowCount)
            currentPlayerPosition = simpleExoplayer?.currentPosition ?: 0
        try {
            simpleExoplayer?.seekTo(selectedWindowIndex, currentPlayerPosition)
        } catch (exception: IllegalSeekPositionException) {
            Timber.e(exception, "Illegal seek position while loading the audio")
        }
    }

    /**
     * Returns the URI string set as the tag in buildMediaSource, or null when there is no player
     * or no current item.
     */
    fun getCurrentTag(): String? {
        return simpleExoplayer?.getCurrentMediaItem()?.localConfiguration?.tag?.toString()
    }

    fun setSelectedBookItem(bookItem: BooksItem?) {
        currentAudioBookItem = bookItem
    }

    fun startPlayerNotificationService() {
        val intent = Intent(context, PlayerNotificationService::class.java)
        // From Android O, starting a service from the background must go through
        // startForegroundService, and the service must then call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    /**
     * The service is started when a different book is selected, or when no notification is
     * showing.
     */
    fun shouldStartService(selectedBookItem: BooksItem): Boolean {
        return !isSelectedBookIsSameAsPlayingBook(selectedBookItem) || !isShowingNotification
    }

    fun doRewind() {
        var seekDuration = (simpleExoplayer?.currentPosition ?: 0) - REWIND_TIME
        // In the first 2550 ms of a track, rewind goes to the previous item. The flag is set
        // only when there is an earlier item. Otherwise it moves 15 s back within the track.
        if (simpleExoplayer!!.currentPosition < 2550L) {
            if (simpleExoplayer!!.hasPreviousMediaItem()) {
                simpleExoplayer?.seekToPreviousMediaItem()
                switchToPreviousTrack = true
            }
        } else {
            getExoPlayer()?.seekTo(getCurrentWindowIndex(), seekDuration)
        }
    }

    /**
     * Does the same as the first branch of doRewind, without the 15 s step back.
     */
    fun doRewindCheck(){
        if (simpleExoplayer!!.currentPosition < 2550L) {
            if (simpleExoplayer!!.hasPreviousMediaItem()) {
                simpleExoplayer?.seekToPreviousMediaItem()
                switchToPreviousTrack = true
            }
        }
    }

    /**
     * Seeks 30 s ahead within the current item, for example from 100000 to 130000 ms.
     */
    fun doFastfwd() {
        val durration = (simpleExoplayer?.currentPosition ?: 0) + FAST_FORWARD_TIME
        getExoPlayer()?.seekTo(getCurrentWindowIndex(), durration)
    }

    /**
     * Closes the global player when the next book was already listened to in this playlist, when
     * no id is given, or when the book is not in the queue.
     */
    fun loadNextBookAudio(nextBookObjId: String = "") {
        val playListItem = UserAccountPrefsHelper.getInstance(context).getProgressForPlayList(currentPlayListInfo?.currentListId ?: 0L)
        if (playListItem != null) {
            if (playListItem.bookListenedStateMap.containsKey(nextBookObjId)) {
                SessionManagerHelper.getInstance().audioPlayingLiveData.value =
                    SessionManagerHelper.GlobalAudioPlayer.CLOSED
                return
            }
        }

        UserAccountPrefsHelper.getInstance(context)
            .getPlayListFromUserPlayList(currentPlayListInfo?.currentListId ?: 0L)

        if (nextBookObjId.isNotEmpty()) {
            val book = currentPlayListInfo?.audioBooksQueueMap?.get(nextBookObjId)

            // Goes on only when the book is queued and makingReqForBookItems is either null or
            // contains its id.
            if (book != null && !(currentPlayListInfo!=null && currentPlayListInfo!!.makingReqForBookItems?.containsKey(nextBookObjId) == false)) {
                // Saves the finishing book's progress, with the next book as last played, before
                // currentAudioBookItem is switched.
                updatePlayListProgress(nextBookObjId)
                currentAudioBookItem = currentPlayListInfo?.audioBooksQueueMap?.get(nextBookObjId)
                updateMediaSources(currentAudioBookItem, currentAudioBookItem?.audio ?: listOf(), true)
                SessionManagerHelper.getInstance().audioPlayingLiveData.value = SessionManagerHelper.GlobalAudioPlayer.PLAY
            } else {
                SessionManagerHelper.getInstance().audioPlayingLiveData.value =
                    SessionManagerHelper.GlobalAudioPlayer.CLOSED
            }

        } else {
            SessionManagerHelper.getInstance().audioPlayingLiveData.value =
                SessionManagerHelper.GlobalAudioPlayer.CLOSED
        }
    }

    /**
     * The current book's share of the list is its audio duration over the list's total. For
     * example, 3600 / 36000 gives 0.1. Returns early when no email is stored or the share is not
     * positive.
     */
    private fun updatePlayListProgress(playingBookObjectId: String = "") {
        val email = UserAccountPrefsHelper.getInstance(context).emailFromAccount
        if (email.isEmpty()) return
        val book = if (currentPlayListInfo != null && currentPlayListInfo?.audioBooksQueueMap != null)
            currentPlayListInfo?.audioBooksQueueMap?.get(currentAudioBookItem?.objectId) else null
        val listenedAudioDuration = (book?.bookAudioDuration ?: 0).toFloat()
        val totalListDuration = currentPlayListInfo?.playListInfoItem?.totalTitlesAudioTime ?: 1
        val listenedPercentage = listenedAudioDuration / totalListDuration
        if (listenedPercentage <= 0.0f) return
        val playListItem = UserAccountPrefsHelper.getInstance(context).getProgressForPlayList(currentPlayListInfo?.currentListId ?: 0L)
        if (playListItem != null) {
            if (!playListItem.bookListenedStateMap.containsKey(book?.objectId))
                // Progress is rebuilt from the books already listened to, and the current book's
                // share is added only if it is new. For example, A = 3600 listened of 36000 plus
                // new B = 7200 gives 0.1 + 0.2 = 0.3.
                playListItem.playListProgress = getPreviousBooksProgress(playListItem, currentPlayListInfo?.playListInfoItem?.totalTitlesAudioTime ?: 1) + listenedPercentage
            else
                playListItem.playListProgress = getPreviousBooksProgress(playListItem, currentPlayListInfo?.playListInfoItem?.totalTitlesAudioTime ?: 1)
            playListItem.bookListenedStateMap[book?.objectId ?: ""] = book?.bookAudioDuration ?: 0L
            // Removes listened entries for books no longer in the playlist's bookObjectIds. This
            // happens after the progress above is computed.
            val iter = playListItem.bookListenedStateMap.keys.iterator()
            while (iter.hasNext()) {
                val map = iter.next()
                if (currentPlayListInfo?.playListInfoItem?.bookObjectIds?.contains(map) == false)
                    iter.remove()
            }
            playListItem.lastPlayedBookObjId = if (playingBookObjectId.isNotEmpty()) playingBookObjectId else book?.objectId ?: ""
            playListItem.totalAudioDuration = currentPlayListInfo?.playListInfoItem?.totalTitlesAudioTime ?: 1
            UserAccountPrefsHelper.getInstance(context).updatePlayListProgress(currentPlayListInfo?.currentListId ?: 0L, playListItem, false)
        } else {
            // First record for this list: progress starts at the current book's share, and only
            // that book is in the listened map.
            val booksMap = HashMap<String, Long>()
            booksMap[book?.objectId ?: ""] = book?.bookAudioDuration ?: 0L
            val status = PlayListProgress(
                currentPlayListInfo?.currentListId ?: 0L,
                listenedPercentage,
                currentPlayListInfo?.playListInfoItem?.bookCount ?: 1,
                if (playingBookObjectId.isNotEmpty()) playingBookObjectId else book?.objectId ?: "",
                false,
                 currentPlayListInfo?.playListInfoItem?.totalTitlesAudioTime ?: 1,
                booksMap,
                Calendar.getInstance().timeInMillis

            )
            UserAccountPrefsHelper.getInstance(context).updatePlayListProgress(currentPlayListInfo?.currentListId ?: 0L, status, false)
        }

        // Sends the stored list progress and its finished flag; this is skipped when the network
        // LiveData is false.
        val bookProgress = UserAccountPrefsHelper.getInstance(context).getProgressForPlayList(currentPlayListInfo?.currentListId ?: 0L)
        val isPlayListMarkedAsFinishedTag = UserAccountPrefsHelper.getInstance(context).isListMarkedAsFinished(currentPlayListInfo?.currentListId ?: 0L)
        if (SessionManagerHelper.getInstance().networkLiveData.value == false) return
        val listId = currentPlayListInfo?.currentListId ?: 0L
        CoroutineScope(Job()).launch {
            AppServerCallUtils.updateListProgressToServer( context, isPlayListMarkedAsFinishedTag, listId, bookProgress)
        }
    }
    /**
     * Sums each listened book's stored duration over the list total. A null playlist gives 0.
     */
    fun getPreviousBooksProgress(playList: PlayListProgress?, totalTitlesAudioTime: Long = 1): Float {
        var previousProgress = 0f
        playList ?: return previousProgress
        playList.bookListenedStateMap.keys.forEach {
            val minutes = playList.bookListenedStateMap[it] ?: 0
            val listenedPercentage: Float = minutes.toFloat() / totalTitlesAudioTime
            previousProgress += listenedPercentage
        }
        return previousProgress
    }

    /**
     * Each key overwrites the result, so the value returned is the check for the key visited last.
     * An empty map gives false.
     */
    private fun haveSameBooksInPlayList(playList: PlayListProgress): Boolean {
        var same = false
        playList.bookListenedStateMap.keys.forEach {
            same = currentPlayListInfo?.audioBooksQueueMap?.containsKey(it) == true
        }
        return same
    }
}
