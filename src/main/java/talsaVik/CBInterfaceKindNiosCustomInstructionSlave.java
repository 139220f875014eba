/*
 * Defines the Nios custom-instruction slave interface kind. The constructor registers every
 * allowed port role with its width and direction. validateInterface runs the generic port checks
 * and then the role-combination rules. finalize turns the roles present and the bus-type-specific
 * settings into custom-instruction values in the system builder info. Any of clk, reset, clk_en or
 * start marks an interface as sequential for validation, while finalize picks the instruction type
 * from clk and done alone.
 */
package talsaVik;

import com.torrazo.utilities.altNode.AltNode;

import java.util.Vector;

import misc.Misc;

/**
 * Custom instructions
 * These are bizarre in that they are, or appear to be, like a connection,
 * except that the CPU is not visible. 
 */
public class CBInterfaceKindNiosCustomInstructionSlave extends CBInterfaceKind
{
	/**
	 * Error texts added by checkRequiredOrIllegalPortCombinations; each wraps the role name in
	 * HTML bold tags.
	 */
	public static final String COMBINATORIAL_CUSTOM_INSTRUCTION_INTERFACE_MUST_HAVE_A_SIGNAL_OF_TYPE_RESULT = "Combinatorial custom instruction interface must have a signal of type <b>result</b>.";
	public static final String COMBINATORIAL_CUSTOM_INSTRUCTION_INTERFACE_MUST_NOT_HAVE_A_SIGNAL_OF_TYPE_DONE = "Combinatorial custom instruction interface must not have a signal of type <b>done</b>.";
	public static final String SEQUENTIAL_CUSTOM_INSTRUCTION_INTERFACE_MUST_HAVE_A_SIGNAL_OF_TYPE_CLK_EN = "Sequential custom instruction interface must have a signal of type <b>clk_en</b>.";
	public static final String SEQUENTIAL_CUSTOM_INSTRUCTION_INTERFACE_MUST_HAVE_A_SIGNAL_OF_TYPE_RESET = "Sequential custom instruction interface must have a signal of type <b>reset</b>.";
	public static final String SEQUENTIAL_CUSTOM_INSTRUCTION_INTERFACE_MUST_HAVE_A_SIGNAL_OF_TYPE_CLK = "Sequential custom instruction interface must have a signal of type <b>clk</b>.";
	public static final String SIGNAL_DATAA_MUST_EXIST_IF_DATAB_EXISTS = "Signal <b>dataa</b> must exist if <b>datab</b> exists." ;
	/**
	 * Registers roles through the addPortIn/addPortOut overloads declared at the bottom of this
	 * class; n uses the int[] overload with the widths from Misc.intRange(1,8) rather than one
	 * fixed width.
	 */
	public CBInterfaceKindNiosCustomInstructionSlave()
	{
		setName("nios_custom_instruction slave");
		setTLA("ncs");
		addPortIn("dataa",32,"Ra input to custom instruction");
		addPortIn("datab",32,"Rb input to custom instruction");
		addPortOut("result",32,"Result output of custom instruction");
		addPortIn("clk",1,"System clock signal");
		addPortIn("clk_en",1,"Clock enable for sequential logic");
		addPortIn("reset",1,"Reset signal");
		addPortIn("start",1,"Start signal for sequential logic");
		addPortOut("done",1,"The done signal must be asserted when a variable cycle instruction has completed");
		addPortIn("n",Misc.intRange(1,8),"The N[] field of the custom instruction");
		addPortIn("a",5,"The A field of the custom instruction");
		addPortIn("b",5,"The B field of the custom instruction");
		addPortIn("c",5,"The C field of the custom instruction");
		addPortIn("readra",1,"The READRA field of the custom instruction");
		addPortIn("readrb",1,"The READRB field of the custom instruction");
		addPortIn("writerc",1,"The WRITERC field of the custom instruction");
		addExportPortKind();
	}
	/**
	 * Validates an interface.
	 * @param cbi The interface to check
	 * @param cbiOther Potentially matching interface; not used by this interface kind.
	 * @return 0 length if no errors, else an array of errors
	 */
	public String[] validateInterface(CBInterface cbi,CBInterface cbiOther)
	{
		Vector messages = new Vector();
		// The detailed checks run only when checkForNoPorts returns false; otherwise only what
		// that call added to messages is returned.
		if (! checkForNoPorts(cbi,messages))
			{
				super.checkForLegalPorts(cbi,messages);
				super.checkForDuplicatePortTypes(cbi,messages);
				checkRequiredOrIllegalPortCombinations(cbi,messages);
			}
		// Yields a zero-length array when no check added a message, matching the documented return
		// contract.
		return (String[])messages.toArray(new String[0]);
	}
	/**
	 * Checks for required ports or illegal combinations of ports.
	 * @param cbi The interface to check.
	 * @param messages Vector into which to place error messages.
	 */
	private void checkRequiredOrIllegalPortCombinations(CBInterface cbi,Vector messages)
	{
		boolean hasDataa = cbi.hasPortRole("dataa");
		boolean hasDatab = cbi.hasPortRole("datab");
		boolean hasResult = cbi.hasPortRole("result");
		boolean hasClk   = cbi.hasPortRole("clk");
		boolean hasReset = cbi.hasPortRole("reset");
		boolean hasClkEn = cbi.hasPortRole("clk_en");
		boolean hasStart = cbi.hasPortRole("start");
		boolean hasDone  = cbi.hasPortRole("done");
		Vector v = messages;
		// An interface with datab but no dataa gets exactly this one message from this rule.
		if (hasDatab && ! hasDataa)
						v.add(SIGNAL_DATAA_MUST_EXIST_IF_DATAB_EXISTS);
		// Any one sequential role makes clk, reset and clk_en all required, but start never is;
		// for example, a lone start port yields three messages (clk, reset, clk_en).
		if (hasClk || hasReset || hasClkEn || hasStart)
			{
				if (! hasClk)   v.add(SEQUENTIAL_CUSTOM_INSTRUCTION_INTERFACE_MUST_HAVE_A_SIGNAL_OF_TYPE_CLK);
				if (! hasReset) v.add(SEQUENTIAL_CUSTOM_INSTRUCTION_INTERFACE_MUST_HAVE_A_SIGNAL_OF_TYPE_RESET);
				if (! hasClkEn) v.add(SEQUENTIAL_CUSTOM_INSTRUCTION_INTERFACE_MUST_HAVE_A_SIGNAL_OF_TYPE_CLK_EN);
			}
		// Only with none of the four sequential roles does the combinatorial rule apply: done is
		// forbidden and result required, so dataa alone yields just the missing-result message.
		if ((! hasClk) && (! hasReset) && (! hasClkEn) && (! hasStart))
			{
				if (hasDone)
					{ v.add(COMBINATORIAL_CUSTOM_INSTRUCTION_INTERFACE_MUST_NOT_HAVE_A_SIGNAL_OF_TYPE_DONE); }
				if (! hasResult)
					{ v.add(COMBINATORIAL_CUSTOM_INSTRUCTION_INTERFACE_MUST_HAVE_A_SIGNAL_OF_TYPE_RESULT); }
			}
	}
	/**
	 * Get the path to the custom guinevere UI resource.
	 * @return The path of the resource to load to display a custom GUI
	 */
	public String getCustomGuinevereUIResourcePath()
	{ return "resources/ikCustomInstructionSlave.ptf"; }
	/**
	 * Called when interface is finalized.
	 * @param document The document
	 * @param cbi The interface being finalized
	 */
	public void finalize(TalsaVik document,CBInterface cbi)
	{
		super.finalize(document,cbi);
		AltNode node = this.getBusTypeSpecificSettingsNode(cbi);	
		String clockCycles = node.getValue("clock_cycles","");
		String macroName = node.getValue("macro_name","");
		// Blank settings fall back to 2 cycles and the name instruction_name.
		if ("".equals(clockCycles)) clockCycles = "2";
		if ("".equals(macroName))   macroName = "instruction_name";
		// Trims the name and collapses each run of spaces into one underscore, so " my  op "
		// becomes "my_op".
		String ciMacroName = macroName.trim().replaceAll(" +","_");
		String ciCycles = clockCycles;
		// Counts the operand ports present, giving 0, 1 or 2.
		int operands = 0;
		if (cbi.hasPortRole("dataa")) ++operands;
		if (cbi.hasPortRole("datab")) ++operands;
		// clk with done gives variable multicycle, clk without done gives fixed multicycle, and no
		// clk keeps combinatorial and forces the cycle count to "1" whatever clock_cycles says.
		String instType = "combinatorial";
		if (cbi.hasPortRole("clk"))
			{
				if (cbi.hasPortRole("done"))
							instType = "variable multicycle";
				else { 		instType = "fixed multicycle"; }
			}
			else { ciCycles = "1"; }
		// Address width comes from the first n port's width, or stays 0 when there is no n port.
		int addressWidth = 0;
		CBPort[] portsN = cbi.getPortsByRole("n");
		if (portsN.length != 0) addressWidth = portsN[0].getWidth();
		AltNode top = this.getSystemBuilderInfo(cbi);	
		top.setValue("/Is_Custom_Instruction","1");
		top.setValue("/Is_Visible","0");
		top.setValue("/Address_Width",addressWidth);
		top.setValue("/ci_macro_name",ciMacroName);
		top.setValue("/ci_operands",operands);
		top.setValue("/ci_cycles",ciCycles);
		top.setValue("/ci_inst_type",instType);
	}
	/**
	 * Output ports pass 2 as the third constructor argument where addPortIn passes 1, and also
	 * disable allowMany, which addPortIn leaves as the constructor set it.
	 */
	public CBInterfaceKindPort addPortOut(String name,int width,String description)
	{ CBInterfaceKindPort ip = new CBInterfaceKindPort(name,new int[] { width },2,false);
	  ip.description = description;
	  ip.allowMany = false;
	  ip.allowNSuffix = false;
	  return addPort(ip);
	}
	public CBInterfaceKindPort addPortIn(String name,int[] widths,String description)
	{ CBInterfaceKindPort ip = new CBInterfaceKindPort(name,widths,1,false);
	  ip.description = description;
	  ip.allowNSuffix = false; 
	  return addPort(ip); 
	}
	/**
	 * Wraps the single width in a one-element array so both input overloads share one path.
	 */
	public CBInterfaceKindPort addPortIn(String name,int width,String description)
	{ return addPortIn(name,new int[] { width },description); }
}
