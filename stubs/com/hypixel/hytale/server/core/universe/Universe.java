// Stand-in for the game server: all worlds, by name, and the players online.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Universe {
    private static volatile Universe instance = new Universe();

    private final Map<String, World> worlds = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, PlayerRef> players = new ConcurrentHashMap<>();

    public static Universe get() {
        return instance;
    }

    /** A fresh, empty universe for a new server. */
    public static Universe reset() {
        instance = new Universe();
        return instance;
    }

    public Map<String, World> getWorlds() {
        synchronized (worlds) {
            return new LinkedHashMap<>(worlds);
        }
    }

    public void addWorld(World world) {
        worlds.put(world.getName(), world);
    }

    public PlayerRef getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    public void addPlayer(PlayerRef player) {
        players.put(player.getUuid(), player);
    }

    public void removePlayer(UUID uuid) {
        players.remove(uuid);
    }
}
