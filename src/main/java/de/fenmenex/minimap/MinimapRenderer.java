/*
 * Renders the minimap's pieces on the CPU as PNG byte arrays: a terrain buffer assembled from
 * world map tiles, a shape mask, a frame with border and cardinal letters, and marker icons and
 * arrows. The geometry helpers define how world blocks map to buffer pixels. renderTerrain and
 * terrainSignature both derive their tile range from those helpers, so the signature covers
 * exactly the tiles the terrain would draw. renderTerrain draws only tiles whose lookup has
 * already completed, and reports drawn against visited counts so incomplete terrain can be
 * detected. Mask and frame PNGs are cached in static concurrent maps, while the other icons are
 * drawn anew on every call. Terrain is encoded as a palette PNG with at most 256 colours;
 * everything else is encoded as RGBA.
 */
package de.fenmenex.minimap;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.packets.worldmap.MapImage;
import com.hypixel.hytale.server.core.universe.world.chunk.palette.BitFieldArr;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Renderiert das Minimap-Terrain und die Overlay-Bilder (Rand, Masken,
 * Marker-Punkte) CPU-seitig in PNGs. Das Terrain nutzt dieselben
 * Welt-Karten-Kacheln wie die grosse Weltkarte ({@code WorldMapManager}).
 */
public final class MinimapRenderer {

    /** Kantenlänge einer Welt-Karten-Kachel in Blöcken. */
    private static final int CHUNK = 32;

    /**
     * BG fills the terrain buffer before any tile is drawn, so areas without a finished tile show
     * this dark, nearly opaque colour. BORDER is the frame stroke, CARDINAL the letter colour, and
     * SELF the fill of the player's own arrow.
     */
    private static final Color BG = new Color(10, 18, 24, 235);
    private static final Color BORDER = new Color(206, 214, 226, 225);
    private static final Color CARDINAL = new Color(255, 220, 80, 255);
    private static final Color SELF = new Color(40, 255, 100);

    /** Bezugsgroesse der Marker-Texturen. */
    private static final int ICON_TEX = 32;

    /**
     * Texturgroesse des Player-Arrows mit Transparenz-Rand ringsum.
     */
    private static final int SELF_TEX = 40;

    /** Schrift der Kardinal-Beschriftung. */
    private static final Font CARDINAL_FONT = new Font("SansSerif", Font.BOLD, 15);

    /**
     * Encoded PNGs are keyed by shape letter, size and flags, e.g. "c200" for a 200-pixel circle
     * mask or "c200bn" for a circle frame with border and letters. Two threads racing on a missing
     * key both render the same image, and the second put simply overwrites the first.
     */
    private static final Map<String, byte[]> MASK_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> FRAME_CACHE = new ConcurrentHashMap<>();

    /**
     * The class is not instantiable; every member is static.
     */
    private MinimapRenderer() {
    }

    /** Pixel pro Welt-Block (das Minimap-Fenster zeigt den Zoom-Radius). */
    public static double pixelsPerBlock(MinimapSettings settings) {
        // Zoom is clamped to at least ZOOM_MIN, so a zero or negative setting cannot divide by
        // zero. Example: a 200-pixel window over a zoom radius of 50 blocks spans 100 blocks,
        // which gives 2 pixels per block.
        double zoom = Math.max(MinimapSettings.ZOOM_MIN, settings.zoomBlocks);
        return settings.sizePixels / (2.0 * zoom);
    }

    /**
     * Rand der Puffertextur um das Sichtfenster (mindestens 32 Pixel), damit
     * Verschiebung und Rotation vorgezeichnetes Terrain zeigen.
     */
    public static int panMarginPixels(MinimapSettings settings) {
        // The margin is half the window on each side, but never less than 32 pixels: a 200-pixel
        // window gets 100, a 40-pixel window gets 32.
        return Math.max(32, settings.sizePixels / 2);
    }

