package builders;

/** A bag that a task fills and hands on: who owns it, what it holds and who handles it. */
public final class MessageChannel {
    public final int kind;
    public final boolean sealed;
    public Object owner;
    public Object contents;
    public Object handler;
    public String label;

    public MessageChannel(int kind, boolean sealed) {
        this.kind = kind;
        this.sealed = sealed;
    }
}
