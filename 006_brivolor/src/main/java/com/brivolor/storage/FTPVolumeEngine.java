package com.brivolor.storage;

import com.brivolor.data.Id;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.distributed.FileTransferProtocolEngine;
import com.brivolor.distributed.NetworkEngineInitializer;
import com.brivolor.engine.ActiveThread;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.xml.XMLUtility;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * This is a concrete implementation of the {@link VolumeEngine} that stores its files on an FTP server
 * through a {@link FileTransferProtocolEngine}.<br>
 * Files are stored under the mount name, the relative path and the id of the instance.
 */
public class FTPVolumeEngine extends VolumeEngine {
	
	/**
	 * The name of this class that can be used instead of calling getClass().getName()
	 */
	public static final transient String DEFAULT_NAME = "FTP Volume Engine";
   

	/**
	 * Creates a default FTPVolumeEngine that <strong>you still must initialize</strong>.
	 */
	public FTPVolumeEngine() {
		super();
	}
	
	/**
	 * Create a new engine from a default configuration for this engine.
	 * @param name the name for the engine.
	 * @throws InitializeException if the engine cannot be correctly created.
	 */
	public FTPVolumeEngine(String name) throws InitializeException {
		super(name);
	}
	
	/**
	 * Create a default properties for the engine by supplying an XML definition string.
	 * You can generate a default string with {@link #getStaticInitializerString()}.
	 * @param name the name of the engine.
	 * @param xmlString an XML definition string applied to the default properties.
	 * @throws InitializeException if the properties cannot be correctly created.
	 */
	public FTPVolumeEngine(String name, String xmlString) throws InitializeException {
		super(name, xmlString);
	}

	/**
	 * Create a new engine for the {@link EngineRegistry} by supplying an initializer
	 * which manages the lifecycle of the properties.
	 * @param name the registry name for the engine.
	 * @param initializer the initializer that will create the properties.
	 * @throws InitializeException if the engine cannot be correctly created.
	 */
	public FTPVolumeEngine(String name, NetworkEngineInitializer initializer) 
			throws InitializeException {
		super(name, initializer);
	}
	
	/**
	 * This is a template (hook) method that is called after this engine has been initialized. In this
	 * engine, we ensure that a mount name exists and initialize the FTP engine.
	 * @throws InitializeException if there is a problem
	 */
	protected void initializeCallback() throws InitializeException {
		// A missing mount name defaults to the engine name plus "/files" and is saved with the
		// properties. The save error is rewrapped because this callback may only throw
		// InitializeException.
		if (getMountName() == null) {
			setMountName(getName() + "/" + "files");
			try {
				saveProperties();
			}
			catch (DataResourceException dataEx) {
				throw new InitializeException(dataEx.getMessage(), dataEx);
			}
		}
		// The mount name is filled in before the base callback runs.
		super.initializeCallback();
		try { 
			// The FTP engine is fetched early only so that it exists. A failure is logged, not
			// thrown, so this engine still initializes, and every later call looks it up again.
			getFTPEngine(); 
		}
		catch (DataResourceException dataEx) {
			dataEx = new DataResourceException("Error trying to initialize the FTP Engine: " + 
					dataEx.getMessage(), dataEx);
			log(dataEx, "warning");
		}
	}

	
	/**
	 * Called when the properties have changed. This engine makes sure the FTP engine is available,
	 * logging a warning if it is not.
	 * @param oldInitializer the old version of the initializer that is being replaced.	
	 * @throws DataResourceException to halt the replacement of properties because of some error.
	 */
	protected void reinitializePropertiesCallback(EngineInitializer oldInitializer)
			throws DataResourceException {
		try {
			// A property change never fails because of the FTP engine; problems are only logged.
			getFTPEngine();
		}
		catch (DataResourceException dataEx) {
			dataEx = new DataResourceException("Error trying to initialize the FTP Engine: " + 
					dataEx.getMessage(), dataEx);
			log(dataEx, "warning");
		}
	}
	
	/**
	 * Get the name of the FTP Engine to use
	 */
	public String getFTPEngineName() {
		// The cast requires the properties to be an FTPVolumeEngineInitializer.
		return ((FTPVolumeEngineInitializer)getProperties()).getFTPEngineName();
	}
	
	/**
	 * Get an input stream to the bytes managed by this engine.
	 * @param path the relative path of the bytes to be obtained.
	 * @param id the id of the instance whose bytes will be obtained.
	 * @param checkReplicatedVolumes true if secondary (redundant volume engines) should be checked if the
	 * current volume engine does not have the bytes.  This parameter is only applicable if
	 * replicated volume engine proxies are configured and is useful so that replicated volumes don't check
	 * thier proxies while in a cycle of checking.
	 * @return an input stream supplying the bytes
 	 * @throws DataResourceException if there are problems obtaining the bytes
	 */
	public InputStream getInputStream(String path, Id id, boolean checkReplicatedVolumes) 
			throws DataResourceException {
		if (id==null)
			throw new DataResourceException("A valid id must be supplied to obtain an input stream.");
		try {
			// The whole file is loaded into memory before a stream is handed out. A limit of 0 is
			// passed on unchanged to the FTP engine.
			byte[] data = getFTPEngine().getFile(getFullPath(path, id), 0);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			BufferedInputStream stream = new BufferedInputStream(byteStream);
			return stream;
		}
		catch (DataResourceException dataEx) {
			// Replicas are tried only when the caller allows it and some are configured. A replica
			// failure is discarded, so the caller sees the primary error.
			if (!checkReplicatedVolumes || super.getReplicatedVolumeEngineCount() <= 0) 
				throw dataEx;
			else {
				try {
					return super.getReplicatedInputStream(path, id);
				}
				catch (ThreadDeath death) {
					throw death;
				}
				catch (Throwable replicaEx) { //Ignore
					throw dataEx;
				}
			}
		}
	}

