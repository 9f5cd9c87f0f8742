package contexts;

/** The transport whose waiting events are sent together. */
public final class SendContext {
    public final String transportName;

    public SendContext(String transportName) {
        this.transportName = transportName;
    }
}
