package app.transport;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import cct.CctBackend;
import contexts.SendContext;
import http.HttpResponse;
import logging.TransportLog;
import persistence.EventStore;
import proto.BatchRequest;

/**
 * An upload to the CCT backend: the URL and api key that it goes to, and the body that it carries.
 * The URL is the uploader's setting.
 */
public final class UploadRequest {
    public final URL url;
    public final String apiKey;
    public final BatchRequest body;
    private final EventStore store;
    private final CctBackend backend;

    public UploadRequest(URL url, String apiKey, BatchRequest body, EventStore store, CctBackend backend) {
        this.url = url;
        this.apiKey = apiKey;
        this.body = body;
        this.store = store;
        this.backend = backend;
    }

    /**
     * Sends the context's waiting events as one BatchRequest and removes them once the server
     * answers 200; otherwise they wait for the next upload. The attempt number and the force flag
     * belong to the scheduler and do not change what is sent.
     */
    public void upload(SendContext context, int attempt, boolean force) {
        SQLiteDatabase database = store.getDatabase();
        List<byte[]> payloads = new ArrayList<>();
        long lastId = 0L;
        try (Cursor cursor = database.rawQuery("SELECT _id, payload FROM events WHERE transport_name = ? ORDER BY _id",
                new String[]{context.transportName})) {
            while (cursor.moveToNext()) {
                lastId = cursor.getLong(0);
                payloads.add(cursor.getBlob(1));
            }
        }
        UploadRequest request = new UploadRequest(url, apiKey, new BatchRequest(context.transportName, payloads), store, backend);
        try {
            HttpResponse response = new MultiHandler(0, backend).sendUpload(request);
            if (response.code == 200) {
                database.delete("events", "transport_name = ? AND _id <= ?", new String[]{context.transportName, String.valueOf(lastId)});
            }
        } catch (IOException e) {
            TransportLog.error("CctTransportBackend", "Upload failed, the events wait for the next one", e);
        }
    }
}
