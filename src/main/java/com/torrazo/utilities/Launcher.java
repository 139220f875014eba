package com.torrazo.utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

//*************************************************************************************************

/**
 * Uses Runtime to launch an application and read its output.
 * Output is collected in the background so it can be read as it arrives.
 */
public class Launcher{

    //**************************

    private LauncherThread launcherThread = null;

    //**************************

    private String[] myCommandArray; // needed by constructor

    private String[] myEnvironmentArray = null; // optional, set by getInstance

    private boolean iAmRunning;

    private boolean iHaveRun;

    private Process myProcess;

    private BufferedReader myProcessOutputReader;  // allows non-blocking I/O

    private StringBuffer myProcessOutput;

    private BufferedReader myProcessStdErrOutputReader;  // allows non-blocking I/O

    private StringBuffer myProcessStdErrOutput;

    private BufferedWriter myProcessInputWriter;

    private String outputLineFilter = null;

    //**************************

    /**
     * Creates a launcher for the given command.
     * Set before run starts.
     */
    public static Launcher getInstance(String[] commandArray){
        return getInstance(commandArray,null);
    }

    /**
     * Creates a launcher for the given command and environment.
     * Set before run starts.
     */
    public static Launcher getInstance(String[] commandArray, String[] environmentArray){
        Launcher L = new Launcher(commandArray);
        L.setEnvironmentArray(environmentArray);
        return L;
    }

    //**************************

    /**
     * Creates a launcher for a space separated command line.
     * Set before run starts.
     */
    public static Launcher getInstance(String cmd){
        // Splitting on single spaces means quoted arguments are not kept together and repeated
        // spaces produce empty arguments.
        return getInstance(cmd.split(" "));
    }

    /**
     * Set before run starts.
     * Handle with care.
     */
    private void setEnvironmentArray(String[] environmentArray){
        myEnvironmentArray = environmentArray;
    }

    //*******************************

    /**
     * Runs a simple application and returns its output as a string.
     * Will only suceed if application returns a zero error value.
     *
     * @param cmd command line to be run.
     * @return application output.
     */
    public static String runCommand( String cmd ){
        return runCommand( cmd.split( " " ) );
    }

    /**
     * Runs a simple application and returns its output as a string.
     * Will only suceed if application returns a zero error value.
     *
     * @param commandArray elements for command to be run.
     * @return application output.
     */
    public static String runCommand( String[] commandArray ){
        Launcher L = getInstance( commandArray );
        String result = null;
        L.launch();
        // Polls every 10 ms with no time limit, so a child that never exits blocks the caller
        // forever.
        while( L.running() ){
            Utilities.sleep( 10 );
        }
        int error = L.exitValue();
        if( error == 0 ){
            // Output is read only after exit; anything still unread in the pipes after the reader
            // thread stops is not collected.
            result = L.read();
        }
        // Destroying the exited child closes its pipes.
        L.destroy();
        return result;
    }

    //*******************************

    private Launcher(String[] commandArray){
        launcherThread = new LauncherThread(this);
        myCommandArray = commandArray;
        iAmRunning = false;
        iHaveRun = false;
        myProcess = null;
    }

    /**
     * Returns a string representation of the Launcher.
     *
     * @return a string.
     */
    public String toString(){
        return new StringBuffer().append("Launcher[commandLine=").append(arrayToString(myCommandArray)).append("]").toString();
    }

    /**
     * Launches the application and waits until the output reader thread has started.
     *
     * @return true unless the process could not be started or the wait was interrupted.
     */
    public boolean launch(){
        boolean result = true;
        try{
            iAmRunning = false;
            iHaveRun = false;

            myProcess = Runtime.getRuntime().exec(myCommandArray,myEnvironmentArray);

            myProcessOutputReader = new BufferedReader(new InputStreamReader(myProcess.getInputStream()));
            myProcessOutput = new StringBuffer();

            myProcessStdErrOutputReader = new BufferedReader(new InputStreamReader(myProcess.getErrorStream()));
            myProcessStdErrOutput = new StringBuffer();

            myProcessInputWriter = new BufferedWriter(new OutputStreamWriter(myProcess.getOutputStream()));

            // A Thread can be started only once, so calling launch a second time on the same
            // Launcher throws.
            launcherThread.start();

            // The reader thread sets iAmRunning and notifies under this monitor; waiting until it
            // is running or has already finished avoids returning before output collection begins.
            synchronized(this){
                while(true){
                    if (running() || iHaveRun){
                        break;
                    }
                    wait();
                }
            }

        }catch(IOException e){
            result = false;
        }catch(InterruptedException e){
            result = false;
        }
        return result;
    }

