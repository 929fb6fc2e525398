/*
 * Installs the ES File Sync application on Mac OS X from resources bundled with the program. It
 * finds the Applications folder through Apple file APIs loaded by reflection, writes two plain
 * files into the install folder, and copies two bundled archives to /private/tmp. It then unzips
 * both archives into the install folder, deletes the copies and runs a recursive chmod while a
 * console panel shows the output. The chmod helper method runs a console program and types a
 * password entered in a dialog into the program's standard input when the program asks for one.
 */
package com.brivolor.installer.storage;

import com.brivolor.engine.Engine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.io.CompressionUtility;
import com.brivolor.io.ConsoleProcessExecutor;
import com.brivolor.io.ConsoleProcessPanel;
import com.brivolor.io.FileUtility;
import com.brivolor.io.ResourceReader;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;

/**
 *  A command-line java program that is executed to run the ES File Sync installer on Mac OS X.
 */

public final class MacOSXFileSyncInstaller
{

  /**
   *  The method is invoked to execute the setup program.
   */

  public static void main(String[] args)
  {
    // Any Throwable that reaches the outer handler is logged and shown in an error dialog, and the
    // program exits with status 1; a normal run exits with status 0.
    try {
      String customInstallDir = null;
      String customApp = null;

      ResourceReader zip = null;
      // A first command-line argument replaces only the resource path of the application archive;
      // the manual, homepage and license always come from fixed paths.
      if(args != null && args.length > 0) zip = new ResourceReader(args[0]);
      else zip = new ResourceReader("/native/macosx/filesync/es_file_sync.zip");

      ResourceReader userMan = new ResourceReader("/native/macosx/filesync/user_manual.zip");
      ResourceReader f1 = new ResourceReader("/native/macosx/filesync/brivolor_software_homepage.html");
      ResourceReader f2 = new ResourceReader("/native/macosx/filesync/license.txt");

      String installDir = null;
      final String apptitle = "ES File Sync Installer";

      GUIEngine.showMessageDialog("ES File Sync will now install.",apptitle
                                   ,null,300,100,true);

      customApp = "ES File Sync.app";
      installDir = getApplicationFolderPath();
      // A null path means neither Apple API could be used, so "/Applications" is assumed. The
      // comparison ignores case, so "/applications" passes without the warning.
      if(installDir == null || installDir.equalsIgnoreCase("/Applications") == false) {
        if(installDir == null) installDir = "/Applications";
        GUIEngine.showMessageDialog("Warning: The application path for the installer requires '/Applications'.  Create a symbolic link to the '" + installDir + "' path to assure the product will work correctly.",apptitle,300,100);
      }
      // For example, "/Applications" becomes "/Applications/ES File Sync", and every file below is
      // written under this folder.
      installDir = installDir + File.separator + "ES File Sync";

      // The temp directory must be set first, because both archive paths below are built from
      // getTempDirectory().
      FileUtility.setTempDirectory("/private/tmp");

      byte[] bytes = null;

      String f1File = installDir + File.separator + "brivolor_software_homepage.html";
      bytes = f1.getBytes();
      FileUtility.write(f1File,bytes);
      bytes = null;

      String f2File = installDir + File.separator + "license.txt";
      bytes = f2.getBytes();
      FileUtility.write(f2File,bytes);
      bytes = null;

      final String[] sudoVersionArgs = new String[1];
      sudoVersionArgs[0] = "-v";
      // Failures of these sudo steps are only logged, so installation carries on.
      try {
        chmod("sudo", sudoVersionArgs);
      }
      catch(Throwable t) {
        Engine.log(t);
      }

      String zipFile = null;

      zipFile = FileUtility.getTempDirectory() + "/es_file_sync.zip";
      bytes = zip.getBytes();
      FileUtility.write(zipFile,bytes);
      bytes = null;

      String userManFile = null;

      userManFile = FileUtility.getTempDirectory() + "/user_manual.zip";
      bytes = userMan.getBytes();
      FileUtility.write(userManFile,bytes);
      bytes = null;

      try {
        // An IOException is wrapped with the archive path in its message and reaches the outer
        // handler, which ends the run with status 1.
        CompressionUtility.unzipFile(zipFile,installDir);        
      }
      catch(IOException ioe) {
        throw new DataResourceException("An error occurred while trying to unzip '" + zipFile + "': " + ioe.getMessage(),ioe);
      }

      try {
        CompressionUtility.unzipFile(userManFile,installDir);
      }
      catch(IOException ioe) {
        throw new DataResourceException("An error occurred while trying to unzip '" + userManFile + "': " + ioe.getMessage(),ioe);
      }
      
      try {
        chmod("sudo", sudoVersionArgs);
      }
      catch(Throwable t) {
        Engine.log(t);
      }
      
      // Deleting the temporary archives is not essential, so failures are logged and not rethrown;
      // File.delete reports failure through its ignored boolean result.
      try {
        File f = new File(zipFile);
        f.delete();
        new File(userManFile).delete();
      }
      catch(Throwable ioe) {
        Engine.log(ioe);        
      }      

      try {
        chmod("sudo", sudoVersionArgs);
      }
      catch(Throwable t) {
        Engine.log(t);
      }
      
      String[] noParams = null;
      byte[] result = null;

      try {
        chmod("sudo", sudoVersionArgs);
      }
      catch(Throwable t) {
        Engine.log(t);
      }

      // This builds the arguments for chmod -v -R -L 755: verbose output, recursive, following
      // symbolic links, with read and execute rights for everyone and write rights for the owner.
      final String[] installShArgs2 = new String[5];
        
      installShArgs2[0] = "-v";
      installShArgs2[1] = "-R";
      installShArgs2[2] = "-L";
      installShArgs2[3] = "755";
      installShArgs2[4] = installDir + File.separator;
      
      try {
        ConsoleProcessExecutor cpe = new ConsoleProcessExecutor("chmod",installShArgs2);
        cpe.setWriteToStandardStream(true);
        ConsoleProcessPanel cp = new ConsoleProcessPanel(cpe);
        cpe.addConsoleProcessListener(cp);
        cpe.start();
        
        // Polling every 100 ms blocks main until the panel reports that chmod ended. Errors here
        // are logged, and the completion dialog is still shown.
        while(cp.isFinished() == false) {
          Thread.sleep(100);  
        }
      }
      catch(Throwable t) {
        Engine.log(t);
      }
      
      GUIEngine.showMessageDialog("Installation is complete!",apptitle
          ,null,300,100,true);
      System.exit(0);
    }
    catch(Throwable t) {
      Engine.log(t);
      GUIEngine.showFriendlyErrorDialog(t,"ES File Sync Installer");
      System.exit(1);
    }
  }

