package sopc_wizard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RootPaneContainer;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import jptf.jptf_2;

/**
 * Stand-in for the host program's wizard UI framework, written for this project from its callers.
 * A window (or modal dialog) built from a UI description: its own `title` is the title bar, its
 * MENU sections the menu bar, its elements a scrolling column with the message area under them.
 *
 * The event cycle: a user's change writes the element's value into the data store, then one
 * event runs: process_event(ev), after_event(ev), then every element is refreshed from the data
 * store. Posted events wait in m_event_queue and run one at a time on the Swing thread, after
 * the running one, once the window has been shown.
 */
public class sopc_ui_wizard extends sopc_node {

	public final sopc_event_queue m_event_queue = new sopc_event_queue(this);
	protected Window m_window;
	int m_quiet = 0;
	private boolean m_window_close_is_regular_event = false;
	private boolean m_is_dialog = false;
	private boolean m_is_main = false;
	private boolean m_shown = false;
	private boolean m_packed = false;
	private boolean m_running = false;
	private boolean m_closed = false;
	private int m_result = 0;
	private JMenuBar m_menu_bar = null;
	private JPanel m_message_panel;
	private JScrollPane m_message_scroll;
	private final List<sopc_message> m_messages = new ArrayList<sopc_message>();

	public sopc_ui_wizard() {
	}

	/** With true the close box posts the event "window_close" instead of closing the window. */
	public void set_window_close_is_regular_event(boolean regular) {
		m_window_close_is_regular_event = regular;
	}

	/** The frame's hook for each event; the base does nothing. */
	public void process_event(sopc_event ev) {
	}

	/** The frame's hook, after process_event; the base does nothing. */
	public void after_event(sopc_event ev) {
	}

	public void post_event(String action) {
		m_event_queue.queue_event(action);
	}

	// --- building ---

	protected JComponent build_ui(jptf_2 def) {
		for (int i = 0; i < def.get_child_count(); i++) {
			jptf_2 c = def.get_child(i);
			if (c.is_section() && c.get_name().equals("MENU")) {
				if (m_menu_bar == null) {
					m_menu_bar = new JMenuBar();
				}
				sopc_node menu = sopc_wizard_2.new_node(c, this, this);
				add_child(menu);
				m_menu_bar.add((JMenu) menu.get_primary());
			}
		}
		return build_group(def, false);
	}

