package result;

/** Answers one channel call; handed in by the channel's caller. */
public interface ResultCallback {
    void success(Object result);

    void notImplemented();
}