    //*******************************

    private static void getAvailableOutput(BufferedReader reader, StringBuffer stringb){
        final int BUFFER_SIZE = 1024;
        char[] buffer = new char[BUFFER_SIZE];
        try{
            while(true){
                // Reads only what is ready, so this never blocks on a quiet child; the loop is
                // driven repeatedly by the reader thread.
                if (!reader.ready()){
                    break;
                }
                int nread = reader.read(buffer, 0, BUFFER_SIZE);
                if ((nread > 0) && (stringb != null)){
                    synchronized(stringb){
                        stringb.append(buffer, 0, nread);
                    }
                }
            }
        }catch(IOException ioex){
            // A read failure is recorded in the output itself rather than reported separately.
            if (stringb != null) synchronized(stringb){stringb.append("\n\n" + ioex.toString() + "\n\n");}
        }
    }

    private void getAvailableOutput(){
        getAvailableOutput(myProcessOutputReader,myProcessOutput);
        getAvailableOutput(myProcessStdErrOutputReader,myProcessStdErrOutput);
    }


    //*******************************

    /**
     * Reports if the child process is running.
     *
     * @return true if the child process is running.
     */
    public boolean running(){
        synchronized(this){
            return iAmRunning;
        }
    }

    //*******************************

    private static String readLine(StringBuffer stringb){
        String result = null;
        synchronized(stringb){
            // A line is returned only once its terminator has arrived, so a partial last line
            // stays buffered; leading blank lines are discarded with it.
            String[] m = AltString.match(stringb.toString(),"([\n\r]*)([^\n\r]+)([\n\r]+).*");
            if (m != null){
                result = m[2];
                // Removes the leading newlines, the line and its trailing newlines together, so
                // the next call starts at the following line.
                stringb.delete(0,m[1].length()+m[2].length()+m[3].length());
            }
        }
        return result;
    }

    private String read(StringBuffer stringb){
        String chunk;
        // Taking and clearing the buffer under one lock means output appended by the reader thread
        // is never lost between the copy and the delete.
        synchronized(stringb){
            chunk = stringb.toString();
            stringb.delete(0,chunk.length());
        }
        return filterOutput(chunk);
    }

    /**
     * Returns the stdout output of the child process collected so far.
     *
     * @return the child process output.
     */
    public String read(){
        return read(myProcessOutput);
    }

    /**
     * Returns the stderr output of the child process collected so far.
     *
     * @return the stderr output.
     */
    public String readStdErr(){
        return read(myProcessStdErrOutput);
    }

    /**
     * Returns the output of the child process - similar to read but with an optional wait.
     *
     * @return the child process output.
     */
    public String getOutput(){
        return read();
    }

    /**
     * Returns the output of the child process - similar to read but with an optional wait.
     * Waits up to the time specified in millisecs for output to arrive.
     *
     * @param milli the delay in milliseconds to wait for output.
     * @return the child process output; or an empty string, if nothing is available
     */
    public String getOutput(int milli){
        String s = "";
        final int wait = 10;
        // Rounds the wait into 10 ms steps and returns as soon as any output appears; a
        // non-positive milli returns "" at once.
        for( ; milli > 0; milli-=wait ){
            s = read();
            if( s.length() > 0 ) break;
            Utilities.sleep(wait);
        }
        return s;
    }

    /**
     * Returns one line of the output of the child process.
     * Using this method result in the removal of the line from the output buffer.
     *
     * @return one line of the child process output.
     */
    public String readLine(){
        return readLine(myProcessOutput);
    }

