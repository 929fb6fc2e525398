/*
 * Copies or moves a list of input files, with optional companion text files, into a configured
 * output directory, optionally giving them numbered names and encrypting them. The settings live
 * in a DirectoryImportEngineInitializer reached through getProperties(), and the accessors only
 * forward to it. importFiles works in a fixed order under the instance lock: validate arguments,
 * call each listener's beforeImportFiles, allow a GUI veto, scan the output directory for the
 * highest existing number, copy or move each file, encrypt the outputs when asked, and finally
 * hand the result array through each listener's afterImportFiles. main drives one import from the
 * command line.
 */
package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.VetoException;
import com.brivolor.io.FileUtility;
import com.brivolor.security.EncryptionUtility;
import com.brivolor.security.LicenseEngine;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JOptionPane;

public class DirectoryImportEngine
  extends ImportEngine
{
  public DirectoryImportEngine() {}
  
  public DirectoryImportEngine(String instanceName)
    throws InitializeException
  {
    super(instanceName);
  }
  
  public DirectoryImportEngine(String instanceName, String propertiesXML)
    throws InitializeException
  {
    super(instanceName, propertiesXML);
  }
  
  public DirectoryImportEngine(String instanceName, DistributedEngineInitializer rei)
    throws InitializeException
  {
    super(instanceName, rei);
  }
  
  /**
   * Supplies the settings object that every accessor below casts getProperties() to, so the
   * configuration has the right type whenever this default is used.
   */
  protected EngineInitializer getDefaultEngineInitializer(String instanceName)
    throws InitializeException
  {
    DirectoryImportEngineInitializer nei = new DirectoryImportEngineInitializer(instanceName);
    return nei;
  }
  
  protected void initializeCallback()
    throws InitializeException
  {}
  
  /**
   * Each accessor forwards to the object returned by getProperties(); if that object is not a
   * DirectoryImportEngineInitializer, the cast throws ClassCastException.
   */
  public void setOutputDirectory(String value)
  {
    ((DirectoryImportEngineInitializer)getProperties()).setOutputDirectory(value);
  }
  
  public String getOutputDirectory()
  {
    return ((DirectoryImportEngineInitializer)getProperties()).getOutputDirectory();
  }
  
  public void setEncryptionPassword(String value)
  {
    ((DirectoryImportEngineInitializer)getProperties()).setEncryptionPassword(value);
  }
  
  public String getEncryptionPassword()
  {
    return ((DirectoryImportEngineInitializer)getProperties()).getEncryptionPassword();
  }
  
  public void setAutoRenameFileNamePrefix(String value)
  {
    ((DirectoryImportEngineInitializer)getProperties()).setAutoRenameFileNamePrefix(value);
  }
  
  public String getAutoRenameFileNamePrefix()
  {
    return ((DirectoryImportEngineInitializer)getProperties()).getAutoRenameFileNamePrefix();
  }
  
  public void setAutoRenameFileNameExtension(String value)
  {
    ((DirectoryImportEngineInitializer)getProperties()).setAutoRenameFileNameExtension(value);
  }
  
  public String getAutoRenameFileNameExtension()
  {
    return ((DirectoryImportEngineInitializer)getProperties()).getAutoRenameFileNameExtension();
  }
  
  public void setMoveFiles(boolean value)
  {
    ((DirectoryImportEngineInitializer)getProperties()).setMoveFiles(value);
  }
  
  public boolean getMoveFiles()
  {
    return ((DirectoryImportEngineInitializer)getProperties()).getMoveFiles();
  }
  
  public void setAutoRenameFiles(boolean value)
  {
    ((DirectoryImportEngineInitializer)getProperties()).setAutoRenameFiles(value);
  }
  
  public boolean getAutoRenameFiles()
  {
    return ((DirectoryImportEngineInitializer)getProperties()).getAutoRenameFiles();
  }
  
  public void setAutoNumberFiles(boolean value)
  {
    ((DirectoryImportEngineInitializer)getProperties()).setAutoNumberFiles(value);
  }
  
  public boolean getAutoNumberFiles()
  {
    return ((DirectoryImportEngineInitializer)getProperties()).getAutoNumberFiles();
  }
  
  public void setAbortOnError(boolean value)
  {
    ((DirectoryImportEngineInitializer)getProperties()).setAbortOnError(value);
  }
  
  public boolean getAbortOnError()
  {
    return ((DirectoryImportEngineInitializer)getProperties()).getAbortOnError();
  }
  
  public void setEncryptFiles(boolean value)
  {
    ((DirectoryImportEngineInitializer)getProperties()).setEncryptFiles(value);
  }
  
  public boolean getEncryptFiles()
  {
    return ((DirectoryImportEngineInitializer)getProperties()).getEncryptFiles();
  }
  
  public void setProcessFilesSeparately(boolean value)
  {
    ((DirectoryImportEngineInitializer)getProperties()).setProcessFilesSeparately(value);
  }
  
  public boolean getProcessFilesSeparately()
  {
    return ((DirectoryImportEngineInitializer)getProperties()).getProcessFilesSeparately();
  }
  
  public String[] importFiles(String[] fileNames)
    throws DataResourceException
  {
    return importFiles(fileNames, null);
  }
  
  /**
   * Returns one entry per input: the final output path, that path with ".esenc" appended when
   * encrypted, or null where a copy failed and abortOnError is off. When textFiles is non-null it
   * is read at the same index as fileNames, so it needs at least as many entries; a shorter array
   * fails that entry like any other copy error.
   */
  public String[] importFiles(String[] fileNames, String[] textFiles)
    throws DataResourceException
  {
    // Holding the instance lock keeps two imports on the same engine from scanning for the highest
    // number at the same time and choosing the same names.
    synchronized (this)
    {
      if ((fileNames == null) || (fileNames.length <= 0)) {
        throw new DataResourceException("At least one filename must be supplied to import.");
      }
      String outputDir = getOutputDirectory();
      if (outputDir == null) {
        throw new DataResourceException("A valid output directory must be set to import the supplied files.");
      }
      ImportListener[] listeners = getImportListeners();
      int i;
      if (listeners != null) {
        for (i = 0; i < listeners.length; i++) {
          if (listeners[i] != null) {
            listeners[i].beforeImportFiles(this, fileNames, textFiles);
          }
        }
      }
      String[] result = null;
      try
      {
        try
        {
          checkForGUIDisplay();
        }
        catch (VetoException ve)
        {
          // Returning here still runs the finally block, so listeners get afterImportFiles with a
          // null array. Their results are discarded and the caller receives null, because the
          // return value is fixed before finally runs.
          return null;
        }
        
        File[] oldFiles = null;
        // A missing output directory is not an error: oldFiles stays null and numbering starts at
        // 1. Any other listing failure aborts before anything is copied, and listeners still see a
        // null result.
        try
        {
          oldFiles = FileUtility.getFiles(outputDir);
        }
        catch (FileNotFoundException fnfe) {}catch (IOException t)
        {
          throw new DataResourceException(t.getMessage(), t);
        }
        String prefix = getAutoRenameFileNamePrefix();
        String extension = getAutoRenameFileNameExtension();
        // These fallbacks apply only when the getters return null; the initializer itself defaults
        // the extension to "tif".
        if (extension == null) {
          extension = "dat";
        }
        if (prefix == null) {
          prefix = "imported";
        }
        // count ends as the highest number found in names made of the prefix, one separator
        // character, digits and an extension, with the prefix matched case-insensitively. Example
        // with prefix "imported": "imported_7.tif" gives substring(9, 10) = "7", "Imported_12.dat"
        // gives 12, and "imported_x.tif" fails to parse and is skipped. count becomes 12, so the
        // first new file is imported_13 with the chosen extension.
        int count = 0;
        String pl;
        if (oldFiles != null)
        {
          pl = prefix.toLowerCase();
          for (i = 0; i < oldFiles.length; i++) {
            if ((oldFiles[i] != null) && (!oldFiles[i].isDirectory()))
            {
              String oldFileName = oldFiles[i].getName();
              if ((oldFileName.toLowerCase().startsWith(pl)) && (oldFileName.length() > prefix.length() + 1))
              {
                int idx = oldFileName.lastIndexOf(".");
                // A dot at or before the end of the prefix would put the end index below the
                // start; a dot right after the separator yields an empty string, which fails
                // parsing and is skipped.
                if (idx > prefix.length())
                {
                  String numberString = oldFileName.substring(prefix.length() + 1, idx);
                  try
                  {
                    int numberValue = Integer.parseInt(numberString);
                    if (numberValue > count) {
                      count = numberValue;
                    }
                  }
                  catch (NumberFormatException nfe) {}
                }
              }
            }
          }
        }
        // The scan runs even when auto-renaming is off; count then only advances without naming
        // anything.
        count++;
        
        boolean moveFiles = getMoveFiles();
        boolean abortOnError = getAbortOnError();
        boolean autoRenameFiles = getAutoRenameFiles();
        
        String outputFile = null;
        String fn = null;
        result = new String[fileNames.length];
        for (i = 0; i < fileNames.length; i++)
        {
          if (autoRenameFiles)
          {
            // count advances once per entry, including null entries, so a skipped input still uses
            // up a number.
            outputFile = 
              outputDir + File.separator + prefix + "_" + String.valueOf(count) + "." + extension;
          }
          else
          {
            fn = FileUtility.getFileName(fileNames[i]);
            outputFile = outputDir + File.separator + fn;
          }
          count++;
          
          // The target path is recorded even if the entry is null; a failed copy clears it below.
          result[i] = outputFile;
          try
          {
            if (fileNames[i] != null) {
              // Moving removes the source, while copying reads the whole file into memory before
              // writing it. The companion text file goes beside the output with ".txt" appended,
              // for example imported_13.tif.txt.
              if (moveFiles)
              {
                FileUtility.move(fileNames[i], outputFile);
                if (textFiles != null) {
                  FileUtility.move(textFiles[i], outputFile + ".txt");
                }
              }
              else
              {
                byte[] fileBytes = FileUtility.read(fileNames[i]);
                FileUtility.write(outputFile, fileBytes);
                if (textFiles != null)
                {
                  fileBytes = FileUtility.read(textFiles[i]);
                  FileUtility.write(outputFile + ".txt", fileBytes);
                }
              }
            }
          }
          catch (Throwable t)
          {
            // With abortOnError set, the first failing entry ends the whole import; files already
            // written stay in place and the encryption step is not reached.
            if (abortOnError) {
              throw new DataResourceException(t.getMessage(), t);
            }
            result[i] = null;
            t.printStackTrace();
          }
        }
        String pwd = null;
        
        boolean preEncrypt = false;
        preEncrypt = getEncryptFiles();
        if (preEncrypt)
        {
          String enteredPassword = getEncryptionPassword();
          // key used to decrypt the stored encryption password
          StringBuilder passwordBuilder = new StringBuilder();
          passwordBuilder.append("IMPORT_KEY_PLACEHOLDER");
          // The stored password is expected in encrypted form; if decrypting it fails, the error
          // is logged and the user is prompted instead.
          if ((enteredPassword != null) && (enteredPassword.length() > 0)) {
            try
            {
              pwd = EncryptionUtility.decryptString(enteredPassword, passwordBuilder.toString());
            }
            catch (DataResourceException dre)
            {
              Engine.log(dre);
            }
          }
          if (pwd == null) {
            try
            {
              // A veto at the prompt leaves pwd null, which skips encryption and leaves the plain
              // copies as they are.
              pwd = promptForEncryptionPassword();
            }
            catch (VetoException ve) {}
          }
        }
        // Each output is encrypted to name + ".esenc", then the plain file is deleted and the
        // result entry is renamed. Entries of null or failed inputs are skipped; any other I/O
        // error here aborts, whatever abortOnError says.
        if ((pwd != null) && (result != null)) {
          for (i = 0; i < result.length; i++) {
            if ((result[i] == null) || (fileNames[i] == null)) {
              continue;
            }
            try
            {
              FileInputStream input = new FileInputStream(result[i]);
              try
              {
                FileOutputStream output = new FileOutputStream(result[i] + ".esenc");
                try
                {
                  BufferedInputStream buffered = new BufferedInputStream(input);
                  // Closing the buffered stream also closes input, so the close in the finally
                  // block matters only when encryption throws first.
                  EncryptionUtility.encryptDataToStreamWithESFormat(buffered, output, pwd, false, null);
                  buffered.close();
                }
                finally
                {
                  try
                  {
                    output.close();
                  }
                  catch (IOException e) {}
                }
              }
              finally
              {
                try
                {
                  input.close();
                }
                catch (IOException e) {}
              }
              // The plain copy is deleted only after both streams close, so a failed encryption
              // leaves the unencrypted output in place along with any partial .esenc file.
              FileUtility.delete(result[i]);
              
              result[i] = result[i] + ".esenc";
            }
            catch (FileNotFoundException t)
            {
              throw new DataResourceException(t.getMessage(), t);
            }
            catch (IOException t)
            {
              throw new DataResourceException(t.getMessage(), t);
            }
          }
        }
      }
      finally
      {
        // Each listener receives the previous listener's array, and the caller gets the last
        // listener's array. On an exception the array may be partly filled or null.
        if (listeners != null) {
          for (i = 0; i < listeners.length; i++) {
            if (listeners[i] != null) {
              result = listeners[i].afterImportFiles(this, fileNames, textFiles, result);
            }
          }
        }
      }
      return result;
    }
  }
  
  public static String promptForEncryptionPassword()
    throws VetoException, DataResourceException
  {
    return EncryptionUtility.promptForEncryptionPassword();
  }
  
  public static String getVersion()
  {
    return "1.0.4";
  }
  
  /**
   * Command-line entry: args[0] names the engine instance and each further argument is a file to
   * import; with fewer than two arguments it does nothing. Any failure is shown in a dialog, where
   * message type 0 is JOptionPane.ERROR_MESSAGE.
   */
  public static void main(String[] args)
  {
    try
    {
      if ((args == null) || (args.length <= 1)) {
        return;
      }
      LicenseEngine.mp = "die";
      DirectoryImportEngine ie = new DirectoryImportEngine(args[0]);
      String[] files = new String[args.length - 1];
      for (int i = 0; i < files.length; i++) {
        files[i] = args[(i + 1)];
      }
      ie.importFiles(files);
    }
    catch (Throwable t)
    {
      JOptionPane.showMessageDialog(null, t.getMessage(), "Error", 0);
    }
  }
}
