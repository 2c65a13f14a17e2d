/*
 * Stand-in for the phone's porting library (portinglib), which no registry serves: the same
 * graphics context as Renderer under the name the map view uses, with the members it calls.
 */
package portinglib;

import java.awt.Graphics;

public class Double extends Renderer {

	public Double(Graphics g) {
		super(g);
	}

	public void setDrawMode(int mode) {
		setRectMode(mode);
	}

	/**
	 * Intersects the clip with the rectangle.
	 */
	public void clipRect(int x, int y, int w, int h) {
		this.g.clipRect(x, y, w, h);
	}

	public void drawSprite(int frame, int x, int y, int anchor) {
		drawImage(frame, x, y, anchor, 0);
	}

	/**
	 * Every frame is a placeholder of one size.
	 */
	public static int getImageWidth(int frame) {
		return FRAME_SIZE;
	}

	public static int getImageHeight(int frame) {
		return FRAME_SIZE;
	}
}
