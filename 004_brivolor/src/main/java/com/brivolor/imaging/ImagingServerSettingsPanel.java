/*
 * Provides a Swing panel and a standalone entry point for editing the imaging server's connector
 * port and the system administrator login id and password kept in engine XML files. main picks a
 * base directory (the first argument or the working directory) and calls showDialog. showDialog
 * builds the panel, fills it through readFiles, shows it in a modal OK/Cancel dialog and, on OK,
 * writes the values back with replacePort and replaceLoginIdAndPassword. Reading and writing both
 * resolve files against the parent of that directory: ../conf/server.xml for the port and every
 * file in ../engines for the login. The XML is edited as plain text with indexOf and substring, so
 * the exact tag spellings matter.
 */
package com.brivolor.imaging;

import com.brivolor.gui.swing.AccessibleLabel;
import com.brivolor.io.FileUtility;
import com.brivolor.io.xml.XMLUtility;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 *
 * Utility class for configuring the ES Imaging Server Port
 */
public class ImagingServerSettingsPanel extends JPanel
{
    /**
     * These fields are shared by the constructor, readFiles and the getters: readFiles overwrites
     * their defaults, and showDialog reads them back after OK.
     */
    private JTextField port = null;
    private JTextField sys = null;
    private JPasswordField sysPassword = null;

    public ImagingServerSettingsPanel()
    {
        super();
        // With a null layout, every component is placed only by the setBounds calls below, and the
        // preferred size is what gives the panel its size inside the JOptionPane.
        this.setLayout(null);
        this.setPreferredSize(new Dimension(450, 250));
        JLabel portLabel = new JLabel("Port");
        this.add(portLabel);
        portLabel.setBounds(20, 20, 200, 16);
        port = new JTextField();
        this.add(port);
        port.setColumns(5);
        port.setBounds(220, 20, 50, 16);
        // This default stays in place when server.xml has no connector port; readFiles replaces it
        // when one is found.
        port.setText("8080");

        JLabel sysLabel = new JLabel("System Administrator Login Id:");
        this.add(sysLabel);
        sysLabel.setBounds(20, 50, 200, 16);
        sys = new JTextField();
        this.add(sys);
        sys.setBounds(220, 50, 200, 16);
        // This default stays in place unless some engine file holds a systemAdminLoginId element.
        sys.setText("imagingadmin");

        JLabel sysPasswordLabel = new JLabel("System Administrator Password:");
        this.add(sysPasswordLabel);
        sysPasswordLabel.setBounds(20, 80, 200, 16);
        sysPassword = new JPasswordField();
        this.add(sysPassword);
        sysPassword.setBounds(220, 80, 200, 16);
    }

    public int getPort()
    {
        // Empty text falls back to 8080; a non-numeric entry such as "abc" makes new Integer throw
        // NumberFormatException, which propagates out of showDialog to the error dialog in main.
        int result = 8080;

        String portString = this.port.getText();
        if (portString != null && portString.length() > 0)
        {
            result = new Integer(portString).intValue();
        }

        return result;
    }

    public String getSystemAdministratorLoginId()
    {
        String result = this.sys.getText();
        return result;
    }

    public String getSystemAdministratorPassword()
    {
        // getPassword yields a char array, which is turned into a String here so it can be spliced
        // into the engine files.
        String result = new String(this.sysPassword.getPassword());
        return result;
    }

    public static void main(String[] args)
    {
        try
        {
            String directory = null;

            // The directory given here is the one whose parent must hold the conf and engines
            // folders.
            if (args != null && args.length > 0)
            {
                directory = args[0];
            }

            if (directory == null)
            {
                directory = findDirectory();
            }

            showDialog(directory);
        }
        catch (Throwable t)
        {
            // Any Throwable from reading, showing or writing is printed to standard error and also
            // shown to the user as the full cause chain.
            t.printStackTrace();

            String msg = ImagingServerSettingsPanel
                    .getStringFromThrowable(t);

            AccessibleLabel ip = new AccessibleLabel(msg);
            ip.setPreferredSize(new Dimension(500, 400));
            
            JScrollPane jsp = new JScrollPane(ip);

            JOptionPane jpz = new JOptionPane(jsp);
            jpz.setMessageType(JOptionPane.ERROR_MESSAGE);
            jpz.setOptionType(JOptionPane.DEFAULT_OPTION);

            JDialog jd = jpz.createDialog(null, "ES Imaging Server Settings Error");

            // The error dialog is modal, so main does not return until the user dismisses it.
            jd.setModal(true);
            jd.setVisible(true);
            jd.dispose();
        }
    }

