// Stand-in for the Bukkit API: a block of a type id at a height.
package org.bukkit.block;

import org.bukkit.Location;

public class Block {

	private final int typeId;
	private final int y;

	public Block(int typeId, int y) {
		this.typeId = typeId;
		this.y = y;
	}

	public int getTypeId() {
		return typeId;
	}

	public int getY() {
		return y;
	}

	public Location getLocation() {
		return new Location(y);
	}

	public byte getData() {
		return 0;
	}
}
