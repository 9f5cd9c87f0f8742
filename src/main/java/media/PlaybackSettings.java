package media;

/** The player's playback settings. */
public final class PlaybackSettings {
}
