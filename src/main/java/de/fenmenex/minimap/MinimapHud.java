package de.fenmenex.minimap;

import com.hypixel.hytale.protocol.packets.interface_.CustomHud;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Objects;
import java.util.UUID;

/**
 * Client-side minimap HUD for one player. It caches every value it last pushed so each setter
 * sends a packet only on change; setters called before the HUD is built only store state, and
 * buildMarkup() picks that state up.
 */
public final class MinimapHud extends CustomUIHud {
  private static final String ROOT = "#GlyMmRoot";
  /**
   * Selectors are nested by space-separated ids, so moving an element in buildMarkup() also means
   * changing the selector chain here.
   */
  private static final String CLIP = ROOT + " #GlyMmClip";
  private static final String TERRAIN = CLIP + " #GlyMmTerrain";
  private static final String MARKER_CANVAS = CLIP + " #GlyMmMarkers";
  private static final String SELF = ROOT + " #GlyMmSelf";
  private static final String DEATH_RIM = ROOT + " #GlyMmDeathRim";

  static final String KEY = "fenmenexMinimapHud";
  /**
   * One marker image element is pre-built per slot in the markup; setMarkers() silently drops any
   * slots past this count.
   */
  public static final int MARKER_SLOTS = 48;
  /**
   * Side of each cardinal badge in pixels. The same value is used to render the badge art and to
   * size its anchor, so the two stay matched.
   */
  private static final int CARD_SIZE = 20;
  /**
   * Index order must match CARD_ANGLES, cardBadgePaths, cardLeft and cardTop; all four arrays are
   * indexed together.
   */
  private static final String[] CARD_LETTERS = {"N", "O", "S", "W"};
  /** Bearing counting east from north for each cardinal letter. */
  private static final double[] CARD_ANGLES = {0, Math.PI / 2, Math.PI, 3 * Math.PI / 2};

  /** Selector of the coords label's text spans. */
  private static final String COORDS = ROOT + " #GlyMmCoordsBox #GlyMmCoords.TextSpans";
  /**
   * Height of the coords panel; with GAP it sets the root's total height. At mapSize 200 the total
   * is 200 + 4 + 26 = 230.
   */
  private static final int COORDS_H = 26;
  private static final int GAP = 4;        // map bottom -> panel top
  private static final int MARGIN = 10;    // pinned-position inset from the corner

  private final PlayerRef ownerRef;
  /** Owner's UUID; tags this player's asset paths. */
  private final UUID uuid;
  private final MinimapSettings settings;
  private final int mapSize;
  /** Side of the square terrain canvas (see MinimapRenderer.bufferPixels). */
  private final int bufferPx;
  /**
   * Player-arrow side, at least 14 px and otherwise mapSize / 12. At mapSize 240 that is 20.
   */
  private final int selfSize;
  /**
   * The UUID with dashes removed, or "anon" without one. It keeps each player's asset paths apart.
   */
  private final String slug;
  /** Shape mask file for the clip group, delivered under UI/Custom. */
  private final String maskFile;

  /** Blank PNG used as the default asset path. */
  private final String blankPath;
  /** Frame with the cardinals painted in, used while the map is not rotating. */
  private final String frameCardinalsPath;
  private final String framePlainPath;
  /** N/O/S/W letter badges, shown around the rim while the map rotates. */
  private final String[] cardBadgePaths = new String[CARD_LETTERS.length];
  private String selfPath;
  private boolean built;
  private boolean terrainShown;

  /** Initially settings.isRotating(); toggled by setRotating(). */
  private boolean rotating;
  /** Screen angle the cardinal badges were last placed for. */
  private double cardAngle;
  /** Cardinal badge offsets from the map's top-left; computed by computeCardinalRim(),
   *  read by buildMarkup() and setNorthAngle(). */
  private final int[] cardLeft = new int[CARD_LETTERS.length];
  private final int[] cardTop = new int[CARD_LETTERS.length];

