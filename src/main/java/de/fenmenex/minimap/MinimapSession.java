package de.fenmenex.minimap;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldmap.IWorldMap;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;
import com.hypixel.hytale.server.core.universe.world.worldmap.provider.DisabledWorldMapProvider;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.joml.Vector3d;

/**
 * Minimap-Sitzung pro Spieler.
 *
 * <p>Tick = 50 ms. Je Tick auf dem Welt-Thread: Entity-Position + Kamera-Yaw lesen →
 * <ul>
 *   <li><b>Terrain</b> nur bei Re-Center, Aenderung, Warmup oder Rotation neu rendern —
 *       auf einem Hintergrund-Thread. Ein neuer Rahmen wird zuerst gestreamt und nach
 *       {@code SWAP_DELAY_MS} per {@link MinimapHud#setTerrain} eingeblendet.</li>
 *   <li>Sonst wird das vorhandene Terrain nur um die Bewegung verschoben (Pan).</li>
 *   <li><b>Marker</b> alle 150 ms.</li>
 * </ul></p>
 */
public final class MinimapSession {

    private static final long INITIAL_DELAY_MS = 500;
    private static final long PAN_MS = 50;          // ~20 FPS Tick
    private static final long MARKER_MS = 150;
    private static final long SIG_MS = 250;
    private static final double RECENTER_FRAC = 0.80;
    private static final long MIN_TERRAIN_MS = 500;     // <=2/s
    private static final long WARMUP_MS = 1_000;        // Nachrender-Abstand waehrend des Warmups
    private static final long WARMUP_TOTAL_MS = 15_000;
    private static final int SELF_BUCKETS = 72;         // Self-Icon in 5°-Schritten
    private static final double ROT_REBAKE_RAD = Math.toRadians(2);
    private static final long MIN_ROT_MS = 125;         // max 8/s unter Rotation
    private static final long ROT_SETTLE_MS = 600;      // Ruhe: scharfe Rotation-Neubasis
    private static final long JOIN_SETTLE_MS = 8_000;   // nach HUD-Aufbau kein Nachrendern (ab Karte-sichtbar gemessen)
    private static final long SWAP_DELAY_MS = 1_000;    // erst streamen, DANN einblenden

