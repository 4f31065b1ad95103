// Stand-in for the game server: opens a custom page on the player's client and keeps it for its events.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class PageManager {
    private final PlayerRef playerRef;
    private volatile InteractiveCustomUIPage<?> customPage;

    public PageManager(PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    /** Builds the page and opens it, unless the client refuses it. */
    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
        UICommandBuilder cmd = new UICommandBuilder();
        UIEventBuilder evt = new UIEventBuilder();
        page.build(ref, cmd, evt, store);
        if (playerRef.getPacketHandler().openPage(cmd, evt)) customPage = page;
    }

    public InteractiveCustomUIPage<?> getCustomPage() {
        return customPage;
    }
}
