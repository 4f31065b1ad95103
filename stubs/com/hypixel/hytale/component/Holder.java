// Stand-in for the game server: the components of one entity, keyed by their type.
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Holder<ECS> {
    private final Map<ComponentType<ECS, ?>, Object> components = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getComponent(ComponentType<ECS, T> type) {
        return (T) components.get(type);
    }

    public <T> Holder<ECS> addComponent(ComponentType<ECS, T> type, T component) {
        components.put(type, component);
        return this;
    }
}
