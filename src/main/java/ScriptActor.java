/*
 * Interprets game scripts: one byte array, loaded from a bundled resource, is shared by many
 * actors. Each actor keeps its own read position, local variables, position and bounds, while
 * static registers, a condition flag and an argument-mode mask are shared by all. runFrame walks
 * the slot list, which holds actor indices and map objects stored as ~index, and lets each actor's
 * execute run opcodes until one yields. Control passes between actors through callScript and the
 * return opcode via the call stack, and after each pass the slots are re-sorted by depth and y and
 * the page buffers swapped. Opcodes queue sprites, boxes, text effects and images, move the
 * camera, load scenes, and read or write the savestate that loadRecord and saveRecord keep in a
 * record store. initGame must run before runFrame or render, and render rotates the same page ids
 * that runFrame swaps.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class ScriptActor extends GameData {

    // virtual machine registers
    private static int[] registers = new int[60 + 8];

    // game savestate
    private static byte[] saveData = new byte[saveSize];
    /**
     * Sized by extended opcode 134 from a script argument and dropped by 135; 136 loads into the
     * entry chosen by imageIndex and 138 draws it, so a script must allocate the array before
     * loading into it.
     */
    public static Image[] images = null;
    /**
     * Current image entry, set by extended opcode 139 and used by extended opcodes 136 and 138.
     */
    private static int imageIndex;
    /**
     * Holds the decoded opcode, then is overwritten with extended and nested sub-opcodes; the
     * camera case reads it afterwards to tell 15 from 179, and image loading reads it to choose
     * the path source.
     */
    private static short opcode;
    /**
     * Shared condition and result register: comparisons set it to 0 or 1, arithmetic opcodes copy
     * their result into it, and conditional jumps compare it with an operand. Because it is
     * static, a value left by one actor is still visible to the next actor run.
     */
    private static int flag;
    /**
     * Per-opcode mask saying which arguments are variable addresses: readByteArg and readShortArg
     * test bit 0 and shift right once per argument. A mode of -1 stays -1 under the arithmetic
     * shift, so every argument is resolved; mask 2 (binary 10) takes the first argument literally
     * and resolves the second.
     */
    private static int argMode;
    /**
     * Whole script of the current scene, shared by every actor; loadScript replaces it and opcodes
     * 38, 39 and extended 169 write into it, so table writes last until the next scene load.
     */
    public static byte[] script;
    /**
     * Set by extended opcode 27 on a target actor; runFrame nulls the actor when its slot is next
     * reached, and the overlap scan of extended opcode 12 ignores it until then.
     */
    private boolean removed;
    /**
     * Indexed by non-negative slot ids; a null entry is a free actor entry that spawnActor can
     * reuse.
     */
    private static ScriptActor[] actors;
    /**
     * Number of actor indices handed out; spawnActor scans below it for free entries and appends
     * at it, and extended opcode 12 scans below it for overlaps.
     */
    private static int actorCount;
    /**
     * Static copy of runFrame's loop position, so registerSlot can shift it back when it removes a
     * slot entry in front of the one running.
     */
    private static int loopIndex;
    /**
     * This actor's index in actors; callScript pushes it as the caller and the return opcode
     * compares the popped caller with it. The depth sort gives an actor whose ownIndex is -1 the
     * largest key.
     */
    private short ownIndex;
    /**
     * Sort keys parallel to slotIds, filled only when a resort is requested; empty or dead entries
     * get Integer.MAX_VALUE so they sink to the end.
     */
    private static int[] slotPriorities;
    /**
     * Run and draw order: values >= 0 index actors, other negative values are ~objectIndex (-1 is
     * object 0), and -9999 marks an entry to skip. Actors and objects share it, so it holds
     * maxSlots + maxObjects entries.
     */
    private static short[] slotIds;
    /**
     * Per-actor variables, addressed as 60–119 by the actor itself and as 128 and up by any actor
     * whose targetIndex points here.
     */
    private int[] locals = new int[localCount];
    /**
     * Count of live entries at the front of slotIds; runFrame re-reads it each iteration, so
     * entries appended during a pass still run in that pass.
     */
    private static int slotCount;
    /**
     * Cleared at the start of each runFrame; any positive value at the end of the pass makes
     * runFrame recompute the keys and sort the slots. Extended opcode 73 adds to it, while
     * spawning with depth and deactivation set it outright.
     */
    private static short resortRequest;
    /**
     * Offset of the next byte this actor will execute in script; it persists across frames, so an
     * actor resumes right after the opcode that yielded.
     */
    private int scriptPos;
    /**
     * Sprite that supplies frame offsets and sizes to updateBounds and is passed to drawScene;
     * scene loading keeps it when the map and text names hash the same as before.
     */
    private static Sprite tileMap;
    /**
     * Built from startMap at the start of a scene load and released once the load finishes.
     */
    public static Sprite mapLoader;
    /**
     * Number of object entries in use; entries below it may be null after removal, and extended
     * opcode 125 reuses those before growing the count.
     */
    private static int objectCount;
    /**
     * Set after a scene load and by extended opcode 179 so the next camera follow snaps instead of
     * scrolling; cleared by that snap or by a tile rebuild in runFrame.
     */
    private static boolean scrollPending;
    /**
     * Text resource whose hash, together with the map's, decides whether a scene load can keep
     * tileMap.
     */
    private static String textFileName = "text.txt";
    /**
     * Named by opcode 51 for the scene load's tileset image; "*" or null means no tileset, and the
     * load clears it afterwards.
     */
    private static String backgroundName;
    /**
     * Overlay image name from extended opcode 0; "*" or null leaves the overlay with no columns
     * and no tiles.
     */
    private static String overlayName;
    /**
     * Map resource name from extended opcode 16; a null name leaves tileMap untouched during a
     * scene load.
     */
    private static String mapName;
    /**
     * Set by extended opcode 187/1 and consumed by the next scene load, which builds mapLoader
     * from it and then clears it.
     */
    private static String startMap;
    /**
     * Tile-info name from opcode 48; when it is null or "*" the scene load falls back to
     * backgroundName.
     */
    private static String tilesetName;
    /**
     * Bookmark written by opcode 22 and jumped to by opcode 13; there is one per actor and it does
     * not nest.
     */
    private int savedPos;
    /**
     * Offset from the animation's base frame that stepAnimation will show next.
     */
    private short loopOffset;
    /**
     * Calls left before stepAnimation advances loopOffset; it is reloaded from the hold time when
     * it runs out or when the animation changes.
     */
    private byte stepCounter;
    /**
     * 0 places the actor in world space relative to the camera; any other value places it in
     * screen space at posX + offsetX. Extended opcode 1 sets it together with the cell size.
     */
    private byte viewMode;
    /**
     * Culling margin in tiles for runFrame: -1 disables culling, 0 runs the actor only while its
     * bounds meet the view, and n widens the view by n tiles on each side.
     */
    private byte reach;
    /**
     * Base frame of the previous stepAnimation call, compared to detect that a different animation
     * has started.
     */
    private short lastBaseFrame;
    /**
     * Cell coordinates last derived from the position by opcodes 18, 34 and 35.
     */
    private short cellX;
    private short cellY;
    /**
     * Position with 7 fractional bits (posX equals fixedX >> 7), so sub-pixel moves from opcode 9
     * accumulate; fixedX 1600 gives posX 12 with 64/128 of a pixel left over.
     */
    private int fixedX;
    private int fixedY;
    /**
     * Ten cached keys that start at -1: entry 0 holds the background name hash, 1 the overlay
     * hash, 2 the map hash, 7 the last script index, 8 is compared against -1, and 9 holds the
     * text file hash. A scene load skips reloading a resource whose hash matches.
     */
    private static int[] cacheHashes;
    /**
     * Static map objects created by extended opcode 125; they occupy slot entries with negative
     * ids, are culled and queued each frame, and run no script.
     */
    private static FrameData[] objects;
    /**
     * Anchor position in pixels; the sprite is drawn relative to it, while the bounds below hold
     * the frame's rectangle.
     */
    private short posX;
    private short posY;
    /**
     * Pixel rectangle of the last frame, box or image, used for reach culling, on-screen tests and
     * overlap tests.
     */
    private short boundRight;
    private short boundLeft;
    private short boundBottom;
    private short boundTop;
    /**
     * Holds depth << 16; adding posY gives the sort key, so one step of depth outweighs any y
     * difference below 65536.
     */
    private int depthKey;
    /**
     * Direction of the last stepAnimation call, compared so that a change of direction restarts
     * the cycle.
     */
    private boolean reversed;
    /**
     * Actor index (>= 0) or ~object index (< 0) that addresses 128 and up, the remove opcode and
     * extended opcode 36 act on; -1 means none. Spawning, the overlap scan, opcode 45 and object
     * creation set it.
     */
    private short targetIndex;

    /**
     * Destination of the last taken jump; callScript uses it as the called routine's start, so
     * every call opcode sets it right before calling.
     */
    private int jumpTarget;
    /**
     * Size in pixels of one cell in the actor's coordinate system; movement and the conversions
     * use 1/64 of it as their unit. It defaults to the tile size and is changed by extended opcode
     * 1.
     */
    private short cellWidth;
    private short cellHeight;
    /**
     * Current frame; opcodes 34 and 35 set it to -1, which exempts the actor from reach culling
     * until a frame is set.
     */
    private short frame;
    /**
     * Screen position computed by isOnScreen and passed on to the draw queues.
     */
    private short screenX;
    private short screenY;
    /**
     * Three page ids rotate: runFrame swaps front and back and presents back, and render swaps
     * pageIndex with front and draws pageIndex. From front 0, back 1, page 2, one runFrame gives
     * front 1 and back 0 (presented), and a render then gives page 1 and front 2.
     */
    private static int frontBuffer;
    private static int backBuffer;
    private static int pageIndex;
    /**
     * Thread started at load stage 0 and asked to stop at stage 100.
     */
    private static TickThread loaderThread;
    /**
     * Screen origin of a screen-space actor, centring its grid; opcode 18 subtracts it so that
     * isOnScreen, adding it back, yields the requested point.
     */
    private short offsetX;
    private short offsetY;
    /**
     * Persists between overlap scans so each scan resumes after the last actor it looked at.
     */
    private short scanIndex;
    /**
     * Set by camera jumps, margin changes and transitions; at the end of the pass runFrame
     * rebuilds the tiles when it is set and a tileset exists.
     */
    public static boolean needsRedraw;
    private static Random random = new Random();

    public static boolean initGame() {
        // create the initial actor
        actors = new ScriptActor[1];
        actors[0] = new ScriptActor(0, (short) 0);

        // Script 0 is the entry script; actor 0 begins at its offset 0.
        loadScript(0);

        cameraX = 0;
        cameraY = 0;

        // initialize the arrays
        initArrays();

        // Every cache key starts at -1, so the first scene load compares names against an empty
        // cache.
        cacheHashes = new int[10];
        for (int i=0; i<10; i++) {
            cacheHashes[i] = -1;
        }

        resetState();

        // set up the page buffer ids
        frontBuffer = 0;
        // The three ids start distinct, and both swaps only exchange them, so they stay a
        // permutation of 0, 1 and 2.
        backBuffer = 1;
        pageIndex = 2;

        // do an initial render
        GameView.renderPending = true;
        return true;
    }

    /**
     * Reads one script from a packed resource: a 2-byte header is followed by a table of 3-byte
     * little-endian offsets, one per script, each counted from the start of the table; at that
     * offset sit a length and one more byte, then the script bytes. Returns false when an
     * IOException occurs.
     */
    private static boolean loadScript(int index) {
        InputStream allScriptsFileStream = GameData.openResource("/allscripts1.bin");
        try {
            // skip the 2-byte header
            allScriptsFileStream.read();
            allScriptsFileStream.read();

            // skip to the requested script's offset table entry
            allScriptsFileStream.skip(index * 3);

            // read the 3-byte offset to the requested script's data
            int scriptStart = 0;
            // Assembles the offset least significant byte first with shifts of 0, 8 and 16; bytes
            // 0x10, 0x02, 0x00 give 0x210, which is 528.
            for (int i = 0; i < 3; i++) {
                int b = ((byte) allScriptsFileStream.read()) & 0xff;
                scriptStart = scriptStart | (b << (i << 3));
            }

            // skip to the script's data offset
            allScriptsFileStream.skip(scriptStart - 3 - index * 3);

            // update the loading screen progress bar as we load this file
            ScriptActor.setLoadStage(10);

            // read the full script data into an array
            int scriptLength = GameData.readInt(allScriptsFileStream);
            // After the table entry the stream sits at 2 + index*3 + 3, so the earlier skip lands
            // on 2 + scriptStart; for index 2 and offset 256 it skips 247 bytes to byte 258. The
            // single byte after the length is skipped unread.
            allScriptsFileStream.skip(1);

            // A new array is allocated for each load, so table values written into the previous
            // script are discarded.
            script = new byte[scriptLength];
            GameData.readFully(allScriptsFileStream, script, 0, scriptLength);
            allScriptsFileStream.close();
        } catch (IOException ex) {
            return false;
        }

        return true;
    }

    // initialize the actor and object arrays
    private static void initArrays() {
        // Resets objects and slots for a fresh scene: one slot holding actor 0, which restarts the
        // current script at offset 0.
        objectCount = 0;
        objects = new FrameData[maxObjects];

        // Actors and objects share the order table, so it needs room for both limits.
        slotIds = new short[maxSlots + maxObjects];
        slotPriorities = new int[slotIds.length];

        slotCount = 1;
        actorCount = 1;

        actors = new ScriptActor[maxSlots];
        // Replaces any actors left from the previous scene, so after a scene load only actor 0
        // exists.
        actors[0] = new ScriptActor(0, (short) 0);

        slotIds[0] = 0;
    }

    // set the loading progress bar state
    public static void setLoadStage(int progress) {
        // do nothing when this load stage check is not inside a load
        if (!GameData.loading && !GameData.restoring) {
            return;
        }

        // set the load stage progress value
        GameData.loadStage = (byte) progress;
        // Stage 0 starts the loader thread at maximum priority; stage 100 asks it to stop through
        // stopRequested and clears the three loading flags; other stages only store the value.
        if (progress == 0) {
            loaderThread = new TickThread();
            loaderThread.setPriority(Thread.MAX_PRIORITY);
            loaderThread.start();
        } else if (progress == 100) { // done loading, stop the loader thread
            if (loaderThread != null) {
                loaderThread.stopRequested = true;
                loaderThread = null;
            }

            // reset the state
            GameData.restoring = false;
            GameData.loading = false;
            GameData.saving = false;
        }

        // wait about 30ms, yielding to other threads
        try {
            // Waits at least 30 ms, sleeping 15 ms and yielding on each pass, so every stage call
            // delays the caller; outside a load the method returns at the first check without
            // waiting. loadRecord's nine stage calls therefore cost roughly 270 ms, but only while
            // loading or restoring is set.
            for (long to = System.currentTimeMillis() + 30; System.currentTimeMillis() <= to;) {
                Thread.yield();
                Thread.sleep(15);
            }
        } catch (Exception ex) {
            // do nothing
        }
    }

    /**
     * Creates an actor that will start executing at scriptStart; the cells default to the tile
     * size so world-space conversions work before any view mode is chosen, and targetIndex -1
     * means no target.
     */
    private ScriptActor(int scriptStart, short index) {
        scriptPos = scriptStart;
        cellWidth = (short) GameData.tileWidth;
        cellHeight = (short) GameData.tileHeight;
        targetIndex = -1;
        ownIndex = index;
    }

    /**
     * Hoare-style quicksort of slotPriorities in ascending order over [left, right], swapping
     * slotIds in step so each id keeps its key; the pivot is the middle key and equal keys are not
     * swapped. Keys 300, 100, 200 become 100, 300, 200 after the first swap, and the recursion on
     * the right part then gives 100, 200, 300.
     */
    private static void sortSlots(int left, int right) {
        int i = left;
        int j = right;
        int priority = slotPriorities[(left + right) / 2];
        while (i <= j) {
            while (slotPriorities[i]<priority) {
                i++;
            }
            while (slotPriorities[j]>priority) {
                j--;
            }
            if (i <= j) {
                if (slotPriorities[i] != slotPriorities[j]) {
                    short tempA = slotIds[i];
                    slotIds[i] = slotIds[j];
                    slotIds[j] = tempA;
                    int tempB = slotPriorities[i];
                    slotPriorities[i] = slotPriorities[j];
                    slotPriorities[j] = tempB;
                }
                i++;
                j--;
            }
        }
        if (left<j) {
            sortSlots(left, j);
        }

        if (i<right) {
            sortSlots(i, right);
        }
    }

    /**
     * Runs one game tick: every slot in order, then an optional resort, a tile rebuild and a page
     * swap. It returns early, skipping the resort and the swap, as soon as gameRunning is cleared.
     */
    public static void runFrame() {
        // initialize new frame
        GameData.beginFrame();

        // set initial state
        resortRequest = 0;
        needsRedraw = false;
        // pauseCount grows once per frame; opcode 46 compares stored release stamps against it.
        GameView.pauseCount++;

        // run each actor
        for (loopIndex = 0; loopIndex < slotCount; loopIndex++) {
            // object id
            short id = slotIds[loopIndex];

            // skip if the id is the 'unused slot' id
            if (id == -9999) {
                // Entries holding -9999 have nothing to run and are passed over.
                continue;
            }

            // stop when the game is no longer running
            if (!CGame.gameRunning) {
                return;
            }

            // run a regular actor
            if (id >= 0) {
                // Null entries come from deactivation or removal; their ids stay in slotIds until
                // registerSlot prunes them during the next spawn or object creation.
                if (actors[id] == null) {
                    continue;
                }

                // delete marked actor
                if (actors[id].removed) {
                    // Removal takes effect only when the marked actor's own turn comes, so it runs
                    // no further script.
                    actors[id] = null;
                    continue;
                }

                // skip actors that are too far outside the view
                byte reach = actors[id].reach;
                // Culling is skipped when reach is -1, when posX is -1 (a freshly spawned actor
                // not yet placed) and when frame is -1 (placed but not yet drawn).
                if (reach != -1 && actors[id].posX != -1 && actors[id].frame != -1) {
                    int reachW = 0, reachH = 0;

                    // find the size of the area around the view in which the actor still runs
                    if (actors[id].reach > 0) {
                        // With reach 2 and 16-pixel tiles the margin is 32 pixels, so the actor
                        // keeps running until its right edge is more than 32 pixels left of the
                        // view, and likewise on the other sides.
                        reachW = reach * GameData.tileWidth;
                        reachH = reach * GameData.tileHeight;
                    }

                    // The bounds are those left by the actor's last frame, box or image; the four
                    // tests reject an actor lying wholly left of, right of, below or above the
                    // widened view.
                    if (cameraX - reachW > actors[id].boundRight || cameraX + viewWidth + reachW < actors[id].boundLeft
                            || cameraY + viewHeight + reachH < actors[id].boundTop || cameraY - reachH > actors[id].boundBottom) {
                        continue;
                    }
                }

                // run the actor as the active actor
                activeActor = id;

                // activeActor starts as this slot's actor; execute resets it to -1, and only a
                // call into another actor or a return to another caller sets it again. The loop
                // therefore follows a call chain across actors and ends when an actor yields with
                // no hand-off.
                do {
                    // execute the actor and check if deactivate signal is true
                    boolean deactivate = actors[activeActor].execute();

                    // stop when the game is no longer running
                    if (!CGame.gameRunning) {
                        return;
                    }

                    // deactivate the actor if signaled
                    if (deactivate) {
                        // Clears this slot's own actor even when the call chain ended in another
                        // actor. resortRequest is set so the slots are re-sorted after this pass.
                        actors[id] = null;
                        resortRequest = 100;
                    }
                } while (activeActor != -1);

                // The call stack is emptied after each slot, so calls never carry over into the
                // next slot or frame.
                stackPtr = 0;
            } else { // run a map object (id = -id - 1)
                // ~id undoes the encoding: -1 gives object 0 and -2 gives object 1.
                int index = ~id;

                // skip null objects
                if (objects[index] == null) {
                    continue;
                }

                // dirty is set for every live object, even one that is culled or skipped below.
                dirty = true;
                // registerSlot sets skipDraw when a new object's key is lower than that of the
                // actor that created it; the object then misses exactly one draw and is drawn
                // normally afterwards.
                if (objects[index].skipDraw) {
                    objects[index].skipDraw = false;
                } else {
                    FrameData fd = objects[index];

                    // Objects are not queued until a camera opcode has set viewReady; scene
                    // loading clears it.
                    if (viewReady) {
                        short objectX = fd.posX;

                        // determine if the object is visible. if it isn't, skip to the next one
                        short objectLeft = fd.boundLeft;
                        short objectRight = fd.boundRight;
                        // Unlike actors, objects get no reach margin: only those touching the view
                        // are queued.
                        if (objectLeft > cameraX + viewWidth || fd.boundTop > cameraY + viewHeight || objectRight < cameraX || fd.boundBottom < cameraY) {
                            continue;
                        }

                        // queue drawing the object's sprite
                        queueSprite(false, fd.frame, objectX - ScriptActor.cameraX, fd.posY - cameraY);
                    }
                }
            }
        }

        // A spawn with depth, a deactivation or opcode 63/73 sets resortRequest, which re-sorts the
        // run and draw order. The key is depth << 16 plus y, so depth dominates and y orders
        // actors within one depth. Example: depth 0 at y 200 gives 200 and sorts ahead of depth 1
        // at y 50, which gives 65586.
        if (resortRequest > 0) {
            // Keys are recomputed for every entry because positions may have changed since the
            // last sort; empty entries and actors with ownIndex -1 keep Integer.MAX_VALUE and sort
            // last.
            for (int k = 0; k < slotCount; k++) {
                int j = Integer.MAX_VALUE;
                short id = slotIds[k];
                if (id >= 0) {
                    if (actors[id] != null && actors[id].ownIndex != -1) {
                        j = actors[id].depthKey + actors[id].posY;
                    }
                } else {
                    int index = ~id;
                    if (objects[index] != null) {
                        j = objects[index].depthKey + objects[index].posY;
                    }
                }
                slotPriorities[k] = j;
            }

            // With slotCount 1 the call covers a single entry and changes nothing.
            sortSlots(0, slotCount - 1);
        }

        // rebuild the map tiles when a redraw was requested
        if (!GameData.noTileset) {
            // The tile rebuild is skipped entirely when the scene has no tileset, even if a redraw
            // was requested; needsRedraw is reset at the start of the next frame either way.
            if (needsRedraw) {
                scrollPending = false;
                GameData.rebuildTiles();
            }
        }

        // swap the front and back page buffers
        int f0 = frontBuffer;
        // After the swap, the previous front page becomes the back page and is presented below.
        frontBuffer = backBuffer;
        backBuffer = f0;

        GameData.clearFlags(0, 31);

        GameData.presentPage(backBuffer);
    }

    /**
     * Reads a zero-terminated byte string at scriptPos, widening each byte to a char; since byte
     * is signed, values above 127 become chars from 0xFF80 up. scriptPos ends after the
     * terminator, so bytes 'a', 'b', 0 give "ab" and advance 3.
     */
    private String readString() {
        StringBuffer string = new StringBuffer();
        while (script[scriptPos] != 0) {
            string.append((char) script[scriptPos++]);
        }

        // skip the null byte
        scriptPos++;

        return string.toString();
    }

    /**
     * Reads one signed byte (-128..127) and, when bit 0 of argMode is set, treats it as a variable
     * address; each call consumes one mode bit, so the arguments must be read in their encoded
     * order.
     */
    private int readByteArg() {
        int value = script[scriptPos++];

        // resolve a value address if one is used by the argument mode
        if ((argMode & 1) != 0) {
            value = resolveValue(value);
        }

        // shift to the next argument's mode bit
        argMode = argMode >> 1;

        return value;
    }

    /**
     * Little-endian signed 16-bit value: the low byte is masked and the high byte sign-extended,
     * so 0x34, 0x12 gives 4660 and 0xFF, 0xFF gives -1; callers that need an offset mask the
     * result with 0xffff. When the value is resolved, only its low byte serves as the address
     * because resolveValue masks it.
     */
    private int readShortArg() {
        int value = (script[scriptPos + 1] << 8) | (script[scriptPos] & 0xff);
        scriptPos += 2;

        // resolve an address if one is used by the argument mode
        if ((argMode & 1) != 0) {
            value = resolveValue(value);
        }

        argMode = argMode >> 1;

        return value;
    }

    /**
     * The mask maps signed operand bytes onto 0..255, so the byte -123 (0x85) addresses the target
     * actor's locals[5].
     */
    private int resolveValue(int address) {
        address &= 0xff;

        // 0-59: registers[_]; 60-119: locals[_-60]; 120-127: registers[_-60]; 128+: target actor's locals[_-128]
        if (address < 60) {
            return registers[address];
        } else if (address < 120) {
            return locals[address - 60];
        } else if (address < 128) {
            return registers[address - 120 + 60];
        } else {
            // A negative or out-of-range targetIndex or local index, or a null target, throws and
            // reads as 0; storeValue drops the write in the same cases.
            try {
                return actors[targetIndex].locals[address - 128];
            } catch (Exception ex) {
                return 0;
            }
        }
    }

    private void storeValue(int address, int value) {
        address &= 0xff;

        // 0-59: registers[_]; 60-119: locals[_-60]; 120-127: registers[_-60]; 128+: target actor's locals[_-128]
        if (address < 60) {
            registers[address] = value;
        } else if (address < 120) {
            locals[address - 60] = value;
        } else if (address < 128) {
            registers[address - 120 + 60] = value;
        } else {
            try {
                actors[targetIndex].locals[address - 128] = value;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Converts 1/64-cell units to fixed-point pixels with 7 fractional bits: x * cellWidth * 2
     * equals x * cellWidth / 64 * 128. With cellWidth 16, x 32 gives 1024, which is 8 pixels, half
     * a cell.
     */
    private int toPixelX(int x) {
        return (x * cellWidth) << 1;
    }

    /**
     * The same conversion vertically, using cellHeight.
     */
    private int toPixelY(int y) {
        return (y * cellHeight) << 1;
    }

    /**
     * Inverse of toPixelY, truncating: fixed 1024 with cellHeight 16 gives 512 / 16 = 32 units.
     */
    private int toCellY(int y) {
        return (y >> 1) / cellHeight;
    }

    /**
     * Inverse of toPixelX; integer division drops whatever is below one unit, so fixed 1000 with
     * cellWidth 16 gives 500 / 16 = 31.
     */
    private int toCellX(int x) {
        return (x >> 1) / cellWidth;
    }

    /**
     * Sets the frame and rebuilds the bounding box from the frame's offset in tileMap and its
     * width and height, read unsigned from entries 2 and 3 of the frame record. posX 100 with
     * offset -8 and width 16 gives left 92 and right 108.
     */
    private void updateBounds(short frame) {
        this.frame = frame;

        boundLeft = (short) (posX + tileMap.getOffsetX(this.frame));
        boundTop = (short) (posY + tileMap.getOffsetY(this.frame));
        boundRight = (short) (boundLeft + (tileMap.frameData[tileMap.frameDataOffset(this.frame) + 2] & 0xff));
        boundBottom = (short) (boundTop + (tileMap.frameData[tileMap.frameDataOffset(this.frame) + 3] & 0xff));
    }

    /**
     * Returns whether the bounds can be seen and, as a side effect, stores the screen position
     * that drawing will use. A world-space actor gets posX - cameraX even when the result is
     * false; a screen-space actor is never culled once the view is ready.
     */
    private boolean isOnScreen() {
        // we can't draw anything until a viewport is available
        if (!viewReady) {
            return false;
        }

        // world-space actors are positioned relative to the camera
        if (viewMode == 0) {
            short left = boundLeft;

            // determine the actor's screen location
            screenX = (short) (posX - cameraX);
            // The screen position uses the anchor, not the bounds corner; callers that want the
            // corner, such as boxes and images, move posX and posY to it before calling.
            screenY = (short) (posY - cameraY);

            if (left > cameraX + viewWidth) {
                return false;
            } else if (boundTop > cameraY + viewHeight) {
                return false;
            } else if (left < cameraX && boundRight < cameraX) {
                return false;
            } else if (boundTop < cameraY && boundBottom < cameraY) {
                return false;
            }
        } else { // screen-space actors use the view offset
            screenX = (short) (posX + offsetX);
            screenY = (short) (posY + offsetY);
        }

        return true;
    }

    /**
     * Queues the current frame at the position isOnScreen has just computed; the flag tells the
     * queue whether that position is in screen space, and dirty is set only when something was
     * queued.
     */
    private void drawSelf() {
        // don't draw if the actor is off-screen
        if (!isOnScreen()) {
            return;
        }

        queueSprite(viewMode != 0, frame, screenX, screenY);
        dirty = true;
    }

    /**
     * The bounds start as a point at the anchor; only effect kinds 3 and 4 widen them by the text
     * size of effectId, and culling then uses that box.
     */
    private void queueEffect(int baseBox, int typeX, int typeY, int effectId, int arg) {
        boundLeft = posX;
        boundRight = boundLeft;
        boundTop = posY;
        boundBottom = boundTop;

        // determine the effect's bounding rectangle from its size and alignment
        if (baseBox == 4 || baseBox == 3) {
            int size = GameData.textWidth(effectId);
            // With a size of 40 at x 100: typeX 0 widens by the full size and then by half on each
            // side, giving 80..160; type 1 centres, giving 80..120; type 2 right-aligns, giving
            // 60..100.
            switch (typeX) {
                case 0: // falls through to case 1
                    boundRight += size;
                case 1:
                    boundLeft -= size >> 1;
                    boundRight += size >> 1;
                    break;
                case 2: // right-aligned
                    boundLeft -= size;
                    break;
            }

            size = GameData.textHeight(effectId);
            // With a height of 10 at y 50: typeY 0 gives 45..65, type 1 gives 45..55, and type 2
            // gives 40..50.
            switch (typeY) {
                case 0:
                    boundBottom += size;
                    boundTop -= size >> 1;
                    boundBottom += size >> 1;
                    break;
                case 1: // centered
                    boundTop -= size >> 1;
                    boundBottom += size >> 1;
                    break;
                case 2: // bottom-aligned
                    boundTop -= size;
                    break;
            }
        }

        // don't draw if the actor is off-screen
        if (!isOnScreen()) {
            return;
        }

        // Passes the anchor's screen position and the alignment to the queue; the bounds only
        // decided visibility.
        GameData.queueEffect(viewMode != 0, baseBox, screenX, screenY, typeX, typeY, effectId, arg);

        dirty = true;
    }

    /**
     * Box 12 with zero size clears the excluded rectangle instead of drawing.
     */
    private void queueBox(short id, short width, short height, short typeX, short typeY) {
        // box 12 with no size clears the excluded rectangle
        if (id == 12 && width == 0 && height == 0) {
            GameData.clipLeft = 0;
            GameData.clipTop = 0;
            GameData.clipRight = 0;
            GameData.clipBottom = 0;
            return;
        }

        // keep the original position
        short originX = posX;
        short originY = posY;

        boundLeft = posX;
        boundRight = boundLeft;
        boundTop = posY;
        boundBottom = boundTop;

        // align the box horizontally: 1 centers it, 2 ends it at the actor
        if (typeX == 1) {
            // For width 20 at posX 100: typeX 1 gives 90..110, typeX 2 gives 80..100, and any
            // other value gives 100..120.
            boundLeft -= width >> 1;
        } else if (typeX == 2) {
            boundLeft -= width;
        }

        boundRight = (short) (boundLeft + width);

        // align the box vertically: 1 centers it, 2 ends it at the actor
        if (typeY == 1) {
            boundTop -= height >> 1;
        } else if (typeY == 2) {
            boundTop -= height;
        }

        boundBottom = (short) (boundTop + height);

        // The anchor moves to the box corner only so that isOnScreen computes the corner's screen
        // position; it is restored on both paths, so the actor itself does not move.
        posX = boundLeft;
        posY = boundTop;

        if (!isOnScreen()) {
            posX = originX;
            posY = originY;
            return;
        }

        posX = originX;
        posY = originY;

        GameData.queueBox(viewMode != 0, id, screenX, screenY, width, height);
        dirty = true;
    }

    /**
     * Draws the page that runFrame last made the front: pageIndex and frontBuffer are swapped
     * first, then that page is selected and the scene drawn with tileMap.
     */
    public static void render(Graphics g, boolean fullscreen) {
        // swap the current and front page buffers
        int f0 = pageIndex;
        pageIndex = frontBuffer;
        frontBuffer = f0;

        GameData.setPage(pageIndex);
        GameData.drawScene(g, tileMap);
    }

    /**
     * Fills saveData from record 1 of a record store named from the given name plus a fixed
     * suffix, or the suffix followed by 0 for an empty name. Returns false, with busy cleared,
     * when the store is missing or empty or a read fails; the bytes are not interpreted here, and
     * scripts read them with extended opcode 3.
     */
    private static boolean loadRecord(String name) {
        GameData.busy = true;

        // These stage calls have an effect only while loading or restoring is set, for instance
        // after extended opcode 187/0; otherwise they return at once.
        setLoadStage(0);
        setLoadStage(5);
        setLoadStage(10);
        setLoadStage(15);

        // build the record store name from the supplied name
        String storeSuffix = "Elocom";
        String recordStoreName = name + storeSuffix;
        if (name.length() == 0) {
            recordStoreName = storeSuffix + 0;
        }

        RecordStore rs;
        int numRecords;
        try {
            // With createIfNecessary false, an absent store throws instead of being created, and
            // the load ends with false.
            rs = RecordStore.openRecordStore(recordStoreName, false);
            numRecords = rs.getNumRecords();
        } catch (Exception ex) {
            GameData.busy = false;
            return false;
        }

        if (numRecords == 0) {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }

            GameData.busy = false;
            return false;
        }

        // read the save buffer from persistent storage
        try {
            // Record ids start at 1 in a record store and saveRecord writes a single record; a
            // record longer than saveData makes getRecord throw, and the load fails.
            rs.getRecord(1, saveData, 0);
            setLoadStage(80);
        } catch (Exception ex) {
            GameData.busy = false;
            return false;
        }

        // close the record store
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
            GameData.busy = false;
            return false;
        }

        setLoadStage(85);

        setLoadStage(90);

        setLoadStage(95);

        setLoadStage(100);

        // Clearing restoring and loading here also covers the case where the stage calls were
        // no-ops.
        GameData.busy = false;
        GameData.restoring = false;
        GameData.loading = false;
        return true;
    }

    /**
     * Writes all of saveData as the single record of the store that loadRecord reads; any old
     * store is deleted first, so no earlier record remains alongside it.
     */
    private static boolean saveRecord(String name) {
        RecordStore rs = null;
        GameData.busy = true;

        setLoadStage(0);
        setLoadStage(5);
        setLoadStage(10);
        setLoadStage(15);

        // build the record store name from the supplied name
        String storeSuffix = "Elocom";
        String recordStoreName = name + storeSuffix;
        if (name.length() == 0) {
            recordStoreName = storeSuffix + 0;
        }

        try {
            // try to clear any previous savestate
            try {
                RecordStore.deleteRecordStore(recordStoreName);
            } catch (Exception ex) {
            }

            // open a new record store
            rs = RecordStore.openRecordStore(recordStoreName, true);

            // save the game's savestate array
            if (rs.getNumRecords() > 0) {
                // After a successful delete the new store is empty and addRecord creates record 1;
                // setRecord is reached only when the delete failed and the store still holds
                // records.
                rs.setRecord(1, saveData, 0, saveData.length);
            } else {
                rs.addRecord(saveData, 0, saveData.length);
            }

            setLoadStage(80);

            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            // finally runs on both outcomes, so the store is closed, the stages complete and busy
            // is cleared; the return value was already fixed before it ran.
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception ex2) {
            }

            setLoadStage(85);

            setLoadStage(90);

            setLoadStage(95);

            setLoadStage(100);

            GameData.busy = false;
            GameData.restoring = false;
            GameData.loading = false;
        }
    }

    /**
     * Starts a subroutine at jumpTarget in actor index, pushing three bytes: the caller's index,
     * then the high and low bytes of that actor's current position as the return address, so only
     * 16 bits of position are kept. Returns true when control passes to another actor. An actor at
     * 0x0123 calling itself as index 2 pushes 2, 0x01, 0x23, and stackPtr grows by 3.
     */
    private boolean callScript(int index) {
        // push the current actor index to the call stack
        callStack[stackPtr++] = (byte) ownIndex;

        // push the called actor's script position to the call stack
        callStack[stackPtr++] = (byte) (actors[index].scriptPos >> 8);
        callStack[stackPtr++] = (byte) (actors[index].scriptPos);

        // set the new script position
        actors[index].scriptPos = jumpTarget;

        // if the index is this actor, continue in this script
        if (index == ownIndex) {
            // For a self-call, execute simply carries on from the new scriptPos in the same loop.
            return false;
        }

        // make the called actor the active actor
        activeActor = index;

        return true;
    }

    /**
     * Creates an actor that starts at script offset index, taking the highest free entry below
     * actorCount because the scan does not stop at the first, or else appending. When no entry can
     * be had, no actor is made and targetIndex stays -1. The new actor becomes the target, so
     * later 128-and-up addresses write its locals.
     */
    private void spawnActor(int index, int depthKey) {
        // look for an unused actor slot. if set, use that index
        targetIndex = -1;

        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == null) {
                targetIndex = (short) i;
            }
        }

        // otherwise, make a new slot for a newly created actor
        if (targetIndex == -1) {
            // The limit leaves the last entry of actors unused: with maxSlots 32, at most 31
            // actors exist.
            if (actorCount >= maxSlots - 1) {
                return;
            }

            // the new actor gets added to the end of the arrays
            targetIndex = (short) actorCount;
            slotIds[actorCount + objectCount] = targetIndex;
            ++actorCount;
        }

        // create the new actor to replace the empty slot or a new one
        actors[targetIndex] = new ScriptActor(index, targetIndex);
        // posX -1 exempts the new actor from reach culling until it is placed. depthKey carries
        // its depth for the sort.
        actors[targetIndex].posX = -1;
        actors[targetIndex].depthKey = depthKey;

        // add the new actor to the slots array
        registerSlot(targetIndex);
    }

    /**
     * Appends slotId to the run order after compacting it: entries equal to slotId and entries
     * whose actor or object is gone are removed by shifting the tail left. With slots [0, 3, 5],
     * runFrame at index 2 (actor 5) and actor 3 gone, the slots become [0, 5] and loopIndex
     * becomes 1, so the loop moves on without running actor 5 twice.
     */
    private void registerSlot(int slotId) {
        // check each active slot id and remove any invalid ids
        for (int i = 0; i < slotCount; i++) {
            short id = slotIds[i];

            // remove the id if it is being re-added or its actor or object is gone
            if (id == slotId || id >= 0 && actors[id] == null || id < 0 && objects[-id - 1] == null) {
                // arraycopy shifts the slotCount - i - 1 later entries; the freed last entry is
                // reset, and i is decremented so that the entry shifted into place is checked too.
                System.arraycopy(slotIds, i + 1, slotIds, i, slotCount - i - 1);
                slotIds[--slotCount] = 0;

                // if the loop index is higher than i, reduce it by 1 because the loop uses i
                if (loopIndex > i) {
                    --loopIndex;
                }

                // reduce i as well
                --i;
            }
        }

        // add the new slot id to the end of the slots array
        slotIds[slotCount++] = (short) slotId;
        // An object entry is appended for this pass; when its key is lower than that of the
        // creating actor, it is marked to skip its next draw.
        if (slotId < 0) {
            int sortKey = this.depthKey + this.posY;

            if (objects[-slotId - 1].depthKey + objects[-slotId - 1].posY < sortKey) {
                objects[-slotId - 1].skipDraw = true;
            }
        }
    }

    /**
     * Nulls every object whose anchor lies in the cell-sized box from (actorX, actorY) up to, but
     * excluding, (actorX + cellWidth, actorY + cellHeight), and leaves the number removed in flag.
     * An actor at (32, 48) with 16-pixel cells removes anchors with x 32..47 and y 48..63; their
     * slot ids remain until registerSlot prunes them, and runFrame skips the null entries.
     */
    private void removeObjectsAt(int actorX, int actorY) {
        flag = 0;
        // loop through all objects and check if they're on the actor
        for (int i = 0; i < objectCount; i++) {
            // ignore empty object slots
            if (objects[i] == null) {
                continue;
            }

            // remove objects that are on the actor's location
            if (objects[i].posX >= actorX && objects[i].posX < actorX + cellWidth) {
                if (objects[i].posY >= actorY && objects[i].posY < actorY + cellHeight) {
                    objects[i] = null; // clear out the object
                    flag++;
                }
            }
        }
    }

    /**
     * Plays a frame cycle from five arguments: base frame, frame count, frames per step, hold time
     * (negative to run backwards) and draw mask. Each step shows framesPerStep consecutive frames
     * starting at baseFrame + loopOffset, drawing only those whose mask bit is set, and the bounds
     * become the union of the frames drawn.
     */
    private void stepAnimation() {
        short left = 0, right = 0, top = 0, bottom = 0;
        int drawn = 0;
        short baseFrame = (short) readByteArg();
        short frameCount = (short) readByteArg();
        short framesPerStep = (short) readByteArg();
        int holdTime = readByteArg();
        boolean reverseDirection = false;
        
        if (holdTime < 0) {
            holdTime = -holdTime;
            reverseDirection = true;
        }

        // A new base or direction reloads the hold counter and restarts the cycle, at the last
        // step when running backwards; an expired counter only reloads the hold time.
        if (baseFrame != lastBaseFrame || reversed != reverseDirection || stepCounter <= 0) {
            stepCounter = (byte) holdTime;
            
            if (baseFrame != lastBaseFrame || reversed != reverseDirection) {
                if (reverseDirection) {
                    loopOffset = (short) ((frameCount - 1) * framesPerStep);
                }
                else {
                    loopOffset = 0;
                }
            }
        }
        
        reversed = reverseDirection;
        
        int drawMask = readByteArg();
                
        lastBaseFrame = baseFrame;
        
        // The frame is taken before advancing, so the first call shows the first step. With base
        // 10, 3 steps of 2 frames and hold 4, frames 10–11 show for four calls, then 12–13, then
        // 14–15, then 10–11 again.
        int frame = baseFrame + loopOffset;
        
        // With a hold time of 0 the counter is -1 after this decrement, so the offset never
        // advances; a hold time of 1 advances on every call.
        stepCounter--;

        if (stepCounter == 0) {
            if (reverseDirection) {
                loopOffset -= framesPerStep;
            } else {
                loopOffset += framesPerStep;
            }
        }

        // Wraps forward past the last step to 0, and backward below 0 to the last step at
        // (frameCount - 1) * framesPerStep.
        if (loopOffset >= frameCount * framesPerStep) {
            loopOffset = 0;
        }
        
        if (loopOffset < 0) {
            loopOffset = (short) ((frameCount - 1) * framesPerStep);
        }

        int offset = 0;
        for (int i = 0; i < framesPerStep; i++) {
            // Bit i of the mask selects sub-frame frame + i, so mask 1 with two frames per step
            // draws only the first; when no bit is set the bounds end up all zero.
            if ((drawMask & 1) == 1) {
                updateBounds((short) (frame + offset));
                drawSelf();
                if (drawn == 0) {
                    left = boundLeft;
                    right = boundRight;
                    top = boundTop;
                    bottom = boundBottom;
                    drawn = 1;
                } else {
                    if (left > boundLeft) {
                        left = boundLeft;
                    }
                    if (right < boundRight) {
                        right = boundRight;
                    }
                    if (top > boundTop) {
                        top = boundTop;
                    }
                    if (bottom < boundBottom) {
                        bottom = boundBottom;
                    }
                }
            }
            offset++;
            drawMask = drawMask >>> 1;
        }

        boundLeft = left;
        boundRight = right;
        boundTop = top;
        boundBottom = bottom;
    }

    /**
     * Runs this actor's opcodes from scriptPos until one yields (returns false) or ends the actor
     * (returns true, and runFrame then clears the slot). Most opcodes end with continue and keep
     * looping; a yielding opcode leaves scriptPos after itself, so the next frame resumes there.
     */
    private boolean execute() {
        try {
            // Cell size kept for opcode 35; extended opcode 1 updates it along with cellWidth.
            short savedCellWidth = cellWidth;
            short savedCellHeight = cellHeight;

            // -1 means no hand-off; only a call into another actor or a return to another caller
            // changes it before execute returns.
            activeActor = -1;

            // the main loop for running an actor's script
            while (true) {
                // the upper two bits of the opcode select the argument mode
                opcode = (short) script[scriptPos++];
                // Byte 0x83 gives mode 2 and opcode 3, so the next byte is the per-argument mask;
                // mode 1 becomes -1 (every argument resolved), mode 3 stays 3 (first two resolved)
                // and mode 0 resolves none. Many opcodes below read an explicit operand and
                // resolve it whenever the mode is non-zero, whatever its bits.
                argMode = (opcode & 0xc0) >> 6;
                opcode &= 0x3f;
                if (argMode == 1) {
                    argMode = -1;
                } else if (argMode == 2) {
                    argMode = script[scriptPos++] & 0xff;
                }

                switch (opcode) {
                    case 0:
                        // The destination address comes first: Java evaluates arguments left to
                        // right, so the address byte is read before the value.
                        storeValue(script[scriptPos++], argMode != 0 ? resolveValue(script[scriptPos++]) : script[scriptPos++]);
                        continue;
                    case 1: {
                        int index = script[scriptPos++];
                        if (argMode != 0) {
                            index = resolveValue(index);
                        }

                        // Conditional jump on flag: the signed offset byte is read without
                        // advancing and added to its own position, so with the offset byte at 100
                        // and offset 5 the next opcode is at 105. When not taken, the offset byte
                        // is skipped.
                        byte dest = script[scriptPos];

                        if (flag == index) {
                            scriptPos += dest;
                            jumpTarget = scriptPos;
                            continue;
                        }
                        scriptPos++;
                        continue;
                    }
                    // Same layout as opcode 1, but jumps when flag differs from the operand.
                    case 2: {
                        int index = script[scriptPos++];
                        if (argMode != 0) {
                            index = resolveValue(index);
                        }

                        byte dest = script[scriptPos];

                        if (flag != index) {
                            scriptPos += dest;
                            jumpTarget = scriptPos;
                            continue;
                        }
                        scriptPos++;
                        continue;
                    }
                    case 3:
                        // Stores a 16-bit argument; the destination byte is read before
                        // readShortArg for the same evaluation-order reason.
                        storeValue(script[scriptPos++], readShortArg());
                        continue;
                    case 4: {
                        // relative jump, backwards when an argument mode is set
                        int size = script[scriptPos] & 0xff;
                        if (argMode != 0) {
                            size = -size;
                        }
                        // The offset is unsigned and counted from the offset byte: at 200 with 10
                        // the jump lands on 210, or on 190 when a mode is set.
                        scriptPos += size;
                        jumpTarget = scriptPos;
                        continue;
                    }
                    case 5:
                        // Absolute jump to an unsigned 16-bit script offset.
                        jumpTarget = readShortArg() & 0xffff;
                        scriptPos = jumpTarget;
                        continue;
                    case 6:
                        // The first operand is always a variable address; the second is a literal
                        // byte unless a mode is set. The result, 1 or 0, goes to flag.
                        if (resolveValue(script[scriptPos++]) == (argMode != 0 ? resolveValue(script[scriptPos++]) : script[scriptPos++])) {
                            flag = 1;
                            continue;
                        }
                        flag = 0;
                        continue;
                    case 7:
                        // Calls a subroutine within this actor's script; the return address pushed
                        // is scriptPos just past the target operand.
                        jumpTarget = readShortArg() & 0xffff;
                        callScript(ownIndex);
                        continue;
                    case 8:
                        // Loads flag from a literal byte or, in any address mode, from a variable.
                        flag = script[scriptPos++];
                        if (argMode != 0) {
                            flag = resolveValue(flag);
                        }
                        continue;
                    case 9: {
                        // move by a number of half cells
                        int moveX = readByteArg();
                        int moveY = readByteArg();
                        // Arguments are in 1/64-cell units: with cellWidth 16 one unit adds 32 to
                        // fixedX, a quarter pixel, so four such moves shift posX by one pixel. The
                        // bounds move by the whole-pixel change instead of being recomputed.
                        if (moveX != 0) {
                            fixedX += toPixelX(moveX);
                        }
                        if (moveY != 0) {
                            fixedY += toPixelY(moveY);
                        }
                        short oldX = posX;
                        posX = (short) (fixedX >> 7);
                        short deltaX = (short) (oldX - posX);
                        short oldY = posY;
                        posY = (short) (fixedY >> 7);
                        short deltaY = (short) (oldY - posY);
                        boundLeft -= deltaX;
                        boundRight -= deltaX;
                        boundTop -= deltaY;
                        boundBottom -= deltaY;
                        continue;
                    }
                    case 10: {
                        byte address = script[scriptPos++];
                        // Add, increment, subtract and decrement also leave their result in flag,
                        // so a following flag jump can test it; values wrap on int overflow.
                        flag = resolveValue(address) + (argMode != 0 ? resolveValue(script[scriptPos++]) : script[scriptPos++]);
                        storeValue(address, flag);
                        continue;
                    }
                    case 11: {
                        byte address = script[scriptPos++];
                        flag = resolveValue(address) + 1;
                        storeValue(address, flag);
                        continue;
                    }
                    case 12: {
                        byte address = script[scriptPos++];
                        flag = resolveValue(address) - (argMode != 0 ? resolveValue(script[scriptPos++]) : script[scriptPos++]);
                        storeValue(address, flag);
                        continue;
                    }
                    case 13:
                        // Returns to the bookmark of opcode 22; without an earlier 22, savedPos is
                        // 0, the start of the script.
                        scriptPos = savedPos;
                        continue;
                    case 14:
                        if (resolveValue(script[scriptPos++]) < (argMode != 0 ? resolveValue(script[scriptPos++]) : script[scriptPos++])) {
                            flag = 1;
                            continue;
                        }
                        flag = 0;
                        continue;
                    case 15: {
                        // return from a call: pop the position and the calling actor
                        stackPtr--;
                        // After a call pushed 2, 0x01, 0x23 into entries 0..2, stackPtr is 3; the
                        // pops read entries 2, 1 and 0, leave stackPtr at 0 and restore position
                        // 0x0123. The position is written back to this actor, the one whose
                        // position the call changed.
                        int low = callStack[stackPtr--] & 0xff;
                        int returnPos = low | (callStack[stackPtr--] & 0xff) << 8;
                        int caller = callStack[stackPtr] & 0xff;
                        actors[ownIndex].scriptPos = returnPos & 0xffff;
                        // When the caller was another actor, control passes straight back to it
                        // and this actor yields.
                        if (caller != ownIndex) {
                            activeActor = caller;
                            return false;
                        }
                        continue;
                    }
                    case 16:
                        if (resolveValue(script[scriptPos++]) > (argMode != 0 ? resolveValue(script[scriptPos++]) : script[scriptPos++])) {
                            flag = 1;
                            continue;
                        }
                        flag = 0;
                        continue;
                    case 17:
                        // Yields for this frame; the next frame resumes after this byte.
                        return false;
                    case 18: {
                        // place the actor relative to the view, aligned by the low bits of align
                        int x = readByteArg();
                        int y = readByteArg();
                        int align = readByteArg() & 0xff;
                        // Bits 0–1 of align choose the horizontal anchor (1 centre, 2 or 3 far
                        // edge) and bits 2–3 the vertical one, measured in the view for
                        // world-space actors and in the whole screen otherwise. With align 5,
                        // world space, a 160×120 view, camera (32, 0) and x = y = 0, the point is
                        // (112, 60).
                        switch (align & 3) {
                            case 1:
                                if (viewMode == 0) {
                                    x += viewWidth >> 1;
                                    break;
                                }
                                x += GameData.screenWidth >> 1;
                                break;
                            case 2:
                            case 3:
                                if (viewMode == 0) {
                                    x += viewWidth;
                                    break;
                                }
                                x += GameData.screenWidth;
                                break;
                            default:
                                break;
                        }

                        switch (align & 0xC) {
                            case 4:
                                if (viewMode == 0) {
                                    y += viewHeight >> 1;
                                    break;
                                }
                                y += GameData.screenHeight >> 1;
                                break;
                            case 8:
                            case 12:
                                if (viewMode == 0) {
                                    y += viewHeight;
                                    break;
                                }
                                y += GameData.screenHeight;
                                break;
                            default:
                                break;
                        }

                        // offset actor position by camera position
                        if (viewMode == 0) {
                            x += GameData.cameraX;
                            y += GameData.cameraY;
                        }

                        // offsetX is subtracted so that isOnScreen, adding it back, draws at the
                        // computed point; the fixed coordinates are reset so later moves start
                        // from whole pixels.
                        posX = (short) (x - offsetX);
                        posY = (short) (y - offsetY);

                        fixedX = posX << 7;
                        fixedY = posY << 7;

                        // update cell location
                        if (cellWidth > 0 && cellHeight > 0) {
                            cellX = (short) (posX / cellWidth);
                            cellY = (short) (posY / cellHeight);
                        }
                        continue;
                    }
                    case 19: {
                        int key = readByteArg();
                        jumpTarget = readShortArg() & 0xffff;
                        // Key test: a non-negative key jumps when a press is pending and consumes
                        // it; a negative key jumps when no press is pending for -key and consumes
                        // nothing.
                        if (key < 0) {
                            if (GameView.pendingKeys[-key] == 0) {
                                scriptPos = jumpTarget;
                            }
                            continue;
                        }
                        if (GameView.pendingKeys[key] != 0) {
                            scriptPos = jumpTarget;
                            GameView.pendingKeys[key] = 0;
                        }
                        continue;
                    }
                    case 20: {
                        byte address = script[scriptPos++];
                        flag = resolveValue(address) - 1;
                        storeValue(address, flag);
                        continue;
                    }
                    case 21:
                        // Copies flag into a variable.
                        storeValue(script[scriptPos++], flag);
                        continue;
                    case 22:
                        savedPos = scriptPos;
                        continue;
                    case 23: {
                        byte address = script[scriptPos++];
                        // Multiplies in place; unlike add and subtract, it does not update flag.
                        storeValue(address, resolveValue(address) * (argMode != 0 ? resolveValue(script[scriptPos++]) : script[scriptPos++]));
                        continue;
                    }
                    case 24: {
                        byte address = script[scriptPos++];
                        int divisor = script[scriptPos++];
                        if (argMode != 0) {
                            divisor = resolveValue(divisor);
                        }
                        // A zero divisor leaves the variable unchanged; otherwise Java division
                        // truncates toward zero, so -7 / 2 gives -3.
                        if (divisor != 0) {
                            storeValue(address, resolveValue(address) / divisor);
                        }
                        continue;
                    }
                    case 25:
                        // Sets the frame, recomputes the bounds and queues the frame; opcode 26
                        // does the same and then yields.
                        updateBounds((short) (argMode != 0 ? resolveValue(script[scriptPos++]) : script[scriptPos++]));
                        drawSelf();
                        continue;
                    case 26:
                        updateBounds((short) (argMode != 0 ? resolveValue(script[scriptPos++]) : script[scriptPos++]));
                        drawSelf();
                        return false;
                    case 27: {
                        // Queues a kind-3 text effect; the argument minus 2 is the id, as in the
                        // string-slot opcodes, and -32768 is passed as the extra argument.
                        int effectId = readByteArg() - 2;
                        queueEffect(3, readByteArg(), readByteArg(), effectId, -32768);
                        continue;
                    }
                    case 28: {
                        // read a 16-bit table entry
                        byte address = script[scriptPos++];
                        int table = readShortArg() & 0xffff;
                        // The entry index is doubled for 16-bit entries: table 0x0400 with index 3
                        // reads bytes 0x0406 (low) and 0x0407 (high, sign-extended).
                        int offset = readByteArg() << 1;
                        byte low = script[table + offset];
                        storeValue(address, (low & 0xff) + (script[table + offset + 1] << 8));
                        continue;
                    }
                    case 29: {
                        // read an 8-bit table entry
                        byte address = script[scriptPos++];
                        int table = readShortArg() & 0xffff;
                        int offset = readByteArg();
                        // An 8-bit entry read as a signed byte, so 0xFF stores -1.
                        storeValue(address, script[table + offset]);
                        continue;
                    }
                    case 30: {
                        byte address = script[scriptPos++];
                        storeValue(address, resolveValue(address) << (argMode != 0 ? resolveValue(script[scriptPos++]) : script[scriptPos++]));
                        continue;
                    }
                    case 31: {
                        byte address = script[scriptPos++];
                        // >> keeps the sign, so -8 shifted by 1 gives -4.
                        storeValue(address, resolveValue(address) >> (argMode != 0 ? resolveValue(script[scriptPos++]) : script[scriptPos++]));
                        continue;
                    }
                    case 32:
                        // Stored as 0..255; extended opcode 160 later applies the three values as
                        // the background red, green and blue.
                        pendingX = (short) (readByteArg() & 0xff);
                        pendingY = (short) (readByteArg() & 0xff);
                        pendingMode = (short) (readByteArg() & 0xff);
                        continue;
                    case 33: {
                        // box sized in half cells, at least one pixel when the size is positive
                        int kind = readShortArg();
                        int cellsWide = readShortArg();
                        // With cellWidth 16, 32 units give 1024 fixed and so a width of 8 pixels;
                        // kind 0 selects box 7 and anything else box 6, and the box is skipped
                        // unless both sizes are positive.
                        int width = toPixelX(cellsWide) >> 7;
                        if (width == 0 && cellsWide > 0) {
                            width = 1;
                        }
                        int cellsHigh = readShortArg();
                        int height = toPixelY(cellsHigh) >> 7;
                        if (height == 0 && cellsHigh > 0) {
                            height = 1;
                        }
                        int alignX = readShortArg();
                        int alignY = readShortArg();
                        int boxId = (kind == 0) ? 7 : 6;
                        if (height > 0 && width > 0) {
                            queueBox((short) boxId, (short) width, (short) height, (short) alignX, (short) alignY);
                        }
                        continue;
                    }
                    case 34:
                        // move to the center of a cell
                        cellX = (short) readShortArg();
                        cellY = (short) readShortArg();
                        frame = -1;
                        // Cell (3, 2) with 16-pixel cells gives posX 56 and posY 40; frame -1
                        // exempts the actor from culling until it draws.
                        posX = (short) (cellX * cellWidth + (cellWidth >> 1));
                        fixedX = posX << 7;
                        posY = (short) (cellY * cellHeight + (cellHeight >> 1));
                        fixedY = posY << 7;
                        continue;
                    case 35:
                        frame = -1;
                        // Position in 1/64-cell units, with the cell derived from the saved size:
                        // 320 units with cell 16 give fixed 10240, posX 80 and cellX 5.
                        fixedX = toPixelX(readShortArg());
                        fixedY = toPixelY(readShortArg());
                        posX = (short) (fixedX >> 7);
                        posY = (short) (fixedY >> 7);
                        cellX = (short) (posX / savedCellWidth);
                        cellY = (short) (posY / savedCellHeight);
                        continue;
                    case 37: {
                        // jump table over a value range
                        int value = readByteArg();
                        // Layout: value, low, high, then at base a default offset followed by one
                        // offset per value from low to high, each relative to base. With low 5,
                        // high 7 and value 6 the offset at base + 4 is used; value 9 uses the
                        // default at base.
                        int low = readShortArg();
                        int high = readShortArg();
                        int base = scriptPos;
                        if (value >= low && value <= high) {
                            scriptPos += (value - low << 1) + 2;
                            scriptPos = base + readShortArg();
                            jumpTarget = scriptPos;
                            continue;
                        }
                        scriptPos = base + readShortArg();
                        continue;
                    }
                    case 38: {
                        int value = readByteArg();
                        int table = readShortArg() & 0xffff;
                        int offset = readByteArg();
                        // Writes into the script itself, so later table reads by any actor see the
                        // value until the script is reloaded.
                        script[table + offset] = (byte) value;
                        continue;
                    }
                    case 39: {
                        int value = readByteArg();
                        int table = readShortArg() & 0xffff;
                        int offset = readByteArg() << 1;
                        // Little-endian 16-bit write at index * 2, matching opcode 28's read.
                        script[table + offset] = (byte) value;
                        script[table + offset + 1] = (byte) (value >> 8);
                        continue;
                    }
                    case 40:
                        // Converts pixels to 1/64-cell units: 8 pixels with cellHeight 16 give 512
                        // / 16 = 32.
                        storeValue(script[scriptPos++], (readByteArg() << 6) / cellHeight);
                        continue;
                    case 41:
                        storeValue(script[scriptPos++], (readByteArg() << 6) / cellWidth);
                        continue;
                    case 42: {
                        // store an address relative to the current script position
                        byte address = script[scriptPos++];
                        // Reads a 32-bit little-endian offset and stores it added to scriptPos -
                        // 1, the position of its last byte; offset 10 with its bytes at 500..503
                        // stores 513.
                        int low = script[scriptPos++] & 0xff;
                        storeValue(address, (low | (script[scriptPos++] & 0xff) << 8 | (script[scriptPos++] & 0xff) << 16
                                | (script[scriptPos++] & 0xff) << 24) + (scriptPos - 1));
                        continue;
                    }
                    case 45:
                        // The operand is always resolved, so the target comes from a variable, for
                        // example one filled earlier by extended opcode 36.
                        targetIndex = (short) resolveValue(script[scriptPos++]);
                        continue;
                    case 46: {
                        int key = readByteArg();
                        jumpTarget = readShortArg() & 0xffff;
                        if (key < 0) {
                            // Release test: for a negative key the branch is not taken while a
                            // release stamp exists that is not later than pauseCount, and is taken
                            // otherwise. A non-negative key jumps on any recorded release and
                            // clears it.
                            if (GameView.releasedKeys[-key] != 0 && GameView.releasedKeys[-key] <= GameView.pauseCount) {
                                continue;
                            }
                            scriptPos = jumpTarget;
                            continue;
                        }
                        if (GameView.releasedKeys[key] != 0) {
                            scriptPos = jumpTarget;
                            GameView.releasedKeys[key] = 0;
                        }
                        continue;
                    }
                    case 47: {
                        int key = readByteArg();
                        jumpTarget = readShortArg() & 0xffff;
                        int state = 1;
                        // Held-state test: a non-negative key jumps while its keyStates entry is
                        // 1, a negative one while the entry for -key is 0.
                        if (key < 0) {
                            state = 0;
                            key = -key;
                        }
                        if (GameView.keyStates[key] == state) {
                            scriptPos = jumpTarget;
                        }
                        continue;
                    }
                    case 48:
                        tilesetName = readString();
                        continue;
                    case 49: {
                        int depth = readByteArg();
                        // The depth goes into the upper half of depthKey, and the large
                        // resortRequest places the new actor in the order at the end of this
                        // frame; opcode 53 spawns with depth 0 and requests no resort.
                        spawnActor(readShortArg() & 0xffff, depth << 16);
                        resortRequest = 1000;
                        continue;
                    }
                    case 50:
                        // Ends this actor: runFrame nulls its slot and requests a resort.
                        return true;
                    case 51:
                        backgroundName = readString();
                        // Sets sceneChanged, which the camera follow opcode also tests.
                        GameData.sceneChanged = true;
                        continue;
                    case 52:
                        GameView.resetKeyStates(false);
                        continue;
                    case 53:
                        spawnActor(readShortArg() & 0xffff, 0);
                        continue;
                    case 63:
                        // extended opcodes
                        switch (opcode = (short) (script[scriptPos++] & 0xff)) {
                            // Extended opcodes take their number from the next byte as an unsigned
                            // value; argMode still applies to their arguments.
                            case 0:
                                overlayName = readString();
                                GameData.sceneChanged = true;
                                continue;
                            case 1:
                                // select the coordinate system the actor uses
                                viewMode = (byte) readByteArg();
                                // Any screen-space mode disables culling. Modes 1, 2 and 3 use
                                // 8×8, 16×16 and 15×15 grids centred by half the leftover pixels,
                                // so a 180-pixel-wide screen in mode 1 gives 22-pixel cells and
                                // offsetX 2. Modes 4–6 use tile-sized cells centred horizontally,
                                // with the origin half a tile above the top, centred, or half a
                                // tile above the bottom; other values keep the current cells.
                                if (viewMode != 0) {
                                    reach = -1;
                                }
                                switch (viewMode) {
                                    case 0:
                                        cellWidth = (short) GameData.tileWidth;
                                        cellHeight = (short) GameData.tileHeight;
                                        offsetX = 0;
                                        offsetY = 0;
                                        break;
                                    case 1:
                                        cellWidth = (short) (GameData.screenWidth >> 3);
                                        cellHeight = (short) (GameData.screenHeight >> 3);
                                        offsetX = (short) (GameData.screenWidth - (cellWidth << 3) >> 1);
                                        offsetY = (short) (GameData.screenHeight - (cellHeight << 3) >> 1);
                                        break;
                                    case 2:
                                        cellWidth = (short) (GameData.screenWidth >> 4);
                                        cellHeight = (short) (GameData.screenHeight >> 4);
                                        offsetX = (short) (GameData.screenWidth - (cellWidth << 4) >> 1);
                                        offsetY = (short) (GameData.screenHeight - (cellHeight << 4) >> 1);
                                        break;
                                    case 3:
                                        cellWidth = (short) (GameData.screenWidth / 15);
                                        cellHeight = (short) (GameData.screenHeight / 15);
                                        offsetX = (short) (GameData.screenWidth - cellWidth * 15 >> 1);
                                        offsetY = (short) (GameData.screenHeight - cellHeight * 15 >> 1);
                                        break;
                                    case 4:
                                        cellWidth = (short) GameData.tileWidth;
                                        cellHeight = (short) GameData.tileHeight;
                                        offsetX = (short) (GameData.screenWidth - GameData.tileWidth >> 1);
                                        offsetY = (short) (-GameData.tileHeight >> 1);
                                        break;
                                    case 5:
                                        cellWidth = (short) GameData.tileWidth;
                                        cellHeight = (short) GameData.tileHeight;
                                        offsetX = (short) (GameData.screenWidth - GameData.tileWidth >> 1);
                                        offsetY = (short) (GameData.screenHeight - GameData.tileHeight >> 1);
                                        break;
                                    case 6:
                                        cellWidth = (short) GameData.tileWidth;
                                        cellHeight = (short) GameData.tileHeight;
                                        offsetX = (short) (GameData.screenWidth - GameData.tileWidth >> 1);
                                        offsetY = (short) (GameData.screenHeight - (GameData.tileHeight >> 1));
                                        break;
                                    default:
                                        break;
                                }
                                savedCellWidth = cellWidth;
                                savedCellHeight = cellHeight;
                                continue;
                            case 2: {
                                // write a 16-bit value to the savestate
                                int value = readByteArg();
                                // Savestate entries are 16 bits at index * 2, low byte first, and
                                // reads sign-extend the high byte; index 3 uses bytes 6 and 7.
                                int offset = readByteArg() << 1;
                                saveData[offset++] = (byte) value;
                                saveData[offset] = (byte) (value >> 8);
                                continue;
                            }
                            case 3: {
                                // read a 16-bit value from the savestate
                                byte address = script[scriptPos++];
                                int offset = readByteArg() << 1;
                                storeValue(address, (saveData[offset] & 0xff) + (saveData[offset + 1] << 8));
                                continue;
                            }
                            case 4:
                                // -1 disables culling for this actor; see the reach field for
                                // other values.
                                reach = (byte) readByteArg();
                                continue;
                            case 6: {
                                byte address = script[scriptPos++];
                                // Logical OR: flag and the variable become 0 only when both the
                                // operand and the variable are 0, and 1 otherwise.
                                flag = (argMode != 0 ? resolveValue(script[scriptPos++]) : script[scriptPos++]) == 0 && resolveValue(address) == 0 ? 0 : 1;
                                storeValue(address, flag);
                                continue;
                            }
                            case 7: {
                                byte address = script[scriptPos++];
                                // Logical NOT of the variable, also left in flag.
                                flag = resolveValue(address) == 0 ? 1 : 0;
                                storeValue(address, flag);
                                continue;
                            }
                            case 8: {
                                byte address = script[scriptPos++];
                                // Logical AND of the operand and the variable, also left in flag.
                                flag = (argMode != 0 ? resolveValue(script[scriptPos++]) : script[scriptPos++]) != 0 && resolveValue(address) != 0 ? 1 : 0;
                                storeValue(address, flag);
                                continue;
                            }
                            case 9:
                                // Stores a value in [0, n) taken from a non-negative random int; a
                                // bound of 0 throws ArithmeticException, which the handler at the
                                // end of execute turns into stopping the game.
                                storeValue(script[scriptPos++], (random.nextInt() & Integer.MAX_VALUE) % readByteArg());
                                continue;
                            case 11: {
                                // load a new scene
                                int scriptIndex = readByteArg();
                                // Loads scene scriptIndex: resets the margins, optionally builds
                                // the loader map, replaces the script, rebuilds the map, tiles and
                                // overlay as their cached hashes require, resets actors and
                                // objects to actor 0 at offset 0, and yields. If loadScript
                                // reports failure, the rest is skipped and the actor just yields.
                                GameData.marginBottom = 0;
                                GameData.marginLeft = 0;
                                GameData.marginRight = 0;
                                GameData.marginTop = 0;
                                GameData.noTileset = false;
                                GameData.busy = true;
                                if (startMap != null) {
                                    mapLoader = null;
                                    // The three flags are saved and restored around the Sprite
                                    // construction, so whatever it does to them is undone.
                                    boolean restoringState = GameData.restoring;
                                    boolean loadingState = GameData.loading;
                                    boolean savingState = GameData.saving;
                                    mapLoader = new Sprite(startMap, true);
                                    GameData.restoring = restoringState;
                                    GameData.loading = loadingState;
                                    GameData.saving = savingState;
                                    startMap = null;
                                }
                                // transitionId 0 and transitionState -1 cancel any transition in
                                // progress.
                                setLoadStage(0);
                                GameData.transitionId = 0;
                                GameData.transitionState = -1;
                                setLoadStage(5);
                                if (loadScript(scriptIndex)) {
                                    cacheHashes[7] = scriptIndex;
                                    setLoadStage(20);
                                    actorCount = 0;
                                    actors = new ScriptActor[1];
                                    actors[0] = new ScriptActor(0, (short) 0);
                                    slotIds = null;
                                    GameData.cellCache = null;
                                    GameData.tileCache = null;
                                    if (mapName != null) {
                                        int mapHash = mapName.hashCode();
                                        int textHash = textFileName.hashCode();
                                        // The map and text hashes must both match to keep tileMap
                                        // and only reload its images; a matching map with changed
                                        // text still rebuilds it, passing true to the constructor.
                                        if (mapHash == cacheHashes[2] && textHash == cacheHashes[9]) {
                                            tileMap.loadImages();
                                        } else {
                                            tileMap = null;
                                            tileMap = new Sprite(mapName, mapHash == cacheHashes[2]);
                                            setLoadStage(40);
                                            if (GameData.textData != null && GameData.textData.length > 0) {
                                                GameData.loadText(textFileName);
                                            }
                                            cacheHashes[2] = mapHash;
                                            cacheHashes[9] = textHash;
                                        }
                                    }
                                    setLoadStage(80);
                                    scrollPending = true;
                                    setLoadStage(85);
                                    int backgroundHash = -1;
                                    int overlayHash = -1;
                                    String tiles;
                                    // The tile-info name falls back to backgroundName when
                                    // tilesetName is null or "*".
                                    if (tilesetName != null && !tilesetName.equals("*")) {
                                        tiles = tilesetName;
                                    } else {
                                        tiles = backgroundName;
                                    }
                                    if (backgroundName != null && !backgroundName.equals("*")) {
                                        backgroundHash = backgroundName.hashCode();
                                        GameData.noTileset = false;
                                    } else {
                                        GameData.noTileset = true;
                                    }
                                    if (overlayName != null) {
                                        overlayHash = overlayName.hashCode();
                                    }
                                    boolean backgroundChanged = false;
                                    // The tileset image is reloaded when the background hash
                                    // changed or entry 8 is not -1, and entry 8 is reset to -1.
                                    if (backgroundHash != cacheHashes[0] || -1 != cacheHashes[8]) {
                                        GameData.tilesetImage = null;
                                        if (!GameData.noTileset) {
                                            GameData.tilesetImage = GameData.loadImage("/" + backgroundName + ".png", null);
                                        }
                                        cacheHashes[0] = backgroundHash;
                                        cacheHashes[8] = -1;
                                        backgroundChanged = true;
                                    }
                                    setLoadStage(90);
                                    if (!GameData.noTileset) {
                                        if (GameData.loadTileInfo(tiles)) {
                                            GameData.updateLayout();
                                            // An image 128 pixels wide with 16-pixel tiles gives 8
                                            // tiles per row.
                                            GameData.tilesPerRow = GameData.tilesetImage.getWidth() / GameData.tileWidth;
                                        }
                                    } else {
                                        // Without a tileset, the layout uses 16-pixel tiles and
                                        // 100 for the level values, so the layout code still has
                                        // non-zero sizes.
                                        GameData.tileWidth = 16;
                                        GameData.tileHeight = 16;
                                        GameData.levelValue = 100;
                                        GameData.levelMode = 100;
                                        GameData.levelWidth = 100;
                                        GameData.levelHeight = 100;
                                        GameData.updateLayout();
                                    }
                                    if (overlayName != null && !overlayName.equals("*")) {
                                        // The overlay is reloaded on a new overlay hash or a
                                        // reloaded background, with the background image path as
                                        // the fallback. A 64×32 overlay with 16-pixel tiles gives
                                        // 4 columns and 4 * 32 / 16 = 8 tiles.
                                        if (overlayHash != cacheHashes[1] || backgroundChanged) {
                                            String fallback = null;
                                            if (backgroundName != null && !backgroundName.equals("*")) {
                                                fallback = "/" + backgroundName + ".png";
                                            }
                                            GameData.overlayImage = GameData.loadImage("/" + overlayName + ".png", fallback);
                                            GameData.overlayColumns = GameData.overlayImage.getWidth() / GameData.tileWidth;
                                            GameData.overlayTiles = GameData.overlayColumns * GameData.overlayImage.getHeight() / GameData.tileHeight;
                                        }
                                    } else {
                                        GameData.overlayColumns = 0;
                                        GameData.overlayTiles = 0;
                                    }
                                    cacheHashes[1] = overlayHash;
                                    // A tileset image one pixel wide is treated as no image.
                                    if (GameData.tilesetImage != null && GameData.tilesetImage.getWidth() == 1) {
                                        GameData.tilesetImage = null;
                                    }
                                    setLoadStage(95);
                                    if (!GameData.noTileset) {
                                        GameData.rebuildLayers();
                                    } else {
                                        GameData.layerCache = null;
                                        GameData.cellCache = null;
                                    }
                                    setLoadStage(97);
                                    // Fresh slots: only actor 0 exists, running from offset 0 of
                                    // the new script, and reach -1 keeps it from ever being
                                    // culled.
                                    initArrays();
                                    actors[0].reach = -1;
                                    // The camera has to be placed again, by extended opcode 15 or
                                    // 62, before anything is drawn.
                                    viewReady = false;
                                    dirty = false;
                                    GameData.loadMask = 65535;
                                    setLoadStage(100);
                                    if (mapLoader != null) {
                                        mapLoader = null;
                                    }
                                    backgroundName = null;
                                    GameData.busy = false;
                                    GameData.restoring = false;
                                    // inputBlockUntil is set 200 ms ahead and pending input is cleared
                                    // after the load.
                                    GameView.inputBlockUntil = System.currentTimeMillis() + 200L;
                                    GameView.resetKeyStates(false);
                                }
                                // On success activeActor is still -1 and slotCount is 1, so
                                // runFrame's loop ends after this slot, and the new actor 0 first
                                // runs in the next frame.
                                return false;
                            }
                            case 12: {
                                // look for another actor overlapping this one
                                int newFrame;
                                // An operand of -1 keeps the current frame and bounds; any other
                                // value sets that frame first.
                                if ((newFrame = readByteArg()) != -1) {
                                    updateBounds((short) newFrame);
                                }
                                flag = 0;

                                targetIndex = -1;
                                // loop through all active actors
                                for (int i = 0; i < actorCount; i++) {
                                    // increment the scan index
                                    scanIndex++;

                                    // wrap the scan index once it maxes
                                    if (scanIndex >= actorCount) {
                                        // Round robin: the scan starts after the last actor
                                        // examined, so with actorCount 4 and scanIndex 2 it checks
                                        // 3, 0, 1 and 2 and stops at the first overlap.
                                        scanIndex = 0;
                                    }

                                    // skip empty slots and the current actor
                                    if (actors[scanIndex] == null || actors[scanIndex] == this) {
                                        continue;
                                    }

                                    // skip removed actors
                                    if (actors[scanIndex].removed) {
                                        continue;
                                    }

                                    // skip this actor if it's not overlapping
                                    if (actors[scanIndex].boundLeft > boundRight || actors[scanIndex].boundRight < boundLeft) {
                                        continue;
                                    }
                                    // Edges that only touch count as overlapping, because each
                                    // rejection test is strict.
                                    if (actors[scanIndex].boundTop > boundBottom || actors[scanIndex].boundBottom < boundTop) {
                                        continue;
                                    }

                                    // flag actor overlap when the above checks are passed
                                    flag = 1;
                                    // The overlapping actor becomes the target, so 128-and-up
                                    // addresses and the remove opcode reach it.
                                    targetIndex = scanIndex;
                                    break;
                                }
                                continue;
                            }
                            case 13: {
                                // append a string slot to another, followed by a separator
                                int target = readByteArg() - 2;
                                // Target "a|" with source "b" gives "a|b|"; a source that is
                                // exactly "|" is appended without another separator.
                                int source = readByteArg() - 2;
                                StringBuffer tempString = new StringBuffer(GameData.getStringSlot(target));
                                String part;
                                if (!(part = GameData.getStringSlot(source)).equals("|")) {
                                    part = part + "|";
                                }
                                tempString.append(part);
                                GameData.setStringSlot(target, tempString.toString());
                                continue;
                            }
                            case 15:
                            case 179:
                                // move the camera to follow this actor
                                GameData.targetX = posX << 7;
                                // posX 200 gives targetX 25600; with halfViewFixedX 10240, an
                                // 80-pixel half view, a snap puts cameraX at 120.
                                GameData.targetY = posY << 7;
                                GameData.clampCamera();
                                // Only move modes 1 and 5 are handled here: a jump farther than
                                // the view span, or a changed scene, marks the scene changed, and
                                // opcode 179 additionally forces the snap.
                                if (moveMode == 1 || moveMode == 5) {
                                    if (Math.abs(GameData.scrollX - GameData.targetX) > GameData.viewSpanX << 7
                                            || Math.abs(GameData.scrollY - GameData.targetY) > GameData.viewSpanY << 7
                                            || GameData.sceneChanged) {
                                        if (opcode == 179) {
                                            scrollPending = true;
                                        }
                                        GameData.sceneChanged = true;
                                    }
                                    // A snap centres the camera at once and requests a tile
                                    // rebuild; the scroll position is then set to the target, so
                                    // no scrolling remains.
                                    if (scrollPending) {
                                        cameraX = GameData.targetX - GameData.halfViewFixedX >> 7;
                                        cameraY = GameData.targetY - GameData.halfViewFixedY >> 7;
                                        needsRedraw = true;
                                        scrollPending = false;
                                    }
                                    GameData.scrollX = GameData.targetX;
                                    GameData.scrollY = GameData.targetY;
                                }
                                // Actors and objects can be drawn from now on.
                                viewReady = true;
                                continue;
                            case 16:
                                mapName = readString();
                                continue;
                            case 17: {
                                int effectId = readByteArg() - 2;
                                byte destX = script[scriptPos++];
                                byte destY = script[scriptPos++];
                                // Text size in 1/64-cell units: a width of 8 pixels with cellWidth
                                // 16 gives 1024 fixed and then 32.
                                storeValue(destX, toCellX(GameData.textWidth(effectId) << 7));
                                storeValue(destY, toCellY(GameData.textHeight(effectId) << 7));
                                continue;
                            }
                            case 18: {
                                int value = readByteArg();
                                // Absolute conditional jumps on flag; jumpTarget changes only when
                                // the jump is taken.
                                int dest = readShortArg() & 0xffff;
                                if (flag == value) {
                                    scriptPos = dest;
                                    jumpTarget = scriptPos;
                                }
                                continue;
                            }
                            case 19: {
                                int value = readByteArg();
                                int dest = readShortArg() & 0xffff;
                                if (flag != value) {
                                    scriptPos = dest;
                                    jumpTarget = scriptPos;
                                }
                                continue;
                            }
                            case 20: {
                                // jump table over a list of values
                                int value = readByteArg();
                                // Layout: value, count, then count pairs of match value and offset
                                // relative to base. With count 2, pairs (4, 20) and (9, 40) and
                                // value 9, execution lands at base + 40; with no match scriptPos
                                // ends after the table.
                                int count = readShortArg();
                                int base = scriptPos;
                                for (int i = 0; i < count; i++) {
                                    if (value == readShortArg()) {
                                        scriptPos = base + readShortArg();
                                        jumpTarget = scriptPos;
                                        break;
                                    }
                                    scriptPos += 2;
                                }
                                continue;
                            }
                            case 22: {
                                // 16-bit relative jump
                                int low = script[scriptPos++] & 0xff;
                                // scriptPos still points at the high byte, so the jump is relative
                                // to it: low byte at 300, high at 301 and offset 10 land on 311,
                                // and a negative high byte jumps backwards.
                                int offset = low | script[scriptPos] << 8;
                                scriptPos += offset;
                                jumpTarget = scriptPos;
                                continue;
                            }
                            case 24:
                                // Stops the game and ends this actor; runFrame returns when it
                                // sees gameRunning cleared.
                                GameData.setMode(0);
                                CGame.gameRunning = false;
                                return true;
                            case 27:
                                // remove the target object or actor
                                if (targetIndex < 0) {
                                    int o;
                                    // A negative target names an object, which is nulled at once;
                                    // an actor target is only marked and dropped at its next turn.
                                    if ((o = ~targetIndex) < objectCount) {
                                        objects[o] = null;
                                    }
                                    continue;
                                }
                                if (targetIndex < actorCount + objectCount && actors[targetIndex] != null) {
                                    actors[targetIndex].removed = true;
                                }
                                continue;
                            case 28:
                                // Own position in 1/64-cell units, the inverse of opcode 35.
                                storeValue(script[scriptPos++], toCellX(fixedX));
                                continue;
                            case 29:
                                storeValue(script[scriptPos++], toCellY(fixedY));
                                continue;
                            case 30:
                                moveMode = script[scriptPos++];
                                continue;
                            case 32: {
                                int arg = readByteArg();
                                int low = readByteArg();
                                // The effect id is built from two arguments, the second shifted up
                                // 4 bits, so 3 and 2 give 35; kind 5 gets no text-size bounds, so
                                // culling uses the anchor point.
                                int effectId = low | readByteArg() << 4;
                                queueEffect(5, readByteArg(), readByteArg(), effectId, arg);
                                continue;
                            }
                            case 35: {
                                int layoutId = readByteArg();
                                GameView.loadKeyMap(layoutId);
                                continue;
                            }
                            case 36:
                                storeValue(script[scriptPos++], targetIndex);
                                continue;
                            case 38:
                                // flag reports success (1) or failure (0) of writing or reading
                                // the whole savestate.
                                flag = saveRecord("") ? 1 : 0;
                                continue;
                            case 39:
                                flag = loadRecord("") ? 1 : 0;
                                continue;
                            case 49:
                                GameView.frameDelayMs = readByteArg();
                                continue;
                            case 50:
                                // Skips one operand byte and does nothing else; 137, 189, 195, 240
                                // and 255 do the same.
                                scriptPos++;
                                continue;
                            case 52: {
                                // read a character of a string slot
                                byte address = script[scriptPos++];
                                int slot = readByteArg() - 2;
                                int charIndex = readByteArg();
                                int length = GameData.stringLength(slot);
                                // The character index must fall inside the slot's length; outside
                                // it 0 is stored.
                                if (length > charIndex && charIndex >= 0) {
                                    storeValue(address, GameData.stringChars[GameData.stringStarts[slot] + charIndex]);
                                    continue;
                                }
                                storeValue(address, 0);
                                continue;
                            }
                            case 53: {
                                char c = (char) readByteArg();
                                // Arguments are read in the order character, slot (minus 2),
                                // index.
                                GameData.setStringChar(readByteArg() - 2, readByteArg(), c);
                                continue;
                            }
                            case 54: {
                                int key = readByteArg();
                                // Like opcode 19, but calls the routine at the target instead of
                                // jumping, so a return resumes after this instruction.
                                jumpTarget = readShortArg() & 0xffff;
                                if (key < 0) {
                                    if (GameView.pendingKeys[-key] == 0) {
                                        callScript(ownIndex);
                                    }
                                    continue;
                                }
                                if (GameView.pendingKeys[key] != 0) {
                                    callScript(ownIndex);
                                    GameView.pendingKeys[key] = 0;
                                }
                                continue;
                            }
                            case 62: {
                                // jump the camera to a tile
                                int tileX = readByteArg();
                                int tileY = readByteArg();
                                // The tile corner is converted to fixed point and clampCamera may
                                // then move it; the camera is snapped with the scroll speeds
                                // zeroed.
                                GameData.targetX = tileX * GameData.tileWidth << 7;
                                GameData.targetY = tileY * GameData.tileHeight << 7;
                                GameData.clampCamera();
                                GameData.scrollX = GameData.targetX;
                                GameData.scrollY = GameData.targetY;
                                GameData.scrollSpeedX = 0;
                                GameData.scrollSpeedY = 0;
                                cameraX = GameData.scrollX - GameData.halfViewFixedX >> 7;
                                cameraY = GameData.scrollY - GameData.halfViewFixedY >> 7;
                                viewReady = true;
                                needsRedraw = true;
                                continue;
                            }
                            case 66: {
                                // read a 32-bit table entry
                                byte address = script[scriptPos++];
                                int table = readShortArg() & 0xffff;
                                // A 32-bit little-endian entry at index * 4; the top byte carries
                                // the sign.
                                int offset = readByteArg() << 2;
                                storeValue(address, (script[table + offset] & 0xff) + ((script[table + offset + 1] & 0xff) << 8)
                                        + ((script[table + offset + 2] & 0xff) << 16) + (script[table + offset + 3] << 24));
                                continue;
                            }
                            case 68: {
                                byte address = script[scriptPos++];
                                // Bitwise AND, with the result also left in flag.
                                flag = resolveValue(address) & (argMode != 0 ? resolveValue(script[scriptPos++]) : script[scriptPos++]);
                                storeValue(address, flag);
                                continue;
                            }
                            case 73:
                                // Adds an unsigned byte; any positive total triggers a sort at the
                                // end of the frame.
                                resortRequest += script[scriptPos++] & 0xff;
                                continue;
                            case 76: {
                                byte address = script[scriptPos++];
                                // Math.abs leaves Integer.MIN_VALUE negative.
                                storeValue(address, Math.abs(resolveValue(address)));
                                continue;
                            }
                            case 79: {
                                // reset a string slot to the separator
                                int slot = readByteArg() - 2;
                                // The slot becomes "|" followed by a terminator when the slot has
                                // room; stringCache -1 marks the slot's cached data stale.
                                int pos = GameData.stringStarts[slot];
                                GameData.stringChars[pos] = '|';
                                pos++;
                                if (pos < GameData.stringStarts[slot + 1]) {
                                    GameData.stringChars[pos] = '\0';
                                }
                                GameData.stringCache[slot] = -1;
                                continue;
                            }
                            case 80: {
                                // copy one string slot into another
                                int target = readByteArg() - 2;
                                int source = readByteArg() - 2;
                                // Copies up to the source's terminator or the end of its region,
                                // then terminates the target if its region has room.
                                int end = GameData.stringStarts[source + 1];
                                int pos = GameData.stringStarts[target];
                                for (int i = GameData.stringStarts[source]; i < end && GameData.stringChars[i] != '\0'; i++) {
                                    GameData.stringChars[pos] = GameData.stringChars[i];
                                    pos++;
                                }
                                if (pos < GameData.stringStarts[target + 1]) {
                                    GameData.stringChars[pos] = '\0';
                                }
                                GameData.stringCache[target] = -1;
                                continue;
                            }
                            case 82: {
                                int key = readByteArg();
                                jumpTarget = readShortArg() & 0xffff;
                                int state = 1;
                                if (key < 0) {
                                    state = 0;
                                    key = -key;
                                }
                                if (GameView.keyStates[key] == state) {
                                    // Like opcode 47, but calls instead of jumping.
                                    callScript(ownIndex);
                                }
                                continue;
                            }
                            case 83:
                                storeValue(script[scriptPos++], toCellX(GameData.textWidth(readByteArg() - 2) << 7));
                                continue;
                            case 84:
                                // The key index is also left in flag.
                                flag = GameView.lastKeyIndex;
                                storeValue(script[scriptPos++], flag);
                                continue;
                            case 86:
                                // Changes the sort key without requesting a resort; it takes
                                // effect at the next requested sort.
                                depthKey = readByteArg() << 16;
                                continue;
                            case 87: {
                                byte destX = script[scriptPos++];
                                byte destY = script[scriptPos++];
                                storeValue(destX, GameData.levelWidth);
                                storeValue(destY, GameData.levelHeight);
                                continue;
                            }
                            case 90:
                                try {
                                    // Target's y in 1/64-cell units; the destination byte is
                                    // consumed before the target is looked up, so a bad target
                                    // skips only the store.
                                    storeValue(script[scriptPos++], toCellY(actors[targetIndex].fixedY));
                                    continue;
                                } catch (Exception ex) {
                                    continue;
                                }
                            case 95: {
                                byte destX = script[scriptPos++];
                                byte destY = script[scriptPos++];
                                storeValue(destX, GameData.screenWidth);
                                storeValue(destY, GameData.screenHeight);
                                continue;
                            }
                            case 96:
                                // Reads and discards one argument, consuming one mode bit.
                                readByteArg();
                                continue;
                            case 97: {
                                byte address = script[scriptPos++];
                                int divisor;
                                // A zero divisor skips the store; otherwise the remainder takes
                                // the dividend's sign, so -7 % 3 gives -1.
                                if ((divisor = readByteArg()) != 0) {
                                    storeValue(address, resolveValue(address) % divisor);
                                }
                                continue;
                            }
                            case 100:
                                switch (opcode = (short) (script[scriptPos++] & 0xff)) {
                                    case 3: {
                                        int kind = readShortArg();
                                        int width = readShortArg();
                                        int height = readShortArg();
                                        int alignX = readShortArg();
                                        int alignY = readShortArg();
                                        // Same as opcode 33, but width and height are in pixels,
                                        // with no conversion and no size check.
                                        int boxId = (kind == 0) ? 7 : 6;
                                        queueBox((short) boxId, (short) width, (short) height, (short) alignX, (short) alignY);
                                        continue;
                                    }
                                    case 4:
                                        // set the view margins in pixels and recompute the view layout
                                        GameData.marginLeft = (short) readByteArg();
                                        GameData.marginTop = (short) readByteArg();
                                        GameData.marginRight = (short) readByteArg();
                                        GameData.marginBottom = (short) readByteArg();
                                        // Margins in pixels define the view, and viewSpan rounds
                                        // up by one tile when the view is not a whole number of
                                        // tiles: a 176-pixel screen with margins 0 and 6 gives
                                        // view 170 and span 186 with 16-pixel tiles. The buffers
                                        // are one tile larger than the span.
                                        viewWidth = GameData.screenWidth - GameData.marginLeft - GameData.marginRight;
                                        viewHeight = GameData.screenHeight - GameData.marginTop - GameData.marginBottom;
                                        if (viewWidth % GameData.tileWidth == 0) {
                                            GameData.viewSpanX = viewWidth;
                                        } else {
                                            GameData.viewSpanX = viewWidth + GameData.tileWidth;
                                        }
                                        if (viewHeight % GameData.tileHeight == 0) {
                                            GameData.viewSpanY = viewHeight;
                                        } else {
                                            GameData.viewSpanY = viewHeight + GameData.tileHeight;
                                        }
                                        // scrollMin is half the view in fixed point (view << 6
                                        // equals view / 2 << 7), the closest the scroll centre may
                                        // come to the map edge.
                                        GameData.scrollMinX = viewWidth << 6;
                                        GameData.scrollMaxX = (GameData.mapPixelWidth << 7) - GameData.scrollMinX;
                                        GameData.scrollMinY = viewHeight << 6;
                                        GameData.scrollMaxY = (GameData.mapPixelHeight << 7) - GameData.scrollMinY;
                                        GameData.visibleCols = GameData.viewSpanX / GameData.tileWidth;
                                        GameData.visibleRows = GameData.viewSpanY / GameData.tileHeight;
                                        GameData.bufferCols = GameData.visibleCols + 1;
                                        GameData.bufferRows = GameData.visibleRows + 1;
                                        GameData.bufferWidth = GameData.bufferCols * GameData.tileWidth;
                                        GameData.bufferHeight = GameData.bufferRows * GameData.tileHeight;
                                        GameData.halfViewWidth = viewWidth >> 1;
                                        GameData.halfViewHeight = viewHeight >> 1;
                                        GameData.halfViewFixedX = GameData.halfViewWidth << 7;
                                        GameData.halfViewFixedY = GameData.halfViewHeight << 7;
                                        // The camera is recomputed from the unchanged scroll
                                        // centre and clamped at 0, then layers and tiles are
                                        // rebuilt for the new size.
                                        cameraX = GameData.scrollX - GameData.halfViewFixedX >> 7;
                                        cameraY = GameData.scrollY - GameData.halfViewFixedY >> 7;
                                        if (cameraX < 0) {
                                            cameraX = 0;
                                        }
                                        if (cameraY < 0) {
                                            cameraY = 0;
                                        }
                                        GameData.rebuildLayers();
                                        GameData.rebuildTiles();
                                        continue;
                                    case 5:
                                        // Stores a clipping rectangle and enables clipping.
                                        GameData.clipX = (short) readByteArg();
                                        GameData.clipY = (short) readByteArg();
                                        GameData.clipWidth = (short) readByteArg();
                                        GameData.clipHeight = (short) readByteArg();
                                        GameData.clipEnabled = true;
                                        continue;
                                    default:
                                        continue;
                                }
                            case 119: {
                                // insert a number into a string slot
                                int slot = readByteArg() - 2;
                                int pos = readByteArg();
                                int value = readByteArg();
                                int mode = readByteArg();
                                StringBuffer tempString = new StringBuffer(GameData.getStringSlot(slot));
                                // Negative or too-large positions append at the end; "HP|" with
                                // value 42 inserted at position 2 gives "HP42|".
                                if (pos < 0 || pos > tempString.length()) {
                                    pos = tempString.length();
                                }

                                if (mode != 0) {
                                    tempString.insert(pos, String.valueOf(value));
                                } else {
                                    tempString.insert(pos, String.valueOf((long) value));
                                }

                                GameData.setStringSlot(slot, tempString.toString());
                                continue;
                            }
                            case 120:
                                switch (script[scriptPos++] & 0xff) {
                                    case 0:
                                        // milliseconds since start
                                        flag = (int) (System.currentTimeMillis() - GameView.startTime & 0x7fffffffL);
                                        // Milliseconds elapsed since GameView.startTime, masked so
                                        // the value stays non-negative.
                                        continue;
                                    case 1: {
                                        // minutes since the start of the given year
                                        int year;
                                        if ((year = readByteArg()) < 1970) {
                                            flag = 0;
                                            continue;
                                        }
                                        int years = year - 1970;
                                        // Counts the leap years between 1970 and the start of the
                                        // given year: for 2000 that is 30 years with 7 leap years,
                                        // so 7*366 + 23*365 days, and flag holds whole minutes
                                        // since that moment. Years before 1970 give 0.
                                        long leapYears = years / 4 - (years + 65) / 127 + years / 400;
                                        flag = (int) ((System.currentTimeMillis() / 1000L
                                                - (leapYears * 86400L * 366L + (years - leapYears) * 86400L * 365L)) / 60L);
                                        continue;
                                    }
                                    default:
                                        continue;
                                }
                            case 121: {
                                int cellIndex = readByteArg();
                                byte destX = script[scriptPos++];
                                byte destY = script[scriptPos++];
                                // The low 16 bits of the lookup go to the first destination and
                                // the next 16 bits to the second, both converted to 1/64-cell
                                // units.
                                int rect = GameData.lookupCell(cellIndex, 0);
                                storeValue(destX, toCellX((rect & 0xffff) << 7));
                                storeValue(destY, toCellY((rect >> 16 & 0xffff) << 7));
                                continue;
                            }
                            case 122:
                                switch (script[scriptPos++] & 0xff) {
                                    case 0:
                                        // Keeps the top nibble of each of three arguments as a
                                        // 12-bit colour, so 0xFF, 0x80, 0x10 give 0xF81.
                                        TextPainter.textColor = (short) (((readByteArg() & 0xf0) << 4) + (readByteArg() & 0xf0) + (readByteArg() >> 4 & 0xf));
                                        continue;
                                    default:
                                        continue;
                                }
                            case 123:
                                stepAnimation();
                                continue;
                            case 125: {
                                // create a static map object from a frame
                                int newFrame = readByteArg();
                                // Freezes the current frame as a map object: the first free object
                                // entry is reused, otherwise one is appended while fewer than
                                // maxObjects exist; with none available nothing is created and
                                // targetIndex is left as it was.
                                int depth = readByteArg();
                                int slot = -1;
                                updateBounds((short) newFrame);
                                for (int i = 0; i < objectCount; i++) {
                                    if (objects[i] == null) {
                                        slot = i;
                                        break;
                                    }
                                }
                                if (slot == -1) {
                                    if (objectCount >= maxObjects) {
                                        continue;
                                    }
                                    slot = objectCount;
                                    slotIds[objectCount + actorCount] = -9999;
                                    objectCount++;
                                }
                                // The depth is shifted like an actor's depthKey so both sort on
                                // the same scale.
                                objects[slot] = new FrameData(boundLeft, boundRight, boundTop, boundBottom, posX, posY, frame, depth << 16);
                                // Registering ~slot queues the object for sorting, and the new
                                // object becomes the target so extended opcode 27 can remove it.
                                registerSlot(~slot);
                                targetIndex = (short) ~slot;
                                continue;
                            }
                            case 134:
                                images = new Image[readByteArg()];
                                continue;
                            case 135:
                                images = null;
                                continue;
                            case 136: {
                                // load an image into the current image slot
                                int slot = imageIndex;
                                // Sub-opcode 0 takes a literal path and 1 a string slot, both
                                // prefixed with "/"; other values load nothing and leave the entry
                                // unchanged.
                                String path = "";
                                switch (opcode = (short) (script[scriptPos++] & 0xff)) {
                                    case 0:
                                        path = "/" + readString();
                                        break;
                                    case 1:
                                        break;
                                    default:
                                        continue;
                                }
                                if (opcode == 1) {
                                    int stringSlot = readByteArg() - 2;
                                    path = "/" + GameData.getStringSlot(stringSlot);
                                }
                                images[slot] = null;
                                images[slot] = GameData.loadImage(path, null);
                                continue;
                            }
                            case 137:
                                scriptPos++;
                                continue;
                            case 138: {
                                // draw the current image aligned to the actor
                                int slot = imageIndex;
                                // Alignment 1 centres the image on the anchor and 2 ends it there,
                                // as for boxes: a 40×20 image at (100, 50) with alignment 1, 1
                                // spans 80..120 by 40..60.
                                int alignX = readByteArg();
                                int alignY = readByteArg();
                                if (images[slot] != null) {
                                    short originX = posX;
                                    short originY = posY;
                                    int width = images[slot].getWidth();
                                    int height = images[slot].getHeight();
                                    if (alignX == 1) {
                                        posX -= width >> 1;
                                    } else if (alignX == 2) {
                                        posX -= width;
                                    }
                                    if (alignY == 1) {
                                        posY -= height >> 1;
                                    } else if (alignY == 2) {
                                        posY -= height;
                                    }
                                    boundLeft = posX;
                                    boundTop = posY;
                                    boundRight = (short) (boundLeft + width);
                                    boundBottom = (short) (boundTop + height);
                                    boolean visible = isOnScreen();
                                    posX = originX;
                                    posY = originY;
                                    if (visible) {
                                        GameData.queueImage(viewMode != 0, slot, screenX, screenY);
                                        dirty = true;
                                    }
                                }
                                continue;
                            }
                            case 139:
                                // Selects the image entry used by 136 and 138.
                                imageIndex = readByteArg();
                                continue;
                            case 142:
                                switch (script[scriptPos++] & 0xff) {
                                    case 0:
                                        // Stores the decimal text of the second argument into the
                                        // slot given by the first argument minus 2.
                                        GameData.setStringSlot(readByteArg() - 2, Integer.toString(readByteArg()));
                                        continue;
                                    default:
                                        continue;
                                }
                            case 146:
                                // Invalidates one slot's cached data; the slot number is read as a
                                // 16-bit argument.
                                GameData.stringCache[readShortArg() - 2] = -1;
                                continue;
                            case 147:
                                switch (script[scriptPos++] & 0xff) {
                                    case 0:
                                        // layoutText's last argument is a width: sub-opcode 0
                                        // gives it in cells times cellWidth, sub-opcode 1 in
                                        // pixels, and the result goes to flag.
                                        flag = GameData.layoutText(readByteArg(), readByteArg() - 2, readByteArg() - 2, readByteArg() * cellWidth);
                                        continue;
                                    case 1:
                                        flag = GameData.layoutText(readByteArg(), readByteArg() - 2, readByteArg() - 2, readByteArg());
                                        continue;
                                    default:
                                        continue;
                                }
                            case 149:
                                // Removes the objects in the cell-sized box at the actor's anchor
                                // and leaves the count in flag.
                                removeObjectsAt(posX, posY);
                                continue;
                            case 157:
                                // set the view margins in half cells and recompute the view layout
                                GameData.marginLeft = (short) (toPixelX(readByteArg()) >> 7);
                                // Same layout as extended 100/4 but with margins in 1/64-cell
                                // units: 32 units with cellWidth 16 give 8 pixels.
                                GameData.marginTop = (short) (toPixelY(readByteArg()) >> 7);
                                GameData.marginRight = (short) (toPixelX(readByteArg()) >> 7);
                                GameData.marginBottom = (short) (toPixelY(readByteArg()) >> 7);
                                viewWidth = GameData.screenWidth - GameData.marginLeft - GameData.marginRight;
                                viewHeight = GameData.screenHeight - GameData.marginTop - GameData.marginBottom;
                                if (viewWidth % GameData.tileWidth == 0) {
                                    GameData.viewSpanX = viewWidth;
                                } else {
                                    GameData.viewSpanX = viewWidth + GameData.tileWidth;
                                }
                                if (viewHeight % GameData.tileHeight == 0) {
                                    GameData.viewSpanY = viewHeight;
                                } else {
                                    GameData.viewSpanY = viewHeight + GameData.tileHeight;
                                }
                                GameData.scrollMinX = viewWidth << 6;
                                GameData.scrollMaxX = (GameData.mapPixelWidth << 7) - GameData.scrollMinX;
                                GameData.scrollMinY = viewHeight << 6;
                                GameData.scrollMaxY = (GameData.mapPixelHeight << 7) - GameData.scrollMinY;
                                GameData.visibleCols = GameData.viewSpanX / GameData.tileWidth;
                                GameData.visibleRows = GameData.viewSpanY / GameData.tileHeight;
                                GameData.bufferCols = GameData.visibleCols + 1;
                                GameData.bufferRows = GameData.visibleRows + 1;
                                GameData.bufferWidth = GameData.bufferCols * GameData.tileWidth;
                                GameData.bufferHeight = GameData.bufferRows * GameData.tileHeight;
                                GameData.halfViewWidth = viewWidth >> 1;
                                GameData.halfViewHeight = viewHeight >> 1;
                                GameData.halfViewFixedX = GameData.halfViewWidth << 7;
                                GameData.halfViewFixedY = GameData.halfViewHeight << 7;
                                cameraX = GameData.scrollX - GameData.halfViewFixedX >> 7;
                                cameraY = GameData.scrollY - GameData.halfViewFixedY >> 7;
                                if (cameraX < 0) {
                                    cameraX = 0;
                                }
                                if (cameraY < 0) {
                                    cameraY = 0;
                                }
                                GameData.rebuildLayers();
                                GameData.rebuildTiles();
                                continue;
                            case 160:
                                // Applies the colour stored by opcode 32 as the background.
                                GameData.bgR = pendingX;
                                GameData.bgG = pendingY;
                                GameData.bgB = pendingMode;
                                GameData.needsBackground = true;
                                continue;
                            case 161:
                                GameView.resetKeyStates(false);
                                // Clears the key state, stores pendingFlags and yields.
                                GameData.pendingFlags = (byte) readByteArg();
                                return false;
                            case 165:
                                flag = 0;
                                continue;
                            case 169: {
                                int value = readByteArg();
                                int table = readShortArg() & 0xffff;
                                int offset = readByteArg() << 2;
                                // 32-bit little-endian write at index * 4, matching extended
                                // opcode 66's read.
                                script[table + offset] = (byte) value;
                                script[table + offset + 1] = (byte) (value >> 8);
                                script[table + offset + 2] = (byte) (value >> 16);
                                script[table + offset + 3] = (byte) (value >> 24);
                                continue;
                            }
                            case 170:
                                // Converts 1/64-cell units to pixels: 32 units with cellWidth 16
                                // give 8.
                                storeValue(script[scriptPos++], readByteArg() * cellWidth >> 6);
                                continue;
                            case 171:
                                storeValue(script[scriptPos++], readByteArg() * cellHeight >> 6);
                                continue;
                            case 177:
                                storeValue(script[scriptPos++], GameData.stringLength(readByteArg() - 2));
                                continue;
                            case 187:
                                switch (script[scriptPos++] & 0xff) {
                                    case 0:
                                        // Setting restoring makes later setLoadStage calls take
                                        // effect, for example during a following load.
                                        GameData.restoring = true;
                                        continue;
                                    case 1:
                                        // Prepares the loading screen for the next scene load:
                                        // startMap, four loader parameters, and the loader
                                        // position, which is this actor's screen position when it
                                        // is on screen and the screen centre otherwise.
                                        GameData.loading = true;
                                        startMap = readString();
                                        GameData.loaderFrame = readByteArg();
                                        GameData.loaderCount = readByteArg();
                                        GameData.loaderSize = readByteArg();
                                        GameData.loaderCycles = readByteArg() != 0;
                                        if (isOnScreen()) {
                                            GameData.loaderX = screenX;
                                            GameData.loaderY = screenY;
                                            continue;
                                        }
                                        GameData.loaderX = GameData.screenWidth >> 1;
                                        GameData.loaderY = GameData.screenHeight >> 1;
                                        continue;
                                    default:
                                        continue;
                                }
                            case 189:
                                scriptPos++;
                                continue;
                            case 195:
                                scriptPos++;
                                continue;
                            case 196:
                                switch (script[scriptPos++] & 0xff) {
                                    case 0:
                                        // Request sequence: 0 stores code and parameter, 1
                                        // discards three arguments, 2, 4 and 5 cancel and yield
                                        // when their step fails, 6 switches mode and yields in
                                        // every case, and 3 and 7 store the result and the status.
                                        GameData.requestCode = readByteArg();
                                        GameData.requestParam = readByteArg();
                                        continue;
                                    case 1:
                                        readByteArg();
                                        readByteArg();
                                        readByteArg();
                                        continue;
                                    case 2:
                                        if (!GameData.prepareRequest()) {
                                            GameData.cancelRequest();
                                            return false;
                                        }
                                        continue;
                                    case 3:
                                        storeValue(script[scriptPos++], GameData.requestResult());
                                        continue;
                                    case 4:
                                        if (!sendRequest(readByteArg() - 2, readByteArg())) {
                                            GameData.cancelRequest();
                                            return false;
                                        }
                                        continue;
                                    case 5:
                                        if (!sendValue(readByteArg(), readByteArg() - 2)) {
                                            GameData.cancelRequest();
                                            return false;
                                        }
                                        continue;
                                    case 6:
                                        GameData.setMode(3);
                                        if (!openRequest(readByteArg())) {
                                            GameData.cancelRequest();
                                            return false;
                                        }
                                        return false;
                                    case 7:
                                        storeValue(script[scriptPos++], GameData.requestStatus);
                                        continue;
                                    default:
                                        continue;
                                }
                            case 198:
                                switch (script[scriptPos++] & 0xff) {
                                    case 0: {
                                        // A sound plays only while music is enabled, and the
                                        // player is created on first use.
                                        int sound = readByteArg();
                                        if (CGame.musicEnabled) {
                                            if (CGame.soundPlayer == null) {
                                                CGame.createSoundPlayer();
                                            }
                                            CGame.soundPlayer.play(sound);
                                        }
                                        continue;
                                    }
                                    case 4: {
                                        int enabled = readByteArg();
                                        // 0 disables music and stops everything playing; any other
                                        // value enables it.
                                        if (enabled == 0) {
                                            if (CGame.soundPlayer != null) {
                                                CGame.soundPlayer.stopAll();
                                            }
                                            CGame.musicEnabled = false;
                                            continue;
                                        }
                                        CGame.musicEnabled = true;
                                        continue;
                                    }
                                    default:
                                        continue;
                                }
                            case 226:
                                // 226 and 227 are the only extended opcodes that leave the switch;
                                // both start the transition below, with state 0 for 226 and 1 for
                                // 227.
                                GameData.transitionState = -2;
                                break;
                            case 227:
                                break;
                            case 229: {
                                // 32-bit argument
                                byte high = script[scriptPos + 3];
                                // A 32-bit little-endian argument using one mode bit; when
                                // resolved, only its low byte addresses the variable. The value is
                                // stored as loadMask.
                                int value = ((high << 8 | script[scriptPos + 2] & 0xff) << 8 | script[scriptPos + 1] & 0xff) << 8
                                        | script[scriptPos] & 0xff;
                                scriptPos += 4;
                                if ((argMode & 1) != 0) {
                                    value = resolveValue(value);
                                }
                                argMode >>= 1;
                                GameData.loadMask = value;
                                continue;
                            }
                            case 231:
                                // Box 12, sized in 1/64-cell units. Zero width and height clear
                                // the excluded rectangle.
                                queueBox((short) 12, (short) (toPixelX(readShortArg()) >> 7), (short) (toPixelY(readShortArg()) >> 7),
                                        (short) readShortArg(), (short) readShortArg());
                                continue;
                            case 240:
                                scriptPos++;
                                continue;
                            case 255:
                                scriptPos++;
                                continue;
                            default:
                                continue;
                        }

                        // start a scene transition
                        if (GameData.transitionState == -2) {
                            // Reads the transition id and a 16-bit destination; levelMode takes
                            // the id and levelValue the level width before updateLayout, and a
                            // redraw is requested.
                            GameData.transitionState = 0;
                        } else {
                            GameData.transitionState = 1;
                        }
                        int transition = readByteArg();
                        int dest = readShortArg() & 0xffff;
                        GameData.transitionId = transition;
                        GameData.transitionTarget = dest;
                        GameData.levelMode = transition;
                        GameData.levelValue = GameData.levelWidth;
                        GameData.updateLayout();
                        needsRedraw = true;
                        GameData.sceneChanged = true;
                        continue;
                    // Unknown opcodes are ignored without consuming operands, so the following
                    // byte is decoded as the next opcode.
                    default:
                        continue;
                }
            }
        } catch (Exception ex) {
            // Any exception stops the game. runFrame sees gameRunning cleared and abandons the
            // frame.
            ex.printStackTrace();
            CGame.gameRunning = false;
            return true;
        }
    }
}
