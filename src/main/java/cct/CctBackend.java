package cct;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import config.EncoderHolder;
import encoders.EncodingFailure;
import json.EncoderConfig;
import proto.BatchRequest;

/** The CCT upload backend: its read timeout and the encoders that write a BatchRequest as JSON. */
public final class CctBackend {
    public final int readTimeout;
    public final EncoderHolder encoderHolder;

    public CctBackend(int readTimeout) {
        this.readTimeout = readTimeout;
        Map<Class<?>, Function<Object, Object>> objectEncoders = Map.of(BatchRequest.class, value -> {
            BatchRequest request = (BatchRequest) value;
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("transport", request.transportName);
            fields.put("events", request.events);
            return fields;
        });
        Map<Class<?>, Function<Object, Object>> valueEncoders = Map.of(byte[].class,
                value -> Base64.getEncoder().encodeToString((byte[]) value));
        Function<Object, Object> fallbackEncoder = value -> {
            throw new EncodingFailure("No encoder for " + value.getClass().getName());
        };
        encoderHolder = new EncoderHolder(new EncoderConfig(objectEncoders, valueEncoders, fallbackEncoder, true));
    }
}
