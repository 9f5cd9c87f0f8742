package persistence;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import contexts.SendContext;
import functions.StoreQuery;
import mapping.CursorMapper;
import metrics.DropReason;

/**
 * The SQLite store of the events that wait for upload, the counts of events dropped per log source
 * and reason, and the time of the last metrics upload. It creates its own schema.
 */
public final class EventStore {
    /** Tells the store's time in milliseconds. */
    public interface Clock {
        long now();
    }

    /** How long an event may wait before it expires. */
    public static final class Config {
        public final long maxAgeMs;

        public Config(long maxAgeMs) {
            this.maxAgeMs = maxAgeMs;
        }
    }

    public final Clock clock;
    public final Config config;
    private final SQLiteDatabase database;

    public EventStore(File file, Clock clock, Config config) {
        this.clock = clock;
        this.config = config;
        database = SQLiteDatabase.openOrCreateDatabase(file, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS events (_id INTEGER PRIMARY KEY, transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL, payload BLOB NOT NULL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS log_event_dropped (log_source TEXT NOT NULL, reason TEXT NOT NULL, events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))");
        database.execSQL("CREATE TABLE IF NOT EXISTS global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)");
        database.execSQL("INSERT INTO global_log_event_state SELECT ? WHERE NOT EXISTS (SELECT 1 FROM global_log_event_state)",
                new Object[]{clock.now()});
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /** Adds count to the events dropped for that log source and reason. */
    public void recordDrop(int count, DropReason reason, String transportName) {
        database.execSQL("INSERT OR IGNORE INTO log_event_dropped (log_source, reason, events_dropped_count) VALUES (?, ?, 0)",
                new Object[]{transportName, reason.name()});
        database.execSQL("UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source = ? AND reason = ?",
                new Object[]{count, transportName, reason.name()});
    }

    /** Kind 16: the send contexts that have events waiting. */
    public Object query(StoreQuery query) {
        if (query.kind != 16) {
            throw new IllegalArgumentException("Unknown store query " + query.kind);
        }
        List<SendContext> contexts = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("SELECT DISTINCT transport_name FROM events ORDER BY transport_name", new String[0])) {
            while (cursor.moveToNext()) {
                contexts.add(new SendContext(cursor.getString(0)));
            }
        }
        return contexts;
    }

    /** Maps the cursor, then closes it. */
    public static Object withCursor(Cursor cursor, CursorMapper mapper) {
        try {
            return mapper.map(cursor);
        } finally {
            cursor.close();
        }
    }
}
