package com.brideren.assassinate;

import static com.brideren.assassinate.Phone.press;
import static com.brideren.assassinate.Play.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/**
 * One run with the store in files: no save to load at first, the pause menu's exit saves, the
 * main menu quits, and the next start loads the save. The tests run in name order, each going
 * on from the last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    static MIDlet midlet;

    @BeforeClass
    public static void startUp() throws Exception {
        start("file");
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    static int record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("Assassinate", false);
        byte[] b = store.getRecord(id);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(b)).readInt();
    }

    @Test
    public void a_loadIsRefusedWithoutASave() throws Exception {
        GameCanvas c = canvas();
        assertEquals(0, c.saveSlots[0]);
        press(DOWN);
        press(FIRE);
        assertEquals(3, c.screen);
    }

    @Test
    public void b_pauseMenuExitSavesTheCheckpoint() throws Exception {
        press(UP);
        GameCanvas c = newGame();
        assertEquals(0, record(1));
        warp(7, 0);
        c.progress = 1;
        press(SOFT_LEFT);
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(3, c.screen);
        assertEquals(3, record(1));
        assertEquals(1, record(3));
    }

    @Test
    public void c_quitEndsTheProgram() throws Exception {
        GameCanvas c = canvas();
        press(UP);
        assertEquals(4, c.cursor);
        // The program ends on the press, so there is no canvas left for the release.
        Phone.hold(FIRE);
        assertFalse(c.running);
        assertNull(c.gameThread);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void d_loadsTheSaveOnTheNextStart() throws Exception {
        Phone.restart();
        screen(3);
        GameCanvas c = canvas();
        assertEquals(3, c.saveSlots[0]);
        press(DOWN);
        press(FIRE);
        screen(4);
        assertEquals(3, GameCanvas.levelId);
        assertEquals("1,10", cell());
        assertEquals(1, c.progress);
    }
}
