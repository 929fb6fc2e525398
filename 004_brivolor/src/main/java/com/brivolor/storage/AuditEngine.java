package com.brivolor.storage;

import com.brivolor.data.DatabaseEngine;
import com.brivolor.data.IntValue;
import com.brivolor.data.LongValue;
import com.brivolor.data.Value;
import com.brivolor.data.ValueSet;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.GUIDUtility;
import com.brivolor.io.xml.XMLUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Writes audit rows for method calls, SQL statements and object transactions into three tables on
 * a named DatabaseEngine. Every setting is read from and written to the AuditEngineInitializer
 * held in getProperties().
 */
public class AuditEngine extends DistributedEngine
{
	//******************************************************************************************************
	//*********************************************** variables ********************************************
	//******************************************************************************************************

	DatabaseEngine databaseEngine = null;

	//******************************************************************************************************
	//********************************************** constructors ******************************************
	//******************************************************************************************************

	public AuditEngine()
	{
	}

	public AuditEngine(String name) throws InitializeException
	{
		super(name);
	}

	public AuditEngine(String name, String xmlString) throws InitializeException
	{
		super(name, xmlString);
	}

	public AuditEngine(String name, DistributedEngineInitializer dei) throws InitializeException
	{
		super(name, dei);
	}

	//******************************************************************************************************
	//******************************************** abstract methods ****************************************
	//******************************************************************************************************

	@Override
	protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException
	{
		// The default initializer has no GUI class and a reload interval of 30000.
		AuditEngineInitializer nei = new AuditEngineInitializer(name);
		nei.setGUIClassName(null);
		nei.setInitializerReloadInterval(30000);
		return nei;
	}

	@Override
	protected void initializeCallback() throws InitializeException
	{
		// Tables are created only when a database engine name is set. A failure is logged rather
		// than thrown, so the engine still starts without its audit tables.
		String dbName = getDatabaseEngineName();
		if (dbName != null && dbName.length() > 0)
		{
			try
			{
				createTables();
			}
			catch (Throwable t)
			{
				log(t, "error");
			}
		}
	}

	@Override
	protected void shutDownCallback() throws DataResourceException
	{
	}

	//******************************************************************************************************
	//******************************************** public methods ******************************************
	//******************************************************************************************************

	public void setSQLAuditingEnabled(boolean value)
	{
		((AuditEngineInitializer) getProperties()).setSQLAuditingEnabled(value);
	}

	public boolean getSQLAuditingEnabled()
	{
		return ((AuditEngineInitializer) getProperties()).getSQLAuditingEnabled();
	}

	public void setMethodAuditingEnabled(boolean value)
	{
		((AuditEngineInitializer) getProperties()).setMethodAuditingEnabled(value);
	}

	public boolean getMethodAuditingEnabled()
	{
		return ((AuditEngineInitializer) getProperties()).getMethodAuditingEnabled();
	}

	public void setViewAuditingEnabled(boolean value)
	{
		((AuditEngineInitializer) getProperties()).setViewAuditingEnabled(value);
	}

	public boolean getViewAuditingEnabled()
	{
		return ((AuditEngineInitializer) getProperties()).getViewAuditingEnabled();
	}

	public void setViewAuditingMinPixels(int value)
	{
		((AuditEngineInitializer) getProperties()).setViewAuditingMinPixels(value);
	}

	public int getViewAuditingMinPixels()
	{
		return ((AuditEngineInitializer) getProperties()).getViewAuditingMinPixels();
	}

	public void setSaveAuditingEnabled(boolean value)
	{
		((AuditEngineInitializer) getProperties()).setSaveAuditingEnabled(value);
	}

	public boolean getSaveAuditingEnabled()
	{
		return ((AuditEngineInitializer) getProperties()).getSaveAuditingEnabled();
	}

	public void setDeleteAuditingEnabled(boolean value)
	{
		((AuditEngineInitializer) getProperties()).setDeleteAuditingEnabled(value);
	}

