package com.torrazo.sopceditor.doc;

import com.torrazo.utilities.altNode.AltNode;

import jptf.jptf_2;

import misc.Misc;

/** EditorNode is an <tt>AltNode</tt> with helpers to get or set data at paths below it.
	Descendants bind their public values to such paths by overriding <tt>getSetPublics</tt>.
	Node kinds used here: 1 assignment, 2 section, 3 comment, 4 file.
*/
public class EditorNode extends AltNode {

	public EditorNode(AltNode original) {
		super(original);
		getPublics();
	}

	public EditorNode() {
		super();
		getPublics();
	}

	public EditorNode(String new_key, String new_value, int new_kind) {
		super(new_key, new_value, new_kind);
		getPublics();
	}

	/** This creates a node with the key, value, kind and children of the original and,
		if a parent is given, puts it in the original's place there.
		@param parent The node that will receive the new child and drop the old one.
		@param original The node that the new one will be patterned after.
	*/
	public EditorNode(AltNode parent, AltNode original) {
		// Children are moved over by reference, not copied.
		this(original.getKey(), original.getValue(), original.getKind());
		for (int i = 0; i < original.getChildCount(); ++i) {
			addChild(original.getChild(i));
		}
		// replace original in the parent, if it has one.
		if (parent != null) {
			// The new node takes the original's index, so sibling order in the parent is kept.
			int	child_index = parent.getChildIndex(original);
			if (child_index < 0) {
				throw new Error("tried to replace nonchild CBNode");
			}
			parent.removeChild(original);
			parent.addChild(this,child_index);
		}

		getPublics();
	}
	
	/**	Get, or in set mode set, the string at path. A trailing "/" makes the node a section,
		otherwise it becomes an assignment. A trailing ".." addresses the key instead of the value.
		In set mode a missing node is created.
	 	@return The found or set string, "" if there is none.
	 */
	protected String getSetString(String path, String set_value, boolean is_set_mode) {
	AltNode	n;
	String	result = null;
	boolean	is_section = false;
	boolean	use_key = false;

		if (path.endsWith("/")) {
			is_section = true;
			// Strip the section marker first, so "a/.." followed by "/" is still recognised as a
			// key access.
			path = path.substring(0,path.length()-1);
		}
		if (path == null) { path = ""; }
		if (path.equals("."))   { path = ""; }
		if (path.endsWith("..")) {
			path = path.substring(0,path.length()-2);
			use_key = true;
		}
		if (path.endsWith("/")) {
			path = path.substring(0,path.length()-1);
		}
		// An empty path addresses this node itself.
		n = getChild(path);
		if (n == null && is_set_mode) {
			// In set mode a missing node is created empty before the value or key is set.
			n = setValue(path, "");
		}
		if (is_set_mode) {
			if (use_key) {
				n.setKey(set_value);
			} else {
				n.setValue(set_value);
			}
		}
		if (n != null) {
			// Every access, reads too, resets the found node's kind to section or assignment
			// depending on the trailing slash.
			n.setKind(is_section ? 2 : 1);
			if (use_key) {
				result = n.getKey();
			} else {
				result = n.getValue();
			}
		}
		if (result == null) {
			result = "";
		}
		return result;
	}
			
		protected String getSetString(String path, String set_value, boolean is_set_mode, String[] pickoneoflist) {
		String	current; String v;
			current = getSetString(path, "", false);
			// A stored value outside the list is first reset to the first entry, even when only
			// reading; a missing or empty one is only created in set mode.
			if (!isStringOneOf(current,pickoneoflist)) {
				boolean is_stored = (current.length() > 0);
		current =				pickoneoflist[0];
				getSetString(path, current, is_set_mode || is_stored);
			}
			if (is_set_mode) {
				// In set mode a value outside the list is refused and the current value is kept;
				// for example with list {"a","b"}, setting "c" leaves "a".
				if (!isStringOneOf(set_value,pickoneoflist)) {
		v =						current;
				} else {
		v =						set_value;
				}
			} else {
		v =					set_value;
			}
		return getSetString(path, v, is_set_mode);
		}

		protected int getSetInt(String path, int set_value, boolean is_set_mode) {
		return Misc.toInt(getSetString(path, Integer.toString(set_value), is_set_mode));
	}

