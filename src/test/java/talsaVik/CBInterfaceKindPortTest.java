/*
 * Checks how CBInterfaceKind assigns port roles: which roles the global and Avalon slave kinds
 * accept, how roles are filtered by direction and width, and how an interface finds and accepts a
 * port whose role is the active-low form.
 */
package talsaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CBInterfaceKindPortTest {

	@Test
	public void activeLowFormMatchesOnlyWhereAllowed() {
		CBInterfaceKind global = CBInterfaceKind.getGlobalKind();
		assertTrue(global.hasPortOfRole("reset_n"));
		assertFalse(global.hasPortOfRole("clk_n"));
		// guessPortRole gives back the role when the name, direction and width all fit it.
		assertEquals("reset_n", CBInterfaceKind.guessPortRole(global, "reset_n", "input", 1));
	}

	@Test
	public void rolesMatchByDirectionAndWidth() {
		CBInterfaceKind slave = CBInterfaceKind.fromTLA("avs");
		// getMatchingRoles returns one comma-separated string, so it is split into a list for the
		// membership checks.
		List out32 = Arrays.asList(slave.getMatchingRoles("output", 32).split(","));
		assertTrue(out32.contains("readdata"));
		assertFalse(out32.contains("writedata"));
		assertFalse(out32.contains("irq"));
		List in1 = Arrays.asList(slave.getMatchingRoles("input", 1).split(","));
		assertTrue(in1.contains("read_n"));
		assertFalse(in1.contains("clk_n"));
		assertEquals("readdata", CBInterfaceKind.guessPortRole(slave, "avs_s1_readdata", "output", 32));
		// The same name given as an input fits no output role, so the guess falls back to export.
		assertEquals("export", CBInterfaceKind.guessPortRole(slave, "avs_s1_readdata", "input", 32));
	}

	@Test
	public void aPortWithTheActiveLowRoleIsFoundByItsRole() {
		CBInterface slave = new CBInterface();
		CBPort reset = new CBPort();
		reset.setRole("reset_n");
		slave.addPort(reset);
		// Asking for "reset" must still find the port whose role is "reset_n".
		assertNotNull(slave.get1PortByRole("reset"));
		java.util.Vector messages = new java.util.Vector();
		slave.getBusKindInstance().checkForLegalPorts(slave, messages);
		// No messages means the checker accepted the active-low port.
		assertEquals(0, messages.size());
	}
}