	public boolean getDeleteAuditingEnabled()
	{
		return ((AuditEngineInitializer) getProperties()).getDeleteAuditingEnabled();
	}

	public void setDatabaseEngineName(String value)
	{
		((AuditEngineInitializer) getProperties()).setDatabaseEngineName(value);
	}

	public String getDatabaseEngineName()
	{
		return ((AuditEngineInitializer) getProperties()).getDatabaseEngineName();
	}

	public int getMaxMethodAuditingRecords()
	{
		return ((AuditEngineInitializer) getProperties()).getMaxMethodAuditingRecords();
	}

	public void setMaxMethodAuditingRecords(int value)
	{
		((AuditEngineInitializer) getProperties()).setMaxMethodAuditingRecords(value);
	}

	public int getMaxSQLAuditingRecords()
	{
		return ((AuditEngineInitializer) getProperties()).getMaxSQLAuditingRecords();
	}

	public void setMaxSQLAuditingRecords(int value)
	{
		((AuditEngineInitializer) getProperties()).setMaxSQLAuditingRecords(value);
	}

	public int getMaxViewAuditingRecords()
	{
		return ((AuditEngineInitializer) getProperties()).getMaxViewAuditingRecords();
	}

	public void setMaxViewAuditingRecords(int value)
	{
		((AuditEngineInitializer) getProperties()).setMaxViewAuditingRecords(value);
	}

	public int getMaxSaveAuditingRecords()
	{
		return ((AuditEngineInitializer) getProperties()).getMaxSaveAuditingRecords();
	}

	public void setMaxSaveAuditingRecords(int value)
	{
		((AuditEngineInitializer) getProperties()).setMaxSaveAuditingRecords(value);
	}

	public int getMaxDeleteAuditingRecords()
	{
		return ((AuditEngineInitializer) getProperties()).getMaxDeleteAuditingRecords();
	}

	public void setMaxDeleteAuditingRecords(int value)
	{
		((AuditEngineInitializer) getProperties()).setMaxDeleteAuditingRecords(value);
	}

	/**
	 * Returns every es_auditMethod row, oldest first, as
	 * <data><row><column>value</column>...</row></data>. Each column name becomes an element name
	 * and its value is appended XML-escaped as toString() gives it. No rows gives "<data></data>"; no database
	 * engine gives null. xmlParameters is not read.
	 */
	public String getAuditMethodDataAsXML(String xmlParameters) throws DataResourceException
	{
		String result = null;

		DatabaseEngine de = getDatabaseEngine();
		if (de == null)
			return null;

		ValueSet[] vs = de.execute("select * from es_auditMethod order by createTime");
		StringBuffer sb = new StringBuffer();
		sb.append("<data>");
		if (vs != null)
		{
			for (int i = 0; i < vs.length; i++)
			{
				sb.append("<row>");
				Value[] va = vs[i].getValues();
				if (va != null)
				{
					for (int j = 0; j < va.length; j++)
					{
						sb.append("<");
						sb.append(va[j].getName());
						sb.append(">");
						sb.append(XMLUtility.encodeString(va[j].toString()));
						sb.append("</");
						sb.append(va[j].getName());
						sb.append(">");
					}
				}
				sb.append("</row>");
			}
		}
		sb.append("</data>");
		result = sb.toString();
		return result;
	}

	/**
	 * Same layout as getAuditMethodDataAsXML, limited to the five listed columns of
	 * es_auditTransaction.
	 */
	public String getAuditTransactionDataAsXML(String xmlParameters) throws DataResourceException
	{
		String result = null;

		DatabaseEngine de = getDatabaseEngine();
		if (de == null)
			return null;

		ValueSet[] vs = de.execute(
			"select transactionType,OBJECTID,LOGINID,IPADDRESS,CREATETIME from es_auditTransaction order by createTime");
		StringBuffer sb = new StringBuffer();
		sb.append("<data>");
		if (vs != null)
		{
			for (int i = 0; i < vs.length; i++)
			{
				sb.append("<row>");
				Value[] va = vs[i].getValues();
				if (va != null)
				{
					for (int j = 0; j < va.length; j++)
					{
						sb.append("<");
						sb.append(va[j].getName());
						sb.append(">");
						sb.append(va[j].toString());
						sb.append("</");
						sb.append(va[j].getName());
						sb.append(">");
					}
				}
				sb.append("</row>");
			}
		}
		sb.append("</data>");
		result = sb.toString();
		return result;
	}

