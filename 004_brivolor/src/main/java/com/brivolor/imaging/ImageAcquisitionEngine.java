package com.brivolor.imaging;

import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.SkinLookAndFeelObject;
import com.brivolor.io.FileUtility;
import com.brivolor.io.GUIDUtility;
import com.brivolor.io.Log;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.nativeos.windows.WIA;
import com.brivolor.security.LicenseEngine;
import com.brivolor.splash.Splash;
import com.brivolor.storage.FileSystemMonitorThread;
import com.brivolor.storage.PrinterDriverEngine;
import com.brivolor.storage.PrinterDriverLauncherEngine;

import java.io.File;
import java.util.ArrayList;

/**
 * The Image Acquisition Engine is responsible for capturing images via WIA
 * and handing them to a printer driver engine.
 */

public class ImageAcquisitionEngine extends DistributedEngine {

   boolean owner = false;

   FileSystemMonitorThread cmt = null;

   /**
    * Construct a new Image Acquisition Engine.
    */

   public ImageAcquisitionEngine() {

      super();

   } // end constructor

   /**
    * Construct a new ImageAcquisitionEngine with the specified name. The name is
    * used when creating file storage paths.
    * 
    * @param engineName
    *           the name of the engine to create
    */

   public ImageAcquisitionEngine(String engineName) throws InitializeException {

      super(engineName);

   } // end constructor

   /**
    * Construct a new ImageAcquisitionEngine from the specified name and the
    * specified xmlString. The name is used when creating file storage paths.
    * 
    * @param engineName
    *           the name of the engine to create
    * @param xmlString
    *           an string in XML that is the serialized form of a Image
    *           Acquisition Engine Initializer
    */

   public ImageAcquisitionEngine(String engineName, String xmlString) throws InitializeException {

      super(engineName, xmlString);

   } // end constructor

   /**
    * Construct a new ImageAcquisitionEngine from the specified name and the
    * DistributedEngineInitializer object. The name is used when creating file
    * storage paths.
    * 
    * @param engineName
    *           the name of the engine to create
    * @param dei
    *           an instance of 'com.brivolor.distributed.DistributedEngineInitializer'
    * @see com.brivolor.distributed.DistributedEngineInitializer
    */

   public ImageAcquisitionEngine(String engineName, DistributedEngineInitializer dei) throws InitializeException {

      super(engineName, dei);

   } // end constructor

   /**
    * {@inheritDoc}
    */

   protected EngineInitializer getDefaultEngineInitializer(String engineName) throws InitializeException {

      ImageAcquisitionEngineInitializer nei = new ImageAcquisitionEngineInitializer(engineName);
      // The default initializer names no GUI class.
      nei.setGUIClassName(null);

      return nei;

   } // end method

   /**
    * {@inheritDoc}
    */

   protected void initializeCallback() throws InitializeException {

   } // end method

   public void setAcquisitionMode(String value) {

      ((ImageAcquisitionEngineInitializer) getProperties()).setAcquisitionMode(value);

   } // end method

   public String getAquisitionMode() {

      return ((ImageAcquisitionEngineInitializer) getProperties()).getAcquisitionMode();

   } // end method

   public void setPrinterDriverEngineName(String value) {

      ((ImageAcquisitionEngineInitializer) getProperties()).setPrinterDriverEngineName(value);

   } // end method

   public String getPrinterDriverEngineName() {

      return ((ImageAcquisitionEngineInitializer) getProperties()).getPrinterDriverEngineName();

   } // end method

   /**
    * Capture images via WIA and pass them to the configured printer driver engine.
    * 
    * @return true if the capture was processed
    */

