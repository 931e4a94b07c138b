/*
 * Holds one SQLite connection, opened by init, with a single balances table keyed by UUID string.
 * A player has no row until the first deposit, and a missing row reads as a balance of 0. All
 * database methods synchronize on the service, and withdraw checks and subtracts in one
 * conditional UPDATE, so a balance never drops below zero through it. Errors are logged, not
 * thrown.
 */
package com.example.emeraldstandard.economy;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Bank balances in whole cents per UUID, kept in economy.db. Emeralds are backed at the fixed
 * economy.emeraldPriceDollars.
 */
public final class EconomyService implements AutoCloseable {
    private final Plugin plugin;
    private final long emeraldPriceCents;

    private Connection conn;

    public EconomyService(Plugin plugin, FileConfiguration cfg) {
        this.plugin = plugin;
        // Dollars are turned into whole cents with rounding, so 25 gives 2500 and 0.125 gives 13;
        // a negative setting becomes 0.
        this.emeraldPriceCents = Math.max(0L, Math.round(cfg.getDouble("economy.emeraldPriceDollars", 25) * 100.0));
    }

    public void init() throws SQLException {
        File dbFile = new File(plugin.getDataFolder(), "economy.db");
        dbFile.getParentFile().mkdirs();
        conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
        try (Statement st = conn.createStatement()) {
            st.executeUpdate("PRAGMA journal_mode=WAL;");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS balances (uuid TEXT PRIMARY KEY, cents INTEGER NOT NULL);");
        }
    }

    public long emeraldPriceCents() {
        return emeraldPriceCents;
    }

    public String emeraldRateDescription() {
        // With the default price this reads "1 emerald = $25.00 (fixed)".
        return String.format(Locale.ROOT, "1 emerald = $%.2f (fixed)", emeraldPriceCents / 100.0);
    }

    public synchronized long getBalanceCents(UUID player) {
        try (PreparedStatement ps = conn.prepareStatement("SELECT cents FROM balances WHERE uuid = ?")) {
            ps.setString(1, player.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // A missing row and a failed query both return 0, so callers cannot tell them
                // apart.
                return rs.next() ? rs.getLong(1) : 0L;
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("getBalance failed: " + e.getMessage());
            return 0L;
        }
    }

    /**
     * Zero and negative amounts change nothing.
     */
    public synchronized void deposit(UUID player, long cents) {
        // A null player is ignored as well, as a company bank account is only a UUID with no row
        // until its first deposit.
        if (player == null || cents <= 0) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO balances(uuid,cents) VALUES(?,?) ON CONFLICT(uuid) DO UPDATE SET cents = cents + excluded.cents")) {
            ps.setString(1, player.toString());
            ps.setLong(2, cents);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("deposit failed: " + e.getMessage());
        }
    }

    /**
     * False, with nothing changed, when the balance is short or the amount is negative.
     */
    public synchronized boolean withdraw(UUID player, long cents) {
        if (player == null || cents < 0) return false;
        // A zero withdrawal succeeds without touching the database, even for a UUID with no row.
        if (cents == 0) return true;
        // The check and the subtraction are one statement: a balance of 3000 cents with 5000 asked
        // matches no row, so 0 rows change and false is returned.
        try (PreparedStatement ps = conn.prepareStatement("UPDATE balances SET cents = cents - ? WHERE uuid = ? AND cents >= ?")) {
            ps.setLong(1, cents);
            ps.setString(2, player.toString());
            ps.setLong(3, cents);
            return ps.executeUpdate() == 1;
        } catch (SQLException e) {
            plugin.getLogger().warning("withdraw failed: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void close() {
        // Safe to call when init never ran, since conn is then still null.
        try { if (conn != null && !conn.isClosed()) conn.close(); } catch (SQLException ignored) {}
    }
}
