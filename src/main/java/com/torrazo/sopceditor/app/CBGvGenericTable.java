package com.torrazo.sopceditor.app;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import jptf.jptf_2;

import misc.Misc;

import sopc_wizard.sopc_node;
import sopc_wizard.sopc_section;

/**
 * A table element of the editor's frames, built by the wizard framework from a section holding
 * class = "com.torrazo.sopceditor.app.CBGvGenericTable". The section gives the table's id, its
 * optional action, rows (visible rows) and title, and one COLUMN section per column:
 *
 *	TABLE ports { class = "com.torrazo.sopceditor.app.CBGvGenericTable"; id = "port_table";
 *		action = "cbPortTable"; rows = "6";
 *		COLUMN name { title = "Name"; tooltip = "..."; type = "text"; editable = "1"; width = "120"; } }
 *
 * A column's type is text, check or combo. Each row is a sopc_section named ROW whose assignments
 * are its cells, keyed by the column keys; check cells hold "1" or "0". A row's
 * "<column>_combo_box_items" (comma separated) are its own choices in that column, and its
 * "<column>_tooltip" is that cell's tooltip.
 *
 * A cell edited, a row selection changed or rows dragged by the user run the framework's event
 * cycle with the table's action, once the Swing event that caused it is over. Changes made by
 * code (addRow, empty, setSelectedRows, sort, ...) run no event.
 */
public class CBGvGenericTable extends sopc_node {
	/**
	 * Counts the tables built so far. It is never reset, so each table gets its own drag type even
	 * when two tables share an id.
	 */
	private static int tableCount = 0;

	/** One column, as its COLUMN section describes it. */
	static class ColumnDescription {
		String key;
		String title;
		String tooltip;
		String type;
		boolean editable;
		String[] comboBoxItems = new String[0];
	}

	private ColumnDescription[] columns;
	private GvTableModel model;
	private OurJTable table;
	private JLabel titleLabel;
	private final IdentityHashMap<sopc_section, Color[]> cellColors = new IdentityHashMap<sopc_section, Color[]>();
	// Above 0 while code changes the table: its changes run no event.
	private int programmatic = 0;
	/**
	 * True from scheduleEvent until its event runs. Further changes in between join that one event
	 * instead of running their own.
	 */
	private boolean eventPending = false;
	/**
	 * The selection as of the last event or the last change made by code. A user selection equal
	 * to it runs no event.
	 */
	private int[] reportedSelection = new int[0];

	public CBGvGenericTable() {
	}

	protected JComponent build_ui(jptf_2 section) {
		ArrayList<ColumnDescription> cols = new ArrayList<ColumnDescription>();
		ArrayList<Integer> widths = new ArrayList<Integer>();
		for (int i = 0; i < section.get_child_count(); i++) {
			jptf_2 c = section.get_child(i);
			// Children that are not sections, and sections of other names, are skipped. Columns
			// keep the order of their COLUMN sections.
			if (!c.is_section() || !c.get_name().equals("COLUMN"))
				continue;
			ColumnDescription d = new ColumnDescription();
			d.key = c.get_data();
			d.title = c.get_data("title");
			d.tooltip = c.get_data("tooltip");
			// An empty type means text. Any type other than check or combo also acts as text:
			// String cells with no combo editor.
			d.type = c.get_data("type").length() > 0 ? c.get_data("type") : "text";
			// A column is editable unless editable is exactly "0", so a column without that
			// assignment is editable.
			d.editable = !c.get_data("editable").equals("0");
			cols.add(d);
			// A width of 0 or less keeps the default width (see the test below).
			widths.add(c.get_assignment_int("width"));
		}
		columns = cols.toArray(new ColumnDescription[0]);

		model = new GvTableModel();
		table = new OurJTable(model);
		// With this Swing client property, an edit still open when the table loses focus is
		// stopped and committed, not left hanging.
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		table.setFillsViewportHeight(true);
		for (int c = 0; c < columns.length; c++) {
			TableColumn tc = table.getColumnModel().getColumn(c);
			if (widths.get(c) > 0)
				tc.setPreferredWidth(widths.get(c));
			if (columns[c].type.equals("combo"))
				tc.setCellEditor(new ComboCellEditor(c));
		}
		// With no rows given, the viewport is 6 rows high. Its width is at least 300 or the total
		// column width, whichever is larger.
		int rows = get_assignment_int("rows") > 0 ? get_assignment_int("rows") : 6;
		table.setPreferredScrollableViewportSize(new Dimension(
			Math.max(300, table.getColumnModel().getTotalColumnWidth()), rows * table.getRowHeight()));

		// Rows are moved by drag and drop, only within tables that share this MIME type.
		CBGvGenericTableTransferHandler handler = new CBGvGenericTableTransferHandler();
		// Every character of the id other than A-Z, a-z and 0-9 becomes '-'. For example, the id
		// "port_table" in the third table built gives "application/x-cbgvtable-3-port-table".
		handler.setUniqueMimeType("application/x-cbgvtable-" + (++tableCount) + "-"
			+ get_data("id").replaceAll("[^A-Za-z0-9]", "-"));
		table.setTransferHandler(handler);
		table.setDragEnabled(true);

		table.getSelectionModel().addListSelectionListener(e -> {
			// Only the settled selection is reported, not each step of a mouse drag. Changes made
			// by code and a quiet framework run nothing.
			if (!e.getValueIsAdjusting() && programmatic == 0 && !is_quiet())
				SwingUtilities.invokeLater(this::userSelected);
		});

		JPanel panel = new JPanel(new BorderLayout(0, 2));
		titleLabel = new JLabel();
		panel.add(titleLabel, BorderLayout.NORTH);
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
		// The panel with the title and scroll pane goes in m_outer. The bare JTable is what this
		// method returns.
		m_outer = panel;
		return table;
	}

