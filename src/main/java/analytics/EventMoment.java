package analytics;

/** When a player event happened. */
public final class EventMoment {
}
