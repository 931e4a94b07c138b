/*
 * Screens trades between two players for rate abuse, price anomalies and wash-trading patterns,
 * and records what it sees in SQLite. Before a trade, preTradeCheck returns a block message or
 * null; after the trade, noteExecutedTrade advances the per-player minute counters, sets the
 * pair/item cooldown and inserts a trade edge. isWashSuspicious later reads those edges back. The
 * two maps are touched only from the synchronized public methods. init must run first to open the
 * database: until it does, logging, edge inserts and the wash check are skipped without error.
 * close releases the connection.
 */
package com.example.emeraldstandard.abuse;

import com.example.emeraldstandard.credit.CreditService;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public final class AntiAbuseService implements AutoCloseable {

    /**
     * Length of each per-player rate window, and also the smallest wash lookback allowed.
     */
    private static final long MINUTE_MS = 60_000L;

    private final Plugin plugin;
    private final CreditService credit;

    /**
     * When false, init opens no database, preTradeCheck always allows the trade, and the recording
     * methods return at once.
     */
    private final boolean enabled;

    // Velocity / cooldown gates
    private final int minSecondsBetweenTradesSamePairItem;
    /**
     * Clamped to at least 1. Only executed trades raise the count, so with the default of 30 a
     * player's thirty-first trade in one window is refused by preTradeCheck.
     */
    private final int maxTradesPerMinutePerPlayer;

    // Price anomaly detection (soft signal; optional hard block)
    private final double anomalyDeviationPct;
    /**
     * Only decides whether an anomaly blocks the trade; the logging and score penalties happen
     * either way.
     */
    private final boolean anomalyBlock;

    // Wash trading graph heuristics
    private final int washUniqueCounterpartyThreshold;
    /**
     * Clamped into the range 0 to 1, because it is compared with a share of edges.
     */
    private final double washReciprocalRatioThreshold;
    /**
     * Seconds are converted to milliseconds with a one-minute floor, so the default 86400 gives
     * 86,400,000 ms.
     */
    private final long washLookbackMillis;

    /**
     * Stays null when the service is disabled or init was never called; every database path checks
     * for that.
     */
    private Connection conn;

    // In-memory runtime counters (resets on restart; DB still stores events)
    private final Map<String, Long> pairItemCooldownUntil = new HashMap<>(); // key=min(a,b)|max(a,b)|mat
    /**
     * Holds one fixed one-minute window per player, restarted by the first check or bump after the
     * previous window has run out.
     */
    private final Map<UUID, WindowCounter> perPlayerMinuteCounter = new HashMap<>();

    /**
     * A windowStartMs of 0 means no window has started yet.
     */
    private static final class WindowCounter {
        long windowStartMs;
        int count;
    }

    /**
     * Reads configuration with defaults and clamps each value. It does no I/O; the database is
     * opened later by init.
     */
    public AntiAbuseService(Plugin plugin, CreditService credit, FileConfiguration cfg) {
        this.plugin = plugin;
        this.credit = credit;

        this.enabled = cfg.getBoolean("antiAbuseV2.enabled", true);

        // A value of 0 sets each cooldown to expire at the moment it is set, so the pair/item gate
        // never blocks.
        this.minSecondsBetweenTradesSamePairItem =
                Math.max(0, cfg.getInt("antiAbuseV2.velocity.samePairItemCooldownSeconds", 5));
        this.maxTradesPerMinutePerPlayer =
                Math.max(1, cfg.getInt("antiAbuseV2.velocity.maxTradesPerMinutePerPlayer", 30));

        this.anomalyDeviationPct =
                Math.max(0.0, cfg.getDouble("antiAbuseV2.priceAnomaly.deviationPercent", 150.0));
        this.anomalyBlock =
                cfg.getBoolean("antiAbuseV2.priceAnomaly.blockTrades", false);

        this.washUniqueCounterpartyThreshold =
                Math.max(2, cfg.getInt("antiAbuseV2.washGraph.uniqueCounterpartyThreshold", 4));
        this.washReciprocalRatioThreshold =
                Math.max(0.0, Math.min(1.0, cfg.getDouble("antiAbuseV2.washGraph.reciprocalRatioThreshold", 0.80)));
        this.washLookbackMillis =
                Math.max(MINUTE_MS, cfg.getLong("antiAbuseV2.washGraph.lookbackSeconds", 86400) * 1000L);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void init() throws SQLException {
        if (!enabled) return;

        // The parent folder is created first because the SQLite driver will not create missing
        // directories.
        File f = new File(plugin.getDataFolder(), "abuse.db");
        //noinspection ResultOfMethodCallIgnored
        f.getParentFile().mkdirs();
        // Needs the SQLite JDBC driver on the classpath. Failures propagate to the caller, and
        // conn is left null.
        this.conn = DriverManager.getConnection("jdbc:sqlite:" + f.getAbsolutePath());

        try (Statement st = conn.createStatement()) {
            // Write-ahead logging lets reads and inserts on this file overlap.
            st.executeUpdate("PRAGMA journal_mode=WAL;");

            // Each row is one executed trade, stored as a directed edge from a_uuid to b_uuid.
            st.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS trade_edges (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "ts INTEGER NOT NULL, " +
                            "a_uuid TEXT NOT NULL, " +
                            "b_uuid TEXT NOT NULL, " +
                            "material TEXT NOT NULL, " +
                            "notional_cents INTEGER NOT NULL, " +
                            "price_cents INTEGER NOT NULL, " +
                            "source TEXT NOT NULL DEFAULT ''" +
                            ");"
            );
            // These indexes back the time-bounded queries in isWashSuspicious, which filter by
            // either party and by ts.
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_trade_edges_ts ON trade_edges(ts);");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_trade_edges_a_ts ON trade_edges(a_uuid, ts);");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_trade_edges_b_ts ON trade_edges(b_uuid, ts);");

            // The uuid column is nullable because logAbuse stores null when a party is missing.
            st.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS abuse_events (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "ts INTEGER NOT NULL, " +
                            "uuid TEXT, " +
                            "kind TEXT NOT NULL, " +
                            "severity INTEGER NOT NULL DEFAULT 0, " +
                            "details TEXT NOT NULL DEFAULT ''" +
                            ");"
            );
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_abuse_events_uuid_ts ON abuse_events(uuid, ts);");
        }
    }

    /**
     * Pre-trade checks. Returns null if allowed, or an error message if blocked.
     */
    public synchronized String preTradeCheck(
            UUID a,
            UUID b,
            Material material,
            long notionalCents,
            long execPriceCents,
            Long refPriceCents,
            String source
    ) {
        // The velocity checks below only roll an expired window forward. They never count this
        // attempt; only noteExecutedTrade does.
        if (!enabled) return null;

        long now = System.currentTimeMillis();

        if (a != null && velocityExceeded(a, now)) {
            return "Trade throttled (velocity cooldown).";
        }
        if (b != null && velocityExceeded(b, now)) {
            return "Counterparty trade throttled (velocity cooldown).";
        }

        // The key does not depend on party order, so A buying from B and B buying from A share one
        // cooldown per material.
        String pairKey = pairKey(a, b, material);
        long until = pairItemCooldownUntil.getOrDefault(pairKey, 0L);
        if (now < until) {
            return "Trade throttled (same pair/item cooldown).";
        }

        // Price anomaly check (if we have any reference price)
        if (refPriceCents != null && refPriceCents > 0 && execPriceCents > 0) {
            // The deviation is measured against the reference price. Reference 100 with execution
            // 250 gives 150%, which meets the default threshold; execution 40 gives 60% and
            // passes.
            double dev = (Math.abs(execPriceCents - refPriceCents) * 100.0) / refPriceCents;
            if (dev >= anomalyDeviationPct) {
                // Logged once per party; a null party still produces a row with a null uuid.
                logAbuse(a, "PRICE_ANOMALY", 2, "dev=" + String.format(Locale.ROOT, "%.2f", dev) + "% src=" + source + " mat=" + (material == null ? "?" : material.name()));
                logAbuse(b, "PRICE_ANOMALY", 2, "dev=" + String.format(Locale.ROOT, "%.2f", dev) + "% src=" + source + " mat=" + (material == null ? "?" : material.name()));

                // Soft penalty
                try { if (credit != null && a != null) credit.adjustScore(a, -1, "price_anomaly", null); } catch (Exception ignored) {}
                // Errors from the credit service are swallowed so that a scoring failure cannot
                // stop the check.
                try { if (credit != null && b != null) credit.adjustScore(b, -1, "price_anomaly", null); } catch (Exception ignored) {}

                // With blocking off, an anomalous trade carries on to the wash check and can still
                // be allowed.
                if (anomalyBlock) {
                    return "Trade blocked by price anomaly detection.";
                }
            }
        }

        // Wash-trading graph heuristics (very conservative: penalty-only, no hard block)
        if (isWashSuspicious(a) || isWashSuspicious(b)) {
            // Both parties are logged and penalised when either one alone looks suspicious. The
            // check needs the database, so nothing is flagged before init.
            logAbuse(a, "WASH_GRAPH_RISK", 1, "source=" + source);
            logAbuse(b, "WASH_GRAPH_RISK", 1, "source=" + source);
            try { if (credit != null && a != null) credit.adjustScore(a, -1, "wash_graph_risk", null); } catch (Exception ignored) {}
            try { if (credit != null && b != null) credit.adjustScore(b, -1, "wash_graph_risk", null); } catch (Exception ignored) {}
        }

        // Reaching here means the trade is allowed, even if penalties were applied above.
        return null;
    }

    public synchronized void noteExecutedTrade(
            UUID a,
            UUID b,
            Material material,
            long notionalCents,
            long execPriceCents,
            String source
    ) {
        if (!enabled) return;

        // Counters and the cooldown are updated before any database work, so they apply even when
        // the insert is skipped or fails.
        long now = System.currentTimeMillis();
        // Update counters
        bumpCounter(a, now);
        bumpCounter(b, now);

        // Update cooldown
        pairItemCooldownUntil.put(pairKey(a, b, material), now + (minSecondsBetweenTradesSamePairItem * 1000L));

        // The in-memory gates still work without the database; only the edge row needs it and all
        // three identifiers.
        if (conn == null) return;
        if (a == null || b == null || material == null) return;

        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO trade_edges(ts,a_uuid,b_uuid,material,notional_cents,price_cents,source) VALUES(?,?,?,?,?,?,?)"
        )) {
            ps.setLong(1, now);
            ps.setString(2, a.toString());
            ps.setString(3, b.toString());
            ps.setString(4, material.name());
            // Negative amounts are stored as 0.
            ps.setLong(5, Math.max(0, notionalCents));
            ps.setLong(6, Math.max(0, execPriceCents));
            ps.setString(7, source == null ? "" : source);
            ps.executeUpdate();
        } catch (SQLException e) {
            // A failed insert is only logged; the trade itself has already happened.
            plugin.getLogger().warning("antiabuse trade_edges insert failed: " + e.getMessage());
        }
    }

    /**
     * Records a cancellation as a severity-0 event; a null source is written as an empty string.
     */
    public synchronized void noteCancel(UUID who, String source, long notionalCents) {
        if (!enabled) return;
        logAbuse(who, "CANCEL", 0, (source == null ? "" : source) + " notional=" + notionalCents);
    }

    /**
     * Returns true once the current window has reached the limit. For example, with a limit of 30
     * and 30 trades bumped within the last 60,000 ms it returns true; at 60,000 ms after the
     * window start the counter resets and it returns false.
     */
    private boolean velocityExceeded(UUID who, long now) {
        if (who == null) return false;
        WindowCounter wc = perPlayerMinuteCounter.computeIfAbsent(who, k -> new WindowCounter());
        // A fresh counter has windowStartMs 0, so this branch also starts its first window.
        if (wc.windowStartMs <= 0 || (now - wc.windowStartMs) >= MINUTE_MS) {
            wc.windowStartMs = now;
            wc.count = 0;
        }
        return wc.count >= maxTradesPerMinutePerPlayer;
    }

    /**
     * Uses the same window roll-over as velocityExceeded, so a check followed by a bump always see
     * the same window.
     */
    private void bumpCounter(UUID who, long now) {
        if (who == null) return;
        WindowCounter wc = perPlayerMinuteCounter.computeIfAbsent(who, k -> new WindowCounter());
        if (wc.windowStartMs <= 0 || (now - wc.windowStartMs) >= MINUTE_MS) {
            wc.windowStartMs = now;
            wc.count = 0;
        }
        wc.count++;
    }

    /**
     * Builds the player's trade graph over the lookback period and flags it when the player has
     * enough distinct counterparties and most edges are matched by trades in the opposite
     * direction.
     */
    private boolean isWashSuspicious(UUID who) {
        if (who == null || conn == null) return false;
        long cutoff = System.currentTimeMillis() - washLookbackMillis;

        // Pull recent edges involving the player.
        Map<String, Integer> outEdges = new HashMap<>();
        Map<String, Integer> inEdges = new HashMap<>();
        int total = 0;

        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT a_uuid,b_uuid FROM trade_edges WHERE ts >= ? AND (a_uuid=? OR b_uuid=?)")) {
            ps.setLong(1, cutoff);
            ps.setString(2, who.toString());
            ps.setString(3, who.toString());

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String a = rs.getString(1);
                    String b = rs.getString(2);
                    // A row where the player is on both sides counts in both maps but raises total
                    // only once.
                    if (who.toString().equals(a)) outEdges.merge(b, 1, Integer::sum);
                    if (who.toString().equals(b)) inEdges.merge(a, 1, Integer::sum);
                    total++;
                }
            }
        } catch (SQLException e) {
            // A query failure is treated as not suspicious.
            return false;
        }

        if (total <= 0) return false;
        // Uses the larger of the two counterparty counts, not their union. With the default
        // threshold of 4, a player who sold to 4 others qualifies even if they bought from none.
        int unique = Math.max(outEdges.size(), inEdges.size());
        if (unique < washUniqueCounterpartyThreshold) return false;

        // Reciprocal ratio: share of edges where both directions exist.
        int reciprocal = 0;
        for (String cp : outEdges.keySet()) {
            if (inEdges.containsKey(cp)) {
                // Only the balanced part of each pair counts, once for each direction. For example,
                // out {X:3, Y:1}, in {X:2} and total 6 give reciprocal 4 and a ratio of about 0.67.
                reciprocal += 2 * Math.min(outEdges.get(cp), inEdges.get(cp));
            }
        }
        // The ratio is computed over all of the player's rows in the window, including
        // one-directional ones.
        double ratio = (double) reciprocal / Math.max(1, total);
        return ratio >= washReciprocalRatioThreshold;
    }

    /**
     * Insert errors are dropped silently, so a failed log never affects the trade path.
     */
    private void logAbuse(UUID who, String kind, int severity, String details) {
        if (!enabled || conn == null) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO abuse_events(ts,uuid,kind,severity,details) VALUES(?,?,?,?,?)")) {
            ps.setLong(1, System.currentTimeMillis());
            ps.setString(2, who == null ? null : who.toString());
            ps.setString(3, kind == null ? "UNKNOWN" : kind);
            ps.setInt(4, severity);
            ps.setString(5, details == null ? "" : details);
            ps.executeUpdate();
        } catch (SQLException ignored) {}
    }

    /**
     * Sorts the two identifier strings so both orders give the same key; missing parties become
     * "null" and a missing material becomes "?".
     */
    private static String pairKey(UUID a, UUID b, Material m) {
        String s1 = a == null ? "null" : a.toString();
        String s2 = b == null ? "null" : b.toString();
        if (s1.compareTo(s2) > 0) {
            String t = s1; s1 = s2; s2 = t;
        }
        return s1 + "|" + s2 + "|" + (m == null ? "?" : m.name());
    }

    @Override
    public void close() {
        // Safe to call when init never ran, because conn is then null.
        try { if (conn != null && !conn.isClosed()) conn.close(); } catch (SQLException ignored) {}
    }
}
