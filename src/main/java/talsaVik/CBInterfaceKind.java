package talsaVik;

import com.torrazo.utilities.AltConsole;
import com.torrazo.utilities.altNode.AltNode;
import com.torrazo.utilities.altNode.AltNodeException;
import com.torrazo.utilities.altNode.AltNodePTF;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

import misc.FileResources;
import misc.Misc;

/**
 *	Class to hold info on available types of bus interfaces.<br>
 *
 *	A CBInterfaceKind describes a 'kind' of bus interface. The 'kind'
 *	describes the types of ports that are required to have a valid module,
 *	and what's required for those ports.<br>
 *
 *	Example: A 'Slave with byte and word select' bus type requires:<br>
 *	<table border=0 cellspacing=3>
 *	<tr><td><tt>1</tt></td><td>the 'address' port.</td></tr>
 *	<tr><td><tt>1</tt></td><td>the 'clk' port.</td></tr>
 *	<tr><td><tt>1</tt></td><td>the 'read' port.</td></tr>
 *	<tr><td><tt>1</tt></td><td>the 'write' port.</td></tr>
 *	<tr><td><tt>1</tt></td><td>the 'chipselect' port.</td></tr>
 *	<tr><td><tt>1</tt></td><td>the 'writedata' port, with a width of 32 bits.</td></tr>
 *	<tr><td><tt>1</tt></td><td>the 'readdata' port, with a width of 32 bits.</td></tr>
 *	<tr><td><tt>1</tt></td><td>the 'reset' port.</td></tr>
 *	</table><br>
 *	Additionally, you can have:<br>
 *	<table border=0 cellspacing=3>
 *	<tr><td><tt>1</tt></td><td>the 'byteenable' port, with a width of 4 bits.</td></tr>
 *	<tr><td><tt>1</tt></td><td>non-reserved 'in' ports.</td></tr>
 *	<tr><td><tt>1</tt></td><td>non-reserved 'out' ports.</td></tr>
 *	</table><br>
 *
 *	A CBInterfaceKind consists of CBInterfaceKindPorts.<br>
 *
 *
 * @see	CBInterfaceKindPort
 **/



public class CBInterfaceKind {

  /**
   * Interface error message, when the CBBusInterface has no signals.
   */
  public static final String errorNoSignals = "Interface has no signals.";


  private String name;   // The name of this bus interface kind.
  private String tla;    // The three-letter-acronym such as REG AVL etc.

  private Vector ports;  // The CBInterfaceKindPorts.

  private HashMap rolesMap;     // Cache of role lists, keyed by direction and width.

  /**
   * The default port role, named "export".
   */
  public static final String DEFAULT_PORT_ROLE = "export";


  // List of all kinds.
  private static CBInterfaceKind[] kinds = null;


  // The global signals interface.
  private static CBInterfaceKind globalKind = null;


  /**
   * Construct a new CBInterfaceKind.<br>
   *
   * Typically, the Constructor is called once per CBInterfaceKind. Bus types
   * can be customized by calling 'addPort1out', etc.
   *
   **/

  public CBInterfaceKind(){
    name = "";
    tla = "";
    ports = new Vector();
    rolesMap = new HashMap();
  }


  /**
   * Update generated-file information to give more information than is possible without
   * knowing a bit more at runtime. This method only adds information in the SYSTEM_BUILDER_INFO
   * section of the module xml file.
   * @param 	doc
   *  		The document associated with this interface.
   * @param	thisInterface
   *			The "current" interface.
   */

  public void finalize(TalsaVik doc, CBInterface thisInterface){
    AltNode sys = getSystemBuilderInfo(thisInterface);

    // Delete a table.
    sys.removeChild("Register_Outgoing_Signals");

    // Has_Clock is true when the interface has at least one port with role "clk".
    sys.setValue("Has_Clock", thisInterface.getPortsByRole("clk").length > 0);
  }


