/*
 * Sets up and runs a solitaire engine on the DistributedEngine base, with its settings held in a
 * SolitaireEngineInitializer. The log-file accessors cast the engine's properties object to that
 * type, so the properties must be one of those. main resolves the XML directory, builds the engine
 * by name and optionally starts logging. It then either opens the settings dialog or runs execute,
 * and disposes all frames at the end whatever happened.
 */
package com.brivolor.games.solitaire.classic;

import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.gui.swing.SkinLookAndFeelObject;
import com.brivolor.io.FileUtility;
import com.brivolor.io.Log;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.LicenseEngine;
import com.brivolor.splash.Splash;

import java.io.File;

import javax.swing.JFrame;

public class SolitaireEngine extends DistributedEngine
{

   public SolitaireEngine()
   {
      super();
   }

   public SolitaireEngine(String name) throws InitializeException
   {
      super(name);
   }

   public SolitaireEngine(String name, String xmlString)
           throws InitializeException
   {
      super(name, xmlString);
   }

   public SolitaireEngine(String name, DistributedEngineInitializer dei)
           throws InitializeException
   {
      super(name, dei);
   }

   protected EngineInitializer getDefaultEngineInitializer(String name)
           throws InitializeException
   {
      SolitaireEngineInitializer nei = new SolitaireEngineInitializer(name);
      // The default settings carry a null GUI class name.
      nei.setGUIClassName(null);
      return nei;
   }

   protected void initializeCallback() throws com.brivolor.exception.InitializeException
   {
   }

   /**
    * Writes the flag into the current properties object; properties of any other type make the
    * cast throw ClassCastException.
    */
   public void setUseLogFile(boolean values)
   {
      ((SolitaireEngineInitializer) getProperties()).setUseLogFile(values);
   }

   public boolean getUseLogFile()
   {
      return ((SolitaireEngineInitializer) getProperties()).getUseLogFile();
   }

   public void execute() throws DataResourceException, VetoException
   {
   }

   /**
    * Returns the default settings encoded as XML, or null when building or encoding them throws a
    * BaseException.
    */
   public static String getStaticInitializerString()
   {
      try
      {
         EngineInitializer ei = getStaticInitializer();
         return XMLUtility.encode(ei);
      }
      catch (com.brivolor.exception.BaseException ie)
      {
         return null;
      }
   }

   public static EngineInitializer getStaticInitializer()
   {
      try
      {
         EngineInitializer ei = null;
         // Builds a throwaway engine with the no-argument constructor only to obtain its default
         // initializer. A BaseException yields null, which callers such as SolitaireEnginePanel
         // then receive.
         ei = new SolitaireEngine().getDefaultEngineInitializer();
         return ei;
      }
      catch (BaseException ie)
      {
         return null;
      }
   }

   public static String getVersion()
   {
      return "1.0.0";
   }

   public void showPropertiesDialog() throws DataResourceException
   {
      SolitaireEnginePanel ip = new SolitaireEnginePanel();
      ip.setInitializer(getProperties());

      // A maximized, visible frame serves as the owner of the modal settings dialog. The finally
      // below disposes it whether the dialog is confirmed or cancelled.
      JFrame jf = new JFrame();

      jf.setName("ES My Solitaire Engine");

      jf.setTitle(jf.getName());

      jf.pack();

      GUIUtility.maximizeFrame(jf);

      jf.setVisible(true);

      GUIUtility.setFocus(jf);

      try
      {
         // Cancelling throws VetoException, which returns here before anything is replaced or
         // saved.
         ip.showGUI(jf, true);
      }
      catch (VetoException ve)
      {
         return;
      }
      finally
      {
         jf.dispose();
      }

      EngineInitializer ie = ip.getInitializer();

      // Only a non-null edited initializer replaces the engine's properties, and it is persisted
      // right after.
      if (ie != null)
      {
         setProperties(ie);
         saveProperties();
      }
   }

   public static void main(String[] args)
   {
      try
      {
         // The working directory is set first so getEngineXMLFullPathName can resolve the engine's
         // own directory, which then becomes the XML directory.
         XMLEngine.setXMLDirectory(FileUtility.getWorkingDirectory());

         SkinLookAndFeelObject.init();

         // With no arguments the engine name defaults to My Solitaire Engine.
         if (args == null || args.length < 1)
         {
            args = new String[1];
            args[0] = "My Solitaire Engine";
         }

         // The license fields are set before the engine is constructed.
         LicenseEngine.mp = "cpe";
         LicenseEngine.productVersion = getVersion();

         String np = XMLEngine.getEngineXMLFullPathName(args[0]);

         XMLEngine.setXMLDirectory(np);

         String lf = XMLEngine.getXMLDirectory() + File.separator + "logs" +
                 File.separator + "main" + ".log";

         try
         {
            // A failure to hide the splash screen is swallowed so startup continues.
            Splash.hide();
         }
         catch (Throwable t)
         {
         }

         SolitaireEngine ie = new SolitaireEngine(args[0]);

         boolean useLogFile = ie.getUseLogFile();

         // The log path actually used is logs/<engine name>.log under the resolved XML directory,
         // and the log is opened only when the settings enable it.
         lf =
                 XMLEngine.getXMLDirectory() + File.separator + "logs" +
                 File.separator + ie.getName() + ".log";

         if (useLogFile)
         {
            Log.initialize(lf);
         }

         // A second argument of -settings, matched in any case, opens the settings dialog and
         // returns without running the engine.
         if (args.length > 1 && args[1] != null &&
                 args[1].equalsIgnoreCase("-settings"))
         {
            ie.showPropertiesDialog();
            return;
         }

         // Full logging is switched on only for a normal run, after the settings path has been
         // ruled out.
         if (useLogFile)
         {
            Log.setLogAll(true);
         }

         try
         {
            // A VetoException from execute ends the run quietly, without the error dialog.
            ie.execute();
         }
         catch (VetoException ve)
         {
            return;
         }
      }
      catch (Throwable t)
      {
         // Any other failure, including one while constructing the engine, is logged and shown in
         // a friendly error dialog.
         Engine.log(t);
         GUIEngine.showFriendlyErrorDialog(t, "the ES My Solitaire Engine");
      }
      finally
      {
         // Runs on every exit path, including the settings and veto returns.
         GUIUtility.disposeAllFrames();
      }
   }
}
