/*
 * Encodes an image as an in-memory PNG. Each row is read as ARGB and stored as a 0 filter byte and
 * three RGB bytes per pixel. All rows are compressed by ZlibCompressor into one IDAT chunk between
 * IHDR and IEND. writeChunk frames each chunk with its length and a CRC from crc, whose table is
 * built on the first call.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Writes an image as a PNG file: 8-bit RGB, scanlines with filter byte 0,
 * stored in the IDAT chunk through ZlibCompressor.
 */
class PngEncoder {
	private static int[] crcTable;

	public static byte[] encode(Image image) throws IOException {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] row = new int[width];
		// One filter byte plus three bytes per pixel in each row, so a 2x2 image takes 14 bytes;
		// the alpha byte from getRGB is dropped.
		byte[] scanlines = new byte[(width * 3 + 1) * height];
		int pos = 0;
		for (int y = 0; y < height; ++y) {
			image.getRGB(row, 0, width, 0, y, width, 1);
			scanlines[pos++] = 0;// filter: none
			for (int x = 0; x < width; ++x) {
				scanlines[pos++] = (byte) (row[x] >> 16);
				scanlines[pos++] = (byte) (row[x] >> 8);
				scanlines[pos++] = (byte) row[x];
			}
		}
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream headerOut = new DataOutputStream(header);
		headerOut.writeInt(width);
		headerOut.writeInt(height);
		// bit depth 8, colour type 2 (RGB), compression, filter, interlace
		headerOut.write(new byte[] { 8, 2, 0, 0, 0 });

		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(file);
		out.write(new byte[] { (byte) 137, 'P', 'N', 'G', 13, 10, 26, 10 });
		writeChunk(out, "IHDR", header.toByteArray());
		writeChunk(out, "IDAT", ZlibCompressor.compress(scanlines));
		writeChunk(out, "IEND", new byte[0]);
		return file.toByteArray();
	}

	private static void writeChunk(DataOutputStream out, String type,
			byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes();
		out.writeInt(data.length);
		out.write(typeBytes);
		out.write(data);
		// The CRC starts at all ones, runs over the type and then the data, and is inverted; the
		// length counts only the data.
		out.writeInt(~crc(crc(0xffffffff, typeBytes), data));
	}

	// CRC-32 of ISO 3309, as PNG asks for
	private static int crc(int crc, byte[] data) {
		// Built on first use for the reflected polynomial 0xedb88320.
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; ++n) {
				int c = n;
				for (int k = 0; k < 8; ++k) {
					c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
				}
				crcTable[n] = c;
			}
		}
		for (int i = 0; i < data.length; ++i) {
			// Masking after the XOR drops the sign extension of negative bytes.
			crc = crcTable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
		}
		return crc;
	}

}
