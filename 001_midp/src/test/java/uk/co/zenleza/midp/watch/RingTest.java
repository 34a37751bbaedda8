/*
 * Sets alarm 0 to ring within about two minutes and speeds time up with the engineer fast-time
 * action and #. It then checks the ring's commands and face text. Snooze moves the alarm ten
 * minutes, and Stop turns it off and restores the normal menu.
 */
package uk.co.zenleza.midp.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static uk.co.zenleza.midp.Phone.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class RingTest {

    @Test
    public void dueAlarmRingsThenSnoozeMovesItTenMinutesAndStopTurnsItOff() throws Exception {
        AlarmClock2 clock = (AlarmClock2) startLicensed("AlarmClock");
        // Rounds down to the whole minute and adds two, for example 10:00:30 gives 10:02:00, so
        // the alarm is one to two minutes ahead.
        long due = (Clock.now() / 60000 + 2) * 60000;
        command("Alarms");
        List list = screen(List.class);
        // The remainder modulo one day is the time of day given to the form.
        AlarmTest.set(list, 0, due % 86400000L, "Wake", 1);
        until(() -> list.getString(0).endsWith("(Once) Wake"));
        command("Back");
        home();
        Alarm alarm = clock.getAlarms()[0];
        assertEquals(due, alarm.getAlarmTime().getTime());

        // engineer fast time, then # doubles the time scale up to 1024
        clock.runEngineerAction("1");
        // Ten presses double the scale from 1 to 2^10 = 1024.
        keys("##########");
        assertEquals(1024, AlarmClock2.fastFactor);
        until(() -> labels(current()).contains("Snooze"));
        assertTrue(labels(current()).contains("Stop"));
        assertFalse(labels(current()).contains("Alarms"));
        assertTrue(until(() -> Face.texts(clock.canvas).contains("Wake")));
        assertTrue(Face.texts(clock.canvas).contains(alarm.getTimeText()));

        command("Snooze");
        // 600000 ms is ten minutes.
        assertEquals(600000, alarm.getSnoozeOffset());
        // Waits until the clock passes the snoozed time.
        until(() -> Clock.now() >= due + 600000 && labels(current()).contains("Stop"));
        // due again, it rings from its first second: the ring waits in state 1003
        until(() -> state() == 1003);
        // Reaching state 1003 less than 3 s after the snoozed time shows it rang at once.
        assertTrue(Clock.now() < due + 603000);

        command("Stop");
        // Stop sets the mode to 0 (Off) and clears the snooze.
        assertEquals(0, alarm.getMode());
        assertEquals(0, alarm.getSnoozeOffset());
        assertNull(clock.getActiveAlarm());
        menu("Lock", "Setup", "Alarms", "Exit", "Reset to defaults", "Help", "About", "Uninstall Licence");
    }
}
