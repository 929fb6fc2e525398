/*
 * Builds a Swing settings form for the image directory import engine and moves values between its
 * controls and an ImageDirectoryImportEngineInitializer. setInitializer copies an initializer's
 * values into the controls and keeps a reference to it. getInitializer writes the controls back
 * into that same object and returns it, so callers see edits in place. actionPerformed reacts to
 * the browse button, the image format combo and the force size checkbox. showDialog and showGUI
 * each wrap a fresh panel in a modal OK/CANCEL option pane and use the edited initializer only
 * when OK is chosen.
 */
package com.brivolor.storage;

import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EnginePanel;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.imaging.ImageFormat;
import com.brivolor.imaging.ImageUtility;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The panel registers itself as the action listener of its own controls and tells them apart by
 * action command.
 */
public class ImageDirectoryImportEnginePanel extends EnginePanel implements ActionListener {
    /**
     * Set by setInitializer, or by showGUI when still null, and then edited in place by
     * getInitializer.
     */
    private EngineInitializer initializer = null;
    /**
     * No control edits this flag; the default true is written only if getInitializer runs before
     * any setInitializer call.
     */
    private boolean autoRenameDefault = true;
    private javax.swing.JTextField autoRenamePrefixTextField;
    private javax.swing.JLabel autoRenamePrefixLabel;
    private javax.swing.JTextField consoleProgramTextField;
    private javax.swing.JLabel consoleProgramLabel;
    private javax.swing.JTextField autoRenameExtensionTextField;
    private javax.swing.JLabel autoRenameExtensionLabel;
    private javax.swing.JLabel outputDirectoryLabel;
    private javax.swing.JCheckBox abortOnErrorCheckBox;
    private javax.swing.JCheckBox moveFilesCheckBox;
    private javax.swing.JCheckBox encryptFilesCheckBox;
    private javax.swing.JCheckBox zipFilesCheckBox;
    private javax.swing.JTextField outputDirectoryTextField;
    private javax.swing.JCheckBox showSettingsDialogCheckBox;
    private javax.swing.JCheckBox launchDefaultViewerCheckBox;
    private javax.swing.JCheckBox autoNumberCheckBox;
    private javax.swing.JCheckBox passAllFilesToDefaultViewerCheckBox;
    private javax.swing.JCheckBox storeFilesCheckBox;
    private javax.swing.JComboBox colorFormatComboBox;
    private javax.swing.JComboBox imageFormatComboBox;
    private javax.swing.JCheckBox forceImageSizeCheckBox;
    private javax.swing.JLabel imageFormatLabel;
    private javax.swing.JLabel colorFormatLabel;
    private javax.swing.JLabel maxImageSizeLabel;
    private javax.swing.JTextField maxImageSizeTextField;

    
    /**
     * The controls must exist before setInitializer or getInitializer runs, because both read and
     * write them without null checks.
     */
    public ImageDirectoryImportEnginePanel(){
      initComponents();
    }
    