  /** 0 top-left | 1 top-right | 2 bottom-left | 3 bottom-right */
  private int position;
  /** Top-left offset of the terrain/marker canvases within the clip -- what keeps the player centered. */
  private int panLeft;
  private int panTop;

  /** The death marker, anchored via Left/Top like a slot but appended AFTER the slots so it
   *  paints above them. deathPath null = none. */
  private String deathPath = null;
  private int deathLeft = 0, deathTop = 0, deathSize = 0;
  private boolean deathVisible = false;

  /** Coords-panel text: a placeholder until setCoords() delivers the first figure. */
  private String coordsText = "X: ? Y: ? Z: ?";

  // ---- last-shipped values; diff before pushing so a static map sends nothing ----
  private final String[] slotPath = new String[MARKER_SLOTS];
  /**
   * A freshly built HUD matches these defaults (null path, hidden, zero anchor), so only slots
   * that differ get sent.
   */
  private final boolean[] slotVis = new boolean[MARKER_SLOTS];
  private final int[] slotL = new int[MARKER_SLOTS];
  private final int[] slotT = new int[MARKER_SLOTS];
  private final int[] slotW = new int[MARKER_SLOTS];

  public MinimapHud(PlayerRef playerRef, MinimapSettings settings) {
    super(playerRef, KEY);
    this.ownerRef = playerRef;
    this.uuid = playerRef.getUuid();
    // Own, normalized copy so out-of-range values cannot break the layout math.
    this.settings = settings.copy();
    this.settings.normalize();
    this.position = this.settings.position;
    this.mapSize = this.settings.sizePixels;
    // The settings are normalized before any size is derived from them. Otherwise an out-of-range
    // size would flow into every anchor and asset path.
    this.bufferPx = MinimapRenderer.bufferPixels(this.settings);
    this.selfSize = Math.max(14, mapSize / 12);
    this.slug = uuid != null ? uuid.toString().replace("-", "") : "anon";
    // Per-player asset paths, tagged with shape, size and border.
    final String shape = (this.settings.isCircle() ? "circle" : "square")
        + "-" + mapSize + (this.settings.showBorder ? "-b" : "");
    this.maskFile = "FenmenexMinimap-" + slug + "-" + shape + "-mask.png";
    this.blankPath = "UI/FenmenexMinimap/blank-" + slug + ".png";
    this.frameCardinalsPath = "UI/FenmenexMinimap/frame-" + slug + "-" + shape + "-n.png";
    this.framePlainPath = "UI/FenmenexMinimap/frame-" + slug + "-" + shape + "-plain.png";
    for (int i = 0; i < CARD_LETTERS.length; i++) {
      cardBadgePaths[i] = "UI/FenmenexMinimap/card-" + CARD_LETTERS[i] + "-" + slug + ".png";
    }
    this.selfPath = "UI/FenmenexMinimap/self-" + slug + "-0.png";
    this.rotating = this.settings.isRotating();
    // Seeds the badge offsets for angle 0, so the first buildMarkup() places them even before
    // setNorthAngle() is called.
    computeCardinalRim(0);
  }

  /** Side of the square terrain canvas in buffer pixels. */
  public int bufferPx() {
    return bufferPx;
  }

  /** Whether the HUD has been built on the client. */
  public boolean isShown() {
    return built;
  }

  public int panLeftPx() {
    return panLeft;
  }

  public int panTopPx() {
    return panTop;
  }

  // ---------------------------------------------- asset delivery (MinimapPublisher)

