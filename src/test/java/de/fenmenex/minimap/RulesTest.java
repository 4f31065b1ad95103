/*
 * Tests the rules beneath the jobs one at a time. These cover settings copy and clamping, settings
 * files and their default profile, config parsing and rewriting, command replies and locks,
 * settings page actions, chunked asset delivery, indexed PNG encoding, terrain tile decoding and
 * screen angle maths. Most tests call the plugin classes directly on files in a per-test temp
 * folder. The two that start a ConsoleServer stop it in a finally block, because this class has no
 * @AfterEach hook.
 */
package de.fenmenex.minimap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.packets.setup.AssetFinalize;
import com.hypixel.hytale.protocol.packets.setup.AssetInitialize;
import com.hypixel.hytale.protocol.packets.setup.AssetPart;
import com.hypixel.hytale.protocol.packets.setup.RequestCommonAssetsRebuild;
import com.hypixel.hytale.protocol.packets.worldmap.MapImage;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.plugin.ConsoleServer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.chunk.palette.BitFieldArr;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that the jobs rest on. */
class RulesTest {
  /**
   * JUnit gives each test a new folder, so settings and config files never leak between tests.
   */
  @TempDir Path dir;

  /**
   * Sets each listed field away from the values that normalize and the defaults produce elsewhere
   * in these tests. Comparing JSON output then shows whether a copy or a store round trip carries
   * them.
   */
  private static MinimapSettings allChanged() {
    MinimapSettings s = new MinimapSettings();
    s.enabled = false;
    s.rotationMode = 1;
    s.zoomBlocks = 100;
    s.sizePixels = 200;
    s.shape = MinimapSettings.SHAPE_SQUARE;
    s.showBorder = false;
    s.showOtherPlayers = false;
    s.showEntities = false;
    s.showDeathMarker = false;
    s.limitMobHeight = false;
    s.mobVerticalRange = 50;
    s.position = MinimapSettings.POS_BOTTOM_RIGHT;
    return s;
  }

  @Test
  void settingsCopyKeepsEveryFieldAndNormalizeClampsAndResets() {
    MinimapSettings s = allChanged();
    // Equal JSON is used as the test that copy carries every serialised field.
    assertEquals(MinimapSettingsStore.toJson(s), MinimapSettingsStore.toJson(s.copy()));

    // Upper-side cases: rotation 5 goes to 0, zoom 300 to 256, size 50 to 120, range 1 to 4, and
    // position 7 to top-left.
    s.rotationMode = 5;
    s.zoomBlocks = 300;
    s.sizePixels = 50;
    s.mobVerticalRange = 1;
    s.position = 7;
    s.normalize();
    assertEquals(0, s.rotationMode);
    assertEquals(256, s.zoomBlocks);
    assertEquals(120, s.sizePixels);
    assertEquals(4, s.mobVerticalRange);
    assertEquals(MinimapSettings.POS_TOP_LEFT, s.position);
    // Normalize also returns shape to circle and showBorder to true, though allChanged set a
    // square without a border.
    assertTrue(s.isCircle() && s.showBorder);

    // Lower-side cases: zoom 8 goes to 16, size 999 to 360, and range 999 to 256. An invalid
    // position resets to top-left from either side, as 7 and -1 both show.
    s.zoomBlocks = 8;
    s.sizePixels = 999;
    s.mobVerticalRange = 999;
    s.position = -1;
    s.normalize();
    assertEquals(16, s.zoomBlocks);
    assertEquals(360, s.sizePixels);
    assertEquals(256, s.mobVerticalRange);
    assertEquals(MinimapSettings.POS_TOP_LEFT, s.position);
  }

