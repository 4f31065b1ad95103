// Stand-in for the game server: how an NPC regards players.
package com.hypixel.hytale.server.core.asset.type.attitude;

public enum Attitude {
    HOSTILE, NEUTRAL, FRIENDLY, REVERED
}
