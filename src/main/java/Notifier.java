import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

/**
 * Tells the user something in an alert; the screen that was current comes
 * back when it is dismissed.
 */
public class Notifier {
	Display display;

	public Notifier(Display display) {
		this.display = display;
	}

	public void show(String title, String text) {
		display.setCurrent(new Alert(title, text, null, null));
	}

}