   public boolean capture() throws DataResourceException {

      // The whole capture holds this engine's monitor, so concurrent calls run one at a time.
      synchronized (this) {

         String printerEngineName = getPrinterDriverEngineName();

         // Without a printer engine name the method returns false before anything is captured.
         if ( printerEngineName == null ) {

            return false;

         } // end if
         
         // A fresh GUID directory under the WIA temp directory keeps each capture's output apart.
         String path = WIA.getTempDirectory() + File.separator + GUIDUtility.generateGUIDString();
         
         WIA.captureFiles( path, ImageFormat.PNG.getMimeType() );
         
         // The launch and print steps below run only when this list holds entries. When it is
         // empty, capture returns true without printing.
         ArrayList files = new ArrayList();
         File[] captured = new File(path).listFiles();
         for ( int c = 0; captured != null && c < captured.length; c++ ) files.add(captured[c].getPath());
         java.util.Collections.sort(files);
         
         //find the printer driver engine whose local process space will handle pages

         Engine engine = EngineRegistry.getEngine(printerEngineName);

         //most likely not local or previously initialized, create a new engine

         if ( engine == null ) {

            try {

               // Each branch adds the auto license before constructing the engine and removes it
               // in a finally block.
               LicenseEngine.addAutoLicense(printerEngineName);

               String engineClass = null;

               try {

                  // If the XML lookup fails, engineClass stays null and a PrinterDriverEngine is
                  // created.
                  engineClass = XMLEngine.getEngineClassFromXML(printerEngineName);

               }
               catch ( Throwable t ) {}

               String printerLauncherClass = PrinterDriverLauncherEngine.class.getName();

               boolean printerDriver = true;

               // Only a case-insensitive match on the launcher class name selects the launcher
               // engine.
               if ( engineClass != null && engineClass.equalsIgnoreCase(printerLauncherClass) ) {

                  try {

                     engine = new PrinterDriverLauncherEngine(printerEngineName);

                     // confirm at least one output file

                     Object[] fns = files.toArray();

                     if ( fns != null && fns.length > 0 ) {

                        // print via command line

                        String[] fileNames = new String[fns.length];

                        for ( int w = 0; w < fns.length; w++ ) {

                           fileNames[w] = (String) fns[w];

                        }

                        try {

                           // A VetoException makes capture return false; any other throwable
                           // propagates.
                           boolean rv = ((PrinterDriverLauncherEngine) engine).launch(fileNames);

                           return rv;

                        }
                        catch ( VetoException ve ) {

                        }
                        catch ( Throwable e ) {

                           throw e;

                        }

                        return false;

                     } // end if

                  }
                  finally {

                     LicenseEngine.removeAutoLicense(printerEngineName);

                  } // end try

               }
               else {

                  try {

                     engine = new PrinterDriverEngine(printerEngineName);

                  }
                  finally {

                     LicenseEngine.removeAutoLicense(printerEngineName);

                  } // end try

               } // end if

            }
            catch ( InitializeException ie ) {

               // Wrapped so that creation failures reach callers as the declared
               // DataResourceException.
               throw new DataResourceException(ie.getMessage(), ie);

            } // end try

         }
         else if ( engine instanceof PrinterDriverEngine ) {

            LicenseEngine.addAutoLicense(engine.getName());

            try {

               PrinterDriverEngine driver = (PrinterDriverEngine) engine;

               // An engine already in the registry is restarted before it is used.
               driver.restart();

            }
            finally {

               LicenseEngine.removeAutoLicense(printerEngineName);

            } // end try

         }
         else if ( engine instanceof PrinterDriverLauncherEngine ) {

            LicenseEngine.addAutoLicense(engine.getName());

            try {

               PrinterDriverLauncherEngine launcher = (PrinterDriverLauncherEngine) engine;

               launcher.restart();

               // confirm at least one output file

               Object[] fns = files.toArray();

               if ( fns != null && fns.length > 0 ) {

                  // print via command line

                  String[] fileNames = new String[fns.length];

                  for ( int w = 0; w < fns.length; w++ ) {

                     fileNames[w] = (String) fns[w];

                  }

                  try {

                     boolean rv = launcher.launch(fileNames);

                     return rv;

                  }
                  catch ( VetoException ve ) {

                  }
                  catch ( Throwable e ) {

                     throw e;

                  }

                  return false;

               } // end if

            }
            finally {

               LicenseEngine.removeAutoLicense(printerEngineName);

            } // end try

         } // end if

         // enqueue and send it

         try {

            // confirm at least one output file

            Object[] fns = files.toArray();

            if ( fns != null && fns.length > 0 ) {

               // enqueue to printer daemon

               String[] fileNames = new String[fns.length];

               for ( int w = 0; w < fns.length; w++ ) {

                  fileNames[w] = (String) fns[w];

               }

               try {

                  // A launcher with files has already returned above. Any engine here that is not
                  // a PrinterDriverEngine fails this cast.
                  PrinterDriverEngine driverEngine = (PrinterDriverEngine) engine;

                  driverEngine.printFiles(fileNames);

               }
               catch ( Throwable e ) {

                  throw e;

               } // end try

            } // end if

         }
         catch ( Throwable t ) {

            throw t;

         } // end try

      }

      // Returns true even when no files were printed.
      return true;

   } // end method

