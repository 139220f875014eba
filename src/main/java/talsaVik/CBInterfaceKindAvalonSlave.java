/*
 * Describes the Avalon bus slave interface kind. The constructor registers the allowed port roles,
 * with the data and burst roles supplied by an overridable hook. validateInterface checks a
 * configured interface's ports and bus settings and returns messages with <b> markup. finalize
 * writes derived widths, timing strings and flags into the system builder info. Validation and
 * finalize both read the same bus-specific settings node, falling back to defaults when a key is
 * missing or empty. The read and write data role names come from two overridable methods, so a
 * subclass can map both to one role; several checks compare the two names to avoid testing the
 * same port twice.
 */
package talsaVik;

import com.torrazo.utilities.altNode.AltNode;

import java.util.Vector;

import misc.Misc;

/**
 * CBInterfaceKindAvalonSlave describes an Avalon bus slave interface.  It knows how
 * to validate interface instances for correctness, and fills in the
 * system builder settings of the slave.
 *
 */
public class CBInterfaceKindAvalonSlave extends CBInterfaceKind {

    public static final String TLA = "avs";


    // --------------------------------------------------------------
    // Checking the system and generating error messages
    // --------------------------------------------------------------

    public static final String errorBeginBurstUselessWithoutBurstCount = 

"Slave with <b>beginbursttransfer</b> also needs <b>burstcount</b> to support burst transfers.";


    public static final String errorBurstingNeedsWaitRequestAndReadDataValid = 

"Slave needs both <b>readdatavalid</b> and <b>waitrequest</b> signals to support burst transfers.";


    public static final String errorHasByteenableSignalButNoReadOrWriteSignals = 

"Slave has <b>byteenable</b> signal, but no read or write signals.";
    

    /**
     * The text begins with "[w]", marking it as a warning, but it is added to the same message
     * list as the errors.
     */
    public static final String errorSlaveWithByteenableSignalShoudUseDynamicAddressAlignment = 

"[w] Slave with <b>byteenable</b> signal usually uses dynamic address alignment";


    /**
     * The word SIGNAL is replaced with the checked role name by checkAlignedWidth before the
     * message is stored.
     */
    public static final String errorSlaveSignalMustBeNicePowerOfTwoWhenUsingDynamicAddressAlignment = 

"Slave <b>SIGNAL</b> signal width must be 8, 16, 32, 64, or 128 when using \"Memory\" slave addressing.";


    public static final String errorNoReadWriteOrInterruptInterface = 

"Slave must have a read or write interface, or support interrupts.";


    public static final String errorMaxReadPendingGT0 = 

"Slave with <b>readdatavalid</b> signal must support at least 1 pending read.";


    public static final String errorNoReadButReaddatavalid = 

"Slave has <b>readdatavalid</b> signal but is unable to read.";


    public static final String errorNoReadButDataAvailable = 

"Slave has <b>dataavailable</b> signal but is unable to read.";


    public static final String errorReaddataAndWritedataMustHaveSameWidth = 

"Slave <b>readdata</b> and <b>writedata</b> signals must have the same width.";


    public static final String errorReadyfordataButNoWrite = 

"Slave has <b>readyfordata</b> signal but cannot accept writes.";


    public static final String errorByteenableWidthMustBeOneEighthTheDataWidth = 

"Slave <b>byteenable</b> signal width must be one eighth the data width.";


    public static final String errorTimingUnitsNeedsClk = 

"Slave must have <b>clk</b> signal to specify timing in cycles.";


    /**
     * The word WRITEDATA here and in the next message is replaced with getWritedataSignalName() by
     * checkWritePorts.
     */
    public static final String errorWriteButNoData =

"Slave has <b>write</b> signal but no <b>WRITEDATA</b> signal";

    public static final String errorDataButNoWrite =

"Slave has <b>WRITEDATA</b> signal but no write control";

    /**
     * The word READDATA is replaced with getReaddataSignalName() by checkReadPorts.
     */
    public static final String errorReadButNoData =

"Slave has <b>read</b> signal but no <b>READDATA</b> signal";




    /**
     * These names decide which roles count as read and write data in validation, finalize and the
     * write checks. When both return the same name, checks that compare the two names skip the
     * width-equality test and the data-without-write message.
     */
    protected String getWritedataSignalName() { return "writedata"; } 
    protected String getReaddataSignalName() { return "readdata"; } 


    // ----------------------------------------------------------------
    // Construction
    // ----------------------------------------------------------------

