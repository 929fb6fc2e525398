package com.brivolor.data;

import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.LicenseEngine;

/**
 * Rewrites each statement into Oracle syntax before DatabaseEngine runs it.
 */
public class OracleDatabaseEngine extends DatabaseEngine

{
  /** The table exists message. */
  public static final transient String TABLE_EXISTS_MESSAGE = "ora-00955";

  /** The attempt to create a column that already exists message. */
  public static final transient String COLUMN_EXISTS_MESSAGE = "ora-01430";

  /** An error occurred the attempt to create a document search index.  The index already exists. */
  public static final transient String INDEX_EXISTS_MESSAGE = "ora-01408";

  /** An error occurred the attempt to create a document search index.  The column is not persisted long enough to be indexed. */
  public static final transient String DOCUMENT_INDEX_NOT_POSSIBLE_MESSAGE = "ora-00997";

  /** The too many open cursors message. */
  public static final transient String TOO_MANY_OPEN_CURSORS_MESSAGE = "ora-01465";

  /**
   * Constructor for OracleDatabaseEngine.
   */
  public OracleDatabaseEngine() {}

  /**
   * Constructor for OracleDatabaseEngine.
   * 
   * @param name java.lang.String
   * @throws com.brivolor.exception.InitializeException
   */
  public OracleDatabaseEngine(String name)

      throws com.brivolor.exception.InitializeException

  {
    // init() runs only once super(...) has finished. Any failure in it is logged, not thrown, so
    // the engine is still constructed.
    super(name);

    // Kick off the initialization code externally
    try { init(); } catch (Throwable t) { Engine.log(t); }
  }

  /**
   * Constructor for OracleDatabaseEngine.
   * The xmlString is an embedded engine initializer
   * that is used to instantiate the engine.
   * 
   * @param name java.lang.String
   * @param xmlString The embedded XMLEngineInitializer
   * 
   * @throws com.brivolor.exception.InitializeException
   */
  public OracleDatabaseEngine(String name, String xmlString)

      throws com.brivolor.exception.InitializeException

  {
    super(name, xmlString);

    // Kick off the initialization code externally
    try { init(); } catch (Throwable t) { Engine.log(t); }
  }

  /**
   * Constructor for OracleDatabaseEngine.
   * This is used to pass a custom <code>EngineInitializer</code>
   * to the engine
   * 
   * @param name the name of the module
   * @param ei the <code>DistributedEngineInitializer</code> containing the
   * the instructions on how to instantiate this engine
   * @throws InitializeException
   * 
   * @see EngineInitializer
   */
  public OracleDatabaseEngine(String name, DistributedEngineInitializer ei)

      throws com.brivolor.exception.InitializeException

  {
    super(name, ei);

    // Kick off the initialization code externally
    try { init(); } catch (Throwable t) { Engine.log(t); }
  }

  /** 
   * Fills in any missing connection settings with defaults and
   * initializes the parent engine.
   */
  protected void init()

      throws InitializeException

  {
    try
    {
      // Check that the bare minimum runtime parameters exist to run this database engine
      if( getDatabaseName() == null ) { setDatabaseName(getName()); saveProperties(); }
      // Each default is saved with saveProperties() as soon as it is set.
      if( getDatabaseDriver() == null ) { setDatabaseDriver("net.sourceforge.jtds.jdbc.Driver"); saveProperties(); }
      // Built from the database name, which is defaulted first, so these checks must keep this
      // order.
      if( getDatabaseURL() == null ) { setDatabaseURL("jdbc:jtds:sqlserver://localhost:1433/" + getDatabaseName()); saveProperties(); }
      if( getDatabaseUser() == null ) { setDatabaseUser("sa"); saveProperties(); }
      if( getDatabasePassword() == null ) { setDatabasePassword(""); saveProperties(); }
      if( getDatabaseShutdownStatement() == null ) { setDatabaseShutdownStatement("SHUTDOWN"); saveProperties(); }

      // Call the init code in parent class
      super.init();
    }
    catch (Throwable t)
    {
      // Every failure, including one from super.init(), reaches the caller as InitializeException
      // with the original as its cause.
      throw new InitializeException(t.getMessage(), t);
    }
  }

