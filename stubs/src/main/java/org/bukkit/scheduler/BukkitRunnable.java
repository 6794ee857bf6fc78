// Stand-in for a Minecraft server's Bukkit API: a task that the server's ticks run.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    /** Runs after delay ticks, then every period ticks, until the task is cancelled. */
    public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) {
        // No check against scheduling twice, unlike Bukkit.
        return plugin.getServer().runTaskTimer(this, delay, period);
    }
}
