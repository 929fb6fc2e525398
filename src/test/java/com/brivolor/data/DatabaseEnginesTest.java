/*
 * Runs the database engines in two ways: as separate JVM processes through Jvm.run, and
 * in-process. Results are checked by reading back the HSQLDB files the engines leave in a per-test
 * TemporaryFolder. In-process engines find their settings by name through XMLEngine's static XML
 * directory, which each test points at its folder and the @After method resets. Every in-process
 * engine is shut down in a finally block. A later engine on the same database files is only
 * started after the earlier one has been shut down.
 */
package com.brivolor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivolor.engine.ActiveThread;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.io.SerialUtility;
import com.brivolor.storage.AuditEngine;
import com.brivolor.storage.AuditEngineInitializer;
import com.brivolor.testutil.Jvm;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The internal-db, oracle-db, idme and audit jobs: the database engines' mains run statements on
 * HSQLDB file databases in the working folder.
 */
public class DatabaseEnginesTest
{
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so no database files
     * carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void resetXMLDirectory()
    {
        // The XML directory is static and shared by every test in the JVM; leaving it set would
        // point the next test at a folder that has already been deleted.
        XMLEngine.setXMLDirectory(null);
    }

    @Test
    public void internalDatabaseMainKeepsRowsBetweenRuns() throws Exception
    {
        File dir = tmp.getRoot();
        // Each Jvm.run is a new process started in dir, so the INSERT below only succeeds if the
        // first process left the table on disk.
        Jvm r = Jvm.run(dir, "com.brivolor.data.InternalDatabaseEngine", "CREATE TABLE t (a INT)");
        assertEquals(r.toString(), 0, r.exit);
        r = Jvm.run(dir, "com.brivolor.data.InternalDatabaseEngine", "INSERT INTO t VALUES (1)");
        assertEquals(r.toString(), 0, r.exit);
        // HSQLDB writes rows of a memory table into the .script file named after the database, in
        // its own upper-case, spaceless form, so the expected text differs from the statement
        // sent.
        String script = new String(Files.readAllBytes(new File(dir, "Database Engine.script").toPath()));
        assertTrue(script, script.contains("INSERT INTO T VALUES(1)"));

        // The generated password is in the settings and is what the database now takes.
        XMLEngine.setXMLDirectory(dir.getPath());
        // The engine reads its settings by name from the XML directory just set, so it opens the
        // same database files the two processes used.
        DatabaseEngine de = new DatabaseEngine("Database Engine");
        try
        {
            ValueSet[] vs = de.execute("select a from t");
            // The unquoted column name was upper-cased by HSQLDB, so it is looked up as "A"; the
            // INT column comes back as an IntValue.
            assertEquals(1, ((IntValue) vs[0].getValue("A")).getValue());
            de.execute("insert into t values (2)");
            try
            {
                de.execute("insert into nosuchtable values (2)");
                fail("a bad statement must fail");
            }
            catch (DataResourceException dre)
            {
                // The message must name the missing table in HSQLDB's upper-case form, which shows
                // the database's own error text is carried into the DataResourceException.
                assertTrue(dre.getMessage(), dre.getMessage().contains("NOSUCHTABLE"));
            }
        }
        finally
        {
            de.shutDown();
        }

        // With no shutdown statement (a database that needs none), shutting down closes the pooled connections.
        de = new DatabaseEngine("Database Engine");
        de.setDatabaseShutdownStatement(null);
        // The connection is taken from the pool and handed back before shutDown, so the check
        // below is on a connection that sits idle in the pool, not one still in use.
        java.sql.Connection pooled = de.getConnection();
        de.closeConnection(pooled);
        de.shutDown();
        assertTrue(pooled.isClosed());
    }

