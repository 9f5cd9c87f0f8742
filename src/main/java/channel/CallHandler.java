package channel;

import result.ResultCallback;

/** Serves the method calls that arrive on a channel. */
public interface CallHandler {
    void onMethodCall(ChannelCall call, ResultCallback result);
}
