package uk.co.zenleza.midp.watch;

import java.util.Calendar;
import java.util.Date;

import uk.co.zenleza.midp.AbstractMIDlet;
import uk.co.zenleza.midp.Log;

public class Alarm {
  
  private static boolean verbose = true;
		
  private String label;
  
  public static final String[] MODE_NAMES = { "Off", "Once", "Recur" }; 
  
  /** off, once, recur */
  private int mode;
  
  private int index;

  private Date alarmTime;
  
  /**
   * Shared by all alarms, so matchesDay locks it before use.
   */
  private static Calendar calendar = Calendar.getInstance();

  /** snooze delay */
  private long elapsedMillis = 0;
    
  /** recurring selection. order according to Calendar DAY start from 0 */
  private boolean[] recurDays = new boolean[7];
  
  /**
   * Reads the toBytes layout: 8 label bytes, an 8-byte little-endian time (-1 for none), 7 day
   * flags, 1 mode byte. Null bytes give an empty label and no time.
   */
  Alarm(int index, byte[] bytes) {
    this.index = index;
    if(bytes == null) {
      label = "";
      setAlarmTime(null);
    }
    else {
      // Trims the spaces toBytes adds as padding.
      label = new String(bytes, 0, 8).trim();
      int pos = 8;
      Date date = null;
      long value = AbstractMIDlet.readLittleEndian(bytes, pos, 8);
      if(value != -1)
        date = new Date(value);
      setAlarmTime(date);
      pos += 8;
      for(int i = 0; i < 7; i++) {
        // Only the byte value 1 counts as a selected day.
        recurDays[i] = bytes[pos++] == 1;
      }
      mode = bytes[pos++];
    }
  }
  
  public int getMode() {
    return mode;
  }
  public void setMode(int mode) {
    this.mode = mode;
  }
	
	/** after snooze completes, keep track of offset/elapsed. set to 0 when making amendments to offset */
	public void updateElapsed() {
    int snooze = 10; // in minutes
    // find number of snooze periods elapsed
    elapsedMillis = (snooze *60L *1000L) * ((WatchClock.now() + (snooze * 60L * 1000L) - alarmTime.getTime()) / (snooze * 60L * 1000L));
	}
  
  public long getElapsed() {
    return elapsedMillis;
  }

  /** true if the alarm is due at the given date */
  public boolean isDue(Date date) {
    boolean due = false;
    if(mode != 0) {
      if(alarmTime != null) {
        long time = alarmTime.getTime();
        // Due once the time passes the alarm time plus any snooze offset.
        if(date.getTime() >= (time + elapsedMillis)) {
          //  must now check for correct day depending on mode
          if(matchesDay(date))
            due = true;
        }
      }
    }
    return due;
  }
	
	// true if date matches alarm date
  private boolean matchesDay(Date date) {
    boolean matches = false;
    switch(mode) {
      case 2: // recurring
        synchronized(calendar) {
          // Shifted by the raw zone offset; index 0 is Sunday because Calendar.SUNDAY is 1.
          calendar.setTime(new Date(date.getTime() + WatchClock.getRawOffset()));
          int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
          if(recurDays[day])
            matches = true;
        }
        break;
      // Mode 1 matches any day; mode 0 never matches.
      case 1: // once: show for the same day
        matches = true;
        break;
    }
    return matches;
  }

  /** returns the alarm time if the alarm is active for that day
	*/
  public Date getActiveTime() {
    Date d = null;
    if(mode != 0) {
      if(alarmTime != null) {
        //  must now check for correct day depending on mode
        if(matchesDay(alarmTime))
          d = alarmTime;
      }
    }    
    return d;
  }
  
  public void setLabel(String label) {
    this.label = label;
  }
  
  public String getLabel() {
    return label;
  }

  public void setAlarmTime(Date date) {
    if(date != null) {
      long now = WatchClock.now();
      // Keeps only the time of day and places it today, or tomorrow if already passed; e.g. now
      // 10:00 and 09:00 gives tomorrow 09:00. Days here are whole UTC days.
      long startDay = now - (now % 86400000L);
      long msecsPastMidnight = date.getTime() % 86400000L;
      if(verbose) {
      }
      if(msecsPastMidnight < now % 86400000L)
        startDay += 86400000L;
      alarmTime = new Date(startDay + msecsPastMidnight);
      Log.log("setAlarmTime("+date+") startDay:"+startDay+", msecsPastMidnightNow:"+(now % 86400000L)+", alarmTimePastMidnight:"+msecsPastMidnight);
    }
    else
      alarmTime = null;
  }

  public Date getAlarmTime() {
    return alarmTime;
  }
  
  /** advance date past the last minute of the period, 
		and clear the elapsed var. a once-only alarm 
		is switched off
	*/
  public void dismiss() {
    if(mode == 1)
      mode = 0;
    // Re-anchoring moves a time that has passed to the next day.
    setAlarmTime(alarmTime);
		elapsedMillis = 0;
  }
  
  public boolean[] getRecurDays() {
    return recurDays;
  }
  public String toString() {
    // MODE_NAMES is indexed by mode, so mode must be 0, 1 or 2.
    return "" + index + ": " + getTimeText() + " (" + MODE_NAMES[mode] + ") " + getLabel();
  }
  
  /** 24h format */
  public String getTimeText() {
    if(alarmTime == null)
      return "";
    // time in minutes past midnight day local time
    int minsPastMidnight = (int)((alarmTime.getTime() + WatchClock.getRawOffset()) % 86400000L/60000L);
    int hours = minsPastMidnight/60;
    int mins = minsPastMidnight % 60;
    return WatchCanvas.twoDigits(hours) + ":" + WatchCanvas.twoDigits(mins);
  }
  
  /** convert to byte array for storage */
  public byte[] toBytes() {
    // 8 + 8 + 7 + 1 = 24 bytes, the layout the constructor reads.
    byte[] bytes = new byte[16 + recurDays.length + 1];
    StringBuffer buffer = new StringBuffer(label);
    while(buffer.length() < 8)
      buffer.append(' ');
    // write the name
    System.arraycopy(buffer.toString().getBytes(), 0, bytes, 0, 8);
    int pos = 8;
    long value = -1;
    if(alarmTime != null)
      value = alarmTime.getTime();
    AbstractMIDlet.writeLittleEndian(value, bytes, pos, 8);
    pos += 8;
    for(int i = 0; i < 7; i++) {
      bytes[pos++] = (byte)(recurDays[i]?1:0);
    }
    bytes[pos++] = (byte)mode;
    return bytes;
  }

}
