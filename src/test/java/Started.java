import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts Main once per test JVM, as MicroEmulator starts it with no window. */
final class Started {

	private static Main main = null;

	/**
	 * synchronized, so the emulator is started only once even when tests run in parallel.
	 */
	static synchronized Main main() throws Exception {
		if (main == null) {
			// Runs the emulator with no window. The system class loader loads Main, so the cast
			// below works.
			Headless.main(new String[] {"--usesystemclassloader", "Main"});
			main = (Main) MIDletBridge.getCurrentMIDlet();
			// Waits up to 1000 × 10 ms for the splash to hand over to the page.
			for (int i = 0; i < 1000 && !(Display.getDisplay(main).getCurrent() instanceof PageCanvas); i++) {
				Thread.sleep(10);
			}
		}
		return main;
	}

	/** A field of an object, private ones too, looked up in its class and superclasses. */
	static Object field(Object owner, String name) throws Exception {
		// The loop ends either by returning the value or by throwing once Object has no such
		// field.
		for (Class c = owner.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException ex) {
				if (c.getSuperclass() == null) {
					throw ex;
				}
			}
		}
	}

	/** The RGB of every pixel of the canvas's off-screen buffer, row by row. */
	static int[] pixels(GameCanvas canvas) throws Exception {
		return pixels((Image) field(canvas, "offscreenBuffer"));
	}

	static int[] pixels(Image image) {
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < rgb.length; i++) {
			// Alpha is masked off, so colours compare as 0xRRGGBB.
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}
}
