/*
 * Keeps a game treasury and a SQLite ledger of its income, expenses and minting. The money lives
 * either in an external economy account, when a UUID is given, or in an internal balance stored as
 * text in a SQLite state table. The constructor only reads config, and init must run before the
 * ledger or the internal balance work. Until then, or when disabled, reads give 0, balance writes
 * fail and ledger rows are skipped. Credits, debits and payouts move money, record methods append
 * signed ledger rows, minting checks caps summed from the ledger, and snapshot reports seven-day
 * totals.
 */
package com.example.emeraldstandard.treasury;

import com.example.emeraldstandard.economy.EconomyService;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Treasury system (funded by fees/taxes) + optional minting.
 *
 * - Treasury keeps a reserve amount configured by treasury.reserve.dollars; spendable liquidity is balance minus reserve.
 */
public final class TreasuryService implements AutoCloseable {

    /**
     * Immutable report: the 7d fields sum ledger rows of one kind from the last seven days, and
     * spendable is balance minus reserve floored at 0. When disabled, every number is 0.
     */
    public record Snapshot(
            boolean enabled,
            UUID treasuryAccount,
            long treasuryBalanceCents,
            long reserveCents,
            long incomeFees7d,
            long incomeTaxes7d,
            long incomeLoanInterest7d,
            long minted7d,
            long spendableCents
    ) {}

    private final Plugin plugin;
    private final EconomyService economy;
    private final UUID treasuryAccount;
    private final boolean enabled;
    /**
     * Parsed from dollars, rounded to cents and floored at 0, so 12.50 gives 1250. It only lowers
     * the reported spendable liquidity; debits do not check it.
     */
    private final long reserveCents;

    // minting
    private final boolean mintingEnabled;
    /**
     * A cap of 0, the default, switches that check off, since mintToTreasury tests each cap only
     * when it is above 0.
     */
    private final long mintingMaxOutstandingCents;
    private final long mintingMaxPerDayCents;

    /**
     * Opened by init only when enabled; helpers treat null as having no storage.
     */
    private Connection conn;

    /**
     * Key of the single treasury_state row whose text value is the internal balance.
     */
    private static final String STATE_KEY_INTERNAL_BALANCE = "internal_balance_cents";

