/*
 * Polls a FileSystemMonitorEngine in a loop, calling checkFileSystem and then sleeping sleepTime
 * milliseconds before the next pass. With a display present, run() starts a SwingWorker that runs
 * the loop; when headless, the loop runs on this thread.
 */
package com.brivolor.storage;

import com.brivolor.exception.BaseException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.gui.swing.SwingWorker;

public class FileSystemMonitorThread extends Thread{

   FileSystemMonitorEngine engine = null;
   long sleepTime = 100;

   public FileSystemMonitorThread(FileSystemMonitorEngine engine, long sleepTime){
      this.engine = engine;
      // Clamps the pause to at least 100 ms: a request of 20 becomes 100, while 250 stays 250.
      if(sleepTime < 100){
         sleepTime = 100;
      }

      this.sleepTime = sleepTime;

   }

   public void run(){
      if( !GUIUtility.isHeadless() ){
         final FileSystemMonitorThread monitorThread = this;
         SwingWorker worker = new SwingWorker() {

            @Override
            public Object construct() {

               monitorThread.run( true );
               return null;
            }
            
         };
         
         worker.start();         
         
      }else{
         run( true );
      }
   }
   
   public void run(boolean repeat){

      while(true){

         try{
            // A true result ends the loop only when the engine is set to quit after processing;
            // otherwise polling continues.
            boolean cancelProcess = this.engine.checkFileSystem();

            if(cancelProcess){
               if( engine.getQuitAfterProcess() ){
                  return;
               }
            }

         }catch(BaseException ex){
            this.engine.log(ex, "error");
            GUIEngine.showFriendlyErrorDialog(ex, "the ES File System Monitor Thread");

            String message = ex.getMessage();
            if(message != null){
               message = message.toLowerCase();

               // Lower-casing first makes the match ignore case, so a message such as Demo Expired
               // exits the JVM with status 0.
               if(message.indexOf("demo") >= 0 && message.indexOf("expired") >= 0){
                  System.exit(0);
               }
            }
         }
         catch(ThreadDeath td){
            // Rethrown so that stopping the thread is not swallowed by the Throwable catch below.
            throw td;
         }
         catch(Throwable t){
            // Any other failure is logged and shown, and the loop moves on to the next pass.
            this.engine.log(t, "error");
            GUIEngine.showFriendlyErrorDialog(t, "the ES File System Monitor Thread");
         }
         finally{
            // Runs after every pass, failed or not; with repeat false the loop ends here, before
            // any sleep, giving a single check.
            if(!repeat){
               break;
            }
         }

         try{
            Thread.sleep(sleepTime);
         }
         catch(ThreadDeath td){
            throw td;
         }
         catch(InterruptedException ie){
            // Restores the interrupt flag for code higher up and stops polling.
            Thread.currentThread().interrupt();
            return;
         }
         catch(Throwable t){

         }
      }

   }

}
