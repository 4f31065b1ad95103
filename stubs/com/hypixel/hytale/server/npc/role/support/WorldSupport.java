// Stand-in for the game server: an NPC's view of the world; here its default attitude to players.
package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class WorldSupport {
    private static final ComponentType<EntityStore, WorldSupport> TYPE = new ComponentType<>("WorldSupport");

    private final Attitude defaultPlayerAttitude;

    public WorldSupport(Attitude defaultPlayerAttitude) {
        this.defaultPlayerAttitude = defaultPlayerAttitude;
    }

    public static ComponentType<EntityStore, WorldSupport> getComponentType() {
        return TYPE;
    }

    public Attitude getDefaultPlayerAttitude() {
        return defaultPlayerAttitude;
    }
}
