/*
 * Tests /bank deposit and withdraw, which trade plain emeralds for bank dollars at $25 each, and
 * checks that each refusal leaves inventory and balance as they were. The start helper launches
 * the server only after any config is written and joins the output of all scripted lines into one
 * string.
 */
package com.example.emeraldstandard.economy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.EmeraldStandardPlugin;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class BankCommandTest {
    @TempDir File dir;
    StandInServer server;

    @AfterEach
    void stop() {
        // Still null when a test fails before start runs.
        if (server != null) server.stop();
    }

    private String start(String... lines) {
        server = StandInServer.start(EmeraldStandardPlugin.class, dir);
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.run(line));
        return out.toString();
    }

    @Test
    void depositAndWithdrawMoveEmeraldsAtTheRate() {
        String out = start("join Alice", "give Alice EMERALD 10", "Alice /bank deposit 4", "Alice /bank withdraw 1",
                "Alice /balance", "Alice /bank deposit all", "inv Alice");
        // 4 x $25 = $100; withdrawing 1 takes $25 back, leaving $75 and 7 emeralds in hand.
        assertTrue(out.contains("Deposited 4 emeralds for $100.00"), out);
        assertTrue(out.contains("Withdrew 1 emeralds for $25.00. Balance: $75.00"), out);
        assertTrue(out.contains("[Alice] Balance: $75.00"), out);
        // Deposit all takes every remaining emerald: 7 x $25 = $175 on top of $75 gives $250, and
        // the inventory ends empty.
        assertTrue(out.contains("Deposited 7 emeralds for $175.00. Balance: $250.00"), out);
        assertTrue(out.contains("[inv] empty"), out);
    }

    @Test
    void refusalsChangeNothing() throws Exception {
        File cfg = new File(dir, "plugins/EmeraldStandard/config.yml");
        cfg.getParentFile().mkdirs();
        Files.writeString(cfg.toPath(), "economy:\n  allowWithdrawEmeralds: false\n");
        String out = start("join Alice", "give Alice EMERALD 3", "Alice /bank deposit 4", "Alice /bank deposit 0",
                "Alice /bank deposit 2", "Alice /bank withdraw 1", "Alice /bank", "inv Alice");
        assertTrue(out.contains("You don't have 4 plain emeralds."), out);
        assertTrue(out.contains("Usage: /bank deposit"), out);
        assertTrue(out.contains("Withdrawing emeralds is disabled"), out);
        // Of these attempts only deposit 2 succeeds, so $50 is banked and one of the three
        // emeralds stays in hand.
        assertTrue(out.contains("Bank balance: $50.00"), out);
        assertTrue(out.contains("EMERALD x1"), out);
        // Removing the config restores the default that allows withdrawals, while the bank balance
        // is kept for the next start.
        stop();
        cfg.delete();
        out = start("join Alice", "Alice /bank withdraw 3", "Alice /bank withdraw 2", "inv Alice", "/bank");
        assertTrue(out.contains("Not enough balance: 3 emeralds cost $75.00."), out);
        // Three emeralds would cost $75 against $50, while two cost exactly $50. The test expects
        // two emeralds, not three, so the emerald left before the restart is not in the inventory
        // afterwards.
        assertTrue(out.contains("EMERALD x2") && !out.contains("EMERALD x3"), out);
        assertTrue(out.contains("[Console] Players only."), out);
    }
}
