/*
 * Drives one on-screen menu whose type makes it a selectable list, an options list, a scrolling
 * block of wrapped text or a pause image. setup resets it and sizes the item arrays and soft-key
 * labels, then setTitle, addItem and the hint setters fill it, and show rewinds the scroll.
 * handleKey and releaseKey move the selection or set held flags, which tick turns into 6-pixel
 * scroll steps. paint draws everything from these fields. wrapText splits the text into
 * wrappedLines, whose count and lineHeight bound scrollPos through scrollMax, and many mutators
 * set World.dirty.
 */
package userapp;

import java.util.Vector;

import portinglib.Renderer;
import portinglib.StringTable;

final class Menu {
	public static final int STYLE_NONE = 0;
	public static final int STYLE_LIST = 1;
	public static final int STYLE_TEXT = 2;
	public static final int STYLE_OPTIONS = 3;
	public static final int STYLE_PAUSE = 4;
	public static final int STYLE_COMPACT = 1;
	private static int idleTicks = 0;
	private String[] wrappedLines = null;
	int type = 0;
	String[] items = null;
	/**
	 * Bit 1 marks an item disabled: selection skips it and it is drawn in font 4. setup's fresh
	 * array starts every item enabled.
	 */
	int[] itemFlags = null;
	String leftLabel;
	String rightLabel;
	int itemCount = 0;
	int selectedIndex = 0;
	int maxItems = 0;
	/**
	 * In pause style paint uses posX as the image to draw and posY as the fill colour, both set by
	 * setPosition.
	 */
	int posX = -1;
	int posY = 0;
	/**
	 * Counts down by elapsed time only in pause style, and isTimedOut is true once it drops below
	 * zero. Neither reset nor show restores it.
	 */
	int timer = 2000;
	private String text = null;
	String hint = null;
	int lineHeight;
	/**
	 * Holds the total number of wrapped lines from layoutText.
	 */
	private int visibleLines;
	/**
	 * Pixel offset of the text, kept within 0..scrollMax by tick.
	 */
	int scrollPos;
	int scrollMax;
	int padding;
	boolean upHeld;
	boolean downHeld;

	/**
	 * Labels come from string table entries: options get 48 and 49, text only a right label 51,
	 * and other styles 50 and 51. layoutText finds text null after reset, so it only marks the
	 * screen dirty; a later setTitle does the wrapping.
	 */
	void setup(int maxItems, int type) {
		World.dirty = true;

		this.reset();
		this.type = type;
		this.maxItems = maxItems;
		this.items = new String[this.maxItems];
		this.itemFlags = new int[this.maxItems];

		// set labels
		if (type == STYLE_OPTIONS) {
			setSoftKeyLabel(48, true);
			setSoftKeyLabel(49, false);
		} else if (type == STYLE_TEXT)
			setSoftKeyLabel(51, false);
		else {
			setSoftKeyLabel(50, true);
			setSoftKeyLabel(51, false);
		}

		this.padding = 2;

		// init text
		layoutText();
	}

	/**
	 * Returns content and style to STYLE_NONE, but leaves hint, timer, padding, position and
	 * scroll fields as they were.
	 */
	void reset() {
		this.wrappedLines = null;

		// free text
		if (this.text != null) {
			this.text = null;
		}

		// free items
		if (this.items != null) {
			for (int j = 0; j < this.maxItems; j++) {
				if (this.items[j] != null) {
					this.items[j] = null;
				}
			}
			this.items = null;
		}

		this.itemFlags = null;
		this.leftLabel = null;
		this.rightLabel = null;

		this.type = STYLE_NONE;
		this.maxItems = 0;
		this.itemCount = 0;
		this.selectedIndex = 0;
	}

	void tick(int elapsedTime) {
		// Up wins when both keys are held. Each tick moves 6 px whatever the elapsed time, clamped
		// to 0..scrollMax.
		if (this.upHeld) {
			this.scrollPos -= 6;
			if (this.scrollPos < 0) {
				this.scrollPos = 0;
			}
		} else if (this.downHeld && (this.scrollMax > 0)) {
			this.scrollPos += 6;
			if (this.scrollPos > this.scrollMax) {
				this.scrollPos = this.scrollMax;
			}
		}
		if (this.type == STYLE_PAUSE)
			this.timer -= elapsedTime;
	}

