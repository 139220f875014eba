package com.torrazo.utilities;

import com.torrazo.utilities.altNode.AltNode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

//*************************************************************************************************

/**
 * Encapsulates stuff to do with strings that Java does not provide for,
 * and also avoids throwing up compile time exceptions.
 */
public class AltString {


    /**
     * Converts a string into a boolean value.
     * @param  source the string object from which the boolean should be extracted.
     * @return a boolean - true only if the source string translates to true.
     */
    public static boolean stringToBoolean(String source){
        boolean b = false;
        if (source != null){
            source = source.toLowerCase();
            if (source.equals("")) {b = false;}
            else if (source.equals("0")) {b = false;}
            else if (source.equals("0.0")) {b = false;}
            else if (source.equals("no")) {b = false;}
            else if (source.equals("false")) {b = false;}
            else{
                b = true;  // 1, 1.0, yes, true, anything else is deemed to be true.
            }
        }
        return b;
    }

    /**
     * Converts a boolean value into a string.
     * @param  b the boolean value.
     * @return the string "true" if b is true; "false" if b is false.
     */
    public static String booleanToString(boolean b){
        return (b ? "true" : "false");
    }

    //*******************************

    /**
     * Converts a string into a double by parsing it using the standard Java mechanism.
     * Unlike the standard java mechanism, if any error occurs,
     * this method returns 0 rather than throwing an exception.
     *
     * @param  source the string object from which the double should be extracted.
     * @return the double result.
     */
    public static double stringToDouble(String source){
        double d = 0;
        if (source == null){return d;}
        try{
            // Hex forms such as "0x1f" and underscore separators go through stringToLong, as
            // parseDouble would reject them; plain decimal digits go to parseDouble, which does
            // not wrap past the long range.
            if (AltString.stringIsInt(source) && !source.matches("-?[0-9]+")) {
                d = AltString.stringToLong(source);
            }else{
                d = Double.parseDouble(source);
            }
        } catch (NumberFormatException e) { // catches problems parsing source
            d = 0;
        }

        return d;
    }

    /**
     * Returns true if the supplied source string represents a double.
     *
     * @param  source the string object.
     * @return true if the source string represents a double.
     * Uses {@link #stringIsInt} to perform the check for integral types.
     */
    public static boolean stringIsDouble(String source){
        if (source == null){return false;}
        boolean result = false;
        try{
            if (AltString.stringIsInt(source)) {result = true;}
            else {
                Double.parseDouble(source);
                result  = true;
            }
        } catch (NumberFormatException e) {
            result = false;
        }
        return result;
    }

    //*******************************

    /**
     * Converts a string into a long using the given base (up to 16).
     * A leading minus sign negates the result, underscores are ignored
     * and parsing stops at the first character which is not a digit of the base.
     *
     * @param  source the string object from which the long should be extracted.
     * @param  base the number base.
     * @return the long result.
     */
    public static long stringToLong(String source, int base){
        long l = 0;
        if (source == null){return 0;}
        source = source.toLowerCase();
        String digits = "0123456789abcdef"; // digits for bases up to 16
        long result = 0;
        int length = source.length();
        int sign = +1;
        for( int i = 0; i < length; ++i ){
            char ch = source.charAt(i);
            // A minus sign counts only as the very first character; a '-' anywhere else is not a
            // digit and stops parsing.
            if      ( (ch == '-') && (i == 0) ){
                sign = - sign;
            }else if( ch == '_' ){
                // underscores are digit separators and are ignored
            }else{
                // The input was lowercased first, so upper case hex digits map to the same index;
                // a character outside the table gives -1 and stops parsing.
                int d = digits.indexOf(ch);
                if ( (d >=0) && (d < base) ) {
                    // Each accepted digit shifts the total one place in the base, e.g. "1f" in
                    // base 16 gives 1*16 + 15 = 31.
                    result = result * (long)base + (long)d;
                }else{
                    break;  // oppps! not a digit
                }
            }
        }
        // Overflow is not detected: the running total wraps silently, so very long digit strings
        // give a wrapped value rather than an error.
        l = result * (long)sign;
        return l;
    }

