/*
 * Wraps a string in one Adventure text component with a fixed colour per message kind and no other
 * formatting. The private constructor keeps the class static-only.
 */
package com.example.emeraldstandard.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/**
 * Player-facing message styles: info is plain news, ok a success, warn a refusal or error.
 */
public final class TextUtil {
    private TextUtil() {}

    public static Component info(String text) {
        return Component.text(text, NamedTextColor.YELLOW);
    }

    public static Component ok(String text) {
        return Component.text(text, NamedTextColor.GREEN);
    }

    public static Component warn(String text) {
        return Component.text(text, NamedTextColor.RED);
    }
}
