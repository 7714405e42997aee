import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the program in headless MicroEmulator (its files and
 * record stores under user.home, target/home) and presses commands as the
 * phone does: on the event thread, through the listener the program set.
 */
class Phone {
	static final File FILES = new File(System.getProperty("user.home"),
			".microemulator/filesystem/c");

	/**
	 * The running program; started when none runs.
	 */
	static EditorMIDlet start() throws Exception {
		if (!(MIDletBridge.getCurrentMIDlet() instanceof EditorMIDlet)) {
			Headless.main(new String[] { "--usesystemclassloader", "--rms",
					"file", "--impl", "org.microemu.cldc.file.FileSystem",
					"--impl", "SmsNetwork", "EditorMIDlet" });
		}
		EditorMIDlet midlet = (EditorMIDlet) MIDletBridge.getCurrentMIDlet();
		onEventThread(midlet, null);
		return midlet;
	}

	/**
	 * The running program showing its editor.
	 */
	static EditorMIDlet editor() throws Exception {
		EditorMIDlet midlet = start();
		midlet.display.setCurrent(midlet.editor);
		onEventThread(midlet, null);
		return midlet;
	}

	/**
	 * Runs the task after the events queued so far, such as screens to show,
	 * and waits until it is done.
	 */
	static void onEventThread(EditorMIDlet midlet, final Runnable task)
			throws Exception {
		final boolean[] done = { false };
		midlet.display.callSerially(new Runnable() {
			public void run() {
				try {
					if (task != null) {
						task.run();
					}
				} finally {
					synchronized (done) {
						done[0] = true;
						done.notify();
					}
				}
			}
		});
		synchronized (done) {
			while (!done[0]) {
				done.wait(10000);
			}
		}
	}

	static Command command(Displayable screen, String label) throws Exception {
		Vector commands = (Vector) call(screen, "getCommands");
		for (int i = 0; i < commands.size(); ++i) {
			if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
				return (Command) commands.elementAt(i);
			}
		}
		return null;
	}

	/**
	 * Presses the command with this label on the current screen; returns the
	 * screen shown then.
	 */
	static Displayable press(String label) throws Exception {
		return press(start().display.getCurrent(), label);
	}

	static Displayable press(Displayable screen, String label) throws Exception {
		Command c = command(screen, label);
		if (c == null) {
			throw new AssertionError(label + " is not on " + screen);
		}
		return press(c, screen);
	}

	static Displayable press(final Command c, final Displayable screen)
			throws Exception {
		EditorMIDlet midlet = start();
		final CommandListener listener = (CommandListener) call(screen,
				"getCommandListener");
		onEventThread(midlet, new Runnable() {
			public void run() {
				listener.commandAction(c, screen);
			}
		});
		if (MIDletBridge.getCurrentMIDlet() != midlet) {
			return null;// the program ended
		}
		onEventThread(midlet, null);
		return midlet.display.getCurrent();
	}

	/**
	 * Presses the command and returns what the program prints to standard
	 * output until the text appears.
	 */
	static String pressAndRead(String label, String until) throws Exception {
		PrintStream saved = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			press(label);
			for (int i = 0; i < 100 && bytes.toString().indexOf(until) < 0; ++i) {
				Thread.sleep(50);
			}
		} finally {
			System.setOut(saved);
		}
		return bytes.toString();
	}

	/**
	 * Moves the caret, as the arrow keys do.
	 */
	static void caret(TextBox box, int position) throws Exception {
		Method method = TextBox.class.getDeclaredMethod("setCaretPosition",
				int.class);
		method.setAccessible(true);
		method.invoke(box, new Integer(position));
	}

	private static Object call(Displayable screen, String name)
			throws Exception {
		Method method = Displayable.class.getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(screen);
	}
}
