/*
 * Runs the File Sync installer headless with user.home pointing at a temporary folder, then checks
 * the unpacked files under Applications/ES File Sync. A second run names a zip resource that does
 * not exist; it must fail with exit code 1 and write no jar. Set-up records whether Applications
 * and /private existed, so clean-up removes only what the run created.
 */
package com.brivolor.installer.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivolor.testutil.Jvm;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The mac-filesync-installer job: the installer unpacks the program's own zip (made by the build)
 * into "ES File Sync" in the Applications folder (which the com.apple.eio.FileManager stand-in
 * gives as user.home/Applications), beside its homepage and licence. The /private/tmp folder it
 * makes on this machine is removed afterwards.
 */
public class MacOSXFileSyncInstallerTest
{
    /**
     * This folder lies outside the temporary folder, so it is removed only when it was absent
     * before the test.
     */
    private static final File PRIVATE = new File("/private");
    private File APPS;
    private File INSTALL;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private boolean appsMade;
    private boolean privateMade;

    @Before
    public void machineHasNoInstall()
    {
        APPS = new File(tmp.getRoot(), "Applications");
        INSTALL = new File(APPS, "ES File Sync");
        // Recorded before the run, so clean-up knows whether to delete all of Applications or only
        // the install.
        appsMade = !APPS.exists();
        privateMade = !PRIVATE.exists();
    }

    @After
    public void removeWhatTheRunMade() throws Exception
    {
        delete(appsMade ? APPS : INSTALL);
        if (privateMade)
        {
            delete(PRIVATE);
        }
    }

    private static void delete(File f)
    {
        // Deletes children first, since File.delete fails on a non-empty folder. listFiles gives
        // null for a plain file, which ends the recursion.
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
        {
            delete(children[i]);
        }
        f.delete();
    }

    @Test
    public void installsTheProgramThenAMissingZipEndsInTheError() throws Exception
    {
        Jvm r = Jvm.run(tmp.getRoot(), new String[] { "-Djava.awt.headless=true", "-Duser.home=" + tmp.getRoot() }, "com.brivolor.installer.storage.MacOSXFileSyncInstaller");
        assertTrue(r.toString(), r.out.contains("Installation is complete!"));
        assertTrue(new String(Files.readAllBytes(new File(INSTALL, "license.txt").toPath())).contains("ES File Sync"));
        assertTrue(new File(INSTALL, "brivolor_software_homepage.html").isFile());
        try (ZipFile jar = new ZipFile(new File(INSTALL, "es_file_sync.jar")))
        {
            assertTrue(jar.getEntry("com/brivolor/installer/storage/MacOSXFileSyncInstaller.class") != null);
            assertTrue("a stand-in", jar.getEntry("com/brivolor/storage/StorageEngine.class") == null);
        }

        // Removes the first install, so a missing jar after the failing run proves that run wrote
        // nothing.
        delete(INSTALL);
        r = Jvm.run(tmp.getRoot(), new String[] { "-Djava.awt.headless=true", "-Duser.home=" + tmp.getRoot() }, "com.brivolor.installer.storage.MacOSXFileSyncInstaller", "/native/macosx/filesync/none.zip");
        assertEquals(r.toString(), 1, r.exit);
        // Both streams are checked together, since the message may be printed to either one.
        assertTrue(r.toString(), (r.out + r.err).contains("An error occurred in ES File Sync Installer: The resource '/native/macosx/filesync/none.zip' could not be found."));
        assertFalse(r.toString(), r.out.contains("Installation is complete!"));
        assertFalse(new File(INSTALL, "es_file_sync.jar").exists());
    }
}
