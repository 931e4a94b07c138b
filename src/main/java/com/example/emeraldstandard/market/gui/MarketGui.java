/*
 * Builds the chest screens behind /market and turns clicks on them into market and store calls.
 * Each screen opens with a holder record that carries what was drawn, so onClick can tell the
 * screens apart and map a slot back to the exact order or listing the player saw, even if the data
 * has changed since. Actions that need typed input go through the chat prompt manager. ask() and
 * the store's price prompt parse the reply, end the prompt, make the call, report the result and
 * reopen a screen. Every action that changes something reopens its screen, so the player sees
 * current data.
 */
package com.example.emeraldstandard.market.gui;

import static com.example.emeraldstandard.market.gui.OrderBookGui.button;
import static com.example.emeraldstandard.market.gui.OrderBookGui.money;
import static com.example.emeraldstandard.market.gui.OrderBookGui.pretty;

import com.example.emeraldstandard.chat.ChatPromptManager;
import com.example.emeraldstandard.credit.CreditService;
import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.market.Order;
import com.example.emeraldstandard.market.Side;
import com.example.emeraldstandard.market.stats.MarketStatsGui;
import com.example.emeraldstandard.market.stats.MarketTimeframe;
import com.example.emeraldstandard.store.StoreService;
import com.example.emeraldstandard.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The /market screens: the main menu, the player's open orders, and the player store (all
 * listings a page at a time, and the player's own listings). Lists fill slots 0–44, controls 45–53.
 */
public final class MarketGui implements Listener {
    /**
     * Marks inventories as this GUI's; clicks tell the screens apart by the holder's type, and a list
     * screen keeps the rows it drew so that a click acts on the one shown.
     */
    private interface Screen extends InventoryHolder {
        @Override
        default Inventory getInventory() {
            // No backing inventory is kept, because the holder serves only as a tag and as storage
            // for the rows shown.
            return null;
        }
    }

    /**
     * MainScreen carries nothing, while the list screens keep the exact rows laid into slots 0 to
     * 44.
     */
    private record MainScreen() implements Screen {}
    private record OrdersScreen(List<Order> orders) implements Screen {}
    private record StoreScreen(int page, List<StoreService.Listing> rows) implements Screen {}
    private record ListingsScreen(List<StoreService.Listing> rows) implements Screen {}

    /** One market call with the parsed prompt input; the result is an error or null. */
    private interface Trade {
        /**
         * priceCents is 0 for instant trades.
         */
        String run(Material material, int qty, long priceCents);
    }

    private final MarketService market;
    private final StoreService store;
    private final MarketStatsGui statsGui;
    private final OrderBookGui orderBookGui;
    private final ChatPromptManager prompts;
    private final MarketTimeframe defaultTimeframe;

    public MarketGui(MarketService market, StoreService store, MarketStatsGui statsGui, OrderBookGui orderBookGui,
                     ChatPromptManager prompts, MarketTimeframe defaultTimeframe) {
        this.market = market;
        this.store = store;
        this.statsGui = statsGui;
        this.orderBookGui = orderBookGui;
        this.prompts = prompts;
        this.defaultTimeframe = defaultTimeframe;
    }

    public void openMain(Player player) {
        // 54 slots make six rows of nine, and the bottom row holds the controls.
        Inventory inv = Bukkit.createInventory(new MainScreen(), 54, Component.text("Market", NamedTextColor.GOLD));
        inv.setItem(19, button(Material.EMERALD, "Instant Buy", List.of("Buy now from the best sell orders", "Type <material> <qty> in chat")));
        inv.setItem(20, button(Material.GOLD_INGOT, "Instant Sell", List.of("Sell now into the best buy orders", "Type <material> <qty> in chat")));
        inv.setItem(21, button(Material.LIME_DYE, "Place Buy Order", List.of("Money is held until it fills", "Type <material> <qty> <price> in chat")));
        inv.setItem(22, button(Material.RED_DYE, "Place Sell Order", List.of("Items are held until it fills", "Type <material> <qty> <price> in chat")));
        inv.setItem(23, button(Material.WRITABLE_BOOK, "My Orders", List.of("Your open orders; click one to cancel it")));
        inv.setItem(24, button(Material.CHEST, "Claim Deliveries", List.of("Items bought while you were offline")));
        inv.setItem(25, button(Material.BOOKSHELF, "Order Book", List.of("Browse and take orders")));
        inv.setItem(30, button(Material.MAP, "Price Stats", List.of("Quote, recent prices and chart")));
        // The store button appears only while the store is enabled, and clickMain checks again
        // before opening it.
        if (store.isEnabled()) inv.setItem(32, button(Material.GOLD_BLOCK, "Store", List.of("Buy and list exact item stacks")));
        player.openInventory(inv);
    }