	/**
	 * Same layout as getAuditMethodDataAsXML, for es_auditSQL, with values XML-escaped.
	 */
	public String getAuditSQLDataAsXML(String xmlParameters) throws DataResourceException
	{
		String result = null;

		DatabaseEngine de = getDatabaseEngine();
		if (de == null)
			return null;

		ValueSet[] vs = de.execute("select * from es_auditSQL order by createTime");
		StringBuffer sb = new StringBuffer();
		sb.append("<data>");
		if (vs != null)
		{
			for (int i = 0; i < vs.length; i++)
			{
				sb.append("<row>");
				Value[] va = vs[i].getValues();
				if (va != null)
				{
					for (int j = 0; j < va.length; j++)
					{
						sb.append("<");
						sb.append(va[j].getName());
						sb.append(">");
						sb.append(XMLUtility.encodeString(va[j].toString()));
						sb.append("</");
						sb.append(va[j].getName());
						sb.append(">");
					}
				}
				sb.append("</row>");
			}
		}
		sb.append("</data>");
		result = sb.toString();
		return result;
	}

	/**
	 * Nothing is recorded without a login id or while method auditing is off. Parameters are
	 * stored XML-encoded, and null parameters are stored as null.
	 */
	public void auditMethod(
		String source,
		String method,
		String[] parameters,
		String loginId,
		String ipAddress) throws DataResourceException
	{
		if (loginId == null || loginId.length() <= 0)
			return;

		if (!getMethodAuditingEnabled())
			return;

		String parms = null;
		if (parameters != null)
		{
			parms = XMLUtility.encode(parameters);
		}

		// The timestamp and id are taken once, so the retry below writes the same id and time as
		// the first attempt.
		java.sql.Timestamp dateTime = new java.sql.Timestamp(System.currentTimeMillis());
		String id = GUIDUtility.generateGUIDString();

		// A max of zero or less turns trimming off. Trimming runs before the insert and keeps the
		// newest max rows by createtime. For example, with max 1000 and 1000 rows, nothing is
		// deleted and the insert makes 1001. On the next call 1 row is deleted and the insert
		// again makes 1001.
		int max = getMaxMethodAuditingRecords();
		if (max > 0)
		{
			ValueSet[] vs = null;

			vs = getDatabaseEngine().execute("select count(id) as cnt from es_auditMethod", true, false);
			// The count can come back as an IntValue or a LongValue, so both are turned into a
			// long before comparing.
			Value iv = vs[0].getValue("cnt");
			LongValue lv = null;
			if (iv instanceof IntValue)
			{
				IntValue riv = (IntValue) iv;
				lv = new LongValue(riv.getValue());
			}
			else if (iv instanceof LongValue)
			{
				lv = (LongValue) iv;
			}
			if (lv.getValue() >= max)
			{
				getDatabaseEngine().execute(
					"delete from es_auditMethod where id not in (select top "
						+ max
						+ " id from es_auditMethod order by createtime desc)",
					true,
					false);
			}
		}

		String inSql =
			"insert into es_auditMethod (id,source,method,parameters,loginId,ipAddress,createTime) values (?,?,?,?,?,?,?)";
		Connection conn = getDatabaseEngine().getConnection();

		try
		{
			PreparedStatement st = conn.prepareStatement(inSql);
			st.setString(1, id);
			st.setString(2, source);
			st.setString(3, method);
			st.setString(4, parms);
			st.setString(5, loginId);
			st.setString(6, ipAddress);
			st.setTimestamp(7, dateTime);

			// The inner finally closes the statement and hands back the connection whether or not
			// the update threw. Errors while closing are swallowed, so they never replace the
			// update's own exception.
			try
			{
				st.executeUpdate();
			}
			finally
			{
				try
				{
					st.close();
					getDatabaseEngine().closeConnection(conn);
					// Clearing conn keeps the outer finally from closing the same connection a
					// second time.
					conn = null;
				}
				catch (Throwable t)
				{
				}
			}
		}
		catch (SQLException sqe)
		{
			// Only a too-many-open-cursors error is retried, once, on a new connection. Any other
			// SQL error is wrapped in a DataResourceException and thrown. A failed retry is thrown
			// as well.
			String msg = sqe.getMessage();
			if (!DatabaseEngine.isTooManyOpenCursorsMessage(msg))
				throw new DataResourceException(sqe.getMessage(), sqe);

			// Out of cursors: retry once on a fresh connection.
			conn = getDatabaseEngine().getConnection();
			try
			{
				PreparedStatement st = conn.prepareStatement(inSql);
				st.setString(1, id);
				st.setString(2, source);
				st.setString(3, method);
				st.setString(4, parms);
				st.setString(5, loginId);
				st.setString(6, ipAddress);
				st.setTimestamp(7, dateTime);
				try
				{
					st.executeUpdate();
				}
				finally
				{
					st.close();
				}
			}
			catch (SQLException sqe2)
			{
				throw new DataResourceException(sqe2.getMessage(), sqe2);
			}
		}
		finally
		{
			// This returns whatever connection is still held. That is the retry's connection, or
			// the first one if prepareStatement failed before the inner finally cleared it.
			getDatabaseEngine().closeConnection(conn);
		}
	}

