// Stand-in for the game server: the key/value data that a page binding sends back when it fires.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.Map;

public record EventData(Map<String, String> values) {
    public static EventData of(String key, String value) {
        return new EventData(Map.of(key, value));
    }
}