    /**
     * Converts a string into a long by parsing it using our own algorithm.
     * It uses a base of 10 unless the string starts with 0x (or 0X)
     * in which case base 16 (hex) is used.
     * Additionally, a leading minus sign is used to set a negative number,
     * underscores are ignored and parsing stops at the first character which is not a digit.
     * This method returns 0 rather than throwing an exception.
     *
     * @param  source the string object from which the long should be extracted.
     * @return the long result.
     */
    public static long stringToLong(String source){
        long l = 0;
        if (source == null){return 0;}
        int base = 10;
        source = source.toLowerCase();
        // A hex prefix after a minus sign, as in "-0x10", is not recognised: base stays 10 and
        // parsing stops at the 'x', giving 0.
        if( source.startsWith("0x")){
            base = 16;
            source = source.substring(2);
        }
        l = stringToLong(source,base);
        return l;
    }

    /**
     * Converts a string into an int using the standard long algorithm.
     * See {@link #stringToLong(String)} for more details.
     *
     * @param  source the string object from which the long should be extracted.
     * @return the int result.
     */
    public static int stringToInt(String source){
        // The cast keeps only the low 32 bits, so values outside the int range wrap rather than
        // clamp.
        return (int)stringToLong(source);
    }

    /**
     * Returns true if the supplied source string represents an int.
     * This check is achieved by analysing the string for allowed characters only.
     *
     * @param  source the string object from which the long should be extracted.
     * @return true if the source string represents an int.
     */
    public static boolean stringIsInt(String source) {
        if (source == null){return false;}
        boolean result = false;
        source = source.toLowerCase();
        // Underscores are allowed anywhere, so "_" or "-__" count as ints and parse to 0.
        result |= source.matches("-?[0-9_]+");   // decimal
        result |= source.matches("0x[0-9a-f_]+"); // hex
        return result;
    }

    //*******************************

    /**
     * Converts a long into a string in hex format including the usual "0x" prefix.
     *
     * @param i value being converted into a string.
     * @param digits number of digits to use (right justified).
     * @return string in hex.
     */
    public static String longTo0xHexString(long i, int digits){
        return new StringBuffer().append("0x").append(longToRadixString(i, digits, 16)).toString();
    }

    /**
     * Converts an long into a string based on an arbitrary radix.
     *
     * @param i value being converted into a string.
     * @param digits number of digits to use (right justified).
     * @param radix (number of states for each digit).
     * @return string in the given radix.
     */
    public static String longToRadixString(long i, int digits, int radix){
        String result = "";

        // Exactly the requested number of digits is produced; higher digits that do not fit are
        // dropped, and digits <= 0 gives "".
        while (digits-- > 0){
            // Java's % keeps the sign of the dividend, so a negative remainder is shifted back
            // into 0..radix-1.
            int d = (int)(i % radix);
            if( d < 0 ){d += radix;};
            // Biasing a negative value by radix-1 before dividing turns truncation toward zero
            // into flooring, giving two's complement style digits; e.g. -1 in 4 hex digits yields
            // "ffff".
            if( i < 0 ){i -= radix - 1;};
            i = i / radix;
            result = new StringBuffer().append("0123456789abcdef".charAt(d)).append(result).toString();
        }

        return result;
    }

    //*******************************

    /**
     * Performs a nice pluralization operation.
     * Returns the singular word if the magnitude is one.
     * Returns the plural word otherwise.
     *
     * @param magnitude of the quantity.
     * @param singular word.
     * @param plural word.
     * @return singular or plural string.
     */
    public static String plural(long magnitude, String singular, String plural){
        if (magnitude == 1){
            return singular;

        }else{
            return plural;
        }
    }

    /**
     * Strips all control characters from the end of a string.
     *
     * @param source string.
     * @return a shortened string.
     */
    public static String stripCR(String source){
        // Any trailing character below space counts, so tabs, newlines and carriage returns are
        // all removed; an empty string is returned unchanged.
        while (source.length() > 0 && source.charAt(source.length() - 1) < 32){
            source = source.substring(0,source.length() - 1);
        }
        return source;
    }