	// --- events ---

	// A selection change by the user, once the Swing event is over. While rows are dragged over
	// the table the selection follows the mouse; that is not reported.
	private void userSelected() {
		// A click that leaves the same rows selected, such as on an already selected row, runs no
		// event.
		if (table.getDropLocation() != null || Arrays.equals(reportedSelection, table.getSelectedRows()))
			return;
		scheduleEvent();
	}

	// Runs the event cycle with the table's action after the current Swing event.
	private void scheduleEvent() {
		if (eventPending)
			return;
		eventPending = true;
		SwingUtilities.invokeLater(() -> {
			// Cleared before fire_event, so a user change made while the event runs schedules an
			// event of its own.
			eventPending = false;
			// Recorded when the event runs, so later selections are compared with what this event
			// reported.
			reportedSelection = table.getSelectedRows();
			fire_event();
		});
	}

	// Runs a change made by code: no event, and the selection it leaves counts as reported.
	private void quietly(Runnable r) {
		on_edt(() -> {
			// A counter rather than a flag, so an inner quietly call ending does not end the outer
			// one's quiet period.
			programmatic++;
			try {
				r.run();
			} finally {
				programmatic--;
			}
			// Taken after the change. A later user selection equal to what the code left is then
			// not reported.
			reportedSelection = table.getSelectedRows();
		});
	}

	private void cancelEditing() {
		// Canceled, not stopped: the open edit is dropped before the rows change under the editor.
		if (table.isEditing())
			table.getCellEditor().cancelCellEditing();
	}

	protected void commit_edits() {
		quietly(() -> {
			// Stopping the editor writes the value through setValueAt. programmatic is above 0
			// here, so no event runs.
			if (table.isEditing())
				table.getCellEditor().stopCellEditing();
		});
	}

	protected void refresh() {
		super.refresh();
		String title = get_data("title");
		titleLabel.setText(render_html(title));
		titleLabel.setVisible(title.length() > 0);
		table.repaint();
	}

	protected void set_enabled(boolean on) {
		table.setEnabled(on);
	}

	// --- rows ---

	public void addRow(final sopc_section row) {
		// A row with no name is named ROW.
		if (row.get_name().length() == 0)
			row.set_name("ROW");
		row.set_is_section(true);
		quietly(() -> model.insertRow(model.getRowCount(), row));
	}

	public void empty() {
		quietly(() -> {
			cancelEditing();
			model.clear();
			// Emptied together with the rows, since every row they were kept for is gone.
			cellColors.clear();
		});
	}

	public int getRowCount() {
		return model.getRowCount();
	}

	public sopc_section getRow(int row) {
		return model.getRow(row);
	}

	public void deleteRow(final int row) {
		quietly(() -> {
			cancelEditing();
			model.removeRow(row);
		});
	}

	public void deleteRow(sopc_section row) {
		// Rows are matched by identity. A row that is not in the table is ignored.
		int ix = model.indexOf(row);
		if (ix >= 0)
			deleteRow(ix);
	}

	/**
	 * Deletes the selected rows and selects the row that took the place of the first one.
	 * Returns how many rows were deleted.
	 */
	public int deleteSelectedRows() {
		final int[] selected = getSelectedRows();
		quietly(() -> {
			cancelEditing();
			// getSelectedRows lists indices in ascending order. Deleting from the end keeps the
			// indices still to delete valid.
			for (int i = selected.length - 1; i >= 0; i--)
				model.removeRow(selected[i]);
			if (selected.length > 0 && model.getRowCount() > 0) {
				// For example, deleting rows 3 and 4 of 5 leaves 3 rows, and min(3, 2) selects row
				// 2, the new last row.
				int next = Math.min(selected[0], model.getRowCount() - 1);
				table.setRowSelectionInterval(next, next);
			}
		});
		return selected.length;
	}

