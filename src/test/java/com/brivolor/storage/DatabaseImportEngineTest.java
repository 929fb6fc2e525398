/*
 * Runs DatabaseImportEngine's main against settings written to a temporary folder, then checks the
 * stored rows in this JVM. The first test creates the table with InternalDatabaseEngine's main,
 * imports two files with moving on, and reads the rows back through a DatabaseEngine. The second
 * test provides no table and no database settings. It expects the failed insert to be reported and
 * the file to be kept.
 */
package com.brivolor.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivolor.data.ByteArrayValue;
import com.brivolor.data.DatabaseEngine;
import com.brivolor.data.TimestampValue;
import com.brivolor.data.ValueSet;
import com.brivolor.engine.XMLEngine;
import com.brivolor.testutil.Jvm;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The database-import job: DatabaseImportEngine's main stores each file's bytes, name parts and
 * import time as a row of the table its settings name, through the database engine named there.
 */
public class DatabaseImportEngineTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * XMLEngine's settings folder is set statically. The first test points it at a temporary
     * folder, and resetting it after every test keeps later tests in this JVM from looking in a
     * deleted folder.
     */
    @After
    public void resetXMLDirectory()
    {
        XMLEngine.setXMLDirectory(null);
    }

    @Test
    public void mainStoresFilesAsRows() throws Exception
    {
        File dir = tmp.getRoot();
        // Creates the table by passing the SQL statement as the internal database engine's
        // argument, with dir as the working directory, as the import uses later.
        Jvm r = Jvm.run(dir, "com.brivolor.data.InternalDatabaseEngine",
            "CREATE TABLE files (bytes varbinary(100000), name varchar(255), ext varchar(20), stamp timestamp)");
        assertEquals(r.toString(), 0, r.exit);
        DatabaseImportEngineInitializer ei = new DatabaseImportEngineInitializer("DB Import");
        ei.setDatabaseTableName("files");
        ei.setDatabaseFileBytesColumn("bytes");
        ei.setDatabaseFileNamePrefixColumn("name");
        ei.setDatabaseFileNameExtensionColumn("ext");
        ei.setDatabaseTimestampColumn("stamp");
        // With moving on, imported files must be gone from dir after the import.
        ei.setMoveFiles(true);
        XMLEngine.writeEngineInitializer("DB Import", ei, dir.getPath());
        Files.write(new File(dir, "a.pdf").toPath(), "%PDF-1.4".getBytes());
        Files.write(new File(dir, "b.png").toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
        // Allows one second of slack, so the stamp check still passes if the stored time is
        // slightly behind this reading.
        long before = System.currentTimeMillis() - 1000;

        r = Jvm.run(dir, "com.brivolor.storage.DatabaseImportEngine", "DB Import", "a.pdf", "b.png");
        assertEquals(r.toString(), 0, r.exit);
        // A zero exit alone isn't enough: any exception printed to standard error also fails the
        // test.
        assertTrue(r.toString(), !r.err.contains("Exception"));
        assertTrue(!new File(dir, "a.pdf").exists() && !new File(dir, "b.png").exists());

        // Points this JVM's settings lookup at dir, where the import ran, so "Database Engine"
        // here reaches the same settings.
        XMLEngine.setXMLDirectory(dir.getPath());
        DatabaseEngine de = new DatabaseEngine("Database Engine");
        try
        {
            // Ordering by name puts a before b, so vs[0] is a.pdf and vs[1] is b.png.
            ValueSet[] vs = de.execute("select name, ext, bytes, stamp from files order by name");
            assertEquals(2, vs.length);
            assertEquals("a", vs[0].getValue("name").toString());
            assertEquals("pdf", vs[0].getValue("ext").toString());
            assertArrayEquals("%PDF-1.4".getBytes(), ((ByteArrayValue) vs[0].getValue("bytes")).getValue());
            assertEquals("png", vs[1].getValue("ext").toString());
            assertTrue(((TimestampValue) vs[1].getValue("stamp")).getValue().getTime() > before);
        }
        finally
        {
            // Shut down in finally, so the database is released even when an assertion fails.
            de.shutDown();
        }
    }

    @Test
    public void aDatabaseEngineWithoutSettingsStopsTheImportAndKeepsTheFile() throws Exception
    {
        File dir = tmp.getRoot();
        DatabaseImportEngineInitializer ei = new DatabaseImportEngineInitializer("DB Import");
        // No table is created, and dir holds no "Database Engine" settings.
        ei.setDatabaseTableName("nosuchtable");
        ei.setDatabaseFileBytesColumn("bytes");
        ei.setMoveFiles(true);
        XMLEngine.writeEngineInitializer("DB Import", ei, dir.getPath());
        Files.write(new File(dir, "a.pdf").toPath(), "%PDF".getBytes());
        Jvm r = Jvm.run(dir, "com.brivolor.storage.DatabaseImportEngine", "DB Import", "a.pdf");
        String all = r.out + r.err;
        // Only the bytes column is set, so the insert names just that column. The output must cite
        // both the statement and the missing database URL.
        assertTrue(r.toString(), all.contains("Error executing statement 'insert into nosuchtable (bytes) values (?)'")
            && all.contains("'Database Engine' has no database URL"));
        // Although moving is on, the file stays, because its row was never stored.
        assertTrue(new File(dir, "a.pdf").exists());
    }
}
