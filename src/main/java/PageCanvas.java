import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Stage 1: a page of RichText markup. UP and DOWN scroll it, LEFT and RIGHT select a link or
 * download link, and FIRE hands the selected link's URL to the MIDlet's platformRequest.
 */
public final class PageCanvas extends GameCanvas {

	private static final int LINK_COLOR = 0x0000FF;
	private static final int SCROLL_STEP = 20;

	private Main game = null;
	private Graphics graphics = null;
	RichText text = new RichText();
	private int linkCount = 0;
	private int pageHeight;

	public PageCanvas(Main game, String pageText) {
		// With false, game keys still reach keyPressed.
		super(false);
		this.game = game;
		setFullScreenMode(true);
		this.graphics = getGraphics();
		// RichText keeps 10 px margins on each side.
		this.text.layout(0, 0, game.screenWidth - 20, game.screenHeight, 0, 0, 0, 0,
				this.graphics, pageText, false, LINK_COLOR);
		// draw leaves 20 px more below each download link than layout counts in totalHeight.
		this.pageHeight = this.text.totalHeight;
		// The first null URL ends the links, so linkCount never passes linkUrls.length.
		while (this.linkCount < this.text.linkUrls.length
				&& this.text.linkUrls[this.linkCount] != null) {
			if (this.text.linkIsDownload[this.linkCount]) {
				this.pageHeight += 20;
			}
			this.linkCount++;
		}
		draw();
	}

	private void draw() {
		this.graphics.setColor(255, 255, 255);
		this.graphics.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
		// draw records the place of each link it reaches; the others are put below the screen.
		for (int i = 0; i < this.text.linkY.length; i++) {
			this.text.linkY[i] = this.game.screenHeight;
		}
		this.text.draw();
		// An image that could not be loaded stays null and is left out.
		for (int i = 0; i < this.text.imageCount; i++) {
			if (this.text.image[i] != null) {
				this.graphics.drawImage(this.text.image[i], 10,
						10 + this.text.startY + this.text.imageY[i], Graphics.TOP | Graphics.LEFT);
			}
		}
		// draw leaves the line of a download link empty; its label is drawn here in a frame.
		Font font = Font.getDefaultFont();
		this.graphics.setFont(font);
		for (int i = 0; i < this.linkCount; i++) {
			if (this.text.linkIsDownload[i]) {
				// selectedLink counts from 1, and 0 means no link is selected, so link i is
				// selected when selectedLink is i + 1.
				this.graphics.setColor(this.text.selectedLink == i + 1 ? 0xFF0000 : LINK_COLOR);
				this.graphics.drawRect(this.text.linkX[i], this.text.linkY[i],
						font.stringWidth(this.text.linkLabels[i]) + 4, font.getHeight() + 4);
				this.graphics.drawString(this.text.linkLabels[i], this.text.linkX[i] + 2,
						this.text.linkY[i] + 2, Graphics.TOP | Graphics.LEFT);
			}
		}
		flushGraphics();
	}

	protected void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		if (action == UP) {
			// startY is 0 at the top and negative when scrolled down. UP never takes it above 0.
			this.text.startY = Math.min(0, this.text.startY + SCROLL_STEP);
		} else if (action == DOWN) {
			// The end of the page stops at the bottom margin.
			int lowest = Math.min(0, this.game.screenHeight - 20 - this.pageHeight);
			// For example, a 220 px screen and a 500 px page give a lowest of -300. A page shorter
			// than the screen gives 0 and does not scroll.
			this.text.startY = Math.max(lowest, this.text.startY - SCROLL_STEP);
		} else if (action == LEFT && this.text.selectedLink > 0) {
			// selectedLink stays from 0 to linkCount.
			this.text.selectedLink--;
		} else if (action == RIGHT && this.text.selectedLink < this.linkCount) {
			this.text.selectedLink++;
		} else if (action == FIRE && this.text.selectedLink > 0) {
			try {
				// If the request fails, it is ignored and the page is just redrawn.
				this.game.platformRequest(this.text.linkUrls[this.text.selectedLink - 1]);
			} catch (ConnectionNotFoundException ex) {
			}
		}
		// Every key redraws, even one that changed nothing.
		draw();
	}
}
