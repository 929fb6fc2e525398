package com.brivolor.storage;

import com.brivolor.data.GUIDId;
import com.brivolor.data.IntValue;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.FileUtility;
import com.brivolor.io.WrapperByteArrayOutputStream;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This volume engine keeps a local buffer of files in its mount directory, limited by the buffer
 * quota, and falls back to the replicated volume engines when a file isn't buffered. The in-memory
 * buffer map has two keys. "size" holds the used bytes as a decimal string. "files" holds an
 * ArrayList of String[3] entries: the path relative to the mount, the id, and the size as a
 * decimal string. Changes are made while synchronized on the map and are written back to
 * buffer.map.
 */
public class BufferStorageVolumeEngine extends OperatingSystemVolumeEngine
{
	final static public transient String DEFAULT_NAME = "Operating System Default Volume Engine";

	/**
	 * This object contains the buffer map data. It is kept in memory so the
	 * buffer.map file doesn't have to be read every time.
	 */
	private HashMap bufferMap;
	
	public BufferStorageVolumeEngine()
	{
		super();
	}
	
    public BufferStorageVolumeEngine(String name) throws InitializeException
    {
    	super(name);
    }

    public BufferStorageVolumeEngine(String name, String ies) throws InitializeException
    {
    	super(name, ies);
    }
    
    public BufferStorageVolumeEngine(String name, com.brivolor.distributed.NetworkEngineInitializer dei) throws InitializeException
    {
    	super(name, dei);
    }
    
    protected void initializeCallback() throws InitializeException
    {
    	super.initializeCallback();

        // We need to obtain the buffer map at this point, so that
        // if there are problems, we'll know right away. This map is
        // kept in memory and written back whenever a file is added,
        // moved or removed, so the file system doesn't have to be checked
        // all the time to calculate used/free space.
        java.io.File bmap = new File(this.getMountName() + File.separator + "buffer.map");
        // buffer.map is preferred over buffer.map.tmp. If buffer.map exists but cannot be read,
        // initialization fails, and buffer.map.tmp is not tried.
        if (bmap.exists() && bmap.isFile())
        {
        	try
        	{      		
        		bufferMap = (HashMap)FileUtility.readObject(bmap);
        	}
        	catch (ClassNotFoundException ex)
        	{
        		throw new InitializeException(ex.getMessage(), ex);
        	}
        	catch (IOException ex)
        	{
        		throw new InitializeException(ex.getMessage(), ex);
        	}

        } // End buffer.map exists and is a file if.
        else
        {
            // See if we have the buffer.map.tmp file. If so, use it.
            // The case where the buffer.map.tmp file exists and buffer.map doesn't is
        	// when writing was interrupted while the buffer.map.tmp file was
        	// being renamed to buffer.map.
            java.io.File btmp = new File(this.getMountName() + File.separator + "buffer.map.tmp");

            if (btmp.exists() && btmp.isFile())
            {
            	// The buffer.map.tmp file exists. We'll
            	// use it and hope that it is valid (not corrupt).
            	try
            	{
            		bufferMap = (HashMap)FileUtility.readObject(btmp);
            		// Returning here skips the rebuild, so the map is used as read, including its
            		// stored size.
            		return;
            	}
            	catch (ClassNotFoundException ex2)
            	{
            		throw new InitializeException(ex2.getMessage(), ex2);
            	}
            	catch (IOException ex2) { }
            }

            // Create the buffer.map file now.
            bufferMap = new HashMap<String,Object>();
            this.createBufferMap(this.bufferMap);
        } 	
    } // End initializeCallback.
    
    /**
     * Rebuilds the map from the files under the mount. Callers pass the bufferMap field, and
     * writeBufferMap writes that field. Only resetting the size and writing happen under the lock;
     * the directory scan runs outside it. Scan failures are logged, not thrown, and the map keeps
     * the size of 0 written first.
     */
    private void createBufferMap(HashMap bufferMap) throws InitializeException
    {
        // Synchronize on the object for threads sharing this
        // volume engine.
        synchronized(bufferMap)
        {
        	// Setting the size to 0 and writing it first means buffer.map exists even if the scan
        	// below fails.
        	bufferMap.put("size", "0");
        	
        	// Write the now empty buffer.map file.
        	try
        	{
        		this.writeBufferMap();
        	}
    		catch (ThreadDeath td)
    	    {
    			throw td;
    		}
        	catch (Throwable ex)
        	{
        		throw new InitializeException(ex.getMessage(), ex);
        	}
        }
        
        // Read all the files in the mount name directory.
		File[] files = null;
		
		// The current Mount name ...
	    String mountPath = this.getMountName();
		
		try
		{
			// Get the files under the mount name directory.
		    java.io.File mountDir = new java.io.File(mountPath);
		    files = FileUtility.getFiles(mountDir, (byte)0, true);
		
		    // If there are no files, the empty buffer.map file written above is kept.
		    // Otherwise, we have to read all the files contained under the mount.
			if (files != null && files.length > 0)
			{
				long totalSize = 0;
				
				ArrayList fileList = new ArrayList<java.lang.String[]>();
				
				for(int i = 0; i < files.length; i++)
				{

					
					// The name is the id, the parent folders are the path.
					String name = files[i].getName();

					// If the name is null or has the wrong length, then its a file that wasn't
					// created here.
	                if (name != null && name.length() == 36)
	                {						
				       String[] entry = new String[3];
				
				       java.io.File parent = files[i].getParentFile();
					
				       String path = "";
					
				       // Builds the path relative to the mount by walking up to it. For
				       // mount/a/b/<id>, the parents are b and then a, giving "b" and then "a" +
				       // separator + "b". A file directly in the mount gets "".
				       while(parent != null && !parent.equals(mountDir))
				       {
				           String segment = parent.getName();
				
				           if (path.length() > 0)
				        	   segment = segment + File.separator;
				
				           path = segment + path;
					
				           parent = parent.getParentFile();   
				       }
				
				       entry[0] = path;
				       entry[1] = name;
				
				       long size = files[i].length();
				       
				       totalSize += size;
				
				       entry[2] = String.valueOf(size);
				
				       fileList.add(entry);
	                }
				
				} // End for all files.
				
				synchronized(bufferMap)
				{
				// Add the file list to the map.
				bufferMap.put("files", fileList);
				
				// If no file had a matching name, the stored size stays "0" and the map is not
				// written again.
				if (fileList.size() > 0)
				{
				    try
				    {
				    	bufferMap.put("size", String.valueOf(totalSize));
				    	this.writeBufferMap();
				    }
			        catch (ThreadDeath td)
			        {
			    		throw td;
			    	}
		        	catch (Throwable ex)
		        	{
		        		throw new InitializeException(ex.getMessage(), ex);
		        	}			        
				}
					
				}
			} // End length is greater than zero if.
			
	    }
        catch (ThreadDeath td)
        {
    		throw td;
    	}
    	catch (Throwable ex)
    	{
    		// Well, at least we tried. Log the exception and go on.
    		log("Warning: Could not fill the newly created buffer.map file using mount directory '" + mountPath + "': " + ex.getMessage());
    	}
	} // End createBufferMap method.
    
