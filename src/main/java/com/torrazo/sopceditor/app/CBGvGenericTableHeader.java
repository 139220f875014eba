/*
 * Column header for the generic table. Hover tooltips come from the owning table's per-column
 * descriptions, and the preferred height is never less than 19 pixels.
 */
package com.torrazo.sopceditor.app;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

class CBGvGenericTableHeader extends JTableHeader {
	private CBGvGenericTable.OurJTable ourTable;

	CBGvGenericTableHeader(CBGvGenericTable.OurJTable t, TableColumnModel cm) {
		super(cm);
		ourTable = t;
	}

	public String getToolTipText(MouseEvent e) {
		Point p = e.getPoint();
		int vc = columnModel.getColumnIndexAtX(p.x);
		// Maps the view column under the mouse to its model index, because columnDescriptions is
		// indexed by model column and columns may have been reordered in the view.
		int c = columnModel.getColumn(vc).getModelIndex();
		String tt = ourTable.columnDescriptions[c].tooltip;

		// jtable seems to want nulls as the empty tooltip.
		if (tt != null && tt.length() == 0)
			tt = null;

		return tt;
	}

	// enforce a minimum header height.
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		if (d.getHeight() < 19.0) {
			d.setSize(d.getWidth(), 19.0);
		}
		return d;
	}
}
