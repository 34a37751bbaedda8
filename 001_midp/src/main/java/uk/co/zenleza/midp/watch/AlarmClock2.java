/*
 * Runs a watch face with optional alarms on top of a shared MIDlet base class. startApp applies
 * licence-based free-upgrade and trial-expiry checks. tick then drives a numeric state machine: in
 * state 1 it checks alarms and paces repaints to second or minute boundaries, and other states
 * ring an alarm, wait, show the alarm list or edit an alarm before returning to state 1. Settings
 * live in the config byte array by fixed index, for example 3 for show seconds, 10 for alarm count
 * and 24 for volume. Alarms are stored one per record, starting at record 2, and are loaded in
 * onInit and written back in saveState.
 */
package uk.co.zenleza.midp.watch;

import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;

import uk.co.zenleza.midp.AboutScreen;
import uk.co.zenleza.midp.FeaturedMIDlet;
import uk.co.zenleza.midp.CompanyAboutScreen;
import uk.co.zenleza.midp.Log;

/**
 * Main application.
 */
abstract class AlarmClock2 extends FeaturedMIDlet {

    private Command alarmsCommand = new Command("Alarms", Command.SCREEN, 3);

    /**
     * Stop and Snooze appear only while an alarm is active, when buildMenu shows them in place of
     * the normal menu.
     */
    private Command stopCommand = new Command("Stop", Command.BACK, 2);

    private Command snoozeCommand = new Command("Snooze", Command.SCREEN, 2);

    private Command upgradeCommand = new Command("Upgrade", Command.SCREEN, 6);

    /**
     * Taking a Date's epoch milliseconds modulo this value keeps only the time since midnight UTC,
     * which editAlarm uses to drop the date part.
     */
    private static long dayMillis = 86400000;

    protected WatchFaceCanvas canvas;

    /**
     * Each position is used twice: as a bit number in the config[11] mask and as the stored style
     * index in config[6]. Reordering these names changes which style saved settings select.
     */
    private final static Vector styleNames = new Vector();

    static {
        styleNames.addElement("Luminesc");
        styleNames.addElement("Classic");
        styleNames.addElement("Black Magic");
        styleNames.addElement("Style 4");
        styleNames.addElement("Style 5");
        styleNames.addElement("Style 6");
        styleNames.addElement("Style 7");
        styleNames.addElement("Style 8");
    }

    /**
     * Indexed by config[9], which the setup screen limits to 0..5, one entry per sound option.
     * Entry 0 is an Integer rather than an AlertType and is passed to playAlert unchanged.
     */
    private final static Object[] alertTypes = {
        new Integer(4522734), AlertType.ERROR, AlertType.INFO,
        AlertType.CONFIRMATION, AlertType.ALARM, AlertType.WARNING
    };

    /**
     * Has config[10] entries, numbered from 1. It stays null when no alarm count is configured,
     * which is why tick checks it for null.
     */
    private Alarm[] alarms;

    /**
     * The alarm currently ringing or snoozed. While it is non-null the menu offers only Stop and
     * Snooze, and Stop sets it back to null.
     */
    private Alarm activeAlarm;

    /**
     * Seconds into the ring at which the next pulse sounds. It goes up by 3 per pulse.
     */
    private int alarmStep;

    /**
     * When the active alarm fell due: its time plus its snooze offset.
     */
    private long alarmDue;

    /**
     * The boundary last seen by timeToNextTick. When a newly computed boundary differs from it, a
     * boundary has just been crossed.
     */
    private long nextBoundary = 0;

    /**
     * Optional repaint step in milliseconds that is finer than a second or a minute. A value of 0
     * turns it off, and tick resets it to 0 after 60 s without activity.
     */
    private int tickInterval;

    /**
     * Wall-clock time of the last touch(). Both isIdle and tick treat more than 60 s since this
     * time as idle.
     */
    private long lastActivity;

    /**
     * Turned on by engineer code "1". Together with a fastFactor other than 1, tick advances Clock
     * faster than real time.
     */
    public static boolean fastForward = false;

    public static long fastFactor = 1;

    /**
     * Clock time at which state 1003 ends and the clock returns to state 1.
     */
    private long waitUntil;

    /**
     * Start of this session. shutdownStores uses it to add the session's seconds to the usage
     * total in the licence.
     */
    private long sessionStart;

    /**
     * Set when the licence shows enough use but no upgrade. It adds the Upgrade command to the
     * menu.
     */
    private boolean freeUpgrade = false;

