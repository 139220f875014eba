package com.torrazo.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.torrazo.utilities.altNode.AltNode;

import org.junit.Test;

/** The utilities that the importer and the editors rest on, given their callers' kind of input. */
public class UtilitiesTest {

	@Test(expected = Error.class)
	public void dieOnAnExceptionWithoutMessageThrowsItsError() {
		AltConsole.die(new NullPointerException());
	}

	@Test
	public void matchGivesNullForAGroupThatTakesNoPart() {
		assertArrayEquals(new String[] { "SLAVE s1", "SLAVE", null, "s1" },
			AltString.match("SLAVE s1", "^(\\w+)(\\{.*\\})? (.*)$"));
	}

	@Test(timeout = 10000)
	public void replaceAllCopiesGroupTextAndStepsPastEmptyMatches() {
		assertEquals("wire [a$b];", AltString.replaceAll("wire a$b;", "(\\w+\\$\\w+)", "[$1]"));
		assertEquals("a[]", AltString.replaceAll("a1", "(x)?1", "[$1]"));
		assertEquals("-a-b-", AltString.replaceAll("ab", "x*", "-"));
	}

	@Test
	public void templateValuesAreCopiedAsTheyStand() {
		AltNode tree = new AltNode("values");
		tree.addChild(new AltNode("price", "$5 \\ each"));
		assertEquals("cost: $5 \\ each", AltString.populateTemplate("cost: --price--", tree));
	}
}