    /**
     * Places double quotes around a string (after prior unquoting to ensure that no quotes are added at the begiining or end of the string).
     *
     * @param source string.
     * @return a quoted string.
     */
    public static String quote(String source){
        String q = "\"";
        if (source == null){
            source = "";
        }
        return new StringBuffer().append(q).append(unquote(source)).append(q).toString();
    }

    /**
     * Removes double quotes from the begiining and end of a string.
     *
     * @param source string.
     * @return an unquoted string.
     */
    public static String unquote(String source){
        String q = "\"";
        if (source == null){source = "";}
        // Every leading and trailing quote is removed, not only one pair, so "\"\"a\"" becomes
        // "a".
        while (source.startsWith(q)){source = source.substring(1);}
        while (source.endsWith(q)){source = source.substring(0,source.length() - 1);}
        return source;
    }

    //*******************************

    /**
     * Matches a string with a regular expression and returns the groups specified within the
     * regular expression. This makes code like that given in J2SE 1.4.0 doc clearer.
     *
     * The regular expression used is:
     * <pre>
     * Pattern.compile(regex,Pattern.DOTALL).matcher(source);
     * </pre>
     *
     * Group values which are small compared to the source are copied into new strings
     * so that they do not keep the large source string alive.
     *
     * @param source string to be matched.
     * @param regex regular expression string which may include groups.
     * @return an array of strings - one for the entire match and one for each group.
     */
    public static String[] match(String source,String regex){
        int sourceLength = source.length();
        String[] results = null;
        try{
            Pattern p = Pattern.compile(regex,Pattern.DOTALL);
            Matcher m = p.matcher(source);
            // The whole source must match, not just a part; on no match or a bad pattern the
            // result is null, because any exception is swallowed. A group that takes no part in
            // the match is null.
            if (m.matches()){
                    int n = m.groupCount() + 1;
                    results = new String[n];
                    for (int i = 0; i < n; i++){
                        String s = m.group(i);
                        // Only groups shorter than a third of the source are copied.
                        if (s != null && s.length() < sourceLength/3){
                            s = new String(s);
                        }
                        results[i] = s;
                    }
            }
        }catch(Exception e){
        }
        return results;
    }

    /**
     * Matches a string with a regular expression and returns the first group value
     * specified within the regular expression.
     * Returns null if there is no 'first' group.
     *
     * @param source string to be matched.
     * @param regex regular expression string which may include groups.
     * @return the first group value as a string.
     */
    public static String matchFirst(String source,String regex){
        String result = null;
        String[] s = AltString.match(source,regex);
        if (s != null){
            if (s.length >= 2){
                result = s[1];
            }
        }
        return result;
    }

    /**
     * Replaces all occurances of the regular expression target within the source string with the replacement.
     * $1, $2, ... within the replacement refer to the groups of the target.
     */
    public static String replaceAll(String source, String target, String replacement){
        String b = "";
        while (true){
            // Each pass splits the remainder into text before the first match, the target's own
            // groups, and the rest; the lazy prefix makes it the earliest match.
            String[] m = match(source,"^(.*?)"+target+"(.*)$");
            if (m == null){break;}
            // n is the index of the final "rest" group, so groups 2..n-1 are the target's own
            // groups, referred to as $1.. in the replacement.
            int n = m.length-2;
            String r = replacement;
            for (int i=2; i<=n; i++){
                // Group text is copied literally; a group that takes no part in the match gives "".
                r = r.replaceAll("\\$"+(i-1),Matcher.quoteReplacement(m[i] == null ? "" : m[i]));
            }
            b = new StringBuffer().append(b).append(m[1]).append(r).toString();
            boolean emptyMatch = m[1].length() + m[n+1].length() == source.length();
            // Scanning continues on the unmatched rest, so replaced text is never searched again.
            source = m[n+1];
            // After a match of empty text one character is copied past it so the scan moves on;
            // an empty rest ends it.
            if (emptyMatch){
                if (source.length() == 0){break;}
                b = new StringBuffer().append(b).append(source.charAt(0)).toString();
                source = source.substring(1);
            }
        }
        return new StringBuffer().append(b).append(source).toString();
    }

