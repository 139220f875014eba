/*
 * Extends jptf_2 tree nodes with identity equality, deep copy and merge from any jptf_2 tree, and
 * a cursor-based builder. currentSerialNode starts at the node itself; beginSection adds a child
 * section and moves the cursor into it, endSection moves it back to the parent, and the append
 * methods add to whichever node the cursor holds. beginSection and endSection calls on one object
 * must be balanced for appends to land in the intended section.
 */
package misc;

import jptf.jptf_2;

public class Jptfesque extends jptf_2 {

	/**
	 * Each instance has its own cursor, so a section returned by beginSection starts with a cursor
	 * at itself, while the builder's cursor stays on the object the calls were made on.
	 */
	private Jptfesque currentSerialNode = this;

	public Jptfesque() {}
	public Jptfesque(jptf_2 copyme) {
		this(copyme, true);
	}
	public Jptfesque(jptf_2 copyme, boolean is_root) {
		super(copyme, is_root);
	}
	public Jptfesque(jptf_2 parent, String name, String data) {
		super(parent, name, data);
	}

	/**
	 * Identity only: two nodes with the same name, data and children are unequal.
	 */
	@Override
	public boolean equals(Object other) {
		return (this == other);
	}

	@Override
	public void add_comment(String comment) {
		Jptfesque c = new Jptfesque(this, "", comment);
		c.					m_is_comment = true;
		c.m_is_section = false;
		c.m_is_file = false;
		add_child(c);
	}

	// copies the source node into the target Jptfesque node
	static public void copy(jptf_2 source, Jptfesque target) {
		target.set_is_section(source.is_section());
		target.set_is_file(source.is_file());
		target.				m_is_comment = source.is_comment();
		target.set_name(source.get_name());
		target.set_data(source.get_data());

		for (int i = 0; i < source.get_child_count(); i++) {
			jptf_2 objChild = source.get_child(i);
			if (objChild.is_section()) {
				Jptfesque newnode = copy(objChild);
				target.add_child(newnode); // append child
			} else if (!objChild.is_comment()) {
				Jptfesque newnode = new Jptfesque(target, objChild.get_name(), objChild.get_data());
				newnode.set_is_section(false);
				target.addElement(newnode);
			} else {
				target.add_comment(objChild.get_data());
			}
		}
	}


	// merges the source node into the target Jptfesque node
	static public void merge(jptf_2 source, Jptfesque target) {
		target.set_is_section(source.is_section());
		target.set_is_file(source.is_file());
		target.				m_is_comment = source.is_comment();
		target.set_name(source.get_name());
		target.set_data(source.get_data());

		for (int i = 0; i < source.get_child_count(); i++) {
			jptf_2 objChild = source.get_child(i);
			if (objChild.is_section()) {
				String name = objChild.get_name();
				String data = objChild.get_data();
				String path = name + " " + data;
				Jptfesque newnode = new Jptfesque(target.find_or_build_path(path, true), true);
				merge(objChild, newnode);
			} else if (!objChild.is_comment()) {
				String name = objChild.get_name();
				String data = objChild.get_data();
				// Assignments are located by name alone, and their data is then set on the
				// resulting node.
				Jptfesque newnode = new Jptfesque(target.find_or_build_path(name, true), true);
				newnode.set_is_section(false);
				newnode.set_data(data);
			} else {
				target.add_comment(objChild.get_data());
			}
		}
	}
	
	/**
	 * Builds a new root node and deep-copies the source into it.
	 */
	static public Jptfesque copy(jptf_2 copyme) {
		Jptfesque body = new Jptfesque();
		Jptfesque.copy(copyme, body);
		return body;
	}

	public Jptfesque copy() {
		return Jptfesque.copy(this);
	}

	public Jptfesque beginSection(String name, String data) {
		Jptfesque newsect = new Jptfesque();
		newsect.set_is_section(true);
		newsect.set_name(name);
		newsect.set_data(data);
		currentSerialNode.add_child(newsect);
		currentSerialNode = newsect;
		return currentSerialNode;
	}
	public Jptfesque beginSection(String name) {
		return beginSection(name, "");
	}
	public Jptfesque endSection() {
		// The cast needs the parent to be a Jptfesque. Calling this more times than beginSection
		// leaves the cursor null before the Error is thrown, so later appends on this object fail
		// as well.
		currentSerialNode = (Jptfesque)currentSerialNode.get_parent();
		if (currentSerialNode == null) {
			throw new Error("this.currentSerialNode == null");
		}
		return currentSerialNode;
	}
	public Jptfesque appendAssignment(String name, String data) {
		Jptfesque newassign = new Jptfesque();
		newassign.set_is_section(false);
		newassign.set_name(name);
		newassign.set_data(data);
		currentSerialNode.add_child(newassign);
		return newassign;
	}
	/**
	 * The comment gets an empty name and goes under the current cursor node, the same as an
	 * assignment.
	 */
	public Jptfesque appendComment(String comment) {
		Jptfesque newcomment = new Jptfesque();
		newcomment.set_name("");
		newcomment.set_data(comment);
		newcomment.m_is_comment = true;
		currentSerialNode.add_child(newcomment);
		return newcomment;
	}
	public void appendChild(jptf_2 child) {
		currentSerialNode.add_child(child);
	}


}
