package com.brivolor.data;

import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.ActiveThread;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.DataResourceSQLException;
import com.brivolor.exception.InitializeException;
import com.brivolor.storage.AuditEngine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

/**
 * DatabaseEngine runs SQL on a JDBC database through a ConnectionPool, with the settings of its
 * DatabaseEngineInitializer (driver, URL, user, password, pool sizes, shutdown statement). Rows
 * come back as ValueSets, one Value per column, named after the column. Statements are audited by
 * the AuditEngine that auditEngineName names, when that engine runs or has an XML file.
 * InternalDatabaseEngine and OracleDatabaseEngine fill in their own defaults in init().
 */
public class DatabaseEngine extends DistributedEngine
{
    // No initializers: the fields are set while the super constructor runs initializeCallback.
    protected ConnectionPool connectionPool;    //the pool, once the database is named
    private AuditEngine auditEngine;            //the engine that audits the statements, or null
    private Thread shutdownHook;                //runs the shutdown statement when the program ends

    /**
     * Constructs an engine that is not initialized (used to reach the default settings).
     */
    public DatabaseEngine()
    {
    }

    /**
     * Constructs an engine from the XML file of its name, or from its defaults, and connects when
     * the settings name a database.
     *
     * @param name the common name of the engine
     * @throws InitializeException if the database cannot be reached
     */
    public DatabaseEngine(String name) throws InitializeException
    {
        super(name);
    }

    /**
     * Constructs an engine from an XML configuration.
     *
     * @param name the common name of the engine
     * @param xmlString the XML of the settings
     * @throws InitializeException if the database cannot be reached
     */
    public DatabaseEngine(String name, String xmlString) throws InitializeException
    {
        super(name, xmlString);
    }

    /**
     * Constructs an engine with the given settings (a DatabaseEngineInitializer).
     *
     * @param name the common name of the engine
     * @param dei the settings
     * @throws InitializeException if the database cannot be reached
     */
    public DatabaseEngine(String name, DistributedEngineInitializer dei) throws InitializeException
    {
        super(name, dei);
    }

    protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException
    {
        return new DatabaseEngineInitializer(name);
    }

    /**
     * @return the default settings of a database engine, or null if they cannot be made
     */
    public static EngineInitializer getStaticInitializer()
    {
        try
        {
            return new DatabaseEngine().getDefaultEngineInitializer();
        }
        catch (BaseException be)
        {
            return null;
        }
    }

    /**
     * Connects as soon as the settings name a database. Engines that fill in their settings first
     * connect in init().
     */
    protected void initializeCallback() throws InitializeException
    {
        if (getDatabaseURL() != null)
        {
            connect();
        }
    }

    /**
     * Opens the connection pool (if it is not open yet), checks that the database can be reached
     * and starts the audit engine. Subclasses call it once their settings are complete.
     *
     * @throws InitializeException if the database cannot be reached
     */
    protected void init() throws InitializeException
    {
        connect();
    }

    private void connect() throws InitializeException
    {
        try
        {
            if (connectionPool == null)
            {
                connectionPool = new ConnectionPool(getDatabaseDriver(), getDatabaseURL(), getDatabaseUser(),
                    getDatabasePassword(), getMaxConnectionPoolSize(), getInitialConnectionPoolSize(),
                    getMaxWaitTimeForConnectionsInUse());
            }
            closeConnection(getConnection());
            String an = getAuditEngineName();
            if (auditEngine == null && an != null && an.length() > 0)
            {
                Engine e = EngineRegistry.getEngine(an);
                if (e == null && new File(XMLEngine.getEngineXMLFullPathName(an)).exists())
                {
                    e = XMLEngine.startEngineFromXML(an);
                }
                if (e instanceof AuditEngine)
                {
                    auditEngine = (AuditEngine) e;
                }
            }
            if (shutdownHook == null)
            {
                // An embedded database keeps its last changes only if it is shut down.
                shutdownHook = new Thread("DatabaseEngine shutdown " + getName())
                {
                    public void run()
                    {
                        try
                        {
                            if (isAvailable())
                            {
                                shutDown();
                            }
                        }
                        catch (Throwable t)
                        {
                            Engine.log(t);
                        }
                    }
                };
                Runtime.getRuntime().addShutdownHook(shutdownHook);
            }
        }
        catch (InitializeException ie)
        {
            throw ie;
        }
        catch (Exception e)
        {
            throw new InitializeException(e.getMessage(), e);
        }
    }