    /**
     * Builds a report for t and then each cause in turn. Each level gets the exception class, a
     * 1-based LEVEL number, the message when it is not null, and one tab-indented "at" line per
     * stack frame, joined by the platform line separator. For example, a RuntimeException caused
     * by an IOException yields LEVEL #: 1 for the RuntimeException, then LEVEL #: 2 for the
     * IOException. Returns null for null input and trims the final text.
     */
    public static String getStringFromThrowable(Throwable t)
    {
       StringBuffer objResult = null;
       Throwable objCurException = null;

       //If the throwable is not set, then return null
       if(t == null)
       {
           return(null);
       }

       //Get the exception stack trace, including all causes
       objResult = new StringBuffer();
       objCurException = t;

       StackTraceElement objCurStackTraceElement = null;
       String stackMsg = null;
       String msg = null;
       int count = 0;
       int intCurExceptionStackTraceElementDocumentIndex;

       while(objCurException != null)
       {
          int intNumCurExceptionStackTraceElements = 0;
          StackTraceElement[] arrCurExceptionStackTraceElements = null;

          // A null stack trace counts as zero frames, so the level header is still written.
          arrCurExceptionStackTraceElements = objCurException.getStackTrace();
          if(arrCurExceptionStackTraceElements != null)
          {
            intNumCurExceptionStackTraceElements = arrCurExceptionStackTraceElements.length;
          }
          else
          {
            intNumCurExceptionStackTraceElements = 0;
          }

          objResult.append("EXCEPTION TYPE: ");
          objResult.append(objCurException.getClass().getName());

          String ls = System.getProperty("line.separator");
          objResult.append(ls);
          objResult.append("LEVEL #: ");
          objResult.append(count + 1);
          objResult.append(ls);

          msg = objCurException.getMessage();
          if (msg != null)
          {
              objResult.append("MESSAGE: ");
              objResult.append(msg);
              objResult.append(ls);
          }

          objResult.append("STACK TRACE: ");
          objResult.append(ls);

          for(intCurExceptionStackTraceElementDocumentIndex = 0; intCurExceptionStackTraceElementDocumentIndex < intNumCurExceptionStackTraceElements; intCurExceptionStackTraceElementDocumentIndex++)
          {
             objCurStackTraceElement = arrCurExceptionStackTraceElements[intCurExceptionStackTraceElementDocumentIndex];

             objResult.append("\tat ");

             stackMsg = objCurStackTraceElement.toString();
             objResult.append(stackMsg);
             objResult.append(ls);
          }

          // The loop ends at the first exception whose getCause is null.
          objCurException = objCurException.getCause();

          count += 1;
       }

       //Return the stack trace
       return(objResult.toString().trim());
    }

    /**
     * Used only when no command-line argument was given.
     */
    private static String findDirectory() throws IOException
    {
        String workingDir = FileUtility.getWorkingDirectory();

        return workingDir;
    }

    /**
     * The path is relative to the given directory. Only the first "<Connector port=\""
     * in the file is rewritten, and the platform default charset is used for both decoding and
     * encoding.
     */
    private static void replacePort(String directory, int port)
        throws IOException
    {
        //Use server.xml to write the port
        String fn = new File(directory, "..").getPath() + File.separator + "conf" + File.separator + 
                "server.xml";

        // For example, directory /opt/img/bin gives /opt/img/bin/../conf/server.xml. A file that
        // reads as null or empty throws IOException, and a file without the connector text is left
        // unchanged.
        byte[] bytes = FileUtility.read(fn);
        if (bytes != null && bytes.length > 0)
        {
            String s = new String(bytes);
            int idx = s.indexOf("<Connector port=\"");
            int end = -1;
            String portString = "";

            if (idx > 0)
            {
                // 17 is the length of <Connector port=" so start is the first character of the
                // value; for <Connector port="8080" ... the loop stops with end on the quote after
                // 8080.
                int start = idx + 17;

                for (int i = start; i < bytes.length; i++)
                {
                    if (s.charAt(i) == '"')
                    {
                        end = i;
                        break;
                    }
                    portString += s.charAt(i);
                }

                // front keeps everything through the opening quote and back starts at the closing
                // quote, so only the value changes: port 9090 turns port="8080" into port="9090".
                // With no closing quote, end stays -1 and nothing is written.
                if (end > idx)
                {
                    String front = s.substring(0, start);
                    String back = s.substring(end);
                    String full = front + String.valueOf(port) + back;
                    bytes = full.getBytes();
                    FileUtility.write(fn, bytes);
                }
            }
        }
        else
        {
            throw new IOException("There is no file '" + fn + "' to " +
                    "write the port to.");
        }
    }

