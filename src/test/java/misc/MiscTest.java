/*
 * Checks the static helpers of Misc on small inputs: choosing an unused name, reporting duplicate
 * names, recognising HDL keywords, formatting width lists and hex values, the date-time string,
 * and copying a file into a folder. The tests share no state. The TemporaryFolder rule gives each
 * test a fresh folder that JUnit deletes afterwards, which the copy test relies on for its source
 * file and target folder.
 */
package misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrazo.utilities.AltFile;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MiscTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Wraps each string in an anonymous NamedObject whose getNOName returns it, so the name
	 * helpers can be fed plain strings.
	 */
	private static NamedObject[] named(String... names) {
		NamedObject[] objects = new NamedObject[names.length];
		for (int i = 0; i < names.length; i++) {
			final String name = names[i];
			objects[i] = new NamedObject() {
				public String getNOName() { return name; }
			};
		}
		return objects;
	}

	@Test
	public void uniqueNamesAvoidEveryTakenName() {
		assertEquals("clk", Misc.getUniqueName(named("reset"), "clk"));
		// Both "clk" and "clk_1" are taken, so the expected answer skips ahead to "clk_2".
		assertEquals("clk_2", Misc.getUniqueName(named("clk", "clk_1", "reset"), "clk"));
	}

	@Test
	public void duplicateNamesAreReportedOnce() {
		// "a" appears three times and "c" twice, yet each is expected only once, in the order a
		// then c.
		assertArrayEquals(new String[] { "a", "c" },
			Misc.checkForDuplicateNames(named("a", "b", "a", "c", "a", "c")));
		assertEquals(0, Misc.checkForDuplicateNames(named("a", "b")).length);
	}

	@Test
	public void hdlKeywordsOfEitherLanguageInAnyCase() {
		assertTrue(Misc.isItAVhdlOrVerilogKeyword("module"));
		assertTrue(Misc.isItAVhdlOrVerilogKeyword("Entity"));
		assertFalse(Misc.isItAVhdlOrVerilogKeyword("counter"));
	}

	@Test
	public void widthListsAndHexDefaults() {
		assertEquals("2, 4, 8", Misc.toString(new int[] { 2, 4, 8 }));
		// A range covering every width from 1 to 32 is expected to collapse into "1-32" rather
		// than a long comma list.
		assertEquals("1-32", Misc.toString(Misc.intRange(1, 32)));
		// "00001010" is ten, and with 8 as the second argument it is expected to print as "0x0a".
		assertEquals("0x0a", Misc.longTo0xHex(Misc.binaryToLong("00001010"), 8));
	}

	@Test
	public void dateTimeIsWhatTheDocumentSignatureStrips() {
		assertTrue(Misc.dateTime().matches("[0-9.:]+"));
	}

	// The editor re-reads an HDL file whose date changed, so a copy keeps the date.
	@Test
	public void aCopyIntoAFolderKeepsContentAndDate() throws Exception {
		File src = tmp.newFile("top.v");
		AltFile.writeFile(src.getPath(), "module top; endmodule\n");
		// A fixed, old modification time means the later date check cannot pass just because both
		// files were written a moment ago.
		src.setLastModified(1000000000000L);
		tmp.newFolder("hdl");
		String copy = Misc.copyFileToDir(src.getPath(), tmp.getRoot() + "/hdl");
		assertEquals(new File(tmp.getRoot(), "hdl/top.v").getPath(), copy);
		assertEquals("module top; endmodule\n", AltFile.readFile(copy));
		assertEquals(src.lastModified(), new File(copy).lastModified());
		// A missing source gives null rather than an exception.
		assertEquals(null, Misc.copyFileToDir(tmp.getRoot() + "/missing.v", tmp.getRoot() + "/hdl"));
	}
}
