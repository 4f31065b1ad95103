/*
 * Handles /mm for every player: one greedy string argument is split into a subcommand word and the
 * rest as its value. The admin aliases open the default-profile editor for OPs only. When the
 * server has locked player changes, non-OPs are refused any subcommand that isMutating lists.
 * Other subcommands edit the MinimapSettings object from plugin.settingsFor in place, persist it
 * through onSettingsChanged and echo the stored value, and unknown words print the help text.
 */
package de.fenmenex.minimap;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * {@code /mm ...} command. One command covers everything; the subcommand and its
 * value are parsed from a single greedy argument.
 */
public final class MinimapCommand extends AbstractPlayerCommand {

    private final FenmenexMinimap plugin;
    /**
     * The greedy string takes the whole rest of the line, e.g. "/mm markers players on" yields
     * "markers players on".
     */
    private final RequiredArg<String> argsArg;

    public MinimapCommand(FenmenexMinimap plugin) {
        super("mm", "Minimap controls");
        // Anyone may run the command; admin access is checked inside execute through isOp.
        requireNoPermission();
        this.plugin = plugin;
        this.argsArg = withRequiredArg("args", "subcommand + value", ArgTypes.GREEDY_STRING);
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef player,
                           @Nonnull World world) {
        // Trimming first keeps leading spaces from turning the first split token into an empty
        // string.
        String raw = argsArg.get(ctx).trim();
        boolean isOp = plugin.isOp(player.getUuid());
        // A blank argument shows help instead of running a subcommand.
        if (raw.isEmpty()) {
            showHelp(ctx, isOp);
            return;
        }

        // A limit of 2 keeps the value whole, e.g. "markers players on" splits into "markers" and
        // "players on", which the markers case splits again.
        String[] parts = raw.split("\\s+", 2);
        String sub = parts[0].toLowerCase();
        String value = parts.length > 1 ? parts[1].trim() : "";

        // Admin command: set the DEFAULT profile for new players (OPs only).
        if (sub.equals("admin") || sub.equals("default") || sub.equals("setup")) {
            if (!isOp) {
                ctx.sendMessage(Message.raw("You don't have permission to do that."));
                return;
            }
            plugin.openAdminSettings(ref, store, player);
            return;
        }

        // The server admin may lock players to the default profile; OPs are always exempt.
        if (!plugin.allowPlayerChanges() && !isOp && isMutating(sub)) {
            ctx.sendMessage(Message.raw("The minimap is locked by the server admin."));
            return;
        }

        // Edits below change this object in place, and the echo messages read it after
        // onSettingsChanged has normalized it.
        MinimapSettings settings = plugin.settingsFor(player);
        switch (sub) {
            case "settings", "gui", "menu" -> plugin.openSettings(ref, store, player);
            case "on" -> {
                settings.enabled = true;
                plugin.onSettingsChanged(player, settings);
                ctx.sendMessage(Message.raw("Minimap: ON"));
            }
            case "off" -> {
                settings.enabled = false;
                plugin.onSettingsChanged(player, settings);
                ctx.sendMessage(Message.raw("Minimap: OFF"));
            }
            case "rotate" -> {
                // Only on/true or off/false are accepted, setting rotationMode to 1 or 0; anything
                // else prints usage and returns before saving.
                if (value.equalsIgnoreCase("on") || value.equalsIgnoreCase("true")) {
                    settings.rotationMode = 1;
                } else if (value.equalsIgnoreCase("off") || value.equalsIgnoreCase("false")) {
                    settings.rotationMode = 0;
                } else {
                    ctx.sendMessage(Message.raw("Usage: /mm rotate on|off"));
                    return;
                }
                plugin.onSettingsChanged(player, settings);
                ctx.sendMessage(Message.raw(settings.isRotating()
                        ? "Minimap rotation: ON (map turns with your view)"
                        : "Minimap rotation: OFF (north-up)"));
            }
            case "zoom" -> {
                try {
                    // No range check happens here; a non-number such as "abc" or an empty value
                    // throws, and the usage text is shown instead.
                    settings.zoomBlocks = Integer.parseInt(value);
                    plugin.onSettingsChanged(player, settings);
                    ctx.sendMessage(Message.raw("Zoom: " + settings.zoomBlocks + " blocks"));
                } catch (Exception e) {
                    ctx.sendMessage(Message.raw("Usage: /mm zoom <16..256>"));
                }
            }
            case "size" -> {
                try {
                    settings.sizePixels = Integer.parseInt(value);
                    plugin.onSettingsChanged(player, settings);
                    ctx.sendMessage(Message.raw("Minimap size: " + settings.sizePixels + " px"));
                } catch (Exception e) {
                    ctx.sendMessage(Message.raw("Usage: /mm size <120..360> (default 240)"));
                }
            }
            case "height" -> {
                // "off" shows mobs at every height; a number enables the filter with that +/- range.
                if (value.equalsIgnoreCase("off") || value.equalsIgnoreCase("all")) {
                    settings.limitMobHeight = false;
                    plugin.onSettingsChanged(player, settings);
                    ctx.sendMessage(Message.raw("Mob height filter: off (all heights shown)"));
                } else {
                    try {
                        // The range is parsed before the flag is set, so a bad number throws
                        // before either field changes.
                        settings.mobVerticalRange = Integer.parseInt(value);
                        settings.limitMobHeight = true;
                        plugin.onSettingsChanged(player, settings);
                        ctx.sendMessage(Message.raw("Mob height filter: +/-" + settings.mobVerticalRange + " blocks"));
                    } catch (Exception e) {
                        ctx.sendMessage(Message.raw("Usage: /mm height <4..256> | off"));
                    }
                }
            }
            case "markers" -> {
                // /mm markers <players|entities|death> on|off
                String[] markerParts = value.split("\\s+", 2);
                if (markerParts.length < 2) {
                    ctx.sendMessage(Message.raw("Usage: /mm markers players|entities|death on|off"));
                    return;
                }
                String type = markerParts[0].toLowerCase();
                // Anything other than "on" in any case or exactly "true" counts as off, e.g. "yes"
                // turns the marker off.
                boolean on = markerParts[1].equalsIgnoreCase("on") || markerParts[1].equals("true");
                switch (type) {
                    case "players" -> settings.showOtherPlayers = on;
                    case "entities" -> settings.showEntities = on;
                    case "death" -> settings.showDeathMarker = on;
                    default -> {
                        ctx.sendMessage(Message.raw("Usage: /mm markers players|entities|death on|off"));
                        // Returning here skips onSettingsChanged, so an unknown marker type saves
                        // nothing.
                        return;
                    }
                }
                plugin.onSettingsChanged(player, settings);
                ctx.sendMessage(Message.raw("Markers[" + type + "] = " + (on ? "on" : "off")));
            }
            // Only reads the settings; nothing is saved.
            case "status" -> ctx.sendMessage(Message.raw(String.format(
                    "Minimap: %s, rotation=%s, size=%dpx, zoom=%d, height=%s, markers[players=%s, entities=%s, death=%s]",
                    settings.enabled ? "on" : "off",
                    settings.isRotating() ? "view" : "north-up",
                    settings.sizePixels,
                    settings.zoomBlocks,
                    settings.limitMobHeight ? "+/-" + settings.mobVerticalRange : "all",
                    settings.showOtherPlayers,
                    settings.showEntities,
                    settings.showDeathMarker)));
            case "debug" -> {
                try {
                    // Reports the caller's raw yaw from the transform, e.g. 1.571 rad is shown as
                    // 90.0 deg.
                    TransformComponent tc =
                            store.getComponent(ref, TransformComponent.getComponentType());
                    if (tc != null && tc.getRotation() != null) {
                        Rotation3f rot = tc.getRotation();
                        ctx.sendMessage(Message.raw(String.format(
                                "raw yaw: %.3f rad (%.1f deg)  pitch: %.3f  roll: %.3f",
                                rot.yaw(), Math.toDegrees(rot.yaw()), rot.pitch(), rot.roll())));
                    } else {
                        ctx.sendMessage(Message.raw("No rotation available"));
                    }
                } catch (Exception e) {
                    ctx.sendMessage(Message.raw("debug error: " + e.getMessage()));
                }
            }
            // Unknown subcommands show the help text rather than an error.
            default -> showHelp(ctx, isOp);
        }
    }

