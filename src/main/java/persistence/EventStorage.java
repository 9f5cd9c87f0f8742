package persistence;

/** The event store as the place where events wait for upload. */
public interface EventStorage {
}
