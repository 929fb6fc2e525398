/*
 * Drives the storage engine's event monitor from start to finish. Each test writes files under a
 * temporary root and saves HierarchyEvent entries into the "Event Monitor Engine" settings, each
 * entry being an event class plus its entity encoded as XML. It then launches
 * com.brivolor.storage.StorageEngine through Jvm.run, passing "store", the event name and, when
 * needed, a file path relative to the store. The assertions check the run's printed output and
 * exit code, the files the events write, the last time written back into the settings, and the
 * parameters that reach a local StorageWebService subclass. store() runs before each test and
 * builds the files that every path here refers to.
 */
package com.brivolor.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivolor.data.FieldType;
import com.brivolor.data.ObjectType;
import com.brivolor.data.OperatorType;
import com.brivolor.data.SearchCriteria;
import com.brivolor.data.SearchGroup;
import com.brivolor.data.SearchParameter;
import com.brivolor.data.StringValue;
import com.brivolor.distributed.TransferServers;
import com.brivolor.engine.XMLEngine;
import com.brivolor.hierarchy.HierarchyActionEvent;
import com.brivolor.hierarchy.HierarchyEvent;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.EncryptionUtility;
import com.brivolor.testutil.Jvm;
import com.brivolor.webservice.storage.StorageWebService;
import com.brivolor.webservice.storage.StorageWebServiceServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The storage event jobs: the storage server stand-in's main runs an event, built from the event
 * monitor's XML settings, on a file of its store, as the server runs it (the synchronize records
 * event against the storage web service stand-in on 127.0.0.1). The tests check what the events
 * do: their messages, what they write, the last time they keep and the calls they send.
 */
public class StorageEventsTest
{
    /**
     * Gives each test a fresh root that is removed afterwards, so settings files, stores and logs
     * never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Root of the temporary folder; the store, every settings file and every log the events write
     * are resolved against it.
     */
    private File dir;

    /**
     * Builds store/docs with a plain readme and two invoice PDFs, each with a .keywords file
     * holding a Customer value; the search and data tests depend on exactly these names and
     * values.
     */
    @Before
    public void store() throws Exception
    {
        dir = tmp.getRoot();
        write("store/docs/readme.txt", "read me".getBytes());
        write("store/docs/invoice1.pdf", "1".getBytes());
        write("store/docs/invoice1.pdf.keywords", "Customer=Acme".getBytes());
        write("store/docs/invoice2.pdf", "2".getBytes());
        write("store/docs/invoice2.pdf.keywords", "Customer=Bolt".getBytes());
    }

    private void write(String name, byte[] bytes) throws Exception
    {
        // Missing parent folders are created first because Files.write fails when the parent does
        // not exist; an existing file is replaced.
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }

    private byte[] read(String name) throws Exception
    {
        // A missing file throws here, so a test fails instead of comparing against null.
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    /** Writes a file encrypted with the password, as ES Encrypt encrypts it. */
    private void encrypted(String name, String text, String password) throws Exception
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        EncryptionUtility.encryptDataToStream(new ByteArrayInputStream(text.getBytes()), os, password);
        write(name, os.toByteArray());
    }

    private static HierarchyEvent event(String name, Class<?> type, Object entity) throws Exception
    {
        // The name is what the command line uses to pick the event, the class name is what the
        // engine instantiates, and the settings are the XML form of the entity, which lastTime
        // decodes again.
        HierarchyEvent he = new HierarchyEvent();
        he.setName(name);
        he.setClassName(type.getName());
        he.setSettings(XMLUtility.encode(entity));
        return he;
    }

