/*
 * Runs quartus_map with --generate_hdl_interface on copies of the HDL file and its sources in a
 * temporary directory. It parses the XML written next to the copied HDL file and builds one object
 * per MODULE element. Each constructor walks its module element: diveForPorts() flattens nested
 * port records into CBPorts, wadeForParameters() builds CBParameters, and wadeForLibraries()
 * collects library names. Command output passes through static fields from runCmd() to
 * hdlToModules() to getHdlToModulesErrors(), so each call replaces what the last one left.
 */
package talsaVik;

import com.torrazo.utilities.AltConsole;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.Launcher;
import com.torrazo.utilities.altNode.AltNode;
import com.torrazo.utilities.altNode.AltNodeException;
import com.torrazo.utilities.altNode.AltNodeXML;

import java.util.Vector;

import misc.Misc;

/**
 * An array of CBQuartusMapXML objects is obtained using hdlToModules().
 * First an xml interface file is obtained using
 * "quartus_map --generate_hdl_interface=ARG1" with an optional set of source files.  
 * Each MODULE in that xml file is then parsed into a
 * CBQuartusMapXML object, and these form the returned array.
 */
public class CBQuartusMapXML
{
    private String topModuleName = null;
    private AltNode moduleNode = null;
    private CBPort[] ports = null;
    private CBParameter[] parameters = null;
    /**
     * Library names from the module's LIBRARIES element, in document order.
     */
    private String[] libraries = null;
    /**
     * Output of the last hdlToModules(), shared by all callers until getHdlToModulesErrors() reads
     * and clears it.
     */
    private static String hdlToModulesOutput;
    private static String runCmdOutput;

    /**
     * Success is judged by whether the XML file named after the copied HDL file plus ".xml" can be
     * read, not by the exit value of quartus_map. When it can't, the parse error is appended to
     * the saved output and the array is empty.
     */
    public static CBQuartusMapXML[] hdlToModules(String hdlFilePath,
                                                 String[] userSources)
    {
        Vector modules = new Vector();
        String fileName = AltFile.getCanonicalPath(hdlFilePath);
        String baseName = AltFile.getName(fileName);
        String tempDir = "ce_temp_directory/";
        // 
        // make temp dir
        // 
        AltFile.ensureDirectory(tempDir);
        
        String[] destSources = null;
        // The HDL file is copied into the temp directory, so the XML interface file is read from
        // there as well and removed with it.
        String destHdlPath = AltFile.getCanonicalPath(tempDir + baseName);
        
        AltFile.copyFile(fileName,destHdlPath);
        
        if(userSources != null)
            {
                // 
                // copy the user sources into the temp dir
                // 
                destSources = new String[userSources.length];
                for(int i = 0;i<userSources.length;i++)
                    {
                        String source = userSources[i];
                        // Each source is copied into a folder of its own, so two sources with the
                        // same file name do not overwrite each other in the temp directory.
                        String base = AltFile.getName(source);
                        destSources[i] = AltFile.getCanonicalPath(tempDir+i+"/"+base);
                        AltFile.ensureDirectory(destSources[i]);
                        AltFile.copyFile(source,destSources[i]);
                    }
            }

        Vector cmd = new Vector();
        cmd.addElement("quartus_map");
        if(destSources != null)
            for(int i = 0;i<destSources.length;i++)
                cmd.addElement("--source=" + destSources[i]);
        String destXmlHdlPath = destHdlPath + ".xml";

        // Each path is an argument of its own, so a path containing a space reaches quartus_map
        // whole.
        cmd.addElement("--generate_hdl_interface=" + destHdlPath);
        cmd.addElement(tempDir + "ce_temp_quartus_project");

        runCmd((String[])cmd.toArray(new String[0]));
        hdlToModulesOutput = getRunCmdOutput();
        AltNode quartusTree = null;
        try
            {
                quartusTree = AltNodeXML.xmlFromFileOrURL(destXmlHdlPath);
            }
        catch(AltNodeException e)
            {
                String msg = e.getMessage();
                // A failed launch has already put its own error line in the output.
                hdlToModulesOutput += "Error: " + msg + "\n";
                AltConsole.dprint(1,msg);
            }
        
        if(quartusTree != null)
            {
                // Only MODULE children of QUARTUS_MAP_OUTPUT/FILE become modules; other children
                // are skipped, and a missing FILE element gives an empty array.
                AltNode file = quartusTree.getChild("QUARTUS_MAP_OUTPUT/FILE");
                if(file != null)
                    {
                        int children = file.getChildCount();
                        for(int i = 0;i<children;i++)
                            {
                                AltNode moduleChild = file.getChild(i);
                                if(moduleChild.getKey().equals("MODULE"))
                                    {
                                        CBQuartusMapXML quartusModule = new CBQuartusMapXML(quartusTree,moduleChild);
                                        if(quartusModule.getPorts() != null)
                                            modules.addElement(quartusModule);
                                    }
                            }
                    }
            }
        
        CBQuartusMapXML[] modulesArray = 
            (CBQuartusMapXML[])modules.toArray(new CBQuartusMapXML[0]);
        // Removed whether or not the run or the parse succeeded.
        AltFile.deleteDirectory(tempDir);
        return modulesArray;
    }





