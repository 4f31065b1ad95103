package de.fenmenex.minimap;

/**
 * Per-player minimap preferences.
 */
public final class MinimapSettings {
	// Zoom and size ranges.
	public static final int ZOOM_MIN = 16;
	public static final int ZOOM_MAX = 256;
	public static final int SIZE_MIN = 120;
	public static final int SIZE_MAX = 360;
	// How many blocks above/below the player a mob may be before it is hidden.
	public static final int VRANGE_MIN = 4;
	public static final int VRANGE_MAX = 256;

	// Minimap shape.
	public static final int SHAPE_SQUARE = 0;
	public static final int SHAPE_CIRCLE = 1;

	// On-screen corner where the minimap is drawn.
	public static final int POS_TOP_LEFT = 0;
	public static final int POS_TOP_RIGHT = 1;
	public static final int POS_BOTTOM_LEFT = 2;
	public static final int POS_BOTTOM_RIGHT = 3;

	public boolean enabled = true;
	/** 1 rotates the map with the view, 0 keeps a fixed orientation. */
	public int rotationMode = 0;

	/** Visible radius in blocks. Smaller values zoom in. */
	public int zoomBlocks = 64;
	/** Size of the minimap in HUD pixels. */
	public int sizePixels = 240;
	public int shape = SHAPE_CIRCLE;
	public boolean showBorder = true;

	public boolean showOtherPlayers = true;
	public boolean showEntities = true;
	public boolean showDeathMarker = true;

	/** Hide mobs that are far above or below the player. */
	public boolean limitMobHeight = true;
	public int mobVerticalRange = 32;

	public int position = POS_TOP_LEFT;

	public boolean isCircle() { return shape == SHAPE_CIRCLE; }

	public boolean isRotating() { return rotationMode == 1; }

	/**
	 * Every field must be copied here. A field left out keeps its declared default in copies,
	 * including players seeded from the default profile.
	 */
	public MinimapSettings copy() {
		MinimapSettings c = new MinimapSettings();
		c.enabled = enabled;
		c.rotationMode = rotationMode;
		c.zoomBlocks = zoomBlocks;
		c.sizePixels = sizePixels;
		c.shape = shape;
		c.showBorder = showBorder;
		c.showOtherPlayers = showOtherPlayers;
		c.showEntities = showEntities;
		c.showDeathMarker = showDeathMarker;
		c.limitMobHeight = limitMobHeight;
		c.mobVerticalRange = mobVerticalRange;
		c.position = position;
		return c;
	}

	/**
	 * Resets unknown rotation modes and positions, forces the circle shape with border and clamps
	 * every numeric field to its range.
	 */
	public void normalize() {
		// Only 0 and 1 are valid rotation modes. Any other stored value falls back to the fixed
		// orientation.
		if (rotationMode != 0 && rotationMode != 1) {
			rotationMode = 0;
		}
		// The square shape and the hidden border never survive normalization, whatever was stored
		// or set.
		shape = SHAPE_CIRCLE;
		showBorder = true;
		zoomBlocks = clamp(zoomBlocks, ZOOM_MIN, ZOOM_MAX);
		sizePixels = clamp(sizePixels, SIZE_MIN, SIZE_MAX);
		mobVerticalRange = clamp(mobVerticalRange, VRANGE_MIN, VRANGE_MAX);
		// Valid corners are 0 to 3. Anything else goes back to top-left.
		if (position < POS_TOP_LEFT || position > POS_BOTTOM_RIGHT) {
			position = POS_TOP_LEFT;
		}
	}

	private static int clamp(int v, int min, int max) {
		// For example, clamp(300, 16, 256) gives 256 and clamp(8, 16, 256) gives 16.
		return v < min ? min : (v > max ? max : v);
	}
}
