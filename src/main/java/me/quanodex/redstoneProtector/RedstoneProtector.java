/*
 * Caps how many redstone updates each chunk may make per configured material within a short,
 * repeating interval, and serves an admin command for status, inspection and whitelist management.
 * The redstone listener builds a chunk key from the lower-cased world name and chunk coordinates.
 * It skips whitelisted chunks, zeroes the signal in restricted ones, and otherwise counts the
 * event against the material's limit, then may cut the signal, restrict the chunk and alert staff.
 * A repeating timer prunes expired restrictions and alert times, restricts over-limit chunks when
 * TPS is low, snapshots the counts for commands and clears them, so every interval counts from
 * zero. Settings, limits and whitelists come from config.yml and messages from lang.yml; reload
 * rebuilds these caches and restarts the timer.
 */
package me.quanodex.redstoneProtector;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.generator.WorldInfo;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * One instance serves as the plugin, the event listener and the command and tab executor, which is
 * why onEnable registers this same object for events and for the rsp command.
 */
public class RedstoneProtector extends JavaPlugin implements Listener, TabExecutor {

    private static final String PERMISSION_ADMIN = "redstoneprotector.admin";
    private static final String PERMISSION_STATUS = "redstoneprotector.status";
    private static final String PERMISSION_MANAGE = "redstoneprotector.manage";

    /**
     * The default prefix goes through color() like every lang value and stays in use until
     * lang.yml supplies its own prefix.
     */
    private static final String DEFAULT_PREFIX = "&#ff3b3b&lRSP &8>> &r";

    /**
     * intSetting raises config values below these minimums to the minimum and logs a warning; the
     * defaults apply when the key is missing.
     */
    private static final int MIN_RESET_INTERVAL_TICKS = 5;
    private static final int DEFAULT_RESET_INTERVAL_TICKS = 20;

    private static final int MIN_RESTRICT_SECONDS = 1;
    private static final int DEFAULT_RESTRICT_SECONDS = 60;

    private static final int MIN_NOTIFICATION_COOLDOWN_SECONDS = 1;
    private static final int DEFAULT_NOTIFICATION_COOLDOWN_SECONDS = 30;

    /**
     * The whitelist maxima only trigger load-time warnings and stop new additions through the
     * command, while the tracked-chunk cap makes the listener stop counting chunks it has not seen
     * in the current interval.
     */
    private static final int MIN_TRACKED_CHUNKS = 100;
    private static final int DEFAULT_MAX_TRACKED_CHUNKS = 5000;
    private static final int DEFAULT_MAX_WHITELIST_WORLDS = 250;
    private static final int DEFAULT_MAX_WHITELIST_CHUNKS = 5000;
    /**
     * Upper bound for every page or list size setting and for the amount passed to /rsp top.
     */
    private static final int MAX_LIST_SIZE = 50;

    /**
     * The snapshot stays visible for one minute after an interval with no activity, and alert
     * times are kept at least five minutes before cleanupRuntime drops them.
     */
    private static final long RECENT_STATS_TTL_MS = 60_000L;
    private static final long MIN_ALERT_CACHE_TTL_MS = 300_000L;

    /**
     * Matches an ampersand, a hash and six hex digits; color() replaces each match with the
     * matching hex ChatColor.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("&#([A-Fa-f0-9]{6})");
    /**
     * Used only to warn about limit entries for other materials, so a limit on any material still
     * loads. materialSet skips names the running server's Material enum does not know.
     */
    private static final Set<Material> REDSTONE_RELEVANT_MATERIALS = materialSet(
            "REDSTONE_WIRE",
            "REDSTONE_TORCH",
            "REDSTONE_WALL_TORCH",
            "REPEATER",
            "COMPARATOR",
            "PISTON",
            "STICKY_PISTON",
            "OBSERVER",
            "DISPENSER",
            "DROPPER",
            "HOPPER",
            "CRAFTER",
            "REDSTONE_LAMP",
            "TNT",
            "NOTE_BLOCK",
            "TARGET",
            "LEVER",
            "STONE_BUTTON",
            "OAK_BUTTON",
            "SPRUCE_BUTTON",
            "BIRCH_BUTTON",
            "JUNGLE_BUTTON",
            "ACACIA_BUTTON",
            "DARK_OAK_BUTTON",
            "MANGROVE_BUTTON",
            "CHERRY_BUTTON",
            "BAMBOO_BUTTON",
            "CRIMSON_BUTTON",
            "WARPED_BUTTON",
            "POLISHED_BLACKSTONE_BUTTON",
            "STONE_PRESSURE_PLATE",
            "OAK_PRESSURE_PLATE",
            "SPRUCE_PRESSURE_PLATE",
            "BIRCH_PRESSURE_PLATE",
            "JUNGLE_PRESSURE_PLATE",
            "ACACIA_PRESSURE_PLATE",
            "DARK_OAK_PRESSURE_PLATE",
            "MANGROVE_PRESSURE_PLATE",
            "CHERRY_PRESSURE_PLATE",
            "BAMBOO_PRESSURE_PLATE",
            "CRIMSON_PRESSURE_PLATE",
            "WARPED_PRESSURE_PLATE",
            "POLISHED_BLACKSTONE_PRESSURE_PLATE",
            "LIGHT_WEIGHTED_PRESSURE_PLATE",
            "HEAVY_WEIGHTED_PRESSURE_PLATE",
            "TRIPWIRE_HOOK",
            "TRIPWIRE",
            "DAYLIGHT_DETECTOR",
            "SCULK_SENSOR",
            "CALIBRATED_SCULK_SENSOR",
            "POWERED_RAIL",
            "DETECTOR_RAIL",
            "ACTIVATOR_RAIL",
            "TRAPPED_CHEST",
            "IRON_DOOR",
            "IRON_TRAPDOOR",
            "COPPER_DOOR",
            "EXPOSED_COPPER_DOOR",
            "WEATHERED_COPPER_DOOR",
            "OXIDIZED_COPPER_DOOR",
            "WAXED_COPPER_DOOR",
            "WAXED_EXPOSED_COPPER_DOOR",
            "WAXED_WEATHERED_COPPER_DOOR",
            "WAXED_OXIDIZED_COPPER_DOOR",
            "COPPER_TRAPDOOR",
            "EXPOSED_COPPER_TRAPDOOR",
            "WEATHERED_COPPER_TRAPDOOR",
            "OXIDIZED_COPPER_TRAPDOOR",
            "WAXED_COPPER_TRAPDOOR",
            "WAXED_EXPOSED_COPPER_TRAPDOOR",
            "WAXED_WEATHERED_COPPER_TRAPDOOR",
            "WAXED_OXIDIZED_COPPER_TRAPDOOR",
            "COPPER_BULB",
            "EXPOSED_COPPER_BULB",
            "WEATHERED_COPPER_BULB",
            "OXIDIZED_COPPER_BULB",
            "WAXED_COPPER_BULB",
            "WAXED_EXPOSED_COPPER_BULB",
            "WAXED_WEATHERED_COPPER_BULB",
            "WAXED_OXIDIZED_COPPER_BULB",
            "LIGHTNING_ROD",
            "COMMAND_BLOCK",
            "CHAIN_COMMAND_BLOCK",
            "REPEATING_COMMAND_BLOCK"
    );

