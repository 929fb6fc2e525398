package com.brivolor.storage;

import com.brivolor.data.ByteArrayValue;
import com.brivolor.data.DatabaseEngine;
import com.brivolor.data.DateValue;
import com.brivolor.data.Id;
import com.brivolor.data.IntValue;
import com.brivolor.data.InternalDatabaseEngine;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.data.Value;
import com.brivolor.data.ValueSet;
import com.brivolor.distributed.NetworkEngineInitializer;
import com.brivolor.engine.ActiveThread;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.GUIDUtility;
import com.brivolor.io.xml.XMLUtility;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * This engine stores binary data to a database table.  
 */
public class DatabaseVolumeEngine extends VolumeEngine {
    public final static transient String DEFAULT_NAME = 
        "Database Default Volume Engine";
    
    //
    // Parent database engine, by name.
    //
    DatabaseEngine databaseEngine = null;
    
    /**
     * Constructs a new default database volume engine.
     */
    public DatabaseVolumeEngine() {
    }
    
    /**
     * Constructs a new database volume engine with name and loads properties
     * from the repository.
     * 
     * @param name
     * @throws InitializeException
     */
    public DatabaseVolumeEngine(String name)
    throws InitializeException {
        super(name);
    }
     
    /**
     * Constructs a new database volume engine with name and initializes with
     * provided initialzer string.
     * 
     * @param name
     * @param xmlString
     * @throws InitializeException
     */
    public DatabaseVolumeEngine(String name, String xmlString)
    throws InitializeException {
        super(name, xmlString);
    }
    
    /**
     * Constructs a new database volume engine with name and initialize with
     * provided service initialzer.
     * 
     * @param name
     * @param dei
     * @throws InitializeException
     */
    public DatabaseVolumeEngine(String name, NetworkEngineInitializer dei)
    throws InitializeException {
        super(name, dei);
    }
    
    /**
     * Sets the name of the database engine as known by the Engine Registry.
     * 
     * @param value
     */
    public void setDatabaseEngineName(String value) {
        ((DatabaseVolumeEngineInitializer)getProperties()).
            setDatabaseEngineName(value);
    }
    
    /**
     * Returns the name of the database engine as known by the Engine Registry.
     * 
     * @return
     */
    public String getDatabaseEngineName() {
        // The cast requires the properties to be a DatabaseVolumeEngineInitializer. Other types
        // fail with ClassCastException.
        return ((DatabaseVolumeEngineInitializer)getProperties()).
            getDatabaseEngineName();
    }
    
    /** 
     * Overrides default functionality to either retrieve the corresponding
     * database engine based on the name proerty or create a new one. Calls
     * super.initializeCallback as well.
     */
    protected void initializeCallback()
    throws InitializeException {
        
        // Derive the mount name from the engine name with an es_ prefix.
        if (this.getMountName() == null) {
            // Spaces are removed and es_ is added in front. For example, "My Volume" becomes
            // "es_MyVolume".
            String nm = this.getName();
            
            // Strip out all spaces.
            nm = StringValue.replaceAll(nm, " ", "");
            
            this.setMountName("es_" + nm);
            try {
                // The derived mount name is saved so that later starts find it set and do not
                // derive it again.
                saveProperties();
            } catch (DataResourceException dre) {
                throw new InitializeException(dre.getMessage(), dre);
            }
        }
        
        // Test to see if dbEngine exists.  If not, create.
        try {
            // If the named database engine cannot be started from XML, an InternalDatabaseEngine
            // with the same name is created instead of failing.
            this.databaseEngine = (DatabaseEngine)XMLEngine.startEngineFromXML(
                getDatabaseEngineName()
            );
        } catch (InitializeException ie) {
            this.log("Database engine '" + getDatabaseEngineName() +
                "' does not exist.  Creating as Internal Database Engine.",  
                "warning");
            this.databaseEngine = new InternalDatabaseEngine(
                getDatabaseEngineName()
            );
        }
        
        // The base class callback runs last, so the mount name and database engine are already in
        // place when it executes.
        super.initializeCallback();
    }
    
    /** 
     * Retrieves the internal reference to the database engine. 
     * 
     * @return
     */
    public DatabaseEngine getDatabaseEngine() {
        // Obtains the dbEngine directly from the registry in case it has been
        // reset or redefined.
        this.databaseEngine = (DatabaseEngine)EngineRegistry.getEngine(
            getDatabaseEngineName()
        );
        return this.databaseEngine;
    }
    
