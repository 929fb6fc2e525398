package com.brivolor.storage;

import com.brivolor.exception.DataResourceException;

/**
 * ImportListener is told by an ImportEngine before and after it imports files, and may change the
 * list of files the import produced.
 */
public interface ImportListener
{
    /**
     * Called before the engine imports the files.
     *
     * @param engine the engine that imports
     * @param fileNames the files to import
     * @param textFiles the text files that go with them, or null
     * @throws DataResourceException to stop the import
     */
    public void beforeImportFiles(ImportEngine engine, String[] fileNames, String[] textFiles) throws DataResourceException;

    /**
     * Called after the engine imported the files, even when the import failed.
     *
     * @param engine the engine that imported
     * @param fileNames the files that were to be imported
     * @param textFiles the text files that go with them, or null
     * @param result the files the import produced (null when it failed or was cancelled)
     * @return the files the import produced, as this listener leaves them
     * @throws DataResourceException if the listener fails
     */
    public String[] afterImportFiles(ImportEngine engine, String[] fileNames, String[] textFiles, String[] result) throws DataResourceException;

    /**
     * Called after the engine imported one of the files.
     *
     * @param engine the engine that imports
     * @param fileNames all the files to import
     * @param index the index of the file in fileNames
     * @param fileName the file
     * @param textFile the text file that goes with it, or null
     * @param outputFile the file the import wrote for it
     * @throws DataResourceException to stop the import
     */
    public void afterImportFile(ImportEngine engine, String[] fileNames, int index, String fileName, String textFile, String outputFile) throws DataResourceException;
}
