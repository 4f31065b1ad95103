/*
 * Drives the minimap plugin end to end, the way a player would. Each test starts a ConsoleServer
 * over a fresh JUnit temp folder, optionally seeding config.json first, then joins players, moves
 * them, issues /mm commands and clicks page buttons. It checks the outcome by reading the client's
 * HUD or page description through the Harness helpers. HUD changes arrive asynchronously, so most
 * checks poll with await or awaitHud rather than reading once. Persistence is checked through the
 * files under mods/FenmenexMinimap: config.json, default.json and players/<uuid>.json. The server
 * field is shared with the @AfterEach hook so that a failing test still shuts its server down.
 */
package de.fenmenex.minimap;

import static de.fenmenex.minimap.Harness.COORDS;
import static de.fenmenex.minimap.Harness.DEATH_RIM;
import static de.fenmenex.minimap.Harness.FRAME;
import static de.fenmenex.minimap.Harness.ROOT;
import static de.fenmenex.minimap.Harness.SELF;
import static de.fenmenex.minimap.Harness.TERRAIN;
import static de.fenmenex.minimap.Harness.await;
import static de.fenmenex.minimap.Harness.awaitHud;
import static de.fenmenex.minimap.Harness.markers;
import static de.fenmenex.minimap.Harness.prop;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;
import com.hypixel.hytale.server.core.plugin.ConsoleServer;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test per job, driven through the stand-in console server as a user would. */
class JobsTest {
  /**
   * JUnit injects a new directory for each test, so server worlds and plugin files never carry
   * over between tests.
   */
  @TempDir Path folder;
  /**
   * Null until start runs. The restart test at 350 reassigns it, so stop() always closes the most
   * recent instance.
   */
  private ConsoleServer server;

  /**
   * Path of the plugin's data folder under the server root. The tests read config.json,
   * default.json and the players folder from here.
   */
  private Path data() {
    return folder.resolve("mods/FenmenexMinimap");
  }

  /**
   * Keyed by ConsoleServer.uuidOf(name), so the same player name maps to the same file across a
   * leave, a rejoin and a server restart.
   */
  private Path playerFile(String name) {
    return data().resolve("players/" + ConsoleServer.uuidOf(name) + ".json");
  }

  /**
   * When configJson is given, it is written as config.json before the server is built, so the
   * plugin reads it at startup. Passing null leaves the folder empty, and the plugin writes its
   * own default file, as the first test checks.
   */
  private ConsoleServer start(String configJson) throws Exception {
    if (configJson != null) {
      Files.createDirectories(data());
      Files.writeString(data().resolve("config.json"), configJson);
    }
    server = new ConsoleServer(folder);
    return server;
  }

  /**
   * Reads the HUD once, without waiting. It is used where the state has already settled, or as the
   * probe inside await.
   */
  private String hud(String player) {
    return server.client(player).describeHud();
  }

  /**
   * Stops whatever server the test left running. The field is null when the test failed before
   * start.
   */
  @AfterEach
  void stop() {
    if (server != null) server.stop();
  }

  /**
   * Checks that a fresh start writes the default config, including its commented _deathMarkerEdge
   * key, and that stopping the server removes the HUD from every joined player.
   */
  @Test
  void startWritesConfigAndStopRemovesEachHud() throws Exception {
    start(null);
    String config = Files.readString(data().resolve("config.json"));
    assertTrue(config.contains("\"_deathMarkerEdge\": \"true = while the place"), config);
    assertTrue(config.contains("\"allowPlayerChanges\": true,\n") && config.contains("\"deathMarkerSize\": 18,\n")
        && config.contains("\"disabledWorlds\": []\n"), config);
    server.join("alice", "default");
    server.join("bob", "default");
    // A predicate that accepts anything just waits until the root element is shown at all.
    awaitHud(server, "alice", ROOT + ".Anchor", v -> true);
    awaitHud(server, "bob", ROOT + ".Anchor", v -> true);
    server.stop();
    assertEquals("no HUD", hud("alice"));
    assertEquals("no HUD", hud("bob"));
  }

