package com.brivolor.storage;

import com.brivolor.data.MD5SumUtility;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.data.ValueSet;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.email.Base64Utility;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.VetoException;
import com.brivolor.hierarchy.HierarchyFile;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.hierarchy.HierarchyFolderType;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.CompressionUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.SerialUtility;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.EncryptionUtility;
import com.brivolor.soap.SOAPRequestBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 *
 * The Remote Storage Engine class reads/writes
 * files from/to a remote Storage Web Service.
 *
 */
public class RemoteStorageEngine extends ImportEngine {

    public static final String encryptionPassword = "CHANGE_ME";

    private boolean firstCall = true;
    HashMap requestMap;

    /**
     * Initializes a new remote storage engine.
     */
    public RemoteStorageEngine() {
    }

    /**
     * Initializes a new remote storage engine.
     * @param name Name of the new engine.
     * @throws InitializeException Occurs if the engine cannot be initialized.
     */
    public RemoteStorageEngine(String name) throws InitializeException {
        super(name);
    }
    
    /**
     * Initializes a new remote storage engine.
     * @param name Name of the new engine.
     * @param initializerXML A string of serialized XML that defines an Engine initializer.
     * @throws InitializeException Occurs if the engine cannot be initialized.
     */
    public RemoteStorageEngine(String name, String initializerXML) throws InitializeException {

        super(name,initializerXML);

    }

    /**
     * Initializes a new remote storage engine.
     * @param name Name of the new engine.
     * @param properties Properties to use.
     * @throws InitializeException Occurs if the engine cannot be initialized.
     */
    public RemoteStorageEngine(String name, DistributedEngineInitializer properties) throws InitializeException {
        super(name,properties);
    }

    @Override
    protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException {

        RemoteStorageEngineInitializer nei = new RemoteStorageEngineInitializer(name);
        nei.setGUIClassName("com.brivolor.storage.RemoteStorageEnginePanel");

        return nei;

    }

    @Override
    protected void initializeCallback() throws InitializeException {

        try{

            requestMap = new HashMap();
            checkForPasswordUpdate();   

        } catch (ThreadDeath tdd) {
            throw tdd;

        } catch (Throwable t) {
            throw new InitializeException(t.getMessage(), t);

        }

    }

    @Override
    protected void reinitializePropertiesCallback(EngineInitializer oldInitializer) throws DataResourceException {
        checkForPasswordUpdate();
    }

    private String getDecryptedPassword() throws DataResourceException{

        String pass = getPassword();

        return getDecryptedPassword(pass);

    }

    private static String getDecryptedPassword(String pass) throws DataResourceException{

        if (pass != null){

            try {                
                pass = EncryptionUtility.decryptString(pass, RemoteStorageEngine.encryptionPassword);

            } catch (ThreadDeath tdd) {
                throw tdd;

            } catch (Throwable t) {
                // error occurred decrypting password, must be it is not encrypted yet
            }            

        }

        return pass;

    }
    
    private void checkForPasswordUpdate() throws DataResourceException{

        synchronized (this){

            String pass = getPassword();

            if (pass != null){

                String decryptedSystemAdministratorPassword = null;

                try {
                    decryptedSystemAdministratorPassword = EncryptionUtility.decryptString(pass, RemoteStorageEngine.encryptionPassword);

                } catch (ThreadDeath tdd) {
                    throw tdd;

                } catch (Throwable t) {
                    // the stored password is not encrypted yet
                    decryptedSystemAdministratorPassword = pass;
                    log("Encrypting password for '" + this.getName(false) + "' in Engine XML." );

                    try {
                        if (decryptedSystemAdministratorPassword.length() != 32){
                            decryptedSystemAdministratorPassword = MD5SumUtility.getSum(decryptedSystemAdministratorPassword.getBytes());
                        }

                        String enc = EncryptionUtility.encryptString(decryptedSystemAdministratorPassword,
                            RemoteStorageEngine.encryptionPassword);

                        this.setPassword(enc);
                        this.saveProperties();

                    } catch (ThreadDeath tdd) {
                        this.log(tdd);
                        throw tdd;

                    } catch (Throwable ex) {
                        this.log(ex);
                    }

                }

            }

        }

    }

    /**
     * Sets the host.
     *
     * @param value The host value.
     */
    public void setHost(String value){
        ((RemoteStorageEngineInitializer)getProperties()).setHost(value);
    }

    /**
     * Gets the host.
     *
     * @return The host value.
     */
    public String getHost(){
        return ((RemoteStorageEngineInitializer)getProperties()).getHost();
    }

    /**
     * Sets the service path.
     *
     * @param value The service path.
     */
    public void setWebServicePath(String value){
        ((RemoteStorageEngineInitializer)getProperties()).setWebServicePath(value);
    }

    /**
     * Gets the service path.
     *
     * @return The service path.
     */
    public String getWebServicePath(){
        return ((RemoteStorageEngineInitializer)getProperties()).getWebServicePath();
    }

    /**
     * Gets the capture queue id.
     *
     * @return The capture queue id.
     */
    public String getCaptureQueue(){
        return ((RemoteStorageEngineInitializer)getProperties()).getCaptureQueue();
    }

    /**
     * Sets the capture queue id.
     *
     * @param value The capture queue id.
     */
    public void setCaptureQueue(String value) {
        ((RemoteStorageEngineInitializer)getProperties()).setCaptureQueue(value);
    }

    /**
     * Sets the folder type.
     *
     * @param value The folder type id.
     */
    public void setFolderTypeName(String value) {
        ((RemoteStorageEngineInitializer)getProperties()).setFolderType(value);
    }

    /**
     * Gets the capture folder type.
     *
     * @return The capture folder type id.
     */
    public String getFolderType(){
        return ((RemoteStorageEngineInitializer)getProperties()).getFolderType();
    }

    /**
     * Sets the storage user id.
     *
     * @param value The storage user id.
     */
    public void setLoginId(String value){
        ((RemoteStorageEngineInitializer)getProperties()).setLoginId(value);
    }

    /**
     * Gets the storage user id.
     *
     * @return The storage user id.
     */
    public String getLoginId(){
        return ((RemoteStorageEngineInitializer)getProperties()).getLoginId();
    }

    /**
     * Sets the storage user password.
     *
     * @param value The storage user password.
     */
    public void setPassword(String value){
        ((RemoteStorageEngineInitializer)getProperties()).setPassword(value);
    }

    /**
     * Gets the storage user password.
     *
     * @return The storage user password.
     */
    public String getPassword(){
        return ((RemoteStorageEngineInitializer)getProperties()).getPassword();
    }

    /**
     * Gets the default initializer of this engine encoded as XML, with the GUI shown.
     *
     * @return The static initializer string.
     */
    public static String getStaticInitializerString(){

        try {
            
            EngineInitializer ei = null;
            ei = new RemoteStorageEngine().getDefaultEngineInitializer();

            ei.setShowGUI(true);

            return XMLUtility.encode(ei);
                
        } catch (BaseException ie) {
            return null;
        }

    }

    /**
     * Gets the static initializer instance.
     *
     * @return The static initializer instance.
     */
    public static EngineInitializer getStaticInitializer(){

        try {

            EngineInitializer ei = null;
            ei = new RemoteStorageEngine().getDefaultEngineInitializer();

            return ei;

        } catch (BaseException ie) {
            return null;
        }

    }