  /**
   * Deliver every static asset under this player's paths: blank, both frames, the cardinal badges,
   * the self arrow and the shape mask. Unchanged bytes are skipped by the publisher; the mask delivery
   * also requests a common-asset rebuild.
   */
  public void deliverStaticAssets() {
    byte[] blank = MinimapRenderer.renderBlank();
    if (blank != null) MinimapPublisher.deliver(ownerRef, blankPath, blank);

    byte[] fCard = MinimapRenderer.renderFrame(settings, true);   // locked: cardinal rim
    if (fCard != null) MinimapPublisher.deliver(ownerRef, frameCardinalsPath, fCard);
    byte[] fPlain = MinimapRenderer.renderFrame(settings, false); // free-rotating: plain rim (no letters)
    if (fPlain != null) MinimapPublisher.deliver(ownerRef, framePlainPath, fPlain);
    for (int i = 0; i < CARD_LETTERS.length; i++) {
      byte[] badge = MinimapRenderer.renderCardinalBadge(CARD_LETTERS[i], CARD_SIZE);
      if (badge != null) MinimapPublisher.deliver(ownerRef, cardBadgePaths[i], badge);
    }

    byte[] self = MinimapRenderer.renderSelfArrow(0);
    if (self != null) MinimapPublisher.deliver(ownerRef, selfPath, self);

    byte[] mask = MinimapRenderer.renderShapeMask(settings);
    // The mask lives under UI/Custom and is referenced by bare file name in MaskTexturePath.
    // Delivering it alone also requests a common-asset rebuild so the client picks it up.
    if (mask != null) MinimapPublisher.deliverWithRebuild(ownerRef, "UI/Custom/" + maskFile, mask);
  }

  // ---------------------------------------------------------------- markup / init

  @Override
  public void show() {
    // Send the full markup and the coords text as one initial HUD update, then mark the HUD built.
    UICommandBuilder b = new UICommandBuilder();
    b.appendInline(null, buildMarkup());
    b.set(COORDS, Message.raw(coordsText));
    // built is set only after the update is queued. Setters called in between just store state,
    // and that state is already in the markup.
    update(true, b);
    built = true;
  }

  @Override
  protected void build(UICommandBuilder b) {
    b.appendInline(null, buildMarkup());
    b.set(COORDS, Message.raw(coordsText));
  }