    /**
     * This method must be called in order to create the tables.
     * 
     * @throws DataResourceException
     */
    public void createTables()
    throws DataResourceException {
        try {
	        // Only a new table is created with createTime and lastUpdateTime. An existing table
	        // gets them through the migration calls below.
	        String sql = "CREATE CACHED TABLE " + getExpandedMountName() + 
	        " (id char(36) primary key,fileId char(36),bytes longvarbinary," +
	        "createTime timestamp,lastUpdateTime datetime)";
	        
	        // Only a "table exists" error is tolerated.
	        try {
	            // The index is created only right after the table itself, so a "table exists"
	            // error skips index creation as well.
	            getDatabaseEngine().execute(sql, false, false);
	            sql = "CREATE INDEX " + 
	            getExpandedMountName() + "DocumentIndex1 on " +
	            getExpandedMountName() + "(fileId)";
	            getDatabaseEngine().execute(sql, false, false);
	        } catch (DataResourceException t) {
	            String msg = t.getMessage();
	            // Any error other than "table exists" propagates. For an existing table, the
	            // column migrations run on every call and must tolerate columns that are already
	            // present.
	            if (!DatabaseEngine.isTableExistsMessage(msg)) {
	                throw t; 
	            }
                
                // Migration path to add createTime column if it does not exist.
                addCreateTimeColumn(
                    getDatabaseEngine(), getExpandedMountName()
                );	            
                
                // Migration path to add lastUpdateTime column if it does not exist.
                StorageEngine.addLastUpdateTimeColumn(
                    getDatabaseEngine(), getExpandedMountName()
                );
	        }
        } finally {
        }
    }
    
    /** Attempts to add the createTime column to an existing table.
     * 
     * @param de
     * @param table
     * @throws DataResourceException
     */
    private void addCreateTimeColumn(
        DatabaseEngine de, String table
    ) throws DataResourceException {
        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ").append(table).append(" ADD COLUMN ");
        sb.append("createTime timestamp NULL");
        try {
            String sql = sb.toString();
            de.execute(sql, false);
        } catch (ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable tt) {
            String msg2 = tt.getMessage();
            // Only a "column exists" message is ignored, which makes repeated calls harmless. An
            // error with a null message is always rethrown.
            if (msg2 != null && 
                DatabaseEngine.isColumnExistsMessage(msg2)) {
                // Ignore if column already exists.
            } else {
                throw new DataResourceException(tt.getMessage(), tt);
            }
        }
    }
    
    /**
     * Renders a string as a quoted SQL character literal.
     * 
     * @param value text to quote.
     * @return quoted literal.
     */
    private static String toSqlLiteral(String value) {
        // Doubles each single quote so the id cannot end the literal early. For example, a'b
        // becomes 'a''b'.
        return "'" + StringValue.replaceAll(value, "'", "''") + "'";
    }
    
    /**
     * Returns a reference to the input stream for the required name Id and
     * optional extension to a replicated table.
     * 
     * @param path provides a way of partitioning documents by sub-folder.
     * @param id id provides the main reference point to the document.
     * @param checkReplicatedVolumes Indicates whether replicated volumes should
     *      be checked for a name/id pair if the item is not present on this
     *      volume.
     * @return
     * @throws DataResourceException
     */
    public InputStream getInputStream(
        String path, Id id, boolean checkReplicatedVolumes
    ) throws DataResourceException {
        if (id == null) {
            throw new DataResourceException(
                "A valid id must be supplied to obtain an input stream."
				);
        }

        try {
            //
            // Take the easy way out.  Instantiate the reference in Java as a
            // byte stream.
            //
            byte[] bs = getBytes(path, id, 0, checkReplicatedVolumes);
            ByteArrayInputStream bao = new ByteArrayInputStream(bs);
            return new BufferedInputStream(bao); 
        } catch (DataResourceException dre) {
            //
            // Fall back to the replicated volumes.
            //
            if (checkReplicatedVolumes && 
                	super.getReplicatedVolumeEngineCount() > 0) {
                try {
                    return super.getReplicatedInputStream(path, id);
                } catch (ThreadDeath tdd) {
                    throw tdd;
                } catch (Throwable dre2) {
                    // Otherwise continue to throw the original exception.
                    throw dre;
                }
            }
            throw dre;
        } 
    }
    
    /**
     * Obtains the bytes for the named and identified document.
     * 
     * @param path provides a way of partitioning documents by sub-folder.
     * @param id id provides the main reference point to the document.
     * @return bytes
     * @throws DataResourceException
     */
    public final byte[] getBytes(
        String path, Id id
    ) throws DataResourceException {
        // A limit of zero asks for the whole object.
        return getBytes(path, id, 0);
    }
    
    /**
     * Retrieves the binary bytes for the required name Id and optional extension
     * in a DatabaseVolumeEngine replicated table.
     * 
     * @param path provides a way of partitioning documents by sub-folder.
     * @param id id provides the main reference point to the document.
     * @param maxBytesToRead maximum number of bytes of the object to read,
     *      with zero indicating to read them all.
     * @return
     * @throws DataResourceException
     */
    public byte[] getBytes(
        String path, Id id, long maxBytesToRead
    ) throws DataResourceException {
        // Replicas are checked by default.
        return getBytes(path, id, maxBytesToRead, true);
    }
    
