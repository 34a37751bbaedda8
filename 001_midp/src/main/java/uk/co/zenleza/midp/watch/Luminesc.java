/*
 * Variant of AlarmClock2 that overwrites config bytes 6 and 11 after the parent's defaults.
 * getSubtitle reverses the stored buffer in place before returning it.
 */
package uk.co.zenleza.midp.watch;

public class Luminesc extends AlarmClock2 {

    private StringBuffer encodedName = new StringBuffer(
            "uk.co.zenleza.midp.watch.Luminesc").reverse();

    protected void initDefaults() {
        super.initDefaults();
        setConfigByte(6, 0);
        setConfigByte(11, upgraded ? 7 : 1);
    }

    protected final String getSubtitle() {
        return encodedName.reverse().toString();
    }

}