    public TreasuryService(Plugin plugin, EconomyService economy, UUID treasuryAccount, FileConfiguration cfg) {
        this.plugin = plugin;
        this.economy = economy;
        this.treasuryAccount = treasuryAccount;

        this.enabled = cfg.getBoolean("treasury.enabled", false);
        this.reserveCents = dollarsToCents(cfg.getDouble("treasury.reserve.dollars", 0.0));

        this.mintingEnabled = cfg.getBoolean("treasury.minting.enabled", false);
        this.mintingMaxOutstandingCents =
                dollarsToCents(cfg.getDouble("treasury.minting.maxOutstandingDollars", 0.0));
        this.mintingMaxPerDayCents =
                dollarsToCents(cfg.getDouble("treasury.minting.maxPerDayDollars", 0.0));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public UUID treasuryAccount() {
        return treasuryAccount;
    }

    /**
     * True when treasury.enabled=true and no external treasury account UUID is configured.
     */
    public boolean usesInternalLedger() {
        return enabled && treasuryAccount == null;
    }

    public long reserveCents() {
        return reserveCents;
    }

    public void init() throws SQLException {
        if (!enabled) return;
        File dbFile = new File(plugin.getDataFolder(), "treasury.db");
        // Creates the plugin data folder if needed so the SQLite file can be opened there.
        dbFile.getParentFile().mkdirs();
        conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
        try (Statement st = conn.createStatement()) {
            st.executeUpdate("PRAGMA journal_mode=WAL;");

            // Amounts are signed: income kinds are written positive and expense kinds negative by
            // the record callers.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS treasury_ledger (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "ts INTEGER NOT NULL, " +
                    "kind TEXT NOT NULL, " +
                    "amount_cents INTEGER NOT NULL, " +
                    "source TEXT NOT NULL DEFAULT '', " +
                    "ref TEXT NOT NULL DEFAULT '', " +
                    "metadata TEXT NOT NULL DEFAULT ''" +
                    ");");
            // These indexes serve sumKindsSince, which filters by kind and a lower timestamp
            // bound.
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_treasury_ledger_ts ON treasury_ledger(ts);");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_treasury_ledger_kind_ts ON treasury_ledger(kind, ts);");

            st.executeUpdate("CREATE TABLE IF NOT EXISTS treasury_state (" +
                    "k TEXT PRIMARY KEY, " +
                    "v TEXT NOT NULL" +
                    ");");
            // Seeds the balance row with '0' only when it is absent, so a restart keeps the stored
            // balance.
            st.executeUpdate("INSERT OR IGNORE INTO treasury_state(k,v) VALUES('" + STATE_KEY_INTERNAL_BALANCE + "','0');");
        }
    }

    /**
     * Credit treasury (when treasury ledger enabled).
     */
    public synchronized boolean creditTreasury(long cents, String source, String ref) {
        if (!enabled || cents <= 0L) return false;
        if (treasuryAccount != null) {
            // An external account is credited directly, with no ledger row and no internal balance
            // change, and true is returned once deposit is called.
            economy.deposit(treasuryAccount, cents);
            return true;
        }
        return addInternalBalance(cents);
    }

    /**
     * Debit treasury (when treasury ledger enabled). Treasury is allowed to go to 0, but not negative.
     */
    public synchronized boolean debitTreasury(long cents, String source, String ref) {
        if (!enabled || cents <= 0L) return false;
        if (treasuryAccount != null) {
            // Success here depends only on the economy withdrawal.
            return economy.withdraw(treasuryAccount, cents);
        }

        // A failed read returns -1, which is below any positive amount, so the debit is refused.
        // With a balance of 500, a debit of 200 writes 300, and a debit of 600 returns false.
        long bal = internalBalanceCents();
        if (bal < cents) return false;
        return setInternalBalance(bal - cents);
    }

    /**
     * Pay from treasury to a player.
     */
    public synchronized boolean payFromTreasury(UUID recipient, long cents, String source, String ref) {
        if (recipient == null || cents <= 0L) return false;
        // Debiting first means the recipient is paid only after the treasury side has succeeded.
        if (!debitTreasury(cents, source, ref)) return false;
        economy.deposit(recipient, cents);
        return true;
    }

    // --- Ledger-backed income ---
    public synchronized void recordFeeIncome(long cents, String ref) {
        // Record methods only append ledger rows and never change a balance. Zero amounts, a
        // disabled treasury or no connection produce no row.
        record("INCOME_FEE", cents, "market/store", ref, "");
    }

    public synchronized void recordTaxIncome(long cents, String ref) {
        record("INCOME_TAX", cents, "market/store", ref, "");
    }

    public synchronized void recordLoanInterestIncome(long cents, String ref) {
        record("INCOME_LOAN_INTEREST", cents, "loan", ref, "");
    }

    /**
     * Expense kinds are stored negative, and -Math.abs makes the sign of the argument irrelevant.
     */
    public synchronized void recordLoanPrincipalOutflow(long cents, String ref) {
        // Tracked separately from default losses.
        record("EXPENSE_LOAN_PRINCIPAL", -Math.abs(cents), "loan", ref, "");
    }

    public synchronized void recordLateFeeIncome(long cents, String ref) {
        record("INCOME_LATE_FEE", cents, "loan", ref, "");
    }

    public synchronized void recordDefaultLoss(long cents, String ref) {
        record("EXPENSE_DEFAULT_LOSS", -Math.abs(cents), "loan", ref, "");
    }

    // --- Minting ---
    public synchronized boolean mintToTreasury(long cents, String reason) {
        if (!enabled || !mintingEnabled || cents <= 0L) return false;

        long now = System.currentTimeMillis();
        // A rolling 24-hour window, not a calendar day.
        long dayAgo = now - 86_400_000L;

        // Per-day cap
        if (mintingMaxPerDayCents > 0) {
            long mintedToday = sumKindsSince(List.of("INCOME_MINT"), dayAgo);
            // With a cap of 10000, 8000 minted in the window and a request of 3000, the total
            // 11000 is refused, while a request of 2000 reaching exactly 10000 passes.
            if (mintedToday + cents > mintingMaxPerDayCents) return false;
        }

        // Outstanding cap
        if (mintingMaxOutstandingCents > 0) {
            // Unlike the daily cap, this counts mint and burn rows from all history.
            long minted = mintedOutstandingCents();
            if (minted + cents > mintingMaxOutstandingCents) return false;
        }

        // credit treasury + ledger
        if (treasuryAccount != null) {
            economy.deposit(treasuryAccount, cents);
        } else {
            // The internal balance must be written before the ledger row, so a refused write adds
            // no INCOME_MINT row that later cap checks would count.
            if (!addInternalBalance(cents)) return false;
        }
        // The reason goes into the metadata column, with ref fixed to "mint".
        record("INCOME_MINT", cents, "treasury", "mint", reason);
        return true;
    }

    /**
     * Outstanding minted cents = minted income - burned.
     */
    public synchronized long mintedOutstandingCents() {
        long minted = sumKindsSince(List.of("INCOME_MINT"), 0L);
        long burned = Math.abs(sumKindsSince(List.of("EXPENSE_BURN"), 0L)); // expenses are stored as negative
        // Floored at 0, so 5000 minted and 7000 burned reports 0.
        return Math.max(0L, minted - burned);
    }

    // --- Balances and reserve ---
    public synchronized long balanceCents() {
        if (!enabled) return 0L;
        if (treasuryAccount != null) {
            // A negative external balance is reported as 0.
            return Math.max(0L, economy.getBalanceCents(treasuryAccount));
        }
        // This also turns the -1 read-error value into 0.
        return Math.max(0L, internalBalanceCents());
    }

    public synchronized long spendableLiquidityCents() {
        long bal = balanceCents();
        // A balance of 3000 with a reserve of 5000 gives 0, and 8000 gives 3000.
        return Math.max(0L, bal - reserveCents);
    }

    public synchronized Snapshot snapshot() {
        if (!enabled) {
            return new Snapshot(false, treasuryAccount, 0L, 0L, 0L, 0L, 0L, 0L, 0L);
        }
        long bal = balanceCents();
        long now = System.currentTimeMillis();
        long d7 = now - 7L * 86_400_000L;

        long income7 = sumKindsSince(List.of("INCOME_FEE"), d7);
        long tax7 = sumKindsSince(List.of("INCOME_TAX"), d7);
        long loanInt7 = sumKindsSince(List.of("INCOME_LOAN_INTEREST"), d7);
        long mint7 = sumKindsSince(List.of("INCOME_MINT"), d7);

        // Spendable is derived from the same balance read as the balance field, so the two agree
        // within one snapshot.
        return new Snapshot(true, treasuryAccount, bal, reserveCents, income7, tax7, loanInt7, mint7, Math.max(0L, bal - reserveCents));
    }

    /**
     * Deltas may be negative, but the result may not overflow or drop below 0; either case, or an
     * unreadable balance, returns false without writing.
     */
    private boolean addInternalBalance(long deltaCents) {
        // A zero delta succeeds without touching storage, even without a connection.
        if (deltaCents == 0L) return true;
        long cur = internalBalanceCents();
        // Catches the -1 returned on a failed read.
        if (cur < 0L) return false;
        long next;
        try {
            // addExact throws instead of wrapping, e.g. when the balance is near Long.MAX_VALUE.
            next = Math.addExact(cur, deltaCents);
        } catch (ArithmeticException e) {
            return false;
        }
        if (next < 0L) return false;
        return setInternalBalance(next);
    }

    private long internalBalanceCents() {
        if (conn == null) return 0L;
        try (PreparedStatement ps = conn.prepareStatement("SELECT v FROM treasury_state WHERE k=?")) {
            ps.setString(1, STATE_KEY_INTERNAL_BALANCE);
            try (ResultSet rs = ps.executeQuery()) {
                // The value is stored as text. A missing row yields 0, and negative values are
                // clamped. A read or parse error yields -1: callers show 0 and write nothing.
                if (rs.next()) return Math.max(0L, Long.parseLong(rs.getString(1)));
            }
        } catch (Exception e) {
            return -1L;
        }
        return 0L;
    }

    private boolean setInternalBalance(long cents) {
        if (conn == null) return false;
        // An upsert on the key, so the write works whether or not the seed row exists.
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO treasury_state(k,v) VALUES(?,?) " +
                        "ON CONFLICT(k) DO UPDATE SET v=excluded.v")) {
            ps.setString(1, STATE_KEY_INTERNAL_BALANCE);
            // A second floor at 0, so no negative balance is ever stored.
            ps.setString(2, Long.toString(Math.max(0L, cents)));
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            plugin.getLogger().warning("treasury state update failed: " + e.getMessage());
            return false;
        }
    }

    private void record(String kind, long amountCents, String source, String ref, String metadata) {
        if (!enabled || conn == null || amountCents == 0L) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO treasury_ledger(ts,kind,amount_cents,source,ref,metadata) VALUES(?,?,?,?,?,?)")) {
            ps.setLong(1, System.currentTimeMillis());
            ps.setString(2, kind);
            ps.setLong(3, amountCents);
            ps.setString(4, source == null ? "" : source);
            ps.setString(5, ref == null ? "" : ref);
            ps.setString(6, metadata == null ? "" : metadata);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("treasury record failed: " + e.getMessage());
        }
    }

    private long sumKindsSince(List<String> kinds, long sinceMs) {
        if (!enabled || conn == null || kinds.isEmpty()) return 0L;
        // Builds one placeholder per kind, e.g. two kinds give "?,?".
        String in = String.join(",", Collections.nCopies(kinds.size(), "?"));
        String sql = "SELECT COALESCE(SUM(amount_cents),0) FROM treasury_ledger WHERE kind IN (" + in + ") AND ts >= ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            int i = 1;
            for (String k : kinds) ps.setString(i++, k);
            // The time bound fills the parameter after the kinds, and negatives clamp to 0, so 0
            // means all history.
            ps.setLong(i, Math.max(0L, sinceMs));
            try (ResultSet rs = ps.executeQuery()) {
                // COALESCE turns an empty match into 0 instead of NULL.
                if (rs.next()) return rs.getLong(1);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("treasury sum failed: " + e.getMessage());
        }
        // A failed query is logged and yields 0, the same as finding no rows.
        return 0L;
    }

    public static long dollarsToCents(double d) {
        // Negative or negative-rounding dollar amounts become 0, and 1.5 gives 150.
        return Math.max(0L, Math.round(d * 100.0));
    }

    @Override
    public void close() {
        try {
            // Closes only an open connection, and close errors are ignored.
            if (conn != null && !conn.isClosed()) conn.close();
        } catch (SQLException ignored) {}
    }
}
