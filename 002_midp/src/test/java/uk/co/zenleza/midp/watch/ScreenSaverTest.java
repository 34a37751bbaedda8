/*
 * Turns the screen saver on through Setup, then checks that after 61 seconds without keys the face
 * is idle and draws one HH:MM text. A key press then wakes it.
 */
package uk.co.zenleza.midp.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.zenleza.midp.Phone.*;

import java.util.List;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

public class ScreenSaverTest {

    @Test
    public void screenSaverShowsOnlyTheTimeAfterAMinuteWithoutActivity() throws Exception {
        WatchApp watch = (WatchApp) startLicensed("uk.co.zenleza.midp.watch.AlarmClock");
        command("Setup");
        screen("Setup");
        ((ChoiceGroup) item("Screen Save")).setSelectedIndex(0, true);
        // Screen Save index 0 is saved as config byte 12 equal to 0.
        command("OK");
        home();
        assertEquals(0, watch.getConfigByte(12));
        assertFalse(watch.isIdle());
        // Before idling, the first text drawn has no colon, so the later HH:MM match is the
        // saver's own time.
        assertFalse(Face.texts(watch.canvas).get(0).contains(":"));

        Thread.sleep(61000);
        assertTrue(watch.isIdle());
        List<String> drawn = Face.texts(watch.canvas);
        assertEquals(1, drawn.size());
        assertTrue(drawn.get(0), drawn.get(0).matches("\\d\\d:\\d\\d"));

        keys("0");
        assertFalse(watch.isIdle());
    }
}
