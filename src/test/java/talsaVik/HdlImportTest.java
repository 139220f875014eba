/*
 * Runs the HDL import end to end and checks what it produces. XTestImport1HDLFile writes one
 * component folder per module, and the tests read each class.ptf back through AltNodePTF and
 * compare values by path. importWith drives CBImportHDL directly with either analyser back end,
 * flipping the shared static switch and restoring it in a finally block. Other tests cover
 * UpdateAComponent, software file copying, guessing interfaces and roles, and parsing widths and
 * parameters. Each test writes its inputs under the TemporaryFolder, so no files carry over
 * between tests.
 */
package talsaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrazo.sopceditor.app.UiDriver;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.altNode.AltNode;
import com.torrazo.utilities.altNode.AltNodePTF;

import java.io.File;

import misc.NamedObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The HDL import and the command-line tools, with stubs/bin on the PATH. */
public class HdlImportTest {

	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so the component
	 * folders and PTF files one test writes never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Two modules in two port styles: counter declares its ports in the header and has a readdata
	 * width that depends on WIDTH; pwm lists only port names in the header and declares them in
	 * the body. The avs_ and coe_ prefixes decide which interface each port joins.
	 */
	static final String VERILOG =
		"module counter #(parameter WIDTH = 8, parameter NAME = \"cnt\") (\n"
		+ "  input clk, input reset_n,\n"
		+ "  input avs_s1_read, output [WIDTH-1:0] avs_s1_readdata,\n"
		+ "  input avs_s1_write, input [7:0] avs_s1_writedata, output coe_led);\n"
		+ "endmodule\n"
		+ "module pwm(clk, avs_ctrl_write, avs_ctrl_writedata);\n"
		+ "  input clk; input avs_ctrl_write; input [31:0] avs_ctrl_writedata;\n"
		+ "  parameter INIT = \"1010\";\n"
		+ "endmodule\n";

	/**
	 * One entity whose generics have three types (integer, string, vector) and whose ports include
	 * a width built from TAPS and an inout vector, so both mappers can be compared on VHDL.
	 */
	static final String VHDL =
		"library ieee;\nuse ieee.std_logic_1164.all;\n"
		+ "entity filt is\n"
		+ "  generic ( TAPS : integer := 4; MODE : string := \"fast\"; INIT : std_logic_vector(3 downto 0) := \"1010\" );\n"
		+ "  port ( clk : in std_logic;\n"
		+ "         avs_s1_readdata : out std_logic_vector(TAPS*8-1 downto 0);\n"
		+ "         avs_s1_read : in std_logic;\n"
		+ "         coe_bus : inout std_logic_vector(7 downto 0) );\n"
		+ "end entity filt;\n";