	/** The selected rows, as model row indices. */
	public int[] getSelectedRows() {
		int[] rows = table.getSelectedRows();
		for (int i = 0; i < rows.length; i++)
			rows[i] = table.convertRowIndexToModel(rows[i]);
		return rows;
	}

	/** Selects these rows; indices out of range are ignored. */
	public void setSelectedRows(final int[] rows) {
		quietly(() -> {
			table.clearSelection();
			for (int r : rows)
				if (r >= 0 && r < model.getRowCount())
					table.addRowSelectionInterval(r, r);
		});
	}

	public boolean anySelected() {
		return table.getSelectedRowCount() > 0;
	}

	public GvTableModel getInternalTableModel() {
		return model;
	}

	public OurJTable getJTable() {
		return table;
	}

	// --- columns and cells ---

	private ColumnDescription column(String key) {
		for (ColumnDescription d : columns)
			if (d.key.equals(key))
				return d;
		return null;
	}

	/** The choices of a combo column, for rows that have none of their own. */
	public void setColumnComboBoxItems(String column, String[] items) {
		ColumnDescription d = column(column);
		// An unknown column is ignored. The array is cloned, so later changes to the caller's
		// array do not reach the table.
		if (d != null)
			d.comboBoxItems = items.clone();
	}

	public void setColumnEditable(String column, final boolean editable) {
		final ColumnDescription d = column(column);
		// An unknown column, or no change, does nothing, so an open edit is not canceled for
		// nothing.
		if (d == null || d.editable == editable)
			return;
		quietly(() -> {
			if (!editable)
				cancelEditing();
			d.editable = editable;
			table.repaint();
		});
	}

	/** Colours a cell's background (model row and column); null gives it back its own colour. */
	public void setCellBackgroundColor(final int row, final int column, final Color color) {
		// Out-of-range indices are ignored. Both are model indices.
		if (row < 0 || row >= model.getRowCount() || column < 0 || column >= columns.length)
			return;
		on_edt(() -> {
			sopc_section r = model.getRow(row);
			Color[] colors = cellColors.get(r);
			if (colors == null) {
				// Clearing a cell of a row that has no colours allocates nothing.
				if (color == null)
					return;
				colors = new Color[columns.length];
				cellColors.put(r, colors);
			}
			// Setting the colour a cell already has fires no update.
			if (color == null ? colors[column] == null : color.equals(colors[column]))
				return;
			colors[column] = color;
			model.fireTableCellUpdated(row, column);
		});
	}

	// The choices of a combo cell: the row's own, else the column's.
	private String[] comboBoxItems(sopc_section row, int column) {
		// A row's own choices replace the column's entirely; they are not merged.
		String own = row.get_data(columns[column].key + "_combo_box_items");
		if (own.length() == 0)
			return columns[column].comboBoxItems;
		// Each item is trimmed, and String.split drops trailing empty items. For example, "a, b
		// ,c," gives a, b and c.
		String[] items = own.split(",");
		for (int i = 0; i < items.length; i++)
			items[i] = items[i].trim();
		return items;
	}

	/** The rows, one sopc_section each. */
	public class GvTableModel extends AbstractTableModel {
		private final ArrayList<sopc_section> rows = new ArrayList<sopc_section>();

		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return columns.length;
		}

		public String getColumnName(int c) {
			return columns[c].title;
		}

		public Class<?> getColumnClass(int c) {
			return columns[c].type.equals("check") ? Boolean.class : String.class;
		}

		public boolean isCellEditable(int r, int c) {
			return columns[c].editable;
		}

		public Object getValueAt(int r, int c) {
			String v = rows.get(r).get_data(columns[c].key);
			if (columns[c].type.equals("check"))
				return Boolean.valueOf(Misc.toBoolean(v));
			return v;
		}

		// Only the table's editors call this: the user changed the cell.
		public void setValueAt(Object value, int r, int c) {
			// Check cells are stored as "1" or "0".
			String v = (value instanceof Boolean) ? Misc.toString((Boolean) value) : String.valueOf(value);
			sopc_section row = rows.get(r);
			// A commit that leaves the value unchanged writes nothing and runs no event.
			if (v.equals(row.get_data(columns[c].key)))
				return;
			row.set_data(columns[c].key, v);
			fireTableCellUpdated(r, c);
			// Only an edit by the user schedules an event. commit_edits runs it under quietly.
			if (programmatic == 0)
				scheduleEvent();
		}