	protected boolean getSetBoolean(String path, boolean set_value, boolean is_set_mode) {
	String	s = getSetString(path, (set_value ? "1" : "0"), is_set_mode);
		// An empty or missing value reads as false; any other value except "0" reads as true.
		return	!(s.equals("") || s.equals("0"));
	}
	
	/**	Write the public values into the node.
	 */
	public void setPublics() {
		getSetPublics(true);
	}
	
	/**	Read the public values from the node.
	 */
	public void getPublics() {
		getSetPublics(false);
	}
	
	/**	Descendants override this to get or set their public values.
	 */
	protected void getSetPublics(boolean is_set_mode) {
	}

	private static boolean isStringOneOf(String sample, String[] pickoneoflist) {
	int	i,l;
		if (sample != null) {
			l =					pickoneoflist.length;
			for (i = 0; i<l; ++i) {
				if (sample.equals(pickoneoflist[i])) {
					return true;
				}
			}
		}
		return false;
	}

	/** merge copies kind, key and value of source_node into target_node and then merges its
		children: sections recursively, assignments by value, anything else as a comment.
	*/
	public static void merge(AltNode source_node, AltNode target_node)
	{
	int			ix;
	int			kind;
	String		key;
	String		value;
	AltNode	child_node;
		target_node.setKind(source_node.getKind());
		target_node.setKey(source_node.getKey());
		target_node.setValue(source_node.getValue());
		
		for (	ix = 0;
				ix < source_node.getChildCount();
				++ix )
		{
			child_node = source_node.getChild(ix);
			kind = child_node.getKind();
			key = child_node.getKey();
			value = child_node.getValue();
			if (kind == 2) {
				// Child sections are matched in the target by the "key value" name, so they are
				// merged and not appended.
				merge(child_node,target_node.getSection(key + " " + value));
			} else
			if (kind == 1) {
					target_node.setValue(key,value);
			} else {
				// Comments are always appended, so merging twice duplicates them.
				new AltNode.Builder(target_node).addComment(value);
			}
		}
	}

	/** Transform an <tt>AltNode</tt> to a <tt>jptf_2</tt>. Comments are dropped.
	*/
	public static jptf_2 convert(AltNode a) {
		int kind;
		String key, value;
		int c;
		int ix;
		jptf_2 j;

		j = new jptf_2();
		kind = a.getKind();
		key = a.getKey();
		value = a.getValue();
		c = a.getChildCount();
		j.set_name(key);
		j.set_data(value);
		switch (kind)
		{
		case 1:
			break;
		case 2:
		// File nodes become sections, and their children are converted too.
		case 4:
			j.set_is_section(true);
			for (ix = 0; ix < c; ++ix) {
				jptf_2 child = convert(a.getChild(ix));

				if (child != null) {
					j.add_child(child);
				}
			}
			break;
		case 3:
			// Comments give null, which the parent loop skips.
			j = null;
			break;

		default:
			throw new Error("This conversion routine is only"
					+ " scaffolding. It does not and should not handle anything"
					+ " but sections and assignments. Stop it.");
		}
		return j;
	}

	/** Transform a <tt>jptf_2</tt> to an <tt>AltNode</tt>.
	*/
	public static AltNode convert(jptf_2 j) {
		int kind;
		String key, value;
		int c;
		int ix;
	AltNode a = new AltNode();

		kind = 1;
		if (j.is_section()) {
			kind = 2;
		} else if (j.is_comment()) {
			kind = 3;
		} else if (j.is_file()) {
			// File nodes are recognised here but fall to the default case and throw.
			kind = 4;
		}
		key = j.get_name();
		value = j.get_data();
		c = j.get_child_count();
		a.setKind(kind);
		a.setKey(key);
		a.setValue(value);
		switch (kind)
		{
		case 1:
			break;
		case 2:
			for (ix = 0; ix < c; ++ix) {
				a.addChild(convert(j.get_child(ix)));
			}
			break;
		case 3:
			break;

		default:
			throw new Error("This conversion routine is only"
					+ " scaffolding. It does not and should not handle anything"
					+ " but sections and assignments. Stop it.");
		}
		return a;
	}

}
