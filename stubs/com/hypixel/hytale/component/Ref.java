// Stand-in for the game server: a handle on one entity in a store; invalid once it is removed.
package com.hypixel.hytale.component;

public final class Ref<ECS> {
    final Holder<ECS> holder;
    volatile boolean valid = true;

    Ref(Holder<ECS> holder) {
        this.holder = holder;
    }

    public boolean isValid() {
        return valid;
    }
}
