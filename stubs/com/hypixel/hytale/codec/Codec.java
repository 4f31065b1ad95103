// Stand-in for the game server: turns the text of one event field into its value.
package com.hypixel.hytale.codec;

public interface Codec<T> {
    Codec<String> STRING = raw -> raw;

    T decode(String raw);
}
