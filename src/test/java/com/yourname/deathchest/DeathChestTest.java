/*
 * Plays the DeathChest plugin end to end: each test feeds console lines to Server and checks what
 * it prints and the YAML files written under plugins/DeathChest in a temporary folder. run keeps
 * one server running across calls, so a test can pause, edit those files or the world, and go on.
 * A stop line disables the plugins and drops the server, and the next run starts a new one over
 * the same folder, which is how restarts are played. Scripts build on each other: START first,
 * then DIE or OVERFLOW, with wait lines giving the plugin ticks to act.
 */
package com.yourname.deathchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test plays the plugin through the stand-in server, loaded from target/classes, with the
 * console lines a user types.
 */
class DeathChestTest {
    /**
     * Steve joins as op and stands at 10.5 64 -3.5, whose block is 10 64 -4 with each coordinate
     * floored, the spot most tests look at; Alex joins without op.
     */
    private static final String START = "join Steve op\njoin Alex\ntp Steve 10.5 64 -3.5\n";
    private static final String DIE = START + "give Steve DIAMOND 5\ndie Steve\nwait 3\n";
    /**
     * 1900 dirt is more than one chest holds: 27 slots of 64 make 1728, which leaves 172, or two
     * stacks of 64 and one of 44.
     */
    private static final String OVERFLOW = START + "give Steve DIRT 1900\n";
    /**
     * Twenty-six "DIRT x64, " pieces plus the closing "DIRT x64]" give the 27 full slots of one
     * chest as its inventory prints.
     */
    private static final String FULL = "DIRT x64, ".repeat(26) + "DIRT x64]";

    /**
     * JUnit makes a new instance per test, so each test gets its own empty folder and starts with
     * no plugin data.
     */
    @TempDir
    Path dir;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Null while no server runs; run sets it and clears it again when a script reaches stop.
     */
    private Server server;

