/*
 * Edits the alarm in row 1 through the list and the Set Alarm form. Once mode is tested, then
 * Recur, which opens the form a second time with a day group. The list text and the alarm's recur
 * days are checked after each change.
 */
package uk.co.zenleza.midp.watch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static uk.co.zenleza.midp.Phone.*;

import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class AlarmTest {

    @Test
    public void editingAnAlarmShowsTheChangeInTheList() throws Exception {
        AlarmClock2 clock = (AlarmClock2) startLicensed("AlarmClock");
        command("Alarms");
        List list = screen(List.class);
        // A fresh AlarmClock lists six alarms, each numbered from 1, so row 1 shows as "2:".
        assertEquals(6, list.size());
        assertEquals("1:  (Off) ", list.getString(0));

        set(list, 1, (7 * 60 + 5) * 60000L, "Wake", 1);
        until(() -> "2: 07:05 (Once) Wake".equals(list.getString(1)));

        // choosing Recur opens the form again with the days, all ticked
        edit(list, 1);
        ((ChoiceGroup) ((Form) screen("Set Alarm")).get(2)).setSelectedIndex(2, true);
        command("OK");
        // After OK in Recur mode the form opens again with a fourth item, the days, in Sun-to-Sat
        // order.
        ChoiceGroup days = until(() -> {
            Form again = (Form) screen("Set Alarm");
            return again.size() == 4 && again.get(3) instanceof ChoiceGroup ? (ChoiceGroup) again.get(3) : null;
        });
        assertEquals("Sun", days.getString(0));
        days.setSelectedIndex(0, false);
        command("OK");
        until(() -> "2: 07:05 (Recur) Wake".equals(list.getString(1)));
        // Only Sunday, index 0, was unticked.
        assertArrayEquals(new boolean[] { false, true, true, true, true, true, true },
                clock.getAlarms()[1].getRecurDays());

        command("Back");
        home();
    }

    /**
     * Selects the row and fires the list's select command, as choosing it on the phone does.
     */
    static void edit(List list, int row) {
        list.setSelectedIndex(row, true);
        display().commandAction(List.SELECT_COMMAND, list);
    }

    /** Opens the row's alarm and sets its time of day, label and mode (0 Off, 1 Once, 2 Recur). */
    static void set(List list, int row, long timeOfDay, String label, int mode) throws Exception {
        // The form's items are, in order, the time, the label and the mode group.
        edit(list, row);
        Form form = (Form) screen("Set Alarm");
        ((DateField) form.get(0)).setDate(new Date(timeOfDay));
        ((TextField) form.get(1)).setString(label);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(mode, true);
        command("OK");
    }
}
