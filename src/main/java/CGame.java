/*
 * Holds global game state in static fields: the MIDlet instance, the GameView canvas and the sound
 * player. The constructor builds the canvas, and startApp shows it and starts its thread. exitGame
 * releases the sound players when flag bit 1 is set, then asks the platform to destroy the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CGame extends MIDlet 
{
	
	
    public static GameView canvas;

    
    public static CGame game;
    public static boolean musicEnabled = true;
    public static SoundPlayer soundPlayer;
    public static boolean gameRunning = true;
    
    
    
    public CGame()
    {
        game = this;
        
        canvas = new GameView();
        
                
    }
    
    /**
     * soundPlayer stays null until this runs, and exitGame then has nothing to release.
     */
    public static void createSoundPlayer()
    {
    	soundPlayer = new SoundPlayer();
    }

    public void startApp()
    {
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startThread();
    }
    
    public void pauseApp()
    {
        GameView.pauseGame();
    }
       
    
    protected void destroyApp(boolean unconditional)
    {
    	
    }
    
	public static void exitGame()
	{
		if((SoundPlayer.getFlags() & 1) != 0 && soundPlayer != null)
			soundPlayer.releasePlayers();
		game.notifyDestroyed();
	}
}
