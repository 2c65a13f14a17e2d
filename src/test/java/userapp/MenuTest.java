/*
 * Checks Menu's word wrap, how its selection skips disabled items, and how a held key scrolls a
 * long text.
 */
package userapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import portinglib.Renderer;

public class MenuTest {

	@Test
	public void wrapsAtForcedBreaksAndSplitsALongWord() {
		// Double spaces fold into one and the empty line between the two breaks is kept.
		assertArrayEquals(new String[] {"ab cd", "", "ef"}, Menu.wrapText("ab  cd\n\nef", 100, 6));
		String word = "abcdefghijklmnopqrstuvwxyz";
		String[] lines = Menu.wrapText(word, 40, 6);
		assertTrue(lines.length > 1);
		// A word wider than 40 is cut into pieces with no letters lost.
		assertEquals(word, String.join("", lines));
		for (String line : lines) {
			assertTrue(Renderer.stringWidth(6, line) <= 40);
		}
	}

	@Test
	public void selectionWrapsPastDisabledItems() {
		Menu menu = new Menu();
		menu.setup(4, Menu.STYLE_NONE);
		for (int i = 0; i < 4; i++) {
			menu.addItemFromResource(i);
		}
		menu.setItemEnabled(0, false);
		menu.setItemEnabled(2, false);
		menu.setSelectedIndex(1);
		// Down from 1 skips disabled 2 to 3, down from 3 wraps past disabled 0 to 1, and up from 1
		// wraps back to 3.
		menu.handleKey(-2);
		assertEquals(3, menu.getSelectedIndex());
		menu.handleKey(-2);
		assertEquals(1, menu.getSelectedIndex());
		menu.handleKey(-1);
		assertEquals(3, menu.getSelectedIndex());
	}

	@Test
	public void heldKeysScrollWithinTheText() {
		Menu menu = new Menu();
		menu.setup(0, Menu.STYLE_TEXT);
		menu.setTitle("line\n".repeat(20));
		assertTrue(menu.scrollMax > 0);
		menu.handleKey(-2);
		for (int i = 0; i < 100; i++) {
			menu.tick(50);
		}
		assertEquals(menu.scrollMax, menu.scrollPos);
		menu.releaseKey(-2);
		menu.handleKey(-1);
		menu.tick(50);
		// After the up press and one 50 ms tick the text stands 6 above the end.
		assertEquals(menu.scrollMax - 6, menu.scrollPos);
		for (int i = 0; i < 100; i++) {
			menu.tick(50);
		}
		assertEquals(0, menu.scrollPos);
	}
}
