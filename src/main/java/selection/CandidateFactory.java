package selection;

import collect.BuiltList;
import media.TrackSet;

/** Builds the selection candidates of a track group. */
public interface CandidateFactory {
    BuiltList buildGroup(int index, TrackSet group, int[] support);
}
