/*
 * Checks the fixed-size string slots loaded from text.txt and the script opcodes that write, join,
 * wrap, measure and draw text. setStringSlot and getStringSlot take the text line, which is the
 * script slot minus 2. The first test's script spans two frames: the first writes, joins and
 * measures, and the second wraps HELP into WRAP at 100 pixels; a paint then looks for the drawn
 * text. Sizes from scripts are in 1/64 of a 16-pixel cell, four units per pixel, so measured pixel
 * widths are multiplied by 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The string slots of text.txt, and text drawn by opcode 27. */
public class TextTest {
    // script slot numbers are the text line plus 2
    private static final int TITLE = 2, SCORE = 4, STATUS = 5, HELP = 6, WRAP = 7, SAVED = 8, LOADED = 9;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    @Test
    public void scriptsWriteJoinWrapMeasureAndDrawText() throws Exception {
        GameHarness.run(new GameHarness.Asm().prologue()
                .ext(80).b(STATUS, TITLE).ext(119).b(STATUS, 4, 42, 0).ext(177).b(10, STATUS)
                .ext(52).b(11, STATUS, 0).ext(53).b('d', STATUS, 0)
                .ext(142).b(0, SAVED, 7).ext(79).b(WRAP).ext(13).b(WRAP, SCORE).ext(13).b(WRAP, SAVED)
                .ext(17).b(SCORE, 12, 13).ext(83).b(14, SCORE)
                .b(17).ext(147).b(1, 0, HELP, WRAP, 100).b(21, 15)
                .b(35).s16(40, 40).ext(122).b(0, 0xf0, 0, 0).label("L").b(27, STATUS, 0, 0, 17, 5).abs("L").build());
        // After one frame, STATUS holds the title joined with "42".
        GameHarness.frames(1);
        assertEquals("demo42 scene", GameData.getStringSlot(STATUS - 2));
        // "demo42 scene" has 12 characters.
        assertEquals(12, GameHarness.reg(10));
        assertEquals('D', GameHarness.reg(11));
        // The list form puts a '|' before, between and after its parts.
        assertEquals("|score|7|", GameData.getStringSlot(WRAP - 2));
        Font font = GameData.textPainters[0].font;
        // 4 units per pixel, so a pixel width times 4.
        assertEquals("width in 1/64 cells", font.stringWidth("score") * 4, GameHarness.reg(12));
        assertEquals(font.getHeight() * 4, GameHarness.reg(13));
        assertEquals(GameHarness.reg(12), GameHarness.reg(14));
        GameHarness.frames(1);
        String wrapped = GameData.getStringSlot(WRAP - 2);
        // Register 15 holds the line count the wrap returned, which must match the parts actually
        // written.
        assertEquals(RmsHelper.countParts(wrapped), GameHarness.reg(15));
        assertTrue(GameHarness.reg(15) > 1);
        for (int i = 1; i <= GameHarness.reg(15); i++) {
            assertTrue(font.stringWidth(RmsHelper.getPart(wrapped, i)) <= 100);
        }
        // The actor stands at 40, 40 quarter pixels, which is pixel (10, 10) with the camera at 0,
        // so red is looked for in a box of the string's size there.
        Image screen = GameHarness.paint();
        boolean red = false;
        for (int x = 10; x < 10 + font.stringWidth("demo42 scene"); x++) {
            for (int y = 10; y < 10 + font.getHeight(); y++) {
                red |= GameHarness.rgb(screen, x, y) == 0xf00000;
            }
        }
        assertTrue("the text in red at its actor", red);
    }

    @Test
    public void aStringIsCutToItsSlotAndEndsAtNul() {
        GameData.setStringSlot(SAVED - 2, "longer than five");
        // SAVED's slot holds 5 characters; the rest is cut off and the next slot is left alone.
        assertEquals("longe", GameData.getStringSlot(SAVED - 2));
        assertEquals("the next slot is untouched", "loaded", GameData.getStringSlot(LOADED - 2));
        GameData.setStringSlot(SAVED - 2, "ab");
        // A shorter string ends at a NUL, so its length is 2 and not the slot size.
        assertEquals(2, GameData.stringLength(SAVED - 2));
        assertEquals("ab", GameData.getStringSlot(SAVED - 2));
    }

    @Test
    public void wrapBreaksAtAWordAndInsideALongWord() {
        Font font = GameData.textPainters[0].font;
        // A width that fits "aaaa bb" exactly, so the first line takes both words.
        int width = font.stringWidth("aaaa bb");
        // The '|' forces a break after "cc", and sixteen d's cannot fit on one line, so that word
        // is split: at least 2 lines of d's, 4 lines in all.
        GameData.setStringSlot(STATUS - 2, "aaaa bb cc|dddddddddddddddd");
        int lines = GameData.layoutText(0, STATUS - 2, WRAP - 2, width);
        String wrapped = GameData.getStringSlot(WRAP - 2);
        assertEquals("aaaa bb", RmsHelper.getPart(wrapped, 1));
        assertEquals("cc", RmsHelper.getPart(wrapped, 2));
        assertTrue(lines >= 4);
        assertEquals(lines, RmsHelper.countParts(wrapped));
        for (int i = 3; i <= lines; i++) {
            assertTrue(RmsHelper.getPart(wrapped, i).startsWith("d"));
            assertTrue(font.stringWidth(RmsHelper.getPart(wrapped, i)) <= width);
        }
    }

    @Test
    public void aLastLineWithoutNewlineIsReadWhole() throws Exception {
        // The last line "bc" has no newline and must still be returned whole.
        ByteArrayInputStream in = new ByteArrayInputStream("a\nbc".getBytes());
        RmsHelper reader = new RmsHelper();
        assertEquals("a", reader.readLine(in, new byte[8]));
        assertEquals("bc", reader.readLine(in, new byte[8]));
    }

    @Test
    public void theEmptyListHasNoLines() {
        GameData.setStringSlot(STATUS - 2, "|");
        // "|" is a list with no parts, so wrapping it yields 0 lines, an output of just "|", and
        // zero width and height.
        assertEquals(0, GameData.layoutText(0, STATUS - 2, WRAP - 2, 50));
        assertEquals("|", GameData.getStringSlot(WRAP - 2));
        assertEquals(0, GameData.textWidth(WRAP - 2));
        assertEquals(0, GameData.textHeight(WRAP - 2));
    }
}
