package com.brideren.assassinate;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Tiles of the 27 screens, [screen][row][col], read from /mapdata.png: 121 bytes a screen, rows of
 * 11 from the top.
 */
public class MapInfo {
	byte[][][] mapData = new byte[27][11][11];

	public MapInfo() {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/mapdata.png"));
			for (int i = 0; i < mapData.length; i++) {
				for (int j = 0; j < 11; j++) {
					in.readFully(mapData[i][j]);
				}
			}
			in.close();
		} catch (IOException e) {
			System.out.println("read map error!");
		}
	}
}
