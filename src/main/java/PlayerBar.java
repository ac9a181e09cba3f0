/*
 * Keeps one player's health bar and sprite for a slot-matching round. spawn randomly puts a value
 * from the level's range into a free slot, and update runs once per tick. In update, each slot and
 * its pending target counts down, raising or lowering health. render first derives an animation
 * state from the targets, then draws the bar and one sprite frame. Each spawn increments the
 * shared game.eatingTimes and each slot clear decrements it, so the counter follows occupied
 * slots. spawn and update read the state set by the latest render.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayerBar {
/**
 * Equals the 30-pixel bar width in render, so one health point fills one pixel; the starting
 * health of 10 fills a third.
 */
static final int MAX_HEALTH = 30;
static final int STATE_NONE = 0;
static final int STATE_LEFT = 1;
static final int STATE_FULL = 2;
static final int STATE_RIGHT = 3;
static final int STATE_DONE = 4;
GameCanvas game = null;
Image image = null;
int frameWidth = 0;
int frameHeight = 0;
int frameCount = 0;
int frameIndex = 0;
int barX = 0; 
int barY = 0;
String label = "";
int health = 10; 
/**
 * Slot value is -1 when empty, otherwise the spawned value, one per side.
 */
int[] slots = { -1, -1 };
/**
 * Per slot, [0] >= 0 marks a pending match and [1] >= 0 turns its outcome from a reward into a
 * penalty; this class only clears these.
 */
int[][] targets = { { -1, -1 }, { -1, -1 } };
/**
 * Ticks left before an unmatched slot expires; delays count ticks before a pending target is
 * settled.
 */
int[] timers = { 100, 100 };
int[] delays = { 50, 50 };

int state = STATE_NONE;

/**
 * Indexed by game.level - 1, so game.level must be 1 to 3.
 */
int[] durations = { 100, 100, 100 };
int[] delayDefaults = { 40, 40, 40 };

public PlayerBar(GameCanvas game, Image image, int frameCount, String label, int position) {
    this.game = game;
    this.frameCount = frameCount;
    this.image = image;
    // The image is a horizontal strip of frameCount equal frames; integer division drops any
    // remainder.
    frameWidth = (this.image.getWidth() / this.frameCount);
    frameHeight = this.image.getHeight();
    this.label = label;
    barY = 30;
    // With SCREEN_WIDTH 240, position 0 gives barX 86 and position 1 gives 166; any other position
    // leaves barX at 0.
    if (position == 0)
        barX = game.SCREEN_WIDTH / 2 - 30 - 4;
    if (position == 1)
        barX = game.SCREEN_WIDTH / 2 - 30 + game.SCREEN_WIDTH / 3 - 4;
}

public void spawn() {
    if (state == STATE_DONE || state == STATE_FULL)
        return;

    // randomly fill an empty slot
    final int max = slots.length;
    for (int i = 0; i < max; ++i) {
        // Check if slot is free
        if (slots[i] < 0 && targets[i][0] < 0) {
            // Randomly allow
            if (Math.abs(game.random.nextInt()) % 10000 > 9800 - game.level * 100) {
                if (health < MAX_HEALTH) {
                    // Randomly pick a value for this level
                    int a = Math.abs(game.random.nextInt()) % game.foodKinds[game.level - 1];
                    // A value already held by a slot aborts this call without spawning; at most
                    // one slot is filled per call.
                    for (int j = 0; j < max; ++j) {
                        // already used by another slot
                        if (a == slots[j]) {
                            return;
                        }
                    }
                    // Assign!
                    slots[i] = a;
                    
                    game.eatingTimes++;
                    return;
                }
            }
        }
    }
}