    @Test
    public void checkPointWritesBackupAndItsStatementsAreAudited() throws Exception
    {
        File dir = tmp.getRoot();
        InternalDatabaseEngineInitializer ei = new InternalDatabaseEngineInitializer("Db");
        // A short checkpoint interval makes the first checkpoint, and with it the backup archive,
        // happen while the loop below waits.
        ei.setCheckPointInterval(1000);
        ei.setAuditEngineName("Db Audit");
        XMLEngine.writeEngineInitializer("Db", ei, dir.getPath());
        AuditEngineInitializer ai = new AuditEngineInitializer("Db Audit");
        // The two settings name each other: the database names its audit engine, and the audit
        // engine names the database it writes to, with both SQL and method auditing on.
        ai.setDatabaseEngineName("Db");
        ai.setSQLAuditingEnabled(true);
        ai.setMethodAuditingEnabled(true);
        XMLEngine.writeEngineInitializer("Db Audit", ai, dir.getPath());
        XMLEngine.setXMLDirectory(dir.getPath());

        InternalDatabaseEngine ide = new InternalDatabaseEngine("Db");
        try
        {
            File backup = new File(dir, "Db.tar.gz");
            // Polls every 100 ms for at most 100 passes (about ten seconds) and stops as soon as
            // the archive exists; if it never appears, length() is 0 and the assertion prints the
            // folder listing.
            for (int i = 0; i < 100 && !backup.exists(); i++)
            {
                Thread.sleep(100);
            }
            assertTrue("no backup in " + java.util.Arrays.toString(dir.list()), backup.length() > 0);
            AuditEngine ae = ide.getAuditEngine();
            String sql = ae.getAuditSQLDataAsXML(null);
            // The engine's own CHECKPOINT must appear in the SQL audit, recorded under the login
            // "system".
            assertTrue(sql, sql.contains("<SQL>CHECKPOINT</SQL>") && sql.contains("<LOGINID>system</LOGINID>"));

            // A statement run without a login (no active thread) is not audited; one with a login is.
            ide.execute("CREATE TABLE x (a INT)");
            assertTrue(!ae.getAuditSQLDataAsXML(null).contains("CREATE TABLE x"));
            ActiveThread at = new ActiveThread("bob", null, "10.0.0.9", Thread.currentThread(), "Db", null, "t", "m", null);
            // Registering an ActiveThread for the current thread under engine "Db" supplies the
            // login and address that the audit records for statements run on this thread.
            EngineRegistry.addActiveThread("Db", at, true);
            try
            {
                ide.execute("INSERT INTO x VALUES (1)");
            }
            finally
            {
                // Removed in finally, so the registry does not keep this thread once the insert
                // has run, or if it throws.
                EngineRegistry.removeActiveThread("Db", at);
            }
            sql = ae.getAuditSQLDataAsXML(null);
            // The expected text also fixes the order of elements in one audit record: statement,
            // then login, then address.
            assertTrue(sql, sql.contains("<SQL>INSERT INTO x VALUES (1)</SQL><LOGINID>bob</LOGINID><IPADDRESS>10.0.0.9</IPADDRESS>"));

            // Method auditing is called directly here and is read back through its own XML query,
            // separate from the SQL audit.
            ae.auditMethod("src", "saveFile", new String[] { "a.pdf" }, "bob", "127.0.0.1");
            String method = ae.getAuditMethodDataAsXML(null);
            assertTrue(method, method.contains("<METHOD>saveFile</METHOD>") && method.contains("a.pdf"));
        }
        finally
        {
            ide.shutDown();
        }

        // Started again on the same database, the audit tables exist already and are kept.
        InternalDatabaseEngine again = new InternalDatabaseEngine("Db");
        try
        {
            // The method record written before the restart must still be there, which shows the
            // existing audit tables were kept and not recreated empty.
            assertTrue(again.getAuditEngine().getAuditMethodDataAsXML(null).contains("saveFile"));
        }
        finally
        {
            again.shutDown();
        }
    }

