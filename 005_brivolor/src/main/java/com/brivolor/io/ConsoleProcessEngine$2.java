/*
 * Window listener that hides and disposes the frame it was given when the user asks to close the
 * window; every other window event is ignored.
 */
package com.brivolor.io;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;

class ConsoleProcessEngine$2
  implements WindowListener
{
  final JFrame frame;
  final ConsoleProcessEngine engine;
  
  ConsoleProcessEngine$2(ConsoleProcessEngine engine, JFrame frame)
  {
    this.engine = engine;this.frame = frame;
  }
  
  public void windowClosed(WindowEvent e) {}
  
  public void windowOpened(WindowEvent e) {}
  
  public void windowClosing(WindowEvent e)
  {
    // Disposing releases the frame's native resources; windowClosed fires afterward but does
    // nothing here.
    frame.setVisible(false);
    frame.dispose();
  }
  
  public void windowIconified(WindowEvent e) {}
  
  public void windowDeiconified(WindowEvent e) {}
  
  public void windowActivated(WindowEvent e) {}
  
  public void windowDeactivated(WindowEvent e) {}
}
