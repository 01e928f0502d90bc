package com.welbera.androidiptv.main

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentFactory
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.leanback.widget.VerticalRecyclerView
import androidx.lifecycle.lifecycleScope
import androidx.transition.TransitionManager
import base.BaseScreenFragment
import coil.imageLoader
import coil.load
import coil.request.ImageRequest
import com.welbera.androidiptv.databinding.FragmentMainBinding
import com.welbera.androidiptv.main.home.HomeFragment
import com.welbera.dataprovider.models.Program
import com.phqdeluxe.qd.R
import controls.PlayerControlsView
import app.content.PlaybackHelper
import app.dialogs.AlertDialogFragment
import events.SeasonSelectedEvent
import app.ext.MaskTransformation
import app.ext.appComponent
import app.ext.isDescendantOf
import app.ext.isTvDevice
import app.ext.viewBinding
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.main.ImageItemAdapter
import app.main.MainViewModel
import app.main.ScreenState
import app.main.PlayingMedia
import app.ui.menu.MenuFragment
import app.navigation.NavigationEvent
import playback.PlaybackViewModel
import player.PlayerConfig
import player.VideoPlayer
import app.utils.TimeUtils

abstract class MainFragment : BaseScreenFragment() {

    protected val mainViewModel: MainViewModel by viewModels { viewModelFactory }
    protected val playbackViewModel: PlaybackViewModel by activityViewModels { viewModelFactory }
    protected val binding by viewBinding(FragmentMainBinding::bind)
    /**
     * Created lazily once per fragment instance and reused across view recreations. It needs an
     * attached context.
     */
    private val playerView by lazy { PlayerControlsView(requireContext()) }
    protected lateinit var backPressedCallback: OnBackPressedCallback

    @Inject
    lateinit var fragmentFactory: FragmentFactory

    @Inject
    lateinit var optionsAdapter: ImageItemAdapter

    @Inject
    lateinit var mediaPlayer: VideoPlayer

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Disable window insets handling on the root view
        ViewCompat.setOnApplyWindowInsetsListener(binding.root, null)

        mediaPlayer.attachScope(lifecycleScope)

        val rvOptions = binding.rvOptions
        rvOptions.adapter = optionsAdapter
        if (rvOptions is VerticalRecyclerView) {
            rvOptions.setOnKeyInterceptListener {
                // The listener returns true only for DPAD_RIGHT, which consumes it. Setting
                // sidebarExpanded to false collapses the sidebar through its observer.
                onRightKeyPressed(it)
            }
            rvOptions.setFocusOutAllowed(false, true)
            rvOptions.setFocusOutSideAllowed(false, true)
        }
        optionsAdapter.setOnItemClickListener {
            mainViewModel.dialogOptions.postValue(it)
        }
        // Toggle playback when the surface is touched in fullscreen mode
        binding.playerSurface.setOnTouchListener { _, motionEvent ->
            if (
                (motionEvent.action == MotionEvent.ACTION_UP) &&
                (mainViewModel.screenState.value == ScreenState.FULLSCREEN)
            ) {
                togglePlayback()
            }
            // Returning false leaves the touch unconsumed, so the click listener on the same
            // surface still runs.
            false
        }

        mainViewModel.userConfig.observe(viewLifecycleOwner) {
            val logoView = binding.imgLogo
            val url = it?.logo
            logoView.context.imageLoader.enqueue(
                ImageRequest.Builder(logoView.context)
                    .data(url)
                    .target(logoView)
                    .apply { size(150, 100)}
                    .build()
            )
        }

        // Toggle the sidebar between its expanded and collapsed state.
        mainViewModel.sidebarExpanded.observe(viewLifecycleOwner) {
            if (it == true) {
                expandSidebar()
            } else {
                collapseSidebar()
            }
        }

        // Handle event trigger to exit app on user's confirmation
        mainViewModel.exitRequest.observe(viewLifecycleOwner) {
            // Every emission on this trigger opens the exit dialog.
            showExitDialog()
        }

        mainViewModel.channelOptions.observe(viewLifecycleOwner) {
            optionsAdapter.submitList(it)
        }

        mainViewModel.newMessage.observe(viewLifecycleOwner) {
            Toast.makeText(requireContext(), "You have received a new message", Toast.LENGTH_SHORT).show()
        }

