/*
 * Runs scene-loading, camera and tile-map scripts and checks the results in GameData fields,
 * script registers and painted pixels. The expected numbers rest on the loaded level being 40 by
 * 40 cells of 16 pixels, 640 pixels a side, and on a 176 by 220 screen. Script positions are in
 * quarter pixels, so s16(88 * 4, ...) is 88 pixels. The first test watches the loading screen from
 * a second thread while the test thread runs the whole load inside one frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The scene load with its loading screen, the tile map at the camera, the camera. */
public class SceneTest {
    /**
     * Colors checked on screen: the two tile shades, white for the loader animation, and green for
     * the progress bar.
     */
    private static final int LIGHT = 0x5aaa50, DARK = 0x3c823c, WHITE = 0xffffff, PROGRESS = 0x40c040;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    @Test
    public void sceneLoadShowsLoaderAndBarThenTheLevel() throws Exception {
        final boolean[] seen = new boolean[2];
        // The load runs inside frames(1) on the test thread, so a second thread has to paint and
        // sample the screen while it is still going.
        Thread sampler = new Thread() {
            public void run() {
                long end = System.currentTimeMillis() + 5000;
                while (System.currentTimeMillis() < end && !(seen[0] && seen[1])) {
                    // Samples only during the later stages of a restoring load with the map loader
                    // present, for up to 5 seconds or until both marks are seen.
                    if (GameData.busy && GameData.restoring && ScriptActor.mapLoader != null && GameData.loadStage > 1) {
                        Image screen = GameHarness.paint();
                        // One progress-bar pixel near the bottom left, and any white pixel in the
                        // 32 by 32 square starting at (70, 92).
                        seen[0] |= GameHarness.rgb(screen, 13, 191) == PROGRESS;
                        for (int y = 92; y < 124; y++) {
                            for (int x = 70; x < 102; x++) {
                                seen[1] |= GameHarness.rgb(screen, x, y) == WHITE;
                            }
                        }
                    }
                    Thread.yield();
                }
            }
        };
        // No prologue here: the script loads sprite and tile resources and then the scene.
        GameHarness.run(new GameHarness.Asm().ext(187).b(0).ext(187).b(1).str("/sprites").b(1, 4, 1, 1)
                .ext(16).str("/sprites").b(51).str("tiles").ext(0).str("over").ext(11).b(1).build());
        // Zeroed, so that reading 40 afterwards proves the level was read anew.
        GameData.levelWidth = 0;
        sampler.start();
        GameHarness.frames(1);
        sampler.join();
        // A key pressed right after the load, which the last assertion expects to have been
        // dropped.
        CGame.canvas.keyPressed(-5);
        assertTrue("progress bar", seen[0]);
        assertTrue("loader animation", seen[1]);
        assertFalse(GameData.busy || GameData.loading || GameData.restoring);
        assertEquals("the scene's script", 1, ((int[]) GameHarness.field(ScriptActor.class, "cacheHashes"))[7]);
        assertEquals(40, GameData.levelWidth);
        assertEquals("overlay tiles", 2, GameData.overlayTiles);
        assertNotNull(GameData.layerCache);
        assertEquals("keys are dropped just after a load", 0, GameView.pendingKeys[4]);
    }

    @Test
    public void cameraFollowsWithinTheLevelEdges() throws Exception {
        GameHarness.run(new GameHarness.Asm().prologue().ext(30).b(1).b(34).s16(0, 0).ext(15).b(17)
                .b(34).s16(39, 39).ext(15).b(17).ext(30).b(0).b(34).s16(20, 20).ext(15)
                .label("L").b(17, 5).abs("L").build());
        // An actor at cell (0, 0) keeps the camera at the level's top-left limit.
        GameHarness.frames(2);
        assertEquals(0, GameData.cameraX);
        assertEquals(0, GameData.cameraY);
        GameHarness.frames(1);
        // Cell (39, 39) pushes the camera to its far limits: 640 - 176 = 464 and 640 - 220 = 420.
        assertEquals("right edge", 640 - 176, GameData.cameraX);
        assertEquals("bottom edge", 640 - 220, GameData.cameraY);
        GameHarness.frames(1);
        // Cell 20 centers at 20 * 16 + 8 = 328, and less half the view width, 88, that gives 240;
        // one frame leaves the camera between 240 and 464, and 30 more bring it to 240.
        int glide = GameData.cameraX;
        GameHarness.frames(30);
        assertTrue("gliding", glide > 20 * 16 + 8 - 88 && glide < 640 - 176);
        assertEquals(20 * 16 + 8 - 88, GameData.cameraX);
    }

    @Test
    public void aWiderViewKeepsTheCameraInsideTheLevel() throws Exception {
        // After these view changes the camera must still sit at 0, 0, inside the level.
        GameHarness.run(new GameHarness.Asm().prologue().ext(100).b(4, 20, 20, 20, 20).ext(62).b(0, 0)
                .ext(100).b(4, 0, 0, 0, 0).label("L").b(17, 5).abs("L").build());
        GameHarness.frames(2);
        assertEquals(0, GameData.cameraX);
        assertEquals(0, GameData.cameraY);
    }

    @Test
    public void tilesAreRedrawnWhenTheCameraCrossesATile() throws Exception {
        // 88 * 4 puts the actor at x 88, half the 176-pixel view; 108 * 4 moves it 20 pixels
        // right, so the camera ends at 20.
        GameHarness.run(new GameHarness.Asm().prologue().ext(30).b(1).b(35).s16(88 * 4, 110 * 4).ext(15).b(26, 0)
                .b(35).s16(108 * 4, 110 * 4).ext(15).label("L").b(26, 0, 5).abs("L").build());
        GameHarness.frames(1);
        // Before the move, screen x 175 shows the dark shade.
        assertEquals(DARK, GameHarness.rgb(GameHarness.paint(), 175, 100));
        GameHarness.frames(2);
        assertEquals(20, GameData.cameraX);
        Image screen = GameHarness.paint();
        // With the camera at 20, screen x 44 is level x 64, the start of cell 4, so 43 and 44 fall
        // in different cells; screen x 175 is level x 195, a column scrolled into view that must
        // have been drawn.
        assertEquals(DARK, GameHarness.rgb(screen, 43, 100));
        assertEquals(LIGHT, GameHarness.rgb(screen, 44, 100));
        assertEquals("the newly buffered column", LIGHT, GameHarness.rgb(screen, 175, 100));
    }

    @Test
    public void cellLookupAndLevelSize() throws Exception {
        GameHarness.run(new GameHarness.Asm().prologue().ext(121).b(2, 10, 11).ext(87).b(12, 13)
                .label("L").b(17, 5).abs("L").build());
        GameHarness.frames(1);
        // 4 * 64 = 256: cell positions come back in 1/64 of a cell.
        assertEquals("tile 2 first stands at cell 4 of row 0", 4 * 64, GameHarness.reg(10));
        assertEquals(0, GameHarness.reg(11));
        assertEquals(40, GameHarness.reg(12));
        assertEquals(40, GameHarness.reg(13));
        // Both 16-bit halves hold 16: 16 | 16 << 16 = 1048592.
        assertEquals("the overlay's first empty cell", 16 | 16 << 16, GameData.lookupCell(0, 1));
        // A lookup with no match gives -1.
        assertEquals(-1, GameData.lookupCell(9, 0));
    }

    @Test
    public void aTilesetWithoutALevelKeepsTheLevel() {
        // loadTileInfo returns false for a tileset with no level and leaves the level size as it
        // was.
        assertFalse(GameData.loadTileInfo("splash"));
        assertEquals(40, GameData.levelWidth);
    }
}
