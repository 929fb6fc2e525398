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
    }//end method

    /**
     * Constructs the settings of the named engine.
     *
     * @param engineName the name of the engine
     */
    public DatabaseImportEngineInitializer(String engineName)
    {
        super(engineName);
        setGUIClassName("com.brivolor.storage.DatabaseImportEnginePanel");
    }//end method

    /**
     * @return the name of the DatabaseEngine the files are stored through
     */
    public String getDatabaseEngineName()
    {
        return databaseEngineName;
    }//end method

    /**
     * @param value the name of the DatabaseEngine the files are stored through
     */
    public void setDatabaseEngineName(String value)
    {
        databaseEngineName = value;
    }//end method

    /**
     * @return the table the files are stored in
     */
    public String getDatabaseTableName()
    {
        return databaseTableName;
    }//end method

    /**
     * @param value the table the files are stored in
     */
    public void setDatabaseTableName(String value)
    {
        databaseTableName = value;
    }//end method

    /**
     * @return the column that takes the bytes of a file
     */
    public String getDatabaseFileBytesColumn()
    {
        return databaseFileBytesColumn;
    }//end method

    /**
     * @param value the column that takes the bytes of a file
     */
    public void setDatabaseFileBytesColumn(String value)
    {
        databaseFileBytesColumn = value;
    }//end method

    /**
     * @return the column that takes the file name without its extension, or null for none
     */
    public String getDatabaseFileNamePrefixColumn()
    {
        return databaseFileNamePrefixColumn;
    }//end method

    /**
     * @param value the column that takes the file name without its extension, or null for none
     */
    public void setDatabaseFileNamePrefixColumn(String value)
    {
        databaseFileNamePrefixColumn = value;
    }//end method

    /**
     * @return the column that takes the extension of the file name, or null for none
     */
    public String getDatabaseFileNameExtensionColumn()
    {
        return databaseFileNameExtensionColumn;
    }//end method

    /**
     * @param value the column that takes the extension of the file name, or null for none
     */
    public void setDatabaseFileNameExtensionColumn(String value)
    {
        databaseFileNameExtensionColumn = value;
    }//end method

    /**
     * @return the column that takes the time of the import, or null for none
     */
    public String getDatabaseTimestampColumn()
    {
        return databaseTimestampColumn;
    }//end method

    /**
     * @param value the column that takes the time of the import, or null for none
     */
    public void setDatabaseTimestampColumn(String value)
    {
        databaseTimestampColumn = value;
    }//end method

    /**
     * @return true to delete each file once it is stored
     */
    public boolean getMoveFiles()
    {
        return moveFiles;
    }//end method

    /**
     * @param value true to delete each file once it is stored
     */
    public void setMoveFiles(boolean value)
    {
        moveFiles = value;
    }//end method

    /**
     * @return true to stop at the first file that cannot be stored
     */
    public boolean getAbortOnError()
    {
        return abortOnError;
    }//end method

    /**
     * @param value true to stop at the first file that cannot be stored
     */
    public void setAbortOnError(boolean value)
    {
        abortOnError = value;
    }//end method
}//end class
