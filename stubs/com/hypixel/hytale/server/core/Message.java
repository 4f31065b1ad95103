// Stand-in for the game server: a chat or UI text with an optional colour.
package com.hypixel.hytale.server.core;

import java.awt.Color;

public final class Message {
    private final String text;
    private final Color color;

    private Message(String text, Color color) {
        this.text = text;
        this.color = color;
    }

    public static Message raw(String text) {
        return new Message(text, null);
    }

    public Message color(Color color) {
        return new Message(text, color);
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return color == null ? text : String.format("%s (#%06X)", text, color.getRGB() & 0xFFFFFF);
    }
}