  /**
   * Paint order follows append order: clip (terrain, then markers), frame, death marker, cardinal
   * badges, self arrow, coords box. Reordering changes what covers what.
   */
  private String buildMarkup() {
    final int totalH = mapSize + GAP + COORDS_H;   // map + the coords panel under it
    // Centers the arrow. For example (200 - 16) / 2 = 92 with a 16 px arrow.
    final int selfOff = (mapSize - selfSize) / 2;

    StringBuilder m = new StringBuilder(2048);

    final String originAnchor = "Anchor: (Left: 0, Top: 0, Width: ";
    m.append("Group ").append(ROOT).append(" { ")
        .append("Anchor: (").append(rootAnchorEdges()).append(", Width: ").append(mapSize)
        .append(", Height: ").append(totalH).append("); ");

    // --- clipped terrain + marker canvases: the group is clipped by the shape mask and both canvases
    // sit at the pan offsets. Inactive markers park at zero size in the top-left.
    m.append("Group #GlyMmClip { ")
        .append(originAnchor).append(mapSize).append(", Height: ").append(mapSize).append("); ")
        .append("MaskTexturePath: \"").append(maskFile).append("\"; ")
        .append("Background: #0a1218(0.92); ")
        .append("AssetImage #GlyMmTerrain { ")
        .append("Anchor: (Left: ").append(panLeft).append(", Top: ").append(panTop)
        .append(", Width: ").append(bufferPx).append(", Height: ").append(bufferPx).append("); ")
        .append("AssetPath: \"").append(blankPath).append("\"; Visible: false; } ")
        .append("Group #GlyMmMarkers { ")
        .append("Anchor: (Left: ").append(panLeft).append(", Top: ").append(panTop)
        .append(", Width: ").append(bufferPx).append(", Height: ").append(bufferPx).append("); ");
    // Every slot is created up front at zero size so setMarkers() only has to set properties and
    // never needs to add elements.
    for (int i = 0; i < MARKER_SLOTS; i++) {
      m.append("AssetImage #GlyMmMk").append(i)
          .append(" { Anchor: (Left: 0, Top: 0, Width: 0, Height: 0); AssetPath: \"")
          .append(blankPath).append("\"; Visible: false; } ");
    }
    m.append("} ");   // close marker canvas
    m.append("} ");   // close clip

    // --- frame over the map: plain while rotating, with painted cardinals otherwise ---
    m.append("AssetImage #GlyMmFrame { ")
        .append(originAnchor).append(mapSize).append(", Height: ").append(mapSize).append("); ")
        .append("AssetPath: \"").append(rotating ? framePlainPath : frameCardinalsPath).append("\"; Visible: true; } ");

    // --- death marker (after the slots so it paints ABOVE them). Hidden until it is set ---
    m.append("AssetImage #GlyMmDeathRim { ")
        .append("Anchor: (Left: ").append(deathLeft).append(", Top: ").append(deathTop)
        .append(", Width: ").append(deathSize).append(", Height: ").append(deathSize).append("); ")
        .append("AssetPath: \"").append(deathPath != null ? deathPath : blankPath).append("\"; Visible: ")
        .append(deathVisible).append("; } ");

    // --- N/O/S/W letters: the rim compass when free-rotating, above the frame;
    // hidden when locked (the painted frame carries cardinals) ---
    for (int i = 0; i < CARD_LETTERS.length; i++) {
      m.append("AssetImage #GlyMmCard").append(CARD_LETTERS[i]).append(" { ")
          .append("Anchor: (Left: ").append(cardLeft[i]).append(", Top: ").append(cardTop[i])
          .append(", Width: ").append(CARD_SIZE).append(", Height: ").append(CARD_SIZE).append("); ")
          .append("AssetPath: \"").append(cardBadgePaths[i]).append("\"; Visible: ").append(rotating).append("; } ");
    }

    // --- player arrow, centered in the map ---
    m.append("AssetImage #GlyMmSelf { ")
        .append("Anchor: (Left: ").append(selfOff).append(", Top: ").append(selfOff)
        .append(", Width: ").append(selfSize).append(", Height: ").append(selfSize).append("); ")
        .append("AssetPath: \"").append(selfPath).append("\"; Visible: true; } ");

    // --- coords panel under the map: a centered white label ---
    m.append("Group #GlyMmCoordsBox { ")
        .append("Anchor: (Left: 0, Top: ").append(mapSize + GAP).append(", Width: ").append(mapSize)
        .append(", Height: ").append(COORDS_H).append("); Background: #0a1218(1.0); LayoutMode: CenterMiddle; ")
        .append("Label #GlyMmCoords { Style: LabelStyle(FontSize: 12, TextColor: #ffffff, ")
        .append("HorizontalAlignment: Center, VerticalAlignment: Center); } } ");

    m.append("}");
    return m.toString();
  }

  // ---------------------------------------------------------------- terrain pan

  /**
   * Bind the terrain image and place it, together with the marker canvas, at (panLeft,panTop)
   * within the clip. Ignored before the HUD is built or for a null path.
   */
  public void setTerrain(String path, int panLeft, int panTop) {
    // A null path is ignored so a failed render never blanks a map that is already showing.
    if (!built || path == null) return;
    this.panLeft = panLeft;
    this.panTop = panTop;
    UICommandBuilder cmd = new UICommandBuilder();
    cmd.set(TERRAIN + ".AssetPath", path);
    cmd.setObject(TERRAIN + ".Anchor", fullAnchor(panLeft, panTop));
    cmd.setObject(MARKER_CANVAS + ".Anchor", fullAnchor(panLeft, panTop));
    cmd.set(TERRAIN + ".Visible", true);
    // Unlocks pan(). Until the terrain image is bound, moving the canvases would be pointless.
    terrainShown = true;
    update(false, cmd);
  }

