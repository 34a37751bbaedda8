/*
 * Drives the engineer prompt and the engineer actions of a licensed AlarmClock through Phone, then
 * checks the engineer data array and its saved record-store copy. The key sequence opens a code
 * prompt that refuses a wrong code. The actions then write, view, set the expiry, save, reject an
 * unknown letter and clear. Each result is checked through getEngineerData, readLittleEndian or
 * the record store.
 */
package uk.co.zenleza.midp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static uk.co.zenleza.midp.Phone.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class EngineerTest {

    @Test
    public void keySequenceOpensThePromptAndTheActionsEditTheLicenceData() throws Exception {
        AbstractMIDlet midlet = startLicensed("uk.co.zenleza.midp.watch.AlarmClock");
        // Phone.keys waits for each key to be handled before the next, so the screen check below
        // sees the effect of the whole sequence.
        keys("*1111#");
        screen("Engineer Mode");
        enter("notacode");
        command("OK");
        screen("Engineer Mode", "Invalid Code!");
        command("OK");
        home();

        // bytes from 32 on are randomised at each save
        midlet.executeEngineerCommand("w18eea1");
        // The view action waits on its dialog until OK is chosen, so it runs on a thread of its
        // own and is joined before the next dialog can appear.
        Thread view = inBackground(() -> midlet.executeEngineerCommand("v182"));
        assertEquals("18\n ee a1\n", text(screen("Engineer View", "ee")));
        command("OK");
        view.join();

        midlet.executeEngineerCommand("l-30");
        // Days since the epoch: milliseconds divided by 86400000, the milliseconds in one day,
        // compared with the two little-endian bytes at offset 29.
        int today = (int) (System.currentTimeMillis() / 86400000L);
        assertEquals(today + 30, AbstractMIDlet.readLittleEndian(midlet.getEngineerData(), 29, 2));

        midlet.executeEngineerCommand("s");
        byte[] saved = RecordStore.openRecordStore(midlet.engineerStoreName, false).getRecord(1);
        assertArrayEquals(midlet.getEngineerData(), saved);
        // The saved record matches memory, and offset 0x18 still holds the ee written above, below
        // the randomised range.
        assertEquals((byte) 0xee, saved[0x18]);

        try {
            // An unknown action letter is expected to throw with the message "Invalid code", not
            // to be ignored.
            midlet.executeEngineerCommand("x");
            throw new AssertionError("unknown action accepted");
        } catch (Exception e) {
            assertEquals("Invalid code", e.getMessage());
        }

        // "d" is expected to zero both the byte written at 0x18 and the four bytes from offset 11.
        midlet.executeEngineerCommand("d");
        assertEquals(0, midlet.getEngineerData()[0x18]);
        assertEquals(0, AbstractMIDlet.readLittleEndian(midlet.getEngineerData(), 11, 4));
    }
}