    /**
     * Per-chunk counts for the current timer interval only. The listener adds a chunk here only
     * for materials with a positive limit, and the timer empties the map at the end of every run.
     */
    private final Map<ChunkKey, ChunkStats> currentStats = new HashMap<>();
    /**
     * Restriction expiry as epoch milliseconds. An entry whose time has passed counts as
     * unrestricted; isRestricted removes such entries one at a time and cleanupRuntime removes
     * them in bulk.
     */
    private final Map<ChunkKey, Long> restrictedUntil = new HashMap<>();
    /**
     * Time of the last alert per chunk, used for the notification cooldown and pruned by
     * cleanupRuntime.
     */
    private final Map<ChunkKey, Long> lastAlertAt = new HashMap<>();
    /**
     * Caches of the config lists, keyed by lower-cased world names so they match the keys built in
     * the listener; loadWhitelistCache rebuilds both.
     */
    private final Set<String> whitelistWorlds = new HashSet<>();
    private final Set<ChunkKey> whitelistChunks = new HashSet<>();
    /**
     * Global limits hold only positive values, while per-world maps, keyed by lower-cased world
     * name, may also hold zero to switch a global limit off in that world.
     */
    private final Map<Material, Integer> globalLimits = new EnumMap<>(Material.class);
    private final Map<String, Map<Material, Integer>> worldLimits = new HashMap<>();

    private FileConfiguration lang;
    private String prefix = color(DEFAULT_PREFIX);
    /**
     * The task handle is kept so that a restart can cancel the previous timer before scheduling a
     * new one.
     */
    private BukkitTask resetTask;
    private Method tpsMethod;
    /**
     * Set once the getTPS lookup has run, so that a null tpsMethod means "unavailable" and not
     * "not yet looked up".
     */
    private boolean tpsLookupDone;

    /**
     * The last non-empty interval's counts, shown by commands once currentStats is empty;
     * recentStatsAt stays 0 until the first snapshot, which visibleStats checks.
     */
    private Map<ChunkKey, ChunkStats> recentStats = Collections.emptyMap();
    private long recentStatsAt;

    private boolean notifyPlayers;
    private boolean notifyConsole;
    private boolean blockSignalOnLimit;
    private boolean restrictOnLimit;
    private boolean useTpsThrottle;
    private boolean debug;

    /**
     * All set by loadSettings from config, already clamped to their allowed ranges.
     */
    private int notificationCooldownSeconds;
    private int restrictSeconds;
    private int resetIntervalTicks;
    private int maxTrackedChunks;
    private int maxWhitelistWorlds;
    private int maxWhitelistChunks;
    private int topSize;
    private int chunkMaxLines;
    private int whitelistPageSize;
    private int restrictedPageSize;
    private double tpsThreshold;
    private String notificationPermission;

    @Override
    public void onEnable() {
        // Writes the bundled config only if none exists, so reloadPlugin below always has a file
        // to read.
        saveDefaultConfig();
        reloadPlugin();

        getServer().getPluginManager().registerEvents(this, this);
        // Without the command entry in plugin.yml the plugin still enforces limits but offers no
        // command.
        if (getCommand("rsp") != null) {
            getCommand("rsp").setExecutor(this);
            getCommand("rsp").setTabCompleter(this);
        } else {
            getLogger().warning("Command 'rsp' is missing in plugin.yml.");
        }

        // Started after reloadPlugin because the timer period comes from resetIntervalTicks.
        startResetTask();
        getLogger().info(getDescription().getFullName() + " enabled.");
    }

    @Override
    public void onDisable() {
        // The timer is stopped first and then all runtime state is dropped; limits and whitelists
        // are rebuilt from config on the next enable anyway.
        stopResetTask();
        currentStats.clear();
        recentStats = Collections.emptyMap();
        restrictedUntil.clear();
        lastAlertAt.clear();
        getLogger().info(getDescription().getFullName() + " disabled.");
    }

    /**
     * Order matters: a whitelist beats a restriction, a restriction beats counting, and only
     * materials with a positive limit are counted. Example with limit 10: events 1 to 10 in an
     * interval just count, and the 11th and every later one in that interval go on to the actions
     * below.
     */
    @EventHandler
    public void onRedstoneChange(BlockRedstoneEvent event) {
        Block block = event.getBlock();
        World world = block.getWorld();
        Chunk chunk = block.getChunk();

        // The key uses the lower-cased world name, the same form used by the whitelist caches, the
        // limit maps and command lookups.
        ChunkKey key = new ChunkKey(normalize(world.getName()), chunk.getX(), chunk.getZ());
        if (isWhitelisted(key)) {
            return;
        }

        // Restricted chunks lose every signal and are not counted, so a restricted chunk adds
        // nothing to currentStats until its restriction ends.
        if (isRestricted(key)) {
            event.setNewCurrent(0);
            return;
        }

        Material material = block.getType();
        int limit = getLimit(world.getName(), material);
        // A limit of 0 means the material is unlimited here; returning before counting keeps
        // currentStats down to limited materials.
        if (limit <= 0) {
            return;
        }

        ChunkStats stats = currentStats.get(key);
        if (stats == null) {
            // Once maxTrackedChunks chunks have entries this interval, events in any other chunk
            // pass unchecked until the timer clears the map.
            if (currentStats.size() >= maxTrackedChunks) {
                return;
            }
            stats = new ChunkStats();
            currentStats.put(key, stats);
        }

        // The value returned by increment is compared with the limit as the running count for this
        // material in this interval.
        int count = stats.increment(material);
        if (count <= limit) {
            return;
        }

        // Cutting the current affects only this event; later over-limit events in the same
        // interval reach this branch again.
        if (blockSignalOnLimit) {
            event.setNewCurrent(0);
        }

        // Restricting sets the expiry from now, and later events in this chunk take the restricted
        // branch above.
        if (restrictOnLimit) {
            restrict(key);
        }

        // The alert has its own per-chunk cooldown, while the debug line is logged for every
        // over-limit event.
        sendLimitAlert(block, key, material, count, limit);
        logDebug("limit world=" + world.getName()
                + " chunk=" + chunk.getX() + "," + chunk.getZ()
                + " material=" + material.name()
                + " count=" + count
                + " limit=" + limit);
    }