    /**
     * Runs the shutdown statement, closes the pool's connections and shuts the audit engine down.
     */
    protected void shutDownCallback() throws DataResourceException
    {
        try
        {
            String s = getDatabaseShutdownStatement();
            if (connectionPool != null && s != null && s.trim().length() > 0)
            {
                execute(s, false, false);
            }
        }
        finally
        {
            ConnectionPool cp = connectionPool;
            connectionPool = null;
            if (cp != null)
            {
                try
                {
                    cp.finalize();  // closes the connections the pool holds
                }
                catch (Throwable t)
                {
                    Engine.log(t);
                }
            }
            AuditEngine ae = auditEngine;
            auditEngine = null;
            if (ae != null)
            {
                ae.shutDown();
            }
        }
    }

    /**
     * @return the engine that audits the statements, or null
     */
    public AuditEngine getAuditEngine()
    {
        return auditEngine;
    }

    /**
     * Returns a connection of the pool; give it back with closeConnection.
     *
     * @return the connection
     * @throws DataResourceException if the database cannot be reached
     */
    public Connection getConnection() throws DataResourceException
    {
        ConnectionPool cp = connectionPool;
        if (cp == null)
        {
            throw new DataResourceException("The database engine '" + getName() + "' has no database URL or is shut down.");
        }
        try
        {
            return cp.getConnection();
        }
        catch (SQLException sqe)
        {
            throw new DataResourceSQLException(sqe.getMessage(), sqe);
        }
    }

    /**
     * Gives a connection back to the pool.
     *
     * @param conn the connection, or null
     */
    public void closeConnection(Connection conn)
    {
        ConnectionPool cp = connectionPool;
        try
        {
            if (cp != null)
            {
                cp.close(conn);
            }
            else if (conn != null)
            {
                conn.close();
            }
        }
        catch (SQLException sqe)
        {
            log(sqe, "warning");
        }
    }

    /**
     * Runs a statement, audited.
     *
     * @param sql the statement
     * @return the rows of a query, none for other statements
     * @throws DataResourceException if the statement fails
     */
    public ValueSet[] execute(String sql) throws DataResourceException
    {
        return execute(sql, sql.trim().toLowerCase().startsWith("select"), true, false);
    }

    /**
     * Runs a statement, audited.
     *
     * @param sql the statement
     * @param returnsResultSet true for a query
     * @return the rows of a query, none for other statements
     * @throws DataResourceException if the statement fails
     */
    public ValueSet[] execute(String sql, boolean returnsResultSet) throws DataResourceException
    {
        return execute(sql, returnsResultSet, true, false);
    }

    /**
     * Runs a statement.
     *
     * @param sql the statement
     * @param returnsResultSet true for a query
     * @param audit true to audit the statement
     * @return the rows of a query, none for other statements
     * @throws DataResourceException if the statement fails
     */
    public ValueSet[] execute(String sql, boolean returnsResultSet, boolean audit) throws DataResourceException
    {
        return execute(sql, returnsResultSet, audit, false);
    }

    /**
     * Runs a statement. Subclasses change the statement to their database's dialect here.
     *
     * @param sql the statement
     * @param returnsResultSet true for a query
     * @param audit true to audit the statement
     * @param deleteTransaction true if the statement deletes (written to the log when
     *        deleteTransactionLoggingEnabled is set)
     * @return the rows of a query, none for other statements
     * @throws DataResourceException if the statement fails
     */
    public ValueSet[] execute(String sql, boolean returnsResultSet, boolean audit, boolean deleteTransaction)
        throws DataResourceException
    {
        return run(sql, null, audit, deleteTransaction);
    }

