package com.brivolor.data;

import com.brivolor.engine.Engine;
import com.brivolor.exception.DataResourceSQLException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Internally managed connection pool.
 *
 */
public final class ConnectionPool {
	
	
	/**
	 * Zero means close() never keeps a connection, so every returned connection is really closed.
	 */
	private int maxConnections  = 0;
	private int initialConnections = 0;
	/**
	 * Milliseconds to keep retrying while the database reports it is locked by another process.
	 */
	private long maxWaitTimeForConnectionsInUse = 30000;
	/**
	 * A connection is pooled on its first 20 returns and closed on the 21st, since the count
	 * reaches 20 only after the twentieth return.
	 */
	public int MAX_CONNECTION_USAGE = 20;
	
	public static final int DEFAULT_MAX_CONNECTIONS = 100;
	public static final int DEFAULT_INITIAL_CONNECTIONS = 0;
	
	private boolean initialized  = false;
	private ArrayList cons = null;
	
	private String driverUrl = null;
	private String userName = null;
	private String password = null;
	
	private String databaseDriverUrl = null;
	
	private HashMap connectionUses = new HashMap();


	/**
	 * @param driverUrl String DriverManager URL. = "jdbc:cloudscape:C:\TDD;create=true";
	 * @param user String DriverManager login user.
	 * @param password String DriverManager login password.
	 */
	public ConnectionPool(String databaseDriverUrl, String driverUrl, String user, String password) {
		// Delegates with maxConnections 0, so this pool never retains returned connections.
		this(databaseDriverUrl, driverUrl, user, password, 0);
	}
	
	
	/**
	 * Set the maximum number of database connections used through this connection pool
	 * @param driverUrl String DriverManager URL. = "jdbc:cloudscape:C:\TDD;create=true";
	 * @param user String DriverManager login user.
	 * @param password String DriverManager login password.
	 * @param maxConnections int Number of maximum database connections (or simulated ones) to use for the connection pool.
	 */
	public ConnectionPool(String databaseDriverUrl, String driverUrl, String user, String password, int maxConnections) {
		
		this.databaseDriverUrl = databaseDriverUrl;
		this.driverUrl = driverUrl;
		this.userName = user;
		this.password = password;
		
		// Ensure valid maximum.
		if (maxConnections<0)
			maxConnections=0;
		this.maxConnections = maxConnections;
	
	}
	
	
	/**
	 * Set the maximum and initial number of database connections used through this connection pool
	 * @param driverUrl String DriverManager URL. = "jdbc:cloudscape:C:\TDD;create=true";
	 * @param user String DriverManager login user.
	 * @param password String DriverManager login password.
	 * @param maxConnections int Number of maximum database connections (or simulated ones) to use for the connection pool.
	 */
	public ConnectionPool(String databaseDriverUrl, String driverUrl, String user, String password, int maxConnections, int initialConnections) throws DataResourceSQLException, SQLException {
		
		this.databaseDriverUrl = databaseDriverUrl;
		this.driverUrl = driverUrl;
		this.userName = user;
		this.password = password;
		
		// Not clamped; zero or a negative value skips preloading.
		this.initialConnections = initialConnections;
		
		// Ensure valid maximum.
		if (maxConnections<0)
			maxConnections=0;
		this.maxConnections = maxConnections;
		
		// Preloading runs inside the constructor, so a driver or connect failure surfaces as a
		// constructor exception.
		if (this.initialConnections>0)
			preLoadConnections();

	}
	
