/**
 * Runs an animated menu panel built from sequenceTable. startSequence turns one table row into
 * per-slot arrays (op, texts, font, width and soft-key layout). update then advances a small state
 * machine once per tick, and render draws every slot for the current state. The states are: 0
 * stopped, 1 intro, 2 interactive (keys move the highlight, activate a row or press a soft key), 3
 * and 5 closing animations that wipe the panel and run an action, and 4 a short flash after an
 * in-place change. Actions go through performAction to the GameHost listener, GameEngine and
 * BoardScreen. All fields are static and shared, so only one panel is live, and startSequence must
 * run before update and render mean anything.
 */
public final class MenuScreen {

    /**
     * Colours as 0xRRGGBB. Column 0 is the resting text colour, columns 1 and 2 are the ends of
     * the selected row's pulse in state 2, and columns 3 and 4 are the two blink colours in states
     * 3, 4 and 5. drawOption uses row 1 for op 8 and row 0 for op 5; every other drawer uses row
     * 0.
     */
    private static final int[][] palette = {
        { 0x4169ff, 0xff00ff, 0x0000ff, 0x404000, 0xff00ff },
        { 0xff0000, 0xff0000, 0x000000, 0x404000, 0xff00ff }
    };

    // each entry: {op, text id, action type, action argument, option texts...}
    private static final byte[][][] sequenceTable = {
        { {1, 27}, {3}, {6, 0, 2, 1}, {6, 1, 2, 1}, {6, 2, 2, 1}, {6, 3, 2, 1}, {6, 4, 2, 1}, {6, 5, 2, 1}, {6, 6, 2, 1}, {6, 7, 2, 1}, {10, 66, 5, 0} },
        { {1, 28}, {3}, {5, 64, 2, 2}, {5, 63, 2, 3}, {10, 66, 5, 0} },
        { {1, 29}, {3}, {5, 30, 2, 8}, {7, 31, 4, 4, 67, 68, 69}, {5, 32, 2, 9}, {5, 33, 2, 16}, {5, 34, 2, 18}, {9, 65, 1, 5}, {10, 66, 5, 0} },
        { {1, 35}, {3}, {5, 64, 2, 17}, {5, 63, 2, 7}, {9, 62, 1, 17}, {10, 66, 5, 0} },
        { {1, 36}, {3}, {4, -14}, {4, -46}, {9, 62, 0, 0}, {10, 66, 0, 0} },
        { {1, 37}, {3}, {5, 38, 2, 10}, {5, 39, 2, 11}, {8, 40, 2, 12}, {9, 62, 1, 6}, {10, 66, 5, 0} },
        { {1, 27}, {3}, {6, 0, 2, 15}, {6, 1, 2, 15}, {6, 2, 2, 15}, {6, 3, 2, 15}, {6, 4, 2, 15}, {6, 5, 2, 15}, {6, 6, 2, 15}, {6, 7, 2, 15}, {9, 61, 1, 9}, {10, 66, 5, 0} },
        { {1, 41}, {3}, {4, -14}, {4, -46}, {9, 62, 1, 9}, {10, 66, 6, 13} },
        { {2, 42}, {3}, {5, 64, 2, 9}, {5, 63, 2, 14}, {9, 61, 1, 9}, {10, 66, 5, 0} },
        { {2, 43}, {3}, {10, 66, 1, 9} },
        { {1, 44}, {3}, {9, 62, 1, 17} },
        { {1, 45}, {3}, {9, 62, 1, 6} },
        { {1, 46}, {3}, {5, 47, 2, 19}, {5, 48, 2, 20}, {5, 36, 2, 8}, {7, 31, 4, 4, 67, 68, 69}, {5, 33, 2, 16}, {5, 49, 2, 6}, {9, 65, 1, 5}, {10, 66, 5, 0} },
        { {5, 23, 2, 21}, {5, 24, 2, 22}, {5, 25, 2, 23} }
    };

    /**
     * Receives the screen changes that performAction asks for.
     */
    private static GameHost listener;
    /**
     * While set, actions 6, 8 and 17 take their pause-menu path, and action 4 leaves music
     * stopped.
     */
    private static boolean paused;
    /**
     * Row of sequenceTable chosen by startSequence, read again by activateSlot, pressButton and
     * setSlotValue.
     */
    private static byte currentSequence;
    /**
     * 0 stopped, 1 intro, 2 interactive, 3 closing before pendingAction, 4 short flash, 5 closing
     * before the selected row's action; update moves between them and every drawer branches on it.
     */
    private static byte state;
    /**
     * Meaning depends on state: intro step in state 1, pulse phase 0 to 248 in state 2, close or
     * flash progress in states 3 to 5.
     */
    private static int stateTick;
    /**
     * Action that state 3 passes to performAction when its animation ends.
     */
    private static byte pendingAction;

