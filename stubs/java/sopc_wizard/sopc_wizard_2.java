package sopc_wizard;

import jptf.jptf_2;

/**
 * Stand-in for the host program's wizard UI framework, written for this project from its callers.
 * Builds windows and modal dialogs from UI descriptions (PTF sections), on the Swing thread.
 */
public class sopc_wizard_2 {

	/** Closing the program's main window calls System.exit(0) unless this is false (tests). */
	public static boolean exit_on_main_window_close = true;

	/**
	 * Builds the window that ui describes, of the class its `class` assignment names
	 * (sopc_ui_wizard when none), bound to data_store; not yet visible.
	 */
	public static sopc_ui_wizard new_guinevere_ui(sopc_node parent, jptf_2 ui, jptf_2 data_store) {
		return sopc_node.on_edt_get(() -> new_window(parent, ui, data_store, false));
	}

	/**
	 * Shows a modal dialog of ui bound to data_store. Returns the `result` of the button that
	 * closed it (0 for the close box) and stores it as data_store's `result`.
	 */
	public static int new_guinevere_dialog(sopc_node parent, jptf_2 ui, jptf_2 data_store) {
		Integer result = sopc_node.on_edt_get(() -> new_window(parent, ui, data_store, true).show_dialog());
		return result;
	}

	private static sopc_ui_wizard new_window(sopc_node parent, jptf_2 ui, jptf_2 data_store, boolean dialog) {
		if (ui == null) {
			throw new Error("no UI description for the window");
		}
		String cls = ui.get_data("class");
		sopc_ui_wizard w = (cls.length() > 0) ? (sopc_ui_wizard) instantiate(cls) : new sopc_ui_wizard();
		w.m_data_store = (data_store == null) ? new jptf_2() : data_store;
		w.setup(ui, null, w);
		w.open(parent, dialog);
		w.refresh_all();
		return w;
	}

	// Builds the element that def describes, inside parent.
	static sopc_node new_node(jptf_2 def, sopc_node parent, sopc_ui_wizard wizard) {
		String cls = def.get_data("class");
		sopc_node n;
		if (cls.length() > 0) {
			n = instantiate(cls);
		} else if (def.get_name().equals("COMBO")) {
			n = new sopc_ui_combo();
		} else {
			n = new sopc_node();
		}
		n.setup(def, parent, wizard);
		return n;
	}

	private static sopc_node instantiate(String cls) {
		try {
			return (sopc_node) Class.forName(cls).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new Error("cannot build UI class " + cls + ": " + e, e);
		}
	}
}
