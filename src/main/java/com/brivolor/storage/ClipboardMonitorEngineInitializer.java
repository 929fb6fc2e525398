package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngineInitializer;

/**
 * An XML serializable/deserializable class that is used to initialize Clipboard Monitor Engine
 * objects: the printer driver (or launcher) engine that prints what is captured, which kinds of
 * clipboard content are captured, and whether to confirm each capture and clear the clipboard
 * after it.
 */
public class ClipboardMonitorEngineInitializer extends DistributedEngineInitializer {

   private String printerDriverEngineName = "Printer Driver Engine";

   private boolean confirmClipboardCapture = false;

   private boolean clearClipboardAfterCapture = false;

   private boolean captureHtml = true;

   private boolean captureText = true;

   private boolean captureFiles = true;

   private boolean showSystemTrayIcon = true;

   public ClipboardMonitorEngineInitializer() {

   }

   public ClipboardMonitorEngineInitializer(String engineName) {
      super(engineName);
   }

   public String getPrinterDriverEngineName() {
      return printerDriverEngineName;
   }

   public void setPrinterDriverEngineName(String value) {
      printerDriverEngineName = value;
   }

   public boolean getConfirmClipboardCapture() {
      return confirmClipboardCapture;
   }

   public void setConfirmClipboardCapture(boolean value) {
      confirmClipboardCapture = value;
   }

   public boolean getClearClipboardAfterCapture() {
      return clearClipboardAfterCapture;
   }

   public void setClearClipboardAfterCapture(boolean value) {
      clearClipboardAfterCapture = value;
   }

   public boolean getCaptureHtml() {
      return captureHtml;
   }

   public void setCaptureHtml(boolean value) {
      captureHtml = value;
   }

   public boolean getCaptureText() {
      return captureText;
   }

   public void setCaptureText(boolean value) {
      captureText = value;
   }

   public boolean getCaptureFiles() {
      return captureFiles;
   }

   public void setCaptureFiles(boolean value) {
      captureFiles = value;
   }

   public boolean getShowSystemTrayIcon() {
      return showSystemTrayIcon;
   }

   public void setShowSystemTrayIcon(boolean value) {
      showSystemTrayIcon = value;
   }

}
