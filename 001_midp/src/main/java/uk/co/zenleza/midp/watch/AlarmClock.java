package uk.co.zenleza.midp.watch;

public class AlarmClock extends AlarmClock2 {
    
    /**
     * Runs the base setup first so the slot values set here replace its settings.
     */
    protected void configureSlots() {
        super.configureSlots();
        int slot = wide ? 10 : 6;
        int slotN = wide ? 7 : 3;
        
        setSlot(6, 1);
        setSlot(11, slotN);
        setSlot(9, 0);
        setSlot(10, slot);
    }

    protected final String getSubtitle() {
        return "uk.co.zenleza.midp.watch.AlarmClock";
    }

}
