/*
 * Handles the player-only /market command: with no argument or an unknown subcommand it opens the
 * main market GUI, while subcommands show an order book, open per-material stats, print a text
 * explanation, or fill an existing order by id. The book and stats paths parse a material the same
 * way and default to EMERALD, and the book path treats an unrecognised side word as both sides.
 * The order book opens in its GUI when one was supplied; otherwise it is sent as chat rows built
 * from MarketService paging and count queries, with credit details on hover. Tab completion offers
 * values for the same argument positions that onCommand reads.
 */
package com.example.emeraldstandard.market.gui;

import com.example.emeraldstandard.credit.CreditPolicyService;
import com.example.emeraldstandard.credit.CreditService;
import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.market.Order;
import com.example.emeraldstandard.market.Side;
import com.example.emeraldstandard.market.stats.MarketStatsGui;
import com.example.emeraldstandard.market.stats.MarketTimeframe;
import com.example.emeraldstandard.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Serves as both executor and tab completer, so the argument positions suggested below must stay
 * in step with those parsed in onCommand.
 */
public final class MarketCommand implements CommandExecutor, TabCompleter {

    private final MarketGui gui;
    /**
     * May be null, in which case the stats subcommand returns false instead of opening anything.
     */
    private final MarketStatsGui statsGui;
    private final MarketService market;
    private final CreditService credit;
    /**
     * Preferred over credit when building the hover tooltip; either or both may be null.
     */
    private final CreditPolicyService creditPolicy;
    /**
     * When null, the book subcommand falls back to chat output via sendOrderBookPage.
     */
    private final OrderBookGui orderBookGui;

    public MarketCommand(MarketGui gui, MarketStatsGui statsGui, OrderBookGui orderBookGui, MarketService market, CreditService credit, CreditPolicyService creditPolicy) {
        this.gui = gui;
        this.statsGui = statsGui;
        this.orderBookGui = orderBookGui;
        this.market = market;
        this.credit = credit;
        this.creditPolicy = creditPolicy;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Non-player senders get a plain message and true, so Bukkit prints no usage text for
        // them.
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Players only.");
            return true;
        }

