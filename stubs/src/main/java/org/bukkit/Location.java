// Stand-in for the Bukkit API: where a block is; the console names only its height.
package org.bukkit;

public class Location {

	private final int y;

	public Location(int y) {
		this.y = y;
	}

	@Override
	public String toString() {
		return "y " + y;
	}
}
