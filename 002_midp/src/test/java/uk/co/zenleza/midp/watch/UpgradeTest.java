/*
 * Raises the usage counter with an engineer write and restarts. It then checks the free upgrade
 * notice and the Upgrade command, which opens the engineer prompt. Finally the "u" action leaves
 * registered false until the next start, which reads it as true.
 */
package uk.co.zenleza.midp.watch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.zenleza.midp.Phone.*;

import org.junit.Test;

public class UpgradeTest {

    @Test
    public void usageOverThreeMonthsOffersUpgradeWhichOpensTheEngineerPrompt() throws Exception {
        WatchApp watch = (WatchApp) startLicensed("uk.co.zenleza.midp.watch.AlarmClock");
        assertFalse(labels(watch.canvas).contains("Upgrade"));
        // usage seconds, bytes 11 to 14: 0x800000 is about 97 days
        watch.executeEngineerCommand("w0b00008000");
        // The write put 00 00 80 00 at offset 0x0b; read little-endian that is 0x800000, 8388608
        // seconds, about 97 days, which this start reads.
        restart();
        screen("Information Notice", "free upgrade");
        command("OK");
        home();
        assertTrue(labels(watch.canvas).contains("Upgrade"));
        command("Upgrade");
        screen("Engineer Mode");
        command("Back");
        home();

        // "u" marks the upgrade as applied, which the next start reads
        assertFalse(watch.registered);
        watch.executeEngineerCommand("u");
        restart();
        home();
        assertTrue(watch.registered);
    }
}
