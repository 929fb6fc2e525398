package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.EngineInitializer;

/**
 * Configuration for the printer driver engine: names of the protected engines, HTTP parameter
 * names, which tabs are used or shown, and job status options. Setters store values as given, with
 * no validation, so null is accepted for every String field.
 */
public class PrinterDriverEngineInitializer extends DistributedEngineInitializer
{
    /**
     * Fixed so that serialized initializers stay readable across changes to this class. Changing
     * it makes earlier serialized instances fail to load.
     */
    static final long serialVersionUID = 7483194673548518065L;

    /**
     * Each tab is governed by separate fields with no cross-check here: an engine name, where null
     * hides the tab, a use flag, and a visibility flag. Image directory has only a name and a
     * visibility flag, and engine selection has only a visibility flag.
     */
    private String imageDirectoryImportEngineName = "Image Directory Import Engine";    //image directory import engine name
    private String databaseImportEngineName = "Database Import Engine";    //database import engine name
    private String emailEngineName = "Email Engine";    //email engine name
    private String ftpEngineName = "File Transfer Protocol Engine";    //FTP engine name
    private String httpEngineName = "Hyper Text Transfer Protocol Engine";    //HTTP engine name
    private String soapEngineName = "SOAP Engine";    //SOAP engine name
    private String remoteStorageEngineName = "Remote Storage Engine";    //Remote Storage engine name
    /**
     * Transient, so it is not written when this initializer is serialized and comes back null
     * after reading. Whoever needs the protected initializers must set them again.
     */
    private transient EngineInitializer[] engineInitializers = null;   //engine initializers
    /**
     * Default HTTP request parameter names. Setting any of them to null stops that value from
     * being sent. The file name selects the byte array method of sending the file and the file
     * path name selects the path method.
     */
    private String httpTransactionEventParameterName = "transaction_event";
    private String httpTransactionGUIDParameterName = "transaction_guid";
    private String httpTransactionFileParameterName = "transaction_file";
    private String httpTransactionFilePathParameterName = "transaction_file_path";
    /**
     * All use flags default to true, so every optional engine is used unless switched off.
     */
    private boolean useEmailEngine = true;
    private boolean useFTPEngine = true;
    private boolean useHTTPEngine = true;
    private boolean useDatabaseImportEngine = true;
    private boolean useSOAPEngine = true;
    private boolean useRemoteStorageEngine = true;
    /**
     * Off by default, so the hosting web application's response is not shown unless enabled.
     */
    private boolean showHTTPTransactionResults = false;
    /**
     * Visibility defaults to true for every tab. These flags are set independently of the use
     * flags above.
     */
    private boolean emailEngineTabVisible = true;
    private boolean ftpEngineTabVisible = true;
    private boolean httpEngineTabVisible = true;
    private boolean databaseImportEngineTabVisible = true;
    private boolean soapEngineTabVisible = true;
    private boolean imageDirectoryImportEngineTabVisible = true;
    private boolean remoteStorageEngineTabVisible = true;
    private boolean engineSelectionTabVisible = true;
    private boolean debugMode = false;
    /**
     * Both null by default, meaning no interface class and no native library are used. The class
     * named here should implement PrinterDriverEngineInterface.
     */
    private String interfaceClass = null;
    private String nativeLibraryInterface = null;
    /**
     * By default the tray icon is shown and the progress dialog is not.
     */
    private boolean showSystemTrayProgressIcon = true;
    private boolean showProgressDialog = false;
    /**
     * Default name shown in dialogs and windows. Null falls back to the default name.
     */
    private String friendlyName = "ES Printer Driver Engine";
    /**
     * The status file is off by default. A null path sends the file to the directory given by the
     * java.io.tmpdir system property.
     */
    private boolean outputStatusFile = false;
    private String statusFilePath = null;

    /**
     * PrinterDriverEngineInitializer default constructor
     */
    public PrinterDriverEngineInitializer()
    {
        super();
    }

    /**
     * PrinterDriverEngineInitializer constructor
     */
    public PrinterDriverEngineInitializer(EngineInitializer values[])
    {
        super();
        // The array is kept as given, not copied, and is dropped on serialization because the
        // field is transient.
        this.engineInitializers = values;
    }

    /**
     * PrinterDriverEngineInitializer constructor
     */
    public PrinterDriverEngineInitializer(String engineName)
    {
        super(engineName);
    }



