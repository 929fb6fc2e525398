package com.brivolor.storage;

import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.VetoException;
import com.brivolor.hierarchy.HierarchyActionEvent;
import com.brivolor.hierarchy.HierarchyFile;
import com.brivolor.security.EncryptionUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The ReEncryptEvent class re-encrypts an encrypted file with a new
 * password. This event will only work on files that already exist.
 *
 * This may be used to change the password used on an existing
 * file.
 */
public class ReEncryptEvent extends Event {

    /** Just a way to 'encode' the password, so its not stored in clear text */
    private final static transient String ESPWD = "esreencryptevent";

    /**
     * Get a blank set of settings for this event. The subclass will have its
     * own custom settings. The settings should be sent through
     * {@link Event#getSettingsFromObject(Object)} before returning.
     *
     * @return empty byte array of settings so the UI can display them for the
     *         user to change and resubmit.
     */
    @Override
    public byte [] getEmptySettings() throws DataResourceException {
        ReEncryptEventEntity ee = new ReEncryptEventEntity();
        return Event.getSettingsFromObject(ee);
    }

    /**
     * Gets the event ready to be saved. In most cases you'll just
     * use the easy way of doing this:
     * <pre>
     *  <code>
     *  Object o = Event.getObjectFromSettings ( settings ) ;
     *  if (( o instanceof MyObject )) {
     *   ... verify values and possibly update them here ...
     *   byte [] newsettings = Event.getSettingsFromObjoect ( o ) ;
     *   return newsettings ;
     *  }
     *  </code>
     * </pre>
     * But in some circumstances you may need to attach a file, price sheet etc. to the
     * Event/Job before its actually saved to the database. This is a good place to do
     * that.
     * @return the new settings ready to be saved.
     * @throws DataResourceException Throw to cancel the add.
     */
    @Override
    public byte[] updateSettingsBeforeSave(StorageEngine se, byte[] settings) throws DataResourceException {
        Object o = Event.getObjectFromSettings(settings) ;
        if (!( o instanceof ReEncryptEventEntity)) {
            throw new DataResourceException("The reencrypt event save failed because the supplied settings was not a ReReEncryptEventEntity object.");
        }

        ReEncryptEventEntity ee = (ReEncryptEventEntity) o;

        // validate the password. They should be encoded when they get here
        // but if they were edited we need to know if they are not.
        String pwd = ee.getPassword();
        if (pwd == null) {
            throw new DataResourceException("The reencrypt event save failed because a valid password wasn't provided.");
        }
        try {
            // if they come from the UI, they'll be encoded so we'll decrypt them.
            // if they come in other ways they may not have been.
            pwd = EncryptionUtility.decryptString(pwd, ESPWD);
        } catch (Throwable t) {
            // if we couldn't decode, its likely that it was never encrypted.
        }
        // ok now lets encode it as we store encoded.
        pwd = EncryptionUtility.encryptString(pwd, ESPWD);

        // now verify the password they typed twice is who they say it is.
        String ver = ee.getVerifiedPassword();
        try {
            // if they come from the UI, they'll be encoded so we'll decrypt them.
            // if they come in other ways they may not have been.
            ver = EncryptionUtility.decryptString(ver, ESPWD);
        } catch (Throwable t) {
            // if we couldn't decode, its likely that it was never encrypted.
        }
        // ok now lets encode it as we store encoded.
        ver = EncryptionUtility.encryptString(ver, ESPWD);

        // now old password
        String oldpwd = ee.getOldPassword();
        try {
            // if they come from the UI, they'll be encoded so we'll decrypt them.
            // if they come in other ways they may not have been.
            oldpwd = EncryptionUtility.decryptString(oldpwd, ESPWD);
        } catch (Throwable t) {
            // if we couldn't decode, its likely that it was never encrypted.
        }
        // ok now lets encode it as we store encoded.
        oldpwd = EncryptionUtility.encryptString(oldpwd, ESPWD);

        // Make sure they typed it the same
        if (pwd != null && ver != null)
            if (!pwd.equals(ver)) {
                throw new DataResourceException("The reencrypt event save failed because the password and verify password doesn't match.");
            }

        // Set the encoded passwords they gave us.
        ee.setPassword(pwd);
        ee.setVerifiedPassword(ver);
        ee.setOldPassword(oldpwd);

        // create the new savable settings and return them.
        settings = Event.getSettingsFromObject(ee) ;

        return settings;
    }

