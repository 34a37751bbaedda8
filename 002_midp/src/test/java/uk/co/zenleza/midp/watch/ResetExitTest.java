/*
 * Checks that Reset to defaults and Exit each act only after OK. With No, the animation mode byte
 * stays 2 and the same MIDlet stays current. With OK, the byte goes back to 0 or the MIDlet is
 * replaced.
 */
package uk.co.zenleza.midp.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static uk.co.zenleza.midp.Phone.*;

import org.microemu.MIDletBridge;
import org.junit.Test;

public class ResetExitTest {

    @Test
    public void resetAndExitActOnlyAfterConfirming() throws Exception {
        WatchApp watch = (WatchApp) startLicensed("uk.co.zenleza.midp.watch.AlarmClock");
        keys("2");
        assertEquals(2, watch.getConfigByte(13));

        command("Reset to defaults");
        shown("Do you want to reset all settings?");
        command("No");
        home();
        assertEquals(2, watch.getConfigByte(13));

        command("Reset to defaults");
        shown("Do you want to reset all settings?");
        command("OK");
        // The reset happens after the dialog returns on the worker, so the byte is polled rather
        // than read at once.
        until(() -> watch.getConfigByte(13) == 0);
        home();

        command("Exit");
        shown("Exit AlarmClock?");
        command("No");
        home();
        assertSame(watch, MIDletBridge.getCurrentMIDlet());

        command("Exit");
        shown("Exit AlarmClock?");
        command("OK");
        // Polls until the bridge no longer reports this MIDlet as current.
        until(() -> MIDletBridge.getCurrentMIDlet() != watch);
        assertNotSame(watch, MIDletBridge.getCurrentMIDlet());
    }
}
