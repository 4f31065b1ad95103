/*
 * Wires up the server-side minimap: setup loads the server config and the per-player settings
 * store from the plugin data directory, then registers the /mm command and two global player
 * events. Each time a player is added to a world, a MinimapSession is built from that player's
 * stored settings and the server config, and kept in a UUID-keyed map. On disconnect the session
 * is stopped, removed and the player's settings saved. The command and settings pages reach the
 * stored settings through settingsFor and defaultProfile and persist edits through
 * onSettingsChanged and onDefaultProfileChanged, which normalize before saving.
 */
package de.fenmenex.minimap;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * FenmenexMinimap - a per-player minimap with a settings GUI.
 *
 * - {@code /mm settings} opens an interactive settings page.
 * - {@code /mm} subcommands mirror the settings from chat.
 * - Operators get an admin page that sets the DEFAULT minimap profile
 *   ({@code /mm admin}).
 * - One minimap session runs per connected player.
 */
public final class FenmenexMinimap extends JavaPlugin {

    /**
     * At most one session per player UUID is kept, because onPlayerJoin removes and stops any
     * previous entry before putting the new one.
     */
    private final Map<UUID, MinimapSession> sessions = new ConcurrentHashMap<>();
    /**
     * Both stay null until setup runs; allowPlayerChanges and onPlayerJoin guard against a null
     * config, while the settingsStore calls do not.
     */
    private MinimapSettingsStore settingsStore;
    private MinimapConfig config;

    public FenmenexMinimap(@Nonnull JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        Path dir = getDataDirectory();
        config = new MinimapConfig(dir);
        settingsStore = new MinimapSettingsStore(dir);
        getCommandRegistry().registerCommand(new MinimapCommand(this));
        // Global registration means the handler runs for every world, so a player added to another
        // world gets a fresh session through the remove-and-stop step in onPlayerJoin.
        getEventRegistry().registerGlobal(AddPlayerToWorldEvent.class, this::onPlayerJoin);
        getEventRegistry().registerGlobal(PlayerDisconnectEvent.class, this::onPlayerDisconnect);
    }

    @Override
    protected void shutdown() {
        for (MinimapSession session : sessions.values()) {
            // Each stop has its own try, so one failing session does not keep the rest from being
            // stopped before the map is cleared.
            try { session.stop(); } catch (Exception ignored) {}
        }
        sessions.clear();
    }

    public MinimapSettings settingsFor(PlayerRef playerRef) {
        // Callers edit the returned object in place and then pass it to onSettingsChanged to
        // persist it.
        return settingsStore.get(playerRef.getUuid());
    }

    /** When false, non-OP players cannot change their own settings via /mm. */
    public boolean allowPlayerChanges() {
        // Before setup has loaded the config this returns false, which the command treats as
        // locked.
        return config != null && config.allowPlayerChanges;
    }

    public MinimapSettings defaultProfile() {
        return settingsStore.getDefaultProfile();
    }

    public void onDefaultProfileChanged(MinimapSettings settings) {
        // Normalizing first means the saved values, and any message the caller prints afterwards,
        // are the normalized ones.
        settings.normalize();
        // saveDefaultProfile takes no argument, so it writes whatever default profile the store
        // holds, not the passed object as such.
        settingsStore.saveDefaultProfile();
    }

    public boolean isOp(UUID uuid) {
        try {
            // Holding the "*" permission counts as OP; any exception from the permission lookup
            // counts as not OP.
            return PermissionsModule.get().hasPermission(uuid, "*");
        } catch (Exception ignored) {
            return false;
        }
    }

    public void onSettingsChanged(PlayerRef playerRef, MinimapSettings settings) {
        settings.normalize();
        settingsStore.save(playerRef.getUuid());
    }

    /** Open the per-player settings GUI (must be called on the world thread). */
    public void openSettings(Ref<EntityStore> entityRef, Store<EntityStore> store, PlayerRef playerRef) {
        try {
            Player player = store.getComponent(entityRef, Player.getComponentType());
            // No Player component or page manager means the page is silently not opened.
            if (player == null || player.getPageManager() == null) return;
            player.getPageManager().openCustomPage(entityRef, store,
                    new MinimapSettingsPage(playerRef, this));
        } catch (Exception ignored) {}
    }

    /** Open the admin GUI that edits the per-player DEFAULT profile (OPs only - caller checks). */
    public void openAdminSettings(Ref<EntityStore> entityRef, Store<EntityStore> store, PlayerRef playerRef) {
        try {
            Player player = store.getComponent(entityRef, Player.getComponentType());
            if (player == null || player.getPageManager() == null) return;
            player.getPageManager().openCustomPage(entityRef, store,
                    new MinimapSettingsPage(playerRef, this, true));
        } catch (Exception ignored) {}
    }

    /**
     * Re-open the settings page after a short delay, on the thread of the world
     * the player is currently in. Does nothing if the player is no longer online.
     */
    public void reopenSettingsLater(UUID playerUuid) {
        // The task runs on the shared scheduled executor after 40 ms, not on a world thread, so it
        // first finds the player's world and then hands the page opening to that world.
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            try {
                PlayerRef player = Universe.get().getPlayer(playerUuid);
                if (player == null) return;
                // The first world holding a valid entity ref for this UUID wins; the return stops
                // the search there.
                for (World world : Universe.get().getWorlds().values()) {
                    Ref<EntityStore> entityRef = world.getEntityRef(playerUuid);
                    if (entityRef != null && entityRef.isValid()) {
                        // openSettings must run on the world thread, hence the hop through
                        // world.execute.
                        world.execute(() -> {
                            try { openSettings(entityRef, world.getEntityStore().getStore(), player); }
                            catch (Exception ignored) {}
                        });
                        return;
                    }
                }
            } catch (Exception ignored) {}
        }, 40, TimeUnit.MILLISECONDS);
    }

    private void onPlayerJoin(AddPlayerToWorldEvent event) {
        try {
            Holder<EntityStore> holder = event.getHolder();
            if (holder == null) return;
            // Entities added to a world that carry no PlayerRef, or a PlayerRef without a UUID,
            // get no session.
            PlayerRef playerRef = holder.getComponent(PlayerRef.getComponentType());
            if (playerRef == null || playerRef.getUuid() == null) return;
            UUID uuid = playerRef.getUuid();

            MinimapSession previous = sessions.remove(uuid);
            if (previous != null) previous.stop();

            MinimapSettings settings = settingsStore.get(uuid);
            MinimapSession session = new MinimapSession(playerRef, settings,
                    config != null ? config.disabledWorlds : Collections.emptySet(), config);
            sessions.put(uuid, session);
            // The session is put into the map before start, so if start throws it stays mapped and
            // is still stopped on disconnect or shutdown.
            session.start();
        } catch (Exception ignored) {}
    }

    private void onPlayerDisconnect(PlayerDisconnectEvent event) {
        try {
            PlayerRef playerRef = event.getPlayerRef();
            if (playerRef == null || playerRef.getUuid() == null) return;
            UUID uuid = playerRef.getUuid();
            MinimapSession session = sessions.remove(uuid);
            if (session != null) session.stop();
            // Settings are saved even when no session was registered for this UUID.
            settingsStore.save(uuid);
        } catch (Exception ignored) {}
    }
}
