// Stand-in for the game server: an entity's stats, by stat type index.
package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class EntityStatMap {
    private static final ComponentType<EntityStore, EntityStatMap> TYPE = new ComponentType<>("EntityStatMap");

    private final Map<Integer, EntityStatValue> values = new ConcurrentHashMap<>();

    public static ComponentType<EntityStore, EntityStatMap> getComponentType() {
        return TYPE;
    }

    public EntityStatValue get(int index) {
        return values.get(index);
    }

    public void put(int index, EntityStatValue value) {
        values.put(index, value);
    }
}
