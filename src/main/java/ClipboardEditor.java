import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * Adds Mark, UnMark, Cut, Copy and paste commands to a TextBox and handles them. It passes any
 * command it does not recognise to the parent listener when forwarding is on.
 */
public class ClipboardEditor implements CommandListener {
	/**
	 * This array is shared by all instances, and each constructor replaces it.
	 */
	static Command[] commands;
	// copied texts
	Vector clipboard = new Vector();
	// selected index location for copy and cut only

	int[] selection = new int[2];
	String[] menuLabels = { "Mark"/*
									 * 0-cut/copy select cursor start of selection
									 */,
			"UnMark"/* 1-cancel marking */,
			"Cut"/* 2 */,
			"Copy",
			"Paste-Clipboard",
			"Paste Latest",
			"Copy All"
	/* 6-Copy All: copies the whole text to the clipboard */};
	String[] listLabels = { "Ok", "Cancel", "Delete from List",/*
																 * 2-Delete
																 * from clipboard
																 */
			"Clear List",/*
												 * 3-Clear List: to clear all
												 * clipboard items and remove
												 * command set
												 */};
	Command[] listCommands = new Command[listLabels.length];/*
															 * same order as
															 * listLabels
															 */
	Display display;
	TextBox textBox;
	Object parent;
	boolean forwardToParent;

	public ClipboardEditor() {
		commands = new Command[menuLabels.length];
		// The bound 6 is the last index of menuLabels. Mark and UnMark get type CANCEL with
		// priority 1. The rest get ITEM with their index as priority, so Cut is 2 and Copy All is
		// 6.
		for (int i = 0; i <= 6; ++i) {
			commands[i] = new Command(menuLabels[i], (i < 2 ? Command.CANCEL
					: Command.ITEM), (i < 2 ? 1 : i));
		}
	}

	public void attach(TextBox box, Display display, Object parent,
			boolean forwardCommandsToParent) {
		this.textBox = box;
		this.display = display;
		this.parent = parent;
		forwardToParent = forwardCommandsToParent;
		// Only Mark and the three paste/copy commands are shown at first. UnMark, Cut and Copy
		// appear only after Mark.
		textBox.addCommand(commands[0]);

		// to add copy,paste,and other non-select command
		for (int i = 4; i <= 6; ++i) {
			textBox.addCommand(commands[i]);
		}
		textBox.setCommandListener(this);
	}

	public void reattach(TextBox box, Display display, Object parent,
			boolean forwardCommandsToParent) {
		// The commands are removed from both the previous box and the new one before attaching.
		detach(this.textBox);
		detach(box);
		attach(box, display, parent, forwardCommandsToParent);
	}

	public void detach(TextBox box) {
		for (int i = 0; i <= 6; ++i) {
			box.removeCommand(commands[i]);
		}
	}

