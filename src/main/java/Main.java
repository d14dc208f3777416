/*
 * Shows a splash screen and repaints it every 50 ms from its own thread until restartApp hands
 * control to the game. startApp reads the "tag" record into tagMatched and, on its first call
 * only, starts the thread and shows SplashCanvas. restartApp stops the loop, drops the splash
 * resources, waits for the thread to end, then runs CGame.startApp to show the game canvas.
 */
import javax.microedition.lcdui.Display;

/**
 * 程序主类，用于管理游戏的初始化操作
 */

// 程序入口
public class Main extends CGame implements Runnable
{

	private Display display = null;
	private int tickCount = 0;
	private SplashCanvas splashCanvas = null;
		
	RmsHelper tagStore = null;
	boolean tagMatched;
	
	private boolean started = false;
	private Thread thread;

	protected void destroyApp(boolean unconditional) {
	}

	public void pauseApp() {
	}
	
	/** 开始游戏。首次会新建一个线程实现游戏循环 */
	public void startApp() 
	{
		tagStore = new RmsHelper();
		if(RmsHelper.readLongRecord("tag") ==100)
		{
			tagMatched = true;
		}
		
		if (!started)
		{
			started = true;
			thread = new Thread(this);
			thread.start();
			splashCanvas = new SplashCanvas(this);
			display = Display.getDisplay(this);
			display.setCurrent(splashCanvas);
		}
	}
	/** 重新开始游戏。 */
	public final void restartApp() 
	{
		// Clearing running lets the repaint loop end, and the wait below makes sure no repaint
		// touches the emptied splash canvas.
		running = false;
		if (splashCanvas != null) 
		{
			splashCanvas.image = null;
			splashCanvas.images = null;
			splashCanvas.data = null;
			splashCanvas.cache = null;
			tagStore = null;
			splashCanvas = null;
		}
		if (thread != null)
		{
			while (thread.isAlive()) 
			{
				try 
				{
					Thread.sleep(50);
				} catch (InterruptedException exc)
				 {
				}
			}
		}
		System.gc();
		super.startApp();
	}
	/** 线程不断刷新整个游戏界面。 */
	public void run() 
	{
		while (running) 
		{
			if (splashCanvas != null) 
			{
				splashCanvas.repaint();
			}
			try 
			{
				Thread.sleep(50);
				// tickCount resets to 0 when it reaches Integer.MAX_VALUE instead of overflowing.
				if (tickCount >= Integer.MAX_VALUE) 
				{
					tickCount = 0;
				} 
				else 
				{
					tickCount++;
				}
			
			} catch (Exception ex) 
			{
				break;
			}
	
		}

	}
	/** 判断是否需要退出程序循环 */
	private volatile boolean running = true;
	/** 返回tickCount，提供全局执行time参数 */
	public final int getTickCount() {
		return tickCount;
	}
}
