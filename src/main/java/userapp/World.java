package userapp;

import java.util.Arrays;

/**
 * The game's state and maths: fixed point (4096 is one tile, and 1.0), the type tables, the
 * sprites and effects of the loaded level, markers, the selection and the orders.
 */
final class World {

	/**
	 * Set whenever a screen changes.
	 */
	static boolean dirty = false;

	/**
	 * Half-size of each sprite type in fixed point, also its hit radius; type 0 is a door.
	 */
	static final int[] spriteSizes = {2048, 1536, 1536, 1536, 1536, 1536};

	static final int[] maxHealth = {100, 100, 80, 90, 110, 70};

	/**
	 * The weapon of each unit type: the effect kind it fires, its damage and its speed (fixed
	 * point per second). Doors have none.
	 */
	static final int[] weaponKind = {-1, 0, 1, 2, 4, 5};
	static final int[] weaponDamage = {0, 20, 30, 40, 50, 25};
	static final int[] weaponSpeed = {0, 0, 4 * 4096, 3 * 4096, 3 * 4096, 4 * 4096};

	/**
	 * In tiles: 1.5, 1 and 0.75.
	 */
	static final int blastRadius = 6144;
	static final int impactBlastRadius = 4096;
	static final int hitRadius = 3072;

	/**
	 * Scroll speeds in tiles per second.
	 */
	static final int scrollFollowSpeed = 8;
	static final int scrollNudgeSpeed = 6;

	/**
	 * A sprite's slot is its level entry index, and also the index of its marker.
	 */
	static final Sprite[] sprites = new Sprite[64];
	/**
	 * When all slots are full, addEffect gives null and that shot or blast is skipped.
	 */
	static final Effect[] effects = new Effect[15];

	/**
	 * Four ints a marker (type, x, y, count), one marker a sprite slot; type -1 is unused.
	 */
	private static final int[] markers = new int[sprites.length * 4];

	/**
	 * Index of the selected sprite, or -1.
	 */
	static int selected = -1;

	/**
	 * Sprite sheets by id: the first image frame, then each row's frame count. Ids 0 to 5 are the
	 * sprite types; 8 homing and 19 straight shots (straight flight, diagonal flight, impact), 9
	 * blast, 18 thrown mover.
	 */
	private static final int[][] sheetTable = {{90, 1}, {91, 1}, {92, 1}, {93, 1}, {97, 1}, {98, 1},
			null, null, {112, 2, 2, 3}, {122, 4}, null, null, null, null, null, null, null, null,
			{128, 4}, {138, 2, 2, 3}};
	private static final SpriteSheet[] sheets = new SpriteSheet[sheetTable.length];

	static int fixedMul(int a, int b) {
		// The long product keeps the middle from overflowing: 16.0 * 16.0 is 2^32 before the shift
		// and 1048576 (256.0) after.
		return (int) ((long) a * b >> 12);
	}

	static int fixedDiv(int a, int b) {
		// Truncates toward zero, and b of 0 throws ArithmeticException. For example, 4096 / 8192
		// gives 2048, which is half.
		return (int) (((long) a << 12) / b);
	}

	static int fixedToInt(int a) {
		// Floors, also below zero: 6144 gives 1 and -1 gives -1.
		return a >> 12;
	}

	static int fixedFloor(int a) {
		return a & ~4095;
	}

	static int fixedSquare(int a) {
		return fixedMul(a, a);
	}

	/**
	 * Integer root of a << 12, so the root of a fixed-point value stays fixed point.
	 */
	static int fixedSqrt(int a) {
		// For example, 16384 (4.0) gives the root of 67108864, which is 8192 (2.0).
		return (int) Math.sqrt((long) a << 12);
	}

	static int square(int a) {
		return fixedSquare(a);
	}

	static int sqrt(int a) {
		return fixedSqrt(a);
	}

	static int dot(int ax, int ay, int bx, int by) {
		return fixedMul(ax, bx) + fixedMul(ay, by);
	}

	static int distanceSquared(int x1, int y1, int x2, int y2) {
		// Map sides are at most 255 tiles. A 255-tile difference squares to 266,342,400, so a sum
		// of two still fits an int.
		return fixedSquare(x2 - x1) + fixedSquare(y2 - y1);
	}

	static int blend(int a, int b, int t) {
		return a + fixedMul(b - a, t);
	}

