/*
 * JUnit cases that start the game once through GameHarness, then each assemble a small script with
 * GameHarness.Asm. Each case runs its script for a few frames and checks registers, key arrays,
 * GameData fields or pixels of a painted frame. Cases that change shared statics, such as
 * GameView.frameDelayMs, GameData.pendingFlags or CGame.gameRunning, copy the value and put a
 * known value back before asserting, so a failed assertion doesn't leave the engine changed for
 * later cases.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Keys, the script engine, actors and objects, drawing. */
public class EngineTest {
    /**
     * FIRE and RIGHT go to keyPressed and keyReleased; RED, BLUE and YELLOW are compared with what
     * GameHarness.rgb reads.
     */
    private static final int FIRE = -5, RIGHT = -4, RED = 0xf00000, BLUE = 0x0000f0, YELLOW = 0xf0c828;

    /**
     * The game starts once for the whole class, so each case calls run to load its own script over
     * the shared state.
     */
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    @Test
    public void keyPressesHoldsAndReleasesReachTheScript() throws Exception {
        GameHarness.run(new GameHarness.Asm().prologue().b(0, 10, 0, 0, 11, 0, 0, 12, 0)
                .label("L").b(19, 4).abs("P").label("M").b(47, 4).abs("H").label("N").b(46, 4).abs("R")
                .label("Y").ext(84).b(13).b(17, 5).abs("L")
                .label("P").b(11, 10, 5).abs("M").label("H").b(11, 11, 5).abs("N").label("R").b(11, 12, 5).abs("Y").build());
        // A frame runs before the press, two while FIRE is held and one after the release. The
        // counts below follow from that order.
        GameHarness.frames(1);
        CGame.canvas.keyPressed(FIRE);
        GameHarness.frames(2);
        CGame.canvas.keyReleased(FIRE);
        GameHarness.frames(1);
        assertEquals("presses seen once", 1, GameHarness.reg(10));
        assertEquals("frames the key was held", 2, GameHarness.reg(11));
        assertEquals("releases seen", 1, GameHarness.reg(12));
        // 4 is also the pendingKeys index that a FIRE press sets, as checked further down.
        assertEquals("last key", 4, GameHarness.reg(13));
    }

    @Test
    public void waitForKeyClearsKeysAndHoldsUntilAPress() throws Exception {
        GameHarness.run(new GameHarness.Asm().prologue().ext(161).b(1).label("L").b(17, 5).abs("L").build());
        // The press arrives outside any frame and shows at once in pendingKeys[1].
        CGame.canvas.keyPressed(RIGHT);
        assertEquals(1, GameView.pendingKeys[1]);
        GameHarness.frames(1);
        assertEquals("63/161 cleared the pending press", 0, GameView.pendingKeys[1]);
        assertEquals(1, GameData.pendingFlags);
        CGame.canvas.keyPressed(FIRE);
        // The value is copied and HOLD is put back before asserting, so a failure doesn't leave
        // the wait ended for later cases.
        int flags = GameData.pendingFlags;
        GameData.pendingFlags = GameHarness.HOLD;
        assertEquals("a press ends the wait", 0, flags);
        assertEquals(1, GameView.pendingKeys[4]);
    }

    @Test
    public void arithmeticJumpsCallsTablesRandomTimeAndFrameTime() throws Exception {
        GameHarness.run(new GameHarness.Asm().prologue()
                .b(3, 10).s16(1000).b(10, 10, 5, 12, 10, 3, 23, 10, 2, 24, 10, 4)
                .b(16, 10, 100, 1, 1).rel("J").b(0, 11, 99, 17).label("J").b(0, 11, 7)
                .b(0, 12, 0, 7).abs("SUB").b(7).abs("SUB")
                .b(28, 13).abs("T").b(1)
                .ext(9).b(14, 10).ext(120).b(0).b(21, 15).ext(49).b(50)
                .label("W").b(17, 5).abs("W")
                .label("SUB").b(11, 12, 15)
                .label("T").s16(11, 2222).build());
        GameHarness.frames(1);
        int frameDelay = GameView.frameDelayMs;
        // The delay the script set is copied, and 100 is put back before asserting.
        GameView.frameDelayMs = 100;
        // (1000 + 5 - 3) * 2 / 4 is 501.
        assertEquals((1000 + 5 - 3) * 2 / 4, GameHarness.reg(10));
        assertEquals("the compare jumped over 99", 7, GameHarness.reg(11));
        assertEquals("two calls returned", 2, GameHarness.reg(12));
        assertEquals(2222, GameHarness.reg(13));
        // The random value must fall in 0 to 9.
        assertTrue(GameHarness.reg(14) >= 0 && GameHarness.reg(14) < 10);
        assertTrue(GameHarness.reg(15) > 0);
        assertEquals(50, frameDelay);
    }

