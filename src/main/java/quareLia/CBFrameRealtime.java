/*
 * Polls the open document's HDL files on a Swing timer and brings an out-of-date file's cached
 * import results up to date on a background thread. A file counts as out of date when it has no
 * FILE entry in the document's CACHED_HDL_INFO section, or when the modification date recorded
 * there differs from the file's own. While one file is being mapped, each tick blinks its row in
 * the "hdl_file_list" table and checks for results. When results arrive, each imported module is
 * appended as a WRAPPER under that FILE entry and the frame's top-level module combo is refreshed.
 * getTopLevelModuleChoices flattens that FILE/WRAPPER tree into "FILE:WRAPPER" strings, and
 * getCachedDocument takes such a string back.
 */
package quareLia;

import talsaVik.TalsaVik;
import talsaVik.CBHDLFile;
import talsaVik.CBImportHDL;

import com.torrazo.sopceditor.app.CBGvGenericTable;
import com.torrazo.utilities.AltConsole;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.altNode.AltNode;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Vector;

import javax.swing.Timer;

import jptf.jptf_2;

public class CBFrameRealtime implements ActionListener
{
	private CBFrame theFrame;
	private TalsaVik theDocument;
	/**
	 * Sets the blink phase; it is reset to 0 when a mapping starts, so the highlight begins at its
	 * darkest shade.
	 */
	private int tickCount = 0;
	/**
	 * Fast interval used while a mapping runs, so the blink looks smooth; filePollingMSec is the
	 * slower interval used while idle.
	 */
	private int tickDurationMSec = 23;
	private int filePollingMSec = 200;
	private Timer timer;
	/**
	 * Non-null exactly while a mapping's results are still to be collected; actionPerformed uses
	 * this to choose between collecting and polling.
	 */
	private HDLImporterThread hdlImporterThread;
	private CBHDLFile fileBeingMapped;
	private AltNode cachedHDLInfoFileSection; // just the one for fileBeingMapped
	/**
	 * Compared with each table row's "filename" value; when it is null, every row's highlight is
	 * cleared.
	 */
	private String blinkingFilename;

	public CBFrameRealtime(CBFrame theFrame)
	{
		this.theFrame = theFrame;
		this.theDocument = null;
    	// The first tick comes after 2000 ms. With no document, that tick finds nothing to map and
    	// switches the timer to the polling interval.
    	this.timer = new Timer(tickDurationMSec, this);
		timer.setInitialDelay(2000);
    	timer.start();
		cachedHDLInfoFileSection = null;
		hdlImporterThread = null;
		fileBeingMapped = null;
	}

	/**
	 * Clears all mapping state, so a thread still running for the previous document keeps running
	 * but its results are never collected. The final call makes sure the new document's cache
	 * section carries its header comments.
	 */
	public void
	setDocument(TalsaVik theDocument)
	{
		synchronized (this)
		{
			this.theDocument = theDocument;
			cachedHDLInfoFileSection = null;
			hdlImporterThread = null;
			fileBeingMapped = null;
			blinkingFilename = null;
			getDocumentCachedHDLInfoSection();
		}
	}

	/**
	 * Returns null when there is no document. The two header comments are added only while the
	 * section is empty, so they are written once.
	 */
	public AltNode
	getDocumentCachedHDLInfoSection()
	{
		if (theDocument == null)
			return null;

		AltNode cbsection = theDocument.getCBSection();
		AltNode chi = cbsection.getSection("CACHED_HDL_INFO");
		if (chi.getChildCount() == 0)
		{
			AltNode.Builder b = new AltNode.Builder(chi);
			b.addComment(" cached hdl info, emitted by " + AltConsole.whoami());
			b.addComment(" used only by Component Builder");
		}
		return chi;
	}

	/**
	 * For "top.v:core" this looks up the child "FILE top.v/WRAPPER core". A string that splits
	 * into anything other than two parts returns null.
	 */
	public TalsaVik
	getCachedDocument(String tlm)
	{
		// tlm = FILE:WRAPPER, as returned by getTopLevelModuleChoices.

		String[] parts = tlm.split(":");
		if (parts.length != 2)
			return null;

		String cached_hdl_info_file = parts[0];
		String cached_hdl_info_wrapper = parts[1];
		AltNode chi = getDocumentCachedHDLInfoSection();
		AltNode cd_section = chi.getChild("FILE " + cached_hdl_info_file + "/WRAPPER " + cached_hdl_info_wrapper);
		if (cd_section == null)
			return null;

		return new TalsaVik(cd_section);
	}

