/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
 * DirectGraphics drawn through the MIDP Graphics it wraps, so translate and clip hold.
 */
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;

class DirectGraphicsImpl implements DirectGraphics {

    /** The matrices (a, b, c, d) of the Sprite transforms 0 to 7, with x' = ax + by, y' = cx + dy. */
    private static final int[][] SPRITE_MATRICES = {
        {1, 0, 0, 1}, {1, 0, 0, -1}, {-1, 0, 0, 1}, {-1, 0, 0, -1},
        {0, 1, 1, 0}, {0, -1, 1, 0}, {0, 1, -1, 0}, {0, -1, -1, 0}
    };

    private final Graphics g;

    DirectGraphicsImpl(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = toSpriteTransform(manipulation);
        if (transform == 0) {
            g.drawImage(img, x, y, anchor);
        } else {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int alpha = argbColor >>> 24;
        if (alpha == 0) {
            return;
        }
        int color = g.getColor();
        if (alpha == 0xFF || !(g instanceof J2SEDisplayGraphics)) {
            g.setColor(argbColor & 0xFFFFFF);
            g.fillTriangle(x1, y1, x2, y2, x3, y3);
        } else {
            Graphics2D g2 = ((J2SEDisplayGraphics) g).getGraphics();
            g2.setColor(new Color(argbColor, true));
            g2.fillPolygon(new int[] {x1, x2, x3}, new int[] {y1, y2, y3}, 3);
        }
        g.setColor(color);
    }

    /** Turns counter-clockwise first, then flips vertically, then horizontally. */
    static int toSpriteTransform(int manipulation) {
        int[] m;
        switch (manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL)) {
        case 0:
            m = new int[] {1, 0, 0, 1};
            break;
        case 90:
            m = new int[] {0, 1, -1, 0};
            break;
        case 180:
            m = new int[] {-1, 0, 0, -1};
            break;
        case 270:
            m = new int[] {0, -1, 1, 0};
            break;
        default:
            throw new IllegalArgumentException("manipulation " + manipulation);
        }
        if ((manipulation & FLIP_VERTICAL) != 0) {
            m[2] = -m[2];
            m[3] = -m[3];
        }
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
            m[0] = -m[0];
            m[1] = -m[1];
        }
        for (int t = 0;; t++) {
            int[] s = SPRITE_MATRICES[t];
            if (s[0] == m[0] && s[1] == m[1] && s[2] == m[2] && s[3] == m[3]) {
                return t;
            }
        }
    }
}
