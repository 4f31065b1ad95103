// Stand-in for the game server: the component that marks an entity as an NPC.
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class NPCEntity {
    private static final ComponentType<EntityStore, NPCEntity> TYPE = new ComponentType<>("NPCEntity");

    public static ComponentType<EntityStore, NPCEntity> getComponentType() {
        return TYPE;
    }
}
