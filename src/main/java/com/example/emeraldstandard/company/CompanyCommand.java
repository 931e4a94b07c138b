/*
 * Handles the player-only /company command. It first claims any refunds queued for the player,
 * then dispatches on the first argument to a CompanyService call. A null result is reported as
 * success, and any returned string is shown as a warning. Tab completion offers subcommands,
 * company names, director modes, proposal kinds and vote choices, chosen by argument position and
 * the first argument.
 */
package com.example.emeraldstandard.company;

import com.example.emeraldstandard.util.TextUtil;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Holds no state of its own; every read and change goes through the shared CompanyService.
 */
public final class CompanyCommand implements CommandExecutor, TabCompleter {

    private final CompanyService companies;

    public CompanyCommand(CompanyService companies) {
        this.companies = companies;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders are refused; the pattern variable binds the Player for the rest of
        // the method.
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Players only.");
            return true;
        }

        // Claim any queued refunds for this player.
        companies.claimQueuedRefunds(p);

        // Refunds are claimed even when no subcommand is given.
        if (args.length == 0) {
            p.sendMessage(TextUtil.info("Company WIP: /company create|list|info|directors|propose|vote|cancel"));
            return true;
        }

        // Only the subcommand is case-folded; company and player names are passed on exactly as
        // typed.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "create" -> {
                if (args.length < 2) {
                    p.sendMessage(TextUtil.warn("Usage: /company create <name>"));
                    return true;
                }
                // The success text states a fixed cost of 15 emeralds; the amount is not read from
                // the service.
                String err = companies.createLtd(p, args[1]);
                p.sendMessage(err == null ? TextUtil.ok("Created Ltd company (cost 15 emeralds).") : TextUtil.warn(err));
                return true;
            }
            case "list" -> {
                List<String> names = companies.listCompanyNames();
                p.sendMessage(names.isEmpty() ? TextUtil.warn("No companies found.") : TextUtil.info("Companies: " + String.join(", ", names)));
                return true;
            }
            case "info" -> {
                if (args.length < 2) {
                    p.sendMessage(TextUtil.warn("Usage: /company info <name>"));
                    return true;
                }
                // A null result means no company matched the given name.
                CompanyService.Company c = companies.findByName(args[1]);
                if (c == null) {
                    p.sendMessage(TextUtil.warn("Company not found."));
                    return true;
                }
                p.sendMessage(TextUtil.info("Company " + c.name() + " (Ltd, WIP)"));
                p.sendMessage(TextUtil.info("Owner: " + CompanyService.prettyPlayer(c.owner())));
                p.sendMessage(TextUtil.info("Bank account UUID: " + c.bankAccount()));
                // Each director identifier is turned into a display name through prettyPlayer.
                p.sendMessage(TextUtil.info("Directors: " + companies.directors(c.id()).stream().map(CompanyService::prettyPlayer).toList()));
                p.sendMessage(TextUtil.info("Flags: lenderAgency=" + c.lenderAgency() + ", bank=" + c.bank()));
                // Proposals
                CompanyService.Proposal lp = companies.openProposal(c.id(), "LENDER");
                // Only open proposals are shown, looked up by the uppercase kinds "LENDER" and
                // "BANK", each with its vote counts and funding summary.
                if (lp != null) {
                    p.sendMessage(TextUtil.info("Open LENDER proposal votes=" + companies.voteCounts(lp.id()) + ", " + companies.proposalFundingSummary(lp)));
                }
                CompanyService.Proposal bp = companies.openProposal(c.id(), "BANK");
                if (bp != null) {
                    p.sendMessage(TextUtil.info("Open BANK proposal votes=" + companies.voteCounts(bp.id()) + ", " + companies.proposalFundingSummary(bp)));
                }
                return true;
            }
            case "directors" -> {
                // Three arguments are needed even for list, which takes no player.
                if (args.length < 3) {
                    p.sendMessage(TextUtil.warn("Usage: /company directors <company> <list|add|remove> [player]"));
                    return true;
                }
                String comp = args[1];
                String mode = args[2].toLowerCase(Locale.ROOT);
                if (mode.equals("list")) {
                    CompanyService.Company c = companies.findByName(comp);
                    if (c == null) {
                        p.sendMessage(TextUtil.warn("Company not found."));
                        return true;
                    }
                    p.sendMessage(TextUtil.info("Directors: " + companies.directors(c.id()).stream().map(CompanyService::prettyPlayer).toList()));
                    return true;
                }
                // From here on a player name is required for add and remove.
                if (args.length < 4) {
                    p.sendMessage(TextUtil.warn("Usage: /company directors <company> <add|remove> <player>"));
                    return true;
                }
                // The player is looked up by name only, so the target does not need to be online.
                OfflinePlayer off = Bukkit.getOfflinePlayer(args[3]);
                // Any mode other than "add", including a mistyped one, goes to removeDirector.
                String err = mode.equals("add") ? companies.addDirector(p, comp, off) : companies.removeDirector(p, comp, off);
                p.sendMessage(err == null ? TextUtil.ok("Directors updated.") : TextUtil.warn(err));
                return true;
            }
            case "propose" -> {
                if (args.length < 3) {
                    p.sendMessage(TextUtil.warn("Usage: /company propose <company> <lender|bank>"));
                    return true;
                }
                // The kind argument is passed as typed, and the service decides whether it is
                // valid.
                String err = companies.propose(p, args[1], args[2]);
                p.sendMessage(err == null ? TextUtil.ok("Proposal opened (and your YES vote was cast).") : TextUtil.warn(err));
                return true;
            }
            case "vote" -> {
                if (args.length < 4) {
                    p.sendMessage(TextUtil.warn("Usage: /company vote <company> <lender|bank> <yes|no>"));
                    return true;
                }
                // Only "yes" or "y" in any case counts as a yes. Any other word, such as "maybe",
                // is cast as a no vote.
                boolean yes = args[3].equalsIgnoreCase("yes") || args[3].equalsIgnoreCase("y");
                String err = companies.castVote(p, args[1], args[2], yes);
                p.sendMessage(err == null ? TextUtil.ok("Vote recorded.") : TextUtil.warn(err));
                return true;
            }
            case "cancel" -> {
                if (args.length < 3) {
                    p.sendMessage(TextUtil.warn("Usage: /company cancel <company> <lender|bank>"));
                    return true;
                }
                // The success text says escrowed emeralds were refunded or queued; queued refunds
                // are paid out by the claim at the top of this method.
                String err = companies.cancelProposal(p, args[1], args[2]);
                p.sendMessage(err == null ? TextUtil.ok("Proposal cancelled. Any escrowed emeralds were refunded/queued.") : TextUtil.warn(err));
                return true;
            }
            // Unknown subcommands get the same help line as an empty command.
            default -> {
                p.sendMessage(TextUtil.info("Company WIP: /company create|list|info|directors|propose|vote|cancel"));
                return true;
            }
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) return List.of("create", "list", "info", "directors", "propose", "vote", "cancel");
        // Company names are suggested for every subcommand except create, where the name is new,
        // and list, which takes no argument.
        if (args.length == 2 && List.of("info", "directors", "propose", "vote", "cancel").contains(args[0].toLowerCase(Locale.ROOT))) {
            return companies.listCompanyNames();
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("directors")) {
            return List.of("list", "add", "remove");
        }
        // The lowercase kinds suggested here match what the propose, vote and cancel usages show.
        if (args.length == 3 && (args[0].equalsIgnoreCase("propose") || args[0].equalsIgnoreCase("vote") || args[0].equalsIgnoreCase("cancel"))) {
            return List.of("lender", "bank");
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("vote")) {
            return List.of("yes", "no");
        }
        // An empty list means no suggestions for any other argument position.
        return List.of();
    }
}