	/**
	 * Get the actual bytes of a binary file.
	 * @param path the relative path of the bytes to be obtained.
	 * @param id the id of the instance whose bytes will be obtained.
	 * @return the binary representation of the file
 	 * @throws DataResourceException if there are problems obtaining the bytes of the file or
	 * if the file does not exist.
	 */
	public final byte[] getBytes(String path, Id id) throws DataResourceException {
		return getBytes(path, id, 0);
	}

	/**
	 * Get the actual bytes of a binary file.
	 * @param path the relative path of the bytes to be obtained.
	 * @param id the id of the instance whose bytes will be obtained.
	 * @param maxBytesToRead you can optionally choose to read a certain number of bytes as a safety valve
	 * to restrict massive incoming requests from easily overwhelming the system.
	 * @return the binary representation of the file
 	 * @throws DataResourceException if there are problems obtaining the bytes of the file or
	 * if the file does not exist.
	 */
	public byte[] getBytes(String path, Id id, long maxBytesToRead) throws DataResourceException {
		return getBytes(path, id, maxBytesToRead, true);
	}
	
	/**
	 * Get the actual bytes of a binary file. If the active thread has an output stream, the file is
	 * written to that stream instead and null is returned.
	 * @param path the relative path of the bytes to be obtained.
	 * @param id the id of the instance whose bytes will be obtained.
	 * @param maxBytesToRead you can optionally choose to read a certain number of bytes as a safety valve
	 * to restrict massive incoming requests from easily overwhelming the system.
	 * @param checkReplicatedVolumes true if secondary (redundant volume engines) should be checked if the
	 * current volume engine does not have the bytes.  This parameter is only applicable if
	 * replicated volume engine proxies are configured and is useful so that replicated volumes don't check
	 * thier proxies while in a cycle of checking.
	 * @return the binary representation of the file
 	 * @throws DataResourceException if there are problems obtaining the bytes of the file or
	 * if the file does not exist.
	 */
	public byte[] getBytes(String path, Id id, long maxBytesToRead, boolean checkReplicatedVolumes) 
			throws DataResourceException {
		if (id==null)
			throw new DataResourceException("A valid id must be supplied to obtain bytes.");
		byte[] bytes = null;
		OutputStream output = null;
		try {
			String filePath = getFullPath(path, id);
			FileTransferProtocolEngine ftp = getFTPEngine();
			try {
				ActiveThread thread = EngineRegistry.getActiveThread();
				if (thread != null)
					output = thread.getOutputStream();
				// When the active thread carries an output stream, the file is streamed straight
				// into it and null is returned instead of bytes. The (int) cast keeps only the low
				// 32 bits of the limit, so 4294967296 becomes 0.
				if (output != null)
					ftp.getFileInternal(filePath, (int)maxBytesToRead, output);
				else
					bytes = ftp.getFile(filePath, (int)maxBytesToRead);
			}
			catch (DataResourceException dataEx) {
				throw new DataResourceException("Error while trying to download the file '" + 
						filePath + "': " + dataEx.getMessage(), dataEx);
			}			
		}
		catch (DataResourceException dataEx) {
			// "ClientAbortException" and "Connection reset by peer" mean the caller's output
			// stream failed partway through. Some bytes may already be written, so a replica
			// cannot help and the error is rethrown.
			if (output != null) {
				String msg = BaseException.getStringFromThrowable(dataEx);
				if (msg != null && 
						(msg.indexOf("ClientAbortException") >= 0 ||
						msg.indexOf("Connection reset by peer") >= 0))
					throw dataEx; //If this came from the OutputStream, then nothing we can do anyway so dont check replica
			}
			// As in getInputStream, replicas are tried only when the caller allows it and some
			// are configured, and a replica failure is discarded in favour of the primary error.
			if (!checkReplicatedVolumes || super.getReplicatedVolumeEngineCount() <= 0) 
				throw dataEx;
			else {
				try {
					return super.getReplicatedBytes(path, id, maxBytesToRead);
				}
				catch (ThreadDeath death) {
					throw death;
				}
				catch (Throwable replicaEx) { //Ignore
					throw dataEx;
				}
			}
		}
		return bytes;
	}
	
	/**
	 * Get the registered FTP engine, creating it if it isn't registered yet.
	 * @throws DataResourceException if there is an error return the engine
	 */
	private FileTransferProtocolEngine getFTPEngine() throws DataResourceException {
		String ftpName = getFTPEngineName();
		// The FTP engine is looked up by name in the registry on every call. When none is
		// registered, a new one is constructed with that name, and its InitializeException is
		// rewrapped.
		FileTransferProtocolEngine ftp = (FileTransferProtocolEngine)EngineRegistry.getEngine(ftpName);
		if (ftp == null) {
			try {
				ftp = new FileTransferProtocolEngine(ftpName);
			}
			catch (InitializeException ie) {
				throw new DataResourceException(ie.getMessage(), ie);
			}
		}
		return ftp;
	}
	
	/**
	 * Get the <strong>last modified date</strong> of this file used for object caching 
	 * @param path the relative path of the bytes to obtain the date.
	 * @param id the id of the instance whose bytes will be obtained.
	 * @return the last modified date, or null if the file was not found
	 * @throws DataResourceException if there are problems obtaining the date.
	 */
	public TimestampValue getLastModifiedDate(String path, Id id)
			throws DataResourceException {
		return getLastModifiedDate(path, id, true);
	}

