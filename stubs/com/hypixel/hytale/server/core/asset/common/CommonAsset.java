// Stand-in for the game server: an asset that the server can send to clients, named by path and hash.
package com.hypixel.hytale.server.core.asset.common;

import com.hypixel.hytale.protocol.Asset;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;

public abstract class CommonAsset {
    private final String name;
    private final String hash;

    protected CommonAsset(String name, String hash, byte[] bytes) {
        this.name = name;
        this.hash = hash;
    }

    /** SHA-256 of the bytes, in hex. */
    public static String hash(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getHash() {
        return hash;
    }

    public Asset toPacket() {
        return new Asset(name, hash);
    }

    protected abstract CompletableFuture<byte[]> getBlob0();
}
