/*
 * Swing settings panel that edits an ImageDirectoryImportEngineInitializer. setInitializer copies
 * the initializer's values into the widgets, and getInitializer writes the widget values back into
 * that same initializer object and returns it. showDialog and showGUI each wrap a fresh panel in a
 * modal OK/CANCEL option pane and call getInitializer only when OK was clicked. While the dialog
 * is open, actionPerformed handles the directory browse button and keeps the file-extension field
 * in step with the chosen image format. initComponents runs in the constructor, so every widget
 * field exists before any of these methods touch it.
 */
package com.brivolor.storage;

import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.gui.swing.GUIUtility;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * A GUI to allow for interaction with the user before starting this Engine.
 * 
 *
 */
public class ImageDirectoryImportEnginePanel extends com.brivolor.engine.EnginePanel implements java.awt.event.ActionListener {
	
		/**
		 * The initializer that setInitializer last stored, and the object that getInitializer
		 * fills in. It stays null until setInitializer runs. showGUI replaces a null value with
		 * the engine's static initializer.
		 */
		private EngineInitializer initializer = null;
	
        /** Creates new form Import Settings */
        public ImageDirectoryImportEnginePanel() {
            // Must run before anything else, because setInitializer, getInitializer and
            // actionPerformed all dereference the widget fields created here.
            initComponents();
        }
        
        /**
         * Handles the browse button and image format selection events.
         * @param e The action taken by the user.
         */
        public void actionPerformed(java.awt.event.ActionEvent e) {
    		// Both the browse button and the image format combo box send their events here, and
    		// they are told apart only by the action command set in initComponents. The match
    		// ignores case. An event with any other command, or a null command, does nothing.
    		String actionCommand = e.getActionCommand();
    		if(actionCommand != null && actionCommand.equalsIgnoreCase("browse")) {
    			javax.swing.JFileChooser chooser = new javax.swing.JFileChooser();
    			chooser.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
    			// Pre-selects whatever path is in the text field so the chooser opens there. If
    			// the chooser rejects it, the error is logged and browsing goes on without a
    			// pre-selection.
    			String val = outputDirectoryTextField.getText();
    			if(val != null) {
    				try{
    					chooser.setSelectedFile(new java.io.File(val));
    				} catch(Throwable t) {
    					Engine.log(t);
    				}
    			}
    			// The button the user pressed is not checked. The chooser's selected file is read
    			// whichever way the dialog closed, so closing it while a path is pre-selected
    			// writes that same path back in canonical form.
    			chooser.showDialog(this,"Choose");
    			java.io.File selectedFile = chooser.getSelectedFile();
    			if(selectedFile != null) {
    				try {
    					// getCanonicalPath resolves relative parts; for example
    					// "c:\\printed\\..\\out" becomes "c:\\out". If it throws IOException, the
    					// text field keeps its old value.
    					outputDirectoryTextField.setText(selectedFile.getCanonicalPath());
    				} catch(java.io.IOException ioex) {
    					// Ignore the error.
    				}
    			}
    		} else if(actionCommand != null && actionCommand.equalsIgnoreCase("format")) {
    			// Maps each format name to its usual file extension, so the extension field
    			// follows the format the user picks. Two formats share an extension: GIF and
    			// ANIMATED_GIF both give "gif", and TIFF and MULTI_PAGE_TIFF both give "tif". A
    			// name with no match leaves the field as it was.
    			String selectedFormat = imageFormatComboBox.getSelectedItem().toString();
    			if(selectedFormat != null) {
    				if(selectedFormat.equalsIgnoreCase(com.brivolor.imaging.ImageFormat.BMP.toString())) {
        				autoRenameExtensionTextField.setText("bmp");
        			} else if(selectedFormat.equalsIgnoreCase(com.brivolor.imaging.ImageFormat.JPEG.toString())) {
        				autoRenameExtensionTextField.setText("jpg");
        			} else if(selectedFormat.equalsIgnoreCase(com.brivolor.imaging.ImageFormat.GIF.toString())) {
        				autoRenameExtensionTextField.setText("gif");
        			} else if(selectedFormat.equalsIgnoreCase(com.brivolor.imaging.ImageFormat.ANIMATED_GIF.toString())) {
        				autoRenameExtensionTextField.setText("gif");
        			} else if(selectedFormat.equalsIgnoreCase(com.brivolor.imaging.ImageFormat.PNG.toString())) {
        				autoRenameExtensionTextField.setText("png");
        			} else if(selectedFormat.equalsIgnoreCase(com.brivolor.imaging.ImageFormat.TIFF.toString())) {
        				autoRenameExtensionTextField.setText("tif");
        			} else if(selectedFormat.equalsIgnoreCase(com.brivolor.imaging.ImageFormat.MULTI_PAGE_TIFF.toString())) {
        				autoRenameExtensionTextField.setText("tif");
        			} else if(selectedFormat.equalsIgnoreCase(com.brivolor.imaging.ImageFormat.PNM.toString())) {
        				autoRenameExtensionTextField.setText("pnm");
        			} else if(selectedFormat.equalsIgnoreCase(com.brivolor.imaging.ImageFormat.JPEG2000.toString())) {
        				autoRenameExtensionTextField.setText("jp2");
        			} else if(selectedFormat.equalsIgnoreCase(com.brivolor.imaging.ImageFormat.PDF.toString())) {
        				autoRenameExtensionTextField.setText("pdf");
        			}
    				
    			}
    		}
    	}

