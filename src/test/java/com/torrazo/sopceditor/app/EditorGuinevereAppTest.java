/*
 * JUnit tests that start EditorGuinevereApp through runApplication with command-line arguments and
 * drive its real Swing window through UiDriver: clicking actions by name, setting fields,
 * answering dialogs and file choosers. They check the frame's data store, whether the window still
 * shows, captured console and log output, and the class.ptf files written under a temporary
 * folder. start puts a system directory under that folder in front of the test's own arguments,
 * and component and saved write and read minimal class.ptf files there. After each test the last
 * frame and every other window are closed and the log file is dropped.
 */
package com.torrazo.sopceditor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrazo.utilities.AltConsole;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.altNode.AltNode;
import com.torrazo.utilities.altNode.AltNodePTF;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sopc_wizard.sopc_node;
import sopc_wizard.sopc_wizard_2;

/** The base editor's jobs, each run through runApplication as main runs it, in a real window. */
public class EditorGuinevereAppTest {

	/**
	 * Each test gets a fresh root folder, removed afterwards; sys, component folders and saved
	 * files all live below it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The frame of the latest run; tests that start more than once overwrite it, so the other
	 * windows are left to UiDriver.closeAll.
	 */
	EditorFrame frame;

	@BeforeClass
	public static void keepTheJvm() {
		// Set once before any test, since the tests close the main window many times and the test
		// JVM must keep running.
		sopc_wizard_2.exit_on_main_window_close = false;
	}

	@After
	public void closeTheWindows() {
		if (frame != null) {
			frame.close_frame();
		}
		UiDriver.closeAll();
		// Undoes --logfile, so a later test does not write into the log of an earlier one.
		AltConsole.setLogfile(null);
	}

	// --- helpers ---

	File sys() {
		return new File(tmp.getRoot(), "sys");
	}

	/** Starts the editor as main does, with new components under tmp/sys. */
	EditorFrame start(String... args) {
		List<String> all = new ArrayList<String>(Arrays.asList(args));
		// Inserted first, ahead of the test's own arguments; the home-folder test calls run
		// directly to leave it out.
		all.add(0, "--systemdirectory=" + sys());
		return run(all.toArray(new String[0]));
	}

	EditorFrame run(String... args) {
		EditorGuinevereApp app = new EditorGuinevereApp();
		app.runApplication(args);
		UiDriver.flush();
		return frame = app.editorFrame;
	}

	boolean showing() {
		// The window is read on the Swing thread, and onEdt hands back the lambda's value.
		return UiDriver.onEdt(() -> frame.get_window().isShowing());
	}

	String data(String key) {
		return frame.dataStore.get_data(key);
	}

	String path(File folder) {
		// The folder path with a trailing slash, as componentFolderPath holds it, for example
		// tmp/sys/untitled/.
		return folder.getPath() + "/";
	}

	File component(String folder, String longName, String version) {
		File dir = new File(tmp.getRoot(), folder);
		dir.mkdirs();
		// The class is the folder's last name, so component("lib/blink", "Blink", "2.5") gives
		// class blink and long name Blink.
		AltFile.writeFile(new File(dir, "class.ptf").getPath(), "CLASS " + dir.getName() + "\n{\n"
			+ "   MODULE_DEFAULTS { class = \"" + dir.getName() + "\"; class_version = \"" + version + "\"; }\n"
			+ "   USER_INTERFACE { USER_LABELS { name = \"" + longName + "\"; } }\n"
			+ "   SOPC_Builder_Version = \"0.0\";\n}\n");
		return dir;
	}

	/** A value of the saved class.ptf in folder (path below CLASS), null when there is none. */
	static String saved(File folder, String path) throws Exception {
		File f = new File(folder, "class.ptf");
		// null lets tests assert that nothing was saved to a folder.
		if (!f.isFile()) {
			return null;
		}
		// Child 0 is the CLASS node, so paths start below it, as in MODULE_DEFAULTS/class_version.
		AltNode cls = AltNodePTF.ptfFromFileOrURL(f.getPath()).getChild(0);
		return cls.getValue(path);
	}

	// --- start, new, open, save ---

	@Test
	public void startOpensANewUntitledComponentUnderTheSystemDirectory() {
		start();
		assertTrue(showing());
		assertEquals("Component Editor - untitled", UiDriver.onEdt(() -> ((JFrame) frame.get_window()).getTitle()));
		assertEquals("untitled", data("componentLongName"));
		assertEquals("untitled", data("componentClassName"));
		assertEquals("1.0", data("componentClassVersion"));
		assertEquals(path(new File(sys(), "untitled")), data("componentFolderPath"));
		assertTrue(sys().isDirectory());
		assertEquals("[o] Component \"untitled\" is ok.", UiDriver.messages(frame));
	}

