// Stand-in for the game server: an entity store that holds each entity's components.
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public final class Store<ECS> {
    private final List<Ref<ECS>> entities = new CopyOnWriteArrayList<>();

    public Ref<ECS> addEntity(Holder<ECS> holder) {
        Ref<ECS> ref = new Ref<>(holder);
        entities.add(ref);
        return ref;
    }

    public void removeEntity(Ref<ECS> ref) {
        ref.valid = false;
        entities.remove(ref);
    }

    public Holder<ECS> getHolder(Ref<ECS> ref) {
        return ref != null && ref.valid ? ref.holder : null;
    }

    public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Holder<ECS> holder = getHolder(ref);
        return holder == null ? null : holder.getComponent(type);
    }

    /** Visits every entity that holds {@code type}, as one chunk. */
    public void forEachChunk(ComponentType<ECS, ?> type,
                             BiConsumer<ArchetypeChunk<ECS>, CommandBuffer<ECS>> consumer) {
        List<Holder<ECS>> matching = new ArrayList<>();
        for (Ref<ECS> ref : entities) {
            if (ref.holder.getComponent(type) != null) matching.add(ref.holder);
        }
        consumer.accept(new ArchetypeChunk<>(matching), new CommandBuffer<>());
    }
}
