package com.brivolor.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.webservice.storage.StorageWebService;
import com.brivolor.webservice.storage.StorageWebServiceServer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The remote-upload job: RemoteStorageEngine, built from "&lt;name&gt;.xml" as the printer driver
 * builds it, imports files into the capture queue of the storage web service (the stand-in, on
 * 127.0.0.1) and reads them back.
 */
public class RemoteStorageEngineTest
{
    static final String NAME = "Remote Storage Engine";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StorageWebServiceServer server;

    @After
    public void stop() throws Exception
    {
        if (server != null)
        {
            server.close();
        }
        XMLEngine.setXMLDirectory(null);
    }

    /** The id the stand-in gave a folder (its path from the store) or a folder type (its name). */
    static String id(File store, String pathOrType) throws Exception
    {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(new File(store, ".storage-web-service.properties")))
        {
            p.load(in);
        }
        for (String k : p.stringPropertyNames())
        {
            if (p.getProperty(k).equals(pathOrType) && (k.startsWith("object.") || k.startsWith("type.")))
            {
                return k.substring(k.indexOf('.') + 1);
            }
        }
        return null;
    }

    /** Writes the settings file "name.xml" of the client in dir. */
    static File settings(File dir, String name, int port, String captureQueue, String password) throws Exception
    {
        RemoteStorageEngineInitializer ei = new RemoteStorageEngineInitializer(name);
        ei.setHost("127.0.0.1:" + port);
        ei.setCaptureQueue(captureQueue);
        ei.setLoginId("user");
        ei.setPassword(password);
        XMLEngine.writeEngineInitializer(name, ei, dir.getPath());
        return new File(dir, name + ".xml");
    }

    @Test
    public void importFilesStoresThemInTheCaptureQueueAndTheyReadBack() throws Exception
    {
        File store = tmp.newFolder("store");
        File dir = tmp.newFolder("work");
        server = new StorageWebServiceServer(new StorageWebService(store, "user", "secret"), 0);
        String inbox = id(store, "Capture Queues/Inbox");
        File xml = settings(dir, NAME, server.getPort(), inbox, "secret");
        XMLEngine.setXMLDirectory(dir.getPath());
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff, '\n', '<' };
        File a = new File(dir, "a.txt");
        File b = new File(dir, "b.png");
        Files.write(a.toPath(), "page one".getBytes());
        Files.write(b.toPath(), png);

        RemoteStorageEngine e = new RemoteStorageEngine(NAME);
        try
        {
            assertArrayEquals(new String[] { "a.txt", "b.png" }, e.importFiles(new String[] { a.getPath(), b.getPath() }));
            // The plain password of the settings file is stored as the engine stores it.
            assertNotEquals("secret", ((RemoteStorageEngineInitializer) XMLEngine.getEngineInitializerFromXMLFile(xml.getPath())).getPassword());

            // One new folder in the queue holds both files, on the stand-in's disk and through the client.
            File[] folders = new File(store, "Capture Queues/Inbox").listFiles();
            assertEquals(1, folders.length);
            assertArrayEquals(png, Files.readAllBytes(new File(folders[0], "b.png").toPath()));
            HierarchyObject[] queue = e.getRemoteFolderChildren(inbox);
            assertEquals(1, queue.length);
            HierarchyObject[] files = e.getRemoteFolderChildren(queue[0].getId().toString());
            assertEquals(2, files.length);
            for (HierarchyObject f : files)
            {
                byte[] expected = Files.readAllBytes(new File(dir, f.getName()).toPath());
                assertArrayEquals(expected, e.getRemoteFileBytes(f.getId().toString()));
                File back = new File(dir, "back/" + f.getName());
                e.getRemoteFileBytesInPieces(back, f.getId().toString());
                assertArrayEquals(expected, Files.readAllBytes(back.toPath()));
            }
        }
        finally
        {
            e.shutDown();
        }

        // A wrong password is refused with the service's error, and nothing is stored.
        settings(dir, "Wrong Login", server.getPort(), inbox, "wrong");
        RemoteStorageEngine w = new RemoteStorageEngine("Wrong Login");
        try
        {
            w.importFiles(new String[] { a.getPath() });
            fail("imported with a wrong password");
        }
        catch (DataResourceException dre)
        {
            assertTrue(dre.getMessage(), dre.getMessage().contains("The login id or password for 'user' is not valid."));
        }
        finally
        {
            w.shutDown();
        }
        assertEquals(1, new File(store, "Capture Queues/Inbox").listFiles().length);
    }
}
