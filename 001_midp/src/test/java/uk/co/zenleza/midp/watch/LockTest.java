/*
 * Locks the watch with Lock and then *. While locked, only Unlock is offered, exit is refused and
 * other keys show a hint. Unlock and * then bring back the full menu.
 */
package uk.co.zenleza.midp.watch;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static uk.co.zenleza.midp.Phone.*;

import javax.microedition.midlet.MIDletStateChangeException;

import org.microemu.MIDletBridge;
import org.junit.Test;

public class LockTest {

    @Test
    public void lockThenStarLocksAndUnlockThenStarUnlocks() throws Exception {
        AlarmClock2 clock = (AlarmClock2) startLicensed("AlarmClock");
        command("Lock");
        assertTrue(Face.texts(clock.canvas).contains("Now Press *"));
        keys("*");
        // Once locked, Unlock is the only command.
        menu("Unlock");
        assertTrue(clock.isLocked());
        try {
            // destroyApp(false) must throw while the watch is locked.
            MIDletBridge.getMIDletAccess().destroyApp(false);
            fail("exit allowed while locked");
        } catch (MIDletStateChangeException expected) {
        }
        // Any other key draws the unlock hint.
        keys("0");
        assertTrue(Face.texts(clock.canvas).contains("Press Unlock"));

        command("Unlock");
        keys("*");
        menu("Lock", "Setup", "Alarms", "Exit", "Reset to defaults", "Help", "About", "Uninstall Licence");
        assertTrue(!clock.isLocked());
    }
}