	/**
	 * Greedy word wrap by pixel width. Words join with one space while they fit, a newline forces
	 * a break, and a word too wide for an empty line is cut at the width. With 5-px letters,
	 * spacing 1 and maxWidth 20, "abc de" gives "abc" and "de", since the space and d would bring
	 * the line to 29.
	 */
	public static String[] wrapText(String theString, int maxWidth, int fontIndex) {
		World.dirty = true;
		Vector result = new Vector();
		int pos = 0;
		String line = "";
		String word = "";

		int totalX = 0;
		int wordX = 0;
		int spaceWidth = Renderer.charWidth(fontIndex, ' ')
																															+ Renderer.charSpacing(fontIndex);
		// word and wordX outlive each pass, so a word interrupted by the width check starts the
		// next line. Spacing is added before every character of a line except its first.
		do {
			line = "";
			totalX = 0;
			boolean firstChar = true;
			while (pos <= theString.length()) {

				// get next character, a space past the end
				char c = (pos == theString.length()) ? ' '
																																		: theString.charAt(pos);
				// Reading one position past the end as a space flushes the last word. As a result,
				// a trailing newline adds no empty line and an empty string yields one empty line.
				if ((c == '\n') || (c == ' ')) {
					if (word.length() != 0) {
						if (line.length() != 0) {
							line += " ";
							totalX += spaceWidth;
						}
						line += word;
						totalX += wordX;
					}
					wordX = 0;
					word = "";
					pos++;
					if (c == '\n')
						break;
				} else {

					int charSize = Renderer.charWidth(fontIndex, c);
					if (!firstChar)
						charSize += Renderer.charSpacing(fontIndex);
					else
						firstChar = false;

					// buffer too big?
					if (((totalX + ((totalX == 0) ? 0 : spaceWidth) + wordX) + charSize) > maxWidth) {

						// single word big enough to fill line?
						if (line.length() <= 0) {
							line += word;
							wordX = 0;
							word = "";
						}
						// With words already on the line, c is left unread so the unfinished word
						// starts the next line.
						break;
					}

					// add char to current word
					word += c;
					wordX += charSize;
					pos++;
				}
			}
			result.addElement(line);
		} while (pos < theString.length());
		String[] array = new String[result.size()];
		result.copyInto(array);
		return array;
	}

	/**
	 * Clears the box, then walks wrappedLines in lineHeight steps. It skips lines ending above
	 * topIndex and draws the rest, shifted up by topIndex, until y passes the bottom.
	 */
	private void drawList(Renderer g, int pX, int pY, int topIndex, int w, int h) {
		g.setClip(pX, pY, w, h);
		g.setColor(0);
		g.fillRect(pX, pY, w, h);
		int remaining = this.visibleLines;
		if (remaining != 0) {
			g.setFont(6);
			g.setColor(6332671);
			int y = 0;
			int i;

			// skip the lines above the scroll position
			for (i = 0; ((--remaining) >= 0)
																		&& (y + this.lineHeight < topIndex)
																		&& (i < this.visibleLines); i++, y += this.lineHeight) {
			}
			// The skip loop's condition decrements remaining once more as it exits; this undoes
			// that.
			remaining++;
			for (; ((--remaining) >= 0) && (y < topIndex + h)
																		&& (i < this.visibleLines); i++, y += this.lineHeight) {
				g.drawString(this.wrappedLines[i], pX, pY + (y - topIndex),
																															20);
			}
		}
	}