  @Test
  void settingsStoreRoundTripsSeedsFromDefaultAndSurvivesBadFiles() throws Exception {
    MinimapSettings back = new MinimapSettings();
    MinimapSettingsStore.applyJson(MinimapSettingsStore.toJson(allChanged()), back);
    assertEquals(MinimapSettingsStore.toJson(allChanged()), MinimapSettingsStore.toJson(back));

    // sizePixels 999 comes back as 360, so the default profile is normalized when it is loaded.
    Files.writeString(dir.resolve("default.json"), "{\"zoomBlocks\": 128, \"rotationMode\": 1, \"sizePixels\": 999}");
    MinimapSettingsStore store = new MinimapSettingsStore(dir);
    UUID a = UUID.randomUUID();
    MinimapSettings seeded = store.get(a);
    assertEquals(128, seeded.zoomBlocks);
    assertEquals(1, seeded.rotationMode);
    assertEquals(360, seeded.sizePixels);
    seeded.zoomBlocks = 32;
    // Changing the seeded player leaves the default profile at 128.
    assertEquals(128, store.getDefaultProfile().zoomBlocks, "a seeded player holds a copy");
    store.save(a);
    // Saving a player who was never fetched writes no file.
    UUID neverFetched = UUID.randomUUID();
    store.save(neverFetched);
    assertFalse(Files.exists(dir.resolve("players/" + neverFetched + ".json")));
    assertEquals(32, new MinimapSettingsStore(dir).get(a).zoomBlocks);

    UUID bad = UUID.randomUUID();
    UUID wide = UUID.randomUUID();
    // The players folder already exists here, created by save(a), so these direct writes succeed.
    Files.writeString(dir.resolve("players/" + bad + ".json"), "not json at all");
    Files.writeString(dir.resolve("players/" + wide + ".json"), "{\"zoomBlocks\": 300, \"position\": 9}");
    MinimapSettingsStore reread = new MinimapSettingsStore(dir);
    // A broken file falls back to the built-in 64 and 0, not to default.json's 128 and 1.
    assertEquals(64, reread.get(bad).zoomBlocks, "an unreadable file starts from the built-in defaults");
    assertEquals(0, reread.get(bad).rotationMode);
    assertEquals(256, reread.get(wide).zoomBlocks);
    assertEquals(MinimapSettings.POS_TOP_LEFT, reread.get(wide).position);
  }

  @Test
  void configClampsLowerCasesWorldsAndRewritesItsFile() throws Exception {
    Path file = dir.resolve("config.json");
    // Size 100 should clamp to 40, world names should be trimmed and lower-cased, and the unknown
    // extra key should be dropped from the rewrite.
    Files.writeString(file, "{\"deathMarkerSize\": 100, \"deathMarkerEdge\": false, "
        + "\"disabledWorlds\": [\" Arena \", \"MAZE\"], \"allowPlayerChanges\": false, \"extra\": 1}");
    MinimapConfig config = new MinimapConfig(dir);
    assertEquals(40, config.deathMarkerSize);
    assertFalse(config.deathMarkerEdge);
    assertFalse(config.allowPlayerChanges);
    // Copied into a list so the order can be compared as well as the contents.
    assertEquals(List.of("arena", "maze"), new ArrayList<>(config.disabledWorlds));
    String rewritten = Files.readString(file);
    assertTrue(rewritten.contains("\"deathMarkerSize\": 40,") && rewritten.contains("\"disabledWorlds\": [\"arena\", \"maze\"]")
        && !rewritten.contains("extra"), rewritten);

    // The lower bound: 3 becomes 8.
    Files.writeString(file, "{\"deathMarkerSize\": 3}");
    assertEquals(8, new MinimapConfig(dir).deathMarkerSize);
    // The file is written as ISO-8859-1 bytes. The test expects it to count as unreadable and to
    // be left byte for byte.
    byte[] latin1 = "{\"allowPlayerChanges\": false, \"disabledWorlds\": [\"caf\u00e9\"]}".getBytes(StandardCharsets.ISO_8859_1);
    Files.write(file, latin1);
    new MinimapConfig(dir);
    assertArrayEquals(latin1, Files.readAllBytes(file), "a file that cannot be read is kept");
    Files.delete(file);
    // With no file, the defaults apply (edge true, changes allowed, size 18) and the file is
    // written anew.
    MinimapConfig fresh = new MinimapConfig(dir);
    assertTrue(fresh.allowPlayerChanges && fresh.deathMarkerEdge && fresh.deathMarkerSize == 18);
    assertTrue(Files.readString(file).contains("\"allowPlayerChanges\": true,"));
  }