    /** Seitenlänge der quadratischen Terrain-Puffertextur. */
    public static int bufferPixels(MinimapSettings settings) {
        int size = settings.sizePixels + 2 * panMarginPixels(settings);
        // The size is bumped to an even number so that size / 2 and the halved rotated output are
        // whole pixels. Example: a 101-pixel window gets margin 50, giving 201, which becomes 202.
        if ((size & 1) != 0) {
            size++;
        }
        return size;
    }

    /** Welt-Ursprung der Puffertextur an Pixel 0/0 für ein Fenster-Zentrum. */
    public static double bufferOriginWorld(double center, MinimapSettings settings) {
        // Steps back from the centre by half the buffer width converted to blocks. With a
        // 400-pixel buffer at 2 pixels per block and centre 1000, the origin is 1000 - 400 / 2 / 2
        // = 900.
        return center - bufferPixels(settings) / 2.0 / pixelsPerBlock(settings);
    }

    /**
     * Holds the result of renderTerrain: the PNG plus how many tiles in the walked range were
     * drawn versus visited.
     */
    public static final class Terrain {

        /** Texturdaten; {@code null}, wenn keine einzige Kachel gezeichnet wurde. */
        public final byte[] png;
        /** Tatsächlich gezeichnete Kacheln. */
        public final int present;
        /** Sichtbare Kacheln insgesamt (Puffer × ggf. Rotations-Rand). */
        public final int total;

        Terrain(byte[] png, int present, int total) {
            this.png = png;
            this.present = present;
            this.total = total;
        }

        /**
         * {@code true}, wenn alle sichtbaren Kacheln gezeichnet wurden.
         */
        public boolean complete() {
            // Returns false when no tile was visited at all, for example with a null manager, even
            // though 0 >= 0 would otherwise pass.
            return total > 0 && present >= total;
        }
    }