    /**
     * Retrieves the binary bytes for the required name Id and optional extension
     * in a DatabaseVolumeEngine replicated table.
     * 
     * @param path provides a way of partitioning documents by sub-folder.
     * @param id id provides the main reference point to the document.
     * @param maxBytesToRead maximum number of bytes of the object to read,
     *      with zero indicating to read them all.
     * @param checkReplicatedVolumes Indicates whether replicated volumes should
     *      be checked for a name/id pair if the item is not present on this
     *      volume.
     * @return
     * @throws DataResourceException
     */
    public byte[] getBytes(
        String path, Id id, long maxBytesToRead, boolean checkReplicatedVolumes
    ) throws DataResourceException {
        if (id == null) {
            throw new DataResourceException(
                "A valid id must be supplied to obtain bytes.");
        }
        byte[] bytes = null;
        
        String mountName = this.getExpandedMountName();
        if (mountName == null) {
            throw new DataResourceException(
	            "A mount name must be set in the DatabaseVolumeEngine."
	        );
        }
        
        try {
	        String sql = null;
	
	        sql = "SELECT bytes FROM " +
	        mountName + " WHERE fileId=" +
	        toSqlLiteral(id.toString());
	        
	        ValueSet[] vs = getDatabaseEngine().execute(sql);
	
	        //
	        // Document may not exist.  If so, throw.
	        //
	        if (vs == null || vs.length <= 0) {
	            throw new DataResourceException(
	                "There is no file with id of '" +
	                id.toString() + "' with volume engine '" +
	                getName() + "'");
	        }
	
	        // Get bytes.
	        ByteArrayValue bv = (ByteArrayValue)vs[0].getValue("bytes");
	
	        if (bv != null) {
	            bytes = bv.getValue();
	            // The bytes are written to the active thread's output stream before returning, so
	            // an attached client already has the data even if a later step fails.
	            if (bytes != null && bytes.length > 0) {
	                // Must save to output stream if attached or before an 
	                // exception occurs and the client lacks the desired data.
	                ActiveThread at = EngineRegistry.getActiveThread();
	                OutputStream os = null;
	                if (at != null) {
	                    os = at.getOutputStream();
	                    if (os != null) {
	                        os.write(bytes, 0, bytes.length);
	                    }
	                } 
	            }
	        } 
	        return bytes;
        } catch (ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable dre) {
            // Any failure here, including a missing row, is retried on the replicas when any are
            // configured. If the replicas also fail, the local error is the one reported.
            if (super.getReplicatedVolumeEngineCount() > 0) {
                try {
                    return super.getReplicatedBytes(path, id, maxBytesToRead);
                } catch (ThreadDeath tdd) {
                    throw tdd;
                } catch (Throwable dre2) {
                    throw new DataResourceException(
                        dre.getMessage(), dre
                    );
                }
            }
            throw new DataResourceException(
                dre.getMessage(), dre
            );
        } 
    }
    
