package com.torrazo.utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;

public class AltFile  // path operations
{
    private String ownerPath = null;
    private String absolutePath = null;
    private String pendingFilePath = null;

    //-----------------------------------------------------------------------
    // Construction
    //-----------------------------------------------------------------------

    public AltFile (String dirPath, String filePath)
    {
        // create object with ownerPath=dirPath and the given filePath
        // null dirPath means cwd
        if (dirPath == null)
        {
            // make ownerPath from cwd
            dirPath = getCwd();
        }
        // setup owner path and maybe pending file path
        setOwnerPath (dirPath);
        // setup file path from filePath, taking owner path into account
        setFilePath (filePath);
    }

    public AltFile (File file)
    {
        try
        {
            // Any exception leaves both paths null rather than failing construction.
            String fixedPath = getCanonicalPath (file.getAbsolutePath());
            setOwnerPath (null);  // no owner
            setFilePath (fixedPath);  // this also sets absolutePath
        }
        catch (Exception e) { }
    }

    //-----------------------------------------------------------------------
    // Owner path
    //-----------------------------------------------------------------------

    // set the owner path
    public void setOwnerPath (String dirPath)
    {
        if (dirPath == null)
        {
            // remove owner
            ownerPath = null;
        }
        else
        {
            // Setting an owner resolves any relative path that was waiting for one.
            ownerPath = getCanonicalPath (goodSlash (dirPath));
            // if a filePath needed ownerPath we saved it as pendingFile
            if (pendingFilePath != null)
            {
                // process the filePath now that we have the ownerPath
                setFilePath (pendingFilePath);
            }
        }
    }

    public String getOwnerPath ()
    {
        return ownerPath;
    }

    //-----------------------------------------------------------------------
    // File path
    //-----------------------------------------------------------------------

    // set the file path
    public void setFilePath (String filePath)
    {
        // fix path
        String fixedPath = goodSlash (filePath);
        // if we have no owner but path is relative, defer
        if (ownerPath == null && !isAbsolute (fixedPath))
        {
            // wait till we have an owner to figure the absolute path
            pendingFilePath = fixedPath;
            // no computed absolute path yet
            absolutePath = null;
        }
        else
        {
            // An absolute fixedPath ignores ownerPath inside append, so ownerPath may be null
            // here.
            absolutePath = getCanonicalPath (append (ownerPath, fixedPath));
            // current pending path has been processed
            pendingFilePath = null;
        }
    }

    public String getAbsolutePath ()
    {
        // get the absolute path
        return absolutePath;
    }

    public String getRelativePath ()
    {
        // get the relative path
        String filePath = absolutePath;
        if (ownerPath != null)
        {
            // make relative to ownerPath
            String dir = getDirectory (ownerPath);
            if (filePath.startsWith(dir))
            {
                filePath = filePath.substring(dir.length());
            }
        }
        else if (filePath == null)
        {
            // absolute is not known, give pending filePath then
            filePath = pendingFilePath;
        }
        return filePath;
    }

    public String getName ()
    {
        // get the actual short file name from the absolutePath using member function
        return getName (getAbsolutePath());
    }

    //-----------------------------------------------------------------------
    // Path Manipulations
    //-----------------------------------------------------------------------
    
    public static String getCwd ()
    {
        File file = new File ("./");
        String cwd = null;
        // Ends with '/' so callers can append a relative name directly; on failure this returns
        // null.
        try { cwd = file.getCanonicalPath()+"/"; } catch (IOException e) { }
        return goodSlash (cwd);
    }

    public static String getDirectory (String path)
    {
        // return the directory portion of path, including trailing '/'
        if (path == null) { return null; }
        String file = goodSlash (getCanonicalPath (path));
        int slashIx = file.lastIndexOf ("/");
        if (slashIx < 0)
            return null;
        String dir = file.substring (0, slashIx+1);
        return dir;
    }

    public static String getParent (String path)
    {
        // return the parent from a path
        path = stripTrailingSlash (path);
        // If there is no '/', lastIndexOf gives -1 and the result is the empty string.
        String parent = path.substring (0, path.lastIndexOf ("/")+1);
        return parent;
    }

    public static String getBaseName (String path)
    {
        // get just the non-extension part of the file name
        String base = getName (path);
        int dotIx = base.lastIndexOf (".");
        // dotIx > 0 keeps names like ".profile" whole; only the last extension is removed, so
        // "a.tar.gz" gives "a.tar".
        if (dotIx > 0)
            base = base.substring (0, dotIx);
        return base;
    }

    public static String getName (String path)
    {
        // get just the file name
        path = stripTrailingSlash (path);
        String file = path.substring (path.lastIndexOf ("/")+1);
        return file;
    }

    public static String goodSlash (String path)
    {
        if (path != null)
        {
            boolean doubleSlash;
            path = path.replaceAll ("\\\\", "/");
            // A leading "//" is kept as one extra slash after collapsing runs, so
            // "\\\\host\\share" becomes "//host/share" while "a//b" becomes "a/b".
            doubleSlash = path.startsWith ("//");
            path = path.replaceAll ("\\/+", "\\/");
            if (doubleSlash) { path = "/"+path; }
        }
        return path;
    }

