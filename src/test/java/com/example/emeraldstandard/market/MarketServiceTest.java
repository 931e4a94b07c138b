/*
 * Places, fills and cancels market orders and store sales through the /market screens, where click
 * and chat lines stand for slot clicks and prompt answers. Setup writes the fee config and points
 * the treasury at the UUID of an offline player named Treasury, so balances can join that player
 * and read its /balance. It gives Alice and Bob $500 each and Bob ten diamonds. Both players open
 * /market last, so each test's first click hits the main screen.
 */
package com.example.emeraldstandard.market;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.EmeraldStandardPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Trades through the /market screens with 10% buy tax, 5% sell tax and a $1 listing fee, collected by Treasury. */
class MarketServiceTest {
    @TempDir File dir;
    StandInServer server;

    @BeforeEach
    void start() throws Exception {
        File cfg = new File(dir, "plugins/EmeraldStandard/config.yml");
        cfg.getParentFile().mkdirs();
        UUID treasury = UUID.nameUUIDFromBytes("OfflinePlayer:Treasury".getBytes(StandardCharsets.UTF_8));
        // Sets the same-pair item cooldown to zero, since each test trades diamonds between the
        // same two players more than once, and turns credit effects off.
        Files.writeString(cfg.toPath(), "antiAbuseV2:\n  velocity:\n    samePairItemCooldownSeconds: 0\n"
                + "treasury:\n  enabled: true\neconomy:\n  treasuryAccount: " + treasury + "\n"
                + "credit:\n  effects:\n    enabled: false\n"
                + "market:\n  fees:\n    defaults:\n      buyTaxPercent: 10\n      sellTaxPercent: 5\n      listingFeeDollars: 1\n");
        server = StandInServer.start(EmeraldStandardPlugin.class, dir);
        run("join Alice", "join Bob", "give Alice EMERALD 20", "Alice /bank deposit 20", "give Bob EMERALD 20",
                "Bob /bank deposit 20", "give Bob DIAMOND 10", "Alice /market", "Bob /market");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.run(line));
        return out.toString();
    }

    private String balances() {
        return run("join Treasury", "Alice /balance", "Bob /balance", "Treasury /balance");
    }

    @Test
    void crossingOrdersFillAtTheMakerPriceRefundTheBuyerAndDeliverOffline() throws InterruptedException {
        // Bob's ask at $3 rests first, so Alice's bid at $4 fills at $3: escrow $8.80, cost $6.60.
        run("click Bob 22", "chat Bob diamond 5 3");
        Thread.sleep(5); // the maker is told by creation time in milliseconds
        run("click Alice 21", "chat Alice diamond 2 4");
        // Alice quits before Bob's $2 ask fills her $2 bid, so her diamond is queued for delivery
        // instead of going to her inventory.
        run("click Alice 21", "chat Alice diamond 1 2", "quit Alice", "click Bob 22", "chat Bob diamond 1 2");
        // The first claim takes the waiting diamond and the second finds none left.
        String out = run("join Alice", "Alice /market", "click Alice 24", "click Alice 24", "inv Alice");
        assertTrue(out.contains("Claimed 1 delivered item(s).") && out.contains("No deliveries waiting."), out);
        assertTrue(out.contains("DIAMOND x3"), out);
        out = balances();
        // Treasury: four $1 fees, 60+30 cents tax on the $6 fill, 20+10 cents on the $2 fill.
        assertTrue(out.contains("[Alice] Balance: $489.20") && out.contains("[Bob] Balance: $505.60"), out);
        assertTrue(out.contains("[Treasury] Balance: $5.20"), out);
    }

    @Test
    void cancelRefundsUnfilledEscrowWithItsTaxAndReturnsItems() {
        // Alice's bid rests first, so Bob's ask at $3 fills at her $4 with no refund.
        run("click Alice 21", "chat Alice diamond 3 4", "click Bob 22", "chat Bob diamond 1 3");
        // Slot 23 lists Alice's open orders, and clicking the first one cancels it.
        String out = run("Alice /market", "click Alice 23", "gui Alice", "click Alice 0");
        assertTrue(out.contains("\"BUY 2 @ $4.00\"") && out.contains("Order cancelled."), out);
        out = run("Bob /market", "click Bob 22", "chat Bob diamond 2 5", "Bob /market", "click Bob 23", "click Bob 0", "inv Bob");
        // Bob's unfilled ask of two is cancelled, so he ends with 10 - 1 sold = 9 diamonds.
        assertTrue(out.contains("Order cancelled.") && out.contains("DIAMOND x9"), out);
        out = balances();
        // Alice: $1 fee + $4.40 for the fill; the $8.80 escrow of the other 2 comes back. Fees stay paid.
        assertTrue(out.contains("[Alice] Balance: $494.60") && out.contains("[Bob] Balance: $501.80"), out);
        // $3 in fees plus 40 cents buy tax and 20 cents sell tax on the $4 fill; Bob's $500 - $2 +
        // $3.80 gives $501.80.
        assertTrue(out.contains("[Treasury] Balance: $3.60"), out);
    }

    @Test
    void ordersThatAreNotPlacedGiveTheListingFeeBack() {
        String out = run("click Alice 21", "chat Alice diamond 1 1000", "click Bob 22", "chat Bob diamond 20 3", "inv Bob");
        // A $1000 bid needs $1100 with tax, and Bob offers 20 diamonds while holding only 10.
        assertTrue(out.contains("[Alice] Not enough balance.") && out.contains("[Bob] You don't have enough of that item."), out);
        out = balances();
        // Both fees were refunded, so nothing reached the treasury.
        assertTrue(out.contains("[Alice] Balance: $500.00") && out.contains("[Bob] Balance: $500.00"), out);
        assertTrue(out.contains("[Treasury] Balance: $0.00"), out);
    }

    @Test
    void storeSaleTaxesAndListingFeeGoToTheTreasury() {
        // Bob lists the sword at $10 from the store screen and Alice buys the first listing. She
        // pays $11 with tax, while Bob gets $9.50 and pays the $1 fee.
        run("hand Bob DIAMOND_SWORD", "click Bob 32", "click Bob 48", "chat Bob 10", "click Alice 32", "click Alice 0");
        String out = balances();
        assertTrue(out.contains("[Alice] Balance: $489.00") && out.contains("[Bob] Balance: $508.50"), out);
        // $1 fee + $1 buy tax + 50 cents sell tax.
        assertTrue(out.contains("[Treasury] Balance: $2.50"), out);
    }
}
