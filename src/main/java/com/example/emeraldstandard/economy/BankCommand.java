/*
 * Dispatches on the first argument: deposit and withdraw move emeralds to or from the
 * EconomyService balance at its fixed price in cents, and anything else shows the balance, the
 * rate and usage lines. The amount is parsed by amount, money formats cents for messages, and tab
 * completion offers the two subcommands.
 */
package com.example.emeraldstandard.economy;

import com.example.emeraldstandard.util.TextUtil;

import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Turns plain emeralds into balance at the fixed emerald price and, when the config allows it,
 * balance back into emeralds. Non-player senders get a plain refusal.
 */
public final class BankCommand implements CommandExecutor, TabCompleter {
    private final EconomyService economy;
    /**
     * When false, withdraw refuses before parsing, and the help screen marks the command as
     * disabled.
     */
    private final boolean allowWithdrawEmeralds;

    public BankCommand(EconomyService economy, boolean allowWithdrawEmeralds) {
        this.economy = economy;
        this.allowWithdrawEmeralds = allowWithdrawEmeralds;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players have an inventory and a balance UUID, so every other sender stops here.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Players only.");
            return true;
        }
        // No argument, or any unknown word, falls through to the help screen below.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "deposit" -> deposit(player, args);
            case "withdraw" -> withdraw(player, args);
            default -> {
                player.sendMessage(TextUtil.info("Bank balance: " + money(economy.getBalanceCents(player.getUniqueId()))));
                player.sendMessage(TextUtil.info("Rate: " + economy.emeraldRateDescription()));
                player.sendMessage(TextUtil.info("/bank deposit <n|all> - emeralds from your inventory to your balance"));
                player.sendMessage(TextUtil.info("/bank withdraw <n> - balance back to emeralds"
                        + (allowWithdrawEmeralds ? "" : " (disabled on this server)")));
            }
        }
        return true;
    }

    private void deposit(Player player, String[] args) {
        PlayerInventory inv = player.getInventory();
        // A one-item stack without meta serves as the template for plain emeralds in the checks
        // below.
        ItemStack emerald = new ItemStack(Material.EMERALD);
        int n = 0;
        if (args.length > 1 && args[1].equalsIgnoreCase("all")) {
            // Only plain emeralds count: renamed or enchanted ones stay in the inventory.
            for (ItemStack stack : inv.getContents()) {
                // isSimilar returns false for empty slots, so null entries in the contents are
                // skipped.
                if (emerald.isSimilar(stack)) n += stack.getAmount();
            }
            if (n == 0) {
                player.sendMessage(TextUtil.warn("You have no emeralds to deposit."));
                return;
            }
        } else {
            // "0", negative numbers and non-numbers all come back as 0 or less and are rejected
            // below.
            n = amount(args);
            if (n <= 0) {
                player.sendMessage(TextUtil.warn("Usage: /bank deposit <n|all> (n a positive whole number)"));
                return;
            }
            if (!inv.containsAtLeast(emerald, n)) {
                player.sendMessage(TextUtil.warn("You don't have " + n + " plain emeralds."));
                return;
            }
        }
        // Emeralds leave the inventory before the balance is credited; with the default price of
        // 2500 cents, depositing 3 adds 7500 cents, shown as $75.00.
        inv.removeItem(new ItemStack(Material.EMERALD, n));
        economy.deposit(player.getUniqueId(), n * economy.emeraldPriceCents());
        player.sendMessage(TextUtil.ok("Deposited " + n + " emeralds for " + money(n * economy.emeraldPriceCents())
                + ". Balance: " + money(economy.getBalanceCents(player.getUniqueId()))));
    }

    private void withdraw(Player player, String[] args) {
        if (!allowWithdrawEmeralds) {
            player.sendMessage(TextUtil.warn("Withdrawing emeralds is disabled on this server."));
            return;
        }
        int n = amount(args);
        if (n <= 0) {
            player.sendMessage(TextUtil.warn("Usage: /bank withdraw <n> (n a positive whole number)"));
            return;
        }
        // emeraldPriceCents is a long, so the product is computed in long; 2 emeralds at 2500 give
        // 5000 cents.
        long cents = n * economy.emeraldPriceCents();
        // withdraw returns false on a short balance, leaving both the balance and the inventory
        // unchanged.
        if (!economy.withdraw(player.getUniqueId(), cents)) {
            player.sendMessage(TextUtil.warn("Not enough balance: " + n + " emeralds cost " + money(cents) + "."));
            return;
        }
        // Emeralds are given only after the balance has dropped; whatever does not fit is dropped
        // at the player's location.
        player.getInventory().addItem(new ItemStack(Material.EMERALD, n)).values()
                .forEach(rem -> player.getWorld().dropItemNaturally(player.getLocation(), rem));
        player.sendMessage(TextUtil.ok("Withdrew " + n + " emeralds for " + money(cents)
                + ". Balance: " + money(economy.getBalanceCents(player.getUniqueId()))));
    }

    /** The second argument as a whole number, or -1 when it is missing or not one. */
    private static int amount(String[] args) {
        if (args.length < 2) return -1;
        try {
            // A number too large for int throws NumberFormatException and so also yields -1.
            return Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String money(long cents) {
        // 7500 cents gives "$75.00"; Locale.ROOT keeps the decimal point whatever the server
        // locale.
        return String.format(Locale.ROOT, "$%.2f", cents / 100.0);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed; amounts get no suggestions.
        if (args.length != 1) return List.of();
        String prefix = args[0].toLowerCase(Locale.ROOT);
        // Matches by prefix on the lower-cased input, so "W" offers withdraw; the help screen is
        // not offered.
        return List.of("deposit", "withdraw").stream().filter(s -> s.startsWith(prefix)).toList();
    }
}