    /**
     * Every branch returns true so the server never prints the plugin.yml usage text. Help needs
     * no permission; the read-only subcommands need the status node and the changing ones the
     * manage node, and the admin node passes both checks.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            if (!hasAccess(sender, PERMISSION_STATUS)) {
                return true;
            }

            sendStatus(sender);
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "help":
                sendHelp(sender);
                return true;
            case "status":
                if (!hasAccess(sender, PERMISSION_STATUS)) {
                    return true;
                }

                sendStatus(sender);
                return true;
            case "top":
                if (!hasAccess(sender, PERMISSION_STATUS)) {
                    return true;
                }

                sendTop(sender, parseAmount(args, topSize));
                return true;
            case "chunk":
                if (!hasAccess(sender, PERMISSION_STATUS)) {
                    return true;
                }

                sendChunkCommand(sender, args);
                return true;
            case "limits":
                if (!hasAccess(sender, PERMISSION_STATUS)) {
                    return true;
                }

                sendLimits(sender, args);
                return true;
            case "restricted":
                if (!hasAccess(sender, PERMISSION_STATUS)) {
                    return true;
                }

                sendRestricted(sender, args.length >= 2 ? parsePage(args[1]) : 1);
                return true;
            case "whitelist":
                if (!hasAccess(sender, PERMISSION_MANAGE)) {
                    return true;
                }

                handleWhitelist(sender, args);
                return true;
            case "clear":
                if (!hasAccess(sender, PERMISSION_MANAGE)) {
                    return true;
                }

                clearRestriction(sender, args);
                return true;
            case "reload":
                if (!hasAccess(sender, PERMISSION_MANAGE)) {
                    return true;
                }

                // reloadConfig re-reads config.yml from disk before the caches are rebuilt, and
                // startResetTask cancels the old timer so a changed interval takes effect.
                reloadConfig();
                reloadPlugin();
                startResetTask();
                send(sender, message("reload", "&aConfiguration and language file reloaded."));
                return true;
            default:
                send(sender, message("unknown_command", "&cUnknown command. Use &f/rsp help&c."));
                return true;
        }
    }

    /**
     * Suggestions for the first argument depend on the sender's permissions; later arguments are
     * suggested by subcommand alone.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> options = new ArrayList<>();
            options.add("help");

            if (canUse(sender, PERMISSION_STATUS)) {
                options.add("status");
                options.add("top");
                options.add("chunk");
                options.add("limits");
                options.add("restricted");
            }

            if (canUse(sender, PERMISSION_MANAGE)) {
                options.add("whitelist");
                options.add("clear");
                options.add("reload");
            }

            return startsWith(options, args[0]);
        }

        String subCommand = args[0].toLowerCase(Locale.ROOT);
        if (subCommand.equals("top") && args.length == 2) {
            // Fixed sample amounts for /rsp top; parseAmount later accepts any number and clamps
            // it to 1 to 50.
            return startsWith(Arrays.asList("5", "10", "15", "20", "30", "50"), args[1]);
        }

        if (subCommand.equals("chunk")) {
            return chunkTab(sender, args);
        }

        if (subCommand.equals("limits") && args.length == 2) {
            return startsWith(worldNames(), args[1]);
        }

        if (subCommand.equals("restricted") && args.length == 2) {
            return startsWith(Arrays.asList("1", "2", "3", "4", "5"), args[1]);
        }

        if (subCommand.equals("clear")) {
            return chunkTab(sender, args);
        }

        if (subCommand.equals("whitelist")) {
            return whitelistTab(sender, args);
        }

        return Collections.emptyList();
    }

    /**
     * Language loads first so the prefix is ready for warnings sent by commands; settings load
     * before the whitelist because its warnings compare against the whitelist maxima.
     */
    private void reloadPlugin() {
        loadLang();
        loadSettings();
        loadWhitelistCache();
        loadLimitCache();
    }

    private void loadLang() {
        // The bundled lang.yml is copied only on first run; keys missing from the file fall back
        // to the defaults passed to message().
        File langFile = new File(getDataFolder(), "lang.yml");
        if (!langFile.exists()) {
            saveResource("lang.yml", false);
        }

        lang = YamlConfiguration.loadConfiguration(langFile);
        prefix = color(lang.getString("prefix", DEFAULT_PREFIX));
    }

    private void loadSettings() {
        FileConfiguration config = getConfig();
        notifyPlayers = config.getBoolean("notifications.players", true);
        notifyConsole = config.getBoolean("notifications.console", true);
        blockSignalOnLimit = config.getBoolean("actions.block-signal-on-limit", true);
        restrictOnLimit = config.getBoolean("actions.restrict-on-limit", true);
        useTpsThrottle = config.getBoolean("performance.use-tps-throttle", true);
        debug = config.getBoolean("debug.enabled", false);

        notificationPermission = config.getString("notifications.permission", "redstoneprotector.notify");
        notificationCooldownSeconds = intSetting("notifications.cooldown-seconds", DEFAULT_NOTIFICATION_COOLDOWN_SECONDS, MIN_NOTIFICATION_COOLDOWN_SECONDS);
        restrictSeconds = intSetting("actions.restrict-seconds", DEFAULT_RESTRICT_SECONDS, MIN_RESTRICT_SECONDS);
        resetIntervalTicks = intSetting("performance.reset-interval-ticks", DEFAULT_RESET_INTERVAL_TICKS, MIN_RESET_INTERVAL_TICKS);
        maxTrackedChunks = intSetting("performance.max-tracked-chunks", DEFAULT_MAX_TRACKED_CHUNKS, MIN_TRACKED_CHUNKS);
        maxWhitelistWorlds = intSetting("performance.max-whitelist-worlds", DEFAULT_MAX_WHITELIST_WORLDS, 1);
        maxWhitelistChunks = intSetting("performance.max-whitelist-chunks", DEFAULT_MAX_WHITELIST_CHUNKS, 1);
        topSize = intSetting("commands.top-size", 10, 1, MAX_LIST_SIZE);
        chunkMaxLines = intSetting("commands.chunk-max-lines", 12, 1, MAX_LIST_SIZE);
        whitelistPageSize = intSetting("commands.whitelist-page-size", 10, 1, MAX_LIST_SIZE);
        restrictedPageSize = intSetting("commands.restricted-page-size", 10, 1, MAX_LIST_SIZE);
        // The threshold is clamped to 1 through 20; for example, 25 becomes 20 and 0 becomes 1.
        tpsThreshold = Math.max(1.0D, Math.min(20.0D, config.getDouble("performance.tps-threshold", 18.0D)));
    }

    private int intSetting(String path, int fallback, int min) {
        return intSetting(path, fallback, min, Integer.MAX_VALUE);
    }

    /**
     * getInt returns the fallback when the path is missing. Out-of-range values are replaced by
     * the nearest bound with a warning; for example, restrict-seconds 0 becomes 1.
     */
    private int intSetting(String path, int fallback, int min, int max) {
        int value = getConfig().getInt(path, fallback);
        if (value < min) {
            getLogger().warning(path + " is too low. Using " + min + ".");
            return min;
        }
        if (value > max) {
            getLogger().warning(path + " is too high. Using " + max + ".");
            return max;
        }
        return value;
    }

