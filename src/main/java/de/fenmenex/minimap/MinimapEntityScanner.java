/*
 * Builds minimap markers from the entities of one store inside a horizontal circle around a center
 * point. NPCs become dots of size 7 colored by their default attitude toward players and whether
 * they hold a locked target; other players become arrows of size 11 carrying their yaw. Each pass
 * runs only when its settings flag is on, and failures are caught per entity or per pass, so a bad
 * entity only loses its own marker. Every call returns a new list.
 */
package de.fenmenex.minimap;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;
import com.hypixel.hytale.server.npc.role.support.WorldSupport;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;

/**
 * Scans entities in radius around a center and converts them to minimap
 * markers: mobs as colored dots, other players as direction arrows.
 */
public final class MinimapEntityScanner {

    private static final Color PLAYER_OTHER = new Color(80, 140, 255, 255);
    private static final Color HOSTILE = new Color(220, 40, 40, 255);
    private static final Color NEUTRAL_CALM = new Color(230, 200, 40, 255);
    /**
     * Neutral mobs that have locked onto a target share the hostile red.
     */
    private static final Color NEUTRAL_AGGRO = HOSTILE;
    private static final Color FRIENDLY = new Color(230, 230, 230, 255);

    private MinimapEntityScanner() {}

    public static List<MinimapMarker> scan(Store<EntityStore> store, Vector3d center, double radius, MinimapSettings settings) {
        List<MinimapMarker> markers = new ArrayList<>();
        // Squared distances avoid a square root, e.g. radius 64 gives 4096, and a mob at dx 40, dz
        // 50 gives 4100 and is left out.
        double radiusSq = radius * radius;
        double cx = center.x();
        double cy = center.y();
        double cz = center.z();
        // maxDy of 0 disables the vertical filter, which also happens when limitMobHeight is on
        // but mobVerticalRange is 0 or less.
        double maxDy = settings.limitMobHeight ? settings.mobVerticalRange : 0.0;

        // Mobs: dots colored by attitude toward players.
        if (settings.showEntities) {
            try {
                // The callback adds straight to the local markers list for every chunk whose
                // archetype has an NPCEntity.
                store.forEachChunk(NPCEntity.getComponentType(), (ArchetypeChunk<EntityStore> chunk, CommandBuffer<EntityStore> buffer) -> {
                    int size = chunk.size();
                    for (int i = 0; i < size; i++) {
                        try {
                            TransformComponent tc = chunk.getComponent(i, TransformComponent.getComponentType());
                            if (tc == null) continue;
                            Vector3d pos = tc.getPosition();
                            double dx = pos.x() - cx;
                            double dz = pos.z() - cz;
                            if (dx * dx + dz * dz > radiusSq) continue;
                            // E.g. with a range of 16 and the center at y 64, a mob at y 90 is 26
                            // blocks off and skipped.
                            if (maxDy > 0 && Math.abs(pos.y() - cy) > maxDy) continue;

                            NPCEntity npc = chunk.getComponent(i, NPCEntity.getComponentType());
                            if (npc == null) continue;
                            Color color = colorFor(chunk, i, npc);
                            // A null color, returned when the mob has no WorldSupport or reading
                            // it fails, means no dot is drawn.
                            if (color == null) continue;
                            markers.add(MinimapMarker.dot(pos.x(), pos.z(), color, 7));
                        } catch (Exception ignored) {
                            // failure on a single entity -> skip this mob
                        }
                    }
                });
            } catch (Exception ignored) {
            }
        }

        // Other players: arrows pointing the way they look
        if (settings.showOtherPlayers) {
            try {
                // Players get the same horizontal radius check but no height filter.
                store.forEachChunk(Player.getComponentType(), (ArchetypeChunk<EntityStore> chunk, CommandBuffer<EntityStore> buffer) -> {
                    int size = chunk.size();
                    for (int i = 0; i < size; i++) {
                        try {
                            TransformComponent tc = chunk.getComponent(i, TransformComponent.getComponentType());
                            if (tc == null) continue;
                            Vector3d pos = tc.getPosition();
                            double dx = pos.x() - cx;
                            double dz = pos.z() - cz;
                            double distSq = dx * dx + dz * dz;
                            // Anything within 0.1 block of the center horizontally is taken to be
                            // the scanning player, so another player standing on exactly that spot
                            // is skipped as well.
                            if (distSq < 0.01) continue; // skip own avatar
                            if (distSq > radiusSq) continue;
                            Rotation3f rot = tc.getRotation();
                            // A missing rotation becomes NaN yaw, which is still passed on to the
                            // arrow marker.
                            double yaw = rot != null ? rot.yaw() : Double.NaN;
                            markers.add(MinimapMarker.arrow(pos.x(), pos.z(), PLAYER_OTHER, yaw, 11));
                        } catch (Exception ignored) {
                            // failure on a single entity -> skip this player
                        }
                    }
                });
            } catch (Exception ignored) {
            }
        }

        return markers;
    }

    private static Color colorFor(ArchetypeChunk<EntityStore> chunk, int index, NPCEntity npc) {
        try {
            WorldSupport ws = chunk.getComponent(index, WorldSupport.getComponentType());
            if (ws == null) return null;
            Attitude attitude = ws.getDefaultPlayerAttitude();
            if (attitude == Attitude.HOSTILE) return HOSTILE;
            // REVERED is drawn with the same white as FRIENDLY.
            if (attitude == Attitude.FRIENDLY || attitude == Attitude.REVERED) return FRIENDLY;
            // Neutral: yellow calm, red if locked onto a target
            try {
                MarkedEntitySupport mes = chunk.getComponent(index, MarkedEntitySupport.getComponentType());
                if (mes != null) {
                    Ref<EntityStore> lockedTarget = mes.getMarkedEntityRef("LockedTarget");
                    // Only a "LockedTarget" slot holding a still valid ref turns a neutral mob
                    // red.
                    if (lockedTarget != null && lockedTarget.isValid()) return NEUTRAL_AGGRO;
                }
            } catch (Exception ignored) {}
            return NEUTRAL_CALM;
        } catch (Exception ignored) {
            return null;
        }
    }
}
