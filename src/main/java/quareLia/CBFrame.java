package quareLia;

import talsaVik.TalsaVik;
import talsaVik.CBHDLFile;
import talsaVik.CBHDLFileLists;
import talsaVik.CBImportHDL;
import talsaVik.CBInterface;
import talsaVik.CBInterfaceKind;
import talsaVik.CBParameter;
import talsaVik.CBPort;
import talsaVik.CBSWFile;

import com.torrazo.sopceditor.app.CBGvGenericTable;
import com.torrazo.sopceditor.app.EditorFrame;
import com.torrazo.sopceditor.doc.EditorDocument;
import com.torrazo.sopceditor.doc.EditorNode;
import com.torrazo.utilities.AltConsole;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.altNode.AltNode;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;

import jptf.jptf_2;

import misc.EasyFileFilter;
import misc.Jptfesque;
import misc.Misc;
import misc.NamedObject;

import sopc_wizard.sopc_event;
import sopc_wizard.sopc_node;
import sopc_wizard.sopc_section;
import sopc_wizard.sopc_ui_combo;
import sopc_wizard.sopc_wizard_2;

/** 
 *	Class CBFrame corresponds to the Window that pops up when the user
 *	enters the Editing Mode of the Component Builder.
 *  Technically, it's a form.
 */

public class CBFrame extends EditorFrame {
	private static String HDL_SUFFIXES = ".v,.vhd,.vhdl";
	private static String[] HDL_FILE_TYPES = { "verilog", "vhdl", "vhdl" };
	private static String CONSTRAINT_SUFFIXES = ".tcl";

	// The document that gets turned into a class.ptf
	// (TalsaVik is a subclass of EditorDocument).
	private TalsaVik theDocument;

	// Caches what has been read from the HDL files (top level module
	// choices and the documents built from them).
	private CBFrameRealtime cbFrameRealtime = null;

	public String defaultInterfaceKindTLA; // e.g. "avs"

	static final String interfaceSectionPrefix = "bus_interface_";
	static final String interfaceTableIDPrefix = "interface_bus_table_";

	public CBFrame() {
		defaultInterfaceKindTLA = "avs";
		cbFrameRealtime = new CBFrameRealtime(this);
	}
	
	public void setDefaultInterfaceKind(String kindTLA) {
		defaultInterfaceKindTLA = kindTLA;
	}

	/**
	 * getNewDocument() is called by newDocument() to instantiate a new
	 * document. Simple for us, just "new TalsaVik".
	 */

	protected EditorDocument getNewDocument(boolean primary) {
		return new TalsaVik();
	}

	/**
	 * Set a new document
	 */

	public void setEditorDocument(EditorDocument newDocument) {	
		theDocument = (TalsaVik)newDocument;
		theDocument.setInstantiatedInSystemModule(isBasedOnHDL());

		cbFrameRealtime.setDocument(theDocument);

		super.setEditorDocument(newDocument);
		// The new document's data store starts with the HDL reader in use; toggling twice leaves
		// the reader as it was and gives its state.
		CBImportHDL.toggleUseQuartusMapXML();
		dataStore.set_data("useQuartusMapXML", CBImportHDL.toggleUseQuartusMapXML());
	}

	// Adds a row for the port to the Interface Ports Table.
	public void addPort(CBGvGenericTable table, CBPort port, CBInterface iface) {
		sopc_section guiPortRow = new sopc_section();

		int width = port.getWidth();
		String widthString = 
			width > 0
			? ("" + width)
			: (port.getWidthExpression());

		guiPortRow.set_name("ROW");
		guiPortRow.set_data("");
		if (iface == null)
			throw new Error("Program error: null interface");
		// The row is keyed by the interface name. insideGuiToDocument maps it back through that
		// name.
		guiPortRow.set_data("interface", iface.getNOName());
		guiPortRow.set_data("name", port.getPortName());
		// A positive width is shown as a number. Zero or -1 shows the width expression instead.
		guiPortRow.set_data("width", widthString);
		guiPortRow.set_data("role", port.getRole());
		guiPortRow.set_data("vhdl_record_name", port.getRecordName());
		guiPortRow.set_data("vhdl_record_type", port.getRecordType());
		setPortRowDirection(guiPortRow, port.getDirection());
		guiPortRow.set_data("number", port.getSortNumber());

		CBInterfaceKind kind = iface.getBusKindInstance();

		String roleChoices;
		// For HDL-based components, role choices are narrowed to those that fit the port's
		// direction and width. Otherwise all roles are offered.
		if (isBasedOnHDL())
			roleChoices = kind.getMatchingRoles(port.getDirection(), port.getWidth());
		else
			roleChoices = kind.getMatchingRoles("", -1);
		guiPortRow.set_data("role_combo_box_items", roleChoices);
		table.addRow(guiPortRow);
	}

	// The port table shows "inout" as "bidir".
	private static void setPortRowDirection(sopc_section row, String direction) {
		// Undone by getPortRowDirection when rows are read back.
		if (direction.equals("inout"))
			direction = "bidir";
		row.set_data("direction", direction);
	}

	private void documentToGUI_HDLFiles() {
		getHDLFileListTable().empty();
		CBHDLFile[] hdlFiles = theDocument.getHDLFileLists().getHDLFiles(theDocument);
		for (int i = 0; i < hdlFiles.length; i++) {
			CBHDLFile hdlFile = hdlFiles[i];
			addHDLFileToGUI(hdlFile);
		}
	}

	private void cbDeleteParameter() {
		if (isBasedOnHDL())
			return;

		int howMany = getHDLParameterTable().deleteSelectedRows();
		AltConsole.dprint(3, "deleted " + howMany + " parameters");
	}

	private void cbAddParameter() {
		if (isBasedOnHDL())
			return;

		CBParameter param = new CBParameter();
		// Made unique against the document's current parameters, starting from the root
		// "parameter".
		param.setParameterName(Misc.getUniqueName(theDocument.getParameters(), "parameter"));
		param.setDefaultValue("default_value");
		param.setType("string");
		param.setEditable(true);
		cbAddParameter(param);
	}

	private void cbAddParameter(CBParameter param) {
		addParameterToTable(param);
		// The document is refreshed at once so the new parameter takes part in later uniqueness
		// checks.
		guiToDocument();
	}

	private void addParameterToTable(CBParameter param) {
		CBGvGenericTable table = getHDLParameterTable();
		sopc_section guiParameterRow = new sopc_section();
		guiParameterRow.set_is_section(true);
		guiParameterRow.set_data("parameter_name", param.getNOName());
		guiParameterRow.set_data("type", param.getType());
		guiParameterRow.set_data("default_value", param.getDefaultValue());
		guiParameterRow.set_data("editable", param.getEditable());
		guiParameterRow.set_data("tooltip", param.getTooltip());
		table.addRow(guiParameterRow);
	}

	// Return the row in the table that has the cell data equal to fname
	private sopc_section findFileTableRow(CBGvGenericTable table, String fname) {
		// Searches from the last row up and returns the first match, or null when no row has that
		// file name.
		for (int i = table.getRowCount() - 1; i >= 0; i--) {
			sopc_section row = table.getRow(i);
			if (row.get_data("filename").equals(fname))
				return row;
		}
		return null;
	}

	protected void updateAfterSave() {
		updateHDLTableTooltips();
	}

	private void updateHDLTableTooltips() {
		CBHDLFile[] hdlFiles = theDocument.getHDLFileLists().getHDLFiles(theDocument);
		for (int i = 0; i < hdlFiles.length; i++) {
			String fullPath = hdlFiles[i].getAbsoluteFilePath();
			String fname = AltFile.getName(fullPath);
			// Assumes every HDL file in the document has a row with the same short name.
			sopc_section row = findFileTableRow(getHDLFileListTable(), fname);
			row.set_data("absolute_file_path", fullPath);
			row.set_data("filename_tooltip", fullPath);
		}
	}

	// If the name is addMe's name is already in the list, then
	// delete the version in the list.
	private void addHDLFileToDocument(CBHDLFile addMe) {
		CBHDLFileLists lists = theDocument.getHDLFileLists();
		CBHDLFile[] listFiles = lists.getHDLFiles(theDocument);
		String addMeName = AltFile.getName(addMe.getAbsoluteFilePath());
		// Files sharing addMe's short name are removed first, so the list holds at most one file
		// per short name.
		for (int i = listFiles.length - 1; i >= 0; i--) {
			CBHDLFile hdlFile = listFiles[i];
			if (addMeName.equals(AltFile.getName(hdlFile.getAbsoluteFilePath())))
				lists.deleteHDLFile(hdlFile);
		}
		lists.addHDLFile(addMe);
	}

	// If the name is hdlFile's name is already in the list, then
	// delete the version in the list.
	private void addHDLFileToGUI(CBHDLFile hdlFile) {
		CBGvGenericTable table = getHDLFileListTable();
		String fullName = hdlFile.getAbsoluteFilePath();
		String shortName = AltFile.getName(fullName);
    
		sopc_section oldRow = findFileTableRow(table, shortName);
		if (oldRow != null)
			table.deleteRow(oldRow);

		sopc_section guiHDLFileRow = new sopc_section();
		guiHDLFileRow.set_is_section(true);
		guiHDLFileRow.set_data("filename", shortName);
		guiHDLFileRow.set_data("absolute_file_path", fullName);
		guiHDLFileRow.set_data("filename_tooltip", fullName);
		guiHDLFileRow.set_data("use_in_simulation", hdlFile.getUseInSimulation());
		guiHDLFileRow.set_data("use_in_synthesis", hdlFile.getUseInSynthesis());
		guiHDLFileRow.set_data("info", prettyFileInfo(new File(fullName)));
		table.addRow(guiHDLFileRow);
	}