  @Test
  void liveHudShowsTerrainArrowAndCoordsPansRebasesResizesAndMoves() throws Exception {
    start(null);
    server.join("alice", "default");
    server.move("alice", 5, 64, 5, -90.0);
    // Waiting for a /terrain- path means the first bake has been delivered. The next lines then
    // check that the terrain and frame files exist in the client's folder.
    String h = awaitHud(server, "alice", TERRAIN + ".AssetPath", v -> v.contains("/terrain-"));
    assertTrue(Files.size(server.client("alice").folder().resolve(prop(h, TERRAIN + ".AssetPath"))) > 0);
    assertTrue(Files.exists(server.client("alice").folder().resolve(prop(h, FRAME + ".AssetPath"))));
    h = awaitHud(server, "alice", SELF + ".AssetPath", v -> v.endsWith("-18.png"));   // facing east
    assertEquals("X: 5  Y: 64  Z: 5", prop(h, COORDS + ".TextSpans"));
    // The 480 px terrain image is centred on the 240 px map: (240 - 480) / 2 = -120 on both axes.
    assertEquals("(Left: -120, Top: -120, Width: 480, Height: 480)", prop(h, TERRAIN + ".Anchor"));
    String base = prop(h, TERRAIN + ".AssetPath");

    // 10 blocks at 1.875 px moves the image by 18.75 px, from Left -120 to -138.75, which is shown
    // as -139.
    server.move("alice", 15, 64, 5, -90.0);   // 10 blocks at 1.875 px per block
    awaitHud(server, "alice", TERRAIN + ".Anchor", v -> v.equals("(Left: -139, Top: -120, Width: 480, Height: 480)"));
    // 395 blocks east is beyond the 256 blocks that 480 px covers at 1.875 px per block, so the
    // terrain is re-baked under a new asset path.
    server.move("alice", 400, 64, 5, -90.0);
    awaitHud(server, "alice", TERRAIN + ".AssetPath", v -> !v.equals(base));

    assertEquals("Minimap size: 300 px", server.command("alice", "/mm size 300"));
    // The root stays 30 px taller than it is wide, here 300 by 330.
    awaitHud(server, "alice", ROOT + ".Anchor", v -> v.equals("(Left: 10, Top: 10, Width: 300, Height: 330)"));
    server.command("alice", "/mm settings");
    server.click("alice", "#GlyMmList[5] #BtnSlot[0]");   // Corner: bottom-right
    // The anchor switches from Left/Top to Right/Bottom and keeps the 10 px margin.
    awaitHud(server, "alice", ROOT + ".Anchor", v -> v.equals("(Right: 10, Bottom: 10, Width: 300, Height: 330)"));

    // A zoom change while the first terrain is still rendering: the frame at the old zoom is dropped.
    CompletableFuture<Void> entered = new CompletableFuture<>();
    // The two futures gate the slow world's tile generator. entered completes once rendering has
    // begun, and release keeps that render blocked until the test lets it go, so the zoom change
    // lands mid-render.
    CompletableFuture<Void> release = new CompletableFuture<>();
    // After it is released, each tile comes from WorldMapManager.PATTERN, so the result can be
    // reproduced by the direct render at 184.
    World slow = new World("slow", () -> (tileX, tileZ) -> {
      entered.complete(null);
      release.join();
      return WorldMapManager.PATTERN.generate(tileX, tileZ);
    });
    Universe.get().addWorld(slow);
    server.join("bob", "slow");
    // Fails with a TimeoutException if the render has not started within 20 s.
    entered.get(20, TimeUnit.SECONDS);
    server.command("bob", "/mm zoom 128");
    Thread.sleep(300);   // a few ticks see the new zoom
    release.complete(null);
    h = awaitHud(server, "bob", TERRAIN + ".AssetPath", v -> v.contains("/terrain-"));
    // The expected bytes are a direct render of the same world at 0, 0 and yaw 0.0, using zoom 128
    // after normalize. Byte equality shows that bob received the zoom-128 frame and not the one
    // begun at the old zoom.
    MinimapSettings zoomed = new MinimapSettings();
    zoomed.zoomBlocks = 128;
    zoomed.normalize();
    assertArrayEquals(MinimapRenderer.renderTerrain(slow.getWorldMapManager(), 0, 0, zoomed, 0.0, true).png,
        Files.readAllBytes(server.client("bob").folder().resolve(prop(h, TERRAIN + ".AssetPath"))));
  }

