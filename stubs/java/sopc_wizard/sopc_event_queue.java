package sopc_wizard;

import java.util.ArrayDeque;

import javax.swing.SwingUtilities;

/**
 * Stand-in for the host program's wizard UI framework, written for this project from its callers.
 * The queue of a window's waiting events. They run one at a time on the Swing thread, after the
 * event that is running, and only once the window has been shown.
 */
public class sopc_event_queue {

	private final sopc_ui_wizard m_window;
	private final ArrayDeque<sopc_event> m_events = new ArrayDeque<sopc_event>();
	private boolean m_scheduled = false;

	sopc_event_queue(sopc_ui_wizard window) {
		m_window = window;
	}

	// Queues a posted event (no source) with this action.
	public void queue_event(String action) {
		add(new sopc_event(action, null));
	}

	synchronized void add(sopc_event ev) {
		m_events.add(ev);
		schedule();
	}

	synchronized boolean is_empty() {
		return m_events.isEmpty();
	}

	synchronized void clear() {
		m_events.clear();
	}

	// Asks the Swing thread to run the next event, once.
	synchronized void schedule() {
		if (!m_scheduled && !m_events.isEmpty()) {
			m_scheduled = true;
			SwingUtilities.invokeLater(this::run_next);
		}
	}

	private void run_next() {
		sopc_event ev;
		synchronized (this) {
			m_scheduled = false;
			// the window schedules again when it is shown or when its running event ends
			if (!m_window.is_ready_for_events()) {
				return;
			}
			ev = m_events.poll();
		}
		if (ev != null) {
			m_window.run_event(ev, ev.get_source() != null);
		}
	}
}