	@Test
	public void openTheFolderOnTheCommandLineThenNew() {
		File blink = component("lib/blink", "Blink", "2.5");
		start(blink.getPath());
		assertEquals("Blink", data("componentLongName"));
		assertEquals("blink", data("componentClassName"));
		assertEquals("2.5", data("componentClassVersion"));
		assertEquals(path(blink), data("componentFolderPath"));

		UiDriver.click(frame, "cbNew");
		assertEquals("untitled", data("componentLongName"));
		assertEquals(path(new File(sys(), "untitled")), data("componentFolderPath"));
	}

	@Test
	public void openThroughTheChooser() {
		File blink = component("lib/blink", "Blink", "2.5");
		start();
		UiDriver.click(frame, "cbOpen");
		UiDriver.answerFileChooser();
		// The chooser answered without a file leaves the untitled component open.
		assertEquals("untitled", data("componentLongName"));

		UiDriver.click(frame, "cbOpen");
		UiDriver.answerFileChooser(blink);
		assertEquals("Blink", data("componentLongName"));
		assertEquals(path(blink), data("componentFolderPath"));
	}

	@Test
	public void saveWritesClassPtfIntoTheComponentFolder() throws Exception {
		start();
		UiDriver.setField(frame, "componentLongName", "My Blinker");
		UiDriver.setField(frame, "componentClassVersion", "2.0");
		UiDriver.click(frame, "cbSave");
		File folder = new File(sys(), "untitled");
		assertEquals("My Blinker", saved(folder, "USER_INTERFACE/USER_LABELS/name"));
		assertEquals("2.0", saved(folder, "MODULE_DEFAULTS/class_version"));
		// saved, so finishing asks nothing
		UiDriver.click(frame, "cbFinishButton");
		assertFalse(showing());
	}

	@Test
	public void saveAsWritesIntoTheChosenFolder() throws Exception {
		start();
		UiDriver.setField(frame, "componentLongName", "Blink");
		UiDriver.click(frame, "cbSaveAs");
		UiDriver.answerFileChooser();
		// A Save As answered without a folder writes nothing, not even into the untitled folder.
		assertNull(saved(new File(sys(), "untitled"), "MODULE_DEFAULTS/class"));
		UiDriver.click(frame, "cbSaveAs");
		File other = new File(tmp.getRoot(), "other/blink");
		UiDriver.answerFileChooser(other);
		assertEquals("Blink", saved(other, "USER_INTERFACE/USER_LABELS/name"));
		assertEquals(path(other), data("componentFolderPath"));
		assertNull(saved(new File(sys(), "untitled"), "MODULE_DEFAULTS/class"));
	}

	@Test
	public void aSaveAsThatFailsLeavesTheChangesUnsaved() throws Exception {
		File plainFile = tmp.newFile("plain");
		// blink holds a folder named class.ptf, so the file cannot be written there; the other
		// target lies below a plain file, so its folder cannot be made.
		File ptfIsAFolder = tmp.newFolder("blink", "class.ptf").getParentFile();
		for (File where : new File[] { new File(plainFile, "blink"), ptfIsAFolder }) {
			start();
			UiDriver.setField(frame, "componentLongName", "Blink");
			UiDriver.click(frame, "cbSaveAs");
			UiDriver.answerFileChooser(where);
			// After the error, Finish still reports unsaved changes and Cancel keeps the window
			// open, once for each of the two failing targets.
			String error = UiDriver.answerDialog("OK");
			assertTrue(error, error.contains("Error saving \"blink\"."));
			UiDriver.click(frame, "cbFinishButton");
			String text = UiDriver.answerDialog("Cancel");
			assertTrue(text, text.contains("Blink, version 1.0, has unsaved changes."));
			assertTrue(showing());
		}
	}

	// --- finish, cancel, close box, exit ---

	@Test
	public void withoutChangesFinishCloseBoxExitAndCancelClose() {
		// Each closing route gets a fresh, unchanged editor, and none of them asks anything.
		for (String how : new String[] { "cbFinishButton", "window_close", "menu_exit", "cbCancelButton" }) {
			start();
			if (how.equals("window_close")) {
				UiDriver.closeWindow(frame);
			} else {
				UiDriver.click(frame, how);
			}
			assertFalse(how, showing());
		}
	}