    /**
     * Rendert die Terrain-Puffertextur aus den Kacheln des
     * {@link WorldMapManager}. Bei Rotation wird der Puffer um seine Mitte
     * gedreht und, ausser bei {@code northUp}, halb so gross ausgegeben.
     */
    public static Terrain renderTerrain(WorldMapManager manager, double centerX, double centerZ,
                                        MinimapSettings settings, double rotationYaw, boolean northUp) {
        // These values come from the same helpers that terrainSignature uses, so both methods walk
        // an identical tile range for the same centre and settings.
        final int size = bufferPixels(settings);
        final double ppb = pixelsPerBlock(settings);
        final double originX = bufferOriginWorld(centerX, settings);
        final double originZ = bufferOriginWorld(centerZ, settings);
        boolean rotate = rotationYaw != 0.0;
        // Rotated output that is not north-up is produced at half resolution; a 400-pixel buffer
        // yields a 200-pixel image. The g.scale call below maps full-size drawing coordinates onto
        // it.
        double scale = (rotate && !northUp) ? 0.5 : 1.0;
        int outSize = Math.max(1, (int) Math.round(size * scale));
        BufferedImage image = new BufferedImage(outSize, outSize, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(BG);
        // The background is painted first, so any tile that is missing or throws stays this
        // colour; with a null manager this fill is the whole image.
        g.fillRect(0, 0, outSize, outSize);

        int present = 0;
        int total = 0;
        if (manager != null) {
            // Nearest-neighbour interpolation keeps tile pixels hard-edged when tiles are
            // stretched to tileScreen.
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            if (rotate) {
                // Scaling comes before rotating about size / 2, so all later tile offsets stay in
                // full-buffer pixels. Antialiasing smooths the edges of the rotated tiles.
                g.scale(scale, scale);
                g.rotate(-rotationYaw, size / 2.0, size / 2.0);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            }
            // Genügend Kachelrand für die volle Puffertextur + Rotations-Überstand.
            double bufferWorld = size / ppb;
            // On every side the range widens by about 0.207 of the buffer width, covering the
            // corners that rotation swings into view; for a 200-block buffer that is roughly 41
            // blocks per side.
            double extra = rotate ? bufferWorld * ROT_EXTRA : 0.0;
            // Flooring the low edge and ceiling the high edge before converting to tile
            // coordinates keeps partly visible tiles at both ends in range.
            int minCx = ChunkUtil.chunkCoordinate((int) Math.floor(originX - extra));
            int minCz = ChunkUtil.chunkCoordinate((int) Math.floor(originZ - extra));
            int maxCx = ChunkUtil.chunkCoordinate((int) Math.ceil(originX + bufferWorld + extra));
            int maxCz = ChunkUtil.chunkCoordinate((int) Math.ceil(originZ + bufferWorld + extra));
            // Rounded up so that tiles placed at rounded offsets overlap instead of leaving seams;
            // at 2 pixels per block a 32-block tile covers 64 pixels.
            int tileScreen = (int) Math.ceil(CHUNK * ppb);
                for (int cz = minCz; cz <= maxCz; cz++) {
                    for (int cx = minCx; cx <= maxCx; cx++) {
                        // total is counted before the lookup, so tiles that are still loading,
                        // empty, undecodable or throwing count toward total but not toward
                        // present.
                        total++;
                        try {
                            // Nur bereits fertige Kacheln; noch ladende bleiben leer.
                            MapImage mapImage = manager.getImageAsync(cx, cz).getNow(null);
                            if (mapImage == null || mapImage.width <= 0 || mapImage.height <= 0) {
                                continue;
                            }
                            // The tile is decoded to ARGB, wrapped in an image at its native size,
                            // then stretched to tileScreen at its world offset.
                            int[] pixels = decodePixels(mapImage);
                            if (pixels == null) {
                                continue;
                            }
                            BufferedImage tile = new BufferedImage(mapImage.width, mapImage.height, BufferedImage.TYPE_INT_ARGB);
                            tile.setRGB(0, 0, mapImage.width, mapImage.height, pixels, 0, mapImage.width);
                            // This is the tile's world corner relative to the buffer origin, in
                            // pixels. Example: tile 46 starts at block 1472; with origin 900 at 2
                            // pixels per block it lands at (1472 - 900) * 2 = 1144.
                            int dx = (int) Math.round((cx * (double) CHUNK - originX) * ppb);
                            int dy = (int) Math.round((cz * (double) CHUNK - originZ) * ppb);
                            g.drawImage(tile, dx, dy, tileScreen, tileScreen, null);
                            present++;
                        } catch (Throwable ignored) {
                            // Kachel fehlt → leer.
                        }
                    }
                }
            }
        g.dispose();
        // When nothing was drawn no PNG is encoded; the caller receives null png with the visited
        // count, and complete() stays false.
        if (present == 0) {
            return new Terrain(null, 0, total);
        }
        // The image is encoded as a palette PNG limited to 256 colours by toPngIndexed.
        return new Terrain(toPngIndexed(image), present, total);
    }

    /** Hash über die im Speicher liegenden Kacheln des Puffers; ändert sich mit deren Inhalt. */
    public static long terrainSignature(WorldMapManager manager, double centerX, double centerZ,
                                        MinimapSettings settings, boolean rotate) {
        // A null manager yields a fixed 0 signature.
        if (manager == null) {
            return 0L;
        }
        double ppb = pixelsPerBlock(settings);
        int size = bufferPixels(settings);
        double originX = bufferOriginWorld(centerX, settings);
        double originZ = bufferOriginWorld(centerZ, settings);
        double bufferWorld = size / ppb;
        // For the range to match renderTerrain, rotate must be true exactly when renderTerrain
        // would get a non-zero yaw.
        double extra = rotate ? bufferWorld * ROT_EXTRA : 0.0;
        int minCx = ChunkUtil.chunkCoordinate((int) Math.floor(originX - extra));
        int minCz = ChunkUtil.chunkCoordinate((int) Math.floor(originZ - extra));
        int maxCx = ChunkUtil.chunkCoordinate((int) Math.ceil(originX + bufferWorld + extra));
        int maxCz = ChunkUtil.chunkCoordinate((int) Math.ceil(originZ + bufferWorld + extra));
        long hash = 1469598103934665603L;
        for (int cz = minCz; cz <= maxCz; cz++) {
            for (int cx = minCx; cx <= maxCx; cx++) {
                // A tile that is absent or throws contributes the constant 1, so a tile that later
                // appears with data changes the hash.
                long value = 1L;
                try {
                    MapImage mapImage = manager.getImageIfInMemory(cx, cz);
                    if (mapImage != null) {
                        value = 31L * value + mapImage.width;
                        value = 31L * value + mapImage.height;
                        value = 31L * value + Byte.toUnsignedInt(mapImage.bitsPerIndex);
                        // Tile content enters only through sampleHash, which reads five positions
                        // from each array, alongside width, height and bits per index.
                        value = 31L * value + sampleHash(mapImage.packedIndices);
                        value = 31L * value + sampleHash(mapImage.palette);
                    }
                } catch (Throwable ignored) {
                }
                // Each tile's value is mixed in by XOR followed by multiplication in row-major
                // order, so equal tiles at different positions still change the result.
                hash ^= value;
                hash *= 1099511628211L;
            }
        }
        return hash;
    }

    /**
     * Starts from the array length and folds in five positions (first, quarter, middle, three
     * quarters, last) with factor 31. For length 8 these are 0, 2, 4, 6 and 7; for length 1 all
     * five read index 0. Null or empty input gives 0.
     */
    private static long sampleHash(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return 0L;
        }
        long result = bytes.length;
        int[] positions = {0, bytes.length / 4, bytes.length / 2, bytes.length * 3 / 4, bytes.length - 1};
        for (int position : positions) {
            result = 31L * result + Byte.toUnsignedInt(bytes[position]);
        }
        return result;
    }

