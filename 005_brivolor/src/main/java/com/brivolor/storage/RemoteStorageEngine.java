package com.brivolor.storage;

import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.data.ValueSet;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.VetoException;
import com.brivolor.hierarchy.HierarchyFile;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.hierarchy.HierarchyFolderType;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.soap.SOAPRequestBuilder;

import java.util.HashMap;

/**
 * Every setting accessor here casts getProperties() to RemoteStorageEngineInitializer, so the
 * engine's properties object must be of that type or those calls fail with ClassCastException.
 */
public class RemoteStorageEngine extends ImportEngine {

    /**
     * Key handed to EncryptionUtility.decryptString when the stored password is turned back into
     * plain text. It is static so that the static getDecryptedPassword(String) can use it. The
     * saveNewFile and streamSaveNewFile parameters of the same name hide it inside those methods.
     */
    public static final String encryptionPassword = "es_imagingrse";
    
    /**
     * Cleared by the first callMethod, which then sends one ping before its real request; it is
     * read and written without a lock.
     */
    private boolean firstCall = true;
    
    /**
     * Keyed by Thread, holding the SOAPRequestBuilder each thread reuses for calls made with
     * closeSocketAfter false. It is created in initializeCallback and guarded by locking on the
     * map itself. While it is still null, the get and set helpers below fail with
     * NullPointerException on their synchronized statement.
     */
    HashMap requestMap;
    
    /**
     * Used by getStaticInitializerString and getStaticInitializer to reach a default initializer
     * without naming an engine; no settings are loaded.
     */
    public RemoteStorageEngine() {
    }

    public RemoteStorageEngine(String name) throws InitializeException {
        super(name);
    }

    /**
     * Hands the name and the settings XML to ImportEngine unchanged.
     */
    public RemoteStorageEngine(String name, String xmlString) throws InitializeException {
        super(name, xmlString);
    }

    /**
     * Passes the distributed initializer straight to ImportEngine.
     */
    public RemoteStorageEngine(String name, DistributedEngineInitializer dei) throws InitializeException {
        super(name, dei);
    }

    /**
     * Returns a new RemoteStorageEngineInitializer, the type that all accessors in this class cast
     * to, together with the name of the panel class used to edit it.
     */
    @Override
    protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException {
        RemoteStorageEngineInitializer nei = new RemoteStorageEngineInitializer(name);
        nei.setGUIClassName("com.brivolor.storage.RemoteStorageEnginePanel");
        return nei;
    }

    /**
     * Creates requestMap before anything can use it, then encrypts a plain-text stored password if
     * needed. ThreadDeath is rethrown as is so that a stopped thread still unwinds. Every other
     * Throwable, including a DataResourceException from the password check, becomes an
     * InitializeException that carries the original as its cause.
     */
    @Override
    protected void initializeCallback() throws InitializeException {
        try {
            requestMap = new HashMap();
            checkForPasswordUpdate();
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            throw new InitializeException(t.getMessage(), t);
        }
    }
    
    /**
     * Settings can be replaced while the engine runs, possibly with a password typed in plain
     * text, so the same check as at start-up runs on the new properties.
     */
    @Override
    protected void reinitializePropertiesCallback(EngineInitializer oldInitializer) throws DataResourceException {
        checkForPasswordUpdate();
    }

    /**
     * Returns the stored password decrypted, or as stored when decryption fails, so that
     * callMethod and the save methods can re-encode it for the request.
     */
    private String getDecryptedPassword() throws DataResourceException {
        String pass = getPassword();
        return getDecryptedPassword(pass);
    }

    /**
     * A null password stays null. Any decryption failure other than ThreadDeath is swallowed and
     * the input comes back unchanged, so a password still in plain text is sent as it is.
     */
    private static String getDecryptedPassword(String pass) throws DataResourceException {
        if (pass != null) {
            try {
                pass = com.brivolor.security.EncryptionUtility.decryptString(pass, encryptionPassword); 
            } catch (java.lang.ThreadDeath tdd) {
                throw tdd;
            } catch (Throwable e) {
            }
        }
        return pass;
    }

    /**
     * Locks the engine so that two threads cannot both re-encrypt and save the settings. A
     * successful decrypt means the stored value is already encrypted, and nothing changes. Only a
     * failed decrypt leads to encryptPassword and saveProperties.
     */
    private void checkForPasswordUpdate() throws DataResourceException {
        synchronized (this) {
            String pass = getPassword();
            if (pass != null) {
                String decryptedSystemAdministratorPassword = null;
                try {
                    decryptedSystemAdministratorPassword = com.brivolor.security.EncryptionUtility.decryptString(pass, encryptionPassword); 
                } catch (java.lang.ThreadDeath tdd) {
                    throw tdd;
                } catch (Throwable t) {
                    decryptedSystemAdministratorPassword = pass;

                    // The stored password could not be decrypted, so treat it as plain text and store it encrypted.
                    log("Encrypting password for '" + getName(false) + "' in Engine XML.");
                    // Errors from encrypting or saving are logged and not thrown. The caller
                    // carries on with the plain-text password still stored, and the check repeats
                    // on the next call.
                    try {
                        ((RemoteStorageEngineInitializer) getProperties()).encryptPassword();
                        saveProperties();
                    } catch (java.lang.ThreadDeath tdd) {
                        log(tdd, "Error");
                        // ThreadDeath is logged and then rethrown so that a stop request still
                        // ends the thread.
                        throw tdd;
                    } catch (Throwable ex2) {
                        log(ex2, "Error");
                    }
                }
            }
        }
    }

    /**
     * The setters write only into the properties object. Nothing in this class persists them,
     * except saveProperties during password re-encryption.
     */
    public void setHost(String value) {
        ((RemoteStorageEngineInitializer) getProperties()).setHost(value);
    }

    /**
     * Raw host setting, which may carry a port as host:port; callWebService splits it.
     */
    public String getHost() {
        return ((RemoteStorageEngineInitializer) getProperties()).getHost();
    }
    
    /**
     * Path on the host where the SOAP endpoint lives; callWebService copies it into each request
     * builder.
     */
    public void setWebServicePath(String value) {
        ((RemoteStorageEngineInitializer) getProperties()).setWebServicePath(value);
    }

    public String getWebServicePath() {
        return ((RemoteStorageEngineInitializer) getProperties()).getWebServicePath();
    }
    
    /**
     * Id of the folder under which importFiles creates its timestamp-named batch folder.
     */
    public String getCaptureQueue() {
        return ((RemoteStorageEngineInitializer) getProperties()).getCaptureQueue();
    }

    public void setCaptureQueue(String value) {
        ((RemoteStorageEngineInitializer) getProperties()).setCaptureQueue(value);
    }
    
    /**
     * Setter and getter names differ, but both use the folder type setting that importFiles
     * applies to its batch folder.
     */
    public void setFolderTypeName(String value) {
        ((RemoteStorageEngineInitializer) getProperties()).setFolderType(value);
    }

    public String getFolderType() {
        return ((RemoteStorageEngineInitializer) getProperties()).getFolderType();
    }

    /**
     * Sent as the loginId parameter on every authenticated request.
     */
    public void setLoginId(String value) {
        ((RemoteStorageEngineInitializer) getProperties()).setLoginId(value);
    }

    public String getLoginId() {
        return ((RemoteStorageEngineInitializer) getProperties()).getLoginId();
    }
    
    /**
     * Stores the value as given; a plain-text password set here is encrypted by the next
     * checkForPasswordUpdate.
     */
    public void setPassword(String value) {
        ((RemoteStorageEngineInitializer) getProperties()).setPassword(value);
    }

    /**
     * Returns the stored form, which is normally encrypted after the first password check;
     * getDecryptedPassword gives the plain text.
     */
    public String getPassword() {
        return ((RemoteStorageEngineInitializer) getProperties()).getPassword();
    }
    
    
    
    
     /**
      * Builds a default initializer with its GUI flag on and encodes it to an XML string with
      * XMLUtility.encode. Any BaseException from building or encoding becomes a null return
      * instead of being thrown.
      */
     public static String getStaticInitializerString() {
        try {
            EngineInitializer ei = null;
            ei = new RemoteStorageEngine().getDefaultEngineInitializer();
            ei.setShowGUI(true);
            return com.brivolor.io.xml.XMLUtility.encode(ei);
        } catch (com.brivolor.exception.BaseException ie) {
            return null;
        }
    }
    
    /**
     * Gives the same default initializer as getStaticInitializerString, returned as an object
     * without the GUI flag set; a BaseException yields null.
     */
    public static EngineInitializer getStaticInitializer() {
        try {
            EngineInitializer ei = null;
            ei = new RemoteStorageEngine().getDefaultEngineInitializer();
            return ei;
        } catch (com.brivolor.exception.BaseException ie) {
            return null;
        }
    }

     /**
      * Appends the engine version and class name as context to every entry this engine logs,
      * including the password messages from checkForPasswordUpdate.
      */
     @Override
     public void log(Object value, String logLevel) {
        super.log(value, logLevel, "in version " + getVersion() + " of " + this.getClass().getName());
    }
     
     /**
      * Fixed version string used as log context.
      */
     public static String getVersion() {
         String ver = "1.1.3";
         return ver;
     }
     
    /**
     * Sends lastTime as the only parameter and asks for a byte[] response, which callMethod routes
     * to callRemoteByteArray. The response is Base64-decoded and deserialized under the class
     * pattern given to SerialUtility. An empty or null response, or a result that is not a
     * String[], gives null rather than an error.
     */
    public String[] getUpdatedSynchronizeIncrementalTables(
            String lastTime) throws DataResourceException {
        String[] parms = new String[1];
        parms[0] = lastTime;
        
        String res = this.callMethod("getUpdatedSynchronizeIncrementalTables", parms, "byte[]");
        if (res != null && res.length() > 0) {
            byte[] bytes = null;
            try {
                bytes = com.brivolor.email.Base64Utility.decode(res);
                Object result = com.brivolor.io.SerialUtility.deserialize(bytes, "java.lang.String;!*");
                if (!(result instanceof String[])) {
                    return null;
                }
                return (String[]) result;
            } catch (java.lang.ThreadDeath tdd) {
                throw tdd;
            } catch (Throwable t) {
                // The error message carries the decoded bytes as text when decoding got that far,
                // otherwise the raw response, so whatever the server sent reaches the caller.
                if (bytes != null) {
                    throw new DataResourceException(t.getMessage() + ": " + new String(bytes), t);
                } else {
                    throw new DataResourceException(t.getMessage() + ": " + res, t);
                }
            }
        } else {
            return null;
        }
    }
    
    /**
     * Allows the piecewise fallback on memory or connect-timeout failures.
     */
    public byte[] getRemoteFileBytes(String fileId) throws DataResourceException {
        return this.getRemoteFileBytes(fileId, true);
    }
    
