package com.brivolor.storage;

import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EnginePanel;
import com.brivolor.gui.swing.GUIUtility;

import java.awt.Dimension;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Swing form for the settings of a DatabaseImportEngine: the database engine, the table and the
 * columns the files are stored in, and whether the files are moved and errors stop the import.
 */
public class DatabaseImportEnginePanel extends EnginePanel {

	private DatabaseImportEngineInitializer initializer = null;

	private final JTextField[] fields = new JTextField[6];
	private final JCheckBox moveFilesCheckBox = new JCheckBox("Move Files (delete them once stored)");
	private final JCheckBox abortOnErrorCheckBox = new JCheckBox("Abort On Error");

	/** Creates new form DatabaseImportEnginePanel */
	public DatabaseImportEnginePanel() {
		String[] labels = {"Database Engine Name:", "Table Name:", "File Bytes Column:",
			"File Name Prefix Column:", "File Extension Column:", "Timestamp Column:"};
		setLayout(null);
		setPreferredSize(new Dimension(440, 260));
		for (int i = 0; i < labels.length; i++) {
			JLabel label = new JLabel(labels[i]);
			add(label);
			label.setBounds(20, 20 + i * 30, 180, 16);
			fields[i] = new JTextField();
			add(fields[i]);
			fields[i].setBounds(210, 20 + i * 30, 205, 20);
		}
		add(moveFilesCheckBox);
		moveFilesCheckBox.setBounds(20, 200, 300, 20);
		add(abortOnErrorCheckBox);
		abortOnErrorCheckBox.setBounds(20, 225, 300, 20);
	}

	/**
	 * Writes the values entered into the held settings (the engine's defaults when none are held)
	 * and returns them. An empty optional column is stored as null, meaning "not used".
	 */
	public EngineInitializer getInitializer() {
		if (initializer == null)
			initializer = (DatabaseImportEngineInitializer) DatabaseImportEngine.getStaticInitializer();
		initializer.setDatabaseEngineName(fields[0].getText());
		initializer.setDatabaseTableName(fields[1].getText());
		initializer.setDatabaseFileBytesColumn(fields[2].getText());
		initializer.setDatabaseFileNamePrefixColumn(emptyToNull(fields[3].getText()));
		initializer.setDatabaseFileNameExtensionColumn(emptyToNull(fields[4].getText()));
		initializer.setDatabaseTimestampColumn(emptyToNull(fields[5].getText()));
		initializer.setMoveFiles(moveFilesCheckBox.isSelected());
		initializer.setAbortOnError(abortOnErrorCheckBox.isSelected());
		return initializer;
	}

	/**
	 * A value of any other type is replaced by the engine's default settings.
	 */
	public void setInitializer(EngineInitializer value) {
		if (!(value instanceof DatabaseImportEngineInitializer))
			value = DatabaseImportEngine.getStaticInitializer();
		initializer = (DatabaseImportEngineInitializer) value;
		fields[0].setText(initializer.getDatabaseEngineName());
		fields[1].setText(initializer.getDatabaseTableName());
		fields[2].setText(initializer.getDatabaseFileBytesColumn());
		fields[3].setText(initializer.getDatabaseFileNamePrefixColumn());
		fields[4].setText(initializer.getDatabaseFileNameExtensionColumn());
		fields[5].setText(initializer.getDatabaseTimestampColumn());
		moveFilesCheckBox.setSelected(initializer.getMoveFiles());
		abortOnErrorCheckBox.setSelected(initializer.getAbortOnError());
	}

	/**
	 * Edits a fresh panel; only on OK is its initializer adopted here.
	 */
	public void showGUI(JFrame parent, boolean modal) {
		DatabaseImportEnginePanel ip = new DatabaseImportEnginePanel();
		ip.setInitializer(initializer);
		if (GUIUtility.showOKCancelDialog(parent, ip, "ES Database Import Settings"))
			setInitializer(ip.getInitializer());
	}

	private static String emptyToNull(String value) {
		return value == null || value.trim().length() == 0 ? null : value.trim();
	}
}