    /**
     * Sized 12 to fit the longest table row, which has 12 entries; op 0 marks a slot that render
     * draws nothing for.
     */
    private static byte[] slotOps = new byte[12];
    /**
     * Index 0 holds the label text id (the language number for op 6); indexes 1 to 3 hold op 7
     * option text ids.
     */
    private static byte[][] slotData = new byte[12][4];
    /**
     * Op 7 option count, op 6 language number (also the icon kind), or op 4 offset from the panel
     * bottom.
     */
    private static int[] slotArg = new int[12];
    /**
     * Current option index of an op 7 row, stepped by activateSlot and set by setSlotIndex.
     */
    private static byte[] slotParam = new byte[12];
    /**
     * Forces a row to redraw in state 2; row drawers clear it after redrawing an unselected row.
     */
    private static boolean[] slotDirty = new boolean[12];
    /**
     * 0 when the row's text with its extras is wider than the panel less 10 pixels, otherwise 1.
     */
    private static int[] slotFont = new int[12];
    private static int[] slotWidth = new int[12];
    /**
     * Index 0 is the left soft key from op 9 and index 1 the right from op 10; layoutButton fills
     * these geometry arrays.
     */
    private static int[] buttonX = new int[2];
    private static int[] buttonY = new int[2];
    private static int[] buttonWidth = new int[2];
    private static int[] buttonTextX = new int[2];
    /**
     * Slot of each button, or -1 when the sequence has none, which makes pressButton ignore that
     * key.
     */
    private static int[] buttonSlot = new int[2];
    /**
     * Table index of each button's entry, from which pressButton reads the action type and
     * argument.
     */
    private static int[] buttonSeq = new int[2];
    /**
     * Entry count of the current table row; the intro lasts sequenceLength * 4 + 1 ticks.
     */
    private static int sequenceLength;
    /**
     * Navigation bounds for keys 2 and 8: firstSlot is the first op 5 to 8 row and lastSlot the
     * last kept non-button row.
     */
    private static int firstSlot;
    private static int lastSlot;
    private static int originX;
    private static int originY;
    /**
     * rowHeight is the font offset plus 1, matching measureHeight's cell; spacing is the bare
     * offset, used as the title band height and the leader baseline.
     */
    private static int rowHeight;
    private static int panelWidth;
    private static int totalHeight;
    private static int spacing;
    /**
     * Table index of the highlighted row; -1 when nothing is selectable or while a button-started
     * close runs.
     */
    public static int selectedSlot;
    /**
     * Vertical offset that places the 6-row pointer inside a row.
     */
    private static int midOffset;
    private static boolean actionPending;
    public static String soundError = "";
    
    /**
     * Setting state 0 stops any running sequence: update returns at once and the row drawers draw
     * nothing until startSequence runs again.
     */
    public static final void setHandler(GameHost handler) {
        listener = handler;
        state = 0;
    }

    public static final void setPaused(boolean value) {
        paused = value;
    }

    public static final boolean isPaused() {
        return paused;
    }

    /**
     * Tallest sequence height in pixels: each row counts one font cell, a divider row 2, and the
     * 9/10 buttons 13 once per sequence however many there are.
     */
    public static final int measureHeight() {
        int best = 0;
        int cell;
        int height;
        boolean hasTextItem;
        GameEngine.setFont(1);
        // Same value startSequence later stores as rowHeight.
        cell = GameEngine.getFontOffset(3) + 1;
        for (int seq = 0; seq < sequenceTable.length; seq++) {
            height = 0;
            hasTextItem = false;
            for (int item = 0; item < sequenceTable[seq].length; item++) {
                switch (sequenceTable[seq][item][0]) {
                    case 6:
                        // Absent languages add nothing, matching startSequence, which drops them.
                        if (!GameEngine.isLanguagePresent(sequenceTable[seq][item][1])) continue;
                        height += cell;
                        break;
                    case 9:
                    case 10:
                        if (!hasTextItem) {
                            height += 13;
                            hasTextItem = true;
                        }
                        break;
                    case 3:
                        height += 2;
                        break;
                    default:
                        height += cell;
                }
            }
            if (height > best) {
                best = height;
            }
        }
        return best;
    }

    /**
     * Top of the free area below the first row: one row of font offset plus 1, then the 2-pixel
     * divider. Example: offset 12 and originY 40 give 55.
     */
    public static final int computeTextTop() {
        return originY + GameEngine.getFontOffset(3) + 1 + 2;
    }

    /**
     * Bottom of that area, 2 pixels above the button row, which layoutButton puts 11 pixels above
     * the panel bottom. Example: originY 40 and totalHeight 150 give 177.
     */
    public static final int computeTextBottom() {
        return originY + totalHeight - 11 - 2;
    }

    /**
     * Sizes a soft-key box as label width plus 2 pixels each side, widened to a third of the
     * panel, with the label centred in the extra. Example: panelWidth 120 and a 20-pixel label
     * give base 24 and width 40, so button 1 starts at originX + 80 with text at originX + 90. It
     * reads originX, originY, panelWidth and totalHeight, so these must already be set.
     */
    private static final void layoutButton(int button) {
        GameEngine.setFont(1);
        int index = buttonSlot[button];
        int baseWidth = GameEngine.getTextWidth(slotData[index][0], 1) + 2 + 2;
        int textWidth = baseWidth;
        if (textWidth < panelWidth / 3) {
            textWidth = panelWidth / 3;
        }
        buttonX[button] = button == 0 ? originX + 1 : originX + panelWidth - textWidth;
        buttonWidth[button] = textWidth;
        buttonTextX[button] = buttonX[button] + 2 + (textWidth - baseWidth >> 1);
        buttonY[button] = originY + totalHeight - 11;
    }

