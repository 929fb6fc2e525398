/*
 * Builds a grid of placeholder thumbnail buttons, fills them with scaled images on a background
 * thread, and opens full-size views and copy prompts on click. setupThumbnails must run first: it
 * sizes pageButton, buttonDrawn and the other per-page arrays. createThumbnailsFromImages then
 * indexes those arrays by file position. It raises the volatile drawing flag while it works and
 * clears it on completion or abort, and stopProcessing and terminateDrawing poll that flag to
 * wait. The showThumbnails flag and its default decide whether stopProcessing waits at all.
 */
package com.brivolor.imaging;

import com.brivolor.engine.Engine;
import com.brivolor.exception.AbortInterface;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.gui.swing.SwingWorker;
import com.brivolor.io.FileUtility;
import com.brivolor.security.LicenseEngine;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Panel of image thumbnail buttons shown inside a scroll pane. Clicking a
 * thumbnail opens the full image in its own frame; clicking that image offers
 * to copy the file to another directory.
 */
public final class ThumbnailPanel extends JPanel implements ActionListener
{
     SwingWorker worker = null;
    
    private boolean showThumbnailsdefault = true;
    
    /**
     * Files of this many bytes or more (200,000,000) are skipped in createThumbnailsFromImages, so
     * their buttons keep the placeholder icon.
     */
    private long MAX_IMAGE_FILE_SIZE = 200000000L;
    
    //flag which determines if any processing will actually occur (set not to show at startup)
    private boolean showThumbnails = showThumbnailsdefault;  
    
    public boolean interrupt = false;
    
    /**
     * The waiting threads in stopProcessing and terminateDrawing read this flag, and volatile
     * makes the drawing thread's final write visible to them.
     */
    public volatile boolean drawing;
    
    /**
     * The per-page arrays are all sized to the pages count in setupThumbnails and indexed alike.
     * buttonDrawn[i] turns true only once a real thumbnail replaces the placeholder.
     */
    private JButton [] pageButton;
    private boolean [] buttonDrawn;
    
    private boolean [] isLandscape;
    
    private int [] pageHeight;
    
    /**
     * Placeholder size in pixels; thumbW is also the target width passed to makeThumbnail for each
     * real thumbnail.
     */
    private final  int  thumbH = 100;
    private final  int  thumbW = 70;
    
    /**
     * setupThumbnails puts this panel into the pane's viewport and hands the pane to its caller.
     */
    public JScrollPane thumbnailScrollPane = new JScrollPane ();

