package media;

/** A group of tracks that one renderer may choose from. */
public final class TrackSet {
    public final int size;

    public TrackSet(int size) {
        this.size = size;
    }
}
