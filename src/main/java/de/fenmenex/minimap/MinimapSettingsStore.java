package de.fenmenex.minimap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Persists {@link MinimapSettings} as simple JSON files under the plugin data directory.
 *
 * A per-player file (`players/<uuid>.json`) holds an explicit user customisation. A separate
 * `default.json` holds the admin-configured starting profile, used to initialise players who have
 * no per-player file yet. The hand-rolled writer/reader is forgiving: unknown or missing keys are
 * ignored and absent fields keep the defaults.
 */
public final class MinimapSettingsStore {
	private final Path dataDir;
	private final Path playersDir;
	private final Path defaultFile;
	/**
	 * Holds one settings instance per player. get() hands out this same mutable object, and save()
	 * writes only what is cached.
	 */
	private final ConcurrentHashMap<UUID, MinimapSettings> cache = new ConcurrentHashMap<>();
	private final MinimapSettings defaultProfile;

	public MinimapSettingsStore(Path dataDir) {
		this.dataDir = dataDir;
		this.playersDir = dataDir.resolve("players");
		this.defaultFile = dataDir.resolve("default.json");
		// The default profile is read once, at construction, and normalized.
		this.defaultProfile = loadDefaultProfile();
	}

	public MinimapSettings get(UUID uuid) {
		// The file is read only on the first request for a uuid. Later calls return the cached
		// object.
		return cache.computeIfAbsent(uuid, this::load);
	}

	public void save(UUID uuid) {
		MinimapSettings s = cache.get(uuid);
		// A player never fetched through get() has nothing to save, so the call does nothing.
		if (s == null) {
			return;
		}
		try {
			Files.createDirectories(playersDir);
			Files.writeString(playersDir.resolve(uuid + ".json"), toJson(s));
		} catch (IOException ignored) {
		}
	}

	private MinimapSettings load(UUID uuid) {
		Path file = playersDir.resolve(uuid + ".json");
		if (!Files.exists(file)) {
			// The player gets a copy, so later edits to the default profile do not change this
			// player, and the player's edits do not change the default.
			MinimapSettings seeded = defaultProfile.copy();
			seeded.normalize();
			return seeded;
		}
		// If the file exists but cannot be read, the player starts from the built-in field
		// defaults, not the admin profile.
		MinimapSettings s = new MinimapSettings();
		try {
			applyJson(Files.readString(file), s);
		} catch (IOException ignored) {
		}
		// Normalizing after parsing clamps out-of-range file values. For example, "zoomBlocks":
		// 300 loads as 256.
		s.normalize();
		return s;
	}

	/** The live (mutable) admin-configured default profile used to seed new players. */
	public MinimapSettings getDefaultProfile() {
		return defaultProfile;
	}

	public void saveDefaultProfile() {
		defaultProfile.normalize();
		try {
			Files.createDirectories(dataDir);
			Files.writeString(defaultFile, toJson(defaultProfile));
		} catch (IOException ignored) {
		}
	}

	private MinimapSettings loadDefaultProfile() {
		MinimapSettings s = new MinimapSettings();
		if (Files.exists(defaultFile)) {
			try {
				applyJson(Files.readString(defaultFile), s);
			} catch (IOException ignored) {
			}
		}
		s.normalize();
		return s;
	}

	// --- JSON (minimal, dependency-free) ---

	static String toJson(MinimapSettings s) {
		return "{\n"
			+ "  \"enabled\": " + s.enabled + ",\n"
			+ "  \"rotationMode\": " + s.rotationMode + ",\n"
			+ "  \"zoomBlocks\": " + s.zoomBlocks + ",\n"
			+ "  \"sizePixels\": " + s.sizePixels + ",\n"
			+ "  \"shape\": " + s.shape + ",\n"
			+ "  \"showBorder\": " + s.showBorder + ",\n"
			+ "  \"showOtherPlayers\": " + s.showOtherPlayers + ",\n"
			+ "  \"showEntities\": " + s.showEntities + ",\n"
			+ "  \"showDeathMarker\": " + s.showDeathMarker + ",\n"
			+ "  \"limitMobHeight\": " + s.limitMobHeight + ",\n"
			+ "  \"mobVerticalRange\": " + s.mobVerticalRange + ",\n"
			+ "  \"position\": " + s.position + "\n"
			+ "}\n";
	}

	static void applyJson(String json, MinimapSettings s) {
		Boolean enabled = extractBool(json, "enabled");
		Integer rotationMode = extractInt(json, "rotationMode");
		Integer zoomBlocks = extractInt(json, "zoomBlocks");
		Integer sizePixels = extractInt(json, "sizePixels");
		Integer shape = extractInt(json, "shape");
		Boolean showBorder = extractBool(json, "showBorder");
		Boolean showOtherPlayers = extractBool(json, "showOtherPlayers");
		Boolean showEntities = extractBool(json, "showEntities");
		Boolean showDeathMarker = extractBool(json, "showDeathMarker");
		Boolean limitMobHeight = extractBool(json, "limitMobHeight");
		Integer mobVerticalRange = extractInt(json, "mobVerticalRange");
		Integer position = extractInt(json, "position");

		if (enabled != null) s.enabled = enabled;
		if (rotationMode != null) s.rotationMode = rotationMode;
		if (zoomBlocks != null) s.zoomBlocks = zoomBlocks;
		if (sizePixels != null) s.sizePixels = sizePixels;
		if (shape != null) s.shape = shape;
		if (showBorder != null) s.showBorder = showBorder;
		if (showOtherPlayers != null) s.showOtherPlayers = showOtherPlayers;
		if (showEntities != null) s.showEntities = showEntities;
		if (showDeathMarker != null) s.showDeathMarker = showDeathMarker;
		if (limitMobHeight != null) s.limitMobHeight = limitMobHeight;
		if (mobVerticalRange != null) s.mobVerticalRange = mobVerticalRange;
		if (position != null) s.position = position;
	}

	private static Boolean extractBool(String json, String key) {
		// Uses the first "key": true|false found anywhere in the text. The key is quoted so that
		// regex characters in it match literally.
		Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(true|false)").matcher(json);
		return m.find() ? Boolean.parseBoolean(m.group(1)) : null;
	}

	private static Integer extractInt(String json, String key) {
		// Only an optional minus sign and digits are taken. For example, "zoomBlocks": 64.5 reads
		// as 64, and a number too long for an int reads as the nearest int, for normalize to clamp.
		Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(-?\\d+)").matcher(json);
		return m.find() ? (int) Double.parseDouble(m.group(1)) : null;
	}
}
