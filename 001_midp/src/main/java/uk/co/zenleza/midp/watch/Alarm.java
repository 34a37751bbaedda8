/*
 * Holds one numbered alarm: a label, a mode (0 off, 1 once, 2 recurring, indexing MODE_NAMES), an
 * absolute firing time, per-weekday recur flags and a snooze offset. The constructor reads, and
 * toBytes writes, the same 24-byte record: 8 label bytes, an 8-byte time with -1 for none, 7 day
 * flags and a mode byte. setAlarmTime keeps only the time of day and moves it to its next
 * occurrence. isDue then compares the clock against that time plus the snooze offset and checks
 * the weekday.
 */
package uk.co.zenleza.midp.watch;

import java.util.Calendar;
import java.util.Date;

import uk.co.zenleza.midp.AbstractMIDlet;
import uk.co.zenleza.midp.Log;

public class Alarm {

    private static boolean verbose = true;

    private String label;
    public static final String[] MODE_NAMES = new String[] { "Off", "Once",
            "Recur" };
    private int mode;
    private int number;
    private Date alarmTime;
    /**
     * Shared by every Alarm, so isActiveOn locks it while setting and reading it.
     */
    private static Calendar calendar = Calendar.getInstance();
    // offset from time of alarm
    private long snoozeOffset = 0;
    /**
     * Index 0 is Sunday, because isActiveOn uses Calendar.DAY_OF_WEEK minus 1, and DAY_OF_WEEK
     * runs from 1 for Sunday to 7 for Saturday.
     */
    private boolean[] recurDays = new boolean[7];

    /**
     * A null buffer gives an empty label, no time, mode 0 and no recur days. A stored time goes
     * through setAlarmTime, so a loaded alarm moves to the next occurrence of its time of day.
     */
    Alarm(int number, byte[] buf) {
        this.number = number;
        if (buf == null) {
            label = "";
            setAlarmTime(null);
        } else {
            label = new String(buf, 0, 8).trim();
            int cursor = 8;
            long time = AbstractMIDlet.readLong(buf, cursor, 8);
            Date d = null;
            if (time != -1)
                d = new Date(time);
            setAlarmTime(d);

            cursor += 8;

            for (int day = 0; day < 7; ++day) {
                recurDays[day] = buf[cursor++] == 1;
            }

            mode = buf[cursor++];
        }
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Rounds down to a multiple of 10 minutes the gap between the alarm time and ten minutes from
     * now. With the alarm at 07:00 and now at 07:03, the gap is 13 minutes and the offset 10, so
     * isDue fires again at 07:10. alarmTime must not be null.
     */
    public void updateSnooze() {
        long time = Clock.now() + 1000l * 60 * 10;
        snoozeOffset = 10 * 1000l * 60 * ((time - alarmTime.getTime()) / (10 * 1000l * 60));
    }

    public long getSnoozeOffset() {
        return snoozeOffset;
    }

    public boolean isDue(Date nowDate) {
        if (mode == 0 || alarmTime == null)
            return false;
        long alarmLongTime = alarmTime.getTime();
        return (nowDate.getTime() >= (alarmLongTime + snoozeOffset))
                && isActiveOn(nowDate);
    }

    /**
     * Mode 1 is active on any date. Mode 2 checks the weekday after shifting by the time zone
     * offset, so the local day is used. Any other mode is inactive.
     */
    private boolean isActiveOn(Date nowDate) {
        boolean active = false;
        switch (mode) {
            case 1:
                active = true;
                break;
            case 2:
                synchronized (calendar) {
                    calendar.setTime(new Date(nowDate.getTime()
                            + Clock.getTimeZoneOffset()));
                    int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                    if (recurDays[day])
                        active = true;
                }
                break;
        }
        return active;
    }

    public Date getFiringTime() {
        if (mode != 0 && alarmTime != null && isActiveOn(alarmTime))
            return alarmTime;
        return null;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public String getDisplayLabel() {
        String label = this.label;
        if (label.length() == 0)
            label = "Alarm";
        return label;
    }

    public void setAlarmTime(Date time) {
        if (time != null) {
            // Only the time of day is kept; it is placed on today,
            // or on tomorrow if that time has already passed.
            long now = Clock.now();
            long dayMilliSecs = (24 * 60 * 60 * 1000);
            long msecsPastMidnightNow = now % dayMilliSecs;
            long startDay = now - msecsPastMidnightNow;
            long alarmTimePastMidnight = time.getTime() % dayMilliSecs;
            if (verbose) {
            }
            // Equal times stay on today. With now at 10:00, an alarm of 09:00 gives 09:00 tomorrow
            // and 10:30 gives 10:30 today. The split into days is done on epoch milliseconds with
            // no time zone offset.
            if (alarmTimePastMidnight < msecsPastMidnightNow)
                startDay += dayMilliSecs;
            alarmTime = new Date(startDay + alarmTimePastMidnight);
            Log.log("setAlarmTime(" + time + ")" + " startDay:" + startDay
                    + ", msecsPastMidnightNow:" + msecsPastMidnightNow
                    + ", alarmTimePastMidnight:" + alarmTimePastMidnight);
        } else
            alarmTime = null;
    }

    public Date getAlarmTime() {
        return alarmTime;
    }

    /**
     * A one-shot alarm is switched off. Passing the current time back through setAlarmTime moves
     * it to tomorrow once its time of day has passed, so it does not fire again straight away.
     */
    public void dismiss() {
        if (mode == 1)
            mode = 0;
        setAlarmTime(alarmTime);

        snoozeOffset = 0;
    }

    /**
     * Returns the alarm's own array, so a caller's changes alter which days a recurring alarm
     * fires on.
     */
    public boolean[] getRecurDays() {
        return recurDays;
    }

    public String toString() {
        return "" + number + ": " + getTimeText() + " (" + MODE_NAMES[mode]
                + ") " + getLabel();
    }

    public String getTimeText() {
        if (alarmTime == null)
            return "";
        // Shifts to local time before taking minutes past midnight, so with a one-hour offset
        // 07:30 UTC shows as 08:30.
        int mins = (int) ((alarmTime.getTime() + Clock.getTimeZoneOffset())
                % (24 * 60 * 60 * 1000) / (60 * 1000));
        int hours = mins / 60;
        mins = mins % 60;
        return WatchFaceCanvas.twoDigits(hours) + ":"
                + WatchFaceCanvas.twoDigits(mins);
    }

    public byte[] toBytes() {
        // Labels shorter than 8 are space-padded and only the first 8 bytes are copied, so longer
        // labels are cut. The constructor trims the padding off again.
        byte[] buf = new byte[8 + 8 + recurDays.length + 1];
        StringBuffer sb = new StringBuffer(label);
        while (sb.length() < 8)
            sb.append(' ');
        byte[] temp = sb.toString().getBytes();
        System.arraycopy(temp, 0, buf, 0, 8);
        int cursor = 8;
        long time = -1;
        if (alarmTime != null)
            time = alarmTime.getTime();
        AbstractMIDlet.writeLong(time, buf, cursor, 8);
        cursor += 8;
        for (int day = 0; day < 7; ++day) {
            buf[cursor++] = (byte) (recurDays[day] ? 1 : 0);
        }
        buf[cursor++] = (byte) mode;
        return buf;
    }

}