    private static String ensureDirectorySlash (String path)
    {
        String fixedPath = goodSlash (path);
        if (isExistingDirectory (fixedPath) && !fixedPath.endsWith ("/")) {
            fixedPath += "/";
        }
        return fixedPath;
    }

    private static String stripTrailingSlash (String path)
    {
        String fixedPath = goodSlash (path);
        String stripped = fixedPath;
        if (stripped.endsWith ("/"))
        {
            stripped = stripped.substring (0, stripped.length()-1);
        }
        return stripped;
    }

    public static String localSlash (String path)
    {
        String localPath = goodSlash(path);
        String localSeparator = File.separator;
        // The replacement string treats '\' as an escape, so a Windows separator must be doubled.
        if (localSeparator.equals ("\\"))
            { localSeparator = "\\\\"; }
        localPath = localPath.replaceAll ("\\/", localSeparator);
        return localPath;
    }

    public static String cygwinPath (String path)
    {
        // Convert C:/ path form to Cygwin /cygdrive/c/ form
        String cygwinPath = goodSlash(path);
        if (cygwinPath.matches("^[a-zA-Z]:/.*$"))
        {
            char letter = cygwinPath.charAt(0);
            if (letter >= 'A' && letter <= 'Z')
                { letter += 'a'-'A'; }
            // "C:/x/y" becomes "/cygdrive/c/x/y"; the trailing slash is then removed even for
            // plain paths.
            cygwinPath = "/cygdrive/"+letter+cygwinPath.substring(2);
        }
        cygwinPath = stripTrailingSlash (cygwinPath);
        return cygwinPath;
    }

    public static String uncygwinPath (String path)
    {
        // Convert Cygwin /cygdrive/q/ form to C:/ form
        String cygwinPath = goodSlash(path);
        String rest = AltString.matchFirst (cygwinPath, "^/cygdrive/[a-zA-Z](/.*)$");
        if (rest != null)
        {
            // Index 10 is the drive letter right after "/cygdrive/"; the letter keeps its case.
            char letter = cygwinPath.charAt(10);  // drive letter
            cygwinPath = letter+":"+rest;
        }
        return cygwinPath;
    }

    public static String getCanonicalPath (String path)
    {
        // Normalize: make the path absolute and remove "/./" segments
        String rpath = null;
        if (path == null) { return null; }
        try
        {
            rpath = goodSlash (path);
            boolean was_dir_path = rpath.endsWith ("/");
            if (! isAbsolute (rpath))
            {
                // convert relative path to absolute path
                rpath = getCwd()+rpath;
            }
            rpath = goodSlash (rpath);
            // A trailing "/." becomes "/", so the path stays marked as a directory.
            String canonicalDirSuffix = "/"+".";
            // strip trailing suffixes
            while (rpath.endsWith(canonicalDirSuffix))
            {
                rpath = rpath.substring (0, rpath.length()-1);
            }
            String canonicalDir = "/"+"\\./";
            String trailingSlash = "/";
            // Replacing repeatedly handles overlapping runs such as "/././", which one replaceAll
            // leaves half-done. ".." segments are not resolved.
            while (rpath.matches (".*" + canonicalDir + ".*"))
            {
                rpath = rpath.replaceAll (canonicalDir, trailingSlash);
            }
            // A trailing '/' on the input is kept, so directory paths stay marked as directories.
            if (!rpath.endsWith("/") && was_dir_path)
            {
                rpath += "/";
            }
        }
        catch (Exception e) {
            return null;
        }
        return rpath;
    }

    public static boolean isAbsolute (String path)
    {
        if (path.startsWith ("/"))
            { return true; }

        // A drive path counts as absolute only with a forward slash; call goodSlash first for
        // "C:\\" forms.
        if (path.matches ("^[a-zA-Z]:\\/.*$"))
            { return true; }

        return false;
    }

    public static String append (String firstPath, String secondPath)
    {
        // return canonical representation of secondPath appended to firstPath dir
        String fullPath = null;
        if (isAbsolute (secondPath))
        {
            fullPath = getCanonicalPath (secondPath);
        }
        else
        {
            // getDirectory keeps only up to the last '/', so firstPath "/a/b" means directory
            // "/a/", while "/a/b/" means "/a/b/".
            String firstDir = getDirectory (firstPath);
            fullPath = firstDir+secondPath;
        }
        return goodSlash (getCanonicalPath (fullPath));
    }

    public static String getRelativePath (String fromDir, String path)
    {
        // A null fromDir returns path unchanged, not normalized.
        return (fromDir == null) ? path : new AltFile (fromDir, path).getRelativePath();
    }

    public static String getAbsolutePath (String fromDir, String path)
    {
        return new AltFile (fromDir, path).getAbsolutePath();
    }