    /**
     * Attempts to move the bytes for the named and identified document to
     * the designated new path.
     * 
     * @param oldPath provides a way of partitioning documents by sub-folder.
     * @param newPath new path where the document will be placed.
     * @param id id provides the main reference point to the document.
     * @throws DataResourceException
     */
    public final void moveBytes(
        String oldPath, String newPath, Id id
    ) throws DataResourceException {
        try {
            // Only the replicas are moved. The table has no path column and rows are keyed by
            // fileId alone, so the local row does not depend on the path.
            super.moveReplicatedBytes(oldPath, newPath, id);
        } catch (FriendlyException dre2) {
            // Pass through.
        } catch (ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable dre2) {
            // With the abort flag on, a replica move failure is thrown. Otherwise it is only
            // logged. A FriendlyException from the replicas is ignored in both cases.
            if (this.getAbortReplicationOnMoveBytesFailure()) {
                DataResourceException drea = new DataResourceException(
                		"moveBytes succeeded for volume engine '" +
                		getName() + "' but failed for some or all of the " +
                		"replicated volume engines. Replicated volume engine " + 
                		"error: " + dre2.getMessage(), dre2);
                throw drea;
            } else {
                DataResourceException drea = new DataResourceException(
                		"moveBytes succeeded for volume engine '" +
                		getName() + "' but failed for some or all of the " +
                		"replicated volume engines. Continuing... " + 
                		"Replicated volume engine " + 
                		"error: " + dre2.getMessage(), dre2);
                this.log(drea);
            }
        }	        
    }
   /**
    * Stores the bytes for the named and identified document.
    * 
    * @param path relative path for storing the file.
    * @param id id for the identified file.
    * @param bytes binary content for saving.
    * @return number of bytes written.
    * @throws DataResourceException
    */
    public final long saveBytes(
    	String path, Id id, byte[] bytes
    ) throws DataResourceException {
        if (id == null) {
            throw new DataResourceException(
	            "A valid id must be supplied to save bytes.");
        }
        
        String mountName = this.getExpandedMountName();
        if (mountName == null) {
            throw new DataResourceException(
	            "A mount name must be set in the DatabaseVolumeEngine.");
        }
        
        // Input stream of the active thread, used when no bytes are given.
        InputStream is = null;
        
        try {
	        String sql = null;
	
	        // See if there's an existing row already.  If so, update.
	        sql = "SELECT id from " +
	        mountName + " where fileId=" +
	        toSqlLiteral(id.toString());
	        
	        ValueSet[] vs = getDatabaseEngine().execute(sql);
	
	        // The check-then-write pair gives one row per fileId. A new row gets a generated GUID
	        // as its primary key, and later saves for the same fileId update that row.
	        boolean rowExists = (vs != null && vs.length > 0);
	        String rowId = null;
	        if (rowExists) {
	            sql = "UPDATE " +
		            mountName + " SET bytes=?,lastUpdateTime=CURRENT_TIMESTAMP WHERE fileId=?";
	        } else {
	            rowId = GUIDUtility.generateGUIDString();
	            sql = "INSERT INTO " +
		            mountName + " (bytes,id,fileId,lastUpdateTime) VALUES (?,?,?,CURRENT_TIMESTAMP)";
	        }
	        
	        //
	        // Audit the statement before it is executed.
	        //
	        AuditEngine ae = this.getDatabaseEngine().getAuditEngine();
	        if (ae != null) {
	            ActiveThread td = EngineRegistry.getActiveThread();
	            String userId = null;
	            String ipAddress = null;
	            if (td != null) {
	                userId = td.getLoginId();
	                ipAddress = td.getRemoteIPAddress();
	            }
	            ae.auditSQL(getName(), sql, userId, ipAddress);
	        }        
	
	        Connection conn = getDatabaseEngine().getConnection();
	        
	        try {
	            
		        PreparedStatement st = conn.prepareStatement(sql);
		        // Parameter positions follow the statement chosen above. UPDATE binds bytes at 1
		        // and fileId at 2. INSERT binds bytes at 1, the new row id at 2 and fileId at 3.
		        if (rowExists) {
		            st.setString(2, id.toString());
		        } else {
		            st.setString(2, rowId);
		            st.setString(3, id.toString());
		        }
		        String binaryDataType = 
		            getDatabaseEngine().getBinaryTextSaveType();
		        // The bind method comes from the database engine and is matched ignoring case. Any
		        // value other than the two stream names binds the array directly.
		        if (binaryDataType.equalsIgnoreCase("SetBinaryStream")) {
		            // With no bytes given, the whole input stream of the active thread is read
		            // into memory. This lets the same content go to the replicas and gives the
		            // length returned at the end.
		            if (bytes == null) {
		                ActiveThread at = EngineRegistry.getActiveThread();
		                if (at != null) {
		                    is = at.getInputStream();
		                }
		                java.io.BufferedInputStream bis = null;
		                
		                // An existing BufferedInputStream is reused instead of being wrapped a
		                // second time.
		                if (!(is instanceof java.io.BufferedInputStream)) {
		                    bis = new java.io.BufferedInputStream(is);
		                } else {
		                    bis = (java.io.BufferedInputStream)is;
		                }
		                
		                try {
		                    bytes = ArrayUtility.inputStreamToByteArray(bis);
		                } catch (ThreadDeath tdd) {
		                    throw tdd;
		                } catch (Throwable t) {
		                    throw new DataResourceException(
		                        t.getMessage(), t);
		                }
		                
		                ByteArrayInputStream ins = 
		                    new ByteArrayInputStream(bytes);                
		                st.setBinaryStream(1, ins);
		            } else {
		                ByteArrayInputStream ins = 
		                    new ByteArrayInputStream(bytes);                
		                st.setBinaryStream(1, ins);
		            }
		        } else if (binaryDataType.equalsIgnoreCase("SetAsciiStream")) {
		            if (bytes == null) {
		                ActiveThread at = EngineRegistry.getActiveThread();
		                if (at != null) {
		                    is = at.getInputStream();
		                }
		                java.io.BufferedInputStream bis = null;
		                
		                if (!(is instanceof BufferedInputStream)) {
		                    bis = new BufferedInputStream(is);
		                } else {
		                    bis = (BufferedInputStream)is;
		                }
		                
		                try {
		                    bytes = ArrayUtility.inputStreamToByteArray(bis);
		                } catch (ThreadDeath tdd) {
		                    throw tdd;
		                } catch (Throwable t) {
		                    throw new DataResourceException(
		                        t.getMessage(), t);
		                }
		                
		                ByteArrayInputStream ins = 
		                    new ByteArrayInputStream(bytes);                
		                st.setAsciiStream(1, ins);
		            } else {
		                ByteArrayInputStream ins = 
		                    new ByteArrayInputStream(bytes);                
		                st.setAsciiStream(1, ins);
		            }
		        } else {
		            if (bytes == null) {
		                ActiveThread at = EngineRegistry.getActiveThread();
		                if (at != null) {
		                    is = at.getInputStream();
		                }
		                try {
		                    bytes = ArrayUtility.inputStreamToByteArray(is);
		                } catch (ThreadDeath tdd) {
		                    throw tdd;
		                } catch (Throwable t) {
		                    throw new DataResourceException(
		                        t.getMessage(), t);
		                }                
		            }
		            st.setBytes(1, bytes);
		        }
		        
		        st.executeUpdate();        
		        // The local row is committed before replication starts, so an abort caused by a
		        // replica failure leaves the local copy saved.
		        conn.commit();
		        
		        //
		        // Support for replicated volumes.
		        //
		        if (super.getReplicatedVolumeEngineCount() > 0) {
		            try {
		                super.saveReplicatedBytes(path, id, bytes);
		            } catch (FriendlyException dre2) {
		                // Pass through.
		            } catch (ThreadDeath tdd) {
		                throw tdd;
		            } catch (Throwable dre2) {		                
		                // With the abort flag on, the exception thrown here reaches the outer
		                // handler, which sees the same flag and rethrows it as is. With the flag
		                // off, replica failures are only logged and the save reports success.
		                if (this.getAbortReplicationOnSaveBytesFailure()) {
		                    DataResourceException drea = new DataResourceException(
		                    		"saveBytes succeeded for volume engine '" +
		                    		getName() + "' but failed for some or all of the " +
		                    		"replicated volume engines. Replicated volume engine " + 
		                    		"error: " + dre2.getMessage(), dre2);
		                    throw drea;
		                } else {
		                    DataResourceException drea = new DataResourceException(
		                    		"saveBytes succeeded for volume engine '" +
		                    		getName() + "' but failed for some or all of the " +
		                    		"replicated volume engines. Continuing... " + 
		                    		"Replicated volume engine " + 
		                    		"error: " + dre2.getMessage(), dre2);
		                    this.log(drea);
		                }
		            }
		        }
	        } catch (SQLException sqe) {
	            throw new DataResourceException(sqe.getMessage(), sqe);
	        } finally {
	            // The connection is closed on every path, including when commit, the audit step or
	            // replication throws, so a failed save never keeps the connection.
	            getDatabaseEngine().closeConnection(conn);
	        }
        } catch (DataResourceException dre) {
            // A failed local save always ends in an exception. With the abort flag off, the
            // replicas are still written first, and the message then tells the caller whether they
            // received the content.
            if (this.getAbortReplicationOnSaveBytesFailure()) {
                throw dre;
            } else {
                //
                // Support for replicated volumes.
                //
                if (super.getReplicatedVolumeEngineCount() > 0) {
                    try {
                        super.saveReplicatedBytes(path, id, bytes);
                        throw new DataResourceException(
                        	"saveBytes failed for volume engine '" +
                        	getName() + "' but succeeded for replicated volume " + 
                        	"engines. Original error: " + dre.getMessage(),
                        	dre);
                    } catch (ThreadDeath tdd) {
                        // A thread stop during the replica write is logged with the original error
                        // and then rethrown unchanged, so the stop is never hidden inside a data
                        // exception.
                        DataResourceException drea = new DataResourceException(
                        	"saveBytes failed for volume engine '" +
                        	getName() + "' as well as some or all of the " + 
                        	"replicated volume engines. Original error: " +
                        	dre.getMessage(), dre);
	                    this.log(drea);
                        throw tdd;
                    } catch (Throwable dre2) {
                        throw new DataResourceException(
                        	"saveBytes failed for volume engine '" +
                        	getName() + "' as well as some or all of the " + 
                        	"replicated volume engines. Original error: " +
                        	dre.getMessage(), dre);
                    }
                } else {
                    // Otherwise, throw the original exception up.
                    throw dre;
                }
            }
        }
        return bytes.length;
    }
    
