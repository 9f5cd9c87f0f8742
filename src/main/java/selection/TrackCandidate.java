package selection;

import media.TrackSet;

/** One track of a group, with how well the device supports it. */
public final class TrackCandidate {
    public final int groupIndex;
    public final TrackSet group;
    public final int trackIndex;
    public final SelectorParams params;
    public final int support;

    public TrackCandidate(int groupIndex, TrackSet group, int trackIndex, SelectorParams params, int support) {
        this.groupIndex = groupIndex;
        this.group = group;
        this.trackIndex = trackIndex;
        this.params = params;
        this.support = support;
    }
}
