/*
 * Runs PrinterDriverEngine end to end from its settings files. Helpers write the image import
 * engine's settings and build the printer driver's settings in a temporary working folder. Each
 * job test switches deliveries on, writes their engines' settings beside them, then runs the
 * engine's main in a separate JVM through Jvm.run. It then checks the pages, the status files, the
 * hook lines and what each local server received. The settings test builds the engine in-process
 * under a temporary license and drives its dialog from another thread, and every test that points
 * XMLEngine at a folder resets it to null in a finally block.
 */
package com.brivolor.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivolor.data.DatabaseEngine;
import com.brivolor.distributed.FileTransferProtocolEngineTest;
import com.brivolor.distributed.HyperTextTransferProtocolEngineInitializer;
import com.brivolor.distributed.TransferServers;
import com.brivolor.email.EmailEngineTest;
import com.brivolor.engine.XMLEngine;
import com.brivolor.imaging.ImageConvertTest;
import com.brivolor.imaging.PdfToolsTest;
import com.brivolor.soap.SOAPEngineInitializer;
import com.brivolor.security.LicenseEngine;
import com.brivolor.testutil.Dialogs;
import com.brivolor.testutil.Jvm;
import com.brivolor.webservice.storage.StorageWebService;
import com.brivolor.webservice.storage.StorageWebServiceServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The printer-driver job: PrinterDriverEngine's main converts the printed files with its image
 * directory import engine and hands the pages to the Java hook and to each delivery switched on
 * (GreenMail, FtpServer, an HTTP and a SOAP endpoint, HSQLDB, the storage web service stand-in),
 * all on 127.0.0.1; and the printer-driver-settings job: its settings screen under Xvfb.
 */
