/*
 * Shows an interactive page that edits either the player's own MinimapSettings or the shared
 * default profile, chosen by adminMode. build lays out the page and calls renderList, which walks
 * ROWS and emits one toggle or stepper row per entry, binding every button to an Action string
 * built from the row id. handleDataEvent parses that Action back into an id, changes the target
 * settings, reports the change to the plugin and redraws the list with sendUpdate. Row ids must
 * agree across ROWS, applyToggle, applyStep, toggleSpan and stepperValue.
 */
package de.fenmenex.minimap;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.awt.Color;

/**
 * The minimap settings page.
 *
 * <p>Built as a single simple list with one row per setting. Toggles show a green "ON" / gray
 * "OFF" label; steppers show the current value between a minus and a plus button.
 */
public final class MinimapSettingsPage extends InteractiveCustomUIPage<MinimapSettingsPage.Ev> {

	public static final class Ev {
		/**
		 * Decodes the one "Action" string that every button binding sends into the action field.
		 */
		public static final BuilderCodec<Ev> CODEC = BuilderCodec.builder(Ev.class, Ev::new)
			.append(new KeyedCodec<>("Action", Codec.STRING, true),
				(data, s) -> data.action = s,
				data -> data.action).add()
			.build();

		/**
		 * Starts empty; handleDataEvent drops events whose action is empty or null.
		 */
		private String action = "";
	}

	private static final Color GREEN = new Color(0x4ADE80);
	private static final Color GRAY = new Color(0x8899AA);
	private static final Color WHITE = Color.WHITE;

	/**
	 * Added raw per press, so zoom 64 becomes 80 after one plus; this class does not clamp the
	 * result.
	 */
	private static final int ZOOM_STEP = 16;
	private static final int VRANGE_STEP = 8;

	/** A toggle renders as one ON/OFF button; a stepper as a [-] value [+] row. */
	private enum Kind { TOGGLE, STEPPER }

	/**
	 * The id ties a row to its Action strings and to the switch cases that read or change its
	 * value; the label is the text shown.
	 */
	private static final class Row {
		final String id;
		final String label;
		final Kind kind;

		Row(String id, String label, Kind kind) {
			this.id = id;
			this.label = label;
			this.kind = kind;
		}
	}

	/** The whole settings list, in display order. */
	private static final Row[] ROWS = {
		new Row("enabled", "Minimap", Kind.TOGGLE),
		new Row("rotate", "Rotate with view", Kind.TOGGLE),
		new Row("pos_tl", "Corner: top-left", Kind.TOGGLE),
		new Row("pos_tr", "Corner: top-right", Kind.TOGGLE),
		new Row("pos_bl", "Corner: bottom-left", Kind.TOGGLE),
		new Row("pos_br", "Corner: bottom-right", Kind.TOGGLE),
		new Row("zoom", "Zoom (radius blocks)", Kind.STEPPER),
		new Row("players", "Other players", Kind.TOGGLE),
		new Row("entities", "Creatures", Kind.TOGGLE),
		new Row("death", "Death marker", Kind.TOGGLE),
		new Row("height", "Limit mob height", Kind.TOGGLE),
		new Row("vrange", "Mob height range (+/-)", Kind.STEPPER),
	};

	private final FenmenexMinimap plugin;
	private final PlayerRef playerRef;
	private final boolean adminMode;

	public MinimapSettingsPage(PlayerRef playerRef, FenmenexMinimap plugin) {
		this(playerRef, plugin, false);
	}

	/** @param adminMode when true, edits the default profile for new players instead of the user. */
	public MinimapSettingsPage(PlayerRef playerRef, FenmenexMinimap plugin, boolean adminMode) {
		super(playerRef, CustomPageLifetime.CanDismiss, Ev.CODEC);
		this.plugin = plugin;
		this.playerRef = playerRef;
		this.adminMode = adminMode;
	}

