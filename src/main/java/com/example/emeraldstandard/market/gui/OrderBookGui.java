/*
 * Shows one page of a material's order book as a 54-slot chest, with up to 45 orders in slots 0–44
 * and paging, side-filter, item and navigation buttons in 45–53. open queries MarketService for
 * the page and the total count, draws both, and stores material, filter, page and the drawn orders
 * in a BookHolder. onClick finds that holder on the top inventory and cancels the click. It then
 * starts a chat prompt to take an order or change the material, or reopens with new state. Each
 * state change goes back through open, so the page is redrawn from fresh market data.
 */
package com.example.emeraldstandard.market.gui;

import com.example.emeraldstandard.chat.ChatPromptManager;
import com.example.emeraldstandard.credit.CreditPolicyService;
import com.example.emeraldstandard.credit.CreditService;
import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.market.Order;
import com.example.emeraldstandard.market.Side;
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

public final class OrderBookGui implements Listener {
    /**
     * Marks inventories as this GUI's and carries the view state that click handling reopens from,
     * with the orders drawn in slots 0–44.
     * getInventory is never used for lookup; clicks identify the GUI by instanceof on the holder.
     */
    private record BookHolder(Material material, Side filter, int page, List<Order> rows) implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    private final MarketService market;
    private final CreditService credit;

    /**
     * Either credit service may be null. The order tooltip prefers creditPolicy, falls back to
     * credit, and otherwise shows a fixed text.
     */
    private final CreditPolicyService creditPolicy;
    private final ChatPromptManager prompts;

    public OrderBookGui(MarketService market, CreditService credit, CreditPolicyService creditPolicy, ChatPromptManager prompts) {
        this.market = market;
        this.credit = credit;
        this.creditPolicy = creditPolicy;
        this.prompts = prompts;
    }