	/**
	 * Get the <strong>last modified date</strong> of this file used for object caching 
	 * @param path the relative path of the bytes to obtain the date.
	 * @param id the id of the instance whose bytes will be obtained.
	 * @param checkReplicatedVolumes true if secondary (redundant volume engines) should be checked if the
	 * current volume engine does not have the bytes.  This parameter is only applicable if
	 * replicated volume engine proxies are configured and is useful so that replicated volumes don't check
	 * thier proxies while in a cycle of checking.
	 * @return the last modified date, or null if the file was not found
	 * @throws DataResourceException if there are problems obtaining the date.
	 */
	public TimestampValue getLastModifiedDate(String path, Id id, boolean checkReplicatedVolumes)
			throws DataResourceException { 
		if (id==null)
			throw new DataResourceException("A valid id must be supplied to obtain the size.");
		try {
			String filePath = getFullPath(path, id);
			FileTransferProtocolEngine ftp = getFTPEngine();
			// The returned long is treated as milliseconds since the epoch by Timestamp.
			long date = ftp.getFileDate(filePath);
			return new TimestampValue(new Timestamp(date));	
		}
		catch (ThreadDeath death) {
			throw death;
		}
		catch (Throwable dataEx) {
			// Matching "404 - not found" ignores case and turns a missing file into null rather
			// than an error. This happens only when no replica lookup is made.
			if (!checkReplicatedVolumes || super.getReplicatedVolumeEngineCount() <= 0) {
				String msg = dataEx.getMessage();
				if (msg != null && msg.toLowerCase().indexOf("404 - not found") >= 0)
					return null;
				throw new DataResourceException(dataEx.getMessage(), dataEx); 
			}
			else {
				try {
					return super.getReplicatedLastModifiedDate(path, id);
				}
				catch (Throwable replicaEx) { //Ignore
					throw new DataResourceException(dataEx.getMessage(), dataEx); 
				}
			}
		}
	}	

	/**
	 * Get the <strong>last modified date</strong> of one or more files.
	 * @param paths the relative path of the bytes to obtain the date.
	 * @param ids a <em>parallel</em> array of ids -- there must be one Id per path
	 * element
	 * @param checkReplicatedVolumes true if secondary (redundant volume engines) should be checked if the
	 * current volume engine does not have the bytes.  This parameter is only applicable if
	 * replicated volume engine proxies are configured and is useful so that replicated volumes don't check
	 * thier proxies while in a cycle of checking.
	 * @return and array of timestamps corresponding to each path
	 * @throws DataResourceException if there are problems obtaining the dates.
	 */
	public TimestampValue[] getLastModifiedDates(String[] paths, Id[] ids, boolean checkReplicatedVolumes)
			throws DataResourceException {
		// The ids are checked before the paths. The first failing lookup throws, and no partial
		// results are returned.
		if (ids == null || ids.length <= 0)
			throw new DataResourceException("A valid id must be supplied to obtain the size.");
		if (paths == null || paths.length <= 0)
			throw new DataResourceException("At least one path must be provided.");
		if (paths.length != ids.length)
			throw new DataResourceException("The number of elements in the paths array must match the ids " +
					"array.");
		TimestampValue[] res = new TimestampValue[paths.length];
		for (int index=0; index < paths.length; index++) {
			String path = paths[index];
			Id id = ids[index];
			res[index] = getLastModifiedDate(path, id, checkReplicatedVolumes);
		}
		return res;
	}

	/**
	 * Return the byte size of the file represented by the path
	 * @param path the relative path of the bytes to obtain the size.
	 * @param id the id of the instance whose bytes will be obtained.
	 * @return the byte size or 0 if the file does not exist
	 * @throws DataResourceException if there are problems obtaining the size.
	 */
	public final long getByteSize(String path, Id id)
			throws DataResourceException {
		return getByteSize(path, id, true);
	}
	
	/**
	 * Return the byte size of the file represented by the path
	 * @param path the relative path of the bytes to obtain the size.
	 * @param id the id of the instance whose bytes will be obtained.
	 * @param checkReplicatedVolumes true if secondary (redundant volume engines) should be checked if the
	 * current volume engine does not have the bytes.  This parameter is only applicable if
	 * replicated volume engine proxies are configured and is useful so that replicated volumes don't check
	 * thier proxies while in a cycle of checking.
	 * @return the byte size or 0 if the file does not exist
	 * @throws DataResourceException if there are problems obtaining the size.
	 */
	public final long getByteSize(String path, Id id, boolean checkReplicatedVolumes)
			throws DataResourceException { 
		if (id==null)
			throw new DataResourceException("A valid id must be supplied to obtain the size.");
		try {
			String filePath = getFullPath(path, id);
			FileTransferProtocolEngine ftp = getFTPEngine();
			long res = ftp.getFileLength(filePath);
			return res;
		}
		catch (ThreadDeath death) {
			throw death;
		}
		catch (Throwable dataEx) {
			// A missing file reports 0, so an empty file and an absent one look the same to
			// callers.
			if (!checkReplicatedVolumes || super.getReplicatedVolumeEngineCount() <= 0) {
				String msg = dataEx.getMessage();
				if (msg != null && msg.toLowerCase().indexOf("404 - not found") >= 0)
					return 0L;
				throw new DataResourceException(dataEx.getMessage(), dataEx); 
			}
			else {
				try {
					return super.getReplicatedByteSize(path, id);
				}
				catch (Throwable replicaEx) { //Ignore
					throw new DataResourceException(dataEx.getMessage(), dataEx); 
				}
			}
		}
	}	
	