	// If the name is addMe's name is already in the list, then
	// delete the version in the list.
	private void addSWFile(CBSWFile addMe) {
		CBGvGenericTable table = getSWFileListTable();

		String fullName = addMe.getAbsoluteFilePath();
		String shortName = AltFile.getName(fullName);
    
		sopc_section oldRow = findFileTableRow(table, shortName);
		if (oldRow != null)
			table.deleteRow(oldRow);

		sopc_section guiSWFileRow = new sopc_section();
		guiSWFileRow.set_is_section(true);
		guiSWFileRow.set_data("filename", shortName);
		guiSWFileRow.set_data("absolute_file_path", fullName);
		guiSWFileRow.set_data("filename_tooltip", fullName);
		guiSWFileRow.set_data("type", addMe.getType());
		guiSWFileRow.set_data("info", prettyFileInfo(new File(fullName)));
		table.addRow(guiSWFileRow);
		// Copies the tables back into the document after each added file.
		guiToDocument();
	}

	// ***********************************************************************
	// Copy stuff from theDocument to the gui
	// ***********************************************************************

	private void rebuildInterfacesGUI() {
		TalsaVik document = theDocument;
		CBInterface interfaces[] = document.getInterfaces();

		deleteEnoughInterfaceDataStoreSections();

		// Any time an interface is added or deleted, rebuild the
		// whole Port Editor Map... pretty simple until we get to
		// huge files...
		buildInterfacePortTable(document, interfaces);

		// Re-built all of the guinevere stuff below the PortEditorMap 
		// table from scratch, toooooo.
		buildGroupOfInterfaces(interfaces, "interface_settings", false, true);

		// Add a copy of the name field, but different from "presentation".
		for (int i = 1 /*skip global interface*/; i < interfaces.length; i++) {
			// Index 0 is the global interface and gets no name or kind entry. "original_name" lets
			// insideGuiToDocument detect a rename.
			jptf_2 section = getInterfaceDataStoreSection(i, true);
			CBInterface anInterface = interfaces[i];
			section.set_data("name", anInterface.getNOName());
			section.set_data("original_name", anInterface.getNOName());
			section.set_data("kind", anInterface.getBusType());
		}
	}

	private void buildInterfacePortTable(TalsaVik document, CBInterface interfaces[]) throws Error {
		CBGvGenericTable portTable = getGvTable("interface_port_table");

		// Remember which row(s) are selected...
		int[] selectedRows = portTable.getSelectedRows();
		// With an empty table there is no selection to keep, so row 0 is selected once the rows
		// are rebuilt.
		if (portTable.getRowCount() == 0)
			selectedRows = new int[]{0};

		portTable.empty();
		
		for (int j = 0; j < interfaces.length; j++) {
			CBInterface theInterface = interfaces[j];
			CBPort ports[] = theInterface.getPorts();
			for (int i = 0; i < ports.length; i++) {
				CBPort port = ports[i];
				addPort(portTable, port, theInterface);
			}
		}

		populatePortTableInterfaceComboBox();
		
		// Sort the rows by their "number".
		portTable.getInternalTableModel().sort(new Comparator() {
		    public int compare(Object rowA, Object rowB) {
		      int numberA = ((sopc_section)rowA).get_assignment_int("number");
		      int numberB = ((sopc_section)rowB).get_assignment_int("number");
		      return numberA < numberB ? -1 : (
		    	(numberA > numberB ? 1 : 0));
		    } });
    
		// Re-select the same rows that were selected BEFORE 
		// the table was emptied...
		portTable.setSelectedRows(selectedRows);
	}
	
	private void populatePortTableInterfaceComboBox() {
		CBGvGenericTable portTable = getGvTable("interface_port_table");
		if (portTable == null)
			return;
		ArrayList ar = new ArrayList();
		CBInterface[] interfaces = theDocument.getInterfaces();
		for (int i = 0; i < interfaces.length; i++)
			ar.add(interfaces[i].getNOName());

		String[] kinds = CBInterfaceKind.getKinds(false);
		for (int i = 0; i < kinds.length; i++)
			ar.add("<html><font color=\"black\"><i>new " + kinds[i] + "...</i></font>");

		portTable.setColumnComboBoxItems("interface", 
			(String[]) ar.toArray(new String[0]));
	}

	// Replaces the "<groupId>_subgroup" section inside "<groupId>_group"
	// with a freshly built one holding a widget group per interface.
	private void buildGroupOfInterfaces(CBInterface interfaces[], String groupId, boolean writable, boolean enableCustomUI) throws Error {
		String groupName = groupId + "_group";
		String subgroupName = groupId + "_subgroup";

		Jptfesque guiDef = new Jptfesque();
		guiDef.set_name("GROUP");
		guiDef.appendAssignment("id", subgroupName);
		guiDef.set_is_section(true);

		sopc_node oldSubgroup = get_section_by_id(subgroupName);

		// A length of 1 means the document holds only the global interface, so a placeholder text
		// is shown instead of interface groups.
		if (interfaces.length == 1) {
			guiDef.beginSection("TEXT");
			guiDef.appendAssignment("title", "(No interfaces)");
			guiDef.endSection();
		} else {
			for (int i = 1 /*skip global interface*/; i < interfaces.length; i++) {
				CBInterface ifc = interfaces[i];
				addInterfaceWidgets(guiDef, i, interfaces.length, ifc, writable, enableCustomUI);
			}
		}

		sopc_node group = get_section_by_id(groupName);
		// The old subgroup is removed before the new one goes in at position 0, so the group never
		// holds two subgroups with the same id.
		group.delete_ui(oldSubgroup);
		group.insert_ui(guiDef, 0);
	}
  
	private sopc_ui_combo getTLMCombo() {
		return (sopc_ui_combo)get_section_by_id("top_level_module");
	}

	public void populateTopLevelModuleCombo() {
		populateTopLevelModuleCombo(false);
	}

	/* The top level module is only changed if the current one is not in the list. */
	public void populateTopLevelModuleCombo(boolean forcePopulate) {
		sopc_ui_combo combo = getTLMCombo();
		String tlmName = theDocument.getTopLevelModule();
		boolean containsTLM = false;

		combo.delete_items();

		// Set the combo items.  Each combo item is a displayed string and
		// the string that will actually be stored (example: displayed is
		// "file: <b>module</b>" and stored is "file:module").
		String[] choices = cbFrameRealtime.getTopLevelModuleChoices();
		for (int i = 0; i < choices.length; i++) {
			String fileNameColonModuleName = choices[i];
			// Choices and the document's top level module are both in "file:module" form, so a
			// plain string match tells whether the current module is still offered.
			containsTLM |= fileNameColonModuleName.equals(tlmName);
			// Each choice is expected to hold one colon. Index 0 is the file name and index 1 the
			// module name.
			String[] fileNameAndModuleName = fileNameColonModuleName.split(":");
			String displayName =
				"<html>" 
				+ fileNameAndModuleName[0] 
				+ ": <b>"
				+ fileNameAndModuleName[1] 
				+ "</b></html>";
			combo.add_item(displayName, fileNameColonModuleName);
		}
		
		// If no HDL files...
		if (choices.length == 0)
			combo.add_item(
				"<html><i><font color='#808080'>No HDL Files</font></i></html>", "");
		combo.rebuild();

		/*
		 * If the topLevelModule is not one of the choices, then set it.
		 */
		if (!containsTLM) {
			String wantedTlmName;
			if (choices.length > 0)
				wantedTlmName = choices[0];
			else
				wantedTlmName = "";
			
			// Without forcePopulate, the document only changes when at least one choice exists and
			// the first choice differs from the current module. So an empty list never clears the
			// module unless forced.
			boolean useWantedTlm = forcePopulate || 
				(!wantedTlmName.equals(theDocument.getTopLevelModule())
				&& 
				choices.length > 0);
			
			if (useWantedTlm) {
				// The dataStore and the document are both set so that the next GUI-to-document
				// copy reads back the same module.
				dataStore.set_data("topLevelModule", wantedTlmName);
				theDocument.setTopLevelModule(wantedTlmName);
				cbTopLevelModule();
			}
		}
	}

