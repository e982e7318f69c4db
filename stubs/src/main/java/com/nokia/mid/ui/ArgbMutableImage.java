/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
 * the mutable image with an alpha channel that DirectUtils.createImage makes.
 * MicroEmulator draws every mutable image through J2SEMutableImage.getImage(),
 * so this one hands it an ARGB picture in place of the emulator's opaque one.
 */
package com.nokia.mid.ui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

class ArgbMutableImage extends J2SEMutableImage {

    private final BufferedImage img;

    ArgbMutableImage(int width, int height, int argb) {
        super(1, 1);
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
        img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                img.setRGB(x, y, argb);
            }
        }
    }

    public Graphics getGraphics() {
        Graphics2D g2 = img.createGraphics();
        g2.setClip(0, 0, img.getWidth(), img.getHeight());
        Graphics g = new J2SEDisplayGraphics(g2, this);
        g.setColor(0);
        return g;
    }

    public int getWidth() {
        return img.getWidth();
    }

    public int getHeight() {
        return img.getHeight();
    }

    public java.awt.Image getImage() {
        return img;
    }
}
