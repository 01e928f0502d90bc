/*
 * Hosts the video playback screen. It wires the injected VideoPlayer to the view and controller,
 * then turns touches, seek bar drags and key presses into play, pause and seek calls. Key seeks
 * add up in seekOffset, and a 500 ms timer applies them as one relative seekBy after the last
 * press. A seek bar drag instead stores an absolute target, which seekTo uses on release. A second
 * timer refreshes position, times, percent and clock every second. Both timers run on background
 * threads, post their UI work to the view, and are cancelled in onDestroyView. Subclasses supply
 * progressView.
 */
package ui.player

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import player.VideoPlayer
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.ext.isTvDevice
import app.ext.viewBinding
import com.phqdeluxe.qd.R
import logging.AppLog
import playback.PlaybackViewModel
import controller.PlayerControllerView
import base.BaseScreenFragment
import databinding.FragmentPlayerBinding
import app.utils.TimeUtils
import androidx.navigation.fragment.NavHostFragment
import javax.inject.Inject
import java.util.Timer
import java.util.TimerTask

abstract class BasePlayerFragment : BaseScreenFragment() {
    /**
     * Scoped to the activity, so closeEvent can be raised by anything sharing that view model.
     */
    protected val playerViewModel: PlaybackViewModel by activityViewModels { viewModelFactory }
    private val binding : FragmentPlayerBinding by viewBinding(FragmentPlayerBinding::bind)
    @Inject lateinit var mediaPlayer : VideoPlayer
    protected val controllerView by lazy { PlayerControllerView(requireContext()) }
    abstract val progressView : PlaybackProgressView
    /**
     * Replaced on every key seek, so only the task from the last press fires.
     */
    private var seekResetTimer: Timer? = null
    private var progressTimer: Timer? = null
    /**
     * Pending seek in milliseconds: relative to the current position for key presses, or the
     * absolute drag target for the seek bar. 0 means nothing is pending.
     */
    @Volatile
    private var seekOffset: Long = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return FragmentPlayerBinding.inflate(inflater, container, false).root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mediaPlayer.attachScope(lifecycleScope)
        startProgressTimer()

        binding.videoView.setController(controllerView)
        mediaPlayer.attachView(binding.videoView)

        binding.videoView.isFocusable = true
        binding.videoView.isFocusableInTouchMode = true
        binding.videoView.setOnClickListener {
            onSurfaceClicked(it)
        }
        binding.videoView.controllerContainer.setOnTouchListener { view, motionEvent ->
            onVideoTouched(view, motionEvent)
        }
        playerViewModel.closeEvent.observe(viewLifecycleOwner) {
            onNavigateUp(it)
        }

