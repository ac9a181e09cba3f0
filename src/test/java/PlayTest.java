/*
 * Plays levels through GameHost, with the two customers taken from the game's person array and the
 * conveyor read as beltSlots, where each slot's [0] is a food kind or -1 when empty and [1] its
 * mark. Tests set the state they need by writing fields straight into the game or a PlayerBar
 * (health, slots, timers, level, random) and then wait, with deadlines, for the game's ticks to
 * act on it. order, lift and fiveTicks are the shared waits: an order appearing in one of a
 * customer's two slots, the belt resting, and five decrements of an order's timer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Serving the two customers (PlayerBar) through a level, and the ends of a game.
 */
public class PlayTest extends GameHost {
    /**
     * Colours looked for at fixed pixels, compared as 0xRRGGBB through pixel().
     */
    static final int FOOD = 0x2de5d1, DESK = 0x2d7fe5, VICTORY = 0xe52d7f, FAILURE = 0xe52d56;
    static final int BG1 = 0xd12de5;

    /**
     * Set by play(); tests that enter play another way read it themselves after changing the
     * level.
     */
    PlayerBar[] customers;

    /** From the main menu (new game or continue) into play, the start tip closed. */
    void play(int item) {
        enterPlay(item);
        key(FIRE);
        assertFalse(flag("startTip"));
        // The test writes to these same PlayerBar objects, so changes to their fields act on the
        // running level.
        customers = (PlayerBar[]) get(game, "person");
    }

    int[][] belt() {
        return (int[][]) get(game, "beltSlots");
    }

    /** Waits for an order of the customer and returns its slot. */
    int order(final PlayerBar customer) {
        waitFor("an order", 20000, new Condition() {
            public boolean holds() {
                // A slot holds a food kind, or -1 while empty; the first filled slot is returned.
                return customer.slots[0] >= 0 || customer.slots[1] >= 0;
            }
        });
        return customer.slots[0] >= 0 ? 0 : 1;
    }

    /** Lifts the food in the pick-up slot while the belt rests. */
    void lift() {
        waitFor("the belt at rest", 3000, new Condition() {
            public boolean holds() {
                // lift() waits until conveyorWait is at least 4, and FIRE must then select a
                // customer.
                return getInt(game, "conveyorWait") >= 4;
            }
        });
        key(FIRE);
        assertTrue(flag("personSelected"));
    }

    @Test
    public void ordersShowOnTheDeskAndBlinkWhenShort() {
        startAtMenu();
        play(0);
        int n = order(customers[0]);
        // Level 1 orders only kinds below 4, and an order raises eatingTimes; the order's desk
        // icon sits 30 pixels lower for slot 1 than for slot 0.
        assertTrue(customers[0].slots[n] < 4);
        assertTrue(getInt(game, "eatingTimes") >= 1);
        final int x = 60, y = 106 + 30 * n;
        waitForPixel(x, y, FOOD, 1000);

        // A short timer such as 30 makes the icon blink, so the pixel must be seen both as food
        // and as bare desk within two seconds.
        customers[0].timers[n] = 30;
        final boolean[] seen = new boolean[2];
        waitFor("blinking", 2000, new Condition() {
            public boolean holds() {
                int rgb = pixel(x, y);
                seen[0] |= rgb == FOOD;
                seen[1] |= rgb == DESK;
                return seen[0] && seen[1];
            }
        });
    }

    /** Lets five ticks of the game pass, counted on an open order's timer. */
    void fiveTicks(final PlayerBar customer, final int n) {
        final int start = customer.timers[n];
        waitFor("five ticks", 2000, new Condition() {
            public boolean holds() {
                // The timer drops by one per tick, so start - 5 means five ticks passed; 2000 ms
                // leaves ample room over the 100 ms tick.
                return customer.timers[n] <= start - 5;
            }
        });
    }

