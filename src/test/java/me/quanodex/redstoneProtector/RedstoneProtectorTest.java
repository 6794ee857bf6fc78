/*
 * Starts a Server from org.bukkit with the plug-in loaded from the classes in target/classes,
 * optionally overriding entries of the packaged config.yml, then drives it with console lines and
 * ticks and checks what it printed. Every line the server prints is appended to out, and run
 * returns only the part a single console line added, with colour codes stripped. Each test must
 * call start before run or ticks, since both use the server it creates. Calling start again builds
 * a new server over the same temporary folder and the same out list.
 */
package me.quanodex.redstoneProtector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs RedstoneProtector on the stand-in server, loaded from the build output as the server loads
 * a jar, and drives it by console lines and ticks as a server owner would.
 */
class RedstoneProtectorTest {
    /**
     * JUnit supplies a fresh directory for each test; it is the server's working directory, so
     * config and lang files never carry over between tests.
     */
    @TempDir
    File dir;

    /**
     * Never cleared, so within one test it holds startup, command and shutdown lines of every
     * server started, colour codes included.
     */
    private final List<String> out = new ArrayList<>();
    private Server server;

    /** Starts the server with the default config.yml changed by the path and value pairs given. */
    private void start(Object... settings) throws Exception {
        // With no settings no config.yml is written here, so the plug-in is left to create its
        // own, which the first test checks.
        if (settings.length > 0) {
            // Read from the build output, so resources must have been built first; every override
            // starts from the full default file, and keys not named keep their defaults.
            YamlConfiguration config = YamlConfiguration.loadConfiguration(new File("target/classes/config.yml"));
            // Settings come in path and value pairs, so an odd count fails at settings[i + 1]; a
            // dotted path such as "worlds.world.limits.COMPARATOR" creates nested sections, and a
            // Map or List value replaces a whole section.
            for (int i = 0; i < settings.length; i += 2) {
                config.set((String) settings[i], settings[i + 1]);
            }
            // The file must be in the plug-in's data folder before load runs, so the plug-in reads
            // it instead of writing its defaults.
            folder().mkdirs();
            config.save(new File(folder(), "config.yml"));
        }
        // The constructor also hands this server to Bukkit's static accessors, so a second start
        // replaces the first server there.
        server = new Server(dir, out::add);
        // load enables the plug-in at once, so its startup messages are already in out when start
        // returns.
        server.load(new File("target/classes"));
    }

    private File folder() {
        return new File(dir, "plugins/RedstoneProtector");
    }

    /** What the line printed, without colours. */
    private String run(String line) {
        // console runs on this thread and prints synchronously, so everything past this index
        // belongs to this line; lines from several receivers are joined with newlines.
        int from = out.size();
        server.console(line);
        return out.subList(from, out.size()).stream().map(ChatColor::stripColor).collect(Collectors.joining("\n"));
    }

