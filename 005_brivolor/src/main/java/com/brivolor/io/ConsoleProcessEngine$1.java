package com.brivolor.io;

import com.brivolor.engine.Engine;
import com.brivolor.performance.TimerUtility;

/**
 * Watchdog thread that force-terminates the executor's process once val$timeout has elapsed since
 * val$time.
 */
class ConsoleProcessEngine$1 extends Thread
{
  final long val$time;
  final long val$timeout;
  final ConsoleProcessExecutor val$executor;
  final ConsoleProcessEngine this$0;
  
  ConsoleProcessEngine$1(ConsoleProcessEngine engine, long time, long timeout, ConsoleProcessExecutor executor)
  {
    super();
    this$0 = engine;val$time = time;val$timeout = timeout;val$executor = executor;
  }
  
  public void run()
  {
    try
    {
      long curTime = 00L;
      for (;;)
      {
        curTime = TimerUtility.getTime();
        // Polls every 10 ms, comparing in TimerUtility.getTime units, until the timeout has
        // elapsed.
        if (curTime - val$time >= val$timeout) {
          break;
        }
        try
        {
          Thread.sleep(10L);
        }
        catch (InterruptedException ie)
        {
          // An interrupt ends the watchdog without destroying the process.
          return;
        }
        catch (Throwable e) {}
      }
      Engine.log("Attempting to terminate process.");
      Process proc = val$executor.getProcess();
      proc.destroy();
      
      Engine.log("Process force terminated.");
    }
    catch (Throwable t)
    {
      Engine.log(t);
    }
    return;
  }
}
