/*
 * Boots the plugin on StandInServer in a temporary folder, feeds it scripted player and console
 * lines, and checks the joined text transcript and a chart image the server writes to disk. start
 * writes config.yml before booting, so each test sets its own options, and it keeps the server in
 * a field that the @AfterEach hook stops. market and lines only build scripts. market expands one
 * menu action into opening the menu, clicking and answering in chat, and lines flattens such lists
 * among plain lines, keeping their order.
 */
package com.example.emeraldstandard.market.stats;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.EmeraldStandardPlugin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class MarketStatsGuiTest {
    @TempDir File dir;
    /**
     * Holds only the most recent server, so a test that starts a second one must stop the first
     * itself, as the chart and restart tests do.
     */
    StandInServer server;

    @AfterEach
    void stop() {
        // Null when start failed before StandInServer.start returned, so the hook cannot assume a
        // server exists.
        if (server != null) server.stop();
    }

    private String start(String config, String... lines) throws Exception {
        // The config is written under plugins/EmeraldStandard before the server starts, so it is
        // in place when the plugin loads. A second start in the same test rewrites it but leaves
        // other files in dir, such as market.db.
        File cfg = new File(dir, "plugins/EmeraldStandard/config.yml");
        cfg.getParentFile().mkdirs();
        Files.writeString(cfg.toPath(), config);
        server = StandInServer.start(EmeraldStandardPlugin.class, dir);
        StringBuilder out = new StringBuilder();
        // Each line's output is appended in order to one transcript, and the tests search it with
        // contains, so an expected line may come from any step.
        for (String line : lines) out.append(server.run(line));
        return out.toString();
    }

    /** One market main-menu action answered in chat, as a player does it. */
    private static List<String> market(String who, int slot, String input) {
        // Opens the menu, clicks the action's slot, then answers its chat prompt. For example,
        // slot 22 with "diamond 5 3" offers diamonds at $3, which is the first recent price below.
        return List.of(who + " /market", "click " + who + " " + slot, "chat " + who + " " + input);
    }

    private static String[] lines(Object... parts) {
        List<String> out = new ArrayList<>();
        for (Object p : parts) {
            // List elements are spliced in one by one, and anything that is neither a String nor a
            // List fails with ClassCastException.
            if (p instanceof List<?> l) l.forEach(s -> out.add((String) s)); else out.add((String) p);
        }
        return out.toArray(String[]::new);
    }

    @Test
    void statsScreenShowsQuoteRecentPricesTimeframesAndChart() throws Exception {
        // An SMA over 2 buckets smooths the fills at $3 and $6 to (3 + 6) / 2 = $4.50, while the
        // mark follows the last trade at $6. Nothing rests on the book afterwards, so best bid and
        // ask show dashes.
        String out = start("antiAbuseV2:\n  velocity:\n    samePairItemCooldownSeconds: 0\nmarket:\n  pricing:\n"
                        + "    history:\n      bucketSeconds: 0\n    smoothing:\n      type: SMA\n      smaWindowBuckets: 2\n",
                lines("join Alice", "join Bob", "give Alice DIAMOND 10", "give Bob EMERALD 4", "Bob /bank deposit 4",
                        market("Alice", 22, "diamond 5 3"), market("Bob", 19, "diamond 5"),
                        market("Alice", 22, "diamond 5 6"), market("Bob", 19, "diamond 5"),
                        "Alice /market stats diamond", "gui Alice", "click Alice 19", "click Alice 26", "inv Alice",
                        "map Alice chart.png", "Alice /market stats nosuchitem"));
        assertTrue(out.contains("Last trade: $6.00 | Best bid: - | Best ask: - | Mark: $6.00 | Smoothed: $4.50"), out);
        // The prices follow trade order, $3.00 and then $6.00.
        assertTrue(out.contains("\"Recent Prices\" | $3.00 | $6.00\n"), out);
        // Clicking slot 19 switches the screen to the 6h timeframe, and slot 26 then hands out a
        // map named for that same timeframe.
        assertTrue(out.contains("[Alice] opened: Market Stats: Diamond (6h)"), out);
        assertTrue(out.contains("FILLED_MAP x1 \"Chart: Diamond (6h)\""), out);
        // The two legend lines sit 9 px apart in the footer, each in a colour of its own.
        assertTrue(out.contains("text \"DIAMOND 6h\"") && out.contains("text \"L:6.00 B:- A:-\" in #dadaff at 2,110"), out);
        assertTrue(out.contains(" in #b6b6aa at 2,119"), out);
        // An unknown item name gets an error that quotes the input as typed.
        assertTrue(out.contains("Unknown material: nosuchitem"), out);

        // Two candles, the first on the left edge and the last on the right: $6 draws above $3.
        BufferedImage img = ImageIO.read(new File(dir, "chart.png"));
        int body = new Color(70, 200, 105).getRGB();
        // Scans the columns of the first and last candle, 21 and 126, for the body colour, keeping
        // the lowest matching row of each.
        int first = -1, last = -1;
        for (int y = 0; y < 128; y++) {
            if (img.getRGB(21, y) == body) first = y;
            if (img.getRGB(126, y) == body) last = y;
        }
        // Rows grow downward, so the $3 body ending lower (larger y) than the $6 one means the
        // higher price is drawn higher. A column with no match keeps -1 and fails this check.
        assertTrue(last > 0 && first > last, first + " " + last);
    }

    @Test
    void chartButtonFollowsConfigAndDropsWhenInventoryIsFull() throws Exception {
        // With axes and legend off, the map is drawn with no text lines. The 2240 stone make 35
        // stacks of 64, filling the slots left beside the first map, so the second click has to
        // drop its map into the world.
        String out = start("market:\n  stats:\n    chartMap:\n      defaultShowAxes: false\n      defaultShowLegend: false\n",
                "join Alice", "Alice /market stats emerald 7d", "click Alice 26", "map Alice chart.png",
                "give Alice STONE 2240", "click Alice 26");
        assertTrue(out.contains("[map] wrote chart.png") && !out.contains("[map] text"), out);
        assertTrue(out.contains("[world] dropped FILLED_MAP x1"), out);
        // Stopped here because the next start overwrites the field, and only the last server
        // reaches the @AfterEach hook.
        server.stop();
        out = start("market:\n  stats:\n    chartMap:\n      enabled: false\n",
                "join Bob", "Bob /market stats", "gui Bob", "click Bob 26", "inv Bob");
        // With chartMap disabled, clicking slot 26 gives no map and nothing named Chart appears.
        // Plain /market stats opens Emerald at 1h.
        assertTrue(out.contains("Market Stats: Emerald (1h)") && !out.contains("Chart") && !out.contains("FILLED_MAP"), out);
    }

    @Test
    void snapshotsOnTicksRecordTheMidAndSurviveARestart() throws Exception {
        // Bob bids $4 and Alice asks $5: no trade, so only the snapshot records a price.
        String out = start("", lines("join Alice", "join Bob", "give Alice DIAMOND 5", "give Bob EMERALD 1",
                "Bob /bank deposit 1", market("Alice", 22, "diamond 5 5"), market("Bob", 21, "diamond 1 4"),
                "Alice /market stats diamond", "gui Alice"));
        // The mark is the mid, (4 + 5) / 2 = $4.50, even without a trade, but nothing is smoothed
        // or listed until a snapshot lands.
        assertTrue(out.contains("Mark: $4.50 | Smoothed: -") && out.contains("No history yet"), out);
        // Advancing 1200 ticks lets a snapshot record the $4.50 mid, which then feeds both the
        // smoothed value and the recent prices.
        out = server.run("tick 1200") + server.run("Alice /market stats diamond") + server.run("gui Alice");
        assertTrue(out.contains("Mark: $4.50 | Smoothed: $4.50") && out.contains("\"Recent Prices\" | $4.50\n"), out);
        server.stop();
        // The history is read back from market.db and the EMA rebuilt from it.
        out = start("", "join Alice", "Alice /market stats diamond", "gui Alice");
        assertTrue(out.contains("Smoothed: $4.50") && out.contains("\"Recent Prices\" | $4.50\n"), out);
    }
}