    /**
     * Reading clears the saved output, so each call must come after a new hdlToModules(); unlike
     * the BSF version, no colon is needed after "error", but the word must stand alone, so a
     * summary line such as "0 errors, 0 warnings" is not an error.
     */
    public static String[] getHdlToModulesErrors()
    {
        Vector errors = new Vector();
        String[] lines = hdlToModulesOutput.split("[\n\r]");
        hdlToModulesOutput = null;
        for(int i = 0;i<lines.length;i++)
            {
                String line = lines[i];
                if(line.matches(".*\\b[eE]rror\\b.*"))
                    {
                        errors.addElement(line);
                    }
            }
        return (String[])errors.toArray(new String[0]);
    }






    /**
     * Same command runner as in the BSF reader: it polls launcher.running() with Misc.sleep(5) and
     * returns -1 with a single error line when the launch fails or throws. Otherwise it stores the
     * process output, headed by an "Error: ... returned N" line for a non-zero exit.
     */
    private static int runCmd(String[] shellCmds)
    {
        String shellCmd = AltString.join(shellCmds," ");
        AltConsole.dprint(2,shellCmd);
        Launcher launcher = Launcher.getInstance(shellCmds);
        try
            {
                if(!launcher.launch())
                    {
                        runCmdOutput = "Error: Could not run " + AltString.quote(shellCmds[0]) + ".\n";
                        return -1;
                    }
                while(launcher.running())
                    {
                        Misc.sleep(5);
                    }
            }
        catch(Exception e)
            {
                runCmdOutput = "Error: command " + AltString.quote(shellCmd) + " failed: " + e + "\n";
                return -1;
            }
        int exitValue = launcher.exitValue();
        runCmdOutput = "";
        if(exitValue != 0)
            {
                runCmdOutput += "Error: command " + AltString.quote(shellCmd) + " returned " + exitValue + "\n";
            }
        runCmdOutput += launcher.read();
        if(exitValue != 0)
            AltConsole.dprint(2,runCmdOutput);
        return exitValue;
    }




    /**
     * Returns the stored output and clears the field, so it is handed over only once.
     */
    private static String getRunCmdOutput()
    {
        String output = runCmdOutput;
        runCmdOutput = null;
        return output;
    }





    /**
     * Reads the module's name value and its PORTS, PARAMETERS and LIBRARIES children. A missing
     * child leaves the matching array empty, and the arrays themselves are never null once this
     * returns.
     */
    public CBQuartusMapXML(AltNode quartusTree,
                           AltNode moduleTree)
    {
        topModuleName = moduleTree.getValue("name");
        AltNode portsTree = moduleTree.getChild("PORTS");
        Vector modulePorts = new Vector();
        diveForPorts(portsTree,modulePorts,"","");
        Vector moduleParameters = new Vector();
        wadeForParameters(moduleTree,moduleParameters);
        Vector moduleLibraries = new Vector();
        wadeForLibraries(moduleTree,moduleLibraries);

        ports = (CBPort[])modulePorts.toArray(new CBPort[0]);
        parameters = 
            (CBParameter[])moduleParameters.toArray(new CBParameter[0]);
        libraries = 
            (String[])moduleLibraries.toArray(new String[0]);
    }

    