    /** Writes the event monitor's settings: the events, and the action events that follow them. */
    private void monitor(HierarchyEvent[] events, HierarchyActionEvent... acts) throws Exception
    {
        // Each call replaces the whole initializer, so calling monitor a second time overwrites
        // the earlier events rather than adding to them; the file it writes in dir is the one
        // lastTime reads back.
        EventMonitorEngineInitializer ei = new EventMonitorEngineInitializer();
        ei.setEvents(events);
        ei.setActionEvents(acts);
        XMLEngine.writeEngineInitializer("Event Monitor Engine", ei, dir.getPath());
    }

    private Jvm run(String... args) throws Exception
    {
        // The store name always comes first, e.g. run("Decrypt", "docs/a.txt") passes ["store",
        // "Decrypt", "docs/a.txt"] to StorageEngine's main.
        String[] all = new String[args.length + 1];
        all[0] = "store";
        System.arraycopy(args, 0, all, 1, args.length);
        return Jvm.run(dir, "com.brivolor.storage.StorageEngine", all);
    }

    private static SearchGroup filesNamedLike(String name)
    {
        // One case-insensitive LIKE criterion on file names; with "INVOICE%" both invoices match,
        // and with "invoice_.pdf" invoice1.pdf and invoice2.pdf match but readme.txt does not.
        SearchCriteria sc = new SearchCriteria();
        sc.setObjectType(ObjectType.FILE);
        sc.setFieldType(FieldType.NAME);
        sc.setOperatorType(OperatorType.LIKE);
        sc.setIgnoreCase(true);
        sc.setSearchValue(new StringValue(name));
        SearchParameter sp = new SearchParameter();
        sp.setSearchCriteria(sc);
        SearchGroup sg = new SearchGroup();
        sg.setSearchParameters(new SearchParameter[] { sp });
        return sg;
    }

    @Test
    public void decryptEventStoresAnEncryptedFileDecrypted() throws Exception
    {
        encrypted("store/docs/a.txt", "secret text", "pw");
        DecryptEventEntity de = new DecryptEventEntity();
        de.setPassword("pw");
        de.setVerifiedPassword("pw");
        monitor(new HierarchyEvent[] { event("Decrypt", DecryptEvent.class, de) });
        // With -save the engine rewrites the monitor settings; the next assertion checks that the
        // saved XML no longer holds the password as a bare element value.
        Jvm r = run("-save");
        assertTrue(r.toString(), r.out.contains("Saved the settings of 1 event(s)."));
        assertTrue(!new String(read("Event Monitor Engine.xml")).contains(">pw<"));

        r = run("Decrypt", "docs/a.txt");
        assertTrue(r.toString(), r.out.contains("'a.txt' decrypted."));
        // A second run on the same file shows that the event recognises a file that is already
        // decrypted instead of failing on it.
        r = run("Decrypt", "docs/a.txt");
        assertTrue(r.toString(), r.out.contains("'a.txt' was already decrypted."));
    }

    @Test
    public void reEncryptEventChangesThePasswordAndRefusesAWrongOldOne() throws Exception
    {
        encrypted("store/docs/a.txt", "secret text", "old");
        ReEncryptEventEntity good = new ReEncryptEventEntity();
        good.setOldPassword("old");
        good.setPassword("new");
        good.setVerifiedPassword("new");
        ReEncryptEventEntity bad = new ReEncryptEventEntity();
        bad.setOldPassword("wrong");
        bad.setPassword("new");
        bad.setVerifiedPassword("new");
        // The two events differ only in the old password, so the failing "Bad" run leaves the file
        // encrypted with "old" for the "ReEncrypt" run that follows.
        monitor(new HierarchyEvent[] { event("ReEncrypt", ReEncryptEvent.class, good), event("Bad", ReEncryptEvent.class, bad) });
        run("-save");

        Jvm r = run("Bad", "docs/a.txt");
        // A wrong old password ends the process with exit code 1 and reports the failure.
        assertEquals(r.toString(), 1, r.exit);
        assertTrue(r.toString(), r.out.contains("Re-encrypt failed because the old password is incorrect for 'a.txt'"));
        r = run("ReEncrypt", "docs/a.txt");
        assertTrue(r.toString(), r.out.contains("'a.txt' re-encrypted."));
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // Decrypting with "new" proves that the stored bytes were actually re-encrypted, not just
        // reported as such.
        EncryptionUtility.decryptDataToStream(new ByteArrayInputStream(read("store/docs/a.txt")), plain, "new", 0);
        assertEquals("secret text", plain.toString());
    }