	/**
	 * Return the byte size of the file represented by the path
	 * @param paths the relative path of the bytes to obtain the size.
	 * @param ids a <em>parallel</em> array of ids -- there must be one Id per path
	 * element
	 * @param checkReplicatedVolumes true if secondary (redundant volume engines) should be checked if the
	 * current volume engine does not have the bytes.  This parameter is only applicable if
	 * replicated volume engine proxies are configured and is useful so that replicated volumes don't check
	 * thier proxies while in a cycle of checking.
	 * @return the byte sizes or 0 if the file does not exist
	 * @throws DataResourceException if there are problems obtaining the sizes.
	 */
	public long[] getByteSizes(String[] paths, Id[] ids, boolean checkReplicatedVolumes) 
			throws DataResourceException {
		// Same checks and order as getLastModifiedDates; one failure aborts the whole batch.
		if (ids == null || ids.length <= 0)
			throw new DataResourceException("A valid id must be supplied to obtain the size.");
		if (paths == null || paths.length <= 0)
			throw new DataResourceException("At least one path must be provided.");
		if (paths.length != ids.length)
			throw new DataResourceException("The number of elements in the paths array must match the ids " +
					"array.");
		long[] res = new long[paths.length];
		for (int index=0; index < paths.length; index++) {
			String path = paths[index];
			Id id = ids[index];
			res[index] = getByteSize(path, id, checkReplicatedVolumes);
		}
		return res;
	}

	/**
	 * Given a parent directory, return the names of the directories found beneath it on the FTP server,
	 * relative to the mount name.
	 * @param parentDirectory the directory to begin, or an empty string to begin from the base of this
	 * volume.
	 * @return the list of directory names, or null if none were found.
	 */
	public String[] getDirectoryNames(String parentDirectory) throws DataResourceException {
		// The parent directory is appended to the expanded mount name, so names come back relative
		// to that combined directory. Example: "vol/files" with "a" gives "vol/files/a". An empty
		// string leaves a trailing '/'.
		String mountName = getExpandedMountName() + "/" + parentDirectory;
		if (mountName != null) {
			FileTransferProtocolEngine ftp = getFTPEngine();
			String[] fileNames = ftp.getDirectoryNames(mountName, null, false);
	
			File files[] = null;
			if (fileNames != null && fileNames.length > 0) { //Convert to files
				files = new File[fileNames.length];
				for (int i=0; i < fileNames.length; i++)
					files[i] = new File(fileNames[i]);
			}
			if (files == null)
				return null; //Nothing found
			else { //Transform into acceptable pathnames
				String names[] = new String[files.length];
				// The leading slash is stripped from the mount name because the parent Files below
				// are stripped the same way. Without matching forms, mountDir.equals would never
				// stop the walk. frontChar remembers which separator was used.
				char frontChar = File.separatorChar;
				if (mountName.length() > 0) {
					frontChar = mountName.charAt(0);
					if (frontChar == '/' || frontChar == '\\')
						mountName = mountName.substring(1);
				}
				File mountDir = new File(mountName);
				for (int i=0; i < names.length; i++) {
					File parentFile = files[i];
					ArrayList elements = new ArrayList();
					elements.add(parentFile.getName());
					// Walks up from the entry, collecting names leaf first, until the mount
					// directory is reached. Example: mount "/vol/files" and entry "/vol/files/a/b"
					// collect [b, a] and yield "a/b". If the mount directory is never met, the
					// walk runs to the root and the full path is returned.
					while ((parentFile = parentFile.getParentFile()) != null) {
						try {
							String parentPath = parentFile.getPath(); //Strip out front chars
							if (parentPath.length() > 0) {
								if (parentPath.charAt(0) == '/' || parentPath.charAt(0) == '\\') {
									frontChar = parentPath.charAt(0);
									parentFile = new File(parentPath.substring(1));
								}
							}
						}
						catch (ThreadDeath death) {
							throw death; 
						}
						catch (Throwable ex) { //Ignore
						}
						if (mountDir.equals(parentFile)) {
							break;
						}
						elements.add(parentFile.getName());
					}
					//Now do a custom path
					StringBuffer sb = new StringBuffer();
					// Names are joined in reverse collection order, root side first, using the
					// last leading slash seen, or '/' when none was seen.
					for (int k=elements.size() - 1; k >= 0 ; k--) {
						if (sb.length() > 0) {
							if (frontChar != '\\' && frontChar != '/')
								sb.append("/");
							else //Remember whether this is windows or unix and use appropriate character
								sb.append(frontChar);
						}
						sb.append(elements.get(k));
					}
					String name = sb.toString();
					names[i] = name;
				}
				return names;
			}
		}
		else
			return null;
	}


