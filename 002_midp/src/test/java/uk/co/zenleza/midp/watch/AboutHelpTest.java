/*
 * Opens About and Help from the licensed AlarmClock face and checks their text. About is a screen
 * with the name, version, rights line and site, and Back from it returns to the watch canvas. Help
 * is an Alert whose string begins with the main help and lists the menu entries.
 */
package uk.co.zenleza.midp.watch;

import static org.junit.Assert.assertTrue;
import static uk.co.zenleza.midp.Phone.*;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class AboutHelpTest {

    @Test
    public void aboutShowsNameVersionAndSiteThenBackReturnsAndHelpListsTheMenu() throws Exception {
        WatchApp watch = (WatchApp) startLicensed("uk.co.zenleza.midp.watch.AlarmClock");
        command("About");
        String about = text(screen("About"));
        assertTrue(about, about.contains("AlarmClock Ver: 1.0.0"));
        assertTrue(about, about.contains("Example Software Ltd. All rights reserved."));
        assertTrue(about, about.contains("http://examplesoftware.example"));
        command("Back");
        until(() -> watch.canvas.isShown());

        command("Help");
        // Help is read through Alert.getString, since Phone.text collects the items of a Form
        // only.
        String help = screen(Alert.class).getString();
        assertTrue(help, help.startsWith("Main Help: Main application menu."));
        assertTrue(help, help.contains("Alarms: Configure alarm times."));
        assertTrue(help, help.contains("Lock: Locks or unlocks keypad."));
    }
}