  /**
   * Apply type-specific validation of the interconnect between the specified master
   * and slave interfaces.
   *
   * @param master
   *	The master-port interface
   * @param slave
   * 	The slave-port interface
   * @return
   *	An array of strings representing error messages. Zero-length array ==> no problems.
   */

  public String[] validateInterface(CBInterface master, CBInterface slave){

    // The base version always returns one message, never an empty array.
    return new String[]{ "No bus interface validation performed." };

  }






  public final void setName(String name){ this.name = name; }
  public final void setTLA(String tla){ this.tla = tla; }
  public final String getName(){ return name; }
  public final String getTLA(){ return tla; }


  /**
   * Keeps ports in ascending order of role by String.compareTo, which is case-sensitive. The new
   * port goes before the first port whose role is equal or greater, so it comes ahead of ports
   * with the same role. Example: adding "clk" to [address, read] gives [address, clk, read].
   */
  public final CBInterfaceKindPort addPort(CBInterfaceKindPort port){
    int where;

    // Add the port in sorted order, according to its role.
    for (where=0; where < ports.size(); where++){
      String s1 = port.getRole();
      String s2 = ((CBInterfaceKindPort) ports.elementAt(where)).getRole();
      if ( s1.compareTo(s2) <= 0 ) break;
    }

    ports.insertElementAt(port, where);

    return port;
  }


  /**
   * Removes only the first port, in sorted order, that matches the role. Returns false when none
   * matches.
   */
  public final boolean removePortByRole(String role){
    CBInterfaceKindPort p = getPortByRole(role);

    return ports.remove(p);
  }


    /**
   * Tell if an interface kind with the testTLA exists. Note that fromTLA returns
   * the default kind if the passed tla doesn't match, so the tla of the result
   * is compared with the passed one.
   *
   **/

  public static final boolean kindTlaExists(String testTLA){
    boolean found;
    CBInterfaceKind testK;

    testK = fromTLA(testTLA);

    if( testK.getTLA().equals(testTLA) ){
      found = true;
    }else{
      found = false;
    }

    return found;
  }

  /**
   * Returns <tt>true</tt> if this bus type has a port with the specified role.<br>
   * The port role can have an 'n' suffix appended to it.
   */

  public final boolean hasPortOfRole(String role){
    CBInterfaceKindPort port;

    for (int i = 0; i < ports.size(); i++){
      port = (CBInterfaceKindPort) ports.get(i);
      if (port.matchesRole(role)) return true;
    }

    return false;
  }


  /**
   * Guesses a role from the port name, for ports whose direction and width fit. A role matches
   * only as whole underscore-separated pieces: with role "read", "cpu_read_n" matches but
   * "readdata" does not. Falls back to "export" when nothing matches.
   */
  public static final String guessPortRole(CBInterfaceKind kind, String portName, String portDirection, int portWidth){

    // Roles are sorted from longest to shortest, so that a longer role is
    // matched before a shorter role contained in it.

    Comparator spLengthComparator = new Comparator() {

      /**
       * Compare two objects of which each is a String by length, longest first.
       * @param object1
       *		An object, which is guaranteed to be a String.
       * @param object2
       *		An object, which is guaranteed to be a String.
       * @return
       * 		The length of object2 minus the length of object1.
       */

      public int compare(Object object1, Object object2){
        String s1, s2;

        s1 = (String) object1;
        s2 = (String) object2;

        return s2.length() - s1.length();
      }
    };


    String roleMatch = "export";
    String portNameLc = portName.toLowerCase();

    String allRoles = kind.getMatchingRoles(portDirection, portWidth);
    String[] allRolesArray = allRoles.split(",");
    // Longest roles are tried first, so a role that holds a shorter one as a piece wins.
    // Arrays.sort on objects is stable, so equal-length roles keep the order given by
    // getMatchingRoles.
    Arrays.sort(allRolesArray, spLengthComparator);

    for(int i = 0; i<allRolesArray.length; i++){

      String    role = allRolesArray[i];

      // Create regular expression string.
      role = "^(.*_)*" + role + "(_.*)*$";

      if (portNameLc.matches(role)){
        return allRolesArray[i];
      }
    }

    return roleMatch;
  }


