/*
 * Encodes an image as PNG or JPEG and writes it to a new file in a given directory, creating the
 * directory when it is absent. The constructor fixes the directory, the base name and the
 * extension. save() then lists the directory, picks the first unused name, writes the encoded
 * bytes and reports success or failure through the notifier, if one was given.
 */
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public class ScreenShotSaver {

	Notifier notifier;
	int format;// 1 = PNG, otherwise JPEG
	boolean deleteOnFailure;

	String fileName;
	String directory;
	String baseName;
	String extension;
	Image image;

	public ScreenShotSaver(Notifier notifier, String destinationDirectory,
			Image image, int format, boolean deleteEmptyFileOnFailure) {

		deleteOnFailure = deleteEmptyFileOnFailure;

		if (notifier != null)
			this.notifier = notifier;

		this.directory = destinationDirectory;
		this.format = format;

		// A trailing slash is needed because later file URLs are built by plain concatenation of
		// the directory and the name.
		if (!directory.endsWith("/")) {
			directory = directory + "/";
		}
		baseName = "ScreenShot";
		extension = (format == 1 ? ".png" : ".jpeg");
		fileName = baseName + extension;

		this.image = image;

	}

	public void save() {

		FileConnection fconn = null;
		OutputStream fout = null;
		try {

			fconn = (FileConnection) Connector.open("file:///" + directory);

			if (!fconn.exists()) {
				fconn.mkdir();
			}

			Enumeration e = fconn.list();
			Vector v = new Vector();
			while (e.hasMoreElements()) {
				String f = (String) e.nextElement();
				// Subdirectory entries carry a trailing slash, and stripping it lets a folder with
				// the candidate name count as taken too.
				if (f.endsWith("/")) {
					f = f.substring(0, f.length() - 1);
				}
				v.addElement(f);
			}

			int copyNumber = 1;
			int i;

			// pick the first file name that is not taken yet
			if (v.size() != 0) {
				// Names are compared ignoring case. For example, with ScreenShot.png and
				// screenshot-1.png present, the candidate goes from ScreenShot.png to
				// ScreenShot-1.png, and then ScreenShot-2.png is used.
				while (true) {
					for (i = 0; i < v.size(); ++i) {
						if (((String) v.elementAt(i))
								.equalsIgnoreCase(fileName)) {
							break;
						}
					}
					if (i == v.size()) {
						break;
					}
					fileName = baseName + "-" + (copyNumber++) + extension;

				}
			}

			// From here on fileName holds the full path, so the notifier messages show it.
			fileName = directory + fileName;
			fconn.close();
			fconn = (FileConnection) Connector.open("file:///" + fileName);

			if (!fconn.exists()) {
				fconn.create();
			}

			fout = fconn.openOutputStream();

			if (format == 1) {
				byte[] data = PngEncoder.encode(image);
				fout.write(data, 0, data.length);
			} else {
				new JpegEncoder(image, 100, fout);
			}

			fout.flush();
			fout.close();
			fout = null;
			System.gc();

			if (notifier != null) {
				notifier.show("ScreenShot Saved:", fileName);
			}

			fconn.close();
			return;

		} catch (Exception e) {
			if (notifier != null) {
				notifier.show("ScreenShot Saving Failed", fileName + "\n"
						+ e.toString());
			}
		} catch (OutOfMemoryError oe) {
			if (notifier != null) {
				notifier.show("ScreenShot Saving Failed", fileName + "\n"
						+ oe.toString());
			}
		}

		try {
			if (fout != null) {
				fout.close();
			}
			if (deleteOnFailure && fconn != null) {
				fconn.delete();
			}
			fconn.close();
		} catch (Exception e2) {
			if (notifier != null) {
				notifier.show("Delete Failed", fileName + "\n" + e2.toString());
			}
		}

	}// end of save()

}// end of class
