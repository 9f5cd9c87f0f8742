package util;

/** An event that is handed to each listener in turn. */
public interface ListenerEvent {
    void handle(Object target);
}