    protected boolean upgraded = false;

    private List alarmList;

    /**
     * resetSettings builds a default config so the fields can be used before onInit loads the
     * stored state.
     */
    public AlarmClock2() {
        helpBuilder = new AlarmHelp();
        resetSettings();
    }

    public String getTitle() {
        return getAppProperty("MIDlet-Name");
    }

    protected void startApp() throws MIDletStateChangeException {
        ++startCount;
        super.startApp();
        sessionStart = System.currentTimeMillis();
        byte[] licence = getLicenceData();
        if (licence != null) {
            // Maybe upgrade for free
            if ((int) readLong(licence, 11, 4) > 3600 * 24 * 30 * 3) {
                // The licence counts as upgraded when byte 15 equals 63, the value that engineer
                // action "u" writes there.
                upgraded = getLicenceData()[15] == 63;
                if (!upgraded) {
                    freeUpgrade = true;
                    // Licence bytes 20..27 are read as a time in milliseconds. Whether the notice
                    // is queued depends on how long ago that time was.
                    long upgradeTime = readLong(licence, 20, 8);
                    if (System.currentTimeMillis() - upgradeTime > -1702967296) {
                        queueMessage("Information", (Object)
                          "Congratulations. Frequent use of this application has " +
                            "earned you a free upgrade. " +
                            "Visit http://shop.example/products/upgrade.html " +
                            "for details and your upgrade code.");
                    }
                }
            }
            if (isTrial()) {
                // 30 days in milliseconds is 2,592,000,000. The trial start time is read from
                // licence bytes 3..10.
                long trialPeriod = 1000L * 60 * 60 * 24 * 30;
                long trialStart = readLong(licence, 3, 8);

                if (System.currentTimeMillis() - trialStart > trialPeriod) {
                    // Java's % keeps the sign of the dividend, so the skew falls anywhere strictly
                    // between -3 h and +3 h (±10,800,000 ms). The expiry message then stays up for
                    // 15 s.
                    Clock.skew(new Random().nextLong() % (1000 * 60 * 60 * 3));
                    String website = getAboutScreen().getWebsite();
                    String message = "Trial period expired\n" +
                        "Time may run\n" +
                        "fast or slow\n" +
                        "Visit our shop at \n" +
                        "http://" + website + "\n" +
                        "for full\n" +
                        "version";
                    canvas.showMessage(message, 15000);
                }
            }
        }
        // config[12] set to 0 means "auto lock on startup: yes", so the keypad starts out locked.
        setLocked(getConfigByte(12) == 0);
        showHome();
        --startCount;
    }

    protected void shutdownStores() {
        // Update total usage
        int elapsed = ((int)
          (System.currentTimeMillis() - sessionStart)) / 1000;
        byte[] licence = getLicenceData();
        if (licence != null) {
            writeLong(((int) readLong(licence, 11, 4)) + elapsed, licence, 11, 4);
        }
        super.shutdownStores();
    }

    protected byte[] loadLicenceData(byte[] data) {
        byte[] result = super.loadLicenceData(data);
        // A new licence, created when no stored data exists, starts with its usage counter at
        // zero.
        if (data == null) {
            writeLong(0, result, 11, 4);
        }
        return result;
    }

    protected final int getMaxDays() {
        return -10;
    }

    protected final void runEngineerAction(String code) throws Exception {
        // "u" marks the licence as upgraded and "1" turns on fast forward. Any other code is
        // passed to the base class.
        if (code.equals("u")) {
            getLicenceData()[15] = 63;
        } else if (code.equals("1")) {
            fastForward = true;
        } else {
            super.runEngineerAction(code);
        }
    }

    protected void resetSettings() {
        // Order matters here: the base reset runs first, then a fresh config, then the alarms
        // sized from config[10]. With these defaults config[10] is 0, so no alarm array is built
        // unless initDefaults is overridden to set a count.
        super.resetSettings();
        initDefaults();
        if (hasAlarms()) createAlarms();
    }

