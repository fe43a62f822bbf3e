/*
 * Checks, on the shared Main, that the splash loaded the page text and handed over to the page,
 * and how the splash draws its background and bar.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The start: the splash loads the resources, fills its bar and hands over to the page. */
public class StartTest {

	@Test
	public void splashLoadsResourcesAndHandsOverToThePage() throws Exception {
		Main main = Started.main();
		assertSame(main.page, Display.getDisplay(main).getCurrent());
		// running is private, so it is read by reflection; false means the splash was stopped at
		// handover.
		assertFalse(((Boolean) Started.field(main.splash, "running")).booleanValue());
		assertTrue(main.pageText.startsWith("[c[size=3]"));
		// The page was laid out from the text that the splash had loaded.
		assertEquals("http://example.com/first", main.page.text.linkUrls[0]);

		SplashCanvas splash = main.splash;
		// startApp runs again as after a pause and must keep the same splash.
		main.startApp();
		assertSame(splash, main.splash);
	}

	@Test
	public void splashScalesTheBackgroundToTheScreenHeightAndFillsTheBar() throws Exception {
		Main main = Started.main();
		Image background = (Image) Started.field(main.splash, "splashImage");
		assertEquals(main.screenHeight, background.getHeight());
		// The width keeps a 120:160 ratio to the height. A 220 px screen gives 165, and with a
		// width of 176, left is (176 - 165) / 2 = 5.
		assertEquals(120 * main.screenHeight / 160, background.getWidth());

		int[] screen = Started.pixels(main.splash);
		int left = (main.screenWidth - background.getWidth()) / 2;
		int barY = main.screenHeight * 237 / 320;
		// The column just left of the background is still white.
		assertEquals(0xFFFFFF, screen[10 * main.screenWidth + left - 1]);
		assertEquals(0xCCE0FF, screen[10 * main.screenWidth + left]);
		assertEquals(0x000000, screen[barY * main.screenWidth + 20]);
		assertEquals(0x00A000, screen[(barY + 7) * main.screenWidth + main.screenWidth - 40]);
	}
}
