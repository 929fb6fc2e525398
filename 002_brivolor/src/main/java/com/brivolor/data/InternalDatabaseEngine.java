/*
 * Runs an embedded HSQLDB database as an engine. Construction fills in any missing connection
 * settings (driver, a file URL under the working directory, user, shutdown statement) and saves
 * each one, then builds or updates the connection pool and sets the SA password before the
 * superclass init runs. A checkpoint thread is started on initialize or property reload and
 * stopped on shutdown. checkPoint issues CHECKPOINT, writes a hot backup archive into the working
 * directory and, when configured, calls replicate, which copies matching working-directory files
 * into a volume engine. The checkpoint and replication settings are read from the
 * InternalDatabaseEngineInitializer returned by getProperties.
 */
package com.brivolor.data;

import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.ActiveThread;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.FileUtility;
import com.brivolor.io.GUIDUtility;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.LicenseEngine;
import com.brivolor.storage.DatabaseVolumeEngine;
import com.brivolor.storage.VolumeEngine;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class InternalDatabaseEngine extends DatabaseEngine
{

    /**
     * Holds the background checkpoint thread, or null when none is running. initializeCallback and
     * reinitializePropertiesCallback start a thread only while this is null. shutDownCallback
     * stops the thread and clears the field, so a later initialize can start a fresh one.
     */
    private InternalDatabaseEngineCheckPointThread checkPointThread = null;

    /**
     * Runs no init. getStaticInitializerString uses this constructor to build a default
     * initializer without touching a database.
     */
    public InternalDatabaseEngine() {}

    /**
     * Each constructor lets the superclass set up the name and properties first, then runs init.
     * ThreadDeath is rethrown unchanged so that stopping a thread still works. Any other failure
     * is logged and rewrapped as an InitializeException carrying the original cause.
     */
    public InternalDatabaseEngine( String name )
        throws InitializeException
    {
        super( name );
        try {
            init();
        }
        catch( ThreadDeath tdd ) {
            throw tdd;
        }
        catch( Throwable t ) {
            log( t, "error" );
            throw new InitializeException( t.getMessage(), t );
        }
    }

    public InternalDatabaseEngine( String name, String xmlString )
        throws InitializeException
    {
        super( name, xmlString );
        try {
            init();
        }
        catch( ThreadDeath tdd ) {
            throw tdd;
        }
        catch( Throwable t ) {
            log( t, "error" );
            throw new InitializeException( t.getMessage(), t );
        }
    }

    public InternalDatabaseEngine( String name, DistributedEngineInitializer dei )
        throws InitializeException
    {
        super( name, dei );
        try {
            init();
        }
        catch( ThreadDeath tdd ) {
            throw tdd;
        }
        catch( Throwable t ) {
            log( t, "error" );
            throw new InitializeException( t.getMessage(), t );
        }
    }

    // doubles single quotes so the value can be placed inside an SQL string literal
    private static String escapeQuotes( String value ) {
        if( value == null ) {
            return null;
        }
        // Example: the value it's becomes it''s, which the database reads back as the original
        // single quote.
        return value.replace( "'", "''" );
    }

    /**
     * Only the exact lowercase value "sa" is rewritten, so the default user stored by init is
     * reported as SA, matching the name used in the ALTER USER SA statements. Any other spelling,
     * such as "Sa", is returned unchanged. The null check on the user inside init also goes
     * through this override.
     */
    public String getDatabaseUser() {
        String user = super.getDatabaseUser();
        if( user != null && user.equals( "sa" ) ) {
            return "SA";
        }
        return user;
    }

    protected void init()
        throws InitializeException
    {
        try {
            // Set only when the stored password was null or empty. In that case a new GUID
            // password is generated and applied to SA below, instead of reapplying the stored one.
            boolean setSAPassword = false;
            // Each missing setting gets a default and is saved at once. Defaults written before a
            // later failure therefore stay in the properties.
            if( getDatabaseName() == null ) {
                setDatabaseName( getName() );
                saveProperties();
            }
            if( getDatabaseDriver() == null ) {
                setDatabaseDriver( "org.hsqldb.jdbcDriver" );
                saveProperties();
            }
            if( getDatabaseURL() == null ) {
                // Example: working directory /data/db and database name Orders give
                // jdbc:hsqldb:/data/db/Orders, so the database files live beside the backup
                // archive and are found by replicate.
                setDatabaseURL( "jdbc:hsqldb:" + getWorkingDirectory() + "/" + getDatabaseName() );
                saveProperties();
            }
            if( getDatabaseUser() == null ) {
                setDatabaseUser( "sa" );
                saveProperties();
            }
            String dbpwd = getDatabasePassword();
            // A null password is normalised to the empty string and saved. It is replaced by the
            // generated GUID a few steps later.
            if( dbpwd == null || dbpwd.equals("")) {
                Engine.log( "Database password is blank for " + getName() + ". Automatically setting a new password..." );
                setDatabasePassword( "" );
                saveProperties();
                setSAPassword = true;
            }
            if( getDatabaseShutdownStatement() == null ) {
                setDatabaseShutdownStatement( "SHUTDOWN" );
                saveProperties();
            }
            // New-password branch. The pool first tries the generated password. If the ALTER
            // fails, the catch falls back to a blank pool password to log in as SA and set the new
            // password, then switches the pool back and runs the statement again under the new
            // password.
            if( setSAPassword ) {
                String pwd = GUIDUtility.generateGUIDString();
                setDatabasePassword( pwd );
                saveProperties();
                if( connectionPool == null ) {
                    connectionPool = new ConnectionPool( getDatabaseDriver(), getDatabaseURL(), getDatabaseUser(), pwd, getMaxConnectionPoolSize(), getInitialConnectionPoolSize(), getMaxWaitTimeForConnectionsInUse() );
                }
                else {
                    connectionPool.setPassword( pwd );
                }
                try {
                    execute( "ALTER USER SA SET PASSWORD '" + escapeQuotes( pwd ) + "'", false );
                }
                catch( ThreadDeath tdd ) {
                    throw tdd;
                }
                catch( Throwable t ) {
                    connectionPool.setPassword( "" );
                    // This retry with a blank password is not guarded, so a failure here escapes
                    // to the outer catch and init fails with an InitializeException.
                    execute( "ALTER USER SA SET PASSWORD '" + escapeQuotes( pwd ) + "'", false );
                    connectionPool.setPassword( pwd );
                    try {
                        execute( "ALTER USER SA SET PASSWORD '" + escapeQuotes( pwd ) + "'", false );
                    }
                    catch( ThreadDeath tdd ) {
                        throw tdd;
                    }
                    catch( Throwable t2 ) {
                        // Retries with the upper-cased password only when the error text contains
                        // invalid authorization specification. After that, the upper-cased form is
                        // what gets saved and used by the pool. Any other error is rethrown.
                        String message = t2.getMessage();
                        if( message != null && message.toLowerCase().indexOf( "invalid authorization specification" ) >= 0 ) {
                            connectionPool.setPassword( pwd.toUpperCase() );
                            execute( "ALTER USER SA SET PASSWORD '" + escapeQuotes( pwd ) + "'", false );
                            setDatabasePassword( pwd.toUpperCase() );
                            saveProperties();
                        }
                        else {
                            throw t2;
                        }
                    }
                }
            }
            else {
                // Existing-password branch. The pool starts with a blank password, which works
                // only while SA has no password yet; the stored password is then applied and the
                // pool switches to it. If the blank login fails, the pool uses the stored password
                // and reruns the ALTER, which succeeds when SA already has that password.
                if( connectionPool == null ) {
                    connectionPool = new ConnectionPool( getDatabaseDriver(), getDatabaseURL(), getDatabaseUser(), "", getMaxConnectionPoolSize(), getInitialConnectionPoolSize(), getMaxWaitTimeForConnectionsInUse() );
                }
                else {
                    connectionPool.setPassword( "" );
                }
                try {
                    execute( "ALTER USER SA SET PASSWORD '" + escapeQuotes( dbpwd ) + "'", false );
                    connectionPool.setPassword( dbpwd );
                }
                catch( ThreadDeath tdd ) {
                    throw tdd;
                }
                catch( Throwable t ) {
                    try {
                        connectionPool.setPassword( dbpwd );
                        execute( "ALTER USER SA SET PASSWORD '" + escapeQuotes( dbpwd ) + "'", false );
                    }
                    catch( ThreadDeath tdd ) {
                        throw tdd;
                    }
                    catch( Throwable t2 ) {
                        String message = t2.getMessage();
                        // Same upper-case fallback as the new-password branch: the pool retries
                        // with the upper-cased stored password, and that form replaces the saved
                        // one.
                        if( message != null && message.toLowerCase().indexOf( "invalid authorization specification" ) >= 0 ) {
                            connectionPool.setPassword( dbpwd.toUpperCase() );
                            execute( "ALTER USER SA SET PASSWORD '" + escapeQuotes( dbpwd ) + "'", false );
                            setDatabasePassword( dbpwd.toUpperCase() );
                            saveProperties();
                        }
                        else {
                            throw t2;
                        }
                    }
                }
            }
            // Runs only after the pool holds a working password, so superclass initialisation gets
            // a usable connection pool.
            super.init();
        }
        catch( ThreadDeath tdd ) {
            throw tdd;
        }
        catch( Throwable t ) {
            throw new InitializeException( t.getMessage(), t );
        }
    }

    protected void shutDownCallback()
        throws DataResourceException
    {
        try {
            // Stops the checkpoint thread before delegating shutdown to the superclass. Problems
            // stopping it are logged as warnings, and the field is cleared either way.
            if( checkPointThread != null ) {
                try {
                    checkPointThread.stop();
                }
                catch( ThreadDeath t ) {
                    // ignoring
                }
                catch( Throwable t ) {
                    log( t, "warning" );
                }
                checkPointThread = null;
            }
            super.shutDownCallback();
        }
        catch( Throwable t2 ) {
            // ignoring
        }
    }

    public void checkPoint()
        throws DataResourceException
    {
        log( getName() + " performing a checkpoint.", "info" );
        long startTime = System.currentTimeMillis();
        // Forces a database checkpoint first, so the backup below starts from freshly written
        // files. The elapsed time in milliseconds is logged afterwards.
        execute( "CHECKPOINT", false, false, false, false, false, true );
        long endTime = System.currentTimeMillis() - startTime;
        log( getName() + " finished checkpoint in " + endTime + " milliseconds.", "info" );
        log( getName() + " performing a local hot backup.", "info" );
        String wd;
        String safeWd;
        String tmpName;
        startTime = System.currentTimeMillis();
        wd = getWorkingDirectory();
        // Adds a separator only when the working directory does not already end in / or \, so the
        // archive name is joined onto a directory path.
        if( wd.charAt( wd.length() - 1 ) != '/' && wd.charAt( wd.length() - 1 ) != '\\' ) {
            wd += File.separator;
        }
        // safeWd is the archive that is kept between checkpoints. tmpName starts equal to it and
        // differs only when an archive already exists.
        safeWd = wd + getName() + ".tar.gz";
        safeWd = StringValue.replaceAll( safeWd, "\\\\", "\\" );
        tmpName = safeWd;
        // wd is the backup target used only when no archive exists yet.
        wd += File.separator + getName() + ".tar.gz";
        wd = StringValue.replaceAll( wd, "\\\\", "\\" );
        // If an archive from an earlier checkpoint exists, the new backup is written to
        // <name>.tmp.tar.gz instead. The old archive is replaced only after the temp file exists,
        // so a failed backup leaves the previous archive in place.
        if( FileUtility.exists( safeWd ) ) {
            String twd = getWorkingDirectory();
            if( twd.charAt( twd.length() - 1 ) != '/' && twd.charAt( twd.length() - 1 ) != '\\' ) {
                twd += File.separator;
            }
            tmpName = twd + getName() + ".tmp.tar.gz";
            tmpName = StringValue.replaceAll( tmpName, "\\\\", "\\" );
        }
        if( !safeWd.equals( tmpName ) ) {
            try {
                execute( "BACKUP DATABASE TO '" + escapeQuotes( tmpName ) + "'", false );
            }
            catch( ThreadDeath tdd ) {
                throw tdd;
            }
            catch( Throwable backupError ) {
                String message = backupError.getMessage();
                // This database message means an earlier aborted backup left work files behind.
                // The temp archive and its -partial file are deleted, and the backup is retried
                // once. A second failure is dropped silently.
                if( message != null && message.toLowerCase().indexOf( "Is somebody else writing to the same file?  If not, remove aborted work file".toLowerCase() ) >= 0 ) {
                    try {
                        FileUtility.delete( tmpName, false, false );
                    }
                    catch( ThreadDeath tdd ) {
                        throw tdd;
                    }
                    catch( Throwable ee ) { /* ignoring this exception */ }
                    try {
                        FileUtility.delete( tmpName + "-partial", false, false );
                    }
                    catch( ThreadDeath tdd ) {
                        throw tdd;
                    }
                    catch( Throwable ee ) { /* ignoring this exception */ }
                    try {
                        execute( "BACKUP DATABASE TO '" + escapeQuotes( tmpName ) + "'", false );
                    }
                    catch( ThreadDeath tdd ) {
                        throw tdd;
                    }
                    catch( Throwable backupError2 ) { /* ignoring this exception */ }
                }
                else {
                    // Any other backup error is logged, and the method goes on to the move step
                    // below.
                    log( backupError, "error" );
                }
            }
            try {
                // The old archive is deleted and the temp file moved into its place only when the
                // temp file exists. Move errors are logged and are not thrown.
                if( FileUtility.exists( tmpName ) ) {
                    FileUtility.delete( safeWd, false, false );
                    FileUtility.move( tmpName, safeWd );
                }
            }
            catch( ThreadDeath tdd ) {
                throw tdd;
            }
            catch( Throwable moveError ) {
                log( moveError, true );
            }
        }
        else {
            // No archive exists yet, so the backup goes straight to wd. Aborted-work-file cleanup
            // and a single retry follow the same pattern as above. Failures are logged as
            // DataResourceException rather than thrown, so checkpointing continues to the
            // replication step.
            try {
                execute( "BACKUP DATABASE TO '" + escapeQuotes( wd ) + "'", false );
            }
            catch( ThreadDeath tdd ) {
                throw tdd;
            }
            catch( Throwable backupError ) {
                String message = backupError.getMessage();
                if( message != null && message.toLowerCase().indexOf( "Is somebody else writing to the same file?  If not, remove aborted work file".toLowerCase() ) >= 0 ) {
                    try {
                        FileUtility.delete( wd, false, false );
                    }
                    catch( ThreadDeath tdd ) {
                        throw tdd;
                    }
                    catch( Throwable ee ) { /* ignoring this exception */ }
                    try {
                        FileUtility.delete( wd + "-partial", false, false );
                    }
                    catch( ThreadDeath tdd ) {
                        throw tdd;
                    }
                    catch( Throwable ee ) { /* ignoring this exception */ }
                    try {
                        execute( "BACKUP DATABASE TO '" + escapeQuotes( wd ) + "'", false );
                    }
                    catch( ThreadDeath tdd ) {
                        throw tdd;
                    }
                    catch( Throwable backupError2 ) {
                        DataResourceException dr = new DataResourceException( "An error occurred while trying to backup the database for '" + getName() + "'.  The backup failed again after removing the work files: " + backupError2.getMessage(), backupError2 );
                        log( dr, "error" );
                    }
                }
                else {
                    DataResourceException dr = new DataResourceException( "An error occurred while trying to backup the database for '" + getName() + "': " + backupError.getMessage(), backupError );
                    log( dr, "error" );
                }
            }
        }
        endTime = System.currentTimeMillis() - startTime;
        log( getName() + " finished local hot backup in " + endTime + " milliseconds.", "info" );
        // Replication runs only when enabled. Unlike backup errors, an exception from replicate
        // propagates out of checkPoint.
        if( getReplicateOnCheckPoint() ) {
            log( getName() + " replicating database files.", "info" );
            startTime = System.currentTimeMillis();
            replicate();
            endTime = System.currentTimeMillis() - startTime;
            log( getName() + " finished the replication successfully in " + endTime + " milliseconds.", "info" );
        }
    }

    protected void initializeCallback()
        throws InitializeException
    {
        // The superclass initialises first. A checkpoint thread is then started only if none is
        // running, so repeated calls do not start a second thread.
        super.initializeCallback();
        if( checkPointThread == null ) {
            checkPointThread = new InternalDatabaseEngineCheckPointThread( this );
            checkPointThread.start();
        }
    }

    protected void reinitializePropertiesCallback( EngineInitializer oldInitializer )
        throws DataResourceException
    {
        // After a property reload, a thread is started only if none is running, for example after
        // shutDownCallback cleared it.
        if( checkPointThread == null ) {
            checkPointThread = new InternalDatabaseEngineCheckPointThread( this );
            checkPointThread.start();
        }
    }

    public void replicate()
        throws DataResourceException
    {
        try {
            InternalDatabaseEngine ide = this;
            String volumeEngineName = ide.getReplicateVolumeEngine();
            // A null or empty volume engine name means nothing is replicated and the method
            // returns normally.
            if( volumeEngineName != null && volumeEngineName.length() > 0 ) {
                Engine volumeEngine = EngineRegistry.getEngine( volumeEngineName );
                if( volumeEngine == null ) {
                    try {
                        // When the volume engine is not already registered, it is started from its
                        // XML definition. If it is a DatabaseVolumeEngine, its tables are created
                        // before first use, and failures are rewrapped as InitializeException.
                        volumeEngine = XMLEngine.startEngineFromXML( volumeEngineName );
                    }
                    catch( InitializeException ie ) {
                        throw ie;
                    }
                    if( volumeEngine instanceof DatabaseVolumeEngine ) {
                        DatabaseVolumeEngine dv = (DatabaseVolumeEngine)volumeEngine;
                        try {
                            dv.createTables();
                        }
                        catch( DataResourceException dre ) {
                            throw new InitializeException( dre.getMessage(), dre );
                        }
                    }
                }
                // This cast throws ClassCastException if the engine is not a VolumeEngine. The
                // outer catch then turns that into a DataResourceException.
                VolumeEngine ve = (VolumeEngine)volumeEngine;
                String wdir = ide.getWorkingDirectory();
                File[] files = FileUtility.getFiles( wdir );
                if( files != null ) {
                    String dbename = ide.getDatabaseName();
                    if( dbename != null ) {
                        Throwable last = null;
                        dbename = dbename.toLowerCase();
                        for( int i = 0; i < files.length; i++ ) {
                            byte[] bytes = null;
                            // Case-insensitive prefix match on the database name. Example: for
                            // database orders, the files orders.script, Orders.log and
                            // orders.tar.gz are replicated, but old_orders.data is not. Unreadable
                            // files are skipped.
                            if( files[ i ].getName().toLowerCase().indexOf( dbename ) == 0 ) {
                                try {
                                    if( files[ i ].canRead() ) {
                                        // Up to 10 attempts per file. The break after the try ends
                                        // the loop on the first successful save.
                                        for( int x = 0; x < 10; x++ ) {
                                            InputStream is = null;
                                            ActiveThread at = null;
                                            FileInputStream fis = null;
                                            BufferedInputStream nis = null;
                                            try {
                                                // With an active thread, bytes stays null and the
                                                // file is instead installed as that thread's input
                                                // stream for the saveBytes call, so the file is not
                                                // loaded into memory. Without one, the whole file is
                                                // read once and the same array is reused on retries.
                                                if( bytes == null ) {
                                                    at = EngineRegistry.getActiveThread();
                                                    if( at != null ) {
                                                        is = at.getInputStream();
                                                        fis = new FileInputStream( files[ i ] );
                                                        nis = new BufferedInputStream( fis );
                                                        at.setInputStream( nis );
                                                    }
                                                    else {
                                                        bytes = FileUtility.read( files[ i ] );
                                                    }
                                                }
                                                // The file's plain name becomes the stored id, so
                                                // each checkpoint overwrites the copy saved by the
                                                // previous one.
                                                ve.saveBytes( "", new StringId( files[ i ].getName() ), bytes );
                                                log( getName( false ) + " successfully replicated '" + files[ i ].getCanonicalPath() + "'", "info" );
                                            }
                                            catch( ThreadDeath tdd ) {
                                                throw tdd;
                                            }
                                            catch( Throwable writeError ) {
                                                // On attempts 0 to 8, a locked-file or
                                                // connection-timeout message causes a 500 ms sleep
                                                // and a retry, up to 4.5 seconds of waiting per
                                                // file. Any other error, or a failure on the tenth
                                                // attempt, is rethrown to the per-file handler.
                                                if( x < 9 ) {
                                                    String m = writeError.getMessage();
                                                    if( m != null && m.toLowerCase().indexOf( "another process has locked" ) >= 0 ) {
                                                        // sleep and retry
                                                        Thread.sleep( 500 );
                                                        continue;
                                                    }
                                                    else {
                                                        String msg = writeError.getMessage();
                                                        if( msg != null && msg.toLowerCase().indexOf( "connection timed out" ) >= 0 ) {
                                                            // sleep and retry
                                                            Thread.sleep( 500 );
                                                            continue;
                                                        }
                                                        else {
                                                            throw writeError;
                                                        }
                                                    }
                                                }
                                                else {
                                                    throw writeError;
                                                }
                                            }
                                            finally {
                                                // Runs on success, failure and continue alike. It
                                                // puts back the thread's original input stream and
                                                // closes this attempt's streams, so each retry opens
                                                // the file afresh.
                                                if( at != null ) {
                                                    at.setInputStream( is );
                                                }
                                                if( nis != null ) {
                                                    try {
                                                        nis.close();
                                                    }
                                                    catch( ThreadDeath tdd ) {
                                                        throw tdd;
                                                    }
                                                    catch( Throwable closeError ) {
                                                        // ignoring
                                                    }
                                                }
                                                if( fis != null ) {
                                                    try {
                                                        fis.close();
                                                    }
                                                    catch( ThreadDeath tdd ) {
                                                        throw tdd;
                                                    }
                                                    catch( Throwable closeError ) {
                                                        // ignoring
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                                catch( ThreadDeath tdd ) {
                                    throw tdd;
                                }
                                catch( Throwable error ) {
                                    // Per-file failures do not stop the loop. A file still locked
                                    // after the retries is skipped silently. Timeouts and other
                                    // errors are logged and remembered, so all files are attempted
                                    // and only the last failure is thrown afterwards.
                                    String m = error.getMessage();
                                    if( m != null && m.toLowerCase().indexOf( "another process has locked" ) >= 0 ) {
                                        // ignore, it's locked
                                    }
                                    else {
                                        String msg = error.getMessage();
                                        if( msg != null && msg.toLowerCase().indexOf( "connection timed out" ) >= 0 ) {
                                            DataResourceException newer = new DataResourceException( "Connection timed out while trying to replicate '" + files[ i ].getCanonicalPath() + "' with '" + ve.getName( false ) + "'", error );
                                            log( newer.getMessage(), "error" );
                                            last = newer;
                                        }
                                        else {
                                            DataResourceException newer = new DataResourceException( "An error occurred while trying to replicate '" + files[ i ].getCanonicalPath() + "' with '" + ve.getName( false ) + "': " + error.getMessage(), error );
                                            log( newer, "error" );
                                            last = newer;
                                        }
                                    }
                                }
                            }
                        }
                        if( last != null ) {
                            throw last;
                        }
                    }
                }
            }
        }
        catch( ThreadDeath tdd ) {
            throw tdd;
        }
        catch( Throwable t ) {
            // A message containing connection timed out makes replicate return quietly. This
            // includes the per-file timeout wrapper thrown above, whose message contains those
            // words. Lock messages and all other errors are rewrapped as DataResourceException.
            String m = t.getMessage();
            if( m == null || m.toLowerCase().indexOf( "another process has locked" ) < 0 ) {
                String msg = t.getMessage();
                if( msg != null && msg.toLowerCase().indexOf( "connection timed out" ) >= 0 ) {
                    // ignore it, connection timed out
                    return;
                }
            }
            throw new DataResourceException( t.getMessage(), t );
        }
    }

    public static void main( String[] args )
    {
        try {
            // Registers a license entry under the engine's name before construction, since
            // constructing the engine runs init against the database. The first argument, if any,
            // is executed as a statement, and errors are only logged.
            LicenseEngine.addAutoLicense( "Database Engine" );
            InternalDatabaseEngine ie = new InternalDatabaseEngine( "Database Engine" );
            if( args != null && args.length > 0 ) {
                ie.execute( args[0] );
            }
        }
        catch( Throwable t ) {
            Engine.log( t );
        }
    }

    protected EngineInitializer getDefaultEngineInitializer( String name )
        throws InitializeException
    {
        // Default settings for a new engine. The audit engine name is derived from the engine
        // name, so Orders gives Orders Audit Engine.
        InternalDatabaseEngineInitializer nei = new InternalDatabaseEngineInitializer( name );
        nei.setAuditEngineName( name + " Audit Engine" );
        nei.setNetworkEngineName( "Network Engine" );
        nei.setInitializerReloadInterval( 30000 );
        nei.setCheckPointInterval( 600000 );
        return nei;
    }

    /**
     * These accessors cast getProperties to InternalDatabaseEngineInitializer and fail with
     * ClassCastException for any other initializer type. The setters only change the in-memory
     * properties; unlike init, they do not call saveProperties.
     */
    public void setCheckPointInterval( long value ) {
        ((InternalDatabaseEngineInitializer)getProperties()).setCheckPointInterval( value );
    }

    public long getCheckPointInterval() {
        return ((InternalDatabaseEngineInitializer)getProperties()).getCheckPointInterval();
    }

    public void setReplicateOnCheckPoint( boolean value ) {
        ((InternalDatabaseEngineInitializer)getProperties()).setReplicateOnCheckPoint( value );
    }

    public boolean getReplicateOnCheckPoint() {
        return ((InternalDatabaseEngineInitializer)getProperties()).getReplicateOnCheckPoint();
    }

    public void setReplicateVolumeEngine( String value ) {
        ((InternalDatabaseEngineInitializer)getProperties()).setReplicateVolumeEngine( value );
    }

    public String getReplicateVolumeEngine() {
        return ((InternalDatabaseEngineInitializer)getProperties()).getReplicateVolumeEngine();
    }

    public static String getStaticInitializerString()
    {
        try {
            EngineInitializer ei = null;
            // Uses a bare instance built with the no-argument constructor, so no database is
            // opened. The initializer is encoded as XML, and null is returned on BaseException.
            ei = new InternalDatabaseEngine().getDefaultEngineInitializer();
            return XMLUtility.encode( ei );
        }
        catch( BaseException ie ) {
            return null;
        }
    }

    public static String getVersion() {
    	return "1.1.2";
    }

}
