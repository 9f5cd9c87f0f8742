package json;

import org.json.JSONObject;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.function.Function;

/**
 * Writes a value as JSON: strings, numbers, booleans, maps and lists as they are, any other class
 * through its object or value encoder, or else the fallback. With ignoreNulls, null fields are left
 * out of objects.
 */
public final class JsonValueWriter {
    public final Writer writer;
    private final Map<Class<?>, Function<Object, Object>> objectEncoders;
    private final Map<Class<?>, Function<Object, Object>> valueEncoders;
    private final Function<Object, Object> fallbackEncoder;
    private final boolean ignoreNulls;

    public JsonValueWriter(Writer writer, Map<Class<?>, Function<Object, Object>> objectEncoders, Map<Class<?>, Function<Object, Object>> valueEncoders,
            Function<Object, Object> fallbackEncoder, boolean ignoreNulls) {
        this.writer = writer;
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNulls = ignoreNulls;
    }

    public JsonValueWriter add(Object value) throws IOException {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            writer.write(String.valueOf(value));
        } else if (value instanceof String) {
            writer.write(JSONObject.quote((String) value));
        } else if (value instanceof Map) {
            String separator = "";
            writer.write('{');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() == null && ignoreNulls) {
                    continue;
                }
                writer.write(separator);
                add(String.valueOf(entry.getKey()));
                writer.write(':');
                add(entry.getValue());
                separator = ",";
            }
            writer.write('}');
        } else if (value instanceof Iterable) {
            String separator = "";
            writer.write('[');
            for (Object item : (Iterable<?>) value) {
                writer.write(separator);
                add(item);
                separator = ",";
            }
            writer.write(']');
        } else if (objectEncoders.containsKey(value.getClass())) {
            add((Map<?, ?>) objectEncoders.get(value.getClass()).apply(value));
        } else if (valueEncoders.containsKey(value.getClass())) {
            add(valueEncoders.get(value.getClass()).apply(value));
        } else {
            add(fallbackEncoder.apply(value));
        }
        return this;
    }

    /** Hands what was written on to the underlying writer. */
    public void finish() throws IOException {
        writer.flush();
    }
}
