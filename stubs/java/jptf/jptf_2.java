package jptf;

import com.torrazo.utilities.altNode.AltNode;
import com.torrazo.utilities.altNode.AltNodeException;
import com.torrazo.utilities.altNode.AltNodePTF;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

/**
 * Stand-in for the host program's PTF tree node, written for this project from its callers.
 * A node has a name, a data string, a parent and its children (the Vector's elements).
 * PTF text is parsed and printed by the project's own AltNodePTF.
 */
public class jptf_2 extends Vector {

	protected String m_name = "";
	protected String m_data = "";
	protected jptf_2 m_parent = null;
	protected boolean m_is_section = false;
	protected boolean m_is_comment = false;
	protected boolean m_is_file = false;

	public jptf_2() {
	}

	// A node whose parent is parent, not yet added to it.
	public jptf_2(jptf_2 parent, String name, String data) {
		m_parent = parent;
		set_name(name);
		set_data(data);
	}

	// A deep copy of copyme; with is_root it takes copyme's place in copyme's parent.
	public jptf_2(jptf_2 copyme, boolean is_root) {
		copyFrom(copyme);
		if (is_root && copyme.m_parent != null) {
			jptf_2 parent = copyme.m_parent;
			int ix = parent.indexOfIdentity(copyme);
			if (ix >= 0) {
				parent.setElementAt(this, ix);
			}
			m_parent = parent;
		}
	}

	private void copyFrom(jptf_2 other) {
		m_name = other.m_name;
		m_data = other.m_data;
		m_is_section = other.m_is_section;
		m_is_comment = other.m_is_comment;
		m_is_file = other.m_is_file;
		for (int i = 0; i < other.get_child_count(); i++) {
			add_child(new jptf_2(other.get_child(i), false));
		}
	}

	// --- parsing and printing ---

	public static jptf_2 new_jptf_from_string(String text) {
		try {
			return fromAltNode(AltNodePTF.ptfFromString(text));
		} catch (AltNodeException e) {
			throw new Error("could not parse PTF: " + e.getMessage());
		}
	}

	private static jptf_2 fromAltNode(AltNode a) {
		jptf_2 j = new jptf_2();
		j.m_name = a.getKind() == AltNode.ANfile ? "" : a.getKey();
		j.m_data = a.getKind() == AltNode.ANfile ? "" : a.getValue();
		j.m_is_section = a.getKind() == AltNode.ANsection;
		j.m_is_comment = a.getKind() == AltNode.ANcomment;
		j.m_is_file = a.getKind() == AltNode.ANfile;
		for (int i = 0; i < a.getChildCount(); i++) {
			j.add_child(fromAltNode(a.getChild(i)));
		}
		return j;
	}

	private AltNode toAltNode() {
		int kind = AltNode.ANassignment;
		if (m_is_comment) {
			kind = AltNode.ANcomment;
		} else if (m_is_file || (m_name.length() == 0 && size() > 0)) {
			kind = AltNode.ANfile;
		} else if (m_is_section || size() > 0) {
			kind = AltNode.ANsection;
		}
		AltNode a = new AltNode(m_name, m_data, kind);
		if (kind == AltNode.ANsection || kind == AltNode.ANfile) {
			for (int i = 0; i < size(); i++) {
				a.addChild(get_child(i).toAltNode());
			}
		}
		return a;
	}

	public String toStringDeep() {
		return AltNodePTF.toPTFString(toAltNode());
	}

	// --- the node itself ---

	public String get_name() { return m_name; }
	public void set_name(String name) { m_name = (name == null) ? "" : name; }
	public String get_data() { return m_data; }
	public void set_data(String data) { m_data = (data == null) ? "" : data; }
	public jptf_2 get_parent() { return m_parent; }
	public boolean is_section() { return m_is_section; }
	public void set_is_section(boolean b) { m_is_section = b; }
	public boolean is_comment() { return m_is_comment; }
	public boolean is_file() { return m_is_file; }
	public void set_is_file(boolean b) { m_is_file = b; }

	// --- children ---

	public int get_child_count() { return size(); }

	public jptf_2 get_child(int i) {
		return (i >= 0 && i < size()) ? (jptf_2) elementAt(i) : null;
	}

