// Stand-in for the game server: collects the UI commands (documents, markup, property values) for a client.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.ArrayList;
import java.util.List;

public final class UICommandBuilder {
    /** One command; {@code op} is append, appendInline, set, clear or remove. */
    public record Command(String op, String selector, Object value) {
    }

    private final List<Command> commands = new ArrayList<>();

    /** Appends a document at the root. */
    public void append(String document) {
        append(null, document);
    }

    /** Appends a document as the next child of {@code selector}. */
    public void append(String selector, String document) {
        commands.add(new Command("append", selector, document));
    }

    public void appendInline(String selector, String markup) {
        commands.add(new Command("appendInline", selector, markup));
    }

    /** Sets {@code selector.Property} to a value. */
    public void set(String selector, Object value) {
        commands.add(new Command("set", selector, value));
    }

    public void setObject(String selector, Object value) {
        set(selector, value);
    }

    /** Removes every child of {@code selector}. */
    public void clear(String selector) {
        commands.add(new Command("clear", selector, null));
    }

    /** Removes {@code selector} with all it holds. */
    public void remove(String selector) {
        commands.add(new Command("remove", selector, null));
    }

    public Command[] getCommands() {
        return commands.toArray(new Command[0]);
    }
}
