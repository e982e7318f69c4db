package com.brideren.assassinate;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the module's AssMIDlet on MicroEmulator's headless device in this JVM, with
 * RMS in memory, and presses keys on the canvas that it shows. The build gives each
 * test class a JVM of its own, so that no game thread outlives its class.
 */
public class Phone {

    private static MIDlet midlet;

    private static String[] args;

    /** Starts AssMIDlet as the emulator does, with RMS in memory, and returns it. */
    public static MIDlet start(int width, int height) throws Exception {
        return start(width, height, "memory");
    }

    /**
     * Starts AssMIDlet with RMS in "memory" or in "file"s under a new home folder,
     * which lasts across restart().
     */
    public static MIDlet start(int width, int height, String rms) throws Exception {
        if ("file".equals(rms)) {
            System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        }
        args = new String[] {"--appclassloader", "system", "--rms", rms,
                "--resizableDevice", String.valueOf(width), String.valueOf(height),
                "com.brideren.assassinate.AssMIDlet"};
        return restart();
    }

    /** Starts AssMIDlet again, as the phone does after the last one ended. */
    public static MIDlet restart() throws Exception {
        Headless.main(args);
        midlet = MIDletBridge.getCurrentMIDlet();
        waitUntil("the MIDlet's canvas", 5000, () -> current() != null);
        return midlet;
    }

    /** The displayable that the MIDlet put on the Display. */
    public static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    public static void press(int keyCode) {
        key("keyPressed", keyCode);
        key("keyReleased", keyCode);
    }

    public static void hold(int keyCode) {
        key("keyPressed", keyCode);
    }

    public static void release(int keyCode) {
        key("keyReleased", keyCode);
    }

    private static void key(String method, int keyCode) {
        try {
            Method m = Canvas.class.getDeclaredMethod(method, int.class);
            m.setAccessible(true);
            m.invoke(current(), keyCode);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the condition holds; fails after the timeout. */
    public static void waitUntil(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