    @Test
    public void spawnedActorMovesAndEnds() throws Exception {
        GameHarness.run(new GameHarness.Asm().prologue().b(53).abs("C").ext(36).b(20)
                .label("W").b(17, 5).abs("W")
                .label("C").ext(4).b(-1).b(35).s16(128, 192).b(9, 32, 0).ext(28).b(21).ext(29).b(22).b(50).build());
        GameHarness.frames(2);
        // Reads the private actors array by reflection to see that slot 1 was freed.
        ScriptActor[] actors = (ScriptActor[]) GameHarness.field(ScriptActor.class, "actors");
        assertEquals(1, GameHarness.reg(20));
        assertEquals("2 cells plus a half", 160, GameHarness.reg(21));
        assertEquals(192, GameHarness.reg(22));
        assertNull("the actor ended", actors[1]);
    }

    @Test
    public void actorsFarOutsideTheViewAreCulledUnlessTheyReachEverywhere() throws Exception {
        GameHarness.run(new GameHarness.Asm().prologue().b(0, 22, 0, 0, 23, 0).b(53).abs("A").b(53).abs("B")
                .label("W").b(17, 5).abs("W")
                .label("A").b(35).s16(8000, 8000).b(25, 0).label("LA").b(11, 22, 17, 5).abs("LA")
                .label("B").ext(4).b(-1).b(35).s16(8000, 8000).b(25, 0).label("LB").b(11, 23, 17, 5).abs("LB").build());
        GameHarness.frames(3);
        assertEquals("culled after its first frame", 1, GameHarness.reg(22));
        // The culled actor counted only its first frame, while the other counted all three.
        assertEquals(3, GameHarness.reg(23));
    }

    @Test
    public void depthOrdersTheRunAfterASpawnWithDepth() throws Exception {
        GameHarness.run(new GameHarness.Asm().prologue().b(49, 2).abs("A").b(49, 1).abs("B").b(17)
                .label("W").b(0, 24, 0, 17, 5).abs("W")
                .label("A").b(23, 24, 10, 10, 24, 1, 17, 5).abs("A")
                .label("B").b(23, 24, 10, 10, 24, 2, 17, 5).abs("B").build());
        GameHarness.frames(1);
        // Two registers checked one frame apart show that the two actors' order swaps once depth
        // applies.
        assertEquals("spawn order", 12, GameHarness.reg(24));
        GameHarness.frames(1);
        assertEquals("depth 1 before depth 2", 21, GameHarness.reg(24));
    }

    @Test
    public void mapObjectsAreMadeAndRemoved() throws Exception {
        GameHarness.run(new GameHarness.Asm().prologue().b(34).s16(1, 1).ext(125).b(5, 0).ext(36).b(25)
                .b(17, 45, 25).ext(27).label("W").b(17, 5).abs("W").build());
        GameHarness.frames(1);
        assertEquals("object 0 is ~0", -1, GameHarness.reg(25));
        assertEquals(0x8c5a28, rgbAt(GameHarness.paint(), 24, 24));
        GameHarness.frames(1);
        // The pixel that showed the object's colour after one frame no longer does after the next.
        assertNotEquals("removed", 0x8c5a28, rgbAt(GameHarness.paint(), 24, 24));
    }

    @Test
    public void objectsUnderTheActorAreRemoved() throws Exception {
        GameHarness.run(new GameHarness.Asm().prologue().b(34).s16(1, 1).ext(125).b(5, 0).ext(149).b(21, 26)
                .label("W").b(17, 5).abs("W").build());
        GameHarness.frames(1);
        assertEquals("objects removed", 1, GameHarness.reg(26));
    }

    @Test
    public void theTargetsRowIsCountedInCellHeights() throws Exception {
        // view mode 1 gives cells of 22 x 27 pixels on the 176 x 220 screen
        GameHarness.run(new GameHarness.Asm().prologue().ext(1).b(1).b(0, 10, 0, 45, 10).b(35).s16(128, 192)
                .ext(90).b(11).label("W").b(17, 5).abs("W").build());
        GameHarness.frames(1);
        assertEquals(192, GameHarness.reg(11));
    }