	public void commandAction(Command c, Displayable d) {
		int option = -1;
		TextBox tb = null;
		// Commands are matched by label, not by identity, so renaming an entry in menuLabels or
		// listLabels changes which case handles it.
		String label = c.getLabel();
		// commands of the clipboard list
		if (d instanceof List) {
			List clipboardList = (List) d;
			for (int i = 0; i < listLabels.length; i++) {
				if (label.equals(listLabels[i])) {
					option = i;
					break;
				}
			}

			switch (option) {
			case 1:
				display.setCurrent(textBox);
				return;
			case 0:
				// Ok on an empty list only returns to the text box.
				if (clipboardList.size() > 0) {
					textBox.insert(clipboardList.getString(clipboardList
							.getSelectedIndex()), textBox.getCaretPosition());

				}
				display.setCurrent(textBox);
				return;
			case 2:// delete command
				// The clipboard Vector and the List hold the same items in the same order, so one
				// index removes from both.
				clipboard.removeElementAt(clipboardList.getSelectedIndex());
				// to remove from screen
				clipboardList.delete(clipboardList.getSelectedIndex());

				if (clipboardList.size() < 1) {
					// listCommands[2] is "Delete from List". It is hidden once nothing is left to
					// delete.
					clipboardList.removeCommand(listCommands[2]);
				}
				break;
			case 3:// clear command
				clipboard.removeAllElements();
				// to remove from screen
				clipboardList.deleteAll();

				clipboardList.removeCommand(listCommands[2]);
				return;
			default:
				return;
			}// end of case for paste list

		}

		// getting known commands only
		else {
			for (int i = 0; i < menuLabels.length; ++i) {
				if (label.equals(menuLabels[i])) {
					option = i;
					tb = (TextBox) d;
					break;
				}
			}

			switch (option) {
			case 0:
				if (true) {

					// selection start
					selection[0] = tb.getCaretPosition();
					// selection[1] is the text length at marking time, not an end index. Cut and
					// Copy compare against it to detect edits.
					selection[1] = tb.getString().length();

					d.removeCommand(c);
					// Mark is replaced by UnMark, Cut and Copy
					for (int i = 1; i <= 3; ++i) {
						d.addCommand(commands[i]);
					}
				}
				break;
			case 1:// UnMark command
				// restores Mark
				for (int i = 1; i <= 3; ++i) {
					d.removeCommand(commands[i]);
				}
				d.addCommand(commands[0]);
				break;

			case 2:
			case 3:
				if (true) {
					String target = tb.getString();
					int caret = tb.getCaretPosition();
					// A caret still at the mark means an empty selection. Nothing is copied, and
					// UnMark, Cut and Copy stay shown.
					if (caret == selection[0]) {
						break;
					}
					// if the caret moved backwards, swap start and end
					if (caret < selection[0]) {
						// Swaps without a temporary variable. With mark 8 and caret 3: temp 11,
						// selection[0] becomes 3, caret becomes 8.
						int temp = caret + selection[0];
						selection[0] = temp - selection[0];
						caret = temp - selection[0];
					}

					// restore the Mark command
					for (int i = 1; i <= 3; i++) {
						d.removeCommand(commands[i]);
					}

					d.addCommand(commands[0]);

					if (target.length() == selection[1]) {
						/*
						 * only copy when the text length has not changed since
						 * marking, else the indices may be out of range
						 */
						clipboard.addElement(target.substring(selection[0],
								caret));
					}
					// its a cut
					if (option == 2 && target.length() == selection[1]) {
						textBox.setString(target.substring(0, selection[0])
								+ target.substring(caret, target.length()));
					}
				}
				break;
			case 4:
				// list of the clipboard items to paste from

				List pasteList = new List("Clipboard", List.IMPLICIT);
				for (int i = 0; i < clipboard.size(); i++) {
					pasteList.append((String) clipboard.elementAt(i), null);// image=null
				}
				// With an empty clipboard no list is shown and the command does nothing.
				if (clipboard.size() > 0) {
					for (int i = 0; i < listLabels.length; ++i)// to add command respectively
					{
						// These are rebuilt each time the list opens. Ok gets type OK and Cancel
						// gets OK - 1, which is CANCEL.
						pasteList.addCommand((listCommands[i] = new Command(
								listLabels[i], (i < 2 ? Command.OK - i
										: Command.ITEM), 1)));
					}
					pasteList.setCommandListener(this);
					display.setCurrent(pasteList);
				}
				break;
			case 5:
				if (clipboard.size() > 0) {
					tb.insert(((String) clipboard.lastElement()), tb
							.getCaretPosition());
				}
				break;
			case 6:
				clipboard.addElement(tb.getString());
				break;
			default:// unknown commands are forwarded below

			}// end tb switch

		}// end list type command

		// Any recognised command ends here; only unmatched labels reach the parent.
		if (option != -1) {
			return;
		}
		// should send the command to source
		if (forwardToParent) {
			((CommandListener) parent).commandAction(c, d);
		}
	}// end command action for clipboard

}
