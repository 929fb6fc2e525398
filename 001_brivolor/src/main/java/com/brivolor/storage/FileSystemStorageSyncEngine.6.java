package com.brivolor.storage;
import com.brivolor.data.Id;
import com.brivolor.data.IntValue;
import com.brivolor.data.LongValue;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.exception.DataResourceException;
import com.brivolor.hierarchy.HierarchyFile;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.ArrayUtility;
import com.brivolor.security.LicenseEngine;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/**
 * <p>The {@link FileSystemStorageSyncEngine} synchronizes a remote storage engine
 * with one or more local directories/files.</p>
 */
public class FileSystemStorageSyncEngine extends DistributedEngine
  implements java.awt.event.ActionListener, java.awt.event.MouseListener
{
  /**
   * Values are SyncItem objects, as read back in updateLocalFilePaths.
   */
  private HashMap localids;


  private SyncItem[] lastSyncItems = null;


  /******************
   * FILE DELETED ACTION
   * **************** */
  public void fileDeleted(String
      value) throws DataResourceException {

    // Check for extensions
    if( value.endsWith(".estmp")
     || value.endsWith(".essync")
     || value.endsWith(".tmp")
     || value.endsWith(".esold")
     || value.endsWith(".writing") ) {

      // Do not process
      return;
    }

    try {

      FileSystemStorageSyncSourceItem[] items =
        getSyncItems();

      // Once one source has handled the deletion, later sources are skipped, so a path covered by
      // several sources is handled by the first matching one in list order.
      boolean alreadySynced = false;

      // Loop through sync sources
      for( int x = 0; x < items.length; x++ ) {

        // Get file path
        String id = items[x].getFilePath();
        if( id != null ) {
          id = com.brivolor.data.StringValue.expandString(id, true, null, null);
        }

        // Get sync mode
        String mode = items[x].getMode();
        if( mode == null || mode.equalsIgnoreCase("") ) {

          // Skip
          continue;
        }

        // Determine whether or not to synch
        boolean synchronize = false;

        debug(this,"Using mode '"+mode+"' for '"+items[x].toString()+"'...");

        // Every mode except "synchronize", including any unrecognized mode, leaves synchronize
        // false, so only "synchronize" sources delete remote copies.
        if( mode.equalsIgnoreCase("pull")
         || mode.equalsIgnoreCase("smart pull")
         || mode.equalsIgnoreCase("push")
         || mode.equalsIgnoreCase("push and pull")
         || mode.equalsIgnoreCase("pull and push")
         || mode.equalsIgnoreCase("push and smart pull")
         || mode.equalsIgnoreCase("smart pull and push") ) {

           // Do not synchronize
           synchronize = false;
         }
         else if( mode.equalsIgnoreCase("synchronize") ) {

           synchronize = true;
         }


        // Check if synced
        if( alreadySynced ) {

          // Skip
          continue;
        }

        // Determine local file/folder for this local file system resource
        File f = new File(id);


        // Ensure file/folder exists
        boolean ok = false;
        if( f.exists() ) {

          // Sync
          debug(this,"Found '"+id+"' on file system."+
            "  Ready to process.");

          try {

            // ok becomes true when value equals the source's canonical path, or when the folder
            // holding value is the source folder or one of its ancestors, compared without regard
            // to case. A file nested in a subfolder below the source does not match. value is
            // compared as given, so it has to be in canonical form to match the source itself.
            if( !value.equalsIgnoreCase(f.getCanonicalPath()) ) {

              File fchanged = new File(value).getParentFile();

              // Determine if file is in the folder path
              File pf = f;
              while( true ) {

                if( pf.getCanonicalPath().equalsIgnoreCase(
                    fchanged.getCanonicalPath()) ) {

                  ok = true;
                  break;
                }

                pf = pf.getParentFile();
                if( pf == null ) {

                  break;
                }

                // continue
              }

            }
            else {

              ok = true;
            }
          }
          catch(java.io.IOException ioe) {

            // If a path cannot be canonicalized, ok stays false and this source is skipped.
            log(ioe);
          }

          if( !ok || !synchronize ) {

            // Skip
            continue;
          }

          /** Prepare bridges and other objects **/
          HashMap newBridges = new HashMap();

          // Get Canonical of sync source
          String fullpath = null;
          try {

            fullpath =
              f.getCanonicalPath();
          }
          catch(java.io.IOException ioe) {

            // This exception and the one from engine start-up below are caught by the Throwable
            // handler at the end of the method and only logged; they never reach the caller.
            throw new DataResourceException(
              ioe.getMessage(), ioe);
          }


          String startTag = "ES File Sync - Detected change for '"+value+"'.";
          IntValue currentSortStage = new IntValue(0);

          // Resolve the remote storage engine name
          String pe = items[x].getRemoteStorageEngineName();

          if( pe != null ) {

            pe = com.brivolor.data.StringValue.expandString(pe, true, null, null);
          }

          // Adjust engine name as necessary
          if( pe.toLowerCase().endsWith(".xml") ) {

            // Remove .xml extension
            pe = pe.substring(0, pe.length()-4);
          }

          // A trailing ".xml" in any case has already been removed, so "Remote.XML" and "Remote"
          // look up the same engine.
          Engine en = EngineRegistry.getEngine(pe);
          RemoteStorageEngine re = null;

          if( en == null ) {

            debug(FileSystemStorageSyncEngine.this, pe+" is not currently registered "+
              "in the Engine Registry.  Starting Remote Storage Engine...");

            try {

              // The auto license is held only while the engine is constructed; the finally removes
              // it even when the constructor throws.
              LicenseEngine.addAutoLicense(pe);

              try {

                en =
                  new RemoteStorageEngine(
                    pe);


                re = (RemoteStorageEngine)en;
                debug(FileSystemStorageSyncEngine.this,
                  pe+" has been started.");
              }
              finally {

                LicenseEngine.removeAutoLicense(pe);
              }
            }
            catch(com.brivolor.exception.
              InitializeException ie) {

              throw new DataResourceException(ie.getMessage(),
                ie);
            }

          }
          else {

            // The engine registered under this name is assumed to be a RemoteStorageEngine; any
            // other type fails the cast and the error is logged by the outer handler.
            re = (RemoteStorageEngine)en;
          }


          // alreadySynced is set even when getSynchronizeUsingLocal is false and nothing is
          // deleted; if the delete throws, it stays false and the next source gets a try.
          try {

            // Delete the remote copy using the locally cached id
            if( items[x].getSynchronizeUsingLocal() ) {


              LongValue cacheSize = new LongValue(0L);
              long localCacheSize = 0;
                long localCacheLastModified = 0;

              TimestampValue cacheTS =
                new TimestampValue();

              StringValue md5sv = new StringValue();
              String oldFileId = getLocalFileId( re, items[x], f,
                false, cacheTS, cacheSize, md5sv);
              if( oldFileId != null ) {

                re.deleteRemoteObject(oldFileId);
              }
            }

            //
            // All done if file was found
            //
            alreadySynced = true;
          }
          catch(Exception ex) {

            log(ex);
          }
        }
      }
    }
    catch(ThreadDeath tdd) {

      // ThreadDeath is rethrown so that stopping the thread is not swallowed by the Throwable
      // handler below.
      throw tdd;
    }
    catch(Throwable
        throwable) {

      log(throwable);
    }

  }

  /******************
   * FILE CREATED ACTION
   * **************** */
  public void fileCreated(HashMap ignoreList, String
      value) throws DataResourceException {

    // Creation is handled as a change, with the third argument set to true.
    fileChanged( ignoreList, value, true);
  }


  /*************************
   * fileRenamed
   ***********************/
  public void fileRenamed(HashMap ignoreList,
                          String value, String oldValue) throws DataResourceException {


    // Check for extensions
    if( value.endsWith(".estmp")
     || value.endsWith(".essync")
     || value.endsWith(".tmp")
     || value.endsWith(".esold")
     || value.endsWith(".writing") ) {

      // Do not process
      return;
    }


    try {

      TimestampValue cacheTS = new TimestampValue();
      LongValue cacheSize = new LongValue(0L);
      StringValue md5sv = new StringValue();
      long localCacheSize = 0;
        long localCacheLastModified = 0;

      FileSystemStorageSyncSourceItem[] items =
        getSyncItems();


      boolean alreadySynced = false;

      // Loop through sync sources
      for( int x = 0; x < items.length; x++ ) {


        // Get file path
        String id = items[x].getFilePath();
        if( id != null ) {
          id = com.brivolor.data.StringValue.expandString(id, true, null, null);
        }

        // Get sync mode
        String mode = items[x].getMode();
        if( mode == null || mode.equalsIgnoreCase("") ) {

          // Skip
          continue;
        }


        // Determine whether or not to synch
        boolean synchronize = false;

        debug(this,"Using mode '"+mode+"' for '"+items[x].toString()+"'...");

        // Pull-only modes skip; push modes run only when updates are pushed and are pushed either
        // always or by date; "synchronize" always runs; any other mode leaves synchronize false
        // and is skipped below.
        if( mode.equalsIgnoreCase("pull")
         || mode.equalsIgnoreCase("smart pull") ) {

           // Do not synchronize
           synchronize = false;
         }
         else if( mode.equalsIgnoreCase("push") ) {

           // Push only when updates are pushed, always or by date
           if( !items[x].getPushUpdates() ||
             (!items[x].getPushRemoteAlways() && !items[x].getPushByDate()) ) {

             // Skip
             continue;
           }

           synchronize = true;
         }
         else if( mode.equalsIgnoreCase("push and pull")
           || mode.equalsIgnoreCase("pull and push") ) {

           // Push only when updates are pushed, always or by date
           if( !items[x].getPushUpdates() ||
             (!items[x].getPushRemoteAlways() && !items[x].getPushByDate()) ) {

             // Skip
             continue;
           }

           synchronize = true;
         }
         else if( mode.equalsIgnoreCase(
           "push and smart pull") || mode.equalsIgnoreCase("smart pull and push") ) {

           // Push only when updates are pushed, always or by date
           if( !items[x].getPushUpdates() ||
             (!items[x].getPushRemoteAlways() && !items[x].getPushByDate()) ) {

             // Skip
             continue;
           }

           synchronize = true;
         }
         else if( mode.equalsIgnoreCase("synchronize") ) {

           synchronize = true;
         }


        // Check if synced
        if( alreadySynced ) {

          // Skip
          continue;
        }

        // Determine local file/folder for this sync source
        File f = new File(id);


        // Ensure file/folder exists
        boolean ok = false;
        if( f.exists() ) {

          // Sync
          debug(this,"Found '"+id+"' on file system."+
            "  Ready to process.");

          try {

            if( !value.equalsIgnoreCase(f.getCanonicalPath()) ) {

              File fchanged = new File(value).getParentFile();

              // Determine if file is in the folder path
              File pf = f;
              while( true ) {

                if( pf.getCanonicalPath().equalsIgnoreCase(
                    fchanged.getCanonicalPath()) ) {

                  ok = true;
                  break;
                }

                pf = pf.getParentFile();
                if( pf == null ) {

                  break;
                }

                // continue
              }

            }
            else {

              ok = true;
            }
          }
          catch(java.io.IOException ioe) {

            log(ioe);
          }

          if( !ok || !synchronize ) {

            // Skip
            continue;
          }


          String pe = items[x].getRemoteStorageEngineName();

          if( pe != null ) {

            pe = com.brivolor.data.StringValue.expandString(pe, true, null, null);
          }

          // Adjust engine name as necessary
          if( pe.toLowerCase().endsWith(".xml") ) {

            // Remove .xml extension
            pe = pe.substring(0, pe.length()-4);
          }

          Engine en = EngineRegistry.getEngine(pe);
          RemoteStorageEngine re = null;

          if( en == null ) {

            debug(FileSystemStorageSyncEngine.this, pe+" is not currently registered "+
              "in the Engine Registry.  Starting Remote Storage Engine...");

            try {

              LicenseEngine.addAutoLicense(pe);

              try {

                en =
                  new RemoteStorageEngine(
                    pe);

                re = (RemoteStorageEngine)en;
                debug(FileSystemStorageSyncEngine.this,
                  pe+" has been started.");

              }
              finally {

                LicenseEngine.removeAutoLicense(pe);

              }

            }
            catch(com.brivolor.exception.
              InitializeException ie) {

              throw new DataResourceException(ie.getMessage(),
                ie);

            }

          }
          else {

            re = (RemoteStorageEngine)en;

          }




          File oldf = new File(oldValue);

          // The cached id is looked up under the old path; the cache entry is moved to the new
          // path only after the remote rename returns a result.
          String oldFileId = getLocalFileId( re, items[x], oldf,
            false, cacheTS, cacheSize, md5sv, oldValue);

          if( oldFileId != null ) {

            // Create new file ref and set stuff
            File newFile = new File(value);

            // Only the new file's name, not its folder, is passed to the remote rename.
            String result = re.renameFile(oldFileId, newFile.getName());

            // A null result drops the old cache entry without adding a new one.
            if( result != null ) {

              removeLocalFileId(oldf, oldFileId, items[x]);

              putLocalFileId(newFile, oldFileId,
                null, items[x].getIdCacheFile(), true, items[x]);

            }
            else {

              removeLocalFileId(oldf, oldFileId, items[x]);

            }

            // Handling stops at the first source with a cached id for the old path, whatever the
            // rename returned; sources without one fall through to the next.
            return;

          }

        }

      }
    }
    catch(ThreadDeath tdd) {

      throw tdd;
    }
    catch(Throwable
        throwable) {

      log(throwable);
    }

  }


  /***********
   * SAVE IGNORE LIST
   * ********** */
  private String saveIgnoreList(HashMap ignoreList) throws
    DataResourceException {


    // Writes only the keys of ignoreList. A name without / or \ is placed in the working
    // directory, so ignore.xml becomes the working directory plus ignore.xml. A null list deletes
    // the file and an empty one writes an empty array. Returns the resolved file name, or null
    // when no file name is configured or the list is null.
    String fileName = null;

    // Get file name
    fileName = getIgnoreListFile();


    // Ensure not null
    if( fileName != null && fileName.length() > 0 ) {

      // Expand string
      fileName =
        com.brivolor.data.StringValue.
          expandString(fileName, true, null, null);

      // Adjust if necessary
      if( fileName.indexOf("\\") < 0 &&
         fileName.indexOf("/") < 0 ) {

        // Place in working directory
        fileName = getWorkingDirectory()+File.separator+
          fileName;
      }

      // Prepare file
      File f = new File(fileName);

      // Check if null
      if( ignoreList == null ) {

        // Destroy
        if( f.exists() ) {

          f.delete();
        }

        return null;
      }

      // Get all keys
      Set ks = ignoreList.keySet();
      if( ks != null ) {

        // Prepare array
        String[] vals = (String[])
          ks.toArray( new String[0]);

        // Encode
        String xml =
          com.brivolor.io.xml.
            XMLUtility.encode(vals);

        // getBytes() with no argument uses the platform default charset.
        try {

          // Write
          com.brivolor.io.FileUtility.write(
            f, xml.getBytes());
        }
        catch(java.io.IOException ioe) {

          throw new DataResourceException(ioe.getMessage(),
            ioe);
        }
      }

      return fileName;
    }

    return null;
  }


  /*****************
  * LOAD IGNORE LIST
  * **************** */
  private HashMap loadIgnoreList() throws
    DataResourceException {

    // Returns null only when no file name is configured; a missing, empty, undecodable or
    // non-String[] file yields an empty map.
    HashMap ignoreList = new HashMap();
    byte[] fileBytes = null;
    String fileName = null;


    // Get file name
    fileName = getIgnoreListFile();

    // Ensure not null
    if( fileName != null && fileName.length() > 0 ) {


      // Expand string
      fileName =
        com.brivolor.data.StringValue.
          expandString(fileName, true, null, null);

      // Adjust if necessary
      if( fileName.indexOf("\\") < 0 &&
         fileName.indexOf("/") < 0 ) {

        // Place in working directory
        fileName = getWorkingDirectory()+File.separator+
          fileName;
      }

      File f = new File(fileName);

      if( f.exists() ) {


        try {

          fileBytes =
            com.brivolor.io.FileUtility.
              read(f);
        }
        catch(java.io.IOException ioe) {

          throw new DataResourceException(ioe.getMessage(),
            ioe);
        }
      }

      if( fileBytes != null &&
         fileBytes.length > 0 ) {


        try {

          // Unserialize
          Object res = com.brivolor.io.xml.
            XMLUtility.decode(fileBytes);

          if( res instanceof String[] ) {

            String[] vals = (String[])res;

            // Loop through entries
            for ( int i = 0; i < vals.length;
                  i++ ) {

              // Skip null entries
              if( vals[i] != null ) {

                // Add to ignore list lowercase
                String key = vals[i].toLowerCase();
                // Keys are stored lowercased and mapped to themselves, so lookups must lowercase
                // the path first; saveIgnoreList writes keys back unchanged.
                ignoreList.put(key, key);
              }
            }
          }
        }
        catch(ThreadDeath tdd) {

          throw tdd;
        }
        catch(Throwable t) {

          log(new
            DataResourceException(
            "Error loading ignore list: "+
            t.getMessage()+
            ".  Continuing to load and skipping ignore list...",
            t));
        }

      }

      return ignoreList;

    }

    return null;
  }



  /****************
   * Update Local File Paths
   * ***************** */
  private long updateLocalFilePaths(RemoteStorageEngine re,
                                    FileSystemStorageSyncSourceItem item,
                                    IntValue counter) throws DataResourceException {

     // Sources marked with an immutable local path never have files relocated.
     if( item.getImmutableLocalPath() ) {

       return 0;
     }

     long count = 0;
     HierarchyFolder fold = null;
     HierarchyObject foundFile = null;
     TimestampValue cacheTS =
       new TimestampValue();
     LongValue cacheSize = new LongValue(0L);
     StringValue md5sv = new StringValue();
     long localCacheSize = 0;
        long localCacheLastModified = 0;

     File bf = new File(" ");
     // The returned id is not used; localids, checked next, is what the loop below works from.
     getLocalFileId( re, item, bf,
         false, cacheTS, cacheSize, md5sv);

     if(localids == null) {

       return 0;
     }

     Collection c = localids.values();
     // This local array shadows the lastSyncItems field; removals and the saves below act on this
     // copy, and the field is left as it was.
     SyncItem[] lastSyncItems = (SyncItem[])c.toArray( new SyncItem[0] );


     if( lastSyncItems != null ) {

       boolean changed = false;
       String startPath = item.getFilePath();
       File tf = new File(startPath);
       String startPar = tf.getParent();

       // Loop through sync items
       startPath = startPar;
       for( int i = 0; i < lastSyncItems.length; i++ ) {

         // Check if paused
         pauseCheck();

         // At every 1000, commit update (if necessary)
         if( changed && (lastSyncItems.length % 1000) == 0  ) {

           changed = false;

           // Save
           String res = com.brivolor.io.xml.
             XMLUtility.encodeUnicodeUTF8(lastSyncItems);

           // Attempt softly
           int icount = 0;

           // Only a FileNotFoundException whose message contains "access is denied" is retried;
           // any other message, or none, is rethrown. After the tenth failure the loop gives up
           // without writing and without an error, having slept nine times for 500 ms, about 4.5
           // seconds in all.
           while( true ) {

             try {

               // Save
               com.brivolor.io.FileUtility.
                write(item.getIdCacheFile(),
                  res.getBytes("UTF-8"));

               break;
             }
             catch(java.io.FileNotFoundException ioe) {

               String m =
                 ioe.getMessage();

               if( m == null ||
                   m.toLowerCase().indexOf(
                       "access is denied") < 0 ) {

                 throw new
                   com.brivolor.exception.
                   DataResourceException(ioe.getMessage(), ioe);

               }

               // Check count
               icount++;
               if( icount >= 10 ) {

                 break;
               }

               // Wait a moment and try again...
               try {

                 Thread.sleep(500);
               }
               catch(InterruptedException ie) {

                 throw new DataResourceException(
                   ie.getMessage(), ie);

               }
               catch(ThreadDeath tdd) {

                 throw tdd;
               }
               catch(Exception de) { }

             }
             catch(java.io.IOException ioe) {

               throw new
                 com.brivolor.exception.
                 DataResourceException(ioe.getMessage(), ioe);
             }

           }

         }

         String id = null;

         try {

           // Pull up sync item
           SyncItem si = lastSyncItems[i];
           if( si != null ) {

             // Gather id
             id = si.getId();

             // Ensure id is not null
             if( id != null && id.length() > 0 ) {

               // Pull up file name
               String p = si.getFileName();

               // Check if encoded
               boolean encoded = false;

               File f = new File(p);
               boolean exist = false;

               // When the stored name does not exist, the XML-encoded form of the name is tried; p
               // then holds that encoded form for the comparisons below.
               if( f.exists() ) {

                 exist = true;
               }
               else {

                 // Check if encoded
                 p =
                   com.brivolor.io.xml.
                     XMLUtility.encodeString(p);

                 f = new File(p);

                 if( f.exists() ) {

                   encoded = true;
                   exist = true;
                 }
               }

               if( exist ) {

                 // Pull up file
                 HierarchyFile hf =
                   re.getRemoteFileUsingFields(
                     id, null);

                 // Ensure file exists
                 if( hf != null ) {

                   // Pull out path
                   String path = hf.getPath();

                   // Check parent folder
                   HierarchyObject parp =
                     hf.getParent();

                   if( parp != null ) {

                     // Pull up ID
                     Id pid = parp.getId();
                     if( pid != null ) {

                       // Override path to get remote file path
                       path =
                         re.getRemoteFilePath(pid.toString());

                       if( path == null ) {

                         // Use default
                         path = hf.getPath();
                       }
                     }
                   }

                    if( path != null ) {

                      // Append this path to start path
                      String appendedPath =
                        startPath+File.separator+path+
                          File.separator+f.getName();

                      appendedPath =
                        com.brivolor.io.FileUtility.
                         getSafeFullDirectoryName(
                           appendedPath);

                      String encodedPath =
                        com.brivolor.io.xml.XMLUtility.encodeString(appendedPath);

                      File localtest = new
                        File(appendedPath);

                      File localencodedtest = new
                        File(encodedPath);

                      // Determine if this is changed
                      if( isInsideFolder(
                           new File(String.valueOf(startPath)), localtest) &&
                       !localtest.equals(f) &&
                       !localencodedtest.equals(f) &&
                       !appendedPath.equalsIgnoreCase(p) &&
                       !encodedPath.equalsIgnoreCase(p) ) {

                        // Force create
                        com.brivolor.io.FileUtility.
                          createDirectory(localtest, false);

                        // Now force move
                        com.brivolor.io.FileUtility.
                          move(f, localtest);

                        // Set change
                        si.setFileName(
                          localtest.getCanonicalPath());

                        changed = true;
                        count++;

                        // counter is optional; count, the return value, is tracked separately.
                        if( counter != null ) {

                          counter.setValue(
                             counter.getValue()+1);
                        }

                        // Now look at parent and see if
                        //  need to remove
                        File pf = f.getParentFile();

                        // After a move the old folder is deleted if it is now empty. list() also
                        // returns null when pf is not a readable directory, and then a delete is
                        // attempted as well. File.delete reports failure by returning false, so a
                        // folder that cannot be deleted is left in place without notice.
                        String[] children = pf.list();
                        if( children == null ||
                             children.length <= 0 ) {

                          // Delete
                          try {

                            pf.delete();
                          }
                          catch(Exception e) { }

                        }

                      }

                    }

                  }

               }

             }

           }

         }
         catch(ThreadDeath tdd) {

           throw tdd;
         }
         catch(Throwable t) {

           String m = t.getMessage();
           if( m != null ) {

             // The remote object for this cached id is gone, which is recognized only by this
             // message text, matched without regard to case. The entry is dropped from the local
             // array, i is stepped back so the element shifted into slot i is still visited, and
             // changed forces the shortened list to be saved.
             int index = m.toLowerCase().indexOf("there is no object with id ");
             if( index >= 0 ) {

               // Remove from list
               lastSyncItems = (SyncItem[])ArrayUtility.removeFromArray( lastSyncItems, i );

               // Set removal
               i = i -1;

               // Indicate change occurred
               changed = true;

               continue;
             }
           }

           DataResourceException nr = new  DataResourceException( "An error occurred while trying " +
             "to check on file path for file id '"+id+"'," +
             " but sync is continuing: "+t.getMessage(), t);

           log(nr, "error", re);
         }
       }

       if( changed ) {

         // Save
         String res = com.brivolor.io.xml.
           XMLUtility.encodeUnicodeUTF8(lastSyncItems);

         // Attempt softly
         int icount = 0;

         // Same retry rule as the periodic save: up to ten attempts 500 ms apart, giving up
         // silently on repeated "access is denied".
         while( true ) {

           try {

             // Save
             com.brivolor.io.FileUtility.
              write(item.getIdCacheFile(),
                res.getBytes("UTF-8"));

             break;
           }
           catch(java.io.FileNotFoundException ioe) {

             String m =
               ioe.getMessage();

             if( m == null ||
                 m.toLowerCase().indexOf(
                     "access is denied") < 0 ) {

               throw new
                 com.brivolor.exception.
                 DataResourceException(ioe.getMessage(), ioe);

             }

             // Check count
             icount++;
             if( icount >= 10 ) {

               break;
             }

             // Wait a moment and try again...
             try {

               Thread.sleep(500);
             }
             catch(InterruptedException ie) {

               throw new DataResourceException(
                 ie.getMessage(), ie);

             }
             catch(ThreadDeath tdd) {

               throw tdd;
             }
             catch(Exception de) { }

           }
           catch(java.io.IOException ioe) {

             throw new
               com.brivolor.exception.
               DataResourceException(ioe.getMessage(), ioe);
           }

         }

       }
     }


     return count;
  }

  /****************
   * Determine whether a file lies within a folder
   * ***************** */
  private static boolean isInsideFolder(File base, File target)
    throws java.io.IOException {

    // Both paths are canonicalized and base gets a trailing separator, so /data/sync2/a.txt does
    // not count as inside /data/sync, and base itself is not inside base. The prefix test is
    // case-sensitive, unlike the equalsIgnoreCase path checks elsewhere in this class.
    String basePath = base.getCanonicalPath();
    if( !basePath.endsWith(File.separator) ) {

      basePath = basePath+File.separator;
    }

    return target.getCanonicalPath().startsWith(basePath);
  }

}
