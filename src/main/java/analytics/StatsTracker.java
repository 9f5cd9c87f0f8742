package analytics;

import media.FormatInfo;

/** Playback statistics, filled from player events. */
public final class StatsTracker {
    public FormatInfo format;
    public long droppedTotal;
    public long skippedTotal;
    public int dataType;
}
