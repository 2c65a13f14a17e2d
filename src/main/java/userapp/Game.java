/*
 * Runs the game as a set of screens held in screen: keyPressed turns a phone key code into the
 * current screen's action, tick moves the world only on SCREEN_GAME and the menu otherwise, and
 * paint draws the map or the menu. main loads a level into the static World and opens a window
 * over a 128 by 160 image. A Swing timer in main then calls tick and paint every TICK_TIME
 * milliseconds, and phoneKey turns AWT keys into phone codes. The units array is filled by
 * listUnits when the unit list or status opens, and keyPressed and paint both read it; it stays
 * current because the world doesn't tick while those screens show.
 */
package userapp;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.Timer;

import portinglib.Double;
import portinglib.StringTable;

/**
 * The start: a window of the phone's screen, about 20 ticks a second, the phone's key codes and
 * the screens (splash, main menu, map, unit list, status, exit question).
 */
public final class Game {
	static final int SCREEN_SPLASH = 0;
	static final int SCREEN_MAIN = 1;
	static final int SCREEN_GAME = 2;
	static final int SCREEN_UNITS = 3;
	static final int SCREEN_STATUS = 4;
	static final int SCREEN_EXIT = 5;

	/**
	 * Milliseconds a tick.
	 */
	static final int TICK_TIME = 50;

	/**
	 * Kept so New game can load the same bytes again; main has already loaded them once.
	 */
	private final byte[] level;
	private final Menu menu = new Menu();
	int screen;

	/**
	 * A game runs: Continue and Status are enabled.
	 */
	boolean playing = false;
	/**
	 * Set by answering yes to the exit question; the timer in main exits when it sees it.
	 */
	boolean quit = false;

	/**
	 * Held arrows as nudgeScroll's bits: 1 up, 2 down, 4 left, 8 right.
	 */
	private int heldArrows = 0;

	/**
	 * The sprite index of each line of the unit list or status.
	 */
	private final int[] units = new int[World.sprites.length];
	private int unitCount;

	/**
	 * Starts on the splash, which the menu shows in pause style until it times out; tick then
	 * moves to the main menu.
	 */
	Game(byte[] level) {
		this.level = level;
		this.screen = SCREEN_SPLASH;
		this.menu.setup(0, Menu.STYLE_PAUSE);
		this.menu.setPosition(591, 0);
		this.menu.show();
	}

	private void showMenu(int screen, int maxItems, int type) {
		this.screen = screen;
		this.menu.setup(maxItems, type);
		this.menu.show();
	}

	private void showMain() {
		showMenu(SCREEN_MAIN, 4, Menu.STYLE_NONE);
		// Continue, New game, Status, Exit
		for (int i = 0; i < 4; i++) {
			this.menu.addItemFromResource(i);
		}
		this.menu.setItemEnabled(0, this.playing);
		this.menu.setItemEnabled(2, this.playing);
		this.menu.setSelectedIndex(this.playing ? 0 : 1);
	}

	/**
	 * Lists the live units; none: false.
	 */
	private boolean listUnits() {
		// Doors (kind 0) and empty slots are left out, so line i of the list is sprite units[i],
		// not sprite i.
		this.unitCount = 0;
		for (int i = 0; i < World.sprites.length; i++) {
			if (World.sprites[i] != null && World.sprites[i].kind != 0) {
				this.units[this.unitCount++] = i;
			}
		}
		return this.unitCount > 0;
	}

	private void showUnits() {
		// With no live units the screen stays on the map and the soft key does nothing.
		if (listUnits()) {
			showMenu(SCREEN_UNITS, this.unitCount, Menu.STYLE_LIST);
			for (int i = 0; i < this.unitCount; i++) {
				// Unit names stand at 10 + type
				this.menu.addItemFromResource(10 + World.sprites[this.units[i]].kind);
			}
		}
	}