    /**
     * Sets the engine initializers for protected engines.
     *
     * @param values EngineInitializer array
     */
    public void setProtectedEngineInitializers(EngineInitializer values[])
    {
         // Writes the same field the array constructor sets and getEngineInitializers reads. Null
         // clears it.
         engineInitializers = values;
    }

    /**
     * Gets the engine initializers for protected engines.
     *
     * @return EngineInitializer array
     */
    public EngineInitializer[] getEngineInitializers()
    {
         // Returns the stored reference, not a copy. It is null if never set, or after this
         // initializer was deserialized.
         return engineInitializers;
    }


    /**
     * Returns the name of the image directory import engine.
     * Note: If null is set to this class, the Image Directory tab
     * will not appear on the host GUI.<br><br>
     *
     */
    public String getImageDirectoryImportEngineName()
    {
        return this.imageDirectoryImportEngineName;
    }


    /**
     * Sets the name of the image directory import engine<br>
     * <br>
     * Note: If null is set to this class, the Image Directory tab
     * will not appear on the host GUI.<br><br>
     *
     * @param value Name of the new image directory import engine
     */
    public void setImageDirectoryImportEngineName(String value)
    {
        this.imageDirectoryImportEngineName = value;
    }

    /**
     * Sets the name of the database import engine<br>
     * <br>
     * Note: If null is set to this class, the Database tab
     * will not appear on the host GUI.<br><br>
     *
     * @param value Name of the new database import engine
     */
    public void setDatabaseImportEngineName(String value)
    {
        this.databaseImportEngineName = value;
    }

    /**
     * Returns the name of the database import engine.
     * Note: If null is set to this class, the Database tab
     * will not appear on the host GUI.<br><br>
     *
     */
    public String getDatabaseImportEngineName()
    {
        return this.databaseImportEngineName;
    }

    /**
     * Returns the name of the email engine.
     */
    public String getEmailEngineName()
    {
        return this.emailEngineName;
    }

    /**
     * Sets the name of the email engine<br>
     * <br>
     * Note: If null is set to this class, the Email tab
     * will not appear on the host GUI.<br>
     * <br>
     *
     * @param value Name of the new email engine
     */
    public void setEmailEngineName(String value)
    {
        this.emailEngineName = value;
    }

    /**
     * Returns the name of the FTP engine.
     */
    public String getFTPEngineName()
    {
        return this.ftpEngineName;
    }

    /**
     * Sets the name of the FTP engine<br>
     * <br>
     * Note: If null is set to this class, the FTP tab
     * will not appear on the host GUI.<br>
     * <br>
     *
     * @param value Name of the new FTP engine
     */
    public void setFTPEngineName(String value)
    {
        this.ftpEngineName = value;
    }

    /**
     * Returns the name of the HTTP engine.
     */
    public String getHTTPEngineName()
    {
        return this.httpEngineName;
    }

    /**
     * Sets the name of the HTTP engine<br>
     * <br>
     * Note: If null is set to this class, the HTTP tab
     * will not appear on the host GUI.<br>
     * <br>
     *
     * @param value Name of the new HTTP engine
     */
    public void setHTTPEngineName(String value)
    {
        this.httpEngineName = value;
    }

    /**
     * Returns the parameter name used to send the transaction event name. <br>
     * <p>
     * If this value is set to null, the transaction event will not be sent using a parameter.<br>
     *
     * @return String A string that represents the parameter name where the transaction event is sent
     */
    public String getHTTPTransactionEventParameterName()
    {
        return this.httpTransactionEventParameterName;
    }

    /**
     * Sets the parameter name used to send the transaction event name. <br>
     * <p>
     * If this value is set to null, the transaction event will not be sent using a parameter.<br>
     *
     * @param value The parameter name where the transaction event will be sent
     */
    public void setHTTPTransactionEventParameterName(String value)
    {
        this.httpTransactionEventParameterName = value;
    }

    /**
     * Returns the parameter name used to send the transaction GUID. <br>
     * <p>
     * If this value is set to null, the transaction GUID will not be sent using a parameter.<br>
     *
     * @return String A string that represents the parameter name where the transaction GUID is sent
     */
    public String getHTTPTransactionGUIDParameterName()
    {
        return this.httpTransactionGUIDParameterName;
    }

    /**
     * Sets the parameter name used to send the transaction GUID. <br>
     * <p>
     * If this value is set to null, the transaction GUID will not be sent using a parameter.<br>
     *
     * @param value The parameter name where the transaction GUID will be sent
     */
    public void setHTTPTransactionGUIDParameterName(String value)
    {
        this.httpTransactionGUIDParameterName = value;
    }

