/*
 * Checks the licence flow of an unlicensed AlarmClock. A wrong key gives an error dialog, and Back
 * from the prompt returns home. An expiry day set far back makes the next start show the notice,
 * report isExpired and open the prompt.
 */
package uk.co.zenleza.midp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.zenleza.midp.Phone.*;

import org.junit.Test;

public class LicenceTest {

    @Test
    public void invalidKeyIsRefusedBackReturnsAndExpiryForcesThePrompt() throws Exception {
        AbstractMIDlet midlet = start("uk.co.zenleza.midp.watch.AlarmClock");
        command("OK");
        home();
        assertFalse(midlet.isExpired());
        command("Licence");
        screen("Licence");
        // Twelve letters typed in as plain text, which the prompt is expected to refuse.
        enter("adgjmptwbehk");
        command("OK");
        screen("Licence", "Invalid Licence Key!");
        command("OK");
        home();
        command("Licence");
        screen("Licence");
        command("Back");
        home();

        // an expiry day long past: the next start forces the prompt
        midlet.executeEngineerCommand("l100");
        restart();
        shown("will not work until you have entered your licence key");
        assertTrue(midlet.isExpired());
        command("OK");
        screen("Licence");
    }
}
