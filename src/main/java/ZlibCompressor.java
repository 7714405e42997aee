import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Wraps a byte array in uncompressed (stored) DEFLATE blocks, as defined in
 * RFC 1951, surrounded by the header and footer described in RFC 1950
 * (Zlib).
 */
class ZlibCompressor {
	// NOTE: this is *not* optimized to minimize the size of the data.

	static final int BLOCK_SIZE = 32000;

	public static byte[] compress(final byte[] data) throws IOException {
		final ByteArrayOutputStream bOut = new ByteArrayOutputStream(
				data.length + 6 + (data.length / BLOCK_SIZE) * 5);
		final DataOutputStream dOut = new DataOutputStream(bOut);

		// write zlib header
		int CMF = 8; // compression method 8 (deflate)
		dOut.writeByte(CMF);
		// The FCHECK byte makes CMF*256+FLG a multiple of 31. Here 2048 % 31 = 2, giving 29, and
		// 0x081D = 31 * 67.
		dOut.writeByte((31 - (CMF << 8) % 31) % 31);

		// write data as uncompressed DEFLATE
		int i = 0;
		// The strict > always leaves a final block, even for empty input (length 0).
		while (data.length - i > BLOCK_SIZE) {
			// The char cast gives an unsigned 16-bit length; BLOCK_SIZE must stay below 65536.
			writeBlock(dOut, false, data, i, (char) BLOCK_SIZE);
			i += BLOCK_SIZE;
		}
		writeBlock(dOut, true, data, i, (char) (data.length - i));

		// write zlib footer (Adler-32 checksum)
		dOut.writeInt(adler32(data));

		return bOut.toByteArray();
	}

	// Write a block of uncompressed DEFLATE data.
	private static void writeBlock(final DataOutputStream dOut,
			final boolean finalBlock, final byte[] data, final int start,
			final char len) throws IOException {

		// The low bit is BFINAL, and BTYPE 00 means stored. The rest of the byte pads to a byte
		// boundary.
		dOut.writeByte(finalBlock ? 1 : 0);

		// len and nLen
		dOut.writeByte(len & 255);
		dOut.writeByte((len & 65280) >> 8);
		// NLEN is the ones' complement of LEN. For 32000 (0x7D00) it is 0x82FF.
		final char nLen = (char) ~len;
		dOut.writeByte(nLen & 255);
		dOut.writeByte((nLen & 65280) >> 8);

		// the data
		dOut.write(data, start, len);
	}

	// Compute the Adler-32 checksum, used in the Zlib footer.
	private static int adler32(byte[] buf) {
		int s1 = 1;
		int s2 = 0;

		for (int n = 0; n < buf.length; n++) {
			final int b = buf[n] >= 0 ? buf[n] : buf[n] + 256;
			// 65521 is the Adler-32 modulus. Reducing after every byte keeps s1 and s2 far below
			// the int limit.
			s1 = (s1 + b) % 65521;
			s2 = (s2 + s1) % 65521;
		}

		// s2 goes in the high half. writeInt emits it big-endian, as the zlib trailer requires.
		return (s2 << 16) + s1;
	}

}
