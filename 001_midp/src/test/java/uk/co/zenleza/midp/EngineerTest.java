/*
 * Checks the engineer actions and the engineer prompt against one licensed AlarmClock that all
 * three tests share. The actions are called directly: write, view, licence, save and uninstall.
 * The prompt is reached through the "*1111#" key sequence, and its codes switch logging on and
 * off, which shows in the captured standard output.
 */
package uk.co.zenleza.midp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.zenleza.midp.Phone.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order runs the wipe test last, after the other two have used the licence and the data it
 * clears.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EngineerTest {

    /**
     * Receives everything the log prints, so the tests can search it for written config and for
     * exceptions.
     */
    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private static AbstractMIDlet midlet;

    @BeforeClass
    public static void startBehindTheLicence() throws Exception {
        // Log keeps the System.out it finds when first loaded
        System.setOut(new PrintStream(out, true));
        // Started once for the class, so licence data written by one test is still there in the
        // next.
        midlet = startLicensed("AlarmClock");
    }

    @Test
    public void actionsViewWriteLicenceSaveAndUninstall() throws Exception {
        midlet.runEngineerAction("w25eea1");
        // The view waits on its own dialog, so it runs on another thread and is joined before the
        // next dialog opens.
        Thread view = inBackground(() -> midlet.runEngineerAction("v253"));
        // The view shows the offset and then the bytes from that offset, so the ee a1 that
        // "w25eea1" wrote is followed by a byte still zero.
        assertEquals("25\n ee a1 00\n", text(screen("Engineer View", "ee")));
        command("OK");
        view.join();

        midlet.runEngineerAction("l-30");
        // 86400000 ms is one day, so this is whole days since the epoch; on day 20000 the licence
        // must hold 20030 in the 2 bytes at 29.
        int today = (int) (System.currentTimeMillis() / 86400000L);
        assertEquals(today + 30, AbstractMIDlet.readLong(midlet.getLicenceData(), 29, 2));
        assertEquals(1, midlet.getLicenceData()[35]);

        midlet.runEngineerAction("s");
        // Record 1 of the engineer store must hold the licence data byte for byte, including the
        // 0xee written at 0x25.
        byte[] saved = RecordStore.openRecordStore(midlet.engineerStoreName, false).getRecord(1);
        assertArrayEquals(midlet.getLicenceData(), saved);
        assertEquals((byte) 0xee, saved[0x25]);

        // "ul" asks first; No keeps the licence
        Thread uninstall = inBackground(() -> midlet.runEngineerAction("ul"));
        screen("Uninstall Licence", "WARNING");
        command("No");
        uninstall.join();
        assertEquals(1, midlet.getLicenceData()[35]);
        // No leaves the 4-byte uninstall code at 31 unset and byte 35 still 1.
        assertEquals(0, AbstractMIDlet.readLong(midlet.getLicenceData(), 31, 4));

        try {
            midlet.runEngineerAction("x");
            throw new AssertionError("unknown action accepted");
        } catch (Exception e) {
            // An unknown action is refused by throwing, and the message is checked.
            assertEquals("Invalid code", e.getMessage());
        }

    }

    @Test
    public void keySequenceOpensThePromptAndTheLoggingToggleWritesTheLog() throws Exception {
        keys("*1111#");
        screen("Engineer Mode");
        enter("gpj5101");
        command("OK");
        screen("Engineer Mode", "Code OK");
        command("OK");
        home();
        assertTrue(Log.enabled);
        // With logging on, the restart's config write appears in the captured output.
        restart();
        home();
        until(() -> out.toString().contains("Write Config: 76 01"));

        keys("*1111#");
        screen("Engineer Mode");
        enter("notacode");
        command("OK");
        screen("Engineer Mode", "Invalid Code!");
        // The refused code leaves an exception in the log.
        assertTrue(out.toString().contains("Exception"));
        command("OK");
        home();

        keys("*1111#");
        screen("Engineer Mode");
        enter("gpj101");
        command("OK");
        screen("Engineer Mode", "Code OK");
        command("OK");
        home();
        assertFalse(Log.enabled);
        int logged = out.size();
        restart();
        home();
        // With logging off, a restart prints nothing more.
        assertEquals(logged, out.size());
    }

    @Test
    public void wipeActionDeletesTheLicenceData() throws Exception {
        midlet.runEngineerAction("w25ee");
        midlet.runEngineerAction("d");
        assertEquals(0, midlet.getLicenceData()[35]);
        assertEquals(0, midlet.getLicenceData()[0x25]);
        // the fresh data is unlicensed, so the licence prompt comes back
        screen("Licence");
    }
}
