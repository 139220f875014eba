/*
 * Drives the component editor end to end, as a user would. Each test starts QuareLia with its
 * system directory inside a temporary folder, acts through UiDriver, then checks the frame's data
 * store, tables and messages, and the class.ptf and files saved on disk. The helpers read table
 * columns, combo items and labels on the Swing thread. makeComponent saves a component with a
 * typical Avalon slave for the tests that need one to open. The after-method puts the frame on an
 * empty TalsaVik document, closes every window and resets the log file and the HDL reader switch,
 * so each test starts from the same state.
 */
package quareLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrazo.sopceditor.app.CBGvGenericTable;
import com.torrazo.sopceditor.app.UiDriver;
import com.torrazo.utilities.AltConsole;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.altNode.AltNodePTF;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import jptf.jptf_2;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sopc_wizard.sopc_node;
import sopc_wizard.sopc_wizard_2;
import talsaVik.CBImportHDL;
import talsaVik.TalsaVik;

/** The component editor's jobs, each driven through the window that QuareLia builds. */
public class QuareLiaTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The frame from the latest start, read by every helper and by the after-method; null until a
	 * test starts the editor.
	 */
	CBFrame f;

	/**
	 * Two Verilog modules in one file, so one HDL file offers two top level choices: first has the
	 * parameter W and second has P.
	 */
	static final String TWO_V = "module first #(parameter W = 8) (input clk, input avs_a_write,"
		+ " input [7:0] avs_a_writedata);\nendmodule\n"
		+ "module second(input clk, input [3:0] x_in, output y);\n  parameter P = 1;\nendmodule\n";
	/**
	 * A VHDL entity named filt, used as a second HDL file whose name contains a space.
	 */
	static final String F_VHD = "library ieee;\nuse ieee.std_logic_1164.all;\nentity filt is\n"
		+ "  port ( clk : in std_logic; avs_s1_read : in std_logic );\nend entity filt;\n";
	/**
	 * The exact text of the port table's interface item that makes a new avalon slave; editCell
	 * selects a combo entry by this string.
	 */
	static final String NEW_SLAVE = "<html><font color=\"black\"><i>new avalon slave...</i></font>";

	@BeforeClass
	public static void keepTheJvm() {
		// Set once for the class, so closing the editor's main window, as most tests do, does not
		// end the JVM.
		sopc_wizard_2.exit_on_main_window_close = false;
	}

	@After
	public void closeTheWindows() {
		if (f != null) { // the import timer keeps polling: give it a document without files
			UiDriver.onEdt(() -> {
				f.setEditorDocument(new TalsaVik());
				return null;
			});
			f.close_frame();
		}
		UiDriver.closeAll();
		AltConsole.setLogfile(null);
		// The toggle returns the new setting. If it comes back false, a second toggle turns the
		// switch back on, so the interface file reader is in use either way.
		if (!CBImportHDL.toggleUseQuartusMapXML()) { // back to the interface file reader
			CBImportHDL.toggleUseQuartusMapXML();
		}
	}

	// --- helpers ---

	File sys() {
		// Saved components land in a folder below this one, named after the lower-cased long name.
		return new File(tmp.getRoot(), "sys");
	}

	CBFrame start(String... args) {
		List<String> all = new ArrayList<String>(Arrays.asList(args));
		// The system directory goes in front of the caller's arguments, so a test passes only the
		// folder or options it cares about.
		all.add(0, "--systemdirectory=" + sys());
		QuareLia app = new QuareLia();
		app.runApplication(all.toArray(new String[0]));
		// Flushes so the window and the events queued at start have run before the test reads the
		// frame.
		UiDriver.flush();
		// Also stores the frame in f, so the after-method can close it even when the test fails.
		return f = app.getMyCBFrame();
	}

	String d(String key) {
		return UiDriver.data(f, key);
	}

	void click(String action) {
		UiDriver.click(f, action);
	}

	boolean showing() {
		return UiDriver.onEdt(() -> f.get_window().isShowing());
	}

	boolean enabled(String action) {
		// Unlike UiDriver.click, this finds the first node with the action whether it is enabled
		// or not. A missing action ends in a NullPointerException.
		return UiDriver.onEdt(() -> find(f, action).get_primary().isEnabled());
	}

	/**
	 * Depth-first and in document order; the first node whose action data matches wins.
	 */
	static sopc_node find(jptf_2 n, String action) {
		if (n instanceof sopc_node && action.equals(n.get_data("action")))
			return (sopc_node) n;
		for (int i = 0; i < n.get_child_count(); i++) {
			sopc_node found = find(n.get_child(i), action);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Closes the showing modal dialog by its close box; returns its title and texts. */
	String closeDialog() {
		// Polls every 10 ms for up to 10 seconds. Unlike answerDialog, it takes any showing
		// JDialog, modal or not, choosing the first that Window.getWindows lists.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; pause(10)) {
			JDialog dialog = UiDriver.onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing())
						return (JDialog) w;
				return null;
			});
			if (dialog != null) {
				String text = UiDriver.onEdt(() -> {
					StringBuilder sb = new StringBuilder(dialog.getTitle());
					// Appends the raw label text, HTML markup included, not the laid-out lines
					// that UiDriver.answerDialog returns.
					for (JLabel l : all(dialog, JLabel.class))
						sb.append('\n').append(l.getText());
					return sb.toString();
				});
				// The close event is posted to the Swing thread and then flushed, so the dialog's
				// close handling has finished before the text is returned.
				SwingUtilities.invokeLater(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
				UiDriver.flush();
				return text;
			}
		}
		throw new AssertionError("no dialog showing");
	}

	@SuppressWarnings("unchecked")
	<T> List<T> all(Component root, Class<T> kind) {
		List<T> list = new ArrayList<T>();
		if (kind.isInstance(root))
			list.add((T) root);
		if (root instanceof java.awt.Container)
			for (Component c : ((java.awt.Container) root).getComponents())
				list.addAll(all(c, kind));
		return list;
	}

	CBGvGenericTable table(String id) {
		return UiDriver.table(f, id);
	}

	/** The cells of a table's column, comma-separated. */
	String col(String id, String column) {
		// Reads the cells in the table's row index order, so a table with no rows gives "".
		CBGvGenericTable t = table(id);
		return UiDriver.onEdt(() -> {
			List<String> cells = new ArrayList<String>();
			for (int i = 0; i < t.getRowCount(); i++)
				cells.add(t.getRow(i).get_data(column));
			return String.join(",", cells);
		});
	}

	/** The values of the top level module combo's items. */
	String choices() {
		return UiDriver.onEdt(() -> {
			List<String> values = new ArrayList<String>();
			// Items with an empty value are left out, so the result lists only real module
			// choices, each as file:module.
			jptf_2 combo = f.get_section_by_id("top_level_module");
			for (int i = 0; i < combo.get_child_count(); i++)
				if (combo.get_child(i).get_name().equals("ITEM") && combo.get_child(i).get_data("value").length() > 0)
					values.add(combo.get_child(i).get_data("value"));
			return String.join(",", values);
		});
	}

	boolean readerShown(String useXml) {
		// True when some label in the frame reports the reader switch with exactly this 0 or 1.
		return UiDriver.onEdt(() -> all(f.get_primary(), JLabel.class).stream()
			.anyMatch(l -> l.getText().contains("HDL reader uses the interface file: " + useXml)));
	}

	/** Waits (bounded) until the background import offers these choices. */
	void waitForImport(String expected) {
		// Re-reads the choices every 20 ms for up to 20 seconds. The assertion message reads them
		// again, so a failure shows the last choices the import gave.
		for (long end = System.currentTimeMillis() + 20000; !choices().equals(expected); pause(20))
			assertTrue("import gave " + choices(), System.currentTimeMillis() < end);
		// Flushes once the choices match, so the events that load the top level module's ports and
		// parameters have also run.
		UiDriver.flush();
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupt ends the test as a failure, unlike UiDriver.pause, which keeps the
			// interrupt flag and carries on.
			throw new AssertionError(e);
		}
	}

	File write(String name, String text) {
		File file = new File(tmp.getRoot(), name);
		AltFile.writeFile(file.getPath(), text);
		return file;
	}

	/** A value of the saved class.ptf in folder (path below CLASS), null when there is none. */
	static String saved(File folder, String path) throws Exception {
		File ptf = new File(folder, "class.ptf");
		// The path is resolved below the CLASS node. For example, "MODULE_DEFAULTS/class_version"
		// gives "1.0" for a freshly saved component.
		return ptf.isFile() ? AltNodePTF.ptfFromFileOrURL(ptf.getPath()).getChild("CLASS").getValue(path) : null;
	}

	/** Saves a component named name with a typical Avalon slave, closes it and returns its folder. */
	File makeComponent(String name) {
		// Starts a fresh editor, which also replaces f, so the frame is closed before returning
		// and the caller starts its own.
		start();
		UiDriver.setField(f, "componentLongName", name);
		click("cbAddTypicalAvalonSlave");
		click("cbSave");
		f.close_frame();
		// The folder is the lower-cased long name: "Blink" is saved in sys/blink.
		return new File(sys(), name.toLowerCase());
	}

	// --- 1. start ---

	@Test
	public void startOpensANewComponentOrTheFolderAndGuessesTheDefaultKind() throws Exception {
		File blink = makeComponent("Blink");
		start(blink.getPath());
		assertEquals("Component Editor - Blink", UiDriver.onEdt(() -> ((JFrame) f.get_window()).getTitle()));
		// The typical Avalon slave contributes these eight ports, in this order.
		assertEquals("clk,reset_n,address,chipselect,read,readdata,write,writedata", col("interface_port_table", "name"));
		f.close_frame();

		// With the avm default kind, the HDL ports go to avalon_master_0 instead of a slave; clk
		// is expected under global_signals.
		start("--defaultinterfacekind=avm");
		assertEquals("untitled", d("componentLongName"));
		click("cbAddHDLFile");
		UiDriver.answerFileChooser(write("led.v", "module led(input clk, input [7:0] data_in, output blink);\nendmodule\n"));
		waitForImport("led.v:led");
		assertEquals("global_signals,avalon_master_0,avalon_master_0", col("interface_port_table", "interface"));
		// Once the ports come from HDL, the add port action is disabled.
		assertFalse(enabled("cbAddPort"));
		// a new component after one based on HDL is not based on it
		click("cbNew");
		// The import changed the component, so New asks first, and "Don't Save" discards the
		// change.
		UiDriver.answerDialog("Don't Save");
		assertEquals("", d("topLevelModule"));
		click("cbAddPort");
		assertEquals("new_signal", col("interface_port_table", "name"));
	}

	// --- 2. new, open, save, save as ---

	@Test
	public void newOpenSaveAndSaveAs() throws Exception {
		File blink = makeComponent("Blink");
		assertTrue(new File(blink, "cb_generator.pl").isFile());
		assertEquals("32", saved(blink, "MODULE_DEFAULTS/SLAVE avalon_slave/PORT_WIRING/PORT readdata/width"));
		start();
		click("cbOpen"); // nothing changed, so nothing is asked
		UiDriver.answerFileChooser(blink);
		assertEquals("Blink", d("componentLongName"));
		// The eight ports of the typical slave, read back from the opened class.ptf.
		assertEquals(8, table("interface_port_table").getRowCount());
		click("cbAddSWFile");
		UiDriver.answerFileChooser(write("regs.h", "int z;\n"));
		click("cbSave");
		click("cbSaveAs");
		File other = new File(tmp.getRoot(), "other/blink");
		// The chooser is answered with the new folder itself, other/blink.
		UiDriver.answerFileChooser(other);
		assertTrue(new File(other, "inc/regs.h").isFile()); // the software file goes along
		assertEquals("avalon", saved(other, "MODULE_DEFAULTS/SLAVE avalon_slave/SYSTEM_BUILDER_INFO/Bus_Type"));
		assertTrue(new File(other, "cb_generator.pl").isFile());
		// The folder path is stored with a trailing separator.
		assertEquals(other.getPath() + "/", d("componentFolderPath"));
		click("cbNew");
		// Right after a save nothing is unsaved, so New clears the component without a dialog.
		assertEquals("untitled", d("componentLongName"));
		assertEquals(0, table("interface_port_table").getRowCount());
	}

	// --- 3. finish, close box, exit, and asking first ---

	@Test
	public void finishCloseBoxAndExitAskOnlyAfterChanges() throws Exception {
		File blink = makeComponent("Blink");
		start(); // a new component, unchanged
		// A new, unchanged component closes on exit without a dialog.
		click("menu_exit");
		assertFalse(showing());
		// An opened component left unchanged closes without asking, whichever of the three ways is
		// used.
		for (String how : new String[] { "cbFinishButton", "window_close", "menu_exit" }) {
			start(blink.getPath());
			if (how.equals("window_close"))
				UiDriver.closeWindow(f);
			else
				click(how);
			assertFalse(how, showing());
		}
		start(blink.getPath());
		UiDriver.setField(f, "componentClassVersion", "2.0");
		click("cbFinishButton");
		// Changing an opened component first warns that an existing component is being changed;
		// only then comes the save question.
		String warning = UiDriver.answerDialog("OK");
		assertTrue(warning, warning.contains("You are changing the existing component Blink."));
		// Cancel in the save question leaves the window open with the change kept.
		String text = UiDriver.answerDialog("Cancel");
		assertTrue(text, text.contains("Save the component Blink (group Unknown Group, version 2.0)"));
		assertTrue(showing());
		UiDriver.closeWindow(f);
		UiDriver.answerDialog("OK");
		// The close box shows the same warning first; "Exit Without Saving" then leaves the saved
		// version at 1.0.
		UiDriver.answerDialog("Exit Without Saving");
		assertFalse(showing());
		assertEquals("1.0", saved(blink, "MODULE_DEFAULTS/class_version"));

		start(blink.getPath());
		UiDriver.setField(f, "componentClassVersion", "2.0");
		click("cbNew");
		UiDriver.answerDialog("OK");
		// Cancel on the "Unsaved Changes" dialog keeps the changed component open.
		assertTrue(UiDriver.answerDialog("Cancel").startsWith("Unsaved Changes"));
		click("cbOpen");
		UiDriver.answerDialog("OK");
		// "Don't Save" discards version 2.0, and the file chooser that follows reopens the saved
		// Blink.
		UiDriver.answerDialog("Don't Save");
		UiDriver.answerFileChooser(blink);
		assertEquals("1.0", d("componentClassVersion"));
		UiDriver.setField(f, "componentClassVersion", "2.0");
		click("menu_exit");
		UiDriver.answerDialog("OK");
		// "Save and Exit" writes the change before the window closes, so the saved version becomes
		// 2.0.
		UiDriver.answerDialog("Save and Exit");
		assertFalse(showing());
		assertEquals("2.0", saved(blink, "MODULE_DEFAULTS/class_version"));
	}

	// --- 4. HDL files ---

	@Test
	public void hdlFilesImportInTheBackgroundAndTheTopLevelModuleLoadsPortsAndParameters() throws Exception {
		start();
		click("cbAddHDLFile");
		File two = write("two.v", TWO_V), vhd = write("my f.vhd", F_VHD);
		// Two files chosen in one chooser answer; the import runs in the background, so the test
		// waits for its choices.
		UiDriver.answerFileChooser(two, vhd);
		waitForImport("two.v:first,two.v:second,my f.vhd:filt");
		assertEquals("two.v,my f.vhd", col("hdl_file_list", "filename"));
		// The first module found becomes the top level module and gives the component its long
		// name.
		assertEquals("two.v:first", d("topLevelModule"));
		assertEquals("first", d("componentLongName"));
		assertEquals("clk,avs_a_write,avs_a_writedata", col("interface_port_table", "name"));
		assertEquals("W", col("hdl_parameter_table", "parameter_name"));
		// Ports and parameters now come from the HDL, so neither can be added by hand.
		assertFalse(enabled("cbAddPort") || enabled("cbAddParameter"));

		// Choosing the second module reloads the ports and parameters from it and renames the
		// component.
		UiDriver.chooseItem(f, "topLevelModule", "two.v:second");
		assertEquals("second", d("componentLongName"));
		assertEquals("clk,x_in,y", col("interface_port_table", "name"));
		assertEquals("P", col("hdl_parameter_table", "parameter_name"));

		click("cbAddDesignFile");
		// The design file chooser must be able to go into the temporary folder that holds the
		// test's files.
		assertTrue(UiDriver.fileChooserEnters(tmp.getRoot()));
		UiDriver.answerFileChooser(write("pins.tcl", "set x 1\n"));
		assertEquals("two.v,my f.vhd,pins.tcl", col("hdl_file_list", "filename"));
		// Model row 1 is "my f.vhd". Removing it drops filt from the choices, while the top level
		// module stays two.v:second.
		UiDriver.selectRows(table("hdl_file_list"), 1);
		click("cbRemoveFile");
		assertEquals("two.v:first,two.v:second", choices());
		assertEquals("two.v:second", d("topLevelModule"));
		click("cbSave");
		// The component is saved under its long name, second.
		File folder = new File(sys(), "second");
		assertEquals("two.v:second", saved(folder, "CB_GENERATOR/top_module_name"));
		assertTrue(new File(folder, "hdl/two.v").isFile() && new File(folder, "hdl/pins.tcl").isFile());
		// The removed file is not copied into the saved hdl folder.
		assertFalse(new File(folder, "hdl/my f.vhd").exists());
	}

	// --- 5. ports ---

	@Test
	public void portsAreAddedEditedAndDeleted() throws Exception {
		start();
		click("cbAddPort");
		click("cbAddPort");
		CBGvGenericTable t = table("interface_port_table");
		// Row 1 is the second added port; its name, width, direction and role are edited in turn.
		UiDriver.editCell(t, 1, "name", "go");
		UiDriver.editCell(t, 1, "width", "4");
		UiDriver.editCell(t, 1, "direction", "output");
		UiDriver.editCell(t, 1, "role", "reset");
		// Choosing the new slave item on row 0 makes avalon_slave_0 and the data store section
		// bus_interface_1, while row 1 stays under global_signals.
		UiDriver.editCell(t, 0, "interface", NEW_SLAVE);
		assertEquals("avalon_slave_0,global_signals", col("interface_port_table", "interface"));
		assertEquals("avalon_slave_0", d("bus_interface_1/name"));
		click("cbAddPort");
		// The third added port is selected and deleted, leaving two rows.
		UiDriver.selectRows(t, 2);
		click("cbDeletePort");
		assertEquals("new_signal,go", col("interface_port_table", "name"));
		click("cbSave");
		File folder = new File(sys(), "untitled");
		// A global signal is saved directly under MODULE_DEFAULTS/PORT_WIRING, while a slave's
		// port goes under its SLAVE section.
		assertEquals("output", saved(folder, "MODULE_DEFAULTS/PORT_WIRING/PORT go/direction"));
		assertEquals("4", saved(folder, "MODULE_DEFAULTS/PORT_WIRING/PORT go/width"));
		assertEquals("reset", saved(folder, "MODULE_DEFAULTS/PORT_WIRING/PORT go/type"));
		assertEquals("input", saved(folder, "MODULE_DEFAULTS/SLAVE avalon_slave_0/PORT_WIRING/PORT new_signal/direction"));
		// The deleted third port leaves nothing in the saved file, so the lookup gives null.
		assertNull(saved(folder, "MODULE_DEFAULTS/PORT_WIRING/PORT new_signal_2/width"));
	}

	@Test
	public void aPortDirectionOutsideTheListIsReadAsTheFirstDirection() throws Exception {
		File blink = makeComponent("Blink");
		String ptf = new File(blink, "class.ptf").getPath();
		// Rewrites only the first clk PORT block, changing its direction from "input" to "in",
		// which the editor's list does not offer.
		AltFile.writeFile(ptf, AltFile.readFile(ptf).replaceFirst("(PORT clk\\s*\\{[^}]*direction = )\"input\"", "$1\"in\""));
		start(blink.getPath());
		// The unknown direction is read as the first entry in the list, input.
		assertTrue(col("interface_port_table", "direction").startsWith("input,"));
		click("cbSave");
		// Saving again writes the value back as "input".
		assertEquals("input", saved(blink, "MODULE_DEFAULTS/PORT_WIRING/PORT clk/direction"));
	}

	// --- 6. parameters ---

	@Test
	public void parametersAreAddedEditedAndDeleted() throws Exception {
		start();
		click("cbAddParameter");
		click("cbAddParameter");
		CBGvGenericTable t = table("hdl_parameter_table");
		UiDriver.editCell(t, 1, "parameter_name", "DEPTH");
		UiDriver.editCell(t, 1, "default_value", "42");
		UiDriver.selectRows(t, 0);
		// Deleting model row 0 removes the default-named parameter and keeps DEPTH.
		click("cbDeleteParameter");
		assertEquals("DEPTH", col("hdl_parameter_table", "parameter_name"));
		click("cbSave");
		String ptf = AltFile.readFile(new File(sys(), "untitled/class.ptf").getPath());
		assertTrue(ptf, ptf.contains("parameter_name = \"DEPTH\";"));
		assertTrue(ptf, ptf.contains("default_value = \"42\";"));
		// The deleted parameter's default name is not written to class.ptf.
		assertFalse(ptf, ptf.contains("parameter_name = \"parameter\";"));
	}

	// --- 7. interfaces, and the renumbering of their data store sections ---

	@Test
	public void interfacesAreAddedRenamedRetypedSetDeletedAndEmptiedOut() throws Exception {
		start();
		click("cbAddInterface");
		click("cbAddTypicalAvalonSlave");
		click("cbAddTypicalAvalonMaster");
		assertEquals("avalon_slave", d("bus_interface_1/name"));
		// A second slave takes the next free name, with the suffix _1.
		assertEquals("avalon_slave_1", d("bus_interface_2/name"));
		assertEquals("avalon_master", d("bus_interface_3/name"));
		UiDriver.setField(f, "bus_interface_2/name", "ctrl");
		// Renaming the interface is expected to relabel each of its ports in the port table.
		assertTrue(col("interface_port_table", "interface").contains("ctrl,ctrl,ctrl,ctrl,ctrl,ctrl"));
		// Changing the kind renames the interface to avalon_master_1, since avalon_master is
		// already taken.
		UiDriver.chooseItem(f, "bus_interface_1/kind", "avalon master");
		assertEquals("avalon_master_1", d("bus_interface_1/name"));
		UiDriver.setField(f, "bus_interface_2/AVS_SETTINGS/Read_Wait_Value", "5");

		// The search starts at interface_3's own section, so the delete button clicked is that
		// interface's.
		UiDriver.click(f.get_section_by_id("interface_3"), "cbDeleteInterface");
		// Deleting the third interface leaves sections 1 and 2, with their names and settings, as
		// they were.
		assertEquals("avalon_master_1 ctrl 5", d("bus_interface_1/name") + " " + d("bus_interface_2/name")
			+ " " + d("bus_interface_2/AVS_SETTINGS/Read_Wait_Value"));
		assertNull(UiDriver.onEdt(() -> f.get_section_by_id("interface_3")));
		assertFalse(col("interface_port_table", "interface").contains("avalon_master,"));

		// Removing empty interfaces drops avalon_master_1, which has no ports, and renumbers ctrl
		// down to bus_interface_1 together with its wait value.
		click("cbRemoveEmptyInterfaces");
		assertEquals("ctrl 5", d("bus_interface_1/name") + " " + d("bus_interface_1/AVS_SETTINGS/Read_Wait_Value"));
		assertEquals("", d("bus_interface_2/name"));
		click("cbSave");
		// A read wait value of 5 is saved as "5cycles".
		assertEquals("5cycles", saved(new File(sys(), "untitled"), "MODULE_DEFAULTS/SLAVE ctrl/SYSTEM_BUILDER_INFO/Read_Wait_States"));
	}

	// --- 8. software files ---

	@Test
	public void swFilesAreAddedRemovedAndSavedWhereTheirTypeSays() throws Exception {
		start();
		click("cbAddTypicalAvalonSlave");
		click("cbAddSWFile");
		UiDriver.answerFileChooser(write("drv.c", "int x;\n"), write("drv.cpp", "int y;\n"), write("regs.h", "int z;\n"));
		CBGvGenericTable t = table("sw_file_list");
		assertEquals("drv.c,drv.cpp,regs.h", col("sw_file_list", "filename"));
		// Model row 0, drv.c, is moved to the HAL/src type.
		UiDriver.editCell(t, 0, "type", "Software Files (HAL/src/)");
		UiDriver.selectRows(t, 1);
		click("cbRemoveSWFile");
		assertEquals("drv.c,regs.h", col("sw_file_list", "filename"));
		click("cbSave");
		File folder = new File(sys(), "untitled");
		// regs.h keeps its type and is saved under inc.
		assertTrue(new File(folder, "HAL/src/drv.c").isFile() && new File(folder, "inc/regs.h").isFile());
		String mk = AltFile.readFile(new File(folder, "HAL/src/component.mk").getPath());
		assertTrue(mk, mk.contains("C_LIB_SRCS += drv.c"));
		// component.mk lists drv.c but neither the header nor the removed drv.cpp.
		assertFalse(mk, mk.contains("regs.h") || mk.contains("drv.cpp"));
	}

	// --- 9. validation messages ---

	@Test
	public void everyEventShowsTheValidationMessages() {
		start();
		click("cbAddPort");
		click("cbAddPort");
		// Two default ports with distinct names give only the ok message, at the end of the list.
		assertTrue(UiDriver.messages(f).endsWith("[o] Component \"untitled\" is ok."));
		CBGvGenericTable t = table("interface_port_table");
		// Each cell edit runs the checks again; renaming row 1 to the other port's name reports a
		// duplicate.
		UiDriver.editCell(t, 1, "name", "new_signal");
		assertTrue(UiDriver.messages(f), UiDriver.messages(f).contains("[e] <b>new_signal</b>: There can be only one signal named <b>new_signal</b>."));
		UiDriver.editCell(t, 1, "name", "reg");
		assertTrue(UiDriver.messages(f), UiDriver.messages(f).contains("[e] <b>reg</b>: Signal name cannot be a Verilog or VHDL keyword."));
		UiDriver.editCell(t, 1, "name", "2go");
		assertTrue(UiDriver.messages(f), UiDriver.messages(f).contains("[e] <b>2go</b>: The signal name must start with a letter"));
		UiDriver.editCell(t, 1, "name", "go");
		UiDriver.setField(f, "componentClassVersion", "1.0.2");
		// A version with three parts fails the number.number rule, and the ok message goes away.
		assertTrue(UiDriver.messages(f), UiDriver.messages(f).contains("Version <b>\"1.0.2\"</b> must be of form number.number."));
		assertFalse(UiDriver.messages(f).contains("is ok"));
		UiDriver.setField(f, "componentClassVersion", "1.1");
		// A valid version brings the ok message back as the last line.
		assertTrue(UiDriver.messages(f), UiDriver.messages(f).endsWith("[o] Component \"untitled\" is ok."));
	}

	// --- 10. try the GUI, force remapping, the mapper switch ---

	@Test
	public void tryTheGuiForceRemappingAndTheMapperSwitch() throws Exception {
		start();
		UiDriver.setField(f, "componentLongName", "Blink");
		click("cbTryTheGUI");
		// closeDialog is used here: it takes whatever dialog is showing, modal or not, and returns
		// its raw label text.
		String text = closeDialog();
		assertTrue(text, text.startsWith("Blink - ") && text.contains("Component name: Blink"));

		File c = write("c.v", "module c(input clk);\nendmodule\n");
		click("cbAddHDLFile");
		UiDriver.answerFileChooser(c);
		waitForImport("c.v:c");
		// The file is rewritten with its old date, so only force remapping can pick up the new
		// module d.
		long mod = c.lastModified();
		AltFile.writeFile(c.getPath(), "module c(input clk);\nendmodule\nmodule d(input clk);\nendmodule\n");
		assertTrue(c.setLastModified(mod));
		click("cbForceRemapping");
		waitForImport("c.v:c,c.v:d");

		assertTrue(readerShown("1"));
		// Switching the reader flips useQuartusMapXML to 0 and updates the label showing it.
		click("cbUseQuartusMapXML");
		assertEquals("0", d("useQuartusMapXML"));
		assertTrue(readerShown("0"));
		AltFile.writeFile(c.getPath(), "module c(input clk);\nendmodule\nmodule e(input clk);\nendmodule\n");
		assertTrue(c.setLastModified(mod));
		click("cbForceRemapping");
		waitForImport("c.v:c,c.v:e");
		// Switches the reader back, and the data store returns to 1.
		click("cbUseQuartusMapXML");
		assertEquals("1", d("useQuartusMapXML"));
	}

	// --- 11. print, show, help ---

	@Test
	public void printShowAndHelp() {
		// Started with --debug=1, under which this test uses the print and show actions.
		start("--debug=1");
		// Each print action writes to standard output, captured here around the click.
		String store = UiDriver.stdout(() -> click("cbPrintDataStore"));
		assertTrue(store, store.contains("componentLongName = \"untitled\";"));
		String gui = UiDriver.stdout(() -> click("cbPrintGUI"));
		assertTrue(gui, gui.contains("id = \"interface_port_table\";"));
		String document = UiDriver.stdout(() -> click("cbPrintDocument"));
		assertTrue(document, document.contains("CLASS untitled") && document.contains("SW_FILES"));
		click("cbShowDocument");
		String text = UiDriver.answerDialog("OK");
		// The show dialog lists the document as indented lines, under the title "Document".
		assertTrue(text, text.startsWith("Document\n") && text.contains("\n  . .   top_module_name = "));
		String help = UiDriver.onEdt(() -> {
			StringBuilder sb = new StringBuilder();
			// Collects the raw text of every label in both help sections.
			for (String id : new String[] { "help_component_editor", "help_signals" })
				for (JLabel l : all(f.get_section_by_id(id).get_primary(), JLabel.class))
					sb.append(l.getText());
			return sb.toString();
		});
		assertTrue(help, help.contains("packages HDL modules") && help.contains("Each row is one signal"));
	}

	// --- the frame's rules ---

	@Test
	public void aRowEditReachesTheDocumentAndSurvivesDocumentToGui() throws Exception {
		start();
		click("cbAddTypicalAvalonSlave");
		CBGvGenericTable t = table("interface_port_table");
		// Row 2 of the typical slave is address; its role and width are edited.
		UiDriver.editCell(t, 2, "role", "write");
		UiDriver.editCell(t, 2, "width", "6");
		click("cbAddInterface"); // rebuilds the table from the document
		// After the rebuild, row 2 still holds address with the edited role and width.
		assertEquals("address write 6", UiDriver.onEdt(() -> t.getRow(2).get_data("name") + " "
			+ t.getRow(2).get_data("role") + " " + t.getRow(2).get_data("width")));
		click("cbSave");
		File folder = new File(sys(), "untitled");
		assertEquals("write", saved(folder, "MODULE_DEFAULTS/SLAVE avalon_slave/PORT_WIRING/PORT address/type"));
		assertEquals("6", saved(folder, "MODULE_DEFAULTS/SLAVE avalon_slave/PORT_WIRING/PORT address/width"));
	}

	@Test
	public void newKindItemsInThePortTableMakeInterfacesOfThatKind() {
		start();
		click("cbAddPort");
		click("cbAddPort");
		click("cbAddPort");
		CBGvGenericTable t = table("interface_port_table");
		// Each new-kind item makes its own interface, numbered within its kind: two slaves, _0 and
		// _1, then avalon_master_0.
		UiDriver.editCell(t, 0, "interface", NEW_SLAVE);
		UiDriver.editCell(t, 1, "interface", NEW_SLAVE);
		UiDriver.editCell(t, 2, "interface", NEW_SLAVE.replace("avalon slave", "avalon master"));
		assertEquals("avalon_slave_0,avalon_slave_1,avalon_master_0", col("interface_port_table", "interface"));
		assertEquals("avalon slave|avalon slave|avalon master",
			d("bus_interface_1/kind") + "|" + d("bus_interface_2/kind") + "|" + d("bus_interface_3/kind"));
		// The new master's settings are filled in, with irq_scheme set to "none".
		assertEquals("none", d("bus_interface_3/AVM_SETTINGS/irq_scheme"));
	}

	@Test
	public void interfaceSettingsSurviveSavingAndOpeningAgain() throws Exception {
		start();
		UiDriver.setField(f, "componentLongName", "Slow");
		click("cbAddTypicalAvalonSlave");
		UiDriver.setField(f, "bus_interface_1/AVS_SETTINGS/Read_Wait_Value", "3");
		click("cbSave");
		File slow = new File(sys(), "slow");
		// The wait value is saved below the slave's COMPONENT_BUILDER/AVS_SETTINGS.
		assertEquals("3", saved(slow, "MODULE_DEFAULTS/SLAVE avalon_slave/COMPONENT_BUILDER/AVS_SETTINGS/Read_Wait_Value"));
		f.close_frame();
		start(slow.getPath());
		// Reopening restores the value into bus_interface_1.
		assertEquals("3", d("bus_interface_1/AVS_SETTINGS/Read_Wait_Value"));
		click("cbSave");
		assertEquals("3", saved(slow, "MODULE_DEFAULTS/SLAVE avalon_slave/COMPONENT_BUILDER/AVS_SETTINGS/Read_Wait_Value"));
		// Saving again keeps the value and also writes the derived Read_Wait_States, "3cycles".
		assertEquals("3cycles", saved(slow, "MODULE_DEFAULTS/SLAVE avalon_slave/SYSTEM_BUILDER_INFO/Read_Wait_States"));
	}
}