	private void addInterfaceWidgets(
		Jptfesque guiDef, 
		int typeIndex, 
		int typeCount, 
		CBInterface ifc, 
		boolean writable, 
		boolean enableCustomUI) throws Error {

		String interfaceHtml = null;

		// Section "bus_interface_4/collapsed" : is the GROUP collapsed ?
		boolean collapsed = "1".equals(
			dataStore.get_data_by_path(
				interfaceSectionPrefix + typeIndex + "/collapsed"));

		CBInterfaceKind kind = ifc.getBusKindInstance();

		// interfaceId is the id of the interface's GROUP in the GUI.
		// "interface_4" is interface #5 (indexes start at 0)
		String interfaceId = "interface_" + typeIndex;
 
		// srcps is the path of the interface's section in the DataStore,
		// such as "bus_interface_4/"
		String srcps = interfaceSectionPrefix + typeIndex + "/";

		Jptfesque newGroup = guiDef.beginSection("GROUP");
		guiDef.appendAssignment("layout", "flow");
		guiDef.appendAssignment("align", "left");

		/*
		 * Add in the interface specific context.
		 */
		guiDef.beginSection("CONTEXT");
		// For example "bus_interface_4/" gives INTERFACE "bus_interface_4".
		guiDef.appendAssignment("INTERFACE", srcps.replaceAll("/$", ""));
		guiDef.appendAssignment("PORTS_BY_ROLE", srcps + "PORTS_BY_ROLE");
		guiDef.appendAssignment("SETTINGS", 
			srcps + getDatastoreBusTypeSectionName(kind) + "/");
		// Values under DONT_SAVE_THESE are meant to stay temporary.
		guiDef.appendAssignment("TEMP", srcps + "DONT_SAVE_THESE");

		guiDef.endSection();

		guiDef.beginSection("GROUP");
		guiDef.appendAssignment("id", interfaceId);
		guiDef.appendAssignment("layout", "form");

		// Interface 0 is the global interface, so it is not counted.
		interfaceHtml = "{{ $INTERFACE/kind }}&nbsp;&nbsp;"
			+ "<b>" + AltString.quote("{{ $INTERFACE/name }}") + "</b>&nbsp;&nbsp;"
			+ "(" + (typeIndex + 1 - 1) + " of " + (typeCount - 1) + ")";
		guiDef.appendAssignment("title", interfaceHtml);
		guiDef.appendAssignment("collapsed", collapsed ? "1" : "0");

		/*
		 * Edit widget for the name.
		 */
		guiDef.beginSection("EDIT");
		guiDef.appendAssignment("title", "Name:");
		guiDef.appendAssignment("columns", "30");
		guiDef.beginSection("DATA");
		guiDef.appendAssignment("$INTERFACE/name", "$");
		guiDef.endSection();
		guiDef.endSection();

		/*
		 * The Kind widget.
		 */
		guiDef.beginSection("COMBO");
		guiDef.appendAssignment("title", "Type:");
		guiDef.appendAssignment("action", "cbInterfaceKind");

		// Set My Value
		guiDef.beginSection("DATA");
		guiDef.appendAssignment("$INTERFACE/kind", "$");
		guiDef.endSection();

		String[] kinds = CBInterfaceKind.getKinds(false);
		for (int i = 0; i < kinds.length; i++) {
			guiDef.beginSection("ITEM");
			guiDef.appendAssignment("title", kinds[i]);
			guiDef.endSection();
		}
		guiDef.endSection();

		guiDef.beginSection("BUTTON");
		guiDef.appendAssignment("title", "Delete Interface");
		guiDef.appendAssignment("action", "cbDeleteInterface");
		guiDef.appendAssignment("interface_index", "" + typeIndex);
		guiDef.endSection();

		if (enableCustomUI) {
			addInterfaceCustomUI(guiDef, typeIndex, ifc, srcps);
		}

		guiDef.endSection();
		guiDef.endSection();

		/*
		 * Arrange to collapse and expand the subgroups...
		 */
		jptf_2 collapsibleParent = 
			dataStore.get_child_by_path(
				interfaceSectionPrefix + typeIndex + "/collapsible");
		// Collapsed states saved by insideGuiToDocument are put back on the nested groups with
		// matching ids.
		if (collapsibleParent != null) {
			for (int i = 0; i < collapsibleParent.get_child_count(); i++) {
				jptf_2 collapsibleData = collapsibleParent.get_child(i);
				String idName = collapsibleData.get_name();
				boolean collapsibleCollapsed = "1".equals(collapsibleData.get_data());
				Collection groups = newGroup.get_sections_with_assignment("id", idName);
				if (!groups.isEmpty()) {
					jptf_2 group = (jptf_2)groups.iterator().next();
					group.set_data("collapsed", collapsibleCollapsed);
				}
			}
		}
	}

	private void addInterfaceCustomUI(Jptfesque guiDef, int typeIndex, CBInterface ifc, String srcps) {
		CBInterfaceKind kind = ifc.getBusKindInstance();
		AltNode customParts = kind.getCustomGuinevereParts(fileResources);
		if (customParts != null) {
			jptf_2 newUIParts = EditorNode.convert(customParts);
			jptf_2 uiSection = newUIParts.get_child_by_path("USER_INTERFACE");
			guiDef.beginSection("GROUP");
			Jptfesque uiSectionCopy = Jptfesque.copy(uiSection);
			uiSectionCopy.set_name("GROUP");
			guiDef.appendChild(uiSectionCopy);
			guiDef.endSection();

			jptf_2 defaultsSection = newUIParts.get_child_by_path("DEFAULTS");
			// The defaults get the kind's settings section and the temporary section before they
			// are merged into the interface's dataStore section.
			defaultsSection.find_or_build_path(getDatastoreBusTypeSectionName(kind), true);
			defaultsSection.find_or_build_path("DONT_SAVE_THESE", true);
			dataStore.find_or_build_path(
				interfaceSectionPrefix + typeIndex, true).merge_ptf(defaultsSection);
		} else {
			guiDef.beginSection("TEXT");
			guiDef.appendAssignment("title", 
				"(No interface-specific settings.)");
			guiDef.endSection();
		}
	}
	
	/* 
	 * The section for avs settings is
	 *   DataStore bus_interface_4/AVS_SETTINGS
	 */
	private String getDatastoreBusTypeSectionName(CBInterfaceKind kind) {
		// For example, TLA "avs" gives "AVS_SETTINGS".
		return kind.getTLA().toUpperCase() + "_SETTINGS";
	}

	private jptf_2 getDatastoreBusTypeSection(CBInterface ifc, int i, boolean create) {
		CBInterfaceKind kind = ifc.getBusKindInstance();
		String path = 
			interfaceSectionPrefix 
			+ i 
			+ "/"
			+ getDatastoreBusTypeSectionName(kind);
		// With create false this returns null when the path is absent.
		return dataStore.find_or_build_path(path, create);
	}

	/*
	 * Reads the direction of a port row.
	 * If the direction is "bidir", then return "inout".
	 */ 
	private String getPortRowDirection(jptf_2 portRow) {
		String value = portRow.get_data("direction");
		if (value.equals("bidir"))
			value = "inout";
		return value;
	}

	// ***********************************************************************
	// DataStore to GUI stuff.
	// ***********************************************************************

	/**
	 * This routine takes the data from the TalsaVik and incorporates it
	 * into the GUI form. insideDocumentToGui is called right after the form 
	 * is loaded and after data has been read into the document.
	 * 
	 */

	protected void insideDocumentToGui() {
		TalsaVik document = theDocument;

		jptf_2 dataStore = this.dataStore;
		dataStore.set_data("componentGroupName", document.getComponentGroupName());
		dataStore.set_data("topLevelModule", document.getTopLevelModule());

		// Runs before the dataStore loop because rebuildInterfacesGUI merges the kinds' default
		// settings into the interface sections, which the loop then overwrites with the
		// interfaces' own settings.
		rebuildInterfacesGUI();

		/*
		 * Put new ports and parameters in the GUI.
		 */
		CBInterface interfaces[] = document.getInterfaces();
		for (int i = 0, count = interfaces.length; i < count; i++) {
			CBInterface ifc = interfaces[i];

			// Add the interface settings to the datastore.
			jptf_2 busTypeSection = getDatastoreBusTypeSection(ifc, i, true);
			if (busTypeSection != null) {
				AltNode newSettings = EditorNode.convert(busTypeSection);
				// The interface writes its settings into a converted copy. The copy then replaces
				// the old section under the same parent, so the dataStore holds the interface's
				// current settings.
				ifc.copySettingsTo(newSettings);
				jptf_2 parent = busTypeSection.get_parent();
				parent.delete_ptf(busTypeSection);
				parent.add_child(EditorNode.convert(newSettings));
			}

			/*
			 * Record the set of interface ports and roles in the datastore.
			 */
			String path = 
				interfaceSectionPrefix 
				+ i
				+ "/PORTS_BY_ROLE";
			jptf_2 ports = dataStore.find_or_build_path(path, true);

			// Cleared first so that repeated document-to-GUI passes do not pile up duplicate ROLE
			// entries.
			ports.delete_children();

			CBPort propPorts[] = ifc.getPorts();
			for (int p = 0; p < propPorts.length; p++) {
				CBPort propPort = propPorts[p];
				jptf_2 newSection = new jptf_2();
				newSection.set_is_section(true);
				newSection.set_name("ROLE");
				newSection.set_data(propPort.getRole());
				newSection.add_child_data("name", propPort.getNOName());
				newSection.add_child_data("width", Integer.toString(propPort.getWidth()));
				// Each ROLE section stores the role as its value, with the port name and the
				// numeric width as children. Expression widths give -1 here.
				ports.add(newSection);
			}
		}

		/*
		 * Add parameters to GUI.
		 */
		getHDLParameterTable().empty();
		CBParameter[] parameters = theDocument.getParameters();
		for (int i = 0; i < parameters.length; i++) {
			CBParameter param = parameters[i];
			addParameterToTable(param);
		}

		documentToGUI_HDLFiles();

		// Add SW files to GUI.
		getSWFileListTable().empty();
		CBSWFile swFiles[] = theDocument.getSWFiles();
		for (int i = 0; i < swFiles.length; i++) {
			CBSWFile swFile = swFiles[i];
			addSWFile(swFile);
		}

		populateTopLevelModuleCombo();
		disableButtonsIfBasedOnHDL();
		fixUpThoseDeleteButtons();
	}

