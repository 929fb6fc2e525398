package com.brivolor.io;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;

/**
 * Only window closing is handled; all other window events are ignored.
 */
class ConsoleProcessEngine$2
  implements WindowListener
{
  final JFrame val$frame;
  final ConsoleProcessEngine this$0;
  
  ConsoleProcessEngine$2(ConsoleProcessEngine engine, JFrame frame)
  {
    this$0 = engine;val$frame = frame;
  }
  
  public void windowClosed(WindowEvent e) {}
  
  public void windowOpened(WindowEvent e) {}
  
  /**
   * On close the frame is hidden and then disposed.
   */
  public void windowClosing(WindowEvent e)
  {
    val$frame.setVisible(false);
    val$frame.dispose();
  }
  
  public void windowIconified(WindowEvent e) {}
  
  public void windowDeiconified(WindowEvent e) {}
  
  public void windowActivated(WindowEvent e) {}
  
  public void windowDeactivated(WindowEvent e) {}
}
