package source;

/** One load of media data, and the type of data that it loaded. */
public final class MediaLoad {
    public final int dataType;

    public MediaLoad(int dataType) {
        this.dataType = dataType;
    }
}
