// Stand-in for the game server: the entities an NPC has marked, by slot name (such as "LockedTarget").
package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MarkedEntitySupport {
    private static final ComponentType<EntityStore, MarkedEntitySupport> TYPE =
            new ComponentType<>("MarkedEntitySupport");

    private final Map<String, Ref<EntityStore>> marked = new ConcurrentHashMap<>();

    public static ComponentType<EntityStore, MarkedEntitySupport> getComponentType() {
        return TYPE;
    }

    public Ref<EntityStore> getMarkedEntityRef(String slot) {
        return marked.get(slot);
    }

    public void setMarkedEntityRef(String slot, Ref<EntityStore> ref) {
        marked.put(slot, ref);
    }
}
