/*
 * Holds the engine's global state and the routines that act on it, all static. Each frame, update
 * runs the scripts and beginFrame eases the camera and empties the write page. The queue methods
 * then append fixed-size records to that page, and drawScene replays the page chosen by setPage,
 * rebuilding the tile buffer first when the camera has left it. All text slots share one char
 * array split by stringStarts, so a slot's room is fixed when loadText runs. An online request
 * runs prepareRequest, sendValue, sendRequest and openRequest in that order; update then polls it
 * in mode 3, and requestResult reads the reply.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's shared data: the interpreter state, the three pages of draw commands, the level and
 * camera, the string slots of the text file and the online request. Everything is static.
 * ScriptActor and FrameData extend it; the other classes reach it by name.
 */
class GameData {

    // sizes
    static final int localCount = 60;
    static final int saveSize = 512;
    // actor indexes go through the byte-sized call stack, so they stay below 256
    static final int maxSlots = 128;
    static final int maxObjects = 128;
    public static int scaleFactor = 1;

    // interpreter state
    static byte[] callStack = new byte[3 * 64];
    /**
     * Index of the next free byte of callStack; resetState puts it back to 0.
     */
    static int stackPtr;
    /**
     * Starts at -1, and resetState sets it back to -1.
     */
    static int activeActor = -1;
    static short pendingX, pendingY, pendingMode;
    /**
     * In modes 1 and 5, beginFrame leaves scrollX and scrollY where they are, but the camera is
     * still derived from them.
     */
    static byte moveMode;
    public static byte pendingFlags;
    public static byte[] dataBuffer;
    public static int stateIndex;

    // screen and view
    public static int rawWidth, rawHeight;
    public static int screenWidth, screenHeight;
    public static int viewWidth, viewHeight;
    public static short marginLeft, marginTop, marginRight, marginBottom;
    /**
     * World pixel at the view's top left corner. beginFrame derives it from scrollX minus half the
     * view, shifts it down by 7 and clamps it at 0.
     */
    public static int cameraX, cameraY;
    public static boolean viewReady;
    public static boolean dirty;
    public static int bgR, bgG, bgB;
    public static boolean needsBackground;
    /** The excluded rectangle in screen pixels that sprites and text keep free. All zero: none. */
    public static short clipLeft, clipTop, clipRight, clipBottom;
    public static short clipX, clipY, clipWidth, clipHeight;
    public static boolean clipEnabled;
    /** Bit n keeps the images of load frame n; Sprite.loadImages applies it. */
    public static int loadMask = 65535;

    // camera, in pixels << 7
    public static int targetX, targetY;
    /**
     * The current view centre. Each frame beginFrame moves it a quarter of the way toward the
     * target.
     */
    public static int scrollX, scrollY;
    public static int scrollSpeedX, scrollSpeedY;
    /**
     * The min limits are half the view in fixed point (viewWidth << 6 equals (viewWidth / 2) <<
     * 7), so the view's left edge can't go below 0. The max limits are the map size minus that
     * same half.
     */
    public static int scrollMinX, scrollMaxX, scrollMinY, scrollMaxY;
    public static int halfViewWidth, halfViewHeight, halfViewFixedX, halfViewFixedY;
    /**
     * The view size rounded up by one whole tile when it isn't a multiple of the tile size. For
     * example, viewWidth 170 with 16-pixel tiles gives 186, so visibleCols is 11.
     */
    public static int viewSpanX, viewSpanY;

    // level and tile buffer
    public static int tileWidth = 16, tileHeight = 16;
    public static int levelWidth, levelHeight, levelValue, levelMode;
    public static int mapPixelWidth, mapPixelHeight;
    /**
     * Each buffer count is one more than the visible count, so a view that starts partway into a
     * tile still lies inside the buffer.
     */
    public static int visibleCols, visibleRows, bufferCols, bufferRows, bufferWidth, bufferHeight;
    public static Image tilesetImage, overlayImage;
    /**
     * tilesPerRow and overlayColumns are the tile columns of each image. drawCell skips overlay
     * cells whose value is overlayTiles or more, and gives the tileset no such limit.
     */
    public static int tilesPerRow, overlayColumns, overlayTiles;
    /** The level's two cell layers: 0 for the tileset image, 1 for the overlay image. */
    public static byte[][] cellCache;
    /**
     * The tile buffer image, bufferWidth by bufferHeight; null when noTileset is set or the buffer
     * size is 0. tileCache draws into it.
     */
    public static Image layerCache;
    public static Graphics tileCache;
    /**
     * When sceneChanged is set, the next drawScene rebuilds the tile buffer whatever the camera
     * is; drawScene then clears it.
     */
    public static boolean noTileset, sceneChanged;
    public static int transitionId, transitionState, transitionTarget;
    // world pixel of the tile buffer's top left corner
    private static int bufferX, bufferY;

