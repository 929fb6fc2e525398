/*
 * Exercises the folder-to-folder sync engine through its main in child JVMs. One-pass -process
 * runs cover push, pull and synchronize; a run without -process keeps looping; a -monitor run
 * reads the notice files that service mode writes. The remote and screens tests share the static
 * helpers item, settings, write and read and the two constants through static imports. Because
 * settings rewrites the whole settings file each time, each stage of a test replaces the items of
 * the stage before. TrayWatch is a separate main, started in its own JVM, that reports what the
 * engine's tray icon shows.
 */
package com.brivolor.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivolor.engine.XMLEngine;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.testutil.Jvm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file-sync jobs between two local folders (sync items without a remote storage engine),
 * through the engine's main as a user starts it, with "File System Storage Sync Engine.xml" in
 * the working folder.
 */
public class FileSystemStorageSyncEngineTest
{
    /**
     * The engine name, also the base name of the settings file in the working folder.
     */
    static final String NAME = "File System Storage Sync Engine";
    /**
     * The class the child JVMs run.
     */
    static final String MAIN = "com.brivolor.storage.FileSystemStorageSyncEngine";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A folder-to-folder sync item. */
    static FileSystemStorageSyncSourceItem item(File local, File other, String mode)
    {
        // The local folder goes in as the file path and the other folder as the remote folder;
        // with no remote storage engine name set, the remote folder is just another local path.
        FileSystemStorageSyncSourceItem i = new FileSystemStorageSyncSourceItem();
        i.setFilePath(local.getPath());
        i.setRemoteFolder(other.getPath());
        i.setMode(mode);
        return i;
    }

    /** Writes the settings (no update check: nothing leaves this machine). */
    static FileSystemStorageSyncEngineInitializer settings(File dir, FileSystemStorageSyncSourceItem... items) throws Exception
    {
        FileSystemStorageSyncEngineInitializer ei = new FileSystemStorageSyncEngineInitializer(NAME);
        ei.setCheckForUpdates(false);
        // The items are stored as given; a call with no items writes settings with an empty list,
        // as the tray test does.
        ei.setSyncItems(items);
        XMLEngine.writeEngineInitializer(NAME, ei, dir.getPath());
        return ei;
    }