    private void openOrders(Player player) {
        List<Order> orders = market.playerOrders(player.getUniqueId());
        Inventory inv = Bukkit.createInventory(new OrdersScreen(orders), 54, Component.text("My Orders", NamedTextColor.GOLD));
        // At most 45 orders are drawn, and any further ones are not shown.
        for (int i = 0; i < orders.size() && i < 45; i++) {
            Order o = orders.get(i);
            boolean buy = o.side == Side.BUY;
            ItemStack item = withLore(new ItemStack(o.material), pretty(o.material.name()), "Order ID: " + o.id, "Click to cancel");
            ItemMeta meta = item.getItemMeta();
            meta.displayName(Component.text((buy ? "BUY " : "SELL ") + o.qtyRemaining + " @ " + money(o.limitPriceCents),
                    buy ? NamedTextColor.GREEN : NamedTextColor.RED));
            item.setItemMeta(meta);
            inv.setItem(i, item);
        }
        if (orders.isEmpty()) inv.setItem(22, button(Material.PAPER, "No open orders", List.of()));
        inv.setItem(52, button(Material.BARRIER, "Back to Market", List.of("Return to /market")));
        player.openInventory(inv);
    }

    private void openStore(Player player, int page) {
        // Page n asks for 45 listings starting at offset n x 45, so page 2 starts at the 91st
        // listing.
        List<StoreService.Listing> rows = store.listAll(45, page * 45);
        Inventory inv = Bukkit.createInventory(new StoreScreen(page, rows), 54, Component.text("Store", NamedTextColor.GOLD));
        for (int i = 0; i < rows.size() && i < 45; i++) {
            StoreService.Listing l = rows.get(i);
            inv.setItem(i, withLore(l.item(), "Price: " + money(l.priceCents()), "Seller: " + CreditService.playerName(l.seller()), "Click to buy"));
        }
        if (rows.isEmpty()) inv.setItem(22, button(Material.PAPER, "No listings", List.of("Nothing listed on this page")));
        // Both arrows show the current page number, counted from 1.
        inv.setItem(45, button(Material.ARROW, "Previous Page", List.of("Page " + (page + 1))));
        inv.setItem(48, button(Material.NAME_TAG, "List Item In Hand", List.of("Type the price in chat")));
        inv.setItem(49, button(Material.CHEST, "My Listings", List.of("Click one to cancel it")));
        inv.setItem(52, button(Material.BARRIER, "Back to Market", List.of("Return to /market")));
        inv.setItem(53, button(Material.ARROW, "Next Page", List.of("Page " + (page + 1))));
        player.openInventory(inv);
    }

