// Stand-in for a Minecraft server's Bukkit API: one block of a world.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;

public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private final Material type;

    /**
     * Bukkit's Block is an interface the server supplies; this stub is built directly.
     */
    public Block(World world, int x, int y, int z, Material type) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.type = type;
    }

    public World getWorld() {
        return world;
    }

    public Chunk getChunk() {
        return new Chunk(x >> 4, z >> 4);
    }

    public Material getType() {
        return type;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
