package com.brivolor.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivolor.testutil.Dialogs;
import com.brivolor.testutil.Jvm;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The imaging-server-settings job under Xvfb: ImagingServerSettingsPanel's main, run from the
 * bin folder of a server layout, shows the port of ../conf/server.xml and the login of
 * ../engines/*.xml, and OK writes what is typed back into those files.
 */
public class ImagingServerSettingsPanelTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the tool as a user would, typing new values into its dialog and pressing OK. */
    private static Jvm user(File bin) throws Exception
    {
        // Runs with bin as the working directory, so the tool's ../conf and ../engines resolve to
        // the temporary root. Each pair in the typing string maps a value the dialog shows to the
        // one typed over it: 8080 becomes 9090, imagingadmin becomes archivist and old becomes
        // new, as the first test's assertions expect.
        return Jvm.run(bin, new String[0], Dialogs.class.getName(), "OK", "8080=9090,imagingadmin=archivist,old=new", ImagingServerSettingsPanel.class.getName());
    }

    private static void write(File f, String s) throws Exception
    {
        // Creates conf or engines first, since Files.write does not make missing parent folders.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes());
    }

    private static String read(File f) throws Exception
    {
        // Decodes with the same default charset that write used to encode, so the ASCII XML
        // compares exactly.
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void theDialogShowsTheServerSettingsAndOkWritesWhatIsTyped() throws Exception
    {
        File root = tmp.getRoot();
        write(new File(root, "conf/server.xml"), "<Server port=\"8005\">\n <Connector port=\"8080\" protocol=\"HTTP/1.1\"/>\n</Server>\n");
        write(new File(root, "engines/Storage Engine.xml"), "<java>\n <systemAdminLoginId>imagingadmin</systemAdminLoginId>\n <systemAdminPassword>old</systemAdminPassword>\n</java>\n");
        String other = "<java>\n <loginId>imagingadmin</loginId>\n</java>\n";
        write(new File(root, "engines/Other Engine.xml"), other);
        File bin = tmp.newFolder("bin");

        Jvm r = user(bin);
        // The dialog's title and labels, with their current values, reach standard output. That is
        // how the test sees that the old port, login and password were shown before OK.
        assertTrue(r.toString(), r.out.contains("ES Imaging Server Configuration: Port 8080 System Administrator Login Id: imagingadmin System Administrator Password: old"));
        // Only the Connector port changes; the Server element's port 8005 stays, even though it is
        // also a port attribute.
        assertEquals("<Server port=\"8005\">\n <Connector port=\"9090\" protocol=\"HTTP/1.1\"/>\n</Server>\n", read(new File(root, "conf/server.xml")));
        assertEquals("<java>\n <systemAdminLoginId>archivist</systemAdminLoginId>\n <systemAdminPassword>new</systemAdminPassword>\n</java>\n", read(new File(root, "engines/Storage Engine.xml")));
        // This file holds imagingadmin only inside loginId, not systemAdminLoginId, so it must
        // stay byte for byte the same.
        assertEquals(other, read(new File(root, "engines/Other Engine.xml")));
    }

    @Test
    public void theBinFolderGivenFromElsewhereIsUsedAndAnAmpersandStaysValidXml() throws Exception
    {
        File root = tmp.getRoot();
        write(new File(root, "conf/server.xml"), "<Server port=\"8005\">\n <Connector port=\"8080\" protocol=\"HTTP/1.1\"/>\n</Server>\n");
        write(new File(root, "engines/Storage Engine.xml"), "<java>\n <systemAdminLoginId>imagingadmin</systemAdminLoginId>\n <systemAdminPassword>old</systemAdminPassword>\n</java>\n");
        File bin = tmp.newFolder("bin");
        File elsewhere = tmp.newFolder("other", "place");

        // The tool is started from an unrelated folder and given the bin path as its argument, so
        // the layout must be found from that argument rather than from the working directory.
        Jvm r = Jvm.run(elsewhere, new String[0], Dialogs.class.getName(), "OK", "old=a&b", ImagingServerSettingsPanel.class.getName(), bin.getPath());
        // The typed ampersand is stored as &amp;, so the engine file stays well-formed XML.
        assertEquals(r.toString(), "<java>\n <systemAdminLoginId>imagingadmin</systemAdminLoginId>\n <systemAdminPassword>a&amp;b</systemAdminPassword>\n</java>\n", read(new File(root, "engines/Storage Engine.xml")));
        r = Jvm.run(elsewhere, new String[0], Dialogs.class.getName(), "CANCEL", "", ImagingServerSettingsPanel.class.getName(), bin.getPath());
        // Cancelling with nothing typed only shows the current values. The password reads back as
        // a&b, unescaped, and the trailing space in the expected text marks where the value ends.
        assertTrue(r.toString(), r.out.contains("System Administrator Password: a&b "));
    }

    @Test
    public void withoutTheServerFilesItShowsTheErrorAndWritesNothing() throws Exception
    {
        File bin = tmp.newFolder("bin");
        Jvm r = user(bin);
        assertTrue(r.toString(), r.out.contains("ES Imaging Server Settings Error: EXCEPTION TYPE: java.io.FileNotFoundException"));
        // Only the bin folder is in the root afterwards, so a failed read creates neither conf nor
        // engines.
        assertEquals(1, tmp.getRoot().list().length);
    }

    @Test
    public void theErrorShowsEachOfItsLines() throws Exception
    {
        // Started from the project folder, where ../conf/server.xml is missing.
        new Thread(() -> ImagingServerSettingsPanel.main(new String[0])).start();
        // main runs in this JVM, so the test waits for the error dialog by its title instead of
        // reading another process's output.
        JDialog d = Dialogs.waitFor("ES Imaging Server Settings Error");
        JTextArea error = Dialogs.find(d, JTextArea.class, null);
        // Disposed on the event thread with invokeAndWait, so the dialog is gone before the
        // assertion runs; the text area found above stays readable after disposal.
        SwingUtilities.invokeAndWait(d::dispose);
        // More than two lines shows that the exception's details are laid out over several lines
        // rather than joined into one.
        assertTrue(error.getText(), error.getLineCount() > 2);
    }
}
