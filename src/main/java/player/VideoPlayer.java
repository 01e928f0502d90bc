package player;

import kotlinx.coroutines.CoroutineScope;
import playback.VideoRequest;

/**
 * The app's video player. Java, so that Kotlin callers may read isPlaying and getLength either as
 * properties or as methods.
 */
public interface VideoPlayer {
    /** Pending work (delayed start, retries) runs in this scope and ends with it. */
    void attachScope(CoroutineScope scope);

    void attachView(PlayerSurfaceView view);

    void load(PlayerConfig config);

    void play(VideoRequest request);

    void play();

    void pause();

    void stop();

    void release();

    /** 0 to 100. */
    void setVolume(float volume);

    void seekTo(long position);

    void seekBy(long offset);

    boolean isPlaying();

    long getLength();

    /** The media's length as known before the player is ready, in milliseconds. */
    void setLength(long length);

    long currentPosition();
}