    public CBInterfaceKindAvalonSlave() {
        super();

        setName("avalon slave");
        setTLA(CBInterfaceKindAvalonSlave.TLA);

        // addPort1In returns the added port kind, so its allowNSuffix field can be set directly on
        // the result; clk has it off, while the byteenable roles below have it on.
        addPort1In("clk").
            allowNSuffix = false;
        addPort1In("reset");
        addPort1In("chipselect");
        addPort1In("read");
        addPort1In("write");
        addPort1In("begintransfer");
        addPortIn("address");

        // Allowed widths 2 to 64 correspond, under the one-bit-per-byte check in
        // validateInterface, to data ports of 16 to 512 bits.
        addPortIn("byteenable", new int[]{2,4,8,16,32,64})
            .allowNSuffix = true;
        addPortIn("writebyteenable", new int[]{2,4,8,16,32,64})
            .allowNSuffix = true;

        // The hook runs inside this constructor, before any subclass constructor body, so an
        // override must not depend on subclass instance fields.
        addInterfaceSpecificRoles();
        addPort1Out("irq");
        addPort1Out("waitrequest");
        addPort1Out("readyfordata");
        addPort1Out("dataavailable");
        addPort1Out("endofpacket");


        addExportPortKind();
        addResetRequestPortKind();
    }


    // ----------------------------------------------------------------
    // SLAVE SPECIFIC SEGMENT
    // ----------------------------------------------------------------

    // Data and burst roles; subclasses replace these with their own
    protected void addInterfaceSpecificRoles() {
        // Role-level width limits are broad (1 to 512 for data, 2 to 32 for burstcount);
        // validation narrows data widths further when alignment is dynamic.
        addPortOut("readdata", Misc.intRange(1, 512));
        addPortIn("writedata", Misc.intRange(1, 512));
        addPort1Out("readdatavalid");
        addPortIn("burstcount", Misc.intRange(2,32));
    }

    // Writes address width, data width, alignment, base address and irq
    // flags into the system builder info and returns the address width.
    private int setAddressAndDataWidthsAndAlignments(CBInterface thisCBInterface, AltNode systemBuilderInfoNode) {

        // addressWidth stays 0 when there is no address port, which finalize uses to force
        // Is_Memory_Device to 0. dataWidth starts at 8, so the reported width is never below 8.
        int addressWidth = 0;
        int dataWidth = 8;
        boolean hasBase = false;

        // figure out the data path width based on the
        // read/writedata widths
        boolean hasIrq = thisCBInterface.hasPortRole("irq");

        // If several ports have the address role, the last one's width wins. The data width is the
        // widest read or write data port, and any such port sets hasBase.
        CBPort allPorts[] = thisCBInterface.getPorts();
        for (int pi = 0; pi < allPorts.length; ++pi) {

            CBPort thisPort = allPorts[pi];
            int w = thisPort.getWidth();
            String thisRole = thisPort.getRole();
            if (thisRole.equals("address")) addressWidth = w;
            if (thisRole.equals(getReaddataSignalName()) ||
                thisRole.equals(getWritedataSignalName())) {
                hasBase = true;
                if (w > dataWidth)
                    dataWidth = w;
            } 
        }

        // round the data path width up to a power of two [8..2048]
        int w = 8;
        // The width is doubled from 8 until it covers dataWidth; for example, 24 tries 8, 16, then
        // 32 and becomes 32. A width above 2048 leaves the loop without a break and is kept
        // unrounded.
        while (w <= 2048) {
            if (dataWidth <= w) {
                dataWidth = w;
                break;
            }
            w += w;
        }

        // default alignment value is dynamic
        String alignment = "dynamic";
        
        // set the system builder info
        systemBuilderInfoNode.setValue("SYSTEM_BUILDER_INFO/Address_Width", addressWidth); 
        // The alignment written here is always the fixed "dynamic" value, whatever the bus
        // settings say.
        systemBuilderInfoNode.setValue("SYSTEM_BUILDER_INFO/Address_Alignment", alignment); 
        systemBuilderInfoNode.setValue("SYSTEM_BUILDER_INFO/Data_Width", dataWidth); 
        systemBuilderInfoNode.setValue("SYSTEM_BUILDER_INFO/Has_Base_Address", hasBase ? 1 : 0); 
        systemBuilderInfoNode.setValue("SYSTEM_BUILDER_INFO/Has_IRQ", hasIrq); 
        
        return addressWidth;

    }

    // ----------------------------------------------------------------
    // Validation
    // ----------------------------------------------------------------

