/*
 * Turns an HDL file into module descriptions by parsing the .bsf symbol files that quartus_map
 * writes into a temporary directory. The static hdlToModules() builds and runs the command through
 * runCmd(), saves its output for getHdlToModulesErrors(), builds one object per .bsf file found,
 * and then deletes the directory. Each constructor reads the .bsf text and tokenizes its nested
 * parenthesized lists into an AltNode tree (bsfToPtf). It then reshapes that tree into key/value
 * nodes (civilizeBsfPtf) and reads ports and parameters from the symbol node. Command output sits
 * in static fields, so each hdlToModules() call replaces what the previous one left.
 */
package talsaVik;

import com.torrazo.utilities.AltConsole;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.Launcher;
import com.torrazo.utilities.altNode.AltNode;

import java.util.Stack;
import java.util.Vector;
import java.util.regex.Pattern;

import misc.Misc;

/**
 * An array of CBQuartusMapBSF objects is obtained using hdlToModules().
 * First a directory full of .bsf files is obtained using
 * "quartus_map --generate_symbol=ARG1" with an optional set of source files.
 * Each .bsf file in that directory is then converted into a
 * CBQuartusMapBSF object, and these form the returned array.
 */
public class CBQuartusMapBSF
{
    private String topModuleName = null;
    /**
     * Holds the .bsf text being parsed; bsfToPtf() and its helpers cut consumed characters off its
     * front, so it shrinks as the tree is built.
     */
    private String bsfString = null;
    /**
     * Root of the parsed tree, a BSF_LIST section whose value is the module name; set only when
     * bsfToPtf() has used up the whole text.
     */
    private AltNode aTree = null;
    private CBPort[] ports = null;
    private CBParameter[] parameters = null;
    /**
     * Decides how quoted binary parameter defaults are typed in ptfToPortsNParameters(): hex
     * integers for Verilog, std_logic_vector otherwise.
     */
    private boolean isVerilog;
    /**
     * Output of the last hdlToModules() command, kept in a static field shared by all callers
     * until getHdlToModulesErrors() reads and clears it.
     */
    private static String hdlToModulesOutput;
    /**
     * Handoff slot between runCmd() and getRunCmdOutput(); every return path of runCmd() sets it.
     */
    private static String runCmdOutput;
    /**
     * Key given to every node that stands for a parenthesized list, so civilizeBsfPtf() can tell
     * lists still to be reshaped from nodes already renamed.
     */
    static final String BSF_LIST = "BSF_LIST";
    
    /**
     * The calls must run in this order: bsfToPtf() consumes bsfString and sets aTree, and
     * ptfToPortsNParameters() reads aTree. The module name is the .bsf file's base name, which
     * also becomes the value of the tree root.
     */
    public CBQuartusMapBSF(String bsfFilePath, boolean isVerilog)
    {
        this.isVerilog = isVerilog;
        topModuleName = AltFile.getBaseName(bsfFilePath);
        bsfString  = AltFile.readFile(bsfFilePath);
        bsfToPtf();
        ptfToPortsNParameters();
    }
    


