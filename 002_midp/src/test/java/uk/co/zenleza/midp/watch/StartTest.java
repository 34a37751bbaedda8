/*
 * Starts AlarmClock without a licence and checks the notice, the face's menu including Licence,
 * and the app name. It then checks, for AlarmClock and three other watch MIDlets, the default
 * style, enabled style mask, alarm count and config byte 10.
 */
package uk.co.zenleza.midp.watch;

import static org.junit.Assert.assertEquals;
import static uk.co.zenleza.midp.Phone.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheLicenceNoticeThenTheFaceWithItsMenu() throws Exception {
        WatchApp watch = (WatchApp) start("uk.co.zenleza.midp.watch.AlarmClock");
        shown("You must enter a licence key to continue using this application.");
        command("OK");
        screen(WatchCanvas.class);
        menu("Exit", "About", "Lock", "Help", "Setup", "Alarms", "Reset to defaults", "Licence");
        assertEquals("AlarmClock", watch.getAppName());

        // {style, enabled styles mask, alarm count} of a fresh install of each MIDlet
        assertDefaults(watch, 1, 3, 6);
        // These three are built with new rather than started, so only the defaults their
        // construction sets are read.
        assertDefaults(new BlackMagic(), 2, 4, 0);
        assertDefaults(new Classic(), 1, 2, 0);
        assertDefaults(new Luminesc(), 0, 1, 0);
    }

    private static void assertDefaults(WatchApp watch, int style, int styles, int alarms) {
        assertEquals(style, watch.getConfigByte(4));
        assertEquals(styles, watch.getConfigByte(9));
        assertEquals(alarms, watch.getAlarmCount());
        // getAlarms is read only when hasAlarms is true, so a MIDlet without alarms counts as 0.
        assertEquals(alarms, watch.hasAlarms() ? watch.getAlarms().length : 0);
        assertEquals(1, watch.getConfigByte(10));
    }
}
