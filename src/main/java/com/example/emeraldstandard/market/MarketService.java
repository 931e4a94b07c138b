/*
 * Runs a per-material limit-order market for Bukkit items: open orders are held in memory in
 * per-material books and mirrored in a SQLite database that init opens. A buy order escrows money
 * (price times quantity plus buy tax) and a sell order escrows items taken from the inventory.
 * Placing either order calls match, while takeOrder, instantBuy and instantSell fill resting
 * orders directly. Each fill pays the seller through the economy service, sends taxes to the
 * treasury, gives items to an online buyer or queues a delivery row, and calls setLastTrade, which
 * feeds the last price, the price history and the EMA that quote reads. Credit, credit-policy,
 * anti-abuse and treasury-accounting services are optional setters, checked for null at each use,
 * and their exceptions are swallowed. init must run before any other database call, and close
 * releases the connection.
 */
package com.example.emeraldstandard.market;

import com.example.emeraldstandard.abuse.AntiAbuseService;
import com.example.emeraldstandard.credit.CreditPolicyService;
import com.example.emeraldstandard.credit.CreditService;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.fees.FeePolicy;
import com.example.emeraldstandard.market.pricing.PricingSettings;
import com.example.emeraldstandard.treasury.TreasuryService;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/**
 * Implements AutoCloseable so the owner can release the single SQLite connection through close.
 */
public final class MarketService implements AutoCloseable {

    /**
     * Pure function for computing a mark price from best bid/ask.
     *
     * - If both bid and ask exist: mark = (bid + ask) / 2 (integer cents)
     * - Else: fall back to the most recent trade price (or null if unknown)
     */
    private static Long computeMark(Long bestBidCents, Long bestAskCents, Long lastTradeCents) {
        // Integer division truncates, so bid 100 and ask 103 give 203 / 2 = 101 cents.
        if (bestBidCents != null && bestAskCents != null) {
            return (bestBidCents + bestAskCents) / 2L;
        }
        // Null when the material has no recorded trade, so callers must handle a missing mark.
        return lastTradeCents;
    }

    // Tax rates are expressed in parts-per-million.
    private static final int PPM_DENOM = 1_000_000;

    /**
     * Any field may be null when its input is unknown; smoothedCents holds the SMA, the EMA or the
     * mark, depending on the pricing settings.
     */
    public record Quote(Long bestBidCents, Long bestAskCents, Long lastTradeCents, Long markCents, Long smoothedCents, Long smaCents, Long emaCents) {}
    /**
     * One entry per stored delivery row, as returned by claimDeliveries; the caller is responsible
     * for handing the items over.
     */
    public record Delivery(Material material, int qty) {}

    private final Plugin plugin;
    private final EconomyService economy;
    private final FeePolicy feePolicy;
    private final PricingSettings pricing;

    /**
     * Fallback account that collectToTreasury deposits into when treasury accounting is absent or
     * disabled; if null, that deposit is skipped.
     */
    private final UUID treasury;
    /**
     * Converted to cents with Math.round at placement time, so 0.05 dollars becomes a floor of 5
     * cents.
     */
    private final double minPriceDollars;
    /**
     * Passed to removeMaterial; when true, stacks carrying enchants, lore or custom model data are
     * never taken from inventories.
     */
    private final boolean tradeByMaterialOnly;
    /**
     * Default cap on open orders; tooManyOrders lets the credit policy override it and enforces at
     * least 1.
     */
    private final int maxOpenOrdersPerPlayer;

    /**
     * A single connection shared by every read and write; it is null until init runs.
     */
    private Connection conn;

    /**
     * Books are created lazily by computeIfAbsent and are not removed from this map when they
     * become empty.
     */
    private final Map<Material, OrderBook> books = new EnumMap<>(Material.class);
    /**
     * Player to open order ids across all materials and both sides; the set size is what
     * tooManyOrders compares against the limit.
     */
    private final Map<UUID, Set<UUID>> ordersByPlayer = new HashMap<>();
    /**
     * Id lookup for every open order; each add and removal touches this map, the book,
     * ordersByPlayer and the orders table together.
     */
    private final Map<UUID, Order> ordersById = new HashMap<>();
    /**
     * Latest execution price per material, persisted through upsertPrice and reloaded by
     * loadPrices.
     */
    private final Map<Material, Long> lastTradePrice = new EnumMap<>(Material.class);
    /**
     * Buy tax rate fixed when a bid was placed and persisted in order_meta; a missing entry reads
     * as 0 ppm everywhere it is used.
     */
    private final Map<UUID, Integer> buyTaxPpmByOrder = new HashMap<>();
    /**
     * Sell tax rate fixed when an ask was placed; bids store 0 here and asks store 0 in the buy
     * map.
     */
    private final Map<UUID, Integer> sellTaxPpmByOrder = new HashMap<>();

    /**
     * One price per time bucket; bucketMs is the bucket's start as computed by bucketStart.
     */
    private record PricePoint(long bucketMs, long priceCents) {}
    /**
     * Deques are ordered oldest first and trimmed from the front to at most retentionBuckets
     * entries.
     */
    private final Map<Material, Deque<PricePoint>> historyByMaterial = new EnumMap<>(Material.class);
    /**
     * Current EMA per material in whole cents, updated by trades and snapshots and rebuilt from
     * history at load.
     */
    private final Map<Material, Long> emaByMaterial = new EnumMap<>(Material.class);

    /**
     * Seed price for emeralds, used when no positive stored price exists.
     */
    private final long emeraldBootstrapPriceCents;

    private CreditService credit;
    private CreditPolicyService creditPolicy;
    private AntiAbuseService antiAbuse;

    // Optional treasury accounting service.
    private TreasuryService treasuryAccounting;

    public MarketService(Plugin plugin,
                         EconomyService economy,
                         FeePolicy feePolicy,
                         PricingSettings pricing,
                         UUID treasury,
                         double minPriceDollars,
                         boolean tradeByMaterialOnly,
                         int maxOpenOrdersPerPlayer) {
        this.plugin = plugin;
        this.economy = economy;
        this.feePolicy = feePolicy;
        this.pricing = pricing;
        this.treasury = treasury;
        this.minPriceDollars = minPriceDollars;
        this.tradeByMaterialOnly = tradeByMaterialOnly;
        this.maxOpenOrdersPerPlayer = maxOpenOrdersPerPlayer;
        // Math.max keeps the seed positive even when the economy reports zero or a negative
        // emerald price.
        this.emeraldBootstrapPriceCents = Math.max(1L, economy.emeraldPriceCents());
    }

    public void setCreditService(CreditService credit) { this.credit = credit; }
    public void setCreditPolicy(CreditPolicyService creditPolicy) { this.creditPolicy = creditPolicy; }
    public void setAntiAbuse(AntiAbuseService antiAbuse) { this.antiAbuse = antiAbuse; }
    public void setTreasuryAccounting(TreasuryService treasuryAccounting) { this.treasuryAccounting = treasuryAccounting; }

    /**
     * Reference price handed to the anti-abuse check: the smoothed price, then the mark, then the
     * last trade; any exception falls back to the raw last trade.
     */
    private Long anomalyReferencePrice(Material material) {
        try {
            Quote q = quote(material);
            if (q == null) return lastTradePrice.get(material);
            if (q.smoothedCents() != null) return q.smoothedCents();
            if (q.markCents() != null) return q.markCents();
            return q.lastTradeCents();
        } catch (Exception ignored) {
            return lastTradePrice.get(material);
        }
    }

    /**
     * Only records fee income in the accounting ledger; the money itself is moved separately by
     * collectToTreasury, and non-positive amounts or ledger errors are ignored.
     */
    private void treasuryFee(long cents, String ref) {
        if (cents <= 0) return;
        try { if (treasuryAccounting != null) treasuryAccounting.recordFeeIncome(cents, ref); } catch (Exception ignored) {}
    }

    /**
     * Ledger-only record of tax income, with the same skip rules as treasuryFee.
     */
    private void treasuryTax(long cents, String ref) {
        if (cents <= 0) return;
        try { if (treasuryAccounting != null) treasuryAccounting.recordTaxIncome(cents, ref); } catch (Exception ignored) {}
    }

    // Anti-abuse pre-trade hook; null means the trade is allowed.
    private String antiAbuseCheck(UUID a, UUID b, Material material, long notionalCents, long execPriceCents, String source) {
        // An absent or disabled service, or an exception from it, counts as allowed; a non-null
        // result is returned to the player as the refusal message.
        if (antiAbuse == null || !antiAbuse.isEnabled()) return null;
        try { return antiAbuse.preTradeCheck(a, b, material, notionalCents, execPriceCents, anomalyReferencePrice(material), source); } catch (Exception ignored) { return null; }
    }

