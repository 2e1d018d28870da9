/*
 * Draws text from a bitmap glyph sheet loaded from a resource, where each glyph code picks an
 * 18-byte record holding a 12x12 bitmap. Glyph codes below 91 advance the pen 6 pixels and all
 * others 12. wrapText, totalWidth and every row drawer use that same rule, so measured and drawn
 * widths agree. Pixels are plotted one per set bit, either in one colour or, when fill is
 * negative, in the per-row colours of glyphColors.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class BitmapFont
{
	private byte[] glyphData;

	/**
	 * Per-pixel-row colours, indexed 0..11 by glyph row, used whenever a draw call passes a
	 * negative fill.
	 */
	static int[] glyphColors = new int[12];

	public BitmapFont() {
		glyphData = loadGlyphData();
	}

	public byte[] loadGlyphData() {
		byte[] data = null;
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/bin/f.dat"));
		try {
			// The file starts with a glyph count and each glyph takes 18 bytes, so the whole body
			// is read at once; on IOException the array may be null or partly filled.
			data = new byte[stream.readUnsignedShort() * 18];
			stream.readFully(data);
			stream.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}

	public int[][] loadShortTable(String path) {
		int[][] table = null;
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
		try {
			short rowCount = stream.readShort();
			table = new int[rowCount][];
			for (int row = 0; row < rowCount; row++) {
				int len = stream.readShort() / 2;
				table[row] = new int[len];
				for (int col = 0; col < len; col++) {
					table[row][col] = stream.readShort();
				}
			}
			stream.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return table;
	}

	/**
	 * Splits glyphs into rows whose width stays within maxWidth minus a 12-pixel margin, keeping
	 * the glyph that crosses the margin at the end of its row. Example with maxWidth 30 and narrow
	 * glyphs: running widths 6, 12 and 18 pass, then 24 + 12 exceeds 30, so the row holds four
	 * glyphs. An empty input gives zero rows because the trailing empty row is dropped.
	 */
	public int[][] wrapText(int[] glyphs, int maxWidth) {
		int[] rowLengths = new int[glyphs.length];
		int row = 0;
		boolean next = false;
		int g = 0;
		int lw = 0;
		int w = 0;

		for (row = 0; row < rowLengths.length; row++) {
			next = false;
			lw = 0;
			while (g < glyphs.length) {
				if (glyphs[g++] < 91) {
					w += 6;
				} else {
					w += 12;
				}
				if (w + 12 > maxWidth) {
					next = true;
					rowLengths[row] = lw + 1;
					w = 0;
					break;
				}
				lw++;
			}
			if (!next) {
				rowLengths[row] = lw;
				if (lw == 0)
					row--;
				break;
			}
		}

		int[][] rows = new int[row + 1][];

		int start = 0;

		for (int r = 0; r < rows.length; r++) {
			rows[r] = new int[rowLengths[r]];

			System.arraycopy(glyphs, start, rows[r], 0, rows[r].length);
			start += rowLengths[r];
		}

		return rows;
	}

	public int toBlock(int v) {
		return v / 16;
	}

	public void drawGlyph(Graphics g, int glyph, int x, int y, int fill) {
		g.drawLine(-1, -1, -1, -1);
		// The first 12 bytes are the left 8 columns, one byte per row with the top bit leftmost;
		// the next 6 bytes pack the right 4 columns, two rows per byte.
		int data = glyph * 18;

		for (int y0 = 0; y0 < 12; y0++) {
			byte val = glyphData[data++];

			for (int x0 = 0; x0 < 8; x0++) {
				if ((val & 0x80 >> x0) != 0) {
					g.setColor(fill < 0 ? glyphColors[y0] : fill);
					g.fillRect(x + x0, y + y0, 1, 1);
				}
			}
		}

		for (int y0 = 0; y0 < 6; y0++) {
			byte val = glyphData[data++];

			for (int x0 = 0; x0 < 8; x0++) {
				if ((val & 0x80 >> x0) != 0) {
					// y0 * 2 + x0 / 4 is the pixel row being drawn, so the colour gradient lines
					// up with the left part.
					g.setColor(fill < 0 ? glyphColors[y0 * 2 + x0 / 4] : fill);
					g.fillRect(x + (x0 % 4) + 8, y + (y0 * 2) + (x0 / 4), 1, 1);
				}
			}
		}
	}

	public void drawGlyphShadowed(Graphics g, int glyph, int x, int y, int shadow, int fill) {
		g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
		drawGlyph(g, glyph, x + 1, y + 1, shadow);
		drawGlyph(g, glyph, x, y, fill);
	}

	public void drawGlyphOutlined(Graphics g, int glyph, int x, int y, int outline, int fill) {
		g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
		drawGlyph(g, glyph, x - 1, y, outline);
		drawGlyph(g, glyph, x, y - 1, outline);
		drawGlyph(g, glyph, x + 1, y, outline);
		drawGlyph(g, glyph, x, y + 1, outline);
		drawGlyph(g, glyph, x, y, fill);
	}

	public void drawGlyphs(Graphics g, int[] glyphs, int x, int y, int edge, int fill, int style) {
		int len = glyphs.length;
		int curX = 0;

		for (int i = 0; i < len; i++) {
			switch (style) {
			case 0:
				drawGlyphShadowed(g, glyphs[i], x + curX, y, edge, fill);
				break;
			case 1:
				drawGlyphOutlined(g, glyphs[i], x + curX, y, edge, fill);
			}

			if (glyphs[i] < 91) {
				curX += 6;
			} else {
				curX += 12;
			}
		}

	}

	public void drawGlyphRow(Graphics g, int[] glyphs, int x, int y, int fill) {
		g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
		int len = glyphs.length;
		int curX = 0;

		for (int i = 0; i < len; i++) {
			drawGlyph(g, glyphs[i], x + curX, y, fill);

			if (glyphs[i] < 91)
				curX += 6;
			else
				curX += 12;
		}

	}

	public void drawGlyphRowCentered(Graphics g, int[] glyphs, int x, int y, int fill, int align) {
		g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
		int len = glyphs.length;
		int curX = 0;

		if (align != 0) {
			// align divides the total width, so 2 centres the row on x and 1 ends it at x; three
			// narrow glyphs (18 pixels) with align 2 move x left by 9.
			x -= totalWidth(glyphs, 0, glyphs.length) / align;
		}

		for (int i = 0; i < len; i++) {
			drawGlyph(g, glyphs[i], x + curX, y, fill);

			if (glyphs[i] < 91)
				curX += 6;
			else
				curX += 12;
		}

	}

	public void drawGlyphGrid(Graphics g, int[][] lines, int rows, int start, int x, int y, int layout, int flags, int fill) {
		// Draws at most rows lines from start, 16 pixels apart, stopping at the end of lines;
		// layout 0 is left aligned and any other value is passed as the align divisor.
		for (int i = start; i < Math.min(start + rows, lines.length); i++) {
			switch (layout) {
			case 0:
				drawGlyphRow(g, lines[i], x, y + (i - start) * 16, fill);
				break;
			default:
				drawGlyphRowCentered(g, lines[i], x, y + (i - start) * 16, fill, layout);
			}
		}
	}

	public int[] toDigits(int n) {
		int[] digits = new int[UiRenderer.digitCount(n)];

		for (int i = 0; i < digits.length; i++) {
			// Digit glyphs are 15 through 24 for 0 through 9, filled from the last slot so the
			// most significant digit comes first.
			digits[digits.length - 1 - i] = 15 + n % 10;
			n /= 10;
		}

		return digits;
	}

	private int glyphWidth(int[] arr, int i) {
		int w;
		if (arr[i] >= 91)
			w = 12;
		else
			w = 6;

		return w;
	}

	public int totalWidth(int[] glyphs, int start, int length) {
		int w = 0;
		// The loop stops at index length, so length acts as an end index; with start 0 it equals
		// the glyph count.
		for (int i = start; i < length; i++)
			w += glyphWidth(glyphs, i);

		return w;
	}

	public int[] concatArrays(int[] a, int[] b) {
		int[] combined = new int[a.length + b.length];

		System.arraycopy(a, 0, combined, 0, a.length);
		System.arraycopy(b, 0, combined, a.length, b.length);
		return combined;
	}
}
