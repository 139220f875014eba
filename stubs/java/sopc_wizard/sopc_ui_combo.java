package sopc_wizard;

import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import jptf.jptf_2;

/**
 * Stand-in for the host program's wizard UI framework, written for this project from its callers.
 * A COMBO: its ITEM sections (title, and value where it differs) are kept as children; rebuild
 * shows the items it holds now. The user's choice writes the item's value and fires the action.
 */
public class sopc_ui_combo extends sopc_node {

	private JComboBox<String> m_combo;
	private final ArrayList<String> m_values = new ArrayList<String>();
	private int m_shown_index = -1;

	public sopc_ui_combo() {
	}

	protected JComponent build_ui(jptf_2 def) {
		m_combo = new JComboBox<String>();
		m_combo.addActionListener(e -> {
			int ix = m_combo.getSelectedIndex();
			if (is_quiet() || ix < 0 || ix == m_shown_index) {
				return;
			}
			m_shown_index = ix;
			write_value(m_values.get(ix));
			fire_event();
		});
		rebuild_now();
		return labelled(m_combo);
	}

	// Items are kept as ITEM sections; changed on the Swing thread, where rebuild reads them.
	public void add_item(final String display, final String value) {
		on_edt(() -> {
			jptf_2 item = new jptf_2(this, "ITEM", "");
			item.set_is_section(true);
			item.set_data("title", display);
			item.set_data("value", value);
			add_child(item);
		});
	}

	public void delete_items() {
		on_edt(() -> {
			for (int i = get_child_count() - 1; i >= 0; i--) {
				if (get_child(i).is_section() && get_child(i).get_name().equals("ITEM")) {
					removeElementAt(i);
				}
			}
		});
	}

	public void rebuild() {
		on_edt(this::rebuild_now);
	}

	private void rebuild_now() {
		if (m_combo == null) {
			return;
		}
		m_wizard.m_quiet++;
		try {
			m_combo.removeAllItems();
			m_values.clear();
			for (int i = 0; i < get_child_count(); i++) {
				jptf_2 item = get_child(i);
				if (item.is_section() && item.get_name().equals("ITEM")) {
					String title = item.get_data("title");
					boolean has_value = item.get_child_by_path("value") != null;
					m_combo.addItem(title);
					m_values.add(has_value ? item.get_data("value") : title);
				}
			}
			select(read_value());
		} finally {
			m_wizard.m_quiet--;
		}
	}

	private void select(String value) {
		m_shown_index = (get_value_path() == null) ? m_combo.getSelectedIndex() : m_values.indexOf(value);
		if (m_combo.getSelectedIndex() != m_shown_index) {
			m_combo.setSelectedIndex(m_shown_index);
		}
	}

	protected void refresh() {
		super.refresh();
		if (get_value_path() != null) {
			select(read_value());
		}
	}
}
