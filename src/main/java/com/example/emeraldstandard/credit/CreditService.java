/*
 * Keeps a credit score for each player in a local SQLite database. Each profile row holds an
 * admin-settable base score, a count of distinct active UTC days and the last computed score, and
 * an append-only event table records activity, trades, cancellation penalties and admin changes
 * with signed deltas. Write paths call ensure to create the profile, append an event, then call
 * recalc, which adds the sum of all deltas to the base, applies a maturity bonus from active days
 * and clamps the result into the configured range. Trade deltas shrink with recent trade volume
 * and with reliance on one counterparty, and flags reports 7-day risk metrics. init must run
 * first, and the public methods synchronize on this instance, which serialises use of the single
 * shared connection.
 */
package com.example.emeraldstandard.credit;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public final class CreditService implements AutoCloseable {

    /**
     * Built by summary: score is the freshly recalculated score and trend7d the net delta of the
     * last seven days. nextTierProgressPct runs from 0 to 100. baseScore and eventDeltaNet are the
     * two inputs that recalc adds before the maturity multiplier is applied.
     */
    public record Summary(int score, String tier, long trend7d, String trendLabel,
                          String nextTierLabel, double nextTierProgressPct,
                          int activeDays, double maturityMultiplier, int baseScore,
                          long eventDeltaNet) {}

    /**
     * activeFlags holds NONE when no risk flag fired, so it is never empty when built by flags;
     * metrics is a LinkedHashMap there, so it iterates in insertion order.
     */
    public record FlagSnapshot(List<String> activeFlags, Map<String, String> metrics) {}

    private final Plugin plugin;

    // config
    private final int defaultScore, minScore, maxScore;
    private final int maturityDaysStep;
    private final double maturityBonusPerStep;

    /**
     * When false, every trade gets multiplier 1 and flags raises no risk flags, though it still
     * reports the metrics.
     */
    private final boolean antiEnabled;
    /**
     * With anti-abuse on, trades below this notional earn no score; the default 5.0 dollars
     * becomes 500 cents.
     */
    private final long minNotionalCents;
    /**
     * Dollars per point of trade score: with 250, a 1,250 dollar trade has a base of 5 points.
     */
    private final int tradeScorePerDollarDivisor;
    /**
     * Trades inside this window halve the multiplier once every diminishingHalfEveryTrades trades,
     * applied smoothly: 25 prior trades with a half-life of 50 give 0.5^0.5, about 0.71.
     */
    private final int diminishingLookbackDays;
    private final int diminishingHalfEveryTrades;
    /**
     * A counterparty's share of lookback notional at or above this threshold applies
     * concentrationMultiplier; both values are clamped to 0..1.
     */
    private final double concentrationThreshold;
    private final double concentrationMultiplier;
    /**
     * Points subtracted per cancellation penalty event; a value of 0 turns penalties off.
     */
    private final int cancelPenaltyPoints;

    /**
     * Opened by init and shared by every method; markActivity switches its auto-commit mode during
     * its transaction.
     */
    private Connection conn;

    /**
     * Reads each tunable once. Divisors are floored at 1 and fractions clamped to 0..1, so the
     * later arithmetic never divides by zero or scales by more than one.
     */
    public CreditService(Plugin plugin, FileConfiguration c) {
        this.plugin = plugin;
        this.defaultScore = c.getInt("credit.defaultScore", 400);
        this.minScore = c.getInt("credit.minScore", 200);
        this.maxScore = c.getInt("credit.maxScore", 5000);

        this.maturityDaysStep = Math.max(1, c.getInt("credit.maturity.activityDaysStep", 10));
        // Config holds a percent and is stored as a fraction, so 10.0 becomes 0.10 per step.
        this.maturityBonusPerStep = Math.max(0.0, c.getDouble("credit.maturity.bonusPerStepPercent", 10.0) / 100.0);

        this.antiEnabled = c.getBoolean("credit.antiAbuse.enabled", true);
        // Math.round absorbs floating-point error: 0.29 dollars times 100 is just under 29 and
        // still becomes 29 cents.
        this.minNotionalCents = Math.max(0, Math.round(c.getDouble("credit.antiAbuse.minNotionalDollars", 5.0) * 100.0));
        this.tradeScorePerDollarDivisor = Math.max(1, c.getInt("credit.antiAbuse.tradeScorePerDollarDivisor", 250));
        this.diminishingLookbackDays = Math.max(1, c.getInt("credit.antiAbuse.diminishing.lookbackDays", 7));
        this.diminishingHalfEveryTrades = Math.max(1, c.getInt("credit.antiAbuse.diminishing.halfEveryTrades", 50));
        this.concentrationThreshold = Math.max(0.0, Math.min(1.0, c.getDouble("credit.antiAbuse.counterpartyConcentration.threshold", 0.60)));
        this.concentrationMultiplier = Math.max(0.0, Math.min(1.0, c.getDouble("credit.antiAbuse.counterpartyConcentration.multiplier", 0.25)));
        this.cancelPenaltyPoints = Math.max(0, c.getInt("credit.antiAbuse.cancellationAbuse.penaltyPoints", 1));
    }

    /**
     * Opens credit.db in the plugin data folder, creating the folder if needed, and creates both
     * tables and both indexes only where they are absent, so an existing database keeps its data.
     * It must run before any other method, since it sets the shared connection.
     */
    public void init() throws SQLException {
        File db = new File(plugin.getDataFolder(), "credit.db");
        db.getParentFile().mkdirs();
        conn = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
        try (Statement st = conn.createStatement()) {
            // Write-ahead logging lets reads proceed while a write is in progress.
            st.executeUpdate("PRAGMA journal_mode=WAL;");
            st.executeUpdate("""
                CREATE TABLE IF NOT EXISTS credit_profile (
                  uuid TEXT PRIMARY KEY,
                  base_score INTEGER NOT NULL DEFAULT 400,
                  current_score INTEGER NOT NULL DEFAULT 400,
                  active_days INTEGER NOT NULL DEFAULT 0,
                  last_active_day TEXT,
                  flags TEXT NOT NULL DEFAULT '',
                  created_at INTEGER NOT NULL,
                  updated_at INTEGER NOT NULL
                );
                """);
            st.executeUpdate("""
                CREATE TABLE IF NOT EXISTS credit_events (
                  id INTEGER PRIMARY KEY AUTOINCREMENT,
                  uuid TEXT NOT NULL,
                  event_type TEXT NOT NULL,
                  delta INTEGER NOT NULL DEFAULT 0,
                  reason TEXT NOT NULL DEFAULT '',
                  counterparty_uuid TEXT,
                  notional_cents INTEGER NOT NULL DEFAULT 0,
                  multiplier REAL NOT NULL DEFAULT 1.0,
                  metadata TEXT NOT NULL DEFAULT '',
                  created_at INTEGER NOT NULL
                );
                """);
            // Both indexes lead with uuid, matching the event queries here, which filter by player
            // and mostly by a lower bound on created_at.
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_credit_events_uuid_ts ON credit_events(uuid, created_at);");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_credit_events_counterparty ON credit_events(uuid, counterparty_uuid, created_at);");
        }
    }

    /**
     * Creates the profile with defaultScore as both base and current score, zero active days and
     * no flags. INSERT OR IGNORE leaves an existing row untouched, so calling this before each
     * read or write is idempotent. It does nothing for a null uuid or before init, and SQL errors
     * are only logged.
     */
    public synchronized void ensure(UUID uuid) {
        if (uuid == null || conn == null) return;
        long now = System.currentTimeMillis();
        try (PreparedStatement ps = conn.prepareStatement("""
            INSERT OR IGNORE INTO credit_profile(uuid,base_score,current_score,active_days,last_active_day,flags,created_at,updated_at)
            VALUES(?,?,?,?,?,?,?,?)
        """)) {
            ps.setString(1, uuid.toString());
            ps.setInt(2, defaultScore);
            ps.setInt(3, defaultScore);
            ps.setInt(4, 0);
            ps.setString(5, null);
            ps.setString(6, "");
            ps.setLong(7, now);
            ps.setLong(8, now);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("credit ensure failed: " + e.getMessage());
        }
    }

    /**
     * Counts at most one active day per UTC calendar day. Today's ISO date string is compared with
     * last_active_day, and only a change bumps active_days and appends a zero-delta ACTIVITY
     * event. The read and the update share one transaction that is rolled back on an SQLException.
     * The score is recalculated even when the day was already counted.
     */
    public synchronized void markActivity(UUID uuid, String source) {
        if (uuid == null) return;
        // ensure runs before auto-commit is switched off, so the profile insert commits on its
        // own.
        ensure(uuid);

        final LocalDate today = LocalDate.now(ZoneOffset.UTC);
        try {
            conn.setAutoCommit(false);
            String lastDay = null;
            int activeDays = 0;
            try (PreparedStatement ps = conn.prepareStatement("SELECT last_active_day, active_days FROM credit_profile WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        lastDay = rs.getString(1);
                        activeDays = rs.getInt(2);
                    }
                }
            }

            // lastDay is null for a new profile, so the first call always counts a day.
            if (!today.toString().equals(lastDay)) {
                try (PreparedStatement ps = conn.prepareStatement("UPDATE credit_profile SET active_days = ?, last_active_day = ?, updated_at = ? WHERE uuid = ?")) {
                    ps.setInt(1, activeDays + 1);
                    ps.setString(2, today.toString());
                    ps.setLong(3, System.currentTimeMillis());
                    ps.setString(4, uuid.toString());
                    ps.executeUpdate();
                }
                // insertEvent catches its own SQLException, so a failed event insert is only
                // logged and does not roll back the day count.
                insertEvent(uuid, "ACTIVITY", 0, source == null ? "activity" : source, null, 0L, 1.0, "");
            }

            conn.commit();
            // Auto-commit is restored before recalc, so recalc's updates commit immediately.
            conn.setAutoCommit(true);
            recalc(uuid);
        } catch (SQLException e) {
            plugin.getLogger().warning("markActivity failed: " + e.getMessage());
            try {
                conn.rollback();
                conn.setAutoCommit(true);
            } catch (SQLException ignored) {}
        }
    }

    /**
     * Order matters. Activity is marked first, then the delta and the multiplier are computed from
     * the TRADE events already stored, and only then is this trade's event appended, so a trade
     * never counts toward its own diminishing or concentration factors. Example with defaults: a
     * 1,250 dollar trade after 50 trades in the last 7 days, with no dominant counterparty, has
     * base 5, multiplier 0.5 and delta 2.
     */
    public synchronized void recordTrade(UUID uuid, UUID counterparty, long notionalCents, String reason) {
        if (uuid == null) return;
        ensure(uuid);
        markActivity(uuid, "trade");
        int delta = computeTradeDelta(uuid, counterparty, notionalCents);
        double multiplier = computeTradeMultiplier(uuid, counterparty, notionalCents);
        // Records whether anti-abuse was on when the delta was computed.
        String meta = "anti=" + antiEnabled;
        insertEvent(uuid, "TRADE", delta, reason == null ? "trade" : reason, counterparty, notionalCents, multiplier, meta);
        recalc(uuid);
    }

    /**
     * Appends an event whose delta is minus cancelPenaltyPoints, with the notional floored at
     * zero. Each such event also counts toward CANCEL_PENALTY totals in flags, which raises
     * CANCELLATION_ABUSE_RISK at ten within seven days.
     */
    public synchronized void recordCancellationPenalty(UUID uuid, String reason, long notionalCents) {
        if (uuid == null || cancelPenaltyPoints <= 0) return;
        ensure(uuid);
        insertEvent(uuid, "CANCEL_PENALTY", -cancelPenaltyPoints, reason == null ? "cancel_abuse_v1" : reason, null, Math.max(0, notionalCents), 1.0, "antiAbuseV1=true");
        recalc(uuid);
    }

    /**
     * Replaces base_score with the clamped value but keeps every event, so the score is still the
     * base plus the full event net, times the maturity multiplier. Setting 600 with a net of -50
     * and no maturity bonus yields 550. The ADMIN_SET event has delta 0, stores the value only in
     * metadata, and keeps admin in the counterparty column.
     */
    public synchronized void setScore(UUID target, int score, String reason, UUID admin) {
        ensure(target);
        int s = clamp(score, minScore, maxScore);
        try (PreparedStatement ps = conn.prepareStatement("UPDATE credit_profile SET base_score = ?, updated_at = ? WHERE uuid = ?")) {
            ps.setInt(1, s);
            ps.setLong(2, System.currentTimeMillis());
            ps.setString(3, target.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("credit setScore failed: " + e.getMessage());
        }
        insertEvent(target, "ADMIN_SET", 0, reason == null ? "admin set" : reason, admin, 0L, 1.0, "set=" + s);
        recalc(target);
    }

    /**
     * Unlike setScore, the change lives entirely in the event delta, so it also shows in trend7d
     * for seven days. admin is stored as the event's counterparty.
     */
    public synchronized void adjustScore(UUID target, int delta, String reason, UUID admin) {
        ensure(target);
        insertEvent(target, "ADMIN_ADJUST", delta, reason == null ? "admin adjust" : reason, admin, 0L, 1.0, "");
        recalc(target);
    }

    /**
     * raw = clamp(base + sum of all event deltas), then final = clamp(raw * (1 + floor(activeDays
     * / step) * bonus)), both rounded and clamped to minScore..maxScore. Example with defaults:
     * base 400, net +50 and 25 active days give raw 450, 2 steps, multiplier 1.2 and final 540.
     * Writes the score and the comma-joined current flags back to the profile and returns the
     * score. Read failures fall back to defaultScore, zero days and zero net.
     */
    public synchronized int recalc(UUID uuid) {
        ensure(uuid);
        int base = defaultScore;
        int activeDays = 0;
        try (PreparedStatement ps = conn.prepareStatement("SELECT base_score, active_days FROM credit_profile WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    base = rs.getInt(1);
                    activeDays = rs.getInt(2);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("credit recalc read profile failed: " + e.getMessage());
        }

        long net = 0;
        try (PreparedStatement ps = conn.prepareStatement("SELECT COALESCE(SUM(delta),0) FROM credit_events WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) net = rs.getLong(1);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("credit recalc sum failed: " + e.getMessage());
        }

        // Clamping raw first keeps a large negative net from going below minScore before the
        // multiplier scales it.
        int raw = clamp((int) Math.round(base + net), minScore, maxScore);
        int steps = Math.max(0, activeDays / maturityDaysStep);
        double mult = 1.0 + (steps * maturityBonusPerStep);
        int finalScore = clamp((int) Math.round(raw * mult), minScore, maxScore);

        // Flags are recomputed on every recalc, so the stored flags column reflects the 7-day
        // window as of the last score change.
        FlagSnapshot flags = flags(uuid);
        try (PreparedStatement ps = conn.prepareStatement("UPDATE credit_profile SET current_score = ?, flags = ?, updated_at = ? WHERE uuid = ?")) {
            ps.setInt(1, finalScore);
            ps.setString(2, String.join(",", flags.activeFlags()));
            ps.setLong(3, System.currentTimeMillis());
            ps.setString(4, uuid.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("credit recalc write failed: " + e.getMessage());
        }

        return finalScore;
    }

    /**
     * Rows whose uuid is not a valid UUID are skipped. The return value counts the parsed ids, not
     * the writes that succeeded.
     */
    public synchronized int recalcAll() {
        List<UUID> ids = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT uuid FROM credit_profile");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                try { ids.add(UUID.fromString(rs.getString(1))); } catch (Exception ignored) {}
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("credit recalcAll list failed: " + e.getMessage());
        }
        for (UUID id : ids) recalc(id);
        return ids.size();
    }

    /**
     * Recalculates first so that the score and tier are current, then builds the next tier's label
     * and the percent within the current band. Bands are fixed at 400, 600, 800 and 1000 to match
     * tierName, and the lowest band is measured from 200. Example: score 500 gives "Okay (+100
     * needed)" and 50%.
     */
    public synchronized Summary summary(UUID uuid) {
        ensure(uuid);
        int score = recalc(uuid);
        ProfileRow row = profileRow(uuid);
        long trend = trend7d(uuid);
        String tier = tierName(score);
        String nextTier;
        double progress;
        if (score >= 1000) {
            nextTier = "Great (max tier)";
            progress = 100.0;
        } else if (score < 400) {
            nextTier = progressLabel(score, 400, "Bad");
            progress = pct(score, 200, 400);
        } else if (score < 600) {
            nextTier = progressLabel(score, 600, "Okay");
            progress = pct(score, 400, 600);
        } else if (score < 800) {
            nextTier = progressLabel(score, 800, "Good");
            progress = pct(score, 600, 800);
        } else {
            nextTier = progressLabel(score, 1000, "Great");
            progress = pct(score, 800, 1000);
        }
        // Only the sign of the 7-day net sets the label; zero-delta ACTIVITY events leave it flat.
        String trendLabel = trend == 0 ? "flat" : trend > 0 ? "up" : "down";
        long net = eventNet(uuid);
        double mult = maturityMultiplier(row.activeDays);
        return new Summary(score, tier, trend, trendLabel, nextTier, progress, row.activeDays, mult, row.baseScore, net);
    }

    /**
     * Scans this player's events from the last seven days, counting CANCEL_PENALTY and TRADE rows
     * and summing non-negative trade notional, in total and per counterparty. The largest
     * single-counterparty share drives COUNTERPARTY_CONCENTRATED. Ten or more cancellations raise
     * CANCELLATION_ABUSE_RISK, and a nonzero weekly total below minNotionalCents raises
     * LOW_NOTIONAL_ACTIVITY. This window is always seven days and does not follow
     * diminishingLookbackDays.
     */
    public synchronized FlagSnapshot flags(UUID uuid) {
        ensure(uuid);
        Map<String, String> metrics = new LinkedHashMap<>();
        List<String> active = new ArrayList<>();
        long now = System.currentTimeMillis();
        long lookback = 7L * 24L * 60L * 60L * 1000L;

        int cancels7d = 0;
        long tradeCount7d = 0;
        long totalTradeNotional7d = 0;
        long sameCpNotional7d = 0;
        try (PreparedStatement ps = conn.prepareStatement("SELECT event_type, notional_cents, counterparty_uuid FROM credit_events WHERE uuid = ? AND created_at >= ?")) {
            ps.setString(1, uuid.toString());
            ps.setLong(2, now - lookback);
            try (ResultSet rs = ps.executeQuery()) {
                Map<String, Long> cpNotionals = new HashMap<>();
                while (rs.next()) {
                    String type = rs.getString(1);
                    long notional = rs.getLong(2);
                    String cp = rs.getString(3);
                    if ("CANCEL_PENALTY".equalsIgnoreCase(type)) cancels7d++;
                    if ("TRADE".equalsIgnoreCase(type)) {
                        tradeCount7d++;
                        totalTradeNotional7d += Math.max(0, notional);
                        // Trades without a counterparty add to the total but to no share, so they
                        // dilute concentration.
                        if (cp != null && !cp.isBlank()) {
                            cpNotionals.merge(cp, Math.max(0, notional), Long::sum);
                        }
                    }
                }
                for (long v : cpNotionals.values()) sameCpNotional7d = Math.max(sameCpNotional7d, v);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("credit flags failed: " + e.getMessage());
        }

        // Example: 600 dollars with one counterparty out of 1,000 dollars in total gives 0.60,
        // meeting the default threshold. No notional gives 0 instead of a division by zero.
        double concentration = totalTradeNotional7d <= 0 ? 0.0 : (sameCpNotional7d / (double) totalTradeNotional7d);
        metrics.put("cancels7d", String.valueOf(cancels7d));
        metrics.put("tradeCount7d", String.valueOf(tradeCount7d));
        metrics.put("tradeNotional7d", String.format(Locale.ROOT, "$%.2f", totalTradeNotional7d / 100.0));
        metrics.put("largestCounterpartyShare7d", String.format(Locale.ROOT, "%.1f%%", concentration * 100.0));

        if (antiEnabled && cancels7d >= 10) active.add("CANCELLATION_ABUSE_RISK");
        if (antiEnabled && concentration >= concentrationThreshold) active.add("COUNTERPARTY_CONCENTRATED");
        // Requires some trade notional, so a week without trades is not flagged as low activity.
        if (antiEnabled && totalTradeNotional7d > 0 && totalTradeNotional7d < minNotionalCents) active.add("LOW_NOTIONAL_ACTIVITY");
        if (active.isEmpty()) active.add("NONE");
        return new FlagSnapshot(active, metrics);
    }

    /**
     * One-line text form of summary, with a signed trend and progress to one decimal place, e.g.
     * "Score 500 (Bad), trend7d +12, next: Okay (+100 needed) [50.0%]".
     */
    public synchronized String scoreLine(UUID uuid) {
        Summary s = summary(uuid);
        return "Score " + s.score() + " (" + s.tier() + "), trend7d " + formatSigned(s.trend7d()) + ", next: " + s.nextTierLabel() + " [" + String.format(Locale.ROOT, "%.1f%%", s.nextTierProgressPct()) + "]";
    }

    private record ProfileRow(int baseScore, int currentScore, int activeDays, String flags) {}

    /**
     * Reads the stored profile without recalculating. A missing row or SQL error yields
     * defaultScore for both scores, zero days and empty flags, and a null flags column becomes
     * empty.
     */
    private ProfileRow profileRow(UUID uuid) {
        int base = defaultScore, current = defaultScore, active = 0; String flags = "";
        try (PreparedStatement ps = conn.prepareStatement("SELECT base_score, current_score, active_days, flags FROM credit_profile WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    base = rs.getInt(1);
                    current = rs.getInt(2);
                    active = rs.getInt(3);
                    flags = Optional.ofNullable(rs.getString(4)).orElse("");
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("credit profileRow failed: " + e.getMessage());
        }
        return new ProfileRow(base, current, active, flags);
    }

    /**
     * Net delta of the events created in the last seven days; it is zero when there are none or on
     * error.
     */
    private long trend7d(UUID uuid) {
        long cutoff = System.currentTimeMillis() - (7L * 24L * 60L * 60L * 1000L);
        try (PreparedStatement ps = conn.prepareStatement("SELECT COALESCE(SUM(delta),0) FROM credit_events WHERE uuid = ? AND created_at >= ?")) {
            ps.setString(1, uuid.toString());
            ps.setLong(2, cutoff);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getLong(1);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("credit trend7d failed: " + e.getMessage());
        }
        return 0;
    }

    /**
     * The same lifetime sum of deltas that recalc adds to the base score.
     */
    private long eventNet(UUID uuid) {
        try (PreparedStatement ps = conn.prepareStatement("SELECT COALESCE(SUM(delta),0) FROM credit_events WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getLong(1);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("credit eventNet failed: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Appends one event stamped with the current time. A null type becomes UNKNOWN, a null reason
     * or metadata becomes empty, and a negative notional is stored as zero; the delta is stored as
     * given. SQL errors are logged, not thrown.
     */
    private void insertEvent(UUID uuid, String type, int delta, String reason, UUID counterparty, long notional, double multiplier, String metadata) {
        if (uuid == null) return;
        ensure(uuid);
        try (PreparedStatement ps = conn.prepareStatement("""
            INSERT INTO credit_events(uuid,event_type,delta,reason,counterparty_uuid,notional_cents,multiplier,metadata,created_at)
            VALUES(?,?,?,?,?,?,?,?,?)
        """)) {
            ps.setString(1, uuid.toString());
            ps.setString(2, type == null ? "UNKNOWN" : type);
            ps.setInt(3, delta);
            ps.setString(4, reason == null ? "" : reason);
            ps.setString(5, counterparty == null ? null : counterparty.toString());
            ps.setLong(6, Math.max(0, notional));
            ps.setDouble(7, multiplier);
            ps.setString(8, metadata == null ? "" : metadata);
            ps.setLong(9, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("credit insertEvent failed: " + e.getMessage());
        }
    }

    /**
     * Whole dollars per divisor give the base, raised to at least 1 so that any trade with a
     * nonzero multiplier earns something, then scaled by the multiplier and floored. The small
     * epsilon stops a product that lands just under a whole number through floating-point error
     * from losing a point. A zero multiplier, as for a trade below the minimum notional, yields 0.
     */
    private int computeTradeDelta(UUID uuid, UUID counterparty, long notionalCents) {
        double mult = computeTradeMultiplier(uuid, counterparty, notionalCents);
        if (mult <= 0) return 0;
        double dollars = Math.max(0.0, notionalCents / 100.0);
        int base = (int) Math.floor(dollars / Math.max(1, tradeScorePerDollarDivisor));
        if (base <= 0) base = 1;
        int delta = (int) Math.floor((base * mult) + 0.00001);
        return Math.max(0, delta);
    }

    /**
     * Returns 1 when anti-abuse is off and 0 below the minimum notional. Otherwise it returns
     * 0.5^(priorTrades / halfEveryTrades) over the player's TRADE events in the lookback, times
     * concentrationMultiplier when this counterparty's share of that notional meets the threshold.
     * Example with defaults: 100 prior trades give 0.25, and a 70% share with this counterparty
     * cuts that to 0.0625. The result is clamped to 0..1.
     */
    private double computeTradeMultiplier(UUID uuid, UUID counterparty, long notionalCents) {
        if (!antiEnabled) return 1.0;
        if (notionalCents < minNotionalCents) return 0.0;

        long now = System.currentTimeMillis();
        // The long literals make the multiplication run in long, so the millisecond span cannot
        // overflow an int.
        long cutoff = now - (diminishingLookbackDays * 24L * 60L * 60L * 1000L);
        int tradeCount = 0;
        long totalNotional = 0;
        long sameCounterparty = 0;

        try (PreparedStatement ps = conn.prepareStatement("SELECT notional_cents, counterparty_uuid FROM credit_events WHERE uuid = ? AND event_type = 'TRADE' AND created_at >= ?")) {
            ps.setString(1, uuid.toString());
            ps.setLong(2, cutoff);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    tradeCount++;
                    long n = Math.max(0, rs.getLong(1));
                    totalNotional += n;
                    String cp = rs.getString(2);
                    if (counterparty != null && cp != null && cp.equals(counterparty.toString())) {
                        sameCounterparty += n;
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("credit multiplier query failed: " + e.getMessage());
        }

        double diminishing = Math.pow(0.5, tradeCount / (double) Math.max(1, diminishingHalfEveryTrades));
        double conc = 1.0;
        // With no counterparty, or no prior notional, the concentration factor stays 1.
        if (counterparty != null && totalNotional > 0) {
            double share = sameCounterparty / (double) totalNotional;
            if (share >= concentrationThreshold) conc = concentrationMultiplier;
        }
        double out = diminishing * conc;
        return Math.max(0.0, Math.min(1.0, out));
    }

    /**
     * Bands: below 400 is Terrible, then Bad from 400, Okay from 600, Good from 800 and Great from
     * 1000; summary's next-tier labels use the same bounds.
     */
    public static String tierName(int score) {
        if (score >= 1000) return "Great";
        if (score >= 800) return "Good";
        if (score >= 600) return "Okay";
        if (score >= 400) return "Bad";
        return "Terrible";
    }

    /**
     * Same maturity formula as recalc: 25 days with step 10 and a 10% bonus is 2 steps and 1.2.
     */
    public double maturityMultiplier(int activeDays) {
        int steps = Math.max(0, activeDays / maturityDaysStep);
        return 1.0 + (steps * maturityBonusPerStep);
    }

    /**
     * Pins v into lo..hi; with the defaults, 5200 becomes 5000 and 150 becomes 200.
     */
    private static int clamp(int v, int lo, int hi) {
        if (v < lo) return lo;
        return Math.min(v, hi);
    }

    /**
     * Percent of the way from the lower bound to the upper one, kept within 0..100, so a score of
     * 150 in the 200..400 band reads 0. An empty or inverted range counts as complete.
     */
    private static double pct(int score, int from, int to) {
        if (to <= from) return 100.0;
        double p = ((score - from) * 100.0) / (to - from);
        return Math.max(0.0, Math.min(100.0, p));
    }

    /**
     * remain is floored at zero, so the label never shows a negative amount.
     */
    private static String progressLabel(int score, int nextTierThreshold, String nextTierName) {
        int remain = Math.max(0, nextTierThreshold - score);
        return nextTierName + " (+" + remain + " needed)";
    }

    /**
     * Negative values already carry a minus sign, and zero prints without a sign.
     */
    private static String formatSigned(long v) {
        if (v > 0) return "+" + v;
        return String.valueOf(v);
    }

    /**
     * Uses the server's known name for the UUID, or the first eight characters of the UUID string
     * when no name is known.
     */
    public static String playerName(UUID id) {
        if (id == null) return "unknown";
        OfflinePlayer p = Bukkit.getOfflinePlayer(id);
        String n = p == null ? null : p.getName();
        return n == null ? id.toString().substring(0, 8) : n;
    }

    /**
     * Closes the connection only if it is open, so a second call does nothing; close errors are
     * ignored.
     */
    @Override
    public void close() {
        try {
            if (conn != null && !conn.isClosed()) conn.close();
        } catch (SQLException ignored) {}
    }
}
