/*
 * Boots the game without GameHarness, because it must see the splash screen before the game
 * canvas, and then checks key mapping and exit on the live, unheld game loop. start() polls the
 * current Displayable every 10 ms for up to 15 seconds and records whether the splash came first.
 * Tests run in name order, since c_ ends the game and b_ needs the demo script still running to
 * react to a key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The running program: start, device set-up and key layouts, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * Set by the polling in start() and checked by the first test.
     */
    private static boolean splashSeen, splashFirst, gameShown;

    @BeforeClass
    public static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"});
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && !(gameShown && GameData.viewReady)) {
            // CGame.game stays null until the MIDlet exists, so the display is not asked for
            // before then.
            Displayable current = CGame.game == null ? null : Display.getDisplay(CGame.game).getCurrent();
            if (current instanceof SplashCanvas) {
                // Stays true only if the splash was seen while the game canvas had not yet
                // appeared.
                splashFirst |= !gameShown;
                splashSeen = true;
            }
            gameShown |= current == CGame.canvas && current != null;
            Thread.sleep(10);
        }
    }

    @Test
    public void a_splashThenTheGameRunsScriptZeroIntoTheScene() throws Exception {
        assertTrue(splashSeen && splashFirst);
        assertTrue(gameShown);
        assertEquals("script 0 loaded scene 1", 1, ((int[]) GameHarness.field(ScriptActor.class, "cacheHashes"))[7]);
        int frames = GameView.pauseCount;
        Thread.sleep(500);
        // The loop is not held here, so pauseCount must grow on its own within half a second.
        assertTrue("frames run", GameView.pauseCount > frames);
        assertEquals(100, GameView.frameDelayMs);
    }

    @Test
    public void b_deviceKeysMapToLogicalKeysAndTheLayoutSwitches() throws Exception {
        assertEquals("sound flags of id.ent", 1, SoundPlayer.getFlags());
        CGame.canvas.keyPressed(-3);
        assertEquals("left", 1, GameView.keyStates[0]);
        CGame.canvas.keyReleased(-3);
        CGame.canvas.keyPressed('6');
        assertEquals("6 is right too", 1, GameView.keyStates[1]);
        CGame.canvas.keyReleased('6');
        // The 7 key makes the demo script switch the key layout, which it reports in string slot
        // 3.
        CGame.canvas.keyPressed('7');
        CGame.canvas.keyReleased('7');
        GameHarness.waitFor("the demo's layout switch", new GameHarness.Condition() {
            public boolean met() {
                return "layout 1".equals(GameData.getStringSlot(3).trim());
            }
        });
        CGame.canvas.keyPressed(-3);
        // In layout 1 the same device key -3 sets keyStates[1] instead of keyStates[0].
        assertEquals("layout 1 swaps left and right", 1, GameView.keyStates[1]);
        CGame.canvas.keyReleased(-3);
    }

    @Test
    public void c_theExitKeyEndsTheGame() throws Exception {
        CGame.canvas.keyPressed('0');
        CGame.canvas.keyReleased('0');
        GameHarness.waitFor("the exit", new GameHarness.Condition() {
            public boolean met() {
                return !CGame.gameRunning;
            }
        });
        // Gives the game thread time to leave its loop after gameRunning clears.
        Thread.sleep(300);
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // StackTraceElement.toString begins with the class and method name, so any frame
                // in GameView.run means the thread is still alive.
                assertFalse("the game thread has ended", frame.toString().startsWith("GameView.run"));
            }
        }
    }
}
