// Stand-in for a Minecraft server's Bukkit API: what a world is known by.
package org.bukkit.generator;

public interface WorldInfo {
    String getName();
}
