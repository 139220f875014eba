package com.torrazo.sopceditor.app;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.HTML;

import sopc_wizard.sopc_message;
import sopc_wizard.sopc_node;
import sopc_wizard.sopc_ui_wizard;

/**
 * Drives the editors' Swing windows from a test thread, as a user would. Each user action runs
 * later on the Swing thread and is followed by a flush, so an action that opens a modal dialog
 * returns with the dialog showing; answer it with answerDialog or answerFileChooser.
 */
public class UiDriver {

	/**
	 * Bounds every wait in this class, so a stuck Swing thread fails the test instead of hanging
	 * it.
	 */
	static final long TIMEOUT_MS = 10000;

	/** Waits until the Swing thread has nothing left to run: the windows' queued events included. */
	public static void flush() {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		// The queue must be empty three checks in a row, 10 ms apart, because an event being run
		// can post another one and a single empty check could fall between them.
		for (int idle = 0; idle < 3; pause()) {
			// Asked through invokeAndWait, so every event queued before the check has run by the
			// time the queue is looked at.
			boolean empty = onEdt(() -> Toolkit.getDefaultToolkit().getSystemEventQueue().peekEvent() == null);
			idle = empty ? idle + 1 : 0;
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the Swing thread is still busy");
			}
		}
	}

	/** Clicks the first enabled button or menu item of the window whose action is action. */
	public static void click(sopc_node window, String action) {
		// Buttons and the node tree are Swing state, so they are looked up on the Swing thread.
		final AbstractButton b = onEdt(() -> {
			sopc_node n = find(window, x -> action.equals(x.get_data("action"))
				&& x.get_primary() instanceof AbstractButton && x.get_primary().isEnabled());
			return n == null ? null : (AbstractButton) n.get_primary();
		});
		if (b == null) {
			throw new AssertionError("no enabled button or menu item with action " + action);
		}
		// The click is not waited for, because a modal dialog it opens would keep invokeAndWait
		// from returning until the dialog closed.
		later(b::doClick);
	}

	/** The window's close box. */
	public static void closeWindow(sopc_ui_wizard window) {
		final Window w = window.get_window();
		// Runs the window's own closing handling, as the close box does; whether the window then
		// goes away is up to that handling.
		later(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
	}

	/** Types value into the EDIT bound to the data store key and presses Enter. */
	public static void setField(sopc_node window, String key, String value) {
		final JTextField field = onEdt(() -> {
			sopc_node n = find(window, x -> key.equals(valuePath(x)) && x.get_primary() instanceof JTextField);
			return n == null ? null : (JTextField) n.get_primary();
		});
		if (field == null || !field.isEditable() || !field.isEnabled()) {
			throw new AssertionError("no editable field for " + key);
		}
		// Focus, text and then the action event, in that order, so focus and action listeners see
		// what a typed entry and Enter would give them.
		later(() -> {
			field.requestFocusInWindow();
			field.setText(value);
			field.postActionEvent();
		});
	}

	/** Chooses the item whose value (its title when it has none) is value in the COMBO bound to key. */
	public static void chooseItem(sopc_node window, String key, String value) {
		final JComboBox<?> combo = onEdt(() -> {
			sopc_node n = find(window, x -> key.equals(valuePath(x)) && x.get_primary() instanceof JComboBox);
			return n == null ? null : (JComboBox<?>) n.get_primary();
		});
		// The index counts only ITEM sections, in child order, and is taken to match the combo's
		// entries one for one.
		final int ix = onEdt(() -> {
			sopc_node n = find(window, x -> x.get_primary() == combo);
			for (int i = 0, items = 0; n != null && i < n.get_child_count(); i++) {
				jptf.jptf_2 item = n.get_child(i);
				if (item.is_section() && item.get_name().equals("ITEM")) {
					// An item with no value child is matched by its title.
					boolean hasValue = item.get_child_by_path("value") != null;
					if (value.equals(item.get_data(hasValue ? "value" : "title"))) {
						return items;
					}
					items++;
				}
			}
			return -1;
		});
		if (combo == null || ix < 0 || !combo.isEnabled()) {
			throw new AssertionError("no item " + value + " in a combo for " + key);
		}
		later(() -> combo.setSelectedIndex(ix));
	}

	/** The frame's data store value at key. */
	public static String data(EditorFrame frame, String key) {
		return onEdt(() -> frame.dataStore.get_data(key));
	}

	/**
	 * Waits for a modal dialog (not a file chooser), clicks its button titled button and returns
	 * the dialog's title and texts, one a line, as the labels lay them out.
	 */
	public static String answerDialog(String button) {
		JDialog d = waitForDialog(false);
		String text = onEdt(() -> {
			List<String> lines = new ArrayList<String>();
			lines.add(d.getTitle());
			for (Component c : components(d)) {
				if (c instanceof JLabel) {
					lines.add(shown((JLabel) c));
				}
			}
			return String.join("\n", lines);
		});
		AbstractButton b = onEdt(() -> {
			for (Component c : components(d)) {
				if (c instanceof JButton && plain(((JButton) c).getText()).equals(button)) {
					return (JButton) c;
				}
			}
			return null;
		});
		if (b == null) {
			throw new AssertionError("no button " + button + " in the dialog:\n" + text);
		}
		later(b::doClick);
		return text;
	}

	/** Waits for a file chooser and chooses files (approve), or cancels it when none are given. */
	public static void answerFileChooser(File... files) {
		JDialog d = waitForDialog(true);
		// With no chooser inside, get() throws, and onEdt turns that into an AssertionError.
		JFileChooser chooser = onEdt(() -> (JFileChooser) components(d).stream()
			.filter(c -> c instanceof JFileChooser).findFirst().get());
		later(() -> {
			// No files cancels the chooser.
			if (files.length == 0) {
				chooser.cancelSelection();
				return;
			}
			if (files.length == 1) {
				chooser.setSelectedFile(files[0]);
			} else {
				chooser.setSelectedFiles(files);
			}
			chooser.approveSelection();
		});
	}

	/** Waits for a file chooser and tells whether it goes into folder when the user opens it. */
	public static boolean fileChooserEnters(File folder) {
		JDialog d = waitForDialog(true);
		// Asks the chooser's own rule for entering a folder, without opening the folder.
		return onEdt(() -> ((JFileChooser) components(d).stream()
			.filter(c -> c instanceof JFileChooser).findFirst().get()).isTraversable(folder));
	}

	/** The table element whose id is id. */
	public static CBGvGenericTable table(sopc_node window, String id) {
		sopc_node n = onEdt(() -> window.get_section_by_id(id));
		if (!(n instanceof CBGvGenericTable)) {
			throw new AssertionError("no table " + id);
		}
		return (CBGvGenericTable) n;
	}

	/**
	 * Edits the cell of the row (model index) in the column with that key: text, check ("1" or
	 * "0") or one of a combo's choices. The table runs its event after the edit.
	 */
	public static void editCell(CBGvGenericTable table, int row, String column, String value) {
		final CBGvGenericTable.OurJTable t = table.getJTable();
		String error = onEdt(() -> {
			int c = -1;
			for (int i = 0; i < t.getColumnCount(); i++) {
				// Columns are matched by the key of their model column; c stays a view index
				// because the table calls below take view indices.
				if (t.columnDescriptions[t.convertColumnIndexToModel(i)].key.equals(column)) {
					c = i;
				}
			}
			// row is a model index, so it still points at the same row when the table is sorted.
			int r = t.convertRowIndexToView(row);
			if (c < 0 || !t.isCellEditable(r, c)) {
				return "no editable cell " + row + "/" + column;
			}
			t.setRowSelectionInterval(r, r);
			t.editCellAt(r, c);
			Component e = t.getEditorComponent();
			if (e instanceof JCheckBox) {
				((JCheckBox) e).setSelected(value.equals("1"));
			} else if (e instanceof JComboBox) {
				((JComboBox<?>) e).setSelectedItem(value);
				// A choice the combo does not offer leaves its selection unchanged. The edit is
				// then cancelled, so the table has no editor left open.
				if (!value.equals(((JComboBox<?>) e).getSelectedItem())) {
					t.getCellEditor().cancelCellEditing();
					return "the cell " + row + "/" + column + " does not offer " + value;
				}
			} else {
				((JTextField) e).setText(value);
			}
			if (t.isEditing()) {
				t.getCellEditor().stopCellEditing();	// a combo's choice has committed already
			}
			return null;
		});
		if (error != null) {
			throw new AssertionError(error);
		}
		// Waits until the event the table runs after the edit has finished.
		flush();
	}

	/** Selects these rows (model indices) as a user's click would. */
	public static void selectRows(CBGvGenericTable table, int... rows) {
		final JTable t = table.getJTable();
		later(() -> {
			t.clearSelection();
			for (int r : rows) {
				// Converted for the same reason as in editCell: the rows are model indices.
				int v = t.convertRowIndexToView(r);
				t.addRowSelectionInterval(v, v);
			}
		});
	}

	/** The lines of the window's message area, as "[i|e|w|o] html", one a line. */
	public static String messages(sopc_ui_wizard window) {
		return onEdt(() -> {
			List<String> lines = new ArrayList<String>();
			for (sopc_message m : window.get_messages()) {
				lines.add(m.toString());
			}
			return String.join("\n", lines);
		});
	}

	/** Closes every window that is still open (for after-methods). */
	public static void closeAll() {
		// Disposes every window the program has made, hidden ones included, so dialogs left open
		// by a failed test are also closed.
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
			return null;
		});
	}

	// --- helpers ---

	static void later(Runnable r) {
		// Returns only after the action and everything it queued have run. A modal dialog keeps
		// the Swing thread pumping events, so the flush ends with the dialog showing.
		SwingUtilities.invokeLater(r);
		flush();
	}

	/** Runs s on the Swing thread and returns its result. */
	public static <T> T onEdt(Supplier<T> s) {
		// The list carries the result out of the lambda; get(0) also works when s returns null.
		final List<T> result = new ArrayList<T>();
		try {
			SwingUtilities.invokeAndWait(() -> result.add(s.get()));
		} catch (Exception e) {
			// invokeAndWait wraps what s throws; the cause is rethrown so the test shows the real
			// failure. An interruption has no cause and is passed on as it is.
			throw new AssertionError(e.getCause() != null ? e.getCause() : e);
		}
		return result.get(0);
	}

	// The showing modal dialog (the newest), a file chooser's or another's.
	static JDialog waitForDialog(boolean fileChooser) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (System.currentTimeMillis() < end) {
			JDialog d = onEdt(() -> {
				JDialog found = null;
				// When several dialogs match, the last one in the list is kept.
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing() && ((Dialog) w).isModal()
						&& components(w).stream().anyMatch(c -> c instanceof JFileChooser) == fileChooser) {
						found = (JDialog) w;
					}
				}
				return found;
			});
			if (d != null) {
				return d;
			}
			pause();
		}
		throw new AssertionError(fileChooser ? "no file chooser showing" : "no dialog showing");
	}

	/**
	 * Every descendant, depth first, each container ahead of its contents.
	 */
	static List<Component> components(Container root) {
		List<Component> list = new ArrayList<Component>();
		for (Component c : root.getComponents()) {
			list.add(c);
			if (c instanceof Container) {
				list.addAll(components((Container) c));
			}
		}
		return list;
	}

	/**
	 * Returns the first match, testing the node itself before its children. Children that are not
	 * sopc_node are skipped, together with their subtrees.
	 */
	static sopc_node find(sopc_node n, Predicate<sopc_node> p) {
		if (p.test(n)) {
			return n;
		}
		for (int i = 0; i < n.get_child_count(); i++) {
			if (n.get_child(i) instanceof sopc_node) {
				sopc_node found = find((sopc_node) n.get_child(i), p);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// The data store path an element is bound to (the framework keeps it to itself).
	static String valuePath(sopc_node n) {
		try {
			// getDeclaredMethod finds only a method declared on sopc_node itself. setAccessible
			// lets the test call it, since it is not public.
			Method m = sopc_node.class.getDeclaredMethod("get_value_path");
			m.setAccessible(true);
			return (String) m.invoke(n);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	// A label's text as its HTML view lays it out: a line break only where the label shows one.
	static String shown(JLabel label) {
		// Swing keeps the laid-out view of an HTML label in this client property; it is null when
		// the text is plain.
		View view = (View) label.getClientProperty(BasicHTML.propertyKey);
		if (view == null) {
			return plain(label.getText());
		}
		StringBuilder sb = new StringBuilder();
		try {
			shown(view.getDocument().getDefaultRootElement(), sb);
		} catch (BadLocationException e) {
			throw new AssertionError(e);
		}
		return sb.toString().replace('\u00a0', ' ').trim();
	}

	static void shown(Element e, StringBuilder sb) throws BadLocationException {
		// Checked before the leaf case, so a break adds a newline instead of its own text.
		if (e.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.BR) {
			sb.append('\n');
		} else if (e.isLeaf()) {
			sb.append(e.getDocument().getText(e.getStartOffset(), e.getEndOffset() - e.getStartOffset()));
		} else {
			for (int i = 0; i < e.getElementCount(); i++) {
				shown(e.getElement(i), sb);
			}
		}
	}

	static String plain(String html) {
		// "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
		return html == null ? "" : html.replaceAll("(?i)<br>", "\n").replaceAll("<[^>]*>", "")
			.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim();
	}

	static void pause() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			// Keeps the interrupt visible to the caller; the wait itself goes on.
			Thread.currentThread().interrupt();
		}
	}

	/** What runs print on standard output. */
	public static String stdout(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush is on, and the old stream is put back even when r throws.
		System.setOut(new PrintStream(out, true));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}
}
