/*
 * Checks RichText on its own: each test lays out markup with a fresh RichText and draws into a
 * blank 176 × 220 image, not onto a canvas. The private lines Vector is read by reflection. Pixel
 * checks look for ink in bands of rows and columns, measured against the font heights and widths
 * that RichText starts from.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The layout and drawing rules of RichText, on a 176 x 220 image as on the default phone. */
public class RichTextTest {

	private static final int WIDTH = 176;

	private Image image;
	private Graphics graphics;
	private RichText text;

	@Before
	public void blankImage() throws Exception {
		Started.main();
		this.image = Image.createImage(WIDTH, 220);
		this.graphics = this.image.getGraphics();
		this.text = new RichText();
	}

	private Vector layout(String markup, int maxHeight) throws Exception {
		// Same arguments as PageCanvas uses: the width leaves 10 px margins, and the link colour
		// is 0x0000FF.
		this.text.layout(0, 0, WIDTH - 20, maxHeight, 0, 0, 0, 0, this.graphics, markup, false, 0x0000FF);
		return (Vector) Started.field(this.text, "lines");
	}

	/** The plain proportional font that RichText starts from, in the given size. */
	private static Font plain(int size) {
		return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
	}

	/** The leftmost and rightmost x of the non-white pixels in the rows from fromY to toY. */
	private int[] inkColumns(int fromY, int toY) {
		int[] screen = Started.pixels(this.image);
		// Starts at {WIDTH, -1}, so a band with no ink returns -1 as its right edge;
		// drawingStopsAtMaxHeight relies on that.
		int[] columns = {WIDTH, -1};
		for (int i = fromY * WIDTH; i < toY * WIDTH; i++) {
			if (screen[i] != 0xFFFFFF) {
				columns[0] = Math.min(columns[0], i % WIDTH);
				columns[1] = Math.max(columns[1], i % WIDTH);
			}
		}
		return columns;
	}

	@Test
	public void wrapsWithinTheWidthBreaksAtSlashNAndCutsLongWords() throws Exception {
		Font font = plain(Font.SIZE_SMALL);
		Vector lines = layout("one two three four five six seven eight nine ten eleven twelve /n next"
				+ " Pneumonoultramicroscopicsilicovolcanoconiosis-floccinaucinihilipilification end", 220);
		for (int i = 0; i < lines.size(); i++) {
			// Every line, cut pieces included, is narrower than the 156 px layout width.
			assertTrue(lines.elementAt(i).toString(), font.stringWidth(lines.elementAt(i).toString()) < WIDTH - 20);
		}
		// The line break marker stays at the start of the line that follows it.
		int next = lines.indexOf("/n next");
		assertTrue(next > 1);
		assertTrue(lines.elementAt(next - 1).toString().endsWith("twelve"));
		String cut = "";
		// Joining the pieces after the break gives back the long words and the word after them
		// unchanged. The size check shows they took more than one line.
		for (int i = next + 1; i < lines.size(); i++) {
			cut += lines.elementAt(i);
		}
		assertEquals("Pneumonoultramicroscopicsilicovolcanoconiosis-floccinaucinihilipilification end", cut);
		assertTrue(lines.size() > next + 2);
		// Every line, the pieces of the cut word too, counts in the height of the page.
		assertEquals(lines.size() * font.getHeight(), this.text.totalHeight);
	}

	@Test
	public void parsesLinksAndDownloadLinksInPageOrder() throws Exception {
		Vector lines = layout("[dl=get.zip]Get[/dl] /n [url=http://a/]First A[/url] /n [url=http://b/]B[/url]"
				+ " /n [dl=more.zip]More[/dl] end", 220);
		// Plain and download links share the same arrays, indexed in page order.
		assertArrayEquals(new String[] {"get.zip", "http://a/", "http://b/", "more.zip"},
				new String[] {this.text.linkUrls[0], this.text.linkUrls[1], this.text.linkUrls[2], this.text.linkUrls[3]});
		assertArrayEquals(new String[] {"Get", "First A", "B", "More"},
				new String[] {this.text.linkLabels[0], this.text.linkLabels[1], this.text.linkLabels[2], this.text.linkLabels[3]});
		assertTrue(this.text.linkIsDownload[0] && !this.text.linkIsDownload[1] && !this.text.linkIsDownload[2]
				&& this.text.linkIsDownload[3]);
		// As stored, a line that begins with a link reads "url", and "/n url" after a break.
		assertEquals("url", lines.elementAt(0));
		assertEquals("/n url", lines.elementAt(1));
	}

