// Stand-in for a Minecraft server's Bukkit API: a 16 by 16 column of blocks, by chunk coordinates.
package org.bukkit;

/**
 * Has no equals, so chunks with the same coordinates are unequal, unlike the server's chunks.
 */
public final class Chunk {
    private final int x;
    private final int z;

    public Chunk(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }
}
