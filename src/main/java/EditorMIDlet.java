import java.io.ByteArrayOutputStream;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the program: the editor, a TextBox, with the template and clipboard
 * commands attached to it, and the commands that send its text as SMS and
 * open a JPEG.
 */
public class EditorMIDlet extends MIDlet implements CommandListener {
	Display display;
	TextBox editor;
	TextBox numberBox;
	TextBox fileBox;
	Canvas pictureCanvas;
	Image picture;
	Notifier notifier;
	TemplateEditor templateEditor;
	ClipboardEditor clipboardEditor;
	String[] menuLabels = { "Send SMS", "Open JPEG", "Exit", "Send", "Open",
			"Back", "Save PNG", "Save JPEG" };
	Command[] commands = new Command[menuLabels.length];/*
														 * same order as
														 * menuLabels
														 */

	protected void startApp() {
		if (editor == null) {
			display = Display.getDisplay(this);
			notifier = new Notifier(display);
			for (int i = 0; i < menuLabels.length; ++i) {
				commands[i] = new Command(menuLabels[i], (i == 2 ? Command.EXIT
						: i == 5 ? Command.BACK : Command.SCREEN), i + 1);
			}
			editor = new TextBox("Editor", "", 5000, TextField.ANY);
			for (int i = 0; i <= 2; ++i) {
				editor.addCommand(commands[i]);
			}
			templateEditor = new TemplateEditor();
			templateEditor.attach(editor, display, this, true);
			clipboardEditor = new ClipboardEditor();
			clipboardEditor.attach(editor, display, templateEditor, true);
		}
		display.setCurrent(editor);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void commandAction(Command c, Displayable d) {
		int option = -1;
		for (int i = 0; i < menuLabels.length; ++i) {
			if (c == commands[i]) {
				option = i;
				break;
			}
		}
		switch (option) {
		case 0:// asks for the number
			numberBox = ask("Number", "", TextField.PHONENUMBER, 3);
			break;
		case 1:// asks for the file, starting at the first root
			fileBox = ask("File", "file:///"
					+ FileSystemRegistry.listRoots().nextElement(),
					TextField.URL, 4);
			break;
		case 2:
			templateEditor.saveEntries();
			notifyDestroyed();
			break;
		case 3:
			new SmsSender(numberBox.getString(), editor.getString()).send();
			display.setCurrent(editor);
			break;
		case 4:
			openPicture(fileBox.getString());
			break;
		case 5:
			display.setCurrent(editor);
			break;
		case 6:
		case 7:
			saveScreenShot(option == 6 ? 1 : 0);
		}
	}

	/**
	 * Shows a TextBox that asks for a value, with Back and the given command.
	 */
	TextBox ask(String title, String text, int constraints, int command) {
		TextBox box = new TextBox(title, text, 256, constraints);
		box.addCommand(commands[command]);
		box.addCommand(commands[5]);
		box.setCommandListener(this);
		display.setCurrent(box);
		return box;
	}

	/**
	 * Reads the file through a response stream, decodes it with the smallest
	 * reduce shift that fits the screen and shows it.
	 */
	void openPicture(String url) {
		Object[] data = new Object[91];
		data[53] = url;
		ResponseStream stream = new ResponseStream(data, new int[47],
				Scheduler.computeLength(url, null));
		try {
			ByteArrayOutputStream file = new ByteArrayOutputStream(stream
					.getResult());
			byte[] chunk = new byte[4096];
			int count;
			while ((count = stream.read(chunk, 0, chunk.length)) > 0) {
				file.write(chunk, 0, count);
			}
			byte[] bytes = file.toByteArray();
			if (pictureCanvas == null) {
				pictureCanvas = new Canvas() {
					protected void paint(Graphics g) {
						paintPicture(g);
					}
				};
				for (int i = 5; i <= 7; ++i) {
					pictureCanvas.addCommand(commands[i]);
				}
				pictureCanvas.setCommandListener(this);
			}
			JpegDecoder decoder = new JpegDecoder();
			int size = decoder.decode(bytes, 0, bytes.length, 0, true);
			int shift = 0;
			while (shift < 3
					&& ((size >>> 16) >> shift > pictureCanvas.getWidth() || (size & 0xffff) >> shift > pictureCanvas
							.getHeight())) {
				++shift;
			}
			decoder.decode(bytes, 0, bytes.length, shift, false);
			picture = Image.createRGBImage(decoder.pixels, decoder.width,
					decoder.height, false);
			display.setCurrent(pictureCanvas);
		} catch (Throwable e) {
			notifier.show("Open Failed", url + "\n" + e.toString());
		} finally {
			stream.close();
		}
	}

	/**
	 * Paints the picture on a white screen.
	 */
	void paintPicture(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, pictureCanvas.getWidth(), pictureCanvas.getHeight());
		g.drawImage(picture, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Paints what the picture canvas shows into an image and saves it.
	 */
	void saveScreenShot(int format) {
		Image shot = Image.createImage(pictureCanvas.getWidth(), pictureCanvas
				.getHeight());
		paintPicture(shot.getGraphics());
		new ScreenShotSaver(notifier, FileSystemRegistry.listRoots()
				.nextElement()
				+ "ScreenShots", shot, format, true).save();
	}
}
