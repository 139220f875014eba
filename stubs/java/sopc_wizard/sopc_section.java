package sopc_wizard;

import jptf.jptf_2;

/**
 * Stand-in for the host program's wizard UI framework, written for this project from its callers.
 * A PTF section: a table row (named ROW, one assignment per cell) or the base of a UI element.
 * Sections are compared by identity, so two rows with the same cells are still two rows.
 */
public class sopc_section extends jptf_2 {

	public sopc_section() {
		set_is_section(true);
	}

	public sopc_section(jptf_2 parent, String name, String data) {
		super(parent, name, data);
		set_is_section(true);
	}

	public boolean equals(Object other) {
		return this == other;
	}

	public int hashCode() {
		return System.identityHashCode(this);
	}
}