	/**
	 * Return the path names minus the mount names.
	 * @return the final path names used by implementers, or null if none were found.
	 */
	public String[] getPathNames() throws DataResourceException{
		String mountName = getExpandedMountName();
		if (mountName != null) {
			final FileTransferProtocolEngine ftp = getFTPEngine();
			String[] fileNames = ftp.getPathNames(mountName);
			File files[] = null;
			if (fileNames != null && fileNames.length > 0) { //Convert to files
				files = new File[fileNames.length];
				for (int i=0; i < fileNames.length; i++)
					files[i] = new File(fileNames[i]);
			}
			if (files == null)
				return null; //Nothing found
			else { //Transform into acceptable pathnames
				String names[] = new String[files.length];
				char frontChar = File.separatorChar;
				if (mountName.length() > 0) {
					frontChar = mountName.charAt(0);
					if (frontChar == '/' || frontChar == '\\')
						mountName = mountName.substring(1);
				}
				File mountDir = new File(mountName);
				for (int i=0; i < names.length; i++) {
					File parentFile = files[i];
					ArrayList elements = new ArrayList();
					elements.add(parentFile.getName());
					// Same walk as in getDirectoryNames, but rooted at the mount name alone.
					while ((parentFile = parentFile.getParentFile()) != null) {
						try {
							String parentPath = parentFile.getPath(); //Strip out front chars
							if (parentPath.length() > 0) {
								if (parentPath.charAt(0) == '/' || parentPath.charAt(0) == '\\') {
									frontChar = parentPath.charAt(0);
									parentFile = new File(parentPath.substring(1));
								}
							}
						}
						catch (ThreadDeath death) {
							throw death; 
						}
						catch (Throwable ex) { //Ignore
						}
						if (mountDir.equals(parentFile)) {
							break;
						}
						elements.add(parentFile.getName());
					}
					//Now do a custom path
					StringBuffer sb = new StringBuffer();
					for (int k=elements.size() - 1; k >= 0 ; k--) {
						if (sb.length() > 0) {
							if (frontChar != '\\' && frontChar != '/')
								sb.append("/");
							else //Remember whether this is windows or unix and use appropriate character
								sb.append(frontChar);
						}
						sb.append(elements.get(k));
					}
					String name = sb.toString();
					names[i] = name;
				}
				return names;
			}
		}
		else
			return null;
	}

	/**
	 * Move the actual bytes of a binary file to another location within this <strong>VolumeEngine</strong>.
	 * An existing file at the new location is deleted first.
	 * @param oldPath the relative path of the bytes to be moved.
	 * @param newPath the relative path of the new location of the file.
	 * @param id the id of the instance whose bytes will be moved.
	 * @throws DataResourceException if there are problems with this request
	 */
	public final void moveBytes(String oldPath, String newPath, Id id)
			throws DataResourceException {
		String mountName = getExpandedMountName();
		if (mountName == null)
			throw new DataResourceException("A mount name must be set in the FTPVolumeEngine.");
		try {
			String oldFilePath = getFullPath(oldPath, id);
			String newFilePath = getFullPath(newPath, id);
			long oldSize = 0;
			try {
				// The size is checked at the destination, not the source. It is used only to
				// decide whether something must be deleted first, and a lookup failure is treated
				// as no file. A zero-length file at the destination is not deleted.
				oldSize = getByteSize(newPath, id, false);
			}
			catch (ThreadDeath death) {
				throw death;
			}
			catch (Throwable ex) { //probably doesn't exist
			}
			FileTransferProtocolEngine ftp = getFTPEngine();
			if (oldSize > 0) {
				try {
					ftp.deleteFile(newFilePath);
				}
				catch (ThreadDeath death) {
					throw death;
				}
				catch (Throwable ex) {
					throw new DataResourceException("'" + oldFilePath + "' could not be moved to '" + 
							newFilePath +
							"' because there is already a file with the same name and it couldn't be " +
							"deleted: " + ex.getMessage(), ex);
				}
			}
			// The move runs only after any existing destination file is removed. A failed delete
			// stops the move with its own message.
			ftp.moveFile(oldFilePath, newFilePath);
			
			//Now take care of Replicated Volume Engines
			try {
				// Replicas are moved only after the primary move succeeds. A FriendlyException
				// from them is ignored; other failures abort or are only logged, depending on
				// getAbortReplicationOnMoveBytesFailure.
				super.moveReplicatedBytes(oldPath, newPath, id);
			}
			catch (FriendlyException replicaEx) { //Ignore
			}
			catch (ThreadDeath death) {
				throw death;
			}
			catch (Throwable replicaEx) {
				if (getAbortReplicationOnMoveBytesFailure()) {
					replicaEx =  new DataResourceException(
					"moveBytes succeeded for volume engine '" + getName() + "' but failed " +
					"for some or all of the replicated volume engines. Replicated volume engine error: " +
					replicaEx.getMessage(), replicaEx);
					throw (DataResourceException)replicaEx;
				}
				else {
					replicaEx =  new DataResourceException(
					"moveBytes succeeded for volume engine '" + getName() + "' but failed " +
					"for some or all of the replicated volume engines. Continuing... Replicated volume engine " +
					"error: " + replicaEx.getMessage(), replicaEx);
					log(replicaEx);
				}
			}
		}
		catch (DataResourceException dataEx) {
			if (getAbortReplicationOnMoveBytesFailure())
				throw dataEx;
			else if (super.getReplicatedVolumeEngineCount() <= 0)
				throw dataEx;
			else {
				try {
					super.moveReplicatedBytes(oldPath, newPath, id);
					dataEx =  new DataResourceException(
						"moveBytes failed for volume engine '" + getName() + "' but succeeded " +
						"for replicated volume engines. Original error: " + dataEx.getMessage(), dataEx);
					throw dataEx;
				}
				catch (ThreadDeath death) {
					dataEx =  new DataResourceException(
						"moveBytes failed for volume engine '" + getName() + "' as well " +
						"as some or all of the replicated volume engines. Original error: " + 
						dataEx.getMessage(), dataEx);
					log(dataEx);
					throw death;
				}
				catch (Throwable replicaEx) {
					if (replicaEx == dataEx)
						throw dataEx;
					dataEx =  new DataResourceException(
						"moveBytes failed for volume engine '" + getName() + "' as well " +
						"as some or all of the replicated volume engines. Original error: " + 
						dataEx.getMessage(), dataEx);
					throw (DataResourceException)dataEx;
				}
			}
		}
	}


