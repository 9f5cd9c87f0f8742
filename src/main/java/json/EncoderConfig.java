package json;

import java.util.Map;
import java.util.function.Function;

/**
 * The encoders of a JsonValueWriter: per class an object encoder that gives the object's fields as
 * a Map, or a value encoder that gives a plain value; the fallback takes any other class.
 */
public final class EncoderConfig {
    public final Map<Class<?>, Function<Object, Object>> objectEncoders;
    public final Map<Class<?>, Function<Object, Object>> valueEncoders;
    public final Function<Object, Object> fallbackEncoder;
    public final boolean ignoreNulls;

    public EncoderConfig(Map<Class<?>, Function<Object, Object>> objectEncoders, Map<Class<?>, Function<Object, Object>> valueEncoders,
            Function<Object, Object> fallbackEncoder, boolean ignoreNulls) {
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNulls = ignoreNulls;
    }
}
