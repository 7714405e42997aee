/*
 * Checks that starting the program shows its editor carrying the clipboard, template and MIDlet
 * commands, and that a pressed editor command passes through the attached listeners to the
 * MIDlet's own handler.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class EditorMIDletTest {

	@Test
	public void startShowsTheEditorWhoseListenersHandOnTheMIDletsCommands()
			throws Exception {
		EditorMIDlet running = Phone.start();
		// Exit calls notifyDestroyed, so the next Phone.start launches a fresh MIDlet whose
		// startApp builds a new editor.
		Phone.press(running.editor, "Exit");
		EditorMIDlet midlet = Phone.start();
		assertNotSame(running, midlet);
		assertSame(midlet.editor, midlet.display.getCurrent());
		String[] labels = { "Mark", "Paste-Clipboard", "Paste Latest",
				"Copy All", "Template", "Send SMS", "Open JPEG", "Exit" };
		for (int i = 0; i < labels.length; ++i) {
			assertNotNull(labels[i], Phone.command(midlet.editor, labels[i]));
		}
		// the clipboard's listener hands it to the templates', then the MIDlet
		Displayable shown = Phone.press("Send SMS");
		// Send SMS is option 0 of commandAction, which keeps the asked TextBox in numberBox.
		assertSame(midlet.numberBox, shown);
		assertSame(midlet.editor, Phone.press("Back"));
	}
}
