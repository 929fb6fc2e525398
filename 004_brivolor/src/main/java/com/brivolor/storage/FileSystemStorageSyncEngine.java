package com.brivolor.storage;

import com.brivolor.data.IntValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.ImageException;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.gui.swing.SkinLookAndFeelObject;
import com.brivolor.hierarchy.HierarchyFile;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.hierarchy.HierarchyFolderType;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.ResourceReader;
import com.brivolor.io.SerialUtility;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.EncryptionUtility;
import com.brivolor.security.LicenseEngine;
import com.brivolor.splash.Splash;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Serves as the tray's ActionListener and MouseListener as well as the sync engine, so menu
 * commands and clicks reach the same instance whose paused and running flags the sync code reads.
 */
public class FileSystemStorageSyncEngine extends DistributedEngine implements ActionListener, MouseListener
{
	boolean owner;
	/**
	 * Worker created by startFileSystemStorageSync; each call replaces the previous reference.
	 */
	FileSystemStorageSyncThread cmt;
	/**
	 * Written by tray command threads and read by pauseCheck on the sync thread; volatile, so a
	 * Pause or Resume from another thread is seen on the next poll.
	 */
	private volatile boolean paused;
    /**
     * Tray icon id from addToSystemTray: -1 when no icon was added and 0 after clearSystemTray, so
     * only a positive value means there is an icon to update.
     */
    private int systemTrayIcon;
	/**
	 * True while checkFileSystem holds the engine's lock; the Sync Now command reads it so that it
	 * does not queue a second pass behind the running one.
	 */
	private boolean running;
	
	/**
	 * No-argument form, used by the static initializer getters to reach the default initializer
	 * without naming an engine.
	 */
	public FileSystemStorageSyncEngine()
	{
		
	}
	/**
	 * Builds the engine by name; setup is left to the DistributedEngine constructor.
	 */
	public FileSystemStorageSyncEngine(String engineName)throws com.brivolor.exception.InitializeException
	{
        super(engineName);
	}
    
    /**
     * Builds the engine by name from the given XML text, which is passed unchanged to the
     * superclass.
     */
    public FileSystemStorageSyncEngine(String engineName, String xml)throws com.brivolor.exception.InitializeException
    {
        super(engineName, xml);
    }
    
    /**
     * Builds the engine by name from a prepared initializer.
     */
    public FileSystemStorageSyncEngine(String engineName, DistributedEngineInitializer initializer)throws com.brivolor.exception.InitializeException
    {
        super(engineName, initializer);
    }
    
    /**
     * Supplies a FileSystemStorageSyncEngineInitializer for the given name with its GUI class name
     * set to null. Every accessor below casts getProperties() to this type, so the engine's
     * properties must be of it.
     */
    protected EngineInitializer getDefaultEngineInitializer(String engineName)throws com.brivolor.exception.InitializeException
    {
        FileSystemStorageSyncEngineInitializer e = new FileSystemStorageSyncEngineInitializer(engineName);
        e.setGUIClassName(null);
        return (EngineInitializer) e;
    }
    
    /**
     * Unused MouseListener callbacks; only mousePressed reacts.
     */
    public void mouseReleased(MouseEvent e)
    {
        
    }
    
    public void mouseClicked(MouseEvent e)
    {
        
    }
    
    public void mouseEntered(MouseEvent e)
    {
        
    }
    
    public void mouseExited(MouseEvent e)
    {
        
    }
    
    /**
     * Opens the settings dialog on a left-button press. Any failure, including one raised by the
     * dialog, is logged instead of propagating into the event dispatch.
     */
    public void mousePressed(MouseEvent e)
    {
        // Presses of other buttons are ignored.
        if(e.getButton() == MouseEvent.BUTTON1)
        {
            try
            {
                this.showPropertiesDialog();
            }
            catch(Throwable t)
            {
                this.log(t, "error");
            }
        }
    }

    /**
     * Runs tray menu commands on a fresh thread, so the AWT event thread is not held by the modal
     * settings dialog or by a whole sync pass. The command strings match those set by
     * addToSystemTrayStatic and are compared without regard to case. A null command does nothing.
     */
    public void actionPerformed(ActionEvent e)
    {
        final String command = e.getActionCommand();
        // Inside the anonymous Thread, this names the thread, so the engine is captured here for
        // the calls below.
        final FileSystemStorageSyncEngine me = this;
        Thread td = new Thread()
        {
            public void run()
            {
                if(command != null)
                {
                    if(command.equalsIgnoreCase("settings"))
                    {
                        try
                        {
                            me.showPropertiesDialog();
                        }
                        catch(Throwable t)
                        {
                            // log resolves to the engine's method through the enclosing instance,
                            // since Thread has no such method.
                            log(t, "error");
                        }
                    }
                    else if(command.equalsIgnoreCase("shutdown"))
                    {
                        try
                        {
                            me.shutDown();
                        }
                        catch(com.brivolor.exception.DataResourceException des)
                        {
                            log(des, "error");
                        }
                        finally
                        {
                            // The exit runs in finally, so the process ends with status 1 whether
                            // shutDown returns normally, throws DataResourceException or throws
                            // anything else.
                            System.exit(1);
                        }
                    }
                    else if(command.equalsIgnoreCase("sync now"))
                    {
                        // A pass already under way is left alone. Without this check, the new
                        // thread would block on checkFileSystem's lock and start a second pass as
                        // soon as the first one ended.
                        if(me.isRunning())
                        {
                            return;
                        }
                        try
                        {
                            // checkFileSystem catches its own failures inside the pass, so only a
                            // DataResourceException declared on it is handled here.
                            me.checkFileSystem();
                        }
                        catch(com.brivolor.exception.DataResourceException des)
                        {
                            log(des, "error");
                        }
                    }
                    else if(command.equalsIgnoreCase("pause"))
                    {
                        // Pausing only sets the flag; work stops at the next pauseCheck, not in
                        // the middle of a transfer.
                        me.setPaused(true);
                        Object source = e.getSource();
                        // The same menu item is relabelled Resume with the matching command, so
                        // one item toggles. A source that is not a MenuItem only changes the flag.
                        if(source instanceof java.awt.MenuItem)
                        {
                            java.awt.MenuItem mi = (java.awt.MenuItem) source;
                            mi.setActionCommand("resume");
                            mi.setLabel("Resume");
                        }
                    }
                    else if(command.equalsIgnoreCase("resume"))
                    {
                        // Counterpart of pause: clears the flag so that pauseCheck's one-second
                        // poll releases the worker, and turns the item back into Pause.
                        me.setPaused(false);
                        Object source = e.getSource();
                        if(source instanceof java.awt.MenuItem)
                        {
                            java.awt.MenuItem mi = (java.awt.MenuItem) source;
                            mi.setActionCommand("pause");
                            mi.setLabel("Pause");
                        }
                    }
                }
            }
        };
        td.start();
    }
	
	public boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Takes effect at the worker's next pauseCheck call; a transfer already in progress finishes
	 * first.
	 */
	public void setPaused(boolean value)
	{
		paused = value;
	}

    /**
     * Records the tray id, or -1 when the icon is disabled, unsupported or could not be built.
     */
    protected void initializeCallback()throws com.brivolor.exception.InitializeException
    {
        systemTrayIcon = addToSystemTray();
    }
    /**
     * Tray cleanup failures are swallowed so that super.shutDownCallback still runs; ThreadDeath
     * is rethrown so a stopped thread still unwinds.
     */
    protected void shutDownCallback()throws com.brivolor.exception.DataResourceException
    {
        try
        {
            clearSystemTray();
        }
        catch(ThreadDeath tdd)
        {
            throw tdd;
        }
        catch(Throwable t)
        {}
        super.shutDownCallback();
    }
    
    /**
     * Shows a tray message only when an icon was added; with an id of -1 or 0 the call is dropped.
     */
    public final void updateSystemTray(String caption, String text)
    {
        if(systemTrayIcon > 0)
        {
            updateSystemTray(systemTrayIcon, caption, text);
        }
    }
    
    /**
     * Progress path used by every counter update. Errors from the tray utility are swallowed so
     * that a tooltip failure cannot abort a sync, while ThreadDeath is still rethrown.
     */
    public final void updateSystemTrayToolTip(String text)
    {
        if(systemTrayIcon > 0)
        {
            try
            {
                com.brivolor.gui.awt.SystemTrayUtility.setToolTip(systemTrayIcon, text);
            }
            catch(ThreadDeath tdd)
            {
                throw tdd;
            }
            catch(Throwable t)
            {}
        }
    }
    
    /**
     * Skips the message when the icon setting is off; the final argument 1 is passed through to
     * SystemTrayUtility as it is.
     */
    public final void updateSystemTray(int trayId, String caption, String text)
    {
        try
        {
            if(this.getShowSystemTrayIcon())
            {
                com.brivolor.gui.awt.SystemTrayUtility.setMessage(trayId, caption, text, 1);
            }
        }
        catch(ThreadDeath tdd)
        {
            throw tdd;
        }
        catch(Throwable t)
        {}
    }

	public boolean isPaused()
	{
		return paused;
	}
    
    /**
     * Builds the tray popup with Settings, Sync Now, Pause and Shutdown items, each sending its
     * action command to the engine's actionPerformed, then registers the icon and its tooltip.
     * Returns -1 when the platform has no system tray, when the icon resource is absent, or when
     * any step throws; in that last case the error is logged.
     */
    private static final int addToSystemTrayStatic(FileSystemStorageSyncEngine engine)
    {
        try
        {
            if (!java.awt.SystemTray.isSupported())
            {
                return -1;
            }
            java.awt.Image img = null;

            PopupMenu pm = new PopupMenu();
            MenuItem settings = new MenuItem();
            settings.setActionCommand("settings");
            settings.addActionListener(engine);
            settings.setLabel("Settings");
            pm.add(settings);

            // One variable is reused, but each assignment creates a fresh MenuItem, so the three
            // items are independent.
            MenuItem stop = null;
            
            stop = new MenuItem();
            stop.setActionCommand("sync now");
            stop.addActionListener(engine);
            stop.setLabel("Sync Now");
            pm.add(stop);

            stop = new MenuItem();
            // This is the item that actionPerformed relabels between Pause and Resume.
            stop.setActionCommand("pause");
            stop.addActionListener(engine);
            stop.setLabel("Pause");
            pm.add(stop);

            stop = new MenuItem();
            stop.setActionCommand("shutdown");
            stop.addActionListener(engine);
            stop.setLabel("Shutdown");
            pm.add(stop);

            // The icon is read from the classpath; a null result means the resource was not found,
            // and no icon is added.
            ResourceReader resource = new ResourceReader("/images/storage.png");
            byte[] bytes = resource.getBytes();
            if (bytes == null)
            {
                return -1;
            }

            // An image that cannot be decoded raises ImageException, which falls into the catch
            // below and yields -1.
            img = decodeAsBuffered(bytes);
            int trayId = com.brivolor.gui.awt.SystemTrayUtility.addToSystemTray(img, "ES File Sync", pm,
                engine);
            com.brivolor.gui.awt.SystemTrayUtility.setToolTip(trayId, "ES File Sync");
            
            return trayId;
        }
        catch (Throwable t)
        {
            Engine.log(t);
        }
        return -1;
    }
    
    /**
     * Decodes image bytes through ImageIO. Any exception is rewrapped as ImageException carrying
     * the original message and cause. ImageIO.read returns null rather than throwing when no
     * reader recognises the data.
     */
    private static final BufferedImage decodeAsBuffered(byte[] arr)throws ImageException
    {
        try
        {
            InputStream in = ArrayUtility.byteArrayToInputStream(arr);
            return ImageIO.read(in);
        }
        catch(Exception e)
        {
            throw new ImageException(e.getMessage(), e);
        }
    }    
    
    /**
     * Returns -1 without touching the tray when the icon setting is off.
     */
    public final int addToSystemTray()
    {
        if(this.getShowSystemTrayIcon())
        {
            return addToSystemTrayStatic(this);
        }
        return -1;
    }
    
    /**
     * The id is zeroed first, so update calls stop even if the clear below fails.
     */
    public final void clearSystemTray()
    {
        this.systemTrayIcon = 0;
        if(this.getShowSystemTrayIcon())
        {
            clearSystemTrayStatic();
        }
    }
    
    /**
     * Calls SystemTrayUtility.clear with every error except ThreadDeath swallowed.
     */
    private static final void clearSystemTrayStatic()
    {
        try
        {
            com.brivolor.gui.awt.SystemTrayUtility.clear();
        }
        catch(ThreadDeath tdd)
        {
            throw tdd;
        }
        catch(Throwable t)
        {}
    }
    
	
	/**
	 * Shows the settings panel for the current initializer, stores whatever it returns as the
	 * engine's properties, then saves them. setProperties must come first so that the saved
	 * properties are the edited ones.
	 */
	public void showPropertiesDialog()throws com.brivolor.exception.DataResourceException
	{
		// The cast fails with ClassCastException if the properties are not this engine's
		// initializer type.
		FileSystemStorageSyncEngineInitializer initializer = (FileSystemStorageSyncEngineInitializer) this.getProperties();
		FileSystemStorageSyncEnginePanel panel = new FileSystemStorageSyncEnginePanel();
		EngineInitializer res = FileSystemStorageSyncEnginePanel.showDialog(null, initializer);

        setProperties(res);
		this.saveProperties();
	}
	