    // loading screen
    public static boolean busy, loading, restoring, saving;
    public static byte loadStage;
    public static int loaderFrame, loaderCount, loaderSize, loaderX, loaderY;
    public static boolean loaderCycles;
    public static int barX = 10, barRightPad = 10, barTopPad = 16, barHeight = 8, barInset = 2;
    public static int frameR = 255, frameG = 255, frameB = 255;
    public static int fillR = 32, fillG = 32, fillB = 32;
    public static int progR = 64, progG = 192, progB = 64;

    // strings
    public static byte[] textData;
    /**
     * stringChars holds every slot back to back. Slot i spans stringStarts[i] up to stringStarts[i
     * + 1], and its text ends early at a '\0'.
     */
    public static char[] stringChars;
    public static int[] stringStarts;
    /**
     * A pixel width for each slot; -1 means not yet measured.
     */
    public static int[] stringCache;
    public static TextPainter[] textPainters;

    // online request
    public static int requestCode, requestParam, requestStatus;
    public static boolean noNetwork;
    private static JsonNode requestBody;
    private static String requestUrl;
    /**
     * update polls the loader only while this is 3. setMode sets it and cancelRequest puts it back
     * to 0.
     */
    private static int resultIndex, requestMode;

    // Three pages of draw commands, REC ints a command: kind, screen space, colour, arguments.
    private static final int SPRITE = 0, EFFECT = 1, BOX = 2, IMAGE = 3, REC = 10;
    /**
     * Each page starts with room for 32 records. queue doubles a full page, and the larger array
     * stays in place for later frames.
     */
    private static int[][] pages = new int[3][REC * 32];
    private static int[] pageSizes = new int[3];
    /**
     * Records are appended to writePage and replayed from drawPage. The two are chosen separately
     * through presentPage and setPage, and resetState starts them on different pages.
     */
    private static int writePage = 1, drawPage;

    /**
     * Class.getResourceAsStream gives null when nothing of that name is on the class path.
     */
    public static InputStream openResource(String name) {
        return GameData.class.getResourceAsStream(name);
    }

    /** The newest record of the record store of that name, else the jar resource. */
    public static InputStream openStream(String name) {
        // A non-null stream from the record store wins over the jar resource of the same name.
        InputStream is = RecordStoreReader.openStream(name);
        return is != null ? is : openResource(name);
    }

    /**
     * Throws at the end of the stream instead of returning -1. The byte comes back sign-extended
     * (-128 to 127), so callers mask it with 0xff as readInt does.
     */
    public static int readByte(InputStream is) throws IOException {
        int b = is.read();
        if (b < 0) {
            throw new IOException("end of stream");
        }
        return (byte) b;
    }

    /** A little-endian 32-bit number. */
    public static int readInt(InputStream is) throws IOException {
        int value = 0;
        for (int i = 0; i < 32; i += 8) {
            // Without the mask, a byte of 0x80 or more would come back negative and its sign bits
            // would set every higher bit of value.
            value |= (readByte(is) & 0xff) << i;
        }
        return value;
    }

    /**
     * Loops because one read may return fewer than len bytes.
     */
    public static void readFully(InputStream is, byte[] buf, int off, int len) throws IOException {
        while (len > 0) {
            int n = is.read(buf, off, len);
            if (n < 0) {
                throw new IOException("end of stream");
            }
            off += n;
            len -= n;
        }
    }

    /**
     * Any failure, such as no stream or bad image data, falls back to the fallback path once. That
     * call passes null as its own fallback, so the recursion stops after one step, and the result
     * is null if both paths fail.
     */
    public static Image loadImage(String path, String fallback) {
        try {
            InputStream is = openStream(path);
            if (is != null) {
                Image image = Image.createImage(is);
                is.close();
                return image;
            }
        } catch (Exception e) {
        }
        return fallback == null ? null : loadImage(fallback, null);
    }

