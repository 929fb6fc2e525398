/*
 * Shows a scrolling grid of image thumbnail buttons, and opens a full-size preview or a copy
 * prompt when one is clicked. setupThumbnails must run first: it clears the panel, puts it in the
 * scroll pane and fills the per-image arrays with placeholder buttons. createThumbnailsFromImages
 * then decodes each file, swaps in a scaled icon and marks the slot in buttonDrawn, holding the
 * drawing flag true while it runs. stopProcessing and terminateDrawing set interrupt and wait in
 * 20 ms steps until drawing clears.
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
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

public final class ThumbnailPanel extends JPanel implements ActionListener {	
	
    SwingWorker worker = null;

	private boolean showThumbnailsdefault = true;
	
	/**
	 * Files of 200,000,000 bytes or more are skipped by the thumbnail loop and keep their
	 * placeholder icon.
	 */
	private long MAX_IMAGE_FILE_SIZE = 200000000L;
	private boolean showThumbnails = showThumbnailsdefault;
	public boolean interrupt = false;
	/**
	 * volatile so that the waiting loops in stopProcessing and terminateDrawing see the change
	 * made by the thread that runs createThumbnailsFromImages.
	 */
	public volatile boolean drawing;
	/**
	 * These arrays are indexed by image position, sized to numberofImages by setupThumbnails, and
	 * null until it runs.
	 */
	private JButton [] pageButton;
	private boolean [] buttonDrawn;
	private boolean [] isLandscape;
	private int [] pageHeight;
    private final int thumbH = 100;
	private final int thumbW = 70;
	public JScrollPane thumbnailScrollPane = new JScrollPane();

	public ThumbnailPanel() {		
		thumbnailScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		thumbnailScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
	}
	
	/**
	 * A button whose parent is this panel is a grid thumbnail and opens a preview; any other
	 * button is the preview button built below and leads to the copy prompt.
	 */
	public void actionPerformed(final ActionEvent e)
	{
		String fileName = e.getActionCommand();
		JButton sourceButton = (JButton) e.getSource();
		if (!(sourceButton.getParent() instanceof ThumbnailPanel))
		{	
			JPanel panel = new JPanel();
			JLabel label = new JLabel("Do you want to copy the picture somewhere else?");
			panel.add(label);
			Object[] options = {"YES","NO"};
	
			JOptionPane optionPane = new JOptionPane(panel);
			optionPane.setMessageType(JOptionPane.PLAIN_MESSAGE);
			optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);
			optionPane.setOptions(options);
			optionPane.setInitialValue(options[0]);
	
			JDialog dialog = optionPane.createDialog(sourceButton, "Copy Picture");
			GUIUtility.setAlwaysOnTop(dialog, true);
			dialog.setVisible(true);
	
			Object value = optionPane.getValue();
			
			// Starts at 1, not YES_OPTION (0), so closing the dialog or choosing NO leaves the
			// decision unequal to YES_OPTION.
			int decision = 1;
			if ( value != null && value.equals(options[0]))
			{
				decision = JOptionPane.YES_OPTION; 
			}
	
			if ( decision == JOptionPane.YES_OPTION)
			{
				JFileChooser myFCD = new JFileChooser();
				myFCD.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				myFCD.showDialog(sourceButton, "Select Directory");
				File directory = myFCD.getSelectedFile();		
				if (directory != null)
				{	
					// The license check runs only after a directory is chosen, and a demo license
					// returns before anything is copied.
					if (LicenseEngine.isDemoLicensedStatic())
					{
						GUIEngine.showMessage("You must purchase a license from Brivolor Software for this feature.", "Upgrade Required");
						return;
					}
					String name = new File(fileName).getName();
					name = JAIDecoderUtility.fixFileExtension(fileName, name);
					
					try
					{
						// Target is the canonical directory, a separator and the name, for example
						// /home/u/pics + / + a.jpg.
						FileUtility.copy(fileName, directory.getCanonicalPath() + File.separator + name);
					}
					catch(IOException ioe)
					{
						GUIEngine.showMessage("An error occurred while trying to copy: " + ioe.getMessage(), "Error");	
						return;
					}
					try
					{
						GUIEngine.showMessage("'"+ name +"' was successfully copied to '" + directory.getCanonicalPath() + "'", "Success");
					}
					catch(java.lang.Throwable ioe) {};
					return;
				}	
				
				return;
			}
			else
			{
				return;
			}
		}
		else
		{	
			BufferedImage bi = null;
			try
			{
				bi = JAIDecoderUtility.decodeAsBuffered(fileName);
				// The preview button carries the same file name as its action command and uses
				// this listener, so clicking it comes back into the copy branch.
				JButton temp = new JButton();
		
				JFrame newFrame = new JFrame();
				newFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				
				if (LicenseEngine.isDemoLicensedStatic())
				{
					newFrame.setTitle("ES Picture Finder");
				}
				else
				{
					newFrame.setTitle("ES Picture Finder - " + fileName);
				}
	
				temp.setActionCommand(fileName);
				temp.addActionListener(this);
				newFrame.getContentPane().add(temp);
				GUIUtility.maximizeFrame(newFrame);
				newFrame.setVisible(true);
				
				// w becomes the smaller frame side, so a 1920x1040 frame gives 1040 as the target
				// size passed to makeThumbnail.
				int w = newFrame.getWidth();
				if (w > newFrame.getHeight())
				{
					w = newFrame.getHeight();
				}
	
				// very large images use a different scaling algorithm
				int interpolation = 8;
				// Both sides must be at most 3000 for 16; a 4000x2000 image uses 8.
				if (bi.getWidth() <= 3000 && bi.getHeight() <= 3000) {
				    interpolation = 16;
				}
				
				Image img2 = ImageUtility.makeThumbnail(w, bi, interpolation, false);
				
				try
				{	
					// If the scaled image is not a BufferedImage the cast throws, and the outer
					// catch logs it.
					BufferedImage theBufferedImage = (BufferedImage) img2;
					if (LicenseEngine.isDemoLicensedStatic())
					{	
						// watermark the preview diagonally with alternating colors
						String DEMO_VERSION = "DEMO VERSION";
						int x_Movement = 0;
						int y_Movement = 0;
						Color theColor = Color.RED;
						// y grows by 30 each pass and stops once it reaches the height, while x
						// grows by 30 and wraps to 0 past the width; a 100-pixel-high image gets
						// text at y 0, 30, 60 and 90. The color is toggled before drawing, so the
						// first line is black.
						while (true)
						{	
							if (theColor == Color.RED)
							{
								theColor = Color.BLACK;
							}
							else
							{ 
								theColor = Color.RED;
							}
	
							
							theBufferedImage = ImageUtility.drawText(theBufferedImage, DEMO_VERSION, x_Movement, y_Movement, theColor, 12);
							
								
							y_Movement += 30;
							if (y_Movement >= theBufferedImage.getHeight())
							{	
								break;
							}
	
							x_Movement += 30;
							if (x_Movement > theBufferedImage.getWidth())
							{	
								x_Movement = 0;
							}
						}
					}
					ImageIcon img = new ImageIcon(theBufferedImage);
					temp.setIcon(img);
					temp.setVisible(true);
				}
				finally
				{
					// The scaled image is flushed only when it is a different object from the
					// source, which the outer finally flushes.
					if (img2 != null && img2 != bi)
					{	
						img2.flush();
					}
				}			
			}
			catch(java.lang.Throwable at)
			{
				// Decode or scaling failures are logged and the frame stays up without an icon.
				Engine.log(at);
			}
			finally
			{
				if (bi != null)
				{	
					bi.flush();
				}
			}	
		}
	}
	
	public void componentMoved(final ComponentEvent e)
	{
	}	
	
	/**
	 * setupThumbnails must have created at least images.length buttons, or the first loop fails on
	 * the array index outside any try.
	 */
	public void createThumbnailsFromImages(final String [] images, AbortInterface abort)
	{
		drawing = true;

		int numberofImages = images.length;
		for (int ii=0; ii < numberofImages; ii++)
		{
			pageButton[ii].setVisible(true);
			pageButton[ii].setActionCommand(images[ii]);
			pageButton[ii].addActionListener(this);
			// Adding a component that is already a child moves it to position ii instead of adding
			// it twice.
			add(pageButton[ii],ii);
		}	

		BufferedImage bi = null;
		for (int ii=0; ii < numberofImages; ii++)
		{	
			// Checked before each image; on abort the flag clears and the remaining buttons keep
			// the placeholder.
			if ( abort.abort( Thread.currentThread() ) )
			{
				drawing = false;
				return;
			}
			
			try
			{
				if (images[ii] != null)
				{
					File f = new File(images[ii]);
					if (f.length() >= MAX_IMAGE_FILE_SIZE)
					{
						continue;
					}

					// True for ii = 0, 10, 20..., so a collection is requested before every tenth
					// decode.
					if (ii % 10 <= 0)
					{
						System.gc();
					}

					bi = JAIDecoderUtility.decodeAsBuffered(images[ii]);
		

					if (bi != null)
					{
						try
						{
							int interpolation = 8;
							if (bi.getWidth() <= 3000 && bi.getHeight() <= 3000) {
							    interpolation = 16;
							}

							Image img2 = ImageUtility.makeThumbnail(thumbW, bi, interpolation, true);
							try
							{	
								ImageIcon img = new ImageIcon(img2);
								pageButton[ii].setIcon(img);
								
								// The full path is shown as a tooltip only without a demo license.
								if (LicenseEngine.isDemoLicensedStatic() != true )
								{	
									pageButton[ii].setToolTipText(f.getCanonicalPath());
								}
								// Set only after the icon is in place, so skipped, null or failed
								// files stay false.
								buttonDrawn[ii] = true;
							}
							finally
							{
								if (img2 != null)
								{	
									img2.flush();
								}
							}
						}
						finally
						{
							bi.flush();
						}
					}	
				}
			}
			catch(java.lang.Exception io)
			{
				Engine.log(io);
			}
		}
		bi = null;
		System.gc();

		drawing = false;	
	}

	/**
	 * The image is one pixel larger than x by y, so that the outline's right and bottom edges at x
	 * and y fit inside; it draws a white box with a black border and both diagonals.
	 */
	private BufferedImage createBlankThumbnail(final int x, final int y)
	{
		BufferedImage bi = new BufferedImage(x + 1, y + 1, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g2 = (Graphics2D) bi.getGraphics();
		g2.setColor(Color.white);
		Rectangle r = new Rectangle(0,0,x,y);
		g2.fill(r);
		g2.setColor(Color.black);
		g2.draw(r);
		g2.drawLine(0, 0, x, y);
		g2.drawLine(0, y, x, 0);
		return bi;
	}

	
	/**
	 * w is the column count, since GridLayout(0, w) makes as many rows as needed, with a 5-pixel
	 * vertical gap. Labels use actualPageNumbers only when originalSize is at least 2 and the
	 * array covers the index, otherwise the 1-based position; originalSize 5, {3, 7} and three
	 * images give 3, 7, 3.
	 */
	public JScrollPane setupThumbnails(final int numberofImages, int [] actualPageNumbers, int originalSize, int w)
	{
		removeAll();
		thumbnailScrollPane.getViewport().add(ThumbnailPanel.this);
        setLayout(new GridLayout(0, w,0, 5));
        scrollRectToVisible(new Rectangle(0, 0, 1, 1));
        thumbnailScrollPane.getVerticalScrollBar().setUnitIncrement(80);

        BufferedImage blank = createBlankThumbnail(thumbW, thumbH);
		// Width -1 keeps the aspect ratio, scaling the 71x101 blank to height 100; one icon is
		// shared by every placeholder button.
		ImageIcon temp = new ImageIcon(blank.getScaledInstance(-1,thumbH, Image.SCALE_SMOOTH));
		
		isLandscape = new boolean[numberofImages];
		pageHeight = new int[numberofImages];
			
		pageButton = new JButton[numberofImages];
		
		buttonDrawn = new boolean[numberofImages];

		int actualPageNumber = 0;
		for (int ii=0; ii < numberofImages; ii++)
		{
			actualPageNumber = ii + 1;
			if (originalSize < 2)
			{
				pageButton[ii] = new JButton("( Image " + actualPageNumber + " )", temp);
			}
			else
			{
				if (actualPageNumbers != null && ii < actualPageNumbers.length)
				{	
					pageButton[ii] = new JButton("( Image " + actualPageNumbers[ii] + " )", temp);
				}
				else
				{	
					pageButton[ii] = new JButton("( Image " + actualPageNumber + " )", temp);
				}
			}
			isLandscape[ii] = false;
			pageHeight[ii] = thumbH;
			pageButton[ii].setVerticalTextPosition(SwingConstants.BOTTOM);
			pageButton[ii].setHorizontalTextPosition(SwingConstants.CENTER);
		
			// The first button gets a red border only when there is more than one image.
			if ( ii == 0 && numberofImages > 1)
			{
				pageButton[0].setBorder(BorderFactory.createLineBorder(Color.red));
			}
			else
			{	
				pageButton[ii].setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			}
			// GridLayout ignores the constraint, so buttons are placed in the order they are
			// added.
			add(pageButton[ii], BorderLayout.CENTER);
		}
		return thumbnailScrollPane;
	}
	/**
	 * Borders red at index n and empty elsewhere, so an n outside the array leaves no button
	 * highlighted.
	 */
	public void resetHighlightedThumbnail(final int n)
	{
		if (pageButton != null)
		{
			int length = pageButton.length;
			for (int ii=0; ii < length; ii++)
			{
				if (ii == n)
				{	
					pageButton[ii].setBorder(BorderFactory.createLineBorder(Color.red));
				}
				else
				{
					pageButton[ii].setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
				}
			}
		}
		return;
	}
	/**
	 * Returns the array itself, which is null before setupThumbnails.
	 */
	public Object [] getButtons()
	{
		return pageButton;
	}
	/**
	 * Also changes the default, so a later resetToDefault keeps thumbnails shown.
	 */
	public void setThumbnailsEnabled()
	{
		showThumbnailsdefault = true;
		showThumbnails = true;
	}
	public boolean isShownOnscreen()
	{
		return showThumbnails;
	}
	public void resetToDefault()
	{	
		showThumbnails = showThumbnailsdefault;
	}
	public void setIsDisplayedOnscreen(final boolean value)
	{
		showThumbnails = value;
	}
	
	/**
	 * Waits only when the panel is marked as shown; an interrupted sleep is printed and the wait
	 * goes on.
	 */
	public void stopProcessing()
	{
		if (isShownOnscreen())
		{
			if (drawing)
			{
				interrupt = true;
				while (drawing)
				{
					try
					{
						Thread.sleep(20);
					}
					catch(java.lang.InterruptedException ie)
					{
						ie.printStackTrace();
					}
				}
				interrupt = false;
			}
		}
	}
	public void addComponentListener()
	{
	}
	public void removeComponentListener()
	{
	}
	/**
	 * The same wait as stopProcessing, without the shown check.
	 */
	public void terminateDrawing()
	{
		if (drawing)
		{
			interrupt = true;
			while (drawing)
			{
				try
				{
					Thread.sleep(20);
				}
				catch(java.lang.InterruptedException ie)
				{
					ie.printStackTrace();
				}
			}
			interrupt = false;
		}
	}
	
	public void refreshDisplay()
	{
		// Lays the panel out again after buttons or icons change.
		validate();	
	} 
}
