/*
 * Runs the whole game on one full-screen canvas: startup splash, logo and loading screens, level
 * play, the scripted death, teleport, level-exit and ending sequences, list menus and three-letter
 * name entry, all chosen by the static mode value. startThread launches run, which ticks about
 * every 50 ms, advances the state machine for the current mode and then repaints, while paint
 * draws whatever that mode shows and key events only record the last key. reloadLevel builds a
 * level from the map resource in a counting pass and a filling pass. It takes sprite definitions
 * and text from the key=value resource read by lookupString, and fills queued image slots from the
 * encoded pack through loadImages. Nearly all working state is held in static fields that update
 * and paint code both reuse as scratch, and the owner object in miner must be set and initArrays
 * called before open.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

  /**
   * When true, the startup splash also loads a second image and draws it under the main splash,
   * separated by a line.
   */
  boolean mojEnabled = false;
  /**
   * Tick budget for timed screens: modes 100 and 99 subtract 50 per tick, so 2000 lasts about 40
   * ticks, while modes 98 and 101 subtract 1 per tick.
   */
  static int waitTicks = 2000;

  /**
   * Layer ids passed to drawLayer, which pairs LAYER_BACK, LINE, WIRE, SPIKE, PANEL, GATE, TOP and
   * OVERLAY with object types; the order of the drawLayer calls in reloadLevel, not these values,
   * decides what lands on top.
   */
  static final int LAYER_BACK = 0;
  static final int LAYER_LINE = 1;
  static final int LAYER_ANIM = 2;
  static final int LAYER_SPIKE = 3;
  static final int LAYER_PANEL = 4;
  static final int LAYER_ROPE = 5;
  static final int LAYER_PLATE = 6;
  static final int LAYER_WIRE = 7;

  static final int LAYER_TRAP = 11;
  static final int LAYER_GATE = 12;
  static final int LAYER_ARROW = 13;
  static final int LAYER_LIGHT = 14;
  static final int LAYER_FIRE = 15;
  static final int LAYER_MAN = 16;

  static final int LAYER_OVERLAY = 50;
  static final int LAYER_TOP = 51;

  static int[] stepTable = { 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30 };
  static int[] arcTable = { 3, 6, 9, 11, 13, 15, 16, 17, 16, 15, 13, 11, 9, 6, 3 };

  /**
   * Owner of settings, menu state and level progress; it must be assigned before any method that
   * reads it, including log.
   */
  static Miner miner;
  Display display;
  Thread gameThread;
  /**
   * Pixel distance handed to player.nudge and player.boost for each direction or boost key
   * processed in a tick.
   */
  static int snap = 4;

  /**
   * Parsed key=value strings, built lazily by lookupString; setting it to null frees it and makes
   * the next lookup read the whole resource again.
   */
  static Hashtable stringTable = null;
  static Hashtable frameCache = null;

  static AnimatedSprite panelStart = null;
  static AnimatedSprite panelMid = null;
  static AnimatedSprite panelEnd = null;
  static AnimatedSprite splash = null;
  static AnimatedSprite mojo = null;
  static AnimatedSprite headIcon = null;

  /**
   * Sprite tables indexed by object variant: blocks and spikes use six entries per variant,
   * spinners seven, and ropes, presses, lifts, wires and teleports two, an even entry and an odd
   * second piece.
   */
  static AnimatedSprite[] blockSprites = null;
  static AnimatedSprite[] segmentSprites = null;
  static AnimatedSprite[] moveSprites = null;
  static AnimatedSprite[] wireSprites = null;
  static AnimatedSprite[] spikeSprites = null;
  static AnimatedSprite[] spinnerSprites = null;
  static AnimatedSprite[] pressSprites = null;
  static AnimatedSprite[] teleportSprites = null;
  static AnimatedSprite[] liftSprites = null;
  static AnimatedSprite sprite = null;

  /**
   * Image slots shared by sprites through their imageIndex; a non-null imageNames entry marks a
   * slot queued for the next loadImages call.
   */
  static Image[] images = null;
  static String[] imageNames = null;
  /**
   * The top five image slots are reserved in initArrays for the logo, the splash, the second
   * splash image, the background tile and the font.
   */
  static int lastIndex, splashIndex, mojIndex, fontIndex, bgIndex, imageId;

  // Glyph widths of the bitmap font, in font image order
  static int[] widths = { 8, 5, 8, 8, 7, 8, 8, 7, 8, 8, 8, 7, 8, 8, 7, 7, 8, 8, 4, 8, 8, 7, 10, 8, 8, 7, 8, 8, 7, 8, 8, 8,
      10, 8, 8, 7, 7, 4, 4, 6, 4, 9, 9, 4, 4 };
  /**
   * Start x of each glyph inside the font image, the running sum of widths filled in by
   * initArrays.
   */
  static int[] offsets = new int[widths.length];

  Actor[] actors = null;
  Actor actor = null;
  static Actor player = null;
  Actor fire = null;
  static Hashtable animTable = null;
  int slot = 0;
  static String tmpStr;
  static String wordStr;
  /**
   * HUD layout values; panelSlide is the panel's vertical offset, kept between -12 (hidden) and 0
   * (shown) on short screens, and panelVel is its change per tick.
   */
  static int hudX, shake, hudWidth, panelHeight, panelSlide, panelVel;

  static LevelObject[] objects = null;
  static LevelObject obj = null;
  static LevelObject curObj = null;
  static Vector floatingTexts = null;
  FloatingText floater = null;

  /**
   * Level size in pixels, capped at 220 on each axis while loading; camX and camY are the view
   * origin and maxCamX and maxCamY its upper clamp.
   */
  static int levelWidth = -1, levelHeight = -1, camX = 0, camY = 0, targetX = 0, targetY = 0, maxCamX = 0, maxCamY = 0,
      screenWidth = 0, screenHeight = 0;
  int levelIndex = 0;
  int objCount, actorCount;

  /**
   * Shared scratch values reused by many methods, paint included; a callee that writes idx, pos or
   * cursor while its caller loops on them changes the caller's loop.
   */
  static int idx, pos, cursor, drawX, drawY, x1, y1, x2, y2, tmpInt, topY, pass, reservedInt;
  static int computedWidth, vertOffset, padding, padding2, tmpWidth, stepX, stepY, selIndex, bonus;
  int objType, objVariant, halfW, halfH;
  int playerScrX = 0, playerScrY = 0, platformCount = 0;

  /**
   * level holds the last parsed sprite definition list, not level data.
   */
  static Vector frames, numList, level;
  int score = 0, lives = 0;
  /**
   * itemsLeft starts at totalItems, the number of unvisited platform segments counted while the
   * background was drawn; run ends the level when it reaches zero.
   */
  static int itemsLeft, totalItems, countdown;
  boolean spareFlag, ready;
  /**
   * -15 is the sentinel for no pending key; handlers set keyCode back to it once a press has been
   * consumed.
   */
  static int keyCode = -15, keyState = 0;
  /**
   * Ticks of flicker after a respawn; while non-zero, contact with enemies does not start a death.
   */
  int invulnTicks = 0;

  static Random random = null;
  /**
   * levelStart is the wall-clock start that timeLeft is derived from; onMenuPress records when the
   * menu key left play.
   */
  static long levelStart, onMenuPress, pauseTime;
  long timeLimit, timeLeft, holdStart, hintTime = 0L;
  static int mode;
  static int flashTicks = 0;
  long spareStamp, spareDelay, spareSpan;

  /**
   * Staging buffer for drawCharBuf; drawString copies at most its 100 characters.
   */
  static char[] charBuf = null;
  static boolean running = false;
  boolean inGame = false;
  Actor flameActor = null;
  boolean chasing = false;

  static Image bgImage = null;
  /**
   * screenG is the Graphics handed to paint; buffer draws into the level background image.
   */
  static Graphics screenG = null, target = null, buffer = null;

  static String levelName = null;
  static Vector menuItems = null, menuToggles = null;
  static int menuSel = 0;
  static String titleText = "";
  static int menuTop, visibleRows, rowH, listTop;
  static boolean vertList = true, hasToggles = true, backOnly = false;
  /**
   * The three characters being edited on the name-entry screen.
   */
  static char[] nameChars = null;
  /**
   * Laid out as a 7-column, 4-row grid on the name-entry screen; '_' acts as delete and '.' stands
   * for a space.
   */
  static String alphabet = "abcdefghijklmnopqrstuvwxyz._";
  static int cursorCol, cursorRow, levelCount = 0;
  static String[] levelNames = null;
  static DataInputStream mapStream = null, strStream = null;

  char currentChar;
  int freeMemory = 0;
  static int memSpare = 0;
  static int memTicks = 0;
  static int useSound = 0;
  static String numBuf = null;
  static boolean keyHeld = false;
  long paintTime = 0L, paintEnd = 0L, tickMark = 0L, frameMark = 0L;

  static int charPos, strLen, penX, glyph;
  static char curCh;
  int numValue, digitPos, spareInt;

  Thread runThread = null;
  long lastTick = 0L;
  long now = 0L;
  int holdTicks, holdCount;

  DataInputStream resStream = null;
  static int resCount = 0;
  /**
   * Decoding settings read from the resource pack header and applied by readByte.
   */
  static byte cipherMode = 0, cipherKey = 0;
  static byte[] headerBuf = null;
  static int[] flags;
  static int[] sizes;
  static int[] slotIds;
  static String fileName = null;
  static byte[] fileBuf = null;
  static int loadProgress = 0;
  static int loops, ns, nl, intTmp;
  static boolean nonZero;

  GameCanvas() {}

  /**
   * Prints only when the owner's devMode flag is set.
   */
  static void log(String s) {
    if (miner.devMode)
      System.out.println(s);
  }

  /**
   * Called once before the first level opens: it builds the glyph offsets, allocates every sprite
   * and image table, caches level names and probes the sound classes. Widths 8, 5, 8 give offsets
   * 0, 8, 13. Errors in the first block are swallowed and leave the later tables unallocated.
   */
  static void initArrays() {
    try {
      pos = 0;
      for (int i = 0; i < widths.length; i++) {
        offsets[i] = pos;
        pos += widths[i];
      }

      charBuf = new char[100];
      blockSprites = new AnimatedSprite[6 * 20];
      segmentSprites = new AnimatedSprite[12];
      moveSprites = new AnimatedSprite[6];
      wireSprites = new AnimatedSprite[6];
      spikeSprites = new AnimatedSprite[6];
      spinnerSprites = new AnimatedSprite[7];
      pressSprites = new AnimatedSprite[6];
      teleportSprites = new AnimatedSprite[4];
      liftSprites = new AnimatedSprite[4];

      for (idx = 0; idx < blockSprites.length; idx++) {
        blockSprites[idx] = null;
      }
      for (idx = 0; idx < segmentSprites.length; idx++) {
        segmentSprites[idx] = null;
      }
      for (idx = 0; idx < moveSprites.length; idx++) {
        moveSprites[idx] = null;
      }
      for (idx = 0; idx < wireSprites.length; idx++) {
        wireSprites[idx] = null;
      }
      for (idx = 0; idx < spikeSprites.length; idx++) {
        spikeSprites[idx] = null;
      }
      for (idx = 0; idx < spinnerSprites.length; idx++) {
        spinnerSprites[idx] = null;
      }
      for (idx = 0; idx < pressSprites.length; idx++) {
        pressSprites[idx] = null;
      }
      for (idx = 0; idx < teleportSprites.length; idx++) {
        teleportSprites[idx] = null;
      }
      for (idx = 0; idx < liftSprites.length; idx++) {
        liftSprites[idx] = null;
      }

      images = new Image[55];

      imageNames = new String[images.length];
      for (idx = 0; idx < images.length; idx++) {
        images[idx] = null;
        imageNames[idx] = null;
      }
      lastIndex = images.length - 1;
      splashIndex = images.length - 2;
      mojIndex = images.length - 3;
      bgIndex = images.length - 4;
      fontIndex = images.length - 5;
      flags = new int[images.length];
      sizes = new int[images.length];
      slotIds = new int[images.length];

      headerBuf = new byte[10];
      nameChars = new char[3];

      // levelCount ends as the highest n-index that has a string, not the number of such strings,
      // so gaps in the numbering are allowed.
      for (idx = 0; idx < 100; idx++) {
        if (lookupString("n" + idx) != null)
          levelCount = idx;
      }

      // Names n0 to n39 are cached so the string table can be dropped; the loading screen indexes
      // this array by levelIndex.
      levelNames = new String[40];

      for (idx = 0; idx < levelNames.length; idx++) {
        levelNames[idx] = lookupString("n" + idx);
      }
      // Dropping the table frees memory now; the next lookupString call reads the resource again.
      stringTable = null;
      System.gc();

      floatingTexts = new Vector();

      // Mode 100 makes the first reloadLevel show the startup splash.
      mode = 100;

    } catch (Exception e) {}

    // useSound ends at 0 with no sound classes, 1 when only Sound exists, and 2 when DeviceControl
    // also works; Class.forName throws on a missing class, so each level is reached only after its
    // probe succeeds.
    useSound = 0;

    try {
      Class.forName("com.nokia.mid.sound.Sound");
      useSound = 1;
      try {
        Class.forName("com.nokia.mid.ui.DeviceControl");
        DeviceControl.setLights(0, 100);
        useSound = 2;
      } catch (Exception e) {}
    } catch (Exception e) {}
  }

  /**
   * Plays one fixed 1000 Hz, 100 ms tone when soundSetting is 0, and with level 2 support also
   * vibrates for 500 ms when vibraSetting is 1; failures are ignored.
   */
  static void playSound(int sound) {
    if (useSound == 1) {
      try {
        if (miner.soundSetting == 0)
          new Sound(1000, 100).play(1);
      } catch (Exception e) {}
    }
    if (useSound == 2) {
      try {
        if (miner.soundSetting == 0)
          new Sound(1000, 100).play(1);
        if (miner.vibraSetting == 1)
          DeviceControl.startVibra(50, 500);
      } catch (Exception e) {}
    }
  }

  /**
   * Masking the sign bit keeps the value non-negative, so the result lies between 0 and rng-1; rng
   * must be positive, and random exists only between a gameplay load and releaseResources.
   */
  static int randomInt(int rng) {
    return (random.nextInt() & 0x7fffffff) % rng;
  }

  /**
   * Starts a session: the canvas size becomes both the initial level size and the screen size,
   * lives reset to 3, and reloadLevel prepares whatever the current mode needs, the startup splash
   * while mode is still 100.
   */
  void open(Display display, int level) {
    this.display = display;
    levelIndex = level;
    levelWidth = screenWidth = getWidth();
    levelHeight = screenHeight = getHeight();
    lives = 3;
    reloadLevel();
  }

  /**
   * Drops everything loaded for a screen or level except the font image and its name, so text can
   * still be drawn afterwards. It clears running and sets mode to 0, so callers that want another
   * screen set mode after calling it.
   */
  void releaseResources() {
    running = false;

    screenG = null;
    target = null;
    buffer = null;
    bgImage = null;
    if (stringTable != null) {
      stringTable.clear();
    }
    stringTable = null;
    menuItems = null;
    menuToggles = null;

    for (idx = 0; idx < blockSprites.length; idx++) {
      blockSprites[idx] = null;
    }
    for (idx = 0; idx < segmentSprites.length; idx++) {
      segmentSprites[idx] = null;
    }
    for (idx = 0; idx < moveSprites.length; idx++) {
      moveSprites[idx] = null;
    }
    for (idx = 0; idx < wireSprites.length; idx++) {
      wireSprites[idx] = null;
    }
    for (idx = 0; idx < spikeSprites.length; idx++) {
      spikeSprites[idx] = null;
    }
    for (idx = 0; idx < spinnerSprites.length; idx++) {
      spinnerSprites[idx] = null;
    }
    for (idx = 0; idx < pressSprites.length; idx++) {
      pressSprites[idx] = null;
    }
    for (idx = 0; idx < teleportSprites.length; idx++) {
      teleportSprites[idx] = null;
    }
    for (idx = 0; idx < liftSprites.length; idx++) {
      liftSprites[idx] = null;
    }
    sprite = null;
    panelStart = null;
    panelMid = null;
    panelEnd = null;
    splash = null;
    mojo = null;
    headIcon = null;
    for (idx = 0; idx < images.length; idx++) {
      if (idx != fontIndex) {
        images[idx] = null;
        imageNames[idx] = null;
      }
    }
    flameActor = null; objects = null; actors = null; actor = null; player = null; fire = null;
    obj = null; curObj = null; floater = null; frames = null; numList = null; level = null;
    animTable = null; frameCache = null;
    tmpStr = null; wordStr = null; random = null;
    mapStream = null; strStream = null;

    mode = 0;

    System.gc();
  }

  /**
   * Switches to list mode 70. With rowH 16 and listTop 20, visibleRows rounds to the nearest whole
   * row: a 128-pixel-high screen gives (128 - 20 + 8) / 16 = 7 rows.
   */
  void showList(String title, boolean vert, boolean toggles) {
    mode = 70;
    menuTop = 0;
    menuSel = 0;
    listTop = 20;
    rowH = 16;
    visibleRows = (screenHeight - listTop + (rowH >> 1)) / rowH;
    titleText = title;
    vertList = vert;
    hasToggles = toggles;

    menuItems = new Vector();
    if (toggles)
      menuToggles = new Vector();
    // Zero makes paint measure the widest item again on the next frame.
    computedWidth = 0;

    // The font is reloaded only if its slot was freed; ensureFont queues its name first.
    if (ensureFont())
      loadImages();

    running = true;
  }

  /**
   * Switches to name-entry mode 80; menuTop is reused as the index of the character being edited,
   * 0 to 2, and every slot starts as 'a'.
   */
  void showNameInput(String title) {
    titleText = title;
    nameChars[0] = 'a';
    nameChars[1] = 'a';
    nameChars[2] = 'a';
    cursorCol = 0;
    cursorRow = 0;
    menuTop = 0;
    mode = 80;
    if (ensureFont())
      loadImages();
    running = true;
  }

  /**
   * Queues the font image when its slot is empty and reports whether a loadImages call is needed.
   */
  boolean ensureFont() {
    if (images[fontIndex] == null) {
      imageNames[fontIndex] = ("abc.png");
      return true;
    }
    return false;
  }

  /**
   * Reads a toggle state by menu index; only lists opened with toggles have these values.
   */
  boolean isToggleOn(int idx) {
    return ((Boolean) menuToggles.elementAt(idx)).booleanValue();
  }

  /**
   * Builds a sprite from a comma list stored under name. Entry 0 is the image slot, entries 1 and
   * 2 go straight to the constructor, and entries 3 and 4 are two sizes that also stand in for the
   * optional entries 5 and 6. For "7,0,0,16,12" it calls AnimatedSprite(7,0,0,16,12,16,12). The
   * image file name comes from key "i7" and is only queued; the pixels arrive with the next
   * loadImages call. Returns null when a key is missing or parsing fails.
   */
  static AnimatedSprite loadSprite(String name) {
    try {
      tmpStr = lookupString(name);

      if (tmpStr == null)
        return null;

      level = parseIntList(tmpStr);
      imageId = ((Integer) level.elementAt(0)).intValue();

      tmpStr = lookupString("i" + imageId);
      if (tmpStr == null)
        return null;
      // A slot that is already queued keeps its name, so sprites sharing one image queue it once.
      if (imageNames[imageId] == null)
        imageNames[imageId] = new String(tmpStr + ".png");
      computedWidth = padding = ((Integer) level.elementAt(3)).intValue();
      vertOffset = padding2 = ((Integer) level.elementAt(4)).intValue();
      if (level.size() > 5)
        padding = ((Integer) level.elementAt(5)).intValue();
      if (level.size() > 6)
        padding2 = ((Integer) level.elementAt(6)).intValue();
      sprite = new AnimatedSprite(imageId,
          ((Integer) level.elementAt(1)).intValue(),
          ((Integer) level.elementAt(2)).intValue(),
          computedWidth, vertOffset, padding, padding2);

      return sprite;
    } catch (Exception e) { e.printStackTrace(); return null; }
  }

  /**
   * Prepares whatever the current mode needs: 100 loads the splash images, 99 the logo, 98 the
   * loading-screen font, 101 only sets its wait, and any other mode loads the level at levelIndex.
   * The gameplay path parses the map, builds objects and actors, loads the images and pre-draws
   * the static scenery into the background image. It ends by resetting the timers and the HUD and
   * setting running and ready, which lets run start ticking.
   */
  void reloadLevel() {
    running = false;
    chasing = false;

    try {
      if (mode == 100) {
        waitTicks = 2000;
        // Screens up to 96 pixels wide get the smaller splash file.
        imageNames[splashIndex] = "in" + (screenWidth <= 96 ? 1 : 2) + ".png";
        if (mojEnabled)
          imageNames[mojIndex] = "moj.png";
        loadImages();

        if (images[mojIndex] != null) {
          computedWidth = images[mojIndex].getWidth();
          vertOffset = images[mojIndex].getHeight();
          mojo = new AnimatedSprite(mojIndex, 0, 0, computedWidth, vertOffset, computedWidth, vertOffset);
        }
        if (images[splashIndex] != null) {
          computedWidth = images[splashIndex].getWidth();
          vertOffset = images[splashIndex].getHeight();
          splash = new AnimatedSprite(splashIndex, 0, 0, computedWidth, vertOffset, computedWidth, vertOffset);
        }
      } else if (mode == 99) {
        waitTicks = 2000;
        imageNames[lastIndex] = "logo.png";
        loadImages();

        if (images[lastIndex] != null) {
          computedWidth = images[lastIndex].getWidth();
          vertOffset = images[lastIndex].getHeight();
          splash = new AnimatedSprite(lastIndex, 0, 0, computedWidth, vertOffset, computedWidth, vertOffset);
        }

        if (ensureFont())
          loadImages();

      } else if (mode == 98) {
        waitTicks = 5;
        if (ensureFont())
          loadImages();

      } else if (mode == 101) {
        waitTicks = 50;
      } else {
        // releaseResources also sets mode to 0, so the mode == 0 block further down runs after
        // every level load.
        inGame = true;
        log("** " + levelIndex);
        releaseResources();

        random = new Random(System.currentTimeMillis());
        memTicks = 100;

        // Name of the following level; it is null when none exists, which makes mode 2 run the
        // ending instead of loading a next level.
        levelName = lookupString("n" + (levelIndex + 1));
        animTable = new Hashtable();
        frameCache = new Hashtable();

        player = null;

        platformCount = 0;

        // Animation frame lists are gathered into animTable under the keys later handed to the
        // Actor constructors; both tables are cleared and dropped once all actors exist.
        loadAnim("an_m");
        loadAnim("an_fire");
        loadAnim("an_fb");
        System.gc();
        for (idx = 0; idx < 10; idx++)
          loadAnim("an_al" + idx);
        for (idx = 0; idx < 21; idx++)
          loadAnim("an_bo" + idx);
        for (idx = 0; idx < 10; idx++)
          loadAnim("an_st" + idx);
        for (idx = 0; idx < 10; idx++)
          loadAnim("an_tr" + idx);
        System.gc();
        curObj = null;

        try {
          // Two passes: the first counts the entries, the second builds them
          actorCount = objCount = 0;
          pass = 0;
          while (pass < 2) {
            // Each pass reopens the map and skips the earlier levels: every level record starts
            // with a short holding its byte length, so skipping that many bytes reaches the next
            // record.
            mapStream = new DataInputStream(miner.getClass().getResourceAsStream("/Res/l.map"));
            cursor = 0;
            while (cursor < levelIndex) {
              tmpWidth = mapStream.readShort();
              mapStream.skip(tmpWidth);
              cursor++;
            }

            // The entry loop runs until cursor reaches this count; each entry adds its own size to
            // cursor, 2 header bytes plus 2 per short, so 10, 8 or 6.
            tmpWidth = mapStream.readShort() - 4;
            tmpWidth -= 4;

            levelWidth = mapStream.readShort();
            levelHeight = mapStream.readShort();

            // Oversized levels are cut to 220 pixels on each axis.
            if (levelWidth > 220)
              levelWidth = 220;
            if (levelHeight > 220) {
              levelHeight = 220;
            }

            // Pass 0 only counted entries; here the arrays get exactly those counts and the
            // counters restart as fill indexes. Both passes must take the same branch for every
            // entry, or the fill would not match the allocated sizes.
            if (pass != 0) {
              objects = new LevelObject[objCount];
              actors = new Actor[actorCount];
              actorCount = 0;
              objCount = 0;
            }

            cursor = 0;
            while (cursor < tmpWidth) {
              obj = null;

              objType = mapStream.read();
              objVariant = mapStream.read();

              switch (objType) {
                case 0: // Platform
                  x1 = mapStream.readShort();
                  y1 = mapStream.readShort();
                  x2 = mapStream.readShort();
                  y2 = mapStream.readShort();
                  cursor += 10;
                  // Platforms whose ends share an x are skipped in both passes, so they are
                  // neither counted nor built.
                  if (x1 != x2) {
                    if (pass == 0) {
                      objCount++;
                      continue;
                    }
                    platformCount++;
                    // The six block sprites of a variant are loaded together the first time it
                    // appears: variant 2 fills indexes 12 to 17 from keys b12 to b17.
                    if (blockSprites[objVariant * 6] == null) {
                      for (idx = 0, pos = (objVariant * 6); idx < 6; idx++, pos++) {
                        blockSprites[pos] = loadSprite("b" + pos);
                      }
                    }
                    obj = new LevelObject(objType, objVariant, x1, y1, x2, y2);
                    obj.bounds();
                    objects[objCount++] = obj;
                  }
                  continue;

                case 1: // Rope
                  x1 = x2 = mapStream.readShort();
                  y1 = mapStream.readShort();
                  y2 = mapStream.readShort();
                  cursor += 8;
                  if (pass == 0) {
                    objCount++;
                    continue;
                  }
                  // Rope variant v uses entry 2v for the body tiled by LAYER_LINE and entry 2v+1
                  // for the end piece drawn by drawRopeTail.
                  if (segmentSprites[objVariant << 1] == null) {
                    segmentSprites[objVariant << 1] = loadSprite("s" + objVariant + ".0");
                    segmentSprites[(objVariant + objVariant) + 1] = loadSprite("s" + objVariant + ".1");
                  }
                  obj = new LevelObject(objType, objVariant, x1, y1, x2, y2);
                  obj.bounds();
                  objects[objCount++] = obj;
                  continue;

                case 2:
                  x1 = mapStream.readShort();
                  y1 = mapStream.readShort();
                  x2 = mapStream.readShort();
                  y2 = mapStream.readShort();
                  cursor += 10;
                  if (pass == 0) {
                    objCount++;
                    continue;
                  }
                  if (moveSprites[objVariant] == null) {
                    moveSprites[objVariant] = loadSprite("mv" + objVariant);
                  }
                  obj = new LevelObject(objType, objVariant, x1, y1, x2, y2);
                  obj.bounds();
                  objects[objCount++] = obj;
                  continue;

                case 3:
                  x1 = mapStream.readShort();
                  y1 = mapStream.readShort();
                  x2 = mapStream.readShort();
                  y2 = mapStream.readShort();
                  cursor += 10;
                  if (pass == 0) {
                    objCount++;
                    continue;
                  }
                  if (spikeSprites[objVariant * 6] == null) {
                    for (idx = 0, pos = (objVariant * 6); idx < 6; idx++, pos++) {
                      spikeSprites[pos] = loadSprite("su" + objVariant + "." + pos);
                    }
                  }
                  obj = new LevelObject(objType, objVariant, x1, y1, x2, y2);
                  obj.bounds();
                  objects[objCount++] = obj;
                  continue;

                case 4:
                  x1 = mapStream.readShort();
                  y1 = mapStream.readShort();
                  x2 = mapStream.readShort();
                  y2 = mapStream.readShort();
                  cursor += 10;
                  if (pass == 0) {
                    objCount++;
                    continue;
                  }
                  if (spinnerSprites[objVariant * 7] == null) {
                    for (idx = 0, pos = (objVariant * 7); idx < 7; idx++, pos++) {
                      spinnerSprites[pos] = loadSprite("sl" + objVariant + "." + pos);
                    }
                  }
                  obj = new LevelObject(objType, objVariant, x1, y1, x2, y2);
                  obj.bounds();
                  objects[objCount++] = obj;
                  continue;

                case 5: // Press
                  x1 = x2 = mapStream.readShort();
                  y1 = mapStream.readShort();
                  y2 = mapStream.readShort();
                  cursor += 8;
                  if (pass == 0) {
                    objCount++;
                    continue;
                  }
                  if (pressSprites[objVariant << 1] == null) {
                    pressSprites[objVariant << 1] = loadSprite("pr" + objVariant + ".0");
                    pressSprites[(objVariant + objVariant) + 1] = loadSprite("pr" + objVariant + ".1");
                  }
                  obj = new LevelObject(objType, objVariant, x1, y1, x2, y2);
                  // A press takes its size from its head sprite, so that sprite has to be loaded
                  // first.
                  obj.width = pressSprites[objVariant << 1].cycleLength;
                  obj.height = pressSprites[objVariant << 1].frameGap;
                  obj.bounds();
                  objects[objCount++] = obj;
                  continue;

                case 6: // Lift
                  x1 = x2 = mapStream.readShort();
                  y1 = mapStream.readShort();
                  y2 = mapStream.readShort();
                  cursor += 8;
                  if (pass == 0) {
                    objCount++;
                    continue;
                  }
                  if (liftSprites[objVariant << 1] == null) {
                    liftSprites[objVariant << 1] = loadSprite("li" + objVariant + ".0");
                    liftSprites[(objVariant + objVariant) + 1] = loadSprite("li" + objVariant + ".1");
                  }
                  obj = new LevelObject(objType, objVariant, x1, y1, x2, y2);
                  obj.width = liftSprites[objVariant << 1].cycleLength;
                  obj.height = liftSprites[objVariant << 1].frameGap;
                  obj.bounds();
                  objects[objCount++] = obj;
                  continue;

                case 7: // Wire
                  x1 = x2 = mapStream.readShort();
                  y1 = mapStream.readShort();
                  y2 = mapStream.readShort();
                  cursor += 8;
                  if (pass == 0) {
                    objCount++;
                    continue;
                  }
                  if (wireSprites[objVariant << 1] == null) {
                    wireSprites[objVariant << 1] = loadSprite("w" + objVariant + ".0");
                    wireSprites[(objVariant + objVariant) + 1] = loadSprite("w" + objVariant + ".1");
                  }
                  obj = new LevelObject(objType, objVariant, x1, y1, x2, y2);
                  obj.bounds();
                  objects[objCount++] = obj;
                  continue;

                case 11:
                  x1 = mapStream.readShort();
                  y1 = mapStream.readShort();
                  cursor += 6;
                  if (pass == 0) {
                    actorCount++;
                    continue;
                  }
                  actor = new Actor(Actor.TYPE_WALKER, objVariant, x1, y1,
                      null, loadSprite("tr" + objVariant), "an_tr" + objVariant);
                  // Walker hit points come from the trd<variant> string.
                  actor.hp = Integer.parseInt(lookupString("trd" + objVariant));
                  actors[actorCount++] = actor;
                  continue;

                case 12:
                  x1 = mapStream.readShort();
                  y1 = mapStream.readShort();
                  cursor += 6;
                  if (pass == 0) {
                    objCount++;
                    continue;
                  }
                  if (teleportSprites[objVariant + objVariant] == null) {
                    teleportSprites[objVariant + objVariant] = loadSprite("te" + objVariant + ".0");
                    teleportSprites[(objVariant + objVariant) + 1] = loadSprite("te" + objVariant + ".1");
                  }
                  obj = new LevelObject(objType, objVariant, x1, y1, x1, y1);
                  obj.bounds();
                  objects[objCount++] = obj;
                  // Remembers the first teleport in map order, the starting point of the ring
                  // built after loading.
                  if (curObj == null) {
                    curObj = obj;
                  }
                  continue;

                case 13:
                  x1 = mapStream.readShort();
                  y1 = mapStream.readShort();
                  cursor += 6;
                  if (pass == 0) {
                    actorCount++;
                    continue;
                  }
                  actors[actorCount++] = new Actor(Actor.TYPE_ARROW, objVariant, x1, y1, null,
                      loadSprite("a" + objVariant), "an_al" + objVariant);
                  continue;

                case 14:
                  x1 = mapStream.readShort();
                  y1 = mapStream.readShort();
                  cursor += 6;
                  if (pass == 0) {
                    actorCount++;
                    continue;
                  }
                  actors[actorCount++] = new Actor(Actor.TYPE_BOX, objVariant, x1, y1, null,
                      loadSprite("bo" + objVariant), "an_bo" + objVariant);
                  // The first box of variant 2 creates one shared flame actor, which paint draws
                  // in place of arrows while a chase is on.
                  if (objVariant == 2 && flameActor == null)
                    flameActor = new Actor(Actor.TYPE_BOX, 0, 0, 0, null, loadSprite("fb"), "an_fb");
                  continue;

                case 15:
                  x1 = mapStream.readShort();
                  y1 = mapStream.readShort();
                  cursor += 6;
                  if (pass == 0) {
                    actorCount++;
                    continue;
                  }
                  actors[actorCount++] = new Actor(Actor.TYPE_FIRE, objVariant, x1, y1, null,
                      loadSprite("st" + objVariant), "an_st" + objVariant);
                  continue;

                case 16:
                  x1 = mapStream.readShort();
                  y1 = mapStream.readShort();
                  cursor += 6;
                  if (pass != 0) {
                    // The player is not counted; if several player entries exist, the last one
                    // wins.
                    player = new Actor(Actor.TYPE_PLAYER, 0, x1, y1, null, loadSprite("man"), "an_m");
                  }
                  continue;

                default:
                  continue;
              }
            }
            mapStream.close();
            mapStream = null;
            System.gc();
            pass++;
          }

        } catch (Exception e) { e.printStackTrace(); try { mapStream.close(); } catch (Exception e2) {} }

        System.gc();
        // The shared effect actor, hidden until a death or a kill places it.
        fire = new Actor(Actor.TYPE_FIRE, 0, 0, 0, null, loadSprite("fire"), "an_fire");

        fire.visible = false;

        animTable.clear();
        animTable = null;
        frameCache.clear();
        frameCache = null;
        System.gc();

        shake = 0;
        hudX = 0;
        // Chain the teleports together in map order
        for (idx = objects.length - 1; idx >= 0; idx--) {
          // Walking backwards, each teleport links to the one after it, and the last one links to
          // the first teleport saved in curObj, closing a ring: teleports T0, T1, T2 become T0 to
          // T1 to T2 to T0.
          obj = objects[idx];
          if (obj.type == 12) {
            obj.next = curObj;
            curObj = obj;
          }
        }

        headIcon = loadSprite("head");
        panelStart = loadSprite("panel0");
        panelMid = loadSprite("panel1");
        panelEnd = loadSprite("panel2");

        hudWidth = screenWidth;
        panelHeight = panelStart.frameHeight;

        if (stringTable != null) {
          stringTable.clear();
        }
        stringTable = null;

        System.gc();

        // When the level is narrower than the screen, maxCamX becomes negative and is halved,
        // which centers the level: a 100-pixel level on a 128-pixel screen gives -28 / 2 = -14,
        // clampCamera pins camX to -14, and the background is drawn 14 pixels in. A short level
        // keeps maxCamY at 0.
        maxCamX = levelWidth - screenWidth;
        maxCamY = levelHeight - screenHeight;
        if (maxCamX < 0)
          maxCamX /= 2;
        if (maxCamY < 0)
          maxCamY = 0;

        halfW = screenWidth / 2;
        halfH = screenHeight / 2;

        clampCamera();

        // Seconds allowed for the level; timeLeft is recomputed from levelStart on each tick.
        timeLimit = 300;
        onMenuPress = -1;

        if (miner.devMode)
          lives = 3;

        totalItems = 0;
        invulnTicks = 0;

        // The font and the background tile are queued after all sprites, so one loadImages call
        // fills every queued slot.
        ensureFont();
        imageNames[bgIndex] = ("bg.png");
        loadImages();

        System.gc();
        buildLevelBackground();
      }

      // selIndex -1 makes drawPlatform draw every segment and count each unvisited one in
      // totalItems.
      selIndex = -1;
      totalItems = 0;

      if (mode == 0) {
        bonus = 0;
        vertOffset = screenHeight - levelHeight;
        if (vertOffset < 0)
          vertOffset = 0;

        // Draw the static parts of the level into the background image
        drawLayer(LAYER_WIRE);
        // Each layer paints over the ones before it, so wires end up behind everything, ropes
        // behind platforms, and rope end pieces on top of all.
        drawLayer(LAYER_PANEL);
        drawLayer(LAYER_SPIKE);
        drawLayer(LAYER_GATE);
        drawLayer(LAYER_LINE);
        drawLayer(LAYER_BACK);
        drawLayer(LAYER_TOP);
        drawLayer(LAYER_OVERLAY);

        // Images needed only for the pre-drawn picture are released now: block entries 3 to 5 of
        // each variant, and every wire and spike sprite.
        for (idx = 0; idx < blockSprites.length; idx += 6) {
          if (blockSprites[idx + 3] != null)
            images[blockSprites[idx + 3].imageIndex] = null;

          if (blockSprites[idx + 4] != null)
            images[blockSprites[idx + 4].imageIndex] = null;

          if (blockSprites[idx + 5] != null)
            images[blockSprites[idx + 5].imageIndex] = null;

          blockSprites[idx + 3] = null;
          blockSprites[idx + 4] = null;
          blockSprites[idx + 5] = null;
        }

        for (idx = 0; idx < wireSprites.length; idx++) {
          if (wireSprites[idx] != null)
            images[wireSprites[idx].imageIndex] = null;

          wireSprites[idx] = null;
        }

        for (idx = 0; idx < spikeSprites.length; idx++) {
          if (spikeSprites[idx] != null)
            images[spikeSprites[idx].imageIndex] = null;

          spikeSprites[idx] = null;
        }

        floatingTexts.removeAllElements();

        // totalItems was just counted by drawPlatform during LAYER_BACK.
        itemsLeft = totalItems;
        // The level timer starts only after set-up, so loading time is not charged to the player.
        levelStart = System.currentTimeMillis();
      }
      System.gc();

      // ready lets run start ticking; keyCode is cleared so a key pressed while loading is not
      // replayed.
      ready = true;
      running = true;
      keyCode = -15;
      flashTicks = 20;
      frameMark = 0;
      tickMark = 0;
      panelVel = 0;
      panelSlide = 0;
      // Shown on the HUD in devMode for memTicks frames.
      freeMemory = (int) Runtime.getRuntime().freeMemory();
      log("After: " + freeMemory);
    } catch (Exception e) { e.printStackTrace(); }
  }

  /**
   * Creates the background image that drawLayer draws into, at least screen-high so short levels
   * still fill it: a 100x80 level on a 128x128 screen gets a 100x128 image. The bg tile is stamped
   * every 32 pixels, or the image is filled black when the tile is missing, and the tile is then
   * released because only the composed picture is kept.
   */
  static void buildLevelBackground() {
    log("SB1=" + Runtime.getRuntime().freeMemory());
    vertOffset = (levelHeight > screenHeight ? levelHeight : screenHeight);
    bgImage = Image.createImage(levelWidth, vertOffset);
    buffer = bgImage.getGraphics();

    if (images[bgIndex] != null) {
      for (idx = 0; idx < levelWidth; idx += 32) {
        for (pos = 0; pos < vertOffset; pos += 32) {
          buffer.drawImage(images[bgIndex], idx, pos, Graphics.LEFT | Graphics.TOP);
        }
      }
    } else {
      buffer.setColor(0);
      buffer.fillRect(0, 0, levelWidth, vertOffset);
    }
    images[bgIndex] = null;
    System.gc();
    log("SB2=" + Runtime.getRuntime().freeMemory());
  }

  /**
   * Centers the view on the player, then clamps it to 0..maxCamX and 0..maxCamY; a negative
   * maxCamX wins over the 0 floor because it is applied last, which keeps narrow levels centered.
   */
  static void clampCamera() {
    camX = player.x - (screenWidth >> 1);
    camY = player.y - (screenHeight >> 1);
    if (camX < 0)
      camX = 0;
    if (camY < 0)
      camY = 0;
    if (camX >= maxCamX)
      camX = maxCamX;
    if (camY >= maxCamY)
      camY = maxCamY;
  }

  /**
   * Draws platform obj into the background as 10-pixel segments from startX while below endX,
   * stepping y by slopeTenths per segment: a platform from 20 to 60 with slopeTenths 2 draws at x
   * 20, 30, 40, 50 with y +0, +2, +4, +6. visitedSegments picks the visited look at phaseOffset or
   * the unvisited look at phaseOffset + 3, clipped to the platform's width plus 4.
   */
  static void drawPlatform() {
    target = buffer;
    // For a level shorter than the screen, content goes into the lower part of the screen-high
    // image; paint draws the image vertOffset higher, so the level shows from the top and the
    // strip below it is filled black.
    vertOffset = screenHeight - levelHeight;
    if (vertOffset < 0)
      vertOffset = 0;

    pos = obj.startX;
    drawX = obj.startX;
    drawY = obj.startY + obj.slopeOffset + vertOffset;
    cursor = 0;
    while (pos < obj.endX) {
      if (obj.visitedSegments[cursor]) {
        sprite = blockSprites[obj.phaseOffset];
      } else {
        // Counting happens only in the full redraw, so each unvisited segment is counted once per
        // load.
        if (selIndex == -1)
          totalItems++;
        sprite = blockSprites[obj.phaseOffset + 3];
      }
      if (sprite != null) {
        if (selIndex == cursor || selIndex == -1) {
          sprite.drawClipped(drawX, drawY, obj.startX, 0, obj.endX - obj.startX + 4, levelHeight + vertOffset);
        }
        // When a single segment is redrawn, ropes hanging within about one segment of it are
        // redrawn too so their end pieces stay over the platform, and the spinner fronts follow.
        if (selIndex == cursor) {
          // Redraw the ropes hanging from this segment
          for (pass = 0; pass < objects.length; pass++) {
            curObj = objects[pass];
            if (curObj.type == 1 && curObj.startX - 12 <= drawX && curObj.startX + 10 >= drawX
                && obj.minY - 10 <= curObj.minY && obj.maxY + 10 >= curObj.minY) {
              drawRopeTail();
            }
          }
        }
      }
      pos += 10;
      drawX += 10;
      drawY += obj.slopeTenths;
      cursor++;
    }
    if (selIndex != -1) {
      drawLayer(LAYER_TOP);
    }
  }

  /**
   * Draws the end piece of rope curObj: the odd segment sprite for its variant, tiled down from
   * minY until at least 12 pixels are covered, clipped to the rope's length.
   */
  static void drawRopeTail() {
    target = buffer;
    vertOffset = screenHeight - levelHeight;
    if (vertOffset < 0)
      vertOffset = 0;

    sprite = segmentSprites[(curObj.speed << 1) + 1];

    if (sprite != null) {
      stepY = sprite.frameGap;
      drawX = curObj.startX - (sprite.cycleLength >> 1);
      y1 = 0;
      drawY = curObj.minY + vertOffset;
      while (y1 < 12) {
        sprite.drawClipped(drawX, drawY, 0, curObj.minY + vertOffset, levelWidth, curObj.maxY - curObj.minY);
        drawY += stepY;
        y1 += stepY;
      }
      return;
    }
  }

  /**
   * Draws every object that matches layer into the background image. Each object has its own try,
   * so a missing sprite or a bad index skips only that object and the loop goes on.
   */
  static void drawLayer(int layer) {
    target = buffer;
    vertOffset = screenHeight - levelHeight;
    if (vertOffset < 0)
      vertOffset = 0;

    for (idx = 0; idx < objects.length; idx++) {
      try {
        obj = curObj = objects[idx];

        if (layer == LAYER_BACK && obj.type == 0) {
          drawPlatform();
        } else if (layer == LAYER_LINE && obj.type == 1) {
          // Rope body: the even entry for the variant, centered on startX and tiled down from minY
          // in steps of frameGap while above maxY; the clip starts 2 pixels lower.
          sprite = segmentSprites[obj.speed << 1];
          if (sprite != null) {
            stepY = sprite.frameGap;
            drawX = obj.startX - (sprite.cycleLength >> 1);
            y1 = obj.minY;
            drawY = obj.minY + vertOffset;
            while (y1 < obj.maxY) {
              sprite.drawClipped(drawX, drawY, 0, obj.minY + vertOffset + 2, levelWidth, obj.maxY - obj.minY);
              drawY += stepY;
              y1 += stepY;
            }
          }
        } else if (layer == LAYER_OVERLAY && obj.type == 1) {
          drawRopeTail();
        } else if (layer == LAYER_WIRE && obj.type == 7) {
          // Wire: the even entry is drawn once at the top, then the odd entry is tiled below it
          // with a clip that begins one tile down, so the tiles do not cover the top piece.
          stepY = 0;
          sprite = wireSprites[obj.speed << 1];
          if (sprite != null) {
            stepY = sprite.frameGap;
            drawX = obj.startX - (sprite.cycleLength >> 1);
            sprite.drawClipped(drawX, obj.minY + vertOffset, 0, obj.minY + vertOffset, levelWidth, obj.maxY - obj.minY);
          }
          sprite = wireSprites[(obj.speed << 1) + 1];
          if (sprite != null) {
            drawX = obj.startX - (sprite.cycleLength >> 1);
            stepY = sprite.frameGap;
            y1 = obj.minY;
            drawY = obj.minY + vertOffset;
            while (y1 < obj.maxY) {
              sprite.drawClipped(drawX, drawY, 0, obj.minY + stepY + vertOffset, levelWidth, obj.maxY - obj.minY - stepY);
              drawY += stepY;
              y1 += stepY;
            }
          }
        } else if (layer == LAYER_SPIKE && obj.type == 3) {
          // Spike frame: topY sits 20 pixels above the higher end. Entry 0 is tiled down as posts
          // at startX and endX to each end's y, entry 3 runs across from minX to maxX at topY,
          // entries 4 and 2 are the left and right corners, and entries 1 and 5 are the feet at
          // each end.
          x1 = obj.startX;
          y1 = obj.startY;
          x2 = obj.endX;
          y2 = obj.endY;
          topY = obj.minY - 20;
          stepX = 0;

          sprite = spikeSprites[obj.speed * 6];
          if (sprite != null) {
            for (drawY = topY; drawY <= y1; drawY += sprite.frameGap) {
              sprite.drawClipped(x1 - (sprite.cycleLength >> 1), drawY + vertOffset, 0, topY + vertOffset, levelWidth, y1 - topY - 3);
            }
            for (drawY = topY; drawY <= y2; drawY += sprite.frameGap) {
              sprite.drawClipped(x2 - (sprite.cycleLength >> 1), drawY + vertOffset, 0, topY + vertOffset, levelWidth, y2 - topY - 3);
            }
          }

          sprite = spikeSprites[obj.speed * 6 + 3];
          if (sprite != null) {
            for (drawX = obj.minX; drawX <= obj.maxX; drawX += sprite.cycleLength) {
              sprite.drawClipped(drawX, topY - (sprite.frameGap >> 1) + vertOffset, obj.minX, 0, obj.maxX - obj.minX, levelHeight + vertOffset);
            }
          }

          sprite = spikeSprites[obj.speed * 6 + 4];
          if (sprite != null)
            sprite.drawClipped(obj.minX - (sprite.cycleLength >> 1), topY - (sprite.frameGap >> 1) + vertOffset, 0, 0, levelWidth, levelHeight + vertOffset);

          sprite = spikeSprites[obj.speed * 6 + 2];
          if (sprite != null)
            sprite.drawClipped(obj.maxX - (sprite.cycleLength >> 1), topY - (sprite.frameGap >> 1) + vertOffset, 0, 0, levelWidth, levelHeight + vertOffset);

          sprite = spikeSprites[obj.speed * 6 + 1];
          if (sprite != null)
            sprite.drawClipped(obj.startX - (sprite.cycleLength >> 1), y1 - sprite.frameGap + vertOffset, 0, 0, levelWidth, levelHeight + vertOffset);

          sprite = spikeSprites[obj.speed * 6 + 5];
          if (sprite != null)
            sprite.drawClipped(obj.endX - (sprite.cycleLength >> 1), y2 - sprite.frameGap + vertOffset, 0, 0, levelWidth, levelHeight + vertOffset);
        } else if (layer == LAYER_PANEL && obj.type == 4) {
          // Spinner shaft: x starts 7 pixels left of startX, 13 more when slopeTenths is negative,
          // and each tile moves slopeTenths*frameGap sideways, so a non-zero slope draws a
          // diagonal.
          x1 = obj.startX - 7 - (obj.slopeTenths < 0 ? 13 : 0);
          sprite = spinnerSprites[obj.speed * 4 + obj.phaseOffset];
          if (sprite != null) {
            stepX = obj.slopeTenths * sprite.frameGap;
            pos = obj.startY;
            drawX = x1;
            while (pos < obj.endY) {
              sprite.drawClipped(drawX, pos + vertOffset, 0, obj.minY + vertOffset, levelWidth, obj.maxY - obj.minY);
              pos += sprite.frameGap;
              drawX += stepX;
            }
          }
        } else if (layer == LAYER_TOP && obj.type == 4) {
          // Front pass over the same shaft using entry +3 of the spinner's base, then a cap at
          // startY: entry 6 for a level shaft and the base entry otherwise.
          x1 = obj.startX - 7 - (obj.slopeTenths < 0 ? 13 : 0);
          sprite = spinnerSprites[obj.speed * 4 + obj.phaseOffset + 3];
          if (sprite != null) {
            stepX = obj.slopeTenths * sprite.frameGap;
            pos = obj.startY;
            drawX = x1;
            while (pos < obj.endY) {
              sprite.drawClipped(drawX, pos + vertOffset, 0, obj.minY + vertOffset, levelWidth, obj.maxY - obj.minY);
              pos += sprite.frameGap;
              drawX += stepX;
            }
          }

          if (obj.slopeTenths == 0) {
            sprite = spinnerSprites[obj.speed * 4 + 6];
          } else {
            sprite = spinnerSprites[obj.speed * 4 + obj.phaseOffset];
          }
          if (sprite != null)
            sprite.drawClipped(x1, obj.startY + vertOffset, 0, obj.minY + vertOffset, levelWidth, curObj.maxY - obj.minY);
        } else if (layer == LAYER_GATE && obj.type == 12) {
          // Teleport: the base sprite stands on startY, centered over startX; the second sprite's
          // strip is shifted by bonus frames, and bonus rises for each gate drawn, so gates show
          // successive frames and the second gate shows frame 1.
          sprite = teleportSprites[obj.speed << 1];
          if (sprite != null) {
            drawX = obj.startX - (sprite.cycleLength >> 1);
            drawY = obj.startY - (y1 = sprite.frameGap) + vertOffset;

            sprite.drawClipped(drawX, drawY, drawX, drawY, sprite.frameWidth, sprite.frameHeight);

            sprite = teleportSprites[(obj.speed << 1) + 1];
            if (sprite != null) {
              drawX = obj.startX - (sprite.frameWidth >> 1);
              drawY = obj.startY - y1 + 1 + vertOffset;

              buffer.setClip(drawX, drawY, sprite.frameWidth, sprite.frameHeight);
              buffer.drawImage(images[sprite.imageIndex], drawX - sprite.frameWidth * bonus++, drawY, Graphics.LEFT | Graphics.TOP);
            }
          }
        }
      } catch (Exception e) { e.printStackTrace(); }
    }
  }

  /**
   * Collects frames name.0 to name.15, skipping missing ones, into one list stored in animTable;
   * when nothing is found, frames stays in place and the next call reuses it.
   */
  void loadAnim(String name) {
    if (frames == null)
      frames = new Vector();
    pos = 0;
    while (pos < 16) {
      if ((tmpStr = lookupString(name + "." + pos)) != null) {
        frames.addElement(parseIntList(tmpStr));
      }
      pos++;
    }

    if (frames.size() > 0) {
      animTable.put(name, frames);
      frames = null;
    }
  }

  /**
   * Splits text on commas into Integers: "3,10,-2" gives [3, 10, -2]. The last character is
   * appended before the final flush so the last number is kept; pieces that do not parse,
   * including empty ones between two commas, are dropped, so later values move down one position.
   */
  static Vector parseIntList(String text) {
    numBuf = "";
    int last = text.length() - 1;
    numList = new Vector();
    for (int i = 0; i <= last; i++) {
      char ch = text.charAt(i);
      if (i == last) {
        numBuf += ch;
      }
      if (ch != ',' && i != last) {
        numBuf += ch;
      } else {
        try {
          numList.addElement(new Integer(Integer.parseInt(numBuf)));
        } catch (Exception e) {}
        numBuf = "";
      }
    }
    numBuf = null;
    return numList;
  }

  /**
   * Adds a score text at world position x, y; updateMessages moves it and removes it once it
   * leaves the level.
   */
  void addFloatingText(int x, int y, String value) {
    floater = new FloatingText(x, y, value);
    floatingTexts.addElement(floater);
  }

  /**
   * Records the raw key for the tick loop, which matches on keyCode itself, and a bit flag per
   * action in keyState. Negative codes are the device's soft and direction keys; 42 and 49 to 56
   * are the '*' and digit keys, with 2, 4, 6, 8 and 5 doubling as directions and select.
   */
  protected void keyPressed(int keyCode) {
    keyHeld = true;
    GameCanvas.keyCode = keyCode;

    switch (keyCode) {
      case -7:
      case 42: keyState = 0x80; break; // Menu
      case -6:
      case -5:
      case 53: keyState = 0x10; break; // Select
      case -4:
      case 54: keyState = 0x02; break; // Right
      case -3:
      case 52: keyState = 0x01; break; // Left
      case -2:
      case 56: keyState = 0x08; break; // Down
      case -1:
      case 50: keyState = 0x04; break; // Up
      case 49: keyState = 0x20; break;
      case 51: keyState = 0x40; break;
      default: break;
    }
  }

  /**
   * keyCode is left as it is, so a press released before the next tick is still handled once;
   * keyHeld false lets mode 0 clear it and call player.release afterwards.
   */
  protected void keyReleased(int keyCode) {
    keyState = 0;
    keyHeld = false;
  }

  /**
   * Moves each floating text and removes the ones outside the level. The upper bound is min(0,
   * levelHeight - screenHeight), so on a short level texts may climb into the band above it.
   * Removing without advancing idx keeps the following element from being skipped.
   */
  void updateMessages() {
    idx = 0;
    while (idx < floatingTexts.size()) {
      floater = (FloatingText) floatingTexts.elementAt(idx);
      floater.update();
      drawY = levelHeight - screenHeight;
      if (drawY > 0)
        drawY = 0;
      if (floater.x < 0 || floater.y < drawY || floater.x > levelWidth || floater.y > levelHeight) {
        floatingTexts.removeElementAt(idx);
      } else {
        idx++;
      }
    }
  }

  /**
   * One gameplay tick, in order: floating texts, level objects, the HUD panel hint, the key
   * action, actor updates and collisions, the player update, camera follow and panel slide. The
   * death and teleport modes call it too, where the key block is skipped because mode is not 0.
   */
  void updateGame() {
    updateMessages();

    for (idx = 0; idx < objects.length; idx++) {
      objects[idx].update();
    }

    // Screens under 80 pixels tall bring the HUD panel in every 3 seconds, or on every tick
    // outside mode 0, and any pending key in mode 0 sends it out again.
    if (screenHeight < 80 && (System.currentTimeMillis() - hintTime > 3000L || mode != 0)) {
      panelVel = 1;
      hintTime = System.currentTimeMillis();
    }
    if (mode == 0) {
      if (screenHeight < 80 && keyCode != -15) {
        panelVel = -1;
        hintTime = System.currentTimeMillis();
      }
      // keyCode is not cleared here except for the menu key, so a held key acts on every tick
      // until run clears it after release.
      switch (keyCode) {
        case -7:
        case 42:
          keyCode = -15;
          onMenuPress = System.currentTimeMillis();
          // With lives left the owner enters its pause-menu state; with none it returns to its
          // main state.
          if (lives > 0) {
            miner.menuState = 10;
          } else {
            miner.menuState = 0;
            miner.pauseRequested = false;
          }
          miner.updateRadians();
          break;
        case -6:
        case -5:
        case 53: player.boost(99); break;
        case -4:
        case 54: player.nudge(snap, 0); break;
        case -3:
        case 52: player.nudge(-snap, 0); break;
        case -2:
        case 56: player.nudge(0, snap); break;
        case -1:
        case 50: player.nudge(0, -snap); break;
        case 49: player.boost(-snap); break;
        case 51: player.boost(snap); break;
        default: break;
      }
    }

    for (idx = 0; idx < actors.length; idx++) {
      actor = actors[idx];

      if (actor != null && actor.visible) {
        actors[idx].update();
        actor.near = false;

        // An active box stays visible only while the player is powered and the mode is outside 1
        // to 32.
        if (actor.kind == Actor.TYPE_BOX && actor.active && (!player.active || mode > 0 && mode < 33)) {
          actors[idx].visible = false;
        }
        // Collisions only count when both stand on the same platform
        if (mode == 0 && actor.ground == player.ground && player.ground != null) {
          // near marks actors within 30 pixels of the player; contact needs 10.
          if (actor.x - player.x >= -30 && actor.x - player.x <= 30)
            actor.near = true;

          if (actor.x - player.x >= -10 && actor.x - player.x <= 10) {
            // The first branch covers every kind except arrows and sub-0 walkers outside phase 1;
            // in it only a walker with sub != 0 outside phase 1 kills. The else branch covers
            // those arrows and walkers when they are not active: a powered player destroys one for
            // 25 points and loses the power, during a chase each is destroyed for 25 and the power
            // stays, and otherwise the player dies. Deaths need lives left and invulnTicks at 0.
            if (actor.kind != Actor.TYPE_ARROW
                && (actor.kind != Actor.TYPE_WALKER || actor.sub != 0 || actor.phase == 1)) {
              if (actor.kind == Actor.TYPE_WALKER && actor.sub != 0 && actor.phase != 1 && lives > 0
                  && invulnTicks == 0) {
                mode = 3;
              }
            } else if (!actor.active) {
              if (lives > 0 && invulnTicks == 0 && (!player.active || chasing)) {
                if (actor.kind != Actor.TYPE_ARROW && actor.kind != Actor.TYPE_WALKER || !chasing) {
                  mode = 3;
                } else {
                  addFloatingText(player.x, player.y, "25");
                  score += 25;
                  actors[idx] = null;
                }
              }
              if (player.active && !chasing && actor.kind == Actor.TYPE_WALKER && actor.sub != 0) {
                mode = 3;
              }
              if (player.active && !chasing
                  && (actor.kind == Actor.TYPE_ARROW || actor.kind == Actor.TYPE_WALKER && actor.sub == 0)) {
                actors[idx] = null;
                player.active = false;
                addFloatingText(player.x, player.y, "25");
                score += 25;
                fire.phase = 1;
                fire.x = player.x;
                fire.y = player.y;
                fire.done = false;
                fire.visible = true;
                fire.flipped = false;
              }
            }

            // Boxes: sub 1 grants a one-use power, sub 2 starts the 8-second chase timed in run,
            // and both apply only while the player is not already powered. Sub 0 adds a life; subs
            // 3 to 6 score 100, 50, 10 or 20 and any other sub 10, then the box is hidden.
            if (actor.kind == Actor.TYPE_BOX) {
              if (actor.sub == 1) {
                if (!actor.active && !player.active && !chasing) {
                  actor.active = true;
                  player.active = true;
                }
              } else if (actor.sub == 2) {
                if (!chasing && !player.active) {
                  chasing = true;
                  actor.active = true;
                  player.active = true;
                  holdStart = System.currentTimeMillis();
                  holdTicks = 0;
                }
              } else {
                if (actor.sub == 0) {
                  lives++;
                } else {
                  bonus = 10;
                  switch (actor.sub) {
                    case 3: bonus = 100; break;
                    case 4: bonus = 50; break;
                    case 5: bonus = 10; break;
                    case 6: bonus = 20; break;
                    default: break;
                  }
                  addFloatingText(player.x, player.y, bonus + "");
                  score += bonus;
                }
                actors[idx].visible = false;
              }
            }
          }
        }
      }
    }
    // During the death wait in mode 5 the player is frozen.
    if (mode != 5) {
      player.update();
    }
    // The camera follows by the player's own velocity once the player is past the middle of the
    // screen and moving outward; the upper threshold is lowered by the panel height so the player
    // does not go under the HUD.
    playerScrX = (player.x - camX);
    playerScrY = (player.y - camY);

    if (playerScrX < halfW && player.dx < 0) {
      camX += player.dx;
      if (camX > 0)
        shake = 4;
    }
    if (playerScrX > screenWidth - halfW && player.dx > 0) {
      camX += player.dx;
      if (camX < maxCamX)
        shake = -4;
    }

    if (playerScrY < halfH + panelHeight && player.dy < 0) {
      camY += player.dy;
    }

    if (playerScrY > screenHeight - halfH && player.dy > 0) {
      camY += player.dy;
    }

    // The same clamps as clampCamera, applied after following.
    if (camX < 0)
      camX = 0;
    if (camY < 0)
      camY = 0;
    if (camX >= maxCamX)
      camX = maxCamX;
    if (camY >= maxCamY)
      camY = maxCamY;

    if (screenHeight < 80) {
      if (panelVel < 0) {
        panelSlide += panelVel;
      } else if (panelVel > 0) {
        panelSlide += panelVel;
      }

      if (panelSlide >= 0) {
        panelVel = 0;
        panelSlide = 0;
      }
      if (panelSlide < -12) {
        panelSlide = -12;
        panelVel = 0;
      }
    }
  }

  /**
   * Handles one key in list mode. The right soft key leaves, saving toggles or going back; select
   * flips the toggle under the cursor or, on the last row or in a plain list, acts. Left and right
   * page by visibleRows, and up and down move the cursor in vertical lists or scroll a page in
   * text lists. The final clamps keep the cursor visible: with 10 items and 7 rows, menuSel 9 sets
   * menuTop to 3.
   */
  void updateMenu() {
    if (menuItems != null) {
      try {
        switch (keyCode) {
          case -7:
            if (miner.menuState != 0) {
              keyCode = -15;
              if (hasToggles == true) { miner.saveSettings(); }
              else { miner.handleBack(); }
            }
            break;
          case -6:
          case -5:
          case 53:
            if (hasToggles) {
              // The last row of a toggle list is its exit entry, which paint draws without ON or
              // OFF.
              if (menuSel + 1 < menuItems.size()) {
                menuToggles.setElementAt(new Boolean(!((Boolean) menuToggles.elementAt(menuSel)).booleanValue()), menuSel);
              } else {
                keyCode = -15;
                if (hasToggles == true) { miner.saveSettings(); }
                else { miner.handleBack(); }
              }
            } else {
              if (backOnly) {
                keyCode = -15;
                miner.handleBack();
              } else
                miner.handleKey(menuSel);
            }
            break;

          case -4:
          case 54:
            menuSel += visibleRows;
            break;

          case -3:
          case 52:
            menuSel -= visibleRows;
            break;

          case -2:
          case 56:
            if (vertList) {
              menuSel++;
            } else {
              menuTop += visibleRows;
            }
            break;

          case -1:
          case 50:
            if (vertList)
              menuSel--;
            else
              menuTop -= visibleRows;
            break;

          default:
            break;
        }
        if (menuSel < 0)
          menuSel = menuSel = 0;
        if (menuSel >= menuItems.size())
          menuSel = menuItems.size() - 1;

        if (vertList) {
          if (menuSel < menuTop)
            menuTop = menuSel;
          if (menuTop + visibleRows <= menuSel)
            menuTop = (menuSel - visibleRows) + 1;
        } else {
          // Text lists clamp the page so the last page is full: 10 lines and 7 rows allow at most
          // menuTop 3.
          if (menuTop + visibleRows > menuItems.size())
            menuTop = menuItems.size() - visibleRows;
          if (menuTop < 0)
            menuTop = 0;
        }

      } catch (Exception e) { }
    }
    // Each press acts once; the key is consumed even when no list exists.
    keyCode = -15;
  }

  /**
   * Name entry on a 7x4 letter grid with cell index row*7+col, so row 3, column 6 is index 27, the
   * '_' delete cell that steps menuTop back. Select on a letter advances menuTop, and on the third
   * slot submits the name. After any key the highlighted letter is written into slot menuTop, so a
   * freshly reached slot takes the current letter at once.
   */
  void updateInput() {
    try {
      switch (keyCode) {
        case -7:
        case 42: keyCode = -15; miner.reopenMenu(); break; // Menu
        case -6:
        case -5:
        case 53:
          if (alphabet.charAt((cursorRow * 7) + cursorCol) == '_') {
            if (menuTop > 0)
              menuTop--;
          } else {
            if (menuTop >= 2)
              miner.setPlayerName(new String(nameChars));
            else
              menuTop++;
          }
          break;

        case -4:
        case 54:
          if (cursorCol < 6)
            cursorCol++;
          break; // Right

        case -3:
        case 52:
          if (cursorCol > 0)
            cursorCol--;
          break; // Left

        case -2:
        case 56:
          if (cursorRow < 3)
            cursorRow++;
          break;

        case -1:
        case 50:
          if (cursorRow > 0)
            cursorRow--;
          break;

        default:
          break;
      }

      currentChar = alphabet.charAt((cursorRow * 7) + cursorCol);
      if (currentChar != '_') {
        // '.' on the grid means a space in the name; paint shows spaces as '.'.
        if (currentChar == '.')
          currentChar = ' ';
        nameChars[menuTop] = (currentChar);
      }
    } catch (Exception e) {
    }
    keyCode = -15;
  }

  /**
   * Copies text into charBuf, cut at 100 characters, and draws it with the font at posX, posY on
   * screenG.
   */
  static void drawString(String text, int posX, int posY) {
    strLen = text.length();
    if (strLen > charBuf.length)
      strLen = charBuf.length;
    for (charPos = 0; charPos < strLen; charPos++) {
      charBuf[charPos] = text.charAt(charPos);
    }
    drawCharBuf(0, strLen, posX, posY);
  }

  // Maps curCh to its glyph index; tab characters align penX instead
  static void decodeGlyph() {
    // '^' moves penX to the next multiple of 25, and '&' or '%' to the next multiple of 14,
    // leaving positions already aligned: penX 30 with '^' becomes 50, penX 28 with '&' stays 28.
    // Digits map to 0-9, letters of either case to 10-35 and the listed symbols to 36-44; any
    // other character keeps glyph 0, the same cell as '0'.
    glyph = 0;
    if (curCh == '^') {
      int aligned = penX / 25 * 25;
      if (penX != aligned)
        aligned += 25;
      penX = aligned;
    } else if (curCh == '&') {
      int aligned = penX / 14 * 14;
      if (penX != aligned)
        aligned += 14;
      penX = aligned;
    } else if (curCh == '%') {
      int aligned = penX / 14 * 14;
      if (penX != aligned)
        aligned += 14;
      penX = aligned;
    } else if (curCh >= '0' && curCh <= '9') {
      glyph = curCh - '0';
    } else if (curCh == '#') {
      glyph = 36;
    } else if (curCh == '.') {
      glyph = 37;
    } else if (curCh == ':') {
      glyph = 38;
    } else if (curCh == '_') {
      glyph = 39;
    } else if (curCh == ',') {
      glyph = 40;
    } else if (curCh == '*') {
      glyph = 41;
    } else if (curCh == '@') {
      glyph = 42;
    } else if (curCh == '(') {
      glyph = 43;
    } else if (curCh == ')') {
      glyph = 44;
    } else if (curCh >= 'a' && curCh <= 'z') {
      glyph = (curCh - 'a') + 10;
    } else if (curCh >= 'A' && curCh <= 'Z') {
      glyph = (curCh - 'A') + 10;
    }
  }

  // Draws len characters of charBuf, starting at offset, on screenG
  static void drawCharBuf(int offset, int len, int scrX, int scrY) {
    // Draws glyph by glyph on screenG: the clip is set to one glyph cell 8 pixels high and the
    // whole font strip is drawn shifted left by the glyph's offset, so only that cell shows. Tab
    // characters move penX without drawing, and a space advances by glyph 0's width without
    // drawing. Exceptions end the drawing quietly.
    try {
      penX = 0;

      for (charPos = 0; charPos < len; charPos++) {
        curCh = charBuf[charPos + offset];
        decodeGlyph();

        if (curCh != '^' && curCh != '&' && curCh != '%') {
          if (curCh != ' ') {
            screenG.setClip(penX + scrX, scrY, widths[glyph], 8);
            screenG.drawImage(images[fontIndex], penX + scrX - offsets[glyph], scrY, Graphics.LEFT | Graphics.TOP);
          }

          penX += widths[glyph];

          // Wide glyphs overlap the next one by a pixel
          if (widths[glyph] > 9)
            penX--;
        }
      }
      return;
    } catch (Exception e) {}
  }

  /**
   * Returns the width drawCharBuf would use, with the same tab and overlap rules, so centering as
   * (screenWidth - width) >> 1 matches the drawn text. "ab" measures 8 + 7 = 15, and "m", a
   * 10-pixel glyph, measures 9; tabs align relative to the start of the string.
   */
  static int measureText(String text) {
    penX = 0;
    strLen = text.length();
    for (charPos = 0; charPos < strLen; charPos++) {
      curCh = text.charAt(charPos);
      decodeGlyph();
      if (curCh != '^' && curCh != '&' && curCh != '%') {
        penX += widths[glyph];
        if (widths[glyph] > 9)
          penX--;
      }
    }

    return penX;
  }

  /**
   * One leading space, if present, is dropped before the line is stored.
   */
  void addMenuItem(String label) {
    if (menuItems == null)
      menuItems = new Vector();

    menuItems.addElement(label.charAt(0) == ' ' ? label.substring(1) : label);
  }

  // Splits text into menu lines that fit the screen width
  void wrapText(String text) {
    // Works word by word: wordStr collects the current word with its trailing separator, tmpStr
    // the finished words of the line, and pos the pen position where the current word started.
    // When penX reaches screenWidth - 16, the finished words become a line, or the lone word if
    // there are none, and penX drops by pos so only the carried word still counts. Space, comma,
    // period and '@' end a word, and widths here leave out the wide-glyph overlap.
    computedWidth = text.length();
    tmpStr = "";
    wordStr = "";
    pos = 0;
    penX = 0;
    for (idx = 0; idx < computedWidth; idx++) {
      curCh = text.charAt(idx);
      decodeGlyph();

      wordStr += curCh;
      penX += widths[glyph];

      padding = (screenWidth - 16);
      if (penX >= padding) {
        if (tmpStr.length() > 0) {
          addMenuItem(tmpStr);
          tmpStr = "";
        } else {
          addMenuItem(wordStr);
          wordStr = "";
        }

        penX -= pos;
      }
      if (curCh == ' ' || curCh == ',' || curCh == '.' || curCh == '@') {
        tmpStr += wordStr;
        wordStr = "";
        pos = penX;
      }
    }

    if (tmpStr.length() + wordStr.length() > 0)
      addMenuItem(tmpStr + wordStr);

    // computedWidth held the text length here; resetting it to 0 makes paint measure the items
    // again.
    computedWidth = 0;
  }

  /**
   * Requires menuToggles, which showList creates only when toggles is true.
   */
  void addToggle(String label, boolean toggleState) { addMenuItem(label); menuToggles.addElement(new Boolean(toggleState)); }

  /**
   * Draws the screen for the current mode, then the HUD panel and the overlays shared by several
   * modes, then the effect actor. It shares scratch fields with the tick code, and run calls
   * serviceRepaints right after each update so the two do not run over each other. Any exception
   * ends the frame quietly.
   */
  public void paint(Graphics g) {
    paintTime = System.currentTimeMillis();
    if (screenG != g) {
      screenG = g;
    }

    target = screenG;

    try {
      // A centered three-line message, 16 pixels apart, around mid-height.
      if (mode == 101) {
        screenG.setColor(0);
        screenG.fillRect(0, 0, screenWidth, screenHeight);
        vertOffset = screenHeight >> 1;
        tmpStr = "DEMO ENDED";
        drawString(tmpStr, (screenWidth - measureText(tmpStr)) >> 1, vertOffset - 16);
        tmpStr = "PLEASE PURCHASE";
        drawString(tmpStr, (screenWidth - measureText(tmpStr)) >> 1, vertOffset);
        tmpStr = "FULL GAME";
        drawString(tmpStr, (screenWidth - measureText(tmpStr)) >> 1, vertOffset + 16);
      } else if (mode == 100) {
        screenG.setColor(0xffffff);
        screenG.fillRect(0, 0, screenWidth, screenHeight);
        if (splash != null) {
          vertOffset = (screenHeight - splash.frameHeight - 9) >> 1;

          if (mojEnabled && mojo != null) {
            vertOffset = (screenHeight - splash.frameHeight - mojo.frameHeight - 9) >> 1;
            screenG.setColor(255);
            screenG.setClip(0, 0, screenWidth, screenHeight);
            screenG.drawLine((screenWidth - splash.frameWidth) >> 1, vertOffset + splash.frameHeight + 4,
                ((screenWidth - splash.frameWidth) >> 1) + splash.frameWidth, vertOffset + splash.frameHeight + 4);
            mojo.draw((screenWidth - mojo.frameWidth) >> 1, vertOffset + splash.frameHeight + 9);
          }

          splash.draw((screenWidth - splash.frameWidth) >> 1, vertOffset);
        }
      } else if (mode == 99) {
        screenG.setColor(0);
        screenG.fillRect(0, 0, screenWidth, screenHeight);

        if (splash != null) {
          splash.draw((screenWidth - splash.frameWidth) >> 1, (screenHeight - splash.frameHeight) >> 1);
        }

        // Short screens also get two lines of title text over the logo.
        if (screenHeight < 100) {
          tmpStr = "MARV THE";
          drawString(tmpStr, (screenWidth - measureText(tmpStr)) >> 1, screenHeight >> 1);
          tmpStr = "MINER";
          drawString(tmpStr, (screenWidth - measureText(tmpStr)) >> 1, (screenHeight >> 1) + 16);
        }
      } else if (mode == 98) {
        screenG.setColor(0);
        screenG.fillRect(0, 0, screenWidth, screenHeight);

        vertOffset = 48;

        tmpStr = levelNames[levelIndex];
        if (tmpStr == null)
          tmpStr = " ";

        // Names too wide for 8-pixel glyphs are cut: on a 128-pixel screen a name of 13 or more
        // characters keeps 128/8 - 5 = 11 characters plus "...".
        if ((tmpStr.length() + 3) * 8 >= screenWidth) {
          tmpStr = tmpStr.substring(0, (screenWidth / 8 - 5)) + "...";
        }

        // The three lines, LOADING, the level number and the name, form a 48-pixel block centered
        // vertically.
        vertOffset = (screenHeight - vertOffset) >> 1;

        drawString(tmpStr, (screenWidth - measureText(tmpStr)) >> 1, vertOffset + 32);
        tmpStr = "LOADING";
        drawString(tmpStr, (screenWidth - measureText(tmpStr)) >> 1, vertOffset);
        tmpStr = "LEVEL " + (levelIndex + 1);
        drawString(tmpStr, (screenWidth - measureText(tmpStr)) >> 1, vertOffset + 16);
      } else if (mode == 80) {
        screenG.setClip(0, 0, screenWidth, screenHeight);
        screenG.setColor(0);
        screenG.fillRect(0, 0, screenWidth, screenHeight);

        // The 84-pixel grid, 7 cells of 12, is centered; the title starts at its left edge, the
        // three name slots follow it 12 pixels apart, and a filled box sits behind the slot being
        // edited.
        drawString(titleText, (screenWidth - 84) >> 1, 4);

        drawX = measureText(titleText) + ((screenWidth - 84) >> 1);
        screenG.setClip(0, 0, screenWidth, screenHeight);
        screenG.setColor(6307840);
        screenG.fillRect(drawX + (12 * menuTop) + 10, 2, 12, 12);

        charBuf[0] = nameChars[0];
        if (charBuf[0] == ' ')
          charBuf[0] = '.';
        drawCharBuf(0, 1, drawX + 12, 4);

        charBuf[0] = nameChars[1];
        if (charBuf[0] == ' ')
          charBuf[0] = '.';
        drawCharBuf(0, 1, drawX + 24, 4);

        charBuf[0] = nameChars[2];
        if (charBuf[0] == ' ')
          charBuf[0] = '.';
        drawCharBuf(0, 1, drawX + 36, 4);

        // Grid letters at 12-pixel spacing starting at y 17, then the cursor box around cursorCol,
        // cursorRow and a frame around the grid.
        for (idx = 0; idx < 4; idx++)
          for (pos = 0; pos < 7; pos++) {
            charBuf[0] = alphabet.charAt((idx * 7) + pos);

            drawCharBuf(0, 1, (pos * 12) + ((screenWidth - 84) >> 1), (idx * 12) + 17);
          }

        screenG.setClip(0, 0, screenWidth, screenHeight);
        screenG.setColor(10530912);
        screenG.drawRect(((screenWidth - 84) >> 1) + (cursorCol * 12) - 2,
            cursorRow * 12 + 14, 12, 12);

        screenG.setColor(6307840);
        screenG.drawRect(((screenWidth - 84) >> 1) - 3, 13, 86, 50);
      } else if (mode == 70) {
        screenG.setColor(0);
        screenG.fillRect(0, 0, screenWidth, screenHeight);

        drawX = measureText(titleText);
        drawString(titleText, (screenWidth - drawX) >> 1, 6);

        if (menuItems != null && menuItems.size() > 0) {
          // drawY is the cursor row's position on screen.
          drawY = (menuSel - menuTop) * rowH + listTop;
          vertOffset = 0;
          // A list that fits with margins is centered: 3 items on a 128-pixel screen give
          // vertOffset (128 - 48) / 2 + 8 - 20 = 28, which puts the first row at 48.
          if ((menuItems.size() * rowH) + listTop + listTop < screenHeight) {
            vertOffset = ((screenHeight - (menuItems.size() * rowH)) >> 1) + 8 - listTop;
          }

          // First pass measures the widest item (only once), second pass draws
          for (pos = computedWidth == 0 ? 0 : 1; pos < 2; pos++) {
            // The measuring pass scans every item; the drawing pass starts at menuTop, draws at
            // most visibleRows items, and centers them on the widest width with room for the
            // marker in vertical lists.
            for (idx = pos == 0 ? 0 : menuTop; idx < menuItems.size(); idx++) {
              if (pos == 0 || idx - menuTop < visibleRows) {
                tmpStr = (String) menuItems.elementAt(idx);
                if (idx + 1 < menuItems.size() && hasToggles) {
                  tmpStr += ":";
                  tmpStr += ((Boolean) menuToggles.elementAt(idx)).booleanValue() ? "ON" : "OFF";
                }
                if (pos == 0) {
                  padding = measureText(tmpStr) + (vertList ? 11 : 0);
                  if (padding > computedWidth)
                    computedWidth = padding;
                } else {
                  drawString(tmpStr, ((screenWidth - 6 - computedWidth) >> 1) + (vertList ? 13 : 2),
                      (idx - menuTop) * rowH + listTop + vertOffset);
                }
              }
            }
          }
          // The selection marker is an 11x8 part of the font image, drawn to the left of the items
          // on the cursor row.
          if (vertList) {
            screenG.setClip(((screenWidth - 6 - computedWidth) >> 1) - 2, drawY + vertOffset, 11, 8);
            screenG.drawImage(images[fontIndex], ((screenWidth - 6 - computedWidth) >> 1) - 328, drawY + vertOffset,
                Graphics.LEFT | Graphics.TOP);
          }

          // Scrollbar for long lists, with thumb offset and length proportional to menuTop and
          // visibleRows: with 14 items, 7 rows and a 128-pixel screen the track is 106 pixels and
          // the thumb is 106*7/14 + 1 = 54 long, starting at 20 + 106*menuTop/14.
          if (menuItems.size() > visibleRows) {
            screenG.setClip(0, 0, screenWidth, screenHeight);
            screenG.setColor(7155988);
            screenG.fillRect(screenWidth - 6, listTop, 4, screenHeight - listTop - 2);
            screenG.setColor(11706999);
            y1 = (screenHeight - listTop - 2) * menuTop / menuItems.size() + listTop;
            y2 = (screenHeight - listTop - 2) * visibleRows / menuItems.size() + 1;
            screenG.fillRect(screenWidth - 6, y1, 4, y2);
            screenG.setColor(7155988);
            screenG.fillRect(screenWidth - 6, y1, 1, 1);
            screenG.fillRect(screenWidth - 3, y1, 1, 1);
            screenG.fillRect(screenWidth - 6, y1 + y2 - 1, 1, 1);
            screenG.fillRect(screenWidth - 3, y1 + y2 - 1, 1, 1);
            screenG.setColor(0);
            screenG.fillRect(screenWidth - 6, listTop, 1, 1);
            screenG.fillRect(screenWidth - 3, listTop, 1, 1);
            screenG.fillRect(screenWidth - 6, screenHeight - 3, 1, 1);
            screenG.fillRect(screenWidth - 3, screenHeight - 3, 1, 1);
          }
        }
      } else if (running) {
        // Gameplay frame: the pre-drawn background shifted by the camera, then moving objects,
        // actors, the player and floating texts, each at world position minus the camera.
        screenG.setColor(0);

        if (screenHeight > levelHeight)
          screenG.fillRect(0, levelHeight, screenWidth, screenHeight - levelHeight);

        vertOffset = screenHeight - levelHeight;

        screenG.drawImage(bgImage, -camX, -camY - (vertOffset > 0 ? vertOffset : 0), Graphics.LEFT | Graphics.TOP);

        // A narrow level has a negative maxCamX and is centered, and black bars 1 - maxCamX wide
        // cover each side: 15 pixels when maxCamX is -14.
        if (screenWidth > levelWidth) {
          screenG.fillRect(0, 0, 1 - maxCamX, screenHeight);
          screenG.fillRect(screenWidth + maxCamX - 1, 0, 1 - maxCamX, screenHeight);
        }

        for (idx = 0; idx < objects.length; idx++) {
          obj = objects[idx];

          // Moving platform: one frame of its strip, at the x offset returned by nextFrame,
          // centered on currentX.
          if (obj.type == 2) {
            sprite = moveSprites[obj.speed];
            if (sprite != null) {
              drawX = obj.currentX - (sprite.frameWidth >> 1) - camX;
              drawY = obj.currentY - camY;

              screenG.setClip(drawX, drawY, sprite.frameWidth, sprite.frameHeight);
              screenG.drawImage(images[sprite.imageIndex], drawX - sprite.nextFrame(), drawY, Graphics.LEFT | Graphics.TOP);
            }
          }

          // Press: chain tiles from minY down to the head, clipped to end 6 pixels above currentY,
          // then the head sprite ending at currentY.
          if (obj.type == 5) {
            x1 = obj.startX - camX;
            y1 = obj.minY - camY;
            y2 = obj.currentY - camY;
            sprite = pressSprites[(obj.speed << 1) + 1];
            if (sprite != null) {
              for (drawY = obj.minY, pos = y1; drawY < obj.currentY; drawY += sprite.frameGap, pos += sprite.frameGap) {
                sprite.drawClipped(x1 - (sprite.cycleLength >> 1), pos, 0, y1, levelWidth, obj.currentY - obj.minY - 6);
              }
            }

            sprite = pressSprites[(obj.speed << 1)];
            if (sprite != null)
              sprite.drawClipped(x1 - (sprite.cycleLength >> 1), y2 - sprite.frameGap, 0, y1, levelWidth, obj.currentY - obj.minY);
          }

          // Lift: the same chain and car drawing, with the chain clipped by the lift's height,
          // plus two short lines marking the anchor at minY.
          if (obj.type == 6) {
            x1 = obj.startX - camX;
            y1 = obj.minY - camY;
            y2 = obj.currentY - camY;
            sprite = liftSprites[(obj.speed << 1) + 1];
            if (sprite != null) {
              for (drawY = obj.minY, pos = y1; drawY < obj.currentY; drawY += sprite.frameGap, pos += sprite.frameGap) {
                sprite.drawClipped(x1 - (sprite.cycleLength >> 1), pos, 0, y1, levelWidth, obj.currentY - obj.minY - obj.height);
              }
            }

            sprite = liftSprites[(obj.speed << 1)];
            if (sprite != null)
              sprite.drawClipped(x1 - (sprite.cycleLength >> 1), y2 - sprite.frameGap, 0, y1,
                  levelWidth > screenWidth ? levelWidth : screenWidth, obj.currentY - obj.minY);

            screenG.setClip(0, 0, levelWidth > screenWidth ? levelWidth : screenWidth, levelHeight > screenHeight ? levelHeight : screenHeight);
            screenG.setColor(9474192);
            screenG.drawLine(x1 - 2, y1, x1 + 2, y1);
            screenG.setColor(6316176);
            screenG.drawLine(x1 - 1, y1 + 1, x1 + 1, y1 + 1);
          }
        }
        for (idx = 0; idx < actors.length; idx++) {
          if (actors[idx] != null) {
            // While a chase runs, visible arrows are drawn with the flame look, and the chase box
            // blinks: it is skipped whenever holdTicks is 0, and run refills holdTicks from a
            // count that shrinks each second, so the blinking speeds up as the 8 seconds run out.
            if (chasing && actors[idx].kind == Actor.TYPE_ARROW && actors[idx].visible) {
              flameActor.x = actors[idx].x;
              flameActor.y = actors[idx].y;
              flameActor.draw();
            } else if (!chasing || actors[idx].kind != Actor.TYPE_BOX || actors[idx].sub != 2 || holdTicks != 0) {
              actors[idx].draw();
            }
          }
        }

        // The player flickers on alternate ticks while invulnerable.
        if (invulnTicks % 2 == 0)
          player.draw();

        for (idx = 0; idx < floatingTexts.size(); idx++) {
          floater = (FloatingText) floatingTexts.elementAt(idx);
          drawString(floater.value, floater.x - camX, floater.y - camY);
        }
      }

      // The HUD panel shows in modes below 14 and in the listed play and transition modes while
      // not fully slid away; it is built from a start piece, repeated middle pieces and an end
      // piece.
      if (panelStart != null && panelSlide > -12 && (mode < 14 || mode == 30 || mode == 31
          || mode == 33 || mode == 34 || mode == 35
          || mode == 20 || mode == 40 || mode == 50)) {
        panelStart.draw(0, panelSlide);

        for (idx = panelStart.frameWidth; idx < screenWidth; idx += panelMid.frameWidth) {
          panelMid.draw(idx, panelSlide);
        }

        panelEnd.draw(screenWidth - 1, panelSlide);

        // Wide screens show lives as '#' plus one digit beside the head icon; narrow ones show
        // lives in the score's place only while flashTicks runs, so the two take turns.
        if (screenWidth >= 128) {
          charBuf[0] = '#';
          // writeNumber puts the last digit of lives after the '#'.
          writeNumber(lives, 1, 1);
          drawCharBuf(0, 2, hudX + 50, panelSlide + 2);
          headIcon.draw(hudX + 39, panelSlide + 1);
        }

        if (screenWidth < 128 && flashTicks != 0) {
          headIcon.draw(hudWidth - 35, panelSlide + 1);

          charBuf[0] = '#';
          writeNumber(lives, 1, 1);
          drawCharBuf(0, 2, hudWidth - 22, panelSlide + 2);
        } else {
          writeNumber(score, 0, 5);
          drawCharBuf(0, 5, hudWidth + hudX - 43, panelSlide + 2);
        }
        if (memTicks > 0 && miner.devMode) {
          writeNumber(freeMemory, 0, 8);
          drawCharBuf(0, 8, 6, 16);

          memTicks--;
        }
        // Remaining seconds, last three digits.
        writeNumber((int) timeLeft, 0, 3);
        drawCharBuf(0, 3, hudX + 12, panelSlide + 2);
        screenG.setClip(0, panelSlide, screenWidth, screenHeight);

        // A line along the panel's bottom grows with the share of segments visited: 30 of 40 on a
        // 128-pixel HUD draws 96 pixels.
        if (totalItems > 0 && mode == 0) {
          screenG.setColor(41120);
          screenG.drawLine(hudX, panelSlide + panelHeight - 1,
              hudX + (hudWidth * (totalItems - itemsLeft)) / totalItems,
              panelSlide + panelHeight - 1);
        }
      }

      // The ending and level-exit scrolls fill black below the level's bottom as the camera passes
      // it.
      if (mode == 14 || mode == 15 || mode == 20) { screenG.setClip(0, 0, screenWidth, screenHeight); screenG.setColor(0); screenG.fillRect(0, levelHeight - camY, screenWidth, screenHeight); }

      // Ten random grey dots per frame during the ending.
      if (mode == 15) {
        for (idx = 0; idx < 10; idx++) {
          drawX = randomInt(screenWidth);
          drawY = randomInt(screenHeight);

          screenG.setColor(0x404040 + randomInt(0x404040));
          screenG.drawLine(drawX, drawY, drawX, drawY);
        }
      }
      if (mode == 14 || mode == 15) {
        tmpStr = "THE END";
        drawString(tmpStr, (screenWidth - measureText(tmpStr)) >> 1, ((screenHeight - 8) >> 1) + levelHeight - camY);
      }

      // A bordered box around GAME OVER at the center of the screen.
      if (mode == 50) {
        tmpStr = "GAME OVER";
        computedWidth = measureText(tmpStr);
        screenG.setColor(0);
        screenG.setClip(0, 0, screenWidth, screenHeight);

        screenG.fillRect(((screenWidth - computedWidth) >> 1) - 10, (screenHeight >> 1) - 10, computedWidth + 20, 20);
        screenG.setColor(11706999);
        screenG.drawRect(((screenWidth - computedWidth) >> 1) - 10, (screenHeight >> 1) - 10, computedWidth + 20, 20);
        drawString(tmpStr, (screenWidth - computedWidth) >> 1, (screenHeight >> 1) - 4);
      }

      // The effect actor is drawn last, over the panel and the texts.
      if (fire != null)
        fire.draw();
    } catch (Exception e) { }
  }

  // Writes the last len decimal digits of value into charBuf at start
  void writeNumber(int value, int start, int len) {
    // Fills from the right, padding with zeros: 1234 with len 5 gives "01234" and 123456 gives
    // "23456".
    numValue = value;

    for (digitPos = len - 1; digitPos >= 0; digitPos--) {
      charBuf[start + digitPos] = (char) ((numValue % 10) + '0');
      numValue /= 10;
    }
  }

  /**
   * Sleeps 10 ms per pass and runs one update once more than 50 ms have passed and a screen is
   * ready, then repaints and waits for the paint. It ends after the current pass once stopThread
   * clears gameThread. Each tick runs the chase timer, counts down invulnerability and flash, then
   * advances the state machine for the current mode.
   */
  public void run() {
    runThread = Thread.currentThread();

    while (runThread == gameThread) {

      try { Thread.sleep(10); }
      catch (Exception error) {}

      now = System.currentTimeMillis();
      Thread.yield();

      if (now - lastTick > 50 && ready) {
        lastTick = now;

        // now is reused as the milliseconds since the chase began.
        now = System.currentTimeMillis() - holdStart;
        if (chasing) {
          // After 8 seconds the chase ends: active chase boxes are reset and hidden and the player
          // loses the power.
          if (now > 8000) {
            chasing = false;

            for (idx = 0; idx < actors.length; idx++) {
              if (actors[idx] != null && actors[idx].kind == Actor.TYPE_BOX && actors[idx].sub == 2 && actors[idx].active) {
                actors[idx].reset();
                actors[idx].visible = false;
                player.active = false;
              }
            }
          } else {
            // holdCount is 8 minus the whole seconds elapsed; at 5.5 s it is 3, so holdTicks runs
            // 3, 2, 1, 0 and the box is hidden one tick in four.
            holdCount = 8 - (int) (now / 1000);

            holdTicks--;
            if (holdTicks < 0)
              holdTicks = holdCount;
          }
        }

        try {
          if (invulnTicks > 0)
            invulnTicks--;
          if (flashTicks > 0)
            flashTicks--;
          // Mode flow: 0 is play; 1 turns the remaining time into score, then 2 picks 20 (scroll
          // to the next level) or 14 (ending scroll), then 15 and 51 (back to the owner). 3 starts
          // a death, 5 waits, and 40 respawns or goes to 50 (game over) and then 51. 30 and 31 are
          // a second life-losing sequence and 33 to 35 the teleport hop. 70 and 80 are the menus,
          // and 98 to 101 the loading, logo, splash and demo-end screens.
          switch (mode) {
            case 0:
              updateGame();

              // After release, the held key is cleared and player.release is called once.
              if (!keyHeld && keyCode != -15) { keyCode = -15; player.release(); }

              timeLeft = timeLimit - (int) ((System.currentTimeMillis() - levelStart) / 1000);

              // Level lost - time expired
              if (timeLeft <= 0) {
                // lives is set to 0 so the death in mode 3 drops it below one and mode 40 leads on
                // to game over.
                lives = 0;
                mode = 3;
              }
              // Every segment visited: a 100-point bonus and the time tally in mode 1.
              if (itemsLeft <= 0) { addFloatingText(player.x, player.y, "100"); score += 100; mode = 1; }
              break;
            case 1:
              updateMessages();

              // Each tick turns 10 seconds into 10 points: 125 seconds take 13 ticks and add 130.
              score += 10;
              timeLeft -= 10;
              if (timeLeft < 0) {
                timeLeft = 0;
                mode = 2;
              }
              break;

            case 2:
              if (levelName != null) {
                // The player's phase is reset before the exit scroll.
                player.phase = 0;
                mode = 20;
              } else {
                mode = 14;
              }
              break;

            case 3:
              // Death start: a life is lost, the player is hidden, the effect is placed at the
              // player, and a 25-tick wait begins.
              playSound(1);
              flashTicks = 20;
              lives--;
              player.visible = false;
              fire.visible = true;
              fire.phase = 1;
              fire.x = player.x;
              fire.y = player.y;
              fire.done = false;
              countdown = 25;
              mode = 5;
              break;

            case 5:
              updateGame();
              if (fire.done) {
                fire.visible = false;
              }
              if (--countdown <= 0) {
                fire.visible = false;
                mode = 40;
              }
              break;

            case 14:
              // Scrolls 2 pixels per tick until the view is below the level; setting fire.done
              // makes mode 15 place the effect on its first tick.
              camY += 2;
              if (camY > levelHeight) {
                mode = 15;
                countdown = 100;
                fire.done = true;
              }
              break;
            case 15:
              // Replays the effect at a random on-screen spot each time it finishes; the ending
              // lasts 100 ticks or until a key is held.
              if (fire.done) {
                fire.x = randomInt(screenWidth - 40) + camX + 20;
                fire.y = randomInt(screenHeight - 40) + camY + 20;
                fire.done = false;
                fire.visible = true;
              }
              if (--countdown > 0 && !keyHeld) {
                break;
              }
              fire.visible = false;
              mode = 51;
              break;
            case 20:
              updateMessages();
              camY += 2;
              panelSlide--;

              // At the bottom, a level past the owner's limit while the limit is enabled leads to
              // the demo-end screen. Otherwise levelIndex advances on every pass, because
              // ++levelIndex is the left operand of ||; the owner records it when within the limit
              // or unlimited, and the loading screen for the next level starts.
              if (camY > levelHeight) {
                if (miner.maxEntries <= (levelIndex + 1) && miner.enabledFlag) {
                  releaseResources();
                  mode = 101;
                  reloadLevel();
                  break;
                }
                if (miner.maxEntries > ++levelIndex || !miner.enabledFlag) {
                  miner.updateLevelScore(levelIndex);
                }
                releaseResources();
                mode = 98;
                reloadLevel();
              }
              break;

            case 30:
              updateGame();
              // player.advance drives this sequence; when it reports done, a life is taken and 20
              // ticks pass before the respawn.
              player.advance();
              if (player.done) {
                countdown = 20;
                flashTicks = 20;
                lives--;
                mode = 31;
              }
              break;
            case 31:
              updateGame();
              player.advance();
              if (--countdown <= 0) {
                mode = 40;
              }
              break;

            case 33:
              updateGame();
              player.advance();
              if (player.done) {
                // Move to the next teleport in the chain
                player.ground = player.ground.next;

                // Requires player.ground to be a teleport with next set; the player lands at the
                // next teleport in the ring, 1 pixel above its start point, and stays hidden while
                // the camera travels.
                player.x = player.homeX = player.ground.startX;

                player.y = player.prevY = player.homeY = (player.ground.startY - 1);

                player.done = false;
                player.visible = false;
                mode = 34;
              }
              break;
            case 34:
              updateGame();
              player.advance();
              // Pans the camera toward the clamped view centered on the new position: 1 pixel per
              // axis, plus 2 along the larger offset and a proportional share on the other. A
              // remaining offset of (41, 11) becomes (40, 10) after the 1-pixel steps, drawY =
              // 2*10/40 = 0, so this tick moves 3 and 1. Within 2 pixels on both axes the camera
              // snaps and the player reappears.
              targetX = player.x - (screenWidth >> 1);
              targetY = player.y - (screenHeight >> 1);
              if (targetX < 0)
                targetX = 0;
              if (targetY < 0)
                targetY = 0;
              if (targetX >= maxCamX)
                targetX = maxCamX;
              if (targetY >= maxCamY)
                targetY = maxCamY;

              if (targetX < camX)
                camX--;
              if (targetX > camX)
                camX++;
              if (targetY < camY)
                camY--;
              if (targetY > camY)
                camY++;

              if (targetX - 2 <= camX && targetX + 2 >= camX && targetY - 2 <= camY && targetY + 2 >= camY) {
                camX = targetX;
                camY = targetY;

                player.timer = 15;
                player.visible = true;
                mode = 35;
                break;
              }
              drawX = targetX - camX;
              drawY = targetY - camY;
              // The divisor is the larger offset, which is non-zero because the snap test above
              // did not pass.
              if (absInt(drawX) > absInt(drawY)) {
                drawY = 2 * drawY / drawX;
                drawX = drawX > 0 ? 2 : -2;
              } else {
                drawX = 2 * drawX / drawY;
                drawY = drawY > 0 ? 2 : -2;
              }
              camX += drawX;
              camY += drawY;
              break;
            case 35:
              updateGame();
              player.advance();
              if (player.done) {
                mode = 0;
                // Back to play, with ground cleared.
                player.ready = true;
                player.ground = null;
              }
              break;
            case 40:
              // Respawn: walkers, arrows, other non-box actors and the power boxes (sub 1 and 2)
              // are reset and shown, while collected pickups stay gone; 40 ticks of
              // invulnerability follow, about 2 seconds.
              if (lives > 0) {
                for (idx = 0; idx < actors.length; idx++) {
                  if (actors[idx] != null && (actors[idx].kind != Actor.TYPE_BOX || actors[idx].sub == 1 || actors[idx].sub == 2)) {
                    actors[idx].reset();
                    actors[idx].visible = true;
                  }
                }

                player.reset();
                player.visible = true;

                chasing = false;
                invulnTicks = 40;

                clampCamera();
                flashTicks = 20;
                mode = 0;
                break;
              }
              // With no lives left, the game-over box holds for 30 ticks unless a key is held.
              countdown = 30;
              mode = 50;
              break;
            case 50:
              if (panelSlide >= -12)
                panelSlide--;
              if (--countdown >= 0 && !keyHeld) {
                break;
              }
              mode = 51;
              break;
            case 51:
              // Hands control back to the owner's menus.
              keyCode = -15;
              running = false;
              inGame = false;
              miner.restartFlag = 1;
              miner.menuState = 0;
              miner.pauseRequested = false;
              miner.checkNameEntry();
              break;
            case 70: updateMenu(); break;
            case 80: updateInput(); break;

            case 98:
              // The loading screen lasts 5 ticks or until a key is pressed; mode 0 then makes
              // reloadLevel load the level.
              waitTicks--;
              if (waitTicks > 0 && keyCode == -15)
                break;
              mode = 0;
              reloadLevel();
              break;
            case 99:
              // 2000 in steps of 50 is about 40 ticks; a key skips ahead.
              waitTicks -= 50;
              if (waitTicks > 0 && keyCode == -15) {
                break;
              }
              keyCode = -15;
              splash = null;
              running = false;
              miner.returnToMainMenu();
              break;
            case 100:
              waitTicks -= 50;

              if (waitTicks > 0 && keyCode == -15)
                break;
              keyCode = -15;
              splash = null;
              mojo = null;
              // The splash leads to the logo screen, which reloadLevel prepares for mode 99.
              mode = 99;
              reloadLevel();
              break;
            case 101:
              // The demo-end screen waits 50 ticks or for a key.
              waitTicks--;
              if (waitTicks > 0 && keyCode == -15)
                break;

              miner.restartFlag = 1;
              miner.menuState = 0;
              miner.pauseRequested = false;
              miner.checkNameEntry();
              break;
            default:
              break;
          }

        } catch (Exception e) {
          e.printStackTrace();
        }

        // serviceRepaints blocks until the paint has run, so the next update does not change
        // fields the frame is still reading.
        repaint();
        serviceRepaints();
      }
    }
  }

  /**
   * Integer.MIN_VALUE stays negative.
   */
  int absInt(int q) { return q >= 0 ? q : -q; }

  /**
   * Starts the tick loop only when none is recorded; after stopThread, a new call starts a fresh
   * thread.
   */
  public synchronized void startThread() {
    if (gameThread == null) {
      gameThread = new Thread(this);
      gameThread.start();
    }
  }

  /**
   * Clearing the reference makes the loop test in run fail at its next check.
   */
  public synchronized void stopThread() {
    gameThread = null;
  }

  // Reads "key=value" lines from /Res/m.c on first use; '#' starts a comment
  static String lookupString(String key) {
    // Parses the resource once per table lifetime: characters before '=' form the key, those after
    // it the value, '#' ignores the rest of the line, and a newline stores the pair when both
    // parts are non-empty. Keys and values are trimmed and lower-cased, so lookups must use
    // lower-case keys. Further '=' signs are dropped from the value, and a last line with no
    // newline is not stored. Returns null when the key is absent or the resource cannot be read.
    if (stringTable == null) {
      stringTable = new Hashtable();
      try {
        strStream = new DataInputStream(miner.getClass().getResourceAsStream("/Res/m.c"));
        int state = 0;
        String name = "";
        String value = "";
        int read;
        while ((read = strStream.read()) != -1) {
          char ch = (char) read;
          if (ch == '\n') {
            state = 0;
            if (name.length() > 0 && value.length() > 0) {
              stringTable.put(name.trim().toLowerCase(), value.trim().toLowerCase());
            }
            value = "";
            name = "";
          }
          if (state == 2) {
            continue;
          }
          if (ch == '#') {
            state = 2;
            continue;
          }
          if (ch == '=') {
            state = 1;
            continue;
          }
          if (state == 0) {
            name += ch;
          }
          if (state == 1) {
            value += ch;
          }
        }
        strStream.close();
      } catch (Exception e) {
        log("gp: " + e);
      }
      strStream = null;
      System.gc();
    }
    return (String) stringTable.get(key);
  }

  // Resource pack decoding: each byte is shifted by cipherKey
  private byte readByte() throws IOException {
    // Mode 1 subtracts the key and any other mode adds it, modulo 256; each byte is decoded on its
    // own, so skipping bytes keeps the later ones in step.
    int read = resStream.read();
    return (byte) ((cipherMode == 1) ? ((read - cipherKey) & 0xFF) : ((read + cipherKey) & 0xFF));
  }

  /**
   * Little-endian decoded int: bytes 10 27 00 00 in hex give 10000.
   */
  private int readLeInt() throws IOException { intTmp = readByte() & 0xFF; intTmp |= (readByte() & 0xFF) << 8; intTmp |= (readByte() & 0xFF) << 16; intTmp |= (readByte() & 0xFF) << 24; return intTmp; }

  // Fills buf with count decoded bytes; returns the length up to the first zero byte
  private int readBytes(byte[] buf, int count) throws IOException { nl = 0; for (nonZero = true, ns = 0; ns < count; ns++) { buf[ns] = readByte(); if (buf[ns] != 0) { if (nonZero) nl++; } else nonZero = false; } return nl; }

  /**
   * Like readLeInt but without decoding, for the plain header fields.
   */
  int readIntPlain() throws Exception { intTmp = (resStream.read() & 0xFF); intTmp |= (resStream.read() & 0xFF) << 8; intTmp |= (resStream.read() & 0xFF) << 16; intTmp |= (resStream.read() & 0xFF) << 24; return intTmp; }

  // Loads every image whose file name is listed in imageNames from the resource pack
  public void loadImages() {
    // Reads the pack: a 6-byte signature, header ints, the cipher mode and key, a 10-byte field
    // and one more int. A directory follows with a 10-byte name and three ints per entry; a name
    // matching a queued imageNames slot records that slot and clears the name, so it is loaded
    // once. The data comes in directory order, decoded into fileBuf for wanted entries and skipped
    // otherwise, so each wanted image must fit in 7120 bytes. Names that no entry matches stay
    // queued.
    try {
      resStream = new DataInputStream(miner.getClass().getResourceAsStream("/Res/pak0.map"));

      resStream.read(headerBuf, 0, 6);
      // A wrong signature returns with nothing loaded and all names still queued.
      if (!new String(headerBuf, 0, 6).equals("DEEPAK")) {
        resStream.close();
        return;
      }
      readIntPlain();
      resCount = readIntPlain();
      cipherMode = (byte) resStream.read();
      cipherKey = (byte) resStream.read();
      resStream.read(headerBuf, 0, 10);
      readIntPlain();
      loadProgress += 30;

      // Only as many directory entries as there are image slots, 55, are read.
      if (resCount > images.length) resCount = images.length;

      for (loops = 0; loops < resCount; loops++) {
        nl = readBytes(headerBuf, headerBuf.length);
        sizes[loops] = readLeInt();
        flags[loops] = readLeInt();
        slotIds[loops] = -1;
        readLeInt();
        fileName = new String(headerBuf, 0, nl).toLowerCase();

        for (ns = 0; ns < imageNames.length; ns++) {
          if (imageNames[ns] != null && imageNames[ns].equals(fileName)) { slotIds[loops] = ns; imageNames[ns] = null; break; }
        }

        loadProgress += 22;
      }

      fileName = null;
      fileBuf = new byte[7120];
      for (loops = 0; loops < resCount; loops++) {
        if (slotIds[loops] != -1) {
          readBytes(fileBuf, sizes[loops]);
          images[slotIds[loops]] = Image.createImage(fileBuf, 0, sizes[loops]);
        } else {
          resStream.skip(sizes[loops]);
        }
        // loadProgress adds up header, directory and data sizes as they are consumed.
        loadProgress += sizes[loops];
      }

      resStream.close();
      resStream = null;

      fileBuf = null;
      System.gc();
      return;
    } catch (Exception e) { try { resStream.close(); } catch (Exception e2) {} }
  }
}
