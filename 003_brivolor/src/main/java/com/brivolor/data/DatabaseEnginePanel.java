/*
 * A Swing form for editing a DatabaseEngineInitializer: the JDBC driver class, URL, user, password
 * and the show-settings-dialog flag. setInitializer copies an initializer's values into the
 * widgets, and getInitializer writes the widget contents back into that same initializer object
 * and returns it. showDialog and showGUI wrap a fresh panel in an OK/Cancel option pane, and only
 * an OK press takes the edited values. The Connect button tests the current field values by
 * building a DatabaseEngine and shutting it down straight away.
 */
package com.brivolor.data;

import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EnginePanel;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.security.LicenseEngine;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class DatabaseEnginePanel extends EnginePanel implements ActionListener {

	/**
	 * Shared by setInitializer and getInitializer. getInitializer changes this object in place
	 * rather than a copy, so edits reach whoever handed it in.
	 */
	private EngineInitializer initializer = null;
	
    /** Creates new form DatabaseEnginePanel */
    public DatabaseEnginePanel() {
        initComponents();
    }
    
    /**
     * Passing null makes showDialog fall back to DatabaseEngine's static initializer.
     */
    public static void main(String args[]) {
    	
    	DatabaseEnginePanel.showDialog(null, null);
    	
    }
    
    /**
     * Only the "connect" command from the Connect button is handled, compared case-insensitively;
     * any other command does nothing.
     */
    public void actionPerformed(ActionEvent e) {
		
		String ac = e.getActionCommand();
		if (ac!=null) {
			
			if (ac!=null && ac.equalsIgnoreCase("connect")) {
				
				// Calling getInitializer here first writes the current field text into the
				// initializer, so the test uses what is typed now, not the last values accepted
				// with OK.
				DistributedEngineInitializer ei = (DistributedEngineInitializer)this.getInitializer();
				ei.setEngineName("Database Engine");
				
				if (ei!=null) {

					try {
				        
						// The auto license is added for the engine name before the engine is
						// built. It is removed in the finally block, so it goes away whether
						// construction succeeds or throws.
						LicenseEngine.addAutoLicense(ei.getEngineName());
				        
						try {
							// Building the engine is the connection test itself. It is shut down
							// at once, and the success message appears only when both calls return
							// normally.
							DatabaseEngine dfe = new DatabaseEngine(ei.getEngineName(), ei);
					         dfe.shutDown();
					         GUIEngine.showMessageDialog("Connection successfully obtained!");
						}
						finally {
							LicenseEngine.removeAutoLicense(ei.getEngineName());
						}
					}
					catch(Throwable ie) {
						GUIEngine.showErrorDialog(ie, this);
					}
			
				}
	    		
			}
		}
		
	}

    
    /**
     * On OK it returns the initializer with the field values written into it; otherwise it returns
     * the argument as passed. If Connect was pressed before Cancel, that argument already holds
     * the typed values, because Connect calls getInitializer.
     */
    public static final EngineInitializer showDialog(JFrame parent, EngineInitializer initializer) {
		
    	if (initializer==null)
    		initializer = DatabaseEngine.getStaticInitializer();
    	
    	DatabaseEnginePanel ip = new DatabaseEnginePanel();
		ip.setInitializer(initializer);
		
		Object[] options = { "OK", "CANCEL" };
		JOptionPane jpz = new JOptionPane(ip); 
		jpz.setMessageType(JOptionPane.PLAIN_MESSAGE); 
		jpz.setOptionType(JOptionPane.OK_CANCEL_OPTION); 
		jpz.setOptions(options);
		jpz.setInitialValue(options[0]);
		JDialog jd = jpz.createDialog(null, "ES Database Settings");
		GUIUtility.setAlwaysOnTop(jd, true);
		jd.setVisible(true);
		jd.dispose();
		
		// getValue returns the option object that was clicked. Closing the window leaves no match
		// with "OK", so result stays 1 and the original initializer is returned.
		Object reslt = jpz.getValue();
		int result = 1;
		if (reslt!=null && reslt.equals(options[0]))
			result= 0;
		
		if (result==0)
			return ip.getInitializer();
		else
			return initializer;
		
    }
	
    /**
     * A stored value that is not a DatabaseEngineInitializer, null included, is replaced by the
     * static initializer. Only these five settings are overwritten; pool sizes, wait time and the
     * other properties keep their existing values.
     */
    public EngineInitializer getInitializer() {
    	
    	DatabaseEngineInitializer ie = null;
    	if (!(initializer instanceof DatabaseEngineInitializer))
    		initializer = DatabaseEngine.getStaticInitializer();
    	
    	ie = (DatabaseEngineInitializer)initializer;
    	ie.setShowGUI(showSettingsDialogCheckBox.isSelected());
    	ie.setDatabaseDriver(databaseDriverTextField.getText());
    	ie.setDatabaseURL(databaseURLTextField.getText());
    	ie.setDatabaseUser(databaseUserTextField.getText());
    	ie.setDatabasePassword(databasePasswordTextField.getText());
    	
    	return ie;
    	
    }
    
    /**
     * As in getInitializer, a null or foreign initializer is swapped for DatabaseEngine's static
     * one before the four text fields and the checkbox are filled.
     */
    public void setInitializer(EngineInitializer value) {
    	
    	DatabaseEngineInitializer ie = null;
    	if (!(value instanceof DatabaseEngineInitializer)) {
    		value = DatabaseEngine.getStaticInitializer();
    	}
    		
    	ie = (DatabaseEngineInitializer)value;
    	
    	this.initializer = ie;
    	this.databaseDriverTextField.setText(ie.getDatabaseDriver());
    	this.databaseURLTextField.setText(ie.getDatabaseURL());
    	this.databaseUserTextField.setText(ie.getDatabaseUser());
    	this.databasePasswordTextField.setText(ie.getDatabasePassword());
    	this.showSettingsDialogCheckBox.setSelected(ie.getShowGUI());
    	this.initializer = ie;
    	
    }
    
    /**
     * Works like showDialog, but on OK the edited initializer is passed back through
     * setInitializer, which refreshes this panel's own fields and stored initializer.
     */
    public void showGUI(JFrame parent, boolean modal) {
		
		if (this.initializer==null)
    		initializer = DatabaseEngine.getStaticInitializer();
    	
    	DatabaseEnginePanel ip = new DatabaseEnginePanel();
		ip.setInitializer(initializer);
		
		Object[] options = { "OK", "CANCEL" };
		JOptionPane jpz = new JOptionPane(ip); 
		jpz.setMessageType(JOptionPane.PLAIN_MESSAGE); 
		jpz.setOptionType(JOptionPane.OK_CANCEL_OPTION); 
		jpz.setOptions(options);
		jpz.setInitialValue(options[0]);
		JDialog jd = jpz.createDialog(null, "ES Database Settings");
		GUIUtility.setAlwaysOnTop(jd, true);
		jd.setVisible(true);
		jd.dispose();
		
		Object reslt = jpz.getValue();
		int result = 1;
		if (reslt!=null && reslt.equals(options[0]))
			result= 0;
		
		if (result==0)
			setInitializer(ip.getInitializer());
		
	}

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        databaseDriverLabel = new JLabel();
        databaseDriverTextField = new JTextField();
        databaseURLLabel = new JLabel();
        databaseURLTextField = new JTextField();
        databaseUserLabel = new JLabel();
        databaseUserTextField = new JTextField();
        databasePasswordLabel = new JLabel();
        // A password field, so the typed characters are masked on screen.
        databasePasswordTextField = new JPasswordField();

        JButton connectButton = new JButton("Connect");
        connectButton.addActionListener(this);
        // This command string must match the check in actionPerformed, or pressing the button does
        // nothing.
        connectButton.setActionCommand("connect");
        
        showSettingsDialogCheckBox = new JCheckBox();
        
        this.add(connectButton);
        connectButton.setBounds(417, 20, 100, 20);
        
        // With no layout manager, every component is placed only by its setBounds call. The fixed
        // preferred size of 520 by 263 is what gives the option pane room for them; the Connect
        // button at x 417 and width 100 ends at 517, inside the 520 width.
        setLayout(null);

        setPreferredSize(new Dimension(520, 263));
        databaseDriverLabel.setText("Database JDBC Driver:");
        add(databaseDriverLabel);
        databaseDriverLabel.setBounds(20, 20, 180, 16);

        databaseDriverTextField.setText("");
        add(databaseDriverTextField);
        databaseDriverTextField.setBounds(210, 20, 205, 20);

        databaseURLLabel.setText("Database URL:");
        add(databaseURLLabel);
        databaseURLLabel.setBounds(20, 50, 180, 16);

        databaseURLTextField.setText("");
        add(databaseURLTextField);
        databaseURLTextField.setBounds(210, 50, 205, 20);

        databaseUserLabel.setText("Database User:");
        add(databaseUserLabel);
        databaseUserLabel.setBounds(20, 80, 180, 16);

        databaseUserTextField.setText("");
        add(databaseUserTextField);
        databaseUserTextField.setBounds(210, 80, 205, 20);

        databasePasswordLabel.setText("Database Password:");
        add(databasePasswordLabel);
        databasePasswordLabel.setBounds(20, 110, 180, 16);

        databasePasswordTextField.setText("");
        add(databasePasswordTextField);
        databasePasswordTextField.setBounds(210, 110, 205, 20);

        showSettingsDialogCheckBox.setText("Show Settings Dialog");
        add(showSettingsDialogCheckBox);
        showSettingsDialogCheckBox.setBounds(20, 140, 200, 24);
        
    }
    
    
    private JLabel databaseDriverLabel;
    private JTextField databaseDriverTextField;
    private JCheckBox showSettingsDialogCheckBox;
    private JTextField databaseURLTextField;
    private JLabel databaseURLLabel;
    private JTextField databaseUserTextField;
    private JLabel databaseUserLabel;
    private JPasswordField databasePasswordTextField;
    private JLabel databasePasswordLabel;

	
}