    /**
     * textPainters[0] is the painter whose font drawLines, textWidth and textHeight measure with.
     */
    public static void initData() {
        tileWidth = 16;
        tileHeight = 16;
        textPainters = new TextPainter[1];
        textPainters[0] = new TextPainter();
        loadText("text.txt");
    }

    /** Scene and view state back to start. The first page written is page 1. */
    public static void resetState() {
        stackPtr = 0;
        activeActor = -1;
        cameraX = cameraY = 0;
        targetX = targetY = scrollX = scrollY = scrollSpeedX = scrollSpeedY = 0;
        viewReady = false;
        dirty = false;
        moveMode = 0;
        clipLeft = clipTop = clipRight = clipBottom = 0;
        loadMask = 65535;
        sceneChanged = true;
        // Empties all three pages, so no command from before the reset is replayed.
        pageSizes[0] = pageSizes[1] = pageSizes[2] = 0;
        writePage = 1;
        drawPage = 0;
    }

    /**
     * Runs one frame of every script. In request mode 3 it then turns the loader's state into
     * requestStatus, setting noNetwork on a failure.
     */
    public static void update() {
        ScriptActor.runFrame();
        // follow the pending request
        if (requestMode == 3) {
            HttpLoader loader = HttpLoader.getInstance();
            if (loader.isPending()) {
                requestStatus = 1;
            } else if (loader.isFailed()) {
                requestStatus = -1;
                noNetwork = true;
            } else {
                requestStatus = 0;
            }
        }
    }

    public static void draw(Graphics g) {
        ScriptActor.render(g, true);
    }

    /** Steps the camera and clears the page about to be written. */
    public static void beginFrame() {
        if (viewReady) {
            // In moveMode 1 or 5 the scroll holds still while the camera is still recomputed
            // below.
            if (moveMode != 1 && moveMode != 5) {
                // The step is a quarter of the remaining distance. A shift rounds toward negative
                // infinity, so a gap of 0 to 3 gives step 0, which snaps scroll onto the target,
                // while any negative gap moves by at least 1. For example, target 1280 from 0
                // gives steps of 320, 240 and so on.
                scrollSpeedX = (targetX - scrollX) >> 2;
                scrollSpeedY = (targetY - scrollY) >> 2;
                scrollX = scrollSpeedX == 0 ? targetX : scrollX + scrollSpeedX;
                scrollY = scrollSpeedY == 0 ? targetY : scrollY + scrollSpeedY;
            }
            // as 63/157 and 63/100/4 do, the lower edge is clamped: after a wider view the scroll
            // still holds the limits of the old one
            cameraX = Math.max(0, scrollX - halfViewFixedX >> 7);
            // Subtraction binds before >>: scrollY 20480 with halfViewFixedY 10240 gives 10240 >>
            // 7, which is camera row 80.
            cameraY = Math.max(0, scrollY - halfViewFixedY >> 7);
        }
        // Only the page about to be written is emptied, so the page being drawn can be replayed
        // again unchanged.
        pageSizes[writePage] = 0;
    }

    public static void presentPage(int page) {
        // Selects the page later queue calls append to and that beginFrame empties.
        writePage = page;
    }

    public static void setPage(int page) {
        // Selects the page that drawScene replays.
        drawPage = page;
    }

    /**
     * a goes to offset 3, b to 4 and so on; drawScene reads x from offset 4 and y from offset 5.
     * When a page of 320 ints already holds 32 records, the next record doesn't fit, so the page
     * is copied into 640 ints.
     */
    private static void queue(int kind, boolean screen, int a, int b, int c, int d, int e, int f, int h) {
        int[] page = pages[writePage];
        int n = pageSizes[writePage];
        if (n + REC > page.length) {
            int[] grown = new int[page.length * 2];
            System.arraycopy(page, 0, grown, 0, n);
            pages[writePage] = page = grown;
        }
        page[n] = kind;
        page[n + 1] = screen ? 1 : 0;
        page[n + 2] = TextPainter.textColor;
        page[n + 3] = a;
        page[n + 4] = b;
        page[n + 5] = c;
        page[n + 6] = d;
        page[n + 7] = e;
        page[n + 8] = f;
        page[n + 9] = h;
        pageSizes[writePage] = n + REC;
    }

    public static void queueSprite(boolean screen, short frame, int x, int y) {
        queue(SPRITE, screen, frame, x, y, 0, 0, 0, 0);
    }