	void paint(Renderer g) {
		int headerIndex = -1;
		int dX = 0;
		int dY = 0;
		int x = 0;
		int y = 0;
		int screenWidth = World.getScreenWidth();
		int screenHeight = World.getScreenHeight();
		switch (this.type) {
			// list with header image
			case STYLE_NONE :
				headerIndex = 591;
				dX = Layout.HEADER_LIST_X;
				dY = Layout.HEADER_LIST_Y;
				break;

			// draw list
			case STYLE_LIST :
			case STYLE_OPTIONS :
				dX = Layout.LIST_X;
				dY = Layout.LIST_Y;
				break;

			// draw text
			case STYLE_TEXT :
				dX = Layout.TEXT_LIST_X;
				dY = Layout.TEXT_LIST_Y;
				break;

			// draw pause
			case STYLE_PAUSE :
				// Pause fills the screen with colour posY and centres image posX, then returns, so
				// no items, hint or labels are drawn.
				g.setRectMode(1);
				g.setFillColor(this.posY);
				g.drawRect(0, 0, World.getScreenWidth(),
														World.getScreenHeight());

				// draw content
				g
																		.drawImage(
																				this.posX,
																				x + screenWidth / 2,
																				y + screenHeight / 2,
																				3,
																				0);
				return;
		}

		// draw header image
		if (headerIndex != -1) {
			g.drawImage(headerIndex, screenWidth / 2, y + Layout.PANEL_MARGIN, 17,
																											0);
		}

		// draw TEXT and LIST
		if (((this.type == STYLE_LIST) || (this.type == STYLE_TEXT)
																|| (this.type == STYLE_OPTIONS))
																&& (this.text != null)) {
			// With padding 2 the box sits at (10, 37) and measures 110 by 92 px.
			int textX = x + 8 + this.padding;
			int textY = y + Layout.TITLE_Y + this.padding;
			int textWidth = Layout.TITLE_WIDTH - this.padding
																											* Layout.ROW_SPACING;
			int textHeight = Layout.TITLE_HEIGHT - this.padding
																											* Layout.ROW_SPACING;
			g.setClip(textX, textY, textWidth, textHeight);
			drawList(g, textX, textY, this.scrollPos, textWidth, textHeight);
			g.setClip(x, y, screenWidth, screenHeight);

			// draw scroll bar
			if (this.scrollMax > 0) {
				g.setColor(6332671);
				g.setFillColor(6332671);
				// The thumb's y runs from 36 at scrollPos 0 to 112 at scrollMax.
				g
																		.drawRect(
																				125,
																				36 + 76 * this.scrollPos
																						/ this.scrollMax,
																				2,
																				20);
			}
		}
		int itemX = x + dX;
		int itemY = y + dY;

		// draw items
		for (int i = 0; i < this.itemCount; i++) {

			// draw select box highlight
			if (i == this.selectedIndex) {
				g.setColor(12237498);
				g.setRectMode(2);
				g.drawRect(itemX + Layout.HIGHLIGHT_X
																								+ 17,
																						itemY
																								+ Layout.HIGHLIGHT_Y
																								+ 2,
																						Renderer
																								.stringWidth(
																										4,
																										this.items[i])
																								+ 6,
																						Renderer
																								.fontHeight(4)
																								+ 2);
			}
			if (i == this.selectedIndex) {
				g
																		.setColor(11596031);
			} else {
				g.setColor(21964);
			}

			// draw items
			if ((this.itemFlags[i] & 1) != 0)
				g.setFont(4);
			else
				g.setFont(5);
			g.drawString(this.items[i], itemX, itemY,
																													20);
			// Each later item shifts 4 px left and 10 px down.
			itemX += Layout.TEXT_OFFSET_X;
			itemY += Layout.LINE_SPACING;
		}
		// The hint is drawn only on text screens.
		if ((this.type == STYLE_TEXT) && (this.hint != null)) {
			g.setFont(5);
			g.drawString(this.hint, 5, 15, 20);
		}
		g.setFont(5);

		// draw labels
		if (this.leftLabel != null) {
			g
																		.drawString(
																				this.leftLabel,
																				x
																						+ 10,
																				y
																						+ screenHeight
																						- Layout.NO_OFFSET,
																				36);
		}
		if (this.rightLabel != null) {
			g
																		.drawString(
																				this.rightLabel,
																				x
																						+ (screenWidth - 10),
																				y
																						+ screenHeight
																						- Layout.NO_OFFSET,
																				40);
		}
	}