        /**
         * Shows a GUI to get the engine initializer for this engine.
         * @param parentFrame Unused; the dialog is shown without a parent.
         * @param initializer The initizialier to use if the user hits cancel.
         * @return The initializer to be used by the caller.
         */
        public static final EngineInitializer showDialog(JFrame parentFrame,  EngineInitializer initializer) {
        	// A null argument is replaced here, before the panel sees it. That means the cancel
        	// path below returns the static initializer, not null.
        	if(initializer == null) {
        		initializer = ImageDirectoryImportEngine.getStaticInitializer();
        	}
        	// setInitializer stores the passed object itself when it has the right type. On OK,
        	// getInitializer then writes the user's edits into that same object rather than into a
        	// copy.
        	ImageDirectoryImportEnginePanel panel = new ImageDirectoryImportEnginePanel();
            panel.setInitializer(initializer);
            Object[] optionNames = { "OK","CANCEL" };
            JOptionPane pane = new JOptionPane(panel);
            pane.setMessageType(JOptionPane.PLAIN_MESSAGE);
            pane.setOptionType(JOptionPane.OK_CANCEL_OPTION);
            pane.setOptions(optionNames);
            pane.setInitialValue(optionNames[0]);
            // createDialog builds a modal dialog, so setVisible below blocks until the user closes
            // it. Passing null as the parent leaves parentFrame unused.
            JDialog dialog = pane.createDialog(null, "ES Image Settings");
            GUIUtility.setAlwaysOnTop(dialog, true);
            dialog.setVisible(true);
            // getValue holds the option object that was clicked. Closing the window instead of
            // clicking leaves a value that does not equal "OK", so that case falls through to the
            // cancel path.
            Object obj = pane.getValue();
            // Starts at a value that is not OK_OPTION. It changes to OK_OPTION only when the "OK"
            // button was clicked.
            int result = 1;
            if (obj != null && obj.equals(optionNames[0])) {
            	result = JOptionPane.OK_OPTION;
            }
            if(result ==  JOptionPane.OK_OPTION) {
            	return panel.getInitializer();
            }
            // On cancel the caller gets back its own argument, unchanged, or the static initializer
            // if it passed null.
            return initializer;
        }