    //*******************************

    /**
     * Converts a string into a string which is boring in the sense that all letters are lower case.
     * Spaces are replaced with underscores.
     * Dollar signs and other illegal symbols are removed.
     * If the string does not start with a letter, an 'x' is placed in front of the string.
     *
     * @param source string to be converted.
     * @return boring string suitable for python or html, etc.
     */
    public static String boringString(String source){
        return boringString(source,false);
    }

    /**
     * Converts a string into a string which is boring in the sense that all letters are lower case.
     * Spaces are replaced with underscores.
     * Dollar signs and other illegal symbols are either removed or replaced with safe codes.
     * If the string does not start with a letter, an 'x' is placed in front of the string.
     *
     * @param source string to be converted.
     * @param preserveCase if true, illegal symbols are replaced with "_dollar_" or "_x_" rather than removed.
     * @return boring string suitable for python or html, etc.
     */
    public static String boringString(String source, boolean preserveCase){
        // each row: pattern, replacement when preserveCase, replacement otherwise
        String table[] = {
            " ", "_", "_",
            "\\$", "_dollar_", "",
            "[^a-zA-Z0-9_]", "_x_", "",
        };
        if (source==null){source = "";}
        // The input is lowercased regardless of preserveCase, so the flag only selects the
        // replacement column.
        String s = source.toLowerCase();
        for (int i = 0; i < table.length; i += 3){
            String pattern = table[i + 0];
            // Column 1 holds the preserveCase replacement and column 2 the plain one; rows run in
            // order, so spaces become underscores before the catch-all row would drop them.
            String replacement = table[i + 1 + (preserveCase ? 0 : 1)];
            s = s.replaceAll(pattern,replacement);
        }
        int c = 0;
        if (s.length() > 0){
            c = s.charAt(0);
        }
        // An empty result leaves c at 0, so it also gets the 'x' prefix; a leading digit or
        // underscore does too.
        if ((c < 'a') || (c > 'z')){
            s = new StringBuffer().append("x").append(s).toString();
        }
        return s;
    }

    //*******************************

    /**
     * Converts a list of strings into a separator separated string.
     * Empty strings and the empty array result in an empty string "".
     * Null strings and strings of zero length are ignored.
     *
     * @param source strings to be joined.
     * @param separator placed between the strings.
     * @return a concatenated string suitable for python or html, etc.
     */
    public static String join(String source[], String separator){
        String b = "";
        // A null array throws; null and empty entries are skipped without adding a separator.
        for (int i = 0; i < source.length; i++){
            String s = source[i];
            if (s != null){
                if (s.length() > 0){
                    if (b.length() > 0){
                        b = new StringBuffer().append(b).append(separator).toString();
                    }
                    b = new StringBuffer().append(b).append(s).toString();
                }
            }
        }
        return b;
    }

    //*******************************

    /**
     * Converts a string containing --variables-- into a string whose value is determined by
     * the named values in a tree.
     *
     * The name of each value is used to locate the variable within the string.
     * The source string must have --variables-- set to the name of the node
     * in the tree which should provide the replacement value.
     * Thus, --age-- will be replaced with the the value of the node named age in the tree.
     *
     * No error is thrown if unsubstituted variables exist in the template
     * (useful when unspecified variable values are expected).
     *
     * @param source string to be converted.
     * @param tree holds the names of variables and their values.
     * @return a revised string suitable for python or html, etc.
     */
    public static String populateTemplate(String source,AltNode tree){
        String xml = source;
        int n = tree.getChildCount();
        for (int i = 0; i < n; i++){
            AltNode item = tree.getChild(i);
            String name = item.getKey();
            String value = item.getValue();
            // The name is used as a regex pattern, so special characters in it are interpreted;
            // the value is copied literally.
            xml = xml.replaceAll("--" + name + "--",Matcher.quoteReplacement(value));
        }
        return xml;
    }

    //***********************************************************************

}
//*************************************************************************************************
