package uk.co.zenleza.midp.watch;

/**
* Configuration differences for individual MIDlets.
*/
public class Classic extends WatchApp {
  protected void setDefaults() {
    super.setDefaults();
    // set the style
    setConfigByte(4, 1);
    int styleMask = 2;
    // Registered copies use style mask 7 instead of 2.
    if(registered)
      styleMask = 7;
    setConfigByte(9, styleMask);
  }
 }