  /**
   *  Runs a console program and answers its password prompt with a password typed by the user.
   *  Does nothing when parameters are supplied.
   *  @param program The path and filename of the program to execute (or executable command name)
   */

  public static void chmod(String program, String[] parameters)
    throws DataResourceException
  {
    try {
      // When parameters is not null, the method returns at once and starts no process, so a
      // console program only runs when parameters is null.
      if(parameters != null) return;
      if(program == null)    throw new DataResourceException("Please supply a valid console program to execute.");

      String password = null;

      ConsoleProcessExecutor cpe = new ConsoleProcessExecutor(program,parameters);
      cpe.setWriteToStandardStream(true);
      ConsoleProcessPanel cp = new ConsoleProcessPanel(cpe);
      cpe.addConsoleProcessListener(cp);
      cpe.start();

      // Each pass reads the panel's captured output. A "no tty present" message ends the method,
      // and a "password:" prompt opens a modal dialog.
      while(true) {
        String text = cp.getText();
        boolean prompted = false;

        if(text != null) {
          if(text.toLowerCase().indexOf("no tty present") >= 0) return;

          if(text.toLowerCase().indexOf("password:") >= 0) {
            JPanel jp = new JPanel();
            jp.setLayout(new BorderLayout());

              JLabel passwordLabel = new JLabel("Password:           ");
              jp.add("West",passwordLabel);

              final JPasswordField passwordField = new JPasswordField();
              passwordField.setColumns(20);
              jp.add("East",passwordField);

            JScrollPane scrollPane = new JScrollPane(jp);

            JOptionPane  optionPane = new JOptionPane();

            String[] answers = new String[1];
            answers[0] = "Ok";
            optionPane.setOptions(answers);
            if(answers.length > 0)
              if(answers[0] != null) optionPane.setInitialValue(answers[0]);
            optionPane.setMessage(scrollPane);

            JDialog dialog = optionPane.createDialog(jp,"Please Authenticate To Continue Install");
            dialog.setModal(true);
            dialog.setVisible(true);

            Object choice = optionPane.getValue();
            dialog.dispose();

            // The password is kept only when the user pressed Ok. Closing the dialog leaves
            // password null, and then nothing is written to the process.
            if(choice != null && choice.equals(answers[0]))
              password = passwordField.getText();

            prompted = true;
          }
        }

        // Keep polling the output until a prompt appears or the process ends
        if(prompted == false) {
          // This waits 10 ms between polls. Once the process has finished, the loop falls through
          // to the finished check below and returns.
          Thread.sleep(10);

          if(cp.isFinished() == false) continue;
        }

        if(password != null) {
          Process process = cp.getProcess();
          if(process != null) {
            OutputStream stdin = process.getOutputStream();
            // Appending the line separator acts like pressing Enter after typing the password at
            // the prompt.
            password += ResourceReader.getLineSeparator();
            stdin.write(password.getBytes());
            stdin.flush();
          }
        }

        if(cp.isFinished() == true) return;

        Thread.sleep(100);
      }
    }
    catch(DataResourceException t) { throw t; }
    catch(Throwable t) {
      throw new DataResourceException(t.getMessage(),t);
    }
  }

