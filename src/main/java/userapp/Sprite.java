package userapp;

import portinglib.Double;

/**
 * A unit or a door (type 0) on the map, made from one sprite entry of the level. It stands on a
 * whole tile; a door's further layers are its doorway tiles.
 */
final class Sprite {

	/**
	 * Milliseconds a unit takes to walk one tile.
	 */
	private static final int STEP_TIME = 250;

	/**
	 * Milliseconds a door takes to open or shut.
	 */
	private static final int DOOR_TIME = 500;

	/**
	 * Next in a chain made by World.collectInRange.
	 */
	Sprite next;
	int health;
	int kind;

	/**
	 * The level's sprite entry this sprite was made from.
	 */
	final int entry;
	int tileX;
	int tileY;

	/**
	 * What it fires at.
	 */
	Sprite target;

	/**
	 * A door: ordered open; its openness runs 0..4096.
	 */
	boolean open;
	/**
	 * Door openness, from 0 shut to 4096 open.
	 */
	private int progress = 0;

	private boolean walking;
	private int walkX;
	private int walkY;
	private int stepTime;

	Sprite(int entry) {
		this.entry = entry;
		this.kind = MapView.getSpriteId(entry);
		this.health = World.maxHealth[this.kind];
		this.tileX = MapView.getSpriteOffsetX(entry, 0);
		this.tileY = MapView.getSpriteOffsetY(entry, 0);
		// Layer 0 is the sprite's own tile. A door blocks its doorway tiles, a unit its own tile.
		if (this.kind == 0) {
			setDoorway(true);
		} else {
			MapView.setFlag(this.tileX, this.tileY, MapView.FLAG_SOLID);
		}
	}

	/**
	 * A closed doorway stops walking and shots.
	 */
	private void setDoorway(boolean closed) {
		byte flags = (byte) (MapView.FLAG_WALL | MapView.FLAG_SOLID);
		// Layer 0, the door's own tile, is skipped, so a door of one layer blocks nothing.
		for (int li = MapView.getSpriteLayerCount(this.entry) - 1; li > 0; li--) {
			int x = MapView.getSpriteOffsetX(this.entry, li);
			int y = MapView.getSpriteOffsetY(this.entry, li);
			if (closed) {
				MapView.setFlag(x, y, flags);
			} else {
				MapView.clearFlag(x, y, flags);
			}
		}
	}

	int getType() {
		return this.kind;
	}

	/**
	 * Tile centre, fixed point.
	 */
	int getX() {
		return this.tileX * 4096 + 2048;
	}

	int getY() {
		return this.tileY * 4096 + 2048;
	}

	int getRadius() {
		return World.spriteSizes[this.kind];
	}

	boolean isAlive() {
		return this.health > 0;
	}

	/**
	 * Carrying out a walk.
	 */
	boolean isActive() {
		return this.walking;
	}

	Sprite getChild(int index) {
		return this.target;
	}

	int getProgress() {
		return this.progress;
	}

	/**
	 * A door: 2 when its doorway runs along x, 0 along y.
	 */
	int getAnimType() {
		// Compares layers 0 and 1, so a door needs at least two layers.
		return MapView.getSpriteOffsetY(this.entry, 0) == MapView.getSpriteOffsetY(this.entry, 1) ? 2 : 0;
	}

	void damage(Sprite attacker, int amount) {
		this.health -= amount;
	}

	void attack(Sprite victim, int amount) {
		victim.damage(this, amount);
	}

	void walkTo(int x, int y) {
		this.walkX = x;
		this.walkY = y;
		this.walking = true;
		this.stepTime = 0;
	}

	void draw(Double g) {
		MapView.toScreen(getX(), getY());
		World.getSpriteSheet(this.kind).draw(g, MapView.probeCoords[0], MapView.probeCoords[1], 0, 0, 0);
	}

	void drawHidden(Double g) {
		if (MapView.isNearView(getX(), getY(), getRadius())) {
			MapView.drawPointer(g, getX(), getY());
		}
	}

	/**
	 * A health bar above it.
	 */
	void drawOverlay(Double g) {
		MapView.toScreen(getX(), getY());
		g.setRectMode(1);
		g.setFillColor(0x00FF00);
		// The bar is 16 pixels wide at full health and 8 at half, drawn from 8 left of the centre
		// and 12 above it.
		g.drawRect(MapView.probeCoords[0] - 8, MapView.probeCoords[1] - 12,
				16 * this.health / World.maxHealth[this.kind], 2);
	}

	/**
	 * A door moves toward open or shut; a walking unit takes a step on findPath's way each
	 * STEP_TIME, and stops where it arrives or where there is no way.
	 */
	void update(int ms) {
		if (this.kind == 0) {
			boolean wasOpen = this.progress == 4096;
			// A 50 ms tick adds 50 * 4096 / 500 = 409, so opening takes 11 such ticks, the last
			// one clamped to 4096.
			this.progress += (this.open ? ms : -ms) * 4096 / DOOR_TIME;
			this.progress = Math.max(0, Math.min(4096, this.progress));
			// The doorway changes only as progress reaches or leaves 4096, so it stays blocked
			// while the door is partly open.
			if (wasOpen != (this.progress == 4096)) {
				setDoorway(wasOpen);
			}
			return;
		}
		if (!this.walking) {
			return;
		}
		this.stepTime += ms;
		if (this.stepTime < STEP_TIME) {
			return;
		}
		// Reset, not reduced: leftover time is dropped, so with 50 ms ticks a step comes every
		// fifth tick.
		this.stepTime = 0;
		int from = this.tileY * MapView.getMapWidth() + this.tileX;
		int dir = MapView.findPath(this.tileX, this.tileY, this.walkX, this.walkY);
		if (dir == -1 || !MapView.isWalkable(from, dir)) {
			this.walking = false;
			return;
		}
		int to = MapView.neighborIndex(from, dir);
		// The solid flag moves with the unit, so other units route around it.
		MapView.clearFlag(this.tileX, this.tileY, MapView.FLAG_SOLID);
		// Tile index is y * width + x; on a width of 9, index 25 is (7, 2).
		this.tileX = to % MapView.getMapWidth();
		this.tileY = to / MapView.getMapWidth();
		MapView.setFlag(this.tileX, this.tileY, MapView.FLAG_SOLID);
		this.walking = this.tileX != this.walkX || this.tileY != this.walkY;
	}
}