	/**
	 * Records one row per non-null id, all with the same timestamp. Only the types view, delete,
	 * save, save security and decrypt are recorded, matched without regard to case. The type is
	 * stored exactly as the caller passed it.
	 */
	public void auditTransaction(
		String source,
		String transaction,
		String[] ids,
		String loginId,
		String ipAddress) throws DataResourceException
	{
		if (loginId == null || loginId.length() <= 0)
			return;

		if (ids == null || ids.length <= 0)
			return;

		if (transaction == null
			|| (!transaction.equalsIgnoreCase("view")
				&& !transaction.equalsIgnoreCase("delete")
				&& !transaction.equalsIgnoreCase("save")
				&& !transaction.equalsIgnoreCase("save security")
				&& !transaction.equalsIgnoreCase("decrypt")))
			return;
		if (transaction.equalsIgnoreCase("view") && !getViewAuditingEnabled())
			return;
		// Decrypt entries are switched on and off by the view-auditing flag.
		if (transaction.equalsIgnoreCase("decrypt") && !getViewAuditingEnabled())
			return;
		// "save security" shares the save flag with "save", and both are counted together when
		// trimming.
		if ((transaction.equalsIgnoreCase("save") || transaction.equalsIgnoreCase("save security"))
			&& !getSaveAuditingEnabled())
			return;
		if (transaction.equalsIgnoreCase("delete") && !getDeleteAuditingEnabled())
			return;

		ValueSet[] vs = null;
		int max = 0;

		// Each type is counted on its own, and the count limit is read before any insert.
		if (transaction.equalsIgnoreCase("view"))
		{
			max = getMaxViewAuditingRecords();
			{
				if (max > 0)
				{
					vs =
						getDatabaseEngine().execute(
							"select count(id) as cnt from es_auditTransaction where transactionType='view'",
							true,
							false);
					Value iv = vs[0].getValue("cnt");
					LongValue lv = null;
					if (iv instanceof IntValue)
					{
						IntValue riv = (IntValue) iv;
						lv = new LongValue(riv.getValue());
					}
					else if (iv instanceof LongValue)
					{
						lv = (LongValue) iv;
					}
					// lv stays null if the count comes back as neither IntValue nor LongValue;
					// trimming is then skipped.
					if (lv != null && lv.getValue() >= max)
					{
						getDatabaseEngine().execute(
							new StringBuffer()
								.append("delete from es_auditTransaction where id not in (select top ")
								.append(max)
								.append(
									" id from es_auditTransaction where transactionType='view' order by createtime desc)")
								.toString(),
							true,
							false);
					}
				}
			}
		}

		if (transaction.equalsIgnoreCase("decrypt"))
		{
			max = getMaxMethodAuditingRecords();
			{
				if (max > 0)
				{
					vs =
						getDatabaseEngine().execute(
							"select count(id) as cnt from es_auditTransaction where transactionType='decrypt'",
							true,
							false);
					Value iv = vs[0].getValue("cnt");
					LongValue lv = null;
					if (iv instanceof IntValue)
					{
						IntValue riv = (IntValue) iv;
						lv = new LongValue(riv.getValue());
					}
					else if (iv instanceof LongValue)
					{
						lv = (LongValue) iv;
					}
					if (lv != null && lv.getValue() >= max)
					{
						getDatabaseEngine().execute(
							new StringBuffer()
								.append("delete from es_auditTransaction where id not in (select top ")
								.append(max)
								.append(
									" id from es_auditTransaction where transactionType='decrypt' order by createtime desc)")
								.toString(),
							true,
							false);
					}
				}
			}
		}

		if (transaction.equalsIgnoreCase("delete"))
		{
			max = getMaxDeleteAuditingRecords();
			{
				if (max > 0)
				{
					vs =
						getDatabaseEngine().execute(
							"select count(id) as cnt from es_auditTransaction where transactionType='delete'",
							true,
							false);
					Value iv = vs[0].getValue("cnt");
					LongValue lv = null;
					if (iv instanceof IntValue)
					{
						IntValue riv = (IntValue) iv;
						lv = new LongValue(riv.getValue());
					}
					else if (iv instanceof LongValue)
					{
						lv = (LongValue) iv;
					}
					if (lv != null && lv.getValue() >= max)
					{
						getDatabaseEngine().execute(
							new StringBuffer()
								.append("delete from es_auditTransaction where id not in (select top ")
								.append(max)
								.append(
									" id from es_auditTransaction where transactionType='delete' order by createtime desc)")
								.toString(),
							true,
							false);
					}
				}
			}
		}
		else if (transaction.equalsIgnoreCase("save") || transaction.equalsIgnoreCase("save security"))
		{
			max = getMaxSaveAuditingRecords();
			{
				if (max > 0)
				{
					vs =
						getDatabaseEngine().execute(
							"select count(id) as cnt from es_auditTransaction where transactionType='save' or transactionType='save security'",
							true,
							false);
					Value iv = vs[0].getValue("cnt");
					LongValue lv = null;
					if (iv instanceof IntValue)
					{
						IntValue riv = (IntValue) iv;
						lv = new LongValue(riv.getValue());
					}
					else if (iv instanceof LongValue)
					{
						lv = (LongValue) iv;
					}
					if (lv != null && lv.getValue() >= max)
					{
						getDatabaseEngine().execute(
							new StringBuffer()
								.append("delete from es_auditTransaction where id not in (select top ")
								.append(max)
								.append(
									" id from es_auditTransaction where transactionType='save' or transactionType='save security' order by createtime desc)")
								.toString(),
							true,
							false);
					}
				}
			}
		}

		java.sql.Timestamp dateTime = new java.sql.Timestamp(System.currentTimeMillis());

		// A single connection serves every insert. The first failing insert stops the loop and is
		// thrown, and rows already inserted are not removed here.
		Connection conn = getDatabaseEngine().getConnection();
		try
		{
			for (int i = 0; i < ids.length; i++)
			{
				String objectId = ids[i];
				if (objectId != null)
				{
					String id = GUIDUtility.generateGUIDString();
					String inSql =
						"insert into es_auditTransaction (id,source,transactionType,objectId,loginId,ipAddress,createTime) values (?,?,?,?,?,?,?)";
					try
					{
						PreparedStatement st = conn.prepareStatement(inSql);
						st.setString(1, id);
						st.setString(2, source);
						st.setString(3, transaction);
						st.setString(4, objectId);
						st.setString(5, loginId);
						st.setString(6, ipAddress);
						st.setTimestamp(7, dateTime);
						try
						{
							st.executeUpdate();
						}
						finally
						{
							st.close();
						}
					}
					catch (SQLException sqe)
					{
						throw new DataResourceException(sqe.getMessage(), sqe);
					}
				}
			}
		}
		finally
		{
			getDatabaseEngine().closeConnection(conn);
		}

	}