    /**
     * Is the source of an event supported by this event type. HierarchyFile is a good type to support, but
     * Strings like "eventFired" and "saveFile" and any other actions that could actually be handled by
     * this event are totally acceptable, depending on your functionality.
     *
     * @param source - source of event (can never be null)
     * @return true if OK, FALSE if not supported.
     */
    @Override
    public boolean isSupported(StorageEngine se, Object source) {
        if (( source instanceof HierarchyFile)) {
            return true;
        }

        if (( source instanceof String)) {
            String s = (String) source ;

            // these are the actions this event is interested in.
            if (s.equalsIgnoreCase("eventFired") || s.equalsIgnoreCase("saveFile") ||
                    s.equalsIgnoreCase("getFile") || s.equalsIgnoreCase("deleteFile") ||
                    s.equalsIgnoreCase("searchEvent") || s.equalsIgnoreCase("checkIn") ||
                    s.equalsIgnoreCase("checkOut") || s.equalsIgnoreCase("ocrEvent"))
            return true ;
        }

        return false ;
    }

    /**
     * Execute event.
     *
     * @param act  - may be null if called from indexer??, but thats ok.
     * @param action - the action about to take place, this is important if you support more than one action from a single event.
     *                 and have different behavior based on the action. It could be "eventFired" if this was totally un-known.
     *                 This will be "callThisAsyncEvent" when this method was called for an Asynchronous event.
     * @param event - the event triggering this or 'EventHandler'. This will be the name of the event interface the action the
     *                 user took or the handler off, this could be "eventFired" if unknown. This will be Async event when
     *                 an Async event called this method.
     * @param before - was it before the event or after? true=before, false=after. This will be false on an Async event.
     * @param source - source of the event. MAY NOT BE NULL.
     * @param oldSource - source of the before event, this will be null on an AfterEvent or an AsyncEvent.
     * @param previousResults - if we are an additional event or action we may have results from other events or
     *                             actions. these are passed as a string array here. Hopefully this is null for the first event/action.
     * @param previousEvents - a list of previous events that where already fired.
     * @return return null to do the action normally, or return any object to have it used in the results but
     *          the parent action is vetoed so any changes will be roll-backed. null just means do not change the action
     *          just return an object to change the action and roll it back with these results.
     *          NOTE: The object you return goes into the result array for this action. Users must instanceof check
     *          is it is a string, integer etc. This really depends on the 'action' if you should send a string or
     *          another object back.
     * @throws com.brivolor.exception.VetoException throw a Veto event to 'stop' the action from being performed.
     * @throws com.brivolor.exception.DataResourceException - if event can't handle the source, or if an error occured
     *          note: any previous events/actions vetoed or roll-backed when this happens. The
     *          event 'prints' an error to the log when this cause DataResourceException needs to be sent.
     * @throws com.brivolor.exception.FriendlyException - same as DataResourceException but the message is user friendly and displayed on the UI screen.
     */
    @Override
    public Object execute(StorageEngine se, HierarchyActionEvent act, String action, String event, boolean before, Object source, Object oldSource,
                          Object[] previousResults, ArrayList previousEvents)
            throws DataResourceException, FriendlyException, VetoException {
        // ok now we'll actually do this event.

        Object o = Event.getObjectFromSettings(getSettings()) ;
        if (!( o instanceof ReEncryptEventEntity)) {
            throw new DataResourceException("The reencrypt event failed because the supplied settings was not a ReEncryptEntity object.");
        }

        // extract values from the settings we'll do something with
        ReEncryptEventEntity ee = (ReEncryptEventEntity) o;

        // validate the password.
        String pwd = ee.getPassword();
        String ver = ee.getVerifiedPassword();

        if (pwd != null && ver != null)
            if (!pwd.equals(ver)) {
                throw new DataResourceException("The reencrypt event failed because the password and verify password doesn't match.");
            }

        // now lets get the real string used to encrypt this file. :)
        try {
            pwd = EncryptionUtility.decryptString(pwd, ESPWD);
        } catch (Throwable ioe) {
            throw new DataResourceException("Error decoding the password: " + ioe.getMessage(), ioe);
        }
        // old
        String oldpwd = ee.getOldPassword();
        try {
            oldpwd = EncryptionUtility.decryptString(oldpwd, ESPWD);
        } catch (Throwable ioe) {
            throw new DataResourceException("Error decoding the old password: " + ioe.getMessage(), ioe);
        }

        // only a HierarchyFile source can be re-encrypted.
        if (( source instanceof HierarchyFile)) {
            HierarchyFile hf = (HierarchyFile) source;

            // if it is new, there is nothing todo, do a return now and leave it alone.
            if (Event.isNewObject(source)) {
                // if the file name was deleted and filename is unknown, lets just return the ID.
                if (hf.getName() == null) {
                    return "File with id '" + hf.getId() + "' was not re-encrypted because it is new.";
                }
                return "'" + hf.getName() + "' was not re-encrypted because it is new.";
            }

            // ok we fired before the save file. We can just set the password to
            // the new password and let the save do the encryption.
            if (before && action.equalsIgnoreCase("saveFile")) {

                // in this case we need to not decrypt, but lets check and set the
                // password and return.
                // only if it is actually encrypted.
                if (hf.getEncryptionPassword() != null && hf.getEncryptionPassword().length() > 0) {
                    String ep = hf.getEncryptionPassword();

                    if (!ep.equals(oldpwd)) {
                        // if the file name was deleted and filename is unknown, lets just return the ID.
                        if (hf.getName() == null) {
                            return "File with id '" + hf.getId() + "' had an encryption password set that doesn't match the 'old' password so re-encryption failed.";
                        }
                        return "'" + hf.getName() + "' had an encryption password set that doesn't match the 'old' password so re-encryption failed.";
                    }
                } else if (!se.isEncrypted(hf.getId())) {
                    // if the file name was deleted and filename is unknown, lets just return the ID.
                    if (hf.getName() == null) {
                        return "File with id '" + hf.getId() + "' was not re-encrypted because it is not encrypted to begin with.";
                    }
                    return "'" + hf.getName() + "' was not re-encrypted because it is not encrypted to begin with.";
                } else {
                   // no password set on the file yet, so it gets encrypted with the new one during save.
                   // update the password to the new one.
                   hf.setPasswordModeDecrypt(false);
                   hf.setEncryptionPassword(pwd);
                   // if the file name was deleted and filename is unknown, lets just return the ID.
                   if (hf.getName() == null) {
                       return "File with id '" + hf.getId() + "' will be encrypted on save.";
                   }
                   return "'" + hf.getName() + "' will be encrypted on save.";
                }

                // update the password to the new one.
                hf.setPasswordModeDecrypt(false);
                hf.setEncryptionPassword(pwd);

                // if the file name was deleted and filename is unknown, lets just return the ID.
                if (hf.getName() == null) {
                    return "File with id '" + hf.getId() + "' will be re-encrypted on save.";
                }
                return "'" + hf.getName() + "' will be re-encrypted on save.";
            }

            // now if it is not already encrypted, just return
            if (!se.isEncrypted(hf.getId())) {
                if (hf.getName() == null) {
                    return "File with id '" + hf.getId() + "' was not re-encrypted because it is not encrypted to begin with.";
                }
                return  "'" + hf.getName() + "' was not re-encrypted because it is not encrypted to begin with.";
            }

            // else get the file and re-encrypt it.
            hf = se.getFile(hf.getId()) ;

            // lets intelligently get the bytes. If they are given to us, then don't retrieve them.
            if (hf.getBytes() == null) {
                // ok now lets set the bytes from the database.
                hf.setBytes ( se.getFileBytes( hf.getId().toString() )) ;
            }
            byte [] bs = hf.getBytes() ;

            ByteArrayInputStream bis = new ByteArrayInputStream(bs);
            ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
            try {
                // decrypt with the old one.
                EncryptionUtility.decryptDataToStream(bis, baos, oldpwd, 0);
            } catch (DataResourceException dre) {
                String m = dre.getMessage();
                if (m != null) {
                    if (m.toLowerCase().indexOf("given final block not properly padded") >= 0) {
                        // the password was wrong.
                        if (hf.getName() == null) {
                            throw new DataResourceException("Re-encrypt failed because the old password is incorrect for file with id '" + hf.getId()  + "': " + m, dre);
                        }
                        throw new DataResourceException("Re-encrypt failed because the old password is incorrect for '" + hf.getName() + "': " + m, dre);
                    }
                }
                throw dre;
            }

            // now set the new bytes
            bs = baos.toByteArray() ;

            // set the bytes, make sure the password is not in decrypt mode for save.
            hf.setBytes ( bs ) ;

            // update the password to the new one.
            hf.setPasswordModeDecrypt(false);
            hf.setEncryptionPassword(pwd);

            // now save the file.
            HashMap hm = new HashMap ( ) ;
            if (se.getConvertUnsupportedImageFormats()) {
                hm.put("convert unsupported image viewer formats", hm);
            }
            hm.put("get dimensions", hm);
            hm.put("reencrypt", hm);

            se.saveFile(hf, hm, false);

            // if the file name was deleted and filename is unknown, lets just return the ID.
            if (hf.getName() == null) {
                return "File with id '" + hf.getId() + "' re-encrypted.";
            }
            return "'" + hf.getName() + "' re-encrypted.";
        }

        throw new DataResourceException("The reencrypt event failed because the source was not a HierarchyFile object.");
    }
}
