package talsaVik;

import com.torrazo.sopceditor.doc.EditorDocument;
import com.torrazo.utilities.AltConsole;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.altNode.AltNode;

import java.util.ArrayList;
import java.util.Vector;

import misc.Misc;

/**
 * component class (ptf) document built by Component Editor.
 * <p> writeComponentBits copies the component's HDL files into the "hdl"
 * 	subfolder of the component folder, writes the software files and
 * 	the generator script there, and updates the recorded file paths
 * <p> finalizeComponent builds the generated sections of the document
 * 	(signature, WIZARD_SCRIPT_ARGUMENTS, associated files, simulation
 * 	display, header comments and interfaces)
 */
public class TalsaVik extends EditorDocument {

	// --- constants ------------------------------

	public final static String
		kWizardUISectionName = "the_wizard_ui",			
		kGlobalSignalsInterfaceName = "global_signals";
		

	// --- constructors ------------------------------

	public TalsaVik() {
		// Defaults for a new, empty document; an empty top module name makes hasTopLevelModule
		// return false.
		setTopLevelModule( "" );
		setInstantiatedInSystemModule( true );
		setComponentGroupName( "Unknown Group" );
		setEmitSystemH( false );
		setFileResourcesPath( "./src" );
	}

	/**
	 * Wraps an existing node tree, so only the resource path is set here; the stored values are
	 * left as read.
	 */
	public TalsaVik( AltNode parent ) {
		super( parent );
		setFileResourcesPath( "./src" );
	}

	// --- utilities ------------------------------

	// returns the children of parent whose key is one of the comma-separated keys
	private AltNode[] getChildren( AltNode parent, String keys ) {
		// Keys are matched exactly as split, so spaces around commas would stop a key from
		// matching.
		String[] s = keys.split( "," );
		Vector v = new Vector();
		// A null parent gives an empty array rather than an exception.
		if ( parent != null ) {
			int k = parent.getChildCount();
			for ( int i = 0; i < k; i++ ) {
				AltNode node = parent.getChild( i );
				String nodeKey = node.getKey();
				boolean ok = false;
				for ( int j = 0; j < s.length; j++ )
					ok |= nodeKey.equals( s[ j ] );
				if ( ok )
					v.addElement( node );
			}
		}
		return ( AltNode[] ) v.toArray( new AltNode[ 0 ] );
	}


	private AltNode getInterfaceContainer() {
		// returns the (parent) container node that holds all the interfaces
		return getSection( "CLASS/MODULE_DEFAULTS" );
	}

	// --- node management ------------------------------

	// .... user labels : technology

	public String getComponentGroupName(){
    	// The group name is stored under the "technology" user label.
    	return getValue( "CLASS/USER_INTERFACE/USER_LABELS/technology" );
    }
	
    public void setComponentGroupName(String a){
    	setValue( "CLASS/USER_INTERFACE/USER_LABELS/technology", a );
    }
	 
	// .... cb generator : emit system.h

	public boolean getEmitSystemH() { return getValueBoolean( "CLASS/CB_GENERATOR/emit_system_h" ); }
	public void setEmitSystemH( boolean a ) { setValue( "CLASS/CB_GENERATOR/emit_system_h", a ); }


	// .... instantiate in system module

	public boolean isInstantiatedInSystemModule() 
		{ return getValueBoolean( "CLASS/MODULE_DEFAULTS/SYSTEM_BUILDER_INFO/Instantiate_In_System_Module" ); }

	public void setInstantiatedInSystemModule( boolean a ) 
		{ setValue( "CLASS/MODULE_DEFAULTS/SYSTEM_BUILDER_INFO/Instantiate_In_System_Module", a ); }


	// .... top level module

	public boolean hasTopLevelModule() { return getTopLevelModule().length() > 0; }

	public String getTopLevelModule() {
		// A placeholder such as "No HDL Files" counts as no top module, so callers see an empty
		// string.
		String a = getValue( "CLASS/CB_GENERATOR/top_module_name", "" );
		if ( a.matches( ".*No HDL Files.*" ) )
			a = "";
		return a;
	}

	public void setTopLevelModule( String a ) { setValue( "CLASS/CB_GENERATOR/top_module_name", a ); }


	// .... global ports


	private AltNode getGlobalPortsNode()   { return getSection( "CLASS/MODULE_DEFAULTS/" );  }
	private AltNode getGlobalPortsParent() { return getSection( "CLASS/" );   }


