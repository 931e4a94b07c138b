// Stand-in for the Paper server API: registers listeners and delivers events.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Every public @EventHandler method with one Event parameter receives the events of that type. */
    void registerEvents(Listener listener, Plugin plugin);
    void callEvent(Event event);
}
