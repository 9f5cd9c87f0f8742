package proto;

import java.util.List;

/** The events of one transport, sent in one upload. */
public final class BatchRequest {
    public final String transportName;
    public final List<byte[]> events;

    public BatchRequest(String transportName, List<byte[]> events) {
        this.transportName = transportName;
        this.events = events;
    }
}
