/*
 * Drives the company commands as scripted players and checks the chat and inventory output, then
 * the company's bank balance in economy.db. Creating a company costs 15 emeralds. A LENDER
 * proposal costs 10 and a BANK proposal 20, split into per-director shares that each yes voter
 * escrows. A proposal stays open until its escrow is full. Cancelling refunds the escrow, and a
 * refund owed to an offline director waits until that director rejoins.
 */
package com.example.emeraldstandard.company;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.EmeraldStandardPlugin;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class CompanyCommandTest {
    @TempDir File dir;
    StandInServer server;

    @AfterEach
    void stop() {
        // This is null-safe and clears the field, so a test that stops the server itself is not
        // stopped again by @AfterEach.
        if (server != null) server.stop();
        server = null;
    }

    /**
     * start creates the server. run returns the joined output of its lines, so each assertion
     * searches only what happened since the last call.
     */
    private String start(String... lines) {
        server = StandInServer.start(EmeraldStandardPlugin.class, dir);
        return run(lines);
    }

    private String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.run(line));
        return out.toString();
    }

    @Test
    void createDirectorsVoteAndCancelWithQueuedRefund() throws Exception {
        String out = start("join Alice", "join Bob", "give Alice EMERALD 20", "give Bob EMERALD 20",
                "Alice /company create Acme", "inv Alice", "Alice /company list",
                "Alice /company directors Acme add Bob", "Alice /company directors Acme list",
                "Alice /company propose Acme lender", "Alice /company info Acme");
        // Alice had 20, so the 15-emerald fee leaves her 5.
        assertTrue(out.contains("Created Ltd company (cost 15 emeralds).") && out.contains("EMERALD x5"), out);
        assertTrue(out.contains("Companies: Acme") && out.contains("Directors: [Alice, Bob]"), out);
        // The proposer counts as a yes vote and escrows her share at once: 10 over two directors
        // is 5, which is all Alice has left.
        assertTrue(out.contains("Open LENDER proposal votes=1 yes / 0 no, escrowed 5/10 emeralds"), out);

        // Bob's yes completes the escrow, so the proposal closes and the flag is set. The
        // lowercase name shows that lookups ignore case.
        out = run("Bob /company vote Acme lender yes", "Alice /company info acme");
        assertTrue(out.contains("Flags: lenderAgency=true, bank=false") && !out.contains("Open LENDER"), out);
        // The account id is kept so its stored balance can be read after the server stops.
        Matcher m = Pattern.compile("Bank account UUID: (\\S+)").matcher(out);
        assertTrue(m.find(), out);
        String account = m.group(1);

        // With three directors the bank share is 7: two YES votes are a majority but escrow only 14 of 20.
        out = run("give Alice EMERALD 10", "Alice /company directors Acme add Carol", "Alice /company propose Acme bank",
                "Bob /company vote Acme bank yes", "Alice /company info Acme", "quit Bob",
                "Alice /company cancel Acme bank", "join Bob", "Bob /company", "inv Bob", "inv Alice", "Bob /company");
        assertTrue(out.contains("Open BANK proposal votes=2 yes / 0 no, escrowed 14/20 emeralds"), out);
        assertTrue(out.contains("bank=false") && out.contains("Proposal cancelled."), out);
        assertTrue(out.contains("[Bob] Refunded 7 escrowed emeralds"), out);
        // Alice has 0 + 10 given - 7 escrowed + 7 refunded = 10, and Bob has 20 - 5 lender - 7
        // bank + 7 refunded = 15.
        assertTrue(out.contains("[inv] 0: EMERALD x15") && out.contains("[inv] 0: EMERALD x10"), out);
        // The first and last index match, so the refund arrives once even though Bob runs /company
        // twice after rejoining.
        assertEquals(out.indexOf("Refunded"), out.lastIndexOf("Refunded"), out);

        stop();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "plugins/EmeraldStandard/economy.db"));
             PreparedStatement ps = c.prepareStatement("SELECT cents FROM balances WHERE uuid=?")) {
            ps.setString(1, account);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            // Only the lender escrow, 10 emeralds at 2500 cents each, stays in the account,
            // because the cancelled bank escrow went back to the directors.
            assertEquals(10 * 2500L, rs.getLong(1));
        }
    }

    @Test
    void refusalsChangeNothing() {
        String out = start("join Alice", "join Bob", "give Alice EMERALD 14", "Alice /company create Acme",
                "Alice /company create A-b", "inv Alice");
        // A refused create takes nothing, and Alice still holds all 14.
        assertTrue(out.contains("You need 15 emeralds") && out.contains("EMERALD x14"), out);
        assertTrue(out.contains("Name must be 3-16 letters"), out);

        out = run("give Alice EMERALD 1", "Alice /company create Acme", "give Bob EMERALD 15", "Bob /company create ACME",
                "inv Bob", "Alice /company info Nope", "Bob /company vote Acme lender yes", "Bob /company propose Acme lender",
                "Bob /company directors Acme add Bob", "Alice /company propose Acme lender", "Alice /company info Acme");
        // The name check ignores case, and the refusal leaves Bob's 15 emeralds untouched.
        assertTrue(out.contains("That company name is taken.") && out.contains("EMERALD x15"), out);
        assertTrue(out.contains("Company not found.") && out.contains("Only directors can vote."), out);
        assertTrue(out.contains("Only directors can propose.") && out.contains("Only the owner can change directors."), out);
        // Alone, Alice's share is the whole 10 and she has none left.
        assertTrue(out.contains("You need 10 emeralds") && !out.contains("Open LENDER"), out);

        out = run("Alice /company directors Acme add Bob", "Alice /company directors Acme add Bob",
                "Alice /company directors Acme remove Alice", "give Alice EMERALD 5", "Alice /company propose Acme lender",
                "Alice /company propose Acme lender", "Bob /company cancel Acme lender", "Alice /company vote Acme lender no",
                "inv Alice", "Alice /company info Acme");
        assertTrue(out.contains("Already a director.") && out.contains("The owner cannot be removed."), out);
        assertTrue(out.contains("A LENDER proposal is already open.") && out.contains("Only the proposer or the owner"), out);
        // Switching Alice's vote from yes to no returns her 5, so the escrow falls back to 0/10
        // and she holds 5 again.
        assertTrue(out.contains("EMERALD x5") && out.contains("votes=0 yes / 1 no, escrowed 0/10 emeralds"), out);
    }
}
