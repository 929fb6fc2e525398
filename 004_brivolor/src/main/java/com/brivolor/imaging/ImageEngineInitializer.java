package com.brivolor.imaging;

import com.brivolor.engine.EngineInitializer;

/**
 * An XML serializable/deserializable class that is used to initialize ImageEngine objects. Methods
 * with semantic naming are provided for retreival and storage of data.
 */

public class ImageEngineInitializer extends EngineInitializer {

  /**
   * Construct an ImageEngineInitializer
   */

  public ImageEngineInitializer() {

    // Adds no state of its own; all settings come from EngineInitializer.
    super();

  } //end constructor


  /**
   * Construct an ImageEngineInitializer with the specified name.
   *
   * @param engineName the name to use
   */

  public ImageEngineInitializer( String engineName ) {

    super( engineName );

  } //end constructor


} //end class
