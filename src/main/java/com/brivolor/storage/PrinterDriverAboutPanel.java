package com.brivolor.storage;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * PrinterDriverAboutPanel is the About tab of the printer driver settings: the product's name,
 * version and copyright.
 */
public class PrinterDriverAboutPanel extends JPanel {

	static final long serialVersionUID = 1L;

	private final JTextArea textArea = new JTextArea();

	/**
	 * Creates the panel with no text.
	 */
	public PrinterDriverAboutPanel() {
		setLayout(new BorderLayout());
		textArea.setEditable(false);
		textArea.setOpaque(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		add(textArea, BorderLayout.CENTER);
	}

	/**
	 * Sets the text shown (lines separated by '\n').
	 */
	public void setText(String value) {
		textArea.setText(value);
	}
}
