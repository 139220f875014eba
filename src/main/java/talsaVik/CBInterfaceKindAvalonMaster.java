/*
 * Describes the "avalon master" interface kind. The constructor registers each port role the kind
 * accepts, with its direction and allowed widths. validateInterface checks which roles an
 * interface uses against the Avalon master rules and returns the problems as display strings.
 * finalize writes derived settings into the interface's system builder info: address and data
 * widths, read/write flags, the interrupt range and, when a burstcount port exists, the maximum
 * burst size. Validation only reports problems, so finalize does not depend on the interface
 * having passed it.
 */
package talsaVik;

import com.torrazo.utilities.altNode.AltNode;

import java.util.Vector;

import misc.Misc;

public class CBInterfaceKindAvalonMaster extends CBInterfaceKind
{
	/**
	 * Warning texts that validateInterface adds to its result; the bold tags are markup meant for
	 * display.
	 */
	public static final String CANT_HAVE_DATA_AND_READDATA = "can't have both <b>data</b> and <b>readdata</b>";
	public static final String CANT_HAVE_DATA_AND_READDATAVALID = "can't have both <b>data</b> and <b>readdatavalid</b>";
	public static final String BURSTCOUNT_CANT_HAVE_DATA = "can't have both <b>data</b> and <b>burstcount</b>";
	public static final String CANT_HAVE_DATA_AND_WRITEDATA = "can't have both <b>data</b> and <b>writedata</b>";
	public static final String BYTEENABLE_NEEDS_READ_OR_WRITE_INTERFACE = "has <b>byteenable</b> but no read or write interface";
	public static final String IRQNUMBER_NEEDS_IRQ = "has <b>irqnumber</b>, needs <b>irq[1]</b>";
	public static final String ENDOFPACKET_NEEDS_READ_OR_WRITE_INTERFACE = "has <b>endofpacket</b> but no read or write interface";
	public static final String FLUSH_NEEDS_READ_INTERFACE = "has <b>flush</b>, but no read interface";
	public static final String READDATAVALID_NEEDS_READ_INTERFACE = "has <b>readdatavalid</b>, but no read interface";
	public static final String READ_NEEDS_READ_INTERFACE = "has <b>read</b>, but no read interface";
	public static final String WRITE_SIGNAL_NEEDS_WRITE_INTERFACE = "has <b>write</b> signal, but no write interface";
	public static final String CHIPSELECT_NEEDS_READ_OR_WRITE_SIGNAL = "has <b>chipselect</b>, but no <b>read</b> or <b>write</b> signal";
	public static final String MUST_HAVE_CLK_SIGNAL = "must have <b>clk</b> signal";
	public static final String MUST_HAVE_ADDRESS_SIGNAL = "must have <b>address</b> signal";
	public static final String MUST_HAVE_WAITREQUEST_SIGNAL = "must have <b>waitrequest</b> signal";
	public static final String READDATA_AND_WRITEDATA_WIDTH_MUST_MATCH = "<b>readdata</b> and <b>writedata</b> must have the same width";
	public static final String BYTEENABLE_WIDTH_MUST_BE_1_8TH_THE_DATA_WIDTH = "<b>byteenable</b> width must be one eighth the data width";
	public static final String WIDE_IRQ_PROHIBITS_IRQNUMBER = "can't have both wide <b>irq</b> and <b>irqnumber</b>";
	public static final String NEEDS_READ_WRITE_OR_IRQ_INTERFACE = "Avalon master must have a read or write interface, or support interrupts.";
	public static final String READ_INTERFACE_NEEDS_READ_CONTROL = "has read interface, but no read control";
	public static final String WRITE_INTERFACE_NEEDS_WRITE_CONTROL = "has write interface, but no write control";

	public CBInterfaceKindAvalonMaster()
	{
		setName("avalon master");
		setTLA("avm");

		{
			addPort1In("clk", false);

			addPort1In("reset");

			addPortOut("address", Misc.intRange(1, 32));

			// The byteenable widths 1 to 64 are the data widths 8 to 512 divided by eight, which
			// is the ratio validateInterface enforces.
			addPortOut("byteenable", new int[] { 1, 2, 4, 8, 16, 32, 64 }).allowNSuffix = true;

			// One shared width set for readdata, writedata and the combined data port, so any
			// legal read width is also a legal write width.
			int[] rwdWidths = new int[] { 8, 16, 32, 64, 128, 256, 512 };

			addPort1Out("read");

			addPortIn("readdata", rwdWidths);

			addPort1Out("write");

			addPortOut("writedata", rwdWidths);

			addPort1In("waitrequest");

			addPortIn("irq", Misc.intRange(1, 32));

			// irqnumber accepts only width 6.
			addPortIn("irqnumber", new int[] { 6 });

			addPort1In("endofpacket");

			// returns with the readdatavalid signal
			addPort1In("readdatavalid");
			
			// Master is requesting read data to be flushed
			addPort1Out("flush");

			addPort1Out("chipselect");
			
			addPort1Out("outputenable");

			// combined read & write data port named "data"
			addPort(new CBInterfaceKindPort("data", rwdWidths, 4));

			// burstcount
			addPortOut("burstcount", Misc.intRange(2, 32));
		}

		addExportPortKind();
		addResetRequestPortKind();
	} // end CBInterfaceKindAvalonMaster

