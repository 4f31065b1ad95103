// Stand-in for the game server: the map provider of a world whose map is turned off.
package com.hypixel.hytale.server.core.universe.world.worldmap.provider;

import com.hypixel.hytale.server.core.universe.world.worldmap.IWorldMap;

public final class DisabledWorldMapProvider implements IWorldMapProvider {
    @Override
    public IWorldMap getGenerator() {
        return null;
    }
}
