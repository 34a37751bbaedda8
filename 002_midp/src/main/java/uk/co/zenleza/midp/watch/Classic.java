package uk.co.zenleza.midp.watch;

/**
* Configuration differences for individual MIDlets.
*/
public class Classic extends WatchApp {
  protected void setDefaults() {
    super.setDefaults();
    // set the style
    setConfigByte(4, 1);
    int bgType = 2;
    // Registered copies use background type 7 instead of 2.
    if(registered)
      bgType = 7;
    setConfigByte(9, bgType);
  }
 }
