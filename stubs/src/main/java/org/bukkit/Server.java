// Stand-in for the Bukkit API: the running server's players and plug-in manager; standin.ConsoleServer drives it.
package org.bukkit;

import java.io.PrintStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public class Server {

	public final PrintStream out;
	public final List<Player> players = new CopyOnWriteArrayList<>();
	public final Set<String> banned = ConcurrentHashMap.newKeySet();
	private final PluginManager pluginManager = new PluginManager();

	public Server(PrintStream out) {
		this.out = out;
		// Each new Server replaces the last; Bukkit.setServer throws once one is set.
		Bukkit.server = this;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public Player[] getOnlinePlayers() {
		return players.toArray(new Player[0]);
	}
}
