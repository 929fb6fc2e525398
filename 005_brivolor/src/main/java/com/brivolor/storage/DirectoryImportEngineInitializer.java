/*
 * Holds the settings of a DirectoryImportEngine as plain fields with defaults, read and written
 * through matching getters and setters that do no checking. The engine reads them afresh on each
 * import, so a change takes effect on the next importFiles call. The encryption password is
 * transient, so Java serialization leaves it out and it comes back as null.
 */
package com.brivolor.storage;

public class DirectoryImportEngineInitializer
  extends ImportEngineInitializer
{
  static final long serialVersionUID = -1353113826089388047L;
  /**
   * The output directory defaults to a Windows path, and the "tif" extension takes precedence over
   * the engine's "dat" fallback, which applies only when the extension is set to null.
   */
  String outputDirectory = "c:\\imported";
  String autoRenameFileNamePrefix = "imported";
  String autoRenameFileNameExtension = "tif";
  boolean autoRenameFiles = true;
  boolean moveFiles = false;
  /**
   * Starting true means that by default the first failing copy stops the whole import.
   */
  boolean abortOnError = true;
  boolean autoNumberFiles = true;
  boolean encryptFiles = false;
  boolean processFilesSeparately = false;
  /**
   * Expected in encrypted form; the engine decrypts it before use and prompts the user when it is
   * absent or cannot be decrypted.
   */
  transient String encryptionPassword = null;
  
  public DirectoryImportEngineInitializer() {}
  
  public DirectoryImportEngineInitializer(String instanceName)
  {
    super(instanceName);
  }
  
  public void setOutputDirectory(String value)
  {
    outputDirectory = value;
  }
  
  public String getOutputDirectory()
  {
    return outputDirectory;
  }
  
  public void setAutoRenameFileNamePrefix(String value)
  {
    autoRenameFileNamePrefix = value;
  }
  
  public String getAutoRenameFileNamePrefix()
  {
    return autoRenameFileNamePrefix;
  }
  
  public void setAutoRenameFileNameExtension(String value)
  {
    autoRenameFileNameExtension = value;
  }
  
  public String getAutoRenameFileNameExtension()
  {
    return autoRenameFileNameExtension;
  }
  
  public void setMoveFiles(boolean value)
  {
    moveFiles = value;
  }
  
  public boolean getMoveFiles()
  {
    return moveFiles;
  }
  
  public void setAutoRenameFiles(boolean value)
  {
    autoRenameFiles = value;
  }
  
  public boolean getAutoRenameFiles()
  {
    return autoRenameFiles;
  }
  
  public void setAbortOnError(boolean value)
  {
    abortOnError = value;
  }
  
  public boolean getAbortOnError()
  {
    return abortOnError;
  }
  
  public void setAutoNumberFiles(boolean value)
  {
    autoNumberFiles = value;
  }
  
  public boolean getAutoNumberFiles()
  {
    return autoNumberFiles;
  }
  
  public void setEncryptFiles(boolean value)
  {
    encryptFiles = value;
  }
  
  public boolean getEncryptFiles()
  {
    return encryptFiles;
  }
  
  public void setProcessFilesSeparately(boolean value)
  {
    processFilesSeparately = value;
  }
  
  public boolean getProcessFilesSeparately()
  {
    return processFilesSeparately;
  }
  
  public void setEncryptionPassword(String value)
  {
    encryptionPassword = value;
  }
  
  public String getEncryptionPassword()
  {
    return encryptionPassword;
  }
}
