// Stand-in for a Minecraft server's Bukkit API: a loaded world.
package org.bukkit;

import org.bukkit.generator.WorldInfo;

public final class World implements WorldInfo {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
