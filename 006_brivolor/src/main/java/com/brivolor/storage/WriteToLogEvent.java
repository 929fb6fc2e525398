/*
 * Appends configured text to a log file as an event fired by a storage engine operation. The
 * settings are an XML-encoded WriteToLogEventEntity. getEmptySettings produces a blank one, and
 * updateSettingsBeforeSave rejects settings that lack a file name or text. execute decodes the
 * current settings, expands tags in both fields and writes the text to the named file. isSupported
 * accepts every engine and source.
 */
package com.brivolor.storage;

import com.brivolor.data.StringValue;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.VetoException;
import com.brivolor.io.FileUtility;
import com.brivolor.io.xml.XMLUtility;

import java.io.File;
import java.io.IOException;

public class WriteToLogEvent
   extends Event
{
   public String getEmptySettings()
      throws DataResourceException
   {
      // The blank entity, encoded as XML, serves as the starting template that
      // updateSettingsBeforeSave later checks.
      WriteToLogEventEntity ee = new WriteToLogEventEntity();
      return XMLUtility.encode(ee);
   }

   /**
    * Checks that the settings name a log file and the text to write.
    */
   public String updateSettingsBeforeSave(StorageEngine se, String settings)
         throws DataResourceException
   {
      // Any decoded object that is not a WriteToLogEventEntity is rejected before its fields are
      // read.
      Object o = XMLUtility.decode(settings);
   	if (!(o instanceof WriteToLogEventEntity))
      {
         throw new DataResourceException("The write to log event save "
            + "failed because the supplied settings was not an " 
            + "WriteToLogEventEntity object.");
      }
      WriteToLogEventEntity ee = (WriteToLogEventEntity) o;

      String prog = ee.getLogFileName();
      if ((prog == null) || (prog.length() == 0))
      {
         throw new DataResourceException("The write to log event save "
            + "failed because there was no 'log file name'.");
      }

      String text = ee.getTextToWrite();
      if ((text == null) || (text.length() == 0))
      {
         throw new DataResourceException("The write to log event save "
            + "failed because there was no 'text to write'.");
      }

      // Validation only: the settings string is returned unchanged when both fields are present.
      return settings;
   }

   /**
    * Does a Storage Engine operation support this event type.
    */
   public boolean isSupported(StorageEngine se, Object source)
   {
   	// No engine or source is filtered out.
   	return true;
   }

   /**
    * Appends the configured text to the configured log file.
    */
   public Object execute(StorageEngine se, String action, String event,
         boolean before, Object source, Object oldSource,
         Object[] previousResults)
          throws DataResourceException, FriendlyException, VetoException
   {
   	// execute validates independently of the save-time check, working from whatever getSettings
   	// returns, including null.
   	String settings = getSettings();
   	if (settings == null)
      {
          throw new DataResourceException("The write to log event failed "
            + "because no settings were specified.");
      }

   	Object o = XMLUtility.decode(settings);
   	if (!(o instanceof WriteToLogEventEntity))
      {
         throw new DataResourceException("The write to log event failed "
            + "because the supplied settings was not an " 
            + "WriteToLogEventEntity object.");
      }
      WriteToLogEventEntity ee = (WriteToLogEventEntity) o;

      String prog = ee.getLogFileName();
      if ((prog == null) || (prog.length() == 0))
      {
         throw new DataResourceException("The write to log event failed "
            + "because there was no 'program file name'.");
      }
      // interpolate tags
      prog = StringValue.expandString(prog, true, se.getDateFormat(), 
         se.getTimestampFormat());
      prog = replaceTags(se, action, event, before, source, previousResults, 
         prog);

      String text = ee.getTextToWrite();
      if ((text == null) || (text.length() == 0))
      {
         throw new DataResourceException("The write to log event save "
            + "failed because there was no 'text to write'.");
      }
      // interpolate tags
      text = StringValue.expandString(text, true, se.getDateFormat(), 
         se.getTimestampFormat());
      text = replaceTags(se, action, event, before, source, previousResults, 
         text);

     	try
		{
      	// getBytes encodes the text with the platform default charset; the returned message names
      	// the expanded path.
      	FileUtility.write(new File(prog), text.getBytes(), true);
         return "Text written to '" + prog + "'";
      }
      catch (IOException ioe)
      {
         // The IOException is kept as the cause so its details reach the caller.
         throw new DataResourceException("The write to log event save "
            + "failed: " + ioe.getMessage(), ioe);
      }
   }
}