    /**
     * This method is not implemented with this engine.
     * 
     * @return
     * @throws DataResourceException
     */
    public String[] getPathNames() throws DataResourceException { 
        // Returns null rather than an empty array, so callers must check for null.
        return null;
    }
    
    /**
     * This method is not implemented with this engine.
     * 
     * @param parentDirectory
     * @return
     * @throws DataResourceException
     */
    public String[] getDirectoryNames(String parentDirectory)
    throws DataResourceException {
        // Returns null rather than an empty array, so callers must check for null.
        return null;
    }
    
    /**
     * Deletes the bytes for the named and identified document.
     * 
     * @param path provides a way of partitioning documents by sub-folder.
     * @param id id provides the main reference point to the document.
     * @return the mount name of this volume
     * @throws DataResourceException
     */
    public final String deleteBytes(
        String path, Id id
    ) throws DataResourceException {
        // Defaults to keeping the parent and not shredding.
        return deleteBytes(path, id, false);
    }
    
    /**
     * Deletes the bytes for the named and identified document.
     * 
     * @param path provides a way of partitioning documents by sub-folder.
     * @param id id provides the main reference point to the document.
     * @param removeEmptyParent removes parent directory if empty.
     * @return the mount name of this volume
     * @throws DataResourceException
     */
    public final String deleteBytes(
        String path, Id id, boolean removeEmptyParent
    ) throws DataResourceException {
        return deleteBytes(path, id, removeEmptyParent, false);
    }
    
