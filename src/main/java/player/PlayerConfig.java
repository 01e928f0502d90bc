package player;

/** How VideoPlayer.load plays a stream. */
public class PlayerConfig {
    String media = "";
    boolean autoPlay;
    long timeoutMs;
    boolean retry;
    boolean loop;
    String title = "";

    public void setMedia(String media) {
        this.media = media;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** How long preparing may take before it counts as an error. */
    public void setTimeoutMs(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /** Opens the stream again after an error, once the timeout has passed. */
    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    /** MediaPlayer keeps its own buffer; the size is not set here. */
    public void setBufferMs(long bufferMs) {
    }

    /** A live stream is kept open through retries; see setRetry. */
    public void setKeepAlive(boolean keepAlive) {
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
