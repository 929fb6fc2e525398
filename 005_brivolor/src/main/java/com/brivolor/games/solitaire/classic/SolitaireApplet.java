/*
 * Builds the applet's view in start: a panel whose background image is fetched over HTTP and
 * decoded, plus a label and a button placed at fixed pixel positions. The applet registers itself
 * as the button's listener, so a click runs actionPerformed. That replaces the label with a fixed
 * greeting and hides the button. Nothing about the visitor is read anywhere.
 */
package com.brivolor.games.solitaire.classic;

import com.brivolor.imaging.GraphicsPanel;
import com.brivolor.imaging.JAIDecoderUtility;
import com.brivolor.imaging.VolatileImageUtility;
import com.brivolor.io.ArrayUtility;

import java.awt.Color;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SolitaireApplet extends JApplet implements ActionListener
{
  
  JLabel jl = new JLabel ();
  JButton jb = new JButton ();
  
  
  public void start()
  {
    jl.setText ("Welcome to the crystal ball applet!  Click the button for the applet to detect who you are!");
    jb.setText ("Who Am I?");
    jb.addActionListener (this);
    jb.setBackground(new Color (171, 154, 192));
    
    GraphicsPanel gp = new GraphicsPanel (true);
    
    try
    {
      // Any failure while fetching, reading or decoding the image is printed by the catch below
      // and leaves the panel without a background. The label and button are still added after it.
      URL url = new URL ("http://www.sample-site.example/background.png");
      
      URLConnection con = url.openConnection ();
      
      
      InputStream is = con.getInputStream ();
      byte [] bs;
      // The stream is closed in finally even when reading it into the byte array throws.
      try
      {
        BufferedInputStream bis = new BufferedInputStream (is);
        bs = ArrayUtility.inputStreamToByteArray (bis);
      }
      finally
      {
        is.close ();
      }
      BufferedImage bi = JAIDecoderUtility.decodeAsBuffered (bs);
      
      
      
      // The decoded image is converted before being set as the background, and the buffered source
      // is then flushed to release its resources.
      Image im = VolatileImageUtility.createVolatileImage (bi);
      bi.flush ();
      gp.setBackgroundImage (im);
    }
    catch(Throwable t)
    {
      t.printStackTrace ();
    }
    
    
 
    JPanel jp = new JPanel ();

    // With null layouts, the setBounds calls below fix each component's position and size in
    // pixels, e.g. the label at x 60, y 50, 600 wide and 30 high.
    gp.setLayout (null);
    jp.setLayout (null);
   
    gp.add (jl);
    jl.setBounds (60, 50, 600, 30);
    
    gp.add (jb);
    jb.setBounds (120, 150, 150, 25);
   
    
    getContentPane ().add (gp);
    
    gp.repaint ();
     
  }
  /**
   * The greeting is a constant string, so every click shows the same text, and hiding the button
   * prevents a second click.
   */
  public void actionPerformed (ActionEvent e)
  {
    jl.setText ("w00t!  The crystal ball is thrilled to be visited by the genius Jordan Miller!  Welcome!  :)");
    jb.setVisible (false);
  }
}