    /**
     * Restarts at state 1 and rebuilds every slot from table row sequence. A totalArg of -1 sizes
     * the panel as one row per entry, less one row for each dropped language entry; any other
     * value is used as given. spacing, rowHeight and midOffset are set at the end for the drawing
     * that follows.
     */
    public static final void startSequence(byte sequence, int originXArg, int originYArg, int panelWidthArg, int totalArg) {
        currentSequence = sequence;
        state = 1;
        stateTick = 0;
        sequenceLength = sequenceTable[sequence].length;
        panelWidth = panelWidthArg;
        totalHeight = totalArg == -1 ? sequenceLength * rowHeight : totalArg;
        originX = originXArg;
        originY = originYArg;
        selectedSlot = -1;
        lastSlot = -1;
        buttonSlot[0] = -1;
        buttonSlot[1] = -1;
        GameEngine.setFont(1);
        int seqIndex = 0;
        int slotNo = 0;
        // Builds one slot per table entry; slotNo advances only for kept entries, so a skipped 6
        // entry (absent language) shifts later slots down while seqIndex keeps the table position.
        while (seqIndex < sequenceLength) {
            slotOps[slotNo] = sequenceTable[sequence][seqIndex][0];
            int variant = -1;
            boolean has = true;
            boolean hasText = false;
            switch (slotOps[slotNo]) {
                // Op 7 falls through every later case: options are copied here, then come the
                // selection check, the label and lastSlot. variant holds the option count, e.g. 7
                // - 4 = 3 for {7, 31, 4, 4, 67, 68, 69}, and being set makes case 6 skip its
                // language test.
                case 7:
                    variant = sequenceTable[sequence][seqIndex].length - 4;
                    slotArg[slotNo] = variant;
                    for (int k = 0; k < variant; k++) {
                        slotData[slotNo][1 + k] = sequenceTable[sequence][seqIndex][4 + k];
                    }
                    slotParam[slotNo] = 0;
                // A present language keeps its number as both label and slotArg; an absent one
                // breaks out before lastSlot counts it.
                case 6:
                    if (variant == -1) {
                        if (!GameEngine.isLanguagePresent(sequenceTable[sequence][seqIndex][1])) {
                            has = false;
                            break;
                        }
                        slotArg[slotNo] = sequenceTable[sequence][seqIndex][1];
                        slotData[slotNo][0] = sequenceTable[sequence][seqIndex][1];
                        hasText = true;
                    }
                // The first op 5 to 8 row becomes both the initial selection and the upper
                // navigation bound; for a row that starts title, divider, option, this is 2.
                case 5:
                case 8:
                    if (selectedSlot == -1) {
                        selectedSlot = seqIndex;
                        firstSlot = selectedSlot;
                    }
                // Ops 1, 2, 5, 7 and 8 take their label from the text id here; op 6 has already
                // set hasText, so its language number stays.
                case 1:
                case 2:
                    if (!hasText) {
                        slotData[slotNo][0] = sequenceTable[sequence][seqIndex][1];
                        hasText = true;
                    }
                // Titles and dividers count as well, so lastSlot ends on the last non-button row.
                case 0:
                case 3:
                    lastSlot++;
                    break;
                // Op 4 keeps a pixel offset from the panel bottom: -14 draws a divider 14 pixels
                // above it, 3 above the 11-pixel button row.
                case 4:
                    slotArg[slotNo] = sequenceTable[sequence][seqIndex][1];
                    lastSlot++;
                    break;
                case 9:
                case 10:
                    // For ops 9 and 10 variant picks the button position: 0 for 9 and 1 for 10,
                    // used as the index into buttonSlot, buttonSeq and the layout arrays.
                    if (variant == -1) {
                        variant = slotOps[slotNo] == 9 ? 0 : 1;
                    }
                    slotData[slotNo][0] = sequenceTable[sequence][seqIndex][1];
                    buttonSlot[variant] = slotNo;
                    buttonSeq[variant] = seqIndex;
                    layoutButton(variant);
                    // Buttons skip the per-row font and width below, since layoutButton has sized
                    // them.
                    hasText = false;
                    break;
            }
            seqIndex++;
            if (has) {
                if (hasText) {
                    GameEngine.setFont(1);
                    int width = GameEngine.getTextWidth(slotData[slotNo][0], 1);
                    switch (slotOps[slotNo]) {
                        case 6:
                            // Language rows reserve 19 pixels beyond the label before the font
                            // test.
                            width += 14 + 1 + 2 + 2;
                            break;
                        case 7:
                            int extra = 0;
                            // extra is the width of the widest option text.
                            for (int p = 1; p <= slotArg[slotNo]; p++) {
                                extra = Math.max(extra, GameEngine.getTextWidth(slotData[slotNo][p], 1));
                            }
                            width += extra + 2;
                    }
                    // Text wider than the panel less 10 pixels gets font 0, otherwise font 1.
                    slotFont[slotNo] = width > panelWidth - 10 ? 0 : 1;
                    GameEngine.setFont(slotFont[slotNo]);
                    // GameEngine.getFontScale, read after choosing the row's font, is kept as the
                    // distance the label slides in and out in the drawers.
                    slotWidth[slotNo] = GameEngine.getFontScale();
                }
                slotNo++;
            } else if (totalArg == -1) {
                totalHeight -= rowHeight;
            }
        }
        // Slots freed by dropped entries get op 0, so render, which walks sequenceLength slots,
        // draws nothing for them.
        while (slotNo < seqIndex) {
            slotOps[slotNo++] = 0;
        }
        spacing = GameEngine.getFontOffset(3);
        rowHeight = spacing + 1;
        // rowHeight 13 gives (8 >> 1) + 1 = 5.
        midOffset = (rowHeight - 5 >> 1) + 1;
        // Holds performAction closed until a key press clears the flag in activateSlot or
        // pressButton.
        actionPending = true;
    }

    /**
     * True after a closing animation has run its action, or after setHandler.
     */
    public static final boolean isStopped() {
        return state == 0;
    }

    /**
     * Replaces the right soft-key label. The old box is cleared first, since the new one may be
     * narrower; it is then laid out again and flagged for redraw in state 2. Needs a sequence with
     * an op 10 entry.
     */
    public static final void setRightButtonText(byte option) {
        clearButton(1);
        int index = buttonSlot[1];
        slotData[index][0] = option;
        layoutButton(1);
        slotDirty[index] = true;
    }

    /**
     * Only op 7 rows act; update calls this with true for the row being left and false for the row
     * being entered.
     */
    private static final void setSlotValue(int op, boolean value) {
        if (op == 7) {
            clearButton(1);
            int index = buttonSeq[1];
            // The text id of the entry at buttonSeq[1] shows while not selected and 70 while
            // selected.
            slotData[index][0] = value ? sequenceTable[currentSequence][index][1] : (byte)70;
            layoutButton(1);
            slotDirty[index] = true;
        }
    }

    /**
     * Sets the shown option of an op 7 slot. A slot outside 0 to 11, a slot of another op, or an
     * index outside 0 to count - 1 is ignored; a row with 3 options accepts 0, 1 and 2.
     */
    public static final void setSlotIndex(int slot, byte index) {
        if (slot >= 0 && slot < 12 && slotOps[slot] == 7 && index >= 0 && index < slotArg[slot]) {
            slotParam[slot] = index;
            slotDirty[slot] = true;
        }
    }