    /**
     * This writes the buffer.map data. If the buffer.map file exists, it is
     * first written to buffer.map.tmp and then this is moved to
     * buffer.map. If the buffer.map file doesn't exist then the buffer.map.tmp
     * file is not used.<p>
     *
     * @throws DataResourceException Throws an exception if an i/o error occurs.
     */
    private void writeBufferMap() throws DataResourceException
    {
    	// Does nothing before the map has been read or created.
    	if (bufferMap != null)
    	{
            // Get the buffer.map file.
            String bname = this.getMountName() + File.separator + "buffer.map";

            // Synchronize on the bufferMap object.
            synchronized (bufferMap)
            {
            	// When buffer.map exists, the new map goes to buffer.map.tmp first and then
            	// replaces the old file. If the process stops after the delete and before the
            	// move, only buffer.map.tmp remains, which is the case initializeCallback recovers
            	// from.
            	if (new File(bname).exists())
            	{
                    try
                    {
                    	FileUtility.write(bname + ".tmp", bufferMap);
                    }
                    catch (IOException ioe)
                    {
                    	throw new DataResourceException(ioe.getMessage(), ioe);
                    }
                    
                    try
                    {                  	
                        FileUtility.delete(bname, false, false);
                        FileUtility.move(bname + ".tmp", bname);                        
                    }
                    catch (ThreadDeath td)
                    {
                		throw td;
                	}
                    catch (Throwable ex)
                    {
                        throw new DataResourceException("Couldn't update the buffer map file '" + bname + "' for '" + this.getName(false) + "': " + ex.getMessage(), ex);
                    }
            	}
            	else
            	{
                    try
                    {
                    	// The first write goes straight to buffer.map, since there is no older
                    	// copy to protect.
                    	FileUtility.write(bname, bufferMap);
                    }
                    catch (IOException ioe)
                    {
                    	throw new DataResourceException(ioe.getMessage(), ioe);
                    }
            	}
            } // End synchronized on bufferMap object.                 	
    	}
    } // End writeBufferMap() method.
    
    /**
     * The cast expects the properties to be a BufferStorageVolumeEngineInitializer, as
     * getDefaultEngineInitializer creates; any other type throws ClassCastException.
     */
    public void setBufferQuota(long size)
    {
    	((BufferStorageVolumeEngineInitializer)this.getProperties()).setBufferQuota(size);
    }
    
    public long getBufferQuota()
    {
    	return ((BufferStorageVolumeEngineInitializer)this.getProperties()).getBufferQuota();
    }
    
    /**
     * A limit of 0 reads the whole file.
     */
    final public byte[] getBytes(String path, com.brivolor.data.Id id) throws DataResourceException
    {
    	return getBytes(path, id, 0);
    }
    
    /**
     * This retrieves a buffered byte array. It is retrieved from the local disk mount
     * first and if not found then we check any of the replicated volume engines.
     * @param path
     *
     * @param id
     *
     * @return byte[]
     * @exception DataResourceException
     */
    final public byte[] getBytes(String path, com.brivolor.data.Id id, long maxBytesToRead) throws DataResourceException
    {
        // A maxBytesToRead of 0 or less reads the whole file. A local hit returns directly. A
        // local read error or a missing file falls back to the replicated volume engines when any
        // are set.
        if (id == null)
        {
            throw new DataResourceException("A valid id must be supplied to obtain bytes.");
        }

        byte[] bytes = null;

        String mountName = this.getExpandedMountName();
        
        if (mountName == null)
        {
            throw new DataResourceException("A mount name must be set in the BufferStorageVolumeEngine.");
        }

        java.io.OutputStream os = null;
        WrapperByteArrayOutputStream wa = null;

        try
        {
            String newPath = path;

            if (newPath == null)
            	newPath = "";
            
            // Get the full path of the cached save file.
            String filePath = this.getFullPath(path, id);
    
        	// Check if the file exists. See exception section of this.
        	if ((new java.io.File(filePath)).exists())
        	{
        		try
                {
                    // Stream to the active thread's OutputStream if one is set.
        			com.brivolor.engine.ActiveThread at = com.brivolor.engine.EngineRegistry.getActiveThread();
        			
        			if (at != null)
        			{
        				os = at.getOutputStream();
        				
        				if (os != null)
        				{
        					wa = new WrapperByteArrayOutputStream(os);
        				}
        			}
        			
        			if (wa != null)
        			{
        				
                        // When the active thread has an output stream, the file is streamed
                        // through it in chunks of 1 MiB (1,048,576 bytes), or in one chunk of
                        // maxBytesToRead when that is positive and smaller. The cast to int
                        // happens only within that bound.
                        int buffersize = 1024*1024;
                        
                        if (maxBytesToRead > 0L && maxBytesToRead <= buffersize)
                        {
                            bytes = FileUtility.read(new java.io.File(filePath), (int)maxBytesToRead, maxBytesToRead, wa);
                        }
                        else
                        {
                    		bytes = FileUtility.read(new java.io.File(filePath), buffersize, maxBytesToRead, wa);	
                        }
        			}
        			else
        			{
                        if (maxBytesToRead > 0L)
                            bytes = FileUtility.read(filePath, maxBytesToRead);
                        else
                    		bytes = FileUtility.read(filePath);	
        			}
                }
                catch (java.io.IOException ioe)
                {
                    throw new DataResourceException(ioe.getMessage(), ioe);
                }
        		
                return bytes;
        	}
        }
        catch (DataResourceException failure)
        {
            if (os != null)
            {
                // We may get an exception here because the user cancelled their stream or the
                // network failed somehow. In this case we don't want to keep writing the buffer
                // out over and over again.
                String msg = BaseException.getStringFromThrowable(failure);
                
                // This check applies only when streaming to an output stream; any other local
                // failure goes on to the replicas.
                if (msg != null && (msg.indexOf("ClientAbortException") >= 0 || msg.indexOf("Connection reset by peer") >= 0))
                {
                    throw failure;
                }
            }
        	
        	if (super.getReplicatedVolumeEngineCount() <= 0)
        	{
        		// There are no replicated volume engines to try.
        		throw failure;
        	}

        	try
            {            	
    			com.brivolor.engine.ActiveThread at = com.brivolor.engine.EngineRegistry.getActiveThread();
    			
    			if (at != null)
    			{
    				os = at.getOutputStream();
    				
    				if (os != null)
    				{
    					// The active thread's stream is swapped for a wrapper around it while the
    					// replicas are read. It is put back below once the replicas have been read.
    					wa = new WrapperByteArrayOutputStream(os);
    				
    				    // Write the received bytes to our new ByteArrayOutputStream.
        				at.setOutputStream(wa);
    				}
    			}
            	
        		// Let the parent class get them from the replicated volume engines.
                bytes = super.getReplicatedBytes(path, id, maxBytesToRead);
                
                if (bytes != null && bytes.length > 0)
                {
                    // Only add it if we read the entire file, not a subset.
                    if (maxBytesToRead <= 0)
                    {
                        // Force is false, so the replica copy is buffered only if it fits the
                        // quota after eviction.
                        this.addToBuffer(path, id, bytes, false, false);
                    }
                }
                
                if (os != null)
                {
                    // Restore the original OutputStream.
                    at.setOutputStream(os);
                }

        		return bytes;
            }
            catch (ThreadDeath td)
       	    {
       			throw td;
       		}
        	catch (Throwable replicaFailure)
       	    {
        		// The replicated volume engines could not retrieve the file either.
        		// Throw the original exception.
        		throw failure;
        	}
        } // End try/catch block.
    	
    	// Reached when the local file doesn't exist. Unlike the fallback in the catch above, a
    	// replica failure here is reported with its own message instead of the local error.
    	if (super.getReplicatedVolumeEngineCount() <= 0)
    	{
    		throw new DataResourceException("The file with id '" + id + "' and path '" + path + "' doesn't exist in the buffer and there are no replicated volume engines set.");
    	}
    	else
    	{
    	    try
            {
    			com.brivolor.engine.ActiveThread at = com.brivolor.engine.EngineRegistry.getActiveThread();
    			
    			if (at != null)
    			{
    				os = at.getOutputStream();
    				
    				if (os != null)
    				{
    					wa = new WrapperByteArrayOutputStream(os);
    				
    				    // Write the received bytes to our new ByteArrayOutputStream.
        				at.setOutputStream(wa);
    				}
    			}
            	
        		// Let the parent class get them from the replicated volume engines.
               	bytes = super.getReplicatedBytes(path, id, maxBytesToRead);
               	
                if (bytes != null && bytes.length > 0)
                {
                    // Only add it if we read the entire file, not a subset.
                    if (maxBytesToRead <= 0)
                    {
                        this.addToBuffer(path, id, bytes, false, false);
                    }
                    
                    if (os != null)
                    {
                        // Restore the original OutputStream.
                        at.setOutputStream(os);
                    }
                }

        		return bytes;
            }
            catch (ThreadDeath td)
       	    {
       			throw td;
       		}
        	catch (Throwable replicaFailure)
       	    {
        		// The replicated volume engines could not retrieve the file.
        		throw new DataResourceException("The file with id '" + id + "' and path '" + path + "' doesn't exist in the buffer and couldn't be retrieved from the replicated volume engines: " + replicaFailure.getMessage(), replicaFailure);
        	}        	
    	}
    } // End getBytes method.

