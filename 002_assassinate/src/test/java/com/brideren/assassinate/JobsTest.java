/*
 * Plays 002's jobs by keys: the menu, a new game through the story, a ledge and a door, a fight, a
 * knife throw, a search and a locked door, the pause menu, game over, the win, then help and
 * about. Extending Play shares one run of the game with memory RMS, and Play's @Before returns
 * each test to the main menu through 退出游戏. That return does not reset static fields of GameCanvas
 * and GameData, so a change one test makes can reach the next.
 */
package com.brideren.assassinate;

import static com.brideren.assassinate.Phone.press;
import static com.brideren.assassinate.Phone.waitUntil;
import static org.junit.Assert.*;

import org.junit.Test;

/** 002's jobs, each played by keys from the main menu. */
public class JobsTest extends Play {

    @Test
    public void startsAtTheMainMenu() {
        // Once the menu shows, the logo and title images are released and only the splash is kept.
        GameCanvas c = canvas();
        assertEquals(3, c.screen);
        assertEquals(0, c.cursor);
        assertNotNull(c.splashImage);
        assertNull(c.titleImage);
        assertNull(c.logoImage);
        assertTrue(c.running);
    }

    @Test
    public void newGameRunsTheStoryIntoPlay() throws Exception {
        // FIRE picks 开始游戏, the item at cursor 0. Screen 13 is the story and screen 4 is play.
        press(FIRE);
        screen(13);
        GameCanvas c = canvas();
        screen(4);
        assertEquals(0, GameCanvas.levelId);
        assertEquals("2,7", cell());
        assertEquals(3, c.player.health);
        assertEquals(3, c.player.usesLeft);
        assertEquals(1, c.items[0]);
    }

    @Test
    public void walksThroughADoor() throws Exception {
        GameCanvas c = newGame();
        step(RIGHT);
        // The first hint waits on cell 3,7. UP there only dismisses it, and the next UP jumps to
        // 5,7.
        hint(UP, "3,7");
        step(UP);
        assertEquals("5,7", cell());
        step(RIGHT);
        step(RIGHT);
        assertEquals("7,10", cell());
        // Under the ledge UP grabs it, DOWN drops back and UP climbs; from its edge UP leaps down.
        waitUntil("the standing pose", 2000, () -> c.player.currentFrame == 0);
        step(LEFT);
        // The hang is not a pose settled accepts, so the test uses press and waits on the hang's
        // cell, 7,8.
        press(UP);
        waitUntil("the hang", 2000, () -> "7,8".equals(cell()));
        assertEquals(47, c.player.currentFrame);
        step(DOWN);
        assertEquals("7,10", cell());
        press(UP);
        waitUntil("the hang", 2000, () -> "7,8".equals(cell()));
        step(UP);
        assertEquals("6,7", cell());
        step(RIGHT);
        step(UP);
        assertEquals("8,10", cell());
        step(RIGHT);
        // A second hint at 9,10 is dismissed by DOWN, and the next DOWN takes the door to level 1.
        // The player arrives at 9,1 on frame 29, which settled counts as holding a ladder.
        hint(DOWN, "9,10");
        door(DOWN, 1);
        assertEquals("9,1", cell());
        assertEquals(29, c.player.currentFrame);
    }

    @Test
    public void fightsAnEnemy() throws Exception {
        GameCanvas c = newGame();
        // Door record 0 sets the player down on level 20. Four steps right reach 5,10, beside its
        // first enemy.
        warp(20, 0);
        for (int i = 0; i < 4; i++) {
            step(RIGHT);
        }
        Fighter enemy = c.sprites[0];
        assertEquals("5,10", cell());
        assertEquals(1, enemy.facing);
        step(FIRE);
        // spawnData[0] turns -2 when the enemy dies.
        waitUntil("the enemy's death", 3000, () -> c.spawnData[0] == -2);
        assertTrue(enemy.done);
        assertEquals(3, c.player.health);
    }

    @Test
    public void throwsAKnifeAtTheLeftEdge() throws Exception {
        GameCanvas c = newGame();
        for (int i = 0; i < 3; i++) {
            step(LEFT);
        }
        assertEquals("0,7", cell());
        // SOFT_LEFT opens the pause menu, DOWN and FIRE switch to knives, and SOFT_RIGHT resumes
        // play.
        press(SOFT_LEFT);
        press(DOWN);
        press(FIRE);
        press(SOFT_RIGHT);
        // FIRE stays held half a second past the throw. The player must then stand and walk again
        // at the left edge.
        Phone.hold(FIRE);
        waitUntil("the throw", 2000, () -> c.player.usesLeft == 2);
        Phone.sleep(500);
        Phone.release(FIRE);
        waitUntil("the player to stand", 2000, Play::settled);
        step(RIGHT);
        step(RIGHT);
        assertEquals("1,7", cell());
    }