	@Test
	public void withChangesTheFinishDialogOffersCancelExitAndSave() throws Exception {
		File untitled = new File(sys(), "untitled");
		start();
		// The $ and backslash check that the dialog shows the name exactly as typed.
		UiDriver.setField(frame, "componentLongName", "Blink $5 a\\b");
		UiDriver.click(frame, "cbFinishButton");
		String text = UiDriver.answerDialog("Cancel");
		assertTrue(text, text.contains("Blink $5 a\\b, version 1.0, has unsaved changes."));
		assertTrue(text, text.contains(path(untitled)));
		assertTrue(showing());

		UiDriver.closeWindow(frame);
		UiDriver.answerDialog("Close without Saving");
		assertFalse(showing());
		// Closing without saving leaves no class.ptf behind.
		assertNull(saved(untitled, "MODULE_DEFAULTS/class"));

		start();
		UiDriver.setField(frame, "componentLongName", "Blink");
		UiDriver.click(frame, "menu_exit");
		UiDriver.answerDialog("Save and Close");
		assertFalse(showing());
		assertEquals("Blink", saved(untitled, "USER_INTERFACE/USER_LABELS/name"));
	}

	@Test
	public void cancelClosesWithoutAskingOrSaving() throws Exception {
		start();
		UiDriver.setField(frame, "componentLongName", "Blink");
		UiDriver.click(frame, "cbCancelButton");
		assertFalse(showing());
		assertNull(saved(new File(sys(), "untitled"), "MODULE_DEFAULTS/class"));
	}

	@Test
	public void newOverChangesAsksFirst() throws Exception {
		File untitled = new File(sys(), "untitled");
		start();
		UiDriver.setField(frame, "componentLongName", "Blink");
		UiDriver.click(frame, "cbNew");
		String text = UiDriver.answerDialog("Cancel");
		assertTrue(text, text.contains("Blink, version 1.0, has unsaved changes."));
		// Cancel keeps the changed name in place.
		assertEquals("Blink", data("componentLongName"));

		UiDriver.click(frame, "cbNew");
		UiDriver.answerDialog("Save");
		assertEquals("Blink", saved(untitled, "USER_INTERFACE/USER_LABELS/name"));
		assertEquals("untitled", data("componentLongName"));

		UiDriver.setField(frame, "componentLongName", "Other");
		UiDriver.click(frame, "cbNew");
		// Don't Save resets the editor while the file saved earlier keeps Blink.
		UiDriver.answerDialog("Don't Save");
		assertEquals("untitled", data("componentLongName"));
		assertEquals("Blink", saved(untitled, "USER_INTERFACE/USER_LABELS/name"));
	}

	@Test
	public void finishingAnOpenedComponentWarnsFirst() throws Exception {
		File blink = component("lib/blink", "Blink", "2.5");
		start(blink.getPath());
		UiDriver.setField(frame, "componentClassVersion", "2.6");
		UiDriver.click(frame, "cbFinishButton");
		// An opened component gets a warning first, then the unsaved-changes dialog.
		String warning = UiDriver.answerDialog("OK");
		assertTrue(warning, warning.contains("Blink is an existing component."));
		String text = UiDriver.answerDialog("Save and Close");
		assertTrue(text, text.contains("Blink, version 2.6, has unsaved changes."));
		assertFalse(showing());
		assertEquals("2.6", saved(blink, "MODULE_DEFAULTS/class_version"));
	}

	// --- print and show ---

	@Test
	public void printActionsPrintAtDebugLevel1() {
		start("--debug=1");
		// stdout returns what was printed while the lambda ran.
		String store = UiDriver.stdout(() -> UiDriver.click(frame, "cbPrintDataStore"));
		assertTrue(store, store.contains("componentLongName = \"untitled\";"));
		String gui = UiDriver.stdout(() -> UiDriver.click(frame, "cbPrintGUI"));
		assertTrue(gui, gui.contains("GROUP buttons"));
		assertTrue(gui, gui.contains("action = \"cbPrintGUI\";"));
		String document = UiDriver.stdout(() -> UiDriver.click(frame, "cbPrintDocument"));
		assertTrue(document, document.contains("CLASS untitled"));
		assertTrue(document, document.contains("class_version = \"1.0\""));
	}