    @Test
    public void worldSpaceMovesWithCameraAndMarginsScreenSpaceDoesNot() throws Exception {
        GameHarness.run(new GameHarness.Asm().prologue().ext(157).b(32, 32, 0, 0).ext(62).b(0, 0)
                .b(32, 0, 0xf0, 0).ext(160)
                .ext(134).b(1).ext(139).b(0).ext(136).b(0).str("splash.png")
                .b(53).abs("S")
                .label("L").ext(122).b(0, 0xf0, 0, 0).b(35).s16(256, 256).b(33).s16(0, 32, 32, 0, 0)
                .b(35).s16(512, 256).b(25, 0).b(35).s16(256, 512).ext(138).b(0, 0)
                .b(17, 5).abs("L")
                .label("S").ext(1).b(1).label("SL").ext(122).b(0, 0, 0, 0xf0).b(18, 100, 2, 0).b(33).s16(0, 16, 16, 0, 0)
                .b(17, 5).abs("SL").build());
        GameHarness.frames(1);
        Image screen = GameHarness.paint();
        // Each probe sits a few pixels inside its shape, so the exact edges don't decide the
        // result.
        assertEquals("border", 0x00f000, GameHarness.rgb(screen, 2, 100));
        assertEquals("world box moved by the margins", RED, GameHarness.rgb(screen, 8 + 64 + 4, 8 + 64 + 4));
        assertEquals("sprite centred on its actor", YELLOW, GameHarness.rgb(screen, 8 + 128 - 7, 8 + 64 + 7));
        assertEquals("image", 0x3c3c8c, GameHarness.rgb(screen, 8 + 64 + 2, 8 + 128 + 2));
        assertEquals("screen box in the margin, at its own place", BLUE, GameHarness.rgb(screen, 100 + 1, 2 + 1));
    }

    @Test
    public void eachPaintShowsTheLastFrameWritten() throws Exception {
        GameHarness.run(new GameHarness.Asm().prologue().b(35).s16(256, 256)
                .label("L").b(26, 0, 9, 64, 0, 5).abs("L").build());
        GameHarness.frames(1);
        assertEquals(YELLOW, rgbAt(GameHarness.paint(), 64, 64));
        GameHarness.frames(1);
        Image second = GameHarness.paint();
        // After the second frame the sprite is found 16 pixels right, at 80, and no longer at its
        // first place.
        assertNotEquals("the old place is gone", YELLOW, rgbAt(second, 64 - 6, 64));
        assertEquals(YELLOW, rgbAt(second, 80, 64));
    }

    @Test
    public void aFrameThatFailsToDrawDoesNotStopLaterPaints() throws Exception {
        // the image table is made anew after an image is queued, so the first frame's paint fails
        GameHarness.run(new GameHarness.Asm().prologue().ext(134).b(1).ext(139).b(0).ext(136).b(0).str("splash.png")
                .b(35).s16(256, 256).ext(138).b(0, 0).ext(134).b(0).b(26, 0).label("L").b(26, 0, 5).abs("L").build());
        GameHarness.frames(1);
        // This paint's outcome is ignored; only the paint after the next frame must succeed.
        GameHarness.paint();
        GameHarness.frames(1);
        assertEquals(YELLOW, rgbAt(GameHarness.paint(), 64, 64));
    }

    @Test
    public void spritesKeepTheExcludedRectangleFree() throws Exception {
        GameHarness.run(new GameHarness.Asm().prologue().b(35).s16(256, 256).ext(231).s16(32, 32, 1, 1)
                .b(25, 0, 17).ext(231).s16(0, 0, 0, 0).label("L").b(25, 0, 17, 5).abs("L").build());
        GameHarness.frames(1);
        Image screen = GameHarness.paint();
        // The excluded rectangle is set at once: left 60, bottom 68.
        assertEquals(60, GameData.clipLeft);
        assertEquals(68, GameData.clipBottom);
        assertNotEquals(YELLOW, rgbAt(screen, 64, 64));
        // Inside the rectangle the sprite is missing, and outside it, at 57,57, it shows.
        assertEquals(YELLOW, rgbAt(screen, 57, 57));
        GameHarness.frames(1);
        assertEquals("zero size clears it", YELLOW, rgbAt(GameHarness.paint(), 64, 64));
    }

    @Test
    public void anErrorInsideAScriptEndsTheGame() throws Exception {
        GameHarness.run(new GameHarness.Asm().prologue().ext(9).b(10, 0).label("L").b(17, 5).abs("L").build());
        GameHarness.frames(1);
        boolean running = CGame.gameRunning;
        // The flag is copied and set running again before asserting, so later cases still have a
        // running game.
        CGame.gameRunning = true;
        assertEquals(false, running);
    }

    /**
     * Reads one pixel as 0xRRGGBB through GameHarness.rgb.
     */
    private static int rgbAt(Image image, int x, int y) {
        return GameHarness.rgb(image, x, y);
    }
}
