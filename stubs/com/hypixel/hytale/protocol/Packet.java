// Stand-in for the game server: a network packet.
package com.hypixel.hytale.protocol;

public interface Packet {
}