    /**
     * Lists the subcommands refused to non-OPs under the lock; a new subcommand that changes
     * settings has to be added here or the lock will not cover it.
     */
    private static boolean isMutating(String sub) {
        return switch (sub) {
            case "on", "off", "settings", "gui", "menu", "rotate", "zoom", "size", "height", "markers" -> true;
            default -> false;
        };
    }

    private void showHelp(CommandContext ctx, boolean isOp) {
        ctx.sendMessage(Message.raw("=== FenmenexMinimap ==="));
        // The lock notice goes only to non-OPs and only while player changes are disabled.
        if (!plugin.allowPlayerChanges() && !isOp) {
            ctx.sendMessage(Message.raw("(The minimap is locked by the server admin -- you can view it but not change it.)"));
        }
        ctx.sendMessage(Message.raw("/mm settings                - open the settings page"));
        ctx.sendMessage(Message.raw("/mm on|off                  - toggle minimap"));
        ctx.sendMessage(Message.raw("/mm rotate on|off           - map turns with your view / north-up"));
        ctx.sendMessage(Message.raw("/mm zoom <16..256>          - visible radius in blocks"));
        ctx.sendMessage(Message.raw("/mm size <120..360>         - your minimap panel size in px (default 240)"));
        ctx.sendMessage(Message.raw("/mm height <n>|off          - only show mobs within +/-n blocks of your height"));
        ctx.sendMessage(Message.raw("/mm markers <type> on|off   - players | entities | death"));
        ctx.sendMessage(Message.raw("/mm status                  - show current settings"));
        if (isOp) {
            ctx.sendMessage(Message.raw("/mm admin                   - (OP) set the DEFAULT minimap for new players"));
        }
    }
}
