package com.brivolor.storage;
import com.brivolor.data.IntValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.io.FileUtility;

import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

public class FileSystemStorageSyncEngine extends DistributedEngine implements ActionListener, MouseListener {

	/**
	 * Human-readable entries for every copy, download and delete, appended before each
	 * notifyFilesSynced call. Only appends appear here.
	 */
	private java.util.ArrayList lastFilesSynced = new java.util.ArrayList();

	/**
	 * Walks f and mirrors each entry by name under dest. Files are visited first, and
	 * subdirectories only when recursive is set. The results of the recursive calls are not
	 * checked, so the directory branches return true whatever the children did.
	 */
	private boolean pullFileSystemIfRemoteNewer(java.io.File f, FileSystemStorageSyncSourceItem item, java.io.File dest, boolean remoteAlwaysPushed, boolean recursive, String startTag, com.brivolor.data.IntValue counter) throws DataResourceException {

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}

		pauseCheck();

		if (dest.isDirectory() && f.isDirectory()) {
			java.io.File sources[] = null;
			try {
				sources = FileUtility.getFiles(f);
				// When f lists no files, the call returns false here and the subdirectory pass
				// below is never reached for this directory.
				if (sources == null || sources.length <= 0)
					return false;
			}
			catch (java.io.IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
			for (int x = 0; x < sources.length; x++) {
				java.io.File nd = null;
				try {
					// Each child maps to dest's canonical path plus the child's own name. For
					// example, f/x.doc maps to dest/x.doc.
					nd = new java.io.File(dest.getCanonicalPath() + java.io.File.separator + sources[x].getName());
				}
				catch (java.io.IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
				pullFileSystemIfRemoteNewer(sources[x], item, nd, remoteAlwaysPushed, recursive, startTag, counter);
			}
			if (recursive == true) {
				try {
					sources = FileUtility.getDirectories(f);
					if (sources == null || sources.length <= 0)
						return false;
				}
				catch (java.io.IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
				for (int x = 0; x < sources.length; x++) {
					java.io.File nd = null;
					try {
						nd = new java.io.File(dest.getCanonicalPath() + java.io.File.separator + sources[x].getName());
					}
					catch (java.io.IOException ioe) {
						throw new DataResourceException(ioe.getMessage(), ioe);
					}
					pullFileSystemIfRemoteNewer(sources[x], item, nd, remoteAlwaysPushed, recursive, startTag, counter);
				}
				return true;
			}
			else
				return true;
		}
		else if (dest.isDirectory() && f.isFile()) {
			// A single source file aimed at a directory is redirected to the same-named entry
			// inside it. The recursive call then compares the two files.
			java.io.File sources[] = { f };
			for (int x = 0; x < sources.length; x++) {
				java.io.File nd = null;
				try {
					nd = new java.io.File(dest.getCanonicalPath() + java.io.File.separator + sources[x].getName());
				}
				catch (java.io.IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
				pullFileSystemIfRemoteNewer(sources[x], item, nd, remoteAlwaysPushed, recursive, startTag, counter);
			}
			return true;
		}

		else if (dest.isFile() && f.isDirectory()) {
			try {
				// The throw sits inside the try only so that an IOException from getCanonicalPath
				// is also wrapped. Either way the caller gets DataResourceException.
				throw new DataResourceException("The source '" + f.getCanonicalPath() + "' cannot be a directory while the destination '" + dest.getCanonicalPath() + "' is a file.");
			}
			catch (java.io.IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
		}

		TimestampValue tv = new TimestampValue(new java.sql.Timestamp(f.lastModified()));
		boolean push = false;
		long remotetime;
		long localtime;
		localtime = dest.lastModified();

		if (tv == null)
			push = true;
		else {
			remotetime = tv.getValue().getTime();
			if (remotetime >= localtime)
				push = false;
			else
				push = true;
		}
		// A destination that does not exist reports length 0, so a non-empty source is copied on
		// this size check.
		if (push == false && remoteAlwaysPushed == true) {
			long remotesize;
			long localsize;
			remotesize = dest.length();
			localsize = f.length();
			if (remotesize != localsize)
				push = true;
		}

		// Availability is checked again between the comparison and the copy, so a stop requested
		// meanwhile aborts before anything is written.
		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}

		pauseCheck();

		if (push == true) {
			try {
				// The tooltip shows the count before this file; it is incremented only after the
				// copy succeeds.
				String st = startTag + ": " + counter.getValue() + " files processed.  Copying '" + f.getName() + "'...";
				updateSystemTrayToolTip(st);
				com.brivolor.io.FileUtility.copy(f, dest);

				lastFilesSynced.add(f.getCanonicalPath() + " copied to " + dest.getCanonicalPath());
				notifyFilesSynced();
				counter.setValue(counter.getValue() + 1);
				updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				if (item != null) {
					// Copying the source's modification time onto the copy makes the two times
					// equal on the next run.
					if (item.getUpdateLocalModifiedDateOnPush() == true)
						dest.setLastModified(f.lastModified());
				}
				return true;
			}
			catch (java.io.IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
		}
		return false;
	}

	/**
	 * Prompts only when encryption and prompting are both enabled and the item has no stored
	 * password; otherwise returns null. Returns null when the dialog is cancelled or closed. Only
	 * a password mismatch loops back to the prompt; an empty password, an empty verify field or a
	 * password over 32 characters throws VetoException instead.
	 */
	private String promptForEncryptionPassword(FileSystemStorageSyncSourceItem item) throws com.brivolor.exception.VetoException, com.brivolor.exception.DataResourceException {

		String pwd = null;

		if (item.getEncryptionEnabled() && item.getPromptForEncryptionPassword() && item.getEncryptionPassword() == null) {

			/* Prompt the user for the password (if necessary) */
			debug(this, "Prompting for encryption password...");
			while (true) {
				javax.swing.JPanel msg = new javax.swing.JPanel();
				msg.setLayout(new java.awt.BorderLayout());
				javax.swing.JLabel ip2 = new javax.swing.JLabel("Password:           ");
				msg.add("West", ip2);
				javax.swing.JPasswordField jt = new javax.swing.JPasswordField();
				jt.setColumns(32);
				msg.add("East", jt);

				javax.swing.JPanel msg2 = new javax.swing.JPanel();
				msg2.setLayout(new java.awt.BorderLayout());
				javax.swing.JLabel ip3 = new javax.swing.JLabel("Verify Password:           ");
				msg2.add("West", ip3);
				javax.swing.JPasswordField jt3 = new javax.swing.JPasswordField();
				jt3.setColumns(32);
				msg2.add("East", jt3);

				javax.swing.JPanel msg3 = new javax.swing.JPanel();
				msg3.setLayout(new java.awt.BorderLayout());
				msg3.add("North", msg2);
				msg3.add("South", msg);

				javax.swing.JOptionPane c = new javax.swing.JOptionPane(msg3);
				String buttons[] = { "Ok", "Cancel" };
				c.setOptions(buttons);
				javax.swing.JDialog jd2 = c.createDialog(null, "ES File Sync Encryption");
				jd2.setModal(true);
				jd2.setVisible(true);

				Object o = c.getValue();
				jd2.dispose();

				// getValue yields null when the dialog is closed without a choice, and the equals
				// test also rejects "Cancel".
				if (o == null || !o.equals(buttons[0]))
					return pwd;

				pwd = jt.getText();

				if (pwd == null || pwd.length() <= 0)
					throw new com.brivolor.exception.VetoException("Encryption requires a password.");
				else {
					String pwd2 = jt3.getText();
					if (pwd2 == null || pwd2.length() <= 0)
						throw new com.brivolor.exception.VetoException("Please re-type the password.  The verify didn't match.");
					else {
						int lgth = pwd.length();
						// Only the first field is length-checked, which is enough because the two
						// fields must also be equal.
						if (lgth > 32)
							throw new com.brivolor.exception.VetoException("The maximum length allowed is 32 characters.");
						else {
							if (pwd.equals(pwd2)) {
								// The password is stored on the item, so later calls skip the
								// prompt entirely.
								item.setEncryptionPassword(pwd);
								return pwd;
							}
							else
								GUIEngine.showMessageDialog("Please re-type the password.  The verify didn't match.", "Try Again", null, 300, 100, true);
						}
					}
				}

			}
		}
		return pwd;
	}

	/**
	 * Pulls when the remote date differs in either direction, or when the dates match but the
	 * sizes differ. A missing remote date means there is no remote file; in sync mode the local
	 * file is then deleted, and the call still returns false.
	 */
	private boolean pullIfRemoteDifferent(RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, boolean addEncryptExtension, java.io.File f, String fileId, boolean syncMode, String startTag, IntValue counter) throws DataResourceException {

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}

		pauseCheck();

		TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);

		boolean pull = false;
		long remotetime;
		long localtime;
		localtime = f.lastModified();
		remotetime = 0;

		if (tv == null) {
			pull = false;
			if (syncMode == true) {
				/* No remote file: sync on, delete from local source */
				try {
					FileUtility.delete(f, false, false);

					lastFilesSynced.add(f.getCanonicalPath() + " deleted.");
					notifyFilesSynced();
					counter.setValue(counter.getValue() + 1);
					updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				}
				catch (ThreadDeath tdd) {
					throw tdd;
				}
				catch (Throwable fnf) {
					try {
						log("Cound not delete: '" + f.getCanonicalPath() + "': " + fnf.getMessage(), "warning", re);
					}
					catch (java.io.IOException ioe) {
						// the warning is skipped if the path cannot be resolved
					}
				}
			}
			return false;
		}
		else {
			remotetime = tv.getValue().getTime();
			if (remotetime != localtime)
				pull = true;
			else
				pull = false;
		}
		if (pull == false) {
			/* Check the file sizes too */
			long remotesize = re.getRemoteFileSize(fileId);
			long localsize = f.length();
			if (remotesize != localsize)
				pull = true;
		}

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}

		pauseCheck();

		if (pull == true) {
			try {
				// The download goes to a sibling ".estmp" file so that a failed or partial
				// transfer never overwrites f. The finally block below deletes that temp file
				// unless the move has already cleared tmpFile.
				java.io.File tmpFile = new java.io.File(f.getCanonicalPath() + ".estmp"); // temp file to download to
				try {
					re.getRemoteFileBytesInPieces(tmpFile, fileId);

					pauseCheck();

					// Encryption is detected from the downloaded bytes, not from the name. f is
					// then reassigned, so the logging, date update and id cache below all use the
					// new name. For example, "a.txt" becomes "a.txt.esenc", while "b.ESENC" keeps
					// its name.
					if (addEncryptExtension == true && isESEncrypted(tmpFile) == true) {
						/* The downloaded file is ES encrypted */
						String suf = FileUtility.getSuffix(f); /* Get the file extension (without the '.') */
						java.io.File oldf = tmpFile;
						if (suf == null || !suf.equalsIgnoreCase("esenc")) {
							/* The original file did not have the esenc suffix.  Add it. */
							f = new java.io.File(f.getCanonicalPath() + ".esenc");
						}
						FileUtility.move(tmpFile, f, true);
						tmpFile = null;
					}
					else {
						FileUtility.move(tmpFile, f, true); // rename the file to match the initial file that was requested to be pulled
						tmpFile = null;
					}
					lastFilesSynced.add(f.getCanonicalPath() + " downloaded.");
					notifyFilesSynced();
					counter.setValue(counter.getValue() + 1);
					updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
					// Either the local date is set to the remote date or the remote date is set to
					// the local date. In both cases the two times match afterwards, so the next
					// pass sees no date difference for this file.
					if (item != null && item.getUpdateLocalModifiedDateOnPush() == true)
						f.setLastModified(remotetime);
					else
						re.updateRemoteFileLastModifiedDate(fileId, String.valueOf(f.lastModified())); /* Keep in sync */
					// item is dereferenced here without a null check, so reaching a completed pull
					// requires a non-null item.
					putLocalFileId(f, fileId, null, item.getIdCacheFile(), true, item);
					return true;
				}
				finally {
					if (tmpFile != null && tmpFile.exists()) {
						try {
							FileUtility.delete(tmpFile);
						}
						catch (Exception ex) {
							log("Could not delete temp file '" + tmpFile + "' after trying to pull remote file", "warning", re);
						}
					}
				}
			}
			catch (java.io.IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
		}
		return false;
	}

	/**
	 * Pulls only when the remote date is strictly newer, so equal times are skipped. A size
	 * difference forces a pull only when remoteAlwaysPulled is set. A file with no remote date is
	 * skipped.
	 */
	private boolean pullIfRemoteNewer(RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, boolean addEncryptExtension, java.io.File f, String fileId, boolean remoteAlwaysPulled, String startTag, IntValue counter) throws DataResourceException {

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}

		pauseCheck();

		TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);

		boolean pull = false;
		long remotetime;
		long localtime;
		localtime = f.lastModified();
		remotetime = 0;

		if (tv == null) {
			try {
				debug(this, "Skipping file '" + f.getCanonicalPath() + "' and id '" + fileId + "' because no last modified date was found.");
			}
			catch (java.io.IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
			pull = false;
			return false;
		}
		else {
			remotetime = tv.getValue().getTime();
			if (remotetime <= localtime) {
				try {
					debug(this, "Skipping file '" + f.getCanonicalPath() + "' and id '" + fileId + "' the remote file has an older last modified date than the local file.");
				}
				catch (java.io.IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
				pull = false;
			}
			else {
				try {
					debug(this, "Obtaining file '" + f.getCanonicalPath() + "' and id '" + fileId + "'.");
				}
				catch (java.io.IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
				pull = true;
			}
		}
		if (pull == false && remoteAlwaysPulled == true) {
			/* Check the file sizes too */
			long remotesize = re.getRemoteFileSize(fileId);
			long localsize = f.length();
			if (remotesize != localsize)
				pull = true;
		}

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}

		pauseCheck();

		if (pull == true) {
			try {
				String st = startTag + ": " + counter.getValue() + " files processed.  Downloading '" + f.getCanonicalPath() + "'...";
				updateSystemTrayToolTip(st);

				java.io.File tmpFile = new java.io.File(f.getCanonicalPath() + ".estmp"); // temp file to download to
				try {
					re.getRemoteFileBytesInPieces(tmpFile, fileId);

					if (addEncryptExtension == true && isESEncrypted(tmpFile) == true) {
						/* The downloaded file is ES encrypted */
						String suf = FileUtility.getSuffix(f); /* Get the file extension (without the '.') */
						java.io.File oldf = tmpFile;
						if (suf == null || !suf.equalsIgnoreCase("esenc")) {
							/* The original file did not have the esenc suffix.  Add it. */
							String oldPath = f.getCanonicalPath();
							f = new java.io.File(oldPath + ".esenc");
							debug(this, "Adding .esenc to extension of '" + oldPath + "'");
						}
						FileUtility.move(tmpFile, f, true);
						tmpFile = null;
					}
					else {
						FileUtility.move(tmpFile, f, true); // rename the file to match the initial file that was requested to be pulled
						tmpFile = null;
					}
					String msg = f.getCanonicalPath() + " downloaded.";
					lastFilesSynced.add(msg);
					debug(this, msg);
					notifyFilesSynced();
					counter.setValue(counter.getValue() + 1);
					String msg2 = startTag + ": " + counter.getValue() + " files processed.";
					updateSystemTrayToolTip(msg2);
					if (item != null && item.getUpdateLocalModifiedDateOnPush() == true)
						f.setLastModified(remotetime);
					else {
						re.updateRemoteFileLastModifiedDate(fileId, String.valueOf(f.lastModified())); /* keep in sync */
					}
					// Called before the id cache is written, so a pause here leaves the file
					// downloaded but not yet recorded.
					pauseCheck();

					putLocalFileId(f, fileId, null, item.getIdCacheFile(), true, item);
					return true;
				}
				finally {
					if (tmpFile != null && tmpFile.exists()) {
						try {
							FileUtility.delete(tmpFile);
						}
						catch (Exception ex) {
							log("Could not delete temp file '" + tmpFile + "' after trying to pull remote file", "warning", re);
						}
					}
				}
			}
			catch (java.io.IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
		}
		return false;
	}

	/**
	 * Updates the file date/time based on the remote file.  It updates the local file if the item says so, else it updates the remote
	 * modified date to the local one.
	 */
	private boolean updateLocalDateFromRemote(RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, java.io.File f, String fileId, String startTag, IntValue counter) throws DataResourceException {

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}

		pauseCheck();

		TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);

		long remotetime;
		remotetime = 0;

		if (tv == null) {
			return false;
		}
		else {
			f.lastModified();
			remotetime = tv.getValue().getTime();

			if (item != null && item.getUpdateLocalModifiedDateOnPush() == true)
				f.setLastModified(remotetime);
			else
				re.updateRemoteFileLastModifiedDate(fileId, String.valueOf(f.lastModified())); /* Keep in sync */
			putLocalFileId(f, fileId, null, item.getIdCacheFile(), true, item);

			String st = startTag + ": " + counter.getValue() + " files processed.  Refreshed date/time for '" + f.getName() + "'...";
			updateSystemTrayToolTip(st);
			return true;
		}
	}

	/**
	 * Here dest is the side copied from and f is the one overwritten. The copy happens when dest
	 * is strictly newer, or when the sizes differ and remoteAlwaysPulled is set.
	 */
	private boolean pullIfRemoteLocalFileSystemNewer(java.io.File f, FileSystemStorageSyncSourceItem item, java.io.File dest, boolean remoteAlwaysPulled, String startTag, IntValue counter) throws DataResourceException {

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}

		pauseCheck();

		TimestampValue tv = new TimestampValue(new java.sql.Timestamp(dest.lastModified()));

		boolean pull = false;
		long remotetime;
		long localtime;
		localtime = f.lastModified();
		remotetime = 0;

		if (tv == null) {
			pull = false;
			return false;
		}
		else {
			remotetime = tv.getValue().getTime();
			if (remotetime <= localtime)
				pull = false;
			else
				pull = true;
		}
		if (pull == false && remoteAlwaysPulled == true) {
			/* Check the file sizes too */
			long remotesize = dest.length();
			long localsize = f.length();
			if (remotesize != localsize)
				pull = true;
		}

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}

