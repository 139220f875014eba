/*
 * Specializes the Avalon slave kind for a tristate slave. One bidirectional data role, returned by
 * both data-name getters, replaces readdata and writedata, and an outputenable input is added.
 * Read validation adds checks for the data and outputenable ports. finalize marks the address,
 * data and byteenable ports as shared after the parent has written its system builder info.
 */
package talsaVik;

import com.torrazo.utilities.altNode.AltNode;

import java.util.Vector;

import misc.FileResources;
import misc.Misc;

public class CBInterfaceKindAvalonTristateSlave
    extends CBInterfaceKindAvalonSlave {

    public static final String errorDataButNoAddress =

"Slave has <b>data</b> signal but no <b>address</b> signal";


    public static final String errorDataButNoReadOrWriteSignals =

"Slave has <b>data</b> signal but no <b>read</b> or <b>write</b> signal";


    public static final String errorNoReadButOutputEnable = 

"Slave has <b>outputenable</b> signal but is unable to read";



    /**
     * Because both names are equal, the parent skips its read/write width comparison and the
     * data-without-write message.
     */
    protected String getWritedataSignalName() { return "data"; } 
    protected String getReaddataSignalName() { return "data"; } 

    public CBInterfaceKindAvalonTristateSlave()
    {
        super();
        setName("avalon_tristate slave");
        setTLA("ats");
    }
    
    // A single bidirectional data role replaces readdata/writedata
    protected void addInterfaceSpecificRoles() {
        // Data widths from 1 to 128 bits are accepted for the single shared data role.
        addPort(new CBInterfaceKindPort("data", Misc.intRange(1,128), 4, false));
        addPort1In("outputenable");
    }

    protected void checkReadPorts(CBInterface thisCBInterface, Vector errorMsgs) {
        // The parent's read checks run first, using this class's isReadable override, before the
        // data and outputenable rules.
        super.checkReadPorts(thisCBInterface, errorMsgs);

        if (thisCBInterface.hasPortRole("data")) {
            boolean hasRead = thisCBInterface.hasPortRole("read");
            boolean hasWrite = thisCBInterface.hasPortRole("write");
            boolean hasAddress = thisCBInterface.hasPortRole("address");

            if (!hasRead && !hasWrite) {
                errorMsgs.add(CBInterfaceKindAvalonTristateSlave.errorDataButNoReadOrWriteSignals);
            }
            if (!hasAddress) {
                errorMsgs.add(CBInterfaceKindAvalonTristateSlave.errorDataButNoAddress);
            }
        }

        boolean hasOutputEnable = thisCBInterface.hasPortRole("outputenable");

        // An outputenable port is reported only when the interface fails the read test below.
        if (!isReadable(thisCBInterface) && hasOutputEnable) {
            errorMsgs.add(CBInterfaceKindAvalonTristateSlave.errorNoReadButOutputEnable);
        }
    }


    public AltNode getCustomGuinevereParts(FileResources fileResources)
    {
        // Takes the parent's defaults, renames the AVS_SETTINGS child to ATS_SETTINGS in place,
        // sets its display name and returns the parent's node.
        AltNode superNode = super.getCustomGuinevereParts(fileResources);

        AltNode defaultNode = superNode.getChild("DEFAULTS/AVS_SETTINGS");
        defaultNode.setKey("ATS_SETTINGS");

        defaultNode.setValue("interface_name", "Avalon Tristate Slave");

        return superNode;
    }

    public void finalize(TalsaVik talsaVik, CBInterface cbi) {
        // The parent writes widths, timing and flags first; the loop then flags every port having
        // one of the listed roles as shared.
        super.finalize(talsaVik, cbi);

        // set the ports shared
		String[] list = {"address", "data", "byteenable"};
        for (int i=0; i<list.length; ++i) {
            CBPort[] ports = cbi.getPortsByRole(list[i]);
            for (int pi=0; pi<ports.length; ++pi) {
                ports[pi].setIsShared(true);
            }
        }
    }



    protected boolean isReadable(CBInterface thisCBInterface) {
        boolean hasRead = roleExists(thisCBInterface, "read");
        boolean hasChipSelect = roleExists(thisCBInterface, "chipselect");
        boolean hasWrite = roleExists(thisCBInterface, "write");

        // Readable means a read port, or chipselect with write, and in either case a data port
        // must also be present.
        boolean ret = (hasRead) || (hasChipSelect && hasWrite);
        ret = ret && roleExists(thisCBInterface, "data");

        return ret;
    }  // isReadable


    /**
     * The byteenable check compares against the single data port; for example, a 32-bit data port
     * needs a 4-bit byteenable.
     */
    protected int getBiggestDataPortWidth(CBInterface thisCBInterface) {
        return getPortWidth(thisCBInterface, "data");
    }


}
