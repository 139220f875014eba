package com.torrazo.sopceditor.app;

import com.torrazo.utilities.AltArgs;
import com.torrazo.utilities.AltConsole;
import com.torrazo.utilities.AltFile;

import jptf.jptf_2;

import misc.FileResources;
import misc.Jptfesque;

import sopc_library.sopc_class;
import sopc_library.sopc_library_2;

import sopc_wizard.sopc_wizard_2;

/** EditorGuinevereApp starts the Guinevere component editor. It reads the command line
	arguments, loads the frame ptf from the file resources, inserts the help texts into it
	and opens the editor frame, optionally with the file given on the command line.
*/
public class EditorGuinevereApp {

	public	static FileResources theFileResources = null;
	private	jptf_2 panel_ptf;
	protected	EditorFrame editorFrame;
	private	FileResources file_resources_object;

	public static void main(String argv[]) {
		new EditorGuinevereApp().runApplication(argv);
	}

	public void runApplication(String[] argv) {
	String	default_panel_path = "GUINEVERE editor";
	String	file_resources_path;

		jptf_2	guinevere_ptf = null;
		jptf_2	special_settings_ptf = new jptf_2();		// non-document settings, handed to the frame as its data store

		AltArgs	args = new AltArgs(argv);

		String	tmp_s = null;
		String	filespec = args.getSwitch("1");
		String	system_directory;
		String	sopc_version="";

		// Setup file paths and resources environment ---

		file_resources_path = args.getSwitch("fileresourcespath","./src");

		// Special command line handling ---
		int dbg;

			// special case: debug level
			dbg = args.getSwitchInt("debug", 0);
			AltConsole.setMessageLevel(dbg);
			special_settings_ptf.set_data("non_document_settings/editor_ui_debug",dbg);

			// special case: logfile
			tmp_s = args.getSwitch("logfile", "");
			if (tmp_s.length() > 0) {
				AltConsole.setLogfile(tmp_s);
			}

			// special case: system_directory, the default SOPC components directory
		String special_components_directory;
			system_directory = args.getSwitch("systemdirectory", "");
			// A trailing slash is added so the frame can join file names onto the directory; with
			// no switch it stays empty, so the frame uses its default.
			special_components_directory = system_directory.equals("") ? "" : AltFile.goodSlash(system_directory+"/");

			// special case: sopc_builder_version
			sopc_version = args.getSwitch("sopc_builder_version", "0.0");

			// special case: sopc_lib_path adds a path to the sopc library
		tmp_s = args.getSwitch("sopc_lib_path","");
		if (!"".equals(tmp_s)) {
			sopc_library_2.add_path(tmp_s);
			// Components are discovered again only when a library path was added; without the
			// switch the library is left as it is.
			sopc_class.discover_sopc_components();
		}

		// Editor-specific setup ---

		file_resources_object = FileResources.nu(file_resources_path);
		// Kept static so other code can reach the resources after startup.
		theFileResources = file_resources_object;

		tmp_s = getFramePtfPath();
		panel_ptf = jptf_2.new_jptf_from_string(file_resources_object.getResourceString(tmp_s));
		// Help texts are inserted before the panel is looked up, so the frame built below already
		// holds them.
		postProcessFramePtf(panel_ptf);

			guinevere_ptf = panel_ptf.get_child_by_path(default_panel_path);
			if (guinevere_ptf == null) {
				throw new Error("could not read " + tmp_s + ":" + default_panel_path);
			}
			
			// The frame returned for the guinevere ui is cast to EditorFrame via Object, so
			// anything else here fails with a ClassCastException at startup.
			editorFrame = (EditorFrame)(Object)sopc_wizard_2.new_guinevere_ui(null, guinevere_ptf, special_settings_ptf);
			   editorFrame.setDefaultSOPCComponentsDir(special_components_directory);
			   editorFrame.setSOPCBuilderVersion(sopc_version);
			   editorFrame.setFileResourcesPath(file_resources_path);
			   // The same special_settings_ptf handed to new_guinevere_ui is given to the frame as
			   // its own data store, so the debug level set above is visible there.
			   editorFrame.tellMeMyOwnDataStore(special_settings_ptf);

			editorFrame.tellMeMyOwnEditorFramePTF(panel_ptf);

		   	editorFrame.set_visible(true);

		// Open the file on the command line, if any.
		   
		if (filespec != null) {
			// Opening is deferred until after the frame has been made visible.
			editorFrame.cbOpenDeferred(filespec);
		}
	}

	/**
	 * Always returns null here.
	 */
	protected static EditorGuinevereApp getInstance() {
		return null;
	}

	protected String getFramePtfPath() {
		return "resources/minimalFrame.ptf";
	}

	/** Inserts the help texts listed by the FILE sections under HELP_FILES into the
		frame ptf.
	*/
	protected void postProcessFramePtf(jptf_2 frame_ptf) {
	jptf_2	n = frame_ptf.get_child_by_path("HELP_FILES");
	int		ix;
	String	help_id,help_file, help_collapsible_string;
	boolean	help_is_collapsible;
	jptf_2	help_section;

		if (n == null) {
			return;
		}
		for (	ix = 0;
				ix < n.get_child_count();
				++ix ) {
			help_section = n.get_child(ix);
			if (!help_section.is_section()) {
				continue;
			}
			if (!help_section.get_name().equals("FILE")) {
				continue;
			}
			help_id = help_section.get_data("id");
			help_file = help_section.get_data("file");
			help_collapsible_string = help_section.get_data("collapsible");
			// Any collapsible value other than "0", including an empty one, makes the help
			// collapsible.
			help_is_collapsible = !help_collapsible_string.equals("0");
			// FILE sections without an id or file are skipped instead of failing.
			if ((help_id.equals("")) || (help_file.equals(""))) {
				continue;
			}
			insertHelpText(help_id,help_file,help_is_collapsible);
		}
	}

	protected void insertHelpText(String help_id, String help_file, boolean help_is_collapsible) {
		String				contents;
		jptf_2				text_node;
		Jptfesque jptfesque;
			
			contents = file_resources_object.getResourceString("resources/" + help_file);
			if (contents == null) {
				AltConsole.dprint(1,"could not load help \"" + help_file + "\".");
				// A missing help file shows a red placeholder in the frame rather than stopping
				// startup.
				contents = "<font color=#ff0000>Missing " + help_file + "</font>";
			}
	
				// find dynamic text field for this help
			text_node = panel_ptf.find_section_by_assignment("id",help_id);
			// Help whose id matches no section in the panel ptf is silently dropped.
			if (text_node != null) {
				jptfesque = new Jptfesque(text_node);
				// For collapsible help the TEXT section is wrapped in a GROUP and the node is
				// marked collapsed; the endSection calls must match the beginSection calls.
				if (help_is_collapsible) {
					jptfesque.appendAssignment("collapsed","1");
				}
				if (help_is_collapsible) {
					jptfesque.beginSection("GROUP");
				}
				jptfesque.beginSection("TEXT");
				jptfesque.appendAssignment("title",contents);
				jptfesque.endSection();
				if (help_is_collapsible) {
					jptfesque.endSection();
				}
			}
	}

}
