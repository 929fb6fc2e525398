package com.brivolor.games.solitaire.classic;

import com.brivolor.distributed.DistributedEngineInitializer;

public class SolitaireEngineInitializer extends DistributedEngineInitializer
{
   /**
    * Logging is on unless the saved properties turn it off.
    */
   private boolean useLogFile = true;

   /**
    * Null until set. The array is stored and returned as is, without copying.
    */
   private SolitairePlayer [] potentialPlayers = null;

   public SolitaireEngineInitializer()
   {
   }

   public SolitaireEngineInitializer(String engineName)
   {
      super(engineName);
   }

   /**
    * Returns true if logging should be enabled.
    *
    * @return true if logging should be enabled.
    */
   public boolean getUseLogFile()
   {
      return useLogFile;
   }

   /**
    * Set the useLogFile flag.
    *
    * @param value
    */
   public void setUseLogFile(boolean value)
   {
      useLogFile = value;
   }

   public SolitairePlayer[] getPotentialPlayers()
   {
      return potentialPlayers;
   }

   public void setPotentialPlayers(SolitairePlayer[] values)
   {
      potentialPlayers = values;
   }


}