	/**
	 * Save the actual bytes of a binary file to the FTP server. If bytes is null, the input stream of the
	 * active thread is uploaded instead.
	 * @param path the relative path of the bytes to be saved.
	 * @param id the id of the instance whose bytes will be saved.
	 * @param bytes the bytes to save, or null to use the active thread's input stream.
	 * @return the number of bytes that were saved.
 	 * @throws DataResourceException if there are problems saving the bytes of the file.
	 */
	public final long saveBytes(String path, Id id, byte[] bytes) throws DataResourceException {
		if (id==null)
			throw new DataResourceException("A valid id must be supplied to obtain bytes.");
		try {
			String filePath = getFullPath(path, id);
			FileTransferProtocolEngine ftp = getFTPEngine();
			long orgSize = 0;
			try {
				// The size before the upload decides the cleanup on failure. Errors count as 0,
				// the same as no file, and replicas are not consulted.
				orgSize = getByteSize(path, id, false);
			}
			catch (ThreadDeath death) {
				throw death;
			}
			catch (Throwable ex) {
			}
			//Place a dummy file for a record that is writing
			TimestampValue writeDate = new TimestampValue(new Timestamp(System.currentTimeMillis()));
			String contents = writeDate.toString();
			try {
				ftp.sendFile(filePath + ".writing", contents.getBytes());
			}
			catch (ThreadDeath death) {
				throw death;
			}
			catch (Throwable ex) {
				throw new DataResourceException("Error in '" + getName() + "' trying to write the " +
						"temporary file '" + filePath + ".writing': " + ex.getMessage(), ex);
			}

			try {
				InputStream input = null;
				if (bytes==null) {
					ActiveThread thread = EngineRegistry.getActiveThread();
					if (thread != null) {
						input = thread.getInputStream();
						//The replicated engines need the whole content, so read the stream into bytes
						if (super.getReplicatedVolumeEngineCount() > 0) {
							bytes = ArrayUtility.inputStreamToByteArray(input);
							thread.setInputStream(null);
						}
					}
				}
				if (bytes == null)
					ftp.sendFile(filePath, input);
				else
					ftp.sendFile(filePath, bytes);
				try {
					ftp.deleteFile(filePath + ".writing");
				}
				catch (ThreadDeath death) {
					throw death;
				}
				catch (Throwable ex) {// This is only to delete the temp writing file
					log(ex.getMessage(), "warning");
				}
			}
			catch (ThreadDeath death) {
				throw death;
			}
			catch (Throwable ex) {//Remove the new file unless there was an original file
				// With no earlier file (size 0 or less), the partial upload is removed and its
				// delete errors are ignored. An earlier file is left in place, and the message
				// reports its old size because it may now be corrupt.
				if (orgSize <= 0) {
					try {
						ftp.deleteFile(filePath);
					}
					catch (Throwable ex2) {
					}
					throw new DataResourceException(ex.getMessage(), ex);
				}
				else {
					ex = new DataResourceException("An error occurred trying to upload with '" + getName() + 
							"' to '" + filePath + "' for '" + id + "'. The file may be corrupt. It was " + 
							String.valueOf(orgSize) + " bytes before the upload began.", ex);
					throw (DataResourceException)ex;
				}				
			}
			
			//Now take care of Replicated Volume Engines
			if (super.getReplicatedVolumeEngineCount() > 0) {
				try {
					super.saveReplicatedBytes(path, id, bytes);
				}
				catch (FriendlyException replicaEx) { //Ignore
				}
				catch (ThreadDeath death) {
					throw death;
				}
				catch (Throwable replicaEx) {
					if (getAbortReplicationOnSaveBytesFailure()) {
						replicaEx =  new DataResourceException(
						"saveBytes succeeded for volume engine '" + getName() + "' but failed " +
						"for some or all of the replicated volume engines. Replicated volume engine error: " +
						replicaEx.getMessage(), replicaEx);
						throw (DataResourceException)replicaEx;
					}
					else {
						replicaEx =  new DataResourceException(
						"saveBytes succeeded for volume engine '" + getName() + "' but failed " +
						"for some or all of the replicated volume engines. Continuing... Replicated volume engine " +
						"error: " + replicaEx.getMessage(), replicaEx);
						log(replicaEx);
					}
				}
			}
			// A streamed upload leaves bytes null, so the saved size is asked of the server
			// instead.
			return (bytes != null? bytes.length: getByteSize(path, id, false));
		}
		catch (DataResourceException dataEx) {
			if (getAbortReplicationOnSaveBytesFailure())
				throw dataEx;
			else if (super.getReplicatedVolumeEngineCount() <= 0)
				throw dataEx;
			else {
				try {
					super.saveReplicatedBytes(path, id, bytes);
					dataEx =  new DataResourceException(
						"saveBytes failed for volume engine '" + getName() + "' but succeeded " +
						"for replicated volume engines. Original error: " + dataEx.getMessage(), dataEx);
					throw (DataResourceException)dataEx;
				}
				catch (ThreadDeath death) {
					dataEx =  new DataResourceException(
						"saveBytes failed for volume engine '" + getName() + "' as well " +
						"as some or all of the replicated volume engines. Original error: " + 
						dataEx.getMessage(), dataEx);
					log(dataEx);
					throw death;
				}
				catch (Throwable replicaEx) {
					if (replicaEx == dataEx)
						throw dataEx;
					dataEx =  new DataResourceException(
						"saveBytes failed for volume engine '" + getName() + "' as well " +
						"as some or all of the replicated volume engines. Original error: " + 
						dataEx.getMessage(), dataEx);
					throw (DataResourceException)dataEx;
				}
			}
		}
	}


