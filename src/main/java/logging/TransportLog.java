package logging;

import android.util.Log;

/** Logs of the transport, each under the tag of the part that writes it. */
public final class TransportLog {
    private TransportLog() {
    }

    public static String tag(String name) {
        return "Transport." + name;
    }

    public static void error(String name, String message, Throwable error) {
        Log.e(tag(name), message, error);
    }

    public static void debug(String name, String format, Object argument) {
        String tag = tag(name);
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, String.format(format, argument));
        }
    }
}
