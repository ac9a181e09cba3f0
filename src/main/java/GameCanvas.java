/*
 * Runs a food-serving game on one full-screen canvas. A background thread ticks every 100 ms,
 * advances the active screen and the play sub-state, then repaints; paint and keyPressed switch on
 * the same screen and mission values. The flow is cover, menu, a 21-step loading screen, intro
 * text, then play, where foods ride a six-slot belt and the player serves the one at slot 2 to one
 * of two PlayerBar customers. Images load per phase and are dropped by the free methods. A record
 * store holds the music flag, a score table and the level, and one MIDI Player plays the tracks.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Acts as its own Runnable: startThread hands this canvas to gameThread, and the run loop has no
 * exit, so ticking lasts as long as the application runs.
 */
public class GameCanvas extends Canvas implements Runnable {


    /**
     * Fixed at 176 x 208 by the constructor instead of being read from the display. Every layout
     * offset in the draw methods is computed against these values, and only drawBackground asks
     * getWidth and getHeight.
     */
    public int SCREEN_WIDTH = 0;
    public int SCREEN_HEIGHT = 0;

    private Thread gameThread = null;

    private GameMIDlet midlet = null;

    public Font ft_small = null;
    public Font ft_large = null;
    public Font ft_default = null;

    public Random random = null;

    private final byte APP_RUNNING = 1;

    private final byte APP_PAUSED = 0;

    /**
     * Either APP_RUNNING or APP_PAUSED. hideNotify pauses and only the star key resumes; while
     * paused, run skips all game updates but still repaints, so paint keeps showing the paused
     * screen.
     */
    private byte appState = APP_RUNNING;

    /**
     * Current top-level screen, one of the byte constants below. Value 0 matches none of them, so
     * run and paint do nothing while it holds 0; the constructor and resetGame both rely on that.
     */
    private byte screen = 0;

    /**
     * Sub-state while screen is MISSION_PLAY: 0 intro text, 2 play, 3 level clear, 4 won, 5 lost, 6
     * demo end.
     */
    private int mission = 0;

    private int heroAction = 0;

    private int tempRole = 0;

    /**
     * Screen the right soft key goes back to from SOUND, HELP and ABOUT; -1 means none, and
     * backToMenu sets it back to -1.
     */
    public byte returnScreen = -1;

    /**
     * Keeps the pause menu's own return target while HELP is opened from it: entering HELP saves
     * MISSION_PLAY here and points returnScreen at MISSION_PAUSE, and leaving HELP copies
     * MISSION_PLAY back into returnScreen.
     */
    public byte savedScreen = -1;

    private final short KEY_SOFT_LEFT = -6;

    private final short KEY_SOFT_RIGHT = -7;

    private final short KEY_UP = -1;
    
    private final short KEY_DOWN = -2;
    
    private final short KEY_LEFT = -3;
    
    private final short KEY_RIGHT = -4;
    
    private final short KEY_FIRE = -5;
    
    /**
     * Accepted only by handleMenuKey, as one more select key beside the left soft key and fire.
     */
    private final short KEY_FIRE2 = -10;
    
    /**
     * Values of screen. run advances only MISSION_LOAD, COVER and MISSION_PLAY; the menu and
     * dialog screens change only through keyPressed.
     */
    private final byte MISSION_LOAD = 2;
    
    private final byte COVER = 3;
    
    private final byte MENU = 4;
    
    private final byte SOUND = 5;
    
    private final byte HELP = 6;
    
    private final byte ABOUT = 16;
    
    private final byte LEVEL_SELECT = 7;
    
    private final byte WIN_SHOW = 8;
    
    private final byte LOSE_SHOW = 9;
    
    private final byte MISSION_PLAY = 10;
    
    private final byte ROUND_INTRO = 11;
    
    private final byte ROUND_END = 12;
    
    private final byte ROUND_WIN = 13;
    
    private final byte MISSION_PAUSE = 14;
    
    private final byte VERSION_LIMITED = 15;

    /**
     * Sound on or off, stored as record 1. playMusic returns at once while it is false; the main
     * menu, the SOUND screen and the pause menu each toggle it, and turning it off stops the
     * current track.
     */
    private boolean music = true;
    
    private final int PLAYER_NUM = 3;
    
    /**
     * resetGame clears every entry; background music goes through musicPlayer instead.
     */
    private Player[] player = new Player[PLAYER_NUM];

    /**
     * Ticks shown on the cover. run counts it to 45 and then moves to the menu; any key jumps it
     * straight to 45.
     */
    private int counter = 0;

    private Image xtLogo = null;
    
    private Image logo0 = null;
    
    private Image logo1 = null;
    
    private Image companyBlock = null;

    /**
     * Top y of logo1 and of logo0 when the two, with a 20 px gap between them, are centred
     * vertically; loadStartRes computes both.
     */
    static int logoDown;

    static int logoUp;

    static Image menuImageF = null;

    /**
     * menuImage holds eight equal rows; menuItemWidth is its width and menuItemHeight one row. The
     * byte casts in loadMenuRes require both to stay below 128.
     */
    static byte menuItemWidth;

    static byte menuItemHeight;

    static Image menuImageB;

    static Image bodyImage;

    static Image menuImage;

    /**
     * Screen-sized off-screen image made in the constructor and drawn first by drawMenuScreen,
     * under the menu background.
     */
    private static Image buffer;

    private Image menuBackground = null;
    
    private Image companyStatement = null;
    
    private Image helpArrow = null;
    
    private Image ok = null;
    
    static Image resLoading = null;
    
    private final int MENU_SIZE = 6;
    
    /**
     * Main-menu item indices in the order drawn top to bottom, matched against cursor by
     * handleMenuKey.
     */
    private final int NEW_GAME = 0;
    
    private final int GAME_CONTINUE = 1;
    
    private final int GAME_HELP = 2;
    
    private final int GAME_MUSIC = 3;
    
    private final int GAME_ABOUT = 4;
    
    private final int EXIT_GAME = 5;
    
    /**
     * Highlighted main-menu item, 0 to MENU_SIZE - 1. resetGame does not touch it, so the menu
     * reopens on the last item used.
     */
    private int cursor = 0;
    
    /**
     * Row of the arrow on the SOUND screen; drawSound multiplies it by its 20 px line spacing.
     */
    private int select = 0;

    /**
     * Row of the pause menu, 0 to 4, wrapping at both ends; resetGame puts it back to 0.
     */
    private int chosenMenu = 0;

    private String filename = "GameRecord";

    /**
     * Entries in the score table kept in record 2, each written as an int score followed by a UTF
     * name.
     */
    private final int slots = 5;

    private String[] bestManName = new String[slots];

    private int[] bestManscores = new int[slots];

    /**
     * Raised by one for each food that serve hands to a person.
     */
    private int trophy = 0;

    private final int MONEY = 6;
    
    /**
     * Current level, 1 to maxLevel. It indexes eatNum, foodKinds and levelNames as level - 1,
     * selects the track (level 2 uses track 1) and names the background file /bg<level>.png.
     */
    public int level = 1;
    
    public final int maxLevel = 3;
    
    /**
     * Set when loadGameRecord finds records and whenever backToMenu runs.
     */
    private boolean hasSave = false;
    
    private final int defaultLevel = 20;
    
    /**
     * Loading step. run calls loadRoleRes with step 0 to 20, one per tick, so loading takes 21
     * ticks (about 2.1 s); drawLoading draws a bar of step * 69 / 20 px, e.g. 34 px at step 10.
     */
    private int step = 0;
    
    /**
     * Offset of the checkerboard in drawBackground, counting from 0 down to -15 and wrapping back
     * to 0.
     */
    private int bgOffset = 0;

    /**
     * Scroll step for the help and about screens. It must equal the 20 px line spacing hard-coded
     * in drawHelpScreen and drawAbout, or the end-of-text tests no longer match the drawn
     * lines.
     */
    private int scrollStep = 20;

    /**
     * Top y of the help and about text when not scrolled; the up key never lets contentUp or
     * aboutUp rise above it.
     */
    private int staticUp = 20;

    /**
     * Lowest y a help or about line may start at, set to 208 - 20 = 188 by the constructor; the
     * scroll limits in keyPressed test against it too.
     */
    private int dialogEnd = 100;

    /**
     * Current top y of the help text. Nothing resets it on leaving, so HELP reopens at the last
     * scroll position.
     */
    private int contentUp = staticUp;

    /**
     * Current top y of the about text, handled like contentUp.
     */
    private int aboutUp = staticUp;

    /**
     * Help lines drawn 20 px apart from contentUp; the array length sets how far down the help
     * screen can scroll.
     */
    private String[] helpContent = new String[]{"-@=\u5e2e\u52a9=@-    ", "-\u5e94\u7528\u7b80\u4ecb:",
            "\u7ae0\u9c7c\u738b\u56fd\u4e00\u5e74\u4e00\u5ea6\u7684\u98df\u5ba2\u5927\u8d5b\u53c8",
            "\u5f00\u59cb\u4e86\uff0cNoMo\u5bb6\u5ead\u662f\u5426\u80fd\u8131\u9896\u800c",
            "\u51fa\u8d62\u5f97\u5927\u5956\uff1f\u8fd8\u662f\u997f\u6b7b\u53c8\u6216\u8005\u88ab",
            "\u65e0\u60c5\u7684\u6295\u6bd2\u8005\u6697\u7b97\uff1f\u592a\u591a\u592a\u591a\u7684",
            "\u7591\u95ee\u7b49\u7740\u4f60\u4f53\u9a8c\u540e\u6765\u89e3\u7b54\u3002",
            "-\u64cd\u4f5c\u8bf4\u660e:", "\u4e2d\u95f4\u952e:\u9009\u5b9a|\u653e\u5f03",
            "\u65b9\u5411\u952e\u5de6:\u5de6\u79fb", "\u65b9\u5411\u952e\u53f3:\u53f3\u79fb",
            "\u65b9\u5411\u952e\u4e0a:\u9001\u4e0a\u9009\u5b9a", "    \u6216\u8005    ",
            "5\u952e:\u9009\u5b9a|\u653e\u5f03", "4\u952e-\u5de6:\u5de6\u79fb", "6\u952e-\u53f3:\u53f3\u79fb",
            "2\u952e-\u4e0a:\u9001\u4e0a\u9009\u5b9a"};
    
    /**
     * About lines, drawn and scrolled like helpContent but from aboutUp.
     */
    private String[] aboutContent = new String[]{"-@=\u5173\u4e8e=@-    ",
            "\u793a\u4f8b\u516c\u53f8\u7684\u65e0\u7ebf\u5a31\u4e50\u670d\u52a1\uff0c\u5c06\u4eba",
            "\u4eec\u4e0e\u751f\u6d3b\u4e2d\u70b9\u70b9\u6ef4\u6ef4\u7684\u4e8b\u7269\u66f4\u597d",
            "\u7684\u8054\u7cfb\u8d77\u6765\uff0c\u8ba9\u4eba\u4eec\u4f53\u9a8c\u65e0\u7ebf\u7684",
            "\u7f8e\u597d\u751f\u6d3b\uff0c\u611f\u53d7~\u65e0\u7ebf\u5a31\u4e50~\u65e0", "\u9650\u6b22\u4e50!",
            "\u53d1\u884c\u5546\uff1a\u793a\u4f8b\u516c\u53f8", "\u7f51\u5740\uff1awww.publisher.example",
            "\u5ba2\u670d\u7535\u8bdd\uff1a", "000\uff0d0000000", "00000000000", "\u5ba2\u670d\u90ae\u7bb1\uff1a",
            "support@publisher.example", "\u5f00\u53d1\u5546\uff1a",
            "\u793a\u4f8b\u516c\u53f8"};

