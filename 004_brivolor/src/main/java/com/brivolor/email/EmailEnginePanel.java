/*
 * Swing form for editing an EmailEngineInitializer. setInitializer copies the settings into the
 * fields, and getInitializer writes the fields back into that same object and returns it.
 * showDialog and showGUI each build a fresh panel, load it with an initializer and show it in an
 * OK/CANCEL option dialog; only OK reads the edited values back. Any initializer that is not an
 * EmailEngineInitializer is replaced with EmailEngine's static initializer before use. The layout
 * is absolute, with fixed pixel bounds on a 500 by 500 preferred size.
 */
package com.brivolor.email;

import com.brivolor.data.StringValue;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EnginePanel;
import com.brivolor.gui.swing.GUIUtility;

import java.awt.Dimension;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * 
 *         Settings panel for the email engine.
 */
public class EmailEnginePanel extends EnginePanel {
	/**
	 * Set by setInitializer to the object the fields were loaded from; getInitializer writes into
	 * this same object, so OK changes the caller's initializer in place.
	 */
	private EngineInitializer initializer = null;

	/**
	 * Creates the email settings panel.
	 */
	public EmailEnginePanel() {
		initComponents();
	}

	/**
	 * Returns the edited initializer on OK, or the input unchanged on CANCEL; a null input is
	 * first replaced with EmailEngine's static initializer.
	 */
	public static final EngineInitializer showDialog(JFrame parent, EngineInitializer initializer) {
		if (initializer == null) {
			initializer = EmailEngine.getStaticInitializer();
		}
		EmailEnginePanel ip = new EmailEnginePanel();
		ip.setInitializer(initializer);
		Object[] options = { "OK", "CANCEL" };
		JOptionPane jpz = new JOptionPane(ip);
		jpz.setMessageType(JOptionPane.PLAIN_MESSAGE);
		jpz.setOptionType(JOptionPane.OK_CANCEL_OPTION);
		jpz.setOptions(options);
		jpz.setInitialValue(options[0]);
		JDialog jd = jpz.createDialog(null, "ES Email Settings");
		GUIUtility.setAlwaysOnTop(jd, true);
		// Option-pane dialogs are modal, so this blocks until the user picks an option or closes
		// the window.
		jd.setVisible(true);
		Object reslt = jpz.getValue();
		int result = 1;
		// Closing the window leaves a value that is not the OK option, so it counts as CANCEL.
		if (reslt != null && reslt.equals(options[0])) {
			result = 0;
		}
		jd.dispose();
		if (result == 0) {
			return ip.getInitializer();
		}
		return initializer;
	}

	public EngineInitializer getInitializer() {
		EmailEngineInitializer ie = null;
		if (!(initializer instanceof EmailEngineInitializer)) {
			initializer = EmailEngine.getStaticInitializer();
		}
		ie = (EmailEngineInitializer) initializer;
		String to = sendToTextField.getText();
		// The comma-separated To field becomes the default recipient array.
		String[] sendTo = StringValue.splitIntoSubstrings(to, ","); // shown joined with commas
		ie.setDefaultSendTo(sendTo);
		ie.setDefaultSentFrom(sentFromTextField.getText());
		ie.setSMTPServerName(smtpServerTextField.getText());
		ie.setDefaultMessageBody(messageTextArea.getText());
		ie.setDefaultSubject(subjectTextField.getText());
		ie.setShowGUI(showSettingsDialogCheckBox.isSelected());
		String s = userNameTextField.getText();
		// Authentication is switched on only when a user name is typed; an empty field turns it
		// off but still stores the empty name.
		if (s != null && s.length() > 0) {
			ie.setSMTPAuthentication(true);
		} else {
			ie.setSMTPAuthentication(false);
		}
		ie.setSMTPAuthenticationUserName(s);
		ie.setNotifyAfterSend(notifyAfterSendCheckBox.isSelected());
		// The typed password goes to the setter, which encrypts it; a failure is logged, and the
		// previously stored password stays in place.
		String p = new String(passwordTextField.getPassword());
		try {
			ie.setSMTPAuthenticationPassword(p);
		} catch (Throwable t) {
			Engine.log(t);
		}
		return ie;
	}

	/**
	 * Called when the new initializer object is set for the business logic
	 * object.
	 */
	public void setInitializer(EngineInitializer value) {
		EmailEngineInitializer ie = null;
		if (!(value instanceof EmailEngineInitializer)) {
			value = EmailEngine.getStaticInitializer();
		}
		ie = (EmailEngineInitializer) value;
		showSettingsDialogCheckBox.setSelected(ie.getShowGUI());
		subjectTextField.setText(ie.getDefaultSubject());
		messageTextArea.setText(ie.getDefaultMessageBody());
		smtpServerTextField.setText(ie.getSMTPServerName());
		notifyAfterSendCheckBox.setSelected(ie.getNotifyAfterSend());
		// The field shows the decrypted password, so writing it back through getInitializer
		// encrypts the same text again.
		passwordTextField.setText(ie.getSMTPAuthenticationPassword());
		userNameTextField.setText(ie.getSMTPAuthenticationUserName());
		sentFromTextField.setText(ie.getDefaultSentFrom());
		String[] st = ie.getDefaultSendTo();
		// Recipients are joined with commas and no trailing one, so {"a@x", "b@y"} shows as
		// "a@x,b@y".
		String sendTo = "";
		if (st != null && st.length > 0) {
			for (int i = 0; i < st.length; i++) {
				sendTo = sendTo + st[i];
				if (i < st.length - 1) {
					sendTo = sendTo + ",";
				}
			}
		}
		sendToTextField.setText(sendTo);
		// Stored after the fields are filled, so a later getInitializer writes back into this
		// object.
		this.initializer = ie;
	}

