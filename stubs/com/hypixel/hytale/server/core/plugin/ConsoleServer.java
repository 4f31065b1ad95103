// Stand-in for the game server: a small console server that loads the plugin from its manifest and runs
// one typed action per line (see README); tests drive the same methods.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;
import com.hypixel.hytale.server.core.universe.world.worldmap.provider.DisabledWorldMapProvider;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;
import com.hypixel.hytale.server.npc.role.support.WorldSupport;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joml.Vector3d;

public final class ConsoleServer {
    private final Path folder;
    private final JavaPlugin plugin;
    private final Map<String, PlayerRef> players = new ConcurrentHashMap<>();
    private final Map<String, World> playerWorlds = new ConcurrentHashMap<>();

    /** Starts a server in {@code folder} with the world "default" and the plugin that manifest.json names. */
    public ConsoleServer(Path folder) throws Exception {
        this.folder = folder;
        Universe.reset();
        PermissionsModule.reset();
        world("default", true);
        String manifest;
        try (InputStream in = ConsoleServer.class.getClassLoader().getResourceAsStream("manifest.json")) {
            if (in == null) throw new IllegalStateException("no manifest.json on the class path");
            manifest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        PacketHandler.loadAssetPack(Boolean.parseBoolean(field(manifest, "IncludesAssetPack"))
                ? ConsoleServer.class.getClassLoader() : null);
        plugin = (JavaPlugin) Class.forName(field(manifest, "Main")).getConstructor(JavaPluginInit.class)
                .newInstance(new JavaPluginInit(folder.resolve("mods").resolve(field(manifest, "Name"))));
        plugin.setup();
        System.out.println("loaded " + field(manifest, "Group") + ":" + field(manifest, "Name") + " " + field(manifest, "Version"));
    }

    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1).trim() : "";
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    /** The client end of a player who has joined. */
    public PacketHandler client(String name) {
        return player(name).getPacketHandler();
    }

    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("player:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private PlayerRef player(String name) {
        PlayerRef p = players.get(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    private World worldNamed(String name) {
        World w = Universe.get().getWorlds().get(name);
        if (w == null) throw new IllegalArgumentException("no world " + name);
        return w;
    }

    /** Runs a task on the player's world thread, with the entity's ref and store, and waits for it. */
    private <T> T onPlayer(String name, EntityTask<T> task) throws Exception {
        World w = playerWorlds.get(name);
        if (w == null) throw new IllegalArgumentException("no player " + name);
        return w.call(() -> task.run(w.getEntityRef(uuidOf(name)), w.getEntityStore().getStore()));
    }

    private interface EntityTask<T> {
        T run(Ref<EntityStore> ref, Store<EntityStore> store) throws Exception;
    }

    public String world(String name, boolean map) {
        Universe.get().addWorld(new World(name, map ? () -> WorldMapManager.PATTERN : new DisabledWorldMapProvider()));
        return "world " + name + (map ? "" : " (map disabled)");
    }

    /** Joins the player to a world (moving it from its current one), which fires AddPlayerToWorldEvent. */
    public String join(String name, String worldName) throws Exception {
        World target = worldNamed(worldName);
        UUID uuid = uuidOf(name);
        PlayerRef ref = players.computeIfAbsent(name,
                n -> new PlayerRef(uuid, new PacketHandler(n, folder.resolve("client").resolve(n))));
        World old = playerWorlds.get(name);
        Holder<EntityStore> holder = old == null ? null : old.call(() -> old.removePlayer(uuid));
        if (holder == null) {
            EntityStatMap stats = new EntityStatMap();
            stats.put(EntityStatType.getAssetMap().getIndex("Health"), new EntityStatValue(100f));
            holder = new Holder<EntityStore>()
                    .addComponent(PlayerRef.getComponentType(), ref)
                    .addComponent(TransformComponent.getComponentType(),
                            new TransformComponent(new Vector3d(0, 64, 0), new Rotation3f(0f, 0f, 0f)))
                    .addComponent(Player.getComponentType(), new Player(ref))
                    .addComponent(EntityStatMap.getComponentType(), stats);
        }
        Universe.get().addPlayer(ref);
        playerWorlds.put(name, target);
        Holder<EntityStore> h = holder;
        target.call(() -> {
            target.addPlayer(uuid, h);
            plugin.getEventRegistry().dispatch(new AddPlayerToWorldEvent(h));
            return null;
        });
        return name + " joined " + worldName;
    }

    /** The player disconnects, which fires PlayerDisconnectEvent. */
    public String leave(String name) throws Exception {
        PlayerRef ref = player(name);
        World w = playerWorlds.remove(name);
        w.call(() -> w.removePlayer(ref.getUuid()));
        Universe.get().removePlayer(ref.getUuid());
        players.remove(name);
        plugin.getEventRegistry().dispatch(new PlayerDisconnectEvent(ref));
        return name + " left";
    }

    public String op(String name) {
        PermissionsModule.get().addOperator(uuidOf(name));
        return name + " is an operator";
    }

    /** Moves the player; yaw in degrees (0 faces north, -z), kept when null. */
    public String move(String name, double x, double y, double z, Double yawDegrees) throws Exception {
        return onPlayer(name, (ref, store) -> {
            TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
            Rotation3f rot = yawDegrees == null ? t.getRotation()
                    : new Rotation3f(0f, (float) Math.toRadians(yawDegrees), 0f);
            t.teleport(new Vector3d(x, y, z), rot);
            return name + " at " + x + " " + y + " " + z + " yaw " + Math.round(Math.toDegrees(rot.yaw()));
        });
    }

    /** Sets the player's health: 0 kills it, 100 respawns it where it stands. */
    public String health(String name, float value) throws Exception {
        return onPlayer(name, (ref, store) -> {
            store.getComponent(ref, EntityStatMap.getComponentType())
                    .get(EntityStatType.getAssetMap().getIndex("Health")).set(value);
            return name + " health " + value;
        });
    }

    /** Spawns an NPC in "default", or in the world of the player it is locked on. */
    public String spawn(String npc, Attitude attitude, double x, double y, double z, String lockedOn) throws Exception {
        World w = lockedOn == null ? worldNamed("default") : playerWorlds.get(lockedOn);
        MarkedEntitySupport marks = new MarkedEntitySupport();
        w.call(() -> {
            if (lockedOn != null) marks.setMarkedEntityRef("LockedTarget", w.getEntityRef(uuidOf(lockedOn)));
            return w.getEntityStore().getStore().addEntity(new Holder<EntityStore>()
                    .addComponent(NPCEntity.getComponentType(), new NPCEntity())
                    .addComponent(TransformComponent.getComponentType(),
                            new TransformComponent(new Vector3d(x, y, z), new Rotation3f(0f, 0f, 0f)))
                    .addComponent(WorldSupport.getComponentType(), new WorldSupport(attitude))
                    .addComponent(MarkedEntitySupport.getComponentType(), marks));
        });
        return npc + " (" + attitude + ") at " + x + " " + y + " " + z + " in " + w.getName()
                + (lockedOn == null ? "" : ", locked on " + lockedOn);
    }

    /** Runs a chat command as the player on its world's thread; returns the chat replies it caused. */
    public String command(String name, String line) throws Exception {
        PacketHandler client = client(name);
        int before = client.chatLines().size();
        String text = line.startsWith("/") ? line.substring(1) : line;
        String[] parts = text.split("\\s+", 2);
        AbstractPlayerCommand command = plugin.getCommandRegistry().get(parts[0]);
        if (command == null) return "unknown command /" + parts[0];
        command.dispatch(player(name), playerWorlds.get(name), parts.length > 1 ? parts[1] : "").get(10, TimeUnit.SECONDS);
        List<String> lines = client.chatLines();
        return String.join("\n", lines.subList(before, lines.size()));
    }

    /** Fires the binding at {@code selector} on the player's open page. */
    public String click(String name, String selector) throws Exception {
        EventData data = client(name).binding(selector);
        if (data == null) return "nothing to click at " + selector;
        return onPlayer(name, (ref, store) -> {
            InteractiveCustomUIPage<?> page = store.getComponent(ref, Player.getComponentType()).getPageManager().getCustomPage();
            page.handleEvent(ref, store, data);
            return name + " clicked " + selector;
        });
    }

    /** Calls the plugin's own reopenSettingsLater(uuid) for the player. */
    public String reopen(String name) throws Exception {
        plugin.getClass().getMethod("reopenSettingsLater", UUID.class).invoke(plugin, uuidOf(name));
        return "reopen settings for " + name;
    }

    public String stop() {
        plugin.shutdown();
        return "stopped";
    }

    /** Runs one typed line; returns what to print. */
    public String run(String line) throws Exception {
        String[] w = line.trim().split("\\s+");
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "join": return join(w[1], w.length > 2 ? w[2] : "default");
            case "leave": return leave(w[1]);
            case "op": return op(w[1]);
            case "move": return move(w[1], Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]),
                    w.length > 5 ? Double.valueOf(w[5]) : null);
            case "kill": return health(w[1], 0f);
            case "respawn": return health(w[1], 100f);
            case "spawn": return spawn(w[1], Attitude.valueOf(w[2].toUpperCase(Locale.ROOT)), Double.parseDouble(w[3]),
                    Double.parseDouble(w[4]), Double.parseDouble(w[5]), w.length > 7 && w[6].equals("locked") ? w[7] : null);
            case "world": return world(w[1], !(w.length > 2 && w[2].equals("nomap")));
            case "click": return click(w[1], line.trim().split("\\s+", 3)[2]);
            case "hud": return client(w[1]).describeHud();
            case "page": return client(w[1]).describePage();
            case "reopen": return reopen(w[1]);
            case "wait": Thread.sleep(Long.parseLong(w[1])); return "";
            case "stop": return stop();
            default:
                if (w.length > 1 && w[1].startsWith("/")) {
                    command(w[0], line.trim().split("\\s+", 2)[1]);
                    return "";   // the replies were printed as they arrived
                }
                return "unknown action " + w[0];
        }
    }

    /** Reads actions from standard input; the first argument is the server folder (default "run"). */
    public static void main(String[] args) throws Exception {
        ConsoleServer server = new ConsoleServer(Path.of(args.length > 0 ? args[0] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        boolean stopped = false;
        while (!stopped && (line = in.readLine()) != null) {
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            System.out.println("> " + line.trim());
            try {
                String out = server.run(line);
                if (!out.isEmpty()) System.out.println(out);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            stopped = line.trim().equals("stop");
        }
        if (!stopped) System.out.println(server.stop());
        System.exit(0);
    }
}