    /**
     * Returns the modules whose ports are non-null, in the order readDirectory lists the .bsf
     * files. A non-zero exit leaves the array empty, and the cause can then be read through
     * getHdlToModulesErrors().
     */
    public static CBQuartusMapBSF[] hdlToModules(String hdlFilePath,String[] userSources)
    {
        Vector modules = new Vector();
        //
        // Referenced HDL files are passed with --source.
        //

        String sourcesCopyDir = "componentbuilder_temp";
        // Only the HDL path is made canonical; it is also put in local slash form before it goes
        // into --generate_symbol.
        String absHdlPath = AltFile.localSlash(AltFile.getCanonicalPath(hdlFilePath));
        AltFile.ensureDirectory(sourcesCopyDir+"/");
        Vector cmd = new Vector();
        cmd.addElement("quartus_map");
        if(userSources != null)
            {

                // Each source path is an argument of its own, so a path containing a space
                // reaches quartus_map whole.
                for(int i = 0;i<userSources.length;i++)
                    {
                        // User sources are converted to local slashes but not made canonical, so a
                        // relative source path is passed as given.
                        String absPath = AltFile.localSlash(userSources[i]);
                        cmd.addElement("--source=" + absPath);
                    }
            }
        // The project argument is the temp directory name written twice,
        // "componentbuilder_temp/componentbuilder_temp", so the .bsf files land in that
        // directory.
        cmd.addElement("--generate_symbol=" + absHdlPath);
        cmd.addElement(sourcesCopyDir + "/" + sourcesCopyDir);
        // A failed launch sets an error line as the output, so the output read next is never
        // null or left over from an earlier run.
        int exitValue = runCmd((String[])cmd.toArray(new String[0]));
        hdlToModulesOutput = getRunCmdOutput();
        if(exitValue == 0)
            {
                // find the *.bsf files in the temp directory
                String dirList[] = AltFile.readDirectory(sourcesCopyDir);
                for(int i = 0;i<dirList.length;i++)
                    {
                        String bsfFilePath = dirList[i];
                        if(bsfFilePath.endsWith(".bsf"))
                            {
                                // The language comes from the HDL file's extension, so every .bsf
                                // from one run gets the same flag.
                                boolean inputIsVerilog = isVerilog(hdlFilePath);
                                CBQuartusMapBSF module = 
                                    new CBQuartusMapBSF(bsfFilePath,inputIsVerilog);
                                if(module.getPorts() != null)
                                    modules.addElement(module);
                            }
                    }
            }
        
        CBQuartusMapBSF[] modulesArray = 
            (CBQuartusMapBSF[])modules.toArray(new CBQuartusMapBSF[0]);

        // The temp directory is removed whether or not quartus_map succeeded, before the array is
        // returned.
        AltFile.deleteDirectory(sourcesCopyDir);
        return modulesArray;
    }




    /**
     * Keeps the saved output lines that contain "error:" or "Error:", such as the "Error: command
     * ... returned 2" line runCmd() adds; "0 errors" has no colon and is left out. Reading clears
     * the saved output, so each call needs a fresh hdlToModules() before it.
     */
    public static String[] getHdlToModulesErrors()
    {
        Vector errors = new Vector();
        // Splitting on CR or LF alone turns a CRLF into an empty element between lines, which the
        // pattern never matches.
        String[] lines = hdlToModulesOutput.split("[\n\r]");
        hdlToModulesOutput = null;
        for(int i = 0;i<lines.length;i++)
            {
                String line = lines[i];
                if(line.matches(".*[eE]rror:.*"))
                    {
                        errors.addElement(line);
                    }
            }
        return (String[])errors.toArray(new String[0]);
    }




    public CBPort[] getPorts()
    {
        return ports;
    }



    public  CBParameter[] getParameters()
    {
        return parameters;
    }


    public String getTopModuleName()
    {
        return topModuleName;
    }


    /**
     * Returns the tree after civilizeBsfPtf() has reshaped it, not the raw token lists.
     */
    public AltNode getPtf()
    {
        return aTree;
    }


    /**
     * Returns bsfString as the parser left it; parsing consumes the text, so this is whatever
     * remains after bsfToPtf().
     */
    public String getBsf()
    {
        return bsfString;
    }

