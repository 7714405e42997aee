/*
 * Encodes a whole image to a JPEG stream inside the constructor. Pixels first become Y, Cb and Cr
 * planes. Then the headers are written, and each 16x16 group is coded as four Y blocks plus one
 * averaged Cb block and one averaged Cr block. writeBlock transforms and quantises with the scaled
 * tables in quant, then codes through the codes and sizes tables that are filled while the Huffman
 * header is written, so that header must come before any block. Bits pass through bitBuffer and
 * bitCount to out, which is neither flushed nor closed.
 */
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/**
 * Writes an image as a baseline JFIF JPEG: YCbCr with 2x2 chroma subsampling,
 * the quantisation and Huffman tables of Annex K of the JPEG specification,
 * the quantisation scaled by the quality (1 to 100; 100 keeps every value 1).
 */
class JpegEncoder {
	// natural index of each zigzag position
	static final int[] ZIGZAG = { 0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25,
			18, 11, 4, 5, 12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14,
			21, 28, 35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44,
			51, 58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63 };
	// luminance and chrominance quantisation, natural order (K.1, K.2)
	static final int[][] QUANT = {
			{ 16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58, 60, 55,
					14, 13, 16, 24, 40, 57, 69, 56, 14, 17, 22, 29, 51, 87, 80,
					62, 18, 22, 37, 56, 68, 109, 103, 77, 24, 35, 55, 64, 81,
					104, 113, 92, 49, 64, 78, 87, 103, 121, 120, 101, 72, 92,
					95, 98, 112, 100, 103, 99 },
			{ 17, 18, 24, 47, 99, 99, 99, 99, 18, 21, 26, 66, 99, 99, 99, 99,
					24, 26, 56, 99, 99, 99, 99, 99, 47, 66, 99, 99, 99, 99, 99,
					99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99,
					99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99,
					99, 99, 99 } };
	// Huffman tables DC and AC luminance, DC and AC chrominance (K.3): the
	// number of codes of each length 1..16, then the values
	static final int[][] HUFFMAN = {
			{ 0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5,
					6, 7, 8, 9, 10, 11 },
			{ 0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d, 0x01, 0x02,
					0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06,
					0x13, 0x51, 0x61, 0x07, 0x22, 0x71, 0x14, 0x32, 0x81, 0x91,
					0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0,
					0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16, 0x17, 0x18,
					0x19, 0x1a, 0x25, 0x26, 0x27, 0x28, 0x29, 0x2a, 0x34, 0x35,
					0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47,
					0x48, 0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59,
					0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69, 0x6a, 0x73,
					0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x83, 0x84, 0x85,
					0x86, 0x87, 0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96,
					0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7,
					0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8,
					0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9,
					0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda,
					0xe1, 0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea,
					0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8, 0xf9, 0xfa },
			{ 0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5,
					6, 7, 8, 9, 10, 11 },
			{ 0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77, 0x00, 0x01,
					0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41,
					0x51, 0x07, 0x61, 0x71, 0x13, 0x22, 0x32, 0x81, 0x08, 0x14,
					0x42, 0x91, 0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0,
					0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25,
					0xf1, 0x17, 0x18, 0x19, 0x1a, 0x26, 0x27, 0x28, 0x29, 0x2a,
					0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46,
					0x47, 0x48, 0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58,
					0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69, 0x6a,
					0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x82, 0x83,
					0x84, 0x85, 0x86, 0x87, 0x88, 0x89, 0x8a, 0x92, 0x93, 0x94,
					0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5,
					0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6,
					0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5, 0xc6, 0xc7,
					0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8,
					0xd9, 0xda, 0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9,
					0xea, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8, 0xf9, 0xfa } };
	// DCT basis: C(u)/2 cos((2x+1)u pi/16)
	static final double[][] COS = new double[8][8];
	static {
		// Fills the 8x8 basis once for the separable DCT; u = 0 takes sqrt(1/8), the C(0) = 1/sqrt
		// 2 of the formula halved.
		for (int u = 0; u < 8; ++u) {
			for (int x = 0; x < 8; ++x) {
				COS[u][x] = (u == 0 ? Math.sqrt(0.125) : 0.5)
						* Math.cos((2 * x + 1) * u * Math.PI / 16);
			}
		}
	}

	OutputStream out;
	/**
	 * Scaled quantisers in natural order, one row for luminance and one for chrominance.
	 */
	int[][] quant = new int[2][64];
	/**
	 * Code bits and code length of each symbol for the four tables in HUFFMAN's order.
	 */
	int[][] codes = new int[4][256];
	int[][] sizes = new int[4][256];
	/**
	 * Previous DC coefficient of Y, Cb and Cr, each starting at 0.
	 */
	int[] predictors = new int[3];
	/**
	 * Pending bits sit in the low bitCount bits; bitCount stays under 8 between calls.
	 */
	int bitBuffer;
	int bitCount;
	int width;
	int height;
	// Y, Cb and Cr of each pixel
	double[][] planes;