public void update() {
        // nothing to update when done or full
        if (state == STATE_DONE || state == STATE_FULL) {
            return;
        }

        // Level index selects the reset values for timers and delays below.
        int levelIndex = game.level - 1;
        final int max = slots.length;
        for (int i = 0; i < max; ++i) {
               
            // already spawned? check for timeout or match
            if (slots[i] >= 0) {
                // Check if matched
                if (targets[i][0] == slots[i]) {
                    // Done
                    slots[i] = -1; 
                    delays[i] = delayDefaults[levelIndex];
                    timers[i] = durations[levelIndex];
                    
                    game.eatingTimes--;
                } else {
                    // Till duration reach.. 
                    if (timers[i]-- == 0) {
                        slots[i] = -1;
                        delays[i] = delayDefaults[levelIndex];
                        timers[i] = durations[levelIndex];
                        
                        game.eatingTimes--;
    
                        // Reduce health
                        health -= 4;
                        if (health < 0) health = 0;
                    } 
                }
            } else {
                // For an empty slot with a pending target, the delay expiring settles it: +2 when
                // [1] is negative, otherwise -4, clamped at 0.
                if (targets[i][0] >= 0) {
                    // needs delay before going off-slot
                    if (delays[i]-- == 0) {
                        if (targets[i][1] < 0) { 
                            health += 2; 
                        } else{
                            health -= 4; 
                            if (health < 0) health = 0;
                        }

                        targets[i][0] = -1; 
                        targets[i][1] = -1;
                        delays[i] = delayDefaults[levelIndex];
                                
                        // Only this reward path can reach the cap; e.g. 29 + 2 = 31 clamps to 30.
                        // reset then empties the slots, and the next render sets STATE_FULL, after
                        // which spawn and update return early.
                        if (health >= MAX_HEALTH) {
                            health = MAX_HEALTH;
                            reset();
                        }
                    } 
                }
            }
        }
    }

private void updateState() {
    if (state == STATE_DONE)
        return;
    if (health == MAX_HEALTH) {
        state = STATE_FULL;
        return;
    }
    int left = -1;
    // Later slots override earlier ones, and within a slot [1] is checked after [0]; e.g.
    // targets[0][0]=2 and targets[1][1]=0 gives RIGHT.
    for (int i = 0; i < 2; ++i)
    {
        if (targets[i][0] >= 0) left = 1;
        if (targets[i][1] >= 0) left = 0;
    }
    if (left == 1)
        state = STATE_LEFT;
    else if (left == 0)
        state = STATE_RIGHT;
    else
        state = STATE_NONE;
}

public void reset() {
    // Clear all slots and restore the level's timers
    int max = slots.length;
    // Only occupied slots decrement eatingTimes, keeping the shared counter balanced with spawn.
    for (int i = 0; i < max; ++i) {
        if (slots[i] >= 0) {
            slots[i] = -1;
            game.eatingTimes--;
        } 
        targets[i][0] = -1; 
        targets[i][1] = -1;
        timers[i] = durations[game.level - 1];
        delays[i] = delayDefaults[game.level - 1];
    }
}

    // Draw bar 
    public void render(Graphics g) {
        if (state == STATE_DONE)
            return;
        // State is recomputed every frame before drawing.
        updateState();
        g.setClip(0, 0, game.SCREEN_WIDTH, game.SCREEN_HEIGHT);

        g.setColor(0xff0000);
        // Red 30-pixel background with green of width health drawn over it, then a black outline.
        g.fillRect(barX - 10, barY - 8, 30, 4);
       
        {
            g.setColor(0x00ff00);
            g.fillRect(barX - 10, barY - 8, health, 4);
            g.setColor(0x000000);
            g.drawRect(barX - 10, barY - 8, 30, 4);
        }
        
        // Draw player
        g.clipRect(barX - frameWidth / 3, barY + 10, frameWidth, frameHeight);
        switch (state) {
            case STATE_NONE: frameIndex = 0; break;
            // LEFT loops frames 1 to 4 and FULL alternates 5 and 6.
            case STATE_LEFT:
                frameIndex++;
                if (frameIndex > 4) frameIndex = 1;
                break;
            case STATE_FULL:
                frameIndex++;
                if (frameIndex > 6) frameIndex = 5;
                break;
            case STATE_RIGHT:         
                // RIGHT jumps in at 8, plays 9 and 10, then alternates 9 and 10, so the strip
                // needs at least 11 frames.
                if (frameIndex < 7) frameIndex = 7;
                frameIndex++;
                if (frameIndex > 10) frameIndex = 9;
                break;

        }
        g.drawImage(image, barX - frameWidth / 3 - frameIndex * frameWidth, barY + 10, Graphics.TOP | Graphics.LEFT);
    }
}
