// Stand-in for the game server: one player's connection, with a plain client end behind it that writes the
// assets it receives to files, keeps the HUD and page state (refusing unknown documents and ids) and prints chat.
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.Asset;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.packets.interface_.CustomHud;
import com.hypixel.hytale.protocol.packets.setup.AssetFinalize;
import com.hypixel.hytale.protocol.packets.setup.AssetInitialize;
import com.hypixel.hytale.protocol.packets.setup.AssetPart;
import com.hypixel.hytale.protocol.packets.setup.RequestCommonAssetsRebuild;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.common.CommonAsset;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder.Command;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PacketHandler {
    /** The server's own documents that pages may append. */
    private static final Map<String, String> BUILT_INS = Map.of("Pages/BasicTextButton.ui",
            "TextButton { Anchor: (Width: 44, Height: 30); TextSpans: \"\"; }");
    private static final Pattern ID = Pattern.compile("#([A-Za-z0-9_]+)");
    /** Where plugin documents are found (Common/UI/Custom/<path>); null while no asset pack is loaded. */
    private static volatile ClassLoader assetPack;

    private final String player;
    private final Path folder;
    private Asset incoming;
    private ByteArrayOutputStream incomingBytes;
    private int incomingSize;
    private int rebuilds;
    private final Map<String, Ui> huds = new LinkedHashMap<>();
    private Ui page;
    private final Map<String, EventData> bindings = new LinkedHashMap<>();
    private final List<String> chat = new ArrayList<>();

    public PacketHandler(String player, Path folder) {
        this.player = player;
        this.folder = folder;
    }

    public static void loadAssetPack(ClassLoader loader) {
        assetPack = loader;
    }

    /**
     * This stub passes each packet straight to the local client end, whereas the game server's
     * handler sends it to the player's client over the network connection.
     */
    public synchronized void write(ToClientPacket packet) {
        if (packet instanceof AssetInitialize init) {
            incoming = init.asset();
            incomingSize = init.size();
            incomingBytes = new ByteArrayOutputStream();
        } else if (packet instanceof AssetPart part && incoming != null) {
            incomingBytes.writeBytes(part.part());
        } else if (packet instanceof AssetFinalize && incoming != null) {
            receiveAsset(incoming, incomingBytes.toByteArray());
            incoming = null;
        } else if (packet instanceof RequestCommonAssetsRebuild) {
            rebuilds++;
        } else if (packet instanceof CustomHud hud) {
            applyHud(hud);
        }
    }

    public void writeNoCache(ToClientPacket packet) {
        write(packet);
    }

    public synchronized void chat(Message message) {
        chat.add(message.getText());
        print("chat: " + message);
    }

    private void receiveAsset(Asset asset, byte[] bytes) {
        if (bytes.length != incomingSize || !CommonAsset.hash(bytes).equals(asset.hash())) {
            print("error: asset " + asset.name() + " arrived damaged");
            return;
        }
        try {
            Path file = folder.resolve(asset.name());
            Files.createDirectories(file.getParent());
            Files.write(file, bytes);
            print("asset " + asset.name() + " (" + bytes.length + " bytes)");
        } catch (IOException e) {
            print("error: asset " + asset.name() + ": " + e.getMessage());
        }
    }

    private void applyHud(CustomHud packet) {
        Ui current = huds.get(packet.id());
        Ui next = packet.clear() || current == null ? new Ui() : current.copy();
        String error = next.apply(packet.commands() == null ? new Command[0] : packet.commands());
        if (error != null) {
            print("error: HUD " + packet.id() + " refused: " + error);
        } else if (next.values.isEmpty()) {
            if (huds.remove(packet.id()) != null) print("HUD " + packet.id() + " removed");
        } else {
            if (current == null) print("HUD " + packet.id() + " shown");
            huds.put(packet.id(), next);
        }
    }

    /** Opens a page; false (with an error printed) when a document or id is missing. */
    public synchronized boolean openPage(UICommandBuilder cmd, UIEventBuilder evt) {
        Ui next = new Ui();
        String error = next.apply(cmd.getCommands());
        if (error == null) error = next.checkBindings(evt);
        if (error != null) {
            print("error: page refused: " + error);
            return false;
        }
        page = next;
        bindings.clear();
        evt.getBindings().forEach(b -> bindings.put(b.selector(), b.data()));
        print("page opened: " + String.join(", ", next.documents));
        return true;
    }

    public synchronized void updatePage(UICommandBuilder cmd, UIEventBuilder evt, boolean clear) {
        if (page == null) return;
        Ui next = clear ? new Ui() : page.copy();
        String error = next.apply(cmd.getCommands());
        if (error == null) error = next.checkBindings(evt);
        if (error != null) {
            print("error: page update refused: " + error);
            return;
        }
        page = next;
        if (clear) bindings.clear();
        evt.getBindings().forEach(b -> bindings.put(b.selector(), b.data()));
    }

    public synchronized EventData binding(String selector) {
        return page == null ? null : bindings.get(selector);
    }

    public synchronized String describeHud() {
        if (huds.isEmpty()) return "no HUD";
        StringBuilder out = new StringBuilder();
        huds.forEach((id, ui) -> out.append(ui.describe("HUD " + id)));
        return out.append("common asset rebuilds requested: ").append(rebuilds).toString();
    }

    public synchronized String describePage() {
        if (page == null) return "no page open";
        StringBuilder out = new StringBuilder(page.describe("page"));
        bindings.forEach((sel, data) -> out.append("  click ").append(sel).append(" -> ").append(data.values()).append('\n'));
        return out.toString().stripTrailing();
    }

    public synchronized List<String> chatLines() {
        return new ArrayList<>(chat);
    }

    public Path folder() {
        return folder;
    }

    private void print(String text) {
        System.out.println("[" + player + "] " + text);
    }

    private static String document(String path) {
        String builtIn = BUILT_INS.get(path);
        if (builtIn != null || assetPack == null) return builtIn;
        try (InputStream in = assetPack.getResourceAsStream("Common/UI/Custom/" + path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** The client's element tree, kept as the ids it holds and the last value of each selector.Property. */
    private static final class Ui {
        final Set<String> documents = new LinkedHashSet<>();
        final Set<String> ids = new HashSet<>();
        final Map<String, String> values = new LinkedHashMap<>();
        final Map<String, Integer> children = new HashMap<>();

        Ui copy() {
            Ui c = new Ui();
            c.documents.addAll(documents);
            c.ids.addAll(ids);
            c.values.putAll(values);
            c.children.putAll(children);
            return c;
        }

        /** Applies the commands in order; the first error stops it and is returned. */
        String apply(Command[] commands) {
            for (Command c : commands) {
                String sel = c.selector();
                String error = sel == null ? null : check(sel);
                if (error != null) return error;
                switch (c.op()) {
                    case "append", "appendInline" -> {
                        boolean inline = c.op().equals("appendInline");
                        String markup = inline ? (String) c.value() : document((String) c.value());
                        if (markup == null) return "no document " + c.value();
                        documents.add(inline ? "(inline markup)" : (String) c.value());
                        String prefix = sel == null ? "" : sel + "[" + (children.merge(sel, 1, Integer::sum) - 1) + "]";
                        error = parse(markup, prefix, inline);
                    }
                    case "set" -> values.put(sel, String.valueOf(c.value()));
                    case "clear" -> {
                        values.keySet().removeIf(k -> k.startsWith(sel + "["));
                        children.keySet().removeIf(k -> k.startsWith(sel));
                    }
                    case "remove" -> values.keySet().removeIf(k -> k.startsWith(sel + ".")
                            || k.startsWith(sel + " ") || k.startsWith(sel + "["));
                    default -> error = "unknown command " + c.op();
                }
                if (error != null) return error;
            }
            return null;
        }

        String checkBindings(UIEventBuilder evt) {
            for (UIEventBuilder.Binding b : evt.getBindings()) {
                String error = check(b.selector());
                if (error != null) return error;
            }
            return null;
        }

        private String check(String selector) {
            Matcher m = ID.matcher(selector);
            while (m.find()) {
                if (!ids.contains(m.group(1))) return "no element #" + m.group(1) + " for " + selector;
            }
            return null;
        }

        /**
         * Reads markup ({@code Type #Id { Key: value; ... }}): records its ids and, for markup sent inline, its
         * initial values under {@code prefix}. A document's own values are the client's business, not sent state.
         */
        private String parse(String markup, String prefix, boolean recordValues) {
            List<String> stack = new ArrayList<>();
            String path = prefix;
            int i = 0;
            int n = markup.length();
            while (true) {
                while (i < n && Character.isWhitespace(markup.charAt(i))) i++;
                if (i >= n) return stack.isEmpty() ? null : "unclosed element in markup";
                if (markup.charAt(i) == '}') {
                    if (stack.isEmpty()) return "unbalanced } in markup";
                    path = stack.remove(stack.size() - 1);
                    i++;
                    continue;
                }
                int start = i;
                while (i < n && (Character.isLetterOrDigit(markup.charAt(i)) || markup.charAt(i) == '_')) i++;
                if (i == start) return "bad markup at " + markup.substring(start, Math.min(n, start + 20));
                String word = markup.substring(start, i);
                while (i < n && Character.isWhitespace(markup.charAt(i))) i++;
                if (i < n && markup.charAt(i) == ':') {
                    int end = i + 1;
                    int depth = 0;
                    boolean quoted = false;
                    while (end < n && (quoted || depth > 0 || markup.charAt(end) != ';')) {
                        char ch = markup.charAt(end++);
                        if (ch == '"') quoted = !quoted;
                        else if (!quoted && ch == '(') depth++;
                        else if (!quoted && ch == ')') depth--;
                    }
                    if (recordValues) values.put(path + "." + word, markup.substring(i + 1, end).trim().replace("\"", ""));
                    i = end + 1;
                    continue;
                }
                String element = path;
                if (i < n && markup.charAt(i) == '#') {
                    int idStart = ++i;
                    while (i < n && (Character.isLetterOrDigit(markup.charAt(i)) || markup.charAt(i) == '_')) i++;
                    String id = markup.substring(idStart, i);
                    ids.add(id);
                    element = path.isEmpty() ? "#" + id : path + " #" + id;
                    while (i < n && Character.isWhitespace(markup.charAt(i))) i++;
                }
                if (i >= n || markup.charAt(i) != '{') return "expected { after " + word + " in markup";
                stack.add(path);
                path = element;
                i++;
            }
        }

        String describe(String title) {
            StringBuilder out = new StringBuilder(title).append(": ").append(String.join(", ", documents)).append('\n');
            Set<String> hidden = new LinkedHashSet<>();
            values.forEach((k, v) -> {
                if (k.endsWith(".Visible") && v.equals("false")) hidden.add(k.substring(0, k.length() - ".Visible".length()));
            });
            values.forEach((k, v) -> {
                if (!hidden.contains(k.substring(0, Math.max(0, k.lastIndexOf('.'))))) out.append("  ").append(k).append(" = ").append(v).append('\n');
            });
            if (!hidden.isEmpty()) {
                List<String> names = new ArrayList<>();
                hidden.forEach(h -> names.add(h.substring(h.lastIndexOf(' ') + 1)));
                out.append("  hidden: ").append(String.join(" ", names)).append('\n');
            }
            return out.toString();
        }
    }
}
