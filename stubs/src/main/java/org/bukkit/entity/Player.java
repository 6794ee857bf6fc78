// Stand-in for a Minecraft server's Bukkit API: an online player; what it is sent goes to the
// server's output behind its name.
package org.bukkit.entity;

import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public final class Player implements CommandSender {
    private final String name;
    private final Location location;
    private final boolean op;
    private final Set<String> permissions;
    private final Consumer<String> output;

    public Player(String name, Location location, boolean op, Set<String> permissions, Consumer<String> output) {
        this.name = name;
        this.location = location;
        this.op = op;
        this.permissions = permissions;
        this.output = output;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean isOp() {
        return op;
    }

    /** An op holds every permission; anyone else only those given on joining. */
    @Override
    public boolean hasPermission(String permission) {
        // Bukkit denies an op a permission whose default is false or not-op.
        return op || permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        output.accept(name + ": " + message);
    }
}