    /**
     * drawScene prints arg as a decimal number for box 5 and the text of string slot id for boxes
     * 3 and 4. Other box values are queued but draw nothing.
     */
    public static void queueEffect(boolean screen, int box, short x, short y, int alignX, int alignY, int id, int arg) {
        queue(EFFECT, screen, box, x, y, alignX, alignY, id, arg);
    }

    /** Boxes 6 and 7 are drawn with the page; box 12 sets the excluded rectangle at once. */
    public static void queueBox(boolean screen, short id, short x, short y, short width, short height) {
        // Box 12 is not queued but takes effect at once. World coordinates get the margins added,
        // so the rectangle is always kept in screen pixels.
        if (id == 12) {
            if (!screen) {
                x += marginLeft;
                y += marginTop;
            }
            clipLeft = x;
            clipTop = y;
            // Right and bottom are one past the last pixel of the rectangle.
            clipRight = (short) (x + width);
            clipBottom = (short) (y + height);
            return;
        }
        queue(BOX, screen, id, x, y, width, height, 0, 0);
    }

    /**
     * The slot is looked up in ScriptActor.images when drawn, not when queued, so an image
     * replaced in between draws the new one.
     */
    public static void queueImage(boolean screen, int slot, short x, short y) {
        queue(IMAGE, screen, slot, x, y, 0, 0, 0, 0);
    }

