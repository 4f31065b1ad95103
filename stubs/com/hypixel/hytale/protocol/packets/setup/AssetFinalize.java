// Stand-in for the game server: closes the transfer of the asset being sent.
package com.hypixel.hytale.protocol.packets.setup;

import com.hypixel.hytale.protocol.ToClientPacket;

public record AssetFinalize() implements ToClientPacket {
}
