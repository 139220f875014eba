/*
 * Wraps a PORT editor node, mirroring its name, width, width expression, direction, role, sharing
 * flag and VHDL record fields in Java fields. Each setter assigns its field and then calls
 * setPublics, which passes every field through getSetPublics with true to sync it with the node.
 * The sort number is not stored in the node; it comes from a static counter in order of
 * construction. equals compares role, width, width expression, direction and sharing, so two ports
 * with different names can be equal.
 */
package talsaVik;

import com.torrazo.sopceditor.doc.EditorNode;
import com.torrazo.utilities.altNode.AltNode;

import misc.NamedObject;

public class CBPort extends EditorNode implements NamedObject
{
	/**
	 * Shared by every CBPort; the first port built gets 1, the next 2, and so on.
	 */
	private static int nextSortNumber = 1;
	private int sortNumber;
	public String extra;
	public CBPort(AltNode node,AltNode entire)
	{
		super(node,entire);
		if (! getKey().equals("PORT"))
			throw new Error("This is not a port.");
		// This constructor and the no-argument one draw from the counter.
		this.sortNumber = nextSortNumber++;
	}
	public static final String INPUT  = "input";
	public static final String OUTPUT = "output";
	public static final String BIDIR  = "inout";
	/**
	 * Index 0, input, is the default direction for new ports; the array also goes to getSetString
	 * as the allowed direction values.
	 */
	public static final String[] DIRECTIONS = { CBPort.INPUT, CBPort.OUTPUT, CBPort.BIDIR };
	private String name;
	private int width;
	private String widthExpression;
	private String direction;
	private String role;
	private String recordName;
	private String recordType;
	private boolean isShared;
	/**
	 * Construct a NEW PORT.
	 */
	public CBPort()
	{
		super("PORT","",2);
		this.name = "new_signal";
		this.width = 1;
		this.widthExpression = "";
		this.direction = CBPort.DIRECTIONS[0];
		this.role = "unknown";
		// setPublics runs last so the defaults above are already in place when every field goes
		// through getSetPublics.
		this.sortNumber = nextSortNumber++;
		this.isShared = false;
		setPublics();
	}
	/**
	 * Unlike the other two constructors, takes no sort number, so getSortNumber returns 0 unless
	 * setSortNumber is called.
	 */
	public CBPort(AltNode node) 
	{
		super(node);
	}
	/**
	 * Compare a port with another port by role, width, width expression,
	 * direction and sharing.
	 */
	public boolean equals(Object o)
	{
		if (! (o instanceof CBPort)) return false;
		CBPort p1 = this;
		CBPort p2 = (CBPort)o;
		String r1 = p1.getRole();
		String r2 = p2.getRole();
		int w1 = p1.getWidth();
		int w2 = p2.getWidth();
		String e1 = p1.getWidthExpression();
		String e2 = p2.getWidthExpression();
		String d1 = p1.getDirection();
		String d2 = p2.getDirection();
		boolean shared1 = p1.getIsShared(); 
		boolean shared2 = p2.getIsShared(); 
		if (! r1.equals(r2)) return false;
		if (w1 != w2) return false;
		if (! e1.equals(e2)) return false;
		if (! d1.equals(d2)) return false;
		if (shared1 != shared2) return false;
		return true;
	}
	public void setPublics()
	{ 
		getSetPublics(true);
	}
	protected void  getSetPublics(boolean getSet)
	{
		// The name uses the key "./" while the role is kept under "type"; sortNumber and extra are
		// not among these values.
		name = getSetString			("./",name,getSet);
		width = getSetInt				("width",width,getSet);
		widthExpression = getSetString	("width_expression",widthExpression,getSet);		
		direction = getSetString		("direction",direction,getSet,DIRECTIONS);
		role = getSetString				("type",role,getSet);
		isShared = getSetBoolean				("is_shared",isShared,getSet);
		recordName = getSetString		("vhdl_record_name",recordName,getSet);
		recordType = getSetString		("vhdl_record_type",recordType,getSet);
	}
	public String getDirection()
	{
		return direction;
	}
	public void setDirection(String newDirection)
	{
		direction = newDirection;
		setPublics();
	}
	public String getNOName() { return getPortName(); }
	public String getPortName()
	{
		return name;
	}
	public void setPortName(String newName)
	{
		name = newName;
		setPublics();
	}
	public String getRole()
	{
		return role;
	}
	public void setRole(String newRole)
	{
		role = newRole;
		setPublics();
	}
	public int getWidth()
	{
		return width;
	}
	public void setWidth(int newWidth)
	{
		width = newWidth;
		setPublics();
	}
	public String getWidthExpression()
	{
		return widthExpression;
	}
	public void setWidthExpression(String newWidthExpression)
	{
		widthExpression = newWidthExpression;
		setPublics();
	}
	public boolean getIsShared()
	{
		return isShared;
	}
	public void setIsShared(boolean newIsShared)
	{
		isShared = newIsShared;
		setPublics();
	}
	public String getRecordName()
	{
		return recordName;
	}
	public void setRecordName(String newRecordName)
	{
		recordName = newRecordName;
		setPublics();
	}
	public String getRecordType()
	{
		return recordType;
	}
	public void setRecordType(String newRecordType)
	{
		recordType = newRecordType;
		setPublics();
	}
	public int getSortNumber()
	{
		return sortNumber;
	}
	/**
	 * No setPublics call, since the sort number is not one of the values getSetPublics handles.
	 */
	public void setSortNumber(int newSortNumber)
	{
		sortNumber = newSortNumber;
	}
}