	public CBInterface getGlobalInterface() {
		// The global ports live directly in MODULE_DEFAULTS, not in a MASTER or SLAVE child.
		AltNode provider = getGlobalPortsNode();
		// The section node is wrapped in a CBInterface on first use; later calls get the wrapper
		// back only if it has replaced the plain node.
		if ( !( provider instanceof CBInterface ) ) {
			AltNode parent = getGlobalPortsParent();
			provider = new CBInterface( parent, provider, true );
		}
		return ( CBInterface ) provider;
	}



	// --- interfaces ------------------------------



	public CBInterface[] getInterfaces() {
		// returns all the interfaces, fully instantiated, from the AltNode
		// representation of the document
		
		AltNode container = getInterfaceContainer();
		Vector v = new Vector();
		
		// the global interface comes first
		
		v.add( getGlobalInterface() );
		
		// Only MASTER and SLAVE children count as interfaces; the global interface was added
		// first, so it is always at index 0.
		AltNode[] a = getChildren( container, "MASTER,SLAVE" );
		
		for ( int i = 0; i < a.length; i++ ) {
			
			AltNode node = a[ i ];
			// Plain nodes are wrapped on the fly, so each returned element is a CBInterface.
			if ( !( node instanceof CBInterface ) )
				node = new CBInterface( container, node );
			v.add( node );
		}
		
		return ( CBInterface[] ) v.toArray( new CBInterface[ 0 ] );
	}


	public void deleteInterface( CBInterface busi ) {
		// Comparing by reference assumes getGlobalInterface returns the same wrapper each time.
		if ( busi == getGlobalInterface() ) {
			// the global interface stays; only its ports are removed
			CBPort[] ports = busi.getPorts();
			for ( int i = 0; i < ports.length; i++ )
				busi.removePort( ports[ i ] );
		} else {
			// The global interface is never removed, because its node is the MODULE_DEFAULTS
			// section itself.
			getInterfaceContainer().removeChild( busi );
		}
	}


	public CBInterface addInterface( CBInterface busi ) {
		getInterfaceContainer().addChild( busi );
		return busi;
	}

	public CBInterface addInterface() { // add a currently undefined interface
		return addInterface( new CBInterface() );
	}


	public CBPort[] getAllPorts() {
		ArrayList list = new ArrayList();
		CBInterface[] busis = getInterfaces();
		for ( int i = 0; i < busis.length; i++ ) {
			CBPort[] ports = busis[ i ].getPorts();
			for ( int j = 0; j < ports.length; j++ )
				list.add( ports[ j ] );
		}
		return ( CBPort[] ) list.toArray( new CBPort[ 0 ] );
	}

	// --- parameters ------------------------------

	private AltNode getParameterContainer() {
		// if the container does not exist, create it
		AltNode parent = getCBSection();
		String name = "HDL_PARAMETERS";
		// getChild is tried first so that the generated comments are only added when the container
		// is first created.
		AltNode node = parent.getChild( name );
		if ( node == null ) {
			node = parent.getSection( name );
			AltNode.Builder ab = new AltNode.Builder( node );
			ab.addComment( " generated by " + AltConsole.whoami() );
			ab.addComment( " used only by Component Editor" );
		}
		return node;
	}


	public CBParameter[] getParameters() {
		AltNode container = getParameterContainer();
		AltNode[] ka = getChildren( container, "HDL_PARAMETER" );
		CBParameter[] parms = new CBParameter[ ka.length ];
		for ( int i = 0; i < ka.length; i++ ) {
			AltNode parm = ka[ i ];
			if ( !( parm instanceof CBParameter ) )
				parm = new CBParameter( container, parm );
			parms[ i ] = ( CBParameter ) parm;
		}
		return parms;
	}


	public CBParameter addParameter( CBParameter parm ) {
		AltNode container = getParameterContainer();
		container.addChild( parm );
		return parm;
	}


	public void deleteParameter( CBParameter parm ) {
		AltNode container = getParameterContainer();
		container.removeChild( parm );
	}


	public void deleteParameters() {
		CBParameter[] parms = getParameters();
		for ( int i = 0; i < parms.length; i++ )
			deleteParameter( parms[ i ] );
	}


	// --- libraries ------------------------------


