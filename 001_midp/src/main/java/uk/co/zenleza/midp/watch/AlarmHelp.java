/*
 * Registers help text for the clock and alarm settings in the helpTexts table inherited from
 * HelpText, with each entry keyed by the title of the setting it explains. The entries are added
 * in a static initializer, so they are present only once AlarmHelp has been loaded. Each key is
 * put once here, and a later put under the same key would replace that text.
 */
package uk.co.zenleza.midp.watch;

import uk.co.zenleza.midp.HelpText;

/**
 * HelpText specifically for those concerned with Clock and Alarm settings.
 */
public class AlarmHelp extends HelpText {

    static {
        // The ten-minute snooze described here matches the ten-minute step that Alarm.updateSnooze
        // uses to compute its offset.
        helpTexts.put("Alarms", "Configure alarm times.\n"
                + "When the preset time is reached, the clock will alert your "
                + "attention before snoozing for 10 minutes. This "
                + "process will continue until 'stop' is selected.");
        helpTexts.put("Alarm Time", "Enter the time of the required alarm.");
        helpTexts.put(
                "Alarm Message",
                "In the message box, you can enter the purpose of the alarm. "
                        + "This text will appear on the clock face in relation to the time of the alarm."
                        + "\nIf no"
                        + " text is entered a clock logo will appear on the clock "
                        + "in the correct place.");
        // The three states use the same names and order as Alarm.MODE_NAMES, where Off is mode 0,
        // Once is 1 and Recur is 2.
        helpTexts.put("Alarm State", "Off: alarm disabled\n"
                + "Once: alarm once only\n"
                + "Recur: alarm will recur according to days selected.");
        // Refers to the seven per-day flags that an Alarm checks only in its recurring mode.
        helpTexts
                .put(
                        "Alarm Recur",
                        "If you select the 'recur' function, you can then mark the "
                                + "days on which you want the alarm to go off at the preset time.");
        helpTexts.put("Setup",
                "Setup or change configuration, including display settings.");
        helpTexts
                .put("Reset to defaults",
                        "Reset all configuration to the initially installed settings.");
        // The two-second window and the '*' key are given only in this text; nothing in this class
        // enforces them.
        helpTexts
                .put(
                        "Lock",
                        "Locks or unlocks keypad. Once the lock/unlock button "
                                + "is pressed, the '*' button must also be pressed within "
                                + "two seconds for the command to take affect.\nNB. It may not "
                                + "be possible to lock the handset override button (end key, red key etc).");
        helpTexts.put("Style", "Allow choice of styles.");
        helpTexts
                .put("View",
                        "Choose between analogue (conventional clock with hands) and digital.");
        helpTexts.put("Show Seconds", "Include seconds hand or not.");
        helpTexts.put("Show Date",
                "Include day of month or not.");
        helpTexts.put("Show Lunar Phase",
                "Include an image of the moon as it appears for this date and location.");
        helpTexts
                .put("Location",
                        "Choose location (Northern or Southern hemisphere) for more accurate display of lunar phase.");
        // The 0-4 range appears only in this text; nothing in this class checks the entered value.
        helpTexts
                .put("Hour Hand width",
                        "Type in numbers 0-4 to change the hand size. A larger hand may be easier to see for some people.");
        helpTexts
                .put("Auto Lock on Startup",
                        "Set yes if keypad should be locked automatically on startup.");
        // The sound, vibrate and volume texts each state that handset support varies, since
        // playback depends on the device.
        helpTexts
                .put("Alarm Sound",
                        "Choose between available sounds. NB. Some handsets may not support all sounds.");
        helpTexts
                .put("Alarm Vibrate",
                        "Set yes if alarm sound should be accompanied by vibrate. "
                                + "Yes is the recommended setting.");
        helpTexts
                .put("Alarm Volume",
                        "Alarm volume for first alarm sound, which may get louder. Not all phones support this.");
    }
}