    public ThumbnailPanel ()
    {
        // initializations
        thumbnailScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        thumbnailScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    }

        
    /**
     * Process user-actions generated from the user
     */
    public void actionPerformed(ActionEvent arg0)
    {
        // The action command holds the image file path, set on both the grid buttons and the
        // full-size view button.
        String fileName = arg0.getActionCommand();

        JButton jb = (JButton)arg0.getSource();
        
        // Grid buttons are children of this panel, so a click on one takes the else branch and
        // opens the full view. The button in that view sits in a frame's content pane, so its
        // click reaches this branch and offers a copy.
        if(!(jb.getParent () instanceof ThumbnailPanel))
        {
            

JPanel ip = new JPanel ();        


JLabel jl = new JLabel ("Do you want to copy the picture somewhere else?");



ip.add (jl);


Object [] options =
{
"YES", "NO"
};


JOptionPane jpz = new JOptionPane (ip);
jpz.setMessageType (JOptionPane.PLAIN_MESSAGE);
jpz.setOptionType (JOptionPane.OK_CANCEL_OPTION);
jpz.setOptions (options);
jpz.setInitialValue (options [0]);

JDialog jd = jpz.createDialog (jb, "Copy Picture");

GUIUtility.setAlwaysOnTop(jd,true);
jd.setVisible (true);

Object reslt = jpz.getValue ();
// Closing the dialog or choosing NO leaves result at 1; only a YES value from getValue sets it to
// 0.
int result = 1;
if (reslt != null && (reslt.equals (options [0])))
{
  result = 0;
}

            
            if (result == 0)
            {
            JFileChooser jf = new JFileChooser();
            jf.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            jf.showDialog(jb, "Select Directory");
            
            File f = jf.getSelectedFile();
            
            // getSelectedFile is null when the chooser is cancelled, which ends the action with
            // nothing copied.
            if (f != null)
            {
                // Under a demo license the copy is refused after the directory has already been
                // chosen.
                if(LicenseEngine.isDemoLicensedStatic ())
                {
                    GUIEngine.showMessage ("You must purchase a license from Sample Vendor for this feature.", "Upgrade Required");
                    return;
                }
                
                String name = (new File(fileName)).getName();
                
                // The target keeps the source's base name, passed through fixFileExtension
                // together with the full source path.
                name = JAIDecoderUtility.fixFileExtension (fileName, name);
                
                try
                {
                    // A copy error is reported to the user and ends the action before the success
                    // message.
                    FileUtility.copy(fileName, f.getCanonicalPath() + File.separator + name);
                } catch (IOException ioe)
                {
                    GUIEngine.showMessage("An error occurred while trying to copy: " + ioe.getMessage(), "Error");
                    
                    return;
                }
                
                // A failure while showing the success message is ignored, because the copy has
                // already finished.
                try
                {
                    GUIEngine.showMessage ("'" + name + "' was successfully copied to '" + f.getCanonicalPath() + "'", "Success");
                }
                catch(Throwable t)
                {}
            }
        }
        }
        else
        {
            BufferedImage page = null;
            
            try
            {
                page = JAIDecoderUtility.decodeAsBuffered (fileName);
                
                JButton pageButton = new JButton ();
                        
                JFrame jf = new JFrame();
                jf.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                
                if(LicenseEngine.isDemoLicensedStatic ())
                    jf.setTitle ("ES Picture Finder");
                else
                    jf.setTitle ("ES Picture Finder - " + fileName);
                
                pageButton.setActionCommand(fileName);
                pageButton.addActionListener(this);
                
                jf.getContentPane().add(pageButton);
                
                GUIUtility.maximizeFrame(jf);
                
                jf.setVisible(true);
                
                // The view is scaled to the smaller of the maximized frame's width and height, so
                // the size is read only after the frame is visible. For a 1920 by 1040 frame it is
                // 1040.
                int smallest = jf.getWidth ();
                
                if(smallest > jf.getHeight ())
                    smallest = jf.getHeight ();
              
                // Images wider or taller than 3000 pixels pass 8 instead of 16 as makeThumbnail's
                // algorithm argument, here and in the grid.
                int alg = 16;
                
                if(page.getWidth () > 3000 || page.getHeight () > 3000)
                    alg = 8;
                
                Image bi = ImageUtility.makeThumbnail(smallest, page, alg, false);
                
                
                

               
                try
                {
                    // The watermark and icon need makeThumbnail's result as a BufferedImage; any
                    // exception from here on is logged by the outer catch.
                    BufferedImage buf = (BufferedImage)bi;
                    
                    if(LicenseEngine.isDemoLicensedStatic ())
                    {
                        String text = "DEMO VERSION";
                        
                        int x = 0;
                        int y = 0;
                        
                        Color color = Color.RED;
                        
                        // Stamps the text diagonally every 30 pixels, alternating colours and
                        // starting with black because the first pass flips RED. x wraps to 0 once
                        // it passes the width, and the loop ends when y reaches the height. A
                        // 900-pixel-tall image gets 30 stamps, at y 0 through 870.
                        while(true)
                        {
                            if(color == Color.RED)
                                color = Color.BLACK;
                            else
                                color = Color.RED;
                            
                            if(y < buf.getHeight ())
                            {
                                buf = ImageUtility.drawText (buf, text, x, y, color, 12);
                                
                                y += 30;
                                x += 30;
                                
                                if(x > buf.getWidth ())
                                    x = 0;
                                
                            }
                            else
                                break;
                        }
                    }
                    
                    ImageIcon pageIcon = new ImageIcon (buf);
                            
                    
                    pageButton.setIcon(pageIcon);
                   
                    
                    pageButton.setVisible(true);
                }
                finally
                {
                    // The scaled image is flushed only when it is a separate object, since page
                    // itself is flushed in the outer finally.
                    if (bi != null && bi != page)
                      {
                        bi.flush();
                      }
                }
            }
            catch(Throwable t)
            {
                Engine.log (t);
            }
            finally
            {
                if (page != null)
                {
                    page.flush();
                    page = null;
                }
            }
        
        }
    }
    
