// Stand-in for the game server: one world with its own thread, entity store, config and map.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;
import com.hypixel.hytale.server.core.universe.world.worldmap.provider.IWorldMapProvider;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class World {
    private final String name;
    private final ExecutorService thread;
    private final EntityStore entityStore = new EntityStore();
    private final WorldConfig worldConfig;
    private final WorldMapManager worldMapManager;
    private final Map<UUID, Ref<EntityStore>> players = new ConcurrentHashMap<>();

    public World(String name, IWorldMapProvider mapProvider) {
        this.name = name;
        this.worldConfig = new WorldConfig(mapProvider);
        this.worldMapManager = new WorldMapManager(mapProvider.getGenerator());
        this.thread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "World-" + name);
            t.setDaemon(true);
            return t;
        });
    }

    public String getName() {
        return name;
    }

    /** Runs the task on this world's own thread. */
    public void execute(Runnable task) {
        thread.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                System.out.println("[world " + name + "] task failed: " + e);
            }
        });
    }

    /** Runs the task on this world's thread and waits for its result. */
    public <T> T call(Callable<T> task) throws Exception {
        Future<T> result = thread.submit(task);
        return result.get();
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    public WorldConfig getWorldConfig() {
        return worldConfig;
    }

    public WorldMapManager getWorldMapManager() {
        return worldMapManager;
    }

    public Ref<EntityStore> getEntityRef(UUID uuid) {
        return players.get(uuid);
    }

    public int getPlayerCount() {
        return players.size();
    }

    /** Adds the player entity; call on this world's thread. */
    public Ref<EntityStore> addPlayer(UUID uuid, Holder<EntityStore> holder) {
        Ref<EntityStore> ref = entityStore.getStore().addEntity(holder);
        players.put(uuid, ref);
        return ref;
    }

    /** Removes the player entity and returns its components; call on this world's thread. */
    public Holder<EntityStore> removePlayer(UUID uuid) {
        Ref<EntityStore> ref = players.remove(uuid);
        if (ref == null) return null;
        Holder<EntityStore> holder = entityStore.getStore().getHolder(ref);
        entityStore.getStore().removeEntity(ref);
        return holder;
    }
}
