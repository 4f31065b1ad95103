// Stand-in for the game server: identifies one kind of component that entities may hold.
package com.hypixel.hytale.component;

public final class ComponentType<ECS, T> {
    private final String name;

    public ComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
