/*
 * Sets this variant's defaults: after the parent's defaults it writes config bytes 6, 9, 10 and
 * 11, and bytes 10 and 11 get larger values when upgraded is true.
 */
package uk.co.zenleza.midp.watch;

public class AlarmClock extends AlarmClock2 {
    
    protected void initDefaults() {
        super.initDefaults();
        int alarmCount = upgraded ? 10 : 6;
        int styleMask = upgraded ? 7 : 3;
        
        setConfigByte(6, 1);
        setConfigByte(11, styleMask);
        setConfigByte(9, 0);
        setConfigByte(10, alarmCount);
    }

    protected final String getSubtitle() {
        return "uk.co.zenleza.midp.watch.AlarmClock";
    }

}