    /**
     * Advances the state machine one tick; in state 2 it also handles at most one key per tick,
     * checked in the order up, down, activate, left, right.
     */
    public static final void update() {
        switch (state) {
            case 0: return;
            case 1:
                // For 5 entries the intro ends at tick 21. The drawers stagger rows 4 ticks apart
                // and snap titles and dividers to final at tick sequenceLength * 4.
                if (stateTick == sequenceLength * 4 + 1) {
                    state = 2;
                    stateTick = 0;
                    return;
                }
                stateTick++;
                return;
            case 2:
                // Steps of 8 wrapping at 256, so the pulse repeats every 32 ticks.
                stateTick += 8;
                stateTick &= 255;
                // The single & evaluates both sides, so the key is polled even with no selection.
                // Key 2 moves one row up, stopping at firstSlot, and the sound plays even at the
                // bound.
                if ((GameEngine.isKeyPressed(2)) & (selectedSlot != -1)) {
                    if (selectedSlot > firstSlot) {
                        setSlotValue(slotOps[selectedSlot], true);
                        slotDirty[selectedSlot] = true;
                        selectedSlot--;
                        slotDirty[selectedSlot] = true;
                        setSlotValue(slotOps[selectedSlot], false);
                        // Restarts the pulse so the new row starts from the pulse's first colour.
                        stateTick = 0;
                    }
                    GameEngine.playTrack(7);
                    return;
                }
                // Key 8 moves down as far as lastSlot. Both rows are flagged so the old one is
                // redrawn without the highlight.
                if ((GameEngine.isKeyPressed(8)) & (selectedSlot != -1)) {
                    if (selectedSlot < lastSlot) {
                        setSlotValue(slotOps[selectedSlot], true);
                        slotDirty[selectedSlot] = true;
                        selectedSlot++;
                        slotDirty[selectedSlot] = true;
                        setSlotValue(slotOps[selectedSlot], false);
                        stateTick = 0;
                    }
                    GameEngine.playTrack(7);
                    return;
                }
                if ((GameEngine.isKeyPressed(5)) & (selectedSlot != -1)) {
                    activateSlot();
                    return;
                }
                if (GameEngine.isKey10Pressed()) {
                    GameEngine.releaseKey(10);
                    pressButton(0);
                    return;
                }
                if (GameEngine.isKey11Pressed()) {
                    GameEngine.releaseKey(11);
                    pressButton(1);
                    return;
                }
                return;
            case 3:
                // 16 ticks of 5 reach 80.
                stateTick += 5;
                if (stateTick == 16 * 5) {
                    // The panel is wiped and state set to 0 before the action runs, so an action
                    // that starts another sequence keeps that sequence's state 1.
                    GameEngine.fillRect(originX, originY, panelWidth, totalHeight, 0xffffff);
                    state = 0;
                    performAction(pendingAction);
                }
                return;
            case 4:
                // The flash lasts 10 ticks; 127 resumes the pulse about halfway through its cycle.
                if (++stateTick == 10) {
                    state = 2;
                    stateTick = 127;
                }
                return;
            case 5:
                // 80 ticks, one per update, with the blink colour changing every 8; the action is
                // column 3 of the selected entry.
                if (++stateTick == 10 * 8) {
                    GameEngine.fillRect(originX, originY, panelWidth, totalHeight, 0xffffff);
                    state = 0;
                    performAction(sequenceTable[currentSequence][selectedSlot][3]);
                }
        }
    }

    /**
     * Starts the state 3 close from outside and runs action when it ends. Clearing selectedSlot
     * makes every row slide out instead of blinking.
     */
    public static final void startDelay(byte action) {
        pendingAction = action;
        state = 3;
        stateTick = 0;
        selectedSlot = -1;
    }

    /**
     * Soft keys: button 0 is the left button, button 1 the right; a missing button does nothing.
     */
    private static final void pressButton(int button) {
        if (buttonSlot[button] == -1) {
            return;
        }
        actionPending = false;
        // Type 1 closes the panel and then runs the argument as an action; type 5 acts on the
        // selected row just as key 5 does; other types do nothing. Example: {9, 62, 1, 17} closes,
        // then runs action 17.
        switch (sequenceTable[currentSequence][buttonSeq[button]][2]) {
            case 1:
                pendingAction = sequenceTable[currentSequence][buttonSeq[button]][3];
                state = 3;
                stateTick = 0;
                selectedSlot = -1;
                GameEngine.playTrack(0);
                return;
            case 5:
                activateSlot();
                return;
            default:
                return;
        }
    }

    /**
     * Acts on the highlighted row by its table action type: 0 does nothing, 2 blinks and closes
     * before running the argument, 3 runs it at once and flashes, 4 steps to the next option, then
     * runs and flashes. selectedSlot is read as a table index.
     */
    private static final void activateSlot() {
        if (selectedSlot == -1) {
            return;
        }
        byte type = sequenceTable[currentSequence][selectedSlot][2];
        byte arg = sequenceTable[currentSequence][selectedSlot][3];
        if (type == 0) {
            return;
        }
        actionPending = false;
        switch (type) {
            case 2:
                state = 5;
                stateTick = 0;
                break;
            case 3:
                performAction(arg);
                state = 4;
                stateTick = 0;
                break;
            case 4:
                int param = slotParam[selectedSlot];

                // Wraps at the option count: with 3 options, index 2 goes back to 0.
                if (++param == slotArg[selectedSlot]) {
                    param = 0;
                }
                slotParam[selectedSlot] = (byte) param;
                slotDirty[selectedSlot] = true;
                performAction(arg);
                state = 4;
                stateTick = 0;
        }
        // Plays for every type except 0, which returned above.
        GameEngine.playTrack(9);
    }

