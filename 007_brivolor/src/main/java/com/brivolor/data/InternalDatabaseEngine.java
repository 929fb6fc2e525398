/*
 * InternalDatabaseEngine fills any missing connection settings with defaults for an embedded
 * HSQLDB database in the engine's working directory, then hands off to the parent's init. Each
 * named constructor runs the parent constructor, then init, and logs any failure before rethrowing
 * it as an InitializeException, so no half-started engine is returned. Each default is saved to
 * the properties as soon as it is set. main registers an automatic license, builds the engine, and
 * calls execute on the working directory given as the first argument.
 */
package com.brivolor.data;

import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.security.LicenseEngine;

public class InternalDatabaseEngine extends DatabaseEngine {

	/**
	 * Unlike the other constructors, this one does not call init, so getStaticInitializerString
	 * can use it without starting a database.
	 */
	public InternalDatabaseEngine(){
		super();
	}
	
	/**
	 * Errors from init are logged and thrown, so no engine is constructed when start-up fails.
	 */
	public InternalDatabaseEngine(String engineName)
		throws InitializeException
	{
		super(engineName);
		
		try {
			init();
		} catch (Throwable t) {
			Engine.log(t);
			throw new InitializeException(t.getMessage(), t);
		}
	}

	public InternalDatabaseEngine(String engineName, String InitializerString)
		throws InitializeException
	{
		super(engineName, InitializerString);
		
		try {
			init();
		} catch (Throwable t) {
			Engine.log(t);
			throw new InitializeException(t.getMessage(), t);
		}
	}

	public InternalDatabaseEngine(String engineName, DistributedEngineInitializer dei)
		throws InitializeException
	{
		super(engineName, dei);
		
		try {
			init();
		} catch (Throwable t) {
			Engine.log(t);
			throw new InitializeException(t.getMessage(), t);
		}
	}

	protected void init()
		throws InitializeException
	{
		try {
			// The name must be settled before the URL step, because the default URL is built from
			// getDatabaseName.
			if (getDatabaseName() == null) {
				this.setDatabaseName(getName());
				// Saving after each default means every setting filled in so far has already been
				// saved if a later step throws.
				this.saveProperties();
			}
			
			if (getDatabaseDriver() == null) {
				this.setDatabaseDriver("org.hsqldb.jdbcDriver");
				this.saveProperties();
			}
			
			if (getDatabaseURL() == null) {
				// For example, a working directory of /data and the database name "Database
				// Engine" give jdbc:hsqldb:/data/Database Engine.
				this.setDatabaseURL("jdbc:hsqldb:"+this.getWorkingDirectory()+"/"+this.getDatabaseName());
				this.saveProperties();
			}
			
			if (getDatabaseUser() == null) {
				this.setDatabaseUser("sa");
				this.saveProperties();
			}
			
			if (getDatabasePassword() == null) {
				this.setDatabasePassword("");
				this.saveProperties();
			}
			
			if (getDatabaseShutdownStatement() == null) {
				this.setDatabaseShutdownStatement("SHUTDOWN COMPACT");
				this.saveProperties();
			}

			// The parent's init runs only after every missing setting has been given its default.
			super.init();

		} catch (Throwable t) {
			// Failures from the defaults and from the parent's init are both wrapped here; the
			// constructors then log the error and wrap it a second time.
			throw new InitializeException(t.getMessage(), t);
		}
	}
	
	protected void shutDownCallback()
		throws DataResourceException
	{
		super.shutDownCallback();
	}

	protected void initializeCallback()
		throws InitializeException
	{
		super.initializeCallback();
	}

	public static void main(String arg[]){
		try {
			// The license is registered before the engine is constructed, because construction
			// already runs init.
			LicenseEngine.addAutoLicense("Database Engine");

			InternalDatabaseEngine obj = new InternalDatabaseEngine("Database Engine");    

			// With no arguments, the engine is still built and initialized, but execute is never
			// called.
			if(arg != null && arg.length > 0) {
				String workingDir = arg[0];
				obj.execute(workingDir);
			}

        } catch (Throwable t) {
			Engine.log(t);
		}
	}

	protected EngineInitializer getDefaultEngineInitializer(String name)
		throws InitializeException
	{
		InternalDatabaseEngineInitializer nei = new InternalDatabaseEngineInitializer(name);
		
		// The audit engine is named after this engine, for example "Database Engine Audit Engine",
		// while the network engine name is fixed.
		nei.setAuditEngineName(name + " Audit Engine");
		nei.setNetworkEngineName("Network Engine");
		nei.setInitializerReloadInterval(30000);
		
		return nei;
	}
	
	public static String getStaticInitializerString() {
    	try{
    	    com.brivolor.engine.EngineInitializer ei = null;
			// This uses the no-argument constructor, so no init runs, and then the inherited
			// no-argument getDefaultEngineInitializer.
			ei = new InternalDatabaseEngine().getDefaultEngineInitializer();

			return com.brivolor.io.xml.XMLUtility.encode(ei);
    	}
    	catch(BaseException ie){
			// Any BaseException from building or encoding the initializer yields null instead of
			// the XML.
			return null;
		}
        
    }

	public static String getVersion(){ 
        return "1.0.0";
    }
}
