package com.torrazo.utilities;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class AltConsole
{
    //----------------------- RayView class ------------------------------------
    static class RayView extends JPanel
    {
        protected String myName;
        protected JTextArea textArea;
        private final static String newline = "\n";
        /**
         * Stored but not read within this class.
         */
        private final AltConsole console; 

        public RayView (AltConsole console, String name)
        {
            // GridBagLayout with weights 1.0 and fill BOTH lets the scroll pane take all extra
            // space when the window is resized.
            super (new GridBagLayout());

            this.console = console;
            myName = "DebugDisplay";
            myName = name;
            // 5 rows by 80 columns is only the preferred size used by pack(); lines are not
            // limited to it.
            textArea = new JTextArea (5, 80);
            Font font = new Font ("Courier",Font.PLAIN,12);
            textArea.setFont (font);
            textArea.setEditable (false);
            JScrollPane scrollPane = new JScrollPane (textArea,
                        ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

            GridBagConstraints c = new GridBagConstraints();
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0;
            c.weighty = 1.0;
            add (scrollPane, c);

            // launch
            launch();
        }

        public void println (final String s)
        {
            // The text area is changed on the event-dispatching thread, whichever thread logs.
            SwingUtilities.invokeLater (new Runnable()
            {
                public void run()
                {
                    textArea.append (s + newline);
                    // Moving the caret to the end keeps the view scrolled to the newest line.
                    textArea.setCaretPosition (textArea.getDocument().getLength());
                }
            });
        }

        /**
         * Create the GUI and show it.  For thread safety,
         * this method should be invoked from the
         * event-dispatching thread.
         */
        final void createAndShowGUI ()
        {
            //Make sure we have nice window decorations.
            JFrame.setDefaultLookAndFeelDecorated(true);

            //Create and set up the window.
            JFrame frame = new JFrame (myName);

            //Add content to the window.
            this.setOpaque (true);  //content panes must be opaque
            frame.setContentPane (this);

            //Display the window.
            frame.pack();
            frame.setVisible (true);
        }

        //Schedule a job for the event-dispatching thread:
        //creating and showing this application window.
        private void launch()
        {
            // Swing components should be built on the event-dispatching thread, so creation is
            // queued rather than run here.
            SwingUtilities.invokeLater (new Runnable()
            {
                public void run()
                {
                    createAndShowGUI();
                }
            });
        }
    }

    //----------------------- AltConsole Class ---------------------------------

    private String streamName = "";
    /**
     * A message prints on a channel when its level is at most that channel's level; a window level
     * of 0 turns the window off and lower levels are more important.
     */
    private int stdOutMessageLevel = 1;
    private int fileMessageLevel = 4;
    private int windowMessageLevel = 0;
    private int stdOutLineWidth = 80;
    private int fileLineWidth = 120;
    private int windowLineWidth = 120;
    private String logfilePath = null;
    private RayView rayView = null;

    public AltConsole ()
    {
        this ("");
    }

    public AltConsole (String name)
    {
        streamName = name;
    }

    // simple date time stamp
    public static String dateTime ()
    {
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat ("yyyy.MM.dd.HH:mm:ss");
        return sdf.format (now);
    }

    // return the stack frame of the method calling this
    public static String whoami ()
    {
        String result = "";
        int level = 0;
        try
        {
            // The exception is only a way to get the current stack trace; it never leaves this
            // method.
            throw new Exception ("harmless");
        }
        catch (Exception e) {
            // Index 0 is whoami itself, so level+1 is the caller of whoami.
            result = prettifyTraceElement (e.getStackTrace()[level+1]);
        }
        return result;
    }

    private static String prettifyTraceElement (StackTraceElement e)
    {
        // split on ( and )
        // Splitting "a.b.C.m(C.java:12)" on parentheses gives "a.b.C.m" and "C.java:12"; only the
        // number after ':' is kept.
        String[] parts = e.toString().split ("[\\()]");

        // restore ':' if found (line number)
        String[] part2s = parts[1].split (":");
        String frame = parts[0];
        if (part2s.length >= 2) {
            frame += ":"+part2s[1];
        }

        // e.g. a.b.C.m(C.java:2) yields C.m:2
        // shorten the frame to 1 dot
        int dots = 1;
        // Drops leading characters one at a time until one dot remains, e.g. "a.b.C.m:12" becomes
        // "C.m:12".
        while (countDots(frame) > dots)
        {
            frame = frame.substring(1);
        }
        return frame;
    }

    private static int countDots (String frame)
    {
        return frame.replaceAll("[^.]","").length();
    }

    /**
     * Splits at exactly width characters and prefixes continuation lines with a 9-character
     * indent, e.g. 150 chars at width 80 give 80 chars, then indent plus 70. A width of 0 or less
     * never shrinks dbg and loops forever.
     */
    private static String wrapLines (String dbg, int width)
    {
        // wrap to console width
        String wrapped = "";
        String indent = "       - ";
        while (dbg.length()>0)
        {
            String line = null;
            if (dbg.length() > width)
            {
                line = wrapped+dbg.substring (0, width);
                dbg = indent+dbg.substring (width);
            }
            else
            {
                line = wrapped+dbg;
                dbg = "";
            }
            // Every output piece, including the last, ends with "\n".
            wrapped = line+"\n";
        }
        return wrapped;
    }

    private String ornamentLine (String msg, int frameLevel, boolean wantStamp, int indentLevel)
    {
        String decorated = "";
        if (wantStamp)
        {
            String stamp = AltConsole.dateTime();
            decorated += stamp + " ";
        }
        if (streamName != null && streamName.length() > 0)
        {
            decorated += "[" + streamName + "] ";
        }
        String frame = "";
        if (frameLevel > 0)
        {
            try
            {
                throw new Exception ("harmless");
            }
            catch (Exception e) {
                // frameLevel counts from this method: 0 is ornamentLine, 1 formatAndPrintLines, 2
                // the public print method, 3 its caller, which is why dprint passes -1+4.
                frame = prettifyTraceElement (e.getStackTrace()[frameLevel]);
                // The number in parentheses is the message level, passed in as indentLevel.
                decorated += frame + " (" + indentLevel + ") ";
            }
        }
        decorated += msg;
        return decorated;
    }

    private void formatAndPrintLines (int reqLevel, String msg, int frameLevel, boolean wantStamp)
    {
        // Each line is decorated separately, so every line of a multi-line message gets its own
        // stamp and frame; a null message prints as "null".
        String[] lines = String.valueOf (msg).split ("\\n");
        for (int ix = 0; ix < lines.length; ++ix)
        {
            final String line = lines[ix];
            String decoratedLine = ornamentLine (line, frameLevel, wantStamp, reqLevel);

            if (reqLevel <= stdOutMessageLevel)
            {
                String wrapped = wrapLines (decoratedLine, stdOutLineWidth);
                System.out.print (wrapped);
            }
            // File output needs both the level and a log path; with no path it is skipped even
            // when the level passes.
            if (reqLevel <= fileMessageLevel && logfilePath != null)
            {
                String wrapped = wrapLines (decoratedLine, fileLineWidth);
                // The file is reopened and appended for every line, and appendFile's failure
                // result is ignored.
                AltFile.appendFile (logfilePath, wrapped);
            }
            if (reqLevel <= windowMessageLevel && rayView != null)
            {
                String wrapped = wrapLines (decoratedLine, windowLineWidth);
                // wrapped already ends in "\n", which is stripped as println adds its own.
                rayView.println (AltString.stripCR (wrapped));
            }
        }
    }

    private static synchronized AltConsole getSton ()
    {
        // Created lazily on first use; synchronized, so two threads starting at once share one.
        if (ston == null)
        {
            ston = new AltConsole ();
        }
        return ston;
    }

    private static AltConsole ston = null;

    // static methods
    public static void die (String msg)
    {
        // Prints at level 1 with stamp and caller frame, then throws Error, so callers never
        // continue after die.
        getSton().formatAndPrintLines (1, msg, -1+4, true);
        // die by throwing Error msg
        throw new Error (msg);
    }

    public static void die (Throwable e)
    {
        e.printStackTrace();
        // A Throwable with no message passes null on to die.
        die (e.getMessage());
    }

    public static void dprint (int level, String msg)
    {
        // dprint prints the debug part of the message, i.e. the stack
        getSton().formatAndPrintLines (level, msg, -1+4, true);
    }

    // prefix n extra frames to the dprint call
    public static void dprint (int nFrames, int level, String msg)
    {
        // dprint prints the debug part of the message, i.e. the stack
        getSton().formatAndPrintLines (level, msg, nFrames+4, true);
    }

    public static void dprint (String msg)
    {
        // dprint prints the debug part of the message, i.e. the stack
        getSton().formatAndPrintLines (1, msg, -1+4, true);
    }

    public static void lprint (int level, String msg)
    {
        // lprint prints the body part of the message, i.e. suitable for .log
        getSton().formatAndPrintLines (level, msg, -1, true);
    }

    public static void lprint (String msg)
    {
        // lprint prints the body part of the message, i.e. suitable for .log
        getSton().formatAndPrintLines (1, msg, -1, true);
    }

    public static void print (int level, String msg)
    {
        // print just prints msg, without stamp or frame
        getSton().formatAndPrintLines (level, msg, -1, false);
    }

    public static void print (String msg)
    {
        // print just prints msg, without stamp or frame
        getSton().formatAndPrintLines (1, msg, -1, false);
    }

    public static void print ()
    {
        // print just prints a blank line
        print (" ");
    }

    public static void setLineWidth (int width)
    {
        getSton().setLineWidtho (width);
    }

    public static void setStdOutLineWidth (int width)
    {
        // Unlike setLineWidth, these leave the window width unchanged.
        getSton().stdOutLineWidth = width;
    }

    public static void setFileLineWidth (int width)
    {
        getSton().fileLineWidth = width;
    }

    public static void setMessageLevel (int level)
    {
        getSton().setMessageLevelo (level);
    }

    public static void setStdOutMessageLevel (int level)
    {
        getSton().setStdOutMessageLevelo (level);
    }

    public static void setFileMessageLevel (int level)
    {
        getSton().setFileMessageLevelo (level);
    }

    public static void setWindowMessageLevel (int level)
    {
        getSton().setWindowMessageLevelo (level);
    }

    public static void setLogfile (String path)
    {
        getSton().setLogfileo (path);
    }

    // methods
    public void dprinto (int level, String msg)
    {
        // dprint prints the debug part of the message, i.e. the stack
        formatAndPrintLines (level, msg, -1+4, true);
    }

    public void dprinto (String msg)
    {
        // dprint prints the debug part of the message, i.e. the stack
        formatAndPrintLines (1, msg, -1+4, true);
    }

    public void lprinto (int level, String msg)
    {
        // lprint prints the body part of the message, i.e. suitable for .log
        formatAndPrintLines (level, msg, -1, true);
    }

    public void lprinto (String msg)
    {
        // lprint prints the body part of the message, i.e. suitable for .log
        formatAndPrintLines (1, msg, -1, true);
    }

    public void printo (int level, String msg)
    {
        // print just prints msg, without stamp or frame
        formatAndPrintLines (level, msg, -1, false);
    }

    public void printo (String msg)
    {
        // print just prints msg, without stamp or frame
        formatAndPrintLines (1, msg, -1, false);
    }

    public void printo ()
    {
        // print just prints an empty line
        printo (" ");
    }

    public void setLineWidtho (int width)
    {
        stdOutLineWidth = width;
        fileLineWidth = width;
        windowLineWidth = width;
    }

    public void setStdOutLineWidtho (int width)
    {
        stdOutLineWidth = width;
    }

    public void setFileLineWidtho (int width)
    {
        fileLineWidth = width;
    }

    public void setMessageLevelo (int level)
    {
        setStdOutMessageLevelo (level);
        setFileMessageLevelo (level);
        // Setting a general level always turns the window channel off, whatever level is given.
        setWindowMessageLevelo (0);
    }

    public void setStdOutMessageLevelo (int level)
    {
        stdOutMessageLevel = level;
    }

    public void setFileMessageLevelo (int level)
    {
        fileMessageLevel = level;
    }

    public void setWindowMessageLevelo (int level)
    {
        windowMessageLevel = level;
        // The window is made only once, and not without a display; lowering the level to 0 leaves
        // it open but stops output to it.
        if (windowMessageLevel > 0 && rayView == null && !GraphicsEnvironment.isHeadless())
        {
            try
            {
                rayView = new RayView (this, streamName);
            }
            catch (Error e) {
                // if the window can't be created
                // cope with that by silently leaving rayView as null
                rayView = null;
            }
        }
        else if (windowMessageLevel == 0 && rayView != null)
        {
        }
    }

    public void setLogfileo (String path)
    {
        logfilePath = path;
    }
}
