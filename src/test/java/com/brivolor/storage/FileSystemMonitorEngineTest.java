/*
 * Tests the folder monitor by writing two settings files into one working folder: printer driver
 * settings that send pages to dir/out, and monitor settings whose index folder is dir/index. Job
 * sub-folders under the index folder hold two images and an index file. The monitor runs as a
 * one-shot -process child, as a long-running polling child, as a -processspool child, and as
 * in-process single passes through checkFileSystem answered with CANCEL. Success is judged by
 * which printed files land in dir/out and which job files survive. refuse sets XMLEngine's folder
 * and an auto license, and undoes both in finally blocks.
 */
package com.brivolor.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivolor.engine.XMLEngine;
import com.brivolor.imaging.ImageConvertTest;
import com.brivolor.security.LicenseEngine;
import com.brivolor.testutil.Dialogs;
import com.brivolor.testutil.Jvm;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The fs-monitor job: FileSystemMonitorEngine's main hands the images of its index folder to the
 * printer driver its settings name, once with -process, or polling for sub-folders whose index
 * file says "process"; and its spool mode when pstopdf is missing.
 */
public class FileSystemMonitorEngineTest
{
    /**
     * Serves both as the engine name and as the base name of its settings file.
     */
    static final String NAME = "File System Monitor Engine";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes the printer driver (pages into dir/out) and the monitor's settings, index folder dir/index. */
    private static File settings(File dir, boolean confirm) throws Exception
    {
        // Reuses the printer driver test's settings builder, so monitored images end up as
        // printed_N files in dir/out.
        XMLEngine.writeEngineInitializer("Printer Driver Engine", PrinterDriverEngineTest.settings(dir, "Printer Driver Engine", "Image Directory Import Engine", new File(dir, "out"), false), dir.getPath());
        FileSystemMonitorEngineInitializer fi = new FileSystemMonitorEngineInitializer(NAME);
        File index = new File(dir, "index");
        fi.setDocumentIndexFilePath(index.getPath());
        fi.setShowSystemTrayIcon(false);
        // A short sleep time keeps the polling test's waits short.
        fi.setSleepTime(200);
        // When true, the engine asks before processing a folder, which is what refuse answers with
        // CANCEL.
        fi.setConfirmFileSystemCapture(confirm);
        fi.setSpoolFilePath(new File(dir, "spool").getPath());
        // Points at a program file that is never created, so spool mode fails when it tries to run
        // it.
        fi.setSpoolProcessor(new File(dir, "pstopdf").getPath());
        XMLEngine.writeEngineInitializer(NAME, fi, dir.getPath());
        return index;
    }

    /** A sub-folder of the index folder with two images and an index file holding the text given. */
    private static File job(File index, String name, String indexText) throws Exception
    {
        File d = new File(index, name);
        d.mkdirs();
        ImageConvertTest.png(d, "a.png");
        ImageConvertTest.png(d, "b.png");
        // The index file's text decides whether the polling mode takes the folder: "process" is
        // taken and "ignore" is left alone.
        Files.write(new File(d, "es_image_printer_driver_documentIndex.dat").toPath(), indexText.getBytes());
        return d;
    }

    /** Waits up to a minute for a file. */
    static boolean appears(File f) throws InterruptedException
    {
        // 600 tries of 100 ms each give about a minute before giving up.
        for (int i = 0; i < 600 && !f.exists(); i++) Thread.sleep(100);
        return f.exists();
    }

    @Test
    public void processPrintsTheFolderGivenOnceAndEnds() throws Exception
    {
        File dir = tmp.newFolder("work");
        // The index file says "ignore", yet -process is expected to print the folder anyway.
        File job = job(settings(dir, false), "job1", "ignore");
        Jvm r = Jvm.run(dir, FileSystemMonitorEngine.class.getName(), NAME, "-process", job.getPath());
        assertEquals(r.toString(), 0, r.exit);
        // Two images give printed_1.png and printed_2.png; the listing is sorted because File.list
        // has no fixed order.
        assertEquals(r.toString(), Arrays.asList("printed_1.png", "printed_2.png"), Arrays.asList(new File(dir, "out").list()).stream().sorted().toList());
        // -process takes every file, whatever the index file says, and deletes none.
        assertTrue(new File(job, "a.png").exists());
    }