	@Test
	public void aLinkAmongWordsShowsItsLabelAndKeepsLaterLinksInStep() throws Exception {
		int h = plain(Font.SIZE_SMALL).getHeight();
		layout("see [url=http://a/]A[/url] here /n [url=http://b/]B[/url]", 220);
		// Selection counts from 1, so 2 selects the link at index 1.
		this.text.selectedLink = 2;
		this.text.draw();
		assertEquals(10, this.text.linkY[0]);
		// One px past the 10 px margin plus the width of "see ". If that width were 20, linkX[0]
		// would be 31.
		assertEquals(11 + plain(Font.SIZE_SMALL).stringWidth("see "), this.text.linkX[0]);
		assertEquals(10 + h, this.text.linkY[1]);
		int[] screen = Started.pixels(this.image);
		boolean red = false;
		// The second line's rows hold the selected link, which is drawn in red.
		for (int i = (10 + h) * WIDTH; i < (10 + 2 * h) * WIDTH; i++) {
			red |= screen[i] == 0xFF0000;
		}
		assertTrue(red);
	}

	@Test
	public void aMissingImageBlankLinesAndAClosingBreakDrawWithoutFailing() throws Exception {
		Vector lines = layout("a /n [img]missing.png[/img] /n b /n /n c /n", 220);
		this.text.draw();
		// Neither the missing image nor the blank lines add height beyond one small line each.
		assertEquals(lines.size() * plain(Font.SIZE_SMALL).getHeight(), this.text.totalHeight);
	}

	@Test
	public void colourAndSizeCodesApplyFromTheirLine() throws Exception {
		Font small = plain(Font.SIZE_SMALL);
		Font large = plain(Font.SIZE_LARGE);
		layout("plain /n [color=4]green /n [size=3]large /n after", 220);
		// The size code changes the height of its own line and of the lines after it: two small
		// lines plus two large ones.
		assertEquals(small.getHeight() * 2 + large.getHeight() * 2, this.text.totalHeight);
		// Red is set before draw, so the first line would show red if draw kept the incoming
		// colour. Black and no red show that draw starts from its own colour.
		this.graphics.setColor(0xFF0000);
		this.text.draw();
		int[] screen = Started.pixels(this.image);
		boolean black = false;
		boolean green = false;
		for (int i = 10 * WIDTH; i < (10 + small.getHeight()) * WIDTH; i++) {
			black |= screen[i] == 0;
			assertTrue(screen[i] != 0xFF0000);
		}
		for (int i = (10 + small.getHeight()) * WIDTH; i < (10 + 2 * small.getHeight()) * WIDTH; i++) {
			green |= screen[i] == 0x00FF00;
		}
		assertTrue(black && green);
	}

	@Test
	public void alignsLeftCentreAndRight() throws Exception {
		Font font = plain(Font.SIZE_SMALL);
		int h = font.getHeight();
		layout("[cAB /n [rAB /n [lAB", 220);
		this.text.draw();
		int width = font.stringWidth("AB");
		int[] centre = inkColumns(10, 10 + h);
		int[] right = inkColumns(10 + h, 10 + 2 * h);
		int[] left = inkColumns(10 + 2 * h, 10 + 3 * h);
		// Within 2 px, for the space that a glyph leaves beside it.
		assertEquals(10 + (WIDTH - 20 - width) / 2, centre[0], 2);
		// The rightmost ink ends at the last column inside the right margin, 165.
		assertEquals(WIDTH - 10 - 1, right[1], 2);
		// The same 1 px past the margin as linkX.
		assertEquals(11, left[0], 2);
	}

	@Test
	public void drawingStopsAtMaxHeight() throws Exception {
		int h = plain(Font.SIZE_SMALL).getHeight();
		// With maxHeight 2h, ink reaches the band from 10 + 2h to 10 + 3h, but nothing is drawn
		// below it.
		layout("a /n b /n c /n d /n e /n f /n g /n h /n i /n j", 2 * h);
		this.text.draw();
		assertTrue(inkColumns(10 + 2 * h, 10 + 3 * h)[1] >= 0);
		assertEquals(-1, inkColumns(10 + 3 * h, 220)[1]);
	}
}