    @Test
    public void evaluateEventAnswersItsValueWithTheFilesTagsAndKeepsUnknownOnes() throws Exception
    {
        EvaluateEventEntity ee = new EvaluateEventEntity();
        // On invoice1.pdf, %name% becomes "invoice1.pdf", while the unknown tag is left as
        // written.
        ee.setValue("%name%, %nosuchtag%");
        monitor(new HierarchyEvent[] { event("Evaluate", EvaluateEvent.class, ee) });
        Jvm r = run("Evaluate", "docs/invoice1.pdf");
        assertTrue(r.toString(), r.out.contains("invoice1.pdf, %nosuchtag%"));
    }

    @Test
    public void writeToLogEventAppendsItsTextToTheFileItNames() throws Exception
    {
        WriteToLogEventEntity we = new WriteToLogEventEntity();
        // The log file name takes tags too, so on invoice1.pdf it resolves to
        // logs/invoice1.pdf.log under dir.
        we.setLogFileName("logs/%name%.log");
        we.setTextToWrite("paid;");
        monitor(new HierarchyEvent[] { event("Log", WriteToLogEvent.class, we) });
        // Two runs on the same file append the text twice, which gives "paid;paid;" rather than a
        // single copy.
        run("Log", "docs/invoice1.pdf");
        Jvm r = run("Log", "docs/invoice1.pdf");
        assertTrue(r.toString(), r.out.contains("Text written to 'logs/invoice1.pdf.log'"));
        assertEquals("paid;paid;", new String(read("logs/invoice1.pdf.log")));
    }

    @Test
    public void searchEventFiresTheEmulatedActionOnEachFileFound() throws Exception
    {
        SearchEventEntity se = new SearchEventEntity();
        se.setSearchValue(filesNamedLike("INVOICE%"));
        se.setEventNames(new String[] { "Found" });
        // This action type must equal the HierarchyActionEvent's action type name; that link makes
        // each found file fire the event named Found, whose %name% appends the file's name to
        // found.log.
        se.setActionTypeToEmulate("invoiceFound");
        se.setDetailedResults(true);
        WriteToLogEventEntity we = new WriteToLogEventEntity();
        we.setLogFileName("found.log");
        we.setTextToWrite("%name%;");
        HierarchyActionEvent found = new HierarchyActionEvent();
        found.setActionTypeName("invoiceFound");
        found.setEventName("Found");
        monitor(new HierarchyEvent[] { event("Search", SearchEvent.class, se), event("Found", WriteToLogEvent.class, we) }, found);
        Jvm r = run("Search");
        // With detailed results the output lists each found file's quoted name, invoice1.pdf
        // before invoice2.pdf.
        assertTrue(r.toString(), r.out.contains(": 'invoice1.pdf','invoice2.pdf'"));
        assertEquals("invoice1.pdf;invoice2.pdf;", new String(read("found.log")));

        // Without detailed results the summary counts them.
        se.setDetailedResults(false);
        // event() encodes the entity when it is called, so changing se has no effect until the
        // settings are written again.
        monitor(new HierarchyEvent[] { event("Search", SearchEvent.class, se), event("Found", WriteToLogEvent.class, we) }, found);
        r = run("Search");
        assertTrue(r.toString(), r.out.contains("2 objects were found."));
    }

