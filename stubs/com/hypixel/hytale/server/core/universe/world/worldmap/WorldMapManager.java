// Stand-in for the game server: a world's map tiles, generated on first request and then kept.
package com.hypixel.hytale.server.core.universe.world.worldmap;

import com.hypixel.hytale.protocol.packets.worldmap.MapImage;
import com.hypixel.hytale.server.core.universe.world.chunk.palette.BitFieldArr;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public final class WorldMapManager {
    /** RGBA: grass, meadow, road, water, sand. */
    private static final int[] PALETTE = {0x4F8A3CFF, 0x2E5E2AFF, 0x8A8A8AFF, 0x3A6EA5FF, 0xD8C58AFF};

    /** A plain pattern from the block coordinates: 16-block fields, roads every 128, diagonal rivers, a sandy spawn. */
    public static final IWorldMap PATTERN = (tileX, tileZ) -> {
        BitFieldArr indices = new BitFieldArr(3, 32 * 32);
        for (int z = 0; z < 32; z++) {
            for (int x = 0; x < 32; x++) {
                int bx = tileX * 32 + x, bz = tileZ * 32 + z;
                int index = (Math.floorDiv(bx, 16) + Math.floorDiv(bz, 16)) & 1;
                if (Math.floorMod(bx, 128) < 3 || Math.floorMod(bz, 128) < 3) index = 2;
                if (Math.abs(Math.floorMod(bx + bz, 160) - 80) < 5) index = 3;
                if (bx * bx + bz * bz < 144) index = 4;
                indices.set(z * 32 + x, index);
            }
        }
        return new MapImage(32, 32, PALETTE.clone(), (byte) 3, indices.toByteArray());
    };

    private final IWorldMap generator;
    private final Map<Long, MapImage> tiles = new ConcurrentHashMap<>();

    public WorldMapManager(IWorldMap generator) {
        this.generator = generator;
    }

    public IWorldMap getGenerator() {
        return generator;
    }

    public CompletableFuture<MapImage> getImageAsync(int tileX, int tileZ) {
        return CompletableFuture.completedFuture(getImageIfInMemory(tileX, tileZ));
    }

    /** Tiles are ready at once, so a tile is in memory as soon as it is asked for. */
    public MapImage getImageIfInMemory(int tileX, int tileZ) {
        if (generator == null) return null;
        return tiles.computeIfAbsent(((long) tileX << 32) ^ (tileZ & 0xFFFFFFFFL),
                k -> generator.generate(tileX, tileZ));
    }
}