		pauseCheck();

		if (pull == true) {
			try {
				String st = startTag + ": " + counter.getValue() + " files processed.  Copying '" + dest.getName() + "'...";
				updateSystemTrayToolTip(st);
				com.brivolor.io.FileUtility.copy(dest, f);

				lastFilesSynced.add(dest.getCanonicalPath() + " copied to " + f.getCanonicalPath());
				notifyFilesSynced();
				counter.setValue(counter.getValue() + 1);
				updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				if (item != null) {
					if (item.getUpdateLocalModifiedDateOnPush() == true)
						f.setLastModified(dest.lastModified());
				}
				return true;
			}
			catch (java.io.IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
		}
		return false;
	}

	/**
	 * Copies dest over f whenever the times differ in either direction, or when the times match
	 * but the sizes differ.
	 */
	private boolean pullIfRemoteLocalFileSystemDifferent(java.io.File f, FileSystemStorageSyncSourceItem item, java.io.File dest, boolean syncMode, String startTag, IntValue counter) throws DataResourceException {

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}

		pauseCheck();

		TimestampValue tv = new TimestampValue(new java.sql.Timestamp(dest.lastModified()));

		boolean pull = false;
		long remotetime;
		long localtime;
		localtime = f.lastModified();
		remotetime = 0;

