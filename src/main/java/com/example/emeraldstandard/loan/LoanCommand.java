/*
 * Routes the /loan subcommands info, apply, repay and claim to LoanService and reports the outcome
 * to the player. Help is printed for no argument or the word help before the enabled check, so
 * usage stays readable while loans are off. Every other subcommand first needs
 * LoanService.isEnabled. Money arguments are typed in dollars, may carry a dollar sign, and are
 * turned into whole cents before the call. The service methods used here return null on success or
 * an error message, which is shown as a warning. Treasury figures appear only when a treasury was
 * given and is enabled.
 */
package com.example.emeraldstandard.loan;

import com.example.emeraldstandard.treasury.TreasuryService;
import com.example.emeraldstandard.util.TextUtil;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class LoanCommand implements CommandExecutor, TabCompleter {
    private final LoanService loans;
    /**
     * May be null; the info listing checks for that before printing treasury figures.
     */
    private final TreasuryService treasury;

    public LoanCommand(LoanService loans, TreasuryService treasury) {
        this.loans = loans;
        this.treasury = treasury;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Players only.");
            return true;
        }

        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            help(p);
            return true;
        }

        if (!loans.isEnabled()) {
            p.sendMessage(TextUtil.warn("Loan system is disabled (treasury not configured/enabled)."));
            return true;
        }

        // An unknown subcommand also gets help, but only after the enabled check has passed.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "info" -> {
                if (args.length >= 2) {
                    try {
                        UUID id = UUID.fromString(args[1]);
                        LoanService.Loan l = loans.getLoan(id);
                        if (l == null) {
                            p.sendMessage(TextUtil.warn("Loan not found."));
                            return true;
                        }
                        p.sendMessage(TextUtil.info("Loan " + l.id()));
                        // aprPpm is in parts per million, so dividing by 10000 gives a percent:
                        // 125000 ppm prints 12.5%.
                        p.sendMessage(TextUtil.info("Type=" + l.type() + " Status=" + l.status() + " APR=" + (l.aprPpm() / 10000.0) + "%"));
                        p.sendMessage(TextUtil.info("Principal=$" + String.format(Locale.ROOT, "%.2f", l.principalCents() / 100.0) + " Remaining=$" + String.format(Locale.ROOT, "%.2f", l.remainingCents() / 100.0)));
                        p.sendMessage(TextUtil.info("Installment=$" + String.format(Locale.ROOT, "%.2f", l.installmentCents() / 100.0) + " paid " + l.installmentsPaid() + "/" + l.installmentsTotal()));
                        // nextDueAt and graceUntil are handed to Date as epoch milliseconds and
                        // printed in Date's default format and the server's time zone.
                        p.sendMessage(TextUtil.info("Next due: " + new Date(l.nextDueAt()) + " | Grace until: " + new Date(l.graceUntil())));
                        p.sendMessage(TextUtil.info("Collateral: cash=$" + String.format(Locale.ROOT, "%.2f", l.collateralCashCents() / 100.0) + ", item=" + (l.collateralMaterial() == null ? "none" : l.collateralMaterial()) + ", seized=" + l.collateralSeized()));
                    } catch (IllegalArgumentException e) {
                        p.sendMessage(TextUtil.warn("Loan id must be a full UUID."));
                    }
                    return true;
                }
                // Without an id, this lists the caller's own loans with the full ids that info, repay
                // and claim take.
                List<LoanService.Loan> list = loans.loansFor(p.getUniqueId());
                if (list.isEmpty()) {
                    p.sendMessage(TextUtil.warn("You have no loans."));
                } else {
                    p.sendMessage(TextUtil.info("Your loans:"));
                    for (LoanService.Loan l : list) {
                        p.sendMessage(TextUtil.info(l.id() + " | " + l.type() + " | " + l.status() + " | rem=$" + String.format(Locale.ROOT, "%.2f", l.remainingCents() / 100.0)));
                    }
                }
                // Printed after the loan list, including when that list is empty.
                if (treasury != null && treasury.isEnabled()) {
                    TreasuryService.Snapshot t = treasury.snapshot();
                    p.sendMessage(TextUtil.info("Treasury: bal=$" + String.format(Locale.ROOT, "%.2f", t.treasuryBalanceCents() / 100.0)
                            + " reserve=$" + String.format(Locale.ROOT, "%.2f", t.reserveCents() / 100.0)
                            + " spendable=$" + String.format(Locale.ROOT, "%.2f", t.spendableCents() / 100.0)));
                }
                return true;
            }
            case "apply" -> {
                // apply needs mode, principal and term; securedcash checks separately for its
                // fifth argument.
                if (args.length < 4) {
                    help(p);
                    return true;
                }
                String mode = args[1].toLowerCase(Locale.ROOT);
                long principal;
                int termDays;
                try {
                    // Dollars become cents by multiplying by 100 and rounding, e.g. 12.34 or
                    // $12.34 gives 1234; any text that does not parse falls to the catch.
                    principal = Math.round(Double.parseDouble(args[2].replace("$", "")) * 100.0);
                    termDays = Integer.parseInt(args[3]);
                } catch (Exception e) {
                    p.sendMessage(TextUtil.warn("Invalid amount/term."));
                    return true;
                }
                String err;
                switch (mode) {
                    // Each mode returns null when the loan is approved, otherwise the message
                    // shown below.
                    case "unsecured" -> err = loans.applyUnsecured(p, principal, termDays);
                    // Only the player, principal and term are passed; no collateral value is given
                    // on this path.
                    case "secured" -> err = loans.applySecuredItem(p, principal, termDays);
                    case "securedcash" -> {
                        if (args.length < 5) {
                            p.sendMessage(TextUtil.warn("Usage: /loan apply securedcash <principal> <termDays> <cashCollateral>"));
                            return true;
                        }
                        long collateral;
                        try {
                            // Collateral goes through the same dollar-to-cents conversion as the
                            // principal.
                            collateral = Math.round(Double.parseDouble(args[4].replace("$", "")) * 100.0);
                        } catch (Exception e) {
                            p.sendMessage(TextUtil.warn("Invalid collateral amount."));
                            return true;
                        }
                        err = loans.applySecuredCash(p, principal, termDays, collateral);
                    }
                    // An unknown mode shows help and returns before any service call.
                    default -> {
                        help(p);
                        return true;
                    }
                }
                p.sendMessage(err == null ? TextUtil.ok("Loan approved and funded.") : TextUtil.warn(err));
                return true;
            }
            case "repay" -> {
                if (args.length < 3) {
                    p.sendMessage(TextUtil.warn("Usage: /loan repay <loanId> <amount|all>"));
                    return true;
                }
                UUID id;
                try { id = UUID.fromString(args[1]); } catch (Exception e) { p.sendMessage(TextUtil.warn("loanId must be a full UUID.")); return true; }
                // all is matched case-insensitively; cents then stays 0 and the all flag is passed
                // in place of an amount.
                boolean all = args[2].equalsIgnoreCase("all");
                long cents = 0;
                if (!all) {
                    try {
                        cents = Math.round(Double.parseDouble(args[2].replace("$", "")) * 100.0);
                    } catch (Exception e) {
                        p.sendMessage(TextUtil.warn("Invalid amount."));
                        return true;
                    }
                }
                // Partial payments pass the parsed cents with all set to false; an error message,
                // if any, is shown as a warning.
                String err = loans.repay(p, id, cents, all);
                p.sendMessage(err == null ? TextUtil.ok("Payment applied.") : TextUtil.warn(err));
                return true;
            }
            case "claim" -> {
                if (args.length < 2) {
                    p.sendMessage(TextUtil.warn("Usage: /loan claim <loanId>"));
                    return true;
                }
                try {
                    UUID id = UUID.fromString(args[1]);
                    // Only the player and loan id are passed; a null result is reported as
                    // collateral returned.
                    String err = loans.claimCollateral(p, id);
                    p.sendMessage(err == null ? TextUtil.ok("Collateral returned.") : TextUtil.warn(err));
                } catch (Exception e) {
                    p.sendMessage(TextUtil.warn("loanId must be a full UUID."));
                }
                return true;
            }
            default -> {
                help(p);
                return true;
            }
        }
    }

    /**
     * Lists every usage form; shown for /loan, /loan help, an unknown subcommand or apply mode,
     * and an apply with fewer than four arguments.
     */
    private void help(Player p) {
        p.sendMessage(TextUtil.info("/loan info [loanId]"));
        p.sendMessage(TextUtil.info("/loan apply unsecured <principal> <termDays>"));
        p.sendMessage(TextUtil.info("/loan apply secured <principal> <termDays>  (uses main-hand item collateral)"));
        p.sendMessage(TextUtil.info("/loan apply securedcash <principal> <termDays> <cashCollateral>"));
        p.sendMessage(TextUtil.info("/loan repay <loanId> <amount|all>"));
        p.sendMessage(TextUtil.info("/loan claim <loanId>"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggestions ignore the sender and the typed prefix; repay's third argument offers all
        // plus sample dollar amounts, and loan ids are never suggested.
        if (args.length == 1) return List.of("info", "apply", "repay", "claim");
        if (args.length == 2 && args[0].equalsIgnoreCase("apply")) return List.of("unsecured", "secured", "securedcash");
        if (args.length == 3 && args[0].equalsIgnoreCase("repay")) return List.of("all", "50", "100", "250");
        return List.of();
    }
}