    /**
     * Maps an action number to a setting or screen change through listener, GameEngine and
     * BoardScreen; a number with no case still closes the gate.
     */
    private static final void performAction(int action) {
        // runs once, until activateSlot or pressButton clears the flag again
        if (actionPending) {
            return;
        }
        actionPending = true;
        switch (action) {
            case 0: return;
            case 1:
                // Table rows of op 6 start at index 2, after the title and divider rows, so row 2
                // maps to 0.
                GameEngine.selectLanguage((byte)(selectedSlot - 2));
                return;
            case 2:
                GameEngine.setMode((byte)0);
                return;
            case 3:
                // Mode 0 becomes 2; any other mode is set again unchanged.
                byte mode = GameEngine.getMode();
                System.out.println("i: "+mode);
                if (mode == 0) {
                    mode = 2;
                }
                GameEngine.setMode(mode);
                GameEngine.playTone();
                GameEngine.selectTrackGroup(1);
                return;
            case 4:
                GameEngine.stopAllPlayers();
                // The selected op 7 row's option index becomes the mode, so the row's option order
                // is the mode order.
                GameEngine.setMode(slotParam[selectedSlot]);
                if (isPaused()) return;
                GameEngine.selectTrackGroup(1);
                GameEngine.playTrack(6);
                return;
            case 5:
                listener.openExitQuestion();
                return;
            case 6:
                // Leaving a paused game releases the board images, unpauses and restarts menu
                // music before the main menu opens.
                if (paused) {
                    BoardScreen.releaseImages();
                    setPaused(false);
                    GameEngine.stopAllPlayers();
                    GameEngine.selectTrackGroup(1);
                    GameEngine.playTrack(6);
                }
                listener.openMainMenu(false);
                return;
            case 7:
                listener.stopRunning();
                return;
            case 8:
                // From pause, level select opens at the board's current level and menu music
                // restarts; otherwise it opens at level 0.
                if (paused) {
                    listener.openLevelSelect(BoardScreen.getLevel());
                    GameEngine.selectTrackGroup(1);
                    GameEngine.playTrack(6);
                    return;
                }
                listener.openLevelSelect((byte)0);
                return;
            case 9:
                listener.openOptions(false);
                return;
            case 10:
                listener.openLanguageList();
                return;
            case 11:
                listener.openRecords((byte)0);
                return;
            case 12:
                listener.openResetQuestion();
                return;
            case 14:
                listener.openProgressErased();
                GameEngine.clearProgress();
                return;
            case 15:
                // Same language mapping as action 1, followed by a return to options.
                GameEngine.selectLanguage((byte)(selectedSlot - 2));
                listener.openOptions(false);
                return;
            case 16:
                listener.openHelp();
                return;
            case 17:
                // Goes back to the pause menu while paused, otherwise to the main menu.
                if (paused) {
                    listener.openPause();
                    return;
                }
                listener.openMainMenu(false);
                return;
            case 18:
                listener.openAbout();
                return;
            case 19:
                // The board resumes and track group 2 with track 4 starts before the listener
                // resumes the level.
                BoardScreen.resumePlay();
                GameEngine.selectTrackGroup(2);
                GameEngine.playTrack(4);
                listener.resumeLevel();
                return;
            case 20:
                listener.selectLevel((byte) -1);
                GameEngine.selectTrackGroup(2);
                return;
            case 21:
                BoardScreen.requestRetry();
                return;
            case 22:
                BoardScreen.requestLevelSelect();
                return;
            case 23:
                BoardScreen.requestMainMenu();
        }
    }

    /**
     * Draws a 5-pixel-wide, 6-row chevron whose rows shift right by 0, 1, 2, 2, 1, 0, so it points
     * right.
     */
    private static final void drawPointer(int x, int y, int color) {
        for (int i = 0; i < 6;i++)
            GameEngine.fillRect(x + (i < 3 ?  i : 5 - i), y + i, 5, 1, color);
    }

    /**
     * All icons are 17x9 with a 1-pixel border in the given colour; kind comes from the op 6 row's
     * language number.
     */
    private static final void drawIcon(int x, int y, int kind, int color) {
        switch (kind) {
            // Kinds 1 and 4 split the inside into three 5-pixel vertical bands; kinds 2 and 3 into
            // horizontal bands 2, 3 and 2 high.
            case 1:
                GameEngine.fillRect(x, y, 17, 9, color);
                GameEngine.fillRect(x + 1, y + 1, 5, 7, 255);
                GameEngine.fillRect(x + 1 + 5, y + 1, 5, 7, 0xffffff);
                GameEngine.fillRect(x + 1 + 5 + 5, y + 1, 5, 7, 0xff0000);
                break;
            case 2:
                GameEngine.fillRect(x, y, 17, 9, color);
                GameEngine.fillRect(x + 1, y + 1, 15, 2, 0);
                GameEngine.fillRect(x + 1, y + 1 + 2, 15, 3, 0xff0000);
                GameEngine.fillRect(x + 1, y + 1 + 2 + 3, 15, 2, 0xffff00);
                break;
            case 3:
                GameEngine.fillRect(x, y, 17, 9, color);
                GameEngine.fillRect(x + 1, y + 1, 15, 2, 0xff0000);
                GameEngine.fillRect(x + 1, y + 1 + 2, 15, 3, 0xffff00);
                GameEngine.fillRect(x + 1, y + 1 + 2 + 3, 15, 2, 0xff0000);
                break;
            case 4:
                GameEngine.fillRect(x, y, 17, 9, color);
                GameEngine.fillRect(x + 1, y + 1, 5, 7, 0xff00);
                GameEngine.fillRect(x + 1 + 5, y + 1, 5, 7, 0xffffff);
                GameEngine.fillRect(x + 1 + 5 + 5, y + 1, 5, 7, 0xff0000);
                break;
            // A 5-pixel band, a 10-pixel band and a 4x2 patch across their join.
            case 5:
                GameEngine.fillRect(x, y, 17, 9, color);
                GameEngine.fillRect(x + 1, y + 1, 5, 7, 0xff00);
                GameEngine.fillRect(x + 1 + 5, y + 1, 10, 7, 0xff0000);
                GameEngine.fillRect(x + 1 + 5 - 2, y + 1 + 2, 4, 2, 0xffff00);
                break;
            // Filled inside with two diagonals and a 1-pixel cross through the middle.
            case 0:
                GameEngine.fillRect(x, y, 17, 9, color);
                GameEngine.fillRect(x + 1, y + 1, 15, 7, 255);
                GameEngine.drawLine(x + 1, y + 1, x + 17 - 2, y + 9 - 2, 0xffffff);
                GameEngine.drawLine(x + 17 - 2, y + 1, x + 1, y + 9 - 2, 0xffffff);
                GameEngine.fillRect(x + 8, y + 1, 1, 7, 0xff0000);
                GameEngine.fillRect(x + 1, y + 4, 15, 1, 0xff0000);
                break;
            default:
                GameEngine.fillRect(x, y, 17, 9, color);
                GameEngine.fillRect(x + 1, y + 1, 15, 7, 0xffffff);
        }
    }

