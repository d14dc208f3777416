/*
 * Plays short sounds by mapping a sound index to a player slot and driving the matching MMAPI
 * Player. The constructor reads /s.map, which holds a count and that many slot numbers, then a
 * count and that many type codes. Unless flag 0x80 is set, it also creates and realizes one Player
 * per slot up front; with 0x80, a new Player is made on every play. play checks the request and
 * settles the current sound, then calls playSound directly or, with flag 4, on a PlayThread.
 * Static fields such as flags, currentPlayer and mimeType are shared across instances and threads,
 * and setFlags must run before construction for the flags to affect preloading.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
    /**
     * Bits of flags as used here: 1 releases players in exitGame, 2 prefetches at construction, 4
     * plays on a thread, 8 keeps a playing sound, 0x10 prefetches on the first play of a slot,
     * 0x20 deallocates when the slot changes, and 0x80 makes one player per play.
     */
    private static int loopCount, flags;
    /**
     * Set while a PlayThread is pending; play ignores every request until playSound clears it.
     */
    private static boolean busy = false;
    /**
     * Holds the slot most recently stopped by stopCurrent; playSound refuses that slot until play
     * resets this.
     */
    private static int stoppedIndex = -1;

    private Player[] players;
    private static Player currentPlayer;

    private static byte[] soundMap, typeTable;
    private static byte soundCount, playerCount;

    private static String mimeType = "0";
    
    private int currentIndex = -1, preparedIndex = -1;
    private static int volume;

    public SoundPlayer()
    {
    	try
    	{
    		
    		InputStream is = GameData.openStream("/s.map");
    		// Each count is read as a signed byte, so a count above 127, or the end of the stream,
    		// gives a negative size and ends construction through the catch below.
    		soundMap = new byte[soundCount = (byte) is.read()];
    		
    		for(int i = 0; i < soundCount; i++)
    			soundMap[i] = (byte) is.read();
    		
    		
    		typeTable = new byte[playerCount = (byte) is.read()];
    		
    		for(int i = 0; i < playerCount; i++)
    			typeTable[i] = (byte) is.read();
    		
    		is.close();
    	}
    	catch(Exception e)
    	{
    		// If reading fails, construction stops here. players stays null, and loopCount and
    		// volume are never set.
    		return;
    	}
    	
        if((flags & 0x80) == 0)
        {
        	// Slots load in order and the first failure stops the loop, so later slots stay null
        	// and play ignores them.
        	players = new Player[playerCount];
        	
            for(int i=0;i<playerCount;i++)
            {
            	selectMimeType(i);
            	
            	try
                {
                    
                    InputStream is = GameData.openStream("/"+Integer.toString(i));
                    players[i] = Manager.createPlayer(is,mimeType);
                    players[i].realize();
                    // CGame.canvas must exist before construction, because it is registered as the
                    // listener of each player.
                    players[i].addPlayerListener(CGame.canvas);
                    
                    if((flags & 2) != 0)
                        players[i].prefetch();
                }
                catch(Exception e)
                {
                    break;
                }
            }
        }
        
        loopCount = 1;
        volume = 100;
    }
    
    private static void selectMimeType(int slot)
    {
    	
    	
    	// Types 4 and 5, and any unlisted code, keep the previous mimeType, which starts as "0".
    	switch(typeTable[slot])
    	{
    	case 3:
    		mimeType = "audio/x-tone";
    		break;
    	case 4:
    	case 5:
    		break;
    	case 6:
    		mimeType = "audio/midi";
    		break;
    	case 7:
    		mimeType = "audio/x-wav";
    		break;
    		
    	case 8:
    		mimeType = "audio/mpeg";
    		break;
    	case 9:
    		mimeType = "audio/amr";
    		break;
    	}
    }

    /**
     * Ignored when no players are defined, when the index is out of range, or when a threaded play
     * is pending.
     */
    public final void play(int soundIndex)
    {
        if(playerCount == 0)
            return;
        if(soundIndex >= soundCount)
            return;
        
        if(busy)
            return;
        
        // A negative index is a request to stop the sound that is playing.
        if(soundIndex < 0)
        {
        	if(currentIndex >= 0)
        		stopCurrent();
        	return;
        }
        
        int slot;
        
        // The sound index maps to a slot through soundMap; for example, soundMap[2] = 1 plays slot
        // 1.
        if((slot = soundMap[soundIndex])< 0 || slot >= playerCount)
        {
        	return;
        }
        
        if((flags & 0x80) != 0)
        {
        	
        }
        else 
        if(players == null || players[slot] == null)
        {
        	//播放失败
        	return;
        }
        
        if(currentPlayer != null || currentIndex >= 0)
        {
        	
            // With flag 8, a sound that is still playing blocks new requests.
            if((flags & 8) != 0 && currentPlayer.getState() == Player.STARTED)
                return;
            if((flags & 0x80) != 0)
            {
            	try
            	{
	            	// In per-play mode, the old player is closed before playSound makes the next
	            	// one, for the same slot too.
	            	if(currentPlayer != null)
	            	{
	            		currentPlayer.close();
	                    currentPlayer = null;
	            		currentIndex = -1;
	            	}
            	}
            	catch(Exception e)
            	{
            		e.printStackTrace();
            	}
            }
            else if(flags >= 32)
            {
                stopCurrent();
                if((flags & 0x20) != 0 && preparedIndex != slot)
                {
                	try
                	{
                        if(currentPlayer != null)
                        	currentPlayer.deallocate();
                    
                        currentIndex = -1;
                	}
                	catch(Exception e)
                	{
                		
                	}
                    
                }

            }
        }

        // Cleared so playSound accepts this slot even if stopCurrent has just recorded it.
        stoppedIndex = -1;
        if((flags & 4) == 0)
        	playSound(slot);
        else
        {
        	busy = true;
        	(new PlayThread(slot,this)).start();
        }
    }

    /**
     * Can also run on a PlayThread. busy is cleared at the end whether or not playback started.
     */
    public final void playSound(int index)
    {
    	
        if(stoppedIndex == index)
            return;
        
        try
        {
            if((flags & 0x80) != 0)
            {
                selectMimeType(index);
                
                InputStream is = GameData.openStream("/"+Integer.toString(index));
                currentPlayer = Manager.createPlayer(is,mimeType);
                currentPlayer.realize();
            }
            else 
            	currentPlayer = players[index];
            
            currentPlayer.addPlayerListener(CGame.canvas);
            
            // With 0x10, prefetch runs only when the slot changes, so repeating one slot skips it.
            if(
                (flags & 0x10) != 0 && preparedIndex != index)
                 {
                currentPlayer.prefetch();
                preparedIndex = index;
            }
            
            VolumeControl volCon = (VolumeControl) currentPlayer.getControl("VolumeControl");
            if(volCon != null)
            	volCon.setLevel(volume);

            // loopCount is 1 after construction, so each sound plays once.
            currentPlayer.setLoopCount(loopCount);
            
            try
            {
            	// Rewinds so a preloaded player restarts from the beginning; a player that rejects
            	// this is left where it is.
            	currentPlayer.setMediaTime(0);
            }
            catch(Exception e)
            {
            	//过早设置，忽略
            }
            
            currentPlayer.start();
     
            currentIndex = index;
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        
        busy = false;
    }

    /**
     * Marks the current slot as stopped and idle without releasing its player.
     */
    private void stopCurrent()
    {
        try
        {
            stoppedIndex = currentIndex;

            try{
                if(currentPlayer != null && currentPlayer.getState() == Player.STARTED)
                        currentPlayer.stop();
            }catch(Exception e){}

            currentIndex = -1;
         
        }
        catch(Exception e)
        {
        	
        }
    }

    /**
     * Stops the current player and every preloaded player that is started; the indices and
     * stoppedIndex are left unchanged.
     */
    public final void stopAll()
    {
        try
        {
            if(currentPlayer != null)
            	if(currentPlayer.getState() == Player.STARTED)
                         currentPlayer.stop();
            for(int i=0;i<playerCount;i++)
            	if(players != null&&players[i] != null)
            		if(players[i].getState() == Player.STARTED)
	                        players[i].stop();

        }
        catch(Exception e)
        {
        	
        }
    }

  
	public static int getFlags() {
		return flags;
	}

	public static void setFlags(int flags) {
		SoundPlayer.flags = flags;
	}
	
	/**
	 * Closes each preloaded player and clears its slot; an exception on one player ends the loop.
	 */
	public final void releasePlayers()
    {
        if(players == null)
        {
            // Per-play mode keeps no slots, only the player made last.
            if(currentPlayer != null)
                currentPlayer.close();
            return;
        }
        
        try
        {
            for(int i=0;i<players.length;i++)
            {
                if(players[i] != null)
                {
                    players[i].close();
                    players[i] = null;
                }
            }
        }
        catch(Exception e)
        {
            return;
        }
    }
	
}
