/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
 * only the members that the game calls, on top of MicroEmulator's MIDP.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphicsImpl(g);
    }

    /** A mutable image with an alpha channel, filled with argb (0: fully transparent). */
    public static Image createImage(int width, int height, int argb) {
        return new ArgbMutableImage(width, height, argb);
    }
}