    /** The tile layers at the camera, then every command of the page in order. */
    public static void drawScene(Graphics g, Sprite sprites) {
        if (!noTileset && layerCache != null) {
            // Rebuilds when the view [cameraX, cameraX + viewWidth) leaves the buffer. With the
            // buffer at 0, bufferWidth 176 and viewWidth 160, cameraX 16 reuses it and 17
            // rebuilds.
            if (sceneChanged || cameraX < bufferX || cameraY < bufferY
                    || cameraX + viewWidth > bufferX + bufferWidth || cameraY + viewHeight > bufferY + bufferHeight) {
                rebuildTiles();
            }
            // The buffer is larger than the view, so the clip keeps its extra column and row out
            // of the margins.
            g.setClip(marginLeft, marginTop, viewWidth, viewHeight);
            // bufferX - cameraX is 0 or negative by less than a tile, because rebuildTiles snaps
            // bufferX to the tile below cameraX.
            g.drawImage(layerCache, marginLeft + bufferX - cameraX, marginTop + bufferY - cameraY, Graphics.TOP | Graphics.LEFT);
        }
        sceneChanged = false;
        int[] page = pages[drawPage];
        // Each record sets its own colour, so the caller's colour is kept here and put back after
        // the loop.
        short color = TextPainter.textColor;
        for (int n = 0; n < pageSizes[drawPage]; n += REC) {
            boolean screen = page[n + 1] != 0;
            Sprite.useAltViewport = screen;
            TextPainter.textColor = (short) page[n + 2];
            int x = page[n + 4];
            int y = page[n + 5];
            // Screen-space records use the whole screen from 0,0; world records are offset by the
            // margins and clipped to the view.
            int left = screen ? 0 : marginLeft;
            int top = screen ? 0 : marginTop;
            int width = screen ? screenWidth : viewWidth;
            int height = screen ? screenHeight : viewHeight;
            switch (page[n]) {
                case SPRITE:
                    if (sprites != null) {
                        sprites.draw(g, page[n + 3], x, y);
                    }
                    break;
                case EFFECT:
                    if (page[n + 3] == 5) {
                        drawLines(g, String.valueOf(page[n + 9]), x, y, page[n + 6], page[n + 7]);
                    } else if (page[n + 3] == 3 || page[n + 3] == 4) {
                        drawLines(g, getStringSlot(page[n + 8]), x, y, page[n + 6], page[n + 7]);
                    }
                    break;
                case BOX:
                    // The clip is set again for each box because earlier records, including the
                    // tile layer, may have left a narrower one.
                    g.setClip(left, top, width, height);
                    setColor(g);
                    if (page[n + 3] == 7) {
                        g.fillRect(left + x, top + y, page[n + 6], page[n + 7]);
                    } else {
                        // Drawing width - 1 by height - 1 makes the outline cover exactly the
                        // pixels that fillRect covers for box 7.
                        g.drawRect(left + x, top + y, page[n + 6] - 1, page[n + 7] - 1);
                    }
                    break;
                case IMAGE:
                    // A null image table or an empty slot draws nothing.
                    Image image = ScriptActor.images == null ? null : ScriptActor.images[page[n + 3]];
                    if (image != null) {
                        g.setClip(left, top, width, height);
                        g.drawImage(image, left + x, top + y, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
            }
        }
        Sprite.useAltViewport = false;
        TextPainter.textColor = color;
    }

    private static void setColor(Graphics g) {
        int c = TextPainter.textColor;
        // The 12-bit colour 0xRGB has each 4-bit channel moved to the top of its byte: 0xf80 gives
        // red 0xf0, green 0x80 and blue 0.
        g.setColor((c & 0xf00) >> 4, c & 0xf0, (c & 0xf) << 4);
    }

    /** Text lines parted by '|', aligned to x and y: 0 left or top, 1 centre, 2 right or bottom. */
    private static void drawLines(Graphics g, String text, int x, int y, int alignX, int alignY) {
        TextPainter painter = textPainters[0];
        int lines = lineCount(text);
        int lineHeight = painter.font.getHeight();
        if (alignY == 1) {
            // The multiplication binds before the shift, so 3 lines of 12 pixels move y up by 18
            // to centre the block.
            y -= lines * lineHeight >> 1;
        } else if (alignY == 2) {
            y -= lines * lineHeight;
        }
        // getPart counts parts from 1.
        for (int i = 1; i <= lines; i++) {
            char[] line = RmsHelper.getPart(text, i).toCharArray();
            int width = painter.font.charsWidth(line, 0, line.length);
            // Alignment is worked out per line from that line's own width.
            int lineX = alignX == 1 ? x - (width >> 1) : alignX == 2 ? x - width : x;
            painter.drawText(g, line, 0, line.length, lineX, y);
            y += lineHeight;
        }
    }

    /** The lines of a text: a lone '|' is empty, and a last '|' ends the last line. */
    private static int lineCount(String text) {
        // The lone "|" is what layoutText writes for text with no lines, so it reads back as 0
        // lines. A trailing '|' is subtracted, so "a|b|" counts the same as "a|b".
        if (text.equals("|")) {
            return 0;
        }
        return RmsHelper.countParts(text) - (text.endsWith("|") ? 1 : 0);
    }

    /** Consumes the frame's key events from..to. */
    public static void clearFlags(int from, int to) {
        // The range includes both ends, and both the pressed and the released entries are zeroed.
        for (int i = from; i <= to; i++) {
            GameView.pendingKeys[i] = 0;
            GameView.releasedKeys[i] = 0;
        }
    }

    /**
     * Reads the level /name.lvl: tile width and height (a byte each), level width and height in
     * tiles (little-endian ints), then one byte a cell, row by row, for the tileset layer and
     * again for the overlay layer. Cell value v is tile v of the layer's image; 0 is empty.
     */
    public static boolean loadTileInfo(String name) {
        try {
            InputStream is = openStream("/" + name + ".lvl");
            if (is == null) {
                return false;
            }
            int width = is.read();
            int height = is.read();
            int cols = readInt(is);
            int rows = readInt(is);
            // The cells are read into a new array first, and the level fields change only after
            // both layers have been read. A short or missing file therefore returns false and
            // leaves the current level as it was. A 20 by 15 level needs 300 bytes a layer.
            byte[][] cells = new byte[2][cols * rows];
            readFully(is, cells[0], 0, cells[0].length);
            readFully(is, cells[1], 0, cells[1].length);
            is.close();
            tileWidth = width;
            tileHeight = height;
            levelWidth = cols;
            levelHeight = rows;
            cellCache = cells;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The view and scroll limits after a change of level, tile size or margins. */
    public static void updateLayout() {
        // Must run after the level, tile size or margins change and before rebuildLayers, which
        // sizes its image from bufferWidth and bufferHeight. For example, a 320-pixel map with a
        // 160-pixel view gives scroll limits of 80 << 7 and 240 << 7.
        mapPixelWidth = levelWidth * tileWidth;
        mapPixelHeight = levelHeight * tileHeight;
        viewWidth = screenWidth - marginLeft - marginRight;
        viewHeight = screenHeight - marginTop - marginBottom;
        viewSpanX = viewWidth + (viewWidth % tileWidth == 0 ? 0 : tileWidth);
        viewSpanY = viewHeight + (viewHeight % tileHeight == 0 ? 0 : tileHeight);
        scrollMinX = viewWidth << 6;
        scrollMaxX = (mapPixelWidth << 7) - scrollMinX;
        scrollMinY = viewHeight << 6;
        scrollMaxY = (mapPixelHeight << 7) - scrollMinY;
        visibleCols = viewSpanX / tileWidth;
        visibleRows = viewSpanY / tileHeight;
        bufferCols = visibleCols + 1;
        bufferRows = visibleRows + 1;
        bufferWidth = bufferCols * tileWidth;
        bufferHeight = bufferRows * tileHeight;
        halfViewWidth = viewWidth >> 1;
        halfViewHeight = viewHeight >> 1;
        halfViewFixedX = halfViewWidth << 7;
        halfViewFixedY = halfViewHeight << 7;
    }

    /** A new tile buffer for the view, and a fill of the borders around it. */
    public static void rebuildLayers() {
        // With noTileset set or an empty buffer, both stay null, and drawScene and rebuildTiles
        // then skip the tiles.
        layerCache = null;
        tileCache = null;
        if (!noTileset && bufferWidth > 0 && bufferHeight > 0) {
            layerCache = Image.createImage(bufferWidth, bufferHeight);
            tileCache = layerCache.getGraphics();
        }
        // Forces the next drawScene to fill the new buffer.
        sceneChanged = true;
        needsBackground = true;
    }

    /** Draws the cells at the camera into the tile buffer. */
    public static void rebuildTiles() {
        if (tileCache == null) {
            return;
        }
        // Snaps the buffer to the tile grid at or below the camera.
        int col = floorDiv(cameraX, tileWidth);
        int row = floorDiv(cameraY, tileHeight);
        bufferX = col * tileWidth;
        bufferY = row * tileHeight;
        tileCache.setClip(0, 0, bufferWidth, bufferHeight);
        // Black shows wherever a cell is empty or lies outside the level.
        tileCache.setColor(0);
        tileCache.fillRect(0, 0, bufferWidth, bufferHeight);
        for (int r = 0; r < bufferRows; r++) {
            for (int c = 0; c < bufferCols; c++) {
                // The tileset layer of each cell is drawn first and the overlay over it.
                drawCell(0, col + c, row + r, tilesetImage, tilesPerRow, Integer.MAX_VALUE, c, r);
                drawCell(1, col + c, row + r, overlayImage, overlayColumns, overlayTiles, c, r);
            }
        }
    }

    private static void drawCell(int layer, int col, int row, Image image, int columns, int tiles, int c, int r) {
        if (image == null || cellCache == null || columns <= 0 || col < 0 || row < 0 || col >= levelWidth || row >= levelHeight) {
            return;
        }
        // The mask makes the cell value 0 to 255.
        int tile = cellCache[layer][row * levelWidth + col] & 0xff;
        if (tile == 0 || tile >= tiles) {
            return;
        }
        int x = c * tileWidth;
        int y = r * tileHeight;
        tileCache.setClip(x, y, tileWidth, tileHeight);
        // Shifts the whole image so that the wanted tile lies under the one-tile clip. Tile 5 with
        // 4 columns is column 1, row 1, so with 16-pixel tiles the image is drawn at x - 16, y -
        // 16.
        tileCache.drawImage(image, x - tile % columns * tileWidth, y - tile / columns * tileHeight, Graphics.TOP | Graphics.LEFT);
    }

    private static int floorDiv(int a, int b) {
        // Rounds toward negative infinity: -1 / 16 gives -1, -16 gives -1 and -17 gives -2.
        return a >= 0 ? a / b : -((-a + b - 1) / b);
    }

    /** Keeps the camera target within the scroll limits. */
    public static void clampCamera() {
        // The max is applied before the min, so when the map is smaller than the view (max below
        // min) the target ends at the min.
        if (targetX > scrollMaxX) {
            targetX = scrollMaxX;
        }
        if (targetX < scrollMinX) {
            targetX = scrollMinX;
        }
        if (targetY > scrollMaxY) {
            targetY = scrollMaxY;
        }
        if (targetY < scrollMinY) {
            targetY = scrollMinY;
        }
    }

    /** The first cell of the layer holding tile: pixel x in the low 16 bits, y in the high 16; -1 for none. */
    public static int lookupCell(int tile, int layer) {
        if (cellCache != null) {
            byte[] cells = cellCache[layer];
            // Row-major scan, so the first match is the topmost row, then the leftmost cell in it.
            for (int i = 0; i < cells.length; i++) {
                if ((cells[i] & 0xff) == tile) {
                    // Multiply, divide and remainder bind before <<, and << before |. With
                    // levelWidth 20 and i 45, x is 5 * tileWidth and y is 2 * tileHeight; for
                    // 16-pixel tiles that gives 0x200050.
                    return i % levelWidth * tileWidth | i / levelWidth * tileHeight << 16;
                }
            }
        }
        return -1;
    }

    /** One string slot a line of the text file; a line's length is its slot's room. */
    public static void loadText(String name) {
        try {
            InputStream is = openStream(name);
            byte[] buffer = new byte[1024];
            int size = 0;
            int n;
            // The buffer doubles whenever it fills, so the loop reads the whole stream. A missing
            // file throws on the null stream, and the catch keeps the slots from before.
            while ((n = is.read(buffer, size, buffer.length - size)) > 0) {
                size += n;
                if (size == buffer.length) {
                    byte[] grown = new byte[size * 2];
                    System.arraycopy(buffer, 0, grown, 0, size);
                    buffer = grown;
                }
            }
            is.close();
            textData = new byte[size];
            System.arraycopy(buffer, 0, textData, 0, size);
        } catch (Exception e) {
            return;
        }
        // Only lines ending in '\n' get a slot; text after the last newline is dropped.
        int count = 0;
        for (int i = 0; i < textData.length; i++) {
            if (textData[i] == '\n') {
                count++;
            }
        }
        String[] lines = new String[count];
        RmsHelper reader = new RmsHelper();
        InputStream in = new ByteArrayInputStream(textData);
        // Sized to the whole file plus one, so any single line fits.
        byte[] line = new byte[textData.length + 1];
        int total = 0;
        try {
            for (int i = 0; i < count; i++) {
                lines[i] = reader.readLine(in, line);
                if (lines[i] == null) {
                    lines[i] = "";
                }
                total += lines[i].length();
            }
        } catch (IOException e) {
        }
        // A slot's room is the length of its line in the file; later writes are cut to it.
        stringChars = new char[total];
        stringStarts = new int[count + 1];
        stringCache = new int[count];
        for (int i = 0; i < count; i++) {
            lines[i].getChars(0, lines[i].length(), stringChars, stringStarts[i]);
            stringStarts[i + 1] = stringStarts[i] + lines[i].length();
        }
        clearCache();
    }

    public static String getStringSlot(int slot) {
        // Runs up to the first '\0' or to the end of the slot's room.
        return new String(stringChars, stringStarts[slot], stringLength(slot));
    }

    /** Writes text into the slot, cut to the slot's room. */
    public static void setStringSlot(int slot, String text) {
        int start = stringStarts[slot];
        int room = stringStarts[slot + 1] - start;
        int length = Math.min(text.length(), room);
        text.getChars(0, length, stringChars, start);
        // A terminator is written only when the text is shorter than the room, and characters
        // after it are left alone. With room 5, "abc" leaves 'a','b','c','\0' plus one old
        // character, and "abcdefg" becomes "abcde".
        if (length < room) {
            stringChars[start + length] = '\0';
        }
        // The cached width no longer fits the text.
        stringCache[slot] = -1;
    }

    public static int stringLength(int slot) {
        int start = stringStarts[slot];
        int end = start;
        while (end < stringStarts[slot + 1] && stringChars[end] != '\0') {
            end++;
        }
        return end - start;
    }

    public static void setStringChar(int slot, int index, char c) {
        // The index is checked against the room, not the current length, so a character written
        // past a '\0' stays hidden until the '\0' is overwritten. Indexes out of range are
        // ignored.
        if (index >= 0 && index < stringStarts[slot + 1] - stringStarts[slot]) {
            stringChars[stringStarts[slot] + index] = c;
            stringCache[slot] = -1;
        }
    }

    /** Forgets every cached text width. */
    public static void clearCache() {
        if (stringCache != null) {
            for (int i = 0; i < stringCache.length; i++) {
                stringCache[i] = -1;
            }
        }
    }

    /** The widest line of the slot in pixels, cached in stringCache. */
    public static int textWidth(int slot) {
        if (stringCache[slot] == -1) {
            String text = getStringSlot(slot);
            Font font = textPainters[0].font;
            int width = 0;
            // Text with no lines measures 0.
            for (int i = lineCount(text); i > 0; i--) {
                width = Math.max(width, font.stringWidth(RmsHelper.getPart(text, i)));
            }
            stringCache[slot] = width;
        }
        return stringCache[slot];
    }

    public static int textHeight(int slot) {
        // "|" measures 0 pixels high.
        return lineCount(getStringSlot(slot)) * textPainters[0].font.getHeight();
    }

    /**
     * Wraps slot src into slot dst: each of its lines (parted by '|') is broken at spaces, and a
     * word wider than width inside the word, into lines of at most width pixels parted by '|'.
     * Returns the line count.
     */
    public static int layoutText(int painter, int src, int dst, int width) {
        Font font = textPainters[painter].font;
        String text = getStringSlot(src);
        StringBuffer out = new StringBuffer();
        int count = 0;
        for (int part = 1; part <= lineCount(text); part++) {
            String rest = RmsHelper.getPart(text, part);
            do {
                // the longest head of rest that fits, cut after a word where one fits
                int end = rest.length();
                // Drops one character at a time until the head fits, but never drops below 1
                // character, so even a character wider than width moves the loop forward.
                while (end > 1 && font.substringWidth(rest, 0, end) > width) {
                    end--;
                }
                if (end < rest.length()) {
                    // Looks for a space at or before the cut. A space at index 0 is ignored, so
                    // the line can't come out empty.
                    int space = rest.lastIndexOf(' ', end);
                    if (space > 0) {
                        end = space;
                    }
                }
                if (count++ > 0) {
                    out.append('|');
                }
                out.append(rest.substring(0, end));
                // The trim drops the space at the break and any leading spaces of the next line.
                // An empty part still gives one empty line through the do-while. For example,
                // "hello world" cut after "hello wor" breaks at index 5 into "hello" and "world".
                rest = rest.substring(end).trim();
            } while (rest.length() > 0);
        }
        // The result is cut to dst's room, while the returned count covers every line.
        setStringSlot(dst, count == 0 ? "|" : out.toString());
        return count;
    }

    /** Starts the loader once and begins the body; false while an earlier request is pending. */
    public static boolean prepareRequest() {
        HttpLoader loader = HttpLoader.getInstance();
        loader.startLoad();
        // A pending loader leaves the existing body untouched.
        if (loader.isPending()) {
            return false;
        }
        requestBody = new JsonNode();
        requestBody.put("code", requestCode);
        requestBody.put("param", requestParam);
        return true;
    }

    /** The body member named by the slot's text gets value. */
    public static boolean sendValue(int value, int slot) {
        // False until prepareRequest has made a body.
        if (requestBody == null) {
            return false;
        }
        requestBody.put(getStringSlot(slot), value);
        return true;
    }

    /** The request goes to the URL in the slot; member n of the reply is the result. */
    public static boolean sendRequest(int slot, int n) {
        requestUrl = getStringSlot(slot);
        resultIndex = n;
        // True only when there is a body and the slot holds a non-empty URL.
        return requestBody != null && requestUrl.length() > 0;
    }

    /** Posts the body when n is not 0, else a GET. */
    public static boolean openRequest(int n) {
        // getBytes uses the platform's default encoding.
        byte[] body = n != 0 ? requestBody.toString().getBytes() : null;
        // A non-zero return leaves requestStatus unchanged.
        if (HttpLoader.getInstance().request(requestUrl, body) != 0) {
            return false;
        }
        // Stays 1 until update, in mode 3, sees the loader finish.
        requestStatus = 1;
        return true;
    }

    /** The integer member resultIndex of the reply, 0 when there is none. */
    public static int requestResult() {
        try {
            HttpLoader loader = HttpLoader.getInstance();
            Object result = loader.getResult();
            // A byte reply is cut to the bytes the loader actually read.
            String reply = result instanceof byte[] ? new String((byte[]) result, 0, loader.getBytesRead()) : (String) result;
            JsonNode node = JsonNode.parse(reply);
            // The member is chosen by its position resultIndex, not by name. Any failure, such as
            // no reply, bad JSON or a non-integer member, returns 0, the same as a real 0.
            return node.getInteger(node.keyAt(resultIndex)).intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    public static void cancelRequest() {
        // Mode 0 stops update from polling, and the status reads the same as a failure, but
        // noNetwork is not set.
        HttpLoader.getInstance().abort();
        requestMode = 0;
        requestStatus = -1;
    }

    public static void setMode(int mode) {
        requestMode = mode;
    }
}
