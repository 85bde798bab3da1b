/*
 * Runs a platform game, with its splash screens, menus, name entry and saved hiscores, on a single
 * game canvas. The constructor starts a thread whose run() wakes every 10 ms. At most once per 50
 * ms, and only while active is set, it advances the integer state, then paints and flushes.
 * loadState prepares what the new state needs: splash images, the loading screen, or a full level
 * read from the map resource, with static scenery baked once into levelBuffer so that paint only
 * draws the moving parts on top. Images come from a packed resource that loadImages reads by the
 * names placed in imageNames, and sprite geometry and texts come from a key=value table that
 * lookupString loads lazily. Settings, the highest level reached and the hiscores share one record
 * store, told apart by a leading '#' in the stored name.
 */
import com.siemens.mp.color_game.GameCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

/**
 * Passed to enumerateRecords as the RecordComparator. compare below ranks every pair as equal, so
 * enumerations get no ordering from it.
 */
public class MinerCanvas extends GameCanvas implements Runnable, RecordFilter, RecordComparator
{
    /**
     * When set, and the overlay slot holds an image, the state 100 splash draws that image below
     * the logo with a line between them.
     */
    boolean showOverlay = false;
    /**
     * Countdown for the timed screens. States 100, 99 and 60 subtract 50 per tick, so 2000 lasts
     * about 40 ticks of 50 ms. States 98 and 101 subtract 1 per tick from the 5 or 50 that
     * loadState sets. A pending key cuts the wait short.
     */
    static int screenTimer = 2000;
    static int[] swayPattern = {2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30};
    static int[] bobPattern = {3, 6, 9, 11, 13, 15, 16, 17, 16, 15, 13, 11, 9, 6, 3};
    /**
     * The owning MIDlet, used for its Display, for getResourceAsStream on its class and for
     * exit().
     */
    static Miner midlet;
    /**
     * run() keeps looping only while this field holds the thread running it, so clearing it in
     * stopThread ends the loop after its current pass.
     */
    Thread gameThread;
    /**
     * Pixels per step handed to the player for walking and climbing, and as the sideways speed of
     * the jumps on keys 1 and 3.
     */
    static int moveStep = 4;
    /**
     * Key=value table parsed from /m.c by lookupString. Null means not loaded. Several places drop
     * it to free memory, and the next lookup reads the resource again.
     */
    static Hashtable stringTable = null;
    static Hashtable animationTable = null;
    static AnimatedSprite panelStart = null;
    static AnimatedSprite panelRepeat = null;
    static AnimatedSprite panelEnd = null;
    static AnimatedSprite logoFrame = null;
    static AnimatedSprite overlayFrame = null;
    static AnimatedSprite hudHead = null;
    /**
     * Block frames in groups of six per variant, each group starting at variant * 6, so 120
     * entries hold 20 variants. After baking, loadState keeps only the first three of each group.
     */
    static AnimatedSprite blockFrames[] = null;
    /**
     * Two frames per ladder variant. Index variant * 2 is tiled down the ladder, and variant * 2 +
     * 1 covers its first 12 px, drawn by drawLadderTop over the blocks.
     */
    static AnimatedSprite ladderFrames[] = null;
    static AnimatedSprite moverFrames[] = null;
    static AnimatedSprite wallFrames[] = null;
    static AnimatedSprite ropeFrames[] = null;
    static AnimatedSprite slideFrames[] = null;
    static AnimatedSprite crusherFrames[] = null;
    static AnimatedSprite teleportFrames[] = null;
    /**
     * Two frames per lift variant. The even one is drawn at the lift's moving end and also sets
     * its Platform width and edgeOffset; the odd one is tiled along the shaft.
     */
    static AnimatedSprite liftFrames[] = null;
    static AnimatedSprite currentFrame = null;
    /**
     * Shared image slots that an AnimatedSprite refers to by imageId. Slot numbers come from the
     * first value of each sprite's parameter list, except the last six, which the constructor
     * reserves for fixed images.
     */
    static Image images[] = null;
    /**
     * Names waiting to be loaded, one per slot. loadImages fills each slot whose name it finds in
     * the pack and sets that name back to null, so a name left here after loading was not found.
     */
    static String imageNames[] = null;
    static int logoImageIndex;
    static int titleImageIndex;
    static int overlayImageIndex;
    static int fontImageIndex;
    static int backgroundImageIndex;
    static int pointerImageIndex;
    static int currentImageIndex;
    /**
     * Advance widths in pixels of the 45 font glyphs, in the index order mapCharToGlyph produces:
     * digits at 0 to 9, letters at 10 to 35, then '#', '.', ':', '_', ',', '*', '@', '(' and ')'
     * at 36 to 44. The two widths above 9 (indices 22 and 32, the letters m and w) advance one
     * pixel less when drawn.
     */
    static int glyphWidth[] = {
        8, 5, 8, 8, 7, 8, 8, 7, 8, 8,
        8, 7, 8, 8, 7, 7, 8, 8, 4, 8,
        8, 7, 10, 8, 8, 7, 8, 8, 7, 8,
        8, 8, 10, 8, 8, 7, 7, 4, 4, 6,
        4, 7, 9, 4, 4
    };
    /**
     * Top-left corner of each glyph inside the font image, computed by the constructor from
     * glyphWidth.
     */
    static int glyphX[] = null;
    static int glyphY[] = null;
    /**
     * Enemies and bonuses from the map, sized by the first map pass. A slot is set to null when a
     * walker or climber is destroyed, so loops over it test for null.
     */
    Player actors[] = null;
    Player currentActor = null;
    static Player player = null;
    /**
     * Burst effect placed where the player died or where a shield destroyed a walker. paint draws
     * it after the HUD, so it lies on top.
     */
    Player fireActor = null;
    /**
     * Frame lists keyed by animation prefix. loadAnimation fills it during a level load, and it is
     * released once the actors are built.
     */
    static Hashtable animations = null;
    int animIndex = 0;
    static String tempText;
    static String wordBuffer;
    static int hudOffsetX;
    static int hudShift;
    static int hudWidth;
    static int hudHeight;
    static int panelOffset;
    static int panelStep;
    /**
     * Map objects of types 0 to 7 and 12, in map order. The type selects which frame array draws
     * an object and which drawLayer pass bakes it.
     */
    static Platform objects[] = null;
    static Platform currentObject = null;
    /**
     * While the map loads, this holds the first teleport in map order. drawLayer and drawBlocks
     * later reuse it as scratch for the object that drawLadderTop reads.
     */
    static Platform firstTeleport = null;
    /**
     * Floating score numbers. Each is a Mover stepped by updatePopups and drawn by paint as its
     * value.
     */
    static Vector popups = null;
    Mover currentPopup = null;
    /**
     * Level size in pixels from the map, clamped to 220 on each axis. Before any level loads, both
     * equal the screen size.
     */
    static int levelWidth = -1;
    static int levelHeight = -1;
    /**
     * Top-left corner of the view in level pixels. Clamping keeps it between 0 and
     * maxCameraX/maxCameraY, except that a negative maxCameraX, for a level narrower than the
     * screen, pulls it below 0 to center the level.
     */
    static int cameraX = 0;
    static int cameraY = 0;
    static int targetCameraX = 0;
    static int targetCameraY = 0;
    static int maxCameraX = 0;
    static int maxCameraY = 0;
    static int screenWidth = 0;
    static int screenHeight = 0;
    int levelIndex = 0;
    int objectIndex;
    int actorIndex;
    /**
     * Static scratch counters and coordinates shared by many methods. A method that calls another
     * one here can find them changed on return, so every loop sets them just before use.
     */
    static int loopIndex;
    static int innerIndex;
    static int entryIndex;
    static int drawX;
    static int drawY;
    static int objX;
    static int objY;
    static int objW;
    static int objH;
    static int ropeTop;
    static int passIndex;
    static int textWidth;
    static int scratchHeight;
    static int bonusWidth;
    static int bonusHeight;
    static int entryLength;
    static int tileStep;
    static int tileSize;
    /**
     * -1 makes drawBlocks draw and count every slot of a block. Any other value redraws only the
     * slot with that index.
     */
    static int selectedEntry;
    /**
     * Scratch value: the points of a bonus in updateGame, and the strip frame counter advanced per
     * teleport in drawLayer.
     */
    static int bonusValue;
    int entryType;
    int entryArg;
    int centerX;
    int centerY;
    int playerScreenX = 0;
    int playerScreenY = 0;
    int blockCount = 0;
    static Vector frameList;
    static Vector parsedList;
    static Vector spriteParams;
    /**
     * Points of the current game. New game and level select reset it to 0; levels played in
     * sequence carry it over.
     */
    int score = 0;
    int lives = 0;
    static int slotsLeft;
    static int slotCount;
    /**
     * Tick countdown for the timed game states 5, 15, 31 and 50.
     */
    static int timer;
    /**
     * run() advances states and repaints only while this is set. buildMenu clears it while
     * rebuilding the menu and sets it again at the end.
     */
    boolean active;
    /**
     * Last pressed key, after keyPressed folds game actions into number keys; -15 means no key is
     * pending. Menus and name entry reset it after each tick, so one press is one action, while
     * gameplay keeps acting on it until the key is released.
     */
    static int keyCode = -15;
    /**
     * One bit per action, set by keyPressed and cleared by any release: 1 left, 2 right, 4 up, 8
     * down, 16 fire, 32 key 1, 64 key 3, 128 the pause key.
     */
    static int keyBits = 0;
    /**
     * Ticks of blinking after a respawn. While it is above 0, enemy contact does not kill, and
     * paint draws the player only on even values.
     */
    int flashCounter = 0;
    static Random random = null;
    /**
     * Start of the level clock. timeLeft is timeLimit minus the whole seconds since this moment,
     * and Resume moves it forward by the length of the pause.
     */
    static long levelStartTime;
    static long pauseStart;
    long timeLimit;
    long timeLeft;
    /**
     * When the bracing bonus started; run() ends bracing 8000 ms after this.
     */
    long bracingStart;
    long lastPanelTime = 0L;
    /**
     * Screen and game phase, read by both run() and paint. Values handled here: 0 play, 1 and 2
     * level won, 3 and 5 dying, 14 and 15 final ending, 20 next level, 30 and 31 another way of
     * losing a life, 33 to 35 teleporting, 40 respawn check, 50 and 51 game over, 60 server place,
     * 70 menu, 80 name entry, 98 loading, 99 and 100 splash, 101 demo ended.
     */
    static int state;
    /**
     * Ticks during which the HUD shows lives after a death or respawn. On screens narrower than
     * 128 px the lives replace the score while it runs.
     */
    static int hudFlashTimer = 0;
    /**
     * Characters staged for drawTextRun. It holds 32, so drawText cuts longer strings.
     */
    static char textBuffer[] = null;
    /**
     * paint draws the level view only while this is set. Loading and releasing clear it first, so
     * paint does not reach half-built data.
     */
    static boolean ready = false;
    boolean inGame = false;
    Player fireballActor = null;
    boolean bracing = false;
    static Graphics graphics = null;
    static String levelName = null;
    /**
     * Rows of the current menu as strings. When the menu has toggles, menuToggles holds one
     * Boolean per row.
     */
    static Vector menuItems = null;
    static Vector menuToggles = null;
    static int menuCursor = 0;
    static String title = "";
    /**
     * In list menus this is the first visible row. Name entry reuses it as the position, 0 to 2,
     * being edited.
     */
    static int menuScroll;
    static int visibleRows;
    static int rowHeight;
    static int menuTop;
    /**
     * True for cursor menus, where up and down move a pointer. False for read-only pages such as
     * help and hiscores, where up and down scroll a page at a time.
     */
    static boolean menuWrap = true;
    /**
     * When true, every row but the last shows ON or OFF from menuToggles, selecting such a row
     * flips it, and selecting the last row saves the options.
     */
    static boolean menuHasToggles = true;
    /**
     * When true, selecting any row leaves the page through handleBack instead of choosing the row.
     */
    static boolean menuBack = false;
    /**
     * The three letters of the name being entered, written into the hiscore record by submitScore.
     */
    static char[] nameChars = null;
    /**
     * Name entry grid of 4 rows by 7 columns, read at row * 7 + column. '.' (row 3, column 5)
     * enters a space, and '_' (row 3, column 6) steps back one position.
     */
    static String charset = "abcdefghijklmnopqrstuvwxyz._";
    static int nameCol;
    static int nameRow;
    /**
     * Highest index n from n0 to n99 that has a name in /m.c. deeCheat offers levels up to this in
     * the select list.
     */
    static int levelCount = 0;
    /**
     * Level names read from n0 to n39, indexed by level index, for the loading screen and the
     * select list.
     */
    static String[] levelNames = null;
    static DataInputStream mapStream = null;
    static DataInputStream stringStream = null;
    char selectedChar;
    int freeMemory = 0;
    static int countdown = 0;
    static int hints = 0;
    static int loadStage = 0;
    String imei;
    /**
     * The level's static scenery, baked once per level load. paint copies the visible part every
     * frame and draws the moving objects over it.
     */
    static Image levelBuffer = null;
    static Graphics levelGraphics = null;
    static String tokenBuffer = null;
    /**
     * True between a key press and the next release. Gameplay stops the player once it turns
     * false.
     */
    static boolean keyHeld = false;
    static int gameAction;
    long paintStart = 0L;
    long paintTime = 0L;
    long lastTick = 0L;
    long lastUpdate = 0L;
    int digitValue;
    int digitIndex;
    Thread runThread = null;
    long lastFrameTime = 0L;
    long now = 0L;
    int bracingCounter;
    int bracingLeft;
    /**
     * Open stream on the image pack while loadImages runs; readByte and the int readers take their
     * bytes from it.
     */
    DataInputStream resourceStream = null;
    static int imageCount = 0;
    /**
     * Set from the pack header. readByte subtracts cipherKey from each byte when cipherMode is 1,
     * adds it otherwise, and keeps the low 8 bits.
     */
    static byte cipherMode = 0;
    static byte cipherKey = 0;
    static byte[] headerBuffer = null;
    static int[] dataOffsets;
    static int[] dataSizes;
    /**
     * For each directory entry of the pack, the images slot it loads into, or -1 when no name
     * asked for it.
     */
    static int[] imageSlots;
    static String imageName = null;
    static byte[] imageBuffer = null;
    /**
     * Grows by the bytes loadImages passes: 30 for the header, 22 for each directory entry and
     * each entry's data size.
     */
    static int loadProgress = 0;
    static int imageIndex;
    static int byteIndex;
    static int nonZeroCount;
    static int readValue;
    static boolean countingNonZero;
    static int charIndex;
    static int textLength;
    static int textX;
    static int glyphIndex;
    static char textChar;
    static int maxPoints = 280000;
    static int serverPlace = -1;
    /**
     * Record kinds of the settings records. Kind 0 is shared with score records, which are told
     * apart by names that do not start with '#'.
     */
    static int soundKey = 0;
    static int levelKey = 1;
    static int vibraKey = 2;
    static int keyC = 3;
    static int keyD = 4;
    static int modeKey = 1;
    static RecordStore recordStore = null;
    static String levelNameBuffer;
    static String playerName = "Player";
    /**
     * Which menu is up and what select and back do: 0 main, 1 level select and the options, help
     * and about pages, 2 hiscores, 10 pause.
     */
    static int menuPage = 0;
    /**
     * Highest level index the select list offers, loaded from the store, or levelCount when
     * deeCheat is set.
     */
    static int maxLevel = 0;
    /**
     * 0 means sound on: signalDeath plays its tone only then, and the options menu shows Sound ON
     * for it.
     */
    static int soundOption = 1;
    /**
     * 1 means vibration on.
     */
    static int vibraOption = 0;
    static int keyM = 0;
    static int keyU = 0;
    static int keyW = -1;
    /**
     * Record id that submitScore overwrites with the new score; 32000 makes writeRecord add a new
     * record.
     */
    static int recordSlot = 0;
    /**
     * Set when a hiscore name is "qqq", either on entry or when loading hiscores. It lists all
     * levels for selection, resets lives to 3 on every level load and draws paint time and sprite
     * count on screen.
     */
    static boolean deeCheat;
    /**
     * Set when a pause menu row is chosen. The next buildMenu then shows the pause menu again, so
     * options and help opened from it return there.
     */
    static boolean paused = false;
    /**
     * With demoMode set, finishing level index demoLevels - 1 leads to the demo-ended screen
     * instead of the next level.
     */
    static boolean demoMode = false;
    static int demoLevels = 35;
    String recordFilter = null;
    /**
     * Fields of the record last read by nextRecord: kind, value and name.
     */
    int recordKind;
    int recordScore;
    String recordName = null;
    RecordEnumeration recordEnumerator = null;
    /**
     * Score values gathered by loadHiscores, sorted ascending by quickSort and read from the end
     * for a descending list.
     */
    int sortedScores[] = null;