	/**
	 * The quadratic that is a at t = 0, b at t = 2048 and c at t = 4096.
	 */
	static int interpolate(int a, int b, int c, int t) {
		return a + fixedMul(4 * b - 3 * a - c, t) + fixedMul(2 * a - 4 * b + 2 * c, fixedSquare(t));
	}

	/**
	 * 0..7 in 45-degree sectors, 0 along +x, counting toward +y.
	 */
	static int directionOf(int vx, int vy) {
		// Rounds to the nearest eighth, then & 7 turns -1 into 7. So (0, 1) gives 2 and (1, -1)
		// gives 7.
		return (int) Math.round(Math.atan2(vy, vx) * 4 / Math.PI) & 7;
	}

	static int getScreenWidth() {
		return 128;
	}

	static int getScreenHeight() {
		return 160;
	}

	static int[] getMarkers() {
		// The live array, not a copy.
		return markers;
	}

	static Sprite getSelectedSprite() {
		return selected < 0 ? null : sprites[selected];
	}

	static SpriteSheet getSpriteSheet(int id) {
		if (sheets[id] == null) {
			sheets[id] = new SpriteSheet(sheetTable[id]);
		}
		return sheets[id];
	}

	/**
	 * The index of the door whose layers from firstLayer on hold tile (i, j), or -1.
	 */
	private static int doorAt(int i, int j, int firstLayer) {
		// The lowest slot wins. With firstLayer 0 the door's own tile counts too; with 1, only its
		// doorway.
		for (int k = 0; k < sprites.length; k++) {
			Sprite s = sprites[k];
			if (s != null && s.kind == 0) {
				for (int li = MapView.getSpriteLayerCount(s.entry) - 1; li >= firstLayer; li--) {
					if (MapView.getSpriteOffsetX(s.entry, li) == i && MapView.getSpriteOffsetY(s.entry, li) == j) {
						return k;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * A door's doorway tiles hold (its sprite index << 8) | 5; other tiles 0.
	 */
	static int getTileContent(int i, int j) {
		int k = doorAt(i, j, 1);
		// A door in slot 3 gives 3 << 8 | 5 = 773.
		return k < 0 ? 0 : (k << 8) | 5;
	}

	/**
	 * The live sprites within radius of (x, y), chained through Sprite.next, or null. The owner is
	 * left out unless withOwner, and doors unless withDoors.
	 */
	static Sprite collectInRange(Sprite owner, int x, int y, int radius, boolean withOwner, boolean withDoors) {
		Sprite first = null;
		// Walking down the slots and pushing each sprite to the front leaves the chain lowest slot
		// first. Each call rewrites next, breaking any earlier chain.
		for (int i = sprites.length - 1; i >= 0; i--) {
			Sprite s = sprites[i];
			if (s != null && s.isAlive() && (withOwner || s != owner) && (withDoors || s.kind != 0)
					&& distanceSquared(x, y, s.getX(), s.getY()) <= fixedSquare(radius)) {
				s.next = first;
				first = s;
			}
		}
		return first;
	}

	/**
	 * Walks from (x, y) along (dx, dy) in steps of at most half a tile while MapView.canMove allows
	 * (without check, no tile stops it). Leaves in MapView.probeCoords the part of (dx, dy)
	 * travelled and returns true when that is all of it.
	 */
	static boolean traceMove(int x, int y, int dx, int dy, boolean check) {
		// One step per half tile, plus one: dx of 10240 (2.5 tiles) takes 6 steps, and no move
		// takes 1.
		int steps = (Math.max(Math.abs(dx), Math.abs(dy)) >> 11) + 1;
		int from = MapView.toTileIndex(x, y);
		for (int i = 1; i <= steps; i++) {
			int to = MapView.toTileIndex(x + dx * i / steps, y + dy * i / steps);
			if (check && !MapView.canMove(from, to)) {
				// The part moved before the blocked step; it is 0 when the first step is blocked.
				MapView.probeCoords[0] = dx * (i - 1) / steps;
				MapView.probeCoords[1] = dy * (i - 1) / steps;
				return false;
			}
			from = to;
		}
		MapView.probeCoords[0] = dx;
		MapView.probeCoords[1] = dy;
		return true;
	}

	/**
	 * Loads a level file: the map, its points and one sprite a sprite entry; the view goes to point
	 * 0 and the first unit is selected. A file without the magic loads nothing and gives false.
	 */
	static boolean loadLevel(byte[] data) {
		int off = MapView.loadMapHeader(data);
		// Nothing is cleared before this check, so a refused file leaves the last level loaded.
		if (off < 0) {
			return false;
		}
		MapView.loadSprites(data, MapView.loadPoints(data, off));
		Arrays.fill(sprites, null);
		Arrays.fill(effects, null);
		Arrays.fill(markers, -1);
		selected = -1;
		// Sprites set map flags as they are built, so the map must already be loaded.
		for (int e = 0; e < MapView.getSpriteCount(); e++) {
			sprites[e] = new Sprite(e);
			if (selected < 0 && sprites[e].kind != 0) {
				selected = e;
			}
		}
		MapView.setSpriteArrays(sprites, effects);
		MapView.setViewport(0, 0, getScreenWidth(), getScreenHeight());
		MapView.loadPoint(0);
		// Point 0 is in tiles: (2, 3) becomes the centre (10240, 14336) before clamping.
		int x = MapView.clampX(MapView.probeCoords[0] * 4096 + 2048);
		int y = MapView.clampY(MapView.probeCoords[1] * 4096 + 2048);
		// Scroll and pending target agree, so the view starts at rest.
		MapView.setScroll(x, y);
		MapView.setPendingScroll(x, y);
		return true;
	}

	/**
	 * Puts a new effect in a free slot, if there is one.
	 */
	private static Effect addEffect(int kind, int damage) {
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] == null) {
				return effects[i] = new Effect(kind, damage);
			}
		}
		return null;
	}

	static void tick(int ms) {
		// Sprites move first and the dead are removed last, so a sprite killed by this tick's
		// effects leaves in the same tick.
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null) {
				sprites[i].update(ms);
				// A walk's marker stays until the walk ends
				if (!sprites[i].isActive()) {
					markers[i * 4] = -1;
				}
			}
		}
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] != null) {
				effects[i].update(ms);
				if (effects[i].isFinished()) {
					effects[i] = null;
				}
			}
		}
		for (int i = 0; i < sprites.length; i++) {
			Sprite dead = sprites[i];
			if (dead != null && !dead.isAlive()) {
				sprites[i] = null;
				MapView.clearFlag(dead.tileX, dead.tileY, MapView.FLAG_SOLID);
				// Effects and other sprites drop their hold on the dead sprite before its slot can
				// be reused.
				for (int k = 0; k < effects.length; k++) {
					if (effects[k] != null) {
						effects[k].onTargetRemoved(dead);
					}
				}
				for (int k = 0; k < sprites.length; k++) {
					if (sprites[k] != null && sprites[k].target == dead) {
						sprites[k].target = null;
					}
				}
				// Added after this tick's effect updates, the blast first moves on the next tick.
				Effect blast = addEffect(3, 0);
				if (blast != null) {
					blast.launch(null, null, dead.getX(), dead.getY(), 0);
				}
				markers[i * 4] = -1;
				if (selected == i) {
					selected = -1;
				}
			}
		}
	}

	/**
	 * An order at a point: a door or its doorway toggles; another sprite becomes the selected
	 * unit's target and takes one shot of its weapon; elsewhere the selected unit walks there.
	 */
	static void order(int x, int y) {
		int i = fixedToInt(x);
		int j = fixedToInt(y);
		// Doors come first: ordering at a door or its doorway toggles it even with no unit
		// selected.
		int door = doorAt(i, j, 0);
		if (door >= 0) {
			sprites[door].open = !sprites[door].open;
			return;
		}
		Sprite unit = getSelectedSprite();
		if (unit == null) {
			return;
		}
		// Within 0.75 of a tile centre only that tile's sprite counts, since neighbours are 4096
		// away. The lowest slot becomes the target.
		Sprite target = collectInRange(unit, x, y, hitRadius, false, false);
		if (target != null) {
			unit.target = target;
			// The target is kept even when no effect slot is free.
			Effect shot = addEffect(weaponKind[unit.kind], weaponDamage[unit.kind]);
			if (shot != null) {
				shot.launch(unit, target, target.getX(), target.getY(), weaponSpeed[unit.kind]);
			}
		} else {
			unit.walkTo(i, j);
			// The marker stays until isActive turns false in tick.
			markers[selected * 4] = 0;
			markers[selected * 4 + 1] = i * 4096 + 2048;
			markers[selected * 4 + 2] = j * 4096 + 2048;
			markers[selected * 4 + 3] = 0;
		}
	}
}