  @Test
  void commandRepliesUsageLocksNonOperatorsAndGatesAdmin() throws Exception {
    Path data = dir.resolve("mods/FenmenexMinimap");
    Files.createDirectories(data);
    // allowPlayerChanges false locks changes for players who are not operators; alice is opped
    // below and bob is not.
    Files.writeString(data.resolve("config.json"), "{\"allowPlayerChanges\": false}");
    ConsoleServer server = new ConsoleServer(dir);
    try {
      server.op("alice");
      server.join("alice", "default");
      server.join("bob", "default");
      // Each malformed argument gets its usage line, saves no file, and leaves the defaults
      // unchanged.
      assertEquals("Usage: /mm zoom <16..256>", server.command("alice", "/mm zoom abc"));
      assertEquals("Usage: /mm size <120..360> (default 240)", server.command("alice", "/mm size big"));
      assertEquals("Usage: /mm height <4..256> | off", server.command("alice", "/mm height high"));
      assertEquals("Usage: /mm rotate on|off", server.command("alice", "/mm rotate maybe"));
      String markersUsage = "Usage: /mm markers players|entities|death on|off";
      assertEquals(markersUsage, server.command("alice", "/mm markers players"));
      assertEquals(markersUsage, server.command("alice", "/mm markers ghosts on"));
      assertFalse(Files.exists(data.resolve("players/" + ConsoleServer.uuidOf("alice") + ".json")));
      assertTrue(server.command("alice", "/mm status").contains("zoom=64, height=+/-32"));

      String locked = "The minimap is locked by the server admin.";
      // Bob is refused both the change and the page, but may still read status. Alice, as an
      // operator, can still change zoom.
      assertEquals(locked, server.command("bob", "/mm zoom 100"));
      assertEquals(locked, server.command("bob", "/mm settings"));
      assertEquals("no page open", server.client("bob").describePage());
      assertTrue(server.command("bob", "/mm status").startsWith("Minimap: on,"));
      assertEquals("Zoom: 100 blocks", server.command("alice", "/mm zoom 100"));

      String bobHelp = server.command("bob", "/mm help");
      assertTrue(bobHelp.contains("(The minimap is locked by the server admin") && !bobHelp.contains("/mm admin"));
      assertTrue(server.command("alice", "/mm help").contains("/mm admin"));
      // /mm admin is refused to non-operators and opens no page.
      assertEquals("You don't have permission to do that.", server.command("bob", "/mm admin"));
      assertEquals("no page open", server.client("bob").describePage());
    } finally {
      server.stop();
    }
  }

  @Test
  void settingsPageActionsApplyAndIgnoreEmptyOrUnknown() throws Exception {
    ConsoleServer server = new ConsoleServer(dir);
    try {
      server.join("alice", "default");
      FenmenexMinimap plugin = (FenmenexMinimap) server.plugin();
      PlayerRef alice = Universe.get().getPlayer(ConsoleServer.uuidOf("alice"));
      Path file = dir.resolve("mods/FenmenexMinimap/players/" + alice.getUuid() + ".json");
      // The page is built directly, and events are fed as decoded maps. handleDataEvent gets null
      // for both of its first two arguments.
      MinimapSettingsPage page = new MinimapSettingsPage(alice, plugin);
      // An empty action, an unknown word and an unknown zoom suffix must all be ignored.
      for (String action : new String[] {"", "bogus", "zoom_sideways"}) {
        page.handleDataEvent(null, null, MinimapSettingsPage.Ev.CODEC.decode(Map.of("Action", action)));
      }
      assertFalse(Files.exists(file), "an empty or unknown action saves nothing");

      for (String action : new String[] {"toggle_rotate", "toggle_pos_bl", "toggle_height"}) {
        page.handleDataEvent(null, null, MinimapSettingsPage.Ev.CODEC.decode(Map.of("Action", action)));
      }
      // Read once and checked again at 574 after more events, so this is the live object that the
      // page changes.
      MinimapSettings s = plugin.settingsFor(alice);
      assertEquals(1, s.rotationMode);
      assertEquals(MinimapSettings.POS_BOTTOM_LEFT, s.position);
      assertFalse(s.limitMobHeight);
      // Bottom-left is saved as position 2.
      assertTrue(Files.readString(file).contains("\"position\": 2"));

      // Twenty zoom_plus steps from 64 would pass 256 in any step size of 10 or more, and the
      // result stays at 256.
      for (int i = 0; i < 20; i++) {
        page.handleDataEvent(null, null, MinimapSettingsPage.Ev.CODEC.decode(Map.of("Action", "zoom_plus")));
      }
      assertEquals(256, s.zoomBlocks, "steps are clamped when saved");
    } finally {
      server.stop();
    }
  }