  /**
   * A method invoked when the system is being shut down.
   * This method can be implemented by a subclass in order to
   * perform custom shutdown processes required by that Class
   * 
   * @exception com.brivolor.exception.DataResourceException
   */
  protected void shutDownCallback()

      throws com.brivolor.exception.DataResourceException

  {
    // Execute custom methods in here and call super
    super.shutDownCallback();
  }

  /** 
   * Retrieve the type of method calls are used when passing byte[] into
   * the prepared statement to save the byte array to a JDBC BLOB.
   * @return java.lang.String
   */
  public String getBinaryTextSaveType() { return "SetBytes"; }

  /** 
   * Whether lower-casing text columns is allowed; not for this database.
   * @return boolean
   */
  public boolean isLowerOnTextAllowed() { return false; }

  /**
   * Use this methid when creating a table.
   * Fix any SQL syntax issues for this call.
   */
  private String fixCreateStatement(String sql)

  {
    String lower = sql.toLowerCase();
    String phrase = "create cached table ";
    int idx = lower.indexOf(phrase);
    // Only a statement that starts with the phrase gets the table-specific edits below. One with
    // text before the phrase just has the phrase replaced.
    if( idx == 0 )
    {
      sql = "CREATE TABLE " + sql.substring(idx + phrase.length());

      // Check the case of the image markups
      // and make the column 4000 long instead of 65536
      if( lower.indexOf("es_imagemarkup") > 0 ||
          lower.indexOf("es_auditimagemarkup") > 0 )
      {
        // This runs before the general type swaps, so these columns end as varchar(4000) rather
        // than long raw.
        sql = StringValue.replaceAll( sql, "varchar(65536)", "varchar(4000)" );
        lower = sql.toLowerCase();
      }
      else if( lower.indexOf("es_auditdocumentIndexFolderTypeLink".toLowerCase()) > 0 )
      {
        // Same shortened name as the ALTER rewrite uses, so created and altered tables match.
        sql = StringValue.replaceAll( sql, "es_auditdocumentIndexFolderTypeLink", "es_audocIndexFolderTypeLink" );
        lower = sql.toLowerCase();
      }
    }
    else if( idx > 0 )
    {
      // Make sure to keep rest of statements intact
      sql = sql.substring(0, idx) + "CREATE TABLE " + sql.substring(idx + phrase.length());
    }

    lower = sql.toLowerCase();
    // Look for all boolean statements and make them " char" instead
    sql = StringValue.replaceAll( sql, " boolean", " char" );
    // The leading space limits each swap to a type word that follows whitespace.
    sql = StringValue.replaceAll( sql, " bigint", " number(19)" );
    sql = StringValue.replaceAll( sql, " tinyint", " smallint" );
    // Replace long varbinaries with raw datatypes
    sql = StringValue.replaceAll( sql, " longvarbinary", " longvarbinary" );
    // Order matters: varchar(65536) becomes longvarbinary here, then long raw two lines down.
    // varchar(4096) is capped at varchar(4000).
    sql = StringValue.replaceAll( sql, "varchar(65536)", "longvarbinary" );
    sql = StringValue.replaceAll( sql, "varchar(4096)", "varchar(4000)" );
    sql = StringValue.replaceAll( sql, "longvarbinary", "long raw" );
    // Replace datetime with timestamp
    sql = StringValue.replaceAll( sql, " datetime", " timestamp" );

    return sql;
  }

  /**
   * Use this method when altering a table.
   * Fix any SQL syntax issues for this call.
   * 
   * ALTER TABLE PortalStorage ADD COLUMN icon LONG BINARY;
   * ALTER TABLE PortalStorage DROP COLUMN icon;
   * ALTER TABLE PortalStorage ADD COLUMN icon LONG BINARY;
   */
  private String fixAlterStatement(String sql)