    /**
     * The marker is looked for twice: in the raw response, then in the decoded bytes read as text,
     * because a server error can arrive either plain or Base64-encoded. allowPieces false turns
     * off the fallback below. The file-writing getRemoteFileBytesInPieces passes false because it
     * has already picked the whole-file path by size.
     */
    public byte[] getRemoteFileBytes(String fileId, boolean allowPieces) throws DataResourceException {
        String[] parms = new String[1];
        parms[0] = fileId;
        try {
            String res = this.callMethod("getFileBytes", parms, "byte[]");
            if (res != null && res.length() > 0) {
                String ev = res;
                if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                    throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
                }

                byte[] bytes = null;
                try {
                    bytes = com.brivolor.email.Base64Utility.decode(res);
                    if (bytes != null && bytes.length > 0) {
                        // new String(bytes) uses the platform default charset, and the whole file
                        // is converted only to search for the marker.
                        ev = new String(bytes);
                        if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                            throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
                        }
                    }
                    return bytes;
                } catch (java.lang.ThreadDeath tdd) {
                    throw tdd;
                } catch (Throwable t) {
                    if (bytes != null) {
                        throw new DataResourceException(t.getMessage() + ": " + new String(bytes), t);
                    } else {
                        throw new DataResourceException(t.getMessage() + ": " + res, t);
                    }
                }
            } else {
                return null;
            }
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            // On a memory or connect timeout error, try to get the file in pieces.
            String m = t.getMessage();
            // Messages survive wrapping. An OutOfMemoryError "Java heap space" while decoding
            // becomes a DataResourceException "Java heap space: ..." in the inner catch, which
            // still matches here. A connect timeout from callWebService keeps its text through
            // callMethod's wrapping. Either case with allowPieces true restarts the download in 5
            // MiB slices held in memory.
            if (m != null && (m.indexOf("Java heap space") >= 0 || m.indexOf("Connection timed out: connect") >= 0) && allowPieces) {
                return this.getRemoteFileBytesInPieces(fileId);
            }
            // Already-wrapped errors, including the server-marker ones thrown above, pass through
            // unchanged instead of being wrapped again.
            if (t instanceof DataResourceException) {
                throw (DataResourceException)t;
            } else {
                throw new DataResourceException(t.getMessage(), t);
            }
        }
    }
    
    /**
     * Asks the server for the size first, then requests 5242880-byte slices at offsets 0, 5242880,
     * 10485760 and so on through getFileBytesByIndex. Each slice is appended to an in-memory
     * buffer, so the whole file is still returned as one array. Each slice is checked for the
     * server error marker after decoding.
     */
    public byte[] getRemoteFileBytesInPieces(String fileId) throws DataResourceException {
        int bufferSize = 5 * 1024 * 1024;
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        long size = this.getRemoteFileSize(fileId);
        long total = 0;
        for (int i = 0; i < java.lang.Integer.MAX_VALUE; i++) {
            String[] parms = new String[3];
            parms[0] = fileId;
            parms[1] = String.valueOf(bufferSize);
            parms[2] = String.valueOf(i * bufferSize);
             // Asks for a byte[] response, with a password check, a closed socket, XML-encoded
             // arguments and a read timeout of 1800 instead of the default 30000.
             String res = this.callMethod("getFileBytesByIndex", parms, "byte[]", true, true, true, 1800);
             if (res != null && res.length() > 0) {
                byte[] bytes = null;
                try {
                    bytes = com.brivolor.email.Base64Utility.decode(res);
                    if (bytes != null && bytes.length > 0) {
                        String ev = new String(bytes);
                        if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                            throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
                        }
                        baos.write(bytes);
                        total = total + bytes.length;
                    }                        
                } catch (java.lang.ThreadDeath tdd) {
                    throw tdd;
                } catch (Throwable t) {
                    if (bytes != null) {
                        throw new DataResourceException(t.getMessage() + ": " + new String(bytes), t);
                    } else {
                        throw new DataResourceException(t.getMessage() + ": " + res, t);
                    }
                }
                // Example: a 12582912-byte file arrives as slices of 5242880, 5242880 and 2097152
                // bytes. After the third slice the total equals the size, so no fourth request is
                // sent. An empty slice or an empty response also ends the loop, returning what was
                // gathered so far.
                if (total >= size || bytes == null || bytes.length == 0) {
                    break;
                }
            } else {
                break;
            }
        }
        return baos.toByteArray();
    }
    
    
    /**
     * Calls FileUtility.createDirectory with the target file, then downloads into its canonical
     * path; an IOException from either step becomes a DataResourceException.
     */
    public void getRemoteFileBytesInPieces(java.io.File tmpFile, String fileId) throws DataResourceException {
        try {
            com.brivolor.io.FileUtility.createDirectory(tmpFile);
            this.getRemoteFileBytesInPieces(fileId, tmpFile.getCanonicalPath());
        } catch (java.io.IOException fnf) {
            throw new DataResourceException(fnf.getMessage(), fnf);
        }
    
    }
    /**
     * Chooses by the size the server reports. Above 10485760 bytes the file is streamed to disk
     * through a read token; otherwise it is fetched whole with getRemoteFileBytes and written with
     * FileUtility.write. Example: an 8 MiB file takes one getFileBytes call, while a 20 MiB file
     * goes to getRemoteFileBytesInPiecesInternal. infile is the path written to.
     */
    public void getRemoteFileBytesInPieces(String fileId, String infile) throws DataResourceException {
        int bufferSize = 10 * 1024 * 1024;
        long size = this.getRemoteFileSize(fileId);
        long total = 0;
        if (size > bufferSize) {
            this.getRemoteFileBytesInPiecesInternal(fileId, infile);
        } else {
            // allowPieces is false, so a memory or timeout failure is thrown here instead of
            // switching to the in-memory slice reader.
            byte[] bs = this.getRemoteFileBytes(fileId, false);
            // An empty or missing result is an error here, unlike in getRemoteFileBytes, which
            // returns null.
            if (bs == null || bs.length <= 0) {
                throw new com.brivolor.exception.DataResourceException("There were no bytes for file with id '" + fileId + "'.");
            } else {
                try {
                    com.brivolor.io.FileUtility.write(infile, bs);
                } catch (java.io.IOException ioe) {
                    throw new DataResourceException(ioe.getMessage(), ioe);
                }
            }
        }
    }
    
    
    /**
     * Gets a read token from getTokenReadReference and opens the target file. It then requests 5
     * MiB slices by token and offset with getTokenFileBytesByIndex, writing each through a
     * buffered stream. The finally block closes both streams and sends abortStreamedFileRead with
     * the token whether the read succeeded or not, ignoring errors from that call.
     */
    public void getRemoteFileBytesInPiecesInternal(String fileId, String infile) throws DataResourceException {
        int bufferSize = 5 * 1024 * 1024;
        String[] parmsr = new String[1];
        parmsr[0] = fileId;
        String readToken = this.callMethod("getTokenReadReference", parmsr);
        java.io.FileOutputStream fos = null;
        try {
            fos = new java.io.FileOutputStream(infile);
        } catch (java.io.IOException ioe) {
            throw new DataResourceException(ioe.getMessage(), ioe);
        }
        java.io.BufferedOutputStream bos = new java.io.BufferedOutputStream(fos);
        java.lang.String res = null;
        try {
            for (int i = 0; i < java.lang.Integer.MAX_VALUE; i++) {
                String[] parms = new String[4];
                parms[0] = readToken;
                parms[1] = fileId;
                parms[2] = String.valueOf(bufferSize);
                // The cast to long keeps offsets right past 2 GiB: slice 500 starts at 500 ×
                // 5242880 = 2621440000, more than an int can hold.
                parms[3] = String.valueOf((long) i * bufferSize);
                 // Asks for a byte[] response, with a password check, a closed socket, XML-encoded
                 // arguments and a read timeout of 5000.
                 res = this.callMethod("getTokenFileBytesByIndex", parms, "byte[]", true, true,true, 5000, null);
                 // A null response makes res.length() throw, and the outer catch turns that into a
                 // DataResourceException ending in ": null".
                 if (res.length() > 0) {
                    try {
                        byte[] bs = com.brivolor.email.Base64Utility.decode(res);
                        if (bs != null && bs.length > 0) {
                            bos.write(bs);
                            // A slice shorter than 5242880 bytes is the last one. Example: 12 MiB
                            // arrives as 5, 5 and 2 MiB and stops after the third slice. A file of
                            // exactly 10 MiB needs a third request, which comes back empty.
                            if (bs.length <bufferSize) {
                                break;
                            }
                        } else {
                            break;
                        }
                    } catch (java.io.IOException ioe) {
                        throw new DataResourceException(ioe.getMessage(), ioe);
                    }
                } else {
                    break;
                }
            }
        } catch (Throwable t) {
            // Also catches ThreadDeath, so a stop request during the download is reported as a
            // DataResourceException too. abortStreamedFileRead is sent here and again in finally.
            String[] parmsii = new String[1];
            parmsii[0] = readToken;
            this.callMethod("abortStreamedFileRead", parmsii);

            // res holds the last response, so server error text returned for the failing slice is
            // reported with the engine name instead of the local exception message.
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
            }
            throw new DataResourceException(t.getMessage() + ": " + res, t);
        } finally {
            try {
                // The buffered stream is closed before the file stream so that buffered bytes
                // reach the file; close failures are ignored.
                bos.close();
            } catch (Exception e) {
            }
            
            try {
                fos.close();
            } catch (Exception e) {
            }
            
            try {
                String[] parmsii = new String[1];
                parmsii[0] = readToken;
                this.callMethod("abortStreamedFileRead", parmsii);
            } catch (Exception e) {
            }
        }

    }
    
    
    
    /**
     * Sends the SQL to executeSqlAsCompressedValueSetByteArray with a byte[] response, then
     * Base64-decodes, decompresses and deserializes the result to ValueSet[] under the given class
     * pattern. A null or empty decode result returns null. OutOfMemoryError and ThreadDeath pass
     * through unwrapped. The outer catch wraps every other failure with the SQL text included.
     */
    public ValueSet[] executeSQL(String sql) throws DataResourceException {
        String[] parms = new String[1];
        parms[0] = sql;
        String res = this.callMethod("executeSqlAsCompressedValueSetByteArray", parms, "byte[]");
        byte[] bytes = null;
        try {
            bytes = com.brivolor.email.Base64Utility.decode(res);
            if (bytes != null && bytes.length > 0) {
                try {
                    return (ValueSet[]) com.brivolor.io.SerialUtility.deserialize(com.brivolor.io.CompressionUtility.decompress(bytes), "com.brivolor.**;java.lang.*;java.util.Date;java.sql.*;!*");
                } catch (java.lang.OutOfMemoryError oe) {
                    throw oe;
                } catch (java.lang.ThreadDeath tdd) {
                    throw tdd;
                } catch (Throwable t) {
                    // When decoding fails, the bytes are read as text to tell a server-side error
                    // apart. Text naming OutOfMemoryError is raised locally as an
                    // OutOfMemoryError. Text with the error marker becomes a DataResourceException
                    // carrying the server text.
                    String ev = new String(bytes);
                    if (ev.indexOf("java.lang.OutOfMemoryError") >= 0) {
                        throw new java.lang.OutOfMemoryError(t.getMessage());
                    } else if (ev.indexOf("com.brivolor.exception") >= 0) {
                        throw new DataResourceException(ev);
                    }
                    throw new DataResourceException(t.getMessage(), t);
                }
            }
            return null;
        } catch (java.lang.OutOfMemoryError oe) {
            throw oe;
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            // DataResourceExceptions from the inner catch land here too, so the caller gets "Error
            // executing SQL '...'" with the server error as the cause.
            throw new DataResourceException("Error executing SQL '" + sql + "'. Error message: " + t.getMessage(), t);
        }
        
    }

    /**
     * Runs the same query as executeSQL, but the response is Base64 of an XML document decoded by
     * XMLUtility. There is no marker check, so any decode or cast failure is reported with the raw
     * response appended.
     */
    public ValueSet[] executeSQLAsXMLValueSet(String sql) throws DataResourceException {
        String[] parms = new String[1];
        parms[0] = sql;
        String res = this.callMethod("executeSqlAsXML", parms);
        try {
            byte[] bytes = com.brivolor.email.Base64Utility.decode(res);
            return (ValueSet[]) com.brivolor.io.xml.XMLUtility.decode(bytes);
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            throw new DataResourceException(t.getMessage() + ": " + res, t);
        }
        
    }

    /**
     * Sends the id or unique name, followed by the fixed flags "false" and "true", to
     * getUniqueFolderAsXML. It then decodes the returned string and the XML inside it to a
     * HierarchyFolder.
     */
    public HierarchyFolder getRemoteFolder(String idOrUniqueName) throws DataResourceException {
        String[] parms = new String[3];
        parms[0] = idOrUniqueName;
        parms[1] = "false";
        parms[2] = "true";
        String res = this.callMethod("getUniqueFolderAsXML", parms);
        String xml = null;
        try {
            xml = com.brivolor.io.xml.XMLUtility.decodeString(res);
            return (HierarchyFolder) com.brivolor.io.xml.XMLUtility.decode(xml);
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            // The marker is looked at only after parsing fails, so server error text reaches the
            // caller prefixed with the engine name instead of as a parse message. The remaining
            // XML getters below follow the same rule.
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
            }
            throw new DataResourceException(t.getMessage() + ": " + res, t);
        }
        
    }

    
    /**
     * Sent with checkForPassUpdate false and closeSocketAfter false, so the call skips the
     * password check and reuses the calling thread's request builder and connection.
     */
    public String getRemoteExpandedString(String value, String multiValueDelimiter) throws DataResourceException {
        String[] parms = new String[2];
        parms[0] = value;
        parms[1] = multiValueDelimiter;
        String res = this.callMethod("expandString", parms, null, false, true);
        try {
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                // This exception is caught by the catch below, which sees the marker again and
                // rethrows it prefixed with the engine name, so the unprefixed form never leaves
                // the method.
                throw new com.brivolor.exception.DataResourceException(res);
            }
            return res;
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
            }
            throw new DataResourceException(t.getMessage() + ": " + res, t);
        }
        
    }

    /**
     * Like getRemoteExpandedString, this is sent without a password check over the thread's
     * kept-open connection. The server's text is returned unless it contains the error marker.
     */
    public String getRemoteSharedVariable(String token, String variable) throws DataResourceException {
        String[] parms = new String[2];
        parms[0] = token;
        parms[1] = variable;
        String res = this.callMethod("getSharedVariable", parms, null, false, false);
        try {
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                throw new com.brivolor.exception.DataResourceException(res);
            }
            return res;
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
            }
            throw new DataResourceException(t.getMessage() + ": " + res, t);
        }
        
    }
    
    /**
     * Sets one variable and reads back those named in variablesToGet in a single request over the
     * thread's kept-open connection. The formats of variablesToGet and of the reply are passed
     * through untouched.
     */
    public String setAndGetRemoteSharedVariable(String token, String variable, String value, String variablesToGet) throws DataResourceException {
        String[] parms = new String[4];
        parms[0] = token;
        parms[1] = variable;
        parms[2] = value;
        parms[3] = variablesToGet;
        String res = this.callMethod("setAndGetSharedVariable", parms, null, false, false);
        try {
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                throw new com.brivolor.exception.DataResourceException(res);
            }
            return res;
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
            }
            throw new DataResourceException(t.getMessage() + ": " + res, t);
        }
        
    }

    /**
     * A null parameter array sends no items. An empty or null response gives an empty array;
     * otherwise the text is split on commas. "t1,t2" gives two tokens, and so does "t1,t2,",
     * because String.split drops trailing empty strings.
     */
    public String[] getRemoteSharedTokens() throws DataResourceException {
        String[] parms = null;
        String res = this.callMethod("getSharedTokens", parms);
        if (res != null && res.length() > 0) {
            try {
                String ev = res;
                if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                    throw new com.brivolor.exception.DataResourceException(res);
                }
                String[] vals = res.split(",");
                return vals;
            } catch (java.lang.ThreadDeath tdd) {
                throw tdd;
            } catch (Throwable t) {
                String ev = res;
                if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                    throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
                }
                throw new DataResourceException(t.getMessage() + ": " + res, t);
            }
        } else {
            return new String[0];
        }
    }

    /**
     * Returns the server's text for the token as is, after the error-marker check.
     */
    public String getRemoteSharedTokenData(String token) throws DataResourceException {
        String[] parms = new String[1];
        parms[0] = token;
        String res = this.callMethod("getSharedTokenData", parms);
        try {
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                throw new com.brivolor.exception.DataResourceException(res);
            }
            return res;
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
            }
            throw new DataResourceException(t.getMessage() + ": " + res, t);
        }
        
    }
    
    /**
     * The returned string is the session token that the other shared-variable methods take; no
     * arguments are sent.
     */
    public String startRemoteSharedVariableSession() throws DataResourceException {
        String[] parms = null;
        String res = this.callMethod("startSharedVariableSession", parms);
        try {
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                throw new com.brivolor.exception.DataResourceException(res);
            }
            return res;
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
            }
            throw new DataResourceException(t.getMessage() + ": " + res, t);
        }
        
    }

    /**
     * Returns the server's reply unchanged after the error-marker check.
     */
    public String stopRemoteSharedVariableSession(String token) throws DataResourceException {
        String[] parms = new String[1];
        parms[0] = token;
        String res = this.callMethod("stopSharedVariableSession", parms);
        try {
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                throw new com.brivolor.exception.DataResourceException(res);
            }
            return res;
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
            }
            throw new DataResourceException(t.getMessage() + ": " + res, t);
        }
        
    }

    /**
     * Uses the seven-argument callMethod: no password check, a kept-open socket, a timeout of
     * 30000, and encodeXMLStrings false. Token, variable and value are therefore placed into the
     * SOAP item elements exactly as given.
     */
    public String setRemoteSharedVariable(String token, String variable, String value) throws DataResourceException {
        String[] parms = new String[3];
        parms[0] = token;
        parms[1] = variable;
        parms[2] = value;
        String res = this.callMethod("setSharedVariable", parms, null, false, false, false, 30000);
        try {
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                throw new com.brivolor.exception.DataResourceException(res);
            }
            return res;
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
            }
            throw new DataResourceException(t.getMessage() + ": " + res, t);
        }
        
    }
    
    /**
     * Returns the server's reply for the token after the error-marker check.
     */
    public String reconnectRemoteSharedVariableSession(String token) throws DataResourceException {
        String[] parms = new String[1];
        parms[0] = token;
        String res = this.callMethod("reconnectSharedVariableSession", parms);
        try {
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                throw new com.brivolor.exception.DataResourceException(res);
            }
            return res;
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
            }
            throw new DataResourceException(t.getMessage() + ": " + res, t);
        }
        
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so any other reply without the
     * error marker, including an empty one, gives false.
     */
    public boolean isRemoteSharedSessionActive(String token) throws DataResourceException {
        String[] parms = new String[1];
        parms[0] = token;
        String res = this.callMethod("isSharedSessionActive", parms);
        try {
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                throw new com.brivolor.exception.DataResourceException(res);
            }
            return Boolean.parseBoolean(res);
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
            }
            throw new DataResourceException(t.getMessage() + ": " + res, t);
        }
        
    }

    /**
     * Asks for the latest folder child with that name and decodes the XML reply as a
     * HierarchyObject.
     */
    public HierarchyObject getRemoteMostRecentFolderChildByName(String id, String childName) throws DataResourceException {
        String[] parms = new String[2];
        parms[0] = id;
        parms[1] = childName;
        String res = this.callMethod("getMostRecentFolderChildByNameAsXML", parms);
        String xml = null;
        try {
            xml = com.brivolor.io.xml.XMLUtility.decodeString(res);
            return (HierarchyObject) com.brivolor.io.xml.XMLUtility.decode(xml);
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
            }
            throw new DataResourceException(t.getMessage() + ": " + res, t);
        }
        
    }

    /**
     * Works like the folder variant, but for file children.
     */
    public HierarchyObject getRemoteMostRecentFileChildByName(String id, String childName) throws DataResourceException {
        String[] parms = new String[2];
        parms[0] = id;
        parms[1] = childName;
        String res = this.callMethod("getMostRecentFileChildByNameAsXML", parms);
        String xml = null;
        try {
            xml = com.brivolor.io.xml.XMLUtility.decodeString(res);
            return (HierarchyObject) com.brivolor.io.xml.XMLUtility.decode(xml);
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
            }
            throw new DataResourceException(t.getMessage() + ": " + res, t);
        }
        
    }

    
    /**
     * An empty argument array sends no items; the reply decodes to an array of HierarchyFolder.
     */
    public HierarchyFolder[] getRemoteRootFolders() throws DataResourceException {
        String[] parms = new String[0];
        String res = this.callMethod("getRootFoldersAsXML", parms);
        try {
            String xml = com.brivolor.io.xml.XMLUtility.decodeString(res);
            return (HierarchyFolder[]) com.brivolor.io.xml.XMLUtility.decode(xml);
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
            }
            throw new DataResourceException(t.getMessage() + ": " + res, t);
        }
        
    }

    /**
     * Decodes the reply to a HierarchyFolderType; a reply of another type fails the cast and is
     * reported with the raw text.
     */
    public HierarchyFolderType getRemoteFolderType(String folderType) throws DataResourceException {
        String[] parms = new String[1];
        parms[0] = folderType;
        String res = this.callMethod("getFolderTypeAsXML", parms);
        try {
            String xml = com.brivolor.io.xml.XMLUtility.decodeString(res);
            return (HierarchyFolderType) com.brivolor.io.xml.XMLUtility.decode(xml);
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
            }
            throw new DataResourceException(t.getMessage() + ": " + res, t);
        }
        
    }
    
    /**
     * A reply that is not a number, including null, makes Long.parseLong throw; the catch then
     * reports the server error text if the marker is present.
     */
    public long getRemoteFileSize(String fileId) throws DataResourceException {
        String[] parms = new String[1];
        parms[0] = fileId;
        String res = this.callMethod("getFileSize", parms);
        try {
            return Long.parseLong(res);
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
            }
            throw new DataResourceException(t.getMessage() + ": " + res, t);
        }
        
    }

    /**
     * The cutoff is sent as epoch milliseconds from maxDateTimeAllowed, which must not be null.
     * Boolean.parseBoolean does not throw, so any reply other than "true" in any case gives false.
     */
    public boolean wasRecentlyDeleted(
            String table,
            String objectId,
            TimestampValue maxDateTimeAllowed) throws DataResourceException {
        String[] parms = new String[3];
        parms[0] = table;
        parms[1] = objectId;
        parms[2] = String.valueOf(maxDateTimeAllowed.getValue().getTime());
        String res = this.callMethod("wasRecentlyDeleted", parms);
        try {
            return Boolean.parseBoolean(res);
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
            }
            throw new DataResourceException(t.getMessage() + ": " + res, t);
        }
        
    }
    
    /**
     * A reply containing "no file" in any case, or an empty reply, gives null, and a number is
     * read as epoch milliseconds. Other text throws DataResourceException(res), which the outer
     * catch wraps again, so "Bad id" surfaces as "Bad id: Bad id".
     */
    public TimestampValue getRemoteFileLastModifiedDate(String fileId) throws DataResourceException {
        String[] parms = new String[1];
        parms[0] = fileId;
        String res = this.callMethod("getFileLastModifiedDate", parms);
        try {
            if (res != null && res.toLowerCase().indexOf("no file") >= 0) {
                return null;
            }
            if (res != null && res.length() > 0) {
                try {
                    long ln = java.lang.Long.parseLong(res);
                    java.sql.Timestamp ts = new java.sql.Timestamp(ln);
                    return new TimestampValue(ts);
                } catch (NumberFormatException nfe) {
                    throw new DataResourceException(res);
                }
            } else {
                return null;
            }
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            throw new DataResourceException(t.getMessage() + ": " + res, t);
        }
        
    }

    /**
     * Handles the reply like getRemoteFileLastModifiedDate, but asks for the file-system date
     * instead.
     */
    public TimestampValue getRemoteFileSystemLastModifiedDate(String fileId) throws DataResourceException {
        String[] parms = new String[1];
        parms[0] = fileId;
        String res = this.callMethod("getFileSystemLastModifiedDate", parms);
        try {
            if (res != null && res.toLowerCase().indexOf("no file") >= 0) {
                return null;
            }
            if (res != null && res.length() > 0) {
                try {
                    long ln = java.lang.Long.parseLong(res);
                    java.sql.Timestamp ts = new java.sql.Timestamp(ln);
                    return new TimestampValue(ts);
                } catch (NumberFormatException nfe) {
                    throw new DataResourceException(res);
                }
            } else {
                return null;
            }
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            throw new DataResourceException(t.getMessage() + ": " + res, t);
        }
        
    }

    /**
     * Sends lastUpdateTimeTicks as given and reads the reply like getRemoteFileLastModifiedDate.
     * It returns null on "no file" or an empty reply, a timestamp for epoch milliseconds, and
     * otherwise throws an exception with the reply text.
     */
    public TimestampValue updateRemoteFileLastModifiedDate(String fileId, String lastUpdateTimeTicks) throws DataResourceException {
        String[] parms = new String[2];
        parms[0] = fileId;
        parms[1] = lastUpdateTimeTicks;
        String res = this.callMethod("updateFileLastModifiedDate", parms);
        try {
            if (res != null && res.toLowerCase().indexOf("no file") >= 0) {
                return null;
            }
            if (res != null && res.length() > 0) {
                try {
                    long ln = java.lang.Long.parseLong(res);
                    java.sql.Timestamp ts = new java.sql.Timestamp(ln);
                    return new TimestampValue(ts);
                } catch (NumberFormatException nfe) {
                    throw new DataResourceException(res);
                }
            } else {
                return null;
            }
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            throw new DataResourceException(t.getMessage() + ": " + res, t);
        }
        
    }

    /**
     * Returns the server's reply, or null when it is empty or contains "no file"; no error-marker
     * check is made.
     */
    public String updateParent(String parentId, String objectId) throws DataResourceException {
        String[] parms = new String[2];
        parms[0] = parentId;
        parms[1] = objectId;
        String res = this.callMethod("updateParent", parms);
        try {
            if (res != null && res.toLowerCase().indexOf("no file") >= 0) {
                return null;
            }
            if (res != null && res.length() > 0) {
                return res;
            } else {
                return null;
            }
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            throw new DataResourceException(t.getMessage() + ": " + res, t);
        }
        
    }
    
    /**
     * last must not be null; it is sent as epoch milliseconds, with the recursive flag as "true"
     * or "false". The reply is split on commas, and an empty reply gives an empty array.
     */
    public String[] getRemoteFileIdsModifiedAfter(String parentId, java.sql.Timestamp last, boolean recursive) throws DataResourceException {
        String[] parms = new String[3];
        parms[0] = parentId;
        parms[1] = String.valueOf(last.getTime());
        parms[2] = String.valueOf(recursive);
        String res = this.callMethod("getFileIdsModifiedAfter", parms);
        if (res != null && res.length() > 0) {
            try {
                String ev = res;
                if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                    throw new com.brivolor.exception.DataResourceException(res);
                }
                String[] vals = res.split(",");
                return vals;
            } catch (java.lang.ThreadDeath tdd) {
                throw tdd;
            } catch (Throwable t) {
                String ev = res;
                if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                    throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
                }
                throw new DataResourceException(t.getMessage() + ": " + res, t);
            }
        } else {
            return new String[0];
        }
    }

    /**
     * Uses the same request shape and comma splitting as getRemoteFileIdsModifiedAfter; ids and
     * dates come back in one flat array in the server's order.
     */
    public String[] getRemoteFileIdsAndDatesModifiedAfter(String parentId, java.sql.Timestamp last, boolean recursive) throws DataResourceException {
        String[] parms = new String[3];
        parms[0] = parentId;
        parms[1] = String.valueOf(last.getTime());
        parms[2] = String.valueOf(recursive);
        String res = this.callMethod("getFileIdsAndDatesModifiedAfter", parms);
        if (res != null && res.length() > 0) {
            try {
                String ev = res;
                if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                    throw new com.brivolor.exception.DataResourceException(res);
                }
                String[] vals = res.split(",");
                return vals;
            } catch (java.lang.ThreadDeath tdd) {
                throw tdd;
            } catch (Throwable t) {
                String ev = res;
                if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                    throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
                }
                throw new DataResourceException(t.getMessage() + ": " + res, t);
            }
        } else {
            return new String[0];
        }
    }
    
    /**
     * Takes the same arguments as getRemoteFileIdsModifiedAfter; the hashes come back as one
     * comma-split array.
     */
    public String[] getRemoteFileByteHashes(String parentId, java.sql.Timestamp last, boolean recursive) throws DataResourceException {
        String[] parms = new String[3];
        parms[0] = parentId;
        parms[1] = String.valueOf(last.getTime());
        parms[2] = String.valueOf(recursive);
        String res = this.callMethod("getFileByteHashes", parms);
        if (res != null && res.length() > 0) {
            try {
                String ev = res;
                if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                    throw new com.brivolor.exception.DataResourceException(res);
                }
                String[] vals = res.split(",");
                return vals;
            } catch (java.lang.ThreadDeath tdd) {
                throw tdd;
            } catch (Throwable t) {
                String ev = res;
                if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                    throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
                }
                throw new DataResourceException(t.getMessage() + ": " + res, t);
            }
        } else {
            return new String[0];
        }
    }

    /**
     * Returns the matching id, or null when the reply is empty.
     */
    public String getRemoteFileIdByByteHash(String hash) throws DataResourceException {
        String[] parms = new String[1];
        parms[0] = hash;
        String res = this.callMethod("getFileIdByByteHash", parms);
        if (res != null && res.length() > 0) {
            try {
                String ev = res;
                if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                    throw new com.brivolor.exception.DataResourceException(res);
                }
                return res;
            } catch (java.lang.ThreadDeath tdd) {
                throw tdd;
            } catch (Throwable t) {
                String ev = res;
                if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                    throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
                }
                throw new DataResourceException(t.getMessage() + ": " + res, t);
            }
        } else {
            return null;
        }
    }

    
    /**
     * Unlike its sibling methods, this one accepts a null last, which is then sent as an empty
     * string. ids goes through as one string in whatever form the caller built.
     */
    public String[] getRemoteMissingFileIdsModifiedAfter(String parentId, String ids, java.sql.Timestamp last, boolean recursive) throws DataResourceException {
        String lt = "";
        if (last != null) {
            lt = String.valueOf(last.getTime());
        }
        String[] parms = new String[4];
        parms[0] = parentId;
        parms[1] = ids;
        parms[2] = lt;
        parms[3] = String.valueOf(recursive);
        String res = this.callMethod("getMissingFileIdsModifiedAfter", parms);
        if (res != null && res.length() > 0) {
            try {
                String ev = res;
                if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                    throw new com.brivolor.exception.DataResourceException(res);
                }
                String[] vals = res.split(",");
                return vals;
            } catch (java.lang.ThreadDeath tdd) {
                throw tdd;
            } catch (Throwable t) {
                String ev = res;
                if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                    throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
                }
                throw new DataResourceException(t.getMessage() + ": " + res, t);
            }
        } else {
            return new String[0];
        }
    }

    
    
    /**
     * Takes no arguments; the whole id list comes back as one comma-separated reply, split here.
     */
    public String[] getRemoteFileIds() throws DataResourceException {
        String[] parms = new String[0];
        String res = this.callMethod("getAllFileIds", parms);
        if (res != null && res.length() > 0) {
            try {
                String ev = res;
                if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                    throw new com.brivolor.exception.DataResourceException(res);
                }
                String[] vals = res.split(",");
                return vals;
            } catch (java.lang.ThreadDeath tdd) {
                throw tdd;
            } catch (Throwable t) {
                String ev = res;
                if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                    throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
                }
                throw new DataResourceException(t.getMessage() + ": " + res, t);
            }
        } else {
            return new String[0];
        }
    }

    /**
     * Returns the reply as the path, or null when it is empty.
     */
    public String getRemoteFilePath(String parentId) throws DataResourceException {
        String[] parms = new String[1];
        parms[0] = parentId;
        String res = this.callMethod("getFilePath", parms);
        if (res != null && res.length() > 0) {
            try {
                String ev = res;
                if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                    throw new com.brivolor.exception.DataResourceException(res);
                }
                return res;
            } catch (java.lang.ThreadDeath tdd) {
                throw tdd;
            } catch (Throwable t) {
                String ev = res;
                if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                    throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
                }
                throw new DataResourceException(t.getMessage() + ": " + res, t);
            }
        } else {
            return null;
        }
    }
    
    /**
     * The reply is Base64 of a serialized HierarchyObject[], deserialized under the same class
     * pattern as in executeSQL.
     */
    public HierarchyObject[] getRemoteFolderChildren(String id) throws DataResourceException {
        String[] parms = new String[1];
        parms[0] = id;
        String res = this.callMethod("getFolderChildrenAsBase64ByteArray", parms);
        try {
            byte[] val = com.brivolor.email.Base64Utility.decode(res);
            return (HierarchyObject[]) com.brivolor.io.SerialUtility.deserialize(val, "com.brivolor.**;java.lang.*;java.util.Date;java.sql.*;!*");
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
            }
            throw new DataResourceException(t.getMessage() + ": " + res, t);
        }
        
    }

    /**
     * The reply is returned unchecked, so a server error arrives as the returned string.
     */
    public String deleteRemoteObject(String id) throws DataResourceException {
        String[] parms = new String[1];
        parms[0] = id;
        String res = this.callMethod("deleteObject", parms);
        return res;
    }
    
    /**
     * Fetches the file record as XML and decodes it to a HierarchyFile; no file content is
     * transferred.
     */
    public HierarchyFile getRemoteFile(String id) throws DataResourceException {
        String[] parms = new String[1];
        parms[0] = id;
        String res = this.callMethod("getFileAsXML", parms);
        String xml = null;
        try {
            xml = com.brivolor.io.xml.XMLUtility.decodeString(res);
            return (HierarchyFile) com.brivolor.io.xml.XMLUtility.decode(xml);
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
            }
            throw new DataResourceException(t.getMessage() + ": " + res, t);
        }
        
    }
    
    /**
     * Joins the non-empty field names with commas, skipping null and empty entries, so {"Name",
     * null, "", "Size"} becomes "Name,Size". A null or empty array sends "".
     */
    public HierarchyFile getRemoteFileUsingFields(String id, String[] fields) throws DataResourceException {
        String fieldsString = "";
        if (fields != null && fields.length > 0) {
            for (int i = 0; i < fields.length; i++) {
                if (fields[i] != null && fields[i].length() > 0) {
                    if (fieldsString.length() > 0) {
                        fieldsString = fieldsString + ",";
                    }
                    fieldsString = fieldsString + fields[i];
                }
            }
        }
        
        String[] parms = new String[2];
        parms[0] = id;
        parms[1] = fieldsString;
        String res = this.callMethod("getFileAsXMLUsingFields", parms);
        String xml = null;
        try {
            xml = com.brivolor.io.xml.XMLUtility.decodeString(res);
            return (HierarchyFile) com.brivolor.io.xml.XMLUtility.decode(xml);
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
            }
            throw new DataResourceException(t.getMessage() + ": " + res, t);
        }
        
    }
    
    /**
     * Any reply other than "true" in any case gives false, since Boolean.parseBoolean does not
     * throw and the catch is not reached by it.
     */
    public boolean isEncrypted(String id) throws DataResourceException {
        String[] parms = new String[1];
        parms[0] = id;
        String res = this.callMethod("isEncrypted", parms);
        try {
            return Boolean.parseBoolean(res);
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            String ev = res;
            if (ev != null && ev.indexOf("com.brivolor.exception") >= 0) {
                throw new com.brivolor.exception.DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);
            }
            throw new DataResourceException(t.getMessage() + ": " + res, t);
        }
        
    }

    /**
     * Overload chain defaults: returnFormat null, then a password check and a closed socket, then
     * XML-encoded arguments with a 30000 read timeout, then no output stream.
     */
    public String callMethod(String method, String[] additionalParms) throws com.brivolor.exception.DataResourceException {
        return this.callMethod(method, additionalParms, null);
    }

    /**
     * A returnFormat of "byte[]" in any case selects callRemoteByteArray; anything else, null
     * included, selects callRemote.
     */
    public String callMethod(String method, String[] additionalParms, String returnFormat) throws DataResourceException {
        return this.callMethod(method, additionalParms, returnFormat, true, true);
    }
    
    /**
     * Uses checkForPassUpdate and closeSocketAfter as given, with XML encoding on and a read
     * timeout of 30000.
     */
    public String callMethod(String method, String[] additionalParms, String returnFormat, boolean checkForPassUpdate, boolean closeSocketAfter) throws DataResourceException {
        return this.callMethod(method, additionalParms, returnFormat, checkForPassUpdate, closeSocketAfter, true, 30000);
    }
    /**
     * Adds a null output stream.
     */
    public String callMethod(String method, String[] additionalParms, String returnFormat, boolean checkForPassUpdate, boolean closeSocketAfter, boolean encodeXMLStrings, int readTimeoutInSeconds) throws DataResourceException {
        return this.callMethod(method, additionalParms, returnFormat, checkForPassUpdate, closeSocketAfter, encodeXMLStrings, readTimeoutInSeconds, null);
    }
    /**
     * Builds the SOAP parameters for one remote method and returns the raw response string. The
     * order of steps matters: the password check may rewrite the settings, the host and GUI checks
     * run under the engine lock, and the first call on this engine sends a ping before the real
     * request. A VetoException from checkForGUIDisplay returns null without contacting the server.
     */
    public String callMethod(String method, String[] additionalParms, String returnFormat, boolean checkForPassUpdate, boolean closeSocketAfter, boolean encodeXMLStrings, int readTimeoutInSeconds, java.io.OutputStream realOutputStream) throws DataResourceException {
        
        if (checkForPassUpdate) {
            checkForPasswordUpdate();
        }
        
        String host = null;
        synchronized (this) {
            host = this.getHost();
            if (host == null || host.length() <= 0) {
                throw new DataResourceException("A valid host must be set for '" + this.getName(false) + "'.");
            }
            
            try {
                this.checkForGUIDisplay();
            } catch (VetoException ve) {
                return null;
            }
        }
        // The ping runs through this same method with firstCall already false, so it cannot
        // recurse again. Its reply is ignored, but a failure is thrown here before the real
        // request is sent, and later calls do not ping.
        if (this.firstCall) {
            this.firstCall = false;
            // Ping the server once on the first call.
            this.callMethod("ping", new String[0], null, true, true, true, 30);
        }
        
        try {
            StringValue[] parms = null;
            int index = 0;
            // A ping carries only the method and the parameter literal, in two slots. Every other
            // method has four slots, with loginId and password first, so index marks where the
            // method name goes.
            if (method.equalsIgnoreCase("ping")) {
                parms = new StringValue[2];
            } else {
                parms = new StringValue[4];
                parms[0] = new StringValue("loginId", this.getLoginId());
                String pwd = getDecryptedPassword();
                // The decrypted password is XOR-encoded with EncryptionUtility before sending, so
                // the value sent differs from both the stored form and the plain form.
                pwd = com.brivolor.security.EncryptionUtility.encryptStringXORAsString(pwd);
                parms[1] = new StringValue("password", pwd);
                index = 2;
            }

            String xml = null;
            parms[index] = new StringValue("method", method);
            String literal = "<parameters SOAP-ENC:arrayType=\":string[]\" xsi:type=\"SOAP-ENC:Array\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\">";

            StringBuilder sb = new StringBuilder();
            sb.append(literal);
            int i = 0;
            if (additionalParms != null) {
                // Each argument becomes an xsd:string item, in order. Example: with
                // encodeXMLStrings false, {"abc"} gives the parameters element holding one item
                // element whose text is abc, and an empty or null array gives no items.
                for (i=0; i < additionalParms.length; i++) {
                    if (encodeXMLStrings) {
                        xml = com.brivolor.io.xml.XMLUtility.encodeStringDuplicate(additionalParms[i]);
                    } else {
                        xml = additionalParms[i];
                    }
                    sb.append("<item xsi:type=\"xsd:string\">");
                    sb.append(xml);
                    sb.append("</item>");
                }
            }
            sb.append("</parameters>");
            literal = sb.toString();

            parms[index+1] = new StringValue((String) null, literal);

            String result = null;
            // Only this choice differs between binary and text replies; both paths pass the same
            // parameters, socket flag, timeout and output stream.
            if (returnFormat != null && returnFormat.equalsIgnoreCase("byte[]")) {
                result = this.callWebService("callRemoteByteArray", parms, closeSocketAfter, readTimeoutInSeconds, realOutputStream);
            } else {
                result = this.callWebService("callRemote", parms, closeSocketAfter, readTimeoutInSeconds, realOutputStream);
            }
            
            
            return  result;
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t2) {
            // Any failure except ThreadDeath is wrapped with its message kept, which lets
            // getRemoteFileBytes match "Java heap space" or "Connection timed out: connect".
            throw new DataResourceException(t2.getMessage(), t2);
        }
    }
    
    /**
     * Uploads a whole file in one request. The content is read into memory, optionally encrypted
     * first, Base64-encoded and placed in the Bytes value of a display-XML record. The record
     * carries object type File, parent folderId, name, mime type and original filename, and is
     * sent as saveObjectAsDisplayXML. The method calls callWebService directly, so callMethod's
     * password check, host and GUI checks and first-call ping are skipped. encryptionPassword here
     * is the parameter, which hides the class constant.
     */
    public String saveNewFile(String folderId, String mimeTypeId, String fileName, String fullPath, boolean preEncrypt, String encryptionPassword) throws DataResourceException {
        StringValue[] parms = new StringValue[4];
        parms[0] = new StringValue("loginId", this.getLoginId());
        String pwd = getDecryptedPassword();
        pwd = com.brivolor.security.EncryptionUtility.encryptStringXORAsString(pwd);
        parms[1] = new StringValue("password", pwd);

        java.io.FileInputStream is = null;
        java.io.ByteArrayOutputStream os = null;
        byte[] bytes = null;
        String fileXml = null;
        String encoded = null;
        if (preEncrypt) {
            try {
                is = new java.io.FileInputStream(fullPath);
            } catch (java.io.FileNotFoundException fn) {
                throw new DataResourceException(fn.getMessage(), fn);
            } 
            try {
                os = new java.io.ByteArrayOutputStream();
                // With preEncrypt, the file is encrypted into memory with the caller's
                // encryptionPassword, and the record gets a Preencrypted value of true.
                com.brivolor.security.EncryptionUtility.encryptDataToStreamWithESFormat(is, os, encryptionPassword, false, null);
                bytes = os.toByteArray();
            } finally {
                try {
                    is.close();
                } catch (java.io.IOException ioe) {
                    throw new DataResourceException(ioe.getMessage(), ioe);
                }
            }
        } else {
            try {
                bytes = com.brivolor.io.FileUtility.read(fullPath);
            } catch (java.io.IOException ioe) {
                throw new DataResourceException(ioe.getMessage(), ioe);
            }
        }
        encoded = com.brivolor.email.Base64Utility.encode(bytes);

        StringBuilder sb1 = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();
                    
        sb1.append("<java.io.Serializable-array><com.brivolor.data.ValueControl><name>Object Type</name><control>hidden</control><value>File</value></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Parent</name><id>");
        sb1.append(folderId);
        // Id is sent with no value; the new id comes back as the reply.
        sb1.append("</id></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Id</name><control>hidden</control></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Name</name><control>hidden</control><value>");
        String encfile = com.brivolor.io.xml.XMLUtility.encodeStringDuplicate(fileName);
        sb1.append(encfile);
        sb1.append("</value></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Mime Type</name><id>");
        // A null mimeTypeId, such as the one importFiles passes, is appended as the text "null".
        sb1.append(mimeTypeId);
        if (preEncrypt) {
            sb1.append("</id></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Preencrypted</name><control>hidden</control><value>true</value>");
        } else {
            sb1.append("</id>");
        }
        sb1.append("</com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Bytes</name><control>hidden</control><value>");
        sb2.append("</value></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Original Filename</name><control>hidden</control><value>");
        sb2.append(encfile);
        sb2.append("</value></com.brivolor.data.ValueControl></java.io.Serializable-array>");
        parms[2] = new StringValue("method", "saveObjectAsDisplayXML");


        StringBuilder lit = new StringBuilder();
        lit.append("<parameters SOAP-ENC:arrayType=\":string[]\" xsi:type=\"SOAP-ENC:Array\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"><item xsi:type=\"xsd:string\">");
        // The two record halves are XML-encoded to sit as text in the SOAP item, while the Base64
        // content between them is appended as is; Base64 text from the standard alphabet holds no
        // XML-special characters.
        lit.append(com.brivolor.io.xml.XMLUtility.encodeStringDuplicate(sb1.toString()));
        lit.append(encoded);
        lit.append(com.brivolor.io.xml.XMLUtility.encodeStringDuplicate(sb2.toString()));
        lit.append("</item></parameters>");
        String literal = lit.toString();
        
        parms[3] = new StringValue((String) null, literal);
        String fileId = this.callWebService("callRemote", parms);
        if (fileId != null && fileId.length() > 0) {
            // A reply of exactly 36 characters is taken as the new file id. Any other non-empty
            // reply is thrown as the server's error text, and an empty or null reply is an error
            // too.
            if (fileId.length() != 36) {
                throw new com.brivolor.exception.DataResourceException(fileId);
            }
        } else {
            throw new com.brivolor.exception.DataResourceException("The file id was not returned from the Storage Web Service.");
        }
        return fileId;
    }
    
    
    /**
     * Uploads a file in 10 MiB chunks. A header record sent as saveStreamedFileAsDisplayXML
     * returns a 36-character token, and each chunk is then sent with that token, optionally
     * compressed. commitStreamedFileSave returns the new file id, and a failed chunk sends
     * abortStreamedFileSave before rethrowing. The finally block closes the streams and deletes
     * the temporary encrypted copy.
     */
    public String streamSaveNewFile(
            String folderId, 
            String mimeTypeId, 
            String fileName, 
            String fullPath,
            boolean preEncrypt, 
            String encryptionPassword,
            boolean compression) throws DataResourceException {
        StringValue[] parms = new StringValue[4];
        parms[0] = new StringValue("loginId", this.getLoginId());
        String pwd = getDecryptedPassword();
        pwd = com.brivolor.security.EncryptionUtility.encryptStringXORAsString(pwd);
        parms[1] = new StringValue("password", pwd);

        String temp = null;
        java.io.InputStream is = null;
        java.io.FileOutputStream os = null;
        String fileXml = null;
        try {
            if (preEncrypt) {
                try {
                    is = new java.io.FileInputStream(fullPath);
                } catch (java.io.FileNotFoundException fn) {
                    String msg = fn.getMessage();
                    // When opening a stream fails with this message, the file is read whole into
                    // memory with FileUtility.read instead. If that also fails, the original error
                    // is thrown. The plain branch below does the same.
                    if (msg != null && msg.toLowerCase().indexOf("being used by another process") >= 0) {
                        try {
                            byte[] bs = com.brivolor.io.FileUtility.read(fullPath);
                            is = new java.io.ByteArrayInputStream(bs);
                        } catch (Exception ex) {
                            throw new DataResourceException(fn.getMessage(), fn);
                        }
                    } else {
                        throw new DataResourceException(fn.getMessage(), fn);
                    }
                } 
                try {
                    // With preEncrypt, the encrypted form is written to a temporary file rather
                    // than to memory, and the chunk loop then reads from that file.
                    temp = com.brivolor.io.FileUtility.getTempFileName();
                    os = new java.io.FileOutputStream(temp);
                    com.brivolor.security.EncryptionUtility.encryptDataToStreamWithESFormat(is, os, encryptionPassword, false, null);
                    // os is closed and cleared here so that the finally block does not close it
                    // again, while temp is kept for deletion there.
                    os.close();
                    os = null;
                } finally {
                    try {
                        is.close();
                        is = null;
                    } catch (java.io.IOException ioe) {
                        throw new DataResourceException(ioe.getMessage(), ioe);
                    }
                }
                // Read the encrypted temp file from here on.
                try {
                    is = new java.io.FileInputStream(temp);
                } catch (java.io.FileNotFoundException fn) {
                    throw new DataResourceException(fn.getMessage(), fn);
                } 
            } else {
                try {
                    is = new java.io.FileInputStream(fullPath);
                } catch (java.io.FileNotFoundException fn) {
                    String msg = fn.getMessage();
                    if (msg != null && msg.toLowerCase().indexOf("being used by another process") >= 0) {
                        try {
                            byte[] bs = com.brivolor.io.FileUtility.read(fullPath);
                            is = new java.io.ByteArrayInputStream(bs);
                        } catch (Exception ex) {
                            throw new DataResourceException(fn.getMessage(), fn);
                        }
                    } else {
                        throw new DataResourceException(fn.getMessage(), fn);
                    }
                } 
            }

            StringBuilder sb1 = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();

            sb1.append("<java.io.Serializable-array><com.brivolor.data.ValueControl><name>Object Type</name><control>hidden</control><value>File</value></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Parent</name><id>");
            sb1.append(folderId);
            sb1.append("</id></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Id</name><control>hidden</control></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Name</name><control>hidden</control><value>");
            String esfile = com.brivolor.io.xml.XMLUtility.encodeStringDuplicate(fileName);
            sb1.append(esfile);
            sb1.append("</value></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Mime Type</name><id>");
            sb1.append(mimeTypeId);
            if (preEncrypt) {
                sb1.append("</id></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Preencrypted</name><control>hidden</control><value>true</value>");
            } else {
                sb1.append("</id>");
            }
             // Bytes has no value in the header; the content follows in the chunk calls.
             sb1.append("</com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Bytes</name><control>hidden</control>");
            sb2.append("</com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Original Filename</name><control>hidden</control><value>");
            sb2.append(esfile);
            sb2.append("</value></com.brivolor.data.ValueControl></java.io.Serializable-array>");
            parms[2] = new StringValue("method", "saveStreamedFileAsDisplayXML");


            StringBuilder lit = new StringBuilder();
            lit.append("<parameters SOAP-ENC:arrayType=\":string[]\" xsi:type=\"SOAP-ENC:Array\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"><item xsi:type=\"xsd:string\">");
            lit.append(com.brivolor.io.xml.XMLUtility.encodeStringDuplicate(sb1.toString()));
            lit.append(com.brivolor.io.xml.XMLUtility.encodeStringDuplicate(sb2.toString()));
            lit.append("</item></parameters>");
            String literal = lit.toString();
                    
            parms[3] = new StringValue((String) null, literal);
            String token = this.callWebService("callRemote", parms);
            // The header reply must be a 36-character token; any other text is reported as a
            // server error.
            if (token != null && token.length() > 0) {
                if (token.length() != 36) {
                    throw new com.brivolor.exception.DataResourceException("An error occured on the server during the save: " + token);
                }
            } else {
                throw new com.brivolor.exception.DataResourceException("The token was not returned from the Storage Web Service.");
            }
            
            String fileId = null;

            int bufferSize = 10 * 1024 * 1024;
            int bytesRead = 0;
            try {
                byte[] buffer = new byte[bufferSize];
                while ((bytesRead = is.read(buffer, 0, bufferSize)) > 0) {
                    // A full read sends the shared buffer itself. A short read is copied to its
                    // exact length so that stale bytes from the previous chunk are not sent.
                    // Example: a 26214400-byte file goes as 10485760, 10485760 and 5242880 bytes.
                    byte[] nb = buffer;
                    if (bytesRead < bufferSize) {
                        nb = (byte[]) com.brivolor.io.ArrayUtility.copyArray(buffer, 0, bytesRead);
                    }
                    boolean compressed = false;
                    if (compression) {
                        byte[] nb2 = com.brivolor.io.CompressionUtility.compress(nb, com.brivolor.io.CompressionType.MAXIMUM);
                        // Compression is kept only when it shrinks the chunk, and the method name
                        // then tells the server which form it got. Example: a 10 MiB chunk that
                        // compresses to 3 MiB is sent compressed, while one that grows is sent
                        // raw.
                        if (nb2.length < nb.length) {
                            nb = nb2;
                            compressed = true;
                        }
                    }
                    
                    String encoded = com.brivolor.email.Base64Utility.encode(nb);
                    String[] parmsi = new String[2];
                    parmsi[0] = token;
                    parmsi[1] = encoded;

                    String res = null;
                    if (compressed) {
                        // These use the two-argument callMethod, so each chunk gets a password
                        // check, a closed socket and XML encoding of the Base64 text.
                        res = this.callMethod("saveStreamedCompressedFileBytesBase64Encoded", parmsi);
                    } else {
                        res = this.callMethod("saveStreamedFileBytesBase64Encoded", parmsi);
                    }
                    if (res != null && res.length() > 0) {
                        // Each chunk reply must again be 36 characters long; anything else stops
                        // the upload.
                        if (res.length() != 36) {
                            throw new com.brivolor.exception.DataResourceException("An error occured on the server during the save: " + res);
                        }
                    } else {
                        throw new com.brivolor.exception.DataResourceException("The token was not returned from the Storage Web Service.");
                    }
                }
            } catch (java.lang.Throwable t) {
                // abortStreamedFileSave is sent with the token before the error is rethrown, and
                // ThreadDeath and DataResourceException pass through as they are.
                String[] parmsii = new String[1];
                parmsii[0] = token;
                this.callMethod("abortStreamedFileSave", parmsii);
                if (t instanceof java.lang.ThreadDeath) {
                    throw (java.lang.ThreadDeath) t;
                } else if (t instanceof DataResourceException) {
                    throw (DataResourceException) t;
                } else {
                    throw new DataResourceException(t.getMessage(), t);
                }
            } 

            String[] parmsii = new String[1];
            parmsii[0] = token;
            // The token is committed only after all chunks succeed; the reply is the new file id.
            fileId = this.callMethod("commitStreamedFileSave", parmsii);

            if (fileId != null && fileId.length() > 0) {
                if (fileId.length() != 36) {
                    throw new com.brivolor.exception.DataResourceException("An error occured on the server during the save: " + fileId);
                }
            } else {
                throw new com.brivolor.exception.DataResourceException("The token was not returned from the Storage Web Service.");
            }

            return fileId;
        } catch (java.io.FileNotFoundException fnf) {
            throw new DataResourceException(fnf.getMessage(), fnf);
        } catch (java.io.IOException fnf) {
            throw new DataResourceException(fnf.getMessage(), fnf);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {}
                is = null;
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {}
                os = null;
            }
            // The temporary encrypted copy is deleted whether the upload succeeded or not; a
            // failed delete is ignored.
            if (temp != null) {
                try {
                    com.brivolor.io.FileUtility.delete(temp);
                } catch (Exception e) {}
                temp = null;
            }
        }
    }
    

    /**
     * Plain upload with no client-side encryption.
     */
    public String saveNewFile(String folderId, String mimeTypeId, String fileName, String fullPath) throws com.brivolor.exception.DataResourceException {
        return this.saveNewFile(folderId, mimeTypeId, fileName, fullPath, false, null);
    }
    



    /**
     * Replaces the content of an existing file in one request. The whole file is read into memory,
     * Base64-encoded and sent with saveFileBytesBase64Encoded, and the reply is returned
     * unchecked.
     */
    public String saveFile(String fileId, String fileName, String fullPath) throws com.brivolor.exception.DataResourceException {

        byte[] bytes = null;
        try {
            bytes = com.brivolor.io.FileUtility.read(fullPath);
        } catch (java.io.IOException ioe) {
            throw new DataResourceException(ioe.getMessage(), ioe);
        }
        String encoded = null;
        encoded = com.brivolor.email.Base64Utility.encode(bytes);
        String[] parms = new String[2];
        parms[0] = fileId;
        parms[1] = encoded;
        String res = this.callMethod("saveFileBytesBase64Encoded", parms);
        return res;
    }
    
    /**
     * Returns the reply, or null when it is empty.
     */
    public String renameFile(String fileId, String name) throws com.brivolor.exception.DataResourceException {
        String[] parms = new String[2];
        parms[0] = fileId;
        parms[1] = name;
        String res = this.callMethod("renameFile", parms);
        if (res != null && res.length() > 0) {
            return res;
        } else {
            return null;
        }
    }
    
    
    
        /**
         * Streams new content into an existing file. The header names the file by Id and carries
         * Name and Original Filename but no Parent or Mime Type, and chunks then follow as in
         * streamSaveNewFile. There is no temporary copy and no fallback for files held by another
         * process. The fileId parameter is overwritten by the id the commit returns.
         */
        public String streamSaveFile(String fileId, String fileName, String fullPath, boolean compression) throws DataResourceException {
        StringValue[] parms = new StringValue[4];
        parms[0] = new StringValue("loginId", this.getLoginId());
        String pwd = getDecryptedPassword();
        pwd = com.brivolor.security.EncryptionUtility.encryptStringXORAsString(pwd);
        parms[1] = new StringValue("password", pwd);

        String temp = null;
        java.io.FileInputStream is = null;
        java.io.FileOutputStream os = null;
        try {
            try {
                is = new java.io.FileInputStream(fullPath);
            } catch (java.io.FileNotFoundException fn) {
                throw new DataResourceException(fn.getMessage(), fn);
            } 

            StringBuilder sb1 = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();

            sb1.append("<java.io.Serializable-array><com.brivolor.data.ValueControl><name>Object Type</name><control>hidden</control><value>File</value></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Id</name><value>");
            sb1.append(fileId);
            sb1.append("</value><control>hidden</control></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Name</name><control>hidden</control><value>");
            String esfile = com.brivolor.io.xml.XMLUtility.encodeStringDuplicate(fileName);
            sb1.append(esfile);
            sb1.append("</value></com.brivolor.data.ValueControl>");
            sb1.append("<com.brivolor.data.ValueControl><name>Bytes</name><control>hidden</control>");
            sb2.append("</com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Original Filename</name><control>hidden</control><value>");
            sb2.append(esfile);
            sb2.append("</value></com.brivolor.data.ValueControl></java.io.Serializable-array>");
            parms[2] = new StringValue("method", "saveStreamedFileAsDisplayXML");


            StringBuilder lit = new StringBuilder();
            lit.append("<parameters SOAP-ENC:arrayType=\":string[]\" xsi:type=\"SOAP-ENC:Array\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"><item xsi:type=\"xsd:string\">");
            lit.append(com.brivolor.io.xml.XMLUtility.encodeStringDuplicate(sb1.toString()));
            lit.append(com.brivolor.io.xml.XMLUtility.encodeStringDuplicate(sb2.toString()));
            lit.append("</item></parameters>");
            String literal = lit.toString();
                    
            parms[3] = new StringValue((String) null, literal);
            String token = this.callWebService("callRemote", parms);
            if (token != null && token.length() > 0) {
                if (token.length() != 36) {
                    throw new com.brivolor.exception.DataResourceException("An error occured on the server during the save: " + token);
                }
            } else {
                throw new com.brivolor.exception.DataResourceException("The token was not returned from the Storage Web Service.");
            }

            int bufferSize = 10 * 1024 * 1024;
            int bytesRead = 0;
            try {
                byte[] buffer = new byte[bufferSize];
                while ((bytesRead = is.read(buffer, 0, bufferSize)) > 0) {
                    byte[] nb = buffer;
                    if (bytesRead < bufferSize) {
                        nb = (byte[]) com.brivolor.io.ArrayUtility.copyArray(buffer, 0, bytesRead);
                    }
                    boolean compressed = false;
                    if (compression) {
                        byte[] nb2 = com.brivolor.io.CompressionUtility.compress(nb, com.brivolor.io.CompressionType.MAXIMUM);
                        if (nb2.length < nb.length) {
                            nb = nb2;
                            compressed = true;
                        }
                    }
                    
                    String encoded = com.brivolor.email.Base64Utility.encode(nb);
                    String[] parmsi = new String[2];
                    parmsi[0] = token;
                    parmsi[1] = encoded;

                    String res = null;
                    if (compressed) {
                        // encodeXMLStrings is false here, so the token and the Base64 text go into
                        // the SOAP items without XML encoding; the timeout is 30000.
                        res = this.callMethod("saveStreamedCompressedFileBytesBase64Encoded", parmsi, null, true, true, false, 30000);
                    } else {
                        res = this.callMethod("saveStreamedFileBytesBase64Encoded", parmsi, null, true, true, false, 30000);
                    }
                    if (res != null && res.length() > 0) {
                        if (res.length() != 36) {
                            throw new com.brivolor.exception.DataResourceException("An error occured on the server during the save: " + res);
                        }
                    } else {
                        throw new com.brivolor.exception.DataResourceException("The token was not returned from the Storage Web Service.");
                    }
                }
            } catch (java.lang.Throwable t) {
                String[] parmsii = new String[1];
                parmsii[0] = token;
                // The token is aborted before rethrowing, as in streamSaveNewFile.
                this.callMethod("abortStreamedFileSave", parmsii);
                if (t instanceof java.lang.ThreadDeath) {
                    throw (java.lang.ThreadDeath) t;
                } else if (t instanceof DataResourceException) {
                    throw (DataResourceException) t;
                } else {
                    throw new DataResourceException(t.getMessage(), t);
                }
            } 

            String[] parmsii = new String[1];
            parmsii[0] = token;
            fileId = this.callMethod("commitStreamedFileSave", parmsii);

            if (fileId != null && fileId.length() > 0) {
                if (fileId.length() != 36) {
                    throw new com.brivolor.exception.DataResourceException("An error occured on the server during the save: " + fileId);
                }
            } else {
                throw new com.brivolor.exception.DataResourceException("The token was not returned from the Storage Web Service.");
            }

            return fileId;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {}
                is = null;
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {}
                os = null;
            }
            if (temp != null) {
                try {
                    com.brivolor.io.FileUtility.delete(temp);
                } catch (Exception e) {}
                temp = null;
            }
        }
    }

    
    
    
    
    /**
     * Creates a folder with saveObjectAsDisplayXML and returns its id. Name, parent and type are
     * XML-encoded for the display record, and the whole record is encoded again to sit as text in
     * the SOAP item. Like saveNewFile, it calls callWebService directly, so callMethod's password
     * check, host check and first ping are skipped.
     */
    public String saveNewFolder(String folderName, String parentId, String folderTypeId) throws com.brivolor.exception.DataResourceException {

        StringValue[] parms = new StringValue[4];
        parms[0] = new StringValue("loginId", this.getLoginId());
        String pwd = getDecryptedPassword();
        pwd = com.brivolor.security.EncryptionUtility.encryptStringXORAsString(pwd);
        parms[1] = new StringValue("password", pwd);

        String xml = null;
        folderName = com.brivolor.io.xml.XMLUtility.encodeStringDuplicate(folderName);
        parentId = com.brivolor.io.xml.XMLUtility.encodeStringDuplicate(parentId);
        folderTypeId = com.brivolor.io.xml.XMLUtility.encodeStringDuplicate(folderTypeId);
         
        xml = "<java.io.Serializable-array><com.brivolor.data.ValueControl><name>Object Type</name><control>hidden</control><value>Folder</value><required>false</required></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Name</name><control>hidden</control><value>" +
            folderName +
            "</value><required>false</required></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Parent</name><id>" +
            parentId +
            "</id><required>false</required></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Id</name><control>hidden</control><required>false</required></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Folder Type</name><id>" +
            folderTypeId +
            "</id><required>false</required></com.brivolor.data.ValueControl></java.io.Serializable-array>";
         
         xml = com.brivolor.io.xml.XMLUtility.encodeStringDuplicate(xml);
         parms[2] = new StringValue("method", "saveObjectAsDisplayXML");
         String literal = "<parameters SOAP-ENC:arrayType=\":string[]\" xsi:type=\"SOAP-ENC:Array\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"><item xsi:type=\"xsd:string\">" + xml + "</item></parameters>";
        
        parms[3] = new StringValue((String) null, literal);
        String folderId = this.callWebService("callRemote", parms);
        // Only a null reply gets the fixed message; an empty reply, or any other reply not 36
        // characters long, is thrown as its own text.
        if (folderId != null) {
            if (folderId.length() != 36) {
                throw new com.brivolor.exception.DataResourceException(folderId);
            }
        } else {
            throw new com.brivolor.exception.DataResourceException("The folder id was not returned from the Storage Web Service.");
        }
        return folderId;

    }
    
    /**
     * Sends the subject and message and returns the server's reply unchecked.
     */
    public String sendSystemMessage(String subject, String message) throws DataResourceException {
        String[] parms = new String[2];
        parms[0] = subject;
        parms[1] = message;
        String returnValue = this.callMethod("sendSystemMessage", parms);
        return returnValue;
    }

    
    

    
    
    /**
     * Imports without client-side encryption.
     */
    public String[] importFiles(String[] fileNames) throws DataResourceException {
        return this.importFiles(fileNames, false, null);
    }
    /**
     * Uploads the named files into one new folder, created at the first non-null name. The folder
     * is named after the current local time as yyyy-MM-dd HH:mm:ss and placed under the capture
     * queue with the configured folder type. The engine lock is held for the whole batch, so other
     * threads' callMethod calls wait for it. The first failing file stops the import with a
     * DataResourceException, and files saved before it stay on the server.
     */
    public String[] importFiles(String[] fileNames, boolean preEncrypt, String encryptionPassword) throws DataResourceException {
        checkForPasswordUpdate();
        synchronized (this) {
            if (fileNames != null && fileNames.length > 0) {
                String host = this.getHost();
                if (host != null && host.length() > 0) {
                    try {
                        this.checkForGUIDisplay();
                    } catch (VetoException ve) {
                        return null;
                    }

                    String outputFile = null;
                    // Holds, in input order, each name as returned by FileUtility.getFileName
                    // after StringValue.expandString; this array, not the server ids, is what the
                    // method returns.
                    String[] outputFiles = new String[fileNames.length];
                    int i;

                    String folderId = null;
                    for (i = 0; i < fileNames.length; i++) {
                        outputFile = com.brivolor.io.FileUtility.getFileName(fileNames[i]);
                        outputFile = StringValue.expandString(outputFile);
                        outputFiles[i] = outputFile;
                        try {
                            if (fileNames[i] != null) {
                                // folderId is set only once, so every file of this call lands in
                                // the same folder.
                                if (folderId == null) {
                                    StringValue[] parms = new StringValue[4];
                                    parms[0] = new StringValue("loginId", this.getLoginId());
                                    String pwd = getDecryptedPassword();
                                    pwd = com.brivolor.security.EncryptionUtility.encryptStringXORAsString(pwd);
                                    parms[1] = new StringValue("password", pwd);

                                    String xml = null;
                                    java.util.Date dt = new java.util.Date(System.currentTimeMillis());
                                    java.text.DateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    String folderName = df.format(dt);
                                    String captureQueueId = this.getCaptureQueue();
                                    String folderTypeId = this.getFolderType();
                                    folderName = com.brivolor.io.xml.XMLUtility.encodeStringDuplicate(folderName);
                                    captureQueueId = com.brivolor.io.xml.XMLUtility.encodeStringDuplicate(captureQueueId);
                                    folderTypeId = com.brivolor.io.xml.XMLUtility.encodeStringDuplicate(folderTypeId);

                                    xml = "<java.io.Serializable-array><com.brivolor.data.ValueControl><name>Object Type</name><control>hidden</control><value>Folder</value><required>false</required></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Name</name><control>hidden</control><value>" +
                                        folderName +
                                        "</value><required>false</required></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Parent</name><id>" +
                                        captureQueueId +
                                        "</id><required>false</required></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Id</name><control>hidden</control><required>false</required></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Folder Type</name><id>" +
                                        folderTypeId +
                                        "</id><required>false</required></com.brivolor.data.ValueControl></java.io.Serializable-array>";
                                    xml = com.brivolor.io.xml.XMLUtility.encodeStringDuplicate(xml);
                                    parms[2] = new StringValue("method", "saveObjectAsDisplayXML");
                                    String literal = "<parameters SOAP-ENC:arrayType=\":string[]\" xsi:type=\"SOAP-ENC:Array\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"><item xsi:type=\"xsd:string\">" + xml + "</item></parameters>";
                                    parms[3] = new StringValue((String) null, literal);
                                    folderId = this.callWebService("callRemote", parms);
                                    if (folderId != null) {
                                        if (folderId.length() != 36) {
                                            throw new com.brivolor.exception.DataResourceException(folderId);
                                        }
                                    } else {
                                        throw new com.brivolor.exception.DataResourceException("The folder id was not returned from the Storage Web Service.");
                                    }
                                }
                                java.io.File f = new java.io.File(fileNames[i]);
                                String mimeTypeId = null;
                                // Each file goes through the single-request saveNewFile with a
                                // null mime type and the last path component from File.getName.
                                this.saveNewFile(folderId, mimeTypeId, f.getName(), fileNames[i], preEncrypt, encryptionPassword);
                            }
                        } catch (java.lang.ThreadDeath tdd) {
                            throw tdd;
                        } catch (Throwable t2) {
                            throw new DataResourceException(t2.getMessage(), t2);
                        }
                    }
                    return outputFiles;
                } else {
                    throw new com.brivolor.exception.DataResourceException("A valid host must be set to import the supplied files.");
                }
            } else {
                // A null or empty list is rejected before any server contact.
                throw new DataResourceException("At least one filename must be supplied to import.");
            }
        }
    }
            
    /**
     * Returns the builder stored for the calling thread, or null if there is none.
     */
    private SOAPRequestBuilder getLastSOAPRequestBuilder() throws DataResourceException {
        java.lang.Thread td = java.lang.Thread.currentThread();
        synchronized (requestMap) {
            return (SOAPRequestBuilder) requestMap.get(td);
        }
    }

    private void setLastSOAPRequestBuilder(SOAPRequestBuilder s) throws DataResourceException  {
        // Remembers the builder for the current thread.
        java.lang.Thread td = java.lang.Thread.currentThread();
        synchronized (requestMap) {
            // Entries of threads that have ended are dropped on every update, so the map does not
            // keep builders for finished threads.
            java.util.Iterator it = requestMap.keySet().iterator();
            while (it.hasNext()) {
                if (!((java.lang.Thread) it.next()).isAlive()) {
                    it.remove();
                }
            }
            // null removes only the calling thread's entry, which is how callWebService forces a
            // new connection after a closed-socket error.
            if (s == null) {
                requestMap.remove(td);
            } else {
                requestMap.put(td, s);
            }
        }
    }
    
    /**
     * Defaults: the socket is closed after the call, the read timeout is 30000, and there is no
     * output stream.
     */
    public String callWebService(String methodName, StringValue[] parameters) throws DataResourceException {
       return this.callWebService(methodName, parameters, true, 30000, null);
    }
    
    
    /**
     * Sends one SOAP request and returns the response text, trying at most twice. With
     * closeSocketAfter false, the calling thread's stored builder is reused after its parameters
     * are cleared; otherwise a new builder is made each time. A DataResourceException naming a
     * dropped connection discards the stored builder and retries, and any other error is thrown.
     */
    public String callWebService(String methodName, StringValue[] parameters, boolean closeSocketAfter, int readTimeoutInSeconds, java.io.OutputStream realOutputStream) throws DataResourceException {
        try {
            int port;

            int attempt = 0;

            while (attempt < 2) {
                SOAPRequestBuilder s = null;
                if (!closeSocketAfter) {
                    s = this.getLastSOAPRequestBuilder();
                }
                if (s == null) {

                    s = new SOAPRequestBuilder();
                    
                    if (!closeSocketAfter) {
                        this.setLastSOAPRequestBuilder(s);
                    }
                    
                } else {
                    s.ClearParameters();
                }


                String host = getHost();
                port = 80;
                // Example: "myhost:8080/" gives port 8080, after the slashes are removed, and host
                // "myhost", while "myhost" keeps port 80. "myhost:8080/svc" fails because
                // "8080svc" does not parse, and a colon at position 0 is not split.
                if (host != null) {
                    int idx = host.indexOf(":");
                    if (idx > 0) {
                        String portString = host.substring(idx+1);
                        try {
                            portString = portString.replaceAll("/", "");
                            port = java.lang.Integer.valueOf(portString).intValue();
                        } catch (java.lang.ThreadDeath tdd) {
                            throw tdd;
                        } catch (Throwable t) {
                            throw new DataResourceException("Error trying to convert the port '" + portString + "' to an integer.");
                        }
                        host = host.substring(0, idx);
                    }
                }

                s.Port = port;
                s.Server = host;
                s.MethodName = methodName;
                // Fixed namespace and SOAP action, set on every request this method sends.
                s.XmlNamespace = "http://storage.webservice.example";
                s.WebServicePath = getWebServicePath();
                s.SoapAction = "es_soap";
	    
                if (parameters != null) {
                    int i;
                    for (i = 0; i < parameters.length; i++) {
                        // Null entries in the array are skipped.
                        if (parameters[i] != null) {
                            s.AddParameter(parameters[i].getName(), parameters[i].getValue());
                        }
                    }
                }

                try {
                    String response = s.sendRequest(closeSocketAfter, readTimeoutInSeconds, realOutputStream);
                    return response;
                } catch (DataResourceException dre) {
                    // Retry with a fresh builder when the connection was closed.
                    if (dre != null && dre.getMessage() != null && (
                            (dre.getMessage().toLowerCase().indexOf("No bytes available from connection".toLowerCase()) == 0) ||
                                (dre.getMessage().toLowerCase().indexOf("socket is closed".toLowerCase()) == 0) ||
                                dre.getMessage().toLowerCase().indexOf("connection has been shutdown") >= 0)) {
                        // The first two messages must start the lowercased text, while the third
                        // may appear anywhere in it. Example: "Socket is closed" matches, but
                        // "Read failed: socket is closed" does not. With closeSocketAfter true
                        // nothing was stored, so this only prunes dead threads.
                        this.setLastSOAPRequestBuilder(null);

                        attempt++;
                    } else {
                        throw dre;
                    }
                }
            }
            // Both attempts failed on a closed connection.
            return null;

        } catch(java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (java.lang.Throwable t) {
            throw new DataResourceException(t.getMessage(), t);
        }
    }

    /**
     * Reports the engine as licensed without any check.
     */
    @Override
    public boolean isLicensed() throws InitializeException {
        return true;
    }


    
}