    @Test
    public void getSearchDataEventJoinsTheFieldsOfTheFilesFound() throws Exception
    {
        GetSearchDataEventEntity ge = new GetSearchDataEventEntity();
        ge.setSearchValue(filesNamedLike("invoice_.pdf"));
        // "Customer" is read from each file's keywords and "%name%" is the file's name; the
        // selected values are joined with the delimiter.
        ge.setFieldsToSelect(new String[] { "Customer", "%name%" });
        ge.setDelimiter(",");
        // The values that the Excluded event yields are left out of the joined result.
        ge.setSearchValuesToExclude(new String[] { "Excluded" });
        EvaluateEventEntity excluded = new EvaluateEventEntity();
        excluded.setValue("invoice2.pdf,Nobody");
        monitor(new HierarchyEvent[] { event("Data", GetSearchDataEvent.class, ge), event("Excluded", EvaluateEvent.class, excluded) });
        // The run is on readme.txt, which the search does not match; the files searched do not
        // depend on the file that is passed.
        Jvm r = run("Data", "docs/readme.txt");
        // Acme and invoice1.pdf come from the first invoice, and Bolt comes from the second, whose
        // name is excluded.
        assertTrue(r.toString(), r.out.contains("Acme,invoice1.pdf,Bolt\n"));
    }

    @Test
    public void replicateVolumeEventReplicatesTheNamedVolume() throws Exception
    {
        write("archive/2024/a.pdf", "A".getBytes());
        write("archive/b.txt", "B".getBytes());
        OperatingSystemVolumeEngineInitializer archive = new OperatingSystemVolumeEngineInitializer();
        archive.setMountName(new File(dir, "archive").getPath());
        // Archive lists Copy as its replica, which is the volume the Replicate event copies to.
        archive.setReplicatedVolumeEngines(new String[] { "Copy" });
        XMLEngine.writeEngineInitializer("Archive", archive, dir.getPath());
        // The copy is an FTP volume over SFTP (serving dir, its folders made), and the run ends by itself.
        File home = tmp.newFolder("home");
        SshServer sftp = TransferServers.startSftp(dir, "user", "secret", home);
        new File(dir, "copy/2024").mkdirs();
        // Reuses VolumeEnginesTest.transfer to write SFTP settings that point at this server's
        // port.
        XMLEngine.writeEngineInitializer("Sftp", VolumeEnginesTest.transfer(sftp.getPort(), true), dir.getPath());
        FTPVolumeEngineInitializer copy = new FTPVolumeEngineInitializer();
        // The SFTP server serves dir, so the mount "/copy" maps to dir/copy, where the assertions
        // read the copies.
        copy.setMountName("/copy");
        copy.setFTPEngineName("Sftp");
        XMLEngine.writeEngineInitializer("Copy", copy, dir.getPath());
        ReplicateVolumeEngineEventEntity re = new ReplicateVolumeEngineEventEntity();
        re.setVolumeEngineName("Archive");
        monitor(new HierarchyEvent[] { event("Replicate", ReplicateVolumeEngineEvent.class, re) });
        // No file argument is passed; the JVM options make AWT headless and set user.home to the
        // same folder the SFTP server was given.
        Jvm r = Jvm.run(dir, new String[] { "-Djava.awt.headless=true", "-Duser.home=" + home }, "com.brivolor.storage.StorageEngine", "store", "Replicate");
        // The server is stopped before the assertions, so a failing assertion does not leave it
        // running.
        sftp.stop();
        // Both archive files, the one in a subfolder and the one at the top, count toward the
        // reported total of 2.
        assertTrue(r.toString(), r.out.contains("Replication of volume engine 'Archive' completed at '") && r.out.contains("' for 2 file(s)."));
        assertEquals("A", new String(read("copy/2024/a.pdf")));
        assertEquals("B", new String(read("copy/b.txt")));
    }

