/*
 * Shows a splash image with a progress bar while the game's resources load. The constructor copies
 * the screen size into the game object, scales the background to the screen height and paints it
 * with an empty bar frame. start runs run on its own thread: each tick adds barStep columns of
 * fill, loads resources on the second tick and, once the bar is full, calls changeEtap(1, 2). stop
 * clears running to end the loop.
 */
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SplashCanvas extends GameCanvas implements Runnable {

	private static HttpConnection connection = null;

	private int counter = 0;
	private boolean ready = false;
	private Main game = null;
	private Graphics graphics = null;
	private volatile Thread thread = null;
	private int progress;
	private Image splashImage;
	private int keyCode;
	private volatile boolean running;
	private int rawWidth;
	private int scaledWidth;
	private int rawHeight;
	private int scaledHeight;
	private boolean loaded = false;
	private int barStep = 2;
	private int barY;


	private void loadBackground() {
    Image rawImage = null;
    this.game.prepare();
    try {
        rawImage = Image.createImage("/amb.png");
    } catch (IOException ex) {}
    this.rawWidth = rawImage.getWidth();
    this.rawHeight = rawImage.getHeight();
    // The width keeps the aspect ratio. Example: a 240 by 320 image on a 640-high screen gives 240
    // * 640 / 320 = 480.
    this.scaledWidth = (rawImage.getWidth() * this.game.screenHeight / rawImage.getHeight());
    this.scaledHeight = this.game.screenHeight;
    int[] srcPixels = new int[this.rawWidth * this.rawHeight];
    int[] dstPixels = new int[this.scaledWidth * this.scaledHeight];
    rawImage.getRGB(srcPixels, 0, this.rawWidth, 0, 0, this.rawWidth, this.rawHeight);
    // Nearest-neighbour scaling to the screen height
    for (int y = 0; y < this.scaledHeight; y++) {
        for (int x = 0; x < this.scaledWidth; x++) {
            // In that example both the source row and column indices are halved, so each source
            // pixel fills a 2 by 2 block.
            dstPixels[(y * this.scaledWidth + x)] = srcPixels[(y * this.rawHeight / this.scaledHeight * this.rawWidth + x * this.rawWidth / this.scaledWidth)];
        }
    }
    this.splashImage = Image.createRGBImage(dstPixels, this.scaledWidth, this.scaledHeight, true);
}

	public SplashCanvas(Main game) {
		super(true);

		this.game = game;
		
		setFullScreenMode(true);

		graphics = getGraphics();
		game.screenWidth = getWidth();
		game.screenHeight = getHeight();
		Calendar calendar = Calendar.getInstance();
		String dayMonthString = String.valueOf(calendar.get(Calendar.MONTH))
				+ String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));

		barY = game.screenHeight * 237 / 320;
		
		loadBackground();

		drawSplash();

		graphics.setColor(0, 0, 0);
	}

	private void drawSplash() {
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
		graphics.drawImage(splashImage, (game.screenWidth - splashImage.getWidth()) / 2, 0,
				0);
		for (int x = 20; x < game.screenWidth - 20; x++)
			graphics.drawImage(game.barMiddle, x, barY, 0);
		graphics.drawImage(game.barEnd, 20, barY, 0);
		graphics.drawImage(game.barEnd, game.screenWidth - 20, barY, 0);
	}

	public final void start() {
		thread = new Thread(this);
		running = true;
		thread.start();
	}

	public final void stop() {
		running = false;
		thread = null;
		System.gc();
	}

	public final void run() {
		while (this.running) {
			for (int k = 0; k < this.barStep; k++) {
				this.graphics.drawImage(this.game.barFill, 20 + 1 + this.progress * this.barStep + k, this.barY, 0);
			}
			this.progress += 1;
			if (this.progress == 2) {
				// Loading waits for the second tick, so the splash has already been flushed once;
				// this loop pauses while it runs.
				this.game.loadResources();
			}
			// Full when progress * barStep passes screenWidth - 40, the frame's inner length; for
			// example, width 240 and barStep 2 finish at progress 101.
			if (this.progress * this.barStep > this.game.screenWidth - 40) {
				this.game.subState = 0;
				this.game.changeEtap(1, 2);
			}
			this.keyCode = 0;

			flushGraphics();
			try {

				Thread.sleep(1L);
			} catch (InterruptedException ex) {
			}
		}
	}

	protected final void keyPressed(int keyCode) {
		this.keyCode = keyCode;
	}
}
