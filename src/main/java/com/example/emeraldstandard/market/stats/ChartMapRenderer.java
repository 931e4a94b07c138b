/*
 * Draws a candlestick price chart for one material and timeframe onto a 128×128 map canvas, once
 * per viewing player. render pulls the price history window and current quote from MarketService
 * and skips the frame if nothing changed recently for that viewer. Otherwise it lays out the plot
 * area, groups the series into candles, pads the price range, then draws gridlines, labels,
 * candles, a reference price line and a legend. The pixel helpers clip each write to the canvas,
 * and text drawing swallows errors so one bad label does not stop the frame. The two viewer-keyed
 * maps are the only mutable state.
 */
package com.example.emeraldstandard.market.stats;

import com.example.emeraldstandard.market.MarketService;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.map.MinecraftFont;

public final class ChartMapRenderer extends MapRenderer {

    private final MarketService market;
    private final Material material;
    private final MarketTimeframe timeframe;
    private final boolean showAxes;
    private final boolean showLegend;
    // Per viewing player, as each has a canvas of their own.
    private final Map<UUID, Long> lastRedrawMillis = new HashMap<>();
    private final Map<UUID, Integer> lastHash = new HashMap<>();

    public ChartMapRenderer(MarketService market, Material material, MarketTimeframe timeframe) {
        this(market, material, timeframe, true, true);
    }

    public ChartMapRenderer(MarketService market, Material material, MarketTimeframe timeframe, boolean showAxes, boolean showLegend) {
        // super(true) makes the renderer contextual, so Bukkit gives each player a separate canvas
        // and calls render per player; the per-viewer maps depend on this.
        super(true);
        this.market = market;
        this.material = material;
        this.timeframe = timeframe;
        this.showAxes = showAxes;
        this.showLegend = showLegend;
    }