    protected void initDefaults() {
        // 118 and 1 are the format marker and version that onInit checks. Indices not set here,
        // such as 6 (style) and 11 (style bit mask), stay 0.
        config = new byte[getConfigLength()];
        config[0] = 118;
        config[1] = 1;
        config[2] = 0;
        // Show Seconds (0=yes)
        config[3] = 0;
        // Show Date (0=yes)
        config[4] = 0;
        // Show Moon Phase (0=yes)
        config[5] = 0;
        // Location (0=northern hemisphere)
        config[7] = 0;
        // Hour hand width
         config[8] = 4 + 1;
        // Number of alarms
         config[10] = 0;

        // Alarm alert type
         config[9] = 0;
        // Alarm vibrate
         config[13] = 0;
        // Alarm max volume
         config[24] = 3;
        //Auto lock on start (1=no)
         config[12] = 1;
        // Screen save (1=no)
         config[14] = 1;
    }

    /** Set the interval at which we tick */
    public void setTickInterval(int interval) {
        this.tickInterval = interval;
    }

    /** Get the interval at which we tick */
    public int getTickInterval() {
        return tickInterval;
    }

    private void createAlarms() {
        alarms = new Alarm[alarmCount()];
        for (int i = 0; i < alarmCount(); ++i) {
            // A null record tells Alarm to use its defaults.
            alarms[i] = new Alarm(i + 1, null);
        }
    }

    public Alarm[] getAlarms() {
        return alarms;
    }

    public Alarm getActiveAlarm() {
        return activeAlarm;
    }

    protected void onInit() throws Exception {
        super.onInit();

        // Update config for changes between
        // old and new MIDlet.
        int version = 0;
        // Config without marker 118 at index 0 is treated as version 0.
        if (getConfigByte(0) == 118) {
            version = getConfigByte(1);
        }
        // Each pass upgrades the config by one version, from the stored version up to 1. A later
        // format needs a new case here and a higher loop bound.
        for (; version < 1; ++version) {
            switch (version) {
                case 0:
                    // Shifts every byte two places right to make room for the marker and the
                    // version at indices 0 and 1. The last two bytes are dropped.
                    System.arraycopy(config, 0, config, 2, config.length - 2);
                    config[0] = 118;
                    config[1] = 1;
                    //Alarm alert volume
                     config[24] = 3;
                    break;
            }
        }

        if (hasAlarms()) {
            for (int i = 0; i < alarmCount(); ++i) {
                try {
                    byte[] bs;
                    // Alarm i is stored in record 2 + i. If the record can't be read, the default
                    // alarm built by createAlarms is kept.
                    bs = readRecord(recordStoreName, 2 + i);
                    alarms[i] = new Alarm(i + 1, bs);
                } catch (RecordStoreException ex) {
                    continue;
                }
            }
        }
    }

    protected void saveState() throws Exception {
        super.saveState();
        if (hasAlarms()) {
            for (int i = 0; i < alarmCount(); ++i) {
                // Uses the same 2 + i record numbering that onInit reads back.
                writeRecord(recordStoreName, 2 + i, alarms[i].toBytes());
            }
        }
        Log.logBytes("Write Config", config);
    }

    protected Displayable createMainScreen() {
        canvas = new WatchFaceCanvas(this);
        // Starts the idle timer when the screen is created.
        touch();
        return canvas;
    }

    public void showHome() {
        super.showHome();
        canvas.repaint();
    }

    protected void buildMenu() {
        if (hasAlarms() && activeAlarm != null) {
            // While an alarm rings, the licence commands are hidden and only Stop and Snooze
            // remain.
            setLicenceCommands(false);
            showCommand(stopCommand);
            showCommand(snoozeCommand);
        } else {
            super.buildMenu();
        }
    }