    /**
     * Runs the lines on the running server, starting one when none runs. Returns what it printed.
     */
    private String run(String script) throws Exception {
        // Clears earlier output so that only this call's lines are returned.
        output.reset();
        if (server == null) {
            // Autoflush puts every printed line in the buffer at once; the plugin is loaded from
            // the built classes, so they and plugin.yml must be compiled first.
            server = new Server(dir.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8), new File("target/classes").toURI().toURL());
        }
        for (String line : script.split("\n")) {
            // A stop line must end its script: the server is disabled and dropped here, and a line
            // after it would find no server.
            if (!server.run(line)) {
                server.stop();
                server = null;
            }
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    private String file(String name) throws IOException {
        // The plugin keeps its files in its data folder under the test's temporary directory.
        return Files.readString(dir.resolve("plugins/DeathChest/" + name));
    }

    /**
     * Keeps the output lines that start with the prefix, such as "[Steve]" for the messages one
     * player got.
     */
    private static List<String> lines(String output, String start) {
        return output.lines().filter(line -> line.startsWith(start)).toList();
    }

    private static int count(String text, String part) {
        // The part is a regular expression, and the limit -1 keeps trailing empty pieces, so
        // pieces minus one counts matches: "a:b:" split on ":" gives three pieces, so two matches.
        return text.split(part, -1).length - 1;
    }

    @Test
    void enableWritesTheDataFilesAndDisableSavesDeathLocations() throws Exception {
        // dc999 is the plugin's command, and with no death yet Steve is told that none is found.
        String out = run("join Steve\ncmd Steve dc999 deathcoordinates");
        assertEquals(List.of("[INFO] DeathChest plugin enabled!", "[Steve] No death location found for you!"), out.lines().toList());
        // The written config must equal the bundled resource exactly, while both data files start
        // empty.
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), file("config.yml"));
        assertEquals("", file("chest.yml"));
        assertEquals("", file("deathchests.yml"));
        assertEquals("[INFO] DeathChest plugin disabled!\n", run("stop"));
        // Once disabled, chest.yml holds an empty YAML map instead of nothing.
        assertEquals("{}\n", file("chest.yml"));
    }

    @Test
    void deathPutsTheDropsIntoALoggedChest() throws Exception {
        // Cave air at the death block must count as free; DIE without its START prefix adds the
        // diamonds, the death and three ticks.
        String out = run(START + "block 10 64 -4 CAVE_AIR\n" + DIE.substring(START.length()) + "look 10 64 -4\nground\nstop");
        assertEquals(List.of("[Steve] You died at: X: 10 Y: 64 Z: -4", "[Steve] Use /dc999 back to return to your death location!",
                "[Steve] Use /dc999 compass to get a compass pointing to your death chest."), lines(out, "[Steve]"));
        // The chest is checked just before stop: five diamonds in a chest named DeathChest.
        assertTrue(out.contains("CHEST named DeathChest, 27 slots: [DIAMOND x5]\n[INFO] DeathChest plugin disabled!"));
        String chests = file("chest.yml");
        // chest.yml must hold the chest under a world_x_y_z key with its contents, plus a death_
        // entry with an owner, a timestamp and the unfloored death position.
        for (String part : List.of("world_10_64_-4:\n  world: world\n  x: 10\n  y: 64\n  z: -4\n  contents:\n  - type: DIAMOND\n    amount: 5\n",
                "  owner: ", "  timestamp: ", "death_", "  x: 10.5\n  y: 64.0\n  z: -3.5\n")) {
            assertTrue(chests.contains(part), part);
        }
        // The log records a single, active chest.
        assertTrue(file("deathchests.yml").contains("    isDouble: false\n    status: active\n"));
    }

    @Test
    void overflowJoinsASecondChestAlongXThatARestartRebuilds() throws Exception {
        // The second chest goes at 11 64 -4, one step along x, where cave air leaves room; seven
        // ticks are given here instead of three.
        String out = run(OVERFLOW + "block 11 64 -4 CAVE_AIR\ndie Steve\nwait 7\nlook 10 64 -4\nground\nstop");
        // The joined pair prints 54 slots: the 27 full stacks, then the 172 left over as 64, 64
        // and 44, which sums back to 1900.
        String chest = "CHEST named DeathChest, 54 slots: [" + FULL.replace("]", ", ") + "DIRT x64, DIRT x64, DIRT x44]";
        assertTrue(out.contains(chest + "\n[INFO]"), out);
        // Both halves are saved under one entry, with one contents list and the partner's position
        // nested under second.
        assertEquals(1, count(file("chest.yml"), "contents:"));
        assertTrue(file("chest.yml").contains("  second:\n    world: world\n    x: 11\n"));
        assertTrue(file("deathchests.yml").contains("isDouble: true"));
        // stop dropped the server, so this run starts a new one, and it must rebuild the same
        // double chest from the files.
        assertTrue(run("wait 3\nlook 10 64 -4\nstop").contains(chest));
        // Moved beside it along z, the second chest does not join and takes the rest.
        Files.writeString(dir.resolve("plugins/DeathChest/chest.yml"), file("chest.yml").replace("x: 11\n    y: 64\n    z: -4", "x: 10\n    y: 64\n    z: -3"));
        // The file was edited while no server ran, so the restart places the second half at the
        // new spot.
        assertTrue(run("wait 3\nlook 10 64 -3").endsWith("CHEST named DeathChest, 27 slots: [DIRT x64, DIRT x64, DIRT x44]\n"));
    }

    @Test
    void overflowBlockedAlongXMakesTwoSingleChestsEachLoggedAndRemoved() throws Exception {
        // Stone on both x sides forces the overflow into 10 64 -3, and a one-second lifetime
        // against twenty ticks of 50 ms lets both chests expire before the second pair of looks.
        String out = run(OVERFLOW + "cmd Steve dc999 chest_lifetime 1\nblock 9 64 -4 STONE\nblock 11 64 -4 STONE\ndie Steve\nwait 7\n"
                + "look 10 64 -4\nlook 10 64 -3\nwait 20\nlook 10 64 -4\nlook 10 64 -3\nstop");
        // First both chests with their split contents, then AIR at both spots after expiry.
        assertTrue(out.contains("CHEST named DeathChest, 27 slots: [" + FULL + "\nCHEST named DeathChest, 27 slots: [DIRT x64, DIRT x64, DIRT x44]\nAIR\nAIR\n"), out);
        // Each chest is logged on its own, both end expired, and chest.yml keeps no contents.
        assertEquals(2, count(file("deathchests.yml"), "status: expired"));
        assertFalse(file("deathchests.yml").contains("active"));
        assertFalse(file("chest.yml").contains("contents"));
    }

    @Test
    void overflowWithNoFreeNeighbourDropsTheRest() throws Exception {
        // All four side neighbours at the death height are stone, so no second chest fits.
        String out = run(OVERFLOW + "block 9 64 -4 STONE\nblock 11 64 -4 STONE\nblock 10 64 -5 STONE\nblock 10 64 -3 STONE\n"
                + "die Steve\nwait 7\nlook 10 64 -4\nground");
        // The full chest stays, and the 172 leftover items land at its spot as three stacks.
        assertTrue(out.endsWith("CHEST named DeathChest, 27 slots: [" + FULL + "\n10 64 -4: DIRT x64\n10 64 -4: DIRT x64\n10 64 -4: DIRT x44\n"), out);
    }

    @Test
    void blockedSpotDropsEverythingAndAChest() throws Exception {
        // Stone at the death block itself leaves no room even for the first chest.
        String out = run(START + "block 10 64 -4 STONE\n" + DIE.substring(START.length()) + "look 10 64 -4\nground");
        // The ground gets one chest item as well as the diamonds.
        assertTrue(out.endsWith("[Steve] Could not place death chest. Items dropped on ground.\nSTONE\n10 64 -4: CHEST x1\n10 64 -4: DIAMOND x5\n"), out);
    }

    @Test
    void lockKeepsOthersOutUntilItRunsOut() throws Exception {
        // Alex is refused while the lock runs, but Steve, the owner, is not; after lock_duration
        // drops to one second and twenty ticks pass, Alex gets in.
        String out = run(DIE + "open Alex 10 64 -4\nopen Steve 10 64 -4\ncmd Steve dc999 lock_duration 1\nwait 20\nopen Alex 10 64 -4");
        assertTrue(out.contains("[Alex] This death chest is locked! Remaining time: 29"));
        // Three opens in order: Alex shut out, Steve in, then Alex in.
        assertEquals(List.of("The chest stays shut.", "The chest opens: [DIAMOND x5]", "The chest opens: [DIAMOND x5]"), lines(out, "The chest"));
    }

    @Test
    void chestExpiresAndIsLoggedExpiredEachTimeAtTheSameSpot() throws Exception {
        // The lifetime command is slipped in ahead of give, so the chest lives one second, and 21
        // ticks of 50 ms wait just past that.
        String out = run(DIE.replace("give", "cmd Steve dc999 chest_lifetime 1\ngive") + "look 10 64 -4\nwait 21\nlook 10 64 -4");
        assertTrue(out.endsWith("CHEST named DeathChest, 27 slots: [DIAMOND x5]\nAIR\n"), out);
        assertFalse(file("chest.yml").contains("world_10_64_-4"));
        // From tp on, the still-joined Steve dies at the same spot again, and then the server
        // stops.
        run(DIE.substring(DIE.indexOf("tp")) + "wait 21\nstop");
        // Both chests at that spot appear as separate expired entries.
        assertEquals(2, count(file("deathchests.yml"), "status: expired"));
        assertFalse(file("deathchests.yml").contains("active"));
    }

    @Test
    void restartRebuildsChestsAndDeathLocations() throws Exception {
        // The first server ends with a one-second chest still standing.
        run(DIE.replace("give", "cmd Steve dc999 chest_lifetime 1\ngive") + "stop");
        // Only Steve joins the new server, so his death location must come from disk.
        String out = run("join Steve\nwait 3\nlook 10 64 -4\ncmd Steve dc999 deathcoordinates\nwait 20\nlook 10 64 -4");
        assertTrue(out.contains("CHEST named DeathChest, 27 slots: [DIAMOND x5]\n[Steve] Your last death location:\n[Steve] World: world\n[Steve] X: 11"), out);
        // Twenty more ticks pass and the rebuilt chest is gone by the end.
        assertTrue(out.endsWith("AIR\n"), out);
    }

    @Test
    void restartKeepsALootedChestLootedAndABrokenOneGone() throws Exception {
        // A second death at 20 64 -4 makes another chest, which is then replaced by air as if
        // broken.
        run(DIE + "tp Steve 20.5 64 -3.5\ngive Steve DIAMOND 5\ndie Steve\nwait 3\nblock 20 64 -4 AIR");
        // Empties the first chest without the plugin, through the world that the running server
        // set up, as if it were looted.
        new Location(Bukkit.getWorld("world"), 10, 64, -4).getBlock().getState().getInventory().clear();
        run("stop");
        String out = run("wait 3\nlook 10 64 -4\nlook 20 64 -4");
        // After restart the looted chest comes back empty and the broken one stays air.
        assertTrue(out.endsWith("CHEST named DeathChest, 27 slots: []\nAIR\n"), out);
    }

    @Test
    void restartSkipsAnUnknownWorldAndRemovesAChestPastItsLifetime() throws Exception {
        run(DIE.replace("give", "cmd Steve dc999 chest_lifetime 1\ngive") + "stop");
        // Appends an entry for a world the server lacks, since only "world" exists there.
        Files.writeString(dir.resolve("plugins/DeathChest/chest.yml"), file("chest.yml") + "nether_1_2_3:\n  world: nether\n");
        // Real time passes while no server runs, so the restored chest is already past its
        // one-second lifetime.
        Thread.sleep(1000);
        String out = run("wait 3\nlook 10 64 -4\nstop");
        assertTrue(out.contains("[WARNING] World 'nether' not found for chest key: nether_1_2_3\n"), out);
        assertTrue(out.contains("AIR\n"), out);
        assertTrue(file("deathchests.yml").contains("status: expired"));
    }

    @Test
    void helpListsTheCompassOnlyWhenItIsEnabled() throws Exception {
        String out = run("join Steve\ncmd Steve dc999\nstop");
        // Seven help lines including compass; six once a config written between servers sets
        // enable-compass to false.
        assertEquals(7, lines(out, "[Steve]").size());
        assertTrue(out.contains("[Steve] /dc999 compass - Get compass pointing to your death chest\n"));
        Files.writeString(dir.resolve("plugins/DeathChest/config.yml"), "enable-compass: false\n");
        out = run("join Steve\ncmd Steve dc999");
        assertEquals(6, lines(out, "[Steve]").size());
        assertFalse(out.contains("compass"));
    }

    @Test
    void chestLifetimeIsSavedAndRefusesBadInput() throws Exception {
        run(START);
        // Alex lacks op and is refused; then a missing value, a non-number and zero are each
        // refused before 5 is accepted.
        String out = run("cmd Alex dc999 chest_lifetime 5\ncmd Steve dc999 chest_lifetime\ncmd Steve dc999 chest_lifetime x\n"
                + "cmd Steve dc999 chest_lifetime 0\ncmd Steve dc999 chest_lifetime 5");
        assertEquals(List.of("[Alex] You don't have permission to use this command!", "[Steve] Usage: /dc999 chest_lifetime <seconds>",
                "[Steve] Invalid number format!", "[Steve] Lifetime must be greater than 0!", "[Steve] Chest lifetime updated to 5 seconds."),
                out.lines().toList());
        // The accepted value is written to config.yml.
        assertTrue(file("config.yml").contains("chest-lifetime: 5\n"));
    }

    @Test
    void lockDurationIsSavedAppliesAtOnceAndRefusesBadInput() throws Exception {
        run(DIE);
        // Unlike the lifetime, zero is accepted here and turns the lock off, so Alex opens a chest
        // that DIE left locked.
        String out = run("cmd Alex dc999 lock_duration 0\ncmd Steve dc999 lock_duration\ncmd Steve dc999 lock_duration x\n"
                + "cmd Steve dc999 lock_duration -1\ncmd Steve dc999 lock_duration 0\nopen Alex 10 64 -4");
        assertEquals(List.of("[Alex] You don't have permission to use this command!", "[Steve] Usage: /dc999 lock_duration <seconds>",
                "[Steve] Invalid number format!", "[Steve] Duration must be 0 or greater (0 disables lock)!",
                "[Steve] Chest lock duration updated to 0 seconds.", "The chest opens: [DIAMOND x5]"), out.lines().toList());
        assertTrue(file("config.yml").contains("lock-duration: 0\n"));
    }

    @Test
    void reloadReadsTheFilesFromDisk() throws Exception {
        run(DIE);
        Files.writeString(dir.resolve("plugins/DeathChest/config.yml"), "enable-compass: false\n");
        Files.writeString(dir.resolve("plugins/DeathChest/chest.yml"), "");
        // Both files change on disk while the server runs; after reload the compass is off and,
        // with chest.yml emptied, Alex's open is no longer refused.
        String out = run("cmd Steve dc999 reload\ncmd Steve dc999 compass\nopen Alex 10 64 -4");
        assertEquals(List.of("[Steve] Configuration reloaded!", "[Steve] Compass feature is disabled in config.", "The chest opens: [DIAMOND x5]"),
                out.lines().toList());
    }

    @Test
    void deathCoordinatesShowTheRoundedLastDeath() throws Exception {
        String out = run(DIE + "cmd Steve dc999 deathcoordinates");
        // 10.5 and -3.5 show as 11 and -3, which is rounding half up.
        assertTrue(out.endsWith("[Steve] Your last death location:\n[Steve] World: world\n[Steve] X: 11\n[Steve] Y: 64\n[Steve] Z: -3\n"), out);
    }

    @Test
    void backTeleportsOncePerDeath() throws Exception {
        // back moves Steve to the exact death position only once; a second try finds nothing.
        String out = run(DIE + "cmd Steve dc999 back\nplayer Steve\ncmd Steve dc999 back\nstop");
        assertTrue(out.contains("[Steve] Teleported to your last death location!\nSteve at world 10.5 64.0 -3.5 yaw 0.0 pitch 0.0 holds []\n"
                + "[Steve] No death location found to teleport to!\n"), out);
        // After stop, the used death location is no longer in chest.yml.
        assertFalse(file("chest.yml").contains("death_"));
    }

    @Test
    void compassPointsToTheLastDeath() throws Exception {
        // Before any death the compass is refused.
        assertTrue(run("join Steve\ncmd Steve dc999 compass").contains("[Steve] No death location found to point compass to!"));
        String out = run(DIE + "cmd Steve dc999 compass\nplayer Steve");
        assertTrue(out.endsWith("[Steve] You have received a compass pointing to your last death chest.\nSteve at world 0.5 64.0 0.5 yaw 0.0 pitch 0.0 "
                + "holds [COMPASS x1 \"\u00a76Death Chest Compass\" lodestone world 10.5 64.0 -3.5 yaw 0.0 pitch 0.0 untracked]\n"), out);
    }

    @Test
    void consoleAndUnknownSubcommandsAreRefused() throws Exception {
        // A console sender is not a player, and an unknown subcommand gets the help hint.
        String out = run("join Steve\ncmd console dc999 back\ncmd Steve dc999 fly");
        assertTrue(out.endsWith("[console] You must be a player to use this command!\n[Steve] Unknown command. Use /dc999 for help.\n"), out);
    }
}
