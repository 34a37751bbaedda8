/*
 * Changes five Setup items on the licensed AlarmClock and checks the config byte each is saved to.
 * It then checks that the digital view paints a single HH:MM text.
 */
package uk.co.zenleza.midp.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uk.co.zenleza.midp.Phone.*;

import java.util.List;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Gauge;

import org.junit.Test;

public class SetupTest {

    @Test
    public void chosenValuesAreSavedAndTheDigitalViewDrawsTheTime() throws Exception {
        WatchApp watch = (WatchApp) startLicensed("uk.co.zenleza.midp.watch.AlarmClock");
        command("Setup");
        screen("Setup");
        ChoiceGroup style = item("Style");
        assertEquals("Luminesc", style.getString(0));
        // AlarmClock starts on Classic, config byte 4 equal to 1 as StartTest checks, and index 0
        // is Luminesc.
        assertEquals("Classic", style.getString(style.getSelectedIndex()));
        style.setSelectedIndex(0, true);
        ((ChoiceGroup) item("View")).setSelectedIndex(1, true);
        ((ChoiceGroup) item("Show Seconds")).setSelectedIndex(1, true);
        ((Gauge) item("Hour Hand width")).setValue(3);
        ((ChoiceGroup) item("Alarm Sound")).setSelectedIndex(3, true);
        command("OK");
        home();
        // Style 0 goes to byte 4 as 0, View 1 to byte 0, Show Seconds 1 to byte 1, Alarm Sound
        // index 3 to byte 6 as 7, and the gauge value 3 to byte 7.
        assertEquals(0, watch.getConfigByte(4));
        assertEquals(1, watch.getConfigByte(0));
        assertEquals(1, watch.getConfigByte(1));
        assertEquals(7, watch.getConfigByte(6));
        assertEquals(3, watch.getConfigByte(7));

        List<String> drawn = Face.texts(watch.canvas);
        assertEquals(1, drawn.size());
        // With the digital view chosen, the face draws exactly one string, in HH:MM form.
        assertTrue(drawn.get(0), drawn.get(0).matches("\\d\\d:\\d\\d"));
    }
}