	public synchronized boolean add(Object o) {
		if (o instanceof jptf_2) {
			((jptf_2) o).m_parent = this;
		}
		return super.add(o);
	}

	public synchronized void addElement(Object o) {
		add(o);
	}

	public void add_child(jptf_2 child) {
		add(child);
	}

	public void add_child_data(String name, String data) {
		add_child(new jptf_2(this, name, data));
	}

	public void add_comment(String comment) {
		jptf_2 c = new jptf_2(this, "", comment);
		c.m_is_comment = true;
		add_child(c);
	}

	public void delete_children() {
		removeAllElements();
	}

	public void delete_ptf(jptf_2 child) {
		int ix = indexOfIdentity(child);
		if (ix >= 0) {
			removeElementAt(ix);
		}
	}

	private int indexOfIdentity(jptf_2 child) {
		for (int i = 0; i < size(); i++) {
			if (elementAt(i) == child) {
				return i;
			}
		}
		return -1;
	}

	// --- paths: "A/B data/C", each element the first child with that name (and data) ---

	public jptf_2 find_or_build_path(String path, boolean create) {
		jptf_2 node = this;
		for (String element : path.split("/")) {
			if (element.length() == 0) {
				continue;
			}
			int space = element.indexOf(' ');
			String name = (space < 0) ? element : element.substring(0, space);
			String data = (space < 0) ? null : element.substring(space + 1);
			jptf_2 found = null;
			for (int i = 0; i < node.size() && found == null; i++) {
				jptf_2 child = node.get_child(i);
				if (!child.m_is_comment && child.m_name.equals(name)
						&& (data == null || child.m_data.equals(data))) {
					found = child;
				}
			}
			if (found == null) {
				if (!create) {
					return null;
				}
				found = new jptf_2(node, name, data);
				found.m_is_section = true;
				node.add_child(found);
			}
			node = found;
		}
		return node;
	}

	public jptf_2 get_child_by_path(String path) {
		return find_or_build_path(path, false);
	}

	public jptf_2 get_section_by_path(String path) {
		jptf_2 n = find_or_build_path(path, false);
		return (n != null && n.is_section()) ? n : null;
	}

	public String get_data(String path) {
		jptf_2 n = find_or_build_path(path, false);
		return (n == null) ? "" : n.get_data();
	}

	public String get_data_by_path(String path) {
		return get_data(path);
	}

	public void set_data(String path, String value) {
		jptf_2 n = find_or_build_path(path, false);
		if (n == null) {
			n = find_or_build_path(path, true);
			n.m_is_section = false;
		}
		n.set_data(value);
	}

	public void set_data(String path, int value) {
		set_data(path, Integer.toString(value));
	}

	public void set_data(String path, boolean value) {
		set_data(path, value ? "1" : "0");
	}

	public int get_assignment_int(String name) {
		try {
			return Integer.parseInt(get_data(name).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// --- searching and merging ---

	public jptf_2 find_section_by_assignment(String name, String value) {
		Collection found = get_sections_with_assignment(name, value);
		return found.isEmpty() ? null : (jptf_2) found.iterator().next();
	}

	public Collection get_sections_with_assignment(String name, String value) {
		ArrayList result = new ArrayList();
		collectSections(name, value, result);
		return result;
	}

	private void collectSections(String name, String value, ArrayList result) {
		if (m_is_section || m_is_file || m_parent == null) {
			for (int i = 0; i < size(); i++) {
				jptf_2 child = get_child(i);
				if (!child.m_is_section && !child.m_is_comment && child.m_name.equals(name)
						&& (value == null || child.m_data.equals(value))) {
					result.add(this);
					break;
				}
			}
		}
		for (int i = 0; i < size(); i++) {
			jptf_2 child = get_child(i);
			if (child.m_is_section) {
				child.collectSections(name, value, result);
			}
		}
	}

	public void merge_ptf(jptf_2 other) {
		for (int i = 0; i < other.size(); i++) {
			jptf_2 child = other.get_child(i);
			if (child.m_is_comment) {
				add_comment(child.m_data);
			} else if (child.m_is_section) {
				find_or_build_path(child.m_name + " " + child.m_data, true).merge_ptf(child);
			} else {
				set_data(child.m_name, child.m_data);
			}
		}
	}
}