  /**
   * Slide the terrain + marker canvases to a new offset. Skipped when no terrain has shown yet or the
   * offset is unchanged (a stationary player costs zero packets).
   */
  public void pan(int panLeft, int panTop) {
    if (!built || !terrainShown) return;
    // Exact equality on the offset means a stationary player sends no packet.
    if (panLeft == this.panLeft && panTop == this.panTop) return;
    this.panLeft = panLeft;
    this.panTop = panTop;
    UICommandBuilder cmd = new UICommandBuilder();
    cmd.setObject(TERRAIN + ".Anchor", fullAnchor(panLeft, panTop));
    cmd.setObject(MARKER_CANVAS + ".Anchor", fullAnchor(panLeft, panTop));
    update(false, cmd);
  }

  // ---------------------------------------------------------------- rotating rim

  /**
   * Flip between the locked cardinal frame and the free-rotating plain rim: swap the frame art AND show /
   * hide the N/O/S/W letters. Diff-gated; pre-build only stores the flag.
   */
  public void setRotating(boolean rotating) {
    // The flag changes before the built check, so the next buildMarkup() reflects it.
    if (this.rotating == rotating) return;
    this.rotating = rotating;
    if (!built) return;
    UICommandBuilder cmd = new UICommandBuilder();
    cmd.set(ROOT + " #GlyMmFrame.AssetPath", rotating ? framePlainPath : frameCardinalsPath);
    for (int i = 0; i < CARD_LETTERS.length; i++) {
      cmd.set(ROOT + " #GlyMmCard" + CARD_LETTERS[i] + ".Visible", rotating);
      // Angles set while locked were only stored, so the badges show up at the stored angle.
      if (rotating) {
        cmd.setObject(ROOT + " #GlyMmCard" + CARD_LETTERS[i] + ".Anchor",
            anchor(cardLeft[i], cardTop[i], CARD_SIZE, CARD_SIZE));
      }
    }
    update(false, cmd);
  }

  public boolean isRotating() {
    return rotating;
  }

  /**
   * Offsets from the map's top-left to where each cardinal badge paints at `screenAngle`: the badge
   * centres ride a ring 13 px inside the map edge along {@link #CARD_ANGLES}.
   */
  private void computeCardinalRim(double screenAngle) {
    // Badge centers sit on a ring 13 px inside the edge. At mapSize 200 the radius is 87, so N at
    // angle 0 is centered at (100, 13) and its left/top is (90, 3).
    final double ringRadius = mapSize / 2.0 - 13.0;
    for (int i = 0; i < CARD_LETTERS.length; i++) {
      // Subtracting the screen angle turns the whole compass the other way from the map.
      final double theta = CARD_ANGLES[i] - screenAngle;
      final double cx = mapSize / 2.0 + Math.sin(theta) * ringRadius;
      final double cy = mapSize / 2.0 - Math.cos(theta) * ringRadius;
      // Converts the center to the top-left anchor by subtracting half the badge size.
      cardLeft[i] = (int) Math.round(cx - CARD_SIZE / 2.0);
      cardTop[i] = (int) Math.round(cy - CARD_SIZE / 2.0);
    }
  }

  /**
   * Move the N/O/S/W badges around the rim to `screenAngle`: each keeps its CARD_ANGLES bearing shifted
   * by -screenAngle. An unchanged angle is skipped once built; the new positions are always stored, and
   * are only sent while built and rotating.
   */
  public void setNorthAngle(double screenAngle) {
    // Exact double comparison; any tiny change in angle recomputes and resends. Before the HUD is
    // built it always stores the angle.
    if (screenAngle == cardAngle && built) return;
    this.cardAngle = screenAngle;
    computeCardinalRim(screenAngle);
    if (!built || !rotating) return;   // stored for a later build; nothing paints when locked
    UICommandBuilder cmd = new UICommandBuilder();
    for (int i = 0; i < CARD_LETTERS.length; i++) {
      cmd.setObject(ROOT + " #GlyMmCard" + CARD_LETTERS[i] + ".Anchor",
          anchor(cardLeft[i], cardTop[i], CARD_SIZE, CARD_SIZE));
    }
    update(false, cmd);
  }