    /**
     * Each tick sleeps until 50 ms after the previous one, so ticks(5) takes about a quarter of a
     * second and runs any scheduled task that falls due.
     */
    private void ticks(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    private static void assertHas(String text, String... parts) {
        for (String part : parts) {
            // The message supplier is only built when the assertion fails, and it shows the whole
            // text for diagnosis.
            assertTrue(text.contains(part), () -> "missing '" + part + "' in:\n" + text);
        }
    }

    @Test
    void enablesWithDefaultFilesAndDisablesOnStop() throws Exception {
        start();
        assertTrue(new File(folder(), "config.yml").isFile());
        assertTrue(new File(folder(), "lang.yml").isFile());
        assertTrue(out.contains("[INFO] [RedstoneProtector] RedstoneProtector v1.0.0 enabled."));
        // 21 changes under the default settings give 20 kept and 1 cut, so the shipped TNT limit
        // is 20.
        assertHas(run("redstone world 0 64 0 TNT 21"), "redstone: 20 kept, 1 cut to 0");
        server.stop();
        assertTrue(out.contains("[INFO] [RedstoneProtector] RedstoneProtector v1.0.0 disabled."));
    }

    @Test
    void cutsPastTheLimitAndRestrictsTheChunk() throws Exception {
        start("limits.REPEATER", 3);
        // With a limit of 3, changes 4 and 5 are cut; the chunk is then restricted.
        assertHas(run("redstone world 0 64 0 REPEATER 5"), "redstone: 3 kept, 2 cut to 0");
        // Block 15,15 shifts to chunk 0,0, so the restriction cuts even a material with no limit
        // set.
        assertEquals("redstone: 0 kept, 1 cut to 0", run("redstone world 15 64 15 LEVER"));
        // Block x 16 shifts to chunk 1, which holds no count and no restriction.
        assertEquals("redstone: 1 kept, 0 cut to 0", run("redstone world 16 64 0 REPEATER"));
    }

    @Test
    void cutsAndRestrictsOnlyAsTheActionsSay() throws Exception {
        start("limits.REPEATER", 3, "actions.block-signal-on-limit", false);
        // Without the cut at the limit the fourth change passes, and only the restriction it
        // triggers cuts the fifth.
        assertHas(run("redstone world 0 64 0 REPEATER 5"), "redstone: 4 kept, 1 cut to 0");
        assertHas(run("rsp restricted"), "world [0, 0] for 60s");

        start("limits.REPEATER", 3, "actions.restrict-on-limit", false);
        // Here the limit itself cuts changes 4 and 5, but no restriction follows.
        assertHas(run("redstone world 0 64 0 REPEATER 5"), "redstone: 3 kept, 2 cut to 0");
        assertHas(run("rsp restricted"), "No chunks are currently restricted.");
    }

    @Test
    void worldOverrideOfZeroLiftsTheGlobalLimit() throws Exception {
        // The override key's casing differs from the world name yet still applies, and 0 removes
        // the limit, so all 5 changes pass.
        start("limits.REPEATER", 3, "worlds.World_Nether.limits.REPEATER", 0);
        assertHas(run("redstone world_nether 0 64 0 REPEATER 5"), "redstone: 5 kept, 0 cut to 0");
        assertHas(run("redstone world 0 64 0 REPEATER 5"), "redstone: 3 kept, 2 cut to 0");
    }

    @Test
    void whitelistedChunkPassesEvenWhileRestricted() throws Exception {
        start("limits.REPEATER", 3);
        run("redstone world 0 64 0 REPEATER 5");
        run("rsp whitelist chunk add 0 0");
        // The whitelist is checked ahead of the restriction, which stays listed as the next
        // assertion shows.
        assertHas(run("redstone world 0 64 0 REPEATER 5"), "redstone: 5 kept, 0 cut to 0");
        assertHas(run("rsp chunk 0 0"), "Chunk world [0, 0] (RESTRICTED)");
    }

    @Test
    void restrictionEndsOnTime() throws Exception {
        start("limits.REPEATER", 3, "actions.restrict-seconds", 1, "actions.block-signal-on-limit", false);
        run("redstone world 0 64 0 REPEATER 4");
        assertHas(run("redstone world 0 64 0 REPEATER"), "redstone: 0 kept");
        // No ticks run between these lines, so the 1 second restriction expires by wall-clock
        // time, not by the tick loop.
        Thread.sleep(1100);
        assertHas(run("redstone world 0 64 0 LEVER"), "redstone: 1 kept");
    }

    @Test
    void tracksNoNewChunkPastTheMaximum() throws Exception {
        start("limits.REPEATER", 1, "performance.max-tracked-chunks", 100);
        // Chunks 0 to 99, one change each, fill the table to exactly 100 entries.
        for (int chunk = 0; chunk < 100; chunk++) {
            run("redstone world " + chunk * 16 + " 64 0 REPEATER");
        }
        // Chunk 100 (x 1600) cannot be tracked, so none of its 3 changes count against the limit
        // of 1.
        assertHas(run("redstone world 1600 64 0 REPEATER 3"), "redstone: 3 kept, 0 cut to 0");
        // Chunk 0 is already tracked at 1, so its second change goes over the limit.
        assertHas(run("redstone world 0 64 0 REPEATER"), "redstone: 0 kept, 1 cut to 0");
        assertHas(run("rsp status"), "tracked: 100 |");
    }

    @Test
    void alertsOpsAndNotifiedPlayersAndTheConsoleWithoutColours() throws Exception {
        start("limits.REPEATER", 1, "debug.enabled", true);
        run("join Op world 0 64 0 op");
        run("join Mod world 0 64 0 redstoneprotector.notify");
        run("join Guest world 0 64 0 redstoneprotector.status");
        // The second change makes count 2 against limit 1 and raises the alert; ops and holders of
        // the notify permission receive it, a holder of status alone does not.
        String text = run("redstone world 5 64 5 REPEATER 3");
        String alert = "RSP >> REPEATER blocked in chunk 0,0 (world 5 64 5) [2/1]";
        assertHas(text, "Op: " + alert, "Mod: " + alert);
        assertFalse(text.contains("Guest:"));
        // The console copy is compared with an exact, uncoloured line.
        assertTrue(out.contains("[INFO] [RedstoneProtector] " + alert));
        assertTrue(out.contains("[INFO] [RedstoneProtector] [Debug] limit world=world chunk=0,0 material=REPEATER count=2 limit=1"));
    }

    @Test
    void alertsOncePerChunkWithinTheCooldown() throws Exception {
        start("limits.REPEATER", 1, "notifications.cooldown-seconds", 1, "actions.restrict-on-limit", false);
        String first = run("redstone world 0 64 0 REPEATER 3") + run("redstone world 0 64 0 REPEATER");
        // Splitting on the alert text yields one piece more than its occurrences, so 1 means the
        // four changes in chunk 0 alerted once.
        assertEquals(1, first.split("blocked in chunk 0,0").length - 1);
        // The cooldown is kept per chunk, so chunk 1 alerts at once.
        assertHas(run("redstone world 16 64 0 REPEATER 2"), "blocked in chunk 1,0");
        Thread.sleep(1100);
        assertHas(run("redstone world 0 64 0 REPEATER"), "blocked in chunk 0,0");
    }

    @Test
    void resetTaskStartsEachIntervalAfreshAndKeepsItsCountsOnShow() throws Exception {
        start("limits.REPEATER", 3, "performance.reset-interval-ticks", 5);
        run("redstone world 0 64 0 REPEATER 3");
        ticks(5);
        assertHas(run("rsp top"), "1. world [0, 0] total: 3 top: REPEATER (3)");
        // The reset after 5 ticks cleared the counts, so 3 more changes pass, while top still
        // reports the interval that ended.
        assertHas(run("redstone world 0 64 0 REPEATER 3"), "redstone: 3 kept, 0 cut to 0");
    }

    @Test
    void throttleRestrictsChunksOverALimitOnlyWhileTpsIsLow() throws Exception {
        start("limits.REPEATER", 3, "performance.reset-interval-ticks", 5, "actions.restrict-on-limit", false);
        ticks(5);
        run("redstone world 0 64 0 REPEATER 5");
        ticks(5);
        // TPS stayed near 20 through the interval, so the count of 5 over the limit leads to no
        // restriction.
        assertHas(run("rsp restricted"), "No chunks are currently restricted.");
        run("redstone world 0 64 0 REPEATER 5");
        // Sleeping one second on the main thread delays the next tick start and pulls the measured
        // TPS well below 20 when the interval ends.
        run("lag 1000");
        ticks(5);
        assertHas(run("rsp restricted"), "world [0, 0] for 60s");
    }

    @Test
    void helpListsOnlyWhatTheSenderMayUse() throws Exception {
        start();
        run("join Guest world 0 64 0");
        run("join Staff world 0 64 0 redstoneprotector.status");
        String guest = run("as Guest rsp help");
        assertHas(guest, "RedstoneProtector commands:");
        // Guest holds no permission, so only the heading is printed.
        assertFalse(guest.contains("/rsp"));
        String staff = run("as Staff rsp help");
        assertHas(staff, "/rsp restricted [page]");
        assertFalse(staff.contains("/rsp clear"));
        assertHas(run("rsp help"), "/rsp status", "/rsp whitelist <list|world|chunk>", "/rsp reload");
    }

    @Test
    void statusShowsTpsTrackedAndRestrictedChunks() throws Exception {
        start("limits.REPEATER", 3);
        run("redstone world 0 64 0 REPEATER 5");
        run("redstone world 16 64 0 REPEATER");
        // A bare rsp prints the status line, with TPS to two decimals.
        assertTrue(run("rsp").matches("RSP >> TPS: \\d+\\.\\d\\d \\| tracked: 2 \\| restricted: 1"));
        assertHas(run("rsp status"), "tracked: 2 | restricted: 1");
    }

    @Test
    void topListsTheBusiestChunksFirstWithClampedAmounts() throws Exception {
        start();
        assertHas(run("rsp top"), "No redstone activity has been recorded yet.");
        run("redstone world 16 64 0 REPEATER");
        run("redstone world 0 64 0 REPEATER 2");
        run("redstone world 0 64 0 COMPARATOR 3");
        // Chunk 0,0 totals 2 repeaters plus 3 comparators, 5, and leads; the default size is 10.
        assertHas(run("rsp top"), "(10):\nRSP >> 1. world [0, 0] total: 5 top: COMPARATOR (3)\nRSP >> 2. world [1, 0] total: 1");
        // A size of 0 is raised to 1, so only the first entry appears.
        String one = run("rsp top 0");
        assertHas(one, "(1):", "1. world [0, 0]");
        assertFalse(one.contains("2. "));
        // 500 is lowered to the maximum of 50.
        assertHas(run("rsp top 500"), "(50):");
    }

    @Test
    void chunkShowsCountsByMaterialWithTiesInMaterialOrder() throws Exception {
        start("worlds.world.limits.COMPARATOR", 0);
        run("join Alex world 40 64 -20 redstoneprotector.status");
        run("redstone world 0 64 0 COMPARATOR 2");
        run("redstone world 0 64 0 REPEATER 2");
        // World names are matched ignoring case; the override of 0 leaves COMPARATOR uncounted in
        // world, so the total is the 2 repeaters.
        assertHas(run("rsp chunk 0 0 WORLD"), "Chunk world [0, 0]\nRSP >> Total: 2\nRSP >> - REPEATER = 2 limit: 200");
        run("redstone world_nether 0 64 0 COMPARATOR 2");
        run("redstone world_nether 0 64 0 REPEATER 2");
        // Counts of 2 each tie, and REPEATER is listed before COMPARATOR.
        assertHas(run("rsp chunk 0 0 world_nether"), "- REPEATER = 2 limit: 200\nRSP >> - COMPARATOR = 2 limit: 200");
        assertHas(run("rsp top"), "world_nether [0, 0] total: 4 top: REPEATER (2)");
        // Alex stands at 40, -20, which shifts to chunk 2, -2; the console has no position, so it
        // needs coordinates.
        assertHas(run("as Alex rsp chunk"), "Alex: RSP >> Chunk world [2, -2]");
        assertHas(run("rsp chunk"), "Usage: /rsp chunk <x> <z> [world]");
    }

    @Test
    void limitsShowTheEffectiveLimitsOfAWorld() throws Exception {
        // Map values replace whole limit sections rather than merging with the defaults.
        start("limits", Map.of("REPEATER", 10, "PISTON", 60), "worlds.world_nether.limits", Map.of("REPEATER", 0, "PISTON", 5));
        assertHas(run("rsp limits"), "Limits for world:\nRSP >> - PISTON = 60\nRSP >> - REPEATER = 10");
        String nether = run("rsp limits world_nether");
        assertHas(nether, "- PISTON = 5");
        // The world's 0 for REPEATER drops it from that world's effective limits.
        assertFalse(nether.contains("REPEATER"));
        start("limits", Map.of());
        assertHas(run("rsp limits"), "No material limits are configured.");
    }

    @Test
    void restrictedListsChunksPagedWithSecondsLeft() throws Exception {
        start("limits.REPEATER", 1, "commands.restricted-page-size", 1);
        assertHas(run("rsp restricted"), "No chunks are currently restricted.");
        run("redstone world 0 64 0 REPEATER 2");
        // The pause gives the two restrictions distinct start times, so chunk 0,0 sorts first.
        Thread.sleep(5);
        run("redstone world 16 64 0 REPEATER 2");
        assertHas(run("rsp restricted"), "(page 1/2):\nRSP >> - world [0, 0] for 60s");
        // A page past the end shows the last page, and a non-number shows the first.
        assertHas(run("rsp restricted 9"), "(page 2/2):\nRSP >> - world [1, 0] for 60s");
        assertHas(run("rsp restricted x"), "(page 1/2)");
    }

    @Test
    void clearLiftsOneRestriction() throws Exception {
        start("limits.REPEATER", 1);
        run("redstone world 0 64 0 REPEATER 2");
        assertHas(run("rsp clear 0 0"), "Chunk world [0, 0] is no longer restricted.");
        assertHas(run("rsp restricted"), "No chunks are currently restricted.");
        assertHas(run("rsp clear 0 0 world"), "Chunk world [0, 0] was not restricted.");
    }

    @Test
    void whitelistAddsRemovesAndSavesAtOnce() throws Exception {
        start("limits.REPEATER", 1, "commands.whitelist-page-size", 1);
        assertHas(run("rsp whitelist"), "Whitelist is empty.");
        // The world is stored and reported under the server's own casing.
        assertHas(run("rsp whitelist world add WORLD_NETHER"), "World world_nether is now whitelisted.");
        assertHas(run("rsp whitelist chunk add 0 0"), "Chunk world [0, 0] is now whitelisted.");
        assertHas(run("redstone world_nether 0 64 0 REPEATER 3"), "redstone: 3 kept");
        assertHas(run("redstone world 0 64 0 REPEATER 3"), "redstone: 3 kept");
        assertHas(run("rsp whitelist list"), "(page 1/2):\nRSP >> - world:world_nether");
        assertHas(run("rsp whitelist list 7"), "(page 2/2):\nRSP >> - chunk:world,0,0");
        // The whitelist is written to config.yml as soon as it changes, without a reload.
        String saved = Files.readString(new File(folder(), "config.yml").toPath());
        assertHas(saved, "- world_nether", "- world,0,0");

        assertHas(run("rsp whitelist world remove world_nether"), "World world_nether is no longer whitelisted.");
        assertHas(run("rsp whitelist chunk remove 0 0 world"), "Chunk world [0, 0] is no longer whitelisted.");
        // With the world whitelist gone the limit of 1 applies again: 1 of 3 kept.
        assertHas(run("redstone world_nether 0 64 0 REPEATER 3"), "redstone: 1 kept");
        assertFalse(Files.readString(new File(folder(), "config.yml").toPath()).contains("world_nether"));
    }

    @Test
    void whitelistLimitRefusesANewEntryButNotARepeat() throws Exception {
        start("performance.max-whitelist-worlds", 1, "performance.max-whitelist-chunks", 1);
        run("rsp whitelist world add world_nether");
        assertHas(run("rsp whitelist world add world_the_end"), "Whitelist limit reached for worlds.");
        // The same world in other casing is not a new entry, so it passes the limit of 1.
        assertHas(run("rsp whitelist world add World_Nether"), "World world_nether is now whitelisted.");
        run("rsp whitelist chunk add 1 1");
        assertHas(run("rsp whitelist chunk add 2 2"), "Whitelist limit reached for chunks.");
    }

    @Test
    void reloadRereadsBothFilesAndRestartsTheResetTask() throws Exception {
        start("limits.REPEATER", 3);
        File config = new File(folder(), "config.yml");
        // The replace relies on the exact text the default file holds; the shorter interval shows
        // in the reset that follows.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("reset-interval-ticks: 20", "reset-interval-ticks: 5"));
        File lang = new File(folder(), "lang.yml");
        Files.writeString(lang.toPath(), Files.readString(lang.toPath()).replace("Configuration and language file reloaded.", "Done."));
        assertHas(run("rsp reload"), "RSP >> Done.");
        run("redstone world 0 64 0 REPEATER 3");
        ticks(5);
        // Counts from before the tick were cleared by the 5 tick task started by reload.
        assertHas(run("redstone world 0 64 0 REPEATER 3"), "redstone: 3 kept, 0 cut to 0");
    }

    @Test
    void tabCompletesWhatTheSenderMayUse() throws Exception {
        start();
        run("join Guest world 0 64 0");
        run("join Alex world 40 64 -20 redstoneprotector.admin");
        // A trailing space means an empty last argument, so every subcommand the console may use
        // is offered.
        assertEquals("[help, status, top, chunk, limits, restricted, whitelist, clear, reload]", run("tab rsp "));
        assertEquals("[help]", run("as Guest tab rsp "));
        assertEquals("[restricted, reload]", run("tab rsp re"));
        // Only the suggested sizes beginning with 5 are kept.
        assertEquals("[5, 50]", run("tab rsp top 5"));
        assertEquals("[world_nether]", run("tab rsp limits WORLD_N"));
        assertEquals("[1, 2, 3, 4, 5]", run("tab rsp restricted "));
        // Coordinates are offered from the sender's own chunk, 2 and -2 for Alex, and not to the
        // console, which has no position.
        assertEquals("[2]", run("as Alex tab rsp chunk "));
        assertEquals("[-2]", run("as Alex tab rsp clear 2 "));
        assertEquals("[]", run("tab rsp chunk "));
        assertEquals("[list, world, chunk]", run("tab rsp whitelist "));
        assertEquals("[add, remove]", run("tab rsp whitelist chunk "));
        assertEquals("[world_the_end]", run("tab rsp whitelist world add world_t"));
        assertEquals("[-2]", run("as Alex tab rsp whitelist chunk add 2 "));
        assertEquals("[world, world_nether, world_the_end]", run("tab rsp whitelist chunk add 2 -2 "));
    }

    @Test
    void refusesWithoutPermissionAndBadInput() throws Exception {
        start();
        run("join Guest world 0 64 0 redstoneprotector.status");
        run("join Admin world 0 64 0 redstoneprotector.admin");
        assertHas(run("as Guest rsp reload"), "You do not have permission to use this command.");
        assertHas(run("as Admin rsp reload"), "Configuration and language file reloaded.");
        assertHas(run("rsp bogus"), "Unknown command. Use /rsp help.");
        assertHas(run("rsp clear 1 z"), "Please enter a valid number.");
        // A missing z gives the usage line, while a non-numeric one gives the number error above.
        assertHas(run("rsp clear 1"), "Usage: /rsp clear <x> <z> [world]");
        assertHas(run("rsp limits nowhere"), "World nowhere does not exist.");
        assertHas(run("rsp whitelist world add"), "Usage: /rsp whitelist world <add|remove> <world>");
        assertHas(run("rsp whitelist chunk add 1"), "Usage: /rsp whitelist chunk <add|remove> <x> <z> [world]");
        assertHas(run("rsp whitelist block add"), "Usage: /rsp whitelist <list|world|chunk>");
    }

    @Test
    void warnsOfBadSettingsAndUsesTheNearestBound() throws Exception {
        // Out-of-range sizes are raised or lowered to the nearest bound and warned about in the
        // log.
        start("commands.top-size", 0, "commands.restricted-page-size", 500,
                "limits", Map.of("FOO", 5, "STONE", 5, "REPEATER", -1, "PISTON", "many"),
                "whitelist-chunks", List.of("world,1", "world,a,2", "world, 3, 4"));
        String log = String.join("\n", out);
        assertHas(log, "[WARNING] [RedstoneProtector] commands.top-size is too low. Using 1.",
                "commands.restricted-page-size is too high. Using 50.",
                "Unknown material 'FOO' in limits.",
                "Material 'STONE' in limits is not usually redstone-related.",
                "Limit for 'REPEATER' in limits cannot be negative.",
                "Invalid whitelist chunk entry: world,1", "Invalid whitelist chunk entry: world,a,2");
        // The entry with spaces around its numbers raises no warning, and it is read as chunk 3,
        // 4.
        assertFalse(log.contains("world, 3, 4"));
        // A limit line reads "RSP >> - STONE = 5", so word 3 is the material; only STONE of the
        // four entries is kept.
        assertEquals("[STONE]", String.valueOf(run("rsp limits").lines().skip(1).map(l -> l.split(" ")[3]).toList()));
        // Block 48, 64 shifts to chunk 3, 4, whitelisted by the spaced entry, so all 9 changes
        // pass the limit of 5.
        assertHas(run("redstone world 48 64 64 STONE 9"), "redstone: 9 kept");
        run("redstone world 0 64 0 STONE");
        // A non-numeric size falls back to the configured top-size, here raised to 1.
        assertHas(run("rsp top x"), "(1):");
    }

    @Test
    void messagesComeFromLangWithColoursAndFallBackToBuiltInText() throws Exception {
        folder().mkdirs();
        // Written before start, so this file is used in place of the packaged lang.yml.
        Files.writeString(new File(folder(), "lang.yml").toPath(), "prefix: '&#00ff00P> '\nno_data: '&cNothing &lyet'\n");
        start();
        run("rsp top");
        // The raw line keeps its colour codes; the hex code expands to §x followed by each digit
        // with §.
        assertEquals("§x§0§0§f§f§0§0P> §cNothing §lyet", out.get(out.size() - 1));
        // The key missing from this file falls back to built-in text, still behind the custom
        // prefix.
        assertEquals("P> Unknown command. Use /rsp help.", run("rsp bogus"));
    }
}