	public String[] validateInterface(CBInterface iface, CBInterface msi)
	{
		// Collects warning strings in order; an empty result means no rule failed.
		Vector warnings = new Vector();

		// When checkForNoPorts reports true, the method returns at once with whatever that check
		// added, and skips every later rule.
		if(checkForNoPorts(iface, warnings)) return (String[]) warnings.toArray( new String[0] );
		
		
		//check simple rules
		super.checkForLegalPorts(iface, warnings);
		super.checkForDuplicatePortTypes(iface, warnings);

		//determine which ports this interface has
		boolean hasClk = iface.hasPortRole("clk", msi);
		boolean hasAddress = iface.hasPortRole("address");
		boolean hasWaitRequest = iface.hasPortRole("waitrequest");
		boolean hasIrq = iface.hasPortRole("irq");
		boolean hasReadData = iface.hasPortRole("readdata");
		boolean hasWriteData = iface.hasPortRole("writedata");
		boolean hasData = iface.hasPortRole("data");
		boolean hasByteEnable = iface.hasPortRole("byteenable");
		boolean hasRead = iface.hasPortRole("read");
		boolean hasWrite = iface.hasPortRole("write");
		boolean hasIrqNumber = iface.hasPortRole("irqnumber");
		boolean hasEndOfPacket = iface.hasPortRole("endofpacket");
		boolean hasReadDataValid = iface.hasPortRole("readdatavalid");
		boolean hasFlush = iface.hasPortRole("flush");
		boolean hasChipSelect = iface.hasPortRole("chipselect");
		boolean hasBurstCount = iface.hasPortRole("burstcount");

		
		//and now determine the interfaces..
		boolean hasWriteControl = hasWrite || (hasRead && hasChipSelect);
		boolean hasReadControl = hasRead || (hasWrite && hasChipSelect);

		// what is the widest IRQ?
		int irqWidth = 0;
		{
			// irqWidth stays 0 without an irq port, so the wide-irq rule below cannot fire.
			CBPort irqPort = iface.get1PortByRole( "irq" );
			if(irqPort!=null) irqWidth = irqPort.getWidth();
		}

		//check complex rules
		{
			
			//if irq is wide, then we shouldn't have irqnumber
			if(irqWidth>1 && hasIrqNumber) warnings.add(WIDE_IRQ_PROHIBITS_IRQNUMBER);
			
			//avalon master checks
			if(!hasClk) warnings.add(MUST_HAVE_CLK_SIGNAL);
			if(!hasAddress) warnings.add(MUST_HAVE_ADDRESS_SIGNAL);
			if(!hasWaitRequest) warnings.add(MUST_HAVE_WAITREQUEST_SIGNAL);
			// At least one of readdata, writedata, data or irq must be present, or the master has
			// nothing to do.
			if(!(hasReadData || hasWriteData || hasData || hasIrq))
				warnings.add(NEEDS_READ_WRITE_OR_IRQ_INTERFACE);

			//now check for good port sizing and form
			if(hasData)
			{
				// The combined data port excludes the separate read and write data ports and
				// readdatavalid, but each conflict is reported on its own.
				if(hasReadData) warnings.add(CANT_HAVE_DATA_AND_READDATA);
				if(hasWriteData) warnings.add(CANT_HAVE_DATA_AND_WRITEDATA);
				if(hasReadDataValid) warnings.add(CANT_HAVE_DATA_AND_READDATAVALID);
			}
			

			if(hasReadData || hasData)
			{
				//we also need a read control
				if(!hasReadControl)
					warnings.add(READ_INTERFACE_NEEDS_READ_CONTROL );
			}
			else
			{
				// These read-side signals are flagged only when there is neither readdata nor
				// data.
				if(hasFlush) warnings.add(FLUSH_NEEDS_READ_INTERFACE);
				if(hasReadDataValid) warnings.add(READDATAVALID_NEEDS_READ_INTERFACE);
				if(hasRead) warnings.add(READ_NEEDS_READ_INTERFACE);
			}
			
			// endofpacket and byteenable need some data port, whether read, write or combined.
			if(!(hasReadData || hasWriteData || hasData))
			{//neither read-only nor write-only interfaces have endofpacket or byteenable
				if(hasEndOfPacket) warnings.add(ENDOFPACKET_NEEDS_READ_OR_WRITE_INTERFACE);
				if(hasByteEnable) warnings.add(BYTEENABLE_NEEDS_READ_OR_WRITE_INTERFACE);
			}

			if(hasWriteData || hasData)
			{
				//we also need a write control
				if(!hasWriteControl)
					warnings.add( WRITE_INTERFACE_NEEDS_WRITE_CONTROL );
			}
			else
			{
				if(hasWrite) warnings.add(WRITE_SIGNAL_NEEDS_WRITE_INTERFACE);
			}
			
			// Chipselect checks require at least either a read or write signal
			if (hasChipSelect && !(hasWrite || hasRead)) warnings.add(CHIPSELECT_NEEDS_READ_OR_WRITE_SIGNAL);
			
			// irqnumber needs irq[1]!
			if(hasIrqNumber && !hasIrq ) warnings.add(IRQNUMBER_NEEDS_IRQ);

			// readdata width = writedata width
			if(hasReadData && hasWriteData)
			{
				// Only compared when both separate ports exist; a combined data port is not
				// checked here.
				int readwidth = getPortWidth(iface, "readdata");
				int writewidth = getPortWidth(iface, "writedata");
				if(readwidth != writewidth)
					warnings.add(READDATA_AND_WRITEDATA_WIDTH_MUST_MATCH);
			}

			// byteenable.width= data.width/8!
			if(hasByteEnable)
			{
				int readWidth = getPortWidth(iface, "readdata");
				int writeWidth = getPortWidth(iface, "writedata");
				int dataWidth = getPortWidth(iface, "data");
				// The widest data port sets the expected byteenable width. For example, readdata
				// and writedata of 64 give 64 / 8 = 8, so a byteenable of width 4 adds a warning.
				int maximumWidth = Math.max(Math.max(readWidth, writeWidth), dataWidth);
				int maximumByteenableWidth = maximumWidth / 8;
				int byteenableWidth = getPortWidth(iface, "byteenable");
				if(byteenableWidth != maximumByteenableWidth)
					warnings.add(BYTEENABLE_WIDTH_MUST_BE_1_8TH_THE_DATA_WIDTH);
			} 
			
			//warn against there being both a bus port and a burst count
			if(hasBurstCount && hasData) warnings.add(BURSTCOUNT_CANT_HAVE_DATA);
		}

		//return
		return (String[]) warnings.toArray(new String[] {});
	} // end validateInterface