	/**
	 * Follows the same steps as auditMethod: skip without a login or when disabled, trim to the
	 * newest max rows, insert, and retry once on a cursor error.
	 */
	public void auditSQL(String source, String sql, String loginId, String ipAddress)
		throws DataResourceException
	{
		if (loginId == null || loginId.length() <= 0)
			return;

		if (!getSQLAuditingEnabled())
			return;

		ValueSet[] vs = null;
		int max = getMaxSQLAuditingRecords();
		if (max > 0)
		{
			vs = getDatabaseEngine().execute("select count(id) as cnt from es_auditSQL", true, false);
			Value iv = vs[0].getValue("cnt");
			LongValue lv = null;
			if (iv instanceof IntValue)
			{
				IntValue riv = (IntValue) iv;
				lv = new LongValue(riv.getValue());
			}
			else if (iv instanceof LongValue)
			{
				lv = (LongValue) iv;
			}
			if (lv.getValue() >= max)
			{
				getDatabaseEngine().execute(
					new StringBuffer()
						.append("delete from es_auditSQL where id not in (select top ")
						.append(max)
						.append(" id from es_auditSQL order by createtime desc)")
						.toString(),
					true,
					false);
			}
		}

		java.sql.Timestamp dateTime = new java.sql.Timestamp(System.currentTimeMillis());
		String id = GUIDUtility.generateGUIDString();
		String inSql = "insert into es_auditSQL (id,source,sql,loginId,ipAddress,createTime) values (?,?,?,?,?,?)";
		Connection conn = getDatabaseEngine().getConnection();

		try
		{
			PreparedStatement st = conn.prepareStatement(inSql);
			st.setString(1, id);
			st.setString(2, source);
			st.setString(3, sql);
			st.setString(4, loginId);
			st.setString(5, ipAddress);
			st.setTimestamp(6, dateTime);

			try
			{
				st.executeUpdate();
			}
			finally
			{
				try
				{
					st.close();
					getDatabaseEngine().closeConnection(conn);
					conn = null;
				}
				catch (Throwable t)
				{
				}
			}
		}
		catch (SQLException sqe)
		{
			String msg = sqe.getMessage();
			if (!DatabaseEngine.isTooManyOpenCursorsMessage(msg))
				throw new DataResourceException(sqe.getMessage(), sqe);

			// Out of cursors: retry once on a fresh connection.
			conn = getDatabaseEngine().getConnection();
			try
			{
				PreparedStatement st = conn.prepareStatement(inSql);
				st.setString(1, id);
				st.setString(2, source);
				st.setString(3, sql);
				st.setString(4, loginId);
				st.setString(5, ipAddress);
				st.setTimestamp(6, dateTime);
				try
				{
					st.executeUpdate();
				}
				finally
				{
					st.close();
				}
			}
			catch (SQLException sqe2)
			{
				throw new DataResourceException(sqe2.getMessage(), sqe2);
			}
		}
		finally
		{
			getDatabaseEngine().closeConnection(conn);
		}
	}