    private String getBufferMapSize()
    {
    	String size = (String)bufferMap.get("size");
    	return size;
    }

    private ArrayList getBufferMapFiles()
    {
    	ArrayList files = (ArrayList)bufferMap.get("files");
    	return files;
    }

    /**
     * Makes room for addedSize bytes at savepath/saveid and returns the used space without the new
     * file. The caller adds the new size and writes the map. addToBuffer calls this while
     * synchronized on bufferMap, and map changes here rely on that lock.
     */
    private long removeToQuota(String savepath, String saveid, long quota, long addedSize) throws DataResourceException
    {
    	// If the file already exists, its old entry is removed from the buffer map
        // since it will be overwritten.
        String fp = this.getMountName() + File.separator + savepath + File.separator + saveid;

        // This is returned to balance the quota.
        long usedSpace = 0;
        
        ArrayList files = null;
        
        // The old entry is looked up and its size subtracted only when the target file already
        // exists on disk, so an overwritten file is not counted twice. For example, with 500 bytes
        // used and an old 200-byte entry, used space drops to 300 before the caller adds the new
        // size.
        if (new java.io.File(fp).exists())
        {
            java.io.File comp = new java.io.File(this.getMountName() + File.separator + savepath);
            
            usedSpace = this.getUsedBufferSpace();
            
        	files = this.getBufferMapFiles();
        	
            if (files != null && files.size() > 0)
            {    			
    	        for(int counter = 0; counter < files.size(); counter++)
                {
    	        	String[] old = (String[])files.get(counter);
    	        	String id = old[1];
    	        	
    	        	if (id.equals(saveid))
    	        	{
    	        		String path = old[0];

        	        	String tmpfp = this.getMountName() + File.separator + path;
        	        	java.io.File tmpf = new java.io.File(tmpfp);
        	        	
        	        	// An entry must match both the id and the directory. Comparing absolute
        	        	// paths lets a stored relative path match however the directory was
        	        	// written.
        	        	if (tmpf.getAbsolutePath().equals(comp.getAbsolutePath()))
        	        	{
        	        		String size = old[2];
        	        		long ss = Long.valueOf(size).longValue();
        	        		usedSpace -= ss;
        	        		bufferMap.put("size", String.valueOf(usedSpace));
        	        		files.remove(counter);
        	        		break;
        	        	}
    	        	}
                }
            }
        	
        } // End if fp exists.
    	
        // Eviction runs only for a size that is positive and below the quota. Otherwise the stored
        // size is returned, and it already reflects any old entry subtracted above, because that
        // step writes "size" into the map.
        if (addedSize > 0 && addedSize < quota)
        {
            // Remove buffered files until the added size fits within the quota.
        	// Files that still have a .lock file are only removed if their
        	// replicated size matches the local size.
        
        	ArrayList paths = new ArrayList<String>();
        	ArrayList ids = new ArrayList<String>();
        	ArrayList fullPaths = new ArrayList<String>();
        	
            boolean checkReplicationRestart = false;
        
        	if (files == null)
            {
        		usedSpace = this.getUsedBufferSpace();
            	
            	files = this.getBufferMapFiles();
            }
            
            if (files != null && files.size() > 0)
            {
                // Entries are visited in list order, and new entries are appended, so the
                // longest-held entries are evicted first. The loop stops as soon as usedSpace +
                // addedSize is at most the quota. For example, with a quota of 1000, 900 bytes
                // used and 300 being added, entries are evicted until 700 or fewer bytes are used.
                for(int counter = 0; counter < files.size() && usedSpace + addedSize > quota; )
                {
                	String[] old = (String[])files.get(counter);
    	        	String path = old[0];
    	        	String id = old[1];

    	        	String orgFullPath = fp;

                    String fullPath = this.getMountName() + File.separator + path + File.separator + id;
    	        	
    	        	String size = old[2];
    	        	long ss = Long.valueOf(size).longValue();
    	        	
    	        	boolean remove = false;
    	        	
    	        	// A .lock file beside a buffered file marks it as not yet replicated. Such a
    	        	// file is evicted only when the replicated size equals the size recorded in
    	        	// the map. Otherwise it is kept and queued for a replication restart. If the
    	        	// size lookup throws, the entry is kept and not queued.
    	        	java.io.File lf = new java.io.File(fullPath + ".lock");
    	        	
    	        	if (!lf.exists())
    	        	{
    	        		remove = true;    	        		
    	        	}
    	        	else
    	        	{
                    	// Check if our replicated size is the same as our local size, if so then
                    	// we can remove the cached file. If its not, then leave it alone and we'll
                    	// restart the replication. We ignore errors.
                    	try
                        {                  		
    	    	        	long repBytes = this.getReplicatedByteSize(path, new GUIDId(id));
    	    	        	
    	    	        	if (repBytes == ss)
    	    	        	{
                    	        remove = true;
                        	    
                        	    FileUtility.delete(fullPath + ".lock", false, false);                                	
    	    	        	}
    	    	        	else
    	    	        	{
                            	checkReplicationRestart = true;
                            	
                            	paths.add(path);
                            	ids.add(id);
                            	fullPaths.add(fullPath);
    	    	        	}
                        }
                        catch (ThreadDeath td)
                        {
                    		throw td;
                    	}
                    	catch (Throwable ex)
                    	{
                    		// Do nothing.
                    	}    	        		
    	        	}

    	        	if (remove)
    	        	{
    		           if (new java.io.File(fullPath).exists())
    		           {
    			          try
    			          {
    			              FileUtility.delete(fullPath, false, false);
    			          }
    	                  catch (ThreadDeath td)
    	                  {
    	              		throw td;
    	              	  }
    			          catch (Throwable ex)
    			          {
    				          log("Warning: Couldn't delete '" + orgFullPath + "' from buffer storage for '" + this.getName(false) + "': " + ex.getMessage());
    			          }
    		           }
    		
    		           usedSpace -= ss;	
    				
    		           // The counter is not advanced after a removal, because the next entry has
    		           // shifted into this slot.
    		           files.remove(counter);
    		        
    		           continue;
    	        	} // End remove if.
    	    					
    	            // Only move to the next counter when the file is not removed from the array.
    	            counter++;
                } // End for loop.
            } // End files is not null and size>0 if.
    		
    		// Update the used space size.
    		// We don't need to write the map here because it is done at the end of addToBuffer.
    		bufferMap.put("size", String.valueOf(usedSpace));
    		
    		if (checkReplicationRestart)
    		{    			
    			for(int i = 0; i < paths.size(); i++)
    			{
    				String path = (String)paths.get(i);
    				String id = (String)ids.get(i);
    				String fullPath = (String)fullPaths.get(i);
    				String lockPath = fullPath + ".lock";
    				
                	try
                    {
                    	String key = "saveReplicatedBytes" + path + id + this.getName(false);

                    	boolean replicating = true;
                    	byte[] bytes = null;
                    	
                    	// Synchronize on the current replication method calls.
                    	synchronized (currentReplicationMethodCalls)
                    	{
                        	// The key includes the current thread id, so a replication already
                        	// running for this path, id, engine and thread is left alone and not
                        	// restarted.
                        	if (!this.isCurrentReplicationMethodCall(key + "thread" + Thread.currentThread().getId()))
                        	{
	                			replicating = false;
	                			
	                        	if (new java.io.File(fullPath).exists())
	                        	{
	                            	// Restart the replication.
	                            	bytes = FileUtility.read(fullPath);   
	                            	
	    		                    // The restart passes the whole file as one byte array, so the
	    		                    // file is read fully into memory first.
	    		                    VolumeEngine[] ves = this.saveReplicatedBytes(path, new GUIDId(id), bytes, true);
	    		                    
	    		                    // If the replication succeeded, remove the lock file. Otherwise, the
	    		                    // lock file stays there and we check it later again.
	    		                    if (ves != null && ves.length > 0)
	    		                    {
	    				                // Delete the lock file.
	    		                	    java.io.File fe = new java.io.File(lockPath);
	    					            if (fe.exists())
	    					            {
	    						            try
	    						            {
	    				                        FileUtility.delete(fe, false, false);
	    						            }
	    						            catch (ThreadDeath td)
	    						            {
	    						        		throw td;
	    						        	}
	    						            catch (Throwable ex) { }
	    					            }
	    		                    }
	                        	}
	                        	else
	                        	{                        		
	                        		// Remove the lock file if it exists (without replication).
		    		                if (new java.io.File(lockPath).exists())
		    		                {
		    			                try
		    			                {
		    			                    FileUtility.delete(lockPath, false, false);
		    			                }
		    			                catch (ThreadDeath td)
		    			                {
		    			            		throw td;
		    			            	}
		    			                catch (Throwable ex) { }
		    			                
		    			                // Remove all of the traces of this file.
		    					        for(int counter = 0; counter < files.size(); )
		    					        {
		    					        	String[] old = (String[])files.get(counter);
		    					        	
		    				        		String opath = old[0];
		    				        		String oid = old[1];
		    				        		
		    				        		if (oid.equals(id) && opath.equals(path))
		    				        		{
		    					        	    files.remove(counter);
		    					        	    usedSpace -= Long.valueOf(old[2]).longValue();
		    					        	    bufferMap.put("size", String.valueOf(usedSpace));
		    				        		}
		    				        		else
		    				        		{
		    				        		    // Only move to the next counter when the file is NOT removed from the array.
		    				                    counter++;
		    				        		}
		    					        }		    	                		
		    		                } // End if lock file exists.
	                        	} // End if file exists in buffer if.
                        	} // End if not replicating.
                    	} // End synchronized on currentReplicationMethodCalls.
	                } // End try block.
                	catch (ThreadDeath td)
                    {
                		throw td;
                	}
                	catch (Throwable ex)
                	{
                		// A failed restart is logged and the loop goes on with the next queued
                		// file.
                		DataResourceException failure = new DataResourceException("Error trying to restart replication for '" + path + "' and id '" + id + "': " + ex.getMessage(), ex);
                        this.log(failure, "error");
                	}
    			}
    		}

            return usedSpace;
        }
        else
        {
            return this.getUsedBufferSpace();
        }
    }
    
