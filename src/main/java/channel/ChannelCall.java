package channel;

import java.util.Map;

/** One method call on a channel: its name and its named arguments. */
public final class ChannelCall {
    public final String method;
    private final Map<String, Object> arguments;

    public ChannelCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key, or null when the call has none. */
    public Object argument(String key) {
        return arguments.get(key);
    }
}