    /**
     * Draws a dotted leader over count pixels at the row's bottom line, with dots on absolute x
     * multiples of 3 so they line up between rows. Example: x 31 and count 10 give dots at 33, 36
     * and 39; a count of 0 or less draws nothing.
     */
    private static final void drawSegment(int x, int y, int count, int color) {
        y += spacing - 1;
        int tx = x;
        int phase = x % 3;
        for (int segment = 0; segment < count; segment++) {
            if (phase == 0) {
                GameEngine.drawPoint(tx, y, color);
            }
            tx++;
            phase++;
            if (phase == 3) {
                phase = 0;
            }
        }
    }

    /**
     * Wipes a button's box to white at its laid-out 11-pixel height.
     */
    private static final void clearButton(int button) {
        GameEngine.fillRect(buttonX[button], buttonY[button], buttonWidth[button], 11, 0xffffff);
    }

    /**
     * Slides a title in from the left during the intro and out to the left while closing, clearing
     * its band first; in other states it draws nothing and leaves the screen as it is.
     */
    private static final void drawTitle(int slot, int y, int color) {
        boolean clean = false;
        boolean text = false;
        int x = 0;
        switch (state) {
            case 1:
                // The offset starts slotWidth left of 1 and rises 1 per tick, clamped at 1;
                // slotWidth 40 at tick 10 gives -30.
                x = stateTick - slotWidth[slot];
                if (stateTick == sequenceLength * 4) {
                    x = 1;
                }
                if (x > 1) {
                    x = 1;
                }
                clean = true;
                text = true;
                break;
            case 3:
            case 5:
                // The offset falls by 1 every 2 ticks; once it is past -slotWidth, only the clear
                // is done.
                x = -(stateTick >> 1);
                if (x >= -slotWidth[slot]) {
                    text = true;
                }
                clean = true;
        }
        if (clean) {
            GameEngine.fillRect(originX, y, panelWidth, spacing, 0xffffff);
        }
        if (text) {
            GameEngine.setTextColor(color);
            GameEngine.setFont(slotFont[slot]);
            GameEngine.drawText(slotData[slot][0], originX + 5, y, 0, x);
        }
    }

    /**
     * Draws a one-pixel line that grows from the left 4 pixels per tick during the intro; while
     * closing, a white band grows from the right and erases it. Example: tick 7 gives 28 pixels,
     * clamped to the panel, and stateTick 9 while closing jumps to full width.
     */
    private static final void drawDivider(int y) {
        int width = 0;

        boolean left = false;
        boolean right = false;
        switch (state) {
            case 1:
                width = stateTick == sequenceLength * 4 ? panelWidth : stateTick << 2;
                left = true;
                break;
            case 3:
            case 5:
                width = stateTick == 9 ? panelWidth : stateTick << 2;
                right = true;
        }
        if (width > panelWidth) {
            width = panelWidth;
        }
        if (left) {
            GameEngine.fillRect(originX, y, width, 1, 0x4169ff);
        }
        if (right) {
            GameEngine.fillRect(originX + panelWidth - width, y, width, 1, 0xffffff);
        }
    }

    /**
     * Draws a plain option row: its label, plus the pointer when highlighted or being erased;
     * index picks the palette row.
     */
    private static final void drawOption(int slot, int y, int index) {
        boolean text = false;
        boolean frame = false;
        boolean clean = false;
        int textColor = 0;
        int frameColor = 0;
        int textX = 1;
        int value;
        switch (state) {
            case 1:
                // Rows appear 4 ticks apart, so slot 3 shows from tick 12.
                if (stateTick >= slot * 4) {
                    text = true;
                    textColor = palette[index][0];
                }
                break;
            case 2:
                if (slot != selectedSlot) {
                    // Unselected rows redraw only when flagged, drawing the pointer in white to
                    // erase an old highlight.
                    if (slotDirty[slot]) {
                        slotDirty[slot] = false;
                        textColor = palette[index][0];
                        frameColor = 0xffffff;
                        text = true;
                        frame = true;
                    }
                } else {
                    int from = palette[index][1];
                    int to = palette[index][2];
                    // Each 8-bit channel is blended on its own. For palette row 0, red runs from
                    // 0xff to 0x00 while green stays 0 and blue stays 0xff.
                    value = GameEngine.interpolate(stateTick, from >> 16, to >> 16) << 16
                            | GameEngine.interpolate(stateTick, from >> 8 & 0xff, to >> 8 & 0xff) << 8
                            | GameEngine.interpolate(stateTick, from & 0xff, to & 0xff);

                    textColor = value;
                    frameColor = value;
                    text = true;
                    frame = true;
                }
                break;
            case 3:
            case 5:
                if (slot != selectedSlot) {
                    // Unselected rows slide left over a cleared band; once fully off, only the
                    // clear remains.
                    textX = -(stateTick >> 1);
                    if (textX >= -slotWidth[slot]) {
                        textColor = palette[index][0];
                        frameColor = 0xffffff;
                        clean = true;
                        text = true;
                    } else
                        clean = true;
                } else {
                    // The selected row blinks, switching colour every 8 ticks on bit 3 of
                    // stateTick.
                    value = (stateTick & 8) == 0 ? palette[index][3] : palette[index][4];

                    frameColor = textColor = value;
                    text = true;
                    frame = true;
                }
                break;
            case 4:
                if (slot == selectedSlot) {
                    value = (stateTick & 8) == 0 ? palette[index][3] : palette[index][4];

                    frameColor = textColor = value;
                    text = true;
                    frame = true;
                }
        }
        if (clean) {
            GameEngine.fillRect(originX, y, panelWidth, rowHeight, 0xffffff);
        }
        if (text) {
            GameEngine.setTextColor(textColor);
            GameEngine.setFont(slotFont[slot]);
            GameEngine.drawText(slotData[slot][0], originX + 10, y, 0, textX);
        }
        if (frame) {
            drawPointer(originX, y + midOffset, frameColor);
        }
    }

