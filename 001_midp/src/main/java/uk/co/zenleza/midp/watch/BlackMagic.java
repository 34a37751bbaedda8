/*
 * Variant of AlarmClock2 that overwrites config bytes 6 and 11 after the parent's defaults.
 * getSubtitle reverses the stored buffer in place before returning its text.
 */
package uk.co.zenleza.midp.watch;

public class BlackMagic extends AlarmClock2 {
    
    private StringBuffer encodedName = new StringBuffer(
            "uk.co.zenleza.midp.watch.BlackMagic").reverse();
    
    protected void initDefaults() {
        super.initDefaults();
        setConfigByte(6, 2);
        setConfigByte(11, upgraded ? 7 : 4);
    }

    protected final String getSubtitle() {
        return encodedName.reverse().toString();
    }

}
