/*
 * A background watchdog that sleeps in 10 ms steps until the timeout has passed since the start
 * time, then destroys the executor's process. Any failure is logged through Engine rather than
 * thrown.
 */
package com.brivolor.io;

import com.brivolor.engine.Engine;
import com.brivolor.performance.TimerUtility;

class ProcessTerminatorThread extends Thread {

	final long time;
	final long timeout;
	final ConsoleProcessExecutor executor;
	final ConsoleProcessEngine engine;
	
	ProcessTerminatorThread(ConsoleProcessEngine engine, long time, long timeout, ConsoleProcessExecutor executor) {
		this.engine = engine;
		this.time = time;
		this.timeout = timeout;
		this.executor = executor;
	}
	
	public void run() {
		try {
			long curTime = 0;
			// The start time must come from TimerUtility's own clock. For example, a start time of
			// 1000 with a timeout of 500 keeps looping until getTime reaches 1500.
			while((curTime=TimerUtility.getTime())-time<timeout) {
				try {
					Thread.sleep(10);
				} catch(Throwable t) {}
			}
			
			Engine.log("Attempting to terminate process.");
			Process proc = executor.getProcess();
			proc.destroy();
			Engine.log("Process force terminated.");
		} catch(Throwable t) {
			Engine.log(t);
		}
	}
}