        /**
         * Returns the configured initializer the user has set up in this GUI.
         * @return The initializer.
         */
        public com.brivolor.engine.EngineInitializer getInitializer() {
        	// If no matching initializer was stored, the static initializer is used and filled in,
        	// so this method never returns null.
        	ImageDirectoryImportEngineInitializer cei = null;
        	if(!(this.initializer instanceof ImageDirectoryImportEngineInitializer)) {
        		this.initializer = ImageDirectoryImportEngine.getStaticInitializer();
        	}
        	cei = (ImageDirectoryImportEngineInitializer)this.initializer;
        	// Every setting is overwritten from the widgets. Any value a caller put into the
        	// initializer directly since setInitializer ran is replaced here.
        	cei.setEncodeFormat(imageFormatComboBox.getSelectedItem().toString());
        	cei.setAbortOnError(abortOnErrorCheckBox.isSelected());
        	cei.setShowGUI(showSettingsDialogCheckBox.isSelected());
        	cei.setLaunchDefaultViewer(launchDefaultViewerCheckBox.isSelected());
        	cei.setPassAllFilesToDefaultViewer(passAllFilesToDefaultViewerCheckBox.isSelected());
        	cei.setStoreFilesLocally(storeFilesCheckBox.isSelected());
        	// Auto-rename is always switched on when settings are read back. No widget controls
        	// it.
        	cei.setAutoRenameFiles(true);
        	cei.setAutoNumberFiles(autoNumberCheckBox.isSelected());
        	cei.setAutoRenameFileNameExtension(autoRenameExtensionTextField.getText());
        	cei.setAutoRenameFileNamePrefix(autoRenamePrefixTextField.getText());
        	cei.setOutputDirectory(outputDirectoryTextField.getText());
        	cei.setConsoleProgramToExecute(consoleProgramTextField.getText());
        	cei.setForceImageSize(forceImageSizeCheckBox.isSelected());
        	// The combo box shows a display label, and ImageUtility.getColorFormat turns that
        	// label into the stored color format. setInitializer does the reverse with
        	// getFriendlyColorFormat.
        	cei.setColorFormat(com.brivolor.imaging.ImageUtility.getColorFormat(colorFormatComboBox.getSelectedItem().toString()));
        	cei.setPackageInZipFile(zipFilesCheckBox.isSelected());
        	// An empty field, or text that does not parse as an integer, stores 0. For example,
        	// "1024" stores 1024, while "" or "abc" both store 0.
        	String val = maxImageSizeTextField.getText();
        	if(val != null && val.length()> 0) {
        		try {
        			cei.setMaxImageSize(new Integer(val));
        		} catch(Throwable t) {
        			cei.setMaxImageSize(0);
        		}
        	} else {
        		cei.setMaxImageSize(0);
        	}
        	return cei;
        }
        
        /**
         * Sets the state of the GUI to match the given initializer.
         * @param initializer The initializer to use in this GUI.
         */
        public void setInitializer(com.brivolor.engine.EngineInitializer initializer) {
        	ImageDirectoryImportEngineInitializer eii = null;
        	// An initializer of any other type, including null, is ignored, and the static
        	// initializer is shown instead.
        	if(!(initializer instanceof ImageDirectoryImportEngineInitializer)) {
        		initializer = ImageDirectoryImportEngine.getStaticInitializer();
        	}
        	eii = (ImageDirectoryImportEngineInitializer)initializer;
        	this.initializer = eii;
        	
        	// setSelectedItem fires an action event with the "format" command, which resets the
        	// extension field. The extension is therefore set further down, after this line, so
        	// the saved extension wins over the default one for the format.
        	imageFormatComboBox.setSelectedItem(eii.getEncodeFormat());
        	abortOnErrorCheckBox.setSelected(eii.getAbortOnError());
        	showSettingsDialogCheckBox.setSelected(eii.getShowGUI());
        	launchDefaultViewerCheckBox.setSelected(eii.getLaunchDefaultViewer());
        	passAllFilesToDefaultViewerCheckBox.setSelected(eii.getPassAllFilesToDefaultViewer());
        	storeFilesCheckBox.setSelected(eii.getStoreFilesLocally());
        	// These two calls only write back the values they read. Neither affects any widget.
        	eii.setAutoRenameFiles(eii.getAutoRenameFiles());
        	autoNumberCheckBox.setSelected(eii.getAutoNumberFiles());
        	eii.setMoveFiles(eii.getMoveFiles());
        	forceImageSizeCheckBox.setSelected(eii.getForceImageSize());
        	autoRenameExtensionTextField.setText(eii.getAutoRenameFileNameExtension());
        	autoRenamePrefixTextField.setText(eii.getAutoRenameFileNamePrefix());
        	outputDirectoryTextField.setText(eii.getOutputDirectory());
        	consoleProgramTextField.setText(eii.getConsoleProgramToExecute());
        	// A stored size of 0 shows as "0". getInitializer parses that back to 0, so values
        	// survive a round trip through the panel.
        	maxImageSizeTextField.setText(String.valueOf(eii.getMaxImageSize()));
        	// The stored color format is turned back into its display label. If the returned label
        	// is not one of the combo box items, the selection stays where it was.
        	colorFormatComboBox.setSelectedItem(com.brivolor.imaging.ImageUtility.getFriendlyColorFormat(eii.getColorFormat()));
        	zipFilesCheckBox.setSelected(eii.getPackageInZipFile());
        	this.initializer = eii;
        }
        