    public String[] validateInterface(CBInterface thisCBInterface, CBInterface associatedCBInterface) {
        // Messages accumulate in the order the checks run; an interface with no problems yields an
        // empty array.
        Vector errorMsgs = new Vector();

        // If no ports specified, do no further checks.
        if (checkForNoPorts(thisCBInterface, errorMsgs)) {
            // nothing more to check
        } else {
            // The inherited checks for legal role names and duplicate roles run before any
            // slave-specific rule.
            super.checkForLegalPorts(thisCBInterface, errorMsgs);
            super.checkForDuplicatePortTypes(thisCBInterface, errorMsgs);

            String readdataSignalName = getReaddataSignalName();
            String writedataSignalName = getWritedataSignalName();

            boolean hasReaddata = thisCBInterface.hasPortRole(readdataSignalName);
            boolean hasWritedata = thisCBInterface.hasPortRole(writedataSignalName);
            boolean hasIrq = thisCBInterface.hasPortRole("irq");

            // Unlike the other role lookups, clk is checked with the associated interface passed
            // along.
            boolean hasClk = thisCBInterface.hasPortRole("clk", associatedCBInterface);

            thisCBInterface.hasPortRole("address");
            boolean hasBurstcount = thisCBInterface.hasPortRole("burstcount");
            boolean hasBeginBurstTransfer = thisCBInterface.hasPortRole("beginbursttransfer");
            boolean hasWaitRequest = thisCBInterface.hasPortRole("waitrequest");
            boolean hasReaddatavalid = thisCBInterface.hasPortRole("readdatavalid");

            // An interface with only an irq port passes this check.
            if (!hasReaddata && !hasWritedata && !hasIrq)
                errorMsgs.add(CBInterfaceKindAvalonSlave.errorNoReadWriteOrInterruptInterface);


            checkReadPorts(thisCBInterface,errorMsgs);
            checkWritePorts(thisCBInterface,errorMsgs);

            AltNode busSettings = getBusTypeSpecificSettingsNode(thisCBInterface);

            // gv treats an empty Address_Alignment the same as a missing one, so both mean
            // "dynamic".
            String addressAlignment = gv(busSettings, "Address_Alignment", "dynamic");

            // Timing_Units is read without gv, defaulting to empty, so a missing unit skips the
            // clk requirement below; the comparison with "cycles" ignores case.
            String timingUnits = busSettings.getValue("Timing_Units", "");

            if (timingUnits.equalsIgnoreCase("cycles") && !hasClk)
                errorMsgs.add(CBInterfaceKindAvalonSlave.errorTimingUnitsNeedsClk);


            // The power-of-two width rule applies only when alignment is exactly "dynamic"; this
            // comparison is case-sensitive.
            boolean useDataWidth = addressAlignment.equals("dynamic");

            if (useDataWidth) {
                // Error:  Check for power-of-two data width
                if (hasReaddata)
                    checkAlignedWidth(thisCBInterface, readdataSignalName, errorMsgs);
                // When the read and write role names are equal, the single data port has already
                // been checked above and is not checked twice.
                if (hasWritedata && !readdataSignalName.equals(writedataSignalName))
                    checkAlignedWidth(thisCBInterface, writedataSignalName, errorMsgs);
            }

            // A width mismatch can only occur between two distinct ports, so the test is skipped
            // when both names are the same role.
            if (hasReaddata && hasWritedata && !readdataSignalName.equals(writedataSignalName)) {
                if (getPortWidth(thisCBInterface, readdataSignalName) != getPortWidth(thisCBInterface, writedataSignalName)) {
                    errorMsgs.add(CBInterfaceKindAvalonSlave.errorReaddataAndWritedataMustHaveSameWidth);
                }
            }

            // Three independent byteenable rules follow, each able to add its own message.
            if (thisCBInterface.hasPortRole("byteenable")) {
                if (!useDataWidth) {
                    errorMsgs.add(CBInterfaceKindAvalonSlave.errorSlaveWithByteenableSignalShoudUseDynamicAddressAlignment);
                }

                if ((!thisCBInterface.hasPortRole(getReaddataSignalName()) && 
                     !thisCBInterface.hasPortRole(getWritedataSignalName()))) {
                    errorMsgs.add(CBInterfaceKindAvalonSlave.errorHasByteenableSignalButNoReadOrWriteSignals);
                }

                // Error:  byteenable must have one bit per data byte
                int portWidth = getBiggestDataPortWidth(thisCBInterface);
                int byteenableWidth = getPortWidth(thisCBInterface, "byteenable");

                // A byteenable or data port of unknown width is not checked. Otherwise it needs one
                // bit per data byte, for example 4 bits for a 32-bit data port.
                if (byteenableWidth>0 && portWidth>0)
                    if (byteenableWidth != (portWidth/8)) {
                        errorMsgs.add(CBInterfaceKindAvalonSlave.
                            errorByteenableWidthMustBeOneEighthTheDataWidth);
                    }
                    
            }  // if byteenable

            // Example: a slave with burstcount and waitrequest but no readdatavalid gets only the
            // second message. With beginbursttransfer alone, it can get both.
            if (hasBeginBurstTransfer || hasBurstcount) {
                if (hasBeginBurstTransfer && !hasBurstcount) {
                    errorMsgs.add(CBInterfaceKindAvalonSlave.errorBeginBurstUselessWithoutBurstCount);
                }
                if (!hasWaitRequest || !hasReaddatavalid) {
                    errorMsgs.add(CBInterfaceKindAvalonSlave.errorBurstingNeedsWaitRequestAndReadDataValid);
                }
            }                   


        
        }

        // The Vector is untyped, so toArray with a String[0] argument is what gives the String[]
        // result type.
        return (String[]) errorMsgs.toArray(new String[0]);
    }  // end validateInterface



