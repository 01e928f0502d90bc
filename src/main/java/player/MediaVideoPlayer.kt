/*
 * Plays one URL at a time through an android MediaPlayer that each open creates afresh, drawing on
 * the attached view's surface. Requests made before preparation finishes are kept in fields (the
 * wish to start, the seek target, the volume) and applied by the prepared listener. Delayed
 * starts, retries and the preparation timeout are coroutines in the attached scope, held in one
 * job. attachScope and attachView come first: without a scope no delayed work runs, and without a
 * view there is no display.
 */
package player

import android.media.MediaPlayer
import android.view.SurfaceHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import playback.VideoRequest

/** VideoPlayer over android.media.MediaPlayer, showing the video on a PlayerSurfaceView. */
class MediaVideoPlayer : VideoPlayer, SurfaceHolder.Callback {

    private var scope: CoroutineScope? = null
    private var view: PlayerSurfaceView? = null
    private var player: MediaPlayer? = null
    private var prepared = false
    private var startWhenPrepared = false
    private var pendingSeek = 0L
    private var volume = 1f
    private var length = 0L
    private var job: Job? = null

    override fun attachScope(scope: CoroutineScope) {
        this.scope = scope
    }

    override fun attachView(view: PlayerSurfaceView) {
        this.view = view
        view.surfaceView.holder.addCallback(this)
    }

    override fun load(config: PlayerConfig) = open(config.media, config.autoPlay, 0, config.timeoutMs, config.retry, config.loop)

    override fun play(request: VideoRequest) {
        view?.keepScreenOn = request.keepScreenOn
        if (request.showControls) view?.showController()
        open(request.url, request.autoStart, request.delayMs, request.timeoutMs, false, false)
    }

    private fun open(url: String, autoStart: Boolean, delayMs: Long, timeoutMs: Long, retry: Boolean, loop: Boolean) {
        // Releasing first means a reopen replaces the old player and cancels its pending job.
        release()
        pendingSeek = 0
        val player = MediaPlayer()
        this.player = player
        startWhenPrepared = autoStart
        val reopen = { open(url, autoStart, delayMs, timeoutMs, retry, loop) }
        // Acts only with retry set and a scope attached; after timeoutMs it opens the same URL
        // again from scratch.
        val retryLater = { if (retry) job = scope?.launch { delay(timeoutMs); reopen() } }
        player.setOnPreparedListener {
            prepared = true
            job?.cancel()
            it.isLooping = loop
            it.setVolume(volume, volume)
            // A seek asked for while preparing is applied here; 0 means none.
            if (pendingSeek > 0) it.seekTo(pendingSeek.toInt())
            // Without autoStart, a positive delayMs starts playback later; otherwise it waits for
            // play().
            if (startWhenPrepared) it.start()
            else if (delayMs > 0) job = scope?.launch { delay(delayMs); play() }
        }
        // Returning true marks the error handled, so MediaPlayer does not also report completion.
        player.setOnErrorListener { _, _, _ ->
            retryLater()
            true
        }
        // Only a surface that already exists is used now; surfaceCreated attaches one that appears
        // later.
        view?.surfaceView?.holder?.takeIf { it.surface?.isValid == true }?.let(player::setDisplay)
        try {
            player.setDataSource(url)
            player.prepareAsync()
        } catch (e: Exception) {
            retryLater()
            return
        }
        // Not prepared within the timeout counts as an error
        if (retry && timeoutMs > 0) job = scope?.launch {
            delay(timeoutMs)
            if (!prepared) reopen()
        }
    }

    override fun play() {
        // Before preparation this only records the wish, which the prepared listener then fulfils.
        if (prepared) player?.start() else startWhenPrepared = true
    }

    override fun pause() {
        startWhenPrepared = false
        job?.cancel()
        if (prepared) player?.pause()
    }

    override fun stop() {
        job?.cancel()
        // Stopped, the player keeps telling where it was, so a later start can resume there
        pendingSeek = currentPosition()
        if (prepared) player?.stop()
        prepared = false
    }

    override fun release() {
        job?.cancel()
        player?.release()
        player = null
        prepared = false
    }

    override fun setVolume(volume: Float) {
        // The 0 to 100 scale becomes MediaPlayer's 0 to 1, so 50 gives 0.5, which is kept for
        // players opened later.
        this.volume = volume / 100f
        player?.setVolume(this.volume, this.volume)
    }

    override fun seekTo(position: Long) {
        pendingSeek = position
        if (prepared) player?.seekTo(position.toInt())
    }

    override fun seekBy(offset: Long) = seekTo(currentPosition() + offset)

    override fun isPlaying() = prepared && player?.isPlaying == true

    // Until the player is ready, and after it is released, the length known from elsewhere
    override fun getLength() = if (prepared) player?.duration?.toLong() ?: 0L else length

    override fun setLength(length: Long) {
        this.length = length
    }

    /**
     * Until prepared, and after stop, this is the saved seek target, which is 0 after a fresh
     * open.
     */
    override fun currentPosition() = if (prepared) player?.currentPosition?.toLong() ?: 0L else pendingSeek

    override fun surfaceCreated(holder: SurfaceHolder) {
        player?.setDisplay(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        player?.setDisplay(null)
    }
}
