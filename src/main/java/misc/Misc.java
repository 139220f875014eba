/*
 * Static helpers with no mutable state: most calls pass straight on to the utility library (sleep,
 * parsing ints, booleans and binary longs, hex formatting), and the rest format int lists and
 * dates, pick unique names or report duplicates over NamedObject arrays, test a name against one
 * combined Verilog and VHDL keyword set built once at class load, and copy files.
 * toString(boolean) gives the "1"/"0" form that the table's check cells store.
 */
package misc;

import com.torrazo.utilities.AltConsole;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.Utilities;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the editor and the component document.
 */
public class Misc {

	/**
	 * Every word here is lower case and split on single spaces; because lookups lower the name
	 * first, mixed-case spellings of Verilog words match as well.
	 */
	private static final HashSet KEYWORDS = new HashSet(Arrays.asList((
		// Verilog
		"always and assign automatic begin buf bufif0 bufif1 case casex casez cell cmos config "
		+ "deassign default defparam design disable edge else end endcase endconfig endfunction "
		+ "endgenerate endmodule endprimitive endspecify endtable endtask event for force forever "
		+ "fork function generate genvar highz0 highz1 if ifnone incdir include initial inout input "
		+ "instance integer join large liblist library localparam macromodule medium module nand "
		+ "negedge nmos nor noshowcancelled not notif0 notif1 or output parameter pmos posedge "
		+ "primitive pull0 pull1 pulldown pullup pulsestyle_onevent pulsestyle_ondetect rcmos real "
		+ "realtime reg release repeat rnmos rpmos rtran rtranif0 rtranif1 scalared showcancelled "
		+ "signed small specify specparam strong0 strong1 supply0 supply1 table task time tran "
		+ "tranif0 tranif1 tri tri0 tri1 triand trior trireg unsigned use vectored wait wand weak0 "
		+ "weak1 while wire wor xnor xor "
		// VHDL
		+ "abs access after alias all architecture array assert attribute block body buffer bus "
		+ "component configuration constant disconnect downto elsif entity exit file group "
		+ "guarded impure in inertial is label linkage literal loop map mod new next null of on "
		+ "open others out package port postponed procedure process pure range record register "
		+ "reject rem report return rol ror select severity shared sla sll sra srl subtype then "
		+ "to transport type unaffected units until variable when with").split(" ")));

	public static void sleep(long msec) {
		Utilities.sleep(msec);
	}

	public static int toInt(String s) {
		return AltString.stringToInt(s);
	}

	public static boolean isInt(String s) {
		// An optional minus, then digits only: "-12" passes, "+3", " 7" and "" do not; the size is
		// not checked, so "99999999999" passes too.
		return s != null && s.matches("-?[0-9]+");
	}

	public static boolean toBoolean(String s) {
		return AltString.stringToBoolean(s);
	}

	public static String toString(boolean b) {
		return b ? "1" : "0";
	}

	// "1, 2, 4" with runs of consecutive values shortened, e.g. "1-32".
	public static String toString(int[] values) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			int j = i;
			// j walks to the end of the run of consecutive values starting at i.
			while (j + 1 < values.length && values[j + 1] == values[j] + 1) {
				j++;
			}
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(values[i]);
			// Only runs of three or more collapse: {1, 2, 4, 5, 6} gives "1", ", 2", then i = 2
			// reaches j = 4, so the result is "1, 2, 4-6".
			if (j > i + 1) {
				sb.append("-").append(values[j]);
				i = j;
			}
		}
		return sb.toString();
	}

	// a, a+1, ... b
	public static int[] intRange(int a, int b) {
		// Math.max keeps b below a from giving a negative size: intRange(3, 5) is {3, 4, 5},
		// intRange(5, 3) is empty.
		int[] range = new int[Math.max(0, b - a + 1)];
		for (int i = 0; i < range.length; i++) {
			range[i] = a + i;
		}
		return range;
	}

	public static String dateTime() {
		return dateTime(new Date());
	}

	// Digits, dots and colons only, e.g. "2026.12.12.16:20:26".
	public static String dateTime(Date date) {
		// A fresh formatter per call, as SimpleDateFormat keeps state while formatting and cannot
		// be shared between threads.
		return new SimpleDateFormat("yyyy.MM.dd.HH:mm:ss").format(date);
	}

	// root itself if no object has that name, else root_1, root_2, ...
	public static String getUniqueName(NamedObject[] objects, String root) {
		String name = root;
		// Suffixes are tried from 1 up and the first free one wins, so gaps are reused: with a,
		// a_1 and a_3 taken, root a gives a_2.
		for (int n = 1; isNameUsed(objects, name); n++) {
			name = root + "_" + n;
		}
		return name;
	}

	private static boolean isNameUsed(NamedObject[] objects, String name) {
		for (int i = 0; i < objects.length; i++) {
			if (name.equals(objects[i].getNOName())) {
				return true;
			}
		}
		return false;
	}

	// Each name that more than one object has, once.
	public static String[] checkForDuplicateNames(NamedObject[] objects) {
		HashSet seen = new HashSet();
		ArrayList dups = new ArrayList();
		for (int i = 0; i < objects.length; i++) {
			String name = objects[i].getNOName();
			// seen.add fails on a repeat and dups.contains stops a third copy being added again:
			// x, y, x, x, y gives {x, y}.
			if (!seen.add(name) && !dups.contains(name)) {
				dups.add(name);
			}
		}
		return (String[]) dups.toArray(new String[0]);
	}

	// VHDL words are matched in any case, as VHDL ignores case.
	public static boolean isItAVhdlOrVerilogKeyword(String name) {
		return name != null && KEYWORDS.contains(name.toLowerCase());
	}

	public static String safeForRegex(String s) {
		// Pattern.quote makes every character of s match literally, metacharacters included.
		return Pattern.quote(s);
	}

	public static long binaryToLong(String bits) {
		return AltString.stringToLong(bits, 2);
	}

	// A value of width bits as hex, e.g. 10 of width 4 gives "0xa".
	public static String longTo0xHex(long value, int width) {
		// The width in bits rounded up to whole hex digits: 10 bits give (10 + 3) / 4 = 3, 4 bits
		// give 1, and widths below 1 still give 1.
		return AltString.longTo0xHexString(value, Math.max(1, (width + 3) / 4));
	}

	public static boolean copyFile(String sourcePath, String destPath) {
		try {
			Files.copy(new File(sourcePath).toPath(), new File(destPath).toPath(),
				StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			return true;
		} catch (Exception e) {
			AltConsole.dprint(2, "could not copy " + AltString.quote(sourcePath) + ": " + e);
			return false;
		}
	}

	// Returns the path of the copy, or null when it failed.
	public static String copyFileToDir(String sourcePath, String dirPath) {
		// The copy keeps the source's file name inside dirPath; the added "/" separates the two
		// even when dirPath has no trailing slash.
		String destPath = AltFile.append(AltFile.goodSlash(dirPath + "/"), AltFile.getName(sourcePath));
		return copyFile(sourcePath, destPath) ? destPath : null;
	}
}