    /**
     * At least two daemon threads, so renders neither block world threads nor keep the JVM alive.
     */
    private static final ExecutorService RENDER_POOL = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors() / 4),
            r -> { Thread t = new Thread(r, "FenmenexMinimap-Render"); t.setDaemon(true); return t; });

    private final PlayerRef playerRef;
    private final UUID uuid;
    private final String slug;
    private final MinimapSettings settings;
    private volatile ScheduledFuture<?> task;
    private volatile boolean running = false;

    private MinimapHud hud;
    private int builtSize = -1;
    private int builtShape = -1;
    private int builtZoom = -1;
    private int builtPosition = -1;
    private boolean firstTerrainForHud = false;

    // Aktuelle Terrain-Basis
    private double bufferCenterX = Double.NaN;
    private double bufferCenterZ = Double.NaN;
    /** Winkel, in dem der aktuelle Terrain-Puffer gebacken ist (0 = nicht gedreht). */
    private double bakedAngle = 0.0;
    /** {@code true} solange der gezeichnete Terrain-Puffer eine niedrig aufloesende Rotation-Neubasis ist
     *  — in Ruhe folgt dann ein scharfer Nachfolger. */
    private boolean lowResDelivered = false;
    private final AtomicInteger frameIdx = new AtomicInteger(0);
    /** Monotone Render-Sequenz — nur neuere Rahmen werden zugestellt. */
    private final AtomicLong renderSeq = new AtomicLong(0);
    private long deliveredSeq = 0;      // Welt-Thread: erzwingt vorwaertsschreitende Zustellreihenfolge

    // Change-Gate
    private long lastSig = 0;
    private long lastSigMs = 0;
    private long lastMarkerMs = 0;
    private long lastTerrainMs = 0;
    private byte[] lastTerrainPng = null;
    /** {@code true} sobald der aktuelle Puffer aus einem vollstaendigen Bake stammt; sonst wird
     *  waehrend des Warmups nachgerendert. */
    private boolean bufferComplete = false;
    private long hudBuiltMs = 0;
    // Vorgemerkter, bereits gestreamter Rahmen; wird nach SWAP_DELAY_MS eingeblendet
    private String pendingPath = null;
    private byte[] pendingPng = null;
    private MinimapHud pendingHud = null;      // die HUD-Instanz, die diesen Rahmen gestreamt hat
    private MinimapSettings pendingSnap = null;
    private long pendingStreamedMs = 0;
    private double pendingCx, pendingCz, pendingAngle;
    private boolean pendingLowRes, pendingComplete;

    // Warmup nach jeder Neubasis
    private long warmupUntilMs = 0;

    // Self-Icon-Cache
    private int lastSelfBucket = -1;
    private final byte[][] selfArrowCache = new byte[SELF_BUCKETS][];

    private String lastCoords = null;
    private final Map<Integer, String> iconCache = new HashMap<>();
    private String deathIconPath = null;
    private boolean wasAlive = true;
    private boolean hasDeath = false;
    private double deathX, deathZ;
    private final Set<String> disabledWorlds;
    private final MinimapConfig config;
    /** true, sobald der Client-Baum einmal bereinigt wurde */
    private boolean staleTreeCleared = false;

    public MinimapSession(PlayerRef playerRef, MinimapSettings settings) {
        this(playerRef, settings, Collections.emptySet());
    }

    public MinimapSession(PlayerRef playerRef, MinimapSettings settings,
                          Set<String> disabledWorldNames) {
        this(playerRef, settings, disabledWorldNames, null);
    }

    public MinimapSession(PlayerRef playerRef, MinimapSettings settings,
                          Set<String> disabledWorldNames, MinimapConfig config) {
        this.playerRef = playerRef;
        this.uuid = playerRef.getUuid();
        // A null UUID falls back to a fixed slug, so asset paths stay well formed.
        this.slug = uuid != null ? uuid.toString().replace("-", "") : "anon";
        this.settings = settings;
        this.disabledWorlds = disabledWorldNames == null ? Collections.emptySet() : disabledWorldNames;
        this.config = config;
    }

    /**
     * Blendet die HUD aus. Ist keine gezeigte HUD vorhanden, wird der Client-Baum
     * einmalig per {@link MinimapHud#clearClient} bereinigt.
     */
    private void hideHud() {
        if (hud != null && hud.isShown()) {
            hud.removeFromClient();
            // Once the shown HUD is removed, the client tree counts as cleared. This keeps
            // clearClient from being sent again on later hidden ticks.
            staleTreeCleared = true;
        } else if (!staleTreeCleared) {
            staleTreeCleared = true;
            MinimapHud.clearClient(playerRef);
        }
    }

    public void start() {
        if (running) return;
        running = true;
        task = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
                this::tickSafe, INITIAL_DELAY_MS, PAN_MS, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        running = false;
        if (task != null) {
            // A tick that is already running is not interrupted. The running flag stops its queued
            // world tasks.
            task.cancel(false);
            task = null;
        }
        MinimapPublisher.clear(uuid);
        try {
            if (hud != null && hud.isShown()) hud.removeFromClient();
        } catch (Throwable ignored) {
        }
    }

    private void tickSafe() {
        try {
            tick();
        } catch (Throwable ignored) {
        }
    }

    private void tick() {
        if (!running) return;
        // The timer thread only dispatches work. Entity access happens inside execute, on each
        // world's own thread, and only in worlds that have players.
        for (World world : Universe.get().getWorlds().values()) {
            if (world.getPlayerCount() <= 0) continue;
            world.execute(() -> {
                // This is checked again on the world thread, because stop() can run between the
                // dispatch and the execution.
                if (!running) return;
                Ref<EntityStore> ref = world.getEntityRef(uuid);
                if (ref == null || !ref.isValid()) return;
                renderTick(world, ref);
            });
        }
    }

    /** {@code true} wenn die Weltkarte dieser Welt deaktiviert ist. */
    static boolean worldMapDisabled(World world) {
        try {
            if (world.getWorldConfig().getWorldMapProvider()
                    instanceof DisabledWorldMapProvider) {
                return true;
            }
            // Backstop: der Generator eines deaktivierten Anbieters wird ueber den Klassennamen erkannt.
            WorldMapManager wmm = world.getWorldMapManager();
            IWorldMap gen = wmm != null ? wmm.getGenerator() : null;
            // A missing manager or generator counts as enabled. Any exception also leaves the map
            // running.
            return gen != null && gen.getClass().getName().endsWith("DisabledWorldMapProvider$DisabledWorldMap");
        } catch (Throwable ignored) {
            return false; // Nicht erkannt: Karte laeuft wie bisher
        }
    }

    private void renderTick(World world, Ref<EntityStore> ref) {
        try {
        Store<EntityStore> store = world.getEntityStore().getStore();
        TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
        if (tc == null) return;
        final Vector3d pos = tc.getPosition();
        final double x = pos.x(), y = pos.y(), z = pos.z();
        final Rotation3f rot = tc.getRotation();
        final double yaw = rot == null ? Double.NaN : rot.yaw();

        if (!settings.enabled) {
            hideHud();
            return;
        }

        // Keine Minimap in Welten mit deaktivierter Karte oder auf der Sperrliste
        if (MinimapSession.worldMapDisabled(world)
                || disabledWorlds.contains(world.getName().toLowerCase(Locale.ROOT))) {
            hideHud();
            return;
        }

        // ---- (Re)erstellen: nur bei Erststart/Groessenaenderung
        if (hud == null || !hud.isShown() || settings.sizePixels != builtSize) {
            // The HUD is rebuilt only when it is missing, hidden or resized. All cached assets and
            // the base are reset, so the next tick renders an initial base.
            if (hud != null && hud.isShown()) hud.removeFromClient();
            settings.normalize();
            hud = new MinimapHud(playerRef, settings);
            builtSize = settings.sizePixels;
            builtShape = settings.shape;
            builtZoom = settings.zoomBlocks;
            builtPosition = settings.position;
            hud.deliverStaticAssets();
            hud.show();
            bufferCenterX = Double.NaN;
            lastTerrainMs = 0; // erzwingt Neubasis
            firstTerrainForHud = true;
            lastTerrainPng = null;
            lastSelfBucket = -1;
            lastCoords = null;
            hudBuiltMs = System.currentTimeMillis();
            // A frame pending for the old HUD would not fit the new one.
            dropPendingSwap(); // neue HUD hat keinen vorgemerkten Rahmen
        } else if (settings.zoomBlocks != builtZoom) {
            // Zoom-Aenderung: Neubasis erzwingen
            builtZoom = settings.zoomBlocks;
            // A new zoom changes the scale, so the base is discarded and a fresh initial render
            // follows. Renders requested before the change are at the old scale and are dropped
            // when they arrive.
            bufferCenterX = Double.NaN;
            deliveredSeq = renderSeq.get();
            dropPendingSwap();
        }
        // Positionswechsel ist reine UI → kein Neuaufbau, nur ein Verschieben des Containers.
        if (hud != null && hud.isShown() && settings.position != builtPosition) {
            builtPosition = settings.position;
            hud.setPosition(settings.position);
        }
        final long now = System.currentTimeMillis();

        detectDeath(store, ref, x, z);

        // ---- Vorgemerkten Rahmen nach SWAP_DELAY_MS einblenden, sofern er zur aktuellen HUD gehoert
        if (pendingPng != null && pendingHud == hud
                && (now - pendingStreamedMs) >= SWAP_DELAY_MS) {
            applyPendingSwap(world);
        }

        // ---- Rotation: mit der Kamera rotieren, oder Norden hochhalten
        final boolean rotating = settings.isRotating() && !Double.isNaN(yaw);
        final double screenAngle = Double.isNaN(yaw) ? Double.NaN
                : MinimapRenderer.screenAngleForYaw(yaw);
        final double targetAngle = rotating ? screenAngle : 0.0;
        // The HUD's rotation flag follows the setting even when the yaw is unknown.
        if (hud.isRotating() != settings.isRotating()) hud.setRotating(settings.isRotating());

        // Self-Icon relativ zum gebackenen Terrain-Winkel drehen
        updateSelfArrow(rotating ? angleDiff(screenAngle, bakedAngle) : screenAngle);

        final double ppb = MinimapRenderer.pixelsPerBlock(settings);
        final int bufTerrain = hud.bufferPx();
        final int half = settings.sizePixels / 2;
        final double margin = MinimapRenderer.panMarginPixels(settings);

        // ---- Terrain-Aenderungen hoechstens alle SIG_MS pruefen
        boolean terrainChanged = false;
        // The signature is only compared once a base exists, and at most every SIG_MS. A change
        // triggers a rebuild on this tick.
        if (!Double.isNaN(bufferCenterX) && now - lastSigMs > SIG_MS) {
            lastSigMs = now;
            long sig = MinimapRenderer.terrainSignature(
                    world.getWorldMapManager(), bufferCenterX, bufferCenterZ, settings,
                    bakedAngle != 0.0);
            if (sig != lastSig) {
                lastSig = sig;
                terrainChanged = true;
            }
        }

        // ---- Re-Center, sobald der Spieler zu weit vom Pufferzentrum entfernt ist
        final boolean initialTerrainDue = Double.isNaN(bufferCenterX);
        boolean recenter;
        if (initialTerrainDue) {
            recenter = false; // erste Basis behandelt ueber initialTerrainDue
        } else if (bakedAngle != 0.0) {
            // A rotated buffer turns the offset, so the radial distance is tested. For example,
            // 0.5 ppb and 100 px margin give a threshold of 80 px, which is 160 blocks.
            double dist = Math.hypot(x - bufferCenterX, z - bufferCenterZ) * ppb;
            recenter = dist > margin * RECENTER_FRAC;
        } else {
            // An unrotated buffer is checked per axis, so a diagonal move can go further before a
            // recenter.
            recenter = Math.abs(x - bufferCenterX) * ppb > margin * RECENTER_FRAC
                    || Math.abs(z - bufferCenterZ) * ppb > margin * RECENTER_FRAC;
        }
        // Kamera hat sich weiter als ROT_REBAKE_RAD vom gebackenen Winkel entfernt
        final boolean rotationDue = !initialTerrainDue
                && Math.abs(angleDiffSigned(targetAngle, bakedAngle)) > ROT_REBAKE_RAD;
        final boolean rebase = initialTerrainDue || recenter;
        // Warmup re-renders every WARMUP_MS until a complete bake arrives or WARMUP_TOTAL_MS has
        // passed since the last rebase.
        final boolean warmupDue = !bufferComplete && now < warmupUntilMs && !initialTerrainDue
                && now - lastTerrainMs >= WARMUP_MS;
        final boolean needTerrainRebuild = rebase
                || terrainChanged
                || warmupDue;
        // In Ruhe scharfer Nachfolger fuer einen niedrig aufloesenden Rotations-Puffer
        final boolean idleUpgrade = lowResDelivered && rotating
                && !needTerrainRebuild && !rotationDue
                && (now - lastTerrainMs) >= ROT_SETTLE_MS;
        // Rotation-only renders may run every 125 ms (8/s). Anything involving a rebuild runs at
        // most every 500 ms (2/s).
        final long minInterval = needTerrainRebuild ? MIN_TERRAIN_MS : MIN_ROT_MS;
        // Nie waehrend ein Rahmen auf den Swap wartet; nach HUD-Aufbau nur die erste Basis bis JOIN_SETTLE_MS
        final boolean renderAllowed = pendingPng == null
                && (initialTerrainDue || now - hudBuiltMs >= JOIN_SETTLE_MS);
        if (renderAllowed && (needTerrainRebuild || rotationDue || idleUpgrade)
                && now - lastTerrainMs >= minInterval) {
            if (rebase) {
                // Only a rebase restarts the 15 s warmup window and marks the buffer incomplete.
                // Rotation and change renders keep the current warmup state.
                warmupUntilMs = now + WARMUP_TOTAL_MS;
                bufferComplete = false;
            }
            lastTerrainMs = now;
            // Niedrige Aufloesung nur fuer reine Rotations-Neubasen
            boolean sharp = !rotationDue || idleUpgrade || needTerrainRebuild;
            scheduleTerrainRender(world, x, z, targetAngle, sharp);
        } else if (!initialTerrainDue) {
            // Reine Bewegung: das Terrain um die Bewegung seit der Basis verschieben,
            // unter Rotation um bakedAngle gedreht.
            double[] d = MinimapRenderer.rotateOffset(
                    (x - bufferCenterX) * ppb, (z - bufferCenterZ) * ppb, bakedAngle);
            // Example: size 200 and buffer 400 give a base offset of 100 - 200 = -100, which
            // centres the buffer. The rotated movement is then subtracted from it.
            int px = (int) Math.round(half - bufTerrain / 2.0 - d[0]);
            int py = (int) Math.round(half - bufTerrain / 2.0 - d[1]);
            hud.pan(px, py);
        }

        // ---- Marker alle MARKER_MS, erst wenn eine Terrain-Basis existiert
        if (!Double.isNaN(bufferCenterX) && now - lastMarkerMs > MARKER_MS) {
            lastMarkerMs = now;
            updateMarkers(store, pos, ppb, bufTerrain);
        }

        final String coords = coordsText(x, y, z);
        if (!coords.equals(lastCoords)) {
            lastCoords = coords;
            hud.setCoords(coords);
        }
        } catch (Throwable ignored) {
        }
    }

    /** Winkeldifferenz {@code a − b}, normiert auf [0, 2π). */
    private static double angleDiff(double a, double b) {
        // Example: a = 0.1, b = 6.2 gives -6.1, which becomes about 0.183.
        double d = (a - b) % (2 * Math.PI);
        return d < 0 ? d + 2 * Math.PI : d;
    }

    /** Vorzeichenbehaftete Winkeldifferenz {@code a − b} in (−π, π]. */
    private static double angleDiffSigned(double a, double b) {
        double d = angleDiff(a, b);
        // Differences above π are taken as the shorter way round. For example, 6.0 rad becomes
        // about -0.283.
        return d > Math.PI ? d - 2 * Math.PI : d;
    }

    /** Self-Icon drehen; gerundet auf SELF_BUCKETS Stufen (je 5°), deren Bilder gecached werden. */
    private void updateSelfArrow(double screenAngle) {
        if (Double.isNaN(screenAngle)) return;
        int bucket = angleBucket(screenAngle);
        if (bucket == lastSelfBucket) return;
        lastSelfBucket = bucket;
        String path = "UI/FenmenexMinimap/self-" + slug + "-" + bucket + ".png";
        byte[] png = selfArrowCache[bucket];
        if (png == null) {
            png = MinimapRenderer.renderSelfArrow(bucket * 2 * Math.PI / SELF_BUCKETS);
            selfArrowCache[bucket] = png;
        }
        if (png != null) {
            MinimapPublisher.deliver(playerRef, path, png);
            hud.setSelf(path);
        }
    }

    /** Bildschirmwinkel auf eine der SELF_BUCKETS Stufen (je 5°) runden, in 0..SELF_BUCKETS-1. */
    private static int angleBucket(double screenAngle) {
        // Example: an angle of π with 72 buckets gives 36. An angle just under 2π rounds to 72,
        // and the modulo maps it to 0.
        int bucket = (int) Math.round(screenAngle / (2 * Math.PI) * SELF_BUCKETS) % SELF_BUCKETS;
        // This second modulo folds negative angles into 0..71, since Java's % keeps the sign.
        return (bucket % SELF_BUCKETS + SELF_BUCKETS) % SELF_BUCKETS;
    }

    /**
     * Rendert das Terrain auf {@link #RENDER_POOL} statt auf dem Welt-Thread.
     *
     * <p>Nur ein neuerer Rahmen als der zuletzt zugestellte wird uebernommen. Ein unveraenderter
     * Rahmen uebernimmt nur die neue Basis; ein neuer wird gestreamt und spaeter per
     * {@link #applyPendingSwap} eingeblendet.</p>
     */
    private void scheduleTerrainRender(World world, double cx, double cz, double angle,
                                       boolean sharp) {
        final long seq = renderSeq.incrementAndGet();
        final MinimapSettings snap = settings;
        final MinimapHud targetHud = hud;
        RENDER_POOL.execute(() -> {
            if (!running) return;
            MinimapRenderer.Terrain t = MinimapRenderer.renderTerrain(
                    world.getWorldMapManager(), cx, cz, snap, angle, sharp);
            byte[] png = t.png;
            if (png == null || png.length == 0) return;
            world.execute(() -> {
                // Both guards run on the world thread. A frame rendered for a replaced HUD, or one
                // overtaken by a later request, is dropped. Only a rising sequence number gets
                // through, so a slow render can never overwrite a newer base.
                if (!running || targetHud != hud || seq <= deliveredSeq) return;
                deliveredSeq = seq;
                // Vergleich gegen den vorgemerkten oder sonst den zuletzt gezeigten Rahmen
                byte[] liveRef = pendingPng != null ? pendingPng : lastTerrainPng;
                // The first frame for a new HUD is always streamed, even when its bytes match the
                // old ones, because the new HUD has no terrain asset yet.
                if (!firstTerrainForHud && Arrays.equals(png, liveRef)) {
                    // Gleicher Inhalt: kein erneutes Streamen; ein vorgemerkter Rahmen bleibt unberuehrt.
                    if (pendingPng != null) return;
                    bufferComplete = t.complete();
                    bufferCenterX = cx;
                    bufferCenterZ = cz;
                    bakedAngle = angle;
                    // A rotated low-resolution base is marked, so that once rotation settles a
                    // sharp successor is rendered.
                    lowResDelivered = angle != 0.0 && !sharp;
                    lastSig = MinimapRenderer.terrainSignature(
                            world.getWorldMapManager(), cx, cz, snap, angle != 0.0);
                    double ppb = MinimapRenderer.pixelsPerBlock(snap);
                    int bufPx = hud.bufferPx();
                    int half = snap.sizePixels / 2;
                    int[] p = currentPan(world, cx, cz, ppb, bufPx, half, angle);
                    hud.pan(p[0], p[1]);
                    hud.setNorthAngle(angle);
                    refreshMarkersNow(world, ppb, bufPx);
                    return;
                }
                // Rotierende Asset-Pfade (16 Slots)
                int fi = this.frameIdx.incrementAndGet();
                // The masked index cycles through 0..15. For example, frameIdx 17 writes slot 1,
                // so a path is reused only after 16 newer frames.
                String path = "UI/FenmenexMinimap/terrain-" + slug + "-" + (fi & 0xF) + ".png";
                boolean ok = firstTerrainForHud
                        ? MinimapPublisher.deliverWithRebuild(playerRef, path, png)
                        : MinimapPublisher.deliver(playerRef, path, png);
                // On a failed delivery, firstTerrainForHud stays true, so the next render goes
                // through the rebuild path again.
                if (!ok) return;
                firstTerrainForHud = false;
                pendingPath = path;
                pendingPng = png;
                pendingHud = targetHud;
                pendingSnap = snap;
                pendingStreamedMs = System.currentTimeMillis();
                pendingCx = cx;
                pendingCz = cz;
                pendingAngle = angle;
                pendingLowRes = angle != 0.0 && !sharp;
                pendingComplete = t.complete();
            });
        });
    }

    /**
     * Blendet den vorgemerkten Rahmen ein: Bild und Pan in einem {@link MinimapHud#setTerrain}-Aufruf,
     * danach Nordwinkel und Marker.
     */
    private void applyPendingSwap(World world) {
        MinimapSettings snap = pendingSnap;
        lastTerrainPng = pendingPng;
        bufferComplete = pendingComplete;
        bufferCenterX = pendingCx;
        bufferCenterZ = pendingCz;
        bakedAngle = pendingAngle;
        lowResDelivered = pendingLowRes;
        lastSig = MinimapRenderer.terrainSignature(
                world.getWorldMapManager(), pendingCx, pendingCz, snap, pendingAngle != 0.0);
        double ppb = MinimapRenderer.pixelsPerBlock(snap);
        int bufPx = hud.bufferPx();
        int half = snap.sizePixels / 2;
        int[] p = currentPan(world, pendingCx, pendingCz, ppb, bufPx, half, pendingAngle);
        hud.setTerrain(pendingPath, p[0], p[1]);
        hud.setNorthAngle(pendingAngle);
        refreshMarkersNow(world, ppb, bufPx); // Marker passend zur neuen Basis
        dropPendingSwap();
    }

    private void dropPendingSwap() {
        pendingPath = null;
        pendingPng = null;
        pendingHud = null;
        pendingSnap = null;
    }

    /** Baut die Marker sofort neu; bei Fehlschlag wird lastMarkerMs zurueckgesetzt, damit der
     *  naechste Tick es erneut versucht. */
    private void refreshMarkersNow(World world, double ppb, int bufPx) {
            try {
                Ref<EntityStore> r = world.getEntityRef(uuid);
                if (r == null || !r.isValid()) {
                    // Resetting the timer makes the regular tick retry the marker update at once.
                    lastMarkerMs = 0;
                    return;
                }
                Store<EntityStore> s = world.getEntityStore().getStore();
                TransformComponent t = s.getComponent(r, TransformComponent.getComponentType());
                if (t == null) {
                    lastMarkerMs = 0;
                    return;
                }
                lastMarkerMs = System.currentTimeMillis();
                updateMarkers(s, t.getPosition(), ppb, bufPx);
            } catch (Throwable ignored) {
                lastMarkerMs = 0;
            }
    }

    /** Pan-Offset des Puffers fuer die aktuelle Spielerposition; ohne lesbare Position wird das
     *  Pufferzentrum verwendet. */
    private int[] currentPan(World world, double cx, double cz,
                             double ppb, int bufPx, int half, double angle) {
        // If the position cannot be read, the pan uses the buffer centre, which gives a centred
        // buffer.
        double lx = cx, lz = cz;
        try {
            Ref<EntityStore> r = world.getEntityRef(uuid);
            if (r != null && r.isValid()) {
                TransformComponent t = world.getEntityStore().getStore()
                        .getComponent(r, TransformComponent.getComponentType());
                if (t != null) {
                    Vector3d p = t.getPosition();
                    lx = p.x();
                    lz = p.z();
                }
            }
        } catch (Throwable ignored) {
        }
        double[] d = MinimapRenderer.rotateOffset((lx - cx) * ppb, (lz - cz) * ppb, angle);
        int px = (int) Math.round(half - bufPx / 2.0 - d[0]);
        int py = (int) Math.round(half - bufPx / 2.0 - d[1]);
        return new int[]{px, py};
    }

    /** Marker aktualisieren und in den Puffer projizieren. */
    private void updateMarkers(Store<EntityStore> store, Vector3d self,
                               double ppb, int bufPx) {
        List<MinimapMarker> markers;
        try {
            // The scan radius is the zoom plus 16 blocks.
            markers = MinimapEntityScanner.scan(store, self,
                    settings.zoomBlocks + 16, settings);
        } catch (Throwable e) {
            markers = new ArrayList<>();
        }

        // Todesmarker: innerhalb der Karte als normaler Marker, sonst optional am Rand.
        boolean deathRimPosted = false;
        if (settings.showDeathMarker && hasDeath) {
            // Groesse aus der Config, auf [8,40] begrenzt.
            final int deathSize = Math.max(8, Math.min(40, config != null ? config.deathMarkerSize : 18));
            double[] dp = MinimapRenderer.rotateOffset(
                    (deathX - self.x()) * ppb, (deathZ - self.z()) * ppb, bakedAngle);
            double dist = Math.hypot(dp[0], dp[1]);
            // This is the visible radius for the centre of the death icon. For example, size 200
            // and size 18 give 100 - 9 = 91 px.
            double visRadius = settings.sizePixels / 2.0 - deathSize / 2.0;
            if (dist <= visRadius) {
                markers.add(MinimapMarker.death(deathX, deathZ, deathSize));
            } else if (config == null || config.deathMarkerEdge) {
                // One pixel inside the visible radius, so the rim icon stays within the map edge.
                double r = visRadius - 1.0;
                // Unit direction toward the death point. The else branch only runs when the
                // distance is above visRadius, so this is never zero here.
                double nx = dp[0] / dist, ny = dp[1] / dist;
                double cx = settings.sizePixels / 2.0;
                int sx = (int) Math.round(cx + nx * r - deathSize / 2.0);
                int sy = (int) Math.round(cx + ny * r - deathSize / 2.0);
                String dpath = deathIcon();
                if (dpath != null) {
                    hud.setDeathRim(dpath, sx, sy, deathSize);
                    deathRimPosted = true;
                }
            }
        }
        // Without this call, a rim icon from an earlier tick would stay visible after the death
        // point comes back into view.
        if (!deathRimPosted) {
            hud.hideDeathRim();
        }

        // Feste Anzahl Slots fuellen und in einem Aufruf anwenden
        MinimapHud.Slot[] slots = new MinimapHud.Slot[MinimapHud.MARKER_SLOTS];
        int i = 0;
        for (MinimapMarker m : markers) {
            if (i >= MinimapHud.MARKER_SLOTS) break;
            double[] d = MinimapRenderer.rotateOffset(
                    (m.x - bufferCenterX) * ppb, (m.z - bufferCenterZ) * ppb, bakedAngle);
            double px = d[0] + bufPx / 2.0;
            double py = d[1] + bufPx / 2.0;
            // Markers projected outside the terrain buffer are skipped.
            if (px < 0 || px > bufPx || py < 0 || py > bufPx) continue;
            String path;
            if (m.style == MinimapMarker.Style.DEATH) {
                path = deathIcon();
            } else if (m.style == MinimapMarker.Style.ARROW && !Double.isNaN(m.yaw)) {
                // Blickrichtung relativ zum gebackenen Terrain-Winkel, wie beim Self-Icon
                path = arrowIcon(m.color.getRGB() & 0xFFFFFF,
                        MinimapRenderer.screenAngleForYaw(m.yaw) - bakedAngle);
            } else {
                // Alpha is masked off, so each RGB colour maps to one cached icon and one path.
                int rgb = m.color.getRGB() & 0xFFFFFF;
                path = colorIcon(rgb);
            }
            if (path != null) {
                int s = Math.max(8, m.size);
                int left = (int) Math.round(px) - s / 2;
                int top = (int) Math.round(py) - s / 2;
                slots[i++] = new MinimapHud.Slot(path, left, top, s);
            }
        }
        hud.setMarkers(slots);
    }

    /**
     * Liefert den Asset-Pfad des Farbpunkts fuer {@code rgb}; wird pro Farbe einmal gerendert,
     * zugestellt und gecached.
     */
    private String colorIcon(int rgb) {
        String cached = iconCache.get(rgb);
        if (cached != null) return cached;
        byte[] png = MinimapRenderer.renderDot(rgb);
        if (png == null) return null;
        String p = "UI/FenmenexMinimap/mk-" + slug + "-"
                + String.format("%06X", rgb) + ".png";
        MinimapPublisher.deliver(playerRef, p, png);
        iconCache.put(rgb, p);
        return p;
    }

    /**
     * Wie {@link #colorIcon}, aber ein Pfeil in {@code rgb}, gedreht auf eine der SELF_BUCKETS
     * Stufen; pro Farbe und Stufe einmal gerendert, zugestellt und gecached.
     */
    private String arrowIcon(int rgb, double screenAngle) {
        int bucket = angleBucket(screenAngle);
        // Stufe + 1 im oberen Byte: Pfeil-Schluessel kollidieren nie mit Punkt-Schluesseln (nur RGB).
        int key = (bucket + 1) << 24 | rgb;
        String cached = iconCache.get(key);
        if (cached != null) return cached;
        byte[] png = MinimapRenderer.renderArrow(bucket * 2 * Math.PI / SELF_BUCKETS, new Color(rgb));
        if (png == null) return null;
        String p = "UI/FenmenexMinimap/arrow-" + slug + "-"
                + String.format("%06X", rgb) + "-" + bucket + ".png";
        MinimapPublisher.deliver(playerRef, p, png);
        iconCache.put(key, p);
        return p;
    }

    private String deathIcon() {
        if (deathIconPath == null) {
            byte[] png = MinimapRenderer.renderDeath();
            if (png == null) return null;
            deathIconPath = "UI/FenmenexMinimap/death-" + slug + ".png";
            MinimapPublisher.deliver(playerRef, deathIconPath, png);
        }
        return deathIconPath;
    }

    /**
     * Erkennt den Uebergang Gesundheit &gt; 0 → ≤ 0 und merkt sich die Position als Todespunkt.
     */
    private void detectDeath(Store<EntityStore> store, Ref<EntityStore> ref,
                             double x, double z) {
        try {
            EntityStatMap sm = store.getComponent(ref, EntityStatMap.getComponentType());
            if (sm == null) return;
            int hpIdx = EntityStatType.getAssetMap().getIndex("Health");
            EntityStatValue hp = sm.get(hpIdx);
            if (hp == null) return;
            // The small threshold counts health of 0.001 or less as dead. Only the change from
            // alive to dead records a position, so staying dead keeps the first spot.
            boolean alive = hp.get() > 0.001f;
            if (wasAlive && !alive) {
                deathX = x;
                deathZ = z;
                hasDeath = true;
            }
            wasAlive = alive;
        } catch (Throwable ignored) {
        }
    }

    /** Koordinatentext fuer die HUD (abgerundete Blockkoordinaten). */
    private static String coordsText(double x, double y, double z) {
        return String.format("X: %d  Y: %d  Z: %d",
                (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

}
