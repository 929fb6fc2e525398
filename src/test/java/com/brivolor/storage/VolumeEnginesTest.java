package com.brivolor.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivolor.data.InternalDatabaseEngine;
import com.brivolor.data.InternalDatabaseEngineInitializer;
import com.brivolor.data.StringId;
import com.brivolor.distributed.FileTransferProtocolEngineInitializer;
import com.brivolor.distributed.HyperTextTransferProtocolEngineInitializer;
import com.brivolor.distributed.TransferServers;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import storageserver.StorageHTTPEngine;

/**
 * The volumes and internal-db replicate jobs: each volume engine, started from its settings file
 * as the storage server starts it, keeps bytes in its store (replicate() of a volume is the
 * replicate-volume event's test, in StorageEventsTest).
 */
public class VolumeEnginesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    /**
     * Shut down in list order by stopEngines; an engine inserted at index 0 is shut down before
     * the others.
     */
    private final List<Engine> engines = new ArrayList<Engine>();

    @Before
    public void useFolder()
    {
        dir = tmp.getRoot();
        // Set statically, so writeEngineInitializer and startEngineFromXML without a directory
        // argument use this test's folder.
        XMLEngine.setXMLDirectory(dir.getPath());
    }

    @After
    public void stopEngines() throws Exception
    {
        for (Engine e : engines)
        {
            e.shutDown();
        }
        // Cleared so that later tests do not resolve settings against a folder that has already
        // been deleted.
        XMLEngine.setXMLDirectory(null);
    }

    private VolumeEngine start(String name, EngineInitializer settings) throws Exception
    {
        // Written and then started from XML as the server does it, and registered at once, so the
        // engine is shut down even if the test fails later.
        XMLEngine.writeEngineInitializer(name, settings);
        VolumeEngine ve = (VolumeEngine) XMLEngine.startEngineFromXML(name);
        engines.add(ve);
        return ve;
    }

    private static <T extends VolumeEngineInitializer> T mount(T settings, String mount, String... replicas)
    {
        settings.setMountName(mount);
        // An empty varargs array becomes null, so a volume with no replicas gets none set rather
        // than an empty list.
        settings.setReplicatedVolumeEngines(replicas.length == 0 ? null : replicas);
        return settings;
    }

    /**
     * Saves, reads, moves, lists and deletes an object; returns the error of reading it once it
     * is deleted.
     */
    private static String roundTrip(VolumeEngine ve, boolean lists) throws Exception
    {
        byte[] b = "volume bytes".getBytes();
        StringId id = new StringId("id1");
        // saveBytes returns the number of bytes stored, here 12.
        assertEquals(b.length, ve.saveBytes("in/a", id, b));
        assertArrayEquals(b, ve.getBytes("in/a", id, 0));
        ve.moveBytes("in/a", "out", id);
        assertArrayEquals(b, ve.getBytes("out", id, 0));
        if (lists)
        {
            // Listed paths join the path and the id with '/', e.g. "out/id1".
            assertTrue(Arrays.asList(ve.getPathNames()).contains("out/id1"));
        }
        // The fourth argument is false here; httpVolumeAsksTheServerToShred passes true and the
        // server receives shred=true.
        ve.deleteBytes("out", id, true, false);
        try
        {
            ve.getBytes("out", id, 0);
            fail("a deleted object must not be read");
        }
        catch (DataResourceException dre)
        {
            // Each volume words this error in its own way, so the caller checks its text.
            return dre.getMessage();
        }
        return null;
    }

    @Test
    public void bufferVolumeKeepsItsMapAndReadsFromItsReplica() throws Exception
    {
        File copy = new File(dir, "copy");
        start("Copy Volume", mount(new OperatingSystemVolumeEngineInitializer(), copy.getPath()));
        BufferStorageVolumeEngineInitializer bs = mount(new BufferStorageVolumeEngineInitializer(), new File(dir, "buffer").getPath(), "Copy Volume");
        // A quota of 20 bytes is chosen so that the 15-byte and 12-byte files below cannot both
        // stay in the buffer.
        bs.setBufferQuota(20);
        BufferStorageVolumeEngine ve = (BufferStorageVolumeEngine) start("Buffer Volume", bs);
        String missing = roundTrip(ve, true);
        assertTrue(missing, missing.contains("doesn't exist in the buffer and couldn't be retrieved from the replicated volume engines"));
        assertTrue(new File(dir, "buffer/buffer.map").isFile());
        // The round-trip object was deleted, so nothing is counted in the buffer.
        assertEquals(0, ve.getUsedBufferSpace());

        // 15 bytes are kept; 12 more pass the quota of 20, so the older file leaves the buffer
        // (it was replicated), and is read back from the replica.
        ve.saveBytes("p", new StringId("old"), "fifteen bytes..".getBytes());
        ve.saveBytes("p", new StringId("new"), "twelve bytes".getBytes());
        // 15 + 12 = 27 exceeds 20, so only the newer file's 12 bytes remain counted.
        assertEquals(12, ve.getUsedBufferSpace());
        assertTrue(!new File(dir, "buffer/p/old").exists() && new File(copy, "p/old").isFile());
        // "old" exists only on the replica now, yet it can still be moved and read through the
        // buffer volume.
        ve.moveBytes("p", "q", new StringId("old"));
        assertArrayEquals("fifteen bytes..".getBytes(), ve.getBytes("q", new StringId("old"), 0));
        // Read back in, it pushes the newer file out, which is then deleted on the replica.
        ve.deleteBytes("p", new StringId("new"), true, false);
        // Deleting the only file under p on the replica also leaves no p folder there.
        assertTrue(!new File(copy, "p").exists());
    }

    @Test
    public void databaseVolumeKeepsBytesInATable() throws Exception
    {
        // Its default settings: the table is named after the engine, without its spaces.
        DatabaseVolumeEngine ve = new DatabaseVolumeEngine("Database Volume");
        engines.add(ve);
        // Its database engine goes to the front of the list, so it is shut down before the volume.
        engines.add(0, ve.getDatabaseEngine());
        // The table must exist before roundTrip saves into it.
        ve.createTables();
        String missing = roundTrip(ve, false);
        assertTrue(missing, missing.contains("id1"));
        // Allows one second of slack below the current time when comparing the stored date.
        long before = System.currentTimeMillis() - 1000;
        ve.saveBytes("p", new StringId("dated"), "x".getBytes());
        assertTrue(ve.getLastModifiedDate("p", new StringId("dated")).getValue().getTime() >= before);
    }

    static FileTransferProtocolEngineInitializer transfer(int port, boolean sftp)
    {
        // Settings for the local FTP or SFTP server, with the same user and password the tests
        // start those servers with.
        FileTransferProtocolEngineInitializer fi = new FileTransferProtocolEngineInitializer();
        fi.setRemoteHostName("127.0.0.1");
        fi.setRemotePort((short) port);
        fi.setLoginId("user");
        fi.setPassword("secret");
        fi.setUseSFTP(sftp);
        return fi;
    }

    @Test
    public void ftpVolumeKeepsBytesOnTheSftpServer() throws Exception
    {
        File root = tmp.newFolder("sftp");
        File home = tmp.newFolder("home");
        SshServer sftp = TransferServers.startSftp(root, "user", "secret", home);
        new File(root, "ftpvol/in/a").mkdirs();     // the SFTP server makes no folders with a
        new File(root, "ftpvol/out").mkdirs();      // trailing '/', as the engine asks them
        String userHome = System.getProperty("user.home");
        // user.home is pointed at the home folder given to the server and restored in finally, so
        // other tests see the original value.
        System.setProperty("user.home", home.getPath());
        try
        {
            XMLEngine.writeEngineInitializer("Volume SFTP", transfer(sftp.getPort(), true));
            FTPVolumeEngineInitializer vi = mount(new FTPVolumeEngineInitializer(), "/ftpvol");
            vi.setFTPEngineName("Volume SFTP");
            String missing = roundTrip(start("FTP Volume", vi), true);
            // For this volume the error names the full remote path of the deleted object.
            assertTrue(missing, missing.contains("ftpvol/out/id1"));
        }
        finally
        {
            System.setProperty("user.home", userHome);
            sftp.stop();
        }
    }

    @Test
    public void ftpHttpVolumeWritesOverFtpAndReadsOverHttp() throws Exception
    {
        File root = tmp.newFolder("ftp");
        // FTP and HTTP serve the same root, so what the volume writes over FTP it reads back over
        // HTTP.
        FtpServer ftp = TransferServers.startFtp(root, "user", "secret");
        HttpServer http = TransferServers.startHttp(root);
        try
        {
            XMLEngine.writeEngineInitializer("Volume FTP", transfer(TransferServers.ftpPort(ftp), false));
            HyperTextTransferProtocolEngineInitializer hi = new HyperTextTransferProtocolEngineInitializer();
            hi.setURL("http://127.0.0.1:" + http.getAddress().getPort());
            XMLEngine.writeEngineInitializer("Volume Web", hi);
            FTPHTTPVolumeEngineInitializer fhi = mount(new FTPHTTPVolumeEngineInitializer(), "/webvol");
            fhi.setFTPEngineName("Volume FTP");
            fhi.setHTTPEngineName("Volume Web");
            VolumeEngine ve = start("FTP HTTP Volume", fhi);
            for (int i = 0; i < 12; i++)    // 12 saves in one run, beside the object moved below
            {
                ve.saveBytes("in/a", new StringId("beside" + i), "b".getBytes());
            }
            String missing = roundTrip(ve, false);
            // Reading the deleted object over HTTP gives a 404 response.
            assertTrue(missing, missing.toLowerCase().contains("404 - not found"));
            // Files written over FTP land under the mount folder inside root.
            assertTrue(new File(root, "webvol/in/a/beside11").isFile());
        }
        finally
        {
            http.stop(0);
            ftp.stop();
        }
    }

    @Test
    public void httpVolumeKeepsBytesThroughTheStorageServer() throws Exception
    {
        File root = tmp.newFolder("server");
        // Port 0 lets the storage HTTP server pick a free port, read back for the URL.
        HttpServer server = new StorageHTTPEngine(root, "user", "secret").start(0);
        try
        {
            HyperTextTransferProtocolEngineInitializer hi = new HyperTextTransferProtocolEngineInitializer();
            hi.setURL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            hi.setLoginId("user");
            hi.setPassword("secret");
            XMLEngine.writeEngineInitializer("Storage Web", hi);
            // The mount is a canonical path under the server's root.
            HTTPVolumeEngineInitializer vi = mount(new HTTPVolumeEngineInitializer(), new File(root, "files").getCanonicalPath());
            vi.setHTTPEngineName("Storage Web");
            String missing = roundTrip(start("HTTP Volume", vi), true);
            assertTrue(missing, missing.contains("An error occurred on the server: The file") && missing.contains("does not exist"));

            // A wrong password is refused by the server.
            hi.setPassword("wrong");
            XMLEngine.writeEngineInitializer("Wrong Web", hi);
            vi.setHTTPEngineName("Wrong Web");
            roundTrip(start("Wrong HTTP Volume", vi), false);
            // Reached only when no DataResourceException is thrown; the AssertionError from fail
            // is not caught by the catch below.
            fail("a wrong password must be refused");
        }
        catch (DataResourceException refused)
        {
            assertTrue(refused.getMessage(), refused.getMessage().contains("The login is not valid."));
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void httpVolumeAsksTheServerToShred() throws Exception
    {
        HttpServer server = TransferServers.startHttp(tmp.newFolder("web"));
        try
        {
            HyperTextTransferProtocolEngineInitializer hi = new HyperTextTransferProtocolEngineInitializer();
            hi.setURL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            hi.setLoginId("user");
            hi.setPassword("secret");
            XMLEngine.writeEngineInitializer("Shred Web", hi);
            HTTPVolumeEngineInitializer vi = mount(new HTTPVolumeEngineInitializer(), "/vol");
            vi.setHTTPEngineName("Shred Web");
            start("Shred Volume", vi).deleteBytes("in", new StringId("id1"), false, true);
            // The most recent POST the HTTP server recorded carries the shred flag sent by
            // deleteBytes.
            Map<String, String> post = TransferServers.posts.get(TransferServers.posts.size() - 1);
            assertEquals(post.toString(), "true", post.get("shred"));
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void internalDatabaseCheckPointReplicatesItsBackup() throws Exception
    {
        XMLEngine.writeEngineInitializer("Offsite", mount(new OperatingSystemVolumeEngineInitializer(), new File(dir, "offsite").getPath()));
        InternalDatabaseEngineInitializer ei = new InternalDatabaseEngineInitializer("Replicated Db");
        // Checkpointing with replication on makes the engine copy its backup to the "Offsite"
        // volume.
        ei.setCheckPointInterval(1000);
        ei.setReplicateOnCheckPoint(true);
        ei.setReplicateVolumeEngine("Offsite");
        XMLEngine.writeEngineInitializer("Replicated Db", ei);
        InternalDatabaseEngine ide = new InternalDatabaseEngine("Replicated Db");
        engines.add(ide);
        File backup = new File(dir, "offsite/Replicated Db.tar.gz");
        // Waits up to 150 × 100 ms = 15 s, stopping as soon as the backup appears.
        for (int i = 0; i < 150 && !backup.exists(); i++)
        {
            Thread.sleep(100);
        }
        // On failure the message lists what the offsite folder holds.
        assertTrue(Arrays.toString(new File(dir, "offsite").list()), backup.length() > 0);
    }
}
