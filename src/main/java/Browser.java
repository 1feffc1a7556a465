/*
 * Launches an external program to show a URL, picking the command from a list of candidates built
 * for the current operating system. defaultCommands builds the list as MessageFormat patterns in
 * priority order, or returns null when none is found. displayURL fills each pattern with the URL
 * and runs it, stopping at the first process that exits with status zero within about two seconds.
 * When there is no candidate at all, an error dialog is shown instead.
 */
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.JOptionPane;

/** This class provides the ability to run the default html browser installed on your computer.
 */

public class Browser {


    /** Runs Installed default browser and displays the supplied url.
     */
     public static void displayURL ( String url) {
        // A null array and an empty array both mean that no candidate was found, and both lead to
        // the error dialog below.
        String[] commands = defaultCommands();

        if (commands==null || commands.length==0) {
            // Nothing is launched in this case; the method ends after the dialog closes.
            JOptionPane.showMessageDialog(null, "Period04 failed to find a HTML-Browser!\n\nPlease install a HTML-Browser in order to use Period04-Help.\nIf an existent Browser was not found, please\nreport this Bug on the Period04 Webpage:\nhttp://www.timeseries-tool.example/help\n\nMeanwhile you can have a look at the Help HTML-Files\nwhich are situated in the Period04 installation directory.", "Error opening Browser", JOptionPane.ERROR_MESSAGE);

        } else {

            // The patterns only use placeholder {0}, so a one-element argument array is enough.
            Object[] arguments = new Object[1];
            arguments[0] =  url ;


            int i = 0;
            boolean success = false;
            String command = null;
            Process process = null;

            // This outer try covers the whole loop, so an IllegalThreadStateException from
            // exitValue ends the search at once: no further command is tried and "failed" is not
            // printed.
            try {
                //commands are tried in order, until one is found which is accepted by the system.
                //If no command is found which is accepted by the system, a message is printed to the console.
                while (i<commands.length && !success) {
                    try {
                        // Runtime.exec(String) splits the command at whitespace, so a URL
                        // containing spaces reaches the program as several arguments.
                        command = MessageFormat.format(commands[i], arguments);
                        process = Runtime.getRuntime().exec(command);
                        int count = 0;
                        // Two one-second sleeps give the process about two seconds; an interrupted
                        // sleep still counts as one of the two.
                        while (count<2) {
                            try { 
                                Thread.sleep(1000);
                            } catch (InterruptedException interruptedException) {
                            } 
                            count++;
                        }
                        // If the process is still running, exitValue throws instead of returning;
                        // a non-zero exit makes the loop go on to the next pattern.
                        if (process.exitValue()==0) {
                            success = true;
                        }

                    } catch (IOException e) {
                        // Raised when the program cannot be started; the warning is printed and
                        // the next pattern is tried.
                        System.err.println("warning "+e.getMessage());  
                    } 	
                    i++;
                }
                // Reached only after every pattern was tried and none exited with status zero.
                if (!success) {
                    System.err.println("failed");
                }
            }
            catch (IllegalThreadStateException e) {
            }
        } 
    }


    /* These are the standard browser commands on various platforms. Each command is a MessageFormat pattern.
       param 0: the URL to display.
     */ 
    public static String[] defaultCommands( ) {

        String[] browsers;

        // The os.name prefix picks the branch; on Windows a single pattern is returned without
        // probing whether it works.
        if (System.getProperty("os.name").startsWith("Windows")) {
            browsers=new String[] {"rundll32 url.dll,FileProtocolHandler {0}"};
        }
        else if (System.getProperty("os.name").startsWith("Mac")) {
            Vector<String> v = new Vector<String>();
            try { 
                // A zero exit status from which means the program was found; an IOException or
                // interrupt leaves the list empty.
                if (Runtime.getRuntime().exec("which open").waitFor() == 0) {
                    v.add("open {0}");
                }
            } catch (IOException | InterruptedException e) { 
            }
            // An empty list becomes null, which displayURL treats as no browser found.
            if (v.size()==0) {
                browsers=null;
            }
            else {
                browsers=v.toArray(new String[0]);
            }    
        }
        else {				  
            Vector<String> v = new Vector<String>();
            try { 
                // Probes run in a fixed order, and that order becomes the order displayURL tries
                // them in; where two variants exist, the remote-control form comes before the
                // plain one.
                if (Runtime.getRuntime().exec("which firefox").waitFor() == 0) {
                    v.add("firefox -remote openURL({0})");
                    v.add("firefox {0}");
                }
            } catch (IOException | InterruptedException e) { 
            }
            // Each probe has its own try block, so a failure in one probe only skips that
            // candidate.
            try { 
                if (Runtime.getRuntime().exec("which firebird").waitFor() == 0) {
                    v.add("firebird -remote openURL({0})");
                    v.add("firebird {0}");
                }
            } catch (IOException | InterruptedException e) { 
            }
            try { 
                if (Runtime.getRuntime().exec("which mozilla").waitFor() == 0) {
                    v.add("mozilla -remote openURL({0})");		
                    v.add("mozilla {0}");
                }
            } catch (IOException | InterruptedException e) { 
            }
            try { 
                if (Runtime.getRuntime().exec("which opera").waitFor() == 0) {
                    v.add("opera -remote openURL({0})");	
                    v.add("opera {0}");
                }
            } catch (IOException | InterruptedException e) { 
            }
            try { 
                if (Runtime.getRuntime().exec("which galeon").waitFor() == 0) {
                    v.add("galeon {0}");
                }
            } catch (IOException | InterruptedException e) { 
            }
            try { 
                if (Runtime.getRuntime().exec("which konqueror").waitFor() == 0) {
                    v.add("konqueror {0}");
                }
            } catch (IOException | InterruptedException e) { 
            }
            try { 
                if (Runtime.getRuntime().exec("which netscape").waitFor() == 0) {
                    v.add("netscape -remote openURL({0})");
                    v.add("netscape {0}");
                }
            } catch (IOException | InterruptedException e) { 
            }
            try { 
                // The terminal-based fallback is added only when both programs are found.
                if (Runtime.getRuntime().exec("which xterm").waitFor() == 0) {
                    if (Runtime.getRuntime().exec("which lynx").waitFor() == 0) {
                        v.add("xterm -e lynx {0}");
                    }
                }
            } catch (IOException | InterruptedException e) { 
            }
            // Null again signals that no candidate was found.
            if (v.size()==0) {
                browsers=null;
            } 
            else {
                browsers=v.toArray(new String[0]);
            }
        }
        return browsers;
    }
}