	/**
	 * Draws one bar per item on text line itemIndexes[i], filled to itemSizes[i] percent of 102 px
	 * (50 gives 51), then outlines four cells at 0, 25, 51 and 76. Bars follow the same scroll
	 * offset as drawList and appear from one line above the box to its bottom. The caller's clip
	 * is restored at the end.
	 */
	void drawBars(Renderer g, int numItems, int[] itemIndexes, int[] itemSizes) {
		int x = g.getClipX();
		int y = g.getClipY();
		int w = g.getClipWidth();
		int h = g.getClipHeight();
		int boxWidth = Layout.TITLE_WIDTH - this.padding
																									* Layout.ROW_SPACING;
		int boxX = x + 8 + this.padding;
		int boxY = y + Layout.TITLE_Y + this.padding;
		g.setClip(boxX, boxY, boxWidth, Layout.TITLE_HEIGHT - this.padding
																																				* Layout.ROW_SPACING);
		int maxWidth = 102;
		g.setRectMode(1);
		g.setFillColor(255 << 16 | 255 << 8 | 0);
		for (int i = 0; i < numItems; i++) {
			int barY = y + Layout.TITLE_Y + this.padding
					- this.scrollPos + itemIndexes[i] * this.lineHeight;
			if ((barY >= y + Layout.TITLE_Y + this.padding - this.lineHeight)
					&& (barY < y + Layout.TITLE_Y + Layout.TITLE_HEIGHT
																																							- this.padding)) {
				g
																		.drawRect(
																				boxX,
																				barY,
																				maxWidth
																						* itemSizes[i] / 100,
																				Layout.BAR_HEIGHT);
			}
		}
		g.setRectMode(1);
		g.setFillColor(255 << 16 | 255 << 8 | 0);
		for (int i = 0; i < numItems; i++) {
			int barY = y + Layout.TITLE_Y + this.padding
					- this.scrollPos + itemIndexes[i] * this.lineHeight;
			if ((barY >= y + Layout.TITLE_Y + this.padding - this.lineHeight)
					&& (barY < y + Layout.TITLE_Y + Layout.TITLE_HEIGHT
																																							- this.padding)) {
				g.setRectMode(2);
				g.setColor(255 << 16 | 255 << 8 | 255);
				g.drawRect(boxX, barY, maxWidth / 4, Layout.BAR_HEIGHT);
				g.drawRect(boxX + maxWidth / 4, barY, maxWidth
																																			/ 4, Layout.BAR_HEIGHT);
				g.drawRect(boxX + maxWidth / 2, barY, maxWidth
																																			/ 4, Layout.BAR_HEIGHT);
				g.drawRect(boxX + 3 * maxWidth / 4, barY, maxWidth
																																			/ 4, Layout.BAR_HEIGHT);
			}
		}
		g.setClip(x, y, w, h);
	}

	/**
	 * Keys -1 and 50 move up, and -2 and 56 move down. Text screens only set the held flag for
	 * tick, while lists move the selection with wrap-around, skipping flagged items. Options and
	 * pause break out and return false.
	 */
	boolean handleKey(int key) {

		// scroll up
		switch (key) {
			case -1 :
			case 50 :
				if (this.type == STYLE_TEXT) {
					this.upHeld = true;
				} else {
					if ((this.type != STYLE_OPTIONS)
																							&& (this.type != STYLE_PAUSE)) {
						do {
							this.selectedIndex--;
							if (this.selectedIndex < 0)
								this.selectedIndex = this.itemCount - 1;
						} while ((this.itemFlags[this.selectedIndex] & 1) != 0);
					} else
						break;
				}
				return true;

			// scroll down
			case -2 :
			case 56 :
				if (this.type == STYLE_TEXT) {
					this.downHeld = true;
				} else {
					if ((this.type != STYLE_OPTIONS)
																							&& (this.type != STYLE_PAUSE)) {
						do {
							this.selectedIndex++;
							if (this.selectedIndex >= this.itemCount)
								this.selectedIndex = 0;
						} while ((this.itemFlags[this.selectedIndex] & 1) != 0);
					} else
						break;
				}
				return true;
		}
		return false;
	}