   /**
    * Null entries and missing files are skipped. A failed delete is logged, and the loop continues
    * with the next file.
    */
   private void removeFilesSafely(String[] fileNames) {

      for ( int i = 0; i < fileNames.length; i++ ) {

         if ( fileNames[i] != null && FileUtility.exists(fileNames[i]) ) {

            try {

               FileUtility.delete(fileNames[i]);

            }
            catch ( Throwable t ) {

               log(t);

            }

         } // end if

      } // end for

   } // end method

   /**
    * Builds the default initializer from a throwaway engine and encodes it as XML; returns null on
    * BaseException.
    */
   public static String getStaticInitializerString() {

      try {

         EngineInitializer ei = null;

         ei = (new ImageAcquisitionEngine()).getDefaultEngineInitializer();

         return XMLUtility.encode(ei);

      }
      catch ( BaseException ie ) {

         return null;

      } // end try

   } // end method

   public static EngineInitializer getStaticInitializer() {

      try {

         EngineInitializer ei = null;

         ei = (new ImageAcquisitionEngine()).getDefaultEngineInitializer();

         return ei;

      }
      catch ( BaseException ie ) {

         return null;

      } // end try

   } // end method

   /**
    * Return the current version.
    * 
    * @return the version of the engine
    */

   public static String getVersion() {

      return "1.0.0";

   } // end method

   /**
    * Application entry point.
    */

   public static void main(String[] args) {

      try {

         // set the output log file location

         XMLEngine.setXMLDirectory(FileUtility.getWorkingDirectory());

         // sets the look and feel

         SkinLookAndFeelObject.init();

         // use the default engine name if no arguments are given

         if ( args == null || args.length < 1 ) {

            // With no arguments, main reruns itself with the default name and then exits, so the
            // code below never sees an empty array.
            String[] defaultName = { "Image Acquisition Engine" };

            main(defaultName);

            System.exit(0);

         }

         // change the LicenseEngine mp and productVersion fields

         LicenseEngine.mp = "iae";
         // These fields are set before the engine is constructed.
         LicenseEngine.productVersion = PrinterDriverEngine.getVersion();

         // the engine's xml file has a priority

         String engineXmlPath = XMLEngine.getEngineXMLFullPathName(args[0]);

         // An existing XML file for this engine moves the XML directory to its location.
         if ( engineXmlPath != null ) {

            // set the output log file location

            XMLEngine.setXMLDirectory(engineXmlPath);

         }

         // this is a provisional log file, if the engine is created below it will
         // be replaced

         String logPath = XMLEngine.getXMLDirectory() + File.separator + "logs" + File.separator + "main" + ".log";

         // This provisional log is used until the engine exists and its own log replaces it.
         Log.initialize(logPath);

         // create and run the engine

         try {

            try {

               Splash.hide();

            }
            catch ( Throwable t ) {}

            // create the engine this has the highest chance of throwing an exception

            LicenseEngine.addAutoLicense(args[0]);

            ImageAcquisitionEngine ie = null;

            try {

               ie = new ImageAcquisitionEngine(args[0]);

            }
            finally {

               LicenseEngine.removeAutoLicense(args[0]);

            } // end try

            // set the output log file location again for the engine

            String engineLogPath = XMLEngine.getXMLDirectory() + File.separator + "logs" + File.separator + ie.getName() + ".log";

            Log.initialize(engineLogPath);

            try {

               ie.capture();

            }
            catch ( FriendlyException fe ) {

               throw fe;

            } // end try

         }

         catch ( Throwable e ) {

            throw e;

         } // end try

         // end the application

         System.exit(0);

      }
      catch ( Throwable t ) {

         // Any failure, including Errors, is logged and shown in a dialog. System.exit is not
         // reached on this path.
         Engine.log(t);

         GUIEngine.showFriendlyErrorDialog(t, "the ES File System Monitor Engine");

      } // end try

   } // end method

} // end class
