// Stand-in for the Bukkit API: a player or the console, holding the permission nodes it was given.
package org.bukkit.command;

import java.util.Set;

import org.bukkit.Server;

public class CommandSender {

	protected final Server server;
	private final String name;
	private final Set<String> nodes; // null: every node, as the console holds

	public CommandSender(Server server, String name, Set<String> nodes) {
		this.server = server;
		this.name = name;
		this.nodes = nodes;
	}

	public String getName() {
		return name;
	}

	public boolean hasPermission(String node) {
		return nodes == null || nodes.contains(node);
	}

	public void sendMessage(String message) {
		server.out.println("[to " + name + "] " + message);
	}
}
