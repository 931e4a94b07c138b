/*
 * Drives every market screen through the gui, click and chat lines: gui prints the open screen's
 * slots with their items and titles, click presses a slot, and chat answers the prompt that the
 * click opened. start zeroes the same-pair cooldown, appends each test's config and funds Alice
 * and Bob. With no fee settings, the balances in these tests move by trade prices alone. The tests
 * cover the main screen, prompt checks, the order book with its filter and pages, take by id,
 * explain and the store.
 */
package com.example.emeraldstandard.market.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.EmeraldStandardPlugin;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class MarketGuiTest {
    @TempDir File dir;
    StandInServer server;

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    /** Alice and Bob with $500 each, Bob with 10 diamonds; no pair cooldown. */
    private void start(String config) throws Exception {
        File cfg = new File(dir, "plugins/EmeraldStandard/config.yml");
        cfg.getParentFile().mkdirs();
        Files.writeString(cfg.toPath(), "antiAbuseV2:\n  velocity:\n    samePairItemCooldownSeconds: 0\n" + config);
        server = StandInServer.start(EmeraldStandardPlugin.class, dir);
        run("join Alice", "join Bob", "give Alice EMERALD 20", "Alice /bank deposit 20", "give Bob EMERALD 20",
                "Bob /bank deposit 20", "give Bob DIAMOND 10");
    }

    private String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.run(line));
        return out.toString();
    }

    @Test
    void mainScreenTradesCancelsAndOpensTheOtherScreens() throws Exception {
        start("market:\n  stats:\n    defaultTimeframe: 1d\n");
        String out = run("Bob /market", "gui Bob", "click Bob 22", "chat Bob diamond 5 3");
        // The printed main screen shows the slot layout that the clicks below rely on.
        assertTrue(out.contains("19: EMERALD x1 \"Instant Buy\"") && out.contains("32: GOLD_BLOCK x1 \"Store\""), out);
        assertTrue(out.contains("[Bob] Place Sell Order: done."), out);
        // Slot 19 buys at once from resting asks, slot 21 places a bid, and slot 20 sells at once
        // into resting bids.
        out = run("Alice /market", "click Alice 19", "chat Alice diamond 2", "click Alice 21", "chat Alice diamond 1 2",
                "click Bob 20", "chat Bob diamond 1", "Alice /balance", "Bob /balance", "inv Alice");
        // 2 bought at $3, 1 escrowed at $2 and sold into by Bob.
        assertTrue(out.contains("[Alice] Balance: $492.00") && out.contains("[Bob] Balance: $508.00"), out);
        // Alice: $500 - $6 - $2 = $492. Bob: $500 + $6 + $2 = $508.
        assertTrue(out.contains("DIAMOND x3"), out);
        out = run("click Bob 23", "gui Bob", "click Bob 0", "gui Bob", "inv Bob");
        assertTrue(out.contains("\"SELL 3 @ $3.00\""), out);
        // Cancelling returns the three unsold diamonds: 10 - 5 listed - 1 sold + 3 = 7.
        assertTrue(out.contains("Order cancelled.") && out.contains("\"No open orders\"") && out.contains("DIAMOND x7"), out);
        // Slot 52 leaves the orders screen. From the main screen, 24 shows deliveries and 25 opens
        // the order book, which starts on Emerald. The market is reopened before the store and
        // stats buttons, and the stats title carries the 1d default from config.
        out = run("click Bob 52", "click Bob 24", "click Bob 25", "Bob /market", "click Bob 32", "Bob /market", "click Bob 30");
        assertTrue(out.contains("No deliveries waiting.") && out.contains("opened: Order Book: Emerald"), out);
        assertTrue(out.contains("opened: Store") && out.contains("opened: Market Stats: Emerald (1d)"), out);
    }

    @Test
    void badPromptInputIsAskedAgainAndDisabledStoreIsHidden() throws Exception {
        start("store:\n  enabled: false\n");
        String out = run("Bob /market", "gui Bob", "click Bob 22", "chat Bob dimond 5 3", "chat Bob diamond five 3",
                "chat Bob diamond 0 3", "chat Bob diamond 5 0", "chat Bob diamond 5", "inv Bob");
        // With the store off its button is not drawn, and prompt answers are not broadcast as
        // chat.
        assertFalse(out.contains("\"Store\"") || out.contains("<Bob>"), out);
        // Five answers fail: an unknown item, a word quantity, a zero quantity, a zero price and a
        // missing price. That splits the text into six pieces, and no diamonds were listed.
        assertTrue(out.split("Invalid input").length == 6 && out.contains("DIAMOND x10"), out);
        // cancel ends the prompt and returns to the main screen.
        assertTrue(run("chat Bob cancel").contains("opened: Market"));
        out = run("Bob /market", "click Bob 32", "click Bob 20", "chat Bob diamond x", "chat Bob diamond 1");
        assertFalse(out.contains("opened: Store"), out);
        // Instant sell rejects a bad quantity, then finds no bids to fill.
        assertTrue(out.contains("Invalid input") && out.contains("No buy orders available."), out);
    }

    @Test
    void orderBookFiltersChangesItemAndTakesATypedQuantity() throws Exception {
        start("");
        run("Bob /market", "click Bob 22", "chat Bob diamond 3 3", "Alice /market", "click Alice 21", "chat Alice diamond 1 2");
        String out = run("Alice /market book diamond", "gui Alice");
        // The book shows bids and asks in one list.
        assertTrue(out.contains("0: DIAMOND x1 \"BUY 1 @ $2.00\"") && out.contains("1: DIAMOND x1 \"SELL 3 @ $3.00\""), out);
        // Slot 48 switches the filter to asks only.
        out = run("click Alice 48", "gui Alice");
        assertTrue(out.contains("0: DIAMOND x1 \"SELL 3 @ $3.00\"") && !out.contains("BUY 1"), out);
        // Bob's cheaper ask comes first now, but Alice takes from the order she clicked.
        run("Bob /market", "click Bob 22", "chat Bob diamond 1 2.5");
        // The click refers to the $3 ask shown before Bob's new one. Quantity 0 is rejected and 2
        // is filled from that order.
        out = run("click Alice 0", "chat Alice 0", "chat Alice 2", "Alice /balance", "Bob /balance", "gui Alice");
        assertTrue(out.contains("Invalid input") && out.contains("Order fill executed."), out);
        // Alice: $500 - $2 held for her bid - 2 x $3 = $492. Bob: $500 + $6 = $506.
        assertTrue(out.contains("[Alice] Balance: $492.00") && out.contains("[Bob] Balance: $506.00"), out);
        assertTrue(out.contains("\"SELL 1 @ $3.00\""), out);
        // Slot 53 moves to the next page, 50 changes the item through chat, and 52 returns to the
        // main screen.
        out = run("click Alice 53", "gui Alice", "click Alice 50", "chat Alice emerald", "click Alice 52");
        assertTrue(out.contains("Page 2/1") && out.contains("opened: Order Book: Emerald") && out.contains("opened: Market"), out);
    }

    @Test
    void takeByIdFillsOrRefuses() throws Exception {
        start("");
        String out = run("Bob /market", "click Bob 22", "chat Bob diamond 3 3", "Alice /market book diamond", "gui Alice");
        // The order id is read from the printed order book screen.
        Matcher m = Pattern.compile("Order ID: (\\S+)").matcher(out);
        assertTrue(m.find(), out);
        String id = m.group(1);
        out = run("Alice /market take " + id + " 4", "Bob /market take " + id + " 1", "Alice /market take 12 1",
                "Alice /market take " + id + " 2", "Alice /balance", "Bob /balance", "inv Alice");
        // The first three takes are refused; only the last one fills.
        assertTrue(out.contains("Quantity exceeds order remaining (3).") && out.contains("You cannot trade with your own order"), out);
        assertTrue(out.contains("orderId must be a full UUID.") && out.contains("Order fill executed."), out);
        // Two at $3: Alice has $494 and Bob $506.
        assertTrue(out.contains("[Alice] Balance: $494.00") && out.contains("[Bob] Balance: $506.00") && out.contains("DIAMOND x2"), out);
    }

    @Test
    void explainPrintsTheParts() throws Exception {
        start("");
        String out = run("Alice /market explain");
        // explain prints the command list, including take.
        assertTrue(out.contains("Market system explanation") && out.contains("/market take <orderId> <qty>"), out);
    }

    @Test
    void storeListsBuysAndCancels() throws Exception {
        start("");
        String out = run("hand Bob DIAMOND_SWORD", "Bob /market", "click Bob 32", "click Bob 48", "chat Bob ten",
                "chat Bob 10", "Alice /market", "click Alice 32", "gui Alice");
        // The price prompt rejects a word and then lists at $10.
        assertTrue(out.contains("Invalid input") && out.contains("Listed for $10.00."), out);
        assertTrue(out.contains("0: DIAMOND_SWORD x1 | Price: $10.00 | Seller: Bob | Click to buy"), out);
        // Bob's newer listing comes first now, but Alice buys the one she clicked.
        out = run("hand Bob IRON_SWORD", "click Bob 48", "chat Bob 5", "click Alice 0", "Alice /balance", "Bob /balance", "inv Alice");
        assertTrue(out.contains("[Alice] Balance: $490.00") && out.contains("[Bob] Balance: $510.00") && out.contains("0: DIAMOND_SWORD x1"), out);
        // Bob's click on the first listing hits his own and is refused. After slot 49, clicking
        // the first entry cancels his iron sword listing and returns the sword.
        out = run("click Bob 0", "click Bob 49", "click Bob 0", "inv Bob", "gui Bob");
        assertTrue(out.contains("cannot buy your own listing") && out.contains("Listing cancelled"), out);
        assertTrue(out.contains("IRON_SWORD x1") && out.contains("\"No listings\""), out);
    }
}