    /**
      * Gets an indication if this engine is licensed.
      *
      * @return An indication if this engine is licensed.
      */
    @Override
    public boolean isLicensed() throws InitializeException{

        return true;

    }

    /**
     * Calls a method on the server.
     *
     * @param lastTime The last synchronization time.
     * @return The result.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public String[] getUpdatedSynchronizeIncrementalTables(String lastTime) throws DataResourceException{

        String[] parms = new String[]{lastTime};
        String res = callMethod("getUpdatedSynchronizeIncrementalTables", parms, "byte[]");

        if ((res != null) && (res.length() > 0)){
            byte[] bytes = null;

            try{

                bytes = Base64Utility.decode(res);
                Object result = SerialUtility.deserialize(bytes, "java.lang.String;!*");

                if (result instanceof String[] == false){
                    return null;
                } else {
                    return (String[])((String[])result);
                }

            } catch (ThreadDeath tdd) {
                throw tdd;

            } catch (Throwable t) {

                if(bytes != null){
                    throw new DataResourceException(t.getMessage() + ": " +  new String(bytes), t);                    
                }

                throw new DataResourceException(t.getMessage() + ": " +  res, t);
            }

        }
        
        return null;

    }

    /**
     * Gets the file bytes for the specified file id.
     *
     * @param fileId The file id to get the bytes for.
     * @return The binary file bytes.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public byte[] getFileBytes(String fileId) throws DataResourceException{

        String[] parms = new String[]{fileId};
        String res = callMethod("getFileBytes", parms, "byte[]");

        if ((res != null) && (res.length() > 0)){

            byte[] bytes = null;

            try{

                bytes = Base64Utility.decode(res);
                return bytes;

            } catch (ThreadDeath tdd) {
                throw tdd;

            } catch (Throwable t) {
                if(bytes != null){
                    throw new DataResourceException(t.getMessage() + ": " +  new String(bytes), t);
                }

                throw new DataResourceException(t.getMessage() + ": " +  res, t);
            }

        }
        
        return null;

    }

    /**
     * Calls a method on the server.
     *
     * @param sql The sql to execute as a compressed value set bytearray, serialize the bytes and return as base64 encoded
     * @return The value set response.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public ValueSet[] executeSQL(String sql) throws DataResourceException{

        String[] parms = new String[]{sql};        
        String res = callMethod("executeSqlAsCompressedValueSetByteArray", parms, "byte[]");
        byte[] bytes = null;

        try{

            bytes = Base64Utility.decode(res);

            if ((bytes != null) && (bytes.length > 0)){

                try{
                    ValueSet[] vs = (ValueSet[])((ValueSet[])SerialUtility.deserialize(CompressionUtility.decompress(bytes), "com.brivolor.**;java.lang.*;java.util.Date;java.sql.*;!*"));
                    return vs;

                } catch(OutOfMemoryError oe){
                    throw oe;

                } catch (ThreadDeath tdd) {
                    throw tdd;

                } catch (Throwable ex) {
                    // check for OOME or BrivolorException
                    String ev = new String(bytes);

                    if ((ev != null) && (ev.indexOf("java.lang.OutOfMemoryError") >= 0)){
                        throw new OutOfMemoryError(ex.getMessage());

                    } else if ((ev != null) && (ev.indexOf("com.brivolor.exception") >= 0)){

                        throw new DataResourceException(ev);

                    }

                    throw new DataResourceException(ex.getMessage(), ex);

                }

            }

        }  catch(OutOfMemoryError oe){
            throw oe;

        } catch (ThreadDeath tdd) {
            throw tdd;

        } catch (Throwable t) {
                throw new DataResourceException("Error executing SQL '" + sql + "'. Error message: " + t.getMessage(), t);
        }

        return null;

    }

    /**
     * Calls a method on the server.
     *
     * @param sql The sql to execute as an xml encoded value set and return as base64 encoded
     * @return The value set response.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public ValueSet[] executeSQLAsXMLValueSet(String sql) throws DataResourceException{

        String[] parms = new String[]{sql};
        String res = callMethod("executeSqlAsXML", parms);

        try{

            // response is base64 encoded version of an xml encoded ValueSet Array
            byte[] bytes = Base64Utility.decode(res);
            java.io.Serializable s = XMLUtility.decode(bytes);

            return (ValueSet[])((ValueSet[])s);

        } catch (ThreadDeath tdd) {
            throw tdd;

        } catch (Throwable t) {
                throw new DataResourceException(t.getMessage() + ": " + res, t);
        }

    }

    /**
     * Gets a remote HierarchyFolder definition (without children).
     *
     * @param id The object id of the HierarchyFolder to extract.                    
     * @return The instance.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public HierarchyFolder getRemoteFolder(String id) throws DataResourceException{

        String[] parms = new String[]{id, "false", "true"};
        String res = callMethod("getUniqueFolderAsXML", parms);
        String decoded = null;

        try{

            decoded = XMLUtility.decodeString(res);

            java.io.Serializable s = XMLUtility.decode(decoded);

            return (HierarchyFolder)s;

        } catch (ThreadDeath tdd) {
            throw tdd;

        } catch (Throwable t) {

            String ev = res;

            //check if error was an BrivolorException
            if ((ev != null) && (ev.indexOf("com.brivolor.exception") >= 0)){
                throw new DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);

            } else{
                throw new DataResourceException(t.getMessage() + ": " + res, t);

            }

        }

    }

    /**
     * Gets a remote shared variable.
     *
     * @param token The cookie value.
     * @param variable The variable name.
     * @return The value.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public String getRemoteSharedVariable(String token, String variable) throws DataResourceException{

        String[] parms = new String[]{token, variable};        
        String res = callMethod("getSharedVariable", parms, null, false, false);

        try{

            String ev = res;

            if ((ev != null) && (ev.indexOf("com.brivolor.exception") >= 0)){
                throw new DataResourceException(res);
            }

            return res;

        } catch (ThreadDeath tdd) {
            throw tdd;

        } catch (Throwable t) {

            String ev = res;

            //check if error was an BrivolorException
            if ((ev != null) && (ev.indexOf("com.brivolor.exception") >= 0)){
                throw new DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);

            } else{
                throw new DataResourceException(t.getMessage() + ": " + res, t);

            }

        }

    }

    /**
     * Sets and gets a remote shared variable.
     *
     * @param token The cookie value.
     * @param variable The variable name.
     * @param value The value to set.
     * @param variablesToGet A comma separated list of variables to return with the set.
     * @return The value.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public String setAndGetRemoteSharedVariable(String token, String variable, String value, String variablesToGet) throws DataResourceException{        

        String[] parms = new String[]{token, variable, value, variablesToGet};        
        String res = callMethod("setAndGetSharedVariable", parms, null, false, false);                

        try{

            String ev = res;

            if ((ev != null) && (ev.indexOf("com.brivolor.exception") >= 0)){
                throw new DataResourceException(res);
            }

            return res;

        } catch (ThreadDeath tdd) {
            throw tdd;

        } catch (Throwable t) {

            String ev = res;

            //check if error was an BrivolorException
            if ((ev != null) && (ev.indexOf("com.brivolor.exception") >= 0)){
                throw new DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);

            } else{
                throw new DataResourceException(t.getMessage() + ": " + res, t);

            }

        }

    }

    /**
     * Gets a remote shared token list.
     *
     * @return The token list.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public String[] getRemoteSharedTokens() throws DataResourceException{

        String[] parms = null;
        String res = callMethod("getSharedTokens", parms);

        if ((res != null) && (res.length() > 0)){

            try{

                String ev = res;

                if ((ev != null) && (ev.indexOf("com.brivolor.exception") >= 0)){
                    throw new DataResourceException(res);
                }

                String[] vals = res.split(",");
                return vals;

            } catch (ThreadDeath tdd) {
                throw tdd;

            } catch (Throwable t) {

                String ev = res;

                //check if error was an BrivolorException
                if ((ev != null) && (ev.indexOf("com.brivolor.exception") >= 0)){
                    throw new DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);

                } else{
                    throw new DataResourceException(t.getMessage() + ": " + res, t);

                }

            }

        }

        return (new String[0]);

    }

    /**
     * Gets a remote shared token data.
     *
     * @param token The cookie value.
     * @return The token data.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public String getRemoteSharedTokenData(String token) throws DataResourceException{

        String[] parms = new String[]{token};
        String res = callMethod("getSharedTokenData", parms);

        try{

            String ev = res;

            if ((ev != null) && (ev.indexOf("com.brivolor.exception") >= 0)){
                throw new DataResourceException(res);
            }

            return res;

        } catch (ThreadDeath tdd) {
            throw tdd;

        } catch (Throwable t) {

            String ev = res;

            //check if error was an BrivolorException
            if ((ev != null) && (ev.indexOf("com.brivolor.exception") >= 0)){
                throw new DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);

            } else{
                throw new DataResourceException(t.getMessage() + ": " + res, t);

            }

        }

    }

    /**
     * Starts a remote shared variable session.
     *
     * @return A unique token value.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public String startRemoteSharedVariableSession() throws DataResourceException{

        String[] parms = null;
        String res = callMethod("startSharedVariableSession", parms);

        try{

            String ev = res;

            if ((ev != null) && (ev.indexOf("com.brivolor.exception") >= 0)){
                throw new DataResourceException(res);
            }

            return res;

        } catch (ThreadDeath tdd) {
            throw tdd;

        } catch (Throwable t) {

            String ev = res;

            //check if error was an BrivolorException
            if ((ev != null) && (ev.indexOf("com.brivolor.exception") >= 0)){
                throw new DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);

            } else{
                throw new DataResourceException(t.getMessage() + ": " + res, t);

            }

        }

    }

    /**
     * Stops a remote shared variable session.
     *
     * @param token The cookie value.
     * @return An indication if the session was successfully stopped or not.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public String stopRemoteSharedVariableSession(String token) throws DataResourceException{

        String[] parms = new String[]{token};
        String res = callMethod("stopSharedVariableSession", parms);

        try{

            String ev = res;

            if ((ev != null) && (ev.indexOf("com.brivolor.exception") >= 0)){
                throw new DataResourceException(res);
            }

            return res;

        } catch (ThreadDeath tdd) {
            throw tdd;

        } catch (Throwable t) {

            String ev = res;

            //check if error was an BrivolorException
            if ((ev != null) && (ev.indexOf("com.brivolor.exception") >= 0)){
                throw new DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);

            } else{
                throw new DataResourceException(t.getMessage() + ": " + res, t);

            }

        }

    }

    /**
     * Sets a remote shared variable session.
     *
     * @param token The cookie value.
     * @param variable The variable name.
     * @param value The variable value.
     * @return The value.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public String setRemoteSharedVariable(String token, String variable, String value) throws DataResourceException{

        String[] parms = new String[]{token, variable, value};
        String res = callMethod("setSharedVariable", parms, null, false, false);

        try{

            String ev = res;

            if ((ev != null) && (ev.indexOf("com.brivolor.exception") >= 0)){
                throw new DataResourceException(res);
            }

            return res;

        } catch (ThreadDeath tdd) {
            throw tdd;

        } catch (Throwable t) {

            String ev = res;

            //check if error was an BrivolorException
            if ((ev != null) && (ev.indexOf("com.brivolor.exception") >= 0)){
                throw new DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);

            } else{
                throw new DataResourceException(t.getMessage() + ": " + res, t);

            }

        }

    }

    /**
     * Reconnects a remote shared variable session.
     *
     * @param token The cookie value.
     * @return An indication if the session was successfully reconnected or not.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public String reconnectRemoteSharedVariableSession(String token) throws DataResourceException{

        String[] parms = new String[]{token};        
        String res = callMethod("reconnectSharedVariableSession", parms);        

        try{

            String ev = res;

            if ((ev != null) && (ev.indexOf("com.brivolor.exception") >= 0)){
                throw new DataResourceException(res);
            }

            return res;

        } catch (ThreadDeath tdd) {
            throw tdd;

        } catch (Throwable t) {

            String ev = res;

            //check if error was an BrivolorException
            if ((ev != null) && (ev.indexOf("com.brivolor.exception") >= 0)){
                throw new DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);

            } else{
                throw new DataResourceException(t.getMessage() + ": " + res, t);

            }

        }

    }

    /**
     * Indicates if a remote shared variable session is active.
     *
     * @param token The cookie value.
     * @return An indication if the session was accessed or not.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public boolean isRemoteSharedSessionActive(String token) throws DataResourceException{

        String[] parms = new String[]{token};
        String res = callMethod("isSharedSessionActive", parms);

        try{

            String ev = res;

            if ((ev != null) && (ev.indexOf("com.brivolor.exception") >= 0)){
                throw new DataResourceException(res);
            }

            return Boolean.parseBoolean(res);

        } catch (ThreadDeath tdd) {
            throw tdd;

        } catch (Throwable t) {

            String ev = res;

            //check if error was an BrivolorException
            if ((ev != null) && (ev.indexOf("com.brivolor.exception") >= 0)){
                throw new DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);

            } else{
                throw new DataResourceException(t.getMessage() + ": " + res, t);

            }

        }

    }

    /**
     * Gets the most recent child of a folder by its name.
     *
     * @param id The object id of the parent HierarchyFolder of the object to extract.                    
     * @param childName The name of the child to extract.           
     * @return The instance.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public HierarchyObject getRemoteMostRecentFolderChildByName(String id, String childName) throws DataResourceException{

        String[] parms = new String[]{id, childName};
        String res = callMethod("getMostRecentFolderChildByNameAsXML", parms);
        String decoded = null;

        try{

            decoded = XMLUtility.decodeString(res);
            java.io.Serializable s = XMLUtility.decode(decoded);

            return (HierarchyObject)s;

        } catch (ThreadDeath tdd) {
            throw tdd;

        } catch (Throwable t) {

            String ev = res;

            //check if error was an BrivolorException
            if ((ev != null) && (ev.indexOf("com.brivolor.exception") >= 0)){
                throw new DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);

            } else{
                throw new DataResourceException(t.getMessage() + ": " + res, t);

            }

        }

    }

    /**
     * Gets the root folders (without children).
     *
     * @return The instance.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public HierarchyFolder[] getRemoteRootFolders() throws DataResourceException{

        String[] parms = new String[0];
        String res = callMethod("getRootFoldersAsXML", parms);

        try{
            
            String decoded = XMLUtility.decodeString(res);

            java.io.Serializable s = XMLUtility.decode(decoded);

            return (HierarchyFolder[])((HierarchyFolder[])s);

        } catch (ThreadDeath tdd) {
            throw tdd;

        } catch (Throwable t) {

            String ev = res;

            //check if error was an BrivolorException
            if ((ev != null) && (ev.indexOf("com.brivolor.exception") >= 0)){
                throw new DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);

            } else{
                throw new DataResourceException(t.getMessage() + ": " + res, t);

            }

        }

    }
    
    /**
     * Gets a folder type definition.
     *
     * @param folderType The folder type to extract.
     * @returns The instance.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public HierarchyFolderType getRemoteFolderType(String folderType) throws DataResourceException{

        String[] parms = new String[]{folderType};
        String res = callMethod("getFolderTypeAsXML", parms);

        try{

            String decoded = XMLUtility.decodeString(res);                        
            java.io.Serializable s = XMLUtility.decode(decoded);

            return (HierarchyFolderType)s;

        } catch (ThreadDeath tdd) {
            throw tdd;

        } catch (Throwable t) {

            String ev = res;

            //check if error was an BrivolorException
            if ((ev != null) && (ev.indexOf("com.brivolor.exception") >= 0)){
                throw new DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);

            } else{
                throw new DataResourceException(t.getMessage() + ": " + res, t);

            }

        }

    }

    /**
     * Gets the file size for the specified file id.
     *
     * @param fileId The file id to get the bytes for.
     * @return The binary file size.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public long getRemoteFileSize(String fileId) throws DataResourceException{

        String[] parms = new String[]{fileId};        
        String res = callMethod("getFileSize", parms);        

        try{
            return Long.parseLong(res);

        } catch (ThreadDeath tdd) {
            throw tdd;

        } catch (Throwable t) {

            String ev = res;

            //check if error was an BrivolorException
            if ((ev != null) && (ev.indexOf("com.brivolor.exception") >= 0)){
                throw new DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);

            } else{
                throw new DataResourceException(t.getMessage() + ": " + res, t);

            }

        }

    }

    /**
     * Indicates if this object was recently deleted.
     *
     * @param table The Database table to view.  Required.
     * @param objectId The object id to view.  Required.
     * @param maxDateTimeAllowed The limiting date time.  Required.
     * @return An indication if the object was deleted.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public boolean wasRecentlyDeleted(String table, String objectId, TimestampValue maxDateTimeAllowed) throws DataResourceException{

        String[] parms = new String[]{table, objectId, String.valueOf(maxDateTimeAllowed.getValue().getTime())};
        String res = callMethod("wasRecentlyDeleted", parms);

        try{            
            return Boolean.parseBoolean(res);

        } catch (ThreadDeath tdd) {
            throw tdd;

        } catch (Throwable t) {

            String ev = res;

            //check if error was an BrivolorException
            if ((ev != null) && (ev.indexOf("com.brivolor.exception") >= 0)){
                throw new DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);

            } else{
                throw new DataResourceException(t.getMessage() + ": " + res, t);

            }

        }

    }

    /**
     * Gets the file last modified timestamp for the specified file id.
     *
     * @param fileId The file id to get the bytes for.
     * @return The binary file last modified date.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public TimestampValue getRemoteFileLastModifiedDate(String fileId) throws DataResourceException{

        String[] parms = new String[]{fileId};
        String res = callMethod("getFileLastModifiedDate", parms);

        try{

            if ((res != null)&& (res.toLowerCase().indexOf("no file") >= 0)){
                return null;

            } else if ((res != null)&& (res.length() > 0)){

                try{
                    long millis = Long.parseLong(res);
                    Timestamp ts = new Timestamp(millis);

                    return new TimestampValue(ts);

                } catch (NumberFormatException nfe){
                    throw new DataResourceException(res);

                }

            } else{
                return null;

            }

        } catch (ThreadDeath tdd) {
            throw tdd;

        } catch (Throwable t) {    

            throw new DataResourceException(t.getMessage() + ": " + res, t);

        }

    }

    /**
     * Gets a remote set of HierarchyObject objects in a folder.
     *
     * @param id The object id of the HierarchyFolder children.
     * @return The instances.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public HierarchyObject[] getRemoteFolderChildren(String id) throws DataResourceException{

        String[] parms = new String[]{id};
        String res = callMethod("getFolderChildrenAsBase64ByteArray", parms);

        try{

            byte[] val = Base64Utility.decode(res);            
            java.io.Serializable s = SerialUtility.deserialize(val, "com.brivolor.**;java.lang.*;java.util.Date;java.sql.*;!*");

            return (HierarchyObject[])((HierarchyObject[])s);

        } catch (ThreadDeath tdd) {
            throw tdd;

        } catch (Throwable t) {    

            String ev = res;

            //check if error was an BrivolorException
            if ((ev != null) && (ev.indexOf("com.brivolor.exception") >= 0)){
                throw new DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);

            } else{
                throw new DataResourceException(t.getMessage() + ": " + res, t);

            }

        }

    }

    /**
     * Deletes a remote HierarchyFolder/HierarchyFile object.
     *
     * @param id The object id of the HierarchyObject object to delete.
     * @return The server response.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public String deleteRemoteObject(String id) throws DataResourceException{

        String[] parms = new String[]{id};        
        String res = callMethod("deleteObject", parms); 
        
        return res;

    }

    /**
     * Gets a remote HierarchyFile definition.
     *
     * @param id The object id of the HierarchyFile to extract.
     * @return The instance.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public HierarchyFile getRemoteFile(String id) throws DataResourceException{

        String[] parms = new String[]{id};
        String res = callMethod("getFileAsXML", parms);
        
        try{

            String decoded = XMLUtility.decodeString(res);
            java.io.Serializable s = XMLUtility.decode(decoded);

            return (HierarchyFile)s;

        } catch (ThreadDeath tdd) {
            throw tdd;

        } catch (Throwable t) {    

            String ev = res;

            //check if error was an BrivolorException
            if ((ev != null) && (ev.indexOf("com.brivolor.exception") >= 0)){
                throw new DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);

            } else{
                throw new DataResourceException(t.getMessage() + ": " + res, t);

            }

        }

    }

    /**
     * Indicates if the file is encrypted.
     *
     * @param id The object id of the HierarchyFile to check.
     * @return A boolean indication if the file is encrypted.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public boolean isEncrypted(String id) throws DataResourceException{

        String[] parms = new String[]{id};
        String res = callMethod("isEncrypted", parms);

        try{
            return Boolean.parseBoolean(res);

        } catch (ThreadDeath tdd) {
            throw tdd;

        } catch (Throwable t) {    

            String ev = res;

            //check if error was an BrivolorException
            if ((ev != null) && (ev.indexOf("com.brivolor.exception") >= 0)){
                throw new DataResourceException("Error occurred in '" + this.getName(false) + "': " + ev);

            } else{
                throw new DataResourceException(t.getMessage() + ": " + res, t);

            }

        }

    }

    /**
     * Calls a method on the server.
     *
     * @param method The method to call.
     * @param additionalParms Any additional parms to add to the method.
     * @return The result.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public String callMethod(String method, String[] additionalParms) throws DataResourceException{

        return callMethod(method, additionalParms, null);

    }

    /**
     * Calls a method on the server.
     *
     * @param method The method to call.
     * @param additionalParms Any additional parms to add to the method.
     * @param returnFormat byte[] to call the byte array endpoint, otherwise null.
     * @return The result.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public String callMethod(String method, String[] additionalParms, String returnFormat) throws DataResourceException{

        return callMethod(method, additionalParms, returnFormat, true, true);

    }

    /**
     * Calls a method on the server.
     *
     * @param method The method to call.
     * @param additionalParms Any additional parms to add to the method.
     * @param returnFormat byte[] to call the byte array endpoint, otherwise null.
     * @param checkForPasswordUpdate An indication if the password update process check should run.
     * @param closeSocketAfter An indication to return the server connection to a pool or not for future connections.
     * @return The result.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public String callMethod(String method, String[] additionalParms, String returnFormat, boolean checkForPasswordUpdate, boolean closeSocketAfter) throws DataResourceException{

        if (checkForPasswordUpdate){
            checkForPasswordUpdate();
        }

        String host = null;

        synchronized (this){

            host = this.getHost();

            if ((host == null) || (host.length() <= 0)) {
                throw new DataResourceException("A valid host must be set for '" + this.getName(false) + "'.");
            }

            try {
                checkForGUIDisplay();

            } catch (VetoException ve){
                return null;
            }

        }

        if (firstCall){
            firstCall = false;
            this.callMethod("ping", new String[]{});
        }

            try{
                
                StringValue[] parms = new StringValue[4];
                parms[0] = new StringValue("loginId", this.getLoginId());                
                String pwd = getDecryptedPassword();
                pwd = EncryptionUtility.encryptStringXORAsString(pwd); // encrypt so that will unscramble at the other end
                parms[1] = new StringValue("password", pwd);


                String xml = null;
                parms[2] = new StringValue("method", method);

                // create the inner xml parameter set of an array of strings
                String literal = "<parameters " +
                    "SOAP-ENC:arrayType=\":string[]\" " +
                    "xsi:type=\"SOAP-ENC:Array\" " +
                    "xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\">";

                if (additionalParms != null){
                    for (int i=0; i<additionalParms.length; i++){
                        xml = XMLUtility.encodeString(additionalParms[i]);
                        literal += "<item xsi:type=\"xsd:string\">" + xml + "</item>";
                    }
                }


                literal += "</parameters>";

                // add the parameters to the parms array
                parms[3] = new StringValue((String) null, literal);

                // decide which endpoint to call                
                String result = null;

                if (returnFormat != null && returnFormat.equalsIgnoreCase("byte[]")){
                    result = callWebService("callRemoteByteArray", parms, closeSocketAfter);

                } else{
                    result = callWebService("callRemote", parms, closeSocketAfter);
                    
                }

                return result;

            } catch (ThreadDeath tdd) {
                throw tdd;

            } catch (Throwable t){
                throw new DataResourceException(t.getMessage(), t);
            }

    }

    /**
     * Saves the file as a new object to the remote server.
     *
     * @param folderId The folder id to save the passed file into.
     * @param mimeTypeId The mime type id to assign to the file.
     * @param fileName The original file name.
     * @param fullPath The full path of the file.
     * @param preEncrypt An indication to pre-encrypt the file during the transfer.
     * @param encryptionPassword The password to employ to encrypt a pre-encrypted file.     
     * @return The new file id.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public String saveNewFile(String folderId, String mimeTypeId, String fileName, String fullPath, boolean preEncrypt, String encryptionPassword) throws DataResourceException{

        StringValue[] parms = new StringValue[4];
        parms[0] = new StringValue("loginId", this.getLoginId());        
        String pwd = getDecryptedPassword();
        pwd = EncryptionUtility.encryptStringXORAsString(pwd); // encrypt so that will unscramble at the other end
        parms[1] = new StringValue("password", pwd);


        FileInputStream is = null;
        ByteArrayOutputStream os = null;
        byte[] bytes = null;
        String fileXml = null;
        String encoded = null;

        if (preEncrypt){
            try {
                is = new FileInputStream(fullPath);

            } catch (FileNotFoundException fn){
                throw new DataResourceException(fn.getMessage(), fn);
            }

            try{
                os = new ByteArrayOutputStream();
                EncryptionUtility.encryptDataToStreamWithESFormat(is, os, encryptionPassword, false, null);
                bytes = os.toByteArray();

            } finally {

                try {
                    is.close();

                } catch (IOException ioe){
                    throw new DataResourceException(ioe.getMessage(), ioe);
                    
                }

            }


        } else{
            try {
                bytes = FileUtility.read(fullPath);

            } catch (IOException ioe){
                throw new DataResourceException(ioe.getMessage(), ioe);
            }
        }
        
        encoded = Base64Utility.encode(bytes);

        // encoded so that will parse at server end
        StringBuilder sb1 = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();
        sb1.append("<java.io.Serializable-array><com.brivolor.data.ValueControl><name>Object Type</name><control>hidden</control><value>File</value></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Parent</name><id>");
        sb1.append(folderId);
        sb1.append("</id></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Id</name><control>hidden</control></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Name</name><control>hidden</control><value>");
        sb1.append(XMLUtility.encodeString(fileName));
        sb1.append("</value></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Mime Type</name><id>");
        sb1.append(mimeTypeId);

        if (preEncrypt){
            sb1.append("</id></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Preencrypted</name><control>hidden</control><value>true</value>");

        } else{
            sb1.append("</id>");
        }

        sb1.append("</com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Bytes</name><control>hidden</control><value>");

        sb2.append("</value></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Original Filename</name><control>hidden</control><value>");
        sb2.append(XMLUtility.encodeString(fileName));
        sb2.append("</value></com.brivolor.data.ValueControl></java.io.Serializable-array>");

        parms[2] = new StringValue("method", "saveObjectAsDisplayXML");

        StringBuilder lit = new StringBuilder();

        // create the inner xml parameter set of an array of strings
        lit.append("<parameters ");
        lit.append("SOAP-ENC:arrayType=\":string[]\" ");
        lit.append("xsi:type=\"SOAP-ENC:Array\" ");
        lit.append("xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"><item xsi:type=\"xsd:string\">");
        lit.append(XMLUtility.encodeString(sb1.toString()));        
        lit.append(encoded);
        lit.append(XMLUtility.encodeString(sb2.toString()));        
        lit.append("</item></parameters>");

        String literal = lit.toString();
        
        parms[3] = new StringValue((String) null, literal);

        String fileId = callWebService("callRemote", parms);

        if ((fileId != null) && (fileId.length() > 0)){

            if (fileId.length() != 36){                
                throw new DataResourceException(fileId);
            }

            return fileId;
        } else{
            throw new DataResourceException("The file id was not returned from the Storage Web Service.");
        }

    }

    /**
     * Saves the file as a new object to the remote server.
     *
     * @param folderId The folder id to save the passed file into.
     * @param mimeTypeId The mime type id to assign to the file.
     * @param fileName The original file name.
     * @param fullPath The full path of the file.
     * @param preEncrypt An indication to pre-encrypt the file during the transfer.
     * @param encryptionPassword The password to employ to encrypt a pre-encrypted file.
     * @return The new file id.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public String streamSaveNewFile(String folderId, String mimeTypeId, String fileName, String fullPath, boolean preEncrypt, String encryptionPassword) throws DataResourceException{

        StringValue[] parms = new StringValue[4];
        parms[0] = new StringValue("loginId", this.getLoginId());
        String pwd = getDecryptedPassword();
        pwd = EncryptionUtility.encryptStringXORAsString(pwd); // encrypt so that will unscramble at the other end
        parms[1] = new StringValue("password", pwd);


        FileInputStream is = null;
        FileOutputStream os = null;
        String temp = null;
        String fileXml = null;

        try {

            if (preEncrypt){                
                
                try {
                    is = new FileInputStream(fullPath);

                } catch (FileNotFoundException fn){
                    throw new DataResourceException(fn.getMessage(), fn);
                }

                try{
                    temp = FileUtility.getTempFileName();
                    os = new FileOutputStream(temp);
                    EncryptionUtility.encryptDataToStreamWithESFormat(is, os, encryptionPassword, false, null);
                    os.close();
                    os = null;

                } finally {
                    
                    try {
                        is.close();
                        is = null;

                    } catch (IOException ioe){
                        throw new DataResourceException(ioe.getMessage(), ioe);

                    }

                }

                // stream the encrypted temp file instead of the original
                try {
                    is = new FileInputStream(temp);

                } catch (FileNotFoundException fn){
                    throw new DataResourceException(fn.getMessage(), fn);
                }

            } else{
                try {
                    is = new FileInputStream(fullPath);

                } catch (FileNotFoundException fn){
                    throw new DataResourceException(fn.getMessage(), fn);

                }

            }

            // encoded so that will parse at server end
            StringBuilder sb1 = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();
            sb1.append("<java.io.Serializable-array><com.brivolor.data.ValueControl><name>Object Type</name><control>hidden</control><value>File</value></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Parent</name><id>");
            sb1.append(folderId);
            sb1.append("</id></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Id</name><control>hidden</control></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Name</name><control>hidden</control><value>");
            sb1.append(XMLUtility.encodeString(fileName));
            sb1.append("</value></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Mime Type</name><id>");
            sb1.append(mimeTypeId);

            if (preEncrypt){
                sb1.append("</id></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Preencrypted</name><control>hidden</control><value>true</value>");

            } else{
                sb1.append("</id>");
            }

            sb1.append("</com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Bytes</name><control>hidden</control>");

            // note: bytes value automatically provided during protocol save stream

            sb2.append("</com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Original Filename</name><control>hidden</control><value>");
            sb2.append(XMLUtility.encodeString(fileName));
            sb2.append("</value></com.brivolor.data.ValueControl></java.io.Serializable-array>");

            parms[2] = new StringValue("method", "saveStreamedFileAsDisplayXML");

            StringBuilder lit = new StringBuilder();

            // create the inner xml parameter set of an array of strings
            lit.append("<parameters ");
            lit.append("SOAP-ENC:arrayType=\":string[]\" ");
            lit.append("xsi:type=\"SOAP-ENC:Array\" ");
            lit.append("xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"><item xsi:type=\"xsd:string\">");
            lit.append(XMLUtility.encodeString(sb1.toString()));            
            lit.append(XMLUtility.encodeString(sb2.toString()));            
            lit.append("</item></parameters>");

            String literal = lit.toString();

            parms[3] = new StringValue((String) null, literal);

            // send the request initialization for a streamed file save, token should be returned            
            String token = callWebService("callRemote", parms);            

            if ((token != null) && (token.length() > 0)){

                if (token.length() != 36){                    
                    throw new DataResourceException("An error occured on the server during the save: " + token);
                }
                                
                // Save until contents have streamed                
                String fileId = null;

                try {

                    int bufferSize = 10485760; // set max buffer to 10MB
                    byte[] buffer = new byte[bufferSize];
                    int bytesRead = 0;
                    byte[] chunk = null;

                    while (true) {

                        bytesRead = is.read(buffer, 0, bufferSize);
                        chunk = buffer;

                        if (bytesRead <= 0) {
                          break;

                        } else if (bytesRead < bufferSize){
                          // copy only the contents of the buffer that have been read
                          chunk = (byte[])ArrayUtility.copyArray(buffer, 0, bytesRead);
                        }

                        String encoded = Base64Utility.encode(chunk);

                        String[] chunkParms = new String[]{token, encoded};

                        String res = callMethod("saveStreamedFileBytesBase64Encoded", chunkParms);

                        if ((res == null) || (res.length() <= 0)){
                            throw new DataResourceException("The token was not returned from the Storage Web Service.");

                        } else if (res.length() != 36){
                            throw new DataResourceException("An error occured on the server during the save: " + res);
                            
                        }

                    } // END: while loop

                } catch (Throwable t){

                    String[] tokenParms = new String[]{token};
                    callMethod("abortStreamedFileSave", tokenParms);

                    if (t instanceof ThreadDeath){
                        throw (ThreadDeath)t;
                    }else if (t instanceof DataResourceException){
                        throw (DataResourceException)t;
                    }

                    throw new DataResourceException(t.getMessage(), t);

                } // END catch


                // Commit the streamed file save on the server
                String[] tokenParms = new String[]{token};
                fileId = callMethod("commitStreamedFileSave", tokenParms);

                if ((fileId != null) && (fileId.length() > 0)){

                    if (fileId.length() != 36){                        
                        throw new DataResourceException("An error occured on the server during the save: " + fileId);
                    }

                    return fileId;
                } else{
                    throw new DataResourceException("The token was not returned from the Storage Web Service.");

                }
                                
            } else{
                throw new DataResourceException("The token was not returned from the Storage Web Service.");
            }
            
        } catch (FileNotFoundException fn){
            throw new DataResourceException(fn.getMessage(), fn);

        } catch (IOException ioe){
            throw new DataResourceException(ioe.getMessage(), ioe);

        } finally {
            
            if (is != null){

                try {
                    is.close();

                } catch (Exception ex){}

                is = null;

            }

            if (os != null){

                try {
                    os.close();

                } catch (Exception ex){}

                os = null;

            }

            if (temp != null){

                try {

                    FileUtility.delete(temp);

                } catch (Exception ex){}

                temp = null;

            }

        }

    }

    /**
     * Saves the file as a new object to the remote server.
     *
     * @param folderId The folder id to save the passed file into.
     * @param mimeTypeId The mime type id to assign to the file.
     * @param fileName The original file name.
     * @param fullPath The full path of the file.
     * @return The new file id.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public String saveNewFile(String folderId, String mimeTypeId, String fileName, String fullPath) throws DataResourceException{

        return saveNewFile(folderId, mimeTypeId, fileName, fullPath, false, null);

    }

    /**
     * Saves the file for an existing object to the remote server.
     *
     * @param fileId The file id to update.
     * @param fileName The original file name.
     * @param fullPath The full path of the file.
     * @return The server response.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public String saveFile(String fileId, String fileName, String fullPath) throws DataResourceException{

        byte[] bytes = null;

        try {
            bytes = FileUtility.read(fullPath);

        } catch (IOException ioe){
            throw new DataResourceException(ioe.getMessage(), ioe);
        }
        
        String encoded = null;
        encoded = Base64Utility.encode(bytes);

        String[] parms = new String[]{fileId, encoded};
        String res = callMethod("saveFileBytesBase64Encoded", parms);

        return res;

    }

    /**
     * Saves the file for an existing object to the remote server.
     *
     * @param fileId The file id to update.
     * @param fileName The original file name.
     * @param fullPath The full path of the file.
     * @return The file id.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public String streamSaveFile(String fileId, String fileName, String fullPath) throws DataResourceException{

        StringValue[] parms = new StringValue[4];
        parms[0] = new StringValue("loginId", this.getLoginId());
        String pwd = getDecryptedPassword();
        pwd = EncryptionUtility.encryptStringXORAsString(pwd); // encrypt so that will unscramble at the other end
        parms[1] = new StringValue("password", pwd);

        FileInputStream is = null;
        FileOutputStream os = null;
        String temp = null;

        try{

            try {
                is = new FileInputStream(fullPath);

            } catch (FileNotFoundException fn){
                throw new DataResourceException(fn.getMessage(), fn);

            }

            // encoded so that will parse at server end
            StringBuilder sb1 = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();
            sb1.append("<java.io.Serializable-array><com.brivolor.data.ValueControl><name>Object Type</name><control>hidden</control><value>File</value></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Id</name><value>");
            sb1.append(fileId);

            sb1.append("</value><control>hidden</control></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Name</name><control>hidden</control><value>");
            sb1.append(XMLUtility.encodeString(fileName));

            sb1.append("</value></com.brivolor.data.ValueControl>");
            sb1.append("<com.brivolor.data.ValueControl><name>Bytes</name><control>hidden</control>");

            // note: bytes value automatically provided during protocol save stream

            sb2.append("</com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Original Filename</name><control>hidden</control><value>");
            sb2.append(XMLUtility.encodeString(fileName));
            sb2.append("</value></com.brivolor.data.ValueControl></java.io.Serializable-array>");

            parms[2] = new StringValue("method", "saveStreamedFileAsDisplayXML");

            StringBuilder lit = new StringBuilder();

            // create the inner xml parameter set of an array of strings
            lit.append("<parameters ");
            lit.append("SOAP-ENC:arrayType=\":string[]\" ");
            lit.append("xsi:type=\"SOAP-ENC:Array\" ");
            lit.append("xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"><item xsi:type=\"xsd:string\">");
            lit.append(XMLUtility.encodeString(sb1.toString()));            
            lit.append(XMLUtility.encodeString(sb2.toString()));            
            lit.append("</item></parameters>");

            String literal = lit.toString();

            parms[3] = new StringValue((String) null, literal);

            // send the request initialization for a streamed file save, token should be returned
            String token = callWebService("callRemote", parms);            

            if ((token != null) && (token.length() > 0)){

                if (token.length() != 36){                    
                    throw new DataResourceException("An error occured on the server during the save: " + token);
                }

                // Save until contents have streamed
                try {

                    int bufferSize = 10485760; // set max buffer to 10MB
                    byte[] buffer = new byte[bufferSize];
                    int bytesRead = 0;
                    byte[] chunk = null;

                    while (true) {

                        bytesRead = is.read(buffer, 0, bufferSize);
                        chunk = buffer;

                        if (bytesRead <= 0) {
                          break;

                        } else if (bytesRead < bufferSize){
                          // copy only the contents of the buffer that have been read
                          chunk = (byte[])ArrayUtility.copyArray(buffer, 0, bytesRead);
                        }

                        String encoded = Base64Utility.encode(chunk);

                        String[] chunkParms = new String[]{token, encoded};

                        String res = callMethod("saveStreamedFileBytesBase64Encoded", chunkParms);

                        if ((res == null) || (res.length() <= 0)){
                            throw new DataResourceException("The token was not returned from the Storage Web Service.");

                        } else if (res.length() != 36){                          
                            throw new DataResourceException("An error occured on the server during the save: " + res);
                            
                        }

                    } // END: while loop

                } catch (Throwable t){

                    String[] tokenParms = new String[]{token};
                    callMethod("abortStreamedFileSave", tokenParms);

                    if (t instanceof ThreadDeath){
                        throw (ThreadDeath)t;
                    }else if (t instanceof DataResourceException){
                        throw (DataResourceException)t;
                    }

                    throw new DataResourceException(t.getMessage(), t);

                } // END catch


                // Commit the streamed file save on the server
                String[] tokenParms = new String[]{token};
                fileId = callMethod("commitStreamedFileSave", tokenParms);

                if ((fileId != null) && (fileId.length() > 0)){

                    if (fileId.length() != 36){                        
                        throw new DataResourceException("An error occured on the server during the save: " + fileId);
                    }

                    return fileId;
                } else{
                    throw new DataResourceException("The token was not returned from the Storage Web Service.");

                }

            } else{
                throw new DataResourceException("The token was not returned from the Storage Web Service.");
                
            } // END else

        } finally {

            if (is != null){

                try {
                    is.close();

                } catch (Exception ex){}

                is = null;

            }

            if (os != null){

                try {
                    os.close();

                } catch (Exception ex){}

                os = null;

            }

            if (temp != null){

                try {

                    FileUtility.delete(temp);

                } catch (Exception ex){}

                temp = null;

            }

        } // END finally

    }

    /**
     * Saves the folder as a new object to the remote server.
     *
     * @param folderName The folder to save the passed folder into.
     * @param parentId The parent folder id.
     * @param folderTypeId The folder type id of the new folder.
     * @return The new folder id.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public String saveNewFolder(String folderName, String parentId, String folderTypeId) throws DataResourceException{

        StringValue[] parms = new StringValue[4];
        parms[0] = new StringValue("loginId", this.getLoginId());
        String pwd = getDecryptedPassword();
        pwd = EncryptionUtility.encryptStringXORAsString(pwd); // encrypt so that will unscramble at the other end
        parms[1] = new StringValue("password", pwd);


        // encoded so that will parse at server end
        String xml = null;
        xml = "<java.io.Serializable-array><com.brivolor.data.ValueControl><name>Object Type</name><control>hidden</control><value>Folder</value><required>false</required></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Name</name><control>hidden</control><value>" + (folderName != null ? XMLUtility.encodeString(folderName) : folderName) + "</value><required>false</required></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Parent</name><id>" + parentId + "</id><required>false</required></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Id</name><control>hidden</control><required>false</required></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Folder Type</name><id>" + folderTypeId + "</id><required>false</required></com.brivolor.data.ValueControl></java.io.Serializable-array>";
        xml = XMLUtility.encodeString(xml);        
        
        parms[2] = new StringValue("method", "saveObjectAsDisplayXML");

        // create the inner xml parameter set of an array of strings
        String literal =
            "<parameters " +
            "SOAP-ENC:arrayType=\":string[]\" " +
            "xsi:type=\"SOAP-ENC:Array\" " +
            "xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"><item xsi:type=\"xsd:string\">";

        literal += xml + "</item></parameters>";

        parms[3] = new StringValue((String) null, literal);

        String folderId = callWebService("callRemote", parms);

        if (folderId == null) {
            throw new DataResourceException("The folder id was not returned from the Storage Web Service.");

        } else if (folderId.length() != 36){                      
            throw new DataResourceException(folderId);

        }

        return folderId;

    }

    /**
     * Import the supplied files to the remote server and returns a collection of proper filenames.
     *
     * @param fileNames The full file names to import.
     * @returns A collection of processed file names.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    @Override
    public String[] importFiles(String[] fileNames) throws DataResourceException{

        return importFiles(fileNames, false, null);

    }

    /**
     * Import the supplied files to the remote server and returns a collection of proper filenames.
     *
     * @param fileNames The full file names to import.
     * @param preEncrypt An indication to pre-encrypt the file during the transfer.
     * @param encryptionPassword The password to employ to encrypt a pre-encrypted file.
     * @returns A collection of processed file names.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */    
    public String[] importFiles(String[] fileNames, boolean preEncrypt, String encryptionPassword) throws DataResourceException{

        checkForPasswordUpdate();

        synchronized (this){

            // validate file names
            if ((fileNames == null) || (fileNames.length <= 0)){
                throw new DataResourceException("At least one filename must be supplied to import.");
            }

            String host = null;
            host = this.getHost();

            if ((host == null) || (host.length() <= 0)) {
                throw new DataResourceException("A valid host must be set to import the supplied files.");
            }

            try {
                checkForGUIDisplay();

            } catch (VetoException ve){
                return null;
            }

            String outputFile = null;
            String[] outputFiles = new String[fileNames.length];
            String folderId = null;
            
            // process the selected import files
            for (int i=0; i<fileNames.length; i++){

                outputFile = FileUtility.getFileName(fileNames[i]);
                outputFile = StringValue.expandString(outputFile);
                outputFiles[i] = outputFile;

                try {

                    if (fileNames[i] != null){

                        if (folderId == null){

                            StringValue[] parms = new StringValue[4];
                            parms[0] = new StringValue("loginId", this.getLoginId());                            
                            String pwd = getDecryptedPassword();
                            pwd = EncryptionUtility.encryptStringXORAsString(pwd); // encrypt so that will unscramble at the other end
                            parms[1] = new StringValue("password", pwd);


                            // encoded so that will parse at server end
                            String xml = null;
                            Date dt = new Date(System.currentTimeMillis());
                            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String folderName = df.format(dt);
                            String captureQueueId = this.getCaptureQueue();
                            String folderTypeId = this.getFolderType();                            
                            xml = "<java.io.Serializable-array><com.brivolor.data.ValueControl><name>Object Type</name><control>hidden</control><value>Folder</value><required>false</required></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Name</name><control>hidden</control><value>" + folderName + "</value><required>false</required></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Parent</name><id>" + captureQueueId + "</id><required>false</required></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Id</name><control>hidden</control><required>false</required></com.brivolor.data.ValueControl><com.brivolor.data.ValueControl><name>Folder Type</name><id>" + folderTypeId + "</id><required>false</required></com.brivolor.data.ValueControl></java.io.Serializable-array>";                            
                            xml = XMLUtility.encodeString(xml);
                            

                            parms[2] = new StringValue("method", "saveObjectAsDisplayXML");

                            // create the inner xml parameter set of an array of strings
                            String literal =
                                "<parameters " +
                                "SOAP-ENC:arrayType=\":string[]\" " +
                                "xsi:type=\"SOAP-ENC:Array\" " +
                                "xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"><item xsi:type=\"xsd:string\">";

                            literal += xml + "</item></parameters>";

                            parms[3] = new StringValue((String) null, literal);

                            folderId = callWebService("callRemote", parms);

                            if (folderId == null) {
                                throw new DataResourceException("The folder id was not returned from the Storage Web Service.");

                            } else if (folderId.length() != 36){                                  
                                throw new DataResourceException(folderId);

                            }

                        } // END if

                        // import the file
                        File f = new File(fileNames[i]);
                        String mimeTypeId = null;
                        saveNewFile(folderId, mimeTypeId, f.getName(), fileNames[i], preEncrypt, encryptionPassword);

                    } // END if

                } catch (ThreadDeath tdd) {
                    throw tdd;

                } catch (Throwable t){
                    throw new DataResourceException(t.getMessage(), t);
                }

            } // END for i

            return outputFiles;

        } // END synch

    }
    
// functions related to concurrent requests on the engine
    private SOAPRequestBuilder getLastSOAPRequestBuilder() throws DataResourceException{

        Thread td = Thread.currentThread();

        synchronized (requestMap){
            return (SOAPRequestBuilder)requestMap.get(td);
        }

    }

