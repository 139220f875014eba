package sopc_library;

import com.torrazo.utilities.AltConsole;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host program's component library, written for this project from its callers.
 * The components found in the library's folders: a component folder is a folder holding class.ptf.
 */
public class sopc_class {

	private static final List<String> s_components = new ArrayList<String>();

	/** Scans the library's folders (and their subfolders) for component folders, keeping their names. */
	public static synchronized void discover_sopc_components() {
		s_components.clear();
		for (String path : sopc_library_2.get_paths()) {
			scan(new File(path), 0);
		}
		AltConsole.dprint(2, "sopc library: " + s_components.size() + " components found");
	}

	private static void scan(File folder, int depth) {
		File[] files = folder.listFiles();
		if (files == null || depth > 8) {
			return;
		}
		if (new File(folder, "class.ptf").isFile()) {
			s_components.add(folder.getName());
			AltConsole.dprint(2, "sopc library: found component " + folder.getName() + " in " + folder.getPath());
		}
		for (File f : files) {
			if (f.isDirectory()) {
				scan(f, depth + 1);
			}
		}
	}

	/** The names of the component folders the last discovery found. */
	public static synchronized List<String> get_component_names() {
		return new ArrayList<String>(s_components);
	}
}
