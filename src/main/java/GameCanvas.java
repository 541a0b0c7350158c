/*
 * Runs a tile-based side-scrolling game on a full-screen MIDP canvas. A background thread started
 * from start() loops in run(): it loads the level record, then on each pass reads the pending key,
 * checks for the level's end and calls tick(). tick moves lifts, applies gravity, scrolls the
 * camera, drives enemies, repaints synchronously, then advances jumps, frames and shots and sleeps
 * to fill a frame of about 99 ms. Nearly all state lives in shared fields, with actors, shots,
 * lifts and clouds kept as column arrays indexed [field][slot]. Key callbacks on the UI thread
 * only record a key code and flags for the loop, and while the menu is active both painting and
 * keys go to MenuScreen.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so run() can be the body of the thread made in the constructor; keyPressed
 * and keyReleased run on the UI thread and touch only currentKey and the key flags, which run()
 * reads between ticks.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    int screenHeight;
    /**
     * Code of the key that toggles the pause menu (the pound key); keyPressed folds code -7 onto
     * it, and presses of it are handled once rather than repeating.
     */
    int menuKey;
    int screenWidth;
    /**
     * Text tables read in run(): row 2 holds the pause-menu labels, with its last entry shown in
     * place of item 1 while sound is off, and row 3 holds the result messages, index 0 after a
     * death and 2 after the last level.
     */
    static String[][] texts;
    Image arrowImage;
    /**
     * Coin tiles (code 158) still on the map: countCoins sets it, tick lowers it when the player's
     * tile is a coin, and checkExit lets the player leave only when it is zero or openExits is
     * set.
     */
    int coinsLeft;
    int bottomBlue;
    int topBlue;
    /**
     * When set, paintGame draws the scene into bufferImage and copies it to the screen with one
     * drawImage; otherwise it draws straight to the paint Graphics.
     */
    boolean useBuffer;
    /**
     * Restricts the menu label outline drawn by paintMenu to the four orthogonal offsets; when
     * clear, all eight surrounding offsets are used.
     */
    boolean shadowCross;
    /**
     * Lets paintMenu darken the game behind the pause menu with diagonal lines two pixels apart.
     */
    boolean menuHatch;
    /**
     * Makes paintGame fill the view with the back colour before drawing tiles; loadLevel turns it
     * on whenever drawBackground is off, so the view is still covered.
     */
    boolean fillBackground;
    /**
     * Enables the dark outline drawn behind each menu label.
     */
    boolean textShadow;
    // sprite records: x, y, width, height, draw offset x, draw offset y
    byte[][] spriteInfo;
    /**
     * Keeps the inner loop of run() going; shutdown clears it.
     */
    boolean running;
    int menuItemCount;
    /**
     * Index of the highlighted pause-menu item, kept in 0 to menuItemCount - 1 by the wrap-around
     * in handleMenuKey.
     */
    int menuCursor;
    /**
     * True while the pause menu is shown; the menu key toggles it in handleKey, and while it is
     * set keys go to handleMenuKey and the game logic in tick does not run.
     */
    boolean paused;
    /**
     * Set by every paintGame and cleared by paintMenu, so the hatching and label outlines are
     * drawn only on the first menu paint after a game frame, when the screen below was freshly
     * drawn.
     */
    boolean menuRedraw;
    /**
     * Unit frame table with the same six fields as spriteInfo: five rows of unitFrames records,
     * read once from the "cu" resource.
     */
    byte[][] unitSpriteInfo;
    int menuWidth;
    /**
     * Strip of the ten digit glyphs side by side, used by drawNumber; openMenu drops it and
     * loadLevel loads it again.
     */
    Image digitsImage;
    int digitHeight;
    /**
     * Toggled every 555 ms by updateSlowBlink; while set, an idle player (frame 0) is drawn 2 px
     * lower.
     */
    boolean blinkSlow;
    int digitWidth;
    /**
     * Static, so it survives level loads: set to 1 when the player stands on tile 101, back to 0
     * when the key is used on tile 113, and written to and read from the saved game.
     */
    static byte hasKey;
    /**
     * Score shown in the top-left corner, the running total plus the current level's score,
     * zero-padded to at least four digits by updateScoreText.
     */
    String scoreText;
    long blinkSlowTime;
    /**
     * Extra scroll steps followPlayer may take per tick beyond the player's speed: screenWidth / 2
     * / 20, so 3 on a 128-px screen.
     */
    int extraScroll;
    /**
     * While set, tick keeps cameraY at or below maxCameraY; when clear, the camera may go past the
     * bottom of the world.
     */
    boolean clampBottom;
    /**
     * Cleared in run() when the application property Data-game-url is absent; paint calls
     * MenuScreen.drawRecordPrompt on the result screen only while it is set.
     */
    static boolean showGameLink;
    // best score so far, and the record prompt's yes/no state
    int recordScore;
    static boolean confirmPending;
    static boolean confirmYes;
    /**
     * Created by the first paintResult call of a result as a 1×1 image, which marks that setup as
     * done; its width also centres the message box. restartLevel and shutdown clear it.
     */
    Image resultImage;
    int boxBlue;
    int boxGreen;
    int boxRed;
    /**
     * Set by shutdown; paint then draws nothing of the game, and both loops in run() end.
     */
    boolean stopped;
    /**
     * Set by checkLevelEnd when the player's slot is empty or an exit was reached; from then on
     * handleKey only handles the result screen.
     */
    boolean levelEnded = false;
    /**
     * Set by paintResult once its wipe has run nine frames; after that paintGame no longer draws
     * the scene unless the game is completed.
     */
    boolean resultShown = false;
    /**
     * Set by run() 777 ms after resultShown; only then does a key leave the result screen, and the
     * record prompt and arrow are drawn.
     */
    boolean resultReady = false;
    /**
     * One-shot request for paintResultBackground to paint the full-screen backdrop; checkLevelEnd
     * sets it and the first paint clears it.
     */
    boolean resultBackground;
    int resultX;
    int resultY;
    /**
     * Shared three-step animation counter, 0 to 2, advanced every 155 ms; it selects the flame,
     * bubble and lift sprites.
     */
    int animFrame;
    /**
     * Frames of screen flash left: paintGame fills the view in a grey that brightens to white
     * instead of drawing the scene, lowering it by one per paint. A value of 3 gives shades 155,
     * 205 and 255.
     */
    int flashFrames;
    long animTime;
    /**
     * Back colour, set in loadLevel to the average of the gradient's top and bottom colours and
     * used when fillBackground is on.
     */
    int backBlue;
    int backGreen;
    int backRed;
    /**
     * Last drawn edge of the loading bar, so a progress step that does not move it causes no
     * repaint; -1 before the first step.
     */
    int lastLoadPosition;
    /**
     * Set by checkLevelEnd when an exit leads beyond lastLevel; the result screen then shows
     * falling coins over the game, and handleKey returns to the menu.
     */
    boolean gameCompleted;
    /**
     * Height of the play area below viewTop; tile counts, clips and scroll limits are measured
     * against it rather than against the screen height.
     */
    int viewHeight;
    /**
     * Recomputed by run() before each tick: true unless paused, in look mode, stopped or on the
     * result screen. tick moves actors, shots and the camera only while it is set.
     */
    boolean playing;
    int bottomGreen;
    /**
     * Static switches: flyMode moves the player up and down directly and leaves it out of
     * applyGravity, godMode makes hitActor ignore hits on the player, and openExits lets checkExit
     * work with coins left.
     */
    static boolean flyMode;
    static boolean godMode;
    static boolean openExits;
    /**
     * Set as a side effect of every groundAt call whose probed ground tile is a slope; fall reads
     * it to stop sideways drift while landing on one.
     */
    boolean onSlope;
    int topGreen;
    /**
     * Exit table [field][exit], with two exits per level at (level - 1) * 2 and the next index:
     * target level, entry column, entry row, then the exit's own column and row. loadExits reads
     * it once, and a target of 0 or less means no exit.
     */
    byte[][] exits;
    /**
     * One-shot press: run() handles currentKey on one loop pass and then clears this flag.
     */
    boolean keyOnce;
    /**
     * Held press: run() handles currentKey on every pass until the code is cleared on release.
     */
    boolean keyRepeat;
    /**
     * Latest key code, with negative codes already folded onto numeric-key codes by keyPressed; 0
     * means no key. followPlayer and drawActor also read it, to aim the camera and to show the
     * flame.
     */
    int currentKey;
    /**
     * Divisor from the camera to the background camera; loadLevel sets it to the smallest whole
     * number that fits the world's height into the 200-px gradient, at least 1.
     */
    int parallax;
    /**
     * First dying frame: frames 10 to 12 show the death, and a frame past 12 turns the slot into a
     * drop in updateActorStates.
     */
    int deathFrame;
    /**
     * Kill counters indexed by actor type - 1; index 0 counts the player's deaths, and levelScore
     * leaves it out.
     */
    byte[] kills;
    /**
     * Images per unit type: drawActor uses (type - 1) * 25 + frame + 3 for the main frame, frames
     * 16 to 22 for parts, and the row's first three for the body in each movement mode.
     */
    int unitFrames;
    int unitTypes;
    /**
     * Set once handleKey has run for the latest press; keyReleased then clears currentKey at once,
     * otherwise it sets keyReleasePending and processKey clears the key right after its one
     * handling.
     */
    boolean keyHandled;
    boolean keyReleasePending;
    /**
     * Coin count at the level's start, from countCoins; levelScore pays 50 for each of coinsTotal
     * - coinsLeft.
     */
    int coinsTotal;
    /**
     * Number of actor triples (column, row, type) at the start of each level record, beginning at
     * byte 9.
     */
    int actorSlots;
    static byte difficultyCount;
    /**
     * Number of block triples after the actor triples; loadLevel sets it to 163 - 28 - 1 - 2 =
     * 132, so 9 + 28 * 3 + 132 * 3 = 489 bytes, exactly one level record.
     */
    int blockCount;
    /**
     * Sprite slots cut from the sheets; spriteInfo holds spriteCount + 2 records.
     */
    int spriteCount;
    /**
     * Number of 5×5 block patterns in the block resource, 25 bytes each.
     */
    int blockTypes;
    /**
     * Sound slot of the menu music and also the last index of sounds; loadSound reads it from
     * /mm.mid rather than /11.mid.
     */
    static int menuMusic;
    /**
     * Progress counter of the loading screen, raised by one on each showProgress call.
     */
    int loadStep;
    /**
     * Total progress steps, set by initLoading to the images still to be cut; the bar is scaled by
     * loadSteps - 1.
     */
    int loadSteps;
    int barBlue;
    int barGreen;
    int barRed;
    int frameX;
    int frameY;
    int frameWidth;
    int frameHeight;
    /**
     * Loading bar rectangle painted by paint while drawLoading is set.
     */
    int barX;
    int barY;
    int barWidth;
    int barHeight;
    /**
     * Colour of the full-screen loading background.
     */
    int loadBlue;
    int loadGreen;
    int loadRed;
    static int smallResourceSize;
    /**
     * Highest level number that does not end the game; the level and exit tables hold lastLevel +
     * 1 entries, and an exit to any higher level completes the game.
     */
    static int lastLevel;
    /**
     * Image shown mid-screen on the full-screen loading display, loaded on the first step that
     * repaints and dropped for the last two steps.
     */
    Image loadingImage;
    /**
     * Size passed to readBytes for the sprite, unit and ground-height resources.
     */
    static int resourceSize;
    /**
     * Chooses the full-screen loading display, which fills the screen and grows the bar from the
     * bottom, over the thin sliding marker of showProgress.
     */
    static boolean fullScreenLoading = true;
    /**
     * With entryCol and entryRow, where checkExit says the player enters the next level;
     * placeActors uses them only when Settings.level equals entryLevel, and -1 means none.
     */
    static int entryLevel;
    static boolean hideLevelInfo;
    /**
     * Foreground map [column][row] of tile codes stored as signed bytes; codes of 128 and above
     * read negative, which is why lookups use unsigned or add 256. Codes from tileBase up draw
     * sprite code - tileBase.
     */
    byte[][] tiles;
    /**
     * Background map: a single column of gradientBands rows holding the band tiles written by
     * fillBackTiles.
     */
    byte[][] backTiles;
    /**
     * Surface heights per tile, same shape as tiles: 0 is empty, and a height h puts the walkable
     * surface h - 1 pixels below the tile's top edge (see groundAt).
     */
    byte[][] ground;
    // level record; byte 2 is the level's movement mode
    byte[] levelData;
    // lifts: length, left, y, right, top, bottom, speed
    int[][] lifts;
    // actors: type (negative for items), x, y, jump step, facing left, frame, speed x, speed y,
    // last x, last y, width, height, health, step x, step y, ...
    int[][] actors;
    /**
     * Cloud slots [length, x of the right end, y], filled from slot 0, so the first empty slot
     * ends every scan.
     */
    int[][] clouds;
    /**
     * Shot slots: sprite (0 for a free slot), x, y, x speed, y speed, width, height, hit step (0
     * while flying, 1 to 3 during the hit), flag bits for drawn and checked, damage, and the
     * shooter's actor type.
     */
    int[][] shots;
    /**
     * Jump table, built on the first walking jump; see jump.
     */
    int[] jumpPattern;
    /**
     * Weapon slots [flag][weapon]: row 0 is positive when the weapon is owned, row 1 holds its
     * ammo from 0 to 100. Weapon 0 needs neither and is always available.
     */
    byte[][] weapons;
    /**
     * While set, paint, keys and the loop in run() are handed to the menu screen.
     */
    static boolean menuActive;
    MenuScreen menu;
    /**
     * Lets enemies and gravity run for actors outside the update range.
     */
    boolean activeEverywhere;
    /**
     * Half-size of the box around the player, in pixels, inside which updateEnemies moves enemies
     * and applyGravity runs.
     */
    int updateRangeX;
    int updateRangeY;
    /**
     * Block patterns read on the first placeBlock call and kept until loadLevel or restartLevel
     * drops them.
     */
    byte[] blockData;
    int spriteInfoCount;
    int jumpLength;
    private Random random;
    /**
     * First sprite slot of the background gradient: slots 89 to 93 are repainted by
     * createGradient, and markUsedSprites keeps every slot from here on.
     */
    int gradientStart;
    /**
     * The player's selected weapon, 0 to 2; 0 is the default weapon and uses no ammo.
     */
    byte weapon;
    static String language;
    /**
     * Pixels the clouds drift on each paint, -2 to 2, picked again by updateWind.
     */
    int windSpeed;
    int actorCount;
    /**
     * Sprite images, spriteCount + 30 slots: 0 to 139 are cut from the sheets, and 140 to 169 are
     * mirror images of 94 to 123, so a mirrored sprite sits at index + 46.
     */
    Image[] sprites;
    int blockWidth;
    int blockHeight;
    /**
     * Time of the last enemy shot; one field serves all enemies, so only one enemy starts firing
     * per 850 ms.
     */
    long enemyShotTime;
    public static Sound[] sounds;
    /**
     * Static running score that checkLevelEnd adds to after each completed level.
     */
    static int totalScore;
    int spareValue;
    /**
     * Minimum distance keepPlayerVisible keeps between the player and the left and right edges of
     * the view.
     */
    int scrollMargin;
    /**
     * Pixels from an actor's y up to the point blockedAbove tests; loadLevel sets it from the tile
     * size, the sprite size and the movement mode.
     */
    int headroom;
    /**
     * Shot slots in use; the player may use all of them, enemies only the first half.
     */
    int shotCount;
    /**
     * When set, shutdown does not reopen the menu.
     */
    boolean exiting;
    int bannerHeight;
    /**
     * paintGame draws the banner strip only when both this and bannerDirty are set; bannerDirty is
     * cleared after drawing and set again when the pause menu closes.
     */
    boolean showBanner;
    int bottomRed;
    /**
     * After a completed level, tells handleKey whether the fire key loads the next level (set) or
     * opens the menu (clear, after the last level).
     */
    boolean continuePlaying;
    /**
     * paint calls paintGame only while set; loadLevel and the result setup clear it, and a paused
     * paintGame clears it so the game behind the menu is drawn once.
     */
    boolean drawGame;
    /**
     * Set by the progress methods only around their own repaint calls, so paint draws the loading
     * bar only then.
     */
    boolean drawLoading;
    boolean bannerDirty;
    int topRed;
    Graphics bufferGraphics;
    /**
     * How far below the world's last tile row an enemy may fall before fall kills it; the player
     * has no such margin.
     */
    int fallMargin;
    /**
     * While set, openMenu and shutdown call saveWeapons; saveWeapons and saveGame clear it.
     */
    boolean saveSettings;
    /**
     * Free camera mode toggled by the star key: the keypad pans the camera instead of moving the
     * player, and the view gets a yellow frame.
     */
    boolean lookMode;
    Image bufferImage;
    static byte difficulty;
    /**
     * Sprite slots the current level needs, built by markUsedSprites; loadSprites keeps only
     * these, and loadLevel drops the array afterwards.
     */
    boolean[] usedSprites;
    int backTileHeight;
    int backTileWidth;
    int tileHeight;
    int halfTileHeight;
    int quarterTileHeight;
    int eighthTileHeight;
    /**
     * Tile code of sprite 0: codes from here on draw sprite code - 32, and lower codes are sprite
     * indices as they are.
     */
    int tileBase;
    int tileWidth;
    int halfTileWidth;
    /**
     * Set until the off-screen buffer has been made.
     */
    boolean createBuffer;
    /**
     * Makes the next paint call MenuScreen.drawLoadingScreen first; set again whenever a level is
     * loaded.
     */
    boolean firstPaint;
    Thread thread;
    /**
     * Time the result wipe finished, from which run() counts the 777 ms before resultReady.
     */
    long resultTime;
    long windTime;
    boolean oddFrame;
    /**
     * Unit types the current level places, built by markUsedUnits; loadUnitImages skips the
     * others.
     */
    boolean[] usedUnits;
    /**
     * Unit images: unitTypes * unitFrames = 100 slots plus as many mirror images, found at index +
     * 100.
     */
    Image[] unitImages;
    /**
     * Set in loadLevel when unit image 21 is under 30 px wide; it shifts the muzzle position and
     * keeps headroom 9 px lower.
     */
    static boolean smallSprites = false;
    /**
     * Time base of the level-end check: the check runs when 333 ms have passed since this value,
     * which a load sets 999 ms ahead.
     */
    long checkTime;
    /**
     * First firing frame: frames 7 to 9 show the shot, and reaching frame 10 releases it.
     */
    int fireFrame;
    /**
     * Toggled every 250 ms; it alternates blinking tiles, makes items bob and shows the coin count
     * when it is zero.
     */
    boolean blinkFast;
    int weaponCount;
    boolean levelCompleted = false;
    long blinkFastTime;
    /**
     * Pixels the camera moves on each scroll call.
     */
    int scrollStep;
    /**
     * Columns and rows painted: the visible count, plus one when the screen is not a whole number
     * of tiles.
     */
    int drawBackCols;
    int visibleBackCols;
    int drawCols;
    int visibleCols;
    /**
     * Last column index of the current map, from level byte 0; lastRow comes from byte 1 the same
     * way.
     */
    int lastCol;
    int backLastCol;
    /**
     * Map width in pixels, (lastCol + 1) * tileWidth; worldHeight is derived the same way from
     * rows.
     */
    int worldWidth;
    /**
     * Top-left world pixel of the view; tick clamps it to 0..maxCameraX and 0..maxCameraY.
     */
    int cameraX;
    int backCameraX;
    /**
     * worldWidth - screenWidth; negative when the world is narrower than the screen.
     */
    int maxCameraX;
    static int entryCol;
    int drawBackRows;
    int visibleBackRows;
    int viewTop;
    int drawRows;
    int visibleRows;
    int lastRow;
    int backLastRow;
    int worldHeight;
    int bannerTop;
    int cameraY;
    int backCameraY;
    int maxCameraY;
    /**
     * Number of 40-px gradient bands, 5, making a 200-px backdrop.
     */
    int gradientBands;
    static int entryRow;
    /**
     * Enables the gradient backdrop; when off, createGradient does nothing and the view is filled
     * with the back colour instead.
     */
    boolean drawBackground;

    static {
        // Defaults for state kept across levels: no cheats, difficulty 0, no key, no exit entry
        // point (-1 means none), and menu music in sound slot 11.
        resourceSize = 2048;
        smallResourceSize = 1536;
        language = "TR";
        difficultyCount = 3;
        menuMusic = 11;
        flyMode = false;
        godMode = false;
        openExits = false;
        difficulty = 0;
        hasKey = 0;
        totalScore = 0;
        lastLevel = 15;
        menuActive = false;
        entryCol = -1;
        entryRow = -1;
        entryLevel = -1;
        hideLevelInfo = false;
        showGameLink = true;
        confirmPending = true;
        confirmYes = false;
    }

    /**
     * Sets every tuning value, sizes the slot arrays and creates the game thread without starting
     * it; start() starts it. Sizes derived from the 20-px tiles are recomputed for each level in
     * loadLevel.
     */
    public GameCanvas() {
        gameCompleted = false;
        boxRed = 0;
        boxGreen = 0;
        boxBlue = 255;
        tileBase = 32;
        gradientBands = 5;
        stopped = false;
        lastCol = 10;
        lastRow = 10;
        worldWidth = 0;
        worldHeight = 0;
        backLastCol = lastCol;
        backLastRow = lastRow;
        paused = false;
        textShadow = true;
        shadowCross = true;
        menuHatch = true;
        lookMode = false;
        showBanner = false;
        bannerDirty = true;
        bannerTop = 0;
        viewTop = 0;
        screenWidth = getWidth();
        screenHeight = getHeight();
        viewHeight = screenHeight;
        bannerHeight = 20;
        tileWidth = 20;
        tileHeight = 20;
        halfTileWidth = tileWidth / 2;
        halfTileHeight = tileHeight / 2;
        quarterTileHeight = tileHeight / 4;
        eighthTileHeight = tileHeight / 8;
        fallMargin = tileHeight * 4;
        visibleCols = screenWidth / tileWidth;
        visibleRows = viewHeight / tileHeight;
        drawCols = visibleCols + 1;
        drawRows = visibleRows + 1;
        cameraX = 0;
        cameraY = 0;
        backCameraX = cameraX;
        backCameraY = cameraY;
        maxCameraX = worldWidth;
        maxCameraY = worldHeight;
        backTileWidth = 20;
        backTileHeight = 40;
        visibleBackCols = screenWidth / backTileWidth;
        visibleBackRows = viewHeight / backTileHeight;
        drawBackCols = visibleBackCols + 1;
        drawBackRows = visibleBackRows + 1;
        drawBackground = true;
        fillBackground = false;
        backRed = 0;
        backGreen = 100;
        backBlue = 255;
        weapon = 0;
        weaponCount = 3;
        // One column more than weaponCount, so weapon indices 0 to 3 are valid.
        weapons = new byte[2][weaponCount + 1];
        actorCount = 30;
        // 21 actor fields by actorCount + 1 slots; the game loops visit slots 0 to actorCount - 1,
        // and slot 0 is the player throughout.
        actors = new int[21][actorCount + 1];
        shotCount = 19;
        // 11 shot fields by shotCount + 1 slots.
        shots = new int[11][shotCount + 1];
        random = new Random();
        loadStep = 0;
        loadSteps = 100;
        lastLoadPosition = -1;
        loadRed = 0;
        loadGreen = 38;
        loadBlue = 0;
        unitTypes = 4;
        unitFrames = 25;
        kills = new byte[unitTypes];
        topRed = 0;
        topGreen = 255;
        topBlue = 0;
        bottomRed = 255;
        bottomGreen = 0;
        bottomBlue = 0;
        gradientStart = 89;
        spriteCount = 140;
        spriteInfoCount = 10;
        oddFrame = false;
        windTime = 0L;
        windSpeed = -1;
        // Thirty cloud slots and seven lift slots.
        clouds = new int[3][30];
        lifts = new int[7][7];
        // Provisional value; loadLevel recomputes headroom once the sprite size is known.
        headroom = tileHeight + halfTileHeight + 2;
        blinkFast = false;
        blinkFastTime = 0L;
        blinkSlow = false;
        blinkSlowTime = 0L;
        animFrame = 0;
        animTime = 0L;
        useBuffer = false;
        createBuffer = true;
        flashFrames = 0;
        menuCursor = 0;
        menuItemCount = 7;
        menuWidth = 0;
        menuRedraw = true;
        resultTime = 0L;
        resultX = 0;
        resultY = 0;
        resultBackground = true;
        loadingImage = null;
        firstPaint = true;
        drawLoading = false;
        drawGame = false;
        clampBottom = true;
        // Five fields for two exits per level over lastLevel + 1 levels: 32 exit records.
        exits = new byte[5][2 * (lastLevel + 1)];
        checkTime = 0L;
        playing = false;
        running = false;
        parallax = 1;
        coinsTotal = 0;
        coinsLeft = 0;
        blockWidth = 5;
        blockHeight = 5;
        blockTypes = 175;
        blockCount = 200;
        actorSlots = 28;
        spareValue = 0;
        onSlope = false;
        fireFrame = 7;
        deathFrame = 10;
        enemyShotTime = 0L;
        // Enemies farther than 277 px from the player on either axis are not moved by
        // updateEnemies, and applyGravity uses the same box.
        updateRangeX = 277;
        updateRangeY = 277;
        activeEverywhere = false;
        scrollMargin = tileWidth;
        scrollStep = 2;
        extraScroll = screenWidth / 2 / 20;
        // The pound key toggles the pause menu.
        menuKey = KEY_POUND;
        keyRepeat = false;
        keyOnce = false;
        currentKey = 0;
        keyHandled = true;
        keyReleasePending = false;
        continuePlaying = false;
        exiting = false;
        saveSettings = true;
        // The fonts are set up before the screen size is read again and handed to MenuScreen's
        // static fields.
        MenuScreen.initFonts();
        screenWidth = getWidth();
        screenHeight = getHeight();
        viewHeight = screenHeight;
        MenuScreen.screenWidth = screenWidth;
        MenuScreen.screenHeight = screenHeight;
        thread = new Thread(this);
    }

    /**
     * One game step: logic for the moving world, a synchronous repaint, then the blink timers,
     * jumps, frames and shots, and a sleep that pads the step to 99 ms. When playing is false only
     * the camera clamp, the repaint and the timers run.
     */
    private final void tick() {
        long start = System.currentTimeMillis();
        updateAnimation();
        if (playing) {
            collectItems(0);
            moveLifts();
            updateWind();
            applyGravity();
            followPlayer();
            keepPlayerVisible();
            updateEnemies();
            resetIdleActors();
            try {
                // Tile under the player's horizontal centre and top row; the surrounding try
                // ignores positions outside the map.
                int col = (actors[1][0] + halfTileWidth) / tileWidth;
                int row = actors[2][0] / tileHeight;
                // Coin tiles are code 158, stored as a negative byte, so the unsigned value is
                // compared; clearing the tile counts each coin once.
                if (unsigned(tiles[col][row]) == 158) {
                    tiles[col][row] = 0;
                    if (coinsLeft > 0) {
                        coinsLeft--;
                    }
                    updateScoreText();
                    flashFrames = 2;
                    vibrate();
                }
                // The key tile 101 stays on the map; drawTile hides it while hasKey is set, and it
                // can be taken again only after the key has been used.
                if (hasKey == 0) {
                    if (tiles[col][row] == 101) {
                        hasKey = 1;
                        flashFrames = 3;
                        playSound(7);
                        vibrate();
                    }
                } else if (tiles[col][row] == 113) {
                    hasKey = 0;
                    openDoors(0);
                    flashFrames = 3;
                    playSound(7);
                }
            } catch (Exception ex) {}
        }
        // Camera clamp; for a world narrower than the screen maxCameraX is negative and the second
        // test wins.
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        // The bottom limit applies only while clampBottom is set.
        if (clampBottom && cameraY > maxCameraY) {
            cameraY = maxCameraY;
        }
        // The background camera moves at 1 / parallax of the camera's speed.
        backCameraX = cameraX / parallax;
        backCameraY = cameraY / parallax;
        // serviceRepaints makes paint run before the step goes on, so what is drawn is the state
        // just updated.
        repaint();
        serviceRepaints();
        updateFastBlink();
        updateSlowBlink();
        oddFrame = !oddFrame;
        // These steps run after the repaint, so their changes show on the next step.
        if (playing) {
            updateJumps();
            updateActorStates();
            animateHits();
            moveShots();
        }
        long elapsed = System.currentTimeMillis() - start;
        // Target step length; a step that took longer does not sleep, so slow steps slow the game
        // rather than skipping work.
        long frameTime = 99L;
        if (elapsed < frameTime) {
            try {
                Thread.sleep(frameTime - elapsed);
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Moves an actor down one step in the non-walking modes, a pixel at a time until onGround
     * reports ground. The step is a tile (20 px), 10 px in mode 1 and 10 - 2 = 8 px in mode 2.
     */
    private final void moveActorDown(int actor) {
        int steps = this.tileHeight;
        if (levelData[2] == 2) {
            steps = (steps >> 1) - eighthTileHeight;
        }
        if (levelData[2] == 1) {
            steps = halfTileHeight;
        }
        for (int i = 0; i < steps; i++) {
            if (!onGround(actor)) {
                actors[2][actor]++;
            }
        }
    }

    /**
     * Moves an actor up the same way, stopping where blockedAbove reports a ceiling or at the top
     * row: 20 px, or 10 px in modes 1 and 2. It then sets frame 6 and a y speed of 1, so a
     * following fall starts at 1 px.
     */
    private final void moveActorUp(int actor) {
        int steps = this.tileHeight;
        if (levelData[2] == 2) {
            steps >>= 1;
        }
        if (levelData[2] == 1) {
            steps = halfTileHeight;
        }
        for (int i = 0; i < steps; i++) {
            if (!blockedAbove(actor) && actors[2][actor] > 0) {
                actors[2][actor]--;
            }
        }
        actors[5][actor] = 6;
        actors[7][actor] = 1;
    }

    /**
     * Reads a signed byte as 0 to 255: -98 becomes 158.
     */
    private static int unsigned(byte value) {
        int result = value;
        if (value < 0) {
            result = 256 + value;
        }
        return result;
    }

    /**
     * Scrolls the camera toward a point ahead of the player, a quarter of the screen in from the
     * side it faces away from. Each tick takes at most actors[13] / scrollStep + 1 + extraScroll
     * horizontal steps and 2 vertical steps, so the camera eases toward the target instead of
     * jumping.
     */
    private final void followPlayer() {
        int tolerance = scrollStep + 1;
        // On a 128-px screen the target is 32 - 10 = 22 when facing right and 128 - 22 - 20 = 86
        // when facing left, leaving more room ahead.
        int targetX = screenWidth / 4 - halfTileWidth;
        if (actors[4][0] > 0) {
            targetX = screenWidth - targetX - tileWidth;
        }
        int playerX = actors[1][0] - cameraX;
        // With the player's step of 6 and extraScroll 3 this allows 6 / 2 + 1 + 3 = 7 steps, 14 px
        // per tick.
        int maxSteps = actors[13][0] / scrollStep + 1 + extraScroll;
        int step = 0;
        // Lowering cameraX moves the player right on the screen, so a player left of the target
        // scrolls the view left.
        for (; Math.abs(playerX - targetX) > tolerance && step < maxSteps; playerX = actors[1][0] - cameraX, step++) {
            if (playerX < targetX) {
                scrollLeft();
            } else {
                scrollRight();
            }
        }
        // The player is kept in the lower quarter of the view, showing more above; holding 8 moves
        // the target to the upper quarter to show more below.
        int targetY = viewHeight - viewHeight / 4 - tileHeight;
        if (currentKey == KEY_NUM8) {
            targetY = viewHeight / 4;
        }
        int playerY = actors[2][0] - cameraY;
        int stepY = 0;
        for (; Math.abs(playerY - targetY) > tolerance && stepY < 2; playerY = actors[2][0] - cameraY, stepY++) {
            if (playerY < targetY) {
                scrollUp();
            } else {
                scrollDown();
            }
        }
    }

    /**
     * Draws the pause menu centred in the view: optional hatching, a dark box with a black border,
     * the arrow at the bottom right, a highlight behind the menuCursor row, and each label
     * outlined and then drawn in MenuScreen.highlightColor.
     */
    private final void paintMenu(Graphics graphics) {
        int textCount = texts[2].length;
        // The box width is measured once over every label, including the one shown in place of
        // item 1, and then cached in menuWidth.
        if (this.menuWidth <= 0) {
            for (int i = 0; i < textCount; i++) {
                int textWidth;
                if ((textWidth = MenuScreen.fontHelper.stringWidth(texts[2][i])) > this.menuWidth) {
                    this.menuWidth = textWidth;
                }
            }
        }
        int lineHeight;
        int boxHeight = (lineHeight = MenuScreen.fontHelper.height() + 3) * menuItemCount;
        int width = this.menuWidth;
        int left = (screenWidth - width) / 2;
        // If the rows do not fit the view, the spacing is tightened by a pixel per row.
        if (boxHeight >= viewHeight) {
            boxHeight = (lineHeight = MenuScreen.fontHelper.height() + 2) * menuItemCount;
        }
        int y = viewTop + (viewHeight - boxHeight) / 2;
        graphics.setFont(MenuScreen.bodyFont);
        graphics.setClip(0, viewTop, screenWidth, viewHeight);
        int color = graphics.getColor();
        // The hatching is drawn only on the first paint after a game frame; repeated paints would
        // darken the screen further each time.
        if (this.menuRedraw && menuHatch) {
            graphics.setColor(0);
            int size;
            // Lines are drawn diagonally over the larger screen side from every second top and
            // left pixel, so they cover the whole screen.
            if ((size = screenWidth) < screenHeight) {
                size = screenHeight;
            }
            for (int x = 0; x < screenWidth; x += 2) {
                graphics.drawLine(x, 0, x + size, size);
            }
            for (int lineY = 0; lineY < screenHeight; lineY += 2) {
                graphics.drawLine(0, lineY, size, lineY + size);
            }
        }
        graphics.setColor(0, 38, 0);
        // Box with a 7-px margin around the labels.
        graphics.fillRect(left - 7, y - 7, width + 7 + 7, boxHeight + 7 + 7);
        graphics.setColor(0);
        graphics.drawRect(left - 7, y - 7, width + 7 + 7 - 1, boxHeight + 7 + 7 - 1);
        if (arrowImage != null) {
            // Half of the arrow hangs past the right edge.
            graphics.drawImage(arrowImage, screenWidth - (arrowImage.getWidth() >> 1), viewTop + viewHeight - arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        for (int item = 0; item < menuItemCount; item++) {
            int textIndex = item;
            String suffix = "";
            if (item == menuCursor) {
                graphics.setColor(0, 112, 7);
                graphics.fillRect(left - 7 + 1, y - 1, width + 7 + 7 - 2, lineHeight - 1);
            }
            // with sound off the sound item shows the last text
            if (item == 1 && !Settings.soundOn) {
                textIndex = textCount - 1;
            }
            graphics.setColor(0);
            String label = texts[2][textIndex] + suffix;
            if (this.menuRedraw && textShadow) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        // Outline offsets: all eight neighbours, or only the four orthogonal ones
                        // when shadowCross is set.
                        if ((dx != 0 || dy != 0) && (!shadowCross || dx == 0 || dy == 0)) {
                            MenuScreen.fontHelper.drawString(graphics, label, left + dx, y + dy, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
            graphics.setColor(MenuScreen.highlightColor);
            MenuScreen.fontHelper.drawString(graphics, label, left, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        graphics.setColor(color);
        this.menuRedraw = false;
    }

    /**
     * Every 30 to 90 s picks a new cloud drift of -2 to 2 px per paint; the remainder of nextInt
     * may be negative, hence the abs on the delay.
     */
    private final void updateWind() {
        long now;
        if ((now = System.currentTimeMillis()) < windTime) {
            return;
        }
        windTime = now + 30000L + Math.abs(random.nextInt() % 60000);
        windSpeed = random.nextInt() % 3;
    }

    /**
     * Counts coin tiles on the whole map into both coinsLeft and coinsTotal; the unsigned
     * comparison is needed because 158 is stored as a negative byte.
     */
    private final void countCoins() {
        coinsLeft = 0;
        for (int row = 0; row <= lastRow; row++) {
            for (int col = 0; col <= lastCol; col++) {
                if (unsigned(tiles[col][row]) == 158) {
                    coinsLeft++;
                }
            }
        }
        coinsTotal = coinsLeft;
    }

    /**
     * Cuts a width × height region at (x, y) of a sheet into an image with alpha. The region is
     * drawn over a black and over a white backdrop and the two results are compared pixel by
     * pixel. transform 2 mirrors the result left to right; any other value keeps it as it is.
     */
    private static Image cutImage(Image source, int x, int y, int width, int height, int transform) {
        Image onBlack = Image.createImage(width, height);
        Image onWhite = Image.createImage(width, height);
        Graphics blackGraphics;
        (blackGraphics = onBlack.getGraphics()).setColor(0);
        blackGraphics.fillRect(0, 0, width, height);
        blackGraphics.drawImage(source, -x, -y, Graphics.TOP | Graphics.LEFT);
        Graphics whiteGraphics;
        (whiteGraphics = onWhite.getGraphics()).setColor(16777215);
        whiteGraphics.fillRect(0, 0, width, height);
        whiteGraphics.drawImage(source, -x, -y, Graphics.TOP | Graphics.LEFT);
        int[] pixels = new int[width * height];
        onBlack.getRGB(pixels, 0, width, 0, 0, width, height);
        int[] whitePixels = new int[width * height];
        onWhite.getRGB(whitePixels, 0, width, 0, 0, width, height);
        // a pixel that follows the backdrop colour is transparent
        for (int p = 0; p < pixels.length; p++) {
            // A pixel at or below the low value over black and at or above the high value over
            // white took the backdrop's colour; a pixel from the sheet gives the same colour on
            // both and is kept.
            if ((pixels[p] & 0xffffff) <= 2105376 && (whitePixels[p] & 0xffffff) >= 14671839) {
                // 0 has alpha 0, so the pixel is fully transparent in the RGB image.
                pixels[p] = 0;
            }
        }
        if (transform == 2) {
            int[] mirrored = new int[pixels.length];
            int targetRow = 0;
            for (int row = 0; row < height; row++) {
                int targetCol = width - 1;
                for (int col = 0; col < width; col++) {
                    // Column col of each row moves to column width - 1 - col of the same row.
                    mirrored[targetRow * width + targetCol] = pixels[row * width + col];
                    targetCol--;
                }
                targetRow++;
            }
            return Image.createRGBImage(mirrored, width, height, true);
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Reads the sprite table once: spriteCount + 2 = 142 records of six bytes, stored field by
     * field so spriteInfo[field][sprite] can be looked up; the array keeps two spare slots beyond
     * them.
     */
    private final void loadSpriteInfo() {
        if (spriteInfo != null) {
            return;
        }
        byte[] data = Settings.resources.readBytes("cc", resourceSize);
        spriteInfoCount = spriteCount + 2;
        spriteInfo = new byte[6][spriteInfoCount + 2];
        int pos = 0;
        for (int sprite = 0; sprite < spriteInfoCount; sprite++) {
            for (int field = 0; field < 6; field++) {
                spriteInfo[field][sprite] = data[pos];
                pos++;
            }
        }
    }

    /**
     * Reads the unit frame table once: (unitTypes + 1) * unitFrames = 125 records of six bytes,
     * one row more than the 100 images loadUnitImages cuts.
     */
    private final void loadUnitSpriteInfo() {
        if (unitSpriteInfo != null) {
            return;
        }
        int count = (unitTypes + 1) * unitFrames;
        unitSpriteInfo = new byte[6][count];
        byte[] data = Settings.resources.readBytes("cu", resourceSize);
        int pos = 0;
        for (int sprite = 0; sprite < count; sprite++) {
            for (int field = 0; field < 6; field++) {
                unitSpriteInfo[field][sprite] = data[pos];
                pos++;
            }
        }
    }

    /**
     * Reads the exit table once; a positive target in the first record shows that it is already
     * loaded. The resource stores each exit's five fields together.
     */
    private final void loadExits() {
        if (exits[0][0] > 0) {
            return;
        }
        byte[] data = Settings.resources.readBytes("io", exits.length * exits[0].length);
        int pos = 0;
        for (int exit = 0; exit < exits[0].length; exit++) {
            for (int field = 0; field < exits.length; field++) {
                exits[field][exit] = data[pos];
                pos++;
            }
        }
    }

    /**
     * Turns lift markers in the map into moving lifts. Tile 65 marks the left end and 66 the right
     * end of a row; the ends, the tiles between and the tiles just above and below the ends are
     * cleared from tiles and ground. The travel runs between the nearest rows above and below that
     * hold any ground across the span, pulled back two rows each, and the lift starts toward the
     * side with more room. An error at the map's edge only skips that cell.
     */
    private final void findLifts() {
        try {
            // Every slot is cleared so slots fill again from 0; moveLifts and paintLifts stop at
            // the first empty one.
            for (int i = 0; i < lifts[0].length; i++) {
                lifts[0][i] = 0;
            }
        } catch (Exception ex) {}
        for (int row = 0; row <= lastRow; row++) {
            nextColumn: for (int col = 0; col <= lastCol; col++) {
                try {
                    if (tiles[col][row] == 65) {
                        tiles[col][row] = 0;
                        ground[col][row] = 0;
                        tiles[col][row - 1] = 0;
                        ground[col][row - 1] = 0;
                        tiles[col][row + 1] = 0;
                        ground[col][row + 1] = 0;
                        int endCol = col + 1;
                        int length = 1;
                        for (; tiles[endCol][row] != 66; endCol++) {
                            tiles[endCol][row] = 0;
                            ground[endCol][row] = 0;
                            length++;
                        }
                        tiles[endCol][row] = 0;
                        ground[endCol][row] = 0;
                        tiles[endCol][row - 1] = 0;
                        ground[endCol][row - 1] = 0;
                        tiles[endCol][row + 1] = 0;
                        ground[endCol][row + 1] = 0;
                        int top = row - 1;
                        int bottom = row + 1;
                        // Walk up from the row above the lift to the first row with ground
                        // anywhere between its ends, or to row 0.
                        searchUp: while (top > 0) {
                            int x = col;
                            while (true) {
                                if (x > endCol) {
                                    top--;
                                    continue searchUp;
                                }
                                if (ground[x][top] > 0) {
                                    break;
                                }
                                x++;
                            }
                            break;
                        }
                        // The same search downward, stopping at lastRow.
                        searchDown: while (bottom < lastRow) {
                            int x = col;
                            while (true) {
                                if (x > endCol) {
                                    bottom++;
                                    continue searchDown;
                                }
                                if (ground[x][bottom] > 0) {
                                    break;
                                }
                                x++;
                            }
                            break;
                        }
                        // Pull each limit back by up to two rows, never past the rows next to the
                        // lift. Example: a lift on row 10 with ground on rows 4 and 15 gets limits
                        // 6 and 13; 10 - 6 > 13 - 10, so it starts upward.
                        for (int i = 0; i < 2; i++) {
                            if (top < row - 1) {
                                top++;
                            }
                            if (bottom > row + 1) {
                                bottom--;
                            }
                        }
                        int speed = 2;
                        if (row - top > bottom - row) {
                            speed = -2;
                        }
                        int slot = 0;
                        while (true) {
                            if (slot >= lifts[0].length) {
                                // All seven slots are taken; the markers are already cleared, so
                                // this lift is dropped.
                                continue nextColumn;
                            }
                            if (lifts[0][slot] <= 0) {
                                break;
                            }
                            slot++;
                        }
                        lifts[0][slot] = length;
                        // Pixel positions: x of the left end, current y, x of the right end, and
                        // the top and bottom of the travel.
                        lifts[1][slot] = col * tileWidth;
                        lifts[2][slot] = row * tileHeight;
                        lifts[3][slot] = endCol * tileWidth;
                        lifts[4][slot] = top * tileHeight;
                        lifts[5][slot] = bottom * tileHeight;
                        lifts[6][slot] = speed;
                    }
                } catch (Exception ex) {}
            }
        }
    }

    /**
     * Counts the progress steps for the images still to be cut: 140 sprites and 100 unit frames
     * when neither is cached, 240 in all.
     */
    private final void initLoading() {
        loadStep = 0;
        loadSteps = 0;
        if (sprites == null) {
            loadSteps += spriteCount;
        }
        if (unitImages == null) {
            loadSteps += unitTypes * unitFrames;
        }
    }

    /**
     * Cuts the sprites the level uses out of the sheets in two passes, decoding each sheet once.
     * Sprites below gradientStart with y of 128 or more come from the second sheet at y - 128, the
     * rest from the first; sprites from gradientStart on come from /wp.png. unitImages is cleared,
     * so loadUnitImages cuts them again afterwards.
     */
    private void loadSprites() {
        loadSpriteInfo();
        if (sprites != null) {
            return;
        }
        unitImages = null;
        sprites = new Image[spriteCount + 30];
        int sheet = 0;
        for (int pass = 0; pass < 2; pass++) {
            Image image = null;
            try {
                image = Image.createImage("/l0" + pass + ".png");
            } catch (Exception ex) {
                System.out.println(sheet + " " + ex);
            }
            for (int sprite = 0; sprite < spriteCount; sprite++) {
                try {
                    int x = unsigned(spriteInfo[0][sprite]);
                    int y = unsigned(spriteInfo[1][sprite]);
                    byte width = spriteInfo[2][sprite];
                    byte height = spriteInfo[3][sprite];
                    // On the first pass the sprites from gradientStart on switch to /wp.png; the
                    // second pass skips them, since their sheet is 0.
                    if (pass == 0 && sprite == gradientStart) {
                        image = Image.createImage("/wp.png");
                    }
                    sheet = 0;
                    if (sprite < gradientStart && y >= 128) {
                        y -= 128;
                        sheet = 1;
                    }
                    if (sheet == pass) {
                        if (width > 0 && height > 0) {
                            sprites[sprite] = cutImage(image, x, y, width, height, 0);
                            // Sprites 94 to 123 also get a mirror image 46 slots up, at 140 to
                            // 169.
                            if (sprite >= 94 && sprite + 46 < sprites.length) {
                                sprites[sprite + 46] = cutImage(image, x, y, width, height, 2);
                            }
                        } else {
                            sprites[sprite] = null;
                        }
                        // Sprites the level does not need are cut and then discarded.
                        if (usedSprites != null && !usedSprites[sprite]) {
                            sprites[sprite] = null;
                        }
                    }
                } catch (Exception ex) {
                    sprites[sprite] = null;
                }
                // One step per sprite, counted on the pass that owns it, so the total matches
                // initLoading.
                if (sheet == pass) {
                    showProgress();
                }
            }
        }
    }

    /**
     * Turns cloud markers into cloud slots: tile 111 is the right end, 112 the middle, and the
     * tile left of the middle run the left end, and all of them are cleared from the map. Example:
     * 110, 112, 112, 111 at columns 3 to 6 give a cloud of length 3 anchored at column 6.
     */
    private final void findClouds() {
        try {
            for (int i = 0; i < clouds[0].length; i++) {
                clouds[0][i] = 0;
            }
        } catch (Exception ex) {}
        for (int row = 0; row <= lastRow; row++) {
            for (int col = 0; col <= lastCol; col++) {
                try {
                    if (tiles[col][row] == 111) {
                        tiles[col][row] = 0;
                        int x = col - 1;
                        int length = 1;
                        for (; tiles[x][row] == 112; x--) {
                            tiles[x][row] = 0;
                            length++;
                        }
                        tiles[x][row] = 0;
                        addCloud(length, col * tileWidth, row * tileHeight);
                    }
                } catch (Exception ex) {}
            }
        }
    }

    /**
     * Flags every sprite slot the level can draw so loadSprites can skip the rest: all map and
     * background tiles, the partner of each tile that drawTile or openDoors swaps in, a fixed set
     * the game draws itself, every slot from gradientStart on, and the flame or bubble sprites
     * only in the mode that shows them.
     */
    private final void markUsedSprites() {
        usedSprites = new boolean[spriteCount];
        for (int row = 0; row <= lastRow; row++) {
            for (int col = 0; col <= lastCol; col++) {
                // Tile codes of 128 and above read negative here and the bad index is caught, but
                // their sprites are 96 or higher and the gradientStart loop below marks them
                // instead.
                int sprite = tiles[col][row] - tileBase;
                try {
                    usedSprites[sprite] = true;
                } catch (Exception ex) {}
            }
        }
        for (int row = 0; row <= backLastRow; row++) {
            for (int col = 0; col <= backLastCol; col++) {
                int sprite = backTiles[col][row] - tileBase;
                try {
                    usedSprites[sprite] = true;
                } catch (Exception ex) {}
            }
        }
        // drawTile alternates 108 with 109 and 117 with 118, so each pair is kept together.
        if (usedSprites[108 - tileBase] || usedSprites[109 - tileBase]) {
            usedSprites[108 - tileBase] = true;
            usedSprites[109 - tileBase] = true;
        }
        if (usedSprites[117 - tileBase] || usedSprites[118 - tileBase]) {
            usedSprites[117 - tileBase] = true;
            usedSprites[118 - tileBase] = true;
        }
        // Doors 114 and 116 become 103 and 102 when opened, so the whole group is kept together.
        if (usedSprites[114 - tileBase] || usedSprites[116 - tileBase] || usedSprites[102 - tileBase] || usedSprites[103 - tileBase]) {
            usedSprites[102 - tileBase] = true;
            usedSprites[103 - tileBase] = true;
            usedSprites[114 - tileBase] = true;
            usedSprites[115 - tileBase] = true;
            usedSprites[116 - tileBase] = true;
        }
        usedSprites[43 - tileBase] = true;
        usedSprites[47 - tileBase] = true;
        usedSprites[48 - tileBase] = true;
        usedSprites[98 - tileBase] = true;
        usedSprites[99 - tileBase] = true;
        usedSprites[101 - tileBase] = true;
        for (int i = 0; i < spriteCount - gradientStart; i++) {
            usedSprites[i + gradientStart] = true;
        }
        // The flame sprites (codes 144 to 146) are drawn only in mode 1, the bubbles (153 to 155)
        // only in mode 2.
        if (levelData[2] != 1) {
            usedSprites[144 - tileBase] = false;
            usedSprites[145 - tileBase] = false;
            usedSprites[146 - tileBase] = false;
        }
        if (levelData[2] != 2) {
            usedSprites[153 - tileBase] = false;
            usedSprites[154 - tileBase] = false;
            usedSprites[155 - tileBase] = false;
        }
    }

    /**
     * Creates the Sound for one slot unless it exists or the slot is muted; slot menuMusic reads
     * /mm.mid, every other slot /index.mid.
     */
    private static void loadSound(int index) {
        if (sounds == null) {
            sounds = new Sound[menuMusic + 1];
        }
        if (sounds[index] == null && !isMuted(index)) {
            String name = "/" + index + ".mid";
            if (index == menuMusic) {
                name = "/mm.mid";
            }
            if (sounds[index] == null) {
                sounds[index] = new Sound(name);
            }
            return;
        }
    }

    /**
     * Creates every missing, unmuted Sound slot.
     */
    private static void loadSounds() {
        if (sounds == null) {
            sounds = new Sound[menuMusic + 1];
        }
        for (int i = 0; i < sounds.length; i++) {
            if (sounds[i] == null) {
                loadSound(i);
            }
        }
    }

    private final void createGradient() {
        if (!drawBackground) {
            return;
        }
        Graphics graphics = null;
        int lastSprite = -1;
        int line = 0;
        int total = gradientBands * backTileHeight;
        for (int y = 0; y < total; y++) {
            try {
                int sprite;
                // A new band starts every 40 lines; its image is created and its Graphics taken on
                // the band's first line.
                if ((sprite = y / backTileHeight + gradientStart) != lastSprite) {
                    sprites[sprite] = Image.createImage(backTileWidth, backTileHeight);
                    graphics = sprites[sprite].getGraphics();
                    line = 0;
                    lastSprite = sprite;
                }
                graphics.setColor(topRed + (bottomRed - topRed) * y / total, topGreen + (bottomGreen - topGreen) * y / total, topBlue + (bottomBlue - topBlue) * y / total);
                graphics.drawLine(0, line, backTileWidth, line);
            } catch (Exception ex) {}
            line++;
        }
    }

    /**
     * Cuts the unit frames of each type the level uses, with a mirror copy 100 slots up. Type
     * index 2 is cut from /u1.png, like index 1. Frames 0 to 2 are kept only for the level's
     * movement mode, and frames 3 to 12 are dropped in mode 2 and for type index 2, so drawActor
     * falls back to other frames there.
     */
    private final void loadUnitImages() {
        loadUnitSpriteInfo();
        if (unitImages != null) {
            return;
        }
        int total = unitTypes * unitFrames;
        unitImages = new Image[total * 2];
        for (int type = 0; type < unitTypes; type++) {
            Image image = null;
            int used = 1;
            if (usedUnits != null && !usedUnits[type]) {
                used = 0;
            }
            if (used != 0) {
                try {
                    image = Image.createImage("/u" + type + ".png");
                } catch (Exception ex) {}
            }
            if (type == 2 && used != 0) {
                try {
                    image = Image.createImage("/u1.png");
                } catch (Exception ex) {}
            }
            for (int frame = 0; frame < unitFrames; frame++) {
                int index = type * unitFrames + frame;
                try {
                    int x = unsigned(unitSpriteInfo[0][index]);
                    int y = unsigned(unitSpriteInfo[1][index]);
                    byte width = unitSpriteInfo[2][index];
                    byte height = unitSpriteInfo[3][index];
                    if (width > 0 && height > 0 && image != null) {
                        unitImages[index] = cutImage(image, x, y, width, height, 0);
                        unitImages[index + total] = cutImage(image, x, y, width, height, 2);
                    } else {
                        unitImages[index] = null;
                        unitImages[index + total] = null;
                    }
                    if (usedUnits != null && !usedUnits[type]) {
                        unitImages[index] = null;
                        unitImages[index + total] = null;
                    }
                    if (frame >= 0 && frame <= 2 && frame != levelData[2]) {
                        unitImages[index] = null;
                        unitImages[index + total] = null;
                    }
                    if (frame >= 3 && frame <= 12 && (levelData[2] == 2 || type == 2)) {
                        unitImages[index] = null;
                        unitImages[index + total] = null;
                    }
                } catch (Exception ex) {
                    unitImages[index] = null;
                    unitImages[index + total] = null;
                }
                // One progress step per frame, 100 in all, whether or not the frame was cut.
                showProgress();
            }
        }
    }

    /**
     * Flags the unit types placed by the level's actor triples, reading the type byte, the third
     * of each triple, from byte 9 on. A type-index-2 actor also needs type index 1, whose frames
     * drawActor uses for it.
     */
    private final void markUsedUnits() {
        usedUnits = new boolean[unitTypes];
        int pos = 9;
        try {
            // A type byte beyond the table ends the scan through the catch.
            for (int i = 0; i < actorSlots; i++) {
                pos++;
                pos++;
                byte type = levelData[pos];
                pos++;
                if (type > 0) {
                    usedUnits[type - 1] = true;
                }
            }
            if (usedUnits[2]) {
                usedUnits[1] = true;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Flips blinkSlow every 555 ms, measured from the last flip.
     */
    private final void updateSlowBlink() {
        long now;
        if ((now = System.currentTimeMillis()) < blinkSlowTime + 555L) {
            return;
        }
        blinkSlowTime = now;
        blinkSlow = !blinkSlow;
    }

    /**
     * Paints the full-screen result backdrop once per result (dark fill, /li.png centred, then the
     * result image) when full-screen loading is on, then sets the clip back to the view for the
     * layers after it.
     */
    private final void paintResultBackground(Graphics graphics) {
        if (resultBackground) {
            if (fullScreenLoading) {
                graphics.setColor(6, 62, 0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                try {
                    Image image;
                    if ((image = Image.createImage("/li.png")) != null) {
                        graphics.drawImage(image, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    graphics.drawImage(resultImage, resultX, resultY, Graphics.TOP | Graphics.LEFT);
                } catch (Exception ex) {}
            }
            resultBackground = false;
        }
        graphics.setClip(0, viewTop, screenWidth, viewHeight);
    }

    /**
     * Draws the result screen over the game on each paint. The first call sets it up, the next
     * nine draw a wipe of vertical lines moving right, and after that the message box is drawn
     * each time; after the last level, actors 1 to 19 are reused as falling coins.
     */
    private final void paintResult(Graphics graphics) {
        graphics.setClip(0, viewTop, screenWidth, viewHeight);
        try {
            if (resultImage == null) {
                // A 1×1 image is enough: it marks the setup as done, and its width is used for
                // centring.
                resultImage = Image.createImage(1, 1);
                resultY = viewTop + 3;
                resultX = 0;
                if (!gameCompleted) {
                    drawGame = false;
                }
                // The level is over, so the other actor slots are reused for the coin shower: a
                // random screen position, an x speed of (rand % 10) >> 1 from -5 to 4, and a
                // falling speed of 2 to 11.
                for (int i = 1; i < actors[0].length; i++) {
                    actors[1][i] = Math.abs(random.nextInt() % screenWidth);
                    actors[2][i] = Math.abs(random.nextInt() % viewHeight);
                    actors[13][i] = random.nextInt() % halfTileWidth >> 1;
                    actors[14][i] = 2 + Math.abs(random.nextInt() % halfTileHeight);
                }
            }
            int showText = 1;
            // No message is shown after an ordinary completed level, only after a death and after
            // the last level.
            if (levelCompleted && !gameCompleted) {
                showText = 0;
            }
            int center = screenWidth - resultImage.getWidth() >> 1;
            if (!resultShown) {
                graphics.setColor(0);
                if (!gameCompleted) {
                    for (int x = 0; x < screenWidth; x += 8) {
                        graphics.drawLine(x + resultX, 0, x + resultX, screenHeight);
                    }
                }
                resultX++;
                // resultX reaches 9 on the ninth wipe frame; the result then counts as shown and
                // drawGame is set again.
                if (resultX > 8) {
                    resultTime = System.currentTimeMillis();
                    resultShown = true;
                    drawGame = true;
                }
            }
            if (gameCompleted) {
                // falling coins after the last level
                for (int i = 1; i < 20; i++) {
                    if (actors[13][i] != 0 || actors[14][i] != 0) {
                        try {
                            graphics.drawImage(sprites[158 - tileBase], actors[1][i], actors[2][i] + viewTop, Graphics.VCENTER | Graphics.HCENTER);
                        } catch (Exception ex) {}
                        actors[1][i] += actors[13][i];
                        actors[2][i] += actors[14][i];
                        // Coins wrap around the view in both directions.
                        if (actors[2][i] < 0) {
                            actors[2][i] += viewHeight;
                        }
                        if (actors[2][i] > viewHeight) {
                            actors[2][i] -= viewHeight;
                        }
                        if (actors[1][i] < 0) {
                            actors[1][i] += screenWidth;
                        }
                        if (actors[1][i] > screenWidth) {
                            actors[1][i] -= screenWidth;
                        }
                    }
                }
            }
            if (showText != 0) {
                int textIndex = 0;
                // Text index 0 after a death, 2 after the last level.
                if (levelCompleted) {
                    textIndex = 1;
                    if (gameCompleted) {
                        textIndex++;
                    }
                }
                String text = texts[3][textIndex];
                int boxHeight = MenuScreen.fontHelper.height() + 5;
                int boxWidth = 4 + MenuScreen.fontHelper.stringWidth(text);
                int boxX = center - (boxWidth >> 1);
                graphics.setColor(boxRed, boxGreen, boxBlue);
                graphics.fillRect(boxX, resultY, boxWidth, boxHeight);
                graphics.setColor(0);
                graphics.setFont(MenuScreen.bodyFont);
                MenuScreen.fontHelper.drawString(graphics, text, boxX + 2, resultY + 2, Graphics.TOP | Graphics.LEFT);
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Stops the game: stops sound, saves weapons when pending, drops the references to every level
     * array and image, and returns to the menu unless the game is exiting. The loops in run() end
     * once they see stopped.
     */
    private final void shutdown() {
        stopped = true;
        stopSounds();
        sounds = null;
        running = false;
        if (saveSettings) {
            saveWeapons();
        }
        resultImage = null;
        usedSprites = null;
        usedUnits = null;
        levelData = null;
        blockData = null;
        actors = null;
        shots = null;
        sprites = null;
        unitImages = null;
        kills = null;
        weapons = null;
        ground = null;
        tiles = null;
        backTiles = null;
        bufferImage = null;
        bufferGraphics = null;
        random = null;
        if (exiting) {
            return;
        }
        openMenu();
    }

    /**
     * Steps animFrame through 0, 1 and 2, once every 155 ms.
     */
    private final void updateAnimation() {
        long now;
        if ((now = System.currentTimeMillis()) < animTime + 155L) {
            return;
        }
        animTime = now;
        animFrame++;
        if (animFrame > 2) {
            animFrame = 0;
        }
    }

    /**
     * Hands painting and keys back to the game; while run() is still looping it sees menuActive
     * change and loads the level again.
     */
    final void closeMenu() {
        menuActive = false;
        menu = null;
    }

    /**
     * Shows this canvas, opens the menu first if menuActive is set (with saveSettings off, so
     * openMenu does not call saveWeapons) and starts the game thread; a Thread can be started only
     * once, so start must be called once.
     */
    final void start() {
        Display.getDisplay(tr.instance).setCurrent(this);
        if (menuActive) {
            saveSettings = false;
            openMenu();
            saveSettings = true;
        }
        running = true;
        thread.start();
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    /**
     * Maps 0 to 255 onto a signed byte: 200 becomes -56.
     */
    private static byte toByte(int value) {
        int result = value;
        if (value > 127) {
            result = value - 256;
        }
        return (byte) result;
    }

    /**
     * Records a key for the game loop. Negative codes are folded onto numeric keys: -1, -2, -3 and
     * -4 onto 2, 8, 4 and 6, -5 and -6 onto 5, -7 onto the menu key. Star, the menu key, 0, fire
     * outside play and any key while paused are handled once; other keys repeat while held.
     */
    protected final void keyPressed(int keyCode) {
        if (menuActive) {
            menu.keyPressed(keyCode);
            return;
        }
        if (keyCode == -1) {
            keyCode = KEY_NUM2;
        }
        if (keyCode == -2) {
            keyCode = KEY_NUM8;
        }
        if (keyCode == -3) {
            keyCode = KEY_NUM4;
        }
        if (keyCode == -4) {
            keyCode = KEY_NUM6;
        }
        if (keyCode == -6 || keyCode == -5) {
            keyCode = KEY_NUM5;
        }
        if (keyCode == -7) {
            keyCode = menuKey;
        }
        boolean notPlaying = !playing;
        if (!((keyCode == KEY_NUM5 && notPlaying) | keyCode == KEY_STAR) && keyCode != menuKey && keyCode != KEY_NUM0 && !paused) {
            keyRepeat = true;
            keyOnce = false;
        } else {
            keyOnce = true;
            keyRepeat = false;
        }
        // Marks the press as not yet handled, so a release that comes before the loop runs still
        // lets it act once.
        keyHandled = false;
        this.currentKey = keyCode;
    }

    /**
     * Clears the key at once if the loop has already handled it; otherwise processKey clears it
     * right after handling, so a tap shorter than a loop pass still counts.
     */
    protected final void keyReleased(int keyCode) {
        if (menuActive) {
            menu.keyReleased(keyCode);
            return;
        }
        if (keyHandled) {
            currentKey = 0;
            return;
        }
        keyReleasePending = true;
    }

    /**
     * Pause-menu keys: 2 and 8 move the cursor with wrap-around, 5 runs the item. Items: 0 resume,
     * 1 toggle sound (stopping what is playing), 2 save and resume, 3 restart the level from its
     * save if one matches, 4 clear the saved state and start the level afresh, 5 save and open the
     * main menu, 6 save, shut down and quit.
     */
    private final void handleMenuKey() {
        playing = false;
        switch (currentKey) {
            case KEY_NUM2:
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = menuItemCount - 1;
                }
                break;
            case KEY_NUM5:
                saveSettings = true;
                switch (menuCursor) {
                    case 0:
                        paused = false;
                        break;
                    case 1:
                        Settings.soundOn = !Settings.soundOn;
                        if (!Settings.soundOn) {
                            stopSounds();
                        }
                        break;
                    case 2:
                        saveGame();
                        paused = false;
                        break;
                    case 3:
                        // With newGame false, restartLevel uses a saved game of this level when
                        // restoreGame finds one.
                        restartLevel(false, false);
                        paused = false;
                        break;
                    case 4:
                        Settings.savedState = 0;
                        saveWeapons();
                        restartLevel(true, false);
                        paused = false;
                        break;
                    case 5:
                        saveGame();
                        exiting = false;
                        continuePlaying = false;
                        openMenu();
                        return;
                    case 6:
                        saveGame();
                        exiting = true;
                        shutdown();
                        tr.quit();
                        return;
                    default:
                        break;
                }
                drawGame = true;
                break;
            case KEY_NUM8:
                menuCursor++;
                if (menuCursor >= menuItemCount) {
                    menuCursor = 0;
                }
                break;
            default:
                break;
        }
        // Once the menu closes, the banner is marked to be drawn again.
        if (!paused) {
            bannerDirty = true;
        }
    }

    /**
     * Acts on currentKey once per loop pass. On the result screen it waits for resultReady, lets
     * the record prompt take the key first, then on fire or the menu key loads the next level,
     * restarts or opens the menu. In play, star toggles look mode and the menu key pauses or
     * leaves look mode; the keypad reads as eight directions plus fire, panning the camera in look
     * mode or moving the player otherwise.
     */
    private final void handleKey() {
        keyHandled = true;
        if (levelEnded) {
            if (resultReady) {
                if (MenuScreen.handleRecordPrompt()) {
                    return;
                }
                if (currentKey == KEY_NUM5 || currentKey == menuKey) {
                    if (levelCompleted) {
                        if (!continuePlaying) {
                            openMenu();
                            if (gameCompleted) {
                                menu.textIndex = 1;
                                menu.requestText();
                            }
                            return;
                        }
                        // Settings.level already points at the exit's target, so this loads the
                        // next level.
                        restartLevel(false, true);
                    } else {
                        // After a death the level is restarted, from its save if restoreGame finds
                        // one.
                        restartLevel(false, false);
                    }
                }
            }
            return;
        }
        if (currentKey == KEY_STAR) {
            lookMode = !lookMode;
        }
        if (currentKey == menuKey) {
            if (lookMode) {
                lookMode = false;
                return;
            }
            paused = !paused;
        }
        if (paused) {
            handleMenuKey();
            return;
        }
        drawGame = true;
        int left = 0;
        int right = 0;
        int up = 0;
        int down = 0;
        int fire = 0;
        switch (currentKey) {
            case KEY_NUM1:
                left = 1;
                up = 1;
                break;
            case KEY_NUM2:
                up = 1;
                break;
            case KEY_NUM3:
                right = 1;
                up = 1;
                break;
            case KEY_NUM4:
                left = 1;
                break;
            case KEY_NUM5:
                fire = 1;
                break;
            case KEY_NUM6:
                right = 1;
                break;
            case KEY_NUM7:
                left = 1;
                down = 1;
                break;
            case KEY_NUM8:
                down = 1;
                break;
            case KEY_NUM9:
                right = 1;
                down = 1;
                break;
            default:
                break;
        }
        if (lookMode) {
            if (left != 0) {
                cameraX -= halfTileWidth;
            }
            if (right != 0) {
                cameraX += halfTileWidth;
            }
            if (up != 0) {
                cameraY -= halfTileHeight;
            }
            if (down != 0) {
                cameraY += halfTileHeight;
            }
            return;
        }
        // A dead or dying player ignores movement keys.
        boolean alive = actors[0][0] > 0 && actors[12][0] > 0;
        if (alive) {
            if (left != 0) {
                moveLeft(0);
            }
            if (right != 0) {
                moveRight(0);
            }
            // In fly mode the player moves vertically by its horizontal step, with no gravity.
            if (flyMode) {
                if (up != 0) {
                    actors[2][0] = actors[2][0] - actors[13][0];
                }
                if (down != 0) {
                    // A last x of -1 makes the player look as if it moved, so resetIdleActors
                    // keeps frame 4 for this tick.
                    actors[8][0] = -1;
                    actors[5][0] = 4;
                    actors[2][0] = actors[2][0] + actors[13][0];
                }
            } else if (levelData[2] <= 0) {
                if (actors[19][0] > 0 && up != 0) {
                    jump(0);
                    actors[19][0] = 0;
                }
                if (down != 0) {
                    actors[8][0] = -1;
                    actors[5][0] = 4;
                }
            } else {
                if (up != 0) {
                    moveActorUp(0);
                }
                if (down != 0) {
                    moveActorDown(0);
                }
            }
            // Fire starts the shot animation only when none is running and the player is not
            // dying.
            if (fire != 0 && actors[5][0] < fireFrame) {
                actors[8][0] = -1;
                actors[5][0] = fireFrame;
            }
            if (currentKey == KEY_NUM0) {
                // switch to the previous weapon that still has ammo
                byte next;
                if ((next = (byte) (this.weapon - 1)) < 0) {
                    next = 2;
                }
                while (next != 0 && (weapons[0][next] <= 0 || weapons[1][next] <= 0)) {
                    if (--next < 0) {
                        next = 2;
                    }
                }
                this.weapon = next;
                // The key is cleared so a held 0 changes the weapon only once.
                currentKey = 0;
            }
        }
    }

    /**
     * Handles the key, then carries out a release that arrived before it was handled.
     */
    private final void processKey() {
        handleKey();
        if (keyReleasePending) {
            currentKey = 0;
            keyReleasePending = false;
        }
    }

    /**
     * Hard limit after followPlayer: keeps the player's tile at least scrollMargin from the left
     * and right edges and a tile from the top and bottom, with up to tileWidth scroll steps (40
     * px) per axis per tick.
     */
    private final void keepPlayerVisible() {
        int leftLimit = this.scrollMargin;
        int rightLimit = screenWidth - this.scrollMargin;
        int left;
        int right = (left = actors[1][0] - cameraX) + this.tileWidth;
        int maxSteps = this.tileWidth;
        int step = 0;
        for (; (left < leftLimit || right > rightLimit) && step < maxSteps; right = (left = actors[1][0] - cameraX) + this.tileWidth, step++) {
            if (left < leftLimit) {
                scrollLeft();
            }
            if (right > rightLimit) {
                scrollRight();
            }
        }
        int topLimit = this.tileHeight;
        int bottomLimit = viewHeight - this.tileHeight;
        int top;
        int bottom = (top = actors[2][0] - cameraY) + this.tileHeight;
        int maxStepsY = this.tileHeight;
        int stepY = 0;
        for (; (top < topLimit || bottom > bottomLimit) && stepY < maxStepsY; bottom = (top = actors[2][0] - cameraY) + this.tileHeight, stepY++) {
            if (top < topLimit) {
                scrollUp();
            }
            if (bottom > bottomLimit) {
                scrollDown();
            }
        }
    }

    /**
     * Moves a lift by its speed and reverses it once it has passed either end, so it overshoots by
     * at most one step before coming back.
     */
    private final void moveLift(int lift) {
        lifts[2][lift] += lifts[6][lift];
        if (lifts[2][lift] < lifts[4][lift] || lifts[2][lift] > lifts[5][lift]) {
            lifts[6][lift] = -lifts[6][lift];
        }
    }

    /**
     * Moves each lift; slots are filled from 0, so the first empty one ends the list.
     */
    private final void moveLifts() {
        for (int i = 0; i < lifts[0].length; i++) {
            if (lifts[0][i] <= 0) {
                return;
            }
            moveLift(i);
        }
    }

    /** Restores the saved game; returns true when there is nothing to restore for this level. */
    private boolean restoreGame() {
        Settings.load();
        byte[] data = Settings.data;
        // The weapon selection and slots in bytes 11 to 17 are restored even when no saved game
        // matches.
        int pos = 11;
        weapon = data[11];
        pos++;
        for (int w = 0; w < weaponCount; w++) {
            for (int field = 0; field < 2; field++) {
                weapons[field][w] = data[pos];
                pos++;
            }
        }
        // A saved game counts only when its flag byte is set and it was saved on this level.
        if (data[9] == Settings.level && data[8] != 0) {
            // the map is built again with every coin, which gives the level's total
            countCoins();
            // Layout written by saveGame: 30 actors × 18 fields × 2 bytes from byte 18, then
            // cameraX, cameraY, four kill counts, the weapon, the weapon slots, the key and, at
            // byte 1114, coinsLeft. Actor fields 18 to 20 are left as they were.
            for (int actor = 0; actor < actorCount; actor++) {
                for (int field = 0; field < 18; field++) {
                    byte high = data[pos];
                    pos++;
                    byte low = data[pos];
                    pos++;
                    actors[field][actor] = toShort(high, low);
                }
            }
            byte highX = data[pos];
            pos++;
            byte lowX = data[pos];
            pos++;
            cameraX = toShort(highX, lowX);
            byte highY = data[pos];
            pos++;
            byte lowY = data[pos];
            pos++;
            cameraY = toShort(highY, lowY);
            for (int type = 0; type < unitTypes; type++) {
                kills[type] = data[pos];
                pos++;
            }
            weapon = data[pos];
            pos++;
            for (int w = 0; w < weaponCount; w++) {
                for (int field = 0; field < 2; field++) {
                    weapons[field][w] = data[pos];
                    pos++;
                }
            }
            hasKey = data[pos];
            pos++;
            coinsLeft = data[pos];
            return false;
        }
        return true;
    }

    /**
     * Loads Settings.level (1-based): resets the result and play flags, recomputes the draw grid,
     * copies the 489-byte level record, sizes the maps, builds the ground, restores or places the
     * actors, cuts the images the level needs, and finds clouds, lifts and exits. markUsedSprites
     * needs the built map, createGradient must follow loadSprites, and findClouds and findLifts
     * can clear their markers only after buildGround has stamped them.
     */
    private final void loadLevel() {
        clampBottom = true;
        exiting = false;
        saveSettings = true;
        levelEnded = false;
        resultShown = false;
        resultReady = false;
        levelCompleted = false;
        gameCompleted = false;
        firstPaint = true;
        playing = false;
        drawGame = false;
        paused = false;
        drawGame = false;
        if (!drawBackground) {
            fillBackground = true;
        }
        visibleCols = screenWidth / tileWidth;
        visibleRows = viewHeight / tileHeight;
        drawCols = visibleCols;
        drawRows = visibleRows;
        // A partial column or row is added when the screen is not a whole number of tiles.
        if (visibleCols * tileWidth < screenWidth) {
            drawCols = visibleCols + 1;
        }
        if (visibleRows * tileHeight < viewHeight) {
            drawRows = visibleRows + 1;
        }
        visibleBackCols = screenWidth / backTileWidth;
        visibleBackRows = viewHeight / backTileHeight;
        drawBackCols = visibleBackCols;
        drawBackRows = visibleBackRows;
        if (visibleBackCols * backTileWidth < screenWidth) {
            drawBackCols = visibleBackCols + 1;
        }
        if (visibleBackRows * backTileHeight < viewHeight) {
            drawBackRows = visibleBackRows + 1;
        }
        int levelCount = lastLevel + 1;
        // 132 block triples, so 9 header bytes + 28 actor triples + 132 block triples = 489 bytes.
        blockCount = 163 - actorSlots - 1 - 2;
        byte[] allLevels = Settings.resources.readBytes("ll", 489 * levelCount);
        levelData = new byte[489];
        // Level n starts at byte 489 * (n - 1); level 3 starts at 978.
        int pos = 489 * (Settings.level - 1);
        for (int i = 0; i < 489; i++) {
            levelData[i] = allLevels[pos];
            pos++;
        }
        lastCol = unsigned(levelData[0]);
        lastRow = unsigned(levelData[1]);
        topRed = unsigned(levelData[3]);
        topGreen = unsigned(levelData[4]);
        topBlue = unsigned(levelData[5]);
        bottomRed = unsigned(levelData[6]);
        bottomGreen = unsigned(levelData[7]);
        bottomBlue = unsigned(levelData[8]);
        try {
            backRed = (topRed + bottomRed) / 2;
            backGreen = (topGreen + bottomGreen) / 2;
            backBlue = (topBlue + bottomBlue) / 2;
        } catch (Exception ex) {}
        backLastCol = 0;
        backLastRow = gradientBands - 1;
        worldWidth = (lastCol + 1) * tileWidth;
        worldHeight = (lastRow + 1) * tileHeight;
        int gradientHeight = gradientBands * backTileHeight;
        // Smallest whole divisor that fits the world's height into the 200-px gradient: a 400-px
        // world gives 2, a 450-px world 3.
        parallax = worldHeight / gradientHeight;
        if (parallax * gradientHeight < worldHeight) {
            parallax++;
        }
        if (parallax < 1) {
            parallax = 1;
        }
        maxCameraX = worldWidth - screenWidth;
        maxCameraY = worldHeight - viewHeight;
        ground = new byte[lastCol + 1][lastRow + 1];
        tiles = new byte[lastCol + 1][lastRow + 1];
        backTiles = new byte[backLastCol + 1][backLastRow + 1];
        initLoading();
        fillBackTiles();
        buildGround();
        // restoreGame returns true when there is no matching save, and the actors are then placed
        // from the level record.
        if (restoreGame()) {
            placeActors();
        }
        // The camera starts on the player; tick clamps it, and followPlayer then eases it into
        // place.
        cameraX = actors[1][0];
        cameraY = actors[2][0];
        // Block patterns are released; restartLevel reads them again when it needs them.
        blockData = null;
        markUsedSprites();
        loadSprites();
        usedSprites = null;
        markUsedUnits();
        loadUnitImages();
        usedUnits = null;
        createGradient();
        if (arrowImage == null) {
            try {
                arrowImage = Image.createImage("/ar.png");
            } catch (Exception ex) {}
        }
        if (digitsImage == null) {
            try {
                digitsImage = Image.createImage("/d.png");
            } catch (Exception ex) {}
        }
        try {
            digitWidth = digitsImage.getWidth() / 10;
            digitHeight = digitsImage.getHeight();
        } catch (Exception ex) {}
        findClouds();
        findLifts();
        loadExits();
        updateScoreText();
        try {
            // Size class of the unit sheet, judged by the width of unit image 21.
            smallSprites = unitImages[21].getWidth() < 30;
        } catch (Exception ex) {}
        // Headroom is 38 px, or 47 with the larger sprites, and 8 or 10 less in mode 2.
        int waterReduction = 8;
        headroom = tileHeight + halfTileHeight + 8;
        if (!smallSprites) {
            headroom += 9;
            waterReduction += 2;
        }
        if (levelData[2] == 2) {
            headroom -= waterReduction;
        }
        // The first level-end check comes 999 + 333 ms after loading.
        checkTime = System.currentTimeMillis() + 999L;
        drawGame = true;
    }

    /**
     * Drops the level images, saves weapons if pending, and activates the menu screen, creating it
     * on first use; from here on paint and keys go to it.
     */
    final void openMenu() {
        sprites = null;
        unitImages = null;
        digitsImage = null;
        if (saveSettings) {
            saveWeapons();
        }
        if (menu == null) {
            menu = new MenuScreen(this);
        } else {
            menu.initScreen();
        }
        menuActive = true;
        menu.activate();
    }

    /**
     * Flips blinkFast every 250 ms.
     */
    private final void updateFastBlink() {
        long now;
        if ((now = System.currentTimeMillis()) < blinkFastTime + 250L) {
            return;
        }
        blinkFastTime = now;
        blinkFast = !blinkFast;
    }

    /**
     * Advances the walk cycle 1, 2, 3, 1; any other frame below fireFrame starts it at 1, and
     * firing and dying frames are left alone. In mode 1 the frame advances only while the actor
     * stands.
     */
    private final void stepWalkFrame(int actor) {
        int frame;
        if ((frame = actors[5][actor]) >= fireFrame) {
            return;
        }
        int next;
        switch (frame) {
            case 1:
                next = 2;
                break;
            case 2:
                next = 3;
                break;
            default:
                next = 1;
                break;
        }
        if (levelData[2] != 1) {
            actors[5][actor] = next;
            return;
        }
        if (actors[19][actor] > 0) {
            actors[5][actor] = next;
        }
    }

    /**
     * Puts actors back into standing frame 0 when they show a walk frame but neither jumped nor
     * moved since the last tick and stand on ground, then stores the position as the last one. It
     * runs after updateEnemies, which compares the last x with the new one.
     */
    private final void resetIdleActors() {
        for (int i = 0; i < actorCount; i++) {
            if (actors[0][i] > 0 && actors[5][i] > 0 && actors[5][i] < fireFrame && actors[3][i] <= 0 && actors[1][i] == actors[8][i]
                    && actors[2][i] == actors[9][i] && actors[19][i] > 0) {
                actors[5][i] = 0;
            }
            actors[8][i] = actors[1][i];
            actors[9][i] = actors[2][i];
        }
    }

    /**
     * Walks an actor left by its step, one pixel at a time while canMoveTo allows the point half a
     * tile to its left. In mode 2 the step is halved, and halved again while standing, with at
     * least 1 px: a step of 6 gives 3, or 1 on ground.
     */
    private final void moveLeft(int actor) {
        int speed = actors[13][actor];
        if (levelData[2] == 2) {
            speed >>= 1;
            if (actors[19][actor] > 0) {
                speed >>= 1;
            }
        }
        if (speed < 1) {
            speed = 1;
        }
        for (int i = 0; i < speed; i++) {
            if (canMoveTo(actor, actors[1][actor] - halfTileWidth, actors[2][actor])) {
                actors[1][actor]--;
            }
        }
        // Faces left and records the x speed, which fall uses to drift sideways in the air.
        actors[4][actor] = 1;
        actors[6][actor] = -speed;
        stepWalkFrame(actor);
    }

    /**
     * Mirror of moveLeft: probes half a tile to the right and faces right.
     */
    private final void moveRight(int actor) {
        int speed = actors[13][actor];
        if (levelData[2] == 2) {
            speed >>= 1;
            if (actors[19][actor] > 0) {
                speed >>= 1;
            }
        }
        if (speed < 1) {
            speed = 1;
        }
        for (int i = 0; i < speed; i++) {
            if (canMoveTo(actor, actors[1][actor] + halfTileWidth, actors[2][actor])) {
                actors[1][actor]++;
            }
        }
        actors[4][actor] = 0;
        actors[6][actor] = speed;
        stepWalkFrame(actor);
    }

    /**
     * Moves each live enemy inside the update range that is not firing or dying: it walks its
     * facing way and turns when it did not move. In mode 2 it also switches between holding its
     * height (0), leaving it to gravity (1) and rising (2); in mode 1 it rises from near the
     * bottom until it reaches the top or stops. It shoots when the player is level and ahead, and
     * may turn when the player is behind.
     */
    private final void updateEnemies() {
        int playerX = actors[1][0];
        int playerY = actors[2][0];
        for (int i = 1; i < actorCount; i++) {
            if (actors[0][i] > 0 && actors[5][i] < fireFrame
                    && (Math.abs(actors[1][i] - playerX) < updateRangeX && Math.abs(actors[2][i] - playerY) < updateRangeY || activeEverywhere)) {
                if (actors[4][i] > 0) {
                    moveLeft(i);
                } else {
                    moveRight(i);
                }
                // actors[8] still holds the last tick's x, so an equal x means the enemy was
                // blocked.
                if (actors[8][i] == actors[1][i]) {
                    actors[4][i]++;
                    if (actors[4][i] > 1) {
                        actors[4][i] = 0;
                    }
                    actors[6][i] = -actors[6][i];
                }
                if (levelData[2] == 2) {
                    // Chance in percent of changing the vertical mode this tick: 5, or 2 while
                    // holding height, or 72 when blocked.
                    int chance = 5;
                    if (actors[20][i] == 0) {
                        chance = 2;
                    }
                    if (actors[8][i] == actors[1][i]) {
                        chance = 72;
                    }
                    int change = chance > randomPercent() ? 1 : 0;
                    switch (actors[20][i]) {
                        case 1:
                            break;
                        case 2:
                            jump(i);
                            break;
                        default:
                            // Mode 0 pins the enemy to the last tick's y.
                            actors[2][i] = actors[9][i];
                            break;
                    }
                    if (change != 0) {
                        // Adds 1 to 3 modulo 3, so an addition of 3 leaves the mode unchanged.
                        actors[20][i] += 1 + Math.abs(random.nextInt() % 3);
                        while (actors[20][i] > 2) {
                            actors[20][i] -= 3;
                        }
                    }
                    // A 3% chance per tick to turn around.
                    if (3 > randomPercent()) {
                        actors[4][i]++;
                        if (actors[4][i] > 1) {
                            actors[4][i] = 0;
                        }
                        actors[6][i] = -actors[6][i];
                    }
                }
                if (levelData[2] == 1) {
                    int mayChange = 1;
                    if (actors[20][i] > 0) {
                        jump(i);
                        // Rising stops at the top tile row or when the rise made no progress.
                        if (actors[2][i] < tileHeight || actors[9][i] == actors[2][i]) {
                            actors[20][i] = 0;
                            mayChange = 0;
                        }
                    } else if (actors[2][i] >= worldHeight - 2 * tileHeight) {
                        jump(i);
                        actors[20][i] = 1;
                        mayChange = 0;
                    }
                    if (mayChange != 0 && randomPercent() < 7) {
                        actors[20][i]++;
                        if (actors[20][i] > 1) {
                            actors[20][i] = 0;
                        }
                    }
                }
                if (actors[0][0] > 0) {
                    int dx = actors[1][i] - playerX;
                    int dy = actors[2][i] - playerY;
                    // dx is made positive when the player is in front: an enemy facing right has
                    // the player ahead when the player's x is larger.
                    if (actors[4][i] <= 0) {
                        dx = -dx;
                    }
                    // Fires when the player is within a tile vertically and more than 30 px but at
                    // most a screen plus a tile ahead.
                    if (Math.abs(dy) < tileHeight && dx > tileWidth + halfTileWidth && dx <= screenWidth + tileWidth) {
                        enemyFire(i);
                    }
                    if (Math.abs(dy) < tileHeight && -dx > tileWidth + halfTileWidth && -dx <= screenWidth + tileWidth && randomPercent() < 10) {
                        actors[4][i]++;
                        if (actors[4][i] > 1) {
                            actors[4][i] = 0;
                        }
                        actors[6][i] = -actors[6][i];
                    }
                }
            }
        }
    }

    /**
     * Slots 1, 2, 7, 9 and 10 are never loaded; soundFor maps them onto slots 0 and 8.
     */
    private static final boolean isMuted(int sound) {
        if (sound != 1 && sound != 2 && sound != 7 && sound != 9 && sound != 10) {
            return false;
        }
        return true;
    }

    /**
     * Stamps the level's block triples (column, row, 1-based pattern) into tiles, reading from
     * just after the actor triples at byte 93; column and row are read as signed bytes.
     */
    private final void placeBlocks() {
        int pos = 9 + actorSlots * 3;
        try {
            for (int i = 0; i < blockCount; i++) {
                byte col = levelData[pos];
                pos++;
                byte row = levelData[pos];
                pos++;
                int type = unsigned(levelData[pos]);
                pos++;
                if (type > 0) {
                    placeBlock(type - 1, col, row);
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Stores a cloud in the first free slot; with all 30 taken the cloud is dropped.
     */
    private final void addCloud(int length, int x, int y) {
        try {
            for (int i = 0; i < clouds[0].length; i++) {
                if (clouds[0][i] <= 0) {
                    clouds[0][i] = length;
                    clouds[1][i] = x;
                    clouds[2][i] = y;
                    return;
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * The first paint clears the screen through MenuScreen. While the menu is up it paints alone. The
     * layers after that run in order: loading bar, game, pause menu, result, and result
     * background.
     */
    public final void paint(Graphics graphics) {
        try {
            if (firstPaint) {
                try {
                    MenuScreen.drawLoadingScreen(graphics);
                } catch (Exception ex) {}
                firstPaint = false;
            }
            if (menuActive) {
                try {
                    menu.renderFrame(graphics);
                    return;
                } catch (Exception ex) {
                    return;
                }
            }
            // After shutdown nothing of the game is painted.
            if (stopped) {
                return;
            }
            if (drawLoading) {
                if (fullScreenLoading) {
                    graphics.setColor(loadRed, loadGreen, loadBlue);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                graphics.setColor(barRed, barGreen, barBlue);
                if (!fullScreenLoading) {
                    graphics.drawRect(frameX, frameY, frameWidth, frameHeight);
                }
                graphics.fillRect(barX, barY, barWidth, barHeight);
                if (loadingImage != null) {
                    graphics.drawImage(loadingImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            // Game layers: the scene, then the pause menu over it, then the result on top.
            if (drawGame) {
                paintGame(graphics);
            }
            if (paused) {
                paintMenu(graphics);
            }
            if (levelEnded) {
                paintResult(graphics);
            }
            if (resultShown) {
                paintResultBackground(graphics);
            }
            if (resultReady) {
                if (showGameLink) {
                    MenuScreen.drawRecordPrompt(graphics);
                }
                paintArrow(graphics);
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /** Returns the given y and the ground surface y below the point. */
    private final int[] groundAt(int x, int y) {
        int[] result = new int[2];
        result[1] = 1;
        try {
            // Column under the point's horizontal centre; offsetX is the position within that
            // tile, 0 to 19.
            int col = (x + halfTileWidth) / tileWidth;
            int row = y / this.tileHeight;
            int offsetX = x + halfTileWidth - col * tileWidth;
            int sprite = 0;
            int shift = this.tileHeight;
            int groundRow = row;
            // Ground is looked for at most two tiles further down; each empty row moves the
            // reference down a tile through shift.
            if (row <= lastRow && ground[col][groundRow] <= 0) {
                groundRow++;
                shift -= this.tileHeight;
            }
            if (groundRow <= lastRow && ground[col][groundRow] <= 0) {
                groundRow++;
                shift -= this.tileHeight;
            }
            byte height = 0;
            if (groundRow <= lastRow) {
                height = ground[col][groundRow];
                sprite = tiles[col][groundRow] - tileBase;
            }
            int surface = height - 1;
            // With no ground found, the surface is put two tiles below the reference, so the actor
            // keeps falling.
            if (height <= 0) {
                surface = this.tileHeight + this.tileHeight;
            }
            onSlope = false;
            // Slope sprites 6 to 9 rise to the right and 1 to 4 fall to the right, by a pixel for
            // every two across the tile.
            if (sprite >= 6 && sprite <= 9) {
                surface = surface + halfTileWidth - offsetX / 2;
                onSlope = true;
            }
            if (sprite >= 1 && sprite <= 4) {
                surface += offsetX / 2;
                onSlope = true;
            }
            // Ground y for the actor's top is (groundRow - 1) * 20 + surface. Example: x 45, y 40
            // with a height of 5 one row down gives column 2, row 2, shift 0 and 40 + 4 = 44.
            int groundY = row * this.tileHeight + surface - shift;
            result[0] = y;
            result[1] = groundY;
        } catch (Exception ex) {}
        return result;
    }

    private final int[] groundUnder(int actor) {
        return groundAt(actors[1][actor], actors[2][actor]);
    }

    /**
     * Maps weapon and pickup sounds onto shared slots: 1 and 2 onto 0, and 7, 9 and 10 onto 8;
     * other indices are unchanged.
     */
    private static final int soundFor(int sound) {
        int result = sound;
        switch (sound) {
            case 1:
            case 2:
                result = 0;
                break;
            case 7:
            case 9:
            case 10:
                result = 8;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Starts a shot's hit animation once; a shot already in its hit is left alone.
     */
    private final void endShot(int shot) {
        if (shots[7][shot] <= 0) {
            shots[7][shot]++;
        }
    }

    /**
     * Steps each hit animation through 1, 2 and 3, one step per tick, and frees the slot at step
     * 4.
     */
    private final void animateHits() {
        for (int i = 0; i < shotCount; i++) {
            if (shots[0][i] > 0 && shots[7][i] > 0) {
                shots[7][i]++;
                if (shots[7][i] > 3) {
                    shots[0][i] = 0;
                }
            }
        }
    }

    /**
     * Score of the current level: ten times the type index for each kill of types 2 to 4, plus 50
     * per coin taken. Example: two kills at index 2 and three coins give 40 + 150 = 190.
     */
    private final int levelScore() {
        int score = 0;
        for (int type = 1; type < unitTypes; type++) {
            if (kills[type] > 0) {
                score += kills[type] * type * 10;
            }
        }
        return score + 50 * (coinsTotal - coinsLeft);
    }

    /**
     * Checks hits for a shot still in the world and within two tiles of the screen, then moves it;
     * a shot outside those limits starts its hit animation where it is.
     */
    private final void moveShot(int shot) {
        int x = shots[1][shot];
        int y = shots[2][shot];
        int screenX = x - cameraX;
        int screenY = y - cameraY;
        if (x >= -tileWidth && x <= worldWidth && y > -tileHeight && y <= worldHeight && screenX >= -2 * tileWidth && screenX <= screenWidth + 2 * tileWidth && screenY >= -2 * tileHeight
                && screenY <= screenHeight + 2 * tileHeight) {
            checkShotHit(shot);
            // Bit 2 records that the shot was checked this step; paintShots sets bit 1.
            shots[8][shot] |= 2;
        } else {
            endShot(shot);
        }
        if (shots[0][shot] > 0 && shots[7][shot] <= 0) {
            shots[1][shot] += shots[3][shot];
            shots[2][shot] += shots[4][shot];
        }
    }

    private final void moveShots() {
        for (int i = 0; i < shotCount; i++) {
            if (shots[0][i] > 0 && shots[7][i] <= 0) {
                moveShot(i);
            }
        }
    }

    /**
     * Example: a score of 190 shows as 0190.
     */
    private final void updateScoreText() {
        int score = totalScore + levelScore();
        scoreText = "" + score;
        while (scoreText.length() < 4) {
            scoreText = "0" + scoreText;
        }
    }

    /**
     * Ends the shot if there is one, takes the damage from positive health, and kills the actor
     * once health is 0 or less. In god mode the player takes no damage.
     */
    private final void hitActor(int shot, int actor, int damage) {
        if (shot >= 0) {
            endShot(shot);
        }
        if (godMode && actor == 0) {
            return;
        }
        if (actors[12][actor] > 0) {
            actors[12][actor] = actors[12][actor] - damage;
        }
        if (actors[12][actor] <= 0) {
            killActor(actor);
        }
    }

    /**
     * Resets the result state, shots and weapons, then either loads the next level in full
     * (nextLevel) or rebuilds the current one in place: blocks are stamped over the map again,
     * bringing back taken coins, cloud and lift markers, and the actors are restored from the save
     * or placed afresh, newGame forcing a fresh start.
     */
    private final void restartLevel(boolean newGame, boolean nextLevel) {
        clampBottom = true;
        continuePlaying = false;
        exiting = false;
        saveSettings = true;
        levelEnded = false;
        resultShown = false;
        resultReady = false;
        levelCompleted = false;
        gameCompleted = false;
        resultX = 0;
        resultY = 0;
        resultTime = 0L;
        resultImage = null;
        for (int i = 0; i < shotCount; i++) {
            shots[0][i] = 0;
        }
        // Weapons are cleared here; restoreGame copies them back from the saved bytes.
        weapon = 0;
        for (int field = 0; field < 2; field++) {
            for (int w = 0; w < weaponCount; w++) {
                weapons[field][w] = 0;
            }
        }
        if (nextLevel) {
            firstPaint = true;
            usedSprites = null;
            usedUnits = null;
            sprites = null;
            unitImages = null;
            drawGame = false;
            playing = false;
            loadLevel();
            // The key carries over into the new level, which is saved at once.
            if (hasKey > 0) {
                saveGame();
            }
            return;
        }
        buildGround();
        findClouds();
        findLifts();
        blockData = null;
        if (newGame) {
            placeActors();
        } else if (restoreGame()) {
            placeActors();
        }
        cameraX = actors[1][0];
        cameraY = actors[2][0];
        updateScoreText();
        checkTime = System.currentTimeMillis() + 999L;
    }

    /**
     * Draws one game frame: a flash fill instead of the scene while flashFrames is positive,
     * otherwise background, clouds, tiles, lifts, actors, shots, the look-mode frame, the health
     * and ammo bars, key icon, score and coin count, optionally through the off-screen buffer.
     */
    private final void paintGame(Graphics graphics) {
        // After the result wipe only the final coin shower keeps the scene drawn under it.
        if (resultShown && !gameCompleted) {
            return;
        }
        menuRedraw = true;
        // While paused the scene is drawn once under the menu and then left as it is.
        if (paused) {
            drawGame = false;
        }
        Graphics target = graphics;
        if (flashFrames > 0) {
            target.setClip(0, 0, screenWidth, screenHeight);
            int shade = 255 - (flashFrames - 1) * 50;
            target.setColor(shade, shade, shade);
            target.fillRect(0, viewTop, screenWidth, viewHeight);
            flashFrames--;
            return;
        }
        if (this.useBuffer) {
            if (createBuffer) {
                bufferImage = Image.createImage(screenWidth, viewHeight);
                bufferGraphics = bufferImage.getGraphics();
                createBuffer = false;
            }
            target = bufferGraphics;
        }
        if (showBanner && bannerDirty) {
            // The banner goes to the screen Graphics, outside the buffer.
            paintBanner(graphics);
            bannerDirty = false;
        }
        target.setClip(0, viewTop, screenWidth, viewHeight);
        if (fillBackground) {
            target.setColor(backRed, backGreen, backBlue);
            target.fillRect(0, viewTop, screenWidth, viewHeight);
        }
        target.setColor(0, 150, 255);
        if (drawBackground) {
            paintTiles(target, true);
        }
        target.setColor(0);
        paintClouds(target);
        paintTiles(target, false);
        paintLifts(target);
        paintActors(target);
        paintShots(target);
        if (lookMode) {
            target.setColor(255, 255, 10);
            target.drawRect(0, viewTop, screenWidth - 1, viewHeight - 1);
        }
        paintStatus(target);
        if (hasKey > 0) {
            try {
                target.drawImage(sprites[129], screenWidth - 26, 2 + viewTop, Graphics.TOP | Graphics.RIGHT);
            } catch (Exception ex) {}
        }
        if (scoreText != null) {
            drawNumber(target, scoreText, 19, 5 + viewTop);
        }
        // Once all coins are taken, the count 0 blinks.
        if (coinsLeft > 0 || blinkFast) {
            drawNumber(target, String.valueOf(coinsLeft), screenWidth - 2 - digitWidth, 5 + viewTop);
            // drawNumber leaves a one-glyph clip, so the clip is reset before the coin icon.
            target.setClip(0, viewTop, screenWidth, viewHeight);
            try {
                target.drawImage(sprites[158 - tileBase], screenWidth - 10, 2 + viewTop, Graphics.TOP | Graphics.RIGHT);
            } catch (Exception ex) {}
        }
        if (this.useBuffer) {
            graphics.setClip(0, 0, screenWidth, viewHeight);
            graphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Paints the foreground map, or with background set the gradient column, one tile beyond each
     * edge, shifted by the camera's offset within its first tile. Example: cameraX 45 gives first
     * column 2 and offset 5, so column 1 is drawn at x -25 and column 2 at -5.
     */
    private final void paintTiles(Graphics graphics, boolean background) {
        int color = graphics.getColor();
        int cols = this.drawCols;
        int rows = this.drawRows;
        int firstCol = cameraX / tileWidth;
        int firstRow = cameraY / tileHeight;
        int offsetX = cameraX - firstCol * tileWidth;
        int offsetY = cameraY - firstRow * tileHeight;
        int firstBackCol = backCameraX / backTileWidth;
        int firstBackRow = backCameraY / backTileHeight;
        int backOffsetX = backCameraX - firstBackCol * backTileWidth;
        int backOffsetY = backCameraY - firstBackRow * backTileHeight;
        if (background) {
            cols = drawBackCols;
            rows = drawBackRows;
        }
        int startX = -1 * tileWidth - offsetX;
        int y = -1 * tileHeight - offsetY + viewTop;
        int rowStartX = startX;
        int backStartX = -1 * backTileWidth - backOffsetX;
        int backY = -1 * backTileHeight - backOffsetY + viewTop;
        int backRowStartX = backStartX;
        for (int row = -1; row <= rows; row++) {
            int x = rowStartX;
            int backX = backRowStartX;
            for (int col = -1; col <= cols; col++) {
                if (background) {
                    int backRow = row + firstBackRow;
                    // Every background column shows column 0's band; above and below the bands,
                    // the top or bottom colour is filled in.
                    if (0 <= backLastCol && backRow >= 0 && backRow <= backLastRow) {
                        int tile;
                        // Tile codes of 128 and above come back from the byte as negatives.
                        if ((tile = backTiles[0][backRow]) < 0) {
                            tile += 256;
                        }
                        if (tile != 0) {
                            drawTile(graphics, tile, backX, backY);
                        }
                    } else {
                        if (backRow < 0) {
                            graphics.setColor(topRed, topGreen, topBlue);
                        } else {
                            graphics.setColor(bottomRed, bottomGreen, bottomBlue);
                        }
                        graphics.fillRect(backX, backY, backTileWidth, backTileHeight);
                    }
                } else {
                    int mapCol = col + firstCol;
                    int mapRow = row + firstRow;
                    if (mapCol >= 0 && mapCol <= lastCol && mapRow >= 0 && mapRow <= lastRow) {
                        try {
                            int tile;
                            if ((tile = tiles[mapCol][mapRow]) < 0) {
                                tile += 256;
                            }
                            if (tile != 0) {
                                drawTile(graphics, tile, x, y);
                            }
                        } catch (Exception ex) {}
                    }
                }
                x += tileWidth;
                backX += backTileWidth;
            }
            y += tileHeight;
            backY += backTileHeight;
        }
        graphics.setColor(color);
    }

    /**
     * Every 333 ms, checks for an exit and ends the level once the player's slot is empty (its
     * death animation has run out) or an exit was reached; enemies left do not matter. After a
     * completion it adds the level's score and, when the exit leads past lastLevel, marks the game
     * completed and resets progress to level 1 with no saved state; weapons are then saved.
     */
    private final void checkLevelEnd() {
        long now;
        if ((now = System.currentTimeMillis()) - checkTime >= 333L && !paused && !levelEnded && !stopped) {
            checkTime = now;
            int players = 0;
            int enemies = 0;
            for (int i = 0; i < actorCount; i++) {
                if (actors[0][i] > 0) {
                    if (i == 0) {
                        players++;
                    } else {
                        enemies++;
                    }
                }
            }
            checkExit();
            if (players > 0 && enemies > 0 && !levelCompleted) {
                return;
            }
            if (players > 0 && !levelCompleted) {
                return;
            }
            paused = false;
            levelEnded = true;
            resultBackground = true;
            if (levelCompleted) {
                totalScore += levelScore();
                playSound(3);
                if (Settings.reachedLevel > lastLevel) {
                    Settings.reachedLevel = lastLevel;
                    Settings.level = Settings.reachedLevel;
                    Settings.savedState = 0;
                    Settings.level = 1;
                    Settings.savedLevel = 0;
                    gameCompleted = true;
                    continuePlaying = false;
                } else {
                    gameCompleted = false;
                    continuePlaying = true;
                }
            } else {
                playSound(4);
                continuePlaying = true;
            }
            saveSettings = true;
            saveWeapons();
            return;
        }
    }

    /**
     * Lets the player leave when alive, with all coins taken or openExits set, and standing on one
     * of the level's two exit tiles: it records the target level and entry tile for placeActors
     * and sets Settings.level and reachedLevel. The ±0 loops test only the player's own tile.
     */
    private final void checkExit() {
        if (actors[0][0] > 0 && actors[12][0] > 0 && (coinsLeft <= 0 || openExits)) {
            int col = (actors[1][0] + halfTileWidth) / tileWidth;
            int row = actors[2][0] / tileHeight;
            int firstExit = (Settings.level - 1) * 2;
            for (int y = row - 0; y <= row + 0; y++) {
                for (int x = col - 0; x <= col + 0; x++) {
                    for (int i = 0; i < 2; i++) {
                        int exit = firstExit + i;
                        if (exits[0][exit] > 0 && unsigned(exits[3][exit]) == x && unsigned(exits[4][exit]) == y) {
                            entryLevel = exits[0][exit];
                            entryCol = unsigned(exits[1][exit]);
                            entryRow = unsigned(exits[2][exit]);
                            Settings.level = exits[0][exit];
                            Settings.reachedLevel = Settings.level;
                            levelCompleted = true;
                            return;
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Draws each digit by clipping to one glyph cell and shifting the digit strip so glyph d falls
     * in it, '0' being char 48; the clip is left on the last glyph.
     */
    private final void drawNumber(Graphics graphics, String digits, int x, int y) {
        int length = digits.length();
        for (int i = 0; i < length; i++) {
            int offset = (digits.charAt(i) - 48) * digitWidth;
            graphics.setClip(x, y, digitWidth, digitHeight);
            graphics.drawImage(digitsImage, x - offset, y, Graphics.TOP | Graphics.LEFT);
            x += digitWidth;
        }
    }

    /**
     * Draws the health bar (scaled to 120) at the bottom left and, for weapons 1 and 2, the weapon
     * icon (sprite 131 or 133) and an ammo bar (scaled to 100) at the top left. Example on a
     * 128-px screen: a bar 42 px wide with 40 inside, so 60 health fills 20 px.
     */
    private final void paintStatus(Graphics graphics) {
        if (actors[12][0] <= 0) {
            return;
        }
        graphics.setClip(0, viewTop, screenWidth, viewHeight);
        graphics.setColor(0);
        int width = screenWidth / 3;
        int top = viewTop + viewHeight - 3 - 5;
        graphics.fillRect(3, top, width, 5);
        int health;
        if ((health = actors[12][0]) < 0) {
            health = 0;
        }
        if (health > 120) {
            health = 120;
        }
        int filled = (width - 2) * health / 120;
        graphics.setColor(255, 255, 255);
        graphics.fillRect(4, top + 1, width - 2, 3);
        graphics.setColor(255, 0, 0);
        graphics.fillRect(4, top + 1, filled, 3);
        if (weapon <= 0) {
            return;
        }
        try {
            graphics.drawImage(sprites[(weapon - 1) * 2 + 131], 2, 2, Graphics.TOP | Graphics.LEFT);
        } catch (Exception ex) {}
        graphics.setColor(0);
        graphics.fillRect(3, 18, width, 5);
        byte ammo = weapons[1][weapon];
        if (ammo < 0) {
            ammo = 0;
        }
        if (ammo > 100) {
            ammo = 100;
        }
        int ammoFilled = (width - 2) * ammo / 100;
        graphics.setColor(255, 255, 255);
        graphics.fillRect(4, 19, width - 2, 3);
        graphics.setColor(0, 0, 255);
        graphics.fillRect(4, 19, ammoFilled, 3);
    }

    /**
     * Draws a lift leftwards from its right end at x: end pieces 66 and 65, each with tiles above
     * and below and the animated tile 147 + animFrame under it, and length - 1 middle pieces
     * between them.
     */
    private final void drawLift(Graphics graphics, int length, int x, int y) {
        try {
            drawTile(graphics, 66, x, y);
            drawTile(graphics, 104, x, y - tileHeight);
            drawTile(graphics, 105, x, y + tileHeight);
            drawTile(graphics, 147 + animFrame, x, y + tileHeight);
            int left = x - tileWidth;
            for (int i = 1; i < length; i++) {
                drawTile(graphics, 67, left, y);
                left -= tileWidth;
            }
            drawTile(graphics, 65, left, y);
            drawTile(graphics, 104, left, y - tileHeight);
            drawTile(graphics, 105, left, y + tileHeight);
            drawTile(graphics, 147 + animFrame, left, y + tileHeight);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Draws each lift on or near the screen; the right end may lie up to the lift's own length
     * beyond the right edge, since the rest extends leftwards.
     */
    private final void paintLifts(Graphics graphics) {
        try {
            for (int i = 0; i < lifts[0].length; i++) {
                if (lifts[0][i] <= 0) {
                    return;
                }
                int x = lifts[3][i] - cameraX;
                int y = lifts[2][i] - cameraY + viewTop;
                if (x >= -tileWidth && x <= screenWidth + (1 + lifts[0][i]) * tileWidth && y >= -tileHeight && y <= viewHeight + viewTop) {
                    drawLift(graphics, lifts[0][i], x, y);
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private final void showProgress() {
        barRed = 0;
        barGreen = 201;
        barBlue = 5;
        if (fullScreenLoading) {
            showFullProgress();
            return;
        }
        int bottomOffset = 17;
        int shrink = 0;
        if (screenHeight < 81) {
            bottomOffset = 8;
            shrink = 6;
        }
        frameX = 0;
        frameY = 0;
        frameWidth = screenWidth - 1;
        frameHeight = screenHeight - 1;
        try {
            barWidth = 1;
            barY = screenHeight - bottomOffset;
            this.barX = 12 + loadStep * (screenWidth - 23) / (loadSteps - 1);
            barHeight = 7 - shrink;
            frameX = 12;
            frameY = barY;
            frameWidth = barWidth - 1;
            frameHeight = barHeight - 1;
        } catch (Exception ex) {}
        drawLoading = true;
        int target = this.barX;
        if (loadStep > 0 && this.barX > lastLoadPosition + 1) {
            this.barX = lastLoadPosition + 1;
        }
        if (this.barX != lastLoadPosition) {
            while (this.barX <= target) {
                if (this.barX == this.barX >> 1 << 1) {
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(3L);
                    } catch (Exception ex) {}
                }
                this.barX++;
            }
        }
        this.barX = target;
        lastLoadPosition = this.barX;
        drawLoading = false;
        loadStep++;
    }

    private final void showFullProgress() {
        frameX = 0;
        frameY = 0;
        frameWidth = screenWidth - 1;
        frameHeight = screenHeight - 1;
        try {
            barHeight = loadStep * screenHeight / (loadSteps - 1);
            barX = 0;
            barY = screenHeight - barHeight;
            barWidth = screenWidth;
        } catch (Exception ex) {}
        drawLoading = true;
        if (barY != lastLoadPosition) {
            if (loadStep < loadSteps - 2) {
                if (loadingImage == null) {
                    try {
                        loadingImage = Image.createImage("/li.png");
                    } catch (Exception ex) {}
                }
                repaint();
                serviceRepaints();
                try {
                    Thread.sleep(3L);
                } catch (Exception ex) {}
            } else {
                loadingImage = null;
            }
        }
        lastLoadPosition = barY;
        drawLoading = false;
        loadStep++;
    }

    private final void drawTile(Graphics graphics, int tile, int x, int y) {
        if (tile == 117 || tile == 118) {
            tile = 117;
            if (blinkFast) {
                tile++;
            }
        }
        if (tile == 108 || tile == 109) {
            tile = 108;
            if (blinkFast) {
                tile++;
            }
        }
        if (tile == 119) {
            tile = 169;
            x--;
            if (blinkFast) {
                x += 2;
            }
        }
        if (tile == 120) {
            tile = 170;
            x--;
            if (blinkFast) {
                x += 2;
            }
        }
        if (tile == 85) {
            tile = 159;
            y--;
            if (blinkFast) {
                y += 2;
            }
        }
        if (tile == 86) {
            tile = 168;
            y--;
            if (blinkFast) {
                y += 2;
            }
        }
        if (tile == 101) {
            if (hasKey > 0) {
                return;
            }
            tile = 161;
            x--;
            if (blinkFast) {
                x += 2;
            }
        }
        int sprite = tile;
        if (tile >= tileBase) {
            sprite = tile - tileBase;
        }
        try {
            int drawX = x + spriteInfo[4][sprite];
            int drawY = y + spriteInfo[5][sprite];
            graphics.drawImage(sprites[sprite], drawX, drawY, Graphics.TOP | Graphics.LEFT);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private final void drawCloud(Graphics graphics, int length, int x, int y) {
        try {
            drawTile(graphics, 111, x, y);
            int left = x - tileWidth;
            for (int i = 1; i < length; i++) {
                drawTile(graphics, 112, left, y);
                left -= tileWidth;
            }
            drawTile(graphics, 110, left, y);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private final void paintClouds(Graphics graphics) {
        try {
            for (int i = 0; i < clouds[0].length; i++) {
                if (clouds[0][i] <= 0) {
                    return;
                }
                int x = clouds[1][i] - cameraX;
                int y = clouds[2][i] - cameraY + viewTop;
                if (x >= -tileWidth && x <= screenWidth + (1 + clouds[0][i]) * tileWidth && y >= -tileHeight && y <= viewHeight + viewTop) {
                    drawCloud(graphics, clouds[0][i], x, y);
                }
                clouds[1][i] += windSpeed;
                if (clouds[1][i] < 0) {
                    clouds[1][i] += worldWidth;
                }
                if (clouds[1][i] > worldWidth + (1 + clouds[0][i]) * tileWidth) {
                    clouds[1][i] -= worldWidth;
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private final void drawSprite(Graphics graphics, int sprite, int x, int y, boolean mirrored) {
        try {
            int mirrorOffset = 0;
            int offsetX = spriteInfo[4][sprite];
            if (mirrored) {
                mirrorOffset = 46;
                offsetX = -offsetX;
            }
            graphics.drawImage(sprites[sprite + mirrorOffset], x + offsetX, y + spriteInfo[5][sprite], Graphics.TOP | Graphics.LEFT);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private final void paintBanner(Graphics graphics) {
        graphics.setClip(0, bannerTop, screenWidth, bannerHeight);
        graphics.setColor(30, 200, 200);
        graphics.fillRect(0, bannerTop, screenWidth, bannerHeight);
        try {
            graphics.drawImage(Image.createImage("/f.png"), 0, bannerTop, Graphics.TOP | Graphics.LEFT);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private final void drawActor(Graphics graphics, int actor, int x, int y) {
        int centerX = x + halfTileWidth;
        try {
            int type;
            if ((type = actors[0][actor]) == 0) {
                return;
            }
            if (type < 0) {
                // item lying on the ground, with its shadow
                int baseY = y;
                if (blinkFast) {
                    y -= 2;
                }
                int sprite = -type - tileBase;
                graphics.drawImage(sprites[sprite], centerX, y, Graphics.VCENTER | Graphics.HCENTER);
                if (levelData[2] == 2) {
                    return;
                }
                int shadow = 134;
                if ((sprite >> 1) * 2 != sprite || sprite < 130) {
                    shadow++;
                }
                graphics.drawImage(sprites[shadow], centerX, baseY + 19, Graphics.VCENTER | Graphics.HCENTER);
                return;
            }
            int frame = actors[5][actor];
            if (type == 3) {
                type = 2;
            }
            int image = (type - 1) * unitFrames + frame + 3;
            if (frame == deathFrame && levelData[2] == 2) {
                image++;
            }
            if (frame < unitFrames - 1 && unitImages[image] == null) {
                if ((frame == deathFrame && actors[12][actor] > 0) | frame != deathFrame) {
                    image = (type - 1) * unitFrames + 0 + 3;
                }
                if (frame == deathFrame && actors[12][actor] > 0) {
                    frame = 0;
                }
            }
            int unitType = actors[0][actor];
            int bob = 0;
            if (actor == 0 && frame == 0 && blinkSlow) {
                bob += 2;
            }
            int offsetX = unitSpriteInfo[4][image];
            byte offsetY = unitSpriteInfo[5][image];
            int anchor = Graphics.VCENTER | Graphics.LEFT;
            int unitMirror = 0;
            int spriteMirror = 0;
            if (actors[4][actor] > 0) {
                unitMirror = unitTypes * unitFrames;
                spriteMirror = 46;
                offsetX = -offsetX;
                anchor = Graphics.VCENTER | Graphics.RIGHT;
            }
            int feetY = y + tileHeight;
            int drawX = centerX;
            int bodyY = feetY;
            int legsOffsetX = offsetX;
            byte legsOffsetY = offsetY;
            int legsImage = image;
            int recoil = 0;
            if (frame >= fireFrame && frame < deathFrame) {
                recoil = frame - fireFrame;
            }
            if (frame < deathFrame) {
                if (levelData[2] < 2) {
                    bodyY -= unitSpriteInfo[3][image];
                }
                int backImage = (unitType - 1) * unitFrames + 19;
                if (unitImages[backImage] != null) {
                    int backX = unitSpriteInfo[4][backImage] - recoil;
                    byte backY = unitSpriteInfo[5][backImage];
                    if (actors[4][actor] > 0) {
                        backX = -backX;
                    }
                    graphics.drawImage(unitImages[backImage + unitMirror], drawX + backX, bodyY - halfTileHeight + backY + bob, anchor);
                }
                if (frame < deathFrame && levelData[2] == 1 && (actor > 0 || currentKey == KEY_NUM1 || currentKey == KEY_NUM2 || currentKey == KEY_NUM3)) {
                    int flame = 144 - tileBase + animFrame;
                    int flameX = spriteInfo[4][flame] - 5;
                    int flameY = spriteInfo[5][flame] - 7;
                    int flameAnchor = Graphics.TOP | Graphics.RIGHT;
                    if (actors[4][actor] > 0) {
                        flameX = -flameX;
                        flameAnchor = Graphics.TOP | Graphics.LEFT;
                    }
                    if (sprites[flame] != null) {
                        graphics.drawImage(sprites[flame + spriteMirror], drawX + flameX, bodyY + flameY, flameAnchor);
                    }
                }
                if (frame < deathFrame && levelData[2] < 2 && unitImages[legsImage] != null) {
                    graphics.drawImage(unitImages[legsImage + unitMirror], centerX + legsOffsetX, feetY + legsOffsetY, Graphics.BOTTOM | Graphics.HCENTER);
                }
                int bodyImage = (unitType - 1) * unitFrames + levelData[2];
                if (unitImages[bodyImage] != null) {
                    int bodyX = unitSpriteInfo[4][bodyImage];
                    byte bodyOffsetY = unitSpriteInfo[5][bodyImage];
                    if (actors[4][actor] > 0) {
                        bodyX = -bodyX;
                    }
                    graphics.drawImage(unitImages[bodyImage + unitMirror], drawX + bodyX, bodyY + bodyOffsetY, Graphics.BOTTOM | Graphics.HCENTER);
                }
                if (frame < deathFrame && levelData[2] == 2) {
                    int bubble = (animFrame + actor) % 3;
                    int bubbleSprite = 153 - tileBase + bubble;
                    int bubbleX = spriteInfo[4][bubbleSprite] - 18;
                    int bubbleY = spriteInfo[5][bubbleSprite] - 7;
                    int bubbleAnchor = Graphics.BOTTOM | Graphics.RIGHT;
                    if (actors[4][actor] > 0) {
                        bubbleX = -bubbleX;
                        bubbleAnchor = Graphics.BOTTOM | Graphics.LEFT;
                    }
                    if (sprites[bubbleSprite] != null) {
                        graphics.drawImage(sprites[bubbleSprite + spriteMirror], drawX + bubbleX, bodyY + bubbleY, bubbleAnchor);
                    }
                }
                int weaponIndex = weaponOf(actor);
                if (actor > 0 && levelData[2] == 2) {
                    weaponIndex = 3;
                }
                if (weaponIndex < 0) {
                    weaponIndex = 0;
                }
                if (weaponIndex > 2) {
                    weaponIndex = 2;
                }
                int armImage = (unitType - 1) * unitFrames + 20 + weaponIndex;
                if (unitImages[armImage] != null) {
                    int armX = -10 + unitSpriteInfo[4][armImage] - recoil;
                    byte armY = unitSpriteInfo[5][armImage];
                    if (actors[4][actor] > 0) {
                        armX = -armX;
                    }
                    graphics.drawImage(unitImages[armImage + unitMirror], drawX + armX, bodyY - halfTileHeight + 7 + armY + bob, anchor);
                }
                return;
            }
            int spread = 9;
            int partOffsetX = 8;
            int partOffsetY = 11;
            switch (frame - deathFrame) {
                case 0:
                    if (unitImages[legsImage] != null) {
                        graphics.drawImage(unitImages[legsImage + unitMirror], centerX + legsOffsetX, feetY + legsOffsetY, Graphics.BOTTOM | Graphics.HCENTER);
                        return;
                    }
                    partOffsetX = 4;
                    partOffsetY = 5;
                    // falls through
                case 1:
                    {
                        int headPart = (unitType - 1) * unitFrames + 18;
                        if (unitImages[headPart] == null && unitType == 3) {
                            headPart = 1 * unitFrames + 18;
                        }
                        graphics.drawImage(unitImages[headPart], drawX + unitSpriteInfo[4][headPart] - partOffsetX, bodyY + unitSpriteInfo[5][headPart] - partOffsetY, Graphics.BOTTOM | Graphics.HCENTER);
                        spread = 4;
                        break;
                    }
                case 2:
                    break;
                default:
                    return;
            }
            int limb = (unitType - 1) * unitFrames + 16;
            if (unitImages[limb] == null && unitType == 3) {
                limb = 1 * unitFrames + 16;
            }
            graphics.drawImage(unitImages[limb], drawX + unitSpriteInfo[4][limb] - spread, bodyY + unitSpriteInfo[5][limb], Graphics.BOTTOM | Graphics.HCENTER);
            limb++;
            graphics.drawImage(unitImages[limb], drawX + unitSpriteInfo[4][limb] + spread, bodyY + unitSpriteInfo[5][limb], Graphics.BOTTOM | Graphics.HCENTER);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private int randomPercent() {
        return Math.abs(random.nextInt() % 100);
    }

    static int toUnsignedShort(byte high, byte low) {
        return 256 * unsigned(high) + unsigned(low);
    }

    static final byte[] toBytes(int value) {
        if (value < 0) {
            value = 65536 + value;
        }
        byte[] bytes = new byte[2];
        int high = value / 256;
        int low = value - 256 * high;
        bytes[0] = toByte(high);
        bytes[1] = toByte(low);
        return bytes;
    }

    static final int toShort(byte high, byte low) {
        int value;
        if ((value = 256 * unsigned(high) + unsigned(low)) > 32767) {
            value -= 65536;
        }
        return value;
    }

    public final void run() {
        if (tr.instance.getAppProperty("Data-game-url") == null) {
            showGameLink = false;
        }
        texts = Settings.resources.readTexts("st");
        if (menuActive) {
            saveSettings = false;
            openMenu();
            saveSettings = true;
            menu.run();
        }
        boolean wasMenuActive = menuActive;
        do {
            loadLevel();
            while (running) {
                if (menuActive) {
                    wasMenuActive = menuActive;
                    menu.run();
                    continue;
                }
                if (menuActive != wasMenuActive) {
                    wasMenuActive = menuActive;
                    break;
                }
                try {
                    Thread.sleep(7L);
                } catch (Exception ex) {}
                if (currentKey != 0 && (keyOnce || keyRepeat)) {
                    processKey();
                    keyOnce = false;
                }
                checkLevelEnd();
                playing = !(paused || lookMode || stopped || levelEnded || resultShown || resultReady);
                if (resultShown) {
                    playing = false;
                    if (!resultReady && System.currentTimeMillis() > resultTime + 777L) {
                        resultReady = true;
                    }
                }
                if (stopped) {
                    break;
                }
                tick();
            }
        } while (!stopped);
    }

    private void saveGame() {
        saveSettings = false;
        byte[] data = Settings.data;
        for (int i = 0; i < data.length; i++) {
            if (i < 11 || i > 11 + weaponCount * 2) {
                data[i] = 0;
            }
        }
        data[8] = 1;
        data[9] = (byte) Settings.level;
        data[10] = difficulty;
        int pos = 11;
        pos++;
        // the weapon block is kept as it is
        for (int w = 0; w < weaponCount; w++) {
            for (int field = 0; field < 2; field++) {
                pos++;
            }
        }
        for (int actor = 0; actor < actorCount; actor++) {
            for (int field = 0; field < 18; field++) {
                byte[] bytes = toBytes(actors[field][actor]);
                data[pos] = bytes[0];
                pos++;
                data[pos] = bytes[1];
                pos++;
            }
        }
        byte[] cameraXBytes = toBytes(cameraX);
        data[pos] = cameraXBytes[0];
        pos++;
        data[pos] = cameraXBytes[1];
        pos++;
        byte[] cameraYBytes = toBytes(cameraY);
        data[pos] = cameraYBytes[0];
        pos++;
        data[pos] = cameraYBytes[1];
        pos++;
        for (int type = 0; type < unitTypes; type++) {
            data[pos] = kills[type];
            pos++;
        }
        data[pos] = weapon;
        pos++;
        for (int w = 0; w < weaponCount; w++) {
            for (int field = 0; field < 2; field++) {
                data[pos] = weapons[field][w];
                pos++;
            }
        }
        data[pos] = hasKey;
        pos++;
        data[pos] = (byte) coinsLeft;
        Settings.savedLevel = Settings.level;
        Settings.savedState = 1;
        Settings.data = data;
        Settings.save();
    }

    private void saveWeapons() {
        saveSettings = false;
        if (levelCompleted) {
            int pos = 11;
            Settings.data[11] = weapon;
            pos++;
            for (int w = 0; w < weaponCount; w++) {
                for (int field = 0; field < 2; field++) {
                    Settings.data[pos] = weapons[field][w];
                    pos++;
                }
            }
        }
        Settings.save();
    }

    private final void fillBackTiles() {
        for (int row = 0; row <= backLastRow; row++) {
            for (int col = 0; col <= backLastCol; col++) {
                backTiles[col][row] = (byte) (gradientStart + tileBase + row);
            }
        }
    }

    private final void buildGround() {
        placeBlocks();
        int firstTile = 1 + tileBase;
        byte[] heights = Settings.resources.readBytes("pl", resourceSize);
        for (int i = 0; i < 52; i++) {
            for (int row = 0; row <= lastRow; row++) {
                for (int col = 0; col <= lastCol; col++) {
                    if (tiles[col][row] == firstTile + i) {
                        ground[col][row] = heights[i];
                    }
                    byte tile;
                    if ((tile = tiles[col][row]) >= 98 && tile <= 100) {
                        ground[col][row] = 1;
                    }
                    if (tile >= 114 && tile <= 116) {
                        ground[col][row] = 1;
                    }
                    if (levelData[2] == 2 && tile >= 93 && tile <= 96) {
                        ground[col][row] = 1;
                    }
                }
            }
        }
    }

    private final void placeActors() {
        countCoins();
        int pos = 9;
        for (int type = 0; type < unitTypes; type++) {
            kills[type] = 0;
        }
        for (int i = 0; i < actorCount; i++) {
            actors[0][i] = 0;
        }
        try {
            for (int i = 0; i < actorSlots; i++) {
                int col = unsigned(levelData[pos]);
                pos++;
                int row = unsigned(levelData[pos]);
                pos++;
                int type = unsigned(levelData[pos]);
                pos++;
                if (i == 0 && entryCol >= 0 && entryRow >= 0 && Settings.level == entryLevel) {
                    col = entryCol;
                    row = entryRow;
                }
                if (type > 0) {
                    spawnActor(type, col * tileWidth, row * tileHeight);
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private final void placeBlock(int type, int startCol, int startRow) {
        int size = blockWidth * blockHeight;
        try {
            if (blockData == null) {
                blockData = Settings.resources.readBytes("obg0", blockTypes * size);
            }
            int pos = type * size;
            for (int row = startRow; row < startRow + blockHeight; row++) {
                for (int col = startCol; col < startCol + blockWidth; col++) {
                    byte tile = blockData[pos];
                    try {
                        if (tile != 0) {
                            tiles[col][row] = tile;
                        }
                    } catch (Exception ex) {}
                    pos++;
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public final void showNotify() {
        super.showNotify();
        if (paused) {
            drawGame = true;
        }
        repaint();
    }

    private static int shotDamage(int sprite) {
        int damage = 30;
        switch (sprite) {
            case 96:
                damage = 8;
                break;
            case 102:
                damage = 12;
                break;
            case 108:
                damage = 24;
                break;
            default:
                break;
        }
        return damage;
    }

    public static final void playSound(int index) {
        int sound = soundFor(index);
        if (!Settings.soundOn) {
            return;
        }
        if (sounds == null) {
            loadSounds();
        }
        if (isMuted(sound)) {
            return;
        }
        if (sounds[sound] == null) {
            loadSound(sound);
        }
        sounds[sound].play();
    }

    public static void stopSounds() {
        if (sounds != null) {
            try {
                for (int i = 0; i < sounds.length; i++) {
                    try {
                        sounds[i].stop();
                    } catch (Exception ex) {}
                    sounds[i] = null;
                }
            } catch (Exception ex) {}
        }
        sounds = null;
    }

    private final void collectItems(int actor) {
        int x = actors[1][actor];
        int y = actors[2][actor];
        int reachX = this.tileWidth;
        int reachY = this.tileHeight;
        for (int other = 0; other < actorCount; other++) {
            if (actor != other && actors[0][other] != 0) {
                int dx = x - actors[1][other];
                int dy = y - actors[2][other];
                if (dx < 0) {
                    dx = -dx;
                }
                if (dy < 0) {
                    dy = -dy;
                }
                if (dx <= reachX && dy <= reachY && actors[0][other] < 0 && actor == 0) {
                    int item = -actors[0][other];
                    int taken = 0;
                    int sound = -1;
                    int weaponType = -1;
                    int ammo = -1;
                    switch (item) {
                        case 160:
                            {
                                int health;
                                if ((health = actors[12][0]) < 120) {
                                    health += 60;
                                    if (health > 120) {
                                        health = 120;
                                    }
                                    actors[12][0] = health;
                                    taken = 1;
                                    sound = 8;
                                }
                                break;
                            }
                        case 162:
                            if (weapons[0][1] > 0 && weapons[1][1] >= 100) {
                                break;
                            }
                            weapons[0][1] = 7;
                            weaponType = 1;
                            ammo = 50;
                            sound = 9;
                            break;
                        case 163:
                            if (weapons[0][1] > 0 && weapons[1][1] < 100) {
                                weaponType = 1;
                                ammo = 100;
                                sound = 10;
                            }
                            break;
                        case 164:
                            if (weapons[0][2] > 0 && weapons[1][2] >= 100) {
                                break;
                            }
                            weapons[0][2] = 7;
                            weaponType = 2;
                            ammo = 50;
                            sound = 9;
                            break;
                        case 165:
                            if (weapons[0][2] > 0 && weapons[1][2] < 100) {
                                weaponType = 2;
                                ammo = 100;
                                sound = 10;
                            }
                            break;
                        default:
                            break;
                    }
                    if (weaponType > weapon) {
                        weapon = (byte) weaponType;
                    }
                    if (weaponType >= 0 && ammo >= 0) {
                        taken = 1;
                        int total;
                        if ((total = weapons[1][weaponType] + ammo) > 100) {
                            total = 100;
                        }
                        weapons[1][weaponType] = (byte) total;
                    }
                    if (taken != 0) {
                        actors[0][other] = 0;
                    }
                    if (sound >= 0) {
                        playSound(sound);
                    }
                }
            }
        }
    }

    private final void checkShotHit(int shot) {
        int left = shots[1][shot];
        int top = shots[2][shot];
        int right = left + shots[5][shot];
        int bottom = top + shots[6][shot];
        for (int actor = 0; actor < actorCount; actor++) {
            if (actors[0][actor] > 0) {
                int actorLeft = actors[1][actor] + (tileWidth - actors[10][actor]) / 2;
                int actorTop = actors[2][actor] + tileHeight - actors[11][actor];
                int actorRight = actorLeft + actors[10][actor];
                int actorBottom = actorTop + actors[11][actor];
                // the player's shots hit enemies, all other shots hit the player
                if (left < actorRight && right > actorLeft && top < actorBottom && bottom > actorTop && ((actors[0][actor] == 1 && shots[10][shot] != 1)
                        | (actors[0][actor] != 1 && shots[10][shot] == 1))) {
                    hitActor(shot, actor, shots[9][shot]);
                }
            }
        }
    }

    private final void openDoors(int actor) {
        int col = (actors[1][actor] + halfTileWidth) / tileWidth;
        int row;
        for (int y = (row = actors[2][actor] / tileHeight) - 3; y <= row + 3; y++) {
            for (int x = col - 3; x <= col + 3; x++) {
                try {
                    switch (tiles[x][y]) {
                        case 114:
                            tiles[x][y] = 103;
                            ground[x][y] = 0;
                            break;
                        case 116:
                            tiles[x][y] = 102;
                            ground[x][y] = 0;
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {}
            }
        }
    }

    final void paintArrow(Graphics graphics) {
        if (arrowImage != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(arrowImage, -(arrowImage.getWidth() >> 1), screenHeight - arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    private final boolean blockedAbove(int actor) {
        boolean blocked = true;
        int headY = actors[2][actor] - headroom + tileHeight + 8;
        int col = (actors[1][actor] + halfTileWidth) / tileWidth;
        int row = headY / tileHeight;
        try {
            if (blocked = ground[col][row] > 0) {
                int sprite = tiles[col][row] - tileBase;
                if (row * tileHeight + spriteInfo[3][sprite] + spriteInfo[5][sprite] < headY) {
                    blocked = false;
                }
            }
        } catch (Exception ex) {}
        if (!blocked) {
            blocked = onLift(actor, true);
        }
        return blocked;
    }

    private final void killActor(int actor) {
        if (actors[12][actor] != -100) {
            if (actors[5][actor] < deathFrame) {
                actors[5][actor] = deathFrame;
            }
            actors[12][actor] = -100;
            try {
                kills[actors[0][actor] - 1]++;
            } catch (Exception ex) {}
            updateScoreText();
            if (actor == 0) {
                playSound(5);
                vibrate();
                return;
            }
            playSound(6);
        }
    }

    private final void updateActorStates() {
        for (int i = 0; i < actorCount; i++) {
            if (actors[0][i] > 0) {
                if (actors[5][i] >= fireFrame && actors[5][i] <= deathFrame + 2) {
                    actors[15][i]++;
                    if (actors[5][i] < deathFrame) {
                        actors[15][i] = actors[15][i] + 2;
                    }
                    if (actors[15][i] <= 2) {
                        continue;
                    }
                    actors[15][i] = 0;
                    if (actors[16][i] != 3) {
                        if (actors[5][i] >= deathFrame && actors[12][i] > 0) {
                            actors[5][i] = 1;
                        } else {
                            actors[5][i]++;
                        }
                    } else if (actors[18][i] > 2 || i > 0) {
                        actors[5][i]--;
                        if (actors[5][i] < deathFrame) {
                            actors[5][i] = 0;
                            actors[16][i] = 0;
                            if (i > 0) {
                                jump(i);
                                actors[16][i] = 0;
                            }
                        }
                    }
                }
                if (actors[5][i] == fireFrame + 3 && actors[16][i] != 3) {
                    actors[5][i] = 0;
                    fire(i);
                }
                if (actors[5][i] > deathFrame + 2) {
                    if (actors[16][i] < 2) {
                        actors[0][i] = dropFor(actors[0][i]);
                        try {
                            actors[10][i] = sprites[-actors[0][i] - tileBase].getWidth();
                            actors[11][i] = sprites[-actors[0][i] - tileBase].getHeight();
                        } catch (Exception ex) {}
                    } else {
                        actors[5][i] = deathFrame + 2;
                        actors[16][i] = 3;
                    }
                }
            }
        }
    }

    private final void spawnActor(int type, int x, int y) {
        int width = tileWidth + halfTileWidth;
        int height = tileHeight + halfTileHeight;
        int health = 120;
        int stepX = tileWidth / 3;
        int stepY = tileHeight / 3;
        if (type > 1) {
            health = 16;
            stepX = tileWidth / 4;
            stepY = tileHeight / 4;
        }
        if (type == 3) {
            health = 24;
            stepX = tileWidth / 5;
            stepY = tileHeight / 5;
        }
        if (type == 4) {
            health = 32;
            stepX = tileWidth / 6;
            stepY = tileHeight / 6;
        }
        if (type > 1) {
            switch (difficulty) {
                case 0:
                    health -= health / 3;
                    break;
                case 2:
                    health += health / 3;
                    break;
                default:
                    break;
            }
        }
        int firstSlot = 0;
        if (type > 1) {
            firstSlot = 1;
        }
        for (int slot = firstSlot; slot < actorCount; slot++) {
            if (actors[0][slot] <= 0) {
                actors[0][slot] = type;
                actors[1][slot] = x;
                actors[2][slot] = y;
                for (int field = 3; field < actors.length; field++) {
                    actors[field][slot] = 0;
                }
                if (slot > 0 && randomPercent() < 50 && !levelEnded) {
                    actors[4][slot] = 1;
                }
                actors[8][slot] = x;
                actors[9][slot] = y;
                actors[10][slot] = width;
                actors[11][slot] = height;
                actors[12][slot] = health;
                actors[13][slot] = stepX;
                actors[14][slot] = stepY;
                return;
            }
        }
    }

    private final int shotSprite(int actor, boolean firing) {
        int sprite = 96;
        int weaponIndex = weaponOf(actor);
        if (actor == 0 && weapon > 0 && firing) {
            int left;
            if ((left = weapons[1][weapon] - 10) < 0) {
                left = 0;
            }
            weapons[1][weapon] = (byte) left;
            if (left <= 0) {
                weapon--;
                if (weapon > 0) {
                    do {
                        if (weapons[0][weapon] > 0 && weapons[1][weapon] > 0) {
                            break;
                        }
                        weapon--;
                    } while (weapon != 0);
                }
            }
        }
        switch (weaponIndex) {
            case 1:
                sprite = 102;
                break;
            case 2:
                sprite = 108;
                break;
            default:
                break;
        }
        if (firing) {
            int sound = 0;
            switch (weaponIndex) {
                case 0:
                    sound = 0;
                    break;
                case 1:
                    sound = 1;
                    break;
                case 2:
                    sound = 2;
                    break;
                default:
                    break;
            }
            if (sound >= 0) {
                playSound(sound);
            }
        }
        return sprite;
    }

    private final int weaponOf(int actor) {
        int result;
        if (actor == 0) {
            result = this.weapon;
        } else {
            result = actors[0][actor] - 2;
        }
        return result;
    }

    private final void jump(int actor) {
        if (levelData[2] > 0) {
            moveActorUp(actor);
            return;
        }
        if (jumpPattern == null) {
            // triples of: unused, rise, frame
            int stepX = tileWidth / 3;
            int rise = -tileHeight / 3;
            jumpPattern = new int[]{0, 0, 4, stepX, 3 * rise, 5, stepX, 2 * rise, 5, stepX, 2 * rise, 5, stepX, 2 * rise, 5, stepX, rise, 5, stepX, rise / 2,
                    5, stepX, rise / 4, 6};
            jumpLength = jumpPattern.length;
        }
        int step = actors[3][actor];
        try {
            if (canMoveTo(actor, actors[1][actor] + 0, actors[2][actor])) {
                actors[1][actor] = actors[1][actor] + 0;
            }
            actors[6][actor] = 0;
            step++;
            int rise = jumpPattern[step];
            int distance = rise;
            if (rise < 0) {
                distance = -distance;
            }
            int risen = 0;
            int i = 0;
            while (i < distance) {
                if (!blockedAbove(actor)) {
                    if (actors[2][actor] > 0) {
                        actors[2][actor]--;
                        risen++;
                    }
                    i++;
                    continue;
                }
                if (step < jumpLength - 5) {
                    step = jumpLength - 5;
                }
                break;
            }
            actors[7][actor] = -risen;
            step++;
            if (actors[5][actor] < fireFrame) {
                actors[5][actor] = jumpPattern[step];
            }
            step++;
        } catch (Exception ex) {}
        if (step >= jumpLength) {
            step = 0;
            actors[16][actor] = 0;
        }
        actors[3][actor] = step;
    }

    private final void updateJumps() {
        for (int i = 0; i < actorCount; i++) {
            if (actors[0][i] > 0 && actors[3][i] > 0) {
                jump(i);
            }
        }
    }

    private final void fall(int actor) {
        if (onGround(actor)) {
            return;
        }
        int abs = Math.abs(actors[7][actor]);
        int speed = abs;
        if (abs <= 0) {
            speed = 1;
        }
        if (levelData[2] == 2 && speed > eighthTileHeight) {
            speed = eighthTileHeight;
        }
        actors[7][actor] = speed + 2;
        if (speed > tileHeight) {
            speed = tileHeight;
        }
        if (levelData[2] == 1) {
            actors[7][actor] = speed + 1;
            if (speed > halfTileHeight) {
                speed = halfTileHeight;
            }
        }
        int step;
        for (step = 0; step < speed; step++) {
            if (!onGround(actor)) {
                actors[2][actor]++;
            }
        }
        if (step == speed - 1) {
            onSlope = false;
        }
        int dx;
        if ((dx = actors[6][actor]) != 0 && !onSlope && canMoveTo(actor, actors[1][actor] + dx, actors[2][actor])) {
            actors[1][actor] = actors[1][actor] + dx;
        }
        int depth = 0;
        if (actor > 0) {
            depth = fallMargin;
        }
        if (actors[2][actor] > worldHeight - tileHeight + depth) {
            actors[6][actor] = 0;
            killActor(actor);
            actors[2][actor] = worldHeight - tileHeight + depth;
        }
    }

    private final void applyGravity() {
        int playerX = actors[1][0];
        int playerY = actors[2][0];
        int first = 0;
        if (flyMode) {
            first = 1;
        }
        for (int i = first; i < actorCount; i++) {
            if (actors[0][i] != 0 && actors[3][i] <= 0 && (Math.abs(actors[1][i] - playerX) < updateRangeX && Math.abs(actors[2][i] - playerY) < updateRangeY || activeEverywhere
                    || actors[19][i] == 0 && levelData[2] == 0)) {
                fall(i);
            }
        }
    }

    private final boolean onGround(int actor) {
        int[] surface = groundUnder(actor);
        boolean standing = surface[0] == surface[1];
        if (!standing && Math.abs(surface[0] - surface[1]) < 2) {
            actors[2][actor] = surface[1];
            standing = true;
        }
        if (!standing) {
            standing = onLift(actor, false);
            if (standing) {
                actors[9][actor] = actors[2][actor];
            }
        }
        if (standing) {
            actors[19][actor] = 1;
        } else {
            actors[19][actor] = 0;
        }
        return standing;
    }

    private final boolean onLift(int actor, boolean fromBelow) {
        int x = actors[1][actor];
        int y = actors[2][actor];
        int offset = 0;
        if (fromBelow) {
            offset = headroom;
        }
        for (int i = 0; i < lifts[0].length && lifts[0][i] > 0; i++) {
            int left = lifts[1][i];
            int right = lifts[3][i];
            int top = lifts[2][i] - 14 + offset;
            if (x >= left && x <= right) {
                if (y == top) {
                    return true;
                }
                if (!fromBelow && y > top && y - top < quarterTileHeight) {
                    actors[2][actor] = top;
                    return true;
                }
                if (y < top && top - y < quarterTileHeight) {
                    actors[2][actor] = top;
                    return true;
                }
            }
        }
        return false;
    }

    private final boolean canMoveTo(int actor, int x, int y) {
        boolean free = false;
        // enemies on walking levels do not step down from ledges
        boolean avoidDrops = actor > 0 && levelData[2] < 1;
        if (x >= 0 && x + tileWidth <= worldWidth) {
            free = true;
            int currentY = actors[2][actor];
            int[] surface;
            if ((surface = groundAt(x, y))[1] < currentY || avoidDrops && surface[1] > currentY) {
                if (Math.abs(currentY - surface[1]) <= halfTileHeight) {
                    if (surface[1] < currentY) {
                        actors[2][actor] = surface[1];
                    }
                } else {
                    free = false;
                }
            }
        }
        return free;
    }

    private static void vibrate() {
        if (Settings.vibrationOn) {
            try {
                Display.getDisplay(tr.instance).vibrate(110);
                Thread.sleep(100L);
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    private final void fire(int actor) {
        int sprite;
        int damage = shotDamage(sprite = shotSprite(actor, true));
        int[] muzzle;
        int x = (muzzle = muzzlePosition(actor))[0];
        int y = muzzle[1];
        int speed = this.tileWidth;
        int width = this.halfTileWidth;
        int height = this.halfTileHeight;
        try {
            width = sprites[sprite].getWidth();
            height = sprites[sprite].getHeight();
        } catch (Exception ex) {}
        if (actors[4][actor] > 0) {
            x -= width;
            speed = -speed;
        }
        int limit = this.shotCount;
        if (actor > 0) {
            limit = this.shotCount >> 1;
        }
        for (int slot = 0; slot < limit; slot++) {
            if (shots[0][slot] <= 0) {
                shots[0][slot] = sprite;
                shots[1][slot] = x;
                shots[2][slot] = y;
                shots[3][slot] = speed;
                shots[4][slot] = 0;
                shots[5][slot] = width;
                shots[6][slot] = height;
                shots[7][slot] = 0;
                shots[8][slot] = 0;
                shots[9][slot] = damage;
                shots[10][slot] = actors[0][actor];
                return;
            }
        }
    }

    private final void paintShots(Graphics graphics) {
        for (int i = 0; i < shotCount; i++) {
            int sprite;
            if ((sprite = shots[0][i]) > 0) {
                int x = shots[1][i] - cameraX;
                int y = shots[2][i] - cameraY + viewTop;
                if (sprite == 108 && shots[7][i] > 0) {
                    sprite = 102;
                    if (shots[7][i] == 1) {
                        sprite = 96;
                    }
                }
                if (x >= -tileWidth && x <= screenWidth && y >= -tileHeight && y <= viewHeight + viewTop) {
                    drawSprite(graphics, sprite + shots[7][i], x, y, shots[3][i] < 0);
                }
                shots[8][i] |= 1;
            }
        }
    }

    private final void paintActors(Graphics graphics) {
        for (int i = actorCount - 1; i >= 0; i--) {
            if (actors[0][i] != 0) {
                int x = actors[1][i] - cameraX;
                int y = actors[2][i] - cameraY + viewTop;
                if (x >= -actors[10][i] && x <= screenWidth && y >= -actors[11][i] && y <= viewHeight + viewTop) {
                    drawActor(graphics, i, x, y);
                    if (actors[0][i] > 0 && actors[5][i] > fireFrame && actors[5][i] <= fireFrame + 2) {
                        int[] muzzle;
                        int flashX = (muzzle = muzzlePosition(i))[0] - cameraX;
                        int flashY = muzzle[1] - cameraY + viewTop - 3;
                        int flash = shotSprite(i, false) - 2;
                        boolean mirrored = actors[4][i] > 0;
                        try {
                            if (mirrored) {
                                flashX -= sprites[flash].getWidth();
                            }
                        } catch (Exception ex) {}
                        drawSprite(graphics, flash, flashX, flashY, mirrored);
                        if (actors[5][i] > fireFrame + 1) {
                            drawSprite(graphics, 95, flashX, flashY - 14, mirrored);
                        }
                    }
                    if (actors[18][i] < 100) {
                        actors[18][i]++;
                    }
                } else {
                    actors[18][i] = 0;
                }
            }
        }
    }

    private final void enemyFire(int actor) {
        long now;
        if ((now = System.currentTimeMillis()) < enemyShotTime + 850L) {
            return;
        }
        enemyShotTime = now;
        actors[8][actor] = -1;
        actors[5][actor] = fireFrame;
    }

    private final int[] muzzlePosition(int actor) {
        int[] position = new int[2];
        int offsetY = 0;
        int offsetX = 0;
        if (smallSprites) {
            offsetY = 4;
            offsetX = -2;
        }
        if (actor > 0) {
            offsetY -= 3;
        }
        if (actors[0][actor] == 4) {
            offsetY += 3;
            offsetX += 2;
        }
        int x = actors[1][actor] + halfTileWidth;
        int y = actors[2][actor];
        int dx = tileWidth + offsetX;
        int dy = -halfTileHeight + offsetY;
        if (actors[4][actor] > 0) {
            dx = -dx;
        }
        if (levelData[2] == 2) {
            y += tileHeight - 3;
        }
        position[0] = x + dx;
        position[1] = y + dy;
        return position;
    }

    private final void scrollDown() {
        cameraY += scrollStep;
    }

    private final void scrollLeft() {
        cameraX -= scrollStep;
    }

    private final void scrollRight() {
        cameraX += scrollStep;
    }

    private final void scrollUp() {
        cameraY -= scrollStep;
    }

    /** Returns the item a dead enemy leaves behind, as a negative sprite code, or 0. */
    private final int dropFor(int type) {
        int drop = 0;
        if (type <= 1) {
            return 0;
        }
        if (randomPercent() < 60) {
            int abs = Math.abs(random.nextInt() % 7);
            drop = -162 - abs;
            if (abs > 3) {
                drop = -160;
            }
        }
        return drop;
    }
}