	public void addLibrary( String library ) {
		AltNode node = getLibrariesNode();
		String existentName = "library " + library;
		AltNode child = node.getChild( existentName );
		if ( child == null ) {
			// The duplicate check looks up "library <name>", which assumes getChild matches on key
			// and value together; repeated names are then added only once.
			node.addChild( new AltNode( "library", library, AltNode.ANassignment ) );
		}
	}


	private AltNode getLibrariesNode() {
		// if this node does not exist it is created
		return getSection( "CLASS/CB_GENERATOR/LIBRARIES" );
	}


	public String[] getLibraries() {
		// collects the values of the children keyed "library"
		AltNode node = getLibrariesNode();
		Vector v = new Vector();
		int k = node.getChildCount();
		for ( int i = 0; i < k; i++ ) {
			AltNode child = node.getChild( i );
			String name = child.getKey();
			String s = child.getValue();
			if ( name.equals( "library" ) )
				v.add( s );
		}
		return ( String[] ) v.toArray( new String[ 0 ] );
	}


	public void setLibraries( String[] libraries ) {
		// delete all the libraries ...
		getLibrariesNode().removeChildren();
		// ... and then recreate them
		if ( libraries != null ) {
			for ( int i = 0; i < libraries.length; i++ )
				addLibrary( libraries[ i ] );
		}
	}

	// --- sw files ------------------------------

	private AltNode getSWFilesContainer() {
		return getSection( "CLASS/COMPONENT_BUILDER/SW_FILES" );
	}


	public CBSWFile[] getSWFiles() {
		// returns all the sw files, fully instantiated, from the AltNode
		// representation of the document
		AltNode container = getSWFilesContainer();
		AltNode[] a = getChildren( container, "FILE" );
		CBSWFile[] files = new CBSWFile[ a.length ];
		for ( int i = 0; i < a.length; i++ ) {
			AltNode f = a[ i ];
			if ( !( f instanceof CBSWFile ) )
				f = new CBSWFile( container, f, getComponentFolderPath() );
			files[ i ] = ( CBSWFile ) f;
		}
		return files;
	}


	public void addSWFile( CBSWFile csf ) {
		AltNode container = getSWFilesContainer();
		container.addChild( csf );
	}


	public void deleteSWFile( CBSWFile csf ) {
		AltNode container = getSWFilesContainer();
		container.removeChild( csf );
	}


	public void deleteSWFiles() {
		CBSWFile[] files = getSWFiles();
		for ( int i = 0; i < files.length; i++ )
			deleteSWFile( files[ i ] );
	}

	// --- WIZARD_SCRIPT_ARGUMENTS ------------------------------

	private void makdWSA() {
		getSection( "WIZARD_SCRIPT_ARGUMENTS/hdl_parameters" );
	}


	// --- ASSOCIATED FILES ------------------------------

	private void makeAssociatedFilesSection() {
		AltNode node = getSection( "CLASS/ASSOCIATED_FILES" );
		// The section is rebuilt from scratch on each finalize, so earlier entries never pile up.
		node.removeChildren();
		AltNode.Builder b = new AltNode.Builder( node );
		b.addAssignment( "Add_Program", kWizardUISectionName );
		b.addAssignment( "Edit_Program", kWizardUISectionName );
		b.addAssignment( "Generator_Program", "cb_generator.pl" );
	}

	// --- SIMULATION ------------------------------

	private void makeSimulationSection() {
		// build the simulation display section: a divider per interface,
		// followed by one signal per port
		AltNode display = getSection( "CLASS/MODULE_DEFAULTS/SIMULATION/DISPLAY" );
		// The display is always cleared, and rebuilt only for a component instantiated in the
		// system module.
		display.removeChildren();

		if ( !isInstantiatedInSystemModule() )
			return;

		// Signal names are numbered from x101 across all interfaces; for example, two ports under
		// the global interface give x101 (divider), x102 and x103, and the next interface's
		// divider is x104.
		int signalNumber = 101;
		CBInterface[] busis = getInterfaces();
		AltNode.Builder b = new AltNode.Builder( display );
		for ( int i = 0; i < busis.length; i++ ) {
			CBInterface busi = busis[ i ];
			String name = getComponentLongName() + "/" + busi.getNOName();
			b.beginSection( "SIGNAL", "x" + signalNumber++ );
			b.addAssignment( "name", name );
			b.addAssignment( "format", "Divider" );
			b.endSection();
			CBPort[] ports = busi.getPorts();
			for ( int j = 0; j < ports.length; j++ ) {
				CBPort port = ports[ j ];
				name = port.getNOName();
				b.beginSection( "SIGNAL", "x" + signalNumber++ );
				b.addAssignment( "name", name );
				// byteenable signals are shown as logic, other wide signals in hex
				if ( name.startsWith( "byteenable" ) )
					b.addAssignment( "format", "Logic" );
				else if ( port.getWidth() > 1 )
					b.addAssignment( "radix", "hexadecimal" );
				b.endSection();
			}
		}

	}

