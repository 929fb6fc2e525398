package com.brivolor.storage;

import com.brivolor.data.IntValue;
import com.brivolor.data.StringValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.HyperTextTransferProtocol;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.gui.swing.WindowlessWindow;
import com.brivolor.hierarchy.HierarchyFile;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.FileUtility;
import com.brivolor.io.xml.XMLUtility;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class FileSystemStorageSyncEngine
            extends DistributedEngine
            implements ActionListener, MouseListener
{
    private ArrayList lastFilesSynced = new ArrayList();

    private boolean checkDirectoryForFilePull ( HashMap hm,
                                                RemoteStorageEngine re,
                                                FileSystemStorageSyncSourceItem item,
                                                String folder,
                                                String fullpath,
                                                File directory,
                                                int count,
                                                String startTag,
                                                IntValue counter )
                                       throws DataResourceException
    {
        boolean found = false;
        if ( !isAvailable() )
        {
            debug( this, getName() + " is not available.  Process aborted." );
            return false;
        }
        if ( ignoreFile( item, directory ) )
        {
            return false;
        }
        if ( ignoreFolder( item, directory.getAbsolutePath() ) )
        {
            return false;
        }
        pauseCheck();

        try
        {
            File[] fs = directory.listFiles();
            boolean ignore = hasIgnoreFile( fs );
            if ( ignore )
            {
                return false;
            }
        }
        catch ( IOException ioe )
        {
            throw new DataResourceException( ioe.getMessage(), ioe );
        }

        HierarchyFolder fold = re.getRemoteFolder( folder );
        if ( fold != null )
        {
            HierarchyObject[] children = re.getRemoteFolderChildren( fold.getId().toString() );
            File[] fs = null;
            try
            {
                if ( item.getPullNew() )
                {
                    if ( !directory.exists() )
                    {
                        directory.mkdir();
                    }
                    fs = FileUtility.getFiles( directory, (byte)1, false );
                }
                else
                {
                    fs = new File[0];
                }
            }
            catch ( IOException ioe )
            {
                throw new DataResourceException( ioe.getMessage(), ioe );
            }
            if ( children != null )
            {
                if ( !isAvailable() )
                {
                    debug( this, getName() + " is not available.  Process aborted." );
                    return false;
                }
                pauseCheck();

                try
                {
                    found = false;
                    File curdir = directory;
                    HierarchyObject[] filechildren = null;
                    filechildren = children;
                    if ( filechildren != null )
                    {
                        for ( int a=0; a < filechildren.length; a++ )
                        {
                            if ( !isAvailable() )
                            {
                                debug( this, getName() + " is not available.  Process aborted." );
                                return false;
                            }
                            pauseCheck();

                            try
                            {
                                String nm = filechildren[a].getName();
                                found = false;
                                File foundLocal = null;
                                if ( filechildren[a] instanceof HierarchyFile )
                                {
                                    if ( fs != null )
                                    {
                                        for ( int w=0; w < fs.length; w++ )
                                        {
                                            File f = fs[w];
                                            try
                                            {
                                                fullpath = f.getCanonicalPath();
                                            }
                                            catch ( IOException ioe )
                                            {
                                                throw new DataResourceException( ioe.getMessage(), ioe );
                                            }
                                            if ( nm.equalsIgnoreCase( f.getName() ) )
                                            {
                                                found = true;
                                                foundLocal = f;
                                                break;
                                            }
                                            // A local copy with the encryption extension matches only an encrypted remote file.
                                            else if ( String.valueOf(nm + ".esenc").equalsIgnoreCase(f.getName()) )
                                            {
                                                boolean encrypted = re.isEncrypted( filechildren[a].getId().toString() );
                                                if ( encrypted )
                                                {
                                                    found = true;
                                                    foundLocal = f;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    if ( !found )
                                    {
                                        if ( item.getPullNew() )
                                        {
                                            try
                                            {
                                                String safeDir = curdir.getCanonicalPath() + File.separator;
                                                String safeFile = FileUtility.getSafeFileName( nm );
                                                String fulls = safeDir + safeFile;
                                                File f = new File( fulls );
                                                try
                                                {
                                                    pullRemoteFile( re, item, f, filechildren[a].getId().toString(), startTag, counter, true );
                                                }
                                                catch ( DataResourceException ex )
                                                {
                                                    String m = ex.getMessage();
                                                    if ( (m != null) && (m.toLowerCase().indexOf("there were no bytes for file with id") >= 0) )
                                                    {
                                                        debug( this, "There were no bytes set for remote file with id '" + filechildren[a].getId().toString() + "', so it was skipped." );
                                                    }
                                                    else
                                                    {
                                                        throw ex;
                                                    }
                                                }
                                            }
                                            catch ( IOException ioe )
                                            {
                                                throw new DataResourceException( ioe.getMessage(), ioe );
                                            }
                                        }
                                    }
                                    else
                                    {
                                        boolean skip = false;
                                        boolean remoteAlwaysPulled = item.getPullRemoteAlways();
                                        if ( item.getRefreshLocalDatesFromServer() )
                                        {
                                            skip = updateLocalDateFromRemote( re, item, foundLocal, filechildren[a].getId().toString(), startTag, counter );
                                        }

                                        if ( !skip )
                                        {
                                            if ( item.getPullUpdates() )
                                            {
                                                if ( (remoteAlwaysPulled) || (item.getPullByDate()) )
                                                {
                                                    pullIfRemoteNewer( re, item, item.getAddEncryptExtension(), foundLocal, filechildren[a].getId().toString(), remoteAlwaysPulled, startTag, counter );
                                                }
                                            }
                                        }
                                    }
                                }
                                else if ( ((filechildren[a] instanceof HierarchyFolder)) && (item.getUseSubDirectories()) && (!found) )
                                {
                                    String subfullpath = null;
                                    File subcurdir = null;
                                    try
                                    {
                                        subfullpath = curdir.getCanonicalPath() + File.separator + filechildren[a].getName();
                                        subcurdir = new File( subfullpath );
                                    }
                                    catch ( IOException ioe )
                                    {
                                        throw new DataResourceException( ioe.getMessage(), ioe );
                                    }

                                    checkDirectoryForFilePull( hm, re, item, filechildren[a].getId().toString(), subfullpath, subcurdir, count+1, startTag, counter );
                                }
                            }
                            catch ( ThreadDeath tdd )
                            {
                                throw tdd;
                            }
                            catch ( DataResourceException dre )
                            {
                                if ( item.getAbortOnError() )
                                {
                                    throw dre;
                                }
                                else
                                {
                                    DataResourceException nr = new DataResourceException( "An error occurred for '" + filechildren[a].getId() + "', but sync is continuing: " + dre.getMessage(), dre );
                                    log( nr, "error", re );
                                }
                            }
                            catch ( Throwable t )
                            {
                                if ( item.getAbortOnError() )
                                {
                                    throw new DataResourceException( t.getMessage(), t );
                                }
                                else
                                {
                                    DataResourceException nr = new DataResourceException( "An error occurred for '" + filechildren[a].getId() + "', but sync is continuing: " + t.getMessage(), t );
                                    log( nr, "error", re );
                                }
                            }
                        }
                    }
                    if ( count < 1 )
                    {
                        return false;
                    }
                    else
                    {
                        return true;
                    }
                }
                catch ( ThreadDeath tdd )
                {
                    throw tdd;
                }
            }
            else
            {
                return false;
            }
        }
        else
        {
            String rf = item.getRemoteFolder();
            if ( rf != null )
            {
                rf = StringValue.expandString( rf, true, null, null );
            }
            throw new DataResourceException( "There is no remote folder '" + rf + "'" );
        }
    }

    private boolean checkDirectoryForFileSynchronizePull ( HashMap ignoreList,
                                                           HashMap hm,
                                                           RemoteStorageEngine re,
                                                           FileSystemStorageSyncSourceItem item,
                                                           String folder,
                                                           String fullpath,
                                                           File directory,
                                                           int count,
                                                           String startTag,
                                                           IntValue counter )
                   throws DataResourceException
    {
        boolean found = false;

        if ( ignoreFile( item, directory ) )
        {
            return false;
        }
        if ( ignoreFolder( item, directory.getAbsolutePath() ) )
        {
            return false;
        }

        try
        {
            File[] fs = directory.listFiles();
            boolean ignore = hasIgnoreFile( fs );
            if ( ignore )
            {
                return false;
            }
        }
        catch ( IOException ioe )
        {
            throw new DataResourceException( ioe.getMessage(), ioe );
        }
        HierarchyFolder fold = re.getRemoteFolder( folder );
        if ( fold != null )
        {
            HierarchyObject[] children = re.getRemoteFolderChildren( fold.getId().toString() );
            File[] fs = null;
            File[] subs = null;
            try
            {
                if ( !directory.exists() )
                {
                    directory.mkdir();
                }
                fs = FileUtility.getFiles( directory, (byte)1, false );
                subs = FileUtility.getDirectories( directory, false );
            }
            catch ( IOException ioe )
            {
                throw new DataResourceException( ioe.getMessage(), ioe );
            }

            if ( children != null )
            {
                for ( int y=0; y < children.length; y++ )
                {
                    found = false;
                    File curdir = directory;
                    HierarchyObject[] filechildren = null;
                    if ( count <= 0 )
                    {
                        filechildren = re.getRemoteFolderChildren( children[y].getId().toString() );
                    }
                    else
                    {
                        filechildren = children;
                    }

                    if ( (filechildren != null) && (filechildren.length > 0) )
                    {
                        for ( int a=0; a < filechildren.length; a++ )
                        {
                            String nm = filechildren[a].getName();
                            found = false;
                            File foundLocal = null;
                            if ( filechildren[a] instanceof HierarchyFile )
                            {
                                if ( fs != null )
                                {
                                    for ( int w=0; w < fs.length; w++ )
                                    {
                                        File f = fs[w];
                                        try
                                        {
                                            fullpath = f.getCanonicalPath();
                                        }
                                        catch ( IOException ioe )
                                        {
                                            throw new DataResourceException( ioe.getMessage(), ioe );
                                        }
                                        HierarchyObject foundFile = null;
                                        if ( nm.equalsIgnoreCase( f.getName() ) )
                                        {
                                            found = true;
                                            foundFile = filechildren[a];
                                            foundLocal = f;
                                            break;
                                        }
                                    }
                                }

                                if ( !found )
                                {
                                    try
                                    {
                                        String safeDir = curdir.getCanonicalPath() + File.separator;
                                        String safeFile = FileUtility.getSafeFileName( nm );
                                        String fulls = safeDir + safeFile;
                                        File f = new File( fulls );
                                        try
                                        {
                                            pullRemoteFile( re, item, f, filechildren[a].getId().toString(), startTag, counter, true );
                                        }
                                        catch ( DataResourceException ex )
                                        {
                                            String m = ex.getMessage();
                                            if ( (m != null) && (m.toLowerCase().indexOf("there were no bytes for file with id") >= 0) )
                                            {
                                                debug( this, "There were no bytes set for remote file with id '" + filechildren[a].getId().toString() + "', so it was skipped." );
                                            }
                                            else
                                            {
                                                throw ex;
                                            }
                                        }
                                    }
                                    catch ( IOException ioe )
                                    {
                                        throw new DataResourceException( ioe.getMessage(), ioe );
                                    }
                                }
                                else
                                {
                                    if ( item.getSynchronizeUpdatesByDate() )
                                    {
                                        pullIfRemoteNewer( re, item, item.getAddEncryptExtension(), foundLocal, filechildren[a].getId().toString(), true, startTag, counter );
                                    }
                                    else
                                    {
                                        pullIfRemoteDifferent( re, item, item.getAddEncryptExtension(), foundLocal, filechildren[a].getId().toString(), true, startTag, counter );
                                    }

                                }
                            }
                            else if ( ((filechildren[a] instanceof HierarchyFolder)) && (item.getUseSubDirectories()) && (!found) )
                            {
                                String subfullpath = null;
                                File subcurdir = null;
                                try
                                {
                                    subfullpath = curdir.getCanonicalPath() + File.separator + filechildren[a].getName();
                                    subcurdir = new File( subfullpath );
                                }
                                catch ( IOException ioe )
                                {
                                    throw new DataResourceException( ioe.getMessage(), ioe );
                                }

                                checkDirectoryForFileSynchronizePull( ignoreList, hm, re, item, filechildren[a].getId().toString(), subfullpath, subcurdir, count+1, startTag, counter );
                            }
                        }

                        // Delete local files and folders that no longer exist remotely.
                        for ( int w=0; w < fs.length; w++ )
                        {
                            File f = fs[w];
                            try
                            {
                                fullpath = f.getCanonicalPath();
                            }
                            catch ( IOException ioe )
                            {
                                throw new DataResourceException( ioe.getMessage(), ioe );
                            }
                            found = false;
                            for ( int a=0; a < filechildren.length; a++ )
                            {
                                String nm = filechildren[a].getName();

                                try
                                {
                                    fullpath = f.getCanonicalPath();
                                }
                                catch ( IOException ioe )
                                {
                                    throw new DataResourceException( ioe.getMessage(), ioe );
                                }
                                if ( nm.equalsIgnoreCase( f.getName() ) )
                                {
                                    if ( filechildren[a] instanceof HierarchyFile )
                                    {
                                        found = true;
                                        break;
                                    }
                                }
                            }
                            if ( !found )
                            {
                                try
                                {
                                    FileUtility.delete( f, false, false );
                                    lastFilesSynced.add( f.getCanonicalPath() + " deleted." );
                                    notifyFilesSynced();
                                    counter.setValue( counter.getValue() + 1 );
                                    updateSystemTrayToolTip( startTag + ": " + counter.getValue() + " files processed." );
                                }
                                catch ( ThreadDeath tdd )
                                {
                                    throw tdd;
                                }
                                catch ( Throwable t )
                                {
                                    log( t, "error", re );
                                }
                            }
                        }
                        for ( int w=0; w < subs.length; w++ )
                        {
                            File f = subs[w];
                            try
                            {
                                fullpath = f.getCanonicalPath();
                            }
                            catch ( IOException ioe )
                            {
                                throw new DataResourceException( ioe.getMessage(), ioe );
                            }
                            found = false;
                            for ( int a=0; a < filechildren.length; a++ )
                            {
                                String nm = filechildren[a].getName();

                                try
                                {
                                    fullpath = f.getCanonicalPath();
                                }
                                catch ( IOException ioe )
                                {
                                    throw new DataResourceException( ioe.getMessage(), ioe );
                                }
                                if ( nm.equalsIgnoreCase( f.getName() ) )
                                {
                                    if ( filechildren[a] instanceof HierarchyFolder )
                                    {
                                        found = true;
                                        break;
                                    }
                                }
                            }
                            if ( !found )
                            {
                                try
                                {
                                    FileUtility.delete( f, false, false );
                                    lastFilesSynced.add( f.getCanonicalPath() + " deleted." );
                                    notifyFilesSynced();
                                    counter.setValue( counter.getValue() + 1 );
                                    updateSystemTrayToolTip( startTag + ": " + counter.getValue() + " files processed." );
                                }
                                catch ( ThreadDeath tdd )
                                {
                                    throw tdd;
                                }
                                catch ( Throwable t )
                                {
                                    log( t, "error", re );
                                }
                            }
                        }
                    }
                    else
                    {
                        // Delete them all.
                        for ( int w=0; w < fs.length; w++ )
                        {
                            try
                            {
                                FileUtility.delete( fs[w], false, false );
                                lastFilesSynced.add( fs[w].getCanonicalPath() + " deleted." );
                                notifyFilesSynced();
                                counter.setValue( counter.getValue() + 1 );
                                updateSystemTrayToolTip( startTag + ": " + counter.getValue() + " files processed." );
                            }
                            catch ( ThreadDeath tdd )
                            {
                                throw tdd;
                            }
                            catch ( Throwable t )
                            {
                                log( t, "error", re );
                            }
                        }
                        for ( int w=0; w < subs.length; w++ )
                        {
                            try
                            {
                                FileUtility.delete( subs[w], false, false );
                                lastFilesSynced.add( subs[w].getCanonicalPath() + " deleted." );
                                notifyFilesSynced();
                                counter.setValue( counter.getValue() + 1 );
                                updateSystemTrayToolTip( startTag + ": " + counter.getValue() + " files processed." );
                            }
                            catch ( ThreadDeath tdd )
                            {
                                throw tdd;
                            }
                            catch ( Throwable t )
                            {
                                log( t, "error", re );
                            }
                        }
                    }
                    if ( count >= 1 )
                    {
                        return true;
                    }
                }
            }
            else
            {
                return false;
            }
        }
        else
        {
            String rf = item.getRemoteFolder();
            if ( rf != null )
            {
                rf = StringValue.expandString( rf, true, null, null );
            }
            throw new DataResourceException( "There is no remote folder '" + rf + "'" );
        }

        return false;
    }

    private void removeFilesSafely ( String[] fileNames )
    {
        for ( int i=0; i < fileNames.length; i++ )
        {
            if ( fileNames[i] != null )
            {
                boolean exists = FileUtility.exists( fileNames[i] );
                if ( exists )
                {
                    try
                    {
                        FileUtility.delete( fileNames[i], false, false );
                    }
                    catch ( Throwable t )
                    {
                        log( t, "warning", (RemoteStorageEngine)null );
                    }
                }
            }
        }
    }

    public static String getStaticInitializerString ( )
    {
        try
        {
            EngineInitializer ei = null;
            ei = new FileSystemStorageSyncEngine().getDefaultEngineInitializer();
            return XMLUtility.encode( ei );
        }
        catch ( BaseException ie )
        {
            return null;
        }
    }

    public static EngineInitializer getStaticInitializer ( )
    {
        try
        {
            EngineInitializer ei = null;
            ei = new FileSystemStorageSyncEngine().getDefaultEngineInitializer();
            return ei;
        }
        catch ( BaseException ie )
        {
            return null;
        }
    }

    public static String getVersion ( )
    {
        return "1.6.4";
    }

    public boolean checkForNewVersion ( )
                   throws DataResourceException
    {
        if ( getCheckForUpdates() )
        {
            boolean updateCheck = true;
            String installerFile = getRemoteInstallerFileURL();
            if ( (installerFile != null) && (installerFile.length() > 0) )
            {
                boolean newVersion = false;
                try
                {
                    newVersion = hasNewVersion();
                }
                catch ( Exception ex )
                {
                    String m = BaseException.getStringFromThrowable( ex );
                    if ( (m != null) && (m.toLowerCase().indexOf( "filenotfound" ) >= 0) )
                    {
                        setLastUpdateCheck( System.currentTimeMillis() );
                        saveProperties();
                        return false;
                    }
                    updateCheck = false;
                    log( ex, "warning", (RemoteStorageEngine)null );
                }

                if ( newVersion )
                {
                    HyperTextTransferProtocol hp = new HyperTextTransferProtocol( installerFile, installerFile );
                    boolean installerExists = false;
                    int con = 0;
                    try
                    {
                        con = hp.getContentLength( installerFile, null, null );
                    }
                    catch ( DataResourceException ex )
                    {
                        String m = ex.getMessage();
                        if ( (m == null) || (m.toLowerCase().indexOf( "404" ) < 0) )
                        {
                            throw ex;
                        }
                    }
                    if ( con > 0 )
                    {
                        installerExists = true;
                    }

                    if ( installerExists )
                    {
                        JPanel msg = new JPanel();
                        msg.setLayout( new BorderLayout() );
                        JLabel ip2 = new JLabel( "A new version of ES File Sync exists.  Do you want to download and install the new version?" );
                        msg.add( "Center", ip2 );
                        JPanel msg3 = new JPanel();
                        msg3.setLayout( new BorderLayout() );
                        msg3.add( "South", msg );
                        WindowlessWindow ww2 = new WindowlessWindow( "ES File Sync Update" );
                        JOptionPane c = new JOptionPane( msg3 );
                        String[] buttons2 = { "Ok", "Cancel" };
                        c.setOptions( buttons2 );
                        JDialog jd2 = c.createDialog( ww2, "ES File Sync Update" );
                        jd2.setModal( true );
                        jd2.setVisible( true );
                        Object o = c.getValue();
                        jd2.dispose();
                        try
                        {
                            if ( (o != null) && (o.equals( buttons2[0] )) )
                            {
                                updateCheck = false;
                                byte[] bs = hp.doGet();
                                if ( (bs != null) && (bs.length > 0) )
                                {
                                    String tf = FileUtility.getTempDirectory();
                                    try
                                    {
                                        int last = installerFile.lastIndexOf( '/' );
                                        if ( (last > 0) && (last < installerFile.length() - 1) )
                                        {
                                            String fileName = installerFile.substring( last + 1 );
                                            tf = tf + File.separator + fileName;
                                        }
                                        else
                                        {
                                            tf = tf + File.separator + "es_file_sync_update";
                                        }
                                        FileUtility.write( tf, bs );
                                        try
                                        {
                                            setLastUpdateCheck( System.currentTimeMillis() );
                                            saveProperties();
                                            // Launch the downloaded installer and quit so it can replace this program.
                                            Desktop.getDesktop().open( new File( tf ) );
                                            System.exit( 0 );
                                        }
                                        catch ( Exception ex )
                                        {
                                            log( ex, "error", (RemoteStorageEngine)null );
                                        }
                                    }
                                    catch ( IOException ioe )
                                    {
                                        throw new DataResourceException( ioe.getMessage(), ioe );
                                    }
                                }
                                return true;
                            }
                        }
                        finally
                        {
                            ww2.dispose();
                        }
                    }
                }
            }

            if ( updateCheck )
            {
                setLastUpdateCheck( System.currentTimeMillis() );
                saveProperties();
            }
        }
        return false;
    }

}
