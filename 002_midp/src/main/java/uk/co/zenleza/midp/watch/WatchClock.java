/*
 * Gives the watch's current time as system time plus an adjustable offset, and the default zone's
 * raw offset.
 */
package uk.co.zenleza.midp.watch;

import java.util.TimeZone;

public class WatchClock {
	
  private static long offsetMillis = 0;
  /**
   * Read once at class load; a raw offset leaves out daylight saving.
   */
  private static int rawOffset = TimeZone.getDefault().getRawOffset();
  
  public static long now() {
    return System.currentTimeMillis() + offsetMillis;
  }
  
  public static int getRawOffset() {
    return rawOffset;
  }
  
  public static void setOffset(long offset) {
    offsetMillis = offset;
  }
  
  public static void adjustOffset(long adjust) {
    setOffset(offsetMillis + adjust);
  }
}
