/*
 * Opens About and checks its name, version, build time and site lines, then goes back to the watch
 * face. Help is then checked, which shows its sections in an Alert.
 */
package uk.co.zenleza.midp.watch;

import static org.junit.Assert.assertTrue;
import static uk.co.zenleza.midp.Phone.*;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class AboutHelpTest {

    @Test
    public void aboutShowsNameVersionBuildAndSiteThenBackReturns() throws Exception {
        AlarmClock2 clock = (AlarmClock2) startLicensed("AlarmClock");
        command("About");
        String about = text(screen("About"));
        assertTrue(about, about.contains("AlarmClock v1.0.0\n\n2006-03-23 15:24\n"));
        assertTrue(about, about.contains("Acme Apps. All rights reserved."));
        assertTrue(about, about.contains("http://acme-apps.example"));
        command("Back");
        // Back from About returns to the watch face canvas.
        until(() -> clock.canvas.isShown());

        command("Help");
        // Help appears as an Alert, not as a Form, so its text is read with getString.
        String help = screen(Alert.class).getString();
        assertTrue(help, help.startsWith("Main Help: Main application menu."));
        assertTrue(help, help.contains("Alarms: Configure alarm times."));
        assertTrue(help, help.contains("Uninstall Licence: Remove the software licence"));
    }
}