    /**
     * Uses the same sampling for int arrays, but values are added as signed ints, whereas the byte
     * variant adds unsigned bytes.
     */
    private static long sampleHash(int[] values) {
        if (values == null || values.length == 0) {
            return 0L;
        }
        long result = values.length;
        int[] positions = {0, values.length / 4, values.length / 2, values.length * 3 / 4, values.length - 1};
        for (int position : positions) {
            result = 31L * result + values[position];
        }
        return result;
    }

    /**
     * Weisse Alphamaske in Minimap-Form; bei rechteckiger Form ein volles
     * weisses Quadrat.
     */
    public static byte[] renderShapeMask(MinimapSettings settings) {
        // Example key: "r64" for a 64-pixel rectangle. A null result from toPng is not stored, so
        // a failed encode is attempted again on the next call.
        String cacheKey = (settings.isCircle() ? "c" : "r") + settings.sizePixels;
        byte[] cached = MASK_CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        int size = settings.sizePixels;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        // The antialiased ellipse fills the full square and gives the circle soft alpha edges; the
        // rectangle mask is fully opaque.
        if (settings.isCircle()) {
            g.fill(new Ellipse2D.Double(0, 0, size, size));
        } else {
            g.fillRect(0, 0, size, size);
        }
        g.dispose();
        byte[] png = toPng(image);
        if (png != null) {
            MASK_CACHE.put(cacheKey, png);
        }
        return png;
    }

    /** Rand + optionale Kardinal-Beschriftung; leer auf transparentem Grund. */
    public static byte[] renderFrame(MinimapSettings settings, boolean northUp) {
        // The key covers every input that changes the drawing: shape, size, the border flag and
        // the letters flag.
        String cacheKey = (settings.isCircle() ? "c" : "r") + settings.sizePixels
                + (settings.showBorder ? "b" : "") + (northUp ? "n" : "");
        byte[] cached = FRAME_CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        int size = settings.sizePixels;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (settings.showBorder) {
            g.setColor(BORDER);
            g.setStroke(new BasicStroke(2.0f));
            if (settings.isCircle()) {
                // A 2-pixel stroke centred on a path inset by 1 stays inside the image. The
                // rectangle uses size - 3 because drawRect's outline spans width + 1 pixels.
                g.draw(new Ellipse2D.Double(1, 1, size - 2, size - 2));
            } else {
                g.drawRect(1, 1, size - 3, size - 3);
            }
        }
        if (northUp) {
            g.setFont(CARDINAL_FONT);
            // Letters are centred 11 pixels in from each edge: N at the top, S at the bottom, O on
            // the right and W on the left.
            int off = 11;
            drawCardinal(g, "N", size / 2, off);
            drawCardinal(g, "S", size / 2, size - off);
            drawCardinal(g, "O", size - off, size / 2);
            drawCardinal(g, "W", off, size / 2);
        }
        g.dispose();
        byte[] png = toPng(image);
        if (png != null) {
            FRAME_CACHE.put(cacheKey, png);
        }
        return png;
    }

