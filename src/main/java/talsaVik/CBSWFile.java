/*
 * Represents one software file of a component as an editor tree node that stores "filepath" and
 * "type" values. An AltFile holds the owner folder and file path, and every change to either goes
 * through setInternalFilepathFromFile(), so "filepath" follows the relative path. The folder a
 * file belongs in is the parenthesized part of its type: putFile() copies the file there, and
 * generateComponentMk() writes a component.mk listing the files whose folder is HAL/src/.
 */
package talsaVik;

import com.torrazo.sopceditor.doc.EditorNode;
import com.torrazo.utilities.AltConsole;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.altNode.AltNode;

import misc.FileResources;
import misc.Misc;

public class CBSWFile extends EditorNode
{
    /**
     * Holds the owner folder and path; the node's "filepath" value is rewritten from it after each
     * change.
     */
    private AltFile file;

    public CBSWFile(AltNode root, AltNode me, String ownerPath)
    {
        super(root,me);
        String myPath = getValue("filepath");
        file = new AltFile(ownerPath,myPath);
        setInternalFilepathFromFile();
    }


    public CBSWFile(String filepath)
    {
        // The given path fills the first AltFile argument, the one the other constructor uses for
        // the owner folder, and the file path starts as unnamed_sw_file.
        super("FILE","",AltNode.ANsection);
        file = new AltFile(filepath,"unnamed_sw_file");
        setInternalFilepathFromFile();
    }




    public void setComponentFolderPath(String path)
    {
        file.setOwnerPath(path);
        setInternalFilepathFromFile();
    }


    public void setFilePath(String path)
    {
        file.setFilePath(path);
        setInternalFilepathFromFile();
    }



    private void setInternalFilepathFromFile()
    {
        setValue("filepath",getRelativeFilePath());
    }



    public String getAbsoluteFilePath()
    {
        return file.getAbsolutePath();
    }



    public String getRelativeFilePath()
    {
        return file.getRelativePath();
    }



    public String getType()
    {
        return getValue("type");
    }


    public void setType(String type)
    {
        setValue("type",type);
    }
    


    /**
     * Returns the text inside the last parenthesized part of the type, so "Source (HAL/src/)"
     * gives HAL/src/.
     */
    private String whereDoesItGo()
    {
        String type = getType(); // return (...) or null;
        return AltString.matchFirst(type,".*\\((.*)\\).*?");
    }




    /**
     * Copies the file under its own name into the type's folder below the owner folder, creating
     * that folder; with moveIt the node then refers to the copy. When the owner folder is null or
     * the type has no parenthesized folder, it only logs and copies nothing.
     */
    public void putFile(boolean moveIt)
    {
        String whereDoesItGo = whereDoesItGo();
        String ownerPath = file.getOwnerPath();
        if(ownerPath == null)
            {
                AltConsole.dprint(2,"cannot write " + AltString.quote(file.getRelativePath()) +
                                  " because ownerDir is null");
            }
        else if(whereDoesItGo == null)
            {
                // the type has no (folder) part
                AltConsole.dprint(2,"cannot write " + AltString.quote(file.getRelativePath()) +
                                  " because " + AltString.quote(getType()) + " makes no sense");
            }
        else
            {
                String folder = AltFile.append(ownerPath,whereDoesItGo);
                String absolutePath = file.getAbsolutePath(); 
                // -- final location
                String where2 = AltFile.append(folder,AltFile.getName(absolutePath));
                AltFile.ensureDirectory(folder);
                Misc.copyFile(absolutePath,where2);
                
                if(moveIt)
                    setFilePath(where2);
            }
    }
    

    /**
     * Gathers the names of files whose type folder is exactly "HAL/src/", each preceded by a
     * space, and puts them into the template as %2, with a timestamp note as %1 and %3 and %4
     * emptied. Nothing is written when no file matches. replaceAll treats each replacement as a
     * regex replacement, so a $ or backslash in a name is interpreted there.
     */
    public static void generateComponentMk(FileResources fileResources, // from component
                                           String componentFolder,      // ownerDir
                                           CBSWFile[] sourceCodes)
    {
        
        
        
        String sources = "";
        int interestingFiles = 0;
        String subDir = "HAL/src/";
        for(int i = 0;i<sourceCodes.length;i++)
            {
                CBSWFile sourceCode =  sourceCodes[i];
                String saveHere = sourceCode.whereDoesItGo();
                if(subDir.equals(saveHere))
                    {
                        interestingFiles++;
                        String name = sourceCode.file.getName();
                        sources += " " + name;
                    }
            }
        if(interestingFiles > 0)
            {
                String template = 
                    fileResources.getResourceString("resources/component_mk_template.txt");
                
                String warning = "This file generated on " + Misc.dateTime();
                template = 
                    template.replaceAll("%1",warning);
                template = 
                    template.replaceAll("%2",sources);
                template = 
                    template.replaceAll("%3","");
                template = 
                    template.replaceAll("%4","");
                String toDir = AltFile.append(componentFolder,subDir);
                AltFile.ensureDirectory(toDir);
                String name = toDir + "component.mk";
                AltFile.writeFile(name,template);
            }
    }
}
