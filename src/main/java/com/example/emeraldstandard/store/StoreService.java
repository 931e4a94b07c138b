/*
 * Runs a player item marketplace on one SQLite table: sellers list the stack in their main hand at
 * a total price, buyers pay that price plus tax, and the seller or an admin can cancel. Build the
 * service, call the optional setters, then call init() before any listing operation, because each
 * one uses the connection that init opens. Money moves through EconomyService, fees come from
 * FeePolicy and may be adjusted by the credit policy, and collected fees and taxes go through
 * collectToTreasury. Items are stored as BLOBs written by Bukkit object streams, and exceptions
 * from the credit, anti-abuse and accounting hooks are caught and ignored.
 */
package com.example.emeraldstandard.store;

import com.example.emeraldstandard.abuse.AntiAbuseService;
import com.example.emeraldstandard.credit.CreditPolicyService;
import com.example.emeraldstandard.credit.CreditService;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.fees.FeePolicy;
import com.example.emeraldstandard.treasury.TreasuryService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Item listing marketplace.
 *
 * - Stores listings in a small SQLite DB: store.db in the plugin data folder
 * - Integrates with fee policy
 * - Optional credit-linked clamps: listing limit and fee adjustments by credit
 * - Optional anti-abuse: pre-trade check + execution recording
 */
public final class StoreService implements AutoCloseable {

  /**
   * Denominator for parts-per-million rates, so a rate of 25_000 ppm means 2.5%.
   */
  private static final int PPM_DENOM = 1_000_000;

  private final Plugin plugin;
  private final EconomyService economy;
  private final FeePolicy feePolicy;
  /**
   * Fallback account for collected money when treasury accounting is absent, disabled or throws;
   * if this is also null, the collected amounts are not deposited anywhere.
   */
  private final UUID treasury;
  private final boolean enabled;
  /**
   * Base cap on open listings per seller, which the credit policy may replace; the constructor
   * keeps it at least 1.
   */
  private final int maxListingsPerPlayer;
  private final boolean blockIllegalItems;

  /**
   * The single connection opened by init(); it is null before init and stays null when the store
   * is disabled.
   */
  private Connection conn;

  /**
   * Optional collaborators set after construction; while one is null, its hooks are skipped.
   */
  private CreditService credit;
  private CreditPolicyService creditPolicy;
  private AntiAbuseService antiAbuse;
  private TreasuryService treasuryAccounting;

  public StoreService(Plugin plugin, EconomyService economy, FeePolicy feePolicy,
                      UUID treasury, boolean enabled, int maxListingsPerPlayer, boolean blockIllegalItems) {
    this.plugin = plugin;
    this.economy = economy;
    this.feePolicy = feePolicy;
    this.treasury = treasury;
    this.enabled = enabled;
    // A configured value of 0 or -5 becomes 1, so each seller can always have at least one
    // listing.
    this.maxListingsPerPlayer = Math.max(1, maxListingsPerPlayer);
    this.blockIllegalItems = blockIllegalItems;
  }

  public boolean isEnabled() { return enabled; }

  public void setCreditService(CreditService credit) { this.credit = credit; }

  public void setCreditPolicy(CreditPolicyService creditPolicy) { this.creditPolicy = creditPolicy; }

  public void setAntiAbuse(AntiAbuseService antiAbuse) { this.antiAbuse = antiAbuse; }

  public void setTreasuryAccounting(TreasuryService treasuryAccounting) {
    this.treasuryAccounting = treasuryAccounting;
  }

