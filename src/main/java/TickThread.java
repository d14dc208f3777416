/**
 * Calls renderFrame about every 100 ms while GameData.busy is true. Exceptions are swallowed, so
 * the loop keeps running.
 */
final class TickThread extends Thread
{

	volatile boolean	stopRequested;
	public TickThread()
	{
		stopRequested = false;
	}

	public final void run()
	{
		while (GameData.busy)
		{
			// Checked once per frame, so a stop takes effect after the current wait.
			if(stopRequested)
				return;
			try
			{
			 CGame.canvas.renderFrame();
	         long time = System.currentTimeMillis()+100;
	         while(System.currentTimeMillis()<=time)
	         {
	             Thread.yield();
				 Thread.sleep(50);
	         }
				
			}
			catch(Exception e)
			{
			}
		}
	}
}
