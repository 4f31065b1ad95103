package de.fenmenex.minimap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Server-wide settings from {@code config.json}, separate from the per-player
 * minimap settings. Created with defaults on first start.
 */
public final class MinimapConfig {

    private final Path file;

    /** When false, only OPs may change minimap settings; players stay on the default profile. */
    public boolean allowPlayerChanges = true;

    /**
     * When true, while the death marker (the place a player last died) lies OUTSIDE the visible
     * minimap, it is drawn on the rim of the map pointing towards it. While the place is inside
     * the visible map the marker sits on the exact spot. When false, the marker is only drawn if
     * the place is inside the visible map.
     */
    public boolean deathMarkerEdge = true;

    /** Size of the death marker on the minimap in pixels, 8..40. */
    public int deathMarkerSize = 18;

    /** World names in which the minimap is never shown (stored lower-case). */
    public final Set<String> disabledWorlds = new LinkedHashSet<>();

    public MinimapConfig(Path dataDir) {
        this.file = dataDir.resolve("config.json");
        load();
    }

    private void load() {
        if (Files.exists(file)) {
            try {
                String content = Files.readString(file);
                // Fields are pulled by regex instead of a JSON parser; a missing or malformed key
                // keeps its default.
                Matcher allow = Pattern.compile("\"allowPlayerChanges\"\\s*:\\s*(true|false)").matcher(content);
                if (allow.find()) allowPlayerChanges = Boolean.parseBoolean(allow.group(1));
                Matcher edge = Pattern.compile("\"deathMarkerEdge\"\\s*:\\s*(true|false)").matcher(content);
                if (edge.find()) deathMarkerEdge = Boolean.parseBoolean(edge.group(1));
                Matcher size = Pattern.compile("\"deathMarkerSize\"\\s*:\\s*(\\d+)").matcher(content);
                // Clamped to 8..40, e.g. 100 becomes 40 and 3 becomes 8; a number too long for an
                // int becomes 40 too.
                if (size.find()) deathMarkerSize = (int) Math.max(8, Math.min(40, Double.parseDouble(size.group(1))));
                // The list is read up to the first ']', so world names containing ']' would cut it
                // short.
                Matcher worlds = Pattern.compile("\"disabledWorlds\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(content);
                if (worlds.find()) {
                    // Names are trimmed and lower-cased to match the lower-case storage rule of
                    // disabledWorlds.
                    Matcher item = Pattern.compile("\"([^\"]+)\"").matcher(worlds.group(1));
                    while (item.find()) disabledWorlds.add(item.group(1).trim().toLowerCase(Locale.ROOT));
                }
            } catch (IOException unreadable) {
                // A file that cannot be read is kept as it is, not overwritten with the defaults.
                return;
            }
        }
        // Rewritten after loading, so a missing file is created and unknown or invalid values are
        // replaced by the current ones.
        save();
    }

    public void save() {
        try {
            Files.createDirectories(file.getParent());
            StringBuilder worlds = new StringBuilder();
            for (String world : disabledWorlds) {
                if (worlds.length() > 0) worlds.append(", ");
                // Quotes are stripped from names so the written array stays parseable by the regex
                // in load.
                worlds.append('"').append(world.replace("\"", "")).append('"');
            }
            // The underscore keys hold help text for admins; load never reads them.
            Files.writeString(file, "{\n"

                + "  \"_allowPlayerChanges\": \"true = every player may change their own minimap (size, zoom, corner, on/off) via /mm and the settings GUI. "
                + "false = non-OP players are locked to the admin-set default (OPs configure it with /mm admin). "
                + "Default: true\",\n"
                + "  \"allowPlayerChanges\": " + allowPlayerChanges + ",\n"

                + "  \"_deathMarkerEdge\": \"true = while the place where a player died lies OUTSIDE the visible minimap, the death marker "
                + "sticks to the rim of the map pointing towards it, so the player always sees which way to walk; inside the visible map it "
                + "sits on the exact spot. false = the marker is only drawn while the spot is inside the visible map (behaviour before 15.0.0). "
                + "Players can still hide their own death marker with the Death marker toggle. "
                + "Default: true\",\n"
                + "  \"deathMarkerEdge\": " + deathMarkerEdge + ",\n"

                + "  \"_deathMarkerSize\": \"Size of the death marker on the minimap in pixels, 8..40. "
                + "Default: 18 (12 before 15.0.0)\",\n"
                + "  \"deathMarkerSize\": " + deathMarkerSize + ",\n"

                + "  \"_disabledWorlds\": \"World names (as in /world list) in which the minimap is never shown, "
                + "e.g. [\\\"arena\\\", \\\"maze\\\"]. Worlds whose own config has WorldMap Type Disabled are hidden automatically "
                + "and need not be listed. "
                + "Default: []\",\n"
                + "  \"disabledWorlds\": [" + worlds + "]\n"

                + "}\n");
        } catch (IOException ignored) {}
    }
}