    /**
     * Compares action commands without regard to case, and a null command matches no branch, so
     * nothing happens for it.
     */
    public void actionPerformed(ActionEvent e)
    {
      String actionCommand = e.getActionCommand();
      if ((actionCommand != null) && (actionCommand.equalsIgnoreCase("browse"))) { //Browse Output Directory
      // Limits the chooser to directories, so the selection is always a folder.
      JFileChooser fileChooser = new JFileChooser();
      fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      // Starts the chooser at the typed path; if building the File or selecting it throws, the
      // error is logged and the chooser opens at its default location.
      String currentDirectory = outputDirectoryTextField.getText();
      if (currentDirectory != null)
      {
        try{
          fileChooser.setSelectedFile(new File(currentDirectory));
        }catch(Throwable ex){
          Engine.log(ex);
        } 
      }
      fileChooser.showDialog(ImageDirectoryImportEnginePanel.this, "Choose");
      File selectedFile = fileChooser.getSelectedFile();
      if (selectedFile != null)
      {
        try
        {
          // Stores the canonical form, for example with "." and ".." segments resolved; if that
          // throws IOException the text field keeps its old value.
          outputDirectoryTextField.setText(selectedFile.getCanonicalPath());
        }
        catch (IOException ioe)
        {}
      }
      }else if ((actionCommand != null) && (actionCommand.equalsIgnoreCase("format"))) { //Format
        // Maps the combo's display text to a file extension, for example MULTI_PAGE_TIFF gives
        // "tif" and JPEG2000 gives "jp2".
        String val = imageFormatComboBox.getSelectedItem().toString();
        if (val != null){
          // A value matching none of the formats leaves the extension field as it was.
          if (val.equalsIgnoreCase(ImageFormat.BMP.toString()))
            autoRenameExtensionTextField.setText("bmp");
          else if (val.equalsIgnoreCase(ImageFormat.JPEG.toString()))
            autoRenameExtensionTextField.setText("jpg");
          else if (val.equalsIgnoreCase(ImageFormat.GIF.toString()))
            autoRenameExtensionTextField.setText("gif");
          else if (val.equalsIgnoreCase(ImageFormat.ANIMATED_GIF.toString()))
            autoRenameExtensionTextField.setText("gif");            
          else if (val.equalsIgnoreCase(ImageFormat.PNG.toString()))
            autoRenameExtensionTextField.setText("png");
          else if (val.equalsIgnoreCase(ImageFormat.TIFF.toString()))
            autoRenameExtensionTextField.setText("tif");
          else if (val.equalsIgnoreCase(ImageFormat.MULTI_PAGE_TIFF.toString()))
            autoRenameExtensionTextField.setText("tif");
          else if (val.equalsIgnoreCase(ImageFormat.PNM.toString()))
            autoRenameExtensionTextField.setText("pnm");
          else if (val.equalsIgnoreCase(ImageFormat.JPEG2000.toString()))
            autoRenameExtensionTextField.setText("jp2");
          else if (val.equalsIgnoreCase(ImageFormat.PDF.toString()))
            autoRenameExtensionTextField.setText("pdf");
        }
      }else if ((actionCommand != null) && (actionCommand.equalsIgnoreCase("forceImageSize"))) { //Force Image Size
        // Keeps the maximum size field editable only while Force Image Size is checked;
        // setInitializer applies the same rule after loading.
        if (forceImageSizeCheckBox.isSelected())
          maxImageSizeTextField.setEnabled(true);
        else
          maxImageSizeTextField.setEnabled(false);
       
      }
    }
        

    
    /**
     * Shows a modal OK/CANCEL dialog over a fresh panel. Returns the edited initializer on OK, or
     * the given one (the static initializer when null) otherwise. When the argument is already an
     * ImageDirectoryImportEngineInitializer, both paths return that same object, because the panel
     * edits it in place; on CANCEL it is left unchanged.
     */
    public static final  EngineInitializer showDialog(JFrame parent, EngineInitializer initializer){
      // A null argument falls back to the engine's static initializer, so that shared object is
      // what the dialog edits.
      if (initializer == null)
        initializer = ImageDirectoryImportEngine.getStaticInitializer();
       
        // A new panel is built each time, so nothing from earlier dialogs carries over except what
        // the initializer holds.
        ImageDirectoryImportEnginePanel panel = new ImageDirectoryImportEnginePanel();
        panel.setInitializer(initializer);
        Object[] options = {"OK", "CANCEL"}; 
        JOptionPane optionPane = new JOptionPane(panel);
        optionPane.setMessageType(JOptionPane.PLAIN_MESSAGE); 
        optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION); 
        optionPane.setOptions(options);                           
        optionPane.setInitialValue(options[0]);   
        JDialog dialog = optionPane.createDialog(null, "ES Image Settings");     
        GUIUtility.setAlwaysOnTop(dialog, true);                 
          // The dialog from createDialog is modal, so this call blocks until the user closes it.
          dialog.setVisible(true);           
          Object chosenValue = optionPane.getValue();
          // Starts at a value other than OK_OPTION, so closing the window or any non-OK choice
          // takes the cancel path.
          int result = 1; 
          if ((chosenValue != null) && (chosenValue.equals(options[0])))
            result = JOptionPane.OK_OPTION;   
          if (result == JOptionPane.OK_OPTION){
            // getInitializer writes the controls into the object passed to setInitializer above
            // and returns it.
            return panel.getInitializer();
          }else{
            return initializer;
          }                                        
   }
       
   /**
    * Copies every control into the held initializer and returns it. If none is held, or it has
    * another type, the static initializer is used and changed instead.
    */
   public EngineInitializer getInitializer(){
      ImageDirectoryImportEngineInitializer engineInitializer = null;
      if ((initializer == null) || (! (initializer instanceof ImageDirectoryImportEngineInitializer)))
        initializer = ImageDirectoryImportEngine.getStaticInitializer();
      engineInitializer = (ImageDirectoryImportEngineInitializer)initializer;
       // The encode format is stored as the combo's display text.
       engineInitializer.setEncodeFormat(imageFormatComboBox.getSelectedItem().toString());
      engineInitializer.setAbortOnError(abortOnErrorCheckBox.isSelected());
      engineInitializer.setMoveFiles(moveFilesCheckBox.isSelected());
      engineInitializer.setEncryptFiles(encryptFilesCheckBox.isSelected());
      engineInitializer.setShowGUI(showSettingsDialogCheckBox.isSelected());
      engineInitializer.setLaunchDefaultViewer(launchDefaultViewerCheckBox.isSelected());
      engineInitializer.setPassAllFilesToDefaultViewer(passAllFilesToDefaultViewerCheckBox.isSelected());
      engineInitializer.setStoreFilesLocally(storeFilesCheckBox.isSelected());
      // Written from the value saved in setInitializer, so the flag is kept as it was.
      engineInitializer.setAutoRenameFiles(autoRenameDefault);
      engineInitializer.setAutoNumberFiles(autoNumberCheckBox.isSelected());
      engineInitializer.setAutoRenameFileNameExtension(autoRenameExtensionTextField.getText());
      engineInitializer.setAutoRenameFileNamePrefix(autoRenamePrefixTextField.getText());
      engineInitializer.setOutputDirectory(outputDirectoryTextField.getText());
      // Text fields give an empty string rather than null, so an empty console program field
      // stores "".
      engineInitializer.setConsoleProgramToExecute(consoleProgramTextField.getText());
      engineInitializer.setForceImageSize(forceImageSizeCheckBox.isSelected()); 
      // The display name is turned into a color format value here, and setInitializer turns it
      // back with getFriendlyColorFormat, so both mappings must stay in step.
      engineInitializer.setColorFormat(ImageUtility.getColorFormat(colorFormatComboBox.getSelectedItem().toString()));
      engineInitializer.setPackageInZipFile(zipFilesCheckBox.isSelected());      
      // Empty text stores 0, and text that new Integer rejects, such as "abc" or " 300" with a
      // space, also stores 0; "300" stores 300.
      String text = maxImageSizeTextField.getText();
      if ((text != null) && (text.length() > 0)){
          try{
            engineInitializer.setMaxImageSize(new Integer(text));
          }catch(Throwable ex){
            engineInitializer.setMaxImageSize(0);  
          }
      } else     
        engineInitializer.setMaxImageSize(0);
      // Returns the same object held in the field, not a copy.
      return engineInitializer;  
  }
  
    
  /**
   * Any value that is not an ImageDirectoryImportEngineInitializer, including null since
   * instanceof is false for null, is replaced by the static initializer.
   */
  public void setInitializer(EngineInitializer value){
     ImageDirectoryImportEngineInitializer engineInitializer = null;
    if (! (value instanceof ImageDirectoryImportEngineInitializer)) 
      value = ImageDirectoryImportEngine.getStaticInitializer();
    engineInitializer = (ImageDirectoryImportEngineInitializer)value;
    initializer = engineInitializer;        
    // Kept so that getInitializer writes the flag back unchanged.
    autoRenameDefault = engineInitializer.getAutoRenameFiles();    
    // setSelectedItem notifies the combo's action listeners, so this runs the format branch of
    // actionPerformed and overwrites the extension field; the extension loaded further down
    // restores the stored value.
    imageFormatComboBox.setSelectedItem(engineInitializer.getEncodeFormat());    
    abortOnErrorCheckBox.setSelected(engineInitializer.getAbortOnError());
    moveFilesCheckBox.setSelected(engineInitializer.getMoveFiles());
    encryptFilesCheckBox.setSelected(engineInitializer.getEncryptFiles());
    showSettingsDialogCheckBox.setSelected(engineInitializer.getShowGUI());
    launchDefaultViewerCheckBox.setSelected(engineInitializer.getLaunchDefaultViewer());
    passAllFilesToDefaultViewerCheckBox.setSelected(engineInitializer.getPassAllFilesToDefaultViewer());
    storeFilesCheckBox.setSelected(engineInitializer.getStoreFilesLocally());
    // Writes back the value read above, so the passed initializer keeps its own flag, also when
    // the dialog is cancelled.
    engineInitializer.setAutoRenameFiles(autoRenameDefault);
    autoNumberCheckBox.setSelected(engineInitializer.getAutoNumberFiles());      
    engineInitializer.setMoveFiles(engineInitializer.getMoveFiles());
    forceImageSizeCheckBox.setSelected(engineInitializer.getForceImageSize());    
    // Must come after the image format selection above, or the extension derived from the format
    // would replace the stored one.
    autoRenameExtensionTextField.setText(engineInitializer.getAutoRenameFileNameExtension());
    autoRenamePrefixTextField.setText(engineInitializer.getAutoRenameFileNamePrefix());
    outputDirectoryTextField.setText(engineInitializer.getOutputDirectory());
    consoleProgramTextField.setText(engineInitializer.getConsoleProgramToExecute());    
    // A stored 0 shows as "0", which getInitializer parses back to 0.
    maxImageSizeTextField.setText(String.valueOf(engineInitializer.getMaxImageSize()));   
    colorFormatComboBox.setSelectedItem(ImageUtility.getFriendlyColorFormat(engineInitializer.getColorFormat()));
    zipFilesCheckBox.setSelected(engineInitializer.getPackageInZipFile());
    // Sets the field's enabled state from the loaded flag, because the checkbox's action listener
    // does not run when setSelected is called in code.
    if (forceImageSizeCheckBox.isSelected())//Force Image Size
      maxImageSizeTextField.setEnabled(true);
    else
      maxImageSizeTextField.setEnabled(false);      
    initializer = engineInitializer; 
    
  }
 
  /**
   * Opens a second panel rather than this one, and on OK loads the result into this panel with
   * setInitializer. Because the second panel edits the same initializer object in place, this
   * panel's initializer already holds the new values, and setInitializer refreshes the controls
   * shown here.
   */
  public void showGUI(JFrame parent, boolean modal) 
  {   
    // The fallback is stored in the field, so later calls on this panel edit the static
    // initializer.
    if (initializer == null)
      initializer = (ImageDirectoryImportEngine.getStaticInitializer());
    
      ImageDirectoryImportEnginePanel panel = new ImageDirectoryImportEnginePanel();
      panel.setInitializer(initializer);
      Object[] options = {"OK", "CANCEL"}; 
      JOptionPane optionPane = new JOptionPane(panel);
      optionPane.setMessageType(JOptionPane.PLAIN_MESSAGE); 
      optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION); 
      optionPane.setOptions(options);                           
      optionPane.setInitialValue(options[0]);   
      JDialog dialog = optionPane.createDialog(null, "ES Image Settings");     
      GUIUtility.setAlwaysOnTop(dialog, true);                 
        dialog.setVisible(true);           
        Object chosenValue = optionPane.getValue();
        // Any choice other than OK leaves this panel's controls as they were.
        int result = 1; 
        if ((chosenValue != null) && (chosenValue.equals(options[0])))
          result = JOptionPane.OK_OPTION;   
        if (result == JOptionPane.OK_OPTION){
          setInitializer(panel.getInitializer());
        }  
  }

    /**
     * Creates the controls, wires the three action commands and places everything with absolute
     * bounds. Field text set here is a default that setInitializer overwrites.
     */
    private void initComponents() {
        abortOnErrorCheckBox = new javax.swing.JCheckBox();
        moveFilesCheckBox = new javax.swing.JCheckBox();
        encryptFilesCheckBox = new javax.swing.JCheckBox();
        launchDefaultViewerCheckBox = new javax.swing.JCheckBox();
        autoNumberCheckBox = new javax.swing.JCheckBox();
        passAllFilesToDefaultViewerCheckBox = new javax.swing.JCheckBox();
        storeFilesCheckBox = new javax.swing.JCheckBox();
        zipFilesCheckBox = new javax.swing.JCheckBox();
        autoRenamePrefixLabel = new javax.swing.JLabel();
        autoRenamePrefixTextField = new javax.swing.JTextField();
        autoRenameExtensionLabel = new javax.swing.JLabel();
        autoRenameExtensionTextField = new javax.swing.JTextField();
        imageFormatLabel = new javax.swing.JLabel();
        imageFormatComboBox = new JComboBox();
        // The extension text field must already exist here, because adding items and selecting
        // TIFF below fire this listener. The setSelectedItem call for TIFF runs the format branch,
        // so the extension field set to "png" ends up holding "tif".
        imageFormatComboBox.setActionCommand("format");
        imageFormatComboBox.addActionListener(this);                
        colorFormatLabel = new javax.swing.JLabel();
        colorFormatComboBox = new JComboBox();
        outputDirectoryLabel = new javax.swing.JLabel();
        outputDirectoryTextField = new javax.swing.JTextField();
        forceImageSizeCheckBox = new javax.swing.JCheckBox();
        maxImageSizeLabel = new javax.swing.JLabel();
        maxImageSizeTextField = new javax.swing.JTextField();        
        // The browse button is not kept in a field; its clicks reach actionPerformed through the
        // "browse" command.
        JButton browseButton = new JButton("...");        
        browseButton.addActionListener(this);
        browseButton.setActionCommand("browse");    
        showSettingsDialogCheckBox = new javax.swing.JCheckBox();
        consoleProgramLabel = new javax.swing.JLabel();
        consoleProgramTextField = new javax.swing.JTextField();
        
        // With no layout manager, each control appears only where its setBounds places it, and the
        // preferred size below gives the option pane the panel's size.
        setLayout(null);

        //<editor-fold defaultstate="collapsed" desc="Overall Panel Code">

        setPreferredSize(new Dimension(400, 423));

        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Auto Rename File Prefix Label">
        autoRenamePrefixLabel.setText("File Prefix:");
        add(autoRenamePrefixLabel);
        autoRenamePrefixLabel.setBounds(20, 50, 140, 16);

        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Auto Rename File Prefix TextField">
        autoRenamePrefixTextField.setText("printed");
        add(autoRenamePrefixTextField);
        autoRenamePrefixTextField.setBounds(170, 50, 205, 20);

        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Auto Rename Extension Label">
        autoRenameExtensionLabel.setText("File Extension:");
        add(autoRenameExtensionLabel);
        autoRenameExtensionLabel.setBounds(20, 80, 140, 16);

        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Auto Rename Extension TextField">
        autoRenameExtensionTextField.setText("png");
        add(autoRenameExtensionTextField);
        autoRenameExtensionTextField.setBounds(170, 80, 205, 20);

        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Image Format Label">
        imageFormatLabel.setText("Image Format:");
        add(imageFormatLabel);
        imageFormatLabel.setBounds(20, 110, 140, 16);

        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Image Format ComboBox">
        imageFormatComboBox.addItem(ImageFormat.BMP.toString());
        imageFormatComboBox.addItem(ImageFormat.JPEG.toString());
        imageFormatComboBox.addItem(ImageFormat.PNG.toString());
        imageFormatComboBox.addItem(ImageFormat.TIFF.toString());
        imageFormatComboBox.addItem(ImageFormat.MULTI_PAGE_TIFF.toString());
        imageFormatComboBox.addItem(ImageFormat.PNM.toString());
        imageFormatComboBox.addItem(ImageFormat.JPEG2000.toString()); 
        imageFormatComboBox.addItem(ImageFormat.PDF.toString());  
        imageFormatComboBox.addItem(ImageFormat.GIF.toString());  
        imageFormatComboBox.addItem(ImageFormat.ANIMATED_GIF.toString());
        // TIFF is the starting selection until setInitializer selects the stored encode format.
        imageFormatComboBox.setSelectedItem(ImageFormat.TIFF.toString());
        add(imageFormatComboBox);
        imageFormatComboBox.setBounds(170, 110, 150, 20);

        //</editor-fold>
        
        //<editor-fold defaultstate="collapsed" desc="Color Format Label">
        colorFormatLabel.setText("Color Format:");
        add(colorFormatLabel);
        colorFormatLabel.setBounds(20, 140, 140, 16);

        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Color Format ComboBox">
        colorFormatComboBox.addItem("Default");
        colorFormatComboBox.addItem("Binary");
        colorFormatComboBox.addItem("Gray Scale (8 Bit)");
        colorFormatComboBox.addItem("Gray Scale (16 Bit)");
        colorFormatComboBox.addItem("Color (8 Bit)");
        colorFormatComboBox.addItem("Color (16 Bit)");
        colorFormatComboBox.addItem("Color (24 Bit)");
        colorFormatComboBox.addItem("Color (32 Bit)");        
        colorFormatComboBox.setSelectedItem("Default");
        add(colorFormatComboBox);
        colorFormatComboBox.setBounds(170, 140, 150, 20);

        //</editor-fold>
        
        //<editor-fold defaultstate="collapsed" desc="Output Directory Label">
        outputDirectoryLabel.setText("Output Directory:");
        add(outputDirectoryLabel);
        outputDirectoryLabel.setBounds(20, 20, 140, 16);

        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Output Directory TextField">
        outputDirectoryTextField.setText("c:\\printed");
        add(outputDirectoryTextField);
        outputDirectoryTextField.setBounds(170, 20, 205, 20);
        add(browseButton);
        browseButton.setBounds(377, 20, 20, 20);
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Abort On Error CheckBox">
        abortOnErrorCheckBox.setText("Abort On Recoverable Error");
        add(abortOnErrorCheckBox);
        abortOnErrorCheckBox.setBounds(20, 190, 200, 24);

        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Move Files CheckBox">
        moveFilesCheckBox.setText("Move Files");
        add(moveFilesCheckBox);
        moveFilesCheckBox.setBounds(250, 190, 200, 24);

        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Encrypt Files CheckBox">
        encryptFilesCheckBox.setText("Encrypt Files");
        add(encryptFilesCheckBox);
        encryptFilesCheckBox.setBounds(250, 210, 200, 24);

        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Launch Default View CheckBox">
        launchDefaultViewerCheckBox.setText("Launch Default Viewer");
        add(launchDefaultViewerCheckBox);
        launchDefaultViewerCheckBox.setBounds(20, 210, 200, 24);

        //</editor-fold>


        //<editor-fold defaultstate="collapsed" desc="Pass All Files To Viewer CheckBox">
        passAllFilesToDefaultViewerCheckBox.setText("Pass All Files To Default Viewer");
        add(passAllFilesToDefaultViewerCheckBox);
        passAllFilesToDefaultViewerCheckBox.setBounds(20, 230, 220, 24);

        //</editor-fold>
        
        //<editor-fold defaultstate="collapsed" desc="Show Setting Dialog CheckBox">
        showSettingsDialogCheckBox.setText("Show Settings Dialog");
        add(showSettingsDialogCheckBox);
        showSettingsDialogCheckBox.setBounds(20, 250, 200, 24);

        //</editor-fold>
        
        //<editor-fold defaultstate="collapsed" desc="Store Files Locally CheckBox">
        storeFilesCheckBox.setText("Store Files Locally");
        add(storeFilesCheckBox);
        storeFilesCheckBox.setBounds(20, 270, 200, 24);

        //</editor-fold>
    
        //<editor-fold defaultstate="collapsed" desc="Auto Number Files CheckBox">
        autoNumberCheckBox.setText("Auto Number Files");
        add(autoNumberCheckBox);
        autoNumberCheckBox.setBounds(20, 290, 200, 24);

        //</editor-fold>
    
        //<editor-fold defaultstate="collapsed" desc="Force Image Size CheckBox">
        forceImageSizeCheckBox.setText("Force Image Size");
        add(forceImageSizeCheckBox);
        forceImageSizeCheckBox.setBounds(20, 310, 200, 24);
        // Toggling this checkbox sends the "forceImageSize" command, which enables or disables the
        // maximum size field.
        forceImageSizeCheckBox.setActionCommand("forceImageSize");                
        forceImageSizeCheckBox.addActionListener(this);
        //</editor-fold>
        
        
        //<editor-fold defaultstate="collapsed" desc="ZIP Files CheckBox">
        zipFilesCheckBox.setText("ZIP Files");
        add(zipFilesCheckBox);
        zipFilesCheckBox.setBounds(20, 330, 200, 24);

        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Maximum Image Size Label">
        maxImageSizeLabel.setText("Max Image Pixel Size:");
        add(maxImageSizeLabel);
        maxImageSizeLabel.setBounds(20, 360, 140, 16);

        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Maximum Image Size TextField">
        maxImageSizeTextField.setText("");
        add(maxImageSizeTextField);
        maxImageSizeTextField.setBounds(170, 360, 80, 20);

        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Console Program Label">
        consoleProgramLabel.setText("Console Program:");
        add(consoleProgramLabel);
        consoleProgramLabel.setBounds(20, 390, 140, 16);

        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Console Program TextField">
        consoleProgramTextField.setText("");
        add(consoleProgramTextField);
        consoleProgramTextField.setBounds(170, 390, 220, 20);

        //</editor-fold>         
    }   
}