	/**
	 * Writes text under the temporary root and returns the file, whose path the callers hand to
	 * the code under test.
	 */
	File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		AltFile.writeFile(f.getPath(), text);
		return f;
	}

	static AltNode readPtf(File f) throws Exception {
		return AltNodePTF.ptfFromFileOrURL(f.getPath());
	}

	/**
	 * Runs the command-line importer on VERILOG and returns the components folder, where each
	 * module gets its own subfolder; the printed output that UiDriver.stdout returns is not needed
	 * here.
	 */
	File importVerilog() throws Exception {
		final File hdl = write("two.v", VERILOG);
		final File dir = new File(tmp.getRoot(), "components");
		UiDriver.stdout(() -> XTestImport1HDLFile.main(new String[] {
			"--hdl_file=" + hdl.getPath(), "--components_dir=" + dir.getPath() }));
		return dir;
	}

	@Test
	public void importWritesOneComponentFolderPerModule() throws Exception {
		File dir = importVerilog();
		File counter = new File(dir, "counter");
		// The HDL file is copied under hdl/ with its name kept, and a generator script is written
		// beside class.ptf.
		assertTrue(new File(counter, "hdl/two.v").isFile());
		assertTrue(new File(counter, "cb_generator.pl").isFile());
		assertTrue(new File(dir, "pwm/class.ptf").isFile());

		// Path elements name a section by kind and name separated by a space, so "SLAVE s1" is the
		// slave named s1. The avs_s1_ port lands in that slave, while clk and reset_n sit in the
		// module-wide wiring.
		AltNode cls = readPtf(new File(counter, "class.ptf")).getChild("CLASS counter");
		assertEquals("read", cls.getValue("MODULE_DEFAULTS/SLAVE s1/PORT_WIRING/PORT avs_s1_read/type"));
		assertEquals("clk", cls.getValue("MODULE_DEFAULTS/PORT_WIRING/PORT clk/type"));
		assertEquals("reset_n", cls.getValue("MODULE_DEFAULTS/PORT_WIRING/PORT reset_n/type"));
		// Parameter WIDTH is stored in lower case under hdl_parameters with its default value 8.
		assertEquals("8", cls.getValue("MODULE_DEFAULTS/WIZARD_SCRIPT_ARGUMENTS/hdl_parameters/width"));
		assertEquals("hdl/two.v", cls.getValue("CB_GENERATOR/HDL_FILES/FILE/filepath"));
	}

	@Test
	public void importedSlaveGetsCycleTimingsAndASimulationDisplay() throws Exception {
		AltNode cls = readPtf(new File(importVerilog(), "counter/class.ptf")).getChild("CLASS counter");
		String sbi = "MODULE_DEFAULTS/SLAVE s1/SYSTEM_BUILDER_INFO/";
		// The imported slave gets timing values written with a cycles suffix, and the simulation
		// display lists clk as a signal.
		assertEquals("1cycles", cls.getValue(sbi + "Read_Wait_States"));
		assertEquals("0cycles", cls.getValue(sbi + "Setup_Time"));
		assertEquals("clk", cls.getValue("MODULE_DEFAULTS/SIMULATION/DISPLAY/SIGNAL x102/name"));
	}

	@Test
	public void customInstructionModulesWithoutSettingsAreWrittenWithDefaults() throws Exception {
		// add2 has only ncs_ data ports and is imported as combinatorial. mul also has clock,
		// clock enable, reset, start and done ports and is imported as variable multicycle. The
		// ncs_ci_ prefix puts mul's slave under the name ci, while add2's ports, which carry no
		// interface name, go to the default slave name.
		final File hdl = write("ci.v",
			"module add2 (input [31:0] ncs_dataa, input [31:0] ncs_datab, output [31:0] ncs_result);\n"
			+ "endmodule\n"
			+ "module mul (input ncs_ci_clk, input ncs_ci_clk_en, input ncs_ci_reset, input ncs_ci_start,\n"
			+ "  output ncs_ci_done, input [31:0] ncs_ci_dataa, output [31:0] ncs_ci_result);\n"
			+ "endmodule\n");
		final File dir = new File(tmp.getRoot(), "components");
		UiDriver.stdout(() -> XTestImport1HDLFile.main(new String[] {
			"--hdl_file=" + hdl.getPath(), "--components_dir=" + dir.getPath() }));
		AltNode add2 = readPtf(new File(dir, "add2/class.ptf")).getChild("CLASS add2");
		String sbi = "MODULE_DEFAULTS/SLAVE nios_custom_instruction_slave_0/SYSTEM_BUILDER_INFO/";
		assertEquals("combinatorial", add2.getValue(sbi + "ci_inst_type"));
		assertEquals("1", add2.getValue(sbi + "ci_cycles"));
		// With no settings of its own, the macro name falls back to instruction_name and the cycle
		// count to 1.
		assertEquals("instruction_name", add2.getValue(sbi + "ci_macro_name"));
		AltNode mul = readPtf(new File(dir, "mul/class.ptf")).getChild("CLASS mul");
		assertEquals("variable multicycle",
			mul.getValue("MODULE_DEFAULTS/SLAVE ci/SYSTEM_BUILDER_INFO/ci_inst_type"));
	}

	@Test
	public void importWithoutItsSwitchesSaysWhatItNeeds() {
		// With no arguments the tool prints one message for each missing switch plus an error
		// count, and the test reads that output instead of expecting an exception.
		String out = UiDriver.stdout(() -> XTestImport1HDLFile.main(new String[0]));
		assertTrue(out, out.contains("need --components_dir"));
		assertTrue(out, out.contains("need --hdl_file"));
		assertTrue(out, out.contains("2 errors."));
	}

	@Test
	public void updateRewritesAComponentAndPrintsASection() throws Exception {
		final File counter = new File(importVerilog(), "counter");
		// Setting the modification time to 0 lets the later assertion prove that the update wrote
		// class.ptf again.
		new File(counter, "class.ptf").setLastModified(0);
		String out = UiDriver.stdout(() -> UpdateAComponent.main(new String[] {
			"--component=" + counter.getPath(), "--gatherfiles=0",
			"--printsection=CLASS/MODULE_DEFAULTS/WIZARD_SCRIPT_ARGUMENTS" }));
		// The printed section shows the HDL parameters with their defaults, 8 for WIDTH and cnt
		// for NAME.
		assertTrue(out, out.contains("width = \"8\"") && out.contains("name = \"cnt\""));
		assertTrue(new File(counter, "class.ptf").lastModified() > 0);

		out = UiDriver.stdout(() -> UpdateAComponent.main(new String[] {
			"--component=" + counter.getPath(), "--printsection=CLASS/NO_SUCH" }));
		// A section path that does not exist gives a printed "is null" message instead of a
		// failure.
		assertTrue(out, out.contains("Section \"CLASS/NO_SUCH\" is null."));
	}

	@Test
	public void aComponentWhoseLastAssignmentLacksItsSemicolonIsNotReadNorOverwritten() throws Exception {
		// The last assignment has no semicolon, so the PTF cannot be parsed: readComponent returns
		// false, UpdateAComponent prints "cannot read", and the file still ends with the same
		// text.
		final File ptf = write("class.ptf", "CLASS c\n{\n   ASSOCIATED_FILES\n   {\n   }\n}\nlast = \"1\"\n");
		assertFalse(new TalsaVik().readComponent(tmp.getRoot().getPath()));

		String out = UiDriver.stdout(() -> UpdateAComponent.main(new String[] { "--component=" + tmp.getRoot().getPath() }));
		assertTrue(out, out.contains("cannot read"));
		assertTrue(AltFile.readFile(ptf.getPath()).endsWith("last = \"1\"\n"));
	}

	static CBPort port(TalsaVik doc, String name) {
		return (CBPort) named(doc.getAllPorts(), name);
	}

	static CBParameter parameter(TalsaVik doc, String name) {
		return (CBParameter) named(doc.getParameters(), name);
	}

	/**
	 * Linear search by getNOName that returns the first match, or null if none matches. Callers
	 * cast the result, so the array must hold only CBPort or CBParameter objects.
	 */
	static NamedObject named(NamedObject[] objects, String name) {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i].getNOName().equals(name)) {
				return objects[i];
			}
		}
		return null;
	}

	static TalsaVik importWith(boolean xml, File hdl, String module) {
		// The two toggles together leave the switch as it was. wasXml is the negated result of the
		// first toggle, which this code takes as the setting before the call.
		boolean wasXml = !CBImportHDL.toggleUseQuartusMapXML();
		CBImportHDL.toggleUseQuartusMapXML();
		// The switch is flipped only when the wanted mode differs. The finally block undoes that
		// same flip even if hdlToComponent throws, so the static setting does not leak into later
		// tests.
		if (wasXml != xml) {
			CBImportHDL.toggleUseQuartusMapXML();
		}
		try {
			// hdlToComponent gives one document per module, and the loop picks the one whose
			// top-level module name matches. Passing null gives no extra files, such as the VHDL
			// package used in the test for paths with spaces.
			TalsaVik[] docs = new CBImportHDL().hdlToComponent(hdl.getPath(), null);
			for (int i = 0; i < docs.length; i++) {
				if (docs[i].getTopLevelModule().equals(module)) {
					return docs[i];
				}
			}
			return null;
		} finally {
			if (wasXml != xml) {
				CBImportHDL.toggleUseQuartusMapXML();
			}
		}
	}

	@Test
	public void bothMappersReadVerilogPortsAndParametersByTheirOwnRules() throws Exception {
		File hdl = write("two.v", VERILOG);
		TalsaVik xml = importWith(true, hdl, "counter");
		TalsaVik bsf = importWith(false, hdl, "counter");
		assertNotNull(bsf);
		for (TalsaVik doc : new TalsaVik[] { xml, bsf }) {
			assertEquals(8, port(doc, "avs_s1_writedata").getWidth());
			assertEquals("input", port(doc, "avs_s1_writedata").getDirection());
			// readdata's width depends on WIDTH, so no fixed width is known and -1 is returned.
			assertEquals(-1, port(doc, "avs_s1_readdata").getWidth());
			assertEquals("8", parameter(doc, "WIDTH").getDefaultValue());
		}
		// The XML mapper turns the range into high minus low plus one, while the BSF mapper keeps
		// the range as written with "..".
		assertEquals("(WIDTH-1) - (0) + 1", port(xml, "avs_s1_readdata").getWidthExpression());
		assertEquals("WIDTH-1..0", port(bsf, "avs_s1_readdata").getWidthExpression());
		assertEquals("cnt", parameter(xml, "NAME").getDefaultValue());
		// The BSF mapper keeps the quotes on a string default and types the parameter as string;
		// the XML mapper strips the quotes.
		assertEquals("\"cnt\"", parameter(bsf, "NAME").getDefaultValue());
		assertEquals("string", parameter(bsf, "NAME").getType());
	}

	@Test
	public void bothMappersReadVhdlGenericsAndVectors() throws Exception {
		File hdl = write("filt.vhd", VHDL);
		TalsaVik xml = importWith(true, hdl, "filt");
		TalsaVik bsf = importWith(false, hdl, "filt");
		for (TalsaVik doc : new TalsaVik[] { xml, bsf }) {
			// coe_bus is declared "7 downto 0", which gives 8 bits under both mappers.
			assertEquals(8, port(doc, "coe_bus").getWidth());
			assertEquals("inout", port(doc, "coe_bus").getDirection());
			assertEquals("std_logic_vector(3 downto 0)", parameter(doc, "INIT").getType());
			assertEquals("integer", parameter(doc, "TAPS").getType());
		}
		assertEquals("(TAPS*8-1) - (0) + 1", port(xml, "avs_s1_readdata").getWidthExpression());
		// The library named in the "library ieee" clause is recorded on the document.
		assertEquals("ieee", xml.getLibraries()[0]);
	}

	@Test
	public void analyserErrorsComeBackAsImportErrors() throws Exception {
		File bad = write("bad.v", "// no module here\n");
		CBImportHDL importer = new CBImportHDL();
		// A file with no module gives zero components; the analyser's messages are kept as import
		// errors instead of being thrown.
		assertEquals(0, importer.hdlToComponent(bad.getPath(), null).length);
		String[] errors = importer.getHdlToComponentErrors();
		assertTrue(errors.length > 0 && errors[0].contains("Error"));
		// Reading the errors clears them, so the second call returns null.
		assertNull(importer.getHdlToComponentErrors());
	}

	@Test
	public void swFilesWithAFolderAreCopiedAndListedInComponentMk() throws Exception {
		File c = write("driver.c", "int x;\n");
		File h = write("regs.h", "#define X 1\n");
		TalsaVik doc = new TalsaVik();
		doc.setComponentFolderPath(new File(tmp.getRoot(), "comp").getPath());
		CBSWFile src = new CBSWFile(doc.getComponentFolderPath());
		src.setFilePath(c.getPath());
		// The type string chooses the subfolder under the component folder: HAL/src/ for the
		// source file and inc/ for the header.
		src.setType("Software Files (HAL/src/)");
		doc.addSWFile(src);
		CBSWFile inc = new CBSWFile(doc.getComponentFolderPath());
		inc.setFilePath(h.getPath());
		inc.setType("Registers (inc/)");
		doc.addSWFile(inc);
		assertTrue(doc.writeComponent(true));

		File comp = new File(tmp.getRoot(), "comp");
		assertTrue(new File(comp, "HAL/src/driver.c").isFile());
		assertTrue(new File(comp, "inc/regs.h").isFile());
		String mk = AltFile.readFile(new File(comp, "HAL/src/component.mk").getPath());
		// component.mk lists the copied source file but not the header placed under inc/.
		assertTrue(mk, mk.contains(" driver.c") && !mk.contains("regs.h"));
	}

	@Test
	public void portNamesChooseTheInterfaceKindAndRole() {
		CBImportHDL importer = new CBImportHDL();
		// reset_n maps to gls, an avm_ prefix to avm and an _ats suffix to ats. A name with no
		// known tag falls back to the default kind, which is avs until setDefaultInterfaceKindTLA
		// changes it.
		assertEquals("gls", importer.guessTLA("reset_n"));
		assertEquals("avm", importer.guessTLA("avm_dma_address"));
		assertEquals("ats", importer.guessTLA("data_ats"));
		assertEquals("avs", importer.guessTLA("led_pins"));
		importer.setDefaultInterfaceKindTLA("ncs");
		assertEquals("ncs", importer.guessTLA("led_pins"));
	}

	@Test
	public void portsAreGroupedIntoInterfacesByName() throws Exception {
		TalsaVik doc = importWith(true, write("two.v", VERILOG), "counter");
		CBInterface[] ifcs = doc.getInterfaces();
		// counter gives three interfaces: the avs_s1_ ports form slave s1 at index 1, and coe_led
		// gets the export role in avalon_slave_0 at index 2.
		assertEquals(3, ifcs.length);
		assertEquals("s1", ifcs[1].getInterfaceName());
		assertEquals("avalon slave", ifcs[1].getBusType());
		assertNotNull(ifcs[1].getPort("avs_s1_readdata"));
		assertEquals("readdata", ifcs[1].getPort("avs_s1_readdata").getRole());
		assertEquals("avalon_slave_0", ifcs[2].getInterfaceName());
		assertEquals("export", ifcs[2].getPort("coe_led").getRole());
	}

	@Test
	public void bsfParameterTypesFollowTheirDefaults() throws Exception {
		// A hand-written BSF symbol with a 4-bit output q[3..0] and three parameters: a quoted bit
		// string, a quoted word and a bare number.
		String bsf = "(header \"symbol\" (version \"1.1\"))\n(symbol (rect 0 0 10 10)\n"
			+ " (port (pt 0 8) (output) (text \"q[3..0]\"))\n"
			+ " (parameter \"BITS\" \"\\\"1010\\\"\" \"\")\n"
			+ " (parameter \"LABEL\" \"\\\"hi\\\"\" \"\")\n"
			+ " (parameter \"N\" \"8\" \"\"))\n";
		File f = write("m.bsf", bsf);
		// Under Verilog rules (true), the quoted bit string "1010" becomes an integer written in
		// hex, 0xa. Under VHDL rules (false), the same default becomes a std_logic_vector of 4
		// bits.
		CBQuartusMapBSF verilog = new CBQuartusMapBSF(f.getPath(), true);
		CBParameter[] p = verilog.getParameters();
		assertEquals("integer", p[0].getType());
		assertEquals("0xa", p[0].getDefaultValue());
		assertEquals("string", p[1].getType());
		assertEquals("integer", p[2].getType());
		assertEquals(4, verilog.getPorts()[0].getWidth());
		CBQuartusMapBSF vhdl = new CBQuartusMapBSF(f.getPath(), false);
		assertEquals("std_logic_vector(3 downto 0)", vhdl.getParameters()[0].getType());
	}

	@Test
	public void pathsWithSpacesReachTheAnalyserWhole() throws Exception {
		// Spaces in both the folder name and the file name must survive the trip to the analyser
		// for either mapper to find counter. An extra package path with a space must still let
		// filt import as a single document.
		File dir = new File(tmp.getRoot(), "my designs");
		dir.mkdir();
		File hdl = new File(dir, "two parts.v");
		AltFile.writeFile(hdl.getPath(), VERILOG);
		assertNotNull(importWith(true, hdl, "counter"));
		assertNotNull(importWith(false, hdl, "counter"));
		File pkg = write("my pkg.vhd", "package p is\nend package p;\n");
		TalsaVik[] docs = new CBImportHDL().hdlToComponent(write("filt.vhd", VHDL).getPath(),
			new String[] { pkg.getPath() });
		assertEquals(1, docs.length);
	}

	@Test
	public void ascendingRangesGiveTheirBitCount() throws Exception {
		// An ascending range [0:7] gives the same 8 bits as [7:0].
		File hdl = write("asc.v", "module asc (input clk, input [0:7] avs_s1_writedata, input avs_s1_write);\n"
			+ "endmodule\n");
		assertEquals(8, port(importWith(true, hdl, "asc"), "avs_s1_writedata").getWidth());
	}
}
