package functions;

/** Names what EventStore.query reads; kind 16 is the send contexts with events waiting. */
public final class StoreQuery {
    public final int kind;

    public StoreQuery(int kind) {
        this.kind = kind;
    }
}
