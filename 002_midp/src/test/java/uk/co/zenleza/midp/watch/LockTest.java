/*
 * Locks the licensed AlarmClock face and checks the lock flow. Lock asks for *, and * leaves only
 * Unlock on the menu and makes destroyApp refuse. Another key shows an unlock hint, and Unlock
 * followed by * restores the full menu.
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
        WatchApp watch = (WatchApp) startLicensed("uk.co.zenleza.midp.watch.AlarmClock");
        command("Lock");
        assertTrue(Face.texts(watch.canvas).contains("Now Press *"));
        keys("*");
        menu("Unlock");
        assertTrue(watch.isLocked());
        try {
            // With false the MIDlet may refuse to be destroyed, and while locked it is expected to
            // throw MIDletStateChangeException.
            MIDletBridge.getMIDletAccess().destroyApp(false);
            fail("exit allowed while locked");
        } catch (MIDletStateChangeException expected) {
        }
        keys("0");
        assertTrue(Face.texts(watch.canvas).contains("Press Unlock"));

        command("Unlock");
        keys("*");
        menu("Exit", "About", "Lock", "Help", "Setup", "Alarms", "Reset to defaults");
        assertTrue(!watch.isLocked());
    }
}