    @Override
    public void render(MapView map, MapCanvas canvas, Player player) {
        List<Long> series = market.historyWindow(material, timeframe.windowMillis, timeframe.maxPoints);
        MarketService.Quote q = market.quote(material);

        // Skips redrawing a player's canvas when the series and settings are unchanged and less than
        // a second has passed. The quote is not in the hash, so a change to the quote alone waits
        // up to a second.
        int hash = 31 * series.hashCode() + material.hashCode() + timeframe.hashCode() + (showAxes ? 17 : 0) + (showLegend ? 43 : 0);
        long now = System.currentTimeMillis();
        UUID viewer = player.getUniqueId();
        // On a viewer's first render the stored time defaults to 0, so the elapsed time is huge
        // and the frame is drawn.
        if (hash == lastHash.getOrDefault(viewer, 0) && (now - lastRedrawMillis.getOrDefault(viewer, 0L)) < 1000) return;
        lastHash.put(viewer, hash);
        lastRedrawMillis.put(viewer, now);

        int w = 128;
        int h0 = 128;

        // With legend and axes: top 11, height 97, left 20, width 106. With neither: top 2,
        // height 123, left 3, width 123. The footer holds two 8 px text lines.
        int titleH = showLegend ? 10 : 1;
        int footerH = showLegend ? 18 : 1;
        int leftPad = showAxes ? 20 : 3;
        int rightPad = 2;
        // top is always at least 1, leaving a row above the plot even without a legend.
        int top = Math.max(1, titleH + 1);
        int height = h0 - top - footerH - 2;
        int left = leftPad;
        int width = w - leftPad - rightPad;
        if (width < 16 || height < 16) return;

        // Order matters: the full background first, then the title and footer bars, then the
        // darker plot area over them.
        fill(canvas, 0, 0, w, h0, new Color(18, 24, 30));
        if (showLegend) {
            fill(canvas, 0, 0, w, titleH, new Color(30, 38, 46));
            fill(canvas, 0, h0 - footerH, w, footerH, new Color(24, 30, 36));
        }
        fill(canvas, left, top, width, height, new Color(10, 14, 18));

        // About one candle per 3 px, clamped to 8–36: width 106 gives 35, width 123 gives 41
        // capped to 36.
        int targetCandles = Math.min(36, Math.max(8, width / 3));
        List<Candle> candles = buildCandles(series, targetCandles);
        // With no history a single flat candle is drawn at the smoothed price, else the last
        // trade, else the mark, with a floor of 1.
        if (candles.isEmpty()) {
            Long ref0 = q.smoothedCents() != null ? q.smoothedCents() : (q.lastTradeCents() != null ? q.lastTradeCents() : q.markCents());
            long seed = Math.max(1, ref0 == null ? 1 : ref0);
            candles = List.of(new Candle(seed, seed, seed, seed));
        }

        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (Candle c : candles) {
            min = Math.min(min, c.low);
            max = Math.max(max, c.high);
        }
        if (min == Long.MAX_VALUE) min = 1;
        if (max == Long.MIN_VALUE) max = min + 1;

        // Adds 10% headroom each side, at least 1: low 1000 and high 1200 give range 200, pad 20,
        // so the axis runs 980–1220. The low end never goes below 1.
        long range = Math.max(1L, max - min);
        long pad = Math.max(1L, (long) Math.ceil(range * 0.10));
        min = Math.max(1L, min - pad);
        max = max + pad;
        range = Math.max(1L, max - min);

        // Flat data would give a near-zero range, so it is widened around the middle. A single
        // candle at 500 pads to 499–501 (range 2); the minimum is 4, so mid 500, half 2, giving
        // 498–502.
        long minVisibleRange = Math.max(4L, candles.size() / 2L);
        if (range < minVisibleRange) {
            long mid = (min + (range / 2L));
            long half = (minVisibleRange + 1L) / 2L;
            min = Math.max(1L, mid - half);
            max = min + minVisibleRange;
        }

        if (showAxes) {
            for (int i = 0; i <= 4; i++) {
                // Five gridlines from top to bottom of the plot. Labels run from max down to min
                // and are drawn at x=1 in the left padding, shifted up 3 px to sit beside the
                // line.
                int y = top + (i * (height - 1) / 4);
                hLine(canvas, left, left + width - 1, y, new Color(28, 34, 40));
                long labelVal = max - (Math.round((max - min) * (i / 4.0)));
                safeDrawText(canvas, 1, Math.max(0, y - 3), shortMoney(labelVal, true), new Color(210, 210, 210));
            }

            for (int i = 0; i <= 4; i++) {
                int x = left + (i * (width - 1) / 4);
                vLine(canvas, x, top, top + height - 1, new Color(24, 30, 36));
            }

            // The axis lines are drawn after the gridlines so they stay visible over them.
            hLine(canvas, left, left + width - 1, top + height - 1, new Color(95, 105, 115));
            vLine(canvas, left, top, top + height - 1, new Color(95, 105, 115));
        }

        int n = candles.size();
        // step is the pixel space per candle and the body is one pixel narrower, capped at 4. With
        // 35 candles over 106 px, step is 3 and the body 2; one candle gets step 106 and body 4.
        int step = Math.max(2, width / Math.max(1, n));
        int bodyWidth = Math.max(1, Math.min(4, step - 1));

        for (int i = 0; i < n; i++) {
            Candle c = candles.get(i);
            // Candle centres spread from the left edge to the last plot column; a single candle is
            // centred.
            int cx = left + (n == 1 ? (width / 2) : (i * (width - 1) / (n - 1)));

            int yHigh = priceToY(c.high, min, max, top, height);
            int yLow = priceToY(c.low, min, max, top, height);
            int yOpen = priceToY(c.open, min, max, top, height);
            int yClose = priceToY(c.close, min, max, top, height);

            boolean up = c.close >= c.open;
            Color wick = up ? new Color(85, 220, 120) : new Color(235, 95, 95);
            Color body = up ? new Color(70, 200, 105) : new Color(210, 80, 80);

            // A wick with a real price range that rounds to one row is stretched to two rows,
            // downward unless it is already on the bottom row.
            if (c.high != c.low && yHigh == yLow) {
                if (yLow < top + height - 1) yLow++;
                else yHigh--;
            }

            vLine(canvas, cx, Math.min(yHigh, yLow), Math.max(yHigh, yLow), wick);

            int x1 = cx - bodyWidth / 2;
            int x2 = cx + (bodyWidth - 1) / 2;
            int y1 = Math.min(yOpen, yClose);
            int y2 = Math.max(yOpen, yClose);
            // A body with open different from close gets at least two rows, growing down first and
            // up only if it sits on the bottom row.
            if (c.open != c.close && y1 == y2) {
                if (y2 < top + height - 1) y2++;
                else if (y1 > top) y1--;
            }
            if (y1 == y2) hLine(canvas, x1, x2, y1, body);
            else fill(canvas, x1, y1, Math.max(1, x2 - x1 + 1), Math.max(1, y2 - y1 + 1), body);
        }

        // The reference line prefers the smoothed price, then the mark, then the last trade.
        // Because priceToY clamps, an out-of-range value lands on the plot edge.
        Long ref = q.smoothedCents() != null ? q.smoothedCents() : (q.markCents() != null ? q.markCents() : q.lastTradeCents());
        if (ref != null) {
            int y = priceToY(ref, min, max, top, height);
            hLine(canvas, left, left + width - 1, y, new Color(240, 210, 90));
        }

        if (showLegend) {
            // The title is cut to 20 characters and footer lines to 26 to fit the 128 px width.
            String title = trim(shortName(material.name()) + " " + timeframe.label, 20);
            String l1 = trim("L:" + money(q.lastTradeCents()) + " B:" + money(q.bestBidCents()) + " A:" + money(q.bestAskCents()), 26);
            String l2 = trim("R:" + shortMoney(min, false) + "-" + shortMoney(max, false), 26);

            safeDrawText(canvas, 2, 1, title, new Color(230, 230, 230));
            // The footer lines sit at y=110 and y=119, inside the 18 px footer bar.
            safeDrawText(canvas, 2, h0 - 18, l1, new Color(220, 220, 220));
            safeDrawText(canvas, 2, h0 - 9, l2, new Color(190, 200, 210));
        }
    }

    /**
     * One bucket of the series: first value, highest, lowest and last value.
     */
    private record Candle(long open, long high, long low, long close) {}

