package cues;

/** The cues shown at one moment. */
public final class CueSet {
}
