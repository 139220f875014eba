/*
 * Wraps an HDL_PARAMETER editor node, storing name, type, default value, editable flag and tooltip
 * as child values. The node's own value holds a boring-string form of the name, which
 * setParameterName rederives on every rename so the two stay in step. Two parameters are equal
 * when name, type and default value match.
 */
package talsaVik;

import com.torrazo.sopceditor.doc.EditorNode;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.altNode.AltNode;

import misc.NamedObject;

public class CBParameter extends EditorNode implements NamedObject
{
	/**
	 * Rejects any node whose key is not HDL_PARAMETER by throwing Error; the one-argument
	 * constructor below does no such check.
	 */
	public CBParameter(AltNode f_node, AltNode document)
	{
		super(f_node, document);
		if (! getKey().equals("HDL_PARAMETER"))
			throw new Error("This is not a parameter.");

	}
	/**
	 * Construct a NEW parameter.
	 */
	public CBParameter()
	{
		// setParameterName runs first and already derives the boring name; the last line then sets
		// it to "_parameter" directly.
		super("HDL_PARAMETER","",2);
		this.setParameterName("_parameter");
		this.setType("_type");
		this.setDefaultValue("_value");
		this.setEditable(true);
		this.setTooltip("");
		this.setBoringParameterName("_parameter");
	}
	public CBParameter(AltNode node) 
	{
		super(node);
	}
	/**
	 * Compare a parameter with another parameter by name, type and default value.
	 */
	public boolean equals(Object o)
	{
		// A null or non-parameter argument fails the instanceof test and returns false.
		if (! (o instanceof CBParameter)) return false;
		CBParameter p1 = this;
		CBParameter p2 = (CBParameter)o;
		if (! p1.getParameterName().equals(p2.getParameterName()))
			return false;
		if (! p1.getType().equals(p2.getType()))
			return false;
		if (! p1.getDefaultValue().equals(p2.getDefaultValue()))
			return false;
		return true;
	}
	public String getDefaultValue()
	{
		return this.getValue("default_value");
	}
	public void setDefaultValue(String newValue)
	{
		setValue("default_value",newValue);
	}
	public boolean getEditable()
	{
		return this.getValueBoolean("editable");
	}
	public void setEditable(boolean flag)
	{
		this.setValue("editable",flag);
	}
	public String getParameterName()
	{
		return this.getValue("parameter_name");
	}
	public String getNOName() { return getParameterName(); }
	/**
	 * Get the parameter name, unix'd.
	 * @return The unix'd name
	 */
	public String getBoringParameterName()
	{ return getValue(); }
	/**
	 * Writes the node's own value, which getBoringParameterName reads back.
	 */
	private void setBoringParameterName(String s)
	{ setValue(s); }

	public void setParameterName(String newName)
	{
		this.setValue("parameter_name", newName);
		this.setBoringParameterName(AltString.boringString((this.getParameterName()),true));
	}
	public void setType(String newType)
	{
		this.setValue("type",newType);
	}
	/**
	 * Returns an empty string when no type is stored, whereas the other getters use the
	 * one-argument getValue.
	 */
	public String getType()
	{ return getValue("type",""); }
	public String getTooltip()
	{
		return this.getValue("tooltip");
	}
	public void setTooltip(String newTooltip)
	{
		this.setValue("tooltip",newTooltip);
	}
}