        /**
         * Show this panel by itself.
         * @param frame Unused; the dialog is shown without a parent.
         * @param isModal Unused.
         */
        public void showGUI(javax.swing.JFrame frame, boolean isModal) {
        	// The settings are edited on a second panel instance. This panel's own widgets change
        	// only if the user clicks OK.
        	if(initializer == null) {
        		initializer = ImageDirectoryImportEngine.getStaticInitializer();
        	}
        	ImageDirectoryImportEnginePanel panel = new ImageDirectoryImportEnginePanel();
            panel.setInitializer(initializer);
            Object[] optionNames = { "OK","CANCEL" };
            JOptionPane pane = new JOptionPane(panel);
            pane.setMessageType(JOptionPane.PLAIN_MESSAGE);
            pane.setOptionType(JOptionPane.OK_CANCEL_OPTION);
            pane.setOptions(optionNames);
            pane.setInitialValue(optionNames[0]);
            JDialog dialog = pane.createDialog(null, "ES Image Settings");
            GUIUtility.setAlwaysOnTop(dialog, true);
            dialog.setVisible(true);
            Object obj = pane.getValue();
            int result = 1;
            if (obj != null && obj.equals(optionNames[0])) {
            	result = JOptionPane.OK_OPTION;
            }
            if(result ==  JOptionPane.OK_OPTION) {
            	// Because the second panel was given this panel's own initializer object,
            	// getInitializer has already written the edits into it. setInitializer then
            	// refreshes this panel's widgets from it.
            	setInitializer(panel.getInitializer());
            }
        }

        // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
        private void initComponents() {
        	        	abortOnErrorCheckBox = new javax.swing.JCheckBox();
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
        	        	// The action command and listener are attached before the items are added.
        	        	// Because of this, setSelectedItem(TIFF) further down runs the format
        	        	// branch of actionPerformed and replaces the "png" set earlier with "tif".
        	        	imageFormatComboBox = new javax.swing.JComboBox<>();
        	        	imageFormatComboBox.setActionCommand("format");
        	        	imageFormatComboBox.addActionListener(this);
        	        	colorFormatLabel = new javax.swing.JLabel();
        	        	colorFormatComboBox = new javax.swing.JComboBox<>();
        	        	outputDirectoryLabel = new javax.swing.JLabel();
        	        	outputDirectoryTextField = new javax.swing.JTextField();
        	        	forceImageSizeCheckBox = new javax.swing.JCheckBox();
        	        	maxImageSizeLabel = new javax.swing.JLabel();
        	        	maxImageSizeTextField = new javax.swing.JTextField();
        				// The button is a local variable, not a field. Its only job is to send the
        				// "browse" command to actionPerformed.
        				javax.swing.JButton browseButton = new javax.swing.JButton("...");
        				browseButton.addActionListener(this);
        				browseButton.setActionCommand("browse");
        				showSettingsDialogCheckBox = new javax.swing.JCheckBox();
        				consoleProgramLabel = new javax.swing.JLabel();
        				consoleProgramTextField = new javax.swing.JTextField();

        				// With no layout manager, every component is placed by the hard-coded
        				// setBounds calls. The preferred size set next is what the option pane
        				// uses to size the dialog.
        				setLayout(null);

        				// 423 pixels leaves room below the last row, the console program field at
        				// y 390 with height 20.
        				setPreferredSize(new java.awt.Dimension(400, 423));
        				autoRenamePrefixLabel.setText("File Prefix:");
        				add(autoRenamePrefixLabel);
        				autoRenamePrefixLabel.setBounds(20, 50, 140, 16);

        				autoRenamePrefixTextField.setText("printed");
        				add(autoRenamePrefixTextField);
        				autoRenamePrefixTextField.setBounds(170, 50, 80, 20);

        				autoRenameExtensionLabel.setText("File Extension:");
        				add(autoRenameExtensionLabel);
        				autoRenameExtensionLabel.setBounds(20, 80, 140, 16);

        				autoRenameExtensionTextField.setText("png");
        				add(autoRenameExtensionTextField);
        				autoRenameExtensionTextField.setBounds(170, 80, 80, 20);

        				imageFormatLabel.setText("Image Format:");
        				add(imageFormatLabel);
        				imageFormatLabel.setBounds(20, 110, 140, 16);

        				// The item texts are the ImageFormat toString values. Both actionPerformed
        				// and getInitializer compare against, or pass on, these same strings.
        				imageFormatComboBox.addItem(com.brivolor.imaging.ImageFormat.BMP.toString());
        				imageFormatComboBox.addItem(com.brivolor.imaging.ImageFormat.JPEG.toString());
        				imageFormatComboBox.addItem(com.brivolor.imaging.ImageFormat.PNG.toString());
        				imageFormatComboBox.addItem(com.brivolor.imaging.ImageFormat.TIFF.toString());
        				imageFormatComboBox.addItem(com.brivolor.imaging.ImageFormat.MULTI_PAGE_TIFF.toString());
        				imageFormatComboBox.addItem(com.brivolor.imaging.ImageFormat.PNM.toString());
        				imageFormatComboBox.addItem(com.brivolor.imaging.ImageFormat.JPEG2000.toString());
        				imageFormatComboBox.addItem(com.brivolor.imaging.ImageFormat.PDF.toString());
        				imageFormatComboBox.addItem(com.brivolor.imaging.ImageFormat.GIF.toString());
        				imageFormatComboBox.addItem(com.brivolor.imaging.ImageFormat.ANIMATED_GIF.toString());
        				imageFormatComboBox.setSelectedItem(com.brivolor.imaging.ImageFormat.TIFF.toString());

        				add(imageFormatComboBox);
        				imageFormatComboBox.setBounds(170, 110, 150, 20);

        				colorFormatLabel.setText("Color Format:");
        				add(colorFormatLabel);
        				colorFormatLabel.setBounds(20, 140, 140, 16);

        				// These labels are what getInitializer passes to
        				// ImageUtility.getColorFormat, so each one must be text that method
        				// understands.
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

        				outputDirectoryLabel.setText("Output Directory:");
        				add(outputDirectoryLabel);
        				// The output directory row sits at the top of the panel (y 20), even
        				// though its components are created and added after the format rows.
        				outputDirectoryLabel.setBounds(20, 20, 140, 16);

        				outputDirectoryTextField.setText("c:\\printed");
        				add(outputDirectoryTextField);
        				outputDirectoryTextField.setBounds(170, 20, 205, 20);

        				add(browseButton);
        				// Placed at x 377, just past the text field's right edge at 170 + 205 =
        				// 375, so it reads as part of the directory field.
        				browseButton.setBounds(377, 20, 20, 20);

        				abortOnErrorCheckBox.setText("Abort On Recoverable Error");
        				add(abortOnErrorCheckBox);
        				// The checkboxes stack in 20-pixel steps from y 190 to y 330. Each one is
        				// 24 pixels high, so neighbouring boxes overlap slightly.
        				abortOnErrorCheckBox.setBounds(20, 190, 200, 24);

        				launchDefaultViewerCheckBox.setText("Launch Default Viewer");
        				add(launchDefaultViewerCheckBox);
        				launchDefaultViewerCheckBox.setBounds(20, 210, 200, 24);

        				passAllFilesToDefaultViewerCheckBox.setText("Pass All Files To Default Viewer");
        				add(passAllFilesToDefaultViewerCheckBox);
        				passAllFilesToDefaultViewerCheckBox.setBounds(20, 230, 220, 24);

        				showSettingsDialogCheckBox.setText("Show Settings Dialog");
        				add(showSettingsDialogCheckBox);
        				showSettingsDialogCheckBox.setBounds(20, 250, 200, 24);

        				storeFilesCheckBox.setText("Store Files Locally");
        				add(storeFilesCheckBox);
        				storeFilesCheckBox.setBounds(20, 270, 200, 24);

        				autoNumberCheckBox.setText("Auto Number Files");
        				add(autoNumberCheckBox);
        				autoNumberCheckBox.setBounds(20, 290, 200, 24);

        				forceImageSizeCheckBox.setText("Force Image Size");
        				add(forceImageSizeCheckBox);
        				forceImageSizeCheckBox.setBounds(20, 310, 200, 24);

        				zipFilesCheckBox.setText("ZIP Files");
        				add(zipFilesCheckBox);
        				zipFilesCheckBox.setBounds(20, 330, 200, 24);

        				maxImageSizeLabel.setText("Max Image Pixel Size:");
        				add(maxImageSizeLabel);
        				maxImageSizeLabel.setBounds(20, 360, 140, 16);

        				// Left empty by default, so unless setInitializer fills it, getInitializer
        				// stores a maximum image size of 0.
        				maxImageSizeTextField.setText("");
        				add(maxImageSizeTextField);
        				maxImageSizeTextField.setBounds(170, 360, 80, 20);

        				consoleProgramLabel.setText("Console Program:");
        				add(consoleProgramLabel);
        				consoleProgramLabel.setBounds(20, 390, 140, 16);

        				consoleProgramTextField.setText("");
        				add(consoleProgramTextField);
        				consoleProgramTextField.setBounds(170, 390, 220, 20);

        			}//GEN-END:initComponents

