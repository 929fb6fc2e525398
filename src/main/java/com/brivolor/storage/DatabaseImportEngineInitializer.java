package com.brivolor.storage;

/**
 * Settings for a DatabaseImportEngine: the database engine and table the files are stored in, the
 * columns that take a file's bytes, name parts and import time, and what happens to the files.
 */
public class DatabaseImportEngineInitializer extends ImportEngineInitializer
{
    static final long serialVersionUID = 1L;

    private String databaseEngineName = "Database Engine";    //the name of the DatabaseEngine the files are stored through
    private String databaseTableName = null;                  //the table the files are stored in
    private String databaseFileBytesColumn = null;            //the column that takes the bytes of a file
    private String databaseFileNamePrefixColumn = null;       //the column that takes the file name without its extension
    private String databaseFileNameExtensionColumn = null;    //the column that takes the extension of the file name
    private String databaseTimestampColumn = null;            //the column that takes the time of the import
    private boolean moveFiles = false;                        //true to delete each file once it is stored
    private boolean abortOnError = true;                      //true to stop at the first file that cannot be stored

    /**
     * Constructs the settings of an unnamed engine (used by the XML decoder).
     */
    public DatabaseImportEngineInitializer()
    {
        setGUIClassName("com.brivolor.storage.DatabaseImportEnginePanel");
    }

    /**
     * Constructs the settings of the named engine.
     *
     * @param engineName the name of the engine
     */
    public DatabaseImportEngineInitializer(String engineName)
    {
        super(engineName);
        setGUIClassName("com.brivolor.storage.DatabaseImportEnginePanel");
    }

    /**
     * @return the name of the DatabaseEngine the files are stored through
     */
    public String getDatabaseEngineName()
    {
        return databaseEngineName;
    }

    /**
     * @param value the name of the DatabaseEngine the files are stored through
     */
    public void setDatabaseEngineName(String value)
    {
        databaseEngineName = value;
    }

    /**
     * @return the table the files are stored in
     */
    public String getDatabaseTableName()
    {
        return databaseTableName;
    }

    /**
     * @param value the table the files are stored in
     */
    public void setDatabaseTableName(String value)
    {
        databaseTableName = value;
    }

    /**
     * @return the column that takes the bytes of a file
     */
    public String getDatabaseFileBytesColumn()
    {
        return databaseFileBytesColumn;
    }

    /**
     * @param value the column that takes the bytes of a file
     */
    public void setDatabaseFileBytesColumn(String value)
    {
        databaseFileBytesColumn = value;
    }

    /**
     * @return the column that takes the file name without its extension, or null for none
     */
    public String getDatabaseFileNamePrefixColumn()
    {
        return databaseFileNamePrefixColumn;
    }

    /**
     * @param value the column that takes the file name without its extension, or null for none
     */
    public void setDatabaseFileNamePrefixColumn(String value)
    {
        databaseFileNamePrefixColumn = value;
    }

    /**
     * @return the column that takes the extension of the file name, or null for none
     */
    public String getDatabaseFileNameExtensionColumn()
    {
        return databaseFileNameExtensionColumn;
    }

    /**
     * @param value the column that takes the extension of the file name, or null for none
     */
    public void setDatabaseFileNameExtensionColumn(String value)
    {
        databaseFileNameExtensionColumn = value;
    }

    /**
     * @return the column that takes the time of the import, or null for none
     */
    public String getDatabaseTimestampColumn()
    {
        return databaseTimestampColumn;
    }

    /**
     * @param value the column that takes the time of the import, or null for none
     */
    public void setDatabaseTimestampColumn(String value)
    {
        databaseTimestampColumn = value;
    }

    /**
     * @return true to delete each file once it is stored
     */
    public boolean getMoveFiles()
    {
        return moveFiles;
    }

    /**
     * @param value true to delete each file once it is stored
     */
    public void setMoveFiles(boolean value)
    {
        moveFiles = value;
    }

    /**
     * @return true to stop at the first file that cannot be stored
     */
    public boolean getAbortOnError()
    {
        return abortOnError;
    }

    /**
     * @param value true to stop at the first file that cannot be stored
     */
    public void setAbortOnError(boolean value)
    {
        abortOnError = value;
    }
}