	/**
	 * Set the maximum and initial number of database connections used through this connnection pool, and
	 * also sets how long to keep retrying to open a connection while the database
	 * is in use by another process.
	 * @param driverUrl String DriverManager URL. = "jdbc:cloudscape:C:\TDD;create=true";
	 * @param user String DriverManager login user.
	 * @param password String DriverManager login password.
	 * @param maxConnections int Number of maximum database connections (or simulated ones) to use for the connection pool.
	 * @param initialConnections int Number of initial database connections (or simulated ones) to use for the connection pool.
	 * @param maxWaitTimeForConnectionsInUse long Milliseconds to keep retrying while the database is in use by another process.  Then, a timeout is reached.
	 * @throws DataResourceSQLException 
	 * @throws SQLException 
	 */
	public ConnectionPool(String databaseDriverUrl, String driverUrl, String user, String password, int maxConnections, int initialConnections, long maxWaitTimeForConnectionsInUse) throws DataResourceSQLException, SQLException {
		
		this.databaseDriverUrl = databaseDriverUrl;
		this.driverUrl = driverUrl;
		this.userName = user;
		this.password = password;
		
		this.initialConnections = initialConnections;
		
		// Ensure valid maximum.
		if (maxConnections<0)
			maxConnections=0;
		this.maxConnections = maxConnections;
		
		// Set before preloading so the preload retries use this wait rather than the 30000 ms
		// default.
		this.maxWaitTimeForConnectionsInUse = maxWaitTimeForConnectionsInUse;
		
		if (this.initialConnections>0)
			preLoadConnections();

	}
	
	

	public void setUserName(String value) {
		this.userName = value;
	}
	
	public void setPassword(String value) {
		this.password = value;
	}
	
	private void preLoadConnections() throws DataResourceSQLException, SQLException {
		
		
		synchronized (this) {
			
			// Replaces any existing list. Preloaded connections have no usage entry until their
			// first return.
			cons = new ArrayList(this.initialConnections);
		
			// Pre-load this many connections.
			for(int i=0; i<this.initialConnections; i++) {
				
			cons.add(getNewConnection());
			
		}
		
		}
	}
	
	
	