  /**
   * Returns the path of the given Mac OS folder type, or null if it cannot be found.
   */

  public static String getFolderPath(int folderKind)
  {
    String path = null;

    // First try com.apple.eio.FileManager.findFolder(int)

    try {
      // The class is loaded by reflection, so this code still runs where the Apple class is
      // absent; any failure is swallowed and the fallback is tried.
      Class clazz = Class.forName("com.apple.eio.FileManager");
      Method m = clazz.getMethod("findFolder",new Class[] { int.class });
      // This API returns a String directly. If it returns null, that null is returned and the
      // fallback is not tried.
      return (String)m.invoke(null,new Object[] { new Integer(folderKind) });
    }
    catch(Throwable t) { }

    // Then fall back to com.apple.mrj.MRJFileUtils.findFolder(OSType)

    try {
      Class clazz = Class.forName("com.apple.mrj.MRJFileUtils");
      Class macOsTypeClazz = Class.forName("com.apple.mrj.MRJOSType");
      Constructor c = macOsTypeClazz.getConstructor(new Class[] { int.class });
      Object macOsType = c.newInstance(new Object[] { new Integer(folderKind) });

      Method m = clazz.getMethod("findFolder",new Class[] { macOsTypeClazz });

      // The fallback returns a File, and getCanonicalPath resolves symbolic links. If either step
      // throws, path stays null.
      File f = (File)m.invoke(null,new Object[] { macOsType });
      path = f.getCanonicalPath();
    }
    catch(Throwable t) { }

    return path;

  }

  /**
   * Returns the path of the Applications folder.
   */
   
  public static String getApplicationFolderPath()
  {
    // Four characters are packed into one int with the first in the high byte: 'a'=0x61, 'p'=0x70,
    // 'p'=0x70, 's'=0x73, which gives 0x61707073, the folder type code "apps".
    int kApplicationFolder = ('a' << 24) | ('p' << 16) | ('p' << 8) | 's';
    return getFolderPath(kApplicationFolder);
  }

}
