/*
 * Runs a watch-face MIDlet on top of a shared MIDlet base. It keeps settings in a byte array of at
 * least 100 bytes and keeps alarms as Alarm objects, loading both from one record store in
 * startApp and writing them back in closeExtras. dispatchCommand turns menu labels into numeric
 * states, and processState handles them on its next pass: it shows the setup, alarm list or alarm
 * edit screens, sounds a due alarm, or sleeps until the next clock tick. While an alarm is active,
 * the menu holds only Stop and Snooze. Until startApp finishes, the started flag passes every
 * state to the superclass.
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
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import uk.co.zenleza.midp.AbstractMIDlet;
import uk.co.zenleza.midp.AboutScreen;
import uk.co.zenleza.midp.AboutScreen2;
import uk.co.zenleza.midp.Log;
import uk.co.zenleza.midp.SilentPlayer;
import uk.co.zenleza.midp.SoundPlayer;
import uk.co.zenleza.midp.Validator;

abstract class WatchApp extends AbstractMIDlet {
	
	private Command setupCommand = new Command("Setup",Command.SCREEN,2);
	
	private Command alarmsCommand = new Command("Alarms",Command.SCREEN,3);

	private Command stopCommand = new Command("Stop",Command.CANCEL,2);
	
	private Command snoozeCommand = new Command("Snooze",Command.SCREEN,2);

	private Command resetCommand = new Command("Reset to defaults",Command.SCREEN,4);

	private Command upgradeCommand = new Command("Upgrade",Command.SCREEN,6);
	
	/**
	 * 86,400,000 ms. editAlarm uses it to strip the date from an alarm time, and divided by 144 it
	 * gives the 600,000 ms (ten minute) window used while an alarm sounds.
	 */
	private static long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
	
	protected WatchCanvas canvas;
	
	/**
	 * Set once startApp has loaded the configuration; until then states are left to the superclass.
	 */
	private boolean started = false;

	/**
	 * The position in this list is stored in config byte 4, and bit i of config byte 9 offers
	 * style i, so the eight names match the eight bits of one byte.
	 */
	private static final Vector styleNames = new Vector();
	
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
	 * Indexed by config byte 7, the alarm sound. The four entries match the four sound choices "1"
	 * to "4" in the setup form.
	 */
	private static final AlertType[] alertTypes = new AlertType[] {
		AlertType.WARNING,
		AlertType.ERROR,
		AlertType.INFO,
		AlertType.CONFIRMATION,
	};

	private Alarm[] alarms;
	
	/**
	 * An active alarm that needs to be responded to, should only ever be zero or one.
	 */
	private Alarm activeAlarm;
	
	/**
	 * The tick boundary last returned by computeSleepDelay. When the next boundary differs from
	 * it, a new tick has started and a repaint is due.
	 */
	private long lastTickTime = 0;
	
	/**
	 * Zero means no override. A positive value below the tick interval shortens the tick.
	 * processState sets it back to zero after a minute without activity.
	 */
	private int repaintInterval;
	
	private long lastActivityTime;
	
	/**
	 * Set by an engineer command to run the clock on a scaled time base
	 */
	public static boolean fastMode = false;

	/**
	 * Divisor applied to main-screen sleeps while fastMode is set. A value of 1 turns the scaling
	 * off.
	 */
	public static long timeScale = 1;

	/**
	 * Indices: 0 view, 1 seconds, 2 date, 3 moon, 4 style, 5 hemisphere, 6 hour hand, 7 sound, 8
	 * alarm count, 9 style mask, 10 auto lock, 11 vibrate, 12 screen save. In the Yes/No groups
	 * index 0 is "Yes", so 0 means on.
	 */
	private byte[] config;
	
	/**
	 * An absolute WatchClock time in ms. State 1003 waits until the clock reaches it.
	 */
	private long countdownTarget;
	
	private long startTime;
	
	private boolean freeUpgradeEarned = false;
	
	protected boolean registered = false;

	/**
	 * Platform specific functions
	 */
	private static Validator platform;

	/**
	 * initDefaults runs here so that config exists before startApp reads it. The default alarm
	 * count is zero, so no alarms are created yet. The player is static and shared: SoundPlayer
	 * when the MIDP version is above 1 and its construction does not throw, otherwise
	 * SilentPlayer.
	 */
	public WatchApp() {
		helpTexts = new HelpTexts();
		
		initDefaults();
		
		try {
			
			if (getMidpVersion() > 1)
				platform = new SoundPlayer();

		} catch (Exception ex) {
			// Fall back to the silent player below
		}
		
		if (platform == null)
			platform = new SilentPlayer();
		
	}

	public String getAppName() {
		return getAppProperty("MIDlet-Name");
	}

	/**
	 * Start the application: check usage and trial data, then load the configuration and alarms.
	 * 
	 * @throws MIDletStateChangeException if unable to start
	 */
	protected void startApp() throws MIDletStateChangeException {
		
		super.startApp();
		
		startTime = System.currentTimeMillis();
				
		// Engineer data offsets as read here: 3 (8 bytes) trial start, 11 (4 bytes) accumulated
		// usage in seconds, 15 registration marker, 20 (8 bytes) upgrade time.
		byte[] bytes = getEngineerData();

		if (bytes != null) {
			// 3 * 30 * 24 * 60 * 60 = 7,776,000 seconds, that is 90 days of use summed over
			// sessions by releaseResources.
			if ((int) readLittleEndian(bytes,11,4) > 3 * 30 * 24 * 60 * 60) { // Three months
				registered = getEngineerData()[15] == '?';
				if (!registered) {
					freeUpgradeEarned = true;
					long upgradeTime = readLittleEndian(bytes,20,8);
					if (System.currentTimeMillis() - upgradeTime > -1702967296L) {
						notice = "Congratulations. Frequent use of this " +
						"application has earned you a free upgrade. Visit http://shop.example" +
						"/midp/watchupg.html for details and your upgrade code.";
						setState(6);
					}
				}
			}
		
			// Check trial limit
			if (isTrialBuild()) {
				// 30 days = 2,592,000,000 ms, measured from the trial start stored at offset 3.
				long trialLimit = 30L * 24L * 60L * 60L * 1000L; // 30 days
				long trialStarted = readLittleEndian(bytes,3,8);
				if (System.currentTimeMillis() - trialStarted > trialLimit) {
					// The remainder keeps the offset strictly within three hours either way:
					// nextLong % 10,800,000 lies between -10,799,999 and 10,799,999.
					WatchClock.setOffset(new Random().nextLong() % (3L * 60 * 60 * 1000));
					String host = createAboutScreen().getWebsiteHost();
					String msg = "Trial period expired\n" + "Time may run\n"
							+ "fast or slow\n" + "Visit our shop at \n" + "http://"
							+ host + "\n" + "for full\n" + "version";
					canvas.showMessage(msg,15000);
				}
			}
		}

	
		// Load the record stores

		boolean ok = false;

		try {

			// Record 1 holds config. Alarm i sits in record 2 + i and gets id i + 1, the same
			// layout closeExtras writes.
			RecordStore rs = openStore(recordStoreName, true);
			try {
				config = rs.getRecord(1);
				// Load the alarms if they exist
				if (hasAlarms()) {
					for (int i = 0; i < getAlarmCount(); i++) {
						byte[] bb = rs.getRecord(2 + i);
						alarms[i] = new Alarm(i + 1,bb);
					}
				}
				ok = true;
			} catch (RecordStoreException rse) {
				// Record stores have not been created, so create them
				closeStore(recordStoreName);
				try {
					RecordStore.deleteRecordStore(recordStoreName);
				} catch (Exception rnf) {
				}
				rs = openStore(recordStoreName, true);
			}
		} catch (Exception rse) {
			// Fall through
		}

		// A short or missing config is replaced by defaults, so every index below 100 can be read
		// afterwards. When ok is false the length is never checked, so a null config is not
		// touched.
		if (!ok || config.length < 100) {
			initDefaults();
		}

		Log.logBytes("Config", config);

		// Byte 10 is 0 when "Yes" was chosen for auto lock, so the keypad starts locked.
		setLocked(getConfigByte(10) == 0);
		
		resetToMain();
		
		// Set last, so processState keeps deferring to the superclass until config, lock state and
		// the main screen are ready.
		started  = true;

	}
	
	/**
	 * Adds this session's length in seconds to the usage counter at offset 11. For example, a
	 * start at 10:00:00 and a release at 10:05:30 add 330.
	 */
	protected void releaseResources() {
		int sessionDuration = (int) (System.currentTimeMillis() - startTime) / 1000;
		byte[] bytes = getEngineerData();
		if (bytes != null) {
			writeLittleEndian(((int) readLittleEndian(bytes,11,4)) + sessionDuration,bytes,11,4);
		}				
		super.releaseResources();
	}
	
	/**
	 * When there is no stored data (bb is null), the usage counter in the new data starts at zero.
	 */
	protected byte[] loadEngineerData(byte[] bb) {
		byte[] loaded = super.loadEngineerData(bb);
		if (bb == null)
			writeLittleEndian(0,loaded,11,4);
		return loaded;
	}
	
	protected int getInitialDays() {
		return 0;
	}
	
	/**
	 * "u" sets byte 15 to '?', which startApp reads as registered. "1" turns fastMode on. Any
	 * other command goes to the superclass.
	 */
	protected final void executeEngineerCommand(String cmd) throws Exception {
		if (cmd.equals("u"))
			getEngineerData()[15] = '?'; // Validate upgrade
		else if (cmd.equals("1"))
			fastMode = true;
		else
			super.executeEngineerCommand(cmd);
	}
	
	public boolean isStarted() {
		return started;
	}
	
	private void initDefaults() {
		setDefaults();
		if (hasAlarms())
			createAlarms();
	}
	
	/**
	 * The other bytes stay zero, so style index 0 is chosen, the style mask is empty and no alarms
	 * exist until byte 8 is set.
	 */
	protected void setDefaults() {
		this.config = new byte[100];
		config[0] = 0; // Analogue
		config[1] = 0; // Seconds on
		config[2] = 0; // Date on
		config[3] = 0; // Moon on
		config[5] = 0; // Southern Hemisphere off
		config[6] = 5; // Hour hand size
		config[8] = 0; // Alarm count
		config[7] = 0; // Alarm sound
		config[10] = 1; // Auto-lock off
		config[11] = 0; // Alarm vibrate on
		config[12] = 1; // Screen save off
	}
	
	public void setRepaintInterval(int interval) {
		repaintInterval = interval;
	}
	
	public int getRepaintInterval() {
		return repaintInterval;
	}
	
	/**
	 * Builds one empty Alarm per configured count, with ids starting at 1. Any alarms held before
	 * are dropped.
	 */
	private void createAlarms() {
		alarms = new Alarm[getAlarmCount()];
		for (int i = 0;i < getAlarmCount();i++) {
			alarms[i] = new Alarm(i+1,null);
		}
	}
	
	public Alarm[] getAlarms() {
		return alarms;
	}
	
	public Alarm getActiveAlarm() {
		return activeAlarm;
	}
	
	/**
	 * Writes the same record layout that startApp reads: config first, then one record per alarm.
	 */
	protected void closeExtras() throws Exception {
		writeRecord(1,config);
		if (hasAlarms()) {
			for (int i = 0;i < getAlarmCount(); i++) {
				writeRecord(2+i,alarms[i].toBytes());
			}
		}
		Log.logBytes("Write Config", config);
	}
		
	/**
	 * touchActivity is called so that a new main screen does not start out idle.
	 */
	protected Displayable createMainScreen() {
		canvas = new WatchCanvas(this);
		touchActivity();
		return canvas;
	}

	public void resetToMain() {
		super.resetToMain();
		canvas.repaint();
	}

	/**
	 * While an alarm is active, the menu offers only Stop and Snooze.
	 */
	protected void buildMainMenu() {
		if (hasAlarms() && activeAlarm != null) {
			setMenuCommands(false);
			addMenuCommand(stopCommand);
			addMenuCommand(snoozeCommand);
		} else {
			super.buildMainMenu();
		}
	}

	/**
	 * With add false, this removes every command the class may have added. With add true, it adds
	 * Lock or Unlock to match the current lock state, Alarms only when alarms exist, and Upgrade
	 * only once it is earned.
	 */
	protected void setMenuCommands(boolean add) {
		super.setMenuCommands(add);
		if (!add) {
			removeMenuCommand(setupCommand);
			removeMenuCommand(lockCommand);
			removeMenuCommand(unlockCommand);
			if (hasAlarms()) {
				removeMenuCommand(alarmsCommand);
				removeMenuCommand(stopCommand);
				removeMenuCommand(snoozeCommand);
			}
			removeMenuCommand(resetCommand);
			removeMenuCommand(helpCommand);
			if (freeUpgradeEarned)
				removeMenuCommand(upgradeCommand);
		} else {
			addMenuCommand(setupCommand);
			if (!isLocked())
				addMenuCommand(lockCommand);
			else
				addMenuCommand(unlockCommand);
			if (hasAlarms())
				addMenuCommand(alarmsCommand);
			addMenuCommand(resetCommand);
			addMenuCommand(helpCommand);
			if (freeUpgradeEarned)
				addMenuCommand(upgradeCommand);
		}
	}
	
	public void commandAction(Command command,Displayable d) {
		// Choosing an alarm in the list moves to state 1007, whose handler edits the selected
		// entry.
		if (d == alarmList && command == List.SELECT_COMMAND)
			setState(1007);
		else
			super.commandAction(command,d);
	}
		
	/**
	 * Each label only sets a state, and processState does the work on its next pass. Any exception
	 * becomes an error alert that returns to the main screen. The result is true unless the
	 * superclass handles the command.
	 */
	protected boolean dispatchCommand(String command) {
			
		touchActivity();
		
		boolean result = true;
		boolean finished = false;
		
		try {

		if (command.equals("Setup")) {
			
			setState(1001);
			
		} else if (hasAlarms() && command.equals("Alarms")) {
			
			setState(1005);
			
		} else if (hasAlarms() && command.equals("Stop") || command.equals("Snooze")) {
			
			// "Stop" dismisses and then clears the active alarm, which restores the normal menu.
			// "Snooze" keeps the alarm active.
			if (activeAlarm != null) {
				// Stop dismisses the alarm and clears it. Snooze only updates its elapsed time, so
				// the alarm stays active.
				if (command.equals("Stop")) {
					activeAlarm.dismiss();
					activeAlarm = null;
				} else {
					activeAlarm.updateElapsed();			
				}
				canvas.clearMessage();
				setState(EVENT_MAIN_SCREEN);
			}
			resetToMain();

		} else if (command.equals("Reset to defaults")) {

			setState(1004);

		} else if (command.equals("Upgrade")) {

			setState(EVENT_ENGINEER_CODE_REQUIRED);

		} else if (!finished && (command.equals("Lock") || command.equals("Unlock"))) {
			
			if (!finished) {
				// Lock and Unlock both start the canvas unlock sequence.
				canvas.startUnlock();
			} else {
				// In paused mode we need the message
				Alert a = new Alert(null,(isLocked() ? "un" : "") + "lock keypad?",null,AlertType.CONFIRMATION);
				a.addCommand(yesCommand);			
				a.addCommand(noCommand);			
				Display.getDisplay(this).setCurrent(a);
			}

		} else if (finished) {

			if (command.equals("Yes")) {
				setLocked(!isLocked());
				resetToMain();
			} else if (command.equals("No")) {
				this.showScreen(null);
			}

		} else {

			result = super.dispatchCommand(command);
			
		}

		} catch (Exception ex) {
			showAlert(AlertType.ERROR, ex, Alert.FOREVER, mainScreen);
		}
		
		return result;
		
	}		
	
	/**
	 * The value is cut to a byte. getConfigByte sign-extends, so a stored value above 127 reads
	 * back negative.
	 */
	protected void setConfigByte(int i,int val) {
		config[i] = (byte) val;
	}
	
	public int getConfigByte(int i) {
		return config[i];
	}

	/**
	 * Stores the lowest size bytes of val at offset, lowest byte first, to match getConfigLong.
	 */
	public void setConfigLong(int offset,int size,long val) {
		writeLittleEndian(val,config,offset,size);
	}

	public long getConfigLong(int offset,int size) {
		return readLittleEndian(config,offset,size);
	}

	public boolean hasAlarms() {
		return this.getAlarmCount() > 0;
	}

	public int getAlarmCount() {
		// hasAlarms is true only when this count is positive, so a zero count hides every alarm
		// feature.
		return config[8];
	}
	
	protected AboutScreen createAboutScreen() {
		return new AboutScreen2();
	}
	
	/**
	 * interval is in ms and counts from WatchClock time, which may include the trial or fast-mode
	 * offset.
	 */
	public void startCountdown(int interval) {
		countdownTarget = WatchClock.now() + interval;
		setState(1003);		
	}
	
	/**
	 *  Process the current state and sleep accordingly
	 */
	protected void processState(long msToSleep) throws Throwable {
		
		if (!isStarted()) {
			super.processState(msToSleep);
			return;
		}
	
		long now = WatchClock.now();
		
		if (pendingAction == EVENT_MAIN_SCREEN) {
			try {
				if (alarms != null) {
					Date nowDate = new Date(WatchClock.now());
					for (int i = 0;i < alarms.length;i++) {
						Alarm a = alarms[i];
						if (a.isDue(nowDate)) {
							activeAlarm = a;
							resetToMain();
							setState(1006); 
							break;
						}
					}
				}
			} catch (Throwable ex) {
				// Catch errors and reset the alarm configuration
				createAlarms();
				throw new Exception("Alarm configuration reset, " + ex);
			}
		}
		
		// Calculate frequency based on screen type
		if (pendingAction == EVENT_MAIN_SCREEN) {
			// After a minute without activity, the repaint override is dropped so the normal tick
			// rate applies.
			if (System.currentTimeMillis() - 60 * 1000 > lastActivityTime) {
				setRepaintInterval(0);
			}
			msToSleep = clampSleep(msToSleep);
			// Example: a 1000 ms sleep with timeScale 4 sleeps 250 ms and moves the clock offset
			// 750 ms forward, so shown time advances 1000 ms per 250 real ms. Above 1024, the
			// offset moves by timeScale itself.
			if (fastMode && timeScale != 1) {
				long scaledTime = msToSleep / timeScale;
				//Account for the extra time on next display
				if (timeScale <= 1024)
					WatchClock.adjustOffset(msToSleep - scaledTime);
				else
					WatchClock.adjustOffset(timeScale);
				msToSleep = scaledTime;
			}
		}
		
		if (pendingAction == EVENT_MAIN_SCREEN) {
			super.processState(msToSleep);
			return;
		}

		// Any state other than the main one counts as user activity, which keeps the repaint
		// override in place.
		touchActivity();
		
		switch (pendingAction) {
		
		case 1001 : // Setup form
			showSetupForm();
			// State 1002 returns to the main screen after the setup form has saved its values.
			setState(1002);
			break;
		
		case 1002 :
			resetToMain();
			setState(EVENT_MAIN_SCREEN);
			break;
		
		case 1005 : // Alarm list
			showAlarmList();
			setState(EVENT_MAIN_SCREEN);
			break;
		
		case 1007 : // Edit the selected alarm
			editAlarm();
			setState(EVENT_MAIN_SCREEN);
			break;
		
		case 1004 : // Reset to defaults
			if (confirm("Reset to defaults", "Do you want to reset all settings?")) {
				initDefaults();
				// Clearing mainScreen lets the restart build a new canvas that uses the default
				// settings.
				mainScreen = null;
				setState(EVENT_RESTART);
			} else
				setState(EVENT_MAIN_SCREEN);
			break;
	
		case 1006 : // Sound the active alarm
			if (hasAlarms()) {
				if (activeAlarm != null) {
					long start = activeAlarm.getAlarmTime().getTime();
					long elapsed = now - start;
					// With a 600,000 ms window, elapsedMins is the number of whole minutes in the
					// current ten minutes. After the first minute, the alarm updates its elapsed
					// time and control returns to the main state.
					long elapsedMins = (elapsed % (MILLIS_PER_DAY / 144)) / (1000 * 60);
					long elapsedSecs = (elapsed % (MILLIS_PER_DAY / 144)) / 1000;
					if (elapsedMins > 0) {
						activeAlarm.updateElapsed();
						setState(EVENT_MAIN_SCREEN);
					} else if (elapsedSecs % 3 == 0) {
						Display d = Display.getDisplay(this);
						boolean playNormal = false;
						if (getConfigByte(11) == 0) {
							if (elapsedSecs % 6 != 0)
								playNormal = true;
							}
						if (playNormal) {
							AlertType.ALARM.playSound(d);
						} else
							playAlertSound((int) elapsedSecs * 100 / 60);
						String message = activeAlarm.getLabel();
						if (message.length() == 0)
							message = "Alarm";
						String fullMessage = message + "\n" + activeAlarm.getTimeText();
						// The label, or "Alarm" when it is empty, is shown with the time for 2000
						// ms.
						canvas.showMessage(fullMessage,2000);
					} else {
						msToSleep = clampSleep(msToSleep);
					}
				} else
					setState(EVENT_MAIN_SCREEN);
			}
			Thread.sleep(msToSleep);
			break;

		case 1003 : // Countdown
			// Polls once a second until the countdown target is reached, then clears the message.
			if (WatchClock.now() >= countdownTarget) {
				canvas.clearMessage();
				setState(EVENT_MAIN_SCREEN);
			} else
				Thread.sleep(1000);			
			break;
			
		default:
			super.processState(msToSleep);
			break;
	
		}
		
	}
	
	public void touchActivity() {
		lastActivityTime = System.currentTimeMillis();
	}

	/**
	 * @return true if the last user activity was more than a minute ago.
	 */
	public boolean isIdle() {
		// Uses the same one-minute limit that processState uses to drop the repaint override.
		return System.currentTimeMillis() - 60 * 1000 > lastActivityTime; 
	}

	private void playAlertSound(int percent) {
		
		// Config byte 7 picks the type. For WARNING, a platform tone is tried at the given
		// percentage, and the AlertType sound plays only if playTone returns false.
		AlertType type = alertTypes[getConfigByte(7)];
		
		boolean handled = false;
		if (type == AlertType.WARNING)
			handled = platform.playTone(0x45, 1000, percent);
		if (!handled) {
			type.playSound(Display.getDisplay(this));
		}
			
	}
	
	/**
	 * The style choice appears only when more than one style is enabled in the mask, and its
	 * selection is matched by name. The control values are read and saved into config once
	 * showDialog returns.
	 */
	private void showSetupForm() {

		Vector fields = new Vector();
		
		setHelpTopic(setupCommand);
		
		String label = "Style";
		ChoiceGroup styleCtl = null;
		int index = getConfigByte(4);
		String[] names = getSelectedStyles();
		int selected = 0;
		if (names.length > 1) {
			for (int i = 0;i < names.length;i++) {
				if (((String) styleNames.elementAt(index)).equals(names[i])) {
					selected = i; 
					break;
				}				
			}
			styleCtl = new ChoiceGroup(label,Choice.EXCLUSIVE,names,null);
			styleCtl.setSelectedIndex(selected,true);
			fields.addElement(styleCtl);
			helpItems.addElement(label);
		}

		label = "View";
		ChoiceGroup viewCtl = new ChoiceGroup(label,Choice.EXCLUSIVE,new String[]{"Analogue", "Digital"},null);
		viewCtl.setSelectedIndex(getConfigByte(0),true);
		fields.addElement(viewCtl);
		helpItems.addElement(label);

		label = "Show Seconds";
		ChoiceGroup secondsCtl = new ChoiceGroup(label,Choice.EXCLUSIVE,new String[]{"Yes", "No"},null);
		secondsCtl.setSelectedIndex(getConfigByte(1),true);
		fields.addElement(secondsCtl);
		helpItems.addElement(label);

		label = "Show Date";
		ChoiceGroup dateCtl = new ChoiceGroup(label,Choice.EXCLUSIVE,new String[]{"Yes", "No"},null);
		dateCtl.setSelectedIndex(getConfigByte(2),true);
		fields.addElement(dateCtl);
		helpItems.addElement(label);

		label = "Show Lunar Phase";
		ChoiceGroup moonCtl = new ChoiceGroup(label,Choice.EXCLUSIVE,new String[]{"Yes", "No"},null);
		moonCtl.setSelectedIndex(getConfigByte(3),true);
		fields.addElement(moonCtl);
		helpItems.addElement(label);

		label = "Location";
		ChoiceGroup locationCtl = new ChoiceGroup(label,Choice.EXCLUSIVE,
				new String[]{"Northern Hemisphere", "Southern Hemisphere"},null);
		locationCtl.setSelectedIndex(getConfigByte(5),true);
		fields.addElement(locationCtl);
		helpItems.addElement(label);

		label = "Hour Hand width";
		// The gauge runs from 0 to 4 and shows the stored hand size minus 4. The default 5 shows
		// as 1, and saving adds 4 back, which keeps the size within 4 to 8.
		Gauge sizeCtl = new Gauge(label,true,4,getConfigByte(6) - 4);
		fields.addElement(sizeCtl);
		helpItems.addElement(label);

		label = "Auto Lock on Startup";
		ChoiceGroup autolockCtl = new ChoiceGroup(label,Choice.EXCLUSIVE,new String[]{"Yes", "No"},null);
		autolockCtl.setSelectedIndex(getConfigByte(10),true);
		fields.addElement(autolockCtl);
		helpItems.addElement(label);

		label = "Screen Save";
		ChoiceGroup screensaveCtl = new ChoiceGroup(label,Choice.EXCLUSIVE,new String[]{"Yes", "No"},null);
		screensaveCtl.setSelectedIndex(getConfigByte(12),true);
		fields.addElement(screensaveCtl);
		helpItems.addElement(label);

		label = "Alarm Sound";
		ChoiceGroup soundCtl = null;
		ChoiceGroup vibrateCtl = null;
		int sound = 0;

		if (hasAlarms()) {
		
			soundCtl = new ChoiceGroup(label,Choice.EXCLUSIVE,new String[]{"1","2","3","4"},null);
			sound = getConfigByte(7);
			soundCtl.setSelectedIndex(sound,true);
			fields.addElement(soundCtl);
			helpItems.addElement(label);

			String vibrateLabel = "Alarm Vibrate";
			vibrateCtl = new ChoiceGroup(vibrateLabel,Choice.EXCLUSIVE,new String[]{"Yes", "No"},null);
			vibrateCtl.setSelectedIndex(getConfigByte(11),true);
			fields.addElement(vibrateCtl);
			helpItems.addElement(vibrateLabel);
			
		}

		Item[] items = new Item[fields.size()];
		for (int i = 0;i < items.length;i++) {
			items[i] = (Item) fields.elementAt(i);
		}
		
		boolean ok = true;
		showDialog("Setup",items,new Command[] {helpCommand});
	
		if (ok == true || confirm(null,"Save changes?")) {
			
			if (styleCtl != null)
				selected = styleCtl.getSelectedIndex();
			String name = names[selected];
			// The position in the full styleNames list is stored, not the position in the filtered
			// list.
			config[4] = (byte) styleNames.indexOf(name);
			
			config[0] = (byte) viewCtl.getSelectedIndex();
			config[1] = (byte) secondsCtl.getSelectedIndex();
			config[2] = (byte) dateCtl.getSelectedIndex();
			config[3] = (byte) moonCtl.getSelectedIndex();
			
			config[10] = (byte) autolockCtl.getSelectedIndex();
			config[12] = (byte) screensaveCtl.getSelectedIndex();
			
			config[5] = (byte) locationCtl.getSelectedIndex();
			config[6] = (byte) (sizeCtl.getValue() + 4);
			
			if (hasAlarms()) {
				
				byte val = (byte) soundCtl.getSelectedIndex();
				config[7] = val;
				config[11] = (byte) vibrateCtl.getSelectedIndex();
				// A changed sound is played once at 50% as a preview.
				if (val != sound) {
					this.playAlertSound(50);
				}
			
			}
		
		}
		
	}

	private List alarmList;
	
	/**
	 * Each list entry is the alarm's toString text. The list is shown only when alarms exist, and
	 * state 1007 later reads its selected index.
	 */
	private void showAlarmList() {
		alarmList = new List("Alarms",Choice.IMPLICIT);
		if (hasAlarms()) {
			for (int i = 0;i < alarms.length;i++) {
				Alarm a = alarms[i];
				String label = a.toString();
				alarmList.append(label,null);
			}
			alarmList.addCommand(backCommand);
			alarmList.setCommandListener(this);
			setHelpTopic(alarmsCommand);
			helpItems.addElement("Alarm Time");
			helpItems.addElement("Alarm Message");
			helpItems.addElement("Alarm State");
			helpItems.addElement("Alarm Recur");
			alarmList.addCommand(helpCommand);
			showScreen(alarmList);
		}
		
	}
	
	private static String[] dayNames;
	
	static {
		// With firstDay 2, n2 = n - 1, wrapping negatives by 7. n = 0 gives 6 ("Sun") and n = 1
		// gives 0 ("Mon"), so the array runs Sun, Mon, ... Sat.
		dayNames = new String[7];
		String raw = "MonTueWedThuFriSatSun"; // Weeks starts Monday for now
		int firstDay = 2; // 1 = Sunday, 2 = Monday 
		for (int n = 0;n < 7;n++) {
			int n2 = n - (firstDay - 1);
			if (n2 < 0)
				n2 = n2 + 7;
			dayNames[n] = raw.substring(n2 * 3,(n2 * 3) +3);
		}
	}
	
	/**
	 * The dialog always has four items so that they can be read back by fixed index; a blank
	 * StringItem takes the days slot when the mode is not 2. Switching the mode to 2 runs the loop
	 * again so that the days group appears.
	 */
	private void editAlarm() {
		
		boolean change = true;
		
		Alarm a = alarms[alarmList.getSelectedIndex()];
		
		if (hasAlarms()) {
			while (change) {
				change = false;
				String  label = a.getLabel();
				int mode = a.getMode();
				boolean[] days = a.getRecurDays();
	
				int index = 0;
				Item[] items = new Item[4];
	
				Date d = a.getAlarmTime();
				if (d != null) {
					// Taking the remainder by MILLIS_PER_DAY leaves only the time of day for the
					// TIME field.
					d = new Date(d.getTime() % MILLIS_PER_DAY);
				}
				DateField timeCtl = new DateField(null,DateField.TIME);
				timeCtl.setDate(d);
				items[index++] = timeCtl;
				
				items[index++] = new TextField(null,label,8,TextField.ANY);
				
				ChoiceGroup modeCtl = new ChoiceGroup(null,Choice.EXCLUSIVE,Alarm.MODE_NAMES,null);
				modeCtl.setSelectedIndex(mode,true);
				items[index++] = modeCtl;
				
				// Mode 2 recurs on the chosen days
				if (mode == 2) {
					ChoiceGroup daysCtl = new ChoiceGroup("Days",ChoiceGroup.MULTIPLE,dayNames,null);
					daysCtl.setSelectedFlags(days);
					items[index++] = daysCtl;
				} else
					items[index++] = new StringItem(null,"");
				
				showDialog("Set Alarm",items,null);
				
				index = 0;
				a.setAlarmTime(((DateField) items[index++]).getDate());
				a.setLabel(((TextField) items[index++]).getString());
				a.setMode(((ChoiceGroup) items[index++]).getSelectedIndex());
				Item item = items[index++];
				if (item instanceof ChoiceGroup)
					((ChoiceGroup) item).getSelectedFlags(a.getRecurDays());
				
				if (a.getMode() != mode && a.getMode() == 2) {
					// Have to refresh the screen to show the days field
					change = true;
				}
			
			}
			// Refreshes the edited entry in the list with the alarm's new text.
			alarmList.set(alarmList.getSelectedIndex(),a.toString(),null);
		}
		
	}
	
	/**
	 * Returns the smaller of the requested sleep and the time left to the next tick. A result of 0
	 * means a tick boundary was just crossed, so the canvas is repainted and the delay is computed
	 * again.
	 */
	private long clampSleep(long msToSleep) {
				
		long nextSleep = computeSleepDelay();
		if (nextSleep == 0) {
			// A new tick is due: repaint, then recalculate the delay
			canvas.repaint();
			nextSleep = computeSleepDelay();
		}
		if (nextSleep < msToSleep)
			msToSleep = nextSleep;
		
		return msToSleep;
	}
	
	/**
	 * Example with seconds shown (byte 1 is 0, 1000 ms ticks): at now = 12,345,678 the next tick
	 * is 12,346,000. The first call records it and returns 0, and the next call returns 322.
	 */
	private long computeSleepDelay() {
		
		long now = WatchClock.now();
		
		long timerInterval;
		
		if (getConfigByte(1) == 0) {
			timerInterval = 1000;
		} else {
			timerInterval = 60000;
		}
		
		int repaintInterval = getRepaintInterval();
		if (repaintInterval > 0) {
			if (repaintInterval < timerInterval)
				timerInterval = repaintInterval;
		}
		
		long nextTickTime = now - (now % timerInterval) + timerInterval;
		long delay;
		if (nextTickTime != lastTickTime) {
			lastTickTime = nextTickTime;
			delay = 0;
		} else {
			delay = nextTickTime - now;
		}
		
		return delay;
	}
	
	/**
	 * Bit i of config byte 9 enables style i. For example, a mask of 5 (binary 101) gives Luminesc
	 * and Black Magic, in list order.
	 */
	protected String[] getSelectedStyles() {
		
		Vector styles = new Vector();
		
		byte mask = config[9];
		
		for (int i = 0;i < styleNames.size();i++) {
			
			if ((mask & (1 << i)) != 0)
				styles.addElement(styleNames.elementAt(i));
			
		}
		
		String[] result = new String[styles.size()];
		for (int i = 0;i < result.length;i++) {
			result[i] = (String) styles.elementAt(i);
		}
		
		return result;
				
	}

}
