/*
 * Callback for each matching file a search reports, given its parent directory and canonical path;
 * throwing VetoException aborts the whole search.
 */
package com.brivolor.storage;

import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.VetoException;

import java.util.EventListener;

public interface FileListener extends EventListener {

    public void fileFound(String directory, String fileName)
            throws DataResourceException, VetoException;
}
