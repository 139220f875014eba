package sopc_wizard;

/**
 * Stand-in for the host program's wizard UI framework, written for this project from its callers.
 * A line of a window's message area: its type and its HTML text.
 */
public class sopc_message {

	public static final int INFO = 0;
	public static final int ERROR = 1;
	public static final int WARNING = 2;
	public static final int OK = 3;

	private final int m_type;
	private final String m_html;

	public sopc_message(int type, String html) {
		m_type = type;
		m_html = (html == null) ? "" : html;
	}

	public int get_type() { return m_type; }
	public String get_html() { return m_html; }

	public String toString() {
		return "[" + "iewo".charAt(Math.max(0, Math.min(3, m_type))) + "] " + m_html;
	}
}
