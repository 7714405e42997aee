/*
 * Sends the editor's text through the SmsNetwork connection that Phone installs, which prints each
 * delivered message, and reads standard output until a line tagged "SMS: " appears.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmsSenderTest {

	@Test
	public void theEditorsTextGoesToTheTypedNumber() throws Exception {
		EditorMIDlet midlet = Phone.editor();
		midlet.editor.setString("Meet at noon");
		Phone.press("Send SMS");
		midlet.numberBox.setString("+1 (555) 123-45 67");
		String output = Phone.pressAndRead("Send", "SMS: ");
		// Spaces and punctuation are dropped from the typed number: "+1 (555) 123-45 67" arrives
		// as +15551234567.
		assertTrue(output, output.indexOf("SMS to +15551234567: Meet at noon") >= 0);
		assertTrue(output, output.indexOf("SMS: Message sent") >= 0);
	}

	@Test
	public void anEmptyNumberSendsNothing() throws Exception {
		EditorMIDlet midlet = Phone.editor();
		Phone.press("Send SMS");
		midlet.numberBox.setString("");
		String output = Phone.pressAndRead("Send", "SMS: ");
		assertTrue(output, output.indexOf("SMS to") < 0);
		// With no number nothing is delivered, and a failure is logged instead.
		assertTrue(output, output.indexOf("SMS: Sending failed") >= 0);
	}
}
