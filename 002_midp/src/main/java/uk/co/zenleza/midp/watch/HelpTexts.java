/*
 * Registers help entries for the watch's alarm and setup screens in the helpTexts table inherited
 * from the base help class, each keyed by an option name; the static block runs once when the
 * class is initialised, so these entries exist only after this subclass has been loaded.
 */
package uk.co.zenleza.midp.watch;

public class HelpTexts extends uk.co.zenleza.midp.HelpTexts {
  static {
    // The 10-minute snooze described here matches the snooze period used by Alarm.updateElapsed.
    helpTexts.put("Alarms", "Configure alarm times.\nWhen the preset time is reached, the clock will alert your attention before snoozing for 10 minutes. This process will continue until 'stop' is selected.");
    helpTexts.put("Alarm Time", "Enter the time of the required alarm.");
    helpTexts.put("Alarm Message", "In the message box, you can enter the purpose of the alarm. This text will appear on the clock face in relation to the time of the alarm.\nIf no text is entered a clock logo will appear on the clock in the correct place.");
    // The three states follow Alarm.MODE_NAMES and are stored as modes 0, 1 and 2; only mode 2
    // checks the recur days.
    helpTexts.put("Alarm State", "Off: alarm disabled\nOnce: alarm once only\nRecur: alarm will recur according to days selected.");
    helpTexts.put("Alarm Recur", "If you select the 'recur' function, you can then mark the days on which you want the alarm to go off at the preset time.");

    // The entries from here on describe configuration options rather than alarms.
    helpTexts.put("Setup", "Setup or change configuration, including display settings.");
    helpTexts.put("Reset to defaults", "Reset all configuration to the initially installed settings.");
    helpTexts.put("Lock", "Locks or unlocks keypad. Once the lock/unlock button is pressed, the '*' button must also be pressed within two seconds for the command to take affect.\nNB. It may not be possible to lock the handset override button (end key, red key etc).");
    helpTexts.put("Style", "Allow choice of styles.");
    helpTexts.put("View", "Choose between analogue (conventional clock with hands) and digital.");
    helpTexts.put("Show Seconds", "Include seconds hand or not.");
    helpTexts.put("Show Date", "Include day of month or not.");
    helpTexts.put("Show Lunar Phase", "Include an image of the moon as it appears for this date and location.");
    helpTexts.put("Location", "Choose location (Northern or Southern hemisphere) for more accurate display of lunar phase.");
    // The 0 to 4 range is only stated in this text; nothing in this class checks it.
    helpTexts.put("Hour Hand width", "Type in numbers 0-4 to change the hand size. A larger hand may be easier to see for some people.");
    helpTexts.put("Auto Lock on Startup", "Set yes if keypad should be locked automatically on startup.");
    helpTexts.put("Alarm Sound", "Choose between available sounds. NB. Some handsets may not support all sounds.");
    helpTexts.put("Alarm Vibrate", "Set yes if alarm sound should be accompanied by vibrate. Yes is the recommended setting.");
  }
}
