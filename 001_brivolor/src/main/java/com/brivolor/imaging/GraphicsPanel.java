/*
 * Paints a background image and an ordered list of sprites onto a Swing component, optionally
 * repainting it continuously from a timer. Callers add and remove sprites, which stay sorted by Z
 * and then Y so that later ones overdraw earlier ones. Each paint goes through drawToGraphics,
 * which clears, draws into an off-screen volatile image when one can be made, and copies that
 * image to the screen. If making that image throws, painting goes straight to the given Graphics
 * from then on. Decoded frame images are cached in a map shared by every panel, keyed by each
 * sprite's current frame value.
 */
package com.brivolor.imaging;

import com.brivolor.engine.Engine;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComponent;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.animation.timing.TimingTargetAdapter;

public final class GraphicsPanel extends JComponent
{
	/**
	 * Gives the anonymous repaint target below a reference to this panel.
	 */
	private final GraphicsPanel gp = this;
	/**
	 * Graphics of backBuffer; while null, every drawing step falls back to the Graphics passed to
	 * drawToGraphics.
	 */
	private Graphics2D bbg = null;
	private Image backBuffer = null;
	/**
	 * Set once creating the back buffer throws and never cleared, so later paints stop trying to
	 * create it.
	 */
	private boolean noBackBuffer = false;
	private ArrayList sprites = new ArrayList();
	/**
	 * Static, so every panel shares it; frames with the same frame value get the same image even
	 * if their file names differ.
	 */
	private static HashMap spriteImages = new HashMap();
	private Image background = null;
	private Animator animator = null;

	public GraphicsPanel(boolean useAnimator)
	{
		setPreferredSize(new Dimension(750,572));
		setSize(725,572);
		if (useAnimator)
		{
			// Runs while the panel is in a window, repainting about every 30 ms; with useAnimator
			// false, repaints come only from callers.
			animator = new Animator(-1, repaintTimer);
			animator.setResolution(30);
			animator.setStartDelay(1);
			animator.start();
		}
	}

	/**
	 * Restarts the animator when the panel is added back to a window after removeNotify stopped
	 * it.
	 */
	@Override
	public void addNotify()
	{
		super.addNotify();
		if ((animator != null) && (!animator.isRunning()))
			animator.start();
	}

	@Override
	public void removeNotify()
	{
		if ((animator != null) && animator.isRunning())
			animator.stop();
		super.removeNotify();
	}

	/**
	 * Sets the background image of the image panel.
	 * 
	 * @param value
	 */
	public void setBackgroundImage(Image value)
	{
		// Value must be non-null because its size is read first; an image that has not loaded yet
		// reports -1 and so never matches the buffer size.
		int w = value.getWidth(null);
		int h = value.getHeight(null);
		background = value;
		if (backBuffer == null)
			return;
		int bw = backBuffer.getWidth(null);
		int bh = backBuffer.getHeight(null);
		if ((w != bw) || (h != bh))
		{
			// A size mismatch drops the buffer, and the next paint rebuilds it at the component's
			// size.
			backBuffer.flush();
			backBuffer = null;
		}
	}

	public Image getBackgroundImage()
	{
		return background;
	}

	public void addSprite(Sprite value)
	{
		// Inserts before the first sprite that has a higher Z, or the same Z and a higher Y, than
		// the new one, else appends; later entries paint over earlier ones.
		for (int i = 0; i < sprites.size(); i++)
		{
			Sprite cur = (Sprite) sprites.get(i);
			if (cur.equals(value))
				return; // No duplicates!
			if (value.getZ() < cur.getZ())
			{
				sprites.add(i, value);
				return;
			}
			if ((value.getZ() == cur.getZ()) && (value.getY() < cur.getY()))
			{
				sprites.add(i, value);
				return;
			}
		}
		sprites.add(value);
		//Sprites are now drawn from first to last.
	}

	public void removeSprite(Sprite value)
	{
		sprites.remove(value);
	}

	/**
	 * Field initializers run before the constructor body, so this is already set when the
	 * constructor creates the Animator.
	 */
	private TimingTarget repaintTimer = new TimingTargetAdapter()
	{
		@Override
		public void timingEvent(float f)
		{
			gp.repaint();
		}
	};

	@Override
	public void update(Graphics g)
	{
		// Draws the scene only; unlike paint, it does not draw child components afterwards.
		drawToGraphics((Graphics2D) g);
	}

	@Override
	public void paint(Graphics g)
	{
		if (g == null)
			return;
		drawToGraphics((Graphics2D) g);
		// Components added to the panel (the applet's label and button) are drawn over the scene.
		paintChildren(g);
	}

	/**
	 * Clears through the back buffer when there is one, otherwise through a Graphics it gets from
	 * the component and disposes of itself.
	 */
	public final void clear()
	{
		if (bbg != null)
		{
			bbg.setClip(0, 0, getWidth(), getHeight());
			bbg.clearRect(0, 0, getWidth(), getHeight());
		}
		else
		{
			Graphics g2 = getGraphics();
			if (g2 != null)
			{
				g2.clearRect(0, 0, getWidth(), getHeight());
				g2.dispose();
			}
		}
	}

