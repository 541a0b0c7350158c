/*
 * Runs everything shown before gameplay. run() blocks with short sleeps while it shows the splash
 * images from an offscreen buffer, asks the blinking sound question, and then loops: it asks for a
 * missing name or code on a character grid, shows the table-driven menu, and opens the scrolling
 * help or credits panel. renderFrame is called for painting and picks what to draw from the shared
 * flags screenState, entryMode, showingText, menuActive and finished, checked in that order.
 * keyPressed and keyReleased only update fields (pendingKey, currentKey, heldKey and the repeat
 * flags), which the blocking loops poll. initFonts must run before any drawing because fontHelper
 * and bodyFont are used throughout. Once finished is set, run hands control back through
 * canvas.closeMenu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * MenuScreen drives everything shown before gameplay: the splash sequence,
 * the name entry grid, the main menu with its sub pages and the scrolling
 * help/credits text panel.
 */
public final class MenuScreen {

    /**
     * Screen size shared by every drawing method; it also sizes the offscreen buffer in
     * initScreen, so it must be set before a MenuScreen is constructed.
     */
    static int screenHeight;
    static int screenWidth;
    GameCanvas canvas;
    boolean running;
    /**
     * One int[7] per text line: height, first and last char index (-1 when empty), alignment,
     * width, a slot always written as -1, and the line's top offset. Entry 0 holds the first text
     * line, which drawTextPanel draws as the panel heading; layoutText then overwrites its height
     * with the total text height.
     */
    int[][] lineLayout;
    /**
     * Pairs of first and last line index; layoutText fills only range 0, which covers the whole
     * text.
     */
    int[][] lineRanges;
    boolean showingText;
    TextRenderer activeFont;
    static TextRenderer fontHelper;
    static Font bodyFont;
    static int highlightColor;
    int lineHeight;
    int letterSpacing;
    int lineGap;
    boolean finished;
    /**
     * Raw key code queued while the menu runs; waitForSelection reads it once per frame and sets
     * it back to 0.
     */
    int pendingKey;
    boolean menuActive;
    Image logoImage;
    /**
     * Stays true until the splash sequence ends, so processKey ignores keys until then.
     */
    boolean inputBlocked = true;
    boolean inKeyEvent;
    /**
     * Set by handleRecordPrompt; on its next pass run skips the menu and goes straight back to the
     * game.
     */
    static boolean reloadRequested;
    /**
     * Green level of the name-entry background, moved by pulseStep each frame and bounced between
     * 0 and 255.
     */
    int pulseLevel;
    int pulseStep;
    /**
     * Last selectable character of the name grid; the grid also holds a space cell and a delete
     * cell after it.
     */
    char lastCharCode;
    TextRenderer measureFont;
    Image entryBackground;
    int gridCols;
    int gridRows;
    String title;
    boolean entryMode;
    boolean editingSecondField;
    String inputText;
    /**
     * Starts true, so checkNamesAndStart does nothing on the first pass; handleRecordPrompt clears
     * it so that the name checks and the resource reload run again.
     */
    static boolean gameStarted;
    char firstCharCode;
    int cursorCol;
    int cursorRow;
    boolean sawKey7;
    boolean sawKey8;
    boolean sawKey9;
    boolean awaitingDigit;
    /**
     * Key the active loop is handling, after arrow keys have been mapped to digits; 0 means none.
     */
    int currentKey;
    /**
     * Key still held down; while it is nonzero, run and runTextLoop act on it repeatedly. It
     * becomes 0 on release. Volatile, because runTextLoop waits for it in a loop with no sleep,
     * which a compiling VM may otherwise never read again.
     */
    volatile int heldKey;
    /**
     * True once a loop has acted on currentKey. A release can then clear the key at once;
     * otherwise the clearing waits for releasePending.
     */
    boolean keyConsumed;
    boolean releasePending;
    boolean repeatActive;
    /**
     * Set when a key is released before the loop has started repeating it; the loop clears heldKey
     * only after acting on the key once, so a quick tap is never lost.
     */
    boolean pendingReleaseHeld;
    /**
     * Set on every press so the first wait is skipped; after that first action the loop switches
     * frameDelay to slowDelay, which makes the first repeat wait longer than later ones.
     */
    boolean repeatFast;
    /**
     * Indexed by level minus one; filled by loadUnlocks and used to enable the level entries in
     * runMenu.
     */
    static boolean[] levelUnlocked;
    char[] textChars;
    int panelColor;
    int textColor;
    int borderColor;
    int panelHeight;
    /**
     * Index of the first body line drawn. It starts at 1 because entry 0 is the heading.
     */
    int firstLine;
    /**
     * Index of the layout entry that carries the heading and the total text height; layoutText
     * always sets it to 0.
     */
    int topLine;
    int lineCount;
    /**
     * Last line index that runTextLoop and drawTextPanel allow to be drawn; drawTextPanel updates
     * it after every frame.
     */
    int lastVisibleLine;
    boolean scrolledToEnd;
    /**
     * Size of the lineLayout array that layoutText allocates.
     */
    int maxLines;
    int maxRanges;
    boolean scrollbarHidden;
    int currentRange;
    boolean needsLayout;
    int scrollTrackHeight;
    int thumbHeight;
    Image panelImage;
    int textHeight;
    int textWidth;
    int textHalfWidth;
    int textX;
    int textY;
    int panelWidth;
    int panelHalfWidth;
    int panelX;
    int panelY;
    /**
     * Set by requestText; run's main loop sees it and opens the text panel for textIndex.
     */
    boolean textPending;
    static boolean showingSplash = true;
    /**
     * Resource names for the text panel, selected by textIndex: 0 help, 1 credits.
     */
    private String[] textResources;
    int footerHeight;
    int textTopPadding;
    int leftPad;
    int rightPad;
    int headerHeight;
    Graphics offscreenGraphics;
    Image offscreenImage;
    byte textIndex;
    String currentText;
    /**
     * Number of 3 ms sleeps the key loops wait before acting, so 7 is about 21 ms, 20 about 60 ms
     * and 70 about 210 ms.
     */
    long frameDelay;
    long slowDelay;
    long normalDelay;
    /**
     * Cursor to restore on the main page after help or credits; -1 means choose from the save
     * data.
     */
    byte lastMainMenuItem;
    boolean needsInit;
    long frameStartTime;
    long frameEndTime;
    /**
     * -1 means no message box. A value of 0 or more makes renderFrame draw drawMessageBox with
     * text pair 14 + 2 * screenState.
     */
    static byte screenState;
    static boolean secretUnlocked;
    /**
     * Menu table in the row format described at runMenu; the pages also store their cursor in byte
     * 3.
     */
    byte[][] menuData;
    int backColor;
    int normalColor;
    int disabledColor;
    /**
     * Pixels the selection brackets grow each animation tick, derived in prepareArrows.
     */
    int arrowStep;
    int scrollStep;
    int arrowSpan;
    /**
     * Number of frames in the bracket animation; ticksLeft counts them down in drawMenuItem.
     */
    int tickCount;
    int ticksLeft;
    /**
     * Current vertical shift of the menu rows during a scroll; it steps by scrollStep each full
     * redraw until scrollFramesLeft reaches 0.
     */
    int scrollOffset;
    int scrollFrames;
    int scrollFramesLeft;
    byte firstVisibleItem;
    /**
     * Strip one pixel high with the gradient built in setupMenu; it is drawn for the dividers and
     * the bracket edges, and scrollImageX is its moving horizontal offset.
     */
    Image scrollImage;
    int scrollImageX;
    int menuAreaHeight;
    byte currentPage;
    byte selectedItem;
    /**
     * Rows actually listed: itemsFitting minus one when a page header needs the room.
     */
    byte visibleItemCount;
    byte itemsFitting;
    int rowSpacing;
    int rowHeight;
    boolean scrollingItems;
    boolean redrawNeeded;
    boolean arrowsVisible;
    Image backgroundImage;
    String[] menuItems;
    int innerHeight;
    int innerWidth;
    int innerPadX;
    int innerPadY;
    /**
     * Label index of the page header; the header and its dividers are drawn only when it is 0 or
     * more.
     */
    byte headerLabel;
    int menuWidth;
    int menuHalfWidth;
    int menuX;
    int menuY;
    /**
     * Y of the selected row at its last full draw; partial redraws draw the bracket animation
     * there.
     */
    int drawY;
    /**
     * Top of the menu area as passed in; menuY is this plus the centring margin worked out in
     * layoutMenuRows.
     */
    int menuBaseY;
    boolean blinkOn;
    /**
     * Time of the last blink toggle, compared against the 333 ms period in updateBlink.
     */
    long blinkTime;
    int imageX;
    int imageY;
    Image splashImage;

    static {
        highlightColor = 16776960;
        screenWidth = 128;
        screenHeight = 128;
        secretUnlocked = false;
        // Starting true keeps the first run from asking for a name and reloading resources; only
        // handleRecordPrompt clears it.
        gameStarted = true;
        reloadRequested = false;
        // No message box until checkNamesAndStart sets a state while it loads resources.
        screenState = -1;
        levelUnlocked = new boolean[15];
    }

    /**
     * Both constructors set the same defaults; this one keeps the canvas so that repaintCanvas and
     * drawMessageBox can reach it.
     */
    public MenuScreen(GameCanvas canvas) {
        finished = false;
        needsInit = true;
        textResources = new String[]{"HELP", "CREDITS", "", ""};
        textIndex = 0;
        textPending = false;
        menuActive = true;
        imageX = 0;
        imageY = 0;
        sawKey7 = false;
        sawKey8 = false;
        sawKey9 = false;
        awaitingDigit = false;
        currentKey = 0;
        frameDelay = 7L;
        slowDelay = 70L;
        normalDelay = 20L;
        running = false;
        blinkOn = false;
        blinkTime = 0L;
        inKeyEvent = false;
        heldKey = 0;
        repeatActive = false;
        pendingReleaseHeld = false;
        repeatFast = false;
        keyConsumed = false;
        releasePending = false;
        entryMode = false;
        editingSecondField = false;
        gridCols = 6;
        gridRows = 5;
        pulseStep = 2;
        inputText = "";
        needsLayout = true;
        scrolledToEnd = false;
        letterSpacing = 0;
        lineGap = 2;
        maxLines = 50;
        maxRanges = 4;
        lastMainMenuItem = -1;
        innerPadX = 2;
        innerPadY = 2;
        menuData = null;
        menuItems = null;
        backgroundImage = null;
        scrollImage = null;
        pendingKey = 0;
        this.canvas = canvas;
        // Runs last because it allocates the offscreen buffer and resets the flags set above.
        initScreen();
    }