    /**
     * Deletes the bytes for the named and identified document.
     * 
     * @param path provides a way of partitioning documents by sub-folder.
     * @param id id provides the main reference point to the document.
     * @param removeEmptyParent removes parent directory if empty.
     * @param shred indicates that file is to be physically destroyed in the
     *      medium with best effort.
     * @return the mount name of this volume
     * @throws DataResourceException
     */
    public final String deleteBytes(
        String path, Id id, boolean removeEmptyParent, boolean shred
    ) throws DataResourceException {
        if (id == null) {
            throw new DataResourceException("A valid id must be supplied to delete the bytes.");
        }
        
        String mountName = this.getExpandedMountName();
        if (mountName == null) {
            throw new DataResourceException(
                "A mount name must be set in the DatabaseVolumeEngine."
            );
        }
        
        // With deletes ignored, neither the local row nor the replicas are touched, and the mount
        // name is still returned.
        if (this.getIgnoreDeletes()) {
            return mountName;
        }
        
        try {
	        String sql = null;
	        
	        sql = "DELETE FROM " +
	        mountName + " WHERE fileId=" +
	        toSqlLiteral(id.toString());
	        
	        getDatabaseEngine().execute(sql, false);
	        
	        try {
	            // Replicas are deleted only after the local DELETE has succeeded.
	            super.deleteReplicatedBytes(path, id, removeEmptyParent, shred);
	        } catch (com.brivolor.exception.FriendlyException dre2) {
	            // Pass through.
	        } catch (ThreadDeath tdd) {
	            throw tdd;
	        } catch (Throwable dre2) {
	            if (this.getAbortReplicationOnDeleteBytesFailure()) {
	                DataResourceException drea = new DataResourceException(
                		"deleteBytes succeeded for volume engine '" +
                		getName() + "' but failed for some or all of the " +
                		"replicated volume engines. Replicated volume engine " + 
                		"error: " + dre2.getMessage(), dre2
                	);
	                throw drea;
	            } else {
	                DataResourceException drea = new DataResourceException(
                		"deleteBytes succeeded for volume engine '" +
                		getName() + "' but failed for some or all of the " +
                		"replicated volume engines. Continuing... " + 
                		"Replicated volume engine " + 
                		"error: " + dre2.getMessage(), dre2
                	);
	                this.log(drea);
	            }
	        }
	        return mountName;
        } catch (DataResourceException dre) {
            // The abort-flag exception thrown by the replica step above arrives here and is
            // rethrown unchanged. Otherwise, a failed local delete is still sent to the replicas,
            // and an exception follows in every case.
            if (this.getAbortReplicationOnDeleteBytesFailure()) {
                throw dre;
            } else {
                //
                // Support for replicated volumes.
                //
                if (super.getReplicatedVolumeEngineCount() > 0) {
                    try {
                        super.deleteReplicatedBytes(path, id, removeEmptyParent, shred);
                        throw new DataResourceException(
                        	"deleteBytes failed for volume engine '" +
                        	getName() + "' but succeeded for replicated volume " + 
                        	"engines. Original error: " + dre.getMessage(), 
                        	dre
                    	);
                    } catch (ThreadDeath tdd) {
                        DataResourceException drea = new DataResourceException(
                        	"deleteBytes failed for volume engine '" +
                        	getName() + "' as well as some or all of the " + 
                        	"replicated volume engines. Original error: " +
                        	dre.getMessage(), dre);
	                    this.log(drea);
                        throw tdd;
                    } catch (Throwable dre2) {
                        throw new DataResourceException(
                        	"deleteBytes failed for volume engine '" +
                        	getName() + "' as well as some or all of the " + 
                        	"replicated volume engines. Original error: " +
                        	dre.getMessage(), dre
                    	);
                    }
                } else {
                    // Otherwise, throw the original exception up.
                    throw dre;
                }
            }
        }
    }
    
    /**
     * Returns the path where the actual file resides.  For this engine, it
     * returns the mount name.
     * 
     * @param path provides a way of partitioning documents by sub-folder.
     * @param id id provides the main reference point to the document.
     * @return full path to the file
     * @throws DataResourceException
     */
    public String getFullPath(
        String path, Id id
    ) throws DataResourceException {
        String mountName = this.getExpandedMountName();
        if (mountName == null) {
            throw new DataResourceException(
                "A mount name must be set in the DatabaseVolumeEngine."
			);
        }

        // The path and id are not used. Every document on this volume reports the same mount name.
        return mountName;
    }
    