	/** The settings object being edited — the user's own, or the shared default in admin mode. */
	private MinimapSettings target() {
		// Looked up again on every call instead of being held in a field, so each build or event
		// works on whatever object the plugin returns at that moment.
		return adminMode ? plugin.defaultProfile() : plugin.settingsFor(playerRef);
	}

	@Override
	public void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder evt, Store<EntityStore> store) {
		MinimapSettings t = target();
		cmd.append("Pages/FenmenexMinimapSettings.ui");
		cmd.set("#PageTitle.Text", adminMode ? "Admin: Default Minimap for New Players" : "Minimap Settings");
		renderList(cmd, evt, t);
	}

	/**
	 * Rebuilds the row list from the current settings by clearing and re-appending every row.
	 */
	private void renderList(UICommandBuilder cmd, UIEventBuilder evt, MinimapSettings t) {
		// Clearing first keeps child index i equal to the ROWS index, because each row appends
		// exactly one child; the "#GlyMmList[i]" selectors below depend on that.
		cmd.clear("#GlyMmList");
		for (int i = 0; i < ROWS.length; i++) {
			Row r = ROWS[i];
			if (r.kind == Kind.TOGGLE) {
				toggleRow(cmd, evt, i, r, t);
			} else {
				stepperRow(cmd, evt, i, r, t);
			}
		}
	}

	private void toggleRow(UICommandBuilder cmd, UIEventBuilder evt, int i, Row r, MinimapSettings t) {
		// Addresses the child appended on the next line, which lands at index i only because
		// renderList cleared the list and adds rows in order.
		String base = "#GlyMmList[" + i + "]";
		cmd.append("#GlyMmList", "Pages/FenmenexMinimapToggleRow.ui");
		cmd.set(base + " #RowLabel.Text", r.label);
		cmd.append(base + " #BtnSlot", "Pages/BasicTextButton.ui");
		// Index 0, because exactly one button was appended into this slot.
		cmd.set(base + " #BtnSlot[0].TextSpans", toggleSpan(r.id, t));
		// Sends "toggle_" plus the id, for example "toggle_death", which handleDataEvent strips
		// back to "death".
		evt.addEventBinding(CustomUIEventBindingType.Activating, base + " #BtnSlot[0]",
			EventData.of("Action", "toggle_" + r.id), false);
	}

	private void stepperRow(UICommandBuilder cmd, UIEventBuilder evt, int i, Row r, MinimapSettings t) {
		String base = "#GlyMmList[" + i + "]";
		cmd.append("#GlyMmList", "Pages/FenmenexMinimapStepperRow.ui");
		cmd.set(base + " #RowLabel.Text", r.label);
		cmd.set(base + " #ValueLabel.Text", stepperValue(r.id, t));
		cmd.append(base + " #MinusSlot", "Pages/BasicTextButton.ui");
		cmd.set(base + " #MinusSlot[0].TextSpans", Message.raw("-").color(WHITE));
		// Sends the id plus "_minus", for example "zoom_minus"; the plus button below follows the
		// same pattern with "_plus".
		evt.addEventBinding(CustomUIEventBindingType.Activating, base + " #MinusSlot[0]",
			EventData.of("Action", r.id + "_minus"), false);
		cmd.append(base + " #PlusSlot", "Pages/BasicTextButton.ui");
		cmd.set(base + " #PlusSlot[0].TextSpans", Message.raw("+").color(WHITE));
		evt.addEventBinding(CustomUIEventBindingType.Activating, base + " #PlusSlot[0]",
			EventData.of("Action", r.id + "_plus"), false);
	}

	@Override
	public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, Ev data) {
		String action = data.action;
		// Nothing is changed, reported or redrawn for an event without an action.
		if (action == null || action.isEmpty()) {
			return;
		}
		MinimapSettings t = target();
		// The prefix is tested before the suffixes; "vrange_plus" skips this branch and yields id
		// "vrange" with direction +1.
		if (action.startsWith("toggle_")) {
			applyToggle(t, action.substring("toggle_".length()));
		} else if (action.endsWith("_minus")) {
			applyStep(t, action.substring(0, action.length() - "_minus".length()), -1);
		} else if (action.endsWith("_plus")) {
			applyStep(t, action.substring(0, action.length() - "_plus".length()), +1);
		} else {
			// An action of no known form returns without reporting or redrawing, though an unknown
			// id inside a known form, such as "toggle_x", still reaches the report below.
			return;
		}
		// Admin edits go to the default-profile hook; player edits go to the per-player hook
		// together with playerRef.
		if (adminMode) {
			plugin.onDefaultProfileChanged(t);
		} else {
			plugin.onSettingsChanged(playerRef, t);
		}
		// New builders redraw only the row list, so the page title set in build stays as it is.
		UICommandBuilder cmd = new UICommandBuilder();
		UIEventBuilder evt = new UIEventBuilder();
		renderList(cmd, evt, t);
		sendUpdate(cmd, evt, false);
	}

	private void applyToggle(MinimapSettings t, String id) {
		switch (id) {
			case "enabled" -> t.enabled = !t.enabled;
			// Flips rotationMode between 0 and 1; any value other than 1 counts as not rotating
			// and becomes 1.
			case "rotate" -> t.rotationMode = t.isRotating() ? 0 : 1;
			case "players" -> t.showOtherPlayers = !t.showOtherPlayers;
			case "entities" -> t.showEntities = !t.showEntities;
			case "death" -> t.showDeathMarker = !t.showDeathMarker;
			case "height" -> t.limitMobHeight = !t.limitMobHeight;
			// Corner rows act like radio buttons: pressing one sets position rather than flipping
			// it, so pressing the active corner leaves it ON, and toggleSpan shows only the
			// matching corner as ON.
			case "pos_tl" -> t.position = MinimapSettings.POS_TOP_LEFT;
			case "pos_tr" -> t.position = MinimapSettings.POS_TOP_RIGHT;
			case "pos_bl" -> t.position = MinimapSettings.POS_BOTTOM_LEFT;
			case "pos_br" -> t.position = MinimapSettings.POS_BOTTOM_RIGHT;
			default -> { }
		}
	}

	private void applyStep(MinimapSettings t, String id, int dir) {
		switch (id) {
			// dir is -1 or +1, so mobVerticalRange 32 with one minus press becomes 24.
			case "zoom" -> t.zoomBlocks += dir * ZOOM_STEP;
			case "vrange" -> t.mobVerticalRange += dir * VRANGE_STEP;
			default -> { }
		}
	}

	/** The ON/OFF span shown inside a toggle's button — green when active, gray when off. */
	private Message toggleSpan(String id, MinimapSettings t) {
		// Boxed so an unknown id can yield null and be shown as a gray "?".
		Boolean on = switch (id) {
			case "enabled" -> t.enabled;
			case "rotate" -> t.isRotating();
			case "players" -> t.showOtherPlayers;
			case "entities" -> t.showEntities;
			case "death" -> t.showDeathMarker;
			case "height" -> t.limitMobHeight;
			case "pos_tl" -> t.position == MinimapSettings.POS_TOP_LEFT;
			case "pos_tr" -> t.position == MinimapSettings.POS_TOP_RIGHT;
			case "pos_bl" -> t.position == MinimapSettings.POS_BOTTOM_LEFT;
			case "pos_br" -> t.position == MinimapSettings.POS_BOTTOM_RIGHT;
			default -> null;
		};
		if (on == null) {
			return Message.raw("?").color(GRAY);
		}
		return Message.raw(on ? "ON" : "OFF").color(on ? GREEN : GRAY);
	}

	/** The live value shown on a stepper row. */
	private String stepperValue(String id, MinimapSettings t) {
		// An unknown id shows an empty value.
		return switch (id) {
			case "zoom" -> String.valueOf(t.zoomBlocks);
			case "vrange" -> String.valueOf(t.mobVerticalRange);
			default -> "";
		};
	}
}
