/*
 * Builds level files in memory with level and loads them into the static World, then checks
 * loading, doors and walking, which shots hit, how shot effects run out and what a death clears.
 * Every test loads its own level first, since World's sprites, effects and markers are shared
 * statics.
 */
package userapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import portinglib.Double;

public class WorldTest {

	/**
	 * Two rooms split by a wall at x = 4 whose doorway (4, 3) has a door; the last tile is a run of
	 * one.
	 */
	static final String[] ROOMS = {"000000000", "011101110", "011101110", "011111110", "000000002"};

	/**
	 * One room with a wall tile at (5, 7).
	 */
	static final String[] HALL = {"000000000000", "011111111110", "011111111110", "011111111110",
			"011111111110", "011111111110", "011111111110", "011110111110", "000000000000"};

	/**
	 * A level file: a digit a tile for its cost, point 0 at (px, py), then the sprite entries, each
	 * {type, x, y, ...} with an x and a y a layer.
	 */
	static byte[] level(int px, int py, String[] rows, int[]... entries) {
		// Layout: the 8-byte magic, width and height bytes, the tiles, the points block, then all
		// entries' types, all their layer counts and all their coordinates.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("AVMP0000".getBytes());
		out.write(rows[0].length());
		out.write(rows.length);
		String tiles = String.join("", rows);
		for (int i = 0, run; i < tiles.length(); i += run) {
			// Runs stop at 15 so each fits the high nibble, with the tile digit in the low one;
			// ROOMS starts with ten 0 tiles, written as 0xA0.
			for (run = 1; run < 15 && i + run < tiles.length() && tiles.charAt(i + run) == tiles.charAt(i); run++) {
			}
			out.write(run << 4 | tiles.charAt(i) - '0');
		}
		out.writeBytes(new byte[] {3, 0, 0, (byte) px, (byte) py, (byte) entries.length});
		for (int[] e : entries) {
			out.write(e[0]);
		}
		for (int[] e : entries) {
			// Two values a layer after the type: {0, 4, 2, 4, 3} has 2 layers, {1, 1, 1} one.
			out.write(e.length / 2);
		}
		for (int[] e : entries) {
			for (int k = 1; k < e.length; k++) {
				out.write(e[k]);
			}
		}
		return out.toByteArray();
	}

	static void tick(int ms) {
		for (int t = 0; t < ms; t += 50) {
			World.tick(50);
		}
	}

	static void orderAt(Sprite s) {
		World.order(s.getX(), s.getY());
	}

	static int drawnAt(Effect e) {
		BufferedImage image = new BufferedImage(128, 160, BufferedImage.TYPE_INT_RGB);
		e.render(new Double(image.getGraphics()));
		// Reads the pixel at MapView.probeCoords as render leaves them.
		return image.getRGB(MapView.probeCoords[0], MapView.probeCoords[1]);
	}

	static boolean flag(int x, int y, byte flag) {
		return MapView.isFlagSet(y * MapView.getMapWidth() + x, flag);
	}

	@Test
	public void loadsTilesPointsAndSprites() {
		assertTrue(World.loadLevel(level(2, 3, ROOMS, new int[] {0, 4, 2, 4, 3}, new int[] {1, 1, 1})));
		assertEquals(9, MapView.getMapWidth());
		assertEquals(1, MapView.getTileCostAt(1, 1));
		assertEquals(0, MapView.getTileCostAt(4, 1));
		assertEquals(2, MapView.getTileCostAt(8, 4));
		assertTrue(MapView.loadPoint(0));
		assertArrayEquals(new int[] {2, 3}, MapView.probeCoords);
		assertEquals(2, MapView.getSpriteCount());
		assertEquals(2, MapView.getSpriteLayerCount(0));
		assertEquals(1, MapView.getSpriteLayerCount(1));
		assertEquals(0, World.sprites[0].getType());
		assertEquals(World.sprites[1], World.getSelectedSprite());
		assertTrue(flag(1, 1, MapView.FLAG_SOLID));
		// The door is sprite 0; its layer 1, (4, 3), is the doorway, so it is blocked and holds (0
		// << 8) | 5 = 5, while layer 0, (4, 2), holds 0.
		assertTrue(flag(4, 3, (byte) (MapView.FLAG_WALL | MapView.FLAG_SOLID)));
		assertEquals(5, World.getTileContent(4, 3));
		assertEquals(0, World.getTileContent(4, 2));

		// Sizes and coordinates are unsigned bytes
		assertTrue(World.loadLevel(level(150, 0, new String[] {"1".repeat(200)}, new int[] {1, 160, 0})));
		assertEquals(200, MapView.getMapWidth());
		assertTrue(MapView.loadPoint(0));
		assertArrayEquals(new int[] {150, 0}, MapView.probeCoords);
		assertTrue(flag(160, 0, MapView.FLAG_SOLID));
	}

	@Test
	public void refusesAFileWithoutTheMagic() {
		World.loadLevel(level(1, 1, ROOMS, new int[] {1, 1, 1}));
		byte[] bad = level(1, 1, ROOMS);
		bad[0] = 'X';
		assertEquals(-1, MapView.loadMapHeader(bad));
		assertFalse(World.loadLevel(bad));
		// The failed load returns before clearing, so the earlier level's sprites stay.
		assertNotNull(World.sprites[0]);
	}

