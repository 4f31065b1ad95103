// Stand-in for the game server: a custom HUD, sent to the client as UI commands under its key.
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.protocol.packets.interface_.CustomHud;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

public abstract class CustomUIHud {
    private final PlayerRef playerRef;
    private final String key;

    protected CustomUIHud(PlayerRef playerRef, String key) {
        this.playerRef = playerRef;
        this.key = key;
    }

    public void show() {
        UICommandBuilder b = new UICommandBuilder();
        build(b);
        update(true, b);
    }

    protected abstract void build(UICommandBuilder b);

    protected void update(boolean clear, UICommandBuilder cmd) {
        UICommandBuilder.Command[] commands = cmd.getCommands();
        playerRef.getPacketHandler().write(new CustomHud(key, commands.length, clear, commands));
    }
}