		if (tv == null) {
			pull = false;
			if (syncMode == true) {
				/* No remote file: sync on, delete from local source */
				try {
					FileUtility.delete(f, false, false);

					lastFilesSynced.add(f.getCanonicalPath() + " deleted.");
					notifyFilesSynced();
					counter.setValue(counter.getValue() + 1);
					updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				}
				catch (ThreadDeath tdd) {
					throw tdd;
				}
				catch (Throwable fnf) {
					try {
						log("Cound not delete: '" + f.getCanonicalPath() + "': " + fnf.getMessage(), "warning", (RemoteStorageEngine) null);
					}
					catch (java.io.IOException ioe) {
						// the warning is skipped if the path cannot be resolved
					}
				}
			}
			return false;
		}
		else {
			remotetime = tv.getValue().getTime();
			if (remotetime != localtime)
				pull = true;
			else
				pull = false;
		}
		if (pull == false) {
			/* Check the file sizes too */
			long remotesize = dest.length();
			long localsize = f.length();
			if (remotesize != localsize)
				pull = true;
		}

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}

		pauseCheck();

		if (pull == true) {
			try {
				String st = startTag + ": " + counter.getValue() + " files processed.  Copying '" + dest.getName() + "'...";
				updateSystemTrayToolTip(st);
				com.brivolor.io.FileUtility.copy(dest, f);

				lastFilesSynced.add(dest.getCanonicalPath() + " copied to " + f.getCanonicalPath());
				notifyFilesSynced();
				counter.setValue(counter.getValue() + 1);
				updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				if (item != null) {
					if (item.getUpdateLocalModifiedDateOnPush() == true)
						f.setLastModified(dest.lastModified());
				}
				return true;
			}
			catch (java.io.IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
		}
		return false;
	}

}
