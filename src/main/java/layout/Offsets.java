package layout;

import frames.FrameSink;

/** Lays frames out at offsets around a position: leading ones before it, trailing ones after. */
public final class Offsets {
    private Offsets() {
    }

    public static void applyLeading(long position, FrameSink sink, long[] offsets) {
        for (long offset : offsets) {
            sink.frameAt(position - offset);
        }
    }

    public static void applyTrailing(long position, FrameSink sink, long[] offsets) {
        for (long offset : offsets) {
            sink.frameAt(position + offset);
        }
    }
}
