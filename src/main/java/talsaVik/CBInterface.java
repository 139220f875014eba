/*
 * Wraps an editor node as one component interface: the node's key (such as MASTER or SLAVE) and
 * its Bus_Type value together make the bus type string, the node's value is the interface name,
 * and the PORT_WIRING section holds the ports. Role lookups resolve a CBInterfaceKind from the bus
 * type and match each kind port's role or roleN against the roles stored on the ports. A global
 * flag overrides the bus type, so a global interface reports "global_signals" and ignores
 * setBusType. Settings move to and from a COMPONENT_BUILDER section named after the kind's TLA.
 */
package talsaVik;

import com.torrazo.sopceditor.doc.EditorNode;
import com.torrazo.utilities.altNode.AltNode;

import java.util.Vector;

import misc.NamedObject;

/**
 * The interface of a single component; holds its ports
 * and relates them to CBInterfaceKind.
 */
public class CBInterface extends EditorNode implements NamedObject {
	/**
	 * Held only in this object, not in the node; every constructor except the three-argument one
	 * leaves it false.
	 */
	private boolean isGlobalInterface = false;
	private static String addressGroupPath = "SYSTEM_BUILDER_INFO/Address_Group";

	public CBInterface(AltNode node) {
		super(node);
		// Only nodes keyed MASTER, SLAVE or MODULE_DEFAULTS are accepted; any other key raises an
		// Error.
		if (!getKey().equals("MASTER") && !getKey().equals("SLAVE") && !getKey().equals("MODULE_DEFAULTS")) {
			throw new Error("This is not an interface.");
		}
	}
	
	public CBInterface() {
		// Through setBusType's split, the default gives the node key SLAVE and a Bus_Type of
		// "avalon".
		setInterfaceName("an_interface");
		setBusType("avalon slave");
	}

	public CBInterface(AltNode parent, AltNode attrs) {
		super(parent, attrs);
	}

	public CBInterface(AltNode parent, AltNode attrs, boolean isGlobal) {
		super(parent, attrs);
		isGlobalInterface = isGlobal;
		// Because the flag is set first, setBusType returns at once and writes no key or Bus_Type;
		// getBusType still reports "global_signals" from the flag.
		if (isGlobal) {
			setInterfaceName("global_signals");
			setBusType("global_signals");
		}
	}

	public void setIsGlobalInterface(boolean v) {
		isGlobalInterface = v;
	}

	public boolean isGlobalInterface() {
		return isGlobalInterface;
	}

	public CBPort addPort(final CBPort port) {
		getPortContainer().addChild(port);
		return port;
	}

	public CBPort addPort() {
		CBPort port = new CBPort();
		addPort(port);
		return port;
	}

	public void removePort(CBPort port) {
		AltNode portContainer = getPortContainer();
		// A null result means the port was not a child of this interface, which is treated as a
		// program error.
		if (portContainer.removeChild(port) == null) {
			throw new Error("removePort: wasnt part of the interface");
		}
	}
 
	public AltNode getPortContainer() {	
		return getSection("PORT_WIRING");
	}

	/** 
	 * get an array of ports
 	 */
	public CBPort[] getPorts() {
		Vector retVal = new Vector();
		AltNode portContainer = getPortContainer();
		if (portContainer != null) {
			int childCount = portContainer.getChildCount();
			for (int i = 0; i < childCount; ++i) {
				AltNode child = portContainer.getChild(i);
				if (child.getKey().equals("PORT")) {
					// A PORT child that is not already a CBPort gets a new CBPort wrapper on each
					// call.
					if (!(child instanceof CBPort)) {
						child = new CBPort(portContainer, child);
					}
					retVal.addElement(child);
				}
			}
		}
		return (CBPort[])retVal.toArray(new CBPort[]{});
	}
	
	/** 
	 * Find the ports which match a CBInterfaceKindPort instance
 	 */
	public CBPort[] getPortsByKind(CBInterfaceKindPort e) {
		CBPort[] ports = getPorts();
		Vector retVal = new Vector();
		final String role = e.getRole();
		final String roleN = e.getRoleN();
		for (int cnt = 0; cnt<ports.length; ++cnt) {
			CBPort aPort = ports[cnt];
			// A port matches on either the kind port's role or its roleN, and the ports keep their
			// container order.
			if (aPort.getRole().equals(role)) {
				retVal.addElement(aPort);
			} else if (aPort.getRole().equals(roleN)) {
				retVal.addElement(aPort);
			}
		}
		return (CBPort[])retVal.toArray(new CBPort[]{});
	}
	
