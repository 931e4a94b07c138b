/*
 * Issues, stores and collects treasury-funded loans, keeping all loan state in one SQLite table in
 * the plugin's data folder. Callers run init() first, then startAutoDebit() to schedule
 * autoDebit() on the server scheduler; every operation that touches loans is synchronized on the
 * service, so the scheduled pass and player actions never interleave. Each apply method checks its
 * own rules and hands off to open(), which applies the shared limits, prices the loan, moves the
 * money and inserts the row. repay() and autoDebit() both go through applyPayment(), which
 * advances the installment count and the due date. Errors come back as player-facing strings, and
 * null means success.
 */
package com.example.emeraldstandard.loan;

import com.example.emeraldstandard.credit.CreditService;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.fees.FeePolicy;
import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.treasury.TreasuryService;
import com.example.emeraldstandard.util.ItemStackSerde;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Treasury-funded loans kept in loans.db: unsecured (by credit score), secured by the item in hand
 * or by cash. One installment is due a day; the auto-debit collects it, charges a late fee and
 * defaults loans left unpaid past their grace period.
 */
public final class LoanService implements AutoCloseable {

    /**
     * Amounts are in cents and the APR in parts per million, while nextDueAt and graceUntil are
     * epoch milliseconds; remainingCents starts at principal plus all interest and grows by late
     * fees.
     */
    public record Loan(UUID id, UUID borrower, String type, String status, int aprPpm, long principalCents,
                       long remainingCents, long installmentCents, int installmentsPaid, int installmentsTotal,
                       long nextDueAt, long graceUntil, long collateralCashCents, String collateralMaterial,
                       boolean collateralSeized) {}

    // The columns a Loan does not show.
    private record Row(Loan loan, long totalCents, int lateFeeFor, boolean claimed, byte[] item) {}

    private static final long DAY_MS = 86_400_000L;
    /**
     * The column order fixes the indexes read in rows(), so a new column has to be appended here
     * and read at its new index.
     */
    private static final String COLS = "id, borrower_uuid, type, status, apr_ppm, principal_cents, remaining_cents, "
            + "installment_cents, installments_paid, installments_total, next_due_at, grace_until, collateral_cash_cents, "
            + "collateral_material, collateral_seized, total_cents, late_fee_for, collateral_claimed, collateral_item";

    private final Plugin plugin;
    private final EconomyService economy;
    private final TreasuryService treasury;
    private final CreditService credit;
    private final MarketService market;
    private final FeePolicy feePolicy;
    private final FileConfiguration cfg;

    private final boolean enabled;
    /**
     * Active outstanding balances plus a new principal may reach at most this multiple of the
     * treasury's spendable liquidity.
     */
    private final double debtToLiquidityCap;
    private final int maxLoans, maxLoansPerPlayer;
    private final int minCreditScore;
    private final long minPrincipalCents, maxPrincipalCents;
    /**
     * Sets how many dollars of unsecured principal each credit point above minCreditScore allows.
     */
    private final double scoreHeadroomFactor;
    private final double baseApy, minApy, maxApy;
    private final int minTermDays, maxTermDays, graceDays;
    private final double lateFeePercent;
    private final boolean autoDebit, allowPartial;
    private final int autoDebitSeconds;

    /**
     * Opened by init(), and every query and update goes through this single connection.
     */
    private Connection conn;

