package com.torrazo.utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

public class Utilities
{
    private Utilities() {}
    
    /**
     * An interrupt is swallowed and the thread's interrupt flag is not restored, so the caller
     * cannot tell that the sleep ended early.
     */
    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException ex)
        {
        }
    }

    public static int swapEndian(int x)
    {
        // Reverses the byte order of a 32-bit word, e.g. 0x11223344 becomes 0x44332211; the low
        // byte of x is shifted in first, so it ends up as the high byte of n.
        int n = 0;
        for (int i = 0; i < BYTES_PER_WORD; i++)
        {
            int lsb = x&0xff;
            n = (n<<8) | lsb;
            // An arithmetic shift is fine here because only the low 8 bits are taken on each pass
            // and exactly four passes are made.
            x >>= 8;
        }
        
        return n;
    }
    
    public static void swapEndian(int[] x)
    {
        for (int i = 0; i < x.length; i++)
        {
            x[i] = swapEndian(x[i]);
        }
    }

    /**
     * Swaps byte pairs in an 8-character hex string, e.g. "11223344" becomes "44332211"; any other
     * length is rejected.
     */
    public static String swapEndian(String s)
    {
        if (s.length() != 8)
        {
            throw new IllegalArgumentException("string length " + s.length() + ", expected 8");
        }
        return s.substring(6, 8) + s.substring(4, 6) +
            s.substring(2, 4) + s.substring(0, 2);
    }


    /**
     * The number of bytes in a 32 bit word (4).
     */
    public static final int BYTES_PER_WORD = 4;

    public static int stringRadix(String s)
    {
        int radix = 10;
        // Only a lowercase or uppercase "0x" prefix followed by at least one more character
        // selects radix 16; "0x" on its own yields 10.
        if ((s.length() > 2) && (s.substring(0,2).equalsIgnoreCase("0x")))
        {
            radix = 16;
        }
        return radix;
    }

    public static boolean numeric(String s)
    {
        // check for empty or single '.' string
        if ((s.length() == 0) || (s.equals(".")))
        {
            return false;
        }
        // check that string consists of only digits, zero or one decimal point and an optional suffix
        return s.matches("[0-9]*(\\.[0-9]*)?[lLuU]?") ||
        // allow for hexadecimal numbers
            s.matches("0x[0-9a-fA-F]+");
    }

    public static boolean isInteger(String s)
    {
        try
        {
            parseInt(s);
            return true;
        }
        catch (IllegalArgumentException ex)
        {
            return false;
        }
    }

    /**
     * Accepts magnitudes up to 0xffffffff, so unsigned 32-bit values such as 4294967295 pass and
     * are narrowed to int, giving -1.
     */
    public static int parseInt(String s) throws IllegalArgumentException
    {
        // A decode failure throws NumberFormatException, which is an IllegalArgumentException, so
        // isInteger reports it as false.
        long lval = parseLong(s);
        if ((StrictMath.abs(lval)) > 0xffffffffL)
            throw new IllegalArgumentException(
                s + " value " + lval + " exceeds maximum " + 0xffffffffL);
        return (int)lval;
    }
    
    public static long parseLong(String s)
    {
        // An empty string parses as 0 instead of throwing.
        if (s.length() == 0)
            return 0;
        return Long.decode(s).longValue();
    }
    
    /**
     * Parses hex with or without a prefix, up to 8 digits; e.g. "ffffffff" decodes as a long and
     * is then narrowed to -1.
     */
    public static int getHexValue(String s) throws IllegalArgumentException
    {
        String hex = s;
        int len = s.length();
        if ((s.length() > 2) && (s.substring(0,2).toLowerCase().equals("0x")))
        {
            len -= 2;
        }
        else
        {
            hex = "0x" + s;
        }
        // The length checked here excludes the prefix, but the message reports the full input
        // length.
        if (len > 8)
        {
            throw new IllegalArgumentException("string length " + s.length() + 
                ", expected <= " + 8);
        }
        return Long.decode(hex).intValue();
    }

    public static String intToString(int i)
    {
        return Long.toString(i);
    }

    public static String intToString(int i, int radix, int digits)
    {
        if (16 == radix)
            return "0x" + toHexString(i, digits);
        return intToString(i);
    }

    public static String longToString(long i)
    {
        return Long.toString(i);
    }

    public static String longToString(long i, int radix, int digits)
    {
        if (16 == radix)
            return "0x" + toHexString(i, digits, false);
        return longToString(i);
    }

    /**
     * Assembles up to 4 bytes little-endian into a non-negative long, e.g. {0x01,0x02} gives
     * 0x0201; longer arrays only produce a warning, and their extra bytes are still shifted in.
     */
    public static long bytesToIntLE(byte[] buf)
    {
        if (buf.length > BYTES_PER_WORD)
            System.err.println("BytesToIntLE: byte array too long");

        long l = 0;
        for (int i = 0; i < buf.length; i++)
            l |= (((long)buf[i])&0xff)<<(i * 8);
        return l;
    }

    public static String doubleToString(double i)
    {
        // Whole values that fit in an int are printed with no ".0", e.g. 3.0 prints as "3".
        if (i == (int)i)
            return intToString((int)i);
        return Double.toString(i);
    }

    public static String doubleToString(double i, int radix, int digits)
    {
        if (i == (long)i)
        {
            if (16 == radix)
                return "0x" + toHexString((long) i, digits, false);
            return longToString((long)i);
        }
        return Double.toString(i);
    }

    public static String toHexString(int n, int digits)
    {
        // The mask keeps a negative int from sign-extending, so -1 prints as "ffffffff" and not as
        // 16 f's.
        long lval = ((long)n)&0xffffffffL;
        return toHexString(lval, digits);
    }

    public static String toHexString(long n, int digits)
    {
        return toHexString(n, digits, true);
    }

    /**
     * Left-pads with zeros up to the given number of digits; a longer string keeps only its low
     * digits when makeSmaller is set, e.g. "12345" with 4 digits gives "2345", and is otherwise
     * left unchanged.
     */
    public static String toHexString(long n, int digits, boolean makeSmaller)
    {
        String s = Long.toHexString(n);
        if (s.length() == digits)
        {
            ;
        }
        else if (s.length() < digits)
        {
            StringBuffer zeros = new StringBuffer();
            for (int i = 0; i < digits - s.length(); i++)
                zeros.append('0');
            s = zeros.toString() + s;
        }
        else
        {
            if (makeSmaller)
            {
                s = s.substring(s.length() - digits, s.length());
            }
        }
        return s;
    }
    
    public static String toHexString(byte[] data)
    {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < data.length; i++)
            b.append(toHexString(data[i], 2));
        
        return b.toString();
    }

    public static String toLEHexString(int[] data)
    {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < data.length; i++)
            b.append(toLEHexString(data[i]));
        
        return b.toString();
    }

    public static String toLEHexString(int data)
    {
        return toHexString(swapEndian(data), 2*BYTES_PER_WORD);
    }

    public static String bytesToString(byte[] data)
    {
        try
        {
            return new String(data, "ISO-8859-1");
        }
        catch (UnsupportedEncodingException ex)
        {
            return ex.toString();
        }
    }

    public static String readFileToString(String fileName, int maxLen) throws IOException
    {
        // Reads until maxLen chars or the end of the file; an empty file gives "".
        char[] data = new char[maxLen];
        int len = 0;
        int n;
        FileReader fr = null;

        fr = new FileReader(fileName);
        while (len < maxLen && (n = fr.read(data, len, maxLen - len)) > 0)
            len += n;
        fr.close();
        
        return new String(data, 0, len);
    }

    public static String readFileToString(String fileName)
    {
        return AltFile.readFile(fileName);
    }

    /**
     Writes given contents to given file.
     @param fileName path of file to be written
     @param contents the string contents for the file
     @throws IOException propagated from write attempt
    */
    public static void writeFileIfChanged(String fileName, String contents) throws IOException
    {
        AltFile.writeFileX(fileName, contents);
    }
    
    /**
     Writes the file only if it doesn't exist yet or differs from the contents;
     lines matching autoReplace are not counted as differences.
    */
    public static void writeFileIfChanged(String fileName, String contents, String autoReplace) throws IOException
    {
        boolean changed = false;
        boolean existing = true;

        try (BufferedReader existingReader = new BufferedReader(new FileReader(fileName)))
        {
            // The file on disk is the template, so "!" or "!m/regex/" lines in it are honoured as
            // well, not only lines that match autoReplace.
            changed = (Utilities.compareLinesToTemplate(
                existingReader, 
                new BufferedReader(new StringReader(contents)),
                autoReplace, new StringBuffer()) != 0);
        }
        catch (FileNotFoundException ex)
        {
            existing = false;
        }

        if (changed || !existing)
        {
            AltFile.writeFileX(fileName, contents);
        }
    }
    
    /**
     * Returns 0 when the inputs match, the 1-based line of the first mismatch otherwise, or -1
     * when an exception occurs before any line is read.
     */
    public static int compareLinesToTemplate(BufferedReader template, BufferedReader compare, StringBuffer results)
    {
        return compareLinesToTemplate(template, compare, null, results);
    }
    
    public static int compareLinesToTemplate(BufferedReader template, BufferedReader compare, 
        String ignorePattern,
        StringBuffer results)
    {
        String line1, line2;
        int lineNum = 0;
        boolean bFinished = false;
        try
        {
            while (!bFinished)
            {
                line1 = template.readLine();
                line2 = compare.readLine();
                lineNum++;
                if (null == line1 && null == line2)
                {
                    // 0 is the value callers test for to mean a match.
                    lineNum = 0;
                    bFinished = true;
                }
                else if (null == line1)
                {
                    results.append(
                        "Extra line(s) in compare file after end of template: \"" +
                        line2 + "\"");
                    bFinished = true;
                }
                else if (null == line2)
                {
                    results.append(
                        "Expected line(s) in template file after end of compare file: \"" +
                        line1 + "\"");
                    bFinished = true;
                }
                else if (line2.equals(line1))
                {
                    ;
                }
                else
                {
                    // allow for regex matching on a per-line basis
                    if (line1.matches("^!m/(.+)/$"))
                    {
                        String pat = line1.substring(3, line1.length() - 1);
                        if (line2.matches(pat))
                        {
                        }
                        else
                        {
                            results.append("Expected regex \"" + pat + "\" doesn't match \"" + line2 + "\"");
                            bFinished = true;
                        }
                    }
                    else if (line1.startsWith("!") || (ignorePattern != null && line2.matches(ignorePattern)))
                    {
                    }
                    else
                    {
                        results.append("Expected line \"" + line1 + "\" but got \"" + line2 + "\"");
                        bFinished = true;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            lineNum = lineNum > 0 ? lineNum : -1;
            results.append(ex.toString());
        }

        return lineNum;
    }   

    public static String compareFiles(String template, String compare)
    {
        String res = "";

        try (BufferedReader bf1 = new BufferedReader(new FileReader(template));
            BufferedReader bf2 = new BufferedReader(new FileReader(compare)))
        {

            StringBuffer results = new StringBuffer();
            int lineNum = compareLinesToTemplate(bf1, bf2, results);
            if (lineNum != 0)
            {
                res = "Line numbers " + lineNum + " different..." + results;
            }
        }
        catch (Exception ex)
        {
            res = ex.toString();
        }
        return res;
    }

    /**
     Converts the canonical path of the given file with AltFile.cygwinPath.
     @throws IOException
    */
    public static String getCygdrivePath(File path) throws IOException
    {
        return getCygdrivePath(path.getCanonicalPath());
    }    
    
    /**
     see Utilities.getCygdrivePath(File path)
    */
    public static String getCygdrivePath(String path)
    {
        return AltFile.cygwinPath(path);
    }    

    /***
     * given a path and a directory returns the absolute path that the
     * path represents relative to the given directory, with local slashes.
     * @param path
     * @param directory
     * @return
     */
    public static String makeAbsolutePath(String path,String directory)
    {
        return AltFile.localSlash(AltFile.getAbsolutePath(directory,path));
    }    
    
    /**
     Criteria for object a being instanceOf className b:

        1) b is an interface && a behaves like b (one of a's classes directly implements b)
        2) b is a class && a is a kind of b (a's inheritance hierarchy contains b doing ==)

    @param a instance - cannot be null, this precondition not enforced.
    @param b className
    @return true if a is instance of b, considering b as class or interface as above
    @throws ClassNotFoundException
    */
    public static boolean instanceOf(Object a,String b) throws ClassNotFoundException
    {
        // Throws ClassNotFoundException if b cannot be loaded; a null a gives a
        // NullPointerException.
        return Class.forName(b).isInterface() ? behavesLike(a, b) : isKindOf(a, b);
    }

    /**
     Checks if an instance is a kind of a particular class.
     @see instanceOf(Object, String)
    @param a
    @param group
    @return true if the named class is in a's inheritance hierarchy
    @throws ClassNotFoundException
    */
    private static boolean isKindOf(Object a,String group) throws ClassNotFoundException
    {
        Class ca = a.getClass();
        Class cg = Class.forName(group);

        Class cc=ca;
        
        // walk up the superclass chain
        while (cc != null)
        {
            if (cc == cg)
                return true;    // has found class
            cc=cc.getSuperclass();
        }

        return false;
    }

    /**
     Checks if the class of an instance, or one of its superclasses,
     directly implements a particular interface.

    @param a
    @param interfaceName 
    @return
    @throws ClassNotFoundException
    */
    public static boolean behavesLike(Object a,String interfaceName) throws ClassNotFoundException
    {
        Class desiredInterfaceClass = Class.forName(interfaceName);
        Class objectsClass = a.getClass();
        Class[] objectsClassInterfaces;

        while (objectsClass != null)
        {
            // getInterfaces returns only directly declared interfaces, so a superinterface of one
            // of them is not found.
            objectsClassInterfaces = objectsClass.getInterfaces();
            for (int iGroups=0; iGroups<objectsClassInterfaces.length; ++iGroups)
            {
                if (objectsClassInterfaces[iGroups] == desiredInterfaceClass)
                    return true;    // has found interface
            }
            objectsClass = objectsClass.getSuperclass();
        }
        
        return false;
    }

    /**
	Computes (base 2) logarithm, rounded up to nearest integer.
	*/
    public static long log2Ceil(long x)
	{
		// x <= 0 is invalid, but we really need to return something here.
		if (x <= 0) return -1;
		// Counts the bits of x-1, e.g. x=5 gives t=4 and returns 3, x=1 gives 0, and x=8 gives 3.
		long t = x - 1;
		long n = 0;
		while (t > 0)
		{
			t /= 2;
			n++;
		}
		return n;
	}
    
}
