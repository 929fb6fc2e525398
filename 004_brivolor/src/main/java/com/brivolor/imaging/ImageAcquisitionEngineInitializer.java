package com.brivolor.imaging;

import com.brivolor.distributed.DistributedEngineInitializer;

/**
 * An XML serializable/deserializable class that is used to
 * initialize Image Acquisition Engine objects. Methods
 * with semantic naming are provided for retreival and storage
 * of data.
 */

public class ImageAcquisitionEngineInitializer extends DistributedEngineInitializer {

   /**
    * This is the default acquisition mode and the only mode named here.
    */
   public static final String WIA = "WIA";

   /**
    * The default engine name that capture looks up in the registry; null makes capture return
    * false.
    */
   private String printerDriverEngineName = "Printer Driver Engine";

   private String acquisitionMode = WIA;

   /**
    * Construct a ImageAcquisitionEngineInitializer
    */

   public ImageAcquisitionEngineInitializer() {

      super();

   } // end constructor

   /**
    * Construct a ImageAcquisitionEngineInitializer with the specified name.
    * 
    * @param engineName
    *           the name to use
    */

   public ImageAcquisitionEngineInitializer(String engineName) {

      super(engineName);

   } // end contructor

   public String getPrinterDriverEngineName() {

      return printerDriverEngineName;

   } // end method

   public void setPrinterDriverEngineName(String value) {

      printerDriverEngineName = value;

   } // end method

   public String getAcquisitionMode() {

      return acquisitionMode;

   } // end method

   public void setAcquisitionMode(String value) {

      // Stored without validation.
      acquisitionMode = value;

   } // end method

} // end class