    /**
     * Without a canvas, repaintCanvas returns at once, so this instance never forces a repaint
     * itself.
     */
    public MenuScreen() {
        finished = false;
        needsInit = true;
        textResources = new String[]{"HELP", "CREDITS", "", ""};
        textIndex = 0;
        textPending = false;
        menuActive = true;
        imageX = 0;
        imageY = 0;
        sawKey7 = false;
        sawKey8 = false;
        sawKey9 = false;
        awaitingDigit = false;
        currentKey = 0;
        frameDelay = 7L;
        slowDelay = 70L;
        normalDelay = 20L;
        running = false;
        blinkOn = false;
        blinkTime = 0L;
        inKeyEvent = false;
        heldKey = 0;
        repeatActive = false;
        pendingReleaseHeld = false;
        repeatFast = false;
        keyConsumed = false;
        releasePending = false;
        entryMode = false;
        editingSecondField = false;
        gridCols = 6;
        gridRows = 5;
        pulseStep = 2;
        inputText = "";
        needsLayout = true;
        scrolledToEnd = false;
        letterSpacing = 0;
        lineGap = 2;
        maxLines = 50;
        maxRanges = 4;
        lastMainMenuItem = -1;
        innerPadX = 2;
        innerPadY = 2;
        menuData = null;
        menuItems = null;
        backgroundImage = null;
        scrollImage = null;
        pendingKey = 0;
        initScreen();
    }

    /**
     * Java bytes are signed, so this maps the read bytes back to 0..255: for example -1 becomes
     * 255 and -64 becomes 192.
     */
    private static int toUnsigned(int value) {
        if (value < 0) {
            value += 256;
        }
        return value;
    }

    // Leaves the menu; the main loop then hands control to the game.
    private final void shutdownScreen() {
        heldKey = 0;
        running = false;
        splashImage = null;
        repaintCanvas();
        inputBlocked = true;
        Settings.save();
        offscreenImage = null;
        offscreenGraphics = null;
        splashImage = null;
        finished = true;
    }

    /**
     * Computes the panel, text area and scroll track geometry and then lays out the text.
     * activeFont must already be set, because its height and character widths drive everything
     * here. On a 128 by 128 full-screen panel the pads stay 10 and 10 and the header and footer
     * are 19 and 15, giving a text area of 108 by 94 and a scroll track of 90.
     */
    private final void layoutPanel(String resource, int length, int panelX, int panelY, int panelWidth, int panelHeight,
                                   boolean scrollbarHidden, boolean smallPanel, Image panelImage,
                                   int textColor, int panelColor, int borderColor) {
        lineHeight = activeFont.height();
        this.panelImage = panelImage;
        leftPad = 10;
        rightPad = 10;
        if (smallPanel) {
            headerHeight = 10;
            footerHeight = 10;
        } else {
            headerHeight = 19;
            footerHeight = 15;
        }
        // Narrow panels get smaller side pads; short panels get a header one line tall and a gap
        // of 1 that stays for later panels.
        if (panelWidth < 127) {
            leftPad = 5;
            rightPad = 8;
        }
        if (panelHeight < 127) {
            headerHeight = lineHeight + 4;
            footerHeight = 10;
            lineGap = 1;
        }
        this.panelX = panelX;
        this.panelY = panelY;
        this.panelWidth = panelWidth;
        this.panelHeight = panelHeight;
        panelHalfWidth = this.panelWidth >> 1;
        textX = panelX + leftPad;
        textY = this.panelY + headerHeight;
        textWidth = panelWidth - leftPad - rightPad;
        textHeight = panelHeight - headerHeight - footerHeight;
        textHalfWidth = textWidth >> 1;
        this.textColor = textColor;
        this.panelColor = panelColor;
        this.borderColor = borderColor;
        scrollTrackHeight = textHeight - 4;
        needsLayout = true;
        scrolledToEnd = false;
        this.scrollbarHidden = scrollbarHidden;
        layoutText(resource, length);
        // Centres whole rows vertically (subtraction binds before the shift). With lineHeight 10,
        // gap 2 and textHeight 94: 7 rows use 82 pixels, so the padding is (94 - 82) >> 1 = 6.
        int rows = textHeight / (lineHeight + lineGap);
        textTopPadding = textHeight - rows * lineHeight - (rows - 1) * lineGap >> 1;
    }

    /**
     * Stores the menu table and geometry, selects the main page's saved cursor, lays out the rows
     * and builds the gradient strip. images is not read here.
     */
    private void setupMenu(byte[][] data, String[] labels, int areaX, int areaY,
                           int areaWidth, int areaHeight, int rowHeight, int rowSpacing,
                           int normalColor, int disabledColor, int backColor,
                           Image[] images, Image backgroundImage) {
        menuData = data;
        menuItems = labels;
        this.backgroundImage = backgroundImage;
        menuX = areaX;
        menuY = areaY;
        menuBaseY = areaY;
        menuWidth = areaWidth;
        menuHalfWidth = areaWidth >> 1;
        menuAreaHeight = areaHeight;
        this.rowHeight = rowHeight;
        this.rowSpacing = rowSpacing;
        innerWidth = menuWidth - 2 * innerPadX;
        innerHeight = rowHeight - 2 * innerPadY;
        currentPage = 0;
        // Must be set before layoutMenuRows, which uses it to scroll the first visible row so the
        // selection shows.
        selectedItem = menuData[currentPage][3];
        layoutMenuRows();
        redrawNeeded = true;
        this.normalColor = normalColor;
        this.disabledColor = disabledColor;
        this.backColor = backColor;
        // With scrollFrames 1, a scroll moves a whole row step in one frame; scrollStep falls back
        // to 1 only when the step is smaller than the frame count.
        int rowStep = rowHeight + rowSpacing;
        scrollFrames = 1;
        scrollFramesLeft = 0;
        scrollOffset = 0;
        scrollingItems = false;
        scrollStep = rowStep / scrollFrames;
        if (scrollStep == 0) {
            scrollStep = 1;
            scrollFrames = rowStep;
        }
        tickCount = 5;
        ticksLeft = 0;
        arrowSpan = 0;
        arrowStep = 0;
        // Allocated at full menu width so that drawDivider can tile two copies side by side while
        // it scrolls.
        scrollImage = Image.createImage(menuWidth, 1);
        scrollImageX = menuWidth;
        Graphics g = scrollImage.getGraphics();
        int[] start = {0, 0, 0};
        int[] end = {255, 255, 0};
        int step = 0;
        int right = menuWidth - 1;
        // one pixel high gradient, dark at both edges and yellow in the middle
        while (step < menuHalfWidth) {
            // Fills both edges inward at once. With menuWidth 128, step 32 and its mirror pixel 95
            // get 255 * 32 / 64 = 127 in the red and green channels.
            int[] color = interpolateColor(start, end, menuHalfWidth, step);
            g.setColor(color[0], color[1], color[2]);
            g.drawLine(step, 0, step, 0);
            g.drawLine(right, 0, right, 0);
            step++;
            right--;
        }
    }

    // Reads the level links from the "io" resource and marks every level
    // reachable from the first one as unlocked.
    private static void loadUnlocks() {
        levelUnlocked = new boolean[GameCanvas.lastLevel + 1];
        levelUnlocked[0] = true;
        byte[][] table;
        if ((table = new byte[5][2 * (GameCanvas.lastLevel + 1)])[0][0] > 0) return;
        // The raw bytes are stored column by column: the first five fill column 0 of rows 0 to 4,
        // the next five fill column 1, and so on.
        byte[] raw = Settings.resources.readBytes("io", table.length * table[0].length);
        int index = 0;
        for (int col = 0; col < table[0].length; col++) {
            for (int row = 0; row < table.length; row++) {
                table[row][col] = raw[index];
                index++;
            }
        }
        for (int pass = 0; pass < 3; pass++) {
            for (int level = 1; level <= GameCanvas.lastLevel; level++) {
                int base = (level - 1) * 2;
                for (int link = 0; link < 2; link++) {
                    byte unlock;
                    // Links of 0 or beyond lastLevel are ignored, and only levels already open
                    // pass their links on.
                    if ((unlock = table[0][base + link]) >= 1 && unlock <= GameCanvas.lastLevel && levelUnlocked[level - 1]) {
                        levelUnlocked[unlock - 1] = true;
                    }
                }
            }
        }
    }

    /**
     * Drops the text buffers after the panel closes; layoutText builds them again next time.
     */
    private final void clearLayoutData() {
        textChars = null;
        lineLayout = null;
        lineRanges = null;
        panelImage = null;
    }

    /**
     * Sets menuWidth and menuAreaHeight to 0 and drops the table and images; redrawNeeded makes
     * the next menu start with a full draw.
     */
    private void resetMenuState() {
        redrawNeeded = true;
        menuWidth = 0;
        menuAreaHeight = 0;
        menuData = null;
        menuItems = null;
        backgroundImage = null;
        scrollImage = null;
    }