    /**
     * Null, air or non-item materials fall back to emerald and negative pages become 0, so callers
     * can pass raw click or chat results.
     */
    public void open(Player player, Material material, Side filter, int page) {
        if (material == null || material == Material.AIR || !material.isItem()) material = Material.EMERALD;
        if (page < 0) page = 0;

        // The fetched rows go into the holder, so a later click indexes exactly the list the
        // player saw rather than a re-query that may have shifted.
        List<Order> rows = market.orderBookPage(material, filter, page, 45);
        Inventory inv = Bukkit.createInventory(new BookHolder(material, filter, page, rows), 54,
                Component.text("Order Book: " + pretty(material.name()), NamedTextColor.GOLD));

        int total = market.orderBookCount(material, filter);
        // Page count from the total at 45 per page, at least 1: 0 orders gives 1, 45 gives 1, 46
        // gives ceil(1.02) = 2.
        int pages = Math.max(1, (int) Math.ceil(total / 45.0));

        for (int i = 0; i < rows.size() && i < 45; i++) {
            Order o = rows.get(i);
            ItemStack item = new ItemStack(o.material);
            ItemMeta meta = item.getItemMeta();
            boolean buy = o.side == Side.BUY;
            meta.displayName(Component.text((buy ? "BUY " : "SELL ") + o.qtyRemaining + " @ " + money(o.limitPriceCents),
                    buy ? NamedTextColor.GREEN : NamedTextColor.RED));
            List<Component> lore = new ArrayList<>();
            // One owner lookup per drawn order, so up to 45 calls per open.
            String owner = market.orderOwnerName(o.id);
            lore.add(Component.text("Owner: " + owner, NamedTextColor.GRAY));
            lore.add(Component.text("Order ID: " + o.id, NamedTextColor.DARK_GRAY));
            lore.add(Component.text("Click to take (choose qty in chat)", NamedTextColor.YELLOW));
            String creditLine = creditPolicy != null ? creditPolicy.shortTierTooltip(o.player) : (credit != null ? credit.scoreLine(o.player) : "Credit: unavailable");
            lore.add(Component.text(creditLine, NamedTextColor.AQUA));

            meta.lore(lore);
            item.setItemMeta(meta);
            inv.setItem(i, item);
        }

        // controls
        inv.setItem(45, button(Material.ARROW, "Previous Page", List.of("Page " + (page + 1) + "/" + pages)));
        inv.setItem(53, button(Material.ARROW, "Next Page", List.of("Page " + (page + 1) + "/" + pages)));

        // The active filter's button gets a distinct icon (BOOK, LIME_DYE or RED_DYE); the
        // inactive ones show BOOKSHELF or GRAY_DYE.
        inv.setItem(46, button(filter == null ? Material.BOOK : Material.BOOKSHELF, "Filter: BOTH", List.of("Click to show buy orders only")));
        inv.setItem(47, button(filter == Side.BUY ? Material.LIME_DYE : Material.GRAY_DYE, "Filter: BUY", List.of("Click to show sell orders only")));
        inv.setItem(48, button(filter == Side.SELL ? Material.RED_DYE : Material.GRAY_DYE, "Filter: SELL", List.of("Click to show both sides")));
        inv.setItem(49, button(material, pretty(material.name()), List.of("Current order book item")));
        inv.setItem(50, button(Material.COMPASS, "Change Item", List.of("Type a material in chat")));
        inv.setItem(51, button(Material.CLOCK, "Refresh", List.of("Reload this order book page")));
        inv.setItem(52, button(Material.BARRIER, "Back to Market", List.of("Return to /market")));

        // Slot 22 is only filled when no order was drawn, so the placeholder never covers an
        // order.
        if (rows.isEmpty()) {
            inv.setItem(22, button(Material.PAPER, "No orders", List.of("No matching orders on this page/filter")));
        }

        player.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory top = event.getView().getTopInventory();
        // The GUI is recognised only by its BookHolder type; other inventories are left untouched.
        if (!(top.getHolder() instanceof BookHolder holder)) return;

        // Cancelling before the bounds check also blocks clicks in the player's own inventory (raw
        // slots 54 and up) while the book is open.
        event.setCancelled(true);
        int raw = event.getRawSlot();
        if (raw < 0 || raw >= top.getSize()) return;

        if (raw < 45) {
            // The clicked index selects the order that was drawn there; takeOrder refuses it if it
            // has since filled or been cancelled.
            List<Order> rows = holder.rows();
            // Empty order slots, including the "No orders" placeholder at 22 when rows is empty,
            // fall out here.
            if (raw >= rows.size()) return;
            Order o = rows.get(raw);
            // The shown maximum is the remaining quantity when the page was drawn and may be stale
            // by the time the player answers.
            prompts.begin(player, "Enter quantity to take from order (max " + o.qtyRemaining + ")", input -> {
                // Non-numeric or non-positive input throws IllegalArgumentException
                // (NumberFormatException is a subclass) before takeOrder or prompts.end runs.
                int qty = Integer.parseInt(input.trim());
                if (qty <= 0) throw new IllegalArgumentException();
                // takeOrder returns null on success and an error message otherwise.
                String err = market.takeOrder(player, o.id, qty);
                prompts.end(player);
                player.sendMessage(err == null ? TextUtil.ok("Order fill executed.") : TextUtil.warn(err));
                open(player, holder.material(), holder.filter(), holder.page());
            }, () -> open(player, holder.material(), holder.filter(), holder.page()));
            return;
        }

        switch (raw) {
            // Previous page stops at 0.
            case 45 -> open(player, holder.material(), holder.filter(), Math.max(0, holder.page() - 1));
            case 53 -> open(player, holder.material(), holder.filter(), holder.page() + 1);
            // Changing the filter resets to page 0 because each filter has its own page count.
            case 46 -> open(player, holder.material(), null, 0);
            case 47 -> open(player, holder.material(), Side.BUY, 0);
            case 48 -> open(player, holder.material(), Side.SELL, 0);
            // Clicking the item icon or Refresh both redraw the same view.
            case 49, 51 -> open(player, holder.material(), holder.filter(), holder.page());
            case 50 -> {
                prompts.begin(player, "Enter a material for the order book (e.g. emerald, diamond, cooked_beef)", input -> {
                    // Trimmed, upper-cased input is matched against the enum, so "cooked_beef"
                    // becomes COOKED_BEEF.
                    Material m = Material.matchMaterial(input.trim().toUpperCase(Locale.ROOT));
                    prompts.end(player);
                    // Unknown, non-item or air input reopens the previous view unchanged.
                    if (m == null || !m.isItem() || m == Material.AIR) {
                        player.sendMessage(TextUtil.warn("Unknown material."));
                        open(player, holder.material(), holder.filter(), holder.page());
                        return;
                    }
                    // A new material starts at page 0 with the current filter kept.
                    open(player, m, holder.filter(), 0);
                }, () -> open(player, holder.material(), holder.filter(), holder.page()));
            }
            // Runs the market command as the clicking player.
            case 52 -> player.performCommand("market");
            default -> {}
        }
    }

    /**
     * Builds a control item with a yellow name and each lore line in gray.
     */
    public static ItemStack button(Material mat, String name, List<String> loreLines) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name, NamedTextColor.YELLOW));
        meta.lore(loreLines.stream().map(s -> Component.text(s, NamedTextColor.GRAY)).toList());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Turns an enum name into words: "DIAMOND_SWORD" gives "Diamond Sword". Empty segments from
     * doubled underscores are skipped, and each first letter is kept as written.
     */
    public static String pretty(String enumName) {
        String[] parts = enumName.split("_");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(p.substring(0, 1)).append(p.substring(1).toLowerCase(Locale.ROOT));
        }
        return sb.toString();
    }

    /**
     * Formats cents as dollars with two decimals, so 12345 gives "$123.45". Locale.ROOT keeps the
     * dot as separator.
     */
    public static String money(long cents) {
        return String.format(Locale.ROOT, "$%.2f", cents / 100.0);
    }
}
