package persistence;

/** The event store as the source of the client metrics. */
public interface MetricsStore {
}
