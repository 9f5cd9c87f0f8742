package http;

import java.net.URL;

/** What the server answered to an upload. */
public final class HttpResponse {
    public final int code;
    public final URL redirect;
    public final long waitMillis;

    public HttpResponse(int code, URL redirect, long waitMillis) {
        this.code = code;
        this.redirect = redirect;
        this.waitMillis = waitMillis;
    }
}
