package uk.co.zenleza.midp.watch;

import java.util.TimeZone;

/**
 * The watch's time base: the system time shifted by an offset that skew sets and advance adds
 * to. The time zone offset is read once at class load, without daylight saving.
 */
public class Clock {

    private static long offset = 0;

    private static int timeZoneOffset = TimeZone.getDefault().getRawOffset();

    public static long now() {
        return System.currentTimeMillis() + offset;
    }

    public static int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public static void skew(long newOffset) {
        offset = newOffset;
    }

    public static void advance(long delta) {
        skew(offset + delta);
    }
}
