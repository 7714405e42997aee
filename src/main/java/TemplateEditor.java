import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps name/value templates in a RecordStore and lets the user insert a value into the attached
 * TextBox.
 */
public class TemplateEditor implements CommandListener {
	/**
	 * The store is shared by all instances, and each constructor reopens it.
	 */
	static RecordStore store;
	String storeName = "TBHandlerTmpltOp1";// name of the store
	List templateList;
	TextBox textBox;
	TextField[] fields = new TextField[2];// [0]=key [1]=value
	/**
	 * Name/value pairs are stored flat: the name of pair k at 2k and its value at 2k+1. List item
	 * k shows the name of pair k.
	 */
	Vector entries = new Vector();
	/**
	 * Pair index, so the name is at editIndex * 2 in entries.
	 */
	int editIndex = 0;// for editing a template
	String templateLabel = "Template";
	String menuLabels[] = {
			"Select",
			/* 0-Select: insert the value into the text box and return to it */
			"Cancel",/* 1-Cancel */
			"Add",/* 2 */
			"Edit",/* 3 */
			"Delete from List",/* 4 */
			"Clear List",/*
						 * 5-Clear List: to clear all template items after
						 * confirmation
						 */};
	String savedText = "";
	Command templateCommand = new Command(templateLabel, Command.ITEM, 0);
	Command[] listCommands = new Command[menuLabels.length];/*
															 * same order as
															 * menuLabels
															 */
	Display display;
	Object parentListener;
	Object previousDisplayable;
	boolean forwardToParent;

	public TemplateEditor() {
		if (openStore()) {// open an existing store or create if none
			loadEntries();
		}

	}

	public void attach(TextBox box, Display display, Object parent,
			boolean forwardCommandsToParent) {
		textBox = box;
		this.display = display;
		parentListener = parent;
		forwardToParent = forwardCommandsToParent;
		textBox.addCommand(templateCommand);
		textBox.setCommandListener(this);
	}

	public void attachListenerOnly(TextBox box, Display display, Object parent,
			boolean forwardCommandsToParent) {
		textBox = box;
		this.display = display;
		parentListener = parent;
		forwardToParent = forwardCommandsToParent;
		textBox.setCommandListener(this);
	}

	public void detach(TextBox box) {
		box.removeCommand(templateCommand);
	}

	public void updateListCommands() {
		for (int i = 0; i < menuLabels.length; ++i) {
			if (listCommands[i] != null)// MicroEmulator fails on null
				templateList.removeCommand(listCommands[i]);
		}
		int priority = Command.ITEM;
		for (int i = 0; i < menuLabels.length; ++i) {
			// initially add 0,1 and 2
			if (i < 2) {
				// Select gets OK and Cancel gets OK - 1, which is CANCEL. The priority argument is
				// the index i.
				priority = Command.OK - i;
			} else {
				priority = Command.ITEM;
			}
			// Select, Cancel and Add are always shown. Edit, Delete and Clear need at least one
			// entry.
			if (entries.size() >= 1 || i <= 2) {
				listCommands[i] = new Command(menuLabels[i], priority, i);
				if (i == 0) {
					// As the select command of an IMPLICIT list, choosing an item fires Select.
					templateList.setSelectCommand(listCommands[i]);
				} else {
					templateList.addCommand(listCommands[i]);
				}
			}
		}
	}

