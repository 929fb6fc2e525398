/*
 * Upgrades an installed ES Encrypt by overwriting its es_encrypt.jar with the copy bundled inside
 * this installer. main finds the target folder by asking getApplicationFolderPath for the macOS
 * Applications folder, which goes through getFolderPath's reflective lookup against two Apple
 * APIs. It then builds the bundle path under that folder, checks that the jar exists, reads the
 * bundled bytes and writes them over it. findEncryptJarFolder is a depth-first search of the file
 * tree for a file named es_encrypt.jar. Every outcome, success or failure, is reported in a dialog
 * and ends the process with exit status 0.
 */
package com.brivolor.installer.security;

import com.brivolor.engine.Engine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.io.FileUtility;
import com.brivolor.io.ResourceReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public final class MacOSXEncryptUpgrade
{

    public static void main(String[] args)
    {
        try
        {
        	// Created first, but its bytes are read only after the target jar has been located, so
        	// a missing target exits before the resource is read.
        	ResourceReader upgradeJar = new ResourceReader("/es_encrypt.jar");
            
            String folderPath = null;
            String jarPath = null;
            
            GUIEngine.showMessageDialog(
                "ES Encrypt will now be upgraded.",
                "ES Encrypt Upgrade Installer", null, 300, 100, true);
            
            // With a bound of 1 the body runs once with i = 0, so the folder comes from
            // getApplicationFolderPath and the root search branch is not taken.
            for(int i = 0; i < 1; i++)
            {
            	folderPath = null;
                
                boolean done = false;
                if(i >= 1)
                {
                	folderPath = findEncryptJarFolder("/");
                	if(folderPath != null) done = true;
                }
                else
                {
                	folderPath = getApplicationFolderPath();
                }
                
                // A folder found by the search already holds the jar, so the bundle suffix is
                // added only when the folder came from the Applications lookup or its fallback.
                if(!done)
                {
                	// When the Applications lookup returns null, "/Applications" is used instead;
                	// any non-null result is kept as it is.
                	if(folderPath == null || !folderPath.equalsIgnoreCase("/Applications"))
                	{
                        if(folderPath == null) folderPath = "/Applications";
                	}
                	
                    // Appends the bundle's Java folder, so "/Applications" becomes
                    // "/Applications/ES Encrypt/ES Encrypt.app/Contents/Resources/Java", and
                    // jarPath then ends in "/es_encrypt.jar".
                    folderPath += File.separator+"ES Encrypt"+File.separator+"ES Encrypt.app"+File.separator+
                        "Contents"+File.separator+"Resources"+File.separator+"Java";
                }
                
                jarPath = folderPath+File.separator+"es_encrypt.jar";
                
                File jarFile = new File(jarPath);
                
                // A missing jar ends the run here with exit status 0, before anything is read or
                // written.
                if(!jarFile.exists())
                {
                	GUIEngine.showMessageDialog(
                        "The ES Encrypt binaries could not be found to upgrade at '" +
                        jarPath+"'.", "Problem with Upgrade", null, 300, 100, true);
                	
                    System.exit(0);
                }
                else
                {
                	// Lack of write permission only warns; the write is still attempted, and if it
                	// throws, the outer catch reports it.
                	if(!jarFile.canWrite()) GUIEngine.showMessageDialog(
                        "WARNING: May not have write permission to upgrade the binaries.  " +
                        "If upgrade fails, execute the installer as the system administrator.",
                        "Problem with Upgrade", null, 300, 100, true);
                	
                    // The loop is left as soon as an existing jar is found.
                    break;
                }
            }
            
            byte[] bytes = null;
            try
            {
            	// A FileNotFoundException here means the installer carries no jar, and the run
            	// ends without touching the installed one.
            	bytes = upgradeJar.getBytes();
            }
            catch(FileNotFoundException fnfe)
            {
            	GUIEngine.showMessageDialog(
                    "No ES Encrypt binaries could be found inside the installer.  " +
                    "Please contact 'info@vendor.example'.", "Problem with Upgrade", null, 300, 100, true);
                System.exit(0);
            }
            
            // Replaces the installed jar's contents with the bundled bytes in a single write.
            FileUtility.write(jarPath, bytes);
            
            GUIEngine.showMessageDialog("Upgrade is complete!",
                "ES Encrypt Upgrade", null, 300, 100, true);
            
            System.exit(0);
        }
        catch(Throwable t)
        {
        	// Any Throwable, including a failed write, is logged and shown in a friendly dialog
        	// before the process exits with status 0.
        	Engine.log(t);
            GUIEngine.showFriendlyErrorDialog(t,
                "the Mac OS X ES Encrypt Upgrade");
            System.exit(0);
        }
    }
    
    /**
     * Depth-first: each entry that is not a regular file is searched recursively before its later
     * siblings, and the first es_encrypt.jar met in listing order wins. Returns that jar's parent
     * folder path, or null when none is found below dir.
     */
    private static String findEncryptJarFolder(String dir) throws DataResourceException
    {
    	File f = new File(dir);
        
        // listFiles gives null when dir is not a readable directory, and this call then returns
        // null.
        File[] fs = f.listFiles();
        
        GUIEngine.showMessageDialog(
            "An install was not found in the default location.  Searching drives...", 
            "ES Encrypt Upgrade", null, 300, 100, true);
        
        String res;
        String n;
        String par;
        if(fs != null)
        {
        	for(int i = 0; i < fs.length; i++)
            {
            	if(fs[i] == null)
                {
                    continue;
                }
            	
            	// Anything that is not a regular file, directories included, is descended into
            	// through its canonical path, so symbolic links are followed to their targets.
            	if(!fs[i].isFile())
            	{
            		try
            		{
                		res = findEncryptJarFolder(fs[i].getCanonicalPath());
                		if(res == null) continue;
                		
                		return res;
            		}
            		catch(IOException ioe)
            		{
            			// A path that cannot be made canonical is skipped rather than ending the
            			// search.
            			continue;
            		}
            	}
            	else
            	{
            		n = fs[i].getName();
            		// The name match is exact and case-sensitive.
            		if(n != null && n.equals("es_encrypt.jar"))
            		{
            			par = fs[i].getParent();
            			
            			GUIEngine.showMessageDialog(
                            "Found ES Encrypt binaries at '"+par+"'", "Success",
                            300, 100);
            			
            			return par;
            		}
            	}
            }
        }
        
        return null;
    }

    /**
     * Returns the path of a macOS special folder identified by a four-character code, or null when
     * both Apple APIs are missing or fail. The classes are loaded by name, so the code compiles
     * and runs on JVMs that lack them.
     */
    public static String getFolderPath(int folderKind)
    {
        try
        {
            // The newer API takes the int code and returns the path directly as a String.
            Class clazz = Class.forName("com.apple.eio.FileManager");
            Method m = clazz.getMethod("findFolder", 
                new Class[] { int.class });
            
            return (String)m.invoke(null, 
                new Object[] { new Integer(folderKind) });
        }
        catch(Throwable t)
        {
            // Fall back to the older MRJ API
            try
            {
                // The MRJ API needs the code wrapped in an MRJOSType and returns a File, whose
                // canonical path is returned.
                Class clazz = Class.forName("com.apple.mrj.MRJFileUtils");
                Class macOsTypeClazz = Class.forName(
                    "com.apple.mrj.MRJOSType");
                Constructor c = macOsTypeClazz.getConstructor(new Class[] 
                { int.class });
                
                Object macOsType = c.newInstance(new Object[] 
                { new Integer(folderKind) });
                
                Method m = clazz.getMethod("findFolder", new Class[] 
                { macOsTypeClazz });
                
                return ((File)m.invoke(null, new Object[] { macOsType }))
                    .getCanonicalPath();
            }
            catch(Throwable t1) {}
        }
        
        return null;
    }
    
    public static String getApplicationFolderPath()
    {
        // Packs the four ASCII characters of "apps" big-endian into one int: 'a' (0x61) shifted by
        // 24, 'p' (0x70) by 16, 'p' by 8 and 's' (0x73) by 0 give 0x61707073.
        int kApplicationFolder = ('a'<<24) | ('p'<<16) | ('p'<<8) | ('s');
        return getFolderPath(kApplicationFolder);
    }
}
