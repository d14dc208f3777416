/*
 * Runs the game's canvas: a thread started by startThread sets up game data on its first run,
 * matches screen size and key codes against entries in /id.ent, and loads key map 0 from /k.map.
 * It then loops, calling GameData.update when renderPending is set and flushing a frame about
 * every frameDelayMs milliseconds. Key events go through a table of three codes per logical key
 * into shared static arrays of held, newly pressed and newly released flags. paint draws a
 * no-network message, a loading animation and progress bar while GameData is busy, or the game
 * frame. Hiding, showing and player device loss pause and resume the game, saving and restoring
 * the music setting.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameView extends GameCanvas implements Runnable, PlayerListener{
	private static Graphics screenGraphics;
	/**
	 * Key events that arrive before this time only clear all key flags and are otherwise ignored.
	 */
	public static long inputBlockUntil = 0L;

	// Key codes, three per logical key
	private static short[] keyTable;
	/**
	 * Slots 0 to 29 are logical keys, slot 30 is set for any key and slot 31 marks pause and
	 * resume; set on press and cleared only by resetKeyStates.
	 */
	public static byte[] pendingKeys;
	public static byte[] releasedKeys;
	/**
	 * Held state per logical key: 1 while down, 0 after release.
	 */
	public static byte[] keyStates;
	/**
	 * Most recent logical key pressed, kept only for keys 0 to 12.
	 */
	public static int lastKeyIndex;

	public static int pauseCount = 0;
	
	/**
	 * Target length of one loop pass; the loop waits out whatever the frame did not use.
	 */
	static int frameDelayMs = 100;
	private Thread gameThread;
	/**
	 * When false the loop still flushes frames but does not advance game state.
	 */
	public static boolean renderPending = false;


	// For game FPS
	private long fpsWindowStart = 0L;
	private long frameTimestamp = 0L;
	private long framesCounted = 0L;
	private static int fps;
	private int fpsRollingSum;



	// For canvas FPS
	private long repaintWindowStart = 0L;
    private long lastPaintTime = 0L;
    private long paintCount = 0L;
	
	/**
	 * Slots 0 to 4 hold the codes for left, right, up, down and fire; loadKeyMap uses all ten as
	 * indirection targets.
	 */
	private static int[] gameActionKeys = new int[10];
	private static boolean firstPaint = true;
	public static long startTime = 0L;
	private static int loaderTile = 0;
	private static int loaderBase = 0;
	private static int loaderOffset = 0;
	private boolean ready = false;
	/**
	 * Time of the last fire key press; showNotify and hideNotify ignore events shortly after it.
	 */
	private static long lastActivityTime = 0L;
	/**
	 * -1 means no music setting is saved, so a second pause does not overwrite the saved value
	 * with the already cleared one.
	 */
	private static byte savedSoundState = (byte) -1;
	/**
	 * Guards paint against running the game draw again before the previous one finished.
	 */
	private static boolean painting = false;
	private static boolean paused = false;
	private static long lastSleepTime = 0L;
	/**
	 * Ring buffer of the last 16 per-second frame counts, summed in fpsRollingSum.
	 */
	private int[] fpsSamples = new int[16];
	private int frameIndex = 0;
	
	/**
	 * Walks the entries of /id.ent and stops at the first whose width, height and first four key
	 * codes map to LEFT, RIGHT, UP and DOWN on this canvas. With force set, the first entry
	 * reached is used even without a match, its first five codes replaced by the device's own.
	 * Each entry's flags byte is passed to SoundPlayer only for the entry used. Any read failure
	 * leaves the result as found so far.
	 */
	private boolean identifyDevice(boolean force){
		int w = getWidth();
		int h = getHeight();
		boolean matched = false;

		try{
			// The first byte is the number of entries.
			InputStream is = GameData.openResource("/id.ent");
			int count = is.read();

			int idx = 0;
			while(idx < count) {
				GameData.readByte(is);
				int gw = GameData.readByte(is);
				int gh = GameData.readByte(is);

				for(int i = 0; i < 10; i++){
					gameActionKeys[i] = GameData.readByte(is);
				}

				// getGameAction throws for codes the device does not know, which counts as no
				// match.
				try{
					if(gw == w && 
							gh == h && 
							getGameAction(gameActionKeys[0]) == LEFT && 
							getGameAction(gameActionKeys[1]) == RIGHT && 
							getGameAction(gameActionKeys[2]) == UP && 
							getGameAction(gameActionKeys[3]) == DOWN){
						matched = true;
					}
				} catch (IllegalArgumentException e) {
				}

				// Skips the remaining bytes of this entry so the next pass starts at the next
				// entry.
				if(!matched && !force){
					is.skip(8L);
					idx++;
					continue;
				}

				// No matching entry: fall back to the device's own key codes
				if(!matched) {
					gameActionKeys[0] = getKeyCode(LEFT);
					gameActionKeys[1] = getKeyCode(RIGHT);
					gameActionKeys[2] = getKeyCode(UP);
					gameActionKeys[3] = getKeyCode(DOWN);
					gameActionKeys[4] = getKeyCode(FIRE);
				}

				int flags = is.read();
				SoundPlayer.setFlags(flags);

				// Six trailing bytes of the chosen entry are read and discarded.
				is.read();
				is.read();
				is.read();
				is.read();
				is.read();
				is.read();
				break;
			}

			is.close();
		} catch(Exception e) {
		}

		return matched;
	}
	
	/**
	 * Finds the record with the given id in /k.map, where each id byte is followed by 81 codes,
	 * and copies those codes into keyTable, giving 27 logical keys of three codes. A value from 1
	 * to 19 is an index into gameActionKeys plus one, so 3 becomes the up code; larger values are
	 * raw key codes and 0 is an empty slot. Returns false if the id is not found or reading fails.
	 */
	public static boolean loadKeyMap(int layoutId){
		int mapId = -1;
		int i = 0;

		try{
			InputStream is = GameData.openResource("/k.map");

			while(mapId != layoutId) {
				mapId = is.read();

				if(mapId == -1) {
					return false;
				}

				if(layoutId != mapId) {
					is.skip(81L);
				}
			}

			for(i = 0; i < 81; i++) {
				int mapped = is.read();

				if(mapped < 20 && mapped != 0) {
					mapped = gameActionKeys[mapped - 1];
				}

				keyTable[i] = (short)mapped;
			}

			is.close();
		} catch(Exception e) {
			return false;
		}

		return true;
	}
	
	public GameView(){
		super(false);
		screenGraphics = getGraphics();
		setFullScreenMode(true);

		// 90 slots give 30 logical keys; slots not filled by loadKeyMap stay 0.
		keyTable = new short[90];
		keyStates = new byte[33];
		pendingKeys = new byte[33];
		releasedKeys = new byte[33];
		gameThread = new Thread(this);
	}
	
	public final void startThread(){
		try {
			gameThread.start();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Scans keyTable three codes at a time, so a match at index 7 sets logical key 2. Every
	 * logical key listing the code is updated, and slot 30 follows as an any-key flag.
	 */
	private static void setKeyState(int keyCode, byte state){
		int i = 0;
		// Code 0 is skipped because empty keyTable slots are 0 and would all match.
		if(keyCode == 0) {
			return;
		}

		if( state != 0) {
			for(i = 0; i < keyTable.length; i += 3) {
				if(keyTable[i] == keyCode || keyTable[i + 1] == keyCode || keyTable[i + 2] == keyCode) {
					keyStates[i / 3] = 1;
					keyStates[30] = 1;
					pendingKeys[i / 3] = 1;
					pendingKeys[30] = 1;
					if(i / 3 < 13) {
						lastKeyIndex = i / 3;
					}
				}
			}
		} else {
			for(i = 0; i < keyTable.length; i += 3) {
				if(keyTable[i] == keyCode || keyTable[i + 1] == keyCode || keyTable[i + 2] == keyCode) {
					keyStates[i / 3] = 0;
					keyStates[30] = 0;
					releasedKeys[i / 3] = 1;
					releasedKeys[30] = 1;
				}
			}
		}

	}
	
	/**
	 * Pressing fire records lastActivityTime, which lets the show and hide notifications that
	 * follow be ignored.
	 */
	public final void keyPressed(int keyCode) {
		// With no network, any key clears gameRunning, which ends the run loop and exits the
		// game.
		if (GameData.noNetwork) {
			CGame.gameRunning = false;
			return;
		}

		long now = System.currentTimeMillis();
		if (inputBlockUntil > now) {
			resetKeyStates(false);
			return;
		}

		if (keyCode == gameActionKeys[4]) {
			lastActivityTime = System.currentTimeMillis();
		}

		// Bit 0 of pendingFlags asks for all key flags to be dropped on the next press; the flags
		// word is cleared with it.
		if ((GameData.pendingFlags & 1) != 0) {
			GameData.pendingFlags = 0;
			resetKeyStates(false);
		}

		setKeyState(keyCode, (byte) 1);
	}
	
	public final void keyReleased(int keyCode) {
		long now = System.currentTimeMillis();
		if (inputBlockUntil > now) {
			resetKeyStates(false);
			return;
		}

		// Bit 1 does the same on the next release.
		if ((GameData.pendingFlags & 2) != 0) {
			GameData.pendingFlags = 0;
			resetKeyStates(false);
		}

		setKeyState(keyCode, (byte) 0);
	}
	
	/**
	 * Clears slots 0 to 31 of all three arrays; with keepLast slot 31 is left as it was, and slot
	 * 32 is never touched.
	 */
	public static void resetKeyStates(boolean keepLast) {
		int i;
		for (i = 0; i < 32; i++) {
			if (i != 31 || !keepLast) {
				keyStates[i] = 0;
				releasedKeys[i] = 0;
				pendingKeys[i] = 0;
			}
		}

	}
	
	/**
	 * Marks slot 31 and 30 as released so game code sees the end of the pause, releases the sound
	 * player, and restores the music setting saved by pauseGame.
	 */
	private static void resumeGame() {
		paused = false;
		resetKeyStates(true);
		releasedKeys[31] = 1;
		releasedKeys[30] = 1;
		GameData.pendingFlags = 0;

		if (CGame.soundPlayer != null) {
			CGame.soundPlayer.stopAll();
			CGame.soundPlayer.releasePlayers();
			CGame.soundPlayer = null;
		}

		if (savedSoundState != -1) {
			CGame.musicEnabled = savedSoundState != 0;
		}

		savedSoundState = -1;

		if (CGame.soundPlayer != null) {
			CGame.soundPlayer.stopAll();
		}

		painting = false;
		paused = false;
	}
	
	/**
	 * Marks slot 31 and 30 as pressed to signal the pause, saves and turns off music once, and
	 * stops all sounds.
	 */
	public static void pauseGame() {
		resetKeyStates(true);
		pendingKeys[31] = 1;
		pendingKeys[30] = 1;
		paused = true;
		GameData.pendingFlags = 0;

		if (savedSoundState == -1) {
			savedSoundState = (byte)(CGame.musicEnabled ? 1 : 0);
			CGame.musicEnabled = false;
		}

		if (CGame.soundPlayer != null) {
			CGame.soundPlayer.stopAll();
		}
	}
	
	protected final void showNotify() {
		if (GameData.loading) {
			return;
		}

		// Ignores showing within 50 ms of a fire press.
		if (lastActivityTime + 50L > System.currentTimeMillis()) {
			return;
		}

		resumeGame();
	}

	protected final void hideNotify() {
		if (GameData.loading) {
			return;
		}

		// Ignores hiding within a second of a fire press.
		if (lastActivityTime + 1000L > System.currentTimeMillis()) {
			return;
		}

		pauseGame();
	}
	
	

	public final void renderFrame() {
		// flushGraphics repaints the canvas through paint(), which draws the frame once. A paint of
		// its own before it would show the next page, which is still empty.
		flushGraphics();
	}

	public final void paint(Graphics g) {
		try {
		
		if(GameData.noNetwork) {
            String message = "There is no internet connection available.\nLeaving now.";
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

            // One slot per text line that fits on the screen.
            String[] lines = new String[getHeight()/g.getFont().getHeight()];
            byte lineCount = 0;
            String rest = message;
            int n = 0;

            // Word-wrap the message to the screen width
            do {
               n++;
               int w = g.getFont().charsWidth(rest.toCharArray(), 0, n);
               int withMargin = w + 30;
               boolean end = n >= rest.length();
               boolean lastLine = lineCount == lines.length - 1;
               if(end || lastLine) {
            	  break;
               }

               if(withMargin > this.getWidth() || rest.charAt(n) == 10) {
            	  for(int i = n; i > 0; i--) {
                     if(rest.charAt(i) == 32 || rest.charAt(i) == 10) {
                        lines[lineCount++] = rest.substring(0, i);
                        rest = rest.substring(i + 1);
                        n = 0;
                        break;
                     }
                  }
               }
            } while(true);

            lines[lineCount++] = rest;
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(255, 255, 255);
            // Centres the block. Example: height 320, font height 16, 3 lines give y = 128, and
            // the text is drawn at 144, 160 and 176.
            int y = getHeight()/2 - g.getFont().getHeight() * (lineCount + 1)/2;

            for(n = 0; n < lineCount; n++) {
           	 char[] chars = lines[n].toCharArray();
                int x = this.getWidth()/2 - g.getFont().charsWidth(chars, 0, chars.length)/2;
                y += g.getFont().getHeight();
                g.drawChars(chars, 0, chars.length, x, y, 0);
             }
            return;
         }


		// Clears the whole screen to white once, before anything else is drawn.
		if(firstPaint) {
			g.setClip(0, 0, getWidth(), getHeight());

			g.setColor(255, 255, 255);

			g.fillRect(0, 0, getWidth(), getHeight());
			firstPaint = false;
		}

		if(CGame.gameRunning) {
			if(GameData.busy) {
				if(GameData.loading && ScriptActor.mapLoader != null) {
					int  base = GameData.loaderFrame;
					int  count = GameData.loaderCount;
					int  tilesPerStripe = GameData.loaderSize;
					// In cycling mode each paint moves the offset on by one stripe and wraps it
					// after count stripes. Example: base 10, count 3, size 4 gives tiles 10, 14,
					// 18, then 10 again. A new base restarts at offset 0.
					if(GameData.loaderCycles) {
						if(base != loaderBase) {
	                        loaderOffset = 0;
	                     }

	                     loaderBase = base;
	                     loaderTile = base + loaderOffset;
	                     loaderOffset += tilesPerStripe;
	                     if(loaderOffset >= count * tilesPerStripe) {
	                        loaderOffset = 0;
	                     }

	                     if(loaderOffset < 0) {
	                        loaderOffset = (count - 1) * tilesPerStripe;
	                     }
					} else {
						// Otherwise the start tile follows load progress: base 10, count 8 and
						// loadStage 50 give 14.
						loaderTile = base + count * GameData.loadStage / 100;
	                     if(loaderTile == 0) {
	                        loaderTile = base;
	                     }

	                     if(loaderTile >= count * tilesPerStripe) {
	                        loaderTile = base;
	                     }
					}

					g.setClip(0, 0, getWidth(), getHeight());
					int x = GameData.loaderX;
	             int y = GameData.loaderY;

					// Draws loaderSize tiles in order from loaderTile at loaderX, loaderY,
					// skipping tile 0.
					for(int i = 0; i < GameData.loaderSize; i++) {
						if(loaderTile == 0) {
							loaderTile++;
						}

						ScriptActor.mapLoader.draw(g, loaderTile, x, y);

						loaderTile++;
					}
				}

				if(GameData.restoring) {
	             // The bar sits barTopPad times two above the bottom of the screen and spans from
	             // barX to barRightPad before the right edge.
	             int barWidth = GameData.screenWidth - GameData.barX - GameData.barRightPad;
	             int barY = GameData.screenHeight - GameData.barTopPad * 2;
	             // Example: percent 50, barWidth 100, inset 2 gives 48 px.
	             int progressWidth = GameData.loadStage * (barWidth - (GameData.barInset << 1)) / 100;
	             g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
	             g.setColor(GameData.frameR, GameData.frameG, GameData.frameB);
	             g.drawRect(GameData.barX - 1, barY - 1, barWidth + 1, GameData.barHeight + 1);
	             g.setColor(GameData.fillR, GameData.fillG, GameData.fillB);
	             g.fillRect(GameData.barX + GameData.barInset, barY + GameData.barInset, barWidth - (GameData.barInset << 1) - 1, GameData.barHeight - (GameData.barInset << 1) - 1);
	             g.setColor(GameData.progR, GameData.progG, GameData.progB);
	             g.fillRect(GameData.barX + GameData.barInset, barY + GameData.barInset, progressWidth - 1, GameData.barHeight - (GameData.barInset << 1) - 1);
	          }
				return;
			}

			if(ready && !painting) {
				painting = true;

				try {

					// Fills the four borders around the play area once, then clears the request.
					if(GameData.needsBackground) {
						g.setColor(GameData.bgR, GameData.bgG,GameData.bgB);
						g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
						g.fillRect(0, 0, GameData.screenWidth, GameData.marginTop);
						g.fillRect(0, GameData.marginTop, GameData.marginLeft, GameData.screenHeight);
						g.fillRect(GameData.screenWidth - GameData.marginRight, GameData.marginTop, GameData.marginRight, GameData.screenHeight);
						g.fillRect(GameData.marginLeft, GameData.screenHeight - GameData.marginBottom, GameData.screenWidth, GameData.marginBottom);
						GameData.needsBackground = false;
					}

					if(GameData.dirty) {
						GameData.draw(g);
					}

					// Counts paints and restarts the count after each full second.
					lastPaintTime = System.currentTimeMillis();
                    paintCount++;
                    if(lastPaintTime - repaintWindowStart > 999L) {
                       paintCount = 0L;
                       repaintWindowStart = System.currentTimeMillis();
                    }

					painting = false;
					
				} catch (Exception e) {
			          e.printStackTrace();
			          painting = false;
			       }

			}
		}
		} catch(Exception ex) {
		}
		

	}
	
	public final void run() {
		// One-time setup, skipped if run is entered again after ready is set.
		if(!ready) {
			setFullScreenMode(true);
			GameData.dataBuffer = new byte[60];
			GameData.stateIndex = -1;
			resetKeyStates(false);
			GameData.initData();

			CGame.gameRunning = true;
			startTime = System.currentTimeMillis();

			// A failed exact match is retried with force so some entry's flags and key codes are
			// still applied.
			if(!identifyDevice(false)) {
				System.err.println("ident failed");
				identifyDevice(true);
			}

			loadKeyMap(0);
			CGame.createSoundPlayer();
			GameData.rawWidth = getWidth();
			GameData.rawHeight = getHeight();

			if(GameData.screenWidth == 0) {
				GameData.screenWidth = GameData.rawWidth;
			}

			if(GameData.screenHeight == 0) {
				GameData.screenHeight = GameData.rawHeight;
			}

			// The logical screen is the canvas size divided by scaleFactor.
			GameData.screenWidth = GameData.rawWidth / GameData.scaleFactor;
			GameData.screenHeight = GameData.rawHeight / GameData.scaleFactor;
			GameData.viewWidth = GameData.screenWidth;
			GameData.viewHeight = GameData.screenHeight;
			resetKeyStates(false);
			ScriptActor.initGame();
			ready = true;
		}

		try {
			while(true) {

				

				long frameStart = System.currentTimeMillis();
				boolean shouldSleep = false;

				// While any pending flag is set the loop only sleeps 50 ms per pass and counts it
				// in pauseCount, drawing no frame.
				if(GameData.pendingFlags != 0) {
					shouldSleep = true;
				}

				if(!CGame.gameRunning) {
					break;
				}

				if(shouldSleep) {
					lastSleepTime = System.currentTimeMillis();

					try {
						Thread.sleep(50L);
					} catch (InterruptedException e) {
					}

					pauseCount++;
					lastSleepTime = System.currentTimeMillis();
				} else {
					// If paused while visible, waits a second and then resumes through showNotify.
					if(paused && CGame.canvas.isShown()) {
						try {
							Thread.sleep(1000L);
						} catch (InterruptedException e) {
						}

						showNotify();
					}

					if(renderPending) {
						GameData.update();
					}

					frameTimestamp = System.currentTimeMillis();
					framesCounted++;
					if(frameTimestamp - fpsWindowStart > 999L) {
						fps = (int)framesCounted;
						framesCounted = 0L;
						fpsWindowStart = System.currentTimeMillis();
					}

					// Replaces the oldest of the 16 samples in the rolling sum with the current
					// fps.
					frameIndex++;
					frameIndex &= 15;
					fpsRollingSum -= fpsSamples[frameIndex];
					fpsRollingSum += fps;
					fpsSamples[frameIndex] = fps;
					renderFrame();
					lastSleepTime = System.currentTimeMillis();
					// Waits out the rest of the frame period, at least 5 ms. Example: frameDelayMs
					// 100 and a 30 ms frame wait 70 ms; a 98 ms frame waits 5 ms.
					long sleepTime = frameDelayMs - (lastSleepTime - frameStart);
					long untilMs;

					if(sleepTime <= 5L) {
						untilMs = 5L;
					} else {
						untilMs = sleepTime;
					}

					untilMs += System.currentTimeMillis();

					// Busy-waits with yield rather than sleeping until the deadline.
					do {
						Thread.yield();
					}while(System.currentTimeMillis() <= untilMs);

					if(!CGame.gameRunning) {
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached when gameRunning is cleared or the loop throws. Sound is stopped before exiting.
		pauseGame();
		CGame.exitGame();
	}


	
	/**
	 * Losing the audio device pauses the game, waits 100 ms and resumes, which releases the sound
	 * player.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		if(event.equals("deviceUnavailable")){
			try {
				pauseGame();
				Thread.sleep(100);
				resumeGame();
			} catch (InterruptedException e) {
			}
		}
	}

	
}