    /** The last time that the synchronize records event of that name keeps in the monitor's settings. */
    private String lastTime(String name) throws Exception
    {
        // The engine rewrote the settings file in its own process, so it is read back from disk;
        // the result is null when no event has that name.
        EventMonitorEngineInitializer ei = (EventMonitorEngineInitializer) XMLEngine.getEngineInitializerFromXMLFile(new File(dir, "Event Monitor Engine.xml").getPath());
        for (HierarchyEvent he : ei.getEvents())
        {
            if (he.getName().equals(name))
            {
                return ((SynchronizeRecordsEventEntity) XMLUtility.decode(he.getSettings())).getLastTime();
            }
        }
        return null;
    }

    @Test
    public void synchronizeRecordsEventKeepsItsLastTimeAndPushesTheRecordsChangedSince() throws Exception
    {
        // Synchronized because the web service is called from the server's threads while the test
        // reads the list.
        final List<String> pushes = Collections.synchronizedList(new ArrayList<String>());
        StorageWebService service = new StorageWebService(new File(dir, "remote"), "user", "secret")
        {
            // Records the parameters of each incremental time-based synchronization call, then
            // delegates, so the service still does its real work.
            public synchronized String call(boolean byteArray, String login, String pass, String method, String[] parms)
            {
                if (method.equals("synchronizeRecordsIncrementallyForTablesWithTime"))
                {
                    pushes.add(Arrays.toString(parms));
                }
                return super.call(byteArray, login, pass, method, parms);
            }
        };
        // Points the service's synchronization at the local store folder.
        service.setSynchronizeStore(new File(dir, "store"));
        // Port 0 lets the server bind any free port, which getPort then reports to the settings
        // below.
        StorageWebServiceServer server = new StorageWebServiceServer(service, 0);
        try
        {
            // Writes the settings of the remote engine named "Remote", pointing at the port the
            // server bound, with the password "secret".
            RemoteStorageEngineTest.settings(dir, "Remote", server.getPort(), null, "secret");
            SynchronizeRecordsEventEntity pull = new SynchronizeRecordsEventEntity();
            pull.setRemoteStorageEngineName("Remote");
            SynchronizeRecordsEventEntity push = new SynchronizeRecordsEventEntity();
            push.setRemoteStorageEngineName("Remote");
            push.setPush(true);
            SynchronizeRecordsEventEntity all = new SynchronizeRecordsEventEntity();
            all.setRemoteStorageEngineName("Remote");
            all.setPush(true);
            all.setUseObjectContext(true);
            monitor(new HierarchyEvent[] { event("Pull", SynchronizeRecordsEvent.class, pull), event("Push", SynchronizeRecordsEvent.class, push), event("Push all", SynchronizeRecordsEvent.class, all) });
            // The tables reported, joined by ';', when the object context is not used.
            String tables = "es_objectSecurity;es_file;es_version;es_keywordValue;es_imageMarkup";
            Jvm r = run("Pull", "docs/readme.txt");
            assertTrue(r.toString(), r.out.contains("Successfully completed pull synchronization with 'Remote' at '") && r.out.contains("' for tables: " + tables));
            // A successful pull stores a last time in that event's settings.
            assertNotNull(lastTime("Pull"));

            r = run("Push", "docs/readme.txt");
            assertTrue(r.toString(), r.out.contains("Successfully completed push synchronization with 'Remote'"));
            // The time kept by the first push is the one the second push must send.
            String kept = lastTime("Push");
            run("Push", "docs/readme.txt");
            // The first push sends no time, the next the time the first kept.
            assertEquals(Arrays.asList("[" + tables + ", ]", "[" + tables + ", " + kept + "]"), pushes);

            // With the object context every table is pushed, as the result says.
            r = run("Push all", "docs/readme.txt");
            // "Push all" has never run before, so pushes.get(2) carries "all" and an empty time.
            assertTrue(r.toString(), r.out.contains("' for tables: all"));
            assertEquals("[all, ]", pushes.get(2));
        }
        finally
        {
            // Closed in finally so the server does not stay bound when an assertion fails.
            server.close();
        }
    }
}
