/*
 * Holds audit settings layered on the distributed engine initializer: a database engine name,
 * on/off flags for SQL, method, view, save and delete auditing, a view pixel threshold and a
 * record cap for each kind. Every accessor just reads or writes its field, so any behaviour comes
 * from code that reads these values. All flags start off.
 */
package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngineInitializer;

public class AuditEngineInitializer extends DistributedEngineInitializer {
	// State
	private  String databaseEngineName = null;
	private  boolean sqlAuditingEnabled = false;
	private  boolean methodAuditingEnabled = false;
	private  boolean viewAuditingEnabled = false;
	/**
	 * The default view threshold is 200, and nothing in this class compares a value against it.
	 */
	private int viewAuditingMinPixels = 200;
	private  boolean saveAuditingEnabled = false;
	private  boolean deleteAuditingEnabled = false;
	/**
	 * Caps default to 5000 for SQL and method records and to 0 for view, save and delete records.
	 * Setters store any int as given, negatives included.
	 */
	private int maxSQLAuditingRecords = 5000;
	private int maxMethodAuditingRecords = 5000;
	private int maxViewAuditingRecords = 0;
	private int maxSaveAuditingRecords = 0;
	private int maxDeleteAuditingRecords = 0;

	/**
	 * This relies on DistributedEngineInitializer having a no-argument constructor.
	 */
	public AuditEngineInitializer() {
	}
	/**
	 * The name goes only to the superclass and does not fill databaseEngineName.
	 */
	public AuditEngineInitializer(String engineName) {
		super(engineName);
	}
	public String getDatabaseEngineName() {
		return databaseEngineName;
	}
	public void setDatabaseEngineName(String value) {
		databaseEngineName = value;
	}
	public boolean getSQLAuditingEnabled() {
		return sqlAuditingEnabled;
	}
	public void setSQLAuditingEnabled(boolean value) {
		sqlAuditingEnabled = value;
	}
	public boolean getMethodAuditingEnabled() {
		return methodAuditingEnabled;
	}
	public void setMethodAuditingEnabled(boolean value) {
		methodAuditingEnabled = value;
	}
	public boolean getViewAuditingEnabled() {
		return viewAuditingEnabled;
	}
	public void setViewAuditingEnabled(boolean value) {
		viewAuditingEnabled = value;
	}
	public int getViewAuditingMinPixels() {
		return viewAuditingMinPixels;
	}
	public void setViewAuditingMinPixels(int value) {
		viewAuditingMinPixels = value;
	}
	public boolean getSaveAuditingEnabled() {
		return saveAuditingEnabled;
	}
	public void setSaveAuditingEnabled(boolean value) {
		saveAuditingEnabled = value;
	}
	public boolean getDeleteAuditingEnabled() {
		return deleteAuditingEnabled;
	}
	public void setDeleteAuditingEnabled(boolean value) {
		deleteAuditingEnabled = value;
	}
	public int getMaxMethodAuditingRecords() {
		return maxMethodAuditingRecords;
	}
	public void setMaxMethodAuditingRecords(int value) {
		maxMethodAuditingRecords = value;
	}
	public int getMaxSQLAuditingRecords() {
		return maxSQLAuditingRecords;
	}
	public void setMaxSQLAuditingRecords(int value) {
		maxSQLAuditingRecords = value;
	}

	public int getMaxViewAuditingRecords() {
		return maxViewAuditingRecords;
	}
	public void setMaxViewAuditingRecords(int value) {
		maxViewAuditingRecords = value;
	}
	public int getMaxSaveAuditingRecords() {
		return maxSaveAuditingRecords;
	}
	public void setMaxSaveAuditingRecords(int value) {
		maxSaveAuditingRecords = value;
	}
	public int getMaxDeleteAuditingRecords() {
		return maxDeleteAuditingRecords;
	}
	public void setMaxDeleteAuditingRecords(int value) {
		maxDeleteAuditingRecords = value;
	}
}
