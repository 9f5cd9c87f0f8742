package subtitle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every encoded sample and outputs those that end at or after outputStartUs; the unset
 * time, Long.MIN_VALUE + 1, outputs all. What output does is the subclass's.
 */
public abstract class CueSink {
    public final List<EncodedSample> samples = new ArrayList<>();
    public final long outputStartUs;

    protected CueSink(long outputStartUs) {
        this.outputStartUs = outputStartUs;
    }

    public abstract void output(EncodedSample sample);
}