    @Test
    public void oracleMainRewritesStatementsForOracle() throws Exception
    {
        File dir = tmp.getRoot();
        InternalDatabaseEngineInitializer ei = new InternalDatabaseEngineInitializer("Oracle Engine");
        // The Oracle engine is run on HSQLDB opened in Oracle syntax mode, so HSQLDB accepts the
        // statements after the engine rewrites them.
        ei.setDatabaseDriver("org.hsqldb.jdbcDriver");
        ei.setDatabaseURL("jdbc:hsqldb:file:" + new File(dir, "ora").getPath() + ";sql.syntax_ora=true");
        ei.setDatabaseUser("SA");
        ei.setDatabasePassword("");
        // With SHUTDOWN as the shutdown statement, HSQLDB writes ora.script when each process
        // ends, and the checks on that file below depend on it.
        ei.setDatabaseShutdownStatement("SHUTDOWN");
        XMLEngine.writeEngineInitializer("Oracle Engine", ei, dir.getPath());

        // "cached table", bigint and boolean become Oracle's table, number(19) and char; true
        // becomes 1.
        Jvm r = Jvm.run(dir, "com.brivolor.data.OracleDatabaseEngine", "Oracle Engine",
            "CREATE CACHED TABLE t (id bigint, flag boolean, name varchar(20))");
        assertEquals(r.toString(), 0, r.exit);
        r = Jvm.run(dir, "com.brivolor.data.OracleDatabaseEngine", "Oracle Engine", "INSERT INTO t VALUES (5,true,'x')");
        assertEquals(r.toString(), 0, r.exit);
        String script = new String(Files.readAllBytes(new File(dir, "ora.script").toPath()));
        // MEMORY instead of CACHED shows the "cached" keyword was dropped; DECIMAL(19) and
        // CHARACTER(1) are how HSQLDB records number(19) and char.
        assertTrue(script, script.contains("CREATE MEMORY TABLE PUBLIC.T(ID DECIMAL(19),FLAG CHARACTER(1),NAME VARCHAR(20))"));
        // The boolean true was stored as the character '1'.
        assertTrue(script, script.contains("INSERT INTO T VALUES(5,'1','x')"));

        // "select top n" becomes a ROWNUM condition.
        XMLEngine.setXMLDirectory(dir.getPath());
        OracleDatabaseEngine ode = new OracleDatabaseEngine("Oracle Engine");
        try
        {
            ValueSet[] vs = ode.execute("select top 1 id, flag from t");
            // t holds one row, so a length of 1 confirms the rewritten query ran and returned that
            // row.
            assertEquals(1, vs.length);
            // The number(19) column comes back as a LongValue, and the char column reads as the
            // text "1".
            assertEquals(5L, ((LongValue) vs[0].getValue("id")).getValue());
            assertEquals("1", vs[0].getValue("flag").toString());

            // "= TRUE" in an update (the method's own example) and left(x, n).
            ode.execute("CREATE TABLE p (name varchar(20), selectable boolean)", false, false, false);
            ode.execute("INSERT INTO p VALUES ('Experience',false)", false, false, false);
            ode.execute("UPDATE p SET selectable = TRUE WHERE name = 'Experience'", false, false, false);
            vs = ode.execute("select left(name, 3) as s, selectable from p");
            // left("Experience", 3) gives "Exp".
            assertEquals("Exp", vs[0].getValue("s").toString());
            // "1" shows that the update's TRUE was rewritten in the same way as the insert's true.
            assertEquals("1", vs[0].getValue("selectable").toString());
        }
        finally
        {
            ode.shutDown();
        }
    }

    @Test
    public void managementEngineMainRunsItsTestOnItsTableFiles() throws Exception
    {
        File dir = tmp.getRoot();
        // The engine's table files live in a "database" folder under the working folder, and the
        // metadata must be copied there before the process starts.
        File db = new File(dir, "database");
        db.mkdirs();
        // The table layout the project ships, copied as the README says.
        Files.copy(new File("src/main/resources/database/es_folderTypeDynamicName.metadata").toPath(), new File(db, "es_folderTypeDynamicName.metadata").toPath());
        Jvm r = Jvm.run(dir, "com.brivolor.data.InternalDatabaseManagementEngine", "IDM Engine");
        assertEquals(r.toString(), 0, r.exit);
        // The main runs its own load on that table and prints timings for inserting 50000 objects
        // and for loading them all back.
        assertTrue(r.toString(), r.out.contains("to insert 50000 objects") && r.out.contains("to load all 50000 objects from disk"));
        // Both streams are also scanned, so an exception that is printed while the exit code stays
        // 0 still fails the test.
        assertTrue(r.toString(), !r.out.contains("Exception") && !r.err.contains("Exception"));
        // The files use the lower-cased table name; the index metadata and the first data page
        // must both exist.
        assertTrue(new File(db, "es_foldertypedynamicname.indexmetadata").exists());
        assertTrue(new File(db, "es_foldertypedynamicname-0.data").length() > 0);
        assertEquals(50000, rows(db));

        // A second run adds its rows after those of the first.
        r = Jvm.run(dir, "com.brivolor.data.InternalDatabaseManagementEngine", "IDM Engine");
        assertEquals(r.toString(), 0, r.exit);
        // 100000 shows the second process added another 50000 rows after the first run's rows
        // instead of replacing them.
        assertEquals(100000, rows(db));
    }

    /**
     * Counts rows by deserializing each .data page as a Map and counting only the values that are
     * Lists; a folder with no pages gives 0.
     */
    private static long rows(File db) throws Exception
    {
        long rows = 0;
        for (File page : db.listFiles((d, n) -> n.endsWith(".data")))
        {
            rows += ((Map<?, ?>) SerialUtility.deserialize(Files.readAllBytes(page.toPath()))).values().stream().filter(v -> v instanceof List).count();
        }
        return rows;
    }
}
