// Stand-in for the game server: permissions, answered from the server's operator list (operators hold all).
package com.hypixel.hytale.server.core.permissions;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PermissionsModule {
    private static volatile PermissionsModule instance = new PermissionsModule();

    private final Set<UUID> operators = ConcurrentHashMap.newKeySet();

    public static PermissionsModule get() {
        return instance;
    }

    /** A fresh module with an empty operator list, for a new server. */
    public static PermissionsModule reset() {
        instance = new PermissionsModule();
        return instance;
    }

    public void addOperator(UUID uuid) {
        operators.add(uuid);
    }

    public boolean hasPermission(UUID uuid, String permission) {
        return operators.contains(uuid);
    }
}
