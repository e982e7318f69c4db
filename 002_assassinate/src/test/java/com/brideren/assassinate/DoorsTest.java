package com.brideren.assassinate;

import static com.brideren.assassinate.Phone.press;
import static com.brideren.assassinate.Phone.waitUntil;
import static com.brideren.assassinate.Play.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Every door record of the 27 screens, used by its key, lands on its pair's arrival cell. */
public class DoorsTest {

    @Test
    public void everyDoorLeadsToItsPair() throws Exception {
        start("memory");
        GameCanvas c = newGame();
        c.dialogs = null;
        for (byte[] s : GameData.stageTable) {
            // Enemies lie dead and spikes have no length, so nothing stops the walk.
            for (int i = 0; i < s.length; i += 4) {
                if (s[i] > 3) {
                    s[i + 3] = 0;
                } else {
                    s[i] = (byte) -s[i];
                }
            }
        }
        byte[][] doors = new GameData().eventTable;
        int count = 0;
        for (int level = 0; level < 27; level++) {
            for (int k = 0; k < doors[level].length; k += 8) {
                byte[] d = doors[level];
                int type = d[k + 1];
                if (type == 14 || type == 15) {
                    continue;
                }
                warp(level, k / 8);
                c.progress = 15;
                if (type != 0 && c.player.currentFrame == 40) {
                    // A ladder's action outlasts the arrival by one tick; UP stands up only once crouched.
                    waitUntil("the crouch", 2000, () -> c.player.currentAction == 4);
                    step(UP);
                }
                int key = type == 1 ? UP : type == 2 ? (d[k + 2] == 0 ? LEFT : RIGHT) : type > 2 ? STAR
                        : d[k + 3] == 0 ? UP : DOWN;
                int to = d[k + 4];
                byte[] t = doors[to];
                int arrival = d[k + 5] * 8;
                String cell = t[arrival + 6] + "," + t[arrival + 7];
                String where = "door " + k / 8 + " of " + level + " to " + cell + " of " + to;
                assertEquals(where, level, t[arrival + 4]);
                press(key);
                waitUntil(where, 5000, () -> GameCanvas.levelId == to && c.screen == 4 && cell.equals(cell()) && settled());
                count++;
            }
        }
        assertEquals(52, count);
    }
}