	public void setDatabaseEngine(DatabaseEngine value)
	{
		databaseEngine = value;
	}

	/**
	 * The database engine is looked up by name on first use and cached. If the lookup gives null,
	 * it is tried again on the next call. setDatabaseEngine replaces the cached engine.
	 */
	public DatabaseEngine getDatabaseEngine()
	{
		if (databaseEngine == null)
		{
			databaseEngine = (DatabaseEngine) EngineRegistry.getEngine(getDatabaseEngineName());
		}
		return databaseEngine;
	}

	/**
	 * Each table is created together with its indexes. If the create fails because the table
	 * already exists, its indexes are not created again. Instead the columns that may be missing
	 * from an existing table are added, and a column-exists error is ignored. Any other error
	 * stops table creation and is thrown to the caller.
	 */
	public void createTables() throws DataResourceException
	{
		try
		{
			DatabaseEngine de = getDatabaseEngine();

			String sql =
				"CREATE CACHED TABLE es_auditMethod(id char(36) primary key,source varchar(255),method varchar(255),parameters varchar(65536),loginId varchar(255),ipAddress varchar(50) NULL,createTime timestamp,lastUpdateTime datetime)";
			try
			{
				de.execute(sql, false, false);

				sql = "CREATE INDEX auditMethodDocumentIndex1 on es_auditMethod(source)";
				de.execute(sql, false, false);
				sql = "CREATE INDEX auditMethodDocumentIndex2 on es_auditMethod(method)";
				de.execute(sql, false, false);
				sql = "CREATE INDEX auditMethodDocumentIndex3 on es_auditMethod(loginId)";
				de.execute(sql, false, false);
				sql = "CREATE INDEX auditMethodDocumentIndex4 on es_auditMethod(ipAddress)";
				de.execute(sql, false, false);
			}
			catch (DataResourceException t)
			{
				String msg = t.getMessage();
				if (!DatabaseEngine.isTableExistsMessage(msg))
					throw t;

				// Make sure the IPADDRESS column is present.
				sql = "ALTER TABLE es_auditMethod ADD COLUMN ipAddress char(50) NULL";
				try
				{
					de.execute(sql, false, false);
				}
				catch (Throwable tt)
				{
					String msg2 = tt.getMessage();
					if (msg2 == null || !DatabaseEngine.isColumnExistsMessage(msg2))
						throw new DataResourceException(tt.getMessage(), tt);
				}

				addCreateTimeColumn(de, "es_auditMethod");
			}

			sql =
				"CREATE CACHED TABLE es_auditSQL(id char(36) primary key,source varchar(255),sql varchar(65536),loginId varchar(255),ipAddress varchar(50) NULL,createTime timestamp,lastUpdateTime datetime)";
			try
			{
				getDatabaseEngine().execute(sql, false, false);

				sql = "CREATE INDEX auditSQLDocumentIndex1 on es_auditSQL(source)";
				getDatabaseEngine().execute(sql, false, false);
				sql = "CREATE INDEX auditSQLDocumentIndex2 on es_auditSQL(loginId)";
				getDatabaseEngine().execute(sql, false, false);
				sql = "CREATE INDEX auditSQLDocumentIndex3 on es_auditSQL(ipAddress)";
				getDatabaseEngine().execute(sql, false, false);
			}
			catch (DataResourceException t)
			{
				String msg = t.getMessage();
				if (!DatabaseEngine.isTableExistsMessage(msg))
					throw t;

				// Make sure the IPADDRESS column is present.
				sql = "ALTER TABLE es_auditSQL ADD COLUMN ipAddress char(50) NULL";
				try
				{
					getDatabaseEngine().execute(sql, false, false);
				}
				catch (Throwable tt)
				{
					String msg2 = tt.getMessage();
					if (msg2 == null || !DatabaseEngine.isColumnExistsMessage(msg2))
						throw new DataResourceException(tt.getMessage(), tt);
				}
				addCreateTimeColumn(de, "es_auditSQL");
			}

			sql =
				"CREATE CACHED TABLE es_auditTransaction(id char(36) primary key,source varchar(255),transactionType varchar(255),objectId char(36),loginId varchar(255),ipAddress varchar(50) NULL,createTime timestamp,lastUpdateTime datetime)";
			try
			{
				getDatabaseEngine().execute(sql, false, false);

				sql = "CREATE INDEX auditTransactionDocumentIndex1 on es_auditTransaction(source)";
				getDatabaseEngine().execute(sql, false, false);
				sql = "CREATE INDEX auditTransactionDocumentIndex2 on es_auditTransaction(objectId)";
				getDatabaseEngine().execute(sql, false, false);
				sql = "CREATE INDEX auditTransactionDocumentIndex3 on es_auditTransaction(loginId)";
				getDatabaseEngine().execute(sql, false, false);
				sql = "CREATE INDEX auditTransactionDocumentIndex4 on es_auditTransaction(ipAddress)";
				getDatabaseEngine().execute(sql, false, false);
			}
			catch (DataResourceException t)
			{
				String msg = t.getMessage();
				if (!DatabaseEngine.isTableExistsMessage(msg))
					throw t;

				// Make sure the IPADDRESS column is present.
				sql = "ALTER TABLE es_auditTransaction ADD COLUMN ipAddress char(50) NULL";
				try
				{
					getDatabaseEngine().execute(sql, false, false);
				}
				catch (Throwable tt)
				{
					String msg2 = tt.getMessage();
					if (msg2 == null || !DatabaseEngine.isColumnExistsMessage(msg2))
						throw new DataResourceException(tt.getMessage(), tt);
				}

				// Older es_auditTransaction tables may also lack transactionType, so it is added
				// the same way.
				sql = "ALTER TABLE es_auditTransaction ADD COLUMN transactionType varchar(255) NULL";
				try
				{
					getDatabaseEngine().execute(sql, false, false);
				}
				catch (Throwable tt)
				{
					String msg2 = tt.getMessage();
					if (msg2 == null || !DatabaseEngine.isColumnExistsMessage(msg2))
						throw new DataResourceException(tt.getMessage(), tt);
				}
				addCreateTimeColumn(de, "es_auditTransaction");
			}
		}
		catch (Throwable e)
		{
			throw e;
		}
	}

