package uk.co.zenleza.midp.watch;

/**
* Configuration differences for individual MIDlets.
*/
public class BlackMagic extends WatchApp {
  protected void setDefaults() {
    super.setDefaults();
    // set the style
    setConfigByte(4, 2);
    int styleMask = 4;
    // Registered copies use style mask 7 instead of 4.
    if(registered)
      styleMask = 7;
    setConfigByte(9, styleMask);
  }
 }