    /**
     * Works like drawOption with palette row 0, adding a dotted leader after the label and the
     * language icon at the right edge. While closing, unselected rows keep only the sliding label.
     */
    private static final void drawLanguageOption(int slot, int y) {
        boolean text = false;
        boolean frame = false;
        boolean segment = false;
        boolean icon = false;
        boolean clean = false;
        int textColor = 0;
        int frameColor = 0;
        // color tints the leader and segmentColor the icon border; both take the highlight colour
        // only on the selected row.
        int color = 0xE0E0E0;
        int segmentColor = 0x4169ff;
        int textX = 1;
        int value;
        switch (state) {
            case 1:
                if (stateTick >= slot * 4) {
                    text = true;
                    segment = true;
                    icon = true;
                    textColor = palette[0][0];
                }
                break;
            case 2:
                if (slot != selectedSlot) {
                    if (slotDirty[slot]) {
                        slotDirty[slot] = false;
                        textColor = palette[0][0];
                        frameColor = 0xffffff;
                        frame = true;
                        text = true;
                        segment = true;
                        icon = true;
                    }
                } else {
                    int from = palette[0][1];
                    int to = palette[0][2];
                    value = GameEngine.interpolate(stateTick, from >> 16, to >> 16) << 16
                            | GameEngine.interpolate(stateTick, from >> 8 & 0xff, to >> 8 & 0xff) << 8
                            | GameEngine.interpolate(stateTick, from & 0xff, to & 0xff);

                    frameColor = segmentColor = color = textColor = value;
                    text = true;
                    icon = true;
                    segment = true;
                    frame = true;
                }
                break;
            case 3:
            case 5:
                if (slot != selectedSlot) {
                    textX = -(stateTick >> 1);
                    if (textX >= -slotWidth[slot]) {
                        textColor = 0x4169ff;
                        frameColor = 0xffffff;
                        clean = true;
                        text = true;
                    } else {
                        clean = true;
                    }
                } else {

                    value = (stateTick & 8) == 0 ? palette[0][3] : palette[0][4];

                    frameColor = segmentColor = color = textColor = value;
                    icon = true;
                    text = true;
                    segment = true;
                    frame = true;
                }
                break;
            case 4:
                if (slot == selectedSlot) {
                    value = (stateTick & 8) == 0 ? palette[0][3] : palette[0][4];

                    frameColor = segmentColor = color = textColor = value;
                    icon = true;
                    text = true;
                    segment = true;
                    frame = true;
                }
        }
        if (clean) {
            GameEngine.fillRect(originX, y, panelWidth, rowHeight, 0xffffff);
        }
        if (text) {
            GameEngine.setTextColor(textColor);
            GameEngine.setFont(slotFont[slot]);
            GameEngine.drawText(slotData[slot][0], originX + 10, y, 0, textX);
        }
        if (frame) {
            drawPointer(originX, y + midOffset, frameColor);
        }
        if (segment) {
            GameEngine.setFont(slotFont[slot]);
            int width = GameEngine.getTextWidth(slotData[slot][0], 1);
            // The leader fills the gap between label and the 17-pixel icon: panel 120 and label 30
            // give 120 - 30 - 2 - 10 - 17 = 61 pixels.
            drawSegment(originX + 10 + width + 1, y, panelWidth - width - 2 - 10 - 17, color);
        }
        if (icon) {
            drawIcon(originX + panelWidth - 17, y, slotArg[slot], segmentColor);
        }
    }

