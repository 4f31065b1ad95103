// Stand-in for the game server: asks the client to rebuild its common assets.
package com.hypixel.hytale.protocol.packets.setup;

import com.hypixel.hytale.protocol.ToClientPacket;

public record RequestCommonAssetsRebuild() implements ToClientPacket {
}
