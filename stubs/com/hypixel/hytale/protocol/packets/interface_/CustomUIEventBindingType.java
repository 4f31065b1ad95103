// Stand-in for the game server: the client event that fires a page binding.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomUIEventBindingType {
    Activating
}
