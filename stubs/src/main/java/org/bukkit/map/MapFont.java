// Stand-in for the Paper server API: a map font (glyphs are not modelled).
package org.bukkit.map;

public class MapFont {
}
