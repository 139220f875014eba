package talsaVik;

import com.torrazo.utilities.AltConsole;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;

import java.util.Vector;

public class CBImportHDL {
	private String defaultInterfaceKindTLA; //used if nothing better is found to guess with
	private static boolean doXML = true;
	private String[] importErrors = null;

	public static boolean toggleUseQuartusMapXML() {
    	doXML = !doXML;
    	return doXML;
    }

    public CBImportHDL() {
		defaultInterfaceKindTLA = "avs";
	}
	
	public void setDefaultInterfaceKindTLA(String defaultInterfaceKindName) {
		this.defaultInterfaceKindTLA = defaultInterfaceKindName;
	}

	/** 
	 * convert the hdl modules found in the given file into components
	 * @return an array of document instances, one per module
	 */
	public TalsaVik[] hdlToComponent(String path, String[] includePaths) {
		path = AltFile.getCanonicalPath(path);		
		Vector componentVector = new Vector();

		// A static flag shared by all instances picks the mapper; toggleUseQuartusMapXML flips it
		// for every importer.
		if (doXML) {
		    CBQuartusMapXML[] modules = CBQuartusMapXML.hdlToModules(path, includePaths);
		    importErrors = CBQuartusMapXML.getHdlToModulesErrors();
	        for(int arrayCNT=0; arrayCNT < modules.length; ++arrayCNT) {
	            componentVector.addElement(oneQuartusMapToComponent(null, modules[arrayCNT], path));
	        }
		} else {
		    CBQuartusMapBSF[] modules = CBQuartusMapBSF.hdlToModules(path, includePaths);
		    importErrors = CBQuartusMapBSF.getHdlToModulesErrors();
	        for(int arrayCNT=0; arrayCNT < modules.length; ++arrayCNT) {
	            componentVector.addElement(oneQuartusMapToComponent(modules[arrayCNT], null, path));
	        }
		}

		// Holds one entry per module, in the order the mapper returned them.
		return (TalsaVik[])componentVector.toArray(new TalsaVik[]{});
	}
	
	public String[] getHdlToComponentErrors() {
	    // Errors are handed over once: reading them clears them, so a second call returns null
	    // until the next import.
	    String[] retVal = importErrors;
	    importErrors = null;
	    return retVal;
	}

	private TalsaVik oneQuartusMapToComponent(CBQuartusMapBSF bsf, CBQuartusMapXML xml, String hdlPath) {
		TalsaVik doc = new TalsaVik();
		String topModuleName;
	    CBPort[] ports; 
	    CBParameter[] parameters;
	    String[] libraries;
		if (bsf != null) {
	        topModuleName = bsf.getTopModuleName();
			ports = bsf.getPorts();
			parameters = bsf.getParameters();
			libraries = new String[]{};
		} else {
	        topModuleName = xml.getTopModuleName();
			ports = xml.getPorts();
			parameters = xml.getParameters();
			libraries = xml.getLibraries();
		}
		
		// A module whose ports or parameters could not be read gives null here, so the array from
		// hdlToComponent can hold null entries.
		if (ports == null || parameters == null) {
			return null;
		}

		doc.setTopLevelModule(topModuleName);
		doc.setComponentClassName(topModuleName);
		doc.setComponentLongName(topModuleName);
		doc.setComponentGroupName("imported components");
		//1. organise the ports into groups, (see also tla)
		CBInterface[] cbonlyinterfaces = portsIntoInterfaces(ports);
		for(int cnt0=1; cnt0 < cbonlyinterfaces.length; ++cnt0) {
			doc.addInterface(cbonlyinterfaces[cnt0]);
		}
		//2. put global_signals into global_signals (they are always first)
		CBInterface globalSignals = doc.getGlobalInterface(); //always the first
		CBPort[] tmp = cbonlyinterfaces[0].getPorts();
		// Index 0 is the global interface that portsIntoInterfaces always places first, so its
		// ports go into the document's own global interface and the loop above starts at 1.
		for (int cnt1=0; cnt1 <tmp.length; ++cnt1) {
			globalSignals.addPort(tmp[cnt1]);
		}
		for (int ii=0; ii<parameters.length; ++ii) {
		    doc.addParameter(parameters[ii]);
		}
		for (int ii=0; ii<libraries.length; ++ii) {
		    doc.addLibrary(libraries[ii]);
		}
		//3. add source file to component
		CBHDLFileLists hdlFileLists = doc.getHDLFileLists();
		CBHDLFile aHDLFile = new CBHDLFile(doc.getComponentFolderPath());
		aHDLFile.setFilePath(hdlPath);
		aHDLFile.setUseInSynthesis(true);
		aHDLFile.setUseInSimulation(true);
		hdlFileLists.addHDLFile(aHDLFile);
		return doc;
	}

	/*
	 * find the interface given myInterfaceName and myBusType, or make a new one
	 */
	private CBInterface findOrMakeInterface(Vector interfaceVector, String myInterfaceName, String myBusType) { 
		CBInterface foundInterface = null;
		int cnt1 = 0;
  		while (cnt1 < interfaceVector.size()) {
			CBInterface thisInterface = (CBInterface)interfaceVector.elementAt(cnt1);
			// A port guessed as global_signals joins whichever interface is marked global,
			// whatever its name; other ports match only by interface name.
			boolean doGlobalMatch = "global_signals".equals(myBusType) ? thisInterface.isGlobalInterface() : false;
			boolean doPortNameMatch = thisInterface.getInterfaceName().equals(myInterfaceName);

			if (!doGlobalMatch && !doPortNameMatch) {
				++cnt1;
				continue;
			}
			// Any thisInterface which has the same PortName is considered to belong in this one
			if (!thisInterface.getBusType().equals(myBusType)) {
				AltConsole.dprint(1, "mismatched bus type: \"" + myInterfaceName);
			}
			foundInterface = thisInterface;
			break;   
		}
		if (foundInterface == null) {
	        	foundInterface = new CBInterface();
	        	foundInterface.setNameAndType(myInterfaceName, myBusType);
	  		interfaceVector.addElement(foundInterface);
	    }
	    return foundInterface;
	}

