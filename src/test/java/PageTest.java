/*
 * Tests drive the shared page with key presses and read the result from the canvas's off-screen
 * buffer through Started. All tests share one Main and one PageCanvas in the JVM, so the @Before
 * method returns the page to the top with no link selected before each test. That way the order in
 * which tests run does not change their result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The page after the splash, driven by its keys. */
public class PageTest {

	private Main main;
	private PageCanvas page;

	@Before
	public void toTheTop() throws Exception {
		this.main = Started.main();
		this.page = this.main.page;
		// Each UP adds 20 to startY and is capped at 0. For example, -45 becomes -25, then -5,
		// then 0, and the loop ends.
		while (this.page.text.startY < 0) {
			press(Canvas.UP);
		}
		// LEFT lowers selectedLink by one, and 0 means that no link is selected.
		while (this.page.text.selectedLink > 0) {
			press(Canvas.LEFT);
		}
	}

	private void press(int gameAction) {
		// keyPressed turns the code back into a game action with getGameAction, so this takes the
		// same path as a real key.
		this.page.keyPressed(this.page.getKeyCode(gameAction));
	}

	private void toTheEnd() {
		// y starts at 1, which startY never takes because startY is never above 0, so at least one
		// DOWN is pressed. The loop ends after the first DOWN that leaves startY where it was.
		for (int y = 1; y != this.page.text.startY; ) {
			y = this.page.text.startY;
			press(Canvas.DOWN);
		}
	}

	private int pixel(int x, int y) throws Exception {
		// The buffer is row by row, so (x, y) is at y × width + x.
		return Started.pixels(this.page)[y * this.main.screenWidth + x];
	}

	/** Whether any pixel in the rows from fromY up to toY is black. */
	private boolean black(int fromY, int toY) throws Exception {
		int[] screen = Started.pixels(this.page);
		// toY is exclusive. Started.pixels has removed the alpha, so black is exactly 0.
		for (int i = fromY * this.main.screenWidth; i < toY * this.main.screenWidth; i++) {
			if (screen[i] == 0) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void pageIsLaidOutAndDrawn() throws Exception {
		// lines is private, so it is read by reflection. A page taller than the screen is what
		// gives the scroll tests room to move.
		assertTrue(((Vector) Started.field(this.page.text, "lines")).size() > 30);
		assertTrue(this.page.text.totalHeight > this.main.screenHeight);
		assertTrue(black(10, 30));
	}

	@Test
	public void scrollingStaysWithinThePage() throws Exception {
		// At the top, UP stays at 0 because of the Math.min with 0.
		press(Canvas.UP);
		assertEquals(0, this.page.text.startY);
		toTheEnd();
		int lowest = this.page.text.startY;
		assertTrue(lowest < 0);
		// At the lowest offset, DOWN is held there by the Math.max with lowest.
		press(Canvas.DOWN);
		assertEquals(lowest, this.page.text.startY);
		// The last line, below the download link and the 20 px left for it, is on the screen.
		assertTrue(black(this.page.text.linkY[2] + 30, this.main.screenHeight));
	}

	@Test
	public void linksAreSelectedInPageOrderAndFireRequestsTheUrl() throws Exception {
		// An array, so the anonymous listener can store the text it receives.
		final String[] request = new String[1];
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				request[0] = text;
			}
		});
		toTheEnd();
		// Four presses, but RIGHT stops at linkCount, which is 3 here, as the assertion checks.
		press(Canvas.RIGHT);
		press(Canvas.RIGHT);
		press(Canvas.RIGHT);
		press(Canvas.RIGHT);
		assertEquals(3, this.page.text.selectedLink);
		// The download link, third in the page, is drawn in a red frame when selected.
		assertEquals(0xFF0000, pixel(this.page.text.linkX[2], this.page.text.linkY[2]));
		press(Canvas.LEFT);
		// With selection 2, link index 2 is not selected and is framed in LINK_COLOR.
		assertEquals(0x0000FF, pixel(this.page.text.linkX[2], this.page.text.linkY[2]));
		press(Canvas.FIRE);
		// Waits up to 100 × 10 ms for the listener before asserting.
		for (int i = 0; i < 100 && request[0] == null; i++) {
			Thread.sleep(10);
		}
		assertTrue(request[0], request[0].endsWith(" http://example.com/second"));
	}

	@Test
	public void imageSitsInItsOwnRows() throws Exception {
		toTheEnd();
		// The same formula PageCanvas.draw uses: a 10 px margin plus the scroll offset plus the
		// image's y in the page.
		int top = 10 + this.page.text.startY + this.page.text.imageY[0];
		assertEquals(0xFF8000, pixel(10, top));
		// Corners at (10, top) and (49, top + 29) fix the image at 40 × 30 px.
		assertEquals(0xFF8000, pixel(49, top + 29));
		// Nothing but the image is drawn in its rows.
		int[] screen = Started.pixels(this.page);
		for (int i = top * this.main.screenWidth; i < (top + 30) * this.main.screenWidth; i++) {
			int x = i % this.main.screenWidth;
			// && binds tighter than ||, so each pixel must be white, or be image colour within x
			// 10 to 49.
			assertTrue(x + "," + i, screen[i] == 0xFFFFFF || screen[i] == 0xFF8000 && x >= 10 && x < 50);
		}
	}
}
