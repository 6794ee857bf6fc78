// Stand-in for a Minecraft server's Bukkit API: a block's redstone current changes; a handler may
// set the current that it ends with.
package org.bukkit.event.block;

import org.bukkit.block.Block;

/**
 * Unlike Bukkit's, holds no old current.
 */
public final class BlockRedstoneEvent {
    private final Block block;
    private int newCurrent;

    public BlockRedstoneEvent(Block block, int newCurrent) {
        this.block = block;
        this.newCurrent = newCurrent;
    }

    public Block getBlock() {
        return block;
    }

    public int getNewCurrent() {
        return newCurrent;
    }

    public void setNewCurrent(int newCurrent) {
        this.newCurrent = newCurrent;
    }
}
