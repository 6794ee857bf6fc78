// Stand-in for a Minecraft server's Bukkit API: a command that the server runs.
package org.bukkit.command;

/**
 * Empty, unlike Bukkit's abstract Command with its name and execute.
 */
public class Command {
}