    /**
     * Uses the fixed names readdata and writedata rather than the overridable getters; the
     * tristate subclass overrides this method instead. Taking the maximum lets one known width win
     * over an unknown one reported as -1.
     */
    protected int getBiggestDataPortWidth(CBInterface thisCBInterface) {
        int readdataWidth = getPortWidth(thisCBInterface, "readdata");
        int writedataWidth = getPortWidth(thisCBInterface, "writedata");
        return Math.max(readdataWidth, writedataWidth) ;
    }


    /**
     * Adds one message if the width is not 8, 16, 32, 64, 128, 256 or 512. For example, 24 fails
     * after all seven candidates, while 64 matches on the fourth.
     */
    private void checkAlignedWidth(CBInterface thisCBInterface, String signalName, Vector errorMsgs) {
        int pwidth = getPortWidth(thisCBInterface, signalName);
        if (pwidth == -1) {   // don't know port width at this time.
            return;
        }

        boolean gotIt = false;
        // Error:  not a power of two bits wide in [8..512]
        for (int r=8;r<=512;r<<=1) {
            if (pwidth==r) {
                gotIt = true;
                break;
            }
        }
        if (!gotIt) {
            // replaceAll treats "SIGNAL" as a regular expression; the role names substituted here
            // contain only letters.
            errorMsgs.add(CBInterfaceKindAvalonSlave.
                errorSlaveSignalMustBeNicePowerOfTwoWhenUsingDynamicAddressAlignment.
                replaceAll("SIGNAL",signalName));
        }
    }



    /**
     * Classpath-relative resource describing the custom settings UI for this kind.
     */
    public String getCustomGuinevereUIResourcePath() {
        return "resources/ikAvalonSlave.ptf";
    }



    // Returns the setting, or the default value when it is missing or empty
    private static String gv(AltNode busTypeSpecificSettingsNode, String key, String defaultValue) {
        // An empty stored value is replaced by the default, so an empty setting behaves exactly
        // like a missing one.
        String v = busTypeSpecificSettingsNode.getValue(key, defaultValue);
        if ("".equals(v)) v = defaultValue;
        return v;
    }