  @Test
  void publisherSplitsPartsDedupsPerPathAndRetriesAfterAFailedWrite() {
    List<ToClientPacket> sent = new ArrayList<>();
    // An array, so the anonymous handler can read a flag the test flips.
    boolean[] failing = {false};
    // Writes are captured into sent instead of going out, or throw while failing is set.
    PacketHandler client = new PacketHandler("capture", dir) {
      @Override
      public synchronized void write(ToClientPacket packet) {
        if (failing[0]) throw new IllegalStateException("connection lost");
        sent.add(packet);
      }
    };
    PlayerRef player = new PlayerRef(UUID.randomUUID(), client);
    try {
      // A 7 in the last byte checks that the tail lands at the end of the final part.
      byte[] big = new byte[3_000_000];
      big[2_999_999] = 7;
      assertTrue(MinimapPublisher.deliver(player, "a.png", big));
      // Initialize, two parts and finalize. 2,621,440 is 2.5 × 1,048,576, and 3,000,000 -
      // 2,621,440 leaves 378,560 bytes. The last byte sits at index 378,559.
      assertEquals(4, sent.size());
      assertEquals(3_000_000, ((AssetInitialize) sent.get(0)).size());
      assertEquals(2_621_440, ((AssetPart) sent.get(1)).part().length);
      assertEquals(378_560, ((AssetPart) sent.get(2)).part().length);
      assertEquals(7, ((AssetPart) sent.get(2)).part()[378_559]);
      assertInstanceOf(AssetFinalize.class, sent.get(3));

      assertTrue(MinimapPublisher.deliver(player, "a.png", big));
      assertEquals(4, sent.size(), "unchanged bytes at the same path are not sent again");
      // The new path costs four packets plus a rebuild request: 4 + 5 = 9, with the request at
      // index 8.
      assertTrue(MinimapPublisher.deliverWithRebuild(player, "b.png", big));
      assertEquals(9, sent.size(), "the same bytes at a new path are sent");
      assertInstanceOf(RequestCommonAssetsRebuild.class, sent.get(8));

      byte[] small = {1, 2, 3};
      failing[0] = true;
      // The throwing write returns false and records nothing. The retry then sends initialize, one
      // part and finalize, reaching 12.
      assertFalse(MinimapPublisher.deliver(player, "c.png", small));
      failing[0] = false;
      assertTrue(MinimapPublisher.deliver(player, "c.png", small));
      assertEquals(12, sent.size(), "a failed write is retried");
      // Empty text is not delivered.
      assertFalse(MinimapPublisher.deliverText(player, "d.txt", ""));
    } finally {
      // Clears this player's per-path record so it cannot affect other tests.
      MinimapPublisher.clear(player.getUuid());
    }
  }

