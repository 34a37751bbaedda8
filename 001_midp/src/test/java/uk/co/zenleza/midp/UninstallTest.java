/*
 * Uninstalls a licence through the menu. It checks that the 4-byte code stored at offset 31 is the
 * one that makeCode derives from the phone code and the MIDlet's name, that the removal screen
 * shows both codes, and that Licence then reopens the prompt.
 */
package uk.co.zenleza.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uk.co.zenleza.midp.Phone.*;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class UninstallTest {

    @Test
    public void uninstallLicenceShowsTheUninstallAndPhoneCodes() throws Exception {
        AbstractMIDlet midlet = startLicensed("AlarmClock");
        command("Uninstall Licence");
        screen("Uninstall Licence", "WARNING");
        command("OK");
        Displayable removed = screen("Licence Removed");
        long code = AbstractMIDlet.readLong(midlet.getLicenceData(), 31, 4);
        assertEquals(CodeBase.makeCode(midlet.getPhoneCode(), midlet.getSimpleName()), code);
        String text = text(removed);
        assertTrue(text, text.contains("Uninstall Code\n" + code + "\n"));
        // The screen shows the phone code with a leading 1.
        assertTrue(text, text.contains("Phone Code\n1" + midlet.getPhoneCode() + "\n"));
        assertEquals(0, midlet.getLicenceData()[35]);
        command("Licence");
        screen("Licence");
    }
}