    @Test
    public void fireOrFiveLiftsAndPutsBackOnlyWhileTheBeltRests() {
        startAtMenu();
        play(0);
        int n = order(customers[0]);
        lift();
        // While food is lifted, conveyorWait does not change over five ticks, so the belt is held;
        // the 5 key puts the food back as FIRE would.
        int wait = getInt(game, "conveyorWait");
        fiveTicks(customers[0], n);
        assertEquals(wait, getInt(game, "conveyorWait"));
        key(Canvas.KEY_NUM5);
        assertFalse(flag("personSelected"));

        // Once the belt moves again (conveyorWait 0), FIRE selects nothing.
        waitFor("the belt moving", 3000, new Condition() {
            public boolean holds() {
                return getInt(game, "conveyorWait") == 0;
            }
        });
        key(FIRE);
        assertFalse(flag("personSelected"));
    }

    @Test
    public void markMovesBetweenCustomersAndSkipsAFullOne() {
        startAtMenu();
        play(0);
        // With food lifted, right or 6 moves the mark to customer 1, left or 4 back to 0; a
        // customer at MAX_HEALTH turns STATE_FULL, after which right leaves the mark on 0.
        lift();
        key(RIGHT);
        assertEquals(1, getInt(game, "choice"));
        key(Canvas.KEY_NUM4);
        assertEquals(0, getInt(game, "choice"));
        key(Canvas.KEY_NUM6);
        assertEquals(1, getInt(game, "choice"));
        key(LEFT);
        assertEquals(0, getInt(game, "choice"));

        customers[1].health = PlayerBar.MAX_HEALTH;
        waitFor(customers[1], "state", PlayerBar.STATE_FULL, 1000);
        key(RIGHT);
        assertEquals(0, getInt(game, "choice"));
    }

    @Test
    public void servingAMatchingFoodRaisesHealthAfterTheDelay() {
        startAtMenu();
        play(0);
        int n = order(customers[0]);
        int kind = customers[0].slots[n];
        lift();
        // Level 1 orders kinds 0 to 3; the first belt still carries 4 and 5.
        belt()[2][0] = 5;
        // Kind 5 matches no level 1 order, so up keeps the food lifted and health stays at its
        // start of 10.
        key(UP);
        assertTrue(flag("personSelected"));
        assertEquals(10, customers[0].health);

        // With the ordered kind in slot 2, the 2 key serves it: the belt slot empties, the order's
        // target takes the kind, and after a delay health goes 10 to 12 and the order slot returns
        // to -1.
        belt()[2][0] = kind;
        key(Canvas.KEY_NUM2);
        assertFalse(flag("personSelected"));
        assertEquals(-1, belt()[2][0]);
        assertEquals(kind, customers[0].targets[n][0]);
        waitFor(customers[0], "health", 12, 6000);
        assertEquals(-1, customers[0].slots[n]);
    }

    @Test
    public void poisonerMarksFoodsAndPoisonOrRunOutLowerHealth() {
        startAtMenu();
        enterPlay(0);
        set(game, "level", new Integer(2));
        // Every draw gives 99: no orders come by themselves, the poisoner comes and marks foods.
        game.random = new Random() {
            public int nextInt() {
                return 99;
            }
        };
        customers = (PlayerBar[]) get(game, "person");
        // Health 16 leaves room for the poisoned food's loss to show, 16 to 12.
        customers[0].health = 16;
        set(game, "poisonCountdown", new Integer(1));
        key(FIRE);
        waitFor("the poisoner", 1000, new Condition() {
            public boolean holds() {
                return flag("tips");
            }
        });
        assertEquals(0, getInt(game, "tipType"));
        assertTrue(flag("poisonActive"));
        waitFor("the tip gone", 10000, new Condition() {
            public boolean holds() {
                return !flag("tips");
            }
        });
        // A mark of 0 in belt slot 5 is the poisoner's mark.
        waitFor("a marked food", 3000, new Condition() {
            public boolean holds() {
                return belt()[5][1] == 0;
            }
        });

        // An order for kind 1 is forced into slot 0 and counted in eatingTimes; serving kind 1
        // marked 0 from slot 2 lowers health from 16 to 12.
        customers[0].slots[0] = 1;
        game.eatingTimes++;
        lift();
        belt()[2][0] = 1;
        belt()[2][1] = 0;
        key(UP);
        waitFor(customers[0], "health", 12, 6000);

        // An order for kind 2 with only 3 left on its timer runs out within two seconds: customer
        // 1 falls from 10 to 6 and the slot is cleared.
        customers[1].slots[1] = 2;
        game.eatingTimes++;
        customers[1].timers[1] = 3;
        waitFor(customers[1], "health", 6, 2000);
        assertEquals(-1, customers[1].slots[1]);
    }

