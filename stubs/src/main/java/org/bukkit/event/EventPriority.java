// Stand-in for the Bukkit API: the priorities the code gives its handlers.
package org.bukkit.event;

public enum EventPriority {
	HIGH, HIGHEST
}
