/*
 * Sets a once alarm two minutes ahead, speeds the watch clock until it rings, then checks Snooze
 * and Stop. Ringing is seen through the Stop and Snooze menu and the label and time painted on the
 * face. Snooze moves the alarm ten minutes on, and Stop turns it off and restores the normal menu.
 */
package uk.co.zenleza.midp.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static uk.co.zenleza.midp.Phone.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class RingTest {

    @Test
    public void dueAlarmRingsThenSnoozeMovesItTenMinutesAndStopTurnsItOff() throws Exception {
        WatchApp watch = (WatchApp) startLicensed("uk.co.zenleza.midp.watch.AlarmClock");
        // Rounds now down to a whole minute and adds two: at 10:41:30 due is 10:43:00. due %
        // 86400000 is then its time of day for the form.
        long due = (WatchClock.now() / 60000 + 2) * 60000;
        command("Alarms");
        List list = screen(List.class);
        AlarmTest.set(list, 0, due % 86400000L, "Wake", 1);
        until(() -> list.getString(0).endsWith("(Once) Wake"));
        command("Back");
        home();
        Alarm alarm = watch.getAlarms()[0];
        assertEquals(due, alarm.getAlarmTime().getTime());

        // engineer fast time, then # doubles the time scale up to 1024
        watch.executeEngineerCommand("1");
        // Ten # presses, each handled before the next, take the time scale to the asserted 1024.
        keys("##########");
        assertEquals(1024, WatchApp.timeScale);
        menu("Stop", "Snooze");
        assertTrue(until(() -> Face.texts(watch.canvas).contains("Wake")));
        assertTrue(Face.texts(watch.canvas).contains(alarm.getTimeText()));

        command("Snooze");
        // Snooze adds 600000 ms, ten minutes, to the alarm's elapsed time, and the fast clock is
        // then awaited past due plus that until Stop shows again.
        assertEquals(600000, alarm.getElapsed());
        until(() -> WatchClock.now() >= due + 600000 && labels(current()).contains("Stop"));

        command("Stop");
        // Stop turns the once alarm off (mode 0), clears its snooze time and the active alarm, and
        // brings back the normal menu.
        assertEquals(0, alarm.getMode());
        assertEquals(0, alarm.getElapsed());
        assertNull(watch.getActiveAlarm());
        menu("Exit", "About", "Lock", "Help", "Setup", "Alarms", "Reset to defaults");
    }
}