	private void showStatus() {
		listUnits();
		showMenu(SCREEN_STATUS, 0, Menu.STYLE_TEXT);
		// A line a unit, and a blank one under it for its health bar
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < this.unitCount; i++) {
			text.append(StringTable.get(10 + World.sprites[this.units[i]].kind)).append("\n\n");
		}
		this.menu.setTitle(text.toString());
		this.menu.setHintResource(5);
	}

	/**
	 * A key as the phone's code: arrows -1 up, -2 down, -3 left, -4 right; -5 fire; -6 and -7
	 * the soft keys; digits 48..57.
	 */
	void keyPressed(int key) {
		switch (this.screen) {
			case SCREEN_MAIN :
				if (key == -5 || key == -6) {
					switch (this.menu.getSelectedIndex()) {
						case 0 :
							// Continue returns to the world as it was, since the world only ticks
							// on SCREEN_GAME.
							this.screen = SCREEN_GAME;
							break;
						case 1 :
							// Reloading resets the sprites, effects, markers and selection.
							World.loadLevel(this.level);
							this.playing = true;
							this.screen = SCREEN_GAME;
							break;
						case 2 :
							showStatus();
							break;
						default :
							showMenu(SCREEN_EXIT, 0, Menu.STYLE_OPTIONS);
							// The exit question
							this.menu.setTitleResource(4);
							break;
					}
				} else {
					this.menu.handleKey(key);
				}
				break;
			case SCREEN_GAME :
				if (key <= -1 && key >= -4) {
					// Arrow -1..-4 becomes bit 0..3; for example right, -4, sets 1 << 3 = 8 until
					// keyReleased clears it.
					this.heldArrows |= 1 << (-key - 1);
				} else if (key == -5) {
					// The order goes to the world point under the centre cursor, read back from
					// MapView.probeCoords.
					MapView.toWorld(World.getScreenWidth() / 2, World.getScreenHeight() / 2);
					World.order(MapView.probeCoords[0], MapView.probeCoords[1]);
				} else if (key == -6) {
					showUnits();
				} else if (key == -7) {
					showMain();
				}
				break;
			case SCREEN_UNITS :
				if (key == -5 || key == -6) {
					World.selected = this.units[this.menu.getSelectedIndex()];
					Sprite unit = World.getSelectedSprite();
					MapView.setPendingScroll(unit.getX(), unit.getY());
					this.screen = SCREEN_GAME;
				} else if (key == -7) {
					this.screen = SCREEN_GAME;
				} else {
					this.menu.handleKey(key);
				}
				break;
			case SCREEN_STATUS :
				if (key == -7) {
					showMain();
				} else {
					this.menu.handleKey(key);
				}
				break;
			case SCREEN_EXIT :
				if (key == -6) {
					this.quit = true;
				} else if (key == -7) {
					showMain();
				}
				break;
		}
	}

	void keyReleased(int key) {
		if (key <= -1 && key >= -4) {
			// Cleared on every screen, so an arrow released on a menu doesn't stay held once the
			// map is back.
			this.heldArrows &= ~(1 << (-key - 1));
		}
		this.menu.releaseKey(key);
	}

	void tick(int ms) {
		if (this.screen == SCREEN_GAME) {
			if (this.heldArrows != 0) {
				// While arrows are held the view moves by them and the pending scroll is kept on
				// the new centre; with none held applyPendingScroll runs, for example after a unit
				// is picked from the list.
				MapView.nudgeScroll(this.heldArrows, ms);
				MapView.toWorld(World.getScreenWidth() / 2, World.getScreenHeight() / 2);
				MapView.setPendingScroll(MapView.probeCoords[0], MapView.probeCoords[1]);
			} else {
				MapView.applyPendingScroll(ms);
			}
			World.tick(ms);
		} else {
			this.menu.tick(ms);
			if (this.screen == SCREEN_SPLASH && this.menu.isTimedOut()) {
				showMain();
			}
		}
	}

	void paint(Double g) {
		int w = World.getScreenWidth();
		int h = World.getScreenHeight();
		g.setClip(0, 0, w, h);
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		if (this.screen == SCREEN_GAME) {
			MapView.render(g);
			g.setClip(0, 0, w, h);
			// The cursor, where fire gives its order
			g.setColor(0xFFFFFF);
			// A 7-pixel cross at the screen centre, (64, 80) here.
			g.drawLine(w / 2 - 3, h / 2, w / 2 + 3, h / 2);
			g.drawLine(w / 2, h / 2 - 3, w / 2, h / 2 + 3);
			return;
		}
		this.menu.paint(g);
		if (this.screen == SCREEN_STATUS) {
			// Bars go on the odd lines showStatus left blank; each size is a health percentage,
			// e.g. 70 of 90 gives 7000 / 90 = 77.
			int[] lines = new int[this.unitCount];
			int[] sizes = new int[this.unitCount];
			for (int i = 0; i < this.unitCount; i++) {
				Sprite unit = World.sprites[this.units[i]];
				lines[i] = 2 * i + 1;
				sizes[i] = unit.health * 100 / World.maxHealth[unit.kind];
			}
			this.menu.drawBars(g, this.unitCount, lines, sizes);
		}
	}

	/**
	 * The phone's code of an AWT key, or 0.
	 */
	static int phoneKey(int keyCode) {
		// Enter is fire and F1 and F2 the soft keys; VK_0..VK_9 equal '0'..'9', so digits keep
		// their code, and anything else becomes 0.
		switch (keyCode) {
			case KeyEvent.VK_UP :
				return -1;
			case KeyEvent.VK_DOWN :
				return -2;
			case KeyEvent.VK_LEFT :
				return -3;
			case KeyEvent.VK_RIGHT :
				return -4;
			case KeyEvent.VK_ENTER :
				return -5;
			case KeyEvent.VK_F1 :
				return -6;
			case KeyEvent.VK_F2 :
				return -7;
		}
		return keyCode >= KeyEvent.VK_0 && keyCode <= KeyEvent.VK_9 ? keyCode : 0;
	}

	/**
	 * Plays the level file named in args[0], else the bundled /level.map.
	 */
	public static void main(String[] args) throws IOException {
		byte[] level;
		if (args.length > 0) {
			level = Files.readAllBytes(Paths.get(args[0]));
		} else {
			try (InputStream in = Game.class.getResourceAsStream("/level.map")) {
				level = in.readAllBytes();
			}
		}
		// Loaded here first so a bad file is caught before the window opens; the Game keeps the
		// bytes for New game.
		if (!World.loadLevel(level)) {
			System.err.println("Not a level file: " + (args.length > 0 ? args[0] : "/level.map"));
			System.exit(1);
		}
		final Game game = new Game(level);
		final BufferedImage screen = new BufferedImage(World.getScreenWidth(), World.getScreenHeight(),
				BufferedImage.TYPE_INT_RGB);
		final Canvas canvas = new Canvas() {
			public void paint(Graphics g) {
				g.drawImage(screen, 0, 0, null);
			}

			// AWT's default update clears the canvas before paint; drawing the whole image
			// straight over it skips that clear and its flicker.
			public void update(Graphics g) {
				paint(g);
			}
		};
		canvas.setPreferredSize(new Dimension(screen.getWidth(), screen.getHeight()));
		// Keeps keys such as Tab from moving focus, so they reach the key listener.
		canvas.setFocusTraversalKeysEnabled(false);
		canvas.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				game.keyPressed(phoneKey(e.getKeyCode()));
			}

			public void keyReleased(KeyEvent e) {
				game.keyReleased(phoneKey(e.getKeyCode()));
			}
		});
		Frame frame = new Frame(JarManifest.JAR_BASE_NAME);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		frame.add(canvas);
		frame.setResizable(false);
		frame.pack();
		frame.setVisible(true);
		canvas.requestFocus();
		// Ticks, keys and painting all run on the event thread
		new Timer(TICK_TIME, e -> {
			// Each tick counts as TICK_TIME, not the time that really passed; quit is checked
			// before drawing, so no frame follows the yes answer.
			game.tick(TICK_TIME);
			if (game.quit) {
				System.exit(0);
			}
			Graphics g = screen.getGraphics();
			game.paint(new Double(g));
			g.dispose();
			canvas.repaint();
		}).start();
	}
}