    /**
     * Returns the parameter name used to send the transaction file. <br>
     * <p>
     * If this value is set to null, the transaction file will not be sent using a parameter.<br>
     * <br>
     * There are two methods for sending the transaction file using the HTTP engine.  The
     * first method sends the file by including the file's file path in the  request.  The
     * hosting web application will need to import the necessary classes to access the file.
     * The second method sends the file itself as a byte array.  The parameter name for the
     * 'byte array' method is defined by the getHTTPTransactionFileParameterName function.
     *
     * @return String A string that represents the parameter name where the transaction file is sent
     */
    public String getHTTPTransactionFileParameterName()
    {
        return this.httpTransactionFileParameterName;
    }

    /**
     * Sets the parameter name used to send the transaction file. <br>
     * <p>
     * If this value is set to null, the transaction file will not be sent using a parameter.<br>
     * <br>
     * There are two methods for sending the transaction file using the HTTP engine.  The
     * first method sends the file by including the file's file path in the  request.  The
     * hosting web application will need to import the necessary classes to access the file.
     * The second method sends the file itself as a byte array.  The parameter name for the
     * 'byte array' method is defined by the getHTTPTransactionFileParameterName function.
     *
     * @param value The parameter name where the transaction file will be sent
     */
    public void setHTTPTransactionFileParameterName(String value)
    {
        // Only the byte array parameter is switched off by null. The file path is still sent under
        // its own parameter name unless that is null too.
        this.httpTransactionFileParameterName = value;
    }

    /**
     * Returns the parameter name used to send the transaction file path. <br>
     * <p>
     * If this value is set to null, the transaction file path will not be sent using a parameter.<br>
     * <br>
     * There are two methods for sending the transaction file using the HTTP engine.  The
     * first method sends the file by including the file's file path in the  request.  The
     * hosting web application will need to import the necessary classes to access the file.
     * The second method sends the file itself as a byte array.  The parameter name for the
     * 'byte array' method is defined by the getHTTPTransactionFileParameterName function.
     *
     * @return String A string that represents the parameter name where the transaction file path is sent
     */
    public String getHTTPTransactionFilePathParameterName()
    {
        return this.httpTransactionFilePathParameterName;
    }

    /**
     * Sets the parameter name used to send the transaction file path. <br>
     * <p>
     * If this value is set to null, the transaction file path will not be sent using a parameter.<br>
     * <br>
     * There are two methods for sending the transaction file using the HTTP engine.  The
     * first method sends the file by including the file's file path in the  request.  The
     * hosting web application will need to import the necessary classes to access the file.
     * The second method sends the file itself as a byte array.  The parameter name for the
     * 'byte array' method is defined by the getHTTPTransactionFileParameterName function.
     *
     * @param value The parameter name where the transaction file path will be sent
     */
    public void setHTTPTransactionFilePathParameterName(String value)
    {
        this.httpTransactionFilePathParameterName = value;
    }

    /**
     * Gets whether the printer driver will show the HTTP transaction results at the end
     * of the HTTP transaction.  The HTTP transaction results includes the resulting
     * response from the hosting web application.
     *
     * @return boolean   True if the HTTP transaction results will be shown
     */
    public boolean getShowHTTPTransactionResults()
    {
        return this.showHTTPTransactionResults;
    }

    /**
     * Sets whether the printer driver will show the HTTP transaction results at the end
     * of the HTTP transaction.  The HTTP transaction results includes the resulting
     * response from the hosting web application.
     *
     * @param value True if the HTTP transaction results will be shown
     */
    public void setShowHTTPTransactionResults(boolean value)
    {
        this.showHTTPTransactionResults = value;
    }

    /**
     * Gets whether the printer driver will add the Email Engine tab to the user interface.
     *
     * @return boolean   True if the Email Engine tab will appear on the driver's user interface.
     */
    public boolean getUseEmailEngine()
    {
        return this.useEmailEngine;
    }

    /**
     * Sets whether the printer driver will add the Email Engine tab to the user interface.
     *
     * @param value True if the Email Engine tab will appear on the driver's user interface.
     */
    public void setUseEmailEngine(boolean value)
    {
        this.useEmailEngine = value;
    }

    /**
     * Gets whether the printer driver will add the FTP Engine tab to the user interface.
     *
     * @return boolean   True if the FTPEngine tab will appear on the driver's user interface.
     */
    public boolean getUseFTPEngine()
    {
        return this.useFTPEngine;
    }

