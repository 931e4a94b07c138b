/*
 * Drives the credit score command through StandInServer, whose run method takes one scripted line
 * and returns the printed output as a string. Each test starts from a fresh temp plugin directory
 * with Alice joined, so scores and activity days start at their defaults. The tests cover the
 * player's own views, the admin subcommands with their permission checks, and a config that turns
 * credit off.
 */
package com.example.emeraldstandard.credit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.EmeraldStandardPlugin;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class CreditScoreCommandTest {
    @TempDir
    File dir;
    StandInServer server;

    @BeforeEach
    void start() {
        server = StandInServer.start(EmeraldStandardPlugin.class, dir);
        // This join gives Alice the one active day that the explain output expects.
        server.run("join Alice");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void summaryExplainAndFlagsOfOwnScore() {
        String out = server.run("Alice /creditscore");
        assertTrue(out.contains("[Alice] Score: 400 (Bad)"), out);
        // 400 sits at the bottom of Bad and Okay starts at 600, so progress is 0.0% and 200 points
        // are still needed.
        assertTrue(out.contains("Next tier progress: 0.0% -> Okay (+200 needed)"), out);
        // The join was recorded as one active day by the activity listener.
        String explain = server.run("Alice /creditscore explain");
        assertTrue(explain.contains("3) Activity maturity bonus: x1.00 (1 active day(s))"), explain);
        assertTrue(explain.contains("Anti-abuse v1 flags: NONE"), explain);
        assertTrue(server.run("Alice /creditscore flags").contains("- cancels7d: 0"));
    }

    @Test
    void adminSetAdjustRecalcAndPermissions() {
        // Lines prefixed with a player name run as that player, who is not an operator yet.
        // Setting a score, viewing another player and completing recalc are all refused.
        assertTrue(server.run("Alice /creditscore set Alice 900").contains("No permission."));
        assertTrue(server.run("Alice /creditscore Bob").contains("You can only view your own credit score."));
        assertFalse(server.run("tab Alice /creditscore ").contains("recalc"));

        server.run("join Bob");
        // Lines with no player prefix run from the console, which passes the admin checks.
        assertTrue(server.run("/creditscore set Alice 900").contains("Credit score base set for Alice."));
        assertTrue(server.run("/creditscore adjust Alice -150 late payment").contains("Adjusted Alice by -150."));
        // Recalculating applies the stored adjustment to the base: 900 - 150 = 750, which falls in
        // Okay.
        assertTrue(server.run("/creditscore recalc Alice").contains("Recalculated Alice => 750"));
        assertTrue(server.run("/creditscore Alice").contains("Score: 750 (Okay)"));
        // Out of range is clamped to credit.maxScore.
        server.run("/creditscore set Bob 99999");
        assertTrue(server.run("/creditscore recalc Bob").contains("Recalculated Bob => 5000"));
        // Both joined players have profiles, so recalculating all counts two.
        assertTrue(server.run("/creditscore recalc all").contains("Recalculated 2 credit profile(s)."));
        assertTrue(server.run("/creditscore set Alice x").contains("Invalid score."));

        // As an operator, Alice sees the admin subcommands in completion and may read another
        // player's flags.
        server.run("op Alice");
        assertTrue(server.run("tab Alice /creditscore ").contains("explain, flags, set, adjust, recalc"));
        assertTrue(server.run("tab Alice /creditscore recalc ").contains("all"));
        assertTrue(server.run("Alice /creditscore flags Bob").contains("Credit flags for Bob: NONE"));
    }

    @Test
    void joinsAreNotRecordedWhileCreditIsDisabled() throws Exception {
        // The default server is stopped first, so the config is on disk before the plugin reads it
        // on the next start; the @AfterEach then stops the new server.
        server.stop();
        Files.writeString(new File(dir, "plugins/EmeraldStandard/config.yml").toPath(), "credit:\n  enabled: false\n");
        server = StandInServer.start(EmeraldStandardPlugin.class, dir);
        server.run("join Bob");
        // With credit off, Bob's join adds no active day.
        assertTrue(server.run("Bob /creditscore explain").contains("(0 active day(s))"));
    }
}
