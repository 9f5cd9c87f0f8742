package frames;

/** Reports the frames around a position to a sink. */
public interface FrameCallback {
    void report(long position, FrameSink sink);
}
