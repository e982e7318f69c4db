/*
 * Checks 002's combat and drawing by key presses: corpses that stay drawn, the knife's and the
 * stab's reach, enemy blows, a screen's extra tiles and crouched attacks. count paints the canvas
 * into an off-screen 128 by 128 image and counts the pixels that exactly match one colour sampled
 * from a sprite or tile sheet. A test uses that count to tell whether a graphic is on screen.
 */
package com.brideren.assassinate;

import static com.brideren.assassinate.Phone.press;
import static com.brideren.assassinate.Phone.waitUntil;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** 002's combat and drawing, where slips had been: corpses, knife and stab reach, extras, crouched attacks. */
public class SlipsTest extends Play {

    /** Paints the canvas as the screen shows it and counts the pixels of the colour at (x, y) of image. */
    static int count(Image image, int x, int y) {
        // A single pixel of the image at (x, y) gives the colour to look for.
        int[] one = new int[1];
        image.getRGB(one, 0, 1, x, y, 1, 1);
        Image screen = Image.createImage(128, 128);
        // paint draws into the off-screen image's graphics, so the count sees the same frame the
        // display would show.
        canvas().paint(screen.getGraphics());
        int[] all = new int[128 * 128];
        screen.getRGB(all, 0, 128, 0, 0, 128, 128);
        int n = 0;
        for (int p : all) {
            // The match is on the whole ARGB value, so count returns 0 when the colour appears
            // nowhere.
            n += p == one[0] ? 1 : 0;
        }
        return n;
    }

    @Test
    public void killedEnemiesLieDrawn() throws Exception {
        GameCanvas c = newGame();
        warp(20, 0);
        for (int i = 0; i < 4; i++) {
            step(RIGHT);
        }
        step(FIRE);
        // Once spawnData[0] turns -2, any pixel with the colour at (0, 0) of actorSprites[2] shows
        // that the body is still drawn.
        waitUntil("the corpse", 3000, () -> c.spawnData[0] == -2);
        assertTrue(count(GameCanvas.actorSprites[2], 0, 0) > 0);
    }

    @Test
    public void knivesPassUnderAnEnemyOnALedge() throws Exception {
        GameCanvas c = newGame();
        warp(10, 0);
        step(UP);
        // This picks the second item in the pause menu before leaving it; FIRE then throws, and
        // each throw uses one of usesLeft.
        press(SOFT_LEFT);
        press(DOWN);
        press(FIRE);
        press(SOFT_RIGHT);
        Fighter enemy = c.sprites[0];
        // posY >> 4 turns the pixel y into a cell row, so the enemy stands on row 7.
        assertEquals(7, enemy.posY >> 4);
        waitUntil("the enemy to stop at a ledge end", 5000, () -> enemy.currentAction == -1);
        step(FIRE);
        waitUntil("the knife to land", 2000, () -> GameCanvas.projectile[0] == 0);
        assertEquals(2, c.player.usesLeft);
        // The knife came down beyond the enemy's x plus 7, so it passed under him, and he is
        // neither in action 28 nor done.
        assertTrue(GameCanvas.projectile[1] > enemy.posX + 7);
        assertFalse(enemy.currentAction == 28 || enemy.done);
    }

    @Test
    public void stabReachesAnEnemyFacingThePlayer() throws Exception {
        GameCanvas c = newGame();
        warp(23, 0);
        for (int i = 0; i < 5; i++) {
            step(LEFT);
        }
        step(RIGHT);
        Fighter enemy = c.sprites[0];
        // After the step back right both share one x, and the enemy faces -1; a single stab takes
        // his health to 1.
        assertEquals(enemy.posX, c.player.posX);
        assertEquals(-1, enemy.facing);
        step(FIRE);
        assertEquals(1, enemy.health);
    }

    @Test
    public void enemyBlowReachesAPlayerFacingIt() throws Exception {
        GameCanvas c = newGame();
        warp(21, 0);
        assertEquals(1, c.player.facing);
        // 8 pixels in front of the guard, facing it: its lunge carries it past him.
        c.player.posX = c.sprites[0].posX - 8;
        // The player's health dropping to 2 marks exactly one blow.
        waitUntil("the blow", 2000, () -> c.player.health == 2);
    }

    @Test
    public void screen26ExtrasAreDrawnWithItsRoomOnly() throws Exception {
        Image tiles = Image.createImage("/mapcell.png");
        GameCanvas c = newGame();
        warp(19, 1);
        press(UP);
        assertEquals(8, c.screen);
        c.camX = 0;
        // The camera is pinned at (0, -64) both times, so the two counts cover the same area.
        c.camY = -64;
        assertEquals(0, count(tiles, 8, 8));
        screen(4);
        press(UP);
        assertEquals(19, GameCanvas.levelId);
        c.camX = 0;
        c.camY = -64;
        // Inside the room the tile colour from (8, 8) of mapcell.png fills 256 pixels, while the
        // earlier count shows none.
        assertEquals(256, count(tiles, 8, 8));
    }

    @Test
    public void fireWhileCrouchedStabsOrThrows() throws Exception {
        GameCanvas c = newGame();
        step(DOWN);
        press(FIRE);
        // FIRE while crouched starts action 24, which leads into action 4; with the knife chosen,
        // FIRE starts action 26 instead.
        assertEquals(24, c.player.currentAction);
        waitUntil("the stab", 2000, () -> c.player.currentAction == 4);
        press(SOFT_LEFT);
        press(DOWN);
        press(FIRE);
        press(SOFT_RIGHT);
        press(FIRE);
        assertEquals(26, c.player.currentAction);
        waitUntil("the throw", 2000, () -> c.player.usesLeft == 2);
        // The thrown knife's row, projectile[2] >> 4, is 6.
        assertEquals(6, GameCanvas.projectile[2] >> 4);
    }
}