	public void finalize(TalsaVik doc, CBInterface iface)
	{
		// The base class finalizes first, and the kind-specific values are then written on top of
		// it.
		super.finalize(doc, iface);

		boolean hasRead = iface.hasPortRole("read");
		boolean hasWrite = iface.hasPortRole("write");
		boolean hasBurstCount = iface.hasPortRole("burstcount");
		boolean hasTopLevelModule = doc.hasTopLevelModule();

		// The interface itself is the node that receives the widths, so they land under its own
		// SYSTEM_BUILDER_INFO.
		setAddressAndDataWidths(iface, iface);

		AltNode btss = getBusTypeSpecificSettingsNode(iface);

		// old settings
		String Do_Stream_Reads = btss.getValue("stream_reads", "0");
		String Do_Stream_Writes = btss.getValue("stream_writes", "0");
		String irq_scheme = btss.getValue("irq_scheme", "none");
		// Settings that are not present fall back to these defaults: streaming off, irq scheme
		// "none" and widths of 0.
		int irq_width = btss.getValueInt("irq_width", 0);
		int irq_number_width = btss.getValueInt("irq_number_width", 0);
		boolean Is_Asynchronous = btss.getValueBoolean("Is_Asynchronous");
		boolean isBigEndian = btss.getValueBoolean("Is_Big_Endian");

		// new settings
		boolean Has_IRQ = !"none".equals(irq_scheme);
		boolean irqIsSmart = "priority".equals(irq_scheme);
		String Interrupt_Range = "";
		String Irq_Scheme = "none";
		boolean Is_Readable = hasRead;
		boolean Is_Writable = hasWrite;
		// Outgoing signals are registered only for an asynchronous interface when the document has
		// no top-level module.
		boolean Register_Outgoing_Signals = !hasTopLevelModule && Is_Asynchronous;

		if(Has_IRQ)
		{
			Irq_Scheme = irqIsSmart ? "priority_encoded" : "individual_requests";

			// minimum interrupt number
			int minimumInterrupt = 0;

			// maximum interrupt number
			int maximumInterrupt;

			// the priority encoded scheme gives the irq number width; otherwise the irq width
			if(irqIsSmart)
			{
				// For example, an irq number width of 6 gives 2^6 - 1 = 63, so the range string is
				// "0-63".
				maximumInterrupt = (int) Math.pow(2.0, irq_number_width) - 1;
			}
			else
			{
				// For example, an irq width of 32 gives the range "0-31".
				maximumInterrupt = irq_width - 1;
			}
			Interrupt_Range = minimumInterrupt + "-" + maximumInterrupt;
		}

		AltNode designInfo = getSystemBuilderInfo(iface);
		designInfo.setValue("Do_Stream_Reads", Do_Stream_Reads);
		designInfo.setValue("Do_Stream_Writes", Do_Stream_Writes);
		designInfo.setValue("Is_Asynchronous", Is_Asynchronous);
		designInfo.setValue("Has_IRQ", Has_IRQ);
		designInfo.setValue("Irq_Scheme", Irq_Scheme);
		designInfo.setValue("Interrupt_Range", Interrupt_Range);
		designInfo.setValue("Is_Readable", Is_Readable);
		designInfo.setValue("Is_Writable", Is_Writable);
		designInfo.setValue("Register_Outgoing_Signals", Register_Outgoing_Signals);
		designInfo.setValue("Is_Big_Endian", isBigEndian);

		if(hasBurstCount)
		{
			// Read from the port itself rather than from the settings; the constructor allows
			// widths 2 to 32.
			int burstCountWidth = iface.get1PortByRole("burstcount").getWidth();

			// n = the number of bits in the burstCount port
			// max burst size = 2^(n-1).
			int maximumBurstSize = 1;
			// For example, a burstcount width of 4 gives 2^3 = 8. The guard keeps the size at 1
			// when the width is 0 or less.
			if(burstCountWidth>0) maximumBurstSize = ((int) Math.pow(2.0, burstCountWidth - 1));

			designInfo.setValue("Maximum_Burst_Size", maximumBurstSize);
		}
	} // end finalize

