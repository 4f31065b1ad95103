// Stand-in for the game server: generates the map image of one 32x32 tile.
package com.hypixel.hytale.server.core.universe.world.worldmap;

import com.hypixel.hytale.protocol.packets.worldmap.MapImage;

public interface IWorldMap {
    MapImage generate(int tileX, int tileZ);
}