    /**
     * Einzelner Kardinal-Buchstabe mittig auf transparentem Grund.
     */
    public static byte[] renderCardinalBadge(String letter, int size) {
        // size is used as given; BufferedImage rejects a width or height that is not positive.
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(CARDINAL_FONT);
        drawCardinal(g, letter, size / 2, size / 2);
        g.dispose();
        return toPng(image);
    }

    /**
     * Rotiert (dx, dz) um rotationYaw; ohne Rotation bleibt der Offset
     * unverändert.
     */
    public static double[] rotateOffset(double dx, double dz, double rotationYaw) {
        // A zero yaw returns a new array with the inputs unchanged. Otherwise the offset is
        // rotated by -yaw, matching g.rotate(-rotationYaw) in renderTerrain; (1, 0) at yaw π/2
        // becomes (0, -1).
        if (rotationYaw == 0.0) {
            return new double[] {dx, dz};
        }
        double sin = Math.sin(rotationYaw);
        double cos = Math.cos(rotationYaw);
        return new double[] {dx * cos + dz * sin, -dx * sin + dz * cos};
    }

    private static void drawCardinal(Graphics2D graphics, String text, int cx, int cy) {
        FontMetrics metrics = graphics.getFontMetrics();
        // The text is centred horizontally by half its width and vertically by half the ascent,
        // one pixel higher. A dark copy is drawn one pixel down and right first, so the coloured
        // letter sits on top of it as a shadow.
        int textX = cx - metrics.stringWidth(text) / 2;
        int textY = cy + metrics.getAscent() / 2 - 1;
        graphics.setColor(new Color(0, 0, 0, 170));
        graphics.drawString(text, textX + 1, textY + 1);
        graphics.setColor(CARDINAL);
        graphics.drawString(text, textX, textY);
    }

    /** Farbiger Punkt mit dunkler Kontur. */
    public static byte[] renderDot(int rgb) {
        // The dot's 24-pixel fill sits inside a 28-pixel dark oval, leaving a 2-pixel outline
        // within the 32-pixel texture.
        int size = ICON_TEX;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int center = size / 2;
        int radius = 12;
        g.setColor(new Color(0, 0, 0, 200));
        g.fillOval(center - radius - 2, center - radius - 2, (radius + 2) * 2, (radius + 2) * 2);
        // OR-ing in 0xFF000000 makes the fill fully opaque whatever the top byte of rgb is.
        g.setColor(new Color(0xFF000000 | rgb, true));
        g.fillOval(center - radius, center - radius, radius * 2, radius * 2);
        g.dispose();
        return toPng(image);
    }

