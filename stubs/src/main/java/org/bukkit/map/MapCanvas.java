// Stand-in for the Paper server API: a map's 128x128 pixels.
package org.bukkit.map;

import java.awt.Color;

public interface MapCanvas {
    MapView getMapView();
    /** Pixels outside 0..127 are ignored. */
    void setPixelColor(int x, int y, Color color);
    /** Null where nothing was drawn. */
    Color getPixelColor(int x, int y);
    /** The stand-in records the text and where; it does not rasterise it. */
    void drawText(int x, int y, MapFont font, String text);
}
