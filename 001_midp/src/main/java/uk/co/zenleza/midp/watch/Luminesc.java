package uk.co.zenleza.midp.watch;

public class Luminesc extends AlarmClock2 {

    private StringBuffer encodedName = new StringBuffer(
            "uk.co.zenleza.midp.watch.Luminesc").reverse();

    /**
     * Runs after the base configuration so these two slot values override it.
     */
    protected void configureSlots() {
        super.configureSlots();
        setSlot(6, 0);
        setSlot(11, wide ? 7 : 1);
    }

    protected final String getSubtitle() {
        return encodedName.reverse().toString();
    }

}
