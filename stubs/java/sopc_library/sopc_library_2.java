package sopc_library;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host program's component library, written for this project from its callers.
 * The library's search path: the folders in which components are looked for.
 */
public class sopc_library_2 {

	private static final List<String> s_paths = new ArrayList<String>();

	/** Adds a folder to the library's search path (once). */
	public static synchronized void add_path(String path) {
		if (path != null && path.length() > 0 && !s_paths.contains(path)) {
			s_paths.add(path);
		}
	}

	public static synchronized List<String> get_paths() {
		return new ArrayList<String>(s_paths);
	}
}