    public void componentMoved(ComponentEvent e)
    {
    }
    //an abortInterface instance is passed so that this may be run in a separate thread
    public void createThumbnailsFromImages (String [] imageFiles, AbortInterface me)
    {
       // Raised before any work so that waiters in stopProcessing and terminateDrawing block until
       // this method returns, by either path.
       drawing = true;
       
       int pages = imageFiles.length;

       // The buttons are changed on the event thread, which paints them; this runs on another.
       try
       {
       SwingUtilities.invokeAndWait (new Runnable ()
       {
       public void run ()
       {
       // Re-inserts each button at index i so the panel's child order follows imageFiles.
       // pageButton must hold at least as many entries as imageFiles, as sized by setupThumbnails.
       for (int i = 0; i < pages; i++)
       {               
           pageButton [i].setVisible (true);
           pageButton [i].setActionCommand(imageFiles [i]);
           pageButton [i].addActionListener(ThumbnailPanel.this);
           
           add(pageButton[i], i);
       }
       }
       });
       }
       catch (Exception e)
       {
           Engine.log (e);
       }
       
       BufferedImage page = null;    

       for (int i = 0; i < pages; i++)
       {
           //Interrupt processing will use an AbortInterface or similar instance
           if(me.abort(Thread.currentThread ()))
           {
               // An abort leaves the remaining buttons with their placeholders and skips the final
               // collection.
               drawing = false;
               return;
           }
           
           try
           {
              // A null path, or a file at or over MAX_IMAGE_FILE_SIZE, is skipped without error,
              // keeping the placeholder and leaving buttonDrawn false.
              if(imageFiles [i] != null)
              {
                   File f = new File (imageFiles [i]);
                   if(f.length () < MAX_IMAGE_FILE_SIZE)
                   {
                       // Requests a garbage collection before decoding at indices 0, 10, 20 and so
                       // on.
                       if((i%10) <= 0)
                           System.gc ();

                       page = JAIDecoderUtility.decodeAsBuffered (imageFiles [i]);

                       if(page != null)
                       {
                             try
                             {
                                int alg = 16;
                
                                if(page.getWidth () > 3000 || page.getHeight () > 3000)
                                    alg = 8;

                                // Scaled to thumbW, the same 70-pixel width as the placeholder.
                                Image bi = ImageUtility.makeThumbnail(thumbW, page, alg, true);


                                try
                                {
                                    ImageIcon pageIcon = new ImageIcon (bi);

                                       pageButton [i].setIcon(pageIcon);

                                       // Under a demo license the tooltip with the full path is
                                       // left off, just as the full view's title then omits the
                                       // file name.
                                       if(!LicenseEngine.isDemoLicensedStatic ())
                                          pageButton [i].setToolTipText ((new File (imageFiles [i])).getCanonicalPath ());

                                       buttonDrawn [i] = true;
                                }
                                finally
                                {
                                    if (bi != null)
                                      {
                                        bi.flush();
                                      }
                                }
                             }
                             finally
                             {
                                 if(page != null)
                                    page.flush ();
                             }
                       }
                   }
                   
              }
           } catch (Exception e)
           {
              // A failure on one file is logged and the loop moves on to the next file.
              Engine.log (e);
           }
       }
       
       System.gc ();
       
       drawing = false;
    }
    
      private BufferedImage createBlankThumbnail (int w, int h)
  {
      // The image is one pixel larger in each direction because an outline drawn at w by h covers
      // pixels 0 through w and 0 through h. For 70 by 100 it is 71 by 101: a white fill, a black
      // border and an X corner to corner.
      BufferedImage blank = new BufferedImage (w + 1, h + 1, BufferedImage.TYPE_BYTE_GRAY);
      
      Graphics2D g2 = (Graphics2D)blank.getGraphics ();
      g2.setColor (Color.white);
      g2.fill (new Rectangle (0, 0, w, h));
      g2.setColor (Color.black);
      g2.draw (new Rectangle (0, 0, w, h));
      g2.drawLine (0, 0, w, h);
      g2.drawLine (0, h, w, 0);
      
      return blank;
  }
    
    /**
     * Rebuilds the grid with the default number of columns, as many 70-pixel thumbnails as fit
     * side by side in the Picture Finder's 590-pixel pane.
     */
    public JScrollPane setupThumbnails (int pages, int [] pageUsed, int pageCount)
    {
        return setupThumbnails (pages, pageUsed, pageCount, 6);
    }
    
