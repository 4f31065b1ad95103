// Stand-in for the game server: the stat types the server knows, by name and index.
package com.hypixel.hytale.server.core.modules.entitystats.asset;

import java.util.List;

public final class EntityStatType {
    private static final AssetMap ASSET_MAP = new AssetMap(List.of("Health"));

    private EntityStatType() {
    }

    public static AssetMap getAssetMap() {
        return ASSET_MAP;
    }

    public static final class AssetMap {
        private final List<String> names;

        private AssetMap(List<String> names) {
            this.names = names;
        }

        /** The index of the named stat type, or -1 when there is none. */
        public int getIndex(String name) {
            return names.indexOf(name);
        }
    }
}