	private CBInterface[] portsIntoInterfaces(CBPort[] portArray) {
	//return an array of CBInterfaces which represent the ports
	//the ports are grouped into buses
		Vector ourInterfaceList = new Vector();
		CBInterface firstInterface = new CBInterface();
		String global_signals = "global_signals";	
		firstInterface.setIsGlobalInterface(true);
		firstInterface.setNameAndType(global_signals, global_signals);  
		// Must stay at index 0: oneQuartusMapToComponent treats element 0 as the global signals.
		ourInterfaceList.add(firstInterface);    //first one
        for (int cnt0=0; cnt0 < portArray.length; ++cnt0) {   
            CBPort whichPort = portArray[cnt0];
            String roughPortName = whichPort.getPortName();
			// drop any historical _in, _out, _inout from the ports since these
			//HDL would ultimately change.
          	roughPortName = roughPortName.replaceAll("_in$","");
           	roughPortName = roughPortName.replaceAll("_out$",""); 
            roughPortName = roughPortName.replaceAll("_inout$",""); 
        	// handle the direction of _to_/_from_
        	// TODO revisit if we should strip _to_ _from_ - this is the direction of signal
        	// go to the next and previous components
            roughPortName = roughPortName.replaceAll("_to_", "_");
            roughPortName = roughPortName.replaceAll("_from_", "_");
			String lwTLA = guessTLA(roughPortName);
			CBInterfaceKind busKind = CBInterfaceKind.fromTLA(lwTLA);
			String myBusType = busKind.getName();
			String myRole = CBInterfaceKind.guessPortRole(busKind, roughPortName, whichPort.getDirection(), whichPort.getWidth());
   			String myInterfaceName = guessInterface(roughPortName, lwTLA, myRole);
			// With no TLA, no interface key, or an export role the kind does not offer, the port
			// falls back to a default name such as "<kind>_0"; the global kind keeps its bare name
			// so it merges into the first interface.
			if (lwTLA.equals("") || myInterfaceName.equals("") || (myRole.equals("export") && !busKind.hasPortOfRole("export"))) {
				myInterfaceName = AltString.boringString(busKind.getName());
				if (!myInterfaceName.equals("global_signals")) {
					myInterfaceName = myInterfaceName + "_0";
				}
			}
  			CBInterface thisInterface = findOrMakeInterface(ourInterfaceList, myInterfaceName, myBusType);
    		whichPort.setRole(myRole);
    		if (thisInterface == null) {
    			throw new Error("Program error creating interface"); 
    		} else {
    			thisInterface.addPort(whichPort);
    		}       
        }
        return (CBInterface[])ourInterfaceList.toArray(new CBInterface[]{}); 
    }

    /** 
    * by looking at the portname, try to guess some interesting values
    * The 'portName' can be a mangled down name from a multi bit port in a signal wire or an item in the signal wire
    * @return the TLA if found
    */
    public String guessTLA(String portName) {
		/* handle some administrative patterns first */
    	if ( (portName.equals("clk")) || (portName.equals("reset")) || (portName.equals("reset_n")) ) {
    		return "gls";
    	}
		// handle the most unique  TLA first due to ordering of these pattern matches
    	String aTLA = portName.replaceAll("_.*$","");
    	if (CBInterfaceKind.kindTlaExists(aTLA)) {
    		return aTLA;
    	}	    
    	aTLA = portName.replaceAll("^.*_","");
    	// if "_aaa" appears at the end it is likely a mnemonic for the port kind
    	if (CBInterfaceKind.kindTlaExists(aTLA)) {
    		return aTLA;
    	}
    	// Falls back to the TLA set in the constructor or by setDefaultInterfaceKindTLA.
    	return defaultInterfaceKindTLA;
    } 
    
	/*
	* guess the key for the interface with portName, TLA and role
	* returns the interface key, or "" if none is found
	*/
	private String guessInterface(String portName, String TLA, String Role) {
		// remove common tla prefix
		String iKey = "";
    	// TLA and Role go into the regex unescaped, so they are taken as patterns. For
    	// "avs_ctrl_read" with TLA "avs" and role "read", stripped is "ctrl_read" and prefix is
    	// "ctrl".
    	String stripped = portName.replaceAll("^"+TLA+"_*","");
     	stripped = stripped.replaceAll("_*"+TLA+"$","");
     	String prefix = stripped.replaceAll("_"+Role+".*$","");
     	String suffix = stripped.replaceAll("^.*"+Role+"_","");
    	// A prefix or suffix equal to stripped means the role was not found, so it is no key.
    	if ( (!prefix.equals("")) && (!prefix.equals(stripped)) ) {
    		iKey =  prefix;
    	} else if ( (!suffix.equals("")) && (!suffix.equals(stripped)) ){
    		iKey =  suffix;
    	}
    	return iKey;
    }
}
