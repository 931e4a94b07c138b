/*
 * Sets a 10% buy tax, a $1 listing fee and caps of 2 orders and 2 listings. Alice's score is set
 * to 1200 while Bob keeps his own. The test then checks both tier refusals and both final
 * balances, which show exactly which fees and taxes were charged.
 */
package com.example.emeraldstandard.credit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.EmeraldStandardPlugin;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Tier multipliers on taxes, listing fees and limits, through real orders and listings. */
class CreditPolicyServiceTest {
    @TempDir
    File dir;

    @Test
    void tiersScaleFeesTaxesAndLimits() throws Exception {
        File cfg = new File(dir, "plugins/EmeraldStandard/config.yml");
        cfg.getParentFile().mkdirs();
        Files.writeString(cfg.toPath(), "antiAbuseV2:\n  velocity:\n    samePairItemCooldownSeconds: 0\n"
                + "store:\n  maxListingsPerPlayer: 2\n"
                + "market:\n  maxOpenOrdersPerPlayer: 2\n  fees:\n    defaults:\n      buyTaxPercent: 10\n      listingFeeDollars: 1\n");
        StandInServer server = StandInServer.start(EmeraldStandardPlugin.class, dir);
        try {
            StringBuilder out = new StringBuilder();
            // Both players deposit 4 emeralds, which the final balances count as $100 each.
            for (String line : new String[]{"join Alice", "join Bob", "give Alice EMERALD 4", "Alice /bank deposit 4",
                    "give Bob EMERALD 4", "Bob /bank deposit 4", "give Bob DIAMOND 5", "/creditscore set Alice 1200",
                    // Bob is Bad (400): listing fee x1.20, and 2 x 0.75 open orders floor to 1.
                    "Bob /market", "click Bob 22", "chat Bob diamond 1 10", "Bob /market", "click Bob 22", "chat Bob diamond 1 10",
                    // Alice is Great (1200): buy tax 10% x 0.80 on the $10 fill.
                    "Alice /market", "click Alice 19", "chat Alice diamond 1",
                    "hand Bob DIAMOND 1", "Bob /market", "click Bob 32", "click Bob 48", "chat Bob 5",
                    "hand Bob DIAMOND 1", "Bob /market", "click Bob 32", "click Bob 48", "chat Bob 5",
                    "Alice /balance", "Bob /balance"}) {
                out.append(server.run(line));
            }
            String s = out.toString();
            // The second order is refused with no fee taken, since Bob's balance counts only one
            // $1.20 order fee.
            assertTrue(s.contains("[Bob] Too many open orders."), s);
            // The second store listing is refused, and its fee is likewise absent from Bob's
            // balance.
            assertTrue(s.contains("[Bob] You have too many active listings for your credit tier."), s);
            // $100 - $10 fill - $0.80 tax (10% x 0.80 = 8% of $10) = $89.20.
            assertTrue(s.contains("[Alice] Balance: $89.20"), s);
            // $100 - $1.20 order listing fee + $10 sale - $1.20 store listing fee.
            assertTrue(s.contains("[Bob] Balance: $107.60"), s);
        } finally {
            // The server is stopped in finally, so a failed assertion still shuts it down.
            server.stop();
        }
    }
}
