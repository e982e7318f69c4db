/*
 * Loads PNG images from the resource root and cuts a sprite sheet into equal frames, read row by
 * row. splitImage loads the sheet, then draws it at an offset into a new transparent image for
 * each cell.
 */
package com.brideren.assassinate;

import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageUtil {

    static Graphics g;

    public static Image loadImage(String pName) {
        Image img = null;
        try {
            img = Image.createImage("/" + pName + ".png");
        } catch (IOException e) {
            // The error is only printed, so a missing resource yields null.
            System.out.println("create image error!");
        }
        return img;
    }

    public static Image[] splitImage(String pName,
                                     int pWidth, int pHeight) {
        Image img = loadImage(pName);
        int imageWidth = img.getWidth();
        int imageHeight = img.getHeight();
        // One frame per cell: a 64x32 sheet with 32x16 cells gives 4.
        Image[] frames = new Image[(imageWidth * imageHeight) / pWidth / pHeight];
        for (int y = 0; y < imageHeight; y += pHeight) {
            for (int x = 0; x < imageWidth; x += pWidth) {
                // Index is row times columns plus column; for x=32, y=16 that is 16*64/32/16 + 1 =
                // 3.
                frames[(y * imageWidth / pWidth / pHeight) + x / pWidth] = DirectUtils.createImage(pWidth, pHeight, 0x00000000);
                g = frames[(y * imageWidth / pWidth / pHeight) + x / pWidth].getGraphics();
                // The negative offset puts the wanted cell at the frame's origin, and the frame
                // size cuts off the rest.
                g.drawImage(img, -x, -y, Graphics.LEFT | Graphics.TOP);
            }
        }
        g = null;
        img = null;
        System.gc();
        return frames;
    }
}
