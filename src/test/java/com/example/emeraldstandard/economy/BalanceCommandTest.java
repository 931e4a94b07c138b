/*
 * Checks that /balance reports the paper money bank balance and that its explain view names the
 * emerald rate, on a fresh server with Alice joined before each test.
 */
package com.example.emeraldstandard.economy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.EmeraldStandardPlugin;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class BalanceCommandTest {
    @TempDir
    File dir;
    StandInServer server;

    @BeforeEach
    void start() {
        server = StandInServer.start(EmeraldStandardPlugin.class, dir);
        server.run("join Alice");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void balanceAndExplanation() {
        server.run("give Alice EMERALD 3");
        server.run("Alice /bank deposit 3");
        // Three emeralds deposited at $25 each give $75.
        assertTrue(server.run("Alice /balance").contains("[Alice] Balance: $75.00"));
        String explain = server.run("Alice /balance explain");
        assertTrue(explain.contains("1) Paper money bank balance: $75.00"), explain);
        assertTrue(explain.contains("3) Emerald conversion source: 1 emerald = $25.00"), explain);
        // A line with no player prefix comes from the console, which the command refuses.
        assertTrue(server.run("/balance").contains("[Console] Players only."));
    }
}
