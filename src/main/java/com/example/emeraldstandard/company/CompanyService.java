/*
 * Runs Ltd companies on their own SQLite connection. Public methods take a player and a company
 * name, check rights and inventory, write through the update and queryLong helpers, and return
 * null on success or a message to show. A proposal to become a lender or bank is opened by a
 * director, who votes YES at once; each YES escrows that voter's share of emeralds from the
 * inventory, and vote checks after every ballot whether the proposal passes. Cancelling returns
 * escrow to online voters and queues it in refunds for offline ones until claimQueuedRefunds. All
 * public methods synchronize on the service because they share the one connection.
 */
package com.example.emeraldstandard.company;

import com.example.emeraldstandard.credit.CreditService;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.util.TextUtil;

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

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Ltd companies, kept in companies.db: an owner, directors, a bank account in EconomyService, and
 * director votes that make the company a lender agency or a bank once its directors have escrowed
 * the funding in emeralds.
 */
public final class CompanyService implements AutoCloseable {

    /**
     * Taken from the inventory only after both creation inserts succeed.
     */
    public static final int CREATE_COST_EMERALDS = 15;
    public static final int LENDER_FUNDING_EMERALDS = 10;
    public static final int BANK_FUNDING_EMERALDS = 20;

    /**
     * Built from COMPANY_SELECT, whose column order matches these components one to one.
     */
    public record Company(long id, String name, UUID owner, UUID bankAccount, boolean lenderAgency, boolean bank) {}

    /** kind is "LENDER" or "BANK"; fundingEmeralds is fixed when the proposal opens. */
    public record Proposal(long id, long companyId, String kind, UUID proposer, int fundingEmeralds) {}

    /**
     * Callers add their own WHERE clause; the columns are read by position 1 to 6.
     */
    private static final String COMPANY_SELECT = "SELECT id,name,owner,bank_account,lender_agency,bank FROM companies";

    private final Plugin plugin;
    private final EconomyService economy;

    /**
     * One connection for the whole service, opened by init; every method that uses it is reached
     * through a synchronized method.
     */
    private Connection conn;

    public CompanyService(Plugin plugin, EconomyService economy) {
        this.plugin = plugin;
        this.economy = economy;
    }

