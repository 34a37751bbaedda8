package uk.co.zenleza.midp.watch;

/**
* Configuration differences for individual MIDlets.
*/
public class Luminesc extends WatchApp {
  protected void setDefaults() {
    super.setDefaults();
    // set the style
    setConfigByte(4, 0);
    int bgType = 1;
    // Registered copies use background type 7 instead of 1.
    if(registered)
      bgType = 7;
    setConfigByte(9, bgType);
  }
 }
