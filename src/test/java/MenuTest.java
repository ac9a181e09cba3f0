/*
 * Drives the game's screens outside play through GameHost: each test starts the MIDlet headless,
 * presses keys through the host's event queue, and checks the result on GameCanvas fields read by
 * reflection or on pixels of the host's display image. Every test begins from startPaid or
 * startAtMenu, so the purchase check is already passed when the cover shows. The saving tests read
 * or write the "GameRecord" store, whose record 1 holds the sound flag and record 3 the level,
 * through readRecords and writeRecords.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The game's screens outside play: cover, menus, help and about, sound, pause, saving and exit.
 */
public class MenuTest extends GameHost {
    /**
     * Colours looked for at fixed pixels; pixel() masks off alpha, so each is compared as
     * 0xRRGGBB.
     */
    static final int XTLOGO = 0xe57f2d, WEL = 0xe5d12d, BG_MENU = 0x2de556, LOAD_BAR = 0xd1e52d;

    @Test
    public void coverShowsLogoThenWelcomeThenMenu() {
        startPaid();
        // The same pixel must turn from the logo colour to the welcome colour, so the cover passes
        // through both stages in that order before the menu background shows at the corner.
        waitForPixel(88, 104, XTLOGO, 2000);
        waitForPixel(88, 104, WEL, 4000);
        waitFor(game, "screen", MENU, 3000);
        waitForPixel(5, 5, BG_MENU, 1000);
    }

    @Test
    public void anyKeyLeavesTheCover() {
        startPaid();
        // A digit key, not only FIRE, ends the cover, and the 500 ms deadline shows it does not
        // wait out the timed stages.
        key(Canvas.KEY_NUM1);
        waitFor(game, "screen", MENU, 500);
    }

    @Test
    public void menuCursorWrapsOverSixItems() {
        startAtMenu();
        // From item 0, up wraps to 5 and down back to 0; left and right act like up and down; six
        // downs make a full turn back to 0, so the menu has six items.
        key(UP);
        assertEquals(5, getInt(game, "cursor"));
        key(DOWN);
        assertEquals(0, getInt(game, "cursor"));
        key(LEFT);
        assertEquals(5, getInt(game, "cursor"));
        key(RIGHT);
        assertEquals(0, getInt(game, "cursor"));
        for (int i = 0; i < 6; i++) {
            key(DOWN);
        }
        assertEquals(0, getInt(game, "cursor"));
    }

    @Test
    public void newGameLoadsShowsIntroAndStartsTheTrackAfterTheTip() {
        startAtMenu();
        choose(0);
        // choose() returns once the key is handled, so the loading screen is still up here and its
        // bar pixel can be awaited before play begins.
        assertEquals(LOAD, getInt(game, "screen"));
        waitForPixel(60, 142, LOAD_BAR, 1000);
        waitFor(game, "screen", PLAY, 5000);
        assertEquals(INTRO, getInt(game, "mission"));
        // The intro fits on the screen, so down does not scroll it.
        key(DOWN);
        assertEquals(0, getInt(game, "scroll"));
        // Soft-left also closes the intro; the level then runs behind the start tip with no music
        // player made yet.
        key(SOFT_LEFT);
        waitFor(game, "mission", RUNNING, 5000);
        assertTrue(flag("startTip"));
        assertEquals(1, getInt(game, "level"));
        assertNull(get(game, "musicPlayer"));

        // Only closing the tip, here with the 0 key, creates and starts the first track, number 0.
        key(Canvas.KEY_NUM0);
        assertFalse(flag("startTip"));
        assertEquals(0, getInt(game, "nowMusic"));
        assertEquals(Player.STARTED, ((Player) get(game, "musicPlayer")).getState());
    }