  /**
   * Does nothing when disabled; otherwise it opens store.db and creates the table if it is
   * missing, and it must finish before any query runs.
   */
  public void init() throws SQLException {
    if (!enabled) return;
    File dbFile = new File(plugin.getDataFolder(), "store.db");
    // Creates the plugin data folder first, because SQLite creates the file but not its parent
    // directories.
    dbFile.getParentFile().mkdirs();
    this.conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
    try (Statement st = conn.createStatement()) {
      st.executeUpdate("PRAGMA journal_mode=WAL;");
      // price_cents holds the price of the whole stack, and created_at holds epoch milliseconds,
      // which listAll and listBySeller sort by.
      st.executeUpdate("CREATE TABLE IF NOT EXISTS store_listings (" +
          "id TEXT PRIMARY KEY, " +
          "seller_uuid TEXT NOT NULL, " +
          "item_blob BLOB NOT NULL, " +
          "price_cents INTEGER NOT NULL, " +
          "created_at INTEGER NOT NULL" +
          ");");
    }
  }

  // ------------------ listing ops ------------------

  public String listFromHand(Player seller, long priceCents) {
    // Returns null on success or a message for the player; each refusal before the fee withdrawal
    // leaves the balance and the hand unchanged.
    if (!enabled) return "Store is disabled.";
    if (priceCents <= 0) return "Price must be > 0.";

    ItemStack hand = seller.getInventory().getItemInMainHand();
    if (hand == null || hand.getType() == Material.AIR || hand.getAmount() <= 0) {
      return "Hold the item you want to list in your main hand.";
    }

    if (blockIllegalItems && !looksVanillaLegal(hand)) {
      return "That item looks illegal (enchant level/type).";
    }

    // Clamp open listing count by credit tier (if enabled).
    int open = countListings(seller.getUniqueId());
    // If the credit policy throws, the base limit still applies.
    int limit = maxListingsPerPlayer;
    try {
      if (creditPolicy != null && creditPolicy.isEnabled()) {
        limit = creditPolicy.maxStoreListings(seller.getUniqueId(), limit);
      }
    } catch (Exception ignored) {}
    // Math.max keeps at least one slot even if the policy returns 0; with 3 open listings and a
    // limit of 3, the player is refused.
    if (open >= Math.max(1, limit)) return "You have too many active listings for your credit tier.";

    // Listing fee (from base fee policy)
    FeePolicy.Fees fees = feePolicy.feesFor(hand.getType());
    // Apply credit fee adjustments for the order placer if enabled.
    try {
      if (creditPolicy != null && creditPolicy.isEnabled()) {
        fees = creditPolicy.applyForOrderPlacer(seller.getUniqueId(), hand.getType(), fees, false, false);
      }
    } catch (Exception ignored) {}
    // The fee is charged before the item leaves the hand, so a failed payment leaves the inventory
    // untouched.
    if (fees.listingFeeCents() > 0) {
      if (!economy.withdraw(seller.getUniqueId(), fees.listingFeeCents())) {
        return "Not enough balance for listing fee.";
      }
    }

    // remove item from hand
    ItemStack listed = hand.clone();
    // The stack was cloned first because clearing the slot empties the original reference.
    seller.getInventory().setItemInMainHand(null);

    Listing l = new Listing(UUID.randomUUID(), seller.getUniqueId(), listed, priceCents, System.currentTimeMillis());
    // On a failed insert, addItem returns stacks that did not fit, which are dropped at the
    // seller's feet, and the fee is refunded (a zero fee deposits zero).
    if (!insertListing(l)) {
      // refund item into inventory and the listing fee if DB write fails
      seller.getInventory().addItem(listed).values().forEach(rem -> seller.getWorld().dropItemNaturally(seller.getLocation(), rem));
      economy.deposit(seller.getUniqueId(), fees.listingFeeCents());
      return "Could not create listing.";
    }
    // collect listing fee to treasury (if configured)
    if (fees.listingFeeCents() > 0) {
      // The fee reaches the treasury only after the insert succeeds, so the refund path never has
      // to take it back.
      collectToTreasury(fees.listingFeeCents());
      try { if (treasuryAccounting != null) treasuryAccounting.recordFeeIncome(fees.listingFeeCents(), "store_listing"); } catch (Exception ignored) {}
    }

    return null;
  }

