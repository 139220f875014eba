/*
 * Installs itself on a JFileChooser as both the file filter and the file view, so that one
 * comma-separated pattern list decides which entries are listed, which get the given icon and
 * which directories open as documents instead of being entered. A pattern starting with "/"
 * matches a directory holding that relative path, one starting with "." matches a path suffix, and
 * any other must equal the whole name that AltFile.getName returns. The static helpers build a
 * chooser, show an open or save dialog and return the choice. The open helper stores the chooser's
 * final directory in a static field that later calls start from.
 */
package misc;

import com.torrazo.utilities.AltFile;

import java.awt.Component;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

// convienient utility class to extend
public class EasyFileFilter extends  javax.swing.filechooser.FileFilter {

	private JFileChooser ourChooser;
	/**
	 * Null means no pattern list was given, and then every file matches.
	 */
	private String[] patterns;
	private Icon yourDocumentIcon;

	/**
	 * Construction changes the passed chooser: it replaces its file view and filter and sets
	 * multi-selection. The list is split on commas without trimming, so ".txt, .md" yields " .md",
	 * which falls to the whole-name branch.
	 */
	public EasyFileFilter(JFileChooser ourChooser,
						  String patternList,
						  Icon yourDocumentIcon,
						  boolean is_multiselect_allowed) {
		this.ourChooser = ourChooser;
		this.ourChooser.setFileView(new EasyFileFilter.EasyFileView(this));
		this.ourChooser.setFileFilter(this);
		this.ourChooser.setMultiSelectionEnabled(is_multiselect_allowed);
		this.yourDocumentIcon = yourDocumentIcon;
		if (patternList == null || patternList.length() == 0) {
			patterns = null;
		} else {
			patterns = patternList.split(",");
		}
	}

	/**
	 * Directories are always listed so the user can still move through folders that match nothing.
	 */
	public boolean accept(File f) {
		return matchesPatterns(f) || f.isDirectory();
	}

	public boolean matchesPatterns(String path) {
		return matchesPatterns(new File(path));
	}

	/**
	 * A null File throws before the pattern check, and any exception yields false, so null gives
	 * false even with no patterns. Example: pattern "/Contents" on directory /a/App matches when
	 * /a/App/Contents exists, and ".txt" matches /a/b.txt.
	 */
	private boolean matchesPatterns(File pathFile) {
		try {
			String path = pathFile.getAbsolutePath();

			if (patterns == null) return true;
			for (int pat_i = 0; pat_i < patterns.length; pat_i++) {
				String pattern = patterns[pat_i];
				// Only directories are tested here; the pattern is appended to the absolute path
				// as a child path.
				if (pattern.startsWith("/")) {
					if (pathFile.isDirectory()) {
						if (new File(path + pattern).exists()) return true;
					}
				} else if (pattern.startsWith(".")) {
					if (path.endsWith(pattern)) return true;
				} else {
					if (AltFile.getName(path).equals(pattern)) return true;
				}
			}
			return false;
		} catch (Exception ex) {
			return false;
		}
	}

	public String getDescription() {
		return null;
	}


	/**
	 * Returning null from the name and description methods lets the chooser's look and feel supply
	 * its defaults.
	 */
	private static class EasyFileView extends FileView {
		private EasyFileFilter filter;
		private EasyFileView(EasyFileFilter filter) {
			this.filter = filter;
		}
		public String getDescription(java.io.File f) {
			return null;
		};
		public Icon getIcon(java.io.File pathFile) {
			// Non-matching files, or any file when no icon was given, keep the default icon.
			if (filter.yourDocumentIcon != null && filter.matchesPatterns(pathFile)) {
				return filter.yourDocumentIcon;
			}
			return null;
		};
		public String getName(java.io.File f) {
			return null;
		};
		public String getTypeDescription(java.io.File f) {
			return null;
		};
		/**
		 * A directory that matches a pattern opens as a selection rather than being entered. With
		 * no patterns every directory is entered and no file is.
		 */
		public Boolean isTraversable(java.io.File f) {
			// entries matching a pattern are treated as documents, not folders
			boolean doesMatch = (filter.patterns == null) ? !f.isDirectory() : filter.matchesPatterns(f);
			return new Boolean(!doesMatch);
		};
	}