	@Test
	public void walksAroundTheWallOnlyThroughAnOpenDoor() {
		World.loadLevel(level(1, 1, ROOMS, new int[] {0, 4, 2, 4, 3}, new int[] {1, 1, 1}));
		Sprite unit = World.sprites[1];
		World.order(7 * 4096 + 2048, 4096 + 2048);
		assertEquals(0, World.getMarkers()[4]);
		// With the doorway closed the unit is still at x 1, the walk has ended and its marker is
		// cleared.
		tick(1000);
		assertEquals(1, unit.tileX);
		assertEquals(-1, World.getMarkers()[4]);

		orderAt(World.sprites[0]);
		// 1000 ms is past the 500 ms a door takes, so it is fully open and its doorway flags are
		// gone.
		tick(1000);
		assertEquals(4096, World.sprites[0].getProgress());
		assertFalse(flag(4, 3, MapView.FLAG_WALL));
		World.order(7 * 4096 + 2048, 4096 + 2048);
		// 5000 ms allows 20 steps of 250 ms.
		tick(5000);
		assertEquals(7, unit.tileX);
		assertEquals(1, unit.tileY);
		assertTrue(flag(7, 1, MapView.FLAG_SOLID));
		assertFalse(flag(1, 1, MapView.FLAG_SOLID));
	}

	@Test
	public void lineTraceHitsInTheOpenNotBehindAWall() {
		World.loadLevel(level(1, 1, HALL, new int[] {1, 2, 2}, new int[] {3, 6, 2}, new int[] {1, 2, 7},
				new int[] {3, 8, 7}));
		orderAt(World.sprites[1]);
		// Sprite 1 is type 3 with 90 health, and the type 1 shooter does 20.
		assertEquals(90 - 20, World.sprites[1].health);
		assertEquals(World.sprites[1], World.sprites[0].getChild(0));
		World.selected = 2;
		orderAt(World.sprites[3]);
		// The wall tile at (5, 7) lies between sprites 2 and 3, so this shot does nothing.
		assertEquals(90, World.sprites[3].health);
	}

	@Test
	public void homingAndStraightShotsHit() {
		World.loadLevel(level(1, 1, HALL, new int[] {2, 3, 4}, new int[] {5, 3, 6}, new int[] {1, 8, 4},
				new int[] {1, 8, 6}));
		orderAt(World.sprites[2]);
		World.selected = 1;
		orderAt(World.sprites[3]);
		Effect homing = World.effects[0];
		// Up to 3 s for the first hit; the two shots sit in effect slots 0 and 1 in the order
		// fired.
		for (int t = 0; t < 60 && World.sprites[2].health == 100; t++) {
			World.tick(50);
		}
		// The impact row plays on after the hit
		World.tick(50);
		assertFalse(homing.isFinished());
		tick(3000);
		assertEquals(100 - 30, World.sprites[2].health);
		assertEquals(100 - 25, World.sprites[3].health);
		assertNull(World.effects[0]);
		assertNull(World.effects[1]);
	}

	@Test
	public void impactMoverExplodesOnArrivalOtherMoverWaits() {
		World.loadLevel(level(1, 1, HALL, new int[] {4, 2, 2}, new int[] {3, 7, 5}, new int[] {1, 7, 2},
				new int[] {1, 2, 5}));
		orderAt(World.sprites[2]);
		World.selected = 1;
		orderAt(World.sprites[3]);
		Effect mover = World.effects[1];
		int firstFrame = drawnAt(mover);
		// Its target dies before the mover arrives; the test expects it to stay in slot 1,
		// unfinished, long after.
		World.sprites[3].damage(null, 100);
		tick(1500);
		// Sprites 0 and 2 are 5 tiles apart and the type 4 weapon's speed is 3 tiles a second, so
		// the 50 damage is expected between 1.5 s and 2 s.
		assertEquals(100, World.sprites[2].health);
		tick(500);
		assertEquals(100 - 50, World.sprites[2].health);
		tick(2500);
		assertFalse(mover.isFinished());
		assertEquals(mover, World.effects[1]);
		// Landed, it shows its first frame again
		assertEquals(firstFrame, drawnAt(mover));
		tick(1000);
		assertTrue(mover.isFinished());
	}

	@Test
	public void deathLeavesABlastAndEndsAHomingShotAtIt() {
		World.loadLevel(level(1, 1, HALL, new int[] {2, 3, 4}, new int[] {1, 3, 6}, new int[] {1, 8, 5}));
		Sprite target = World.sprites[2];
		orderAt(target);
		Effect homing = World.effects[0];
		// Exactly the type 1 weapon's 20, so sprite 1's shot brings it to 0.
		target.health = 20;
		World.selected = 1;
		orderAt(target);
		World.tick(50);
		assertNull(World.sprites[2]);
		assertTrue(homing.isFinished());
		// The blast takes the first free slot, 2, at the dead sprite's position, while slots 0 and
		// 1 still hold the shots; the death also cleared sprite 1's target.
		assertEquals(target.getX(), World.effects[2].getPosX());
		assertNull(World.sprites[1].getChild(0));
	}
}
