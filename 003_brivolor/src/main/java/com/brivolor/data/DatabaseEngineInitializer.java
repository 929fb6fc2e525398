/*
 * Holds the database settings for an engine as plain get and set properties, on top of the fields
 * inherited from the distributed engine initializer. Each setter stores its value as given, with
 * no range or null check. So a negative pool size or a null driver is kept unchanged, and any
 * checking falls to whatever code reads these properties.
 */
package com.brivolor.data;

import com.brivolor.distributed.DistributedEngineInitializer;

public class DatabaseEngineInitializer extends DistributedEngineInitializer {

	/**
	 * Fixed stream identifier, so serialized copies of this class stay compatible between builds
	 * as long as this value is left alone.
	 */
	static final long serialVersionUID = 5110349369812109545L;

	private String databaseName = null;
	/**
	 * The defaults of 100 connections, 0 preloaded connections and 30000 for the wait time are the
	 * same values ConnectionPool uses for its own defaults.
	 */
	private int maxConnectionPoolSize = 100;
	private int initialConnectionPoolSize = 0;
	private String databaseDriver = null;
	private String databaseURL = null;
	private String databaseUser = null;
	private String databasePassword = null;
	private String databaseShutdownStatement = null;
	private String auditEngineName = null;
	private long maxWaitTimeForConnectionsInUse = 30000;
	/**
	 * Off unless set. Nothing in this class reads it; it is only carried along with the other
	 * settings.
	 */
	private boolean deleteTransactionLoggingEnabled = false;
	
	public DatabaseEngineInitializer() {
		
	}
	
	public DatabaseEngineInitializer(String engineName) {
		
		super(engineName);
		
	}
	
	public String getDatabaseName() {
		return this.databaseName;
	}
	
	public void setDatabaseName(String value) {
		this.databaseName = value;
	}
	
	public String getDatabaseDriver() {
		return this.databaseDriver;
	}
	
	public void setDatabaseDriver(String value) {
		this.databaseDriver = value;
	}
	
	public String getDatabaseURL() {
		return this.databaseURL;
	}
	
	public void setDatabaseURL(String value) {
		this.databaseURL = value;
	}
	
	public String getDatabaseUser() {
		return this.databaseUser;
	}
	
	public void setDatabaseUser(String value) {
		this.databaseUser = value;
	}
	
	public String getDatabasePassword() {
		return this.databasePassword;
	}
	
	public void setDatabasePassword(String value) {
		this.databasePassword = value;
	}
	
	public String getDatabaseShutdownStatement() {
		return this.databaseShutdownStatement;
	}
	
	public void setDatabaseShutdownStatement(String value) {
		this.databaseShutdownStatement = value;
	}
	
	public int getMaxConnectionPoolSize() {
		return this.maxConnectionPoolSize;
	}
	
	public void setMaxConnectionPoolSize(int value) {
		this.maxConnectionPoolSize = value;
	}
	
	public int getInitialConnectionPoolSize() {
		return this.initialConnectionPoolSize;
	}
	
	public void setInitialConnectionPoolSize(int value) {
		this.initialConnectionPoolSize = value;
	}
	
	public String getAuditEngineName() {
		return this.auditEngineName;
	}
	
	public void setAuditEngineName(String value) {
		this.auditEngineName = value;
	}
	
	public long getMaxWaitTimeForConnectionsInUse() {
		return this.maxWaitTimeForConnectionsInUse;
	}
	
	public void setMaxWaitTimeForConnectionsInUse(long value) {
		this.maxWaitTimeForConnectionsInUse = value;
	}
	
	public boolean isDeleteTransactionLoggingEnabled() {
		return this.deleteTransactionLoggingEnabled;
	}
	
	public void setDeleteTransactionLoggingEnabled(boolean value) {
		this.deleteTransactionLoggingEnabled = value;
	}
	
	
}
