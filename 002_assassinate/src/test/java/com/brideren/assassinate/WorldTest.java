/*
 * Checks the world's static tables without running the game: LevelData's move masks, the raw tile
 * bytes read from /mapdata.png, and GameData's event, stage, chest and hint records. The helpers
 * move, floor, fall, door and targets turn these tables into the cells the player can reach. The
 * first test checks each cell's mask, the second checks that arrivals, enemies, goods and hints
 * sit on usable cells. The third walks breadth-first from the start and opens locked door types
 * one round at a time.
 */
package com.brideren.assassinate;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The world's tables against the rules that keep the game thread alive and the world playable:
 * LevelData's move masks, the tiles of /mapdata.png and GameData's doors, enemies, goods and
 * hints.
 */
public class WorldTest {

    /**
     * The masks are stored top row first, as [level][10 - row][col].
     */
    static final int[][][] MOVES = new LevelData().collisionMaps;
    static final GameData DATA = new GameData();
    /**
     * The buffer holds 27 screens of 121 bytes, 11 columns by 11 rows, indexed as level * 121 +
     * row * 11 + col. The file is read as raw bytes, not decoded as an image.
     */
    static final byte[] TILES = new byte[27 * 121];

    static {
        try (DataInputStream in = new DataInputStream(WorldTest.class.getResourceAsStream("/mapdata.png"))) {
            // readFully throws if the file holds fewer bytes than the buffer.
            in.readFully(TILES);
        } catch (Exception e) {
            // A static initialiser cannot throw checked exceptions; if it fails here the class
            // does not load and every test errors.
            throw new RuntimeException(e);
        }
    }

    /** Masks whose keys take exactly one pattern: DOWN, RIGHT, crouched RIGHT, LEFT, crouched LEFT, UP. */
    static final int[] KEYS = {0xA, 0x300, 0x600, 0x300000, 0x600000, 0x1F810, 0x1F800010};

    static int move(int level, int col, int row) {
        // Rows outside 0 to 10 read as 0, so callers may probe row -1 or 11 without an index
        // error; the column is not checked.
        return row < 0 || row > 10 ? 0 : MOVES[level][10 - row][col];
    }

    static boolean floor(int level, int col, int row) {
        int t = TILES[level * 121 + row * 11 + col];
        // Bytes are signed, so values of 128 and up read negative and never count as floor; floor
        // tiles are 0 to 23 and 29.
        return t >= 0 && t <= 23 || t == 29;
    }

    /** The first floor row at or below row in col, 11 if none. */
    static int fall(int level, int col, int row) {
        // For example, with floor only at row 10 in a column, a search from row 7 returns 10, and
        // with no floor at all it returns 11.
        while (row <= 10 && !floor(level, col, row)) {
            row++;
        }
        return row;
    }

    /** The type of level's door record whose trigger is (col, row), -1 if none. */
    static int door(int level, int col, int row) {
        byte[] d = DATA.eventTable[level];
        // Each record is 8 bytes, with the type in byte 1 and the trigger column and row in bytes
        // 2 and 3; the first match wins.
        for (int k = 0; k < d.length; k += 8) {
            if (d[k + 2] == col && d[k + 3] == row) {
                return d[k + 1];
            }
        }
        return -1;
    }

    /** Cells the masks move the player to from (col, row), as {col, row} pairs. */
    static int[][] targets(int level, int col, int row) {
        int v = move(level, col, row);
        int[][] all = {
            {0x500, col + 1, row}, {0x500000, col - 1, row}, {0x800, col + 2, row}, {0x800000, col - 2, row},
            {0x200, col + 1, -1}, {0x200000, col - 1, -1}, {0x8, col, row + 1}, {0x10, col, row - 1}};
        // A HashSet of int[] compares arrays by identity, so equal cells are not merged; callers
        // only loop over the result.
        Set<int[]> out = new HashSet<>();
        for (int[] m : all) {
            if ((v & m[0]) != 0) {
                // A fall target off the grid, at column -1 or 11, keeps the current row; the
                // caller's column check then fails instead of fall indexing out of range.
                int r = m[2] >= 0 ? m[2] : m[1] < 0 || m[1] > 10 ? row : fall(level, m[1], row);
                out.add(new int[] {m[1], r});
            }
        }
        return out.toArray(new int[0][]);
    }

    @Test
    public void masksKeepThePlayerOnTheGridAndOnFloors() {
        for (int level = 0; level < 27; level++) {
            for (int row = 0; row <= 10; row++) {
                for (int col = 0; col <= 10; col++) {
                    int v = move(level, col, row);
                    String at = level + ":" + col + "," + row;
                    // A ledge grab's code fills one field, 0xF000 (0xF000000 facing left): one pattern.
                    int one = v & ~0xF00F000 | ((v & 0xF000) != 0 ? 0x1000 : 0) | ((v & 0xF000000) != 0 ? 0x1000000 : 0);
                    // Each KEYS mask groups the bits one key can trigger, and at most one may be
                    // set in a cell so a press has a single meaning.
                    for (int key : KEYS) {
                        assertTrue(at + " key mask " + Integer.toHexString(key), Integer.bitCount(one & key) <= 1);
                    }
                    // A cell with any of the 0x100101 bits must be a floor tile, unless both 0x8
                    // and 0x10 are set.
                    if ((v & 0x100101) != 0 && (v & 0x18) != 0x18) {
                        assertTrue(at + " stands on no floor", floor(level, col, row));
                    }
                    for (int[] t : targets(level, col, row)) {
                        String to = at + " to " + t[0] + "," + t[1];
                        assertTrue(to, t[0] >= 0 && t[0] <= 10);
                        // A target may leave the grid or land on a cell with no moves only when it
                        // is a door of type 0 or 14.
                        boolean exit = door(level, t[0], t[1]) == 0 || door(level, t[0], t[1]) == 14;
                        assertTrue(to, exit || t[1] >= 0 && t[1] <= 10 && move(level, t[0], t[1]) != 0);
                    }
                }
            }
        }
    }