	/**
	 * Takes the first HDL file, in list order, that has no cache entry or whose recorded file_mod
	 * differs; at most one mapping is started per call.
	 */
	private void
	findAnOutOfDateHDLFile()
	{
		if (theDocument == null)
			return;

		CBHDLFile[] hdlFiles = theDocument.getHDLFileLists().getHDLFiles(theDocument);
		CBHDLFile bestMatch = null;
		int indexOfBestMatch = -1;
		// Because the loop breaks on a match, filename and mdate still hold the matched file's
		// values when they are used below.
		String filename = "";
		String mdate = null;
		AltNode chi = getDocumentCachedHDLInfoSection();

		for (int i = 0; i < hdlFiles.length; i++)
		{
			CBHDLFile hdlFile = hdlFiles[i];
			String pathname = hdlFile.getAbsoluteFilePath();
			filename = AltFile.getName(pathname);
			if (! CBFrame.isHDL(filename))
				continue;
			mdate = AltFile.getModifiedDate(pathname).toString();
			AltNode hitem = chi.getChild("FILE " + filename);

			if (hitem == null)
			{
				bestMatch = hdlFile;
				indexOfBestMatch = i;
				break;
			}
			if (! mdate.equals(hitem.getValue("file_mod")))
			{
				bestMatch = hdlFile;
				indexOfBestMatch = i;
				break;
			}
		}

		if (bestMatch != null)
		{
			String path = bestMatch.getAbsoluteFilePath();
			AltConsole.dprint(2, "run please quartus_map on " + path);

			// The old entry is replaced by one recording the current date up front. A file edited
			// again during mapping therefore differs on a later poll and is mapped again.
			AltNode oldParse = chi.getSection("FILE " + filename);
			if (oldParse != null)
				chi.removeChild(oldParse);

			AltNode.Builder b = new AltNode.Builder(chi);
			AltNode s = b.beginSection("FILE", filename);
			b.addAssignment("file_mod", mdate);
			b.addAssignment("quartus_map_start", new Date().toString());
			b.endSection();

			String[] secondFiles = null;
			// For a .vhd file, the earlier .vhd files in the list go along too: for [a.vhd, b.v,
			// c.vhd], mapping c.vhd passes [a.vhd]. Other files pass null.
			if (path.toLowerCase().endsWith("vhd"))
			{
				// Look for other VHDL files earlier in the list.

				Vector<String> sf = new Vector<String>();
				for (int i = 0; i < indexOfBestMatch; i++)
				{
					CBHDLFile hf = hdlFiles[i];
					String filepath = hf.getAbsoluteFilePath();
					if (filepath.toLowerCase().endsWith("vhd"))
						sf.addElement(filepath);
				}
				secondFiles = sf.toArray(new String[0]);
			}

			cachedHDLInfoFileSection = s;
			fileBeingMapped = bestMatch;
			blinkingFilename = filename;
			// The thread starts itself in its constructor.
			hdlImporterThread = new HDLImporterThread(path, secondFiles, theFrame.defaultInterfaceKindTLA);
		}
	}

	/**
	 * A triangle wave over 20 ticks: t=0 gives 64, t=5 gives 127, t=10 gives 191, and t=15 gives
	 * 127 again, used as the red and blue parts of a green tint.
	 */
	private void
	blinkTheLights()
	{
		int period = 20;
		int t = tickCount % period;
		t = (t <= period / 2) ? t * 2 : (period - t) * 2;
		t = 64 + t * 127 / period;
		Color c = new Color(t, 255, t);

		CBGvGenericTable hdlFileTable = theFrame.getGvTable("hdl_file_list");
		if (hdlFileTable != null)
		{
			jptf_2 modObject = null;
			int rows = hdlFileTable.getRowCount();
			for (int i = 0; i < rows; i++)
			{
				modObject = (jptf_2) hdlFileTable.getRow(i);
				String f = modObject.get_data("filename");
				if (blinkingFilename != null && blinkingFilename.equals(f))
				{
					hdlFileTable.setCellBackgroundColor(i, 0, c);
					hdlFileTable.setCellBackgroundColor(i, 1, c);
					hdlFileTable.setCellBackgroundColor(i, 2, c);
				}
				else
				{
					hdlFileTable.setCellBackgroundColor(i, 0, null);
					hdlFileTable.setCellBackgroundColor(i, 1, null);
					hdlFileTable.setCellBackgroundColor(i, 2, null);
				}
			}
		}

		tickCount++;
	}

