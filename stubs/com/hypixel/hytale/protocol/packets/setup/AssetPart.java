// Stand-in for the game server: one part of the asset being transferred.
package com.hypixel.hytale.protocol.packets.setup;

import com.hypixel.hytale.protocol.ToClientPacket;

public record AssetPart(byte[] part) implements ToClientPacket {
}
