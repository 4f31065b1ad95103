// Stand-in for the game server: UI commands for one custom HUD, keyed by id; clear resets it first.
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

public record CustomHud(String id, int count, boolean clear, UICommandBuilder.Command[] commands)
        implements ToClientPacket {
}