        /**
         * Widget fields assigned only in initComponents. setInitializer and getInitializer read
         * and write them as the panel's whole editable state.
         */
        private javax.swing.JCheckBox storeFilesCheckBox;
        private javax.swing.JComboBox colorFormatComboBox;
        private javax.swing.JComboBox imageFormatComboBox;
        private javax.swing.JCheckBox forceImageSizeCheckBox;
        private javax.swing.JLabel imageFormatLabel;
        private javax.swing.JLabel colorFormatLabel;
        private javax.swing.JLabel maxImageSizeLabel;
        private javax.swing.JTextField maxImageSizeTextField;
        private javax.swing.JTextField autoRenameExtensionTextField;
        private javax.swing.JLabel autoRenameExtensionLabel;
        private javax.swing.JLabel autoRenamePrefixLabel;
        private javax.swing.JTextField autoRenamePrefixTextField;
        private javax.swing.JCheckBox zipFilesCheckBox;        
        private javax.swing.JCheckBox abortOnErrorCheckBox;
        private javax.swing.JCheckBox autoNumberCheckBox;
        private javax.swing.JCheckBox launchDefaultViewerCheckBox;
        private javax.swing.JCheckBox passAllFilesToDefaultViewerCheckBox;
        private javax.swing.JLabel outputDirectoryLabel;
        private javax.swing.JTextField outputDirectoryTextField;
        private javax.swing.JCheckBox showSettingsDialogCheckBox;
        private javax.swing.JLabel consoleProgramLabel;
        private javax.swing.JTextField consoleProgramTextField;
    // End of variables declaration//GEN-END:variables
        
    }
