/*
 * Runs one level of a 7 by 7 tile puzzle on a MIDP screen. layout sizes the grid from the screen,
 * startLevel loads a level's cell bytes and builds a tile sheet and a pre-rendered board image,
 * and each later call of update advances one step of a phase machine. The player moves a cursor
 * and swaps the held tile with a board tile; advanceTurn marks every path of three same-type tiles
 * joined through unwalled neighbours, the matched tiles burst into particles, tiles above them
 * fall within wall-bounded column segments, and the check repeats until nothing matches. An empty
 * board wins, while a stuck board or 99 moves loses, and either ends in an animated result panel.
 * All state is static and drawing goes straight to the screen; boardImage holds the background and
 * resting tiles and is blitted back to erase moving pieces, so each erase must run before the
 * update that changes positions.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardScreen {

    /**
     * Colours indexed by tile type 0..4; used for tiles in thumbnails, the swatch, the cursor
     * frame, particles, hints and the popup.
     */
    private static final int[] palette = {0xFF0000, 0xFFFF00, 0x00FF00, 0x0000FF, 0xFF00FF};
    /**
     * One row per introTicks value during the match flash; columns go from the outermost rectangle
     * to the innermost.
     */
    private static final int[][] ringColors = {
        {0xC00000, 0xC00000, 0xC00000, 0xFF0000},
        {0xC00000, 0xC00000, 0xFF0000, 0xFFBA00},
        {0xC00000, 0xFF0000, 0xFFBA00, 0xFFFF00}
    };
    /**
     * Masks ANDed with a particle's colour for its trail squares, index 0 nearest the head and
     * darkest last.
     */
    private static final int[] shadeLevels = {0xD0D0D0, 0xA0A0A0, 0x707070, 0x404040};
    /**
     * Two RGB endpoints the win banner colour is interpolated between, one channel at a time.
     */
    private static final int[][] greenTints = {{0, 255, 0}, {255, 255, 0}};
    /**
     * Same endpoints for the loss banner.
     */
    private static final int[][] redTints = {{255, 0, 0}, {0xC0, 0, 0}};

    /**
     * Eight positions around the cursor frame, clockwise from the top-left corner: on each axis 0
     * is the left or top band, 1 the long middle segment, 2 the right or bottom band.
     */
    private static final byte[] dirX = {0, 1, 2, 2, 2, 1, 0, 0};
    private static final byte[] dirY = {0, 0, 0, 1, 2, 2, 2, 1};
    /**
     * The four orthogonal steps as {dx, dy} used by the match path search.
     */
    private static final byte[][] dirVectors = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};

    /**
     * How many calls of velocity each trail square lags behind its particle, before the shift by 3
     * or 4.
     */
    private static final int[] trailFactors = {64, 112, 148};

    /**
     * Full screen size as passed to layout.
     */
    private static int width;
    private static int height;
    /**
     * Board area: full width, and the height left after the 15-pixel header and 18-pixel footer.
     */
    private static int innerWidth;
    private static int innerHeight;
    private static int cellWidth;
    private static int cellHeight;
    /**
     * Grid offset inside boardImage; on screen the y value gets 15 added.
     */
    private static int originX;
    private static int originY;
    /**
     * Extent of seven cells with six 3-pixel gaps between them.
     */
    private static int gridWidth;
    private static int gridHeight;
    /**
     * Length of the light separator lines: the grid plus 3 pixels on each side when the board area
     * has room.
     */
    private static int clipWidth;
    private static int clipHeight;
    private static int pitchX;
    private static int pitchY;
    /**
     * Cursor frame size: the cell plus 2 pixels on each side.
     */
    private static int tileSpanX;
    private static int tileSpanY;

    // Cursor position
    private static int posX;
    private static int posY;
    /**
     * The cursor's target and current position are screen coordinates in 1/64 pixels; posX/posY
     * ease toward targetX/targetY.
     */
    private static int targetX;
    private static int targetY;

    // Transient animation state
    private static int slideSpeed;
    private static int hintColor;
    private static int hintTimer;
    private static int hintDelay;
    private static int particleSpeed;
    /**
     * Popup x position in 1/64 pixels; popupY is in whole pixels.
     */
    private static int slidePos;
    private static int popupX;
    private static int popupY;
    private static int popupColor;
    /**
     * Popup placement captured when a swap commits and copied into the popup fields only when the
     * chain's score is shown.
     */
    private static int floatTargetX;
    private static int floatTargetY;
    private static int floatColor;
    private static int floatDir;
    private static int popupDir;
    private static int counterX;
    private static int counterY;

    // Intro counter and result panel layout and state
    private static int introTicks;
    /**
     * Glyph scale for the win banner; each glyph cell spans 5*scale+2 pixels.
     */
    private static int winLetterScale;
    private static int winLetterSpan;
    private static int lossLetterScale;
    private static int lossLetterSpan;
    /**
     * Height of the banner row: the larger of the win and loss spans, so both panels share one
     * body height.
     */
    private static int panelSpan;
    private static int rowStartX;
    private static int panelY;
    private static int ratingScale;
    private static int ratingX;
    private static int ratingY;
    private static int listStartX;
    /**
     * Inner width of the panel; the bar animations work with half of it.
     */
    private static int panelMaxWidth;
    private static int panelBodyHeight;
    private static int panelTop;
    /**
     * Glyph counts of banner texts 14 and 22.
     */
    private static int winLetters;
    private static int lossLetters;
    /**
     * Last index of unlockList holding a nonzero level, or -1 when there is none.
     */
    private static int lastEntry;
    /**
     * Rating 0..4 for the finished level; 0 when it does not beat the stored rating.
     */
    private static int bonusRating;
    /**
     * Result panel state: 0 closed, 1..10 the opening, content and closing steps handled by
     * updatePanelState.
     */
    private static int panelState;
    /**
     * Panel counters: a frame delay, the slot whose colour is redrawn, a size or blink counter,
     * and the banner letter being grown.
     */
    private static int panelTimer;
    private static int panelIndex;
    private static int panelTick;
    private static int panelRow;

    // Images
    private static Image boardImage;
    private static Image tileSheet;
    private static Graphics boardGraphics;
    /**
     * Decoded by buildTileSheet with Image.createImage and copied as a 100 by 8 strip below the
     * tiles.
     */
    private static final byte[] pngData = {
        -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82,
        0, 0, 0, 100, 0, 0, 0, 8, 1, 3, 0, 0, 0, 53, 26, -56,
        54, 0, 0, 0, 6, 80, 76, 84, 69, 0, 0, 0, -1, -1, -1, -91,
        -39, -97, -35, 0, 0, 0, 75, 73, 68, 65, 84, 120, 94, 109, -54, -53,
        9, -128, 48, 16, 0, -47, 33, -15, 40, -84, 37, 88, 66, 10, 16, 55,
        7, -21, 18, -45, -103, 37, 5, -10, -70, -2, 79, -126, -50, 113, 120, -112,
        42, -116, -103, -89, -64, -69, -96, -83, -104, 35, 118, -72, -54, -118, 14, 53,
        46, 64, -12, -113, 108, -18, -69, -51, 101, 74, 40, 5, -6, 14, -10, -4,
        39, 79, 22, 63, 17, -120, 23, -13, -11, 74, 0, 0, 0, 0, 73, 69,
        78, 68, -82, 66, 96, -126
    };

    /**
     * Type of the tile held in hand, shown in the header swatch and the cursor frame.
     */
    private static byte selectedTile;
    private static byte cursorRow;
    private static byte cursorCol;
    /**
     * Cursor state: 0 hidden, 1 resting on its target, 2 gliding, 3 swapping, 4 dimmed while
     * matches resolve, 5 set on a win, 6 shaking after a loss.
     */
    private static byte state;
    /**
     * Step counter: the running light's position in state 1, or the swap square's half size in
     * state 3.
     */
    private static byte moveIndex;
    private static int phaseTicks;

    /**
     * Tile type per cell, taken from the low nibble of the level byte.
     */
    private static byte[][] tileTypes = new byte[7][7];
    /**
     * Cell state: 0 empty, 1 resting tile, 2 matched, 3 falling, 4 landed on the last call.
     */
    private static byte[][] tileStates = new byte[7][7];
    /**
     * Tile screen y in 1/64 pixels; only meaningful while the tile falls.
     */
    private static int[][] tileYs = new int[7][7];
    /**
     * hasRightWall[row][col] is the wall between col and col+1 (col 0..5); hasDownWall[row][col]
     * the wall between row and row+1 (row 0..5).
     */
    private static boolean[][] hasRightWall = new boolean[7][7];
    private static boolean[][] hasDownWall = new boolean[7][7];
    /**
     * Number of tiles still in states 3 or 4.
     */
    private static byte fallingCount;
    /**
     * Tiles left on the board; zero means the level is won.
     */
    private static byte remainingTiles;

    /**
     * 0 idle, 1 waiting to sparkle, 2 sparkle square growing, 3 win wave.
     */
    private static byte hintState;
    private static byte hintCol;
    private static byte hintRow;

    // Particle effect state
    private static byte particleLife;
    /**
     * Live particles, at most 49, the size of the arrays below.
     */
    private static byte particleCount;
    private static byte[] particleTile = new byte[49];
    private static int[] particleX = new int[49];
    private static int[] particleY = new int[49];
    private static int[] particleVX = new int[49];
    private static int[] particleVY = new int[49];
    /**
     * Up to five level indices from level bytes 51..55; 0 marks an empty entry.
     */
    private static byte[] unlockList = new byte[5];
    /**
     * Set by the request methods and acted on by update once the panel has closed.
     */
    private static boolean requestedRetry;
    private static boolean requestedLevelSelect;
    private static boolean requestedMainMenu;
    /**
     * Pause key pressed outside phase 1, kept until phase 1 can open the pause.
     */
    private static boolean pausedFlag;
    /**
     * Popup state: 1 hidden, 2 sliding in, 3 blinking, 4 sliding out.
     */
    private static byte animState;

    // Score popup animation
    private static byte pendingScore;
    /**
     * Score digits stored as digit times 10, the x offset of that digit in the sheet's digit
     * strip.
     */
    private static byte scoreTens;
    private static byte scoreOnes;
    /**
     * Popup blink delay and remaining blink count.
     */
    private static byte animTimer;
    private static byte animCount;

    // Score popup size
    private static byte popupWidth;
    private static byte popupHeight;

    /**
     * Swaps made in this attempt; 99 ends it as a loss.
     */
    private static byte moveCount;
    private static byte level;
    /**
     * Move count rateMoves compares against, from level byte 50.
     */
    private static byte bonusMoves;
    /**
     * Stored best move count for the level; 0 when none is stored.
     */
    private static byte bestMoves;
    /**
     * Screen phase run by update: 0 intro, 1 play, 2 resolve, 3 match flash, 4 particles and
     * falls, 5 loss lead-out, 6 loss panel, 7 win lead-out, 8 win panel, 9 paused.
     */
    private static byte phase;
    /**
     * Sub-step within the intro or the match flash.
     */
    private static byte subPhase;
    /**
     * Tiles matched in the latest advanceTurn.
     */
    private static byte matchCount;
    /**
     * True when some unlockList entry is still locked when the level is won.
     */
    private static boolean hasNewUnlocks;
    /**
     * Which banner and colours the result panel uses.
     */
    private static boolean winPanel;
    private static boolean lossPanel;

    // Game host reference
    private static GameHost host;

    /**
     * Repeats layout with the stored host and screen size; like layout it drops both cached
     * images.
     */
    public static final void relayout() {
        layout(host, width, height);
    }

    /**
     * Derives all grid and panel geometry from the screen size and releases the tile sheet and
     * board image, which only startLevel rebuilds. Example for a 176 by 208 screen: innerHeight
     * 175, cellWidth (176-24)/7 = 21, cellHeight (175-22)/7 = 21, pitch 24, gridWidth 165, originX
     * and originY both 5, particleSpeed 8*384/25 = 122.
     */
    public static final void layout(GameHost host, int width, int height) {
        BoardScreen.host = host;
        BoardScreen.width = width;
        BoardScreen.height = height;
        innerWidth = width;
        // The board area runs from y=15 to height-18 on screen.
        innerHeight = height - 15 - 18;
        // Seven cells must fit beside margins and the six 3-pixel gaps; the result is then capped
        // at 40 pixels.
        cellWidth = (innerWidth - 18 - 4 - 2) / 7;
        cellHeight = (innerHeight - 18 - 4) / 7;
        if (cellWidth > 40) cellWidth = 40;
        if (cellHeight > 40) cellHeight = 40;
        // Cells are made no taller than wide and at most 3 pixels wider than tall; e.g. 30 by 24
        // becomes 27 by 24.
        cellHeight = cellWidth < cellHeight ? cellWidth : cellHeight;
        if (cellWidth > cellHeight + 3) cellWidth = cellHeight + 3;
        tileSpanX = cellWidth + 3 + 1;
        tileSpanY = cellHeight + 3 + 1;
        pitchX = cellWidth + 3;
        pitchY = cellHeight + 3;
        gridWidth = 7 * pitchX - 3;
        gridHeight = 7 * pitchY - 3;
        // Lines reach 3 pixels past the grid on each side only if the board area is wider than
        // that.
        clipWidth = innerWidth > gridWidth + 6 ? gridWidth + 6 : gridWidth;
        clipHeight = innerHeight > gridHeight + 6 ? gridHeight + 6 : gridHeight;
        // Centres the grid inside boardImage.
        originX = (innerWidth - gridWidth) / 2;
        originY = (innerHeight - gridHeight) / 2;
        // Scales with screen size, in 1/64 pixels per call; 122 is just under 2 pixels per call.
        particleSpeed = 8 * (BoardScreen.width + BoardScreen.height) / 25;
        popupWidth = 38;
        popupHeight = 20;
        GameEngine.setFont(1);
        counterX = 9 + GameEngine.getTextWidth(12, 2) + 26 + GameEngine.getFontScale() + 1;
        counterY = BoardScreen.height - 18 + 3;
        winLetters = GameEngine.getLineLength(14);
        System.out.println(winLetters);
        lossLetters = GameEngine.getLineLength(22);
        int maxScale = (3 * GameEngine.getFontOffset(3) + 3) / 5;
        // Largest glyph scale at which winLetters glyphs, each 5 units wide plus 4 pixels of
        // spacing, fit in the screen width less the margins.
        winLetterScale = (BoardScreen.width - 2 - 12 - 4 * winLetters + 2) / (5 * winLetters);
        if (winLetterScale > maxScale) winLetterScale = maxScale;
        winLetterSpan = 5 * winLetterScale + 2;
        // Same fit for the loss banner, text 22.
        lossLetterScale = (BoardScreen.width - 2 - 12 - 4 * lossLetters + 2) / (5 * lossLetters);
        if (lossLetterScale > maxScale) lossLetterScale = maxScale;
        lossLetterSpan = 5 * lossLetterScale + 2;
        GameEngine.setFont(0);
        // Both panels reserve the larger span, so the body height does not depend on the outcome.
        panelSpan = winLetterSpan > lossLetterSpan ? winLetterSpan : lossLetterSpan;
        // Body height adds line heights measured in two fonts, so the font switches around it must
        // stay in this order.
        panelBodyHeight = panelSpan + 1 + GameEngine.getFontOffset(3) + 18;
        GameEngine.setFont(1);
        panelBodyHeight += 3 * GameEngine.getFontOffset(3) + 2;
        // The shift binds after the subtraction, so this centres the body: (height -
        // panelBodyHeight) / 2.
        panelTop = BoardScreen.height - panelBodyHeight >> 1;
        panelMaxWidth = BoardScreen.width - 6 - 2;
        tileSheet = null;
        boardImage = null;
    }

    /**
     * Loads the 64 level bytes from resource "/<index>.l". Bytes 0..48 are cells row by row (low
     * bits the colour, bit 8 empty, bit 0x10 wall to the right, bit 0x20 wall below), 49 the held
     * tile, 50 the move target, 51..55 levels to unlock and 56 the tile set id.
     */
    private static final void loadLevelResource(byte[] dest, int levelIndex) {
        GameEngine.loadResource(dest, 0, "/" + levelIndex + ".l");
    }

    public static final byte getLevel() {
        return level;
    }

    /**
     * Draws a 36 by 40 level thumbnail clipped to clipStart..clipEnd: a white box, then for levels
     * already reached a border (blue if unlocked, red if not), and for unlocked ones a 7 by 7 map
     * with 4-pixel cells on a 5-pixel pitch, black walls and a top tab in the held tile's colour.
     */
    public static final void drawLevelThumb(byte lvl, int x, int y, int clipStart, int clipEnd) {
        if (clipStart > clipEnd) return;
        GameEngine.setClip(clipStart, clipEnd);
        GameEngine.fillClipped(x, y, 36, 40, 0xFFFFFF);
        // Out-of-range levels and those past the last unlocked one keep just the white box.
        if (lvl < 0 || lvl >= 49 || lvl > GameEngine.getLastUnlocked()) return;
        byte[] data = new byte[64];
        boolean unlocked = GameEngine.isLevelUnlocked(lvl);
        int borderColor = unlocked ? 0x4169FF : 0xFF0000;
        GameEngine.fillClipped(x, y + 4, 36, 1, borderColor);
        GameEngine.fillClipped(x, y + 39, 36, 1, borderColor);
        GameEngine.fillClipped(x, y + 4, 1, 36, borderColor);
        GameEngine.fillClipped(x + 35, y + 4, 1, 36, borderColor);
        if (unlocked) {
            for (int k = 0; k < 6; k++) {
                GameEngine.fillClipped(x + 1, y + 9 + 5 * k, 34, 1, 0xE0E0E0);
                GameEngine.fillClipped(x + 5 + 5 * k, y + 5, 1, 34, 0xE0E0E0);
            }
            loadLevelResource(data, lvl);
            int idx = 0;
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 7; col++) {
                    byte cell;
                    // Empty cells (bit 8) are skipped so the light grid shows through.
                    if (((cell = data[idx++]) & 8) == 0) {
                        GameEngine.fillClipped(x + 1 + 5 * col, y + 5 + 5 * row, 4, 4, palette[cell & 7]);
                    }
                }
            }
            int idx2 = 0;
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 7; col++) {
                    byte cell = data[idx2++];
                    // A right wall is a 1 by 6 black bar on the line between columns; the last
                    // column has none.
                    if (col < 6 && (cell & 0x10) != 0) {
                        GameEngine.fillClipped(x + 5 + 5 * col, y + 4 + 5 * row, 1, 6, 0);
                    }
                    // A wall below is a 6 by 1 black bar on the line between rows.
                    if (row < 6 && (cell & 0x20) != 0) {
                        GameEngine.fillClipped(x + 5 * col, y + 9 + 5 * row, 6, 1, 0);
                    }
                }
            }
        }
        // The two white fills leave only a thin grey outline for the tab, filled with the held
        // colour for unlocked levels.
        GameEngine.fillClipped(x + 22, y, 14, 3, 0xE0E0E0);
        GameEngine.fillClipped(x + 24, y, 10, 3, 0xFFFFFF);
        GameEngine.fillClipped(x + 23, y + 1, 12, 1, 0xFFFFFF);
        if (unlocked) {
            // data still holds the level bytes here; index 49 is the held tile.
            GameEngine.fillClipped(x + 25, y, 8, 3, palette[data[49]]);
        }
    }

    /**
     * Builds tileSheet: seven cell-sized images side by side (five tile colours, then two
     * background cells used as a checkerboard) and, at y = cellHeight, a 100 by 8 strip from
     * pngData that drawPopup reads in 10-pixel columns. Each cell is decoded from a PNG assembled
     * in buf from GameEngine.pngSignature, header, palette and data chunks loaded from resources,
     * and GameEngine.pngEndChunk. A missing resource or a failed decode returns early and leaves
     * the sheet partly drawn.
     */
    private static final void buildTileSheet(byte setId) {
        tileSheet = null;
        System.gc();
        // At least 100 pixels wide so the digit strip fits.
        int sheetWidth = 7 * cellWidth;
        if (sheetWidth < 100) sheetWidth = 100;
        tileSheet = Image.createImage(sheetWidth, cellHeight + 8);
        GameEngine.setGraphics(tileSheet.getGraphics());
        // buf must hold the largest assembled image; loadResource returns the bytes read, or -1 on
        // failure.
        byte[] buf = new byte[2200];
        int signatureLength = GameEngine.pngSignature.length;
        for (int k = 0; k < signatureLength; k++) {
            buf[k] = GameEngine.pngSignature[k];
        }
        int hdrLen;
        if ((hdrLen = GameEngine.loadResource(buf, signatureLength, "/t.H")) == -1) return;
        // The palette chunk is replaced in place for each following tile colour
        int paletteOffset = signatureLength + hdrLen;
        int t0Len;
        if ((t0Len = GameEngine.loadResource(buf, paletteOffset, "/t0.P")) == -1) return;
        int offset = paletteOffset + t0Len;
        int tdLen;
        if ((tdLen = GameEngine.loadResource(buf, offset, "/t" + setId + ".D")) == -1) return;
        offset += tdLen;
        for (int j = 0; j < GameEngine.pngEndChunk.length; j++) {
            buf[offset + j] = GameEngine.pngEndChunk[j];
        }
        offset += GameEngine.pngEndChunk.length;
        // Each cell is built from the four corner quarters of a fixed source image, so any cell
        // size keeps the source's edges. On odd sizes the left and bottom quarters get the extra
        // pixel; e.g. cellWidth 21 gives leftHalf 11 and rightHalf 10.
        int rightHalf = cellWidth >> 1;
        int leftHalf = rightHalf;
        if ((cellWidth & 1) != 0) ++leftHalf;
        int topHalf = cellHeight >> 1;
        int bottomHalf = topHalf;
        if ((cellHeight & 1) != 0) ++bottomHalf;
        int blockDataOffset = 0;
        for (int tile = 0; tile < 7; tile++) {
            Image src;
            try {
                // Decodes buf as it stands now; the code below rewrites buf for the next cell only
                // after this one is drawn.
                src = Image.createImage(buf, 0, offset);
            } catch (Exception ex) {
                return;
            }
            if (src == null) return;
            // Assemble the tile from the four corners of the decoded image
            GameEngine.drawImagePart(src, tile * cellWidth, topHalf, leftHalf, bottomHalf,
                0, src.getHeight() - bottomHalf);
            GameEngine.drawImagePart(src, tile * cellWidth + leftHalf, 0, rightHalf, topHalf,
                src.getWidth() - rightHalf, 0);
            GameEngine.drawImagePart(src, tile * cellWidth, 0, leftHalf, topHalf, 0, 0);
            GameEngine.drawImagePart(src, tile * cellWidth + leftHalf, topHalf, rightHalf, bottomHalf,
                src.getWidth() - rightHalf, src.getHeight() - bottomHalf);
            // The five colour tiles also get a (cellWidth-4) by (cellHeight-4) piece from the
            // source's centre, inset 2 pixels.
            if (tile < 5) {
                GameEngine.drawImagePart(src, tile * cellWidth + 2, 2, cellWidth - 4, cellHeight - 4,
                    src.getWidth() - cellWidth + 4 >> 1, src.getHeight() - cellHeight + 4 >> 1);
            }
            // Tiles 1..4 swap only the palette chunk and reuse header and data; offset is left as
            // it is, so each /tN.P must be as long as /t0.P to keep the data chunk after it
            // intact.
            if (tile < 4) {
                if (GameEngine.loadResource(buf, paletteOffset, "/t" + (tile + 1) + ".P") == -1) return;
            } else if (tile == 4) {
                int bhLen;
                if ((bhLen = GameEngine.loadResource(buf, signatureLength, "/b.H")) == -1) return;
                int b0pLen;
                if ((b0pLen = GameEngine.loadResource(buf, signatureLength + bhLen, "/b0.P")) == -1) return;
                blockDataOffset = signatureLength + bhLen + b0pLen;
                int bdLen;
                if ((bdLen = GameEngine.loadResource(buf, blockDataOffset, "/b0.D")) == -1) return;
                offset = blockDataOffset + bdLen;
                for (int j = 0; j < GameEngine.pngEndChunk.length; j++) {
                    buf[offset + j] = GameEngine.pngEndChunk[j];
                }
                offset += GameEngine.pngEndChunk.length;
            } else if (tile == 5) {
                int b1Len;
                if ((b1Len = GameEngine.loadResource(buf, blockDataOffset, "/b1.D")) == -1) return;
                offset = blockDataOffset + b1Len;
                for (int j = 0; j < GameEngine.pngEndChunk.length; j++) {
                    buf[offset + j] = GameEngine.pngEndChunk[j];
                }
                offset += GameEngine.pngEndChunk.length;
            }
            Image digits;
            try {
                digits = Image.createImage(pngData, 0, pngData.length);
            } catch (Exception ex) {
                return;
            }
            if (digits == null) return;
            // Copies the strip to y = cellHeight, under the cells.
            GameEngine.drawImagePart(digits, 0, cellHeight, 100, 8, 0, 0);
            System.gc();
        }
    }

    /**
     * Renders the static background into boardImage (innerWidth by innerHeight, shown on screen at
     * y=15): checkerboard cells from sheet columns 5 and 6, light lines in the 3-pixel gaps, black
     * 3-pixel walls, then each tile in state 1. Other cells stay background so tiles can be
     * animated over them.
     */
    private static final void buildBoard() {
        boardImage = null;
        System.gc();
        boardImage = Image.createImage(innerWidth, innerHeight);
        boardGraphics = boardImage.getGraphics();
        GameEngine.setGraphics(boardGraphics);
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                // (row+col)&1 alternates sheet columns 5 and 6 in a checkerboard.
                GameEngine.drawImagePart(tileSheet, originX + col * pitchX, originY + row * pitchY,
                    cellWidth, cellHeight, (5 + ((row + col) & 1)) * cellWidth, 0);
            }
        }
        // Lines sit in the middle of each 3-pixel gap, one pixel past the cell edge, and are
        // centred on the grid over clipWidth.
        for (int row = 0; row < 6; row++) {
            GameEngine.fillRect(
                originX + (gridWidth - clipWidth) / 2,
                originY + row * pitchY + cellHeight + 1,
                clipWidth, 1, 0xE0E0E0);
        }
        for (int col = 0; col < 6; col++) {
            GameEngine.fillRect(
                originX + col * pitchX + cellWidth + 1,
                originY + (gridHeight - clipHeight) / 2,
                1, clipHeight, 0xE0E0E0);
        }
        // Vertical walls fill the gap right of a cell. Row 0 starts at the cell top, rows 1..5
        // also reach 3 pixels into the gaps above and below, and row 6 stops at the cell bottom,
        // so stacked walls join without leaving the grid.
        int wallY = originY;
        int wallTop = 0;
        int wallHeight = cellHeight + 1 + 1 + 1;
        for (int row = 0; row < 7; row++) {
            int wallX = originX + cellWidth + 1 - 1;
            for (int col = 0; col < 6; col++) {
                if (hasRightWall[row][col]) {
                    GameEngine.fillRect(wallX, wallY - wallTop, 3, wallHeight, 0x101010);
                }
                wallX += cellWidth + 3;
            }
            wallY += cellHeight + 3;
            // Inner rows also cover the gaps above and below the cell
            if (row == 0) {
                wallTop = 3;
                wallHeight = cellHeight + 3 + 3;
            } else if (row == 5) {
                wallHeight = cellHeight + 1 + 1 + 1;
            }
        }
        // Horizontal walls do the same along columns: the first column starts at the grid's left
        // edge and the last stops at its right edge.
        wallY = originY + cellHeight + 1 - 1;
        for (int row = 0; row < 6; row++) {
            int wallX = originX;
            int wallLeft = 0;
            int wallWidth = cellWidth + 1 + 1 + 1;
            for (int col = 0; col < 7; col++) {
                if (hasDownWall[row][col]) {
                    GameEngine.fillRect(wallX - wallLeft, wallY, wallWidth, 3, 0x101010);
                }
                wallX += cellWidth + 3;
                // Inner columns also cover the gaps left and right of the cell
                if (col == 0) {
                    wallLeft = 3;
                    wallWidth = cellWidth + 3 + 3;
                } else if (col == 5) {
                    wallWidth = cellWidth + 1 + 1 + 1;
                }
            }
            wallY += cellHeight + 3;
        }
        // Only resting tiles (state 1) are baked into the background.
        int tileY = originY;
        for (int row = 0; row < 7; row++) {
            int tileX = originX;
            for (int col = 0; col < 7; col++) {
                if (tileStates[row][col] == 1) {
                    GameEngine.drawImagePart(tileSheet, tileX, tileY, cellWidth, cellHeight,
                        cellWidth * tileTypes[row][col], 0);
                }
                tileX += pitchX;
            }
            tileY += pitchY;
        }
    }

    /**
     * Fills the header swatch with a palette colour, w pixels wide; 48 fills it, while a swap
     * draws narrower bars.
     */
    private static final void drawLegendSwatch(int colorIndex, int w) {
        GameEngine.fillRect(width - 9 - 56 + 4, 3, w, 8, palette[colorIndex]);
    }

    /**
     * Redraws the move count in the footer after blanking the old digits with white, and repaints
     * a piece of the rule line at height-18 there.
     */
    private static final void drawMoveCounter() {
        int pad = 2 * GameEngine.getFontScale() + 1;
        GameEngine.setTextColor(0x4169FF);
        GameEngine.setFont(1);
        GameEngine.fillRect(width - 45 - GameEngine.getFontScale() - 1, counterY, pad,
            GameEngine.getFontOffset(3), 0xFFFFFF);
        GameEngine.drawNumber(moveCount, 2, true, width - 45, counterY, 2, 1);
        GameEngine.fillRect(width - 45 - GameEngine.getFontScale() - 1, height - 18, pad, 1, 0x4169FF);
    }

    /**
     * Draws a blue triangle, 10 pixels wide at the top narrowing to 2 over 5 rows, in the bottom
     * right corner; clearCountdown paints the same box white.
     */
    private static final void drawCountdown() {
        int x = width - 9 - 10;
        int y = height - 2 - 5;
        for (int step = 0; step < 5; step++) {
            GameEngine.fillRect(x + step, y + step, 10 - 2 * step, 1, 0x4169FF);
        }
    }

    private static final void clearCountdown() {
        GameEngine.fillRect(width - 9 - 10, height - 2 - 5, 10, 5, 0xFFFFFF);
    }

    /**
     * Redraws the stored best move count in the footer after blanking its area.
     */
    private static final void drawBestMoves() {
        byte h = GameEngine.getFontOffset(3);
        GameEngine.setTextColor(0x4169FF);
        GameEngine.setFont(1);
        GameEngine.fillRect(width - 45, height - 1 - h, 2 * GameEngine.getFontScale() + 1, h, 0xFFFFFF);
        GameEngine.drawNumber(bestMoves, 2, true, width - 45, height - 1, 3, 1);
    }

    /**
     * Draws the header and footer labels; the level number is shown one-based.
     */
    private static final void drawHeader() {
        GameEngine.setTextColor(0x4169FF);
        GameEngine.setFont(1);
        GameEngine.drawText(10, 9, 13, 3, 1);
        int levelX = 9 + GameEngine.getTextWidth(10, 1) + 26 + GameEngine.getFontScale() + 1;
        GameEngine.drawNumber(level + 1, 2, true, levelX, 13, 3, 1);
        GameEngine.drawText(12, 9, height - 18 + 3, 2, 1);
        drawMoveCounter();
        GameEngine.setTextColor(0xDE6BDE);
        GameEngine.drawText(13, 9, height - 1, 3, 1);
        drawBestMoves();
    }

    /**
     * The white fills leave blue only at the two ends, like brackets, around the area
     * drawLegendSwatch fills.
     */
    private static final void drawSwatchFrame() {
        int panelX = width - 9 - 56;
        GameEngine.fillRect(panelX, 1, 56, 12, 0x4169FF);
        GameEngine.fillRect(panelX + 1, 2, 54, 10, 0xFFFFFF);
        GameEngine.fillRect(panelX + 3, 1, 50, 12, 0xFFFFFF);
    }

    /**
     * Intro in four sub-phases, one step per call: clear the screen, grow the header and footer
     * rules, slide the board in, then draw the swatch and countdown and switch to phase 1.
     */
    private static final void updateIntro() {
        switch (subPhase) {
            case 0:
                GameEngine.fillRect(0, 0, width, height, 0xFFFFFF);
                introTicks = 0;
                ++subPhase;
                break;
            case 1:
                int lineW;
                // Rules grow 2 pixels per call for innerWidth/3 calls, then jump to full width;
                // with width 176 they reach 114, then 166.
                if (introTicks < innerWidth / 3) {
                    lineW = 2 * introTicks;
                    ++introTicks;
                } else {
                    drawHeader();
                    lineW = width - 10;
                    introTicks = 0;
                    ++subPhase;
                }
                GameEngine.fillRect(5, 14, lineW, 1, 0x4169FF);
                GameEngine.fillRect(5, height - 18, lineW, 1, 0x4169FF);
                break;
            case 2:
                // Even rows slide in from the left and odd rows from the right as pitchY-tall
                // strips of boardImage; introTicks gains 2 per call, so the offset shrinks by 4
                // pixels per call until the full image is drawn.
                if (introTicks < innerWidth / 2) {
                    int drawY = 15 + originY;
                    for (int row = 0; row < 7; row++) {
                        int shift = (row & 1) == 0
                            ? -innerWidth + (introTicks << 1)
                            : innerWidth - (introTicks << 1);
                        GameEngine.drawImagePart(boardImage, shift, drawY, innerWidth, pitchY, 0, drawY - 15);
                        drawY += pitchY;
                    }
                    introTicks += 2;
                } else {
                    GameEngine.drawImagePart(boardImage, 0, 15, innerWidth, innerHeight, 0, 0);
                    introTicks = 0;
                    ++subPhase;
                }
                break;
            case 3:
                drawSwatchFrame();
                drawLegendSwatch(selectedTile, 48);
                drawCountdown();
                introTicks = 0;
                subPhase = 0;
                phase = 1;
                GameEngine.playTrack(4);
                break;
        }
    }

    /**
     * Repaints the whole screen from the current state.
     */
    private static final void drawStaticFrame() {
        GameEngine.fillRect(0, 0, width, height, 0xFFFFFF);
        drawHeader();
        drawSwatchFrame();
        drawLegendSwatch(selectedTile, 48);
        drawCountdown();
        GameEngine.fillRect(5, 14, width - 10, 1, 0x4169FF);
        GameEngine.fillRect(5, height - 18, width - 10, 1, 0x4169FF);
        blitBoard(0, 15, innerWidth, innerHeight);
    }

    /**
     * The frame sits 2 pixels up and left of the chosen cell, in screen coordinates times 64.
     */
    private static final void computeCursorTarget() {
        targetX = (originX + pitchX * cursorCol - 1 - 1) << 6;
        targetY = (15 + originY + pitchY * cursorRow - 1 - 1) << 6;
    }

    /**
     * Loads level lvl, resets every per-level field and rebuilds the tile sheet and board image;
     * the intro then runs in phase 0. update also calls it to retry from the loss panel.
     */
    public static final void startLevel(byte lvl) {
        level = lvl;
        byte[] data = new byte[64];
        loadLevelResource(data, level);
        remainingTiles = 0;
        // Each present tile's y starts at its row's resting screen position in 1/64 pixels.
        int drawPy = (15 + originY) << 6;
        int offset = 0;
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                byte cell = data[offset++];
                // Present tiles have bit 8 clear, so this nibble equals the palette index used
                // elsewhere.
                tileTypes[row][col] = (byte) (cell & 0xF);
                if ((cell & 8) != 0) {
                    tileStates[row][col] = 0;
                } else {
                    tileStates[row][col] = 1;
                    tileYs[row][col] = drawPy;
                    remainingTiles++;
                }
                // Wall arrays only cover boundaries inside the grid; wall bits on the last column
                // or row are ignored.
                if (col < 6) hasRightWall[row][col] = (cell & 0x10) != 0;
                if (row < 6) hasDownWall[row][col] = (cell & 0x20) != 0;
            }
            drawPy += pitchY << 6;
        }
        selectedTile = data[49];
        byte sheetId = data[56];
        bonusMoves = data[50];
        bestMoves = GameEngine.getLevelScore(lvl);
        for (int s = 0; s < 5; s++) {
            unlockList[s] = data[51 + s];
        }
        System.gc();
        pendingScore = 0;
        animState = 1;
        cursorRow = 3;
        cursorCol = 3;
        moveIndex = 0;
        phaseTicks = 2;
        computeCursorTarget();
        // Starts at the board area's top-left (960 is 15 pixels times 64) and glides to the centre
        // cell in state 2.
        posX = 0;
        posY = 960;
        state = 2;
        introTicks = 0;
        subPhase = 0;
        phase = 0;
        panelState = 0;
        moveCount = 0;
        particleCount = 0;
        requestedRetry = false;
        requestedLevelSelect = false;
        requestedMainMenu = false;
        pausedFlag = false;
        hintState = 0;
        // hintState was reset just above, so the sparkle wait always starts here.
        startHint();
        // The sheet comes first because buildBoard draws from it.
        buildTileSheet(sheetId);
        buildBoard();
        GameEngine.resetGraphics();
        MenuScreen.setPaused(true);
        GameEngine.incrementLevelCount(level);
    }

    /**
     * Copies boardImage to the same place on screen, clipped to the board area (x 0..innerWidth, y
     * 15..height-18); image rows sit 15 above screen rows. A rectangle clipped to nothing draws
     * nothing.
     */
    private static final void blitBoard(int x, int y, int w, int h) {
        if (x < 0) { w += x; x = 0; }
        if (x + w > innerWidth) { w = innerWidth - x; }
        int topBound = 15;
        if (y < topBound) { h += y - topBound; y = topBound; }
        if (y + h > height - 18) { h = height - 18 - y; }
        if (w <= 0 || h <= 0) return;
        GameEngine.drawImagePart(boardImage, x, y, w, h, x, y - topBound);
    }

    /**
     * Same clipping as blitBoard, so effects never paint over the header or footer.
     */
    private static final void fillBoardRect(int x, int y, int w, int h, int color) {
        if (x < 0) { w += x; x = 0; }
        if (x + w > innerWidth) { w = innerWidth - x; }
        if (y < 15) { h += y - 15; y = 15; }
        if (y + h > height - 18) { h = height - 18 - y; }
        if (w <= 0 || h <= 0) return;
        GameEngine.fillRect(x, y, w, h, color);
    }

    /**
     * Track 1 is started when a match is found; cursor sounds are not started while it is playing.
     */
    private static final boolean isMatchSoundPlaying() {
        return GameEngine.isPlaying(1);
    }

    /**
     * Only in states 2, 5 and 6 is the old frame erased; in the others it is redrawn over itself.
     */
    private static final void eraseCursor() {
        if (state == 2 || state == 5 || state == 6) {
            blitBoard(posX >> 6, posY >> 6, tileSpanX, tileSpanY);
        }
    }

    /**
     * Applies one pressed key as a move. Keys 6 and 4 go right and left, 2 and 8 up and down, and
     * 1, 3, 7 and 9 diagonally. Each axis is clamped to 0..6 on its own, so a diagonal at an edge
     * still moves along the free axis. Only the first matching key counts.
     */
    private static final boolean moveCursor() {
        int dx = 0, dy = 0;
        boolean moved = false;
        if (GameEngine.isKeyPressed(6)) {
            dx++;
        } else if (GameEngine.isKeyPressed(3)) {
            dx++;
            dy--;
        } else if (GameEngine.isKeyPressed(2)) {
            dy--;
        } else if (GameEngine.isKeyPressed(1)) {
            dx--;
            dy--;
        } else if (GameEngine.isKeyPressed(4)) {
            dx--;
        } else if (GameEngine.isKeyPressed(7)) {
            dx--;
            dy++;
        } else if (GameEngine.isKeyPressed(8)) {
            dy++;
        } else if (GameEngine.isKeyPressed(9)) {
            dx++;
            dy++;
        }
        if (dx == 1) {
            if (cursorCol < 6) {
                cursorCol = (byte) (cursorCol + 1);
                moved = true;
            }
        } else if (dx == -1) {
            if (cursorCol > 0) {
                cursorCol = (byte) (cursorCol - 1);
                moved = true;
            }
        }
        if (dy == 1) {
            if (cursorRow < 6) {
                cursorRow = (byte) (cursorRow + 1);
                moved = true;
            }
        } else if (dy == -1) {
            if (cursorRow > 0) {
                cursorRow = (byte) (cursorRow - 1);
                moved = true;
            }
        }
        if (moved && !isMatchSoundPlaying()) {
            GameEngine.playTrack(8);
        }
        return moved;
    }

    /**
     * Advances the cursor state machine one step; drawSelectionOverlay draws each state.
     */
    private static final void updateSelection() {
        boolean flag;
        switch (state) {
            case 2:
                if (moveCursor()) {
                    computeCursorTarget();
                }
                // Eases by 1/8 of the remaining distance per call and snaps once within 32 units,
                // half a pixel, on both axes.
                posX += (targetX - posX) >> 3;
                posY += (targetY - posY) >> 3;
                if (posX < targetX + 32 && posX > targetX - 32
                    && posY < targetY + 32 && posY > targetY - 32) {
                    posX = targetX;
                    posY = targetY;
                    state = 1;
                }
                break;
            case 1:
                flag = false;
                // If the target moved, for example through steering in state 4, glide there first.
                if (posX != targetX || posY != targetY) {
                    state = 2;
                    break;
                }
                // Key 5 swaps only during phase 1 and only onto a present tile of another type;
                // otherwise track 12 plays.
                if (GameEngine.isKeyPressed(5) && phase == 1) {
                    if (tileStates[cursorRow][cursorCol] != 1
                        || tileTypes[cursorRow][cursorCol] == selectedTile) {
                        if (!isMatchSoundPlaying()) {
                            GameEngine.playTrack(12);
                        }
                    } else {
                        moveIndex = 1;
                        state = 3;
                        phaseTicks = 4;
                        flag = true;
                        if (!isMatchSoundPlaying()) {
                            GameEngine.playTrack(10);
                        }
                    }
                }
                // A move in the same call switches to state 2. Without a move the running light
                // advances every third call, except on the call a swap began.
                if (moveCursor()) {
                    computeCursorTarget();
                    state = 2;
                } else {
                    if (flag) break;
                    if (phaseTicks == 0) {
                        phaseTicks = 2;
                        moveIndex++;
                    } else {
                        phaseTicks--;
                    }
                }
                break;
            case 3:
                // The swap square grows one step every fifth call; at cellHeight/2 steps (10 for a
                // 21-pixel cell, about 45 calls) the swap commits.
                if (phaseTicks == 0) {
                    phaseTicks = 4;
                    moveIndex++;
                    if (moveIndex >= cellHeight / 2) {
                        moveIndex = 0;
                        phaseTicks = 2;
                        state = 4;
                        phase = 2;
                        moveCount++;
                        drawMoveCounter();
                        clearHint();
                        // Commit: held and board tiles trade places, boardImage gets the old held
                        // tile so later erases show it, phase 2 makes the next update resolve
                        // matches, and the frame is repainted in the new held colour with its
                        // centre restored from the board.
                        byte previous = selectedTile;
                        selectedTile = tileTypes[cursorRow][cursorCol];
                        tileTypes[cursorRow][cursorCol] = previous;
                        computeFloatTarget();
                        GameEngine.setGraphics(boardGraphics);
                        GameEngine.drawImagePart(tileSheet,
                            originX + cursorCol * pitchX, originY + cursorRow * pitchY,
                            cellWidth, cellHeight, previous * cellWidth, 0);
                        GameEngine.resetGraphics();
                        fillBoardRect(posX >> 6, posY >> 6, tileSpanX, tileSpanY,
                            palette[selectedTile]);
                        blitBoard((posX >> 6) + 3, (posY >> 6) + 3, tileSpanX - 6, tileSpanY - 6);
                        drawLegendSwatch(selectedTile, 48);
                    }
                } else {
                    phaseTicks--;
                }
                break;
            case 4:
                // Steering is allowed while matches resolve, but only the target moves; state 1
                // later sees the mismatch and glides there.
                if (moveCursor()) {
                    computeCursorTarget();
                }
                break;
            case 6:
                // Loss shake: for 200 calls the frame jumps randomly around its target by up to
                // range half-pixels, range growing from cellWidth/2 to cellWidth/2+50; with
                // cellWidth 21 that is about ±5 then ±30 pixels. Then the cursor hides in state 0.
                if (phaseTicks == 0) {
                    state = 0;
                } else {
                    phaseTicks--;
                    int range = (cellWidth >> 1) + ((200 - phaseTicks) >> 2);
                    posX = targetX + (GameEngine.randomRange(-range, range) << 5);
                    posY = targetY + (GameEngine.randomRange(-range, range) << 5);
                }
                break;
        }
    }

    private static final boolean isIdle() {
        return state == 0;
    }

    /**
     * Draws the cursor frame: 5-pixel black bands with a 3-pixel band inside in the held tile's
     * colour, dimmed by masking to 0xC0C0C0 in states 4 and 6, plus the running light in state 1
     * and the growing swap square in state 3. State 0 draws nothing.
     */
    private static final void drawSelectionOverlay() {
        boolean drawFrame;
        boolean drawArrows;
        boolean drawSwap;
        boolean grayedOut;
        drawArrows = drawSwap = grayedOut = false;
        drawFrame = true;
        int px = posX >> 6;
        int py = posY >> 6;
        int color = palette[selectedTile];
        switch (state) {
            case 0:
                drawFrame = false;
                break;
            case 1:
                drawArrows = true;
                break;
            case 3:
                drawSwap = true;
                // The full frame is drawn only on the first swap step; later steps draw only the
                // swap parts over it.
                if (moveIndex != 1) {
                    drawFrame = false;
                }
                break;
            case 4:
                grayedOut = true;
                break;
            case 6:
                grayedOut = true;
                break;
        }
        if (drawFrame) {
            fillBoardRect(px, py, tileSpanX, 5, 0);
            fillBoardRect(px + tileSpanX - 3 - 2, py + 3 + 2, 5, tileSpanY - 6 - 2, 0);
            fillBoardRect(px, py + tileSpanY - 3 - 2, tileSpanX, 5, 0);
            fillBoardRect(px, py + 3 + 2, 5, tileSpanY - 6 - 2, 0);
            if (grayedOut) {
                color &= 0xC0C0C0;
            }
            fillBoardRect(px + 1, py + 1, tileSpanX - 2, 3, color);
            fillBoardRect(px + tileSpanX - 3 - 1, py + 1 + 3, 3, tileSpanY - 6 - 2, color);
            fillBoardRect(px + 1, py + tileSpanY - 3 - 1, tileSpanX - 2, 3, color);
            fillBoardRect(px + 1, py + 1 + 3, 3, tileSpanY - 6 - 1, color);
        }
        if (drawArrows) {
            // Light segment running around the frame
            int sx = px + 1;
            int sy = py + 1;
            int sw = 3;
            int sh = 3;
            // moveIndex & 7 walks the eight dirX/dirY positions clockwise; a brightened segment is
            // drawn there and a darkened one four positions on, on the far side.
            int dir = moveIndex & 7;
            switch (dirX[dir]) {
                case 1: sx += 3; sw = tileSpanX - 6 - 2; break;
                case 2: sx += tileSpanX - 3 - 2; break;
            }
            switch (dirY[dir]) {
                case 1: sy += 3; sh = tileSpanY - 6 - 2; break;
                case 2: sy += tileSpanY - 3 - 2; break;
            }
            fillBoardRect(sx, sy, sw, sh, color | 0xC0C0C0);
            // Dark segment on the opposite side
            int ox = (posX >> 6) + 1;
            int oy = (posY >> 6) + 1;
            int ow = 3;
            int oh = 3;
            dir = (moveIndex + 4) & 7;
            switch (dirX[dir]) {
                case 1: ox += 3; ow = tileSpanX - 6 - 2; break;
                case 2: ox += tileSpanX - 3 - 2; break;
            }
            switch (dirY[dir]) {
                case 1: oy += 3; oh = tileSpanY - 6 - 2; break;
                case 2: oy += tileSpanY - 3 - 2; break;
            }
            fillBoardRect(ox, oy, ow, oh, color & 0xC0C0C0);
        }
        if (drawSwap) {
            // A square grows from the cell centre, 2 pixels per step plus one on odd sizes,
            // showing the held tile outlined in black.
            int sw = 2 * moveIndex + (cellWidth & 1);
            int sh = 2 * moveIndex + (cellHeight & 1);
            int sx = cellWidth / 2 - moveIndex;
            int sy = cellHeight / 2 - moveIndex;
            int ox = originX + cursorCol * pitchX + sx;
            int oy = 15 + originY + cursorRow * pitchY + sy;
            fillBoardRect(ox - 1, oy - 1, sw + 2, sh + 2, 0);
            GameEngine.drawImagePart(tileSheet, ox, oy, sw, sh,
                cellWidth * selectedTile + sx, sy);
            // Across the same span the frame bands and swatch take the board tile's colour, which
            // becomes the held colour when the swap commits.
            int c = palette[tileTypes[cursorRow][cursorCol]];
            fillBoardRect(ox, posY >> 6, sw, 5, c);
            fillBoardRect(ox, (posY >> 6) + tileSpanY - 3 - 2, sw, 5, c);
            fillBoardRect(posX >> 6, oy, 5, sh, c);
            fillBoardRect((posX >> 6) + tileSpanX - 3 - 2, oy, 5, sh, c);
            drawLegendSwatch(tileTypes[cursorRow][cursorCol], 2 * moveIndex);
        }
    }

    /**
     * Rates a finished level 0..4 from moves against the target: fewer gives 4, equal 3, one or
     * two over 2 or 1, more 0. With target 5: 4 moves give 4, 7 give 1, 8 give 0.
     */
    private static final int rateMoves(int moves, int bonus) {
        if (moves < bonus) return 4;
        if (moves > bonus + 2) return 0;
        return 3 + bonus - moves;
    }

    /**
     * True for cells at grid distance 0 or 1; walls are not consulted.
     */
    private static final boolean isAdjacent(int x1, int y1, int x2, int y2) {
        int dist = 0;
        dist += x2 > x1 ? x2 - x1 : x1 - x2;
        dist += y2 > y1 ? y2 - y1 : y1 - y2;
        return dist <= 1;
    }

    /**
     * Judges the board stuck only when few tiles remain: one or two tiles cannot make three, more
     * than three always count as playable, and with exactly three the tiles must be chained and
     * the three types plus the held tile must contain one type three times. advanceTurn calls it
     * only while remainingTiles is above zero.
     */
    private static final boolean hasNoMoves() {
        boolean result;
        if (remainingTiles <= 0 || remainingTiles > 2) {
            if (remainingTiles > 3) {
                result = false;
            } else {
                int[] px = new int[3];
                int[] py = new int[3];
                int n = 0;
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        if (tileStates[row][col] != 0) {
                            px[n] = col;
                            py[n] = row;
                            n++;
                        }
                    }
                }
                int adjCount = 0;
                for (int i = 0; i < 3; i++) {
                    for (int j = i + 1; j < 3; j++) {
                        if (isAdjacent(px[i], py[i], px[j], py[j])) {
                            adjCount++;
                        }
                    }
                }
                // Fewer than two adjacent pairs means no tile touches both others, so no path of
                // three exists.
                if (adjCount < 2) {
                    result = true;
                } else {
                    int[] counts = new int[5];
                    for (int i = 0; i < 5; i++) counts[i] = 0;
                    for (int i = 0; i < 3; i++) {
                        counts[tileTypes[py[i]][px[i]]]++;
                    }
                    // The held tile can replace one board tile, so it counts too; e.g. two red
                    // tiles plus a held red make three.
                    counts[selectedTile]++;
                    boolean match = false;
                    for (int i = 0; i < 5 && !match; i++) {
                        if (counts[i] > 2) match = true;
                    }
                    result = !match;
                }
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Resolves the board after a swap or a fall: win if no tiles remain, else loss if hasNoMoves,
     * else mark matches. Matches lead to phase 3 for the flash, drop and fall, which comes back
     * here through phase 4; when nothing matches the chain's score popup shows and play resumes.
     */
    private static final void advanceTurn() {
        if (remainingTiles <= 0) {
            // --- Level complete ---
            startWinWave();
            showScorePopup();
            phase = 7;
            state = 5;
            clearCountdown();
            // A rating counts only if it beats the stored one; otherwise bonusRating becomes 0 and
            // the panel skips the rating step.
            bonusRating = rateMoves(moveCount, bonusMoves);
            lastEntry = 4;
            if (bonusRating <= GameEngine.getLevelState(level)) {
                bonusRating = 0;
            } else {
                GameEngine.setLevelState(level, (byte) bonusRating);
            }
            // lastEntry ends at the last nonzero index, or -1; hasNewUnlocks is set if any entry
            // up to there is still locked.
            int scanIdx = lastEntry;
            // Skip empty entries at the end of the list
            while (scanIdx >= 0 && unlockList[scanIdx] == 0) {
                scanIdx--;
            }
            lastEntry = scanIdx;
            hasNewUnlocks = false;
            for (; scanIdx >= 0; scanIdx--) {
                if (!GameEngine.isLevelUnlocked(unlockList[scanIdx])) {
                    hasNewUnlocks = true;
                }
            }
            GameEngine.stopAllPlayers();
            GameEngine.selectTrackGroup(3);
            GameEngine.playTrack(2);
            return;
        }
        if (hasNoMoves()) {
            // --- No moves available ---
            showScorePopup();
            clearCountdown();
            phase = 5;
            state = 6;
            phaseTicks = 200;
            GameEngine.stopAllPlayers();
            GameEngine.selectTrackGroup(3);
            GameEngine.playTrack(3);
            return;
        }
        // --- Look for 3-in-a-row matches ---
        boolean found = false;
        boolean[][] matched = new boolean[7][7];
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                matched[row][col] = false;
            }
        }
        // Each resting tile starts a path of two orthogonal steps; a step is skipped if it leaves
        // the grid, lands on a cell not in state 1, or crosses a wall (hasRightWall of the left
        // column, hasDownWall of the upper row). Three equal types mark all three, so straight and
        // bent runs both count and larger groups are marked through their overlapping triples; the
        // third cell must not be the first.
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                if (tileStates[row][col] == 1) {
                    int t1 = tileTypes[row][col];
                    for (int d1 = 0; d1 < 4; d1++) {
                        int c2 = col + dirVectors[d1][0];
                        int r2 = row + dirVectors[d1][1];
                        if (c2 >= 0 && c2 < 7 && r2 >= 0 && r2 < 7 && tileStates[r2][c2] == 1) {
                            if (col != c2 && hasRightWall[row][col < c2 ? col : c2]) continue;
                            if (row != r2 && hasDownWall[row < r2 ? row : r2][col]) continue;
                            int t2 = tileTypes[r2][c2];
                            for (int d2 = 0; d2 < 4; d2++) {
                                int c3 = c2 + dirVectors[d2][0];
                                int r3 = r2 + dirVectors[d2][1];
                                if (c3 >= 0 && c3 < 7 && r3 >= 0 && r3 < 7 && tileStates[r3][c3] == 1) {
                                    if (c2 != c3 && hasRightWall[r2][c2 < c3 ? c2 : c3]) continue;
                                    if (r2 != r3 && hasDownWall[r2 < r3 ? r2 : r3][c2]) continue;
                                    int t3 = tileTypes[r3][c3];
                                    if ((c3 != col || r3 != row) && t1 == t2 && t2 == t3) {
                                        matched[row][col] = true;
                                        matched[r2][c2] = true;
                                        matched[r3][c3] = true;
                                        found = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        matchCount = 0;
        if (found) {
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 7; col++) {
                    if (matched[row][col]) {
                        tileStates[row][col] = 2;
                        matchCount++;
                        remainingTiles--;
                    }
                }
            }
        }
        System.gc();
        if (found) {
            // pendingScore adds up over a chain of falls until a turn without a match shows it.
            pendingScore += matchCount;
            subPhase = 0;
            phase = 3;
            state = 4;
            GameEngine.playTrack(1);
        } else {
            showScorePopup();
            phase = 1;
            state = 1;
            startHint();
        }
    }

    /**
     * Erases what drawMatchEffect drew on the previous call with the introTicks value from then;
     * update runs it before updateDrop changes that value.
     */
    private static final void eraseMatchEffect() {
        switch (subPhase) {
            case 1: {
                int drawY = 15 + originY - introTicks;
                for (int row = 0; row < 7; row++) {
                    int drawX = originX - introTicks;
                    for (int col = 0; col < 7; col++) {
                        if (tileStates[row][col] == 2) {
                            blitBoard(drawX, drawY, cellWidth + 2 * introTicks, 2);
                            blitBoard(drawX + cellWidth + 2 * introTicks - 2, drawY + 2, 2, cellHeight + 2 * introTicks - 4);
                            blitBoard(drawX, drawY + 2, 2, cellHeight + 2 * introTicks - 4);
                            blitBoard(drawX, drawY + cellHeight + 2 * introTicks - 2, cellWidth + 2 * introTicks, 2);
                        }
                        drawX += pitchX;
                    }
                    drawY += pitchY;
                }
                break;
            }
            case 2: {
                // Matched tiles vanish and the tiles above them will be drawn as moving sprites,
                // so both are removed from boardImage here.
                GameEngine.setGraphics(boardGraphics);
                // Clear matched tiles and the tiles above them, up to the next wall
                int tileX = originX;
                for (int col = 0; col < 7; col++) {
                    boolean clearing = false;
                    int tileY = originY + 6 * pitchY;
                    for (int row = 6; row >= 0; row--) {
                        // Scanning upward, a wall below this row starts a new segment, which
                        // clears only from its own matched tile up.
                        if (hasDownWall[row][col]) {
                            clearing = false;
                        }
                        if (tileStates[row][col] == 2) {
                            clearing = true;
                        }
                        if (clearing) {
                            GameEngine.drawImagePart(tileSheet, tileX, tileY,
                                cellWidth, cellHeight, (5 + ((col + row) & 1)) * cellWidth, 0);
                        }
                        tileY -= pitchY;
                    }
                    tileX += pitchX;
                }
                GameEngine.resetGraphics();
                // Then the enlarged flash area of each matched cell is restored on screen.
                int drawY = 15 + originY - introTicks;
                for (int row = 0; row < 7; row++) {
                    int drawX = originX - introTicks;
                    for (int col = 0; col < 7; col++) {
                        if (tileStates[row][col] == 2) {
                            blitBoard(drawX - 6, drawY - 6, cellWidth + 12, cellHeight + 12);
                        }
                        drawX += pitchX;
                    }
                    drawY += pitchY;
                }
                break;
            }
        }
    }

    /**
     * Steps the match effect: sub-phase 1 shrinks an outline from cellHeight pixels outside each
     * matched cell to its edge, one pixel per call; 2 shows two flashes with introTicks 2 then 0;
     * 3 spawns particles, computes the falls and moves to phase 4.
     */
    private static final void updateDrop() {
        switch (subPhase) {
            case 0:
                subPhase++;
                introTicks = cellHeight;
                break;
            case 1:
                introTicks--;
                if (introTicks == 0) {
                    introTicks = 2;
                    ++subPhase;
                }
                break;
            case 2:
                if (introTicks == 0) {
                    ++subPhase;
                } else {
                    introTicks -= 2;
                }
                break;
            case 3: {
                fallingCount = 0;
                particleCount = 0;
                byte nextPhase;
                if (matchCount > 0) {
                    // Up to 4 particles per matched tile, fewer when many match, never more than
                    // 49 in all: 3 tiles give 49/3+1 = 17, capped to 4; 20 tiles give 3.
                    int perTile = 49 / matchCount + 1;
                    if (perTile > 4) perTile = 4;
                    // Particles live 2*cellWidth calls.
                    particleLife = (byte) (2 * cellWidth);
                    int py = 15 + originY;
                    for (int row = 0; row < 7; row++) {
                        int px = originX;
                        for (int col = 0; col < 7; col++) {
                            if (tileStates[row][col] == 2) {
                                for (int p = 0; p < perTile && particleCount < 49; p++) {
                                    particleTile[particleCount] = tileTypes[row][col];
                                    // Particles start within a quarter cell of the cell centre
                                    // with a random velocity up to particleSpeed per axis, then
                                    // are pushed ahead by cellWidth/8 calls of that velocity so
                                    // the burst starts spread out.
                                    particleX[particleCount] = (px + cellWidth / 2 +
                                        GameEngine.randomRange(-cellWidth >> 2, cellWidth >> 2)) << 6;
                                    particleY[particleCount] = (py + cellHeight / 2 +
                                        GameEngine.randomRange(-cellHeight >> 2, cellHeight >> 2)) << 6;
                                    particleVX[particleCount] = GameEngine.randomRange(-particleSpeed, particleSpeed);
                                    particleVY[particleCount] = GameEngine.randomRange(-particleSpeed, particleSpeed);
                                    particleX[particleCount] += particleVX[particleCount] * cellWidth >> 3;
                                    particleY[particleCount] += particleVY[particleCount] * cellHeight >> 3;
                                    particleCount++;
                                }
                            }
                            px += pitchX;
                        }
                        py += pitchY;
                    }
                    // Let the remaining tiles fall within each wall-bounded column segment
                    for (int col = 0; col < 7; col++) {
                        int row = 0;
                        // A segment runs from row down to the first row with a wall below it, or
                        // row 6; its tiles are packed to the bottom.
                        while (row < 7) {
                            int destRow;
                            int srcRow = row;
                            boolean scan = true;
                            while (scan) {
                                if (hasDownWall[srcRow][col]) {
                                    scan = false;
                                } else if (srcRow == 6) {
                                    scan = false;
                                } else {
                                    srcRow++;
                                }
                            }
                            destRow = srcRow;
                            // Walking up, srcRow is the next free slot; a resting tile above it
                            // moves there in state 3 and keeps its old tileYs, so it falls from
                            // where it was drawn, while tiles already in place stay state 1.
                            // Leftover slots at the top, matched ones included, become empty. E.g.
                            // tiles at rows 2 and 4 with a match at 6: row 4 moves to 6, row 2 to
                            // 5, rows 0..4 empty.
                            for (int r = destRow; r >= row; r--) {
                                if (tileStates[r][col] == 1) {
                                    if (r != srcRow) {
                                        tileTypes[srcRow][col] = tileTypes[r][col];
                                        tileYs[srcRow][col] = tileYs[r][col];
                                        tileStates[srcRow][col] = 3;
                                        fallingCount++;
                                    }
                                    srcRow--;
                                }
                            }
                            while (srcRow >= row) {
                                tileStates[srcRow][col] = 0;
                                srcRow--;
                            }
                            row = destRow + 1;
                        }
                    }
                    // The shared speed restarts at 0 so each fall accelerates from rest.
                    slideSpeed = 0;
                    nextPhase = 4;
                } else {
                    nextPhase = 1;
                }
                phase = nextPhase;
                state = 1;
                break;
            }
        }
    }

    /**
     * Draws the match effect: in sub-phase 1 a 2-pixel outline in each matched tile's colour,
     * introTicks pixels outside the cell on every side; in sub-phase 2 four nested rectangles from
     * ringColors row introTicks, from 6 pixels outside the cell to 4 inside.
     */
    private static final void drawMatchEffect() {
        switch (subPhase) {
            case 1: {
                int drawY = 15 + originY - introTicks;
                for (int row = 0; row < 7; row++) {
                    int drawX = originX - introTicks;
                    for (int col = 0; col < 7; col++) {
                        if (tileStates[row][col] == 2) {
                            int c = palette[tileTypes[row][col]];
                            fillBoardRect(drawX, drawY, cellWidth + 2 * introTicks, 2, c);
                            fillBoardRect(drawX + cellWidth + 2 * introTicks - 2, drawY + 2, 2, cellHeight + 2 * introTicks - 4, c);
                            fillBoardRect(drawX, drawY + 2, 2, cellHeight + 2 * introTicks - 4, c);
                            fillBoardRect(drawX, drawY + cellHeight + 2 * introTicks - 2, cellWidth + 2 * introTicks, 2, c);
                        }
                        drawX += pitchX;
                    }
                    drawY += pitchY;
                }
                break;
            }
            case 2: {
                int drawY2 = 15 + originY;
                for (int row = 0; row < 7; row++) {
                    int drawX = originX;
                    for (int col = 0; col < 7; col++) {
                        if (tileStates[row][col] == 2) {
                            fillBoardRect(drawX - 6, drawY2 - 6, cellWidth + 12, cellHeight + 12, ringColors[introTicks][0]);
                            fillBoardRect(drawX - 2, drawY2 - 2, cellWidth + 4, cellHeight + 4, ringColors[introTicks][1]);
                            fillBoardRect(drawX + 2, drawY2 + 2, cellWidth - 4, cellHeight - 4, ringColors[introTicks][2]);
                            fillBoardRect(drawX + 4, drawY2 + 4, cellWidth - 8, cellHeight - 8, ringColors[introTicks][3]);
                        }
                        drawX += pitchX;
                    }
                    drawY2 += pitchY;
                }
                break;
            }
        }
    }

    /**
     * Restores the board under each particle and its trail with the sizes and offsets
     * drawParticles used; it runs before updateParticles so both see the same life and positions.
     */
    private static final void eraseParticles() {
        if (particleCount <= 0) return;
        // While life is above a quarter cell the trail offset is divided by 8, later by 16, so the
        // trail shortens near the end.
        int shift = particleLife > (cellWidth / 4) ? 3 : 4;
        // Head size is particleLife capped at cellWidth/2, so particles shrink over their last
        // cellWidth/2 calls.
        int size = particleLife > (cellWidth / 2) ? (cellWidth / 2) : particleLife;
        if (size <= 0) return;
        int inset;
        for (int i = 0; i < particleCount; i++) {
            for (int k = 0; k < 3; k++) {
                // Three trail squares behind each particle, 2 pixels smaller per step back. Each
                // is offset against the speed by trailFactors, farther back for older steps.
                int ring = 3 - k - 1;
                inset = size - (ring << 1);
                if (inset > 0) {
                    // E.g. ring 2 with shift 3 lags 148/8, about 18 calls of velocity, behind the
                    // head.
                    int px = particleX[i] - (trailFactors[ring] * particleVX[i] >> shift);
                    int py = particleY[i] - (trailFactors[ring] * particleVY[i] >> shift);
                    blitBoard((px >> 6) - (inset >> 1), (py >> 6) - (inset >> 1), inset, inset);
                }
            }
            blitBoard((particleX[i] >> 6) - (size >> 1), (particleY[i] >> 6) - (size >> 1), size, size);
        }
    }

    /**
     * Ages particles by one call; at zero life all are gone. They move by their velocity each
     * call, and in the last cellWidth calls the velocity also loses 1/16 per call.
     */
    private static final void updateParticles() {
        if (particleCount <= 0) return;
        particleLife--;
        if (particleLife == 0) {
            particleCount = 0;
            return;
        }
        if (particleLife < cellWidth) {
            for (int i = 0; i < particleCount; i++) {
                particleX[i] += particleVX[i];
                particleY[i] += particleVY[i];
                particleVX[i] -= particleVX[i] >> 4;
                particleVY[i] -= particleVY[i] >> 4;
            }
        } else {
            for (int i = 0; i < particleCount; i++) {
                particleX[i] += particleVX[i];
                particleY[i] += particleVY[i];
            }
        }
    }

    /**
     * Draws each particle in its tile colour: trail squares size-2*ring wide, farthest first and
     * darkened by shadeLevels[ring], then the head. Size 10 gives trail squares 6, 8 and 10 and a
     * 10-pixel head.
     */
    private static final void drawParticles() {
        if (particleCount <= 0) return;
        int shift = particleLife > (cellWidth / 4) ? 3 : 4;
        int size = particleLife > (cellWidth / 2) ? (cellWidth / 2) : particleLife;
        if (size <= 0) return;
        for (int i = 0; i < particleCount; i++) {
            int c = palette[particleTile[i]];
            for (int k = 0; k < 3; k++) {
                int ring = 3 - k - 1;
                int inset = size - (ring << 1);
                if (inset > 0) {
                    int px = particleX[i] - (trailFactors[ring] * particleVX[i] >> shift);
                    int py = particleY[i] - (trailFactors[ring] * particleVY[i] >> shift);
                    fillBoardRect((px >> 6) - (inset >> 1), (py >> 6) - (inset >> 1),
                        inset, inset, c & shadeLevels[ring]);
                }
            }
            fillBoardRect((particleX[i] >> 6) - (size >> 1), (particleY[i] >> 6) - (size >> 1),
                size, size, c);
        }
    }

    /**
     * Erases the sparkle or win wave drawn on the previous call, before updateHint changes
     * hintTimer. The wave case restores, in every cell, the largest square the current timer
     * allows.
     */
    private static final void eraseHint() {
        switch (hintState) {
            case 2: {
                // Side is 2*hintTimer, plus one when the cell side is odd, and the full cell once
                // hintTimer reaches half of it; cellWidth 21 with hintTimer 3 gives 7.
                int dw = hintTimer >= cellWidth >> 1 ? cellWidth : hintTimer << 1 | cellWidth & 1;
                int dh = hintTimer >= cellHeight >> 1 ? cellHeight : hintTimer << 1 | cellHeight & 1;
                blitBoard(originX + hintCol * pitchX + (cellWidth >> 1) - (dw >> 1),
                    15 + originY + hintRow * pitchY + (cellHeight >> 1) - (dh >> 1), dw, dh);
                break;
            }
            case 3: {
                int dw2 = hintTimer >= cellWidth >> 1 ? cellWidth : hintTimer << 1 | cellWidth & 1;
                int dh2 = hintTimer >= cellHeight >> 1 ? cellHeight : hintTimer << 1 | cellHeight & 1;
                int dy = 15 + originY + (cellHeight >> 1) - (dh2 >> 1);
                for (int row = 0; row < 7; row++) {
                    int dx = originX + (cellWidth >> 1) - (dw2 >> 1);
                    for (int col = 0; col < 7; col++) {
                        blitBoard(dx, dy, dw2, dh2);
                        dx += pitchX;
                    }
                    dy += pitchY;
                }
                break;
            }
        }
    }

    /**
     * State 1 waits hintTimer calls, then tries a random cell each call until it finds an empty
     * one and starts a randomly coloured square there. State 2 grows it one step every 7 calls
     * until it fills the cell, then waits 50..100 calls again. State 3 grows the win wave every 3
     * calls.
     */
    private static final void updateHint() {
        switch (hintState) {
            case 1:
                if (hintTimer == 0) {
                    hintCol = (byte) GameEngine.randomRange(0, 6);
                    hintRow = (byte) GameEngine.randomRange(0, 6);
                    if (tileStates[hintRow][hintCol] == 0) {
                        hintColor = GameEngine.randomRange(0, 0xFFFFFF);
                        hintDelay = 0;
                        hintState = 2;
                    }
                } else {
                    hintTimer--;
                }
                break;
            case 2:
                if (hintDelay == 0) {
                    hintDelay = 6;
                    if (hintTimer >= cellWidth >> 1 && hintTimer >= cellHeight >> 1) {
                        hintState = 1;
                        hintTimer = GameEngine.randomRange(50, 100);
                    } else {
                        hintTimer++;
                    }
                } else {
                    hintDelay--;
                }
                break;
            case 3:
                if (hintDelay == 0) {
                    hintDelay = 2;
                    // Half way into the wave the cursor is hidden; phase 7 waits for that.
                    if (hintTimer == cellWidth >> 1) {
                        state = 0;
                    }
                    // Ends at 14 + cellWidth/2 steps, enough for a cell 12 steps from the cursor,
                    // the farthest possible on a 7 by 7 grid, to reach full size.
                    if (hintTimer >= 7 + 7 + (cellWidth >> 1)) {
                        hintState = 0;
                    } else {
                        hintTimer++;
                    }
                } else {
                    hintDelay--;
                }
                break;
        }
    }

    private static final boolean isIdleHint() {
        return hintState == 0;
    }

    private static final void clearHint() {
        hintState = 0;
    }

    /**
     * Starts the 100-call wait unless another hint state is active.
     */
    private static final void startHint() {
        if (hintState == 0) {
            hintState = 1;
            hintTimer = 100;
        }
    }

    /**
     * The wave uses the held tile's colour and spreads from the cursor cell.
     */
    private static final void startWinWave() {
        hintState = 3;
        hintTimer = 0;
        hintColor = palette[selectedTile];
    }

    /**
     * Draws the sparkle or wave as outlines: the area is filled with hintColor and its inside
     * restored from the board, leaving 1 pixel for the sparkle and 2 for the wave.
     */
    private static final void drawHint() {
        switch (hintState) {
            case 2: {
                int dw = hintTimer >= cellWidth >> 1 ? cellWidth : hintTimer << 1 | cellWidth & 1;
                int dh = hintTimer >= cellHeight >> 1 ? cellHeight : hintTimer << 1 | cellHeight & 1;
                int dx = originX + hintCol * pitchX + (cellWidth >> 1) - (dw >> 1);
                int dy = 15 + originY + hintRow * pitchY + (cellHeight >> 1) - (dh >> 1);
                fillBoardRect(dx, dy, dw, dh, hintColor);
                blitBoard(dx + 1, dy + 1, dw - 2, dh - 2);
                break;
            }
            case 3: {
                int dy2 = 15 + originY + (cellHeight >> 1);
                for (int row = 0; row < 7; row++) {
                    int dx2 = originX + (cellWidth >> 1);
                    for (int col = 0; col < 7; col++) {
                        // Each cell's square size is hintTimer less its grid distance from the
                        // cursor, so the wave spreads outward; cells are drawn only while their
                        // square is still growing.
                        int rowDist = cursorRow > row ? cursorRow - row : row - cursorRow;
                        int colDist = cursorCol > col ? cursorCol - col : col - cursorCol;
                        int dist = hintTimer - rowDist - colDist;
                        if (dist > 0 && (dist <= cellWidth >> 1 || dist <= cellHeight >> 1)) {
                            int dw2 = dist >= cellWidth >> 1 ? cellWidth : dist << 1 | cellWidth & 1;
                            int dh2 = dist >= cellHeight >> 1 ? cellHeight : dist << 1 | cellHeight & 1;
                            fillBoardRect(dx2 - (dw2 >> 1), dy2 - (dh2 >> 1), dw2, dh2, hintColor);
                            blitBoard(dx2 - (dw2 >> 1) + 2, dy2 - (dh2 >> 1) + 2, dw2 - 4, dh2 - 4);
                        }
                        dx2 += pitchX;
                    }
                    dy2 += pitchY;
                }
                break;
            }
        }
    }

    /**
     * Erase step for falls: restores the board under tiles in state 3 and paints tiles that landed
     * on the last call (state 4) into boardImage so they stay as background.
     */
    private static final void drawFallers() {
        if (fallingCount <= 0) return;
        for (int row = 0; row < 7; row++) {
            int drawX = originX;
            for (int col = 0; col < 7; col++) {
                switch (tileStates[row][col]) {
                    case 3:
                        blitBoard(drawX, tileYs[row][col] >> 6, cellWidth, cellHeight);
                        break;
                    case 4:
                        GameEngine.setGraphics(boardGraphics);
                        GameEngine.drawImagePart(tileSheet,
                            drawX, (tileYs[row][col] >> 6) - 15, cellWidth, cellHeight,
                            tileTypes[row][col] * cellWidth, 0);
                        GameEngine.resetGraphics();
                        break;
                }
                drawX += pitchX;
            }
        }
    }

    /**
     * Falling tiles speed up by 2 units per call; a tile reaching its row's resting y is clamped
     * and marked 4, and on the next call becomes 1 and leaves fallingCount. After n calls a tile
     * has moved n(n+1) units, so one 24-pixel pitch (1536 units) takes about 39 calls.
     */
    private static final void updateFallers() {
        if (fallingCount <= 0) return;
        slideSpeed += 2;
        int target = (15 + originY) << 6;
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                switch (tileStates[row][col]) {
                    case 3:
                        tileYs[row][col] += slideSpeed;
                        if (tileYs[row][col] >= target) {
                            tileYs[row][col] = target;
                            tileStates[row][col] = 4;
                        }
                        break;
                    case 4:
                        tileStates[row][col] = 1;
                        fallingCount--;
                        break;
                }
            }
            target += pitchY << 6;
        }
    }

    /**
     * Draws falling and just-landed tiles from the sheet at their current y.
     */
    private static final void drawAnimatedTiles() {
        if (fallingCount <= 0) return;
        for (int row = 0; row < 7; row++) {
            int drawX = originX;
            for (int col = 0; col < 7; col++) {
                switch (tileStates[row][col]) {
                    case 3:
                    case 4:
                        GameEngine.drawImagePart(tileSheet,
                            drawX, tileYs[row][col] >> 6, cellWidth, cellHeight,
                            cellWidth * tileTypes[row][col], 0);
                        break;
                }
                drawX += pitchX;
            }
        }
    }

    /**
     * Called when a swap commits: centres the popup on the cursor frame's top edge, a cell lower
     * if that is above the grid, and makes it slide in from the right for columns 4..6 and from
     * the left otherwise. x is in 1/64 pixels, y in pixels.
     */
    private static final void computeFloatTarget() {
        floatDir = cursorCol > 3 ? -1 : 1;
        floatTargetX = posX + ((tileSpanX - popupWidth) << 5);
        floatTargetY = (posY >> 6) - (popupHeight >> 1);
        if (floatTargetY < 15 + originY) {
            floatTargetY += cellHeight;
        }
        floatColor = palette[selectedTile];
    }

    /**
     * Shows the popup for the accumulated score, if any, and clears the score either way. The
     * digits become source offsets in the digit strip; 14 gives scoreTens 10 and scoreOnes 40.
     */
    private static final void showScorePopup() {
        if (pendingScore >= 1) {
            popupDir = floatDir;
            popupX = floatTargetX;
            popupY = floatTargetY;
            popupColor = floatColor;
            // Starts just off the board on the side it enters from.
            slidePos = popupDir == -1 ? innerWidth << 6 : -(popupWidth << 6);
            animState = 2;
            scoreTens = (byte) (pendingScore / 10 * 10);
            scoreOnes = (byte) (pendingScore % 10 * 10);
        }
        pendingScore = 0;
    }

    /**
     * State 2 eases toward popupX, by 1/8 of the gap while it is over innerWidth/8 pixels and 1/16
     * after, snapping within half a pixel; 3 blinks, counting animCount down from 10 once every 7
     * calls, or leaves after 7 calls during phase 7; 4 slides on the same way, speeding up, until
     * off the board, then 1.
     */
    private static final void updatePopup() {
        switch (animState) {
            case 1:
                break;
            case 2:
                if (slidePos >= popupX - 32 && slidePos <= popupX + 32) {
                    slidePos = popupX;
                    animState = 3;
                    animCount = 10;
                    animTimer = 6;
                } else if (popupDir == 1) {
                    if (popupX - slidePos > (innerWidth >> 3) << 6) {
                        slidePos += (popupX - slidePos) >> 3;
                    } else {
                        slidePos += (popupX - slidePos) >> 4;
                    }
                } else {
                    if (popupX - slidePos < -(innerWidth >> 3) << 6) {
                        slidePos += (popupX - slidePos) >> 3;
                    } else {
                        slidePos += (popupX - slidePos) >> 4;
                    }
                }
                break;
            case 3:
                if (animTimer == 0) {
                    animTimer = 6;
                    if (animCount == 0 || phase == 7) {
                        animState = 4;
                    } else {
                        animCount--;
                    }
                } else {
                    animTimer--;
                }
                break;
            case 4:
                if (popupDir == 1) {
                    if (slidePos > innerWidth << 6) {
                        animState = 1;
                    } else {
                        // Each step is one pixel plus a quarter of the distance already travelled
                        // past popupX.
                        slidePos += 64 + ((slidePos - popupX) >> 2);
                    }
                } else {
                    if (slidePos < 0) {
                        animState = 1;
                    } else {
                        slidePos += -64 + ((slidePos - popupX) >> 2);
                    }
                }
                break;
        }
    }

    private static final boolean isPopupGone() {
        return animState == 1;
    }

    /**
     * Erases the popup at its previous position, before updatePopup moves it.
     */
    private static final void erasePopup() {
        boolean show = false;
        switch (animState) {
            case 2:
            case 3:
            case 4:
                show = true;
                break;
            case 1:
                break;
        }
        if (show) {
            blitBoard(slidePos >> 6, popupY, popupWidth, popupHeight);
        }
    }

    /**
     * Draws a black outline, a colour band and a white inside with two digits from the sheet strip
     * at y = cellHeight. While blinking, odd animCount values use the colour's RGB complement.
     */
    private static final void drawPopup() {
        boolean show = false;
        int color = 0;
        switch (animState) {
            case 2:
            case 4:
                show = true;
                color = popupColor;
                break;
            case 3:
                show = true;
                color = (animCount & 1) == 0 ? popupColor : ~popupColor & 0xFFFFFF;
                break;
            case 1:
                break;
        }
        if (show) {
            int ax = slidePos >> 6;
            fillBoardRect(ax, popupY, popupWidth, popupHeight, 0);
            fillBoardRect(ax + 1, popupY + 1, popupWidth - 2, popupHeight - 2, color);
            fillBoardRect(ax + 1 + 4, popupY + 1 + 3,
                popupWidth - 2 - 8, popupHeight - 2 - 6, 0xFFFFFF);
            GameEngine.drawImagePart(tileSheet,
                ax + 1 + 4 + 3, popupY + 1 + 3 + 2,
                10, 8, scoreTens, cellHeight);
            GameEngine.drawImagePart(tileSheet,
                ax + 1 + 4 + 3 + 10 + 2, popupY + 1 + 3 + 2,
                10, 8, scoreOnes, cellHeight);
        }
    }

    /**
     * rowStartX centres winLetters glyph cells; the banner is centred on screen when no rating or
     * unlock list follows, otherwise near the panel top. Starts the panel opening.
     */
    private static final void enterWinPanel() {
        rowStartX = GameEngine.centerX(winLetters * (winLetterSpan + 2) - 2) + 1;
        if (!hasNewUnlocks && bonusRating <= 0) {
            panelY = (height - winLetterSpan) >> 1;
        } else {
            panelY = panelTop + 6 + ((panelSpan - winLetterSpan) >> 1);
        }
        panelState = 1;
        panelTick = 0;
        winPanel = true;
        lossPanel = false;
    }

    /**
     * The loss banner is always placed near the panel top.
     */
    private static final void enterLossPanel() {
        rowStartX = GameEngine.centerX(lossLetters * (lossLetterSpan + 2) - 2) + 1;
        panelY = panelTop + 6 + ((panelSpan - lossLetterSpan) >> 1);
        panelState = 1;
        panelTick = 0;
        winPanel = false;
        lossPanel = true;
    }

    /**
     * Advances the result panel one call: 1 widens a bar, 2 opens it vertically, 3 and 7 grow the
     * win or loss letters one by one, 4, 5 and 6 wait for a key over plain, unlock or rating
     * content, 8 idles, 9 and 10 close in reverse, 0 means closed. drawResultPanel runs after this
     * in the same call and draws the new state.
     */
    private static final void updatePanelState() {
        boolean drawFeedback = false;
        boolean advance = false;
        switch (panelState) {
            case 1:
                if (panelTick == panelMaxWidth >> 1) {
                    panelTick = 1;
                    panelState = 2;
                } else {
                    // Gains half the current half-width plus one per call, clamped; with
                    // panelMaxWidth 168 it goes 0, 1, 2, 4, 7, 11, 17, 26, 40, 61, then 84.
                    // Reaching the limit is acted on next call.
                    panelTick += (panelTick >> 1) + 1;
                    if (panelTick > panelMaxWidth >> 1) {
                        panelTick = panelMaxWidth >> 1;
                    }
                }
                break;
            case 2:
                if (panelTick == panelBodyHeight >> 1) {
                    panelTick = 0;
                    panelRow = 0;
                    if (winPanel) {
                        panelTimer = 1;
                        panelState = 3;
                        // A first clear, or fewer moves than the stored best, saves and redraws a
                        // new best.
                        if (bestMoves == 0 || bestMoves > moveCount) {
                            GameEngine.setLevelScore(level, moveCount);
                            bestMoves = moveCount;
                            drawBestMoves();
                        }
                    }
                    if (lossPanel) {
                        panelTimer = 2;
                        panelState = 7;
                    }
                } else {
                    panelTick += (panelTick >> 2) + 1;
                    if (panelTick > panelBodyHeight >> 1) {
                        panelTick = panelBodyHeight >> 1;
                    }
                }
                break;
            case 3:
                // The timer runs 1 then 0, so letters grow every second call, and drawResultPanel
                // draws only on calls where the timer was just reset to 1.
                if (panelTimer == 0) {
                    panelTimer = 1;
                    panelTick++;
                    // Each banner letter grows one scale step per frame up to winLetterScale, then
                    // the next letter starts.
                    if (panelTick > winLetterScale) {
                        panelTick = 0;
                        panelRow++;
                        if (panelRow == winLetters) {
                            panelRow = 0;
                            // After the banner: the rating if earned, else the unlock list if any,
                            // else the plain wait.
                            if (bonusRating > 0) {
                                panelState = 6;
                            } else if (hasNewUnlocks) {
                                panelState = 5;
                            } else {
                                panelTimer = 75;
                                panelIndex = 0;
                                panelState = 4;
                            }
                        }
                    }
                } else {
                    panelTimer--;
                }
                break;
            case 4:
                // States 4 to 6 first spend one call with panelRow 0; for 5 and 6 drawResultPanel
                // drew the static text on the call that entered the state.
                if (panelRow == 0) {
                    panelRow++;
                    break;
                }
                if (GameEngine.wasAnyKeyDown()) {
                    panelTick = panelBodyHeight >> 1;
                    panelState = 9;
                } else {
                    drawFeedback = true;
                }
                advance = true;
                break;
            case 5:
                if (panelRow == 0) {
                    panelRow++;
                    GameEngine.playTrack(11);
                    break;
                }
                if (GameEngine.wasAnyKeyDown()) {
                    panelTick = panelBodyHeight >> 1;
                    panelState = 9;
                    // Leaving the unlock screen is what unlocks the listed levels; zero entries
                    // are skipped.
                    for (int i = lastEntry; i >= 0; i--) {
                        byte tile;
                        if ((tile = unlockList[i]) != 0) {
                            GameEngine.unlockLevel(tile);
                        }
                    }
                } else {
                    drawFeedback = true;
                }
                advance = true;
                break;
            case 6:
                if (panelRow == 0) {
                    panelRow++;
                    GameEngine.playTrack(5);
                    break;
                }
                if (GameEngine.wasAnyKeyDown()) {
                    // From the rating, a key goes on to the unlock list if there is one, otherwise
                    // closes the panel.
                    panelTick = 0;
                    if (hasNewUnlocks) {
                        panelRow = 0;
                        panelState = 5;
                    } else {
                        panelTick = panelBodyHeight >> 1;
                        panelState = 9;
                    }
                } else {
                    drawFeedback = true;
                }
                advance = true;
                break;
            case 7:
                // Loss letters grow every third call (timer 2, 1, 0).
                if (panelTimer == 0) {
                    panelTimer = 2;
                    panelTick++;
                    if (panelTick > lossLetterScale) {
                        panelTick = 0;
                        panelRow++;
                        if (panelRow == lossLetters) {
                            panelRow = 0;
                            panelTimer = 75;
                            panelIndex = 0;
                            panelState = 8;
                            MenuScreen.startSequence((byte) 13, 21,
                                panelTop + 15 + panelSpan, width - 30 - 1, -1);
                        }
                    }
                } else {
                    panelTimer--;
                }
                break;
            case 8:
                // No key handling: the panel stays until a request method starts closing it.
                if (panelRow == 0) {
                    panelRow++;
                    break;
                }
                advance = true;
                break;
            case 9:
                // The body shrinks to 7/8 per call after the board is restored over it; since
                // 7*1>>3 is 0 it reaches 0. Then the bar narrows from the full half-width.
                if (panelTick == 0) {
                    panelTick = panelMaxWidth >> 1;
                    panelState = 10;
                } else {
                    blitBoard(3, (height >> 1) - panelTick - 3, panelMaxWidth + 2, (panelTick << 1) + 6);
                    panelTick = 7 * panelTick >> 3;
                }
                break;
            case 10:
                blitBoard(0, (height >> 1) - 2, width, 4);
                // The -1 step adds one more call so the last bar drawn is erased before state 0.
                if (panelTick == 0) {
                    panelTick = -1;
                } else if (panelTick == -1) {
                    panelState = 0;
                } else {
                    panelTick = 7 * panelTick >> 3;
                }
                break;
        }
        // The prompt blinks on a 40-call cycle: drawn at 0, erased at 20.
        if (drawFeedback) {
            panelTick++;
            if (panelTick == 40) {
                panelTick = 0;
            }
        }
        // panelTimer cycles 75 down to 0 and panelIndex steps through letters+1 slots, one per
        // call; the extra slot redraws the rating or unlock list.
        if (advance) {
            panelTimer = panelTimer == 0 ? 75 : panelTimer - 1;
            panelIndex++;
            int limit = 0;
            if (winPanel) {
                limit = winLetters + 1;
            }
            if (lossPanel) {
                limit = lossLetters + 1;
            }
            if (panelIndex == limit) {
                panelIndex = 0;
            }
        }
    }

    /**
     * Draws the panel for the state updatePanelState just set; 0xDE6BDE and white fills give the
     * panel a 1-pixel border. In the waiting states one slot is redrawn per call with the current
     * colour, so colours ripple across the banner.
     */
    private static final void drawResultPanel() {
        boolean showFeedback = false;
        boolean showText = false;
        boolean showRating = false;
        boolean showList = false;
        switch (panelState) {
            case 1:
            case 10:
                // Horizontal bar growing from or collapsing into the centre
                GameEngine.fillRect((width >> 1) - panelTick - 1, (height >> 1) - 2, (panelTick << 1) + 2, 4, 0xDE6BDE);
                GameEngine.fillRect((width >> 1) - panelTick, (height >> 1) - 1, panelTick << 1, 2, 0xFFFFFF);
                break;
            case 2:
            case 9:
                GameEngine.fillRect(3, (height >> 1) - panelTick - 1, panelMaxWidth + 2, (panelTick << 1) + 2, 0xDE6BDE);
                GameEngine.fillRect(4, (height >> 1) - panelTick, panelMaxWidth, panelTick << 1, 0xFFFFFF);
                break;
            case 3:
                // On the first call of the letter state the whole body is drawn and the rows just
                // outside it cleared.
                if (panelTick == 0 && panelRow == 0) {
                    GameEngine.fillRect(3, panelTop - 1, panelMaxWidth + 2, panelBodyHeight + 2, 0xDE6BDE);
                    GameEngine.fillRect(4, panelTop, panelMaxWidth, panelBodyHeight, 0xFFFFFF);
                    GameEngine.fillRect(0, panelTop - 2, width, 1, 0xFFFFFF);
                    GameEngine.fillRect(0, panelTop + panelBodyHeight + 1, width, 1, 0xFFFFFF);
                }
                if (panelTick > 1 && panelTimer == 1) {
                    // Glyph panelRow at the current growth scale; earlier glyphs are already at
                    // full size.
                    GameEngine.drawLetter(14, panelRow, rowStartX + (winLetterSpan + 2) * panelRow,
                        panelY, panelTick, 0x00FF00, 0xFFFFFF, true);
                }
                break;
            case 4:
                if (panelRow != 0) {
                    showFeedback = true;
                    showText = true;
                }
                break;
            case 5:
                if (panelRow == 0) {
                    int count = 0;
                    // Counts still-locked entries to choose between texts id and id+1, the latter
                    // when more than one level is listed.
                    for (int idx = lastEntry; idx >= 0; idx--) {
                        if (!GameEngine.isLevelUnlocked(unlockList[idx])) {
                            count++;
                        }
                    }
                    int plural = count > 1 ? 1 : 0;
                    GameEngine.setFont(1);
                    GameEngine.fillRect(4, panelTop + 6 + panelSpan - 1, width - 6 - 2,
                        12 + 3 * GameEngine.getFontOffset(3) + 2 + 1, 0xFFFFFF);
                    GameEngine.setTextColor(0x4169FF);
                    GameEngine.drawText(10 + plural,
                        GameEngine.centerX(GameEngine.getTextWidth(10 + plural, 1)),
                        panelTop + 12 + panelSpan - 1, 0, 1);
                    GameEngine.drawText(20 + plural,
                        GameEngine.centerX(GameEngine.getTextWidth(20 + plural, 1)),
                        panelTop + 12 + panelSpan - 1 + 2 * GameEngine.getFontOffset(3) + 2, 0, 1);
                    // Starts at -7 to drop the dash and spacing after the last number, so the list
                    // centres without them.
                    int totalWidth = -7;
                    for (int idx = lastEntry; idx >= 0; idx--) {
                        byte tile = unlockList[idx];
                        if (!GameEngine.isLevelUnlocked(tile)) {
                            totalWidth += GameEngine.measureNumber(tile + 1, 2, true, 1) + 5 + 2;
                        }
                    }
                    listStartX = GameEngine.centerX(totalWidth);
                } else {
                    showFeedback = true;
                    showText = true;
                    showList = true;
                }
                break;
            case 6:
                if (panelRow == 0) {
                    GameEngine.setFont(1);
                    byte fontHeight = GameEngine.getFontOffset(3);
                    int areaHeight = 3 * fontHeight + 6 + 1;
                    // Fits 5 scale units and the text line into the area; font height 10 gives
                    // area 37 and scale (37-19)/5 = 3.
                    ratingScale = (areaHeight - fontHeight - 3 - 6) / 5;
                    ratingX = GameEngine.centerX(5 * ratingScale + 6);
                    int contentHeight = fontHeight + 3 + 6 + 5 * ratingScale;
                    int textTop = panelTop + panelSpan + 9 + (areaHeight - contentHeight >> 1);
                    ratingY = textTop + fontHeight + 3;
                    // Ratings 1 to 4 pick texts 16 to 19.
                    int textIndex = 16 + bonusRating - 1;
                    GameEngine.setTextColor(0x4169FF);
                    GameEngine.drawText(textIndex,
                        GameEngine.centerX(GameEngine.getTextWidth(textIndex, 1)), textTop, 0, 1);
                } else {
                    showFeedback = true;
                    showText = true;
                    showRating = true;
                }
                break;
            case 7:
                if (panelTick == 0 && panelRow == 0) {
                    GameEngine.fillRect(3, panelTop - 1, panelMaxWidth + 2, panelBodyHeight + 2, 0xDE6BDE);
                    GameEngine.fillRect(4, panelTop, panelMaxWidth, panelBodyHeight, 0xFFFFFF);
                    GameEngine.fillRect(0, panelTop - 2, width, 1, 0xFFFFFF);
                    GameEngine.fillRect(0, panelTop + panelBodyHeight + 1, width, 1, 0xFFFFFF);
                }
                if (panelTick > 1 && panelTimer == 2) {
                    GameEngine.drawLetter(22, panelRow, rowStartX + (lossLetterSpan + 2) * panelRow,
                        panelY, panelTick, 0xFF0000, 0xFFFFFF, true);
                }
                break;
            case 8:
                if (panelRow != 0) {
                    showText = true;
                }
                break;
        }
        if (showFeedback) {
            if (panelTick == 0) {
                GameEngine.setFont(0);
                GameEngine.setTextColor(0xDE6BDE);
                GameEngine.drawText(15, width - 2 - 3 - GameEngine.getTextWidth(15, 1),
                    panelTop + panelBodyHeight - 1, 3, 1);
            } else if (panelTick == 20) {
                GameEngine.setFont(0);
                GameEngine.fillRect(4, panelTop + panelBodyHeight - 1 - GameEngine.getFontOffset(3),
                    width - 6 - 2, GameEngine.getFontOffset(3), 0xFFFFFF);
            }
        }
        if (showText && winPanel) {
            // panelTimer maps the 75-call cycle to 0..256 and each slot adds 16 (the loss banner
            // adds 2); the sum is wrapped to 0..255, centred and doubled, so neighbouring letters
            // are out of step.
            int x = 2 * (((panelTimer << 8) / 75 + (panelIndex << 4) & 0xFF) - 0x40);
            int color = GameEngine.interpolate(x, greenTints[0][0], greenTints[1][0]) << 16
                | GameEngine.interpolate(x, greenTints[0][1], greenTints[1][1]) << 8
                | GameEngine.interpolate(x, greenTints[0][2], greenTints[1][2]);
            if (panelIndex < winLetters) {
                GameEngine.drawLetter(14, panelIndex, rowStartX + (winLetterSpan + 2) * panelIndex,
                    panelY, winLetterScale, color, 0xFFFFFF, true);
            } else {
                // The extra slot draws the rating in the inverted colour, or the unlock list.
                if (showRating) {
                    color ^= 0xFFFFFF;
                    GameEngine.drawButton(false, bonusRating, ratingX, ratingY, ratingScale, color, 0, height);
                }
                if (showList) {
                    int listColor = color ^ 0xFFFFFF;
                    GameEngine.setFont(1);
                    int numberY = panelTop + 12 + panelSpan - 1 + GameEngine.getFontOffset(3) + 1;
                    int dashY = numberY + GameEngine.getFontOffset(3) - GameEngine.getFontOffset(2) + 1;
                    int listX = listStartX;
                    GameEngine.setTextColor(listColor);
                    // Numbers are one-based; each is followed by a blue dash, and the last dash is
                    // painted over in white.
                    for (int i = 0; i <= lastEntry; i++) {
                        byte tile = unlockList[i];
                        if (!GameEngine.isLevelUnlocked(tile)) {
                            GameEngine.drawNumber(tile + 1, 2, true,
                                listX + GameEngine.measureNumber((tile + 1) / 10, 1, true, 0) + 1,
                                numberY, 0, 1);
                            listX += GameEngine.measureNumber(tile + 1, 2, true, 1) + 1;
                            GameEngine.fillRect(listX, dashY, 5, 1, 0x4169FF);
                            listX += 6;
                        }
                    }
                    listX -= 6;
                    GameEngine.fillRect(listX, dashY, 5, 1, 0xFFFFFF);
                }
            }
        }
        if (showText && lossPanel) {
            int x2 = 2 * (((panelTimer << 8) / 75 + (panelIndex << 1) & 0xFF) - 0x40);
            int color2 = GameEngine.interpolate(x2, redTints[0][0], redTints[1][0]) << 16
                | GameEngine.interpolate(x2, redTints[0][1], redTints[1][1]) << 8
                | GameEngine.interpolate(x2, redTints[0][2], redTints[1][2]);
            if (panelIndex < lossLetters) {
                GameEngine.drawLetter(22, panelIndex, rowStartX + (lossLetterSpan + 2) * panelIndex,
                    panelY, lossLetterScale, color2, 0xFFFFFF, true);
            }
        }
    }

    // --- Public API ---
    public static final void resumePlay() {
        // update cleared the screen before opening the pause, so everything is redrawn on return.
        drawStaticFrame();
        introTicks = 0;
        subPhase = 0;
        phase = 1;
    }

    /**
     * Starts the panel collapse; update acts on the flag once panelState reaches 0.
     */
    public static final void requestRetry() {
        panelTick = panelBodyHeight >> 1;
        panelState = 9;
        requestedRetry = true;
    }

    public static final void requestLevelSelect() {
        panelTick = panelBodyHeight >> 1;
        panelState = 9;
        requestedLevelSelect = true;
    }

    public static final void requestMainMenu() {
        panelTick = panelBodyHeight >> 1;
        panelState = 9;
        requestedMainMenu = true;
    }

    /**
     * Drops both images so they can be collected; only startLevel rebuilds them.
     */
    public static final void releaseImages() {
        boardImage = null;
        tileSheet = null;
        System.gc();
    }

    /**
     * Runs one call of the current phase. Play phases erase first (popup, hint, particles, cursor)
     * at last call's positions, then update, then draw from the bottom layer up, so the popup
     * stays above the frame and the frame above hints and effects. Phase 9 has no case and does
     * nothing until resumePlay.
     */
    public static final void update() {
        boolean canPause = false;
        boolean leaveScreen = false;
        switch (phase) {
            case 0:
                updateIntro();
                break;
            case 1:
                erasePopup();
                eraseHint();
                eraseCursor();
                updatePopup();
                updateSelection();
                updateHint();
                drawHint();
                drawSelectionOverlay();
                drawPopup();
                // Reaching 99 moves ends in a loss once the popup has left, with the same shake as
                // a stuck board.
                if (phase == 1 && isPopupGone() && moveCount >= 99) {
                    clearCountdown();
                    phase = 5;
                    state = 6;
                    phaseTicks = 200;
                } else {
                    canPause = true;
                }
                break;
            case 2:
                erasePopup();
                eraseCursor();
                // advanceTurn always leaves phase 2: to 1, 3, 5 or 7.
                advanceTurn();
                updatePopup();
                updateSelection();
                drawSelectionOverlay();
                drawPopup();
                break;
            case 3:
                eraseMatchEffect();
                eraseCursor();
                erasePopup();
                updateDrop();
                updatePopup();
                updateSelection();
                drawMatchEffect();
                drawSelectionOverlay();
                drawPopup();
                break;
            case 4:
                erasePopup();
                // drawFallers comes first here as the erase step for falling tiles.
                drawFallers();
                eraseParticles();
                eraseCursor();
                updateParticles();
                updateFallers();
                updatePopup();
                updateSelection();
                drawAnimatedTiles();
                drawParticles();
                drawSelectionOverlay();
                drawPopup();
                // With particles and falls done, the board is checked again for chained matches.
                if (particleCount == 0 && fallingCount == 0) {
                    phase = 2;
                }
                break;
            case 5:
                erasePopup();
                eraseCursor();
                updateSelection();
                updatePopup();
                drawSelectionOverlay();
                drawPopup();
                // The loss panel opens once the shake has hidden the cursor and the popup has
                // gone.
                if (isPopupGone() && isIdle()) {
                    phase = 6;
                    enterLossPanel();
                }
                break;
            case 6:
                updatePanelState();
                MenuScreen.update();
                drawResultPanel();
                MenuScreen.render();
                // After the panel closes, retry is checked before main menu and level select.
                if (panelState == 0) {
                    if (requestedRetry) {
                        startLevel(level);
                        GameEngine.stopAllPlayers();
                        GameEngine.selectTrackGroup(2);
                    } else if (requestedMainMenu) {
                        releaseImages();
                        MenuScreen.setPaused(false);
                        host.openMainMenu(true);
                        leaveScreen = true;
                    } else if (requestedLevelSelect) {
                        releaseImages();
                        MenuScreen.setPaused(false);
                        host.openLevelSelect(level);
                        leaveScreen = true;
                    }
                }
                break;
            case 7:
                erasePopup();
                eraseHint();
                eraseCursor();
                updateSelection();
                updateHint();
                updatePopup();
                drawSelectionOverlay();
                drawPopup();
                // Waits for the popup, the win wave and the hidden cursor before opening the win
                // panel.
                if (isPopupGone() && isIdleHint() && isIdle()) {
                    phase = 8;
                    enterWinPanel();
                }
                break;
            case 8:
                updatePanelState();
                drawResultPanel();
                if (panelState == 0) {
                    releaseImages();
                    MenuScreen.setPaused(false);
                    host.openLevelSelect(level);
                    leaveScreen = true;
                }
                break;
        }
        if (leaveScreen) {
            GameEngine.fillRect(0, 0, width, height, 0xFFFFFF);
            GameEngine.stopAllPlayers();
            GameEngine.selectTrackGroup(1);
            GameEngine.playTrack(6);
        }
        // The pause menu opens only from phase 1. A pause key pressed during other phases is
        // stored in pausedFlag and acted on the next time phase 1 runs.
        if (canPause) {
            if (GameEngine.isKey11Pressed() || pausedFlag) {
                GameEngine.releaseKey(11);
                pausedFlag = false;
                GameEngine.selectTrackGroup(0);
                GameEngine.stopAllPlayers();
                GameEngine.fillRect(0, 0, width, height, 0xFFFFFF);
                phase = 9;
                host.openPause();
            }
        } else {
            if (GameEngine.isKey11Pressed()) {
                GameEngine.releaseKey(11);
                pausedFlag = true;
            }
        }
    }
}
