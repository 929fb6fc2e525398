/*
 * Loads a native Windows library that ships as a classpath resource and exposes one callback from
 * it. While the class loads, the static initializer tries the 32-bit build and falls back to the
 * 64-bit build if that fails. loadDllFromResource copies the resource into the XML directory and
 * then loads it with System.load. writeDllFromResource only copies the resource into the user's
 * home directory. filesPrinted calls the native method and turns its negative status codes into
 * NativeException, which depends on the initializer having loaded the library first.
 */
package com.brivolor.nativeos.storage;

import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.NativeException;
import com.brivolor.io.FileUtility;
import com.brivolor.io.ResourceReader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class PrinterDriverEngineNativeInterface {
	
	static {
		// A NativeException from the 32-bit attempt, including one thrown on a non-Windows system,
		// leads to the 64-bit attempt. If that fails too, both traces are printed.
		try {
			PrinterDriverEngineNativeInterface.loadDllFromResource("/native/windows/32/", "es_printer_driver_engine_native_interface.dll", true);
		} catch(NativeException ne) {
			try {
				String os = System.getProperty("os.name");
				System.out.println(os);
				PrinterDriverEngineNativeInterface.loadDllFromResource("/native/windows/64/", "es_printer_driver_engine_native_interface_64.dll");
			} catch(NativeException ne2) {
				ne.printStackTrace();
				ne2.printStackTrace();
			}
		}
	}
	
	/**
	 * Implemented by the loaded library; filesPrinted maps the return values -1 through -4 to
	 * errors and treats any other value as success.
	 */
	private native static int printerDriverEngineInterfaceCallback(String libraryName, String[] fileNames);


	/**
	 * Convenience overload that always writes the resource out before loading it.
	 */
	public final static void loadDllFromResource(String resDir, String resFileName) throws NativeException {
		loadDllFromResource(resDir, resFileName, true);
	}
	
	public final static void loadDllFromResource(String resDir, String resFileName, boolean writeDLLOut) throws NativeException {
		String os = System.getProperty("os.name");		

		// The check is on os.name only; any system whose name does not start with "windows" throws
		// at once, without touching the file system.
		if(os.toLowerCase().startsWith("windows")) {			
			String fileName = null;
			String sysDir;
			try {
				// The target path is the XML directory plus the file name. An IOException here
				// becomes a NativeException before any copy is attempted.
				sysDir = XMLEngine.getXMLDirectory();
				fileName = sysDir+File.separator+resFileName;
			} catch (IOException ioe) {
				throw new NativeException(ioe.getMessage(), ioe);
			}
				
			
			try {
				// Normalizes resDir to start and end with a slash, so "native/win" becomes
				// "/native/win/" and resolves from the classpath root.
				if(!resDir.endsWith("/")) {
					resDir+="/";
				}
				if(!resDir.startsWith("/")) {
					resDir = "/"+resDir;
				}
				ResourceReader rr = new ResourceReader(resDir+resFileName);
				URL res = rr.getURL();
				if(res==null) {
					throw new NullPointerException(resDir+resFileName+" could not be found as a resource.");
				}
				URLConnection urlCon = res.openConnection();
				// The last-modified times decide whether a failed copy propagates. A missing file
				// reports 0 from lastModified, and the exists check also forces the propagating
				// branch.
				long resMod = urlCon.getLastModified();
				File curFile = new File(fileName);
				long curMod = curFile.lastModified();
				
				if(writeDLLOut) {
					//If the resource is newer, or the file doesn't exist, overwrite it
					if(!(curMod>=resMod)||!curFile.exists()) {
						FileUtility.write(curFile, rr.getInputStream());
					} else {
						//Still overwrite, but ignore any failure
						try {
							FileUtility.write(curFile, rr.getInputStream());
						} catch(Throwable t) {
							t.printStackTrace();
						}
					}
				}
			} catch(Exception e) {
			}
			
			// Whatever happened during the copy, loading goes ahead with the file at fileName.
			// Each load error is wrapped in NativeException, which the static initializer catches
			// to try the other build.
			try {
				System.load(fileName);
			} catch(UnsatisfiedLinkError ie) {
				throw new NativeException("Could not find the native library "+fileName+".", ie);
			} catch(SecurityException se) {
				throw new NativeException("Security does not allow the execution of the native library "+fileName+".", se);
			} catch(Exception e) {
				throw new NativeException("Could not load the native library "+fileName+".", e);
			}
		} else {
			throw new NativeException("The native library is not compatible with this os.");
		}
	}
	
	/**
	 * Uses the same copy and freshness rules as the loader, but targets the user's home directory
	 * and never loads the file. On non-Windows systems, or on any failure, it does nothing and
	 * reports nothing.
	 */
	public final static void writeDllFromResource(String resDir, String resFileName) {
		String os = System.getProperty("os.name");
		if(os.toLowerCase().startsWith("windows")) {			
			String sysDir = System.getProperty("user.home");
			String fileName = sysDir+File.separator+resFileName;
			try {
				if(!resDir.endsWith("/")) {
					resDir+="/";
				}
				if(!resDir.startsWith("/")) {
					resDir = "/"+resDir;
				}
				ResourceReader rr = new ResourceReader(resDir+resFileName);
				URL res = rr.getURL();
				if(res==null) {
					throw new NullPointerException();
				}
				URLConnection urlCon = res.openConnection();
				long resMod = urlCon.getLastModified();
				File curFile = new File(fileName);
				long curMod = curFile.lastModified();
				//If the resource is newer, or the file doesn't exist, overwrite it
				if(!(curMod>=resMod)||!curFile.exists()) {
					FileUtility.write(curFile, rr.getInputStream());
				} else {
					//Still overwrite, but ignore any failure
					try {
						FileUtility.write(curFile, rr.getInputStream());
					} catch(Throwable t) {
						t.printStackTrace();
					}
				}
			} catch(Throwable e) {
			}
		}
	}
	
	/**
	 * Lets the hook execute for the native library's filesPrinted function.
	 * 
	 * The 'char**' is the list of fileNames and the 'int' is the count.
	 * 
	 * 
	 * @param libraryName The name of the native library including the extension.
	 * @param fileNames The name of file paths sent to the printer to be printed.
	 * @throws NativeException The library could not be loaded or there is not proper function.
	 */
	
	public static void filesPrinted(String libraryName, String[] fileNames ) throws NativeException {
		// The native method resolves only after the static initializer has loaded the library.
		int val = printerDriverEngineInterfaceCallback( libraryName,  fileNames);
		if(val==-1) {
			throw new NativeException("The library named '"+libraryName+"' could not be loaded properly.  Make sure it is in the system path.");
		}
		if(val==-2) {
			throw new NativeException("A valid library name must be supplied to call.");
		}
		if(val==-3) {
			throw new NativeException("At least one file name must be supplied to the library to call.");
		}
		if(val==-4) {
			throw new NativeException("The library named '"+libraryName+"' did not have a function called 'filesPrinted' that defines 'char**,int' parameters.");
		}

	}
	
	/**
	 * Sends the command-line arguments to the native callback as the list of printed file paths;
	 * any NativeException is only printed.
	 */
	public static void main(String[] args) {

		try {
			PrinterDriverEngineNativeInterface.filesPrinted("es_printer_driver_engine_native_interface.dll", args);
		} catch (NativeException ne) {
			ne.printStackTrace();
		}
	}
}
