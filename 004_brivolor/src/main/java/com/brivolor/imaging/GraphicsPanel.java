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

/**
 * A component that contains the graphics and sprite rendering code.
 * Double buffering is employed when a back buffer can be created.
 */

public final class GraphicsPanel extends JComponent {

  /**
   * The anonymous timing target uses this field to reach the enclosing panel.
   */
  private final GraphicsPanel panel = this;

  private Graphics2D backBufferGraphics = null;

  private Image backBuffer = null;

  /**
   * Set once buffer creation throws and never cleared, so later draws skip creation and render
   * straight to the given context.
   */
  private boolean noBackBuffer = false;

  private ArrayList sprites = new ArrayList();

  /**
   * Static, so every panel shares one cache keyed by frame value; an entry is added only after a
   * frame decodes successfully.
   */
  private static HashMap spriteImages = new HashMap();

  private Image background = null;

  private Animator animator = null;

  private TimingTarget repaintTimer = new TimingTargetAdapter(){
     /**
      * {@inheritDoc}
      */
     public void timingEvent(float fraction) {
        // Runs on the animator's timing thread; repaint only queues a paint request with Swing.
        panel.repaint();
     }
  };


  /**
   * Construct a new graphics panel. Passing true to the parameter
   * allows a timer to be used, passing false allows the panel to not
   * use anything for repaints. Passing true is only useful when
   * the panel is to be animated or used as the main rendering target.
   *
   * @param useAnimator specifies if a timer is to be used to
   * force a repaint
   */

  public GraphicsPanel( boolean useAnimator ) {

    super();

    setPreferredSize( new Dimension(750,572) );
    // The back buffer is sized from getWidth and getHeight when drawn, not from these
    // values.
    setSize( 725, 572 );

    if ( useAnimator ) {

      // A duration of -1 means the animator runs until stopped. With a 30 ms resolution it fires
      // about 33 repaint requests per second.
      animator = new Animator(-1, repaintTimer);
      animator.setResolution(30);
      animator.setStartDelay(1);
      animator.start();

    } //end if

  } //end constructor


  /**
   * {@inheritDoc}
   */

  public void addNotify() {

    super.addNotify();

    if ( animator != null && ! animator.isRunning() )
      animator.start();

  } //end method


  /**
   * {@inheritDoc}
   */

  public void removeNotify() {

    if ( animator != null && animator.isRunning() )
      animator.stop();

    super.removeNotify();

  } //end method


  /**
   * Set the background image that will appear behind the
   * sprite objects.
   *
   * @param value the image to use
   */

  public void setBackgroundImage( Image value ) {

    // The value must not be null. An image that has not finished loading reports -1 here, which
    // never matches the buffer size.
    int w = value.getWidth(null);
    int h = value.getHeight(null);
    background = value;

    if ( backBuffer != null ) {

      int bw = backBuffer.getWidth(null);
      int bh = backBuffer.getHeight(null);

      // On a size mismatch the buffer is dropped, and the next draw creates a new one at the
      // component's current size.
      if ( w != bw || h != bh ) {

        dropBackBuffer();

      } //end if

    } //end if

  } //end method


  /**
   * Release the back buffer and its graphics context.
   */

  private void dropBackBuffer() {

    backBuffer.flush();
    backBuffer = null;

    if ( backBufferGraphics != null ) {

      backBufferGraphics.dispose();
      backBufferGraphics = null;

    } //end if

  } //end method


  /**
   * Return the current background image object.
   *
   * @return the current background image
   */

  public Image getBackgroundImage() {

    return background;

  } //end method


  /**
   * Add a sprite object to the compositor queue. This
   * object will then be rendered at the z position specified
   * by its value.
   *
   * @param value the sprite object to add
   */

  public void addSprite( Sprite value ) {

    // The sprite goes before the first entry with a greater z or with the same z and a greater y;
    // otherwise it is appended. Entries are drawn in list order, so later ones appear on top. If
    // an equal sprite is found first, the call does nothing.
    for ( int i = 0; i < sprites.size(); i++ ) {

      Sprite cur = (Sprite)sprites.get(i);

      if ( cur.equals(value) ) {

        return;

      }
      else if ( value.getZ() < cur.getZ() ) {

        sprites.add(i, value);
        return;

      }
      else if ( value.getZ() == cur.getZ() && value.getY() < cur.getY() ) {

        sprites.add(i, value);
        return;

      } //end if

    } //end for

    sprites.add(value);

  } //end method


  /**
   * Remove a sprite object from the composite queue.
   *
   * @param value the sprite object to remove
   */

  public void removeSprite( Sprite value ) {

    // Removes only the first entry equal to the value; an absent value is ignored.
    sprites.remove(value);

  } //end method


  /**
   * {@inheritDoc}
   */

  public void update( Graphics g ) {

    drawToGraphics((Graphics2D)g);

  } //end method


  /**
   * {@inheritDoc}
   */

  public void paint( Graphics g ) {

    if ( g != null ) {

      drawToGraphics((Graphics2D)g);

    } //end if

  } //end method


  /**
   * Clear the graphics context or back buffer.
   */

