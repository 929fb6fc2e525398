/*
 * Tests RemoteStorageEngine clients built from a settings file that settings() writes for a port
 * on 127.0.0.1. The first test uses a StorageWebServiceServer and checks that a plain password is
 * stored in another form and that a wrong one is refused with nothing stored. The second test
 * overrides the service's call so the folder-children reply carries a serialized class the records
 * do not hold, and expects a rejection. The third test uses a raw socket that sends a chunked HTTP
 * reply, and expects the text inside it back unchanged. After each test the server, if one was
 * started, is closed and the XML directory is reset.
 */
package com.brivolor.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.SerialUtility;
import com.brivolor.webservice.storage.StorageWebService;
import com.brivolor.webservice.storage.StorageWebServiceServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The remote-upload job's login: RemoteStorageEngine, built from "&lt;name&gt;.xml" as the printer
 * driver builds it, against the storage web service (the stand-in, on 127.0.0.1). Its imports are
 * checked in PrinterDriverEngineTest, its reads in FileSystemStorageSyncRemoteTest.
 */
public class RemoteStorageEngineTest
{
    /**
     * Shared with the panel and printer-driver tests as the client's settings name.
     */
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
        // Reads the service's properties in store, where keys look like "object.<id>" for folders
        // and "type.<id>" for folder types, and returns the part after the first dot of the first
        // key of either kind whose value matches. For example, a key "object.7" with value
        // "Capture Queues/Inbox" gives "7"; no match gives null.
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
    public void aPlainPasswordIsStoredEncryptedAndAWrongOneIsRefused() throws Exception
    {
        File store = tmp.newFolder("store");
        File dir = tmp.newFolder("work");
        server = new StorageWebServiceServer(new StorageWebService(store, "user", "secret"), 0);
        // The service expects a different password, so every login by this client fails.
        File xml = settings(dir, "Wrong Login", server.getPort(), id(store, "Capture Queues/Inbox"), "wrong");
        XMLEngine.setXMLDirectory(dir.getPath());
        File a = new File(dir, "a.txt");
        Files.write(a.toPath(), "page one".getBytes());

        RemoteStorageEngine w = new RemoteStorageEngine("Wrong Login");
        try
        {
            // The plain password of the settings file is stored as the engine stores it.
            assertNotEquals("wrong", ((RemoteStorageEngineInitializer) XMLEngine.getEngineInitializerFromXMLFile(xml.getPath())).getPassword());
            w.importFiles(new String[] { a.getPath() });
            fail("imported with a wrong password");
        }
        catch (DataResourceException dre)
        {
            // Refused with the service's error, and nothing is stored.
            assertTrue(dre.getMessage(), dre.getMessage().contains("The login id or password for 'user' is not valid."));
        }
        finally
        {
            w.shutDown();
        }
        // The queue folder is still empty after the refused import.
        assertEquals(0, new File(store, "Capture Queues/Inbox").listFiles().length);
    }

    /** A folder record that also holds a link (a class the hierarchy's records do not hold). */
    static class LinkedFolder extends HierarchyFolder
    {
        /**
         * A field of a class outside the hierarchy's records, so serializing the folder also
         * writes that class.
         */
        URL link;
    }

    @Test
    public void folderChildrenHoldingAClassOutsideTheRecordsAreRefused() throws Exception
    {
        final LinkedFolder f = new LinkedFolder();
        f.link = new URL("http://127.0.0.1/");
        File dir = tmp.newFolder("work");
        // Anonymous subclass: only getFolderChildrenAsBase64ByteArray is answered with the
        // serialized LinkedFolder array; all other methods go to the real service.
        server = new StorageWebServiceServer(new StorageWebService(tmp.newFolder("store"), "user", "secret")
        {
            public synchronized String call(boolean byteArray, String login, String pass, String method, String[] parms)
            {
                try
                {
                    // Base64 of the serialized array, the form the client decodes for this method.
                    return method.equals("getFolderChildrenAsBase64ByteArray") ? Base64.getEncoder().encodeToString(SerialUtility.serialize(new HierarchyObject[] { f })) : super.call(byteArray, login, pass, method, parms);
                }
                catch (java.io.IOException e)
                {
                    throw new IllegalStateException(e);
                }
            }
        }, 0);
        settings(dir, "Remote", server.getPort(), null, "secret");
        XMLEngine.setXMLDirectory(dir.getPath());
        RemoteStorageEngine r = new RemoteStorageEngine("Remote");
        try
        {
            r.getRemoteFolderChildren("any");
            fail("read a reply holding a java.net.URL");
        }
        catch (DataResourceException dre)
        {
            // The refusal's message must contain REJECTED.
            assertTrue(dre.getMessage(), dre.getMessage().contains("REJECTED"));
        }
        finally
        {
            r.shutDown();
        }
    }

    @Test
    public void aChunkedReplyWithLineBreaksComesBackWhole() throws Exception
    {
        String text = "line one\nline two \u00fc";
        // Backlog of one on loopback is enough for the single client connection.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            // A container's chunked reply whose one chunk holds a line break.
            new Thread(() -> {
                try (Socket s = ss.accept())
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    // Reads request lines until the SOAP envelope's closing tag, so the reply is
                    // sent only after the whole request has arrived.
                    for (String l = in.readLine(); l != null && !l.endsWith("</SOAP-ENV:Envelope>"); l = in.readLine());
                    byte[] env = ("<soapenv:Envelope><soapenv:Body><callRemoteResponse><callRemoteReturn>" + text
                        + "</callRemoteReturn></callRemoteResponse></soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
                    OutputStream os = s.getOutputStream();
                    // The chunk size is the hex length in UTF-8 bytes, where ü takes two, so it is
                    // larger than the character count.
                    os.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml;charset=utf-8\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n"
                        + Integer.toHexString(env.length) + "\r\n").getBytes(StandardCharsets.US_ASCII));
                    os.write(env);
                    // CRLF ends the data chunk, and the zero-size chunk ends the body.
                    os.write("\r\n0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                }
                catch (Exception e)
                {
                    //the client sees the connection close
                }
            }).start();
            File dir = tmp.newFolder("chunked");
            // Points the client at the raw socket's port.
            settings(dir, NAME, ss.getLocalPort(), null, "secret");
            XMLEngine.setXMLDirectory(dir.getPath());
            RemoteStorageEngine e = new RemoteStorageEngine(NAME);
            try
            {
                // The returned text must keep its line break and the ü exactly as sent.
                assertEquals(text, e.callWebService("callRemote", null));
            }
            finally
            {
                e.shutDown();
            }
        }
    }
}
