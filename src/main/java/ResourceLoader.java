/*
 * Opens numbered resources as data streams and closes streams quietly: null is skipped and any
 * exception from close is ignored.
 */
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Opens the program's numbered data resources, /1.dat, /2.dat, ...
 */
class ResourceLoader {

	public static DataInputStream openData(int id) {
		return new DataInputStream(ResourceLoader.class.getResourceAsStream("/"
				+ id + ".dat"));
	}

	public static void close(InputStream stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (Exception e) {
		}
	}

}