  {
    String lower = sql.toLowerCase();
    String phrase = " add column ";
    int idx = lower.indexOf(phrase);
    // "ALTER TABLE t ADD COLUMN c x" becomes "ALTER TABLE t ADD c x".
    if( idx > 0 )
    {
      // Make sure to keep rest of statements intact
      sql = sql.substring(0, idx) + " ADD " + sql.substring(idx + phrase.length());
    }

    // lower still holds the text from before the ADD rewrite. The table name comes before that
    // phrase, so this test is unaffected.
    if( lower.indexOf("alter table es_auditdocumentindexfoldertypelink".toLowerCase()) >= 0 )
    {
      sql = StringValue.replaceAll( sql, "es_auditdocumentIndexFolderTypeLink", "es_audocIndexFolderTypeLink" );
      lower = sql.toLowerCase();
    }

    return sql;
  }

  /**
   * Use this method when inserting into a table.
   * Fix any SQL syntax issues for this call.
   * 
   * INSERT INTO PortalStorage (name,label,selectable,definition)
   *VALUES ('ExperienceContainer','Experience',TRUE,'SELECT ExperienceName
   *FROM PortalExperience order by ExperienceName')
   */
  private String fixInsertStatement(String sql)

  {
    String lower = sql.toLowerCase();
    String phrase = "insert into ";
    int idx = lower.indexOf(phrase);
    // Only literals placed directly after ',' or '(' are rewritten, e.g. "VALUES ('a',true)"
    // becomes "VALUES ('a',1)".
    if( idx == 0 )
    {
      // Replace boolean literals with numbers
      sql = StringValue.replaceAll( sql, ",true", ",1" );
      sql = StringValue.replaceAll( sql, "(true", "(1" );
      sql = StringValue.replaceAll( sql, ",false", ",0" );
      sql = StringValue.replaceAll( sql, "(false", "(0" );
    }

    return sql;
  }

  /**
   * Use this method when updating a table.
   * Fix any SQL syntax issues for this call.
   * 
   * UPDATE PortalStorage SET label = 'Experience',selectableLabel = 'Experiences',
   * definition = 'SELECT ExperienceName FROM PortalExperience order by ExperienceName',
   * selectable = TRUE WHERE name = 'ExperienceContainer'
   */
  private String fixUpdateStatement(String sql)

  {
    String lower = sql.toLowerCase();
    String phrase = "update ";
    int idx = lower.indexOf(phrase);
    // Same literal rewrite as for inserts, applied only when the statement starts with "update ".
    if( idx == 0 )
    {
      // Replace boolean literals with numbers
      sql = StringValue.replaceAll( sql, ",true", ",1" );
      sql = StringValue.replaceAll( sql, "(true", "(1" );
      sql = StringValue.replaceAll( sql, ",false", ",0" );
      sql = StringValue.replaceAll( sql, "(false", "(0" );
      // Also rewrite assignments and comparisons such as "selectable = TRUE"
      sql = fixBoolean(sql);
    }

    return sql;
  }

  /**
   * Use this method when selecting from a table.
   * Fix any SQL syntax issues for this call.
   * 
   * left(es_section.SectionLabel, 12)
   */
  private String fixSelectStatement(String sql)

  {
    sql = fixBoolean(sql);
    sql = fixLeft(sql);
    sql = fixTop(sql);

    // Remove any DISTINCT statements in the select
    int idx = sql.toLowerCase().indexOf(" distinct ");
    // " distinct " is 10 characters. Cutting to idx+9 keeps its trailing space, so "select
    // distinct a" becomes "select a". Only the first occurrence goes.
    if( idx > 0 )
      sql = sql.substring(0, idx) + sql.substring(idx + 9);

    return sql;
  }

