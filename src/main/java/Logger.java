/**
 * Writes the program's log lines to standard output.
 */
class Logger {

	public static void log(String tag, String message) {
		System.out.println(tag + ": " + message);
	}

}