  /** Swap the player-arrow asset (the rotation frame) at a fixed size. Diff-gated; ignored pre-build. */
  public void setSelf(String path) {
    // selfPath is updated only once the HUD is built; earlier calls are dropped rather than
    // stored.
    if (!built || path == null || path.equals(selfPath)) return;
    this.selfPath = path;
    UICommandBuilder cmd = new UICommandBuilder();
    cmd.set(SELF + ".AssetPath", path);
    update(false, cmd);
  }

  // ---------------------------------------------------------------- death marker

  /**
   * Show the death marker at the given anchor. Paints above the other markers.
   * Sends only when the path/anchor actually changes or it was hidden.
   */
  public void setDeathRim(String path, int left, int top, int size) {
    if (path == null) return;
    // same is computed before the fields are overwritten, so it compares against what was last
    // shown.
    boolean same = deathVisible && path.equals(deathPath) && left == deathLeft
        && top == deathTop && size == deathSize;
    this.deathPath = path;
    this.deathLeft = left;
    this.deathTop = top;
    this.deathSize = size;
    this.deathVisible = true;
    // State is stored even before the HUD is built, so buildMarkup() shows the marker immediately.
    if (!built || same) return;
    UICommandBuilder cmd = new UICommandBuilder();
    cmd.setObject(DEATH_RIM + ".Anchor", anchor(left, top, size, size));
    cmd.set(DEATH_RIM + ".AssetPath", path);
    cmd.set(DEATH_RIM + ".Visible", true);
    update(false, cmd);
  }

  /** Hide the death marker. Diff-gated. */
  public void hideDeathRim() {
    if (!deathVisible) return;
    deathVisible = false;
    if (!built) return;
    UICommandBuilder cmd = new UICommandBuilder();
    cmd.set(DEATH_RIM + ".Visible", false);
    update(false, cmd);
  }

  // ---------------------------------------------------------------- coords panel

  /** Coords text under the map. Sent only when it changed; pre-build only stores it. */
  public void setCoords(String text) {
    if (text == null || text.equals(coordsText)) return;
    this.coordsText = text;
    if (!built) return;
    UICommandBuilder cmd = new UICommandBuilder();
    cmd.set(COORDS, Message.raw(coordsText));
    update(false, cmd);
  }

  // ---------------------------------------------------------------- marker slots

  public static final class Slot {
    public final String path;
    /**
     * A null path means the slot parks hidden at a zero-size anchor in the top-left.
     */
    public final int left, top, size;   // target anchor; used only when path != null

    public Slot(String path, int left, int top, int size) {
      this.path = path;
      this.left = left;
      this.top = top;
      this.size = size;
    }
  }

  /** Apply the caller's desired slot set, diffed against last shipped. Slots past the array length park. */
  public void setMarkers(Slot[] slots) {
    if (!built) return;
    UICommandBuilder cmd = new UICommandBuilder();
    boolean any = false;
    for (int i = 0; i < MARKER_SLOTS; i++) {
      // A null array, a short array or a null entry all mean the slot is empty, so shrinking the
      // list hides the remaining slots.
      Slot sl = (slots != null && i < slots.length) ? slots[i] : null;
      String p = sl != null ? sl.path : null;
      boolean vis = p != null;
      int l = vis ? sl.left : 0;
      int t = vis ? sl.top : 0;
      int w = vis ? sl.size : 0;
      // Skips slots whose anchor, path and visibility all match what was last sent.
      if (Objects.equals(slotPath[i], p) && slotVis[i] == vis && slotL[i] == l
          && slotT[i] == t && slotW[i] == w) continue;
      slotPath[i] = p;
      slotVis[i] = vis;
      slotL[i] = l;
      slotT[i] = t;
      slotW[i] = w;
      String sel = MARKER_CANVAS + " #GlyMmMk" + i;
      cmd.setObject(sel + ".Anchor", anchor(l, t, w, w));
      cmd.set(sel + ".AssetPath", vis ? p : blankPath);
      cmd.set(sel + ".Visible", vis);
      any = true;
    }
    // An unchanged marker set sends nothing.
    if (any) update(false, cmd);
  }

