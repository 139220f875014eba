package misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MiscTest {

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
		assertEquals("clk_2", Misc.getUniqueName(named("clk", "clk_1", "reset"), "clk"));
	}

	@Test
	public void duplicateNamesAreReportedOnce() {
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
		assertEquals("1-32", Misc.toString(Misc.intRange(1, 32)));
		assertEquals("0x0a", Misc.longTo0xHex(Misc.binaryToLong("00001010"), 8));
	}

	@Test
	public void dateTimeIsWhatTheDocumentSignatureStrips() {
		assertTrue(Misc.dateTime().matches("[0-9.:]+"));
	}
}
