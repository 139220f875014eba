package com.torrazo.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrazo.utilities.altNode.AltNode;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The utilities that the importer and the editors rest on, given their callers' kind of input. */
public class UtilitiesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Error.class accepts any subclass, so the test holds as long as die throws some Error for a
	 * bare exception.
	 */
	@Test(expected = Error.class)
	public void dieOnAnExceptionWithoutMessageThrowsItsError() {
		AltConsole.die(new NullPointerException());
	}

	@Test
	public void matchGivesNullForAGroupThatTakesNoPart() {
		// Element 0 is the whole match. Group 2 takes no part and gives null.
		assertArrayEquals(new String[] { "SLAVE s1", "SLAVE", null, "s1" },
			AltString.match("SLAVE s1", "^(\\w+)(\\{.*\\})? (.*)$"));
	}

	/**
	 * The timeout turns an endless loop on an empty match into a failure.
	 */
	@Test(timeout = 10000)
	public void replaceAllCopiesGroupTextAndStepsPastEmptyMatches() {
		assertEquals("wire [a$b];", AltString.replaceAll("wire a$b;", "(\\w+\\$\\w+)", "[$1]"));
		// The optional group takes no part, so $1 gives an empty string.
		assertEquals("a[]", AltString.replaceAll("a1", "(x)?1", "[$1]"));
		// x* matches empty text before a, between a and b, and after b.
		assertEquals("-a-b-", AltString.replaceAll("ab", "x*", "-"));
	}

	@Test
	public void templateValuesAreCopiedAsTheyStand() {
		AltNode tree = new AltNode("values");
		tree.addChild(new AltNode("price", "$5 \\ each"));
		// The $ and backslash in the value are not read as group references or escapes.
		assertEquals("cost: $5 \\ each", AltString.populateTemplate("cost: --price--", tree));
	}

	@Test
	public void anEmptyFileReadsAsEmptyText() throws Exception {
		assertEquals("", Utilities.readFileToString(tmp.newFile("empty.v").getPath(), 100));
	}

	@Test
	public void aBinaryFileCopiesByteForByte() throws Exception {
		// Some of these bytes are not plain text, so a copy that went through text decoding would
		// not match.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff, (byte) 0xfe, (byte) 0xa9 };
		File src = tmp.newFile("logo.png");
		Files.write(src.toPath(), png);
		String dst = tmp.getRoot() + "/copy.png";
		assertTrue(AltFile.copyFile(src.getPath(), dst));
		assertArrayEquals(png, Files.readAllBytes(new File(dst).toPath()));
	}
}
