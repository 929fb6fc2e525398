/*
 * Background daemon thread that calls checkPoint() on one InternalDatabaseEngine whenever that
 * engine's checkpoint interval has passed. While each checkpoint runs, the thread is registered
 * with EngineRegistry as an active "checkPoint" thread.
 */
package com.brivolor.data;

import com.brivolor.engine.ActiveThread;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineRegistry;

public class InternalDatabaseEngineCheckPointThread extends Thread
{
	InternalDatabaseEngine ide = null;
		
	public InternalDatabaseEngineCheckPointThread(InternalDatabaseEngine ce)
	{
		this.ide = ce;
		setDaemon(true);
		setName("InternalDatabaseEngineCheckPointThread " + ide.getName());
	}

	/**
	 * Wakes every second and rereads the interval, so a changed interval applies without a
	 * restart; values up to 1000 become 1000. With 600000, a checkpoint starts once more than
	 * 600000 ms have passed since the last one finished. A failed cycle is logged, followed by a
	 * 30 second pause. ThreadDeath ends the loop.
	 */
	public void run()
	{
		long lastTime = System.currentTimeMillis();
		
		while (true)
		{
			long sleepTime = ide.getCheckPointInterval();
			
			if (sleepTime > 0)
			{
				if (sleepTime <= 1000)
				{
					sleepTime = 1000;
				}
				
				try
				{
					Thread.sleep(1000);
					ActiveThread at = null;
					
					if (System.currentTimeMillis() > lastTime + sleepTime)
					{
						Thread td = null;
						String name = "InternalDatabaseEngineCheckPointThread " +
							ide.getName();

						try
						{
							String sysLogin = "system";
							td = Thread.currentThread();
							at = new ActiveThread(sysLogin, sysLogin, "127.0.0.1",
								td, ide.getName(), null, name, "checkPoint", null);
								
							EngineRegistry.addActiveThread(ide.getName(), at, true);
								
							ide.checkPoint();
						}
						catch (ThreadDeath td2)
						{
							throw td2;
						}
						catch (Throwable t)
						{
							Engine.log(t);
						}
						finally
						{
							if (at != null)
							{
								// Removal happens in finally, so a failed checkpoint does not
								// leave the thread listed as active.
								EngineRegistry.removeActiveThread(ide.getName(), at);
							}
						}
						
						// The timer restarts when the checkpoint finishes, whether it succeeded or
						// failed, so the interval is measured from its end.
						lastTime = System.currentTimeMillis();
					}
				}
				catch (ThreadDeath td)
				{
					Engine.log(getName() + " is ending...");
					break;
				}
				catch (Throwable t)
				{
					Engine.log(t);
					try
					{
						Thread.sleep(30000);
					}
					catch (ThreadDeath t2)
					{
						break;
					}
					catch (Throwable t3)
					{
					}
				}
			}
			else
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (ThreadDeath td)
				{
					break;
				}
				catch (Throwable t)
				{
				}
			}
		}
	}
}
