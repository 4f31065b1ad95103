// Stand-in for the game server: what makes a world's map; it hands out the tile generator.
package com.hypixel.hytale.server.core.universe.world.worldmap.provider;

import com.hypixel.hytale.server.core.universe.world.worldmap.IWorldMap;

public interface IWorldMapProvider {
    /** The tile generator, or null when the world has no map. */
    IWorldMap getGenerator();
}