    public LoanService(Plugin plugin, EconomyService economy, TreasuryService treasury, CreditService credit,
                       MarketService market, FeePolicy feePolicy, FileConfiguration cfg) {
        this.plugin = plugin;
        this.economy = economy;
        this.treasury = treasury;
        this.credit = credit;
        this.market = market;
        this.feePolicy = feePolicy;
        this.cfg = cfg;
        this.enabled = cfg.getBoolean("loans.enabled", false);
        this.debtToLiquidityCap = cfg.getDouble("loans.risk.debtToLiquidityCap", 2.0);
        this.maxLoans = cfg.getInt("loans.risk.maxConcurrentLoans", 100);
        this.maxLoansPerPlayer = cfg.getInt("loans.risk.maxConcurrentLoansPerPlayer", 3);
        this.minCreditScore = cfg.getInt("loans.unsecured.minCreditScore", 600);
        this.minPrincipalCents = TreasuryService.dollarsToCents(cfg.getDouble("loans.unsecured.minPrincipalDollars", 25.0));
        this.maxPrincipalCents = TreasuryService.dollarsToCents(cfg.getDouble("loans.unsecured.maxPrincipalDollars", 1000.0));
        this.scoreHeadroomFactor = cfg.getDouble("loans.unsecured.scoreHeadroomFactor", 1.0);
        this.baseApy = cfg.getDouble("loans.pricing.baseApyPercent", 12.0);
        this.minApy = cfg.getDouble("loans.pricing.minApyPercent", 4.0);
        this.maxApy = cfg.getDouble("loans.pricing.maxApyPercent", 40.0);
        this.minTermDays = cfg.getInt("loans.pricing.minTermDays", 7);
        this.maxTermDays = cfg.getInt("loans.pricing.maxTermDays", 60);
        this.graceDays = cfg.getInt("loans.pricing.graceDays", 2);
        this.lateFeePercent = cfg.getDouble("loans.pricing.lateFeePercent", 2.0);
        this.autoDebit = cfg.getBoolean("loans.repayment.autoDebit.enabled", true);
        this.autoDebitSeconds = cfg.getInt("loans.repayment.autoDebit.everySeconds", 60);
        this.allowPartial = cfg.getBoolean("loans.repayment.allowPartialPayments", true);
    }

    public boolean isEnabled() {
        // Loans need both their own switch and an enabled treasury, because every loan is paid out
        // of the treasury and repaid into it.
        return enabled && treasury != null && treasury.isEnabled();
    }

