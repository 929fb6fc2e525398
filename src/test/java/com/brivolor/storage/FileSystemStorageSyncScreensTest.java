/*
 * Drives the sync engine's Swing settings dialog and its tray menu actions inside this JVM. start
 * builds the engine and stop tears it down. The dialog runs on a separate thread, and t.join waits
 * for it to return after OK. The test finds dialogs by title through Dialogs.waitFor and clicks
 * their components on the event thread through SwingUtilities. Results are checked by reading back
 * saved settings and, in the first test, by a -process run in a child JVM once the in-process
 * engine is shut down. Menu actions go straight to actionPerformed with menu items built here.
 */
package com.brivolor.storage;

import static com.brivolor.storage.FileSystemStorageSyncEngineTest.NAME;
import static com.brivolor.storage.FileSystemStorageSyncEngineTest.item;
import static com.brivolor.storage.FileSystemStorageSyncEngineTest.read;
import static com.brivolor.storage.FileSystemStorageSyncEngineTest.settings;
import static com.brivolor.storage.FileSystemStorageSyncEngineTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivolor.engine.XMLEngine;
import com.brivolor.io.ResourceReader;
import com.brivolor.security.LicenseEngine;
import com.brivolor.testutil.Dialogs;
import com.brivolor.testutil.Jvm;
import com.brivolor.webservice.storage.StorageWebService;
import com.brivolor.webservice.storage.StorageWebServiceServer;

import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sync engine's screens under Xvfb: the settings dialog ("-settings") and the tray menu's
 * actions (Xvfb has no tray, so the engine runs without an icon and the actions are sent as the
 * menu sends them).
 */
public class FileSystemStorageSyncScreensTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept in a field so stop can shut down whatever the test started.
     */
    private FileSystemStorageSyncEngine engine;

    private FileSystemStorageSyncEngine start(File dir) throws Exception
    {
        // The engine runs in this JVM, so XMLEngine must be pointed at the settings folder; the
        // auto license lasts only through construction.
        XMLEngine.setXMLDirectory(dir.getPath());
        LicenseEngine.addAutoLicense(NAME);
        try
        {
            engine = new FileSystemStorageSyncEngine(NAME);
        }
        finally
        {
            LicenseEngine.removeAutoLicense(NAME);
        }
        return engine;
    }

    @After
    public void stop() throws Exception
    {
        // Skips shutDown for an engine that is no longer available, as after the tray test's
        // Shutdown action.
        if (engine != null && engine.isAvailable())
        {
            engine.shutDown();
        }
        XMLEngine.setXMLDirectory(null);
    }

    @Test
    public void settingsDialogEditsTheItemsAndOkSavesThemForTheNextRun() throws Exception
    {
        File dir = tmp.newFolder("settings");
        File a = new File(dir, "a");
        File b = new File(dir, "b");
        write(new File(a, "mine.txt"), "mine");
        write(new File(b, "theirs.txt"), "theirs");
        settings(dir, item(a, b, "push"), item(new File(dir, "x"), new File(dir, "y"), "push"));
        final FileSystemStorageSyncEngine e = start(dir);
        // Opened on its own thread so the test can click the dialog from outside it.
        Thread t = new Thread(() -> {
            try { e.showPropertiesDialog(); } catch (Exception ex) { ex.printStackTrace(); }
        });
        t.start();
        final JDialog d = Dialogs.waitFor("ES File System Settings");
        // All clicks run in one invokeAndWait on the event thread, so each step sees the list as
        // the step before left it.
        SwingUtilities.invokeAndWait(() -> {
            JList list = Dialogs.find(d, JList.class, null);
            assertEquals(2, list.getModel().getSize());
            list.setSelectedIndex(0);
            // Copying the first item makes a third entry at index 2, which the next line selects.
            Dialogs.find(d, AbstractButton.class, "Copy").doClick();
            list.setSelectedIndex(2);
            // In Synchronize mode the relabelled box edits the synchronize setting, not Push New.
            ((JComboBox) Dialogs.find(d, JComboBox.class, null)).setSelectedItem("Synchronize");
            // Toggles the synchronize setting on the copy while it is in Synchronize mode.
            Dialogs.find(d, AbstractButton.class, "Synchronize Using Local").doClick();
            ((JComboBox) Dialogs.find(d, JComboBox.class, null)).setSelectedItem("Pull");
            list.setSelectedIndex(1);
            // Removes the x/y item, leaving the original and its copy.
            Dialogs.find(d, AbstractButton.class, "Remove").doClick();
            Dialogs.find(d, AbstractButton.class, "Add New").doClick();
            assertEquals(3, list.getModel().getSize());
            // Add New makes three entries; this Remove takes one away again, so two are saved:
            // Push then Pull.
            Dialogs.find(d, AbstractButton.class, "Remove").doClick();
            Dialogs.find(d, AbstractButton.class, "OK").doClick();
        });
        // Waits up to ten seconds for showPropertiesDialog to return after OK.
        t.join(10000);

        FileSystemStorageSyncEngineInitializer saved = (FileSystemStorageSyncEngineInitializer) XMLEngine.getEngineInitializerFromXMLFile(new File(dir, NAME + ".xml").getPath());
        FileSystemStorageSyncSourceItem[] items = saved.getSyncItems();
        assertEquals(2, items.length);
        // Modes come back capitalized, "Push" and "Pull", though the items were written as "push".
        assertEquals("Push", items[0].getMode());
        assertEquals("Pull", items[1].getMode());
        assertEquals(b.getPath(), items[1].getRemoteFolder());
        assertFalse(items[1].getSynchronizeUsingLocal());
        assertEquals(items[0].getPushNew(), items[1].getPushNew());

        // The next run pushes with the first item and pulls with the copy.
        engine.shutDown();
        Jvm r = Jvm.run(dir, FileSystemStorageSyncEngineTest.MAIN, NAME, "-process");
        assertEquals(r.toString(), 0, r.exit);
        assertEquals("mine", read(new File(b, "mine.txt")));
        // The first item pushes mine.txt into b, and the copy, now in pull mode, brings theirs.txt
        // into a.
        assertEquals("theirs", read(new File(a, "theirs.txt")));
    }

    @Test
    public void trayMenuActionsWithoutATray() throws Exception
    {
        File dir = tmp.newFolder("tray");
        File a = new File(dir, "a");
        File b = new File(dir, "b");
        write(new File(a, "one.txt"), "one");
        settings(dir, item(a, b, "push"));
        FileSystemStorageSyncEngine e = start(dir);

        // The tray icons (file sync and ES Encrypt, printer driver) load as the engines load them.
        for (String icon : new String[] { "/images/storage.png", "/images/printer.png" })
        {
            // Reads each icon through ResourceReader and decodes it with ImageIO; a non-null image
            // shows the bytes form a readable image.
            assertNotNull(icon, ImageIO.read(new ByteArrayInputStream(new ResourceReader(icon).getBytes())));
        }

        // Sync Now runs a pass.
        e.actionPerformed(new ActionEvent(new MenuItem("Sync Now"), 0, "sync now"));
        // Sync Now runs its pass apart from the caller, so the test waits for the pushed file.
        assertTrue(FileSystemMonitorEngineTest.appears(new File(b, "one.txt")));

        // Pause and Resume flip the engine and the menu item.
        MenuItem pause = new MenuItem("Pause");
        e.actionPerformed(new ActionEvent(pause, 0, "pause"));
        // Pause takes effect apart from the caller, so this polls for up to five seconds.
        for (int i = 0; i < 50 && !e.isPaused(); i++) Thread.sleep(100);
        assertTrue(e.isPaused());
        assertEquals("Resume", pause.getLabel());
        // An AWT MenuItem with no action command set reports its label, so this sends "Resume",
        // just as the relabelled menu item would.
        e.actionPerformed(new ActionEvent(pause, 0, pause.getActionCommand()));
        for (int i = 0; i < 50 && e.isPaused(); i++) Thread.sleep(100);
        assertFalse(e.isPaused());
        assertEquals("Pause", pause.getLabel());

        // Settings opens the settings dialog (cancelled here).
        try (Dialogs dialogs = new Dialogs("CANCEL"))
        {
            e.actionPerformed(new ActionEvent(new MenuItem("Settings"), 0, "settings"));
            assertTrue(dialogs.seen().toString(), dialogs.seen().toString().contains("ES File System Settings"));
        }

        // Shutdown ends the engine.
        e.actionPerformed(new ActionEvent(new MenuItem("Shutdown"), 0, "shutdown"));
        // Shutdown also completes apart from the caller; this waits up to five seconds for the
        // engine to become unavailable.
        for (int i = 0; i < 50 && e.isAvailable(); i++) Thread.sleep(100);
        assertFalse(e.isAvailable());
    }

    @Test
    public void remoteStorageSettingsFromTheSettingsKeepTheChoiceInAFileWrittenByHand() throws Exception
    {
        File dir = tmp.newFolder("remote");
        File store = tmp.newFolder("store");
        // A storage server on a free port, backed by the store folder.
        StorageWebServiceServer server = new StorageWebServiceServer(new StorageWebService(store, "user", "secret"), 0);
        try
        {
            // As the README's example: no engine name in the file.
            File remote = write(new File(dir, "Remote Storage Engine.xml"), "<java class=\"java.beans.XMLDecoder\"><object class=\"com.brivolor.storage.RemoteStorageEngineInitializer\">"
                + "<void property=\"host\"><string>127.0.0.1:" + server.getPort() + "</string></void><void property=\"loginId\"><string>user</string></void>"
                + "<void property=\"password\"><string>secret</string></void></object></java>");
            // "Sync" is wrapped in a File only to fill the remote folder field.
            FileSystemStorageSyncSourceItem i = item(new File(dir, "Docs"), new File("Sync"), "push");
            // Points the item at the hand-written remote settings file.
            i.setRemoteStorageEngineName(remote.getPath());
            settings(dir, i);
            final FileSystemStorageSyncEngine e = start(dir);
            Thread t = new Thread(() -> {
                try { e.showPropertiesDialog(); } catch (Exception ex) { ex.printStackTrace(); }
            });
            t.start();
            final JDialog d = Dialogs.waitFor("ES File System Settings");
            // Selects the item so the storage engine settings button acts on it.
            SwingUtilities.invokeAndWait(() -> Dialogs.find(d, JList.class, null).setSelectedIndex(0));
            // Uses invokeLater because the click opens a modal chooser, which would hold an
            // invokeAndWait until the chooser closed.
            SwingUtilities.invokeLater(() -> Dialogs.all(d, AbstractButton.class).stream().filter(b -> b.getActionCommand().equals("storageEngineSettings")).findFirst().get().doClick());
            final JDialog chooser = Dialogs.waitFor("Choose");
            // Approves the chooser's current selection without picking another file.
            SwingUtilities.invokeLater(() -> Dialogs.find(chooser, JFileChooser.class, null).approveSelection());
            final JDialog r = Dialogs.waitFor("ES Remote Storage Engine Settings");
            List<JComboBox> lists = Dialogs.all(r, JComboBox.class);
            // The second combo box fills from the server, so this waits up to ten seconds for at
            // least two entries.
            for (int n = 0; n < 100 && lists.get(1).getItemCount() < 2; n++) Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> lists.get(1).setSelectedIndex(1));
            // invokeLater again, since OK may keep the event thread busy while the remote settings
            // are saved.
            SwingUtilities.invokeLater(() -> Dialogs.find(r, AbstractButton.class, "OK").doClick());
            // Waits up to ten seconds for the remote settings dialog to close before confirming
            // the outer dialog.
            for (int n = 0; n < 100 && r.isShowing(); n++) Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> Dialogs.find(d, AbstractButton.class, "OK").doClick());
            t.join(10000);

            RemoteStorageEngineInitializer saved = (RemoteStorageEngineInitializer) XMLEngine.getEngineInitializerFromXMLFile(remote.getPath());
            // The chosen folder type must be written back into the hand-written file, matching the
            // id the remote test derives from the store for "Unknown".
            assertEquals(RemoteStorageEngineTest.id(store, "Unknown"), saved.getFolderType());
        }
        finally
        {
            server.close();
        }
    }
}
