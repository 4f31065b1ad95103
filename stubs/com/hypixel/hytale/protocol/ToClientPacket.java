// Stand-in for the game server: a packet sent from the server to a client.
package com.hypixel.hytale.protocol;

public interface ToClientPacket extends Packet {
}
