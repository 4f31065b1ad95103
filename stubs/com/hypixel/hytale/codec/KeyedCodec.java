// Stand-in for the game server: a codec bound to the key its value is read from.
package com.hypixel.hytale.codec;

import java.util.Map;

public final class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;
    private final boolean required;

    public KeyedCodec(String key, Codec<T> codec, boolean required) {
        this.key = key;
        this.codec = codec;
        this.required = required;
    }

    /** The decoded value under the key, or null when it is absent and optional. */
    public T decode(Map<String, String> data) {
        String raw = data.get(key);
        if (raw == null) {
            if (required) throw new IllegalArgumentException("missing " + key);
            return null;
        }
        return codec.decode(raw);
    }
}
