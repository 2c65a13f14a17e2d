package userapp;

import portinglib.Renderer;

/**
 * Rows of image frames, numbered on from a first frame: row 0's frames, then row 1's, and so on.
 */
final class SpriteSheet {

	/**
	 * The first image frame, then each row's frame count.
	 */
	private final int[] table;

	SpriteSheet(int[] table) {
		this.table = table;
	}

	int getFrameCount(int row) {
		return this.table[row + 1];
	}

	/**
	 * Draws a frame of a row centred on (x, y).
	 */
	void draw(Renderer g, int x, int y, int row, int frame, int rotation) {
		// For {112, 2, 2, 3}, row 2 frame 1 is image 112 + 2 + 2 + 1 = 117. Callers keep frame
		// below getFrameCount(row).
		int image = this.table[0] + frame;
		for (int i = 0; i < row; i++) {
			image += this.table[i + 1];
		}
		g.drawImage(image, x, y, 3, rotation);
	}
}