    /**
     * Takes over the display, opens or creates the record store, reads the saved options, builds
     * the glyph atlas and asset tables, then starts the thread and sets up the first splash
     * screen.
     */
    MinerCanvas(Miner game)
    {
        super(false);
        midlet = game;
        imei = System.getProperty("com.sonyericsson.imei");
        Display.getDisplay(game).setCurrent(this);
        try
        {
            // Opening without create throws when the store does not exist, and that is how the
            // first run is detected.
            recordStore = RecordStore.openRecordStore("Miner", false);
        }
        catch(Exception exception)
        {
            // First run: create the store and seed the default hiscores
            try
            {
                recordStore = RecordStore.openRecordStore("Miner", true);
                playerName = "AAA";
                // Id 32000 makes writeRecord add a record, so these calls seed nine score records
                // from 1100 to 2000 under the names set just before each call.
                writeRecord(32000, 0, 1100);
                playerName = "BBB";
                writeRecord(32000, 0, 1200);
                playerName = "CCC";
                writeRecord(32000, 0, 1300);
                playerName = "DDD";
                writeRecord(32000, 0, 1400);
                playerName = "EEE";
                writeRecord(32000, 0, 1500);
                playerName = "FFF";
                writeRecord(32000, 0, 1600);
                playerName = "GGG";
                writeRecord(32000, 0, 1700);
                playerName = "HHH";
                writeRecord(32000, 0, 1800);
                playerName = "III";
                writeRecord(32000, 0, 2000);
            }
            catch(Exception exception1) { }
        }
        // findRecordScore returns 0 when no record exists, so a fresh store starts with sound on
        // (0) and vibration off (0).
        soundOption = findRecordScore(soundKey);
        vibraOption = findRecordScore(vibraKey);
        maxPoints = 298025;
        deeCheat = false;
        try
        {
            // Glyphs are packed left to right in 8-px rows, and a new row starts once x passes 79
            // after a glyph is placed. With the widths above, glyph 9 lands at x 67 and glyph 10
            // at x 75; x then reaches 83, so glyph 11 starts the next row at (0, 8).
            glyphX = new int[glyphWidth.length];
            glyphY = new int[glyphWidth.length];
            drawX = 0;
            drawY = 0;
            for(int glyph = 0; glyph < glyphWidth.length; glyph++)
            {
                glyphX[glyph] = drawX;
                glyphY[glyph] = drawY;
                drawX += glyphWidth[glyph];
                if(drawX > 79)
                {
                    drawX = 0;
                    drawY += 8;
                }
            }
            textBuffer = new char[32];
            blockFrames = new AnimatedSprite[120];
            ladderFrames = new AnimatedSprite[12];
            moverFrames = new AnimatedSprite[6];
            wallFrames = new AnimatedSprite[6];
            ropeFrames = new AnimatedSprite[6];
            slideFrames = new AnimatedSprite[7];
            crusherFrames = new AnimatedSprite[6];
            teleportFrames = new AnimatedSprite[4];
            liftFrames = new AnimatedSprite[4];
            loopIndex = 0;
            while(loopIndex < blockFrames.length)
            {
                blockFrames[loopIndex] = null;
                loopIndex++;
            }
            loopIndex = 0;
            while(loopIndex < ladderFrames.length)
            {
                ladderFrames[loopIndex] = null;
                loopIndex++;
            }
            loopIndex = 0;
            while(loopIndex < moverFrames.length)
            {
                moverFrames[loopIndex] = null;
                loopIndex++;
            }
            loopIndex = 0;
            while(loopIndex < wallFrames.length)
            {
                wallFrames[loopIndex] = null;
                loopIndex++;
            }
            loopIndex = 0;
            while(loopIndex < ropeFrames.length)
            {
                ropeFrames[loopIndex] = null;
                loopIndex++;
            }
            loopIndex = 0;
            while(loopIndex < slideFrames.length)
            {
                slideFrames[loopIndex] = null;
                loopIndex++;
            }
            loopIndex = 0;
            while(loopIndex < crusherFrames.length)
            {
                crusherFrames[loopIndex] = null;
                loopIndex++;
            }
            loopIndex = 0;
            while(loopIndex < teleportFrames.length)
            {
                teleportFrames[loopIndex] = null;
                loopIndex++;
            }
            loopIndex = 0;
            while(loopIndex < liftFrames.length)
            {
                liftFrames[loopIndex] = null;
                loopIndex++;
            }
            // 65 slots. The fixed images take the last six: logo 64, title 63, overlay 62,
            // background 61, font 60 and pointer 59.
            images = new Image[65];
            imageNames = new String[images.length];
            loopIndex = 0;
            while(loopIndex < images.length)
            {
                images[loopIndex] = null;
                imageNames[loopIndex] = null;
                loopIndex++;
            }
            logoImageIndex = images.length - 1;
            titleImageIndex = images.length - 2;
            overlayImageIndex = images.length - 3;
            backgroundImageIndex = images.length - 4;
            fontImageIndex = images.length - 5;
            pointerImageIndex = images.length - 6;
            dataOffsets = new int[images.length];
            dataSizes = new int[images.length];
            imageSlots = new int[images.length];
            // Ten bytes is the size of the pack's header field and of each directory name, and
            // both are read into this buffer.
            headerBuffer = new byte[10];
            nameChars = new char[3];
            loopIndex = 0;
            // levelCount ends as the highest n key found; gaps in the numbering do not stop the
            // scan.
            while(loopIndex < 100)
            {
                if(lookupString((new StringBuffer()).append("n").append(loopIndex).toString()) != null)
                    levelCount = loopIndex;
                loopIndex++;
            }
            levelNames = new String[40];
            loopIndex = 0;
            while(loopIndex < levelNames.length)
            {
                levelNames[loopIndex] = lookupString((new StringBuffer()).append("n").append(loopIndex).toString());
                loopIndex++;
            }
            // The table was only needed for the names. Dropping it frees memory, and the next
            // lookupString reads /m.c again.
            stringTable = null;
            System.gc();
            popups = new Vector();
            // The first loadState call below prepares the title splash for state 100.
            state = 100;
        }
        catch(Exception exception2) { }
        // The thread starts before loadState, but run() does no work until active is set at the
        // end.
        loadStage = 0;
        startThread();
        levelIndex = 0;
        // Level size starts as the screen size, so camera and fill math work before any map is
        // read.
        levelWidth = screenWidth = getWidth();
        levelHeight = screenHeight = getHeight();
        loadState();
        active = true;
    }

    /**
     * Signals a death with a short tone (note 83, 100 ms, volume 100) when sound is on and a 500
     * ms vibration when vibration is on. Failures of either are ignored.
     */
    static void signalDeath(int i)
    {
        try
        {
            if(soundOption == 0)
                Manager.playTone(83, 100, 100);
            if(vibraOption == 1)
                Display.getDisplay(midlet).vibrate(500);
        }
        catch(Exception exception) { }
    }

    /**
     * Clearing the sign bit keeps the remainder between 0 and limit - 1. For example, nextInt -7
     * becomes 2147483641, which with limit 10 gives 1. limit must be positive, and random must
     * have been created by a level load.
     */
    static int randomBelow(int limit)
    {
        return (random.nextInt() & 0x7fffffff) % limit;
    }

    /**
     * Drops every per-level reference so the collector can reclaim it. ready is cleared first, so
     * paint stops drawing the level before the data goes null.
     */
    void releaseLevelData()
    {
        ready = false;
        graphics = null;
        levelGraphics = null;
        levelBuffer = null;
        if(stringTable != null)
            stringTable.clear();
        stringTable = null;
        menuItems = null;
        menuToggles = null;
        loopIndex = 0;
        while(loopIndex < blockFrames.length)
        {
            blockFrames[loopIndex] = null;
            loopIndex++;
        }
        // The frame arrays keep their length and only lose their entries, so the next level can
        // fill them by index.
        loopIndex = 0;
        while(loopIndex < ladderFrames.length)
        {
            ladderFrames[loopIndex] = null;
            loopIndex++;
        }
        loopIndex = 0;
        while(loopIndex < moverFrames.length)
        {
            moverFrames[loopIndex] = null;
            loopIndex++;
        }
        loopIndex = 0;
        while(loopIndex < wallFrames.length)
        {
            wallFrames[loopIndex] = null;
            loopIndex++;
        }
        loopIndex = 0;
        while(loopIndex < ropeFrames.length)
        {
            ropeFrames[loopIndex] = null;
            loopIndex++;
        }
        loopIndex = 0;
        while(loopIndex < slideFrames.length)
        {
            slideFrames[loopIndex] = null;
            loopIndex++;
        }
        loopIndex = 0;
        while(loopIndex < crusherFrames.length)
        {
            crusherFrames[loopIndex] = null;
            loopIndex++;
        }
        loopIndex = 0;
        while(loopIndex < teleportFrames.length)
        {
            teleportFrames[loopIndex] = null;
            loopIndex++;
        }
        loopIndex = 0;
        while(loopIndex < liftFrames.length)
        {
            liftFrames[loopIndex] = null;
            loopIndex++;
        }
        currentFrame = null;
        panelStart = null;
        panelRepeat = null;
        panelEnd = null;
        logoFrame = null;
        overlayFrame = null;
        hudHead = null;
        // The font and pointer slots survive, so menus and text keep working without reloading
        // them.
        loopIndex = 0;
        while(loopIndex < images.length)
        {
            if(loopIndex != pointerImageIndex && loopIndex != fontImageIndex)
            {
                images[loopIndex] = null;
                imageNames[loopIndex] = null;
            }
            loopIndex++;
        }
        fireballActor = null;
        objects = null;
        actors = null;
        currentActor = null;
        player = null;
        fireActor = null;
        currentObject = null;
        firstTeleport = null;
        currentPopup = null;
        frameList = null;
        parsedList = null;
        spriteParams = null;
        animations = null;
        animationTable = null;
        tempText = null;
        wordBuffer = null;
        random = null;
        mapStream = null;
        stringStream = null;
        // State 0 is the gameplay state; callers set the state they need right after this call.
        state = 0;
        System.gc();
    }

    /**
     * Switches to the list menu (state 70) with an empty row list. Rows come from addMenuItem,
     * addToggleItem, wrapText or loadHiscores called afterwards.
     */
    void startMenu(String titleText, boolean wrap, boolean toggles)
    {
        state = 70;
        menuScroll = 0;
        menuCursor = 0;
        menuTop = 20;
        rowHeight = 16;
        // Rows that fit below the title, rounded half a row up: a 160-px screen gives (160 - 20 +
        // 8) / 16 = 9.
        visibleRows = (screenHeight - menuTop + (rowHeight >> 1)) / rowHeight;
        title = titleText;
        menuWrap = wrap;
        menuHasToggles = toggles;
        menuItems = new Vector();
        if(toggles)
            menuToggles = new Vector();
        // A textWidth of 0 makes the next paint measure the widest row before drawing.
        textWidth = 0;
        imageNames[pointerImageIndex] = "ptr.png";
        // loadImages is needed when either the font or the pointer is missing. It loads whatever
        // names are pending, so both come in one pass.
        if(ensureFontImage() || images[pointerImageIndex] == null)
            loadImages();
        ready = true;
    }

    /**
     * Switches to name entry (state 80) with "aaa", the grid cursor at the top-left and editing at
     * position 0.
     */
    void startNameEntry(String titleText)
    {
        title = titleText;
        nameChars[0] = 'a';
        nameChars[1] = 'a';
        nameChars[2] = 'a';
        nameCol = 0;
        nameRow = 0;
        menuScroll = 0;
        state = 80;
        if(ensureFontImage())
            loadImages();
        ready = true;
    }

    /**
     * The font atlas lives in the font slot. Returns true when it was missing and has been
     * marked for loading.
     */
    boolean ensureFontImage()
    {
        if(images[fontImageIndex] == null)
        {
            imageNames[fontImageIndex] = "abc.png";
            return true;
        }
        return false;
    }

    /**
     * Reads the Boolean of a toggle row; the index must lie within menuToggles.
     */
    boolean menuToggleAt(int index)
    {
        return ((Boolean)menuToggles.elementAt(index)).booleanValue();
    }

