/*
 * Static helpers for random numbers, string replacement, text wrapping, fonts and a solid-color
 * fill. The fill keeps one pixel buffer a quarter of the screen in size, refills it only when the
 * color changes, and draws tall or large regions from it in four bands. wrapText splits text on
 * explicit line feeds and on measured font width.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameUtil {
	/**
	 * Draws from randomRange until the result differs from val; for example, val 2 over 1..3
	 * returns 1 or 3.
	 */
	public static int randomExcluding(int val, int from, int to) {
		for (int res;;) {
			if ((res = randomRange(from, to)) != val)
				return res;
		}
	}

	/**
	 * Partial Fisher-Yates shuffle over the values 0 to to-1: each pick swaps the chosen value to
	 * the end of the shrinking range, so the count results are distinct. It throws when count
	 * exceeds to.
	 */
	public static int[] randomSample(int from, int to, int count) {
		int size = to;
		if (count > size) {
			throw new RuntimeException(
					"IllegalArgumentsException: \"count\" shoud NOT greater than (end - benin)");
		}
		int[] array = new int[size];
		for (int i = 0; i < size; i++) {
			array[i] = i;
		}
		int[] res = new int[count];
		Random rnd = new Random();
		for (int i = 0; i < count; i++) {
			int r = Math.abs(rnd.nextInt()) % size;
			res[i] = array[r];
			int val = array[r];
			array[r] = array[size - 1];
			array[size - 1] = val;
			--size;
		}
		return res;
	}

	/**
	 * Replaces only the first occurrence and returns source itself when oldString is absent.
	 */
	public static String replaceFirst(String source, String oldString, String newString) {
		int index;
		String res;
		if ((index = source.indexOf(oldString)) != -1) {
			res = source.substring(0, index) + newString +
					source.substring(index + oldString.length());
		} else {
			res = source;
		}
		return res;
	}

	/**
	 * The result lies in from..to inclusive: from 3 and to 5 give a remainder of 0..2, plus 3.
	 */
	public static final int randomRange(int from, int to) {
		return abs(random.nextInt()) % (to - from + 1) + from;
	}

	public static final int abs(int n) {
		return (n < 0) ? -n : n;
	}

	private static Random random = new Random();

	public static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static final Font smallBoldFont =
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font fallbackFont =
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Width of one CJK character and the line height, both in defaultFont, fixed when the class
	 * loads.
	 */
	public static final int chineseCharWidth;
	public static final int fontHeight;

	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		chineseCharWidth = defaultFont.stringWidth("中");
		fontHeight = defaultFont.getHeight();
	}

	public static final int measureText(String text) {
		return defaultFont.stringWidth(text);
	}

	/**
	 * Read once at class load, so later changes to the screen size do not resize the buffer.
	 */
	private static int bufferWidth = GameCanvas.screenWidth;
	private static int bufferHeight = GameCanvas.screenHeight;

	/**
	 * A quarter of the screen: 320 x 60 = 19200 ints at the default size.
	 */
	private static int[] pixelBuffer = new int[bufferWidth * (bufferHeight >> 2)];
	private static int alphaSeed = 117;
	private static int spareCounterA = 0;
	private static int spareCounterB = 0;
	private static int spareCounterC = 0;
	/**
	 * Alpha 117 in the top byte, with all color bits zero.
	 */
	public static int fullColor = alphaSeed << 24;
	/**
	 * Color currently held in pixelBuffer; a matching value skips the refill, and the initial 0
	 * matches the zeroed array.
	 */
	private static int lastFillColor = 0;

	/**
	 * Fill region of screen with given color, using a cached pixel buffer.
	 * 
	 * @param g Graphics
	 * @param value background color
	 * @param x x-coord
	 * @param y y-coord
	 * @param width width
	 * @param height height
	 */
	public static void drawBuffer(Graphics g, int value, int x, int y, int width, int height) {
		boolean separated = false;
		// Draw in four bands when the region does not fit into the buffer at once.
		int bandHeight = bufferHeight >> 2;
		// Banding is used for full-width regions taller than one band, or for any region larger
		// than the buffer; a 320x240 fill takes four 60-row bands.
		if (((height > bandHeight) && width == bufferWidth) || (width * height) > pixelBuffer.length
		) {
			separated = true;
		}

		// The refill is unrolled in steps of 1000 per outer pass, then 100, then 10, then single
		// entries; with len 19200, the first loop covers 0..18999 and the 100-step loop covers the
		// last 200.
		if (lastFillColor != value) {
			int len = bufferWidth * bandHeight;
			int i = 0;

			for (; i < (len / 1000) * 1000; i += 100) {
				fillBufferRow(i, value);
				fillBufferRow(i += 100, value);
				fillBufferRow(i += 100, value);
				fillBufferRow(i += 100, value);
				fillBufferRow(i += 100, value);
				fillBufferRow(i += 100, value);
				fillBufferRow(i += 100, value);
				fillBufferRow(i += 100, value);
				fillBufferRow(i += 100, value);
				fillBufferRow(i += 100, value);
			}
			int end = i + ((len - i) / 100) * 100;
			for (; i < end; i += 100) {
				fillBufferRow(i, value);
			}
			end = i + ((len - i) / 10) * 10;
			for (; i < end; i += 10) {
				pixelBuffer[i] = value;
				pixelBuffer[i + 1] = value;
				pixelBuffer[i + 2] = value;
				pixelBuffer[i + 3] = value;
				pixelBuffer[i + 4] = value;
				pixelBuffer[i + 5] = value;
				pixelBuffer[i + 6] = value;
				pixelBuffer[i + 7] = value;
				pixelBuffer[i + 8] = value;
				pixelBuffer[i + 9] = value;
			}
			for (; i < len; i++) {
				pixelBuffer[i] = value;
			}
			lastFillColor = value;
		}
		if (separated) {
			// Every band reads the buffer from offset 0, which works because all its pixels share
			// one color; processAlpha true makes the color's alpha byte blend.
			for (int i = 0; i < 4; i++) {
				g.drawRGB(pixelBuffer, 0, width, x, y + (height >> 2) * i, width, height >> 2,
						true);
			}
			// The rows past four whole bands, when height is not a multiple of four.
			g.drawRGB(pixelBuffer, 0, width, x, y + (height >> 2) * 4, width, height & 3, true);
		} else {
			// Regions that fit are drawn in a single call.
			g.drawRGB(pixelBuffer, 0, width, x, y, width, height, true);
		}
	}

	/** Fills 100 consecutive entries of the pixel buffer starting at {@code i}. */
	private static void fillBufferRow(int i, int value) {
		pixelBuffer[i] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i += 1] = value;
		pixelBuffer[i + 1] = value;
	}

	/**
	 * Each line grows one char at a time until a line feed ends it or the next char would exceed
	 * allowance, and each line keeps at least one char even when that char alone is too wide. With
	 * 12-pixel chars and allowance 30, "abcd" gives "ab" and "cd".
	 */
	public static String[] wrapText(String text, int allowance, Font font, char spareChar) {
		Vector lines = new Vector();
		String currentLine;// current line to add into output
		int size = text.length();
		int index = 0;// index of lookforward


		for (int offset = 0; offset < size; ) {

			////////////// Manually specified line-feed ////////////////////////
			if (text.charAt(offset) == '\n') {
				lines.addElement("");
				offset++;
				continue;
			}
			boolean added = false;

			for (index = 1; offset + index < size; index++) {

				////////////// Manually specified line-feed ////////////////////////
				if (text.charAt(offset + index) == '\n') {
					currentLine = text.substring(offset, offset + index);
					lines.addElement(currentLine);

					added = true;
					// skip the line feed char
					offset += index + 1;
					break;
				}
				////////// Automatic-wrap according to font width ///////////////////
				if (font.charsWidth(text.toCharArray(), offset, index + 1) > allowance) {
					currentLine = text.substring(offset, offset + index);
					lines.addElement(currentLine);
					offset += index;
					added = true;
					break;
				}
			}
			// No break was found, so the rest fits and becomes the last line; a line feed ending
			// the text after a line of chars adds no empty line.
			if (!added) {
				lines.addElement(text.substring(offset));
				break;
			}
		}
		int numberOfLines = lines.size();
		String[] output = new String[numberOfLines];
		for (int i = 0; i < numberOfLines; i++) {
			output[i] = (String) lines.elementAt(i);
		}
		return output;
	}

}