  // copy from the GUI components into theDocument.
  // 
  //   @returns true if interfaces were created from the port table or
  //   interface sections in the dataStore were renumbered
  protected boolean insideGuiToDocument() {
    // Set to true whenever interfaces are created from "new <kind>..." combo items or dataStore
    // sections are renamed. The caller gets it back as the return value.
    boolean interfacesChanged = false;

    TalsaVik document = theDocument;
    jptf_2 dataStore = this.dataStore;
    if (dataStore == null || document == null) 
      return interfacesChanged;

    // copy data about the component group name
    document.setComponentGroupName(dataStore.get_data("componentGroupName"));
    document.setTopLevelModule(dataStore.get_data("topLevelModule"));
    document.setInstantiatedInSystemModule(isBasedOnHDL());
    document.setEmitSystemH(hasAvalonMaster());
    updateComponentFolderPath();

    /**
     * Copy the hdlFiles from the GUI table into the document.
     */
    CBHDLFileLists hdlFileLists = document.getHDLFileLists();
    CBHDLFile[] oldHDLFiles = hdlFileLists.getHDLFiles(document);

    // The HDLFileLists are going to be rebuilt according to the order
    // the files are displayed in the Form... rebuild them from a
    // clean slate...
    for (int i = oldHDLFiles.length - 1; i >= 0; i--) {
      hdlFileLists.deleteHDLFile(oldHDLFiles[i]);
    }

    CBGvGenericTable hdlFileTable = getHDLFileListTable();
    for (int i = 0, hdlFileCount = hdlFileTable.getRowCount(); i < hdlFileCount; i++) {
      jptf_2 guiHDLFile = hdlFileTable.getRow(i);
      CBHDLFile newHDLFile = new CBHDLFile(theDocument.getComponentFolderPath());

      String filePath = guiHDLFile.get_data("absolute_file_path");
      newHDLFile.setFilePath(filePath);
      newHDLFile.setUseInSimulation(Misc.toBoolean(guiHDLFile.get_data("use_in_simulation")));
      newHDLFile.setUseInSynthesis(Misc.toBoolean(guiHDLFile.get_data("use_in_synthesis")));
      newHDLFile.setType(getFileType(filePath));

      hdlFileLists.addHDLFile(newHDLFile);
    }

    /**
     * Copy the SW files.
     */
    guiToDocument_SWFiles();

    /**
     * Delete the old interfaces; they are rebuilt from the GUI.
     */
    CBInterface oldInterfaces[] = document.getInterfaces();
    for (int i = oldInterfaces.length - 1; i >= 0; i--) {
      document.deleteInterface(oldInterfaces[i]);
    }

    CBGvGenericTable pemTable = getGvTable("interface_port_table");

    // Starts at 1 to skip the global interface and stops at the first missing section. Sections
    // are expected to be numbered without gaps.
    for (int interfaceNum = 1; ; interfaceNum++) {
      jptf_2 datastoreBusSection = getInterfaceDataStoreSection(interfaceNum);
      if (datastoreBusSection == null) {
        break;
      }

      /*
       * UI widget logic: some widgets change the names of objects
       * that other widgets use.  If such an edit is done, just fill
       * the name change into the other widgets in the GUI.
       */
      String ifcName = datastoreBusSection.get_data_by_path("name");
      String originalName = datastoreBusSection.get_data_by_path("original_name");
      // A name edited in the settings group is pushed into every port-table row that still names
      // the interface by its old name. "original_name" is then updated, so the rename is applied
      // only once.
      if (!ifcName.equals(originalName)) {
        for (int rowNum = 0; rowNum < pemTable.getRowCount(); rowNum++) {
          jptf_2 row = pemTable.getRow(rowNum);
          if (originalName.equals(row.get_data("interface"))) {
            row.set_data("interface", ifcName);
          }
        }
        datastoreBusSection.set_data("original_name", ifcName);
      }
    }


    /*
     * Collect the interface names used in the port table.
     */
    ArrayList newInterface_NOName_List = new ArrayList();			 // unique interfaces
    ArrayList newInterfacesList = new ArrayList(); // all interfaces
    HashMap interfaceMap = new HashMap(); // key is name, value is interface
    HashMap tableMap = new HashMap(); // key is name, value is PORTS_BY_ROLE section
    for (int i = 0; i < pemTable.getRowCount(); i++) {
      jptf_2 newRoleSection = pemTable.getRow(i);
      String name = newRoleSection.get_data("interface");
      // Collects the distinct interface names from the port rows, leaving out "global_signals".
      // The names left after the next loop are the "new <kind>..." combo entries.
      if (!newInterface_NOName_List.contains(name) && !name.equals("global_signals")) {
        newInterface_NOName_List.add(name);
      }
    }

    /*
     * Build an interface for each interface section in the dataStore.
     */
    sopc_node guiInterfacesSubGroup = get_section_by_id("interface_settings_subgroup");
    ArrayList deleteSectionList = new ArrayList();
    for (int i = 0; ; i++) {
      jptf_2 interfaceSection = getInterfaceDataStoreSection(i);
      if (interfaceSection == null)
        break;
      String name = interfaceSection.get_data_by_path("name");
      String kindString = interfaceSection.get_data_by_path("kind");
      /*
       * 	newInterfacesList collects all of the interfaces, plain ol'
       * everything.	interfaceMap maps interface names to objects; it's part of
       * the renaming logic.
       *   tableMap is used as part of the {kind,name,role,width} -> port mapping.
       */
      CBInterface ifc;
      // Section 0 always maps to the document's first interface. Its name and kind come from that
      // interface, not from the dataStore.
      if (i == 0) {
        ifc = document.getInterfaces()[0]; // the global interface
        name = ifc.getInterfaceName();
        kindString = ifc.getBusType();
      } else {
        ifc = new CBInterface();
        ifc.setNameAndType(name, kindString);
        // create is false, so an interface without a settings section keeps its default settings.
        jptf_2 busTypeSection = getDatastoreBusTypeSection(ifc, i, false);
        if (busTypeSection != null)
          ifc.copySettingsFrom(EditorNode.convert(busTypeSection));
      }
      
      /*
       * Record the user's "collapse/expand" preference for this
       * interface.
       */
      String interfaceId = "interface_" + i;
      jptf_2 guiDetailGroup = 
    	  guiInterfacesSubGroup.get_section_by_id(interfaceId);
      // A missing GUI group counts as expanded.
      boolean collapsed = (guiDetailGroup != null 
        && "1".equals(guiDetailGroup.get_data("collapsed")));
      dataStore.set_data(
        interfaceSectionPrefix + i + "/collapsed", collapsed);

      if (guiDetailGroup != null) {
        // Records the collapsed state of every nested group that has an id, except the interface
        // group itself. addInterfaceWidgets reads it back from "<section>/collapsible/<id>".
        Collection groups = guiDetailGroup.get_sections_with_assignment("id", null);
        Iterator iter = groups.iterator();
        while (iter.hasNext()) {
          jptf_2 grp = (jptf_2)iter.next();
          String id = grp.get_data_by_path("id");
          if (id.equals(interfaceId))
            continue;
          jptf_2 collapsedWidget = grp.get_child_by_path("collapsed");
          if (collapsedWidget == null)
            continue;
          String widgetId = interfaceSectionPrefix + i 
          	+ "/collapsible/" + id;
          dataStore.set_data(widgetId, collapsedWidget.get_data());
        }
      }

      // bus_interface_3/PORTS_BY_ROLE is a report on the ports of the 
      // interface. If it's missing, create it.
      String portsByRoleDataStorePath = interfaceSectionPrefix
                                      + i
                                      + "/PORTS_BY_ROLE";
      jptf_2 portsByRole = 
    	  dataStore.find_or_build_path(portsByRoleDataStorePath, true);
      // Emptied here and refilled from the port rows below, so it reports only ports that are
      // still assigned.
      portsByRole.delete_children();
      
      tableMap.put(name, portsByRole);
      newInterfacesList.add(ifc);
      interfaceMap.put(name, ifc);
      // Removing the name of every existing interface leaves only names that no dataStore section
      // accounts for.
      newInterface_NOName_List.remove(name);

    }

    /*
     * Rows assigned to a "new <kind>..." combo item get a new interface
     * of that kind.
     */
    String[] kinds = CBInterfaceKind.getKinds(false);
    for (Iterator iterator = newInterface_NOName_List.iterator(); iterator.hasNext();) {
      String comboName = (String)iterator.next();
      // Removes HTML tags from the combo text. For example "<html><font color=\"black\"><i>new
      // avalon slave...</i></font>" becomes "new avalon slave...".
      String plainName = comboName.replaceAll("<[^>]*>", "");
      if (!plainName.matches("^new .*\\.\\.\\.$"))
        continue;
      // From "new avalon slave..." this gives kindName "avalon slave" and rootName "avalon_slave".
      String kindName = plainName.replaceAll("\\.\\.\\.$", "").replaceAll(".*new ", "");
      String rootName = kindName.replaceAll(" +", "_").replaceAll("[^a-zA-Z0-9_]", "");
      // Falls back to the first kind when the text names no known kind.
      String kindString = kinds[0];
      for (int k = 0; k < kinds.length; k++) {
        if (kindName.equals(kinds[k])) {
          kindString = kindName;
          break;
        }
      }
      int suffix = 0;
      String newName;
      // Tries suffix _0, then _1, and so on until the name is not in interfaceMap. For example
      // "avalon_slave_0" when that name is free.
      do {
        newName = rootName + "_" + suffix;
        suffix++;
      } while (interfaceMap.containsKey(newName));
      CBInterface ifc = new CBInterface();
      ifc.setNameAndType(newName, kindString);
      newInterfacesList.add(ifc);
      // Keyed by the combo text, not the new name, because the port rows still hold the combo text
      // in their "interface" cell.
      interfaceMap.put(comboName, ifc);
      interfacesChanged = true;
    }

    /*
     * Look through the list of ports and assign them to the interfaces
     * that have been interpreted from the port list.
     */
    for (int i = 0; i < pemTable.getRowCount(); i++) {
      jptf_2 newRoleSection = pemTable.getRow(i);
      CBPort newPort = new CBPort();
      String name = newRoleSection.get_data("interface");
      CBInterface propInterface = 
    	  (CBInterface)interfaceMap.get(name);

      String width = newRoleSection.get_data("width");

      newPort.setSortNumber(Misc.toInt(newRoleSection
          .get_data("number")));
      
      // A numeric width is stored as a number with an empty expression. Any other text is kept as
      // an expression with width -1.
      if (Misc.isInt(width)) {
        newPort.setWidth(Misc.toInt(width));
        newPort.setWidthExpression("");
      } else {
        newPort.setWidth(-1);
        newPort.setWidthExpression(width);
      }

      newPort.setPortName(newRoleSection.get_data("name"));
      newPort.setRole(newRoleSection.get_data("role"));
      newPort.setRecordName(newRoleSection.get_data("vhdl_record_name"));
      newPort.setRecordType(newRoleSection.get_data("vhdl_record_type"));
      // Turns the table's "bidir" back into "inout".
      newPort.setDirection(getPortRowDirection(newRoleSection));
      propInterface.addPort(newPort);

      /*
       * See "tableMap" a few lines up; interfaces created from
       * "new <kind>..." items have no PORTS_BY_ROLE section.
       */
      jptf_2 portsByRoleTable = 
    	  (jptf_2)tableMap.get(name);
      // Only interfaces built from dataStore sections have a PORTS_BY_ROLE section.
      if (portsByRoleTable != null) {
        jptf_2 portsByRole = new jptf_2();
        portsByRole.set_is_section(true);
        portsByRole.set_name("ROLE");
        portsByRole.set_data(newPort.getRole());
        portsByRole.add_child_data("name", newPort.getNOName());
        portsByRole.add_child_data("width", Integer.toString(newPort.getWidth()));
        portsByRoleTable.add(portsByRole);
      }
    }
    
    /*
     * Add all of the interfaces into the document, except the first
     * (global) one.
     */
    int i = 0;
    for (Iterator iterator = newInterfacesList.iterator(); iterator.hasNext();) {
      CBInterface ifc = (CBInterface)iterator.next();
      // The first entry is the global interface, taken from the document itself, so it is not
      // added a second time.
      if (i++ > 0) 
        document.addInterface(ifc);
    }

    
    /*
     * Renumber the remaining interface sections in the dataStore.
     */
    int dstIdx = 1;
    // Compacts the section numbers starting at 1. For example, if only sections 1 and 3 remain,
    // section 3 is renamed "bus_interface_2".
    for (i = 1 /*skip global ifc*/; ; i++) 
    {
      jptf_2 oldDataStoreSection = getInterfaceDataStoreSection(i);
      if (oldDataStoreSection == null)
        break;
      
      if (deleteSectionList.contains(oldDataStoreSection)) {
    	  oldDataStoreSection.get_parent().delete_ptf(oldDataStoreSection);
        interfacesChanged = true;
      } else {
        if (i != dstIdx) {
          oldDataStoreSection.set_name(
        	interfaceSectionPrefix + dstIdx);
          interfacesChanged = true;
        }
        dstIdx++;
      }
    }

    /*
     * Update role name combo box items
     */
    if (!interfacesChanged) {
      for (int rowNum = 0; rowNum < pemTable.getRowCount(); rowNum++) {
        jptf_2 row = pemTable.getRow(rowNum);
        String direction = this.getPortRowDirection(row);
        String widthString = row.get_data("width");
        int width = -1;
        // Only a plain digit string is read as a width. Anything else keeps -1, which matches any
        // width.
        if (widthString.matches("^[0-9]*$"))
          width = Misc.toInt(widthString);
        CBInterface ifc = (CBInterface)interfaceMap.get(row.get_data("interface"));
        CBInterfaceKind kind = ifc.getBusKindInstance();
        String roleChoices;
        if (isBasedOnHDL())
          roleChoices = kind.getMatchingRoles(direction, width);
        else
          roleChoices = kind.getMatchingRoles("", -1);
        row.set_data("role_combo_box_items", roleChoices);
      }

      populatePortTableInterfaceComboBox();
    }

    // Runs after the interfaces so that all of the document's parts come from the same GUI state.
    guiToDocument_Parameters();
    
    /*
     * Adjust the top level module combo and the buttons.
     */
    populateTopLevelModuleCombo();
    disableButtonsIfBasedOnHDL();
    fixUpThoseDeleteButtons();

    // True means interfaces or section numbers changed in this pass.
    return interfacesChanged;
  }