		public sopc_section getRow(int r) {
			return rows.get(r);
		}

		int indexOf(sopc_section row) {
			for (int i = 0; i < rows.size(); i++)
				if (rows.get(i) == row)
					return i;
			return -1;
		}

		void insertRow(int r, sopc_section row) {
			rows.add(r, row);
			fireTableRowsInserted(r, r);
		}

		void removeRow(int r) {
			// Colours are keyed by the row object, so they go with the row.
			cellColors.remove(rows.remove(r));
			fireTableRowsDeleted(r, r);
		}

		void clear() {
			rows.clear();
			fireTableDataChanged();
		}

		/** Sorts the rows (sopc_sections) by the comparator; runs no event. */
		public void sort(final Comparator<? super sopc_section> comparator) {
			quietly(() -> {
				cancelEditing();
				Collections.sort(rows, comparator);
				fireTableDataChanged();
			});
		}
	}

	/** The JTable, as the header and the drag and drop handler use it. */
	public class OurJTable extends JTable {
		ColumnDescription[] columnDescriptions;

		OurJTable(GvTableModel m) {
			super(m);
			// build_ui fills columns before it creates the table, so this holds the table's own
			// column descriptions.
			columnDescriptions = columns;
		}

		protected JTableHeader createDefaultTableHeader() {
			return new CBGvGenericTableHeader(this, columnModel);
		}

		/** The row shown at viewRow. */
		public sopc_section getRow(int viewRow) {
			return model.getRow(convertRowIndexToModel(viewRow));
		}

		/** Takes out the row shown at viewRow (the first half of a row drag). */
		public void deleteRow(int viewRow) {
			final int r = convertRowIndexToModel(viewRow);
			quietly(() -> model.removeRow(r));
		}

		/** Puts a dragged row in at index and selects it; a completed drag runs one event. */
		public void insertRow(final sopc_section row, final int index) {
			// The first row dropped, with no event pending yet, replaces the selection. Further
			// rows of the same drop add to it, so every dropped row ends up selected and a single
			// event runs.
			final boolean first = !eventPending;
			quietly(() -> {
				// The index is clamped to 0..row count, so an out-of-range drop index appends or
				// prepends.
				int r = Math.max(0, Math.min(index, model.getRowCount()));
				model.insertRow(r, row);
				if (first)
					setRowSelectionInterval(r, r);
				else
					addRowSelectionInterval(r, r);
			});
			scheduleEvent();
		}

		public String getToolTipText(MouseEvent e) {
			int r = rowAtPoint(e.getPoint());
			int c = columnAtPoint(e.getPoint());
			if (r < 0 || c < 0)
				return null;
			// The view column is converted to a model column before the description is looked up.
			ColumnDescription d = columnDescriptions[convertColumnIndexToModel(c)];
			// The cell's own tooltip wins over the column's. When both are empty, no tooltip is
			// shown.
			String tip = getRow(r).get_data(d.key + "_tooltip");
			if (tip.length() == 0)
				tip = d.tooltip;
			return tip.length() == 0 ? null : tip;
		}

		public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
			Component c = super.prepareRenderer(renderer, row, column);
			// Selected rows keep the selection colour.
			if (!isRowSelected(row)) {
				Color[] colors = cellColors.get(getRow(row));
				int mc = convertColumnIndexToModel(column);
				Color color = (colors == null) ? null : colors[mc];
				// The renderer component is reused from cell to cell, so an uncoloured cell must
				// be set back to the table background.
				c.setBackground(color != null ? color : getBackground());
			}
			return c;
		}
	}

	// A combo cell's editor, offering the row's own choices or the column's.
	private class ComboCellEditor extends DefaultCellEditor {
		private final int column;

		ComboCellEditor(int column) {
			super(new JComboBox<String>());
			this.column = column;
		}

		@SuppressWarnings("unchecked")
		public Component getTableCellEditorComponent(JTable t, Object value, boolean isSelected, int row, int col) {
			// The choices are read again each time editing starts, so a change to the row's items
			// shows up on the next edit.
			String[] items = comboBoxItems(model.getRow(t.convertRowIndexToModel(row)), column);
			DefaultComboBoxModel<String> m = new DefaultComboBoxModel<String>(items);
			String current = (value == null) ? "" : value.toString();
			// A current value that is not among the choices is put first, so opening the editor
			// does not lose it.
			if (m.getIndexOf(current) < 0)
				m.insertElementAt(current, 0);
			((JComboBox<String>) getComponent()).setModel(m);
			return super.getTableCellEditorComponent(t, value, isSelected, row, col);
		}
	}
}