  /**
   * Runs in this order: validate, compute taxes, run the anti-abuse check, charge the buyer,
   * remove the row in a transaction, then pay the seller, collect taxes, give the item and record
   * the trade.
   */
  public String buy(Player buyer, UUID listingId) {
    if (!enabled) return "Store is disabled.";
    Listing l = getListing(listingId);
    if (l == null) return "Listing not found.";
    // Operators may buy their own listings; everyone else is refused.
    if (l.seller.equals(buyer.getUniqueId()) && !buyer.isOp()) return "You cannot buy your own listing unless you are OP.";

    // A listing whose blob failed to deserialize, or holds air or an empty stack, is deleted and
    // never sold.
    if (l.item == null || l.item.getType() == Material.AIR || l.item.getAmount() <= 0) {
      // clean invalid
      deleteListing(listingId);
      return "Listing was invalid.";
    }

    // Starts from the base fees; the buyer's and seller's views are adjusted separately, so each
    // side's credit changes only the tax that side pays.
    FeePolicy.Fees fees = feePolicy.feesFor(l.item.getType());

    // Apply credit fee modifiers (buyer-side + seller-side) if enabled.
    FeePolicy.Fees buyerViewFees = fees;
    FeePolicy.Fees sellerViewFees = fees;
    try {
      if (creditPolicy != null && creditPolicy.isEnabled()) {
        buyerViewFees = creditPolicy.applyForBuyer(buyer.getUniqueId(), l.item.getType(), fees);
      }
    } catch (Exception ignored) {}

    try {
      if (creditPolicy != null && creditPolicy.isEnabled()) {
        sellerViewFees = creditPolicy.applyForSeller(l.seller, l.item.getType(), fees);
      }
    } catch (Exception ignored) {}

    long gross = l.priceCents;

    // Per-item price for the anti-abuse check: 1000 cents for 64 items gives 15, and 10 cents for
    // 64 items gives 0, which becomes 1.
    long unitPrice = Math.max(1L, gross / Math.max(1, l.item.getAmount()));
    if (antiAbuse != null && antiAbuse.isEnabled()) {
      try {
        // A non-null message blocks the trade, and an exception from the check lets the trade go
        // ahead.
        String abuseBlock = antiAbuse.preTradeCheck(buyer.getUniqueId(), l.seller, l.item.getType(), gross, unitPrice, null, "store_buy");
        if (abuseBlock != null) return abuseBlock;
      } catch (Exception ignored) {}
    }

    // With a gross of 1000 cents and a buy tax of 25_000 ppm, the buyer pays 1025 cents.
    long buyTax = calcTax(gross, buyerViewFees.buyTaxPpm());
    long sellTax = calcTax(gross, sellerViewFees.sellTaxPpm());

    long buyerCost = gross + buyTax;
    // Clamped so a sell tax above the price can never turn the payout negative.
    long sellerReceives = Math.max(0L, gross - sellTax);

    // The buyer is charged before the row is removed, and each database failure path below refunds
    // buyerCost.
    if (!economy.withdraw(buyer.getUniqueId(), buyerCost)) {
      return "Not enough balance.";
    }

    // Remove listing inside a transaction
    try {
      // Inside the transaction, the SELECT confirms the row still exists before the DELETE; if it
      // is gone, another buy or a cancel removed it after getListing read it.
      conn.setAutoCommit(false);
      try (PreparedStatement ps = conn.prepareStatement("SELECT seller_uuid FROM store_listings WHERE id = ?")) {
        ps.setString(1, listingId.toString());
        try (ResultSet rs = ps.executeQuery()) {
          if (!rs.next()) {
            conn.rollback();
            // Autocommit is turned back on because the other methods share this connection and
            // expect each statement to commit.
            conn.setAutoCommit(true);
            // refund buyer cost
            economy.deposit(buyer.getUniqueId(), buyerCost);
            return "Someone else bought it.";
          }
        }
      }
      try (PreparedStatement del = conn.prepareStatement("DELETE FROM store_listings WHERE id = ?")) {
        del.setString(1, listingId.toString());
        del.executeUpdate();
      }
      conn.commit();
      conn.setAutoCommit(true);
    } catch (SQLException e) {
      plugin.getLogger().warning("Store buy txn failed: " + e.getMessage());
      // Rollback errors are ignored so the refund below still runs.
      try { conn.rollback(); conn.setAutoCommit(true); } catch (SQLException ignored) {}
      economy.deposit(buyer.getUniqueId(), buyerCost);
      return "Purchase failed.";
    }

    // Payout seller
    economy.deposit(l.seller, sellerReceives);

    // Collect taxes
    long collected = buyTax + sellTax;
    if (collected > 0) {
      // Buy and sell taxes are collected together as one amount.
      collectToTreasury(collected);
      try { if (treasuryAccounting != null) treasuryAccounting.recordTaxIncome(collected, "store_trade_tax"); } catch (Exception ignored) {}
    }

    // Give item
    buyer.getInventory().addItem(l.item).values()
        .forEach(rem -> buyer.getWorld().dropItemNaturally(buyer.getLocation(), rem));

    // Credit scoring
    if (credit != null) {
      // Records the trade twice, once from each side, and each call is guarded on its own, so a
      // failure in one still lets the other run.
      try { credit.recordTrade(buyer.getUniqueId(), l.seller, gross, "store_buy"); } catch (Exception ignored) {}
      try { credit.recordTrade(l.seller, buyer.getUniqueId(), gross, "store_sell"); } catch (Exception ignored) {}
    }
    if (antiAbuse != null && antiAbuse.isEnabled()) {
      try { antiAbuse.noteExecutedTrade(buyer.getUniqueId(), l.seller, l.item.getType(), gross, unitPrice, "store_buy"); } catch (Exception ignored) {}
    }

    return null;
  }

