package de.fenmenex.minimap;

import java.awt.Color;

/**
 * Immutable marker description placed in world x/z coordinates.
 */
public final class MinimapMarker {
  /** How the marker is drawn: a plain dot, a heading-pointing arrow, or the death marker. */
  public enum Style { DOT, ARROW, DEATH }

  /** The death marker's tint: near-white. */
  public static final Color DEATH_COLOR = new Color(255, 255, 255, 235);

  public final double x;
  public final double z;
  public final Color color;
  /** Heading in radians; only meaningful for {@link Style#ARROW}, else NaN. */
  public final double yaw;
  public final int size;
  public final Style style;

  private MinimapMarker(double x, double z, Color color, double yaw, int size, Style style) {
    this.x = x;
    this.z = z;
    this.color = color;
    this.yaw = yaw;
    this.size = size;
    this.style = style;
  }

  /** Plain dot at the world position, drawn at {@code size}. */
  public static MinimapMarker dot(double x, double z, Color color, int size) {
    return new MinimapMarker(x, z, color, Double.NaN, size, Style.DOT);
  }

  /** Heading-pointing arrow at the world position, drawn at {@code size}. */
  public static MinimapMarker arrow(double x, double z, Color color, double yawRadians, int size) {
    return new MinimapMarker(x, z, color, yawRadians, size, Style.ARROW);
  }

  /** Death marker at the world position in {@link #DEATH_COLOR}; {@code size} like a dot's. */
  public static MinimapMarker death(double x, double z, int size) {
    return new MinimapMarker(x, z, DEATH_COLOR, Double.NaN, size, Style.DEATH);
  }
}
