/*
 * Runs a conveyor-belt food-serving game on a MIDP full-screen canvas, driven by a state machine
 * on screenState and, inside the game screen, on subState. A thread started from the constructor
 * runs run(), which every 100 ms advances the current state, calls repaint and sleeps. paint draws
 * whatever the same states select, and keyPressed on the event thread switches states, moves
 * selections and serves food, so all three read and write the same fields. Startup goes from
 * splash (3) to menu (4); starting or continuing a game passes through the loading screen (2),
 * which loads one resource group per tick before the game screen (10) begins. A RecordStore keeps
 * the sound flag, a five-entry score table and the reached level in records 1 to 3, and hideNotify
 * freezes updates until the '*' key resumes them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import app.screen.FullScreenCanvas;
import app.sound.MidiPlayer;

/**
 * Runnable so that the canvas itself is the body of its game thread; each screen is a pair of an
 * update branch in run and a draw branch in paint, keyed by the same number.
 */
public class MainCanvas extends FullScreenCanvas
implements Runnable {
    /**
     * Set once in the constructor from getWidth and getHeight; layout positions, the back buffer
     * size and scrollBottom are all derived from them.
     */
    public int screenWidth  = 0;
    public int screenHeight = 0;

    /**
     * Created once by startThread; run loops with while (true) and never returns, so this thread
     * lasts as long as the application.
     */
    private Thread gameThread  = null;
    private GameMIDlet midlet = null;

    /**
     * bodyFont and titleFont are both the device default font; smallFont asks for face 0, style 0
     * and size 16, which in MIDP are FACE_SYSTEM, STYLE_PLAIN and SIZE_LARGE.
     */
    public Font bodyFont   = null;
    public Font smallFont = null;
    public Font titleFont  = null;

    /**
     * Shared source for both random choices of the game: whether the poisoner appears when
     * spawnTimer runs out, and whether a new conveyor item is poisoned while the poisoner is
     * present.
     */
    public Random random  = null;

    /**
     * Named values of runState; the switches in paint and keyPressed compare runState with the
     * literals 1 and 0.
     */
    private final byte runActive;
    private final byte runHidden;

    /**
     * hideNotify sets 0 and only the '*' key (code 42) in keyPressed sets 1 again; while 0, run
     * skips all updates but keeps repainting, and paint shows drawPaused.
     */
    private byte runState;      // Run state: 1=running, 0=host hidden

    /**
     * run, paint and keyPressed switch on literal screen numbers: 2 loading, 3 splash, 4 menu, 5
     * sound, 6 help, 10 game, 14 pause and 16 about. A value without a case there, such as the 0
     * set by resetState, is neither updated nor drawn.
     */
    private byte screenState;     // Current screen: one of the screen constants below
    /**
     * Only meaningful on screen 10: 0 intro text, 2 play, 3 level cleared, 4 victory, 5 failure, 6
     * demo end. run and paint both switch on it.
     */
    private int subState;    // Sub-state of the game screen
    private int phase;
    private int pendingCount;

    // Screen to return to from the sound, help, about and pause screens
    public byte nextScreen;
    /**
     * savedScreen holds the pause screen's own return target while help is opened from pause.
     * Example: pausing sets nextScreen to 10; choosing help copies 10 here, sets nextScreen to 14
     * and shows help; leaving help goes to 14 and puts 10 back into nextScreen. -1 means nothing
     * is saved.
     */
    public byte savedScreen;

    /**
     * Soft key, arrow, fire and menu codes as device-specific negative numbers; keyPressed and
     * handleMenuKey compare against the same numbers written as literals.
     */
    private final short softLeftKey;
    private final short softRightKey;
    private final short keyUp;
    private final short keyDown;
    private final short keyLeft;
    private final short keyRight;
    private final short keyFire;
    private final short keyMenu;

    private final byte screenLoading;
    private final byte screenSplash;
    private final byte screenMenu;
    private final byte screenSound;
    private final byte screenHelp;
    private final byte screenAbout;
    private final byte screenLevelSelect;
    private final byte screenWinShow;
    private final byte screenLoseShow;
    private final byte screenGame;
    private final byte screenRoundIntro;
    private final byte screenRoundEnd;
    private final byte screenRoundWin;
    private final byte screenPause;
    private final byte screenVersionLimited;

    /**
     * Toggled from the menu, the sound screen and the pause menu; playSound does nothing while it
     * is false. It is written to record 1 when loadSaveData creates a new store.
     */
    private boolean soundOn;

    /**
     * Three players built at loading step 0: index 0 is the music for levels other than 2, index 1
     * the level-2 music, and index 2 the tune played once when a level or the game ends.
     * resetState drops them so the next load builds fresh ones.
     */
    private final int soundSlots;
    private MidiPlayer[] sounds;

    /**
     * Counts run ticks on the splash screen: drawSplash shows the intro logo below 25 and the
     * welcome image from 25, run moves to the menu at 45, and any key jumps straight to 45.
     */
    private int splashTimer;

    private Image introLogo;
    private Image logoTop;
    private Image logoBottom;
    private Image boxImage;
    /**
     * Vertical positions of the two logo images, computed in loadLogoImages so that the pair, with
     * a 20-pixel gap, is centred on the screen.
     */
    static int logoBottomY;
    static int logoTopY;

    // Menu images: sprite strip of menu items and decorations
    static Image menuIcon = null;
    /**
     * Size of one cell of the menu.png strip, which loadMenuImages treats as eight cells stacked
     * vertically. The byte cast keeps only the low 8 bits, so the values are exact only up to 127
     * pixels.
     */
    static byte menuCellWidth;
    static byte menuCellHeight;
    static Image menuBack;
    static Image menuFront;
    static Image menuImage;

    /**
     * Screen-sized mutable image made in the constructor; drawMenu draws it first, under the menu
     * background.
     */
    private static Image backBuffer;

    private Image menuBackground;
    private Image welcomeImage;
    private Image arrowImage;
    private Image okImage;

    static Image loadingImage = null;

    /**
     * Menu rows in order 0 to 5; handleMenuKey and drawMenu use the same numbers as literals, and
     * row 3 is the sound toggle whose cell changes with soundOn.
     */
    private final int menuCount;
    private final int menuNewGame;
    private final int menuRestart;
    private final int menuHelp;
    private final int menuSound;
    private final int menuAbout;
    private final int menuExit;
    /**
     * Current menu row, wrapped into 0..5 by handleMenuKey.
     */
    private int menuIndex;
    private int soundIndex;

    /**
     * Current pause menu row, wrapped into 0..4 by keyPressed and reset to 0 by resetState.
     */
    private int pauseIndex;

    // Persistent storage: record store name, high-score names and scores
    private String recordStoreName;
    /**
     * Record 2 holds five (int score, UTF name) pairs, read into and written from these two arrays
     * by loadSaveData; a new store starts them at 0 and "N/A".
     */
    private final int recordCount;
    private String[] recordNames;
    private int[] recordScores;

    /**
     * Incremented by serveFood for each item handed to a customer; resetState does not reset it.
     */
    private int placedCount;

    private final int maxFoodTypes;

    // Current level (1-3) and max level
    public int level;
    /**
     * level runs from 1 to this value: run advances level only while it is below the literal 3 and
     * otherwise declares victory. level indexes laneLimits, spawnLimits and levelNames as level -
     * 1, and record 3 stores it.
     */
    public final int maxLevel;

    /**
     * Set when the record store already has records and whenever backToMenu runs.
     */
    private boolean hasSave;

    private final int defaultDelay;

    /**
     * Step number of the loading screen: loadGameImages picks its work by this value and run
     * advances it by one per tick. drawLoading turns it into a bar of loadingTicks * 69 / 20
     * pixels, which is 34 pixels at 10 and 69 at 20.
     */
    private int loadingTicks;
    /**
     * Offset of the checkerboard, from 0 down to -15; it changes in drawCheckerBackground, so it
     * moves once per paint rather than once per update tick.
     */
    private int bgScroll;

    // Help/about scroll positions
    private int scrollStep;
    /**
     * Help and about text starts at scrollTop and may not scroll past scrollBottom, which the
     * constructor resets to screenHeight - 20; scrollStep is both the line spacing and the
     * distance of one scroll press.
     */
    private int scrollTop;
    private int scrollBottom;
    private int helpY;
    private int aboutY;

    /**
     * Fixed display lines of the help and about screens, drawn one per 20-pixel row.
     */
    private String[] helpLines;
    private String[] aboutLines;

    /**
     * resetState sets all three to 'A', slotCode to 65 (the char code of 'A') and slotIndex to 0.
     */
    private char slotCharA;
    private char slotCharB;
    private char slotCharC;

    private final int dialogWidth;
    private final int dialogHeight;

    private int slotIndex;
    private int slotCode;

    private boolean showBoot;
    private boolean showLogo;

    public String tipText;

    private final int zeroA;
    private final int twoA;
    private final int threeA;
    private final int fourA;
    private final int fiveA;
    private final int sixA;
    private final int zeroB;
    private final int oneA;
    private final int twoB;

    /**
     * Game-screen images loaded during the loading steps and drawn by drawGame and its helpers;
     * releaseLevelImages drops most of them after a failure, so the next load reads them again.
     */
    private Image barImage;
    private Image deskImage;
    private Image foodImage;
    private Image sofaImage;
    private Image momoImage;
    private Image nonoImage;
    private Image extraImage;
    private Image signImage;
    private Image bigSignImage;
    private Image levelBackground;
    private Image victoryImage;
    private Image failureImage;
    private Image messagerImage;

    /**
     * Intro story shown in subState 0; loading step 0 wraps it into wrappedLines for a width of
     * screenWidth - 20.
     */
    private String introText;
    private String[] wrappedLines;

    /**
     * The canScroll flags are recomputed by drawTextBlock on every paint; the Held flags are set
     * by keyPressed only while the matching canScroll flag is true and are cleared on any key
     * release. While a Held flag and its canScroll flag are both true, run moves textScroll by 2
     * pixels per tick.
     */
    private boolean canScrollUp;
    private boolean canScrollDown;
    private boolean scrollUpHeld;
    private boolean scrollDownHeld;

    /**
     * -1 while the intro text is not fading; confirming sets 0, run adds one per tick and ends the
     * intro once it passes 15. drawTextBlock maps 0 to 4 to ever darker greys and 5 upward to
     * black.
     */
    private int textFade;
    /**
     * Vertical offset added to every intro line; scrolling down makes it negative, and canScrollUp
     * is true only while it is below 0.
     */
    private int textScroll;

    /**
     * Indexed by level - 1 for the intro box, and by level - 2 in drawLevelClear because level has
     * already been advanced there.
     */
    private String[] levelNames;

    private int stepCounter;
    private int eatCount;
    private int serveCount;
    private int waitCount;

    /**
     * drawDesks draws an order only when its food type is in 0..foodTypeCount - 1, so 7 types fit.
     */
    private int foodTypeCount;
    private int[] foodCounts;
    private int maxSlots;
    private int plateLimit;

    // Conveyor lanes: [food type, poisoned flag (-1 = clean)]
    private int[][] lanes;
    /**
     * Horizontal shift of the whole conveyor: 0, then -8, -16 and -24 while moving; reaching -32
     * makes scrollLanes shift the lanes by one slot and reset it to 0.
     */
    private int laneOffset;
    /**
     * Ticks left before the conveyor moves again; it counts down from 10, and while it is 0 the
     * belt slides. Picking up food needs it above 0, drawLevelBackground shows the sign only then,
     * and its last values 3, 2 and 1 choose the bar frame.
     */
    private int laneTimer;

    private boolean canSelect;

    // Whether the player is currently picking up food from the conveyor
    private boolean selectingFood;

    /**
     * Exactly two entries, created at loading step 8; resetState replaces the array with one
     * holding nulls and releaseLevelImages sets it to null, so it is filled again only by the next
     * load.
     */
    private Customer[] customers;
    /**
     * Index of the customer under the selector, changed only by moveSelection; serveFood gives
     * food to this customer.
     */
    private int selectedCustomer;

    /**
     * Reset to 0 at each new level; updateCustomers lets customers place orders only while it is
     * below spawnLimits[level - 1].
     */
    public int eatenCount;

    /**
     * Number of food types cycled onto the conveyor per level, indexed by level - 1: level 1
     * cycles types 0..3, level 2 types 0..4 and level 3 types 0..5.
     */
    public int[] laneLimits;

    /**
     * Ticks spent in the level-cleared state (subState 3); drawLevelClear changes its text at 10
     * and closes black bars from 20, and run starts the next level once it passes 50.
     */
    private int levelTicks;
    private boolean levelWon;
    private boolean isGameOver;
    /**
     * Counts ticks on the victory and failure screens up to 76; the drawing phases depend on it,
     * and keyPressed ignores keys until it passes 75.
     */
    private int endTimer;

    /**
     * Per-level cap compared with eatenCount before customers may place orders, indexed by level -
     * 1.
     */
    private int[] spawnLimits;

    private int signFrame;

    /**
     * True while the level intro box covers the game; no gameplay update runs then, and the first
     * key pressed in play clears it and starts the level music.
     */
    private boolean introActive;

    /**
     * A sliding message that halts gameplay while shown. tipKind selects the content: 0 is set
     * when the poisoner arrives and 2 when the bonus period ends; tipX starts at 128 and run moves
     * it left.
     */
    private boolean tipActive;
    private int tipKind;
    private int tipX;
    private int tipY;

    /**
     * True while the poisoner is active: scrollLanes may then poison each new item, and
     * shouldSpawnPoisoner returns false. Cleared when the next level starts.
     */
    private boolean customerWaiting;
    /**
     * Countdown of ticks while shouldSpawnPoisoner holds; at 0 it reloads to 100 and the poisoner
     * appears with a chance of about 59 in 100.
     */
    private int spawnTimer;
    private int tipTicks;
    private int tipFrame;
    /**
     * Index of the customer in the bonus period, or -1. run indexes customers with it when a
     * kind-1 tip ends and when bonusTimer reaches 0, so it must hold a valid index at those
     * moments.
     */
    private int feedingCustomer;
    /**
     * Counts down from 300 once a kind-1 tip ends; at 1 it shows the kind-2 message and at 0
     * halves the energy of feedingCustomer.
     */
    private int bonusTimer;
    private int bonusScore;

    private boolean demoMode;
    private boolean restartFlag;
    private boolean quitRequested;

    /**
     * Scratch count of customers in state 2 or 4, recomputed by each moveSelection call.
     */
    int busyCount;

    // ------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------

    public MainCanvas(GameMIDlet midlet) {
        // Defaults come first, because the game thread started further down begins reading fields
        // right away.
        this.runActive = 1;
        this.runHidden = 0;
        this.runState = 1;
        this.screenState = 0;
        this.subState = 0;
        this.phase = 0;
        this.pendingCount = 0;
        this.nextScreen = -1;
        this.savedScreen = -1;
        this.softLeftKey = -6;
        this.softRightKey = -7;
        this.keyUp = -1;
        this.keyDown = -2;
        this.keyLeft = -3;
        this.keyRight = -4;
        this.keyFire = -5;
        this.keyMenu = -10;
        this.screenLoading = 2;
        this.screenSplash = 3;
        this.screenMenu = 4;
        this.screenSound = 5;
        this.screenHelp = 6;
        this.screenAbout = 16;
        this.screenLevelSelect = 7;
        this.screenWinShow = 8;
        this.screenLoseShow = 9;
        this.screenGame = 10;
        this.screenRoundIntro = 11;
        this.screenRoundEnd = 12;
        this.screenRoundWin = 13;
        this.screenPause = 14;
        this.screenVersionLimited = 15;
        this.soundOn = true;
        this.soundSlots = 3;
        this.sounds = new MidiPlayer[3];

        this.splashTimer = 0;
        this.introLogo = null;
        this.logoTop = null;
        this.logoBottom = null;
        this.boxImage = null;
        this.menuBackground = null;
        this.welcomeImage = null;
        this.arrowImage = null;
        this.okImage = null;
        this.menuCount = 6;
        this.menuNewGame = 0;
        this.menuRestart = 1;
        this.menuHelp = 2;
        this.menuSound = 3;
        this.menuAbout = 4;
        this.menuExit = 5;
        this.menuIndex = 0;
        this.soundIndex = 0;
        this.pauseIndex = 0;
        this.recordStoreName = "GameRecord";
        this.recordCount = 5;
        this.recordNames = new String[5];
        this.recordScores = new int[5];
        this.placedCount = 0;
        this.maxFoodTypes = 6;
        this.level = 1;
        this.maxLevel = 3;
        this.hasSave = false;
        this.defaultDelay = 20;
        this.loadingTicks = 0;
        this.bgScroll = 0;
        this.scrollStep = 20;
        this.scrollTop = 20;
        this.scrollBottom = 100;
        this.helpY = this.scrollTop;
        this.aboutY = this.scrollTop;
        this.helpLines = new String[]{"-@=\u5e2e\u52a9=@-    ", "-\u5e94\u7528\u7b80\u4ecb:",
                "\u7ae0\u9c7c\u738b\u56fd\u4e00\u5e74\u4e00\u5ea6\u7684\u98df",
                "\u5ba2\u5927\u8d5b\u53c8\u5f00\u59cb\u4e86\uff0cNoMo",
                "\u5bb6\u5ead\u662f\u5426\u80fd\u8131\u9896\u800c\u51fa\u8d62",
                "\u5f97\u5927\u5956\uff1f\u8fd8\u662f\u997f\u6b7b\u53c8\u6216",
                "\u8005\u88ab\u65e0\u60c5\u7684\u6295\u6bd2\u8005\u6697\u7b97",
                "\uff1f\u592a\u591a\u592a\u591a\u7684\u7591\u95ee\u7b49\u7740",
                "\u4f60\u4f53\u9a8c\u540e\u6765\u89e3\u7b54\u3002", "  -\u64cd\u4f5c\u8bf4\u660e:",
                "\u4e2d\u95f4\u952e:\u9009\u5b9a|\u653e\u5f03", "\u65b9\u5411\u952e-\u5de6:\u5de6\u79fb",
                "\u65b9\u5411\u952e-\u53f3:\u53f3\u79fb", "\u65b9\u5411\u952e-\u4e0a:\u9001\u4e0a\u9009\u5b9a",
                "    \u6216\u8005    ", "5\u952e:\u9009\u5b9a|\u653e\u5f03", "4\u952e-\u5de6:\u5de6\u79fb",
                "6\u952e-\u53f3:\u53f3\u79fb", "2\u952e-\u4e0a:\u9001\u4e0a\u9009\u5b9a"};
        this.aboutLines = new String[]{"    -@=\u5173\u4e8e=@-    ", "\u793a\u4f8b\u516c\u53f8\u7684\u65e0\u7ebf\u5a31\u4e50",
                "\u670d\u52a1\uff0c\u5c06\u4eba\u4eec\u4e0e\u751f\u6d3b",
                "\u4e2d\u70b9\u70b9\u6ef4\u6ef4\u7684\u4e8b\u7269\u66f4",
                "\u597d\u7684\u8054\u7cfb\u8d77\u6765\uff0c\u8ba9\u4eba",
                "\u4eec\u4f53\u9a8c\u65e0\u7ebf\u7684\u7f8e\u597d\u751f",
                "\u6d3b,\u611f\u53d7~\u65e0\u7ebf\u5a31\u4e50~", "~\u65e0\u9650\u6b22\u4e50!",
                "\u53d1\u884c\u5546\uff1a\u793a\u4f8b\u516c\u53f8", "\u7f51\u5740\uff1awww.game.example",
                "\u5ba2\u670d\u7535\u8bdd\uff1a", "000\uff0d0000000", "10000000000", "\u5ba2\u670d\u90ae\u7bb1\uff1a",
                "service@mail.example", "\u5f00\u53d1\u5546\uff1a", "\u793a\u4f8b\u516c\u53f8",
                "\u4fe1\u606f\u79d1\u6280\u6709\u9650\u516c\u53f8"};
        this.dialogWidth = 80;
        this.dialogHeight = 60;
        this.showBoot = false;
        this.showLogo = false;
        this.tipText = "";
        this.zeroA = 0;
        this.twoA = 2;
        this.threeA = 3;
        this.fourA = 4;
        this.fiveA = 5;
        this.sixA = 6;
        this.zeroB = 0;
        this.oneA = 1;
        this.twoB = 2;
        this.levelBackground = null;
        this.victoryImage = null;
        this.failureImage = null;
        this.messagerImage = null;
        this.introText = "\u7ae0\u9c7c\u738b\u56fd\u4e00\u5e74\u4e00\u5ea6\u7684\u98df\u5ba2\u5927\u8d5b\u53c8\u5f00\u59cb\u4e86\uff0cNoMo\u5bb6\u5ead\u80fd\u5426\u8131\u9896\u800c\u51fa\u8d62\u5f97\u5927\u5956\uff1f\u662f\u997f\u6b7b\u8fd8\u662f\u88ab\u65e0\u60c5\u7684\u6295\u6bd2\u8005\u6697\u7b97\uff1f\u592a\u591a\u7684\u7591\u95ee\u7b49\u4f60\u4f53\u9a8c\u540e\u6765\u89e3\u7b54\u3002";
        this.wrappedLines = null;
        this.canScrollUp = false;
        this.canScrollDown = false;
        this.scrollUpHeld = false;
        this.scrollDownHeld = false;
        this.textFade = -1;
        this.textScroll = 0;
        this.levelNames = new String[]{"第 1 关", "第 2 关", "第 3 关"};
        this.stepCounter = 0;
        this.eatCount = 0;
        this.serveCount = 0;
        this.waitCount = 0;
        this.foodTypeCount = 7;
        this.foodCounts = new int[]{0, 0, 0, 0, 0, 0, 0};
        this.maxSlots = 27;
        this.plateLimit = 14;
        // Six conveyor slots, each {food type, -1 meaning not poisoned}; types start at 0 to 5 and
        // resetState restores the same layout.
        this.lanes = new int[][]{{0, -1}, {1, -1}, {2, -1}, {3, -1}, {4, -1}, {5, -1}};
        this.laneOffset = 0;
        this.laneTimer = 10;
        this.canSelect = true;
        this.selectingFood = false;
        this.customers = new Customer[2];
        this.selectedCustomer = 0;
        this.eatenCount = 0;
        this.laneLimits = new int[]{4, 5, 6, 7, 7};
        this.levelTicks = 0;
        this.levelWon = false;
        this.isGameOver = false;
        this.endTimer = 0;
        this.spawnLimits = new int[]{3, 4, 4, 5, 5};
        this.signFrame = 0;
        this.introActive = true;
        this.tipActive = false;
        this.tipKind = -1;
        this.tipX = 128;
        this.tipY = 50;
        this.customerWaiting = false;
        this.spawnTimer = 100;
        this.tipTicks = 0;
        this.tipFrame = 0;
        this.feedingCustomer = -1;
        this.bonusTimer = 0;
        this.bonusScore = 200;
        this.demoMode = false;
        this.restartFlag = false;
        this.quitRequested = false;
        this.busyCount = 0;
        this.midlet = midlet;

        // Sizes are read after the defaults, so scrollBottom is recomputed from the real height
        // and replaces the earlier 100.
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.scrollBottom = this.screenHeight - 20;
        this.bodyFont = Font.getDefaultFont();
        this.smallFont = Font.getFont(0, 0, 16);
        this.titleFont = Font.getDefaultFont();
        // Mutable image the size of the screen; MIDP fills a new mutable image with white.
        backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
        this.random = new Random();
        // The thread starts while screenState is still 0, which run and paint ignore, so it idles
        // until the splash screen is selected.
        this.startThread();
        this.loadLogoImages();
        // Set last: drawSplash draws introLogo and welcomeImage, so the splash state must not
        // begin before loadLogoImages has loaded them.
        this.screenState = 3;
    }

    /**
     * The null check keeps a second call from starting a second game loop.
     */
    private void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    // ------------------------------------------------------------------
    // Initialization
    // ------------------------------------------------------------------

    /**
     * Start a new game from level 1
     */
    private void startNewGame() {
        // Menu images go first to free memory for loading. resetState leaves screenState at 0,
        // then level is forced to 1 before the loading screen (2) starts, which runs
        // loadGameImages for 21 ticks.
        releaseMenuImages();
        resetState();
        this.level = 1;
        this.introActive = true;
        this.screenState = 2;
    }

    /**
     * Reset all game state to its initial values
     */
    private void resetState() {
        // Returns the game fields to their start values but keeps level, soundOn, the score arrays
        // and the loaded images; it sets screenState to 0, so every caller must choose the next
        // screen itself.
        this.pauseIndex = 0;
        this.slotCharC = 'A';
        this.slotCharB = 'A';
        this.slotCharA = 'A';
        this.slotCode = 65;
        this.slotIndex = 0;
        this.quitRequested = false;
        // Help and about opened later go back to the menu unless this is changed.
        this.nextScreen = 4;
        // Dropping the players makes loading step 0 build new ones.
        for (int i = 0; i < this.soundSlots; ++i) {
            if (this.sounds[i] != null) {
                this.sounds[i] = null;
            }
        }
        this.wrappedLines = null;
        this.canScrollUp = false;
        this.canScrollDown = false;
        this.scrollUpHeld = false;
        this.scrollDownHeld = false;
        this.textFade = -1;
        this.textScroll = 0;
        this.stepCounter = 0;
        this.eatCount = 0;
        this.serveCount = 0;
        this.waitCount = 0;
        this.laneOffset = 0;
        this.laneTimer = 10;
        this.canSelect = true;
        this.selectingFood = false;
        // Loading step 8 fills this array, and the game screen is entered only after that step;
        // drawDesks, allCustomersFed and moveSelection depend on this because they read entries
        // directly.
        this.customers = new Customer[2];
        this.selectedCustomer = 0;
        this.eatenCount = 0;
        this.levelTicks = 0;
        this.levelWon = false;
        this.isGameOver = false;
        this.endTimer = 0;
        this.screenState = 0;
        this.subState = 0;
        this.phase = 0;
        this.customerWaiting = false;
        this.bonusTimer = 0;
        this.bonusScore = 200;
        this.feedingCustomer = -1;
        // Conveyor back to types 0 to 5, none poisoned, matching the constructor.
        for (int i = 0; i < this.lanes.length; ++i) {
            this.lanes[i][0] = i;
            this.lanes[i][1] = -1;
        }
    }

    /**
     * Continue from the saved level: release menu images, reset state, load save data
     */
    private void restartGame() {
        // Unlike startNewGame, level is not forced here: loadSaveData overwrites it from record 3,
        // or on an empty store writes the current level as the new record 3.
        releaseMenuImages();
        this.resetState();
        this.loadSaveData();
        this.introActive = true;
        this.screenState = 2;
    }

    /**
     * Load logo/splash screen images
     */
    private void loadLogoImages() {
        // Each image is loaded only if its field is null, so repeated calls reuse what is already
        // loaded. A single failing load ends the whole batch, including the menu images loaded at
        // the end.
        try {
            String path;
            if (this.logoTop == null) {
                path = "/logo0.png";
                this.logoTop = Image.createImage(path);
            }

            if (this.logoBottom == null) {
                path = "/logo1.png";
                this.logoBottom = Image.createImage(path);
            }

            // Centres both logos with a 20-pixel gap between them. Example: height 208 with logos
            // 40 and 30 tall leaves 208 - 40 - 30 - 20 = 118 spare pixels, half is 59, so
            // logoBottomY = 208 - 59 - 30 = 119 and logoTopY = 119 - 40 - 20 = 59.
            logoBottomY = this.screenHeight - (this.screenHeight - this.logoTop.getHeight() - this.logoBottom.getHeight() - 20) / 2 - this.logoBottom.getHeight();
            logoTopY = logoBottomY - this.logoTop.getHeight() - 20;
            if (this.introLogo == null) {
                path = "/xtlogo.png";
                this.introLogo = Image.createImage(path);
            }

            if (this.boxImage == null) {
                path = "/box.png";
                this.boxImage = Image.createImage(path);
            }

            if (this.welcomeImage == null) {
                path = "/wel.png";
                this.welcomeImage = Image.createImage(path);
            }

            // loadingImage is static and releaseLogoImages leaves it alone, so the loading screen
            // can still draw it after the splash.
            if (loadingImage == null) {
                path = "/load.png";
                loadingImage = Image.createImage(path);
            }

            // Menu images are loaded here too, so the menu is ready when the splash ends.
            this.loadMenuImages();
        } catch (Exception e) {
            System.out.println("ERROR at loadLogoRes():" + e);
        }
    }

    /**
     * Load game save data from record store, creating default records if it is empty
     */
    private void loadSaveData() {
        RecordStore store = null;

        try {
            // Opened with create set to true, so a first run gets an empty store and takes the
            // else branch.
            store = RecordStore.openRecordStore(this.recordStoreName, true);
            if (store.getNumRecords() > 0) {
                this.hasSave = true;

                // Record ids run from 1 to getNextRecordID() - 1, and each id is decoded by its
                // number: 1 holds the sound flag, 2 the five score entries and 3 the level.
                for (int id = 1; id < store.getNextRecordID(); ++id) {
                    byte[] buffer = new byte[store.getRecordSize(id)];
                    byte[] record = store.getRecord(id);
                    ByteArrayInputStream byteInput = new ByteArrayInputStream(record, 0, record.length);
                    DataInputStream input = new DataInputStream(byteInput);
                    if (id == 1) {
                        this.soundOn = input.readBoolean();
                    }

                    if (id == 2) {
                        for (int i = 0; i < 5; ++i) {
                            this.recordScores[i] = input.readInt();
                            this.recordNames[i] = input.readUTF();
                        }
                    }

                    if (id == 3) {
                        this.level = input.readInt();
                    }
                }
            } else {
                // A new store gets three records added in order; in a fresh RecordStore addRecord
                // hands out ids 1, 2 and 3, which is what the read loop and the setRecord(3) in
                // saveLevel expect.
                byte[] data = null;

                for (int id = 1; id <= 3; ++id) {
                    ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
                    DataOutputStream output = new DataOutputStream(byteOutput);
                    if (id == 1) {
                        output.writeBoolean(this.soundOn);
                    }

                    if (id == 2) {
                        for (int i = 0; i < 5; ++i) {
                            // The in-memory table is reset to 0 and "N/A" at the same time, so
                            // memory matches what is written.
                            this.recordScores[i] = 0;
                            this.recordNames[i] = "N/A";
                            output.writeInt(this.recordScores[i]);
                            output.writeUTF(this.recordNames[i]);
                        }
                    }

                    if (id == 3) {
                        // The current in-memory level becomes record 3.
                        output.writeInt(this.level);
                    }

                    output.flush();
                    output.close();
                    data = byteOutput.toByteArray();
                    store.addRecord(data, 0, data.length);
                }
            }
        } catch (Exception e) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Release logo screen images to free memory
     */
    private void releaseLogoImages() {
        // Only the references are dropped, so the garbage collector can reclaim the splash images;
        // loadLogoImages would load them again.
        this.introLogo = null;
        this.logoTop = null;
        this.logoBottom = null;
        this.introLogo = null;
        this.boxImage = null;
        this.welcomeImage = null;
    }

    /**
     * Load menu screen images (background, cells, decorations)
     */
    private void loadMenuImages() {
        try {
            String path;
            if (menuIcon == null) {
                path = "/menuicon.png";
                menuIcon = Image.createImage(path);
            }

            if (menuImage == null) {
                path = "/menu.png";
                menuImage = Image.createImage(path);
            }

            // menu.png is read as one column of eight equal cells: the cell width is the image
            // width and the cell height one eighth of its height.
            menuCellWidth = (byte)menuImage.getWidth();
            menuCellHeight = (byte)(menuImage.getHeight() / 8);
            if (menuBack == null) {
                path = "/menu_back.png";
                menuBack = Image.createImage(path);
            }

            if (menuFront == null) {
                path = "/menu_front.png";
                menuFront = Image.createImage(path);
            }

            if (this.menuBackground == null) {
                path = "/bg_menu.png";
                this.menuBackground = Image.createImage(path);
            }

            if (this.arrowImage == null) {
                path = "/prenext.png";
                this.arrowImage = Image.createImage(path);
            }

            if (this.okImage == null) {
                path = "/ok.png";
                this.okImage = Image.createImage(path);
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Release menu images
     */
    private void releaseMenuImages() {
        // Only menuImage and menuBackground are dropped; menuIcon, menuBack, menuFront, arrowImage
        // and okImage stay loaded, and arrowImage and okImage are also drawn by the help, about,
        // pause and intro text screens. backToMenu reloads the two dropped images before showing
        // the menu.
        menuImage = null;
        this.menuBackground = null;
        System.gc();
    }

    /**
     * Load one step of the game resources; the step is chosen by the loading counter
     */
    private void loadGameImages() {
        // run calls this once per tick with loadingTicks going from 0 to 20; only 0, 3, 5, 6 and 8
        // do work, and the other values just let the progress bar advance. A step that throws is
        // not retried, since the counter advances anyway.
        try {
            switch (this.loadingTicks) {
                case 0:
                    try {
                        if (this.sounds[0] == null) {
                            this.sounds[0] = new MidiPlayer("/bg1", 1);
                        }

                        if (this.sounds[1] == null) {
                            this.sounds[1] = new MidiPlayer("/bg2", 1);
                        }

                        if (this.sounds[2] == null) {
                            this.sounds[2] = new MidiPlayer("/succeed", 1);
                        }

                        // Wraps the intro story into wrappedLines, leaving 10 pixels at each side.
                        // An exception from any player or from wrapping skips the rest of this
                        // step.
                        this.wrapText(this.introText, 1, this.bodyFont, this.screenWidth - 20);
                    } catch (Exception e) {
                        System.out.println("LoadSound");
                    }
                    break;
                case 3:
                    if (this.foodImage == null) {
                        this.foodImage = Image.createImage("/food.png");
                    }

                    if (this.signImage == null) {
                        this.signImage = Image.createImage("/sign.png");
                    }
                    if (this.bigSignImage == null) {
                        this.bigSignImage = Image.createImage("/big_sign.png");
                    }

                    if (this.deskImage == null) {
                        this.deskImage = Image.createImage("/desk.png");
                    }

                    if (this.momoImage == null) {
                        this.momoImage = Image.createImage("/momo.png");
                    }
                    break;
                case 5:
                    if (this.nonoImage == null) {
                        this.nonoImage = Image.createImage("/nono.png");
                    }

                    if (this.sofaImage == null) {
                        this.sofaImage = Image.createImage("/sofa.png");
                    }
                    break;
                case 6:
                    if (this.barImage == null) {
                        this.barImage = Image.createImage("/bar.png");
                    }

                    if (this.messagerImage == null) {
                        this.messagerImage = Image.createImage("/messager.png");
                    }
                    break;
                case 8:
                    // Step 8 comes after momoImage (step 3) and nonoImage (step 5) are loaded,
                    // because each Customer is built with one of them.
                    this.customers[0] = new Customer(this, this.momoImage, 11, "momo", 0);
                    this.customers[1] = new Customer(this, this.nonoImage, 11, "nomo", 1);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            System.out.println("loadGameRes():" + e);
        }
    }

    private void releaseGameRes() {
    }

    /**
     * Save the level and leave the application
     */
    private void exitGame() {
        // The level is saved before exitApp is called on the MIDlet.
        this.saveLevel(this.recordStoreName);
        this.releaseGameRes();
        this.releaseMenuImages();
        this.midlet.exitApp();
    }

    /**
     * Free game resources and return to menu
     */
    private void backToMenu() {
        // Sets hasSave and silences all three players before returning to the menu.
        this.hasSave = true;
        this.stopSounds();
        try {
            this.releaseGameRes();
            System.gc();
            Thread.sleep(0L);
        } catch (InterruptedException e) {
            System.out.println("freeGameRes() fail!");
        }

        // Reloads the menu images that releaseMenuImages dropped when the game started; drawMenu
        // needs menuImage and menuBackground.
        this.loadMenuImages();
        // Clears both return targets; menu actions set nextScreen themselves, and savedScreen must
        // be -1 so the about screen leaves nextScreen alone.
        this.nextScreen = -1;
        this.savedScreen = -1;
        this.screenState = 4;
    }

    // ------------------------------------------------------------------
    // Canvas lifecycle
    // ------------------------------------------------------------------

    protected void showNotify() {
    }

    /**
     * Auto-pause when canvas loses focus (e.g. incoming call)
     */
    protected void hideNotify() {
        // Freezes the game: run stops updating and paint shows the paused box until the player
        // presses '*'; showNotify does not resume anything.
        this.runState = 0;
    }

    // ------------------------------------------------------------------
    // Game main loop (implements Runnable)
    // ------------------------------------------------------------------

    public void run() {
        // One tick: update the current state if not paused, request a repaint, sleep 100 ms and
        // yield. That gives at most about ten updates per second, so every tick count below is
        // roughly in tenths of a second.
        while (true) {
            if (this.runState == 1) {
                switch (this.screenState) {
                    case 2:
                        this.loadGameImages();
                        // The post-increment compares the old value, so loadGameImages runs for 0
                        // through 20, 21 calls, and the game screen starts right after the call
                        // for 20.
                        if (this.loadingTicks++ == 20) {
                            this.screenState = 10;
                            this.loadingTicks = 0;
                        }
                        break;
                    case 3:
                        // Leaves the splash after 45 ticks, about 4.5 seconds; the logo images are
                        // no longer needed there and are released.
                        if (this.splashTimer++ >= 45) {
                            this.screenState = 4;
                            this.releaseLogoImages();
                            System.gc();
                            this.splashTimer = 0;
                        }
                        break;
                    case 10:
                        switch (this.subState) {
                            case 0:
                                // Intro text scrolling: each tick with a key held moves the text 2
                                // pixels.
                                if (this.scrollUpHeld && this.canScrollUp) {
                                    this.textScroll += 2;
                                }

                                if (this.scrollDownHeld && this.canScrollDown) {
                                    this.textScroll -= 2;
                                }

                                // Fade after confirming: textFade climbs from 0 to 16 over 16
                                // ticks, then play (subState 2) begins.
                                if (this.textFade >= 0) {
                                    ++this.textFade;
                                }

                                if (this.textFade > 15) {
                                    this.textFade = -1;
                                    this.subState = 2;
                                    this.stepCounter = 0;
                                }
                                break;
                            case 2:
                                // Nothing in play moves while the level intro box is shown.
                                if (!this.introActive) {
                                    // While a tip is shown, gameplay stops and only the tip moves.
                                    if (this.tipActive) {
                                        ++this.tipTicks;
                                        this.tipFrame = 1 - this.tipFrame;
                                        // The tip slides 5 pixels per tick except from tick 25 to
                                        // tick 50, where it stands still. From 128 it reaches 8 at
                                        // tick 24, waits, then passes below -100 at tick 72 (8 -
                                        // 22 * 5 = -102), which ends it.
                                        if (this.tipTicks < 25 || this.tipTicks > 50) {
                                            this.tipX -= 5;
                                        }

                                        if (this.tipX < -100) {
                                            this.tipActive = false;
                                            this.tipTicks = 0;
                                            // When a kind-1 tip ends, the feeding customer gets
                                            // state 4 and a reset, and a 300-tick bonus period
                                            // starts.
                                            if (this.tipKind == 1) {
                                                this.customers[this.feedingCustomer].state = 4;
                                                this.customers[this.feedingCustomer].reset();
                                                this.bonusTimer = 300;
                                            }
                                        }
                                    } else {
                                        // The conveyor is frozen while the player holds food from
                                        // slot 2, so that slot keeps its item.
                                        if (!this.selectingFood) {
                                            this.scrollLanes();
                                        }

                                        this.updateCustomers();
                                        // All customers in state 2 clears the level.
                                        // levelBackground is dropped so drawLevelBackground loads
                                        // the picture of the new level.
                                        if (this.allCustomersFed()) {
                                            this.levelBackground = null;
                                            if (this.level < 3) {
                                                ++this.level;
                                                if (this.demoMode && this.level == 1) {
                                                    this.subState = 6;
                                                    break;
                                                }
                                                // A level below the last was cleared: show the
                                                // level-cleared screen, keep the intro box for the
                                                // next level and play the end tune once.
                                                this.subState = 3;
                                                this.introActive = true;
                                                this.stopSounds();
                                                this.playSound(this.sounds[2], 1);
                                            } else {
                                                // Clearing level 3 leads to the victory screen
                                                // instead.
                                                this.levelWon = true;
                                                this.subState = 4;
                                                this.stopSounds();
                                                this.playSound(this.sounds[2], 1);
                                            }
                                        }
                                        // Checked after the cleared test and not in an else, so a
                                        // tick where both hold ends on the failure screen
                                        // (subState 5).
                                        if (this.anyCustomerStarved()) {
                                            this.subState = 5;
                                            this.stopSounds();
                                            this.playSound(this.sounds[2], 1);
                                        }
                                        // Poisoner: from level 2 on, after 100 ticks in which some
                                        // customer has more than 15 energy.
                                        if (this.shouldSpawnPoisoner()) {
                                            --this.spawnTimer;
                                            if (this.spawnTimer == 0) {
                                                this.spawnTimer = 100;
                                                // nextInt() % 100 lies in -99..99, so its absolute
                                                // value is 0..99, with 0 half as likely as each
                                                // other value; values 41 to 99 bring the poisoner,
                                                // about 59 chances in 100.
                                                if (Math.abs(this.random.nextInt() % 100) > 40) {
                                                    this.customerWaiting = true;
                                                    this.tipActive = true;
                                                    this.tipKind = 0;
                                                    this.tipX = 128;
                                                }
                                            }
                                        }
                                        // Bonus countdown: at 1 the kind-2 tip is shown; at 0 the
                                        // feeding customer loses half its energy by integer
                                        // division (15 becomes 7), returns to state 0, and
                                        // feedingCustomer is cleared.
                                        if (this.bonusTimer > 0) {
                                            --this.bonusTimer;
                                            if (this.bonusTimer == 1) {
                                                this.tipActive = true;
                                                this.tipKind = 2;
                                                this.tipX = 128;
                                            }
                                            if (this.bonusTimer == 0) {
                                                this.customers[this.feedingCustomer].energy /= 2;
                                                this.customers[this.feedingCustomer].state = 0;
                                                this.feedingCustomer = -1;
                                            }
                                        }
                                    }
                                }
                                break;
                            case 3:
                                // Level-cleared pause of 51 ticks, then every customer is refilled
                                // to 10 energy and reset, the conveyor is restored and play
                                // resumes; introActive is still true from the clearing tick, so
                                // the new level opens with its intro box.
                                ++this.levelTicks;
                                if (this.levelTicks > 50) {
                                    this.levelTicks = 0;
                                    this.stepCounter = 0;
                                    for (int i = 0; i < this.customers.length; i++) {
                                        this.customers[i].energy = 10;
                                        this.customers[i].state = 0;
                                        this.customers[i].reset();
                                    }
                                    this.eatenCount = 0;
                                    this.subState = 2;
                                    this.phase = 0;
                                    this.customerWaiting = false;
                                    this.bonusTimer = 0;
                                    this.bonusScore = 200;
                                    this.feedingCustomer = -1;
                                    for (int i = 0; i < this.lanes.length; i++) {
                                        this.lanes[i][0] = i;
                                        this.lanes[i][1] = -1;
                                    }
                                }
                                break;
                            case 4:
                                // endTimer drives the drawing phases of the end screen and stops
                                // at 76, where keys start to count.
                                if (this.endTimer <= 75) {
                                    ++this.endTimer;
                                }
                                if (this.textFade >= 0) {
                                    ++this.textFade;
                                }
                                if (this.textFade > 15) {
                                    this.textFade = -1;
                                }
                                break;
                            case 5:
                                // Failure releases the game images on every tick; this also sets
                                // customers to null, so only the end screen, which does not touch
                                // customers, may run until a reload.
                                this.releaseLevelImages();
                                if (this.endTimer <= 75) {
                                    ++this.endTimer;
                                }
                                if (this.textFade >= 0) {
                                    ++this.textFade;
                                }
                                if (this.textFade > 15) {
                                    this.textFade = -1;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Repaints even while paused, so drawPaused appears.
            this.repaint();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }

            Thread.yield();
        }
    }

    // ------------------------------------------------------------------
    // Painting
    // ------------------------------------------------------------------

    public void paint(Graphics graphics) {
        // Paused (runState 0) always shows the paused box, whatever the screen; otherwise the
        // screen number and the game sub-state pick the drawing.
        switch (runState) {
            case 0:
                drawPaused(graphics);
                break;
            case 1:
                switch (screenState) {
                    case 2:
                        drawLoading(graphics);
                        break;
                    case 3:
                        drawSplash(graphics);
                        break;
                    case 4:
                        drawMenu(graphics);
                        break;
                    case 5:
                        drawSoundScreen(graphics);
                        break;
                    case 6:
                        drawHelp(graphics);
                        break;
                    case 10:
                        switch (subState) {
                            case 0:
                                fillArea(graphics, 0, 0, 0, screenWidth, screenHeight);
                                // Intro text in white inside a box from (10, 20), with the fade
                                // and scroll state applied by drawTextBlock.
                                drawTextBlock(graphics, 16777215, bodyFont, wrappedLines, 10, 20, screenWidth - 10, screenHeight - 20);
                                break;
                            case 2:
                                drawGame(graphics);
                                // The intro box and then the tip are drawn over the game scene.
                                if (introActive) {
                                    drawLevelIntro(graphics);
                                }
                                if (tipActive) {
                                    drawTip(graphics, tipKind);
                                }
                                break;
                            case 3:
                                drawLevelClear(graphics, level);
                                break;
                            case 4:
                                drawVictory(graphics);
                                break;
                            case 5:
                                drawFailure(graphics);
                                break;
                            case 6:
                                drawDemoEnd(graphics);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 14:
                        drawPauseMenu(graphics);
                        break;
                    case 16:
                        drawAbout(graphics);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    // ------------------------------------------------------------------
    // Input
    // ------------------------------------------------------------------

    protected void keyPressed(int keyCode) {
        switch (runState) {
            case 0:
                // 42 is the character code of '*'; no other key resumes.
                if (keyCode == 42) {
                    runState = 1;
                }
                break;
            case 1:
                switch (screenState) {
                    case 3:
                        // Any key skips to the end of the splash; run moves to the menu on its
                        // next tick.
                        if (splashTimer < 45) {
                            splashTimer = 45;
                        }
                        break;
                    case 4:
                        handleMenuKey(keyCode);
                        break;
                    case 5:
                        // Left soft key or fire toggles sound; the right soft key returns to
                        // nextScreen.
                        if (keyCode == -6 || keyCode == -5) {
                            soundOn = !soundOn;
                            if (!soundOn) {
                                stopSounds();
                            }
                        }
                        if (keyCode == -7) {
                            screenState = nextScreen;
                        }
                        break;
                    case 6:
                        // Down scrolls only while the last line would still reach past
                        // scrollBottom. Example: 19 lines at 20 pixels and height 208
                        // (scrollBottom 188): from helpY 20, eleven presses bring it to -200,
                        // where -200 + 380 = 180 no longer passes 188.
                        if (keyCode == -2 && helpY + scrollStep * helpLines.length > scrollBottom) {
                            helpY -= scrollStep;
                        }
                        // Up is clamped so the first line never sits lower than scrollTop.
                        if (keyCode == -1 && helpY < scrollTop) {
                            helpY += scrollStep;
                            if (helpY > scrollTop) {
                                helpY = scrollTop;
                            }
                        }
                        // On exit, nextScreen is replaced by savedScreen when one is stored.
                        if (keyCode == -7) {
                            screenState = nextScreen;
                            if (savedScreen != -1) {
                                nextScreen = savedScreen;
                            }
                        }
                        break;
                    case 10:
                        switch (subState) {
                            case 0:
                                // Holding is recorded only when the text can scroll that way.
                                if (keyCode == -2 && canScrollDown) {
                                    scrollDownHeld = true;
                                }
                                if (keyCode == -1 && canScrollUp) {
                                    scrollUpHeld = true;
                                }
                                // The first confirm starts the fade; later presses do nothing
                                // while it runs.
                                if ((keyCode == -6 || keyCode == -5) && textFade < 0) {
                                    textFade = 0;
                                }
                                break;
                            case 2:
                                // Left soft key opens the pause menu, which returns to the game;
                                // the code below still runs for this press.
                                if (keyCode == -6) {
                                    screenState = 14;
                                    nextScreen = 10;
                                }
                                // While the intro box shows, any key starts the level music with a
                                // loop count of -1: the second player for level 2, the first for
                                // the others.
                                if (introActive) {
                                    if (level != 2) {
                                        playSound(sounds[0], -1);
                                    } else {
                                        playSound(sounds[1], -1);
                                    }
                                }
                                if (!introActive) {
                                    if (!tipActive) {
                                        // Fire or '5' (code 53) picks up or drops the slot-2 food,
                                        // but only while the conveyor is paused.
                                        if ((keyCode == -5 || keyCode == 53) && laneTimer > 0) {
                                            selectingFood = !selectingFood;
                                        }
                                        if (selectingFood) {
                                            // '4' (52), '6' (54) and '2' (50) duplicate left,
                                            // right and up.
                                            if (keyCode == -3 || keyCode == 52) {
                                                moveSelection(selectedCustomer, -1);
                                            }
                                            if (keyCode == -4 || keyCode == 54) {
                                                moveSelection(selectedCustomer, 1);
                                            }
                                            if (keyCode == -1 || keyCode == 50) {
                                                serveFood(selectedCustomer);
                                            }
                                        }
                                    }
                                    break;
                                }
                                // Reached only while introActive is true: the first key dismisses
                                // the intro box.
                                introActive = false;
                                break;
                            case 4:
                            case 5:
                                // End screens ignore keys until their animation has run 76 ticks.
                                if (endTimer <= 75) {
                                    break;
                                }
                                if (keyCode == -6) {
                                    victoryImage = null;
                                    failureImage = null;
                                    // resetState keeps level, so the level reached is what
                                    // saveLevel stores. backToMenu then overrides the screen
                                    // reset to 0 with the menu.
                                    resetState();
                                    saveLevel(recordStoreName);
                                    backToMenu();
                                }
                                // Right soft key saves the level and quits.
                                if (keyCode == -7) {
                                    exitGame();
                                }
                                break;
                            case 6:
                                // Any key on the demo end screen quits.
                                exitGame();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 14:
                        // Up and down wrap around the five pause rows.
                        if (keyCode == -1 && --pauseIndex < 0) {
                            pauseIndex = 4;
                        }
                        if (keyCode == -2 && ++pauseIndex > 4) {
                            pauseIndex = 0;
                        }
                        if (keyCode == -6 || keyCode == -5) {
                            // Rows: 0 resume, 1 help, 2 sound, 3 menu, 4 exit, in the order
                            // drawPauseMenu shows them.
                            switch (pauseIndex) {
                                case 0:
                                    screenState = 10;
                                    break;
                                case 1:
                                    savedScreen = nextScreen;
                                    nextScreen = screenState;
                                    screenState = 6;
                                    break;
                                case 2:
                                    soundOn = !soundOn;
                                    if (!soundOn) {
                                        stopSounds();
                                        break;
                                    }
                                    // Turning sound back on restarts the music of the current
                                    // level at once.
                                    if (level != 2) {
                                        playSound(sounds[0], -1);
                                        break;
                                    }
                                    playSound(sounds[1], -1);
                                    break;
                                case 3:
                                    backToMenu();
                                    break;
                                case 4:
                                    exitGame();
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The right soft key resumes directly.
                        if (keyCode == -7) {
                            screenState = 10;
                        }
                        break;
                    case 16:
                        if (keyCode == -2 && aboutY + scrollStep * aboutLines.length > scrollBottom) {
                            aboutY -= scrollStep;
                        }
                        if (keyCode == -1 && aboutY < scrollTop) {
                            aboutY += scrollStep;
                            if (aboutY > scrollTop) {
                                aboutY = scrollTop;
                            }
                        }
                        if (keyCode == -7) {
                            screenState = nextScreen;
                        }
                        // Runs on every key, not only on exit; the about screen is opened only
                        // from the menu, where savedScreen is -1, so nothing changes there.
                        if (savedScreen != -1) {
                            nextScreen = savedScreen;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    protected void keyReleased(int keyCode) {
        // Any key release stops both scroll holds, whichever key it was.
        scrollUpHeld = false;
        scrollDownHeld = false;
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    private void handleMenuKey(int keyCode) {
        // -10, -6 and -5 act on the current row; right or down moves to the next row and left or
        // up to the previous one, wrapping between 0 and 5.
        switch (keyCode) {
            case -10:
            case -6:
            case -5:
                switch (menuIndex) {
                    case 0:
                        startNewGame();
                        break;
                    case 1:
                        restartGame();
                        break;
                    case 2:
                        // Help and about return to the menu (4) when closed.
                        nextScreen = 4;
                        screenState = 6;
                        break;
                    case 3:
                        soundOn = !soundOn;
                        if (!soundOn) {
                            stopSounds();
                        }
                        break;
                    case 4:
                        nextScreen = 4;
                        screenState = 16;
                        break;
                    case 5:
                        exitGame();
                        break;
                    default:
                        break;
                }
                break;
            case -4:
            case -2:
                if (++menuIndex > 5) {
                    menuIndex = 0;
                }
                break;
            case -3:
            case -1:
                if (--menuIndex < 0) {
                    menuIndex = 5;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Split text into lines no wider than maxWidth; target 1 stores them in wrappedLines
     */
    private void wrapText(String text, int target, Font font, int maxWidth) {
        // Greedy wrap: grow the current line one character at a time while it fits and text
        // remains, step back one character if it overflowed, cut the line and continue after it.
        // Example with room for 5 characters in a 12-character text: the lines are characters 0-4,
        // 5-9 and 10-11, the last one stopping at the end of the text rather than by width.
        int length = text.length();
        int start = 0;
        int count = 0;
        int lineCount = 0;
        Vector lines = new Vector();
        while (true) {
            if (font.substringWidth(text, start, count) <= maxWidth && start + count < length) {
                count++;
                continue;
            }
            // Steps back the character that made the line too wide, also the last one of the text.
            if (font.substringWidth(text, start, count) > maxWidth) {
                count--;
            }
            lines.addElement(text.substring(start, start + count));
            if (start + count >= length) {
                // Only target 1 stores the result, as wrappedLines.
                if (target == 1) {
                    wrappedLines = new String[lines.size()];
                }
                for (int i = 0; i < lines.size(); i++) {
                    if (target == 1) {
                        wrappedLines[i] = lines.elementAt(i).toString();
                    }
                }
                return;
            }
            start += count;
            count = 0;
            lineCount++;
        }
    }

    private void drawTextBlock(Graphics graphics, int color, Font font, String[] lines, int x, int y, int width, int height) {
        // Lines are spaced font height plus 5 pixels, start at y + textScroll and are clipped to
        // the box; afterwards canScrollUp and canScrollDown are updated for keyPressed and run.
        int lineHeight = font.getHeight();
        int lineY = y + textScroll;
        graphics.setClip(x, y, width, height);
        graphics.setFont(font);
        // Fade the text out step by step once the player confirmed
        switch (textFade) {
            // -1 uses the given colour; fade steps 0 to 4 are greys 0xCCCCCC, 0x888888, 0x666666,
            // 0x444444 and 0x222222, and 5 upward is black, the same as the background.
            case -1:
                graphics.setColor(color);
                break;
            case 0:
                graphics.setColor(13421772);
                break;
            case 1:
                graphics.setColor(8947848);
                break;
            case 2:
                graphics.setColor(6710886);
                break;
            case 3:
                graphics.setColor(4473924);
                break;
            case 4:
                graphics.setColor(2236962);
                break;
            default:
                graphics.setColor(0);
                break;
        }
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], x, lineY, 0x10 | 4);
            lineY += lineHeight + 5;
        }
        // More text below the box: the down arrow is shown and scrolling down is allowed. Text
        // scrolled down may scroll back up. Once fading has started, neither is allowed.
        canScrollUp = textScroll < 0 && textFade < 0;
        // lineY now lies just below the last line; if that is within one line of the box bottom,
        // text remains below and the arrow is shown.
        if (lineY >= y + height - lineHeight - 5 && textFade < 0) {
            canScrollDown = true;
            graphics.setClip(0, 0, width, height);
            // The clip shows only the lower 6 rows of the 11-pixel-wide arrow image, which is
            // drawn 12 pixels above the bottom.
            graphics.clipRect((width - 11) / 2, height - 6, 11, 6);
            graphics.drawImage(arrowImage, (width - 11) / 2, height - 12, 20);
        } else {
            canScrollDown = false;
        }
    }

    private void drawPaused(Graphics graphics) {
        // Black box inset 10 pixels with a double white border and two centred lines, drawn
        // instead of any screen while runState is 0.
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(10, 10, screenWidth - 20, screenHeight - 20);
        graphics.setColor(16777215);
        graphics.drawRect(10, 10, screenWidth - 20, screenHeight - 20);
        graphics.drawRect(12, 12, screenWidth - 24, screenHeight - 24);
        graphics.setFont(bodyFont);
        graphics.drawString("\u4e2d\u65ad\u72b6\u6001", screenWidth / 2, 30, 0x10 | 1);
        graphics.drawString("\u6309'*'\u952e\u8fd4\u56de", screenWidth / 2, 60, 0x10 | 1);
    }

    private void drawSplash(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The intro logo, centred, for the first 25 ticks, then the welcome image anchored
        // top-centre (17 = TOP | HCENTER).
        if (splashTimer < 25) {
            graphics.drawImage(introLogo, screenWidth / 2, (screenHeight - introLogo.getHeight()) / 2, 1 | 0x10);
        } else {
            graphics.drawImage(welcomeImage, screenWidth / 2, 0, 17);
        }
    }

    private void drawMenu(Graphics graphics) {
        // Menu rows are 20 pixels apart starting below y 52; the icon and the front highlight move
        // down one row per menuIndex.
        int menuX = 35;
        int menuY = 52;
        int textX = menuX + 15;
        int textY = menuY + 7;
        int rowHeight = 20;
        int iconX = menuX - 1;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(backBuffer, 0, 0, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(menuBackground, screenWidth / 2, 0, 17);
        graphics.drawImage(menuBack, menuX, menuY, 20);
        graphics.drawImage(menuIcon, iconX, menuY + 7 + menuIndex * rowHeight, 20);
        graphics.drawImage(menuFront, menuX + 12, menuY + 3 + menuIndex * rowHeight, 20);
        for (int i = 0; i < 6; i++) {
            // Sprite strip: clip to one cell, then draw the whole strip shifted up by i cells so
            // cell i falls inside the clip. Example with 14-pixel cells, row 2: the clip is at
            // textY + 40 and the strip is drawn at textY + 40 - 28, so strip rows 28 to 41 show.
            graphics.setClip(textX, textY + i * rowHeight, menuCellWidth, menuCellHeight);
            if (i != 3) {
                graphics.drawImage(menuImage, textX, textY + i * rowHeight - i * menuCellHeight, 20);
            }
        }
        // The sound item shows cell 7 when sound is off, cell 3 when it is on
        graphics.setClip(textX, textY + 3 * rowHeight, menuCellWidth, menuCellHeight);
        if (!soundOn) {
            graphics.drawImage(menuImage, textX, textY + 3 * rowHeight - 7 * menuCellHeight, 20);
        } else {
            graphics.drawImage(menuImage, textX, textY + 3 * rowHeight - 3 * menuCellHeight, 20);
        }
        // OK icon in the lower-left corner, clipped to 15 by 15 pixels.
        graphics.setClip(8, screenHeight - 35, 15, 15);
        graphics.drawImage(okImage, 8, screenHeight - 35, 0x10 | 4);
    }

    private void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setFont(Font.getDefaultFont());
        graphics.setColor(16645935);
        graphics.drawString("\u8bf7\u7a0d\u7b49...", (screenWidth - 40) / 2, screenHeight - 90, 20);
        graphics.drawImage(loadingImage, (screenWidth - loadingImage.getWidth()) / 2, screenHeight - 70, 20);
        // Progress bar 0 pixels wide at step 0 and 69 at step 20.
        graphics.fillRect(52, screenHeight - 63, loadingTicks * 69 / 20, 3);
    }

    private void drawHelp(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Up arrow only when scrolled down from the top.
        if (helpY < scrollTop) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.clipRect(screenWidth / 2 - 5, 4, 11, 6);
            graphics.drawImage(arrowImage, screenWidth / 2 - 5, 4, 0x10 | 4);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setFont(bodyFont);
        graphics.setColor(16777215);
        for (int i = 0; i < helpLines.length; i++) {
            int lineY = helpY + i * 20;
            // Lines above the top margin are skipped, and drawing stops at the first line below
            // scrollBottom, since later lines are lower still.
            if (lineY + bodyFont.getHeight() >= scrollTop - 5) {
                if (lineY > scrollBottom) {
                    break;
                }
                graphics.drawString(helpLines[i], 2, lineY, 0x10 | 4);
            }
        }
        // Same test as the down key in keyPressed, so the arrow shows exactly when scrolling down
        // is possible.
        if (helpY + helpLines.length * scrollStep > scrollBottom) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.clipRect(screenWidth / 2 - 5, screenHeight - 8, 11, 6);
            graphics.drawImage(arrowImage, screenWidth / 2 - 5, screenHeight - 8 - 5, 0x10 | 4);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Clipped to the last 15 pixels of the screen with the image drawn 30 pixels from the
        // right edge, so columns 15 to 29 of ok.png show; draws at the left corner show columns 0
        // to 14.
        graphics.clipRect(screenWidth - 15, screenHeight - 15, 15, 15);
        graphics.drawImage(okImage, screenWidth - 30, screenHeight - 15, 0x10 | 4);
    }

    private void drawAbout(Graphics graphics) {
        // Same layout as drawHelp, driven by aboutY and aboutLines.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (aboutY < scrollTop) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.clipRect(screenWidth / 2 - 5, 4, 11, 6);
            graphics.drawImage(arrowImage, screenWidth / 2 - 5, 4, 0x10 | 4);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setFont(bodyFont);
        graphics.setColor(16777215);
        for (int i = 0; i < aboutLines.length; i++) {
            int lineY = aboutY + i * 20;
            if (lineY + bodyFont.getHeight() >= scrollTop - 5) {
                if (lineY > scrollBottom) {
                    break;
                }
                graphics.drawString(aboutLines[i], 2, lineY, 0x10 | 4);
            }
        }
        if (aboutY + aboutLines.length * scrollStep > scrollBottom) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.clipRect(screenWidth / 2 - 5, screenHeight - 8, 11, 6);
            graphics.drawImage(arrowImage, screenWidth / 2 - 5, screenHeight - 8 - 5, 0x10 | 4);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.clipRect(screenWidth - 15, screenHeight - 15, 15, 15);
        graphics.drawImage(okImage, screenWidth - 30, screenHeight - 15, 0x10 | 4);
    }

    private void drawSoundScreen(Graphics graphics) {
        // Sound screen over the moving checkerboard: a 118 by 50 frame holding the current state
        // line, with the cursor at row soundIndex.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawCheckerBackground(graphics);
        int boxWidth = 118;
        int boxHeight = 50;
        int boxY = (screenHeight - boxHeight) / 2;
        int boxX = (screenWidth - boxWidth) / 2;
        drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
        int textX = boxX + 35;
        int textY = boxY + 18;
        int rowHeight = 20;
        int cursorX = textX - 20;
        int cursorY = textY;
        graphics.setColor(16777215);
        graphics.setFont(bodyFont);
        if (soundOn) {
            graphics.drawString("\u58f0\u97f3 \uff5e \u5f00", screenWidth / 2, textY, 17);
        } else {
            graphics.drawString("\u58f0\u97f3 \uff5e \u5173", screenWidth / 2, textY, 17);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.clipRect(cursorX, cursorY + soundIndex * rowHeight + 3, 6, 11);
        graphics.drawImage(arrowImage, cursorX - 6, cursorY + 3 + soundIndex * rowHeight, 0x10 | 4);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.clipRect(0, screenHeight - 15, 15, 15);
        graphics.drawImage(okImage, 0, screenHeight - 15, 0x10 | 4);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.clipRect(screenWidth - 15, screenHeight - 15, 15, 15);
        graphics.drawImage(okImage, screenWidth - 30, screenHeight - 15, 0x10 | 4);
    }

    /**
     * Draw a dialog box with a black border, orange rim and blue fill
     */
    private void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        // The body is inset 4 pixels from the left, top and right, and height - 9 leaves a 5-pixel
        // bottom edge; the one-pixel fills shape the corners.
        graphics.setColor(0);
        graphics.fillRect(x, y, width - 3, 4);
        graphics.fillRect(x + width - 4, y + 1, 4, height - 3);
        graphics.fillRect(x, y, 4, height - 3);
        graphics.fillRect(x + 3, y + height - 5, width - 5, 5);
        graphics.fillRect(x + 2, y + height - 2, 1, 1);
        graphics.setColor(16728832);
        graphics.fillRect(x + 1, y + 1, width - 4, 1);
        graphics.fillRect(x + width - 3, y + 2, 1, height - 4);
        graphics.fillRect(x + 2, y + height - 4, width - 4, 2);
        graphics.fillRect(x + 1, y + 1, 1, height - 4);
        graphics.fillRect(x + 2, y + 2, 1, 1);
        graphics.fillRect(x + width - 4, y + 2, 1, 1);
        graphics.fillRect(x + 2, y + height - 5, 1, 1);
        graphics.setColor(14297);
        graphics.fillRect(x + 4, y + 4, width - 8, height - 9);
        graphics.setColor(0, 191, 243);
        graphics.fillRect(x + 1, y + height - 3, 1, 1);
    }

    /**
     * Draw a scrolling checkerboard pattern behind the dialogs
     */
    private void drawCheckerBackground(Graphics graphics) {
        // Each 32-pixel tile holds two 16-pixel squares on its diagonal; two extra rows and
        // columns cover the edge while the pattern shifts.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 191, 243);
        for (int row = 0; row < getHeight() / 32 + 2; row++) {
            for (int col = 0; col < getWidth() / 32 + 2; col++) {
                graphics.fillRect(col * 32 + bgScroll, row * 32 + bgScroll, 16, 16);
                graphics.fillRect(16 + col * 32 + bgScroll, 16 + row * 32 + bgScroll, 16, 16);
            }
        }
        // Moves up-left one pixel per paint; a 16-pixel diagonal shift maps the pattern onto
        // itself (a square at (0, 0) lands where the second square of the tile up and left sits),
        // so resetting at -16 is seamless.
        bgScroll--;
        if (bgScroll == -16) {
            bgScroll = 0;
        }
    }

    private void drawPauseMenu(Graphics graphics) {
        // Five rows 20 pixels apart in the order keyPressed assigns to pauseIndex 0 to 4; the
        // sound row text depends on soundOn.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawCheckerBackground(graphics);
        int boxWidth = 100;
        int boxHeight = 130;
        int boxY = (screenHeight - boxHeight) / 2;
        int boxX = (screenWidth - boxWidth) / 2;
        drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
        int textX = boxX + 30;
        int textY = boxY + 18;
        int rowHeight = 20;
        int cursorX = textX - 20;
        int cursorY = textY;
        graphics.setColor(16777215);
        graphics.setFont(bodyFont);
        graphics.drawString("\u8fd4\u56de\u6e38\u620f", screenWidth / 2, textY, 0x10 | 1);
        graphics.drawString("\u6e38\u620f\u5e2e\u52a9", screenWidth / 2, textY + 1 * rowHeight, 0x10 | 1);
        if (soundOn) {
            graphics.drawString("\u58f0\u97f3\uff5e\u5f00", screenWidth / 2, textY + 2 * rowHeight, 0x10 | 1);
        } else {
            graphics.drawString("\u58f0\u97f3\uff5e\u5173", screenWidth / 2, textY + 2 * rowHeight, 0x10 | 1);
        }
        graphics.drawString("\u56de\u4e3b\u83dc\u5355", screenWidth / 2, textY + 3 * rowHeight, 0x10 | 1);
        graphics.drawString("\u9000\u51fa\u6e38\u620f", screenWidth / 2, textY + 4 * rowHeight, 0x10 | 1);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.clipRect(cursorX, cursorY + pauseIndex * rowHeight + 3, 6, 11);
        graphics.drawImage(arrowImage, cursorX - 6, cursorY + pauseIndex * rowHeight + 3, 0x10 | 4);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.clipRect(0, screenHeight - 15, 15, 15);
        graphics.drawImage(okImage, 0, screenHeight - 15, 0x10 | 4);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.clipRect(screenWidth - 15, screenHeight - 15, 15, 15);
        graphics.drawImage(okImage, screenWidth - 30, screenHeight - 15, 0x10 | 4);
    }

    private void drawGame(Graphics graphics) {
        // Painter order: later calls draw over earlier ones, so the selector sign ends up on top.
        drawLevelBackground(graphics, level);
        drawLanes(graphics);
        drawCustomers(graphics);
        drawDesks(graphics);
        drawSelector(graphics);
    }

    private void drawLevelBackground(Graphics graphics, int levelNumber) {
        // Only levels 1 to 5 draw anything. /bg<level>.png is loaded on first use and kept until
        // run clears it on a level change; if loading fails the screen stays white.
        if (levelNumber >= 1 && levelNumber <= 5) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            fillArea(graphics, 16777215, 0, 0, screenWidth, screenHeight);
            if (levelBackground == null) {
                try {
                    levelBackground = Image.createImage("/bg" + levelNumber + ".png");
                } catch (Exception e) {
                }
            }
            if (levelBackground != null) {
                graphics.drawImage(levelBackground, 0, 0, 0x10 | 4);
            }
            int barFrame;
            // bar.png holds three frames stacked vertically. laneTimer 1 to 3 picks frame 0 to 2
            // and anything else frame 1: drawing at screenHeight - f * third with the clip on the
            // bottom third shows image rows (f - 1) * third to f * third, so laneTimer 3 shows the
            // bottom frame.
            if (laneTimer > 0 && laneTimer < 4) {
                barFrame = laneTimer;
            } else {
                barFrame = 2;
            }
            if (barImage != null) {
                graphics.setClip(0, screenHeight - barImage.getHeight() / 3, screenWidth, screenHeight);
                graphics.drawImage(barImage, 0, screenHeight - barFrame * barImage.getHeight() / 3, 4 | 0x10);
            }
            // The sign appears while the conveyor is paused, the only time food can be picked up.
            if (laneTimer > 0) {
                graphics.clipRect(74, screenHeight - 40, 30, 27);
                graphics.drawImage(signImage, 74, screenHeight - 40, 4 | 0x10);
            }
            // Sofas at screenWidth / 3 and 2 * screenWidth / 3 plus 2, centred, 32 pixels above
            // the desks.
            int firstX = screenWidth / 3;
            int deskY = 105;
            for (int i = 0; i < customers.length; i++) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(sofaImage, firstX + i * screenWidth / 3 + 2, deskY - 32, 0x10 | 1);
            }
        }
    }

    /**
     * Draw the food on the conveyor; the middle slot is lifted while selecting
     */
    private void drawLanes(Graphics graphics) {
        // Slots are 42 pixels apart starting at x 4 plus the conveyor shift. food.png is read as
        // 18-pixel cells, one column per food type, with poisoned items 54 pixels further down;
        // drawing the strip 18 * type pixels to the left selects the column. Example: offset -16,
        // slot 3, type 2: cell x = 4 - 16 + 126 - 8 = 106 and the strip is drawn at 70.
        int baseX = 4 + laneOffset;
        int baseY = screenHeight - 28;
        for (int i = 0; i < lanes.length; i++) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Slots emptied by serveFood hold -1 and are skipped.
            if (lanes[i][0] >= 0) {
                // Slot 2 is the pick-up slot; while food is lifted it is drawn 8 pixels higher.
                if (i == 2) {
                    if (selectingFood) {
                        graphics.clipRect(baseX + i * 42 - 8, baseY - 15, 18, 18);
                        if (foodImage != null) {
                            if (lanes[i][1] < 0) {
                                graphics.drawImage(foodImage, baseX + i * 42 - 8 - 18 * lanes[i][0], baseY - 15, 4 | 0x10);
                            } else {
                                graphics.drawImage(foodImage, baseX + i * 42 - 8 - 18 * lanes[i][0], baseY - 15 - 54, 4 | 0x10);
                            }
                        }
                    } else {
                        graphics.clipRect(baseX + i * 42 - 8, baseY - 7, 18, 18);
                        if (foodImage != null) {
                            if (lanes[i][1] < 0) {
                                graphics.drawImage(foodImage, baseX + i * 42 - 8 - 18 * lanes[i][0], baseY - 7, 4 | 0x10);
                            } else {
                                graphics.drawImage(foodImage, baseX + i * 42 - 8 - 18 * lanes[i][0], baseY - 7 - 54, 4 | 0x10);
                            }
                        }
                    }
                } else {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.clipRect(baseX + i * 42 - 8, baseY - 7, 18, 18);
                    if (foodImage != null) {
                        if (lanes[i][1] < 0) {
                            // Items whose slot starts beyond the right edge are not drawn.
                            if (baseX + i * 42 - 16 <= screenWidth) {
                                graphics.drawImage(foodImage, baseX + i * 42 - 8 - 18 * lanes[i][0], baseY - 7, 4 | 0x10);
                            }
                        } else if (baseX + i * 42 - 16 <= screenWidth) {
                            graphics.drawImage(foodImage, baseX + i * 42 - 8 - 18 * lanes[i][0], baseY - 7 - 54, 4 | 0x10);
                        }
                    }
                }
            }
        }
    }

    /**
     * Move the conveyor; after a full step shift the lanes and add a new food item
     */
    private void scrollLanes() {
        // After the 10-tick pause the belt moves 8 pixels per tick; the fourth move reaches -32,
        // when every slot takes the next slot's item, the pause restarts and the last slot gets a
        // new type.
        if (laneTimer == 0) {
            laneOffset -= 8;
        } else {
            laneTimer--;
        }
        if (laneOffset <= -32) {
            laneOffset = 0;
            laneTimer = 10;
            for (int i = 0; i < lanes.length - 1; i++) {
                lanes[i][0] = lanes[i + 1][0];
                lanes[i][1] = lanes[i + 1][1];
            }
            // The last slot cycles to the next type, wrapping to 0 at laneLimits[level - 1] - 1.
            // Level 1 (limit 4): 3 becomes 0, giving 0, 1, 2, 3, 0; the starting type 5 also wraps
            // to 0.
            if (lanes[lanes.length - 1][0] >= laneLimits[level - 1] - 1) {
                lanes[lanes.length - 1][0] = 0;
            } else {
                lanes[lanes.length - 1][0] = lanes[lanes.length - 1][0] + 1;
            }
            // While the poisoner is around, new food may be poisoned
            if (customerWaiting) {
                // Poison chance: level 2 needs a value above 65, 34 in 100; level 3 above 60, 39
                // in 100. Without the poisoner the last slot keeps its previous flag.
                if (Math.abs(random.nextInt() % 100) > 70 - 5 * (level - 1)) {
                    lanes[lanes.length - 1][1] = 0;
                    return;
                }
                lanes[lanes.length - 1][1] = -1;
            }
        }
    }

    private int currentLaneFood() {
        // The pick-up slot is always index 2, under the sign.
        return lanes[2][0];
    }

    private void drawCustomers(Graphics graphics) {
        for (int i = 0; i < customers.length; i++) {
            if (customers[i] != null) {
                customers[i].draw(graphics);
            }
        }
    }

    private void drawSelector(Graphics graphics) {
        // The big sign marks the selected customer only while food is lifted; it is 34 by 69
        // pixels at x 44 + index * screenWidth / 3.
        if (!selectingFood) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.clipRect(44 + selectedCustomer * screenWidth / 3, screenHeight / 2 - 10, 34, 69);
        graphics.drawImage(bigSignImage, 44 + selectedCustomer * screenWidth / 3, screenHeight / 2 - 10, 4 | 0x10);
        signFrame++;
        if (signFrame >= 2) {
            signFrame = 0;
        }
    }

    private void updateCustomers() {
        // Customers place orders only while eatenCount is below the cap of the level, but update
        // runs every tick.
        for (int i = 0; i < customers.length; i++) {
            if (customers[i] != null) {
                if (eatenCount < spawnLimits[level - 1]) {
                    customers[i].placeOrder();
                }
                customers[i].update();
            }
        }
    }

    /**
     * Draw the desks and the food each customer ordered; orders blink when time runs short
     */
    private void drawDesks(Graphics graphics) {
        // Each customer has two order slots 30 pixels apart on its desk. An order with more than
        // 40 ticks left is drawn from the second 18-pixel row of food.png; at 40 or less it
        // blinks, drawn from the third row only on even values, such as 40 and 38 but not 39.
        int firstX = screenWidth / 3;
        int deskY = 105;
        int rowGap = 30;
        for (int i = 0; i < customers.length; i++) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(deskImage, firstX + i * screenWidth / 3 + 2, deskY, 0x10 | 1);
            for (int slot = 0; slot < 2; slot++) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (customers[i].orders[slot] >= 0 && customers[i].orders[slot] < foodTypeCount) {
                    if (customers[i].orderTimers[slot] > 40) {
                        graphics.clipRect(firstX + i * screenWidth / 3 - 7, deskY + 6 + rowGap * slot - 4, 18, 18);
                        if (foodImage != null) {
                            graphics.drawImage(foodImage, firstX + i * screenWidth / 3 - 7 - customers[i].orders[slot] * 18, deskY + 6 + rowGap * slot - 4 - 18,
                                    0x10 | 4);
                        }
                    } else if (customers[i].orderTimers[slot] % 2 == 0) {
                        graphics.clipRect(firstX + i * screenWidth / 3 - 7, deskY + 6 + rowGap * slot - 4, 18, 18);
                        if (foodImage != null) {
                            graphics.drawImage(foodImage, firstX + i * screenWidth / 3 - 7 - customers[i].orders[slot] * 18, deskY + 6 + rowGap * slot - 4 - 36,
                                    0x10 | 4);
                        }
                    }
                }
            }
        }
    }

    /**
     * Give the lifted food to a customer if it matches one of the orders
     */
    private void serveFood(int index) {
        // Out-of-range indexes and calls while nothing is lifted do nothing. The first order slot
        // asking for the lifted type receives it along with its poisoned flag, the conveyor slot
        // becomes empty (-1) and selection ends; if no order matches, the food stays lifted.
        if (index >= 0 && index < customers.length) {
            if (!selectingFood) {
                return;
            }
            int food = currentLaneFood();
            for (int slot = 0; slot < customers[index].orders.length; slot++) {
                if (customers[index].orders[slot] != food) {
                    continue;
                }
                customers[index].servedFood[slot][0] = food;
                customers[index].servedFood[slot][1] = lanes[2][1];
                lanes[2][0] = -1;
                lanes[2][1] = -1;
                selectingFood = false;
                placedCount++;
                break;
            }
        }
    }

    private void drawTip(Graphics graphics, int kind) {
        // Negative kinds draw nothing. The messenger sprite alternates two 35-pixel frames with
        // tipFrame, followed by a 104 by 60 frame; kind 0 adds two text lines.
        if (kind < 0) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.clipRect(tipX, tipY, 35, 49);
        graphics.drawImage(messagerImage, tipX - tipFrame * 35, tipY, 0x10 | 4);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(graphics, tipX + 30, tipY - 10, 104, 60);
        graphics.setColor(16777215);
        graphics.setFont(bodyFont);
        if (kind == 0) {
            graphics.drawString("\u9b54\u9b3c\u6492\u65e6", tipX + 42, tipY - 2, 0x10 | 4);
            graphics.drawString("\u524d\u6765\u6295\u6bd2", tipX + 42, tipY + 18, 0x10 | 4);
        }
    }

    private boolean allCustomersFed() {
        // True only when every customer is in state 2; both entries must be non-null.
        boolean result = true;
        for (int i = 0; i < customers.length; i++) {
            if (customers[i].state != 2) {
                result = false;
            }
        }
        return result;
    }

    private boolean anyCustomerStarved() {
        // True as soon as one customer's energy is 0 or less.
        boolean result = false;
        for (int i = 0; i < customers.length; i++) {
            if (customers[i].energy <= 0) {
                result = true;
                break;
            }
        }
        return result;
    }

    private void drawLevelClear(Graphics graphics, int levelNumber) {
        // level was advanced before this screen, so levelNames[level - 2] names the level just
        // cleared: level 2 shows entry 0. From tick 20 black bars grow 4 pixels per tick from top
        // and bottom, 120 pixels each at tick 50.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(graphics, (screenWidth - 118) / 2, (screenHeight - 60) / 2, 118, 60);
        graphics.setColor(16777215);
        graphics.setFont(bodyFont);
        if (levelTicks < 10) {
            graphics.drawString("NoMo\u5bb6\u5ead\u987a\u5229", screenWidth / 2, (screenHeight - 40) / 2, 1 | 0x10);
            graphics.drawString("\u901a\u8fc7" + levelNames[level - 2], screenWidth / 2, screenHeight / 2,
                    1 | 0x10);
        }
        if (levelTicks >= 10) {
            graphics.drawString("\u7a0d\u505a\u4f11\u606f", screenWidth / 2, (screenHeight - 40) / 2, 1 | 0x10);
            graphics.drawString("\u51c6\u672c\u65b0\u7684\u6311\u6218", screenWidth / 2, screenHeight / 2, 1 | 0x10);
        }
        if (levelTicks >= 20) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, (levelTicks - 20) * 4);
            graphics.fillRect(0, screenHeight - (levelTicks - 20) * 4, screenWidth, (levelTicks - 20) * 4);
        }
    }

    private void drawLevelIntro(Graphics graphics) {
        // Intro box for the current level, 148 by 75 pixels, centred.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(graphics, (screenWidth - 148) / 2, (screenHeight - 75) / 2, 148, 75);
        graphics.setColor(16777215);
        graphics.setFont(bodyFont);
        graphics.drawString("\u7ae0\u9c7c\u738b\u56fd\u98df\u5ba2\u5927\u8d5b", screenWidth / 2, (screenHeight - 55) / 2, 1 | 0x10);
        graphics.drawString("\u5f00\u59cb\u6311\u6218", screenWidth / 2, (screenHeight - 55) / 2 + 20, 1 | 0x10);
        graphics.drawString(levelNames[level - 1], screenWidth / 2, (screenHeight - 55) / 2 + 40, 1 | 0x10);
    }

    private void drawDemoEnd(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(graphics, (screenWidth - 148) / 2, (screenHeight - 70) / 2, 148, 70);
        graphics.setColor(16777215);
        graphics.setFont(bodyFont);
        graphics.drawString("\u8fd9\u662fDEMO\u7248", screenWidth / 2, 75, 1 | 0x10);
        graphics.drawString("\u60a8\u4e0d\u80fd\u7ee7\u7eed\u4e86", screenWidth / 2, 95, 1 | 0x10);
        graphics.drawString("\u6309\u4efb\u610f\u952e\u9000\u51fa", screenWidth / 2, 115, 1 | 0x10);
    }

    private void drawVictory(Graphics graphics) {
        // Timeline by endTimer: title lines below 13, a second pair from 13 to 25, a third pair
        // from 26 to 69, with bars closing from 40; from 70 the screen turns black with the
        // victory picture sliding down 12 pixels per tick (72 pixels at the final 76) and two
        // labels anchored at the bottom corners.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (endTimer < 70) {
            drawFrame(graphics, (screenWidth - 118) / 2, (screenHeight - 60) / 2, 118, 60);
        }
        graphics.setColor(16777215);
        graphics.setFont(bodyFont);
        if (endTimer < 13) {
            graphics.drawString("\u7ae0\u9c7c\u738b\u56fd", screenWidth / 2, (screenHeight - 40) / 2, 1 | 0x10);
            graphics.drawString("\u98df\u5ba2\u5927\u8d5b", screenWidth / 2, screenHeight / 2, 1 | 0x10);
        }
        if (endTimer >= 13 && endTimer < 26) {
            graphics.drawString("NoMo\u5bb6\u5ead", screenWidth / 2, (screenHeight - 40) / 2, 1 | 0x10);
            graphics.drawString("\u8131\u9896\u800c\u51fa", screenWidth / 2, screenHeight / 2, 1 | 0x10);
        }
        if (endTimer >= 26 && endTimer < 70) {
            graphics.drawString("\u8d62\u5f97\u5927\u5956", screenWidth / 2, (screenHeight - 40) / 2, 1 | 0x10);
            graphics.drawString("500\u4e07~", screenWidth / 2, screenHeight / 2, 1 | 0x10);
        }
        if (endTimer >= 40 && endTimer < 70) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, (endTimer - 40) * 4);
            graphics.fillRect(0, screenHeight - (endTimer - 40) * 4, screenWidth, (endTimer - 40) * 4);
        }
        if (endTimer >= 70) {
            if (victoryImage == null) {
                try {
                    victoryImage = Image.createImage("/victory.png");
                } catch (Exception e) {
                }
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (victoryImage != null) {
                graphics.drawImage(victoryImage, screenWidth / 2, (endTimer - 70) * 12, 0x10 | 1);
            }
            graphics.setColor(16777215);
            graphics.drawString("\u91cd\u73a9", 0, screenHeight, 4 | 0x20);
            graphics.drawString("\u9000\u51fa", screenWidth, screenHeight, 8 | 0x20);
        }
    }

    private void drawFailure(Graphics graphics) {
        // Same timeline as drawVictory, with the failure texts and picture.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (endTimer < 70) {
            drawFrame(graphics, (screenWidth - 118) / 2, (screenHeight - 60) / 2, 118, 60);
        }
        graphics.setColor(16777215);
        graphics.setFont(bodyFont);
        if (endTimer < 13) {
            graphics.drawString("\u7ae0\u9c7c\u738b\u56fd", screenWidth / 2, (screenHeight - 40) / 2, 1 | 0x10);
            graphics.drawString("\u98df\u5ba2\u5927\u8d5b", screenWidth / 2, screenHeight / 2, 1 | 0x10);
        }
        if (endTimer >= 13 && endTimer < 26) {
            graphics.drawString("NoMo\u5bb6\u5ead", screenWidth / 2, (screenHeight - 40) / 2, 1 | 0x10);
            graphics.drawString("\u88ab\u65e0\u60c5\u6dd8\u6c70", screenWidth / 2, screenHeight / 2, 1 | 0x10);
        }
        if (endTimer >= 26 && endTimer < 70) {
            graphics.drawString("\u4e0d\u8981\u4f24\u5fc3\u96be\u8fc7", screenWidth / 2, (screenHeight - 40) / 2, 1 | 0x10);
            graphics.drawString("\u6765\u5e74\u4ece\u5934\u518d\u6765", screenWidth / 2, screenHeight / 2, 1 | 0x10);
        }
        if (endTimer >= 40 && endTimer < 70) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, (endTimer - 40) * 4);
            graphics.fillRect(0, screenHeight - (endTimer - 40) * 4, screenWidth, (endTimer - 40) * 4);
        }
        if (endTimer >= 70) {
            if (failureImage == null) {
                try {
                    failureImage = Image.createImage("/failure.png");
                } catch (Exception e) {
                }
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (failureImage != null) {
                graphics.drawImage(failureImage, screenWidth / 2, (endTimer - 70) * 12, 0x10 | 1);
            }
            graphics.setColor(16777215);
            graphics.drawString("\u91cd\u73a9", 0, screenHeight, 4 | 0x20);
            graphics.drawString("\u9000\u51fa", screenWidth, screenHeight, 8 | 0x20);
        }
    }

    /**
     * Release the images of the game screen
     */
    private void releaseLevelImages() {
        // Called on every tick of the failure screen; setting the fields to null again is
        // harmless. customers is cleared too, so later code must not read it before a reload.
        levelBackground = null;
        foodImage = null;
        signImage = null;
        bigSignImage = null;
        deskImage = null;
        sofaImage = null;
        momoImage = null;
        nonoImage = null;
        customers = null;
        barImage = null;
        System.gc();
    }

    private void fillArea(Graphics graphics, int color, int x, int y, int width, int height) {
        // Leaves the clip set to the filled area, so the next drawing must set its own clip.
        graphics.setClip(x, y, width, height);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Move the selector to the next customer in the given direction, skipping busy ones
     */
    private void moveSelection(int from, int step) {
        // Steps from 'from' in direction step (plus or minus 1), wrapping at both ends, and stops
        // on the first customer not in state 2 or 4; if every customer is in one of those states
        // it lands on the target anyway. Example with 0 selected and customer 1 in state 2: right
        // gives target 1, which is busy, so it recurses from 1, wraps 2 to 0 and keeps 0.
        int target = from + step;
        // The check runs before wrapping, so it only catches an unwrapped return to the current
        // selection.
        if (target == selectedCustomer) {
            return;
        }
        if (target > customers.length - 1) {
            target = 0;
        }
        busyCount = 0;
        if (target < 0) {
            target = customers.length - 1;
        }
        for (int i = 0; i < customers.length; i++) {
            if (customers[i].state == 2 || customers[i].state == 4) {
                busyCount++;
            }
        }
        if (customers[target].state != 2 && customers[target].state != 4) {
            selectedCustomer = target;
            return;
        }
        if (busyCount > customers.length - 1) {
            selectedCustomer = target;
            return;
        }
        moveSelection(target, step);
    }

    /**
     * From level 2 on, the poisoner may appear once a customer has more than 15 energy
     */
    private boolean shouldSpawnPoisoner() {
        // No poisoner on level 1 or while one is already active; otherwise any customer above 15
        // energy allows it.
        if (level < 2) {
            return false;
        }
        if (customerWaiting) {
            return false;
        }
        for (int i = 0; i < customers.length; i++) {
            if (customers[i].energy > 15) {
                return true;
            }
        }
        return false;
    }

    /**
     * Integer square root computed digit by digit
     */
    static int intSqrt(int value) {
        // Pen-and-paper square root: pad to an even digit count, take digit pairs from the left,
        // and for each pair find the largest digit d with (20 * root so far + d) * d not above
        // remainder * 100 + pair. Example 152: pairs 01 and 52; the first digit is 1 with
        // remainder 0; then 52 with divisor 20 gives 2 (22 * 2 = 44, 23 * 3 = 69), so the result
        // is 12.
        String digits = Integer.toString(value);
        if (digits.length() % 2 != 0) {
            digits = "0" + digits;
        }
        int length = digits.length();
        int[] pairs = new int[length / 2];
        String[] pairTexts = new String[length / 2];
        int[] rootDigits = new int[length / 2];
        for (int i = 0; i < pairs.length; i++) {
            pairTexts[i] = digits.substring(i * 2, i * 2 + 2);
            pairs[i] = Integer.parseInt(pairTexts[i]);
        }
        int remainder = 0;
        for (int i = 0; i < pairs.length; i++) {
            int current = remainder * 100 + pairs[i];
            int divisor = 0;
            for (int k = 0; k < i; k++) {
                divisor = divisor * 10 + rootDigits[k];
            }
            if (i > 0) {
                divisor = divisor * 20;
            }
            // The loop ends at the first digit that overshoots and keeps the one before it.
            for (int digit = 0; digit <= 10; digit++) {
                if ((divisor + digit) * digit > current) {
                    rootDigits[i] = digit - 1;
                    break;
                }
            }
            remainder = current - (divisor + rootDigits[i]) * rootDigits[i];
        }
        int result = 0;
        for (int i = 0; i < rootDigits.length; i++) {
            result = result * 10 + rootDigits[i];
        }
        return result;
    }

    /**
     * Pad a number with leading zeros to the given width; all nines if it does not fit
     */
    private String padNumber(int value, int width) {
        // Example: padNumber(42, 5) gives "00042", and padNumber(123456, 4) gives "9999" because
        // six digits do not fit in four.
        String result = "";
        int padding = width - String.valueOf(value).length();
        if (padding < 0) {
            for (int i = 0; i < width; i++) {
                result = result + "9";
            }
            return result;
        }
        for (int i = 0; i < padding; i++) {
            result = result + "0";
        }
        return result + value;
    }

    /**
     * Store the current level in record 3
     */
    private void saveLevel(String storeName) {
        // Writes the level as a 4-byte big-endian int into record 3 of the named store; failures
        // are swallowed and the store is closed.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteOutput);
            output.writeInt(level);
            output.flush();
            output.close();
            byte[] data = byteOutput.toByteArray();
            // setRecord replaces record 3, so an empty store is first filled by loadSaveData,
            // which writes the current sound flag and level.
            if (store.getNumRecords() == 0) {
                loadSaveData();
            }
            store.setRecord(3, data, 0, data.length);
        } catch (Exception e) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e1) {
                }
            }
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    private void playSound(MidiPlayer player, int loops) {
        // Stops every player first so that only one plays, then starts this one with the given
        // loop count (1 for the end tune, -1 for level music). With sound off, or on any exception
        // such as a null player, nothing happens.
        try {
            if (soundOn) {
                stopSounds();
                player.setVolume(150);
                player.play(loops);
            }
        } catch (Exception e) {
        }
    }

    private void stopSounds() {
        // An exception from one stop call skips the remaining players.
        try {
            for (int i = 0; i < 3; i++) {
                if (sounds[i] != null) {
                    sounds[i].stop();
                }
            }
        } catch (Exception e) {
            System.out.println("Exception:stopSound()" + sounds);
        }
    }

    public byte[] readResource(String path) throws Exception {
        // Reads a resource through the GameMIDlet class into a byte array of exactly its length;
        // the caller handles any failure, as the method declares throws Exception.
        DataInputStream input = new DataInputStream(Class.forName("GameMIDlet").getResourceAsStream(path));
        byte[] buffer = new byte[1024];
        // Reads 1024 bytes at a time until the end of the stream.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        byte[] data = output.toByteArray();
        input.close();
        return data;
    }
}