    private void openListings(Player player) {
        List<StoreService.Listing> rows = store.listBySeller(player.getUniqueId());
        Inventory inv = Bukkit.createInventory(new ListingsScreen(rows), 54, Component.text("My Listings", NamedTextColor.GOLD));
        for (int i = 0; i < rows.size() && i < 45; i++) {
            inv.setItem(i, withLore(rows.get(i).item(), "Price: " + money(rows.get(i).priceCents()), "Click to cancel"));
        }
        if (rows.isEmpty()) inv.setItem(22, button(Material.PAPER, "No listings", List.of()));
        inv.setItem(52, button(Material.BARRIER, "Back to Store", List.of("Return to the store")));
        player.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof Screen screen)) return;
        // The click is cancelled for every slot, including the player's own inventory below, so no
        // item can be moved while one of these screens is open.
        event.setCancelled(true);
        int raw = event.getRawSlot();
        // A negative slot is a click outside the window, and slots at or past the top's size
        // belong to the player's inventory.
        if (raw < 0 || raw >= top.getSize()) return;

        if (screen instanceof MainScreen) {
            clickMain(player, raw);
        } else if (screen instanceof OrdersScreen s) {
            if (raw == 52) { openMain(player); return; }
            List<Order> orders = s.orders();
            // Slots at or past the rows drawn are empty or controls.
            if (raw >= 45 || raw >= orders.size()) return;
            // The id comes from the list stored on the screen, so it matches what the player
            // clicked even if the orders have changed since.
            boolean done = market.cancelOrder(player, orders.get(raw).id);
            player.sendMessage(done ? TextUtil.ok("Order cancelled.") : TextUtil.warn("Could not cancel that order."));
            openOrders(player);
        } else if (screen instanceof StoreScreen s) {
            clickStore(player, s.page(), s.rows(), raw);
        } else if (screen instanceof ListingsScreen s) {
            if (raw == 52) { openStore(player, 0); return; }
            List<StoreService.Listing> rows = s.rows();
            if (raw >= 45 || raw >= rows.size()) return;
            String err = store.cancel(player, rows.get(raw).id());
            player.sendMessage(err == null ? TextUtil.ok("Listing cancelled; the item is back.") : TextUtil.warn(err));
            openListings(player);
        }
    }

    private void clickMain(Player player, int raw) {
        switch (raw) {
            // Instant trades ignore the price, which ask() leaves at 0.
            case 19 -> ask(player, "Instant Buy", false, (m, q, c) -> market.instantBuy(player, m, q));
            case 20 -> ask(player, "Instant Sell", false, (m, q, c) -> market.instantSell(player, m, q));
            case 21 -> ask(player, "Place Buy Order", true, (m, q, c) -> market.placeBuy(player, m, q, c));
            case 22 -> ask(player, "Place Sell Order", true, (m, q, c) -> market.placeSell(player, m, q, c));
            case 23 -> openOrders(player);
            case 24 -> {
                int items = 0;
                for (MarketService.Delivery d : market.claimDeliveries(player.getUniqueId())) {
                    // Each delivery is given as one stack of its material, and whatever does not
                    // fit is dropped at the player's feet.
                    give(player, new ItemStack(d.material(), d.qty()));
                    items += d.qty();
                }
                player.sendMessage(items == 0 ? TextUtil.info("No deliveries waiting.") : TextUtil.ok("Claimed " + items + " delivered item(s)."));
            }
            // The order book and the stats screen open on emerald.
            case 25 -> orderBookGui.open(player, Material.EMERALD, null, 0);
            case 30 -> statsGui.open(player, Material.EMERALD, defaultTimeframe);
            case 32 -> { if (store.isEnabled()) openStore(player, 0); }
            default -> {}
        }
    }

    private void clickStore(Player player, int page, List<StoreService.Listing> rows, int raw) {
        // Slots below 45 are listings, and a click buys the listing shown there.
        if (raw < 45) {
            if (raw >= rows.size()) return;
            String err = store.buy(player, rows.get(raw).id());
            player.sendMessage(err == null ? TextUtil.ok("Bought for " + money(rows.get(raw).priceCents()) + ".") : TextUtil.warn(err));
            openStore(player, page);
            return;
        }
        switch (raw) {
            // The page never goes below 0, and Next has no upper bound, so a page past the end
            // shows "No listings".
            case 45 -> openStore(player, Math.max(0, page - 1));
            case 53 -> openStore(player, page + 1);
            case 48 -> prompts.begin(player, "Enter the price in dollars for the item in your hand", input -> {
                // The price is typed in dollars and rounded to cents, so 2.499 becomes 250; zero,
                // negative or unparsable input throws and keeps the prompt open.
                long cents = Math.round(Double.parseDouble(input.trim()) * 100.0);
                if (cents <= 0) throw new IllegalArgumentException();
                // The prompt ends only after the input has parsed, so bad input leaves it waiting
                // for another reply.
                prompts.end(player);
                String err = store.listFromHand(player, cents);
                player.sendMessage(err == null ? TextUtil.ok("Listed for " + money(cents) + ".") : TextUtil.warn(err));
                openStore(player, 0);
            }, () -> openStore(player, page));
            case 49 -> openListings(player);
            case 52 -> openMain(player);
            default -> {}
        }
    }

    /**
     * Asks for `<material> <qty>` (and `<price in dollars>` for a limit order). Input that does not
     * parse, an unknown material or a quantity or price of zero throws, so the prompt stays open.
     */
    private void ask(Player player, String label, boolean limit, Trade trade) {
        prompts.begin(player, label + ": enter <material> <qty>" + (limit ? " <price in dollars>, e.g. diamond 5 3" : ", e.g. diamond 5"), input -> {
            // The reply is split on any run of whitespace; a limit order needs exactly three words
            // and an instant trade two, so "diamond 5 3" means 5 diamonds at a limit of 300 cents.
            String[] a = input.trim().split("\\s+");
            if (a.length != (limit ? 3 : 2)) throw new IllegalArgumentException();
            // The name is upper-cased before matching, and materials that are not items, or AIR,
            // are refused.
            Material m = Material.matchMaterial(a[0].toUpperCase(Locale.ROOT));
            if (m == null || !m.isItem() || m == Material.AIR) throw new IllegalArgumentException();
            // A non-number makes parseInt throw NumberFormatException, which is an
            // IllegalArgumentException.
            int qty = Integer.parseInt(a[1]);
            long cents = limit ? Math.round(Double.parseDouble(a[2]) * 100.0) : 0;
            if (qty <= 0 || (limit && cents <= 0)) throw new IllegalArgumentException();
            prompts.end(player);
            String err = trade.run(m, qty, cents);
            player.sendMessage(err == null ? TextUtil.ok(label + ": done.") : TextUtil.warn(err));
            openMain(player);
        }, () -> openMain(player));
    }

    private static void give(Player player, ItemStack stack) {
        // addItem returns the stacks that did not fit, and these are dropped at the player's
        // location.
        player.getInventory().addItem(stack).values()
                .forEach(rem -> player.getWorld().dropItemNaturally(player.getLocation(), rem));
    }

    /** A copy of a listed stack, its own lore kept, with the listing's lines added below. */
    private static ItemStack withLore(ItemStack listed, String... lines) {
        ItemStack item = listed.clone();
        ItemMeta meta = item.getItemMeta();
        // Existing lore is copied into a new list before the lines are appended.
        List<Component> lore = meta.hasLore() ? new ArrayList<>(meta.lore()) : new ArrayList<>();
        for (String s : lines) lore.add(Component.text(s, NamedTextColor.GRAY));
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }
}
