/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
 * only the members that the game calls, on top of MicroEmulator's MIDP.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;

    int FLIP_VERTICAL = 0x4000;

    /**
     * Draws the image turned counter-clockwise by 0, 90, 180 or 270 degrees, then
     * flipped vertically, then horizontally; the anchor holds for the result.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /** Fills the triangle in the 0xAARRGGBB colour: alpha 0 draws nothing. */
    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
