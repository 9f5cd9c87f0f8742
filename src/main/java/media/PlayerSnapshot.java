package media;

/** What the player shows at one moment. */
public final class PlayerSnapshot {
}
