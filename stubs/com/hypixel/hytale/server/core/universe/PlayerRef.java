// Stand-in for the game server: a connected player: UUID, name and the connection to its client.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

public final class PlayerRef {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>("PlayerRef");

    private final UUID uuid;
    private final PacketHandler packetHandler;

    public PlayerRef(UUID uuid, PacketHandler packetHandler) {
        this.uuid = uuid;
        this.packetHandler = packetHandler;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }
}