  /**
   * Only the seller or a holder of emeraldstandard.admin may cancel; no fee is refunded.
   */
  public String cancel(Player seller, UUID listingId) {
    if (!enabled) return "Store is disabled.";
    Listing l = getListing(listingId);
    if (l == null) return "Listing not found.";
    if (!l.seller.equals(seller.getUniqueId()) && !seller.hasPermission("emeraldstandard.admin")) {
      return "You don't own that listing.";
    }
    // The row is deleted before the item is returned, so if a buy already removed the row, this
    // fails and no item is handed out.
    if (!deleteListing(listingId)) return "Could not cancel.";

    // return item to its owner; an owner who is offline leaves it with the admin who cancelled
    Player owner = Bukkit.getPlayer(l.seller);
    // The item goes to its owner if they are online; otherwise it goes to the player who
    // cancelled.
    Player to = owner != null ? owner : seller;
    if (l.item != null && l.item.getType() != Material.AIR) {
      to.getInventory().addItem(l.item).values()
          .forEach(rem -> to.getWorld().dropItemNaturally(to.getLocation(), rem));
    }

    if (credit != null) {
      // The penalty is recorded against the player who cancelled, which is the admin when an admin
      // cancels someone else's listing.
      try { credit.recordCancellationPenalty(seller.getUniqueId(), "store_cancel", l.priceCents); } catch (Exception ignored) {}
    }
    if (antiAbuse != null && antiAbuse.isEnabled()) {
      try { antiAbuse.noteCancel(seller.getUniqueId(), "store_cancel", l.priceCents); } catch (Exception ignored) {}
    }

    return null;
  }