	/**
	 * The accessors below all cast getProperties() to FileSystemStorageSyncEngineInitializer and
	 * delegate to it, so they act on the live properties that showPropertiesDialog replaces and
	 * saves.
	 */
	public void setSyncItems(FileSystemStorageSyncSourceItem[] values)
	{
		((FileSystemStorageSyncEngineInitializer)this.getProperties()).setSyncItems(values);
	}
	
	/**
	 * checkFileSystem reads the items here at the start of each pass.
	 */
	public FileSystemStorageSyncSourceItem[] getSyncItems()
	{
		return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getSyncItems();
	}
	
	/**
	 * Plain delegate to the initializer's flag; no other shown method reads it.
	 */
	public boolean getResolveTimeDifference()
	{
		return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getResolveTimeDifference();
	}
	
	public void setResolveTimeDifference(boolean value)
	{
		((FileSystemStorageSyncEngineInitializer)this.getProperties()).setResolveTimeDifference(value);
	}

	/**
	 * Read by startFileSystemStorageSync when it builds the worker thread.
	 */
	public void setSleepTime(long value)
	{
		((FileSystemStorageSyncEngineInitializer)this.getProperties()).setSleepTime(value);
	}
	
	public long getSleepTime()
	{
		return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getSleepTime();
	}

	/**
	 * main sets this when started with -process.
	 */
	public void setQuitAfterProcess(boolean value)
	{
		((FileSystemStorageSyncEngineInitializer)this.getProperties()).setQuitAfterProcess(value);
	}
	
	public boolean getQuitAfterProcess()
	{
		return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getQuitAfterProcess();
	}
    
	public void setShowSystemTrayIcon(boolean value)
	{
		((FileSystemStorageSyncEngineInitializer)this.getProperties()).setShowSystemTrayIcon(value);
	}
	
	/**
	 * Gates the tray calls: addToSystemTray, clearSystemTray and the message form of
	 * updateSystemTray all check it.
	 */
	public boolean getShowSystemTrayIcon()
	{
		return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getShowSystemTrayIcon();
	}
	
	/**
	 * Loops by default; main passes loop=false for a single -process run.
	 */
	public void startFileSystemStorageSync(boolean synchronous)throws DataResourceException
	{
		this.startFileSystemStorageSync(synchronous, true);
	}
	
	/**
	 * Creates a new FileSystemStorageSyncThread with the current sleep time. A synchronous run
	 * happens on the caller's thread through run(loop), so the call returns only when that run
	 * does. Otherwise start() hands the work to its own thread and the call returns at once.
	 */
	public void startFileSystemStorageSync(boolean synchronous, boolean loop)throws DataResourceException
	{
		cmt = new FileSystemStorageSyncThread(this, this.getSleepTime());
		if(synchronous)
		{
			cmt.run(loop);
		}
		else
		{
			cmt.start();
		}
	}

	/**
	 * Uploads a local file over an existing remote file id when the local copy is newer. It pushes
	 * if the remote has no timestamp, if the remote time is older than the local one, or, with
	 * localAlwaysPushed, if the sizes differ. Example: local 2000 against remote 1500 pushes;
	 * local 1500 against remote 1500 with sizes 10 and 12 pushes only with the flag.
	 */
	private boolean pushIfLocalNewer(RemoteStorageEngine re, File f, String fileId, boolean localAlwaysPushed, String startTag, IntValue counter)throws DataResourceException
	{
		pauseCheck();
		boolean push = false;
		
		TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);
		long remotetime = 0;
		long localtime = f.lastModified();
		if(tv==null)
		{
			push = true;
		}
		else
		{
			remotetime = tv.getValue().getTime();
			// Equal times count as up to date; the timestamp alignment after a push relies on
			// this.
			if(remotetime >= localtime)
			{
				push = false;
			}
			else if(remotetime < localtime)
			{
				push = true;
			}
		}

		// The size test runs only when the dates did not already decide to push, which catches
		// edits that kept the old modification time.
		if(!push && localAlwaysPushed)
		{
			long remotesize = re.getRemoteFileSize(fileId);
			long localsize = f.length();
			if(remotesize != localsize)
			{
				push = true;
			}
		}
		
		// Checked again between the decision and the upload, so a pause takes hold before any data
		// is sent.
		pauseCheck();
				