    static File write(File f, String text) throws Exception
    {
        // Creates parent folders so nested names such as "sub/two.txt" can be written in one step.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    static String read(File f) throws Exception
    {
        // Decodes with the default charset, matching the getBytes in write.
        return new String(Files.readAllBytes(f.toPath()));
    }

    private Jvm process(File dir) throws Exception
    {
        // -process makes the engine do one pass and exit; asserting exit 0 here stops a test at
        // the first failing stage.
        Jvm r = Jvm.run(dir, MAIN, NAME, "-process");
        assertEquals(r.toString(), 0, r.exit);
        return r;
    }

    @Test
    public void processPushesPullsAndSynchronizesFolders() throws Exception
    {
        File dir = tmp.newFolder("work");
        File a = new File(dir, "a");
        File b = new File(dir, "b");
        write(new File(a, "one.txt"), "one");
        write(new File(a, "sub/two.txt"), "two");
        // Written so the next assertions can show it is not copied.
        write(new File(a, "Thumbs.db"), "ignored");
        b.mkdirs();
        File missing = new File(dir, "missing");

        // Push, with a second item whose folder does not exist: that one is skipped.
        settings(dir, item(missing, new File(dir, "c"), "push"), item(a, b, "push"));
        process(dir);
        assertEquals("one", read(new File(b, "one.txt")));
        assertEquals("two", read(new File(b, "sub/two.txt")));
        assertFalse(new File(b, "Thumbs.db").exists());
        // The skipped item creates neither its folder nor its target.
        assertFalse(missing.exists() || new File(dir, "c").exists());

        // A changed file goes across again.
        write(new File(a, "one.txt"), "one changed");
        // Moves the time stamp five seconds ahead so the source is clearly newer than the copy in
        // b.
        new File(a, "one.txt").setLastModified(System.currentTimeMillis() + 5000);
        process(dir);
        assertEquals("one changed", read(new File(b, "one.txt")));

        // Pull brings new and changed files back.
        write(new File(b, "new/three.txt"), "three");
        write(new File(b, "sub/two.txt"), "two remote");
        new File(b, "sub/two.txt").setLastModified(System.currentTimeMillis() + 5000);
        // Same pair of folders, now in pull mode, so changes made in b flow back into a.
        settings(dir, item(a, b, "pull"));
        process(dir);
        assertEquals("three", read(new File(a, "new/three.txt")));
        assertEquals("two remote", read(new File(a, "sub/two.txt")));

        // Synchronize (using the local folder): the other folder becomes its mirror, and the
        // saved item still names the other folder.
        write(new File(a, "four.txt"), "four");
        write(new File(b, "only-there.txt"), "gone");
        settings(dir, item(a, b, "synchronize"));
        process(dir);
        assertEquals("four", read(new File(b, "four.txt")));
        // A file only in b is deleted, since b is made to match a.
        assertFalse(new File(b, "only-there.txt").exists());
        FileSystemStorageSyncEngineInitializer saved = (FileSystemStorageSyncEngineInitializer) XMLEngine.getEngineInitializerFromXMLFile(new File(dir, NAME + ".xml").getPath());
        assertEquals(b.getPath(), saved.getSyncItems()[0].getRemoteFolder());
        // A last-run time above zero shows the pass saved its run back into the settings file.
        assertTrue(saved.getSyncItems()[0].getLastRun() > 0);
    }

    @Test
    public void withoutProcessItKeepsSyncingEverySleepTime() throws Exception
    {
        File dir = tmp.newFolder("loop");
        File a = new File(dir, "a");
        File b = new File(dir, "b");
        write(new File(a, "one.txt"), "one");
        FileSystemStorageSyncEngineInitializer ei = settings(dir, item(a, b, "push"));
        ei.setSleepTime(500);
        // The sleep time is set on the returned initializer and the settings are written again.
        XMLEngine.writeEngineInitializer(NAME, ei, dir.getPath());
        // A "-process" run first leaves no one-pass setting behind.
        process(dir);
        // Deletes the copy made by the -process pass, so its return proves the looping run did a
        // pass of its own.
        assertTrue(new File(b, "one.txt").delete());

        // Without -process the child keeps running, with its output in out.txt.
        Process p = Jvm.start(dir, new String[] { "-Djava.awt.headless=true" }, new File(dir, "out.txt"), MAIN, NAME);
        try
        {
            assertTrue(FileSystemMonitorEngineTest.appears(new File(b, "one.txt")));
            write(new File(a, "later.txt"), "later");
            // A file written while the child runs must also arrive, which takes a later pass.
            assertTrue(FileSystemMonitorEngineTest.appears(new File(b, "later.txt")));
            assertTrue(p.isAlive());
        }
        finally
        {
            // Kills the child and waits up to ten seconds for it to end before the temporary
            // folder is removed.
            p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void monitorShowsTheNoticesOfServiceMode() throws Exception
    {
        File dir = tmp.newFolder("service");
        File a = new File(dir, "a");
        write(new File(a, "one.txt"), "one");
        FileSystemStorageSyncEngineInitializer ei = settings(dir, item(a, new File(dir, "b"), "push"));
        // With service mode on, the pass leaves notice files ending in "_monitor.estmp" in the
        // working folder, as the next assertions check.
        ei.setServiceMode(true);
        XMLEngine.writeEngineInitializer(NAME, ei, dir.getPath());
        process(dir);
        File[] notices = dir.listFiles((d, n) -> n.endsWith("_monitor.estmp"));
        assertTrue(notices.length > 0);
        StringBuilder all = new StringBuilder();
        for (File n : notices)
        {
            all.append(read(n));
        }
        // One of the notices must record the copy of one.txt.
        assertTrue(all.toString(), all.indexOf("one.txt copied to") >= 0);

        // The monitor on the same settings (with debug mode, as there is no tray) reads and
        // removes them, and leaves the folder's other files, more than 20 of them.
        for (int i = 0; i < 25; i++)
        {
            // Files named mine0 to mine24, counted by prefix afterwards.
            write(new File(dir, "mine" + i + ".txt"), "mine");
        }
        // Debug mode is switched on and the settings are written again before the monitor starts.
        ei.setDebugMode(true);
        XMLEngine.writeEngineInitializer(NAME, ei, dir.getPath());
        // The log goes to the temporary root, outside the folder whose files are checked.
        File out = new File(tmp.getRoot(), "monitor.txt");
        Process p = Jvm.start(dir, new String[] { "-Djava.awt.headless=true" }, out, MAIN, NAME, "-monitor");
        try
        {
            // Waits up to 30 seconds for every notice file to be removed.
            for (int i = 0; i < 300 && dir.listFiles((d, n) -> n.endsWith("_monitor.estmp")).length > 0; i++)
            {
                Thread.sleep(100);
            }
            // An extra half second lets the monitor print after removing the last notice.
            Thread.sleep(500);
            assertEquals(0, dir.listFiles((d, n) -> n.endsWith("_monitor.estmp")).length);
            // The service-mode notice text reaches the monitor's output.
            assertTrue(read(out), read(out).contains("Last synchronization was at"));
            // The monitor removes only its notice files; all 25 other files remain.
            assertEquals(25, dir.listFiles((d, n) -> n.startsWith("mine")).length);
            // The settings file is among the files the monitor must leave.
            assertTrue(new File(dir, NAME + ".xml").exists());
        }
        finally
        {
            p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void monitorShowsErrorsAsTrayBalloonsAndTheOtherNoticesAsTheToolTip() throws Exception
    {
        File dir = tmp.newFolder("tray");
        settings(dir);
        // The first notice has a caption and the second has none; the test expects the captioned
        // one as a balloon window and the other as the tool tip.
        String[][] notices = { { "ES File Sync Error", "Connection refused" }, { null, "ES File Sync - Last synchronization was at noon" } };
        for (int i = 0; i < notices.length; i++)
        {
            FileSystemStorageSyncMonitorItem fm = new FileSystemStorageSyncMonitorItem();
            fm.setCaption(notices[i][0]);
            fm.setText(notices[i][1]);
            // Each item is encoded with XMLUtility into 0_monitor.estmp and 1_monitor.estmp.
            write(new File(dir, i + "_monitor.estmp"), XMLUtility.encode(fm));
        }
        Process tray;
        try
        {
            // Starts the trayer program to give the display a tray, discarding its output.
            tray = new ProcessBuilder("trayer").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        }
        catch (IOException e)
        {
            // Without trayer the test is skipped rather than failed.
            Assume.assumeNoException("a tray (trayer) is needed on the display", e);
            return;
        }
        File out = new File(tmp.getRoot(), "tray.txt");
        // TrayWatch runs in a child JVM that is not headless and passes the engine name and
        // -monitor to the engine's main.
        Process p = Jvm.start(dir, new String[0], out, TrayWatch.class.getName(), NAME, "-monitor");
        try
        {
            // Polls the child's output for up to 30 seconds until both texts have been printed.
            for (int i = 0; i < 300 && !(read(out).contains("ES File Sync Error") && read(out).contains("tool tip: ES File Sync - Last")); i++)
            {
                Thread.sleep(100);
            }
            assertTrue(read(out), read(out).contains("window: ES File Sync Error"));
            assertTrue(read(out), read(out).contains("tool tip: ES File Sync - Last synchronization was at noon"));
        }
        finally
        {
            p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
            // The tray is stopped after the child, so the engine never loses its tray while still
            // running.
            tray.destroy();
        }
    }

    /**
     * Waits for the desktop's tray, runs the file sync main with the arguments given, and prints
     * what its tray icon shows as it changes: the tool tip, and the texts of the windows shown (a
     * tray balloon is one).
     */
    public static class TrayWatch
    {
        /**
         * Waits up to ten seconds for tray support before starting the engine, so the engine finds
         * a tray when it adds its icon.
         */
        public static void main(String[] args) throws Exception
        {
            for (int i = 0; i < 100 && !SystemTray.isSupported(); i++)
            {
                Thread.sleep(100);
            }
            // The engine's main runs on its own thread because the loop below never returns; the
            // JVM ends only when the test kills it.
            new Thread(() -> FileSystemStorageSyncEngine.main(args)).start();
            // Every text ever printed, so each change is printed once.
            Set<String> seen = new HashSet<String>();
            while (true)
            {
                Set<String> now = new HashSet<String>();
                for (TrayIcon icon : SystemTray.getSystemTray().getTrayIcons())
                {
                    // Reads the current tool tip of every tray icon on each round.
                    now.add("tool tip: " + icon.getToolTip());
                }
                for (Window w : Window.getWindows())
                {
                    // Only windows on screen count, so a balloon is reported while it shows.
                    if (w.isShowing())
                    {
                        labels(w, now);
                    }
                }
                for (String s : now)
                {
                    // Set.add is true only the first time a text is met, so repeats are not
                    // printed.
                    if (seen.add(s))
                    {
                        System.out.println(s);
                    }
                }
                Thread.sleep(100);
            }
        }

        /**
         * Walks the component tree recursively and collects the text of each AWT Label; Swing text
         * components are not collected.
         */
        private static void labels(Container c, Set<String> into)
        {
            for (Component k : c.getComponents())
            {
                if (k instanceof Label)
                {
                    into.add("window: " + ((Label) k).getText());
                }
                else if (k instanceof Container)
                {
                    labels((Container) k, into);
                }
            }
        }
    }
}
