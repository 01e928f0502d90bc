package playback

/** How VideoPlayer.play plays a video. Without autoStart it starts delayMs after it is ready. */
class VideoRequest {
    var url = ""
    var autoStart = true
    var delayMs = 0L
    var timeoutMs = 0L
    var showControls = false
    var keepScreenOn = false
    var isFullscreen = false
    var title = ""
}