    /**
     * Only non-empty arrays are buffered. The map entry is made first, and then the file is
     * written to mount/path/id. A write failure is logged as a warning and reported as false.
     */
    private boolean addToBuffer(String path, com.brivolor.data.Id id, byte[] bytes, boolean force, boolean alreadyExists) throws DataResourceException
    {
    	if (bytes != null && bytes.length > 0)
    	{
    		boolean val = this.addToBuffer(path, id, bytes.length, force, alreadyExists);
    		
    		if (val)
    		{
                String fp = this.getMountName() + File.separator + path + File.separator + id;
                
        	    try
        	    {
        	        FileUtility.write(fp, bytes);
        	    }
                catch (ThreadDeath td)
                {
            		throw td;
            	}
        	    catch (Throwable ex)
        	    {
        		    this.log("Warning: Couldn't add '" + fp + "' to buffer storage.");
        		    
        		    // Take the entry just recorded back out of the buffer map.
        		    synchronized(bufferMap)
        		    {
        		    	ArrayList files = this.getBufferMapFiles();
        		    	
        		    	for(int counter = (files == null ? 0 : files.size()) - 1; counter >= 0; counter--)
        		    	{
        		    		String[] old = (String[])files.get(counter);
        		    		
        		    		if (old[1].equals(id.toString()) && (path == null ? old[0] == null : path.equals(old[0])))
        		    		{
        		    			files.remove(counter);
        		    			bufferMap.put("size", String.valueOf(this.getUsedBufferSpace() - Long.valueOf(old[2]).longValue()));
        		    			this.writeBufferMap();
        		    			break;
        		    		}
        		    	}
        		    }
        		
        		    // Not as important as saving bytes, so it is a warning only.
        		    return false;
        	    }    			
    		}
    		
    		return val;
    	}
    	else
    	{
    		return false;
    	}
    }

    /**
     * Force lets saveBytes record a file it has already written, even when the file exceeds the
     * quota or eviction can't make room. alreadyExists is not read here.
     */
    private boolean addToBuffer(String path, com.brivolor.data.Id id, long size, boolean force, boolean alreadyExists) throws DataResourceException
    {
        long quota = this.getBufferQuota();

        // Without force, a file larger than the whole quota is rejected before the map is touched.
        if (size > quota && !force)
        {
            // The file is too large for the buffer.
            return false;
        }

        // A size of 0 or less is never recorded.
        if (size > 0)
        {
        	synchronized(bufferMap)
        	{
                long usedSpace = 0;

                long oldspace = this.getUsedBufferSpace();  	

        	    // Remove files (if necessary) up to the quota limit.
        	    usedSpace = this.removeToQuota(path, id.toString(), quota, size);

    		    boolean add = true;
		
    	        // If the buffer could not be reduced to fit within the quota limit,
    		    // only add the entry when forced.
    		    if (!force && usedSpace + size > quota)
    		    {
    		    	add = false;
                }

                if (add)
                {
                	// The buffer map ArrayList gets lazily instantiated here.
            		ArrayList files = this.getBufferMapFiles();
            		
            		if (files == null)
            	    {
            		    files = new ArrayList<java.lang.String[]>();
            		    
            		    // Put this in the HashMap.
            		    bufferMap.put("files", files);
            	    }

                    String[] entry = new String[3];
                    entry[0] = path;
                    entry[1] = id.toString();
                    entry[2] = String.valueOf(size);
                   
                    usedSpace += size;

                	files.add(entry);
                }
                
                // True is returned whenever the map is written, which includes evictions where the
                // new entry was not added.
                if (usedSpace == oldspace && !add)
        	    {
        	    	// Nothing changed, so do not write anything to the buffer map.
        		    return false;
        	    }
        		
                // Make sure the current buffer size is always correct in the buffer.map
                // (synchronized)
                bufferMap.put("size", String.valueOf(usedSpace));
        		this.writeBufferMap();                 	
        	}
        	
    		return true;
        }
        else
        {
        	return false;
        }
    }

    /**
     * This returns the used size of the buffer storage area as stored in the buffer map.
     *
     * @return long This total space used in the mount directory for
     * this mount name.
     * @exception DataResourceException Throws an exception if an error occurs reading the
     * buffer map.
     */
    public long getUsedBufferSpace() throws DataResourceException
    {
    	return this.getUsedBufferSpace(false, false);
    }
    
    /**
     * This returns the used buffer space from the buffer map without synchronizing
     * on it. If no size is stored, 0 is returned.
     *
     * @return long
     * @exception DataResourceException
     */
    public long getUsedBufferSpaceUnsynchronized() throws DataResourceException
    {
    	// Reads without taking the map lock. Any failure, including a size that isn't a number,
    	// becomes a DataResourceException.
    	try
    	{
    	    String size = this.getBufferMapSize();
    	    
    	    if (size == null)
    	    {
    	    	return 0;
    	    }
    	    else
    	    {
    	    	return Long.valueOf(size).longValue();
    	    }
    	}
    	catch (Throwable ex)
    	{
    		throw new DataResourceException("Couldn't read buffer map size: " + ex.getMessage(), ex);
    	}
    }