    /**
   * Add an input port with width 1.<br>
   * These are ports with only one width.
   */

  public final CBInterfaceKindPort addPort1In(String role){
    return addPort( new CBInterfaceKindPort(role, 1, 1));
  }


  /**
   * Add an input port with width 1.<br>
   * These are ports with only one width.
   *
   * An extra parameter to this method, &allowNSuffix, lets the caller specify
   * that users can use the 'N' suffix to get multiple ports.
   *
   */

  public final CBInterfaceKindPort addPort1In(String role, boolean allowSuffix){
    CBInterfaceKindPort returnPort;

    returnPort = addPort( new CBInterfaceKindPort(role, 1, 1));
    returnPort.allowNSuffix = allowSuffix;

    return returnPort;
  }


    /**
   * Add a port with width 1, direction output<br>
   * These are ports with only one width.
   */

  public final CBInterfaceKindPort addPort1Out(String role){
    return addPort(new CBInterfaceKindPort(role, 1, 2));
  }


  /**
   * Add a port with default port widths (1 to 32), direction OUT.
   */

  public final CBInterfaceKindPort addPortOut(String role){
    return addPort(new CBInterfaceKindPort(role, Misc.intRange(1,32), 2));
  }


    /**
   * Add a port with the specified port widths, direction OUT.
   */

  public final CBInterfaceKindPort addPortOut(String role, int[] range){
    return addPort(new CBInterfaceKindPort(role, range, 2));
  }


    /**
   * Add a port with default port widths (1 to 32), direction IN.
   */

  public final CBInterfaceKindPort addPortIn(String role){
    return addPort(new CBInterfaceKindPort(role, Misc.intRange(1,32), 1));
  }


    /**
   * Add a port with the specified port widths, direction IN.
   */

  public final CBInterfaceKindPort addPortIn(String role, int[] range){
    return addPort(new CBInterfaceKindPort(role, range, 1));
  }


  /**
   * Tells if the specified role exists in the specified interface.
   * @param busInterface
   *	The CBBusInterface in which to search for the role.
   * @param role
   *	The role of interest, as defined in the builder xml file.
   * @return
   *	&true true if there is at least one signal with that role.
   */

  protected final boolean roleExists(CBInterface busInterface, String role){
    CBInterfaceKindPort ki;

    ki = getPortByRole(role);

    if (ki == null){
      return false;
    }

    else if (busInterface.getPortsByKind(ki).length > 0){
      return true;
    }else{
      return false;
    }
  }


  /**
   * Returns the first match in role order, or null. Matching goes through matchesRole, which may
   * also accept the 'n' suffix form.
   */
  protected final CBInterfaceKindPort getPortByRole(String tRole){
    CBInterfaceKindPort port;

    for (int i = 0; i < ports.size(); i++){
      port = (CBInterfaceKindPort) ports.get(i);
      if (port.matchesRole(tRole)) return port;
    }

    return null;
  }


  public final CBInterfaceKindPort [] getPorts(){
    return (CBInterfaceKindPort [])  ports.toArray(new CBInterfaceKindPort[0]);
  }

  /**
   * Returns an array of names of roles. (Names of ports).
   */

  public final String[] getRoleNames(){
    CBInterfaceKindPort [] ports;
    CBInterfaceKindPort port;
    Vector v = new Vector();

    ports = getPorts();

    for (int i = 0; i < ports.length; i++){
      port = ports[i];
      v.addElement(port.getRole());

      // A port that allows the N suffix adds both its plain role and its N form.
      if (port.allowNSuffix) v.addElement(port.getRoleN());
    }

    return (String [])  v.toArray(new String[0]);
  }