  private void guiToDocument_Parameters() {
    TalsaVik document = theDocument;

    document.deleteParameters();
    CBGvGenericTable parameterTable = getHDLParameterTable();
    for (int i = 0, paramCount = parameterTable.getRowCount(); i < paramCount; i++) {
      jptf_2 guiParameterRow = parameterTable.getRow(i);
      CBParameter param = new CBParameter();
      param.setParameterName(guiParameterRow.get_data("parameter_name"));
      param.setType(guiParameterRow.get_data("type"));
      param.setDefaultValue(guiParameterRow.get_data("default_value"));
      param.setEditable(Misc.toBoolean(guiParameterRow.get_data("editable")));
      param.setTooltip(guiParameterRow.get_data("tooltip"));
      document.addParameter(param);
    }
  }

  private void guiToDocument_SWFiles() {
    TalsaVik document = theDocument;
    
    /*
     *  Copy the SW files. 
     */
    document.deleteSWFiles();
    CBGvGenericTable swFileTable = getSWFileListTable();
    int swFileCount = swFileTable.getRowCount();
    for (int i = 0; i < swFileCount; i++) {
      jptf_2 guiSWFile = swFileTable.getRow(i);
      CBSWFile newSWFile = new CBSWFile(theDocument.getComponentFolderPath());
      String filePath = guiSWFile.get_data("absolute_file_path");
      newSWFile.setFilePath(filePath);
      newSWFile.setType(guiSWFile.get_data("type"));
      // The value read here is not used.
      guiSWFile.get_data("use_in_synthesis");
      document.addSWFile(newSWFile);
    }
  }

	// ***********************************************************************
	// Functions to compute names of / access various CBGvGenericTables.
	// ***********************************************************************

	private void deleteEnoughInterfaceDataStoreSections() {
		// Delete the sections beyond the document's interfaces, from the bottom up...
		int deleteIfcCount = theDocument.getInterfaces().length;
		int count = dataStore.get_child_count();
		// Walks the children from the last to the first, so deleting a section never shifts the
		// index of a child that is still to be visited.
		for (int i = count - 1; i >= 0; i--) {
			jptf_2 oldSection = dataStore.get_child(i);
			String oldSectionName = oldSection.get_name();
			if (!oldSectionName.startsWith(interfaceSectionPrefix))
				continue;
			// The number is whatever follows the "bus_interface_" prefix in the child's name.
			int sectionNumber = Misc.toInt(
				oldSectionName.substring(interfaceSectionPrefix.length()));
			// Keeps the sections numbered 0 up to the interface count minus one. With 3
			// interfaces, "bus_interface_0" to "bus_interface_2" stay and "bus_interface_3" and
			// above are deleted.
			if (sectionNumber >= deleteIfcCount)
				dataStore.delete_ptf(oldSection);
		}
	}

	/** 
	 * If createIt is false(true), this will (return null)
	 * (create and return one) if no such interface exists.  
	 */

	jptf_2 getInterfaceDataStoreSection(int itemNum, boolean createIt) {
		String path = interfaceSectionPrefix + itemNum;
		return dataStore.find_or_build_path(path, createIt);
	}

	/** 
	 * Get the Interface_Datastore Section
	 * @return null if the the section does not exist
	 */

	jptf_2 getInterfaceDataStoreSection(int itemNum) {
		return getInterfaceDataStoreSection(itemNum, false);
	}


	// ************************************************************************
	//		Accessors for various tables in the GUI.
	// ************************************************************************

	/**
	 * Returns the HDL parameter table
	 */

	CBGvGenericTable getHDLParameterTable() {
		return getGvTable("hdl_parameter_table");
	}

	/**
	 * Returns the HDL file list table
	 */

	CBGvGenericTable getHDLFileListTable() {
		return getGvTable("hdl_file_list");
	}

  CBGvGenericTable getSWFileListTable() {
    return getGvTable("sw_file_list");
  }

  // handle Add button in various info tables

 	private void cbAddFile(boolean addHDL) {
		Window primaryWindow = get_window();
		// An empty extension list is passed when adding non-HDL design files.
		String extensions = (addHDL ? HDL_SUFFIXES : "");
		File[] selections = EasyFileFilter.chooseFiles(primaryWindow, 
			extensions, null);

		if (selections.length == 0)
			return;

		for (int i = 0; i < selections.length; i++) {
			// Every chosen file, including a non-HDL design file, goes into the document's HDL
			// file lists.
			addHDLFileToDocument(selections[i], addHDL);
		}
		// The table is rebuilt from the document, so a file whose short name matches an existing
		// row replaces that row.
		documentToGUI_HDLFiles();
	}

  public static boolean isHDL(String filePath) {
    String lc = filePath.toLowerCase();
    // Matching ignores case, so "TOP.V" counts as Verilog.
    String[] suffixes = HDL_SUFFIXES.split(",");
    for (int i = 0; i < suffixes.length; i++) {
      if (lc.endsWith(suffixes[i]))
        return true;
    }
    return false;
  }

  public static String getFileType(String filePath) {
    String lc = filePath.toLowerCase();
    String[] suffixes = HDL_SUFFIXES.split(",");
    for (int i = 0; i < suffixes.length; i++) {
      if (lc.endsWith(suffixes[i]))
        return HDL_FILE_TYPES[i];
    }

    // Not an HDL file: use the file's extension.
    String sufs[] = lc.split("\\.");
    // Any other file type is its last extension. For example "pins.tcl" gives "tcl". A name
    // without a dot gives the whole lower-cased name.
    return sufs[sufs.length - 1];
  }