    /**
     * This obtains the used buffer space only.<p>
     *
     * @param validateBuffer
     * If true then the buffer map is rebuilt from the files in the mount directory
     * before the size is returned.
     *
     * @param synchronizedValidation
     * If validateBuffer is true and this is true then the buffer map is rebuilt while
     * synchronized on it, otherwise it is rebuilt after the synchronized block.
     *
     * @return long This total space used in the mount directory for
     * this mount name. 0 is returned if no size is stored.
     * @exception DataResourceException Throws an exception if an error occurs reading or
     * rebuilding the buffer map.
     */
    public long getUsedBufferSpace(boolean validateBuffer, boolean synchronizedValidation) throws DataResourceException
    {
        // This synchronizes on bufferMap, so it needs initializeCallback to have set the map
        // first.
        boolean createBuffer = false;
        
    	try
    	{
     		synchronized(bufferMap)
    		{
    	        if (!validateBuffer)
    	        {
            	    // Just return the buffer.map size property or 0 if there is none.
        	        String size = this.getBufferMapSize();

        	        if (size != null)
        	        {
        	    	    // Return the size in the buffer.map file.
        	    	    return Long.valueOf(size).longValue();
        	        }
    	        }
    	        else
    	        {
        		    // With synchronizedValidation, the rebuild holds the map lock for the whole
        		    // scan, blocking other map updates. The nested lock inside createBufferMap is
        		    // reentrant, so this does not deadlock.
        		    if (synchronizedValidation)
        		    {
        		        // Rebuild the buffer map and call this again with validateBuffer = false.
        		        this.createBufferMap(bufferMap);
        			    return getUsedBufferSpace(false, false);
        		    }
        		    else
        		    {
        		    	// Rebuild the buffer map outside of this synchronized block.
        			    createBuffer = true;	
        		    }
    	        }
                
        	}
        	
     		if (createBuffer)
    		{
        	    // Can take a while if a LOT of files are already buffered ...
    		    this.createBufferMap(bufferMap);
    			return getUsedBufferSpace(false, false);
    		}
    	}
    	catch (InitializeException ie)
    	{
    		throw new DataResourceException(ie.getMessage(), ie);
    	}
    	
    	// Reached only when no size is stored.
    	return 0;
    }

    private StringValue[] validateBuffer(HashMap bufferMap, boolean removeInvalid) throws DataResourceException
    {
    	// StringValue objects (path and id) for each missing file.
        StringValue[] res = null;

    	boolean changed = false;

        ArrayList resal = null;
        
        long size = 0;
        
    	// Get the entire buffer map object.
        ArrayList files = (ArrayList)bufferMap.get("files");

    	if (files != null)
        {
            // Check that all the files exist and if they don't, either
        	// remove them from the buffer map or add them to the result.
            for(int i = 0; i < files.size(); i++)
            {
            	ArrayList entry = (ArrayList)files.get(i);

            	String path = (String)entry.get(0);
        		String id = (String)entry.get(1);

                String filePath = this.getFullPath(path, new GUIDId(id));

        		java.io.File file = new java.io.File(filePath);

        		if (!file.exists())
        		{
        			if (removeInvalid)
        			{
        				// Stepping i back keeps the entry that shifts into slot i from being
        				// skipped.
        				files.remove(i);
        				
        				// Fix the 0-based counting.
        				i--;
        				
        		    	changed = true;
        			}
        			else
        			{
                        if (resal == null)
                        	resal = new ArrayList<com.brivolor.data.StringValue>();

                        resal.add(new com.brivolor.data.StringValue(path, id));
        			}
        		} // End file exists if.
            } // End for all files.
        } // End files is not null if.
    	
    	if (resal != null)
    		res = (StringValue[])resal.toArray(new StringValue[0]);

    	// The map is written only when entries were removed; missing entries reported to the
    	// caller leave buffer.map untouched.
    	if (changed)
    		this.writeBufferMap();

    	return res;
    } // End validateBuffer.

    /**
     * Meant to remove the given invalid entries from the buffer map.
     * It does nothing yet.
     *
     * @param invalid
     * The invalid objects to remove.
     *
     * @todo Implement this.
     */
    private void removeInvalid(StringValue[] invalid)
    {
    	if (invalid == null)
    	{
    		return;
    	}

        ArrayList files = (ArrayList)bufferMap.get("files");

    	if (files != null)
        {
            for(int i = 0; i < invalid.length; i++)
            {
            } // End for all invalid entries.
        } // End buffermap files is not null.
    } // End removeInvalid method.

    public com.brivolor.data.TimestampValue getLastModifiedDate(String path, com.brivolor.data.Id id) throws DataResourceException
    {
    	return super.getLastModifiedDate(path, id);
    }
    
    public com.brivolor.data.TimestampValue getLastModifiedDate(String path, com.brivolor.data.Id id, boolean checkReplicatedVolumes) throws DataResourceException
    {
    	return super.getLastModifiedDate(path, id, checkReplicatedVolumes);
    }

    
    /**
     * This returns the byte size for the given id.
     *
     * @param path
     *
     * @param id
     *
     * @return long
     * @exception DataResourceException
     */
    final public long getByteSize(String path, com.brivolor.data.Id id) throws DataResourceException
    {
    	return super.getByteSize(path, id);
    } // End getByteSize method.
    
    final public long getByteSize(String path, com.brivolor.data.Id id, boolean checkReplication) throws DataResourceException
    {
    	return super.getByteSize(path, id, checkReplication);
    } // End getByteSize method.
    
    /**
     * This version also updates the buffer map so that it knows about the moved buffer file.
     * The entry is found by the old path and id; if it cannot be found it is not updated.
     * Errors updating the buffer map are logged as warnings.
     *
     * @param oldPath
     *
     * @param newPath
     *
     * @param id
     *
     * @exception DataResourceException
     */
    final public void moveBytes(String oldPath, String newPath, com.brivolor.data.Id id) throws DataResourceException
    {
    	// The file is moved first, and then the map entry is relabelled with newPath. If the map
    	// can't be updated, the move stands and a warning is logged.
    	super.moveBytes(oldPath, newPath, id);
    	
    	try
        {
    	    ArrayList files = null;
    	
        	File comp = new java.io.File(this.getMountName() + File.separator + oldPath);
    		
    	    synchronized(bufferMap)
    	    {     	
    	        files = this.getBufferMapFiles();
    	    	
                if (files != null && files.size() > 0)
                {    			
        	        for(int counter = 0; counter < files.size(); counter++)
                    {
        	        	String[] old = (String[])files.get(counter);
        	        	String oldid = old[1];
        	        	
        	        	if (oldid.equals(String.valueOf(id)))
        	        	{
        	        		String oldpath = old[0];

            	        	String tmpfp = this.getMountName() + File.separator + oldpath;
            	        	java.io.File tmpf = new java.io.File(tmpfp);
            	        	
            	        	if (tmpf.getAbsolutePath().equals(comp.getAbsolutePath()))
            	        	{
            	        		// The entry is changed in place, so the list order and the used
            	        		// size stay the same.
            	        		old[0] = newPath;
            	        		this.writeBufferMap();
            	        		break;
            	        	}
        	        	}
                    }
                }
    	    }
        }
    	catch (ThreadDeath td)
    	{
    		throw td;
    	}
    	catch (Throwable ex)
    	{
    		DataResourceException failure = new DataResourceException("The file '" + oldPath + "' and id '" + id + "' was moved to '" + newPath + "' but the buffer map wasn't updated correctly: " + ex.getMessage() , ex);
    		this.log(failure, "warning");
    	}
    }
    
