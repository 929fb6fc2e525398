/*
 * Holds the settings of an image directory import engine as plain fields with defaults, on top of
 * the settings its superclass keeps. Each setter stores its argument as given, with no range or
 * null check, and each getter returns the stored value. The settings panel in this package loads
 * an instance into its controls and later writes the controls back into that same object, so one
 * instance is edited in place rather than copied.
 */
package com.brivolor.storage;

import com.brivolor.imaging.JAIEncoderUtility;

/**
 * Adds image, viewer, PDF and external-program options to the superclass's directory import
 * options, such as output directory and auto-rename flags.
 */
public class ImageDirectoryImportEngineInitializer extends DirectoryImportEngineInitializer {
  /**
   * Java serialization uses this identifier when the class is serializable, so streams written
   * under another value fail to read back.
   */
  static final long serialVersionUID = 5866983868574799952L;

  /**
   * The panel overwrites this with the selected image format combo entry's text, so after an OK it
   * holds that display string rather than this default.
   */
  String encodeFormat = "png";
  /**
   * These five fields have package access, so other classes in com.brivolor.storage can read or
   * change them without the accessors.
   */
  boolean encodeImages = true; 
  boolean launchDefaultViewer = false;
  boolean passAllFilesToDefaultViewer = false;
  boolean storeFilesLocally = true;
  /**
   * Null until set; the panel writes its text field here, so after an OK it holds a string,
   * possibly empty, never null.
   */
  private String consoleProgramToExecute = null;
  private boolean showConsoleProgramOutput = true;
  /**
   * The panel enables its maximum size field only while this flag's checkbox is selected.
   */
  private boolean forceImageSize = false;
  /**
   * The panel stores 0 here when its text field is empty or does not parse as an integer, so 0 can
   * appear even though the default is 150.
   */
  private int maxImageSize = 150;
  /**
   * Both TIFF defaults come from JAIEncoderUtility constants, and the panel edits neither of them.
   */
  private String binaryTiffCompression = JAIEncoderUtility.TIFF_G4_COMPRESSION;
  private String colorTiffCompression = JAIEncoderUtility.TIFF_LZW_COMPRESSION;
  /**
   * Defaults to 0.5; the setter accepts any float, including values outside 0 to 1.
   */
  private float jpeg2000Compression = .5f;
  /**
   * The panel stores the value returned by ImageUtility.getColorFormat for the selected display
   * name, not the display name itself.
   */
  private String colorFormat = "default";
  private boolean packageInZipFile = false;
  /**
   * Frame delay and repeat are not exposed in the panel, so only code calling these setters
   * changes them.
   */
  private int animatedGifFrameDelay = 1000;
  private boolean animatedGifRepeat = true;
  /**
   * Defaults to 200; the setter accepts zero or negative values unchanged.
   */
  private int pdfExtractionDPI = 200;
  /**
   * The decoder plugin starts as "pdfview" and its path starts null; neither has a control in the
   * panel.
   */
  private String pdfDecoderPlugin = "pdfview";		
  private String pdfDecoderPluginPath = null;
  private String javaClassToExecute = null;
  private boolean changeFilePermissions = false;
  private String changeFilePermissionsExecutable = null;
  private String pdfPassword = null;
  private boolean forceMovePDFs = false;

  /**
   * The superclass constructor sets up the shared import settings, and the field defaults above
   * apply after it.
   */
  public ImageDirectoryImportEngineInitializer(){
    super();
  }
  
  /**
   * Passes the engine name to the superclass, and the image defaults are the same as with the
   * no-argument constructor.
   */
  public ImageDirectoryImportEngineInitializer(String engineName){
    super(engineName);
  }
  
  public  void setEncodeFormat(String value){
    encodeFormat = value;
  }
  
  public  String getEncodeFormat(){
    return encodeFormat;
  }
 
  public  void setEncodeImages(boolean value){
    encodeImages = value;
  }
  
  public  boolean getEncodeImages(){
    return encodeImages;
  }  

 
  public  void setLaunchDefaultViewer(boolean value){
    launchDefaultViewer = value;
  }

