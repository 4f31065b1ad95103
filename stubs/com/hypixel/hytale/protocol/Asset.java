// Stand-in for the game server: names an asset (its path and content hash) on the wire.
package com.hypixel.hytale.protocol;

public record Asset(String name, String hash) {
}
