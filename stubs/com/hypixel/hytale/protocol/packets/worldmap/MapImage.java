// Stand-in for the game server: one world map tile, an RGBA palette and the packed pixel indices.
package com.hypixel.hytale.protocol.packets.worldmap;

public final class MapImage {
    public int width;
    public int height;
    public int[] palette;
    public byte bitsPerIndex;
    public byte[] packedIndices;

    public MapImage(int width, int height, int[] palette, byte bitsPerIndex, byte[] packedIndices) {
        this.width = width;
        this.height = height;
        this.palette = palette;
        this.bitsPerIndex = bitsPerIndex;
        this.packedIndices = packedIndices;
    }
}
