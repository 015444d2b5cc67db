/*
 * Exercises SSHHelper against an SSH server on this machine, mostly by running its main in a child
 * JVM and checking the exit code and printed text. run stores that text in output, which each
 * later run overwrites. Because the device is the local host, copied files are read and deleted on
 * the local disk.
 */
package com.intel.mdt.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Needs the local OpenSSH server and test user of src/test/sshd/start.sh.
public class SSHHelperTest
{
    static final String HOST = "127.0.0.1";
    static final String USER = "mdttest";
    static final String PASSWORD = "mdtpass";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Merged stdout and stderr of the most recent run call.
     */
    private String output;

    /* Runs main in a child JVM, since it ends in System.exit; returns its exit code. */
    private int run(String... args) throws Exception
    {
        // Reuses this JVM's class path so the child can load SSHHelper.
        List<String> cmd = new ArrayList<>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"), SSHHelper.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // Merging stderr lets tests see remote stderr text in output.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Reading everything before waitFor keeps the child from stalling on a full pipe.
        output = new String(p.getInputStream().readAllBytes());
        return p.waitFor();
    }

    @Test
    public void checkDevice() throws Exception
    {
        assertEquals(0, run(HOST, "check_device"));
        // A second loopback address where the test expects no SSH service, so check_device must
        // exit 1.
        assertEquals(1, run("127.0.0.2", "check_device"));
    }

    @Test
    public void needPassword() throws Exception
    {
        assertEquals(0, run(USER, HOST, "need_password"));
    }

    @Test
    public void checkPassword() throws Exception
    {
        assertEquals(0, run(USER, HOST, PASSWORD, "check_password"));
        assertEquals(1, run(USER, HOST, "wrong", "check_password"));
    }

    @Test
    public void commandPrintsOutputAndExitsWithItsStatus() throws Exception
    {
        assertEquals(3, run(USER, HOST, PASSWORD, "echo out; echo err >&2; exit 3"));
        assertTrue(output, output.contains("out") && output.contains("err"));
        // Killing the remote shell leaves no exit status, and the helper is then expected to exit
        // 255.
        assertEquals(255, run(USER, HOST, PASSWORD, "kill -9 $$"));
    }

    @Test
    public void downloadCopiesFileOntoDevice() throws Exception
    {
        File local = tmp.newFile();
        Files.writeString(local.toPath(), "onto device\n");
        // The copy keeps its name under /tmp on the device, which is this host.
        File target = new File("/tmp", local.getName());
        try
        {
            assertEquals(0, run(USER, HOST, PASSWORD, "download", local.getPath(), "/tmp"));
            assertEquals("onto device\n", Files.readString(target.toPath()));
        }
        finally
        {
            // /tmp lies outside the TemporaryFolder, so the copy is removed here.
            target.delete();
        }
    }

    @Test
    public void downloadFileFetchesFromDevice() throws Exception
    {
        File remote = File.createTempFile("remote", ".txt");
        try
        {
            Files.writeString(remote.toPath(), "from device\n");
            // The file is world-readable so the SSH test user can fetch it.
            remote.setReadable(true, false);
            // Called directly because downloadFile does not end in System.exit.
            SSHHelper.downloadFile(USER, HOST, PASSWORD, remote.getPath(), tmp.getRoot().getPath());
            assertEquals("from device\n", Files.readString(new File(tmp.getRoot(), remote.getName()).toPath()));
        }
        finally
        {
            remote.delete();
        }
    }

    @Test
    public void oneArgumentIsInvalid() throws Exception
    {
        // A single argument matches no command form and must exit 2.
        assertEquals(2, run("check_device"));
        assertEquals("Invalid argument count.\n", output);
    }
}