    /**
     * Must be called before any drawing. The body font is the system face, plain style, small
     * size.
     */
    public static final void initFonts() {
        fontHelper = TextRenderer.create();
        bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Linear fade from start toward end over total steps, clamped to 0..255. A progress past total
     * mirrors back, so with total 64 a progress of 80 gives the colour of step 48.
     */
    private static int[] interpolateColor(int[] start, int[] end, int total, int progress) {
        // past the midpoint the fade runs back towards the start color
        if (progress > total) progress = 2 * total - progress;
        int[] result = new int[3];
        for (int channel = 0; channel < 3; channel++) {
            result[channel] = start[channel] + (end[channel] - start[channel]) * progress / total;
            if (result[channel] < 0) result[channel] = 0;
            if (result[channel] > 255) result[channel] = 255;
        }
        return result;
    }

    /**
     * Full-screen panel reading at most 512 bytes of the resource; runTextLoop blocks until a
     * closing key, and the layout buffers are freed afterwards.
     */
    private void showText() {
        activeFont = fontHelper;
        showingText = true;
        layoutPanel(currentText, 512, 0, 0, screenWidth, screenHeight, false, false, null, 16776960, 9728, 0);
        runTextLoop(false);
        clearLayoutData();
        showingText = false;
    }

    /**
     * Asks for the name first and then the code, one per call. Only when both are non-empty does
     * it reload resources, showing message box 0 while the load runs. The early returns stop the
     * grid from being restarted on every loop pass while it is open.
     */
    private final void checkNamesAndStart() {
        if (entryMode) return;
        if (gameStarted) return;
        boolean missingFirst = false;
        boolean missingSecond = false;
        if (Settings.userName == null) {
            missingFirst = true;
        } else if (Settings.userName.length() <= 0) {
            missingFirst = true;
        }
        if (missingFirst) {
            enterNameMode(false);
            return;
        }
        if (Settings.userCode == null) {
            missingSecond = true;
        } else if (Settings.userCode.length() <= 0) {
            missingSecond = true;
        }
        if (missingSecond) {
            enterNameMode(true);
            return;
        }
        // The repaints after each state change make renderFrame show the box before the load and
        // remove it after.
        if (!gameStarted) {
            screenState = 0;
            repaintCanvas();
            Settings.resources.load();
            gameStarted = true;
            repaintCanvas();
            currentKey = 0;
            screenState = -1;
            repaintCanvas();
        }
    }

    /**
     * Stores the text in whichever field the grid was editing. The next pass of run then calls
     * checkNamesAndStart again, which asks for the code if it is still missing.
     */
    private final void commitName() {
        if (editingSecondField) {
            Settings.userCode = inputText;
        } else {
            Settings.userName = inputText;
        }
        entryBackground = null;
        entryMode = false;
        currentKey = 0;
        repaintCanvas();
    }

    /**
     * Draws the title, the typed text and the character grid; the cell size is the largest glyph
     * or the share of the free space, whichever is bigger.
     */
    private final void drawNameEntry(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        // The pulse bounces: with step 2, a level of 254 goes to 256, is clamped to 255, and the
        // step turns to -2. The pulse only colours the fill while entryBackground is set.
        pulseLevel += pulseStep;
        if (pulseLevel < 0) {
            pulseLevel = 0;
            pulseStep = -pulseStep;
        }
        if (pulseLevel > 255) {
            pulseLevel = 255;
            pulseStep = -pulseStep;
        }
        if (entryBackground != null) g.setColor(0, pulseLevel, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (entryBackground != null) g.drawImage(entryBackground, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        // Cells are drawn in the same order that handleNameKey uses to index them: firstCharCode
        // to lastCharCode, then a space cell, then character 60 as the delete cell.
        int code = firstCharCode;
        int cellW = (screenWidth - 4) / gridCols;
        int charW = measureFont.charWidth('W');
        int charH = measureFont.height();
        charW++;
        charH++;
        drawCenteredLabel(g, title, 0);
        drawCenteredLabel(g, inputText, charH + 1);
        // Keeps room for the title row, the input row and one more glyph row, plus 4 pixels.
        int headerEnd = charH + charH + charH + 4;
        int cellH = (screenHeight - headerEnd) / gridRows;
        int baseH = charH;
        if (charW < cellW) charW = cellW;
        if (charH < cellH) charH = cellH;
        int gridX = (screenWidth - gridCols * charW) >> 1;
        int gridY;
        // The grid is centred but never starts above the header area.
        if ((gridY = (screenHeight - gridRows * charH) >> 1) < headerEnd) gridY = headerEnd;
        int gridShift = gridY - baseH;
        int halfW = charW >> 1;
        int lift = 1;
        // Pushes the glyph down to centre it in a cell taller than the font, by at least 1 pixel.
        int halfH = (charH - baseH) >> 1;
        if (1 < halfH) lift = halfH;
        int row = 0;
        outer:
        while (row < gridRows) {
            int col = 0;
            while (true) {
                if (col >= gridCols) {
                    row++;
                    continue outer;
                }
                if (col == cursorCol && row == cursorRow) {
                    g.setColor(0, 0, 255);
                    g.fillRect(gridX + col * charW, gridShift + row * charH, charW, charH);
                }
                g.setColor(highlightColor);
                fontHelper.drawChar(g, (char) code, gridX + col * charW + halfW, gridShift + row * charH + lift, Graphics.TOP | Graphics.HCENTER);
                code++;
                // after the last character come the space cell and the delete cell
                if (code == lastCharCode + 1) code = 32;
                if (code == 33) code = 60;
                // Code 61 follows the delete cell, so drawing stops there even in the middle of a
                // row, leaving the rest of the grid empty.
                if (code == 61) break;
                col++;
            }
            break;
        }
        // The two hint texts sit in the bottom corners, one left-aligned and one right-aligned by
        // its measured width.
        String hint = GameCanvas.texts[1][9];
        fontHelper.drawString(g, GameCanvas.texts[1][10], 1, screenHeight - baseH, Graphics.TOP | Graphics.LEFT);
        fontHelper.drawString(g, hint, screenWidth - measureFont.stringWidth(hint), screenHeight - baseH, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Clears a box 5 pixels wider than the text on each side before drawing, so the changing input
     * text never leaves old glyphs behind.
     */
    private final void drawCenteredLabel(Graphics g, String s, int y) {
        int textW = measureFont.stringWidth(s);
        int x = (screenWidth - textW) >> 1;
        g.setColor(0);
        g.fillRect(x - 5, y, textW + 10 - 1, measureFont.height() + 1 + 2);
        g.setColor(255, 255, 255);
        fontHelper.drawString(g, s, x, y + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Moves the cursor with 2, 4, 6 and 8 and wraps at the grid edges. Fire (53) types the cell
     * under the cursor and -7 commits. The cell index is firstCharCode + col + gridCols * row.
     */
    private final void handleNameKey() {
        boolean left = false;
        boolean right = false;
        boolean up = false;
        boolean down = false;
        switch (currentKey) {
            case Canvas.KEY_NUM2:
                cursorRow--;
                up = true;
                break;
            case Canvas.KEY_NUM4:
                cursorCol--;
                left = true;
                break;
            case Canvas.KEY_NUM6:
                cursorCol++;
                right = true;
                break;
            case Canvas.KEY_NUM8:
                cursorRow++;
                down = true;
                break;
            default:
                break;
        }
        if (cursorCol < 0) cursorCol = gridCols - 1;
        if (cursorCol >= gridCols) cursorCol = 0;
        if (cursorRow < 0) cursorRow = gridRows - 1;
        if (cursorRow >= gridRows) cursorRow = 0;
        int code;
        // Cells past the delete cell are empty, and moving onto one jumps to a valid cell. For A
        // to Z in an 8 by 4 grid, left from the empty cells goes to column 27 - 24 = 3 of the last
        // row, which is the delete cell.
        if ((code = firstCharCode + cursorCol + gridCols * cursorRow) > lastCharCode + 2) {
            if (right) cursorCol = 0;
            if (down) cursorRow = 0;
            if (up) cursorRow = gridRows - 2;
            if (left) cursorCol = lastCharCode - firstCharCode + 2 - gridCols * (gridRows - 1);
        }
        // The cell just after the last character is the space cell.
        if (code == lastCharCode + 1) code = 32;
        if (currentKey == Canvas.KEY_NUM5) {
            if (code <= lastCharCode) {
                // Real characters are always appended. A space is appended only in the name field
                // and only after at least one character.
                if (!editingSecondField && inputText.length() > 0 || code != 32) {
                    inputText = inputText + (char) code;
                }
            } else if (inputText != null && inputText.length() > 0) {
                inputText = inputText.substring(0, inputText.length() - 1);
            }
        }
        if (currentKey == -7) {
            // Trailing spaces are trimmed. If nothing is left, the grid stays open instead of
            // committing.
            while (inputText.length() > 0 && inputText.charAt(inputText.length() - 1) == ' ')
                inputText = inputText.substring(0, inputText.length() - 1);
            if (inputText.length() > 0) commitName();
            return;
        }
    }

    /**
     * Chooses the character range and title, then shapes the grid. For A to Z on 128 by 128, count
     * is 27, the root gives 5 by 5, the three passes turn it into 8 by 2, and the rows then grow
     * to 8 by 4 so all 27 cells fit. For digits, 11 cells end as 5 by 3.
     */
    private final void enterNameMode(boolean second) {
        editingSecondField = second;
        entryMode = true;
        if (editingSecondField) {
            firstCharCode = '0';
            lastCharCode = '9';
            title = GameCanvas.texts[1][7];
        } else {
            title = GameCanvas.texts[1][8];
            firstCharCode = 'A';
            lastCharCode = 'Z';
        }
        int count = lastCharCode - firstCharCode + 2;
        gridCols = integerSqrt(count);
        if (gridCols < 1) gridCols = 1;
        gridRows = count / gridCols;
        // Scales columns and rows by the screen's aspect ratio; on a square screen both stay the
        // same.
        gridCols = screenWidth * gridCols * 2 / (screenWidth + screenHeight);
        gridRows = screenHeight * gridRows * 2 / (screenWidth + screenHeight);
        if (gridCols < 1) gridCols = 1;
        if (gridRows < 1) gridRows = 1;
        for (int pass = 0; pass < 3; pass++) {
            if (gridRows > 1) {
                gridCols++;
                gridRows--;
            }
        }
        while (gridCols * gridRows > count && gridRows > 1) gridRows--;
        while (gridCols * gridRows < count) gridRows++;
        measureFont = fontHelper;
        cursorCol = 0;
        cursorRow = 0;
        inputText = "";
        currentKey = 0;
        repaintCanvas();
    }

    // Directional and fire codes are mapped onto the keypad digits 2, 4, 5, 6 and 8.
    protected final void keyPressed(int keyCode) {
        int rawCode = keyCode;
        if (keyCode == -1) keyCode = Canvas.KEY_NUM2;
        if (keyCode == -2) keyCode = Canvas.KEY_NUM8;
        if (keyCode == -3) keyCode = Canvas.KEY_NUM4;
        if (keyCode == -4) keyCode = Canvas.KEY_NUM6;
        if (keyCode == -6 || keyCode == -5) keyCode = Canvas.KEY_NUM5;
        if (showingText) {
            handleCheatKey(rawCode);
        }
        // While the menu runs, keys only go to pendingKey, so currentKey and the repeat state are
        // left alone.
        if (menuActive) {
            setPendingKey(rawCode);
            return;
        }
        currentKey = keyCode;
        keyConsumed = false;
        repeatActive = false;
        heldKey = keyCode;
        // A delay of 0 and repeatFast make the waiting loops act on the new key at once.
        frameDelay = 0L;
        repeatFast = true;
    }

    /**
     * Keys are dropped during the splash, while input is blocked, or while another key is still
     * being handled, unless the screen has already finished.
     */
    private void processKey(int keyCode) {
        if (!finished && (showingSplash || inputBlocked || inKeyEvent)) return;
        inKeyEvent = true;
        currentKey = keyCode;
        if (!finished) {
            tickInput();
        }
        repaintCanvas();
        inKeyEvent = false;
    }

    /**
     * If the loop has already acted on the key, the key is cleared now; otherwise releasePending
     * keeps the key for exactly one more action.
     */
    protected final void keyReleased(int keyCode) {
        if (menuActive) {
            return;
        }
        if (keyConsumed) {
            currentKey = 0;
        } else {
            releasePending = true;
        }
        // Once repeating has begun, the hold ends at once; before that, pendingReleaseHeld lets
        // the loop act once first.
        if (repeatActive) {
            heldKey = 0;
        } else {
            pendingReleaseHeld = true;
        }
        frameDelay = 0L;
        repeatFast = false;
    }

    // While the credits are shown, '#' followed by 2, 7, 8 or 9 switches on a hidden option.
    private void handleCheatKey(int keyCode) {
        if (textIndex == 1 && keyCode != 0) {
            switch (keyCode) {
                case Canvas.KEY_POUND:
                    awaitingDigit = true;
                    break;
                case Canvas.KEY_NUM2:
                    if (awaitingDigit) {
                        awaitingDigit = false;
                        secretUnlocked = true;
                    }
                    break;
                case Canvas.KEY_NUM7:
                    if (awaitingDigit) sawKey7 = true;
                    awaitingDigit = false;
                    break;
                case Canvas.KEY_NUM8:
                    if (awaitingDigit) sawKey8 = true;
                    awaitingDigit = false;
                    break;
                case Canvas.KEY_NUM9:
                    if (awaitingDigit) sawKey9 = true;
                    awaitingDigit = false;
                    break;
                default:
                    awaitingDigit = false;
                    break;
            }
        }
        keyConsumed = false;
    }

    /**
     * Blocks until a closing key is pressed: 2 and 8 (or 1 and 6) scroll one line, and 5, #, 8, -6
     * or -7 close. Scrolling waits until drawTextPanel has cleared needsLayout, so each step is
     * drawn before the next one is taken.
     */
    private final void runTextLoop(boolean waitForInput) {
        boolean keepRunning = true;
        lastVisibleLine = lineRanges[currentRange][1];
        requestRepaint();
        while (keepRunning) {
            // Nothing runs until a key is held, unless waitForInput is set.
            if (heldKey == 0 && !waitForInput) {
                continue;
            }
            repeatActive = true;
            frameStartTime = System.currentTimeMillis();
            // Waits up to frameDelay times 3 ms, but stops early on release or on a fresh press.
            for (int wait = 0; wait < frameDelay; wait++) {
                try {
                    Thread.sleep(3L);
                } catch (Exception ignored) {
                }
                if (heldKey == 0 || repeatFast) break;
            }
            if (!waitForInput) {
                boolean canMove = !needsLayout;
                switch (currentKey) {
                    case 1:
                    case Canvas.KEY_NUM2:
                        // Scrolling up stops when the first body line (index 1) is at the top.
                        if (firstLine > topLine + 1 && canMove) {
                            firstLine--;
                            needsLayout = true;
                        }
                        break;
                    case 6:
                    case Canvas.KEY_NUM8:
                        // Scrolling down stops when drawTextPanel reports that the last line is
                        // visible.
                        if (firstLine - topLine < lineCount && !scrolledToEnd && canMove) {
                            firstLine++;
                            needsLayout = true;
                        }
                        break;
                    case 8:
                    case Canvas.KEY_POUND:
                    case Canvas.KEY_NUM5:
                        // On the credits, '#' arms the hidden option instead of closing the panel.
                        if (currentKey == Canvas.KEY_POUND && textIndex == 1) break;
                        currentKey = 0;
                        keepRunning = false;
                        break;
                    default:
                        break;
                }
                if (currentKey == -7 || currentKey == -6) {
                    currentKey = 0;
                    keepRunning = false;
                }
                // Marks the key as handled so keyReleased can clear it directly; a release that
                // came earlier is applied now.
                keyConsumed = true;
                if (releasePending) {
                    currentKey = 0;
                    releasePending = false;
                }
            }
            if (needsLayout) requestRepaint();
            frameEndTime = System.currentTimeMillis();
            // Pads each frame to 20 ms while a key is held.
            if (heldKey != 0 && frameEndTime - frameStartTime < 20L) {
                try {
                    Thread.sleep(20L - frameEndTime + frameStartTime);
                } catch (Exception ignored) {
                }
            }
            if (pendingReleaseHeld) {
                heldKey = 0;
                pendingReleaseHeld = false;
                frameDelay = 0L;
            }
            // Later repeats wait about 21 ms, and the first repeat after a press waits about 210
            // ms.
            frameDelay = 7L;
            if (repeatFast) {
                repeatFast = false;
                frameDelay = slowDelay;
            }
        }
    }

    /**
     * Reuses an existing entry array, so laying the same panel out again does not allocate new
     * arrays.
     */
    private final void setLineEntry(int index, int height, int start, int end, int align, int width, int reserved, int top) {
        if (lineLayout[index] == null) {
            lineLayout[index] = new int[7];
        }
        lineLayout[index][0] = height;
        lineLayout[index][1] = start;
        lineLayout[index][2] = end;
        lineLayout[index][3] = align;
        lineLayout[index][4] = width;
        lineLayout[index][5] = reserved;
        lineLayout[index][6] = top;
    }

    /*
     * Breaks the text resource into lines. '}' ends the text, '{' and "\r\n"
     * start a new line, '[', '|' and ']' set the alignment of following lines.
     */
    private final void layoutText(String resource, int length) {
        int align = 0;
        int lineStart = -1;
        int lineEnd = -1;
        int lineWidth = 0;
        int lineTop = 0;
        int lineIndex = 0;
        int lineStartTop = 0;
        int breakWidth = -1;
        byte[] raw = Settings.resources.readBytes(resource, length);
        int textLength;
        // Only the bytes before the first '}' become text; without a '}' the whole read is used.
        for (textLength = 0; textLength < raw.length && (char) toUnsigned(raw[textLength]) != '}'; textLength++) {
        }
        textChars = new char[textLength];
        for (int idx = 0; idx < textLength; idx++) {
            int value = toUnsigned(raw[idx]);
            // single byte Cyrillic codes are shifted to their Unicode range
            textChars[idx] = (char) (value >= 192 && value <= 255 ? value + 848 : value);
        }
        lineLayout = new int[maxLines][];
        lineRanges = new int[maxRanges][];
        lineRanges[0] = new int[2];
        // Entry 0 starts empty; the first text line is written into it.
        setLineEntry(0, 0, -1, -1, 0, 0, -1, 0);
        int breakIndex = 0;
        for (int i = 0; i < textChars.length; i++) {
            switch (textChars[i]) {
                case '\r':
                    setLineEntry(lineIndex, lineTop, lineStart, lineEnd, align, lineWidth, -1, lineStartTop);
                    lineIndex++;
                    lineTop = lineHeight;
                    lineStart = -1;
                    lineEnd = -1;
                    lineWidth = 0;
                    // A "\r\n" pair closes the line, and the extra i++ skips the '\n'.
                    breakIndex = -1;
                    lineStartTop += lineTop + lineGap;
                    setLineEntry(lineIndex, lineTop, -1, -1, align, 0, -1, lineStartTop);
                    i++;
                    break;
                case ' ':
                case ',':
                case '.':
                    // Remembers the break point and the line width before it; the fall-through
                    // then adds this character's width like any other.
                    breakIndex = i;
                    breakWidth = lineWidth;
                default:
                    if (lineWidth + activeFont.charWidth(textChars[i]) + letterSpacing > textWidth) {
                        // When a break point exists in the current line, the text after it goes to
                        // the new line. The break character stays on the old line, but its width
                        // is left out.
                        if (breakIndex > lineStart) {
                            i = breakIndex + 1;
                            lineWidth = breakWidth;
                            lineEnd = i - 1;
                        }
                        setLineEntry(lineIndex, lineTop, lineStart, lineEnd, align, lineWidth, -1, lineStartTop);
                        lineIndex++;
                        lineTop = lineHeight;
                        // Without a break point, the overflowing character itself starts the new
                        // line.
                        lineStart = i;
                        lineEnd = i;
                        lineWidth = activeFont.charWidth(textChars[i]) + letterSpacing;
                        lineStartTop += lineTop + lineGap;
                        setLineEntry(lineIndex, lineTop, lineStart, lineEnd, align, lineWidth, -1, lineStartTop);
                    } else {
                        lineWidth += activeFont.charWidth(textChars[i]) + letterSpacing;
                        if (lineStart < 0) {
                            lineStart = i;
                            lineEnd = i;
                            breakIndex = i;
                            breakWidth = 0;
                        } else {
                            lineEnd++;
                        }
                    }
                    break;
                // '[' aligns left, '|' centres and ']' stores 2, which drawTextPanel draws like
                // left.
                case '[':
                    align = 0;
                    break;
                case ']':
                    align = 2;
                    break;
                case '{':
                    // '{' always moves to a new line, so several in a row leave blank lines; an
                    // empty line is not written first.
                    if (lineWidth > 0) setLineEntry(lineIndex, lineTop, lineStart, lineEnd, align, lineWidth, -1, lineStartTop);
                    lineIndex++;
                    lineTop = lineHeight;
                    lineStart = -1;
                    lineEnd = -1;
                    lineWidth = 0;
                    breakIndex = -1;
                    lineStartTop += lineTop + lineGap;
                    setLineEntry(lineIndex, lineTop, -1, -1, align, 0, -1, lineStartTop);
                    break;
                case '|':
                    align = 1;
                    break;
            }
        }
        setLineEntry(lineIndex, lineTop, lineStart, lineEnd, align, lineWidth, -1, lineStartTop);
        lineRanges[0][0] = 0;
        lineRanges[0][1] = lineIndex;
        // From here on, entry 0's height holds the total text height, which the thumb size and
        // position are based on.
        lineLayout[0][0] = lineStartTop;
        currentRange = 0;
        topLine = 0;
        firstLine = 1;
        lineCount = lineRanges[0][1] - lineRanges[0][0];
        // The thumb shows the visible share of the text: a track of 90 and a text height of 300
        // give 90 * 90 / 300 = 27, clamped to between 2 and the track length. A text of one line
        // has a height of 0 and fills the track.
        thumbHeight = lineLayout[topLine][0] > 0 ? scrollTrackHeight * scrollTrackHeight / lineLayout[topLine][0] : scrollTrackHeight;
        if (thumbHeight < 2) {
            thumbHeight = 2;
            return;
        }
        if (thumbHeight > scrollTrackHeight) thumbHeight = scrollTrackHeight;
    }

    /**
     * Fills the screen, centres a logo (trying a second image if the first fails, and skipping it
     * if both fail), then writes the text and the level line at the top left unless GameCanvas
     * hides level info.
     */
    private static void drawSplash(Graphics g, String text, boolean showLevel) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0, 38, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 0);
        int lineSpacing;
        if (screenHeight < 81) {
            lineSpacing = 10;
        } else {
            lineSpacing = 15;
        }
        int y = 2;
        try {
            Image logo = null;
            try {
                logo = Image.createImage("/li.png");
            } catch (Exception ignored) {
            }
            if (logo == null) logo = Image.createImage("/or_f.png");
            g.drawImage(logo, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        } catch (Exception ignored) {
        }
        g.setFont(bodyFont);
        if (!GameCanvas.hideLevelInfo) {
            for (int line = 0; line < 2; line++) {
                if (line == 1) {
                    y += lineSpacing;
                    text = GameCanvas.texts[1][1] + Settings.level;
                }
                // The first line is always drawn; the level line only when showLevel is set.
                if (showLevel || line < 1) fontHelper.drawString(g, text, 2, y, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
    }

    /**
     * Drawn by renderFrame once the menu has finished, while the game loads.
     */
    public static final void drawLoadingScreen(Graphics g) {
        drawSplash(g, GameCanvas.texts[1][0], true);
    }

    /**
     * Plays the track after the last music index, and only if sound is on.
     */
    private static void restartSound() {
        if (Settings.soundOn) {
            GameCanvas.playSound(GameCanvas.menuMusic);
        }
    }

    /**
     * Clears needsInit before Settings.load, so initialisation happens at most once per
     * initScreen.
     */
    private final void markStarted() {
        needsInit = false;
        Settings.load();
    }

    /**
     * Flips blinkOn at most every 333 ms, so the prompt shows for one period and hides for the
     * next; it only advances when the loops keep calling it.
     */
    private final void updateBlink() {
        long now;
        if ((now = System.currentTimeMillis()) < blinkTime + 333L) {
            return;
        }
        blinkTime = now;
        blinkOn = !blinkOn;
    }

    /**
     * Through processKey, only the name grid acts on keys; the menu reads pendingKey and the text
     * panel has its own loop.
     */
    private void tickInput() {
        if (showingSplash) {
            return;
        }
        if (entryMode) {
            handleNameKey();
            return;
        }
    }

    /**
     * Starts a new game from level 1 and clears the values from index 11 up; the lower values are
     * kept.
     */
    private static void resetProgress() {
        Settings.level = 1;
        Settings.savedState = 0;
        Settings.savedLevel = 0;
        GameCanvas.totalScore = 0;
        GameCanvas.hasKey = 0;
        GameCanvas.entryCol = -1;
        GameCanvas.entryRow = -1;
        GameCanvas.entryLevel = -1;
        for (int i = 11; i < Settings.data.length; i++) {
            Settings.data[i] = 0;
        }
    }

    /**
     * Message box first, then name grid, text panel and menu. When none of these is active, the
     * loading screen (if finished) and the offscreen splash buffer (if still present) are drawn.
     * Any exception just skips the frame.
     */
    public final void renderFrame(Graphics graphics) {
        try {
            if (screenState >= 0) {
                drawMessageBox(graphics);
                return;
            }
            if (entryMode) {
                drawNameEntry(graphics);
                return;
            }
            if (showingText) {
                drawTextPanel(graphics);
                return;
            }
            if (menuActive) {
                drawMenuScreen(graphics);
                return;
            }
            if (finished) {
                drawLoadingScreen(graphics);
            }
            if (offscreenImage != null) {
                graphics.drawImage(offscreenImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Drawing clears needsLayout, which lets runTextLoop take its next scroll step. The heading is
     * the first layout entry, centred just above the header's three shaded lines.
     */
    private final void drawTextPanel(Graphics g) {
        needsLayout = false;
        g.setClip(panelX, panelY, panelWidth, panelHeight);
        g.setColor(panelColor);
        g.fillRect(panelX, textY, panelWidth, textHeight);
        if (panelImage != null) g.drawImage(panelImage, panelX + panelHalfWidth, panelY + (panelHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
        int right = panelX + panelWidth;
        int bottom = panelY + panelHeight;
        g.setColor(borderColor);
        g.fillRect(panelX, panelY, panelWidth, headerHeight);
        g.fillRect(panelX, bottom - footerHeight, panelWidth, footerHeight);
        g.setColor(0, 38, 0);
        g.drawLine(panelX, panelY + headerHeight - 3, right, panelY + headerHeight - 3);
        g.drawLine(panelX, bottom - footerHeight + 2, right, bottom - footerHeight + 2);
        g.setColor(0, 112, 7);
        g.drawLine(panelX, panelY + headerHeight - 2, right, panelY + headerHeight - 2);
        g.drawLine(panelX, bottom - footerHeight + 1, right, bottom - footerHeight + 1);
        g.setColor(0, 201, 5);
        g.drawLine(panelX, panelY + headerHeight - 1, right, panelY + headerHeight - 1);
        g.drawLine(panelX, bottom - footerHeight + 0, right, bottom - footerHeight + 0);
        g.setColor(textColor);
        activeFont.drawChars(g, textChars, lineLayout[topLine][1], lineLayout[topLine][2] - lineLayout[topLine][1] + 1, panelX + panelHalfWidth, panelY + headerHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);
        g.setClip(textX - 2, textY, textWidth + 2, textHeight);
        int lineY = textY + textTopPadding;
        int lastLine = this.lastVisibleLine;
        int limitY = textY + textHeight - textTopPadding;
        int line = firstLine;
        // Lines are drawn until lastVisibleLine or until the next line would pass the bottom
        // padding.
        for (; line <= lastLine && lineY + lineLayout[line][0] <= limitY; lineY += lineLayout[line][0] + lineGap, line++) {
            int startIdx = lineLayout[line][1];
            int endIdx = lineLayout[line][2];
            if (startIdx >= 0 && endIdx >= 0) {
                int drawX;
                int mode;
                switch (lineLayout[line][3]) {
                    case 0:
                        drawX = textX;
                        mode = Graphics.LEFT;
                        break;
                    case 1:
                        drawX = textX + textHalfWidth;
                        mode = Graphics.HCENTER;
                        break;
                    default:
                        drawX = textX;
                        mode = Graphics.LEFT;
                        break;
                }
                activeFont.drawChars(g, textChars, startIdx, endIdx - startIdx + 1, drawX, lineY, mode | Graphics.TOP);
            }
        }
        // Running past the last line of the range marks the end; otherwise the first line that did
        // not fit becomes the limit for the next frame.
        if (line > lineRanges[currentRange][1]) {
            scrolledToEnd = true;
            lastVisibleLine = line - 1;
        } else {
            scrolledToEnd = false;
            lastVisibleLine = line;
        }
        if (!scrollbarHidden) {
            int trackX = panelX + panelWidth - 7;
            int trackY = panelY + headerHeight - 11;
            g.setClip(panelX, panelY, panelWidth, panelHeight);
            g.setColor(textColor);
            g.drawLine(trackX, trackY + 4, trackX + 4, trackY + 4);
            g.drawLine(trackX + 1, trackY + 3, trackX + 3, trackY + 3);
            g.drawLine(trackX + 2, trackY + 2, trackX + 2, trackY + 2);
            g.drawLine(trackX, trackY + textHeight + 17, trackX + 4, trackY + textHeight + 17);
            g.drawLine(trackX + 1, trackY + textHeight + 18, trackX + 3, trackY + textHeight + 18);
            g.drawLine(trackX + 2, trackY + textHeight + 19, trackX + 2, trackY + textHeight + 19);
            g.setClip(trackX, textY + 2, 5, scrollTrackHeight);
            int thumbOffset;
            // The thumb moves in proportion to the first line's top. With track 90, thumb 27,
            // total 300, textHeight 94 and lineHeight 10, a top of 108 gives 63 * 108 / 216 = 31.
            if ((thumbOffset = (scrollTrackHeight - thumbHeight) * lineLayout[this.firstLine][6] / (lineLayout[topLine][0] - textHeight + lineHeight)) + thumbHeight > scrollTrackHeight)
                thumbOffset = scrollTrackHeight - thumbHeight;
            g.setColor(0, 201, 5);
            g.drawRect(trackX, textY + thumbOffset + 2, 4, thumbHeight - 1);
            g.setColor(0, 38, 0);
            g.fillRect(trackX + 1, textY + thumbOffset + 3, 3, thumbHeight - 2);
        }
    }

    /**
     * Without redrawNeeded, only the bracket animation and the moving dividers are redrawn, on top
     * of the last full frame.
     */
    private void drawMenuScreen(Graphics g) {
        if (!redrawNeeded) {
            if (arrowsVisible) drawMenuItem(g, menuX, drawY, selectedItem, true);
            if (headerLabel >= 0) {
                drawDivider(g, menuY);
                drawDivider(g, menuY + rowSpacing + rowHeight);
            }
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(backColor);
        g.fillRect(menuX, menuBaseY, menuWidth, menuAreaHeight);
        if (backgroundImage != null) g.drawImage(backgroundImage, menuX, menuBaseY, Graphics.TOP | Graphics.LEFT);
        g.setColor(normalColor);
        if (currentPage != 0) fontHelper.drawString(g, GameCanvas.texts[1][6], screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        fontHelper.drawString(g, GameCanvas.texts[1][5], 1, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        // Each full redraw moves the scroll by one step. When the count runs out, the offset is
        // reset and later frames become partial redraws.
        if (scrollFramesLeft > 0) {
            scrollFramesLeft--;
            scrollOffset += scrollStep;
            if (scrollFramesLeft == 0) {
                scrollOffset = 0;
                redrawNeeded = false;
            }
        }
        int rowStep = rowHeight + rowSpacing;
        int lineY = menuY + rowSpacing;
        int visible = this.visibleItemCount;
        byte firstItem = this.firstVisibleItem;
        // While the list scrolls, one extra row is drawn so that the row sliding in is filled.
        // When scrolling down, this extra row is the one above.
        if (scrollFramesLeft != 0 && scrollingItems) {
            visible++;
            lineY -= scrollOffset;
            if (scrollStep > 0) {
                firstItem--;
                lineY -= rowStep;
            }
        }
        // A header takes the first row and pushes the items down by two row heights; the clip
        // keeps the items out of the header row.
        if (headerLabel >= 0) {
            int headY = menuY + rowSpacing;
            g.setClip(menuX, headY, menuWidth, rowStep);
            g.setColor(normalColor);
            fontHelper.drawString(g, menuItems[headerLabel], menuX + menuHalfWidth, headY + innerPadY, Graphics.TOP | Graphics.HCENTER);
            drawDivider(g, menuY);
            drawDivider(g, headY + rowHeight);
            lineY += rowHeight * 2;
            g.setClip(menuX, headY + rowStep, menuWidth, menuAreaHeight - rowStep);
        } else {
            g.setClip(menuX, menuY, menuWidth, menuAreaHeight);
        }
        int i = 0;
        while (i < visible) {
            drawMenuItem(g, menuX, lineY, firstItem, firstItem == selectedItem);
            i++;
            firstItem++;
            lineY += rowStep;
        }
    }

    /**
     * Centres by fontHelper's width; offset shifts the result sideways.
     */
    private static void drawTextCentered(Graphics g, String text, int y, int offset) {
        g.setFont(bodyFont);
        int width = fontHelper.stringWidth(text);
        fontHelper.drawString(g, text, (screenWidth - width) / 2 + offset, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawTextLine(Graphics g, String text, int y) {
        drawTextCentered(g, text, y, 0);
    }

    /**
     * Only queues the text: run's loop opens it on its next pass.
     */
    final void requestText() {
        currentText = textResources[textIndex];
        textPending = true;
    }

    /**
     * initScreen calls requestText and then this, which cancels that request. Only textIndex 2
     * leaves a 5 key waiting.
     */
    private final void resetTextRequest() {
        textPending = false;
        if (textIndex != 2) {
            textPending = false;
            currentKey = 0;
            return;
        }
        currentKey = Canvas.KEY_NUM5;
    }

    /**
     * serviceRepaints blocks until the paint is done, so each state change is shown before the
     * caller moves on.
     */
    private final void repaintCanvas() {
        if (canvas == null) {
            return;
        }
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public final void run() {
        // Unlocks are computed before the menu is built, because runMenu enables the level entries
        // from them.
        loadUnlocks();
        // With the menu off, keyPressed writes currentKey directly, which the sound question below
        // reads.
        menuActive = false;
        if (needsInit) {
            markStarted();
        }
        offscreenGraphics.setColor(0);
        offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        try {
            if (showingSplash) {
                splashImage = Image.createImage("/lp.png");
                offscreenGraphics.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                repaintCanvas();
                splashImage = null;
                Thread.sleep(1500L);
            }
        } catch (Exception ignored) {
        }
        try {
            if (showingSplash) {
                // The first two bytes give the image's length (joined by
                // GameCanvas.toUnsignedShort) and the third where it starts; the image starts three
                // bytes into the block that is read.
                byte[] header = Settings.resources.readBytes("lz", 3);
                byte[] body = Settings.resources.readBytes("lz", 3 + GameCanvas.toUnsignedShort(header[0], header[1]), header[2] - 3);
                splashImage = Image.createImage(body, 3, body.length - 3);
                offscreenGraphics.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                splashImage = null;
                offscreenGraphics.setFont(bodyFont);
                repaintCanvas();
                Thread.sleep(3000L);
                offscreenGraphics.setClip(0, 0, screenWidth, screenHeight);
                offscreenGraphics.setColor(0);
                offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                Image footerLogo = Image.createImage("/or_f.png");
                offscreenGraphics.drawImage(footerLogo, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                repaintCanvas();
                Thread.sleep(3000L);
                try {
                    offscreenGraphics.setColor(0, 0, 0);
                    offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    splashImage = Image.createImage("/or.png");
                    offscreenGraphics.drawImage(splashImage, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
                    repaintCanvas();
                } catch (Exception ignored) {
                }
                // The small logo starts above the screen and slides down 2 pixels per frame until
                // it rests at y 1.
                int logoY = -footerLogo.getHeight();
                currentKey = 0;
                heldKey = 0;
                // sound question: the left keys answer yes, the right keys no
                while (true) {
                    updateBlink();
                    // -7, # and 6 turn sound off; -6, -5, 4 and 5 turn it on. Both answers are
                    // saved at once.
                    switch (currentKey) {
                        case -7:
                        case Canvas.KEY_POUND:
                        case Canvas.KEY_NUM6:
                            Settings.soundOn = false;
                            Settings.save();
                            break;
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM4:
                        case Canvas.KEY_NUM5:
                            Settings.soundOn = true;
                            Settings.save();
                            break;
                        default: {
                            String line = GameCanvas.texts[1][2] + GameCanvas.texts[1][13];
                            boolean wide;
                            // If the prompt and its second part do not fit within 4 pixels of the
                            // screen width, they are split over two lines and the block grows by
                            // one line.
                            if (wide = fontHelper.stringWidth(line) >= screenWidth - 4) {
                                line = GameCanvas.texts[1][2];
                            }
                            int footerH;
                            int blockH = (footerH = fontHelper.height() + 3) + 2;
                            if (wide) blockH += fontHelper.height() + 1;
                            int blockY;
                            int blockTop = (blockY = screenHeight - footerH - blockH) - 2;
                            int blockHeight = footerH + blockH + 2;
                            if (splashImage != null)
                                offscreenGraphics.drawImage(splashImage, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
                            if (footerLogo != null)
                                offscreenGraphics.drawImage(footerLogo, 1, logoY, Graphics.TOP | Graphics.LEFT);
                            logoY += 2;
                            if (logoY > 1) logoY = 1;
                            offscreenGraphics.setColor(0);
                            offscreenGraphics.fillRect(0, blockTop, screenWidth, blockHeight);
                            if (blinkOn) {
                                offscreenGraphics.setColor(highlightColor);
                                drawTextLine(offscreenGraphics, line, blockY);
                                if (wide) {
                                    String second = GameCanvas.texts[1][13];
                                    drawTextLine(offscreenGraphics, second, blockY + fontHelper.height() + 1);
                                }
                            }
                            offscreenGraphics.setColor(highlightColor);
                            int footY = blockY + blockH;
                            fontHelper.drawString(offscreenGraphics, GameCanvas.texts[1][3], 1, footY, Graphics.TOP | Graphics.LEFT);
                            String footRight = GameCanvas.texts[1][4];
                            fontHelper.drawString(offscreenGraphics, footRight, screenWidth - 1 - fontHelper.stringWidth(footRight), footY, Graphics.TOP | Graphics.LEFT);
                            repaintCanvas();
                            continue;
                        }
                    }
                    currentKey = 0;
                    heldKey = 0;
                    break;
                }
            }
        } catch (Exception ignored) {
            // Any failure during the splash sequence shuts the application down.
            tr.quit();
        }
        // From here on, keys are accepted and renderFrame no longer draws the offscreen buffer.
        restartSound();
        showingSplash = false;
        this.inputBlocked = false;
        offscreenImage = null;
        offscreenGraphics = null;
        running = true;
        while (running) {
            updateBlink();
            // Called on every pass, so a missing name or code opens the grid before the menu can
            // run.
            checkNamesAndStart();
            try {
                if (!entryMode) {
                    // A reload request skips the menu: progress is reset if nothing is saved, and
                    // the menu finishes straight away.
                    if (!reloadRequested) {
                        // A queued help or credits panel opens before the menu.
                        menuActive = !textPending;
                        if (menuActive) {
                            runMenu();
                            menuActive = false;
                        }
                    } else {
                        if (!hasSaveData()) resetProgress();
                        shutdownScreen();
                        reloadRequested = false;
                    }
                    // The hidden options armed on the credits screen are passed to the game only
                    // here, as the menu hands over.
                    if (finished) {
                        if (sawKey7) {
                            GameCanvas.flyMode = true;
                        }
                        if (sawKey8) {
                            GameCanvas.godMode = true;
                        }
                        if (sawKey9) {
                            GameCanvas.openExits = true;
                        }
                        running = false;
                        canvas.closeMenu();
                        return;
                    }
                }
                if (!finished) {
                    // Repeats a held key: it waits like runTextLoop, then processKey forwards the
                    // key to the name grid.
                    if (heldKey != 0) {
                        repeatActive = true;
                        for (int wait = 0; wait < frameDelay; wait++) {
                            try {
                                Thread.sleep(3L);
                            } catch (Exception ignored) {
                            }
                            if (heldKey == 0 || repeatFast) break;
                        }
                        processKey(heldKey);
                        if (pendingReleaseHeld) {
                            heldKey = 0;
                            pendingReleaseHeld = false;
                            frameDelay = 0L;
                        }
                        frameDelay = normalDelay;
                        if (repeatFast) {
                            repeatFast = false;
                            frameDelay = slowDelay;
                        }
                    }
                    if (textPending) {
                        // A held key lets runTextLoop start its loop at once; scrolling up at the
                        // first line has no effect.
                        currentKey = Canvas.KEY_NUM2;
                        heldKey = currentKey;
                        showText();
                        currentKey = 0;
                        heldKey = 0;
                        textPending = false;
                        repaintCanvas();
                    }
                }
                Thread.sleep(3L);
            } catch (Exception ignored) {
            }
        }
    }

    /*
     * Menu table rows: pages are {0, header label, item count, cursor, items...};
     * entries are {1, label, enabled}, toggles {2, value count, value, enabled, labels...}
     * and links {3, label, target page, enabled}.
     */
    private void runMenu() {
        menuActive = true;
        if (logoImage == null) {
            try {
                logoImage = Image.createImage("/li.png");
            } catch (Exception ignored) {
            }
        }
        byte[][] table = {
                {0, 7, 7, 0, 4, 5, 6, 7, 8, 9, 10},
                {0, 9, 3, 0, 11, 12, 13},
                {0, 3, 2, 0, 14, 15},
                {0, 2, 15, 0, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30},
                {3, 0, 1, 1},
                {1, 1, 1},
                {3, 8, 3, 1},
                {3, 3, 2, 1},
                {1, 4, 1},
                {1, 5, 1},
                {1, 6, 1},
                {1, 10, 1},
                {1, 11, 1},
                {1, 12, 1},
                {2, 2, 0, 1, 13, 14},
                {2, 2, 0, 1, 15, 16},
                {1, 17, 1},
                {1, 18, 1},
                {1, 19, 1},
                {1, 20, 1},
                {1, 21, 1},
                {1, 22, 1},
                {1, 23, 1},
                {1, 24, 1},
                {1, 25, 1},
                {1, 26, 1},
                {1, 27, 1},
                {1, 28, 1},
                {1, 29, 1},
                {1, 30, 1},
                {1, 31, 1},
        };
        // A copy, because resolveItemLabel overwrites slot 18 with the level names.
        String[] labels = new String[19];
        System.arraycopy(GameCanvas.texts[0], 0, labels, 0, labels.length);
        // The first time, the cursor starts on continue if a save exists; after help or credits it
        // returns to that entry.
        if (lastMainMenuItem < 0) {
            table[0][3] = hasSaveData() ? (byte) 1 : (byte) 0;
        } else {
            table[0][3] = lastMainMenuItem;
        }
        table[5][2] = hasSaveData() ? (byte) 1 : (byte) 0;
        // For both toggles, value 0 means on.
        table[14][2] = Settings.soundOn ? (byte) 0 : (byte) 1;
        table[15][2] = Settings.vibrationOn ? (byte) 0 : (byte) 1;
        // The level page lists the unlocked levels, each enabled by levelUnlocked, with the cursor
        // on the last one. With none unlocked, the level link itself is disabled. Rows 16 to 30
        // hold the levels, so the table fits 15.
        int unlockedCount = secretUnlocked ? GameCanvas.lastLevel : Settings.reachedLevel;
        table[3][2] = (byte) unlockedCount;
        if (unlockedCount != 0) {
            table[3][3] = (byte) (unlockedCount - 1);
            for (int i = 1; i <= unlockedCount; i++) {
                table[15 + i][2] = (byte) (levelUnlocked[i - 1] ? 1 : 0);
            }
            for (int i = unlockedCount + 1; i <= GameCanvas.lastLevel; i++) {
                table[15 + i][2] = 0;
            }
        } else {
            table[6][3] = 0;
        }
        // Rows are the font height plus 4 pixels, 2 pixels apart, across the whole screen.
        setupMenu(table, labels, 0, 0, screenWidth, screenHeight, fontHelper.height() + 4, 2, 16776960, 409088, 409088, null, logoImage);
        while (true) {
            if (!menuActive) {
                resetMenuState();
                logoImage = null;
                return;
            }
            byte choice = waitForSelection();
            // Toggle values are copied back after every selection, so settings changes stick even
            // when the menu then closes.
            Settings.soundOn = menuValue((byte) 14) == 0;
            Settings.vibrationOn = menuValue((byte) 15) == 0;
            // Level rows become level numbers (row 16 is level 1, row 20 is level 5) and then
            // share the start-game branch.
            if (choice >= 16 && choice <= 30) {
                Settings.level = (byte) (choice - 15);
                choice = 16;
            }
            switch (choice) {
                case 5:
                    if (hasSaveData()) {
                        Settings.savedState = 1;
                        shutdownScreen();
                    }
                    // Without a save, the menu just closes; run reopens it because finished is
                    // still false.
                    menuActive = false;
                    continue;
                case 8:
                    textIndex = 0;
                    requestText();
                    menuActive = false;
                    lastMainMenuItem = 4;
                    continue;
                case 9:
                    textIndex = 1;
                    requestText();
                    menuActive = false;
                    lastMainMenuItem = 5;
                    continue;
                case 10:
                    GameCanvas.stopSounds();
                    menuActive = false;
                    tr.quit();
                    continue;
                case 11:
                case 12:
                case 13:
                case 16:
                    // Rows 11 to 13 set difficulty 0 to 2 and start a new game, unless the hidden
                    // option keeps progress. A level choice starts fresh at the chosen level.
                    if (choice < 14) {
                        GameCanvas.difficulty = (byte) (choice - 11);
                        if (!secretUnlocked) {
                            resetProgress();
                        }
                    } else {
                        Settings.savedState = 0;
                    }
                    shutdownScreen();
                    menuActive = false;
                    continue;
                default:
                    continue;
            }
        }
    }

    private void requestRepaint() {
        repaintCanvas();
    }

    /**
     * Largest i with i * i <= n: for 27 the loop stops at 6, giving 5.
     */
    private static int integerSqrt(int n) {
        int result = 0;
        for (int i = 0; i * i <= n; i++) {
            result = i;
        }
        return result;
    }

    final void activate() {
        if (needsInit) {
            markStarted();
        }
        repaintCanvas();
    }

    /**
     * Called by the game while a record score is pending. 2 and 8 flip the yes/no choice, and 5 or
     * the confirm key stores the record. Yes reopens the menu with gameStarted cleared. It returns
     * straight to the game unless the game is complete, in which case the credits are queued.
     */
    static final boolean handleRecordPrompt() {
        boolean newRecord;
        if ((newRecord = GameCanvas.totalScore > 0 && GameCanvas.totalScore > tr.game.recordScore) && GameCanvas.confirmPending) {
            switch (tr.game.currentKey) {
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM8:
                    GameCanvas.confirmYes = !GameCanvas.confirmYes;
                    tr.game.currentKey = 0;
                    break;
                default:
                    break;
            }
        }
        if ((tr.game.currentKey == Canvas.KEY_NUM5 || tr.game.currentKey == tr.game.menuKey) && newRecord) {
            tr.game.recordScore = GameCanvas.totalScore;
            if (!GameCanvas.confirmYes) {
                GameCanvas.confirmPending = false;
            }
            if (GameCanvas.confirmYes) {
                gameStarted = false;
                reloadRequested = !tr.game.gameCompleted;
                tr.game.openMenu();
                if (tr.game.gameCompleted) {
                    tr.game.menu.textIndex = 1;
                    tr.game.menu.requestText();
                }
                tr.game.currentKey = 0;
                return true;
            }
        }
        return false;
    }

    private void markFrameStart() {
        frameStartTime = System.currentTimeMillis();
    }

    /**
     * Sleeps the rest of minDelay: a 12 ms frame with a 30 ms minimum sleeps 18 ms. The next start
     * is taken before the sleep.
     */
    private void throttleFrame(long minDelay) {
        frameEndTime = System.currentTimeMillis();
        if (frameEndTime - frameStartTime < minDelay) {
            try {
                Thread.sleep(minDelay - frameEndTime + frameStartTime);
            } catch (Exception ignored) {
            }
        }
        frameStartTime = frameEndTime;
    }

    /**
     * Needs the static screen size, and resets the flags so run goes through initialisation and
     * the splash blocking again.
     */
    final void initScreen() {
        offscreenImage = Image.createImage(screenWidth, screenHeight);
        offscreenGraphics = offscreenImage.getGraphics();
        requestText();
        resetTextRequest();
        needsInit = true;
        finished = false;
        inputBlocked = true;
    }

    /**
     * A save counts when the level is above 1 or a saved game flag is set.
     */
    private static boolean hasSaveData() {
        if (Settings.level <= 1 && Settings.savedState == 0) {
            return false;
        }
        return true;
    }

    /**
     * Draws only while the score beats the record. The chosen answer is drawn in the highlight
     * colour between two highlight lines, and the other in the frame's original colour.
     */
    static final void drawRecordPrompt(Graphics g) {
        if (GameCanvas.totalScore > 0 && GameCanvas.totalScore > tr.game.recordScore) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0, 24, 9);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(18, 223, 36);
            g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
            g.setFont(bodyFont);
            int lineH = fontHelper.height() + 1;
            drawTextLine(g, GameCanvas.texts[1][11], 5);
            int y = 5 + lineH;
            drawTextLine(g, GameCanvas.texts[1][12], y);
            int yesY = y + lineH * 2;
            // Kept so the colour can be restored after the yes answer has been highlighted.
            int color = g.getColor();
            if (GameCanvas.confirmYes) {
                g.setColor(255, 255, 0);
                g.drawLine(0, yesY, screenWidth, yesY);
            }
            yesY += 3;
            drawTextLine(g, GameCanvas.texts[1][3], yesY);
            int noY = yesY + lineH;
            g.setColor(255, 255, 0);
            g.drawLine(0, noY, screenWidth, noY);
            if (GameCanvas.confirmYes) {
                g.setColor(color);
            }
            noY += 3;
            drawTextLine(g, GameCanvas.texts[1][4], noY);
            int endY = noY + lineH;
            if (!GameCanvas.confirmYes) {
                g.setColor(255, 255, 0);
                g.drawLine(0, endY, screenWidth, endY);
            }
            return;
        }
    }

    /**
     * Draws text pair 14 + 2 * screenState in a centred box that widens to fit the longer line;
     * state 0 gives texts 14 and 15. State 2 gets a different border, and states above 0 also get
     * the canvas arrows.
     */
    private final void drawMessageBox(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(16776960);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        int lineH;
        int boxH = (lineH = fontHelper.height() + 1) * 2 + 5;
        int boxW = screenWidth - 8;
        int textBase = 14 + 2 * screenState;
        for (int i = 0; i < 2; i++) {
            int w = fontHelper.stringWidth(GameCanvas.texts[1][textBase + i]) + 4;
            if (boxW < w) boxW = w;
        }
        int boxX = (screenWidth - boxW) >> 1;
        int boxY = (screenHeight - boxH) >> 1;
        g.setColor(0, 32, 0);
        g.fillRect(boxX, boxY, boxW, boxH);
        g.setColor(16777215);
        if (screenState == 2) g.setColor(16711680);
        g.drawRect(boxX, boxY, boxW - 1, boxH - 1);
        try {
            // The arrow image is loaded on first use; a failed load is ignored.
            if (canvas.arrowImage == null) canvas.arrowImage = Image.createImage("/ar.png");
        } catch (Exception ignored) {
        }
        if (screenState > 0) canvas.paintArrow(g);
        g.setColor(highlightColor);
        boxY += 2;
        for (int i = 0; i < 2; i++) {
            drawTextLine(g, GameCanvas.texts[1][textBase + i], boxY);
            boxY += lineH;
        }
    }

    /**
     * Starts the bracket animation around the selected label. A 40-pixel label gives a span of 20
     * + 2 = 22 and a step of 22 / 4 = 5 over the five ticks.
     */
    private void prepareArrows() {
        byte label;
        if ((label = resolveItemLabel(selectedItem)) >= 0) {
            arrowsVisible = true;
            arrowSpan = (fontHelper.stringWidth(menuItems[label]) >> 1) + innerPadX;
            arrowStep = arrowSpan / (tickCount - 1);
            ticksLeft = tickCount;
        }
    }

    /**
     * Counts how many rows fit into the area minus two row heights. With height 128, rows 14 and
     * spacing 2, six rows fit; a header then leaves five, and the 2 spare pixels are split to
     * centre the list.
     */
    private void layoutMenuRows() {
        itemsFitting = 0;
        firstVisibleItem = 0;
        int used = this.rowSpacing;
        int rowStep = rowHeight + this.rowSpacing;
        byte itemCount = menuData[currentPage][2];
        int limit = menuAreaHeight - 2 * rowHeight;
        int count = 0;
        while (used + rowStep <= limit && count < itemCount) {
            count++;
            used += rowStep;
            itemsFitting++;
        }
        visibleItemCount = itemsFitting;
        headerLabel = menuData[currentPage][1];
        if (headerLabel >= 0) {
            if (used + rowStep <= limit) {
                used += 2 * rowHeight;
            } else {
                visibleItemCount--;
            }
        }
        menuY = menuBaseY + (limit - used >> 1);
        // Scrolls the list just far enough to show the saved selection.
        if (selectedItem >= visibleItemCount) {
            firstVisibleItem = (byte) (selectedItem - visibleItemCount + 1);
        }
    }

    /**
     * The enabled flag is byte 2 for plain entries and byte 3 for toggles and links; a 0 there
     * gives the disabled colour.
     */
    private int itemColor(byte entry) {
        byte target = menuData[currentPage][entry + 4];
        int color = this.normalColor;
        switch (menuData[target][0]) {
            case 1:
                if (menuData[target][2] == 0) color = disabledColor;
                break;
            case 2:
            case 3:
                if (menuData[target][3] == 0) color = disabledColor;
                break;
            default:
                break;
        }
        return color;
    }

    private void setPendingKey(int key) {
        // Keys pressed in the middle of a scroll are dropped, not queued.
        if (scrollFramesLeft != 0) return;
        this.pendingKey = key;
    }

    /**
     * entry is an absolute table row, not a position on the page.
     */
    private byte menuValue(byte entry) {
        return menuData[entry][2];
    }

    /**
     * Tiles two copies of the strip over two rows and moves them 2 pixels left on every call,
     * wrapping at the menu width, so the divider drifts.
     */
    private void drawDivider(Graphics g, int y) {
        g.setClip(menuX, y, menuWidth, 2);
        g.drawImage(scrollImage, scrollImageX - menuWidth, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(scrollImage, scrollImageX, y, Graphics.TOP | Graphics.LEFT);
        y++;
        g.drawImage(scrollImage, scrollImageX - menuWidth, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(scrollImage, scrollImageX, y, Graphics.TOP | Graphics.LEFT);
        scrollImageX -= 2;
        if (scrollImageX <= 0) scrollImageX = menuWidth;
    }

    /**
     * Draws one row. The selected row gets bracket bars with gradient edges out to the menu sides.
     * Disabled rows are struck through.
     */
    private void drawMenuItem(Graphics g, int rowX, int rowY, byte rowIndex, boolean selected) {
        byte labelIndex;
        if ((labelIndex = resolveItemLabel(rowIndex)) >= 0) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            int textLeft = rowX + innerPadX;
            int textTop = rowY + innerPadY;
            int centerX = textLeft + menuHalfWidth;
            if (selected) {
                int scrollY = scrollFramesLeft != 0 ? rowY + scrollOffset : rowY;
                int arrowLeft = centerX - arrowSpan - 1;
                int arrowRight = centerX + arrowSpan;
                int bottom = scrollY + rowHeight;
                int topEdge = scrollY + innerPadY;
                int bottomEdge = bottom - innerPadY;
                g.setColor(normalColor);
                g.setClip(menuX, topEdge, arrowLeft - menuX, 1);
                g.drawImage(scrollImage, arrowLeft, topEdge, Graphics.TOP | Graphics.HCENTER);
                g.setClip(menuX, bottomEdge, arrowLeft - menuX, 1);
                g.drawImage(scrollImage, arrowLeft, bottomEdge, Graphics.TOP | Graphics.HCENTER);
                g.setClip(arrowRight, topEdge, menuX + menuWidth - arrowRight, 1);
                g.drawImage(scrollImage, arrowRight, topEdge, Graphics.TOP | Graphics.HCENTER);
                g.setClip(arrowRight, bottomEdge, menuX + menuWidth - arrowRight, 1);
                g.drawImage(scrollImage, arrowRight, bottomEdge, Graphics.TOP | Graphics.HCENTER);
                g.setClip(menuX, menuY, menuWidth, menuAreaHeight);
                g.drawLine(arrowLeft, scrollY, arrowLeft, bottom);
                g.drawLine(arrowRight, scrollY, arrowRight, bottom);
                // The brackets grow by arrowStep each tick. After the first tick the method
                // returns before drawing the label, because partial redraws only add lines on top
                // of the last full frame.
                if (arrowsVisible) {
                    if (ticksLeft == 0) {
                        arrowsVisible = false;
                    }
                    int span;
                    int offset = (span = tickCount - ticksLeft) * arrowStep;
                    g.drawLine(arrowLeft, rowY, arrowLeft + offset, rowY);
                    g.drawLine(arrowLeft, bottom, arrowLeft + offset, bottom);
                    g.drawLine(arrowRight, rowY, arrowRight - offset, rowY);
                    g.drawLine(arrowRight, bottom, arrowRight - offset, bottom);
                    ticksLeft--;
                    if (span > 0) {
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                        return;
                    }
                }
                // Stored only on full draws, for the partial redraws that follow.
                this.drawY = rowY;
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(textLeft, textTop, innerWidth, innerHeight);
            g.setColor(normalColor);
            fontHelper.drawString(g, menuItems[labelIndex], centerX, textTop, Graphics.TOP | Graphics.HCENTER);
            if (itemColor(rowIndex) == disabledColor) {
                // disabled entries are struck through with horizontal lines
                g.setColor(disabledColor);
                int halfSpan = (fontHelper.stringWidth(menuItems[labelIndex]) >> 1) + 1;
                int leftX = centerX - halfSpan;
                int rightX = centerX + halfSpan;
                int bottomLine = textTop + innerHeight;
                // Strike lines every 3 pixels down the row mark a disabled entry.
                for (int lineY = textTop + 2; lineY <= bottomLine; lineY += 3) {
                    g.drawLine(leftX, lineY, rightX, lineY);
                }
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    // Runs the menu until an enabled plain entry is chosen and returns its table row.
    private byte waitForSelection() {
        scrollFramesLeft = 1;
        redrawNeeded = true;
        prepareArrows();
        while (true) {
            markFrameStart();
            switch (pendingKey) {
                case -7:
                case Canvas.KEY_POUND:
                    // Each page keeps its own cursor in byte 3, so returning to a page restores
                    // it.
                    menuData[currentPage][3] = selectedItem;
                    currentPage = 0;
                    selectedItem = menuData[currentPage][3];
                    layoutMenuRows();
                    prepareArrows();
                    scrollFramesLeft = 1;
                    redrawNeeded = true;
                    pendingKey = 0;
                    break;
                case -6:
                case -5:
                case Canvas.KEY_STAR:
                case Canvas.KEY_NUM5: {
                    pendingKey = 0;
                    menuData[currentPage][3] = selectedItem;
                    byte target = menuData[currentPage][selectedItem + 4];
                    switch (menuData[target][0]) {
                        case 1:
                            if (menuData[target][2] != 0) {
                                return target;
                            }
                            break;
                        case 2:
                            if (menuData[target][3] == 0) {
                                break;
                            }
                            if (menuData[target][2] < menuData[target][1] - 1) {
                                menuData[target][2]++;
                            } else {
                                menuData[target][2] = 0;
                            }
                            // The sound toggle (settings page, first item) takes effect at once
                            // instead of waiting for the menu to return.
                            if (currentPage == 2 && selectedItem == 0) {
                                if (menuData[target][2] == 0) {
                                    Settings.soundOn = true;
                                    restartSound();
                                    break;
                                }
                                Settings.soundOn = false;
                                GameCanvas.stopSounds();
                            }
                            break;
                        case 3:
                            if (menuData[target][3] == 0) {
                                break;
                            }
                            // Leaving a sub page resets that page's cursor to 0, so only the main
                            // page remembers its position.
                            if (currentPage > 0) {
                                menuData[currentPage][3] = 0;
                            }
                            currentPage = menuData[target][2];
                            if (currentPage != 0 && menuData[currentPage][3] <= 0) {
                                menuData[currentPage][3] = 0;
                                selectedItem = 0;
                            } else {
                                selectedItem = menuData[currentPage][3];
                            }
                            layoutMenuRows();
                            break;
                        default:
                            break;
                    }
                    prepareArrows();
                    scrollFramesLeft = 1;
                    redrawNeeded = true;
                    break;
                }
                case -4:
                case -2:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM8:
                    selectedItem++;
                    // At the last item the selection stays put and no scroll starts; the same
                    // holds at the first item when moving up.
                    if (selectedItem >= menuData[currentPage][2]) {
                        selectedItem = (byte) (menuData[currentPage][2] - 1);
                        scrollFramesLeft = 1;
                    } else {
                        scrollFramesLeft = scrollFrames;
                        scrollStep = Math.abs(scrollStep);
                        scrollOffset = -(rowHeight + rowSpacing);
                        // The list scrolls only when the selection moves past the visible window.
                        if (selectedItem - firstVisibleItem >= visibleItemCount) {
                            scrollingItems = true;
                            firstVisibleItem++;
                        } else {
                            scrollingItems = false;
                        }
                    }
                    prepareArrows();
                    redrawNeeded = true;
                    pendingKey = 0;
                    break;
                case -3:
                case -1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM4:
                    selectedItem--;
                    if (selectedItem < 0) {
                        selectedItem = 0;
                        scrollFramesLeft = 1;
                    } else {
                        scrollFramesLeft = scrollFrames;
                        scrollStep = -Math.abs(scrollStep);
                        scrollOffset = rowHeight + rowSpacing;
                        if (selectedItem < firstVisibleItem) {
                            scrollingItems = true;
                            firstVisibleItem--;
                        } else {
                            scrollingItems = false;
                        }
                    }
                    prepareArrows();
                    redrawNeeded = true;
                    pendingKey = 0;
                    break;
                default:
                    break;
            }
            requestRepaint();
            // Both a key and an idle frame end in a repaint, capped at one frame per 30 ms.
            throttleFrame(30L);
        }
    }

    /**
     * Returns the label index for a row: for toggles, the label of the current value (value + 4).
     * Level labels 17 to 31 are rewritten into slot 18 as the label 17 text plus the number, so
     * row 16 (label 17) shows 1; the caller must use the label before resolving another row.
     */
    private byte resolveItemLabel(byte index) {
        byte target = menuData[currentPage][index + 4];
        byte label = -1;
        switch (menuData[target][0]) {
            case 1:
                label = menuData[target][1];
                break;
            case 2:
                label = menuData[target][menuData[target][2] + 4];
                break;
            case 3:
                label = menuData[target][1];
                break;
            default:
                break;
        }
        // level entries share one label with the level number appended
        if (label >= 17 && label <= 31) {
            menuItems[18] = menuItems[17] + (label - 16);
            label = 18;
        }
        return label;
    }
}
