/*
 * Opens the remote storage settings dialog through an import by an engine whose settings say
 * ShowGUI, on a thread of its own, while this thread drives the dialog with Dialogs. The engine
 * talks to a local StorageWebServiceServer. Refresh must pick up a capture queue created after the
 * screen opened, and OK must send the import to the queue chosen and write the choice, with the
 * password in stored form, back to the settings file. A second test runs the panel's own main in a
 * separate JVM and expects it to end after OK.
 */
package com.brivolor.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivolor.data.MD5SumUtility;
import com.brivolor.data.StringValue;
import com.brivolor.engine.XMLEngine;
import com.brivolor.security.EncryptionUtility;
import com.brivolor.testutil.Dialogs;
import com.brivolor.testutil.Jvm;
import com.brivolor.webservice.storage.StorageWebService;
import com.brivolor.webservice.storage.StorageWebServiceServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The remote-storage-settings screen under Xvfb, as the engine shows it before an import when its
 * settings file says ShowGUI: it opens with the file's values, Refresh fills the capture queue and
 * folder type lists from the storage web service stand-in, and OK hands back what was chosen.
 */
public class RemoteStorageEnginePanelTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void refreshFillsTheListsAndOkHandsBackTheChoice() throws Exception
    {
        File store = tmp.newFolder("store");
        File dir = tmp.newFolder("work");
        StorageWebServiceServer server = new StorageWebServiceServer(new StorageWebService(store, "user", "secret"), 0);
        String name = RemoteStorageEngineTest.NAME;
        // No capture queue is set, so it must come from the choice made in the dialog.
        File xml = RemoteStorageEngineTest.settings(dir, name, server.getPort(), null, "secret");
        // Reread from the file so ShowGUI and the panel class can be added and the settings
        // written again under the same name.
        RemoteStorageEngineInitializer ei = (RemoteStorageEngineInitializer) XMLEngine.getEngineInitializerFromXMLFile(xml.getPath());
        ei.setShowGUI(true);
        ei.setGUIClassName(RemoteStorageEnginePanel.class.getName());
        XMLEngine.writeEngineInitializer(name, ei, dir.getPath());
        XMLEngine.setXMLDirectory(dir.getPath());
        File a = new File(dir, "a.txt");
        Files.write(a.toPath(), "a".getBytes());
        final RemoteStorageEngine e = new RemoteStorageEngine(name);
        final Exception[] failed = new Exception[1];
        // importFiles shows the dialog and waits on it, so it runs off this thread; any exception
        // is kept in failed and checked after the join.
        Thread t = new Thread(() -> {
            try { e.importFiles(new String[] { a.getPath() }); } catch (Exception ex) { failed[0] = ex; }
        });
        try
        {
            t.start();
            JDialog d = Dialogs.waitFor(name);
            // Fields by position: index 0 holds the host:port and index 2 the login id.
            List<JTextField> fields = Dialogs.all(d, JTextField.class);
            assertEquals("127.0.0.1:" + server.getPort(), fields.get(0).getText());
            assertEquals("user", fields.get(2).getText());
            List<JComboBox> lists = Dialogs.all(d, JComboBox.class);
            // Polls up to 100 times at 100 ms, about ten seconds, until the folder type list has
            // two entries, i.e. the first load from the service is done.
            for (int i = 0; i < 100 && lists.get(1).getItemCount() < 2; i++) Thread.sleep(100);
            // A queue made on the service after the screen opened shows after Refresh.
            new File(store, "Capture Queues/Scans").mkdirs();
            SwingUtilities.invokeAndWait(() -> Dialogs.find(d, JButton.class, "Refresh").doClick());
            SwingUtilities.invokeAndWait(() -> {
                assertEquals("[Inbox, Scans]", items(lists.get(0)));
                assertEquals("[Document, Unknown]", items(lists.get(1)));
                // Index 1 of the queues is Scans and index 0 of the types is Document, matching
                // the lists checked above.
                lists.get(0).setSelectedIndex(1);
                lists.get(1).setSelectedIndex(0);
                Dialogs.find(d, JButton.class, "OK").doClick();
            });
            // Up to 30 seconds for the import to finish after OK.
            t.join(30000);
            assertEquals(null, failed[0]);

            // The import went to the queue chosen, and the settings keep the choice and the password
            // as the engine stores it.
            assertEquals(1, new File(store, "Capture Queues/Scans").listFiles().length);
            RemoteStorageEngineInitializer saved = (RemoteStorageEngineInitializer) XMLEngine.getEngineInitializerFromXMLFile(xml.getPath());
            // The chosen queue and folder type are saved as the ids the service recorded, looked
            // up through RemoteStorageEngineTest.id.
            assertEquals(RemoteStorageEngineTest.id(store, "Capture Queues/Scans"), saved.getCaptureQueue());
            assertEquals(RemoteStorageEngineTest.id(store, "Document"), saved.getFolderType());
            // The saved password decrypts with the engine's encryptionPassword to the MD5 sum of
            // the plain one.
            assertEquals(MD5SumUtility.getSum("secret".getBytes()), EncryptionUtility.decryptString(saved.getPassword(), RemoteStorageEngine.encryptionPassword));
        }
        finally
        {
            e.shutDown();
            server.close();
            XMLEngine.setXMLDirectory(null);
        }
    }

    @Test
    public void settingsStartedFromItsMainEndAfterOk() throws Exception
    {
        // Dialogs presses OK on the panel's main; the run must exit with 0 and print the settings
        // title.
        Jvm r = Jvm.run(tmp.getRoot(), new String[0], Dialogs.class.getName(), "OK", "", RemoteStorageEnginePanel.class.getName());
        assertTrue(r.toString(), r.exit == 0 && r.out.contains("ES Remote Storage Engine Settings"));
    }

    /**
     * Lists the combo box's entries by their StringValue values, e.g. "[Inbox, Scans]".
     */
    private static String items(JComboBox box)
    {
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < box.getItemCount(); i++)
        {
            l.add(((StringValue) box.getItemAt(i)).getValue());
        }
        return l.toString();
    }
}