	/*
	 * 	Adds the chosen file to the document's HDL files.
	 */
	private void addHDLFileToDocument(File file, boolean isHDL) {
		String componentFolderPath = theDocument.getComponentFolderPath();
    String filePath = file.getAbsolutePath();

		CBHDLFile infoFile = new CBHDLFile(componentFolderPath);
		infoFile.setFilePath(filePath);
		infoFile.setUseInSimulation(true);
		infoFile.setUseInSynthesis(true);
		// The type is left empty here. insideGuiToDocument sets it from the file path.
		infoFile.setType("");
		addHDLFileToDocument(infoFile);
	}

	/*
	 * 	Removes every HDL file with the same short name from the document.
	 */
	private void removeHDLFileFromDocument(String oldFilePathName) {
		String oldShortName = AltFile.getName(oldFilePathName);
		CBHDLFileLists hdlFileLists = theDocument.getHDLFileLists();
		CBHDLFile hdlFiles[] = hdlFileLists.getHDLFiles(theDocument);
		for (int i = 0; i < hdlFiles.length; i++) {
			CBHDLFile hdlFile = hdlFiles[i];
			String hdlFileName = AltFile.getName(hdlFile.getAbsoluteFilePath());
			// Matching is by short name only, so files with the same name in different folders are
			// all removed.
			if (hdlFileName.equals(oldShortName))
				hdlFileLists.deleteHDLFile(hdlFile);
		}
	}

	// User has hit the "Remove" button.
	private void cbRemoveFile() {
		String topLevelModuleStart = theDocument.getTopLevelModule();

		CBGvGenericTable table = getHDLFileListTable();

		// remove the selected rows from the HDL file table,
		// from the bottom up
		int[] rowsToDelete = table.getSelectedRows();
		// Deleted from the highest selected row down, so lower row numbers stay valid while rows
		// are removed.
		for (int i = rowsToDelete.length - 1; i >= 0; i--) {
			int rowNum = rowsToDelete[i];
			sopc_section row = table.getRow(rowNum);
			String fname = row.get_data("filename");

			// The cached module choices for the file are dropped before the combo is repopulated,
			// so the file's modules are no longer offered.
			cbFrameRealtime.deleteCacheEntry(fname);
			table.deleteRow(rowNum);
			removeHDLFileFromDocument(fname);
		}
		AltConsole.dprint(3, "removed " + rowsToDelete.length + " hdl files");
		// Forced, so the top level module is reset even to "" when no HDL files remain.
		populateTopLevelModuleCombo(true);

		// If the top_level_module is changed, then just do a
		// cbTopLevelModule() and update the whole form.
		// The repercussions A) rewrite the theDocument (very easy)
		// and B) update the form (easy).	
		String topLevelModuleEnd = theDocument.getTopLevelModule();
		// A changed top level module needs the ports and parameters reloaded and the whole form
		// rebuilt.
		if (!topLevelModuleStart.equals(topLevelModuleEnd)) {
			cbTopLevelModule();
			documentToGUI();
			populatePortTableInterfaceComboBox();
		}
	}

  // handle addSWFile button
  private void cbAddSWFile() {
    File[] selections = EasyFileFilter.chooseFiles(get_window(), ".c,.cpp,.h", null);
    if (selections.length == 0)
      return;
    for (int i = 0; i < selections.length; i++) {
      File file = selections[i];
      CBSWFile addMe = new CBSWFile(theDocument.getComponentFolderPath());
      addMe.setFilePath(file.getAbsolutePath());
      addMe.setType("Registers (inc/)");
      addSWFile(addMe);
    }
  }

  // handle removeSWFile button
  private void cbRemoveSWFile() {
    getSWFileListTable().deleteSelectedRows();
  }
  
  private boolean isBasedOnHDL() {
    return theDocument.hasTopLevelModule();
  }
  
  private boolean hasAvalonMaster() {
    CBInterface ifcs[] = theDocument.getInterfaces();
    for (int i = 0; i < ifcs.length; i++) {
      if (ifcs[i].getBusType().equals("avalon master"))
        return true;
    }
    return false;
  }

  private void tableDeleteAction(sopc_node root, CBGvGenericTable table, String action) { 
    if (table == null)
      return;
    
    // This only ever disables the action. Enabling is left to other code.
    if (!table.anySelected()) {
      root.set_action_enable(action, false);
    }
  }
  
  private void fixUpThoseDeleteButtons() { 
    tableDeleteAction(this, getGvTable("interface_port_table"), "cbDeletePort");
    tableDeleteAction(this, getHDLParameterTable(), "cbDeleteParameter");

    set_action_enable("cbRemoveFile", getHDLFileListTable().anySelected());
    set_action_enable("cbRemoveSWFile", getSWFileListTable().anySelected());
    
    boolean hasEmptyInterface = false;
    CBInterface interfaces[] = theDocument.getInterfaces();
    for (int i = 0; i < interfaces.length; i++) {
      // Any interface without ports, including the global one, enables "Remove empty interfaces".
      if (interfaces[i].getPortContainer().getChildCount() == 0) {
        hasEmptyInterface = true;
        break;
      }
    }
    set_action_enable("cbRemoveEmptyInterfaces", hasEmptyInterface);
  }

  private void disableButtonsIfBasedOnHDL() {  
    // A component based on HDL takes its ports and parameters from the HDL, so adding, deleting
    // and editing them is turned off.
    boolean enable = !isBasedOnHDL();
    set_action_enable("cbAddPort", enable);
    set_action_enable("cbDeletePort", enable);
    set_action_enable("cbAddParameter", enable);
    set_action_enable("cbDeleteParameter", enable);
    {
      CBGvGenericTable table = getGvTable("interface_port_table");
      table.setColumnEditable("name", enable);
      table.setColumnEditable("width", enable);
      table.setColumnEditable("direction", enable);
    }
    {
      CBGvGenericTable table = getHDLParameterTable();
      table.setColumnEditable("parameter_name", enable);
      table.setColumnEditable("type", enable);
      table.setColumnEditable("default_value", enable);
    }
  }
  
  private void cbAddPort(sopc_event event) {
		if (isBasedOnHDL())
			return;

		CBInterface global = null;
		CBGvGenericTable portTable = getGvTable("interface_port_table");
		int[] selectedRows = portTable.getSelectedRows();

		// Same selection fallback as buildInterfacePortTable: an empty table gets row 0 selected
		// after the add.
		if (portTable.getRowCount() == 0)
			selectedRows = new int[]{0};

		CBInterface interfaces[] = theDocument.getInterfaces();
		if (interfaces.length > 0)
			global = interfaces[0];

		CBPort port = new CBPort();
    port.setPortName(Misc.getUniqueName(theDocument.getAllPorts(), "new_signal"));
    port.setWidth(1);
    port.setWidthExpression("");
    port.setRole("export");
    port.setDirection("input");

    // New ports go into the global interface and appear only in the table. The document is updated
    // on the next GUI-to-document copy.
    addPort(portTable, port, global);
    portTable.setSelectedRows(selectedRows);
  }
  
  private void cbDeletePort(sopc_event event) {
		if (isBasedOnHDL())
			return;

		CBGvGenericTable portTable = getGvTable("interface_port_table");
		int howMany = portTable.deleteSelectedRows();
		AltConsole.dprint(3, "delete " + howMany + "ports");
  }

  private void cbDeleteInterface(sopc_event event) {
  	int interfaceIndex = 
  		Misc.toInt(
  			((jptf_2)event.get_source()).get_data("interface_index"));

  	// With HDL, ports must not be lost, so the deleted interface's ports move to the next
  	// interface, or to the previous one when it is the last.
  	if (isBasedOnHDL()) {
			//get the existing interfaces.
			CBInterface interfaces[] = theDocument.getInterfaces();
			int count = interfaces.length;
			// A document with only the global interface has nothing to delete.
			if (count == 1)
				return;
  		
  		// Add pins to replacementInterface.
  		int replacement = interfaceIndex + 1;
  		if (replacement >= count)
  			replacement = interfaceIndex - 1;
  		CBInterface deletedIfc = interfaces[interfaceIndex];
  		CBInterface keepIfc = interfaces[replacement];
  		CBPort deletedPorts[] = deletedIfc.getPorts();
			for (int i = 0; i < deletedPorts.length; i++) {
				CBPort port = deletedPorts[i];
				keepIfc.addPort(port);
			}
    }

  	// interfaceIndex comes from the event source's "interface_index" data.
  	CBInterface ifc = theDocument.getInterfaces()[interfaceIndex];
  	theDocument.deleteInterface(ifc);
  	documentToGUI();
  }

  // handle "Try the GUI" button
  private void cbTryTheGUI() {
    theDocument.finalizeComponent();
    jptf_2 uiDef = 
    	EditorNode.convert(theDocument.getSection("CLASS/USER_INTERFACE/WIZARD_UI"));
    jptf_2 dataStore = 
    	EditorNode.convert(theDocument.getSection("CLASS/MODULE_DEFAULTS"));
    
    sopc_wizard_2.new_guinevere_dialog(this, uiDef, dataStore);
    
    // Prints the dataStore after the dialog so the values it produced can be inspected.
    AltConsole.print(dataStore.toStringDeep());
  }

  // Add a new interface with a unique name.
  private void cbAddInterface() {
    CBInterface newSlaveInterface = theDocument.addInterface();
    nameThisInterfaceUniquely(newSlaveInterface);
    documentToGUI();
  }
  
  private void nameThisInterfaceUniquely(CBInterface ifc) {
    // For example, bus type "avalon slave" gives the root "avalon_slave", made unique against the
    // existing interfaces.
    String rootName = ifc.getBusType().replaceAll(" ", "_");
    ifc.setInterfaceName(
      Misc.getUniqueName(theDocument.getInterfaces(), rootName));
  }