    /**
     * Runs a statement with parameters (one '?' per value), audited.
     *
     * @param sql the statement
     * @param values the values of the parameters, in order
     * @param returnsResultSet true for a query
     * @return the rows of a query, none for other statements
     * @throws DataResourceException if the statement fails
     */
    public ValueSet[] execute(String sql, Value[] values, boolean returnsResultSet) throws DataResourceException
    {
        return run(sql, values == null ? new Value[0] : values, true, false);
    }

    private ValueSet[] run(String sql, Value[] values, boolean audit, boolean deleteTransaction) throws DataResourceException
    {
        if (audit && auditEngine != null)
        {
            ActiveThread at = EngineRegistry.getActiveThread();
            auditEngine.auditSQL(getName(), sql, at == null ? null : at.getLoginId(), at == null ? null : at.getRemoteIPAddress());
        }
        if (deleteTransaction && ((DatabaseEngineInitializer) getProperties()).isDeleteTransactionLoggingEnabled())
        {
            log("Delete transaction: " + sql, "info");
        }
        Connection conn = getConnection();
        try
        {
            Statement st = values == null ? conn.createStatement() : conn.prepareStatement(sql);
            try
            {
                boolean hasRows;
                if (values == null)
                {
                    hasRows = st.execute(sql);
                }
                else
                {
                    for (int i = 0; i < values.length; i++)
                    {
                        setParameter((PreparedStatement) st, i + 1, values[i]);
                    }
                    hasRows = ((PreparedStatement) st).execute();
                }
                return hasRows ? getRows(st.getResultSet()) : new ValueSet[0];
            }
            finally
            {
                st.close();
            }
        }
        catch (SQLException sqe)
        {
            throw new DataResourceSQLException(sqe.getMessage(), sqe);
        }
        finally
        {
            closeConnection(conn);
        }
    }

    private void setParameter(PreparedStatement st, int i, Value v) throws SQLException
    {
        if (v instanceof ByteArrayValue)
        {
            byte[] b = ((ByteArrayValue) v).getValue();
            String how = getBinaryTextSaveType();
            if (b != null && how.equalsIgnoreCase("SetBinaryStream"))
                st.setBinaryStream(i, new ByteArrayInputStream(b), b.length);
            else if (b != null && how.equalsIgnoreCase("SetAsciiStream"))
                st.setAsciiStream(i, new ByteArrayInputStream(b), b.length);
            else
                st.setBytes(i, b);
        }
        else if (v instanceof IntValue)
            st.setInt(i, ((IntValue) v).getValue());
        else if (v instanceof LongValue)
            st.setLong(i, ((LongValue) v).getValue());
        else if (v instanceof FloatValue)
            st.setFloat(i, ((FloatValue) v).getValue());
        else if (v instanceof ByteValue)
            st.setByte(i, ((ByteValue) v).getValue());
        else if (v instanceof BooleanValue)
            st.setBoolean(i, ((BooleanValue) v).getValue());
        else if (v instanceof DateValue)
            st.setDate(i, ((DateValue) v).getValue());
        else if (v instanceof TimestampValue)
            st.setTimestamp(i, ((TimestampValue) v).getValue());
        else if (v == null)
            st.setNull(i, Types.VARCHAR);
        else
            st.setString(i, v.toString());
    }