        binding.root.viewTreeObserver.addOnGlobalFocusChangeListener { oldFocus, newFocus ->
            // Listen for focus change events and handle extra cases for different
            // devices.
            if (!isTvDevice() && oldFocus != null) {
                // When not on a TV device, move focus from the data content
                // to the player surface.
                if (oldFocus.isDescendantOf(binding.dataContent)) {
                    binding.playerSurface.requestFocus()
                }
            }
        }

        binding.backdrop.setListener {
            // The backdrop listener restores full volume, 100.
            mediaPlayer.setVolume(100f)
        }

        binding.progressLayout.visibility = View.GONE
        // Handle events that may affect fragment navigation
        mainViewModel.navigationRequests.observe(viewLifecycleOwner) {
            if (it is SeasonSelectedEvent) PlaybackHelper.playSeason(this, it)
            else applyFragmentNavigation(binding, it)
        }

        playbackViewModel.selectedChannel.observe(viewLifecycleOwner) { channelIndex ->
            // Start playback or update the player with the selected channel
            onChannelSelected(channelIndex)

        }

        // Track clock changes and update views appropriately
        mainViewModel.currentTimeLiveData.observe(viewLifecycleOwner) {
            // Posting defers the text updates until the view's message queue runs them, which may
            // be after the view is gone.
            view.post {
                if (getView() == null) return@post
                playerView.setCurrentTime(TimeUtils.format(it, "EEEEE, hh:mma"))
                binding.clock.text = TimeUtils.format(it, "hh:mma")
            }
        }

        // Track synchronization state
        mainViewModel.syncStatus.observe(viewLifecycleOwner) {
            if (it != null) {
                // When show is true the progress overlay appears with the message. When it is
                // false the overlay hides and the message is shown as a toast. A null status is
                // ignored.
                if(it.show){
                    binding.progressMessage.setText(it.message)
                    binding.progressLayout.visibility = View.VISIBLE
                }else{
                    binding.progressLayout.visibility = View.GONE
                    Toast.makeText(requireContext(), it.message, Toast.LENGTH_LONG).show()
                }
            }
        }

        mainViewModel.menuState.observe(viewLifecycleOwner) {
            // In FULLSCREEN a non-null menu state is ignored, so no backdrop covers the player. A
            // null state is still applied.
            if (mainViewModel.screenState.value == ScreenState.FULLSCREEN && it != null) {
                return@observe
            }
            updateBackground()
            binding.backdrop.setBackdrop(it)
        }

        // Apply volume changes to the player
        mainViewModel.volume.observe(viewLifecycleOwner) {
            // Null volume values are ignored.
            it?.let { volume -> mediaPlayer.setVolume(volume) }
        }

        mainViewModel.syncIfStale()
        mainViewModel.scheduleEpgUpdate()
        mainViewModel.scheduleSync()
        mediaPlayer.attachView(binding.playerSurface)
        // Track playback state from PlayerController & update surface
        // layout accordingly
        mainViewModel.screenState.observe(viewLifecycleOwner) {
            when (it) {
                ScreenState.PREVIEW -> {
                    showPreviewMode()
                }

                ScreenState.FULLSCREEN -> {
                    showFullscreenMode()
                    // Entering FULLSCREEN also collapses the sidebar.
                    mainViewModel.sidebarExpanded.value = false
                }

                else -> {
                    showPreviewMode()
                }
            }
        }

        // Track current playing channel information and update UI appropriately
        mainViewModel.playlistLiveData.observe(viewLifecycleOwner) {
            playMedia(it)
        }

        // Track current program & update our UI appropriately to reflect program
        // information such as program name, time and progress.
        mainViewModel.currentProgram.observe(viewLifecycleOwner) {
            updateProgramInfo(it)
        }

        // Switch to fullscreen when the surface is clicked in preview mode.
        binding.playerSurface.setOnClickListener {
            val mode = mainViewModel.screenState.value
            TimeUtils.log("Playback Mode ${mode?.name}")
            // A click changes the mode only from PREVIEW. Clicks in other modes are logged and
            // ignored.
            if (mainViewModel.screenState.value == ScreenState.PREVIEW) {
                mainViewModel.setScreenState(ScreenState.FULLSCREEN)
            }
        }

