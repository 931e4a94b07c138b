// Stand-in for the Paper server: a map view and its canvas (text and its colour are recorded, not rasterised).
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapFont;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

final class StandInMap implements MapView, MapCanvas {
    private final int id;
    private final World world;
    private final List<MapRenderer> renderers = new ArrayList<>();
    // The canvas persists between renders, as a renderer may skip an unchanged frame.
    private final BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
    private final Map<String, String> texts = new LinkedHashMap<>();
    private static final Pattern COLOUR = Pattern.compile("\u00A7(-?\\d+);");

    StandInMap(int id, World world) {
        this.id = id;
        this.world = world;
    }

    @Override public int getId() { return id; }
    @Override public World getWorld() { return world; }
    @Override public List<MapRenderer> getRenderers() { return new ArrayList<>(renderers); }

    @Override
    public void addRenderer(MapRenderer renderer) {
        if (renderers.contains(renderer)) return;
        renderers.add(renderer);
        renderer.initialize(this);
    }

    @Override public boolean removeRenderer(MapRenderer renderer) { return renderers.remove(renderer); }

    @Override public MapView getMapView() { return this; }

    @Override
    public void setPixelColor(int x, int y, Color color) {
        // Stores the exact colour rather than the nearest palette colour, unlike the server's
        // canvas, so getPixelColor returns what was set.
        if (x >= 0 && y >= 0 && x < 128 && y < 128) image.setRGB(x, y, color == null ? 0 : color.getRGB());
    }

    @Override
    public Color getPixelColor(int x, int y) {
        if (x < 0 || y < 0 || x >= 128 || y >= 128) return null;
        int argb = image.getRGB(x, y);
        return (argb >>> 24) == 0 ? null : new Color(argb, true);
    }

    @Override
    public void drawText(int x, int y, MapFont font, String text) {
        // A leading "\u00A7<palette index>;" sets the colour, as on a server; else the server's default.
        Matcher m = COLOUR.matcher(text);
        // Only a leading code is read and later codes stay in the recorded text, whereas the
        // server changes colour at each code in the string.
        String colour = m.lookingAt() ? String.format(Locale.ROOT, "#%06x", MapPalette.getColor(Byte.parseByte(m.group(1))).getRGB() & 0xFFFFFF) : "default";
        texts.put(x + "," + y, text.substring(m.lookingAt() ? m.end() : 0) + "\" in " + colour);
    }

    /** Runs the renderers for the player, writes the PNG and prints what was drawn. */
    void render(StandInServer server, Player player, File png, String shownName) throws IOException {
        for (MapRenderer r : getRenderers()) {
            try {
                // Every renderer draws on this one shared canvas, contextual or not, whereas the
                // server gives each renderer its own canvas, per player when contextual.
                r.render(this, this, player);
            } catch (Throwable t) {
                server.print("[server] error in map renderer: " + StandInServer.describe(t));
            }
        }
        ImageIO.write(image, "png", png);
        server.print("[map] wrote " + shownName);
        texts.forEach((at, text) -> server.print("[map] text \"" + text + " at " + at));
    }
}
