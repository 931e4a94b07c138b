/*
 * Handles the sethome and home commands on top of HomeService, choosing the behaviour by the
 * registered command name rather than the typed label. Every home name taken from an argument goes
 * through HomeService.normalizeName before it is stored, looked up or deleted, and a missing name
 * falls back to the default home. Tab completion offers fixed example names for sethome, and the
 * player's stored home names for home.
 */
package com.example.emeraldstandard.home;

import com.example.emeraldstandard.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class HomeCommands implements CommandExecutor, TabCompleter {
    private final HomeService homes;

    public HomeCommands(HomeService homes) {
        this.homes = homes;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Players only.");
            return true;
        }

        // getName gives the registered command name, not the alias that was typed; a name other
        // than the two handled reaches the default case, whose false return makes Bukkit show the
        // usage text.
        final String cmd = command.getName().toLowerCase(Locale.ROOT);
        switch (cmd) {
            case "sethome" -> {
                // The name echoed back is the normalized one, e.g. /sethome Base! stores and
                // reports 'base_'.
                final String name = args.length >= 1 ? HomeService.normalizeName(args[0]) : HomeService.DEFAULT_HOME;
                final Location loc = player.getLocation();
                homes.setHome(player.getUniqueId(), name, loc);
                player.sendMessage(TextUtil.ok("Home '" + name + "' set at your current location."));
                return true;
            }
            case "home" -> {
                // Subcommand words are checked before the name lookup, so list, delete, remove and
                // del are always read as subcommands, never as home names.
                if (args.length >= 1 && args[0].equalsIgnoreCase("list")) {
                    List<String> list = homes.listHomes(player.getUniqueId());
                    if (list.isEmpty()) {
                        player.sendMessage(TextUtil.warn("You have no homes set."));
                    } else {
                        player.sendMessage(TextUtil.info("Homes: " + String.join(", ", list)));
                    }
                    return true;
                }

                if (args.length >= 1 && (args[0].equalsIgnoreCase("delete") || args[0].equalsIgnoreCase("remove") || args[0].equalsIgnoreCase("del"))) {
                    // With no second argument the default home is the one deleted, e.g. /home del
                    // removes 'default'.
                    final String name = args.length >= 2 ? HomeService.normalizeName(args[1]) : HomeService.DEFAULT_HOME;
                    final boolean ok = homes.deleteHome(player.getUniqueId(), name);
                    player.sendMessage(ok ? TextUtil.ok("Deleted home '" + name + "'.") : TextUtil.warn("Home '" + name + "' not found."));
                    return true;
                }

                final String name = args.length >= 1 ? HomeService.normalizeName(args[0]) : HomeService.DEFAULT_HOME;
                final Location home = homes.getHome(player.getUniqueId(), name);
                if (home == null) {
                    player.sendMessage(TextUtil.warn("You do not have a home named '" + name + "'. Use /sethome " + name + "."));
                    return true;
                }
                if (home.getWorld() == null) {
                    player.sendMessage(TextUtil.warn("Your home world is unavailable."));
                    return true;
                }
                player.teleport(home);
                player.sendMessage(TextUtil.ok("Teleported to home '" + name + "'."));
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender instanceof Player p)) return List.of();
        final String cmd = command.getName().toLowerCase(Locale.ROOT);
        if (cmd.equals("sethome")) {
            // These are fixed example names, not the player's stored homes.
            if (args.length == 1) return List.of(HomeService.DEFAULT_HOME, "base", "mine", "village");
            return List.of();
        }
        if (cmd.equals("home")) {
            if (args.length == 1) {
                final List<String> out = new ArrayList<>();
                out.add("list");
                out.add("delete");
                // The list is not narrowed to the typed prefix; it holds both subcommand words
                // followed by the stored names, which listHomes returns sorted.
                out.addAll(homes.listHomes(p.getUniqueId()));
                return out;
            }
            // Names are suggested only after the literal word delete; remove and del still work in
            // onCommand but get no second-argument suggestions.
            if (args.length == 2 && args[0].equalsIgnoreCase("delete")) {
                return homes.listHomes(p.getUniqueId());
            }
        }
        return List.of();
    }
}