	public JpegEncoder(Image image, int quality, OutputStream out)
			throws IOException {
		this.out = out;
		width = image.getWidth();
		height = image.getHeight();
		int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, 0, 0, width, height);
		planes = new double[3][rgb.length];
		for (int i = 0; i < rgb.length; ++i) {
			int r = (rgb[i] >> 16) & 0xff;
			int g = (rgb[i] >> 8) & 0xff;
			int b = rgb[i] & 0xff;
			// Y is level-shifted by 128 while Cb and Cr are already centred on zero, so every
			// plane is signed as the DCT needs.
			planes[0][i] = 0.299 * r + 0.587 * g + 0.114 * b - 128;
			planes[1][i] = -0.168736 * r - 0.331264 * g + 0.5 * b;
			planes[2][i] = 0.5 * r - 0.418688 * g - 0.081312 * b;
		}
		// Quality is clamped to 1..100 and turned into a percentage scale: 50 gives 100 (tables as
		// they are), 75 gives 50, 10 gives 500, 100 gives 0.
		quality = Math.max(1, Math.min(quality, 100));
		int scale = quality < 50 ? 5000 / quality : 200 - 2 * quality;

		out.write(new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff,
				(byte) 0xe0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1,
				0, 0 });
		// Length 132: the length field, then for each of two tables one table-number byte and 64
		// values.
		writeMarker(0xdb, 2 + 2 * 65);
		for (int t = 0; t < 2; ++t) {
			out.write(t);
			for (int k = 0; k < 64; ++k) {
				// Rounded scaling clamped to 1..255 for 8-bit tables: at quality 10 the first
				// luminance value 16 becomes (16*500+50)/100 = 80. Values go out in zigzag order,
				// while quant keeps natural order for writeBlock.
				int q = (QUANT[t][ZIGZAG[k]] * scale + 50) / 100;
				quant[t][ZIGZAG[k]] = q = Math.max(1, Math.min(q, 255));
				out.write(q);
			}
		}
		// Length 17 covers precision, height, width and three components of three bytes each; Y
		// takes 2x2 sampling and table 0, Cb and Cr take 1x1 and table 1.
		writeMarker(0xc0, 17);
		out.write(8);
		writeShort(height);
		writeShort(width);
		out.write(new byte[] { 3, 1, 0x22, 0, 2, 0x11, 1, 3, 0x11, 1 });
		// Each of the four tables takes a class-and-number byte, 16 counts and its values: 12 for
		// each DC table, 162 for each AC table.
		writeMarker(0xc4, 2 + 4 * 17 + 2 * 12 + 2 * 162);
		for (int t = 0; t < 4; ++t) {
			// Class goes in the high nibble and number in the low: t = 1 gives 0x10 (AC 0), t = 2
			// gives 0x01 (DC 1).
			out.write((t & 1) << 4 | t >> 1);
			int code = 0;
			int k = 16;
			// Canonical codes run consecutively within a length and double when the length grows.
			// In the DC luminance table, value 0 gets 00, values 1 to 5 get 010 to 110, and value
			// 6 gets 1110.
			for (int length = 1; length <= 16; ++length) {
				for (int i = 0; i < HUFFMAN[t][length - 1]; ++i, ++k) {
					codes[t][HUFFMAN[t][k]] = code++;
					sizes[t][HUFFMAN[t][k]] = length;
				}
				code <<= 1;
			}
			for (int i = 0; i < HUFFMAN[t].length; ++i) {
				out.write(HUFFMAN[t][i]);
			}
		}
		writeMarker(0xda, 12);
		// Y uses DC and AC table 0, Cb and Cr table 1 of each class; the full spectrum 0 to 63 is
		// coded in one scan.
		out.write(new byte[] { 3, 1, 0, 2, 0x11, 3, 0x11, 0, 63, 0 });

		double[] block = new double[64];
		for (int y = 0; y < height; y += 16) {
			for (int x = 0; x < width; x += 16) {
				// Four Y blocks in the order top-left, top-right, bottom-left, bottom-right,
				// chosen by bit 0 and bit 1 of i.
				for (int i = 0; i < 4; ++i) {
					for (int j = 0; j < 64; ++j) {
						block[j] = sample(0, x + (i & 1) * 8 + (j & 7), y
								+ (i >> 1) * 8 + (j >> 3));
					}
					writeBlock(block, 0);
				}
				for (int c = 1; c < 3; ++c) {
					for (int j = 0; j < 64; ++j) {
						// Each chroma sample averages a 2x2 pixel square, so one 8x8 block covers
						// the whole 16x16 group.
						int sx = x + (j & 7) * 2;
						int sy = y + (j >> 3) * 2;
						block[j] = (sample(c, sx, sy) + sample(c, sx + 1, sy)
								+ sample(c, sx, sy + 1) + sample(c, sx + 1,
								sy + 1)) / 4;
					}
					writeBlock(block, c);
				}
			}
		}
		// With 3 bits pending, 10 bits result, so one byte goes out and 2 bits stay behind; with
		// none pending nothing is written.
		writeBits(0x7f, 7);// fills the last byte with ones
		out.write(new byte[] { (byte) 0xff, (byte) 0xd9 });
	}

	// the value of a plane at a point, the edge repeated beyond the image
	private double sample(int plane, int x, int y) {
		// Coordinates past the right or bottom edge are clamped, so partial groups repeat the last
		// column and row.
		return planes[plane][Math.min(y, height - 1) * width
				+ Math.min(x, width - 1)];
	}

	private void writeMarker(int marker, int length) throws IOException {
		out.write(0xff);
		out.write(marker);
		writeShort(length);
	}

	private void writeShort(int value) throws IOException {
		// OutputStream.write keeps only the low byte, so these two calls write 16 bits big-endian.
		out.write(value >> 8);
		out.write(value);
	}

	// transforms, quantises and Huffman codes one block of a component
	private void writeBlock(double[] block, int component) throws IOException {
		int table = component == 0 ? 0 : 1;
		double[] rows = new double[64];
		// The first pass transforms each column along y; the second transforms those results along
		// x, producing coefficients in zigzag order.
		for (int v = 0; v < 8; ++v) {
			for (int x = 0; x < 8; ++x) {
				double sum = 0;
				for (int y = 0; y < 8; ++y) {
					sum += COS[v][y] * block[y * 8 + x];
				}
				rows[v * 8 + x] = sum;
			}
		}
		int[] coefficients = new int[64];
		for (int k = 0; k < 64; ++k) {
			int v = ZIGZAG[k] >> 3;
			int u = ZIGZAG[k] & 7;
			double sum = 0;
			for (int x = 0; x < 8; ++x) {
				sum += COS[u][x] * rows[v * 8 + x];
			}
			// Divides by the natural-order quantiser and rounds half up.
			coefficients[k] = (int) Math.floor(sum / quant[table][ZIGZAG[k]]
					+ 0.5);
		}
		// DC is coded as the difference from the same component's previous block.
		int diff = coefficients[0] - predictors[component];
		predictors[component] = coefficients[0];
		writeValue(2 * table, 0, diff);
		int run = 0;
		for (int k = 1; k < 64; ++k) {
			if (coefficients[k] == 0) {
				++run;
				continue;
			}
			// A run of 16 or more zeros before a nonzero value is split off as 16-zero symbols
			// 0xf0; trailing zeros end with the single symbol 0.
			for (; run > 15; run -= 16) {
				writeBits(codes[2 * table + 1][0xf0], sizes[2 * table + 1][0xf0]);
			}
			writeValue(2 * table + 1, run, coefficients[k]);
			run = 0;
		}
		if (run > 0) {
			writeBits(codes[2 * table + 1][0], sizes[2 * table + 1][0]);
		}
	}

	// writes the code of (run, size of the value) and the value's bits
	private void writeValue(int table, int run, int value) throws IOException {
		// Size is the bit count of the magnitude: 5 gives size 3 and bits 101; -3 gives size 2 and
		// the bits of -4 masked to 00; 0 gives size 0 and no bits.
		int magnitude = value < 0 ? -value : value;
		int size = 0;
		while (magnitude >> size != 0) {
			++size;
		}
		int symbol = run << 4 | size;
		writeBits(codes[table][symbol], sizes[table][symbol]);
		writeBits(value < 0 ? value - 1 : value, size);
	}

	private void writeBits(int bits, int size) throws IOException {
		// Only the low size bits of the argument are kept; bitCount stays below 8 + size, so the
		// pending bits fit in the int.
		bitBuffer = bitBuffer << size | (bits & ((1 << size) - 1));
		bitCount += size;
		while (bitCount >= 8) {
			int b = (bitBuffer >> (bitCount - 8)) & 0xff;
			out.write(b);
			// A 0xff byte in coded data is followed by a zero byte so a decoder does not read it
			// as a marker.
			if (b == 0xff) {
				out.write(0);
			}
			bitCount -= 8;
		}
	}

}