    public String[] getPathNames() throws DataResourceException
    {
    	return super.getPathNames();
    }
    
    public String[] getDirectoryNames(String parentDirectory) throws DataResourceException
    {
    	return super.getDirectoryNames(parentDirectory);
    }
    
    /**
     * Saves the bytes (or the active thread's InputStream if bytes is null) to the buffer,
     * replicates them to the replicated volume engines (unless it's a remote cache file)
     * and updates the buffer map.<p>
     *
     * @param path
     *
     * @param id
     *
     * @param bytes
     *
     * @return long The number of bytes saved.
     * @exception DataResourceException The DataResourceException
     */
    final public long saveBytes(String path, com.brivolor.data.Id id, byte[] bytes) throws DataResourceException
    {
        if (id == null)
        {
            throw new DataResourceException("A valid id must be supplied to obtain bytes.");
        }

        String mountName = this.getExpandedMountName();
        
        if (mountName == null)
        {
            throw new DataResourceException("A mount name must be set in the BufferStorageVolumeEngine.");
        }

        // This is the size returned.
        long totalSize = 0;

        java.io.FileInputStream fis = null;

        com.brivolor.engine.ActiveThread at = null;

        String replicatedPath = null;

        String newPath = path;
        
        if (newPath == null)
        	newPath = "";
        
        // Get the full path of the buffered file.
        String filePath = this.getFullPath(path, id);

        // Flag to let us know if saving a remote cache file.
        boolean isCache = false;
        
        // Paths containing ".escache-" are remote cache files. They get no .lock file and are not
        // replicated, but they are still recorded in the buffer map.
        if (newPath.indexOf(".escache-") >= 0)
            isCache = true;
        
        try
        {
    	    // Check if the file exists. See exception section of this.
        	java.io.File file = new File(filePath);
        	
    	    boolean exists = file.exists();

            if (!isCache)
            {
        	    // Create the .lock file, only if this isn't a remote cached file. It marks
                // the file as not yet replicated.
        	    replicatedPath = filePath + ".lock";

                try
                {            	
                    com.brivolor.io.FileUtility.write(replicatedPath, ("lock").getBytes());
                }
                catch (java.io.IOException ioe)
                {
                    throw new DataResourceException("Could not write out the replicate stub file '" + replicatedPath + "': " + ioe.getMessage(), ioe);
                }
            }
	    
                try
                {
            	    java.io.InputStream is = null;
            
                    // An existing file is written to filePath.tmp and then swapped in, so a failed
                    // write before the swap leaves the old copy in place.
                    if (exists)
                    {
                    	// Use a temporary file that will get renamed to filePath.
                    	String tmpFile = filePath + ".tmp";
                    	
                    	if (bytes == null)
                    	{
                    		at = com.brivolor.engine.EngineRegistry.getActiveThread();

                    		if (at != null)
                    		    is = at.getInputStream();
                	
                    		java.io.BufferedInputStream bis = null;

                    		if (!(is instanceof java.io.BufferedInputStream))
                    		{
                        	    bis = new java.io.BufferedInputStream(is);
                    		}
                    		else
                    		{
                    			bis = (java.io.BufferedInputStream)is;
                    		}

                            // When bytes is null, the data comes from the active thread's input
                            // stream, and the byte count comes from the counter filled by the
                            // write.
                            IntValue ts = new IntValue(0);

        	                com.brivolor.io.FileUtility.write(tmpFile, bis, ts);
                	    
        	                // Get the size of the stored object from input stream.
                            totalSize = ts.getValue();
                    		
                    		try
                    		{
                    			if (is != bis)
                    			    bis.close();
                    		}
                    		catch (ThreadDeath td)
                    		{
                    			throw td;
                    		}
                    		catch (Throwable ex) { }
                    	
                    		is.close();
                    	}
                    	else
                    	{
                    		// Otherwise, just use the given bytes.
                    		totalSize = bytes.length;
                            com.brivolor.io.FileUtility.write(tmpFile, bytes);
                    	}

                    	
	                    try
	                    {
                    	    FileUtility.delete(filePath, false, false);
	                    }
	                    catch (ThreadDeath td)
	                    {
	                		throw td;
	                	}
	                    catch (Throwable ex)
	                    {
	                    	// Ignore the error and try the move anyway.
	                    }

	                    try
	                    {
                    	    FileUtility.move(tmpFile, filePath);                    	    
	                    }
	                    catch (ThreadDeath td)
	                    {
	                		throw td;
	                	}
	                    catch (Throwable ex)
	                    {
	                    	// The move failed, so write the bytes directly to filePath instead.
	                    	
	                    	// Read the bytes back from the temporary file.
	                    	if (bytes == null)
	                    	    bytes = com.brivolor.io.FileUtility.read(tmpFile);
	                    	
		                    try
		                    {
	                      	    FileUtility.delete(tmpFile, false, false);
		                    }
		                    catch (ThreadDeath td)
		                    {
		                		throw td;
		                	}
		                    catch (Throwable ex2)
		                    {
		                    	// Ignore the error.
		                    }
	                    	
		        		    TimestampValue atv = new TimestampValue(new java.sql.Timestamp(System.currentTimeMillis()));
		        		    String contents = atv.toString();

		                    try
		                    {
		        			    // The .writing file holds the current timestamp. It marks filePath
		        			    // as partly written until the direct write finishes and the marker
		        			    // is deleted.
		        			    com.brivolor.io.FileUtility.write(filePath + ".writing", contents.getBytes());
		                    }
		                    catch (ThreadDeath td)
		                    {
		                		throw td;
		                	}
		                    catch (Throwable ex2)
			            	{
					            throw new DataResourceException("Error in '" + this.getName() + "' trying to write the temporary file '" + filePath + ".writing': " + ex2.getMessage(), ex2);
			            	}
	                    	
		            	    com.brivolor.io.FileUtility.write(filePath, bytes);
		            	    
		                    try
		                    {
		        		        FileUtility.delete(filePath + ".writing", false, false);
		                    }
		                    catch (ThreadDeath td)
		                    {
		                		throw td;
		                	}
		                    catch (Throwable ex2) { }
	                    }
                    } // End exists if
                    else
                    {
                    	if (bytes == null)
                    	{
                    		at = com.brivolor.engine.EngineRegistry.getActiveThread();

                    		if (at != null)
                    		    is = at.getInputStream();
                	
                    		java.io.BufferedInputStream bis = null;

                    		if (!(is instanceof java.io.BufferedInputStream))
                    		{
                        	    bis = new java.io.BufferedInputStream(is);
                    		}
                    		else
                    		{
                    			bis = (java.io.BufferedInputStream)is;
                    		}

                            IntValue ts = new IntValue(0);
                            
                    		TimestampValue atv = new TimestampValue(new java.sql.Timestamp(System.currentTimeMillis()));
                    		String contents = atv.toString();

                            try
                            {
                		        // The marker is written before the data, so an interrupted write
                		        // leaves it beside the partial file.
                		        com.brivolor.io.FileUtility.write(filePath + ".writing", contents.getBytes());
                            }
                            catch (ThreadDeath td)
                            {
                        		throw td;
                        	}
                            catch (Throwable ex)
	                    	{
			                    throw new DataResourceException("Error in '" + this.getName() + "' trying to write the temporary file '" + filePath + ".writing': " + ex.getMessage(), ex);
	                    	}
                            
        	                com.brivolor.io.FileUtility.write(filePath, bis, ts);
                	    
                            try
                            {
                	            FileUtility.delete(filePath + ".writing", false, false);
                            }
                            catch (ThreadDeath td)
                            {
                        		throw td;
                        	}
                            catch (Throwable ex) { }
                            
        	                // Get the size of the stored object from input stream.
                            totalSize = ts.getValue();
                    		
                    		try
                    		{
                    			if (is != bis)
                    			    bis.close();
                    		}
                    		catch (ThreadDeath td)
                    		{
                    			throw td;
                    		}
                    		catch (Throwable ex) { }
                    	
                    		is.close();
                    	}
                    	else
                    	{
                    		// Otherwise, just use the given bytes.
                    		totalSize = bytes.length;
                    		
                    		
                    		TimestampValue atv = new TimestampValue(new java.sql.Timestamp(System.currentTimeMillis()));
                    		String contents = atv.toString();

                            try
                            {
                		        com.brivolor.io.FileUtility.write(filePath + ".writing", contents.getBytes());
                            }
                            catch (ThreadDeath td)
                            {
                        		throw td;
                        	}
                            catch (Throwable ex)
	                    	{
			                    throw new DataResourceException("Error in '" + this.getName() + "' trying to write the temporary file '" + filePath + ".writing': " + ex.getMessage(), ex);
	                    	}

                            com.brivolor.io.FileUtility.write(filePath, bytes);

                            try
                            {
                	            FileUtility.delete(filePath + ".writing", false, false);
                            }
                            catch (ThreadDeath td)
                            {
                        		throw td;
                        	}
                            catch (Throwable ex) { }
                    	}                	   
                    } // End exists else
                } // End try block.
                catch (DataResourceException failure)
                {
        		    // Remove the file if we added it.            	
            	    if (!exists)
            	    {
                        try
                        {
                    	    FileUtility.delete(filePath, false, false);                            
                        }
                        catch (ThreadDeath td)
                        {
                    		throw td;
                    	}
                        catch (Throwable ex) { }
                        
                        try
                        {
                            FileUtility.delete(filePath + ".writing", false, false);                            
                        }
                        catch (ThreadDeath td)
                        {
                    		throw td;
                    	}
                        catch (Throwable ex) { }
            	    }
            
                    throw failure;
                }
                catch (ThreadDeath td)
        	    {
        			throw td;
        		}
                catch (Throwable ex)
        	    {
        		    // Remove the file if we added it.            	
            	    if (!exists)
            	    {
                        try
                        {
                    	    FileUtility.delete(filePath, false, false);                            
                        }
                        catch (ThreadDeath td)
                        {
                    		throw td;
                    	}
                        catch (Throwable ex2) { }
                        
                        try
                        {
                            FileUtility.delete(filePath + ".writing", false, false);                            
                        }
                        catch (ThreadDeath td)
                        {
                    		throw td;
                    	}
                        catch (Throwable ex2) { }
            	    }
            
        		    throw new DataResourceException(ex.getMessage(), ex);
        	    }

                try
                {
            	// If a remote cache file, then don't replicate.
        	    if(!isCache && super.getReplicatedVolumeEngineCount() > 0)
        	    {
                    if (bytes == null)
                    {
                	    // With no byte array, the replicas read the file just saved through the
                	    // active thread's input stream.
                	    fis = new java.io.FileInputStream(filePath);
                    }

                	try
                    {
                        // Replicate from the saved file.
                        // Use a BufferedInputStream for speed.
                        if (bytes == null)
                        {
                    	    java.io.BufferedInputStream bis = new java.io.BufferedInputStream(fis);
                        
                    	    // Don't close this stream and don't restore the old one.
                            at.setInputStream(bis);
                        }
                    	
                    	// Force is true because the bytes are already on disk, and the map must
                    	// count them even above the quota.
                    	VolumeEngine[] ves = super.saveReplicatedBytes(path, id, bytes);
                    	
                    	// Notice the force flag is true.
                    	this.addToBuffer(path, id, totalSize, true, exists);
                    		
                    	// The .lock file is removed only when at least one replica accepted the
                    	// bytes. Otherwise it stays for removeToQuota to check later.
                    	if (replicatedPath != null && ves != null && ves.length > 0)
                    	{
                            try
                            {
                                FileUtility.delete(replicatedPath, false, false);
                            }
                            catch (ThreadDeath td)
                            {
                        		throw td;
                        	}
                            catch (Throwable ex) { }
                    	}

                    } // End try block.
                    finally
                    {
                	    if (at != null)
                	    {
                		    // Set it back to null in case we don't have any more
                		    // bytes to send - otherwise this will keep trying to
                		    // send bytes when there aren't any.
                		    at.setInputStream(null);
                	    }
                	    
                	    if (fis != null)
                	    {
                            try
                            {
                        	    fis.close();
                            }
                            catch (ThreadDeath td)
                            {
                        		throw td;
                        	}
                            catch (Throwable ex2) { }
                        }
                    }
        	    } // End if replicating if
        	    else
        	    {
        	    	// We still need to update the buffer map for this volume engine with the
        	    	// size it just added. Notice the force flag is true.
            	    this.addToBuffer(path, id, totalSize, true, exists);
        	    } // End if not replicating else
                }
    		    catch (com.brivolor.exception.FriendlyException fe)
    			{
    		    	// Do nothing.
    			}
    		    catch (ThreadDeath td)
                {
            		throw td;
            	}
                catch (Throwable replicaFailure)
                {
                	// With the abort flag set, a replica failure fails the call even though the
                	// local file was saved and recorded in the map.
                	if (this.getAbortReplicationOnSaveBytesFailure())
                	{
                    	DataResourceException wrapped = new DataResourceException("saveBytes succeeded for '" + path + "' and id '" + id + "' and volume engine '" + this.getName() + "' but failed for some or all of the replicated volume engines. Replicated volume engine error: " +  replicaFailure.getMessage(), replicaFailure);
                		throw wrapped;
                	}
                	else
                	{
                		// Otherwise, just log this error since our local resource was saved.
    	                DataResourceException wrapped = new DataResourceException("saveBytes succeeded for '" + path + "' and id '" + id + "' and volume engine '" + this.getName() + "' but failed for some or all of the replicated volume engines. Continuing... Replicated volume engine error: " +  replicaFailure.getMessage(), replicaFailure);
   		                this.log(wrapped);
                	}
                }
        }
        catch (DataResourceException failure)
        {
        	// Abort saving bytes to the replicated VolumeEngines if this fails for any reason.
        	if (this.getAbortReplicationOnSaveBytesFailure())
        	{
        		// With the abort flag set, a local failure is rethrown before any replica is
        		// tried.
        		throw failure;
        	}
        	
            // Try to save to the replicas and note in the exception that
        	// we could not save locally.
        	if (!isCache && super.getReplicatedVolumeEngineCount() > 0)
        	{
                // Every path through this block throws, so a local failure is never reported as
                // success, even when replicas took the bytes. The message names a count of
                // successful replicas only for synchronous replication with at least one success.
                try
                {                		            	
                    if (bytes == null)
                    {
                	    fis = new java.io.FileInputStream(filePath);
                    }

                	try
                    {
                        // Use a BufferedInputStream for speed.
                        if (bytes == null)
                        {
                    	    java.io.BufferedInputStream bis = new java.io.BufferedInputStream(fis);
                        
                    	    // Don't close this stream and don't restore the old one.
                            at.setInputStream(bis);
                        }
                    	
                    	VolumeEngine[] ves = super.saveReplicatedBytes(path, id, bytes);
                    	
                    	// The number of replicated volume engines that succeeded.
                    	int len = 0;
                    	
                    	if (replicatedPath != null && ves != null && ves.length > 0)
            	        {
                        	len = ves.length;
                        	
                            try
                            {
                                FileUtility.delete(replicatedPath, false, false);
                            }
                            catch (ThreadDeath td)
                            {
                        		throw td;
                        	}
                            catch (Throwable ex) { }
            	        }
                    	
                        if (!this.getAsynchronousReplication())
                        {
                        	if (len > 0)
                        	{
    		    	            throw new DataResourceException("saveBytes failed for '" + path + "' and id '" + id + "' and volume engine '" + this.getName() + "' but succeeded for " + len + " replicated volume engine(s). Original error: " +  failure.getMessage(), failure);
                        	}
                        	else
                        	{
    		    	            throw new DataResourceException("saveBytes failed for '" + path + "' and id '" + id + "' and volume engine '" + this.getName() + "' but may have succeeded for replicated volume engines. Please verify the replicated volumes. Original error: " +  failure.getMessage(), failure);
                        	}
                        }
                        else
                        {
    		    	        throw new DataResourceException("saveBytes failed for '" + path + "' and id '" + id + "' and volume engine '" + this.getName() + "' but may have succeeded for replicated volume engines. Please verify the replicated volumes. Original error: " +  failure.getMessage(), failure);                        	   
                        }
                    }
                    finally
                    {
                	    if (at != null)
                	    {
                		    // Set it back to null in case we don't have any more
                		    // bytes to send - otherwise this will keep trying to
                		    // send bytes when there aren't any.
                		    at.setInputStream(null);
                	    }
                	    
                	    if (fis != null)
                	    {
                            try
                            {
                        	    fis.close();
                            }
                            catch (ThreadDeath td)
                            {
                        		throw td;
                        	}
                            catch (Throwable ex) { }
                        }
                    }
                }
        	    catch (ThreadDeath td)
                {
            		throw td;
            	}
            	catch (Throwable replicaFailure)
                {            		
                    throw new DataResourceException("saveBytes failed for '" + path + "' and id '" + id + "' and volume engine '" + this.getName() + "' as well as some or all of the replicated volume engines. Original error: " +  failure.getMessage(), failure);
                }
        	} // End if replicating if.
        	else
        	{
        		// Has to be a local failure since we aren't replicating.
        		throw failure;
        	} // End if not replicating else.
        }
        finally
        {
    	    // The stream may already have been closed in an inner finally; closing a
    	    // FileInputStream a second time has no effect.
    	    if (fis != null)
    	    {
                try
                {
            	    fis.close();
                }
                catch (ThreadDeath td)
                {
            		throw td;
            	}
                catch (Throwable ex) { }
            }
        }

    	// We return the size to the caller.
        return totalSize;
    }