    /**
     * Sets whether the printer driver will add the FTP Engine tab to the user interface.
     *
     * @param value True if the FTPEngine tab will appear on the driver's user interface.
     */
    public void setUseFTPEngine(boolean value)
    {
        this.useFTPEngine = value;
    }

    /**
     * Gets whether the printer driver will add the HTTP Engine tab to the user interface.
     *
     * @return boolean   True if the HTTPEngine tab will appear on the driver's user interface.
     */
    public boolean getUseHTTPEngine()
    {
        return this.useHTTPEngine;
    }

    /**
     * Sets whether the printer driver will add the HTTP Engine tab to the user interface.
     *
     * @param value True if the HTTPEngine tab will appear on the driver's user interface.
     */
    public void setUseHTTPEngine(boolean value)
    {
        this.useHTTPEngine = value;
    }

    /**
     * Gets the debug mode of the printer driver engine.  If in debug mode, the engine (and its
     * protected engines) will generate logger messages.
     *
     * @return boolean True if in debug mode.
     */
    public boolean getDebugMode()
    {
        return this.debugMode;
    }

    /**
     * Sets the debug mode of the printer driver engine.  If in debug mode, the engine (and its
     * protected engines) will generate logger messages.
     *
     * @param value True if in debug mode.
     */
    public void setDebugMode(boolean value)
    {
        this.debugMode = value;
    }

    /**
     * Gets whether the printer driver will add the Database Import Engine tab to the user interface.
     *
     * @return boolean   True if the Database Import Engine tab will appear on the driver's user interface.
     */
    public boolean getUseDatabaseImportEngine()
    {
        return this.useDatabaseImportEngine;
    }

    /**
     * Sets whether the printer driver will add the Database Import Engine tab to the user interface.
     *
     * @param value True if the Database Import Engine tab will appear on the driver's user interface.
     */
    public void setUseDatabaseImportEngine(boolean value)
    {
        this.useDatabaseImportEngine = value;
    }

    /**
     * Gets whether the printer driver will add the SOAP Engine tab to the user interface.
     *
     * @return boolean   True if the SOAP Engine tab will appear on the driver's user interface.
     */
    public boolean getUseSOAPEngine()
    {
        return this.useSOAPEngine;
    }

    /**
     * Sets whether the printer driver will add the SOAP Engine tab to the user interface.
     *
     * @param value True if the SOAP Engine tab will appear on the driver's user interface.
     */
    public void setUseSOAPEngine(boolean value)
    {
        this.useSOAPEngine = value;
    }

    /**
     * Sets the name of the SOAP engine<br>
     * <br>
     * Note: If null is set to this class, the SOAP Engine tab
     * will not appear on the host GUI.<br><br>
     *
     * @param value Name of the new SOAP engine
     */
    public void setSOAPEngineName(String value)
    {
        this.soapEngineName = value;
    }

    /**
     * Returns the name of the SOAP engine.
     * Note: If null is set to this class, the SOAP Engine tab
     * will not appear on the host GUI.<br><br>
     *
     */
    public String getSOAPEngineName()
    {
        return this.soapEngineName;
    }

    /**
     * Sets the class used to interface between the Java code
     * and the native code linked by the printer driver proxy.
     * This class should implement the PrinterDriverEngineInterface.
     *
     * @param value Name of the interface class
     */
    public void setInterfaceClass(String value)
    {
        // Only the class name is stored. Nothing here loads or checks it, so a misspelled name is
        // not caught when it is set.
        this.interfaceClass = value;
    }

    /**
     * Returns the name of the class used to interface between the Java code
     * and the native code linked by the printer driver proxy.
     * This class should implement the PrinterDriverEngineInterface.
     * <br>
     * If this value is null, no interface class is used.
     * <br><br>
     *
     */
    public String getInterfaceClass()
    {
        return this.interfaceClass;
    }

    /**
     * Sets the name of the native library interface used to interact with the native code linked
     * by the printer driver proxy.
     * <br>
     * If this value is null, no interface library is used.
     * <br><br>
     *
     */
    public void setNativeLibraryInterface(String value)
    {
        nativeLibraryInterface = value;
    }

    /**
     * Gets the name of the native library interface used to interact with the native code linked
     * by the printer driver proxy.
     * <br>
     * If this value is null, no interface library is used.
     * <br><br>
     *
     */
    public String getNativeLibraryInterface()
    {
        return this.nativeLibraryInterface;
    }