  /**
   * Get all roles that match the specified direction AND width of this signal.
   * The result is 'cached', so subsequent calls with the same parameters for
   * the same interface will return a &String instead of rebuilding an entirely
   * new one. The result is stored in a &HashMap, so calling with either a -1
   * width or an empty-string direction will work.
   * @param direction
   *	The direction (right out of the ptf file, one of 'input', 'output', etc).
   * @param width
   *	The port width, as specified in the ptf file.
   * @return
   *	A String of role names. These names are separated by commas.
   */

  public final String getMatchingRoles(String direction, int width){
    String 			  key;
    String 			  roles;
    StringBuffer      buildString;
    CBInterfaceKindPort [] ports;
    CBInterfaceKindPort    port;

    // Form a key, a unique key to get the role names.

    key = direction + "_" + width;

    // Cache entries are never cleared, so ports added after the first call for a key are missing
    // from that key's result. All ports should be added before roles are queried.
    roles = (String) rolesMap.get(key);

    if( roles == null){

      ports = getPorts();

      buildString = new StringBuffer();

      for (int i = 0; i < ports.length; i++){
        port = ports[i];

        // Does the criteria match?

        if ( (port.hasDirection(direction) || direction.equals("")) &&
              (port.hasWidth(width) || width < 0)){

          // Roles are joined with commas and no spaces. If nothing matches, the result is an empty
          // string.
          if (buildString.length() > 0) buildString.append(",");
          buildString.append(port.getRoles());
        }
      }

      roles = buildString.toString();

      // Cache result.

      rolesMap.put(key, roles);

    }

    return roles;
  }


  /**
   * Check for illegal kinds of signals, and add messages if there is a problem.
   * Messages are added for unknown roles and for directions and widths that
   * are not legal for the role.
   * @param busInterface
   *	The CBInterface in which to search for illegal signal types.
   * @param messages
   *	A Vector in which to place messages.
   */

  protected final void checkForLegalPorts(CBInterface busInterface, Vector messages){
    CBPort [] ports;
    CBPort port = null;
    CBInterfaceKindPort kind;
    String role;
    String name;
    String direction;
    int mask;
    int width;

    ports = busInterface.getPorts();

    for (int i = 0; i < ports.length; i++){
      port = ports[i];

      role = port.getRole();
      name = port.getNOName();
      width = port.getWidth();

      // Example: a signal "data" with width 8 is shown in messages as "data [8]".
      if (width > 1) name += " [" + width + "]";

      kind = getPortByRole(role);

      if (kind == null){
        messages.addElement("Signal <b>" + name + "</b>" + " has unknown type " + "<b>" + port.getRole() + "</b>");
      }else{

        // Set a mask based on the direction of the port. (This mask is later AND'd with kind.legalDirections.

        mask = 0;
        direction = port.getDirection();
        if (direction.equals("input")) { mask=1; }
        if (direction.equals("output")) { mask=2; }
        if (direction.equals("inout")) { mask=4; }

        // The AND will return 0 if not a good direction.

        if ( (mask & kind.legalDirections) == 0){
          // directionStrings is indexed by the legalDirections bit set, so it needs an entry for
          // each value from 0 to 7 that is in use.
          messages.addElement("Signal <b>" + name + "</b>" + " type " + "<b>" + port.getRole() + "</b>" +
                " must have direction of " + "<b>[" + CBInterfaceKindPort.directionStrings[kind.legalDirections] + "]</b>");
        }

        // Now width, unless it is given by an expression.

        if (port.getWidthExpression().length() <= 0){
          width = port.getWidth();
          boolean found = false;

          for (int j = 0; j < kind.legalWidths.length; j++){
            if (width == kind.legalWidths[j]){
              found = true;
            }
          }

          if (!found){
            String s0 = Misc.toString(kind.legalWidths);
            messages.addElement("Signal <b>" + name + "</b>" + " type " + "<b>" + port.getRole() + "</b>" +
                  " must have width of " + "<b>[" + s0 + "]</b>");
          }
        }
      }
    }
  }