    /**
     * Recursively collects ports in document order. PORT and PORTARRAY become CBPorts, while a
     * PORTRECORD adds its name and type to dotted prefixes and recurses, which flattens the record
     * hierarchy. Trace: a port in record ctl (no type, so ctrl_type) inside record bus of type
     * bus_t gets record name bus.ctl and record type bus_t.ctrl_type.
     */
    private static void diveForPorts(AltNode parent,Vector vector,String prefix,String typePrefix)
    {
        if(parent == null)
            return;
        int children = parent.getChildCount();
        for(int i = 0;i<children;i++)
            {
                AltNode child = parent.getChild(i);
                String key = child.getKey();
                if(key.equals("PORT") || key.equals("PORTARRAY"))
                    {
                        String portName = child.getValue("name");
                        String direction = child.getValue("direction");
                        String portRangeLeft = child.getValue("rangeleft","");
                        String portRangeRight = child.getValue("rangeright","");
                        //
                        // See if you can derive the width & range of a port
                        // from xml
                        // 
                        // this code assumes quartus reports ranges this way:
                        //   number of bits = |left - right| + 1
                        int width = -1;
                        String widthExpr = "";
                        // With no range the width is 1. Numeric ranges give |left - right| + 1, so
                        // 7 and 0 give 8, and so do 0 and 7. Other ranges give width -1 and an
                        // expression such as "(N-1) - (0) + 1".
                        if(portRangeLeft.equals("") && portRangeRight.equals(""))
                            {
                                width = 1;
                            }
                        else if(Misc.isInt(portRangeLeft) && Misc.isInt(portRangeRight))
                            {
                                int first = Misc.toInt(portRangeLeft);
                                int last = Misc.toInt(portRangeRight);
                                width = Math.abs(first - last) + 1;
                            }
                        else
                            {
                                widthExpr = "(" + portRangeLeft + ")" + " - " +
                                    "(" + portRangeRight + ")" + " + 1";
                            }
                        // bidir becomes inout and buffer becomes output; any other direction is
                        // kept as given.
                        if(direction.equals("bidir"))
                            {
                                direction = "inout";
                            }
                        if(direction.equals("buffer"))
                            {
                                direction = "output";
                            }
                        CBPort newP = new CBPort();
                        newP.setPortName(portName);
                        newP.setWidth(width);
                        newP.setWidthExpression(widthExpr);
                        newP.setDirection(direction);
                        newP.setRole("unknown");
                        newP.setRecordName(prefix); // root elements have ""
                        newP.setRecordType(typePrefix); // root elements have ""
                        vector.addElement(newP);
                    }
                else if(key.equals("PORTRECORD"))
                    {
                        String lPrefix = prefix;
                        if(lPrefix.length() > 0)
                            lPrefix += ".";
                        String ltPrefix = typePrefix;
                        if(ltPrefix.length() > 0)
                            ltPrefix += ".";
                        String name = child.getValue("name");
                        // A record without a type attribute is typed ctrl_type in the prefix.
                        String type = child.getValue("type","ctrl_type");
                        ltPrefix += type;
                        lPrefix += name;
                        diveForPorts(child,vector,lPrefix,ltPrefix);
                    }
            }
    }
    

    // Collects the PARAMETER children of the module's PARAMETERS node
    private static void wadeForParameters(AltNode module,Vector vector)
    {
        AltNode parent = module.getChild("PARAMETERS");
        if(parent == null)
            return;
        int children = parent.getChildCount();
        for(int i = 0;i<children;i++)
            {
                AltNode child = parent.getChild(i);
                String key = child.getKey();
                if(!key.equals("PARAMETER"))
                    continue;
                String pName = child.getValue("name");
                String pDef = child.getValue("value","");
                String pType = child.getValue("type","");
                // A type of un-specified counts as integer; a missing type is inferred from the
                // unquoted default's length, so a quoted 0101 gives std_logic_vector(3 downto 0).
                if(pType.equals("un-specified"))
                    pType = "integer";
                // The default is stored without its surrounding quotes.
                String pDefNoQuotes = AltString.unquote(pDef);
                if(pType.equals(""))
                    {
                        // inferred
                        int length = pDefNoQuotes.length();
                        pType = "std_logic_vector(" + (length-1) + " downto 0" + ")";
                    }
                //
                // make a new parameter & add it to the vector
                // 
                CBParameter newParameter = new CBParameter();
                newParameter.setParameterName(pName);
                newParameter.setDefaultValue(pDefNoQuotes);
                newParameter.setType(pType);
                vector.addElement(newParameter);
            }
    }



    
    
    /**
     * Collects the name of each LIBRARY child in order; a module without a LIBRARIES element gives
     * no names.
     */
    private static void wadeForLibraries(AltNode module,Vector vector)
    {
        AltNode parent = module.getChild("LIBRARIES");
        if(parent == null)
            return;
        int children = parent.getChildCount();
        for(int i = 0;i<children;i++)
            {
                AltNode child = parent.getChild(i);
                String key = child.getKey();
                if(key.equals("LIBRARY"))
                    {
                        String library = child.getValue("name");
                        vector.addElement(library);
                    }
            }
    }








    public CBPort[] getPorts()
    {
        return ports;
    }




    public  CBParameter[] getParameters()
    {
        return parameters;
    }



    public String[] getLibraries()
    {
        return libraries;
    }



    public String getTopModuleName()
    {
        return topModuleName;
    }



    public AltNode getModuleXML()
    {
        return moduleNode;
    }
    









}
