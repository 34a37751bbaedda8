/*
 * Starts AlarmClock without a licence and checks that a wrong key is refused. While the licence is
 * expired the prompt keeps coming back, the main screen offers Licence rather than Uninstall
 * Licence, and byte 35 stays 0.
 */
package uk.co.zenleza.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.zenleza.midp.Phone.*;

import org.junit.Test;

public class LicenceTest {

    @Test
    public void invalidKeyIsRefusedAndThePromptStaysWhileExpired() throws Exception {
        AbstractMIDlet midlet = start("AlarmClock");
        // Dismisses the start notice before the licence prompt.
        command("OK");
        screen("Licence");
        assertTrue(midlet.isExpired());
        enter("adgjmptwbehk");
        command("OK");
        screen("Licence", "Invalid Licence Key!");
        command("OK");
        // expired: the worker asks again, and Back only leads back to the prompt
        screen("Licence");
        command("Back");
        // Waits for a fresh prompt, the one that carries a Back command.
        until(() -> current() != null && "Licence".equals(current().getTitle())
                && labels(current()).contains("Back"));
        assertTrue(labels(midlet.mainScreen).contains("Licence"));
        assertFalse(labels(midlet.mainScreen).contains("Uninstall Licence"));
        assertEquals(0, midlet.getLicenceData()[35]);
    }
}
