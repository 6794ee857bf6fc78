// Stand-in for a Minecraft server's Bukkit API: a class whose @EventHandler methods take events.
package org.bukkit.event;

public interface Listener {
}
