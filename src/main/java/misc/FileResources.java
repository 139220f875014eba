/*
 * Reads named resources from a container that nu classifies once as either a directory or a .jar
 * file, and returns them as raw bytes, a String or an ImageIcon. The String and icon methods both
 * go through getResourceBytes. A path that is neither kind leaves both flags false, so every
 * lookup then returns null.
 */
package misc;

import com.torrazo.utilities.AltConsole;
import com.torrazo.utilities.AltFile;

import java.io.File;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class FileResources {

	private String resourceContainerPath = "";
	private boolean isDirectory = false;
	private boolean isJar = false;
	private JarFile jarFile = null;

	/**
	 * Returns null only when classifying or opening the path throws; a missing path still yields
	 * an object that finds nothing.
	 */
	public static FileResources nu(String path) {
		FileResources resources = new FileResources();
		resources.resourceContainerPath = path;
		try {
			File pathFile = new File(path);
			if (pathFile.isDirectory()) {
				resources.isDirectory = true;
			}
			else if (pathFile.isFile() && path.endsWith(".jar")) {
				resources.jarFile = new JarFile(pathFile);
				resources.isJar = true;
			}
		} catch (Exception ex) {
			AltConsole.dprint(2, "could not open \"" + path + "\"");
			resources = null;
		}
		return resources;
	}

	public byte[] getResourceBytes(String filename) {
		byte[] bytes = null;
		if (isJar) {
			try {
				JarEntry entry = jarFile.getJarEntry(filename);
				if (!(entry == null)) {
					InputStream is = jarFile.getInputStream(entry);
					// A JarEntry reports -1 when its size is unknown; the negative array size then
					// throws and is caught, giving null.
					int nbytes = (int)entry.getSize();
					bytes = new byte[nbytes];
					int bytes_read = 0;
					while (bytes_read < nbytes) {
						// A single read may fill only part of the buffer, so reading continues
						// from the current offset until nbytes are in.
						bytes_read += is.read(bytes, bytes_read, nbytes - bytes_read);
					}
					is.close();
				}
			} catch (Exception ex) {
				AltConsole.dprint(2, "could not read \"" + filename + "\"");
				bytes = null;
			}
		} else if (isDirectory) {
			// The name is joined with "/", so "img/a.png" under "res" reads "res/img/a.png".
			bytes = AltFile.readFileBytes(resourceContainerPath + "/" + filename);
		}
		return bytes;
	}

	public String getResourceString(String filename) {
		byte[] bytes = getResourceBytes(filename);
		if (bytes == null) {
			return null;
		}
		// Decodes with the platform default charset.
		return new String(bytes);
	}

	public Icon getResourceIcon(String filename) {
		byte[] bytes = getResourceBytes(filename);
		ImageIcon icon = null;
		if (bytes != null) {
			icon = new ImageIcon(bytes);
		}
		return icon;
	}

}
