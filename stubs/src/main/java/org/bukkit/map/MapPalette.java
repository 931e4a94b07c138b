// Stand-in for the Paper server API: map colours. The stand-in's palette is not the game's: its 256
// indexes hold 3 bits of red, 3 of green and 2 of blue.
package org.bukkit.map;

import java.awt.Color;

public final class MapPalette {
    private MapPalette() {}

    /** The palette index nearest to the colour. */
    public static byte matchColor(Color color) {
        return (byte) ((color.getRed() * 7 + 127) / 255 << 5 | (color.getGreen() * 7 + 127) / 255 << 2 | (color.getBlue() * 3 + 127) / 255);
    }

    public static Color getColor(byte index) {
        int i = index & 0xFF;
        return new Color((i >> 5) * 255 / 7, (i >> 2 & 7) * 255 / 7, (i & 3) * 255 / 3);
    }
}
