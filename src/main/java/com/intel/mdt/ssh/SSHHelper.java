/*
 * Wraps the Ganymed SSH-2 library in static helpers that each open a fresh connection to one host,
 * do a single job and close it in a finally block, so no connection or state is shared between
 * calls. Within a helper the order is fixed: connect, then, except in the two probes, authenticate
 * with a password, then run a command or an SCP transfer. The main method turns the helpers into a
 * command-line tool whose exit code carries the answer: 0 for yes, 1 for no and 2 for too few
 * arguments. An IOException in every helper except checkDevice ends the process with status -1.
 */
package com.intel.mdt.ssh;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SSHHelper
{
    public static boolean needPassword(String username, String hostname)
    {
        Connection conn = new Connection(hostname);


        try
        {

            conn.connect(null, 5000, 5000); // No host key verifier, connect and key exchange timeouts in ms

            // Asking for the remaining methods before any login attempt gives the methods the
            // server would accept for this user; a null or empty list is treated as no password
            // needed.
            String methods[] = conn.getRemainingAuthMethods(username);

            if ( methods == null || methods.length == 0)
                return false;

            boolean isPasswordAuth = false;
            // Only an exact, case-sensitive match on "password" counts, so for example
            // {"publickey", "keyboard-interactive"} gives false.
            for (String method : methods)
            {
                if (method.equals("password"))
                {
                    isPasswordAuth = true;
                    break;
                }
            }

            if (isPasswordAuth)
            {
                return true;
            }

            return false;

        }
        catch (IOException e)
        {
            e.printStackTrace();
            System.exit(-1);
        }
        finally
        {
            conn.close();
        }

        return false;
    }

    /**
     * Treats the host as reachable when the TCP connection and key exchange both finish within the
     * timeouts; any IOException, including a timeout, yields false instead of ending the process.
     */
    public static boolean checkDevice(String hostname)
    {
        Connection conn = new Connection(hostname);

        try
        {

            conn.connect(null, 5000, 5000); // No host key verifier, connect and key exchange timeouts in ms


        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            conn.close();
        }

        return true;

    }

    public static boolean checkPassword(String username, String hostname, String password)
    {
        // A null password is rejected before any connection is opened.
        if (password == null)
            return false;

        Connection conn = new Connection(hostname);

        try
        {

            // Unlike the other helpers, connect is called here without the 5000 ms limits, so an
            // unresponsive host is not cut off by them.
            conn.connect();

            boolean isAuthenticated = conn.authenticateWithPassword(username, password); // The login name and the password

            if (isAuthenticated)
            {
                return true;
            }

            return false;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            System.exit(-1);
        }
        finally
        {
            conn.close();
        }

        return false;
    }

    public static int execCommand(String username, String hostname, String password, String command)
    {
        Connection conn = new Connection(hostname);

        try
        {

            conn.connect(null, 5000, 5000); // No host key verifier, connect and key exchange timeouts in ms

            boolean isAuthenticated = conn.authenticateWithPassword(username, password); // The login name and the password

            // A rejected login is turned into an IOException so that it reaches the same catch
            // block and ends the process with status -1 instead of returning a remote status.
            if (isAuthenticated == false)
                throw new IOException("Authentication failed.");

            /* Create a session */

            Session sess = conn.openSession();

            sess.execCommand(command);

            InputStream stdout;
            InputStream stderr;
            BufferedReader br;
            BufferedReader br2;

            stdout = new StreamGobbler(sess.getStdout());
            br = new BufferedReader(new InputStreamReader(stdout));
            String logtext;
            
            
            /* Print stdout */
            while ((logtext = br.readLine()) != null)
            {
                System.out.println(logtext);
            }

            

            /* Print stderr */
            
            stderr = new StreamGobbler(sess.getStderr());
            br2 = new BufferedReader(new InputStreamReader(stderr));
            while ((logtext = br2.readLine()) != null)
            {
                System.err.println(logtext);
            }
            
            /* Wait for the exit status of the remote command */

            sess.waitForCondition(ChannelCondition.EXIT_STATUS, 5000L);
            
            // The wait above is capped at 5000 ms, so a command still running at that point also
            // leaves this null and the method returns -1.
            Integer status = sess.getExitStatus(); // null when the command ended on a signal or sent no status
            
            br.close();
            br2.close();
            /* Close this session */

            sess.close();

            return (status != null) ? status : -1;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            System.exit(-1);
        }
        finally
        {
            conn.close();
        }
        return -1;
    }

  
    public static void scpFile(String username, String hostname, String password, String localfile, String targetdir)
    {
        Connection conn = new Connection(hostname);

        try
        {

            conn.connect(null, 5000, 5000); // No host key verifier, connect and key exchange timeouts in ms

            boolean isAuthenticated = conn.authenticateWithPassword(username, password); // The login name and the password

            if (isAuthenticated == false)
                throw new IOException("Authentication failed.");

            SCPClient scpClient = new SCPClient(conn);

            // put copies the local file into targetdir on the remote host; downloadFile below uses
            // get to copy in the other direction.
            scpClient.put(localfile, targetdir);

            return;

        }
        catch (IOException e)
        {
            e.printStackTrace();
            System.exit(-1);
        }
        finally
        {
            conn.close();
        }

    }
    
    public static void downloadFile(String username, String hostname, String password, String remotefile, String localdir)
    {
        Connection conn = new Connection(hostname);

        try
        {

            conn.connect(null, 5000, 5000); // No host key verifier, connect and key exchange timeouts in ms

            boolean isAuthenticated = conn.authenticateWithPassword(username, password); // The login name and the password

            if (isAuthenticated == false)
                throw new IOException("Authentication failed.");

            SCPClient scpClient = new SCPClient(conn);

            scpClient.get(remotefile, localdir);

            return;

        }
        catch (IOException e)
        {
            e.printStackTrace();
            System.exit(-1);
        }
        finally
        {
            conn.close();
        }

    }

    public static void main(String[] args)
    {

        // Arguments are matched by count and by the keyword in the last position: two for
        // check_device, three for need_password and four for check_password. A matching count with
        // another keyword falls through, so four arguments ending in anything else run that fourth
        // argument as a remote command, while two or three such arguments end with status 2.
        int argCount = args.length;
        if (argCount == 2)
        {
            if (args[1].equals("check_device"))
            {
                String hostname = args[0];
                if (checkDevice(hostname) == false)
                {
                    System.exit(1);
                }
                System.exit(0);
            }

        }

        if (argCount == 3)
        {
            if (args[2].equals("need_password"))
            {
                String username = args[0];
                String hostname = args[1];
                if (needPassword(username, hostname) == false)
                {
                    System.exit(1);
                }
                System.exit(0);
            }
        }

        if (argCount == 4)
        {
            if (args[3].equals("check_password"))
            {
                String username = args[0];
                String hostname = args[1];
                String password = args[2];
                if (checkPassword(username, hostname,password) == false)
                {
                    System.exit(1);
                }
                System.exit(0);
            }
        }

        if (argCount < 4)
        {
            System.out.println("Invalid argument count.");
            System.exit(2);
        }

        String username = args[0];
        String hostname = args[1];
        String password = args[2];
        String command = args[3];
        
        // With at least six arguments and the word download as the command, args[4] and args[5]
        // are passed to scpFile. With five or fewer arguments, the word is run as a remote command
        // instead.
        if ( command.equals("download") && argCount > 5)
        {
            String localfile = args[4];
            String targetdir = args[5];
            scpFile(username, hostname, password, localfile, targetdir);        
        }
        else
        {
            // Example: user host secret "ls /tmp" runs ls on the host, and the process exits with
            // its status, or with -1 when none was received.
            int status = execCommand(username, hostname, password, command);
            System.exit(status);
        }

       
    }
    
    
}