    /**
     * Both sets are cleared and refilled from config. An oversized list only produces a warning
     * and every entry still loads; blank world names and malformed chunk entries are skipped.
     */
    private void loadWhitelistCache() {
        whitelistWorlds.clear();
        whitelistChunks.clear();

        List<String> worlds = getConfig().getStringList("whitelist-worlds");
        if (worlds.size() > maxWhitelistWorlds) {
            getLogger().warning("whitelist-worlds has " + worlds.size()
                    + " entries. Recommended maximum is " + maxWhitelistWorlds + ".");
        }

        for (String world : worlds) {
            if (world != null && !world.trim().isEmpty()) {
                whitelistWorlds.add(normalize(world));
            }
        }

        List<String> chunks = getConfig().getStringList("whitelist-chunks");
        if (chunks.size() > maxWhitelistChunks) {
            getLogger().warning("whitelist-chunks has " + chunks.size()
                    + " entries. Recommended maximum is " + maxWhitelistChunks + ".");
        }

        for (String entry : chunks) {
            ChunkKey key = parseChunkEntry(entry);
            if (key != null) {
                whitelistChunks.add(key);
            }
        }
    }

    /**
     * Expects "world,x,z" with spaces removed first; for example, "World, 3, -5" gives the key
     * (world, 3, -5) with a lower-cased world name. A wrong part count or a non-numeric coordinate
     * logs a warning and yields null.
     */
    private ChunkKey parseChunkEntry(String entry) {
        if (entry == null) {
            return null;
        }

        String[] parts = entry.replace(" ", "").split(",");
        if (parts.length != 3) {
            getLogger().warning("Invalid whitelist chunk entry: " + entry);
            return null;
        }

        Integer x = parseInt(parts[1]);
        Integer z = parseInt(parts[2]);
        if (x == null || z == null) {
            getLogger().warning("Invalid whitelist chunk entry: " + entry);
            return null;
        }

        return new ChunkKey(normalize(parts[0]), x, z);
    }

    private void loadLimitCache() {
        globalLimits.clear();
        worldLimits.clear();

        // Global limits drop zeros, so a material with 0 is simply unlimited unless a world
        // override says otherwise.
        loadLimits(getConfig().getConfigurationSection("limits"), globalLimits, false, "limits");

        ConfigurationSection worlds = getConfig().getConfigurationSection("worlds");
        if (worlds == null) {
            return;
        }

        // Every world section replaces its map completely, and zeros are kept so that getLimit can
        // see an override that turns a global limit off.
        for (String world : worlds.getKeys(false)) {
            Map<Material, Integer> limits = new EnumMap<>(Material.class);
            loadLimits(getConfig().getConfigurationSection("worlds." + world + ".limits"), limits, true, "worlds." + world + ".limits");
            worldLimits.put(normalize(world), limits);
        }
    }

    /**
     * Unknown materials and negative values are skipped with a warning, and materials outside the
     * redstone set only produce a warning. A value that is not a number reads as 0, so it is
     * dropped in the global section but kept as 0 in a world section.
     */
    private void loadLimits(ConfigurationSection section, Map<Material, Integer> target, boolean keepZero, String path) {
        if (section == null) {
            return;
        }

        for (String key : section.getKeys(false)) {
            Material material = Material.matchMaterial(key);
            if (material == null) {
                getLogger().warning("Unknown material '" + key + "' in " + path + ".");
                continue;
            }
            if (!REDSTONE_RELEVANT_MATERIALS.contains(material)) {
                getLogger().warning("Material '" + key + "' in " + path + " is not usually redstone-related.");
            }
            int limit = section.getInt(key, 0);
            if (limit < 0) {
                getLogger().warning("Limit for '" + key + "' in " + path + " cannot be negative.");
                continue;
            }
            if (limit <= 0 && !keepZero) {
                continue;
            }
            target.put(material, limit);
        }
    }

