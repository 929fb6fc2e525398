/*
 * Hands out JDBC connections from DriverManager and takes them back for reuse, keeping idle ones
 * in a list. getConnection pops the most recently returned connection, or opens a new one through
 * getNewConnection, which loads the driver class and retries while the database reports a lock.
 * close puts a connection back only while the pool is below maxConnections and the connection has
 * been returned fewer than MAX_CONNECTION_USAGE times; otherwise it closes it. The idle list and
 * the usage counts are shared state changed under the pool's own lock.
 */
package com.brivolor.data;

import com.brivolor.engine.Engine;
import com.brivolor.exception.DataResourceSQLException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public final class ConnectionPool
{
    private int maxConnections = 0;

    private int initialConnections = 0;

    /**
     * Milliseconds getNewConnection keeps retrying a locked database: thirty seconds unless the
     * seven-argument constructor sets it.
     */
    private long maxWaitTimeForConnectionsInUse = (30 * 1000);

    /**
     * A connection counted this many times is closed on its next return instead of being pooled.
     */
    public int MAX_CONNECTION_USAGE = 20;

    public static final int DEFAULT_MAX_CONNECTIONS = 100;
    public static final int DEFAULT_INITIAL_CONNECTIONS = 0;

    private boolean initialized = false;

    /**
     * Idle connections; null until preloading or the first getConnection call creates it.
     */
    private ArrayList cons = null;

    private String driverUrl = null;

    private String userName = null;

    private String password = null;

    private String databaseDriverUrl = null;

    /**
     * Maps each connection to an IntValue counting how many times close has put it back.
     */
    private HashMap connectionUses = new HashMap();

    public ConnectionPool(String databaseDriverUrl, String driverUrl, String userName, String password)
    {
        this (databaseDriverUrl,driverUrl,userName,password,0);
    }

    /**
     * A negative limit becomes 0; with a limit of 0, close never pools a connection and closes
     * each one it receives.
     */
    public ConnectionPool(String databaseDriverUrl, String driverUrl, String userName, String password,int _maxConnections)
    {
        this.databaseDriverUrl = databaseDriverUrl;
        this.driverUrl = driverUrl;
        this.userName = userName;
        this.password = password;
        if (_maxConnections < 0) { _maxConnections = 0; }
        maxConnections = _maxConnections;
    }

    /**
     * Opens _initialConnections connections at once, so driver or connection errors surface here.
     */
    public ConnectionPool(String databaseDriverUrl, String driverUrl, String userName, String password, int _maxConnections, int _initialConnections) throws DataResourceSQLException, SQLException
    {
        this.databaseDriverUrl = databaseDriverUrl;
        this.driverUrl = driverUrl;
        this.userName = userName;
        this.password = password;
        initialConnections = _initialConnections;
        if (_maxConnections < 0) { _maxConnections = 0; }
        maxConnections = _maxConnections;
        if ( initialConnections > 0 ) { preLoadConnections(); }
    }

    public ConnectionPool(String databaseDriverUrl, String driverUrl, String userName, String password, int _maxConnections, int _initialConnections, long _maxWaitTimeForConnectionsInUse) throws DataResourceSQLException, SQLException
    {
        this.databaseDriverUrl = databaseDriverUrl;
        this.driverUrl = driverUrl;
        this.userName = userName;
        this.password = password;
        initialConnections = _initialConnections;
        if (_maxConnections < 0) { _maxConnections = 0; }
        maxConnections = _maxConnections;
        maxWaitTimeForConnectionsInUse = _maxWaitTimeForConnectionsInUse;
        if ( initialConnections > 0 ) { preLoadConnections(); }
    }

    public void setUserName(String value)
    {
        userName = value;
    }

    public void setPassword(String value)
    {
        password = value;
    }

    /**
     * Replaces the idle list with a new one holding initialConnections fresh connections.
     */
    private void preLoadConnections() throws DataResourceSQLException, SQLException
    {
        cons = new ArrayList(initialConnections);
        for( int i=0; i<initialConnections; i++)
        {
            cons.add( getNewConnection() );
        }
    }

    public final void close(Connection connection)
    {
        try
        {
            if ( connection != null && ! connection.isClosed() )
            {
                // Counts and the idle list are changed only under this lock, the same one
                // getConnection takes.
                synchronized(this)
                {
                    if (cons.size() < maxConnections )
                    {
                        IntValue iv = (IntValue)connectionUses.get(connection);
                        boolean reuse = true;
                        if ( iv != null )
                        {
                            // With the default limit of 20, the first return sets the count to 1
                            // and the next 19 raise it to 20, so the 21st return closes the
                            // connection.
                            if ( iv.getValue() >= MAX_CONNECTION_USAGE )
                            {
                                reuse = false;
                                connectionUses.remove(connection);
                            }
                            else
                            {
                                iv.setValue(iv.getValue()+1);
                            }
                        }
                        else
                        {
                            iv = new IntValue(1);
                            connectionUses.put(connection,iv);
                        }
                        if ( reuse )
                        {
                            cons.add(connection);
                            // Clearing the local keeps the finally block from closing a connection
                            // that is now pooled.
                            connection = null;
                        }
                    }
                }
            }
        }
        catch (SQLException e)
        {
        }
        finally
        {
            // Runs for connections not pooled: over the size limit, over the usage limit, already
            // closed, or when isClosed threw.
            if ( connection != null )
            {
                // Ok TOSS IT!
                try
                {
                    synchronized(this) { connectionUses.remove(connection); }
                    connection.close();
                }
                catch(SQLException sqe2)
                {
                    sqe2.printStackTrace();
                }
            }
        }
    }

    /**
     * Hands out the last connection in the list, so idle connections are reused
     * most-recently-returned first.
     */
    public Connection getConnection() throws SQLException, DataResourceSQLException
    {
        synchronized (this)
        {
            Connection conn = null;
            if ( cons == null) { cons = new ArrayList(); }

            if (cons.size() <= 0 )
            {
                conn = getNewConnection();
            }
            else
            {
                // Return last Connection in list
                conn = (Connection)cons.get(cons.size()-1);
                cons.remove(cons.size()-1);

                if ( conn == null )
                {
                    return getNewConnection();
                }
                // A pooled connection found closed loses its usage count and the call repeats,
                // trying the next idle one or opening a new one once the list is empty.
                if ( conn.isClosed() )
                {
                    connectionUses.remove(conn);
                    conn = getConnection();
                }
            }

            return conn;
        }
    }

    private Connection getNewConnection() throws SQLException, DataResourceSQLException
    {
        // Loads the driver class only until one load succeeds.
        synchronized (this)
        {
            if ( ! initialized )
            {
                loadDatabaseDriver(databaseDriverUrl);
            }
        }

        Connection conn = null;
        long timerStart = 0;

        while(true)
        {
            try
            {
                conn = DriverManager.getConnection(driverUrl,userName,password);
                break;
            }
            catch(SQLException se)
            {
                String v = se.getMessage();
                // Only lock-related messages are retried; the match ignores case.
                if ( v != null && ( v.toLowerCase().indexOf("the database is already in use by another process") >= 0
                || v.toLowerCase().indexOf("database lock acquisition failure") >= 0 ) )
                {
                    // The wait is measured from the first lock failure, not from the start of the
                    // call.
                    if ( timerStart == 0 )
                    {
                        timerStart = System.currentTimeMillis();
                        Engine.log("The database is already in use for '" + driverUrl + "'. Will retry for " + maxWaitTimeForConnectionsInUse + " ms.");
                    }

                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch(Throwable t)
                    {
                        Engine.log("Error trying to get database connection.  Trying again.  Detailed message: " + t.getMessage() );
                    }

                    // With the default 30000 ms this gives roughly thirty one-second retries
                    // before the original SQLException is rethrown unchanged.
                    if (System.currentTimeMillis() - timerStart > maxWaitTimeForConnectionsInUse)
                    {
                        throw se;
                    }
                }
                else
                {
                    // Any other failure ends the loop at once, wrapped with its message and cause.
                    DataResourceSQLException des = new DataResourceSQLException("Error trying to get database connection.  Detailed message: " + se.getMessage(), se);
                    throw des;
                }
            }
        }

        return conn;
    }

    private void loadDatabaseDriver(String driver) throws DataResourceSQLException
    {
        loadDatabaseDriver(driver,true);
    }
    private void loadDatabaseDriver(String driver,boolean tryDataSource) throws DataResourceSQLException
    {
        try
        {
            // Loading the class by name lets a JDBC driver register itself with DriverManager; a
            // missing class becomes a DataResourceSQLException.
            Class.forName(driver);
            initialized = true;
            return;
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new DataResourceSQLException("Database class '"+driver+"' does not exist.  Driver load failed.");
        }
    }

    /**
     * Closes every idle connection when the pool is collected and ignores failures; connections
     * handed out and not returned are left alone.
     */
    protected void finalize() throws Throwable
    {
        if (cons != null)
        {
            Connection  conn = null;
            for(int i=0; i<cons.size(); i++)
            {
                conn = (Connection)cons.get(i);
                try
                {
                    conn.close();
                }
                catch(Throwable unused)
                {
                }
            }
        }
    }
}