	@Test
	public void showDocumentShowsItInTheScrollableMessageDialog() {
		start();
		UiDriver.setField(frame, "componentLongName", "<i>Blink</i>");
		UiDriver.click(frame, "cbShowDocument");
		String text = UiDriver.answerDialog("OK");
		assertTrue(text, text.startsWith("Document\n"));
		// The markup typed into the name is gone in the shown document: "<i>Blink</i>" appears as
		// name = "Blink".
		assertTrue(text, text.contains("\n  . . .   name = \"Blink\"\n"));
		assertTrue(showing());
	}

	// --- command-line switches ---

	@Test
	public void debugSetsTheMessageLevelAndTheDataStoreSetting() {
		start("--debug=2");
		// The --debug level is copied into the data store, and is "0" when the switch is left out.
		assertEquals("2", data("non_document_settings/editor_ui_debug"));
		String out = UiDriver.stdout(() -> UiDriver.click(frame, "cbSave"));
		assertTrue(out, out.contains("(1) event: cbSave"));
		// Closed before starting again, so only the second editor's output is captured.
		UiDriver.closeAll();

		start();
		assertEquals("0", data("non_document_settings/editor_ui_debug"));
		out = UiDriver.stdout(() -> UiDriver.click(frame, "cbSave"));
		assertFalse(out, out.contains("event: cbSave"));
	}

	@Test
	public void logfileGetsTheMessages() {
		File log = new File(tmp.getRoot(), "editor.log");
		start("--debug=1", "--logfile=" + log);
		UiDriver.click(frame, "cbSave");
		String text = AltFile.readFile(log.getPath());
		assertTrue(text, text != null && text.contains("(1) event: cbSave"));
	}

	@Test
	public void withoutSystemDirectoryNewComponentsGoIntoSopcComponentsAtHome() {
		File home = new File(tmp.getRoot(), "home");
		String old = System.getProperty("user.home");
		// user.home is changed for this run only and restored in finally, even when run throws.
		System.setProperty("user.home", home.getPath());
		try {
			run();
		} finally {
			System.setProperty("user.home", old);
		}
		assertEquals(path(new File(home, "sopc_components/untitled")), data("componentFolderPath"));
		assertTrue(new File(home, "sopc_components").isDirectory());
	}

	@Test
	public void sopcBuilderVersionIsWrittenIntoTheSavedDocument() throws Exception {
		start("--sopc_builder_version=7.2");
		UiDriver.click(frame, "cbSave");
		assertEquals("7.2", saved(new File(sys(), "untitled"), "SOPC_Builder_Version"));
		frame.close_frame();
		start("--sopc_builder_version=7.3");
		// A different builder version alone does not count as a change, so nothing is asked.
		UiDriver.click(frame, "cbFinishButton"); // untouched: closes without asking
		assertFalse(showing());
	}

	@Test
	public void sopcLibPathComponentsAreReportedAtDebug2() {
		File lib = new File(tmp.getRoot(), "lib");
		component("lib/a", "A", "1.0");
		component("lib/more/b", "B", "1.0");
		// c has no class.ptf and is not reported, while b, one level deeper under lib/more, is.
		new File(lib, "c").mkdirs();
		String out = UiDriver.stdout(() -> start("--debug=2", "--sopc_lib_path=" + lib));
		assertTrue(out, out.contains("found component a in "));
		assertTrue(out, out.contains("found component b in "));
		assertFalse(out, out.contains("found component c"));
	}

	@Test
	public void fileResourcesPathAndTheHelpTexts() {
		File resources = new File(tmp.getRoot(), "res/resources");
		resources.mkdirs();
		// minimalFrame.ptf is copied from the source tree, read relative to the working folder, so
		// the frame can still be built from the new path.
		AltFile.writeFile(new File(resources, "minimalFrame.ptf").getPath(),
			AltFile.readFile("src/resources/minimalFrame.ptf"));
		AltFile.writeFile(new File(resources, "help_editor.html").getPath(), "<p>Help from the test.</p>");
		start("--fileresourcespath=" + resources.getParent());
		sopc_node help = frame.get_section_by_id("help_editor");
		// The help section starts collapsed, yet its labels already hold the help text read from
		// the given resources path.
		assertEquals("1", help.get_data("collapsed"));
		String texts = UiDriver.onEdt(() -> {
			StringBuilder sb = new StringBuilder();
			UiDriver.components(help.get_primary()).stream().filter(c -> c instanceof JLabel)
				.forEach(c -> sb.append(((JLabel) c).getText()).append('\n'));
			return sb.toString();
		});
		assertTrue(texts, texts.contains("About this window"));
		assertTrue(texts, texts.contains("Help from the test."));
	}
}
