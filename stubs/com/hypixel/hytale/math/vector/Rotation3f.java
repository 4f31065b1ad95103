// Stand-in for the game server: an entity's rotation in radians.
package com.hypixel.hytale.math.vector;

public record Rotation3f(float pitch, float yaw, float roll) {
}
