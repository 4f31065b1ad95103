package de.fenmenex.minimap;

import static org.junit.jupiter.api.Assertions.fail;

import com.hypixel.hytale.server.core.plugin.ConsoleServer;

import java.util.concurrent.Callable;
import java.util.function.Predicate;

/** Helpers for driving the stand-in console server and reading what a player's client shows. */
final class Harness {
  static final String ROOT = "#GlyMmRoot";
  static final String TERRAIN = "#GlyMmRoot #GlyMmClip #GlyMmTerrain";
  static final String SELF = "#GlyMmRoot #GlyMmSelf";
  static final String FRAME = "#GlyMmRoot #GlyMmFrame";
  static final String DEATH_RIM = "#GlyMmRoot #GlyMmDeathRim";
  static final String COORDS = "#GlyMmRoot #GlyMmCoordsBox #GlyMmCoords";

  private Harness() {}

  /** Polls {@code probe} every 50 ms, for at most 20 s, until {@code ok} holds; returns the last value. */
  static String await(Callable<String> probe, Predicate<String> ok) throws Exception {
    // The deadline is checked only after a failed test, so a slow probe still gets one try; fail
    // throws, which ends the loop.
    long end = System.currentTimeMillis() + 20_000;
    String last = probe.call();
    while (!ok.test(last)) {
      if (System.currentTimeMillis() > end) fail("timed out; last state:\n" + last);
      Thread.sleep(50);
      last = probe.call();
    }
    return last;
  }

  /** Waits until the player's HUD shows {@code selectorProp} with a value that {@code ok} accepts. */
  static String awaitHud(ConsoleServer server, String player, String selectorProp, Predicate<String> ok)
      throws Exception {
    return await(() -> server.client(player).describeHud(), h -> {
      String v = prop(h, selectorProp);
      return v != null && ok.test(v);
    });
  }

  /** The value printed for {@code selectorProp} ("  sel.Prop = value"), or null when it is not shown. */
  static String prop(String described, String selectorProp) {
    for (String line : described.split("\n")) {
      // The value starts five characters past the selector: two leading spaces plus " = ". For "
      // #A.B = 7" the 4-character selector "#A.B" puts the value at index 9.
      if (line.startsWith("  " + selectorProp + " = ")) return line.substring(selectorProp.length() + 5);
    }
    return null;
  }

  /** Asset paths of the visible marker slots, in slot order. */
  static String markers(String hud) {
    StringBuilder out = new StringBuilder();
    for (String line : hud.split("\n")) {
      // Adding 3 skips the " = " separator, so only the asset path is kept.
      if (line.contains("#GlyMmMk") && line.contains(".AssetPath = ")) out.append(line, line.indexOf(" = ") + 3, line.length()).append('\n');
    }
    return out.toString();
  }
}