    /**
     * Draws an op 7 row: label, dotted leader and the current option text aligned to the panel's
     * right edge.
     */
    private static final void drawSlotWithValue(int slot, int y) {
        boolean text = false;
        boolean value = false;
        boolean frame = false;
        boolean clean = false;
        int textColor = 0;
        int textX = 1;
        int frameColor = 0;
        int segmentColor = 0xE0E0E0;
        int shade;
        switch (state) {
            case 1:
                if (stateTick >= slot * 4) {
                    text = true;
                    value = true;
                    textColor = palette[0][0];
                }
                break;
            case 2:
                if (slot != selectedSlot) {
                    if (slotDirty[slot]) {
                        slotDirty[slot] = false;
                        textColor = palette[0][0];
                        frameColor = 0xffffff;
                        text = true;
                        frame = true;
                        value = true;
                        clean = true;
                    }
                } else {
                    int from = palette[0][1];
                    int to = palette[0][2];
                    shade = GameEngine.interpolate(stateTick, from >> 16, to >> 16) << 16
                            | GameEngine.interpolate(stateTick, from >> 8 & 0xff, to >> 8 & 0xff) << 8
                            | GameEngine.interpolate(stateTick, from & 0xff, to & 0xff);

                    frameColor = segmentColor = textColor = shade;
                    text = true;
                    value = true;
                    frame = true;
                    // A flagged selected row is cleared first, since the new option text may be
                    // shorter than the old one.
                    if (slotDirty[slot]) {
                        clean = true;
                    }
                }
                break;
            case 3:
            case 5:
                if (slot != selectedSlot) {
                    textX = -(stateTick >> 1);
                    if (textX >= -slotWidth[slot]) {
                        textColor = 0x4169ff;
                        frameColor = 0xffffff;
                        clean = true;
                        text = true;
                    } else {
                        clean = true;
                    }
                } else {
                    shade = (stateTick & 8) == 0 ? palette[0][3] : palette[0][4];

                    frameColor = segmentColor = textColor = shade;
                    text = true;
                    value = true;
                    frame = true;
                }
                break;
            case 4:
                if (slot == selectedSlot) {
                    if (slotDirty[slot]) {
                        clean = true;
                    }

                    shade = (stateTick & 8) == 0 ? palette[0][3] : palette[0][4];

                    frameColor = segmentColor = textColor = shade;
                    text = true;
                    value = true;
                    frame = true;
                }
        }
        if (clean) {
            GameEngine.fillRect(originX, y, panelWidth, rowHeight, 0xffffff);
        }
        if (text) {
            GameEngine.setTextColor(textColor);
            GameEngine.setFont(slotFont[slot]);
            GameEngine.drawText(slotData[slot][0], originX + 10, y, 0, textX);
        }
        if (value) {
            GameEngine.setFont(slotFont[slot]);

            // Options sit after the label in slotData, so option index 0 reads slotData[slot][1].
            byte valueText = slotData[slot][1 + slotParam[slot]];
            int textWidth = GameEngine.getTextWidth(slotData[slot][0], 1);
            int valueWidth = GameEngine.getTextWidth(valueText, 1);
            // Runs from 1 pixel after the label to 2 pixels short of the value: panel 120, label
            // 40 and value 20 give 48 pixels.
            drawSegment(originX + 10 + textWidth + 1, y, panelWidth - 10 - textWidth - valueWidth - 2, segmentColor);
            GameEngine.drawText(valueText, originX + panelWidth - valueWidth, y, 0, 1);
        }
        if (frame) {
            drawPointer(originX, y + midOffset, frameColor);
        }
    }

    /**
     * Draws a soft-key box as four 1-pixel edges plus its label; index picks the geometry and slot
     * the label.
     */
    private static final void drawButton(int slot, int index) {
        boolean text = false;
        boolean outline = false;
        boolean clean = false;
        int color = 0x4169ff;
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        switch (state) {
            case 1:
                // The box grows from its centre 1 pixel per tick in each dimension, up to 11 high
                // and the full width; from tick 8 it is drawn full size with the label.
                height = stateTick > 11 ? 11 : stateTick;

                width = stateTick > buttonWidth[index] ? buttonWidth[index] : stateTick;
                x = buttonX[index] + (buttonWidth[index] - width >> 1);
                y = buttonY[index] + (11 - height >> 1);
                outline = true;
                if (stateTick >= 8) {
                    x = buttonX[index];
                    y = buttonY[index];
                    width = buttonWidth[index];
                    height = 11;
                    text = true;
                }
                clean = true;
                break;
            case 2:
                if (slotDirty[slot]) {
                    x = buttonX[index];
                    y = buttonY[index];
                    width = buttonWidth[index];
                    height = 11;
                    outline = true;
                    text = true;
                    clean = true;
                }
                break;
            case 3:
            case 5:
                if (slot != selectedSlot) {
                    clean = true;
                    // Shrinks by stateTick: tick 5 leaves height 6. Once width or height reaches
                    // 0, the break skips setting outline, so only the clear happens.
                    height = 11 - stateTick;
                    width = buttonWidth[index] - stateTick;
                    if ((width <= 0) || (height <= 0)) break;
                    x = buttonX[index] + (buttonWidth[index] - width >> 1);
                    y = buttonY[index] + (11 - height >> 1);
                } else {

                    color = (stateTick & 8) == 0 ? palette[0][3] : palette[0][4];

                    x = buttonX[index];
                    y = buttonY[index];
                    width = buttonWidth[index];

                    height = 11;

                    text = true;
                }
                outline = true;
        }
        if (clean) {
            clearButton(index);
        }
        if (text) {
            GameEngine.setFont(1);
            GameEngine.setTextColor(color);
            GameEngine.drawText(slotData[slot][0], buttonTextX[index], buttonY[index], 0, 1);
        }
        if (outline) {
            GameEngine.fillRect(x, y, width, 1, color);
            GameEngine.fillRect(x + width - 1, y, 1, height, color);
            GameEngine.fillRect(x, y, 1, height, color);
            GameEngine.fillRect(x, y + height - 1, width, 1, color);
        }
    }

    /**
     * Draws every slot of the current sequence top to bottom, each drawer deciding from state and
     * stateTick what to redraw. Op 4 dividers and buttons are placed from the panel bottom rather
     * than from y.
     */
    public static final void render() {
        int y = originY;
        GameEngine.setFont(1);
        for (int slot = 0; slot < sequenceLength; slot++) {
            switch (slotOps[slot]) {
                case 1:
                    drawTitle(slot, y, 0xDE6BDE);
                    break;
                case 2:
                    drawTitle(slot, y, 0xFF0000);
                    break;
                case 3:
                    drawDivider(y);
                    break;
                case 4:
                    drawDivider(originY + totalHeight + slotArg[slot]);
                    break;
                case 5:
                    drawOption(slot, y, 0);
                    break;
                case 6:
                    drawLanguageOption(slot, y);
                    break;
                case 7:
                    drawSlotWithValue(slot, y);
                    break;
                case 8:
                    drawOption(slot, y, 1);
                    break;
                case 9:
                    drawButton(slot, 0);
                    break;
                case 10:
                    drawButton(slot, 1);
                    break;
            }
            // Divider rows take 2 pixels, op 4 rows none, all others a full row.
            switch (slotOps[slot]) {
                case 3:
                    y += 2;
                    break;
                case 4:
                    break;
                default:
                    y += rowHeight;
                    break;
            }
        }
    }
}