    protected EngineInitializer getDefaultEngineInitializer(String name)
    throws InitializeException {
        // As in initializeCallback, spaces are removed for the mount name. A name "My Vol" gives
        // the mount name "es_MyVol" and a database engine named "My Vol".
        DatabaseVolumeEngineInitializer nei = 
            new DatabaseVolumeEngineInitializer(name);
        nei.setMountName("es_" + StringValue.replaceAll(name, " ", ""));
        nei.setDatabaseEngineName(name);
        return nei;
    }

    public static String getStaticInitializerString() {
        try {
            // Returns null if building or encoding the default initializer throws a BaseException.
            EngineInitializer ei = null;
            ei = new com.brivolor.storage.
                DatabaseVolumeEngine().getDefaultEngineInitializer();
            return XMLUtility.encode(ei);
        } catch (BaseException ie) {
            return null;
        }
    }

    public boolean isLicensed() throws InitializeException {
        // This engine always reports itself as licensed.
        return true;
    }
    
    /**
     * Returns the date that the identified document has last been modified.
     * 
     * @param path relative path for loading the file.
     * @param id id for the identified file.
     * @return timestamp of the corresponding document or null.
     * @throws DataResourceException
     */
    public TimestampValue getLastModifiedDate(
        String path, Id id
    ) throws DataResourceException { 
        return getLastModifiedDate(path, id, true);
    }
    
    /**
     * Returns the date that the identified document has last been modified.
     * 
     * @param path relative path for loading the file.
     * @param id id for the identified file.
     * @param checkReplicatedVolumes Indicates whether replicated volumes should
     *      be checked for a name/id pair if the item is not present on this
     *      volume.
     * @return timestamp of the corresponding document or null.
     * @throws DataResourceException
     */
    public TimestampValue getLastModifiedDate(
        String path, Id id, boolean checkReplicatedVolumes
    ) throws DataResourceException {
        
        if (id == null) {
            throw new DataResourceException(
		        "A valid id must be supplied to obtain the size."
			);
        }
        String mountName = this.getExpandedMountName();
        if (mountName == null) {
            throw new DataResourceException(
                "A mount name must be set in the DatabaseVolumeEngine."
			);
        }
        
        try {
	        String sql = 
	        "SELECT lastUpdateTime from " +
	        mountName + " where fileId=" +
	        toSqlLiteral(id.toString());
	
	        ValueSet[] vs = getDatabaseEngine().execute(sql);
	
	        // A missing row or a null column gives null rather than an exception.
	        if (vs == null || vs.length <= 0) {
	            return null;
	        }
	        Value v = vs[0].getValue("lastUpdateTime");
	        if (v == null) {
	            return null;
	        }
	        Value iv = v;
	        
	        // Use either a TimestampValue or DateValue.
	        if (iv instanceof TimestampValue) {
	            return (TimestampValue)iv;
	        } else if (iv instanceof DateValue) {
	            // A DateValue is widened to a TimestampValue. Any other value type gives null.
	            DateValue dv = (DateValue)iv;
	            TimestampValue ts = new TimestampValue(dv.getValue());
	            return ts;
	        } else {
	            // Could not get value.
	            return null;
	        }
        } catch (ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable dre) {
            // Replicas are consulted only on a query failure and only when requested. A missing
            // row does not reach them.
            if (checkReplicatedVolumes && 
                	super.getReplicatedVolumeEngineCount() > 0) {
                try {
                    return super.getReplicatedLastModifiedDate(path, id);
                } catch (ThreadDeath tdd) {
                    throw tdd;
                } catch (Throwable dre2) {
                    throw new DataResourceException(
                        dre.getMessage(), dre
                    );
                }
            }
            throw new DataResourceException(
                dre.getMessage(), dre
            );
        } 
    }
    
    /**
     * Returns the timestamp and if any were not found, the timestamp will be
     * null in that position of the array.
     * 
     * @param paths array of paths that exists in parallel with the ids which
     *      will be provided as the second parameter.
     * @param ids images corresponding one-to-one with the paths.
     * @return array of timestamps having an entry for each path and id passed
     *      as arugments.
     */
    public TimestampValue[] getLastModifiedDates(
        String[] paths, Id[] ids, boolean checkReplicatedVolumes
    ) throws DataResourceException {
        if (ids == null || ids.length <= 0) {
            throw new DataResourceException(
		        "A valid id must be supplied to obtain the size."
			);
        }
        if (paths == null || paths.length <= 0) {
            throw new DataResourceException(
		        "At least one path must be provided."
			);
        }
        if (paths.length != ids.length) {
            throw new DataResourceException(
                "The number of elements in the paths array must match the " +
                "ids array."
            );
        }
        // The results run parallel to the inputs, so res[z] belongs to ids[z]. One failed lookup
        // aborts the whole call.
        TimestampValue[] res = new TimestampValue[paths.length];
        for (int z = 0; z < paths.length; z++) {
            String path = paths[z];
            Id id = ids[z];
            res[z] = getLastModifiedDate(path, id, checkReplicatedVolumes);
        }
        return res;
    }