	/**
	 * Reports these keys as handled in every style, though only text screens have held flags to
	 * clear.
	 */
	boolean releaseKey(int keyCode) {
		switch (keyCode) {
			case -1 :
			case 50 :
				if (this.type == STYLE_TEXT)
					this.upHeld = false;
				return true;
			case -2 :
			case 56 :
				if (this.type == STYLE_TEXT)
					this.downHeld = false;
				return true;
		}
		return false;
	}

	public void clearKeys() {
		this.upHeld = false;
		this.downHeld = false;
	}

	/**
	 * Rewinds the text to the top and drops held keys so scrolling does not carry over.
	 */
	void show() {
		World.dirty = true;

		idleTicks = 5;
		this.scrollPos = 0;
		this.upHeld = false;
		this.downHeld = false;
	}

	void hide() {
	}

	void setPosition(int pX, int pY) {
		this.posX = pX;
		this.posY = pY;
	}

	boolean isTimedOut() {
		return this.timer < 0;
	}

	boolean addItemFromResource(int index) {
		World.dirty = true;
		return addItem(StringTable.get(index));
	}

	/**
	 * Stores a copy of name; once maxItems are added, further calls return false.
	 */
	boolean addItem(String name) {
		if (this.itemCount < this.maxItems) {
			this.items[this.itemCount] = new String(name);
			this.itemCount += 1;
			return true;
		}
		return false;
	}

	void setTitleResource(int index) {
		World.dirty = true;
		setTitle(StringTable.get(index));
	}

	void setTitle(String title) {
		if (this.text != null)
			this.text = null;
		this.text = title;
		layoutText();
	}

	void setHintResource(int index) {
		World.dirty = true;
		this.hint = StringTable.get(index);
	}

	/**
	 * A negative index clears the label; otherwise the label becomes that string table entry.
	 */
	void setSoftKeyLabel(int index, boolean leftKey) {
		String newLabel = null;
		if (leftKey)
			this.leftLabel = null;
		else
			this.rightLabel = null;
		if (index >= 0) {
			World.dirty = true;
			String resName = StringTable.get(index);
			newLabel = new String(resName);
		}
		if (leftKey)
			this.leftLabel = newLabel;
		else
			this.rightLabel = newLabel;
	}

	int getSelectedIndex() {
		return this.selectedIndex;
	}

	int getItemCount() {
		return this.itemCount;
	}

	/**
	 * Indexes outside 0..itemCount-1 are ignored.
	 */
	void setItemEnabled(int index, boolean enabled) {
		if ((index >= 0) && (index < this.itemCount)) {
			if (enabled)
				this.itemFlags[index] &= ~1;
			else
				this.itemFlags[index] |= 1;
		}
	}

	final String getItem(int index) {
		return this.items[index];
	}

	/**
	 * Clamps against maxItems, not itemCount, so an index past the added items is accepted.
	 */
	public void setSelectedIndex(int index) {
		if (index >= this.maxItems)
			index = this.maxItems - 1;
		if (index < 0)
			index = 0;
		this.selectedIndex = index;
	}

	/**
	 * Wraps text to 114 - 2 * padding px and sets scrollMax to how far the lines overflow the
	 * 96-px box. For example, 10 lines of 12 px with padding 2 give 4 + 120 - 96 = 28, and text
	 * that fits gives 0.
	 */
	void layoutText() {
		World.dirty = true;

		if (this.text == null) {
			return;
		}

		this.lineHeight = (Renderer.fontHeight(5) + 2);

		int maxWidth = Layout.TITLE_WIDTH - 2
																							* this.padding;
		this.wrappedLines = wrapText(this.text, maxWidth, 6);
		this.visibleLines = this.wrappedLines.length;
		this.scrollMax = (2 * this.padding + this.visibleLines
				* this.lineHeight - Layout.TITLE_HEIGHT);
		if (this.scrollMax < 0)
			this.scrollMax = 0;
	}
}
