package uk.co.zenleza.midp.watch;

/**
* Configuration differences for individual MIDlets.
*/
public class Luminesc extends WatchApp {
  protected void setDefaults() {
    super.setDefaults();
    // set the style
    setConfigByte(4, 0);
    int styleMask = 1;
    // Registered copies use style mask 7 instead of 1.
    if(registered)
      styleMask = 7;
    setConfigByte(9, styleMask);
  }
 }
