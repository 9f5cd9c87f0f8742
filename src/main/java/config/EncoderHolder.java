package config;

import json.EncoderConfig;

/** Holds the encoder configuration that a backend writes its requests with. */
public final class EncoderHolder {
    public final EncoderConfig config;

    public EncoderHolder(EncoderConfig config) {
        this.config = config;
    }
}