  /**
   * Returns listings newest first, with limit kept at least 1 and offset at least 0; rows whose
   * item fails to deserialize are skipped, so a page can be shorter than the limit.
   */
  public List<Listing> listAll(int limit, int offset) {
    if (!enabled) return List.of();
    List<Listing> out = new ArrayList<>();
    try (PreparedStatement ps = conn.prepareStatement(
        "SELECT id, seller_uuid, item_blob, price_cents, created_at FROM store_listings ORDER BY created_at DESC LIMIT ? OFFSET ?"
    )) {
      ps.setInt(1, Math.max(1, limit));
      ps.setInt(2, Math.max(0, offset));
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          UUID id = UUID.fromString(rs.getString(1));
          UUID seller = UUID.fromString(rs.getString(2));
          ItemStack item = deserialize(rs.getBytes(3));
          long price = rs.getLong(4);
          long created = rs.getLong(5);
          if (item == null) continue;
          out.add(new Listing(id, seller, item, price, created));
        }
      }
    } catch (SQLException e) {
      // On a SQL error it logs a warning and returns the rows read so far.
      plugin.getLogger().warning("listAll failed: " + e.getMessage());
    }
    return out;
  }

  /**
   * Same row handling as listAll, filtered by seller, with no paging.
   */
  public List<Listing> listBySeller(UUID sellerId) {
    if (!enabled) return List.of();
    List<Listing> out = new ArrayList<>();
    try (PreparedStatement ps = conn.prepareStatement(
        "SELECT id, seller_uuid, item_blob, price_cents, created_at FROM store_listings WHERE seller_uuid = ? ORDER BY created_at DESC"
    )) {
      ps.setString(1, sellerId.toString());
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          UUID id = UUID.fromString(rs.getString(1));
          UUID seller = UUID.fromString(rs.getString(2));
          ItemStack item = deserialize(rs.getBytes(3));
          long price = rs.getLong(4);
          long created = rs.getLong(5);
          if (item == null) continue;
          out.add(new Listing(id, seller, item, price, created));
        }
      }
    } catch (SQLException e) {
      plugin.getLogger().warning("listBySeller failed: " + e.getMessage());
    }
    return out;
  }

  /**
   * Counts every row for the seller, including rows whose blob would not deserialize; it returns 0
   * when the store is disabled or the query fails.
   */
  public int countListings(UUID sellerId) {
    if (!enabled) return 0;
    try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM store_listings WHERE seller_uuid = ?")) {
      ps.setString(1, sellerId.toString());
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) return rs.getInt(1);
      }
    } catch (SQLException e) {
      plugin.getLogger().warning("countListings failed: " + e.getMessage());
    }
    return 0;
  }

  // ------------------ internals ------------------

  private Listing getListing(UUID id) {
    // Unlike the list methods, this returns the listing even when its item is null, and buy and
    // cancel handle that case.
    if (!enabled) return null;
    try (PreparedStatement ps = conn.prepareStatement(
        "SELECT seller_uuid, item_blob, price_cents, created_at FROM store_listings WHERE id = ?"
    )) {
      ps.setString(1, id.toString());
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) return null;
        UUID seller = UUID.fromString(rs.getString(1));
        ItemStack item = deserialize(rs.getBytes(2));
        long price = rs.getLong(3);
        long created = rs.getLong(4);
        return new Listing(id, seller, item, price, created);
      }
    } catch (SQLException e) {
      plugin.getLogger().warning("getListing failed: " + e.getMessage());
      return null;
    }
  }

  private boolean insertListing(Listing l) {
    try (PreparedStatement ps = conn.prepareStatement(
        "INSERT INTO store_listings(id,seller_uuid,item_blob,price_cents,created_at) VALUES(?,?,?,?,?)"
    )) {
      ps.setString(1, l.id.toString());
      ps.setString(2, l.seller.toString());
      ps.setBytes(3, serialize(l.item));
      ps.setLong(4, l.priceCents);
      ps.setLong(5, l.createdAtMillis);
      ps.executeUpdate();
      return true;
    } catch (SQLException e) {
      plugin.getLogger().warning("insertListing failed: " + e.getMessage());
      return false;
    }
  }

  /**
   * Returns true only if a row was actually removed, which lets callers tell when another action
   * has already taken the listing.
   */
  private boolean deleteListing(UUID id) {
    try (PreparedStatement ps = conn.prepareStatement("DELETE FROM store_listings WHERE id = ?")) {
      ps.setString(1, id.toString());
      return ps.executeUpdate() > 0;
    } catch (SQLException e) {
      plugin.getLogger().warning("deleteListing failed: " + e.getMessage());
      return false;
    }
  }

  /**
   * Uses treasury accounting when it is set and enabled; if it is missing, disabled or throws, the
   * amount is deposited to the treasury account instead.
   */
  private void collectToTreasury(long cents) {
    if (cents <= 0) return;
    try {
      if (treasuryAccounting != null && treasuryAccounting.isEnabled()) {
        treasuryAccounting.creditTreasury(cents, "market/store_collect", "auto");
        return;
      }
    } catch (Exception ignored) {
    }
    if (treasury != null) economy.deposit(treasury, cents);
  }

  /**
   * Rounds up to whole cents: a base of 101 at 10_000 ppm gives 1_010_000, which becomes
   * (1_010_000 + 999_999) / 1_000_000 = 2, the ceiling of 1.01.
   */
  private static long calcTax(long baseCents, int ppm) {
    if (ppm <= 0 || baseCents <= 0) return 0;
    long num;
    // On overflow, cap well below Long.MAX_VALUE so the rounding addition below cannot overflow.
    try { num = Math.multiplyExact(baseCents, ppm); } catch (ArithmeticException e) { num = 2305843009213693951L; }
    return (num + (PPM_DENOM - 1)) / PPM_DENOM;
  }

  /**
   * Items without meta or enchantments pass; any enchantment with a negative level or a level
   * above getMaxLevel fails, for example Sharpness 6 when its maximum is 5.
   */
  private static boolean looksVanillaLegal(ItemStack stack) {
    if (stack == null) return true;
    if (!stack.hasItemMeta()) return true;
    ItemMeta meta = stack.getItemMeta();
    if (!meta.hasEnchants()) return true;
    for (Map.Entry<Enchantment, Integer> e : meta.getEnchants().entrySet()) {
      Enchantment ench = e.getKey();
      int lvl = e.getValue();
      if (ench == null) continue;
      // Allow vanilla/custom, but block absurd levels beyond max.
      if (lvl > ench.getMaxLevel()) return false;
      if (lvl < 0) return false;
    }
    return true;
  }

  // ------------------ serialization ------------------

  private static byte[] serialize(ItemStack stack) {
    try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
         BukkitObjectOutputStream oos = new BukkitObjectOutputStream(bos)) {
      oos.writeObject(stack);
      oos.flush();
      return bos.toByteArray();
    } catch (IOException e) {
      // Null is refused by the NOT NULL column, so the listing is not created.
      return null;
    }
  }

  /**
   * Returns null for empty input, read failures, or a stored object that is not an ItemStack, and
   * callers treat null as an unusable item.
   */
  private static ItemStack deserialize(byte[] data) {
    if (data == null || data.length == 0) return null;
    try (ByteArrayInputStream bis = new ByteArrayInputStream(data);
         BukkitObjectInputStream ois = new BukkitObjectInputStream(bis)) {
      Object o = ois.readObject();
      return (o instanceof ItemStack is) ? is : null;
    } catch (IOException | ClassNotFoundException e) {
      return null;
    }
  }

  @Override
  public void close() {
    try {
      if (conn != null && !conn.isClosed()) conn.close();
    } catch (SQLException ignored) {}
  }

  /**
   * priceCents is the price of the whole stack, not of one item, and createdAtMillis is epoch
   * milliseconds.
   */
  public record Listing(UUID id, UUID seller, ItemStack item, long priceCents, long createdAtMillis) {}
}
