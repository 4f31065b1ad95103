// Stand-in for the game server: a run of entities that a store hands to a visitor.
package com.hypixel.hytale.component;

import java.util.List;

public final class ArchetypeChunk<ECS> {
    private final List<Holder<ECS>> entities;

    ArchetypeChunk(List<Holder<ECS>> entities) {
        this.entities = entities;
    }

    public int size() {
        return entities.size();
    }

    public <T> T getComponent(int index, ComponentType<ECS, T> type) {
        return entities.get(index).getComponent(type);
    }
}