    /**
     * Builds a sprite from a comma list in /m.c: image slot, two values, width and height, then
     * two optional values that default to the width and height. It only queues the image name, so
     * loadImages must run before the sprite is drawn. It returns null when the key or the image
     * name is missing, or when the list is too short, which throws and is caught.
     */
    static AnimatedSprite loadFrame(String key)
    {
        try
        {
            tempText = lookupString(key);
            if(tempText == null)
                return null;
            spriteParams = parseIntList(tempText);
            currentImageIndex = ((Integer)spriteParams.elementAt(0)).intValue();
            // The image's file name is the value of "i" plus the slot number, with ".png"
            // appended.
            tempText = lookupString((new StringBuffer()).append("i").append(currentImageIndex).toString());
            if(tempText == null)
                return null;
            if(imageNames[currentImageIndex] == null)
                imageNames[currentImageIndex] = (new StringBuffer()).append(tempText).append(".png").toString();
            textWidth = bonusWidth = ((Integer)spriteParams.elementAt(3)).intValue();
            scratchHeight = bonusHeight = ((Integer)spriteParams.elementAt(4)).intValue();
            if(spriteParams.size() > 5)
                bonusWidth = ((Integer)spriteParams.elementAt(5)).intValue();
            if(spriteParams.size() > 6)
                bonusHeight = ((Integer)spriteParams.elementAt(6)).intValue();
            currentFrame = new AnimatedSprite(currentImageIndex, ((Integer)spriteParams.elementAt(1)).intValue(), ((Integer)spriteParams.elementAt(2)).intValue(), textWidth, scratchHeight, bonusWidth, bonusHeight);
            return currentFrame;
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    /**
     * Prepares the resources for the current state and then marks the canvas ready. For splash and
     * info states it loads only a few images. For any other state it builds the level at
     * levelIndex: map objects and actors, HUD frames, images, and the baked scenery. Any exception
     * ends it silently, leaving ready false.
     */
    void loadState()
    {
        ready = false;
        bracing = false;
        try
        {
            // Title splash: the logo sprite is built around the /xi.png image, and an overlay
            // sprite is built only if its slot already holds an image.
            if(state == 100)
            {
                screenTimer = 2000;
                images[titleImageIndex] = Image.createImage("/xi.png");
                if(images[overlayImageIndex] != null)
                {
                    textWidth = images[overlayImageIndex].getWidth();
                    scratchHeight = images[overlayImageIndex].getHeight();
                    overlayFrame = new AnimatedSprite(overlayImageIndex, 0, 0, textWidth, scratchHeight, textWidth, scratchHeight);
                }
                if(images[titleImageIndex] != null)
                {
                    textWidth = images[titleImageIndex].getWidth();
                    scratchHeight = images[titleImageIndex].getHeight();
                    logoFrame = new AnimatedSprite(titleImageIndex, 0, 0, textWidth, scratchHeight, textWidth, scratchHeight);
                }
            } else
            if(state == 99)
            {
                // Second splash with /logo.png, plus the font for the text that small screens show
                // under the logo.
                screenTimer = 2000;
                images[logoImageIndex] = Image.createImage("/logo.png");
                if(images[logoImageIndex] != null)
                {
                    textWidth = images[logoImageIndex].getWidth();
                    scratchHeight = images[logoImageIndex].getHeight();
                    logoFrame = new AnimatedSprite(logoImageIndex, 0, 0, textWidth, scratchHeight, textWidth, scratchHeight);
                }
                if(ensureFontImage())
                    loadImages();
            } else
            if(state == 98)
            {
                // Loading screen: 5 ticks of about 50 ms before state 98 switches to play and
                // calls loadState again.
                screenTimer = 5;
                if(ensureFontImage())
                    loadImages();
            } else
            if(state == 101)
                screenTimer = 50;
            else
            {
                // Level load. releaseLevelData empties the previous level first, and it also sets
                // state to 0.
                inGame = true;
                releaseLevelData();
                random = new Random(System.currentTimeMillis());
                hints = 100;
                // This is the name of the following level. When it is null, finishing this level
                // leads to the ending (state 14) instead of the next level.
                levelName = lookupString((new StringBuffer()).append("n").append(levelIndex + 1).toString());
                animations = new Hashtable();
                animationTable = new Hashtable();
                player = null;
                blockCount = 0;
                // The player, the death burst and the shield fireball animations come first, then
                // the numbered families for walkers, riders, flyers and climbers.
                loadAnimation("an_m");
                loadAnimation("an_fire");
                loadAnimation("an_fb");
                System.gc();
                loopIndex = 0;
                while(loopIndex < 10)
                {
                    loadAnimation((new StringBuffer()).append("an_al").append(loopIndex).toString());
                    loopIndex++;
                }
                loopIndex = 0;
                while(loopIndex < 21)
                {
                    loadAnimation((new StringBuffer()).append("an_bo").append(loopIndex).toString());
                    loopIndex++;
                }
                loopIndex = 0;
                while(loopIndex < 10)
                {
                    loadAnimation((new StringBuffer()).append("an_st").append(loopIndex).toString());
                    loopIndex++;
                }
                loopIndex = 0;
                while(loopIndex < 10)
                {
                    loadAnimation((new StringBuffer()).append("an_tr").append(loopIndex).toString());
                    loopIndex++;
                }
                System.gc();
                firstTeleport = null;
                try
                {
                    actorIndex = 0;
                    objectIndex = 0;
                    passIndex = 0;
                    // The first pass only counts entries, the second builds them
                    while(passIndex < 2)
                    {
                        // The stream cannot rewind, so each pass reopens the map and skips to the
                        // level again.
                        mapStream = new DataInputStream(midlet.getClass().getResourceAsStream("/l.map"));
                        entryIndex = 0;
                        // Every level record starts with a short giving its length, so the earlier
                        // levels are passed over with skip.
                        while(entryIndex < levelIndex)
                        {
                            entryLength = mapStream.readShort();
                            mapStream.skip(entryLength);
                            entryIndex++;
                        }
                        entryLength = mapStream.readShort() - 8;
                        levelWidth = mapStream.readShort();
                        levelHeight = mapStream.readShort();
                        // Larger sizes are cut to 220 px, which also bounds the buffer that
                        // buildLevelBuffer creates.
                        if(levelWidth > 220)
                            levelWidth = 220;
                        if(levelHeight > 220)
                            levelHeight = 220;
                        // Pass 0 only counted, so exact-size arrays are made here and the counters
                        // restart as fill indexes.
                        if(passIndex != 0)
                        {
                            objects = new Platform[objectIndex];
                            actors = new Player[actorIndex];
                            actorIndex = 0;
                            objectIndex = 0;
                        }
                        entryIndex = 0;
                        while(entryIndex < entryLength)
                        {
                            currentObject = null;
                            // An entry is a type byte and an argument byte followed by shorts.
                            // entryIndex adds the bytes each entry used: 10 for four shorts, 8 for
                            // three, 6 for two.
                            entryType = mapStream.read();
                            entryArg = mapStream.read();
                            switch(entryType)
                            {
                            case 0:
                                objX = mapStream.readShort();
                                objY = mapStream.readShort();
                                objW = mapStream.readShort();
                                objH = mapStream.readShort();
                                entryIndex += 10;
                                // A block whose two x values are equal is skipped in both passes,
                                // so the count from pass 0 still matches.
                                if(objX == objW)
                                    break;
                                if(passIndex == 0)
                                {
                                    objectIndex++;
                                    break;
                                }
                                blockCount++;
                                // The six frames of a block variant are loaded on its first use
                                // only; later blocks of the same variant reuse them.
                                if(blockFrames[entryArg * 6] == null)
                                {
                                    loopIndex = 0;
                                    innerIndex = entryArg * 6;
                                    while(loopIndex < 6)
                                    {
                                        blockFrames[innerIndex] = loadFrame((new StringBuffer()).append("b").append(innerIndex).toString());
                                        loopIndex++;
                                        innerIndex++;
                                    }
                                }
                                currentObject = new Platform(entryType, entryArg, objX, objY, objW, objH);
                                currentObject.init();
                                objects[objectIndex++] = currentObject;
                                break;

                            case 1:
                                // One-coordinate entries store the single x in both x1 and x2.
                                objX = objW = mapStream.readShort();
                                objY = mapStream.readShort();
                                objH = mapStream.readShort();
                                entryIndex += 8;
                                if(passIndex == 0)
                                {
                                    objectIndex++;
                                    break;
                                }
                                if(ladderFrames[entryArg << 1] == null)
                                {
                                    ladderFrames[entryArg << 1] = loadFrame((new StringBuffer()).append("s").append(entryArg).append(".0").toString());
                                    ladderFrames[entryArg + entryArg + 1] = loadFrame((new StringBuffer()).append("s").append(entryArg).append(".1").toString());
                                }
                                currentObject = new Platform(entryType, entryArg, objX, objY, objW, objH);
                                currentObject.init();
                                objects[objectIndex++] = currentObject;
                                break;

                            case 2:
                                objX = mapStream.readShort();
                                objY = mapStream.readShort();
                                objW = mapStream.readShort();
                                objH = mapStream.readShort();
                                entryIndex += 10;
                                if(passIndex == 0)
                                {
                                    objectIndex++;
                                    break;
                                }
                                if(moverFrames[entryArg] == null)
                                    moverFrames[entryArg] = loadFrame((new StringBuffer()).append("mv").append(entryArg).toString());
                                currentObject = new Platform(entryType, entryArg, objX, objY, objW, objH);
                                currentObject.init();
                                objects[objectIndex++] = currentObject;
                                break;

                            case 3:
                                objX = mapStream.readShort();
                                objY = mapStream.readShort();
                                objW = mapStream.readShort();
                                objH = mapStream.readShort();
                                entryIndex += 10;
                                if(passIndex == 0)
                                {
                                    objectIndex++;
                                    break;
                                }
                                if(ropeFrames[entryArg * 6] == null)
                                {
                                    loopIndex = 0;
                                    innerIndex = entryArg * 6;
                                    while(loopIndex < 6)
                                    {
                                        ropeFrames[innerIndex] = loadFrame((new StringBuffer()).append("su").append(entryArg).append(".").append(innerIndex).toString());
                                        loopIndex++;
                                        innerIndex++;
                                    }
                                }
                                currentObject = new Platform(entryType, entryArg, objX, objY, objW, objH);
                                currentObject.init();
                                objects[objectIndex++] = currentObject;
                                break;

                            case 4:
                                objX = mapStream.readShort();
                                objY = mapStream.readShort();
                                objW = mapStream.readShort();
                                objH = mapStream.readShort();
                                entryIndex += 10;
                                if(passIndex == 0)
                                {
                                    objectIndex++;
                                    break;
                                }
                                if(slideFrames[entryArg * 7] == null)
                                {
                                    loopIndex = 0;
                                    innerIndex = entryArg * 7;
                                    while(loopIndex < 7)
                                    {
                                        slideFrames[innerIndex] = loadFrame((new StringBuffer()).append("sl").append(entryArg).append(".").append(innerIndex).toString());
                                        loopIndex++;
                                        innerIndex++;
                                    }
                                }
                                currentObject = new Platform(entryType, entryArg, objX, objY, objW, objH);
                                currentObject.init();
                                objects[objectIndex++] = currentObject;
                                break;

                            case 5:
                                objX = objW = mapStream.readShort();
                                objY = mapStream.readShort();
                                objH = mapStream.readShort();
                                entryIndex += 8;
                                if(passIndex == 0)
                                {
                                    objectIndex++;
                                    break;
                                }
                                if(crusherFrames[entryArg << 1] == null)
                                {
                                    crusherFrames[entryArg << 1] = loadFrame((new StringBuffer()).append("pr").append(entryArg).append(".0").toString());
                                    crusherFrames[entryArg + entryArg + 1] = loadFrame((new StringBuffer()).append("pr").append(entryArg).append(".1").toString());
                                }
                                currentObject = new Platform(entryType, entryArg, objX, objY, objW, objH);
                                // Width and edge offset come from the first frame's width and
                                // height. The frame must have loaded, or the throw ends map
                                // loading here.
                                currentObject.width = crusherFrames[entryArg << 1].width;
                                currentObject.edgeOffset = crusherFrames[entryArg << 1].height;
                                currentObject.init();
                                objects[objectIndex++] = currentObject;
                                break;

                            case 6:
                                objX = objW = mapStream.readShort();
                                objY = mapStream.readShort();
                                objH = mapStream.readShort();
                                entryIndex += 8;
                                if(passIndex == 0)
                                {
                                    objectIndex++;
                                    break;
                                }
                                if(liftFrames[entryArg << 1] == null)
                                {
                                    liftFrames[entryArg << 1] = loadFrame((new StringBuffer()).append("li").append(entryArg).append(".0").toString());
                                    liftFrames[entryArg + entryArg + 1] = loadFrame((new StringBuffer()).append("li").append(entryArg).append(".1").toString());
                                }
                                currentObject = new Platform(entryType, entryArg, objX, objY, objW, objH);
                                // As with crushers, the lift's even frame must have loaded;
                                // otherwise the throw ends map reading here.
                                currentObject.width = liftFrames[entryArg << 1].width;
                                currentObject.edgeOffset = liftFrames[entryArg << 1].height;
                                currentObject.init();
                                objects[objectIndex++] = currentObject;
                                break;

                            case 7:
                                objX = objW = mapStream.readShort();
                                objY = mapStream.readShort();
                                objH = mapStream.readShort();
                                entryIndex += 8;
                                if(passIndex == 0)
                                {
                                    objectIndex++;
                                    break;
                                }
                                if(wallFrames[entryArg << 1] == null)
                                {
                                    wallFrames[entryArg << 1] = loadFrame((new StringBuffer()).append("w").append(entryArg).append(".0").toString());
                                    wallFrames[entryArg + entryArg + 1] = loadFrame((new StringBuffer()).append("w").append(entryArg).append(".1").toString());
                                }
                                currentObject = new Platform(entryType, entryArg, objX, objY, objW, objH);
                                currentObject.init();
                                objects[objectIndex++] = currentObject;
                                break;

                            case 11:
                                objX = mapStream.readShort();
                                objY = mapStream.readShort();
                                entryIndex += 6;
                                if(passIndex == 0)
                                {
                                    actorIndex++;
                                    break;
                                }
                                // Climbers take their pause from the "trd" key of their variant. A
                                // missing key makes parseInt throw, which ends map reading for the
                                // rest of the level.
                                currentActor = new Player(Player.KIND_CLIMBER, entryArg, objX, objY, null, (new StringBuffer()).append("tr").append(entryArg).toString(), 1, (new StringBuffer()).append("an_tr").append(entryArg).toString());
                                currentActor.idleDelay = Integer.parseInt(lookupString((new StringBuffer()).append("trd").append(entryArg).toString()));
                                actors[actorIndex++] = currentActor;
                                break;

                            case 12:
                                objX = mapStream.readShort();
                                objY = mapStream.readShort();
                                entryIndex += 6;
                                if(passIndex == 0)
                                {
                                    objectIndex++;
                                    break;
                                }
                                if(teleportFrames[entryArg + entryArg] == null)
                                {
                                    teleportFrames[entryArg + entryArg] = loadFrame((new StringBuffer()).append("te").append(entryArg).append(".0").toString());
                                    teleportFrames[entryArg + entryArg + 1] = loadFrame((new StringBuffer()).append("te").append(entryArg).append(".1").toString());
                                }
                                // Teleports are points, so both corners take the same coordinates.
                                currentObject = new Platform(entryType, entryArg, objX, objY, objX, objY);
                                currentObject.init();
                                objects[objectIndex++] = currentObject;
                                if(firstTeleport == null)
                                    firstTeleport = currentObject;
                                break;

                            case 13:
                                objX = mapStream.readShort();
                                objY = mapStream.readShort();
                                entryIndex += 6;
                                if(passIndex == 0)
                                {
                                    actorIndex++;
                                    break;
                                }
                                actors[actorIndex++] = new Player(Player.KIND_WALKER, entryArg, objX, objY, null, (new StringBuffer()).append("a").append(entryArg).toString(), 1, (new StringBuffer()).append("an_al").append(entryArg).toString());
                                break;

                            case 14:
                                objX = mapStream.readShort();
                                objY = mapStream.readShort();
                                entryIndex += 6;
                                if(passIndex == 0)
                                {
                                    actorIndex++;
                                    break;
                                }
                                actors[actorIndex++] = new Player(Player.KIND_RIDER, entryArg, objX, objY, null, (new StringBuffer()).append("bo").append(entryArg).toString(), 1, (new StringBuffer()).append("an_bo").append(entryArg).toString());
                                // A rider of variant 2 also creates one shared fireball sprite,
                                // which paint draws over walkers while bracing.
                                if(entryArg == 2 && fireballActor == null)
                                    fireballActor = new Player(Player.KIND_RIDER, 0, 0, 0, null, "fb", 1, "an_fb");
                                break;

                            case 15:
                                objX = mapStream.readShort();
                                objY = mapStream.readShort();
                                entryIndex += 6;
                                if(passIndex == 0)
                                {
                                    actorIndex++;
                                    break;
                                }
                                actors[actorIndex++] = new Player(Player.KIND_FLYER, entryArg, objX, objY, null, (new StringBuffer()).append("st").append(entryArg).toString(), 1, (new StringBuffer()).append("an_st").append(entryArg).toString());
                                break;

                            case 16:
                                objX = mapStream.readShort();
                                objY = mapStream.readShort();
                                entryIndex += 6;
                                // The player is not counted in pass 0 and is created only in pass
                                // 1; if the map holds several, the last one wins.
                                if(passIndex != 0)
                                    player = new Player(Player.KIND_JUMPER, 0, objX, objY, null, "man", 8, "an_m");
                                break;

                            default:
                                break;
                            }
                        }
                        mapStream.close();
                        mapStream = null;
                        System.gc();
                        passIndex++;
                    }
                }
                catch(Exception exception1) { try { mapStream.close(); } catch(Exception exception2) { } }
                // The burst sprite stays hidden until a death or a shielded kill places it.
                fireActor = new Player(Player.KIND_FLYER, 0, 0, 0, null, "fire", 1, "an_fire");
                fireActor.visible = false;
                // The animation tables are only needed while the actors above are built, so they
                // are freed here.
                animations.clear();
                animations = null;
                animationTable.clear();
                animationTable = null;
                System.gc();
                hudShift = 0;
                hudOffsetX = 0;
                // Link the teleports into a chain
                loopIndex = objects.length - 1;
                // Walking backwards, each teleport points at the one after it, and the last points
                // back at the first. With T1, T2 and T3 in map order, T3 links to T1, T2 to T3 and
                // T1 to T2, forming a ring that state 33 follows.
                while(loopIndex >= 0)
                {
                    currentObject = objects[loopIndex];
                    if(currentObject.type == 12)
                    {
                        currentObject.nextPlatform = firstTeleport;
                        firstTeleport = currentObject;
                    }
                    loopIndex--;
                }
                // panel0 must load: its frameHeight gives hudHeight, and a null here throws and
                // ends loadState before ready is set.
                hudHead = loadFrame("head");
                panelStart = loadFrame("panel0");
                panelRepeat = loadFrame("panel1");
                panelEnd = loadFrame("panel2");
                hudWidth = screenWidth;
                hudHeight = panelStart.frameHeight;
                if(stringTable != null)
                    stringTable.clear();
                stringTable = null;
                System.gc();
                // For a level narrower than the screen the negative slack is halved to center it.
                // A 100-px level on a 128-px screen gives -14, so clamping puts cameraX at -14 and
                // paint draws the level from x 14. Shorter levels get 0 instead.
                maxCameraX = levelWidth - screenWidth;
                maxCameraY = levelHeight - screenHeight;
                if(maxCameraX < 0)
                    maxCameraX /= 2;
                if(maxCameraY < 0)
                    maxCameraY = 0;
                // Screen center, the point past which the camera starts following the player.
                centerX = screenWidth / 2;
                centerY = screenHeight / 2;
                clampCamera();
                timeLimit = 300L;
                pauseStart = -1L;
                if(deeCheat)
                    lives = 3;
                slotCount = 0;
                flashCounter = 0;
                // Its result is ignored because loadImages runs anyway, fetching every frame image
                // that loadFrame queued plus the background.
                ensureFontImage();
                imageNames[backgroundImageIndex] = "bg.png";
                loadImages();
                System.gc();
                // This must follow loadImages, since it tiles the background image and then frees
                // it.
                buildLevelBuffer();
            }
            // -1 makes drawBlocks bake every slot and count the unhit ones into slotCount, which
            // the line below resets first.
            selectedEntry = -1;
            slotCount = 0;
            // Static objects are baked once into levelBuffer, back to front: walls, slide backs,
            // ropes, teleports, ladders, blocks, slide fronts, ladder tops.
            if(state == 0)
            {
                // Restarts the teleport strip counter that drawLayer(12) advances.
                bonusValue = 0;
                // Offset added when baking into a buffer taller than the level; paint removes it
                // again by drawing the buffer at -scratchHeight.
                scratchHeight = screenHeight - levelHeight;
                if(scratchHeight < 0)
                    scratchHeight = 0;
                drawLayer(7);
                drawLayer(4);
                drawLayer(3);
                drawLayer(12);
                drawLayer(1);
                drawLayer(0);
                drawLayer(51);
                drawLayer(50);
                loopIndex = 0;
                // After baking, the images of the unhit block frames (3 to 5 of each group of
                // six), walls and ropes are released. A later redraw of a block slot can only use
                // frames 0 to 2.
                while(loopIndex < blockFrames.length)
                {
                    if(blockFrames[loopIndex + 3] != null)
                        images[blockFrames[loopIndex + 3].imageId] = null;
                    if(blockFrames[loopIndex + 4] != null)
                        images[blockFrames[loopIndex + 4].imageId] = null;
                    if(blockFrames[loopIndex + 5] != null)
                        images[blockFrames[loopIndex + 5].imageId] = null;
                    blockFrames[loopIndex + 3] = null;
                    blockFrames[loopIndex + 4] = null;
                    blockFrames[loopIndex + 5] = null;
                    loopIndex += 6;
                }
                loopIndex = 0;
                while(loopIndex < wallFrames.length)
                {
                    if(wallFrames[loopIndex] != null)
                        images[wallFrames[loopIndex].imageId] = null;
                    wallFrames[loopIndex] = null;
                    loopIndex++;
                }
                loopIndex = 0;
                while(loopIndex < ropeFrames.length)
                {
                    if(ropeFrames[loopIndex] != null)
                        images[ropeFrames[loopIndex].imageId] = null;
                    ropeFrames[loopIndex] = null;
                    loopIndex++;
                }
                // slotsLeft starts as the number of unhit block slots counted while baking, and
                // the level is complete when it reaches 0. slotCount keeps the total for the
                // HUD progress line.
                slotsLeft = slotCount;
                // Score numbers left from the previous level are removed.
                popups.removeAllElements();
            }
            System.gc();
            // A key pressed during loading is not acted on.
            keyCode = -15;
            hudFlashTimer = 20;
            lastUpdate = 0L;
            lastTick = 0L;
            panelStep = 0;
            panelOffset = 0;
            freeMemory = (int)Runtime.getRuntime().freeMemory();
            active = true;
            ready = true;
            // The clock starts after loading, so load time does not count against the limit.
            levelStartTime = System.currentTimeMillis();
        }
        catch(Exception exception2) { }
    }

    /**
     * Centers the view on the player's position and clamps it, as used after loading and on
     * respawn. player must exist. A 128 x 160 screen with the player at (300, 40) in a 220 x 220
     * level gives 236, clamped to maxCameraX 92, and -40, clamped to 0.
     */
    static void clampCamera()
    {
        cameraX = player.prevX - (screenWidth >> 1);
        cameraY = player.prevY - (screenHeight >> 1);
        if(cameraX < 0)
            cameraX = 0;
        if(cameraY < 0)
            cameraY = 0;
        if(cameraX >= maxCameraX)
            cameraX = maxCameraX;
        if(cameraY >= maxCameraY)
            cameraY = maxCameraY;
    }

    /**
     * Creates the scenery buffer, at least as tall as the screen, and fills it with the background
     * tiled in 32-px steps, or with black when the image is missing. A 200 x 160 buffer takes 7
     * columns and 5 rows of tiles.
     */
    static void buildLevelBuffer()
    {
        scratchHeight = levelHeight > screenHeight ? levelHeight : screenHeight;
        levelBuffer = Image.createImage(levelWidth, scratchHeight);
        levelGraphics = graphics = levelBuffer.getGraphics();
        if(images[backgroundImageIndex] != null)
        {
            loopIndex = 0;
            while(loopIndex < levelWidth)
            {
                innerIndex = 0;
                while(innerIndex < scratchHeight)
                {
                    drawImage(backgroundImageIndex, loopIndex, innerIndex);
                    innerIndex += 32;
                }
                loopIndex += 32;
            }
        } else
        {
            setColor(0);
            fillRect(0, 0, levelWidth, scratchHeight);
        }
        // The background is only needed for this bake, so its slot is freed.
        images[backgroundImageIndex] = null;
        System.gc();
    }

    /**
     * One slot per 10 px from x1 up to x2, with y moving by slope per slot. x1 = 0 and x2 = 35
     * give slots at 0, 10, 20 and 30. With selectedEntry -1 every slot is drawn and unhit ones are
     * counted into slotCount. Otherwise only that slot is redrawn, then nearby ladder tops and the
     * slide fronts over it.
     */
    static void drawBlocks()
    {
        graphics = levelGraphics;
        scratchHeight = screenHeight - levelHeight;
        if(scratchHeight < 0)
            scratchHeight = 0;
        // innerIndex, drawX and drawY advance together, one slot per pass; entryIndex indexes
        // hitSlots.
        innerIndex = currentObject.x1;
        drawX = currentObject.x1;
        // Blocks start at y1 shifted by the platform's slopeOffset and the buffer offset.
        drawY = currentObject.y1 + currentObject.slopeOffset + scratchHeight;
        entryIndex = 0;
        while(innerIndex < currentObject.x2)
        {
            if(currentObject.hitSlots[entryIndex])
            {
                currentFrame = blockFrames[currentObject.direction];
            } else
            {
                if(selectedEntry == -1)
                    slotCount++;
                currentFrame = blockFrames[currentObject.direction + 3];
            }
            if(currentFrame != null)
            {
                // The clip spans the block's own width plus 4 px, so a slot's frame does not spill
                // past the block's ends.
                if(selectedEntry == entryIndex || selectedEntry == -1)
                    currentFrame.drawClipped(drawX, drawY, currentObject.x1, 0, currentObject.x2 - currentObject.x1 + 4, levelHeight + scratchHeight);
                if(selectedEntry == entryIndex)
                {
                    // Redraw ladder tops covered by the redrawn block
                    passIndex = 0;
                    while(passIndex < objects.length)
                    {
                        // firstTeleport is reused as the ladder being checked, because
                        // drawLadderTop reads it.
                        firstTeleport = objects[passIndex];
                        // A ladder counts as covered when it lies from 12 px left to 10 px right of
                        // the slot and within 10 px of the block's vertical range.
                        if(firstTeleport.type == 1 && firstTeleport.x1 - 12 <= drawX && firstTeleport.x1 + 10 >= drawX && currentObject.minY - 10 <= firstTeleport.minY && currentObject.maxY + 10 >= firstTeleport.minY)
                            drawLadderTop();
                        passIndex++;
                    }
                }
            }
            // Each slot steps 10 px right and slope px down, so a slope of 2 drops the fourth slot
            // 6 px below the first.
            innerIndex += 10;
            drawX += 10;
            drawY += currentObject.slope;
            entryIndex++;
        }
        // After a single-slot redraw the slide fronts are drawn again, since they lie over blocks.
        if(selectedEntry != -1)
            drawLayer(51);
    }

    /**
     * Draws the second frame of the ladder held in firstTeleport, tiled over 12 px down from its
     * top. The caller must set firstTeleport.
     */
    static void drawLadderTop()
    {
        graphics = levelGraphics;
        scratchHeight = screenHeight - levelHeight;
        if(scratchHeight < 0)
            scratchHeight = 0;
        // The top is the odd frame of the ladder's variant.
        currentFrame = ladderFrames[(firstTeleport.variant << 1) + 1];
        if(currentFrame != null)
        {
            tileSize = currentFrame.height;
            drawX = firstTeleport.x1 - (currentFrame.width >> 1);
            objY = 0;
            drawY = firstTeleport.minY + scratchHeight;
            // Copies are stacked until 12 px are covered: a 5-px frame is drawn at 0, 5 and 10.
            while(objY < 12)
            {
                currentFrame.drawClipped(drawX, drawY, 0, firstTeleport.minY + scratchHeight, levelWidth, firstTeleport.maxY - firstTeleport.minY);
                drawY += tileSize;
                objY += tileSize;
            }
        }
    }

    /**
     * Bakes one layer into levelBuffer for every object of the matching type. The layer number
     * equals the platform type, except that 50 draws ladder tops and 51 draws slide fronts. Each
     * object is drawn inside its own try, so a missing frame or a throw skips only that object.
     */
    static void drawLayer(int layer)
    {
        graphics = levelGraphics;
        scratchHeight = screenHeight - levelHeight;
        if(scratchHeight < 0)
            scratchHeight = 0;
        loopIndex = 0;
        while(loopIndex < objects.length)
        {
            try
            {
                // firstTeleport is set as well, since drawLadderTop and the slide front below read
                // it.
                currentObject = firstTeleport = objects[loopIndex];
                if(layer == 0 && currentObject.type == 0)
                {
                    drawBlocks();
                } else
                if(layer == 1 && currentObject.type == 1)
                {
                    currentFrame = ladderFrames[currentObject.variant << 1];
                    if(currentFrame != null)
                    {
                        tileSize = currentFrame.height;
                        drawX = currentObject.x1 - (currentFrame.width >> 1);
                        // The body is tiled from minY to maxY and clipped to start 2 px below the
                        // top.
                        objY = currentObject.minY;
                        drawY = currentObject.minY + scratchHeight;
                        while(objY < currentObject.maxY)
                        {
                            currentFrame.drawClipped(drawX, drawY, 0, currentObject.minY + scratchHeight + 2, levelWidth, currentObject.maxY - currentObject.minY);
                            drawY += tileSize;
                            objY += tileSize;
                        }
                    }
                } else
                if(layer == 50 && currentObject.type == 1)
                {
                    drawLadderTop();
                } else
                if(layer == 7 && currentObject.type == 7)
                {
                    // Walls: the even frame is drawn once at the top, and the odd frame is tiled
                    // below it, clipped to leave that first frame's height uncovered.
                    tileSize = 0;
                    currentFrame = wallFrames[currentObject.variant << 1];
                    if(currentFrame != null)
                    {
                        tileSize = currentFrame.height;
                        drawX = currentObject.x1 - (currentFrame.width >> 1);
                        currentFrame.drawClipped(drawX, currentObject.minY + scratchHeight, 0, currentObject.minY + scratchHeight, levelWidth, currentObject.maxY - currentObject.minY);
                    }
                    currentFrame = wallFrames[(currentObject.variant << 1) + 1];
                    if(currentFrame != null)
                    {
                        drawX = currentObject.x1 - (currentFrame.width >> 1);
                        tileSize = currentFrame.height;
                        objY = currentObject.minY;
                        drawY = currentObject.minY + scratchHeight;
                        while(objY < currentObject.maxY)
                        {
                            currentFrame.drawClipped(drawX, drawY, 0, currentObject.minY + tileSize + scratchHeight, levelWidth, currentObject.maxY - currentObject.minY - tileSize);
                            drawY += tileSize;
                            objY += tileSize;
                        }
                    }
                } else
                if(layer == 3 && currentObject.type == 3)
                {
                    objX = currentObject.x1;
                    objY = currentObject.y1;
                    objW = currentObject.x2;
                    objH = currentObject.y2;
                    // The rope's top bar lies 20 px above the higher end. Frame 0 is tiled down
                    // both hanging lines, 3 along the bar, 4 and 2 at the bar's two ends, and 1
                    // and 5 at the bottom of the x1 and x2 lines.
                    ropeTop = currentObject.minY - 20;
                    tileStep = 0;
                    currentFrame = ropeFrames[currentObject.variant * 6];
                    if(currentFrame != null)
                    {
                        drawY = ropeTop;
                        while(drawY <= objY)
                        {
                            currentFrame.drawClipped(objX - (currentFrame.width >> 1), drawY + scratchHeight, 0, ropeTop + scratchHeight, levelWidth, objY - ropeTop - 3);
                            drawY += currentFrame.height;
                        }
                        drawY = ropeTop;
                        while(drawY <= objH)
                        {
                            currentFrame.drawClipped(objW - (currentFrame.width >> 1), drawY + scratchHeight, 0, ropeTop + scratchHeight, levelWidth, objH - ropeTop - 3);
                            drawY += currentFrame.height;
                        }
                    }
                    currentFrame = ropeFrames[currentObject.variant * 6 + 3];
                    if(currentFrame != null)
                    {
                        drawX = currentObject.minX;
                        while(drawX <= currentObject.maxX)
                        {
                            currentFrame.drawClipped(drawX, ropeTop - (currentFrame.height >> 1) + scratchHeight, currentObject.minX, 0, currentObject.maxX - currentObject.minX, levelHeight + scratchHeight);
                            drawX += currentFrame.width;
                        }
                    }
                    currentFrame = ropeFrames[currentObject.variant * 6 + 4];
                    if(currentFrame != null)
                        currentFrame.drawClipped(currentObject.minX - (currentFrame.width >> 1), ropeTop - (currentFrame.height >> 1) + scratchHeight, 0, 0, levelWidth, levelHeight + scratchHeight);
                    currentFrame = ropeFrames[currentObject.variant * 6 + 2];
                    if(currentFrame != null)
                        currentFrame.drawClipped(currentObject.maxX - (currentFrame.width >> 1), ropeTop - (currentFrame.height >> 1) + scratchHeight, 0, 0, levelWidth, levelHeight + scratchHeight);
                    currentFrame = ropeFrames[currentObject.variant * 6 + 1];
                    if(currentFrame != null)
                        currentFrame.drawClipped(currentObject.x1 - (currentFrame.width >> 1), objY - currentFrame.height + scratchHeight, 0, 0, levelWidth, levelHeight + scratchHeight);
                    currentFrame = ropeFrames[currentObject.variant * 6 + 5];
                    if(currentFrame != null)
                        currentFrame.drawClipped(currentObject.x2 - (currentFrame.width >> 1), objH - currentFrame.height + scratchHeight, 0, 0, levelWidth, levelHeight + scratchHeight);
                } else
                if(layer == 4 && currentObject.type == 4)
                {
                    // Slides start 7 px left of x1, and 13 px further left when the slope is
                    // negative.
                    objX = currentObject.x1 - 7 - (currentObject.slope < 0 ? 13 : 0);
                    currentFrame = slideFrames[currentObject.variant * 4 + currentObject.direction];
                    if(currentFrame != null)
                    {
                        // Each row moves sideways by slope times the frame height; with slope 1
                        // and a 4-px frame, every row shifts 4 px right.
                        tileStep = currentObject.slope * currentFrame.height;
                        innerIndex = currentObject.y1;
                        drawX = objX;
                        while(innerIndex < currentObject.y2)
                        {
                            currentFrame.drawClipped(drawX, innerIndex + scratchHeight, 0, currentObject.minY + scratchHeight, levelWidth, currentObject.maxY - currentObject.minY);
                            innerIndex += currentFrame.height;
                            drawX += tileStep;
                        }
                    }
                } else
                if(layer == 51 && currentObject.type == 4)
                {
                    objX = currentObject.x1 - 7 - (currentObject.slope < 0 ? 13 : 0);
                    currentFrame = slideFrames[currentObject.variant * 4 + currentObject.direction + 3];
                    if(currentFrame != null)
                    {
                        tileStep = currentObject.slope * currentFrame.height;
                        innerIndex = currentObject.y1;
                        drawX = objX;
                        while(innerIndex < currentObject.y2)
                        {
                            currentFrame.drawClipped(drawX, innerIndex + scratchHeight, 0, currentObject.minY + scratchHeight, levelWidth, currentObject.maxY - currentObject.minY);
                            innerIndex += currentFrame.height;
                            drawX += tileStep;
                        }
                    }
                    // A flat slide closes with frame 6 of its variant group; a sloped one repeats
                    // its direction frame.
                    if(currentObject.slope == 0)
                        currentFrame = slideFrames[currentObject.variant * 4 + 6];
                    else
                        currentFrame = slideFrames[currentObject.variant * 4 + currentObject.direction];
                    if(currentFrame != null)
                        currentFrame.drawClipped(objX, currentObject.y1 + scratchHeight, 0, currentObject.minY + scratchHeight, levelWidth, firstTeleport.maxY - currentObject.minY);
                } else
                if(layer == 12 && currentObject.type == 12)
                {
                    // Teleports: the even frame is the base, and the odd frame is a strip from
                    // which each teleport takes the next cell, picked by the bonusValue counter.
                    currentFrame = teleportFrames[currentObject.variant << 1];
                    if(currentFrame != null)
                    {
                        drawX = currentObject.x1 - (currentFrame.width >> 1);
                        objY = currentFrame.height;
                        drawY = currentObject.y1 - objY + scratchHeight;
                        currentFrame.drawClipped(drawX, drawY, drawX, drawY, currentFrame.frameWidth, currentFrame.frameHeight);
                        currentFrame = teleportFrames[(currentObject.variant << 1) + 1];
                        if(currentFrame != null)
                        {
                            drawX = currentObject.x1 - (currentFrame.frameWidth >> 1);
                            drawY = currentObject.y1 - objY + 1 + scratchHeight;
                            setClip(drawX, drawY, currentFrame.frameWidth, currentFrame.frameHeight);
                            drawImage(currentFrame.imageId, drawX - currentFrame.frameWidth * bonusValue++, drawY);
                        }
                    }
                }
            }
            catch(Exception exception) { }
            loopIndex++;
        }
    }

    /**
     * Collects up to 16 frames, prefix.0 to prefix.15, skipping missing ones, and stores them
     * under the prefix. When none exist the vector is kept and reused by the next call.
     */
    void loadAnimation(String prefix)
    {
        if(frameList == null)
            frameList = new Vector();
        innerIndex = 0;
        while(innerIndex < 16)
        {
            if((tempText = lookupString((new StringBuffer()).append(prefix).append(".").append(innerIndex).toString())) != null)
                frameList.addElement(parseIntList(tempText));
            innerIndex++;
        }
        if(frameList.size() > 0)
        {
            animations.put(prefix, frameList);
            frameList = null;
        }
    }

    /**
     * Splits a comma list into Integers, dropping tokens that fail to parse: "3,0,16" gives [3, 0,
     * 16]. With a trailing comma the last number merges with the comma and is dropped, so "1,2,"
     * gives [1].
     */
    static Vector parseIntList(String s)
    {
        tokenBuffer = "";
        int last = s.length() - 1;
        parsedList = new Vector();
        for(int pos = 0; pos <= last; pos++)
        {
            char c = s.charAt(pos);
            // The final character is appended before the split test, so the last token is parsed
            // without a closing comma.
            if(pos == last)
                tokenBuffer = (new StringBuffer()).append(tokenBuffer).append(c).toString();
            if(c != ',' && pos != last)
            {
                tokenBuffer = (new StringBuffer()).append(tokenBuffer).append(c).toString();
            } else
            {
                try
                {
                    parsedList.addElement(new Integer(Integer.parseInt(tokenBuffer)));
                }
                catch(Exception exception) { }
                tokenBuffer = "";
            }
        }
        tokenBuffer = null;
        return parsedList;
    }

    /**
     * Adds a floating number that starts at the given level position.
     */
    void addPopup(int x, int y, int value)
    {
        currentPopup = new Mover(x, y, value);
        popups.addElement(currentPopup);
    }

    /**
     * Records the key for the next tick. Game actions are first folded into number keys, so the
     * later switches in the menus and gameplay handle both forms.
     */
    protected void keyPressed(int key)
    {
        keyHeld = true;
        keyCode = key;
        gameAction = getGameAction(key);
        switch(gameAction)
        {
        case UP:
            keyCode = KEY_NUM2;
            break;

        case LEFT:
            keyCode = KEY_NUM4;
            break;

        case RIGHT:
            keyCode = KEY_NUM6;
            break;

        case DOWN:
            keyCode = KEY_NUM8;
            break;

        case FIRE:
            keyCode = KEY_NUM5;
            break;

        case GAME_A:
            keyCode = KEY_NUM1;
            break;

        case GAME_B:
            keyCode = KEY_NUM3;
            break;

        default:
            break;
        }
        // The raw codes -1 to -4 share cases with 2, 8, 4 and 6, and -5/-6 with 5.
        switch(keyCode)
        {
        case -7:
        case 22:
        case KEY_STAR:
            keyBits = 128;
            break;

        case -6:
        case -5:
        case KEY_NUM5:
            keyBits = 16;
            break;

        case -4:
        case KEY_NUM6:
            keyBits = 2;
            break;

        case -3:
        case KEY_NUM4:
            keyBits = 1;
            break;

        case -2:
        case KEY_NUM8:
            keyBits = 8;
            break;

        case -1:
        case KEY_NUM2:
            keyBits = 4;
            break;

        case KEY_NUM1:
            keyBits = 32;
            break;

        case KEY_NUM3:
            keyBits = 64;
            break;

        default:
            break;
        }
    }

    /**
     * Any release clears all bits and keyHeld. With two keys down, releasing one stops both.
     */
    protected void keyReleased(int key)
    {
        keyBits = 0;
        keyHeld = false;
    }

    /**
     * Steps every popup and removes those that leave the level. Removal does not advance the
     * index, so the element shifted into that place is not skipped.
     */
    void updatePopups()
    {
        loopIndex = 0;
        while(loopIndex < popups.size())
        {
            currentPopup = (Mover)popups.elementAt(loopIndex);
            currentPopup.step();
            // The upper bound lies above y 0 when the level is shorter than the screen: a 100-px
            // level on a 160-px screen allows y down to -60.
            drawY = levelHeight - screenHeight;
            if(drawY > 0)
                drawY = 0;
            if(currentPopup.posX < 0 || currentPopup.posY < drawY || currentPopup.posX > levelWidth || currentPopup.posY > levelHeight)
                popups.removeElementAt(loopIndex);
            else
                loopIndex++;
        }
    }

    /**
     * One gameplay tick: popups, map objects, player input in state 0, actor moves with contact
     * rules, the player move, the camera follow, and the HUD panel slide on short screens.
     */
    void updateGame()
    {
        updatePopups();
        loopIndex = 0;
        while(loopIndex < objects.length)
        {
            objects[loopIndex].update();
            loopIndex++;
        }
        // On screens under 80 px the panel slides back in 3000 ms after the last reset, or at once
        // outside play.
        if(screenHeight < 80 && (System.currentTimeMillis() - lastPanelTime > 3000L || state != 0))
        {
            panelStep = 1;
            lastPanelTime = System.currentTimeMillis();
        }
        if(state == 0)
        {
            // Any key during play slides the panel out of view.
            if(screenHeight < 80 && keyCode != -15)
            {
                panelStep = -1;
                lastPanelTime = System.currentTimeMillis();
            }
            switch(keyCode)
            {
            // The menu key records pauseStart so Resume can shift the timers. It opens the pause
            // menu while lives remain, otherwise the main menu.
            case -7:
            case KEY_STAR:
                keyCode = -15;
                pauseStart = System.currentTimeMillis();
                if(lives > 0)
                {
                    menuPage = 10;
                } else
                {
                    menuPage = 0;
                    paused = false;
                }
                buildMenu();
                break;

            case -6:
            case -5:
            case KEY_NUM5:
                // Key 5 starts a jump with 99, and keys 1 and 3 jump sideways with -moveStep and
                // +moveStep.
                player.startJump(99);
                break;

            case -4:
            case KEY_NUM6:
                player.setVelocity(moveStep, 0);
                break;

            case -3:
            case KEY_NUM4:
                player.setVelocity(-moveStep, 0);
                break;

            case -2:
            case KEY_NUM8:
                player.setVelocity(0, moveStep);
                break;

            case -1:
            case KEY_NUM2:
                player.setVelocity(0, -moveStep);
                break;

            case KEY_NUM1:
                player.startJump(-moveStep);
                break;

            case KEY_NUM3:
                player.startJump(moveStep);
                break;

            default:
                break;
            }
        }
        // Within 30 px of the player on the same platform an actor becomes sticky; within 10 px it
        // counts as contact. An actor at x 112 with the player at 100 is sticky but not touching.
        loopIndex = 0;
        while(loopIndex < actors.length)
        {
            currentActor = actors[loopIndex];
            if(currentActor != null && currentActor.visible)
            {
                actors[loopIndex].move();
                currentActor.sticky = false;
                // A blocked rider, meaning a shield or bracing bonus in use, disappears once the
                // player is no longer blocked, or at once in states 1 to 32.
                if(currentActor.kind == Player.KIND_RIDER && currentActor.blocked && (!player.blocked || state > 0 && state < 33))
                    actors[loopIndex].visible = false;
                if(state == 0 && currentActor.platform == player.platform && player.platform != null)
                {
                    if(currentActor.prevX - player.prevX >= -30 && currentActor.prevX - player.prevX <= 30)
                        currentActor.sticky = true;
                    if(currentActor.prevX - player.prevX >= -10 && currentActor.prevX - player.prevX <= 10)
                    {
                        // Walkers, and climbers in rideMode 0 that are not at frame 2, go to the
                        // lower branch. A climber with another rideMode kills on touch unless it
                        // is at frame 2.
                        if(currentActor.kind != Player.KIND_WALKER && (currentActor.kind != Player.KIND_CLIMBER || currentActor.rideMode != 0 || currentActor.frameCursor == 2))
                        {
                            if(currentActor.kind == Player.KIND_CLIMBER && currentActor.rideMode != 0 && currentActor.frameCursor != 2 && lives > 0 && flashCounter == 0)
                                state = 3;
                        } else
                        if(!currentActor.blocked)
                        {
                            // Unshielded touch kills, unless bracing lets the player destroy a
                            // walker or climber for 25 points. Dying needs lives left and no
                            // respawn blink.
                            if(lives > 0 && flashCounter == 0 && (!player.blocked || bracing))
                            {
                                if(currentActor.kind != Player.KIND_WALKER && currentActor.kind != Player.KIND_CLIMBER || !bracing)
                                {
                                    state = 3;
                                } else
                                {
                                    addPopup(player.prevX, player.prevY, 25);
                                    score += 25;
                                    actors[loopIndex] = null;
                                }
                            }
                            if(player.blocked && !bracing && currentActor.kind == Player.KIND_CLIMBER && currentActor.rideMode != 0)
                                state = 3;
                            // A shield from a rideMode 1 bonus destroys the next walker it meets,
                            // ends the shield and plays the burst there.
                            if(player.blocked && !bracing && (currentActor.kind == Player.KIND_WALKER || currentActor.kind == Player.KIND_CLIMBER && currentActor.rideMode == 0))
                            {
                                actors[loopIndex] = null;
                                player.blocked = false;
                                addPopup(player.prevX, player.prevY, 25);
                                score += 25;
                                fireActor.frameCursor = 2;
                                fireActor.prevX = player.prevX;
                                fireActor.prevY = player.prevY;
                                fireActor.atEnd = false;
                                fireActor.visible = true;
                                fireActor.animate = false;
                            }
                        }
                        // Bonus rideMode: 0 adds a life, 1 blocks, 2 starts bracing, 3 to 6 give
                        // 100, 50, 10 and 20 points, and any other value gives 10.
                        if(currentActor.kind == Player.KIND_RIDER)
                        {
                            if(currentActor.rideMode == 1)
                            {
                                if(!currentActor.blocked && !player.blocked && !bracing)
                                {
                                    currentActor.blocked = true;
                                    player.blocked = true;
                                }
                            } else
                            if(currentActor.rideMode == 2)
                            {
                                // Bracing starts only when no shield or bracing is active. run()
                                // ends it 8000 ms later.
                                if(!bracing && !player.blocked)
                                {
                                    bracing = true;
                                    currentActor.blocked = true;
                                    player.blocked = true;
                                    bracingStart = System.currentTimeMillis();
                                    bracingCounter = 0;
                                }
                            } else
                            {
                                if(currentActor.rideMode == 0)
                                {
                                    lives++;
                                } else
                                {
                                    bonusValue = 10;
                                    switch(currentActor.rideMode)
                                    {
                                    case 3:
                                        bonusValue = 100;
                                        break;

                                    case 4:
                                        bonusValue = 50;
                                        break;

                                    case 5:
                                        bonusValue = 10;
                                        break;

                                    case 6:
                                        bonusValue = 20;
                                        break;

                                    default:
                                        break;
                                    }
                                    addPopup(player.prevX, player.prevY, bonusValue);
                                    score += bonusValue;
                                }
                                actors[loopIndex].visible = false;
                            }
                        }
                    }
                }
            }
            loopIndex++;
        }
        // While the death burst plays, the player is not moved.
        if(state != 5)
            player.move();
        playerScreenX = player.prevX - cameraX;
        playerScreenY = player.prevY - cameraY;
        // The camera follows only when the player is past the center in the direction it last
        // moved. A player at screen x 80 of 128 moving +4 scrolls the view 4 px.
        if(playerScreenX < centerX && player.deltaXLast < 0)
        {
            cameraX += player.deltaXLast;
            if(cameraX > 0)
                hudShift = 4;
        }
        if(playerScreenX > screenWidth - centerX && player.deltaXLast > 0)
        {
            cameraX += player.deltaXLast;
            if(cameraX < maxCameraX)
                hudShift = -4;
        }
        // Upward scrolling starts hudHeight px lower, keeping the player clear of the HUD.
        if(playerScreenY < centerY + hudHeight && player.deltaYLast < 0)
            cameraY += player.deltaYLast;
        if(playerScreenY > screenHeight - centerY && player.deltaYLast > 0)
            cameraY += player.deltaYLast;
        if(cameraX < 0)
            cameraX = 0;
        if(cameraY < 0)
            cameraY = 0;
        if(cameraX >= maxCameraX)
            cameraX = maxCameraX;
        if(cameraY >= maxCameraY)
            cameraY = maxCameraY;
        if(screenHeight < 80)
        {
            if(panelStep < 0)
            {
                panelOffset += panelStep;
            } else
            if(panelStep > 0)
                panelOffset += panelStep;
            // The panel offset stays between -12 (hidden) and 0 (shown), and the slide stops at
            // either end.
            if(panelOffset >= 0)
            {
                panelStep = 0;
                panelOffset = 0;
            }
            if(panelOffset < -12)
            {
                panelOffset = -12;
                panelStep = 0;
            }
        }
    }

    /**
     * Applies one pending key to the list menu, then clamps the cursor and scroll. The key is
     * cleared at the end, so holding a key does not repeat.
     */
    void handleMenuKey()
    {
        if(menuItems != null)
        {
            try
            {
                switch(keyCode)
                {
                // The back key does nothing on the main menu. Elsewhere it saves toggle menus and
                // otherwise goes back.
                case -7:
                    if(menuPage != 0)
                    {
                        keyCode = -15;
                        if(menuHasToggles)
                        {
                            saveOptions();
                            break;
                        }
                        handleBack();
                    }
                    break;

                case -6:
                case -5:
                case KEY_NUM5:
                    // In toggle menus every row but the last flips its value, and the last row
                    // saves and leaves.
                    if(menuHasToggles)
                    {
                        if(menuCursor + 1 < menuItems.size())
                        {
                            menuToggles.setElementAt(new Boolean(!((Boolean)menuToggles.elementAt(menuCursor)).booleanValue()), menuCursor);
                            break;
                        }
                        keyCode = -15;
                        if(menuHasToggles)
                        {
                            saveOptions();
                            break;
                        }
                        handleBack();
                        break;
                    }
                    if(menuBack)
                    {
                        keyCode = -15;
                        handleBack();
                        break;
                    }
                    handleMenuSelect(menuCursor);
                    break;

                // Left and right jump the cursor a page.
                case -4:
                case KEY_NUM6:
                    menuCursor += visibleRows;
                    break;

                case -3:
                case KEY_NUM4:
                    menuCursor -= visibleRows;
                    break;

                case -2:
                case KEY_NUM8:
                    if(menuWrap)
                    {
                        menuCursor++;
                        break;
                    }
                    menuScroll += visibleRows;
                    break;

                case -1:
                case KEY_NUM2:
                    if(menuWrap)
                    {
                        menuCursor--;
                        break;
                    }
                    menuScroll -= visibleRows;
                    break;

                default:
                    break;
                }
                // In cursor menus the scroll follows the cursor. In scrolling pages it is kept
                // within the rows: 20 rows with 9 visible allow scroll 0 to 11.
                if(menuCursor < 0)
                    menuCursor = 0;
                if(menuCursor >= menuItems.size())
                    menuCursor = menuItems.size() - 1;
                if(menuWrap)
                {
                    if(menuCursor < menuScroll)
                        menuScroll = menuCursor;
                    if(menuScroll + visibleRows <= menuCursor)
                        menuScroll = menuCursor - visibleRows + 1;
                } else
                {
                    if(menuScroll + visibleRows > menuItems.size())
                        menuScroll = menuItems.size() - visibleRows;
                    if(menuScroll < 0)
                        menuScroll = 0;
                }
            }
            catch(Exception exception) { }
        }
        keyCode = -15;
    }

    /**
     * Applies one key to name entry. Select on '_' steps back a position, select on the third
     * position submits the name, and any other select moves to the next position.
     */
    void handleNameKey()
    {
        try
        {
            switch(keyCode)
            {
            case -7:
            case KEY_STAR:
                keyCode = -15;
                backToMenu();
                break;

            case -6:
            case -5:
            case KEY_NUM5:
                if(charset.charAt(nameRow * 7 + nameCol) == '_')
                {
                    if(menuScroll > 0)
                        menuScroll--;
                    break;
                }
                if(menuScroll >= 2)
                {
                    submitScore(new String(nameChars));
                    break;
                }
                menuScroll++;
                break;

            case -4:
            case KEY_NUM6:
                if(nameCol < 6)
                    nameCol++;
                break;

            case -3:
            case KEY_NUM4:
                if(nameCol > 0)
                    nameCol--;
                break;

            case -2:
            case KEY_NUM8:
                if(nameRow < 3)
                    nameRow++;
                break;

            case -1:
            case KEY_NUM2:
                if(nameRow > 0)
                    nameRow--;
                break;

            default:
                break;
            }
            // After every key, the letter under the grid cursor is written into the current
            // position, with '.' stored as a space and '_' leaving the position unchanged.
            selectedChar = charset.charAt(nameRow * 7 + nameCol);
            if(selectedChar != '_')
            {
                if(selectedChar == '.')
                    selectedChar = ' ';
                nameChars[menuScroll] = selectedChar;
            }
        }
        catch(Exception exception) { }
        keyCode = -15;
    }

    /**
     * Thin wrappers that route drawing to the static graphics field. It points at the screen while
     * painting and at levelBuffer while baking.
     */
    static void setClip(int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
    }

    static void drawImage(int imageIndex, int x, int y)
    {
        graphics.drawImage(images[imageIndex], x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void setColor(int rgb)
    {
        graphics.setColor(rgb);
    }

    static void fillRect(int x, int y, int w, int h)
    {
        graphics.fillRect(x, y, w, h);
    }

    static void drawLine(int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void drawRect(int x, int y, int w, int h)
    {
        graphics.drawRect(x, y, w, h);
    }

    /**
     * Draws the screen for the current state. The splash, info, name entry and menu states fill
     * the whole screen; otherwise, while ready, it draws the level view. The HUD panel and end
     * overlays follow, and the burst sprite comes last. Exceptions are swallowed, so a failed
     * frame simply stops drawing early.
     */
    public void paint(Graphics g)
    {
        // Counts sprite draws during this paint for the debug text.
        AnimatedSprite.instances = 0;
        paintStart = System.currentTimeMillis();
        graphics = g;
        try
        {
            if(state == 101)
            {
                setColor(0);
                fillRect(0, 0, screenWidth, screenHeight);
                scratchHeight = screenHeight >> 1;
                tempText = "DEMO ENDED";
                drawText(tempText, screenWidth - measureText(tempText) >> 1, scratchHeight - 16);
                tempText = "PLEASE PURCHASE";
                drawText(tempText, screenWidth - measureText(tempText) >> 1, scratchHeight);
                tempText = "REAL GAME";
                drawText(tempText, screenWidth - measureText(tempText) >> 1, scratchHeight + 16);
            } else
            if(state == 100)
            {
                setColor(16777215);
                fillRect(0, 0, screenWidth, screenHeight);
                if(logoFrame != null)
                {
                    // The logo is centered vertically, and when the overlay is shown the pair is
                    // centered together.
                    scratchHeight = screenHeight - logoFrame.frameHeight - 9 >> 1;
                    if(showOverlay && overlayFrame != null)
                    {
                        scratchHeight = screenHeight - logoFrame.frameHeight - overlayFrame.frameHeight - 9 >> 1;
                        setColor(255);
                        setClip(0, 0, screenWidth, screenHeight);
                        drawLine(screenWidth - logoFrame.frameWidth >> 1, scratchHeight + logoFrame.frameHeight + 4, (screenWidth - logoFrame.frameWidth >> 1) + logoFrame.frameWidth, scratchHeight + logoFrame.frameHeight + 4);
                        overlayFrame.draw(screenWidth - overlayFrame.frameWidth >> 1, scratchHeight + logoFrame.frameHeight + 9);
                    }
                    logoFrame.draw(screenWidth - logoFrame.frameWidth >> 1, scratchHeight);
                }
            } else
            if(state == 99)
            {
                setClip(0, 0, screenWidth, screenHeight);
                setColor(0);
                fillRect(0, 0, screenWidth, screenHeight);
                if(logoFrame != null)
                    logoFrame.draw(screenWidth - logoFrame.frameWidth >> 1, screenHeight - logoFrame.frameHeight >> 1);
                if(screenHeight < 100)
                {
                    tempText = "MARV THE";
                    drawText(tempText, screenWidth - measureText(tempText) >> 1, screenHeight >> 1);
                    tempText = "MINER";
                    drawText(tempText, screenWidth - measureText(tempText) >> 1, (screenHeight >> 1) + 16);
                }
            } else
            if(state == 98)
            {
                setColor(0);
                fillRect(0, 0, screenWidth, screenHeight);
                scratchHeight = 48;
                tempText = levelNames[levelIndex];
                if(tempText == null)
                    tempText = " ";
                // Names too long for the screen are cut: at 128 px a name of 13 or more characters
                // keeps 11 and gets "...".
                if((tempText.length() + 3) * 8 >= screenWidth)
                    tempText = (new StringBuffer()).append(tempText.substring(0, screenWidth / 8 - 5)).append("...").toString();
                scratchHeight = screenHeight - scratchHeight >> 1;
                drawText(tempText, screenWidth - measureText(tempText) >> 1, scratchHeight + 32);
                tempText = "LOADING";
                drawText(tempText, screenWidth - measureText(tempText) >> 1, scratchHeight);
                tempText = (new StringBuffer()).append("LEVEL ").append(levelIndex + 1).toString();
                drawText(tempText, screenWidth - measureText(tempText) >> 1, scratchHeight + 16);
            } else
            if(state == 60)
            {
                setColor(0);
                fillRect(0, 0, screenWidth, screenHeight);
                scratchHeight = screenHeight >> 1;
                tempText = "YOUR PLACE";
                drawText(tempText, screenWidth - measureText(tempText) >> 1, scratchHeight - 16);
                tempText = "IN SERVER";
                drawText(tempText, screenWidth - measureText(tempText) >> 1, scratchHeight);
                tempText = (new StringBuffer()).append("IS ").append(serverPlace).toString();
                drawText(tempText, screenWidth - measureText(tempText) >> 1, scratchHeight + 16);
            } else
            if(state == 80)
            {
                setClip(0, 0, screenWidth, screenHeight);
                setColor(0);
                fillRect(0, 0, screenWidth, screenHeight);
                // The 7-column grid is 84 px wide and centered; the three chosen letters follow
                // the title.
                drawText(title, screenWidth - 84 >> 1, 4);
                drawX = measureText(title) + (screenWidth - 84 >> 1);
                setClip(0, 0, screenWidth, screenHeight);
                setColor(6307840);
                // Highlights the position being edited, 12 px per letter.
                fillRect(drawX + 12 * menuScroll + 10, 2, 12, 12);
                textBuffer[0] = nameChars[0];
                if(textBuffer[0] == ' ')
                    textBuffer[0] = '.';
                drawTextRun(0, 1, drawX + 12, 4);
                textBuffer[0] = nameChars[1];
                if(textBuffer[0] == ' ')
                    textBuffer[0] = '.';
                drawTextRun(0, 1, drawX + 24, 4);
                textBuffer[0] = nameChars[2];
                if(textBuffer[0] == ' ')
                    textBuffer[0] = '.';
                drawTextRun(0, 1, drawX + 36, 4);
                loopIndex = 0;
                while(loopIndex < 4)
                {
                    innerIndex = 0;
                    while(innerIndex < 7)
                    {
                        textBuffer[0] = charset.charAt(loopIndex * 7 + innerIndex);
                        drawTextRun(0, 1, innerIndex * 12 + (screenWidth - 84 >> 1), loopIndex * 12 + 17);
                        innerIndex++;
                    }
                    loopIndex++;
                }
                setClip(0, 0, screenWidth, screenHeight);
                setColor(10530912);
                // Box around the grid cell under the cursor.
                drawRect(nameCol * 12 + (screenWidth - 84 >> 1) - 2, nameRow * 12 + 14, 12, 12);
                setColor(6307840);
                drawRect((screenWidth - 84 >> 1) - 3, 13, 86, 50);
            } else
            if(state == 70)
            {
                setColor(0);
                fillRect(0, 0, screenWidth, screenHeight);
                drawX = measureText(title);
                drawText(title, screenWidth - drawX >> 1, 6);
                if(menuItems != null && menuItems.size() > 0)
                {
                    // Pointer row, relative to the scroll.
                    drawY = (menuCursor - menuScroll) * rowHeight + menuTop;
                    scratchHeight = 0;
                    // Menus that fit with margins are centered vertically.
                    if(menuItems.size() * rowHeight + menuTop + menuTop < screenHeight)
                        scratchHeight = (screenHeight - menuItems.size() * rowHeight >> 1) + 8 - menuTop;
                    // The first pass measures the widest item, the second draws
                    innerIndex = textWidth == 0 ? 0 : 1;
                    while(innerIndex < 2)
                    {
                        // The measuring pass covers every row; the drawing pass starts at the
                        // scroll and stops after visibleRows rows.
                        loopIndex = innerIndex == 0 ? 0 : menuScroll;
                        while(loopIndex < menuItems.size())
                        {
                            if(innerIndex == 0 || loopIndex - menuScroll < visibleRows)
                            {
                                tempText = (String)menuItems.elementAt(loopIndex);
                                if(loopIndex + 1 < menuItems.size() && menuHasToggles)
                                {
                                    tempText = (new StringBuffer()).append(tempText).append(":").toString();
                                    tempText = (new StringBuffer()).append(tempText).append(((Boolean)menuToggles.elementAt(loopIndex)).booleanValue() ? "ON" : "OFF").toString();
                                }
                                if(innerIndex == 0)
                                {
                                    bonusWidth = measureText(tempText) + (menuWrap ? 11 : 0);
                                    if(bonusWidth > textWidth)
                                        textWidth = bonusWidth;
                                } else
                                {
                                    // Rows are centered by the widest width found, with room for
                                    // the pointer in cursor menus.
                                    drawText(tempText, (screenWidth - 6 - textWidth >> 1) + (menuWrap ? 13 : 2), (loopIndex - menuScroll) * rowHeight + menuTop + scratchHeight);
                                }
                            }
                            loopIndex++;
                        }
                        innerIndex++;
                    }
                    if(menuWrap)
                    {
                        setClip(0, 0, screenWidth, screenHeight);
                        drawImage(pointerImageIndex, screenWidth - textWidth - 6 >> 1, drawY + scratchHeight);
                    }
                    // Scroll bar: the thumb's position and length follow the scroll and the
                    // visible share. With a 160-px screen, 20 rows, 9 visible and scroll 5, the
                    // track is 138 px, the thumb starts at 138 * 5 / 20 + 20 = 54 and is 138 * 9 /
                    // 20 + 1 = 63 long.
                    if(menuItems.size() > visibleRows)
                    {
                        setClip(0, 0, screenWidth, screenHeight);
                        setColor(7155988);
                        fillRect(screenWidth - 6, menuTop, 4, screenHeight - menuTop - 2);
                        setColor(11706999);
                        objY = (screenHeight - menuTop - 2) * menuScroll / menuItems.size() + menuTop;
                        objH = (screenHeight - menuTop - 2) * visibleRows / menuItems.size() + 1;
                        fillRect(screenWidth - 6, objY, 4, objH);
                        setColor(7155988);
                        fillRect(screenWidth - 6, objY, 1, 1);
                        fillRect(screenWidth - 3, objY, 1, 1);
                        fillRect(screenWidth - 6, objY + objH - 1, 1, 1);
                        fillRect(screenWidth - 3, objY + objH - 1, 1, 1);
                        setColor(0);
                        fillRect(screenWidth - 6, menuTop, 1, 1);
                        fillRect(screenWidth - 3, menuTop, 1, 1);
                        fillRect(screenWidth - 6, screenHeight - 3, 1, 1);
                        fillRect(screenWidth - 3, screenHeight - 3, 1, 1);
                    }
                }
            } else
            if(ready)
            {
                setColor(0);
                // The level is drawn from the top, and any screen area below it is filled black.
                scratchHeight = screenHeight - levelHeight;
                if(scratchHeight < 0)
                    scratchHeight = 0;
                if(screenHeight > levelHeight)
                    fillRect(0, levelHeight, screenWidth, screenHeight - levelHeight);
                // The buffer offset added when baking is cancelled here by drawing at
                // -scratchHeight.
                g.drawImage(levelBuffer, -cameraX, -cameraY - scratchHeight, Graphics.TOP | Graphics.LEFT);
                // Black bars cover the sides of a centered narrow level. With maxCameraX -14 on a
                // 128-px screen, both bars are 15 px wide, at x 0 and x 113.
                if(screenWidth > levelWidth)
                {
                    fillRect(0, 0, 1 - maxCameraX, screenHeight);
                    fillRect(screenWidth + maxCameraX - 1, 0, 1 - maxCameraX, screenHeight);
                }
                loopIndex = 0;
                while(loopIndex < objects.length)
                {
                    currentObject = objects[loopIndex];
                    // Moving objects are drawn here each frame rather than baked: movers as strip
                    // frames, and crushers and lifts as a tiled shaft down to their current end.
                    if(currentObject.type == 2)
                    {
                        currentFrame = moverFrames[currentObject.variant];
                        if(currentFrame != null)
                        {
                            // The clip and the nextFrame offset pick one cell from the mover's
                            // strip image.
                            drawX = currentObject.curX - (currentFrame.frameWidth >> 1) - cameraX;
                            drawY = currentObject.curY - cameraY;
                            setClip(drawX, drawY, currentFrame.frameWidth, currentFrame.frameHeight);
                            drawImage(currentFrame.imageId, drawX - currentFrame.nextFrame(), drawY);
                        }
                    }
                    // Crusher: the odd frame is tiled from minY to curY, stopping 6 px short, and
                    // the even frame is drawn ending at curY.
                    if(currentObject.type == 5)
                    {
                        objX = currentObject.x1 - cameraX;
                        objY = currentObject.minY - cameraY;
                        objH = currentObject.curY - cameraY;
                        currentFrame = crusherFrames[(currentObject.variant << 1) + 1];
                        if(currentFrame != null)
                        {
                            drawY = currentObject.minY;
                            innerIndex = objY;
                            while(drawY < currentObject.curY)
                            {
                                currentFrame.drawClipped(objX - (currentFrame.width >> 1), innerIndex, 0, objY, levelWidth, currentObject.curY - currentObject.minY - 6);
                                drawY += currentFrame.height;
                                innerIndex += currentFrame.height;
                            }
                        }
                        currentFrame = crusherFrames[currentObject.variant << 1];
                        if(currentFrame != null)
                            currentFrame.drawClipped(objX - (currentFrame.width >> 1), objH - currentFrame.height, 0, objY, levelWidth, currentObject.curY - currentObject.minY);
                    }
                    // Lift: the same layout as the crusher, with the shaft shortened by
                    // edgeOffset, plus a small two-line mark at the shaft's top.
                    if(currentObject.type == 6)
                    {
                        objX = currentObject.x1 - cameraX;
                        objY = currentObject.minY - cameraY;
                        objH = currentObject.curY - cameraY;
                        currentFrame = liftFrames[(currentObject.variant << 1) + 1];
                        if(currentFrame != null)
                        {
                            drawY = currentObject.minY;
                            innerIndex = objY;
                            while(drawY < currentObject.curY)
                            {
                                currentFrame.drawClipped(objX - (currentFrame.width >> 1), innerIndex, 0, objY, levelWidth, currentObject.curY - currentObject.minY - currentObject.edgeOffset);
                                drawY += currentFrame.height;
                                innerIndex += currentFrame.height;
                            }
                        }
                        currentFrame = liftFrames[currentObject.variant << 1];
                        if(currentFrame != null)
                            currentFrame.drawClipped(objX - (currentFrame.width >> 1), objH - currentFrame.height, 0, objY, levelWidth > screenWidth ? levelWidth : screenWidth, currentObject.curY - currentObject.minY);
                        setClip(0, 0, levelWidth > screenWidth ? levelWidth : screenWidth, levelHeight > screenHeight ? levelHeight : screenHeight);
                        setColor(9474192);
                        drawLine(objX - 2, objY, objX + 2, objY);
                        setColor(6316176);
                        drawLine(objX - 1, objY + 1, objX + 1, objY + 1);
                    }
                    loopIndex++;
                }
                paintTime = System.currentTimeMillis() - paintStart;
                // Debug line: paint time in ms and sprite draws.
                if(deeCheat)
                    drawText((new StringBuffer()).append(paintTime).append(" ").append(AnimatedSprite.instances).toString(), 20, 20);
                if(imei != null)
                    drawText(imei, 10, 40);
                loopIndex = 0;
                while(loopIndex < actors.length)
                {
                    if(actors[loopIndex] != null)
                    {
                        // While bracing, walkers are drawn as the fireball. A bracing rider is
                        // hidden on ticks where bracingCounter is 0, so it blinks faster as time
                        // runs out.
                        if(bracing && actors[loopIndex].kind == Player.KIND_WALKER && actors[loopIndex].visible)
                        {
                            fireballActor.prevX = actors[loopIndex].prevX;
                            fireballActor.prevY = actors[loopIndex].prevY;
                            fireballActor.render();
                        } else
                        if(!bracing || actors[loopIndex].kind != Player.KIND_RIDER || actors[loopIndex].rideMode != 2 || bracingCounter != 0)
                        {
                            actors[loopIndex].render();
                        }
                    }
                    loopIndex++;
                }
                // During the respawn blink the player shows on even counter values only.
                if(flashCounter % 2 == 0)
                    player.render();
                loopIndex = 0;
                while(loopIndex < popups.size())
                {
                    currentPopup = (Mover)popups.elementAt(loopIndex);
                    // Each popup's value is the number drawn.
                    drawText(Integer.toString(currentPopup.value), currentPopup.posX - cameraX, currentPopup.posY - cameraY);
                    loopIndex++;
                }
            }
            // The HUD shows during play and its transition states, and not over menus or splash
            // screens. Its pieces are drawn left to right and the end piece last.
            if(panelStart != null && panelOffset > -12
                    && (state < 14 || state == 30 || state == 31 || state == 33 || state == 34 || state == 35 || state == 20 || state == 40 || state == 50))
            {
                panelStart.draw(0, panelOffset);
                loopIndex = panelStart.frameWidth;
                while(loopIndex < screenWidth)
                {
                    panelRepeat.draw(loopIndex, panelOffset);
                    loopIndex += panelRepeat.frameWidth;
                }
                panelEnd.draw(screenWidth - 1, panelOffset);
                // Wide screens always show lives; on narrow ones lives replace the score while
                // hudFlashTimer runs.
                if(screenWidth >= 128)
                {
                    textBuffer[0] = '#';
                    // '#' then one digit, so lives above 9 show only the last digit.
                    writeDigits(lives, 1, 1);
                    drawTextRun(0, 2, hudOffsetX + 50, panelOffset + 2);
                    hudHead.draw(hudOffsetX + 39, panelOffset + 1);
                }
                if(screenWidth < 128 && hudFlashTimer != 0)
                {
                    hudHead.draw(hudWidth - 35, panelOffset + 1);
                    textBuffer[0] = '#';
                    writeDigits(lives, 1, 1);
                    drawTextRun(0, 2, hudWidth - 22, panelOffset + 2);
                } else
                {
                    writeDigits(score, 0, 5);
                    drawTextRun(0, 5, hudWidth + hudOffsetX - 43, panelOffset + 2);
                }
                // Time left as 3 digits at the left of the panel.
                writeDigits((int)timeLeft, 0, 3);
                drawTextRun(0, 3, hudOffsetX + 12, panelOffset + 2);
                setClip(0, panelOffset, screenWidth, screenHeight);
                // Progress line under the panel for the share of block slots hit: 128 px wide, 40
                // slots and 10 left give 128 * 30 / 40 = 96 px.
                if(slotCount > 0 && state == 0)
                {
                    setColor(41120);
                    drawLine(hudOffsetX, panelOffset + hudHeight - 1, hudOffsetX + hudWidth * (slotCount - slotsLeft) / slotCount, panelOffset + hudHeight - 1);
                }
            }
            // End and next-level transitions fill the area below the scrolled-away level with
            // black.
            if(state == 14 || state == 15 || state == 20)
            {
                setClip(0, 0, screenWidth, screenHeight);
                setColor(0);
                fillRect(0, levelHeight - cameraY, screenWidth, screenHeight);
            }
            // The final ending adds 10 random dots per frame.
            if(state == 15)
            {
                loopIndex = 0;
                while(loopIndex < 10)
                {
                    drawX = randomBelow(screenWidth);
                    drawY = randomBelow(screenHeight);
                    setColor(4210752 + randomBelow(4210752));
                    drawLine(drawX, drawY, drawX, drawY);
                    loopIndex++;
                }
            }
            if(state == 14 || state == 15)
            {
                tempText = "THE END";
                drawText(tempText, screenWidth - measureText(tempText) >> 1, (screenHeight - 8 >> 1) + levelHeight - cameraY);
            }
            if(state == 50)
            {
                tempText = "GAME OVER";
                textWidth = measureText(tempText);
                setColor(0);
                setClip(0, 0, screenWidth, screenHeight);
                fillRect((screenWidth - textWidth >> 1) - 10, (screenHeight >> 1) - 10, textWidth + 20, 20);
                setColor(11706999);
                drawRect((screenWidth - textWidth >> 1) - 10, (screenHeight >> 1) - 10, textWidth + 20, 20);
                drawText(tempText, screenWidth - textWidth >> 1, (screenHeight >> 1) - 4);
            }
            if(fireActor != null)
                fireActor.render();
        }
        catch(Exception exception) { }
    }

    /**
     * Writes value as len decimal digits into textBuffer from start, the least significant digit
     * last, zero-filling on the left and dropping higher digits: score 1234 with 5 digits gives
     * "01234", and 123456 gives "23456".
     */
    void writeDigits(int value, int start, int len)
    {
        digitValue = value;
        digitIndex = len - 1;
        while(digitIndex >= 0)
        {
            textBuffer[start + digitIndex] = (char)(digitValue % 10 + 48);
            digitIndex--;
            digitValue /= 10;
        }
    }

    /**
     * The game loop. It sleeps 10 ms per pass, and every 50 ms or more, while active, it runs
     * bracing timing, counters and one state step, then repaints.
     */
    public void run()
    {
        runThread = Thread.currentThread();
        while(runThread == gameThread)
        {
            try
            {
                Thread.sleep(10L);
            }
            catch(Exception exception) { }
            now = System.currentTimeMillis();
            Thread.yield();
            if(countdown > 0)
                countdown--;
            if(now - lastFrameTime > 50L && active)
            {
                lastFrameTime = now;
                // now is reused here as the time since bracing started.
                now = System.currentTimeMillis() - bracingStart;
                if(bracing)
                {
                    // After 8 s, bracing ends: every bracing rider still blocked is reset and
                    // hidden, and the player's block is cleared.
                    if(now > 8000L)
                    {
                        bracing = false;
                        loopIndex = 0;
                        while(loopIndex < actors.length)
                        {
                            if(actors[loopIndex] != null && actors[loopIndex].kind == Player.KIND_RIDER && actors[loopIndex].rideMode == 2 && actors[loopIndex].blocked)
                            {
                                actors[loopIndex].reset();
                                actors[loopIndex].visible = false;
                                player.blocked = false;
                            }
                            loopIndex++;
                        }
                    } else
                    {
                        // bracingLeft is the number of whole seconds left. The counter reloads
                        // from it, so with 5 s left the rider hides one tick in six, and with 1 s
                        // left every other tick.
                        bracingLeft = 8 - (int)(now / 1000L);
                        bracingCounter--;
                        if(bracingCounter < 0)
                            bracingCounter = bracingLeft;
                    }
                }
                try
                {
                    if(flashCounter > 0)
                        flashCounter--;
                    if(hudFlashTimer > 0)
                        hudFlashTimer--;
                    switch(state)
                    {
                    case 0:
                        updateGame();
                        // Once the key is released, the pending key is dropped and the player
                        // stops. A short tap still gets one tick of movement.
                        if(!keyHeld && keyCode != -15)
                        {
                            keyCode = -15;
                            player.stopMoving();
                        }
                        // timeLeft counts down from 300 in whole seconds.
                        timeLeft = timeLimit - (int)((System.currentTimeMillis() - levelStartTime) / 1000L);
                        if(timeLeft <= 0L)
                        {
                            // Zero lives make the death that follows lead to game over.
                            lives = 0;
                            state = 3;
                        }
                        // Clearing every slot gives 100 points and starts the time bonus.
                        if(slotsLeft <= 0)
                        {
                            addPopup(player.prevX, player.prevY, 100);
                            score += 100;
                            state = 1;
                        }
                        break;

                    // Time bonus: each tick adds 10 points and takes 10 seconds, so 57 s left
                    // gives 6 ticks and 60 points.
                    case 1:
                        updatePopups();
                        score += 10;
                        timeLeft -= 10L;
                        if(timeLeft < 0L)
                        {
                            timeLeft = 0L;
                            state = 2;
                        }
                        break;

                    // levelName holds the next level's name, so null means this was the last level
                    // and the ending follows.
                    case 2:
                        if(levelName != null)
                        {
                            player.frameCursor = 2;
                            state = 20;
                            break;
                        }
                        state = 14;
                        break;

                    // Entering this case once kills the player and starts the burst.
                    case 3:
                        signalDeath(1);
                        hudFlashTimer = 20;
                        // A life is taken on every death. The fire effect then runs for 25 ticks
                        // before state 40 decides between respawn and game over.
                        lives--;
                        player.visible = false;
                        fireActor.visible = true;
                        fireActor.frameCursor = 2;
                        fireActor.prevX = player.prevX;
                        fireActor.prevY = player.prevY;
                        fireActor.atEnd = false;
                        timer = 25;
                        state = 5;
                        break;

                    // The world keeps moving during the burst, but the player does not.
                    case 5:
                        updateGame();
                        if(fireActor.atEnd)
                            fireActor.visible = false;
                        if(--timer <= 0)
                        {
                            fireActor.visible = false;
                            state = 40;
                        }
                        break;

                    // Final ending: the view scrolls down 2 px per tick until the level is gone,
                    // then a 100-tick finale starts.
                    case 14:
                        cameraY += 2;
                        if(cameraY > levelHeight)
                        {
                            state = 15;
                            timer = 100;
                            fireActor.atEnd = true;
                        }
                        break;

                    // Each time the burst finishes, it reappears at a random point at least 20 px
                    // inside the screen. The finale ends when the timer runs out or a key is held.
                    case 15:
                        if(fireActor.atEnd)
                        {
                            fireActor.prevX = randomBelow(screenWidth - 40) + cameraX + 20;
                            fireActor.prevY = randomBelow(screenHeight - 40) + cameraY + 20;
                            fireActor.atEnd = false;
                            fireActor.visible = true;
                        }
                        if(--timer > 0 && !keyHeld)
                            break;
                        fireActor.visible = false;
                        state = 51;
                        break;

                    // Level exit: scroll down and slide the panel up, then load the next level or
                    // end the demo.
                    case 20:
                        updatePopups();
                        cameraY += 2;
                        panelOffset--;
                        if(cameraY > levelHeight)
                        {
                            if(demoLevels <= levelIndex + 1 && demoMode)
                            {
                                releaseLevelData();
                                state = 101;
                                loadState();
                                break;
                            }
                            // levelIndex is advanced here, and the new index is saved as reached
                            // when it counts.
                            if(demoLevels > ++levelIndex || !demoMode)
                                updateMaxLevel(levelIndex);
                            releaseLevelData();
                            state = 98;
                            loadState();
                        }
                        break;

                    // States 30 and 31: when the player's animation ends a life is lost, then
                    // after 20 ticks state 40 decides between respawn and game over.
                    case 30:
                        updateGame();
                        player.applyBounds();
                        if(player.atEnd)
                        {
                            timer = 20;
                            hudFlashTimer = 20;
                            lives--;
                            state = 31;
                        }
                        break;

                    case 31:
                        updateGame();
                        player.applyBounds();
                        if(--timer <= 0)
                            state = 40;
                        break;

                    case 33:
                        updateGame();
                        player.applyBounds();
                        if(player.atEnd)
                        {
                            // Move the player to the next teleport in the chain
                            player.platform = player.platform.nextPlatform;
                            player.prevX = player.posX = player.platform.x1;
                            player.prevY = player.posY = player.groundY = player.platform.y1 - 1;
                            player.atEnd = false;
                            player.visible = false;
                            state = 34;
                        }
                        break;

                    // Glides the view to the teleport's destination. Each tick steps 1 px per axis
                    // toward the target, plus 2 px along the longer axis and a proportional step
                    // on the other. With 19 and 9 px to go, that is 3 px in x and 1 in y.
                    case 34:
                        updateGame();
                        player.applyBounds();
                        targetCameraX = player.prevX - (screenWidth >> 1);
                        targetCameraY = player.prevY - (screenHeight >> 1);
                        if(targetCameraX < 0)
                            targetCameraX = 0;
                        if(targetCameraY < 0)
                            targetCameraY = 0;
                        if(targetCameraX >= maxCameraX)
                            targetCameraX = maxCameraX;
                        if(targetCameraY >= maxCameraY)
                            targetCameraY = maxCameraY;
                        if(targetCameraX < cameraX)
                            cameraX--;
                        if(targetCameraX > cameraX)
                            cameraX++;
                        if(targetCameraY < cameraY)
                            cameraY--;
                        if(targetCameraY > cameraY)
                            cameraY++;
                        // Within 2 px on both axes the view snaps to the target, and the player
                        // reappears for the arrival animation.
                        if(targetCameraX - 2 <= cameraX && targetCameraX + 2 >= cameraX && targetCameraY - 2 <= cameraY && targetCameraY + 2 >= cameraY)
                        {
                            cameraX = targetCameraX;
                            cameraY = targetCameraY;
                            player.animState = 15;
                            player.visible = true;
                            state = 35;
                            break;
                        }
                        drawX = targetCameraX - cameraX;
                        drawY = targetCameraY - cameraY;
                        if(abs(drawX) > abs(drawY))
                        {
                            drawY = 2 * drawY / drawX;
                            drawX = drawX > 0 ? 2 : -2;
                        } else
                        {
                            drawX = 2 * drawX / drawY;
                            drawY = drawY > 0 ? 2 : -2;
                        }
                        cameraX += drawX;
                        cameraY += drawY;
                        break;

                    // After the arrival animation, play resumes with the player falling from the
                    // teleport.
                    case 35:
                        updateGame();
                        player.applyBounds();
                        if(player.atEnd)
                        {
                            state = 0;
                            player.falling = true;
                            player.platform = null;
                        }
                        break;

                    case 40:
                        // Respawn brings back everything except collected lives and point bonuses.
                        // Actors set to null stay removed. flashCounter 40 gives 40 ticks in which
                        // contact deaths are ignored.
                        if(lives > 0)
                        {
                            loopIndex = 0;
                            while(loopIndex < actors.length)
                            {
                                if(actors[loopIndex] != null && (actors[loopIndex].kind != Player.KIND_RIDER || actors[loopIndex].rideMode == 1 || actors[loopIndex].rideMode == 2))
                                {
                                    actors[loopIndex].reset();
                                    actors[loopIndex].visible = true;
                                }
                                loopIndex++;
                            }
                            player.reset();
                            player.visible = true;
                            bracing = false;
                            flashCounter = 40;
                            clampCamera();
                            hudFlashTimer = 20;
                            state = 0;
                            break;
                        }
                        // Without lives, the game over box shows for 30 ticks.
                        timer = 30;
                        state = 50;
                        break;

                    // The panel slides away, and a held key skips the wait.
                    case 50:
                        if(panelOffset >= -12)
                            panelOffset--;
                        if(--timer >= 0 && !keyHeld)
                            break;
                        state = 51;
                        break;

                    // The game is over, so the hiscore check decides between name entry and the
                    // main menu.
                    case 51:
                        keyCode = -15;
                        ready = false;
                        inGame = false;
                        modeKey = 1;
                        menuPage = 0;
                        paused = false;
                        enterHiscore();
                        break;

                    // Shows the server place until the timer runs out or a key arrives, then the
                    // hiscores.
                    case 60:
                        screenTimer -= 50;
                        if(screenTimer > 0 && keyCode == -15)
                            break;
                        menuPage = 2;
                        buildMenu();
                        keyCode = -15;
                        break;

                    case 70:
                        handleMenuKey();
                        break;

                    case 80:
                        handleNameKey();
                        break;

                    // Loading screen timer: when it ends or a key arrives, the level is built.
                    case 98:
                        screenTimer--;
                        if(screenTimer > 0 && keyCode == -15)
                            break;
                        state = 0;
                        loadState();
                        break;

                    // Second splash, then the main menu.
                    case 99:
                        screenTimer -= 50;
                        if(screenTimer > 0 && keyCode == -15)
                            break;
                        keyCode = -15;
                        logoFrame = null;
                        ready = false;
                        showMainMenu();
                        break;

                    // First splash, then the second one.
                    case 100:
                        screenTimer -= 50;
                        if(screenTimer > 0 && keyCode == -15)
                            break;
                        keyCode = -15;
                        logoFrame = null;
                        overlayFrame = null;
                        state = 99;
                        loadState();
                        break;

                    // Demo ended: after 50 ticks or a key, on to the hiscore check.
                    case 101:
                        screenTimer--;
                        if(screenTimer > 0 && keyCode == -15)
                            break;
                        modeKey = 1;
                        menuPage = 0;
                        paused = false;
                        enterHiscore();
                        break;

                    default:
                        break;
                    }
                }
                catch(Exception exception2) { }
                // Painting into getGraphics and flushing is what shows each tick, since nothing
                // else calls repaint here.
                paint(getGraphics());
                flushGraphics();
            }
        }
    }

    int abs(int value)
    {
        return value >= 0 ? value : -value;
    }

    /**
     * Starts the loop thread once. A second call does nothing while gameThread is set.
     */
    public synchronized void startThread()
    {
        if(gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public synchronized void stopThread()
    {
        gameThread = null;
    }

    /**
     * Returns the value for key from /m.c, reading and caching the file on first use. Keys and
     * values are trimmed and lowercased, so callers pass lowercase keys and get lowercase text.
     * Returns null for keys it does not find, and the table stays empty if the resource cannot be
     * read.
     */
    static String lookupString(String key)
    {
        if(stringTable == null)
        {
            stringTable = new Hashtable();
            try
            {
                // Lines of key=value, '#' starts a comment
                stringStream = new DataInputStream(midlet.getClass().getResourceAsStream("/m.c"));
                int lineState = 0;
                String keyPart = "";
                String valuePart = "";
                int read;
                while((read = stringStream.read()) != -1)
                {
                    char letter = (char)read;
                    // A line is stored only when both parts are non-empty and a newline ends it,
                    // so a last line without a newline is not stored. The newline itself falls
                    // into the next key and is removed by trim.
                    if(letter == '\n')
                    {
                        lineState = 0;
                        if(keyPart.length() > 0 && valuePart.length() > 0)
                            stringTable.put(keyPart.trim().toLowerCase(), valuePart.trim().toLowerCase());
                        valuePart = "";
                        keyPart = "";
                    }
                    // Text after '#' is ignored up to the newline: "x=5 # speed" stores "5".
                    if(lineState == 2)
                        continue;
                    if(letter == '#')
                    {
                        lineState = 2;
                        continue;
                    }
                    // Every '=' is dropped and switches to the value, so a value cannot contain
                    // '='.
                    if(letter == '=')
                    {
                        lineState = 1;
                        continue;
                    }
                    if(lineState == 0)
                        keyPart = (new StringBuffer()).append(keyPart).append(letter).toString();
                    if(lineState == 1)
                        valuePart = (new StringBuffer()).append(valuePart).append(letter).toString();
                }
                stringStream.close();
            }
            catch(Exception exception) { }
            stringStream = null;
            System.gc();
        }
        return (String)stringTable.get(key);
    }

    /**
     * Reads one pack byte and undoes the shift set in the header, keeping the low 8 bits: with
     * cipherMode 1 and key 5, raw 0x10 gives 0x0B.
     */
    byte readByte()
        throws IOException
    {
        int raw = resourceStream.read();
        return (byte)(cipherMode == 1 ? raw - cipherKey & 0xff : raw + cipherKey & 0xff);
    }

    /**
     * Four shifted bytes in little-endian order: 0x10, 0x27, 0, 0 give 10000.
     */
    private int readInt()
        throws IOException
    {
        readValue = readByte() & 0xff;
        readValue |= (readByte() & 0xff) << 8;
        readValue |= (readByte() & 0xff) << 16;
        readValue |= (readByte() & 0xff) << 24;
        return readValue;
    }

    /**
     * Fills length shifted bytes and returns how many come before the first zero, which is the
     * length of a zero-padded name: "abc" followed by zeros gives 3.
     */
    private int readBytes(byte buffer[], int length)
        throws IOException
    {
        nonZeroCount = 0;
        countingNonZero = true;
        byteIndex = 0;
        while(byteIndex < length)
        {
            buffer[byteIndex] = readByte();
            if(buffer[byteIndex] != 0)
            {
                if(countingNonZero)
                    nonZeroCount++;
            } else
            {
                countingNonZero = false;
            }
            byteIndex++;
        }
        return nonZeroCount;
    }

    /**
     * Little-endian int from the unshifted header bytes.
     */
    int readRawInt()
        throws Exception
    {
        readValue = resourceStream.read() & 0xff;
        readValue |= (resourceStream.read() & 0xff) << 8;
        readValue |= (resourceStream.read() & 0xff) << 16;
        readValue |= (resourceStream.read() & 0xff) << 24;
        return readValue;
    }

    /**
     * Loads every image named in imageNames from the pack /0. After a 30-byte header come 22-byte
     * directory entries (10-byte name, data size, offset and one more int), then the data of each
     * entry in directory order. It reads sequentially, decoding wanted entries and skipping the
     * others. Any error closes the stream, keeping the images loaded so far.
     */
    public void loadImages()
    {
        try
        {
            resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream("/0"));
            resourceStream.read(headerBuffer, 0, 6);
            // Without the six-byte tag nothing is loaded.
            if(!(new String(headerBuffer, 0, 6)).equals("IMGRES"))
            {
                resourceStream.close();
                return;
            }
            readRawInt();
            imageCount = readRawInt();
            cipherMode = (byte)resourceStream.read();
            cipherKey = (byte)resourceStream.read();
            resourceStream.read(headerBuffer, 0, 10);
            readRawInt();
            loadProgress += 30;
            // Entries beyond the 65 slots are not read into the directory tables.
            if(imageCount > images.length)
                imageCount = images.length;
            // Read the directory and match entries to the requested image names
            imageIndex = 0;
            while(imageIndex < imageCount)
            {
                nonZeroCount = readBytes(headerBuffer, headerBuffer.length);
                dataSizes[imageIndex] = readInt();
                dataOffsets[imageIndex] = readInt();
                imageSlots[imageIndex] = -1;
                readInt();
                // Names compare in lowercase, and a requested name longer than the 10-byte field
                // cannot match.
                imageName = (new String(headerBuffer, 0, nonZeroCount)).toLowerCase();
                byteIndex = 0;
                while(byteIndex < imageNames.length)
                {
                    // A match clears the request, so each requested name fills one slot, from the
                    // first directory entry carrying it.
                    if(imageNames[byteIndex] != null && imageNames[byteIndex].equals(imageName))
                    {
                        imageSlots[imageIndex] = byteIndex;
                        imageNames[byteIndex] = null;
                        break;
                    }
                    byteIndex++;
                }
                imageIndex++;
                loadProgress += 22;
            }
            imageName = null;
            // Entry data is read into this 7120-byte buffer; a larger entry throws and ends
            // loading.
            imageBuffer = new byte[7120];
            imageIndex = 0;
            while(imageIndex < imageCount)
            {
                if(imageSlots[imageIndex] != -1)
                {
                    readBytes(imageBuffer, dataSizes[imageIndex]);
                    images[imageSlots[imageIndex]] = Image.createImage(imageBuffer, 0, dataSizes[imageIndex]);
                    System.gc();
                } else
                {
                    resourceStream.skip(dataSizes[imageIndex]);
                }
                loadProgress += dataSizes[imageIndex];
                imageIndex++;
            }
            resourceStream.close();
            resourceStream = null;
            imageBuffer = null;
            System.gc();
        }
        catch(Exception exception) { try { resourceStream.close(); } catch(Exception exception2) { } }
    }

    /**
     * Draws up to the first 32 characters of text with the bitmap font at (x, y).
     */
    static void drawText(String text, int x, int y)
    {
        textLength = text.length();
        if(textLength > textBuffer.length)
            textLength = textBuffer.length;
        charIndex = 0;
        while(charIndex < textLength)
        {
            textBuffer[charIndex] = text.charAt(charIndex);
            charIndex++;
        }
        drawTextRun(0, textLength, x, y);
    }

    /**
     * Maps textChar to a glyph index: digits to 0 to 9, letters of either case to 10 to 35, listed
     * punctuation to 36 to 44, and any other character, space included, to 0. The tab characters
     * instead move textX to the next stop.
     */
    static void mapCharToGlyph()
    {
        glyphIndex = 0;
        // '^', '&' and '%' are tab stops
        if(textChar == '^')
        {
            // '^' rounds textX up to a multiple of 25: 30 becomes 50, while 25 stays.
            int stop = textX / 25 * 25;
            if(textX != stop)
                stop += 25;
            textX = stop;
        } else
        if(textChar == '&')
        {
            // '&' and '%' round up to a multiple of 14, so "1.&" puts a hiscore name at 14.
            int stop = textX / 14 * 14;
            if(textX != stop)
                stop += 14;
            textX = stop;
        } else
        if(textChar == '%')
        {
            int stop = textX / 14 * 14;
            if(textX != stop)
                stop += 14;
            textX = stop;
        } else
        if(textChar >= '0' && textChar <= '9')
            glyphIndex = textChar - 48;
        else
        if(textChar == '#')
            glyphIndex = 36;
        else
        if(textChar == '.')
            glyphIndex = 37;
        else
        if(textChar == ':')
            glyphIndex = 38;
        else
        if(textChar == '_')
            glyphIndex = 39;
        else
        if(textChar == ',')
            glyphIndex = 40;
        else
        if(textChar == '*')
            glyphIndex = 41;
        else
        if(textChar == '@')
            glyphIndex = 42;
        else
        if(textChar == '(')
            glyphIndex = 43;
        else
        if(textChar == ')')
            glyphIndex = 44;
        else
        if(textChar >= 'a' && textChar <= 'z')
            glyphIndex = textChar - 97 + 10;
        else
        if(textChar >= 'A' && textChar <= 'Z')
            glyphIndex = textChar - 65 + 10;
    }

    /**
     * Draws length characters of textBuffer from start. Each glyph is drawn by clipping an
     * 8-px-high box and shifting the whole font image so that glyph falls inside it.
     */
    static void drawTextRun(int start, int length, int x, int y)
    {
        try
        {
            textX = 0;
            charIndex = 0;
            while(charIndex < length)
            {
                textChar = textBuffer[charIndex + start];
                mapCharToGlyph();
                if(textChar != '^' && textChar != '&' && textChar != '%')
                {
                    // Spaces are not drawn but still advance by glyph 0's width, 8 px.
                    if(textChar != ' ')
                    {
                        setClip(textX + x, y, glyphWidth[glyphIndex], 8);
                        drawImage(fontImageIndex, textX + x - glyphX[glyphIndex], y - glyphY[glyphIndex]);
                    }
                    textX += glyphWidth[glyphIndex];
                    if(glyphWidth[glyphIndex] > 9)
                        textX--;
                }
                charIndex++;
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Width in pixels of text as drawTextRun would draw it, without the 32-character cut. "AB"
     * measures 8 + 7 = 15. Tab stops count through textX, so "1. ^" measures 25.
     */
    static int measureText(String text)
    {
        textX = 0;
        textLength = text.length();
        charIndex = 0;
        while(charIndex < textLength)
        {
            textChar = text.charAt(charIndex);
            mapCharToGlyph();
            if(textChar != '^' && textChar != '&' && textChar != '%')
            {
                textX += glyphWidth[glyphIndex];
                if(glyphWidth[glyphIndex] > 9)
                    textX--;
            }
            charIndex++;
        }
        return textX;
    }

    /**
     * Adds a row, dropping one leading space, which wrapped lines can start with.
     */
    void addMenuItem(String s)
    {
        if(menuItems == null)
            menuItems = new Vector();
        menuItems.addElement(s.charAt(0) == ' ' ? s.substring(1) : s);
    }

    /**
     * Splits s into rows that fit screenWidth - 16 px and adds each as a menu row. Lines break
     * after a space, comma, period or '@'. innerIndex holds the width up to the last break, so the
     * word being built carries its width onto the next line. A word with nothing before it on its
     * line is emitted alone.
     */
    void wrapText(String s)
    {
        textWidth = s.length();
        tempText = "";
        wordBuffer = "";
        innerIndex = 0;
        textX = 0;
        loopIndex = 0;
        while(loopIndex < textWidth)
        {
            textChar = s.charAt(loopIndex);
            mapCharToGlyph();
            wordBuffer = (new StringBuffer()).append(wordBuffer).append(textChar).toString();
            textX += glyphWidth[glyphIndex];
            bonusWidth = screenWidth - 16;
            if(textX >= bonusWidth)
            {
                if(tempText.length() > 0)
                {
                    addMenuItem(tempText);
                    tempText = "";
                } else
                {
                    addMenuItem(wordBuffer);
                    wordBuffer = "";
                }
                textX -= innerIndex;
            }
            if(textChar == ' ' || textChar == ',' || textChar == '.' || textChar == '@')
            {
                tempText = (new StringBuffer()).append(tempText).append(wordBuffer).toString();
                wordBuffer = "";
                innerIndex = textX;
            }
            loopIndex++;
        }
        if(tempText.length() + wordBuffer.length() > 0)
            addMenuItem((new StringBuffer()).append(tempText).append(wordBuffer).toString());
        // textWidth held the string length above; resetting it makes paint measure the rows.
        textWidth = 0;
    }

    /**
     * Adds a row with its Boolean value; menuToggles must exist, as startMenu creates it for
     * toggle menus.
     */
    void addToggleItem(String s, boolean value)
    {
        addMenuItem(s);
        menuToggles.addElement(new Boolean(value));
    }

    void showMainMenu()
    {
        menuPage = 0;
        buildMenu();
    }

    /**
     * Rebuilds the menu for menuPage, with ticks paused meanwhile. A set paused flag redirects to
     * the pause menu and is cleared.
     */
    void buildMenu()
    {
        if(paused)
            menuPage = 10;
        paused = false;
        active = false;
        switch(menuPage)
        {
        case 0:
            // Without deeCheat the list goes up to the saved highest level.
            if(deeCheat)
                maxLevel = levelCount;
            else
                maxLevel = loadMaxLevel();
            startMenu("Miner", true, false);
            addMenuItem("New game");
            addMenuItem(screenWidth <= 100 ? "Select lvl" : "Select level");
            addMenuItem("Hiscores");
            addMenuItem("Options");
            addMenuItem("Help");
            addMenuItem("About");
            addMenuItem("Quit");
            menuBack = false;
            break;

        case 1:
            active = false;
            startMenu("Select level", true, false);
            // The list runs from the highest reached level down to level 1.
            for(int level = maxLevel; level >= 0; level--)
            {
                levelNameBuffer = levelNames[level];
                if(levelNameBuffer == null)
                    levelNameBuffer = " ";
                // Long names are cut: at 128 px, names of 11 or more characters keep 9 and get
                // "...".
                if((levelNameBuffer.length() + 5) * 8 >= screenWidth)
                    levelNameBuffer = (new StringBuffer()).append(levelNameBuffer.substring(0, screenWidth / 8 - 7)).append("...").toString();
                // One-digit numbers get a space so both forms reach the '^' stop at 25: "1. " and
                // "10." both measure 17.
                if(level < 10)
                    addMenuItem((new StringBuffer()).append(level + 1).append(". ^").append(levelNameBuffer).toString());
                else
                    addMenuItem((new StringBuffer()).append(level + 1).append(".^").append(levelNameBuffer).toString());
            }
            menuBack = false;
            break;

        case 2:
            active = false;
            menuBack = true;
            startMenu("Hiscores", false, false);
            loadHiscores();
            break;

        case 10:
            active = false;
            menuBack = false;
            startMenu("Pause menu", true, false);
            addMenuItem("Resume");
            addMenuItem("Exit level");
            addMenuItem("Options");
            addMenuItem("Help");
            addMenuItem("Quit");
            break;

        default:
            break;
        }
        active = true;
    }

    /**
     * Stores the toggles and returns to the main menu, or to the pause menu when paused is set.
     * Sound ON is stored as 0 and Vibra ON as 1.
     */
    void saveOptions()
    {
        soundOption = menuToggleAt(0) ? 0 : 1;
        vibraOption = menuToggleAt(1) ? 1 : 0;
        saveRecord(soundKey, soundOption);
        saveRecord(vibraKey, vibraOption);
        menuPage = 0;
        buildMenu();
    }

    /**
     * Writes the score into the slot chosen by enterHiscore and shows the hiscores. The name "qqq"
     * also sets deeCheat.
     */
    void submitScore(String name)
    {
        playerName = name;
        if(name.equals("qqq"))
            deeCheat = true;
        writeRecord(recordSlot, 0, score);
        menuPage = 2;
        buildMenu();
    }

    void backToMenu()
    {
        menuPage = 0;
        buildMenu();
    }

    /**
     * Pages 1 to 3 return to the main menu, or the pause menu when paused is set; any other page
     * exits the MIDlet.
     */
    void handleBack()
    {
        switch(menuPage)
        {
        case 1:
        case 2:
        case 3:
            resetMenuState();
            buildMenu();
            break;

        default:
            midlet.exit();
            break;
        }
    }

    /**
     * Acts on the chosen row of menuPage. Main menu rows are new game, level select, hiscores,
     * options, help, about, and quit for any other row.
     */
    void handleMenuSelect(int index)
    {
        switch(menuPage)
        {
        case 0:
            // A new game starts at level index 0 with 3 lives and 0 points, through the loading
            // screen.
            if(index == 0)
            {
                resetMenuState();
                releaseLevelData();
                state = 98;
                score = 0;
                maxLevel = 0;
                levelIndex = 0;
                lives = 3;
                loadState();
                break;
            }
            if(index == 1)
            {
                menuPage = 1;
                buildMenu();
                break;
            }
            if(index == 2)
            {
                menuPage = 2;
                buildMenu();
                break;
            }
            // Options, help and about use page 1 so that back returns to the main menu. Help and
            // about are cursorless pages whose select also goes back.
            if(index == 3)
            {
                menuPage = 1;
                active = false;
                startMenu("Options", true, true);
                addToggleItem("Sound", soundOption == 0);
                addToggleItem("Vibra", vibraOption == 1);
                addToggleItem("Back", false);
                menuBack = false;
                active = true;
                break;
            }
            if(index == 4)
            {
                menuPage = 1;
                active = false;
                startMenu("Help", false, false);
                wrapText(lookupString("hlp"));
                menuBack = true;
                active = true;
                break;
            }
            if(index == 5)
            {
                menuPage = 1;
                active = false;
                startMenu("About", false, false);
                wrapText(lookupString("about"));
                menuBack = true;
                active = true;
                break;
            }
            midlet.exit();
            break;

        case 1:
            {
                // Levels are listed from the highest down
                int level = maxLevel - menuCursor;
                resetMenuState();
                releaseLevelData();
                state = 98;
                score = 0;
                active = true;
                levelIndex = level;
                lives = 3;
                loadState();
                break;
            }

        case 3:
            resetMenuState();
            buildMenu();
            break;

        // Any pause menu row sets paused, so pages opened from it return to the pause menu.
        case 10:
            paused = true;
            // Resume moves the level clock and the bracing start forward by the pause length, so
            // time spent paused is not counted.
            if(index == 0)
            {
                levelStartTime += System.currentTimeMillis() - pauseStart;
                bracingStart += System.currentTimeMillis() - pauseStart;
                resetMenuState();
                state = 0;
                active = true;
                break;
            }
            if(index == 1)
            {
                active = false;
                releaseLevelData();
                menuPage = 0;
                paused = false;
                buildMenu();
                break;
            }
            // Options and help reuse the main menu handlers.
            if(index == 2)
            {
                menuPage = 0;
                handleMenuSelect(3);
                break;
            }
            if(index == 3)
            {
                menuPage = 0;
                handleMenuSelect(4);
                break;
            }
            midlet.exit();
            break;

        default:
            break;
        }
    }

    /**
     * Resets the page to the main menu and runs the collector.
     */
    void resetMenuState()
    {
        menuPage = 0;
        System.gc();
    }

    /**
     * Decides whether the score makes the table. It looks for the lowest stored score below it:
     * with seeds 1100 to 2000 and score 1500, the 1100 record is chosen for overwriting and name
     * entry opens. A score of 900 finds none and returns to the menu. An empty table adds a new
     * record.
     */
    void enterHiscore()
    {
        boolean hasScores = false;
        int lowestScore = score;
        recordSlot = 32000;
        openRecordEnumeration("*");
        int id;
        while((id = nextRecord()) != -1)
        {
            if(recordKind == 0 && recordScore > 0 && recordName.charAt(0) != '#')
            {
                hasScores = true;
                if(recordScore < lowestScore)
                {
                    recordSlot = id;
                    lowestScore = recordScore;
                }
            }
        }
        if(hasScores && recordSlot == 32000)
        {
            menuPage = 0;
            buildMenu();
        } else
        {
            active = false;
            startNameEntry("NAME:");
            active = true;
        }
    }

    /**
     * Filter method that accepts every record.
     */
    public boolean matches(byte data[])
        throws IllegalArgumentException
    {
        return true;
    }

    /**
     * Comparator that ranks all records equal.
     */
    public int compare(byte first[], byte second[])
    {
        return 0;
    }

    /**
     * Starts an enumeration over the record store for nextRecord; on failure the previous
     * enumerator stays.
     */
    void openRecordEnumeration(String filter)
    {
        try
        {
            recordFilter = filter;
            recordEnumerator = recordStore.enumerateRecords(null, this, false);
        }
        catch(Exception exception) { }
    }

    /**
     * Reads the next record into recordKind, recordScore and recordName and returns its id, or -1
     * at the end. A record that fails to read also returns -1, which ends the caller's loop.
     */
    int nextRecord()
    {
        try
        {
            if(!recordEnumerator.hasNextElement())
                return -1;
            int next = recordEnumerator.nextRecordId();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(next)));
            recordKind = in.readInt();
            recordScore = in.readInt();
            recordName = in.readUTF();
            return next;
        }
        catch(Exception exception)
        {
            return -1;
        }
    }

    /**
     * Returns the value of the first settings record of that kind, or 0 when none exists.
     */
    int findRecordScore(int kind)
    {
        openRecordEnumeration("#");
        while(nextRecord() != -1)
        {
            if(recordName.charAt(0) == '#' && recordKind == kind)
                return recordScore;
        }
        return 0;
    }

    /**
     * Overwrites the last settings record of that kind, or adds one when none exists (-1), stored
     * under the name "#".
     */
    void saveRecord(int kind, int value)
    {
        int slot = -1;
        openRecordEnumeration("#");
        int id;
        while((id = nextRecord()) != -1)
        {
            if(recordName.charAt(0) == '#' && recordKind == kind)
                slot = id;
        }
        String savedName = playerName;
        playerName = "#";
        writeRecord(slot, kind, value);
        playerName = savedName;
    }

    int loadMaxLevel()
    {
        return findRecordScore(levelKey);
    }

    /**
     * Saves level as the highest reached when no level record exists or the stored one is not
     * higher. The scan stops at the first level record.
     */
    void updateMaxLevel(int level)
    {
        int slot = -1;
        int best = 0;
        openRecordEnumeration("#");
        int id;
        while((id = nextRecord()) != -1 && slot == -1)
        {
            if(recordName.charAt(0) == '#' && recordKind == levelKey)
            {
                slot = id;
                if(best < recordScore)
                    best = recordScore;
            }
        }
        if(best <= level || slot == -1)
        {
            playerName = "#";
            writeRecord(slot, levelKey, level);
        }
    }

    /**
     * Adds up to nine hiscore rows, best first, as rank, name padded to 3 and score padded to 5
     * digits, such as "1.&abc%00850". Scores are keys of a Hashtable, so records with equal scores
     * show only one name.
     */
    void loadHiscores()
    {
        Hashtable scores = new Hashtable();
        openRecordEnumeration("*");
        while(nextRecord() != -1)
        {
            if(recordKind == 0 && recordScore >= 0 && recordName.charAt(0) != '#')
            {
                scores.put(new Integer(recordScore), recordName);
                if(recordName.equals("qqq"))
                    deeCheat = true;
            }
        }
        sortedScores = new int[scores.size()];
        Enumeration keys = scores.keys();
        for(int i = 0; i < sortedScores.length; i++)
            sortedScores[i] = ((Integer)keys.nextElement()).intValue();
        quickSort(0, sortedScores.length - 1);
        int index = sortedScores.length - 1;
        for(int rank = 0; rank < 9 && index >= 0; rank++, index--)
        {
            String name = (String)scores.get(new Integer(sortedScores[index]));
            if(name.length() < 2)
                name = (new StringBuffer()).append(name).append(" ").toString();
            if(name.length() < 3)
                name = (new StringBuffer()).append(name).append(" ").toString();
            String digits = (new StringBuffer()).append(sortedScores[index]).toString();
            if(sortedScores[index] < 10)
                digits = (new StringBuffer()).append("0").append(digits).toString();
            if(sortedScores[index] < 100)
                digits = (new StringBuffer()).append("0").append(digits).toString();
            if(sortedScores[index] < 1000)
                digits = (new StringBuffer()).append("0").append(digits).toString();
            if(sortedScores[index] < 10000)
                digits = (new StringBuffer()).append("0").append(digits).toString();
            addMenuItem((new StringBuffer()).append(rank + 1).append(".&").append(name).append("%").append(digits).toString());
        }
        sortedScores = null;
        System.gc();
    }

    /**
     * Partitions around the last element. high moves down past larger values and low moves up past
     * smaller ones, and the pair is swapped. When they meet, that last swap is undone and the
     * pivot is exchanged into low, whose index is returned.
     */
    int partition(int left, int right)
    {
        int pivot = sortedScores[right];
        int low = left - 1;
        int high = right;
        while(true)
        {
            high--;
            if(sortedScores[high] > pivot && high != low + 1)
                continue;
            do
            {
                low++;
            } while(sortedScores[low] < pivot && low != high - 1);
            int swap = sortedScores[low];
            sortedScores[low] = sortedScores[high];
            sortedScores[high] = swap;
            if(low >= high)
            {
                sortedScores[high] = sortedScores[low];
                sortedScores[low] = sortedScores[right];
                sortedScores[right] = swap;
                return low;
            }
        }
    }

    /**
     * Sorts sortedScores ascending between left and right inclusive.
     */
    void quickSort(int left, int right)
    {
        if(left < right)
        {
            int middle = partition(left, right);
            quickSort(left, middle - 1);
            quickSort(middle + 1, right);
        }
    }

    /**
     * Stores kind, value and playerName as int, int and UTF string. An id of 32000 or -1 adds a
     * new record; any other id overwrites that record. Errors are ignored.
     */
    void writeRecord(int id, int kind, int value)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeInt(kind);
            out.writeInt(value);
            out.writeUTF(playerName);
            byte data[] = baos.toByteArray();
            if(id != 32000 && id != -1)
                recordStore.setRecord(id, data, 0, data.length);
            else
                recordStore.addRecord(data, 0, data.length);
        }
        catch(Exception exception) { }
    }
}