    /**
     * Splits n points into at most targetCandles contiguous buckets, the last running to the end.
     * With n=7 and 3 candles the buckets are 0–1, 2–3 and 4–6. When n is below the target, each
     * point becomes its own candle.
     */
    private static List<Candle> buildCandles(List<Long> series, int targetCandles) {
        if (series == null || series.isEmpty()) return List.of();
        int n = series.size();
        int candles = Math.max(1, Math.min(targetCandles, n));
        List<Candle> out = new ArrayList<>(candles);

        for (int i = 0; i < candles; i++) {
            int start = (int) Math.floor(i * (n / (double) candles));
            int end = (int) Math.floor((i + 1) * (n / (double) candles)) - 1;
            if (i == candles - 1) end = n - 1;
            start = Math.max(0, start);
            // Keeps every bucket at least one point wide.
            end = Math.max(start, end);

            long open = series.get(start);
            long close = series.get(end);
            long low = Long.MAX_VALUE;
            long high = Long.MIN_VALUE;
            for (int j = start; j <= end && j < n; j++) {
                long v = series.get(j);
                if (v < low) low = v;
                if (v > high) high = v;
            }
            if (low == Long.MAX_VALUE) low = open;
            if (high == Long.MIN_VALUE) high = open;
            out.add(new Candle(open, high, low, close));
        }
        return out;
    }

    /**
     * Maps a price linearly so min lands on the bottom row and max on the top row, clamped to the
     * plot. With top 11 and height 97, min gives 107 and max gives 11.
     */
    private static int priceToY(long p, long min, long max, int top, int height) {
        double norm = (double) (p - min) / Math.max(1, max - min);
        norm = Math.max(0.0, Math.min(1.0, norm));
        return top + (height - 1) - (int) Math.round(norm * (height - 1));
    }

    /**
     * Skips null or empty text and clamps negative coordinates to 0.
     */
    private static void safeDrawText(MapCanvas canvas, int x, int y, String text, Color color) {
        if (text == null || text.isEmpty()) return;
        try {
            // Any exception from drawText is swallowed so one label cannot abort the whole frame.
            // The leading "\u00A7<palette index>;" sets the text colour.
            canvas.drawText(Math.max(0, x), Math.max(0, y), MinecraftFont.Font, "\u00A7" + MapPalette.matchColor(color) + ";" + text);
        } catch (Throwable ignored) {
            // avoid crashing the map renderer
        }
    }

    /**
     * Fills the half-open rectangle [x, x+w) × [y, y+h), clipped to the canvas.
     */
    private static void fill(MapCanvas c, int x, int y, int w, int h, Color color) {
        int sx = Math.max(0, x), sy = Math.max(0, y);
        int ex = Math.min(128, x + w), ey = Math.min(128, y + h);
        for (int yy = sy; yy < ey; yy++) {
            for (int xx = sx; xx < ex; xx++) {
                c.setPixelColor(xx, yy, color);
            }
        }
    }

    /**
     * Both ends are inclusive and clipped to columns 0–127; rows off the canvas draw nothing.
     */
    private static void hLine(MapCanvas c, int x1, int x2, int y, Color color) {
        if (y < 0 || y >= 128) return;
        for (int x = Math.max(0, x1); x <= Math.min(127, x2); x++) c.setPixelColor(x, y, color);
    }

    private static void vLine(MapCanvas c, int x, int y1, int y2, Color color) {
        if (x < 0 || x >= 128) return;
        for (int y = Math.max(0, y1); y <= Math.min(127, y2); y++) c.setPixelColor(x, y, color);
    }

    /**
     * Cuts to at most max characters; null gives an empty string.
     */
    private static String trim(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, Math.max(0, max));
    }

    /**
     * A single-word name is cut to 10 characters and upper-cased. Multi-word names become
     * capitalised words, and no further words are added once 18 characters are reached:
     * "COOKED_BEEF" gives "Cooked Beef".
     */
    private static String shortName(String material) {
        String[] parts = material.split("_");
        if (parts.length == 1) return parts[0].substring(0, Math.min(10, parts[0].length())).toUpperCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1).toLowerCase(Locale.ROOT));
            if (sb.length() >= 18) break;
        }
        return sb.toString();
    }

    /**
     * Plain two-decimal dollars without a sign, or "-" when the quote has no value.
     */
    private static String money(Long cents) {
        if (cents == null) return "-";
        return String.format(Locale.ROOT, "%.2f", cents / 100.0);
    }

    /**
     * Compacts large amounts: 150,000,000 cents is 1,500,000 dollars, shown as "$1.5m"; 250,000
     * cents shows as "2.5k".
     */
    private static String shortMoney(long cents, boolean withDollar) {
        double v = cents / 100.0;
        String prefix = withDollar ? "$" : "";
        if (Math.abs(v) >= 1_000_000) return prefix + String.format(Locale.ROOT, "%.1fm", v / 1_000_000.0);
        if (Math.abs(v) >= 1_000) return prefix + String.format(Locale.ROOT, "%.1fk", v / 1_000.0);
        return prefix + String.format(Locale.ROOT, "%.2f", v);
    }
}
