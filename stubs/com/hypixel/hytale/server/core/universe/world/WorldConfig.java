// Stand-in for the game server: a world's configuration; here only its map provider.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.universe.world.worldmap.provider.IWorldMapProvider;

public final class WorldConfig {
    private final IWorldMapProvider worldMapProvider;

    public WorldConfig(IWorldMapProvider worldMapProvider) {
        this.worldMapProvider = worldMapProvider;
    }

    public IWorldMapProvider getWorldMapProvider() {
        return worldMapProvider;
    }
}