    protected void setLicenceCommands(boolean enabled) {
        super.setLicenceCommands(enabled);
        if (!enabled) {
            hideCommand(setupCommand);
            hideCommand(lockCommand);
            hideCommand(unlockCommand);
            if (hasAlarms()) {
                hideCommand(alarmsCommand);
                hideCommand(stopCommand);
                hideCommand(snoozeCommand);
            }
            hideCommand(resetCommand);
            hideCommand(helpCommand);
            if (freeUpgrade) hideCommand(upgradeCommand);
        } else {
            showCommand(setupCommand);
            // Only one of Lock and Unlock is shown, depending on the current lock state.
            if (!isLocked()) {
                showCommand(lockCommand);
            } else {
                showCommand(unlockCommand);
            }
            if (hasAlarms()) showCommand(alarmsCommand);
            showCommand(resetCommand);
            showCommand(helpCommand);
            if (freeUpgrade) showCommand(upgradeCommand);
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        if (displayable == alarmList && command == List.SELECT_COMMAND) {
            // Editing is put off to the next tick by moving to state 1007 instead of being done
            // inside the listener callback.
            setState(1007);
        } else {
            super.commandAction(command, displayable);
        }
    }

    protected boolean dispatchCommand(String label) {
        touch();
        boolean handled = true;
        boolean lockCommand = false;
        try {
            if (hasAlarms() && label.equals("Alarms")) {
                setState(1005);
            } else if (hasAlarms() && (label.equals("Stop")) || label.equals("Snooze")) {
                // Stop dismisses and clears the active alarm, and Snooze keeps it but moves its
                // snooze offset. Either way the message is cleared and the state goes back to 1.
                if (activeAlarm != null) {
                    if (label.equals("Stop")) {
                        activeAlarm.dismiss();
                        activeAlarm = null;
                    } else {
                        activeAlarm.updateSnooze();
                    }
                    canvas.clearMessage();
                    setState(1);
                }
                showHome();
            } else if (label.equals("Upgrade")) {
                setState(3);
            } else if (label.equals("Lock") || label.equals("Unlock")) {
                // With lockCommand false, Lock and Unlock are passed on to the canvas's
                // awaitUnlock.
                if (!lockCommand) {
                    canvas.awaitUnlock();
                } else {
                    Alert alert = new Alert(null, ((isLocked() ? "un" : "") +
                      "lock keypad?"), null, AlertType.CONFIRMATION);
                    alert.addCommand(yesCommand);
                    alert.addCommand(noCommand);
                    Display.getDisplay(this).setCurrent(alert);
                }
            } else if (lockCommand) {
                if (label.equals("Yes")) {
                    setLocked(!isLocked());
                    showHome();
                } else if (label.equals("No")) {

                    showScreen(null);
                }
            } else {
                handled = super.dispatchCommand(label);
            }
        } catch (Exception error) {
            // Any failure shows an error alert over the main screen that stays until the user
            // dismisses it. The command still counts as handled.
            showAlertOver(
                AlertType.ERROR, error, Alert.FOREVER, mainScreen);
        }
        return handled;
    }

    public boolean hasAlarms() {
        return alarmCount() > 0;
    }

    public int alarmCount() {
        // config[10] holds the number of alarms. A value of 0 turns off every alarm feature in
        // this class.
        return config[10];
    }

    protected AboutScreen getAboutScreen() {
        return new CompanyAboutScreen();
    }

    public void waitFor(int t) {
        // State 1003 is handled in tick: it sleeps in 1 s steps until Clock reaches waitUntil,
        // then clears the message.
        waitUntil = Clock.now() + t;
        setState(1003);
    }

    protected void tick(long delay) throws Throwable {
        long now = Clock.now();
        // Alarms are only checked in state 1, so an alarm that is already ringing in state 1006 is
        // not detected again. The first due alarm in array order wins, because of the break.
        if (state == 1) {
            try {
                // Reset the alarms if an exception occurs
                if (alarms != null) {
                    Date date = new Date(Clock.now());
                    for (int i = 0; i < alarms.length; ++i) {
                        Alarm alarm = alarms[i];
                        if (alarm.isDue(date)) {
                            // The ring counter is reset when an alarm falls due anew: a different
                            // alarm, or the same one after a snooze. This keeps repeated due checks
                            // during one ringing from restarting it.
                            long due = alarm.getAlarmTime().getTime() + alarm.getSnoozeOffset();
                            if (activeAlarm != alarm || alarmDue != due) {
                                activeAlarm = alarm;
                                alarmDue = due;
                                alarmStep = 0;
                            }
                            // While paused, the alarm asks to be resumed instead of showing
                            // itself. State 1006 is set only when not paused.
                            if (isPaused()) {
                                // Raise an event to resume
                                // ourselves in a more suitable state.
                                resumeRequest();
                            } else {
                                showHome();
                                setState(1006);
                            }
                            break;
                        }
                    }
                }
            } catch (Throwable error) {
                // Reset the alarms and report the failure
                createAlarms();
                throw new Exception("Alarm configuration reset, " + error);
            }
        }

        // While paused, only the base tick runs, with no repaint pacing.
        if (isPaused()) {
            super.tick(delay);
        } else {
            if (state == 1) {
                // After 60 s without touch() the finer tick interval is dropped, and repaints fall
                // back to second or minute boundaries.
                if (System.currentTimeMillis() - 60000 > lastActivity) {
                    setTickInterval(0);
                }
                // This will force canvas repaints
                // at each relevant clock boundary
                delay = clampToTick(delay);

                // For example, with delay 1000 and fastFactor 4: scaled is 250, Clock moves ahead
                // 750 and the thread sleeps 250, so the clock runs four times as fast. Above a
                // factor of 1024 the clock instead jumps by fastFactor milliseconds per tick.
                if (fastForward && fastFactor != 1) {
                    long scaled = delay/fastFactor;

                    if (fastFactor <= 1024) {
                        Clock.advance(delay - scaled);
                    } else {
                        Clock.advance(fastFactor);
                    }

                    delay = scaled;
                }
            }
            if (state == 1) {
                super.tick(delay);
            } else {
                // Every non-normal state counts as activity, so the screen does not go idle while
                // it is handled.
                touch();
                switch (state) {
                case 1003:
                    if (Clock.now() >= waitUntil) {
                        canvas.clearMessage();
                        setState(1);
                    }
                    else {
                        Thread.sleep(1000);
                    }
                    break;
                case 1005:
                    // Shows the list and returns to state 1. Selecting an item later moves the
                    // state to 1007 through commandAction.
                    showAlarmList();
                    setState(1);
                    break;
                case 1006:
                    if (hasAlarms()) {
                        if (activeAlarm != null) {
                            long elapsed = now -
                                activeAlarm.getAlarmTime().getTime();
                            long minutes, seconds;
                            // Both values are taken within a 10-minute window, and seconds is not
                            // reduced modulo 60. For example, elapsed 75,000 ms gives minutes 1
                            // and seconds 75.
                            minutes = (elapsed % (1000*60*10)) / (1000*60);
                            seconds = (elapsed % (1000*60*10)) / 1000;
                            // If the step counter has passed 60, it is moved to the current
                            // seconds value.
                            if (alarmStep >= 60) {
                                alarmStep = (int)  seconds;
                            }
                            // After a full minute of ringing, the alarm snoozes by itself.
                            if (minutes > 0) {
                                activeAlarm.updateSnooze();
                                setState(1);
                            } else {
                                if (seconds >= alarmStep) {
                                    // Pulses come 3 s apart. If vibration is enabled, a step of 3
                                    // after the update gives the ALARM sound (3 % 6 != 0), and a
                                    // step of 6 gives the volume ramp, so the two alternate.
                                    alarmStep += 3;
                                    Display display =
                                        Display.getDisplay(this);
                                    boolean vibrate = false;
                                    if (getConfigByte(13) == 0) {
                                        // Vibrate on every other ring
                                        vibrate = alarmStep % 6 != 0;
                                    }
                                    if (vibrate) {
                                        AlertType.ALARM.playSound(display);
                                    } else {
                                        // config[24] ranges over 0..5, so the starting volume is
                                        // 0..100. For example, level 3 starts at 60, and at 30 s
                                        // gives 60 + 30*40/60 = 80.
                                        int minVolume =
                                            getConfigByte(24) *20;
                                        rampVolume(minVolume + ((int) seconds)
                                            * (100 - minVolume) / 60);
                                    }
                                    String text = activeAlarm.
                                        getDisplayLabel() + "\n" +
                                        activeAlarm.getTimeText();
                                    // The alarm's label and time are shown for 1 s at each pulse.
                                    canvas.showMessage(text, 1000);
                                } else {
                                    // Ensure we update for the next change
                                    delay = clampToTick(delay);
                                }
                            }
                        }
                        else {
                            setState(1);
                        }
                    }
                    // The ringing state sleeps for the whole delay on every tick, whether or not a
                    // pulse played.
                    Thread.sleep(delay);
                    break;
                case 1007:
                    editAlarm();
                    setState(1);
                    break;
                default:
                    super.tick(delay);
                }
            }
        }
    }

    public void touch() {
        lastActivity = System.currentTimeMillis();
    }

    public boolean isIdle() {
        // Uses the same 60 s rule that tick uses to drop the finer tick interval.
        return System.currentTimeMillis() - 60000 > lastActivity;
    }

    private void rampVolume(int volume) {
        // If playAlert returns false for the chosen sound, a warning alert is tried at the same
        // volume.
        if (!playAlert(alertTypes[getConfigByte(9)], volume)) {
            // Fall back to a warning alert
            playAlert(AlertType.WARNING, volume);
        }
    }

    protected void prepareSetup() {
        // Items are collected in display order, and each item's title is added to helpItems in the
        // same order. The style group is included only when more than one style is enabled.
        Vector vector = new Vector();

        setHelpContent(setupCommand);

        ChoiceGroup styleGroup = null;
        int styleIndex;
        String[] styles;
        int selected = 0;
        String selectedStyle;
        String styleTitle;

        /////////////////////////////////////////////////////////////////////////////

        styleTitle = "Style";
        // config[6] indexes the full styleNames list. The matching position among the enabled
        // styles is found by comparing names.
        styleIndex = getConfigByte(6);
        styles = enabledStyles();
        if (styles.length > 1) {
            for (int k = 0; k < styles.length; ++k) {
                if (((String) styleNames.elementAt(styleIndex)).equals(styles [k])) {
                    selected = k;
                    break;
                }
            }
            styleGroup = new ChoiceGroup(styleTitle, Choice.EXCLUSIVE, styles, null);
            styleGroup.setSelectedIndex(selected, true);
            vector.addElement(styleGroup);
            helpItems.addElement(styleTitle);
        }

        /////////////////////////////////////////////////////////////////////////////

        String viewTitle = "View";
        ChoiceGroup viewGroup = new ChoiceGroup(viewTitle, Choice.EXCLUSIVE,
            new String[] {"Analogue", "Digital"}, null);
        viewGroup.setSelectedIndex(getConfigByte(2), true);
        vector.addElement(viewGroup);
        helpItems.addElement(viewTitle);

        String secondsTitle = "Show Seconds";
        ChoiceGroup secondsGroup = new ChoiceGroup(secondsTitle, Choice.EXCLUSIVE,
            new String[] {"Yes", "No"}, null);
        secondsGroup.setSelectedIndex(getConfigByte(3), true);
        vector.addElement(secondsGroup);
        helpItems.addElement(secondsTitle);

        String dateTitle = "Show Date";
        ChoiceGroup dateGroup = new ChoiceGroup(dateTitle, Choice.EXCLUSIVE,
            new String[] {"Yes", "No"}, null);
        dateGroup.setSelectedIndex(getConfigByte(4), true);
        vector.addElement(dateGroup);
        helpItems.addElement(dateTitle);

        String lunarTitle = "Show Lunar Phase";
        ChoiceGroup lunarGroup = new ChoiceGroup(lunarTitle, Choice.EXCLUSIVE,
            new String[] {"Yes", "No"}, null);
        lunarGroup.setSelectedIndex(getConfigByte(5), true);
        vector.addElement(lunarGroup);
        helpItems.addElement(lunarTitle);


        /////////////////////////////////////////////////////////////////////////////

        String locationTitle = "Location";
        ChoiceGroup locationGroup = new ChoiceGroup(locationTitle, Choice.EXCLUSIVE,
            new String[] {"Northern Hemisphere", "Southern Hemisphere"}, null);
        locationGroup.setSelectedIndex(getConfigByte(7), true);
        vector.addElement(locationGroup);
        helpItems.addElement(locationTitle);

        String widthTitle = "Hour Hand width";
        // Gauge 0..4 maps to a stored width of 4..8, so a stored value of 5 opens the gauge at 1.
        Gauge widthGauge = new Gauge(widthTitle, true, 4, getConfigByte(8) - 4);
        vector.addElement(widthGauge);
        helpItems.addElement(widthTitle);

        /////////////////////////////////////////////////////////////////////////////

        String autoLockTitle = "Auto Lock on Startup";
        ChoiceGroup autoLockGroup = new ChoiceGroup(autoLockTitle, Choice.EXCLUSIVE, new String[] {"Yes", "No"}, null);
        autoLockGroup.setSelectedIndex(getConfigByte(12), true);
        vector.addElement(autoLockGroup);
        helpItems.addElement(autoLockTitle);

        String screenSaveTitle = "Screen Save";
        ChoiceGroup screenSaveGroup = new ChoiceGroup(screenSaveTitle,
            Choice.EXCLUSIVE, new String[] {"Yes", "No"}, null);
        screenSaveGroup.setSelectedIndex(getConfigByte(14), true);
        vector.addElement(screenSaveGroup);
        helpItems.addElement(screenSaveTitle);

        /////////////////////////////////////////////////////////////////////////////

        String soundTitle = "Alarm Sound";
        ChoiceGroup soundGroup = null;
        ChoiceGroup vibrateGroup = null;
        Gauge volumeGauge = null;
        int originalSound = 0;
        int originalVolume = 0;
        if (hasAlarms()) {
            soundGroup = new ChoiceGroup(soundTitle, Choice.EXCLUSIVE,
                new String[] {"1", "2", "3", "4", "5", "6"}, null);
            originalSound = getConfigByte(9);
            soundGroup.setSelectedIndex(originalSound, true);
            vector.addElement(soundGroup);
            helpItems.addElement(soundTitle);

            String vibrateTitle = "Alarm Vibrate";
            vibrateGroup = new ChoiceGroup(vibrateTitle,
                Choice.EXCLUSIVE, new String[] {"Yes", "No"}, null);
            vibrateGroup.setSelectedIndex(getConfigByte(13), true);
            vector.addElement(vibrateGroup);
            helpItems.addElement(vibrateTitle);

            originalVolume = getConfigByte(24);
            String volumeTitle = "Alarm Volume";
            volumeGauge = new Gauge(volumeTitle, true, 5, getConfigByte(24));
            vector.addElement(volumeGauge);
            helpItems.addElement(volumeTitle);
        }

        /////////////////////////////////////////////////////////////////////////////

        Item[] items = new Item[vector.size()];

        for (int k = 0; k < items.length; ++k) {
            items[k] = (Item) vector.elementAt(k);
        }

        showDialog("Setup", items, new Command[] { helpCommand });

        // With confirm false, the changes are saved without asking the user.
        boolean confirm = false;
        if (!confirm || askConfirm(null, "Save changes?")) {
            if (styleGroup != null) {
                selected = styleGroup.getSelectedIndex();
            }
            // If the style group is absent, the index found before the dialog, or 0, picks the
            // style.
            selectedStyle = styles[selected];

            // The style is stored as its index in the full styleNames list, not in the enabled
            // subset.
            config[6] = (byte)styleNames.indexOf(selectedStyle);
            config[2] = (byte)viewGroup.getSelectedIndex();
            config[3] = (byte)secondsGroup.getSelectedIndex();
            config[4] = (byte)dateGroup.getSelectedIndex();
            config[5] = (byte)lunarGroup.getSelectedIndex();
            config[12] = (byte)autoLockGroup.getSelectedIndex();
            config[14] = (byte)screenSaveGroup.getSelectedIndex();
            config[7] = (byte)locationGroup.getSelectedIndex();
            config[8] = (byte)(widthGauge.getValue() + 4);
            if (hasAlarms()) {
                byte soundByte = (byte) soundGroup.getSelectedIndex();
                byte volumeByte = (byte) volumeGauge.getValue();
                config[9] = soundByte;
                config[13] = (byte)vibrateGroup.getSelectedIndex();
                config[24] = volumeByte;
                // A new sound or volume is previewed at once, with gauge 0..5 mapped to volume
                // 0..100.
                if (soundByte != originalSound || volumeByte != originalVolume) {
                    rampVolume(volumeByte * 20);
                }
            }
        }

    }

    private void showAlarmList() {
        // IMPLICIT makes a selection fire List.SELECT_COMMAND, which commandAction turns into
        // state 1007. The list is kept in a field so editAlarm can read the selected index.
        alarmList = new List("Alarms", Choice.IMPLICIT);
        if (hasAlarms()) {
            for (int i = 0; i < alarms.length; ++i) {
                Alarm alarm = alarms[i];
                alarmList.append(alarm.toString(), null);
            }
            alarmList.addCommand(backCommand);
            alarmList.setCommandListener(this);
            setHelpContent(alarmsCommand);
            helpItems.addElement("Alarm Time");
            helpItems.addElement("Alarm Message");
            helpItems.addElement("Alarm State");
            helpItems.addElement("Alarm Recur");
            alarmList.addCommand(helpCommand);
            showScreen(alarmList);
        }
    }

    private void editAlarm() {
        Alarm alarm = alarms[alarmList.getSelectedIndex()];
        if (hasAlarms()) {
            boolean repeat = true;
            // The dialog is shown again when the mode is switched to 2, so that the days group
            // appears, with all seven days selected first.
            while (repeat) {
                repeat = false;
                String label = alarm.getLabel();
                int mode = alarm.getMode();
                boolean[] flags = alarm.getRecurDays();
                Item[] items = new Item[4];
                int itemIndex = 0;
                Date alarmDate = alarm.getAlarmTime();
                if (alarmDate != null) {
                    // Only the time of day is shown in the time field.
                    long millis = alarmDate.getTime() % dayMillis;
                    alarmDate = new Date(millis);
                }
                DateField dateField = new DateField(null, DateField.TIME);
                dateField.setDate(alarmDate);
                items[itemIndex++] = dateField;
                items[itemIndex++] = new TextField(null, label, 8, TextField.ANY);
                ChoiceGroup modeGroup = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE, Alarm.MODE_NAMES, null);
                modeGroup.setSelectedIndex(mode, true);
                items[itemIndex++] = modeGroup;
                // Mode 2 recurs on chosen days
                if (mode == 2) {
                    ChoiceGroup daysGroup = new ChoiceGroup("Days", ChoiceGroup.MULTIPLE, dayNames, null);
                    daysGroup.setSelectedFlags(flags);
                    items[itemIndex++] = daysGroup;
                } else {
                    // A blank placeholder keeps the item count at four, so the fixed read order
                    // below still lines up.
                    items[itemIndex++] = new StringItem(null, "");
                }
                showDialog("Set Alarm", items, null);
                int index = 0;
                alarm.setAlarmTime(((DateField) items[index++]).getDate());
                alarm.setLabel(((TextField) items[index++]).getString());
                alarm.setMode(((ChoiceGroup) items[index++]).getSelectedIndex());
                Item item = items[index++];
                if (item instanceof ChoiceGroup) {
                    ((ChoiceGroup) item).getSelectedFlags(alarm.getRecurDays());
                }
                if (alarm.getMode() != mode && alarm.getMode() == 2) {
                    for (int day = 0; day < 7; ++day) {
                        flags[day] = true;
                    }
                    repeat = true;
                }
            }
            // Refreshes the edited row so the list shows the new settings.
            alarmList.set(alarmList.getSelectedIndex(), alarm.toString(), null);
        }
    }