    /** Kreuz-Symbol X in Todesmarker-Farbe. */
    public static byte[] renderDeath() {
        int size = ICON_TEX;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Each stroke runs from (6, 6) to (26, 26) and from (6, 26) to (26, 6). The 6-pixel dark
        // stroke under the 3-pixel coloured one leaves a 1.5-pixel outline on each side.
        int inset = 6;
        g.setStroke(new BasicStroke(6.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(0, 0, 0, 220));
        g.drawLine(inset, inset, size - inset, size - inset);
        g.drawLine(inset, size - inset, size - inset, inset);
        g.setStroke(new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(MinimapMarker.DEATH_COLOR);
        g.drawLine(inset, inset, size - inset, size - inset);
        g.drawLine(inset, size - inset, size - inset, inset);
        g.dispose();
        return toPng(image);
    }

    /**
     * Feiner Spielerpfeil in 40x40; der Rand um den Pfeil bleibt transparent.
     */
    public static byte[] renderSelfArrow(double screenAngle) {
        return renderArrow(screenAngle, SELF);
    }

    /**
     * Pfeil in der Form des Spielerpfeils und in der Farbe {@code fill} (auch fuer andere Spieler).
     */
    public static byte[] renderArrow(double screenAngle, Color fill) {
        int size = SELF_TEX;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        double cx = size / 2.0;
        double cy = size / 2.0;
        // arrowSize is 12.8: the tip sits at y = -12.8, the rear corners at (±9.216, 12.8) and the
        // notch at y = 4.48. The farthest point is about 15.8 pixels from the centre, so the arrow
        // stays inside the 40-pixel texture at any angle.
        double arrowSize = ICON_TEX * 0.40;
        Path2D.Double arrow = new Path2D.Double();
        arrow.moveTo(0, -arrowSize);
        arrow.lineTo(arrowSize * 0.72, arrowSize);
        arrow.lineTo(0, arrowSize * 0.35);
        arrow.lineTo(-arrowSize * 0.72, arrowSize);
        arrow.closePath();
        AffineTransform originalTransform = g.getTransform();
        g.translate(cx, cy);
        // A NaN angle leaves the arrow unrotated, pointing up, instead of passing NaN into the
        // transform.
        if (!Double.isNaN(screenAngle)) {
            g.rotate(screenAngle);
        }
        g.setColor(fill);
        g.fill(arrow);
        g.setColor(new Color(0, 0, 0, 220));
        g.setStroke(new BasicStroke(1.5f));
        g.draw(arrow);
        g.setTransform(originalTransform);
        g.dispose();
        return toPng(image);
    }

    /** 1x1 transparentes PNG (leere Terrain-Stufe). */
    public static byte[] renderBlank() {
        // A fully transparent single pixel, since a new ARGB image starts with all components
        // zero.
        return toPng(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
    }

    /**
     * Spieler-Yaw in Bildschirmwinkel übersetzen. Die Blickrichtung ist
     * Welt-(-sinYaw, -cosYaw); der Winkel ist atan2(-cosYaw, -sinYaw) + π/2
     * (Achsen: x nach rechts, z nach unten). NaN ergibt 0.
     */
    public static double screenAngleForYaw(double playerYaw) {
        // Examples: yaw 0 gives atan2(-1, -0) + π/2 = 0, so the arrow points up. Yaw π/2 gives a
        // direction of about (-1, 0), an angle near -π + π/2 = -π/2, so the arrow points left.
        if (Double.isNaN(playerYaw)) {
            return 0.0;
        }
        double dxNorth = -Math.sin(playerYaw);
        double dzNorth = -Math.cos(playerYaw);
        return Math.atan2(dzNorth, dxNorth) + Math.PI / 2;
    }

    /**
     * Schreibt ein indiziertes PNG mit den bis zu 256 häufigsten Farben;
     * seltenere Farben werden auf die nächstliegende Palettenfarbe abgebildet.
     * Fallback, falls das indizierte PNG scheitert: RGBA-PNG.
     */
    static byte[] toPngIndexed(BufferedImage image) {
        try {
            int width = image.getWidth();
            int height = image.getHeight();
            int[] argbPixels = image.getRGB(0, 0, width, height, null, 0, width);
            // Offene Adressierung zählt eindeutige ARGB-Farben ohne
            // Allokation pro Pixel.
            int tableSize = 1 << 12;
            // keys and counts form an open-addressing table in which a count of 0 marks an empty
            // slot; every stored colour reaches at least 1 through the increment below.
            int[] keys = new int[tableSize];
            int[] counts = new int[tableSize];
            int uniqueCount = 0;
            for (int argb : argbPixels) {
                // A multiplicative hash masked to the table size picks the slot, and linear
                // probing continues until an empty slot or the same colour is found.
                int slot = ((argb * 0x9E3779B1) >>> 1) & (tableSize - 1);
                while (counts[slot] != 0 && keys[slot] != argb) {
                    slot = (slot + 1) & (tableSize - 1);
                }
                if (counts[slot] == 0) {
                    keys[slot] = argb;
                    uniqueCount++;
                    // The table doubles once it is more than half full; the 2049th distinct colour
                    // grows it from 4096 to 8192. Existing entries are rehashed, then the current
                    // colour is reinserted with count 0 and incremented below.
                    if (uniqueCount * 2 > tableSize) {
                        int newSize = tableSize * 2;
                        int[] newKeys = new int[newSize];
                        int[] newCounts = new int[newSize];
                        for (int old = 0; old < tableSize; old++) {
                            if (counts[old] == 0) {
                                continue;
                            }
                            int target = ((keys[old] * 0x9E3779B1) >>> 1) & (newSize - 1);
                            while (newCounts[target] != 0) {
                                target = (target + 1) & (newSize - 1);
                            }
                            newKeys[target] = keys[old];
                            newCounts[target] = counts[old];
                        }
                        keys = newKeys;
                        counts = newCounts;
                        tableSize = newSize;
                        slot = ((argb * 0x9E3779B1) >>> 1) & (tableSize - 1);
                        while (counts[slot] != 0 && keys[slot] != argb) {
                            slot = (slot + 1) & (tableSize - 1);
                        }
                        keys[slot] = argb;
                    }
                }
                counts[slot]++;
            }
            long[] packedInk = new long[uniqueCount];
            int packedIndex = 0;
            for (int slot = 0; slot < tableSize; slot++) {
                if (counts[slot] != 0) {
                    // The count goes in the upper 32 bits and the colour in the lower, so an
                    // ascending sort orders by frequency, with ties broken by the colour's
                    // unsigned value. The palette reads from the end, most frequent first.
                    packedInk[packedIndex++] = (long) counts[slot] << 32
                            | (keys[slot] & 0xFFFF_FFFFL);
                }
            }
            Arrays.sort(packedInk);
            // Example: 300 distinct colours give 256 palette entries, and the 44 rarest colours
            // are remapped.
            int paletteSize = Math.min(256, uniqueCount);
            int[] colors = new int[paletteSize];
            // colorIndex mirrors the table slots: it holds the palette index for palette colours
            // and -1 for the rest until their nearest match is found.
            int[] colorIndex = new int[tableSize];
            Arrays.fill(colorIndex, -1);
            for (int palette = 0; palette < paletteSize; palette++) {
                colors[palette] = (int) packedInk[uniqueCount - 1 - palette];
                int slot = colors[palette] * 0x9E3779B1;
                slot = (slot >>> 1) & (tableSize - 1);
                // This probe loop always terminates because every palette colour came from the
                // table.
                while (keys[slot] != colors[palette]) {
                    slot = (slot + 1) & (tableSize - 1);
                }
                colorIndex[slot] = palette;
            }
            byte[] red = new byte[paletteSize];
            byte[] green = new byte[paletteSize];
            byte[] blue = new byte[paletteSize];
            byte[] alpha = new byte[paletteSize];
            for (int palette = 0; palette < paletteSize; palette++) {
                // The ARGB colours are split into the per-channel arrays that IndexColorModel
                // expects, keeping alpha.
                red[palette] = (byte) (colors[palette] >> 16);
                green[palette] = (byte) (colors[palette] >> 8);
                blue[palette] = (byte) colors[palette];
                alpha[palette] = (byte) (colors[palette] >>> 24);
            }
            byte[] indexedPixels = new byte[width * height];
            for (int pixel = 0; pixel < argbPixels.length; pixel++) {
                int argb = argbPixels[pixel];
                int slot = argb * 0x9E3779B1;
                slot = (slot >>> 1) & (tableSize - 1);
                while (keys[slot] != argb) {
                    slot = (slot + 1) & (tableSize - 1);
                }
                int index = colorIndex[slot];
                // The nearest-colour search runs once per remapped colour; its result is stored in
                // colorIndex, so later pixels of the same colour skip the search.
                if (index < 0) {
                    int a = argb >>> 24;
                    int r = argb >> 16 & 0xFF;
                    int g = argb >> 8 & 0xFF;
                    int b = argb & 0xFF;
                    long best = Long.MAX_VALUE;
                    for (int palette = 0; palette < paletteSize; palette++) {
                        int da = a - (colors[palette] >>> 24);
                        int dr = r - (colors[palette] >> 16 & 0xFF);
                        int dg = g - (colors[palette] >> 8 & 0xFF);
                        int db = b - (colors[palette] & 0xFF);
                        // Alpha-Abweichung zählt vierfach.
                        long distance = (long) da * da * 4L + (long) dr * dr + (long) dg * dg
                                + (long) db * db;
                        // A strict comparison keeps the earlier, more frequent entry on ties. A
                        // transparent pixel against an opaque palette colour already scores 255 *
                        // 255 * 4 = 260100 from alpha alone.
                        if (distance < best) {
                            best = distance;
                            index = palette;
                        }
                    }
                    colorIndex[slot] = index;
                }
                // Indices from 128 to 255 become negative Java bytes, but the 8-bit indexed raster
                // reads them as unsigned.
                indexedPixels[pixel] = (byte) index;
            }
            IndexColorModel palette = new IndexColorModel(8, paletteSize, red, green, blue, alpha);
            BufferedImage indexed = new BufferedImage(width, height,
                    BufferedImage.TYPE_BYTE_INDEXED, palette);
            indexed.getRaster().setDataElements(0, 0, width, height, indexedPixels);
            byte[] png = toPng(indexed);
            // If the indexed encode returns null, the ARGB source is encoded instead; any
            // exception above takes the same fallback.
            return png != null ? png : toPng(image);
        } catch (Throwable ignored) {
            return toPng(image);
        }
    }

    private static byte[] toPng(BufferedImage image) {
        try {
            // The buffer starts at one byte per pixel, and at least 1024 bytes. Any exception
            // during writing yields null.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(1024,
                    image.getWidth() * image.getHeight()));
            ImageIO.write(image, "PNG", out);
            return out.toByteArray();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Dekodiert eine Welt-Karten-Kachel (Palette + gepackte Indizes) in
     * ARGB-Pixel; {@code null} bei ungültigen Daten.
     */
    private static int[] decodePixels(MapImage mapImage) {
        // The product is computed in long so huge sizes cannot wrap; 70000 × 70000 exceeds the int
        // range and is rejected.
        long pixelCountLong = (long) mapImage.width * mapImage.height;
        if (pixelCountLong <= 0 || pixelCountLong > Integer.MAX_VALUE) {
            return null;
        }
        int pixelCount = (int) pixelCountLong;
        int[] palette = mapImage.palette;
        if (palette == null || palette.length == 0) {
            return null;
        }
        byte[] packed = mapImage.packedIndices;
        int bits = Byte.toUnsignedInt(mapImage.bitsPerIndex);
        int[] pixels;
        // Packed path: entries of the given bit width are unpacked through BitFieldArr, and any
        // entry outside the palette falls back to palette[0].
        if (packed != null && packed.length != 0 && bits > 0) {
            BitFieldArr indices = new BitFieldArr(bits, pixelCount);
            indices.set(packed);
            pixels = new int[pixelCount];
            for (int index = 0; index < pixelCount; index++) {
                int entry = indices.get(index);
                pixels[index] = palette[entry >= 0 && entry < palette.length ? entry : 0];
            }
        } else if (palette.length == pixelCount) {
            pixels = Arrays.copyOf(palette, pixelCount);
        } else {
            return null;
        }
        // Kacheln speichern RGBA; BufferedImage erwartet ARGB.
        for (int index = 0; index < pixels.length; index++) {
            // Example: RGBA 0x11223344 becomes ARGB 0x44112233.
            pixels[index] = Integer.rotateRight(pixels[index], 8);
        }
        return pixels;
    }

    /** Zusätzlicher Kachelrand-Anteil, damit ein gedrehter Puffer keine Lücken zeigt. */
    private static final double ROT_EXTRA = (Math.sqrt(2.0) - 1.0) / 2.0;

}