  // ---------------------------------------------------------------- teardown

  /**
   * Clear this HUD client-side WITHOUT an instance by writing an empty custom-HUD packet for this key.
   */
  public static void clearClient(PlayerRef ref) {
    if (ref == null) return;
    try {
      // A count of 0 with the clear flag set and no commands tells the client to drop this key's
      // HUD. Any failure is swallowed.
      ref.getPacketHandler().writeNoCache(new CustomHud(KEY, 0, true, null));
    } catch (Throwable ignored) {
      // best-effort: the connection may already be torn down mid-disconnect
    }
  }

  /**
   * Remove the map client-side and stop marking built, so the next show() re-inlines the markup
   * from scratch.
   */
  public void removeFromClient() {
    if (!built) return;
    UICommandBuilder cmd = new UICommandBuilder();
    cmd.remove(ROOT);
    update(false, cmd);
    // The remove is queued before built goes false; the cache reset below makes the next build
    // send every slot and death state again.
    built = false;
    terrainShown = false;
    for (int i = 0; i < MARKER_SLOTS; i++) {
      // Only path and visibility are reset; stale anchors are harmless because any non-null path
      // differs from null and is resent.
      slotPath[i] = null;
      slotVis[i] = false;
    }
    deathVisible = false;
  }

  // ---------------------------------------------------------------- layout

  private boolean anchorRight() {
    // Positions outside 0-3 fall back to top-left.
    return position == MinimapSettings.POS_TOP_RIGHT || position == MinimapSettings.POS_BOTTOM_RIGHT;
  }

  private boolean anchorBottom() {
    return position == MinimapSettings.POS_BOTTOM_LEFT || position == MinimapSettings.POS_BOTTOM_RIGHT;
  }

  /** The pinned position's horizontal + vertical root anchor edges at the panel margin. */
  private String rootAnchorEdges() {
    return (anchorRight() ? "Right: " + MARGIN : "Left: " + MARGIN) + ", "
        + (anchorBottom() ? "Bottom: " + MARGIN : "Top: " + MARGIN);
  }

  /**
   * Re-anchor the map (with its coords panel) to a new corner live. Pre-build just stores the choice.
   */
  public void setPosition(int position) {
    // Stored unvalidated; anchorRight() and anchorBottom() treat unknown values as top-left.
    this.position = position;
    if (!built) return;
    final int totalH = mapSize + GAP + COORDS_H;
    Anchor a = new Anchor();
    if (anchorRight()) a.setRight(Value.of(MARGIN)); else a.setLeft(Value.of(MARGIN));
    if (anchorBottom()) a.setBottom(Value.of(MARGIN)); else a.setTop(Value.of(MARGIN));
    a.setWidth(Value.of(mapSize));
    a.setHeight(Value.of(totalH));
    UICommandBuilder cmd = new UICommandBuilder();
    cmd.setObject(ROOT + ".Anchor", a);
    update(false, cmd);
  }

  private Anchor fullAnchor(int left, int top) {
    return anchor(left, top, bufferPx, bufferPx);
  }

  private static Anchor anchor(int left, int top, int w, int h) {
    Anchor a = new Anchor();
    a.setLeft(Value.of(left));
    a.setTop(Value.of(top));
    a.setWidth(Value.of(w));
    a.setHeight(Value.of(h));
    return a;
  }
}
