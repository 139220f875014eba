package com.torrazo.sopceditor.app;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.table.TableModel;

import sopc_wizard.sopc_section;

// A handler for d&d of rows within a CBGvGenericTable.
public class CBGvGenericTableTransferHandler extends TransferHandler {
	// This is used to filter incompatible destination components.
	// It should be set as early as possible after creation.
	private String uniqueMimeType = null;

	/**
	 * Stored in lower case because canImport lowercases each offered MIME type before comparing.
	 * Must be called before any drag, since canImport and createTransferable read this field.
	 */
	public void setUniqueMimeType(String s) {
		uniqueMimeType = s;
		uniqueMimeType = uniqueMimeType.toLowerCase();

	}

	// The dragged rows together with the table and indices they came from.
	protected class CBGvGenericTableTransferablePayload {
		public JTable sourceTable = null;
		public int sourceRowIndices[] = null;
		public sopc_section sourceRows[] = null;
	}

	protected class CBGvGenericTableTransferable implements Transferable {
		private CBGvGenericTableTransferablePayload payload;
		DataFlavor ourFlavor;
		private String flavorMimeType;

		public CBGvGenericTableTransferable(JTable sourceTable, int sourceRowIndices[], sopc_section sourceRows[],
				String pFlavorMimeType) {
			super();
			payload = new CBGvGenericTableTransferablePayload();
			payload.sourceTable = sourceTable;
			payload.sourceRowIndices = sourceRowIndices;
			payload.sourceRows = sourceRows;
			try {
				ourFlavor = new DataFlavor(pFlavorMimeType);

			} catch (ClassNotFoundException e) {
			}
			flavorMimeType = pFlavorMimeType;
		}

		public DataFlavor[] getTransferDataFlavors() {
			DataFlavor ans[] = new DataFlavor[1];
			ans[0] = ourFlavor;
			return (ans);
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			String fmt = flavor.getMimeType();
			// A prefix test, so a flavor whose MIME type carries extra parameters after the base
			// type still matches.
			if (fmt.startsWith(flavorMimeType))
				return (true);
			return (false);
		}

		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			// The same payload is returned whatever flavor is asked for.
			return (payload);
		}

	}

	/**
	 * Precondition: the component is a CBGvGenericTable.OurJTable.
	 */
	protected Transferable createTransferable(JComponent c) {
		CBGvGenericTable.OurJTable sourceTable = (CBGvGenericTable.OurJTable) c;
		// These are view indices of the selected rows, kept for adjusting the drop position. The
		// rows themselves are fetched through getRow.
		int sourceRowIndices[] = sourceTable.getSelectedRows();
		sopc_section sourceRows[] = new sopc_section[sourceRowIndices.length];
		// NB, we want the rows in model coordinates.
		for (int i = 0; i < sourceRows.length; i++) {
			sourceRows[i] = sourceTable.getRow(sourceRowIndices[i]);
		}
		return new CBGvGenericTableTransferable(sourceTable, sourceRowIndices, sourceRows, uniqueMimeType);
	}

	public int getSourceActions(JComponent c) {
		// Only moves are offered: the rows are deleted from the source in importData, and
		// exportDone does nothing.
		return MOVE;
	}

	public boolean importData(JComponent c, Transferable t) {
		if (!canImport(c, t.getTransferDataFlavors())) {
			return false;
		}

		CBGvGenericTableTransferablePayload ourPayload = null;
		try {
			ourPayload = (CBGvGenericTableTransferablePayload) t.getTransferData(new DataFlavor(uniqueMimeType));
		} catch (Exception e) {
			return false;
		}

		JTable targetTable = (JTable) c;
		TableModel targetTableModel = targetTable.getModel();
		int insertionRow = targetTable.getSelectedRow();

		// Determine where to insert in terms of model row indices.
		int rowCount = targetTableModel.getRowCount();
		// No selection (-1) or an out-of-range row means the rows are appended at the end.
		if (insertionRow < 0 || insertionRow > rowCount)
			insertionRow = rowCount;

		// test whether we're not doing anything.
		if (ourPayload.sourceRowIndices.length == 1 && ourPayload.sourceRowIndices[0] == insertionRow) {
			// drop in place: do nothing.
		} else {
			TableModel sourceTableModel = ourPayload.sourceTable.getModel();

			// delete from bottom to top so the remaining indices stay valid.
			for (int i = ourPayload.sourceRowIndices.length - 1; i >= 0; i--) {
				int sourceRowIndex = ourPayload.sourceRowIndices[i];
				((CBGvGenericTable.OurJTable) ourPayload.sourceTable).deleteRow(sourceRowIndex);
				// Only within the same model does a deletion shift the drop position. Example:
				// moving rows 1 and 2 onto row 5 deletes row 2 and then row 1, leaving the drop
				// position at 3. The rows are then inserted at 3 and 4.
				if (targetTableModel == sourceTableModel && sourceRowIndex < insertionRow) {
					// we deleted a row ABOVE the insertion row,
					// so the insertion row moves up by 1.
					insertionRow--;
				}
			}

			// Set insertionRow within model bounds: must be after deleting
			// things.
			rowCount = targetTableModel.getRowCount();
			// When the deleted rows were at the end, the adjusted position can point past the
			// shortened model, so it is clamped to the append position.
			if (insertionRow >= rowCount) {
				insertionRow = rowCount;
			}

			// Inserting one at a time means we have to paint the table for each
			// insert. Probably fast enough.
			for (int i = 0; i < ourPayload.sourceRows.length; i++) {
				// insert sourceRows[i] at insertionRow + i
				((CBGvGenericTable.OurJTable) targetTable).insertRow(ourPayload.sourceRows[i], (insertionRow + i));
			}
		}
		return true;
	}

	protected void exportDone(JComponent c, Transferable t, int action) {
	}

	public void exportAsDrag(JComponent c, InputEvent e, int action) {
		super.exportAsDrag(c, e, action);
	}

	public boolean canImport(JComponent c, DataFlavor[] df) {
		String fmt;
		int length = df.length;
		for (int n = 0; n < length; ++n) {
			fmt = (df[n].getMimeType()).toLowerCase();
			if (fmt.startsWith(uniqueMimeType)) {
				return true;
			}
		}
		return false;
	}
}