	/**
	 * While a mapping is pending, this blinks and checks for results; otherwise it looks for a new
	 * file to map and sets the timer interval to match.
	 */
	public void
	actionPerformed(ActionEvent ev)
	{
		boolean hasBeenBusy = (hdlImporterThread != null);
		if (hasBeenBusy)
		{
			// A mapping is in progress; collect its results once the thread is done.

			blinkTheLights();
			TalsaVik[] imported = hdlImporterThread.getImportedDocuments();
			// The importer publishes its documents only when it finishes, so null means it is
			// still running.
			if (imported == null) // still busy
				return;
			
			String[] errors = hdlImporterThread.getImportedDocumentsErrors();
			if (errors != null && errors.length > 0)
			{
				String message = "\n";
				for (int i = 0; i < errors.length; i++)
				{
					String emsg = errors[i];
					// Keeps only messages that contain a lowercase letter.
					if (emsg.matches(".*[a-z].*"))
						message += emsg + "\n";
				}
				message += "\n";
			
				theFrame.scrollableMessageDialog(
					"Errors analyzing " + AltString.quote(hdlImporterThread.hdlFilePath), message);
			}
			
			AltConsole.dprint(3, "finished mapping " + fileBeingMapped.getRelativeFilePath());

			AltNode.Builder b = new AltNode.Builder(cachedHDLInfoFileSection);
			b.addAssignment("quartus_map_finished", new Date().toString());
			b.addComment("found " + imported.length + " valid modules");
			for (int j = 0; j < imported.length; j++)
			{
				TalsaVik c = imported[j];
				AltNode cbclass = c.getSection("CLASS");
				// A document without a CLASS section is stored whole under its WRAPPER.
				if (cbclass == null)
					cbclass = c;

				AltNode wSection = new AltNode("WRAPPER",
										cbclass.getValue(), 2);
				wSection.addChild(cbclass);
				cachedHDLInfoFileSection.addChild(wSection);
			}

			// Clearing these sends the next tick back to polling. The blink call after this resets
			// every row's background, because blinkingFilename is now null.
			hdlImporterThread = null;
			cachedHDLInfoFileSection = null;
			fileBeingMapped = null;
			blinkingFilename = null;

			blinkTheLights();
			theFrame.populateTopLevelModuleCombo();
			theFrame.cbTopLevelModule();
		}
		else
		{
			findAnOutOfDateHDLFile();
			boolean hasStartedMapping = (hdlImporterThread != null);

			if (hasStartedMapping)
			{
				tickCount = 0;
				timer.setDelay(tickDurationMSec);
			}
			else
				timer.setDelay(filePollingMSec);
		}
	}

	/**
	 * Reduces the path to its file name, the same key findAnOutOfDateHDLFile uses. With the entry
	 * gone, the file has no cache entry and is picked up again on the next poll.
	 */
	public void
	deleteCacheEntry(String f)
	{
		AltNode chi = getDocumentCachedHDLInfoSection();
		String fkey = AltFile.getName(f);
		AltNode oldParse = chi.getSection("FILE " + fkey);
		if (oldParse != null)
			chi.removeChild(oldParse);
	}

	/**
	 * A FILE top.v section holding WRAPPERs a and b yields "top.v:a" and "top.v:b"; children with
	 * other keys, such as comments, are skipped.
	 */
	public String[]
	getTopLevelModuleChoices()
	{
		Vector<String> a = new Vector<String>();
		AltNode chi = getDocumentCachedHDLInfoSection();
		if (chi == null)
			return new String[0];
		int children = chi.getChildCount();
		for (int i = 0; i < children; i++)
		{
			AltNode fileSection = chi.getChild(i);
			if (! fileSection.getKey().equals("FILE"))
				continue;
			int childrenOfFileSection = fileSection.getChildCount();
			for (int j = 0; j < childrenOfFileSection; j++)
			{
				AltNode wSection = fileSection.getChild(j);
				if (! wSection.getKey().equals("WRAPPER"))
					continue;
				String fileName = fileSection.getValue();
				String topLevelName = wSection.getValue();
				a.addElement(fileName + ":" + topLevelName);
			}
		}
		return a.toArray(new String[0]);
	}

	// ---------------------------------------------------------------------------------------------
	// A background thread that runs the HDL import

	private static class HDLImporterThread extends Thread
	{
		private String hdlFilePath;
		private String[] otherHdlFiles = null;
		private TalsaVik[] importedDocuments;
		private String[] importedDocumentsErrors;
		private String defaultInterfaceKindTLA;

		public HDLImporterThread(
			String hdlFilePath, String[] otherHdlFiles, String defaultInterfaceKindTLA)
		{
			this.defaultInterfaceKindTLA = defaultInterfaceKindTLA;
			this.hdlFilePath = hdlFilePath;
			this.otherHdlFiles = otherHdlFiles;
			importedDocuments = null;
			start();
		}

		/**
		 * Returns null until run has finished.
		 */
		public TalsaVik[]
		getImportedDocuments()
		{
			TalsaVik[] dd = null;
			synchronized (this)
			{
				dd = importedDocuments;
			}
			return dd;
		}

		public String[]
		getImportedDocumentsErrors()
		{
			String[] dd = null;
			synchronized (this)
			{
				dd = importedDocumentsErrors;
			}
			return dd;
		}

		public void
		run()
		{
			CBImportHDL cbImportHDL = new CBImportHDL();
			cbImportHDL.setDefaultInterfaceKindTLA(defaultInterfaceKindTLA);
			// Starts as an empty array, so a thrown import still publishes a non-null result along
			// with one error, and the timer stops waiting.
			TalsaVik[] documents = new TalsaVik[0];
			String[] errors;
			// A failing import is published as an error, so the timer does not wait for it forever.
			try
			{
				documents = cbImportHDL.hdlToComponent(
					hdlFilePath, otherHdlFiles);
				errors = cbImportHDL.getHdlToComponentErrors();
			}
			catch (RuntimeException e)
			{
				errors = new String[] { "Error: " + e };
			}
			// publish both results together so readers never see documents without their errors
			synchronized (this)
			{
				importedDocumentsErrors = errors;
				importedDocuments = documents;
			}
		}
	}
}
