import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It shows the splash, which loads the resources while its bar grows, and then the
 * page (stage 1).
 */
public final class Main extends MIDlet {

	int screenWidth;
	int screenHeight;
	int subState;
	Image barMiddle;
	Image barEnd;
	Image barFill;
	String pageText;
	SplashCanvas splash = null;
	PageCanvas page = null;

	protected void startApp() {
		// startApp runs again after pauseApp; the splash is built only once.
		if (this.splash == null) {
			this.splash = new SplashCanvas(this);
			Display.getDisplay(this).setCurrent(this.splash);
			this.splash.start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		this.splash.stop();
	}

	/** Loads the bar images, which the splash draws before anything else. */
	void prepare() {
		// If an image fails to load, it and the images after it stay null.
		try {
			this.barMiddle = Image.createImage("/barMiddle.png");
			this.barEnd = Image.createImage("/barEnd.png");
			this.barFill = Image.createImage("/barFill.png");
		} catch (IOException ex) {
		}
	}

	/** Loads what stage 1 needs: the page text. */
	void loadResources() {
		InputStream in = getClass().getResourceAsStream("/page.txt");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			// Reads one byte at a time until read returns -1 at the end of the stream.
			for (int b = in.read(); b >= 0; b = in.read()) {
				bytes.write(b);
			}
			in.close();
			// All bytes are decoded at once, so a multi-byte UTF-8 character is never split.
			this.pageText = new String(bytes.toByteArray(), "UTF-8");
		} catch (IOException ex) {
		}
	}

	/** Stops the splash and shows the given stage; stage 1 is the page. */
	void changeEtap(int etap, int next) {
		// The splash stops for every stage, but only stage 1 changes the screen.
		this.splash.stop();
		if (etap == 1) {
			this.page = new PageCanvas(this, this.pageText);
			Display.getDisplay(this).setCurrent(this.page);
		}
	}
}
