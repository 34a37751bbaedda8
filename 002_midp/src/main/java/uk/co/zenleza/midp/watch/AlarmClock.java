package uk.co.zenleza.midp.watch;

/**
* Configuration differences for individual MIDlets.
*/
public class AlarmClock extends WatchApp {
  protected void setDefaults() {
    super.setDefaults();
    // set the style
    int alarmCount = 6, styleMask = 3;
    // Registered copies get 10 alarms and style mask 7; others get 6 alarms and style mask 3.
    if(registered) {
      alarmCount = 10;
      styleMask = 7;
    }
    setConfigByte(4, 1);
    setConfigByte(9, styleMask);
    setConfigByte(7, 0);
    setConfigByte(8, alarmCount);
  }
 }