  public  boolean getLaunchDefaultViewer(){
    return launchDefaultViewer;
  }

  public  void setPassAllFilesToDefaultViewer(boolean value){
    passAllFilesToDefaultViewer = value;
  }

  public  boolean getPassAllFilesToDefaultViewer(){
    return passAllFilesToDefaultViewer;
  }


  public  void setStoreFilesLocally(boolean value){
    storeFilesLocally = value;
  }

  public  boolean getStoreFilesLocally(){
    return storeFilesLocally;
  }

  public String getConsoleProgramToExecute() {
    return consoleProgramToExecute;
  }

  public void setConsoleProgramToExecute(String value) {
    consoleProgramToExecute = value;
  }

  public boolean getShowConsoleProgramOutput() {
    return showConsoleProgramOutput;
  }

  public void setShowConsoleProgramOutput(boolean value) {
    showConsoleProgramOutput = value;
  }  
  
  public boolean getForceImageSize(){
    return forceImageSize;
  }
  
  public void setForceImageSize(boolean value){
    forceImageSize = value;
  }
  

  public int getMaxImageSize(){
    return maxImageSize;
  }
  
  public void setMaxImageSize(int value){
    maxImageSize = value;
  }  
  
  public String getBinaryTiffCompression(){
    return binaryTiffCompression;
  }
  
  public void setBinaryTiffCompression(String value){
    binaryTiffCompression = value;
  }  
  
  public String getColorTiffCompression(){
    return colorTiffCompression;
  }
  
  public void setColorTiffCompression(String value){
    colorTiffCompression = value;
  }  
  
  public float getJPEG2000Compression(){
    return jpeg2000Compression;
  }
  
  public void setJPEG2000Compression(float value){
    jpeg2000Compression = value;
  }   
  
  public String getColorFormat(){
    return colorFormat;
  }
  
  public void setColorFormat(String value){
    colorFormat = value;
  }    

  public boolean getPackageInZipFile(){
    return packageInZipFile;
  }
  
  public void setPackageInZipFile(boolean value){
    packageInZipFile = value;
  }  
  
  public int getAnimatedGifFrameDelay(){
    return animatedGifFrameDelay;
  }
  
  public void setAnimatedGifFrameDelay(int value){
    animatedGifFrameDelay = value;
  }  
  
  public boolean getAnimatedGifRepeat(){
    return animatedGifRepeat;
  }
  
  public void setAnimatedGifRepeat(boolean value){
    animatedGifRepeat = value;
  }  
  
  public void setPDFExtractionDPI(int value){
    pdfExtractionDPI = value;
  }  
  
   public int getPDFExtractionDPI(){
    return  pdfExtractionDPI;
  }     		
  
  public String getPDFDecoderPluginPath(){
    return pdfDecoderPluginPath;
  }
  
  public void setPDFDecoderPluginPath(String value){
    pdfDecoderPluginPath  = value;
  }  
  
  public String getPDFDecoderPlugin(){
    return pdfDecoderPlugin;
  }
  
  public void setPDFDecoderPlugin(String value){
    pdfDecoderPlugin  = value;
  }    
  
  public String getJavaClassToExecute() {
    return javaClassToExecute;
  }

  public void setJavaClassToExecute(String value) {
    javaClassToExecute = value;
  }
  
  public boolean getChangeFilePermissions(){
    return changeFilePermissions;
  } 
  
  public void setChangeFilePermissions(boolean value){
    changeFilePermissions = value;
  }
  
  public String getChangeFilePermissionsExecutable(){
    return changeFilePermissionsExecutable;
  }
  
  public void setChangeFilePermissionsExecutable(String value){
    changeFilePermissionsExecutable = value;
  }   
  
  public String getPDFPassword(){
    return pdfPassword;
  }
  
  public void setPDFPassword(String value){
    pdfPassword = value;
  }     

  public boolean getForceMovePDFs(){
    return forceMovePDFs;
  }

  public void setForceMovePDFs(boolean value){
    forceMovePDFs = value;
  }
}
