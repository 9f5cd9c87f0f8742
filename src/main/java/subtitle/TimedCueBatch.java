package subtitle;

import collect.FrozenList;

/** Cues shown together from startUs for durationUs. */
public final class TimedCueBatch {
    public final long startUs;
    public final long durationUs;
    public final long endUs;
    public final FrozenList cues;

    public TimedCueBatch(long startUs, long durationUs, FrozenList cues) {
        this.startUs = startUs;
        this.durationUs = durationUs;
        this.endUs = startUs + durationUs;
        this.cues = cues;
    }
}