  @Test
  void indexedPngKeepsTheCommonestColoursAndMapsTheRestToTheNearest() throws Exception {
    // 256 reds appear two or three times each; 44 rare colours (red 5j, blue 1) appear once.
    BufferedImage image = new BufferedImage(256, 3, BufferedImage.TYPE_INT_ARGB);
    // Reds 44 to 255 appear three times and reds 0 to 43 twice. The 44 colours with red 5x and
    // blue 1 appear once each, giving 300 colours for a 256-entry palette.
    for (int x = 0; x < 256; x++) {
      image.setRGB(x, 0, 0xFF000000 | x << 16);
      image.setRGB(x, 1, 0xFF000000 | x << 16);
      image.setRGB(x, 2, x < 44 ? 0xFF000000 | (5 * x) << 16 | 1 : 0xFF000000 | x << 16);
    }
    BufferedImage back = ImageIO.read(new ByteArrayInputStream(MinimapRenderer.toPngIndexed(image)));
    assertEquals(256, ((IndexColorModel) back.getColorModel()).getMapSize());
    // Column 200 keeps red 200, which is 0xC8.
    assertEquals(0xFFC80000, back.getRGB(200, 0));
    assertEquals(0xFF0A0000, back.getRGB(2, 2), "red 10 with blue 1 maps to red 10");
    // Column 43 has red 215 with blue 1, and it maps to red 215, which is 0xD7.
    assertEquals(0xFFD70000, back.getRGB(43, 2));
  }

  @Test
  void terrainDecodesPackedTilesAndCountsMissingOnes() throws Exception {
    // One bit per entry across 1,024 entries. Columns 0 to 15 get palette index 1, which is
    // 0xAABBCCFF, and columns 16 to 31 get index 0.
    BitFieldArr packed = new BitFieldArr(1, 32 * 32);
    for (int i = 0; i < 32 * 32; i++) packed.set(i, i % 32 < 16 ? 1 : 0);
    // Palette colours are given as RGBA; the decoded image reports them as ARGB, so 0xAABBCCFF
    // reads back as 0xFFAABBCC.
    MapImage tile = new MapImage(32, 32, new int[] {0x112233FF, 0xAABBCCFF}, (byte) 1, packed.toByteArray());
    // Tile (1, 0) returns null, so one tile is counted as missing and the terrain is incomplete.
    WorldMapManager map = new WorldMapManager((x, z) -> x == 1 && z == 0 ? null : tile);
    MinimapSettings s = new MinimapSettings();
    s.sizePixels = 128;   // zoom 64: one pixel per block, a 256 px buffer from -112 to 143
    MinimapRenderer.Terrain t = MinimapRenderer.renderTerrain(map, 16, 16, s, 0.0, true);
    assertFalse(t.complete());
    assertEquals(t.total - 1, t.present);
    BufferedImage img = ImageIO.read(new ByteArrayInputStream(t.png));
    // Pixel p shows block p - 112. Pixel 117 is block 5, in column 5, and pixel 132 is block 20,
    // in column 20.
    assertEquals(0xFFAABBCC, img.getRGB(112 + 5, 112 + 5));
    assertEquals(0xFF112233, img.getRGB(112 + 20, 112 + 5));
    // Pixel 85 is block -27, which falls in column 5 of tile -1, on tile row 1 at block 40.
    assertEquals(0xFFAABBCC, img.getRGB(112 - 32 + 5, 112 + 40));
  }

  @Test
  void screenAnglesAndRotatedOffsets() {
    assertEquals(0.0, MinimapRenderer.screenAngleForYaw(0), 1e-9);   // north: up
    assertEquals(Math.PI / 2, MinimapRenderer.screenAngleForYaw(-Math.PI / 2), 1e-9);   // east: right
    assertEquals(Math.PI, MinimapRenderer.screenAngleForYaw(Math.PI), 1e-9);   // south: down
    // A NaN yaw gives exactly 0.0, so no tolerance is needed.
    assertEquals(0.0, MinimapRenderer.screenAngleForYaw(Double.NaN));
    // A zero angle leaves the offset unchanged.
    assertArrayEquals(new double[] {3, 4}, MinimapRenderer.rotateOffset(3, 4, 0.0));
    // Facing east on a rotating map, a point to the east is straight up and one to the south is right.
    assertArrayEquals(new double[] {0, -1}, MinimapRenderer.rotateOffset(1, 0, Math.PI / 2), 1e-9);
    assertArrayEquals(new double[] {1, 0}, MinimapRenderer.rotateOffset(0, 1, Math.PI / 2), 1e-9);
  }
}