    /**
     * Sets whether the printer driver will make the Email Engine tab visible in the GUI.
     *
     * @param value True if the Email Engine tab visible in the GUI
     */
    public void setEmailEngineTabVisible(boolean value)
    {
        this.emailEngineTabVisible = value;
    }

    /**
     * Gets whether the printer driver will make the Email Engine tab visible in the GUI.
     *
     * @return boolean True if the Email Engine tab visible in the GUI
     */
    public boolean getEmailEngineTabVisible()
    {
        return this.emailEngineTabVisible;
    }

    /**
     * Sets whether the printer driver will make the FTP Engine tab visible in the GUI.
     *
     * @param value True if the FTP Engine tab visible in the GUI
     */
    public void setFTPEngineTabVisible(boolean value)
    {
        this.ftpEngineTabVisible = value;
    }

    /**
     * Gets whether the printer driver will make the FTP Engine tab visible in the GUI.
     *
     * @return boolean True if the FTP Engine tab visible in the GUI
     */
    public boolean getFTPEngineTabVisible()
    {
        return this.ftpEngineTabVisible;
    }

    /**
     * Sets whether the printer driver will make the HTTP Engine tab visible in the GUI.
     *
     * @param value True if the HTTP Engine tab visible in the GUI
     */
    public void setHTTPEngineTabVisible(boolean value)
    {
        this.httpEngineTabVisible = value;
    }

    /**
     * Gets whether the printer driver will make the HTTP Engine tab visible in the GUI.
     *
     * @return boolean True if the HTTP Engine tab visible in the GUI
     */
    public boolean getHTTPEngineTabVisible()
    {
        return this.httpEngineTabVisible;
    }

    /**
     * Sets whether the printer driver will make the Database Import Engine tab visible in the GUI.
     *
     * @param value True if the Database Import Engine tab visible in the GUI
     */
    public void setDatabaseImportEngineTabVisible(boolean value)
    {
        this.databaseImportEngineTabVisible = value;
    }

    /**
     * Gets whether the printer driver will make the Database Import Engine tab visible in the GUI.
     *
     * @return boolean True if the Database Import Engine tab visible in the GUI
     */
    public boolean getDatabaseImportEngineTabVisible()
    {
        return this.databaseImportEngineTabVisible;
    }

    /**
     * Sets whether the printer driver will make the SOAP Engine tab visible in the GUI.
     *
     * @param value True if the SOAP Engine tab visible in the GUI
     */
    public void setSOAPEngineTabVisible(boolean value)
    {
        this.soapEngineTabVisible = value;
    }

    /**
     * Gets whether the printer driver will make the SOAP Engine tab visible in the GUI.
     *
     * @return boolean True if the SOAP Engine tab visible in the GUI
     */
    public boolean getSOAPEngineTabVisible()
    {
        return this.soapEngineTabVisible;
    }

    /**
     * Sets whether the printer driver will make the Image Directory Import Engine tab visible in the GUI.
     *
     * @param value True if the Image Directory Import Engine tab visible in the GUI
     */
    public void setImageDirectoryImportEngineTabVisible(boolean value)
    {
        this.imageDirectoryImportEngineTabVisible = value;
    }

    /**
     * Gets whether the printer driver will make the Image Directory Import Engine tab visible in the GUI.
     *
     * @return boolean True if the Image Directory Import Engine visible in the GUI
     */
    public boolean getImageDirectoryImportEngineTabVisible()
    {
        return this.imageDirectoryImportEngineTabVisible;
    }

    /**
     * Sets whether the printer driver will make the Remote Storage Engine tab visible in the GUI.
     *
     * @param value True if the Remote Storage Engine tab visible in the GUI
     */
    public void setRemoteStorageEngineTabVisible(boolean value)
    {
        this.remoteStorageEngineTabVisible = value;
    }

    /**
     * Gets whether the printer driver will make the Remote Storage tab visible in the GUI.
     *
     * @return boolean True if the Remote Storage Engine visible in the GUI
     */
    public boolean getRemoteStorageEngineTabVisible()
    {
        return this.remoteStorageEngineTabVisible;
    }

    /**
     * Sets whether the printer driver will make the Engine Selection tab visible in the GUI.
     *
     * @param value True if the Engine Selection tab visible in the GUI
     */
    public void setEngineSelectionTabVisible(boolean value)
    {
        this.engineSelectionTabVisible = value;
    }