	/**
	 * Delete the actual bytes of a binary file marked by the FTP properties.
	 * @param path the relative path of the bytes to be deleted.
	 * @param id the id of the instance whose bytes will be deleted.
	 * @return the path of the bytes that were deleted or marked for deletion.
 	 * @throws DataResourceException if there are problems deleting the file.
	 */
	public final String deleteBytes(String path, Id id) throws DataResourceException {
		return deleteBytes(path, id, false);
	}

	/**
	 * Delete the actual bytes of a binary file marked by the FTP properties.
	 * @param path the relative path of the bytes to be deleted.
	 * @param id the id of the instance whose bytes will be deleted.
	 * @param removeEmptyParent remove the parent directory of this entry if it is empty.
	 * @return the path of the bytes that were deleted.
 	 * @throws DataResourceException if there are problems deleting the file.
	 */
	public final String deleteBytes(String path, Id id, boolean removeEmptyParent) 
			throws DataResourceException {
		return deleteBytes(path, id, removeEmptyParent, false);
	}

	/**
	 * Delete the actual bytes of a binary file marked by the FTP properties.
	 * @param path the relative path of the bytes to be deleted.
	 * @param id the id of the instance whose bytes will be deleted.
	 * @param removeEmptyParent remove the parent directory of this entry if it is empty.
	 * @param shred passed on to the replicated volume engines
	 * @return the path of the bytes that were deleted.
 	 * @throws DataResourceException if there are problems deleting the file.
	 */
	public final String deleteBytes(String path, Id id,  boolean removeEmptyParent, boolean shred)
			throws DataResourceException {
		return deleteBytes(path, id, removeEmptyParent, shred, true);
	}
	
	/**
	 * This is the internal version of the deleteBytes that can optionally also delete the
	 * <strong>deleted</strong> and <strong>writing</strong> stubs.
	 * @param path the relative path of the bytes to be deleted.
	 * @param id the id of the instance whose bytes will be deleted.
	 * @param removeEmptyParent remove the parent directory of this entry if it is empty.
	 * @param shred passed on to the replicated volume engines
	 * @param deleteWriting delete the temp writing or deleted stubs.
	 * @throws DataResourceException if there are problems with this request
	 */
	protected final String deleteBytes(String path, Id id, 
			boolean removeEmptyParent, boolean shred, boolean deleteWriting) throws DataResourceException {
		if (id==null)
			throw new DataResourceException("A valid id must be supplied to delete the bytes.");
		try {
			String filePath = getFullPath(path, id);
			// When deletes are ignored, nothing is touched on the server or on the replicas, and
			// only the computed path is returned.
			if (getIgnoreDeletes())
				return filePath; //There are times when we want to simply marked deleted objects.

			FileTransferProtocolEngine ftp = getFTPEngine();
			try {
				ftp.deleteFile(filePath);
			}
			catch (ThreadDeath death) {
				throw death;
			}
			catch (Throwable deleteEx) {
				String msg = deleteEx.getMessage();
				// A failed delete is queued for a later retry and a ".deleted" stub is dropped
				// beside the file. A message containing "no such file" at any position is
				// treated as the file already being gone, and the method
				// carries on.
				if (msg == null || msg.toLowerCase().indexOf("no such file") < 0) {
					// An actual error deleting a file, so queue it for a later delete
					VolumeEngine.addToDeleteQueue(this, path, id);
					
					//Drop a "deleted" stub so the file can be deleted later
					TimestampValue writeDate = new TimestampValue(new Timestamp(System.currentTimeMillis()));
					String contents = writeDate.toString();
					// No stub is written for a path that already ends in ".deleted", so a stub is
					// never given a stub of its own. In that case the failure falls through
					// without an exception.
					if (!filePath.endsWith(".deleted")) { //We are not scrubbing stubs
						try {
							ftp.sendFile(filePath + ".deleted", contents.getBytes());
						}
						catch (ThreadDeath death) {
							throw death;
						}
						catch (Throwable stubEx) {
							throw new DataResourceException("'" + getName(false) + 						
									"' could not delete '" + filePath + "' or create a '.deleted' stub: " +
									deleteEx.getMessage(), deleteEx);
						}
						// This is thrown even though the stub was written, so the outer handler
						// still gets the chance to delete from the replicated volume engines.
						throw new DataResourceException("'" + getName(false) + 						
							"' could not delete '" + filePath + "' but a " +
							"'.delete' stub was created so it will be deleted later.  Original error " +
	                        "message: " + deleteEx.getMessage(), deleteEx);
					}
				}
			}
			// Stub cleanup ignores every error, because either stub is usually absent.
			if (deleteWriting) {
				try {
					ftp.deleteFile(filePath + ".writing");
				}
				catch (ThreadDeath death) {
					throw death;
				}
				catch (Throwable ex) {
				}
				try {
					ftp.deleteFile(filePath + ".deleted");
				}
				catch (ThreadDeath death) {
					throw death;
				}
				catch (Throwable ex) {
				}
			}
			if (removeEmptyParent) {
				try {
					// File.getParent can return the platform separator, so the parent is rewritten
					// with '/' for the FTP server. Example: "vol/files/a/42" gives "vol/files/a".
					// A failure here is only logged.
					File dir = new File(filePath);
					String parDir = dir.getParent();
					parDir = StringValue.replaceAll(parDir, "\\", "/");
					parDir = StringValue.replaceAll(parDir, "//", "/");
					ftp.removeDirectory(parDir); //Will only remove if empty
				}
				catch (ThreadDeath death) {
					throw death;
				}
				catch (Throwable ex) {
					log(ex, "warning");
				}
				
			}
			
			//Now take care of Replicated Volume Engines
			try {
				super.deleteReplicatedBytes(path, id, removeEmptyParent, shred);
			}
			catch (FriendlyException replicaEx) { //Ignore
			}
			catch (ThreadDeath death) {
				throw death;
			}
			catch (Throwable replicaEx) {
				if (getAbortReplicationOnDeleteBytesFailure()) {
					replicaEx =  new DataResourceException(
					"deleteBytes succeeded for volume engine '" + getName() + "' but failed " +
					"for some or all of the replicated volume engines. Replicated volume engine error: " +
					replicaEx.getMessage(), replicaEx);
					throw (DataResourceException)replicaEx;
				}
				else {
					replicaEx =  new DataResourceException(
					"deleteBytes succeeded for volume engine '" + getName() + "' but failed " +
					"for some or all of the replicated volume engines. Continuing... Replicated volume engine " +
					"error: " + replicaEx.getMessage(), replicaEx);
					log(replicaEx);
				}
			}
			return filePath;
		}
		catch (DataResourceException dataEx) {
			if (getAbortReplicationOnDeleteBytesFailure())
				throw dataEx;
			else if (super.getReplicatedVolumeEngineCount() <= 0)
				throw dataEx;
			else {
				try {
					super.deleteReplicatedBytes(path, id, removeEmptyParent, shred);
					dataEx =  new DataResourceException(
						"deleteBytes failed for volume engine '" + getName() + "' but succeeded " +
						"for replicated volume engines. Original error: " + dataEx.getMessage(), dataEx);
					throw (DataResourceException)dataEx;
				}
				catch (ThreadDeath death) {
					dataEx =  new DataResourceException(
						"deleteBytes failed for volume engine '" + getName() + "' as well " +
						"as some or all of the replicated volume engines. Original error: " + 
						dataEx.getMessage(), dataEx);
					log(dataEx);
					throw death;
				}
				catch (Throwable replicaEx) {
					if (replicaEx == dataEx)
						throw dataEx;
					dataEx =  new DataResourceException(
						"deleteBytes failed for volume engine '" + getName() + "' as well " +
						"as some or all of the replicated volume engines. Original error: " + 
						dataEx.getMessage(), dataEx);
					throw (DataResourceException)dataEx;
				}
			}
		}
	}
	