    @Test
    public void arrivalsEnemiesGoodsAndHintsLieWhereThePlayerCanBe() {
        for (int level = 0; level < 27; level++) {
            byte[] d = DATA.eventTable[level];
            for (int k = 0; k < d.length; k += 8) {
                // Bytes 6 and 7 of a door record are where the player arrives through it.
                int v = move(level, d[k + 6], d[k + 7]);
                String at = "door " + k / 8 + " of " + level;
                if (d[k + 1] == 0) {
                    // Down through a hatch the player arrives crouched, up a ladder he holds on.
                    assertEquals(at, d[k + 7] == 10 ? 0xC : 0x18, v & (d[k + 7] == 10 ? 0xE : ~0));
                } else if (d[k + 1] < 14) {
                    // Arrivals of types 1 to 13 must be a floor cell with moves; types 14 and up
                    // are not checked.
                    assertTrue(at, v != 0 && floor(level, d[k + 6], d[k + 7]));
                }
            }
            byte[] s = GameData.stageTable[level];
            for (int i = 0; i < s.length; i += 4) {
                // Falling spikes (type 5) drop through every row; enemies and ground spikes stand.
                for (int col = s[i + 1]; s[i] < 5 && col < s[i + 1] + (s[i] == 4 ? s[i + 3] : 1); col++) {
                    assertTrue("stage " + level + " record " + i / 4, s[i + 2] >= 2 && floor(level, col, s[i + 2]));
                }
            }
            byte[] w = GameData.chestTable[level];
            for (int i = 0; i < w.length; i += 3) {
                // Chest records are 3 bytes: type, column and row.
                assertNotEquals("goods of " + level, 0, move(level, w[i + 1], w[i + 2]));
            }
        }
        byte[] hints = DATA.actionTable;
        for (int i = 0; i < hints.length; i += 3) {
            // Hint records are 3 bytes: screen, column and row.
            assertNotEquals("hint " + i / 3, 0, move(hints[i], hints[i + 1], hints[i + 2]));
        }
    }

    @Test
    public void everyScreenAndTheWinAreReachedFromTheStartWithTheFourKeys() {
        // Bit type - 3 of open marks a door type from 3 to 11 as unlocked for this round.
        int open = 0;
        while (true) {
            Set<String> seen = new HashSet<>();
            Set<Integer> levels = new HashSet<>();
            Set<Integer> locked = new HashSet<>();
            Set<String> keys = new HashSet<>();
            boolean won = false;
            Deque<int[]> queue = new ArrayDeque<>();
            // The walk starts on screen 0 at column 2, row 7.
            queue.add(new int[] {0, 2, 7});
            while (!queue.isEmpty()) {
                int[] p = queue.poll();
                // The key "level:col,row" ensures each cell is expanded only once per round.
                if (!seen.add(p[0] + ":" + p[1] + "," + p[2])) {
                    continue;
                }
                int level = p[0];
                levels.add(level);
                byte[] w = GameData.chestTable[level];
                for (int i = 0; i < w.length; i += 3) {
                    // A type 2 chest counts when the player stands on its cell or one column to
                    // its right. It is keyed by screen and record offset, so each key counts only
                    // once.
                    if (w[i] == 2 && w[i + 2] == p[2] && (w[i + 1] == p[1] || w[i + 1] == p[1] - 1)) {
                        keys.add(level + ":" + i);
                    }
                }
                byte[] d = DATA.eventTable[level];
                boolean dead = false;
                for (int k = 0; k < d.length; k += 8) {
                    int type = d[k + 1];
                    // A type 1 door also triggers from the column to the right of its trigger.
                    boolean on = d[k + 3] == p[2] && (d[k + 2] == p[1] || type == 1 && d[k + 2] == p[1] - 1);
                    if (!on) {
                        continue;
                    }
                    // Type 14 stops further moves from this cell, and type 15 is the win.
                    dead |= type == 14;
                    won |= type == 15;
                    // A locked type is recorded but not followed; any other door below 14 is
                    // followed.
                    if (type >= 3 && type <= 11 && (open & 1 << type - 3) == 0) {
                        locked.add(type);
                    } else if (type < 14) {
                        byte[] t = DATA.eventTable[d[k + 4]];
                        // The door leads to screen byte 4, and the arrival cell is bytes 6 and 7
                        // of that screen's record number byte 5.
                        queue.add(new int[] {d[k + 4], t[d[k + 5] * 8 + 6], t[d[k + 5] * 8 + 7]});
                    }
                }
                // Rows -1 and 11 come only from door exits and are not expanded by the masks.
                if (!dead && p[2] >= 0 && p[2] <= 10) {
                    for (int[] t : targets(level, p[1], p[2])) {
                        queue.add(new int[] {level, t[0], t[1]});
                    }
                }
            }
            // The walk ends when nothing is locked or when the keys found equal the doors already
            // opened, leaving no spare key for another door.
            if (locked.isEmpty() || keys.size() == Integer.bitCount(open)) {
                assertEquals(27, levels.size());
                assertTrue(won);
                assertEquals(4, keys.size());
                assertEquals(0x0F, open);
                return;
            }
            // One key opens one door pair; the next round walks on through it.
            open |= 1 << locked.iterator().next() - 3;
        }
    }
}
