/*
 * Drives the clipboard and template commands on the running program's editor through Phone,
 * pressing them as the phone does and checking the editor text, the lists shown and the stored
 * clips and templates. The tests share one running program, so each starts from Phone.editor and
 * sets the text it needs; the last one exits and restarts to read saved templates back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * The clipboard and the templates, used on the started program's editor.
 */
public class EditorsTest {

	@Test
	public void clipboardCopiesCutsAndPastes() throws Exception {
		EditorMIDlet midlet = Phone.editor();
		TextBox editor = midlet.editor;
		editor.setString("Hello brave new world");
		Phone.caret(editor, 6);
		// Mark at 6 and Copy at 11 take "brave" as the first clip; after Mark the menu offers Copy
		// instead of Mark, and after Copy it returns to Mark without Cut.
		Phone.press("Mark");
		assertNull(Phone.command(editor, "Mark"));
		assertNotNull(Phone.command(editor, "Copy"));
		Phone.caret(editor, 11);
		Phone.press("Copy");
		assertNotNull(Phone.command(editor, "Mark"));
		assertNull(Phone.command(editor, "Cut"));
		// marked after the caret: the two swap
		Phone.caret(editor, 16);
		Phone.press("Mark");
		Phone.caret(editor, 12);
		// Mark at 16, caret at 12: the range 12 to 16 is "new ", and cutting it leaves the 17
		// characters of "Hello brave world".
		Phone.press("Cut");
		assertEquals("Hello brave world", editor.getString());
		// MicroEmulator's insert drops the character after the caret: paste
		// at the end
		Phone.caret(editor, 17);
		// The newest clip, "new ", goes in at offset 17.
		Phone.press("Paste Latest");
		assertEquals("Hello brave worldnew ", editor.getString());
		// Copy All adds the whole 21-character text as a third clip, so the clip list holds three
		// entries with "brave" first.
		Phone.press("Copy All");

		List clips = (List) Phone.press("Paste-Clipboard");
		assertEquals(3, clips.size());
		assertEquals("brave", clips.getString(0));
		clips.setSelectedIndex(0, true);
		Phone.caret(editor, 21);
		// Ok inserts the chosen clip at the caret and shows the editor again: 21 characters plus
		// "brave" give 26.
		assertSame(editor, Phone.press("Ok"));
		assertEquals("Hello brave worldnew brave", editor.getString());

		clips = (List) Phone.press("Paste-Clipboard");
		clips.setSelectedIndex(1, true);
		Phone.press("Delete from List");
		// Removing index 1, "new ", moves the Copy All clip up to index 1, and the clipboard
		// vector shrinks with the list.
		assertEquals("Hello brave worldnew ", clips.getString(1));
		assertEquals(2, midlet.clipboardEditor.clipboard.size());
		// a clip equal to an earlier one: the chosen one goes
		Phone.press("Cancel");
		Phone.caret(editor, 21);
		Phone.press("Mark");
		Phone.caret(editor, 26);
		// Copying 21 to 26 adds "brave" again, equal to index 0, at index 2.
		Phone.press("Copy");
		clips = (List) Phone.press("Paste-Clipboard");
		clips.setSelectedIndex(2, true);
		Phone.press("Delete from List");
		// Had the earlier equal clip been removed instead, the last element would still be
		// "brave".
		assertEquals("Hello brave worldnew ",
				midlet.clipboardEditor.clipboard.lastElement());
		Phone.press("Clear List");
		// The same List object is emptied in place, so it reports zero.
		assertEquals(0, clips.size());
		assertSame(editor, Phone.press("Cancel"));
		// nothing to paste now
		Phone.press("Paste Latest");
		assertEquals("Hello brave worldnew brave", editor.getString());
		// the text changed after Mark: Cut neither copies nor cuts
		Phone.caret(editor, 6);
		Phone.press("Mark");
		editor.setString("Hello world");
		Phone.caret(editor, 11);
		Phone.press("Cut");
		assertEquals("Hello world", editor.getString());
		// a command the clipboard doesn't know goes on to the templates
		assertEquals("Template", Phone.press("Template").getTitle());
	}