    /**
     * Overwrites records 1 and 3 in the layout readRecords reads: one boolean byte for sound, a
     * four-byte int for the level. setRecord needs both records to exist, so it is used only after
     * the game has filled the store.
     */
    static void writeRecords(boolean music, int level) throws Exception {
        RecordStore store = RecordStore.openRecordStore("GameRecord", true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeBoolean(music);
        store.setRecord(1, bytes.toByteArray(), 0, 1);
        bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(level);
        store.setRecord(3, bytes.toByteArray(), 0, 4);
        store.closeRecordStore();
    }

    @Test
    public void continueReadsLevelAndSoundAndFillsAnEmptyStore() throws Exception {
        startAtMenu();
        // Continue on an empty store starts level 1 and fills it: three records, sound on (1) and
        // level 1.
        enterPlay(1);
        assertEquals(1, getInt(game, "level"));
        int[] records = readRecords();
        assertEquals(3, records[0]);
        assertEquals(1, records[1]);
        assertEquals(1, records[2]);

        leaveToMenu();
        waitFor(game, "screen", MENU, 1000);
        // With the store rewritten to sound off and level 2, the second continue must read both
        // back: level 2, music false, and closing the tip leaves the track unstarted.
        writeRecords(false, 2);
        enterPlay(1);
        assertEquals(2, getInt(game, "level"));
        assertFalse(flag("music"));
        key(FIRE);
        assertTrue(((Player) get(game, "musicPlayer")).getState() != Player.STARTED);
    }

    @Test
    public void helpAndAboutScrollBetweenTheirEndsAndReturn() {
        startAtMenu();
        // Ten presses each way are enough to reach the clamp at either end of the help text, -160
        // and 20, so extra keys past an end change nothing.
        choose(2);
        assertEquals(HELP, getInt(game, "screen"));
        for (int i = 0; i < 10; i++) {
            key(DOWN);
        }
        assertEquals(-160, getInt(game, "contentUp"));
        for (int i = 0; i < 10; i++) {
            key(UP);
        }
        assertEquals(20, getInt(game, "contentUp"));
        key(SOFT_RIGHT);
        assertEquals(MENU, getInt(game, "screen"));

        choose(4);
        assertEquals(ABOUT, getInt(game, "screen"));
        // Eight downs stop aboutUp at -120 and one up raises it 20, to -100, so the lower end is a
        // clamp.
        for (int i = 0; i < 8; i++) {
            key(DOWN);
        }
        assertEquals(-120, getInt(game, "aboutUp"));
        key(UP);
        assertEquals(-100, getInt(game, "aboutUp"));
        key(SOFT_RIGHT);
        assertEquals(MENU, getInt(game, "screen"));
    }

    @Test
    public void soundItemTurnsMusicOffAndOn() {
        startAtMenu();
        // choose() already presses FIRE once on the sound item, which turns music off; a second
        // FIRE with the cursor still there turns it back on.
        choose(3);
        assertFalse(flag("music"));
        key(FIRE);
        assertTrue(flag("music"));
    }

    @Test
    public void pauseMenuResumesHelpsTogglesSoundAndLeaves() {
        startAtMenu();
        enterPlay(0);
        // Closing the tip starts the track; this Player is kept to check later that turning sound
        // off stops it.
        key(FIRE);
        Player track = (Player) get(game, "musicPlayer");
        assertEquals(Player.STARTED, track.getState());

        key(SOFT_LEFT);
        assertEquals(PAUSE, getInt(game, "screen"));
        key(FIRE);
        assertEquals(PLAY, getInt(game, "screen"));

        // One down from resume reaches help; after help the pause cursor is still on help, so one
        // more down reaches sound and the next reaches 回主菜单.
        key(SOFT_LEFT);
        key(DOWN);
        key(FIRE);
        assertEquals(HELP, getInt(game, "screen"));
        key(DOWN);
        key(SOFT_RIGHT);
        assertEquals(PAUSE, getInt(game, "screen"));

        key(DOWN);
        key(FIRE);
        assertFalse(flag("music"));
        assertTrue(track.getState() != Player.STARTED);
        key(FIRE);
        assertEquals(Player.STARTED, ((Player) get(game, "musicPlayer")).getState());

        key(DOWN);
        key(FIRE);
        assertEquals(MENU, getInt(game, "screen"));
        assertTrue(((Player) get(game, "musicPlayer")).getState() != Player.STARTED);
    }

    @Test
    public void exitFromTheMenuFillsAnEmptyStoreWithTheFirstLevel() throws Exception {
        startAtMenu();
        // Item 5 exits: the MIDlet is no longer current, its game field is cleared, and three
        // records with level 1 have been written into the empty store.
        choose(5);
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
        assertNull(get(midlet, "game"));
        int[] records = readRecords();
        assertEquals(3, records[0]);
        assertEquals(1, records[2]);
    }

    @Test
    public void exitFromPauseSavesTheLevel() throws Exception {
        startAtMenu();
        // A new game on an empty store: the exit writes the store's records.
        enterPlay(0);
        set(game, "level", new Integer(2));
        // FIRE closes the tip before pausing; the level set by reflection is what the exit must
        // save, and the cursor is walked up until chosenMenu is 4, the exit item.
        key(FIRE);
        key(SOFT_LEFT);
        while (getInt(game, "chosenMenu") != 4) {
            key(UP);
        }
        key(FIRE);
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals(2, readRecords()[2]);
    }

    @Test
    public void hidingTheCanvasPausesUntilStar() {
        startAtMenu();
        // Showing another screen hides the canvas and drops appState to 0; back on the canvas it
        // stays 0 with a black pixel drawn, FIRE does not resume it, and only the star key sets
        // appState to 1 and brings the menu back.
        host().setCurrent(new Form("other"));
        settle();
        assertEquals(0, getInt(game, "appState"));
        host().setCurrent(game);
        settle();
        waitForPixel(88, 150, 0x000000, 1000);
        key(FIRE);
        assertEquals(0, getInt(game, "appState"));
        key(Canvas.KEY_STAR);
        assertEquals(1, getInt(game, "appState"));
        waitForPixel(5, 5, BG_MENU, 1000);
    }
}