	// --- comments ------------------------------

	private void fixUpComments() {
		// remove ALL comments from top in one fell swoop
		boolean ok = true;
		// Leading comments (kind 3) are stripped so repeated finalizes do not stack headers; this
		// loop relies on the document having at least one non-comment child.
		while ( ok ) {
			AltNode child = getChild( 0 );
			if ( child.getKind() == AltNode.ANcomment )
				removeChild( child );
			else
				ok = false;
		}
		// build head comments
		AltNode.Builder b = new AltNode.Builder( this );
		// Insertion index 0 puts the new header above everything else, in the order added.
		b.setInsertionIndex( 0 );
		b.addComment( "" );
		b.addComment( " This class.ptf file built by Component Editor" );
		b.addComment( " " + Misc.dateTime() );
		b.addComment( "" );
		b.addComment( " DO NOT MODIFY THIS FILE" );
		b.addComment( " If you hand-modify this file you will likely" );
		b.addComment( " interfere with Component Editor's ability to" );
		b.addComment( " read and edit it. And then Component Editor" );
		b.addComment( " will overwrite your changes anyway. So, for" );
		b.addComment( " the very best results, just relax and" );
		b.addComment( " DO NOT MODIFY THIS FILE" );
		b.addComment( "" );
	}

	// --- file management bits & pieces ------------------------------


	// the HDL file lists live in the CLASS/CB_GENERATOR section

	public CBHDLFileLists getHDLFileLists() {
		AltNode class_section = getSection( "CLASS" );
		AltNode hdl_files_container = class_section.getSection( "CB_GENERATOR" );
		CBHDLFileLists lists;
		// CB_GENERATOR holds the HDL_FILES list; the wrapper is built on demand using the current
		// component folder.
		if ( hdl_files_container instanceof CBHDLFileLists )
			lists = ( CBHDLFileLists ) hdl_files_container;
		else
			lists = new CBHDLFileLists( class_section, hdl_files_container, 
				getComponentFolderPath() );
		return lists;
	}

	protected void componentFolderPathChanged() {
		// the HDL and software file paths are relative to the component folder,
		// so they have to follow it
		getHDLFileLists().changeOwnerPath( this, getComponentFolderPath() );
		if ( getChild( "CLASS/COMPONENT_BUILDER/SW_FILES" ) != null ) {
			CBSWFile[] swFiles = getSWFiles();
			for ( int i = 0; i < swFiles.length; i++ )
				swFiles[ i ].setComponentFolderPath( getComponentFolderPath() );
		}
	}

	// --- aux data transport for aux panel ------------------------------

	/**
	 * reads a value from the AUX section
	 * @param key
	 * @param defaultValue returned when the key is absent
	 * @return the stored value, or defaultValue
	 */

	public String getAuxData( String key, String defaultValue ) {
		AltNode node = getAuxData().getChild( key );
		// An absent key returns defaultValue, while a key that is present returns its stored value
		// even when that value is empty.
		return ( node == null ) ? defaultValue : node.getValue();
	}

	public void setAuxData( String key, String value ) {
		getAuxData().setValue( key, value );
	}

	// each component builder document has a section called AUX

	public AltNode getAuxData() { return getSection( "AUX" ); }

	// -----------------------------------------

