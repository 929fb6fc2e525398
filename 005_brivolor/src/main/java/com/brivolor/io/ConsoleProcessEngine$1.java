/*
 * Polls TimerUtility.getTime() every 10 ms, comparing in the timer's own units, and once the
 * elapsed time reaches timeout it destroys the process from executor.getProcess(), logging before
 * and after. Interrupting the thread before the deadline ends it without touching the process; any
 * other error is logged.
 */
package com.brivolor.io;

import com.brivolor.engine.Engine;
import com.brivolor.performance.TimerUtility;

/**
 * Watchdog thread that force-terminates the executor's process once timeout has elapsed since
 * startTime.
 */
class ConsoleProcessEngine$1 extends Thread
{
  final long startTime;
  final long timeout;
  final ConsoleProcessExecutor executor;
  final ConsoleProcessEngine engine;
  
  ConsoleProcessEngine$1(ConsoleProcessEngine engine, long time, long timeout, ConsoleProcessExecutor executor)
  {
    super();
    this.engine = engine;startTime = time;this.timeout = timeout;this.executor = executor;
  }
  
  public void run()
  {
    try
    {
      long curTime = 0L;
      for (;;)
      {
        curTime = TimerUtility.getTime();
        if (curTime - startTime >= timeout) {
          break;
        }
        try
        {
          Thread.sleep(10L);
        }
        catch (InterruptedException ie)
        {
          // An interrupt is the only way to cancel the watchdog without killing the process.
          return;
        }
        catch (Throwable e) {}
      }
      Engine.log("Attempting to terminate process.");
      Process proc = executor.getProcess();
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