    @Test
    public void searchesForAKeyAndOpensALockedDoor() throws Exception {
        GameCanvas c = newGame();
        // Setting the first record of level 20's stage table to -2 lays its enemy dead before the
        // warp, so seven steps right reach the chest cell.
        GameData.stageTable[20][0] = -2;
        warp(20, 0);
        for (int i = 0; i < 7; i++) {
            step(RIGHT);
        }
        // POUND searches the cell: the find goes to items[2], and chestTable[20][0] turns -2 so
        // the chest counts as taken.
        step(POUND);
        assertEquals("\u53d1\u73b0\u7269\u54c1 \u91d1\u94a5\u5319 x1", c.message);
        assertEquals(1, c.items[2]);
        assertEquals(-2, GameData.chestTable[20][0]);
        warp(3, 0);
        // STAR at level 3's door spends the found item and leads to level 2. progress 1 records
        // the opened door.
        door(STAR, 2);
        assertEquals("9,10", cell());
        assertEquals(1, c.progress);
        assertEquals(0, c.items[2]);
    }

    @Test
    public void pauseMenuUsesItemsAndSwitchesWeapons() throws Exception {
        GameCanvas c = newGame();
        press(SOFT_LEFT);
        assertEquals(10, c.screen);
        // The first FIRE opens the item list and the second uses item 0, so health goes from 3 to
        // 4 and the count from 1 to 0.
        press(FIRE);
        assertTrue(c.subMenuOpen);
        press(FIRE);
        assertEquals(4, c.player.health);
        assertEquals(0, c.items[0]);
        press(SOFT_RIGHT);
        assertFalse(c.subMenuOpen);
        press(DOWN);
        press(FIRE);
        assertTrue(GameCanvas.useKnives);
        assertEquals("\u4f7f\u7528\u5315\u9996", GameCanvas.pauseMenu[1]);
        // useKnives is static, so switching back keeps the knife choice from outlasting this test.
        press(FIRE);
        assertFalse(GameCanvas.useKnives);
        press(SOFT_RIGHT);
        assertEquals(4, c.screen);
    }

    @Test
    public void gameOverThenContinue() throws Exception {
        GameCanvas c = newGame();
        // Door record 1 of level 0 puts the player where walking left ends in game over, screen
        // 14, at 4,10.
        warp(0, 1);
        Phone.hold(LEFT);
        screen(14);
        Phone.release(LEFT);
        assertEquals("4,10", cell());
        // SOFT_RIGHT continues from level 0's start with 3 health, and save slot 0 stays 0.
        press(SOFT_RIGHT);
        assertEquals(4, c.screen);
        assertEquals(0, GameCanvas.levelId);
        assertEquals("2,7", cell());
        assertEquals(3, c.player.health);
        assertEquals(0, c.saveSlots[0]);
    }

    @Test
    public void endsAtTheWinCell() throws Exception {
        GameCanvas c = newGame();
        warp(26, 0);
        // Four steps left reach level 26's enemy, which is killed before the last walk.
        step(LEFT);
        for (int i = 0; i < 3; i++) {
            step(LEFT);
        }
        step(FIRE);
        waitUntil("the enemy's death", 3000, () -> c.sprites[0].done);
        for (int i = 0; i < 4; i++) {
            // Nothing ends the loop early. Once the win screen, 12, shows, the remaining presses
            // fall on it and each wait passes at once.
            press(LEFT);
            waitUntil("a step", 2000, () -> c.screen == 12 || settled());
        }
        assertEquals(12, c.screen);
        assertEquals(18, c.saveSlots[0]);
        // SOFT_LEFT is ignored until timer passes 110, and only then returns to the main menu.
        press(SOFT_LEFT);
        assertEquals(12, c.screen);
        waitUntil("the text to fade", 10000, () -> c.timer > 110);
        press(SOFT_LEFT);
        assertEquals(3, c.screen);
    }

    @Test
    public void showsHelpAndAbout() throws Exception {
        GameCanvas c = canvas();
        // Two DOWNs and FIRE open help, screen 5. Four DOWNs stop at page 3, the last, without
        // wrapping.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(5, c.screen);
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        assertEquals(3, c.cursor);
        press(SOFT_RIGHT);
        assertEquals(3, c.screen);
        // From the main menu, three DOWNs and FIRE open about, screen 6.
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(6, c.screen);
        // About's 8 lines fill one page.
        press(DOWN);
        assertEquals(0, c.cursor);
        press(SOFT_RIGHT);
        assertEquals(3, c.screen);
    }
}