    /**
     * Called only after money and items have moved, so the service sees executed trades rather
     * than attempts.
     */
    private void antiAbuseNoteTrade(UUID a, UUID b, Material material, long notionalCents, long execPriceCents, String source) {
        if (antiAbuse == null || !antiAbuse.isEnabled()) return;
        try { antiAbuse.noteExecutedTrade(a, b, material, notionalCents, execPriceCents, source); } catch (Exception ignored) {}
    }

    /**
     * Reports a cancellation together with its notional at limit price times remaining quantity.
     */
    private void antiAbuseNoteCancel(UUID who, String source, long notionalCents) {
        if (antiAbuse == null || !antiAbuse.isEnabled()) return;
        try { antiAbuse.noteCancel(who, source, notionalCents); } catch (Exception ignored) {}
    }

    // Self-trade is allowed only for operators.
    private boolean selfTradeAllowed(UUID uuid) {
        // Looks up operator status through the offline player, so it works for owners who are not
        // online; any Throwable is treated as not allowed.
        try { return Bukkit.getOfflinePlayer(uuid).isOp(); } catch (Throwable t) { return false; }
    }

    // Records the trade for both parties when the credit layer is present.
    private void creditTrade(UUID a, UUID b, long notionalCents, String reason) {
        // Recorded twice with the roles swapped so that each party gets the trade on its own
        // record; each call's failure is isolated from the other.
        if (credit == null) return;
        try { credit.recordTrade(a, b, notionalCents, reason); } catch (Exception ignored) {}
        try { credit.recordTrade(b, a, notionalCents, reason); } catch (Exception ignored) {}
    }

    /**
     * Penalizes whoever cancels, which in cancelOrder can be an admin rather than the order's
     * owner.
     */
    private void creditCancel(UUID who, long notionalCents, String reason) {
        if (credit == null) return;
        try { credit.recordCancellationPenalty(who, reason, notionalCents); } catch (Exception ignored) {}
    }