        playerView.playBackward.setOnClickListener {
            mainViewModel.prevChannel()
        }

        playerView.playForward.setOnClickListener {
            mainViewModel.nextChannel()
        }

        // Handle key events for channel up and down shortcuts
        binding.playerSurface.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_CHANNEL_UP,
                    KeyEvent.KEYCODE_DPAD_UP -> mainViewModel.nextChannel()
                    KeyEvent.KEYCODE_CHANNEL_DOWN,
                    KeyEvent.KEYCODE_DPAD_DOWN -> mainViewModel.prevChannel()
                    KeyEvent.KEYCODE_SPACE,
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> togglePlayback()
                }
            }
            // Returning false even for handled keys lets the surface and its controller keep their
            // default key handling.
            false
        }
        // Set the initial navigation when none is pending

        if (mainViewModel.navigationRequests.value == null) {
            mainViewModel.navigationRequests.value = NavigationEvent(
                MenuFragment::class.java to null,
                HomeFragment::class.java to null,
                false
            )
        }
        // The initial background and layout are set here, before any screenState value arrives.
        updateBackground()
        showPreviewMode()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Injection happens in onAttach so that fragmentFactory is ready before onCreate reads it.
        appComponent
            .fragmentComponent()
            .inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The child fragment factory must be set before super.onCreate, because that call restores
        // saved child fragments and they are built through this factory.
        childFragmentManager.fragmentFactory = fragmentFactory
        super.onCreate(savedInstanceState)
        // The callback is tied to this fragment's lifecycle and is removed with it. It tries steps
        // in order: close the expanded sidebar, leave fullscreen through the ViewModel, move focus
        // back into the nav bar, pop a child back stack entry, and only then ask to exit.
        backPressedCallback = requireActivity().onBackPressedDispatcher.addCallback(this, true) {

            if (mainViewModel.sidebarExpanded.value == true) {
                mainViewModel.sidebarExpanded.value = false
            } else if (!mainViewModel.exitFullscreen()) {
                // Back press is not handled by ViewModel, handle it ourselves
                val currentFocus = requireView().findFocus()
                // Ensure current focus is withing nav bar otherwise
                // restore focus to nav_content
                if (!currentFocus.isDescendantOf(binding.navContent)) {
                    binding.navContent.requestFocus()
                } else {
                    when {
                        childFragmentManager.backStackEntryCount > 0 -> {
                            mainViewModel.messages.value = null
                            childFragmentManager.popBackStack()
                        }
                        else -> showExitDialog()
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads the current media when the fragment resumes, so playback restarts after
        // returning to the screen.
        mainViewModel.playlistLiveData.value?.let(::playMedia)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The player is stopped and released with the view. Its scope is the fragment's
        // lifecycleScope, attached in onViewCreated.
        mediaPlayer.stop()
        mediaPlayer.release()
    }

    private fun togglePlayback() {
        // The controls' playing state is updated together with the player so their icon matches.
        if (mediaPlayer.isPlaying) {
            mediaPlayer.pause()
            playerView.setPlayingState(PlayerControlsView.PlayingState.PAUSED)
        } else {
            mediaPlayer.play()
            playerView.setPlayingState(PlayerControlsView.PlayingState.PLAYING)
        }
    }

    private fun onChannelSelected(channelIndex: Int) {
        // Handle playback for the selected channel
        mainViewModel.playById(channelIndex)
        // Playback is requested first, then the screen switches to FULLSCREEN.
        mainViewModel.setScreenState(ScreenState.FULLSCREEN)
    }

    private fun playMedia(media: PlayingMedia) {
        // The backdrop is cleared before the user and server checks, so it is cleared even when
        // nothing is played.
        binding.backdrop.setBackdrop(null)
        if (mainViewModel.user == null) return
        if (mainViewModel.server == null) return
        lifecycleScope.launch {
            val mediaItem = mainViewModel.getCurrentMedia()
            if (mediaItem != null) {
                withContext(Dispatchers.Main) {
                    // The player gets a 3000 ms timeout, a 4000 ms buffer, retry, keep-alive,
                    // looping and autoplay.
                    val playerConfig = PlayerConfig().apply {
                        setMedia(mediaItem.streamUrl(mainViewModel.user!!, mainViewModel.server!!))
                        setAutoPlay(true)
                        setTimeoutMs(3000L)
                        setRetry(true)
                        setBufferMs(4000L)
                        setKeepAlive(true)
                        setLoop(true)
                        setTitle(getString(R.string.app_name))
                    }
                    mediaPlayer.load(playerConfig)
                    mediaPlayer.play()
                    mediaPlayer.setVolume(100f)

                    playerView.setChannelName(mediaItem.name)
                    playerView.setChannelNumber(mediaItem.number.toString())
                    playerView.setChannelLogo(mediaItem.logo)
                    playerView.setPlayingState(PlayerControlsView.PlayingState.PLAYING)
                }
            }
        }
    }

    private fun updateProgramInfo(program: Program?) {
        // Set current program and related values in sync with player controls
        // Without a program, the controls show a placeholder title, empty times and zero progress.
        if (program == null) {
            // We don't have a program to show, update to reflect lack of EPG
            playerView.setProgramTitle("No Program Information")
            playerView.setProgramDescription("")
            playerView.setProgramProgress(0)
            playerView.setProgramStartTime("")
            playerView.setProgramEndTime("")
        } else {
            playerView.setProgramTitle(program.title)
            playerView.setProgramDescription(program.description)
            playerView.setProgramProgress(TimeUtils.programProgress(program))
            playerView.setProgramStartTime(
                TimeUtils.format(
                    program.start,
                    "hh:mma"
                )
            )
            playerView.setProgramEndTime(TimeUtils.format(program.end, "hh:mma"))
        }
    }

    /**
     * Shows expanded sidebar giving user option to navigate through sections.
     */
    protected fun expandSidebar() {
        val constraints = ConstraintSet()
        // Cloning the current layout means only the options width, the background anchor and
        // visibility change. beginDelayedTransition before applyTo animates the change.
        constraints.clone(binding.rootLayout)
        constraints.constrainWidth(
            R.id.rv_options,
            resources.getDimensionPixelSize(R.dimen._34sdp)
        )
        constraints.connect(
            R.id.img_sidebar_bg,
            ConstraintSet.START,
            R.id.rv_options,
            ConstraintSet.END,
            0
        )
        constraints.setVisibility(R.id.rv_options, View.VISIBLE)
        TransitionManager.beginDelayedTransition(binding.rootLayout)
        constraints.applyTo(binding.rootLayout)
    }

    /**
     * Collapses the sidebar, hiding the options list.
     */
    protected fun collapseSidebar() {
        val constraints = ConstraintSet()
        constraints.clone(binding.rootLayout)
        // Width 0 with GONE hides the list. The sidebar background is then anchored to the parent
        // start with an 8sdp margin.
        constraints.constrainWidth(R.id.rv_options, 0)
        constraints.connect(
            R.id.img_sidebar_bg,
            ConstraintSet.START,
            ConstraintSet.PARENT_ID,
            ConstraintSet.START,
            resources.getDimensionPixelSize(R.dimen._8sdp)
        )
        constraints.setVisibility(R.id.rv_options, View.GONE)
        TransitionManager.beginDelayedTransition(binding.rootLayout)
        constraints.applyTo(binding.rootLayout)
    }

    private fun onRightKeyPressed(event: KeyEvent): Boolean {
        var handled = false
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                mainViewModel.sidebarExpanded.value = false
                handled = true
            }
        }
        return handled
    }

    /**
     * Shows exit dialog giving user option to close application.
     */
    private fun showExitDialog() {
        AlertDialogFragment.Builder(parentFragmentManager)
            .setCancelable(true)
            .setTitle("Exit")
            .setMessage("Are you sure, do you want to exit?")
            .setButton3("Cancel") { dialog, _ -> dialog?.dismiss() }
            .setButton1("Exit") { _, _ ->
                requireActivity().finish()
            }
            .show()
    }

    /**
     * Stretches the surface view over the whole layout and hands it the
     * player controls.
     */
    private fun showFullscreenMode() {
        // let's ensure menu is not shown
        mainViewModel.menuState.value = null

        binding.toggleButton?.visibility = View.GONE

        // Store current focus so it can be restored later
        binding.root.tag = binding.root.findFocus()

        // Push view to top so user can interact with controls
        binding.playerSurface.bringToFront()

        // Stretch view to fill the parent
        val constraints = ConstraintSet()
        // These connections pin the preview to all four parent edges.
        constraints.connect(R.id.preview, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        constraints.connect(R.id.preview, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        constraints.connect(R.id.preview, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        constraints.connect(R.id.preview, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        TransitionManager.beginDelayedTransition(binding.rootLayout)
        constraints.applyTo(binding.rootLayout)

        // Set controller to begin handling key events and showing them
        // as required
        binding.playerSurface.setController(playerView)
        playerView.setPlayingState(PlayerControlsView.PlayingState.PLAYING)

        // Set view's focusable to true and request focus
        binding.playerSurface.isFocusable = true
        binding.playerSurface.isFocusableInTouchMode = true
        binding.playerSurface.requestFocus()
    }

    /**
     * Places the surface view back over the preview anchor and restores
     * the previously stored focus.
     */
    private fun showPreviewMode() {
        binding.toggleButton?.visibility = View.VISIBLE

        // Place view over preview_anchor
        val constraints = ConstraintSet()
        // These connections pin the preview to the edges of preview_anchor.
        constraints.connect(R.id.preview, ConstraintSet.END, R.id.preview_anchor, ConstraintSet.END)
        constraints.connect(R.id.preview, ConstraintSet.START, R.id.preview_anchor, ConstraintSet.START)
        constraints.connect(R.id.preview, ConstraintSet.TOP, R.id.preview_anchor, ConstraintSet.TOP)
        constraints.connect(R.id.preview, ConstraintSet.BOTTOM, R.id.preview_anchor, ConstraintSet.BOTTOM)
        TransitionManager.beginDelayedTransition(binding.rootLayout)

        // On TV the surface is made unfocusable here so D-pad navigation skips it. showFullscreenMode
        // makes it focusable again.
        if (isTvDevice()) {
            // Make view unfocusable on TV devices.
            binding.playerSurface.isFocusable = false
            binding.playerSurface.isFocusableInTouchMode = false
        }
        constraints.applyTo(binding.rootLayout)
        binding.playerSurface.showController()


        // if focus was stored, now restore it
        val focusTag = binding.root.tag
        if (focusTag is View) {
            // If the stored focus was in the options list, that list may be gone after
            // collapseSidebar, so focus goes to the nav content instead.
            if (focusTag.isDescendantOf(binding.rvOptions)) {
                binding.navContent.requestFocus()
            } else {
                focusTag.requestFocus()
            }
        }
    }

    private fun updateBackground() {
        // The mask transformation depends on whether a menu is shown, so this is called again
        // whenever the menu state is applied.
        val hasMenu = mainViewModel.menuState.value != null
        binding.imgBackground.load(R.drawable.main_background) {
            size(800, 488)
            crossfade(true)
            transformations(
                MaskTransformation(
                    requireContext(),
                    "mask.webp",
                    hasMenu
                )
            )
        }
    }

    private fun applyFragmentNavigation(
        binding: FragmentMainBinding,
        request: NavigationEvent?
    ) {
        // Initiate a new transaction to perform fragment replacement
        if (request != null) {
            // Any navigation clears the menu state before the content changes.
            mainViewModel.menuState.value = null
            childFragmentManager.beginTransaction().run {
                // Only slots with a fragment class are replaced. A slot set to null keeps its
                // current fragment.
                if (request.navContent.first != null) {
                    replace(
                        R.id.nav_content,
                        request.navContent.first!!,
                        request.navContent.second
                    )
                }

                if (request.dataContent.first != null) {
                    replace(
                        R.id.data_content,
                        request.dataContent.first!!,
                        request.dataContent.second
                    )
                }

                // If neither slot changes, the transaction still commits, and focus moves right
                // into the data content.
                if (request.navContent.first == null && request.dataContent.first == null) {
                    binding.dataContent.requestFocus(View.FOCUS_RIGHT)
                }
                // Entries added here are what the back callback pops while backStackEntryCount >
                // 0.
                if (request.addToBackStack) {
                    addToBackStack(null)
                }
                commit()
            }
        }
    }
}
