/*
 * Tests the picture path on the emulator's file system: a 120×90 JPEG written once with
 * javax.imageio is opened through the Open JPEG and Open commands, decoded directly by JpegDecoder
 * whole, reduced and in two parts, and the canvas is saved as PNG and JPEG. Decoded pixels are
 * compared with javax.imageio's reading through a mean per-channel difference, and exactly where
 * the output is lossless or the same decode is repeated.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Opening a JPEG from the emulator's file system, and saving what the canvas
 * shows as PNG and JPEG.
 */
public class PictureTest {
	static File file = new File(Phone.FILES, "picture.jpg");
	static BufferedImage written;

	@BeforeClass
	public static void writePicture() throws Exception {
		// colour gradients with grey grain: over one 4096-byte read
		written = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 90; ++y) {
			for (int x = 0; x < 120; ++x) {
				// Multiplicative hashing of x and y; the top six bits, 0 to 63, are added to each
				// channel, so red peaks at 119 + 63 = 182, green at 178 + 63 = 241 and blue at 104
				// + 63 = 167, and no channel spills into the next.
				int grain = (x * 0x9e3779b1 ^ y * 0x85ebca6b) * 0x9e3779b1 >>> 26;
				written.setRGB(x, y, (x + grain) << 16 | (y * 2 + grain) << 8
						| ((x + y) / 2 + grain));
			}
		}
		// Creates the root directory in a fresh home so that the write succeeds.
		Phone.FILES.mkdirs();
		ImageIO.write(written, "jpg", file);// 4:2:0
	}

	static int[] pixels(BufferedImage image) {
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null,
				0, image.getWidth());
	}

	static int[] pixels(Image image) {
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		// Reads row by row with the width as scan length, the same order as the BufferedImage
		// version, so the arrays compare index by index.
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(),
				image.getHeight());
		return pixels;
	}

	static double meanDifference(int[] a, int[] b) {
		assertEquals(a.length, b.length);
		long sum = 0;
		for (int i = 0; i < a.length; ++i) {
			for (int shift = 0; shift < 24; shift += 8) {
				// Adds the absolute differences of the blue, green and red bytes; alpha is left
				// out.
				sum += Math.abs((a[i] >> shift & 0xff) - (b[i] >> shift & 0xff));
			}
		}
		// Averages over three channels per pixel: two pixels differing by 6 in one channel give 6
		// / 6 = 1.
		return (double) sum / (a.length * 3);
	}

	static EditorMIDlet openPicture(String url) throws Exception {
		EditorMIDlet midlet = Phone.editor();
		Phone.press("Open JPEG");
		// The file box starts at the first file system root, which in this emulator setup is c/.
		assertEquals("file:///c/", midlet.fileBox.getString());
		midlet.fileBox.setString(url);
		Phone.press("Open");
		return midlet;
	}

	@Test
	public void openShowsTheDecodedPicture() throws Exception {
		EditorMIDlet midlet = openPicture("file:///c/picture.jpg");
		// Reaching the canvas means nothing was caught; width 120 shows that no reduce shift was
		// needed for this canvas.
		assertEquals(midlet.pictureCanvas, midlet.display.getCurrent());
		assertEquals(120, midlet.picture.getWidth());
		assertTrue(meanDifference(pixels(ImageIO.read(file)),
				pixels(midlet.picture)) < 2);
	}

	@Test
	public void aMissingFileFailsTheRead() throws Exception {
		EditorMIDlet midlet = openPicture("file:///c/missing.jpg");
		Alert alert = (Alert) midlet.display.getCurrent();
		// openPicture catches any Throwable and shows the URL and the exception text, so
		// IOException must appear after the URL.
		assertEquals("Open Failed", alert.getTitle());
		assertTrue(alert.getString(), alert.getString().indexOf(
				"IOException") > 0);
	}

	@Test
	public void decoderGivesTheHeaderReducesAndTakesItsInputInParts()
			throws Exception {
		byte[] bytes = Files.readAllBytes(file.toPath());
		// With the header flag decode returns width << 16 | height: 120 << 16 | 90 = 7864410.
		assertEquals(120 << 16 | 90, new JpegDecoder().decode(bytes, 0,
				bytes.length, 0, true));
		JpegDecoder whole = new JpegDecoder();
		whole.decode(bytes, 0, bytes.length, 0, false);
		JpegDecoder half = new JpegDecoder();
		// Shift 1 halves each side: 120 >> 1 = 60 and 90 >> 1 = 45.
		half.decode(bytes, 0, bytes.length, 1, false);
		assertEquals(60, half.width);
		assertEquals(45, half.height);

		JpegDecoder parts = new JpegDecoder();
		int split = bytes.length / 2;
		// Given only the first half, decode returns how many trailing bytes it left unused; the
		// second call resumes at split - left with the rest, and the result must equal the whole
		// decode exactly.
		int left = parts.decode(bytes, 0, split, 0, false);
		parts.decode(bytes, split - left, bytes.length - split + left, 0,
				false);
		assertArrayEquals(whole.pixels, parts.pixels);

		// restart markers every two MCUs; the input is cut inside the DRI
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
		IIOMetadata meta = writer.getDefaultImageMetadata(
				new ImageTypeSpecifier(written), null);
		String format = meta.getNativeMetadataFormatName();
		IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
		IIOMetadataNode dri = new IIOMetadataNode("dri");
		dri.setAttribute("interval", "2");
		root.getElementsByTagName("markerSequence").item(0).appendChild(dri);
		meta.setFromTree(format, root);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageOutputStream stream = ImageIO.createImageOutputStream(out);
		writer.setOutput(stream);
		writer.write(new IIOImage(written, null, meta));
		stream.close();
		bytes = out.toByteArray();
		whole = new JpegDecoder();
		whole.decode(bytes, 0, bytes.length, 0, false);
		assertTrue(meanDifference(pixels(ImageIO.read(new ByteArrayInputStream(
				bytes))), whole.pixels) < 2);
		split = 2;
		// Looks for FF DD, the DRI marker; cutting at split + 4 keeps the marker and its length
		// field in the first part but leaves out the interval value.
		while (bytes[split] != -1 || bytes[split + 1] != (byte) 0xdd) {
			++split;
		}
		parts = new JpegDecoder();
		left = parts.decode(bytes, 0, split + 4, 0, false);
		parts.decode(bytes, split + 4 - left, bytes.length - split - 4 + left,
				0, false);
		assertArrayEquals(whole.pixels, parts.pixels);
	}

	static int[] shown(EditorMIDlet midlet) {
		int width = midlet.pictureCanvas.getWidth();
		int height = midlet.pictureCanvas.getHeight();
		int[] expected = new int[width * height];
		int[] picture = pixels(midlet.picture);
		for (int i = 0; i < expected.length; ++i) {
			int x = i % width;
			int y = i / width;
			// Pixels beyond the 120×90 picture are the white fill that paintPicture draws; alpha
			// is masked off so colours alone are compared.
			expected[i] = x < 120 && y < 90 ? picture[y * 120 + x] & 0xffffff
					: 0xffffff;
		}
		return expected;
	}

	// javax.imageio reads PNG chunks without checking their CRCs
	static void checkCrcs(byte[] png) {
		// Skips the 8-byte PNG signature.
		ByteBuffer chunks = ByteBuffer.wrap(png, 8, png.length - 8);
		while (chunks.hasRemaining()) {
			// Each chunk is a 4-byte length, a 4-byte type, the data and a CRC over type and data,
			// hence length + 4 bytes checked from the type onward.
			int length = chunks.getInt();
			CRC32 crc = new CRC32();
			crc.update(png, chunks.position(), length + 4);
			chunks.position(chunks.position() + length + 4);
			assertEquals(crc.getValue(), chunks.getInt() & 0xffffffffL);
		}
	}

	@Test
	public void screenShotsAreSavedAsPngAndJpeg() throws Exception {
		File shots = new File(Phone.FILES, "ScreenShots");
		// Clearing old shots lets the first save take the plain name and the second the -1 suffix.
		if (shots.exists()) {
			for (File old : shots.listFiles()) {
				old.delete();
			}
		}
		EditorMIDlet midlet = openPicture("file:///c/picture.jpg");
		int[] expected = shown(midlet);
		int width = midlet.pictureCanvas.getWidth();
		// over one stored deflate block
		assertTrue((width * 3 + 1) * midlet.pictureCanvas.getHeight() > 32000);

		Alert alert = (Alert) Phone.press(midlet.pictureCanvas, "Save PNG");
		// The alert shows the saved path below the root.
		assertEquals("c/ScreenShots/ScreenShot.png", alert.getString());
		// A second save beside the existing file is named ScreenShot-1.png.
		Phone.press(midlet.pictureCanvas, "Save PNG");
		for (String name : new String[] { "ScreenShot.png", "ScreenShot-1.png" }) {
			checkCrcs(Files.readAllBytes(new File(shots, name).toPath()));
			int[] saved = pixels(ImageIO.read(new File(shots, name)));
			for (int i = 0; i < saved.length; ++i) {
				saved[i] &= 0xffffff;
			}
			// PNG is lossless, so both files must equal the expected screen exactly.
			assertArrayEquals(expected, saved);
		}

		Phone.press(midlet.pictureCanvas, "Save JPEG");
		File jpeg = new File(shots, "ScreenShot.jpeg");
		assertTrue(meanDifference(expected, pixels(ImageIO.read(jpeg))) < 2);
		byte[] bytes = Files.readAllBytes(jpeg.toPath());
		JpegDecoder decoder = new JpegDecoder();
		// The saved JPEG must read back close to the screen with both javax.imageio and the
		// program's own decoder.
		decoder.decode(bytes, 0, bytes.length, 0, false);
		assertTrue(meanDifference(expected, decoder.pixels) < 2);
	}

	@Test
	public void aPlaceThatCantBeWrittenFailsTheSave() throws Exception {
		EditorMIDlet midlet = openPicture("file:///c/picture.jpg");
		final Vector titles = new Vector();
		// Records each title instead of showing an alert, so the outcome is read without the
		// screen.
		new ScreenShotSaver(new Notifier(midlet.display) {
			public void show(String title, String text) {
				titles.addElement(title);
			}
		}, "c/no/such/place", midlet.picture, 1, true).save();
		// A directory that doesn't exist makes the save report this title.
		assertEquals("ScreenShot Saving Failed", titles.elementAt(0));
	}
}