    private static void replaceLoginIdAndPassword(String directory, 
            String loginId, String password) throws IOException
    {
        //Write the login id and password information
        //into the brivolor engine configuration xml files
        String path = new File(directory, "..").getPath() + File.separator + "engines";

        // Every readable regular file in ../engines is considered, and files lacking either tag
        // pair are skipped; a directory that yields no files throws IOException.
        File[] files = FileUtility.getFiles(path);
        if (files != null && files.length > 0)
        {
            for(int j = 0; j < files.length; j++)
            {
                if (files[j].isFile() && files[j].canRead())
                {
                    String fn = files[j].getCanonicalPath();
                    byte[] bytes = FileUtility.read(fn);
                    if (bytes != null && bytes.length > 0)
                    {
                        String s = new String(bytes);

                        //Note: System administrator login id and password are surrounded by the
                        //following tags in the XML configuration file.
                        //<systemAdminLoginId></systemAdminLoginId>
                        //<systemAdminPassword></systemAdminPassword>
                        //
                        int idx = s.indexOf("<systemAdminLoginId>");
                        int idx2 = s.indexOf("</systemAdminLoginId>");
                        int idxa = s.indexOf("<systemAdminPassword>");
                        int idx2a = s.indexOf("</systemAdminPassword>");

                        // Both opening tags must be found after position 0, each with its closing
                        // tag after it. 20 and 21 are the lengths of <systemAdminLoginId> and
                        // <systemAdminPassword>, so start and start2 point just past the opening
                        // tags.
                        if (idx > 0 && idx2 > idx &&
                            idxa > 0 && idx2a > idxa)
                        {
                            int start = idx + 20;
                            int end = idx2;
                            int start2 = idxa + 21;
                            int end2 = idx2a;

                            // The file is rebuilt from the text up to the login value, the new
                            // login id, the text from the login closing tag to the password value,
                            // the encoded password, and the rest from the password closing tag on.
                            // substring(end, start2) needs the login element to come before the
                            // password element.
                            String ss = s.substring(0, start);
                            ss += loginId;
                            ss += s.substring(end, start2);
                            // Only the password goes through XMLUtility.encodeString; the login id
                            // is inserted exactly as typed.
                            ss += XMLUtility.encodeString(password);
                            ss += s.substring(end2);

                            bytes = ss.getBytes();
                            FileUtility.write(fn, bytes);
                        }
                    }
                }
            }
        }
        else
        {
            throw new IOException("There are no files in directory '" + path + "' to " +
                    "write the system administrator login information to.");
        }
    }

