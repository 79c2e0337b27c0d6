/*
 * Loads one dialog record from a resource stream and serves its pieces through getters. The record
 * is a fixed sequence of length-prefixed strings, four flag bytes, a segment count and a
 * '|'-separated raw string, and each string is stored as byte pairs that the constructor turns
 * into chars. Numeric fields arrive as text and are parsed only when non-empty, so empty text
 * leaves them at 0. The raw string is indexed once into start/end offsets so getRawSegment can cut
 * a segment without rescanning. Text, subtext and background are re-split on '\n' by splitLines on
 * every line-getter call, with a 1000-pixel limit in the small proportional font.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class DialogText {
	private String firstLine;
	private String titleLine;
	private String text;
	private String subtext;
	private int timeLimit;
	private boolean autoSkip;
	private boolean voiceEnabled;
	private int lineGap;
	private String title;
	private String speaker;
	private String background;
	private String portrait;
	private boolean wrapText;
	private boolean hasSound;
	private int lineCount;
	private String rawText;
	/**
	 * Inclusive start index in rawText of each '|'-separated segment, indexed by segment number.
	 */
	private short[] lineStarts;
	/**
	 * Inclusive end index in rawText of each segment; an empty segment has end one less than
	 * start.
	 */
	private short[] lineEnds;
	/**
	 * Highest segment index read from the stream; both offset arrays hold maxSegment + 1 entries.
	 */
	private byte maxSegment;

	public DialogText(String resourceName) {
		InputStream stream = null;
		try {
			stream = GameHolder.resourceReader.openResource(resourceName);
			DataInputStream dataStream = new DataInputStream(stream);
			// Each string field starts with a big-endian 16-bit byte count, and every two bytes
			// form one char. For example, prefix bytes 0x00 0x06 mean 6 bytes and therefore 3
			// chars.
			int length1 = (dataStream.readUnsignedByte() << 8)
					+ dataStream.readUnsignedByte();
			byte[] bytes1 = new byte[length1];
			dataStream.readFully(bytes1);
			StringBuffer buffer1 = new StringBuffer();
			// Each byte pair gives one char: the first byte minus 7 becomes the upper 8 bits, and
			// the second byte plus 9, masked to 8 bits, becomes the lower 8 bits.
			for (int idx1 = 0; idx1 < length1; idx1 += 2)
				buffer1
						.append((char) ((bytes1[idx1] - 7 << 8) + (bytes1[idx1 + 1] + 9 & 0xFF)));
			speaker = new String(buffer1);
			int length2 = (dataStream.readUnsignedByte() << 8)
					+ dataStream.readUnsignedByte();
			byte[] bytes2 = new byte[length2];
			dataStream.readFully(bytes2);
			StringBuffer buffer2 = new StringBuffer();
			for (int idx2 = 0; idx2 < length2; idx2 += 2)
				buffer2
						.append((char) ((bytes2[idx2] - 7 << 8) + (bytes2[idx2 + 1] + 9 & 0xFF)));
			title = new String(buffer2);
			// Four flag bytes follow in fixed order; only a byte of exactly 1 counts as true.
			autoSkip = (dataStream.readUnsignedByte() == 1);
			voiceEnabled = (dataStream.readUnsignedByte() == 1);
			wrapText = (dataStream.readUnsignedByte() == 1);
			hasSound = (dataStream.readUnsignedByte() == 1);
			int length3 = (dataStream.readUnsignedByte() << 8)
					+ dataStream.readUnsignedByte();
			byte[] bytes3 = new byte[length3];
			dataStream.readFully(bytes3);
			StringBuffer buffer3 = new StringBuffer();
			for (int idx3 = 0; idx3 < length3; idx3 += 2)
				buffer3
						.append((char) ((bytes3[idx3] - 7 << 8) + (bytes3[idx3 + 1] + 9 & 0xFF)));
			String timeLimitText = new String(buffer3);
			// Empty text leaves timeLimit at 0; non-numeric text throws NumberFormatException,
			// which the IOException handler below does not catch.
			if (!timeLimitText.equals(""))
				timeLimit = Integer.parseInt(timeLimitText);
			int length4 = (dataStream.readUnsignedByte() << 8)
					+ dataStream.readUnsignedByte();
			byte[] bytes4 = new byte[length4];
			dataStream.readFully(bytes4);
			StringBuffer buffer4 = new StringBuffer();
			for (int idx4 = 0; idx4 < length4; idx4 += 2)
				buffer4
						.append((char) ((bytes4[idx4] - 7 << 8) + (bytes4[idx4 + 1] + 9 & 0xFF)));
			String unusedText = new String(buffer4);
			if (!unusedText.equals(""))
				Integer.parseInt(unusedText);
			int length5 = (dataStream.readUnsignedByte() << 8)
					+ dataStream.readUnsignedByte();
			byte[] bytes5 = new byte[length5];
			dataStream.readFully(bytes5);
			StringBuffer buffer5 = new StringBuffer();
			for (int idx5 = 0; idx5 < length5; idx5 += 2)
				buffer5
						.append((char) ((bytes5[idx5] - 7 << 8) + (bytes5[idx5 + 1] + 9 & 0xFF)));
			text = new String(buffer5);
			if ((!text.equals("")) && (text != null)) {
				// splitLines returns no elements for empty text, so lines[0] is only read for
				// non-empty text.
				String[] lines = splitLines(text, 1000,
						Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n');
				// firstLine holds the text before the first '\n'; text that starts with '\n' gives
				// the empty string, because splitLines emits "" for a leading separator.
				firstLine = lines[0];
			}
			int length6 = (dataStream.readUnsignedByte() << 8)
					+ dataStream.readUnsignedByte();
			byte[] bytes6 = new byte[length6];
			dataStream.readFully(bytes6);
			StringBuffer buffer6 = new StringBuffer();
			for (int idx6 = 0; idx6 < length6; idx6 += 2)
				buffer6
						.append((char) ((bytes6[idx6] - 7 << 8) + (bytes6[idx6 + 1] + 9 & 0xFF)));
			subtext = new String(buffer6);
			if ((!subtext.equals("")) && (subtext != null)) {
				String[] lines = splitLines(subtext, 1000,
						Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n');
				// titleLine takes the first '\n'-separated piece of subtext, in the same way
				// firstLine is taken from text.
				titleLine = lines[0];
			}
			int length7 = (dataStream.readUnsignedByte() << 8)
					+ dataStream.readUnsignedByte();
			byte[] bytes7 = new byte[length7];
			dataStream.readFully(bytes7);
			StringBuffer buffer7 = new StringBuffer();
			for (int idx7 = 0; idx7 < length7; idx7 += 2)
				buffer7
						.append((char) ((bytes7[idx7] - 7 << 8) + (bytes7[idx7 + 1] + 9 & 0xFF)));
			// background is stored whole; getBackgroundLine splits it on each call.
			background = new String(buffer7);
			int length8 = (dataStream.readUnsignedByte() << 8)
					+ dataStream.readUnsignedByte();
			byte[] bytes8 = new byte[length8];
			dataStream.readFully(bytes8);
			StringBuffer buffer8 = new StringBuffer();
			for (int idx8 = 0; idx8 < length8; idx8 += 2)
				buffer8
						.append((char) ((bytes8[idx8] - 7 << 8) + (bytes8[idx8 + 1] + 9 & 0xFF)));
			String lineGapText = new String(buffer8);
			if (!lineGapText.equals(""))
				lineGap = Integer.parseInt(lineGapText);
			int length9 = (dataStream.readUnsignedByte() << 8)
					+ dataStream.readUnsignedByte();
			byte[] bytes9 = new byte[length9];
			dataStream.readFully(bytes9);
			StringBuffer buffer9 = new StringBuffer();
			for (int idx9 = 0; idx9 < length9; idx9 += 2)
				buffer9
						.append((char) ((bytes9[idx9] - 7 << 8) + (bytes9[idx9 + 1] + 9 & 0xFF)));
			String lineCountText = new String(buffer9);
			if (!lineCountText.equals(""))
				lineCount = Integer.parseInt(lineCountText);
			int length10 = (dataStream.readUnsignedByte() << 8)
					+ dataStream.readUnsignedByte();
			byte[] bytes10 = new byte[length10];
			dataStream.readFully(bytes10);
			StringBuffer buffer10 = new StringBuffer();
			for (int idx10 = 0; idx10 < length10; idx10 += 2)
				buffer10
						.append((char) ((bytes10[idx10] - 7 << 8) + (bytes10[idx10 + 1] + 9 & 0xFF)));
			portrait = new String(buffer10);
			// Read as a signed byte, so a stored value above 127 comes out negative, and anything
			// below -1 makes the array allocation below throw.
			maxSegment = dataStream.readByte();
			// rawLength counts bytes; the char count scanned below is rawLength >> 1.
			int rawLength = (dataStream.readUnsignedByte() << 8)
					+ dataStream.readUnsignedByte();
			// Array sizes come from maxSegment, so the stored count must be at least the number of
			// '|' chars in rawText, or the scan indexes past the arrays.
			lineStarts = new short[maxSegment + 1];
			lineEnds = new short[maxSegment + 1];
			byte[] bytes11 = new byte[rawLength];
			dataStream.readFully(bytes11);
			StringBuffer buffer11 = new StringBuffer();
			for (int idx11 = 0; idx11 < rawLength; idx11 += 2)
				buffer11
						.append((char) ((bytes11[idx11] - 7 << 8) + (bytes11[idx11 + 1] + 9 & 0xFF)));
			rawText = new String(buffer11);
			// For each '|' the scan closes the segment before it: its start is one past the
			// previous bar (0 for the first) and its end is the char just before this bar. For
			// example, "ab|c" gives segment 0 = [0,1] in the loop and segment 1 = [3,3] after it.
			byte lineIndex = 0;
			short lastBar = -1;
			for (short pos = 0; pos < rawLength >> 1; pos++) {
				if (buffer11.charAt(pos) == '|') {
					lineStarts[lineIndex] = (short) (lastBar + 1);
					lineEnds[lineIndex] = (short) (pos - 1);
					lineIndex++;
					lastBar = pos;
				}
			}
			// The last segment runs from after the final bar to the end; with no bar it spans the
			// whole string, and "ab|" yields start 3, end 2, which is an empty segment.
			lineStarts[lineIndex] = (short) (lastBar + 1);
			lineEnds[lineIndex] = (short) ((rawLength >> 1) - 1);
		} catch (IOException ex) {
		} finally {
			// Any exception from close is swallowed; an IOException while reading leaves every
			// later field at its default.
			try {
				stream.close();
			} catch (Exception ex) {
			}
		}
	}

	public final int getLineCount() {
		return lineCount;
	}

	public final boolean isWrapText() {
		return wrapText;
	}

	public final boolean hasSound() {
		return hasSound;
	}

	/**
	 * Re-splits text on each call; index must be below the piece count or
	 * ArrayIndexOutOfBoundsException follows. Pieces break at '\n' and also where a run would
	 * exceed 1000 pixels.
	 */
	public final String getLine(int index) {
		String[] lines = splitLines(text, 1000,
				Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n');
		return lines[index];
	}

	public final String getSubLine(int index) {
		String[] lines = splitLines(subtext, 1000,
				Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n');
		return lines[index];
	}

	public final int getTimeLimit() {
		return timeLimit;
	}

	public final boolean isVoiceEnabled() {
		return voiceEnabled;
	}

	public final int getLineGap() {
		return lineGap;
	}

	public final String getTitle() {
		return title;
	}

	public final String getSpeaker() {
		return speaker;
	}

	/**
	 * The stored end is inclusive, hence the + 1 for substring's exclusive end; index must be
	 * between 0 and maxSegment.
	 */
	public final String getRawSegment(int index) {
		return rawText.substring(lineStarts[index], lineEnds[index] + 1);
	}

	public final String getBackgroundLine(int index) {
		String[] lines = splitLines(background, 1000,
				Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n');
		return lines[index];
	}

	public final String getFirstLine() {
		return firstLine;
	}

	/**
	 * Splits at each separator char, and also wherever adding the next char would push the width
	 * past maxWidth; in that case the char starts the next piece. A separator at the current
	 * position yields "", so "a\n\nb" gives "a", "", "b", while a trailing separator adds no empty
	 * piece and empty text gives zero pieces.
	 */
	public static String[] splitLines(String text, int maxWidth, Font font,
			char separator) {
		Vector segments = new Vector();
		int pos = 0;
		int length = text.length();
		while (pos < length) {
			if (text.charAt(pos) == separator) {
				segments.addElement("");
				pos++;
			} else {
				boolean found = false;
				// offset starts at 1, so every piece holds at least one char even when that char
				// alone is wider than maxWidth.
				for (int offset = 1; pos + offset < length; offset++) {
					if (text.charAt(pos + offset) == separator) {
						segments.addElement(text.substring(pos, pos + offset));
						pos += offset + 1;
						found = true;
						break;
					}
					// Measures chars pos through pos + offset. The separator test runs first, so a
					// separator char is never measured, and on overflow the char at pos + offset
					// is left for the next piece.
					if (font.charsWidth(text.toCharArray(), pos,
							offset + 1) > maxWidth) {
						segments.addElement(text.substring(pos, pos + offset));
						pos += offset;
						found = true;
						break;
					}
				}
				// No separator or overflow before the end: the rest of the text becomes the last
				// piece and scanning stops.
				if (!found) {
					segments.addElement(text.substring(pos));
					break;
				}
			}
		}
		int size = segments.size();
		String[] result = new String[size];
		for (int k = 0; k < size; k++)
			result[k] = (String) segments.elementAt(k);
		return result;
	}
}