    private static ValueSet[] getRows(ResultSet rs) throws SQLException
    {
        ArrayList<ValueSet> rows = new ArrayList<ValueSet>();
        try
        {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            while (rs.next())
            {
                Value[] vs = new Value[n];
                for (int c = 1; c <= n; c++)
                {
                    String name = md.getColumnLabel(c);
                    Value v;
                    switch (md.getColumnType(c))
                    {
                        case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
                            v = new IntValue(name, rs.getInt(c));
                            break;
                        case Types.BIGINT:
                            v = new LongValue(name, rs.getLong(c));
                            break;
                        case Types.NUMERIC: case Types.DECIMAL:
                            v = md.getScale(c) == 0 ? new LongValue(name, rs.getLong(c)) : new StringValue(name, rs.getString(c));
                            break;
                        case Types.BOOLEAN: case Types.BIT:
                            v = new BooleanValue(name, rs.getBoolean(c));
                            break;
                        case Types.DATE:
                            v = new DateValue(rs.getDate(c));
                            v.setName(name);
                            break;
                        case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
                            v = new TimestampValue(name, rs.getTimestamp(c));
                            break;
                        case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                            v = new ByteArrayValue(name, rs.getBytes(c));
                            break;
                        default:
                            v = new StringValue(name, rs.getString(c));
                    }
                    vs[c - 1] = v;
                }
                rows.add(new ValueSet(vs));
            }
        }
        finally
        {
            rs.close();
        }
        return rows.toArray(new ValueSet[rows.size()]);
    }

    /**
     * @param msg an error message of the database
     * @return true if it says that a table (or another object) already exists
     */
    public static boolean isTableExistsMessage(String msg)
    {
        return has(msg, "already exists") || has(msg, OracleDatabaseEngine.TABLE_EXISTS_MESSAGE);
    }

    /**
     * @param msg an error message of the database
     * @return true if it says that a column already exists
     */
    public static boolean isColumnExistsMessage(String msg)
    {
        return has(msg, "already exists") || has(msg, OracleDatabaseEngine.COLUMN_EXISTS_MESSAGE);
    }

    /**
     * @param msg an error message of the database
     * @return true if it says that too many cursors are open
     */
    public static boolean isTooManyOpenCursorsMessage(String msg)
    {
        return has(msg, "open cursors") || has(msg, OracleDatabaseEngine.TOO_MANY_OPEN_CURSORS_MESSAGE);
    }

    private static boolean has(String msg, String part)
    {
        return msg != null && msg.toLowerCase().indexOf(part) >= 0;
    }

    /**
     * @return how byte arrays are passed to a statement: "SetBinaryStream", "SetAsciiStream" or
     *         "SetBytes"
     */
    public String getBinaryTextSaveType()
    {
        return "SetBinaryStream";
    }

    private DatabaseEngineInitializer settings()
    {
        return (DatabaseEngineInitializer) getProperties();
    }

    public String getDatabaseName()
    {
        return settings().getDatabaseName();
    }

    public void setDatabaseName(String value)
    {
        settings().setDatabaseName(value);
    }

    public String getDatabaseDriver()
    {
        return settings().getDatabaseDriver();
    }

    public void setDatabaseDriver(String value)
    {
        settings().setDatabaseDriver(value);
    }

    public String getDatabaseURL()
    {
        return settings().getDatabaseURL();
    }

    public void setDatabaseURL(String value)
    {
        settings().setDatabaseURL(value);
    }

    public String getDatabaseUser()
    {
        return settings().getDatabaseUser();
    }

    public void setDatabaseUser(String value)
    {
        settings().setDatabaseUser(value);
    }

    public String getDatabasePassword()
    {
        return settings().getDatabasePassword();
    }

    public void setDatabasePassword(String value)
    {
        settings().setDatabasePassword(value);
    }

    public String getDatabaseShutdownStatement()
    {
        return settings().getDatabaseShutdownStatement();
    }

    public void setDatabaseShutdownStatement(String value)
    {
        settings().setDatabaseShutdownStatement(value);
    }

    public int getMaxConnectionPoolSize()
    {
        return settings().getMaxConnectionPoolSize();
    }

    public int getInitialConnectionPoolSize()
    {
        return settings().getInitialConnectionPoolSize();
    }

    public long getMaxWaitTimeForConnectionsInUse()
    {
        return settings().getMaxWaitTimeForConnectionsInUse();
    }

    public String getAuditEngineName()
    {
        return settings().getAuditEngineName();
    }
}