        // Subcommands not matched in the switch reach the empty default and drop through to
        // opening the main GUI, as does a bare /market.
        if (args.length >= 1) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            switch (sub) {
                case "stats" -> {
                    return handleStats(p, args);
                }
                case "explain" -> {
                    p.sendMessage(TextUtil.info("Market system explanation (component breakdown):"));
                    p.sendMessage(TextUtil.info("1) Exchange order book (material-only): buy/sell limit orders form best bid/ask."));
                    p.sendMessage(TextUtil.info("2) Prices: last trade + mark + smoothed moving average for display/charting."));
                    p.sendMessage(TextUtil.info("3) Fees: buyer tax, seller tax, and listing fee (configurable by category/item)."));
                    p.sendMessage(TextUtil.info("4) Store: exact item stacks (enchants/meta) listed separately from the exchange."));
                    p.sendMessage(TextUtil.info("5) Anti-abuse v1+v2: self-trading block, notional thresholds, cancellation penalties, velocity throttles, wash-graph heuristics, price anomaly detection."));
                    p.sendMessage(TextUtil.info("6) Credit score effects: tier-based fee/tax multipliers and order/listing limits (configurable)."));
                    p.sendMessage(TextUtil.info("Commands: /market book <item> [buy|sell|both] [page], /market take <orderId> <qty>, /market stats ..."));
                    return true;
                }
                case "book", "orderbook" -> {
                    Material mat = Material.EMERALD;
                    if (args.length >= 2) {
                        // Material lookup uses the trimmed, upper-cased argument, and non-item
                        // materials and AIR are rejected alongside names that don't match.
                        Material m = Material.matchMaterial(args[1].trim().toUpperCase(Locale.ROOT));
                        if (m == null || !m.isItem() || m == Material.AIR) {
                            p.sendMessage(TextUtil.warn("Unknown material: " + args[1]));
                            return true;
                        }
                        mat = m;
                    }
                    // Side text that matches no case in the switch below becomes null, which both
                    // the GUI and the chat listing treat as both sides.
                    String sideStr = args.length >= 3 ? args[2].toLowerCase(Locale.ROOT) : "both";
                    int page = 1;
                    if (args.length >= 4) {
                        // The page is clamped to at least 1, so "0" or "-3" becomes 1, and
                        // non-numeric text leaves the default of 1.
                        try { page = Math.max(1, Integer.parseInt(args[3])); } catch (NumberFormatException ignored) {}
                    }
                    if (orderBookGui != null) {
                        Side side = switch (sideStr) {
                            case "buy", "bids", "bid" -> Side.BUY;
                            case "sell", "asks", "ask" -> Side.SELL;
                            default -> null;
                        };
                        // The GUI takes a zero-based page index, so the player's page 3 is passed
                        // as 2.
                        orderBookGui.open(p, mat, side, Math.max(0, page - 1));
                    } else {
                        sendOrderBookPage(p, mat, sideStr, page);
                    }
                    return true;
                }
                case "take" -> {
                    if (args.length < 3) {
                        p.sendMessage(TextUtil.warn("Usage: /market take <orderId> <qty>"));
                        return true;
                    }
                    UUID id;
                    try {
                        // Only a complete UUID string parses here; a shortened id throws and
                        // produces the warning.
                        id = UUID.fromString(args[1]);
                    } catch (Exception ex) {
                        p.sendMessage(TextUtil.warn("orderId must be a full UUID."));
                        return true;
                    }
                    int qty;
                    try {
                        // Only the parse is checked at this point; a zero or negative number is
                        // passed on to takeOrder as is.
                        qty = Integer.parseInt(args[2]);
                    } catch (Exception ex) {
                        p.sendMessage(TextUtil.warn("qty must be a positive number."));
                        return true;
                    }
                    // A non-null return from takeOrder is treated as an error message for the
                    // player, and null means the fill succeeded.
                    String err = market.takeOrder(p, id, qty);
                    if (err != null) p.sendMessage(TextUtil.warn(err));
                    else p.sendMessage(TextUtil.ok("Order fill executed."));
                    return true;
                }
                default -> {
                }
            }
        }

        gui.openMain(p);
        return true;
    }

    private boolean handleStats(Player p, String[] args) {
        Material mat = Material.EMERALD;
        MarketTimeframe tf = MarketTimeframe.H1;

        if (args.length >= 2) {
            Material m = Material.matchMaterial(args[1].trim().toUpperCase(Locale.ROOT));
            if (m == null || !m.isItem() || m == Material.AIR) {
                p.sendMessage(TextUtil.warn("Unknown material: " + args[1]));
                return true;
            }
            mat = m;
        }

        if (args.length >= 3) {
            // An unrecognised timeframe name falls back to H1, the same default used when the
            // argument is absent.
            tf = MarketTimeframe.fromName(args[2], MarketTimeframe.H1);
        }

        if (statsGui != null) {
            statsGui.open(p, mat, tf);
            return true;
        }
        // Returning false makes Bukkit show the command's usage message when no stats GUI is
        // available.
        return false;
    }

    private void sendOrderBookPage(Player p, Material mat, String sideStr, int page) {
        Side side = switch (sideStr) {
            case "buy", "bids", "bid" -> Side.BUY;
            case "sell", "asks", "ask" -> Side.SELL;
            default -> null;
        };

        // Rows per chat page; this same value sets both the page query and the page-count
        // division.
        int pageSize = 8;
        // The service is queried with a zero-based page, so the player's page 1 requests offset
        // page 0.
        List<Order> rows = market.orderBookPage(mat, side, page - 1, pageSize);
        int total = market.orderBookCount(mat, side);
        // The page count is rounded up with a minimum of 1, so 17 orders give 3 pages and 0 orders
        // give 1.
        int pages = Math.max(1, (int) Math.ceil(total / (double) pageSize));

        p.sendMessage(TextUtil.info("Order Book: " + mat.name() + " | " + (side == null ? "BOTH" : side.name()) + " | Page " + page + "/" + pages));
        // A page past the end returns no rows, yet the header above has already been sent, for
        // example "Page 5/3".
        if (rows.isEmpty()) {
            p.sendMessage(TextUtil.warn("No orders on this page."));
            return;
        }

        for (Order o : rows) {
            String owner = market.orderOwnerName(o.id);
            String sideLabel = o.side == Side.BUY ? "BUY " : "SELL";
            // The tooltip comes from the credit policy tier when available, otherwise from the raw
            // credit score line, otherwise from a fixed fallback text.
            String creditTip = creditPolicy != null
                    ? creditPolicy.shortTierTooltip(o.player)
                    : (credit != null ? credit.scoreLine(o.player) : "Credit unavailable");
            // Prices are held in cents and shown as dollars to two decimals, so 1250 renders as
            // $12.50.
            Component row = Component.text("- ", NamedTextColor.GRAY)
                    .append(Component.text(sideLabel, o.side == Side.BUY ? NamedTextColor.GREEN : NamedTextColor.RED))
                    .append(Component.text(" | qty=" + o.qtyRemaining + " | price=$" + String.format(Locale.ROOT, "%.2f", o.limitPriceCents / 100.0) + " | owner=" + owner + " | id=" + o.id, NamedTextColor.GRAY))
                    .hoverEvent(HoverEvent.showText(Component.text(creditTip, NamedTextColor.YELLOW)));
            p.sendMessage(row);
        }
        p.sendMessage(TextUtil.info("Take an order: /market take <orderId> <qty>"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return List.of("stats", "book", "orderbook", "take", "explain");
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("stats") || args[0].equalsIgnoreCase("book") || args[0].equalsIgnoreCase("orderbook"))) {
            String q = args[1].toUpperCase(Locale.ROOT);
            // Suggests item material names that start with the typed prefix, capped at 40 entries
            // so that a short or empty prefix does not flood the list.
            return Arrays.stream(Material.values())
                    .filter(Material::isItem)
                    .map(Enum::name)
                    .filter(n -> n.startsWith(q))
                    .limit(40)
                    .collect(Collectors.toList());
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("stats")) {
            List<String> vals = new ArrayList<>();
            for (MarketTimeframe t : MarketTimeframe.values()) {
                // Each timeframe contributes both its label and its lower-cased enum name as
                // suggestions.
                vals.add(t.label);
                vals.add(t.name().toLowerCase(Locale.ROOT));
            }
            return vals;
        }
        if (args.length == 3 && (args[0].equalsIgnoreCase("book") || args[0].equalsIgnoreCase("orderbook"))) {
            return List.of("both", "buy", "sell");
        }
        // An empty list rather than null, because a null return makes Bukkit fall back to
        // suggesting player names.
        return List.of();
    }
}
