/*
 * Turns bracket-tagged text into wrapped, styled lines and paints them with MIDP graphics. layout
 * rewrites each tag into a two-character code and pulls links out into the link arrays, leaving a
 * "url" placeholder. It then word-wraps the text into the lines vector, tracking the font the
 * codes select, and loads images and reserves blank rows for them. draw walks those lines, replays
 * the codes to set font, alignment and colour, strips them, and paints text and link labels while
 * recording each link's position. layout must run before draw, because draw reads the lines,
 * baseFont, graphics and clip that layout sets up.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RichText {
	/**
	 * Set true only at the end of layout.
	 */
	boolean laidOut = false;
	private Font baseFont;
	private int fontSize;
	private int fontStyle;
	/**
	 * Top of the first line in draw; layout sets it to 0. A line is drawn only while cursorY +
	 * lineHeight is above zero, so a negative value hides the lines above the top.
	 */
	public int startY;
	/**
	 * Alignment code: 1 left, 2 centred, 3 right, as the textX branches in draw apply it.
	 */
	private int align;
	/**
	 * Height of the font current at the last wrap in layout; draw reads it for its visibility test
	 * but never updates it.
	 */
	private int lineHeight;
	private int fontFace;
	/**
	 * Running y of the next line, relative to marginY; both layout and draw advance it by one font
	 * height per line.
	 */
	private int cursorY;
	/**
	 * Left x of the text on the line being drawn, set from align and moved past the words that
	 * come before an inline link.
	 */
	int textX;
	private int matchIndex;
	private int marginX;
	private int marginY;
	private int endIndex;
	private int bracketIndex;
	/**
	 * Colour for link labels that are not selected.
	 */
	private int linkColor;
	/**
	 * Wrapped lines, still holding their codes; filled by layout, read by draw.
	 */
	private Vector lines;
	private String text;
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	private Graphics graphics;
	private int passIndex;
	/**
	 * Wrap width, and also the span used for centring and right alignment.
	 */
	private int maxWidth;
	/**
	 * draw stops after the line that takes cursorY past this value.
	 */
	int maxHeight;
	/**
	 * imageY, imagePaths and image are parallel, indexed by imageCount when each [img] line is
	 * met; each holds ten entries.
	 */
	int[] imageY = new int[10];
	private String[] imagePaths = new String[10];
	/**
	 * linkUrls and linkLabels are filled by layout in page order and hold ten entries, so a text
	 * can carry at most ten links.
	 */
	String[] linkUrls = new String[10];
	String[] linkLabels = new String[10];
	/**
	 * One-based: link count is highlighted when selectedLink equals count + 1, so 0 highlights
	 * none.
	 */
	int selectedLink = 0;
	/**
	 * Position each link label was last placed at, indexed like linkLabels; linkY already includes
	 * marginY.
	 */
	int[] linkX = new int[20];
	/**
	 * True for links that came from [dl tags, false for [url ones.
	 */
	boolean[] linkIsDownload = new boolean[20];
	int[] linkY = new int[20];
	/**
	 * Link cursor: layout uses it to fill the link arrays and then resets it; draw moves it
	 * forward once per "url" line, so it always points at the next link to place.
	 */
	int count = 0;
	Image[] image = new Image[10];
	int imageCount = 0;
	/**
	 * cursorY after the last line, which is the full laid-out height measured from startY 0.
	 */
	int totalHeight;
	private String currentLine;

	/**
	 * Keeps target and text for later draws. Each call starts with the default face, style and
	 * size, and searches always start at index 0, so only the leftmost occurrence of a tag is
	 * found at a time.
	 */
	public final void layout(int left, int top, int maxWidth,
			int maxHeight, int reserved1, int reserved2, int reserved3,
			int reserved4, Graphics target, String text, boolean flag, int linkColor) {
		this.linkColor = linkColor;
		this.marginX = 10;
		this.marginY = 10;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.fontSize = Font.SIZE_SMALL;
		this.fontStyle = Font.STYLE_PLAIN;
		this.fontFace = Font.FACE_PROPORTIONAL;
		this.graphics = target;
		this.text = text;
		// The plain proportional font is captured here, so draw starts each pass with it.
		this.baseFont = Font.getFont(this.fontFace, this.fontStyle, this.fontSize);

		// Replace markup tags by two-character codes; links become a "url" placeholder
		for (int pass = 0; pass < 50; pass++) {
			// Each pass rewrites at most one occurrence of every tag kind, so 50 passes convert up
			// to 50 of each; the codes written never recreate a tag, so finished tags are not
			// found again.
			this.matchIndex = -5;
			this.matchIndex = this.text.toString().indexOf("[url");
			// Links are taken in page order: a "[url" after the first "[dl" waits for it.
			if (this.matchIndex >= 0 && (this.text.indexOf("[dl") < 0
					|| this.matchIndex < this.text.indexOf("[dl"))) {
				// The index of [/url] is found in the tail and added back to matchIndex to make it
				// absolute. The tag must be closed, or indexOf gives -1 and the substring below
				// gets a bad range and throws.
				this.endIndex = this.matchIndex
						+ this.text.substring(this.matchIndex).toString()
								.indexOf("[/url]");
				// Skipping five characters passes "[url" and the one after it. Example:
				// "[url=a.b]Go[/url]" gives "a.b]Go", the address "a.b" up to the first ']', and
				// the label "Go".
				this.linkLabels[this.count] = this.text.substring(this.matchIndex + 5,
						this.endIndex);
				this.bracketIndex = this.linkLabels[this.count].indexOf("]");
				this.linkUrls[this.count] = this.linkLabels[this.count].substring(0,
						this.bracketIndex);
				this.linkLabels[this.count] = this.linkLabels[this.count].substring(this.bracketIndex + 1);
				this.linkIsDownload[this.count] = false;
				this.count += 1;
				// The whole tag, through the six characters of [/url], becomes the placeholder
				// "url", which draw pairs with the count-th label.
				this.text = (new StringBuffer().append(
						this.text.substring(0, this.matchIndex)).append("url")
						.append(this.text.substring(this.endIndex + 6))
						.toString());
			}

			this.matchIndex = -5;
			this.matchIndex = this.text.toString().indexOf("[dl");
			// This runs after the url step of the same pass, so the ordering test sees the text
			// with that link already replaced.
			if (this.matchIndex >= 0 && (this.text.indexOf("[url") < 0
					|| this.matchIndex < this.text.indexOf("[url"))) {
				this.endIndex = this.matchIndex
						+ this.text.substring(this.matchIndex).toString()
								.indexOf("[/dl]");
				// Four characters pass "[dl" and the one after it; the closing [/dl] is five long,
				// which matches the + 5 below.
				this.linkLabels[this.count] = this.text.substring(this.matchIndex + 4,
						this.endIndex);
				this.bracketIndex = this.linkLabels[this.count].indexOf("]");
				this.linkUrls[this.count] = this.linkLabels[this.count].substring(0,
						this.bracketIndex);
				this.linkLabels[this.count] = this.linkLabels[this.count].substring(this.bracketIndex + 1);
				this.linkIsDownload[this.count] = true;
				this.count += 1;
				this.text = (new StringBuffer().append(
						this.text.substring(0, this.matchIndex)).append("url")
						.append(this.text.substring(this.endIndex + 5))
						.toString());
			}

			this.matchIndex = -5;
			this.matchIndex = this.text.toString().indexOf("[p]");
			if (this.matchIndex >= 0) {
				// [p] becomes "[o", the plain-style code, because "[p" is already the code for the
				// proportional face.
				this.text = (new StringBuffer().append(
						this.text.substring(0, this.matchIndex)).append("[o")
						.append(this.text.substring(this.matchIndex + 3))
						.toString());
			}

			this.matchIndex = -5;
			// Style tags keep their first two characters as the code and drop the closing ']'.
			this.matchIndex = this.text.toString().indexOf("[b]");
			if (this.matchIndex >= 0) {
				this.text = (new StringBuffer().append(
						this.text.substring(0, this.matchIndex)).append("[b")
						.append(this.text.substring(this.matchIndex + 3))
						.toString());
			}

			this.matchIndex = -5;
			this.matchIndex = this.text.toString().indexOf("[u]");
			if (this.matchIndex >= 0) {
				this.text = (new StringBuffer().append(
						this.text.substring(0, this.matchIndex)).append("[u")
						.append(this.text.substring(this.matchIndex + 3))
						.toString());
			}

			this.matchIndex = -5;
			this.matchIndex = this.text.toString().indexOf("[i]");
			if (this.matchIndex >= 0) {
				this.text = (new StringBuffer().append(
						this.text.substring(0, this.matchIndex)).append("[i")
						.append(this.text.substring(this.matchIndex + 3))
						.toString());
			}

			this.matchIndex = -5;
			// Size codes map as 1 to small, 2 to medium and 3 to large in the layout and draw passes.
			this.matchIndex = this.text.toString().indexOf("[size=1]");
			if (this.matchIndex >= 0) {
				this.text = (new StringBuffer().append(
						this.text.substring(0, this.matchIndex)).append("[1")
						.append(this.text.substring(this.matchIndex + 8))
						.toString());
			}

			this.matchIndex = -5;
			this.matchIndex = this.text.toString().indexOf("[size=2]");
			if (this.matchIndex >= 0) {
				this.text = (new StringBuffer().append(
						this.text.substring(0, this.matchIndex)).append("[2")
						.append(this.text.substring(this.matchIndex + 8))
						.toString());
			}

			this.matchIndex = -5;
			this.matchIndex = this.text.toString().indexOf("[size=3]");
			if (this.matchIndex >= 0) {
				this.text = (new StringBuffer().append(
						this.text.substring(0, this.matchIndex)).append("[3")
						.append(this.text.substring(this.matchIndex + 8))
						.toString());
			}

			this.matchIndex = -5;
			this.matchIndex = this.text.toString()
					.indexOf("[font=Proportional]");
			if (this.matchIndex >= 0) {
				this.text = (new StringBuffer().append(
						this.text.substring(0, this.matchIndex)).append("[p")
						.append(this.text.substring(this.matchIndex + 19))
						.toString());
			}

			this.matchIndex = -5;
			this.matchIndex = this.text.toString().indexOf("[font=System]");
			if (this.matchIndex >= 0) {
				this.text = (new StringBuffer().append(
						this.text.substring(0, this.matchIndex)).append("[s")
						.append(this.text.substring(this.matchIndex + 13))
						.toString());
			}

			this.matchIndex = -5;
			this.matchIndex = this.text.toString().indexOf("[font=Monospace]");
			if (this.matchIndex >= 0) {
				this.text = (new StringBuffer().append(
						this.text.substring(0, this.matchIndex)).append("[m")
						.append(this.text.substring(this.matchIndex + 16))
						.toString());
			}

			this.matchIndex = -5;
			// Colour tags become "{" codes so the scans can tell them apart from "[" codes; draw
			// maps each digit to a colour.
			this.matchIndex = this.text.toString().indexOf("[color=1]");
			if (this.matchIndex >= 0) {
				this.text = (new StringBuffer().append(
						this.text.substring(0, this.matchIndex)).append("{1")
						.append(this.text.substring(this.matchIndex + 9))
						.toString());
			}

			this.matchIndex = -5;
			this.matchIndex = this.text.toString().indexOf("[color=2]");
			if (this.matchIndex >= 0) {
				this.text = (new StringBuffer().append(
						this.text.substring(0, this.matchIndex)).append("{2")
						.append(this.text.substring(this.matchIndex + 9))
						.toString());
			}

			this.matchIndex = -5;
			this.matchIndex = this.text.toString().indexOf("[color=3]");
			if (this.matchIndex >= 0) {
				this.text = (new StringBuffer().append(
						this.text.substring(0, this.matchIndex)).append("{3")
						.append(this.text.substring(this.matchIndex + 9))
						.toString());
			}

			this.matchIndex = -5;
			this.matchIndex = this.text.toString().indexOf("[color=4]");
			if (this.matchIndex >= 0) {
				this.text = (new StringBuffer().append(
						this.text.substring(0, this.matchIndex)).append("{4")
						.append(this.text.substring(this.matchIndex + 9))
						.toString());
			}

			this.matchIndex = -5;
			this.matchIndex = this.text.toString().indexOf("[color=5]");
			if (this.matchIndex >= 0) {
				this.text = (new StringBuffer().append(
						this.text.substring(0, this.matchIndex)).append("{5")
						.append(this.text.substring(this.matchIndex + 9))
						.toString());
			}

			this.matchIndex = -5;
			this.matchIndex = this.text.toString().indexOf("[color=6]");
			if (this.matchIndex >= 0) {
				this.text = (new StringBuffer().append(
						this.text.substring(0, this.matchIndex)).append("{6")
						.append(this.text.substring(this.matchIndex + 9))
						.toString());
			}

			this.matchIndex = -5;
			this.matchIndex = this.text.toString().indexOf("[color=7]");
			if (this.matchIndex >= 0) {
				this.text = (new StringBuffer().append(
						this.text.substring(0, this.matchIndex)).append("{7")
						.append(this.text.substring(this.matchIndex + 9))
						.toString());
			}

			this.matchIndex = -5;
			this.matchIndex = this.text.toString().indexOf("[color=8]");
			if (this.matchIndex >= 0) {
				this.text = (new StringBuffer().append(
						this.text.substring(0, this.matchIndex)).append("{8")
						.append(this.text.substring(this.matchIndex + 9))
						.toString());
			}

			this.matchIndex = -5;
			this.matchIndex = this.text.toString().indexOf("[color=9]");
			if (this.matchIndex >= 0) {
				this.text = (new StringBuffer().append(
						this.text.substring(0, this.matchIndex)).append("{9")
						.append(this.text.substring(this.matchIndex + 9))
						.toString());
			}

		}

		// Reset so draw walks the link arrays from the first entry, in the same order the "url"
		// placeholders appear.
		this.count = 0;

		// The clip is saved here and restored at the end of each draw.
		this.clipX = this.graphics.getClipX();
		this.clipY = this.graphics.getClipY();
		this.clipWidth = this.graphics.getClipWidth();
		this.clipHeight = this.graphics.getClipHeight();
		this.graphics.setFont(Font.getFont(this.fontFace, this.fontStyle,
				this.fontSize));

		// A fresh vector drops the lines of any earlier layout.
		this.lines = new Vector(1);

		// pos is the start of the next word, which includes its leading space; lineStart is where
		// the current line begins in text; lineWidth is the width measured so far on that line.
		int pos = 0;
		int lineStart = 0;
		int breakPos = 0;
		int lineWidth = 0;
		boolean more = true;
		int wordEnd = this.text.length();

		this.lineHeight = this.graphics.getFont().getHeight();
		this.startY = 0;
		this.cursorY = this.startY;
		// Word wrap: split the text into lines no wider than maxWidth
		while (more) {

			// Searching from pos + 1 skips the space that starts the current word. With no further
			// space, indexOf returns -1, so the last word runs to the end of text and the loop
			// ends after it.
			wordEnd = this.text.indexOf(" ", pos + 1);

			if (wordEnd <= pos) {
				wordEnd = this.text.length();
				more = false;
			}

			// The width includes the word's leading space and uses the font selected by the codes
			// on lines already finished.
			int wordWidth = this.graphics.getFont().stringWidth(
					this.text.substring(pos, wordEnd));
			String word = this.text.substring(pos, wordEnd);

			// The line ends before a word that would make it reach maxWidth, or before the word "
			// /n". Example: maxWidth 100, lineWidth 80 and a word 25 wide give 105, so the line
			// breaks.
			if ((lineWidth + wordWidth < this.maxWidth) & (word.compareTo(" /n") != 0)) {
				lineWidth += wordWidth;
				pos = wordEnd;
			} else {
				// The finished line runs from lineStart up to the space before the current word,
				// so that word opens the next line.
				this.lines.addElement(this.text.substring(lineStart, pos));

				this.matchIndex = -5;
				String lastLine = this.lines.lastElement().toString();
				// The codes on the finished line update the font used to measure what follows, in
				// the same fixed order that draw replays them; each setting lasts until another
				// code of the same kind.
				this.matchIndex = lastLine.indexOf("[1");
				if (this.matchIndex >= 0) {
					this.fontSize = Font.SIZE_SMALL;
					this.graphics.setFont(Font.getFont(this.fontFace,
							this.fontStyle, this.fontSize));
				}

				this.matchIndex = -5;
				lastLine = this.lines.lastElement().toString();
				this.matchIndex = lastLine.indexOf("[2");
				if (this.matchIndex >= 0) {
					this.fontSize = Font.SIZE_MEDIUM;
					this.graphics.setFont(Font.getFont(this.fontFace,
							this.fontStyle, this.fontSize));
				}

				this.matchIndex = -5;
				lastLine = this.lines.lastElement().toString();
				this.matchIndex = lastLine.indexOf("[3");
				if (this.matchIndex >= 0) {
					this.fontSize = Font.SIZE_LARGE;
					this.graphics.setFont(Font.getFont(this.fontFace,
							this.fontStyle, this.fontSize));
				}

				this.matchIndex = -5;
				lastLine = this.lines.lastElement().toString();
				this.matchIndex = lastLine.indexOf("[o");
				if (this.matchIndex >= 0) {
					this.fontStyle = Font.STYLE_PLAIN;
					this.graphics.setFont(Font.getFont(this.fontFace,
							this.fontStyle, this.fontSize));
				}

				this.matchIndex = -5;
				lastLine = this.lines.lastElement().toString();
				this.matchIndex = lastLine.indexOf("[b");
				if (this.matchIndex >= 0) {
					this.fontStyle = Font.STYLE_BOLD;
					this.graphics.setFont(Font.getFont(this.fontFace,
							this.fontStyle, this.fontSize));
				}

				this.matchIndex = -5;
				lastLine = this.lines.lastElement().toString();
				this.matchIndex = lastLine.indexOf("[i");
				if (this.matchIndex >= 0) {
					this.fontStyle = Font.STYLE_ITALIC;
					this.graphics.setFont(Font.getFont(this.fontFace,
							this.fontStyle, this.fontSize));
				}

				this.matchIndex = -5;
				lastLine = this.lines.lastElement().toString();
				this.matchIndex = lastLine.indexOf("[u");
				if (this.matchIndex >= 0) {
					this.fontStyle = Font.STYLE_UNDERLINED;
					this.graphics.setFont(Font.getFont(this.fontFace,
							this.fontStyle, this.fontSize));
				}

				this.matchIndex = -5;
				lastLine = this.lines.lastElement().toString();
				this.matchIndex = lastLine.indexOf("[m");
				if (this.matchIndex >= 0) {
					this.fontFace = Font.FACE_MONOSPACE;
					this.graphics.setFont(Font.getFont(this.fontFace,
							this.fontStyle, this.fontSize));
				}

				this.matchIndex = -5;
				lastLine = this.lines.lastElement().toString();
				this.matchIndex = lastLine.indexOf("[p");
				if (this.matchIndex >= 0) {
					this.fontFace = Font.FACE_PROPORTIONAL;
					this.graphics.setFont(Font.getFont(this.fontFace,
							this.fontStyle, this.fontSize));
				}

				this.matchIndex = -5;
				lastLine = this.lines.lastElement().toString();
				this.matchIndex = lastLine.indexOf("[s");
				if (this.matchIndex >= 0) {
					this.fontFace = Font.FACE_SYSTEM;
					this.graphics.setFont(Font.getFont(this.fontFace,
							this.fontStyle, this.fontSize));
				}

				this.matchIndex = -5;
				lastLine = this.lines.lastElement().toString();
				this.matchIndex = lastLine.indexOf("{1");
				if (this.matchIndex >= 0) {
					// Colour changes graphics state only, not measurement; draw sets its own
					// colours.
					this.graphics.setColor(16711680);
				}

				this.matchIndex = -5;
				lastLine = this.lines.lastElement().toString();
				// No tag is rewritten into "[l", "[c" or "[r", so any such pair of characters in
				// the text sets the alignment.
				this.matchIndex = lastLine.indexOf("[l");
				if (this.matchIndex >= 0) {
					this.align = 1;
				}

				this.matchIndex = -5;
				lastLine = this.lines.lastElement().toString();
				this.matchIndex = lastLine.indexOf("[c");
				if (this.matchIndex >= 0) {
					this.align = 2;
				}

				this.matchIndex = -5;
				lastLine = this.lines.lastElement().toString();
				this.matchIndex = lastLine.indexOf("[r");
				if (this.matchIndex >= 0) {
					this.align = 3;
				}

				// lineHeight follows the font now selected; the image rows below are counted with
				// it.
				this.lineHeight = this.graphics.getFont().getHeight();

				// [/img] must be on the same wrapped line, or imgEnd is -1 and substring throws;
				// the path is the text between the two tags.
				int imgStart = this.lines.lastElement().toString().indexOf("[img]");
				int imgEnd = 0;
				if (imgStart >= 0) {
					imgEnd = this.lines.lastElement().toString().indexOf("[/img]");

					// The image starts where the tag line stood, at the top of its reserved rows.
					// Its path is made absolute within the application resources by the leading "/".
					this.imageY[this.imageCount] = this.cursorY;
					this.imagePaths[this.imageCount] = ("/" + this.lines.lastElement()
							.toString().substring(imgStart + 5, imgEnd));

					try {
						this.image[this.imageCount] = Image
								.createImage(this.imagePaths[this.imageCount]);
					} catch (IOException ex) {
					}

					// The line holding the image tag is replaced by blank lines. If loading fails,
					// image stays null and no rows are reserved.
					this.lines.removeElementAt(this.lines.size() - 1);

					// Subtracting one height cancels the step added at the end of this branch for
					// the removed line, so cursorY advances only for the reserved rows.
					this.cursorY -= this.graphics.getFont().getHeight();

					// Reserve empty lines for the image height
					for (int row = 0; this.image[this.imageCount] != null
							&& row < this.image[this.imageCount].getHeight() / this.lineHeight + 1; row++) {
						this.lines.addElement("");
						this.cursorY += this.graphics.getFont().getHeight();
					}
					// imageCount advances even when loading failed, so the indices stay aligned
					// with imagePaths and imageY.
					this.imageCount += 1;
				}

				// pos points at the space before the current word; starting one past it keeps that
				// space out of the next line, whose width begins as the word's width.
				lineStart = pos + 1;
				lineWidth = wordWidth;

				if (lineWidth > this.maxWidth) {
					// A single word wider than the line is cut into pieces
					breakPos = pos;
					// Each chunk grows one character at a time until it reaches maxWidth, then is
					// cut back one character so it fits. Example: maxWidth 100 and a word 250 wide
					// give a chunk just under 100, say 96, leaving 154, and the loop repeats while
					// the rest is still wider than 100.
					while (lineWidth > this.maxWidth) {
						int partWidth = 0;
						while (partWidth < this.maxWidth) {
							breakPos++;
							partWidth = this.graphics.getFont().stringWidth(
									this.text.substring(lineStart, breakPos));
						}
						breakPos--;
						int chunkWidth = this.graphics.getFont().stringWidth(
								this.text.substring(lineStart, breakPos));
						this.lines.addElement(this.text.substring(lineStart, breakPos));
						this.cursorY += this.graphics.getFont().getHeight();
						lineStart = breakPos;
						lineWidth -= chunkWidth;
						// pos stays at the rest of the word, so the next outer iteration measures
						// that tail as a word of its own on a fresh line, since lineWidth is reset
						// to 0.
						pos = lineStart;
					}
					lineWidth = 0;
				} else {
					// The current word is already counted in lineWidth, so pos moves past it.
					pos = wordEnd;
				}

				this.cursorY += this.graphics.getFont().getHeight();
			}
		}
		// The text after the last break always forms a final line, even when it is empty.
		this.lines.addElement(this.text.substring(lineStart, wordEnd));
		this.cursorY += this.graphics.getFont().getHeight();
		this.totalHeight = this.cursorY;
		this.laidOut = true;
	}

	/**
	 * Repaints the lines from startY with the default face, style and size, left alignment and
	 * black, then lets each line's codes change them; state carries from line to line until
	 * another code of the same kind.
	 */
	public final void draw() {
		this.count = 0;
		this.fontSize = Font.SIZE_SMALL;
		this.fontStyle = Font.STYLE_PLAIN;
		this.fontFace = Font.FACE_PROPORTIONAL;
		this.align = 1;
		this.cursorY = this.startY;
		this.graphics.setFont(this.baseFont);
		this.graphics.setColor(0, 0, 0);

		for (int lineIndex = 0; lineIndex < this.lines.size(); lineIndex++) {
			this.currentLine = this.lines.elementAt(lineIndex).toString();

			this.matchIndex = -5;
			// Codes are tested in a fixed order, not text order, so a line holding both [b and [i
			// ends up italic; style, face and size are each a single value, so bold and italic
			// never combine.
			this.matchIndex = this.currentLine.indexOf("[1");
			if (this.matchIndex >= 0) {
				this.fontSize = Font.SIZE_SMALL;
				this.graphics.setFont(Font.getFont(this.fontFace,
						this.fontStyle, this.fontSize));
			}

			this.matchIndex = -5;
			this.matchIndex = this.currentLine.indexOf("[2");
			if (this.matchIndex >= 0) {
				this.fontSize = Font.SIZE_MEDIUM;
				this.graphics.setFont(Font.getFont(this.fontFace,
						this.fontStyle, this.fontSize));
			}

			this.matchIndex = -5;
			this.matchIndex = this.currentLine.indexOf("[3");
			if (this.matchIndex >= 0) {
				this.fontSize = Font.SIZE_LARGE;
				this.graphics.setFont(Font.getFont(this.fontFace,
						this.fontStyle, this.fontSize));
			}

			this.matchIndex = -5;
			this.matchIndex = this.currentLine.indexOf("[o");
			if (this.matchIndex >= 0) {
				this.fontStyle = Font.STYLE_PLAIN;
				this.graphics.setFont(Font.getFont(this.fontFace,
						this.fontStyle, this.fontSize));
			}

			this.matchIndex = -5;
			this.matchIndex = this.currentLine.indexOf("[b");
			if (this.matchIndex >= 0) {
				this.fontStyle = Font.STYLE_BOLD;
				this.graphics.setFont(Font.getFont(this.fontFace,
						this.fontStyle, this.fontSize));
			}

			this.matchIndex = -5;
			this.matchIndex = this.currentLine.indexOf("[i");
			if (this.matchIndex >= 0) {
				this.fontStyle = Font.STYLE_ITALIC;
				this.graphics.setFont(Font.getFont(this.fontFace,
						this.fontStyle, this.fontSize));
			}

			this.matchIndex = -5;
			this.matchIndex = this.currentLine.indexOf("[u");
			if (this.matchIndex >= 0) {
				this.fontStyle = Font.STYLE_UNDERLINED;
				this.graphics.setFont(Font.getFont(this.fontFace,
						this.fontStyle, this.fontSize));
			}

			this.matchIndex = -5;
			this.matchIndex = this.currentLine.indexOf("[m");
			if (this.matchIndex >= 0) {
				this.fontFace = Font.FACE_MONOSPACE;
				this.graphics.setFont(Font.getFont(this.fontFace,
						this.fontStyle, this.fontSize));
			}

			this.matchIndex = -5;
			this.matchIndex = this.currentLine.indexOf("[p");
			if (this.matchIndex >= 0) {
				this.fontFace = Font.FACE_PROPORTIONAL;
				this.graphics.setFont(Font.getFont(this.fontFace,
						this.fontStyle, this.fontSize));
			}

			this.matchIndex = -5;
			this.matchIndex = this.currentLine.indexOf("[s");
			if (this.matchIndex >= 0) {
				this.fontFace = Font.FACE_SYSTEM;
				this.graphics.setFont(Font.getFont(this.fontFace,
						this.fontStyle, this.fontSize));
			}

			this.matchIndex = -5;
			this.matchIndex = this.currentLine.indexOf("[l");
			if (this.matchIndex >= 0) {
				this.align = 1;
			}

			this.matchIndex = -5;
			this.matchIndex = this.currentLine.indexOf("[c");
			if (this.matchIndex >= 0) {
				this.align = 2;
			}

			this.matchIndex = -5;
			this.matchIndex = this.currentLine.indexOf("[r");
			if (this.matchIndex >= 0) {
				this.align = 3;
			}

			this.matchIndex = -5;
			// Each digit maps to one RGB value passed to setColor; when a line holds several, the
			// last matching test wins. The colour lasts only for that line, since it is reset to
			// black after each visible line.
			this.matchIndex = this.currentLine.indexOf("{1");
			if (this.matchIndex >= 0) {
				this.graphics.setColor(16711680);
			}
			this.matchIndex = -5;
			this.matchIndex = this.currentLine.indexOf("{2");
			if (this.matchIndex >= 0) {
				this.graphics.setColor(16738816);
			}
			this.matchIndex = -5;
			this.matchIndex = this.currentLine.indexOf("{3");
			if (this.matchIndex >= 0) {
				this.graphics.setColor(16766976);
			}
			this.matchIndex = -5;
			this.matchIndex = this.currentLine.indexOf("{4");
			if (this.matchIndex >= 0) {
				this.graphics.setColor(65280);
			}
			this.matchIndex = -5;
			this.matchIndex = this.currentLine.indexOf("{5");
			if (this.matchIndex >= 0) {
				this.graphics.setColor(65535);
			}
			this.matchIndex = -5;
			this.matchIndex = this.currentLine.indexOf("{6");
			if (this.matchIndex >= 0) {
				this.graphics.setColor(255);
			}
			this.matchIndex = -5;
			this.matchIndex = this.currentLine.indexOf("{7");
			if (this.matchIndex >= 0) {
				this.graphics.setColor(11665663);
			}
			this.matchIndex = -5;
			this.matchIndex = this.currentLine.indexOf("{8");
			if (this.matchIndex >= 0) {
				this.graphics.setColor(0);
			}
			this.matchIndex = -5;
			this.matchIndex = this.currentLine.indexOf("{9");
			if (this.matchIndex >= 0) {
				this.graphics.setColor(8421504);
			}

			int ii;
			// Strip the tag codes from the visible text
			this.passIndex = 0;
			// Each pass removes one "[" code, one "{" code and one "/n" marker, each with its
			// following characters (a "/n" that ends the line has none), so a line with more than
			// 10 of a kind keeps the rest.
			while (this.passIndex < 10) {
				// Every "[" or "{" code is two characters long, which is why two are cut at each
				// match.
				ii = this.currentLine.indexOf("[");
				if (ii >= 0) {
					this.currentLine = (new StringBuffer()
							.append(this.currentLine.substring(0, ii)).append(
									this.currentLine.substring(ii + 2))
							.toString());
				}
				ii = this.currentLine.indexOf("{");
				if (ii >= 0) {
					this.currentLine = (new StringBuffer()
							.append(this.currentLine.substring(0, ii)).append(
									this.currentLine.substring(ii + 2))
							.toString());
				}
				ii = this.currentLine.indexOf("/n");
				if (ii >= 0) {
					this.currentLine = (new StringBuffer()
							.append(this.currentLine.substring(0, ii)).append(
									this.currentLine.substring(Math.min(ii + 3, this.currentLine.length())))
							.toString());
				}

				this.passIndex += 1;
			}

			if (this.align == 1) {
				// Left alignment indents one pixel past marginX.
				this.textX = this.marginX + 1;
			}
			if (this.align == 2) {
				// The line is centred in the text area. For example, marginX 10, maxWidth 200 and
				// text 60 give 10 + (200 - 60) / 2 = 80.
				this.textX = (this.marginX + (this.maxWidth - this.graphics
						.getFont().stringWidth(this.currentLine)) / 2);
			}

			// Right alignment leaves one pixel before marginX + maxWidth. Example: marginX 10,
			// maxWidth 200 and text 60 give 10 + 200 - 60 - 1 = 149.
			if (this.align == 3) {
				this.textX = (this.marginX + this.maxWidth
						- this.graphics.getFont().stringWidth(this.currentLine) - 1);
			}

			// A link among other words: the words around it are drawn here, and the line goes on as
			// a "url" line placed where the link stands. Once no link is left, "url" is a plain word.
			ii = (" " + this.currentLine).indexOf(" url");
			// The leading space lets a line that begins with "url" match and shifts the index by
			// one, so ii is where "url" starts in currentLine. Example: "see url now" gives ii 4;
			// "see " is drawn, then " now" after the label's width. Only the first link on a line
			// is split out; a later "url" stays in the trailing text.
			if (ii >= 0 && this.currentLine.compareTo("url") != 0
					&& this.count < this.linkLabels.length && this.linkLabels[this.count] != null) {
				int linkWidth = this.graphics.getFont().stringWidth(this.currentLine.substring(0, ii));
				// Both text parts are drawn in the line's colour; the label itself is drawn below
				// as a url line.
				if (this.cursorY + this.lineHeight > 0) {
					this.graphics.drawString(this.currentLine.substring(0, ii), this.textX,
							this.marginY + this.cursorY, Graphics.TOP | Graphics.LEFT);
					this.graphics.drawString(this.currentLine.substring(ii + 3), this.textX + linkWidth
							+ this.graphics.getFont().stringWidth(this.linkLabels[this.count]),
							this.marginY + this.cursorY, Graphics.TOP | Graphics.LEFT);
				}
				this.textX += linkWidth;
				this.currentLine = "url";
			}

			if (this.currentLine.compareTo("url") == 0) {
				// Positions are recorded even for lines above the top that are not drawn, so linkY
				// can be negative.
				this.linkY[this.count] = (this.marginY + this.cursorY);

				this.linkX[this.count] = this.textX;
			}

			if (this.cursorY + this.lineHeight > 0) {
				if (this.currentLine.compareTo("url") != 0) {
					this.graphics.drawString(this.currentLine, this.textX,
							this.marginY + this.cursorY, Graphics.TOP | Graphics.LEFT);
				}

				// A download link's label is not drawn in this block; a selected link is drawn
				// with setColor(255, 0, 0), any other with linkColor.
				if ((this.currentLine.compareTo("url") == 0) & (!this.linkIsDownload[this.count])) {
					if (this.selectedLink == this.count + 1) {
						this.graphics.setColor(255, 0, 0);
					} else {
						this.graphics.setColor(this.linkColor);
					}

					this.graphics.drawString(this.linkLabels[this.count],
							this.textX, this.marginY + this.cursorY, Graphics.TOP | Graphics.LEFT);
				}

				this.graphics.setColor(0, 0, 0);
			}

			// The step uses the current font's height, so a size code changes line spacing from
			// its own line onward.
			this.cursorY += this.graphics.getFont().getHeight();

			if ((this.currentLine.compareTo("url") == 0)
					& (this.linkIsDownload[this.count])) {
				// A download link line gets 20 extra pixels below it.
				this.cursorY += 20;
			}
			if (this.currentLine.compareTo("url") == 0) {
				this.count += 1;
			}
			// Once cursorY passes maxHeight, the lines below and their links are not processed,
			// and their linkX and linkY keep their earlier values.
			if ((this.cursorY <= this.maxHeight)) {
				continue;
			}
			break;
		}

		// Restores the clip that layout saved.
		this.graphics.setClip(this.clipX, this.clipY, this.clipWidth,
				this.clipHeight);

		System.gc();
	}
}
