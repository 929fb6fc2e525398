/*
 * Handles window events for a console JFrame: when the user asks to close it, the frame is hidden
 * and disposed. Every other window event is ignored, and the stored engine is never read by any
 * method here.
 */
package com.brivolor.io;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;

class FrameCloseListener implements WindowListener {

	final JFrame frame;
	final ConsoleProcessEngine engine;
	
	FrameCloseListener(ConsoleProcessEngine engine, JFrame frame) {
		this.engine = engine;
		this.frame = frame;
	}

	public void windowClosed(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}
	
	public void windowClosing(WindowEvent e) {
		//Hide and dispose the console window when the user closes it
		frame.setVisible(false);
		frame.dispose();
	}

	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
}