    public void init() throws SQLException {
        File dbFile = new File(plugin.getDataFolder(), "companies.db");
        dbFile.getParentFile().mkdirs();
        conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
        try (Statement st = conn.createStatement()) {
            st.executeUpdate("PRAGMA journal_mode=WAL;");
            // NOCASE makes the name unique, and found, in any case.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS companies (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "name TEXT NOT NULL UNIQUE COLLATE NOCASE, owner TEXT NOT NULL, bank_account TEXT NOT NULL, " +
                    "lender_agency INTEGER NOT NULL DEFAULT 0, bank INTEGER NOT NULL DEFAULT 0);");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS directors (company_id INTEGER NOT NULL, uuid TEXT NOT NULL, " +
                    "PRIMARY KEY(company_id, uuid));");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS proposals (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "company_id INTEGER NOT NULL, kind TEXT NOT NULL, proposer TEXT NOT NULL, funding INTEGER NOT NULL, " +
                    "status TEXT NOT NULL);");
            // The key allows one vote row per director and proposal, which the upsert in vote
            // overwrites on a new ballot.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS votes (proposal_id INTEGER NOT NULL, uuid TEXT NOT NULL, " +
                    "yes INTEGER NOT NULL, escrow INTEGER NOT NULL, PRIMARY KEY(proposal_id, uuid));");
            // No key here: a player can collect several rows, which claimQueuedRefunds sums and
            // deletes together.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS refunds (uuid TEXT NOT NULL, emeralds INTEGER NOT NULL);");
        }
    }

    public static String prettyPlayer(UUID id) {
        return CreditService.playerName(id);
    }

    /**
     * Thanks to the NOCASE column, "acme" finds a company stored as "Acme"; a database error also
     * returns null, so callers report it as "Company not found."
     */
    public synchronized Company findByName(String name) {
        try (PreparedStatement ps = prepare(COMPANY_SELECT + " WHERE name=?", name); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? new Company(rs.getLong(1), rs.getString(2), UUID.fromString(rs.getString(3)),
                    UUID.fromString(rs.getString(4)), rs.getInt(5) != 0, rs.getInt(6) != 0) : null;
        } catch (SQLException e) {
            plugin.getLogger().warning("company lookup failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Sorted by the column's NOCASE collation; a failed query gives an empty or partial list
     * instead of an exception.
     */
    public synchronized List<String> listCompanyNames() {
        List<String> names = new ArrayList<>();
        try (PreparedStatement ps = prepare("SELECT name FROM companies ORDER BY name"); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) names.add(rs.getString(1));
        } catch (SQLException e) {
            plugin.getLogger().warning("company list failed: " + e.getMessage());
        }
        return names;
    }

    /** The owner first, then the others in the order they were added. */
    public synchronized List<UUID> directors(long companyId) {
        List<UUID> ids = new ArrayList<>();
        // Ordering by rowid gives insertion order; createLtd inserts the owner right after the
        // company row, so the owner comes first.
        try (PreparedStatement ps = prepare("SELECT uuid FROM directors WHERE company_id=? ORDER BY rowid", companyId);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) ids.add(UUID.fromString(rs.getString(1)));
        } catch (SQLException e) {
            plugin.getLogger().warning("directors lookup failed: " + e.getMessage());
        }
        return ids;
    }

    /**
     * propose refuses to open a second OPEN proposal of the same kind, so at most one row is
     * expected; only the first is read.
     */
    public synchronized Proposal openProposal(long companyId, String kind) {
        try (PreparedStatement ps = prepare("SELECT id,kind,proposer,funding FROM proposals " +
                "WHERE company_id=? AND kind=? AND status='OPEN'", companyId, kind);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? new Proposal(rs.getLong(1), companyId, rs.getString(2),
                    UUID.fromString(rs.getString(3)), rs.getInt(4)) : null;
        } catch (SQLException e) {
            plugin.getLogger().warning("proposal lookup failed: " + e.getMessage());
            return null;
        }
    }

    public synchronized String createLtd(Player player, String name) {
        // For example "ab" and "my-co" are rejected, while "Acme_Co" passes.
        if (name == null || !name.matches("[A-Za-z0-9_]{3,16}")) return "Name must be 3-16 letters, digits or underscores.";
        if (findByName(name) != null) return "That company name is taken.";
        // Checked before any database write, so a player without 15 emeralds leaves no company row
        // behind.
        if (!player.getInventory().containsAtLeast(new ItemStack(Material.EMERALD), CREATE_COST_EMERALDS)) {
            return "You need " + CREATE_COST_EMERALDS + " emeralds in your inventory.";
        }
        String owner = player.getUniqueId().toString();
        try {
            // The bank account is a fresh UUID; EconomyService opens its balance at the first deposit.
            update("INSERT INTO companies(name,owner,bank_account) VALUES(?,?,?)", name, owner, UUID.randomUUID().toString());
            // last_insert_rowid() is the id of the company row just inserted on the same
            // connection, which is why both inserts run back to back inside this synchronized
            // method.
            update("INSERT INTO directors(company_id,uuid) VALUES(last_insert_rowid(),?)", owner);
        } catch (SQLException e) {
            return dbError(e);
        }
        player.getInventory().removeItem(new ItemStack(Material.EMERALD, CREATE_COST_EMERALDS));
        return null;
    }

    public synchronized String addDirector(Player player, String companyName, OfflinePlayer target) {
        Company c = findByName(companyName);
        if (c == null) return "Company not found.";
        if (!c.owner().equals(player.getUniqueId())) return "Only the owner can change directors.";
        try {
            // The director count changes share, so a new director lowers the share of later YES
            // votes on an open proposal; with funding 20, two directors pay 10 each, three pay 7.
            if (isDirector(c.id(), target.getUniqueId())) return "Already a director.";
            update("INSERT INTO directors(company_id,uuid) VALUES(?,?)", c.id(), target.getUniqueId().toString());
            return null;
        } catch (SQLException e) {
            return dbError(e);
        }
    }

    public synchronized String removeDirector(Player player, String companyName, OfflinePlayer target) {
        Company c = findByName(companyName);
        if (c == null) return "Company not found.";
        if (!c.owner().equals(player.getUniqueId())) return "Only the owner can change directors.";
        // Keeps the owner a director, so a company is never left without the member who can change
        // directors.
        if (c.owner().equals(target.getUniqueId())) return "The owner cannot be removed.";
        try {
            int n = update("DELETE FROM directors WHERE company_id=? AND uuid=?", c.id(), target.getUniqueId().toString());
            // Zero rows deleted means the target was not on the board.
            return n == 0 ? "Not a director." : null;
        } catch (SQLException e) {
            return dbError(e);
        }
    }

    public synchronized String propose(Player player, String companyName, String kindName) {
        Company c = findByName(companyName);
        if (c == null) return "Company not found.";
        String kind = kind(kindName);
        if (kind == null) return "Kind must be lender or bank.";
        try {
            if (!isDirector(c.id(), player.getUniqueId())) return "Only directors can propose.";
            // A company that already holds the kind cannot propose it again; passing sets the
            // matching flag.
            if (kind.equals("BANK") ? c.bank() : c.lenderAgency()) return c.name() + " already has " + kind + ".";
            if (openProposal(c.id(), kind) != null) return "A " + kind + " proposal is already open.";
            // The funding is fixed into the proposal row here; later changes to the director count
            // change each share, not the total.
            int funding = kind.equals("BANK") ? BANK_FUNDING_EMERALDS : LENDER_FUNDING_EMERALDS;
            int share = share(c.id(), funding);
            // Checked before the insert, so a proposer who is short leaves no open proposal
            // behind.
            if (!player.getInventory().containsAtLeast(new ItemStack(Material.EMERALD), share)) return shortOf(share);
            update("INSERT INTO proposals(company_id,kind,proposer,funding,status) VALUES(?,?,?,?,'OPEN')",
                    c.id(), kind, player.getUniqueId().toString(), funding);
            // The proposer's YES is cast at once and escrows their share; in a one-director
            // company, funding 10 gives a share of 10, 1*2 > 1 and 10 >= 10, so the proposal
            // passes on the spot.
            return vote(player, c, openProposal(c.id(), kind), true);
        } catch (SQLException e) {
            return dbError(e);
        }
    }

    public synchronized String castVote(Player player, String companyName, String kindName, boolean yes) {
        Company c = findByName(companyName);
        if (c == null) return "Company not found.";
        String kind = kind(kindName);
        if (kind == null) return "Kind must be lender or bank.";
        try {
            if (!isDirector(c.id(), player.getUniqueId())) return "Only directors can vote.";
            Proposal p = openProposal(c.id(), kind);
            if (p == null) return "No open " + kind + " proposal.";
            // A director who voted before may vote again; vote keeps or returns their escrow to
            // match the new choice.
            return vote(player, c, p, yes);
        } catch (SQLException e) {
            return dbError(e);
        }
    }

    public synchronized String cancelProposal(Player player, String companyName, String kindName) {
        Company c = findByName(companyName);
        if (c == null) return "Company not found.";
        String kind = kind(kindName);
        if (kind == null) return "Kind must be lender or bank.";
        Proposal p = openProposal(c.id(), kind);
        if (p == null) return "No open " + kind + " proposal.";
        UUID me = player.getUniqueId();
        // Unlike propose and castVote, this does not check director status; only the proposer or
        // the owner gets past it.
        if (!me.equals(p.proposer()) && !me.equals(c.owner())) return "Only the proposer or the owner can cancel.";
        List<String> voters = new ArrayList<>();
        List<Integer> shares = new ArrayList<>();
        try {
            // Escrow holders are read before the escrow is zeroed below, since after the update
            // their amounts would be lost.
            try (PreparedStatement ps = prepare("SELECT uuid,escrow FROM votes WHERE proposal_id=? AND escrow>0", p.id());
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) { voters.add(rs.getString(1)); shares.add(rs.getInt(2)); }
            }
            update("UPDATE proposals SET status='CANCELLED' WHERE id=?", p.id());
            update("UPDATE votes SET escrow=0 WHERE proposal_id=?", p.id());
            for (int i = 0; i < voters.size(); i++) {
                Player online = Bukkit.getPlayer(UUID.fromString(voters.get(i)));
                // Online voters get their emeralds at once; offline ones get a refunds row for
                // claimQueuedRefunds.
                if (online != null) give(online, shares.get(i));
                else update("INSERT INTO refunds(uuid,emeralds) VALUES(?,?)", voters.get(i), shares.get(i));
            }
            return null;
        } catch (SQLException e) {
            return dbError(e);
        }
    }

    public synchronized void claimQueuedRefunds(Player player) {
        String me = player.getUniqueId().toString();
        try {
            // Sums every queued row for the player, so several cancelled proposals are paid out in
            // one go.
            long n = queryLong("SELECT COALESCE(SUM(emeralds),0) FROM refunds WHERE uuid=?", me);
            if (n <= 0) return;
            // Rows are deleted before the emeralds are handed out, so a claim is paid once.
            update("DELETE FROM refunds WHERE uuid=?", me);
            give(player, (int) n);
            player.sendMessage(TextUtil.ok("Refunded " + n + " escrowed emeralds from a cancelled company proposal."));
        } catch (SQLException e) {
            plugin.getLogger().warning("refund claim failed: " + e.getMessage());
        }
    }

    public synchronized String voteCounts(long proposalId) {
        try {
            // Counts every vote row, including those of players no longer directors, while the
            // pass rule in vote counts only current directors.
            long yes = queryLong("SELECT COUNT(*) FROM votes WHERE proposal_id=? AND yes=1", proposalId);
            long no = queryLong("SELECT COUNT(*) FROM votes WHERE proposal_id=? AND yes=0", proposalId);
            return yes + " yes / " + no + " no";
        } catch (SQLException e) {
            return "?";
        }
    }

    public synchronized String proposalFundingSummary(Proposal p) {
        try {
            // For example "escrowed 14/20 emeralds" after two YES votes of 7 on a bank proposal.
            return "escrowed " + escrowed(p.id()) + "/" + p.fundingEmeralds() + " emeralds";
        } catch (SQLException e) {
            return "escrowed ?/" + p.fundingEmeralds() + " emeralds";
        }
    }

    /**
     * A YES escrows the voter's share, a NO gives it back. The proposal passes when YES votes of
     * current directors are more than half of them and the escrow covers the funding.
     */
    private String vote(Player player, Company c, Proposal p, boolean yes) throws SQLException {
        String me = player.getUniqueId().toString();
        // queryLong returns 0 when the voter has no row yet, so a first ballot and a ballot with
        // nothing escrowed look the same.
        long held = queryLong("SELECT escrow FROM votes WHERE proposal_id=? AND uuid=?", p.id(), me);
        int share = share(c.id(), p.fundingEmeralds());
        // Only a YES with nothing yet held needs emeralds; a repeated YES keeps the earlier escrow
        // and takes nothing new.
        if (yes && held == 0 && !player.getInventory().containsAtLeast(new ItemStack(Material.EMERALD), share)) {
            return shortOf(share);
        }
        // A YES keeps what is held or sets a new share, and a NO sets the escrow to 0; the held
        // amount is paid back below.
        long escrow = yes ? (held > 0 ? held : share) : 0;
        update("INSERT INTO votes(proposal_id,uuid,yes,escrow) VALUES(?,?,?,?) " +
                "ON CONFLICT(proposal_id,uuid) DO UPDATE SET yes=excluded.yes, escrow=excluded.escrow",
                p.id(), me, yes ? 1 : 0, escrow);
        // Emeralds are taken only after the upsert succeeds, so a database error leaves the
        // inventory untouched.
        if (yes && held == 0) player.getInventory().removeItem(new ItemStack(Material.EMERALD, share));
        if (!yes && held > 0) give(player, (int) held);

        // The join drops votes from players removed from the board, so only current directors
        // count.
        long yesVotes = queryLong("SELECT COUNT(*) FROM votes v JOIN directors d ON d.company_id=? AND d.uuid=v.uuid " +
                "WHERE v.proposal_id=? AND v.yes=1", c.id(), p.id());
        long directors = queryLong("SELECT COUNT(*) FROM directors WHERE company_id=?", c.id());
        long total = escrowed(p.id());
        // Both halves must hold: with three directors and bank funding 20 (share 7), two YES votes
        // give 4 > 3 but only 14 escrowed, so the proposal stays open; a third YES brings 21 >= 20
        // and it passes.
        if (yesVotes * 2 > directors && total >= p.fundingEmeralds()) {
            update("UPDATE proposals SET status='PASSED' WHERE id=?", p.id());
            update("UPDATE companies SET " + (p.kind().equals("BANK") ? "bank" : "lender_agency") + "=1 WHERE id=?", c.id());
            // The whole escrow, not the funding, is credited: 21 emeralds at the default price of
            // 2500 cents give 52500 cents; the escrow column is left as it is.
            economy.deposit(c.bankAccount(), total * economy.emeraldPriceCents());
        }
        return null;
    }

    private static String kind(String name) {
        // Matching ignores case, so "Bank" becomes "BANK"; null and any other word give null.
        String k = name == null ? "" : name.toUpperCase(Locale.ROOT);
        return k.equals("LENDER") || k.equals("BANK") ? k : null;
    }

    private static String shortOf(int share) {
        return "You need " + share + " emeralds in your inventory for your share of the funding.";
    }

    /** The funding split over the current directors, rounded up. */
    private int share(long companyId, int funding) throws SQLException {
        // The floor of 1 keeps the division defined when a company has no director rows.
        long n = Math.max(1L, queryLong("SELECT COUNT(*) FROM directors WHERE company_id=?", companyId));
        // Rounds up: funding 20 over 3 directors gives (20 + 2) / 3 = 7, so the shares together
        // can exceed the funding.
        return (int) ((funding + n - 1) / n);
    }

    private long escrowed(long proposalId) throws SQLException {
        // COALESCE turns the NULL sum of a proposal without votes into 0.
        return queryLong("SELECT COALESCE(SUM(escrow),0) FROM votes WHERE proposal_id=?", proposalId);
    }

    private boolean isDirector(long companyId, UUID id) throws SQLException {
        return queryLong("SELECT COUNT(*) FROM directors WHERE company_id=? AND uuid=?", companyId, id.toString()) > 0;
    }

    /** Into the inventory; what does not fit is dropped at the player's feet. */
    private static void give(Player player, int emeralds) {
        // addItem returns the stacks that did not fit, and each is dropped at the player's
        // location.
        player.getInventory().addItem(new ItemStack(Material.EMERALD, emeralds)).values()
                .forEach(rem -> player.getWorld().dropItemNaturally(player.getLocation(), rem));
    }

    private String dbError(SQLException e) {
        plugin.getLogger().warning("company update failed: " + e.getMessage());
        return "Database error.";
    }

    private PreparedStatement prepare(String sql, Object... args) throws SQLException {
        // Arguments are bound in order to the ? placeholders, starting at 1.
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
        } catch (SQLException e) {
            // Closed here because the caller never receives the statement when binding fails.
            ps.close();
            throw e;
        }
        return ps;
    }

    private int update(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args)) {
            // Returns the number of changed rows, which removeDirector uses to detect a target
            // that was not a director.
            return ps.executeUpdate();
        }
    }

    private long queryLong(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
            // An empty result reads as 0, which vote relies on for a voter without a row.
            return rs.next() ? rs.getLong(1) : 0L;
        }
    }

    @Override
    public void close() {
        // Safe to call when init never ran, since conn is then still null.
        try { if (conn != null && !conn.isClosed()) conn.close(); } catch (SQLException ignored) {}
    }
}