	@Test
	public void templatesAreAddedEditedSelectedDeletedAndCleared()
			throws Exception {
		EditorMIDlet midlet = Phone.editor();
		TemplateEditor templates = midlet.templateEditor;
		midlet.editor.setString("Dear Sir");
		List list = (List) Phone.press("Template");
		// Templates saved on an earlier Exit come back on start, so counts are checked against
		// this starting size.
		int size = list.size();
		Form form = (Form) Phone.press("Add");
		assertEquals("Insert Template", form.getTitle());
		// Both form fields start filled with the editor's current text.
		assertEquals("Dear Sir", templates.fields[0].getString());
		assertEquals("Dear Sir", templates.fields[1].getString());
		templates.fields[0].setString("greeting");
		templates.fields[1].setString("Hello, ");
		assertSame(list, Phone.press("Ok"));
		assertEquals(size + 1, list.size());
		// A new template is listed at index 0, ahead of older ones.
		assertEquals("greeting", list.getString(0));
		// a form with an empty field changes nothing
		Phone.press("Add");
		templates.fields[1].setString("");
		Phone.press("Ok");
		assertEquals(size + 1, list.size());

		list.setSelectedIndex(0, true);
		Phone.caret(midlet.editor, 8);
		// The first list command inserts the selected template's text at caret 8, the end of "Dear
		// Sir", and returns to the editor.
		assertSame(midlet.editor, Phone.press(templates.listCommands[0], list));
		assertEquals("Dear SirHello, ", midlet.editor.getString());

		list = (List) Phone.press("Template");
		list.setSelectedIndex(0, true);
		form = (Form) Phone.press("Edit");
		assertEquals("Edit Template", form.getTitle());
		assertEquals("Hello, ", templates.fields[1].getString());
		templates.fields[0].setString("welcome");
		Phone.press("Ok");
		assertEquals("welcome", list.getString(0));
		// Editing renames in place, so the count stays size + 1.
		assertEquals(size + 1, list.size());

		list.setSelectedIndex(0, true);
		Phone.press("Delete from List");
		assertEquals(size, list.size());
		// entries keeps two strings per template, name then text, as the "[same, 2]" check also
		// shows, so it holds twice the list size.
		assertEquals(size * 2, templates.entries.size());

		Phone.press("Add");
		Phone.press("Ok");
		// The prefilled fields are non-empty, so Add then Ok brings the count back to size + 1;
		// Clear List then asks in an Alert, where No keeps everything and Yes empties both list
		// and entries.
		assertTrue(Phone.press("Clear List") instanceof Alert);
		assertSame(list, Phone.press("No"));
		assertEquals(size + 1, list.size());
		Phone.press("Clear List");
		Phone.press("Yes");
		assertEquals(0, list.size());
		assertEquals(0, templates.entries.size());
		// two templates of one name: the chosen one goes
		for (int i = 1; i <= 2; ++i) {
			Phone.press("Add");
			templates.fields[0].setString("same");
			templates.fields[1].setString("" + i);
			Phone.press("Ok");
		}
		// Newer templates are listed first, so index 1 is the one with text "1"; removing by name
		// alone could drop the other.
		list.setSelectedIndex(1, true);
		Phone.press("Delete from List");
		assertEquals("[same, 2]", templates.entries.toString());
		assertSame(midlet.editor, Phone.press("Cancel"));
	}

	@Test
	public void templatesSavedOnExitComeBackOnTheNextStart() throws Exception {
		EditorMIDlet midlet = Phone.editor();
		midlet.editor.setString("-- Bob");
		Phone.press("Template");
		Phone.press("Add");
		// Only the name is set; the text field keeps the prefilled "-- Bob".
		midlet.templateEditor.fields[0].setString("signature");
		Phone.press("Ok");
		Phone.press("Cancel");
		// Exit saves the templates before notifyDestroyed, and Phone.start then launches a new
		// MIDlet that lists them.
		Phone.press("Exit");

		midlet = Phone.start();
		List list = (List) Phone.press("Template");
		assertEquals("signature", list.getString(0));
		list.setSelectedIndex(0, true);
		midlet.editor.setString("");
		Phone.press(midlet.templateEditor.listCommands[0], list);
		// Inserting into an emptied editor gives exactly the saved text, so the text survived
		// along with the name.
		assertEquals("-- Bob", midlet.editor.getString());
	}
}
