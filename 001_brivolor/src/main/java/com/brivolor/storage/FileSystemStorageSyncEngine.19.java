package com.brivolor.storage;
import com.brivolor.data.StringValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.HyperTextTransferProtocol;
import com.brivolor.engine.Engine;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.SkinLookAndFeelObject;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.Log;
import com.brivolor.security.LicenseEngine;
import com.brivolor.splash.Splash;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;

public class FileSystemStorageSyncEngine 
extends DistributedEngine
implements ActionListener, MouseListener {
 
	public boolean hasNewVersion()
	throws DataResourceException {
		boolean result = false;
		
		String versionFile = getRemoteVersionFileURL(); 
		
		// A missing or empty URL, or an empty response, also reports no new version.
		if (   (versionFile != null)
			&& (versionFile.length() > 0) 
		) {
			HyperTextTransferProtocol hp = new HyperTextTransferProtocol(versionFile, versionFile);
			
			byte[] bs = hp.doGet();
			if (bs != null) {
				if (bs.length > 0) {
					String s = new String(bs);
					
					String thisVersion = this.getVersion();
					thisVersion = StringValue.replaceAll(thisVersion, "v", "");
					thisVersion = StringValue.replaceAll(thisVersion, " ", "");
					thisVersion = StringValue.replaceAll(thisVersion, "a", "");
					thisVersion = StringValue.replaceAll(thisVersion, "b", "");
					thisVersion = StringValue.replaceAll(thisVersion, "beta", "");
					thisVersion = StringValue.replaceAll(thisVersion, "alpha", "");

					s = StringValue.replaceAll(s, "v", "");
					s = StringValue.replaceAll(s, " ", "");
					s = StringValue.replaceAll(s, "a", "");
					s = StringValue.replaceAll(s, "b", "");
					s = StringValue.replaceAll(s, "beta", "");
					s = StringValue.replaceAll(s, "alpha", "");
					
					// Letters, spaces and the "beta"/"alpha" tags are stripped from both strings
					// first, so "v2.0.1 beta" and "2.0.1" both split into the parts 2, 0 and 1.
					String[] split = StringValue.splitIntoSubstrings(s, ".");
					String[] thisSplit = StringValue.splitIntoSubstrings(thisVersion, ".");
					
					int thisMajor = 1;
					int thisMinor = 1;
					int thisMinorMinor = 1;
					int remoteMajor = 0;
					int remoteMinor = 0;
					int remoteMinorMinor = 0;
					
					// Any parse failure, or a version with fewer than three dot parts, lands in
					// the catch and reports no new version.
					try {
						thisMajor = Integer.parseInt(thisSplit[0]);
						thisMinor = Integer.parseInt(thisSplit[1]);
						thisMinorMinor = Integer.parseInt(thisSplit[2]);
						
						remoteMajor = Integer.parseInt(split[0]);
						remoteMinor = Integer.parseInt(split[1]);
						remoteMinorMinor = Integer.parseInt(split[2]);
						
						// Parts are compared in order: major, then minor, then minor-minor. Remote
						// 2.1.0 against local 2.0.9 gives true, and equal versions give false.
						if (remoteMajor > thisMajor) {
							result = true;
						} else if (remoteMajor != thisMajor) {
							result = false;
						} else {
							/* remoteMajor == thisMajor */
							if (remoteMinor > thisMinor) {
								result = true;
							} else if (remoteMinor != thisMinor) {
								result = false;
							} else {
								/* remoteMinor == thisMinor */
								if (remoteMinorMinor > thisMinorMinor) {
									result = true;
								} else {
									result = false;
								}
							}
						}
						
						
					} catch (Exception e) {
						result = false;
					}
					
					
				}
			}
		}
		
		
		
		return result;
	}
	
   
  /**
    * Return the license name of this program.
    *
    */
   @Override
   public String getLicenseName() {
      return("File System Storage Sync Engine");
   }
	
	
	
    public static void main(String[] args) {
        try {
        	System.setProperty("apple.awt.textantialiasing", "on");
        	
        	
        	
        	
        	XMLEngine.setXMLDirectory(FileUtility.getWorkingDirectory());
        	SkinLookAndFeelObject.init();
        	
        	// With no arguments, main runs again with the default engine name and exits once that
        	// run is done.
        	if (    (args == null)
        			|| (args.length < 1) 
        	) {
        		String[] defaultName = { "File System Storage Sync Engine" };
        		FileSystemStorageSyncEngine.main(defaultName);
        		System.exit(0);
        	}
        	boolean quitAfter = false;
            String outputDir = null;
        	boolean importDialog = false;
        	boolean settings = false;
            boolean monitor = false;
            
        	if (args.length > 0) {
               // See if there is a command-line flag
            	
        		for (int i = 0; i < args.length; i++) {
                    if (args[i] != null) {
                        if (args[i].equalsIgnoreCase("-process")) {
                            args = (String[]) ArrayUtility.removeFromArray(args, i);
                            quitAfter = true;
                            if (args.length > i) {
                                outputDir = args[i];
                                args = (String[]) ArrayUtility.removeFromArray(args, i);
                                }
                            break;
                         } else if (args[i].equalsIgnoreCase("-processdialog")) {
                            args = (String[]) ArrayUtility.removeFromArray(args, i);
                            importDialog = true;
                            break;
                         } else if (args[i].equalsIgnoreCase("-settings")) {
                             args = (String[]) ArrayUtility.removeFromArray(args, i);
                             // "-settings" sets quitAfter, so the program exits once the dialog
                             // closes.
                             settings = true;
                             quitAfter = true;
                             break;
                         } else if (args[i].equalsIgnoreCase("-monitor")) {
                        	 args = (String[]) ArrayUtility.removeFromArray(args, i);
                        	 monitor = true;
                             break;
                         }
                     }
                 }
            }
        	
        	LicenseEngine.mp = "pde";
			LicenseEngine.productVersion = FileSystemStorageSyncEngine.getVersion();
			
			String np = XMLEngine.getEngineXMLFullPathName(args[0]);
			if (np != null) {
				XMLEngine.setXMLDirectory(np);
			}
			
			// Startup goes to main.log until the engine name is known. Logging then switches to a
			// per-engine log.
			String lftmp = XMLEngine.getXMLDirectory()
				+ File.separator
				+ "logs"
				+ File.separator
				+ "main"
				+ ".log"
				;
			Log.initialize(lftmp);
			
        	SkinLookAndFeelObject.init();
        	
        	
            
        	try {
        		
                // A failure to hide the splash is ignored so that it cannot stop startup.
                try {
                    Splash.hide();
                } catch (Throwable tt) {

                }
				
				LicenseEngine.addAutoLicense(args[0]);
				FileSystemStorageSyncEngine ie = null;
				// The auto license is held only while the engine is being built. The finally
				// removes it even if the constructor throws.
				try {
					ie = new FileSystemStorageSyncEngine(args[0]);
					if (quitAfter) {
						ie.setQuitAfterProcess(true);
					}
				} finally {
					LicenseEngine.removeAutoLicense(args[0]);
				}
				
				
				String lf = XMLEngine.getXMLDirectory()
    				+ File.separator
    				+ "logs"
    				+ File.separator
    				+ ie.getName()
    				+ ".log"
    				;

				Log.initialize(lf);
				
				if (monitor) {
					ie.monitor();
					System.exit(0);
				}
				
				if (settings) {
					ie.showPropertiesDialog();
					if (quitAfter) {
						System.exit(0);
					}
				}
				
				if (quitAfter) {
					ie.startFileSystemStorageSync(true, false);
				} else {
					ie.startFileSystemStorageSync(true);
				}
				
			} catch (FriendlyException fe) {
				// Rethrown errors reach the outer catch, which logs them and shows an error
				// dialog.
				throw(fe);
			}
        	
        	System.exit(0);
        	
            
        } catch(Throwable e) {
        	Engine.log(e);
            GUIEngine.showFriendlyErrorDialog(e, "ES File Sync");
        }
    }
}