    /**
     * super.finalize runs first, then the derived values are written. cbi is passed as both
     * arguments of setAddressAndDataWidthsAndAlignments, so a CBInterface also serves as the
     * AltNode that receives SYSTEM_BUILDER_INFO values.
     */
    public void finalize(TalsaVik talsaVik, CBInterface cbi) {
        super.finalize (talsaVik, cbi);

        boolean hasReadControl = hasReadControl(cbi);
        boolean hasWriteControl = hasWriteControl(cbi);
        boolean hasBurstcount = cbi.hasPortRole("burstcount");

        // get the data width, address width, and setAddressAlignments(...)
        int addressWidth = setAddressAndDataWidthsAndAlignments(cbi, cbi);


        AltNode busSettings = getBusTypeSpecificSettingsNode(cbi);

        // read the bus settings, falling back to defaults
        String setupValue = gv(busSettings, 
                               "Setup_Value", 
                               "0");

        String readWaitValue = gv(busSettings, 
                               "Read_Wait_Value", 
                               "1");

        String writeWaitValue = gv(busSettings, 
                               "Write_Wait_Value", 
                               "1");

        String holdValue = gv(busSettings, 
                               "Hold_Value", 
                               "0");

        String timingUnits = gv(busSettings, 
                               "Timing_Units", 
                               "cycles");

        String readLatencyValue = gv(busSettings, 
                           "Read_Latency_Value", 
                           "0");

        // Read as an int directly rather than through gv, with 1 as the default.
        int maxPendingReads = busSettings.getValueInt("Max_Pending_Read_Transactions_Value", 
                               1);

        String externalWait = gv(busSettings, 
                               "external_wait", 
                               "0");

        String addressAlignment = gv(busSettings, 
                               "Address_Alignment", 
                               "dynamic");

        String isPrintable = gv(busSettings, 
                               "Is_Printable_Device", 
                               "0");

        String isMemory = gv(busSettings, 
                               "Is_Memory_Device", 
                               "1");

        String minArbitrationShares = gv(busSettings, 
                               "Minimum_Arbitration_Shares", 
                               "1");

        String activeCsThroughReadLatency = gv(busSettings, 
                               "Active_CS_Through_Read_Latency", 
                               "1");

        String interleaveBursts = gv(busSettings, 
                               "Interleave_Bursts", 
                               "0");


        //
        // INTERPRET THE SETTINGS
        //


        String readWaitStates = null;
        String writeWaitStates = null;
        String setupTime = null;
        String holdTime = null;
        //
        if (!"".equals(externalWait) && !"0".equals(externalWait)) {
            // Any external_wait value other than empty or "0" makes both wait-state values
            // peripheral-controlled and sets setup and hold to a bare "0" with no unit.
            readWaitStates = "peripheral_controlled";
            writeWaitStates = "peripheral_controlled";
            setupTime = "0";
            holdTime = "0";
        } 
        else {
            // Each value is joined to its unit suffix as a string, for example "1" and "cycles"
            // become "1cycles".
            readWaitStates = readWaitValue + timingUnits;
            writeWaitStates = writeWaitValue + timingUnits;

            setupTime = setupValue + timingUnits;

            holdTime = holdValue + timingUnits;
        }

        boolean hasReaddatavalid = cbi.hasPortRole("readdatavalid");
        
        String readLatency = readLatencyValue;
        // Without a readdatavalid port, pending reads are reported as 0 whatever the setting says.
        maxPendingReads = (hasReaddatavalid) ? maxPendingReads : 0;

        
        // A slave with no address port is never reported as a memory device, which overrides the
        // Is_Memory_Device setting.
        if (addressWidth==0)
            isMemory = "0";

                     
        AltNode sbi = getSystemBuilderInfo(cbi);


        sbi.setValue("Setup_Time", setupTime); 

        sbi.setValue("Hold_Time", holdTime); 
        sbi.setValue("Read_Wait_States", readWaitStates); 
        sbi.setValue("Write_Wait_States", writeWaitStates); 

        sbi.setValue("Read_Latency", readLatency); 
        sbi.setValue("Maximum_Pending_Read_Transactions", maxPendingReads); 
        sbi.setValue("Active_CS_Through_Read_Latency", activeCsThroughReadLatency);

        sbi.setValue("Address_Alignment", addressAlignment); 
        sbi.setValue("Is_Printable_Device", isPrintable); 
        sbi.setValue("Is_Memory_Device", isMemory);

        // These flags come from the role-based control tests below, not from the presence of data
        // ports alone.
        sbi.setValue("Is_Readable", hasReadControl);
        sbi.setValue("Is_Writable", hasWriteControl);

        sbi.setValue("Minimum_Uninterrupted_Run_Length", minArbitrationShares);

        // Burst size and interleaving are written only when a burstcount port exists.
        if (hasBurstcount == true) {
            CBPort port = cbi.get1PortByRole("burstcount");

            int w = port.getWidth();
            int maximumBurstSize = 1;
            if (w>0)
                maximumBurstSize = (int) Math.pow(2, w-1);
            sbi.setValue("Maximum_Burst_Size", maximumBurstSize);

            sbi.setValue("Interleave_Bursts", interleaveBursts);
        }

    }