  public final void clear() {

    // With no buffer, this clears through a fresh component context, which is null while the panel
    // is not displayable.
    if ( backBufferGraphics != null ) {
      backBufferGraphics.setClip( 0, 0, getWidth(), getHeight() );
      backBufferGraphics.clearRect( 0, 0, getWidth(), getHeight() );
    }
    else {

      Graphics g2 = getGraphics();

      if ( g2 != null ) {
        g2.clearRect( 0, 0, getWidth(), getHeight() );
        g2.dispose();
      }

    } //end if

  } //end method


  /**
   * Draw the contents of the sprite queue to the specified
   * graphics context. The sprites are rendered to a back buffer
   * if possible, then it is copied to the graphics context
   * in a single draw (double buffering).
   *
   * @param g2 the graphics context to use
   */

  public final void drawToGraphics( Graphics2D g2 ) {

    if ( g2 == null ) return;

    // Clearing happens before the buffer is created, so on the first draw it clears the component
    // itself.
    clear();

    //set back buffer graphics

    if ( backBuffer != null && ( backBuffer.getWidth(null) != getWidth() || backBuffer.getHeight(null) != getHeight() ) )
      dropBackBuffer();

    if ( backBuffer == null && ! noBackBuffer ) {

      try {

        int width = getWidth();
        int height = getHeight();
        backBuffer = VolatileImageUtility.createVolatileImage( width, height );

        //assert font settings

        try {

          backBufferGraphics = (Graphics2D)backBuffer.getGraphics();
          backBufferGraphics.setFont( ImageEngine.getMainFont() );

        }
        catch( Throwable ex ) {

          g2.setFont( ImageEngine.getMainFont() );

        } //end try

      }
      catch( Throwable ex ) {

        noBackBuffer = true;

      } //end try

    } //end if

    //validate back buffer

    if ( backBuffer != null ) {

      try {

        // Volatile contents can be lost between frames. A validation failure is only printed, and
        // drawing continues.
        VolatileImageUtility.validateImage(backBuffer);

      }
      catch( Exception ex ) {

        ex.printStackTrace();

      } //end try

    } //end if

    //set composite

    Composite defaultComposite = g2.getComposite();

    // Copying g2's composite resets any alpha left by the last sprite of the previous frame.
    if ( backBufferGraphics != null )
      backBufferGraphics.setComposite( defaultComposite );
    else
      g2.setComposite( defaultComposite );

    //paint the default background

    if ( backBufferGraphics != null ) {

      //clip size

      backBufferGraphics.setClip( 0, 0, getWidth(), getHeight() );

      if ( background != null )
        backBufferGraphics.drawImage( background, 0, 0, this );

    }
    else {

      //clip size

      g2.setClip( 0, 0, getWidth(), getHeight() );

      if ( background != null )
        g2.drawImage( background, 0, 0, this );

    } //end if

    //enumerate over sprites and paint them

    int size = sprites.size();
    for ( int i = 0; i < size; i++ ) {

      Sprite current = (Sprite)sprites.get(i);

      String frameValue = current.getCurrentFrameValue();

      //get the cached image of this frame

      Image img = (Image)spriteImages.get(frameValue);

      // If decoding fails, img stays null and nothing is cached, so decoding is retried on every
      // later frame.
      if ( img == null ) {

        //load the image using the jai utility

        String fileName = current.getCurrentFrameImageFileName();

        try {

          // The decoded image is copied into a volatile image, and the decoded copy is then
          // flushed.
          img = JAIDecoderUtility.decodeAsBuffered(fileName);

          //convert to volatile image

          Image newImage = VolatileImageUtility.createVolatileImage(img);

          //flush the old image

          img.flush();

          //save the new image

          img = newImage;

          //cache to images map

          spriteImages.put( frameValue, img );

        }
        catch( Throwable t ) {

          Engine.log(t);

        } //end try

      } //end if

      //set alpha

      if ( current.getAlpha() != 1.0f ) {

        if ( backBufferGraphics != null )
          backBufferGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, current.getAlpha()));
        else
          g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, current.getAlpha() ) );

      }
      else {

        //opaque sprites use the default composite

        if ( backBufferGraphics != null )
          backBufferGraphics.setComposite( defaultComposite );
        else
          g2.setComposite( defaultComposite );

      } //end if

      //draw this sprite

      int x = current.getX();
      int y = current.getY();
      int orgw = current.getWidth();
      int orgh = current.getHeight();
      int w = orgw;
      int h = orgh;

      float scale = current.getScale();

      // Sizes are truncated. For example, 100x50 at scale 1.5 gives 150x75, and at 0.33 gives
      // 33x16. The source rectangle stays the full original size.
      if ( scale != 1.0f ) {

        w = (int)(w * scale);
        h = (int)(h * scale);

      } //end if

      if ( backBufferGraphics != null ) {

        backBufferGraphics.setClip( x, y, w, h );

        if ( scale != 1.0f )
          backBufferGraphics.drawImage( img, x, y, x + w, y + h, 0, 0, orgw, orgh, this );
        else
          backBufferGraphics.drawImage( img, x, y, w, h, this );

      }
      else {

        g2.setClip( x, y, w, h );

        if ( scale != 1.0f )
          g2.drawImage( img, x, y, x + w, y + h, 0, 0, orgw, orgh, this );
        else
          g2.drawImage( img, x, y, w, h, this );

      } //end if

    } //end for

    //draw the back buffer image, if set

    if ( backBufferGraphics != null ) {

      // The whole frame reaches the screen in one copy.
      g2.drawImage( backBuffer, 0, 0, this );

    } //end if

  } //end method


} //end class
