import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font of three strip images, one per character set. Each character is drawn by clipping
 * its strip at the character's x offset; it ends where the next character starts.
 */
final class BitmapFont {
	int lineHeight;

	/** Distance between the tops of two wrapped lines. */
	int lineSpacing;

	/** Lines of the last wrapped text. */
	int lineCount;

	private Image[] strips = new Image[3];

	private String[] charSets = new String[3];

	private int[][] offsets = new int[3][];

	void loadFontImages(String first, String second, String third) {
		String[] names = {first, second, third};
		for (int i = 0; i < 3; i++) {
			try {
				strips[i] = Image.createImage(names[i]);
				lineHeight = strips[i].getHeight();
			} catch (Exception e) {
				System.out.println("Font load error:" + names[i]);
			}
		}
	}

	/** Each set is followed by the x offset of each of its characters; gap is added between lines. */
	void setCharacterMap(String set1, int[] offsets1, String set2, int[] offsets2, String set3, int[] offsets3, int gap) {
		charSets[0] = set1;
		charSets[1] = set2;
		charSets[2] = set3;
		offsets[0] = offsets1;
		offsets[1] = offsets2;
		offsets[2] = offsets3;
		lineSpacing = lineHeight + gap;
	}

	void drawText(String s, int x, int y, Graphics g) {
		drawString(s, x, y, Graphics.TOP | Graphics.LEFT, g);
	}

	void drawCenteredText(String s, int x, int y, Graphics g) {
		drawString(s, x, y, Graphics.TOP | Graphics.HCENTER, g);
	}

	void drawString(String s, int x, int y, Graphics g) {
		drawString(s, x, y, Graphics.TOP | Graphics.HCENTER, g);
	}

	void drawString(String s, int x, int y, int anchor, Graphics g) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= measureText(s) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= measureText(s);
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= lineHeight / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= lineHeight;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		for (int i = 0; i < s.length(); i++) {
			for (int set = 0; set < 3; set++) {
				int index = charSets[set].indexOf(s.charAt(i));
				if (index >= 0 && strips[set] != null) {
					int width = charWidth(set, index);
					g.setClip(clipX, clipY, clipWidth, clipHeight);
					g.clipRect(x, y, width, lineHeight);
					g.drawImage(strips[set], x - offsets[set][index], y, Graphics.TOP | Graphics.LEFT);
					x += width;
					break;
				}
			}
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	int measureText(String s) {
		int width = 0;
		for (int i = 0; i < s.length(); i++) {
			for (int set = 0; set < 3; set++) {
				int index = charSets[set].indexOf(s.charAt(i));
				if (index >= 0 && strips[set] != null) {
					width += charWidth(set, index);
					break;
				}
			}
		}
		return width;
	}

	private int charWidth(int set, int index) {
		int end = index + 1 < offsets[set].length ? offsets[set][index + 1] : strips[set].getWidth();
		return end - offsets[set][index];
	}

	/**
	 * Wraps the text at '\n' and at spaces to the width, and draws lines firstLine to firstLine +
	 * maxLines, one lineSpacing apart, each placed at x by the anchor. A measuring pass draws
	 * nothing; every pass counts the text's lines into lineCount.
	 */
	void drawWrapped(String text, int x, int y, int width, int maxLines, int firstLine, boolean measure, int anchor, Graphics g) {
		Vector lines = new Vector();
		String[] paragraphs = GameScreen.splitString(text, "\n");
		for (int p = 0; p < paragraphs.length; p++) {
			String[] words = GameScreen.splitString(paragraphs[p], " ");
			String line = words[0];
			for (int w = 1; w < words.length; w++) {
				if (measureText(line + " " + words[w]) > width) {
					lines.addElement(line);
					line = words[w];
				} else {
					line = line + " " + words[w];
				}
			}
			lines.addElement(line);
		}
		lineCount = lines.size();
		if (measure) {
			return;
		}
		int last = Math.min(lineCount - 1, firstLine + maxLines);
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= (last - firstLine + 1) * lineSpacing / 2;
		}
		for (int i = Math.max(0, firstLine); i <= last; i++) {
			drawString((String) lines.elementAt(i), x, y + (i - firstLine) * lineSpacing, anchor & ~Graphics.VCENTER | Graphics.TOP, g);
		}
	}
}