    final public String deleteBytes(String path, com.brivolor.data.Id id) throws DataResourceException
    {
    	return deleteBytes(path, id, false);
    }
    
    final public String deleteBytes(String delpath, com.brivolor.data.Id delid, boolean removeEmptyParent) throws DataResourceException
    {
        // The file is deleted first and the map is updated afterwards. A failure updating the map
        // is only logged as a warning.
        String val = super.deleteBytes(delpath, delid, removeEmptyParent);
        
        // Return if we are ignoring the deletes.
        if (this.getIgnoreDeletes())
            return val;

        try
        {
        	String fullPath = this.getMountName() + File.separator + delpath + File.separator + delid;
        	
            long usedSpace = 0;

            ArrayList files = null;
            
            File comp = new java.io.File(this.getMountName() + File.separator + delpath);
            
            synchronized(bufferMap)
            {
            	usedSpace = this.getUsedBufferSpace();
            	
            	files = this.getBufferMapFiles();
            	
                if (files != null && files.size() > 0)
                {    			
        	        for(int counter = 0; counter < files.size(); counter++)
                    {
        	        	String[] old = (String[])files.get(counter);
        	        	String id = old[1];
        	        	
        	        	if (id.equals(String.valueOf(delid)))
        	        	{
        	        		String path = old[0];

            	        	String tmpfp = this.getMountName() + File.separator + path;
            	        	java.io.File tmpf = new java.io.File(tmpfp);
            	        	
            	        	// An entry must match both the id and the directory, compared by
            	        	// absolute path as in removeToQuota.
            	        	if (tmpf.getAbsolutePath().equals(comp.getAbsolutePath()))
            	        	{
            	        		String size = old[2];
            	        		long ss = Long.valueOf(size).longValue();
            	        		usedSpace -= ss;
            	        		bufferMap.put("size", String.valueOf(usedSpace));
            	        		files.remove(counter);
            	        		this.writeBufferMap();
            	        		break;
            	        	}
        	        	}
                    }
                }
            }
        }
        catch (ThreadDeath td)
        {
    		throw td;
    	}
    	catch (Throwable ex)
    	{
    		DataResourceException failure = new DataResourceException("The file '" + delpath + "' was deleted but the buffer map wasn't updated correctly: " + ex.getMessage() , ex);
    		this.log(failure, "warning");
    	}
    	
    	return val;
    }

