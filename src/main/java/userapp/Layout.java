/*
 * Collects fixed pixel offsets and sizes that Menu reads when placing items, the scrolling text
 * box, bars and labels.
 */
package userapp;

/**
 * Menu's layout in pixels. Menu.paint puts the first item at HEADER_LIST_X/Y under the header
 * image, at LIST_X/Y in lists and options, and at TEXT_LIST_X/Y on text screens.
 */
final class Layout {

	public static final int PANEL_MARGIN = 4;

	public static final int HEADER_LIST_X = 37;

	public static final int HEADER_LIST_Y = 63;

	public static final int LIST_X = 27;

	public static final int LIST_Y = 80;

	public static final int TEXT_LIST_X = 12;

	public static final int TEXT_LIST_Y = 12;

	/**
	 * Each later item is drawn this many pixels further left.
	 */
	public static final int TEXT_OFFSET_X = -4;

	/**
	 * Vertical step between consecutive items.
	 */
	public static final int LINE_SPACING = 10;

	/**
	 * Menu also adds 17 and 2 to these, so the highlight box starts 3 px left of and 2 px above
	 * the text.
	 */
	public static final int HIGHLIGHT_X = -20;
	public static final int HIGHLIGHT_Y = -4;

	public static final int VISIBLE_ITEMS = 6;

	public static final int CURSOR_INSET = 8;

	/**
	 * Text box top, width and height before Menu subtracts padding times ROW_SPACING.
	 */
	public static final int TITLE_Y = 35;

	public static final int TITLE_WIDTH = 114;

	public static final int TITLE_HEIGHT = 96;

	public static final int TITLE_X = 26;

	public static final int SCROLL_X = 122;

	public static final int SCROLL_WIDTH = 125;

	public static final int PADDING = 20;

	public static final int SCROLL_HEIGHT = 2;

	public static final int SCROLL_TOP = 10;

	public static final int ORIGIN_X = 0;

	public static final int ORIGIN_Y = 5;

	public static final int BAR_GAP = 15;

	public static final int BAR_HEIGHT = 6;

	/**
	 * Multiplier on Menu.padding when shrinking the text box; padding 2 trims 4 px.
	 */
	public static final int ROW_SPACING = 2;

	public static final int SOFTKEY_RIGHT_X = 40;

	public static final int NO_OFFSET = 0;

	public static final int DIALOG_PAD_X = 20;

	public static final int DIALOG_PAD_Y = 20;

	public static final int DIALOG_HEIGHT = 70;
}