    @Test
    public void withoutProcessItPollsPrintingEachFolderMarkedProcessAndLeavesTheOthers() throws Exception
    {
        File dir = tmp.newFolder("work");
        File index = settings(dir, false);
        File other = job(index, "job2", "ignore");
        // Headless, so the engine cannot show a tray; Jvm.start returns the running process
        // without waiting for it to finish.
        Process p = Jvm.start(dir, new String[] { "-Djava.awt.headless=true" }, new File(dir, "run.log"), FileSystemMonitorEngine.class.getName(), NAME);
        try
        {
            // Made after the child has started, so only a later poll can find it, while job2 was
            // marked ignore beforehand.
            File job = job(index, "job1", "process");
            // printed_2.png appears only once both images have gone through.
            assertTrue(appears(new File(dir, "out/printed_2.png")));
            // Removal of the printed folder may lag behind the last page, so this waits up to five
            // seconds.
            for (int i = 0; i < 50 && job.exists(); i++) Thread.sleep(100);
            assertFalse("a printed folder is removed", job.exists());
            // The ignored folder's images remain, and a live process shows polling carries on
            // after a pass.
            assertTrue(new File(other, "a.png").exists() && p.isAlive());
        }
        finally
        {
            p.destroy();
        }
    }

    @Test
    public void spoolModeWithoutPstopdfEndsWithItsErrorAndRemovesTheSpoolFile() throws Exception
    {
        File dir = tmp.newFolder("work");
        settings(dir, false);
        File spool = new File(dir, "spool/job-cups2pdf-1.ps");
        spool.getParentFile().mkdirs();
        // A spool file with only a minimal PostScript header.
        Files.write(spool.toPath(), "%!PS".getBytes());
        Jvm r = Jvm.run(dir, FileSystemMonitorEngine.class.getName(), NAME, "-processspool");
        // A failed spool conversion ends the run with exit code 1.
        assertEquals(r.toString(), 1, r.exit);
        // The child's output must carry the failure to start the configured program, naming its
        // full path.
        assertTrue(r.toString(), r.out.contains("Cannot run program \"" + new File(dir, "pstopdf")));
        // The spool file is removed even though its conversion failed.
        assertFalse(spool.exists());
    }

    @Test
    public void aFolderRefusedAtTheConfirmationIsMarkedIgnoreAndNotPrinted() throws Exception
    {
        File dir = tmp.newFolder("work");
        File job = job(settings(dir, true), "job1", "process");
        String seen = refuse(dir);
        // The confirmation names the folder by its canonical path.
        assertTrue(seen, seen.contains("Do you want to process the images written to '" + job.getCanonicalPath() + "'?"));
        // Refusing rewrites the index file to "ignore", so later polling passes skip the folder.
        assertEquals("ignore", new String(Files.readAllBytes(new File(job, "es_image_printer_driver_documentIndex.dat").toPath())));
        // No output folder means the printer driver was never reached.
        assertFalse(new File(dir, "out").exists());
    }

    @Test
    public void withParentDeletionAFolderRefusedAtTheConfirmationIsKept() throws Exception
    {
        File dir = tmp.newFolder("work");
        File index = settings(dir, true);
        // Reads the saved settings back, switches on parent deletion, and writes them again before
        // any job exists.
        FileSystemMonitorEngineInitializer fi = (FileSystemMonitorEngineInitializer) XMLEngine.getEngineInitializerFromXMLFile(new File(dir, NAME + ".xml").getPath());
        fi.setDeleteParentDirectory(true);
        XMLEngine.writeEngineInitializer(NAME, fi, dir.getPath());
        File job = job(index, "job1", "process");
        refuse(dir);
        // Even with parent deletion on, a refused folder keeps its images.
        assertTrue(new File(job, "a.png").exists() && new File(job, "b.png").exists());
    }

    /** One pass of the engine in dir, answering CANCEL at the confirmation; gives what the dialogs showed. */
    private static String refuse(File dir) throws Exception
    {
        XMLEngine.setXMLDirectory(dir.getPath());
        // The auto license lasts only through construction and is removed in finally, even if the
        // constructor throws.
        LicenseEngine.addAutoLicense(NAME);
        FileSystemMonitorEngine e;
        try
        {
            e = new FileSystemMonitorEngine(NAME);
        }
        finally
        {
            LicenseEngine.removeAutoLicense(NAME);
        }
        try (Dialogs d = new Dialogs("CANCEL"))
        {
            // Runs one pass directly, without the engine's polling loop; with the only folder
            // refused, the test expects false.
            assertFalse(e.checkFileSystem());
            return d.seen().toString();
        }
        finally
        {
            // Shuts the engine down and clears the XML folder even when an assertion fails.
            e.shutDown();
            XMLEngine.setXMLDirectory(null);
        }
    }
}
