/*
 * Runs the sync engine's main against a StorageWebServiceServer on a free port. The server is
 * backed by the store folder and wrapped in a StorageWebService subclass that records each method
 * name before delegating. Each call to sync builds a working folder holding remote settings and
 * one item, runs one pass, and returns the local Docs folder. The tests then compare store with
 * Docs and count upload calls. start and stop run around every test, so each test gets a new
 * server and an empty call list.
 */
package com.brivolor.storage;

import static com.brivolor.storage.FileSystemStorageSyncEngineTest.MAIN;
import static com.brivolor.storage.FileSystemStorageSyncEngineTest.NAME;
import static com.brivolor.storage.FileSystemStorageSyncEngineTest.read;
import static com.brivolor.storage.FileSystemStorageSyncEngineTest.settings;
import static com.brivolor.storage.FileSystemStorageSyncEngineTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brivolor.testutil.Jvm;
import com.brivolor.webservice.storage.StorageWebService;
import com.brivolor.webservice.storage.StorageWebServiceServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file-sync job against remote storage: sync items that name a RemoteStorageEngine settings
 * file, run through the sync engine's main ("-process"), against the storage web service stand-in
 * on 127.0.0.1. The local folder "Docs" stands for the remote folder "Sync/Docs".
 */
public class FileSystemStorageSyncRemoteTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Synchronized because the server appends method names as calls arrive while the test thread
     * reads the list.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private StorageWebServiceServer server;
    private File store;

    @Before
    public void start() throws Exception
    {
        store = tmp.newFolder("store");
        // Creates the remote folder "Sync" that every item names.
        new File(store, "Sync").mkdir();
        // Port 0 lets the server choose a free port, which is read back through getPort.
        server = new StorageWebServiceServer(new StorageWebService(store, "user", "secret")
        {
            public synchronized String call(boolean byteArray, String login, String pass, String method, String[] parms)
            {
                // The method name is recorded before the call is passed on, so a call that fails
                // still counts.
                calls.add(method);
                return super.call(byteArray, login, pass, method, parms);
            }
        }, 0);
    }

    @After
    public void stop() throws Exception
    {
        server.close();
    }

    /** Writes, in a new working folder, the remote settings and one item for its folder "Docs"; runs one pass. */
    private File sync(String folder, String mode, boolean usingLocal) throws Exception
    {
        File dir = new File(tmp.getRoot(), folder);
        // Writes remote engine settings for this server's port and password into dir, returning
        // the settings file's path.
        File remote = RemoteStorageEngineTest.settings(dir, "remote", server.getPort(), null, "secret");
        FileSystemStorageSyncSourceItem i = new FileSystemStorageSyncSourceItem();
        i.setFilePath(new File(dir, "Docs").getPath());
        // The item names the remote settings file by path, which makes the remote folder a folder
        // on the server.
        i.setRemoteStorageEngineName(remote.getPath());
        i.setRemoteFolder("Sync");
        i.setMode(mode);
        i.setSynchronizeUsingLocal(usingLocal);
        settings(dir, i);
        // Docs is created after the settings, so pull modes have a destination; for push the test
        // has already filled it.
        new File(dir, "Docs").mkdirs();
        // Runs in the working folder, so the same folder name reuses the settings and any state
        // the engine saved there last time.
        Jvm r = Jvm.run(dir, MAIN, NAME, "-process");
        assertEquals(r.toString(), 0, r.exit);
        return new File(dir, "Docs");
    }

    private int saves()
    {
        // Counts uploads by the name of the upload method.
        return Collections.frequency(calls, "saveStreamedFileAsDisplayXML");
    }

    @Test
    public void pushSendsNewAndChangedFilesOnceAndPullsBringThemBack() throws Exception
    {
        File docs = new File(tmp.getRoot(), "pc1/Docs");
        write(new File(docs, "one.txt"), "one");
        write(new File(docs, "sub/two.txt"), "two");
        sync("pc1", "push", true);
        assertEquals("one", read(new File(store, "Sync/Docs/one.txt")));
        assertEquals("two", read(new File(store, "Sync/Docs/sub/two.txt")));
        // One upload per file: two files give two saves.
        assertEquals(2, saves());

        // Nothing changed: nothing is sent. A changed file is sent again.
        sync("pc1", "push", true);
        // An unchanged folder sends nothing, so the count stays at 2.
        assertEquals(2, saves());
        write(new File(docs, "one.txt"), "one changed");
        // Moves the time stamp ahead so the file is clearly newer than what was sent before.
        new File(docs, "one.txt").setLastModified(System.currentTimeMillis() + 5000);
        sync("pc1", "push", true);
        assertEquals(3, saves());
        assertEquals("one changed", read(new File(store, "Sync/Docs/one.txt")));

        // Pull and Smart Pull fill empty folders "Docs" elsewhere.
        for (String mode : new String[] { "pull", "smart pull" })
        {
            // A space becomes a hyphen, giving the folders "pull" and "smart-pull", so each mode
            // starts from an empty Docs.
            File got = sync(mode.replace(' ', '-'), mode, true);
            assertEquals(mode, "one changed", read(new File(got, "one.txt")));
            assertEquals(mode, "two", read(new File(got, "sub/two.txt")));
        }
    }

    @Test
    public void synchronizeMakesTheRemoteOrTheLocalFolderAMirror() throws Exception
    {
        write(new File(store, "Sync/Docs/remote-only.txt"), "gone");
        File docs = new File(tmp.getRoot(), "pc/Docs");
        write(new File(docs, "one.txt"), "one");
        // With synchronizeUsingLocal true the remote folder is made to match Docs, so the
        // remote-only file is deleted.
        sync("pc", "synchronize", true);
        assertEquals("one", read(new File(store, "Sync/Docs/one.txt")));
        assertFalse(new File(store, "Sync/Docs/remote-only.txt").exists());

        write(new File(store, "Sync/Docs/five.txt"), "five");
        write(new File(docs, "local-only.txt"), "gone");
        // With it false the direction reverses: Docs takes the remote file and loses its
        // local-only one.
        sync("pc", "synchronize", false);
        assertEquals("five", read(new File(docs, "five.txt")));
        assertFalse(new File(docs, "local-only.txt").exists());
    }
}