  // handle removeEmptyInterfaces button
  private void cbRemoveEmptyInterfaces() {
    ArrayList emptyInterfaceNames = new ArrayList();
    CBInterface interfaces[] = theDocument.getInterfaces();
    for (int i = 0; i < interfaces.length; i++) {
      CBInterface ifc = interfaces[i];
      // Names are collected while deleting so that the dataStore sections can be matched by name
      // afterwards.
      if (ifc.getPorts().length == 0) {
        emptyInterfaceNames.add(ifc.getNOName());
        theDocument.deleteInterface(ifc);
      }
    }
    
    if (emptyInterfaceNames.size() == 0)
      return;
    
    // Renumber all of the interfaces; 
    jptf_2 dstSection;
    int srcIdx = 0;
    // srcIdx visits every existing section. dstIdx counts only the kept sections, so kept ones are
    // renamed down to close the gaps.
    for (int dstIdx = 0; (dstSection = getInterfaceDataStoreSection(srcIdx)) != null; srcIdx++) {
      String ifcName = dstSection.get_data("name");
      if (emptyInterfaceNames.contains(ifcName)) {
        dstSection.get_parent().delete_ptf(dstSection);
      } else {
        if (srcIdx != dstIdx)
          dstSection.set_name(interfaceSectionPrefix + dstIdx);
        dstIdx++;
      }
    }
    
    // Display the change
    documentToGUI();
  }
  
  private void cbForceRemapping() {
    AltNode cbsHDLSection = cbFrameRealtime.getDocumentCachedHDLInfoSection();
    theDocument.getCBSection().removeChild(cbsHDLSection);
  }

  private void cbUseQuartusMapXML() {
    boolean useIt = CBImportHDL.toggleUseQuartusMapXML();
    dataStore.set_data("useQuartusMapXML", useIt);
    post_event("");
    m_event_queue.queue_event("update_system");
    m_event_queue.queue_event("");
  }
  
  private void cbAddTypicalAvalonSlave() {
    this.addInterfaceFromTemplate("SLAVE typical_avalon_slave");
  }

  private void cbAddTypicalAvalonMaster() {
    this.addInterfaceFromTemplate("MASTER typical_avalon_master");
  }

  private void addInterfaceFromTemplate(String templatePath) {  
    jptf_2 template = editorFramePTF.get_section_by_path(
          "INTERFACE_TEMPLATES/" + templatePath);
    // The template is looked up before this check, but it is only used when the component is not
    // based on HDL.
    if (isBasedOnHDL()) {
      messageDialog("Error", "Your component is based on HDL; \n" +
        "you cannot add signals to it.");
      return;
    }
    CBInterface newInterface = new CBInterface(EditorNode.convert(template));

    // Some avalon master/slave interfaces do not list clk/reset.
    // This code fills in the clk/reset ports if they are not specified.
    CBInterface global = theDocument.getInterfaces()[0];
    CBPort clkPort = global.get1PortByRole("clk");
    CBPort rstPort = global.get1PortByRole("reset");
    if (clkPort == null) {
      clkPort = new CBPort();
      String name = Misc.getUniqueName(theDocument.getAllPorts(), "clk");
      clkPort.setPortName(name);
      clkPort.setDirection("input");
      clkPort.setRole("clk");
      global.addPort(clkPort);
    }
    if (rstPort == null) {
      rstPort  = new CBPort();
      String name = Misc.getUniqueName(theDocument.getAllPorts(), "reset_n");
      rstPort.setPortName(name);
      rstPort.setDirection("input");
      // The port is named "reset_n" and given the role "reset_n", while the lookup above uses the
      // role "reset".
      rstPort.setRole("reset_n");
      global.addPort(rstPort);
    }
      
    // Set the new interfaces's name to something unique.
    nameThisInterfaceUniquely(newInterface);
		
    // Give the new interface's ports unique names.
    CBPort newRolePorts[] = newInterface.getPorts();
    for (int i = 0; i < newRolePorts.length; i++) {
      CBPort port = newRolePorts[i];
      String name = port.getPortName();
      // Each template port name is made unique against every port already in the document.
      port.setPortName(Misc.getUniqueName(theDocument.getAllPorts(), name));
    }

    theDocument.addInterface(newInterface);
    documentToGUI();
  }
  
	private void validateInterfaces() { 
		CBInterface[] interfaces = theDocument.getInterfaces();

		// Each interface is validated against the first (global) interface.
		CBInterface globalIfc = interfaces[0];
		for (int j = 0; j < interfaces.length; j++) {
			CBInterface theInterface = interfaces[j];
			String[] subErrorMessages = theInterface.getBusKindInstance().validateInterface(theInterface, globalIfc);
			for (int i = 0; i < subErrorMessages.length; i++) {
				String msg = subErrorMessages[i];
        String iconTag = "";
        // A message that starts with a marker such as "[e] " keeps those 4 characters in front as
        // the icon tag, ahead of the bold interface name.
        if (msg.matches("^\\[.\\] .*$")) {
          iconTag = msg.substring(0, 4);
          msg = msg.substring(4);
        }

        addWarning(iconTag + "<b>" + theInterface.getInterfaceName() + "</b>: " + msg);
			}
		}

    warnAboutDuplicates(interfaces, "interface");
    warnAboutBadNames(interfaces, "interface");
	}

	private void validatePortNames() {
		CBPort[] ports = theDocument.getAllPorts();

		/*
		 * Cast a net for components without ports.
		 */
		if (ports.length == 0) {
			String msg = "[i] <b>" + theDocument.getComponentLongName() + "</b>" 
				+ ": has no signals.";
			addWarning(msg);
		}

		/*
		 * Ports cannot be duplicated.
		 */
		warnAboutDuplicates(ports, "signal");
		warnAboutBadNames(ports, "signal");
	}

	private void validatePortVsInterfaceNames() {
		CBPort[] ports = theDocument.getAllPorts();
		CBInterface[] interfaces = theDocument.getInterfaces();

    HashMap ifcNameMap = new HashMap();
    for (int i = 0; i < interfaces.length; i++) {
      ifcNameMap.put(interfaces[i].getNOName(), interfaces[i]);
    }
    
    for (int i = 0; i < ports.length; i++) {
      String portName = ports[i].getNOName();
      // A port and an interface with the same name give one warning per port.
      if (ifcNameMap.get(portName) != null)
        addWarning("<b>" + portName + "</b>: The same name cannot be used by a" +
          " signal and an interface.");
    }
	}

	protected void validateAndAddErrorMessages() {
		validateInterfaces();
		validatePortNames();
		validatePortVsInterfaceNames();
		validateParameters();
		validateComponentInfo();
	}

	private void validateParameters() {
		CBParameter[] parameters = theDocument.getParameters();
		warnAboutDuplicates(parameters, "parameter");
		warnAboutBadNames(parameters, "parameter");
	}

	private void validateComponentInfo() { 
		CBHDLFileLists hdlFileLists = theDocument.getHDLFileLists();
		CBHDLFile[] hdlFiles = hdlFileLists.getHDLFiles(theDocument);

		// Cast a net for components without HDL files
		if (hdlFiles.length == 0)
			addWarning("[i] Your component is not based on HDL."
				+ "  An instance of this component will export reversed-direction signals"
				+ " to connect to an external module.");

		String componentBaseName = theDocument.getComponentLongName();
		String version = theDocument.getComponentClassVersion();
		String componentGroupName = theDocument.getComponentGroupName();

		if (componentBaseName.matches("^ *$"))
			addWarning("Component name is blank.");
		if (componentGroupName.matches("^ *$"))
			addWarning("Component group is blank.");
		// matches() needs the whole string to match, so "1" or "1.0" pass and "1.0.2" or "v1" give
		// a warning.
		if (version.matches("^[0-9]+|[0-9]+\\.[0-9]+$") == false)
			addWarning("Version <b>" + AltString.quote(version) + "</b>"
				+ " must be of form number.number.");
	}

	private void warnAboutDuplicates(NamedObject[] objects, String noun) {
		String[] dups = Misc.checkForDuplicateNames(objects);
		for (int i = 0; i < dups.length; i++) {
			String name = dups[i];
			addWarning(
				"<b>" + name + "</b>: There can be only one "
				+ noun + " named <b>" + name + "</b>.");
		}
	}

	private void warnAboutBadNames(NamedObject[] info, String noun) {
		for (int i = 0; i < info.length; i++) {
			String name = info[i].getNOName();
			if (name == null) {
				name = "";
			}
			String lcName = name.toLowerCase();
			// Names that boringString changes from their lower-case form get the bad-character
			// warning.
			String str = AltString.boringString(name);
			// Capitalises the noun for the start of a sentence. For example "signal" becomes
			// "Signal".
			String Noun = noun.substring(0, 1).toUpperCase()
				+ noun.substring(1);
			if (name.equals("")) {
				// Empty names are reported by 1-based position because there is no name to show.
				addWarning(Noun + " " + (i + 1) + " has no name.");
			} else if (!lcName.equals(str)) {
        // Detect spaces and weird chars...
        addWarning("[e] <b>" + name + "</b>"
          + ": The " + noun + " name must start with a letter, and have"
          + " only numbers, letters and underscores.");
      } else if (Misc.isItAVhdlOrVerilogKeyword(name)) {
				// Detect Verilog/VHDL keyword
				addWarning("[e] <b>" + name + "</b>"
					+ ": " + Noun + " name cannot be a Verilog or VHDL keyword.");
			}
		}
	}