	public final void drawToGraphics(Graphics2D g2)
	{
		if (g2 == null)
			return;
		clear();
		// A resized component makes the old buffer the wrong size, so it is discarded and
		// recreated below.
		if ((backBuffer != null) && ((backBuffer.getWidth(null) != getWidth()) || (backBuffer.getHeight(null) != getHeight())))
		{
			backBuffer.flush();
			backBuffer = null;
		}
		if ((backBuffer == null) && (!noBackBuffer))
			try
			{
				int wid = getWidth();
				int he = getHeight();
				// The old buffer's Graphics is disposed before a new buffer replaces it.
				if (bbg != null)
					bbg.dispose();
				bbg = null;
				backBuffer = VolatileImageUtility.createVolatileImage(wid, he);
				try
				{
					bbg = (Graphics2D) backBuffer.getGraphics();
					bbg.setFont(ImageEngine.getMainFont());
				}
				catch (Throwable t)
				{
					g2.setFont(ImageEngine.getMainFont());
				}
			}
			catch (Throwable t)
			{
				noBackBuffer = true;
			}

		if (backBuffer != null)
			try
			{
				// A volatile image can lose its contents, so it is checked before each frame; a
				// failure here is only printed.
				VolatileImageUtility.validateImage(backBuffer);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		// Kept so that opaque sprites and the final state can go back to the caller's composite.
		Composite defaultComposite = g2.getComposite();
		if (bbg != null)
			bbg.setComposite(defaultComposite);
		else
			g2.setComposite(defaultComposite);

		// draw the background
		if (bbg != null)
		{
			bbg.setClip(0, 0, getWidth(), getHeight());
			if (background != null)
				bbg.drawImage(background, 0, 0, this);
		}
		else
		{
			g2.setClip(0, 0, getWidth(), getHeight());
			if (background != null)
				g2.drawImage(background, 0, 0, this);
		}

		// draw each sprite in the array
		int size = sprites.size();
		for (int i = 0; i < size; i++)
		{
			Sprite current = (Sprite) sprites.get(i);
			String frameValue = current.getCurrentFrameValue();
			Image img = (Image) spriteImages.get(frameValue);
			// On a cache miss, the file is decoded, copied into a volatile image, and only that
			// copy is cached.
			if (img == null)
			{
				String fn = current.getCurrentFrameImageFileName();
				try
				{
					img = JAIDecoderUtility.decodeAsBuffered(fn);
					Image volatileImage = VolatileImageUtility.createVolatileImage(img);
					img.flush();
					img = volatileImage;
					spriteImages.put(frameValue, img);
				}
				catch (Throwable ie)
				{
					// Nothing is cached on failure, so the decode is tried again on the next
					// paint.
					Engine.log(ie);
				}
			}
			int x, y, w, h, orgw, orgh;

			if (current.getAlpha() != 1)
			{
				if (bbg != null)
					bbg.setComposite(AlphaComposite.getInstance(
							AlphaComposite.SRC_OVER, current.getAlpha()));
				else
					g2.setComposite(AlphaComposite.getInstance(
							AlphaComposite.SRC_OVER, current.getAlpha()));
			}
			else
			{
				// opaque sprites must not inherit a previous sprite's alpha
				if (bbg != null)
					bbg.setComposite(defaultComposite);
				else
					g2.setComposite(defaultComposite);
			}
			x = current.getX();
			y = current.getY();
			orgw = current.getWidth();
			orgh = current.getHeight();
			w = orgw;
			h = orgh;
			// For example, a 75x116 sprite at scale 0.5 draws into 37x58 pixels, while the source
			// rectangle stays the full 75x116; X and Y are used as the top-left corner.
			float scale = current.getScale();
			if (scale != 1)
			{
				w = (int) (w * scale);
				h = (int) (h * scale);
			}
			if (bbg != null)
			{
				// Clipping to the sprite's rectangle keeps each draw inside its own box.
				bbg.setClip(x, y, w, h);
				if (scale != 1)
					bbg.drawImage(img, x, y, x + w, y + h, 0, 0, orgw, orgh,
							this);
				else
					bbg.drawImage(img, x, y, w, h, this);
			}
			else
			{
				g2.setClip(x, y, w, h);
				if (scale != 1)
					g2.drawImage(img, x, y, x + w, y + h, 0, 0, orgw, orgh,
							this);
				else
					g2.drawImage(img, x, y, w, h, this);
			}
		}
		// Only the finished buffer reaches the screen; on the direct path, the clip and composite
		// are reset so that children painted afterwards are not clipped to the last sprite.
		if (bbg != null)
			g2.drawImage(backBuffer, 0, 0, this);
		else
		{
			g2.setClip(0, 0, getWidth(), getHeight());
			g2.setComposite(defaultComposite);
		}
	}
}
