/*
 * Runs a scripted session that moves fees and taxes into the treasury and then applies for three
 * loans of falling size. It checks the chat transcript, then the treasury_ledger table in
 * treasury.db. A $10 diamond trade with a $20 listing fee and 10% buy and sell taxes brings the
 * treasury to 20 + 1 + 1 = $22, of which $10 is reserve and $12 is spendable. The server is
 * stopped in a finally block before the database is opened, so the query reads the ledger the
 * plugin wrote.
 */
package com.example.emeraldstandard.treasury;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.EmeraldStandardPlugin;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The treasury's own ledger: fees and taxes in, reserve, spendable liquidity and minting caps on loans. */
class TreasuryServiceTest {
    @TempDir
    File dir;

    @Test
    void collectsFeesKeepsReserveAndMintsWithinItsCap() throws Exception {
        // The plugin's data folder: config.yml is written here before start, and treasury.db is
        // read from here afterwards.
        File data = new File(dir, "plugins/EmeraldStandard");
        data.mkdirs();
        // The $1 daily minting cap is what lets the $23 loan through while refusing the $24 one.
        Files.writeString(new File(data, "config.yml").toPath(), """
                treasury: {enabled: true, reserve: {dollars: 10}, minting: {enabled: true, maxPerDayDollars: 1}}
                loans: {enabled: true, unsecured: {minPrincipalDollars: 1}}
                credit: {effects: {enabled: false}}
                market: {fees: {defaults: {buyTaxPercent: 10, sellTaxPercent: 10, listingFeeDollars: 20}}}
                """);
        StandInServer server = StandInServer.start(EmeraldStandardPlugin.class, dir);
        StringBuilder out = new StringBuilder();
        try {
            for (String line : new String[]{"join Alice", "join Bob", "give Alice EMERALD 4", "Alice /bank deposit 4",
                    "give Bob EMERALD 4", "Bob /bank deposit 4", "give Bob DIAMOND 1",
                    "Bob /market", "click Bob 22", "chat Bob diamond 1 10", "Alice /market", "click Alice 19", "chat Alice diamond 1",
                    "/creditscore set Alice 1200", "Alice /loan info",
                    // Debt may reach 2x the $12 spendable; $24 lacks $2 of the $22 balance but only $1 may be minted.
                    "Alice /loan apply unsecured 25 7", "Alice /loan apply unsecured 24 7", "Alice /loan apply unsecured 23 7",
                    "Alice /loan info", "Alice /balance"}) {
                out.append(server.run(line));
            }
        } finally {
            // Runs even when a script line throws, and always before the ledger query below.
            server.stop();
        }
        String s = out.toString();
        assertTrue(s.contains("Treasury: bal=$22.00 reserve=$10.00 spendable=$12.00"), s);
        // The refusal given to the $25 application.
        assertTrue(s.contains("The treasury does not have the liquidity for this loan."), s);
        // The refusal given to the $24 application.
        assertTrue(s.contains("The treasury cannot fund this loan."), s);
        // The $23 loan needs $1 minted, leaving 22 + 1 - 23 = $0. Spendable shows $0.00 rather
        // than 0 - 10 = -$10.
        assertTrue(s.contains("Loan approved and funded.") && s.contains("Treasury: bal=$0.00 reserve=$10.00 spendable=$0.00"), s);
        // Alice's balance includes the $23 principal paid out to her.
        assertTrue(s.contains("[Alice] Balance: $112.00"), s);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(data, "treasury.db"));
             ResultSet rs = c.createStatement().executeQuery(
                     "SELECT group_concat(kind || '=' || total) FROM (SELECT kind, SUM(amount_cents) total FROM treasury_ledger GROUP BY kind ORDER BY kind)")) {
            // Totals in cents per kind: fees of 2000, taxes of 2 × 100, the $1 mint in, and the
            // $23 principal out as a negative amount. The kinds come in alphabetical order from
            // the ORDER BY.
            assertEquals("EXPENSE_LOAN_PRINCIPAL=-2300,INCOME_FEE=2000,INCOME_MINT=100,INCOME_TAX=200", rs.getString(1));
        }
    }
}
