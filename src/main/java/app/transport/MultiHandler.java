/*
 * Bundles many unrelated single-method callbacks into one class: the int kind picks a branch, and
 * payload is cast to whatever that branch needs, so a wrong pairing fails only at run time. Player
 * and stats events are forwarded to a listener or added into a tracker, database tasks run SQL
 * against an EventStore inside transactions, and a method-channel handler answers app-info and
 * package-install calls. The remaining methods build track candidates, unpack key-event replies,
 * apply frame offsets, encode cue batches, match view classes and post a gzipped JSON upload over
 * HttpURLConnection. Both fields are final, so one instance can serve repeated calls of its
 * branch.
 */
package app.transport;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import logging.TransportLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import media.DeviceDetails;
import media.FormatInfo;
import media.PlaybackSettings;
import media.PlayerListener;
import media.PlayerSnapshot;
import media.TrackSet;

import org.json.JSONException;
import org.json.JSONObject;

import collect.BuiltList;
import collect.FrozenList;
import collect.FrozenListBuilder;

import analytics.EventMoment;
import analytics.StatsTracker;
import builders.MessageChannel;
import cct.CctBackend;
import channel.CallHandler;
import channel.ChannelCall;
import channel.ReplyHandler;
import config.EncoderHolder;
import contexts.SendContext;
import cues.CueSet;
import encoders.EncodingFailure;
import encoding.CueEncoder;
import exo.DecoderStats;
import exo.PlayerComponent;
import frames.FrameCallback;
import frames.FrameSink;
import frames.ViewFilter;
import functions.StoreQuery;
import host.ChannelHolder;
import http.HttpResponse;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import json.EncoderConfig;
import json.JsonValueWriter;
import keyevent.KeyEventResponse;
import layout.Offsets;
import loading.LoadInfo;
import mapping.CursorMapper;
import metrics.ClientMetricsData;
import metrics.DropReason;
import persistence.EventStore;
import proto.BatchRequest;
import proto.LogResponse;
import result.ResultCallback;
import retry.ResultFunction;
import scheduling.CleanupTask;
import selection.CandidateFactory;
import selection.SelectorParams;
import selection.TrackCandidate;
import source.MediaLoad;
import subtitle.CueSink;
import subtitle.EncodedSample;
import subtitle.TimedCueBatch;
import sync.GuardedTask;
import util.ListenerEvent;

/**
 * Small callback object whose behaviour is chosen by {@code kind}; the meaning of {@code payload}
 * depends on that kind.
 */
public final class MultiHandler implements ListenerEvent, CallHandler, ResultFunction, GuardedTask, CandidateFactory, ReplyHandler, FrameCallback, ViewFilter {
    /**
     * Selects the branch in handle, runDatabaseTask and accept. In report, 0 means leading offsets
     * and any other value means trailing ones. The other methods ignore it.
     */
    public final int kind;
    /**
     * Cast to a type fixed by the method and kind in use. A mismatch throws ClassCastException at
     * the cast, and a null payload throws NullPointerException wherever the branch dereferences
     * it.
     */
    public final Object payload;

