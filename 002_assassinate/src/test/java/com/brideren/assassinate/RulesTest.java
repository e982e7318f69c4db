/*
 * Plays the game by key steps from Play to check three rules: a locked door needs a key unless it
 * was opened before, a search finds a chest only from nearby columns, and a continue restarts at
 * the checkpoint. Each test starts with newGame, moves with warp and step, then reads the canvas's
 * public fields.
 */
package com.brideren.assassinate;

import static com.brideren.assassinate.Phone.press;
import static com.brideren.assassinate.Phone.waitUntil;
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules under the jobs: doors and keys, searching, and where a continue starts. */
public class RulesTest extends Play {

    @Test
    public void lockedDoorNeedsAKeyUnlessOpenedBefore() throws Exception {
        GameCanvas c = newGame();
        warp(3, 0);
        step(STAR);
        assertEquals(3, GameCanvas.levelId);
        assertEquals("\u6ca1\u6709\u5f00\u6b64\u95e8\u7684\u94a5\u5319!", c.message);
        // With progress at 1 the same door opens without a key, and items[2] stays 0 because no
        // key is spent.
        c.progress = 1;
        door(STAR, 2);
        assertEquals(0, c.items[2]);
    }

    @Test
    public void searchFindsAChestFromItsColumnOrTheNextOnly() throws Exception {
        GameCanvas c = newGame();
        GameData.stageTable[22][0] = -2;
        warp(22, 0);
        for (int i = 0; i < 6; i++) {
            step(LEFT);
        }
        // From column 3 the chest is out of reach, so the search shows the not-found message; one
        // more step left brings it within reach.
        assertEquals("3,10", cell());
        step(POUND);
        assertEquals("\u672a\u53d1\u73b0\u4efb\u4f55\u7269\u54c1!", c.message);
        // The next search waits for messageTimer to reach 0 so the earlier message is gone when
        // the result is read.
        waitUntil("the message to fade", 2000, () -> c.messageTimer == 0);
        step(LEFT);
        step(POUND);
        assertEquals(1, c.items[1]);
        // Once emptied, the chest's record in chestTable is marked -1.
        assertEquals(-1, GameData.chestTable[22][0]);
    }

    @Test
    public void continueStartsAtTheCheckpointKeepingKeysAndDoors() throws Exception {
        GameCanvas c = newGame();
        // The key and progress are set before the warp so the test can check that the continue
        // keeps them.
        c.items[2] = 1;
        c.progress = 1;
        warp(13, 0);
        for (int i = 0; i < 5; i++) {
            step(LEFT);
        }
        // Walking left ends the run at screen state 14, where the right soft key continues.
        screen(14);
        press(SOFT_RIGHT);
        assertEquals(13, GameCanvas.levelId);
        assertEquals("9,10", cell());
        // saveSlots[0] holds the checkpoint screen 13, and the continue restores health to 3.
        assertEquals(13, c.saveSlots[0]);
        assertEquals(3, c.player.health);
        assertEquals(1, c.items[2]);
        assertEquals(1, c.progress);
    }
}