    /**
     * The order of steps matters: tables must exist before loading, prices load before the emerald
     * seed check, orders load before their tax metadata, and history loads before the emerald seed
     * is recorded.
     */
    public void init() throws SQLException {
        File dbFile = new File(plugin.getDataFolder(), "market.db");
        // Creates the plugin data folder if it does not exist, so the SQLite driver can create the
        // file.
        dbFile.getParentFile().mkdirs();
        conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
        try (Statement st = conn.createStatement()) {
            // Switches SQLite to write-ahead logging, which keeps the database file usable while
            // the many small writes from trades and snapshots go through.
            st.executeUpdate("PRAGMA journal_mode=WAL;");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS orders (" +
                    "id TEXT PRIMARY KEY, player_uuid TEXT NOT NULL, side TEXT NOT NULL, material TEXT NOT NULL, " +
                    "qty_remaining INTEGER NOT NULL, limit_price_cents INTEGER NOT NULL, created_at INTEGER NOT NULL" +
                    ");");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prices (material TEXT PRIMARY KEY, last_trade_cents INTEGER, last_trade_at INTEGER);");
            // No key on this table, so several rows can exist for one player and material;
            // claimDeliveries returns one Delivery per row rather than merging them.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS deliveries (player_uuid TEXT NOT NULL, material TEXT NOT NULL, qty INTEGER NOT NULL);");

            // Keyed by order id and deleted together with the order row; the defaults make absent
            // tax values read as 0 ppm.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS order_meta (" +
                    "id TEXT PRIMARY KEY, buy_tax_ppm INTEGER NOT NULL DEFAULT 0, sell_tax_ppm INTEGER NOT NULL DEFAULT 0" +
                    ");");

            // The composite key allows one row per material per bucket, which the upsert in
            // recordHistory depends on to merge writes within the same bucket.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS price_history (" +
                    "material TEXT NOT NULL, bucket_ms INTEGER NOT NULL, price_cents INTEGER NOT NULL, volume INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(material, bucket_ms)" +
                    ");");
        }

        loadPrices();
        // Guarantees emeralds have a positive last price after init, and persists it so the next
        // start finds it in the prices table.
        if (!lastTradePrice.containsKey(Material.EMERALD) || lastTradePrice.get(Material.EMERALD) == null || lastTradePrice.get(Material.EMERALD) <= 0) {
            lastTradePrice.put(Material.EMERALD, emeraldBootstrapPriceCents);
            upsertPrice(Material.EMERALD, emeraldBootstrapPriceCents);
        }

        loadOrders();
        loadOrderMeta();
        // History is loaded before the emerald seed is recorded, so the seed lands in the current
        // bucket on top of the reloaded points instead of being trimmed by them.
        if (pricing.historyEnabled()) loadHistory();

        if (pricing.historyEnabled()) {
            long seed = lastTradePrice.getOrDefault(Material.EMERALD, emeraldBootstrapPriceCents);
            // Volume 0 means the upsert leaves an existing bucket's volume unchanged and only
            // overwrites its price.
            recordHistory(Material.EMERALD, seed, 0);
        }
    }

    /**
     * Must be called after init, since both scheduled tasks write through the connection; nothing
     * is scheduled when history is disabled.
     */
    public void startPricingTasks() {
        if (!pricing.historyEnabled()) return;

        if (pricing.snapshotsEnabled() && pricing.snapshotEverySeconds() > 0) {
            // 20 ticks per second with a floor of 20 ticks; for example, 60 seconds gives a
            // 1200-tick period for both the first delay and the repeat.
            long ticks = Math.max(20L, pricing.snapshotEverySeconds() * 20L);
            plugin.getServer().getScheduler().runTaskTimer(plugin, this::snapshotPrices, ticks, ticks);
        }

        // The first prune runs after 5 minutes (6000 ticks), then every 30 minutes (36000 ticks).
        // It runs on the main thread, which shares its database connection.
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::pruneHistory,
                20L * 60L * 5L,
                20L * 60L * 30L);
    }

    /**
     * Reads only in-memory state (book heads, last trade, history deque, EMA map), so it is cheap
     * enough to call on every price lookup.
     */
    public Quote quote(Material material) {
        OrderBook b = books.get(material);
        Long bid = b == null ? null : b.bestBid();
        Long ask = b == null ? null : b.bestAsk();
        Long last = lastTradePrice.get(material);

        // With mid preferred, a book showing both bid 100 and ask 103 gives a mark of 101 even
        // when the last trade was 90; otherwise the mark is always the last trade.
        Long mark = pricing.preferMidWhenAvailable() ? computeMark(bid, ask, last) : last;
        if (mark == null && pricing.preferMidWhenAvailable()) mark = last;

        Long sma = (pricing.smoothingEnabled() && pricing.smoothingType() == PricingSettings.SmoothingType.SMA)
                ? sma(material, pricing.smaWindowBuckets())
                : null;

        Long ema = (pricing.smoothingEnabled() && pricing.smoothingType() == PricingSettings.SmoothingType.EMA)
                ? emaByMaterial.get(material)
                : null;

        // SMA selects sma, EMA selects ema, any other type falls back to the mark, and with
        // smoothing disabled it is the mark; the EMA can still be null before the first trade or
        // snapshot.
        Long smooth = pricing.smoothingEnabled()
                ? (pricing.smoothingType() == PricingSettings.SmoothingType.SMA ? sma : (pricing.smoothingType() == PricingSettings.SmoothingType.EMA ? ema : mark))
                : mark;

        return new Quote(bid, ask, last, mark, smooth, sma, ema);
    }

    /**
     * Ids whose order is no longer in ordersById are skipped; the result is sorted oldest first by
     * creation time.
     */
    public List<Order> playerOrders(UUID player) {
        Set<UUID> ids = ordersByPlayer.getOrDefault(player, Set.of());
        List<Order> out = new ArrayList<>();
        for (UUID id : ids) {
            Order o = ordersById.get(id);
            if (o != null) out.add(o);
        }
        out.sort(Comparator.comparingLong(o -> o.createdAtMillis));
        return out;
    }

    /**
     * Takes the newest points from the tail of the deque and reverses them back into chronological
     * order; with deque [a,b,c,d] and points 2 the result is [c,d], and a non-positive count gives
     * an empty list.
     */
    public List<Long> recentHistory(Material material, int points) {
        if (!pricing.historyEnabled()) return List.of();
        Deque<PricePoint> d = historyByMaterial.get(material);
        if (d == null || d.isEmpty()) return List.of();
        int n = Math.min(points, d.size());
        ArrayList<Long> out = new ArrayList<>(n);
        Iterator<PricePoint> it = d.descendingIterator();
        while (it.hasNext() && out.size() < n) out.add(it.next().priceCents());
        Collections.reverse(out);
        return out;
    }

    /**
     * Keeps buckets whose start is within the window, falls back to the last trade price when none
     * qualify, and then downsamples evenly to at most maxPoints values.
     */
    public List<Long> historyWindow(Material material, long windowMillis, int maxPoints) {
        if (!pricing.historyEnabled()) return List.of();
        Deque<PricePoint> d = historyByMaterial.get(material);
        if (d == null || d.isEmpty()) return List.of();
        // The window is at least 1 ms, so zero or negative input still yields a valid cutoff.
        long cutoff = System.currentTimeMillis() - Math.max(1L, windowMillis);

        ArrayList<Long> raw = new ArrayList<>();
        for (PricePoint pp : d) {
            if (pp.bucketMs() >= cutoff) raw.add(pp.priceCents());
        }
        if (raw.isEmpty()) {
            Long last = lastTradePrice.get(material);
            return last == null ? List.of() : List.of(last);
        }

        int target = Math.max(1, maxPoints);
        // Returns the filtered list itself when it already fits the target.
        if (raw.size() <= target) return raw;

        ArrayList<Long> out = new ArrayList<>(target);
        for (int i = 0; i < target; i++) {
            // Picks evenly spaced indices that include both ends; for 10 raw points and target 4
            // the index is floor(i*9/3), which gives 0, 3, 6 and 9. For target 1 the divisor is
            // clamped to 1, so only the first point is kept.
            int idx = (int) Math.floor((i * (raw.size() - 1.0)) / Math.max(1, target - 1));
            out.add(raw.get(Math.max(0, Math.min(idx, raw.size() - 1))));
        }
        return out;
    }

    /**
     * Lists bids before asks, bids highest price first and asks lowest price first, with ties
     * broken by creation time, then returns one zero-based page of that order.
     */
    public List<Order> orderBookPage(Material material, Side sideFilter, int page, int pageSize) {
        if (material == null || material == Material.AIR) return List.of();
        OrderBook b = books.get(material);
        if (b == null) return List.of();
        List<Order> all = new ArrayList<>(b.index.values());
        if (sideFilter != null) {
            all.removeIf(o -> o.side != sideFilter);
        }
        all.sort((a, c) -> {
            if (a.side != c.side) return a.side == Side.BUY ? -1 : 1;
            if (a.side == Side.BUY) {
                int cmp = Long.compare(c.limitPriceCents, a.limitPriceCents);
                if (cmp != 0) return cmp;
            } else {
                int cmp = Long.compare(a.limitPriceCents, c.limitPriceCents);
                if (cmp != 0) return cmp;
            }
            return Long.compare(a.createdAtMillis, c.createdAtMillis);
        });
        int safePageSize = Math.max(1, pageSize);
        // A negative page is treated as page 0; page 2 with size 10 starts at index 20 and ends at
        // min(size, 30).
        int start = Math.max(0, page) * safePageSize;
        if (start >= all.size()) return List.of();
        int end = Math.min(all.size(), start + safePageSize);
        // Copies the sublist so the caller does not hold a view backed by the temporary list.
        return new ArrayList<>(all.subList(start, end));
    }

    /**
     * Counts from the book's index map, so the result matches what orderBookPage can page through.
     */
    public int orderBookCount(Material material, Side sideFilter) {
        if (material == null || material == Material.AIR) return 0;
        OrderBook b = books.get(material);
        if (b == null) return 0;
        if (sideFilter == null) return b.index.size();
        int n = 0;
        for (Order o : b.index.values()) if (o.side == sideFilter) n++;
        return n;
    }

    /**
     * Falls back to the first 8 characters of the UUID string when the server has no name for the
     * owner, and returns "unknown" for an unknown order id.
     */
    public String orderOwnerName(UUID orderId) {
        Order o = ordersById.get(orderId);
        if (o == null) return "unknown";
        OfflinePlayer off = Bukkit.getOfflinePlayer(o.player);
        return off.getName() != null ? off.getName() : o.player.toString().substring(0, 8);
    }

    /**
     * Fills part or all of one chosen order at that order's limit price without calling match; it
     * returns null on success or a player-facing message on refusal.
     */
    public String takeOrder(Player actor, UUID orderId, int qty) {
        if (qty <= 0) return "Quantity must be > 0.";
        Order o = ordersById.get(orderId);
        if (o == null) return "Order not found.";
        if (qty > o.qtyRemaining) return "Quantity exceeds order remaining (" + o.qtyRemaining + ").";
        // Taking your own order is refused unless the actor is an operator.
        if (o.player.equals(actor.getUniqueId()) && !actor.isOp()) {
            return "You cannot trade with your own order unless you are OP.";
        }
        Material material = o.material;

        if (o.side == Side.SELL) {
            FeePolicy.Fees buyerFees = feePolicy.feesFor(material);
            // The credit policy may adjust the taker's fees; if it throws, the base fees from the
            // fee policy are kept.
            try { if (creditPolicy != null && creditPolicy.isEnabled()) buyerFees = creditPolicy.applyForBuyer(actor.getUniqueId(), material, buyerFees); } catch (Exception ignored) {}

            // Worked example: limit 250 cents times 4 gives a gross of 1000; at 20000 ppm the
            // buyer's tax is 20, so the buyer pays 1020.
            long gross = safeMul(o.limitPriceCents, qty);
            String abuseBlock = antiAbuseCheck(actor.getUniqueId(), o.player, material, gross, o.limitPriceCents, "market_take_ask");
            if (abuseBlock != null) return abuseBlock;
            long buyTax = calcTax(gross, buyerFees.buyTaxPpm());

            // The seller's rate is the one fixed when the ask was listed, not the current fee
            // policy.
            int sellerTaxPpm = sellTaxPpmByOrder.getOrDefault(o.id, 0);
            long sellTax = calcTax(gross, sellerTaxPpm);

            long buyerCost = gross + buyTax;
            // Clamped at zero so a tax larger than the gross can never produce a negative payout.
            long sellerReceives = Math.max(0, gross - sellTax);

            // The buyer is charged before anything else moves, so a failed withdrawal leaves
            // balances, inventories and the order untouched.
            if (!economy.withdraw(actor.getUniqueId(), buyerCost)) return "Not enough balance.";
            // The seller's items are already escrowed in the order, so only money goes to the
            // seller here.
            economy.deposit(o.player, sellerReceives);

            long collected = buyTax + sellTax;
            // Both taxes are sent to the treasury and recorded in the tax ledger as one amount.
            if (collected > 0) { collectToTreasury(collected); treasuryTax(collected, "market_trade_tax"); }

            // addItem returns the stacks that did not fit; these are dropped at the player's feet
            // rather than lost.
            actor.getInventory().addItem(new ItemStack(material, qty)).values()
                    .forEach(rem -> actor.getWorld().dropItemNaturally(actor.getLocation(), rem));

            // Remaining quantity is reduced before the order is persisted or removed, so the
            // stored qty_remaining matches the in-memory order.
            o.qtyRemaining -= qty;
            setLastTrade(material, o.limitPriceCents, qty);
            if (o.qtyRemaining <= 0) removeOrder(o); else updateOrderQty(o);
            creditTrade(actor.getUniqueId(), o.player, gross, "market_take_ask");
            antiAbuseNoteTrade(actor.getUniqueId(), o.player, material, gross, o.limitPriceCents, "market_take_ask");
            return null;
        }

        // BUY order: take by selling your material to the buyer.
        int removed = removeMaterial(actor, material, qty, tradeByMaterialOnly);
        // Items removed during a shortfall are given back before refusing, so the taker keeps
        // their full inventory.
        if (removed < qty) {
            if (removed > 0) {
                actor.getInventory().addItem(new ItemStack(material, removed)).values()
                        .forEach(rem -> actor.getWorld().dropItemNaturally(actor.getLocation(), rem));
            }
            return "You don't have enough of that item.";
        }

        FeePolicy.Fees sellerFees = feePolicy.feesFor(material);
        try { if (creditPolicy != null && creditPolicy.isEnabled()) sellerFees = creditPolicy.applyForSeller(actor.getUniqueId(), material, sellerFees); } catch (Exception ignored) {}

        // The gross is computed only after the items have been escrowed from the taker's
        // inventory.
        long gross = safeMul(o.limitPriceCents, qty);
        String abuseBlock = antiAbuseCheck(actor.getUniqueId(), o.player, material, gross, o.limitPriceCents, "market_take_bid");
        // A blocked trade returns the taker's items, since they were already removed above.
        if (abuseBlock != null) {
            actor.getInventory().addItem(new ItemStack(material, qty)).values()
                    .forEach(rem -> actor.getWorld().dropItemNaturally(actor.getLocation(), rem));
            return abuseBlock;
        }
        long sellTax = calcTax(gross, sellerFees.sellTaxPpm());
        // The buyer's tax was already escrowed when the bid was placed, so here it is only moved
        // to the treasury, not charged again.
        int buyerTaxPpm = buyTaxPpmByOrder.getOrDefault(o.id, 0);
        long buyTax = calcTax(gross, buyerTaxPpm);

        long sellerProceeds = Math.max(0, gross - sellTax);

        // Nothing is withdrawn at this point: the proceeds come out of the money escrowed when the
        // bid was placed.
        economy.deposit(actor.getUniqueId(), sellerProceeds);
        // An online buyer receives the items immediately; an offline buyer gets a delivery row to
        // claim later.
        Player buyerOnline = Bukkit.getPlayer(o.player);
        if (buyerOnline != null) {
            buyerOnline.getInventory().addItem(new ItemStack(material, qty)).values()
                    .forEach(rem -> buyerOnline.getWorld().dropItemNaturally(buyerOnline.getLocation(), rem));
        } else {
            addDelivery(o.player, material, qty);
        }

        long collected = buyTax + sellTax;
        if (collected > 0) { collectToTreasury(collected); treasuryTax(collected, "market_trade_tax"); }

        o.qtyRemaining -= qty;
        setLastTrade(material, o.limitPriceCents, qty);
        if (o.qtyRemaining <= 0) removeOrder(o); else updateOrderQty(o);
        creditTrade(actor.getUniqueId(), o.player, gross, "market_take_bid");
        antiAbuseNoteTrade(actor.getUniqueId(), o.player, material, gross, o.limitPriceCents, "market_take_bid");
        return null;
    }

    /**
     * Allowed for the owner or for holders of the admin permission. It removes the order from
     * every index and table, returns the escrow to the owner, and notes the cancel against the
     * actor.
     */
    public boolean cancelOrder(Player actor, UUID orderId) {
        Order o = ordersById.get(orderId);
        if (o == null) return false;
        if (!o.player.equals(actor.getUniqueId()) && !actor.hasPermission("emeraldstandard.admin")) return false;
        OrderBook b = books.get(o.material);
        if (b != null) b.remove(orderId);
        ordersById.remove(orderId);
        // getOrDefault with a fresh set avoids a null check when the owner has no id set.
        ordersByPlayer.getOrDefault(o.player, new HashSet<>()).remove(orderId);
        deleteOrder(orderId);
        deleteOrderMeta(orderId);

        if (o.side == Side.BUY) {
            int buyTax = buyTaxPpmByOrder.getOrDefault(orderId, 0);
            // Refund example: limit 250 with 4 remaining gives base 1000 and 20 tax at 20000 ppm,
            // so 1020 goes back, using the same ceiling rounding as at placement.
            long base = safeMul(o.limitPriceCents, o.qtyRemaining);
            long tax = calcTax(base, buyTax);
            long refund = base + tax;
            economy.deposit(o.player, refund);
        } else {
            // A sell order's escrow is items, which go to the owner now if online, or to a
            // delivery row otherwise.
            Player online = Bukkit.getPlayer(o.player);
            if (online != null) {
                online.getInventory().addItem(new ItemStack(o.material, o.qtyRemaining)).values()
                        .forEach(rem -> online.getWorld().dropItemNaturally(online.getLocation(), rem));
            } else {
                addDelivery(o.player, o.material, o.qtyRemaining);
            }
        }

        // Cleared only here, after the buy tax rate was read for the refund above.
        buyTaxPpmByOrder.remove(orderId);
        sellTaxPpmByOrder.remove(orderId);

        // The notional uses the remaining quantity at the limit price; the order object still
        // holds these values after being unlinked.
        long cancelNotional = safeMul(o.limitPriceCents, o.qtyRemaining);
        try { creditCancel(actor.getUniqueId(), cancelNotional, "market_cancel"); } catch (Exception ignored) {}
        antiAbuseNoteCancel(actor.getUniqueId(), "market_cancel", cancelNotional);
        return true;
    }

    /**
     * Validates the input, charges the listing fee, escrows price times quantity plus buy tax,
     * stores the order, and then runs match; returns null on success or a player-facing message.
     */
    public String placeBuy(Player player, Material material, int qty, long limitPriceCents) {
        if (material == Material.AIR) return "Invalid material.";
        if (qty <= 0) return "Quantity must be > 0.";
        // Example: a 0.05-dollar minimum rejects any limit below 5 cents.
        if (limitPriceCents < Math.round(minPriceDollars * 100.0)) return "Price too low.";
        // Checked before any money moves, so a refusal costs nothing.
        if (tooManyOrders(player)) return "Too many open orders.";

        // Prevent self-trade against your own resting ask
        OrderBook selfGuardBook = books.get(material);
        // Only the best ask is checked; an own ask priced at or below this bid's limit would cross
        // immediately, so the order is refused unless the player is an operator.
        if (selfGuardBook != null) {
            Order bestOpp = selfGuardBook.peekBestAsk();
            if (bestOpp != null && bestOpp.player.equals(player.getUniqueId()) && !player.isOp() && bestOpp.limitPriceCents <= limitPriceCents) {
                return "Your order would self-trade against your own ask (blocked unless OP).";
            }
        }

        FeePolicy.Fees fees = feePolicy.feesFor(material);
        // The two boolean arguments differ between placeBuy (true, false) and placeSell (false,
        // true).
        try { if (creditPolicy != null && creditPolicy.isEnabled()) fees = creditPolicy.applyForOrderPlacer(player.getUniqueId(), material, fees, true, false); } catch (Exception ignored) {}

        if (fees.listingFeeCents() > 0) {
            // The listing fee is withdrawn before the escrow; if the escrow withdrawal then fails,
            // the fee is deposited back.
            if (!economy.withdraw(player.getUniqueId(), fees.listingFeeCents())) return "Not enough balance for listing fee.";
        }

        // Escrow example: limit 250 times 4 is 1000, plus ceil(1000 * 20000 / 1000000) = 20, so
        // 1020 is withdrawn.
        long base = safeMul(limitPriceCents, qty);
        long tax = calcTax(base, fees.buyTaxPpm());
        long escrow = base + tax;

        // An order that is not placed gives the listing fee back.
        if (!economy.withdraw(player.getUniqueId(), escrow)) { economy.deposit(player.getUniqueId(), fees.listingFeeCents()); return "Not enough balance."; }

        // Collect listing fees into treasury.
        if (fees.listingFeeCents() > 0) { collectToTreasury(fees.listingFeeCents()); treasuryFee(fees.listingFeeCents(), "market_order_listing"); }

        // createdAtMillis gives time priority within a price level and decides which side is the
        // maker in match.
        Order o = new Order(UUID.randomUUID(), player.getUniqueId(), Side.BUY, material, qty, limitPriceCents, System.currentTimeMillis());
        ordersById.put(o.id, o);
        ordersByPlayer.computeIfAbsent(o.player, k -> new HashSet<>()).add(o.id);
        books.computeIfAbsent(material, k -> new OrderBook()).add(o);
        insertOrder(o);
        // A bid stores its buy tax rate and 0 for sell tax, so later fills and cancels tax the
        // buyer at the rate fixed now.
        upsertOrderMeta(o.id, fees.buyTaxPpm(), 0);
        buyTaxPpmByOrder.put(o.id, fees.buyTaxPpm());

        // Matching can fill this order at once; it may be partly filled or already removed when
        // this method returns.
        match(material);
        return null;
    }

    /**
     * Mirrors placeBuy, except that the escrow is the items themselves and the stored tax is the
     * sell rate.
     */
    public String placeSell(Player player, Material material, int qty, long limitPriceCents) {
        if (material == Material.AIR) return "Invalid material.";
        if (qty <= 0) return "Quantity must be > 0.";
        if (limitPriceCents < Math.round(minPriceDollars * 100.0)) return "Price too low.";
        if (tooManyOrders(player)) return "Too many open orders.";

        // Prevent self-trade against your own resting bid
        OrderBook selfGuardBook = books.get(material);
        if (selfGuardBook != null) {
            Order bestOpp = selfGuardBook.peekBestBid();
            // An own bid at or above this ask's price would cross, so the order is refused unless
            // the player is an operator.
            if (bestOpp != null && bestOpp.player.equals(player.getUniqueId()) && !player.isOp() && bestOpp.limitPriceCents >= limitPriceCents) {
                return "Your order would self-trade against your own bid (blocked unless OP).";
            }
        }

        FeePolicy.Fees fees = feePolicy.feesFor(material);
        try { if (creditPolicy != null && creditPolicy.isEnabled()) fees = creditPolicy.applyForOrderPlacer(player.getUniqueId(), material, fees, false, true); } catch (Exception ignored) {}

        if (fees.listingFeeCents() > 0) {
            // The fee is taken before the items, so a player who cannot pay keeps their inventory.
            if (!economy.withdraw(player.getUniqueId(), fees.listingFeeCents())) return "Not enough balance for listing fee.";
        }

        // Escrow items by removing from inventory
        int removed = removeMaterial(player, material, qty, tradeByMaterialOnly);
        // On a shortfall the removed items and any listing fee are given back.
        if (removed < qty) {
            // Partially removed items are returned to the inventory, with any overflow dropped at
            // the player.
            if (removed > 0) {
                player.getInventory().addItem(new ItemStack(material, removed)).values()
                        .forEach(rem -> player.getWorld().dropItemNaturally(player.getLocation(), rem));
            }
            // Gives back the listing fee taken above; when no fee was charged this deposits 0.
            economy.deposit(player.getUniqueId(), fees.listingFeeCents());
            return "You don't have enough of that item.";
        }
        // Collect listing fees into treasury.
        if (fees.listingFeeCents() > 0) { collectToTreasury(fees.listingFeeCents()); treasuryFee(fees.listingFeeCents(), "market_order_listing"); }

        // The order's quantity is exactly the number of items removed, since any shortfall
        // returned above.
        Order o = new Order(UUID.randomUUID(), player.getUniqueId(), Side.SELL, material, qty, limitPriceCents, System.currentTimeMillis());
        ordersById.put(o.id, o);
        ordersByPlayer.computeIfAbsent(o.player, k -> new HashSet<>()).add(o.id);
        books.computeIfAbsent(material, k -> new OrderBook()).add(o);
        insertOrder(o);
        // Stores 0 for buy tax and the seller's rate for sell tax; the buyer's tax comes from the
        // bid side when a fill happens.
        upsertOrderMeta(o.id, 0, fees.sellTaxPpm());
        sellTaxPpmByOrder.put(o.id, fees.sellTaxPpm());

        match(material);
        return null;
    }

    /**
     * Walks the asks from the lowest price upward and fills each at that ask's limit. Each fill is
     * charged separately, so fills completed before a refusal stay done; returns null when fully
     * filled.
     */
    public String instantBuy(Player player, Material material, int qty) {
        if (qty <= 0) return "Quantity must be > 0.";

        FeePolicy.Fees buyerFees = feePolicy.feesFor(material);
        try { if (creditPolicy != null && creditPolicy.isEnabled()) buyerFees = creditPolicy.applyForBuyer(player.getUniqueId(), material, buyerFees); } catch (Exception ignored) {}

        OrderBook b = books.get(material);
        // Checked up front so an empty book gives a clear message instead of a zero-fill result.
        if (b == null || b.asks.isEmpty()) return "No sell orders available.";

        int remaining = qty;
        while (remaining > 0) {
            Order bestAsk = b.peekBestAsk();
            if (bestAsk == null) break;

            // Instant buy does not allow buying from your own order unless OP; user must use /market book and choose another order to take.
            if (bestAsk.player.equals(player.getUniqueId()) && !player.isOp()) {
                return "You cannot buy from your own order unless OP. Use /market book to choose another order.";
            }

            // Takes the smaller of what is still wanted and what the ask has left; e.g. 10 wanted
            // against an ask holding 6 fills 6 and loops for 4 more.
            int tradeQty = Math.min(remaining, bestAsk.qtyRemaining);
            long tradePrice = bestAsk.limitPriceCents;
            long gross = safeMul(tradePrice, tradeQty);
            String abuseBlock = antiAbuseCheck(player.getUniqueId(), bestAsk.player, material, gross, tradePrice, "market_instant_buy");
            if (abuseBlock != null) return abuseBlock;

            long buyTax = calcTax(gross, buyerFees.buyTaxPpm());
            long buyerCost = gross + buyTax;
            // Charged per fill; a failed withdrawal stops the walk with earlier fills already
            // settled.
            if (!economy.withdraw(player.getUniqueId(), buyerCost)) return "Not enough balance.";

            int sellerTaxPpm = sellTaxPpmByOrder.getOrDefault(bestAsk.id, 0);
            long sellTax = calcTax(gross, sellerTaxPpm);
            long sellerProceeds = Math.max(0, gross - sellTax);
            // The seller's tax uses the rate stored on the ask, so different asks in one walk can
            // be taxed differently.
            economy.deposit(bestAsk.player, sellerProceeds);

            // Treasury gets all taxes
            long collected = buyTax + sellTax;
            if (collected > 0) { collectToTreasury(collected); treasuryTax(collected, "market_trade_tax"); }

            player.getInventory().addItem(new ItemStack(material, tradeQty)).values()
                    .forEach(rem -> player.getWorld().dropItemNaturally(player.getLocation(), rem));

            bestAsk.qtyRemaining -= tradeQty;
            remaining -= tradeQty;
            // Each fill updates the last price, so after a multi-level walk the last price is the
            // final fill's price.
            setLastTrade(material, tradePrice, tradeQty);
            creditTrade(player.getUniqueId(), bestAsk.player, gross, "market_instant_buy");
            antiAbuseNoteTrade(player.getUniqueId(), bestAsk.player, material, gross, tradePrice, "market_instant_buy");

            // Removing a filled ask exposes the next best ask for the following iteration.
            if (bestAsk.qtyRemaining <= 0) removeOrder(bestAsk); else updateOrderQty(bestAsk);
        }

        // Example: 6 of 10 filled returns "Only filled 6/10.".
        return remaining == 0 ? null : ("Only filled " + (qty - remaining) + "/" + qty + ".");
    }

    /**
     * Removes the items up front, sells them into the bids from the highest price down, and
     * returns any unfilled items to the player.
     */
    public String instantSell(Player player, Material material, int qty) {
        if (qty <= 0) return "Quantity must be > 0.";

        FeePolicy.Fees sellerFees = feePolicy.feesFor(material);
        try { if (creditPolicy != null && creditPolicy.isEnabled()) sellerFees = creditPolicy.applyForSeller(player.getUniqueId(), material, sellerFees); } catch (Exception ignored) {}

        OrderBook b = books.get(material);
        if (b == null || b.bids.isEmpty()) return "No buy orders available.";

        int removed = removeMaterial(player, material, qty, tradeByMaterialOnly);
        // Only what was actually removed is offered; asking for 10 while holding 7 sells at most
        // 7.
        if (removed <= 0) return "You don't have that item.";

        int remaining = removed;
        while (remaining > 0) {
            Order bestBid = b.peekBestBid();
            if (bestBid == null) break;

            // Instant sell does not allow selling into your own order unless OP; user must use /market book and choose another order to take.
            if (bestBid.player.equals(player.getUniqueId()) && !player.isOp()) {
                // All still-unsold items are returned before refusing; earlier fills in the walk
                // stand.
                player.getInventory().addItem(new ItemStack(material, remaining)).values()
                        .forEach(rem -> player.getWorld().dropItemNaturally(player.getLocation(), rem));
                return "You cannot sell into your own order unless OP. Use /market book to choose another order.";
            }

            int tradeQty = Math.min(remaining, bestBid.qtyRemaining);
            long tradePrice = bestBid.limitPriceCents;
            long gross = safeMul(tradePrice, tradeQty);
            String abuseBlock = antiAbuseCheck(player.getUniqueId(), bestBid.player, material, gross, tradePrice, "market_instant_sell");
            if (abuseBlock != null) {
                player.getInventory().addItem(new ItemStack(material, remaining)).values()
                        .forEach(rem -> player.getWorld().dropItemNaturally(player.getLocation(), rem));
                return abuseBlock;
            }

            // The buyer's tax was escrowed when the bid was placed, so it is taken from that
            // escrow into the treasury rather than charged now.
            int buyerTaxPpm = buyTaxPpmByOrder.getOrDefault(bestBid.id, 0);
            long sellTax = calcTax(gross, sellerFees.sellTaxPpm());
            long sellerProceeds = Math.max(0, gross - sellTax);
            // The seller's proceeds come out of the bid's money escrow; the seller's tax rate
            // comes from the current, possibly credit-adjusted, fees.
            economy.deposit(player.getUniqueId(), sellerProceeds);

            Player buyerOnline = Bukkit.getPlayer(bestBid.player);
            if (buyerOnline != null) {
                buyerOnline.getInventory().addItem(new ItemStack(material, tradeQty)).values()
                        .forEach(rem -> buyerOnline.getWorld().dropItemNaturally(buyerOnline.getLocation(), rem));
            } else {
                addDelivery(bestBid.player, material, tradeQty);
            }

            // Treasury gets all taxes (buyer transfer tax + seller sell tax)
            long buyTax = calcTax(gross, buyerTaxPpm);
            long collected = buyTax + sellTax;
            if (collected > 0) { collectToTreasury(collected); treasuryTax(collected, "market_trade_tax"); }

            bestBid.qtyRemaining -= tradeQty;
            remaining -= tradeQty;
            setLastTrade(material, tradePrice, tradeQty);
            creditTrade(player.getUniqueId(), bestBid.player, gross, "market_instant_sell");
            antiAbuseNoteTrade(player.getUniqueId(), bestBid.player, material, gross, tradePrice, "market_instant_sell");

            // A fully filled bid is removed, so the next iteration sees the next best bid.
            if (bestBid.qtyRemaining <= 0) removeOrder(bestBid); else updateOrderQty(bestBid);
        }

        // Leftover quantity remains when the bids ran out before everything was sold.
        if (remaining > 0) {
            player.getInventory().addItem(new ItemStack(material, remaining)).values()
                    .forEach(rem -> player.getWorld().dropItemNaturally(player.getLocation(), rem));
        }

        // The message counts against what was removed, not the requested quantity; e.g. 7 removed
        // with 3 left unsold gives "Only filled 4/7. Unfilled returned.".
        return remaining == 0 ? null : ("Only filled " + (removed - remaining) + "/" + removed + ". Unfilled returned.");
    }

    /**
     * Reads and deletes every delivery row for the player inside one transaction; rows with
     * unknown material names or non-positive quantities are deleted without being returned.
     */
    public List<Delivery> claimDeliveries(UUID player) {
        List<Delivery> out = new ArrayList<>();
        try {
            // Turning off auto-commit groups the select and the delete, so the rows read are the
            // same ones removed.
            conn.setAutoCommit(false);
            try (PreparedStatement ps = conn.prepareStatement("SELECT material, qty FROM deliveries WHERE player_uuid = ?")) {
                ps.setString(1, player.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Material m = Material.matchMaterial(rs.getString(1));
                        if (m == null) continue;
                        int qty = rs.getInt(2);
                        if (qty > 0) out.add(new Delivery(m, qty));
                    }
                }
            }
            try (PreparedStatement del = conn.prepareStatement("DELETE FROM deliveries WHERE player_uuid = ?")) {
                del.setString(1, player.toString());
                del.executeUpdate();
            }
            conn.commit();
            // Restores auto-commit, since every other method on the shared connection relies on
            // it.
            conn.setAutoCommit(true);
        } catch (SQLException e) {
            plugin.getLogger().warning("claimDeliveries failed: " + e.getMessage());
            // Rollback leaves the rows in place so they can be claimed again; auto-commit is
            // restored here as well.
            try { conn.rollback(); conn.setAutoCommit(true); } catch (SQLException ignored) {}
        }
        return out;
    }

    /**
     * Quantities of zero or less are not stored; a failed insert is only logged.
     */
    private void addDelivery(UUID player, Material material, int qty) {
        if (qty <= 0) return;
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO deliveries(player_uuid,material,qty) VALUES(?,?,?)")) {
            ps.setString(1, player.toString());
            ps.setString(2, material.name());
            ps.setInt(3, qty);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("addDelivery failed: " + e.getMessage());
        }
    }

    /**
     * Counts every open order of the player across all materials and both sides; a limit below 1
     * is raised to 1.
     */
    private boolean tooManyOrders(Player player) {
        int limit = maxOpenOrdersPerPlayer;
        try { if (creditPolicy != null && creditPolicy.isEnabled()) limit = creditPolicy.maxOpenOrders(player.getUniqueId(), limit); } catch (Exception ignored) {}
        return ordersByPlayer.getOrDefault(player.getUniqueId(), Set.of()).size() >= Math.max(1, limit);
    }

    /**
     * Repeatedly crosses the best bid against the best ask until the prices no longer meet. It
     * stops early without touching the book when the two belong to the same non-operator or when
     * the anti-abuse check blocks the trade.
     */
    private void match(Material material) {
        OrderBook book = books.get(material);
        if (book == null) return;

        while (true) {
            Order bid = book.peekBestBid();
            Order ask = book.peekBestAsk();
            if (bid == null || ask == null) return;
            // Prices no longer cross, so no trade is possible; e.g. bid 99 against ask 100.
            if (bid.limitPriceCents < ask.limitPriceCents) return;

            // Execute at the maker's (earliest-listed) price.
            boolean makerIsBid = bid.createdAtMillis <= ask.createdAtMillis;
            Order maker = makerIsBid ? bid : ask;

            int tradeQty = Math.min(bid.qtyRemaining, ask.qtyRemaining);
            long tradePrice = maker.limitPriceCents;

            // Bids and asks come from side-separated queues, so these resolve to the bid and the
            // ask respectively.
            Order buyOrder = bid.side == Side.BUY ? bid : ask;
            Order sellOrder = ask.side == Side.SELL ? ask : bid;

            // Self-trade is blocked unless OP; if blocked, end matching without modifying books.
            if (buyOrder.player.equals(sellOrder.player) && !selfTradeAllowed(buyOrder.player)) {
                // Returning leaves both crossed orders resting, and no further matching happens
                // for this material on this call.
                return;
            }

            long gross = safeMul(tradePrice, tradeQty);
            String abuseBlock = antiAbuseCheck(buyOrder.player, sellOrder.player, material, gross, tradePrice, "market_match");
            if (abuseBlock != null) return;
            int buyTaxPpm = buyTaxPpmByOrder.getOrDefault(buyOrder.id, 0);
            int sellTaxPpm = sellTaxPpmByOrder.getOrDefault(sellOrder.id, 0);

            long buyTax = calcTax(gross, buyTaxPpm);
            long sellTax = calcTax(gross, sellTaxPpm);

            long sellerProceeds = Math.max(0, gross - sellTax);

            // The seller is paid from the buyer's escrow; nothing is withdrawn from the buyer
            // here.
            economy.deposit(sellOrder.player, sellerProceeds);

            // Treasury gets all taxes
            long collected = buyTax + sellTax;
            if (collected > 0) { collectToTreasury(collected); treasuryTax(collected, "market_trade_tax"); }

            creditTrade(buyOrder.player, sellOrder.player, gross, "market_match");
            antiAbuseNoteTrade(buyOrder.player, sellOrder.player, material, gross, tradePrice, "market_match");

            // An online buyer gets the items now; an offline buyer gets a delivery row.
            Player buyer = Bukkit.getPlayer(buyOrder.player);
            if (buyer != null) {
                buyer.getInventory().addItem(new ItemStack(material, tradeQty)).values()
                        .forEach(rem -> buyer.getWorld().dropItemNaturally(buyer.getLocation(), rem));
            } else {
                addDelivery(buyOrder.player, material, tradeQty);
            }

            // Refund the buyer the difference between escrow at the limit price and the fill price.
            if (tradePrice < buyOrder.limitPriceCents) {
                long refund = refundForImprovedFill(buyOrder.limitPriceCents, tradePrice, tradeQty, buyTaxPpm);
                if (refund > 0) economy.deposit(buyOrder.player, refund);
            }

            // Both orders drop by the same amount, so at least one reaches zero and leaves the
            // book on each pass, which moves the loop forward.
            bid.qtyRemaining -= tradeQty;
            ask.qtyRemaining -= tradeQty;
            setLastTrade(material, tradePrice, tradeQty);

            if (bid.qtyRemaining <= 0) removeOrder(bid); else updateOrderQty(bid);
            if (ask.qtyRemaining <= 0) removeOrder(ask); else updateOrderQty(ask);
        }
    }

    /**
     * Unlinks the order from the book, both id maps, both tables and both tax maps; the book entry
     * for the material stays in place.
     */
    private void removeOrder(Order order) {
        OrderBook b = books.get(order.material);
        if (b != null) b.remove(order.id);
        ordersById.remove(order.id);
        ordersByPlayer.getOrDefault(order.player, new HashSet<>()).remove(order.id);
        deleteOrder(order.id);
        deleteOrderMeta(order.id);
        buyTaxPpmByOrder.remove(order.id);
        sellTaxPpmByOrder.remove(order.id);
    }

    /**
     * Feeds the in-memory last price, its stored row, the current history bucket with the traded
     * volume, and the EMA when EMA smoothing is active.
     */
    private void setLastTrade(Material mat, long priceCents, int volume) {
        lastTradePrice.put(mat, priceCents);
        upsertPrice(mat, priceCents);

        if (pricing.historyEnabled()) recordHistory(mat, priceCents, volume);

        if (pricing.smoothingEnabled() && pricing.smoothingType() == PricingSettings.SmoothingType.EMA) {
            updateEma(mat, priceCents);
        }
    }

    /**
     * Records the current mark, with volume 0, for each material that has a book; materials with
     * no mark yet are skipped. This keeps history and the EMA moving between trades.
     */
    private void snapshotPrices() {
        if (!pricing.historyEnabled()) return;
        long now = System.currentTimeMillis();
        for (var entry : books.entrySet()) {
            Material mat = entry.getKey();
            OrderBook b = entry.getValue();
            Long bid = b.bestBid();
            Long ask = b.bestAsk();
            Long last = lastTradePrice.get(mat);
            Long mark = pricing.preferMidWhenAvailable() ? computeMark(bid, ask, last) : last;
            if (mark == null && pricing.preferMidWhenAvailable()) mark = last;
            if (mark == null) continue;

            recordHistory(mat, mark, 0, now);

            if (pricing.smoothingEnabled() && pricing.smoothingType() == PricingSettings.SmoothingType.EMA) {
                updateEma(mat, mark);
            }
        }
    }

    /**
     * Trims only the stored table; the in-memory deques are bounded separately by retentionBuckets
     * in recordHistory.
     */
    private void pruneHistory() {
        if (!pricing.historyEnabled()) return;
        // Example: 60-second buckets times 1440 buckets keep 86,400,000 ms, one day.
        long keepMillis = pricing.bucketSeconds() * 1000L * pricing.retentionBuckets();
        long cutoff = System.currentTimeMillis() - keepMillis;
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM price_history WHERE bucket_ms < ?")) {
            ps.setLong(1, cutoff);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("pruneHistory failed: " + e.getMessage());
        }
    }

    private void recordHistory(Material mat, long priceCents, int volume) {
        recordHistory(mat, priceCents, volume, System.currentTimeMillis());
    }

    /**
     * Within one bucket the latest price replaces the earlier point in memory; in the table the
     * price is overwritten and the volume is added to the stored volume.
     */
    private void recordHistory(Material mat, long priceCents, int volume, long nowMillis) {
        long bucketMs = bucketStart(nowMillis);

        Deque<PricePoint> d = historyByMaterial.computeIfAbsent(mat, k -> new ArrayDeque<>());
        // Only the last element can share the current bucket, since points are appended in time
        // order.
        if (!d.isEmpty() && d.getLast().bucketMs() == bucketMs) {
            d.removeLast();
        }
        d.addLast(new PricePoint(bucketMs, priceCents));
        while (d.size() > pricing.retentionBuckets()) d.removeFirst();

        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO price_history(material,bucket_ms,price_cents,volume) VALUES(?,?,?,?) " +
                        "ON CONFLICT(material,bucket_ms) DO UPDATE SET price_cents=excluded.price_cents, volume=price_history.volume + excluded.volume")) {
            ps.setString(1, mat.name());
            ps.setLong(2, bucketMs);
            ps.setLong(3, priceCents);
            ps.setInt(4, Math.max(0, volume));
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("recordHistory failed: " + e.getMessage());
        }
    }

    /**
     * Rounds down to the bucket start; e.g. with 60000 ms buckets, time 125000 maps to 120000. A
     * zero or negative bucket size makes each millisecond its own bucket.
     */
    private long bucketStart(long nowMillis) {
        long bucket = pricing.bucketSeconds() * 1000L;
        if (bucket <= 0) return nowMillis;
        return (nowMillis / bucket) * bucket;
    }

    /**
     * Standard EMA with alpha = 2 / (w + 1); the first value seeds the EMA directly. Example: w 9
     * gives alpha 0.2, so previous 100 and latest 110 give 102.
     */
    private void updateEma(Material mat, long latestPrice) {
        int w = Math.max(1, pricing.emaWindowBuckets());
        double alpha = 2.0 / (w + 1.0);
        Long prev = emaByMaterial.get(mat);
        long next;
        if (prev == null) {
            next = latestPrice;
        } else {
            double v = (alpha * latestPrice) + ((1.0 - alpha) * prev);
            // Adding 0.5 before flooring rounds halves upward, keeping the EMA in whole cents.
            next = (long) Math.floor(v + 0.5);
        }
        emaByMaterial.put(mat, next);
    }

    /**
     * Averages the newest w history points by integer division, which truncates; e.g. 100 and 101
     * average to 100. Returns null with no history.
     */
    private Long sma(Material mat, int windowBuckets) {
        int w = Math.max(1, windowBuckets);
        Deque<PricePoint> d = historyByMaterial.get(mat);
        if (d == null || d.isEmpty()) return null;

        int n = Math.min(w, d.size());
        long sum = 0;
        int count = 0;
        Iterator<PricePoint> it = d.descendingIterator();
        while (it.hasNext() && count < n) {
            sum += it.next().priceCents();
            count++;
        }
        return count == 0 ? null : (sum / count);
    }

    // Tax in parts-per-million of the base, rounding fractional cents up.
    private static long calcTax(long baseCents, int ppm) {
        // Zero or negative rates or bases give no tax, so the ceiling step never rounds 0 up to a
        // cent.
        if (ppm <= 0 || baseCents <= 0) return 0;
        long num = safeMul(baseCents, ppm);
        return (num + PPM_DENOM - 1) / PPM_DENOM;
    }

    // Refund for positive price improvement over the buy escrow, including its tax.
    private static long refundForImprovedFill(long buyLimitCents, long execPriceCents, int qty, int buyTaxPpm) {
        // Takes the difference of totals, each rounded like the original escrow, so the refund
        // matches exactly what was over-escrowed.
        long maxBase = safeMul(buyLimitCents, qty);
        long execBase = safeMul(execPriceCents, qty);

        long maxTax = calcTax(maxBase, buyTaxPpm);
        long execTax = calcTax(execBase, buyTaxPpm);

        long maxTotal = maxBase + maxTax;
        long execTotal = execBase + execTax;
        return Math.max(0, maxTotal - execTotal);
    }

    /**
     * An exception from the accounting service falls through to the direct deposit below.
     */
    private void collectToTreasury(long cents) {
        if (cents <= 0) return;
        // If TreasuryService exists and is enabled, accumulate into its virtual treasury.
        // Otherwise, fall back to depositing to the configured treasury UUID.
        try {
            if (treasuryAccounting != null && treasuryAccounting.isEnabled()) {
                treasuryAccounting.creditTreasury(cents, "market/store_collect", "auto");
                return;
            }
        } catch (Exception ignored) {}

        if (treasury != null) {
            economy.deposit(treasury, cents);
        }
    }

    /**
     * On overflow, returns a fixed large value instead of throwing, so fee and escrow arithmetic
     * keeps running with a capped figure.
     */
    private static long safeMul(long a, long b) {
        try { return Math.multiplyExact(a, b); } catch (ArithmeticException e) { return 2305843009213693951L; }
    }

    /**
     * Two priority heaps give the best bid and best ask in constant time, while the id index
     * supports removal and listing.
     */
    private static final class OrderBook {
        /**
         * Highest limit first; equal prices go to the earlier order.
         */
        private final PriorityQueue<Order> bids = new PriorityQueue<>((a, b) -> {
            int cmp = Long.compare(b.limitPriceCents, a.limitPriceCents);
            if (cmp != 0) return cmp;
            return Long.compare(a.createdAtMillis, b.createdAtMillis);
        });

        /**
         * Lowest limit first; equal prices go to the earlier order.
         */
        private final PriorityQueue<Order> asks = new PriorityQueue<>((a, b) -> {
            int cmp = Long.compare(a.limitPriceCents, b.limitPriceCents);
            if (cmp != 0) return cmp;
            return Long.compare(a.createdAtMillis, b.createdAtMillis);
        });

        /**
         * Holds every order in the book of either side; orderBookPage and orderBookCount read from
         * it.
         */
        private final Map<UUID, Order> index = new HashMap<>();

        /**
         * Orders must not change price or side after add, since the heap position depends on both.
         */
        void add(Order o) {
            index.put(o.id, o);
            (o.side == Side.BUY ? bids : asks).add(o);
        }

        /**
         * PriorityQueue.remove scans linearly, so removal cost grows with book depth.
         */
        void remove(UUID id) {
            Order o = index.remove(id);
            if (o == null) return;
            (o.side == Side.BUY ? bids : asks).remove(o);
        }

        Order peekBestBid() { return bids.peek(); }
        Order peekBestAsk() { return asks.peek(); }

        Long bestBid() { Order o = bids.peek(); return o == null ? null : o.limitPriceCents; }
        Long bestAsk() { Order o = asks.peek(); return o == null ? null : o.limitPriceCents; }
    }

    /**
     * Rows with unknown material names or non-positive prices are skipped, which lets init's
     * emerald check apply the seed when needed.
     */
    private void loadPrices() {
        try (PreparedStatement ps = conn.prepareStatement("SELECT material, last_trade_cents FROM prices");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Material m = Material.matchMaterial(rs.getString(1));
                if (m == null) continue;
                long p = rs.getLong(2);
                if (p > 0) lastTradePrice.put(m, p);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("loadPrices failed: " + e.getMessage());
        }
    }

    /**
     * Upsert keyed by material, stamping the time of the write.
     */
    private void upsertPrice(Material mat, long cents) {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO prices(material,last_trade_cents,last_trade_at) VALUES(?,?,?) " +
                        "ON CONFLICT(material) DO UPDATE SET last_trade_cents=excluded.last_trade_cents, last_trade_at=excluded.last_trade_at")) {
            ps.setString(1, mat.name());
            ps.setLong(2, cents);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("upsertPrice failed: " + e.getMessage());
        }
    }

    /**
     * Loads stored buckets inside the retention window in time order, trims each deque to
     * retentionBuckets, and rebuilds the EMA by replaying those points oldest first.
     */
    private void loadHistory() {
        long keepMillis = pricing.bucketSeconds() * 1000L * pricing.retentionBuckets();
        long cutoff = System.currentTimeMillis() - keepMillis;

        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT material, bucket_ms, price_cents FROM price_history WHERE bucket_ms >= ? ORDER BY material, bucket_ms ASC")) {
            ps.setLong(1, cutoff);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Material m = Material.matchMaterial(rs.getString(1));
                    if (m == null) continue;
                    long bucket = rs.getLong(2);
                    long price = rs.getLong(3);
                    Deque<PricePoint> d = historyByMaterial.computeIfAbsent(m, k -> new ArrayDeque<>());
                    d.addLast(new PricePoint(bucket, price));
                    while (d.size() > pricing.retentionBuckets()) d.removeFirst();
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("loadHistory failed: " + e.getMessage());
        }

        if (pricing.smoothingEnabled() && pricing.smoothingType() == PricingSettings.SmoothingType.EMA) {
            for (var e : historyByMaterial.entrySet()) {
                Material m = e.getKey();
                Long ema = null;
                for (PricePoint pp : e.getValue()) {
                    long p = pp.priceCents();
                    if (ema == null) ema = p;
                    else {
                        int w = Math.max(1, pricing.emaWindowBuckets());
                        double alpha = 2.0 / (w + 1.0);
                        // Same formula and rounding as updateEma, so the rebuilt EMA matches the
                        // value live updates would have produced from the same points.
                        ema = (long) Math.floor((alpha * p) + ((1.0 - alpha) * ema) + 0.5);
                    }
                }
                if (ema != null) emaByMaterial.put(m, ema);
            }
        }
    }

    /**
     * Rebuilds books and both id maps from stored rows; rows with unknown or AIR materials are
     * skipped. A malformed id or side string throws IllegalArgumentException, which the
     * SQLException handler does not catch.
     */
    private void loadOrders() {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT id, player_uuid, side, material, qty_remaining, limit_price_cents, created_at FROM orders");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                UUID id = UUID.fromString(rs.getString(1));
                UUID player = UUID.fromString(rs.getString(2));
                Side side = Side.valueOf(rs.getString(3));
                Material mat = Material.matchMaterial(rs.getString(4));
                if (mat == null || mat == Material.AIR) continue;
                int qty = rs.getInt(5);
                long price = rs.getLong(6);
                long created = rs.getLong(7);

                Order o = new Order(id, player, side, mat, qty, price, created);
                ordersById.put(id, o);
                ordersByPlayer.computeIfAbsent(player, k -> new HashSet<>()).add(id);
                books.computeIfAbsent(mat, k -> new OrderBook()).add(o);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("loadOrders failed: " + e.getMessage());
        }
    }

    /**
     * Negative rates are clamped to 0; entries load by id whether or not a matching order was
     * loaded.
     */
    private void loadOrderMeta() {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT id, buy_tax_ppm, sell_tax_ppm FROM order_meta");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                UUID id = UUID.fromString(rs.getString(1));
                int buy = rs.getInt(2);
                int sell = rs.getInt(3);
                buyTaxPpmByOrder.put(id, Math.max(0, buy));
                sellTaxPpmByOrder.put(id, Math.max(0, sell));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("loadOrderMeta failed: " + e.getMessage());
        }
    }

    /**
     * Failures are only logged, so the in-memory order still exists even if this write did not
     * happen.
     */
    private void insertOrder(Order o) {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO orders(id,player_uuid,side,material,qty_remaining,limit_price_cents,created_at) VALUES(?,?,?,?,?,?,?)")) {
            ps.setString(1, o.id.toString());
            ps.setString(2, o.player.toString());
            ps.setString(3, o.side.name());
            ps.setString(4, o.material.name());
            ps.setInt(5, o.qtyRemaining);
            ps.setLong(6, o.limitPriceCents);
            ps.setLong(7, o.createdAtMillis);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("insertOrder failed: " + e.getMessage());
        }
    }

    /**
     * Negative rates are stored as 0, matching the clamp applied when loading.
     */
    private void upsertOrderMeta(UUID id, int buyTaxPpm, int sellTaxPpm) {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO order_meta(id,buy_tax_ppm,sell_tax_ppm) VALUES(?,?,?) " +
                        "ON CONFLICT(id) DO UPDATE SET buy_tax_ppm=excluded.buy_tax_ppm, sell_tax_ppm=excluded.sell_tax_ppm")) {
            ps.setString(1, id.toString());
            ps.setInt(2, Math.max(0, buyTaxPpm));
            ps.setInt(3, Math.max(0, sellTaxPpm));
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("upsertOrderMeta failed: " + e.getMessage());
        }
    }

    /**
     * Persists only the remaining quantity; price, side and creation time are fixed at insert.
     */
    private void updateOrderQty(Order o) {
        try (PreparedStatement ps = conn.prepareStatement("UPDATE orders SET qty_remaining = ? WHERE id = ?")) {
            ps.setInt(1, o.qtyRemaining);
            ps.setString(2, o.id.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("updateOrderQty failed: " + e.getMessage());
        }
    }

    private void deleteOrder(UUID id) {
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM orders WHERE id = ?")) {
            ps.setString(1, id.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("deleteOrder failed: " + e.getMessage());
        }
    }

    /**
     * Unlike the other writes, failures here are not logged.
     */
    private void deleteOrderMeta(UUID id) {
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM order_meta WHERE id = ?")) {
            ps.setString(1, id.toString());
            ps.executeUpdate();
        } catch (SQLException ignored) {}
    }

    /**
     * Scans slots in order and takes from each matching stack until the amount is met, then
     * returns how many were taken. Callers must return the items on a shortfall. Example: stacks
     * of 64 and 10 with 70 wanted take 64 then 6.
     */
    private static int removeMaterial(Player player, Material mat, int amount, boolean materialOnly) {
        int toRemove = amount;
        PlayerInventory inv = player.getInventory();

        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack == null || stack.getType() != mat) continue;
            // Only stacks with item meta can carry these extras, so plain stacks skip this check.
            if (materialOnly && stack.hasItemMeta()) {
                // If materialOnly is enabled, skip stacks with enchants, lore or custom model data.
                if (stack.getItemMeta().hasEnchants() || stack.getItemMeta().hasLore() || stack.getItemMeta().hasCustomModelData()) {
                    continue;
                }
            }

            int take = Math.min(stack.getAmount(), toRemove);
            stack.setAmount(stack.getAmount() - take);
            // Emptied slots are cleared rather than left holding a zero-amount stack.
            if (stack.getAmount() <= 0) inv.setItem(i, null);
            toRemove -= take;
            if (toRemove <= 0) break;
        }
        return amount - toRemove;
    }

    @Override
    public void close() {
        // Safe to call before init or more than once, since a null or already closed connection is
        // skipped.
        try { if (conn != null && !conn.isClosed()) conn.close(); } catch (SQLException ignored) {}
    }
}