    public JScrollPane setupThumbnails (int pages, int [] pageUsed, int pageCount, int columns)
    {
        // Clears the old buttons before rebuilding, and the arrays below replace any earlier set
        // in full.
        this.removeAll ();
        
        thumbnailScrollPane.getViewport ().add (this);
        
        // Zero rows lets GridLayout add rows as needed for the given column count, with 5 pixels
        // between rows.
        setLayout(new GridLayout (0, columns, 0, 5));
        
        scrollRectToVisible (new Rectangle (0, 0, 1, 1));
        
        thumbnailScrollPane.getVerticalScrollBar ().setUnitIncrement (80);

        BufferedImage blankPortrait = createBlankThumbnail (thumbW, thumbH);
        
        // Scaling to height thumbH with width -1 keeps the aspect ratio, and every placeholder
        // shares this one icon.
        ImageIcon portrait = new ImageIcon (blankPortrait.getScaledInstance (-1, thumbH, Image.SCALE_SMOOTH));
            
        isLandscape = new boolean [pages];
        pageHeight = new int [pages];
        
        pageButton = new JButton [pages];
        buttonDrawn = new boolean [pages];
        
        for (int i=0;i<pages;i++)
        {
            int page = i+1;
             
            // With pageCount under 2 the sequential number is used; otherwise pageUsed[i] is used
            // when present, else i+1. For example pages 3, pageCount 5 and pageUsed {3, 7} give
            // Image 3, Image 7 and Image 3.
            if(pageCount < 2)
               pageButton [i] = new JButton ("( Image " + page + " )", portrait);
            else if (pageUsed != null && i < pageUsed.length)
                pageButton [i] = new JButton ("( Image " + pageUsed [i] + " )", portrait);
            else
                pageButton [i] = new JButton ("( Image " + page + " )", portrait);
            
            isLandscape [i] = false;
            
            pageHeight [i] = thumbH;
            
            pageButton [i].setVerticalTextPosition (SwingConstants.BOTTOM);
            pageButton [i].setHorizontalTextPosition (SwingConstants.CENTER);
            
            // The first button starts highlighted only when there is more than one page.
            if(i == 0 && pages > 1)
                pageButton [0].setBorder(BorderFactory.createLineBorder(Color.red));
            else
                pageButton [i].setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            
            // GridLayout places components in the order they are added, so the BorderLayout
            // constraint does not position them.
            add(pageButton[i], BorderLayout.CENTER);
        }
        
        return thumbnailScrollPane;
    }
    
    public void resetHighlightedThumbnail (int item)
    {
        if(pageButton != null)
        {
            int pages = pageButton.length;
            
            for (int i=0;i<pages;i++)
            {
                // An item outside 0 to length-1 leaves every button unhighlighted.
                if(i == item)
                    pageButton [i].setBorder(BorderFactory.createLineBorder(Color.red));
                else
                    pageButton [i].setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            }
        }
    }
    
    /** Gets the thumbnail buttons currently in use.
     */
     public Object [] getButtons ()
     {
         // Returns the live array, or null before setupThumbnails has run.
         return pageButton;
     }
     
     
     public void setThumbnailsEnabled ()
     {
         // Setting the default too means a later resetToDefault keeps thumbnails shown.
         showThumbnailsdefault = true;
         
         showThumbnails = true;
     }
     
     public boolean isShownOnscreen ()
     {
         return showThumbnails;
     }
     
     public void resetToDefault ()
     {
         showThumbnails = showThumbnailsdefault;
     }
     
     public void setIsDisplayedOnscreen (boolean b)
     {
         showThumbnails = b;
     }
    
    public void stopProcessing ()
    {
        // Waits only when thumbnails are marked as shown and drawing is under way; otherwise it
        // returns at once.
        if(isShownOnscreen () && drawing)
        {
            interrupt = true;

            // Polls every 20 ms until createThumbnailsFromImages clears drawing. An interrupted
            // sleep is printed and the wait continues.
            while(drawing)
            {
                try
                {
                    Thread.sleep (20);
                }
                catch (InterruptedException e)
                {
                   e.printStackTrace ();
                }
            }

            // interrupt stays raised only for the length of the wait.
            interrupt = false;
        }
    }
    
    public void addComponentListener ()
    {
    }
    
    public void removeComponentListener ()
    {
    }
    
   /** Waits until thumbnail drawing in another thread has finished.
    */
   public void terminateDrawing ()
   {
       // The same wait as stopProcessing, but without the showThumbnails check.
       if(drawing)
       {
           interrupt = true;

           while(drawing)
           {
               try
               {
                   Thread.sleep (20);
               }
               catch (InterruptedException e)
               {
                  e.printStackTrace ();
               }
           }

           interrupt = false;

       }

   }
   
   public void refreshDisplay ()
   {
     // Revalidates the layout after buttons have been added or removed.
     validate ();
   }
}