	public void commandAction(Command c, Displayable d) {
		int option = -1;

		TextBox tb = null;
		String label = c.getLabel();
		// take commands from alert first because alert is a displayable
		if (d instanceof Alert) {
			// Any answer other than "Yes" just returns to the list.
			if (label.equals("Yes")) {
				entries.removeAllElements();
				((List) previousDisplayable).deleteAll();
				((List) previousDisplayable).removeCommand(listCommands[3]);
				((List) previousDisplayable).removeCommand(listCommands[4]);
			}
			display.setCurrent((List) previousDisplayable);
		} else

		if (d instanceof Form) {
			/* ok and cancel commands from add and edit forms */
			if (label.equals("Ok") && fields[0].getString().length() > 0
					&& fields[1].getString().length() > 0) {
				// The form title says whether this is an add or an edit. "Insert Template" starts
				// with 'I', so renaming formTitle changes this test.
				if (((Form) d).getTitle().charAt(0) == 'I') {/* add record */
					// Inserting the value and then the name at 0 leaves the name at 0 and the
					// value at 1, matching the list insert at 0.
					entries.insertElementAt(fields[1].getString(), 0);
					entries.insertElementAt(fields[0].getString(), 0);
					((List) previousDisplayable).insert(0, fields[0]
							.getString(), null);
				}

				else {/* edit record */
					entries.setElementAt(fields[0].getString(), editIndex * 2);
					entries.setElementAt(fields[1].getString(),
							editIndex * 2 + 1);
					((List) previousDisplayable).set(editIndex, fields[0]
							.getString(), null);
				}
			}
			display.setCurrent((List) previousDisplayable);
			// null is not a TextBox, so the list commands are refreshed below.
			d = null;

		} else if (d instanceof List) {
			List list = (List) d;
			// specific commands and their actions
			String[] formTitle = { "Insert", "Edit" };

			for (int i = 0; i < menuLabels.length; i++) {
				if (label.equals(menuLabels[i])) {
					option = i;
					// checks if menu is a form menu item
					if (option == 2 || option == 3) {/* add or edit */
						// The form is built and shown here. The switch below then fills its
						// fields.
						Form form = new Form(formTitle[option - 2]
								+ " Template");
						fields[0] = new TextField("Name:", "", 300, 0);
						fields[1] = new TextField("Value:", "", 300, 0);
						form.append(fields[0]);
						form.append(fields[1]);
						form.addCommand(new Command("Ok", Command.OK, 1));
						form.addCommand(new Command("Cancel", Command.CANCEL, 1));
						form.setCommandListener(this);
						previousDisplayable = display.getCurrent();
						display.setCurrent(form);
					}
					break;
				}
			}

			switch (option) {
			case 1:
				display.setCurrent(textBox);
				break;
			case 0:
				if (list.size() > 0) {
					textBox.insert((String) entries.elementAt(list
							.getSelectedIndex() * 2 + 1), textBox
							.getCaretPosition());
				}
				display.setCurrent(textBox);
				break;
			case 2:
				// Add prefills both fields with the text the box held when the template list was
				// opened.
				fields[0].setString(savedText);
				fields[1].setString(savedText);
				break;
			case 3:
				fields[0].setString((String) entries.elementAt(list
						.getSelectedIndex() * 2));
				fields[1].setString((String) entries
						.elementAt(list.getSelectedIndex() * 2 + 1));
				editIndex = list.getSelectedIndex();
				break;
			case 4:
				// Removing at the same index twice takes the name and then the value, which has
				// shifted down into its place.
				entries.removeElementAt(list.getSelectedIndex() * 2);
				entries.removeElementAt(list.getSelectedIndex() * 2);
				// to remove from screen
				list.delete(list.getSelectedIndex());
				if (list.size() < 1) {
					list.removeCommand(listCommands[2]);
				}
				break;
			case 5:// clear command
					// asks the user first; the answer arrives as an alert
					// command
				Alert a = new Alert("Are you sure want to clear the Template?");
				a.addCommand(new Command("Yes", Command.OK, 1));
				a.addCommand(new Command("No", Command.CANCEL, 1));
				a.setCommandListener(this);
				previousDisplayable = display.getCurrent();
				display.setCurrent(a);
			}

		} else {

			if (label.equals(templateLabel)) {
				option = 0;
				// do annoying casting again to textbox
				tb = (TextBox) d;
			}

			switch (option) {
			// There is no break, but default is empty, so nothing else runs.
			case 0:/* remembers the current text and shows the template list */
				savedText = tb.getString();
				templateList = new List("Template", List.IMPLICIT);

				for (int i = 0; i < entries.size() / 2; i++) {
					templateList.append((String) entries.elementAt(i * 2), null);// image=null
				}

				templateList.setCommandListener(this);
				display.setCurrent(templateList);

			default:
			}// end tb switch

			if ((d instanceof TextBox && label.equals("Template"))
					|| !(d instanceof TextBox)) {
				updateListCommands();
			}
			if (option != -1) {
				return;
			}

			if (forwardToParent && parentListener != null) {
				((CommandListener) parentListener).commandAction(c, d);
			}
		}// end list type command

		if ((d instanceof TextBox && label.equals("Template"))
				|| !(d instanceof TextBox)) {
			// refresh the list commands
			updateListCommands();
		}
	}// end command action for templates

	public void loadEntries() {
		int i = 0;
		try {

			int size = store.getNumRecords();
			entries.removeAllElements();

			// Records are read as ids 1..n in order. This relies on saveEntries recreating the
			// store, which restarts ids at 1.
			for (i = 1; i <= size; ++i) {
				entries.addElement(new String(store.getRecord(i)));
			}
		} catch (Exception e) {
			System.out.println("error" + e + " " + i);
			// drop a trailing name that has no value
			if (entries.size() % 2 == 1) {
				entries.removeElementAt(entries.size() - 1);
			}
		}
	}

	public void saveEntries() {
		try {
			// Deleting and recreating the store restarts record ids at 1, which loadEntries
			// depends on.
			store.closeRecordStore();
			RecordStore.deleteRecordStore(storeName);
			openStore();

			byte[] data = { 0 };
			int entriesSize = entries.size();

			int index;

			// overwrite the records that already exist
			for (index = 1; index <= store.getNumRecords(); ++index) {
				if (index <= entriesSize) {
					data = ((String) entries.elementAt(index - 1)).getBytes();

					try {
						store.setRecord(index, data, 0, data.length);
					} catch (Exception e) {
						break;
					}
				}

			}
			// the remaining entries are added as new records
			for (int i = index; i <= entriesSize; ++i) {

				data = ((String) entries.elementAt(i - 1)).getBytes();

				store.addRecord(data, 0, data.length);
			}// end 1-for

			int l = store.getNumRecords();
			// delete records beyond the number of entries
			for (int index2 = entriesSize; index2 < l; ++index2) {
				try {
					store.deleteRecord(store.getNumRecords());
				} catch (Exception e) {
					System.out.println("Failed Delete Record...");
				}

			}

			store.closeRecordStore();
			// reopen the store
			openStore();

		} catch (Exception e) {
			System.out.println("error:" + e);
		}
	}// end save()

	/*
	 * open store here
	 */
	public boolean openStore() {
		try {
			// The true argument creates the store if none exists.
			store = RecordStore.openRecordStore(storeName, true);
			return true;
		} catch (RecordStoreException rse) {
			return false;
		}

	}

}