	/**
	 * Use this to display the modal GUI for the business logic.
	 */
	public void showGUI(javax.swing.JFrame parent, boolean modal) {
		// Unlike showDialog, this applies the result to this panel rather than returning it.
		if (initializer == null) {
			initializer = EmailEngine.getStaticInitializer();
		}
		// Edits happen on a separate panel, so this panel's fields change only when OK reloads
		// them through setInitializer.
		EmailEnginePanel ip = new EmailEnginePanel();
		ip.setInitializer(initializer);
		Object[] options = { "OK", "CANCEL" };
		JOptionPane jpz = new JOptionPane(ip);
		jpz.setMessageType(JOptionPane.PLAIN_MESSAGE);
		jpz.setOptionType(JOptionPane.OK_CANCEL_OPTION);
		jpz.setOptions(options);
		jpz.setInitialValue(options[0]);
		JDialog jd = jpz.createDialog(null, "ES Email Settings");
		GUIUtility.setAlwaysOnTop(jd, true);
		jd.setVisible(true);
		Object reslt = jpz.getValue();
		int result = 1;
		if (reslt != null && reslt.equals(options[0])) {
			result = 0;
		}
		jd.dispose();
		if (result == 0) {
			setInitializer(ip.getInitializer());
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents()
	{
		sendToLabel = new JLabel();
		sendToTextField = new JTextField();
		sentFromLabel = new JLabel();
		sentFromTextField = new JTextField();
		smtpServerLabel = new JLabel();
		userNameLabel = new JLabel();
		passwordLabel = new JLabel();
		smtpServerTextField = new JTextField();
		userNameTextField = new JTextField();
		passwordTextField = new JPasswordField();
		showSettingsDialogCheckBox = new JCheckBox();
		// Hidden, yet its state still carries the initializer's show-GUI flag through
		// setInitializer and getInitializer.
		showSettingsDialogCheckBox.setVisible(false);
		notifyAfterSendCheckBox = new JCheckBox();
		subjectLabel = new JLabel();
		subjectTextField = new JTextField();
		messageLabel = new JLabel();
        messageTextArea = new JTextArea();

		// With no layout manager, each component is placed only by its setBounds call, not by the
		// order it is added.
		setLayout(null);

		setPreferredSize(new Dimension(500, 500));


		sendToLabel.setText("To Email Address:");
		add(sendToLabel);
		sendToLabel.setBounds(20, 50, 140, 16);
		add(sendToTextField);
		sendToTextField.setBounds(170, 50, 330, 20);

		sentFromLabel.setText("From Email Address:");
		add(sentFromLabel);
		sentFromLabel.setBounds(20, 80, 140, 16);
		add(sentFromTextField);
		sentFromTextField.setBounds(170, 80, 330, 20);

		smtpServerLabel.setText("SMTP Server:");
		add(smtpServerLabel);
		smtpServerLabel.setBounds(20, 20, 140, 16);
		add(smtpServerTextField);
		smtpServerTextField.setBounds(170, 20, 330, 20);

		showSettingsDialogCheckBox.setText("Show Settings Dialog");
        add(showSettingsDialogCheckBox);
        showSettingsDialogCheckBox.setBounds(20, 390, 160, 24);

        subjectLabel.setText("Subject:");
		add(subjectLabel);
		subjectLabel.setBounds(20, 110, 140, 16);
		add(subjectTextField);
		subjectTextField.setBounds(170, 110, 330, 20);

		userNameLabel.setText("SMTP User Name:");
		add(userNameLabel);
		userNameLabel.setBounds(20, 140, 140, 16);
		add(userNameTextField);
		userNameTextField.setBounds(170, 140, 330, 20);

		passwordLabel.setText("SMTP Password:");
		add(passwordLabel);
		passwordLabel.setBounds(20, 170, 140, 16);
		add(passwordTextField);
		passwordTextField.setBounds(170, 170, 330, 20);

		notifyAfterSendCheckBox.setText("Notify After Send");
		add(notifyAfterSendCheckBox);
		notifyAfterSendCheckBox.setBounds(20, 200, 160, 20);

		messageLabel.setText("Message");
		add(messageLabel);
		messageLabel.setBounds(20, 230, 140, 16);
        // Only the scroll pane is added, so the text area is placed through the pane's bounds.
        JScrollPane jsp = new JScrollPane(messageTextArea);
        jsp.setBounds(20, 255, 480, 75);
        JScrollBar jb = jsp.getVerticalScrollBar();
        jb.setBlockIncrement(2);
		add(jsp);
	}

	private JCheckBox showSettingsDialogCheckBox;
	private JLabel subjectLabel;
	private JLabel smtpServerLabel;
	private JTextField smtpServerTextField;
	private JLabel sentFromLabel;
	private JTextField sentFromTextField;
	private JTextField sendToTextField;
	private JLabel sendToLabel;
	private JTextField subjectTextField;
	private JCheckBox notifyAfterSendCheckBox;
    private JLabel messageLabel;
    private JTextArea messageTextArea;
	private JLabel userNameLabel;
	private JTextField userNameTextField;
	private JLabel passwordLabel;
	private JPasswordField passwordTextField;
}
