/*
 * Encodes ARGB pixels as an indexed-colour PNG and writes the file through FileConnection.
 * saveImage checks free space and existence, then encodePng asks ColorQuantizer for 256 colours
 * and writes the signature, IHDR, PLTE, a zlib-compressed data chunk and IEND. The zlib stream
 * comes from a small deflate encoder that uses fixed Huffman codes and hash-chain matching. Its
 * bit buffer, code tables, hash chains, CRC and Adler sums live in one shared instance, and
 * release drops them after each encode. writeZlib stops when FractalCanvas.quitRequested is set,
 * and saveImage then fails the save.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

final public class PngExporter
{
	static private PngExporter instance;

	private int bitBuffer = 0;
	private int bitCount = 0;
	private short[] literalCodes = null;
	private byte[] literalLengths = null;
	private short[] distanceCodes = null;
	private byte[] distanceLengths = null;
	private Hashtable hashChains = null;
	private int adler;
	private int crc = 0;
	private int crcTable[] = null;
	/**
	 * Space required before encoding starts; a second check after encoding uses the real size plus
	 * 1024 bytes.
	 */
	private static long minFreeSpace = 30 * 1024;
	// the bit reversal of each 4-bit value, indexed by the value
	private static final String REVERSED_NIBBLES = "\0\10\4\14\2\12\6\16\1\11\5\15\3\13\7\17";

	private PngExporter()
	{
	}

	private void release()
	{
		literalCodes = null;
		literalLengths = null;
		distanceCodes = null;
		distanceLengths = null;
		crcTable = null;
		hashChains = null;
		System.gc();
	}

	/**
	 * Builds the whole PNG in memory. Any failure is rethrown as a plain Exception carrying only
	 * its message, and release runs either way.
	 */
	private static byte[] encodePng(int[] rgbArray, int w, int h, byte colorType) throws Exception
	{
		if (instance == null) {
			instance = new PngExporter();
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();

		ColorQuantizer quantizer = null;
		byte[] palette = null;
		int[] indexes = null;

		try {
			quantizer = new ColorQuantizer(rgbArray, w, h);
			indexes = quantizer.quantize(256);

			png.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
			// write IHDR chunk
			{
				byte[] chunk = new byte[17];
				chunk[0] = 0x49;
				chunk[1] = 0x48;
				chunk[2] = 0x44;
				chunk[3] = 0x52;
				// Width and height are written big-endian, followed by bit depth 8, the colour
				// type, and zero compression, filter and interlace methods.
				chunk[4] = (byte) ((w & 0xFF000000) >>> 24);
				chunk[5] = (byte) ((w & 0x00FF0000) >>> 16);
				chunk[6] = (byte) ((w & 0x0000FF00) >>> 8);
				chunk[7] = (byte) ((w & 0x000000FF) & 0xFF);
				chunk[8] = (byte) ((h & 0xFF000000) >>> 24);
				chunk[9] = (byte) ((h & 0x00FF0000) >>> 16);
				chunk[10] = (byte) ((h & 0x0000FF00) >>> 8);
				chunk[11] = (byte) ((h & 0x000000FF) & 0xFF);
				chunk[12] = 8;
				chunk[13] = colorType;
				chunk[14] = 0;
				chunk[15] = 0;
				chunk[16] = 0;

				instance.writeChunk(png, chunk);
			}

			// write PLTE chunk
			{
				palette = quantizer.getPalette();
				byte[] chunk = new byte[4 + palette.length];
				chunk[0] = 0x50;
				chunk[1] = 0x4C;
				chunk[2] = 0x54;
				chunk[3] = 0x45;
				System.arraycopy(palette, 0, chunk, 4, palette.length);

				instance.writeChunk(png, chunk);
			}

			// With one channel, each pixel is written as its palette index.
			instance.writeZlib(png, indexes, w, h, 1);

			// write IEND chunk
			instance.writeChunk(png, new byte[] {73, 69, 78, 68});
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		} finally {
			instance.release();
			png.close();
		}

		return png.toByteArray();
	}

	/**
	 * The chunk array starts with its four type bytes. The length field counts only the data after
	 * them, while the CRC covers type and data; both are big-endian.
	 */
	private void writeChunk(OutputStream outputStream, byte[] chunk) throws IOException
	{
		int chunkSize = chunk.length - 4;
		byte[] sizeBytes =
		    new byte[4];
		sizeBytes[0] = (byte) ((chunkSize & 0xFF000000) >>> 24);
		sizeBytes[1] = (byte) ((chunkSize & 0x00FF0000) >>> 16);
		sizeBytes[2] = (byte) ((chunkSize & 0x0000FF00) >>> 8);
		sizeBytes[3] = (byte) ((chunkSize & 0x000000FF) & 0xFF);

		outputStream.write(sizeBytes);
		outputStream.write(chunk);

		{
			crc = 0;
			// A CRC-32 table built from the reflected polynomial, once per instance until release.
			if (crcTable == null) {
				crcTable = new int[256];
				for (int i = 0; i < 256; i++) {
					int k = i;
					int bitsLeft = 8;
					while (--bitsLeft >= 0) {
						if ((k & 1) != 0) {
							k = 0xedb88320 ^ (k >>> 1);
						} else {
							k >>>= 1;
						}
					}
					crcTable[i] = k;
				}
			}

			for (int i = 0; i < chunk.length; i++) {
				int c = ~crc;
				c = crcTable[(c ^ chunk[i]) & 0xFF] ^ (c >>> 8);
				crc = ~c;
			}
		}

		long crcValue = crc & 0xFFFFFFFFL;
		sizeBytes[0] = (byte) ((crcValue & 0xFF000000L) >>> 24);
		sizeBytes[1] = (byte) ((crcValue & 0x00FF0000L) >>> 16);
		sizeBytes[2] = (byte) ((crcValue & 0x0000FF00L) >>> 8);
		sizeBytes[3] = (byte) ((crcValue & 0x000000FFL) & 0xFF);

		outputStream.write(sizeBytes);
	}

	private void writeZlib(OutputStream outputStream, int[] imageBytes, int imgWidth, int height, int channels) throws IOException
	{
		int startY = 0;
		int blockHeight = height;

		// 2 << 14 is 32768. It serves both as the row-group budget and as the step of the inner
		// block loop.
		final int MAX_DEFLATE_BLOCK_SIZE = 2 << 14;

		bitBuffer = 0;
		bitCount = 0;

		int startS = 0;
		int bytesRequired = MAX_DEFLATE_BLOCK_SIZE;

		ByteArrayOutputStream deflatedBytes = new ByteArrayOutputStream();
		{
			adler = 1;
			// The type bytes go first because writeChunk expects them at the front of the chunk
			// array.
			deflatedBytes.write(new byte[] {73, 68, 65, 84});
			initFixedCodes();

			// zlib header (CMF, FLG)
			deflatedBytes.write(120);
			deflatedBytes.write(94);

			while (blockHeight > 0) {
				// Rows per group fit the 32768-byte budget, with at least one row. Example: width
				// 240 with one channel gives 136 rows, and a buffer of 240*136 pixel bytes plus
				// 136 filter bytes.
				int approxBlockHeight = Math.min(bytesRequired / (imgWidth * channels), blockHeight);
				approxBlockHeight = Math.max(approxBlockHeight, 1);
				blockHeight -= approxBlockHeight;

				startS = startY * imgWidth;
				byte[] dataBuffer =
				    new byte[imgWidth * approxBlockHeight * channels + approxBlockHeight];
				int bufferIndex = 0;
				for (int s = startS; s < startS + (imgWidth * approxBlockHeight); s++) {
					if (FractalCanvas.quitRequested) {
						System.out.println("");
						return;
					}

					// Each row starts with filter type 0, so pixel bytes are stored unfiltered.
					if ((s % imgWidth) == 0) { // line filtering
						dataBuffer[bufferIndex++] = 0;
					}

					if (channels == 1) {
						dataBuffer[bufferIndex++] = (byte) imageBytes[s];
					} else if (channels >= 3) {
						dataBuffer[bufferIndex++] = (byte) ((imageBytes[s] & 0x00FF0000) >>> 16);
						dataBuffer[bufferIndex++] = (byte) ((imageBytes[s] & 0x0000FF00) >>> 8);
						dataBuffer[bufferIndex++] = (byte) ((imageBytes[s] & 0x000000FF) & 0xFF);
						if (channels > 3) {
							dataBuffer[bufferIndex++] = (byte) ((imageBytes[s] & 0xFF000000) >>> 24);
						}
					}
				}

				// end line filtering
				startY += approxBlockHeight;
				int uncompressedSize = dataBuffer.length;
				int currentSize = 0;
				int currentS = 0;
				int endS = Math.min(MAX_DEFLATE_BLOCK_SIZE, uncompressedSize);
				// block header: fixed Huffman codes, marked final on the last row group
				writeBits(deflatedBytes, 2 + (blockHeight == 0 ? 1 : 0), 3);
				while (currentSize < uncompressedSize) {
					while (currentSize < endS) {
						if (FractalCanvas.quitRequested) {
							return;
						}
						// copy dataBuffer into output
						int[] lengthData = findMatch(258, dataBuffer, currentSize);
						// Deflate cannot code matches shorter than 3 bytes, so such a byte goes
						// out as a literal.
						boolean noMatch = lengthData[0] < 3;

						if (noMatch) {
							int i = dataBuffer[currentSize] & 0xFF;
							writeBits(deflatedBytes, literalCodes[i], literalLengths[i]);
							updateAdler(dataBuffer, currentSize, 1);
							currentSize++;
							continue;
						}
						// match length code
						int lengthCode = lengthCode(lengthData[0] - 3);
						writeBits(deflatedBytes, literalCodes[lengthCode], literalLengths[lengthCode]);
						int nExtraBits;
						if ((nExtraBits = ((lengthCode - 261) / 4)) > 0 && nExtraBits <= 5) {
							writeBits(deflatedBytes, (lengthData[0] - 3) & (((1 << (nExtraBits)) - 1)), nExtraBits);
						}

						// match dist
						int distCode = distanceCode(lengthData[1] - 1);
						writeBits(deflatedBytes, distanceCodes[distCode], distanceLengths[distCode]);
						if ((nExtraBits = distCode / 2 - 1) > 0) {
							writeBits(deflatedBytes, (lengthData[1] - 1) & (((1 << (nExtraBits)) - 1)), nExtraBits);
						}

						// Adler-32 runs over the uncompressed bytes, so a match adds every byte it
						// covers.
						updateAdler(dataBuffer, currentSize, lengthData[0]);

						currentSize += lengthData[0];
					}

					currentS = endS;
					endS = Math.min(endS + MAX_DEFLATE_BLOCK_SIZE, uncompressedSize);
				}

				writeBits(deflatedBytes, literalCodes[256], literalLengths[256]);
			}

			// Pads the last partial byte before the big-endian Adler-32 trailer.
			flushBits(deflatedBytes);

			{
				long _adler32 = adler & 0xFFFFFFFFL;
				deflatedBytes.write((byte) ((_adler32 & 0xFF000000L) >>> 24));
				deflatedBytes.write((byte) ((_adler32 & 0x00FF0000L) >>> 16));
				deflatedBytes.write((byte) ((_adler32 & 0x0000FF00L) >>> 8));
				deflatedBytes.write((byte) ((_adler32 & 0x000000FFL) & 0xFF));
			}
		}
		writeChunk(outputStream, deflatedBytes.toByteArray());
		deflatedBytes.close();
	}

	private final void flushBits(ByteArrayOutputStream outputStream)
	{
		while (bitCount > 0) {
			outputStream.write((byte) bitBuffer);
			bitCount -= 8;
			bitBuffer >>>= 8;
		}

		if (bitCount <= 0) {
			bitCount = 0;
			bitBuffer = 0;
		}
	}

	/**
	 * Packs bits least significant first. Huffman codes must already be bit-reversed, and
	 * codeValue must fit in codeLength bits.
	 */
	private final void writeBits(ByteArrayOutputStream outputStream, int codeValue, int codeLength)
	{
		bitBuffer |= (codeValue << bitCount);
		bitCount += codeLength;
		while (bitCount >= 8) {
			outputStream.write((byte) bitBuffer);
			bitCount -= 8;
			bitBuffer >>>= 8;
		}
	}

	/**
	 * Reverses all 16 bits by swapping nibble positions and reversing each nibble through the
	 * table.
	 */
	private static short reverseBits(int i)
	{
		return (short) (((REVERSED_NIBBLES.charAt(i & 0xF) << 12) |
		        (REVERSED_NIBBLES.charAt((i >> 4) & 0xF) << 8) |
		        (REVERSED_NIBBLES.charAt((i >> 8) & 0xF) << 4) |
		        (REVERSED_NIBBLES.charAt(i >> 12))));
	}

	/**
	 * Builds the fixed deflate tables. Each code is shifted to the top of 16 bits and reversed, so
	 * it lands in the low bits ready for writeBits. Example: literal 0 has the 8-bit code 0x30,
	 * which becomes 0x3000 and reverses to 0x0C. Lengths 8, 9, 7 and 8 cover symbols 0-143,
	 * 144-255, 256-279 and 280-285, and all 30 distance codes are 5 bits.
	 */
	private void initFixedCodes()
	{
		if (literalCodes == null || literalLengths == null) {
			literalCodes = new short[286];
			literalLengths = new byte[286];

			int i;
			for (i = 0; i < 144; i++) {
				literalLengths[i] = 8;
				literalCodes[i] = reverseBits(0x30 + i << 8);
			}

			for (; i < 256; i++) {
				literalLengths[i] = 9;
				literalCodes[i] = reverseBits((0x190 - 0x90 + i) << 7);
			}

			for (; i < 280; i++) {
				literalLengths[i] = 7;
				literalCodes[i] = reverseBits((0 + i - 256) << 9);
			}

			for (; i < 286; i++) {
				literalCodes[i] = reverseBits(0xC0 - 280 + i << 8);
				literalLengths[i] = 8;
			}
		}
		if (distanceCodes == null || distanceLengths == null) {
			distanceCodes = new short[30];
			distanceLengths = new byte[30];
			for (int i = 0; i < 30; i++) {
				distanceLengths[i] = 5;
				distanceCodes[i] = reverseBits(i << 11);
			}
		}
	}

	/**
	 * Maps the match length minus 3 (0 to 255) to a symbol, moving up one group of four codes for
	 * each halving above 7. Example: 17 halves twice to 4, giving 257 + 8 + 4 = 269. The value 255
	 * (length 258) has its own symbol, 285.
	 */
	private static int lengthCode(int length)
	{
		if (length == 255){
			return 285;
		}
		int code = 257;
		int shifted = length;
		while (shifted >= 8){
			code += 4;
			shifted = shifted >> 1;
		}
		return code + shifted;
	}

	/**
	 * Maps the distance minus 1 to a symbol with two codes per halving. Example: 4 halves once to
	 * 2, giving code 4.
	 */
	private static int distanceCode(int distance)
	{
		int code = 0;
		while (distance >= 4){
			code += 2;
			distance = distance >> 1;
		}

		return code + distance;
	}

	/**
	 * Returns {length, distance} of the longest earlier match at srcOffset, or length 0 when there
	 * is none. Positions are grouped by the sum of their first two bytes, so a chain may hold
	 * non-matching positions, and each one is compared byte by byte. Every call appends the
	 * current offset to its chain, including calls that end in a literal.
	 */
	private int[] findMatch(int dataLength, byte[] input, int srcOffset)
	{
		if (hashChains == null) {
			hashChains = new Hashtable();
		}

		int bestDist = 0;
		int bestLength = 0;

		IntList chain = null;

		final int limit = 258;
		int offset = srcOffset;
		int matchLength = 0;
		int matchOffset = 0;

		final int nUniqueValues = 2;
		int hash = 0;
		int c = offset;
		while (c < input.length && c < offset + nUniqueValues) {
			hash += input[c] & 0xFF;
			c++;
		}

		Integer key = new Integer(hash);
		if (hashChains.containsKey(key)) {
			chain = (IntList) hashChains.get(key);

			int chainSize = chain.size();
			boolean found = false;
			// Walks the chain from its newest entry. It stops early only on a full 258-byte match,
			// and a candidate replaces the best only when it is strictly longer, so ties keep the
			// nearer distance.
			for (int i = chainSize; i >= 0 && !found; i--) {
				matchOffset = chain.get(i);
				matchLength = 0;
				int dist = offset - matchOffset;
				// deflate reaches back 32768 bytes at most
				while (matchOffset < offset && dist <= 32768) {
					if ((offset + matchLength) >= input.length) {
						break;
					}
					if (matchLength >= limit) {
						break;
					}

					byte b = input[matchOffset + matchLength];
					byte b2 = input[offset + matchLength];
					if (b != b2) {
						break;
					}

					matchLength++;
				}

				if (matchLength > bestLength) {
					bestDist = dist;
					bestLength = matchLength;
					if (matchLength == limit) {
						found = true;
					}
				}
			}

			chain.add(offset);
		} else {
			chain = new IntList();
			chain.add(offset);
			hashChains.put(key, chain);
		}

		return new int[] {
		        bestLength, bestDist
		};
	}

	/**
	 * s1 sums the bytes and s2 sums the running s1, both modulo 65521. Batches of 3800 bytes keep
	 * both sums below the int limit before each reduction.
	 */
	private void updateAdler(byte[] src, int srcOffset, int len)
	{
		int s1 = adler & 0xFFFF;
		int s2 = adler >>> 16;
		int n;
		while (len > 0) {
			n = 3800;
			if (n > len) {
				n = len;
			}
			len -= n;
			while (--n >= 0) {
				s1 = s1 + (src[srcOffset++] & 0xFF);
				s2 = s2 + s1;
			}
			s1 %= 65521;
			s2 %= 65521;
		}
		adler = (s2 << 16) | s1;
	}

	// Writes the pixels (taken from the image when none are given) as a PNG file
	// into the given directory; returns an error message, or null on success
	public static String saveImage(Image img, int[] argb, int width, int height, String dir)
	{
		String retval = null;
		FileConnection fc = null;
		OutputStream fileout = null;
		try {
			try {
				String location = dir + Texts.get(17);
				fc = (FileConnection) Connector.open(location);
				if (fc.availableSize() < minFreeSpace) {
					throw new Exception(Texts.get(23));
				}

				// An existing file is never overwritten.
				if (fc.exists()) {
					throw new Exception(Texts.get(3));
				}

				// Without a pixel array, the image's own size and pixels are used, and the width
				// and height arguments are ignored.
				if (argb == null) {
					width = img.getWidth();
					height = img.getHeight();
					argb = new int[width * height];
					img.getRGB(argb, 0, width, 0, 0, width, height);
				}

				byte[] bData = null;
				try {
					bData = PngExporter.encodePng(argb, width, height, (byte) 3);
				} catch (Throwable e) {
					System.out.println("");
					e.printStackTrace();
					throw new Exception(Texts.get(29));
				}

				// If quit was requested, or a file now exists at the path, that file is deleted
				// and the save fails.
				if (FractalCanvas.quitRequested || fc.exists()) {
					if (fc.exists()) {
						fc.delete();
					}
					throw new Exception(Texts.get(6));
				}

				if (fc.availableSize() < (bData.length + 1024)) {
					throw new Exception(Texts.get(23));
				}
				fc.create();
				fileout = fc.openDataOutputStream();
				fileout.write(bData);
				fileout.flush();
			} catch (IllegalArgumentException iae) {
				retval = Texts.get(2);
			} catch (Exception e) {
				retval = e.getMessage();
				e.printStackTrace();
			}
		} finally {
			try {
				if (fileout != null) {
					fileout.close();
				}
			} catch (Exception e) {
			}
			try {
				// fc is still null when Connector.open failed; the resulting exception is
				// swallowed here.
				fc.close();
			} catch (Exception e) {
			}
		}
		return retval;
	}
}