        // Outside TV devices the seek bar works in percent
        if (!isTvDevice()) {
            // With max 100 the progress is a percent, matching what updateProgressViews sets. On
            // TV the layout's max is kept.
            controllerView.binding.seekBar.max = 100
        }
        controllerView.binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Convert the percentage into a position; the controller's own setProgress every
                // second is no seek
                if (fromUser && progress > 0) {
                    // Divides before multiplying. Length 600000 ms at progress 25 gives 6000*25 =
                    // 150000 ms. Progress 0 is skipped, so a drag to 0 leaves seekOffset at its
                    // earlier value.
                    seekOffset = mediaPlayer.length / 100 * progress
                    Log.d("seekbar", "Progress:$progress newProgress:$seekOffset MediaPlayer:${mediaPlayer.length}")

                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                Log.d("seekbar", "onStartTrackingTouch")
                // When touch begun, cancel any planned timers
                seekResetTimer?.cancel()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                Log.d("seekbar", "onStopTrackingTouch")
                // seekTo uses the offset where the drag ended. Clearing it afterwards lets key
                // seeking start from the current position again.
                mediaPlayer.seekTo(seekOffset)
                seekOffset = 0
            }

        })
        // Handle keys
        binding.videoView.setOnKeyListener{ v, keyCode, event ->
            onKeyPressed(v, keyCode, event)
        }
        // Focus is needed so key events reach the listener set above.
        binding.videoView.requestFocus()
    }

    override fun onPause() {
        super.onPause()
        // The player is stopped and released on every pause.
        mediaPlayer.stop()
        mediaPlayer.release()
    }


    /**
     * Cancels pending seeks and progress updates. Their work goes through view?.post; what was
     * posted before the view went is skipped when it runs.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        seekResetTimer?.cancel()
        progressTimer?.cancel()
    }

    private fun onSurfaceClicked(v: View) {
        // updateProgressViews hides this icon again within a second if the controller is not
        // visible.
        binding.ivPlayMedia.visibility = View.VISIBLE
    }

    private fun onVideoTouched(v: View, ev: MotionEvent): Boolean {
        binding.ivPlayMedia.visibility = View.VISIBLE
        // All touch events are consumed by returning true, but only ACTION_UP toggles playback or
        // shows the controller.
        val action: Int = ev.action
        if (action == MotionEvent.ACTION_UP) {
            if (binding.videoView.controllerContainer.visibility == View.VISIBLE) {
                // The icon is set to the action the next tap will perform: play after pausing,
                // pause after playing.
                if (mediaPlayer.isPlaying()) {
                    binding.ivPlayMedia.setImageResource(R.drawable.lb_ic_play)
                    mediaPlayer.pause()
                } else {
                    binding.ivPlayMedia.setImageResource(R.drawable.lb_ic_pause)
                    mediaPlayer.play()
                }
            } else {
                binding.videoView.showController()
            }
        }
        return true
    }

    private fun onNavigateUp(integer: Int?) {
        // The Int from closeEvent is not used; any event closes the screen.
        NavHostFragment.findNavController(this).navigateUp()
    }


    private fun onKeyPressed(v: View, keyCode: Int, event: KeyEvent): Boolean {

        AppLog.log(event)
        // Only key-down events act. The method returns false in every case, so handled keys still
        // pass on to other handlers.
        if (event.action != KeyEvent.ACTION_DOWN) {
            return false
        }
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_SPACE-> {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause()
                } else {
                    mediaPlayer.play()
                }
            }
            KeyEvent.KEYCODE_MEDIA_PLAY-> {
                mediaPlayer.play()
            }
            KeyEvent.KEYCODE_MEDIA_PAUSE-> {
                mediaPlayer.pause()
            }
            KeyEvent.KEYCODE_MEDIA_REWIND,
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Moves 5 s back. After two presses at position 60000 ms, seekOffset is -10000 and
                // the shown target is 50000 ms.
                seek(-5000)
                binding.txtInfo.visibility = View.VISIBLE
                binding.txtInfo.text = "-" + TimeUtils.formatOffset(seekOffset) + " / " + TimeUtils.formatDuration(mediaPlayer.currentPosition() + seekOffset)
            }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                seek(5000)
                binding.txtInfo.visibility = View.VISIBLE
                binding.txtInfo.text = "+" + TimeUtils.formatOffset(seekOffset) + " / " + TimeUtils.formatDuration(mediaPlayer.currentPosition() + seekOffset)
            }
            else -> {}
        }
        return false
    }


    private fun seek(seekInMillis: Long) {
        // Shares its lock with applySeekAsync, so the range check and the increment see one
        // consistent offset.
        synchronized(this) {
            val total = mediaPlayer.length
            val newDuration = mediaPlayer.currentPosition() + seekOffset + seekInMillis
            // A step that would pass the start or the end is dropped, not clamped. At position
            // 3000 with no offset, -5000 gives -2000, so nothing changes.
            if (newDuration in 0..total) {
                seekOffset += seekInMillis
            }
        }
        seekResetTimer?.cancel()
        // Each press restarts a 500 ms countdown, so a burst of presses becomes one seek.
        seekResetTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    applySeekAsync()
                }
            }, 500)
        }
    }

    private fun applySeek() {
        // Relative to wherever playback is when this runs on the main thread.
        mediaPlayer.seekBy(seekOffset)
        binding.txtInfo.visibility = View.GONE
        seekOffset = 0
    }

    /**
     * Timer tasks run off the main thread, so the seek is posted to the view; with no view, then
     * or when it runs, nothing is applied.
     */
    fun applySeekAsync() {
        // The lock covers only the posting; applySeek itself runs later on the main thread without
        // it.
        synchronized(this) {
            // Run in main thread
            view?.post {
                if (view != null) applySeek()
            }
        }
    }

    private fun startProgressTimer() {
        progressTimer?.cancel()
        progressTimer = Timer().also {
            // First run at once, then every 1000 ms at a fixed rate. The cancel above keeps a
            // second onViewCreated from leaving two timers running.
            it.scheduleAtFixedRate(object :TimerTask() {
                override fun run() {
                    updateProgress()
                }
            }, 0, 1000)
        }
    }

    private fun updateProgress() {
        // Execute on main thread
        view?.post {
            if (view != null) updateProgressViews()
        }
    }

    private fun updateProgressViews() {
        val playerTimeProgress: Long = mediaPlayer.currentPosition()
        val totalDuration: Long = mediaPlayer.length
        // The play/pause overlay is hidden once the controller has gone.
        if (binding.videoView.controllerContainer.visibility != View.VISIBLE) {
            binding.ivPlayMedia.visibility = View.GONE
        }
        progressView.updatePosition(playerTimeProgress)
        controllerView.setPlayingTime(TimeUtils.formatDuration(playerTimeProgress))
        controllerView.setTotalTime(TimeUtils.formatDuration(totalDuration))
        // Percent of the total duration, matching the seek bar max of 100 set for non-TV devices.
        controllerView.setProgress(TimeUtils.progressPercent(totalDuration, playerTimeProgress))
        // Shows the current wall-clock time using the pattern given.
        controllerView.setCurrentTime(TimeUtils.format(TimeUtils.now(), "EEEEE, hh:mma"))
    }
}
