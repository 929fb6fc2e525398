package com.brivolor.imaging;

import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.InitializeException;

import java.awt.Font;

/**
 * The Imaging Engine is responsible for wrapping up classes responsible for loading and translating images.
 */

public class ImageEngine extends DistributedEngine {

  /**
   * Shared by every panel and returned as is, so callers may receive null; GraphicsPanel applies
   * it to its drawing context.
   */
  private static Font mainFont = null;

  /**
   * Create a new ImageEngine
   */

  public ImageEngine() {

    super();

  } //end constructor


  /**
   * Constructor an ImageEngine with the specified name. The name is
   * used when creating file storage paths.
   *
   * @param engineName the name of the engine to create
   */

  public ImageEngine( String engineName ) throws InitializeException {

    super( engineName );

  } //end contructor


  /**
   * Constructor an ImageEngine from the specified name and the specified xmlString. The
   * name is used when creating file storage paths.
   *
   * @param engineName the name of the engine to create
   * @param xmlString an string in XML that is the serialized form of an Image Engine Initializer
   */

  public ImageEngine( String engineName, String xmlString ) throws InitializeException {

    super(engineName, xmlString);

  } //end contructor


  /**
   * Constructor a new ImageEngine from the specified name and the
   * DistributedEngineInitializer object. The name is used when creating file storage paths.
   *
   * @param engineName the name of the engine to create
   * @param dei an instance of 'com.brivolor.distributed.DistributedEngineInitializer'
   */

  public ImageEngine( String engineName, DistributedEngineInitializer dei ) throws InitializeException {

    super(engineName,dei);

  } //end constructor


  /**
   * {@inheritDoc}
   */

  protected void initializeCallback() throws InitializeException {
  }


  /**
   * {@inheritDoc}
   */

  protected EngineInitializer getDefaultEngineInitializer(String engineName) throws InitializeException {

    // The default initializer carries only the engine name.
    ImageEngineInitializer nei = new ImageEngineInitializer(engineName);

    return nei;

  } //end method


  /**
   * Return the static initializer string; none is provided.
   *
   * @return null
   */

  public static String getStaticInitializerString() {

    // Always null, so callers must handle a missing initializer string.
    return null;

  } //end method


  /**
   * Return the amount of free video memory, or 0 if it cannot be determined.
   *
   * @return the free video memory
   */

  public static int getFreeVideoMemory() {

    // Any throwable, including native Errors, maps to 0, so 0 means either no free memory or an
    // unknown amount.
    try {

      return VolatileImageUtility.getFreeVideoMemory();

    }
    catch( Throwable t ) {

      return 0;

    } //end try

  } //end method


  /**
   * Return the main font used for rendering.
   *
   * @return the main font, or null if none is set
   */

  public static Font getMainFont() {

    return mainFont;

  } //end method

  /**
   * Return the version of the Imaging Engine as a String.
   *
   * @return the version of the Imaging Engine
   */

  public static String getVersion() {

    return "1.1.0";

  } //end method


} //end class