	// convienient utility functions for file choosers
	// support a persistant "current directory" for the file choosers
	private static File recentFileChooserDir = null;

	/**
	 * Runs a single-selection dialog; a cancelled or empty result gives an empty array, so this
	 * returns null.
	 */
	public static File chooseFile(Component component, String filterList, Icon icon) {
		File paths[] = chooseFiles(component, filterList, icon, false);

		if (paths != null && paths.length > 0) {
			if (paths[0] != null) {
				return paths[0];
			}
		}

		return null;
	}

	public static File[] chooseFiles(Component component, String filterList, Icon icon) {
		return chooseFiles(component, filterList, icon, true);
	}

	/**
	 * Each branch inside the loop either breaks or clears do_select_setup, so the dialog is shown
	 * once.
	 */
	public static File[] chooseFiles(Component component, String filterList, Icon icon, boolean is_multiselect_allowed) {
		// The first call starts in the process working directory.
		if (recentFileChooserDir == null) {
			recentFileChooserDir = new File("."); // save dir
		}
		JFileChooser chooser = new JFileChooser(recentFileChooserDir);

		EasyFileFilter filter = new EasyFileFilter(chooser, filterList, icon, is_multiselect_allowed);

		boolean do_select_setup = true;

		File paths[] = null;
		while (do_select_setup) {
			int val = chooser.showOpenDialog(component);
			// Only CANCEL_OPTION counts as cancel and yields an empty array, never null; other
			// results go on to read the selection.
			if (val == JFileChooser.CANCEL_OPTION) {
				{
					// user escaped
					paths = new File[0];
				}
				break;
			}
			paths = chooser.getSelectedFiles();
			// With multi-selection off the chooser may report its choice only through
			// getSelectedFile, so that is wrapped in a one-element array.
			if (paths.length == 0) {
				File path = chooser.getSelectedFile();
				if (path != null) {
					paths = new File[] {path};
				}
			}
			switch (paths.length) {
				case 0:
					do_select_setup = false;
					break;
				case 1: {
					File path = paths[0];
					// Moving the chooser into a chosen directory makes that directory the one
					// remembered for the next dialog; the directory itself is still returned.
					if (path.isDirectory()) {
						chooser.setCurrentDirectory(path);
					}
					do_select_setup = false;
				} break;
				default: {
					for (int i = 0; i < paths.length; i++) {
						File path = paths[i];
						if (!filter.matchesPatterns(path)) {
							break;
						}
					}
					do_select_setup = false;
				}
					break;
			}

		}

		// remember the recent directory
		recentFileChooserDir = chooser.getCurrentDirectory();
		return paths;
	}

	/**
	 * The dialog has no parent component. A cancelled dialog returns null, and
	 * recentFileChooserDir is never updated here.
	 */
	public static File saveFile(String dirPath, String filter, Icon icon) {
		if (recentFileChooserDir == null) {
			recentFileChooserDir = new File(".");
		}
		JFileChooser chooser = new JFileChooser(recentFileChooserDir);
		EasyFileFilter filter_obj = new EasyFileFilter(chooser, filter, icon, false);

		if (dirPath != null) {
			// Preselects this path in the dialog, which also places the dialog in the path's
			// parent directory.
			chooser.setSelectedFile(new File(dirPath));
		}

		int val = chooser.showSaveDialog(null);
		// Any result other than APPROVE_OPTION, including errors, yields null.
		File path = (val == JFileChooser.APPROVE_OPTION) ? chooser.getSelectedFile() : null;

		return path;
	}

}