    /**
     * Stores both values as given; nothing checks that the kind matches the payload type.
     */
    public MultiHandler(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * Kinds 19 to 24 forward the payload to a PlayerListener, and 26 to 28 update a StatsTracker.
     * Any other kind, 25 included, returns without touching target. Kind 22 forwards the snapshot
     * its component's player holds at call time, not one captured at construction.
     */
    @Override
    public void handle(Object target) {
        switch (this.kind) {
            case 19:
                {
                    PlayerSnapshot snapshot = (PlayerSnapshot) this.payload;
                    ((PlayerListener) target).onSnapshot(snapshot);
                    return;
                }
            case 20:
                {
                    DeviceDetails details = (DeviceDetails) this.payload;
                    ((PlayerListener) target).onDeviceDetails(details);
                    return;
                }
            case 21:
                {
                    CueSet cueSet = (CueSet) this.payload;
                    ((PlayerListener) target).onCueSet(cueSet);
                    return;
                }
            case 22:
                {
                    PlayerComponent component = (PlayerComponent) this.payload;
                    ((PlayerListener) target).onSnapshot(component.player.snapshot);
                    return;
                }
            case 23:
                {
                    PlaybackSettings settings = (PlaybackSettings) this.payload;
                    ((PlayerListener) target).onPlaybackSettings(settings);
                    return;
                }
            case 24:
                {
                    List cues = (List) this.payload;
                    ((PlayerListener) target).onCueList(cues);
                    return;
                }
            case 26:
                {
                    // Overwrites the previous value, so only the latest format is kept.
                    FormatInfo format = (FormatInfo) this.payload;
                    ((StatsTracker) target).format = format;
                    return;
                }
            case 27:
                {
                    DecoderStats stats = (DecoderStats) this.payload;
                    StatsTracker tracker = (StatsTracker) target;
                    // Adds rather than replaces, so totals grow across events; e.g. totals of 3
                    // dropped and 1 skipped plus stats of 2 and 0 give 5 and 1.
                    tracker.droppedTotal += stats.droppedCount;
                    tracker.skippedTotal += stats.skippedCount;
                    return;
                }
            case 28:
                {
                    MediaLoad load = (MediaLoad) this.payload;
                    StatsTracker tracker = (StatsTracker) target;
                    // Overwrites, so the tracker keeps only the latest load's dataType.
                    tracker.dataType = load.dataType;
                    return;
                }
            default:
                // Nothing is recorded for this event.
                return;
        }
    }

    /**
     * Kind 10 reads dropped-event counts into a ClientMetricsData, 11 purges expired events and
     * returns the number of rows deleted, and 12 clears dropped counts and stamps the upload time.
     * Any other kind re-sends stored events. Cases 10 to 12 each run in a transaction that is
     * committed only if no exception escapes.
     */
    @Override
    public Object runDatabaseTask() {
        switch (this.kind) {
            case 10:
                {
                    EventStore store = (EventStore) this.payload;
                    // The builder and map start empty on every call and go to the CursorMapper
                    // below with the store, so nothing carries over between runs.
                    MessageChannel builder = new MessageChannel(6, false);
                    builder.owner = null;
                    builder.contents = new ArrayList<>();
                    builder.handler = null;
                    builder.label = "";
                    HashMap map = new HashMap<>();
                    SQLiteDatabase database = store.getDatabase();
                    database.beginTransaction();
                    ClientMetricsData metrics;
                    try {
                        metrics = (ClientMetricsData) EventStore.withCursor(database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                                new String[0]), new CursorMapper(store, map, builder, 4));
                        // Reached only if withCursor returns. If it throws, endTransaction rolls
                        // back and the exception propagates without a result.
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                    return metrics;
                }
            case 11:
                {
                    EventStore store = (EventStore) this.payload;
                    // Rows strictly older than now minus maxAgeMs expire; e.g. now 1,000,000 and
                    // maxAgeMs 600,000 give a cutoff of 400,000, so a row at 399,999 goes and one
                    // at 400,000 stays.
                    long cutoff = store.clock.now() - store.config.maxAgeMs;
                    SQLiteDatabase database = store.getDatabase();
                    database.beginTransaction();
                    int deleted;
                    try {
                        String[] args = {String.valueOf(cutoff)};
                        // Counts are taken per transport before the delete so that each expired
                        // row is recorded as a MESSAGE_TOO_OLD drop; deleting first would leave
                        // nothing to count.
                        Cursor cursor = database.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                                args);
                        try {
                            while (cursor.moveToNext()) {
                                int count = cursor.getInt(0);
                                String transportName = cursor.getString(1);
                                store.recordDrop(count, DropReason.MESSAGE_TOO_OLD, transportName);
                            }
                        } finally {
                            // Closed in finally so that a failing recordDrop doesn't leave the
                            // cursor open while the transaction unwinds.
                            cursor.close();
                        }
                        // The same args are reused, so the delete applies the cutoff that was
                        // counted, inside the same transaction. This keeps the recorded drops and
                        // the deleted rows in step.
                        deleted = database.delete("events", "timestamp_ms < ?", args);
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                    return deleted;
                }
            case 12:
                {
                    EventStore store = ((CleanupTask) this.payload).store;
                    SQLiteDatabase database = store.getDatabase();
                    database.beginTransaction();
                    try {
                        // Both statements share one transaction, so the dropped counts are never
                        // cleared without the upload time also being updated.
                        database.compileStatement("DELETE FROM log_event_dropped").execute();
                        database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.now())
                                .execute();
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                    return null;
                }
            default:
                {
                    // The payload's contents holds the EventStore and its handler the
                    // UploadRequest. Each SendContext the query returns is passed to upload with 1
                    // and false.
                    MessageChannel channel = (MessageChannel) this.payload;
                    for (SendContext context : (Iterable<SendContext>) ((EventStore) channel.contents).query(new StoreQuery(16))) {
                        ((UploadRequest) channel.handler).upload(context, 1, false);
                    }
                    return null;
                }
        }
    }

    /**
     * Replies to calls using holder.activity as the context. getAppInfo and installDirectApk
     * answer through result.success, and any other method name gets notImplemented.
     */
    @Override
    public void onMethodCall(ChannelCall call, ResultCallback result) {
        ChannelHolder holder = (ChannelHolder) this.payload;
        Context context = holder.activity;
        String method = call.method;
        if (Intrinsics.areEqual(method, "getAppInfo")) {
            HashMap map = new HashMap<>();
            map.put("channel", "direct");
            map.put("applicationid", "com.example.app.direct");
            map.put("version", "1.1.0");
            map.put("build", 22);
            // Below API 26 caninstall is true without asking the package manager, since
            // canRequestPackageInstalls only exists from 26. From 26 on, it reflects this app's
            // install permission.
            int sdk = Build.VERSION.SDK_INT;
            map.put("sdk", sdk);
            map.put("caninstall", sdk < 26 || context.getPackageManager().canRequestPackageInstalls());
            result.success(map);
            return;
        }
        // Checks run in a fixed order and the first failure decides the single status:
        // invalidfile, invalidmetadata, invalidpackage, invalidbuild, invalidsignature, then
        // permission, otherwise installing.
        if (Intrinsics.areEqual(method, "installDirectApk")) {
            String path = (String) call.argument("path");
            String applicationId = "";
            if (path == null) {
                path = "";
            }
            // A missing applicationid stays empty, so the metadata check below reports
            // invalidmetadata instead of throwing.
            String requestedId = (String) call.argument("applicationid");
            if (requestedId != null) {
                applicationId = requestedId;
            }
            Object buildArgument = call.argument("build");
            Number number;
            if (buildArgument instanceof Number) {
                number = (Number) buildArgument;
            } else {
                number = null;
            }
            long build;
            // A build that isn't a Number, e.g. the string "23", becomes 0 and later fails the
            // build > 22 check.
            if (number != null) {
                build = number.longValue();
            } else {
                build = 0L;
            }
            HashMap map = new HashMap<>();
            try {
                File file = new File(path);
                // Both paths are canonicalized, so ".." segments and symlinks are resolved before
                // the prefix test. The trailing separator stops a sibling such as updatesX from
                // matching updates.
                File updatesDir = new File(context.getCacheDir(), "updates").getCanonicalFile();
                File canonicalFile = file.getCanonicalFile();
                String updatesPrefix = updatesDir.getPath() + File.separator;
                String canonicalPath = canonicalFile.getPath();
                // Only non-empty files inside the cache "updates" folder are accepted.
                if (StringsKt.startsWith(canonicalPath, updatesPrefix, false) && canonicalFile.isFile() && canonicalFile.length() > 0L) {
                    // The declared build must exceed 22, the value getAppInfo reports; e.g. 23
                    // passes, while 22 gives invalidmetadata.
                    if (applicationId.equals("com.example.app.direct") && build > 22L) {
                        int sdk = Build.VERSION.SDK_INT;
                        // API 28 added GET_SIGNING_CERTIFICATES and long version codes. Older
                        // devices use GET_SIGNATURES and the int versionCode.
                        int flags = sdk >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
                        PackageInfo archiveInfo = context.getPackageManager()
                                .getPackageArchiveInfo(canonicalFile.getAbsolutePath(), flags);
                        // getPackageArchiveInfo returns null for a file it can't parse as a
                        // package; that case and a different package name both give
                        // invalidpackage.
                        if (archiveInfo != null
                                && Intrinsics.areEqual(archiveInfo.packageName, "com.example.app.direct")) {
                            long archiveBuild;
                            if (sdk >= 28) {
                                archiveBuild = archiveInfo.getLongVersionCode();
                            } else {
                                archiveBuild = archiveInfo.versionCode;
                            }
                            // The archive's own version must equal the declared build, not just
                            // exceed 22. On a mismatch the real value is returned; e.g. declared
                            // 24 with archive 23 gives invalidbuild and archivebuild 23.
                            if (archiveBuild == build && archiveBuild > 22L) {
                                // The holder's signature check runs only after the package and
                                // build match, so invalidsignature is reported only for archives
                                // that passed those checks.
                                if (!holder.hasTrustedSignature(archiveInfo)) {
                                    map.put("status", "invalidsignature");
                                } else if (sdk >= 26 && !context.getPackageManager().canRequestPackageInstalls()) {
                                    // Opens this package's unknown-sources settings screen and
                                    // ends with status permission. Nothing is installed, so the
                                    // caller has to call again once the permission is granted.
                                    context.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                            Uri.parse("package:com.example.app.direct")));
                                    map.put("status", "permission");
                                } else {
                                    // The installer receives a content URI with a read grant
                                    // rather than a file path into the app's cache.
                                    Uri uri = FileProvider.getUriForFile(context, "com.example.app.direct.updateprovider", canonicalFile);
                                    Intent intent = new Intent("android.intent.action.VIEW");
                                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(intent);
                                    map.put("status", "installing");
                                }
                            } else {
                                map.put("status", "invalidbuild");
                                map.put("archivebuild", archiveBuild);
                            }
                        } else {
                            map.put("status", "invalidpackage");
                        }
                    } else {
                        map.put("status", "invalidmetadata");
                    }
                } else {
                    map.put("status", "invalidfile");
                }
            } catch (Exception e) {
                // Any exception, such as an IOException from getCanonicalFile or one from
                // FileProvider or startActivity, becomes status failed plus the exception's simple
                // class name. The caller still gets a reply.
                map.put("status", "failed");
                map.put("message", e.getClass().getSimpleName());
            }
            result.success(map);
            return;
        }
        result.notImplemented();
    }

    /**
     * Returns an immutable list with one TrackCandidate per track, indices 0 to group.size - 1,
     * each with the shared params and its own support entry. support needs at least group.size
     * entries or an ArrayIndexOutOfBoundsException is thrown, and an empty group yields an empty
     * list.
     */
    @Override
    public BuiltList buildGroup(int index, TrackSet group, int[] support) {
        SelectorParams params = (SelectorParams) this.payload;
        FrozenListBuilder builder = FrozenList.builder();
        for (int i = 0; i < group.size; i++) {
            builder.add(new TrackCandidate(index, group, i, params, support[i]));
        }
        return builder.build();
    }

    @Override
    public void onMessageReply(Object reply) {
        // The payload is another MultiHandler whose own payload is the KeyEventResponse to notify.
        MultiHandler handler = (MultiHandler) this.payload;
        boolean handled = false;
        // A null reply, or one whose handled field is missing or can't be read as a boolean,
        // counts as unhandled (false); the JSON error is logged and onHandled still runs.
        if (reply != null) {
            try {
                handled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventResponse) handler.payload).onHandled(handled);
    }

    /**
     * Applies the offsets in state.positions at the given position, trailing for any nonzero kind
     * and leading for kind 0.
     */
    @Override
    public void report(long position, FrameSink sink) {
        PositionState state = (PositionState) this.payload;
        if (this.kind != 0) {
            Offsets.applyTrailing(position, sink, state.positions);
        } else {
            Offsets.applyLeading(position, sink, state.positions);
        }
    }

    /**
     * Kind 16 encodes each cue batch, stores the sample in sink.samples and outputs it only when
     * it is still due. Any other kind appends the raw batch to the FrozenListBuilder payload.
     */
    @Override
    public void accept(Object item) {
        switch (this.kind) {
            case 16:
                CueSink sink = (CueSink) this.payload;
                TimedCueBatch batch = (TimedCueBatch) item;
                long startUs = batch.startUs;
                FrozenList cues = batch.cues;
                byte[] encoded = CueEncoder.encode(batch.durationUs, cues);
                EncodedSample sample = new EncodedSample(startUs, encoded);
                sink.samples.add(sample);
                long outputStartUs = sink.outputStartUs;
                // Output happens when outputStartUs holds the sentinel -9223372036854775807 or the
                // batch ends at or after it; e.g. with 5,000,000, a batch ending at 4,999,999 is
                // only stored, while one ending at 5,000,000 is also output.
                if (outputStartUs == -9223372036854775807L || batch.endUs >= outputStartUs) {
                    sink.output(sample);
                }
                return;
            default:
                ((FrozenListBuilder) this.payload).add((TimedCueBatch) item);
                return;
        }
    }

    /**
     * True when the view is an instance of any class in the payload array, subclasses included. An
     * empty array, or a null view (which isInstance rejects), gives false.
     */
    @Override
    public boolean isInstanceOfAny(View view) {
        for (Class type : (Class[]) this.payload) {
            if (type.isInstance(view)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts the gzipped JSON batch. Returns 500 when the connection can't be opened and 400 when
     * the request can't be written; redirects carry the Location header.
     */
    public HttpResponse sendUpload(UploadRequest request) throws IOException {
        // The read timeout and JSON encoder setup come from the backend payload; the connect
        // timeout is fixed at 30 seconds.
        CctBackend backend = (CctBackend) this.payload;
        URL url = request.url;
        String tag = TransportLog.tag("CctTransportBackend");
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format("Making request to: %s", url));
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(backend.readTimeout);
        connection.setDoOutput(true);
        // Redirects aren't followed, so a 301, 302 or 307 comes back to the caller rather than
        // being re-posted automatically.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("User-Agent", "datatransport/3.1.8 android/");
        connection.setRequestProperty("Content-Encoding", "gzip");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        String apiKey = request.apiKey;
        // The key header is sent only when the request carries one.
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey);
        }
        try {
            OutputStream connectionStream = connection.getOutputStream();
            try {
                // The JSON is gzipped as it is written, matching the Content-Encoding header.
                // Closing the gzip stream writes its trailer, without which the body can't be
                // decompressed.
                GZIPOutputStream gzipStream = new GZIPOutputStream(connectionStream);
                try {
                    EncoderHolder encoderHolder = backend.encoderHolder;
                    BatchRequest body = request.body;
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(gzipStream));
                    EncoderConfig encoderConfig = encoderHolder.config;
                    JsonValueWriter jsonWriter = new JsonValueWriter(bufferedWriter, encoderConfig.objectEncoders, encoderConfig.valueEncoders, encoderConfig.fallbackEncoder, encoderConfig.ignoreNulls);
                    jsonWriter.add(body);
                    jsonWriter.finish();
                    // Flushing pushes the buffered JSON into the gzip stream before it is closed.
                    jsonWriter.writer.flush();
                } catch (Throwable th) {
                    try {
                        gzipStream.close();
                    } catch (Throwable closeError) {
                        th.addSuppressed(closeError);
                    }
                    throw th;
                }
                gzipStream.close();
            } catch (Throwable th) {
                if (connectionStream != null) {
                    try {
                        connectionStream.close();
                    } catch (Throwable closeError) {
                        th.addSuppressed(closeError);
                    }
                }
                throw th;
            }
            if (connectionStream != null) {
                connectionStream.close();
            }
        } catch (ConnectException | UnknownHostException e) {
            // getOutputStream connects implicitly, so unknown-host and refused connections surface
            // here. They must be caught before the broader IOException case, which would turn them
            // into 400.
            TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", e);
            return new HttpResponse(500, null, 0L);
        } catch (EncodingFailure | IOException e) {
            TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", e);
            return new HttpResponse(400, null, 0L);
        }
        // From here on, an IOException isn't caught and propagates to the caller.
        int responseCode = connection.getResponseCode();
        String statusTag = TransportLog.tag("CctTransportBackend");
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode));
        }
        TransportLog.debug("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"));
        TransportLog.debug("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"));
        // Only a 200 body is read. Any other non-redirect code returns just the code with a zero
        // wait.
        if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
            if (responseCode != 200) {
                return new HttpResponse(responseCode, null, 0L);
            }
            InputStream inputStream = connection.getInputStream();
            HttpResponse response;
            try {
                // The body is unzipped only when the server says it is gzipped; otherwise the
                // stream is read as is.
                InputStream bodyStream = "gzip".equals(connection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(inputStream) : inputStream;
                try {
                    // Only waitMillis from the parsed reply is kept in the response.
                    long waitMillis = LogResponse.parse(new BufferedReader(new InputStreamReader(bodyStream))).waitMillis;
                    response = new HttpResponse(responseCode, null, waitMillis);
                } catch (Throwable th) {
                    if (bodyStream != null) {
                        try {
                            bodyStream.close();
                        } catch (Throwable closeError) {
                            th.addSuppressed(closeError);
                        }
                    }
                    throw th;
                }
                if (bodyStream != null) {
                    bodyStream.close();
                }
            } catch (Throwable th) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Throwable closeError) {
                        th.addSuppressed(closeError);
                    }
                }
                throw th;
            }
            if (inputStream != null) {
                inputStream.close();
            }
            return response;
        }
        // Redirects return the Location header's URL with a zero wait.
        return new HttpResponse(responseCode, new URL(connection.getHeaderField("Location")), 0L);
    }

    /**
     * Same as the two-argument constructor with the arguments in another order, so the same kind
     * and payload behave identically.
     */
    public MultiHandler(EventMoment eventTime, Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * Always sets kind 29; handle has no case for it and returns without acting.
     */
    public MultiHandler(EventMoment eventTime, Object payload, long value) {
        this.kind = 29;
        this.payload = payload;
    }

    /**
     * Sets kind 28 with the load as payload, so handle copies load.dataType into the target
     * StatsTracker.
     */
    public MultiHandler(EventMoment eventTime, LoadInfo loadInfo, MediaLoad load, IOException error, boolean cancelled) {
        this.kind = 28;
        this.payload = load;
    }
}