    /**
     * The else-if chain reports at most one write problem. A readyfordata complaint is only
     * reached when the write and data ports are consistent.
     */
    private void checkWritePorts(CBInterface thisCBInterface, Vector errorMsgs) {
        boolean hasWritedataSignal = false;
        boolean hasWrite = false;
        hasWrite = hasWriteControl(thisCBInterface);

        hasWritedataSignal = thisCBInterface.hasPortRole(getWritedataSignalName());

        if (roleExists(thisCBInterface, "write") && !hasWritedataSignal) {
            errorMsgs.add(CBInterfaceKindAvalonSlave.errorWriteButNoData.
                replaceAll("WRITEDATA", getWritedataSignalName()));
        } else if (hasWritedataSignal && !hasWrite) {
            // With a shared read/write data role, a data port without write control is not
            // reported here, because the port also serves reads.
            if (!getWritedataSignalName().equals(getReaddataSignalName())) {
                errorMsgs.add(CBInterfaceKindAvalonSlave.errorDataButNoWrite.
                    replaceAll("WRITEDATA", getWritedataSignalName()));
            }
        } else if (!isWritable(thisCBInterface) && roleExists(thisCBInterface, "readyfordata")) {
            errorMsgs.add(CBInterfaceKindAvalonSlave.errorReadyfordataButNoWrite);
        }
    }

    /**
     * An interface is writable only when it has both write control and a write data port.
     */
    protected boolean isWritable(CBInterface thisCBInterface) {
        return hasWriteControl(thisCBInterface) && thisCBInterface.hasPortRole(getWritedataSignalName());
    }

    /**
     * Write control means a write port, or chipselect together with a read port.
     */
    protected boolean hasWriteControl(CBInterface thisCBInterface) {
        return (roleExists(thisCBInterface, "write")) 
            || (roleExists(thisCBInterface, "chipselect") && roleExists(thisCBInterface, "read"));
    }

    /**
     * Read control holds for a read port, for chipselect with read data, or for chipselect with
     * write.
     */
    protected boolean hasReadControl(CBInterface thisCBInterface) {
        boolean ret = false;

        boolean hasRead = roleExists(thisCBInterface, "read");
        boolean hasWrite = roleExists(thisCBInterface, "write");
        boolean hasReadData = roleExists(thisCBInterface, getReaddataSignalName());
        boolean hasCS = roleExists(thisCBInterface, "chipselect");


        ret |= (hasRead);                    // if has "read" or
        ret |= (hasCS && hasReadData);         // if "cs && readdata" or
        ret |= (hasCS && hasWrite);            // if "cs && write"

        return ret;        
    }

    protected void checkReadPorts(CBInterface thisCBInterface, Vector errorMsgs) {
        boolean hasDataAvailable = false;
        boolean hasReaddatavalid = false;
        boolean hasRead = false;


        // check for poor control of signals
        
        hasDataAvailable = thisCBInterface.hasPortRole("dataavailable");
        hasReaddatavalid = thisCBInterface.hasPortRole("readdatavalid");
        hasRead = thisCBInterface.hasPortRole("read");
        thisCBInterface.hasPortRole("chipselect");
        thisCBInterface.hasPortRole("write");

        // The base class treats an interface as readable only when it has a readdata role; the
        // tristate subclass replaces this test.
        if (isReadable(thisCBInterface)) {

            if (hasReaddatavalid) {
                AltNode busSettings = getBusTypeSpecificSettingsNode(thisCBInterface);
                String maxPendingReadString = busSettings.getValue("Max_Pending_Read_Transactions_Value");
                // The setting is read without a default. Any value Misc.toInt turns into 0 or less
                // produces the pending-read message.
                int maxPendingReads = Misc.toInt(maxPendingReadString);
                if (maxPendingReads<=0)
                errorMsgs.add(CBInterfaceKindAvalonSlave.errorMaxReadPendingGT0);
            }

        } else {

            // When the interface is not readable, each read-related port present adds its own
            // message.
            if (hasReaddatavalid) {
                errorMsgs.add(CBInterfaceKindAvalonSlave.errorNoReadButReaddatavalid);
            }

            if (hasDataAvailable) {
                errorMsgs.add(CBInterfaceKindAvalonSlave.errorNoReadButDataAvailable);
            }

            if (hasRead) {
                errorMsgs.add(CBInterfaceKindAvalonSlave.errorReadButNoData.
                                 replaceAll("READDATA", getReaddataSignalName()));
            }

        
        }
    }

    /**
     * Uses the literal role readdata rather than getReaddataSignalName().
     */
    protected boolean isReadable(CBInterface thisCBInterface) {
        return thisCBInterface.hasPortRole("readdata");
    }


 // ----------------------------------------------------------------
 // end SLAVE SPECIFIC SEGMENT
 // ----------------------------------------------------------------

}
