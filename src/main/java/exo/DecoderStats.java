package exo;

/** The frames that a decoder dropped and skipped. */
public final class DecoderStats {
    public final int droppedCount;
    public final int skippedCount;

    public DecoderStats(int droppedCount, int skippedCount) {
        this.droppedCount = droppedCount;
        this.skippedCount = skippedCount;
    }
}
