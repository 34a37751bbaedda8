package uk.co.zenleza.midp.watch;

import static org.junit.Assert.assertEquals;
import static uk.co.zenleza.midp.Phone.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsNoticeThenLicencePromptThenFaceBehindTheLicence() throws Exception {
        // startLicensed waits for the notice and the licence prompt before it applies "l"
        AlarmClock2 clock = (AlarmClock2) startLicensed("AlarmClock");
        screen(WatchFaceCanvas.class);
        menu("Lock", "Setup", "Alarms", "Exit", "Reset to defaults", "Help", "About", "Uninstall Licence");
        assertEquals("AlarmClock", clock.getTitle());

        // {style, enabled styles mask, alarm count} of a fresh install of each MIDlet
        assertDefaults(new AlarmClock(), 1, 3, 6);
        assertDefaults(new BlackMagic(), 2, 4, 0);
        assertDefaults(new Classic(), 1, 2, 0);
        assertDefaults(new Luminesc(), 0, 1, 0);
    }

    private static void assertDefaults(AlarmClock2 clock, int style, int styles, int alarms) {
        assertEquals(style, clock.getConfigByte(6));
        assertEquals(styles, clock.getConfigByte(11));
        assertEquals(alarms, clock.alarmCount());
        assertEquals(alarms, clock.hasAlarms() ? clock.getAlarms().length : 0);
        assertEquals(1, clock.getConfigByte(12));
    }
}