    private void startResetTask() {
        stopResetTask();

        // The first run comes one interval after start, and then one every interval; at 20 ticks
        // that is about once a second on a server at full speed.
        resetTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Expired entries are pruned before the throttle check so that restrictHotChunks
                // does not skip chunks whose restriction already ended.
                cleanupRuntime();

                if (useTpsThrottle) {
                    double tps = getTpsSafe();
                    // getTpsSafe returns -1 when TPS is unknown, which tps > 0 excludes, so the
                    // throttle then does nothing.
                    if (tps > 0 && tps < tpsThreshold) {
                        restrictHotChunks();
                    }
                }

                // The snapshot must be taken before the clear, because commands read it once
                // currentStats is empty.
                rememberStats();
                currentStats.clear();
            }
        }.runTaskTimer(this, resetIntervalTicks, resetIntervalTicks);
    }

    private void stopResetTask() {
        if (resetTask != null) {
            resetTask.cancel();
            resetTask = null;
        }
    }

    /**
     * Alert times are kept for twice the cooldown but at least five minutes; with a 30 second
     * cooldown that gives max(300000, 60000), so 300000 ms, and a 200 second cooldown gives 400000
     * ms.
     */
    private void cleanupRuntime() {
        long now = System.currentTimeMillis();
        restrictedUntil.entrySet().removeIf(entry -> entry.getValue() <= now);

        long alertTtl = Math.max(MIN_ALERT_CACHE_TTL_MS, notificationCooldownSeconds * 2000L);
        long alertCutoff = now - alertTtl;
        lastAlertAt.entrySet().removeIf(entry -> entry.getValue() <= alertCutoff);
    }

    /**
     * An empty interval keeps the previous snapshot, so commands can still show it for up to
     * RECENT_STATS_TTL_MS. A new map of copied stats keeps the snapshot apart from currentStats,
     * which the timer clears right after.
     */
    private void rememberStats() {
        if (currentStats.isEmpty()) {
            return;
        }

        Map<ChunkKey, ChunkStats> copy = new HashMap<>();
        for (Map.Entry<ChunkKey, ChunkStats> entry : currentStats.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        recentStats = copy;
        recentStatsAt = System.currentTimeMillis();
    }

    /**
     * Prefers the live interval, then a snapshot no older than one minute, and otherwise an empty
     * map; the live map is returned as is, so callers only read it.
     */
    private Map<ChunkKey, ChunkStats> visibleStats() {
        if (!currentStats.isEmpty()) {
            return currentStats;
        }
        if (recentStatsAt > 0 && System.currentTimeMillis() - recentStatsAt <= RECENT_STATS_TTL_MS) {
            return recentStats;
        }
        return Collections.emptyMap();
    }

    /**
     * Reached only while TPS is below the threshold. Chunks that are already restricted are
     * skipped so that their expiry is not pushed further out.
     */
    private void restrictHotChunks() {
        for (Map.Entry<ChunkKey, ChunkStats> entry : currentStats.entrySet()) {
            if (!isRestricted(entry.getKey()) && isOverLimit(entry.getKey().world(), entry.getValue())) {
                restrict(entry.getKey());
            }
        }
    }

    /**
     * Uses the same strict greater-than test as the listener, and a material whose current limit
     * is 0 never counts as over.
     */
    private boolean isOverLimit(String world, ChunkStats stats) {
        for (Map.Entry<Material, Integer> entry : stats.values().entrySet()) {
            int limit = getLimit(world, entry.getKey());
            if (limit > 0 && entry.getValue() > limit) {
                return true;
            }
        }
        return false;
    }

    private void restrict(ChunkKey key) {
        // The long multiplication keeps large second values from overflowing int; 60 seconds gives
        // an expiry 60000 ms from now, and calling it again restarts the window.
        restrictedUntil.put(key, System.currentTimeMillis() + restrictSeconds * 1000L);
    }

    /**
     * An expired entry is removed on the spot, so a lookup both answers and cleans up.
     */
    private boolean isRestricted(ChunkKey key) {
        Long until = restrictedUntil.get(key);
        if (until == null) {
            return false;
        }

        if (until <= System.currentTimeMillis()) {
            restrictedUntil.remove(key);
            return false;
        }

        return true;
    }

    private boolean isWhitelisted(ChunkKey key) {
        // The key's world is already lower-cased, matching how both caches are filled.
        return whitelistWorlds.contains(key.world()) || whitelistChunks.contains(key);
    }

    /**
     * A world entry wins even when it is 0, which switches a global limit off in that world.
     * Example: global REPEATER 50 and a world override of REPEATER 0 give 0 there, so repeaters
     * are not counted in that world.
     */
    private int getLimit(String world, Material material) {
        Map<Material, Integer> limits = worldLimits.get(normalize(world));
        if (limits != null && limits.containsKey(material)) {
            return limits.get(material);
        }
        return globalLimits.getOrDefault(material, 0);
    }

    private void sendLimitAlert(Block block, ChunkKey key, Material material, int count, int limit) {
        long now = System.currentTimeMillis();
        long lastAlert = lastAlertAt.getOrDefault(key, 0L);
        // With a 30 second cooldown an alert needs 30000 ms since the last one for this chunk; the
        // default of 0 lets the first alert through.
        if (now - lastAlert < notificationCooldownSeconds * 1000L) {
            return;
        }
        lastAlertAt.put(key, now);

        // The chunk placeholder uses the key's chunk coordinates, while the world and x, y, z
        // placeholders come from the block itself.
        String text = message("limit_exceeded", "&c%type% blocked in chunk %chunk% (&7%world% %x% %y% %z%&c) &7[%count%/%limit%]")
                .replace("%type%", material.name())
                .replace("%chunk%", key.x() + "," + key.z())
                .replace("%world%", block.getWorld().getName())
                .replace("%x%", String.valueOf(block.getX()))
                .replace("%y%", String.valueOf(block.getY()))
                .replace("%z%", String.valueOf(block.getZ()))
                .replace("%count%", String.valueOf(count))
                .replace("%limit%", String.valueOf(limit));

        String colored = prefix + text;

        if (notifyPlayers) {
            Bukkit.getOnlinePlayers().forEach(player -> {
                // Operators get alerts even without the configured notification permission.
                if (player.isOp() || player.hasPermission(notificationPermission)) {
                    player.sendMessage(colored);
                }
            });
        }

        if (notifyConsole) {
            // Color codes are stripped so the console log shows plain text.
            getLogger().info(ChatColor.stripColor(colored));
        }
    }

    /**
     * Lines appear only for subcommands the sender can use, matching the permission checks in
     * onCommand.
     */
    private void sendHelp(CommandSender sender) {
        send(sender, message("help_header", "&cRedstoneProtector &7commands:"));
        if (canUse(sender, PERMISSION_STATUS)) {
            sendRaw(sender, message("help_status", "&8- &f/rsp status &7Show protection status."));
            sendRaw(sender, message("help_top", "&8- &f/rsp top [amount] &7Show active chunks."));
            sendRaw(sender, message("help_chunk", "&8- &f/rsp chunk [x] [z] [world] &7Inspect one chunk."));
            sendRaw(sender, message("help_limits", "&8- &f/rsp limits [world] &7Show configured limits."));
            sendRaw(sender, message("help_restricted", "&8- &f/rsp restricted [page] &7Show restricted chunks."));
        }
        if (canUse(sender, PERMISSION_MANAGE)) {
            sendRaw(sender, message("help_whitelist", "&8- &f/rsp whitelist <list|world|chunk> &7Manage bypasses."));
            sendRaw(sender, message("help_clear", "&8- &f/rsp clear <x> <z> [world] &7Clear one restriction."));
            sendRaw(sender, message("help_reload", "&8- &f/rsp reload &7Reload config and messages."));
        }
    }

    private void sendStatus(CommandSender sender) {
        // Pruning first keeps the restricted count from including expired entries; the tracked
        // count covers the current interval only.
        cleanupRuntime();
        double tps = getTpsSafe();
        send(sender, message("status", "&7TPS: &f%tps% &7| tracked: &f%chunks% &7| restricted: &f%restricted%")
                .replace("%tps%", tps <= 0 ? "N/A" : String.format(Locale.US, "%.2f", tps))
                .replace("%chunks%", String.valueOf(currentStats.size()))
                .replace("%restricted%", String.valueOf(restrictedUntil.size())));
    }

    private void sendTop(CommandSender sender, int amount) {
        List<Map.Entry<ChunkKey, ChunkStats>> entries = new ArrayList<>(visibleStats().entrySet());
        if (entries.isEmpty()) {
            send(sender, message("no_data", "&7No redstone activity has been recorded yet."));
            return;
        }

        // Sorted by total, highest first, over whichever stats visibleStats picks.
        entries.sort((a, b) -> Integer.compare(b.getValue().total(), a.getValue().total()));
        send(sender, message("top_header", "&cTop redstone chunks (&f%amount%&c):").replace("%amount%", String.valueOf(amount)));

        int shown = 0;
        for (Map.Entry<ChunkKey, ChunkStats> entry : entries) {
            if (shown++ >= amount) {
                break;
            }

            sendRaw(sender, topLine(shown, entry.getKey(), entry.getValue()));
        }
    }

    /**
     * The line uses ampersand codes, so it must go through sendRaw, which colors it.
     */
    private String topLine(int position, ChunkKey key, ChunkStats stats) {
        Material top = stats.topMaterial();
        String topMaterial = top == null ? "N/A" : top.name();
        int topCount = top == null ? 0 : stats.count(top);

        return "&7" + position + ". &f" + key.world()
                + " &7[" + key.x() + ", " + key.z() + "]"
                + " &7total: &f" + stats.total()
                + " &7top: &f" + topMaterial
                + " &7(" + topCount + ")";
    }

    private void sendChunkCommand(CommandSender sender, String[] args) {
        // With no coordinates a player inspects the chunk they stand in, while the console must
        // give coordinates.
        if (args.length == 1) {
            if (!(sender instanceof Player player)) {
                send(sender, message("usage_chunk", "&cUsage: /rsp chunk <x> <z> [world]"));
                return;
            }

            Chunk chunk = player.getLocation().getChunk();
            sendChunk(sender, player.getWorld().getName(), chunk.getX(), chunk.getZ());
            return;
        }

        if (args.length < 3) {
            send(sender, message("usage_chunk", "&cUsage: /rsp chunk <x> <z> [world]"));
            return;
        }

        Integer x = parseInt(args[1]);
        Integer z = parseInt(args[2]);
        if (x == null || z == null) {
            send(sender, message("invalid_number", "&cPlease enter a valid number."));
            return;
        }

        // resolveWorld has already told the sender about an unknown world when it returns null.
        String world = resolveWorld(sender, args.length >= 4 ? args[3] : null);
        if (world == null) {
            return;
        }

        sendChunk(sender, world, x, z);
    }

    private void sendChunk(CommandSender sender, String world, int x, int z) {
        // The lookup uses the lower-cased key, while the header shows the world name as resolved.
        // isRestricted also removes an expired entry, so the tag never shows for an ended
        // restriction.
        ChunkKey key = new ChunkKey(normalize(world), x, z);
        ChunkStats stats = visibleStats().get(key);
        String header = message("chunk_header", "&7Chunk &f%world% &7[%x%, %z%]")
                .replace("%world%", world)
                .replace("%x%", String.valueOf(x))
                .replace("%z%", String.valueOf(z));

        if (isRestricted(key)) {
            header += " " + message("restricted_tag", "&c(RESTRICTED)");
        }

        send(sender, header);
        if (stats == null || stats.isEmpty()) {
            send(sender, message("no_data", "&7No redstone activity has been recorded yet."));
            return;
        }

        send(sender, message("total_label", "&7Total: &f%total%").replace("%total%", String.valueOf(stats.total())));

        int shown = 0;
        // Material lines follow the order of stats.sorted() and stop after chunkMaxLines; a limit
        // of 0 is shown as a dash.
        for (Map.Entry<Material, Integer> entry : stats.sorted()) {
            if (shown++ >= chunkMaxLines) {
                break;
            }

            int limit = getLimit(world, entry.getKey());
            sendRaw(sender, "&8- &f" + entry.getKey().name()
                    + " &7= &f" + entry.getValue()
                    + " &7limit: &f" + (limit > 0 ? limit : "-"));
        }
    }

    private void sendLimits(CommandSender sender, String[] args) {
        String world = resolveWorld(sender, args.length >= 2 ? args[1] : null);
        if (world == null) {
            return;
        }

        // The limits shown are the merged ones the listener enforces in this world, not the raw
        // config sections.
        Map<Material, Integer> limits = effectiveLimits(world);
        if (limits.isEmpty()) {
            send(sender, message("limits_empty", "&7No material limits are configured."));
            return;
        }

        send(sender, message("limits_header", "&cLimits for &f%world%&c:").replace("%world%", world));
        List<Map.Entry<Material, Integer>> entries = new ArrayList<>(limits.entrySet());
        entries.sort(Comparator.comparing(entry -> entry.getKey().name()));

        for (Map.Entry<Material, Integer> entry : entries) {
            sendRaw(sender, message("limits_line", "&8- &f%type% &7= &f%limit%")
                    .replace("%type%", entry.getKey().name())
                    .replace("%limit%", String.valueOf(entry.getValue())));
        }
    }

    /**
     * Starts from the global limits, then world overrides replace them, and a zero override
     * removes the material. Example: global PISTON 20 and a world value of PISTON 0 give no PISTON
     * line for that world.
     */
    private Map<Material, Integer> effectiveLimits(String world) {
        Map<Material, Integer> limits = new EnumMap<>(Material.class);
        limits.putAll(globalLimits);

        Map<Material, Integer> overrides = worldLimits.get(normalize(world));
        if (overrides == null) {
            return limits;
        }

        for (Map.Entry<Material, Integer> entry : overrides.entrySet()) {
            if (entry.getValue() > 0) {
                limits.put(entry.getKey(), entry.getValue());
            } else {
                limits.remove(entry.getKey());
            }
        }

        return limits;
    }

    private void sendRestricted(CommandSender sender, int page) {
        // Pruning first means the list and the page count cover only live restrictions.
        cleanupRuntime();
        if (restrictedUntil.isEmpty()) {
            send(sender, message("restricted_empty", "&7No chunks are currently restricted."));
            return;
        }

        List<Map.Entry<ChunkKey, Long>> entries = new ArrayList<>(restrictedUntil.entrySet());
        // Sorted by expiry, so the restrictions that end soonest come first.
        entries.sort(Map.Entry.comparingByValue());

        // With 23 entries and a page size of 10 this gives ceil(2.3) = 3 pages; page 7 clamps to
        // 3, so start is 20 and end is 23.
        int totalPages = Math.max(1, (int) Math.ceil((double) entries.size() / restrictedPageSize));
        int currentPage = clamp(page, 1, totalPages);
        int start = (currentPage - 1) * restrictedPageSize;
        int end = Math.min(start + restrictedPageSize, entries.size());

        send(sender, message("restricted_header", "&cRestricted chunks &7(page &f%page%&7/&f%pages%&7):")
                .replace("%page%", String.valueOf(currentPage))
                .replace("%pages%", String.valueOf(totalPages)));

        long now = System.currentTimeMillis();
        for (int i = start; i < end; i++) {
            Map.Entry<ChunkKey, Long> entry = entries.get(i);
            ChunkKey key = entry.getKey();
            // Adding 999 before dividing rounds remaining time up, so 1500 ms left shows as 2
            // seconds; a value past now shows 0.
            long seconds = Math.max(0L, (entry.getValue() - now + 999L) / 1000L);
            sendRaw(sender, message("restricted_line", "&8- &f%world% &7[%x%, %z%] &7for &f%seconds%s")
                    .replace("%world%", key.world())
                    .replace("%x%", String.valueOf(key.x()))
                    .replace("%z%", String.valueOf(key.z()))
                    .replace("%seconds%", String.valueOf(seconds)));
        }
    }

    private void clearRestriction(CommandSender sender, String[] args) {
        if (args.length < 3) {
            send(sender, message("usage_clear", "&cUsage: /rsp clear <x> <z> [world]"));
            return;
        }

        Integer x = parseInt(args[1]);
        Integer z = parseInt(args[2]);
        if (x == null || z == null) {
            send(sender, message("invalid_number", "&cPlease enter a valid number."));
            return;
        }

        String world = resolveWorld(sender, args.length >= 4 ? args[3] : null);
        if (world == null) {
            return;
        }

        ChunkKey key = new ChunkKey(normalize(world), x, z);
        // Map.remove returns the old expiry or null, which chooses between the done and missing
        // messages.
        boolean removed = restrictedUntil.remove(key) != null;
        send(sender, message(removed ? "clear_done" : "clear_missing",
                removed ? "&aChunk &f%world% [%x%, %z%] &ais no longer restricted."
                        : "&7Chunk &f%world% [%x%, %z%] &7was not restricted.")
                .replace("%world%", world)
                .replace("%x%", String.valueOf(x))
                .replace("%z%", String.valueOf(z)));
    }

    private void handleWhitelist(CommandSender sender, String[] args) {
        // A missing type or "list" shows a page of entries; otherwise the type must be world or
        // chunk and the action must be add or remove.
        if (args.length < 2 || args[1].equalsIgnoreCase("list")) {
            sendWhitelist(sender, args.length >= 3 ? parsePage(args[2]) : 1);
            return;
        }

        String type = args[1].toLowerCase(Locale.ROOT);
        String action = args.length >= 3 ? args[2].toLowerCase(Locale.ROOT) : "";
        if ((!type.equals("world") && !type.equals("chunk")) || (!action.equals("add") && !action.equals("remove"))) {
            send(sender, message("usage_whitelist", "&cUsage: /rsp whitelist <list|world|chunk>"));
            return;
        }

        if (type.equals("world")) {
            whitelistWorld(sender, action, args);
        } else {
            whitelistChunk(sender, action, args);
        }
    }

    private void whitelistWorld(CommandSender sender, String action, String[] args) {
        if (args.length < 4) {
            send(sender, message("usage_whitelist_world", "&cUsage: /rsp whitelist world <add|remove> <world>"));
            return;
        }

        String world = resolveWorld(sender, args[3]);
        if (world == null) {
            return;
        }

        // The size limit is checked only when adding a name not yet in the list, so removals and
        // repeated adds are always allowed.
        if (action.equals("add")
                && !listContains("whitelist-worlds", world)
                && getConfig().getStringList("whitelist-worlds").size() >= maxWhitelistWorlds) {
            send(sender, message("whitelist_limit_reached", "&cWhitelist limit reached for &f%type%&c.")
                    .replace("%type%", "worlds"));
            return;
        }

        // Both helpers compare case-insensitively, and changed is false for a duplicate add or a
        // missing remove, which skips the save.
        boolean changed = action.equals("add")
                ? addToList("whitelist-worlds", world)
                : removeFromList("whitelist-worlds", world);

        saveWhitelistChange(changed);
        send(sender, message(action.equals("add") ? "whitelist_world_added" : "whitelist_world_removed",
                action.equals("add")
                        ? "&aWorld &f%world% &ais now whitelisted."
                        : "&aWorld &f%world% &ais no longer whitelisted.")
                .replace("%world%", world));
    }

    private void whitelistChunk(CommandSender sender, String action, String[] args) {
        if (args.length < 5) {
            send(sender, message("usage_whitelist_chunk", "&cUsage: /rsp whitelist chunk <add|remove> <x> <z> [world]"));
            return;
        }

        Integer x = parseInt(args[3]);
        Integer z = parseInt(args[4]);
        if (x == null || z == null) {
            send(sender, message("invalid_number", "&cPlease enter a valid number."));
            return;
        }

        String world = resolveWorld(sender, args.length >= 6 ? args[5] : null);
        if (world == null) {
            return;
        }

        // Written in the same "world,x,z" form that parseChunkEntry reads, using the world name as
        // resolved by the server.
        String entry = world + "," + x + "," + z;
        if (action.equals("add") && !listContains("whitelist-chunks", entry)
                && getConfig().getStringList("whitelist-chunks").size() >= maxWhitelistChunks) {
            send(sender, message("whitelist_limit_reached", "&cWhitelist limit reached for &f%type%&c.")
                    .replace("%type%", "chunks"));
            return;
        }

        boolean changed = action.equals("add")
                ? addToList("whitelist-chunks", entry)
                : removeFromList("whitelist-chunks", entry);

        saveWhitelistChange(changed);
        send(sender, message(action.equals("add") ? "whitelist_chunk_added" : "whitelist_chunk_removed",
                action.equals("add")
                        ? "&aChunk &f%world% [%x%, %z%] &ais now whitelisted."
                        : "&aChunk &f%world% [%x%, %z%] &ais no longer whitelisted.")
                .replace("%world%", world)
                .replace("%x%", String.valueOf(x))
                .replace("%z%", String.valueOf(z)));
    }

    private void sendWhitelist(CommandSender sender, int page) {
        List<String> entries = new ArrayList<>();
        // Entries are read straight from config, worlds first and then chunks, each with a type
        // label.
        getConfig().getStringList("whitelist-worlds").forEach(world -> entries.add("world:" + world));
        getConfig().getStringList("whitelist-chunks").forEach(chunk -> entries.add("chunk:" + chunk));

        if (entries.isEmpty()) {
            send(sender, message("whitelist_empty", "&7Whitelist is empty."));
            return;
        }

        int totalPages = Math.max(1, (int) Math.ceil((double) entries.size() / whitelistPageSize));
        int currentPage = clamp(page, 1, totalPages);
        int start = (currentPage - 1) * whitelistPageSize;
        int end = Math.min(start + whitelistPageSize, entries.size());

        send(sender, message("whitelist_header", "&cWhitelist &7(page &f%page%&7/&f%pages%&7):")
                .replace("%page%", String.valueOf(currentPage))
                .replace("%pages%", String.valueOf(totalPages)));

        for (int i = start; i < end; i++) {
            sendRaw(sender, message("whitelist_line", "&8- &f%entry%").replace("%entry%", entries.get(i)));
        }
    }

    /**
     * The config is saved and the caches rebuilt only when the list changed, so the listener sees
     * the new whitelist at once.
     */
    private void saveWhitelistChange(boolean changed) {
        if (changed) {
            saveConfig();
            loadWhitelistCache();
        }
    }

    /**
     * Works on a copy of the list and writes it back with set; an existing entry that matches
     * ignoring case leaves the config untouched.
     */
    private boolean addToList(String path, String value) {
        List<String> values = new ArrayList<>(getConfig().getStringList(path));
        for (String existing : values) {
            if (existing.equalsIgnoreCase(value)) {
                return false;
            }
        }
        values.add(value);
        getConfig().set(path, values);
        return true;
    }

    private boolean removeFromList(String path, String value) {
        List<String> values = new ArrayList<>(getConfig().getStringList(path));
        // removeIf drops every case-insensitive match, so duplicates that differ only in case go
        // together.
        boolean changed = values.removeIf(existing -> existing.equalsIgnoreCase(value));
        if (changed) {
            getConfig().set(path, values);
        }
        return changed;
    }

    private boolean listContains(String path, String value) {
        for (String existing : getConfig().getStringList(path)) {
            if (existing.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Suggests the player's own chunk X and then Z for the coordinate arguments, and loaded world
     * names for the fourth argument; the console gets no coordinate hints.
     */
    private List<String> chunkTab(CommandSender sender, String[] args) {
        if (args.length == 2 && sender instanceof Player) {
            return startsWith(Collections.singletonList(String.valueOf(((Player) sender).getLocation().getChunk().getX())), args[1]);
        }
        if (args.length == 3 && sender instanceof Player) {
            return startsWith(Collections.singletonList(String.valueOf(((Player) sender).getLocation().getChunk().getZ())), args[2]);
        }
        if (args.length == 4) {
            return startsWith(worldNames(), args[3]);
        }
        return Collections.emptyList();
    }

    /**
     * Argument positions follow the command layout: list takes a page, world takes an action and a
     * world name, and chunk takes an action, X, Z and a world.
     */
    private List<String> whitelistTab(CommandSender sender, String[] args) {
        if (args.length == 2) {
            return startsWith(Arrays.asList("list", "world", "chunk"), args[1]);
        }
        if (args[1].equalsIgnoreCase("list") && args.length == 3) {
            return startsWith(Arrays.asList("1", "2", "3", "4", "5"), args[2]);
        }
        if (args.length == 3 && (args[1].equalsIgnoreCase("world") || args[1].equalsIgnoreCase("chunk"))) {
            return startsWith(Arrays.asList("add", "remove"), args[2]);
        }
        if (args[1].equalsIgnoreCase("world") && args.length == 4) {
            return startsWith(worldNames(), args[3]);
        }
        if (args[1].equalsIgnoreCase("chunk")) {
            if (args.length == 4 && sender instanceof Player) {
                return startsWith(Collections.singletonList(String.valueOf(((Player) sender).getLocation().getChunk().getX())), args[3]);
            }
            if (args.length == 5 && sender instanceof Player) {
                return startsWith(Collections.singletonList(String.valueOf(((Player) sender).getLocation().getChunk().getZ())), args[4]);
            }
            if (args.length == 6) {
                return startsWith(worldNames(), args[5]);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Empty input returns the given list itself; otherwise the matching is a case-insensitive
     * prefix test that keeps the options' original case.
     */
    private List<String> startsWith(List<String> options, String input) {
        if (input == null || input.isEmpty()) {
            return options;
        }

        String lower = input.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lower)) {
                matches.add(option);
            }
        }
        return matches;
    }

    private List<String> worldNames() {
        return Bukkit.getWorlds().stream()
                .map(WorldInfo::getName)
                .collect(Collectors.toList());
    }

    /**
     * Without input a player's own world is used, and the console falls back to the first loaded
     * world or the name "world". The server's own spelling of the name is returned, and an unknown
     * world sends an error and yields null.
     */
    private String resolveWorld(CommandSender sender, String input) {
        String worldName = input;
        if (worldName == null || worldName.trim().isEmpty()) {
            if (sender instanceof Player) {
                worldName = ((Player) sender).getWorld().getName();
            } else {
                worldName = Bukkit.getWorlds().isEmpty() ? "world" : Bukkit.getWorlds().get(0).getName();
            }
        }

        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            send(sender, message("unknown_world", "&cWorld &f%world% &cdoes not exist.")
                    .replace("%world%", worldName));
            return null;
        }

        return world.getName();
    }

    private boolean hasAccess(CommandSender sender, String permission) {
        if (canUse(sender, permission)) {
            return true;
        }

        send(sender, message("no_permission", "&cYou do not have permission to use this command."));
        return false;
    }

    private boolean canUse(CommandSender sender, String permission) {
        // The admin node passes every permission check in the command.
        return sender.hasPermission(permission) || sender.hasPermission(PERMISSION_ADMIN);
    }

    /**
     * A missing or non-numeric amount uses the configured top size, and any number is clamped to 1
     * through 50.
     */
    private int parseAmount(String[] args, int fallback) {
        if (args.length < 2) {
            return fallback;
        }

        Integer value = parseInt(args[1]);
        return value == null ? fallback : clamp(value, 1, MAX_LIST_SIZE);
    }

    private int parsePage(String value) {
        Integer page = parseInt(value);
        // Bad input gives page 1 and values below 1 are raised to 1; the upper bound is applied by
        // the pager.
        return page == null ? 1 : Math.max(1, page);
    }

    private Integer parseInt(String value) {
        try {
            // Integer.parseInt also throws NumberFormatException for null, so null input yields
            // null too.
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Returns the first element of the array returned by getTPS, or -1 when the method, the result
     * type or the array is missing or the call fails; callers treat any value at or below 0 as
     * unknown.
     */
    private double getTpsSafe() {
        Method method = getTpsMethod();
        if (method == null) {
            return -1.0D;
        }

        try {
            Object result = method.invoke(Bukkit.getServer());
            if (!(result instanceof double[] tps)) {
                return -1.0D;
            }
            return tps.length == 0 ? -1.0D : tps[0];
        } catch (Throwable ignored) {
            return -1.0D;
        }
    }

    // getTPS is looked up reflectively once, since not every server implementation provides it.
    private Method getTpsMethod() {
        if (tpsLookupDone) {
            return tpsMethod;
        }

        // The flag is set before the lookup so that a failed lookup is not retried and its log
        // line appears only once.
        tpsLookupDone = true;
        try {
            tpsMethod = Bukkit.getServer().getClass().getMethod("getTPS");
        } catch (NoSuchMethodException ignored) {
            tpsMethod = null;
            getLogger().info("TPS API is not available. TPS throttle is disabled.");
        }
        return tpsMethod;
    }

    private String message(String key, String fallback) {
        // Before loadLang has run, or when a key is absent, the built-in fallback is used; either
        // way the text is colored.
        String text = lang == null ? null : lang.getString(key);
        return color(text == null ? fallback : text);
    }

    private void send(CommandSender sender, String text) {
        // Expects text that is already colored, such as the output of message().
        sender.sendMessage(prefix + text);
    }

    private void sendRaw(CommandSender sender, String text) {
        // Colors the text first, for lines built here with ampersand codes.
        sender.sendMessage(prefix + color(text));
    }

    private void logDebug(String text) {
        if (debug) {
            getLogger().info("[Debug] " + text);
        }
    }

    /**
     * Legacy ampersand codes are translated first, then every remaining hex sequence is replaced
     * with a hex ChatColor; null becomes an empty string.
     */
    private static String color(String text) {
        String legacy = ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
        Matcher matcher = HEX_PATTERN.matcher(legacy);
        StringBuffer output = new StringBuffer();

        while (matcher.find()) {
            matcher.appendReplacement(output, ChatColor.of("#" + matcher.group(1)).toString());
        }

        matcher.appendTail(output);
        return output.toString();
    }

    private static String normalize(String value) {
        // The ROOT locale keeps lower-casing the same whatever the server's default locale is, and
        // null maps to an empty string.
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    /**
     * Names missing from the running server's Material enum are skipped, and the resulting set
     * cannot be modified.
     */
    private static Set<Material> materialSet(String... names) {
        EnumSet<Material> materials = EnumSet.noneOf(Material.class);
        for (String name : names) {
            Material material = Material.matchMaterial(name);
            if (material != null) {
                materials.add(material);
            }
        }
        return Collections.unmodifiableSet(materials);
    }
}
