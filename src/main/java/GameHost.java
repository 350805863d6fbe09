/*
 * Runs the whole game from one canvas thread. run waits for the real screen size, creates an
 * off-screen back buffer and hands its Graphics to GameEngine, loads saved data, texts and fonts,
 * then loops with a 20 ms minimum frame. Each frame reads keys and calls one handler chosen by the
 * byte state; the handler uses step for its current phase and counter for the frames spent in it.
 * The logo, board intro, first menus, title, menus, scrolling text, level grid and BoardScreen
 * each own a state. The public open and select methods switch screens by resetting step and
 * counter and setting state. hideNotify pauses the loop, and paint then draws a title directly
 * until key 5 resumes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameHost extends Canvas implements Runnable {
    /**
     * Holds an image only while a step draws it. Each user sets it back to null and calls
     * System.gc right after drawing.
     */
    public Image loadedImage;
    /**
     * Set by key 10 in runSliderMenu and cleared by openHelp and openAbout. While it is true, the
     * up and down keys no longer move the text.
     */
    public boolean submitted;
    /**
     * Printed and then set to 5 on each pass of the size wait loop in run. No other code shown
     * reads it.
     */
    public int timeout;
    /**
     * runTitle picks one of these four colours for each title panel every 32 frames, using
     * randomRange(0, 3) as the index.
     */
    private static final int[] blinkColors = {16711680, 16776960, 65280, 255};
    /**
     * The row is chosen by blinkSet: 0 while browsing the grid, 1 after a level has been chosen.
     * The column is chosen by blinkFrame. The inner outline uses the next column, wrapped with &
     * 3, so the two outlines always differ by one step.
     */
    private static final int[][] flashColors = {{16711935, 16711808, 8388672, 0}, {16711680, -65536, 65280, 255}};
    /**
     * Offsets from the title image's top-left corner. The px and py loops in runTitle combine
     * panelX and panelY into four panel positions.
     */
    private static final int[] panelX = new int[]{79, 268};
    private static final int[] panelY = new int[]{110, 300};
    /**
     * Maps each of the 12 cells of the 4x3 board (index col + 4 * row) to a row of letterGlyphs.
     * Every entry lies in 0..7, which matches the 8 rows of letterGlyphs.
     */
    private static final byte[] pieceIndex = {0, 1, 2, 3, 4, 5, 6, 1, 3, 1, 5, 7};
    /**
     * Each row holds five bytes that drawGlyph renders at a given scale. runBoardIntro uses
     * tileSize as the scale.
     */
    private static final byte[][] letterGlyphs = {{31, 17, 17, 17, 17}, {31, 17, 23, 16, 31}, {17, 27, 14, 27, 17}, {16, 30, 16, 16, 31}, {17, 17, 21, 21, 31}, {31, 1, 29, 17, 31}, {19, 18, 18, 18, 30}, {31, 21, 21, 21, 21}};
    /**
     * Drawn all at once by paint while paused and one per 5 frames by updateIntro. Both place
     * glyph i at 11 * i and pull the ninth glyph 8 px left.
     */
    private static final byte[][] titleGlyphs = {{31, 16, 16, 16, 31}, {17, 17, 31, 17, 17}, {31, 17, 17, 17, 31}, {16, 18, 31, 17, 17}, {31, 16, 23, 16, 31}, {31, 16, 31, 1, 31}, {17, 17, 31, 17, 17}, {16, 16, 16, 16, 16}, {31, 17, 17, 17, 17}};
    /**
     * There are 9 rows of 9 bits, with 256 as the leftmost pixel. drawScrollBar uses the rows
     * for the top cap and mirrors them for the bottom.
     */
    private static final int[] cornerMask = new int[]{511, 257, 273, 313, 381, 381, 381, 257, 511};
    /**
     * Passed to GameEngine.setup. It is also destroyed at the end of run, or earlier when the
     * language check fails.
     */
    private chokeshinMidlet midlet = null;
    /**
     * Null until run creates it. Until then, an unpaused paint draws nothing.
     */
    private Image backBuffer = null;
    private Graphics backGraphics;
    /**
     * Set only by sizeChanged. run busy-waits until it is true before reading getWidth and
     * getHeight.
     */
    private boolean sizeKnown;
    /**
     * screenWidth and screenHeight are read once in run. A later sizeChanged only sets sizeKnown
     * again, so the layout keeps the first size.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Cleared by stopRunning. The main loop then finishes its current frame, leaves, and destroys
     * the midlet.
     */
    private boolean running;
    /**
     * Static and shared with code that can see this class. hideNotify sets it, and start clears
     * it. Inside run only key 5 clears it.
     */
    public static boolean paused;
    /**
     * Selects the handler in run: 0 reset, 1 logo, 2 board intro, 3 language menu, 4 sound menu, 5
     * title, 6 to 11 and 15 plain menus, 12 and 13 scrolling text, 14 BoardScreen, 16 level grid.
     */
    private byte state;
    /**
     * Phase inside the current state. Every state change resets it to 0, so each handler starts at
     * its own first phase.
     */
    private int step;
    /**
     * Counts frames inside a step. In runGridMenu step 2 it also serves as the index of the next
     * cell to draw, starting at -gridColumns.
     */
    private int counter;
    /**
     * 0 when the grid was opened by openLevelSelect, 1 when opened by openRecords. runGridMenu
     * uses it to choose the screen that back returns to.
     */
    private byte mode;
    /**
     * Remembered by selectLevel so that selectLevel(-1) restarts the same level.
     */
    private byte selectedLevel;
    /**
     * starX, starY and starColor hold eight stars. updateStars regenerates all of them at the
     * start of each 25-frame cycle.
     */
    private int[] starX = new int[8];
    private int[] starY = new int[8];
    private int[] starColor = new int[8];
    /**
     * Current width of every star line. The value 24 means a new set of stars is due.
     */
    private int starFrame;
    private int starDelay;
    /**
     * starBaseY is the y of the first star row. starRows is how many 8 px rows fit between the
     * title line and the lower line.
     */
    private int starBaseY;
    private int starRows;
    /**
     * showHeader, showStars and showBonus are decided by initLayout from the height above the
     * menu. updateIntro uses them to choose which intro parts to draw.
     */
    private boolean showHeader;
    private boolean showStars;
    private boolean showBonus;
    /**
     * y of the full-width line drawn in intro phase 4. It lies below all star rows.
     */
    private int introY;
    /**
     * 0 decides the path. 2 draws the title glyphs, 3 draws the short line, 4 draws the long line.
     * Phases 1 and 5 have no case and draw nothing.
     */
    private int introPhase;
    /**
     * introIndex and introTimer are reused. In phase 2 they are the glyph index and the frame
     * countdown. In phases 3 and 4, introIndex is the line length and introTimer the x where the
     * phase 3 line starts.
     */
    private int introIndex;
    private int introTimer;
    /**
     * Top of the menu area used by showMenu. It is also the height available to the intro drawn
     * above the menu.
     */
    private int midY;
    /**
     * scrollBarX through scrollBarValue are saved by drawScrollBar, so setScrollBar can redraw
     * only the thumb later.
     */
    private int scrollBarX;
    private int scrollBarY;
    private int scrollBarHeight;
    private int scrollBarMax;
    private int scrollBarValue;
    /**
     * Kept from the last drawScrollBar call, and unchanged when that call had a max of 0.
     */
    private int thumbHeight;
    /**
     * cellWidth through gridTop are set in runGridMenu step 0 and used by every later step to
     * place cells, lines and the cursor box.
     */
    private int cellWidth;
    private int gridOffsetX;
    private int gridColumns;
    private int gridRows;
    private int gridLeft;
    private int gridTop;
    /**
     * Despite its name, holds the number of grid rows the unlocked levels need, raised to at least
     * gridRows. It serves as the scroll bar's max.
     */
    private int pageCount;
    /**
     * cursorCol and cursorRow give the cursor's cell relative to firstVisible. They are recomputed
     * only in step 4, so step 0 still sees the values from the last visit.
     */
    private int cursorCol;
    private int cursorRow;
    /**
     * Level index under the cursor. Moves in step 4 stay within 0..getLastUnlocked().
     */
    private int cursorIndex;
    /**
     * Level index drawn in the top-left visible cell. Scrolling changes it by whole rows.
     */
    private int firstVisible;
    /**
     * 0 draws level thumbnails with BoardScreen.drawLevelThumb, 1 draws GameEngine.drawButton
     * buttons.
     */
    private int variant;
    /**
     * boxWidth and boxHeight are set by initBlinkBox. Both outline helpers use them.
     */
    private int boxWidth;
    private int boxHeight;
    /**
     * blinkFrame cycles 0..3, blinkDelay counts frames down to the next advance, and blinkSet
     * picks the flashColors row and the speed.
     */
    private int blinkFrame;
    private int blinkDelay;
    private int blinkSet;
    /**
     * sliderId is the text shown. sliderMin, sliderMax and sliderValue are vertical text offsets
     * in 1/64 px units.
     */
    private int sliderId;
    private int sliderMin;
    private int sliderMax;
    private int sliderValue;
    /**
     * boxLeft through boxBottom give the text window of the slider screens. setupSlider also
     * passes them to GameEngine.setWrapRect.
     */
    private int boxLeft;
    private int boxTop;
    private int boxRight;
    private int boxBottom;
    /**
     * Scale of the board glyphs in runBoardIntro: the smaller of screenWidth / 40 and screenHeight
     * / 30.
     */
    private int tileSize;
    /**
     * First holds screenHeight / 30 while tileSize is chosen. Later it holds the 1..12 state of
     * the scrambled cell order.
     */
    private int seed;
    /**
     * Top-left of the 8-aligned board in runBoardIntro. runTitle reuses the pair for the title
     * image.
     */
    private int imageX;
    private int imageY;
    /**
     * Top-left of the unrounded board. The letter cells are placed from this point.
     */
    private int baseX;
    private int baseY;
    /**
     * Board size rounded up to a multiple of 8. runTitle reuses boardHeight as the height of the
     * prompt strip.
     */
    private int boardWidth;
    private int boardHeight;

    /**
     * Clears sizeKnown so that run waits for a fresh sizeChanged, then starts the thread that
     * executes run.
     */
    public final void start(chokeshinMidlet owner) {
        midlet = owner;
        sizeKnown = false;
        paused = false;
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Sets paused, which makes run only watch for key 5 and makes paint draw the title instead of
     * the back buffer. The music players are stopped and closed here. Resuming restarts tracks 6
     * and 4 only when getMode() is 2.
     */
    public final void hideNotify() {
        paused = true;
        GameEngine.stopAllPlayers();
        GameEngine.closeAllPlayers();
    }

    /**
     * The sizes passed in are ignored. run reads getWidth and getHeight itself once this flag is
     * set.
     */
    public final void sizeChanged(int w, int h) {
        sizeKnown = true;
    }

    /**
     * While paused, points GameEngine at the screen Graphics and draws a white screen with the
     * title and, once loaded, text 9. Otherwise it copies the whole back buffer. run calls
     * resetGraphics on each unpaused frame to point GameEngine back at the buffer.
     */
    public final void paint(Graphics graphics) {
        if (paused) {
            GameEngine.setGraphics(graphics);
            GameEngine.fillRect(0, 0, screenWidth, screenHeight, 0xFFFFFF);
            int left = 0;
            int top = 0;
            if (GameEngine.isReady()) {
                // 9 glyphs 11 px apart, with the last pulled 8 px left, span 91 px. 5 rows at
                // scale 2 give the 10 px height. Until GameEngine is ready the title sits at
                // 0, 0.
                left = GameEngine.centerX((titleGlyphs.length * 11) - 8);
                top = GameEngine.centerY(10);
            }
            for (int i = 0; i < titleGlyphs.length; i++) {
                GameEngine.drawGlyph(titleGlyphs[i], (left + (11 * i)) - (i > 7 ? 8 : 0), top, 2, 0, 0xFFFFFF, false);
            }
            if (GameEngine.isLoaded()) {
                GameEngine.setFont(1);
                GameEngine.setTextColor(0);
                // Text 9 sits 15 px below the title: the title's 10 px height plus a 5 px gap.
                GameEngine.drawText(9, GameEngine.centerX(GameEngine.getTextWidth(9, 1)), top + 10 + 5, 0, 1);
            }
        } else if (backBuffer != null) {
            graphics.drawImage(backBuffer, 0, 0, 0);
        }
    }

    /**
     * Splits the screen between the intro at the top and the menu below midY. Example with
     * screenHeight 320 and a measured menu height of 99: menuHeight is 100, below 160, so midY is
     * 160. Then 160 > 12 turns on the header and leaves 148. Then 148 > 5 turns on the bonus line
     * and leaves 141, so starRows is 141 / 8 = 17 and introY is 16 + 136 = 152. If the menu is
     * taller than half the screen, midY leaves exactly menuHeight below it.
     */
    private final void initLayout() {
        int menuHeight = MenuScreen.measureHeight() + 1;
        midY = menuHeight < screenHeight / 2 ? screenHeight / 2 : screenHeight - menuHeight;
        int space = midY;
        showHeader = false;
        showStars = false;
        showBonus = false;
        // The 12 px reserve is the title row: glyphs at y 2 with a height of 10.
        if (space > 12) {
            showHeader = true;
            space -= 12;
            if (space > 5) {
                showBonus = true;
                introY = 16;
                space -= 7;
                starRows = space / 8;
                if (starRows > 0) {
                    showStars = true;
                    starBaseY = 14;
                    starDelay = 0;
                    starFrame = 24;
                }
                introY += 8 * starRows;
            }
        }
        introPhase = 0;
    }

    /**
     * Draws the bar frame and saves its geometry. The track between the two 9 px caps is height -
     * 18 px. The thumb height is that track scaled by value / max. Example: height 200, max 10,
     * value 4 gives a track of 182 and a thumb of 182 * 4 / 10 = 72 px. A thumb that rounds to 0
     * is raised to 1.
     */
    private final void drawScrollBar(int x, int y, int height, int max, int value) {
        // The frame is grey when max equals value: everything fits, and setScrollBar then draws no
        // thumb.
        int color = max == value ? 0xe0e0e0 : 0x4169ff;
        // rounded caps at both ends, drawn from the 9x9 bit mask
        for (int row = 0; row < 9; row++) {
            int bit = 256;
            int mask = cornerMask[row];
            for (int col = 0; col < 9; col++) {
                if ((mask & bit) != 0) {
                    GameEngine.fillRect(x + col, y + row, 1, 1, color);
                    // Row r of the mask is drawn at y + r and again at y + height - 1 - r. This
                    // turns the top cap upside down to form the bottom cap.
                    GameEngine.fillRect(x + col, (y + height) - row - 1, 1, 1, color);
                }
                bit >>= 1;
            }
        }

        // Both grey side lines and the white track fill only the space between the caps, which is
        // why 9 px are skipped at each end.
        GameEngine.fillRect(x, y + 9, 1, height - 18, 0xe0e0e0);
        GameEngine.fillRect((x + 9) - 1, y + 9, 1, height - 18, 0xe0e0e0);
        GameEngine.fillRect(x + 1, y + 9, 7, height - 18, 0xffffff);
        scrollBarX = x;
        scrollBarY = y;
        scrollBarHeight = height;
        scrollBarMax = max;
        scrollBarValue = value;
        // With a max of 0 the division is skipped, and thumbHeight keeps its previous value.
        if (scrollBarMax != 0) {
            thumbHeight = ((scrollBarHeight - 18) * scrollBarValue) / scrollBarMax;
            if (thumbHeight < 1) {
                thumbHeight = 1;
            }
        }
    }

    /**
     * Moves the thumb to position, in the same units as the max given to drawScrollBar. It clears
     * the track first, so only one thumb is visible. Example: track 182, max 10, position 3 puts
     * the thumb 182 * 3 / 10 = 54 px below the top cap.
     */
    private final void setScrollBar(int position) {
        // Returns when max equals value. The whole content fits, so drawScrollBar drew a grey
        // frame and no thumb is wanted.
        if (scrollBarMax == scrollBarValue) {
            return;
        }
        GameEngine.fillRect(scrollBarX + 1, scrollBarY + 9, 7, scrollBarHeight - 18, 0xffffff);
        int thumbY = scrollBarY + 9 + ((position * (scrollBarHeight - 18)) / scrollBarMax);
        // A thumb that would run into the bottom cap is pulled up to end exactly where the cap
        // starts.
        if ((thumbY + thumbHeight) > ((scrollBarY + scrollBarHeight) - 9)) {
            thumbY = (scrollBarY + scrollBarHeight) - 9 - thumbHeight;
        }
        int color = 0xb0b0ff;
        if (thumbHeight > 3) {
            color = 0xe0e0e0;
        }
        // The thumb is a 7 px wide outer block with a 5 px core inset by 1 px on each side. A
        // thumb of 1 or 2 px therefore shows only its outer colour.
        GameEngine.fillRect(scrollBarX + 1, thumbY, 7, thumbHeight, color);
        GameEngine.fillRect(scrollBarX + 2, thumbY + 1, 5, thumbHeight - 2, 0x4169ff);
    }

    /**
     * Starts the slow cursor blink used while browsing the grid: colour row 0, and one colour step
     * per 6 frames.
     */
    private final void initBlinkBox(int width, int height) {
        blinkFrame = 0;
        blinkDelay = 5;
        boxWidth = width;
        boxHeight = height;
        blinkSet = 0;
    }

    /**
     * Switches to colour row 1 with a delay of 2, so the colours advance every 3 frames after a
     * level is chosen.
     */
    private final void resetBlink() {
        blinkFrame = 0;
        blinkDelay = 2;
        blinkSet = 1;
    }

    /**
     * Paints white over exactly the two outlines that animateBlinkBox draws, at offsets 1 and 2.
     * The cursor box can then move without leaving a frame behind.
     */
    private final void clearBlinkBox(int x, int y) {
        GameEngine.drawOutline(x + 1, y + 1, boxWidth - 1, boxHeight - 1, 0xffffff);
        GameEngine.drawOutline(x + 2, y + 2, boxWidth - 3, boxHeight - 3, 0xffffff);
    }

    /**
     * Advances blinkFrame when the countdown reaches 0. With a delay of 5, the counts run 5, 4, 3,
     * 2, 1, 0, so the colours change on every 6th call; with 2 they change on every 3rd. The box
     * is drawn on every call, so it must be cleared before it moves.
     */
    private final void animateBlinkBox(int x, int y) {
        if (blinkDelay == 0) {
            blinkDelay = blinkSet == 0 ? 5 : 2;
            blinkFrame++;
            blinkFrame &= 3;
        } else {
            blinkDelay--;
        }

        GameEngine.drawOutline(x + 1, y + 1, boxWidth - 1, boxHeight - 1, flashColors[blinkSet][blinkFrame]);
        // Precedence reads this as (blinkFrame + 1) & 3, so frame 3 pairs with colour 0.
        GameEngine.drawOutline(x + 2, y + 2, boxWidth - 3, boxHeight - 3, flashColors[blinkSet][blinkFrame + 1 & 3]);
    }

    /**
     * Draws one line of the level info: the label at x 38, the number right-aligned about 10 px
     * from the right edge, and a dotted leader between them. The dots stop 1 px before where the
     * full number starts.
     */
    private final void drawScoreLine(int textId, byte value, int y) {
        GameEngine.drawText(textId, 38, y, 3, 1);
        GameEngine.drawNumber(value, 3, false, screenWidth - 10 - GameEngine.measureNumber(value % 10, 3, false, 1), y, 3, 1);
        int dotsEnd = screenWidth - 10 - GameEngine.measureNumber(value, 3, false, 1);
        dotsEnd -= 1;
        int dotX = 38 + GameEngine.getTextWidth(textId, 1);
        dotX++;
        // dotted leader between the label and the value, aligned to a 3px grid
        if (dotX % 3 != 0) {
            dotX = 3 * (dotX / 3) + 3;
        }
        for (; dotX < dotsEnd; dotX += 3) {
            GameEngine.drawPoint(dotX, y - 1, 0xe0e0e0);
        }
    }

    /**
     * State 0 lasts one frame. It clears the buffer and sends control to the logo with step and
     * counter reset.
     */
    private final void resetToStart() {
        GameEngine.fillRect(0, 0, screenWidth, screenHeight, 0xffffff);
        counter = 0;
        step = 0;
        state = 1;
    }

    /**
     * Step 0 draws the image centred once and frees it at once. Step 1 then holds the screen until
     * counter reaches 100, which is 101 frames or at least about two seconds at the 20 ms frame
     * floor, and moves to state 2.
     */
    private final void loadLogo() {
        if (step == 0) {
            loadedImage = GameEngine.loadImageParts("/m.H", "/m.P", "", "/m.D");
            int width = loadedImage.getWidth();
            int height = loadedImage.getHeight();
            GameEngine.drawImagePart(loadedImage, GameEngine.centerX(width), GameEngine.centerY(height), width, height, 0, 0);
            loadedImage = null;
            System.gc();
            step++;
            counter = 0;
            return;
        }
        if (counter == 100) {
            counter = 0;
            step = 0;
            state = 2;
            return;
        } else {
            counter++;
            return;
        }
    }

    /**
     * Board intro in five steps: size the board, grow a filled rectangle from the centre, reveal
     * 12 letter cells in a scrambled order, hold for 100 frames, then wipe the board from top and
     * bottom.
     */
    private final void runBoardIntro() {
        switch (step) {
            default:
                break;

            case 0:
                GameEngine.fillRect(0, 0, screenWidth, screenHeight, 0xffffff);
                // Example on a 240x320 screen: 240 / 40 = 6 and 320 / 30 = 10, so tileSize is 6.
                // That gives boardWidth 151 and boardHeight 118, which are rounded up below to 152
                // and 120.
                tileSize = screenWidth / 40;
                seed = screenHeight / 30;
                if (tileSize > seed) {
                    tileSize = seed;
                }
                boardWidth = 20 * tileSize + 16 + 15;
                boardHeight = 15 * tileSize + 16 + 12;
                baseX = GameEngine.centerX(boardWidth);
                baseY = GameEngine.centerY(boardHeight);
                // Rounding up to multiples of 8 matters for step 1. counter grows in steps of 8
                // from 0, so it can hit both sizes exactly, and the equality test that ends the
                // step can then succeed.
                if ((boardWidth & 7) != 0) {
                    boardWidth = (boardWidth - (boardWidth & 7)) + 8;
                }
                if ((boardHeight & 7) != 0) {
                    boardHeight = (boardHeight - (boardHeight & 7)) + 8;
                }
                imageX = GameEngine.centerX(boardWidth);
                imageY = GameEngine.centerY(boardHeight);
                step++;
                counter = 0;
                break;

            // Width and height both follow counter but stop at their board sizes. The rectangle
            // therefore grows as a square and then only widens. With 152x120, height stops at
            // counter 120 and the step ends at counter 152.
            case 1:
                int width = counter;
                if (width > boardWidth) {
                    width = boardWidth;
                }
                int height = counter;
                if (height > boardHeight) {
                    height = boardHeight;
                }
                GameEngine.fillRect(GameEngine.centerX(width), GameEngine.centerY(height), width, height, 0xff0000);
                if (width == boardWidth && height == boardHeight) {
                    loadedImage = GameEngine.loadImageParts("/a.H", "/a.P", "", "/a.D");
                    if (loadedImage != null) {
                        // Copies four 4x4 pieces from the loaded image, at source offsets (0,0),
                        // (4,0), (0,4) and (4,4), onto the four corners of the rounded board.
                        GameEngine.drawImagePart(loadedImage, imageX, imageY, 4, 4, 0, 0);
                        GameEngine.drawImagePart(loadedImage, (imageX + boardWidth) - 4, imageY, 4, 4, 4, 0);
                        GameEngine.drawImagePart(loadedImage, imageX, (imageY + boardHeight) - 4, 4, 4, 0, 4);
                        GameEngine.drawImagePart(loadedImage, (imageX + boardWidth) - 4, (imageY + boardHeight) - 4, 4, 4, 4, 4);
                        loadedImage = null;
                        System.gc();
                    }
                    // Any start value from 1 to 12 works, because multiplying by 7 mod 13 never
                    // yields 0.
                    seed = GameEngine.randomRange(1, 12);
                    counter = 0;
                    step++;
                } else {
                    counter += 8;
                }
                break;

            case 2:
                if ((counter & 3) == 0) {
                    // step through the 12 cells in a scrambled order
                    seed = (7 * seed) % 13;
                    int col = (seed - 1) % 4;
                    int row = (seed - 1) % 3;
                    // Cells are 5 * tileSize + 5 px apart across and 5 * tileSize + 6 px apart
                    // down, starting 8 px inside the unrounded board.
                    GameEngine.drawGlyph(letterGlyphs[pieceIndex[col + (row << 2)]], (baseX + 8) + (col * ((5 * tileSize) + 5)), (baseY + 8) + (row * ((5 * tileSize) + 6)), tileSize, 0xffff00, 0xff0000, true);
                }
                // counter 0..48 gives 13 frames where counter & 3 is 0. The 13th draw repeats the
                // first cell.
                if (counter == 48) {
                    counter = 0;
                    step++;
                } else {
                    counter++;
                }
                break;

            case 3:
                if (counter == 100) {
                    counter = 0;
                    step++;
                } else {
                    counter++;
                }
                break;

            case 4:
                // Each frame paints one 4 px strip moving down from the top and one moving up from
                // the bottom. The strips cross in the middle and continue until counter reaches
                // boardHeight.
                if (counter < boardHeight) {
                    GameEngine.fillRect(imageX, imageY + counter, boardWidth, 4, 0xffffff);
                    GameEngine.fillRect(imageX, (imageY + boardHeight) - counter - 4, boardWidth, 4, 0xffffff);
                    counter += 4;
                    break;
                }
                GameEngine.fillRect(0, 0, screenWidth, screenHeight, 0xffffff);
                counter = 0;
                step = 0;
                // State 3 (runLanguageMenu) is only entered on the first run; otherwise the intro
                // goes straight to state 4.
                state = GameEngine.isFirstRun() ? (byte) 3 : (byte) 4;
                break;
        }
    }

    /**
     * The first frame starts menu sequence 0. MenuScreen then runs each frame until it reports
     * stopped, and control moves to the sound menu.
     */
    private final void runLanguageMenu() {
        if (step == 0) {
            step++;
            showMenu((byte) 0);
        }
        MenuScreen.update();
        MenuScreen.render();
        if (MenuScreen.isStopped()) {
            counter = 0;
            step = 0;
            state = 4;
        }
    }

    /**
     * Same pattern as runLanguageMenu with sequence 1, ending in the title state.
     */
    private final void runSoundMenu() {
        if (step == 0) {
            step++;
            showMenu((byte) 1);
        }
        MenuScreen.update();
        MenuScreen.render();
        if (MenuScreen.isStopped()) {
            counter = 0;
            step = 0;
            state = 5;
        }
    }

    /**
     * Title in five steps: draw the image, animate lines at the four panels, grow the prompt
     * strip, blink the prompt until a key is pressed, then wipe in 8 px bands and open the main
     * menu. The panel colours and the prompt are drawn after the switch, from the flags set inside
     * it.
     */
    private final void runTitle() {
        boolean blinkPanels = false;
        boolean showPrompt = false;
        boolean clearPrompt = false;
        switch (step) {
            case 0:
                try {
                    loadedImage = Image.createImage("/ttl.png");
                } catch (Exception ignored) {
                }
                GameEngine.fillRect(0, 0, screenWidth, screenHeight, 0x0e1d63);
                int width = loadedImage.getWidth();
                int height = loadedImage.getHeight();
                imageX = GameEngine.centerX(width);
                imageY = GameEngine.centerY(height);
                GameEngine.drawImagePart(loadedImage, imageX, imageY, width, height, 0, 0);
                loadedImage = null;
                System.gc();
                counter = 0;
                step++;
                break;

            case 1:
                counter++;
                for (int px = 0; px < 2; px++) {
                    for (int py = 0; py < 2; py++) {
                        // Panel starts are delayed 0, 30, 60 and 90 frames for (0,0), (0,1), (1,0)
                        // and (1,1). Each horizontal line grows for lengths 1..25, and the
                        // vertical line follows 15 frames later. The last vertical line therefore
                        // finishes at counter 130, and the panels blink from counter 132.
                        int length = counter - (15 * ((4 * px) + (2 * py)));
                        int lineX = imageX + panelX[px];
                        if (px == 0) {
                            // For the left panels the line grows leftward: its start moves left by
                            // one pixel per frame while its length grows.
                            lineX += 5 - length;
                        }
                        int lineY = imageY + panelY[py];
                        if (py == 0) {
                            lineY += 4;
                        }
                        if (length > 0 && length < 26) {
                            GameEngine.fillRect(lineX, lineY, length, 1, 0);
                        }
                        if (px == 0) {
                            lineX += length - 1;
                        }
                        length -= 15;
                        if (py == 0) {
                            // For the upper panels the vertical line grows upward from the panel,
                            // so its top moves up as its length grows.
                            lineY += (-length) + 1;
                        }
                        if (length > 0 && length < 26) {
                            GameEngine.fillRect(lineX, lineY, 1, length, 0);
                        }
                    }

                }

                if (counter > 131) {
                    blinkPanels = true;
                    if (counter >= 150) {
                        GameEngine.setTextColor(0x4169ff);
                        GameEngine.setFont(1);
                        // boardHeight now holds the prompt strip height: font offset 3 plus 4 px.
                        // The strip is filled and cleared from screenHeight - 22.
                        boardHeight = GameEngine.getFontOffset(3) + 4;
                        counter = 0;
                        step++;
                        GameEngine.playTrack(6);
                    }
                }
                break;

            case 2:
                counter++;
                // The strip width grows as counter squared over 8. On a 240 px screen, counter 43
                // gives 231 px and counter 44 gives 242, which is clamped to 240 and ends the
                // step.
                int barWidth = (counter * counter) >> 3;
                if (barWidth > screenWidth) {
                    barWidth = screenWidth;
                    counter = 0;
                    step++;
                }
                GameEngine.fillRect(0, screenHeight - 22, barWidth, boardHeight, 0xffffff);
                blinkPanels = true;
                break;

            case 3:
                // counter & 63 equal to 0 shows the prompt and 32 clears it, so the prompt is on
                // for 32 frames and off for 32.
                if ((counter & 31) == 0) {
                    if ((counter & 32) == 0) {
                        showPrompt = true;
                    } else {
                        clearPrompt = true;
                    }
                }
                blinkPanels = true;
                counter++;
                if (GameEngine.wasAnyKeyDown()) {
                    counter = 0;
                    step++;
                    GameEngine.playTrack(9);
                }
                break;

            case 4:
                // A band at 8 * counter from the top and one ending 8 * (counter + 1) from the
                // bottom are painted each frame. They meet once 16 * (counter + 1) reaches the
                // height, but the step runs on until 4 * counter exceeds screenHeight.
                GameEngine.fillRect(0, counter << 3, screenWidth, 8, 0xffffff);
                GameEngine.fillRect(0, screenHeight - ((counter + 1) << 3), screenWidth, 8, 0xffffff);
                if ((counter & 4) == 0) {
                    showPrompt = true;
                } else {
                    clearPrompt = true;
                }
                if ((counter << 2) > screenHeight) {
                    clearPrompt = true;
                    showPrompt = false;
                    // openMainMenu(true) sets a new state and resets introPhase, so the main
                    // menu's intro animation starts from its beginning.
                    openMainMenu(true);
                } else {
                    counter++;
                }
                break;
        }
        // Every 32 frames each panel gets a 7x7 border and a 5x5 fill in a freshly picked blink
        // colour.
        if (blinkPanels && (counter & 31) == 0) {
            for (int px = 0; px < 2; px++) {
                for (int py = 0; py < 2; py++) {
                    GameEngine.fillRect((imageX + panelX[px]) - 1, (imageY + panelY[py]) - 1, 7, 7, 0);
                    GameEngine.fillRect(imageX + panelX[px], imageY + panelY[py], 5, 5, blinkColors[GameEngine.randomRange(0, 3)]);
                }

            }

        }
        // The clear runs before the draw. A frame that sets both, as the last frame of step 4 does
        // with showPrompt turned off, therefore ends with an empty strip.
        if (clearPrompt) {
            GameEngine.fillRect(0, screenHeight - 22, screenWidth, boardHeight, 0xffffff);
        }
        if (showPrompt) {
            GameEngine.drawText(26, 10, screenHeight - 22, 0, 1);
        }
    }

    /**
     * Draws one step of the intro above midY, then updates and draws the menu below it.
     */
    private final void updateMenuFrame() {
        updateIntro();
        MenuScreen.update();
        MenuScreen.render();
    }

    /**
     * Calls GameEngine.resetKeys each time the canvas becomes visible again.
     */
    public final void showNotify() {
        GameEngine.resetKeys();
    }

    /**
     * Scrolling text box for help and about. Step 0 grows the box from the centre, step 1 draws
     * the scroll bar, and step 2 moves the text by 30 px per key press. sliderValue >> 6 is the
     * text offset in pixels handed to wrapText.
     */
    private final void runSliderMenu() {
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        boolean redrawText = false;
        boolean drawBox = false;
        int borderColor = 0;
        switch (step) {
            default:
                break;

            case 0:
                // box grows from the centre until it reaches its full size
                counter += boxRight - boxLeft >> 6;
                x = (boxLeft + boxRight) - counter >> 1;
                width = counter;
                y = (boxTop + boxBottom) - counter >> 1;
                height = counter;
                // On the last growth frame the box is drawn 2 px larger on every side with a grey
                // border. It frames the text window as well as the text.
                if (width >= boxRight - boxLeft || height >= boxBottom - boxTop) {
                    x = boxLeft - 2;
                    y = boxTop - 2;
                    width = (boxRight - boxLeft) + 4;
                    height = (boxBottom - boxTop) + 4;
                    borderColor = 0xe0e0e0;
                    counter = 0;
                    step++;
                }
                drawBox = true;
                break;

            case 1:
                // 1920 is one key step, 30 px in 1/64 px units. The thumb shows one step as a
                // share of the full scroll range.
                drawScrollBar(screenWidth - 11, boxTop - 2, (boxBottom - boxTop) + 4, sliderMax - sliderMin, 1920);
                counter = 0;
                step++;
                break;

            case 2:
                int previousValue = sliderValue;
                if (counter == 0) {
                    redrawText = true;
                    counter++;
                }
                if (!submitted) {
                    if (GameEngine.isKeyPressed(2)) {
                        // Key 2 raises the offset, moving the text down toward sliderMax, which is
                        // where it starts. Key 8 lowers it toward sliderMin. Both are clamped, so
                        // a press at either end changes nothing and nothing is redrawn.
                        sliderValue += 1920;
                    }
                    if (GameEngine.isKeyPressed(8)) {
                        sliderValue -= 1920;
                    }
                    if (sliderValue < sliderMin) {
                        sliderValue = sliderMin;
                    }
                    if (sliderValue > sliderMax) {
                        sliderValue = sliderMax;
                    }
                    if (previousValue != sliderValue) {
                        redrawText = true;
                    }
                }
                // Once key 10 is pressed, submitted stays set, the arrows are ignored and the
                // text area is cleared.
                if (GameEngine.isKey10Pressed()) {
                    submitted = true;
                    GameEngine.releaseKey(10);
                    GameEngine.fillRect(0, boxTop - 2, screenWidth, boxBottom, 0xffffff);
                }
                break;
        }
        if (drawBox) {
            GameEngine.fillRect(x, y, width, height, 0xffffff);
            GameEngine.drawOutline(x, y, width, height, borderColor);
        }
        if (redrawText) {
            GameEngine.setFont(1);
            GameEngine.setTextColor(0x4169ff);
            GameEngine.wrapText(true, sliderId, sliderValue >> 6);
            // The scroll position is the distance already scrolled. Example: three presses of key
            // 8 from the start give 3 * 1920 = 5760, measured against a range of sliderMax -
            // sliderMin.
            setScrollBar(sliderMax - sliderValue);
        }
    }

    /**
     * Level grid shared by the level select (variant 0, thumbnails) and records (variant 1,
     * buttons). Steps: lay out, draw lines, draw one cell per frame, draw the scroll bar, browse,
     * then a chosen-level wipe (5) or back (6). The top 13 px and bottom 49 px stay outside the
     * grid; the bottom part holds the level info.
     */
    private final void runGridMenu() {
        boolean scrolled = false;
        int itemWidth;
        int itemHeight;
        if (variant == 0) {
            itemWidth = 41;
            itemHeight = 41 + 4;
        } else {
            itemWidth = 24 + 2;
            itemHeight = 24 + 2;
        }
        int rowHeight = itemHeight;
        switch (step) {
            default:
                break;

            case 0:
                GameEngine.fillRect(0, 0, screenWidth, screenHeight, 0xffffff);
                showFullScreenMenu(variant != 0 ? (byte) 7 : (byte) 4);
                // Example at 240x320 with thumbnails: 227 / 41 gives 5 columns, each cell 225 / 5
                // = 45 px wide with the item inset 2 px and the grid inset 1 px. 258 / 45 gives 5
                // rows, and the leftover 33 px is split to put gridTop at 13 + 16 = 29.
                gridColumns = (screenWidth - 11 - 2) / itemWidth;
                cellWidth = (screenWidth - 11 - 4) / gridColumns;
                gridOffsetX = (cellWidth - itemWidth) >> 1;
                gridLeft = ((screenWidth - 11 - 1) - (gridColumns * cellWidth)) >> 1;
                gridRows = (screenHeight - 49 - 13) / rowHeight;
                gridTop = 13 + (((screenHeight - 49 - 13) - (gridRows * rowHeight)) >> 1);
                // Number of rows the unlocked levels fill, rounded up. Example: 21 levels in 5
                // columns need 5 rows. It is raised to at least gridRows so the scroll bar shows
                // no thumb when everything fits.
                pageCount = (GameEngine.getLastUnlocked() + 1) / gridColumns;
                if (pageCount * gridColumns < GameEngine.getLastUnlocked() + 1) {
                    pageCount++;
                }
                if (pageCount < gridRows) {
                    pageCount = gridRows;
                }
                // scroll so the cursor sits in the middle row, without running past the last level
                firstVisible = (cursorIndex - cursorCol) - ((gridRows >> 1) * gridColumns);
                while ((firstVisible + (gridColumns * (gridRows - 1))) > GameEngine.getLastUnlocked()) {
                    firstVisible -= gridColumns;
                }
                if (firstVisible < 0) {
                    firstVisible = 0;
                }
                step++;
                break;

            case 1:
                int lineY = gridTop;
                for (int row = 0; row < gridRows + 1; row++) {
                    // Only lines strictly between the top margin and the info panel are drawn. The
                    // line at gridTop is therefore skipped when gridTop is exactly 13.
                    if (lineY > 13 && lineY < screenHeight - 49) {
                        GameEngine.fillRect(gridLeft + 2, lineY, (gridColumns * cellWidth) - 3, 1, 0xe0e0e0);
                    }
                    lineY += rowHeight;
                }

                int lineX = gridLeft + cellWidth;
                for (int col = 1; col < gridColumns; col++) {
                    GameEngine.fillRect(lineX, 13, 1, screenHeight - 13 - 49, 0xe0e0e0);
                    lineX += cellWidth;
                }

                step++;
                // Starting at -gridColumns first draws the partial row above the view. Negative
                // counters are placed one rowHeight above gridTop at column counter + gridColumns.
                counter = -gridColumns;
                break;

            case 2:
                // Drawing ends after the last unlocked level or after gridRows + 1 rows, whichever
                // comes first.
                if (counter == GameEngine.getLastUnlocked() + 1 || counter == gridColumns * (gridRows + 1)) {
                    counter = 0;
                    step++;
                    break;
                }
                if (variant == 0) {
                    if (counter >= 0) {
                        BoardScreen.drawLevelThumb((byte) (counter + firstVisible), 3 + gridOffsetX + gridLeft + ((counter % gridColumns) * cellWidth), 3 + gridTop + ((counter / gridColumns) * rowHeight), 13, screenHeight - 49);
                    } else {
                        BoardScreen.drawLevelThumb((byte) (counter + firstVisible), 3 + gridOffsetX + gridLeft + ((counter + gridColumns) * cellWidth), 3 + gridTop - rowHeight, 13, screenHeight - 49);
                    }
                } else if (counter + firstVisible >= 0) {
                    if (counter >= 0) {
                        GameEngine.drawButton(counter + firstVisible < 0 || counter + firstVisible > GameEngine.getLastUnlocked(), GameEngine.getLevelState((byte) (counter + firstVisible)), 3 + gridOffsetX + gridLeft + ((counter % gridColumns) * cellWidth), 3 + gridTop + ((counter / gridColumns) * rowHeight), 3, 0xe0e0e0, 13, screenHeight - 49);
                    } else {
                        GameEngine.drawButton(counter + firstVisible < 0 || counter + firstVisible > GameEngine.getLastUnlocked(), GameEngine.getLevelState((byte) (counter + firstVisible)), 3 + gridOffsetX + gridLeft + ((counter + gridColumns) * cellWidth), 3 + gridTop - rowHeight, 3, 0xe0e0e0, 13, screenHeight - 49);
                    }
                }
                counter++;
                break;

            case 3:
                // max pageCount against value gridRows makes the bar grey and thumbless whenever
                // all rows fit.
                drawScrollBar(screenWidth - 11, 13, screenHeight - 13 - 49, pageCount, gridRows);
                initBlinkBox(cellWidth, rowHeight);
                step++;
                counter = 0;
                break;

            case 4:
                clearBlinkBox(gridLeft + (cellWidth * cursorCol), gridTop + (rowHeight * cursorRow));
                int previousIndex = cursorIndex;
                // Only one direction is handled per frame because of the else-if chain. Down jumps
                // a full row, or to the last unlocked level when less than a row remains. Example:
                // last level 20, 5 columns, cursor 17: 17 is not below 16, so the cursor goes to
                // 20. From 12 it goes to 17.
                if (GameEngine.isKeyPressed(4) && cursorIndex > 0) {
                    cursorIndex--;
                } else if (GameEngine.isKeyPressed(6) && cursorIndex < GameEngine.getLastUnlocked()) {
                    cursorIndex++;
                } else if (GameEngine.isKeyPressed(2) && cursorIndex >= gridColumns) {
                    cursorIndex -= gridColumns;
                } else if (GameEngine.isKeyPressed(8)) {
                    cursorIndex = cursorIndex < (GameEngine.getLastUnlocked() - gridColumns) + 1 ? cursorIndex + gridColumns : GameEngine.getLastUnlocked();
                }
                if (previousIndex != cursorIndex) {
                    GameEngine.playTrack(7);
                }
                // A cursor outside the view scrolls by exactly one row per frame. Each step
                // changes the cursor by at most one row, so one row is always enough.
                if (cursorIndex < firstVisible) {
                    firstVisible -= gridColumns;
                    scrolled = true;
                }
                if (cursorIndex >= firstVisible + (gridColumns * gridRows)) {
                    firstVisible += gridColumns;
                    scrolled = true;
                }
                // counter 0 marks the first frame of step 4. It forces the button text, scroll bar
                // and info panel to be drawn once even when nothing has moved.
                if (previousIndex != cursorIndex || counter == 0) {
                    MenuScreen.setRightButtonText(GameEngine.isLevelUnlocked((byte) cursorIndex) ? (byte) 59 : (byte) 60);
                }
                // Select and back are ignored on the frame the cursor moved and on the first
                // frame. A locked level only plays track 12 and stays in step 4. Back skips step 5
                // and goes straight to step 6.
                if (previousIndex == cursorIndex && counter != 0) {
                    if (GameEngine.isKeyPressed(5) || GameEngine.isKey11Pressed()) {
                        GameEngine.releaseKey(11);
                        if (GameEngine.isLevelUnlocked((byte) cursorIndex)) {
                            counter = 0;
                            step++;
                            GameEngine.playTrack(9);
                        } else {
                            GameEngine.playTrack(12);
                        }
                    } else if (GameEngine.isKey10Pressed()) {
                        GameEngine.releaseKey(10);
                        counter = 0;
                        step += 2;
                        GameEngine.playTrack(0);
                    }
                }
                if (scrolled) {
                    // A scroll redraws the whole view, including the partial rows above and below,
                    // starting one row before firstVisible. Buttons outside 0..getLastUnlocked()
                    // are passed as disabled.
                    int level = firstVisible - gridColumns;
                    if (variant == 0) {
                        for (int row = -1; row < gridRows + 1; row++) {
                            for (int col = 0; col < gridColumns; col++) {
                                BoardScreen.drawLevelThumb((byte) level++, 3 + gridOffsetX + gridLeft + (col * cellWidth), 3 + gridTop + (row * rowHeight), 13, screenHeight - 49);
                            }

                        }

                    } else {
                        for (int row = -1; row < gridRows + 1; row++) {
                            for (int col = 0; col < gridColumns; col++) {
                                GameEngine.drawButton(level < 0 || level > GameEngine.getLastUnlocked(), GameEngine.getLevelState((byte) level++), 3 + gridOffsetX + gridLeft + (col * cellWidth), 3 + gridTop + (row * rowHeight), 3, 0xe0e0e0, 13, screenHeight - 49);
                            }

                        }
                    }
                }
                if (scrolled || counter == 0) {
                    setScrollBar(firstVisible / gridColumns);
                }
                // Recomputed after any scroll, so the blink box is drawn at the cursor's new cell
                // relative to the new firstVisible.
                cursorCol = (cursorIndex - firstVisible) % gridColumns;
                cursorRow = (cursorIndex - firstVisible) / gridColumns;
                animateBlinkBox(gridLeft + (cellWidth * cursorCol), gridTop + (rowHeight * cursorRow));
                if (previousIndex != cursorIndex || counter == 0) {
                    // Repaints the info panel below the grid: the level number, a divider, the
                    // level's button, two value lines, and a state text with the same dotted
                    // leader as drawScoreLine.
                    GameEngine.fillRect(0, screenHeight - 49 + 3, screenWidth, 31, 0xffffff);
                    GameEngine.setTextColor(0x4169ff);
                    GameEngine.setFont(1);
                    GameEngine.drawNumber(cursorIndex + 1, 2, true, 20, ((screenHeight + GameEngine.getFontOffset(3)) - 49) + 1, 3, 1);
                    GameEngine.fillRect(5, screenHeight - 49 + 2, screenWidth >> 1, 1, 0x4169ff);
                    GameEngine.drawButton(cursorIndex < 0 || cursorIndex > GameEngine.getLastUnlocked(), GameEngine.getLevelState((byte) cursorIndex), 10, screenHeight - 49 + 12, 3, 0x4169ff, 0, screenHeight);
                    GameEngine.setFont(0);
                    int textY = screenHeight - 49 + 12;
                    drawScoreLine(50, GameEngine.getLevelCount((byte) cursorIndex), textY);
                    textY += 10;
                    drawScoreLine(13, GameEngine.getLevelScore((byte) cursorIndex), textY);
                    textY += 10;
                    GameEngine.drawText(51, 38, textY, 3, 1);
                    // The state text id is 54 plus getLevelState for the cursor's level.
                    int lockTextId = 52 + GameEngine.getLevelState((byte) cursorIndex) + 2;
                    GameEngine.drawText(lockTextId, screenWidth - GameEngine.getTextWidth(lockTextId, 1) - 10, textY, 3, 1);
                    int dotsEnd = screenWidth - GameEngine.getTextWidth(lockTextId, 1) - 10 - 1;
                    int dotX = 38 + GameEngine.getTextWidth(51, 1);
                    dotX++;
                    if (dotX % 3 != 0) {
                        dotX = 3 * (dotX / 3) + 3;
                    }
                    for (; dotX < dotsEnd; dotX += 3) {
                        GameEngine.drawPoint(dotX, textY - 1, 0xe0e0e0);
                    }

                }
                if (counter == 0 && step == 4) {
                    counter++;
                }
                break;

            case 5:
                // The first frame switches the blink to the fast set and starts MenuScreen's
                // delay. Cell clearing starts on the next frame, with counter at 2.
                if (++counter == 1) {
                    resetBlink();
                    MenuScreen.startDelay((byte) 0);
                    break;
                }
                // wipe the cells one by one, leaving the selected one
                int cellCol = (counter >> 2) % gridColumns;
                int cellRow = ((counter >> 2) / gridColumns) - 1;
                if (cellCol + gridColumns * cellRow + firstVisible != cursorIndex) {
                    int cellX = 3 + gridLeft + (cellCol * cellWidth);
                    int cellY = 3 + gridTop + (cellRow * rowHeight);
                    // Partial rows are clipped by hand. Row -1 is filled from y 13 down to its
                    // lower edge, and row gridRows is filled down to the top of the info panel.
                    // Rows beyond that draw nothing.
                    if (cellRow == -1) {
                        GameEngine.fillRect(cellX, 13, cellWidth, cellY + rowHeight - 13, 0xffffff);
                    } else if (cellRow < gridRows) {
                        GameEngine.fillRect(cellX, cellY, cellWidth, rowHeight, 0xffffff);
                    } else if (cellRow == gridRows) {
                        GameEngine.fillRect(cellX, cellY, cellWidth, (screenHeight - 49) - cellY, 0xffffff);
                    }
                }
                // The blink box keeps animating in the fast colour set while the other cells are
                // wiped, until MenuScreen stops and selectLevel switches state.
                animateBlinkBox(gridLeft + (cellWidth * cursorCol), gridTop + (rowHeight * cursorRow));
                MenuScreen.update();
                MenuScreen.render();
                if (MenuScreen.isStopped()) {
                    GameEngine.fillRect(0, 0, screenWidth, screenHeight, 0xffffff);
                    selectLevel((byte) cursorIndex);
                }
                break;

            case 6:
                if (++counter == 1) {
                    // Clears only the grid area between the top margin and the info panel before
                    // the menu's delay starts.
                    GameEngine.fillRect(0, 13, screenWidth, screenHeight - 13 - 49, 0xffffff);
                    MenuScreen.startDelay((byte) 0);
                    break;
                }
                MenuScreen.update();
                MenuScreen.render();
                if (MenuScreen.isStopped()) {
                    // From the thumbnail grid, back can lead to the pause screen. Otherwise mode 1
                    // returns to the options screen and mode 0 to the main menu.
                    if (variant == 0 && MenuScreen.isPaused()) {
                        openPause();
                        GameEngine.selectTrackGroup(0);
                        GameEngine.stopAllPlayers();
                    } else if (mode == 1) {
                        openOptions(true);
                    } else {
                        openMainMenu(true);
                    }
                }
                break;
        }
        // Steps 5 and 6 update MenuScreen themselves, so it runs only once per frame.
        if (step < 5) {
            MenuScreen.update();
            MenuScreen.render();
        }
    }

    /**
     * Each open method starts a MenuScreen sequence in the area below midY, resets step and
     * counter, and selects the state whose handler runs that menu.
     */
    public final void openExitQuestion() {
        showMenu((byte) 3);
        counter = 0;
        step = 0;
        state = 7;
    }

    /**
     * With resetIntro, the intro above the menu is replayed from phase 0. Without it, the intro
     * stays where it was.
     */
    public final void openMainMenu(boolean resetIntro) {
        showMenu((byte) 2);
        MenuScreen.setSlotIndex(3, GameEngine.getMode());
        counter = 0;
        step = 0;
        state = 6;
        if (resetIntro) {
            introPhase = 0;
        }
    }

    public final void openOptions(boolean resetIntro) {
        showMenu((byte) 5);
        counter = 0;
        step = 0;
        state = 8;
        if (resetIntro) {
            introPhase = 0;
        }
    }

    public final void openLanguageList() {
        showMenu((byte) 6);
        counter = 0;
        step = 0;
        state = 9;
    }

    /**
     * Variant 1 shows lock buttons, and mode 1 returns to the options screen on back.
     */
    public final void openRecords(byte level) {
        variant = 1;
        cursorIndex = level;
        step = 0;
        counter = 0;
        state = 16;
        mode = 1;
    }

    /**
     * openResetQuestion and openProgressErased differ only in menu sequence and state. Both are
     * run by updateMenuFrame.
     */
    public final void openResetQuestion() {
        showMenu((byte) 8);
        counter = 0;
        step = 0;
        state = 10;
    }

    public final void openProgressErased() {
        showMenu((byte) 9);
        counter = 0;
        step = 0;
        state = 11;
    }

    /**
     * Places the text window between the menu's text top and bottom. The right edge at screenWidth
     * - 14 leaves room for the 9 px scroll bar at screenWidth - 11. The 2 px frame drawn in
     * runSliderMenu then ends 1 px left of the bar.
     */
    private final void setupSlider(int textId) {
        sliderId = textId;
        boxLeft = 3;
        boxTop = MenuScreen.computeTextTop() + 3;
        boxRight = screenWidth - 5 - 13 + 4;
        boxBottom = MenuScreen.computeTextBottom() - 2;
        GameEngine.setWrapRect(boxLeft, boxTop, boxRight, boxBottom);
        // Precedence gives (computeTextTop() + 2) << 6, the starting offset in 1/64 px. sliderMin
        // is lower by the value wrapText(false, ...) returns plus 2 px.
        sliderMax = MenuScreen.computeTextTop() + 2 << 6;
        GameEngine.setFont(1);
        // The font is set before the measuring call so the measured height matches the font used
        // later for drawing.
        sliderMin = MenuScreen.computeTextTop() - GameEngine.wrapText(false, textId, 0) << 6;
        sliderValue = sliderMax;
    }

    /**
     * Help and about differ only in menu sequence, text id and state. Both clear submitted so the
     * new text can be scrolled.
     */
    public final void openHelp() {
        showMenu((byte) 10);
        setupSlider(71);
        counter = 0;
        step = 0;
        state = 12;
        submitted = false;
    }

    public final void openAbout() {
        showMenu((byte) 11);
        setupSlider(72);
        counter = 0;
        step = 0;
        state = 13;
        submitted = false;
    }

    /**
     * Always resets introPhase, so the pause menu replays the intro.
     */
    public final void openPause() {
        showMenu((byte) 12);
        MenuScreen.setSlotIndex(5, GameEngine.getMode());
        counter = 0;
        step = 0;
        state = 15;
        introPhase = 0;
    }

    /**
     * Variant 0 shows level thumbnails, and mode 0 returns to the main menu on back. The game is
     * saved first.
     */
    public final void openLevelSelect(byte level) {
        variant = 0;
        cursorIndex = level;
        step = 0;
        counter = 0;
        state = 16;
        mode = 0;
        GameEngine.saveGame();
    }

    /**
     * Passing -1 restarts the last selected level. Images held by BoardScreen are released before
     * the level starts, and music switches to track group 2 before control passes to state 14.
     */
    public final void selectLevel(byte level) {
        if (level != -1) {
            selectedLevel = level;
        }
        BoardScreen.releaseImages();
        BoardScreen.startLevel(selectedLevel);
        GameEngine.stopAllPlayers();
        GameEngine.selectTrackGroup(2);
        counter = 0;
        step = 0;
        state = 14;
    }

    /**
     * Returns to state 14 without calling BoardScreen.startLevel, so the level keeps its current
     * progress.
     */
    public final void resumeLevel() {
        counter = 0;
        step = 0;
        state = 14;
    }

    public final void stopRunning() {
        running = false;
    }

    /**
     * The menu spans the width minus 5 px on each side, from midY to the bottom row. The intro
     * keeps the space above it.
     */
    private final void showMenu(byte sequence) {
        MenuScreen.startSequence(sequence, 5, midY, screenWidth - 10, screenHeight - midY - 1);
    }

    /**
     * Same margins as showMenu, but the menu starts at the top of the screen.
     */
    private final void showFullScreenMenu(byte sequence) {
        MenuScreen.startSequence(sequence, 5, 0, screenWidth - 10, screenHeight - 1);
    }

    /**
     * A 25-frame cycle. When starFrame is 24, new positions and colours are picked and nothing is
     * drawn. On the next 24 frames every line of all eight stars is drawn 1 px wider. starDelay
     * adds extra frames only when it is nonzero.
     */
    private final void updateStars() {
        if (starDelay == 0) {
            starDelay = 0;
            if (starFrame == 24) {
                starFrame = 0;
                for (int i = 0; i < 8; i++) {
                    // x may start up to 12 px left of the screen. y is aligned to one of the
                    // starRows 8 px rows below starBaseY.
                    starX[i] = GameEngine.randomRange(-12, screenWidth - 12);
                    starY[i] = starBaseY + (GameEngine.randomRange(0, starRows - 1) * 8);
                    // Each colour channel is 64 plus randomRange(0, 192), which keeps every
                    // channel from being too dark.
                    starColor[i] = ((64 + GameEngine.randomRange(0, 192)) << 16) | ((64 + GameEngine.randomRange(0, 192)) << 8) | (64 + GameEngine.randomRange(0, 192));
                }

            } else {
                starFrame++;
                for (int star = 0; star < 8; star++) {
                    for (int line = 0; line < 4; line++) {
                        // Lines are drawn in pairs from the top and bottom rows toward the middle.
                        // Each pair is shifted right by its distance from the edge, so the 8 rows
                        // form an arrow pointing right.
                        GameEngine.fillRect(starX[star] + line, starY[star] + line, starFrame, 1, starColor[star]);
                        GameEngine.fillRect(starX[star] + line, ((starY[star] + 8) - line) - 1, starFrame, 1, starColor[star]);
                    }

                }

            }
        } else {
            starDelay--;
        }
    }

    /**
     * Draws one frame of the header above the menu. Phase 1, reached when there is no header or no
     * bonus line, stops all drawing including the stars. After phase 4 the intro sits in phase 5,
     * and only the stars keep moving.
     */
    private final void updateIntro() {
        switch (introPhase) {
            case 0:
                if (showHeader) {
                    introIndex = 0;
                    introTimer = 4;
                    starDelay = 0;
                    starFrame = 24;
                    introPhase = 2;
                } else {
                    introPhase = 1;
                }
                break;

            case 2:
                if (introTimer == 0) {
                    // The countdown from 4 draws one glyph on every 5th call. After the ninth
                    // glyph, phase 3 starts.
                    introTimer = 4;
                    GameEngine.drawGlyph(titleGlyphs[introIndex], 2 + (11 * introIndex) - (introIndex > 7 ? 8 : 0), 2, 2, 0x808080, 0xffffff, false);
                    introIndex++;
                    if (introIndex == titleGlyphs.length) {
                        introPhase++;
                        introIndex = 0;
                        // 93 is the x just right of the title: glyphs start at x 2 and the nine of
                        // them span 91 px. The phase 3 line starts there.
                        introTimer = 93;
                    }
                } else {
                    introTimer--;
                }
                break;

            case 3:
                // The length grows by about 1.75 times per frame: 0, 1, 2, 4, 8, 15, 27, 48, 85,
                // 149. On a 240 px screen, the phase ends once the length passes 147.
                introIndex += 1 + ((3 * introIndex) >> 2);
                GameEngine.fillRect(introTimer, 11, introIndex, 1, 0xe0e0e0);
                if (introIndex > screenWidth - introTimer) {
                    if (showBonus) {
                        introPhase++;
                        introIndex = 0;
                    } else {
                        introPhase = 1;
                    }
                }
                break;

            case 4:
                introIndex += 1 + ((3 * introIndex) >> 2);
                int lineWidth;
                // The last frame draws the line at the full screen width and moves on, so the line
                // never runs past the screen.
                if (introIndex > screenWidth) {
                    lineWidth = screenWidth;
                    introIndex = 0;
                    introTimer = 0;
                    introPhase++;
                } else {
                    lineWidth = introIndex;
                }
                GameEngine.fillRect(0, introY, lineWidth, 1, 0xe0e0e0);
                break;
        }
        // Stars are updated only from phase 2 on, so they appear with the title and keep going
        // after the intro ends.
        if (introPhase >= 2 && showStars) {
            updateStars();
        }
    }

    public final void run() {
        setFullScreenMode(true);

        // wait until the platform has reported the real screen size
        while (!sizeKnown) {
            Thread.yield();
            System.out.println("tmoInt" + timeout);
            timeout = 5;
        }

        screenWidth = getWidth();
        screenHeight = getHeight();
        // The back buffer must exist before GameEngine.setup, which receives its Graphics. All states
        // draw into it, and paint copies it.
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
        GameEngine.setup(midlet, backGraphics, screenWidth, screenHeight);
        GameEngine.loadGame();
        GameEngine.resetText();
        GameEngine.loadLanguageNames();
        // If the current language fails validation, the midlet is destroyed and the thread ends
        // before the main loop.
        if (!GameEngine.validateCurrentLanguage()) {
            midlet.destroyApp(true);
            return;
        }
        GameEngine.loadLanguageTexts();
        GameEngine.loadFontImages();
        // initLayout runs before MenuScreen gets its handler and before any menu is shown, because
        // showMenu needs the midY it computes.
        initLayout();
        MenuScreen.setHandler(this);
        BoardScreen.layout(this, screenWidth, screenHeight);
        GameEngine.resetKeys();
        long lastTime = System.currentTimeMillis();
        // The first frame runs resetToStart, which begins the logo sequence.
        state = 0;
        step = 0;
        counter = 0;
        running = true;
        while (running) {
            GameEngine.updateKeys();
            // While paused, no state handler runs. Only key 5 resumes. After resuming, the keys
            // are reset and polled again, and key 5 is released, so the resuming press ends there.
            if (paused) {
                if (GameEngine.isKeyPressed(5)) {
                    paused = false;
                    // Music is restarted only when getMode() is 2.
                    if (GameEngine.getMode() == 2) {
                        GameEngine.playTrack(6);
                        GameEngine.playTrack(4);
                    }
                    GameEngine.resetKeys();
                    GameEngine.updateKeys();
                    GameEngine.releaseKey(5);
                }
            } else {
                // This runs before every state update, because paint may have given GameEngine
                // the screen Graphics while paused.
                GameEngine.resetGraphics();
                switch (state) {
                    default:
                        break;

                    case 0:
                        resetToStart();
                        break;

                    case 1:
                        loadLogo();
                        break;

                    case 2:
                        runBoardIntro();
                        break;

                    case 3:
                        runLanguageMenu();
                        break;

                    case 4:
                        runSoundMenu();
                        break;

                    case 5:
                        runTitle();
                        break;

                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 15:
                        updateMenuFrame();
                        break;

                    case 12:
                    case 13:
                        runSliderMenu();
                        updateMenuFrame();
                        break;

                    case 14:
                        BoardScreen.update();
                        break;

                    case 16:
                        runGridMenu();
                        break;
                }
            }
            // keep each frame at least 20 ms long
            long now = System.currentTimeMillis();
            // Sleeps for the rest of 20 ms. Example: an 8 ms frame sleeps 12 ms, while a frame
            // longer than 20 ms does not sleep. lastTime is taken after the sleep, so the next
            // frame's measure includes the repaint below.
            if (20L > now - lastTime) {
                try {
                    Thread.sleep(20L - now + lastTime);
                } catch (InterruptedException ignored) {
                }
            }
            lastTime = System.currentTimeMillis();
            // serviceRepaints waits for the pending paint to finish. The next frame therefore
            // cannot draw into the back buffer while paint is copying it.
            repaint();
            serviceRepaints();
        }
        // Reached after stopRunning clears running. The app is destroyed from this thread.
        midlet.destroyApp(true);
    }

    /**
     * Turns raw key codes into key numbers 0..11 for GameEngine. Digits map to 0..9, and the
     * listed raw codes map to 10 and 11. Any other code goes through getGameAction: arrows become
     * 2, 4, 6 and 8 like the digit pad, FIRE becomes 5 and GAME_A becomes 11. Other keys are
     * ignored.
     */
    public final void keyPressed(int keyCode) {
        int key;
        switch (keyCode) {
            case KEY_NUM0:
                key = 0;
                break;

            case KEY_NUM1:
                key = 1;
                break;

            case KEY_NUM2:
                key = 2;
                break;

            case KEY_NUM3:
                key = 3;
                break;

            case KEY_NUM4:
                key = 4;
                break;

            case KEY_NUM5:
                key = 5;
                break;

            case KEY_NUM6:
                key = 6;
                break;

            case KEY_NUM7:
                key = 7;
                break;

            case KEY_NUM8:
                key = 8;
                break;

            case KEY_NUM9:
                key = 9;
                break;

            case -21:
            case -202:
            case -6:
            case 21:
                key = 10;
                break;

            case -22:
            case -203:
            case -7:
            case 22:
                key = 11;
                break;

            default:
                int gameAction = getGameAction(keyCode);
                switch (gameAction) {
                    case RIGHT:
                        key = 6;
                        break;

                    case DOWN:
                        key = 8;
                        break;

                    case UP:
                        key = 2;
                        break;

                    case LEFT:
                        key = 4;
                        break;

                    case FIRE:
                        key = 5;
                        break;

                    case GAME_A:
                        key = 11;
                        break;

                    default:
                        return;
                }
                break;
        }
        GameEngine.pressKey(key);
    }

    /**
     * Uses the same mapping as keyPressed, so every forwarded press has a matching release for the
     * same key number.
     */
    public final void keyReleased(int keyCode) {
        int key;
        switch (keyCode) {
            case KEY_NUM0:
                key = 0;
                break;

            case KEY_NUM1:
                key = 1;
                break;

            case KEY_NUM2:
                key = 2;
                break;

            case KEY_NUM3:
                key = 3;
                break;

            case KEY_NUM4:
                key = 4;
                break;

            case KEY_NUM5:
                key = 5;
                break;

            case KEY_NUM6:
                key = 6;
                break;

            case KEY_NUM7:
                key = 7;
                break;

            case KEY_NUM8:
                key = 8;
                break;

            case KEY_NUM9:
                key = 9;
                break;

            case -21:
            case -202:
            case -6:
            case 21:
                key = 10;
                break;

            case -22:
            case -203:
            case -7:
            case 22:
                key = 11;
                break;

            default:
                int gameAction = getGameAction(keyCode);
                switch (gameAction) {
                    case RIGHT:
                        key = 6;
                        break;

                    case DOWN:
                        key = 8;
                        break;

                    case UP:
                        key = 2;
                        break;

                    case LEFT:
                        key = 4;
                        break;

                    case FIRE:
                        key = 5;
                        break;

                    case GAME_A:
                        key = 11;
                        break;

                    default:
                        return;
                }
                break;
        }
        GameEngine.releaseKey(key);
    }
}
