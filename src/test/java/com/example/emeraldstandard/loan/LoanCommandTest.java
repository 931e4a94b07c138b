/*
 * Runs the loan commands end to end against a treasury funded by Bob's market orders. It reads and
 * rewrites rows in the plugin's SQLite loans.db to find loan ids and to move due dates into the
 * past. start writes a config that enables the treasury, sets a $100 listing fee and appends the
 * given loans section, then starts the server and runs FUND before the test's own lines, returning
 * both outputs as one string. Later steps use run against the same server.
 */
package com.example.emeraldstandard.loan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.EmeraldStandardPlugin;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.kyori.adventure.text.Component;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class LoanCommandTest {
    // Bob's two diamond orders pay listing fees into the treasury ($240) and give diamonds a mark of $25.
    static final String[] FUND = {"join Bob", "give Bob EMERALD 40", "Bob /bank deposit 40", "give Bob DIAMOND 1",
            "Bob /market", "click Bob 22", "chat Bob diamond 1 30", "Bob /market", "click Bob 21", "chat Bob diamond 1 20"};

    /**
     * Indented two spaces so it nests under the loans: key that start writes before it.
     */
    static final String ON = "  enabled: true\n";

    @TempDir File dir;
    StandInServer server;

    @AfterEach
    void stop() {
        if (server != null) server.stop();
        server = null;
    }

    private String start(String loans, String... lines) throws Exception {
        File cfg = new File(dir, "plugins/EmeraldStandard/config.yml");
        cfg.getParentFile().mkdirs();
        Files.writeString(cfg.toPath(), "treasury:\n  enabled: true\nmarket:\n  fees:\n    defaults:\n      listingFeeDollars: 100\n"
                + "loans:\n" + loans);
        server = StandInServer.start(EmeraldStandardPlugin.class, dir);
        return run(FUND) + run(lines);
    }

    private String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.run(line));
        return out.toString();
    }

    /**
     * Opens a new JDBC connection to loans.db for each call and binds args to parameters 1, 2 and
     * so on. It returns the first column of the first row; an update, or a query with no rows,
     * returns null.
     */
    private String sql(String statement, Object... args) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "plugins/EmeraldStandard/loans.db"));
             PreparedStatement ps = c.prepareStatement(statement)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            if (!ps.execute()) return null;
            try (ResultSet rs = ps.getResultSet()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private String newestLoan() throws Exception {
        // rowid breaks ties between loans created in the same millisecond.
        return sql("SELECT id FROM loans ORDER BY created_at DESC, rowid DESC LIMIT 1");
    }

    @Test
    void unsecuredLoanAppliedListedAndRepaid() throws Exception {
        String out = start(ON, "join Alice", "Alice /loan", "Alice /loan apply unsecured 100 7",
                "/creditscore set Alice 1200", "Alice /loan apply unsecured 700 7", "Alice /loan apply unsecured 500 7",
                "Alice /loan apply unsecured 100 7", "Alice /loan info");
        assertTrue(out.contains("/loan apply unsecured <principal> <termDays>"), out);
        // The default score of 400 is under the 600 minimum, so the first application is refused.
        assertTrue(out.contains("Credit score 400 is below the minimum of 600."), out);
        // Headroom (1200 - 600) x $1; $500 is more than twice the treasury's $240.
        assertTrue(out.contains("allows at most $600.00") && out.contains("does not have the liquidity"), out);
        String id = newestLoan();
        // Remaining is the principal plus the whole term's interest: $100 + $0.20.
        assertTrue(out.contains("Loan approved and funded.") && out.contains(id + " | UNSECURED | ACTIVE | rem=$100.20"), out);
        // Funding the loan moves $100 out of the treasury: $240 - $100 = $140.
        assertTrue(out.contains("Treasury: bal=$140.00 reserve=$0.00 spendable=$140.00"), out);
        // 10% APR for a score of 1200: 7 days of interest on $100 round up to $0.20, in 7 installments of $14.32.
        out = run("Alice /loan info " + id, "Alice /loan repay " + id + " 10", "Alice /loan info " + id);
        assertTrue(out.contains("APR=10.0%") && out.contains("Installment=$14.32 paid 0/7"), out);
        // A partial payment lowers the remainder: $100.20 - $10 = $90.20.
        assertTrue(out.contains("Payment applied.") && out.contains("Remaining=$90.20"), out);
        out = run("give Alice EMERALD 1", "Alice /bank deposit 1", "Alice /loan repay " + id + " all",
                "Alice /loan info " + id, "Alice /balance", "Alice /loan repay " + id + " 5");
        assertTrue(out.contains("Status=PAID") && out.contains("Remaining=$0.00") && out.contains("paid 7/7"), out);
        // Alice had $100 from the loan, paid $10 and deposited $25, so $115 - $90.20 = $24.80.
        // Once the loan is paid, further repayments are refused.
        assertTrue(out.contains("Balance: $24.80") && out.contains("Loan is not active."), out);
    }

    @Test
    void itemCollateralIsValuedKeptAndClaimedBackOnce() throws Exception {
        String out = start(ON + "  collateral:\n    materialRatios:\n      DIAMOND: 0.4\n", "join Alice", "hand Alice DIRT 5",
                "Alice /loan apply secured 10 7", "hand Alice DIAMOND 3");
        assertTrue(out.contains("No market price is known for DIRT."), out);
        // The held diamonds get a custom name and an enchantment, so the final check shows that
        // the returned stack keeps its meta.
        ItemStack hand = server.player("Alice").getInventory().getItemInMainHand();
        ItemMeta meta = hand.getItemMeta();
        meta.displayName(Component.text("Lucky"));
        meta.addEnchant(Enchantment.UNBREAKING, 3, true);
        hand.setItemMeta(meta);
        server.player("Alice").getInventory().setItemInMainHand(hand);
        // 3 diamonds at the $25 mark, at DIAMOND's ratio 0.4, secure at most $30.
        out = run("Alice /loan apply secured 31 7", "Alice /loan apply secured 30 7", "inv Alice");
        assertTrue(out.contains("Collateral is worth at most $30.00 of principal."), out);
        // The collateral is taken from the hand, which leaves the inventory empty.
        assertTrue(out.contains("Loan approved and funded.") && out.contains("[inv] empty"), out);
        String id = newestLoan();
        // Alice holds the $30 principal; one more emerald brings her to $55, enough for $30 plus
        // interest.
        out = run("Alice /loan claim " + id, "give Alice EMERALD 1", "Alice /bank deposit 1",
                "Alice /loan repay " + id + " all", "Alice /loan claim " + id, "Alice /loan claim " + id);
        assertTrue(out.contains("Repay the loan first.") && out.contains("Collateral returned."), out);
        assertTrue(out.contains("The collateral was already claimed."), out);
        // containsAtLeast matches stacks by their meta, so this finds the named, enchanted
        // diamonds that came back.
        assertTrue(server.player("Alice").getInventory().containsAtLeast(hand, 3), run("inv Alice"));
    }

    @Test
    void applicationLimitsAndCashCollateralHeldUntilPaid() throws Exception {
        // securedcash takes the principal, the term in days, and cash collateral moved out of the
        // balance.
        String out = start(ON + "  risk:\n    maxConcurrentLoansPerPlayer: 1\n  repayment:\n    allowPartialPayments: false\n",
                "join Alice", "give Alice EMERALD 2", "Alice /bank deposit 2", "Alice /loan apply securedcash 30 61 40",
                "Alice /loan apply securedcash 40 7 30", "Alice /loan apply securedcash 30 7 60",
                "Alice /loan apply securedcash 30 7 40", "Alice /loan apply securedcash 1 7 1", "Alice /balance");
        // 61 days is over the limit; the last application, $1 against $1, is refused only because
        // one loan is already open.
        assertTrue(out.contains("Term must be 7 to 60 days.") && out.contains("You have too many active loans."), out);
        assertTrue(out.contains("Principal may not exceed the cash collateral."), out);
        assertTrue(out.contains("Not enough balance for the cash collateral."), out);
        // $50 - $40 of cash collateral + $30 of principal = $40.
        assertTrue(out.contains("Balance: $40.00"), out);
        // 30% APR at the default score: $30 owes $30.18.
        String id = newestLoan();
        out = run("Alice /loan repay " + id + " 10", "Alice /loan repay " + id + " all", "Alice /balance");
        assertTrue(out.contains("Partial payments are disabled; repay all."), out);
        // $40 - $30.18 = $9.82, and paying in full releases the $40 collateral back to the
        // balance: $49.82.
        assertTrue(out.contains("Payment applied.") && out.contains("Balance: $49.82"), out);
    }

    @Test
    void autoDebitThenLateFeeOnceThenDefaultSeizesCash() throws Exception {
        String out = start(ON + "  repayment:\n    autoDebit:\n      everySeconds: 1\n", "join Alice", "give Alice EMERALD 4",
                "Alice /bank deposit 4", "Alice /loan apply securedcash 100 7 100");
        assertTrue(out.contains("Loan approved and funded."), out);
        String id = newestLoan();
        long now = System.currentTimeMillis();
        // Installment $14.37 of $100.58 is due and the balance covers it.
        sql("UPDATE loans SET next_due_at=?, grace_until=? WHERE id=?", now - 1000, now + 86_400_000L, id);
        out = run("tick 20", "Alice /loan info " + id, "Alice /balance", "Alice /bank withdraw 3");
        // $100.58 - $14.37 = $86.21 and $100 - $14.37 = $85.63; withdrawing 3 emeralds then costs
        // $75, which leaves $10.63.
        assertTrue(out.contains("Remaining=$86.21") && out.contains("paid 1/7") && out.contains("Balance: $85.63"), out);
        // Now $10.63 cannot pay it: a 2% late fee of $0.29 is added once, however many passes fail.
        sql("UPDATE loans SET next_due_at=? WHERE id=?", now - 1000, id);
        out = run("tick 20", "tick 20", "Alice /loan info " + id);
        // $86.21 + $0.29 = $86.50; the paid count stays at 1/7 and the loan stays ACTIVE while
        // grace lasts.
        assertTrue(out.contains("Status=ACTIVE") && out.contains("Remaining=$86.50") && out.contains("paid 1/7"), out);
        // Moving grace into the past makes the next pass default the loan.
        sql("UPDATE loans SET grace_until=? WHERE id=?", now - 1000, id);
        out = run("tick 20", "Alice /loan info " + id, "Alice /loan info", "Alice /balance");
        assertTrue(out.contains("Status=DEFAULTED") && out.contains("seized=true"), out);
        // $240 - $100 lent + $14.37 debited + $100 seized.
        assertTrue(out.contains("Treasury: bal=$254.37") && out.contains("Balance: $10.63"), out);
    }

    @Test
    void onlyHelpWorksWhileLoansAreDisabled() throws Exception {
        // Only the loans section is replaced, so the treasury and FUND still run with loans off.
        String out = start("  enabled: false\n", "join Alice", "Alice /loan", "Alice /loan info",
                "Alice /loan apply unsecured 100 7");
        assertTrue(out.contains("/loan claim <loanId>"), out);
        // With output following each message, three pieces mean it appears twice, once for info
        // and once for apply. Info never reaches the loan list.
        assertTrue(out.split("Loan system is disabled").length == 3 && !out.contains("You have no loans."), out);
    }
}
