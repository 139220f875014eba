package sopc_wizard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import jptf.jptf_2;

/**
 * Stand-in for the host program's wizard UI framework, written for this project from its callers.
 * One UI element, built from one section of a UI description; the section's name is its kind.
 * The node keeps the section's assignments (and its DATA, CONTEXT and ITEM sections) as its
 * children and its inner elements as child nodes, so toStringDeep prints the UI tree.
 *
 * A section with class = "a.Class" is built by that class, a subclass with a public no-argument
 * constructor: it overrides build_ui to make its Swing component from its section (its window,
 * data store and contexts are already set then), calls fire_event when the user changes it and
 * may override refresh and commit_edits.
 */
public class sopc_node extends sopc_section {

	// sections that describe something other than an inner element
	private static final Set<String> NOT_ELEMENTS =
		new HashSet<String>(Arrays.asList("DATA", "CONTEXT", "ITEM", "COLUMN", "MENU"));
	private static final Pattern MUSTACHE = Pattern.compile("\\{\\{(.*?)\\}\\}", Pattern.DOTALL);
	private static final Pattern DOLLAR = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_]*)");
	private static final Pattern HTML = Pattern.compile("<[a-zA-Z/!][^>]*>|&[a-zA-Z#0-9]+;");
	private static final int TEXT_WIDTH = 500;
	private static final JLabel MEASURE = new JLabel();

	protected sopc_ui_wizard m_wizard;	// the window this element is in
	protected jptf_2 m_data_store;
	protected JComponent m_primary;		// the element's own Swing component
	protected JComponent m_outer;		// what the parent lays out: m_primary or a panel holding it
	protected JLabel m_label;			// the title label of a labelled element (EDIT, COMBO)
	private final Map<String, String> m_context = new HashMap<String, String>();
	private String m_value_path = null;	// the data store path of the DATA binding
	private String m_shown_value = "";	// the text an EDIT shows as committed
	private JPanel m_content = null;	// the inner elements of a container
	private JComponent m_body = null;	// what collapsing a container hides
	private JLabel m_header = null;		// a container's title, the collapse toggle

	public sopc_node() {
	}

	// --- building ---

	final void setup(jptf_2 def, sopc_node parent, sopc_ui_wizard wizard) {
		set_name(def.get_name());
		set_data(def.get_data());
		m_parent = parent;
		m_wizard = wizard;
		m_data_store = wizard.m_data_store;
		if (parent != null) {
			m_context.putAll(parent.m_context);
		}
		for (int i = 0; i < def.get_child_count(); i++) {
			jptf_2 c = def.get_child(i);
			// menus and their items become nodes (build_ui), the rest is kept as it is
			boolean menu_part = c.get_name().equals("MENU")
				|| (get_name().equals("MENU") && c.get_name().equals("ITEM"));
			if (!c.is_comment() && !is_element(c) && !menu_part) {
				add_child(new jptf_2(c, false));
			}
		}
		for (jptf_2 a : assignments("CONTEXT")) {
			m_context.put(a.get_name(), resolve(a.get_data()));
		}
		for (jptf_2 a : assignments("DATA")) {
			if (m_value_path == null && a.get_data().equals("$")) {
				m_value_path = resolve(a.get_name());
			}
		}
		m_primary = build_ui(def);
		if (m_outer == null) {
			m_outer = m_primary;
		}
		String tip = get_data("tooltip");
		if (tip.length() > 0 && m_primary != null) {
			m_primary.setToolTipText(tip);
			if (m_label != null) {
				m_label.setToolTipText(tip);
			}
		}
	}

	// The assignments of this node's own sections with that name (CONTEXT, DATA).
	private List<jptf_2> assignments(String section) {
		List<jptf_2> list = new ArrayList<jptf_2>();
		for (int i = 0; i < get_child_count(); i++) {
			jptf_2 s = get_child(i);
			if (s.is_section() && s.get_name().equals(section)) {
				for (int j = 0; j < s.get_child_count(); j++) {
					if (!s.get_child(j).is_section() && !s.get_child(j).is_comment()) {
						list.add(s.get_child(j));
					}
				}
			}
		}
		return list;
	}

	static boolean is_element(jptf_2 c) {
		return (c.is_section() || c.get_child_count() > 0) && !c.is_comment()
			&& !NOT_ELEMENTS.contains(c.get_name());
	}

	private boolean has_assignment(String name) {
		jptf_2 a = get_child_by_path(name);
		return a != null && !a.is_section();
	}

	/**
	 * Makes this element's Swing component from its section and returns it. Subclasses named by
	 * a `class` assignment override this; they may set m_label and m_outer (see labelled).
	 */
	protected JComponent build_ui(jptf_2 def) {
		String kind = get_name();
		if (kind.equals("EDIT")) {
			return build_edit();
		} else if (kind.equals("BUTTON")) {
			return build_button(new JButton());
		} else if (kind.equals("CHECK")) {
			return build_button(new JCheckBox());
		} else if (kind.equals("ITEM")) {
			return build_button(new JMenuItem());
		} else if (kind.equals("MENU")) {
			JMenu menu = new JMenu();
			for (int i = 0; i < def.get_child_count(); i++) {
				jptf_2 c = def.get_child(i);
				if (c.is_section() && (c.get_name().equals("ITEM") || c.get_name().equals("MENU"))) {
					sopc_node item = sopc_wizard_2.new_node(c, this, m_wizard);
					add_child(item);
					menu.add((JMenuItem) item.m_primary);
				}
			}
			return menu;
		} else if (kind.equals("PAGES")) {
			m_primary = new JTabbedPane();
			build_children(def);
			layout_children();
			return m_primary;
		} else if (kind.equals("TEXT") && !has_elements(def) && !has_assignment("collapsed")) {
			JLabel text = new JLabel();
			text.setVerticalAlignment(SwingConstants.TOP);
			return text;
		}
		return build_group(def, !kind.equals("PAGE"));
	}

	private static boolean has_elements(jptf_2 def) {
		for (int i = 0; i < def.get_child_count(); i++) {
			if (is_element(def.get_child(i))) {
				return true;
			}
		}
		return false;
	}

	protected void build_children(jptf_2 def) {
		for (int i = 0; i < def.get_child_count(); i++) {
			if (is_element(def.get_child(i))) {
				add_child(sopc_wizard_2.new_node(def.get_child(i), this, m_wizard));
			}
		}
	}

	// A GROUP (and any container): its inner elements in a panel, under its title.
	protected JComponent build_group(jptf_2 def, boolean with_header) {
		boolean flow = get_data("layout").equals("flow");
		m_content = new JPanel(flow ? new FlowLayout(FlowLayout.LEFT, 6, 2) : new GridBagLayout());
		build_children(def);
		layout_children();
		m_body = m_content;
		if (get_data("scroll").equals("1")) {
			JScrollPane scroll = new JScrollPane(m_content) {
				public Dimension getPreferredSize() {
					Dimension d = super.getPreferredSize();
					return new Dimension(Math.min(d.width, 720), Math.min(d.height, 400));
				}
			};
			scroll.getVerticalScrollBar().setUnitIncrement(16);
			m_body = scroll;
		}
		boolean collapsible = has_assignment("collapsed");
		if (!with_header || (get_data("title").length() == 0 && !collapsible)) {
			return m_body;
		}
		JPanel box = new JPanel(new BorderLayout(0, 2));
		box.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(new Color(0xb8b8c8)), BorderFactory.createEmptyBorder(2, 4, 4, 4)));
		m_header = new JLabel();
		box.add(m_header, BorderLayout.NORTH);
		box.add(m_body, BorderLayout.CENTER);
		if (collapsible) {
			m_header.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			m_header.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					set_collapsed(!get_data("collapsed").equals("1"));
				}
			});
			set_collapsed(get_data("collapsed").equals("1"));
		}
		return box;
	}

	// Collapses or expands a collapsible container; its `collapsed` assignment follows.
	public void set_collapsed(final boolean collapsed) {
		on_edt(() -> {
			set_data("collapsed", collapsed ? "1" : "0");
			if (m_header != null) {
				m_body.setVisible(!collapsed);
				m_header.setIcon(new Marker(Color.darkGray, collapsed ? Marker.RIGHT : Marker.DOWN));
				m_header.revalidate();
				m_header.repaint();
			}
		});
	}

	// Gives field a title label; laid out as label and field (form) or as one row.
	protected JComponent labelled(JComponent field) {
		m_label = new JLabel();
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		row.add(m_label);
		row.add(field);
		m_outer = row;
		return field;
	}

	private JComponent build_edit() {
		int columns = get_assignment_int("columns");
		final JTextField field = new JTextField(columns > 0 ? columns : 20);
		field.setEditable(!get_data("editable").equals("0"));
		field.addActionListener(e -> commit_edit(true));
		field.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				commit_edit(true);
			}
		});
		return labelled(field);
	}

	private void commit_edit(boolean fire) {
		JTextField field = (JTextField) m_primary;
		if (is_quiet() || !field.isEditable() || field.getText().equals(m_shown_value)) {
			return;
		}
		m_shown_value = field.getText();
		write_value(m_shown_value);
		if (fire) {
			fire_event();
		}
	}

	private JComponent build_button(final AbstractButton button) {
		button.addActionListener(e -> {
			if (is_quiet()) {
				return;
			}
			if (button instanceof JCheckBox) {
				write_value(button.isSelected() ? "1" : "0");
			}
			fire_event();
			if (m_wizard.is_dialog() && has_assignment("result")) {
				m_wizard.close_dialog(get_assignment_int("result"));
			}
		});
		return button;
	}

	/** The inner elements, in order (menus are not laid out). */
	protected List<sopc_node> element_children() {
		List<sopc_node> list = new ArrayList<sopc_node>();
		for (int i = 0; i < get_child_count(); i++) {
			if (get_child(i) instanceof sopc_node && !get_child(i).get_name().equals("MENU")) {
				list.add((sopc_node) get_child(i));
			}
		}
		return list;
	}

	// Puts the inner elements' components into this container, in the order of the nodes.
	protected void layout_children() {
		if (m_primary instanceof JTabbedPane) {
			JTabbedPane tabs = (JTabbedPane) m_primary;
			tabs.removeAll();
			for (sopc_node page : element_children()) {
				tabs.addTab(render_html(page.get_data("title")), page.m_outer);
			}
			return;
		}
		if (m_content == null) {
			return;
		}
		m_content.removeAll();
		boolean form = get_data("layout").equals("form");
		int y = 0;
		for (sopc_node n : element_children()) {
			if (m_content.getLayout() instanceof FlowLayout) {
				if (n.m_label != null) {
					m_content.add(n.m_label);
				}
				m_content.add(n.m_label != null ? n.m_primary : n.m_outer);
				continue;
			}
			GridBagConstraints c = new GridBagConstraints();
			c.gridy = y++;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(2, 2, 2, 2);
			if (form && n.m_label != null) {
				c.gridx = 0;
				m_content.add(n.m_label, c);
				c.gridx = 1;
				c.weightx = 1;
				m_content.add(n.m_primary, c);
			} else {
				c.gridx = 0;
				c.gridwidth = GridBagConstraints.REMAINDER;
				c.weightx = 1;
				boolean fill = !(n.m_primary instanceof AbstractButton);
				c.fill = fill ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
				m_content.add(n.m_outer, c);
			}
		}
		if (m_content.getLayout() instanceof GridBagLayout) {
			GridBagConstraints glue = new GridBagConstraints();
			glue.gridy = y;
			glue.weighty = 1;
			m_content.add(new JPanel(), glue);
		}
		m_content.revalidate();
		m_content.repaint();
	}

	// --- data, contexts and titles ---

	/** Replaces each $NAME of a context by its path ($other loses the $), tidies the slashes. */
	protected String resolve(String s) {
		Matcher m = DOLLAR.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String path = m_context.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(path != null ? path : m.group(1)));
		}
		m.appendTail(sb);
		return sb.toString().replaceAll("/+", "/").replaceAll("^/|/$", "");
	}

	/** The data store path this element's DATA binds it to, or null. */
	protected String get_value_path() {
		return m_value_path;
	}

	protected String read_value() {
		return (m_value_path == null || m_data_store == null) ? "" : m_data_store.get_data(m_value_path);
	}

	protected void write_value(String value) {
		if (m_value_path != null && m_data_store != null) {
			m_data_store.set_data(m_value_path, value);
		}
	}

	/** A title as HTML: {{ $path }} shows the data store's value, plain text keeps its lines. */
	protected String render_html(String title) {
		if (title.length() == 0) {
			return "";
		}
		boolean html = HTML.matcher(title).find();
		StringBuilder sb = new StringBuilder();
		Matcher m = MUSTACHE.matcher(title);
		int last = 0;
		while (m.find()) {
			sb.append(html ? title.substring(last, m.start()) : plain_to_html(title.substring(last, m.start())));
			String v = expression_value(m.group(1));
			if (v == null) {
				sb.append(html ? m.group() : plain_to_html(m.group()));
			} else {
				sb.append(HTML.matcher(v).find() ? v : plain_to_html(v));
			}
			last = m.end();
		}
		sb.append(html ? title.substring(last) : plain_to_html(title.substring(last)));
		return "<html>" + sb.toString().replaceAll("(?i)</?html>", "") + "</html>";
	}

	/** A title as plain text, for title bars. */
	protected String render_plain(String title) {
		String s = render_html(title).replaceAll("(?i)<br>", " ").replaceAll("<[^>]*>", "");
		return s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	// The value of a {{ }} expression: $path gives the data store's value, others are the host's.
	private String expression_value(String expr) {
		expr = expr.trim();
		if (!expr.matches("\\$[A-Za-z_][A-Za-z0-9_./-]*")) {
			return null;
		}
		return (m_data_store == null) ? "" : m_data_store.get_data(resolve(expr));
	}

	private static String plain_to_html(String s) {
		s = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		s = s.replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;").replace("  ", "&nbsp; ");
		return s.replace("\r\n", "\n").replace("\n", "<br>");
	}

	private void show_text(JLabel label, String title, boolean wrap) {
		String html = render_html(title);
		if (html.equals(label.getClientProperty("sopc_html"))) {
			return;
		}
		label.putClientProperty("sopc_html", html);
		if (wrap && html.length() > 0) {
			// long texts are wrapped at a fixed width instead of widening the window
			MEASURE.setText(html);
			if (MEASURE.getPreferredSize().width > TEXT_WIDTH + 40) {
				html = wrap_at(html.substring(6).replaceAll("(?i)</html>$", ""), TEXT_WIDTH);
			}
		}
		if (!html.equals(label.getText())) {
			label.setText(html);
		}
	}

	/** HTML that a label shows wrapped at about that many pixels (Swing's CSS px are 1.3 pixels). */
	static String wrap_at(String html, int pixels) {
		return "<html><body style='width:" + (pixels * 10 / 13) + "px'>" + html + "</body></html>";
	}

	/** Shows the data store's values and the titles again; called after every event. */
	protected void refresh() {
		String title = get_data("title");
		if (m_header != null) {
			show_text(m_header, title, false);
		} else if (m_primary instanceof JLabel) {
			show_text((JLabel) m_primary, title, true);
		} else if (m_primary instanceof AbstractButton) {
			String text = render_html(title);
			if (!text.equals(((AbstractButton) m_primary).getText())) {
				((AbstractButton) m_primary).setText(text);
			}
		}
		if (m_label != null) {
			show_text(m_label, title, false);
			m_label.setVisible(title.length() > 0);
		}
		if (m_value_path != null) {
			String v = read_value();
			if (m_primary instanceof JTextField) {
				if (!v.equals(((JTextField) m_primary).getText())) {
					((JTextField) m_primary).setText(v);
				}
				m_shown_value = v;
			} else if (m_primary instanceof JCheckBox) {
				((JCheckBox) m_primary).setSelected(v.equals("1"));
			}
		}
		for (int i = 0; i < get_child_count(); i++) {
			if (get_child(i) instanceof sopc_node) {
				((sopc_node) get_child(i)).refresh();
			}
		}
		if (m_primary instanceof JTabbedPane) {
			List<sopc_node> pages = element_children();
			for (int i = 0; i < pages.size(); i++) {
				((JTabbedPane) m_primary).setTitleAt(i, render_html(pages.get(i).get_data("title")));
			}
		}
	}

	/** Writes what the user typed but did not commit yet into the data store, firing nothing. */
	protected void commit_edits() {
		if (m_primary instanceof JTextField) {
			commit_edit(false);
		}
		for (sopc_node n : element_children()) {
			n.commit_edits();
		}
	}

	// --- events ---

	/** True while the framework itself changes the elements (a refresh): fire nothing then. */
	protected boolean is_quiet() {
		return m_wizard == null || m_wizard.m_quiet > 0;
	}

	/** Runs the window's event cycle for a change of this element, with its own action. */
	protected void fire_event() {
		fire_event(get_data("action"));
	}

	protected void fire_event(String action) {
		if (m_wizard != null) {
			m_wizard.user_event(new sopc_event(action, this));
		}
	}

	// --- the members the project calls ---

	public JComponent get_primary() {
		return m_primary;
	}

	public Window get_window() {
		return (m_wizard == null) ? null : m_wizard.m_window;
	}

	/** The element of this subtree whose id is id ("a/b": b inside a), or null. */
	public sopc_node get_section_by_id(String id) {
		sopc_node n = this;
		for (String part : id.split("/")) {
			if (part.length() > 0 && (n = n.find_id(part)) == null) {
				return null;
			}
		}
		return n;
	}

	private sopc_node find_id(String id) {
		if (has_assignment("id") && get_data("id").equals(id)) {
			return this;
		}
		for (int i = 0; i < get_child_count(); i++) {
			if (get_child(i) instanceof sopc_node) {
				sopc_node found = ((sopc_node) get_child(i)).find_id(id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Enables or disables each element of this subtree whose action is action. */
	public void set_action_enable(final String action, final boolean on) {
		if (action == null || action.length() == 0) {
			return;
		}
		on_edt(() -> {
			if (action.equals(get_data("action"))) {
				set_enabled(on);
			}
			for (int i = 0; i < get_child_count(); i++) {
				if (get_child(i) instanceof sopc_node) {
					((sopc_node) get_child(i)).set_action_enable(action, on);
				}
			}
		});
	}

	protected void set_enabled(boolean on) {
		if (m_primary != null) {
			m_primary.setEnabled(on);
		}
		if (m_label != null) {
			m_label.setEnabled(on);
		}
	}

	/** Removes the inner element node (from wherever it is in the UI). */
	public void delete_ui(final sopc_node node) {
		if (node == null) {
			return;
		}
		on_edt(() -> {
			jptf_2 p = node.get_parent();
			if (p instanceof sopc_node) {
				p.delete_ptf(node);
				node.m_parent = null;
				((sopc_node) p).layout_children();
			}
		});
	}

	/** Builds the element that def describes and puts it at that place among the inner elements. */
	public sopc_node insert_ui(final jptf_2 def, final int index) {
		return on_edt_get(() -> {
			sopc_node n = sopc_wizard_2.new_node(def, this, m_wizard);
			List<sopc_node> kids = element_children();
			int pos = get_child_count();
			if (index >= 0 && index < kids.size()) {
				for (pos = 0; get_child(pos) != kids.get(index); pos++) {
				}
			}
			insertElementAt(n, pos);
			layout_children();
			m_wizard.m_quiet++;
			try {
				n.refresh();
			} finally {
				m_wizard.m_quiet--;
			}
			return n;
		});
	}

	// --- the Swing thread ---

	/** Runs r on the Swing thread and waits for it (at once when already there). */
	protected static void on_edt(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
			throw (t instanceof Error) ? (Error) t : new Error(t);
		}
	}

	@SuppressWarnings("unchecked")
	protected static <T> T on_edt_get(final Supplier<T> s) {
		final Object[] result = new Object[1];
		on_edt(() -> result[0] = s.get());
		return (T) result[0];
	}

	// A small drawn marker: a dot (messages) or a triangle (collapsible titles).
	static class Marker implements Icon {
		static final int DOT = 0, RIGHT = 1, DOWN = 2;
		private final Color color;
		private final int shape;

		Marker(Color color, int shape) {
			this.color = color;
			this.shape = shape;
		}

		public int getIconWidth() { return 12; }
		public int getIconHeight() { return 12; }

		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(color);
			if (shape == DOT) {
				g.fillOval(x + 1, y + 1, 10, 10);
			} else if (shape == RIGHT) {
				g.fillPolygon(new int[] { x + 3, x + 10, x + 3 }, new int[] { y + 1, y + 6, y + 11 }, 3);
			} else {
				g.fillPolygon(new int[] { x + 1, x + 11, x + 6 }, new int[] { y + 3, y + 3, y + 10 }, 3);
			}
		}
	}
}