	final public String getFullPath(String path) throws DataResourceException
	{
		return super.getFullPath(path);
	}
	
    /**
     * Returns the full path of the file with the given path and id.
     *
     * @param path
     *
     * @param id
     *
     * @return String
     * @exception DataResourceException
     */
	final public String getFullPath(String path, com.brivolor.data.Id id) throws DataResourceException
	{
		return super.getFullPath(path, id);
	}
    
    
    protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException
    {
    	BufferStorageVolumeEngineInitializer nei = new BufferStorageVolumeEngineInitializer(name);

    	nei.setInitializerReloadInterval(30000L);
    	
        if (this.xmlEngine != null)
        {
        	try
        	{        	
        	    // Only the last segment of the name is used. For the name "conf/buffer", the mount
        	    // is <XML directory>/buffer/files.
        	    nei.setMountName(com.brivolor.engine.XMLEngine.getXMLDirectory() + 
                       	         File.separator   + 
                       	         (new java.io.File(name)).getName() + 
                     	         File.separator + "files");
        	}
        	catch (java.io.IOException ioe)
        	{
        		throw new InitializeException(ioe.getMessage(), ioe);
        	}
        }
        else
        {
        	// If this is standalone, then use the working directory.
        	try
        	{        		
        	// Standalone engines mount under <working directory>/<DEFAULT_NAME>/files.
        	nei.setMountName(FileUtility.getWorkingDirectory() + File.separator + 
        			         com.brivolor.storage.BufferStorageVolumeEngine.DEFAULT_NAME + 
        			         File.separator + "files");
        	}
        	catch (java.io.IOException ioe)
        	{
        		throw new InitializeException(ioe.getMessage(), ioe);
        	}
        }
         
    	return nei;    	
    }

    public static String getStaticInitializerString()
    {
    	try
    	{
    	    EngineInitializer ei = null;

    	    ei = (new BufferStorageVolumeEngine()).getDefaultEngineInitializer();
    	
            return com.brivolor.io.xml.XMLUtility.encode(ei);
    	}
    	catch (com.brivolor.exception.BaseException ie)
    	{
    		// Any BaseException while building or encoding the default initializer gives null.
    		return null;
    	}
    }
    
    public boolean isLicensed() throws com.brivolor.exception.InitializeException
    {
        return true;
    }
    
	/**
	 * This returns the free space of the mount, limited by the buffer quota.
	 *
	 * @return long
	 */
	public long getFreeSpace()
	{
		String mount = this.getExpandedMountName();
		
		java.io.File f = new java.io.File(mount);
		
		long freeSpace = f.getFreeSpace();
		long quota = this.getBufferQuota();
		
		// Returns the smaller of the disk's free bytes and the quota. With a quota of 10,000 and
		// 4,000 bytes free, 4,000 is returned.
		if (quota < freeSpace)
		{
			return quota;
		}
		else
		{
		    return freeSpace;
		}
	}

	/**
	 * This returns the total storage space for this volume, limited by the buffer quota.
	 *
	 * @return long
	 */
	public long getTotalSpace()
	{
		String mount = this.getExpandedMountName();
		
		java.io.File f = new java.io.File(mount);
		
		long totalSpace = f.getTotalSpace();
		long quota = this.getBufferQuota();
		
		// The same rule applies to total space: the smaller of the disk size and the quota.
		if (quota < totalSpace)
		{
			return quota;
		}
		else
		{
		    return totalSpace;
		}
	}

}