	/**
	 * Adds a nullable createTime column. A column-exists error is ignored, while any other error,
	 * or one with no message, is thrown as a DataResourceException.
	 */
	private void addCreateTimeColumn(DatabaseEngine de, String table) throws DataResourceException
	{
		StringBuilder sb = new StringBuilder();
		sb.append("ALTER TABLE ");
		sb.append(table);
		sb.append(" ADD COLUMN createTime timestamp NULL");
		try
		{
			String sql = sb.toString();
			de.execute(sql, false);
		}
		catch (Throwable tt)
		{
			String msg2 = tt.getMessage();
			if (msg2 == null || !DatabaseEngine.isColumnExistsMessage(msg2))
				throw new DataResourceException(tt.getMessage(), tt);
		}
	}

	/**
	 * Runs the given statement as is on the audit database engine and returns its rows.
	 */
	public ValueSet[] executeSQL(String sql) throws DataResourceException
	{
		ValueSet[] vs = getDatabaseEngine().execute(sql);
		return vs;
	}

	public static String getVersion()
	{
		return "1.0.0";
	}
	//******************************************************************************************************
	//******************************************* static initializer ***************************************
	//******************************************************************************************************

	public static String getStaticInitializerString()
	{
		try
		{
			EngineInitializer ei = null;

			// A temporary instance is built only to obtain the default initializer. A
			// BaseException while doing so gives null.
			ei = new AuditEngine().getDefaultEngineInitializer();

			return XMLUtility.encode(ei);
		}
		catch (BaseException ie)
		{
			return null;
		}
	}

	public static EngineInitializer getStaticInitializer()
	{
		try
		{
			EngineInitializer ei = null;

			ei = new AuditEngine().getDefaultEngineInitializer();

			return ei;
		}
		catch (BaseException ie)
		{
			return null;
		}
	}
}