	// Makes the Swing window around the built elements.
	void open(sopc_node parent, boolean dialog) {
		Window owner = (parent == null) ? null : parent.get_window();
		m_is_dialog = dialog;
		m_is_main = !dialog && parent == null;
		JScrollPane column = new JScrollPane(new Column(m_outer));
		column.setBorder(BorderFactory.createEmptyBorder());
		column.getVerticalScrollBar().setUnitIncrement(16);
		m_message_panel = new JPanel();
		m_message_panel.setLayout(new BoxLayout(m_message_panel, BoxLayout.Y_AXIS));
		m_message_panel.setBackground(Color.white);
		m_message_scroll = new JScrollPane(m_message_panel);
		m_message_scroll.setPreferredSize(new Dimension(300, 96));
		m_message_scroll.getVerticalScrollBar().setUnitIncrement(16);
		m_message_scroll.setVisible(!dialog);
		JPanel root = new JPanel(new BorderLayout(0, 4));
		root.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		root.add(column, BorderLayout.CENTER);
		root.add(m_message_scroll, BorderLayout.SOUTH);
		if (dialog) {
			JDialog d = new JDialog(owner, Dialog.ModalityType.APPLICATION_MODAL);
			d.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			d.setJMenuBar(m_menu_bar);
			d.setContentPane(root);
			m_window = d;
		} else {
			JFrame f = new JFrame();
			f.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			f.setJMenuBar(m_menu_bar);
			f.setContentPane(root);
			m_window = f;
		}
		m_window.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (m_is_dialog) {
					close_dialog(0);
				} else if (m_window_close_is_regular_event) {
					post_event("window_close");
				} else {
					close_frame();
				}
			}
		});
	}

	// Sizes the window to its contents, within the screen.
	private void fit() {
		m_window.pack();
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		Dimension d = m_window.getSize();
		int min_width = m_is_dialog ? 240 : 600;
		m_window.setSize(Math.max(min_width, Math.min(d.width + 24, screen.width * 9 / 10)),
			Math.max(100, Math.min(d.height, screen.height * 9 / 10)));
		m_window.setLocationRelativeTo(m_window.getOwner());
		m_packed = true;
	}

	// --- the event cycle ---

	boolean is_ready_for_events() {
		return m_shown && !m_running && !m_closed;
	}

	// A user's change: runs at once, or waits in the queue while another event runs.
	void user_event(final sopc_event ev) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> user_event(ev));
		} else if (!is_ready_for_events()) {
			m_event_queue.add(ev);
		} else {
			run_event(ev, true);
		}
	}

	void run_event(sopc_event ev, boolean user) {
		if (m_closed) {
			return;
		}
		if (user) {
			commit_edits();
		}
		m_running = true;
		try {
			clear_messages();
			process_event(ev);
			after_event(ev);
		} catch (RuntimeException | Error e) {
			e.printStackTrace();
			add_message(new sopc_message(sopc_message.ERROR, "Internal error in event \""
				+ ev.get_action() + "\": " + e));
		} finally {
			m_running = false;
		}
		if (!m_closed) {
			refresh_all();
		}
		m_event_queue.schedule();
	}

	/** Shows every element's data store value and title again, firing nothing. */
	void refresh_all() {
		m_quiet++;
		try {
			refresh();
			if (m_window instanceof JFrame) {
				((JFrame) m_window).setTitle(render_plain(get_data("title")));
			} else if (m_window instanceof JDialog) {
				((JDialog) m_window).setTitle(render_plain(get_data("title")));
			}
		} finally {
			m_quiet--;
		}
	}

	// --- messages ---

	/** Shows a line in the message area: 0 information, 1 error, 2 warning, 3 ok. */
	public void add_message(final sopc_message message) {
		on_edt(() -> {
			m_messages.add(message);
			if (m_message_panel == null) {
				return;
			}
			Color[] colors = { new Color(0x3070d0), new Color(0xd02020), new Color(0xe09000), new Color(0x20a040) };
			Color color = colors[Math.max(0, Math.min(3, message.get_type()))];
			String html = message.get_html().replaceAll("(?i)</?html>", "");
			JLabel line = new JLabel("<html>" + html + "</html>", new Marker(color, Marker.DOT), SwingConstants.LEFT);
			// long lines wrap at the width of the area
			int width = Math.max(300, m_message_scroll.getViewport().getWidth() - 40);
			if (line.getPreferredSize().width > width + 20) {
				line.setText(wrap_at(html, width));
			}
			line.setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));
			line.setAlignmentX(Component.LEFT_ALIGNMENT);
			m_message_panel.add(line);
			m_message_scroll.setVisible(true);
			m_message_panel.revalidate();
			m_message_panel.repaint();
		});
	}

	/** The lines the message area shows now. */
	public List<sopc_message> get_messages() {
		return new ArrayList<sopc_message>(m_messages);
	}

	private void clear_messages() {
		m_messages.clear();
		if (m_message_panel != null) {
			m_message_panel.removeAll();
			m_message_scroll.setVisible(!m_is_dialog);
			m_message_panel.revalidate();
			m_message_panel.repaint();
		}
	}

	// --- the window ---

	public void set_visible(final boolean visible) {
		on_edt(() -> {
			if (visible && !m_packed) {
				refresh_all();
				fit();
			}
			if (visible) {
				m_shown = true;
			}
			m_window.setVisible(visible);
			m_event_queue.schedule();
		});
	}

	// Shows a modal dialog; returns when it is closed, with the result of the button that closed it.
	int show_dialog() {
		refresh_all();
		fit();
		m_shown = true;
		m_event_queue.schedule();
		m_window.setVisible(true);
		if (m_data_store != null) {
			m_data_store.set_data("result", m_result);
		}
		return m_result;
	}

	void close_dialog(int result) {
		m_result = result;
		close_frame();
	}

	/** Closes the window; closing the program's main window ends the program. */
	public void close_frame() {
		on_edt(() -> {
			if (m_closed) {
				return;
			}
			m_closed = true;
			m_event_queue.clear();
			m_window.dispose();
			if (m_is_main && sopc_wizard_2.exit_on_main_window_close) {
				System.exit(0);
			}
		});
	}

	public boolean is_dialog() {
		return m_is_dialog;
	}

	public JComponent get_primary() {
		return (m_window == null) ? m_primary : ((RootPaneContainer) m_window).getRootPane();
	}

	// The scrolling column: as wide as the window unless its elements need more.
	private static class Column extends JPanel implements Scrollable {
		Column(JComponent content) {
			super(new BorderLayout());
			add(content, BorderLayout.CENTER);
		}

		public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
		public int getScrollableUnitIncrement(Rectangle r, int o, int d) { return 16; }
		public int getScrollableBlockIncrement(Rectangle r, int o, int d) { return Math.max(16, r.height - 32); }

		public boolean getScrollableTracksViewportWidth() {
			return getParent().getWidth() >= getPreferredSize().width;
		}

		public boolean getScrollableTracksViewportHeight() {
			return getParent().getHeight() >= getPreferredSize().height;
		}
	}
}