    /**
     * Runs the command as an argument array and waits for it, polling launcher.running() with
     * Misc.sleep(5) between checks; the joined string serves only for logging and error text. A
     * launch failure or exception stores one error line and returns -1. Otherwise a non-zero exit
     * puts an "Error: ... returned N" line before the process output, so getHdlToModulesErrors()
     * finds it.
     */
    private static int runCmd(String[] shellCmds)
    {
        String shellCmd = AltString.join(shellCmds," ");
        AltConsole.dprint(2,shellCmd);
        Launcher launcher = Launcher.getInstance(shellCmds);
        // -1 is what the launch-failure and exception paths return, since no exit value exists
        // there.
        int exitValue = -1;
        try
            {
                if(!launcher.launch())
                    {
                        runCmdOutput = "Error: Could not run " + AltString.quote(shellCmds[0]) + ".\n";
                        return exitValue;
                    }
                while(launcher.running())
                    {
                        Misc.sleep(5);
                    }
            }
        catch(Exception e)
            {
                runCmdOutput = "Error: command " + AltString.quote(shellCmd) + " failed: " + e + "\n";
                return exitValue;
            }
        
        exitValue = launcher.exitValue();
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
     * Hands the output over once: it returns the stored text and clears the field, so a later read
     * without a new runCmd() gets null.
     */
    private static String getRunCmdOutput()
    {
        String output = runCmdOutput;
        runCmdOutput = null;
        return output;
    }



    /**
     * Walks the children of the symbol node in order, turning each port node into a CBPort and
     * each parameter node into a CBParameter, and skips other children. Both arrays are replaced
     * with fresh ones, never merged with earlier results.
     */
    private void ptfToPortsNParameters()
    {
        Vector newPorts = new Vector();
        Vector newParameters = new Vector();
        AltNode symbol =  aTree.getChild("symbol");
        for(int i = 0;i<symbol.getChildCount();i++)
            {
                AltNode portN = symbol.getChild(i);
                if(portN.getKey().equals("port"))
                    {
                        CBPort port = new CBPort();
                        int width = 1;
                        String widthExpr = "";
                        // After civilizeBsfPtf(), the port's text list has become a child keyed
                        // "text" whose value is the port name, possibly followed by a bit range.
                        String portName = portN.getValue("text");
                        int openBracket = portName.indexOf("[");
                        int closeBracket = portName.indexOf("]");
                        // openBracket > 0 requires a name before the bracket. Traces: "data[7..0]"
                        // gives name data, width 8 and an empty expression; "bit[3]" gives width
                        // 1; "addr[N-1..0]" and "q[0..7]" give width -1 and keep "N-1..0" or
                        // "0..7" as the expression.
                        if(openBracket > 0 && closeBracket > 0 && openBracket < closeBracket)
                            {
                                widthExpr = portName.substring(openBracket+1,closeBracket);
                                portName = portName.substring(0,openBracket);
                                // A single index without ".." names one bit, read as "0..0".
                                String[] terms = widthExpr.split("\\.\\.",2);
                                if(terms.length == 1)
                                    terms = new String[] {"0","0"};
                                int width0 = Misc.toInt(terms[0]);
                                boolean width0IsInt = Misc.isInt(terms[0]);
                                int width1 = Misc.toInt(terms[1]);
                                boolean width1IsInt = Misc.isInt(terms[1]);
                                if(width0IsInt && width1IsInt && width1 == 0)
                                    {
                                        // the port name has an explicit width, take credit for it
                                        width = width0 + 1;
                                        widthExpr = "";
                                    }
                                else
                                    {
                                        // only numeric vectors terminated at 0 get a fixed width
                                        width = -1;
                                    }
                            }
                        //
                        // The direction stays empty if none is given.
                        //
                        String direction = "";
                        // civilizeBsfPtf() turns a one-token list such as (input) into a child
                        // keyed "input", so each direction is tested by the child's presence;
                        // input is checked first, then output, then bidir.
                        if(portN.getChild("input") != null)
                            {
                                direction = CBPort.DIRECTIONS[0];
                            }
                        else if(portN.getChild("output") != null)
                            direction = CBPort.DIRECTIONS[1];
                        else if(portN.getChild("bidir") != null)
                            direction = CBPort.DIRECTIONS[2];
                        port.setPortName(portName);
                        port.setWidth(width);
                        port.setWidthExpression(widthExpr);
                        port.setDirection(direction);
                        port.setRole("unknown");
                        newPorts.addElement(port);
                    }
                else if(portN.getKey().equals("parameter"))
                    {
                        // The reshaped parameter node keeps its remaining tokens as children whose
                        // keys are the token text: the first is the parameter name, the second the
                        // default value.
                        AltNode key = portN.getChild(0);
                        AltNode dVal = portN.getChild(1);
                        String parameterName = key.getKey();
                        String defaultValue = dVal.getKey();
                        CBParameter newParameter = new CBParameter();
                        newParameter.setParameterName(parameterName);
                        newParameter.setDefaultValue(defaultValue);
                        //
                        // Derive the type from the default value.
                        // 
                        String type = null;
                        // checkMe is the quoted part of the default found by matchFirst, or null
                        // when there is none. Unquoted defaults are typed integer whatever their
                        // text.
                        String checkMe = AltString.matchFirst(defaultValue,"\\\"(.*)\\\"");
                        if(checkMe != null)
                            {
                                // An empty quoted string is not a bit vector, so it is a string.
                                if(Pattern.matches("[01]+",checkMe))
                                    {
                                        // Trace: a quoted 0101 has width 4; for Verilog it becomes
                                        // an integer whose default is rewritten from binaryToLong
                                        // through longTo0xHex at 4 bits, while for VHDL it becomes
                                        // std_logic_vector(3 downto 0).
                                        int width = checkMe.length();
                                        if(isVerilog)
                                            {
                                                // binary strings become hex integers for verilog
                                                type = "integer";
                                                long value = Misc.binaryToLong(checkMe);
                                                newParameter.setDefaultValue(Misc.longTo0xHex(value,width));
                                            }
                                        else
                                            {
                                                type = "std_logic_vector(" + (width-1) + " downto 0)";
                                            }
                                    }
                                else
                                    {
                                        type = "string";
                                    }
                            }
                        else
                            {
                                // default integer 
                                type = "integer";
                            }
                        newParameter.setType(type);
                        newParameters.addElement(newParameter);
                    }
            }
        ports = (CBPort[])newPorts.toArray(new CBPort[0]);
        parameters = (CBParameter[])newParameters.toArray(new CBParameter[0]);
    }



    private String eatUntil(int charsToSkip,String delimiter)
    {
        bsfString = bsfString.substring(charsToSkip);
        String string = "";
        while(!bsfString.startsWith(delimiter))
            {
                char c;
                int len = 0;
                c = bsfString.charAt(len++);
                if(c == '\\')
                    {
                        // a backslash escapes the next character
                        c = bsfString.charAt(len++);
                    }
                string += c;
                bsfString = bsfString.substring(len);
            }
        bsfString = bsfString.substring(delimiter.length());
        return string;

    }



    /**
     * Any character above space except a parenthesis can be part of a bare token; spaces and
     * control characters end it.
     */
    private boolean isUnquotedWordChar(char c)
    {
        if(c == '(' || c == ')' || c <= ' ')
            return false;
        return true;
    }



    /**
     * Takes the longest run of word characters from the front of bsfString, so "port)" yields port
     * and leaves ")" for the next token. bsfToPtf() calls it only when the first character is
     * neither whitespace, a parenthesis nor a quote, so at least one character is consumed each
     * time.
     */
    private String eatUnquotedWord()
    {
        int len = 0;
        boolean done = false;
          while(!done)
            {
                char c = bsfString.charAt(len);
                if(isUnquotedWordChar(c))
                    {
                        len++;
                        if(len >= bsfString.length())
                            done = true;
                    }
                else
                    {
                        done = true;
                    }
            }
          String wdText = bsfString.substring(0,len);
          bsfString = bsfString.substring(len);
          return wdText;
    }





    private void bsfToPtf()
    {
        AltNode saveParent = null;
        // kind 2: branch
        AltNode parent = new AltNode(BSF_LIST,topModuleName,AltNode.ANsection);
        Stack pStack = new Stack();
        boolean done = false;
        while(!done)
            {
                int len = 0;
                while(bsfString.length() > len && bsfString.charAt(len) <= ' ')
                    len++;
                bsfString = bsfString.substring(len);
                if(bsfString.length() == 0)
                    {
                        //
                        // We're done
                        //
                        done = true;
                        aTree = parent;
                        civilizeBsfPtf(null,aTree);
                    }
                else
                    {
                        char c = bsfString.charAt(0);
                        AltNode tokenNode = null;

                        if(bsfString.startsWith("/*"))
                            {
                                // skip comment
                                String comment = eatUntil(2,"*/");
                                //
                                // append comment to family tree (kind 3: comment)
                                //
                                tokenNode = new AltNode(null,comment,AltNode.ANcomment);
                                parent.addChild(tokenNode);                               
                            }
                        else if(c == '(')
                            {
                                bsfString = bsfString.substring(1);
                                //
                                // branch the ptf
                                //
                                saveParent = parent;
                                // Nested lists get an empty value; only the root carries the
                                // module name.
                                parent = new AltNode(BSF_LIST,"",AltNode.ANsection);
                                saveParent.addChild(parent);
                                pStack.push(saveParent);
                            }
                        else if(c == ')')
                            {
                                bsfString = bsfString.substring(1);
                                //
                                // climb your family tree 
                                //
                                parent = (AltNode)pStack.pop();
                            }
                        else
                            {
                                //
                                // build nodes for the children (kind 1: terminal)
                                //
                                String value = "";
                                if(c == '"')
                                    {
                                        value = eatUntil(1,"\"");
                                    }
                                else
                                    {
                                        value = eatUnquotedWord();
                                    }
                                tokenNode = new AltNode(value,".",AltNode.ANassignment);
                                parent.addChild(tokenNode);
                            }
                    }
            }
    }
    




    /**
     * Collapses a flat list into one assignment: the first token becomes the key and the rest are
     * joined with commas as the value, so (pt 0 32) becomes pt with value 0,32 and (input) becomes
     * input with an empty value. If any later child is itself a list, the node is left unchanged.
     */
    private void bsfListToAssignment(AltNode src)
    {
        int children = src.getChildCount();
        String lhs = src.getChild(0).getKey();
        String separator = "";
        String rhs = "";
        for(int i = 1;i<children;i++)
            {
                AltNode child = src.getChild(i);
                if(child.getKind() == AltNode.ANsection)
                    {
                        return;
                    }
               
                //
                // join the remaining keys with commas
                // 
                if(rhs.length() > 0)
                    {
                        separator = ",";
                    }
                rhs += separator + child.getKey();
            }
        src.removeChildren();
        // kind 1: assignment
        src.setKind(AltNode.ANassignment);
        src.setKey(lhs);
        src.setValue(rhs);
    }



    
    /**
     * Needs at least two children. The first two tokens are removed and become the node's key and
     * value, while later children such as nested lists stay, so (text "clk" (rect ...)) becomes a
     * text node with value clk.
     */
    private void bsfListPromoteFirst2(AltNode src)
    {
        AltNode child = src.getChild(0);
        String key = child.getKey();
        src.removeChild(child);
        child = src.getChild(0);
        String value = child.getKey();
        src.removeChild(child);

        src.setKey(key);
        src.setValue(value);
    }



    
    /**
     * Renames the list after its first token, removes that token and leaves the value empty, so
     * (symbol (rect ...) ...) becomes a symbol node that keeps its sub-lists.
     */
    private void bsfListPromoteFirst1(AltNode src)
    {
        AltNode child = src.getChild(0);
        String key = child.getKey();
        src.removeChild(child);
        src.setKey(key);
        src.setValue("");
    }



    /**
       Reshapes the list tree built by bsfToPtf() into ptf-like nodes:
       empty nodes are removed and simple lists become key/value nodes.
    **/
    private void civilizeBsfPtf(AltNode parent,AltNode node)
    {
        // Nodes with an empty key, such as an empty quoted token, are detached from their parent.
        if(node.getKey().equals(""))
            {
                parent.removeChild(node);
            }
        else if(node.getKind() == AltNode.ANsection && node.getKey().equals(BSF_LIST))
            {
                //
                // Make bsf-list look like ptf if possible
                //
                if(node.getChildCount() == 0)
                    {
                        parent.removeChild(node);
                    }
                else
                    {
                        // second may be null, as for a one-element list such as (input).
                        AltNode first = node.getChild(0);
                        AltNode second = node.getChild(1);
                        boolean secondIsBranch = (second != null) && (second.getKind() == AltNode.ANsection);

                        //
                        // bsf => ptf for branch/branchX nodes
                        //
                        if(first.getKind() == AltNode.ANassignment)
                            {
                                String key = first.getKey();
                                // A text list keeps its second token as value. Port and parameter
                                // lists, and lists followed by a sub-list, take only their first
                                // token. Other lists collapse to one key/value node if they are
                                // flat, and lists that start with a sub-list are not reshaped.
                                if(key.equals("text"))
                                    {
                                        bsfListPromoteFirst2(node);
                                    }
                                else if(key.equals("port") || key.equals("parameter") || secondIsBranch)
                                    {
                                        bsfListPromoteFirst1(node);
                                    }
                                else 
                                    {
                                        bsfListToAssignment(node);
                                    }
                            }
                    }
            }
        // Children are visited after the node is reshaped, so promoted tokens are already gone and
        // the loop sees only what remains; the count is read again on each pass.
        for(int i = 0;i<node.getChildCount();i++)
            {
                AltNode subnode = node.getChild(i);
                civilizeBsfPtf(node,subnode);
            }
    }


    /**
     * The check ignores case: "top.V" and "netlist.vo" count as Verilog, "top.vhd" does not.
     */
    public static boolean isVerilog(String hdlPath)
    {
        boolean isVerilog = false;
        if(hdlPath.toLowerCase().endsWith(".v"))
            isVerilog = true;
        else if(hdlPath.toLowerCase().endsWith(".vo"))
            isVerilog = true;
        return isVerilog;
    }

}
