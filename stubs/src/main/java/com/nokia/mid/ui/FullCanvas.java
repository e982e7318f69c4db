/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
 * only the members that the game calls, on top of MicroEmulator's MIDP.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }

    /**
     * The digits 2, 4, 5, 6 and 8 steer as on the Nokia phones; every other key
     * keeps the emulator's mapping.
     */
    public int getGameAction(int keyCode) {
        int action = super.getGameAction(keyCode);
        if (action != 0) {
            return action;
        }
        switch (keyCode) {
        case KEY_NUM2:
            return UP;
        case KEY_NUM4:
            return LEFT;
        case KEY_NUM5:
            return FIRE;
        case KEY_NUM6:
            return RIGHT;
        case KEY_NUM8:
            return DOWN;
        default:
            return 0;
        }
    }
}
