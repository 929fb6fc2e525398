package com.brivolor.storage;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.ImageException;
import com.brivolor.gui.awt.SystemTrayUtility;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.ResourceReader;
import com.brivolor.io.xml.XMLUtility;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * <b>File System Storage Sync Engine</b>
 * 
 * Synchronizes files of the configured FileSystemStorageSyncSourceItem entries, driven by a
 * FileSystemStorageSyncThread.
 * 
 * This class implements ActionListener and MouseListener so an instance of this class
 * can be used directly by the SystemTrayUtility class.
 */
public class FileSystemStorageSyncEngine extends DistributedEngine 
    implements ActionListener, MouseListener {
    FileSystemStorageSyncThread cmt;
    private int systemTrayIcon; 
    private ArrayList lastFilesSynced = new ArrayList();
    
    private boolean stopped = false;
    
    private final static  int addToSystemTrayStatic(final FileSystemStorageSyncEngine engine) {
        try {
            if(SystemTray.isSupported()) {
                final Image img;
                
                final PopupMenu pm = new PopupMenu();
                
                MenuItem settings = new MenuItem();
                settings.setActionCommand("settings");
                settings.addActionListener(engine);
                settings.setLabel("Settings");
                pm.add(settings);

                MenuItem stop = null;
                stop = new MenuItem();
                stop.setActionCommand("sync now");
                stop.addActionListener(engine);
                stop.setLabel("Sync Now");
                pm.add(stop);
                
                PopupMenu pop = new PopupMenu();
                pop.setActionCommand("refresh local file locations");
                pop.addActionListener(engine);
                pop.setLabel("Refresh Local File Locations");
                pm.add(pop);
                
                FileSystemStorageSyncSourceItem[] fs = engine.getSyncItems();
                if(fs!=null) {
                    for(int i=0;i<fs.length;i++) {
                        MenuItem sub = new MenuItem();
                        sub.setActionCommand("refresh local file location");
                        sub.addActionListener(engine);                    
                        sub.setLabel(fs[i].toString());
                        pop.add(sub);
                    }
                }
                
                PopupMenu pop2 = new PopupMenu();
                pop2.setActionCommand("force refresh");
                pop2.addActionListener(engine);
                pop2.setLabel("Force Refresh");
                pm.add(pop2);
                
                fs = engine.getSyncItems();
                if(fs!=null) {
                    for(int i=0;i<fs.length;i++) {
                        MenuItem sub = new MenuItem();
                        sub.setActionCommand("force refresh");
                        sub.addActionListener(engine);                    
                        sub.setLabel(fs[i].toString());
                        pop2.add(sub);
                    }
                }
                
                stop = new MenuItem();
                stop.setActionCommand("set password");
                stop.addActionListener(engine);
                stop.setLabel("Set Encryption Session Password");
                pm.add(stop);  
                                
                stop = new MenuItem();
                stop.setActionCommand("show last files processed");
                stop.addActionListener(engine);
                stop.setLabel("Show Last Processed");
                pm.add(stop);
                
                stop = new MenuItem();
                stop.setActionCommand("show debug messages");
                stop.addActionListener(engine);
                stop.setLabel("Show Debug Messages");
                pm.add(stop);
                
                stop = new MenuItem();
                stop.setActionCommand("pause");
                stop.addActionListener(engine);
                stop.setLabel("Pause");
                pm.add(stop);
                
                stop = new MenuItem();
                stop.setActionCommand("about");
                stop.addActionListener(engine);
                stop.setLabel("About");
                pm.add(stop);
                
                stop = new MenuItem();
                stop.setActionCommand("shutdown");
                stop.addActionListener(engine);
                stop.setLabel("Shutdown");
                pm.add(stop);
                
                final ResourceReader rr = 
                    new ResourceReader("/images/storage.png");
                final byte[] bs = rr.getBytes();
                if(bs==null) return -1;                
                img = decodeAsBuffered(bs);                
                
                int trayId = SystemTrayUtility.addToSystemTray(img, "ES File Sync", pm, engine);
                SystemTrayUtility.setToolTip(trayId, "ES File Sync");
                
                return trayId;
            }
        }
        catch(Throwable t) {
            Engine.log(t);
        }
        return -1;
    }
    
    private final static BufferedImage decodeAsBuffered(final byte[] bs) 
        throws ImageException 
    {
        try {
            final InputStream is = ArrayUtility.byteArrayToInputStream(bs);
            return ImageIO.read(is);
        }
        catch(Exception e) {
            throw new ImageException(e.getMessage(), e);
        }
    }
    
    public final int addToSystemTray() {
        if(this.getShowSystemTrayIcon()) {
            return addToSystemTrayStatic(this);        
        }
        else {
            return -1;
        }
    }
    
    public final void clearSystemTray() {
        systemTrayIcon = 0;
        if(this.getShowSystemTrayIcon()) {
            clearSystemTrayStatic();
        }
    }
    
    private final static void clearSystemTrayStatic() {
        try {
            SystemTrayUtility.clear();
        }
        catch(ThreadDeath tdd) {
            throw tdd;
        }        
        catch(Throwable e) {}        
    }
    
    public void showPropertiesDialog() throws DataResourceException {
        final FileSystemStorageSyncEngineInitializer ii = 
            (FileSystemStorageSyncEngineInitializer)this.getProperties();
        new FileSystemStorageSyncEnginePanel();
        final EngineInitializer res = FileSystemStorageSyncEnginePanel.showDialog(null, ii);
        this.setProperties(res);
        this.saveProperties();
    }
    
    public void showAboutDialog() {
        final Object[] options = {"OK"};
        final JLabel ip = new JLabel("ES File Sync version " + getVersion() + ".");
        final JOptionPane jpz = new JOptionPane(ip);
        jpz.setMessageType(JOptionPane.PLAIN_MESSAGE);
        jpz.setOptionType(JOptionPane.YES_NO_OPTION);
        jpz.setOptions(options);
        jpz.setInitialValue(options[0]);
        final JDialog jd = jpz.createDialog(null, "ES File Sync About");
        GUIUtility.setAlwaysOnTop(jd, true);
        jd.setVisible(true);
    }
    
    public void setSyncItems(final FileSystemStorageSyncSourceItem[] values) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setSyncItems(values);
    }
    
    public FileSystemStorageSyncSourceItem[] getSyncItems() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getSyncItems();
    }
    
    public boolean getResolveTimeDifference() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getResolveTimeDifference();
    }
    
    public void setResolveTimeDifference(final boolean value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setResolveTimeDifference(value);
    }
    
    public void setOpenFileCopyAppPath(final String value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setOpenFileCopyAppPath(value);
    }
    
    public String getOpenFileCopyAppPath() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getOpenFileCopyAppPath();
    }
    
    public boolean getServiceMode() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getServiceMode();
    }
    
    public void setServiceMode(final boolean value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setServiceMode(value);
    }
    
    public boolean getAutoFindFileCopyApp() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getAutoFindFileCopyApp();
    }
    
    public void setAutoFindFileCopyApp(final boolean value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setAutoFindFileCopyApp(value);
    }
    
    public String getIgnoreListFile() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getIgnoreListFile();
    }
    
    public void setIgnoreListFile(final String value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setIgnoreListFile(value);
    }
    
    public boolean getDebugMode() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getDebugMode();
    }
    
    public void setDebugMode(final boolean value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setDebugMode(value);
    }
    
    public void setSleepTime(final long value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setSleepTime(value);
    }
    
    public long getSleepTime() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getSleepTime();
    }
    
    public void setProcessOnStartup(final boolean value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setProcessOnStartup(value);
    }
    
    public boolean getProcessOnStartup() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getProcessOnStartup();
    }
    
    public void setCheckForUpdates(final boolean value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setCheckForUpdates(value);
    }
    
    public boolean getCheckForUpdates() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getCheckForUpdates();
    }
    
    public void setRemoteVersionFileURL(final String value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setRemoteVersionFileURL(value);
    }
    
    public String getRemoteVersionFileURL() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getRemoteVersionFileURL();
    }
    
    public void setRemoteInstallerFileURL(final String value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setRemoteInstallerFileURL(value);
    }
    
    public String getRemoteInstallerFileURL() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getRemoteInstallerFileURL();
    }
    
    public void setLastUpdateCheck(final long value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setLastUpdateCheck(value);
    }
    
    public long getLastUpdateCheck() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getLastUpdateCheck();
    }
    
    public void setQuitAfterProcess(final boolean value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setQuitAfterProcess(value);
    }
    
    public boolean getQuitAfterProcess() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getQuitAfterProcess();
    }
    
    public void setShowSystemTrayIcon(final boolean value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setShowSystemTrayIcon(value);
    }
    
    public boolean getShowSystemTrayIcon() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getShowSystemTrayIcon();
    }
    
    public void setUpdateCheckFrequency(final long value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setUpdateCheckFrequency(value);
    }
    
    public long getUpdateCheckFrequency() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getUpdateCheckFrequency();
    }
    
    public boolean getSyncFileIds() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getSyncFileIds();
    }
    
    public void setSyncFileIds(final boolean value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setSyncFileIds(value);
    }
    
    public boolean getUseRecursionDetection() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getUseRecursionDetection();
    }
    
    public void setUseRecursionDetection(final boolean value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setUseRecursionDetection(value);
    }
    
    public String getFileSystemWatcherLogDirectory() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getFileSystemWatcherLogDirectory();
    }
    
    public void setFileSystemWatcherLogDirectory(final String value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setFileSystemWatcherLogDirectory(value);
    }
    
    public void startFileSystemStorageSync(final boolean synchronous) 
        throws DataResourceException 
    {
        startFileSystemStorageSync(synchronous, true);
    }
    
    public void startFileSystemStorageSync(final boolean synchronous, final boolean loop) 
        throws DataResourceException 
    {
        boolean startImmediately = true;
        // When looping, the first run waits unless processing on startup is enabled
        if(loop && !this.getProcessOnStartup()) {
            startImmediately = false;
        }
        cmt = new FileSystemStorageSyncThread(this, this.getSleepTime(), startImmediately);
        if(synchronous) {
            cmt.run(loop);
        }
        else {
            cmt.start();
        }
    }
    
    /**
     * Returns the configured open file copy application path or, on Windows and when
     * auto find is enabled, looks for it in the working directory, its parent and the
     * current directory and saves the path that is found.
     */
    private String detectOpenFileCopyAppPath() throws DataResourceException {
        String op = this.getOpenFileCopyAppPath();
        if(op==null || op.length()<=0) {
            op = null;
            if(this.getAutoFindFileCopyApp()) {
                try {
                    final String os = System.getProperty("os.name");
                    if(os!=null && os.toLowerCase().indexOf("windows ")>=0) {
                        final String wd = this.getWorkingDirectory();
                        if(wd!=null) {
                            final File f1 = new File(wd + File.separator + "es_hobocopy32.exe");
                            final File f2 = new File(wd + File.separator + "es_hobocopy.exe");
                            if(f1.exists() || f2.exists()) {
                                if(f1.exists()) {
                                    op = f1.getCanonicalPath();
                                }
                                else if(f2.exists()) {
                                    op = f2.getCanonicalPath();
                                }
                                if(op!=null) {
                                    this.setOpenFileCopyAppPath(op);
                                    this.saveProperties();
                                }
                            }
                        }
                        if(op==null && wd!=null) {
                            final File p = new File(wd).getParentFile();
                            if(p!=null) {
                                final File f1 = new File(p.getCanonicalPath() + File.separator + "es_hobocopy32.exe");
                                final File f2 = new File(p.getCanonicalPath() + File.separator + "es_hobocopy.exe");
                                if(f1.exists() || f2.exists()) {
                                    if(f1.exists()) {
                                        op = f1.getCanonicalPath();
                                    }
                                    else if(f2.exists()) {
                                        op = f2.getCanonicalPath();
                                    }
                                    if(op!=null) {
                                        this.setOpenFileCopyAppPath(op);
                                        this.saveProperties();
                                    }
                                }
                            }
                        }
                        if(op==null) {
                            final File f1 = new File("es_hobocopy32.exe");
                            final File f2 = new File("es_hobocopy.exe");
                            if(f1.exists() || f2.exists()) {
                                if(f1.exists()) {
                                    op = f1.getCanonicalPath();
                                }
                                else if(f2.exists()) {
                                    op = f2.getCanonicalPath();
                                }
                                if(op!=null) {
                                    this.setOpenFileCopyAppPath(op);
                                    this.saveProperties();
                                }
                            }
                        }
                    }
                }
                catch(IOException io) {
                    throw new DataResourceException(io.getMessage(), io);
                }
            }
        }
        return op;
    }
    
    /**
     * Polls the working directory every five seconds for "_monitor.estmp" files, shows
     * their contents in the system tray and deletes them. Only the newest 20 files are kept.
     */
    public void monitor() throws DataResourceException {
        while(!stopped) {
            final String op = detectOpenFileCopyAppPath();
            FileUtility.setOpenFileCopyAppPath(op);
            final String wd = this.getWorkingDirectory();
            if(wd!=null) {
                final File file = new File(wd);
                if(file.exists() && file.isDirectory()) {
                    try {
                        File[] fs = FileUtility.getFiles(file, (byte)1);
                        if(fs!=null) {
                            final int count = 20;
                            if(fs.length>count) {
                                for(int z=0;z<fs.length-count;z++) {
                                    try {
                                        if(fs[z]!=null) {
                                            try {
                                                fs[z].delete();
                                                fs[z] = null;
                                            }
                                            catch(ThreadDeath tdd) {
                                                throw tdd;
                                            }
                                            catch(Throwable e) {}
                                        }
                                    }
                                    catch(ThreadDeath tdd) {
                                        throw tdd;
                                    }
                                    catch(Throwable e) {}
                                }
                                fs = FileUtility.getFiles(file, (byte)1);
                            }
                            for(int x=0;x<fs.length;x++) {
                                if(stopped) {
                                    return;
                                }
                                if(fs[x].isFile() && fs[x].canRead()) {
                                    final String fn = fs[x].getName();
                                    if(fn!=null && fn.toLowerCase().endsWith("_monitor.estmp")) {
                                        try {
                                            final byte[] bs = FileUtility.read(fs[x]);
                                            if(bs!=null && bs.length>0) {
                                                try {
                                                    final FileSystemStorageSyncMonitorItem fm = 
                                                        (FileSystemStorageSyncMonitorItem)XMLUtility.decode(bs);
                                                    if(fm!=null) {
                                                        if(fm.getCaption()!=null) {
                                                            updateSystemTray(fm.getCaption(), fm.getText(), false);
                                                        }
                                                        else if(fm.getText()!=null) {
                                                            updateSystemTrayToolTip(fm.getText());
                                                        }
                                                        else {
                                                            this.lastFilesSynced.clear();
                                                            final String[] sl = fm.getFilesSynced();
                                                            if(sl!=null) {
                                                                for(int z=0;z<sl.length;z++) {
                                                                    this.lastFilesSynced.add(sl[z]);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                catch(ThreadDeath tdd) {
                                                    throw tdd;
                                                }
                                                catch(Throwable t) {
                                                    try {
                                                        fs[x].delete();
                                                        fs[x] = null;
                                                    }
                                                    catch(ThreadDeath tdd) {
                                                        throw tdd;
                                                    }
                                                    catch(Throwable e) {}
                                                }
                                            }
                                        }
                                        finally {
                                            if(fs[x]!=null) {
                                                try {
                                                    fs[x].delete();
                                                    fs[x] = null;
                                                }
                                                catch(ThreadDeath tdd) {
                                                    throw tdd;
                                                }
                                                catch(Throwable e) {}
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch(IOException ioe) {
                        updateSystemTray("ES File Sync Monitor Error", ioe.getMessage(), false);
                    }
                }
            }
            try {
                Thread.sleep(5000L);
            }
            catch(InterruptedException ie) {
                return;
            }
            catch(ThreadDeath tdd) {
                throw tdd;
            }
            catch(Throwable t) {
                updateSystemTray("ES File Sync Monitor Error", t.getMessage(), false);
            }
        }
    }
    
    private boolean sizeCheck(final FileSystemStorageSyncSourceItem item, final File f) 
        throws DataResourceException 
    {
        final long limit = item.getFileSizeLimit();
        if(limit<=0L) {
            return true;
        }
        if(f.length()>limit) {
            return false;
        }
        return true;
    }
}