  /**
   * Checks that the rotate setting switches the frame between a north-marked image and a plain
   * one, shows the cardinal badges only while rotating, and bakes a different terrain image.
   */
  @Test
  void rotatingMapBakesRotatedTerrainAndOrbitsBadges() throws Exception {
    start(null);
    server.join("alice", "default");
    String h = awaitHud(server, "alice", TERRAIN + ".AssetPath", v -> v.contains("/terrain-"));
    String northUp = prop(h, TERRAIN + ".AssetPath");
    assertTrue(prop(h, FRAME + ".AssetPath").endsWith("-n.png"));
    // On a north-up map the cardinal badges are absent entirely, not merely hidden.
    assertNull(prop(h, "#GlyMmRoot #GlyMmCardN.Anchor"));

    server.command("alice", "/mm rotate on");
    server.move("alice", 0, 64, 0, -90.0);
    // Facing east: the O badge rides to the top once the rotated bake is swapped in.
    h = awaitHud(server, "alice", "#GlyMmRoot #GlyMmCardO.Anchor", v -> v.equals("(Left: 110, Top: 3, Width: 20, Height: 20)"));
    // Facing east turns north to the left edge. Top 110 centres a 20 px badge on the 240 px map:
    // (240 - 20) / 2 = 110.
    assertEquals("(Left: 3, Top: 110, Width: 20, Height: 20)", prop(h, "#GlyMmRoot #GlyMmCardN.Anchor"));
    assertTrue(prop(h, FRAME + ".AssetPath").endsWith("-plain.png"));
    assertNotEquals(northUp, prop(h, TERRAIN + ".AssetPath"));
    assertTrue(prop(h, SELF + ".AssetPath").endsWith("-0.png"), "the arrow points up on a map turned with the view");

    // Turning rotation off restores the -n frame and removes the badges again.
    server.command("alice", "/mm rotate off");
    h = awaitHud(server, "alice", FRAME + ".AssetPath", v -> v.endsWith("-n.png"));
    assertNull(prop(h, "#GlyMmRoot #GlyMmCardN.Anchor"));
  }

  /**
   * Checks marker slots for mobs of each attitude, shows other players as arrows, and then
   * switches off the height filter and each marker group in turn.
   */
  @Test
  void markersByAttitudeOtherPlayersAsArrowsHeightFilterAndToggles() throws Exception {
    start(null);
    server.join("alice", "default");
    server.join("bob", "default");
    // Yaw -90.0 is facing east; bob stands 20 blocks east of alice.
    server.move("bob", 20, 64, 0, -90.0);
    server.spawn("wolf", Attitude.HOSTILE, -20, 64, 0, null);
    server.spawn("boar", Attitude.NEUTRAL, 0, 64, 20, null);
    server.spawn("badger", Attitude.NEUTRAL, 0, 64, -20, "alice");
    server.spawn("sheep", Attitude.FRIENDLY, 10, 64, 10, null);
    server.spawn("cow", Attitude.REVERED, -10, 64, -10, null);
    // The bat is 100 blocks up, outside the default +/-32 range, so it must be absent until the
    // filter is turned off.
    server.spawn("bat", Attitude.HOSTILE, 5, 164, 5, null);   // out of the +/-32 height range
    // Alice's UUID without dashes appears in the marker file names. Removing it makes the expected
    // list independent of the UUID.
    String slug = ConsoleServer.uuidOf("alice").toString().replace("-", "");
    // The player arrow is listed after the mob markers, so its appearance means the list is
    // complete.
    String m = await(() -> markers(hud("alice")).replace(slug + "-", ""), s -> s.contains("arrow-"));
    // Six lines are expected: five mob markers, with the bat left out, followed by bob's arrow.
    assertEquals("UI/FenmenexMinimap/mk-DC2828.png\nUI/FenmenexMinimap/mk-E6C828.png\n"
        + "UI/FenmenexMinimap/mk-DC2828.png\nUI/FenmenexMinimap/mk-E6E6E6.png\nUI/FenmenexMinimap/mk-E6E6E6.png\n"
        + "UI/FenmenexMinimap/arrow-508CFF-18.png\n", m);

    // Yaw 180.0 turns bob south, and his arrow's file name changes suffix to -36.
    server.move("bob", 20, 64, 0, 180.0);   // bob turns south
    await(() -> markers(hud("alice")), s -> s.contains("arrow-" + slug + "-508CFF-36.png"));
    server.command("alice", "/mm height off");
    // With the filter off the bat is added: five mobs, the bat and bob's arrow make 7 lines.
    await(() -> markers(hud("alice")), s -> s.split("\n").length == 7);
    server.command("alice", "/mm markers entities off");
    // With entities off, only bob's arrow is left.
    await(() -> markers(hud("alice")), s -> s.equals("UI/FenmenexMinimap/arrow-" + slug + "-508CFF-36.png\n"));
    server.command("alice", "/mm markers players off");
    await(() -> markers(hud("alice")), String::isEmpty);
  }

