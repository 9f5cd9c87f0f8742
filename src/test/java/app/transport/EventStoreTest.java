/*
 * Exercises the event store's database tasks and its HTTP upload against a Robolectric SQLite
 * database and a local JDK HttpServer. Each test seeds tables through EventStore calls or raw SQL.
 * It then runs one MultiHandler task or a direct sendUpload, and checks the rows left behind or
 * the response fields. The store reads time from the shared now array, so a test moves the clock
 * by writing its single slot. Request bodies seen by the server collect in bodies in arrival
 * order, for the upload tests to compare.
 */
package app.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import builders.MessageChannel;
import cct.CctBackend;
import http.HttpResponse;
import metrics.ClientMetricsData;
import metrics.DropReason;
import persistence.EventStore;
import proto.BatchRequest;
import scheduling.CleanupTask;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {
    /**
     * Single-slot clock that the store reads through the supplier given in setUp; writing now[0]
     * changes the time seen by later store calls without rebuilding the store.
     */
    private final long[] now = {100000L};
    private final List<String> bodies = new ArrayList<>();
    private EventStore store;
    private SQLiteDatabase database;
    private HttpServer server;
    private final CctBackend backend = new CctBackend(1000);

    @Before
    public void setUp() throws Exception {
        // With the clock at 100000 and a config value of 60000, the expiry test shows that events
        // stamped before 40000 are removed, so the value acts as the age limit in milliseconds.
        store = new EventStore(new File(RuntimeEnvironment.getApplication().getCacheDir(), "events.db"), () -> now[0], new EventStore.Config(60000L));
        database = store.getDatabase();
        // Port 0 lets the system pick a free port; serve and the upload test read it back from
        // getAddress when building URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void event(String transport, long timestampMs, String payload) {
        database.execSQL("INSERT INTO events (transport_name, timestamp_ms, payload) VALUES (?, ?, ?)",
                new Object[]{transport, timestampMs, payload.getBytes(StandardCharsets.UTF_8)});
    }

    private long count(String sql) {
        return DatabaseUtils.longForQuery(database, sql, null);
    }

    /** Serves path: records the gunzipped request body, then answers code, headers and body (gzipped when asked). */
    private URL serve(String path, int code, String body, boolean gzip, String... headers) throws Exception {
        server.createContext(path, (HttpExchange exchange) -> {
            // The request must be gzipped, since its body goes straight into GZIPInputStream; an
            // absent header is recorded as the text null, which the null-key assertions rely on.
            bodies.add(exchange.getRequestHeaders().getFirst("Content-Encoding") + " " + exchange.getRequestHeaders().getFirst("X-Goog-Api-Key") + " "
                    + new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes(), StandardCharsets.UTF_8));
            // headers holds alternating name and value entries, so callers pass an even count.
            for (int i = 0; i < headers.length; i += 2) {
                exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (OutputStream output = gzip ? new GZIPOutputStream(bytes) : bytes) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // /wait and /plain send the same JSON with and without this header, so both response
            // encodings are covered.
            if (gzip) {
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            }
            // HttpServer reads -1 as no body and 0 as chunked, so an empty body has to map to -1.
            exchange.sendResponseHeaders(code, bytes.size() == 0 ? -1 : bytes.size());
            exchange.getResponseBody().write(bytes.toByteArray());
            exchange.close();
        });
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    private HttpResponse send(URL url, String apiKey, List<?> events) throws Exception {
        // The unchecked cast lets a test pass a list whose element is not a byte array, which is
        // how sendUploadMapsWriteFailures provokes its 400.
        return new MultiHandler(0, backend).sendUpload(new UploadRequest(url, apiKey, new BatchRequest("a", (List<byte[]>) events), store, backend));
    }

    @Test
    public void metricsTaskReadsDropCounts() {
        // The two calls share source and reason, so they add up to 3 + 2 = 5; the raw insert adds
        // a second source with 7.
        store.recordDrop(3, DropReason.MESSAGE_TOO_OLD, "maps");
        store.recordDrop(2, DropReason.MESSAGE_TOO_OLD, "maps");
        database.execSQL("INSERT INTO log_event_dropped VALUES ('mail', 'CACHE_FULL', 7)");

        // On the same store, code 10 returns metrics data here while 11 runs expiry below, so the
        // first argument selects the task.
        ClientMetricsData metrics = (ClientMetricsData) new MultiHandler(10, store).runDatabaseTask();

        assertEquals(Map.of("maps", Map.of("MESSAGE_TOO_OLD", 5L), "mail", Map.of("CACHE_FULL", 7L)), metrics.dropped);
        // One entry per log source: maps and mail.
        assertEquals(2, metrics.sources.size());
    }

    @Test
    public void expiryTaskDeletesOldEventsAndCountsThemAsDropped() {
        store.recordDrop(4, DropReason.MESSAGE_TOO_OLD, "a");
        // The cutoff is 100000 − 60000 = 40000. The events at 39999, 10 and 39999 are older and
        // go, 40000 stays because the boundary is inclusive, and 50000 stays.
        event("a", 39999L, "1");
        event("a", 10L, "2");
        event("b", 39999L, "3");
        event("a", 40000L, "4");
        event("b", 50000L, "5");

        // The task returns how many events it deleted, here 3.
        assertEquals(3, new MultiHandler(11, store).runDatabaseTask());

        assertEquals(2, count("SELECT COUNT(*) FROM events WHERE timestamp_ms >= 40000"));
        assertEquals(2, count("SELECT COUNT(*) FROM events"));
        // Expired events are added to the MESSAGE_TOO_OLD counts per transport: a had 4 and lost
        // 2, giving 6, while b gets 1.
        assertEquals(6, count("SELECT events_dropped_count FROM log_event_dropped WHERE log_source = 'a' AND reason = 'MESSAGE_TOO_OLD'"));
        assertEquals(1, count("SELECT events_dropped_count FROM log_event_dropped WHERE log_source = 'b'"));
    }

    @Test
    public void cleanupTaskClearsDropsAndStampsTheUpload() {
        store.recordDrop(4, DropReason.MESSAGE_TOO_OLD, "a");
        // The clock moves after the drop is recorded, which shows that the stamp comes from
        // cleanup time.
        now[0] = 7000L;

        new MultiHandler(12, new CleanupTask(store)).runDatabaseTask();

        assertEquals(0, count("SELECT COUNT(*) FROM log_event_dropped"));
        assertEquals(7000, count("SELECT last_metrics_upload_ms FROM global_log_event_state"));
        // The state table holds a single row after the stamp.
        assertEquals(1, count("SELECT COUNT(*) FROM global_log_event_state"));
    }

    @Test
    public void uploadTaskSendsEachContextAndRemovesWhatTheServerTook() throws Exception {
        event("a", 1L, "one");
        event("a", 2L, "two");
        event("b", 3L, "three");
        server.createContext("/log", exchange -> {
            String body = new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes(), StandardCharsets.UTF_8);
            bodies.add(body);
            // Answers 503 to the request for transport b and 200 otherwise, so only a's events
            // count as taken.
            exchange.sendResponseHeaders(body.contains("\"b\"") ? 503 : 200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        MessageChannel channel = new MessageChannel(0, false);
        channel.contents = store;
        // The key and batch are null because the upload task builds one batch per transport from
        // the store itself, as the recorded bodies show.
        channel.handler = new UploadRequest(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/log"), null, null, store, backend);

        new MultiHandler(0, channel).runDatabaseTask();

        // There is one request per transport, a first, each listing its events in insertion order
        // as encoded payload strings.
        assertEquals(List.of("{\"transport\":\"a\",\"events\":[\"b25l\",\"dHdv\"]}", "{\"transport\":\"b\",\"events\":[\"dGhyZWU=\"]}"), bodies);
        assertEquals(1, count("SELECT COUNT(*) FROM events WHERE transport_name = 'b'"));
        // a's two rows were removed after its 200, while b's row survives the 503.
        assertEquals(1, count("SELECT COUNT(*) FROM events"));
    }

    @Test
    public void sendUploadAnswersWhatTheServerSays() throws Exception {
        // The gzip and key fields in the recorded line show that the request was compressed and
        // that the key went in the X-Goog-Api-Key header.
        HttpResponse waited = send(serve("/wait", 200, "{\"nextRequestWaitMillis\":1234}", true), "key", List.of(new byte[]{1}));
        assertEquals(200, waited.code);
        assertEquals(1234L, waited.waitMillis);
        assertEquals("gzip key {\"transport\":\"a\",\"events\":[\"AQ==\"]}", bodies.get(0));

        assertEquals(55L, send(serve("/plain", 200, "{\"nextRequestWaitMillis\":55}", false), null, List.of()).waitMillis);
        assertEquals("gzip null {\"transport\":\"a\",\"events\":[]}", bodies.get(1));

        // A redirect exposes its Location header as redirect.
        HttpResponse moved = send(serve("/moved", 302, "", false, "Location", "http://127.0.0.1/new"), null, List.of());
        assertEquals(302, moved.code);
        assertEquals(new URL("http://127.0.0.1/new"), moved.redirect);

        HttpResponse busy = send(serve("/busy", 503, "", false), null, List.of());
        assertEquals(503, busy.code);
        assertNull(busy.redirect);
        // A 503 with no body and no Location leaves redirect null and waitMillis 0.
        assertEquals(0L, busy.waitMillis);
    }

    @Test
    public void sendUploadMapsWriteFailures() throws Exception {
        int closedPort;
        // Binds and then closes an ephemeral loopback port, so the connection attempt below finds
        // no listener.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // A failed connection comes back as code 500 rather than as an exception.
        assertEquals(500, send(new URL("http://127.0.0.1:" + closedPort + "/log"), null, List.of()).code);
        // A batch that cannot be written is reported as 400, even though the server would answer
        // 200.
        assertEquals(400, send(serve("/log", 200, "{}", false), null, List.of(new Object())).code);
    }
}