	/** 
	 * Process events that the CBFrame itself might be interested in,
	 * after the superclass has handled them.
	 */
	public void process_event(sopc_event event) {
		// The superclass handles the event first, so these actions run after its own processing.
		super.process_event(event);

		String action = event.get_action();

		// A changed interface kind may rename interfaces that still carry a default kind name. The
		// form is rebuilt only when one was renamed.
		if (action.equals("cbInterfaceKind")) {
			// We have to see if
			// any interface names need to be updated to match the 
			// kind widget's modified state
			if (updateDefaultInterfaceNamesToMatchKind())
				documentToGUI();
		}
		else if (action.equals("cbAddHDLFile")) {
			cbAddFile(true);
		}
		else if (action.equals("cbAddDesignFile")) {

			cbAddFile(false);
		}
		else if (action.equals("cbRemoveFile")) {
			cbRemoveFile();
		}
		else if (action.equals("cbAddSWFile")) {
			cbAddSWFile();
		}
		else if (action.equals("cbRemoveSWFile")) {
			cbRemoveSWFile();
		}
		else if (action.equals("cbAddPort")) {
			cbAddPort(event);
		}
		else if (action.equals("cbDeletePort")) {
			cbDeletePort(event);
		}
		else if (action.equals("cbDeleteInterface")) {
			cbDeleteInterface(event);
		}
		else if (action.equals("cbAddParameter")) {
			cbAddParameter();
		}
		else if (action.equals("cbDeleteParameter")) {
			cbDeleteParameter();
		}
    else if (action.equals("cbTryTheGUI")) {
      cbTryTheGUI();
    }
		else if (action.equals("cbAddInterface")) {
			cbAddInterface();
		}
		else if (action.equals("cbRemoveEmptyInterfaces")) {
			cbRemoveEmptyInterfaces();
		}
		else if (action.equals("cbTopLevelModule")) {
			cbTopLevelModule();
		}
		else if (action.equals("cbForceRemapping")) {
			cbForceRemapping();
		}
		else if (action.equals("cbUseQuartusMapXML")) {
			cbUseQuartusMapXML();
		}
		else if (action.equals("cbAddTypicalAvalonSlave")) {
			cbAddTypicalAvalonSlave();
		}
		else if (action.equals("cbAddTypicalAvalonMaster")) {
			cbAddTypicalAvalonMaster();
		}
	}

	/** 
	 *  Returns true if this function actually updated any interface name.
	 *  If an interface still has the default name of some interface kind
	 *  (with or without a "_0" style suffix) and its type has changed,
	 *  then rename the interface after the new type, too.
	 */

	private boolean updateDefaultInterfaceNamesToMatchKind() {
		boolean didSomething = false;
		CBInterface[] interfaces = theDocument.getInterfaces();

		/* For every interface check to see if it has
		 * a default name that does not match its bus type.
		 */
		for (int i = 0; i < interfaces.length; i++) {
			CBInterface iface = interfaces[i];
			String ifaceName = iface.getNOName();

			// A _1 (or _2 etc) suffix was most likely added automatically
			// to make the interface name unique.  Ignore it.
			ifaceName = ifaceName.replaceAll("_[0-9]+$", "");

			// Turn the last underscore into a space, so that a name such as
			// "avalon_master" can be compared with the kind name "avalon master".
			int underscoreIndex = ifaceName.lastIndexOf('_');
			// A trailing underscore is left alone. For example "avalon_master" becomes "avalon
			// master".
			if (underscoreIndex != -1 && underscoreIndex != ifaceName.length()-1) {
				ifaceName = ifaceName.substring(0, underscoreIndex)
					+ " "
					+ ifaceName.substring(underscoreIndex + 1);
			}

			CBInterfaceKind oldKind = CBInterfaceKind.fromName(ifaceName);
			// The name counts as a default only when it equals the name of the kind fromName
			// returns.
			boolean oldWasDefault = ifaceName.equals(oldKind.getName());

			String newName = iface.getBusType();

			if (oldWasDefault && !ifaceName.equals(newName)) {
				// Rename it after the new bus type.
				didSomething = true;
				// For example, new bus type "avalon slave" gives "avalon_slave", made unique
				// against the existing interfaces.
				newName = newName.toLowerCase().replaceAll(" ", "_");
				ifaceName = Misc.getUniqueName(interfaces, newName);
				iface.setInterfaceName(ifaceName);
			}
		}
		return didSomething;
	}

	// Called when the top level module is chosen.
	protected void cbTopLevelModule() {
		String tlmString = theDocument.getTopLevelModule();
		TalsaVik tlmDocument = cbFrameRealtime.getCachedDocument(tlmString);

		// Something is bungled, cache-wise.  Just leave things the way they are.
		if (tlmDocument == null) {
			// Returns before the cursor change, so no cursor needs restoring on this path.
			return;
		}

		CBPort guiPorts[] = theDocument.getAllPorts();
		CBPort cachedPorts[] = tlmDocument.getAllPorts();
		CBParameter guiParameters[] = theDocument.getParameters();
		CBParameter cachedParameters[] = tlmDocument.getParameters();
		// Ports and parameters are compared separately, so a change in only one of them replaces
		// only that one.
		boolean portsDontMatch = !compareNamedObjectLists(guiPorts, cachedPorts);
		boolean parametersDontMatch = !compareNamedObjectLists(guiParameters, cachedParameters);

		// Show the wait cursor while the document is updated.
    Component guiComponent = get_primary();
    Component combo = getTLMCombo().get_primary();
		Cursor mainCursor = guiComponent.getCursor();
    Cursor comboCursor = combo.getCursor();
    Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR); 
    guiComponent.setCursor(waitCursor);
    combo.setCursor(waitCursor);

		// Set the new name to the Component specific name
		if (portsDontMatch) {
			String[] parts = tlmString.split(":");
			// For "file:module" the component is renamed after the module.
			if (parts.length == 2) {
				String componentName = parts[1];
				renameComponent(componentName);
			}

			// Replace the component ports - huge visual disruption
			CBInterface interfaces[] = theDocument.getInterfaces();
			// The document's interfaces are deleted from the last to the first and rebuilt from
			// the cached document.
			for (int i = interfaces.length - 1; i >= 0; i--) {
				CBInterface ifc = interfaces[i];
				theDocument.deleteInterface(ifc);
			}

			theDocument.setLibraries(tlmDocument.getLibraries());

			// Copy ALL of the global ports into the environment.
			CBInterface srcInterface = tlmDocument.getGlobalInterface();
			CBInterface destInterface = theDocument.getGlobalInterface();
			CBPort[] srcGlobal = srcInterface.getPorts();
			for (int i = 0; i < srcGlobal.length; i++) {
				CBPort oldPort = srcGlobal[i];
				// Copies each global port into the document's global interface, so the cached
				// document's ports stay separate objects.
				destInterface.addPort(new CBPort(oldPort));
			}

			// Copy ALL of the non-global interfaces into the environment.
			CBInterface srcAllInterfaces[] = tlmDocument.getInterfaces();
			// Starts at 1 because the global interface was handled above.
			for (int i = 1; i < srcAllInterfaces.length; i++) {
				CBInterface oldInterface = srcAllInterfaces[i];
				CBInterface newInterface = new CBInterface(oldInterface);
				theDocument.addInterface(newInterface);
			}
		}

		if (parametersDontMatch) {
			// Delete ALL of the parameters.
			CBParameter[] parameters = theDocument.getParameters();
			for (int i = parameters.length - 1; i >= 0; i--) {
				CBParameter curr = parameters[i];
				theDocument.deleteParameter(curr);
			}

			// Copy ALL of the parameters into the environment.
			CBParameter[] srcParameters = tlmDocument.getParameters();
			for (int i = 0; i < srcParameters.length; i++) {
				CBParameter oldParameter = srcParameters[i];
				CBParameter newParameter = new CBParameter(oldParameter);
				theDocument.addParameter(newParameter);
			}
		}
		if (portsDontMatch || parametersDontMatch)
			documentToGUI();

    // Restore the cursors
    guiComponent.setCursor(mainCursor);
    combo.setCursor(comboCursor);
  }

	/** 
	 * Fill the %1 .. %5 placeholders of the finish dialog text
	 */

	protected String getFinishDialogInfoString(String msg) {		
		TalsaVik document = theDocument;

		// The values are plain text; "\" and "$" (as in Windows paths)
		// must not be read as replacement syntax.
		String componentFolderPath = document.getComponentFolderPath();
		// replaceFirst replaces only the first "%1". Any later "%1" in the text stays as it is.
		msg = msg.replaceFirst("%1", Matcher.quoteReplacement(componentFolderPath));
		msg =
			msg.replaceFirst("%2", Matcher.quoteReplacement(document.getComponentLongName()));
		msg = 
			msg.replaceFirst("%3", Matcher.quoteReplacement(document.getComponentGroupName()));
		msg = 
			msg.replaceFirst("%4", Matcher.quoteReplacement(document.getComponentClassVersion()));

    /*
     * Get the file list.
     */
    String fileList = getFileList();
	    
		msg = 
			msg.replaceFirst("%5", Matcher.quoteReplacement(fileList));

		return msg;
	}

	protected String getFileList() {
		TalsaVik document = theDocument;
		// The fixed files come first, followed by one bold short name per HDL file, separated by
		// "<br>".
		String fileList = "<b>class.ptf</b> (component description)" +
			"<br><b>cb_generator.pl</b> (script to assign instance parameters)";
    
		CBHDLFile[] files = document.getHDLFileLists().getHDLFiles(theDocument);
    String filePath;
    
		for (int i = 0; i < files.length; i++) {
			CBHDLFile file = files[i];
			filePath = file.getAbsoluteFilePath();
			String shortName = AltFile.getName(filePath);
			String tag = "<b>" + shortName + "</b>";
				
			fileList += "<br>" + tag;
		}
		return fileList;
	}

}
