package de.fenmenex.minimap;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.packets.setup.AssetFinalize;
import com.hypixel.hytale.protocol.packets.setup.AssetInitialize;
import com.hypixel.hytale.protocol.packets.setup.AssetPart;
import com.hypixel.hytale.protocol.packets.setup.RequestCommonAssetsRebuild;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Pushes generated PNG or text assets to one player's client, skipping any path whose content hash
 * was already delivered to that player.
 */
public final class MinimapPublisher {
  /** 2.5 MiB per asset part. */
  private static final int PART_SIZE = 2_621_440;

  /**
   * Player UUID to (asset path to content hash of the last successful delivery).
   */
  private static final ConcurrentMap<UUID, ConcurrentMap<String, String>> DELIVERED = new ConcurrentHashMap<>();

  private MinimapPublisher() {}

  /** Drop the per-player delivered-hash cache (on disconnect), bounding it to online players. */
  public static void clear(UUID id) {
    if (id != null) DELIVERED.remove(id);
  }

  /** Deliver to one player at {@code path} (deduped by content hash). False when it could not be sent. */
  public static boolean deliver(PlayerRef player, String path, byte[] pngBytes) {
    return deliverBytes(player, path, pngBytes, false);
  }

  /**
   * Deliver an asset like {@link #deliver}, then ask the client to rebuild its common assets.
   */
  public static boolean deliverWithRebuild(PlayerRef player, String path, byte[] bytes) {
    return deliverBytes(player, path, bytes, true);
  }

  /**
   * Deliver UTF-8 text at {@code path}, with the same rebuild request as {@link #deliverWithRebuild}.
   * No-op for null/empty text.
   */
  public static boolean deliverText(PlayerRef player, String path, String text) {
    if (text == null || text.isEmpty()) return false;
    return deliverBytes(player, path, text.getBytes(StandardCharsets.UTF_8), true);
  }

  private static boolean deliverBytes(PlayerRef player, String path, byte[] bytes,
                                      boolean rebuildCommonAssets) {
    // Empty payloads are rejected, so splitBytes always receives at least one byte.
    if (player == null || path == null || bytes == null || bytes.length == 0) return false;
    PacketHandler handler = player.getPacketHandler();
    if (handler == null) return false;

    final UUID owner = player.getUuid();
    final MinimapAsset asset;
    try {
      // Constructing the asset can throw on bad input; that counts as not sent rather than an
      // error.
      asset = new MinimapAsset(path, bytes);
    } catch (Exception badPng) {
      return false;   // a bad blob must not abort a dispatch thread
    }
    String hash = asset.getHash();

    // Players without a UUID are never cached and get every asset resent. The map is taken now, so
    // a clear() while this delivery is in flight drops what it records.
    final ConcurrentMap<String, String> per = owner == null ? null
        : DELIVERED.computeIfAbsent(owner, k -> new ConcurrentHashMap<>());
    // Dedup is per path, so the same bytes sent to a new path are sent again.
    if (per != null && hash.equals(per.get(path))) return true;   // already current for this player

    try {
      byte[][] parts = splitBytes(bytes, PART_SIZE);
      // The packet order is initialize, the parts, then finalize; the client needs the declared
      // total length first.
      Packet[] burst = new Packet[parts.length + 2];
      burst[0] = new AssetInitialize(asset.toPacket(), bytes.length);
      for (int i = 0; i < parts.length; i++) burst[1 + i] = new AssetPart(parts[i]);
      burst[burst.length - 1] = new AssetFinalize();

      for (Packet p : burst) {
        // A throw partway through leaves no hash recorded, so the whole asset is retried later.
        handler.write((ToClientPacket) p);
      }
      if (rebuildCommonAssets) {
        handler.writeNoCache(new RequestCommonAssetsRebuild());
      }

      if (per != null) {
        // Record only after a successful write: a failed burst leaves no hash, so the next call retries.
        per.put(path, hash);
      }
      return true;
    } catch (Exception write) {
      return false;
    }
  }

  private static byte[][] splitBytes(byte[] data, int partSize) {
    // Ceiling division. A 3,000,000-byte blob gives 2 parts: 2,621,440 bytes and then 378,560.
    int count = (data.length + partSize - 1) / partSize;
    if (count == 0) return new byte[][] { data };   // not reached for a non-empty blob; keeps the loop total
    byte[][] parts = new byte[count][];
    for (int i = 0; i < count; i++) {
      int from = i * partSize;
      int to = Math.min(from + partSize, data.length);
      parts[i] = new byte[to - from];
      System.arraycopy(data, from, parts[i], 0, parts[i].length);
    }
    return parts;
  }
}
