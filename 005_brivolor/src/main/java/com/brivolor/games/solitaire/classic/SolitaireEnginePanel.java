/*
 * Edits a solitaire engine's settings in a panel shown inside an OK/CANCEL option dialog.
 * setInitializer passes any incoming initializer through SerialUtility.copy before keeping it.
 * Both a null value and one of another type are first replaced by SolitaireEngine's static
 * default. The static showDialog returns the chosen settings, while the instance showGUI stores
 * them or throws VetoException on cancel.
 */
package com.brivolor.games.solitaire.classic;

import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EnginePanel;
import com.brivolor.exception.VetoException;
import com.brivolor.io.Log;
import com.brivolor.io.SerialUtility;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class SolitaireEnginePanel extends EnginePanel implements ActionListener
{
   /**
    * The working initializer; getInitializer replaces it with the static default whenever it is
    * null or of another type.
    */
   private EngineInitializer initializer = null;

   public SolitaireEnginePanel()
   {
      initComponents();
   }

   public static void main(String[] args)
   {
      // Shows the dialog with no parent and, because the initializer is null, the static default
      // settings.
      showDialog(null, null);
   }

   public final static EngineInitializer showDialog(JFrame parent,
           EngineInitializer initializer)
   {
      if (initializer == null)
      {
         initializer = SolitaireEngine.getStaticInitializer();
      }

      SolitaireEnginePanel ip = new SolitaireEnginePanel();

      ip.setInitializer(initializer);

      Object[] options =
              {
         "OK", "CANCEL"
      };

      int result = JOptionPane.showOptionDialog(parent, ip, "Solitaire Settings",
              JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null,
              options, options[0]);

      // Index 0 is OK. CANCEL (1) or closing the dialog (-1) returns the initializer that was
      // passed in or defaulted.
      if (result == 0)
      {
         return ip.getInitializer();
      }
      else
      {
         return initializer;
      }
   }

   public EngineInitializer getInitializer()
   {
      SolitaireEngineInitializer ie = null;

      // A null value fails instanceof as well, so an unset initializer is filled with the static
      // default on first read. The result is null only if that default is null too.
      if (initializer instanceof SolitaireEngineInitializer == false)
      {
         initializer = SolitaireEngine.getStaticInitializer();
      }

      ie = (SolitaireEngineInitializer) initializer;

      return ie;
   }

   public void setInitializer(EngineInitializer value)
   {
      SolitaireEngineInitializer ie = null;

      if (value instanceof SolitaireEngineInitializer == false)
      {
         value = SolitaireEngine.getStaticInitializer();
      }

      try
      {
         // If SerialUtility.copy throws, the error is logged and null is stored, which
         // getInitializer later turns into the default.
         ie = (SolitaireEngineInitializer) SerialUtility.copy(
                 (SolitaireEngineInitializer) value);
      }
      catch (Throwable t)
      {
         Log.put(t);
      }

      initializer = ie;

      initializer = ie;
   }

   public void showGUI(JFrame parent, boolean modal) throws VetoException
   {
      if (initializer == null)
      {
         initializer = SolitaireEngine.getStaticInitializer();
      }

      // A second panel is shown rather than this one; on OK its initializer is stored here through
      // setInitializer.
      SolitaireEnginePanel ip = new SolitaireEnginePanel();

      ip.setInitializer(initializer);

      Object[] options =
              {
         "OK", "CANCEL"
      };

      int result = JOptionPane.showOptionDialog(parent, ip, "Solitaire Settings",
              JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null,
              options, options[0]);

      if (result == 0)
      {
         setInitializer(ip.getInitializer());
      }
      else
      {
         // Signals cancel to the caller; SolitaireEngine.showPropertiesDialog returns on it
         // without saving.
         throw new VetoException();
      }
   }

   private void initComponents()
   {
   }

   public void actionPerformed(ActionEvent e)
   {
      e.getActionCommand();
   }
}