    private long clampToTick(long delay) {
        long step = timeToNextTick();
        // A step of 0 means a boundary was just crossed, so the canvas repaints first. The second
        // call then returns the real time left, because the boundary now matches. For example,
        // with seconds shown and now = 12,300: the first call returns 0, and the second returns
        // 700, so a delay of 1000 becomes 700.
        if (step == 0) {
            canvas.repaint();
            step = timeToNextTick();
        }
        if (step < delay) {
            delay = step;
        }
        return delay;
    }

    private long timeToNextTick() {
        long now = Clock.now();
        long step;

        // config[3] set to 0 shows seconds, so the clock needs repainting every second instead of
        // every minute.
        if (getConfigByte(3) == 0) {
            step = 1000;
        } else {
            step = 1000*60;
        }

        int interval = getTickInterval();
        if (interval > 0 && interval < step) {
            step = interval;
        }

        // The next multiple of step after now. Storing it in nextBoundary makes the first call
        // after a crossing return 0 and later calls return the time left.
        long boundary = now - (now % step) + step;
        long remaining;
        if (boundary != nextBoundary) {
            nextBoundary = boundary;
            remaining = 0;
        } else {
            remaining = boundary - now;
        }

        return remaining;
    }

    protected String[] enabledStyles() {
        Vector vector = new Vector();
        // Bit i of config[11] enables styleNames[i]; for example, mask 0b101 enables Luminesc and
        // Black Magic. For bit 7 the byte is sign-extended to int, so a negative mask still tests
        // correctly.
        byte mask = config[11];
        for (int i = 0; i < styleNames.size(); ++i) {
            if ((mask & (1 << i)) != 0) {
                    vector.addElement(styleNames.elementAt(i));
            }
        }
        String[] styles = new String[vector.size()];
        for (int i = 0; i < styles.length; ++i) {
            styles[i] = (String) vector.elementAt(i);
        }
        return styles;
    }

    private static String[] dayNames;
    static {
        dayNames = new String[7];
        String days = "MonTueWedThuFriSatSun";

        // 2 here is an offset for the first
        // day to be displayed in lists.
        int startDay = 2;
        for (int index = 0; index < 7; ++index) {
            // Shifts the names round so the list starts on Sunday. Index 0 gives ix = -1, which
            // becomes 6 ("Sun"), and index 1 gives 0 ("Mon").
            int ix = index - (startDay - 1);
            if (ix < 0) ix += 7;
            dayNames[index] = days.substring(ix * 3, ix * 3 + 3);
        }
    }
}
