package metrics;

/** Why events were dropped before upload. */
public enum DropReason {
    MESSAGE_TOO_OLD
}
