/*
 * MIDlet entry point: the constructor shows a new AssCanvas, which is given this MIDlet, on the
 * display; exitGame ends the application.
 */
package com.brideren.assassinate;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class AssMIDlet extends MIDlet
{

    Display  assDisplay;
    AssCanvas assCanvas;

    public AssMIDlet()
    {
        assDisplay = Display.getDisplay(this);
        assCanvas = new AssCanvas(this);
        assDisplay.setCurrent(assCanvas);

    }

    protected void startApp() throws MIDletStateChangeException {}
    protected void pauseApp() {}
    protected void destroyApp(boolean unconditional)
    {
        // Signals the platform that the MIDlet has been destroyed, whatever the unconditional flag
        // says.
        notifyDestroyed();
    }

    public void exitGame()
    {
        destroyApp(true);
    }
}
