/*
 * Handles the /creditscore command and its tab completion, reading and changing credit profiles
 * through the CreditService passed in at construction. onCommand checks the first argument against
 * five subcommands. Anything else, or no argument at all, falls through to a summary for the
 * target that resolveTarget picks. set, adjust and recalc need the emeraldstandard.admin
 * permission and look players up by name; explain always shows the sender's own profile, while
 * flags and the summary let admins name another player. Replies go back to the sender as plain
 * text or as colored Adventure components.
 */
package com.example.emeraldstandard.credit;

import com.example.emeraldstandard.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class CreditScoreCommand implements CommandExecutor, TabCompleter {
    private final CreditService credit;

    public CreditScoreCommand(CreditService credit) {
        this.credit = credit;
    }

    /**
     * Delegates to CreditService so the command and the service use the same tier label for a
     * given score.
     */
    public static String tierName(int score) {
        return CreditService.tierName(score);
    }

    /**
     * Thresholds are tested from highest to lowest, so the first match wins: 850 fails the 1000
     * test and passes the 800 test, giving DARK_GREEN. Anything below 400, including negative
     * scores, is RED.
     */
    public static NamedTextColor tierColor(int score) {
        if (score >= 1000) return NamedTextColor.GREEN;
        if (score >= 800) return NamedTextColor.DARK_GREEN;
        if (score >= 600) return NamedTextColor.YELLOW;
        if (score >= 400) return NamedTextColor.GOLD;
        return NamedTextColor.RED;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length > 0) {
            // Lowercasing with Locale.ROOT keeps subcommand matching independent of the server's
            // default locale.
            String sub = args[0].toLowerCase(Locale.ROOT);
            switch (sub) {
                case "explain" -> {
                    // explain reads no target argument and uses the sender's own UUID, so the
                    // console cannot use it.
                    if (!(sender instanceof Player p)) {
                        sender.sendMessage("Players only.");
                        return true;
                    }
                    sendExplain(p, p.getUniqueId());
                    return true;
                }
                case "flags" -> {
                    // The target name is read from index 1. resolveTarget has already messaged the
                    // sender whenever it returns null, so the command just ends.
                    UUIDHolder target = resolveTarget(sender, args, 1);
                    if (target == null) return true;
                    sendFlags(sender, target.id, target.name);
                    return true;
                }
                case "set" -> {
                    if (!sender.hasPermission("emeraldstandard.admin")) {
                        sender.sendMessage("No permission.");
                        return true;
                    }
                    if (args.length < 3) {
                        sender.sendMessage("Usage: /creditscore set <player> <score>");
                        return true;
                    }
                    // The player is looked up by name; safeName covers the case where the result
                    // has no known name.
                    OfflinePlayer t = Bukkit.getOfflinePlayer(args[1]);
                    int score;
                    try {
                        score = Integer.parseInt(args[2]);
                    } catch (NumberFormatException e) {
                        sender.sendMessage("Invalid score.");
                        return true;
                    }
                    // The actor is the player's UUID when a player runs this and null from the
                    // console, while the reason text always records the sender's name.
                    credit.setScore(t.getUniqueId(), score, "admin set by " + sender.getName(),
                            sender instanceof Player p ? p.getUniqueId() : null);
                    sender.sendMessage(TextUtil.ok("Credit score base set for " + safeName(t) + "."));
                    return true;
                }
                case "adjust" -> {
                    if (!sender.hasPermission("emeraldstandard.admin")) {
                        sender.sendMessage("No permission.");
                        return true;
                    }
                    if (args.length < 4) {
                        sender.sendMessage("Usage: /creditscore adjust <player> <delta> <reason>");
                        return true;
                    }
                    OfflinePlayer t = Bukkit.getOfflinePlayer(args[1]);
                    int delta;
                    try {
                        delta = Integer.parseInt(args[2]);
                    } catch (NumberFormatException e) {
                        sender.sendMessage("Invalid delta.");
                        return true;
                    }
                    // Everything after the delta becomes the reason. For example, "adjust Steve
                    // -50 late loan payment" gives delta -50 and reason "late loan payment".
                    String reason = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
                    credit.adjustScore(t.getUniqueId(), delta, reason,
                            sender instanceof Player p ? p.getUniqueId() : null);
                    // A plus sign is added only for non-negative deltas, since negatives already
                    // carry their minus sign; a delta of 0 shows as "+0".
                    sender.sendMessage(TextUtil.ok("Adjusted " + safeName(t) + " by " + (delta >= 0 ? "+" : "") + delta + "."));
                    return true;
                }
                case "recalc" -> {
                    if (!sender.hasPermission("emeraldstandard.admin")) {
                        sender.sendMessage("No permission.");
                        return true;
                    }
                    if (args.length < 2) {
                        sender.sendMessage("Usage: /creditscore recalc <player|all>");
                        return true;
                    }
                    // "all" is matched case-insensitively before any player lookup. recalcAll
                    // returns the number of profiles it processed.
                    if (args[1].equalsIgnoreCase("all")) {
                        int n = credit.recalcAll();
                        sender.sendMessage(TextUtil.ok("Recalculated " + n + " credit profile(s)."));
                        return true;
                    }
                    OfflinePlayer t = Bukkit.getOfflinePlayer(args[1]);
                    int s = credit.recalc(t.getUniqueId());
                    sender.sendMessage(TextUtil.ok("Recalculated " + safeName(t) + " => " + s));
                    return true;
                }
                // An unknown first argument is not an error here. Control leaves the switch and
                // resolveTarget treats that word as a player name for the summary.
                default -> {
                }
            }
        }

        // Reading from index 0 means "/creditscore Steve" targets Steve, while a bare
        // "/creditscore" targets the sender.
        UUIDHolder target = resolveTarget(sender, args, 0);
        if (target == null) return true;
        sendSummary(sender, target.id, target.name);
        return true;
    }

    private void sendSummary(CommandSender sender, UUID id, String name) {
        CreditService.Summary s = credit.summary(id);
        sender.sendMessage(TextUtil.info("Credit score" + (name != null ? " for " + name : "") + ":"));
        sender.sendMessage(Component.text("Score: ", NamedTextColor.GRAY)
                .append(Component.text(s.score(), tierColor(s.score())))
                .append(Component.text(" (" + s.tier() + ")", tierColor(s.score()))));
        // A zero trend counts as non-negative, so it shows green as "+0 points".
        sender.sendMessage(Component.text("Trend (7d): ", NamedTextColor.GRAY)
                .append(Component.text((s.trend7d() >= 0 ? "+" : "") + s.trend7d() + " points",
                        s.trend7d() >= 0 ? NamedTextColor.GREEN : NamedTextColor.RED))
                .append(Component.text(" (" + s.trendLabel() + ")", NamedTextColor.DARK_GRAY)));
        // %.1f with Locale.ROOT always uses a dot as the decimal separator; 42.34 prints as
        // "42.3%".
        sender.sendMessage(Component.text("Next tier progress: ", NamedTextColor.GRAY)
                .append(Component.text(String.format(Locale.ROOT, "%.1f%%", s.nextTierProgressPct()), NamedTextColor.AQUA))
                .append(Component.text(" -> " + s.nextTierLabel(), NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("Use /creditscore explain for full breakdown.", NamedTextColor.DARK_GRAY));
    }

    private void sendExplain(CommandSender sender, UUID id) {
        CreditService.Summary s = credit.summary(id);
        // The numbered lines follow the summary's parts in order: base score, ledger net, maturity
        // multiplier, then the final score and tier.
        CreditService.FlagSnapshot f = credit.flags(id);

        sender.sendMessage(TextUtil.info("Credit score system explanation (component breakdown):"));
        sender.sendMessage(Component.text("1) Base score: ", NamedTextColor.GRAY).append(Component.text(s.baseScore(), NamedTextColor.GOLD)));
        sender.sendMessage(Component.text("2) Event ledger net (credit_events): ", NamedTextColor.GRAY)
                .append(Component.text((s.eventDeltaNet() >= 0 ? "+" : "") + s.eventDeltaNet(),
                        s.eventDeltaNet() >= 0 ? NamedTextColor.GREEN : NamedTextColor.RED)));
        sender.sendMessage(Component.text("3) Activity maturity bonus: ", NamedTextColor.GRAY)
                .append(Component.text("x" + String.format(Locale.ROOT, "%.2f", s.maturityMultiplier())
                        + " (" + s.activeDays() + " active day(s))", NamedTextColor.AQUA)));
        sender.sendMessage(Component.text("4) Final score: ", NamedTextColor.GRAY)
                .append(Component.text(s.score() + " (" + s.tier() + ")", tierColor(s.score()))));
        sender.sendMessage(Component.text("5) Trend (7d): ", NamedTextColor.GRAY)
                .append(Component.text((s.trend7d() >= 0 ? "+" : "") + s.trend7d() + " from recent ledger events", NamedTextColor.YELLOW)));
        sender.sendMessage(Component.text("6) Next tier progress: ", NamedTextColor.GRAY)
                .append(Component.text(String.format(Locale.ROOT, "%.1f%%", s.nextTierProgressPct()) + " -> " + s.nextTierLabel(),
                        NamedTextColor.YELLOW)));

        // Active flags are joined with ", ", so an empty list leaves nothing after the label.
        sender.sendMessage(Component.text("Anti-abuse v1 flags: " + String.join(", ", f.activeFlags()), NamedTextColor.DARK_GRAY));
    }

    private void sendFlags(CommandSender sender, UUID id, String name) {
        CreditService.FlagSnapshot f = credit.flags(id);
        // A null name falls back to the word "player" in the header.
        sender.sendMessage(TextUtil.info("Credit flags for " + (name == null ? "player" : name) + ": "
                + String.join(", ", f.activeFlags())));
        // Each metric gets its own gray line, in the map's iteration order.
        for (Map.Entry<String, String> e : f.metrics().entrySet()) {
            sender.sendMessage(Component.text("- " + e.getKey() + ": " + e.getValue(), NamedTextColor.GRAY));
        }
    }

    /**
     * If an argument exists at argIndex and is not a subcommand word, it is taken as a player
     * name. Non-admins get a warning and are redirected to their own profile, and a non-admin
     * console gets null. With no such argument, players default to themselves and the console gets
     * a message and null.
     */
    private UUIDHolder resolveTarget(CommandSender sender, String[] args, int argIndex) {
        // The isSub check stops a subcommand word in the target slot from being treated as a
        // player name; for example, "flags set" falls back to the sender.
        if (args.length > argIndex && !isSub(args[argIndex])) {
            if (!sender.hasPermission("emeraldstandard.admin")) {
                sender.sendMessage(TextUtil.warn("You can only view your own credit score."));
                return sender instanceof Player p ? new UUIDHolder(p.getUniqueId(), p.getName()) : null;
            }
            OfflinePlayer t = Bukkit.getOfflinePlayer(args[argIndex]);
            return new UUIDHolder(t.getUniqueId(), safeName(t));
        }
        if (sender instanceof Player p) {
            return new UUIDHolder(p.getUniqueId(), p.getName());
        }
        sender.sendMessage("Console must specify a player.");
        return null;
    }

    /**
     * The comparison is case-insensitive and a null input returns false. These words are the same
     * five that the onCommand switch handles.
     */
    private static boolean isSub(String s) {
        if (s == null) return false;
        String n = s.toLowerCase(Locale.ROOT);
        return n.equals("explain") || n.equals("set") || n.equals("adjust") || n.equals("recalc") || n.equals("flags");
    }

    /**
     * Returns "unknown" when the player object or its stored name is null, so messages never print
     * "null".
     */
    private static String safeName(OfflinePlayer p) {
        return p == null || p.getName() == null ? "unknown" : p.getName();
    }

    /**
     * Carries the chosen target's UUID together with the display name used in message headers.
     */
    private record UUIDHolder(UUID id, String name) {
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // For the first argument, everyone is offered explain and flags, and the admin subcommands
        // are added only for senders with emeraldstandard.admin.
        if (args.length == 1) {
            List<String> out = new ArrayList<>(List.of("explain", "flags"));
            if (sender.hasPermission("emeraldstandard.admin")) out.addAll(List.of("set", "adjust", "recalc"));
            return out;
        }
        // For the second argument, recalc offers only "all". Returning null for the other listed
        // subcommands makes Bukkit fall back to its default completion of online player names.
        if (args.length == 2 && List.of("set", "adjust", "recalc", "flags").contains(args[0].toLowerCase(Locale.ROOT))) {
            if (args[0].equalsIgnoreCase("recalc")) return List.of("all");
            return null;
        }
        // Returning an empty list suppresses suggestions for every other argument position.
        return List.of();
    }
}