    /**
     * Gets whether the printer driver will make the Engine Selection tab visible in the GUI.
     *
     * @return boolean True if the Engine Selection tab visible in the GUI
     */
    public boolean getEngineSelectionTabVisible()
    {
        return this.engineSelectionTabVisible;
    }

    /**
     * Sets whether the printer driver will show the system tray progress icon
     *
     * @param value True if the system tray progress icon will be displayed
     */
    public void setShowSystemTrayProgressIcon(boolean value)
    {
        this.showSystemTrayProgressIcon = value;
    }

    /**
     * Gets whether the printer driver will show the system tray progress icon
     *
     * @return boolean True if the system tray progress icon will be displayed
     */
    public boolean getShowSystemTrayProgressIcon()
    {
        return this.showSystemTrayProgressIcon;
    }

    /**
     * Sets whether the printer driver will show the progress dialog
     *
     * @param value True if the progress dialog will be displayed
     */
    public void setShowProgressDialog(boolean value)
    {
        this.showProgressDialog = value;
    }

    /**
     * Gets whether the printer driver will show the progress dialog
     *
     * @return boolean True if the progress dialog will be displayed
     */
    public boolean getShowProgressDialog()
    {
        return this.showProgressDialog;
    }

    /**
     * Sets the friendly name of the printer driver. If this value is set to a different
     * value, the friendly name will appear in dialogs/windows rather than the default name.
     * <p>
     * If this value is null, the default will be used.
     *
     * @param value  The printer driver friendly name.
     */
    public void setFriendlyName(String value)
    {
        this.friendlyName = value;
    }

    /**
     * Gets the friendly name of the printer driver. If this value is set to a different
     * value, the friendly name will appear in dialogs/windows rather than the default name.
     * <p>
     * If this value is null, the default will be used.
     *
     * @return String  The printer driver friendly name.
     */
    public String getFriendlyName()
    {
        return this.friendlyName;
    }

    /**
     * Returns the name of the remote storage engine.
     * Note: If null is set to this class, the Remote Storage tab
     * will not appear on the host GUI.<br><br>
     *
     */
    public String getRemoteStorageEngineName()
    {
        return this.remoteStorageEngineName;
    }


    /**
     * Sets the name of the remote storage engine<br>
     * <br>
     * Note: If null is set to this class, the Remote Storage tab
     * will not appear on the host GUI.<br><br>
     *
     * @param value Name of the new remote storage engine
     */
    public void setRemoteStorageEngineName(String value)
    {
        this.remoteStorageEngineName = value;
    }

    /**
     * Gets whether the printer driver engine will use the remote storage engine.
     *
     * @return boolean (true to use the remote storage engine)
     */
    public boolean getUseRemoteStorageEngine()
    {
        return useRemoteStorageEngine;
    }

    /**
     * Sets whether the printer driver engine will use the remote storage engine.
     *
     * @param value boolean (true to use the remote storage engine)
     */
    public void setUseRemoteStorageEngine(boolean value)
    {
        // Unlike the other use flags, this one governs whether the engine is used at all, not
        // whether its tab is added.
        this.useRemoteStorageEngine = value;
    }

    /**
     * Gets whether the driver engine is to output a status file.  This status file can be used for checking if
     * the driver, when using the Distributed Driver Host, has submitted the print job to a remote host.  This
     * file will be null until the job is sent or failed.
     *
     * @return boolean
     */
    public boolean getOutputStatusFile()
    {
        return outputStatusFile;
    }

    /**
     * Sets whether the driver engine is to output a status file.  This status file can be used for checking if
     * the driver, when using the Distributed Driver Host, has submitted the print job to a remote host.  This
     * file will be null until the job is sent or failed.
     *
     * @param value boolean
     */
    public void setOutputStatusFile(boolean value)
    {
        // Only the flag is stored. Where the file goes comes from statusFilePath, which is set
        // separately.
        this.outputStatusFile = value;
    }

    /**
     * Gets the path to the status file.
     * <p>
     * If this value is null, the driver will output the file to the default temp directory, as obtained from
     * System.getProperty("java.io.tmpdir").
     *
     * @return String
     */
    public String getStatusFilePath()
    {
        return statusFilePath;
    }

    /**
     * Sets the path to the status file.
     * <p>
     * If this value is null, the driver will output the file to the default temp directory, as obtained from
     * System.getProperty("java.io.tmpdir").
     *
     * @param value String
     */
    public void setStatusFilePath(String value)
    {
        this.statusFilePath = value;
    }

}