		if(push)
		{
			try
			{
				re.saveFile(fileId, f.getName(), f.getCanonicalPath());

                // counter is the pass-wide IntValue from checkFileSystem, so the tooltip shows the
                // running total across all items.
                counter.setValue(counter.getValue()+1);
                updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				
				// After the upload the local file takes the remote's new timestamp: for example, a
				// remote time of 3000 sets the local time to 3000. The next pass then compares
				// equal and pushes again only if the sizes differ under the always flag.
				TimestampValue updatedTv = re.getRemoteFileLastModifiedDate(fileId);
				if(updatedTv != null)
				{
					f.setLastModified(updatedTv.getValue().getTime());
				}
								
				return true;
			}
			catch(IOException ioe)
			{
				throw new com.brivolor.exception.DataResourceException(ioe.getMessage(),ioe);
			}
		}
		return false;
	}
    
    /**
     * Local-to-local version of the push test. A directory into a directory copies each file, then
     * each subdirectory when recursive, into dest under the same name. A file into a directory
     * goes to dest/name. A directory onto a file is rejected. Only a pair of files reaches the
     * date and size comparison below.
     */
    private boolean pushIfLocalNewer(File f, File dest, boolean localAlwaysPushed, boolean recursive, String startTag, IntValue counter)throws DataResourceException
	{
		pauseCheck();
        
        if(dest.isDirectory() && f.isDirectory())
        {
            File[] sources = null;
            try
            {
                sources = FileUtility.getFiles(f);
            	if(sources==null || sources.length<=0)
            	{
            		return false;
            	}
            }
            catch(IOException ioe)
            {
                throw new DataResourceException(ioe.getMessage(), ioe);
            }
            
        	for(int x=0;x<sources.length;x++)
        	{
        		File nd = null;
                try{
                    // Each child's target is dest's canonical path, plus the separator, plus the
                    // child's name, so the recursion keeps the tree shape.
                    nd = new File(dest.getCanonicalPath() + File.separator + sources[x].getName());
                }catch(IOException ioe){throw new DataResourceException(ioe.getMessage(), ioe);}
        		pushIfLocalNewer(sources[x],
                    nd,
                    localAlwaysPushed,
                    recursive,
                    startTag,
                    counter);
        	}
        	
            if(recursive)
            {
                try
                {
                    sources = FileUtility.getDirectories(f);
                	if(sources==null || sources.length<=0)
                	{
                		return false;
                	}
                }
                catch(IOException ioe)
                {
                    throw new DataResourceException(ioe.getMessage(), ioe);
                }
                
            	for(int x=0;x<sources.length;x++)
            	{
            		File nd = null;
                	try{
                        nd = new File(dest.getCanonicalPath() + File.separator + sources[x].getName());
                    }catch(IOException ioe){throw new DataResourceException(ioe.getMessage(), ioe);}
                    pushIfLocalNewer(sources[x],
                        nd,
                        localAlwaysPushed,
                        recursive,
                        startTag,
                        counter);
            	}
            }
            
            return true;
        }
        else if(dest.isDirectory() && f.isFile())
        {
            // A one-element array lets the file reuse the per-child loop, which sends it to
            // dest/name.
            File[] sources = {f};
        	for(int x=0;x<sources.length;x++)
        	{
        		File nd = null;
                try{
                    nd = new File(dest.getCanonicalPath() + File.separator + sources[x].getName());
                }catch(IOException ioe){throw new DataResourceException(ioe.getMessage(), ioe);}
        		pushIfLocalNewer(sources[x],
                    nd,
                    localAlwaysPushed,
                    recursive,
                    startTag,
                    counter);
        	}
            
            return true;
        }
        else if(dest.isFile() && f.isDirectory())
        {
            try
            {
                // The throw sits inside try only because getCanonicalPath can throw IOException;
                // either way a DataResourceException leaves the method.
                throw new DataResourceException("The source '" + f.getCanonicalPath() + "' cannot be a directory while the destination '" + dest.getCanonicalPath() + "' is a file.");
            }
            catch(IOException ioe){throw new DataResourceException(ioe.getMessage(), ioe);}
        }
		
        // dest's modification time is compared with f's. File.lastModified returns 0 for a missing
        // file, so a destination that does not exist yet is older than any source with a real
        // time, and the source is copied.
        TimestampValue tv = new TimestampValue(new java.sql.Timestamp(dest.lastModified()));
		boolean push = false;
		long remotetime = 0;
		long localtime = f.lastModified();
		if(tv==null)
		{
			push = true;
		}
		else
		{
			remotetime = tv.getValue().getTime();
			if(remotetime >= localtime)
			{
				push = false;
			}
			else if(remotetime < localtime)
			{
				push = true;
			}
		}
		// With the always flag, a destination that is equal or newer is still overwritten when the
		// lengths differ; File.length reports 0 for a missing destination.
		if(!push && localAlwaysPushed)
		{
			long remotesize = dest.length();
			long localsize = f.length();
			if(remotesize != localsize)
			{
				push = true;
			}
		}
		pauseCheck();
				
		if(push)
		{
			try
			{
                // Copy, count, then give dest f's time. For example, f at 5000 copied over dest at
                // 4000 leaves both at 5000, so the next pass skips the pair.
                FileUtility.copy(f, dest);

                counter.setValue(counter.getValue()+1);
                updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				
				dest.setLastModified(f.lastModified());
								
				return true;
			}
			catch(IOException ioe)
			{
				throw new com.brivolor.exception.DataResourceException(ioe.getMessage(), ioe);
			}
		}
		return false;
	}
	
	/**
	 * Downloads a remote file over a local one when the remote is newer; a remote with no
	 * timestamp is left alone. It pulls when the remote time is strictly greater, or, with
	 * remoteAlwaysPulled, when the sizes differ. Example: remote 3000 against local 2000 pulls;
	 * 2000 against 2000 with sizes 10 and 12 pulls only with the flag.
	 */
	private boolean pullIfRemoteNewer(RemoteStorageEngine re, File f, String fileId, boolean remoteAlwaysPulled, String startTag, IntValue counter)throws DataResourceException
	{		
		pauseCheck();
		TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);
		boolean pull = false;
		long remotetime = 0;
		long localtime = f.lastModified();
		if(tv==null)
		{
			pull = false;
			return false;
		}
		else
		{
			remotetime = tv.getValue().getTime();
			// Equal times count as current, matching the stamping done after a pull.
			if(remotetime <= localtime)
			{
				pull = false;
			}
			else if(remotetime > localtime)
			{
				pull = true;
			}
		}
		if(!pull && remoteAlwaysPulled)
		{
			long remotesize = re.getRemoteFileSize(fileId);
			long localsize = f.length();
			if(remotesize != localsize)
			{
				pull = true;
			}
		}
		
		pauseCheck();
				
		if(pull)
		{
			try
			{
				byte[] bytes = re.getFileBytes(fileId);
				if(bytes != null && bytes.length > 0)
				{
					// Content whose header marks it as encrypted is written under the .esenc
					// suffix unless the local name already ends in it, checked without regard to
					// case. For example, notes.txt becomes notes.txt.esenc.
					if(this.isESEncrypted(bytes))
					{
						String suf = FileUtility.getSuffix(f);
						if(suf==null || !suf.equalsIgnoreCase("esenc"))
						{
							f = new File(f.getCanonicalPath() + ".esenc");
						}
					}
					
					// A pause is honoured after the download and before the local write.
					pauseCheck();
					
					FileUtility.safeWrite(f, bytes);				
	                
					counter.setValue(counter.getValue()+1);
					updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
					
					// The local file takes the remote time used in the decision, so both sides
					// compare equal next time. When an encrypted name was chosen, that new file is
					// the one written and stamped.
					f.setLastModified(remotetime);
				}
                return true;
			}
			catch(IOException ioe)
			{
				throw new com.brivolor.exception.DataResourceException(ioe.getMessage(), ioe);
			}
		}
		return false;
	}
	
	/**
	 * Asks for an encryption password when the item has encryption on, has prompting on and has no
	 * stored password. Both fields must be non-empty and equal, or a VetoException is thrown.
	 * Cancel or closing the dialog returns null. An accepted password is also stored on the item.
	 */
	private String promptForEncryptionPassword(FileSystemStorageSyncSourceItem item)throws com.brivolor.exception.VetoException, DataResourceException
	{	
		String pwd = null;
		
        if(item.getEncryptionEnabled() && item.getPromptForEncryptionPassword() && item.getEncryptionPassword()==null)
        {
			JOptionPane optionPane = new JOptionPane();
			String[] buttons = new java.lang.String[]{"Ok", "Cancel"};
			optionPane.setOptions(buttons);
			
			JPanel passwordPanel = new JPanel();
                passwordPanel.setLayout(new BorderLayout());
				JLabel passwordLabel = new JLabel("Password:           ");
			passwordPanel.add(BorderLayout.WEST, passwordLabel);
				JPasswordField passwordField = new JPasswordField();
				passwordField.setColumns(30);
			passwordPanel.add(BorderLayout.EAST, passwordField);
			
			JPanel verifyPanel = new JPanel();
                verifyPanel.setLayout(new BorderLayout());
				JLabel verifyLabel = new JLabel("Verify Password:           ");
			verifyPanel.add(BorderLayout.WEST, verifyLabel);
				JPasswordField verifyField = new JPasswordField();
				verifyField.setColumns(30);
			verifyPanel.add(BorderLayout.EAST, verifyField);
			
			JPanel dialogPanel = new JPanel();
				dialogPanel.setLayout(new BorderLayout());
				dialogPanel.add(BorderLayout.NORTH, verifyPanel);
				dialogPanel.add(BorderLayout.SOUTH, passwordPanel);
			optionPane.setMessage(dialogPanel);
			
			// The dialog is made modal, so setVisible blocks until the user answers.
			JDialog dialog = optionPane.createDialog(null, "ES File Sync Encryption");
			dialog.setModal(true);
            dialog.setVisible(true);
			// getValue holds the chosen option label. Closing the window leaves a value that does
			// not equal Ok, so pwd stays null.
			Object o = optionPane.getValue();
			dialog.dispose();
			if(o != null && o.equals(buttons[0]))
			{
				pwd = passwordField.getText();
				if(pwd==null || pwd.length() <= 0)
				{
					throw new com.brivolor.exception.VetoException("Encryption requires a password.");
				}
				String confirmation = verifyField.getText();
				if(confirmation==null || confirmation.length() <= 0)
				{
					// An empty verify field and a mismatch give the same message.
					throw new com.brivolor.exception.VetoException("Please re-type the password.  The verify didn't match.");
				}
				if(!pwd.equals(confirmation))
				{
					throw new com.brivolor.exception.VetoException("Please re-type the password.  The verify didn't match.");
				}
				item.setEncryptionPassword(pwd);
			}
        }
		return pwd;
	}
	
	/**
	 * Makes a local file match the remote one. A remote with no timestamp is treated as deleted:
	 * in syncMode the local file is deleted and counted, a failed delete is only logged, and false
	 * is returned either way. Otherwise any time difference pulls, whether the remote is newer or
	 * older. Equal times still pull when the sizes differ, with no flag needed. Example: remote
	 * 1000 against local 1200 pulls; 1000 against 1000 with sizes 8 and 9 pulls.
	 */
	private boolean pullIfRemoteDifferent(RemoteStorageEngine re, File f, String fileId, boolean syncMode, String startTag, IntValue counter)throws DataResourceException
	{		
		pauseCheck();
		TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);
		boolean pull = false;
		long remotetime = 0;
		long localtime = f.lastModified();
		if(tv==null)
		{
			pull = false;
			if(syncMode)
			{
				try
				{
					FileUtility.delete(f, false, false);
					counter.setValue(counter.getValue()+1);
					updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				}
				catch(ThreadDeath tdd)
				{
					throw tdd;
				}
				catch(Throwable fnf)
				{
					try{Engine.log("Cound not delete: '" + f.getCanonicalPath() + "': " + fnf.getMessage());}catch(IOException ioe){}
				}
			}
			return false;
		}
		else
		{
			remotetime = tv.getValue().getTime();
			if(remotetime != localtime)
			{
				pull = true;
			}
		}
		if(!pull)
		{
			long remotesize = re.getRemoteFileSize(fileId);
			long localsize = f.length();
			if(remotesize != localsize)
			{
				pull = true;
			}
		}
		
		pauseCheck();
				
		if(pull)
		{
			try
			{
				byte[] bytes = re.getFileBytes(fileId);
				if(bytes != null && bytes.length > 0)
				{
					// Same encrypted-name handling as pullIfRemoteNewer.
					if(this.isESEncrypted(bytes))
					{
						String suf = FileUtility.getSuffix(f);
						if(suf==null || !suf.equalsIgnoreCase("esenc"))
						{
							f = new File(f.getCanonicalPath() + ".esenc");
						}
					}
					
					pauseCheck();
					
					FileUtility.safeWrite(f, bytes);					
		            
					counter.setValue(counter.getValue()+1);
					updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");

					// Stamping with the remote time makes the times equal, so the next pass comes
					// down to the size test alone.
					f.setLastModified(remotetime);
				}
                return true;
			}
			catch(IOException ioe)
			{
				throw new com.brivolor.exception.DataResourceException(ioe.getMessage(), ioe);
			}
		}
		return false;
	}
    
    /**
     * Local-to-local pull, in which dest is the source and f is the file updated. A dest newer
     * than f is copied over f. An equal or older dest is copied only when remoteAlwaysPulled is
     * set and the lengths differ. f then takes dest's time.
     */
    private boolean pullIfRemoteNewer(File f, File dest, boolean remoteAlwaysPulled, String startTag, IntValue counter)throws DataResourceException
	{		
		pauseCheck();
        
        TimestampValue tv = new TimestampValue(new java.sql.Timestamp(dest.lastModified()));
        
		boolean pull = false;
		long remotetime = 0;
		long localtime = f.lastModified();
		if(tv==null)
		{
			pull = false;
            return false;
		}
		else
		{
			remotetime = tv.getValue().getTime();
			// Example: dest at 4000 and f at 3000 copies; dest at 3000 and f at 4000 does not,
			// unless the size test below applies.
			if(remotetime <= localtime)
			{
				pull = false;
			}
			else if(remotetime > localtime)
			{
				pull = true;
			}
		}
        
		if(!pull && remoteAlwaysPulled)
		{
			long remotesize = dest.length();
			long localsize = f.length();
			if(remotesize != localsize)
			{
				pull = true;
			}
		}
		
		pauseCheck();
				
		if(pull)
		{
			try
			{
				FileUtility.copy(dest, f);
                counter.setValue(counter.getValue()+1);
				updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
                f.setLastModified(dest.lastModified());
                return true;
			}
			catch(IOException ioe)
			{
				throw new com.brivolor.exception.DataResourceException(ioe.getMessage(), ioe);
			}
		}
		return false;
	}
    
    /**
     * Local-to-local mirror: any time difference, or equal times with different lengths, copies
     * dest over f and gives f dest's time. A missing dest reports time 0 and length 0 through
     * File, so it counts as different from an existing f.
     */
    private boolean pullIfRemoteDifferent(File f, File dest, boolean syncMode, String startTag, IntValue counter)throws DataResourceException
	{		
		pauseCheck();
        
        TimestampValue tv = new TimestampValue(new java.sql.Timestamp(dest.lastModified()));
        
		boolean pull = false;
		long remotetime = 0;
		long localtime = f.lastModified();
		if(tv==null)
		{
			pull = false;
			if(syncMode)
			{
				try
				{
					FileUtility.delete(f, false, false);
					counter.setValue(counter.getValue()+1);
					updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				}
				catch(ThreadDeath tdd)
				{
					throw tdd;
				}
				catch(Throwable fnf)
				{
					try{Engine.log("Cound not delete: '" + f.getCanonicalPath() + "': " + fnf.getMessage());}catch(IOException ioe){}
				}
			}
			return false;
		}
		else
		{
			remotetime = tv.getValue().getTime();
			if(remotetime != localtime)
			{
				pull = true;
			}
		}
		if(!pull)
		{
			long remotesize = dest.length();
			long localsize = f.length();
			if(remotesize != localsize)
			{
				pull = true;
			}
		}
		pauseCheck();
				
		if(pull)
		{
			try
			{
				FileUtility.copy(dest, f);
                counter.setValue(counter.getValue()+1);
				updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
                f.setLastModified(dest.lastModified());
                return true;
			}
			catch(IOException ioe)
			{
				throw new com.brivolor.exception.DataResourceException(ioe.getMessage(), ioe);
			}
		}
		return false;
	}
	
	/**
	 * Uploads when the remote is missing or when its time differs from the local time in either
	 * direction. With equal times it uploads only if alwaysPushLocal is set and the sizes differ.
	 * The local file then takes the remote's post-upload time.
	 */
	private boolean pushIfLocalDifferent(RemoteStorageEngine re, File f, String fileId, boolean alwaysPushLocal, String startTag, IntValue counter)throws DataResourceException
	{		
		pauseCheck();
		TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);
		boolean push = false;
		long remotetime = 0;
		long localtime = f.lastModified();
		if(tv==null)
		{
			push = true;
		}
		else
		{
			remotetime = tv.getValue().getTime();
			if(remotetime != localtime)
			{
				push = true;
			}
		}
		if(!push && alwaysPushLocal)
		{
			long remotesize = re.getRemoteFileSize(fileId);
			long localsize = f.length();
			if(remotesize != localsize)
			{
				push = true;
			}
		}
		pauseCheck();
				
		if(push)
		{
			try
			{
				re.saveFile(fileId, f.getName(), f.getCanonicalPath());
                
                counter.setValue(counter.getValue()+1);
                updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				
				// Reading the timestamp back after saving puts both sides on the remote's clock.
				TimestampValue updatedTv = re.getRemoteFileLastModifiedDate(fileId);
				if(updatedTv != null)
				{
					f.setLastModified(updatedTv.getValue().getTime());
				}
				return true;
			}
			catch(IOException ioe)
			{
				throw new com.brivolor.exception.DataResourceException(ioe.getMessage(), ioe);
			}
		}
        return false;
	}
	
	/**
	 * Uploads only when the remote has no timestamp for the id. Unlike the other push helpers, it
	 * neither counts nor updates the tooltip.
	 */
	private boolean pushIfRemoteMissing(RemoteStorageEngine re, File f, String fileId)throws DataResourceException
	{		
		pauseCheck();
		TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);
		boolean push = false;
		long localtime = f.lastModified();
		if(tv==null)
		{
			push = true;
		}
				
		pauseCheck();
				
		if(push)
		{
			try
			{
				re.saveFile(fileId, f.getName(), f.getCanonicalPath());

				TimestampValue updatedTv = re.getRemoteFileLastModifiedDate(fileId);
				if(updatedTv != null)
				{
					f.setLastModified(updatedTv.getValue().getTime());
				}
								
				return true;
			}
			catch(IOException ioe)
			{
				throw new com.brivolor.exception.DataResourceException(ioe.getMessage(), ioe);
			}
		}
		return false;
	}
	
	/**
	 * Builds dir/name and rejects any name whose canonical form leaves dir. Example: dir /data/in
	 * with name ../etc/x canonicalises to /data/etc/x, which lacks the prefix /data/in/, so an
	 * IOException is thrown. The trailing separator on the prefix keeps /data/inbox from passing
	 * as inside /data/in. A base that already ends in a separator, such as a root, is used as it
	 * is.
	 */
	private static File resolveChild(File dir, String name)throws IOException
	{
		String base = dir.getCanonicalPath();
		File child = new File(base + File.separator + name);
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if(!child.getCanonicalPath().startsWith(prefix))
		{
			throw new IOException("The name '" + name + "' does not resolve to a location inside '" + base + "'.");
		}
		return child;
	}
	
	/**
	 * Gathers the children of every entry in children into one array.
	 */
	private HierarchyObject[] getChildrenOfChildren(RemoteStorageEngine re, HierarchyObject[] children)throws DataResourceException
	{
		// Makes one remote call per entry and keeps the order: all of the first entry's children,
		// then the second's. An entry whose listing is null adds nothing, and an empty input
		// yields an empty array.
		ArrayList all = new ArrayList();
		for(int i=0;i<children.length;i++)
		{
			HierarchyObject[] sub = re.getRemoteFolderChildren(children[i].getId().toString());
			if(sub != null)
			{
				for(int k=0;k<sub.length;k++)
				{
					all.add(sub[k]);
				}
			}
		}
		return (HierarchyObject[]) all.toArray(new HierarchyObject[all.size()]);
	}
	
	/**
	 * True when the item uses subdirectories and directory has at least one.
	 */
	private boolean hasSubDirectoriesToVisit(FileSystemStorageSyncSourceItem item, File directory)throws DataResourceException
	{
		// Returns before touching the disk when the item does not use subdirectories; a listing
		// error becomes a DataResourceException.
		if(!item.getUseSubDirectories())
		{
			return false;
		}
		try
		{
			File[] subs = FileUtility.getDirectories(directory, false);
			return subs != null && subs.length > 0;
		}
		catch(IOException ioe)
		{
			throw new DataResourceException(ioe.getMessage(),ioe);
		}
	}
	
	/**
	 * Header test delegated to EncryptionUtility. It is applied both to downloaded bytes and to
	 * the first bytes of local files.
	 */
	private boolean isESEncrypted(byte[] bytes)
	{
        return EncryptionUtility.isESEncrypted(bytes);
	}
	
	/**
	 * Creates a new remote file in folderId from a local file and returns the new id. Only the
	 * first 6 bytes are read to spot an encrypted header; when one is found, the remote name gets
	 * .esenc appended unless it already ends in it. The local file then takes the remote
	 * timestamp, so later date comparisons see the pair as equal.
	 */
	private String pushLocalFile(RemoteStorageEngine re, File f, String folderId)throws DataResourceException
	{
		pauseCheck();
		try
		{
			byte[] header = FileUtility.read(f, 6);
			String nm = f.getName();
			if(this.isESEncrypted(header))
			{
				String suf = FileUtility.getSuffix(f);
				if(suf==null || !suf.equalsIgnoreCase("esenc"))
				{
					nm += ".esenc";
				}
			}
			
			// The parent id comes first and the display name third; the content is read from the
			// file's canonical path.
			String fileId = re.saveNewFile(folderId, null, nm, f.getCanonicalPath());
			pauseCheck();
			TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);
			if(tv != null)
			{
				long local = f.lastModified();
				long rem = tv.getValue().getTime();
				f.setLastModified(rem);
			}
			pauseCheck();
			
			return fileId;
		}
		catch(IOException ioe)
		{
			throw new com.brivolor.exception.DataResourceException(ioe.getMessage(), ioe);
		}
	}
	
	/**
	 * Writes a remote file's bytes to f and stamps f with the remote time. Null or empty content
	 * writes nothing. The given id is returned unchanged.
	 */
	private String pullRemoteFile(RemoteStorageEngine re, File f, String fileId)throws DataResourceException
	{
		pauseCheck();
		try
		{
			byte[] bytes = re.getFileBytes(fileId);
			if(bytes != null && bytes.length > 0)
			{
				pauseCheck();
				
				TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);
				
				pauseCheck();
				
				long remotetime = tv.getValue().getTime();
				
				// Encrypted content is redirected to an .esenc name, and the file written is the
				// one that receives the remote time.
				if(this.isESEncrypted(bytes))
				{
					String suf = FileUtility.getSuffix(f);
					if(suf==null || !suf.equalsIgnoreCase("esenc"))
					{
						f = new File(f.getCanonicalPath() + ".esenc");
					}
				}
				
				FileUtility.safeWrite(f, bytes);				
				f.setLastModified(remotetime);
			}
			return fileId;
		}
		catch(IOException ioe)
		{
			throw new com.brivolor.exception.DataResourceException(ioe.getMessage(), ioe);
		}
	}

	/**
	 * Asks whether to process fn and returns true to skip it: OK gives false, while Cancel or
	 * closing the dialog gives true. Callers store the result in their skip flags. The dialog is
	 * kept on top of other windows.
	 */
	private boolean promptForSave(String fn)
	{
		Object[] options = {"OK", "CANCEL"};

		Component parent = null;
		
		JLabel panel = new JLabel("Do you want to process '" + fn + "'?");
		
		JOptionPane optionPane = new JOptionPane(panel);
		optionPane.setMessageType(JOptionPane.PLAIN_MESSAGE);
		optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);
		optionPane.setOptions(options);
		optionPane.setInitialValue(options[0]);
		JDialog dialog = optionPane.createDialog(null, "ES File Sync");
		GUIUtility.setAlwaysOnTop(dialog, true);
        dialog.setVisible(true);
		Object reslt = optionPane.getValue();
		// result starts at 1, meaning skip, and becomes 0 only for the OK option.
		int result = 1;
		if(reslt != null && reslt.equals(options[0]))
		{
			result = 0;
		}
		if (result == 0)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Blocks the calling thread while paused, waking every second to recheck, so a Resume takes
	 * effect within about a second. Interruptions and other errors from sleep are ignored and the
	 * wait continues; only ThreadDeath ends it. Work stops only at these calls, so each transfer
	 * step calls it before starting.
	 */
	private void pauseCheck()
	{
		if(paused)
		{
			while(true)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch(ThreadDeath tdd)
				{
					throw tdd;
				}
				catch(Throwable t)
				{
				}
				if(!paused)
				{
					break;
				}
			}
		}
	}

	/**
	 * Runs one full pass over the sync items and returns the result of the last handler that ran.
	 * Passes are serialized on the engine's monitor, and running is set for the duration. Each
	 * item's mode chooses push, pull, both or mirror handling. A non-empty remote engine name
	 * selects the remote storage path; otherwise the item's remote folder is treated as a local
	 * directory. Errors are logged and shown in the tray instead of being thrown.
	 */
	public boolean checkFileSystem()throws DataResourceException
	{
        boolean processed = false;
        
		// Pausing before taking the lock keeps a paused engine from starting a pass.
		pauseCheck();
        String startTag = null;
		
		synchronized(this)
		{
			running = true;

            IntValue counter = new IntValue(0);
			try
			{
				// The finally below reports the elapsed time even after an error; for example,
				// 2500 ms shows as 2.5 seconds.
				long start = System.currentTimeMillis();
                try
                {
    				// startTag prefixes every progress tooltip during this pass.
    				startTag = "ES File Sync - Synchronization Started at " + new TimestampValue(new java.sql.Timestamp(System.currentTimeMillis()));
    				updateSystemTrayToolTip(startTag);
    				
    				boolean skipPush = false;
    				FileSystemStorageSyncSourceItem[] items = this.getSyncItems();
    				// hm is handed unchanged to every handler.
    				HashMap hm = new HashMap();
            		if(items != null && items.length > 0)
            		{
            			try
            			{
                            // The per-item edits below, passwords and rewritten remote folders,
                            // are made on the array returned by SerialUtility.copy rather than on
                            // the one from getSyncItems.
                            items = (FileSystemStorageSyncSourceItem[]) SerialUtility.copy(items);
            				String pwd = null;
            				for(int x=0;x<items.length;x++)
            				{
            					// Prompting goes on item by item until one item yields a password.
            					// From then on, that password is set on every later item with
            					// encryption enabled.
            					if(pwd==null)
            					{
            						pwd = promptForEncryptionPassword(items[x]);
            					}
            					if(pwd!=null)
            					{
            						if(items[x].getEncryptionEnabled())
            						{
            							items[x].setEncryptionPassword(pwd);
            						}
            					}
            				} 					
            			}
            			catch(IOException ioe)
            			{
            				throw new com.brivolor.exception.DataResourceException(ioe.getMessage() , ioe);
            			}
                        
						for(int j=0;j<items.length;j++)		
						{
							pauseCheck();
							skipPush = false;
							String id = items[j].getFilePath();
							String mode = items[j].getMode();
							// A null or empty mode skips the item. An unrecognised mode sets no
							// flag, so none of the steps below act on it.
							if(mode == null || mode.equalsIgnoreCase(""))
							{
								continue;
							}
							boolean pull = false;
							boolean push = false;
							boolean synchronize = false;
							if(mode.equalsIgnoreCase("pull"))
							{
								pull = true;
							}
							else if(mode.equalsIgnoreCase("push"))
							{
								push = true;
							}
							else if(mode.equalsIgnoreCase("push and pull") || mode.equalsIgnoreCase("pull and push"))
							{
								push = true;
								pull = true;
							}
							else if(mode.equalsIgnoreCase("synchronize"))
							{
								synchronize = true;								
							}
							File f = new File(id);
							// A missing local path rules out a plain push, but pull and
							// synchronize continue, since they may create or reconcile local
							// content.
							if(!f.exists())
							{
								skipPush = true;
							}
							
							if(skipPush && !pull && !synchronize)
							{
								continue;
							}
							String pe = items[j].getRemoteStorageEngineName();
							// A non-empty engine name selects the remote storage branch; otherwise
							// the else branch handles a local folder.
							if(pe != null && pe.length() > 0)
							{
								String fullpath = null;
								try
								{
									fullpath = f.getCanonicalPath();
								}
								catch(IOException ioe)
								{
									throw new com.brivolor.exception.DataResourceException(ioe.getMessage(), ioe);
								}
								pauseCheck();
								
								// The remote engine is looked up by name. If none is registered,
								// one is constructed under a temporary auto license, which is
								// removed in finally even when construction fails. A registered
								// engine of another type fails the cast.
								Engine en = EngineRegistry.getEngine(pe);
								RemoteStorageEngine re = null;
								if(en == null)
								{
									try
									{
                                        LicenseEngine.addAutoLicense(pe);
                                        try
                                        {
                                            en = new RemoteStorageEngine(pe);
                                            re = (RemoteStorageEngine) en;
                                        }
                                        finally
                                        {
                                           LicenseEngine.removeAutoLicense(pe);
                                        }
										
									}
									catch(com.brivolor.exception.InitializeException ie)
									{
										throw new com.brivolor.exception.DataResourceException(ie.getMessage(), ie);
									}
								}
								else
								{
									re = (RemoteStorageEngine) en;
								}
								
								if(push)
								{
									// For a single file, the continue ends this item after its
									// push, so the pull step below is reached only for
									// directories.
									if(f.isFile())
									{
										processed = this.checkForFilePush(hm, re, items[j], fullpath, f, startTag, counter);
										continue;
									}
									else
									{
										// The item's remote folder is passed as the parent under
										// which the local directory's remote folder is found or
										// created.
										processed = this.checkDirectoryForFilePush(hm, re, items[j], items[j].getRemoteFolder(), fullpath, f, startTag, counter);
									}
								}
								
								if(pull)
								{
									if(f.isFile())
									{
										processed = this.checkForFilePull(hm, re, items[j], fullpath, f, startTag, counter);
										continue;
									}
									else
									{
										// count 0 marks the top level of the pull recursion.
										processed = this.checkDirectoryForFilePull(hm, re, items[j], items[j].getRemoteFolder(), fullpath, f, 0, startTag, counter);
									}
								}
								// Mirroring requires the local path to exist. The using-local
								// setting makes local the master, which pushes; otherwise the
								// remote side is master, which pulls.
								if(synchronize && f.exists())
								{
									if(f.isFile())
									{
										if(!items[j].getSynchronizeUsingLocal())
										{
											processed = this.checkForFileSynchronizePull(hm, re, items[j], fullpath, f, startTag, counter);
										}
										else
										{
											processed = this.checkForFileSynchronizePush(hm, re, items[j], fullpath, f, startTag, counter);
										}
									}
									else
									{
										if(!items[j].getSynchronizeUsingLocal())
										{
											processed = this.checkDirectoryForFileSynchronizePull(hm, re, items[j], items[j].getRemoteFolder(), fullpath, f, 0, startTag, counter);
										}
										else
										{
											processed = this.checkDirectoryForFileSynchronizePush(hm, re, items[j], items[j].getRemoteFolder(), fullpath, f, startTag, counter);
										}
									}
								}
							}
							else
							{
								// No remote engine: re stays null, so each handler takes its
								// local-directory branch and reads the item's remote folder as a
								// filesystem path.
								String fullpath = null;
								try
								{
									fullpath = f.getCanonicalPath();
								}
								catch(IOException ioe)
								{
									throw new com.brivolor.exception.DataResourceException(ioe.getMessage(), ioe);
								}
								pauseCheck();
                                
                                RemoteStorageEngine re = null;
                                
                                if(push)
                                {
                                    if(f.isFile())
                                    {
                                        // For a single file the continue again ends the item after
                                        // the push.
                                        processed = this.checkForFilePush(hm, re, items[j], fullpath, f, startTag, counter);
                                        continue;
                                    }
                                    else
                                    {
                                        processed = this.checkDirectoryForFilePush(hm, re, items[j], null, fullpath, f, startTag, counter);
                                    }
                                }
                                
                                // A local pull runs as a push in reverse. The item's remote folder
                                // is set to the local path so that it becomes the destination, and
                                // the configured folder ns is passed as the source. The push flags
                                // are saved before the call and written back after it.
                                if(pull)
                                {
                                	if(re==null)
                                	{
                                		boolean pu = items[j].getPushUpdates();
                                		boolean pn = items[j].getPushNew();
                                		items[j].setPushUpdates(pu);
                                		items[j].setPushNew(pn);
                                		File ns = new File(items[j].getRemoteFolder());
                                		try
                                		{
                                			items[j].setRemoteFolder(f.getCanonicalPath());
                                		}
                                		catch(IOException ioe)
                                		{
                                			throw new com.brivolor.exception.DataResourceException(ioe.getMessage(), ioe);
                                		}
                                		if(f.isFile())
                                		{
                                			processed = this.checkForFilePush(hm, re, items[j], items[j].getRemoteFolder(), ns, startTag, counter);
                                			items[j].setPushUpdates(pu);
                                    		items[j].setPushNew(pn);
                                    		continue;
                                		}
                                		else
                                		{
                                			processed = this.checkDirectoryForFilePush(hm, re, items[j], null, items[j].getRemoteFolder(), ns, startTag, counter);
                                			items[j].setPushUpdates(pu);
                                    		items[j].setPushNew(pn);
                                		}
                                	}
                                	else
                                	{
                                        if(f.isFile())
                                		{
                                			processed = this.checkForFilePull(hm, re, items[j], fullpath, f, startTag, counter);
                                			continue;
                                		}
                                		else
                                		{
                                			processed = this.checkDirectoryForFilePull(hm, re, items[j], items[j].getRemoteFolder(), fullpath, f, 0, startTag, counter);
                                		}
                                	}                                    	
                                }
                                
                                try
                                {
                                    // Mirroring against a local folder always goes through
                                    // checkForFileSynchronizePull, whose local branch handles both
                                    // files and directories. With the using-local setting the
                                    // roles swap: the remote folder becomes the local path, and
                                    // the configured folder nf is the side brought into line.
                                    if(synchronize && f.exists())
                                    {
                                        if(f.isFile())
                                        {
                                            if(!items[j].getSynchronizeUsingLocal())
                                            {
                                                processed = this.checkForFileSynchronizePull(hm, re, items[j], fullpath, f, startTag, counter);
                                            }
                                            else
                                            {
                                            	File nf = new File(items[j].getRemoteFolder());
                                            	items[j].setRemoteFolder(f.getCanonicalPath());
                                                processed = this.checkForFileSynchronizePull(hm, re, items[j], nf.getCanonicalPath(),nf, startTag, counter);
                                            }
                                        }
                                        else
                                        {
                                            if(!items[j].getSynchronizeUsingLocal())
                                            {
                                                processed = this.checkForFileSynchronizePull(hm, re, items[j], fullpath, f, startTag, counter);
                                            }
                                            else
                                            {
                                            	File nf = new File(items[j].getRemoteFolder());
                                            	items[j].setRemoteFolder(f.getCanonicalPath());
                                                processed = this.checkForFileSynchronizePull(hm, re, items[j], nf.getCanonicalPath(),nf, startTag, counter);
                                            }
                                        }
                                    }
                                }
                                catch(IOException ioe)
                                {
                                    throw new com.brivolor.exception.DataResourceException(ioe.getMessage(), ioe);
                                }
							}
						}
					}
				}
                finally
                {
    				// Runs on success and failure alike, so the tooltip always shows the last
    				// pass's time and duration.
    				long stop = System.currentTimeMillis();
    				updateSystemTrayToolTip("ES File Sync - Last synchronization was at " + new TimestampValue(new java.sql.Timestamp(stop)) + " and took " + String.valueOf(((double)(stop - start))/(double)(1000)) + " seconds to complete.");
                }
			}
			catch(ThreadDeath tdd)
			{
				// ThreadDeath clears the flag, is reported, and is rethrown so that the thread can
				// stop.
				running = false;
				updateSystemTray("ES File Sync Error", tdd.getMessage());
				throw tdd;
			}
			catch(Throwable t)
			{
				// Other failures end the pass with the flag cleared and the error logged and
				// shown, not thrown. processed keeps whatever the last completed handler set.
				running = false;
				updateSystemTray("ES File Sync Error", t.getMessage());
				Engine.log(t);
			}
		}
		// Also reached on normal completion, after the lock is released.
		running = false;
		
        return processed;
	}

	/**
	 * Push handling for one path. With no remote engine, the item's remote folder is a local
	 * destination: missing targets are created or copied when push-new is on, existing files are
	 * compared with pushIfLocalNewer, and a local directory is walked child by child against the
	 * same destination. With a remote engine, the most recent remote child of the same name is
	 * updated by date or size, or a new remote file is created when there is none.
	 */
	private boolean checkForFilePush(HashMap hm, RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, String fullpath, File f, String startTag, IntValue counter)throws DataResourceException
	{
		pauseCheck();
		boolean found = false;
		
		if(re == null)
		{
			boolean skip=false;
			String rf = item.getRemoteFolder();
			File dest = new File(rf);
			try
			{
				// A missing destination for a directory is created only when push-new is on; the
				// flow then continues to compare contents.
				if(!dest.exists() && f.isDirectory())
				{
					if(item.getPushNew())
					{
						FileUtility.createDirectory(dest);
					}
				}
				else if(!dest.exists() && f.isFile())
				{
					// A missing destination for a file is taken to be the target file itself: f is
					// copied to that path and given f's time.
					if(item.getPushNew())
					{
						FileUtility.copy(f, dest);		
                        
						counter.setValue(counter.getValue()+1);
		                updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
						
						dest.setLastModified(f.lastModified());
					}
                    return true;
				}
			}
			catch(IOException ioe)
			{
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
            
			pauseCheck();
			
			// An existing destination file accepts only a file source; a directory source aimed at
			// it raises the exception below.
			if(dest.exists() && dest.isFile())
			{
				if(f.isFile())
				{
					if(item.getPushUpdates())
					{
						skip = false;
						if(item.getConfirmFileSystemCapture())
						{
							// promptForSave returns true when the user declines, so skip ends the
							// push.
							skip = promptForSave(fullpath);
						}
						if(skip)
						{
							return false;
						}
						boolean localAlwaysPushed = item.getPushLocalAlways();
						if(localAlwaysPushed || item.getPushByDate())
						{
							return this.pushIfLocalNewer(f,
                                dest,
                                localAlwaysPushed,
                                item.getUseSubDirectories(),
								startTag,
                                counter);
						}
					}
					return false;
				}
				throw new DataResourceException("A source directory cannot point to a single file for a destination.  The destination must be a directory.");
			}
			
			// A destination still missing at this point is created before its contents are listed.
			if(!dest.exists())
			{
                try
                {
				    FileUtility.createDirectory(dest);
                }
                catch(ThreadDeath tdd)
                {
                    throw tdd;
                }
                catch(Throwable t)
                {
                    throw new DataResourceException(t.getMessage(),t);
                }
				dest.mkdirs();
			}
			
			// The destination's listing is taken once and used for the name match below.
			File[] children = dest.listFiles();
			
			pauseCheck();
			
			skip = false;
			if(!f.isFile())
			{
					// Each child of a local directory is checked with the same item, so every
					// child is compared against the same destination folder.
					File[] schildren = f.listFiles();
					if(schildren != null)
					{
						for(int y=0;y<schildren.length;y++)
						{
							if(schildren[y] != null)
							{
								try
								{
									fullpath = schildren[y].getCanonicalPath();
								}
								catch(IOException ioe)
								{
									throw new DataResourceException(ioe.getMessage(), ioe);
								}
								this.checkForFilePush(hm, re, item, fullpath, schildren[y], startTag, counter);
							}
						}
					}
				return true;
			}
			
			if(children != null)
			{
				for(int y=0;y<children.length;y++)
				{
					if(children[y] != null)
					{
						String nm = children[y].getName();
						// Names match without regard to case, so A.TXT in the destination counts
						// as a match for a.txt.
						if(nm.equalsIgnoreCase(f.getName()))
						{
							found = true;
                            break;
						}
					}
				}
			}
			skip = false;
			if(!found)
			{
				if(item.getConfirmFileSystemCapture())
				{
					skip = promptForSave(fullpath);
				}
				
				if(skip)
				{
					return false;
				}
				
				pauseCheck();
                
				try
				{
					// Without push-new, an unmatched entry is not pushed.
					if(!item.getPushNew())
					{
						return false;
					}
					if(f.isFile())
					{
						File out = new File(dest.getCanonicalPath() + File.separator + f.getName());
						FileUtility.copy(f, out);                        
                        
						counter.setValue(counter.getValue()+1);
		                updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
						
						out.setLastModified(f.lastModified());
					}
					else if(f.isDirectory())
					{
						// A directory copy adds the count returned by copyDirectoryReturnCount to
						// the pass counter instead of one.
						int count = FileUtility.copyDirectoryReturnCount(f, dest.getCanonicalPath(), item.getUseSubDirectories(), true);
						
						counter.setValue(counter.getValue()+count);
		                updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
						
					}
					else
					{
						return false;
					}
				}
				catch(IOException ioe)
				{
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
                return true;
			}
			else
			{
				boolean localAlwaysPushed = false;
				skip = false;
				if(item.getConfirmFileSystemCapture())
				{
					skip = promptForSave(fullpath);
				}
				
				if(skip)
				{
					return false;
				}
				
				localAlwaysPushed = item.getPushLocalAlways();
				// An existing match is updated only when push-updates is on and either the always
				// flag or by-date mode is set.
				if((localAlwaysPushed || item.getPushByDate()) && item.getPushUpdates())
				{
					return this.pushIfLocalNewer(f,
                        dest,
                        localAlwaysPushed,
                        item.getUseSubDirectories(),
						startTag,
                        counter);
				}
			}
		}
		else
		{
			// Remote path: the item's remote folder must exist, or the push fails.
			HierarchyFolder fold = re.getRemoteFolder(item.getRemoteFolder());
			if(fold == null)
			{
				throw new DataResourceException("There is no remote folder '" + item.getRemoteFolder() + "'");
			}
			pauseCheck();
			
			// When several remote children share the name, the most recent one is the one
			// compared.
			HierarchyObject foundFile = re.getRemoteMostRecentFolderChildByName(fold.getId().toString(), f.getName());
			if(foundFile != null)
			{
				found = true;
			}
			
			boolean skip = false;
			if(!found)
			{
				if(item.getConfirmFileSystemCapture())
				{
					skip = promptForSave(fullpath);
				}
				
				if(skip)
				{
					return false;
				}
				skip = false;
				String folderType = item.getFolderType();
				// The folder type must exist remotely, even though the upload below goes into the
				// item's own folder.
				HierarchyFolderType hft = re.getRemoteFolderType(folderType);
				if(hft == null)
				{
					throw new DataResourceException("There is no folder type '" + folderType + "'");
				}
				// A file with no remote match is uploaded into the item's remote folder. It fails
				// when there are no roots.
				HierarchyFolder[] roots = re.getRemoteRootFolders();
				if(roots != null && roots.length > 0)
				{
					String rootId = null;
					rootId = roots[0].getId().toString();

					pauseCheck();
                    
					String folderId = fold.getId().toString();
					fold = re.getRemoteFolder(folderId);

					// The new file goes into the item's remote folder by id and counts as one
					// processed file.
					pushLocalFile(re, f, folderId);
                    
					counter.setValue(counter.getValue()+1);
		            updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
                    return true;
				}
				else
				{
					throw new DataResourceException("No root folders could be found.");
				}
			}
			else
			{
				boolean localAlwaysPushed = false;
				skip = false;
				if(item.getConfirmFileSystemCapture())
				{
					skip = promptForSave(fullpath);
				}
				
				if(skip)
				{
					return false;
				}
				
				localAlwaysPushed = item.getPushLocalAlways();
				if(localAlwaysPushed || item.getPushByDate())
				{
					// pushIfLocalNewer decides between the date and size tests, and its result is
					// returned.
					return this.pushIfLocalNewer(re, f, foundFile.getId().toString(),  localAlwaysPushed, startTag, counter);
				}
			}
		}
        return false;
	}
	
	/**
	 * Mirrors one local file to the remote folder, with local as master. A missing remote file is
	 * uploaded into a new folder created under the first root, named by the item's remote folder
	 * and given the item's folder type. An existing one is updated by date or by any difference,
	 * with the size check always on. The method returns false after any update.
	 */
	private boolean checkForFileSynchronizePush(HashMap hm, RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, String fullpath, File f, String startTag, IntValue counter)throws DataResourceException
	{
		pauseCheck();
		boolean found = false;
		
		HierarchyFolder fold = re.getRemoteFolder(item.getRemoteFolder());
		if(fold != null)
		{	
			HierarchyObject foundFile = re.getRemoteMostRecentFolderChildByName(fold.getId().toString(), f.getName());
			if(foundFile != null)
			{
				found = true;
			}
			
			pauseCheck();
			
			boolean skip = false;
			if(!found)
			{
				//doesnt exist, push it
				if(item.getConfirmFileSystemCapture())
				{
					skip = promptForSave(fullpath);
				}
				
				if(skip)
				{
					return false;
				}
				skip = false;
				String folderType = item.getFolderType();
				HierarchyFolderType hft = re.getRemoteFolderType(folderType);
				if(hft == null)
				{
					throw new DataResourceException("There is no folder type '" + folderType + "'");
				}
				HierarchyFolder[] roots = re.getRemoteRootFolders();
				if(roots != null && roots.length > 0)
				{
					String rootId = null;
					rootId = roots[0].getId().toString();
					// saveNewFolder takes the name first, then the parent id, then the folder type
					// id.
					String folderId = re.saveNewFolder(item.getRemoteFolder(),
                        rootId,
                        hft.getId().toString());
					pauseCheck();
					fold = re.getRemoteFolder(folderId);
					pushLocalFile(re, f, folderId);
                    
					counter.setValue(counter.getValue()+1);
		            updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				}
				else
				{
					throw new DataResourceException("No root folders could be found.");
				}
			}
			else
			{
				// Mirror mode passes true for the always flag, so equal times with different sizes
				// still upload.
				if(item.getSynchronizeUpdatesByDate())
				{
					this.pushIfLocalNewer(re,
                        f,
                        foundFile.getId().toString(),
                        true,
						startTag,
                        counter);
				}
				else
				{
					this.pushIfLocalDifferent(re, f, foundFile.getId().toString(), true, startTag, counter);
				}	
			}
			return false;
		}
		else
		{
			throw new DataResourceException("There is no remote folder '" + item.getRemoteFolder() + "'");
		}
	}
	
	/**
	 * Pulls one local file from the remote folder when a remote child of the same name exists and
	 * either the always flag or by-date mode is set. A missing remote file leaves the local one
	 * alone.
	 */
	private boolean checkForFilePull(HashMap hm, RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, String fullpath, File f, String startTag, IntValue counter)throws DataResourceException
	{
        pauseCheck();
		boolean found = false;
		
		HierarchyFolder fold = re.getRemoteFolder(item.getRemoteFolder()); 
		if(fold != null)
		{
			
			HierarchyObject foundFile = re.getRemoteMostRecentFolderChildByName(fold.getId().toString(), f.getName());
			if(foundFile != null)
			{
				found = true;
			}
			
			pauseCheck();
			
			if(!found)
			{
				return false;
			}
			else
			{
				boolean remoteAlwaysPulled = false;
				remoteAlwaysPulled = item.getPullRemoteAlways();
				if(remoteAlwaysPulled || item.getPullByDate())
				{
					this.pullIfRemoteNewer(re, f, foundFile.getId().toString(), remoteAlwaysPulled, startTag, counter);
				}
			}
			return false;
		}
		else
		{
			throw new DataResourceException("There is no remote folder '" + item.getRemoteFolder() + "'");
		}
	}
	
	/**
	 * Makes a local path match its counterpart. With no remote engine, the item's remote folder is
	 * a local path acting as master: a missing master deletes the local path, a pair of files is
	 * compared by date or by any difference, and a pair of directories is walked both ways by
	 * recursive calls. With a remote engine, the remote child of the same name decides: if absent
	 * the local file is deleted, and if present it is pulled by date or by difference.
	 */
	private boolean checkForFileSynchronizePull(HashMap hm, RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, String fullpath, File f, String startTag, IntValue counter)throws DataResourceException
	{
		pauseCheck();
		boolean found = false;
		
        if(re == null)
        {
            String rf = item.getRemoteFolder();
			File dest = new File(rf);
			// Master missing and local is a directory: the local tree is deleted, recursively when
			// subdirectories are used, without counting. A failed delete is logged and returns
			// false.
			if(!dest.exists() && f.isDirectory())
			{
				try
				{
					FileUtility.delete(f, item.getUseSubDirectories(), false);
				}
                catch(ThreadDeath tdd)
                {
                    throw tdd;
                }
				catch(Throwable fnf)
				{
					try{Engine.log("Could not delete '" + f.getCanonicalPath() + "': " + fnf.getMessage());}catch(IOException ioe){}
					return false;
				}
                return true;
			}
			else if(!dest.exists() && f.isFile())
			{
				// Master missing and local is a file: the file is deleted and counted; a failed
				// delete is only logged.
				try
				{
					FileUtility.delete(f, false, false);
                    
					counter.setValue(counter.getValue()+1);
		            updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				}
                catch(ThreadDeath tdd)
                {
                    throw tdd;
                }
				catch(Throwable fnf)
				{
					try{Engine.log("Count not delete '" + f.getCanonicalPath() + "': " + fnf.getMessage());}catch(IOException ioe){}
				}
                return true;
			}
            try
            {
    			if(f.isFile() && dest.isFile())
    			{
    				// Mirror mode passes true, so with date mode the size test also applies.
    				if(item.getSynchronizeUpdatesByDate())
    				{
    					this.pullIfRemoteNewer(f, dest, true, startTag, counter);
                        return true;
    				}
    				else
    				{
    					this.pullIfRemoteDifferent(f, dest, true, startTag, counter);
                        return true;
    				}
    			}
    			else if(f.isFile() && dest.isDirectory())
    			{
    				// The local file is deleted, the master path is copied to it, and dest is then
    				// given f's new time.
    				FileUtility.delete(f, false, false);
    				FileUtility.copy(dest, f);
                    
					counter.setValue(counter.getValue()+1);
		            updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
    				
                    dest.setLastModified(f.lastModified());
                    return true;
    			}
    			else if(dest.isFile())
    			{
    				if(f.exists() && f.isDirectory())
    				{
    		           FileUtility.delete(f, false, false);
    					int count = FileUtility.copyDirectoryReturnCount(dest, f.getCanonicalPath(), item.getUseSubDirectories(), true);
    					
                        counter.setValue(counter.getValue()+count);
                        updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
		                
                        return true;
    				}
                    else if(!f.exists() && f.isDirectory())
    				{
    					int count = FileUtility.copyDirectoryReturnCount(dest, f.getCanonicalPath(), item.getUseSubDirectories(), true);

                        counter.setValue(counter.getValue()+count);
                        updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");

		                return true;
    				}
    				else if(!f.exists())
    				{
    					FileUtility.copy(dest, f);
                        
						counter.setValue(counter.getValue()+1);
		                updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");

                        f.setLastModified(dest.lastModified());
    				}
                    return true;
    			}
    			
                // Both sides are directories, or the local side is missing: the local directory is
                // created, then local entries and master entries are reconciled in two passes.
                File[] destch = dest.listFiles();
                if(!f.exists())
                {
                    FileUtility.createDirectory(f);
                    f.mkdirs();
                }
                
                File[] fz = f.listFiles();
                if(fz != null)
                {
                    // First pass, local side: each local child is paired with the master entry of
                    // the same name. A missing master entry leads the recursive call into the
                    // deletion branch above. An existing file, or a directory when subdirectories
                    // are on, is reconciled; directories are skipped when subdirectories are off.
                    for(int x=0;x<fz.length;x++)
                    {
                        File nf = new File(dest.getCanonicalPath() + File.separator + fz[x].getName());
                        if(!nf.exists())
                        {
                        	// The item's remote folder is rewritten before every recursive call to
                        	// name the counterpart, so the shared item's value changes during the
                        	// walk and cannot be relied on after it.
                        	item.setRemoteFolder(nf.getCanonicalPath());
                            this.checkForFileSynchronizePull(hm, re, item, fz[x].getCanonicalPath(), fz[x], startTag, counter);
                        }
                        else if((nf.isDirectory() && item.getUseSubDirectories()) || nf.isFile())
                        {
                        	item.setRemoteFolder(nf.getCanonicalPath());
                            this.checkForFileSynchronizePull(hm, re, item, fz[x].getCanonicalPath(), fz[x], startTag, counter);
                        }
                    }
                }

                // Second pass, master side: each master file, and each master directory when
                // subdirectories are on, is reconciled against the local path f/name, which copies
                // entries that are missing locally.
                if(destch != null)
                {
                    for(int x=0;x<destch.length;x++)
                    {
						
                        if(destch[x].isFile())
                        {
                            File nf = new File(f.getCanonicalPath() + File.separator + destch[x].getName());
                            item.setRemoteFolder(destch[x].getCanonicalPath());
                            this.checkForFileSynchronizePull(hm, re, item, nf.getCanonicalPath(), nf, startTag, counter);
						}
                        else if((destch[x].isDirectory() && item.getUseSubDirectories()))
                        {
                            File nf = new File(f.getCanonicalPath() + File.separator + destch[x].getName());
                            item.setRemoteFolder(destch[x].getCanonicalPath());
                            this.checkForFileSynchronizePull(hm, re, item, nf.getCanonicalPath(), nf, startTag, counter);
						}
                    }
                }
                return true;
            }
            catch(IOException ioe)
            {
                throw new com.brivolor.exception.DataResourceException(ioe.getMessage(),ioe);
            }
        }
		// Remote branch: the item's remote folder is looked up first.
		HierarchyFolder fold = re.getRemoteFolder(item.getRemoteFolder());
		if(fold != null)
		{
			HierarchyObject foundFile = re.getRemoteMostRecentFolderChildByName(fold.getId().toString(), f.getName());
			if(foundFile != null)
			{
				found = true;
			}
			
			pauseCheck();
			
			// No remote file of that name means the local copy is deleted; failures are logged.
			if(!found)
			{
				try
				{
					FileUtility.delete(f, false, false);
				}
                catch(ThreadDeath tdd)
                {
                    throw tdd;
                }
				catch(Throwable fnf)
				{
					try{Engine.log("Could not delete '" + f.getCanonicalPath() + "': " + fnf.getMessage());}catch(IOException ioe){}
				}
			}
			else
			{
				if(item.getSynchronizeUpdatesByDate())
				{
					// Mirror mode passes true for the always flag, so equal times with different
					// sizes still pull.
					this.pullIfRemoteNewer(re,
                        f,
                        foundFile.getId().toString(),
                        true,
						startTag,
                        counter);
				}
				else
				{
					this.pullIfRemoteDifferent(re,
                        f,
                        foundFile.getId().toString(),
                        true,
						startTag,
                        counter);
				}				
			}
		}
		else
		{
            // When the remote folder itself is missing, the counter is bumped and f's parent
            // directory is deleted, with every error except ThreadDeath ignored.
            try
            {
                counter.setValue(counter.getValue()+1);
	            updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				FileUtility.delete(f.getParentFile(), false, false);
            }
            catch(ThreadDeath tdd)
            {
                throw tdd;
            }
            catch(Throwable fnf){}
		}
        return false;
	}
	
	/**
	 * Pushes a local directory into the remote tree below parentId. Its files are listed, and its
	 * subdirectories when enabled; with neither there is nothing to do. Without a remote engine,
	 * the work goes to checkForFilePush. Otherwise the remote folder named like the directory is
	 * found or created, each file is uploaded when new or compared when present, and each
	 * subdirectory recurses with that folder as its parent.
	 */
	private boolean checkDirectoryForFilePush(HashMap hm, RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, String parentId, String fullpath, File directory, String startTag, IntValue counter)throws DataResourceException
	{
		pauseCheck();
        boolean processed = false;
		File[] fs;
		try
		{
			fs = FileUtility.getFiles(directory);
		}
		catch(IOException ioe)
		{
			throw new DataResourceException(ioe.getMessage(),ioe);
		}
		
		File[] subs = null;
		if(item.getUseSubDirectories())
		{
			try
			{
				subs = FileUtility.getDirectories(directory, false);
			}
			catch(IOException ioe)
			{
				throw new DataResourceException(ioe.getMessage(),ioe);
			}
		}
		
		boolean found = false;
		
		// Returns false before any remote call when the directory has no files and no
		// subdirectories to visit.
		if((fs == null || fs.length <= 0) && (subs == null || subs.length<=0))
		{
			return false;
		}
		pauseCheck();
        
        if(re == null)
        {
        	return this.checkForFilePush(hm, re, item, fullpath, directory, startTag, counter);
        }
		
        HierarchyFolder fold = re.getRemoteFolder(parentId);
		if(fold != null)
		{
			// Only a folder counts as a match; a remote file with the directory's name leads to a
			// new folder being created.
			HierarchyObject subFolder = re.getRemoteMostRecentFolderChildByName(fold.getId().toString(), directory.getName());
			if(subFolder != null && (subFolder instanceof HierarchyFolder))
			{
				fold = (HierarchyFolder) subFolder;
				found = true;
			}
			
			HierarchyObject[] children = null;
			pauseCheck();
			boolean skip = false;
			// A folder created here has no children to match, so every file below counts as new.
			if(!found)
			{
				String folderType = item.getFolderType();
				HierarchyFolderType hft = re.getRemoteFolderType(folderType);
				if(hft == null)
				{
					throw new DataResourceException("There is no folder type '" + folderType + "'");
				}
				String dirName = directory.getName();

				String folderId = re.saveNewFolder(dirName, fold.getId().toString(), hft.getId().toString());
				pauseCheck();
				fold = re.getRemoteFolder(folderId);
                HierarchyObject[]flds = {fold};
				pauseCheck();
			}
			else
			{
				children = re.getRemoteFolderChildren(fold.getId().toString());
			}

			for(int w=0;w<fs.length;w++)
			{
				pauseCheck();
				skip = false;
                found = false;
				File f = fs[w];
				try
				{
					fullpath = f.getCanonicalPath();
				}
				catch(IOException ioe)
				{
					throw new DataResourceException(ioe.getMessage(),ioe);
				}
				
				// cnt counts remote files whose names match without regard to case. More than one
				// match, such as a.txt and A.TXT, makes the match ambiguous, and the push fails.
				int cnt = 0;
				HierarchyObject foundFile = null;
				if(children != null)
				{
					for(int y=0;y<children.length;y++)
					{
						if(children[y] != null)
						{
							String nm = children[y].getName();
							if(nm.equalsIgnoreCase(f.getName()))
							{
                                if(children[y] instanceof HierarchyFile)
                                {
                                    found = true;
                                    foundFile = children[y];
                                    cnt++;
                                }
							}
						}
					}
				}
				if(cnt > 1)
				{
					throw new DataResourceException("Push failed: There is more than one child named '" + foundFile.getName() + "' in '" + fold.getId() + "'");
				}
				if(!found)
				{
					String ext = FileUtility.getSuffix(f);
					boolean ok = true;
					if(ext != null)
					{
						// Files with the estmp, esold or writing suffixes are not uploaded as new
						// files.
						if(ext.equalsIgnoreCase("estmp") || ext.equalsIgnoreCase("esold") || ext.equalsIgnoreCase("writing"))
						{
							ok = false;
						}
					}
					if(ok)
					{
						String folderId = fold.getId().toString();
	
						skip = false;
						if(item.getConfirmFileSystemCapture())
						{
							skip = promptForSave(fullpath);
						}
						if(skip)
						{
							// A declined confirmation skips only this file.
							continue;
						}
						this.pushLocalFile(re, f, folderId);
                        
						counter.setValue(counter.getValue()+1);
		                updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
                  		
						processed = true;
					}
					else
					{
						continue;
					}
				}
				else
				{
					boolean localAlwaysPushed = false;
					skip = false;
					if(item.getConfirmFileSystemCapture())
					{
						skip = promptForSave(fullpath);
					}
					if(skip)
					{
						continue;
					}
					localAlwaysPushed = item.getPushLocalAlways();
					if(localAlwaysPushed || item.getPushByDate())
					{
						// processed takes the result of each file in turn, so it reflects the last
						// one handled.
						processed = this.pushIfLocalNewer(re, f, foundFile.getId().toString(),  localAlwaysPushed, startTag, counter);
					}
				}
			}

			if(item.getUseSubDirectories())
			{
				if(subs != null && subs.length > 0)
				{
					for(int z=0;z<subs.length;z++)
					{
						String nfp = null;
						try
						{
							nfp = subs[z].getCanonicalPath();
						}
						catch(IOException ioe)
						{
							throw new DataResourceException(ioe.getMessage(),ioe);
						}
                        // Matched and unmatched subdirectories make the same call; the recursion
                        // finds or creates the remote subfolder by name itself.
                        boolean foundsub = false;
                        if(children != null)
                        {
                            for(int i=0;i<children.length;i++)
                            {
                                if(children[i] instanceof HierarchyFolder)
                                {
                                    if(children[i].getName().equalsIgnoreCase(subs[z].getName()))
                                    {
                                        processed = this.checkDirectoryForFilePush(hm, re, item, fold.getId().toString(), nfp, subs[z], startTag, counter);
                                        foundsub = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if(!foundsub)
                        {
                            processed = this.checkDirectoryForFilePush(hm, re, item, fold.getId().toString(), nfp, subs[z], startTag, counter);
                        }
					}
				}
			}
			return processed;
		}
		else
		{
			throw new DataResourceException("There is no remote folder '" + item.getRemoteFolder() + "'");
		}
	}
	
	/**
	 * Mirrors a local directory to the remote tree, with local as master. Apart from the early
	 * deletion of an emptied folder, it lists files and subdirectories and finds or creates the
	 * matching remote folder. It then uploads new files, updates existing ones by date or by any
	 * difference, deletes remote entries with no local counterpart, and recurses into
	 * subdirectories.
	 */
	private boolean checkDirectoryForFileSynchronizePush(HashMap hm, RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, String parentId, String fullpath, File directory, String startTag, IntValue counter)throws DataResourceException
	{
		pauseCheck();
        
        boolean processed = false;
		
        File[] fs;
		try
		{
			fs = FileUtility.getFiles(directory);
		}
		catch(IOException ioe)
		{
			throw new DataResourceException(ioe.getMessage(),ioe);
		}
		
		// A local directory with no plain files and no subdirectories to visit deletes the whole
		// matching remote subfolder.
		if((fs == null || fs.length <= 0) && !hasSubDirectoriesToVisit(item, directory))
		{
			HierarchyFolder fold = re.getRemoteFolder(parentId);
            if(fold != null)
			{
				HierarchyObject subFolder = re.getRemoteMostRecentFolderChildByName(fold.getId().toString(), directory.getName());
                if(subFolder != null && (subFolder instanceof HierarchyFolder))
				{
					fold = (HierarchyFolder) subFolder;
					this.pauseCheck();
					
					re.deleteRemoteObject(fold.getId().toString());
                    
					counter.setValue(counter.getValue()+1);
		            updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
		                    
                    return true;
				}
			}
			return false;
		}
		pauseCheck();
		
		File[] subs = null;
		if(item.getUseSubDirectories())
		{
			try
			{
				subs = FileUtility.getDirectories(directory, false);
			}
			catch(IOException ioe)
			{
				throw new DataResourceException(ioe.getMessage(),ioe);
			}
		}
		
		boolean found = false;
        
		if((fs == null || fs.length <= 0) && (subs == null || subs.length<=0))
		{
			return false;
		}
		pauseCheck();		
        
		HierarchyFolder fold = re.getRemoteFolder(parentId);
		if(fold != null)
		{
            // The remote child named like the directory is looked up once and serves both the file
            // pass and the deletion pass.
            HierarchyObject child = re.getRemoteMostRecentFolderChildByName(fold.getId().toString(), directory.getName());
			
			HierarchyObject[] children = null;
			if(fs != null)
            {
				if(child != null)
				{
					found = true;
					fold = (HierarchyFolder) child;
				}
				pauseCheck();
				boolean skip = false;
				if(!found)
				{
					String folderType = item.getFolderType();
					HierarchyFolderType hft = re.getRemoteFolderType(folderType);
					if(hft == null)
					{
						throw new DataResourceException("There is no folder type '" + folderType + "'");
					}
					String dirName = directory.getName();
		
					String folderId = re.saveNewFolder(dirName, fold.getId().toString(), hft.getId().toString());
					pauseCheck();
					fold = re.getRemoteFolder(folderId);
		            HierarchyObject[]flds = {fold};
				}
				else
				{
					// Only an existing remote folder has a listing; a newly created folder leaves
					// children null, so the deletion pass below is skipped.
					children = re.getRemoteFolderChildren(fold.getId().toString());
				}
	
				for(int w=0;w<fs.length;w++)
				{
					pauseCheck();
					skip = false;
					found = false;
					File f = fs[w];
					try
					{
						fullpath = f.getCanonicalPath();
					}
					catch(IOException ioe)
					{
						throw new DataResourceException(ioe.getMessage(),ioe);
					}
					
					HierarchyObject foundFile = null;
					int cnt = 0;
					if(children != null)
					{
						for(int y=0;y<children.length;y++)
						{
							if(children[y] != null)
							{
								String nm = children[y].getName();
								if(nm.equalsIgnoreCase(f.getName()))
								{
	                                if(children[y] instanceof HierarchyFile)
	                                {
	                                    found = true;
	                                    foundFile = children[y];
	                                    cnt++;
										break;
	                                }
								}
							}
						}
					}
					if(cnt > 1)
					{
						throw new DataResourceException("Push failed: There is more than one child named '" + foundFile.getName() + "' in '" + fold.getId() + "'");
					}
					if(!found)
					{
						String ext = FileUtility.getSuffix(f);
						boolean ok = true;
						if(ext != null)
						{
							if(ext.equalsIgnoreCase("estmp") || ext.equalsIgnoreCase("esold") || ext.equalsIgnoreCase("writing"))
							{
								ok = false;
							}
						}
						if(ok)
						{
							String folderId = fold.getId().toString();
		
							pushLocalFile(re, f, folderId);
                            
							counter.setValue(counter.getValue()+1);
				            updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
		                    		
							processed = true;
						}
						else
						{
							continue;
						}
					}
					else
					{
						// Date mode uses pushIfLocalNewer and difference mode uses
						// pushIfLocalDifferent, both with the always flag on.
						if(item.getSynchronizeUpdatesByDate())
						{
							processed = this.pushIfLocalNewer(re,
                                f,
                                foundFile.getId().toString(),
                                true,
								startTag,
                                counter);
						}
						else
						{
							processed = this.pushIfLocalDifferent(re, f, foundFile.getId().toString(), true, startTag, counter);
						}	
					}
				}
				// Deletion pass over the remote folder's listing. A remote file with no local file
				// of the same name is deleted. A remote non-file entry is deleted when no local
				// subdirectory has its name, but only if subdirectories were listed. Example:
				// remote a.txt and b.txt against local a.txt deletes b.txt and counts one.
				if(children != null)
				{
					for(int y=0;y<children.length;y++)
					{
						if(children[y] != null)
						{
							String nm = children[y].getName();
							found = false;
                            if(children[y] instanceof HierarchyFile)
                            {
								for(int w=0;w<fs.length;w++)
								{
									File f = fs[w];
									if(nm.equalsIgnoreCase(f.getName()))
									{
										found = true;
										break;
									}
								}
                            
								if(!found)
								{
									re.deleteRemoteObject(children[y].getId().toString());
                            		
									counter.setValue(counter.getValue()+1);
		                            updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
		                    
									pauseCheck();
								}
                            }
                            else if(subs != null)
                            {
                            	for(int w=0;w<subs.length;w++)
								{
									File f = subs[w];
									if(nm.equalsIgnoreCase(f.getName()))
									{
										found = true;
										break;
									}
								}
                            
								if(!found)
								{
									re.deleteRemoteObject(children[y].getId().toString());
                            		
									counter.setValue(counter.getValue()+1);
		                            updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
		                    
									pauseCheck();
								}
                            }
						}
					}
				}
			}
		
			// Each subdirectory recurses with this folder as its parent; the recursion looks up or
			// creates the subfolder itself.
			if(item.getUseSubDirectories())
			{
				if(subs != null && subs.length > 0)
				{
					for(int z=0;z<subs.length;z++)
					{
						pauseCheck();
						String nfp = null;
						try
						{
							nfp = subs[z].getCanonicalPath();
						}
						catch(IOException ioe)
						{
							throw new DataResourceException(ioe.getMessage(),ioe);
						}
						boolean foundsub = false;
						if(children != null)
						{
							for(int i=0;i<children.length;i++)
							{
								if(children[i] instanceof HierarchyFolder)
								{
									if(children[i].getName().equalsIgnoreCase(subs[z].getName()))
									{
										processed = this.checkDirectoryForFileSynchronizePush(hm, re, item, fold.getId().toString(), nfp, subs[z], startTag, counter);
										foundsub = true;
										break;
									}
								}
							}
						}
						if(!foundsub)
						{
							processed = this.checkDirectoryForFileSynchronizePush(hm, re, item, fold.getId().toString(), nfp, subs[z], startTag, counter);
						}
					}
				}
			}
			return processed;
		}
		else
		{
			throw new DataResourceException("There is no remote folder '" + item.getRemoteFolder() + "'");
		}
	}
	
	/**
	 * Pulls remote files into a local directory without deleting anything. At the top level (count
	 * 0), each child of the remote folder is opened and its entries are matched against the
	 * directory's own files, so files inside each first-level remote folder land directly in
	 * directory. Deeper calls (count 1 or more) match the folder's children directly and return
	 * true after one pass.
	 */
	private boolean checkDirectoryForFilePull(HashMap hm, RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, String folder, String fullpath, File directory, int count, String startTag, IntValue counter)throws DataResourceException
	{
		boolean found = false;
		
		HierarchyFolder fold = re.getRemoteFolder(folder);
		if(fold != null)
		{
			HierarchyObject[] children = re.getRemoteFolderChildren(fold.getId().toString());
			File[] fs;
			try
			{
                // A missing local directory is created with mkdir, which makes one level only.
                if (!directory.exists()) {
                	directory.mkdir();
                }
				fs = FileUtility.getFiles(directory);
			}
			catch(IOException ioe)
			{
				throw new DataResourceException(ioe.getMessage(),ioe);
			}

			if(children != null)
			{
				for(int y=0;y<children.length;y++)
				{
					found = false;
					File f;
					File curdir = directory;
					HierarchyObject[] filechildren = null;
					// At the top level each child is listed with its own remote call; deeper
					// levels reuse the children already fetched.
					if(count <= 0)
					{
						filechildren = re.getRemoteFolderChildren(children[y].getId().toString());
                    }
                    else
                    {
                    	filechildren = children;
                    }
					if(filechildren != null)
					{
						for(int w=0;w<filechildren.length;w++)
						{
							String nm = filechildren[w].getName();
							found = false;
							
							File foundLocal = null;
							
                            if(filechildren[w] instanceof HierarchyFile)
                            {
								if(fs != null)
								{
									for(int z=0;z<fs.length;z++)
									{
										f = fs[z];
										try
										{
											fullpath = f.getCanonicalPath();
										}
										catch(IOException ioe)
										{
											throw new DataResourceException(ioe.getMessage(),ioe);
										}
										
										HierarchyObject foundFile = null;
										if(nm.equalsIgnoreCase(f.getName()))
										{
											found = true;
											foundFile = filechildren[w];
											foundLocal = f;
											break;
										}
									}
								}
								// A remote file with no local name match is downloaded to
								// directory/name through resolveChild, which rejects names that
								// would leave the directory.
								if(!found)
								{
									try
									{
										f = resolveChild(curdir, nm);
										this.pullRemoteFile(re, f, filechildren[w].getId().toString());
										
						                counter.setValue(counter.getValue()+1);
						                updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
		                    
									}
									catch(IOException ioe)
									{
										throw new DataResourceException(ioe.getMessage(),ioe);
									}
								}
								else
								{						
									// A matched file is refreshed only when the always flag or
									// by-date mode is set.
									boolean remoteAlwaysPulled = item.getPullRemoteAlways();
									if(remoteAlwaysPulled || item.getPullByDate())
									{
										this.pullIfRemoteNewer(re, foundLocal, filechildren[w].getId().toString(), remoteAlwaysPulled, startTag, counter);
									}
								}
                            }
                            else if((filechildren[w] instanceof HierarchyFolder) && item.getUseSubDirectories())
                            {
								// A remote subfolder recurses into the local subdirectory of the
								// same name, one level deeper.
								if(!found)
								{
									String subfullpath = null;
									File subcurdir = null;
									try
									{	
										subcurdir = resolveChild(curdir, filechildren[w].getName());
										subfullpath = subcurdir.getPath();
									}
									catch(IOException ioe)
									{
										throw new DataResourceException(ioe.getMessage(),ioe);
									}
									this.checkDirectoryForFilePull(hm, re, item, filechildren[w].getId().toString(), subfullpath, subcurdir, count + 1, startTag, counter);
								}
                            }
						}
					}
					// At count 0 the loop continues through every child, and the method ends with
					// false.
					if(count >= 1)
					{
						return true;
					}
				}
			}
            return false;
		}
		else
		{
			throw new DataResourceException("There is no remote folder '" + item.getRemoteFolder() + "'");
		}
	}
	
	/**
	 * Mirrors a remote folder into a local directory, with the remote side as master. It downloads
	 * missing files, refreshes matched ones by date or by any difference, and recurses into
	 * subfolders. It then deletes local files and subdirectories that the remote side lacks. The
	 * count parameter selects the same top-level and nested shapes as in
	 * checkDirectoryForFilePull.
	 */
	private boolean checkDirectoryForFileSynchronizePull(HashMap hm, RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, String folder, String fullpath, File directory, int count, String startTag, IntValue counter)throws DataResourceException
	{
		boolean found = false;
		
		HierarchyFolder fold = re.getRemoteFolder(folder);
		if(fold != null)
		{
			HierarchyObject[] children = re.getRemoteFolderChildren(fold.getId().toString());
			File[] fs;
			File[] subs;
			// At the top level, local entries are compared against the children of every child
			// folder together, so one child's pass keeps the entries of the others.
			HierarchyObject[] allchildren = children;
			if(count <= 0 && children != null)
			{
				allchildren = getChildrenOfChildren(re, children);
			}
			try
			{
                if (!directory.exists())
                {
                	directory.mkdir();
                }
				fs = FileUtility.getFiles(directory);
				// Subdirectories are listed whatever the item's subdirectory setting, because the
				// delete pass below needs them.
				subs = FileUtility.getDirectories(directory, false);
			}
			catch(IOException ioe)
			{
				throw new DataResourceException(ioe.getMessage(),ioe);
			}

			if(children != null)
			{
				for(int y=0;y<children.length;y++)
				{
					found = false;
					File f;
					File curdir = directory;
					HierarchyObject[] filechildren = null;
					if(count <= 0)
					{
						filechildren = re.getRemoteFolderChildren(children[y].getId().toString());
                    }
                    else
                    {
                    	filechildren = children;
                    }
					if(filechildren != null && filechildren.length > 0)
					{
						for(int w=0;w<filechildren.length;w++)
						{
							String nm = filechildren[w].getName();
							found = false;
							File foundLocal = null;
                            if(filechildren[w] instanceof HierarchyFile)
                            {
								if(fs != null)
								{
									for(int z=0;z<fs.length;z++)
									{
										f = fs[z];
										try
										{
											fullpath = f.getCanonicalPath();
										}
										catch(IOException ioe)
										{
											throw new DataResourceException(ioe.getMessage(),ioe);
										}
										
										HierarchyObject foundFile = null;
										if(nm.equalsIgnoreCase(f.getName()))
										{
											found = true;
											foundFile = filechildren[w];
											foundLocal = f;
											break;
										}
									}
								}
								if(!found)
								{
									try
									{
										// resolveChild keeps a downloaded name inside the current
										// directory, as in the plain pull.
										f = resolveChild(curdir, nm);
                                        
										this.pullRemoteFile(re, f, filechildren[w].getId().toString());
										
						                counter.setValue(counter.getValue()+1);
						                updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
		                    
									}
									catch(IOException ioe)
									{
										throw new DataResourceException(ioe.getMessage(),ioe);
									}
								}
								else
								{	
									// Date mode pulls only newer remote files; difference mode
									// pulls on any time or size mismatch. Both pass true for the
									// mirror flag.
									if(item.getSynchronizeUpdatesByDate())
									{
										this.pullIfRemoteNewer(re,
                                            foundLocal,
                                            filechildren[w].getId().toString(),
                                            true,
                                            startTag,
                                            counter);
									}
									else
									{
										this.pullIfRemoteDifferent(re, foundLocal, filechildren[w].getId().toString(), true, startTag, counter);
									}
								}
                            }
                            else if((filechildren[w] instanceof HierarchyFolder) && item.getUseSubDirectories())
                            {
								if(!found)
								{
									String subfullpath = null;
									File subcurdir = null;
									try
									{	
										subcurdir = resolveChild(curdir, filechildren[w].getName());
										subfullpath = subcurdir.getPath();
									}
									catch(IOException ioe)
									{
										throw new DataResourceException(ioe.getMessage(),ioe);
									}
									this.checkDirectoryForFileSynchronizePull(hm, re, item, filechildren[w].getId().toString(), subfullpath, subcurdir, count + 1, startTag, counter);
								}
                            }
						}
						// The delete pass compares against allchildren, which is the combined
						// listing at the top level and this folder's children below it.
						filechildren = allchildren;
						for(int w=0;w<fs.length;w++)
						{
							f = fs[w];
							// An entry already removed earlier in this pass is skipped.
							found = !f.exists();
							try
							{
								fullpath = f.getCanonicalPath();
							}
							catch(IOException ioe)
							{
								throw new DataResourceException(ioe.getMessage(),ioe);
							}
							HierarchyObject foundFile = null;
							for(int z=0;z<filechildren.length;z++)
							{
								String nm = filechildren[z].getName();
								try
								{
									fullpath = f.getCanonicalPath();
								}
								catch(IOException ioe)
								{
									throw new DataResourceException(ioe.getMessage(),ioe);
								}
								if(nm.equalsIgnoreCase(f.getName()))
								{
                                    if(filechildren[z] instanceof HierarchyFile)
                                    {
            							found = true;
            							foundFile = filechildren[z];
            							break;
                                    }
								}
							}
							// A local file with no remote file of the same name is deleted and
							// counted; a failed delete is logged, and the pass continues.
							if(!found)
							{
								try
								{
									FileUtility.delete(f, false, false);
                            
									counter.setValue(counter.getValue()+1);
					                updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
		                    
								}
                                catch(ThreadDeath td)
                                {
                                    throw td;
                                }
								catch(Throwable t)
								{
                                    log(t);
								}
							}
						}
						// A local subdirectory survives only if a remote folder of the same name
						// exists; otherwise it is deleted.
						for(int w=0;w<subs.length;w++)
						{
							f = subs[w];
							found = !f.exists();
							try
							{
								fullpath = f.getCanonicalPath();
							}
							catch(IOException ioe)
							{
								throw new DataResourceException(ioe.getMessage(),ioe);
							}
							for(int z=0;z<filechildren.length;z++)
							{
								String nm = filechildren[z].getName();
								try
								{
									fullpath = f.getCanonicalPath();
								}
								catch(IOException ioe)
								{
									throw new DataResourceException(ioe.getMessage(),ioe);
								}
								if(nm.equalsIgnoreCase(f.getName()))
								{
                                    if(filechildren[z] instanceof HierarchyFolder)
                                    {
            							found = true;
            							break;
                                    }
								}
							}
							if(!found)
							{
								try
								{
									FileUtility.delete(f, false, false);
                            
									counter.setValue(counter.getValue()+1);
					                updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
		                    
								}
                                catch(ThreadDeath td)
                                {
                                    throw td;
                                }
								catch(Throwable t)
								{
                                    log(t);
								}
							}
						}
					}
					else if(allchildren == null || allchildren.length <= 0)
					{
							for(int w=0;w<fs.length;w++)
							{
								try
								{
									FileUtility.delete(fs[w], false, false);
		                    
									counter.setValue(counter.getValue()+1);
					                updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
								}
                                catch(ThreadDeath td)
                                {
                                    throw td;
                                }
								catch(Throwable t)
								{
                                    log(t);
								}
							}
							for(int w=0;w<subs.length;w++)
							{
								try
								{
									FileUtility.delete(subs[w], false, false);
		                    
									counter.setValue(counter.getValue()+1);
					                updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
								}
                                catch(ThreadDeath td)
                                {
                                    throw td;
                                }
								catch(Throwable t)
								{
                                    log(t);
								}
							}
					}
					// Nested calls return after their single pass; the top level continues through
					// all children.
					if(count >= 1)
					{
						return true;
					}
				}
			}
            return false;
		}
		else
		{
			throw new DataResourceException("There is no remote folder '" + item.getRemoteFolder() + "'");
		}
	}
	
	/**
	 * Deletes each named file that exists, skipping nulls. A failure is logged, and the loop moves
	 * on to the next name.
	 */
	private void removeFilesSafely(String[] fileNames)
	{
		for(int i=0;i<fileNames.length;i++)
		{
			if(fileNames[i] != null && FileUtility.exists(fileNames[i]))
			{
				try
				{
					FileUtility.delete(fileNames[i], false, false);
				}
				catch(Throwable t)
				{     
                    this.log(t);
				}
			}
		}
	}
	
	/**
	 * XML form of the default initializer, built from a throwaway engine through the inherited
	 * no-argument getDefaultEngineInitializer. Returns null when that call or the encoding throws
	 * BaseException.
	 */
	public static String getStaticInitializerString()
	{
		try
		{
			EngineInitializer initializer = null;                            
			initializer = new FileSystemStorageSyncEngine().getDefaultEngineInitializer();

			String xml = XMLUtility.encode(initializer);
            return xml;
		}
		catch(BaseException ie)
		{
			return null;
		}
	}
    
    /**
     * Same as getStaticInitializerString, but returns the initializer object itself.
     */
    public static EngineInitializer getStaticInitializer()
	{
		try
		{
			EngineInitializer initializer = null;                            
			initializer = new FileSystemStorageSyncEngine().getDefaultEngineInitializer();
            return initializer;
		}
		catch(BaseException ie)
		{
			return null;
		}
	}
    
    /**
     * Copied into LicenseEngine.productVersion by main.
     */
    public static String getVersion()
    {
        return "1.0.0";
    }

    /**
     * Name under which this engine reports its license.
     */
    public String getLicenseName()
    {
        return "File System Storage Sync Engine";
    }
            
	/**
	 * Command-line entry point; the first remaining argument names the engine. With no arguments
	 * it calls itself with the default name and then exits. The flags -process and -processdialog
	 * are removed from the arguments before the name is read.
	 */
	public static void main(String[] args)
	{
		try
		{
            // Set first, before the look and feel is initialised.
            System.setProperty("apple.awt.textantialiasing", "on");
            XMLEngine.setXMLDirectory(FileUtility.getWorkingDirectory());
            SkinLookAndFeelObject.init();
			if(args == null || args.length < 1)
			{
				String[] defaultName = new String[1];
				defaultName[0] = "File System Storage Sync Engine";
				main(defaultName);
				System.exit(0);
			}
			
			boolean quitAfter = false;
			String outputDir = null;
			boolean importDialog = false;
			
			if(args.length > 0)
			{
				// Only the first recognised flag is handled, since the loop breaks after removing
				// it. Example: [-process, out, Sync] removes -process and out, leaving outputDir
				// as out and args as [Sync]. [Sync, -process] leaves outputDir null.
				for(int i=0;i<args.length;i++)
				{
					if(args[i] == null)
					{
						continue;
					}
					else if(args[i].equalsIgnoreCase("-process"))
					{
						args = (String[]) ArrayUtility.removeFromArray(args, i);
						quitAfter = true;
						if(args.length > i)
						{
							outputDir = args[i];
							args = (String[]) ArrayUtility.removeFromArray(args, i);
						}
						break;
					}
					else if(args[i].equalsIgnoreCase("-processdialog"))
					{
						args = (String[]) ArrayUtility.removeFromArray(args, i);
						importDialog = true;
						break;
					}
				}

			}

			// License fields are set before the engine is constructed.
			LicenseEngine.mp = "pde";
            LicenseEngine.productVersion = getVersion();
            
			// If an XML file for the named engine is found, its location becomes the XML
			// directory, and both log files below are placed under its logs folder.
			String engineXmlPath = XMLEngine.getEngineXMLFullPathName(args[0]);
			if(engineXmlPath != null)
			{
				XMLEngine.setXMLDirectory(engineXmlPath);
			}

			// The main log is opened first; once the engine exists, logging is initialised again
			// to a log named after the engine.
			String mainLogPath = XMLEngine.getXMLDirectory() + File.separator + "logs" + File.separator + "main" + ".log";
			com.brivolor.io.Log.initialize(mainLogPath);
            
            SkinLookAndFeelObject.init();

            try
            {
				try{Splash.hide();}catch(Throwable t){}
				try
                {
                    // The engine is built under a temporary auto license, which is removed in
                    // finally even if construction fails.
                    LicenseEngine.addAutoLicense(args[0]);
                    FileSystemStorageSyncEngine engine = null;
                    try
                    {
                        engine = new FileSystemStorageSyncEngine(args[0]);
                        if(quitAfter)
                        {
                            engine.setQuitAfterProcess(true);
                        }
                    }
                    finally
                    {
                        LicenseEngine.removeAutoLicense(args[0]);
                    }
                    
                    String engineLogPath = XMLEngine.getXMLDirectory() + File.separator + "logs" + File.separator + engine.getName() + ".log";
                    com.brivolor.io.Log.initialize(engineLogPath);

                    // -process runs one synchronous pass. Otherwise the sync loop runs on this
                    // thread, so System.exit(0) is reached only when the loop returns.
                    if(quitAfter)
                    {
    					engine.startFileSystemStorageSync(true, false);
                    }
                    else
                    {
                        engine.startFileSystemStorageSync(true);
                    }
                    
                }
                catch(com.brivolor.exception.FriendlyException fe)
                {
                    throw fe;
                }
            }
            catch(Throwable t)
            {
                throw t;
            }
            System.exit(0);
		}
		catch(Throwable t)
		{
            // Any failure is logged and shown in a friendly error dialog rather than rethrown.
            Engine.log(t);
            com.brivolor.gui.swing.GUIEngine.showFriendlyErrorDialog(t, "ES File Sync");
		}
	}
}
