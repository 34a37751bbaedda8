/*
 * Changes the view setting and an alarm through the UI, pauses the MIDlet and alters the same
 * values in memory, then starts it again. The values read afterwards are those chosen before the
 * pause, so starting reloads settings and alarms from the record store.
 */
package uk.co.zenleza.midp.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uk.co.zenleza.midp.Phone.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.junit.Test;

public class PersistTest {

    @Test
    public void settingsAndAlarmsAreReadBackFromTheRecordStore() throws Exception {
        WatchApp watch = (WatchApp) startLicensed("uk.co.zenleza.midp.watch.AlarmClock");
        command("Setup");
        screen("Setup");
        ((ChoiceGroup) item("View")).setSelectedIndex(1, true);
        // View index 1 is saved as config byte 0 equal to 1, the value asserted after the restart.
        command("OK");
        home();
        command("Alarms");
        List list = screen(List.class);
        AlarmTest.set(list, 1, (6 * 60 + 30) * 60000L, "Gym", 1);
        until(() -> list.getString(1).endsWith("Gym"));
        command("Back");
        home();

        MIDletBridge.getMIDletAccess().pauseApp();
        // paused, the face is blank; what is in memory now differs from what was saved
        watch.setConfigByte(0, 0);
        // While paused, paint draws no text at all.
        assertTrue(Face.texts(watch.canvas).isEmpty());
        watch.getAlarms()[1].setLabel("x");
        MIDletBridge.getMIDletAccess().startApp();
        home();
        assertEquals(1, watch.getConfigByte(0));
        assertEquals("2: 06:30 (Once) Gym", watch.getAlarms()[1].toString());
    }
}