    public void init() throws SQLException {
        File dbFile = new File(plugin.getDataFolder(), "loans.db");
        // Creates the data folder on first run, so the driver can create the database file there.
        dbFile.getParentFile().mkdirs();
        conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
        try (Statement st = conn.createStatement()) {
            st.executeUpdate("PRAGMA journal_mode=WAL;");
            // created_at only orders loansFor(), and the column defaults let the insert in open()
            // leave out collateral_seized, late_fee_for and collateral_claimed.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS loans (" +
                    "id TEXT PRIMARY KEY, borrower_uuid TEXT NOT NULL, type TEXT NOT NULL, status TEXT NOT NULL, " +
                    "apr_ppm INTEGER NOT NULL, principal_cents INTEGER NOT NULL, remaining_cents INTEGER NOT NULL, " +
                    "installment_cents INTEGER NOT NULL, installments_paid INTEGER NOT NULL, installments_total INTEGER NOT NULL, " +
                    "next_due_at INTEGER NOT NULL, grace_until INTEGER NOT NULL, collateral_cash_cents INTEGER NOT NULL, " +
                    "collateral_material TEXT, collateral_seized INTEGER NOT NULL DEFAULT 0, total_cents INTEGER NOT NULL, " +
                    "late_fee_for INTEGER NOT NULL DEFAULT -1, collateral_claimed INTEGER NOT NULL DEFAULT 0, " +
                    "collateral_item BLOB, created_at INTEGER NOT NULL);");
        }
    }

    public void startAutoDebit() {
        if (!isEnabled() || !autoDebit) return;
        // Converts seconds to server ticks at 20 per second with a floor of one second; 60 seconds
        // gives a 1,200-tick period, and the first pass runs after one period.
        long ticks = Math.max(20L, autoDebitSeconds * 20L);
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::autoDebit, ticks, ticks);
    }

    public synchronized Loan getLoan(UUID id) {
        List<Row> rows = rows("WHERE id=?", id.toString());
        return rows.isEmpty() ? null : rows.get(0).loan();
    }

    public synchronized List<Loan> loansFor(UUID player) {
        List<Loan> out = new ArrayList<>();
        // Newest loans come first, and rowid breaks ties between loans created in the same
        // millisecond.
        for (Row r : rows("WHERE borrower_uuid=? ORDER BY created_at DESC, rowid DESC", player.toString())) out.add(r.loan());
        return out;
    }

    public synchronized String applyUnsecured(Player p, long principalCents, int termDays) {
        int score = credit.summary(p.getUniqueId()).score();
        if (score < minCreditScore) return "Credit score " + score + " is below the minimum of " + minCreditScore + ".";
        if (principalCents < minPrincipalCents || principalCents > maxPrincipalCents) {
            return "Principal must be between $" + money(minPrincipalCents) + " and $" + money(maxPrincipalCents) + ".";
        }
        // Score 700, minimum 600 and factor 1.0 give 100 x 1.0 x 100 = 10,000 cents, which allows
        // $100; this limit applies on top of the fixed minimum and maximum above.
        long headroom = Math.round((score - minCreditScore) * scoreHeadroomFactor * 100.0);
        if (principalCents > headroom) return "Your credit score allows at most $" + money(headroom) + " unsecured.";
        return open(p, "UNSECURED", principalCents, termDays, score, 0L, null);
    }

    public synchronized String applySecuredItem(Player p, long principalCents, int termDays) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand == null || hand.getType() == Material.AIR || hand.getAmount() <= 0) {
            return "Hold the collateral item in your main hand.";
        }
        Material m = hand.getType();
        MarketService.Quote q = market.quote(m);
        // The price falls back from the smoothed price to the mark and then to the last trade, and
        // any of the three may be null.
        Long unit = q.smoothedCents() != null ? q.smoothedCents() : q.markCents() != null ? q.markCents() : q.lastTradeCents();
        if (unit == null) return "No market price is known for " + m.name() + ".";
        // A unit price of 250 cents, 10 items and a ratio of 0.5 give 1,250 cents of allowed
        // principal, rounded down.
        long value = (long) Math.floor(unit * hand.getAmount() * collateralRatio(m));
        if (principalCents > value) return "Collateral is worth at most $" + money(value) + " of principal.";
        String err = open(p, "SECURED_ITEM", principalCents, termDays, credit.summary(p.getUniqueId()).score(), 0L, hand.clone());
        // The hand is emptied only when open() succeeds, so a refused loan leaves the item with
        // the player; the stored collateral is the clone taken before.
        if (err == null) p.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
        return err;
    }

    public synchronized String applySecuredCash(Player p, long principalCents, int termDays, long collateralCents) {
        if (collateralCents <= 0) return "Cash collateral must be > 0.";
        if (principalCents > collateralCents) return "Principal may not exceed the cash collateral.";
        // The balance is checked here only to give an early message; open() withdraws the
        // collateral after its own limit checks.
        if (economy.getBalanceCents(p.getUniqueId()) < collateralCents) return "Not enough balance for the cash collateral.";
        return open(p, "SECURED_CASH", principalCents, termDays, credit.summary(p.getUniqueId()).score(), collateralCents, null);
    }

    public synchronized String repay(Player p, UUID id, long cents, boolean all) {
        Row r = row(id);
        // A loan that belongs to another player is reported exactly like a missing one.
        if (r == null || !r.loan().borrower().equals(p.getUniqueId())) return "Loan not found.";
        Loan l = r.loan();
        if (!l.status().equals("ACTIVE")) return "Loan is not active.";
        if (!all && cents <= 0) return "Amount must be > 0.";
        // With partial payments off, any amount below the balance is refused, and amounts above it
        // are capped at the balance on the next line.
        if (!all && !allowPartial && cents < l.remainingCents()) return "Partial payments are disabled; repay all.";
        long pay = all ? l.remainingCents() : Math.min(cents, l.remainingCents());
        // Money leaves the player before the loan row changes, so a failed withdrawal leaves the
        // loan untouched.
        if (!economy.withdraw(p.getUniqueId(), pay)) return "Not enough balance.";
        applyPayment(r, pay);
        return null;
    }

    public synchronized String claimCollateral(Player p, UUID id) {
        Row r = row(id);
        if (r == null || !r.loan().borrower().equals(p.getUniqueId())) return "Loan not found.";
        // The checks require, in this order: item collateral exists, it was not seized, the loan
        // is fully paid, and the item has not been claimed yet.
        if (r.item() == null || r.item().length == 0) return "This loan has no item collateral.";
        if (r.loan().collateralSeized()) return "The collateral was seized.";
        if (!r.loan().status().equals("PAID")) return "Repay the loan first.";
        if (r.claimed()) return "The collateral was already claimed.";
        ItemStack item = ItemStackSerde.deserialize(r.item());
        if (item == null) return "The collateral item could not be read.";
        // The claim is recorded before the item is handed over, so a second click finds it already
        // claimed.
        update("UPDATE loans SET collateral_claimed=1 WHERE id=?", id.toString());
        p.getInventory().addItem(item).values().forEach(rem -> p.getWorld().dropItemNaturally(p.getLocation(), rem));
        return null;
    }

    /**
     * One pass of the auto-debit over the active loans with an installment due.
     */
    synchronized void autoDebit() {
        long now = System.currentTimeMillis();
        for (Row r : rows("WHERE status='ACTIVE' AND next_due_at<=?", now)) {
            Loan l = r.loan();
            // The amount due brings the balance down to the schedule after the next installment,
            // so late fees added earlier are included; with a total of 10,500, an installment of
            // 1,500, none paid and nothing added, the amount due is 10,500 - 9,000 = 1,500.
            long due = l.remainingCents() - scheduledAfter(r, l.installmentsPaid() + 1);
            if (economy.withdraw(l.borrower(), due)) {
                applyPayment(r, due);
                continue;
            }
            // When the withdrawal does not go through, the loan is charged instead of paid.
            long remaining = l.remainingCents();
            // A late fee is charged once per installment, because late_fee_for records the count
            // it was charged at and later passes over the same installment skip it; at 2%, an
            // installment of 1,500 adds 30 cents.
            if (r.lateFeeFor() != l.installmentsPaid()) {
                long fee = Math.round(l.installmentCents() * lateFeePercent / 100.0);
                remaining += fee;
                update("UPDATE loans SET remaining_cents=?, late_fee_for=? WHERE id=?", remaining, l.installmentsPaid(), l.id().toString());
                treasury.recordLateFeeIncome(fee, l.id().toString());
            }
            // Once the grace period has ended, the loan defaults with the balance including fees;
            // before that it stays active and is tried again on the next pass.
            if (now > l.graceUntil()) defaultLoan(l, remaining);
        }
    }

    @Override
    public void close() {
        // Errors on close are ignored, so shutdown carries on.
        try { if (conn != null && !conn.isClosed()) conn.close(); } catch (SQLException ignored) {}
    }

    // Checks shared by every application, then funding. Nothing changes unless the loan is made.
    private String open(Player p, String type, long principal, int termDays, int score, long cashCollateral, ItemStack item) {
        UUID who = p.getUniqueId();
        // All limits are checked before any money moves, so an error return leaves balances and
        // the table as they were.
        if (principal <= 0) return "Principal must be > 0.";
        if (termDays < minTermDays || termDays > maxTermDays) return "Term must be " + minTermDays + " to " + maxTermDays + " days.";
        if (count("WHERE status='ACTIVE' AND borrower_uuid=?", who.toString()) >= maxLoansPerPlayer) return "You have too many active loans.";
        if (count("WHERE status='ACTIVE'") >= maxLoans) return "The treasury is not taking new loans (too many active).";
        // A cap of 2.0 with 500,000 cents spendable allows up to 1,000,000 cents outstanding, this
        // principal included.
        if (sumActiveRemaining() + principal > debtToLiquidityCap * treasury.spendableLiquidityCents()) {
            return "The treasury does not have the liquidity for this loan.";
        }
        int aprPpm = aprPpm(score);
        // Simple interest over the term, rounded up to the cent: 100,000 cents at 120,000 ppm for
        // 30 days gives 100,000 x 120,000 x 30 / 365,000,000 = 986.3, so 987.
        long interest = ceilDiv(principal * aprPpm * termDays, 1_000_000L * 365L);
        long total = principal + interest;
        // The installment is rounded up so that termDays installments cover the total, and the
        // last one may come out smaller; 100,987 over 30 days gives 3,367.
        long installment = ceilDiv(total, termDays);
        UUID id = UUID.randomUUID();
        // Cash collateral is taken only after every check has passed, and it is deposited back if
        // funding fails below.
        if (cashCollateral > 0 && !economy.withdraw(who, cashCollateral)) return "Not enough balance for the cash collateral.";
        // A liquidity cap above 1 lends past the balance: the treasury mints the shortfall, within its minting caps.
        long shortfall = principal - treasury.balanceCents();
        if (shortfall > 0) treasury.mintToTreasury(shortfall, "loan " + id);
        if (!treasury.payFromTreasury(who, principal, "loan", id.toString())) {
            if (cashCollateral > 0) economy.deposit(who, cashCollateral);
            return "The treasury cannot fund this loan.";
        }
        treasury.recordLoanPrincipalOutflow(principal, id.toString());
        long now = System.currentTimeMillis();
        // The first installment falls due one day after funding, and the grace period runs
        // graceDays past each due date.
        long due = now + DAY_MS;
        // remaining_cents and total_cents both start at the full amount owed.
        update("INSERT INTO loans(id, borrower_uuid, type, status, apr_ppm, principal_cents, remaining_cents, installment_cents, " +
                        "installments_paid, installments_total, next_due_at, grace_until, collateral_cash_cents, collateral_material, " +
                        "total_cents, collateral_item, created_at) VALUES(?,?,?,'ACTIVE',?,?,?,?,0,?,?,?,?,?,?,?,?)",
                id.toString(), who.toString(), type, aprPpm, principal, total, installment, termDays, due, due + graceDays * DAY_MS,
                cashCollateral, item == null ? null : item.getType().name(), total, item == null ? null : ItemStackSerde.serialize(item), now);
        return null;
    }

    // baseApyPercent x 1000 / score, clamped, in parts per million (12.5% = 125000).
    private int aprPpm(int score) {
        // A base of 12 with a score of 800 gives 15%, which lies inside the default 4 to 40 band,
        // so the result is 150,000 ppm; a score below 1 is treated as 1 so the division is
        // defined.
        double pct = Math.max(minApy, Math.min(maxApy, baseApy * 1000.0 / Math.max(1, score)));
        return (int) Math.round(pct * 10_000.0);
    }

    private double collateralRatio(Material m) {
        String byMaterial = "loans.collateral.materialRatios." + m.name();
        String byCategory = "loans.collateral.categoryRatios." + feePolicy.category(m);
        // A material entry wins over a category entry, and both win over the default ratio of 0.5.
        if (cfg.contains(byMaterial)) return cfg.getDouble(byMaterial);
        if (cfg.contains(byCategory)) return cfg.getDouble(byCategory);
        return cfg.getDouble("loans.collateral.defaultCollateralRatio", 0.5);
    }

    // What the schedule still holds after installment k; late fees are owed on top of it.
    private static long scheduledAfter(Row r, int k) {
        // The result is clamped at zero once k installments exceed the total; with a total of
        // 10,500 and installments of 1,500, k = 3 gives 6,000.
        return r.totalCents() - Math.min(r.totalCents(), k * r.loan().installmentCents());
    }

    private static long interestIn(Row r, long remaining) {
        // Interest is counted pro rata to what has been repaid, as repaid x interest / total, and
        // a balance pushed above the total by fees counts as nothing repaid; with a total of
        // 10,500 including 500 interest and 7,500 remaining, 3,000 x 500 / 10,500 = 142.
        return Math.max(0L, r.totalCents() - remaining) * (r.totalCents() - r.loan().principalCents()) / r.totalCents();
    }

    private void applyPayment(Row r, long pay) {
        Loan l = r.loan();
        String ref = l.id().toString();
        // The whole payment, late fees included, goes to the treasury, but only the schedule's
        // interest share is recorded as interest income.
        treasury.creditTreasury(pay, "loan", ref);
        long remaining = l.remainingCents() - pay;
        // The interest share of the schedule paid so far, so that the shares add up to the interest.
        treasury.recordLoanInterestIncome(interestIn(r, remaining) - interestIn(r, l.remainingCents()), ref);
        int paid = l.installmentsPaid();
        while (paid < l.installmentsTotal() && remaining <= scheduledAfter(r, paid + 1)) paid++;
        // The due date moves one day per installment counted, from the old due date rather than
        // from now.
        long nextDue = l.nextDueAt() + (paid - l.installmentsPaid()) * DAY_MS;
        String status = remaining == 0 ? "PAID" : "ACTIVE";
        update("UPDATE loans SET remaining_cents=?, installments_paid=?, next_due_at=?, grace_until=?, status=? WHERE id=?",
                remaining, paid, nextDue, nextDue + graceDays * DAY_MS, status, ref);
        // Cash collateral goes back to the borrower only when the balance reaches exactly zero.
        if (remaining == 0 && l.collateralCashCents() > 0) economy.deposit(l.borrower(), l.collateralCashCents());
    }

    private void defaultLoan(Loan l, long remaining) {
        String ref = l.id().toString();
        long cash = l.collateralCashCents();
        // Seized cash goes to the treasury, and only the part of the balance it does not cover is
        // recorded as a loss; a balance of 5,000 with 3,000 in cash records 2,000.
        if (cash > 0) treasury.creditTreasury(cash, "loan_collateral", ref);
        update("UPDATE loans SET status='DEFAULTED', collateral_seized=? WHERE id=?",
                cash > 0 || l.collateralMaterial() != null ? 1 : 0, ref);
        treasury.recordDefaultLoss(Math.max(0L, remaining - cash), ref);
    }

    private Row row(UUID id) {
        List<Row> rows = rows("WHERE id=?", id.toString());
        return rows.isEmpty() ? null : rows.get(0);
    }

    private List<Row> rows(String where, Object... args) {
        List<Row> out = new ArrayList<>();
        // The where clause is appended as text, but its values are bound as parameters.
        try (PreparedStatement ps = prepare("SELECT " + COLS + " FROM loans " + where, args); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Loan l = new Loan(UUID.fromString(rs.getString(1)), UUID.fromString(rs.getString(2)), rs.getString(3),
                        rs.getString(4), rs.getInt(5), rs.getLong(6), rs.getLong(7), rs.getLong(8), rs.getInt(9), rs.getInt(10),
                        rs.getLong(11), rs.getLong(12), rs.getLong(13), rs.getString(14), rs.getInt(15) != 0);
                out.add(new Row(l, rs.getLong(16), rs.getInt(17), rs.getInt(18) != 0, rs.getBytes(19)));
            }
        } catch (SQLException e) {
            // A failed query is logged and gives an empty list, which callers read as no loan.
            plugin.getLogger().warning("loan query failed: " + e.getMessage());
        }
        return out;
    }

    private int count(String where, Object... args) {
        try (PreparedStatement ps = prepare("SELECT COUNT(*) FROM loans " + where, args); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            // A failure is logged and counted as 0.
            plugin.getLogger().warning("loan count failed: " + e.getMessage());
            return 0;
        }
    }

    private long sumActiveRemaining() {
        try (PreparedStatement ps = prepare("SELECT COALESCE(SUM(remaining_cents),0) FROM loans WHERE status='ACTIVE'");
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getLong(1) : 0L;
        } catch (SQLException e) {
            plugin.getLogger().warning("loan sum failed: " + e.getMessage());
            return 0L;
        }
    }

    private void update(String sql, Object... args) {
        try (PreparedStatement ps = prepare(sql, args)) {
            ps.executeUpdate();
        } catch (SQLException e) {
            // Failures are logged, not thrown, so callers continue.
            plugin.getLogger().warning("loan update failed: " + e.getMessage());
        }
    }

    private PreparedStatement prepare(String sql, Object... args) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        // Parameters are bound by position in the order given, starting at 1.
        for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
        return ps;
    }

    private static long ceilDiv(long a, long b) {
        // Rounds up for positive operands, so ceilDiv(7, 3) is 3.
        return (a + b - 1) / b;
    }

    private static String money(long cents) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the server's locale.
        return String.format(Locale.ROOT, "%.2f", cents / 100.0);
    }
}
