// Stand-in for the game server: block coordinates to the 32-block tiles that hold them.
package com.hypixel.hytale.math.util;

public final class ChunkUtil {
    private ChunkUtil() {
    }

    public static int chunkCoordinate(int block) {
        return Math.floorDiv(block, 32);
    }
}