    public static boolean isExistingFile (String path)
    {
        if (path == null) { return false; }
        File file = new File (path);
        return file.isFile();
    }
 
    public static boolean isExistingDirectory (String path)
    {
        if (path == null) { return false; }
        File file = new File (path);
        return file.isDirectory();
    }

    public static Date getModifiedDate (String path)
    {
        File file = new File (path);
        // A missing file gives lastModified 0, so this returns the epoch rather than failing.
        Date date = new Date (file.lastModified());
        return date;
    }

    public static String[] readDirectory (String path)
    {
        path = ensureDirectorySlash (path);
        File file = new File (path);
        if (!file.isDirectory())
        {
            return (new String[0]);
        }
        // list() returns null for a directory that cannot be read; it then counts as empty.
        String[] contents = file.list();
        if (contents == null)
        {
            return (new String[0]);
        }
        // expand to full paths
        for (int ix = 0; ix < contents.length; ++ix)
        {
            // an item in the directory could be a directory and could itself contain a . or .., so rationalize now
            contents[ix] = ensureDirectorySlash (getAbsolutePath (path, contents[ix]));
        }
        return contents;
    }

    public static boolean deleteFile (String path)
    {
        boolean deleted = false;
        File file = new File (path);
        deleted = file.delete();
        return deleted;
    }

    public static boolean deleteDirectory (String path)
    {
        // delete directory and any contents, returns true if successful
        if (isExistingDirectory (path))
        {
            String[] contents = AltFile.readDirectory (path);
            for (int ix = 0; ix < contents.length; ++ix)
            {
                String toDelete = contents[ix];
                // recurse
                AltFile.deleteDirectory (toDelete);
            }
        }
        // delete the file, or the directory now that it is empty
        return AltFile.deleteFile (path);
    }

    public static boolean ensureDirectory (String path)
    {
        boolean gtg = true;
        // Only the directory part is created, so "a/b/c.txt" makes "a/b/"; a path without '/'
        // before the name yields "/" after canonicalizing.
        String dir = getDirectory (path);
        File file = new File (dir);
        if (!file.isDirectory())
        {
            gtg = file.mkdirs();
        }
        return gtg;
    }

    public static String readFile (String path)
    {
        // Read the entire file and return as a String (assuming platform encoding)
        String text = null;
        byte[] bytes = readFileBytes (path);
        if (bytes != null)
        {
            // Decodes with the platform default charset, so non-ASCII content depends on the
            // machine.
            text = new String (bytes);
        }
        return text;
    }

    public static byte[] readFileBytes (String path)
    {
        // Read the entire file and return its bytes, or null on failure
        File file = new File(path);
        // The buffer is sized from the length at this moment, and a single read may fill less than
        // it; a missing file gives a zero-length read that fails, returning null.
        byte[] bytes = new byte[(int)file.length()];
        try (FileInputStream fis = new FileInputStream (file))
        {
            fis.read (bytes);
        }
        catch (Exception e) {
            bytes = null;
        }
        return bytes;
    }

    public static boolean writeFile (String path, String contents)
    {
        boolean wrote = false;
        try
        {
            AltFile.writeFileX (path, contents);
            wrote = true;
        }
        catch (Exception e) {
            wrote = false;
        }
        return wrote;
    }

    public static void writeFileX (String path, String contents) throws IOException
    {
        String existingContents = AltFile.readFile (path);
        // only write when the contents differ
        if (!contents.equals (existingContents))
        {
            sharedWriteX (path, contents, false);
        }
    }

    public static boolean appendFile (String path, String contents)
    {
        boolean wrote = false;
        try
        {
            AltFile.appendFileX (path, contents);
            wrote = true;
        }
        catch (Exception e) {
            wrote = false;
        }
        return wrote;
    }

    public static void appendFileX (String path, String contents) throws IOException
    {
        sharedWriteX (path, contents, true);
    }

    private static void sharedWriteX (String path, String contents, boolean wantAppend) throws IOException
    {
        File file = new File (path);
        BufferedWriter bw=null;
        try
        {
            bw = new BufferedWriter (new FileWriter (file,wantAppend));
            bw.write (contents);
        }
        catch (IOException e)
        {
            throw e;
        }
        finally
        {
            if (bw != null)
            {
                // Closing in finally releases the file even when write throws; the original
                // exception is rethrown.
                bw.close();
            }
        }
    }

    public static boolean copyFile (String srcPath, String dstPath)
    {
        boolean copied = true;
        // A destination ending in '/' is treated as a directory and gets the source file name.
        if (dstPath.endsWith("/"))
        {
            dstPath += getName(srcPath);
        }
        // Copies the bytes as they are, so binary files copy byte for byte.
        byte[] contents = AltFile.readFileBytes (srcPath);
        if (contents == null)
        {
            copied = false;
        }
        else
        {
            try
            {
                Files.write (new File (dstPath).toPath(), contents);
            }
            catch (IOException e) {
                copied = false;
            }
        }
        return copied;
    }
}
