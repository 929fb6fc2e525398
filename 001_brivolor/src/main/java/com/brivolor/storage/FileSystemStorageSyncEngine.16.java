package com.brivolor.storage;

import com.brivolor.data.GUIDId;
import com.brivolor.data.IntValue;
import com.brivolor.data.LongValue;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.hierarchy.HierarchyFile;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.hierarchy.HierarchyFolderType;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.FileUtility;
import com.brivolor.io.xml.XMLUtility;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
* A distributed engine that synchronizes files and folders between a file system
* directory and a remote server.
*/
public class FileSystemStorageSyncEngine extends DistributedEngine implements ActionListener, MouseListener {
/**
Lock object used when reading the local file id caches.
*/
private Object criticalSection = new Object();

/**
Messages about the files last synced.
*/
private ArrayList lastFilesSynced = new ArrayList();

private boolean checkDirectoryForFileSynchronizePush(HashMap ignoreList, HashMap folderHash, RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, String remoteParentId, String fullpath, File directory, String startTag, IntValue counter) throws DataResourceException {
if (!isAvailable()) {
debug(this, getName() + " is not available.  Process aborted.");
return false;
}
pauseCheck();
if (ignoreFile(item, directory)) {
return false;
}
if (ignoreFolder(item, directory.getAbsolutePath())) {
return false;
}
if (isInIgnoreList(ignoreList, directory.getName(), remoteParentId)) {
return false;
}

boolean processed = false; 
try {
File[] fs = null;
try {
fs = FileUtility.getFiles(directory, (byte) 1, false);
} catch (IOException ioe) {
throw new DataResourceException(ioe.getMessage(), ioe);
}

if (fs != null && fs.length > 0) {
if (!isAvailable()) { 
debug(this, getName() + " is not available.  Process aborted.");
return false;
}

boolean ignore = hasIgnoreFile(fs);

if (ignore) {
return false;
}

pauseCheck();

File[] subs = null;
if (item.getUseSubDirectories()) {
try {
subs = FileUtility.getDirectories(directory, false);
} catch (IOException ioe) {
throw new DataResourceException(ioe.getMessage(), ioe);
}
}

if ((fs != null && fs.length > 0) || (subs != null && subs.length > 0)) {
if (!isAvailable()) { 
debug(this, getName() + " is not available.  Process aborted.");
return false;
}
pauseCheck();

boolean found = false;
HierarchyFolder fold = re.getRemoteFolder(remoteParentId);
if (fold != null) {
HierarchyObject child = re.getRemoteMostRecentFolderChildByName(fold.getId().toString(), directory.getName());

HierarchyObject[] children = null;

if (fs != null && fs.length > 0) {

if (child != null) { 
found = true;
fold = (HierarchyFolder) child;			
}

if (!isAvailable()) { 
debug(this, getName() + " is not available.  Process aborted.");
return false;
}
pauseCheck();

if (!found) {
String folderType = item.getFolderType();
if (folderType != null) {
folderType = StringValue.expandString(folderType, true, null, null);
}
HierarchyFolderType hft = re.getRemoteFolderType(folderType);
if (hft == null) {
throw new DataResourceException("There is no folder type '" + folderType + "'");
}
String dirName = directory.getName();
String folderId = null;
try {
folderId = re.saveNewFolder(dirName, fold.getId().toString(), hft.getId().toString());
} catch (DataResourceException dl) {
String dlm = dl.getMessage();
if (dlm != null && dlm.toLowerCase().indexOf("ignore list") >= 0) {
addToIgnoreList(ignoreList, dirName, fold.getId().toString());
return false;
} else {
throw dl;
}
}
if (!isAvailable()) { 
debug(this, getName() + " is not available.  Process aborted.");
return false;
}
pauseCheck();

fold = re.getRemoteFolder(folderId);
HierarchyObject[] flds = { fold };
children = null;
} else {
children = re.getRemoteFolderChildren(fold.getId().toString());
} 

for (int w = 0; w < fs.length; w++) {
if (!isAvailable()) { 
debug(this, getName() + " is not available.  Process aborted.");
return false;
}
if (ignoreFile(item, fs[w])) {
continue;
}
if (ignoreFolder(item, fs[w].getParent())) {
continue;
}
pauseCheck();

try {
boolean skip = false;
found = false;
File f = fs[w];
try {
fullpath = f.getCanonicalPath();
} catch (IOException ioe) {
throw new DataResourceException(ioe.getMessage(), ioe);
}

HierarchyObject foundFile = null;
int cnt = 0;
if (children != null) {
for (int y = 0; y < children.length; y++) {
if (children[y] != null) {
String nm = children[y].getName();
if (nm.equalsIgnoreCase(f.getName()) && (children[y] instanceof HierarchyFile)) {
found = true;
foundFile = children[y];
cnt++;
break;
}
}
}
}
if (cnt > 1) {
throw new DataResourceException("Push failed: There is more than one child named '" + foundFile.getName() + "' in '" + fold.getId() + "'");
}

long localCacheLastModified = 0;
long localCacheSize = 0;
String md5 = null;

// If still not found, check the local cache.
if (!found) {
TimestampValue cacheTS = new TimestampValue();
LongValue cacheSize = new LongValue(0L);
StringValue md5sv = new StringValue();
String oldFileId = getLocalFileId(re, item, f, true, cacheTS, cacheSize, md5sv);
if (oldFileId != null) {
// Found in the local cache; keep its cached size, date and checksum.
localCacheSize = cacheSize.getValue();
if (cacheTS.getValue() != null) {
localCacheLastModified = cacheTS.getValue().getTime();
}
md5 = md5sv.getValue();
foundFile = new HierarchyFile(new GUIDId(oldFileId));
found = true;
}
}

if (!found) { 
boolean ok = true;
String ext = FileUtility.getSuffix(f);
if (ext != null) {
if (ext.equalsIgnoreCase("estmp") || ext.equalsIgnoreCase("esold") || ext.equalsIgnoreCase("writing") || ext.equalsIgnoreCase("essync") || ext.equalsIgnoreCase("tmp")) {
ok = false;
}
}
if (ok) {
String folderId = fold.getId().toString();
String fileId = pushLocalFile(ignoreList, re, f, folderId, startTag, counter, item);

if (fileId != null) {
processed = true;
}
}
} else {
String folderId = null;
if (fold != null) {
folderId = fold.getId().toString();
} else {
folderId = remoteParentId;
}
if (item.getSynchronizeUpdatesByDate()) {
processed = pushIfLocalNewer(ignoreList, re, item, folderId, f, foundFile.getId().toString(), true, startTag, counter, true, localCacheLastModified, localCacheSize, md5);
} else {
processed = pushIfLocalDifferent(ignoreList, re, item, folderId, f, foundFile.getId().toString(), true, startTag, counter, md5);
}
} 
} catch (ThreadDeath tdd) {
throw tdd;
} catch (DataResourceException dre) {
if (item.getAbortOnError()) {
throw dre;
} else {
DataResourceException nr = new DataResourceException("An error occurred for '" + fs[w].getCanonicalPath() + "', but sync is continuing: " + dre.getMessage(), dre);
log(nr, "error", re);
}
} catch (Throwable t) {
if (item.getAbortOnError()) {
throw new DataResourceException(t.getMessage(), t);
} else {
DataResourceException nr = new DataResourceException("An error occurred for '" + fs[w].getCanonicalPath() + "', but sync is continuing: " + t.getMessage(), t);
log(nr, "error", re);
}
}
}


if (children != null) {
for (int y = 0; y < children.length; y++) {
if (children[y] != null) {
try {
String nm = children[y].getName();
found = false;
if (children[y] instanceof HierarchyFile) {
for (int w = 0; w < fs.length; w++) {
File f = fs[w];
if (nm.equalsIgnoreCase(f.getName())) {
found = true;
break;
}
}

if (!found) {
re.deleteRemoteObject(children[y].getId().toString());
lastFilesSynced.add(children[y].getId() + " deleted from the server.");
notifyFilesSynced();
counter.setValue(counter.getValue() + 1);
updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
if (!isAvailable()) { 
debug(this, getName() + " is not available.  Process aborted.");
return false;
}
pauseCheck();
}

} else { // it's a folder
for (int w = 0; w < subs.length; w++) {
File f = subs[w];
if (nm.equalsIgnoreCase(f.getName())) {
found = true;
break;
}
}

if (!found) {
re.deleteRemoteObject(children[y].getId().toString());
lastFilesSynced.add(children[y].getId() + " deleted from the server.");
notifyFilesSynced();
counter.setValue(counter.getValue() + 1);
updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
if (!isAvailable()) { 
debug(this, getName() + " is not available.  Process aborted.");
return false;
}
pauseCheck();
}
}
} catch (ThreadDeath tdd) {
throw tdd;
} catch (DataResourceException dre) {
if (item.getAbortOnError()) {
throw dre;
} else {
DataResourceException nr = new DataResourceException("An error occurred for '" + children[y].getId() + "', but sync is continuing: " + dre.getMessage(), dre);
log(nr, "error", re);
}
} catch (Throwable t) {
if (item.getAbortOnError()) {
throw new DataResourceException(t.getMessage(), t);
} else {
DataResourceException nr = new DataResourceException("An error occurred for '" + children[y].getId() + "', but sync is continuing: " + t.getMessage(), t);
log(nr, "error", re);
}
}
}
}
}
}

if (item.getUseSubDirectories()) {
if (subs != null && subs.length > 0) {

for (int z = 0; z < subs.length; z++) {
if (!isAvailable()) { 
debug(this, getName() + " is not available.  Process aborted.");
return false;
}
pauseCheck();

String nfp = null;

try {
try {
nfp = subs[z].getCanonicalPath();
} catch (IOException ioe) {
throw new DataResourceException(ioe.getMessage(), ioe);
}

boolean foundsub = false;

if (children != null) {
for (int i = 0; i < children.length; i++) {
if (children[i] instanceof HierarchyFolder) {
if (((HierarchyFolder) children[i]).getName().equalsIgnoreCase(subs[z].getName())) {
processed = checkDirectoryForFileSynchronizePush(ignoreList, folderHash, re, item, fold.getId().toString(), nfp, subs[z], startTag, counter);
foundsub = true;
break;
}
}
}
}

if (!foundsub) {
processed = checkDirectoryForFileSynchronizePush(ignoreList, folderHash, re, item, fold.getId().toString(), nfp, subs[z], startTag, counter);
}
} catch (ThreadDeath tdd) {
throw tdd;
} catch (DataResourceException dre) {
if (item.getAbortOnError()) {
throw dre;
} else {
DataResourceException nr = new DataResourceException("An error occurred for '" + subs[z].getCanonicalPath() + "', but sync is continuing: " + dre.getMessage(), dre);
log(nr, "error", re);
}
} catch (Throwable t) {
if (item.getAbortOnError()) {
throw new DataResourceException(t.getMessage(), t);
} else {
DataResourceException nr = new DataResourceException("An error occurred for '" + subs[z].getCanonicalPath() + "', but sync is continuing: " + t.getMessage(), t);
log(nr, "error", re);
}
}


}
}
}

return processed;
} else { // else for if there is a remote folder.
String rf = item.getRemoteFolder();
if (rf != null) {
rf = StringValue.expandString(rf, true, null, null);
}
throw new DataResourceException("There is no remote folder '" + rf + "'");
}
} else {
return false;
}
} else {

HierarchyFolder fold = re.getRemoteFolder(remoteParentId);
if (fold != null) {
HierarchyObject child = re.getRemoteMostRecentFolderChildByName(fold.getId().toString(), directory.getName());
if (child != null && (child instanceof HierarchyFolder)) {
fold = (HierarchyFolder) child;

if (!isAvailable()) { 
debug(this, getName() + " is not available.  Process aborted.");
return false;
}
pauseCheck();

re.deleteRemoteObject(fold.getId().toString());
lastFilesSynced.add(fold.getId() + " deleted from the server.");
notifyFilesSynced();
counter.setValue(counter.getValue() + 1);
updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
return true;
}
}

return false;
}
} catch (IOException ioe) {
throw new DataResourceException(ioe.getMessage(), ioe);
}
}


@SuppressWarnings("unchecked")
private HashMap getLocalFileIds(FileSystemStorageSyncSourceItem item, File directory, HashMap ids, HashMap rids, int level, boolean removeUnmatched) throws DataResourceException {
String par = null;
String cacheFile = item.getIdCacheFile();
try {
if (cacheFile != null && cacheFile.length() > 0) {
par = cacheFile;
} else {
par = getWorkingDirectory() + File.separator + "ids.essync";
}
} catch (Exception ex) {
throw new DataResourceException(ex.getMessage(), ex);
}
ids = getLocalFileIds(directory, ids, rids, level, removeUnmatched, false, par);
try {
par = directory.getCanonicalPath() + File.separator + "ids.essync";
} catch (Exception ex) {
throw new DataResourceException(ex.getMessage(), ex);
}
ids = getLocalFileIds(directory, ids, rids, level, removeUnmatched, true, par);
return ids;
}

/**
Reads the id cache file par and adds its entries to ids, or to rids when their file
no longer exists. When keepProcessing is set, the ids.essync files of the subdirectories
are read too, down to 30 levels.

@param	directory The directory to be processed.
@param	ids The existing ID TO FILE HASH.
@returns The ids that were added to.
*/
@SuppressWarnings("unchecked")
private HashMap getLocalFileIds(File directory, HashMap ids, HashMap rids, int level, boolean removeUnmatched, boolean keepProcessing, String par) throws DataResourceException {
if (level >= 30) {
return ids;
}

try {

synchronized (criticalSection) {

if (FileUtility.exists(par)) {
byte[] bs = FileUtility.read(par);
SyncItem[] cp = (SyncItem[]) XMLUtility.decode(bs);
if (cp == null) {
				
} else {
File pf = new File(par);
boolean exists = false;
for (int x = 0; x < cp.length; x++) {
String fn = cp[x].getFileName();
if (FileUtility.exists(fn)) {
exists = true;
} 

try {
fn = XMLUtility.decodeString(fn);
cp[x].setFileName(fn);
} catch (Exception de) {
}

if (!FileUtility.exists(fn) && !exists) {
rids.put(cp[x].getId(), cp[x]);
if (removeUnmatched) {
removeLocalFileId(pf, cp[x].getId(), par);
}
} else {
ids.put(cp[x].getId(), cp[x]);
}
}
}
}
if (keepProcessing) {
File[] fs = directory.listFiles();
if (fs != null) {
for (int z = 0; z < fs.length; z++) {
if (fs[z].isDirectory()) {
String par2 = fs[z].getCanonicalPath() + File.separator + "ids.essync";

getLocalFileIds(fs[z], ids, rids, level + 1, removeUnmatched, keepProcessing, par2);
}
}
}
}
}

return ids;
} catch (IOException ioe) {
throw new DataResourceException(ioe.getMessage(), ioe);
}
}

}
