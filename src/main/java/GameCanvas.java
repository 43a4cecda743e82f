/*
 * Provides the shared canvas runtime for the game. The constructor sets full-screen mode, seeds a
 * random source and reads the key-code table from "/k", and startThread then runs the subclass
 * tick() in a loop while paint passes drawing to render. Key events are mapped to indexes through
 * keyCodes and kept both as a bitmask of held keys and as a small ring queue of presses.
 * readHeader must fill the shared header, chunk and trailer buffers before any readImageData call,
 * which assembles a PNG that adjustHue or transformPng can rewrite, recomputing the CRC-32 and
 * Adler-32 checksums. All state is static, so the most recently constructed instance is the one
 * used.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends Canvas implements Runnable {

	public static Skeletor midlet;
	public static GameCanvas instance;
	/**
	 * Stream shared by every read helper; callers point it at a resource with openResource and
	 * must read items in the order they were written.
	 */
	public static DataInputStream israw;
	/**
	 * Cleared when run starts; setting it ends the loop after the current tick returns.
	 */
	public static boolean stopped;
	public static Thread gameThread;
	public static boolean menuOpen;
	/**
	 * While set, keyPressed drops mapped keys other than indexes 14 and 15, unless menuOpen is set
	 * or keyState is negative.
	 */
	public static boolean keyLocked;
	public static int keyState;
	/**
	 * header, trailer, chunkInfo and chunkCrc are filled by readHeader and copied into every PNG
	 * that readImageData builds.
	 */
	public static final byte[] header = new byte[8];
	public static final byte[] trailer = new byte[12];
	public static final byte[] chunkInfo = new byte[15];
	public static final byte[] chunkCrc = new byte[4];
	/**
	 * Holds 13 more bytes than the 16-bit count read just before it, and is copied verbatim with
	 * no checksum recomputed.
	 */
	public static byte[] payload;
	public static Random random;
	/**
	 * A code's position in this array is its key index, which is used as the bit number in keyMask
	 * and as the value stored in keyQueue.
	 */
	public static int[] keyCodes;
	public static int keyMask;
	/**
	 * When head equals tail the queue is empty; a push that catches up with head advances head, so
	 * at most nine presses are held.
	 */
	public static int queueHead;
	public static int queueTail;
	public static int[] keyQueue;

	static {
		queueHead = 0;
		queueTail = 0;
		keyQueue = new int[10];
		GameCanvas.crcTable = new int[256];
		GameCanvas.crcReady = false;
	}

	/**
	 * If reading "/k" fails, the error is only printed and keyCodes keeps its previous value (null
	 * on first construction), so keyIndex throws and keyPressed drops every key.
	 */
	public GameCanvas(final Skeletor midlet) {
		GameCanvas.instance = this;
		GameCanvas.midlet = midlet;
		setFullScreenMode(true);
		GameCanvas.random = new Random();
		GameCanvas.random.setSeed(System.currentTimeMillis());
		try {
			GameCanvas.israw = openResource("/k");
			GameCanvas.keyCodes = readIntArray();
			GameCanvas.israw.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void startThread() {
		// Does nothing while gameThread is non-null, so repeated startApp calls do not start a
		// second loop.
		if (GameCanvas.gameThread == null) {
			GameCanvas.gameThread = new Thread(this);
			GameCanvas.gameThread.start();
		}
	}

	public void run() {
		GameCanvas.stopped = false;
		while (!GameCanvas.stopped) {
			try {
				// Exceptions from tick are printed and the loop continues, so one failing frame
				// does not end the thread.
				tick();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public abstract void tick() throws Exception;

	public static final DataInputStream openResource(final String s) {
		return new DataInputStream(s.getClass().getResourceAsStream(s));
	}

	public static final byte[] readBlock() throws IOException {
		final byte[] block = new byte[GameCanvas.israw.readInt()];
		GameCanvas.israw.readFully(block);
		return block;
	}

	public static final int[] readIntArray() throws IOException {
		// The leading int is a byte count, so shifting right by 2 gives the number of ints: 40
		// yields 10 values.
		final int[] values = new int[GameCanvas.israw.readInt() >> 2];
		for (int j = 0; j < values.length; ++j) {
			values[j] = GameCanvas.israw.readInt();
		}
		return values;
	}

	public static final void readHeader() throws IOException {
		// Fixed read order: 8 header bytes, 15 chunk bytes, 4 chunk bytes, an unsigned 16-bit
		// count n, n + 13 payload bytes, then 12 trailer bytes.
		GameCanvas.israw.readFully(GameCanvas.header);
		GameCanvas.israw.readFully(GameCanvas.chunkInfo);
		GameCanvas.israw.readFully(GameCanvas.chunkCrc);
		GameCanvas.payload = new byte[13 + (GameCanvas.israw.readShort() & 0xFFFF)];
		GameCanvas.israw.readFully(GameCanvas.payload);
		GameCanvas.israw.readFully(GameCanvas.trailer);
	}

	// Rebuilds a whole PNG file from the shared header, palette and trailer plus the stored image data
	public static final byte[] readImageData() throws IOException {
		// The data length is an unsigned 16-bit value, so only the low two bytes of the data
		// chunk's 4-byte length are written; the zero-filled array keeps the high two at zero.
		final byte[] data = new byte[GameCanvas.israw.readShort() & 0xFFFF];
		GameCanvas.israw.readFully(data);
		final int payLoadLen = GameCanvas.payload.length;
		// 33 bytes for the header and first chunk, then the payload, the data, 12 bytes of length,
		// type and CRC around the data, and the 12-byte trailer.
		final byte[] png = new byte[33 + GameCanvas.payload.length + data.length + 12 + 12];
		int j = 0;
		System.arraycopy(GameCanvas.header, 0, png, j, 8);
		// chunkInfo lands at 11 to 25, so zero bytes 8 to 10 and byte 11 form the first chunk's
		// length; the two 16-bit values read next overwrite 18–19 and 22–23, the low halves of the
		// width and height that transformPng reads at 16 and 20.
		j = 11;
		System.arraycopy(GameCanvas.chunkInfo, 0, png, j, 15);
		j += 7;
		png[j++] = GameCanvas.israw.readByte();
		png[j++] = GameCanvas.israw.readByte();
		j += 2;
		png[j++] = GameCanvas.israw.readByte();
		png[j++] = GameCanvas.israw.readByte();
		// j is 12 here, so the CRC covers the type and data bytes 12 to 28 and is written at 29 to
		// 32; the payload is then copied from 33.
		writeCrc(png, j -= 12, 17);
		System.arraycopy(GameCanvas.payload, 0, png, j += 21, payLoadLen);
		j += payLoadLen;
		j += 2;
		png[j++] = (byte) (data.length >> 8);
		png[j++] = (byte) data.length;
		// chunkCrc supplies the 4 bytes just before the data, and the next CRC covers them
		// together with the data.
		System.arraycopy(GameCanvas.chunkCrc, 0, png, j, 4);
		System.arraycopy(data, 0, png, j += 4, data.length);
		writeCrc(png, j - 4, 4 + data.length);
		System.arraycopy(GameCanvas.trailer, 0, png, j + (4 + data.length), 12);
		return png;
	}

	public static final void loadImages(final Image[] array, final int count,
			final boolean flip, final int hue) throws IOException {
		// Each slot is cleared and System.gc() is called before loading, so the old image can be
		// freed first; repaint lets the screen show progress.
		for (int j = 0; j < count; ++j) {
			array[j] = null;
			System.gc();
			array[j] = loadImage(flip, hue);
			GameCanvas.instance.repaint();
		}
	}

	public static final Image loadImage(final boolean flip, final int hue)
			throws IOException {
		final byte[] png = readImageData();
		// A hue of -1 leaves the palette alone; flip applies transform 1, the vertical flip.
		if (hue != -1) {
			adjustHue(png, hue);
		}
		byte[] image = flip ? transformPng(png, 1)
				: png;
		return Image.createImage(image, 0, image.length);
	}

	public static final int randomInt(int n) {
		// Takes the remainder of nextInt and negates it if negative, which gives 0 to n-1 for
		// positive n: nextInt -7 with n 5 gives -2, returned as 2. An n of 0 throws
		// ArithmeticException.
		if ((n = GameCanvas.random.nextInt() % n) < 0) {
			return -n;
		}
		return n;
	}

	public static final void pushKey(final int n) {
		// Trace with head 0 and tail 9: the key goes into slot 9, tail wraps to 0 and meets head,
		// and head moves to 1, dropping the oldest press.
		GameCanvas.keyQueue[GameCanvas.queueTail++] = n;
		if (GameCanvas.queueTail >= 10) {
			GameCanvas.queueTail = 0;
		}
		if (GameCanvas.queueTail == GameCanvas.queueHead && ++GameCanvas.queueHead >= 10) {
			GameCanvas.queueHead = 0;
		}
	}

	public static final boolean isKeyDown(final int n) {
		return (GameCanvas.keyMask & (1 << n)) > 0;
	}

	public static final int pollKey() {
		if (GameCanvas.queueHead == GameCanvas.queueTail) {
			// -66 is the shared "no key" value, also returned by keyIndex.
			return -66;
		}
		final int n = GameCanvas.keyQueue[GameCanvas.queueHead++];
		if (GameCanvas.queueHead >= 10) {
			GameCanvas.queueHead = 0;
		}
		return n;
	}

	public static final void clearKeys() {
		GameCanvas.keyMask = 0;
	}

	public static final void clearQueue() {
		// Drops queued presses but keeps keyMask; resetKeys clears both.
		GameCanvas.queueTail = GameCanvas.queueHead;
	}

	public static final void resetKeys() {
		GameCanvas.queueTail = GameCanvas.queueHead;
		clearKeys();
	}

	public static final int keyIndex(final int n) {
		for (int j = 0; j < GameCanvas.keyCodes.length; ++j) {
			if (n == GameCanvas.keyCodes[j]) {
				return j;
			}
		}
		return -66;
	}

	public static void flushScreen() {
		GameCanvas.instance.repaint();
		GameCanvas.instance.serviceRepaints();
		Thread.yield();
	}

	public void paint(final Graphics graphics) {
		render(graphics);
	}

	public abstract void render(final Graphics graphics);

	public final void keyPressed(final int n) {
		try {
			int keyIndex;
			if (GameCanvas.keyLocked && (keyIndex = keyIndex(n)) != -66
					&& keyIndex != 14 && keyIndex != 15 && !GameCanvas.menuOpen
					&& GameCanvas.keyState >= 0) {
				return;
			}
			// Looked up again because the check above assigns keyIndex only when keyLocked is set.
			if ((keyIndex = keyIndex(n)) == -66) {
				return;
			}
			pushKey(keyIndex);
			GameCanvas.keyMask |= 1 << keyIndex;
		} catch (Exception ex) {
		}
	}

	public final void keyReleased(final int n) {
		try {
			final int keyIndex;
			if ((keyIndex = keyIndex(n)) == -66) {
				return;
			}
			// -1 - (1 << k) equals ~(1 << k), which clears only that key's bit: k 2 gives
			// ...11111011.
			GameCanvas.keyMask &= -1 - (1 << keyIndex);
		} catch (Exception ex) {
		}
	}

	public static final Image transformImage(final byte[] array, final int transform) {
		final byte[] png = transformPng(array, transform);
		return Image.createImage(png, 0, png.length);
	}

	// Rewrites the uncompressed image data of a PNG, flipping or rotating it depending on transform
	public static final byte[] transformPng(final byte[] array, final int transform) {
		int chunkIndex;
		// The chunk search starts at offset 8, past the 8 header bytes; the found chunk's first
		// eight data bytes are read as big-endian width and height.
		final int ihdrIndex = chunkIndex = findChunk(array, 1229472850, 8);
		final int chunkSize = findChunkSize(array, 1229472850, 8);
		chunkIndex += 8;
		int width = ((array[chunkIndex] & 0xFF) << 24) + ((array[chunkIndex + 1] & 0xFF) << 16)
				+ ((array[chunkIndex + 2] & 0xFF) << 8) + (array[chunkIndex + 3] & 0xFF);
		int height = ((array[chunkIndex + 4] & 0xFF) << 24) + ((array[chunkIndex + 5] & 0xFF) << 16)
				+ ((array[chunkIndex + 6] & 0xFF) << 8) + (array[chunkIndex + 7] & 0xFF);
		final byte colorType = array[chunkIndex + 9];
		// Bytes per pixel come from the colour-type bits: bit 0 set gives 1; otherwise 1, plus 2
		// for bit 1, plus 1 for bit 2, so type 2 gives 3 and type 6 gives 4.
		int pixelSize = 1;
		if ((colorType & 0x1) == 0x0) {
			if ((colorType & 0x2) != 0x0) {
				pixelSize += 2;
			}
			if ((colorType & 0x4) != 0x0) {
				++pixelSize;
			}
		}
		int sizeDiff = 0;
		// Transforms 5 and 6 swap the axes, and each row carries one filter byte, so the data
		// grows by width - height: width 4 and height 2 at one byte per pixel go from 2 × 5 = 10
		// to 4 × 3 = 12 bytes.
		if (transform == 5 || transform == 6) {
			sizeDiff = width - height;
		}
		final byte[] array2 = new byte[array.length + sizeDiff];
		final int dataIndex = findChunk(array, 1229209940, 8);
		System.arraycopy(array, 0, array2, 0, dataIndex);
		if (sizeDiff != 0) {
			int headerPos = ihdrIndex;
			headerPos += 8;
			array2[headerPos] = (byte) (height >> 24);
			array2[headerPos + 1] = (byte) (height >> 16);
			array2[headerPos + 2] = (byte) (height >> 8);
			array2[headerPos + 3] = (byte) height;
			array2[headerPos + 4] = (byte) (width >> 24);
			array2[headerPos + 5] = (byte) (width >> 16);
			array2[headerPos + 6] = (byte) (width >> 8);
			array2[headerPos + 7] = (byte) width;
			headerPos -= 4;
			// headerPos now points at the type field, so the CRC covers the type plus chunkSize
			// data bytes and lands right after them.
			writeCrc(array2, headerPos, chunkSize + 4);
		}
		int pos = dataIndex;
		int dataLen = findChunkSize(array, 1229209940, 8) + sizeDiff;
		array2[pos] = (byte) (dataLen >> 24);
		array2[pos + 1] = (byte) (dataLen >> 16);
		array2[pos + 2] = (byte) (dataLen >> 8);
		array2[pos + 3] = (byte) dataLen;
		pos += 4;
		array2[pos] = 73;
		array2[pos + 1] = 68;
		array2[pos + 2] = 65;
		array2[pos + 3] = 84;
		pos += 4;
		// Subtracting the 7 header bytes and the 4-byte Adler-32 leaves the count of raw row
		// bytes.
		dataLen -= 7;
		dataLen -= 4;
		// The rows are stored as a single uncompressed deflate block, with a 16-bit length and its
		// one's complement, so the row bytes must total at most 65535.
		array2[pos] = 120;
		array2[pos + 1] = -38;
		array2[pos + 2] = 1;
		array2[pos + 3] = (byte) dataLen;
		array2[pos + 4] = (byte) (dataLen >> 8);
		array2[pos + 5] = (byte) (65535 - dataLen);
		array2[pos + 6] = (byte) (65535 - dataLen >> 8);
		pos += 7;
		// Skips the first row's filter byte, which stays 0 from array creation; the loop writes 0
		// as every later filter byte.
		pos++;
		// Source pixels are read from the same offsets and copied raw, so the input must also hold
		// unfiltered rows right after a 7-byte header.
		final int stride = pixelSize * width + 1;
		int curRowStart;
		int curPixStep;
		int nextRowStep;
		switch (transform) {
		// Starts at the first pixel of the last row and steps right; nextRowStep then moves back
		// to the start of the row above, which flips the image vertically.
		case 1: {
			curRowStart = pos + stride * (height - 1);
			curPixStep = pixelSize;
			nextRowStep = -stride * 2 + 1;
			break;
		}
		// Walks each row from its last pixel leftwards, mirroring horizontally.
		case 2: {
			curRowStart = pos + stride - 1 - pixelSize;
			curPixStep = -pixelSize;
			nextRowStep = stride * 2 - 1;
			break;
		}
		// Runs backwards from the last pixel, turning the image half a turn.
		case 3: {
			curRowStart = pos + stride * height - 1 - pixelSize;
			curPixStep = -pixelSize;
			nextRowStep = -1;
			break;
		}
		// Each source column, read bottom to top, becomes an output row, which is a clockwise
		// quarter turn; the swap makes the loops follow the new shape.
		case 5: {
			curRowStart = pos + stride * (height - 1);
			curPixStep = -stride;
			nextRowStep = height * stride + pixelSize;
			final int swap = width;
			width = height;
			height = swap;
			break;
		}
		// Reads columns from the last one leftwards, each top to bottom, which is a
		// counter-clockwise quarter turn.
		case 6: {
			curRowStart = pos + stride - 1 - pixelSize;
			curPixStep = stride;
			nextRowStep = -height * stride - pixelSize;
			final int swap = width;
			width = height;
			height = swap;
			break;
		}
		// Any other transform, including 0 and 4, gives null.
		default: {
			return null;
		}
		}
		for (int j = height; --j >= 0;) {
			for (int k = width; --k >= 0;) {
				System.arraycopy(array, curRowStart, array2, pos, pixelSize);
				pos += pixelSize;
				curRowStart += curPixStep;
			}
			array2[pos] = 0;
			curRowStart += nextRowStep;
			++pos;
		}
		int crcPos = dataIndex;
		crcPos += 4;
		crcPos += 4;
		crcPos += 7;
		// The Adler-32 goes after the row bytes; the CRC-32 then covers the type, the 7 header
		// bytes, the rows and the Adler-32.
		writeChecksum(array2, crcPos, dataLen);
		crcPos -= 7;
		crcPos -= 4;
		writeCrc(array2, crcPos, 11 + dataLen + 4);
		final int tailPos = crcPos + (15 + dataLen + 4);
		if (sizeDiff != 0) {
			// Restores the source row count, so the offset below finds where the source data chunk
			// ends.
			height = width;
		}
		System.arraycopy(array, dataIndex + 4 + 4 + 7 + stride * height + 4 + 4, array2, tailPos,
				array.length - (dataIndex + 4 + 4 + 7 + stride * height + 4 + 4));
		return array2;
	}

	// Shifts the hue of every palette entry, keeping lightness and saturation
	public static final void adjustHue(final byte[] array, final int hue) {
		// Once the palette chunk is found, pos skips its length and type to the first entry.
		int pos = findChunk(array, 1347179589, 8);
		final int paletteSize = findChunkSize(array, 1347179589, 8);
		pos += 8;
		// Counts down by 3 per entry: a 6-byte palette runs twice (left 5, then 2).
		for (int left = paletteSize - 1; left >= 0; left -= 3) {
			int red = array[pos++] & 255;
			int green = array[pos++] & 255;
			int blue = array[pos] & 255;
			final int max = Math.max(Math.max(red, green), blue);
			final int min = Math.min(Math.min(red, green), blue);
			final int lightness = min + max >> 1;
			final int delta = max - min;
			final int saturation;
			if (lightness <= 0) {
				saturation = 0;
			} else {
				// Lightness is the midpoint of the min and max channels; saturation is scaled so
				// that 256 means full.
				saturation = (delta << 8) / (lightness <= 127 ? max + min : 512 - max - min);
			}
			final int high;
			if ((high = lightness <= 128 ? lightness * (256 + saturation) >> 8
					: lightness + saturation - (lightness * saturation >> 8)) <= 0) {
				blue = 0;
				green = 0;
				red = 0;
			} else {
				final int low = lightness + lightness - high;
				final int range = high - low;
				// Splits hue into six sectors of 256 steps. Hue 100 gives scaledHue 605, sector 2
				// and position 93, so red is low, green high and blue rising. Hue 255 gives sector
				// 6, which matches no case and keeps the original colour.
				final int scaledHue = (hue + 1) * 6 - 1;
				final int sector = scaledHue + 1 >> 8;
				final int step = (1 + high) * (1 + range) * (1 + (scaledHue - (sector << 8))) >> 16;
				final int rising = low + step;
				final int falling = high - step;
				switch (sector) {
				case 0:
					red = high;
					green = rising;
					blue = low;
					break;
				case 1:
					red = falling;
					green = high;
					blue = low;
					break;
				case 2:
					red = low;
					green = high;
					blue = rising;
					break;
				case 3:
					red = low;
					green = falling;
					blue = high;
					break;
				case 4:
					red = rising;
					green = low;
					blue = high;
					break;
				case 5:
					red = high;
					green = low;
					blue = falling;
					break;
				default:
					break;
				}
			}
			// pos still points at blue, so the channels are written backwards and pos then steps
			// to the next entry's red.
			final int greenPos = pos - 1;
			array[pos] = (byte) blue;
			pos = greenPos - 1;
			array[greenPos] = (byte) green;
			array[pos] = (byte) red;
			pos += 3;
		}
		// After the loop pos is just past the palette, so this offset is the type field and the
		// CRC covers the type plus the palette.
		writeCrc(array, pos - (paletteSize + 4), paletteSize + 4);
	}

	/**
	 * Walks chunks made of a 4-byte length, a 4-byte type, the data and a 4-byte CRC; returns the
	 * first match's offset, or -1 once the walk passes the end.
	 */
	public static final int findChunk(final byte[] array, final int type, int offset) {
		boolean found = false;
		do {
			final int length = ((array[offset] & 0xFF) << 24) + ((array[offset + 1] & 0xFF) << 16)
					+ ((array[offset + 2] & 0xFF) << 8) + (array[offset + 3] & 0xFF);
			if (((array[offset + 4] & 0xFF) << 24) + ((array[offset + 5] & 0xFF) << 16)
					+ ((array[offset + 6] & 0xFF) << 8) + (array[offset + 7] & 0xFF) == type) {
				found = true;
			} else {
				offset += 8;
				offset += length;
				offset += 4;
			}
		} while (!found && offset < array.length);
		if (offset < array.length) {
			return offset;
		}
		return -1;
	}

	/**
	 * Same walk as findChunk, but returns the matching chunk's length field.
	 */
	public static final int findChunkSize(final byte[] array, final int type, int offset) {
		boolean found = false;
		int length;
		do {
			length = ((array[offset] & 0xFF) << 24) + ((array[offset + 1] & 0xFF) << 16)
					+ ((array[offset + 2] & 0xFF) << 8) + (array[offset + 3] & 0xFF);
			if (((array[offset + 4] & 0xFF) << 24) + ((array[offset + 5] & 0xFF) << 16)
					+ ((array[offset + 6] & 0xFF) << 8) + (array[offset + 7] & 0xFF) == type) {
				found = true;
			} else {
				offset += 8;
				offset += length;
				offset += 4;
			}
		} while (!found && offset < array.length);
		if (offset < array.length) {
			return length;
		}
		return -1;
	}

	/**
	 * Standard reflected CRC-32 table with polynomial 0xEDB88320, built on the first writeCrc
	 * call.
	 */
	public static final void buildCrcTable() {
		int n = 256;
		while (--n >= 0) {
			long crc = n;
			for (int k = 0; k < 8; ++k) {
				if ((crc & 0x1L) != 0x0L) {
					crc = (crc >> 1 ^ 0xEDB88320L);
				} else {
					crc >>= 1;
				}
			}
			GameCanvas.crcTable[n] = (int) crc;
		}
		GameCanvas.crcReady = true;
	}

	public static final void writeCrc(final byte[] array, final int offset, final int length) {
		// Writes the CRC-32 big-endian into the 4 bytes after the range, so callers must leave
		// that room.
		long crc = 4294967295L;
		if (!GameCanvas.crcReady) {
			buildCrcTable();
		}
		for (int j = 0; j < length; ++j) {
			crc = GameCanvas.crcTable[(int) ((crc ^ array[offset + j] & 0xFFL) & 0xFFL)]
					& 0xFFFFFFFFL ^ crc >> 8;
		}
		crc ^= 4294967295L;
		array[offset + length] = (byte) (crc >> 24);
		array[offset + length + 1] = (byte) (crc >> 16);
		array[offset + length + 2] = (byte) (crc >> 8);
		array[offset + length + 3] = (byte) crc;
	}

	public static final void writeChecksum(final byte[] array, final int offset, final int length) {
		// Adler-32 with modulus 65521, reduced at every byte so the sums cannot overflow, and
		// stored big-endian after the range.
		int sum1 = 1;
		int sum2 = 0;
		for (int j = 0; j < length; ++j) {
			sum1 = (sum1 + (array[offset + j] & 0xFF)) % 65521;
			sum2 = (sum2 + sum1) % 65521;
		}
		final int adler = (sum2 << 16) + sum1;
		array[offset + length] = (byte) (adler >> 24);
		array[offset + length + 1] = (byte) (adler >> 16);
		array[offset + length + 2] = (byte) (adler >> 8);
		array[offset + length + 3] = (byte) adler;
	}

	private static boolean crcReady;
	private static int[] crcTable;
}
