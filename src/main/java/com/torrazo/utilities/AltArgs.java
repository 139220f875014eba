/*
 * Turns a command-line array into an ordered list of name/value entries and finds them by a
 * loosely matched name. Dashed arguments become named switches, and plain ones are named by
 * position: "1", "2" and so on. Each lookup marks the entry it returns as used, so
 * getUnusedArguments can later report what was never asked for. helpIfHelp prints the text
 * registered by addHelp and addSwitchHelp when a help switch is present.
 */
package com.torrazo.utilities;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AltArgs
{
    public static class IllegalArgumentError extends Error
    {
        public IllegalArgumentError (String msg)
        {
            super (msg);
        }
    }

    public static class MissingArgumentError extends Error
    {
        public MissingArgumentError (String msg)
        {
            super (msg);
        }
    }

    public static class MissingHelpError extends Error
    {
        public MissingHelpError (String msg)
        {
            super (msg);
        }
    }

    /**
     * arg is the text as typed, and crushedName is name after crushSwitchName. used is set once a
     * lookup has returned this entry.
     */
    private static class ASwitch
    {
        String arg;
        String name;
        String crushedName;
        String value;
        boolean used;
    }

    private Vector switches = new Vector();
    private int undashedArgumentCount;
    private String help;
    /**
     * Maps a crushed name to {name as given, text}. It stays null until the first addSwitchHelp
     * call.
     */
    private Hashtable switchHelp = null;

    public AltArgs (String[] args)
    {
        // process command line args
        undashedArgumentCount = 0;
        for (int ac = 0, len=args.length; ac < len; ++ac)
        {
            String swstring = args[ac];
            ASwitch mySwitch = null; // default to no switch
            // single dash => switch
            if (swstring.matches ("^-[^-].*$"))
            {
                // prepend an extra -
                swstring = "-" + swstring;
            }
            // A single-dash argument of two or more characters was widened to "--" above, so "-v"
            // parses as "--v". A bare "-" or "--" falls through to the positional case.
            if (swstring.matches ("--.+=.*"))
            {
                // --name=value
                String[] parts = swstring.substring(2).split("=",2);
                // The split is at the first '=' only, so "--define=a=b" gives name "define" and
                // value "a=b", and "--out=" gives an empty value.
                mySwitch = new ASwitch();
                mySwitch.name = parts[0];
                mySwitch.value = parts[1];
            }
            else if (swstring.matches ("--.+"))
            {
                // --name
                mySwitch = new ASwitch();
                mySwitch.name = swstring.substring(2);
                mySwitch.value = "_"; // default value is the underscore char
                mySwitch.used = false;
            }
            else
            {
                // undashed arguments are named 1, 2, 3...
                mySwitch = new ASwitch();
                // Only plain arguments advance the counter, so in "x --v y" the names are "1" and
                // "2".
                mySwitch.name = "" + (++undashedArgumentCount);
                mySwitch.value = swstring;
                mySwitch.used = false;
            }
            if (mySwitch != null)
            {
                // arg keeps the text exactly as typed, single dash included, for
                // getUnusedArguments to report.
                mySwitch.arg = args[ac];
                mySwitch.used = false;
                mySwitch.crushedName = crushSwitchName (mySwitch.name);
                AltConsole.dprint (4, "adding arg "+mySwitch.crushedName+"="+mySwitch.value);
                switches.addElement (mySwitch);
            }
        }
    }

    public String getSwitch (String name)
    {
        return getSwitchPrivate (name, true);
    }

    public String getUnusedSwitch (String name)
    {
        return getSwitchPrivate (name, false);
    }

    /**
     * Returns the first entry whose crushed name matches, or null if none does. When okIfUsed is
     * false, only unused entries count. For "--f=a --f=b", getSwitch("f") gives "a" every time,
     * while getUnusedSwitch("f") gives "a", then "b", then null.
     */
    private String getSwitchPrivate (String name, boolean okIfUsed)
    {
        String value = null;
        name = crushSwitchName (name);
        for (int s=0; s<switches.size(); ++s)
        {
            ASwitch mySwitch = (ASwitch) switches.elementAt (s);
            if (mySwitch.crushedName.equals (name)
                        && (!mySwitch.used || okIfUsed))
            {
                mySwitch.used = true;
                value = mySwitch.value;
                break;
            }
        }
        return value;
    }

    public String getSwitch (String name, String dflt)
    {
        String value = getSwitch (name);
        if (value == null) { value = dflt; }
        return value;
    }

    /**
     * The default is passed as its decimal text, so it goes through the same stringToInt
     * conversion as a given value.
     */
    public int getSwitchInt (String name, int dflt)
    {
        return AltString.stringToInt (getSwitch (name, ""+dflt));
    }

    public boolean getSwitchBoolean (String name, boolean dflt)
    {
        return AltString.stringToBoolean (getSwitch (name, dflt ? "1" : "0"));
    }

    public boolean validateSwitch (String name, boolean required, boolean integer)
    {
        boolean valid = true;
        String value = getSwitch (name);  // <== this gets arg and sets used flag

        // A missing optional switch counts as valid, and the integer check runs only when a value
        // is present.
        if (required)
            { valid &= (value != null); }
        if (integer && (value != null))
            { valid &= AltString.stringIsInt (value); }

        return valid;
    }

    // get a comma delimited list of all the switches that remain unused
    public String getUnusedArguments ()
    {
        // The result stays null when every entry was used or there were no arguments.
        String unused = null;
        int cnt = switches.size();
        for (int s=0; s<cnt; ++s)
        {
            ASwitch mySwitch = (ASwitch) switches.elementAt (s);
            if (!mySwitch.used)
                {
                if (unused == null)
                    {
                    unused = mySwitch.arg;
                    }
                else
                    {
                    unused += ", " + mySwitch.arg;
                    }
                }
        }
        return unused;
    }

    public int getSwitchCount ()
    {
        return switches.size();
    }

    /**
     * ix runs from 0 to getSwitchCount()-1. These index accessors leave the used flag untouched.
     */
    public String getSwitchName (int ix)
    {
        ASwitch mySwitch = (ASwitch) switches.elementAt (ix);
        return mySwitch.name;
    }

    public String getSwitchCrushedName (int ix)
    {
        ASwitch mySwitch = (ASwitch) switches.elementAt (ix);
        return mySwitch.crushedName;
    }

    public String getSwitchValue (int ix)
    {
        ASwitch mySwitch = (ASwitch) switches.elementAt (ix);
        return mySwitch.value;
    }

    // crush switches that the user might name differently
    // i.e. use just the core chars
    private static String crushSwitchName (String name)
    {
        // crush by removing delimiters -_ and space, and lowercasing
        return name.replaceAll ("[-_ ]","").toLowerCase();
    }

    // Help text
    public void addHelp (String help)
    {
        this.help = help;
    }

    public void addSwitchHelp (String name, String text)
    {
        // The first call makes the table and adds a "help" entry through a nested call, which
        // stops because the table then exists. A name that crushes the same as an earlier one
        // replaces it.
        if (switchHelp == null)
        {
            // first call
            switchHelp = new Hashtable();
            // set up help switch
            addSwitchHelp ("help", "print help");
        }
        String crushedName = crushSwitchName (name);
        String[] stuff = { name, text };
        switchHelp.put (crushedName, stuff);
    }

    public boolean helpIfHelp ()
    {
        boolean didIt = false;
        // Any help value except "0" counts, so bare "--help" (value "_") triggers this and
        // "--help=0" does not. The lookup also marks the switch used.
        if (!getSwitch ("help", "0").equals ("0"))
        {
            if (help != null)
            {
                // print intro
                AltConsole.print (help);
                didIt = true;
            }
            if (switchHelp != null)
            {
                // A Hashtable enumerates keys in its own order, not the order they were added.
                Enumeration keys = switchHelp.keys();
                while (keys.hasMoreElements())
                {
                    Object k = keys.nextElement();
                    String[] v = (String[]) switchHelp.get (k);
                    String name = v[0];
                    String text = v[1];
                    AltConsole.print ("    --"+name+":   "+text);
                }
                didIt = true;
            }
        }
        return didIt;
    }
}