    /**
     * Letters of a three-letter name, each reset to 'A' by resetGame, which also resets changeNum
     * to 65, the char code of 'A'.
     */
    private char firstLetter;

    private char secondLetter;

    private char thirdLetter;

    private final int nameWidth = 80;

    private final int nameHeight = 60;

    private int curser;

    private int changeNum;

    private boolean boxFlag = false;

    private boolean nameDone = false;

    public String names = "";

    private final int READY = 0;

    private final int WAITING = 2;

    private final int DELIVERING = 3;

    private final int WIN = 4;

    private final int WAITINGING = 5;

    private final int DELIVERINGING = 6;

    private final int DEFAULT = 0;

    private final int TOP = 1;

    private final int RIGHT = 2;

    /**
     * Level images filled by loadRoleRes at steps 3, 5 and 6; freeGameRes clears those except
     * messengerImage.
     */
    private Image barImage;
    
    private Image deskImage;
    
    private Image foodImage;
    
    private Image sofaImage;
    
    private Image momoImage;
    
    private Image nomoImage;
    
    private Image recoverImage;
    
    private Image signblockImage;
    
    private Image checkMark;
    
    /**
     * Loaded lazily by drawScene from /bg<level>.png and cleared on each level clear and on reset,
     * so the next paint reads the picture for the new level.
     */
    private Image backgroundImage = null;
    
    /**
     * Loaded lazily by drawWin and drawLose once ringTimer reaches 70, and cleared when the player
     * leaves with the left soft key.
     */
    private Image victoryImage = null;
    
    private Image failureImage = null;

    private Image messengerImage = null;

    /**
     * Intro text; loading step 0 wraps it into introLines.
     */
    private String message = "\u7ae0\u9c7c\u738b\u56fd\u4e00\u5e74\u4e00\u5ea6\u98df\u5ba2\u5927\u8d5b\u53c8\u5f00\u59cb\u4e86,NoMo\u5bb6\u5ead\u80fd\u5426\u8131\u9896\u800c\u51fa\u8d62\u5f97\u5927\u5956?\u662f\u997f\u6b7b\u8fd8\u662f\u88ab\u6295\u6bd2\u8005\u6697\u7b97?\u592a\u591a\u7591\u95ee\u7b49\u4f60\u4f53\u9a8c\u540e\u6765\u89e3\u7b54.";

    private String[] introLines = null;

    /**
     * The permitted flags are recomputed by drawScrollText on each paint; the held flags are set
     * by keyPressed and cleared on any key release. run moves scroll 2 px per tick only while both
     * flags of one direction are true.
     */
    private boolean scrollUpPermitted = false;

    private boolean scrollDownPermitted = false;

    private boolean scrollUpHeld = false;

    private boolean scrollDownHeld = false;

    /**
     * -1 while the intro is not fading. Confirming the intro sets 0 and run adds one per tick;
     * drawScrollText darkens the text through five greys (0 to 4) and draws black from 5 on, and
     * when it passes 15, after 16 ticks, run starts play.
     */
    private int fade = -1;

    /**
     * Vertical shift of the intro text in px; the down key makes it more negative, moving the text
     * up.
     */
    private int scroll = 0;

    /**
     * Level names indexed by level - 1 in drawStartTip and by level - 2 in drawLevelClear.
     */
    private String[] levelNames = new String[]{"\u7b2c 1 \u5173", "\u7b2c 2 \u5173", "\u7b2c 3 \u5173"};

    private int timeCounter = 0;

    private int jifen = 0;

    private int sao = 0;

    private int startIndex = 0;

    /**
     * Exclusive upper bound on the kinds drawDesks will draw from a person's slots; -1 and
     * anything from 7 up draw nothing.
     */
    private int FOOD_OPTION = 7;

    private int[] foodChoice = new int[]{0, 0, 0, 0, 0, 0, 0};

    private int allFoodNumber = 27;

    private int foodNumber = 14;
    
    /**
     * Six belt slots, each {food kind, flag}. Kind -1 marks a slot that has already been served
     * and is not drawn. Flag -1 is a plain food; flag 0 is a marked food drawn from the strip 54
     * px lower in foodImage. Index 2 is the slot the player can pick up (see currentFood and
     * serve).
     */
    private int[][] beltSlots = {{0, -1}, {1, -1}, {2, -1}, {3, -1}, {4, -1}, {5, -1}};

    /**
     * Belt shift in px, from 0 down to -32. conveyor subtracts 8 per tick once conveyorWait is 0,
     * then wraps it to 0 and shifts the slots.
     */
    private int beltOffset = 0;

    /**
     * Rest ticks left before the belt moves again, counting down from 10. A food can only be
     * picked up while it is above 0, and drawScene picks the bar frame and shows the sign block
     * from it.
     */
    private int conveyorWait = 10;

    private boolean newSign = true;

    /**
     * True while the player holds the food at slot 2. The belt stops, the food is drawn lifted,
     * left and right move choice and up serves.
     */
    private boolean personSelected = false;

    /**
     * The two customers, filled at loading step 8. freeGameRes sets the whole array to null on a
     * loss, and resetGame replaces it with a new array of nulls that the next loading fills.
     */
    private PlayerBar[] person = new PlayerBar[2];

    /**
     * Index of the person a held food goes to; moveChoice sets it and drawSelection marks it.
     */
    private int choice = 0;

    /**
     * Reset to 0 by resetGame and at each level clear; updatePersons stops calling spawn once it
     * reaches eatNum[level - 1].
     */
    public int eatingTimes = 0;

    /**
     * Food kinds on the belt per level, indexed by level - 1; conveyor cycles new end kinds from 0
     * to the entry minus one, so level 2 uses kinds 0 to 4.
     */
    public int[] foodKinds = new int[]{4, 5, 6, 7, 7};

    /**
     * Ticks of the level-clear screen. run resumes play once it passes 50; drawLevelClear swaps
     * its text at 10 and closes black bars from 20.
     */
    private int transitionTimer = 0;

    private boolean ending = false;

    private boolean missMark = false;

    /**
     * Ticks of the win or lose screen, counted up to 76. Keys are ignored until it passes 75, and
     * from 70 on the full picture replaces the text box.
     */
    private int ringTimer = 0;

    /**
     * Orders per level: updatePersons stops calling spawn once eatingTimes reaches the entry. Level
     * 1 allows 3.
     */
    private int[] eatNum = {3, 4, 4, 5, 5};

    private int signFlash = 0;

    /**
     * True while the level's opening box is shown. The first key in play clears it, and until then
     * run does no play updates.
     */
    private boolean startTip = true;

    private boolean tips = false;

    /**
     * Kind of banner shown while tips is true: run sets 0 when poisoning starts and 2 near the end
     * of a recovery; drawTips writes text only for 0, and a negative value draws nothing.
     */
    private int tipType = -1;

    /**
     * Banner position; each new tip restarts tipX at 128 and run moves it left.
     */
    private int tipX = 128;

    private int tipY = 50;

    /**
     * While set, conveyor may mark new end foods and the poison countdown stops. Cleared only by
     * resetGame and by the level-clear screen.
     */
    private boolean poisonActive = false;

    /**
     * Ticks left before the next poison draw.
     */
    private int poisonCountdown = 100;

    /**
     * Ticks since the current banner appeared; tipChange flips between 0 and 1 each tick to pick
     * the banner frame.
     */
    private int tipTimer = 0;

    private int tipChange = 0;

    /**
     * Index of the person parked in STATE_DONE, or -1 when none; run uses it as an index while
     * recoverTimer counts.
     */
    private int nameChange = -1;

    /**
     * Ticks left before the parked person returns; set to 300 when a person is parked.
     */
    private int recoverTimer = 0;

    private int maxLeft = 200;

    private boolean demoVersion = false;

    private boolean ready = false;

    private boolean dualRole = false;

    /**
     * Persons in STATE_FULL or STATE_DONE, recounted on each moveChoice call.
     */
    int busyCount = 0;

    /**
     * The one player for background music, shared by playMusic, stopMusic and freeMusic.
     */
    private Player musicPlayer = null;

    /**
     * Index of the track musicPlayer was made for; playMusic builds a new player only when the
     * index changes or no player is held.
     */
    int nowMusic = 0;

    int musicIndex = 0;

    /**
     * Track names, read as /<name>.mid. Index 0 loops on levels 1 and 3, index 1 on level 2, and
     * index 2 plays once after a level clear, a win or a loss.
     */
    private String[] musicFiles = {"bg1", "bg2", "succeed"};

    int musicNum = musicFiles.length;

