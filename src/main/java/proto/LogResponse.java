package proto;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Reader;

import kotlin.io.TextStreamsKt;

/** The server's answer to an upload: how long to wait before the next one. */
public final class LogResponse {
    public final long waitMillis;

    private LogResponse(long waitMillis) {
        this.waitMillis = waitMillis;
    }

    /** Reads the JSON body; a body without nextRequestWaitMillis asks for no wait. */
    public static LogResponse parse(Reader reader) throws IOException {
        try {
            return new LogResponse(new JSONObject(TextStreamsKt.readText(reader)).optLong("nextRequestWaitMillis"));
        } catch (JSONException e) {
            throw new IOException("Unreadable log response", e);
        }
    }
}