    private void setLastSOAPRequestBuilder(SOAPRequestBuilder s) throws DataResourceException{

        Thread td = Thread.currentThread();

        synchronized (requestMap){
            java.util.Iterator it = requestMap.keySet().iterator();
            while (it.hasNext()){
                if (!((Thread)it.next()).isAlive()){
                    it.remove();
                }
            }
            if (s == null){
                requestMap.remove(td);
            } else {
                requestMap.put(td, s);
            }
        }

    }

    /**
     * Processes a SOAP request against the specified web service.
     *
     * @param methodName Method name to invoke on the web service.
     * @param parameters Method parameters.
     * @returns XML response.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public String callWebService(String methodName, StringValue[] parameters) throws DataResourceException{

        return this.callWebService(methodName, parameters, true);

    }

    /**
     * Processes a SOAP request against the specified web service.
     *
     * @param methodName Method name to invoke on the web service.
     * @param parameters Method parameters.
     * @param closeSocketAfter An indication to return the server connection to a pool or not for future connections.
     * @returns XML response.
     * @throws DataResourceException Occurs when a data resource exception occurs.
     */
    public String callWebService(String methodName, StringValue[] parameters, boolean closeSocketAfter) throws DataResourceException{
        
        try{

            for (int x = 0; x < 2; x++){

                SOAPRequestBuilder s = null;

                if (!closeSocketAfter){
                    s = getLastSOAPRequestBuilder();

                }

                if (s == null){

                    s = new SOAPRequestBuilder();

                    if (!closeSocketAfter){

                        setLastSOAPRequestBuilder(s);

                    }

                } else{

                    s.ClearParameters();

                }

                String host = this.getHost();
                int port = 80;

                if (host != null){

                    int idx = host.indexOf(":");

                    if (idx > 0){

                        String portString = host.substring(idx + 1);

                        try {
                            portString = portString.replaceAll("/", "");
                            port = Integer.valueOf(portString);

                        } catch (ThreadDeath tdd) {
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
                s.XmlNamespace = "http://storage.webservice.brivolor.com";
                s.WebServicePath = this.getWebServicePath();
                s.SoapAction = "es_soap";

                if (parameters != null){

                    for (int i=0; i<parameters.length; i++){

                        if (parameters[i] != null){

                            s.AddParameter(parameters[i].getName(), parameters[i].getValue());

                        }

                    }

                }

                try{

                    String response = s.sendRequest(closeSocketAfter);

                    return response;

                } catch (DataResourceException dre){

                    // determine if just a bad returned connection from the pool

                    if (((dre.getMessage() != null) && (dre.getMessage().toLowerCase().indexOf(("No bytes available from connection").toLowerCase()) == 0)) ||
                        ((dre.getMessage() != null) && (dre.getMessage().toLowerCase().indexOf(("socket is closed").toLowerCase()) == 0))){
                        setLastSOAPRequestBuilder(null);

                        continue;
                    }

                    throw dre;

                }

            }

            return null;

        } catch (ThreadDeath tdd) {
            throw tdd;

        } catch (Throwable t) {
            throw new DataResourceException(t.getMessage(), t);

        }

    }

}
