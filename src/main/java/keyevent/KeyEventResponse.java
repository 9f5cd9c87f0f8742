package keyevent;

/** Told whether the other side handled a key event; handed in by who sent it. */
public interface KeyEventResponse {
    void onHandled(boolean handled);
}
