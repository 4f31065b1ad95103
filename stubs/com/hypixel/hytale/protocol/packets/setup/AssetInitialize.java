// Stand-in for the game server: opens the transfer of one asset of the given total size.
package com.hypixel.hytale.protocol.packets.setup;

import com.hypixel.hytale.protocol.Asset;
import com.hypixel.hytale.protocol.ToClientPacket;

public record AssetInitialize(Asset asset, int size) implements ToClientPacket {
}