    /**
     * Sets the fixed screen size, fonts, off-screen buffer and random source, starts the tick
     * thread, loads the cover and menu images and only then shows the cover.
     */
    public GameCanvas(GameMIDlet midlet) {
        super();
        this.midlet = midlet;
        // Full-screen mode gives the canvas the whole display, matching the fixed 176 x 208 layout
        // set next.
        this.setFullScreenMode(true);
        SCREEN_WIDTH = 176;
        SCREEN_HEIGHT = 208;
        dialogEnd = SCREEN_HEIGHT - 20;

        ft_small = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN , Font.SIZE_SMALL);
        ft_large = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN , Font.SIZE_LARGE);
        ft_default = Font.getDefaultFont();

        // Must be created after SCREEN_WIDTH and SCREEN_HEIGHT are set, since it takes their
        // values.
        buffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);


        // Feeds the poison roll in run and the mark roll in conveyor.
        random = new Random();
        // The thread starts before the images load. screen stays 0 until the last line of the
        // constructor, so run and paint fall to their default cases and touch none of the
        // resources. Setting COVER must stay the last step.
        startThread();
        loadStartRes();
        screen = COVER;
    }

    /**
     * Starts the tick thread at most once; later calls see gameThread set and do nothing.
     */
    private void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Frees the menu images, resets play state, starts at level 1 and enters loading; startTip
     * makes the level open with its start box.
     */
    private void startNewGame() {
        freeMenuRes();
        resetGame();
        level = 1;
        startTip = true;
        screen = MISSION_LOAD;
    }

    /**
     * Resets the per-game state, including screen and mission to 0, so callers must set screen
     * afterwards. level is left untouched: startNewGame sets it to 1, and continueGame takes it
     * from the store.
     */
    private void resetGame() {
        chosenMenu = 0;
        thirdLetter = 'A';
        secondLetter = 'A';
        firstLetter = 'A';
        changeNum = 65;
        curser = 0;
        dualRole = false;
        // Points the right soft key of HELP and SOUND back at the menu.
        returnScreen = MENU;
        // Cleared so drawScene loads the picture for whatever level play starts at.
        backgroundImage = null;
        for (int n = 0; n < PLAYER_NUM; n++) {
            if (player[n] != null) {
                player[n] = null;
            }
        }
        introLines = null;
        scrollUpPermitted = false;
        scrollDownPermitted = false;
        scrollUpHeld = false;
        scrollDownHeld = false;
        fade = -1;
        scroll = 0;
        timeCounter = 0;
        jifen = 0;
        sao = 0;
        startIndex = 0;
        beltOffset = 0;
        conveyorWait = 10;
        newSign = true;
        personSelected = false;
        // A fresh array of nulls: updatePersons and drawPersons skip null entries, but drawDesks,
        // levelCleared, angry and moveChoice index them directly, so play must wait for loading
        // step 8.
        person = new PlayerBar[2];
        choice = 0;
        eatingTimes = 0;
        transitionTimer = 0;
        ending = false;
        missMark = false;
        ringTimer = 0;
        screen = 0;
        mission = 0;
        heroAction = 0;
        poisonActive = false;
        recoverTimer = 0;
        maxLeft = 200;
        nameChange = -1;
        // Refills the belt with kinds 0 to 5 in order, all unmarked, the same as the field's first
        // value; on level 1 kinds 4 and 5 appear only in this fill, since conveyor wraps at 3.
        for(int i = 0;i<beltSlots.length;i++)
        {
            beltSlots[i][0] = i;
            beltSlots[i][1] = -1;
        }
    }

    /**
     * Same as startNewGame, except that level and the music flag come from the store. An empty
     * store gets the defaults written and keeps the current level.
     */
    private void continueGame() {
        freeMenuRes();
        resetGame();
        // Also fills bestManscores and bestManName from record 2 and sets hasSave when records
        // exist.
        loadGameRecord();
        startTip = true;
        screen = MISSION_LOAD;
    }

    /**
     * Loads the cover images and the loading picture, computes the logo positions, then loads the
     * menu images so the menu is ready when the cover ends. If any createImage throws, the rest of
     * the block, loadMenuRes included, is skipped and only a message is printed.
     */
    private void loadStartRes() {
        try {

            if (logo0 == null) {
                logo0 = Image.createImage("/logo0.png");
            }
            if (logo1 == null) {
                logo1 = Image.createImage("/logo1.png");
            }

            // Example with logos 40 and 30 px high: the margin is (208 - 40 - 30 - 20) / 2 = 59,
            // so logoDown = 208 - 59 - 30 = 119 and logoUp = 119 - 40 - 20 = 59.
            logoDown = SCREEN_HEIGHT-(SCREEN_HEIGHT-logo0.getHeight() - logo1.getHeight() - 20)/2 - logo1.getHeight();
            logoUp = logoDown - logo0.getHeight() - 20;

            if (xtLogo == null) {
                xtLogo = Image.createImage("/xtlogo.png");
            }
            if (companyBlock == null) {
                companyBlock = Image.createImage("/box.png");
            }
            if (companyStatement ==null) {
                companyStatement = Image.createImage("/wel.png");
            }

            if (resLoading == null) {
                resLoading = Image.createImage("/load.png");
            }
            loadMenuRes();
        }
        catch (Exception e) {
            System.out.println("ERROR at loadLogoRes():" + e);
        }

    }

    /**
     * Closes rs if it is non-null and prints any failure instead of throwing, so it can be called
     * from both catch and finally.
     */
    private  void closeStore(RecordStore rs)
    {
        try{
            if(rs!=null)
            {
                rs.closeRecordStore();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the store, creating it if missing. With records it reads records 1 to 3 into music,
     * the score table and level; with none it writes the current music flag, a table of zero
     * scores named N/A and the current level.
     */
    private void loadGameRecord() {

        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(filename,true);
            if(rs.getNumRecords()>0)
            {
                hasSave = true;
                byte[] raw;
                ByteArrayInputStream bais = null;
                DataInputStream dis = null;
                // Every ID from 1 up to getNextRecordID() - 1 is read. A deleted ID makes
                // getRecord throw, and the catch then skips the rest of the load.
                for(int i=1;i<rs.getNextRecordID();i++)
                {
                    raw = rs.getRecord(i);
                    bais = new ByteArrayInputStream(raw,0,raw.length);
                    dis = new DataInputStream(bais);
                    // Each record gets its own stream; the ID alone decides which fields are
                    // parsed, so any ID above 3 is read and ignored.
                    if(i==1)
                    {
                        music = dis.readBoolean();
                    }
                    if(i==2)
                    {
                        for(int j=0;j<slots;j++)
                        {
                            bestManscores[j] = dis.readInt();
                            bestManName[j] = dis.readUTF();
                        }
                    }
                    if(i==3)
                    {
                        level = dis.readInt();
                    }
              
                }
            }
            else
            {

                ByteArrayOutputStream baos = null;
                DataOutputStream dos = null;
                // maxLevel is 3, so this writes exactly three records. A new store gives them IDs
                // 1, 2 and 3 in that order, and both the reader above and saveLevel depend on those
                // IDs.
                for(int j=1;j<=maxLevel;j++)
                {
                    baos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(baos);
                    if(j==1)
                    {
                        dos.writeBoolean(music);
                    }
                    if(j==2)
                    {
                        for(int f=0;f<slots;f++)
                        {
                            bestManscores[f] = 0;
                            bestManName[f] = "N/A";
                            dos.writeInt(bestManscores[f]);
                            dos.writeUTF(bestManName[f]);
                        }
                    }
                    if(j==3)
                    {
                        dos.writeInt(level);
                    }
                    // close flushes into baos, whose bytes become one record; the three records
                    // are added in the order music, table, level.
                    dos.flush();
                    dos.close();
                    byte[] data = baos.toByteArray();
                    rs.addRecord(data,0,data.length);
                }
            }

        }
        catch(Exception ex)
        {
            // Any failure ends the work with whatever fields were read so far; records already
            // added stay in the store.
            closeStore(rs);
        }
        finally{
            closeStore(rs);
        }
    }

    /**
     * Drops the cover images after the cover ends. resLoading stays, since drawLoading needs it
     * for every level load.
     */
    private void freeStartRes() {
        logo0 = null;
        logo1 = null;
        xtLogo = null;
        logo0 = null;
        companyBlock = null;
        companyStatement = null;
    }

    /**
     * Loads each menu image not already held. freeMenuRes drops only menuImage and menuBackground,
     * so only those are read again when backToMenu calls this.
     */
    private void loadMenuRes() {
        try {

            if ( menuImageF == null) {
                menuImageF = Image.createImage("/menuicon.png");
            }
            if (menuImage == null) {
                menuImage = Image.createImage("/menu.png");
            }
            menuItemWidth = (byte) menuImage.getWidth();
            menuItemHeight = (byte) (menuImage.getHeight() / 8);
            if ( menuImageB == null) {
                menuImageB = Image.createImage("/menu_back.png");
            }
            if ( bodyImage== null) {
                bodyImage = Image.createImage("/menu_front.png");

            }
            if (menuBackground == null) {
                menuBackground = Image.createImage("/bg_menu.png");
            }
            if (helpArrow == null) {
                helpArrow = Image.createImage("/prenext.png");
            }
            if (ok == null) {
                ok = Image.createImage("/ok.png");

            }

        }
        catch (Exception e) {
            System.out.println(e);

        }
    }

    /**
     * Releases menuImage and menuBackground, used only by drawMenuScreen; helpArrow and ok stay
     * because the intro, help, sound and pause screens draw them during play.
     */
    private void freeMenuRes() {
        menuImage = null;
        menuBackground = null;
        System.gc();
    }


    // Loads one chunk of the level resources per call, driven by the loading step.
    private void loadRoleRes() {

        try {
            // Only steps 0, 3, 5, 6 and 8 do work and the rest fall to default, so the bar keeps
            // filling for all 21 ticks whatever the load cost.
            switch (step) {
            	case 0:
                    // Wraps the intro message to 156 px (176 - 20) into introLines, which mission 0
                    // scrolls.
                    try {
                        wrapStr(message,1,ft_small,SCREEN_WIDTH - 20 );
                    }
                    catch (Exception e) {
                        System.out.println("LoadSound");
                    }
                    break;
            	// The null checks let a new game reuse images still held from the previous one.
            	// Only the images cleared by freeGameRes after a loss are read again.
            	case 3:
                    if (foodImage == null) {
                        foodImage = Image.createImage("/food.png");
                    }
                    if (signblockImage == null) {
                        signblockImage = Image.createImage("/sign.png");
                    }
                    if (checkMark == null) {
                        checkMark = Image.createImage("/big_sign.png");
                    }
                    if (deskImage == null) {
                        deskImage = Image.createImage("/desk.png");

                    }
                    if (momoImage == null)  {
                        momoImage = Image.createImage("/momo.png");

                    }
                    break;
            	case 5:
                    if (nomoImage == null) {
                        nomoImage = Image.createImage("/nono.png");
                    }
                    if (sofaImage == null) {
                        sofaImage = Image.createImage("/sofa.png");
                    }
                    break;
            	case 6:
                    if (barImage == null) {
                        barImage = Image.createImage("/bar.png");
                    }
                    if (messengerImage == null) {
                        messengerImage = Image.createImage("/messager.png");
                    }
                    break;
            	// Needs momoImage and nomoImage from steps 3 and 5. Moving this case earlier would
            	// pass null images to PlayerBar.
            	case 8:
                    // Each PlayerBar gets this canvas, its image, the value 11, a label and its
                    // index.
                    person[0] = new PlayerBar(this,momoImage,11,"momo",0);
                    person[1] = new PlayerBar(this,nomoImage,11,"nomo",1);
                    break;
            	default:
                    break;
            }
        }
        catch (Exception e) {
            // A failure is printed and run still advances step, so loading still reaches play.
            System.out.println("loadGameRes():" + e);
        }
    }

    private void releaseRes()
    {

    }

    /**
     * Writes the level to record 3 and frees the menu images before midlet.exit, so Continue later
     * resumes at the level reached.
     */
    private void exitGame()
    {
        saveLevel(filename);
        releaseRes();
        freeMenuRes();

        midlet.exit();
    }

    /**
     * Leaves play for the main menu: stops music, reloads the menu images freed at game start and
     * clears both return targets. Play state, the person array and level images are left as they
     * are until the next game resets them.
     */
    private void backToMenu() {
        hasSave = true;
        stopMusic();
        try {
            releaseRes();

            System.gc();
            Thread.sleep(0L);
        }
        catch (InterruptedException e) {
            System.out.println("freeGameRes() fail!");
        }
        loadMenuRes();
        returnScreen = -1;
        savedScreen = -1;
        screen = MENU;
    }

    protected void showNotify() {
    }

    /**
     * Marks the game paused whenever the canvas is hidden; showNotify leaves the state alone, so
     * on return the paused screen waits for the star key.
     */
    protected void hideNotify() {
        appState = APP_PAUSED;
    }

    /**
     * Each pass advances the active screen, repaints and sleeps 100 ms, so every timer in this
     * class counts roughly 100 ms ticks.
     */
    public void run() {
        while (true) {
            switch (appState) {
                case APP_RUNNING:
                    switch (screen) {
                        case MISSION_LOAD:

                            loadRoleRes();
                            // step is tested before it is incremented: the pass that loads step 20
                            // switches to play and resets step to 0 for the next load.
                            if (step++ == 20) {
                                screen = MISSION_PLAY;
                                step = 0;
                            }
                            break;
                        case COVER:

                            // The cover lasts 45 ticks (about 4.5 s), and drawBeginScreen switches
                            // pictures at 25. screen changes before the start images are freed, so
                            // later paints do not draw the cover with them.
                            if (counter++ >= 45) {
                                screen = MENU;
                                freeStartRes();
                                System.gc();
                                counter = 0;

                            }
                            break;
                        case MISSION_PLAY:
                            switch (mission) {
                                // Intro: held keys scroll the text, and confirmation starts the
                                // fade that leads into play.
                                case 0:
                                    if (scrollUpHeld && scrollUpPermitted) {
                                        scroll += 2;
                                    }
                                    if (scrollDownHeld && scrollDownPermitted) {
                                        scroll -= 2;
                                    }
                                    if (fade >= 0) {
                                        fade++;
                                    }
                                    if (fade > 15) {
                                        fade = -1;
                                        mission = 2;
                                        timeCounter = 0;
                                    }
                                    break;
                                case 2:
                                    if (!startTip) {
                                        // While a tip is on screen, the belt, the orders and the
                                        // end checks all pause. The banner moves 5 px a tick
                                        // except on ticks 25 to 50. From x 128 it reaches 8 after
                                        // 24 ticks, holds, and passes -100 on tick 72, about 7 s
                                        // in all. tipChange alternates 0 and 1 to pick one of two
                                        // 35 px frames of messengerImage.
                                        if (tips) {
                                            tipTimer++;
                                            tipChange = 1 - tipChange;
                                            if (tipTimer < 25 || tipTimer > 50) {
                                                tipX -= 5;
                                            }
                                            if (tipX < -100) {
                                                tips = false;
                                                tipTimer = 0;
                                                // Tip type 1 parks the person at nameChange in
                                                // state STATE_DONE for 300 ticks (about 30 s).
                                                // nameChange must hold a valid index whenever this
                                                // branch or recoverTimer runs.
                                                if (tipType == 1) {
                                                    person[nameChange].state = PlayerBar.STATE_DONE;
                                                    person[nameChange].reset();
                                                    recoverTimer = 300;
                                                }
                                            }
                                        }
                                        else {
                                            // The belt stops while a food is held.
                                            if (!personSelected) {
                                                conveyor();
                                            }

                                            // Persons are updated before the end checks, so both
                                            // checks see this tick's states.
                                            updatePersons();
                                            if (levelCleared()) {
                                                backgroundImage = null;
                                                // Below maxLevel a clear raises level and shows the
                                                // clear screen; clearing level 3 shows the win
                                                // screen instead. Both play track 2 once when sound
                                                // is on.
                                                if (level < maxLevel) {
                                                    level++;
                                                    if (demoVersion && level == 1) {
                                                        mission = 6;
                                                        break;
                                                    }
                                                    mission = 3;
                                                    startTip = true;
                                                    stopMusic();
                                                    playMusic(2, 1);
                                                }
                                                else {
                                                    ending = true;
                                                    mission = 4;
                                                    stopMusic();
                                                    playMusic(2, 1);
                                                }
                                            }
                                            // Checked after the clear test, so when both hold on
                                            // one tick mission ends as 5.
                                            if (angry()) {
                                                mission = 5;
                                                stopMusic();
                                                playMusic(2, 1);
                                            }
                                            // From level 2 on, while no poisoning is active and
                                            // some person has health over 15, a 100-tick (about
                                            // 10 s) countdown runs. At zero there is a 59 in 100
                                            // chance (values 41 to 99) to start the poisoning and
                                            // show tip type 0; otherwise the countdown starts
                                            // again.
                                            if (poisonCountdownRuns()) {
                                                poisonCountdown--;
                                                if (poisonCountdown == 0) {
                                                    poisonCountdown = 100;
                                                    if (Math.abs(random.nextInt() % 100) > 40) {
                                                        poisonActive = true;
                                                        tips = true;
                                                        tipType = 0;
                                                        tipX = 128;
                                                    }
                                                }
                                            }
                                            if (recoverTimer > 0) {
                                                recoverTimer--;
                                                // One tick before the end, tip type 2 is shown. At
                                                // zero the person's health is halved by integer
                                                // division (15 becomes 7) and the person returns to
                                                // STATE_NONE.
                                                if (recoverTimer == 1) {
                                                    tips = true;
                                                    tipType = 2;
                                                    tipX = 128;
                                                }
                                                if (recoverTimer == 0) {
                                                    person[nameChange].health /= 2;
                                                    person[nameChange].state = PlayerBar.STATE_NONE;
                                                    nameChange = -1;
                                                }
                                            }
                                        }
                                    }
                                    break;
                                // After 51 ticks of the clear screen, each person gets health 10
                                // and STATE_NONE, the belt is refilled and poison and recovery are
                                // cleared; play resumes on the raised level behind its start box,
                                // since startTip was set when the level was cleared.
                                case 3:
                                    transitionTimer++;
                                    if (transitionTimer > 50) {
                                        transitionTimer = 0;
                                        timeCounter = 0;
                                        for (int n = 0; n < person.length; n++) {
                                            person[n].health = 10;
                                            person[n].state = PlayerBar.STATE_NONE;
                                            person[n].reset();
                                        }
                                        eatingTimes = 0;
                                        mission = 2;
                                        heroAction = 0;
                                        poisonActive = false;
                                        recoverTimer = 0;
                                        maxLeft = 200;
                                        nameChange = -1;
                                        for(int i=0;i<beltSlots.length;i++)
                                        {
                                            beltSlots[i][0] = i;
                                            beltSlots[i][1] = -1;
                                        }
                                    }
                                    break;
                                // Win screen: only ringTimer and fade advance here; keyPressed
                                // decides what follows.
                                case 4:
                                    if(ringTimer <= 75) {
                                        ringTimer++;
                                    }
                                    if ( fade >= 0) {
                                        fade++;
                                    }
                                    if ( fade > 15) {
                                        fade = -1;
                                    }
                                    break;
                                case 5:
                                    // Runs on every lose tick and sets person to null. From here
                                    // until resetGame allocates a new array, nothing may touch
                                    // persons.
                                    freeGameRes();

                                    if(ringTimer <= 75) {
                                        ringTimer++;
                                    }
                                    if ( fade >= 0) {
                                        fade++;
                                    }
                                    if ( fade > 15) {
                                        fade = -1;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;

                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // repaint only queues a paint, which runs on the UI thread and reads the same fields
            // this loop writes.
            repaint();
            try {
                // A fixed 100 ms sleep gives about ten ticks a second, plus the time the pass
                // itself takes.
                Thread.sleep(100L);
            }
            catch (InterruptedException e) {
            }

            Thread.yield();
        }
    }

    /**
     * Draws from the current state only; all timing lives in run. The paused screen takes priority
     * over every screen.
     */
    public void paint(Graphics g) {
        switch (appState) {
            case APP_PAUSED:
                drawPausedScreen(g);
                break;
            case APP_RUNNING:
                switch (screen) {
                    case MISSION_LOAD:
                        drawLoading(g);
                        break;
                    case COVER:
                        drawBeginScreen(g);
                       break;
                    case MENU:
                        drawMenuScreen(g);
                       break;
                    case SOUND:
                        drawSound(g);
                        break;
                    case HELP:
                        drawHelpScreen(g);
                        break;
                    case MISSION_PLAY:
                        switch (mission) {
                            case 0:
                                // The intro is drawn on black in a window from x 10, y 20, 166 px
                                // wide and 188 px high.
                                fillArea(g, 0, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                                drawScrollText(g, 16777215, ft_small, introLines, 10, 20, SCREEN_WIDTH - 10, SCREEN_HEIGHT - 20);
                                break;
                            case 2:
                                // The play scene is drawn first, then the start box or the
                                // messenger banner over it.
                                drawRole(g);
                                if (startTip) {
                                    drawStartTip(g);
                                }
                                if (tips) {
                                    drawTips(g, tipType);
                                }
                                break;
                            case 3:
                                drawLevelClear(g, level);
                                break;
                            case 4:
                                drawWin(g);
                            	break;
                            case 5:
                                drawLose(g);
                            	break;
                            case 6:
                                drawLimited(g);
                            	break;
                            default:
                                break;
                        }
                        break;
                    case MISSION_PAUSE:
                        drawPauseMenu(g);
                        break;
                    case ABOUT:
                        drawAbout(g);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keys are the raw codes in the KEY_ constants: -1 up, -2 down, -3 left, -4 right, -5 fire,
     * -6 left soft key, -7 right soft key. getGameAction is not used, so number keys work
     * only where KEY_NUM constants appear.
     */
    protected void keyPressed(int keyCode) {
        switch (appState) {
            case APP_PAUSED:
                // Only the star key resumes; every other key is ignored while paused.
                if (keyCode == Canvas.KEY_STAR) {
                    appState = APP_RUNNING;
                }
                	break;
            case APP_RUNNING:
                
                switch (screen) {
                    case COVER:
                        // Any key skips the rest of the cover; run moves to the menu on its next
                        // tick.
                        if (counter<45) {
                            counter=45;
                        }
                    	break;
                    case MENU:
                        handleMenuKey(keyCode);
                    	break;
                    case SOUND:
                        // Left soft or fire toggles sound; turning it on does not start a track.
                        if (keyCode == KEY_SOFT_LEFT || keyCode == KEY_FIRE) {
                            music = !music;
                            if (!music) {
                                stopMusic();
                            }
                        }
                        if (keyCode == KEY_SOFT_RIGHT) {
                            screen = returnScreen;
                        }
                    	break;
                    case HELP:
                        // Down scrolls while the text still runs past dialogEnd. Help has 17 lines
                        // (340 px): from 20 it steps to -160, where -160 + 340 = 180 is no longer
                        // above 188, so nine presses reach the end.
                        if (keyCode == KEY_DOWN && contentUp + scrollStep * helpContent.length > dialogEnd) {
                            contentUp -= scrollStep;
                        }
                        // Up scrolls back toward staticUp and clamps there.
                        if (keyCode == KEY_UP && contentUp < staticUp) {
                            contentUp += scrollStep;
                            if (contentUp > staticUp) {
                                contentUp = staticUp;
                            }
                        }
                        if (keyCode == KEY_SOFT_RIGHT) {
                            screen = returnScreen;
                            if (savedScreen != -1) {
                                returnScreen = savedScreen;
                            }
                        }
                        break;
                    case MISSION_PLAY:
                        switch (mission) {
                            case 0:
                                if (keyCode == KEY_DOWN && scrollDownPermitted) {
                                    scrollDownHeld = true;
                                }
                                if (keyCode == KEY_UP && scrollUpPermitted) {
                                    scrollUpHeld = true;
                                }
                                // The fade starts only once; later presses do nothing while it
                                // runs.
                                if ((keyCode == KEY_SOFT_LEFT || keyCode == KEY_FIRE) && fade < 0) {
                                    fade = 0;
                                }
                                break;
                            case 2:
                                // Left soft pauses; play comes back here through the pause menu.
                                if (keyCode == KEY_SOFT_LEFT) {
                                    screen = MISSION_PAUSE;
                                    returnScreen = MISSION_PLAY;
                                }
                                // While the start box is up, the first key of any kind, the pause
                                // key included, starts the level's track when sound is on, and the
                                // box is cleared below.
                                if (startTip) {
                                    if ( level != 2) {
                                        playMusic(0, -1);
                                    }
                                    else {
                                        playMusic(1, -1);
                                    }
                                }
                                if (!startTip) {
                                    if (!tips) {
                                        // Fire or 5 picks up or puts back the food at slot 2, but
                                        // only while the belt rests; with a food held the belt is
                                        // stopped, so conveyorWait stays above 0 and the food can
                                        // be put back as long as no banner is up.
                                        if ((keyCode == KEY_FIRE || keyCode == Canvas.KEY_NUM5) && conveyorWait > 0) {
                                            personSelected = !personSelected;
                                        }
                                        // With a food held, left/4 and right/6 move choice and
                                        // up/2 serves; serve keeps the food held if the person has
                                        // no matching slot.
                                        if (personSelected) {
                                            if (keyCode == KEY_LEFT || keyCode == Canvas.KEY_NUM4) {
                                                moveChoice(choice, -1);
                                            }
                                            if (keyCode == KEY_RIGHT || keyCode == Canvas.KEY_NUM6) {
                                                moveChoice(choice, 1);
                                            }
                                            if (keyCode == KEY_UP || keyCode == Canvas.KEY_NUM2) {
                                                serve(choice);
                                            }
                                        }
                                    }
                                    break;
                                }
                                startTip = false;
                                break;
                            case 4:
                            case 5:
                                // Keys do nothing until ringTimer passes 75, when the full picture
                                // and its two labels are already shown.
                                if (ringTimer <= 75) {
                                    break;
                                }
                                if (keyCode == KEY_SOFT_LEFT) {
                                    victoryImage = null;
                                    failureImage = null;
                                    // resetGame makes a new person array, which the lose path had
                                    // cleared. Then the level is saved and the menu is reloaded.
                                    resetGame();
                                    saveLevel(filename);
                                    backToMenu();
                                }
                                if (keyCode == KEY_SOFT_RIGHT) {
                                    exitGame();
                                }
                                break;
                            case 6:
                                exitGame();
                                break;
                            default:
                                break;
                        }
                    	break;
                    case MISSION_PAUSE:
                        // Rows wrap over 0 to 4, the five items drawPauseMenu lists.
                        if (keyCode == KEY_UP && --chosenMenu < 0) {
                            chosenMenu = 4;
                        }
                        if (keyCode == KEY_DOWN && ++chosenMenu > 4) {
                            chosenMenu = 0;
                        }
                        // 0 resumes, 1 opens help, 2 toggles sound and restarts the level's track
                        // when turned on, 3 goes to the main menu, 4 saves the level and exits.
                        if (keyCode == KEY_SOFT_LEFT || keyCode == KEY_FIRE) {
                            switch (chosenMenu) {
                                case 0:
                                    screen = MISSION_PLAY;
                                	break;
                                case 1:
                                    savedScreen = returnScreen;
                                    returnScreen = screen;
                                    screen = HELP;
                                	break;
                                case 2:
                                    music = !music;
                                    if (!music) {
                                        stopMusic();
                                    }
                                    else {
                                        if ( level != 2) {
                                            playMusic(0, -1);
                                        }
                                        else {
                                            playMusic(1, -1);
                                        }
                                    }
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
                        if (keyCode == KEY_SOFT_RIGHT) {
                            screen = MISSION_PLAY;
                        }
                        break;
                    case ABOUT:
                        // About has 15 lines (300 px): from 20, down presses step to -120, where
                        // -120 + 300 = 180 is not above 188, so seven presses reach the end.
                        if (keyCode == KEY_DOWN && aboutUp + scrollStep * aboutContent.length > dialogEnd) {
                            aboutUp -= scrollStep;
                        }
                        if (keyCode == KEY_UP && aboutUp < staticUp) {
                            aboutUp += scrollStep;
                            if (aboutUp > staticUp) {
                                aboutUp = staticUp;
                            }
                        }
                        if (keyCode == KEY_SOFT_RIGHT) {
                            screen = returnScreen;
                        }
                        if (savedScreen != -1) {
                            returnScreen = savedScreen;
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

    /**
     * Any release stops both scroll directions, so the intro scrolls only while a key is held.
     */
    protected void keyReleased(int keyCode) {
        scrollUpHeld = false;
        scrollDownHeld = false;
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    /**
     * Select keys act on the item under cursor; left/up and right/down move the cursor.
     */
    private void handleMenuKey(int keyCode) {
        switch (keyCode) {
            case KEY_FIRE2:
            case KEY_SOFT_LEFT:
            case KEY_FIRE:
                switch (cursor) {
                    case NEW_GAME:
                        startNewGame();
                    	break;
                    case GAME_CONTINUE:
                        continueGame();
                    	break;
                    case GAME_HELP:
                        returnScreen = MENU;
                        screen = HELP;
                    	break;
                    // Turning sound on here starts nothing; the next playMusic call does.
                    case GAME_MUSIC:
                        music = !music;
                        if (!music) {
                            stopMusic();
                        }
                    	break;
                    case GAME_ABOUT:
                        returnScreen = MENU;
                        screen = ABOUT;
                        break;
                    case EXIT_GAME:
                        exitGame();
                    	break;
                    default:
                        break;
                }
            	break;
            case KEY_RIGHT:
            case KEY_DOWN:
                // The cursor wraps over 0 to 5, the MENU_SIZE items drawn in drawMenuScreen.
                if (++cursor > MENU_SIZE-1) {
                    cursor = 0;
                }
            	break;
            case KEY_LEFT:
            case KEY_UP:
                if (--cursor < 0) {
                    cursor = MENU_SIZE-1;
                }
            	break;
            default:
                break;
        }
    }

    // Splits str into lines no wider than width; code 1 stores them as the intro text.
    private void wrapStr(String str,int code,Font font,int width) {
        int length = str.length();
        int start = 0;
        int count = 0;
        Vector vector = new Vector();

        // count grows by one while the substring fits in width and characters remain; on overflow
        // it steps back one, so each line is the longest run that fits. With 12 px glyphs and
        // width 156, 13 characters fit at 156 px, the 14th gives 168, and the line keeps 13.
        while (true) {
            if (font.substringWidth(str,start,count) <= width && start + count < length) {
                count++;
                continue;
            }
            if (font.substringWidth(str,start,count) > width) {
                count--;
            }
            vector.addElement(str.substring(start,start+count));
            // When the line reaches the end of str, the collected lines are copied out and the
            // method returns.
            if (start + count >= length) {
                // Only code 1 stores anything; lines built for any other code are dropped.
                if (code == 1) {
                    introLines = new String[vector.size()];
                }
                for (int i = 0; i < vector.size(); i++) {
                    if (code == 1) {
                        introLines[i] = vector.elementAt(i).toString();
                    }
                }
                return;
            }
            start += count;
            count = 0;
        }
    }

    /**
     * Draws lines top-down from y + scroll, fontHeight + 5 px apart, clipped to the rectangle at
     * x, y of size width by height, in a colour chosen by fade.
     */
    private void drawScrollText(Graphics g, int color, Font font, String[] lines, int x, int y, int width, int height) {
        int fontHeight = font.getHeight();
        int strY = y + scroll;
        g.setClip(x, y, width, height);
        g.setFont(font);
        // The text fades out step by step once it has been confirmed.
        switch (fade) {
            case -1:
                g.setColor(color);
                break;
            case 0:
                g.setColor(13421772);
                break;
            case 1:
                g.setColor(8947848);
                break;
            case 2:
                g.setColor(6710886);
                break;
            case 3:
                g.setColor(4473924);
                break;
            case 4:
                g.setColor(2236962);
                break;
            default:
                g.setColor(0);
                break;
        }
        // After the loop strY is just below the last line, which the down-scroll test uses.
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, strY, Graphics.TOP | Graphics.LEFT);
            strY += fontHeight + 5;
        }
        // Down scrolling stays allowed while the text still reaches the bottom margin, up
        // scrolling while it is scrolled down, and the arrow is hidden once fading starts. The
        // flags are recomputed on every paint and read by run and keyPressed.
        scrollUpPermitted = scroll < 0 && fade < 0;
        if (strY >= y + height - fontHeight - 5 && fade < 0) {
            scrollDownPermitted = true;
            // The arrow uses width and height as screen positions: for the intro call the clip is
            // 11 x 6 at x (166 - 11) / 2 = 77, y 182, and the image is drawn at y 176, so only its
            // rows 6 to 11 show.
            g.setClip(0, 0, width, height);
            g.clipRect((width - 11) / 2, height - 6, 11, 6);
            g.drawImage(helpArrow, (width - 11) / 2, height - 12, Graphics.TOP | Graphics.LEFT);
        } else {
            scrollDownPermitted = false;
        }
    }

    /**
     * Shown for as long as appState is paused: a black panel with a double white frame inside a 10
     * px margin.
     */
    private void drawPausedScreen(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.fillRect(10, 10, SCREEN_WIDTH - 20, SCREEN_HEIGHT - 20);
        g.setColor(16777215);
        g.drawRect(10, 10, SCREEN_WIDTH - 20, SCREEN_HEIGHT - 20);
        g.drawRect(12, 12, SCREEN_WIDTH - 24, SCREEN_HEIGHT - 24);
        g.setFont(ft_small);
        g.drawString("\u4e2d\u65ad\u72b6\u6001", SCREEN_WIDTH / 2, 30, Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u6309'*'\u952e\u8fd4\u56de", SCREEN_WIDTH / 2, 60, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * White background; xtLogo centred while counter is below 25, companyStatement from the top
     * after that.
     */
    private void drawBeginScreen(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(16777215);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (counter < 25) {
            g.drawImage(xtLogo, SCREEN_WIDTH / 2, (SCREEN_HEIGHT - xtLogo.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
        } else {
            g.drawImage(companyStatement, SCREEN_WIDTH / 2, 0, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Items sit at x 50, y 59 + 20 * i; the cursor icon and the highlight body move 20 px per
     * cursor step.
     */
    private void drawMenuScreen(Graphics g) {
        int menuX = 35;
        int menuY = 52;
        int itemX = menuX + 15;
        int itemY = menuY + 7;
        int itemSpace = 20;
        int iconX = menuX - 1;
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(menuBackground, SCREEN_WIDTH / 2, 0, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(menuImageB, menuX, menuY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(menuImageF, iconX, menuY + 7 + cursor * itemSpace, Graphics.TOP | Graphics.LEFT);
        g.drawImage(bodyImage, menuX + 12, menuY + 3 + cursor * itemSpace, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < MENU_SIZE; i++) {
            g.setClip(itemX, itemY + i * itemSpace, menuItemWidth, menuItemHeight);
            if (i != GAME_MUSIC) {
                // Shifting menuImage up by i rows under a one-row clip shows row i for item i;
                // e.g. item 2 is drawn at y 99 - 2 * menuItemHeight. Item 3 is skipped here and
                // drawn below.
                g.drawImage(menuImage, itemX, itemY + i * itemSpace - i * menuItemHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The sound item shows either the "off" or the "on" strip of the menu image.
        g.setClip(itemX, itemY + GAME_MUSIC * itemSpace, menuItemWidth, menuItemHeight);
        // Row 3, the item's own row, is used when sound is on and row 7 when it is off.
        if (!music) {
            g.drawImage(menuImage, itemX, itemY + GAME_MUSIC * itemSpace - 7 * menuItemHeight, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(menuImage, itemX, itemY + GAME_MUSIC * itemSpace - 3 * menuItemHeight, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(8, SCREEN_HEIGHT - 35, 15, 15);
        g.drawImage(ok, 8, SCREEN_HEIGHT - 35, Graphics.TOP | Graphics.LEFT);
    }

    private void drawLoading(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setFont(Font.getDefaultFont());
        g.setColor(16645935);
        g.drawString("\u8bf7\u7a0d\u7b49...", (SCREEN_WIDTH - 40) / 2, SCREEN_HEIGHT - 90, Graphics.TOP | Graphics.LEFT);
        g.drawImage(resLoading, (SCREEN_WIDTH - resLoading.getWidth()) / 2, SCREEN_HEIGHT - 70, Graphics.TOP | Graphics.LEFT);
        g.fillRect(52, SCREEN_HEIGHT - 63, step * 69 / 20, 3);
    }

    /**
     * Lines are drawn 20 px apart from contentUp; a line is skipped while its bottom is above
     * staticUp - 5, and drawing stops at the first line starting below dialogEnd.
     */
    private void drawHelpScreen(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // The top arrow shows whenever the text sits above its start position, that is after any
        // down press.
        if (contentUp < staticUp) {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.clipRect(SCREEN_WIDTH / 2 - 5, 4, 11, 6);
            g.drawImage(helpArrow, SCREEN_WIDTH / 2 - 5, 4, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setFont(ft_small);
        g.setColor(16777215);
        for (int i = 0; i < helpContent.length; i++) {
            int lineY = contentUp + i * 20;
            if (lineY + ft_small.getHeight() >= staticUp - 5) {
                if (lineY > dialogEnd) {
                    break;
                }
                g.drawString(helpContent[i], 2, lineY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The bottom arrow shows while another down press would still scroll, by the same test
        // keyPressed uses.
        if (contentUp + helpContent.length * scrollStep > dialogEnd) {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.clipRect(SCREEN_WIDTH / 2 - 5, SCREEN_HEIGHT - 8, 11, 6);
            g.drawImage(helpArrow, SCREEN_WIDTH / 2 - 5, SCREEN_HEIGHT - 8 - 5, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // ok is drawn at x 146 under a clip from 161 to 176, so only its columns 15 to 29 show;
        // the left-corner mark on other screens shows its columns 0 to 14 instead.
        g.clipRect(SCREEN_WIDTH - 15, SCREEN_HEIGHT - 25, 15, 15);
        g.drawImage(ok, SCREEN_WIDTH - 30, SCREEN_HEIGHT - 25, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Same layout and scroll rules as drawHelpScreen, using aboutContent and aboutUp.
     */
    private void drawAbout(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (aboutUp < staticUp) {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.clipRect(SCREEN_WIDTH / 2 - 5, 4, 11, 6);
            g.drawImage(helpArrow, SCREEN_WIDTH / 2 - 5, 4, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setFont(ft_small);
        g.setColor(16777215);
        for (int i = 0; i < aboutContent.length; i++) {
            int lineY = aboutUp + i * 20;
            if (lineY + ft_small.getHeight() >= staticUp - 5) {
                if (lineY > dialogEnd) {
                    break;
                }
                g.drawString(aboutContent[i], 2, lineY, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (aboutUp + aboutContent.length * scrollStep > dialogEnd) {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.clipRect(SCREEN_WIDTH / 2 - 5, SCREEN_HEIGHT - 8, 11, 6);
            g.drawImage(helpArrow, SCREEN_WIDTH / 2 - 5, SCREEN_HEIGHT - 8 - 5, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.clipRect(SCREEN_WIDTH - 15, SCREEN_HEIGHT - 25, 15, 15);
        g.drawImage(ok, SCREEN_WIDTH - 30, SCREEN_HEIGHT - 25, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sound dialog over the moving checkerboard; the line shown depends on music, and both corner
     * marks are drawn.
     */
    private void drawSound(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(16777215);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawBackground(g);
        int boxWidth = 118;
        int boxHeight = 50;
        int boxY = (SCREEN_HEIGHT - boxHeight) / 2;
        int boxX = (SCREEN_WIDTH - boxWidth) / 2;
        drawBox(g, boxX, boxY, boxWidth, boxHeight);
        int textX = boxX + 35;
        int textY = boxY + 18;
        int lineSpace = 20;
        int arrowX = textX - 20;
        int arrowY = textY;
        g.setColor(16777215);
        g.setFont(ft_small);
        if (music) {
            g.drawString("\u58f0\u97f3 \uff5e \u5f00", SCREEN_WIDTH / 2, textY, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawString("\u58f0\u97f3 \uff5e \u5173", SCREEN_WIDTH / 2, textY, Graphics.TOP | Graphics.HCENTER);
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.clipRect(arrowX, arrowY + select * lineSpace + 3, 6, 11);
        // The 6 x 11 clip sits 6 px right of where helpArrow is drawn, so only its columns 6 to 11
        // show.
        g.drawImage(helpArrow, arrowX - 6, arrowY + 3 + select * lineSpace, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.clipRect(0, SCREEN_HEIGHT - 25, 15, 15);
        g.drawImage(ok, 0, SCREEN_HEIGHT - 25, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.clipRect(SCREEN_WIDTH - 15, SCREEN_HEIGHT - 25, 15, 15);
        g.drawImage(ok, SCREEN_WIDTH - 30, SCREEN_HEIGHT - 25, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Builds a dialog box from filled rectangles: black rectangles form the outer border, a second
     * colour draws inner edge lines and corner pixels, and a third fills the centre at x + 4, y +
     * 4, w - 8 by h - 9; callers draw white text on it.
     */
    private void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0);
        g.fillRect(x, y, w - 3, 4);
        g.fillRect(x + w - 4, y + 1, 4, h - 3);
        g.fillRect(x, y, 4, h - 3);
        g.fillRect(x + 3, y + h - 5, w - 5, 5);
        g.fillRect(x + 2, y + h - 2, 1, 1);
        g.setColor(16728832);
        g.fillRect(x + 1, y + 1, w - 4, 1);
        g.fillRect(x + w - 3, y + 2, 1, h - 4);
        g.fillRect(x + 2, y + h - 4, w - 4, 2);
        g.fillRect(x + 1, y + 1, 1, h - 4);
        g.fillRect(x + 2, y + 2, 1, 1);
        g.fillRect(x + w - 4, y + 2, 1, 1);
        g.fillRect(x + 2, y + h - 5, 1, 1);
        g.setColor(14297);
        g.fillRect(x + 4, y + 4, w - 8, h - 9);
        g.setColor(136, 136, 136);
        g.fillRect(x + 1, y + h - 3, 1, 1);
    }

    // Scrolling checkerboard behind the dialog screens.
    private void drawBackground(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0, 191, 243);
        // Two 16 px squares per 32 px cell make the checkerboard; the two extra rows and columns
        // cover the edge left bare when bgOffset shifts the grid by up to 15 px.
        for (int row = 0; row < getHeight() / 32 + 2; row++) {
            for (int col = 0; col < getWidth() / 32 + 2; col++) {
                g.fillRect(col * 32 + bgOffset, row * 32 + bgOffset, 16, 16);
                g.fillRect(16 + col * 32 + bgOffset, 16 + row * 32 + bgOffset, 16, 16);
            }
        }
        // The offset advances per paint, so the speed follows how often paint runs.
        bgOffset--;
        if (bgOffset == -16) {
            bgOffset = 0;
        }
    }

    /**
     * Pause dialog with five rows 20 px apart; the arrow follows chosenMenu.
     */
    private void drawPauseMenu(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(16777215);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawBackground(g);
        int boxWidth = 100;
        int boxHeight = 130;
        int boxY = (SCREEN_HEIGHT - boxHeight) / 2;
        int boxX = (SCREEN_WIDTH - boxWidth) / 2;
        drawBox(g, boxX, boxY, boxWidth, boxHeight);
        int textX = boxX + 30;
        int textY = boxY + 18;
        int lineSpace = 20;
        int arrowX = textX - 20;
        int arrowY = textY;
        g.setColor(16777215);
        g.setFont(ft_small);
        g.drawString("\u8fd4\u56de\u6e38\u620f", SCREEN_WIDTH / 2, textY, Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u6e38\u620f\u5e2e\u52a9", SCREEN_WIDTH / 2, textY + 1 * lineSpace, Graphics.TOP | Graphics.HCENTER);
        if (music) {
            g.drawString("\u58f0\u97f3\uff5e\u5f00", SCREEN_WIDTH / 2, textY + 2 * lineSpace, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawString("\u58f0\u97f3\uff5e\u5173", SCREEN_WIDTH / 2, textY + 2 * lineSpace, Graphics.TOP | Graphics.HCENTER);
        }
        g.drawString("\u56de\u4e3b\u83dc\u5355", SCREEN_WIDTH / 2, textY + 3 * lineSpace, Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u9000\u51fa\u6e38\u620f", SCREEN_WIDTH / 2, textY + 4 * lineSpace, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.clipRect(arrowX, arrowY + chosenMenu * lineSpace + 3, 6, 11);
        g.drawImage(helpArrow, arrowX - 6, arrowY + chosenMenu * lineSpace + 3, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.clipRect(0, SCREEN_HEIGHT - 25, 15, 15);
        g.drawImage(ok, 0, SCREEN_HEIGHT - 25, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.clipRect(SCREEN_WIDTH - 15, SCREEN_HEIGHT - 25, 15, 15);
        g.drawImage(ok, SCREEN_WIDTH - 30, SCREEN_HEIGHT - 25, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The call order sets the layering: scene, belt, persons, then desks over them and the
     * selection mark on top.
     */
    private void drawRole(Graphics g) {
        drawScene(g, level);
        drawConveyor(g);
        drawPersons(g);
        drawDesks(g);
        drawSelection(g);
    }

    /**
     * Only stages 1 to 5 draw anything.
     */
    private void drawScene(Graphics g, int stage) {
        if (stage >= 1 && stage <= 5) {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            fillArea(g, 16777215, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if (backgroundImage == null) {
                try {
                    backgroundImage = Image.createImage("/bg" + stage + ".png");
                } catch (Exception e) {
                }
            }
            if (backgroundImage != null) {
                g.drawImage(backgroundImage, 0, -10, Graphics.TOP | Graphics.LEFT);
            }
            int frame;
            // barImage holds three stacked frames; rest ticks 3, 2 and 1 pick frames 3, 2 and 1,
            // and every other tick picks frame 2. Drawing at SCREEN_HEIGHT - frame * one third
            // under a one-third clip brings frame f into view.
            if (conveyorWait > 0 && conveyorWait < 4) {
                frame = conveyorWait;
            } else {
                frame = 2;
            }
            if (barImage != null) {
                g.setClip(0, SCREEN_HEIGHT - barImage.getHeight() / 3, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.drawImage(barImage, 0, SCREEN_HEIGHT - frame * barImage.getHeight() / 3, Graphics.LEFT | Graphics.TOP);
            }
            // The sign block shows while the belt rests, the only time a food can be picked up.
            if (conveyorWait > 0) {
                g.clipRect(74, SCREEN_HEIGHT - 40, 30, 27);
                g.drawImage(signblockImage, 74, SCREEN_HEIGHT - 40, Graphics.LEFT | Graphics.TOP);
            }
            // Sofas and desks for person i centre at x 60 + 58 * i, since 176 / 3 is 58 in int
            // arithmetic.
            int seatX = SCREEN_WIDTH / 3;
            int seatY = 95;
            for (int i = 0; i < person.length; i++) {
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.drawImage(sofaImage, seatX + i * SCREEN_WIDTH / 3 + 2, seatY - 32, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * foodImage is a sheet with one 18 px column per kind. Rows at y 0 hold plain belt foods, 18
     * and 36 hold desk foods, and 54 holds marked belt foods. Slot i is drawn at x = 4 + beltOffset
     * + 42 * i - 8. At offset 0, slot 2 sits at 80, and slot 5 is skipped (its edge test gives 198
     * > 176) until the belt moves it to 166 at offset -32.
     */
    private void drawConveyor(Graphics g) {
        int x = 4 + beltOffset;
        int y = SCREEN_HEIGHT - 28;
        for (int i = 0; i < beltSlots.length; i++) {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if (beltSlots[i][0] >= 0) {
                // Slot 2 is the one that can be picked up; it is lifted while selected.
                if (i == 2) {
                    if (personSelected) {
                        // A lifted food is drawn 8 px higher: at y - 15 = 165 rather than y - 7 =
                        // 173, with y = 208 - 28 = 180.
                        g.clipRect(x + i * 42 - 8, y - 15, 18, 18);
                        if (foodImage != null) {
                            if (beltSlots[i][1] < 0) {
                                g.drawImage(foodImage, x + i * 42 - 8 - 18 * beltSlots[i][0], y - 15, Graphics.LEFT | Graphics.TOP);
                            } else {
                                g.drawImage(foodImage, x + i * 42 - 8 - 18 * beltSlots[i][0], y - 15 - 54, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    } else {
                        g.clipRect(x + i * 42 - 8, y - 7, 18, 18);
                        if (foodImage != null) {
                            if (beltSlots[i][1] < 0) {
                                g.drawImage(foodImage, x + i * 42 - 8 - 18 * beltSlots[i][0], y - 7, Graphics.LEFT | Graphics.TOP);
                            } else {
                                g.drawImage(foodImage, x + i * 42 - 8 - 18 * beltSlots[i][0], y - 7 - 54, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }
                } else {
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    g.clipRect(x + i * 42 - 8, y - 7, 18, 18);
                    if (foodImage != null) {
                        if (beltSlots[i][1] < 0) {
                            if (x + i * 42 - 16 <= SCREEN_WIDTH) {
                                g.drawImage(foodImage, x + i * 42 - 8 - 18 * beltSlots[i][0], y - 7, Graphics.LEFT | Graphics.TOP);
                            }
                        } else if (x + i * 42 - 16 <= SCREEN_WIDTH) {
                            g.drawImage(foodImage, x + i * 42 - 8 - 18 * beltSlots[i][0], y - 7 - 54, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
            }
        }
    }

    // Moves the conveyor; when a slot has passed, the foods shift left and a new one is added at the end.
    private void conveyor() {
        // A cycle is 10 rest ticks and 4 moving ticks of 8 px, so while nothing is held a new food
        // reaches slot 2 every 14 ticks, about 1.4 s.
        if (conveyorWait == 0) {
            beltOffset -= 8;
        } else {
            conveyorWait--;
        }
        if (beltOffset <= -32) {
            beltOffset = 0;
            conveyorWait = 10;
            // The shift drops slot 0 and moves each food one slot left, so the old slot 3 becomes
            // the pick-up slot.
            for (int i = 0; i < beltSlots.length - 1; i++) {
                beltSlots[i][0] = beltSlots[i + 1][0];
                beltSlots[i][1] = beltSlots[i + 1][1];
            }
            int end = beltSlots.length - 1;
            // The copy loop stops before the last slot, so beltSlots[end] still holds the old end
            // values here. The new end kind is the old one plus one, wrapping at foodKinds[level -
            // 1]. On level 1 (4 kinds) the belt repeats 0, 1, 2, 3, 0.
            if (beltSlots[end][0] >= foodKinds[level - 1] - 1) {
                beltSlots[end][0] = 0;
            } else {
                beltSlots[end][0] = beltSlots[end][0] + 1;
            }
            if (poisonActive) {
                // Math.abs of nextInt() % 100 gives 0 to 99, because % keeps the sign of the
                // dividend. The flag is set when the value exceeds 70 - 5 * (level - 1): 34 of 100
                // values on level 2 and 39 on level 3. While poisonActive is off, the end slot
                // keeps the flag it already had.
                if (Math.abs(random.nextInt() % 100) > 70 - 5 * (level - 1)) {
                    beltSlots[end][1] = 0;
                    return;
                }
                beltSlots[end][1] = -1;
            }
        }
    }

    /**
     * Kind at pick-up slot 2, or -1 once that food has been served.
     */
    private int currentFood() {
        return beltSlots[2][0];
    }

    /**
     * Entries that are null are skipped.
     */
    private void drawPersons(Graphics g) {
        for (int i = 0; i < person.length; i++) {
            if (person[i] != null) {
                person[i].render(g);
            }
        }
    }

    /**
     * Draws checkMark over the chosen person at x 44 + 58 * choice while a food is held.
     */
    private void drawSelection(Graphics g) {
        if (!personSelected) {
            return;
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.clipRect(44 + choice * SCREEN_WIDTH / 3, SCREEN_HEIGHT / 2 - 12, 34, 69);
        g.drawImage(checkMark, 44 + choice * SCREEN_WIDTH / 3, SCREEN_HEIGHT / 2 - 12, Graphics.LEFT | Graphics.TOP);
        signFlash++;
        if (signFlash >= 2) {
            signFlash = 0;
        }
    }

    /**
     * Each non-null person is offered a spawn while the level's order count is below its limit,
     * and is updated every tick.
     */
    private void updatePersons()
    {
        for(int i=0;i<person.length;i++)
        {
            if(person[i]!= null)
            {
                if (eatingTimes < eatNum[level - 1]) {
                    person[i].spawn();
                }
                person[i].update();
            }
        }

    }

    /**
     * Each person has two desk places 30 px apart showing slots[0] and slots[1].
     */
    private void drawDesks(Graphics g) {
        int deskX = SCREEN_WIDTH / 3;
        int deskY = 95;
        int rowSpace = 30;
        for (int i = 0; i < person.length; i++) {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.drawImage(deskImage, deskX + i * SCREEN_WIDTH / 3 + 2, deskY, Graphics.TOP | Graphics.HCENTER);
            for (int n = 0; n < 2; n++) {
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                if (person[i].slots[n] >= 0 && person[i].slots[n] < FOOD_OPTION) {
                    // Foods run short of time start to blink.
                    if (person[i].timers[n] > 40) {
                        g.clipRect(deskX + i * SCREEN_WIDTH / 3 - 7, deskY + 6 + rowSpace * n - 4, 18, 18);
                        if (foodImage != null) {
                            g.drawImage(foodImage, deskX + i * SCREEN_WIDTH / 3 - 7 - person[i].slots[n] * 18, deskY + 6 + rowSpace * n - 4 - 18,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (person[i].timers[n] % 2 == 0) {
                        g.clipRect(deskX + i * SCREEN_WIDTH / 3 - 7, deskY + 6 + rowSpace * n - 4, 18, 18);
                        if (foodImage != null) {
                            g.drawImage(foodImage, deskX + i * SCREEN_WIDTH / 3 - 7 - person[i].slots[n] * 18, deskY + 6 + rowSpace * n - 4 - 36,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves choice one step in the direction of change (-1 or 1), wrapping at both ends and
     * skipping persons in STATE_FULL or STATE_DONE. If every person is in one of those states, the
     * next index is taken anyway, which also ends the recursion. Otherwise the recursion continues
     * until it reaches a person in another state.
     */
    private void moveChoice(int from,int change) {

        int n = from + change;

        // The test runs before wrapping, so it only matches an unwrapped index equal to choice.
        if(n == choice) {
            return;
        }
        if (n > person.length-1) {
            n = 0;
        }
        // Recounted on every call, the recursive ones included.
        busyCount = 0;
        if (n < 0) {
            n = person.length-1;
        }
        for (int i = 0; i < person.length; i++) {
            if (person[i].state == PlayerBar.STATE_FULL || person[i].state == PlayerBar.STATE_DONE) {
                busyCount++;
            }
        }
        if ( person[n].state != PlayerBar.STATE_FULL && person[n].state != PlayerBar.STATE_DONE) {
            choice = n;
            return;
        }
        else if(busyCount > person.length-1) {
            choice = n;
            return;
        }
        moveChoice(n, change);
     }

    /**
     * Hands the held food to person index when one of its slots asks for that kind: the first
     * matching slot's target gets the kind and mark flag, slot 2 is emptied to -1, the food is put
     * down and trophy rises. With no match nothing changes.
     */
    private void serve(int index) {
        if (index < 0 || index >= person.length) {
            return;
        }
        if(!personSelected) {
            return;
        }
        int food = currentFood();
        for ( int i = 0; i < person[index].slots.length; i++) {
            if ( person[index].slots[i] == food) {
                person[index].targets[i][0] = food;
                person[index].targets[i][1] = beltSlots[2][1];
                beltSlots[2][0] = -1;
                beltSlots[2][1] = -1;
                personSelected = false;
                trophy++;
                break;
            }
        }
    }

    /**
     * Draws the 35 x 49 messenger frame picked by tipChange at tipX, then a 104 x 60 box starting
     * 30 px to its right.
     */
    private void drawTips(Graphics g, int type) {
        if (type < 0) {
            return;
        }
        g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
        g.clipRect(tipX,tipY,35,49);
        g.drawImage(messengerImage,tipX-tipChange*35,tipY,Graphics.TOP | Graphics.LEFT);

        g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
        drawBox(g,tipX+30,tipY-10,104,60);
        g.setColor(16777215);
        g.setFont(ft_small);
        if (type == 0) {
            g.drawString("\u9b54\u9b3c\u6492\u65e6",tipX+42,tipY-2,Graphics.TOP | Graphics.LEFT);
            g.drawString("\u524d\u6765\u6295\u6bd2",tipX+42,tipY+18,Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * True only when every person is in STATE_FULL; run uses this as the level-clear test. Every
     * person entry must be non-null.
     */
    private boolean levelCleared() {

        boolean cleared = true;
        for (int i = 0; i < person.length; i++) {
            
            if (person[i].state != PlayerBar.STATE_FULL) {
                cleared=false;
            }
        }
        return cleared;

    }

    /**
     * True as soon as any person has health 0 or below; run treats that as a loss. Every entry
     * must be non-null.
     */
    private boolean angry() {

        boolean anyAngry = false;
        for (int i = 0; i < person.length; i++) {
            if (person[i].health <= 0) {
                anyAngry = true;
                break;
            }
        }
        return anyAngry;
    }

    private void drawLevelClear(Graphics g, int stage) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawBox(g, (SCREEN_WIDTH - 118) / 2, (SCREEN_HEIGHT - 60) / 2, 118, 60);
        g.setColor(16777215);
        g.setFont(ft_small);
        // The first 10 ticks name the cleared level; from tick 10 a second message replaces it.
        if (transitionTimer < 10) {
            g.drawString("NoMo\u5bb6\u5ead\u987a\u5229", SCREEN_WIDTH / 2, (SCREEN_HEIGHT - 40) / 2, Graphics.HCENTER | Graphics.TOP);
            // level was already raised when this screen began, so the cleared level's name sits at
            // level - 2. levelNames has three entries, so level must be 2 or 3 here.
            g.drawString("\u901a\u8fc7" + levelNames[level - 2], SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2,
                    Graphics.HCENTER | Graphics.TOP);
        }
        if (transitionTimer >= 10) {
            g.drawString("\u7a0d\u505a\u4f11\u606f", SCREEN_WIDTH / 2, (SCREEN_HEIGHT - 40) / 2, Graphics.HCENTER | Graphics.TOP);
            g.drawString("\u51c6\u672c\u65b0\u7684\u6311\u6218", SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.TOP);
        }
        // From tick 20 black bars close in 4 px per tick from top and bottom; they meet at tick
        // 46, when each is 26 * 4 = 104 px, half of 208.
        if (transitionTimer >= 20) {
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, (transitionTimer - 20) * 4);
            g.fillRect(0, SCREEN_HEIGHT - (transitionTimer - 20) * 4, SCREEN_WIDTH, (transitionTimer - 20) * 4);
        }
    }

    /**
     * Opening box showing the level name from levelNames[level - 1].
     */
    private void drawStartTip(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawBox(g, (SCREEN_WIDTH - 148) / 2, (SCREEN_HEIGHT - 75) / 2, 148, 75);
        g.setColor(16777215);
        g.setFont(ft_small);
        g.drawString("\u7ae0\u9c7c\u738b\u56fd\u98df\u5ba2\u5927\u8d5b", SCREEN_WIDTH / 2, (SCREEN_HEIGHT - 55) / 2, Graphics.HCENTER | Graphics.TOP);
        g.drawString("\u5f00\u59cb\u6311\u6218", SCREEN_WIDTH / 2, (SCREEN_HEIGHT - 55) / 2 + 20, Graphics.HCENTER | Graphics.TOP);
        g.drawString(levelNames[level - 1], SCREEN_WIDTH / 2, (SCREEN_HEIGHT - 55) / 2 + 40, Graphics.HCENTER | Graphics.TOP);
    }

    private void drawLimited(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawBox(g, (SCREEN_WIDTH - 148) / 2, (SCREEN_HEIGHT - 70) / 2, 148, 70);
        g.setColor(16777215);
        g.setFont(ft_small);
        g.drawString("\u8fd9\u662fDEMO\u7248", SCREEN_WIDTH / 2, 75, Graphics.HCENTER | Graphics.TOP);
        g.drawString("\u60a8\u4e0d\u80fd\u7ee7\u7eed\u4e86", SCREEN_WIDTH / 2, 95, Graphics.HCENTER | Graphics.TOP);
        g.drawString("\u6309\u4efb\u610f\u952e\u9000\u51fa", SCREEN_WIDTH / 2, 115, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Timeline in ringTimer ticks: the texts change at 13 and 26, bars close from 40 and meet at
     * 66, and from 70 the victory picture replaces the box.
     */
    private void drawWin(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (ringTimer < 70) {
            drawBox(g, (SCREEN_WIDTH - 118) / 2, (SCREEN_HEIGHT - 60) / 2, 118, 60);
        }
        g.setColor(16777215);
        g.setFont(ft_small);
        if (ringTimer < 13) {
            g.drawString("\u7ae0\u9c7c\u738b\u56fd", SCREEN_WIDTH / 2, (SCREEN_HEIGHT - 40) / 2, Graphics.HCENTER | Graphics.TOP);
            g.drawString("\u98df\u5ba2\u5927\u8d5b", SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.TOP);
        }
        if (ringTimer >= 13 && ringTimer < 26) {
            g.drawString("NoMo\u5bb6\u5ead", SCREEN_WIDTH / 2, (SCREEN_HEIGHT - 40) / 2, Graphics.HCENTER | Graphics.TOP);
            g.drawString("\u8131\u9896\u800c\u51fa", SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.TOP);
        }
        if (ringTimer >= 26 && ringTimer < 70) {
            g.drawString("\u8d62\u5f97\u5927\u5956", SCREEN_WIDTH / 2, (SCREEN_HEIGHT - 40) / 2, Graphics.HCENTER | Graphics.TOP);
            g.drawString("500\u4e07~", SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.TOP);
        }
        if (ringTimer >= 40 && ringTimer < 70) {
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, (ringTimer - 40) * 4);
            g.fillRect(0, SCREEN_HEIGHT - (ringTimer - 40) * 4, SCREEN_WIDTH, (ringTimer - 40) * 4);
        }
        if (ringTimer >= 70) {
            if (victoryImage == null) {
                try {
                    victoryImage = Image.createImage("/victory.png");
                } catch (Exception e) {
                }
            }
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if (victoryImage != null) {
                // The picture slides down 12 px per tick from y 0 and stops at 72 px when
                // ringTimer holds at 76.
                g.drawImage(victoryImage, SCREEN_WIDTH / 2, (ringTimer - 70) * 12, Graphics.TOP | Graphics.HCENTER);
            }
            g.setColor(16777215);
            g.drawString("\u91cd\u73a9", 0, SCREEN_HEIGHT - 15, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("\u9000\u51fa", SCREEN_WIDTH, SCREEN_HEIGHT - 15, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Same timeline and layout as drawWin, with the loss texts and the failure picture.
     */
    private void drawLose(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (ringTimer < 70) {
            drawBox(g, (SCREEN_WIDTH - 118) / 2, (SCREEN_HEIGHT - 60) / 2, 118, 60);
        }
        g.setColor(16777215);
        g.setFont(ft_small);
        if (ringTimer < 13) {
            g.drawString("\u7ae0\u9c7c\u738b\u56fd", SCREEN_WIDTH / 2, (SCREEN_HEIGHT - 40) / 2, Graphics.HCENTER | Graphics.TOP);
            g.drawString("\u98df\u5ba2\u5927\u8d5b", SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.TOP);
        }
        if (ringTimer >= 13 && ringTimer < 26) {
            g.drawString("NoMo\u5bb6\u5ead", SCREEN_WIDTH / 2, (SCREEN_HEIGHT - 40) / 2, Graphics.HCENTER | Graphics.TOP);
            g.drawString("\u88ab\u65e0\u60c5\u6dd8\u6c70", SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.TOP);
        }
        if (ringTimer >= 26 && ringTimer < 70) {
            g.drawString("\u4e0d\u8981\u4f24\u5fc3\u96be\u8fc7", SCREEN_WIDTH / 2, (SCREEN_HEIGHT - 40) / 2, Graphics.HCENTER | Graphics.TOP);
            g.drawString("\u6765\u5e74\u4ece\u5934\u518d\u6765", SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.TOP);
        }
        if (ringTimer >= 40 && ringTimer < 70) {
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, (ringTimer - 40) * 4);
            g.fillRect(0, SCREEN_HEIGHT - (ringTimer - 40) * 4, SCREEN_WIDTH, (ringTimer - 40) * 4);
        }
        if (ringTimer >= 70) {
            if (failureImage == null) {
                try {
                    failureImage = Image.createImage("/failure.png");
                } catch (Exception e) {
                }
            }
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if (failureImage != null) {
                g.drawImage(failureImage, SCREEN_WIDTH / 2, (ringTimer - 70) * 12, Graphics.TOP | Graphics.HCENTER);
            }
            g.setColor(16777215);
            g.drawString("\u91cd\u73a9", 0, SCREEN_HEIGHT - 15, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("\u9000\u51fa", SCREEN_WIDTH, SCREEN_HEIGHT - 15, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Called on every tick of the lose screen; later calls clear what is already null.
     * messengerImage, victoryImage and failureImage are kept.
     */
    private void freeGameRes() {
        backgroundImage = null;
        foodImage = null;
        signblockImage = null;
        checkMark = null;
        deskImage = null;
        sofaImage = null;
        momoImage = null;
        nomoImage = null;
        person = null;
        barImage = null;
        System.gc();
    }

    /**
     * Leaves the clip set to the filled rectangle, so callers reset it before drawing elsewhere.
     */
    private void fillArea(Graphics g, int color, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /**
     * True lets the poison countdown in run advance.
     */
    private boolean poisonCountdownRuns() {
        if ( level < 2) {
            return false;
        }
        if ( poisonActive) {
            return false;
        }
        // One person above 15 health is enough; entries must be non-null, which holds during play.
        for ( int i = 0; i < person.length; i++) {
            if (person[i].health > 15) {
                return true;
            }
        }
        return false;
    }

    // Digit-by-digit integer square root.
    static int intSqrt(int value) {
        String s = Integer.toString(value);
        // Pads to an even digit count so the number splits into pairs: 144 becomes 0144, pairs 1
        // and 44, giving root 12.
        if (s.length() % 2 != 0) {
            s = "0" + s;
        }
        int length = s.length();
        int[] pairs = new int[length / 2];
        String[] parts = new String[length / 2];
        int[] digits = new int[length / 2];
        for (int i = 0; i < pairs.length; i++) {
            parts[i] = s.substring(i * 2, i * 2 + 2);
            pairs[i] = Integer.parseInt(parts[i]);
        }
        int remainder = 0;
        for (int i = 0; i < pairs.length; i++) {
            int current = remainder * 100 + pairs[i];
            int base = 0;
            // base is the root found so far; times 20 gives twice that root shifted one digit, the
            // divisor used for the next digit.
            for (int j = 0; j < i; j++) {
                base = base * 10 + digits[j];
            }
            if (i > 0) {
                base = base * 20;
            }
            // The digit is the largest d with (base + d) * d at most current; d runs to 10 so 9
            // can be picked. For 1521: pairs 15 and 21, first digit 3 with remainder 6, then
            // current 621, base 60, and 69 * 9 = 621 fits, giving 39.
            for (int d = 0; d <= 10; d++) {
                if ((base + d) * d > current) {
                    digits[i] = d - 1;
                    break;
                }
            }
            remainder = current - (base + digits[i]) * digits[i];
        }
        int result = 0;
        for (int i = 0; i < digits.length; i++) {
            result = result * 10 + digits[i];
        }
        return result;
    }

    /**
     * Left-pads number with zeros to width characters. A number longer than that becomes
     * width nines: (42, 5) gives "00042" and (123456, 5) gives "99999". A minus sign counts as
     * a character.
     */
    private String padNumber(int number,int width) {
        String text = "";
        int padding = width-String.valueOf(number).length();
        if (padding < 0) {
            for (int i = 0; i < width; i++) {
                text += "9";
            }
            return text;
        }
        for (int i = 0; i < padding; i++) {
            text += "0";
        }
        text += number;
        return text;
    }


    /**
     * Only record 3 is rewritten, with the current level. An empty store is first filled by
     * loadGameRecord, which writes the current music flag and level.
     */
    private void saveLevel(String storeName) {
        RecordStore data = null;
        try {
            data = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(level);
            dos.flush();
            dos.close();
            byte[] bytes = baos.toByteArray();
            // On an empty store loadGameRecord adds records 1 to 3 first, so record 3 exists for
            // setRecord.
            if (data.getNumRecords() == 0) {
                loadGameRecord();
            }
            data.setRecord(3, bytes, 0, bytes.length);
        } catch (Exception ex) {

        }
        finally {
            try {
                if (data != null) {
                    data.closeRecordStore();
                }
            }
            catch (Exception ex1) {

            }
        }
    }

    
    /**
     * Stops, deallocates and closes musicPlayer but keeps the reference; only a failure clears it.
     */
    public void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
            }
        }
        catch (Exception e) {
            musicPlayer = null;
        }
    }

   /**
    * Releases musicPlayer without closing it, and always clears the reference.
    */
   public void freeMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
            }
            musicPlayer = null;
        }
        catch (Exception e) {
            musicPlayer = null;
        }
    }

    /**
     * Does nothing when music is off or num is outside 0 to musicNum - 1. Tracks are read as
     * /<name>.mid from musicFiles. loopCount -1 repeats without end and 1 plays once; setLoopCount
     * is called before the player starts, as MMAPI requires.
     */
    public void playMusic(int num, int loopCount) {

        if (!music) {
            return;
        }
        if (num < 0 || num >= musicNum) {
            return;
        }

        musicIndex = num;
        try {
            stopMusic();
            if (nowMusic != musicIndex ||  musicPlayer == null) {
                 musicPlayer = null;
                 musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/" + musicFiles[num] + ".mid"),
                 "audio/midi");

                 musicPlayer.realize();

                 musicPlayer.setLoopCount(loopCount);

            }

             musicPlayer.prefetch();
             musicPlayer.start();

            // nowMusic changes only after the start succeeds; a failure is printed and leaves it
            // as it was.
            nowMusic = musicIndex;

        }
        catch (Exception e) {
            System.out.println("create player_MID  error" +
                               e);

        }
    }

}
