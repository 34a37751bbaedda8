/*
 * Variant of AlarmClock2 that overwrites config bytes 6 and 11 after the parent's defaults.
 * getSubtitle reverses the stored buffer in place before returning it.
 */
package uk.co.zenleza.midp.watch;

public class Classic extends AlarmClock2 {

    private StringBuffer encodedName = new StringBuffer(
            "uk.co.zenleza.midp.watch.Classic").reverse();
    
    protected void initDefaults() {
        super.initDefaults();
        setConfigByte(6, 1);
        setConfigByte(11, upgraded ? 7 : 2);
    }

    protected final String getSubtitle() {
        return encodedName.reverse().toString();
    }

}
