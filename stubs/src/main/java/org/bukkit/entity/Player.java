// Stand-in for the Bukkit API: an online player; what the server does to it is printed on its console.
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {

	private String displayName;
	private String listName;
	private boolean op;
	private boolean allowFlight;
	private boolean flying;
	private int foodLevel = 20;
	private int health = 20;
	private int level;
	private int noDamageTicks;

	public Player(Server server, String name, boolean op, Set<String> nodes) {
		super(server, name, nodes);
		this.displayName = name;
		this.listName = name;
		this.op = op;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String name) {
		displayName = name;
	}

	public void setPlayerListName(String name) {
		listName = name;
	}

	public boolean isOp() {
		return op;
	}

	public void setOp(boolean value) {
		op = value;
	}

	/**
	 * Fires no kick or quit event here; on a Bukkit server, a kick fires those.
	 */
	public void kickPlayer(String reason) {
		server.players.remove(this);
		server.out.println("[kick " + getName() + "] " + reason);
	}

	public void setBanned(boolean banned) {
		if (!banned) {
			server.banned.remove(getName());
		} else if (server.banned.add(getName())) {
			server.out.println("[ban " + getName() + "]");
		}
	}

	public void setAllowFlight(boolean flight) {
		allowFlight = flight;
	}

	public void setFlying(boolean value) {
		flying = value;
	}

	public void setFoodLevel(int value) {
		foodLevel = value;
	}

	/**
	 * Always 20 here; in Bukkit, each player's maximum can be changed.
	 */
	public int getMaxHealth() {
		return 20;
	}

	// As the API: health is from 0 to the maximum
	public void setHealth(int value) {
		if (value < 0 || value > getMaxHealth())
			throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth());
		health = value;
	}

	public void setLevel(int value) {
		level = value;
	}

	public void setNoDamageTicks(int ticks) {
		noDamageTicks = ticks;
	}

	public void sendBlockChange(Location location, int typeId, byte data) {
		server.out.println("[block " + getName() + "] " + typeId + ":" + data + " at " + location);
	}

	@Override
	public String toString() {
		return getName() + " display " + displayName + " list " + listName + " op " + op + " allowFlight " + allowFlight
				+ " flying " + flying + " food " + foodLevel + " health " + health + " level " + level
				+ " noDamageTicks " + noDamageTicks;
	}
}