    /** 
     * Returns the free space of this volume, which is treated as unlimited.
     */
    public long getFreeSpace() {
        // The volume is never reported as full, so space checks never exclude it.
        return Long.MAX_VALUE;
    }

    /** 
     * Returns the total space of this volume, which is treated as unlimited.
     */
    public long getTotalSpace() {
        // Reported as unlimited, consistent with getFreeSpace.
        return Long.MAX_VALUE;
    }

    
    /**
     * Obtains the size that the given object is using in the volume.  This is
     * not the same as the file size's size on the medium.  For example, the
     * database engine may get back a file size of a document equal to 100,000
     * bytes, but the actual table column may use 200,000 bytes.
     * 
     * @param path relative path for loading the file.
     * @param id id for the identified file.
     * @return filesize in bytes for the corresponding document or zero if the
     *      document does not exist.
     * @throws DataResourceException
     */
    public final long getByteSize(
        String path, Id id
    ) throws DataResourceException {
        return this.getByteSize(path, id, true);
    }
    
    /**
     * Obtains the size that the given object is using in the volume.  This is
     * not the same as the file size's size on the medium.  For example, the
     * database engine may get back a file size of a document equal to 100,000
     * bytes, but the actual table column may use 200,000 bytes.
     * 
     * @param path relative path for loading the file.
     * @param id id for the identified file.
     * @param checkReplicatedVolumes Indicates whether replicated volumes should
     *      be checked for a name/id pair if the item is not present on this
     *      volume.
     * @return filesize in bytes for the corresponding document or zero if the
     *      document does not exist.
     * @throws DataResourceException
     */
    public final long getByteSize(
        String path, Id id, boolean checkReplicatedVolumes
    ) throws DataResourceException {
        if (id == null) {
            throw new DataResourceException(
		        "A valid id must be supplied to obtain the size.");
        }
        String mountName = this.getExpandedMountName();
        if (mountName == null) {
            throw new DataResourceException(
	            "A mount name must be set in the DatabaseVolumeEngine."
	        );
        }
        
        try {
	        String sql = 
	        "SELECT len(bytes) as ln from " +
	        mountName + " where fileId=" +
	        toSqlLiteral(id.toString());
	
	        ValueSet[] vs = getDatabaseEngine().execute(sql);
	
	        if (vs == null || vs.length <= 0) {
	            return 0;
	        }
	        Value v = vs[0].getValue("ln");
	        if (v == null) {
	            return 0;
	        }
	        // A result of another value type fails this cast, and the failure goes into the
	        // replica fallback below.
	        IntValue iv = (IntValue)v;
	        return iv.getValue();
        } catch (ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable dre) {
            if (checkReplicatedVolumes && 
                	super.getReplicatedVolumeEngineCount() > 0) {
                try {
                    return super.getReplicatedByteSize(path, id);
                } catch (Throwable dre2) {
                    throw new DataResourceException(
                        dre.getMessage(), dre
                    );
                }
            }
            throw new DataResourceException(
                dre.getMessage(), dre
            );
        } 
    }

    /**
     * Returns the filesize for all of the files.
     * 
     * @param paths array of paths that exists in parallel with the ids which
     *      will be provided as the second parameter.
     * @param ids images corresponding one-to-one with the paths.
     * @return array of filesize integers having an entry for each path and id 
     *      passed as arugments.
     * @throws DataResourceException if any of the paths or ids have
     *      anything other than a one-to-one relationship, or if there is a 
     *      problem retrieving any of the filesizes.
     */
    public long[] getByteSizes(
    	String[] paths, Id[] ids, boolean checkReplicatedVolumes
    ) throws DataResourceException {
        if (ids == null || ids.length <= 0) {
            throw new DataResourceException(
		        "A valid id must be supplied to obtain the size."
			);
        }
        if (paths == null || paths.length <= 0) {
            throw new DataResourceException(
		        "At least one path must be provided."
			);
        }
        if (paths.length != ids.length) {
            throw new DataResourceException(
                "The number of elements in the paths array must match the " +
                "ids array."
			);
        }
        // Sizes run parallel to the inputs. A failure for any single entry aborts the whole call.
        long[] res = new long[paths.length];
        for (int z = 0; z < paths.length; z++) {
            String path = paths[z];
            Id id = ids[z];
            res[z] = getByteSize(path, id, checkReplicatedVolumes);
        }
        return res;
    }

}
