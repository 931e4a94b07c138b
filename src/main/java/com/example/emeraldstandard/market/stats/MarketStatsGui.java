/*
 * Builds a 27-slot chest screen for one material, with its current quote in slot 4, recent history
 * prices in slot 13, one button per MarketTimeframe and an optional chart map button. open fills
 * and shows the screen. onClick recognises the screen by its StatsHolder, then either reopens it
 * on another timeframe or hands out a chart map. The chart flags come from configuration read once
 * in the constructor.
 */
package com.example.emeraldstandard.market.stats;

import static com.example.emeraldstandard.market.gui.OrderBookGui.button;
import static com.example.emeraldstandard.market.gui.OrderBookGui.money;
import static com.example.emeraldstandard.market.gui.OrderBookGui.pretty;

import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;

/**
 * Chest GUI with one material's quote and recent prices, a button per timeframe in slots 18–21
 * and, when enabled, a chart map button in slot 26.
 */
public final class MarketStatsGui implements Listener {
    /** Marks inventories as this GUI's and carries what a click reopens. */
    private record StatsHolder(Material material, MarketTimeframe timeframe) implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    private static final int RECENT_POINTS = 10;
    /**
     * The timeframe buttons take one slot per constant from here: 18 to 21 with the four
     * constants. A ninth constant would reach CHART_SLOT.
     */
    private static final int FIRST_TIMEFRAME_SLOT = 18;
    private static final int CHART_SLOT = 26;

    private final MarketService market;
    private final boolean chartEnabled;
    private final boolean showAxes;
    private final boolean showLegend;

    /**
     * The chart flags are copied here once, so a later configuration change does not reach an
     * existing instance.
     */
    public MarketStatsGui(MarketService market, FileConfiguration cfg) {
        this.market = market;
        this.chartEnabled = cfg.getBoolean("market.stats.chartMap.enabled", true);
        this.showAxes = cfg.getBoolean("market.stats.chartMap.defaultShowAxes", true);
        this.showLegend = cfg.getBoolean("market.stats.chartMap.defaultShowLegend", true);
    }

    public void open(Player player, Material material, MarketTimeframe timeframe) {
        // The holder carries the material and timeframe, so a click can rebuild the screen without
        // any other state.
        Inventory inv = Bukkit.createInventory(new StatsHolder(material, timeframe), 27,
                Component.text("Market Stats: " + pretty(material.name()) + " (" + timeframe.label + ")", NamedTextColor.GOLD));

        // Any quote field may be null, and price shows a null field as a dash.
        MarketService.Quote q = market.quote(material);
        inv.setItem(4, button(material, pretty(material.name()), List.of(
                "Last trade: " + price(q.lastTradeCents()),
                "Best bid: " + price(q.bestBidCents()),
                "Best ask: " + price(q.bestAskCents()),
                "Mark: " + price(q.markCents()),
                "Smoothed: " + price(q.smoothedCents()))));

        // Oldest first, one line a history bucket.
        List<String> recent = new ArrayList<>();
        for (Long p : market.recentHistory(material, RECENT_POINTS)) recent.add(money(p));
        inv.setItem(13, button(Material.PAPER, "Recent Prices", recent.isEmpty() ? List.of("No history yet") : recent));

        MarketTimeframe[] all = MarketTimeframe.values();
        for (int i = 0; i < all.length; i++) {
            boolean current = all[i] == timeframe;
            inv.setItem(FIRST_TIMEFRAME_SLOT + i, button(current ? Material.LIME_DYE : Material.CLOCK, "Timeframe: " + all[i].label,
                    List.of(current ? "Shown now" : "Click to show " + all[i].label)));
        }
        // Without the chart option the slot stays empty, and onClick checks the same flag, so a
        // click on that slot does nothing.
        if (chartEnabled) {
            inv.setItem(CHART_SLOT, button(Material.MAP, "Chart Map", List.of("Get a " + timeframe.label + " price chart map")));
        }
        player.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory top = event.getView().getTopInventory();
        // Only views whose top inventory carries a StatsHolder are handled. Every other inventory
        // passes through untouched.
        if (!(top.getHolder() instanceof StatsHolder holder)) return;
        // The click is cancelled before its slot is examined, so no click moves an item while this
        // screen is open, including clicks in the player's own inventory below.
        event.setCancelled(true);
        int raw = event.getRawSlot();

        MarketTimeframe[] all = MarketTimeframe.values();
        // Raw slots number the top inventory first, so 18 to 21 are this screen's buttons. For
        // example, raw slot 20 gives values()[2], D1, and reopens the screen on it.
        if (raw >= FIRST_TIMEFRAME_SLOT && raw < FIRST_TIMEFRAME_SLOT + all.length) {
            open(player, holder.material(), all[raw - FIRST_TIMEFRAME_SLOT]);
        } else if (raw == CHART_SLOT && chartEnabled) {
            giveChart(player, holder.material(), holder.timeframe());
        }
    }

    /**
     * Each call creates a new map view in the player's world with its own ChartMapRenderer, so
     * every chart map handed out is a separate map.
     */
    private void giveChart(Player player, Material material, MarketTimeframe timeframe) {
        MapView view = Bukkit.createMap(player.getWorld());
        view.addRenderer(new ChartMapRenderer(market, material, timeframe, showAxes, showLegend));
        ItemStack map = new ItemStack(Material.FILLED_MAP);
        MapMeta meta = (MapMeta) map.getItemMeta();
        meta.setMapView(view);
        meta.displayName(Component.text("Chart: " + pretty(material.name()) + " (" + timeframe.label + ")", NamedTextColor.GOLD));
        map.setItemMeta(meta);
        // addItem returns whatever did not fit, and that is dropped at the player's position, so a
        // full inventory still receives the map.
        player.getInventory().addItem(map).values()
                .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
        player.sendMessage(TextUtil.ok("Chart map given."));
    }

    private static String price(Long cents) {
        return cents == null ? "-" : money(cents);
    }
}