	/** 
	 * Find the ports which match a bus role instance
 	 */
	public CBPort[] getPortsByRole(String portRole) {
		CBInterfaceKind busKind = this.getBusKindInstance();
		CBInterfaceKindPort[] kindPorts = busKind.getPorts();
		int kpCount = kindPorts.length;
		// Only the first kind port that accepts portRole is used; if none does, the result is
		// empty.
		for (int i=0; i<kpCount; ++i) {
			CBInterfaceKindPort kindPort = kindPorts[i];
			if (kindPort.matchesRole(portRole)) {
				return getPortsByKind(kindPort);
			}
		}
		return new CBPort[]{};
	}
	
	public boolean hasPortRole(String portRole, CBInterface other) {
		boolean retVal = this.getPortsByRole(portRole).length >= 1;
		// The other interface is checked only when this one has no port with the role.
		if (!retVal && (other != null)) { //also check the other interface
			retVal = other.hasPortRole(portRole);
		}
        return retVal;
	}

	public boolean hasPortRole(String portRole) {
		return hasPortRole(portRole, null);
	}

	/** 
	 * Find the first port which match a bus role
 	 */
	public CBPort get1PortByRole(String portRole) {
		CBPort retVal = null;
		CBPort[] ports = getPortsByRole(portRole);
		if (ports.length >= 1) {
			retVal = ports[0];
		}
		return retVal;            
	}


	public CBPort getPort(String portName) {
		CBPort retVal = null;
		CBPort ports[] = getPorts();
		for (int i = 0; i<ports.length; ++i) {
			CBPort port = ports[i];
			if (port.getNOName().equals(portName)) {
				retVal = port;
				break;
			}
		}
		return retVal;
	}

	public void copySettingsTo(AltNode new_parent) {
		//copy a section
		AltNode settings = getSection(getSettingsSectionName());
		// Nothing is copied when this interface has no settings section.
		if(settings!=null) {
			EditorNode.merge(settings, new_parent);
		}
	}   
	/* copy the settings parameters into this section */
	public void copySettingsFrom(AltNode new_parent) {
		//copy a section
		AltNode settings = getSection(getSettingsSectionName());
		EditorNode.merge(new_parent, settings);
	}   
    
    private String getSettingsSectionName() {
    	CBInterfaceKind busKind = this.getBusKindInstance();
		String name = busKind.getTLA();
		String topName = name.toUpperCase();
		// For example, a kind whose TLA is "avs" gives "COMPONENT_BUILDER/AVS_SETTINGS".
		return "COMPONENT_BUILDER/"+topName+"_SETTINGS";
	}
	
/*-----------------------------------------*
 *	Following are some CBD properties      *
 *-----------------------------------------*/

	public String getBusType() {
		if (isGlobalInterface()) {
			return "global_signals";
		}
		final String busKind = getValue("SYSTEM_BUILDER_INFO/Bus_Type");
		final String key = getKey();
		// This is the inverse of setBusType: Bus_Type "avalon" with key SLAVE gives "avalon
		// slave".
		return busKind+ " " +key.toLowerCase(); //set to lower case
	}   

	public void setBusType(String t) {
		if (isGlobalInterface()) {
			return;
		}
		// The type must be exactly two space-separated words; "avalon master" sets key MASTER and
		// Bus_Type "avalon", and any other word count raises an Error.
		final String[] terms = t.split(" ");
		if (terms.length != 2) {
			throw new Error("program error: unexpected bus type:"+t);
		} 
		final String busKind = terms[0];
		final String key = terms[1].toUpperCase();
		setKey(key);
		setValue("SYSTEM_BUILDER_INFO/Bus_Type", busKind);
	}

	public int getAddressGroup() {
		return getValueInt(addressGroupPath);
	}  

	public void setAddressGroup(final int addressGroup) {
		setValue(addressGroupPath, addressGroup);
	}  

	public CBInterfaceKind getBusKindInstance() {
		return CBInterfaceKind.fromName(this.getBusType());
	}  
	
    public String getNOName() {
    	return getInterfaceName();
    }

    public String getInterfaceName() {
		return getValue();
    }

    public void setInterfaceName(String name) {
    	//remove weird characters typically of importer
    	name = name.replaceAll("[^a-zA-Z0-9_]","");
    	setValue(name);
    }

    public void setNameAndType(String name, String type) {
    	setInterfaceName(name);
    	setBusType(type);
    }

	
}