  /**
   * Check for duplicate ports, and add messages if there are any.
   */

  protected final void checkForDuplicatePortTypes(CBInterface busInterface, Vector messages){
    CBInterfaceKindPort [] ports;
    CBInterfaceKindPort kind;
    CBPort portsOfKind [];
    StringBuffer sb;

    ports = getPorts();

    for (int i = 0; i < ports.length; i++){
      kind = ports[i];

      // Only kinds that do not allow many ports are counted. The name list is always built, but a
      // message is added only when two or more signals share the kind.
      if (!kind.allowMany){

        // Check for duplicates - see how many of them there are.

        portsOfKind = busInterface.getPortsByKind(kind);

        sb = new StringBuffer();

        for (int j = 0; j < portsOfKind.length; j++){
          if (sb.length() != 0) sb.append(", ");
          sb.append("<b>");
          sb.append(portsOfKind[j].getNOName());
          sb.append("</b>");
        }

        // At most one is allowed, so if there are more than one, it's an error.

        if (portsOfKind.length > 1){
          messages.add("There can be only one signal of type " + "<b>" + kind.getRole() + "</b>" +
                ". Signals " + sb + " are all of this type.");
        }
      }
    }
  }


    /**
   * Check to see if there are no ports in the specified block, and add a message if there's an error.
   * @param busInterface
   *	The CBInterface to check for no ports.
   * @param messages
   *	A Vector in which to place messages.
   * @return
   *	&true if there are no signals, false if there are at least 1.
   */

  protected final boolean checkForNoPorts(CBInterface busInterface, Vector messages){
    boolean noPorts;

    noPorts = ( busInterface.getPorts().length == 0);

    // Uses the same text as errorNoSignals.
    if (noPorts) messages.add("Interface has no signals.");

    return noPorts;
  }


  /**
   * Builds the kinds lazily on first use. The order is fixed: index 0 must be the global kind and
   * index 1 the Avalon slave, because fromName, fromTLA and getKinds depend on those positions.
   */
  private static void buildInterfaceKindList(){
    Vector v;


    // If not initialized yet, do so.

    if (globalKind == null){
      globalKind = new CBInterfaceKindGlobalSignals();
    }

    if (kinds == null){
      v = new Vector();
      v.addElement(globalKind);
      v.addElement(new CBInterfaceKindAvalonSlave());
      v.addElement(new CBInterfaceKindAvalonTristateSlave());
      v.addElement(new CBInterfaceKindAvalonMaster());
      v.addElement(new CBInterfaceKindNiosCustomInstructionSlave());


      kinds = (CBInterfaceKind []) v.toArray(new CBInterfaceKind[0]);
    }

  }


  public static final CBInterfaceKind getGlobalKind(){

    buildInterfaceKindList();

    return globalKind;
  }


  /**
   * Returns a CBInterfaceKind given its descriptive name.<br>
   * CBInterfaceKinds are one per bus 'type', e.g. Slave, Master, etc.<br>
   *
   **/

  public static final CBInterfaceKind fromName(String s){
    CBInterfaceKind kind;

    buildInterfaceKindList();

    for (int i = 0; i < kinds.length; i++){
      kind = kinds[i];
      if (s.equals(kind.getName())) return kind;
    }

    // The default is the node at index 0, the global signals kind.

    return kinds[0];
  }

  /**
   * Returns a CBInterfaceKind given its Three-letter acronym, or abbreviation.<br>
   * CBInterfaceKinds are one per bus 'type', e.g. Slave, Master, etc.<br>
   *
   **/

  public static final CBInterfaceKind fromTLA(String s){
    CBInterfaceKind kind;

    buildInterfaceKindList();

    for (int i = 0; i < kinds.length; i++){
      kind = kinds[i];
      if (s.equals(kind.getTLA())) return kind;
    }

    // The default is the kinds[1], AVL slave. The global signals kinds is number zero, so
    // won't return that.

    return kinds[1];
  }


