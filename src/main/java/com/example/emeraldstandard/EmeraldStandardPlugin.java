/*
 * Builds the whole plug-in on enable in a fixed order: the economy and credit databases first,
 * then the services that need them (anti-abuse, treasury, market, store, loans, companies), each
 * wired through its constructor or setters before its init runs. Every service that owns a
 * database passes through keep, so onDisable can close them in reverse order. The GUIs share one
 * ChatPromptManager and are registered as event listeners. Commands are bound by name through
 * command, which also attaches tab completion when the executor offers it. An SQLException while
 * opening stops the enable.
 */
package com.example.emeraldstandard;

import com.example.emeraldstandard.abuse.AntiAbuseService;
import com.example.emeraldstandard.chat.ChatPromptManager;
import com.example.emeraldstandard.company.CompanyCommand;
import com.example.emeraldstandard.company.CompanyService;
import com.example.emeraldstandard.config.ConfigDefaults;
import com.example.emeraldstandard.credit.CreditActivityListener;
import com.example.emeraldstandard.credit.CreditPolicyService;
import com.example.emeraldstandard.credit.CreditScoreCommand;
import com.example.emeraldstandard.credit.CreditService;
import com.example.emeraldstandard.economy.BalanceCommand;
import com.example.emeraldstandard.economy.BankCommand;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.fees.FeePolicy;
import com.example.emeraldstandard.home.HomeCommands;
import com.example.emeraldstandard.home.HomeService;
import com.example.emeraldstandard.loan.LoanCommand;
import com.example.emeraldstandard.loan.LoanService;
import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.market.gui.MarketCommand;
import com.example.emeraldstandard.market.gui.MarketGui;
import com.example.emeraldstandard.market.gui.OrderBookGui;
import com.example.emeraldstandard.market.pricing.PricingSettings;
import com.example.emeraldstandard.market.stats.MarketStatsGui;
import com.example.emeraldstandard.market.stats.MarketTimeframe;
import com.example.emeraldstandard.store.StoreService;
import com.example.emeraldstandard.treasury.TreasuryService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's start: writes the config defaults, opens every service on its own SQLite file,
 * joins them, and registers commands and listeners. Disabling closes the services.
 */
public final class EmeraldStandardPlugin extends JavaPlugin {
    /**
     * Every service that owns a database connection, in the order it was opened; onDisable walks
     * this list backwards.
     */
    private final List<AutoCloseable> services = new ArrayList<>();