    /**
     * Fills the fields from the same files the replace methods write. Throws IOException when
     * server.xml reads as null or empty, or when the engines directory yields no files; in the
     * second case the port field has already been updated.
     */
    public void readFiles(String directory) throws IOException
    {
        //First read the port .xml file
        String fn = new File(directory, "..").getPath() + File.separator + "conf" + File.separator +
                "server.xml";

        byte[] bytes = FileUtility.read(fn);
        if (bytes != null && bytes.length > 0)
        {
            String s = new String(bytes);
            int idx = s.indexOf("<Connector port=\"");
            String portString = "";

            if (idx > 0)
            {
                //Move past the <Connector port="
                //Note: The value for port is found after the '<Connector port="' tag.
                int start = idx + 17;
                // Collects characters up to the first double quote after the 17-character prefix.
                // The value is kept as text and only parsed when getPort is called.
                for (int i = start; i < bytes.length; i++)
                {
                    if (s.charAt(i) != '"')
                    {
                        portString += s.charAt(i);
                    }
                    else
                    {
                        //This marks the end of the value for port.
                        //exit.
                        break;
                    }
                }

                this.port.setText(portString);
            }

            //Read the brivolor engine configuration xml files
            //to read the login id and password information
            String path = new File(directory, "..").getPath() + File.separator + "engines";

            File[] files = FileUtility.getFiles(path);
            if (files != null && files.length > 0)
            {
                for (int j = 0; j < files.length; j++)
                {
                    // Each file carrying the tags overwrites the fields, so with several engine
                    // files the last matching one in getFiles order supplies the values shown.
                    if (files[j].isFile() && files[j].canRead())
                    {
                        fn = files[j].getCanonicalPath();
                        bytes = FileUtility.read(fn);
                        if (bytes != null && bytes.length > 0)
                        {
                            String fileText = new String(bytes);

                            //System administrator id is found between the tags.
                            int idx1 = fileText.indexOf("<systemAdminLoginId>");
                            int idx2 = fileText.indexOf("</systemAdminLoginId>");

                            String valueString = "";

                            if (idx1 > 0 && idx2 > idx1)
                            {
                                //Extract the system admin id
                                int start = idx1 + 20;
                                int end = idx2;

                                valueString = fileText.substring(start, end);

                                this.sys.setText(valueString);
                            }

                            idx1 = fileText.indexOf("<systemAdminPassword>");
                            idx2 = fileText.indexOf("</systemAdminPassword>");
                            valueString = "";
                            if (idx1 > 0 && idx2 > idx1)
                            {
                                //Extract the system admin password
                                int start = idx1 + 21;
                                int end = idx2;

                                valueString = fileText.substring(start, end);
                                // The stored value is decoded with XMLUtility.decodeString,
                                // mirroring the encodeString call used when writing.
                                this.sysPassword.setText(XMLUtility.decodeString(valueString));
                            }
                        }
                    }
                }
            }
            else
            {
                throw new IOException("There are no files in directory '" + path + "' to " +
                    "read the system administrator login information from.");
            }
        }
        else
        {
            throw new IOException("There is no file '" + fn + "' to " +
                    "read the port from.");
        }
    }

    /**
     * Reads the current settings, shows the dialog and writes back only when OK was chosen. A
     * failure in readFiles throws before any dialog appears.
     */
    public static void showDialog(String directory) throws IOException
    {
        ImagingServerSettingsPanel ip = new ImagingServerSettingsPanel();

        //Read directory ../conf/server.xml
        //This will read the port currently being used by the ES image server
        ip.readFiles(directory);

        // The panel itself is the message component, so its preferred size sets the dialog's
        // content area.
        JOptionPane jpz = new JOptionPane(ip);
        jpz.setMessageType(JOptionPane.PLAIN_MESSAGE);
        jpz.setOptionType(JOptionPane.OK_CANCEL_OPTION);
        Object[] options = {"OK", "CANCEL"};
        jpz.setOptions(options);
        jpz.setInitialValue(options[0]);

        JDialog jd = jpz.createDialog(null, "ES Imaging Server Configuration");
        // createDialog returns a modal dialog, so setVisible blocks until the user picks a button
        // or closes the window.
        jd.setVisible(true);
        Object reslt = jpz.getValue();
        //Make sure this dialog is properly closed.
        jd.dispose();
        // result starts at 1 (cancel), so closing the window or choosing CANCEL leaves getValue
        // unequal to "OK" and nothing is written.
        int result = 1;

        if(reslt != null && reslt.equals(options[0]))
        {
            //The user has clicked OK
            result = 0;
        }

        if(result == 0)
        {
            //Replace the port number
            int port = ip.getPort();

            // The port is written before the login, so if replacePort throws, the engine files are
            // left untouched.
            replacePort(directory, port);

            //Replace the system administrator login id and password
            String login = ip.getSystemAdministratorLoginId();
            String pwd = ip.getSystemAdministratorPassword();
            replaceLoginIdAndPassword(directory, login, pwd);
        }
    }
}
