// Stand-in for the Paper server API: an event.
package org.bukkit.event;

public abstract class Event {
}
