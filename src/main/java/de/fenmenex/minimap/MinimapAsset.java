/*
 * Holds a byte array as a common asset whose hash is computed from that data and whose blob is
 * returned directly from memory.
 */
package de.fenmenex.minimap;

import com.hypixel.hytale.server.core.asset.common.CommonAsset;

import java.util.concurrent.CompletableFuture;

/** Minimal in-memory common asset. */
final class MinimapAsset extends CommonAsset {

    private final byte[] data;

    MinimapAsset(String path, byte[] data) {
        super(path, CommonAsset.hash(data), data);
        this.data = data;
    }

    @Override
    protected CompletableFuture<byte[]> getBlob0() {
        return CompletableFuture.completedFuture(data);
    }
}
