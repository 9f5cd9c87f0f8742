package mapping;

import android.database.Cursor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import builders.MessageChannel;
import metrics.ClientMetricsData;
import persistence.EventStore;

/**
 * Turns a cursor into a result; kind picks how. Kind 4 reads log_event_dropped rows (log_source,
 * reason, events_dropped_count) into the map and the builder's list of sources.
 */
public final class CursorMapper {
    private final HashMap map;
    private final MessageChannel builder;
    private final int kind;

    public CursorMapper(EventStore store, HashMap map, MessageChannel builder, int kind) {
        this.map = map;
        this.builder = builder;
        this.kind = kind;
    }

    public Object map(Cursor cursor) {
        if (kind != 4) {
            throw new IllegalStateException("Unknown cursor mapper " + kind);
        }
        List<String> sources = (List<String>) builder.contents;
        while (cursor.moveToNext()) {
            String source = cursor.getString(0);
            Map<String, Long> reasons = (Map<String, Long>) map.get(source);
            if (reasons == null) {
                reasons = new HashMap<>();
                map.put(source, reasons);
                sources.add(source);
            }
            reasons.merge(cursor.getString(1), cursor.getLong(2), Long::sum);
        }
        return new ClientMetricsData(sources, map);
    }
}
