/*
 * Each test writes an antiAbuseV2 override and starts the plugin. Four players then get emeralds
 * in the bank and diamonds in hand, and scripted market trades must produce the expected throttle,
 * block or credit messages. The abuse.db contents are read back after the server stops.
 */
package com.example.emeraldstandard.abuse;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.EmeraldStandardPlugin;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The pre-trade checks and trade notes, through instant buys against resting asks. */
class AntiAbuseServiceTest {
    @TempDir
    File dir;
    StandInServer server;

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * The yaml is appended under the antiAbuseV2 key, so it must be indented two spaces. Each
     * script line must contain a space, because it is split at the first one into a name and the
     * rest.
     */
    private String play(String yaml, String... lines) throws Exception {
        File cfg = new File(dir, "plugins/EmeraldStandard/config.yml");
        cfg.getParentFile().mkdirs();
        Files.writeString(cfg.toPath(), "antiAbuseV2:\n" + yaml);
        server = StandInServer.start(EmeraldStandardPlugin.class, dir);
        StringBuilder out = new StringBuilder();
        for (String p : new String[]{"Alice", "Bob", "Carol", "Dave"}) {
            // Every player starts with 4 emeralds deposited in the bank and 3 diamonds in the
            // inventory.
            for (String line : new String[]{"join P", "give P EMERALD 4", "P /bank deposit 4", "give P DIAMOND 3"}) {
                server.run(line.replace("P", p));
            }
        }
        for (String line : lines) {
            String[] a = line.split(" ", 2);
            // "P sell item qty price" and "P buy item qty" go through the market screen and its prompt.
            if (a[1].startsWith("sell ")) line = "P /market|click P 22|chat P " + a[1].substring(5);
            else if (a[1].startsWith("buy ")) line = "P /market|click P 19|chat P " + a[1].substring(4);
            // Every capital P in the line becomes the name, so script text must contain no other
            // P. "|" separates the steps.
            for (String step : line.replace("P", a[0]).split("\\|")) out.append(server.run(step));
        }
        return out.toString();
    }

    @Test
    void pairCooldownAndPriceAnomalyBlockAndCancelsAreNoted() throws Exception {
        // Alice's second buy repeats her pair with Bob on diamond inside the pair cooldown. Dave's
        // cancel goes through market slots 23 and 0.
        String out = play("  priceAnomaly:\n    blockTrades: true\n",
                "Bob sell diamond 3 3", "Dave sell diamond 1 30", "Alice buy diamond 1", "Alice buy diamond 1",
                "Carol buy diamond 3", "Dave /market|click Dave 23|click Dave 0", "inv Carol");
        assertTrue(out.contains("[Alice] Trade throttled (same pair/item cooldown)."), out);
        // Carol takes Bob's last 2 at $3; Dave's $30 ask is 900% off the smoothed $3.
        assertTrue(out.contains("[Carol] Trade blocked by price anomaly detection.") && out.contains("DIAMOND x5"), out);
        server.stop();
        // The server is stopped before abuse.db is opened, so the plugin has closed its own
        // connection first.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "plugins/EmeraldStandard/abuse.db"));
             ResultSet rs = c.createStatement().executeQuery("SELECT group_concat(kind) FROM abuse_events")) {
            String kinds = rs.getString(1);
            assertTrue(kinds.contains("PRICE_ANOMALY") && kinds.contains("CANCEL"), kinds);
        }
    }

    @Test
    void tradesPerMinuteAreCappedForBothSides() throws Exception {
        // A zero pair cooldown leaves only the per-minute cap of 1. Bob's fill to Alice uses his
        // allowance, so Carol is refused on Bob's side and Alice's second buy is refused on her
        // own.
        String out = play("  velocity:\n    samePairItemCooldownSeconds: 0\n    maxTradesPerMinutePerPlayer: 1\n",
                "Bob sell diamond 3 3", "Alice buy diamond 1", "Carol buy diamond 1", "Alice buy diamond 1");
        assertTrue(out.contains("[Carol] Counterparty trade throttled (velocity cooldown)."), out);
        assertTrue(out.contains("[Alice] Trade throttled (velocity cooldown)."), out);
    }

    @Test
    void reciprocalTradingWithSeveralPartnersCostsBothSidesAPoint() throws Exception {
        // The threshold of 2 is met by Alice's two partners, Bob and Carol.
        String out = play("  velocity:\n    samePairItemCooldownSeconds: 0\n  washGraph:\n    uniqueCounterpartyThreshold: 2\n",
                "Bob sell diamond 1 3", "Carol sell diamond 1 3", "Alice buy diamond 2", "Alice sell diamond 2 3",
                "Bob buy diamond 1", "Carol buy diamond 1", "Bob sell diamond 1 3", "Alice buy diamond 1",
                "Alice /creditscore explain", "Bob /creditscore explain", "Carol /creditscore explain");
        // Alice traded evenly both ways with Bob and with Carol: all 4 edges are reciprocal, over the
        // default 0.80, when she buys from Bob again.
        assertTrue(out.contains("[Alice] 2) Event ledger net (credit_events): -1"), out);
        assertTrue(out.contains("[Bob] 2) Event ledger net (credit_events): -1"), out);
        // Carol is not a side of the final trade, so her net is unchanged.
        assertTrue(out.contains("[Carol] 2) Event ledger net (credit_events): +0"), out);
    }
}