    void fillBoth() {
        customers[0].health = PlayerBar.MAX_HEALTH;
        customers[1].health = PlayerBar.MAX_HEALTH;
    }

    @Test
    public void bothFullClearTheLevelAndTheNextStartsFresh() {
        startAtMenu();
        play(0);
        // Slot 2 is emptied before both customers are filled; mission then turns CLEAR with level
        // already 2, and after the next intro both customers are back to 10 and STATE_NONE and the
        // belt holds kinds 0 to 5 in order.
        belt()[2][0] = -1;
        fillBoth();
        waitFor(game, "mission", CLEAR, 1000);
        assertEquals(2, getInt(game, "level"));
        waitFor(game, "mission", RUNNING, 8000);
        for (int i = 0; i < 2; i++) {
            assertEquals(10, customers[i].health);
            assertEquals(PlayerBar.STATE_NONE, customers[i].state);
        }
        for (int i = 0; i < 6; i++) {
            assertEquals(i, belt()[i][0]);
        }
        assertTrue(flag("startTip"));
        key(FIRE);
        // Closing level 2's tip starts track 1.
        assertEquals(1, getInt(game, "nowMusic"));

        leaveToMenu();
        assertEquals(MENU, getInt(game, "screen"));
        enterPlay(0);
        // Leaving and starting a new game shows the BG1 colour at the corner.
        waitForPixel(5, 5, BG1, 1000);
    }

    @Test
    public void victoryAfterTheLastLevelGoesBackToTheMenuSaved() throws Exception {
        startAtMenu();
        // Continue, then level 3 is set before the tip closes, so filling both customers gives WON
        // rather than CLEAR.
        enterPlay(1);
        set(game, "level", new Integer(3));
        key(FIRE);
        customers = (PlayerBar[]) get(game, "person");
        fillBoth();
        waitFor(game, "mission", WON, 1000);
        // Soft-left is ignored until the victory picture is drawn and ringTimer reaches 76; it
        // then returns to the menu with level 3 saved.
        key(SOFT_LEFT);
        assertEquals(WON, getInt(game, "mission"));
        waitForPixel(88, 190, VICTORY, 10000);
        waitFor(game, "ringTimer", 76, 1000);
        key(SOFT_LEFT);
        assertEquals(MENU, getInt(game, "screen"));
        assertEquals(3, readRecords()[2]);
    }

    @Test
    public void failureWhenHealthRunsOutAndSoftRightExits() {
        startAtMenu();
        play(0);
        // Health 4 and an order with 3 left on its timer: the run-out loss of 4 leaves no health
        // and the game is LOST, and after the failure picture and ringTimer 76, soft-right exits
        // the MIDlet.
        customers[0].health = 4;
        customers[0].slots[0] = 1;
        game.eatingTimes++;
        customers[0].timers[0] = 3;
        waitFor(game, "mission", LOST, 2000);
        waitForPixel(88, 190, FAILURE, 10000);
        waitFor(game, "ringTimer", 76, 1000);
        key(SOFT_RIGHT);
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
