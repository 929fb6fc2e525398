package com.brivolor.storage;

/**
 * Holds information on an storage engine JavaBean so it can be persisted.
 */
public class HTTPVolumeEngineInitializer 
extends VolumeEngineInitializer
{

	/* fields */
	private String httpEngineName = null;
	
	/* constructor */
	public HTTPVolumeEngineInitializer(){ }
	public HTTPVolumeEngineInitializer(String engineName){ super(engineName); }
	
	/* methods */
	public String getHTTPEngineName() { return httpEngineName; }
	public void setHTTPEngineName(String value){ httpEngineName = value; }
	




}
