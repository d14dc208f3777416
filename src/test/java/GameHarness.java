/*
 * Boots the game and parks its loop, so that each test can install a bytecode script, step
 * GameData.update() on its own thread, and read back pixels or script registers. Call start() once
 * per test class, then run(script) for each test, then frames(n) and paint() as often as needed.
 * Asm assembles the bytes that run() installs and fills in label references only in build(), so
 * jumps may point forward. All state lives in the game's static fields, so a test sees what the
 * previous one left unless run() replaces it.
 */
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet Main in MicroEmulator headless, as users start it, waits for its demo scene,
 * then holds its game thread in the wait-for-key sleep (pendingFlags) so that a test runs the
 * frames itself: GameData.update() as GameView.run calls it, and GameView.paint into an image.
 */
final class GameHarness {
    /**
     * The value written to GameData.pendingFlags to keep the game thread asleep; run() writes it,
     * and tests that may disturb the flags write it back.
     */
    static final int HOLD = 4;

    static void start() throws Exception {
        // The command line a user would give, with an in-memory record store so saves never
        // outlive the run, and the system class loader so the test reaches the same static classes
        // the MIDlet runs.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"});
        waitFor("the demo scene", new Condition() {
            public boolean met() {
                // Ready means a script longer than 100 bytes is loaded, the view is set up, and no
                // load or save is in progress.
                return ScriptActor.script != null && ScriptActor.script.length > 100 && GameData.viewReady && !GameData.busy;
            }
        });
    }

    interface Condition {
        boolean met();
    }

    /**
     * Polls every 20 ms and fails the test with an AssertionError once 15 seconds pass without the
     * condition holding.
     */
    static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Holds the game thread and starts the script as the only actor of a fresh game state. */
    static void run(byte[] script) throws InterruptedException {
        // The hold goes in first, so the loop parks after its current frame before the state below
        // is replaced.
        GameData.pendingFlags = HOLD;
        // two more counts of the loop: it has finished its frame and sleeps (unless it has ended)
        int count = GameView.pauseCount;
        // The wait is capped at one second and never fails; the script is installed whether or not
        // the two counts came.
        long end = System.currentTimeMillis() + 1000;
        while (GameView.pauseCount < count + 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Input blocking and held keys are cleared as well, so presses from an earlier test cannot
        // reach the new script.
        ScriptActor.initGame();
        ScriptActor.script = script;
        GameView.inputBlockUntil = 0;
        GameView.resetKeyStates(false);
        // The hold is written again as the last step, after the game state has been replaced.
        GameData.pendingFlags = HOLD;
    }

    static void frames(int n) {
        // Each call runs one frame synchronously on the test thread with no frame delay, so a
        // test's frame count is exact.
        for (int i = 0; i < n; i++) {
            GameData.update();
        }
    }

    /** One paint of the game canvas into an image of the screen's size. */
    static Image paint() {
        // The image has the game's screen size, so test coordinates are screen pixels.
        Image image = Image.createImage(GameData.screenWidth, GameData.screenHeight);
        CGame.canvas.paint(image.getGraphics());
        return image;
    }

    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so results compare directly with 0xRRGGBB constants.
        return pixel[0] & 0xffffff;
    }

    static int reg(int index) throws Exception {
        // ScriptActor.registers is private and static, so it is read by reflection; an index
        // outside the array throws ArrayIndexOutOfBoundsException.
        return ((int[]) field(ScriptActor.class, "registers"))[index];
    }

    static Object field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // get(null) works only for static fields, and setAccessible lets private ones be read.
        return field.get(null);
    }

    /** A script in the bytecode of ScriptActor.execute, with labels for jumps. */
    static final class Asm {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * labels maps a name to its byte offset; absolute and relative map the offset of each
         * placeholder to the label it must point at.
         */
        private final Map<String, Integer> labels = new HashMap<String, Integer>();
        private final Map<Integer, String> absolute = new HashMap<Integer, String>();
        private final Map<Integer, String> relative = new HashMap<Integer, String>();

        Asm b(int... values) {
            for (int v : values) {
                // ByteArrayOutputStream.write keeps only the low 8 bits, so -1 becomes 0xFF and
                // 300 becomes 44.
                out.write(v);
            }
            return this;
        }

        Asm s16(int... values) {
            for (int v : values) {
                // Little-endian: s16(1234) writes 0xD2 and then 0x04.
                b(v, v >> 8);
            }
            return this;
        }

        Asm str(String text) {
            for (int i = 0; i < text.length(); i++) {
                // Each char is written as its low byte, so only single-byte text survives, and a 0
                // byte ends the string.
                b(text.charAt(i));
            }
            return b(0);
        }

        /** Extended opcode 63/sub, with a mask byte that picks the arguments read as addresses. */
        Asm ext(int sub) {
            return b(63, sub);
        }

        Asm extMask(int mask, int sub) {
            // The high bit on opcode 63 marks the masked form, giving the bytes 191, mask, sub.
            return b(0x80 | 63, mask, sub);
        }

        Asm label(String name) {
            // A label records the current output length, so it may come before or after the jumps
            // that use it.
            labels.put(name, out.size());
            return this;
        }

        Asm abs(String name) {
            absolute.put(out.size(), name);
            // Two zero bytes hold the place until build() writes the label's offset there.
            return s16(0);
        }

        Asm rel(String name) {
            relative.put(out.size(), name);
            // One zero byte holds the place for a signed offset measured from this very byte.
            return b(0);
        }

        /** No margins, the camera at the level's corner, and this actor never culled. */
        Asm prologue() {
            return ext(157).b(0, 0, 0, 0).ext(62).b(0, 0).ext(4).b(-1);
        }

        byte[] build() {
            byte[] code = out.toByteArray();
            for (Map.Entry<Integer, String> e : absolute.entrySet()) {
                // A name given to abs or rel but never to label makes labels.get return null, and
                // unboxing it throws NullPointerException.
                int target = labels.get(e.getValue());
                code[e.getKey()] = (byte) target;
                code[e.getKey() + 1] = (byte) (target >> 8);
            }
            for (Map.Entry<Integer, String> e : relative.entrySet()) {
                // The offset runs from the placeholder itself: a label at 40 and a placeholder at
                // 30 give 10, a label 20 bytes back gives -20, and distances beyond a signed byte
                // wrap.
                code[e.getKey()] = (byte) (labels.get(e.getValue()) - e.getKey());
            }
            return code;
        }
    }
}
