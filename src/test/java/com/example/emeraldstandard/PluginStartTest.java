/*
 * Starts the plugin on a temporary data folder that already holds a one-key config.yml. It then
 * checks the written defaults and the database files, checks that a joined player's commands
 * respond, and checks that stopping leaves no write-ahead logs.
 */
package com.example.emeraldstandard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class PluginStartTest {
    @TempDir
    File dir;

    @Test
    void enableWritesDefaultsOpensServicesAndRegistersCommands() throws Exception {
        File data = new File(dir, "plugins/EmeraldStandard");
        data.mkdirs();
        // The file is written before start, so the plugin has to merge its defaults into an
        // existing file instead of creating a fresh one.
        Files.writeString(new File(data, "config.yml").toPath(), "economy:\n  emeraldPriceDollars: 30\n");
        StandInServer server = StandInServer.start(EmeraldStandardPlugin.class, dir);
        try {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(new File(data, "config.yml"));
            // A value already in the file is kept; every missing default is written beside it.
            assertEquals(30, cfg.getInt("economy.emeraldPriceDollars"));
            assertEquals(6, cfg.getInt("configVersion"));
            assertEquals(25.0, cfg.getDouble("economy.backing.basket.components.USD"));
            assertEquals(0.8, cfg.getDouble("credit.effects.tiers.great.buyTaxMultiplier"));
            assertEquals(1.0, cfg.getDouble("credit.effects.tiers.okay.listingFeeMultiplier"));
            assertTrue(cfg.isConfigurationSection("market.fees.items"));
            assertEquals(0.5, cfg.getDouble("loans.collateral.defaultCollateralRatio"));
            // Each name below must exist as a file in the data folder once start has returned.
            for (String db : new String[]{"economy.db", "credit.db", "abuse.db", "market.db", "store.db", "companies.db", "loans.db"}) {
                assertTrue(new File(data, db).exists(), db);
            }
            server.run("join Alice");
            for (String cmd : new String[]{"balance", "bank", "creditscore", "home list", "market explain", "company", "loan"}) {
                String out = server.run("Alice /" + cmd);
                // Output that contains "Unknown command" or the word "error" fails the check, and
                // the message names the command and shows its output.
                assertFalse(out.contains("Unknown command") || out.contains("error"), cmd + ": " + out);
            }
            // A player who has just joined has a zero balance.
            assertTrue(server.run("Alice /balance").contains("[Alice] Balance: $0.00"));
        } finally {
            // The server is stopped in finally, so a failed assertion still shuts it down, and it
            // is stopped before the write-ahead log checks, which need the databases closed.
            server.stop();
        }
        // Closing the last connection checkpoints and removes each write-ahead log.
        assertFalse(new File(data, "market.db-wal").exists());
        assertFalse(new File(data, "credit.db-wal").exists());
    }
}
