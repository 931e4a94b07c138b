/*
 * Answers the balance command for players by reading the caller's balance in cents from
 * EconomyService once and printing it as dollars. With the explain argument it prints a numbered
 * breakdown that reuses the same amount and adds the service's emerald rate description. Senders
 * that are not players get a plain text refusal.
 */
package com.example.emeraldstandard.economy;

import com.example.emeraldstandard.util.TextUtil;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class BalanceCommand implements CommandExecutor {
    private final EconomyService economy;

    public BalanceCommand(EconomyService economy) {
        this.economy = economy;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player player) {
            // Read once before the branch, so both the plain and the explain output show the same
            // figure.
            final long cents = economy.getBalanceCents(player.getUniqueId());
            if (args.length > 0 && args[0].equalsIgnoreCase("explain")) {
                player.sendMessage(TextUtil.info("Balance system explanation (component breakdown):"));
                player.sendMessage(Component.text("1) Paper money bank balance: ", NamedTextColor.GRAY)
                        .append(Component.text(String.format(Locale.ROOT, "$%.2f", cents / 100.0), NamedTextColor.GOLD)));
                player.sendMessage(Component.text("2) Physical notes: paper items with signed metadata (deposit/withdraw via /bank)", NamedTextColor.GRAY));
                player.sendMessage(Component.text("3) Emerald conversion source: ", NamedTextColor.GRAY)
                        .append(Component.text(economy.emeraldRateDescription(), NamedTextColor.AQUA)));
                player.sendMessage(Component.text("4) Interest: applies only to banked paper balance, not emeralds in inventory", NamedTextColor.GRAY));
                player.sendMessage(Component.text("5) Taxes/fees are applied at market/store transaction time, not to idle balance", NamedTextColor.GRAY));
                return true;
            }
            player.sendMessage(TextUtil.info("Balance: $" + String.format(Locale.ROOT, "%.2f", cents / 100.0)));
            return true;
        }
        sender.sendMessage("Players only.");
        // Every path returns true, which keeps Bukkit from echoing the command's usage text.
        return true;
    }
}