  /**
   * Checks that the death marker is drawn on the map at the death spot, and is pinned to the rim
   * when that spot lies off the map.
   */
  @Test
  void deathMarkerSitsOnTheSpotThenOnTheRim() throws Exception {
    // deathMarkerSize 30 gives the rim marker its 30 px width and height.
    start("{\"deathMarkerSize\": 30}");
    server.join("alice", "default");
    awaitHud(server, "alice", TERRAIN + ".AssetPath", v -> true);
    // Health 0 counts as a death and records the spot; the marker appears among the slots.
    server.health("alice", 0f);
    await(() -> markers(hud("alice")), s -> s.contains("/death-"));
    server.health("alice", 100f);
    server.move("alice", 400, 64, 0, null);   // the spot lies west, far outside the map
    // The spot lies due west, so the rim marker hugs the left edge at Left 1 and is centred
    // vertically: (240 - 30) / 2 = 105.
    String h = awaitHud(server, "alice", DEATH_RIM + ".Anchor", v -> v.equals("(Left: 1, Top: 105, Width: 30, Height: 30)"));
    assertTrue(prop(h, DEATH_RIM + ".AssetPath").contains("/death-"));
    // Once back within range, the rim marker is removed and the death marker returns to the slots.
    server.move("alice", 10, 64, 0, null);
    h = await(() -> hud("alice"), s -> prop(s, DEATH_RIM + ".Anchor") == null);
    assertTrue(markers(h).contains("/death-"));
  }

  /**
   * Checks that the HUD is removed by /mm off, in a world named in disabledWorlds, and in a world
   * created with false.
   */
  @Test
  void minimapHidesWhenOffInDisabledWorldsAndWithoutWorldMap() throws Exception {
    // The config says Arena while the world is arena, so the disabled-world match ignores case.
    start("{\"disabledWorlds\": [\"Arena\"]}");
    server.world("arena", true);
    server.world("void", false);
    server.join("alice", "default");
    awaitHud(server, "alice", ROOT + ".Anchor", v -> true);
    assertEquals("Minimap: OFF", server.command("alice", "/mm off"));
    await(() -> hud("alice"), "no HUD"::equals);
    server.command("alice", "/mm on");
    awaitHud(server, "alice", ROOT + ".Anchor", v -> true);

    server.join("alice", "arena");
    // Waiting for bob's HUD is a barrier. It shows that ticks have run since alice moved, so the
    // "no HUD" check is not read too early.
    server.join("bob", "default");   // started later, so shown only after alice's first tick
    awaitHud(server, "bob", ROOT + ".Anchor", v -> true);
    assertEquals("no HUD", hud("alice"));
    server.join("alice", "void");
    server.join("carol", "default");
    awaitHud(server, "carol", ROOT + ".Anchor", v -> true);
    assertEquals("no HUD", hud("alice"));
  }

  /**
   * Checks the exact text of each chat command reply, including clamping and the combined status
   * line.
   */
  @Test
  void chatCommandsReply() throws Exception {
    start(null);
    server.join("alice", "default");
    assertTrue(server.command("alice", "/mm help").startsWith("=== FenmenexMinimap ===\n/mm settings"));
    assertEquals(server.command("alice", "/mm help"), server.command("alice", "/mm"));
    assertEquals("Minimap: OFF", server.command("alice", "/mm off"));
    assertEquals("Minimap: ON", server.command("alice", "/mm on"));
    assertEquals("Minimap rotation: ON (map turns with your view)", server.command("alice", "/mm rotate on"));
    // Out-of-range values are clamped in the reply: zoom 999 becomes 256, and size 50 becomes 120.
    assertEquals("Zoom: 256 blocks", server.command("alice", "/mm zoom 999"));
    assertEquals("Minimap size: 120 px", server.command("alice", "/mm size 50"));
    assertEquals("Mob height filter: +/-40 blocks", server.command("alice", "/mm height 40"));
    assertEquals("Markers[death] = off", server.command("alice", "/mm markers death off"));
    assertEquals("Minimap: on, rotation=view, size=120px, zoom=256, height=+/-40, "
        + "markers[players=true, entities=true, death=false]", server.command("alice", "/mm status"));
    server.move("alice", 0, 64, 0, 90.0);
    // Yaw 90 degrees is reported as pi/2, which is 1.5708 and is rounded to 1.571.
    assertEquals("raw yaw: 1.571 rad (90.0 deg)  pitch: 0.000  roll: 0.000", server.command("alice", "/mm debug"));
  }

