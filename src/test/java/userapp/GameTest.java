/*
 * Plays the bundled level through every screen with real phone key codes, checking screen changes,
 * a shot, a pick from the unit list and the status bars by pixel. The level goes into the static
 * World before the Game is made, as main does it.
 */
package userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

import portinglib.Double;
import portinglib.Renderer;

public class GameTest {

	@Test
	public void playsThroughTheScreens() throws Exception {
		byte[] level = Game.class.getResourceAsStream("/level.map").readAllBytes();
		assertTrue(World.loadLevel(level));
		Game game = new Game(level);
		BufferedImage image = new BufferedImage(128, 160, BufferedImage.TYPE_INT_RGB);
		Double g = new Double(image.getGraphics());

		// The splash is still up after 1000 ms and gone after 2100 in all.
		game.tick(1000);
		assertEquals(Game.SCREEN_SPLASH, game.screen);
		game.tick(1100);
		assertEquals(Game.SCREEN_MAIN, game.screen);
		// Continue is disabled while no game runs: up from New game wraps round to Exit
		game.keyPressed(-1);
		// Down from Exit wraps past the disabled Continue to New game.
		game.keyPressed(-2);
		game.keyPressed(-5);
		assertEquals(Game.SCREEN_GAME, game.screen);
		assertTrue(game.playing);
		game.paint(g);
		assertNotEquals(0, image.getRGB(20, 20) & 0xFFFFFF);

		// Three tiles right the cursor stands on the unit at (8, 8); the first unit fires at it
		Sprite target = World.sprites[5];
		game.keyPressed(-4);
		for (int i = 0; i < 10; i++) {
			game.tick(50);
		}
		game.keyReleased(-4);
		game.keyPressed(-5);
		// Checked with no tick in between, so the damage lands during the order itself.
		assertEquals(World.maxHealth[5] - World.weaponDamage[1], target.health);
		assertEquals(target, World.sprites[1].getChild(0));

		game.keyPressed(-6);
		assertEquals(Game.SCREEN_UNITS, game.screen);
		// The list's second line is sprite 2.
		game.keyPressed(-2);
		game.keyPressed(-5);
		assertEquals(Game.SCREEN_GAME, game.screen);
		assertEquals(World.sprites[2], World.getSelectedSprite());

		game.keyPressed(-7);
		// With a game running the main menu starts on Continue, so two downs reach Status.
		game.keyPressed(-2);
		game.keyPressed(-2);
		game.keyPressed(-5);
		assertEquals(Game.SCREEN_STATUS, game.screen);
		game.paint(g);
		int line = Renderer.fontHeight(5) + 2;
		assertEquals(0xFFFF00, image.getRGB(12, 37 + line + 2) & 0xFFFFFF);
		assertEquals(0xFFFF00, image.getRGB(12, 37 + 3 * line + 2) & 0xFFFFFF);

		game.keyPressed(-7);
		// Up from Continue wraps to Exit; its right soft key then answers no.
		game.keyPressed(-1);
		game.keyPressed(-5);
		assertEquals(Game.SCREEN_EXIT, game.screen);
		game.keyPressed(-7);
		assertEquals(Game.SCREEN_MAIN, game.screen);
		assertFalse(game.quit);
	}
}
