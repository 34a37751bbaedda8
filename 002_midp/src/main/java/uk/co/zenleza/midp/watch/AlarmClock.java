package uk.co.zenleza.midp.watch;

/**
* Configuration differences for individual MIDlets.
*/
public class AlarmClock extends WatchApp {
  protected void setDefaults() {
    super.setDefaults();
    // set the style
    int view = 6, bgType = 3;
    // Registered copies get view 10 and background 7; others get view 6 and background 3.
    if(registered) {
      view = 10;
      bgType = 7;
    }
    setConfigByte(4, 1);
    setConfigByte(9, bgType);
    setConfigByte(7, 0);
    setConfigByte(8, view);
  }
 }
