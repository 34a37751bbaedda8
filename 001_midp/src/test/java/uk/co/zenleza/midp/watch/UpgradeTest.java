/*
 * Writes enough usage seconds to reach the upgrade offer. It checks that the next start shows the
 * notice and adds an Upgrade command that opens the engineer prompt. It then checks that action
 * "u" sets upgraded on the following start.
 */
package uk.co.zenleza.midp.watch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.zenleza.midp.Phone.*;

import org.junit.Test;

public class UpgradeTest {

    @Test
    public void usageOverThreeMonthsOffersUpgradeWhichOpensTheEngineerPrompt() throws Exception {
        AlarmClock2 clock = (AlarmClock2) startLicensed("AlarmClock");
        assertFalse(labels(clock.canvas).contains("Upgrade"));
        // usage seconds, bytes 11 to 14: 0x800000 is about 97 days
        clock.runEngineerAction("w0b00008000");
        // The usage is read at start, so a restart is needed before the notice shows.
        restart();
        screen("Information", "free upgrade");
        command("OK");
        home();
        assertTrue(labels(clock.canvas).contains("Upgrade"));
        command("Upgrade");
        screen("Engineer Mode");
        command("Back");
        home();

        // "u" marks the upgrade as applied, which the next start reads
        assertFalse(clock.upgraded);
        clock.runEngineerAction("u");
        restart();
        home();
        // Set only after the restart has read the mark.
        assertTrue(clock.upgraded);
    }
}
