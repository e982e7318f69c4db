/*
 * Runs the game as a MIDlet: it builds one AssCanvas, shows it on startApp, and ends itself when
 * exitGame is called.
 */
package com.brideren.assassinate;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class AssMIDlet extends MIDlet{
	Display assDisplay=null;
	AssCanvas assCanvas=null;
	public AssMIDlet(){
		assDisplay=Display.getDisplay(this);
		assCanvas=new AssCanvas(this);
		
	}
	protected void startApp()
			throws MIDletStateChangeException{
		assDisplay.setCurrent(assCanvas);
	}
	protected void pauseApp(){
		
	}
	protected void destroyApp(boolean unconditional){
		this.notifyDestroyed();
		
	}
	/**
	 * Clears the current screen, then destroyApp(true) calls notifyDestroyed.
	 */
	public void exitGame(){
		assDisplay.setCurrent(null);
		destroyApp(true);
	}
}
