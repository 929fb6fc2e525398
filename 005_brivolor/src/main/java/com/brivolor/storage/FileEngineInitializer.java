package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngineInitializer;

/**
 * Settings read by FileEngine. Arrays are stored and returned as given.
 */
public class FileEngineInitializer extends DistributedEngineInitializer {

    /**
     * Null means no file matches any type.
     */
    private String[] fileMimeTypes = null;
    /**
     * Null means findFiles returns null.
     */
    private String[] fileMounts = null;
    
    public FileEngineInitializer() {
        super();
    }
    
    public FileEngineInitializer(String engineName) {
        super(engineName);
    }
    
    /**
     * Returns what file mime types to include in file searches (popular types
     * are application/pdf and image/tiff) - this is a general initialization method
     */
    public String[] getFileMimeTypes() {
        return this.fileMimeTypes;
    }

    /**
     * Sets what file mime types to include in file searches (popular types are
     * application/pdf and image/tiff) - this is a general initialization method
     */
    public void setFileMimeTypes(String[] values) {
        this.fileMimeTypes = values;
    }

    /**
     * Returns the file mount points to scan for files, example =
     * c:/someFolder/someOtherFolder - this is a general initialization method
     */
    public String[] getFileMounts() {
        return this.fileMounts;
    }

    /**
     * Sets the file mount points to scan for files, example =
     * c:/someFolder/someOtherFolder - this is a general initialization method
     */
    public void setFileMounts(String[] values) {
        this.fileMounts = values;
    }
}
