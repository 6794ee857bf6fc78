// Stand-in for a Minecraft server that runs the Bukkit API, not a game: three worlds, players put
// online by console lines, plug-ins loaded from their jars, and a tick loop of 20 ticks a second on
// the main thread that runs console lines from standard input and the plug-ins' scheduled tasks.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitTask;

public class Server {
    private static final long TICK_NANOS = 50_000_000L;
    private static final int TPS_TICKS = 100;

    private final File directory;
    private final Consumer<String> output;
    private final List<World> worlds = List.of(new World("world"), new World("world_nether"), new World("world_the_end"));
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Timer> timers = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final Deque<Long> tickStarts = new ArrayDeque<>();
    private final Queue<String> lines = new ConcurrentLinkedQueue<>();
    private long currentTick;
    private boolean running = true;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            output.accept(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    /** Plug-ins get their data folders in directory/plugins; all that is printed goes to output. */
    public Server(File directory, Consumer<String> output) {
        this.directory = directory;
        this.output = output;
        Bukkit.setServer(this);
    }

    /** Loads each plug-in jar given, then ticks until "stop" or the end of standard input. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), line -> System.out.println(ChatColor.stripColor(line)));
        for (String jar : args) {
            server.load(new File(jar));
        }
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    server.lines.add(line);
                }
            } catch (IOException ignored) {
                // The end of input stops the server as well.
            }
            server.lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            server.tick();
        }
        server.stop();
    }

    /** Loads, registers and enables the plug-in of one jar, or of one folder of classes. */
    public JavaPlugin load(File jar) throws IOException, ReflectiveOperationException {
        JavaPlugin plugin = JavaPluginLoader.load(this, jar, new File(directory, "plugins"), output);
        // Registers each command under its lower-case name only, where Bukkit also registers
        // aliases and a plug-in-prefixed name.
        plugin.getDescription().getCommands().forEach(name -> commands.put(name.toLowerCase(Locale.ROOT), plugin.getCommand(name)));
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    /** Disables the plug-ins, the last loaded first. */
    public void stop() {
        // Leaves each plug-in's timers scheduled, where Bukkit cancels a plug-in's tasks as it
        // disables it.
        for (int i = plugins.size() - 1; i >= 0; i--) {
            plugins.get(i).onDisable();
        }
        plugins.clear();
    }

    /** Waits out the rest of 50 ms since the last tick, then runs the console lines in by then and the tasks due. */
    public void tick() throws InterruptedException {
        if (!tickStarts.isEmpty()) {
            long wait = tickStarts.getLast() + TICK_NANOS - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
        }
        tickStarts.addLast(System.nanoTime());
        if (tickStarts.size() > TPS_TICKS) {
            tickStarts.removeFirst();
        }
        currentTick++;
        for (int count = lines.size(); count > 0; count--) {
            console(lines.poll());
        }
        timers.removeIf(timer -> timer.cancelled);
        for (Timer timer : new ArrayList<>(timers)) {
            if (!timer.cancelled && timer.next <= currentTick) {
                timer.next += timer.period;
                timer.runnable.run();
            }
        }
    }

    /** Ticks a second over the last 100 ticks, 20 at most. */
    public double[] getTPS() {
        if (tickStarts.size() < 2) {
            return new double[] {20.0D};
        }
        double seconds = (tickStarts.getLast() - tickStarts.getFirst()) / 1e9D;
        return new double[] {Math.min(20.0D, (tickStarts.size() - 1) / seconds)};
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    public BukkitTask runTaskTimer(Runnable runnable, long delay, long period) {
        Timer timer = new Timer(runnable, currentTick + Math.max(1L, delay), Math.max(1L, period));
        timers.add(timer);
        return timer;
    }

    /** Runs one console line: stop, lag, join, redstone, as, tab or a plug-in's command. */
    public void console(String line) {
        String[] words = line.trim().split(" +");
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "stop" -> running = false;
                case "lag" -> Thread.sleep(Long.parseLong(words[1]));
                case "join" -> join(words);
                case "redstone" -> redstone(words);
                case "as" -> {
                    Player player = players.get(words[1]);
                    if (player == null) {
                        output.accept("No player is online as " + words[1] + ".");
                    } else {
                        command(player, line.stripLeading().split(" +", 3)[2]);
                    }
                }
                default -> command(console, line.stripLeading());
            }
        } catch (RuntimeException | InterruptedException e) {
            output.accept("Cannot run '" + line + "': " + e);
        }
    }

    /** join name world x y z [op | permission ...] */
    private void join(String[] words) {
        World world = Bukkit.getWorld(words[2]);
        if (world == null) {
            output.accept("Unknown world " + words[2] + ".");
            return;
        }
        Location location = new Location(world, Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]));
        List<String> permissions = Arrays.asList(words).subList(6, words.length);
        boolean op = permissions.contains("op");
        players.put(words[1], new Player(words[1], location, op, new HashSet<>(permissions), output));
        output.accept(words[1] + " joined " + world.getName() + (op ? " as an op." : "."));
    }

    /** redstone world x y z material [times]: each change powers the block from 0 to 15. */
    private void redstone(String[] words) {
        World world = Bukkit.getWorld(words[1]);
        Material material = Material.matchMaterial(words[5]);
        if (world == null || material == null) {
            output.accept("Unknown world or material.");
            return;
        }
        Block block = new Block(world, Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]), material);
        int times = words.length > 6 ? Integer.parseInt(words[6]) : 1;
        int kept = 0;
        for (int i = 0; i < times; i++) {
            BlockRedstoneEvent event = new BlockRedstoneEvent(block, 15);
            pluginManager.callEvent(event);
            if (event.getNewCurrent() > 0) {
                kept++;
            }
        }
        output.accept("redstone: " + kept + " kept, " + (times - kept) + " cut to 0");
    }

    /** A command, or "tab" and a partial command, whose trailing space means an empty last argument. */
    private void command(CommandSender sender, String line) {
        boolean tab = line.startsWith("tab ");
        String text = tab ? line.substring(4) : line;
        String[] words = (text.startsWith("/") ? text.substring(1) : text).split(" ", tab ? -1 : 0);
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (tab && args.length == 0) {
            output.accept(String.valueOf(commands.keySet().stream().filter(name -> name.startsWith(label)).sorted().toList()));
        } else if (!commands.containsKey(label)) {
            output.accept("Unknown command: " + label);
        } else if (tab) {
            output.accept(String.valueOf(commands.get(label).tabComplete(sender, words[0], args)));
        } else {
            commands.get(label).execute(sender, words[0], args);
        }
    }

    private static final class Timer implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long next;
        private boolean cancelled;

        private Timer(Runnable runnable, long next, long period) {
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
