package frames;

/** Takes the position of each frame reported; handed in by who draws them. */
public interface FrameSink {
    void frameAt(long position);
}
