package com.brideren.assassinate;

import static com.brideren.assassinate.Phone.press;
import static com.brideren.assassinate.Phone.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Plays 002 on the emulator: its canvas, keys that wait for the player's move, and warps. Test
 * classes that extend it share one run of the game, and each test starts at the main menu.
 */
public class Play {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int POUND = 35, STAR = 42;

    static GameCanvas canvas() {
        return (GameCanvas) Phone.current();
    }

    @BeforeClass
    public static void startUp() throws Exception {
        start("memory");
    }

    @Before
    public void backToMenu() throws Exception {
        menu();
    }

    /** Starts 002 as the phone does, RMS in "memory" or "file", and waits for its main menu. */
    static GameCanvas start(String rms) throws Exception {
        Phone.start(128, 128, rms);
        screen(3);
        return canvas();
    }

    static void screen(int screen) throws Exception {
        waitUntil("screen " + screen, 15000, () -> canvas().screen == screen);
    }

    /** From the main menu: 开始游戏, then the story, then play. */
    static GameCanvas newGame() throws Exception {
        press(FIRE);
        screen(13);
        screen(4);
        waitUntil("the player to stand", 2000, Play::settled);
        return canvas();
    }

    /** Back to the main menu from play or the pause menu, through 退出游戏. */
    static void menu() throws Exception {
        GameCanvas c = canvas();
        if (c.screen == 3) {
            return;
        }
        if (c.screen != 10) {
            screen(4);
            press(SOFT_LEFT);
        }
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        screen(3);
    }

    /** Presses a key in play and waits until the player stands, crouches or holds a ladder again. */
    static void step(int key) throws Exception {
        press(key);
        waitUntil("the player to settle", 5000, Play::settled);
    }

    static boolean settled() {
        GameCanvas c = canvas();
        Fighter p = c.player;
        int a = p.currentAction;
        boolean ladder = a == 9 || a == 11 || p.currentFrame == 29;
        return c.screen != 8 && (c.screen != 4 || a == -1 || a == -2 || a == 4 || ladder && p.remainingTicks <= 0);
    }

    /** Sends the player into level through its door record, as a door does, and waits for play. */
    static GameCanvas warp(int level, int record) throws Exception {
        GameCanvas c = canvas();
        c.doorIndex = 0;
        c.spawnIndex = (byte) record;
        c.animCounter = 0;
        GameCanvas.prevLevelId = GameCanvas.levelId;
        GameCanvas.levelId = level;
        c.screen = 8;
        waitUntil("level " + level, 5000, () -> c.screen == 4 && c.prevScreen == 8 && settled());
        return c;
    }

    /** Presses key and waits for play on level. */
    static void door(int key, int level) throws Exception {
        press(key);
        waitUntil("level " + level, 5000, () -> GameCanvas.levelId == level && canvas().screen == 4 && settled());
    }

    /** Waits for the hint on the player's cell, at, and dismisses it with key. */
    static void hint(int key, String at) throws Exception {
        assertEquals(at, cell());
        waitUntil("the hint", 2000, () -> GameCanvas.showingMessage);
        press(key);
        assertFalse(GameCanvas.showingMessage);
    }

    /** The player's cell as "col,row". */
    static String cell() {
        Fighter p = canvas().player;
        return (p.posX >> 4) + "," + (p.posY >> 4);
    }
}
