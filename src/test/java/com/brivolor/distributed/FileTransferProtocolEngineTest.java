/*
 * Runs FileTransferProtocolEngine against FTP and SFTP servers that TransferServers starts on a
 * local port, with a root folder, login "user" and password "secret". Uploads land in the root's
 * "in" folder, so results are checked by reading that folder directly. The main runs as a separate
 * process, sending from one folder and receiving into a second folder that holds only a copy of
 * the saved settings. Tests that build the engine in-process set XMLEngine's shared directory and,
 * for SFTP, user.home, and restore both and stop the server in finally blocks.
 */
package com.brivolor.distributed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.testutil.Jvm;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.TimeZone;

import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ftp-send and ftp-receive jobs: FileTransferProtocolEngine's main with "send" uploads the
 * files into remoteDirectory of "&lt;name&gt;.xml", and with "receive" downloads them into the
 * working folder, over FTP (Apache FtpServer) or SFTP (Apache MINA SSHD) on 127.0.0.1.
 */
public class FileTransferProtocolEngineTest
{
    private static final String MAIN = "com.brivolor.distributed.FileTransferProtocolEngine";
    /**
     * A ten-byte binary payload; its length, 10, is what the download message and the length
     * checks below expect.
     */
    private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, (byte) 0xff };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes "name.xml" in dir: the FTP (or SFTP) server on 127.0.0.1 at port, login "user", remote folder "in/". */
    public static FileTransferProtocolEngineInitializer settings(File dir, String name, int port, String password, boolean sftp) throws Exception
    {
        FileTransferProtocolEngineInitializer ei = new FileTransferProtocolEngineInitializer(name);
        ei.setRemoteHostName("127.0.0.1");
        ei.setRemotePort((short) port);
        ei.setRemoteDirectory("in/");
        ei.setLoginId("user");
        ei.setPassword(password);
        ei.setUseSFTP(sftp);
        // Writing the file is what lets the main, or an engine built by name, find these settings.
        // The object is also returned so tests can change it further before building an engine.
        XMLEngine.writeEngineInitializer(name, ei, dir.getPath());
        return ei;
    }

    private File work(String name) throws Exception
    {
        File dir = tmp.newFolder(name);
        // Each test folder gets a one-byte text file and the binary file, which are the sources
        // every send uses.
        Files.write(new File(dir, "a.txt").toPath(), "A".getBytes());
        Files.write(new File(dir, "b.png").toPath(), PNG);
        return dir;
    }

    /** Sends a.txt and b.png from dir, then receives them into a second folder with the same settings. */
    private void sendAndReceive(File dir, File root, String[] jvm) throws Exception
    {
        // The process runs in dir, so both the settings file and the relative names a.txt and
        // b.png are read from there.
        Jvm r = Jvm.run(dir, jvm, MAIN, "FTP Engine", "send", "a.txt", "b.png");
        assertEquals(r.toString(), 0, r.exit);
        // The remote folder "in/" resolves under the server root, so the uploads are read straight
        // from the root folder.
        assertArrayEquals(r.toString(), "A".getBytes(), Files.readAllBytes(new File(root, "in/a.txt").toPath()));
        assertArrayEquals(PNG, Files.readAllBytes(new File(root, "in/b.png").toPath()));

        // The plain password was stored encrypted, and the stored form still logs in.
        String xml = new String(Files.readAllBytes(new File(dir, "FTP Engine.xml").toPath()));
        assertFalse(xml, xml.contains("secret"));
        File back = tmp.newFolder(dir.getName() + "-back");
        // Only the rewritten settings file is copied, so the receive logs in with the stored form
        // alone and downloads into the new folder.
        Files.copy(new File(dir, "FTP Engine.xml").toPath(), new File(back, "FTP Engine.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        r = Jvm.run(back, jvm, MAIN, "FTP Engine", "receive", "a.txt", "b.png");
        // The byte counts 1 and 10 are the lengths of a.txt and the binary file.
        assertTrue(r.toString(), r.out.contains("Downloaded 1 bytes.") && r.out.contains("Downloaded 10 bytes."));
        assertArrayEquals(PNG, Files.readAllBytes(new File(back, "b.png").toPath()));
    }

    @Test
    public void mainSendsAndReceivesOverFtp() throws Exception
    {
        File root = tmp.newFolder("ftp-root");
        FtpServer server = TransferServers.startFtp(root, "user", "secret");
        try
        {
            File dir = work("ftp");
            settings(dir, "FTP Engine", TransferServers.ftpPort(server), "secret", false);
            // Headless mode keeps the child process from needing a display.
            sendAndReceive(dir, root, new String[] { "-Djava.awt.headless=true" });
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void mainSendsAndReceivesOverSftp() throws Exception
    {
        File root = tmp.newFolder("sftp-root");
        new File(root, "in").mkdir();   // SFTP sends into an existing remote directory
        File home = tmp.newFolder("home");
        SshServer server = TransferServers.startSftp(root, "user", "secret", home);
        try
        {
            File dir = work("sftp");
            settings(dir, "FTP Engine", server.getPort(), "secret", true);
            // The child process is given the same home folder the server was started with.
            sendAndReceive(dir, root, new String[] { "-Djava.awt.headless=true", "-Duser.home=" + home });
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void directoryNamesOverSftpAreThoseOfTheFolderAsked() throws Exception
    {
        File root = tmp.newFolder("dirs-root");
        new File(root, "in/x/y").mkdirs();
        new File(root, "in/z").mkdirs();
        // in/x/y adds a nested folder, while .hidden sits at the root, outside the remote folder
        // being listed.
        new File(root, ".hidden").mkdir();
        Files.write(new File(root, "in/f.txt").toPath(), PNG);
        File home = tmp.newFolder("dirs-home");
        SshServer server = TransferServers.startSftp(root, "user", "secret", home);
        String userHome = System.getProperty("user.home");
        // The in-process SFTP engine runs in this JVM, so user.home is changed here and put back
        // in finally.
        System.setProperty("user.home", home.getPath());
        File dir = tmp.newFolder("dirs");
        XMLEngine.setXMLDirectory(dir.getPath());
        try
        {
            FileTransferProtocolEngine e = new FileTransferProtocolEngine("Dirs", settings(dir, "Dirs", server.getPort(), "secret", true));
            // With the third argument false, only the direct children x and z are returned. The
            // names are sorted because the listing order is not fixed, and they keep the doubled
            // slash exactly as the engine returns them.
            String[] names = e.getDirectoryNames("", null, false);
            java.util.Arrays.sort(names);
            assertArrayEquals(new String[] { "/in//x", "/in//z" }, names);
            // The one-argument form also returns the nested in//x/y, so it walks the whole tree.
            names = e.getDirectoryNames("");
            java.util.Arrays.sort(names);
            assertArrayEquals(new String[] { "/in//x", "/in//x/y", "/in//z" }, names);
            // A listing that fails on every pass (a file is no folder) ends with its error.
            try
            {
                e.getPathNames("f.txt");
                fail("a failed listing was taken as empty");
            }
            catch (DataResourceException dre)
            {
                // The error must carry the full remote path, the remote folder joined with the
                // name asked for.
                assertTrue(dre.getMessage(), dre.getMessage().contains("/in/f.txt"));
            }
            e.shutDown();
        }
        finally
        {
            XMLEngine.setXMLDirectory(null);
            System.setProperty("user.home", userHome);
            server.stop();
        }
    }

    @Test
    public void takenRemoteNamesAreNumberedOnAndAWrongPasswordFails() throws Exception
    {
        File root = tmp.newFolder("root");
        FtpServer server = TransferServers.startFtp(root, "user", "secret");
        File dir = work("numbered");
        XMLEngine.setXMLDirectory(dir.getPath());
        try
        {
            FileTransferProtocolEngineInitializer ei = settings(dir, "Numbered", TransferServers.ftpPort(server), "secret", false);
            ei.setUseRemoteFileName(true);
            ei.setRemoteFileName("scan.txt");
            // With a fixed remote name and detection of taken names, each upload is stored under
            // the next free numbered name. The first send gives 1_scan.txt and 2_scan.txt, and the
            // second gives 3_scan.txt.
            ei.setDetectExistingRemoteFileNames(true);
            FileTransferProtocolEngine e = new FileTransferProtocolEngine("Numbered", ei);
            String[] files = { new File(dir, "a.txt").getPath(), new File(dir, "b.png").getPath() };
            e.sendFiles(files);
            e.sendFiles(new String[] { files[1] });
            // A streamed file is stored under its name, and a file's date reads back as its time (MDTM gives UTC),
            // under the remote folder as its length does.
            e.sendFile("in/sub/streamed.png", new ByteArrayInputStream(PNG));
            TimeZone zone = TimeZone.getDefault();
            // The default zone is moved away from UTC while the engine reads the date, so a date
            // not handled as UTC would be off by the zone's offset. It is restored in finally
            // because the default is shared by the whole JVM.
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
            long date = new File(root, "in/1_scan.txt").lastModified();
            try
            {
                assertEquals(date, e.getFileDate("1_scan.txt"));
                // 1_scan.txt holds the one-byte a.txt.
                assertEquals(1, e.getFileLength("1_scan.txt"));
            }
            finally
            {
                TimeZone.setDefault(zone);
            }
            // Two threads asking at once each get their own answers.
            FileTransferProtocolEngine shared = e;
            java.util.concurrent.ExecutorService two = java.util.concurrent.Executors.newFixedThreadPool(2);
            java.util.List<java.util.concurrent.Future<Boolean>> asked = new java.util.ArrayList<>();
            for (int t = 0; t < 2; t++)
            {
                asked.add(two.submit(() -> {
                    boolean right = true;
                    for (int k = 0; k < 20; k++)
                    {
                        // Both tasks each ask 20 times for a length and a date on the same engine,
                        // so their calls interleave; &= keeps any single wrong answer.
                        right &= shared.getFileLength("2_scan.txt") == PNG.length && shared.getFileDate("1_scan.txt") == date;
                    }
                    return right;
                }));
            }
            for (java.util.concurrent.Future<Boolean> f : asked)
            {
                // f.get() also rethrows any exception from a task, which fails the test.
                assertTrue(f.get());
            }
            two.shutdown();
            e.shutDown();
            // The files are read only after shutDown, so every upload has ended first.
            assertArrayEquals(PNG, Files.readAllBytes(new File(root, "in/sub/streamed.png").toPath()));
            assertArrayEquals("A".getBytes(), Files.readAllBytes(new File(root, "in/1_scan.txt").toPath()));
            assertArrayEquals(PNG, Files.readAllBytes(new File(root, "in/2_scan.txt").toPath()));
            assertArrayEquals(PNG, Files.readAllBytes(new File(root, "in/3_scan.txt").toPath()));

            // These settings carry a password the server rejects, so the login fails when the
            // first file is sent.
            e = new FileTransferProtocolEngine("Wrong", settings(dir, "Wrong", TransferServers.ftpPort(server), "wrong", false));
            try
            {
                e.sendFiles(files);
                fail("a wrong password was taken");
            }
            catch (DataResourceException dre)
            {
                // The message must name the first file and the host, and include the server's 530
                // reply.
                assertTrue(dre.getMessage(), dre.getMessage().startsWith("FTP failed when trying to upload '" + files[0] + "' to '127.0.0.1'")
                    && dre.getMessage().contains("530"));
            }
            e.shutDown();
        }
        finally
        {
            XMLEngine.setXMLDirectory(null);
            server.stop();
        }
    }
}