  /**
   * select * from PortalExperience where isIgnore = TRUE;
   */
  private String fixBoolean(String sql)

  {
    // "= true" loses its space ("=1"), while "<> true" keeps it ("<> 1").
    sql = StringValue.replaceAll( sql, "=true", "=1" );
    sql = StringValue.replaceAll( sql, "= true", "=1" );
    sql = StringValue.replaceAll( sql, "<>true", "<>1" );
    sql = StringValue.replaceAll( sql, "<> true", "<> 1" );

    sql = StringValue.replaceAll( sql, "=false", "=0" );
    sql = StringValue.replaceAll( sql, "= false", "=0" );
    sql = StringValue.replaceAll( sql, "<>false", "<>0" );
    sql = StringValue.replaceAll( sql, "<> false", "<> 0" );

    sql = StringValue.replaceAll( sql, "=TRUE", "=1" );
    sql = StringValue.replaceAll( sql, "= TRUE", "=1" );
    sql = StringValue.replaceAll( sql, "<>TRUE", "<>1" );
    sql = StringValue.replaceAll( sql, "<> TRUE", "<> 1" );

    sql = StringValue.replaceAll( sql, "=FALSE", "=0" );
    sql = StringValue.replaceAll( sql, "= FALSE", "=0" );
    sql = StringValue.replaceAll( sql, "<>FALSE", "<>0" );
    sql = StringValue.replaceAll( sql, "<> FALSE", "<> 0" );

    return sql;
  }

  /**
   * left(es_section.SectionLabel, 12)
   */
  private String fixLeft(String sql)

  {
    // left(x, n) becomes substr(x, 1, n), so the first n characters are taken.
    int idx = sql.toLowerCase().indexOf("left(");
    while( idx >= 0 )
    {
      int start = idx + 5;
      int depth = 0;
      int comma = -1;
      for( int i = start; i < sql.length() && depth >= 0; i++ )
      {
        char c = sql.charAt(i);
        if( c == '(' ) depth++;
        else if( c == ')' ) depth--;
        else if( c == ',' && depth == 0 ) comma = i;
      }
      if( comma > 0 )
        sql = sql.substring(0, idx) + "substr(" + sql.substring(start, comma + 1) + " 1," + sql.substring(comma + 1);
      else
        sql = sql.substring(0, idx) + "substr(" + sql.substring(start);
      idx = sql.toLowerCase().indexOf("left(", idx + 7);
    }

    return sql;
  }

  /**
   * select top 1 * from es_audit
   */
  private String fixTop(String sql)

  {
    String lower = sql.toLowerCase();
    int idx = lower.indexOf(" top ");
    if( idx < 0 )
      return sql;

    // For "select top 1 * from t", idx is 6 and count is the text from idx+5 up to the next space,
    // "1". Searching from idx+6 leaves at least one character for the count. With no space after
    // the count, endIdx is -1 and substring throws.
    int endIdx = lower.indexOf(" ", idx + 6);
    String count = lower.substring(idx + 5, endIdx);
    // Both searches cover the whole statement, so a WHERE inside a subquery also triggers
    // wrapping.
    int whereIdx = lower.indexOf(" where ");
    int orderByIdx = lower.indexOf(" order by ");
    // If this select has a where or order by, the ROWNUM statement needs to be in an embedded select above the rest of this statement
    if( whereIdx > 0 || orderByIdx > 0 )
      sql = "SELECT * FROM (" + sql.substring(0, idx) + sql.substring(endIdx) + ") WHERE ROWNUM <= " + count;
    // If this is a pure select with no where or order by, the ROWNUM statement can be sent to the where list
    else
    {
      // "select top 1 * from t" becomes "select * from t WHERE ROWNUM <= 1".
      sql = sql + " WHERE ROWNUM <= " + count;
      sql = sql.substring(0, idx) + sql.substring(endIdx);
    }

    return sql;
  }

