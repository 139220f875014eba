package talsaVik;

import com.torrazo.utilities.AltArgs;
import com.torrazo.utilities.AltConsole;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;

public class XTestImport1HDLFile
{
    // This is a harness for testing HDL imports...
    // 1. Point it at a folder that gets the results.
    // 2. Give it an HDL file.
    public static void main(String[] arguments)
    {
        AltArgs args = new AltArgs(arguments);
        String hdl_file = null;
        String components_dir = null;

        args.addSwitchHelp("hdl_file", "a file to import");
        args.addSwitchHelp("components_dir", "where to save all the results");
        if (args.helpIfHelp())
            return;
        // Switch names are compared without '_', '-' or case, so these read the advertised
        // --hdl_file and --components_dir; hdl_file defaults to "1".
        hdl_file = args.getSwitch("hdlfile", "1");
        components_dir = args.getSwitch("componentsdir");

        int errorCount = 0;
 
        if (components_dir == null || components_dir.length() == 0)
        {
            errorCount++;
            AltConsole.dprint("need --components_dir=<results folder>");
        }

        // Both checks run before returning, so every problem is reported in one pass.
        if (hdl_file == null || ! AltFile.isExistingFile(hdl_file))
        {
            errorCount++;
            AltConsole.dprint("need --hdl_file=existing file");
        }

        if (errorCount > 0)
        {
            AltConsole.dprint(1, "" + errorCount + " errors. Try --help.");
            return;
        }

        AltConsole.dprint("Importing " + AltString.quote(hdl_file));
        CBImportHDL cbImportHDL = new CBImportHDL();
        TalsaVik[] documents = cbImportHDL.hdlToComponent(hdl_file, null);

        // The results folder is wiped before writing, so anything already in it is lost.
        AltFile.deleteDirectory(components_dir);
        AltFile.ensureDirectory(components_dir);

        for (int i = 0; i < documents.length; i++)
        {
            TalsaVik document = documents[i];
            // Each imported document gets its own subfolder named after its component class.
            String component_dir = components_dir + "/" + document.getComponentClassName();
            document.setComponentFolderPath(component_dir);
            document.writeComponent(true);
            AltConsole.dprint("writing to " + AltString.quote(component_dir));
        }
    }
}
