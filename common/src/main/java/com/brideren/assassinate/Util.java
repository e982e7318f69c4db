/*
 * Loads PNG resources from the jar root and cuts sprite sheets into equal frames ordered left to
 * right, top to bottom; the single loader returns null on IOException.
 */
package com.brideren.assassinate;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Util {
	//创建只有一张图片的图片
	public static Image myCreateImage(String nameString) {
		Image image=null;
		try {
			image=Image.createImage("/"+nameString+".png");
		} catch (IOException e) {
			System.out.println("create image error!"+nameString);
		}
		return image;
	}
	//创建有多张图片的图片
	public static Image[] myCreateImage(String nameString,int imageWidth
			,int imageHeight) {
		Image myImage=myCreateImage(nameString);
		int imageAllWidth=myImage.getWidth();
		int imageAllHeight=myImage.getHeight();
		Image image[]=new Image[imageAllWidth*imageAllHeight/imageWidth/imageHeight];
		int ix=0;
		int iy=0;
		int i=0;
		for(iy=0;iy<imageAllHeight;iy=iy+imageHeight) {
			for(ix=0;ix<imageAllWidth;ix=ix+imageWidth) {
				// Row-major slot: a 64x32 sheet of 16x16 frames at ix=32, iy=16 gives 4+2=6.
				i=iy*imageAllWidth/imageWidth/imageHeight+ix/imageWidth;
				image[i]=Image.createImage(myImage, ix, iy,imageWidth
						,imageHeight, 0);
			}
		}
		myImage=null;
		System.gc();
		return image;
	}
}
