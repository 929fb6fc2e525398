/*
 * Drives the ES Encrypt command lines as separate runs in a temporary folder and checks both the
 * files on disk and the printed output. It covers encryption and decryption by file and by list,
 * wrong passwords, re-encryption, and files passed between the engine and EncryptionUtility. It
 * also covers shredding, copying and moving files, and the text, password-manager and registration
 * screens. Jobs that open dialogs run under Dialogs, which presses the named buttons and types the
 * given values. The registration test starts a local HTTP server and routes the engine's HTTP
 * requests to it through proxy settings. One test calls EncryptionUtility's static methods in this
 * JVM.
 */
package com.brivolor.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivolor.testutil.Dialogs;
import com.brivolor.testutil.Jvm;
import com.sun.net.httpserver.HttpServer;

import example.purchase.PurchaseServlet;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ES Encrypt jobs, each started as a user starts it: the engine's main (encrypt, decrypt,
 * lists, re-encrypt, shred/copy/move, the text and password screens, registration) and
 * EncryptionUtility's main (encrypt-cli).
 */
public class EncryptionEngineTest
{
    /**
     * The engine's main takes the engine's name as its first argument, before the option, unlike
     * EncryptionUtility's main.
     */
    private static final String ENGINE = "com.brivolor.security.EncryptionEngine";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(File dir, String name, byte[] bytes) throws Exception
    {
        File f = new File(dir, name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    private static byte[] read(File f) throws Exception
    {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void encryptsTwoFilesAndDecryptsOneBack() throws Exception
    {
        File dir = tmp.getRoot();
        byte[] a = "secret text".getBytes("UTF-8");
        byte[] b = new byte[3000];
        // A seeded Random gives the same 3000 bytes on every run, so a failure repeats.
        new java.util.Random(1).nextBytes(b);
        file(dir, "a.txt", a);
        file(dir, "b.pdf", b);
        // The options follow the engine name: -e, the password, then one or more files named
        // relative to dir.
        Jvm e = Jvm.run(dir, ENGINE, "Encryption Engine", "-e", "pw1", "a.txt", "b.pdf");
        assertTrue(e.toString(), e.out.contains("2 files encrypted."));
        // Carriage returns are dropped first, so the check holds with either line ending.
        assertFalse("each printed line ends once, with no blank line after it", e.out.replace("\r", "").contains("\n\n"));
        assertTrue(new File(dir, "b.pdf.esenc").exists());
        assertTrue("the originals stay unless deleting is asked for", new File(dir, "a.txt").exists());
        // Compares only the first a.length bytes of the .esenc file with the plain text, so output
        // that merely began with the plain bytes would fail.
        assertFalse(Arrays.equals(a, Arrays.copyOfRange(read(new File(dir, "a.txt.esenc")), 0, a.length)));

        // Removing the original means the a.txt checked below must have been written by the -d
        // run.
        new File(dir, "a.txt").delete();
        Jvm d = Jvm.run(dir, ENGINE, "Encryption Engine", "-d", "pw1", "a.txt.esenc");
        assertTrue(d.toString(), d.out.contains("a.txt.esenc decrypted."));
        assertArrayEquals(a, read(new File(dir, "a.txt")));
    }

    @Test
    public void aWrongPasswordFailsAndLeavesTheFile() throws Exception
    {
        File dir = tmp.getRoot();
        file(dir, "a.txt", "abc".getBytes());
        Jvm.run(dir, ENGINE, "Encryption Engine", "-e", "right", "a.txt");
        new File(dir, "a.txt").delete();
        byte[] enc = read(new File(dir, "a.txt.esenc"));
        Jvm d = Jvm.run(dir, ENGINE, "Encryption Engine", "-d", "wrong", "a.txt.esenc");
        assertTrue(d.toString(), d.toString().contains("Error: The provided password is either incorrect, or the file is corrupted."));
        assertFalse("no partial plain file", new File(dir, "a.txt").exists());
        // The encrypted file must be byte for byte unchanged after the failed attempt.
        assertArrayEquals(enc, read(new File(dir, "a.txt.esenc")));
    }

    @Test
    public void encryptingAndDecryptingInPlaceKeepsTheData() throws Exception
    {
        byte[] a = "in place text".getBytes("UTF-8");
        File f = file(tmp.getRoot(), "a.txt", a);
        // The result counts the files done, 1 here. With the third argument true, the file f
        // itself is rewritten, as the next assertion shows.
        assertEquals(1, EncryptionUtility.encryptFile(f.getPath(), "pw1", true, false, false, false));
        assertFalse(Arrays.equals(a, read(f)));
        // Decrypting the same path must restore the original bytes at that path.
        assertEquals(1, EncryptionUtility.decryptFile(f.getPath(), "pw1", false, false, false));
        assertArrayEquals(a, read(f));
    }

    @Test
    public void listsEncryptAndDecryptTheFilesNamedAndReEncryptChangesThePassword() throws Exception
    {
        File dir = tmp.getRoot();
        file(dir, "a.txt", "A".getBytes());
        file(dir, "b.txt", "B".getBytes());
        // The list uses CRLF line ends, so each name must be read without its carriage return.
        file(dir, "list.txt", "a.txt\r\nb.txt\r\n".getBytes());
        Jvm el = Jvm.run(dir, ENGINE, "Encryption Engine", "-el", "pw", "list.txt");
        assertTrue(el.toString(), el.out.contains("2 files encrypted."));
        new File(dir, "a.txt").delete();
        new File(dir, "b.txt").delete();
        // The list still names a.txt and b.txt, yet -dl restores them, so decrypting by list finds
        // each named file's encrypted counterpart.
        Jvm dl = Jvm.run(dir, ENGINE, "Encryption Engine", "-dl", "pw", "list.txt");
        assertTrue(dl.toString(), dl.out.contains("2 files decrypted."));
        assertEquals("B", new String(read(new File(dir, "b.txt"))));

        // -re takes the old password, then the new one, then the files. The decrypt with "new"
        // below proves the password changed.
        Jvm re = Jvm.run(dir, ENGINE, "Encryption Engine", "-re", "pw", "new", "a.txt.esenc");
        assertTrue(re.toString(), re.out.contains("1 files re-encrypted."));
        new File(dir, "a.txt").delete();
        Jvm.run(dir, ENGINE, "Encryption Engine", "-d", "new", "a.txt.esenc");
        assertEquals("A", new String(read(new File(dir, "a.txt"))));
    }

    @Test
    public void encryptCliAndTheEngineReadEachOthersFiles() throws Exception
    {
        File dir = tmp.getRoot();
        file(dir, "a.txt", "from cli".getBytes());
        // EncryptionUtility's main takes the option directly, with no engine name before it.
        Jvm e = Jvm.run(dir, "com.brivolor.security.EncryptionUtility", "-e", "pw", "a.txt");
        assertTrue(e.toString(), e.out.contains("1 files encrypted."));
        new File(dir, "a.txt").delete();
        Jvm.run(dir, ENGINE, "Encryption Engine", "-d", "pw", "a.txt.esenc");
        assertEquals("from cli", new String(read(new File(dir, "a.txt"))));

        file(dir, "b.txt", "from engine".getBytes());
        Jvm.run(dir, ENGINE, "Encryption Engine", "-e", "pw", "b.txt");
        new File(dir, "b.txt").delete();
        Jvm d = Jvm.run(dir, "com.brivolor.security.EncryptionUtility", "-d", "pw", "b.txt.esenc");
        assertTrue(d.toString(), d.out.contains("1 files decrypted."));
        // Files from each tool decrypt with the other, so both read and write the same format.
        assertEquals("from engine", new String(read(new File(dir, "b.txt"))));
    }

    @Test
    public void shredCopyAndMoveActOnTheFilesOnceConfirmed() throws Exception
    {
        File dir = tmp.getRoot();
        File dest = tmp.newFolder("dest");
        file(dir, "s.txt", "shred me".getBytes());
        file(dir, "c.txt", "copy me".getBytes());
        file(dir, "m.txt", "move me".getBytes());
        // Ok answers the confirmation dialog, whose prompt appears in the output as Confirm
        // Deletion.
        Jvm s = answering(dir, "Ok", "", ENGINE, "Encryption Engine", "-shred", "s.txt");
        assertTrue(s.toString(), s.out.contains("Confirm Deletion: ") && s.out.contains("1 file permanently deleted."));
        assertFalse(new File(dir, "s.txt").exists());
        // -copy takes the file, then the destination folder, and leaves the source in place.
        Jvm c = answering(dir, "Ok", "", ENGINE, "Encryption Engine", "-copy", "c.txt", dest.getPath());
        assertTrue(c.toString(), c.out.contains("File(s) copied."));
        assertEquals("copy me", new String(read(new File(dest, "c.txt"))));
        assertTrue(new File(dir, "c.txt").exists());
        answering(dir, "Ok", "", ENGINE, "Encryption Engine", "-move", "m.txt", dest.getPath());
        assertEquals("move me", new String(read(new File(dest, "m.txt"))));
        assertFalse(new File(dir, "m.txt").exists());
        // Moving c.txt, which the copy already put in dest, must report the clash and leave the
        // source in place.
        Jvm again = answering(dir, "Ok", "", ENGINE, "Encryption Engine", "-move", "c.txt", dest.getPath());
        assertTrue("a move never replaces a file: " + again, again.toString().contains("already exists") && new File(dir, "c.txt").exists());
    }

    @Test
    public void theTextAndPasswordScreensOpen() throws Exception
    {
        File dir = tmp.getRoot();
        // Done closes the text screen; only its prompt is checked.
        Jvm t = answering(dir, "Done", "", ENGINE, "Encryption Engine", "-text");
        assertTrue(t.toString(), t.out.contains("ES Encrypt Text - Type in any text to encrypt or decrypt: "));
        // Cancel at the master password prompt must leave no password file behind.
        Jvm p = answering(dir, "Cancel", "", ENGINE, "Encryption Engine", "-passwordmanager");
        assertTrue(p.toString(), p.out.contains("Provide a master password: ") && p.out.contains("Verify Password:"));
        assertFalse(new File(dir, "passmgr.txt").exists());
    }

    @Test
    public void registrationIsRefusedByTheRegistrationServer() throws Exception
    {
        // Port 0 lets the system choose a free port, which is read back from getAddress below.
        HttpServer server = PurchaseServlet.start(0);
        try
        {
            File dir = tmp.getRoot();
            // The standard HTTP proxy properties send the engine's http requests to the local
            // server, so its registration request reaches that server.
            String[] jvm = { "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + server.getAddress().getPort() };
            // Presses Register, then OK, with ABC-123 typed as the registration id; no other JVM
            // options are added.
            Jvm r = answering(dir, jvm, "Register,OK", "=ABC-123", ENGINE, "Encryption Engine");
            assertTrue(r.toString(), r.out.contains("ES Encrypt Option: ") && r.out.contains("Failure: Invalid registration id."));
            assertFalse("nothing is registered", new File(dir, "Encryption Engine.xml").exists());
        }
        finally
        {
            // Stopped in finally with no delay, so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    private static Jvm answering(File dir, String buttons, String typing, String main, String... args) throws Exception
    {
        // No extra JVM options; the overload below does the work.
        return answering(dir, new String[0], buttons, typing, main, args);
    }

    /** Runs the main with a display, its dialogs answered with the buttons and typing given (see Dialogs.main). */
    private static Jvm answering(File dir, String[] jvm, String buttons, String typing, String main, String... args) throws Exception
    {
        // Dialogs' own arguments come first: the buttons, the typing and the real main class, then
        // that class's arguments. Two arguments, for example, give an array of five.
        String[] all = new String[args.length + 3];
        all[0] = buttons;
        all[1] = typing;
        all[2] = main;
        System.arraycopy(args, 0, all, 3, args.length);
        return Jvm.run(dir, jvm, Dialogs.class.getName(), all);
    }
}