    @Override
    public void onEnable() {
        // Runs before getConfig is read, so the lookups below see the defaults it applies.
        ConfigDefaults.apply(this);
        FileConfiguration cfg = getConfig();
        String account = cfg.getString("economy.treasuryAccount", "");
        // A blank account means no treasury UUID; the treasury then keeps its own ledger when enabled.
        UUID treasury = account == null || account.isBlank() ? null : UUID.fromString(account.trim());
        try {
            // Each service goes into the list before its init runs, so a service whose init throws
            // is still closed on disable.
            EconomyService economy = keep(new EconomyService(this, cfg));
            economy.init();
            CreditService credit = keep(new CreditService(this, cfg));
            credit.init();
            // The policy always gets the real credit service, even when scoring below is switched
            // off.
            CreditPolicyService creditPolicy = new CreditPolicyService(credit, cfg);
            // With credit.enabled false, trades and joins no longer move scores.
            CreditService scoring = cfg.getBoolean("credit.enabled", true) ? credit : null;
            AntiAbuseService antiAbuse = keep(new AntiAbuseService(this, credit, cfg));
            antiAbuse.init();
            TreasuryService treasuryService = keep(new TreasuryService(this, economy, treasury, cfg));
            treasuryService.init();
            FeePolicy fees = new FeePolicy(cfg);

            // Config values are read here with their defaults, so a missing key gives a 0.01
            // minimum price, material-only trading and 50 open orders per player.
            MarketService market = keep(new MarketService(this, economy, fees, PricingSettings.from(cfg), treasury,
                    cfg.getDouble("market.minPriceDollars", 0.01), cfg.getBoolean("market.tradeByMaterialOnly", true),
                    cfg.getInt("market.maxOpenOrdersPerPlayer", 50)));
            // The setters run before init, and scoring may be null here.
            market.setCreditService(scoring);
            market.setCreditPolicy(creditPolicy);
            market.setAntiAbuse(antiAbuse);
            market.setTreasuryAccounting(treasuryService);
            market.init();
            // Runs only after init has opened the market database.
            market.startPricingTasks();

            // The store gets the same fee policy and treasury UUID as the market, and the same
            // four setters before its init.
            StoreService store = keep(new StoreService(this, economy, fees, treasury, cfg.getBoolean("store.enabled", true),
                    cfg.getInt("store.maxListingsPerPlayer", 25), cfg.getBoolean("store.blockIllegalItems", false)));
            store.setCreditService(scoring);
            store.setCreditPolicy(creditPolicy);
            store.setAntiAbuse(antiAbuse);
            store.setTreasuryAccounting(treasuryService);
            store.init();

            // One manager is shared by every GUI that asks for typed input; it only sees chat
            // after it is registered as a listener below.
            ChatPromptManager prompts = new ChatPromptManager(this);
            // Gets credit rather than scoring, so it is given the service even when scoring is
            // off.
            OrderBookGui orderBook = new OrderBookGui(market, credit, creditPolicy, prompts);
            MarketStatsGui stats = new MarketStatsGui(market, cfg);
            MarketGui marketGui = new MarketGui(market, store, stats, orderBook, prompts,
                    MarketTimeframe.fromName(cfg.getString("market.stats.defaultTimeframe", "H1"), MarketTimeframe.H1));
            listen(prompts, orderBook, stats, marketGui);
            // Registered only when scoring is on, matching the null passed to the market and
            // store.
            if (scoring != null) listen(new CreditActivityListener(scoring));

            command("balance", new BalanceCommand(economy));
            command("bank", new BankCommand(economy, cfg.getBoolean("economy.allowWithdrawEmeralds", true)));
            command("market", new MarketCommand(marketGui, stats, orderBook, market, credit, creditPolicy));
            command("creditscore", new CreditScoreCommand(credit));
            HomeCommands homes = new HomeCommands(new HomeService(this));
            command("sethome", homes);
            command("home", homes);
            // Built after the market and treasury because it takes both, plus the fee policy and
            // the full credit service.
            LoanService loans = keep(new LoanService(this, economy, treasuryService, credit, market, fees, cfg));
            loans.init();
            // Auto-debit starts only after init has opened the loan database.
            loans.startAutoDebit();
            command("loan", new LoanCommand(loans, treasuryService));
            CompanyService companies = keep(new CompanyService(this, economy));
            companies.init();
            command("company", new CompanyCommand(companies));
        } catch (SQLException e) {
            // Rethrown unchecked so the server sees the enable fail; services opened before the
            // failure are still in the list and are closed in onDisable.
            throw new IllegalStateException("EmeraldStandard could not open its databases", e);
        }
    }

    @Override
    public void onDisable() {
        // Closed in reverse order of opening.
        for (int i = services.size() - 1; i >= 0; i--) {
            // A failing close is logged and the loop goes on, so one broken service does not keep
            // the others open.
            try { services.get(i).close(); } catch (Exception e) { getLogger().warning("close failed: " + e.getMessage()); }
        }
        // Emptying the list means a second disable closes nothing twice.
        services.clear();
    }

    /**
     * Returns its argument so a service can be built, recorded and assigned in one expression.
     */
    private <T extends AutoCloseable> T keep(T service) {
        services.add(service);
        return service;
    }

    private void command(String name, CommandExecutor executor) {
        PluginCommand command = getCommand(name);
        command.setExecutor(executor);
        // Tab completion is attached only when the executor also implements TabCompleter, as
        // BankCommand does.
        if (executor instanceof TabCompleter completer) command.setTabCompleter(completer);
    }

    private void listen(Listener... listeners) {
        // Every listener is registered against this plugin, so the server unregisters them when it
        // disables the plugin.
        for (Listener l : listeners) getServer().getPluginManager().registerEvents(l, this);
    }
}
