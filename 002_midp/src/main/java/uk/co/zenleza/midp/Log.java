package uk.co.zenleza.midp;

import java.io.OutputStream;
import java.io.PrintStream;

/**
* Test log output. produces null output for performance.
*/
public class Log {

  private static PrintStream console = null;
  public static OutputStream logStream = null;

  // initialize our streams
  static {

    console = System.out;
  }
  /**
   * These methods do nothing, but callers still build their message strings.
   */
  public static void log(String s) {
  }

  public static void logError(Throwable t) {
  }

  public static void logBytes(String s, byte[] b) {
  }
}