	/**
	 * Closes the connection and returns it back into the connection pool for reuse.
	 * @param con Connection which to be closed and returned to the connection pool.
	 */
	public final void close(Connection con) {
		
		// A pooled connection is nulled inside the try, so the finally block closes only
		// connections that were not kept.
		try {
			
			// Only open connections may be returned to the pool.
			if (con!=null && !con.isClosed()) {
			
			synchronized (this) {
			
			
			// Do we need to add it to the pool, or equivalently, 
			// have we reached our limit of maximum allowed connections?
			if (cons.size() < this.maxConnections) {
				
				// See if this connection has hit it's maximum usage count.
				boolean reuse = true;
				IntValue iv = (IntValue)(connectionUses.get(con));
				if (iv!=null) {
					if (iv.getValue()>=MAX_CONNECTION_USAGE) {
						// It is time to let this connection go.
						reuse = false;
						connectionUses.remove(con);
					}
					else {
						iv.setValue(iv.getValue()+1);
					}
				}
				else {
					iv = new IntValue(1);
					connectionUses.put(con, iv);
				}
				
				if (reuse) {
					// Since we are within the limits, we can add it to the pool
					// for reuse.
					// Return the connection to the pool.
					cons.add(con);
					// Set it to null as a flag that the connection has been taken care of.
					// That way, we don't accidentally close it below.
					con = null;
				}
			}
			
			} // synchronized
			
			}
			
		} catch (SQLException e) {
			// Ignore.
		} finally {

			// Reached for connections over the limit, past their usage count, already closed, or
			// after an SQLException from isClosed.
			if (con!=null) {
				try {
					
					// We may not have had room for the connection in the pool,
					// the connection may have reached it's maximum usage count,
					// or it may already be closed. So, just close the connection.
					// Also remove it from the connectionUses hash map.
					synchronized (this) {
						connectionUses.remove(con);
					}
					con.close();
					con = null;
					
				} catch(SQLException sqe2) {
					// Close failures are printed, never thrown to the caller.
					sqe2.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Returns a connection that you should retain in local scope only.  Make sure that you call close() when finished so that the connection is either closed or returned to the pool.
	 * @return Connection that has been initialized (through Class.forName() with your driver and urls.  Make sure that you call close() when finished so that the connection is either closed or returned to the pool.
	 * @throws SQLException
	 * @throws DataResourceSQLException
	 */
	public Connection getConnection() throws SQLException, DataResourceSQLException {
		
		// The monitor is reentrant, so the recursive call below and getNewConnection can lock it
		// again.
		synchronized (this) {
			
		Connection conn = null;

		if (cons==null) {
			cons = new ArrayList();
		}
		
		// If none available, create a new one.
		if (cons.size()<=0) {
			
			conn = getNewConnection();
			
		} else {
			
			
			// Otherwise, reuse the last pooled one.
			// Remove it from the collections.
			conn = (Connection)cons.get(cons.size()-1);
			// Takes the most recently returned connection.
			cons.remove(cons.size()-1);
			
			// Now check to see if the connection is usable.
			if (conn==null)
				return getNewConnection();
			
			if (conn.isClosed()) {
				// This connection is broken.  Let's discard it, and try again.
				
				connectionUses.remove(conn);
				
				// Discards the closed one and retries. The recursion ends when the pool is empty
				// and a new connection is created.
				conn = getConnection();
				
			}
			
		}
		
		return conn;
		
		}
	}
	
	


	
	
	/**
	 * Holds the pool monitor for the whole retry loop, so other getConnection and close calls wait
	 * while the database is locked.
	 */
	private Connection getNewConnection() throws SQLException, DataResourceSQLException {
				
			synchronized (this) {
				
			// initialized becomes true only after a successful Class.forName, so a failed load is
			// tried again on the next call.
			if (!this.initialized) {
				this.loadDatabaseDriver(databaseDriverUrl);
			}
			
			Connection conn = null;
			// Zero means no lock failure seen yet; the clock starts at the first one.
			long timerStart = 0;
			while(true) {
			try {
				conn = ((Connection)DriverManager.getConnection(this.driverUrl, this.userName, this.password));
				break;
			} catch(SQLException se) {
				
				String v = se.getMessage();
				// Only these two message texts, compared in lower case, are retried. Any other
				// SQLException is wrapped and thrown at once.
				if (v!=null && (v.toLowerCase().indexOf("the database is already in use by another process")>=0 ||
				    v.toLowerCase().indexOf("database lock acquisition failure")>=0)) {
				  
					if (timerStart==0) {
						timerStart = System.currentTimeMillis();
						Engine.log("The database is already in use for '" + this.driverUrl + "'. Will retry for " + maxWaitTimeForConnectionsInUse + " ms.");
					}
					
					// The database is already in use.  Let's sleep for a second and try again.
					try {
						// With the 30000 ms default this gives roughly 31 attempts before giving
						// up.
						Thread.sleep(1000);
					}
					catch(Throwable t) {
						// An interrupted sleep is logged and the loop continues.
						Engine.log("Error trying to get database connection.  Trying again.  Detailed message: " + t.getMessage());
					}
					
					// Can we wait some more, or has our time expired?
					if ((System.currentTimeMillis()-timerStart)>maxWaitTimeForConnectionsInUse) {
						// It appears as if we have waited too long. Let's bail by throwing the original exception.
						throw se;
					}
				}
				else {
					DataResourceSQLException des = new DataResourceSQLException("Error trying to get database connection.  Detailed message: " + se.getMessage(), se);
					throw des;
				}
			}
			} // while
			
			return conn;
			
			} // Sync
	}
	
	private void loadDatabaseDriver(String driver) throws DataResourceSQLException {
		
		this.loadDatabaseDriver(driver, true);
		
	}

	private void loadDatabaseDriver(String driver, boolean tryDataSource) throws DataResourceSQLException {
		
		// Load it as a driver class.
		try {
			Class.forName(driver);
			this.initialized = true;
			return;
		} catch(ClassNotFoundException cnfe) {
			throw new DataResourceSQLException("Database class '" + driver + "' does not exist.  Driver load failed.");
		}
		
		
	}
	
	/**
	 * Implement the finalizer, if anything, just to close the pool.
	 */
	protected void finalize() throws Throwable {
		
		// Closes only idle pooled connections; connections still handed out are not tracked here.
		// Close errors are ignored.
		if (cons!=null) {
			Connection conn = null;
			for(int i=0; i<cons.size(); i++) {
				conn = (Connection)cons.get(i);
				try {
					conn.close();
				} catch(Throwable ex1) {
					// Ignore.
				}
			}
		}
	}
	
}
