// Stand-in for the game server: the buffer handed to a chunk visitor (the plugin queues nothing).
package com.hypixel.hytale.component;

public final class CommandBuffer<ECS> {
}