	protected boolean writeComponentBits( boolean copyHdlFiles ) {
		// write the component's files to the component's class folder
		boolean ok = true;
		try {
			// Interfaces with no ports are dropped before anything is written, so they never reach
			// the output.
			removeEmptyInterfaces();

			String componentFolderPath = getComponentFolderPath();
			ok = AltFile.ensureDirectory( componentFolderPath );
			if ( !ok )
				throw new Exception( "goto" );

			// copy the hdl files to <component folder>hdl/ and point
			// the recorded paths at the copies

			if ( copyHdlFiles ) {
				CBHDLFile[] hdlFiles = getHDLFileLists().getHDLFiles( this );
				// This assumes getComponentFolderPath ends with a separator.
				String hdlFolderPath = getComponentFolderPath() + "hdl/";
				
				ok = AltFile.ensureDirectory( hdlFolderPath );	
				if ( !ok )
					throw new Exception( "goto" );
				
				for ( int i = 0; i < hdlFiles.length; ++i ) {
					CBHDLFile hdlFile = hdlFiles[ i ];
					String sourcePath = hdlFile.getAbsoluteFilePath();
					String destPath = Misc.copyFileToDir( sourcePath, hdlFolderPath );
					if ( destPath == null ) {
						AltConsole.dprint( 2, "failed to copy" + AltString.quote( sourcePath ) );
						ok = false;
						throw new Exception( "goto" );
					}
					// Each recorded path is moved to the copy right away, so a failure partway
					// leaves earlier files already pointing into hdl/.
					hdlFile.setFilePath( destPath );
				}
			}

			CBSWFile[] swFiles = getSWFiles();
			for ( int i = 0; i < swFiles.length; i++ ) {
				swFiles[ i ].putFile( copyHdlFiles );
			}

			// Runs after each putFile, so the makefile is built from the files just written.
			CBSWFile.generateComponentMk( fileResources, componentFolderPath, swFiles );

			String db_files_error = "";

			// now copy the generator script to the component folder
			{
				String[] db_files = new String[] { "cb_generator.pl" };
				
				for ( int i = 0; i < db_files.length; i++ ) {
					String name = db_files[ i ];
					// A missing bundled resource aborts the write and returns false.
					String rV = fileResources.getResourceString(
					        "resources/" + name );
					if ( rV == null ) {
						db_files_error += "Error: Unable to copy \"" + name + "\"";
						AltConsole.dprint( 2, db_files_error );
						throw new Exception( "goto" );
					}
					AltFile.writeFile( getComponentFolderPath() + "/" + name, rV );
				}
			}
		} catch ( Exception e ) {
			ok = false;
			e.printStackTrace();
			AltConsole.dprint( e.toString() );
		}
		return ok;
	}

	// --- component assignment -------------------------------------------------------------

	private void finalizeInterfaces() {
		CBInterface[] interfaces = getInterfaces();
		// every interface after the global one (index 0) gets its own address group
		for ( int i = 1; i < interfaces.length; i++ ) {
			CBInterface in = interfaces[ i ];
			in.setAddressGroup( i );
		}
		// Bus kinds are finalized only after all address groups are set, so each one sees final
		// numbering.
		for ( int i = 0; i < interfaces.length; i++ ) {
			CBInterface in = interfaces[ i ];
			in.getBusKindInstance().finalize( this, in );
		}
	}

	// --- finalize ------------------------------

	public AltNode getCBSection() {
		return getSection( "CLASS/COMPONENT_BUILDER" );
	}

	private void makeCBSignature() {
		AltNode node = getCBSection();
		node.setValue( "built_on", Misc.dateTime() );
	}
	
	private void makeWSA() {		
		getSection( "CLASS/MODULE_DEFAULTS/WIZARD_SCRIPT_ARGUMENTS" );
		getSection( "CLASS/MODULE_DEFAULTS/WIZARD_SCRIPT_ARGUMENTS/hdl_parameters" );
	}

	public void finalizeComponent() {
		// Runs first so the generic sections exist before the component-specific ones are built on
		// top.
		super.finalizeComponent(); // call the doc's finalize that does the generic portion of the work

		makeCBSignature(); 
		makeWSA();
		// The wizard UI section must exist because ASSOCIATED_FILES names it as the add and edit
		// program.
		CBComponentGUI.makeWizardUISection( this );
		makeAssociatedFilesSection();
		makeSimulationSection();

		// Comments are fixed after the sections are built so the header ends up at index 0 of the
		// final tree.
		fixUpComments();

		finalizeInterfaces();

		setValue( "CLASS/MODULE_DEFAULTS/SYSTEM_BUILDER_INFO/Top_Level_Ports_Are_Enumerated", true );

	}


	private void removeEmptyInterfaces() {
		CBInterface[] interfaces = getInterfaces();
		// The array is taken before any deletion, so removing interfaces does not shift the loop.
		for ( int i = 0; i < interfaces.length; i++ ) {
			CBInterface cbi = interfaces[ i ];
			CBPort[] ports = cbi.getPorts();
			if ( ports.length == 0 )
				deleteInterface( cbi );
		}
	}
}