public class PrinterDriverEngineTest
{
    /**
     * Also the base name of the driver's settings file, read back as NAME + ".xml" in the settings
     * test.
     */
    static final String NAME = "Printer Driver Engine";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final GreenMail mail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "smtp") }));

    /** The Java hook (interfaceClass): writes each call as a line of hook.txt in the working folder. */
    public static class Hook implements PrinterDriverEngineInterface
    {
        public void beforeFilesPrinted(String[] values)
        {
            line("before", values);
        }

        /**
         * Logs just the page at index rather than allFiles, so each page adds one "after N name"
         * line between the before and printed lines.
         */
        public void afterFilePrinted(String[] allFiles, int index, String value)
        {
            line("after " + index, new String[] { value });
        }

        public void filesPrinted(String[] values)
        {
            line("printed", values);
        }

        /**
         * Builds one line from the call label and the base name of each path, e.g. "before a.png
         * b.pdf". The relative hook.txt resolves against the JVM's working folder, which is why
         * the tests read it from dir after Jvm.run. The IOException is rethrown unchecked because
         * these hook methods declare no checked exceptions.
         */
        private static void line(String call, String[] files)
        {
            StringBuilder sb = new StringBuilder(call);
            for (String f : files)
            {
                sb.append(' ').append(new File(f).getName());
            }
            try
            {
                Files.write(new File("hook.txt").toPath(), (sb + "\n").getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs after every test, including those that never called email().
     */
    @After
    public void stop()
    {
        mail.stop();
    }

    /**
     * Writes the image engine's settings (PNG pages "printed_N.png" in out, no viewer) and
     * returns the printer driver's, every delivery switched off.
     */
    static PrinterDriverEngineInitializer settings(File dir, String name, String imageEngine, File out, boolean moveFiles) throws Exception
    {
        // The image engine's settings are written to disk here, but the driver's are returned
        // unwritten so each caller can change them before writing them itself.
        ImageDirectoryImportEngineInitializer ii = new ImageDirectoryImportEngineInitializer(imageEngine);
        ii.setOutputDirectory(out.getPath());
        ii.setEncodeFormat("PNG");
        ii.setAutoRenameFileNamePrefix("printed");
        ii.setAutoRenameFileNameExtension("png");
        ii.setStoreFilesLocally(true);
        // With true the import takes the printed files and the pages go after delivery; with false
        // both stay, as the failure test checks.
        ii.setMoveFiles(moveFiles);
        XMLEngine.writeEngineInitializer(imageEngine, ii, dir.getPath());
        PrinterDriverEngineInitializer pi = new PrinterDriverEngineInitializer(name);
        // The same panel class whose dialog the settings test opens through showPropertiesDialog.
        pi.setGUIClassName(PrinterDriverPanel.class.getName());
        pi.setImageDirectoryImportEngineName(imageEngine);
        pi.setShowSystemTrayProgressIcon(false);
        pi.setUseEmailEngine(false);
        pi.setUseFTPEngine(false);
        pi.setUseHTTPEngine(false);
        pi.setUseSOAPEngine(false);
        pi.setUseDatabaseImportEngine(false);
        pi.setUseRemoteStorageEngine(false);
        return pi;
    }

    /**
     * One PNG and a two-page PDF, so a job printing both yields three pages, printed_1.png to
     * printed_3.png, which the first test's counts depend on.
     */
    static File inputs(TemporaryFolder tmp) throws Exception
    {
        File dir = tmp.newFolder("work");
        ImageConvertTest.png(dir, "a.png");
        PdfToolsTest.pdf(dir, "b.pdf", "first page", "second page");
        return dir;
    }

    private void email(File dir) throws Exception
    {
        // Started before its engine settings are written, so EmailEngineTest.settings gets a
        // running server to describe.
        mail.start();
        XMLEngine.writeEngineInitializer("Email Engine", EmailEngineTest.settings("Email Engine", mail), dir.getPath());
    }

    private static void http(File dir, int port) throws Exception
    {
        HyperTextTransferProtocolEngineInitializer hi = new HyperTextTransferProtocolEngineInitializer();
        // The HTTP engine posts to /upload on the port of the server the caller started.
        hi.setURL("http://127.0.0.1:" + port + "/upload");
        XMLEngine.writeEngineInitializer("Hyper Text Transfer Protocol Engine", hi, dir.getPath());
    }

    private static String read(File f) throws IOException
    {
        // Decodes with the platform charset, which is enough for the ASCII status and hook files
        // compared here.
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void printedFilesAreConvertedAndDeliveredEverywhere() throws Exception
    {
        File dir = inputs(tmp);
        // Creates the table in a separate JVM run in dir, the same working folder used by the
        // print job and by the final DatabaseEngine check; a nonzero exit fails with the run's
        // output as the message.
        Jvm r = Jvm.run(dir, "com.brivolor.data.InternalDatabaseEngine", "CREATE TABLE pages (bytes varbinary(1000000), name varchar(255))");
        assertEquals(r.toString(), 0, r.exit);
        // Each page's bytes go to the bytes column and its name to name; the end of the test
        // expects three rows.
        DatabaseImportEngineInitializer di = new DatabaseImportEngineInitializer("Database Import Engine");
        di.setDatabaseTableName("pages");
        di.setDatabaseFileBytesColumn("bytes");
        di.setDatabaseFileNamePrefixColumn("name");
        XMLEngine.writeEngineInitializer("Database Import Engine", di, dir.getPath());
        email(dir);
        File ftpRoot = tmp.newFolder("ftp");
        FtpServer ftp = TransferServers.startFtp(ftpRoot, "user", "secret");
        com.sun.net.httpserver.HttpServer http = TransferServers.startHttp(dir);
        ServerSocket soap = TransferServers.startSoap();
        File store = tmp.newFolder("store");
        // Port 0 lets the server choose; getPort reads the real one back for the client settings.
        StorageWebServiceServer storage = new StorageWebServiceServer(new StorageWebService(store, "user", "secret"), 0);
        try
        {
            // The capture queue is given by the id the service recorded for Capture Queues/Inbox,
            // not by its path.
            RemoteStorageEngineTest.settings(dir, "Remote Storage Engine", storage.getPort(), RemoteStorageEngineTest.id(store, "Capture Queues/Inbox"), "secret");
            FileTransferProtocolEngineTest.settings(dir, "File Transfer Protocol Engine", TransferServers.ftpPort(ftp), "secret", false);
            http(dir, http.getAddress().getPort());
            SOAPEngineInitializer si = new SOAPEngineInitializer("SOAP Engine");
            si.setHost("127.0.0.1:" + soap.getLocalPort());
            si.setWebServicePath("/axis/services/Pages");
            si.setXmlNamespace("urn:pages");
            XMLEngine.writeEngineInitializer("SOAP Engine", si, dir.getPath());
            PrinterDriverEngineInitializer pi = settings(dir, NAME, "Image Directory Import Engine", new File(dir, "out"), true);
            pi.setUseEmailEngine(true);
            pi.setUseFTPEngine(true);
            pi.setUseHTTPEngine(true);
            pi.setUseSOAPEngine(true);
            pi.setUseDatabaseImportEngine(true);
            pi.setUseRemoteStorageEngine(true);
            pi.setInterfaceClass(Hook.class.getName());
            pi.setOutputStatusFile(true);
            XMLEngine.writeEngineInitializer(NAME, pi, dir.getPath());
            // The job reads 42 from status.in.estmp and is expected to write 42.estmp: the page
            // count on the first line, then one output path per line.
            Files.write(new File(dir, "status.in.estmp").toPath(), "42".getBytes());
            // posts and soapRequests are static lists shared across tests, so the checks below
            // count from these baselines.
            int posts = TransferServers.posts.size();
            int soaps = TransferServers.soapRequests.size();

            // Arguments are the engine name and then the printed files, relative to dir, which is
            // the child JVM's working folder.
            r = Jvm.run(dir, PrinterDriverEngine.class.getName(), NAME, "a.png", "b.pdf");
            assertEquals(r.toString(), 0, r.exit);
            File out = new File(dir, "out");
            // With three pages the expected 42.estmp reads "3" followed by these three lines.
            String pages = out + "/printed_1.png\n" + out + "/printed_2.png\n" + out + "/printed_3.png\n";
            assertEquals(r.toString(), "3\n" + pages, read(new File(dir, "42.estmp")));
            assertEquals("output complete.", read(new File(dir, "status.out.estmp")));
            String hook = read(new File(dir, "hook.txt"));
            assertTrue(hook, hook.startsWith("before a.png b.pdf\n") && hook.endsWith("printed printed_1.png printed_2.png printed_3.png\n"));
            // moveFiles: the printed files went with the import, the pages after their delivery.
            assertFalse(new File(dir, "a.png").exists() || new File(dir, "b.pdf").exists() || new File(out, "printed_1.png").exists());

            // One message carries the whole job, and its body has four parts.
            MimeMessage[] got = mail.getReceivedMessages();
            assertEquals(1, got.length);
            assertEquals(4, ((Multipart) got[0].getContent()).getCount());
            // The FTP engine stored the last page under in/ of the FTP root; that copy is the
            // reference bytes for the HTTP and SOAP checks.
            assertTrue(new File(ftpRoot, "in/printed_3.png").length() > 0);
            // HTTP: "before", one post per page, "after", all under one transaction GUID.
            assertEquals(posts + 5, TransferServers.posts.size());
            // Offsets from the baseline: posts+0 is "before", posts+1 to posts+3 are pages 1 to 3,
            // and posts+4 is "after", so posts+3 holds printed_3.png.
            Map<String, String> page = TransferServers.posts.get(posts + 3);
            assertEquals("printed_3.png", page.get("transaction_file_path"));
            // The upload arrives as a String; encoding it as ISO-8859-1 maps each char back to one
            // byte, so it can be compared to the FTP copy byte for byte.
            assertArrayEquals(Files.readAllBytes(new File(ftpRoot, "in/printed_3.png").toPath()), page.get("transaction_file").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
            assertEquals(TransferServers.posts.get(posts).get("transaction_guid"), page.get("transaction_guid"));
            assertEquals("after", TransferServers.posts.get(posts + 4).get("transaction_event"));
            // One SOAP request per page, with no before or after calls, so soaps+2 is the third
            // page.
            assertEquals(soaps + 3, TransferServers.soapRequests.size());
            assertTrue(TransferServers.soapRequests.get(soaps + 2).contains("<fileName>printed_3.png</fileName>"));
            Matcher m = Pattern.compile("<fileBytes>([^<]*)</fileBytes>").matcher(TransferServers.soapRequests.get(soaps + 2));
            assertTrue(m.find());
            // The MIME decoder accepts line breaks inside the base64 text of the request.
            assertArrayEquals(Files.readAllBytes(new File(ftpRoot, "in/printed_3.png").toPath()), Base64.getMimeDecoder().decode(m.group(1)));
            // Remote storage: the pages, in one new folder of the capture queue.
            File[] queued = new File(store, "Capture Queues/Inbox").listFiles();
            assertEquals(1, queued.length);
            // The TreeSet sorts the names so the check does not depend on listing order.
            assertEquals("[printed_1.png, printed_2.png, printed_3.png]", new java.util.TreeSet<String>(java.util.Arrays.asList(queued[0].list())).toString());
        }
        finally
        {
            // Closed in finally so a failed assertion does not leave the local servers bound.
            storage.close();
            ftp.stop();
            http.stop(0);
            soap.close();
        }
        // The database is read in-process from the same dir, then the XML directory is reset for
        // later tests.
        XMLEngine.setXMLDirectory(dir.getPath());
        DatabaseEngine de = new DatabaseEngine("Database Engine");
        try
        {
            // One row per page: three rows.
            assertEquals(3, de.execute("select name from pages").length);
        }
        finally
        {
            de.shutDown();
            XMLEngine.setXMLDirectory(null);
        }
    }

    @Test
    public void aDeliveryWhoseServerIsDownStopsTheJobAfterTheEarlierOnes() throws Exception
    {
        File dir = inputs(tmp);
        email(dir);
        // FTP points at a free port with nothing listening, so its upload fails.
        FileTransferProtocolEngineTest.settings(dir, "File Transfer Protocol Engine", TransferServers.freePort(), "secret", false);
        com.sun.net.httpserver.HttpServer http = TransferServers.startHttp(dir);
        try
        {
            http(dir, http.getAddress().getPort());
            PrinterDriverEngineInitializer pi = settings(dir, NAME, "Image Directory Import Engine", new File(dir, "out"), false);
            pi.setUseEmailEngine(true);
            pi.setUseFTPEngine(true);
            pi.setUseHTTPEngine(true);
            XMLEngine.writeEngineInitializer(NAME, pi, dir.getPath());
            int posts = TransferServers.posts.size();

            Jvm r = Jvm.run(dir, PrinterDriverEngine.class.getName(), NAME, "a.png");
            // The job's message is found in the combined output and error streams of the child
            // JVM.
            assertTrue(r.toString(), (r.out + r.err).contains("An error occurred while trying to upload the printed files using FTP"));
            // Email, which runs before FTP, still delivered its message.
            assertEquals(1, mail.getReceivedMessages().length);
            // No new posts: HTTP, though switched on, never ran after the FTP failure.
            assertEquals(posts, TransferServers.posts.size());
            // Kept: the printed file (no moveFiles) and its page (stored locally).
            assertTrue(new File(dir, "a.png").exists() && new File(dir, "out/printed_1.png").exists());
        }
        finally
        {
            http.stop(0);
        }
    }

    @Test
    public void settingsScreenShowsTheVisibleTabsCancelKeepsAndOkSavesForTheNextRun() throws Exception
    {
        File dir = inputs(tmp);
        PrinterDriverEngineInitializer pi = settings(dir, NAME, "Image Directory Import Engine", new File(dir, "out"), false);
        // The FTP tab is hidden, so its title is absent from the list expected after OK.
        pi.setFTPEngineTabVisible(false);
        pi.setShowGUI(true);
        XMLEngine.writeEngineInitializer(NAME, pi, dir.getPath());
        // Snapshot used to prove that Cancel leaves the file byte for byte unchanged.
        String saved = read(new File(dir, NAME + ".xml"));
        XMLEngine.setXMLDirectory(dir.getPath());
        // The license is granted only around construction and removed even if the constructor
        // throws.
        LicenseEngine.addAutoLicense(NAME);
        final PrinterDriverEngine e;
        try
        {
            e = new PrinterDriverEngine(NAME);
        }
        finally
        {
            LicenseEngine.removeAutoLicense(NAME);
        }
        try
        {
            // Cancel discards the Email tick and the folder change: the driver's file is unchanged
            // and no Email Engine settings file is created.
            edit(e, dir, "CANCEL");
            assertEquals(saved, read(new File(dir, NAME + ".xml")));
            assertFalse(new File(dir, "Email Engine.xml").exists());

            // OK keeps the tick and the new folder for the next run and returns the visible tab
            // titles.
            assertEquals("[Image, Engines, Email, HTTP, Database, SOAP, Storage, About]", edit(e, dir, "OK"));
            PrinterDriverEngineInitializer now = (PrinterDriverEngineInitializer) XMLEngine.getEngineInitializerFromXML(NAME);
            assertTrue(now.getUseEmailEngine() && !now.getUseFTPEngine());
            // After OK a SOAP Engine settings file also exists and reads back as a
            // SOAPEngineInitializer.
            assertTrue(XMLEngine.getEngineInitializerFromXML("SOAP Engine") instanceof SOAPEngineInitializer);
        }
        finally
        {
            e.shutDown();
            XMLEngine.setXMLDirectory(null);
        }
        // ShowGUI is on: the screen before the print shows the saved folder, and OK prints there.
        Jvm r = Jvm.run(dir, new String[0], Dialogs.class.getName(), "OK", "", PrinterDriverEngine.class.getName(), NAME, "a.png");
        assertTrue(r.toString(), r.out.contains(new File(dir, "pages").getPath()) && new File(dir, "pages/printed_1.png").exists());
    }

    /**
     * Opens the settings, ticks Email on the Engines tab, points the Image tab at dir/pages and
     * presses the button; returns the tab titles.
     */
    private static String edit(final PrinterDriverEngine e, final File dir, final String button) throws Exception
    {
        // The dialog opens on its own thread so this one can find and drive it while it is
        // showing.
        Thread t = new Thread(() -> {
            try
            {
                e.showPropertiesDialog();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        });
        t.start();
        // Waits for a window with this title to appear.
        final JDialog d = Dialogs.waitFor("ES Printer Driver Settings");
        final List<String> tabs = new ArrayList<String>();
        // Swing components are read and changed only on the event dispatch thread; invokeAndWait
        // holds this thread until that is done.
        SwingUtilities.invokeAndWait(() -> {
            JTabbedPane tp = Dialogs.find(d, JTabbedPane.class, null);
            for (int i = 0; i < tp.getTabCount(); i++) tabs.add(tp.getTitleAt(i));
            Dialogs.find(d, JCheckBox.class, "Email Engine").setSelected(true);
            // The output folder field is found by its current text, the out folder the settings
            // helper wrote.
            Dialogs.find(d, JTextField.class, new File(dir, "out").getPath()).setText(new File(dir, "pages").getPath());
            Dialogs.find(d, JButton.class, button).doClick();
        });
        // Bounded wait of ten seconds for the dialog thread to finish after the button press.
        t.join(10000);
        // Disposed, not only hidden, so that the -settings start ends.
        assertFalse(d.isDisplayable());
        return tabs.toString();
    }
}
