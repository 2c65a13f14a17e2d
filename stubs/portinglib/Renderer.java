/*
 * Stand-in for the phone's porting library (portinglib), which no registry serves: a graphics
 * context over java.awt.Graphics with only the members the game calls. Fonts 4, 5 and 6 are small
 * AWT fonts, and every image frame is missing art: a blank 16 x 16 placeholder filled with a grey
 * tone taken from its frame number.
 */
package portinglib;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class Renderer {
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int RIGHT = 8;
	public static final int BOTTOM = 32;

	/**
	 * Side of every placeholder frame, in pixels.
	 */
	static final int FRAME_SIZE = 16;

	/**
	 * Fonts 4 (italic), 5 and 6 (smaller), by index less 4.
	 */
	private static final Font[] FONTS = {new Font(Font.SANS_SERIF, Font.ITALIC, 9),
			new Font(Font.SANS_SERIF, Font.PLAIN, 9), new Font(Font.SANS_SERIF, Font.PLAIN, 8)};

	/**
	 * Measures text for the static metrics, which have no screen of their own.
	 */
	private static final Graphics METRICS = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB)
			.getGraphics();

	protected final Graphics g;
	private Color color = Color.BLACK;
	private Color fillColor = Color.BLACK;
	private int rectMode = 1;

	public Renderer(Graphics g) {
		this.g = g;
	}

	private static FontMetrics metrics(int font) {
		return METRICS.getFontMetrics(FONTS[font - 4]);
	}

	public static int charWidth(int font, char c) {
		return metrics(font).charWidth(c);
	}

	/**
	 * AWT advances already hold the gap between characters.
	 */
	public static int charSpacing(int font) {
		return 0;
	}

	public static int stringWidth(int font, String s) {
		return metrics(font).stringWidth(s);
	}

	public static int fontHeight(int font) {
		return metrics(font).getHeight();
	}

	/**
	 * How far an anchor moves a box of the given size back from its point along one axis.
	 */
	private static int anchorShift(int anchor, int size, int centre, int far) {
		return (anchor & centre) != 0 ? size / 2 : (anchor & far) != 0 ? size : 0;
	}

	public void setColor(int rgb) {
		this.color = new Color(rgb);
	}

	public void setFillColor(int rgb) {
		this.fillColor = new Color(rgb);
	}

	/**
	 * 1: drawRect fills with the fill colour; 2: it outlines with the colour.
	 */
	public void setRectMode(int mode) {
		this.rectMode = mode;
	}

	public void drawRect(int x, int y, int w, int h) {
		if (this.rectMode == 1) {
			this.g.setColor(this.fillColor);
			this.g.fillRect(x, y, w, h);
		} else {
			this.g.setColor(this.color);
			this.g.drawRect(x, y, w - 1, h - 1);
		}
	}

	public void fillRect(int x, int y, int w, int h) {
		this.g.setColor(this.color);
		this.g.fillRect(x, y, w, h);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		this.g.setColor(this.color);
		this.g.drawLine(x1, y1, x2, y2);
	}

	public void setFont(int index) {
		this.g.setFont(FONTS[index - 4]);
	}

	public void drawString(String s, int x, int y, int anchor) {
		FontMetrics m = this.g.getFontMetrics();
		this.g.setColor(this.color);
		this.g.drawString(s, x - anchorShift(anchor, m.stringWidth(s), HCENTER, RIGHT),
				y + m.getAscent() - anchorShift(anchor, m.getAscent() + m.getDescent(), VCENTER, BOTTOM));
	}

	public void drawImage(int frame, int x, int y, int anchor, int transform) {
		int tone = 48 + frame * 37 % 192;
		this.g.setColor(new Color(tone, tone, tone));
		this.g.fillRect(x - anchorShift(anchor, FRAME_SIZE, HCENTER, RIGHT),
				y - anchorShift(anchor, FRAME_SIZE, VCENTER, BOTTOM), FRAME_SIZE, FRAME_SIZE);
	}

	public void setClip(int x, int y, int w, int h) {
		this.g.setClip(x, y, w, h);
	}

	private Rectangle clip() {
		return this.g.getClipBounds();
	}

	public int getClipX() {
		return clip().x;
	}

	public int getClipY() {
		return clip().y;
	}

	public int getClipWidth() {
		return clip().width;
	}

	public int getClipHeight() {
		return clip().height;
	}
}