	public String getCustomGuinevereUIResourcePath()
	{
		// Fixed classpath-relative path to the UI description for this kind.
		return "resources/ikAvalonMaster.ptf";
	} // end getCustomGuinevereUIResourcePath

	/**
	 * Returns the larger of probe and the port's width; a null port leaves probe unchanged, so
	 * probe acts as a floor.
	 */
	private static int widerer(int probe, CBPort p)
	{
		if(p!=null)
		{
			int width = p.getWidth();
			if(probe<width) probe = width;
		}
		return probe;
	} // end widerer
	
	// sets address and data widths in SYSTEM_BUILDER_INFO of the given node
	private static void setAddressAndDataWidths(CBInterface iface, AltNode finalizedCommonDesignFormat)
	{
		// Floors for the derived widths: an address narrower than 4 is reported as 4, and data
		// narrower than 8 as 8.
		final int ADDRESS_WIDTH_MIN = 4;
		final int DATA_WIDTH_MIN = 8;
		final int DATA_WIDTH_MAX = 2048;

		CBPort rdp = iface.get1PortByRole("readdata");
		CBPort wdp = iface.get1PortByRole("writedata");
		CBPort dp = iface.get1PortByRole("data");

		// what is the widest width of all our ports?
		int Address_Width = widerer(ADDRESS_WIDTH_MIN, iface.get1PortByRole("address"));
		// Widest of readdata, writedata and data, never below 8; missing ports are skipped.
		int Data_Width = widerer(widerer(widerer(DATA_WIDTH_MIN, rdp),wdp), dp);

		// round the data width up to the next power of two, from 8 up to 2048
		for(int pow2w = 8; pow2w<=DATA_WIDTH_MAX; pow2w += pow2w)
		{
			// The first power of two that is at least the width wins. For example, 24 checks 8 and
			// 16, then stops at 32. A width above 2048 matches no step and is kept unrounded.
			if(Data_Width<= pow2w)
			{
				Data_Width = pow2w;
				break;
			}
		}

		// assign
		{
			// Both values are written under the node's SYSTEM_BUILDER_INFO path.
			finalizedCommonDesignFormat.setValue("SYSTEM_BUILDER_INFO/Address_Width", Address_Width);
			finalizedCommonDesignFormat.setValue("SYSTEM_BUILDER_INFO/Data_Width", Data_Width);
		}
	} // end setAddressAndDataWidths


}
