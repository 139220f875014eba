package sopc_wizard;

/**
 * Stand-in for the host program's wizard UI framework, written for this project from its callers.
 * One event of a window: its action ("" when none) and the element that fired it (null when posted).
 */
public class sopc_event {

	private final String m_action;
	private final sopc_node m_source;

	public sopc_event(String action, sopc_node source) {
		m_action = (action == null) ? "" : action;
		m_source = source;
	}

	public String get_action() { return m_action; }
	public sopc_node get_source() { return m_source; }

	public String toString() {
		return "sopc_event(" + m_action + ")";
	}
}