  /**
   * Get names of all module interface kind names.<br>
   * The global signals kind is included only if includeGlobal is set.
   *
   */

  public static final String [] getKinds(boolean includeGlobal){
    int n = 1;

    buildInterfaceKindList();

    // n is the number of leading kinds skipped. Without the global kind, the result is one shorter
    // and starts at index 1.
    if (includeGlobal) n = 0;

    String [] s = new String[kinds.length - n];

    for (int i = 0; i < s.length; i++){
      s[i] = kinds[i+n].getName();
    }

    return s;
  }


  /**
   * Return the resource path of the interface-specific ui, or null if there is none.
   */

  public String getCustomGuinevereUIResourcePath(){ return null; }


  /**
   * Return the parts AltNode used to show the interface-specific ui.
   *
   * @return	The parts AltNode, an error node if the resource could not be read,
   *		or null if there is no resource path.
   */

  public AltNode getCustomGuinevereParts(FileResources fileResources){
    String s, t;
    // Stays null when there is no resource path, and the method then returns null.
    AltNode n1 = null;

    // Set up for error messages.

    t = "";

    // Get the path to the resource, and read it.

    String thePath = getCustomGuinevereUIResourcePath();

    if (thePath != null){

      s = fileResources.getResourceString(thePath);

      try{

        n1 = AltNodePTF.ptfFromString(s);
        n1 = n1.getChild("THING");

      }catch (AltNodeException e){

        t = e.getMessage();
        AltConsole.dprint(1, t);
      }

      // Reached when parsing threw or produced no "THING" child. In the second case t is still
      // empty, so the title has no reason after it.
      if (n1 == null){

        n1 = new AltNode("THING", "bad", 2);
        AltNode.Builder b = new AltNode.Builder(n1);
        b.addComment("in-memory bad-resource message");
        b.beginSection("USER_INTERFACE");
        b.beginSection("TEXT");
        b.addAssignment("title", "<font color=#ff0000>Error getting interface-specific ui</font> " + t);
        b.endSection();		// TEXT
        b.endSection();		// USER_INTERFACE
        b.beginSection("DEFAULTS");
        b.endSection();		// DEFAULTS
      }
    }

    return n1;
  }


  protected final AltNode getSystemBuilderInfo(CBInterface busInterface){
    return busInterface.getSection("SYSTEM_BUILDER_INFO");
  }




  protected final AltNode getBusTypeSpecificSettingsNode(CBInterface busInterface){
    // Example: TLA "avl" gives the section path "COMPONENT_BUILDER/AVL_SETTINGS".
    return busInterface.getSection("COMPONENT_BUILDER/" + getTLA().toUpperCase() + "_SETTINGS");
  }



    /**
   * Constructs and returns an error message for this type of bus.
   * @param errorString
   *	The error string, which typically contains the name of a bad
   *	signal.
   * @return
   *	The full error string.
   */

  public final String errorString(String errorString){
    // Example: name "Slave" and "bad clk" give "ERROR Slave:bad clk", with no space after the
    // colon.
    return "ERROR " + getName() + ":" + errorString;
  }


  protected final int getPortWidth(CBInterface busInterface, String s){
    CBPort p ;

    p = busInterface.get1PortByRole(s);

    if (p != null){
      return p.getWidth();
    }else{
      // -1 means no port has that role. Passed as a width to getMatchingRoles, a negative value
      // matches any width.
      return -1;
    }

  }



  protected final void addExportPortKind(){
    // The default role accepts widths 1 to 4096 and direction code 7, so input, output and inout
    // all pass checkForLegalPorts.
    addPort(new CBInterfaceKindPort(CBInterfaceKind.DEFAULT_PORT_ROLE, Misc.intRange(1,4096), 7, true));
  }


  /**
   * Adds an output port type named "resetrequest" with width 1.
   */

  protected final void addResetRequestPortKind(){
    addPort1Out("resetrequest");
  }

}
