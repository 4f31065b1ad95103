// Stand-in for the game server: where a UI element sits and how large it is.
package com.hypixel.hytale.server.core.ui;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

public final class Anchor {
    private final Map<String, Value<Integer>> edges = new LinkedHashMap<>();

    public void setLeft(Value<Integer> v) { edges.put("Left", v); }

    public void setRight(Value<Integer> v) { edges.put("Right", v); }

    public void setTop(Value<Integer> v) { edges.put("Top", v); }

    public void setBottom(Value<Integer> v) { edges.put("Bottom", v); }

    public void setWidth(Value<Integer> v) { edges.put("Width", v); }

    public void setHeight(Value<Integer> v) { edges.put("Height", v); }

    /** The same form as an Anchor in markup: (Left: 1, Top: 2, ...). */
    @Override
    public String toString() {
        StringJoiner j = new StringJoiner(", ", "(", ")");
        edges.forEach((k, v) -> j.add(k + ": " + v));
        return j.toString();
    }
}
