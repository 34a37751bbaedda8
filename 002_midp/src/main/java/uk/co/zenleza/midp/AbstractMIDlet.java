/*
 * Base for MIDlets, providing a back stack of screens, record store handling, a licence expiry
 * countdown and a background thread that acts on posted events. startApp loads or creates the
 * engineer record, which is a byte layout holding a marker, a version, the creation time, a phone
 * id and an expiry day. It then computes daysLeft, builds the main screen and menu, and starts the
 * timer thread. Command handlers post events through setState, and run polls processState about
 * once a second to act on them. Dialogs block the timer thread in showDialog until commandAction
 * or handleCommand clears the shared dialog field. pauseApp and destroyApp save the engineer
 * record and close every registered store.
 */
package uk.co.zenleza.midp;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class AbstractMIDlet
				extends MIDlet
				implements CommandListener,CommandHandler,Runnable
{
	// General
	private final static Command exitCommand = new Command("Exit",Command.EXIT,1);
	private final static Command aboutCommand = new Command("About",Command.HELP,1);
	private final static Command debugCommand = new Command("Debug",Command.HELP,1);

	// Dialogs
	protected final static Command okCommand = new Command("OK",Command.OK,1);
	/**
	 * This has the same label and type as okCommand but is a distinct instance; confirm treats
	 * only this instance as a yes.
	 */
	public final static Command acceptCommand = new Command("OK",Command.OK,1);
	protected final static Command yesCommand =	new Command("Yes",Command.OK,1);
	protected final static Command noCommand =	new Command("No",Command.CANCEL,1);
	protected final static Command backCommand = new Command("Back",Command.BACK,1);
	protected final static Command helpCommand = new Command("Help",Command.HELP,1);
	private final static Command licenceCommand = new Command("Licence",Command.SCREEN,5);

	protected final static Command lockCommand = new Command("Lock",Command.SCREEN,1);
	protected final static Command unlockCommand = new Command("Unlock",Command.SCREEN,1);

	// Variables
	protected Displayable mainScreen;
	/**
	 * Static, so cached images are shared by all instances and survive restartApp; loadImage
	 * creates it lazily.
	 */
	private static Hashtable imageCache;
	/**
	 * Each entry is an Object[] of {Displayable, help Vector}, and the top entry is the screen
	 * currently shown.
	 */
	private Stack screenStack = new Stack();
	private Displayable currentScreen;
	/**
	 * volatile because the timer thread polls it in showDialog while the event thread clears it in
	 * commandAction or handleCommand.
	 */
	private volatile ItemForm dialog;
	private volatile Command dialogResult;

	// Records
	protected Hashtable recordStores = new Hashtable();
	/**
	 * Computed during field initialisation from the runtime class name, e.g. class MyClock gives
	 * "My Clock RS" and "My ClockERS".
	 */
	protected String recordStoreName = getDisplayName() + " RS";
	protected String engineerStoreName = getDisplayName() + "ERS";
	private byte[] engineerData;
	protected Choice menuChoice;
	protected Vector menuItems = new Vector();

	// Security
	private boolean locked = false;
	/**
	 * The index is static, so progress through the sequence is shared by all instances;
	 * handleKeyCode advances it.
	 */
	private static String engineerKeySequence = "*1111#";
	private static int engineerKeyIndex = 0;
	private int phoneKey;

	// Help
	protected Vector helpItems = new Vector();
	protected HelpTexts helpTexts;

	// State
	protected String notice;
	private int daysLeft;
	private Thread timerThread;
	/**
	 * Starts at the main-screen event, so the first timer pass checks expiry and any notice.
	 */
	protected int pendingAction = EVENT_MAIN_SCREEN;
	private boolean paused;

	// Constants
	protected final static int EVENT_MAIN_SCREEN = 1;
	protected final static int EVENT_RESTART = 2;
	protected final static int EVENT_ENGINEER_CODE_REQUIRED = 3;
	private final static int EVENT_EXIT = 4;
	private final static int EVENT_SHOW_HELP = 5;
	private final static int EVENT_SHOW_INFO = 6;
	private final static int EVENT_LICENCE_CODE_REQUIRED = 7;

	// Engineer data layout
	private final static int ENGINEER_DATA_MARKER = 118;
	private final static int ENGINEER_DATA_VERSION = 1;
	private final static int ENGINEER_DATA_MARKER_PO = 0;
	private final static int ENGINEER_DATA_VERSION_PO = 1;
	private final static int ENGINEER_DATA_KEYBASE_PO = 3;
	private final static int ENGINEER_DATA_PHONEID_PO = 16;
	private final static int ENGINEER_DATA_DAYDEF_PO = 29;

	// Disabled features
	private final static boolean HARDCODED_KEYS_ENABLED = false;
	private final static boolean UNLOCK_EVERY_WEEK = false;

	//------------------------------------------------------------------------
	protected AbstractMIDlet()
	{
		this.helpTexts = new HelpTexts();
	}

	//------------------------------------------------------------------------
	protected void destroyApp(boolean unconditional)
					throws MIDletStateChangeException
	{
		// A conditional destroy is refused while locked, so the Exit confirmation does nothing
		// then, while the key prompt's unconditional exit still proceeds.
		if (!unconditional && this.locked)
			throw new MIDletStateChangeException();
		releaseResources();
	}

	//------------------------------------------------------------------------
	protected void releaseResources()
	{
		// Clearing the field ends run's loop at its next check, because the loop continues only
		// while this field refers to the running thread.
		this.timerThread = null;

		try
		{
			// Each cleanup step has its own try, so a failure in one still lets the later steps
			// and closeAllStores run.
			saveEngineerRecord();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			closeExtras();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		closeAllStores();
	}

	//------------------------------------------------------------------------
	private void saveEngineerRecord()
			throws Exception
	{
		if (engineerData != null)
		{
			// Randomise bytes from offset 32 onwards each time the record is saved
			Random random = new Random();
			int r;
			// Overwrites bytes from 32 onward at strides of 0 to 7, so the header, phone id and
			// expiry day below 32 are untouched; a stride of 0 writes the same index again.
			for (int i = 32; i < engineerData.length; i += r % 8)
			{
				r = random.nextInt();
				// An even r gives 0, and an odd r gives its low byte.
				byte b = (byte) (r % 2 == 0 ? 0 : r);
				engineerData[i] = b;
				// Makes r non-negative so that the loop step r % 8 is not negative.
				if (r < 0)
					r = -r;
			}

			// Always written as record 1 of the engineer store, which startApp opened and
			// registered.
			writeRecord(engineerStoreName,1,engineerData);
			Log.logBytes("Engineer data to RS",engineerData);
		}
	}

	//------------------------------------------------------------------------
	protected void closeExtras()
			throws Exception
	{
	}

	//------------------------------------------------------------------------
	protected RecordStore openStore(String recordStore,boolean create)
			throws RecordStoreException
	{
		// Registers the store so that writeRecord and closeAllStores can find it by name; opening
		// the same name again replaces the map entry.
		RecordStore rs = RecordStore.openRecordStore(recordStore,create);
		recordStores.put(recordStore,rs);
		return rs;
	}

	//------------------------------------------------------------------------
	protected void writeRecord(int recordId,byte[] record)
			throws RecordStoreException
	{
		// Targets the app's main store, which must have been opened through openStore first;
		// otherwise the write is skipped.
		writeRecord(recordStoreName,recordId,record);
	}

	//------------------------------------------------------------------------
	protected void writeRecord(String recordStore,int recordId,byte[] record)
			throws RecordStoreException
	{
		// An unregistered store name is ignored without error.
		RecordStore rs = (RecordStore)recordStores.get(recordStore);
		if (rs != null)
			try
			{
				// Record IDs are assigned in sequence, so one-byte placeholders are added until
				// recordId exists. For example, on an empty store whose next ID is 1, writing ID 3
				// adds records 1, 2 and 3 and then overwrites 3.
				while (rs.getNextRecordID() <= recordId)
					rs.addRecord(new byte[1],0,1);
				rs.setRecord(recordId,record,0,record.length);
			}
			catch (RecordStoreException e)
			{
				throw e;
			}
	}

	//------------------------------------------------------------------------
	protected void closeAllStores()
	{
		Enumeration e = recordStores.keys();
		while (e.hasMoreElements())
			closeStore((String)e.nextElement());
	}

	//------------------------------------------------------------------------
	protected void closeStore(String recordStore)
	{
		RecordStore rs = (RecordStore)recordStores.get(recordStore);
		if (rs != null)
		{
			try
			{
				// Close errors are ignored; the entry is removed either way, so the store is not
				// closed twice.
				rs.closeRecordStore();
			}
			catch (Exception e)
			{
			}
			recordStores.remove(recordStore);
		}
	}

	//------------------------------------------------------------------------
	protected void startApp()
			throws MIDletStateChangeException
	{
		byte[] record = null;
		try
		{
			// Load (or create) Engineer Mode Record
			RecordStore rs = RecordStore.openRecordStore(this.engineerStoreName,true);
			recordStores.put(engineerStoreName,rs);

			// Load engineer data
			try
			{
				// A missing record 1, as in a fresh store, leaves record null, and
				// loadEngineerData then builds a new one.
				record = rs.getRecord(1);
			}
			catch (RecordStoreException e)
			{
				// RecordStore is valid, but record is invalid
			}
		}
		catch (RecordStoreException e)
		{
			// Must be an invalid record store
		}

		engineerData = loadEngineerData(record);

		// Update daysLeft and display any required notice
		daysLeft = (int)readLittleEndian(engineerData,ENGINEER_DATA_DAYDEF_PO,2) - (int)(System.currentTimeMillis() / 86400000L);
		this.notice = null;

		// At zero days or fewer, the wording asks for a key while still within the three-day grace
		// period (isExpired false) and says the app will not work once past it.
		if (daysLeft <= 0)
		{
			if (!isExpired())
			{
				notice = "You must enter a licence key to continue using this application.";
			}
			else
			{
				notice = "This application will not work until you have entered your licence key.";
			}
		}
		else if (daysLeft < 7)
		{
			// One to six days left gives a countdown, e.g. "...will stop working in 1 day."
			notice = "This application will stop working in "+daysLeft+(daysLeft == 1 ? " day" : " days");
			notice += ".";
		}
		// The timer thread shows this notice on its first main-screen pass.
		if (notice != null)
			notice += buildLicenceNotice();

		// Create main screen if not present
		if (mainScreen == null)
		{
			// Created once per start; restartApp clears it so that a restart builds a new one.
			mainScreen = createMainScreen();
			mainScreen.setCommandListener(this);
		}
		buildMainMenu();
		showScreen(mainScreen);

		// Start a timerThread for background processing
		paused = false;
		// Replacing timerThread makes the run loop of any older thread exit, because that thread
		// no longer matches.
		this.timerThread = new Thread(this);
		timerThread.start();
	}

	//------------------------------------------------------------------------
	public final boolean isExpired()
	{
		// The grace period is three days: daysLeft of 0, -1 and -2 is not expired, and -3 is.
		return daysLeft + 3 <= 0;
	}

	//------------------------------------------------------------------------
	private String buildLicenceNotice()
	{
		// Creates a new AboutScreen only to read its website host.
		AboutScreen aboutScreen = createAboutScreen();
		return ("\nPlease use the Licence command to enter your licence key.\n"+
			"Licence keys can be obtained from "+"http://"+aboutScreen.getWebsiteHost()+"/shop.html ");
	}

	//------------------------------------------------------------------------
	protected byte[] loadEngineerData(byte[] record)
	{
		// A fresh 100-byte record gets the marker, the version, the creation time, an expiry day
		// from getInitialDays and a phone id that mixes hashCode with a random int.
		if (record == null)
		{
			// Create new record
			record = new byte[100];
			writeLittleEndian(ENGINEER_DATA_MARKER, record, ENGINEER_DATA_MARKER_PO, 1);
			writeLittleEndian(ENGINEER_DATA_VERSION, record, ENGINEER_DATA_VERSION_PO, 2);

			// Store creation time
			writeLittleEndian(System.currentTimeMillis(),record,ENGINEER_DATA_KEYBASE_PO,8);

			// Initialise expiry date
			writeExpiryDay(getInitialDays(), record);

			// Generate pseudo-unique phone identifier
			writeLittleEndian(this.hashCode()+(new Random()).nextInt(),record,ENGINEER_DATA_PHONEID_PO,4);
		}
		else
		{
			// Check header
			int version = 0;
			// A record without the marker byte is treated as version 0, the old format; a version
			// newer than this code knows is also reset to 0 and upgraded as old.
			if ((int)readLittleEndian(record,ENGINEER_DATA_MARKER_PO,1) != ENGINEER_DATA_MARKER)
			{
				version = 0;
			}
			else
			{
				version = (int)readLittleEndian(record,ENGINEER_DATA_VERSION_PO,2);
				if (version > ENGINEER_DATA_VERSION)
					version = 0;	// Discard unknown format records
			}

			// Perform incremental upgrades
			for (int v = version; v < ENGINEER_DATA_VERSION; v++)
			{
				switch (v)
				{
					case 0:
						/*
						Shift old-format data up by three bytes to make room for the header,
						then reset the expiry day to 0.
						*/
						System.arraycopy(record,0,record,3,record.length-3);
						writeLittleEndian(ENGINEER_DATA_MARKER, record, ENGINEER_DATA_MARKER_PO, 1);
						// A day-0 expiry makes daysLeft a large negative number, so an upgraded
						// record counts as expired at once.
						writeLittleEndian(0, record, ENGINEER_DATA_DAYDEF_PO, 2);
						break;
				}
			}

			// Save major version number
			writeLittleEndian(ENGINEER_DATA_VERSION, record, ENGINEER_DATA_VERSION_PO, 2);
		}

		// Also sets the field, so executeEngineerCommand sees the new array even before it assigns
		// the return value.
		engineerData = record;
		return record;
	}

	//------------------------------------------------------------------------
	protected byte[] getEngineerData()
	{
		return engineerData;
	}

	//------------------------------------------------------------------------
	protected int getInitialDays()
	{
		// This positive default is stored as its low two bytes, 65535, an absolute day far in the
		// future; a subclass can return zero or a negative n to mean n days from today.
		return Integer.MAX_VALUE;
	}

	//------------------------------------------------------------------------
	private void writeExpiryDay(int expiryDay,byte[] record)
	{
		// Values of zero or below are relative, so -30 becomes today's day number plus 30;
		// positive values are absolute day numbers. Only the low 16 bits are stored.
		if (expiryDay <= 0)
			expiryDay = (int)(System.currentTimeMillis() / 86400000L) + (-expiryDay);

		// Save expiry day
		writeLittleEndian(expiryDay,record,ENGINEER_DATA_DAYDEF_PO,2);
	}

	//------------------------------------------------------------------------
	public void showScreen(Displayable screen)
	{
		// null means go back: pop the current entry and show the one beneath it with its help
		// items; an empty stack falls back to resetToMain.
		if (screen == null)
		{
			if (!screenStack.empty())
			{
				// Pop most recent screen and help texts
				Object[] item = (Object[])screenStack.pop();

				// Get next screen & help texts if available
				if (!screenStack.empty())
				{
					item = (Object[])screenStack.peek();
					screen = (Displayable)item[0];
					helpItems = (Vector)item[1];
				}
			}

			if (screen == null)
			{
				resetToMain();
				return;
			}
		}
		else
		{
			// Push new screen and help texts
			Object[] item = new Object[] {screen,helpItems};
			// Captures the help items active at push time, so going back restores them.
			screenStack.push(item);
		}

		currentScreen = screen;
		Display.getDisplay(this).setCurrent(screen);
	}

	//------------------------------------------------------------------------
	protected abstract Displayable createMainScreen();

	//------------------------------------------------------------------------
	protected void pauseApp()
	{
		// Saves the engineer record, closes all stores and clears timerThread so that the
		// background loop stops; startApp rebuilds all of these.
		this.releaseResources();
		paused = true;
	}

	//------------------------------------------------------------------------
	public boolean isPaused()
	{
		return paused;
	}

	//------------------------------------------------------------------------
	protected void restartApp()
			throws MIDletStateChangeException
	{
		// Calling startApp with mainScreen null forces both a new main screen and a new timer
		// thread.
		this.pauseApp();
		mainScreen = null;
		this.startApp();
	}

	//------------------------------------------------------------------------
	// Runs on the display's event thread, which also builds the shown
	// screen's command menu, so screen and menu changes are serialized.
	public void resetToMain()
	{
		Display.getDisplay(this).callSerially(new Runnable()
		{
			public void run()
			{
				// Discards all back history, so the main screen is pushed as the only entry.
				screenStack = new Stack();
				showScreen(mainScreen);
				buildMainMenu();
			}
		});
	}

	//------------------------------------------------------------------------
	protected void buildMainMenu()
	{
		// Removes the standard commands first so that rebuilding the menu does not duplicate them;
		// while locked, only Unlock is offered.
		setMenuCommands(false);
		setHelpTopic("Main Help");
		if (locked)
			addMenuCommand(unlockCommand);
		else
			setMenuCommands(true);
	}

	//------------------------------------------------------------------------
	protected void removeMenuCommand(Command command)
	{
		if (menuChoice != null)
		{
			// With a Choice menu, commands are list entries matched by label and only the first
			// match is deleted; otherwise they are commands on the screen.
			for (int i = 0; i < menuChoice.size(); i++)
			{
				if (menuChoice.getString(i).equals(command.getLabel()))
				{
					menuChoice.delete(i);
					break;
				}
			}
		}
		else
			mainScreen.removeCommand(command);
	}

	//------------------------------------------------------------------------
	protected void addMenuCommand(Command command)
	{
		if (menuChoice != null)
			menuChoice.append(command.getLabel(),null);
		else
			mainScreen.addCommand(command);
		// Each command added to the menu is also recorded in the current help topics.
		helpItems.addElement(command);
	}

	//------------------------------------------------------------------------
	protected void setMenuCommands(boolean enable)
	{
		if (!enable)
		{
			removeMenuCommand(aboutCommand);
			removeMenuCommand(exitCommand);
			removeMenuCommand(licenceCommand);
		}
		else
		{
			// Exit goes on the screen directly even when a Choice menu is used; in MIDP, adding a
			// Command that is already on a Displayable has no effect, so rebuilding does not
			// duplicate it.
			mainScreen.addCommand(exitCommand);
			addMenuCommand(aboutCommand);

			// Licence is offered only when fewer than seven days remain, including after expiry.
			if (daysLeft < 7)
				addMenuCommand(licenceCommand);
		}
	}

	//------------------------------------------------------------------------
	public void commandAction(Command c,Displayable d)
	{
		// If modal dialog operation on last screen, intercept the result
		if (d == dialog)
		{
			// A command on the open dialog becomes its result; the polling loop in showDialog sees
			// dialog cleared and returns that result.
			dialogResult = c;
			dialog = null;
			return;
		}

		String label = c.getLabel();

		// OK or list select on the main menu is turned into the selected entry's label, so menu
		// entries and screen commands share dispatchCommand.
		if (c == okCommand || c == List.SELECT_COMMAND)
			label = menuChoice.getString(menuChoice.getSelectedIndex());

		// Handle standard commands
		dispatchCommand(label);
	}

	//------------------------------------------------------------------------
	protected boolean dispatchCommand(String label)
	{
		// An unknown label returns false, leaving it to an overriding caller.
		boolean handled = true;

		if (label.equals("About"))
			createAboutScreen().show(this);
		else if (label.equals("Back"))
			showScreen(null);
		else if (label.equals("Debug"))
			showDebug();
		else if (label.equals("Help"))
			showHelp();
		else if (label.equals("Exit"))
			setState(EVENT_EXIT);
		else if (label.equals("Licence"))
			setState(EVENT_LICENCE_CODE_REQUIRED);
		else
			handled = false;

		return handled;
	}

	//------------------------------------------------------------------------
	protected void setState(int state)
	{
		// Only records the event; the timer thread acts on it in its next processState pass.
		this.pendingAction = state;
	}

	//------------------------------------------------------------------------
	public void run()
	{
		// Exits once timerThread is cleared or replaced.
		while (timerThread == Thread.currentThread())
		{
			try
			{
				processState(1000);
			}
			catch (Throwable t)
			{
				// Any error, including the trial-build exception, is shown over the main screen,
				// and the state returns to normal polling.
				showAlert(AlertType.ERROR, t.toString(), Alert.FOREVER, mainScreen);
				t.printStackTrace();
				setState(EVENT_MAIN_SCREEN);
			}
		}
	}

	//------------------------------------------------------------------------
	protected void processState(long sleepTime)
				throws Throwable
	{
		// Runs on the timer thread, so cases that show dialogs block here until the user answers.
		// Only the main-screen case sleeps; the others act at once and then mostly set the state
		// back to the main screen.
		switch (pendingAction)
		{
			case EVENT_MAIN_SCREEN:
			{
				// Abort if this is a trial build
				if (isTrialBuild())
					throw new Exception("trial version?");

				// Force licence code if not valid
				if (daysLeft + 3 <= 0)
					setState(EVENT_LICENCE_CODE_REQUIRED);

				// Alert user if necessary
				if (this.notice != null)
				{
					// A notice overrides the licence prompt set just above for this pass; the next
					// pass sets the prompt again if the app is still expired.
					setState(EVENT_SHOW_INFO);
				}

				// Sleep a while
				Thread.sleep(sleepTime);
			} break;

			// Timer thread processes any events posted by other threads...

			case EVENT_RESTART:
			{
				// Restart application
				setState(EVENT_MAIN_SCREEN);
				// The state is set before restarting so that the new timer thread starts at the
				// main-screen event.
				restartApp();
			} break;

			case EVENT_ENGINEER_CODE_REQUIRED:
			{
				promptForKey("Engineer Mode","Code");
			} break;

			case EVENT_LICENCE_CODE_REQUIRED:
			{
				promptForKey("Licence","Licence Key");
			} break;

			case EVENT_SHOW_HELP:
			{
				// Display help text
				String text = helpTexts.describe(helpItems);

				// Display help text
				showForm("Help",new Item[]{new StringItem(null, text)});
				// Reached only after the help form is dismissed.
				setState(EVENT_MAIN_SCREEN);
			} break;

			case EVENT_SHOW_INFO:
			{
				// Display daysLeft message
				showMessage("Information Notice", notice);
				// Cleared so that the notice appears once per start.
				notice = null;

				// Record the time the notice was shown
				writeLittleEndian(System.currentTimeMillis(), getEngineerData(), 20, 8);

				setState(EVENT_MAIN_SCREEN);
			} break;

			case EVENT_EXIT:
			{
				if (confirm(null,"Exit "+getAppName()+"?"))
				{
					try
					{
						destroyApp(false);
						notifyDestroyed();
					}
					catch (MIDletStateChangeException e)
					{
					}
				}

				// Reached when the user declines, or when destroyApp refuses because the app is
				// locked.
				setState(EVENT_MAIN_SCREEN);
			} break;
		}
	}

	//------------------------------------------------------------------------
	private void promptForKey(String dialogName,String prompt)
	{
		try
		{
			// Build dialog box items
			String key = getPhoneKey();
			// The phone key is shown to the user, and the entered key is decoded against it.
			StringItem keyItem = new StringItem("Phone Key",key);
			StringItem appNameItem = new StringItem(null,getAppName());
			TextField keyField = new TextField(prompt,"",64,TextField.ANY);
			Command[] cols = new Command[] { backCommand, exitCommand };

			// Show the dialog
			Command response = showDialog(dialogName,new Item[] {keyField,appNameItem,keyItem},cols);
			// Back returns to polling, and Exit destroys the app unconditionally even if locked.
			// Any other result checks the entered text, and empty input changes nothing.
			if (response == backCommand)
				setState(EVENT_MAIN_SCREEN);
			else if (response == exitCommand)
			{
				try
				{
					destroyApp(true);
					notifyDestroyed();
				}
				catch (MIDletStateChangeException e)
				{
				}
			}
			else
			{
				// Confirm licence key
				String licenceKey = keyField.getString();
				if (licenceKey.length() > 0)
				{
					activateLicenceKey(key, licenceKey);
					showMessage(dialogName, prompt + " OK");
				}
				setState(EVENT_MAIN_SCREEN);
			}
		}
		catch (Exception e)
		{
			// Any decode or command failure, including a wrong key, ends here with an error form.
			Log.logError (e);
			Item[] items = new Item[2];
			items[0] = new StringItem(null, "Invalid "+prompt+"!");
			items[1] = new StringItem(null, "WARNING Invalid entries may damage the application");
			showForm(dialogName,items);
			setState(EVENT_MAIN_SCREEN);
		}
	}

	//------------------------------------------------------------------------
	public void handleKeyCode(int keyCode)
	{
		// Check for Engineer Mode code
		if (engineerKeySequence.charAt(engineerKeyIndex)==keyCode)
		{
			// A matching key advances through the sequence, and a mismatch restarts from the
			// beginning; completing it posts the engineer prompt and resets the index.
			engineerKeyIndex++;
			if (engineerKeyIndex == engineerKeySequence.length())
			{
				setState(EVENT_ENGINEER_CODE_REQUIRED);
				engineerKeyIndex = 0;
			}
		}
		else
			engineerKeyIndex = 0;
	}

	//------------------------------------------------------------------------
	protected void activateLicenceKey(String phoneKey,String enteredKey)
			throws Exception
	{
		// Check for hardcoded licence keys (disabled)
		enteredKey = enteredKey.toLowerCase();
		// Only the decode path below can run; the decoded string loses its last character before
		// it runs as an engineer command.
		char ch[] = enteredKey.toCharArray();
		if (HARDCODED_KEYS_ENABLED && enteredKey.equals("000"))
			return;
		if (HARDCODED_KEYS_ENABLED && ch[1] == 'p' &&
				ch[2] == 'j' &&
				ch[0] == 'g')
		{
			switch ((Integer.parseInt("1"+enteredKey.substring(3)))%1000)
			{
				case 100:
					return;
			}
		}

		// Decode licence key
		String decodedKey = LicenceKeyCodec.decodeLicenceKey(phoneKey, enteredKey);

		// Execute Engineer Mode command
		executeEngineerCommand(decodedKey.substring(0, decodedKey.length() - 1));
	}

	//------------------------------------------------------------------------
	protected void executeEngineerCommand(String command)
			throws Exception
	{
		// The commands are d to recreate the record, s to save it, v to view bytes, w to write hex
		// bytes and l to set the expiry day.
		if (engineerData == null)
			throw new Exception("Missing Engineer RS");

		if (command.equals("d"))
		{
			// Delete/recreate Engineer Mode record
			closeStore(engineerStoreName);
			// Deleting the store and reloading with null builds a fresh record with a new creation
			// time, expiry day and phone id.
			RecordStore.deleteRecordStore(engineerStoreName);
			engineerData = loadEngineerData(null);
		}
		else if (command.equals("s"))
		{
			// Save Engineer Mode record
			saveEngineerRecord();
		}
		else if (command.startsWith( "v"))
		{
			// View bytes
			String params = command.substring("v".length());
			// v takes a two-digit hex offset and then a one-digit hex length, e.g. "v1d2" shows
			// bytes 0x1d and 0x1e, which hold the expiry day.
			int po = Integer.parseInt(params.substring(0, 2), 16);
			int len = Integer.parseInt(params.substring(2, 3), 16);
			StringBuffer buf = new StringBuffer();
			for (int i=po; i<po+len; i++)
			{
				int b = engineerData[i]&0xff;
				// Each byte is shown as two lowercase hex digits after a space.
				buf.append((b < 16 ? " 0" : " ") + Integer.toHexString(b));
			}
			Item[] items = new Item[1];
			items[0] = new StringItem(Integer.toHexString(po),buf.toString());
			showForm( "Engineer View", items);
		}
		else if (command.startsWith( "w"))
		{
			// Write to record
			String params = command.substring("w".length());
			// w takes a two-digit hex offset and then hex byte pairs written one after another,
			// e.g. "w1d0100" writes 0x01 and 0x00 at 29 and 30; the changes stay in memory until
			// the record is saved.
			int po = Integer.parseInt( params.substring(0,2), 16);
			for (int i = 2; i < params.length(); i += 2)
			{
				String value = params.substring(i);
				if (value.length() > 2)
					value = value.substring(0, 2);
				int v = Integer.parseInt( value, 16);
				engineerData[po++] = (byte)v;
			}
		}
		else if (command.startsWith("l"))
		{
			// Change/erase expiry date
			int expiryDay;
			int maxExpiryDay = 0x7fff;
			// A bare "l" sets day 0x7fff; otherwise the decimal number after the letter goes to
			// writeExpiryDay, so "l-30" means 30 days from today.
			if (command.equals("l"))
				expiryDay = maxExpiryDay;
			else
				expiryDay = Integer.parseInt( command.substring("w".length()));
			writeExpiryDay(expiryDay, engineerData);
		}
		else
			throw new Exception("Invalid code");
	}

	//------------------------------------------------------------------------
	protected String getPhoneKey()
	{
		// Computed once per instance and cached, with 0 meaning not yet computed.
		if (phoneKey == 0)
		{
			// Generate Phone Key
			int keyBase = (int)readLittleEndian(getEngineerData(), ENGINEER_DATA_PHONEID_PO, 4);
			if (UNLOCK_EVERY_WEEK)
				keyBase += (System.currentTimeMillis() / 604800000L);

			// Normalises the stored id to six digits: larger values are divided by 10, 0 is
			// replaced, and values up to 99999 are multiplied by 9; e.g. 1234 becomes 11106, then
			// 99954, then 899586.
			if (keyBase < 0)
				keyBase = -keyBase;
			while (keyBase > 999999)
				keyBase /= 10;

			if (keyBase == 0)
				keyBase = 987654;

			while (keyBase <= 99999)
				keyBase = keyBase * 9;
			phoneKey = keyBase % 999999;
		}

		return Integer.toString(phoneKey);
	}

	//------------------------------------------------------------------------
	private void showDebug()
	{
	}

	//------------------------------------------------------------------------
	protected void setHelpTopic(Object topic)
	{
		// Replaces the help list with this one topic; addMenuCommand then appends commands to it.
		helpItems = new Vector();
		helpItems.addElement(topic);
	}

	//------------------------------------------------------------------------
	public void showHelp()
	{
		// Build help items
		StringBuffer buf = new StringBuffer();
		// Topics without a text are skipped.
		for (int i = 0; i < helpItems.size(); i++)
		{
			// Display help description for current item
			String desc = helpTexts.describe(helpItems.elementAt(i));
			if (desc != null)
				buf.append(desc + "\n\n");
		}
		// Makes sure there's always something within the Help screen
		if (buf.length() == 0)
			buf.append(helpTexts.describe("Main Help"));

		// Display help
		showAlert(AlertType.INFO, buf.toString(), Alert.FOREVER);
	}

	//------------------------------------------------------------------------
	protected void showMessage(String caption,String text)
	{
		Item[] items = new Item[1];
		items[0] = new StringItem(null,text);
		showForm(caption,items);
	}

	//------------------------------------------------------------------------
	protected void showForm(String title, Item[] items)
	{
		showDialog(title, items, null);
	}

	//------------------------------------------------------------------------
	protected Command showDialog(String title, Item[] items, Command[] commands)
	{
		// Builds the form, schedules its display on the event thread and polls every 500 ms until
		// a command handler clears dialog. It must not be called on the event thread, which is
		// needed both to show the form and to deliver its command.
		dialog = new ItemForm(this,title, items, this);
		// Reset before the form is shown, so a result from an earlier dialog is never returned.
		dialogResult = null;
		dialog.addCommands( commands);
		// Queued like resetToMain, so a main screen change queued before it cannot cover it
		final ItemForm shown = dialog;
		Display.getDisplay(this).callSerially(new Runnable()
		{
			public void run()
			{
				shown.returnToMidlet();
			}
		});
		while (true)
		{
			try
			{
				Thread.sleep(500);
				if (dialog == null)
					break;
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the wait with whatever result was set, usually null.
				dialog = null;
				break;
			}
		}
		return dialogResult;
	}

	//------------------------------------------------------------------------
	protected boolean confirm(String title, String question)
	{
		// Any result other than the acceptCommand instance, including No or an interrupted wait,
		// counts as declined.
		return showDialog(title, new Item[] {new StringItem(null, question)}, new Command[] { noCommand }) == acceptCommand;
	}

	//------------------------------------------------------------------------
	public boolean handleCommand(Displayable form, Item[] items, Command com)
	{
		// Always returns false, even when it captured a dialog result.
		boolean handled = false;

		// Intercept response only for two or three option forms
		if (form == dialog)
		{
			dialogResult = com;
			dialog = null;
		}

		return handled;
	}

	//------------------------------------------------------------------------
	public void showAlert(AlertType type, Object data, int timeout)
	{
		showAlert(type, data, timeout, null);
	}

	//------------------------------------------------------------------------
	public void showAlert(AlertType type, Object data, int timeout, Displayable nextScreen)
	{
		showAlertOn(Display.getDisplay(this), type, data, timeout, nextScreen);
	}

	//------------------------------------------------------------------------
	public static void showAlertOn(Display display, AlertType type, Object data, int timeout, Displayable nextScreen)
	{
		String msg = null;
		// An Exception uses toString; a null or empty message falls back to data.toString(), so
		// data must not be null.
		if (data instanceof Exception)
		{
			msg = ((Exception)data).toString();
		}
		if (msg == null || msg.length() == 0)
			msg = data.toString();

		Alert alert = new Alert(null,msg,null,type);
		// A timeout of 0 keeps the alert's default timeout.
		if (timeout != 0)
			alert.setTimeout(timeout);
		if (nextScreen == null)
			display.setCurrent(alert);
		else
			display.setCurrent(alert,nextScreen);
	}

	//------------------------------------------------------------------------
	public String getAppName()
	{
		return getDisplayName();
	}

	//------------------------------------------------------------------------
	public String getDisplayName()
	{
		// E.g. class a.b.MyClock becomes "My Clock".
		return splitCamelCase(getSimpleName(this.getClass()));
	}

	//------------------------------------------------------------------------
	public static String getSimpleName(Class target)
	{
		String fullName = target.getName();
		// lastIndexOf returns -1 for an unqualified name, which keeps the whole string.
		return fullName.substring(fullName.lastIndexOf('.')+1);
	}

	//------------------------------------------------------------------------
	public static String splitCamelCase(String name)
	{
		StringBuffer buf = new StringBuffer();
		boolean lower = false;
		for (int i = 0; i < name.length(); i++)
		{
			char ch = name.charAt(i);
			// A space goes before an upper-case letter only when a non-upper-case character came
			// before it, so "MyHTTPClock" gives "My HTTPClock".
			if (Character.isUpperCase(ch))
			{
				if (lower)
				{
					buf.append(' ');
					lower = false;
				}
			}
			else
				lower = true;

			buf.append(ch);
		}
		return buf.toString();
	}

	//------------------------------------------------------------------------
	public static Image loadImage(String imageResource)
		throws Exception
	{
		// Hold image objects in a lookup table to avoid multiple loads
		if (imageCache == null)
			imageCache = new Hashtable();
		// The cache key is the resource path, and the cache is never cleared.
		Image image = (Image)imageCache.get(imageResource);
		if (image == null)
		{
			image = Image.createImage(imageResource);
			imageCache.put(imageResource,image);
		}
		return image;
	}

	//------------------------------------------------------------------------
	protected abstract AboutScreen createAboutScreen();

	//----------------------------------------------------------------------------
	public boolean isLocked()
	{
		return locked;
	}

	//----------------------------------------------------------------------------
	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	//------------------------------------------------------------------------
	public final boolean isTrialBuild()
	{
		return false;
	}

	//--------------------------------------------------------------------------
	public static void writeLittleEndian(long value, byte[] bytes, int offset, int count)
	{
		for (int i = 0; i < count; i++)
		{
			// Writes count bytes with the low byte first and drops any higher bytes, e.g. 0x1234
			// with count 1 stores 0x34.
			bytes[offset++] = (byte)(value&0xff);
			value >>>= 8;
		}
	}

	//--------------------------------------------------------------------------
	public static long readLittleEndian(byte[] bytes, int offset, int count)
	{
		long value = 0;
		for (int i = 0; i < count; i++)
		{
			// Bytes are read unsigned and assembled low byte first, e.g. {0x34, 0x12} gives 0x1234
			// (4660).
			int b = bytes[offset++]&0xff;
			value += (long)b << (8 * i);
		}
		return value;
	}

	//------------------------------------------------------------------------
	public int getMidpVersion()
	{
		String profiles = System.getProperty("microedition.profiles");
		// Any profile string that contains "1.0" is treated as MIDP 1, and any other as 2.
		int version = profiles.indexOf("1.0") > -1 ? 1 : 2;
		return version;
	}
}
