import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

	public GameController controller;
	public final int width;
	public Image background;
	private final byte[][] cellRows;
	private final byte[] animData;
	private byte currentAnimIndex;
	public boolean initialized;
	private Graphics graphics;
	private int ballXPos;
	private Image logoImage;

	private void loadResources() {
		resetRally();
		initPlayer(0);
		initPlayer(1);
		initPlayer(2);
		initPlayer(3);
		initialized = true;
	}

	private void releaseResources() {
		onPause();
		logoImage = null;
		System.gc();
	}

	// Draws a checkered background of 5x5 cells, rows alternating between two colour pairs
	private void drawBackground(int i) {
		graphics.translate(-ballXPos, 0);
		graphics.setClip(-32, -50, 240, 320);
		for (int j = -50; j < 270; j += 5) {
			int p, k;
			if (j % 10 == 0) {
				k = 0xFF51B3;
				p = 0xFF81B3;
			} else {
				k = 0xFF81B3;
				p = 0xFFFFFF;
			}
			int l = -50, i1 = 220;
			for (int j1 = l; j1 < i1; j1 += 5) {
				// Java's % keeps the sign: -45 % 10 is -5, so negative columns alternate too.
				graphics.setColor(j1 % 10 != 0 ? p : k);
				graphics.fillRect(j1, j, 5, 5);
			}

		}
		// Translation is cumulative; this undoes the shift above, or later drawing stays offset by
		// ballXPos.
		graphics.translate(ballXPos, 0);
		// The earlier clip was set in shifted coordinates, so it is reapplied unshifted.
		graphics.setClip(-32, -50, 240, 320);
	}

}
