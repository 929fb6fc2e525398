/*
 * Holds the settings of a file system monitor engine as mutable fields, each with a getter and a
 * setter, on top of the engine name and other state kept by DistributedEngineInitializer. Nothing
 * here checks or combines values: every setter stores its argument as given, null included, and
 * every getter returns the field as it stands. The defaults declared below apply until a setter
 * runs.
 */
package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngineInitializer;

public class FileSystemMonitorEngineInitializer extends DistributedEngineInitializer {

   /**
    * Pinned so that serialized copies stay readable while the class changes in compatible ways;
    * changing it makes Java serialization reject data written with the old value.
    */
   static final long serialVersionUID = -5457596160988448347L;

   private String printerDriverEngineName = "Printer Driver Engine";

   private boolean confirmFileSystemCapture = false;

   private String documentIndexSubDir = "es_image_printer_driver";
   /**
    * The default file name begins with the default sub directory name, but neither setter updates
    * the other field, so the two must be kept in step by hand.
    */
   private String documentIndexFileName = "es_image_printer_driver_documentIndex.dat";

   private String processString = "process";

   /**
    * Defaults to 20. If this value is handed to FileSystemMonitorThread as its sleep time, the
    * thread raises anything below 100 to 100, so 20 becomes 100.
    */
   private long sleepTime = 20;

   private boolean deleteParentDirectory = false;

   /**
    * Stored as the literal token %temp%; no code in this class expands it into a real directory.
    */
   private String documentIndexFilePath = "%temp%";
   private boolean ignoreDocumentIndexFile = false;
   private boolean quitAfterProcess = false;
   private boolean deleteDocumentIndexSubDir = true;

   private boolean useSubDirectories = true;

   private boolean showSystemTrayIcon = true;

   /**
    * This field, spoolProcessor and openFileCopyAppPath start as null, so callers must handle a
    * null from their getters until a setter has run.
    */
   private String spoolFilePath = null;
   private String spoolProcessor = null;

   private String openFileCopyAppPath = null;

   public FileSystemMonitorEngineInitializer() {

   }

   /**
    * Passes the engine name to the superclass; every field here keeps its declared default, as
    * with the no-argument constructor.
    */
   public FileSystemMonitorEngineInitializer(String engineName) {
      super(engineName);

   }

   public String getProcessString() {
      return processString;
   }

   public void setProcessString(String value) {
      processString = value;
   }

   public String getDocumentIndexFileName() {
      return documentIndexFileName;
   }

   public void setDocumentIndexSubDir(String value) {
      documentIndexSubDir = value;
   }

   public String getDocumentIndexSubDir() {
      return documentIndexSubDir;
   }

   public void setDocumentIndexFileName(String value) {
      documentIndexFileName = value;
   }

   public String getPrinterDriverEngineName() {
      return printerDriverEngineName;
   }

   public void setPrinterDriverEngineName(String value) {
      printerDriverEngineName = value;
   }

   public boolean getConfirmFileSystemCapture() {
      return confirmFileSystemCapture;
   }

   public void setConfirmFileSystemCapture(boolean value) {
      confirmFileSystemCapture = value;
   }

   public long getSleepTime() {
      return sleepTime;
   }

   public void setSleepTime(long value) {
      sleepTime = value;
   }

   public boolean getDeleteParentDirectory() {
      return deleteParentDirectory;
   }

   public void setDeleteParentDirectory(boolean value) {
      deleteParentDirectory = value;
   }

   public String getDocumentIndexFilePath() {
      return documentIndexFilePath;
   }

   public void setDocumentIndexFilePath(String value) {
      documentIndexFilePath = value;
   }

   public String getSpoolFilePath() {
      return spoolFilePath;
   }

   public void setSpoolFilePath(String value) {
      spoolFilePath = value;
   }

   public String getSpoolProcessor() {
      return spoolProcessor;
   }

   public void setSpoolProcessor(String value) {
      spoolProcessor = value;
   }

   public boolean getIgnoreDocumentIndexFile() {
      return ignoreDocumentIndexFile;
   }

   public void setIgnoreDocumentIndexFile(boolean value) {
      ignoreDocumentIndexFile = value;
   }

   public boolean getQuitAfterProcess() {
      return quitAfterProcess;
   }

   public void setQuitAfterProcess(boolean value) {
      quitAfterProcess = value;
   }

   public void setDeleteDocumentIndexSubDir(boolean value) {
      deleteDocumentIndexSubDir = value;
   }

   public boolean getDeleteDocumentIndexSubDir() {
      return deleteDocumentIndexSubDir;
   }

   public boolean getUseSubDirectories() {
      return useSubDirectories;
   }

   public void setUseSubDirectories(boolean value) {
      useSubDirectories = value;
   }

   public boolean getShowSystemTrayIcon() {
      return showSystemTrayIcon;
   }

   public void setShowSystemTrayIcon(boolean value) {
      showSystemTrayIcon = value;
   }

   public String getOpenFileCopyAppPath() {
      return openFileCopyAppPath;
   }

   public void setOpenFileCopyAppPath(String value) {
      openFileCopyAppPath = value;
   }

}
