package com.brivolor.storage;

import com.brivolor.data.DatabaseEngine;
import com.brivolor.exception.DataResourceException;

/**
 * Stand-in for the storage server's engine (StorageEngine), which cannot be had. It holds only the
 * members the code built so far calls: the static helper that adds the lastUpdateTime column to a
 * table made before that column existed (DatabaseVolumeEngine.createTables).
 */
public class StorageEngine
{
    /**
     * Adds a nullable lastUpdateTime column to a table; a column that is already there is kept.
     *
     * @param de the database engine that holds the table
     * @param table the table
     * @throws DataResourceException if the column cannot be added for another reason
     */
    public static void addLastUpdateTimeColumn(DatabaseEngine de, String table) throws DataResourceException
    {
        try
        {
            de.execute("ALTER TABLE " + table + " ADD COLUMN lastUpdateTime timestamp NULL", false);
        }
        catch (DataResourceException dre)
        {
            if (!DatabaseEngine.isColumnExistsMessage(dre.getMessage()))
            {
                throw dre;
            }
        }
    }//end method
}//end class
