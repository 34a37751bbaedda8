/*
 * Changes the style, view, seconds, hour hand width and alarm sound in Setup. It checks the config
 * byte that each is saved in, then that the digital view draws only the time as HH:MM.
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
        AlarmClock2 clock = (AlarmClock2) startLicensed("AlarmClock");
        command("Setup");
        screen("Setup");
        ChoiceGroup style = item("Style");
        assertEquals("Luminesc", style.getString(0));
        // Luminesc is choice 0, and a fresh AlarmClock has Classic selected.
        assertEquals("Classic", style.getString(style.getSelectedIndex()));
        style.setSelectedIndex(0, true);
        ((ChoiceGroup) item("View")).setSelectedIndex(1, true);
        ((ChoiceGroup) item("Show Seconds")).setSelectedIndex(1, true);
        ((Gauge) item("Hour Hand width")).setValue(3);
        ((ChoiceGroup) item("Alarm Sound")).setSelectedIndex(4, true);
        command("OK");
        home();
        // Byte 6 is the style, byte 2 the view, byte 3 seconds, byte 8 the hand width (gauge 3 is
        // stored as 7) and byte 9 the sound.
        assertEquals(0, clock.getConfigByte(6));
        assertEquals(1, clock.getConfigByte(2));
        assertEquals(1, clock.getConfigByte(3));
        assertEquals(7, clock.getConfigByte(8));
        assertEquals(4, clock.getConfigByte(9));

        // The digital view draws a single text, the time.
        List<String> drawn = Face.texts(clock.canvas);
        assertEquals(1, drawn.size());
        assertTrue(drawn.get(0), drawn.get(0).matches("\\d\\d:\\d\\d"));
    }
}