  /**
   * Checks the settings page row labels and values, and that clicks redraw the page and save at
   * once.
   */
  @Test
  void settingsPageShowsRowsAndAppliesSavesAndRedrawsClicks() throws Exception {
    start(null);
    server.join("alice", "default");
    server.command("alice", "/mm settings");
    String p = server.client("alice").describePage();
    assertEquals("Minimap Settings", prop(p, "#PageTitle.Text"));
    assertEquals("Minimap", prop(p, "#GlyMmList[0] #RowLabel.Text"));
    assertEquals("Mob height range (+/-)", prop(p, "#GlyMmList[11] #RowLabel.Text"));
    assertEquals("ON (#4ADE80)", prop(p, "#GlyMmList[8] #BtnSlot[0].TextSpans"));
    assertEquals("64", prop(p, "#GlyMmList[6] #ValueLabel.Text"));

    // Row 8 toggles the entity markers, row 6 raises zoom from 64 to 80, and row 11 lowers the
    // height range from 32 to 24.
    server.click("alice", "#GlyMmList[8] #BtnSlot[0]");
    server.click("alice", "#GlyMmList[6] #PlusSlot[0]");
    server.click("alice", "#GlyMmList[11] #MinusSlot[0]");
    p = server.client("alice").describePage();
    assertEquals("OFF (#8899AA)", prop(p, "#GlyMmList[8] #BtnSlot[0].TextSpans"));
    assertEquals("80", prop(p, "#GlyMmList[6] #ValueLabel.Text"));
    assertEquals("24", prop(p, "#GlyMmList[11] #ValueLabel.Text"));
    // Read without waiting, so each click must have saved the player file before click returned.
    String saved = Files.readString(playerFile("alice"));
    assertTrue(saved.contains("\"showEntities\": false") && saved.contains("\"zoomBlocks\": 80")
        && saved.contains("\"mobVerticalRange\": 24"), saved);
  }

  /**
   * Checks that the admin page edits only default.json, and that the default profile seeds players
   * who join later.
   */
  @Test
  void adminPageEditsDefaultProfileThatSeedsNewPlayers() throws Exception {
    start(null);
    server.op("alice");
    server.join("alice", "default");
    server.command("alice", "/mm admin");
    assertEquals("Admin: Default Minimap for New Players", prop(server.client("alice").describePage(), "#PageTitle.Text"));
    // Row 1 turns rotation to rotate-with-view, and row 6 lowers zoom from 64 to 48.
    server.click("alice", "#GlyMmList[1] #BtnSlot[0]");   // Rotate with view
    server.click("alice", "#GlyMmList[6] #MinusSlot[0]");   // zoom 64 -> 48
    String def = Files.readString(data().resolve("default.json"));
    assertTrue(def.contains("\"rotationMode\": 1") && def.contains("\"zoomBlocks\": 48"), def);
    // Alice's own settings keep the built-in values, and no player file is written for her.
    assertTrue(server.command("alice", "/mm status").contains("rotation=north-up, size=240px, zoom=64"));
    assertFalse(Files.exists(playerFile("alice")));
    // Carol joins after the edit, so her settings are seeded from the changed default.
    server.join("carol", "default");
    assertTrue(server.command("carol", "/mm status").contains("rotation=view, size=240px, zoom=48"));
  }

  /**
   * Checks that settings are saved both on each change and when the player leaves, and that they
   * are read back after a rejoin and after a server restart.
   */
  @Test
  void settingsPersistOnChangeAndLeaveAcrossRejoinAndRestart() throws Exception {
    start(null);
    server.join("alice", "default");
    server.command("alice", "/mm zoom 128");
    assertTrue(Files.readString(playerFile("alice")).contains("\"zoomBlocks\": 128"));
    // Deleting the file that the command wrote proves that leave writes it again on its own.
    Files.delete(playerFile("alice"));
    server.leave("alice");
    assertTrue(Files.readString(playerFile("alice")).contains("\"zoomBlocks\": 128"));
    server.join("alice", "default");
    assertTrue(server.command("alice", "/mm status").contains("zoom=128"));

    // A new server on the same folder must read alice's settings back from her file.
    server.stop();
    server = new ConsoleServer(folder);
    server.join("alice", "default");
    assertTrue(server.command("alice", "/mm status").contains("zoom=128"));
  }

  /**
   * Checks that reopen opens the settings page for a player in the arena world, where no page was
   * open before.
   */
  @Test
  void reopenSettingsLaterOpensThePageOnThePlayersWorld() throws Exception {
    start(null);
    server.world("arena", true);
    server.join("alice", "arena");
    assertEquals("no page open", server.client("alice").describePage());
    server.reopen("alice");
    // The page opens asynchronously, so the test polls until the title appears.
    await(() -> server.client("alice").describePage(), p -> "Minimap Settings".equals(prop(p, "#PageTitle.Text")));
  }
}
