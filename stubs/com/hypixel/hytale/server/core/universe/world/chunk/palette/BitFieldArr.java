// Stand-in for the game server: an array of small unsigned values packed at a fixed bit width.
package com.hypixel.hytale.server.core.universe.world.chunk.palette;

public final class BitFieldArr {
    private final int bits;
    private final byte[] data;

    public BitFieldArr(int bits, int length) {
        this.bits = bits;
        this.data = new byte[(int) (((long) bits * length + 7) / 8)];
    }

    /** Takes packed bytes as written by {@link #toByteArray()}. */
    public void set(byte[] packed) {
        System.arraycopy(packed, 0, data, 0, Math.min(packed.length, data.length));
    }

    public void set(int index, int value) {
        for (int b = 0; b < bits; b++) {
            int bit = index * bits + b;
            if ((value >> b & 1) != 0) data[bit >> 3] |= (byte) (1 << (bit & 7));
            else data[bit >> 3] &= (byte) ~(1 << (bit & 7));
        }
    }

    public int get(int index) {
        int value = 0;
        for (int b = 0; b < bits; b++) {
            int bit = index * bits + b;
            if ((data[bit >> 3] >> (bit & 7) & 1) != 0) value |= 1 << b;
        }
        return value;
    }

    public byte[] toByteArray() {
        return data.clone();
    }
}