    /**
     * Returns one line of the error output of the child process.
     * Using this method result in the removal of the line from the output buffer.
     *
     * @return one line of the child process error output.
     */
    public String readLineStdErr(){
        return readLine(myProcessStdErrOutput);
    }

    //**************************

    private String filterOutput(String target){
        if (outputLineFilter == null){return target;}
        String filteredTarget = "";
        // Filtered output always ends each kept line with "\n", and a partial final line is kept
        // or dropped like any other.
        String s[] = target.split("\n");
        for (int i = 0; i < s.length; i++){
            if (s[i].startsWith(outputLineFilter)){
                filteredTarget = new StringBuffer().append(filteredTarget).append(s[i]).append("\n").toString();
            }
        }
        return filteredTarget;
    }

    /**
     * Filters the output of the child process by line.
     * When outputLineFilter is set to non-null, only lines starting with outputLineFilter
     * are returned by read.
     *
     * @param outputLineFilter required line prefix, or null to disable filtering.
     */
    public void setOutputFilter(String outputLineFilter){
        this.outputLineFilter = outputLineFilter;
    }

    //*******************************

    /**
     * Writes to the child process.
     *
     * @return true if the write was successfull
     */
    public boolean write(String s){
        boolean result = true;
        try{
            // Flushing after every write pushes the text to the child at once instead of leaving
            // it in the buffer.
            myProcessInputWriter.write(s);
            myProcessInputWriter.flush();
        }catch(IOException e){
            result = false;
        }
        return result;
    }

    //*******************************

    /**
     * Reports the exit value of the child process - if available.
     *
     * @return the exit value; or minus one if child process is still running (or not yet started).
     */
    public int exitValue(){
        int result = -1;
        try{
            if (myProcess != null){
                result = myProcess.exitValue();
            }
        }catch(IllegalThreadStateException e){};
        return result;
    }

    //*******************************

    /**
     * Kills the child process.
     */
    public void destroy(){
        if (myProcess != null){
            myProcess.destroy();
            // Allows one second for the reader thread to see the exit; if it is still running an
            // IllegalStateException is thrown and the fields are kept.
            long t = System.currentTimeMillis() + 1000;
            while (running()){
                if (System.currentTimeMillis() >= t){
                    break;
                }
                Utilities.sleep(1);
            }
            if (running()){
                throw new IllegalStateException("INTERNAL ERROR: still running after destroy");
            }
            // After this, read and readLine would use null buffers, so the launcher cannot be read
            // further.
            myProcess = null;
            myProcessOutputReader = null;
            myProcessStdErrOutputReader = null;
            myProcessStdErrOutput = null;
            myProcessOutput = null;
        }
    }

    //*******************************

    private static String arrayToString(String[] s){
        // Assumes at least one element; an empty command array throws.
        StringBuffer buffer = new StringBuffer(s[0]);
        for (int i = 1; i < s.length; i++){
            buffer.append(" " + s[i]); // hardwire a single space delimeter
        }
        return buffer.toString();
    }

    //*******************************

    private static class LauncherThread extends Thread{
        private final Launcher owner;

        private LauncherThread(Launcher owner){
            this.owner = owner;
        }

        public void run(){
            synchronized(owner){
                owner.iAmRunning = true;
                owner.notifyAll();
            }
            // iAmRunning is read here without the lock; only this thread clears it.
            while (owner.iAmRunning){
                owner.getAvailableOutput();
                try{
                    // exitValue throws while the child runs, so this doubles as a non-blocking
                    // exit check.
                    owner.myProcess.exitValue();
                    synchronized(owner){
                        owner.iAmRunning = false;
                        owner.iHaveRun = true;
                        // A final drain after exit collects output that arrived between the last
                        // read and termination.
                        owner.getAvailableOutput();
                    }
                    break;
                }catch(IllegalThreadStateException e){
                    // process has not exited yet
                }
                Utilities.sleep(10);
            }
        }
    }

    //*******************************

}
//*************************************************************************************************