	/**
	 * Return the full file path including the mount name as well as the path and id.
	 * @param path the relative path of the bytes to be obtained.
	 * @param id the id of the instance whose bytes will be obtained.
	 * @return the full path to the file
	 * @throws DataResourceException if there is an error getting the file path
	 */
	public final String getFullPath(String path, Id id) throws DataResourceException {
		if (id==null)
			throw new DataResourceException("A valid id must be supplied.");
		String mountName = getExpandedMountName();
		if (mountName == null)
			throw new DataResourceException("A mount name must be set in the FTPVolumeEngine.");
		// A null path is treated as empty, placing the file directly under the mount name.
		if (path == null)
			path = "";
		String idString = id.toString();
		String filePath = mountName + "/" + path;
		// An empty id string adds no trailing segment, so the path ends at the directory.
		if (idString.length() > 0)
			filePath += "/" + id.toString();
		// The path is normalised in three passes: doubled backslashes are collapsed, backslashes
		// become '/', then doubled slashes are collapsed. Example: mount "vol/files", path "", id
		// 42 gives "vol/files//42", which becomes "vol/files/42".
		filePath = StringValue.replaceAll(filePath, "\\\\", "\\");
		filePath = StringValue.replaceAll(filePath, "\\", "/");
		filePath = StringValue.replaceAll(filePath, "//", "/");
		return filePath;
	}

	/**
	 * Get the default engine initializer for the FTPVolumeEngine.
	 * @param name a name for the properties
	 * @return an EngineInitializer with default values.
	 * @throws InitializeException if the initializer cannot be created.
 	 */
	protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException {
		// Example: name "x/y" produces mount name "y/files", because only the last segment of the
		// name is kept.
		FTPVolumeEngineInitializer initializer = new FTPVolumeEngineInitializer(name);
		
		//Override these suckers
		initializer.setInitializerReloadInterval(30000L);
		if (xmlEngine != null)
			initializer.setMountName(new File(name).getName() + "/" + "files");
		else // use the defaults
			initializer.setMountName("FTP HTTP Default Volume Engine/files");
		
		return initializer; 
	}
	

	/**
	 * Return the default initialization string of this engine.
	 * @return the default initialization for the properties managed this the initializer.
	 */
	public static String getStaticInitializerString() {
		try {
			EngineInitializer ei = null;
			// A throwaway engine built with the default constructor supplies the defaults. Any
			// BaseException yields null.
			ei = new FTPVolumeEngine().getDefaultEngineInitializer();
			return XMLUtility.encode(ei);
		}
		catch (BaseException ie) {
			return null;
		}
	}


	/**
	 * Is this volume engine in a "valid" state, meaning can the system can rely on this engine.
	 * This engine always returns true.
	 */
	public boolean isLicensed() throws InitializeException {
		return true;
	}
		
	/**
	 * The amount of memory free on this VolumeEngine's device. It is not obtained from the FTP server.
	 * @return always Long.MAX_VALUE
	 */
	public long getFreeSpace() {
		// Reports unlimited space because no figure is read from the FTP server; getTotalSpace
		// does the same.
		return Long.MAX_VALUE;
	}
	
	/**
	 * The total amount of memory on this VolumeEngine's device. It is not obtained from the FTP server.
	 * @return always Long.MAX_VALUE
	 */
	public long getTotalSpace() {
		return Long.MAX_VALUE;
	}

}