  /**
   * Helper method to fix the statement.
   * The parameter 'returnsResultSet' determines if the statement
   * was an update or a select.
   */
  private String fixStatement(String sql, boolean returnsResultSet)

  {
    if( returnsResultSet )
    {
      // Row-returning statements get only the select rewrites. All others pass through all four,
      // each acting only when its own keyword is found.
      sql = fixSelectStatement(sql);
    }
    else
    {
      sql = fixCreateStatement(sql);
      sql = fixAlterStatement(sql);
      sql = fixUpdateStatement(sql);
      sql = fixInsertStatement(sql);
    }

    return sql;
  }

  /**
   * Execute the sql statement.
   * Returns a single value if the sql is an INSERT statement.
   * return an ArrayList of ValueResults otherwise
   */
  public ValueSet[] execute(String sql, boolean returnsResultSet, boolean audit, boolean deleteTransaction)

      throws com.brivolor.exception.DataResourceException

  {
    // Adapt the sql to the Oracle dialect
    sql = fixStatement(sql, returnsResultSet);

    // Now run the raw sql command
    return super.execute(sql, returnsResultSet, audit, deleteTransaction);
  }

  /** 
   * This method removes the milliseconds from time-stamps, and applies the date 
   * formatting to the parameter for Oracle.
   */
  protected String fixDate(String value)

  {
    /*
     * Remove any trailing milliseconds
     */
    int idx = value.indexOf(".");
    // Cuts at the first '.', so "yyyy-mm-dd hh:mm:ss.fff" loses ".fff". A value starting with '.'
    // is kept whole.
    if( idx > 0 )
      value = value.substring(0, idx);

    // The value goes between the quotes unchanged, so it must already match this pattern.
    value = "to_date('" + value + "','yyyy-mm-dd HH24:MI:SS')";

    return value;
  }

  protected void initializeCallback()

      throws InitializeException

  {
    // Execute any custom methods here

    // Call super method
    super.initializeCallback();
  }

  /**
   * Runs the SQL statement given as the second argument on the engine
   * named by the first argument.
   * 
   * @param args java.lang.String[]
   */
  public static void main(String[] args)

  {
    try
    {
      // args[0] names both the license and the engine. It is read before the length check, so
      // running with no arguments throws and is only logged.
      LicenseEngine.addAutoLicense(args[0]);

      OracleDatabaseEngine engine = new OracleDatabaseEngine(args[0]);
      if( args != null && args.length > 1 )
        engine.execute(args[1]);
    }
    catch (Throwable t) { Engine.log(t); }
  }

  /**
   * Returns the default (read as minimal) <code>EngineInitializer</code>
   * required to instantiate this engine.<BR>
   * 
   * @param name The engine name to use for this engine.
   * 
   * @return The default <code>EngineInitializer</code> required to instantiate
   * this engine
   * 
   * @throws InitializeException
   * 
   * @see EngineInitializer
   */
  protected com.brivolor.engine.EngineInitializer getDefaultEngineInitializer(String name)

      throws com.brivolor.exception.InitializeException

  {
    EngineInitializer ei = new InternalDatabaseEngineInitializer(name);
    ((InternalDatabaseEngineInitializer)ei).setNetworkEngineName("Network Engine");
    return ei;
  }

  /**
   * Seee <code>getDefaultEngineInitializer()</code>.
   * 
   * @see getDefaultEngineInitializer()
   */
  public static String getStaticInitializerString()

  {
    try
    {
      EngineInitializer ei = null;

      // The no-argument constructor skips init(), so no properties are filled in or saved here.
      ei = new OracleDatabaseEngine().getDefaultEngineInitializer();

      // Return the default initializer encoded as XML
      return XMLUtility.encode(ei);
    }
    catch (BaseException ie)
    {
    }

    // Returns null when the initializer cannot be built or encoded.
    return null;
  }

  /**
   * Returns the version string for this module
   */
  public static String getVersion()

  {
    return "1.0.0";
  }
}
