/*
 * Tests the directory import job end to end. Each launch first writes the job's XML settings into
 * a temporary working folder, then runs the engine's main, in a child JVM through Jvm.run or in
 * this JVM for the error case. The first test relaunches after rewriting the settings for move
 * mode, while the output folder still holds the earlier copies. The missing-file case points
 * XMLEngine at the folder directly and resets it afterwards, so no directory setting is left for
 * later tests.
 */
package com.brivolor.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivolor.engine.XMLEngine;
import com.brivolor.testutil.Dialogs;
import com.brivolor.testutil.Jvm;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The directory-import job: DirectoryImportEngine's main reads "<name>.xml" from the working folder
 * and copies (or moves) the files into the output folder as prefix_N.extension.
 */
public class DirectoryImportEngineTest
{
    /**
     * Each test gets a fresh folder that is deleted afterwards, so numbered outputs from one test
     * never shift the numbering in another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds an initializer under the engine name, writes it into dir, and returns the file name
     * the test expects that write to produce: the name plus ".xml". The output folder is passed
     * before it exists, so the assertions rely on the engine creating it.
     */
    private File settings(File dir, File out, boolean move) throws Exception
    {
        DirectoryImportEngineInitializer ei = new DirectoryImportEngineInitializer("Directory Import Engine");
        ei.setOutputDirectory(out.getPath());
        ei.setAutoRenameFileNamePrefix("scan");
        ei.setAutoRenameFileNameExtension("bin");
        ei.setMoveFiles(move);
        XMLEngine.writeEngineInitializer("Directory Import Engine", ei, dir.getPath());
        return new File(dir, "Directory Import Engine.xml");
    }

    @Test
    public void mainCopiesThenMovesFilesAsNumberedNames() throws Exception
    {
        File dir = tmp.newFolder("work");
        File out = new File(dir, "out");
        Files.write(new File(dir, "a.txt").toPath(), "A".getBytes());
        Files.write(new File(dir, "b.png").toPath(), "B".getBytes());
        settings(dir, out, false);

        // Runs main in a child JVM whose current folder is dir; after the engine name come file
        // names relative to that folder.
        Jvm r = Jvm.run(dir, "com.brivolor.storage.DirectoryImportEngine", "Directory Import Engine", "a.txt", "b.png");
        assertEquals(r.toString(), 0, r.exit);
        // Outputs are numbered in argument order from 1 and take the configured extension whatever
        // their own: a.txt becomes scan_1.bin and b.png becomes scan_2.bin.
        assertArrayEquals("A".getBytes(), Files.readAllBytes(new File(out, "scan_1.bin").toPath()));
        assertArrayEquals("B".getBytes(), Files.readAllBytes(new File(out, "scan_2.bin").toPath()));
        // In copy mode the source stays where it was.
        assertTrue(new File(dir, "a.txt").exists());

        // Numbering goes on after the files already there, and moveFiles takes the originals.
        settings(dir, out, true);
        r = Jvm.run(dir, "com.brivolor.storage.DirectoryImportEngine", "Directory Import Engine", "a.txt");
        assertEquals(r.toString(), 0, r.exit);
        assertTrue(new File(out, "scan_3.bin").exists());
        assertFalse(new File(dir, "a.txt").exists());
    }

    @Test
    public void withoutSettingsTheEngineDefaultsApply() throws Exception
    {
        File dir = tmp.newFolder("defaults");
        Files.write(new File(dir, "a.txt").toPath(), "A".getBytes());
        // No settings file exists in this folder, so whatever the run produces comes from the
        // engine's own defaults.
        Jvm r = Jvm.run(dir, "com.brivolor.storage.DirectoryImportEngine", "Directory Import Engine", "a.txt");
        assertEquals(r.toString(), 0, r.exit);
        // The default output folder is "c:\imported", prefix "imported", extension "tif".
        assertTrue(new File(dir, "c:\\imported" + File.separator + "imported_1.tif").exists());
    }

    @Test
    public void aMissingFileEndsInTheEnginesError() throws Exception
    {
        File dir = tmp.newFolder("missing");
        settings(dir, new File(dir, "out"), false);
        // Main runs inside this JVM, whose current folder is not dir, so XMLEngine is told where
        // to find the settings file.
        XMLEngine.setXMLDirectory(dir.getPath());
        // The dialog helper answers OK and records what each dialog showed while it is open.
        try (Dialogs dialogs = new Dialogs("OK"))
        {
            DirectoryImportEngine.main(new String[] { "Directory Import Engine", new File(dir, "nope.txt").getPath() });
            // Gives the error dialog time to appear before its text is read.
            Thread.sleep(300);
            String all = dialogs.seen().toString();
            assertTrue(all, all.contains("Could not find file") && all.contains("nope.txt"));
            // The failure must surface as the engine's own message, not as a null pointer failure
            // along the way.
            assertFalse(all, all.contains("NullPointerException"));
        }
        finally
        {
            // Reset in finally so a failing assertion still leaves no directory setting behind.
            XMLEngine.setXMLDirectory(null);
        }
    }
}
