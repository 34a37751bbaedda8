/*
 * Base MIDlet in which a worker thread runs a numeric state machine for dialogs, licence checks
 * and an engineer console, while the display thread only delivers commands. startApp loads or
 * upgrades the licence bytes from the engineer record store and queues any licence notice. It then
 * has the subclass build the main screen and starts the worker, whose run loop calls tick about
 * once a second. tick acts on the state set by dispatchCommand, matchKey or tick itself. Dialogs
 * block the worker in showDialog until commandAction or handleCommand clears pendingDialog, so a
 * dialog opened on the display thread would block the thread that must deliver its answer.
 * pauseApp and destroyApp rewrite part of the licence bytes, call saveState and close the opened
 * stores.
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
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public abstract class AbstractMIDlet extends MIDlet implements CommandListener, CommandHandler, Runnable {
	
	private static final Command exitCommand = new Command("Exit", Command.BACK, 3);
	private static final Command aboutCommand = new Command("About", Command.HELP, 9);
	private static final Command debugCommand = new Command("Debug", Command.HELP, 8);
	protected static final Command okCommand = new Command("OK", Command.OK, 1);
	/**
	 * A separate object from okCommand despite the same label: askConfirm treats only this
	 * instance as a yes, while okCommand in commandAction means "use the selected choice entry".
	 */
	public static final Command confirmCommand = new Command("OK", Command.OK, 1);
	protected static final Command yesCommand = new Command("Yes", Command.OK, 1);
	protected static final Command noCommand = new Command("No", Command.CANCEL, 1);
	protected static final Command backCommand = new Command("Back", Command.BACK, 1);
	protected static final Command helpCommand = new Command("Help", Command.HELP, 7);
	private static final Command licenceCommand = new Command("Licence", Command.SCREEN, 5);
	private static final Command uninstallCommand = new Command("Uninstall Licence", Command.SCREEN, 5);
	protected static final Command resetCommand = new Command("Reset to defaults", Command.SCREEN, 6);
	protected static final Command setupCommand = new Command("Setup", Command.SCREEN, 2);
	protected static final Command lockCommand = new Command("Lock", Command.SCREEN, 1);
	protected static final Command unlockCommand = new Command("Unlock", Command.SCREEN, 1);
	protected Displayable mainScreen;
	/**
	 * Static, so it is shared by every instance; loadImage creates it lazily and never removes
	 * entries.
	 */
	private static Hashtable imageCache;
	/**
	 * Each entry is an Object[] of {Displayable, help-item Vector}, so going back also restores
	 * that screen's help context; showHome replaces the whole stack.
	 */
	private Stack screenStack = new Stack();
	private Displayable currentScreen;
	/**
	 * Volatile because commandAction and handleCommand clear it on the display thread while
	 * showDialog polls it on the worker thread.
	 */
	private volatile ActionForm pendingDialog;
	private volatile Command selectedCommand;
	protected Hashtable recordStores = new Hashtable();
	/**
	 * Built from the runtime class name through getSimpleName, so each subclass gets its own store
	 * names.
	 */
	protected String recordStoreName = getSimpleName()+" RS";
	protected String engineerSuffix = "ERS";
	/** Engineer RS */
	protected String engineerStoreName = getSimpleName() +engineerSuffix;
	/**
	 * Layout used in this class: 0 format marker, 1-2 version, 3-10 creation time, 16-19 device
	 * stamp, 20-27 last interaction time, 29-30 expiry day number, 31-34 uninstall code, 35
	 * licensed flag; from 40 on, bytes are rewritten at random on shutdown.
	 */
	private byte[] licenceData;
	protected Choice choice;
	protected Vector extraItems = new Vector();
    private boolean locked = false;
    /**
     * Static together with codeIndex, so the progress of a partly typed sequence is shared by all
     * instances.
     */
    private static String engineerCode = "*1111#";
    private static int codeIndex = 0;
    /**
     * Zero means "not yet derived"; getPhoneCode fills it from the device stamp, and
     * uninstallLicence resets it to force a new value.
     */
    private int phoneCode;
	protected Vector helpItems = new Vector();
	protected HelpText helpBuilder;
	protected Vector pendingMessages;
	private int daysLeft;
	private Thread worker;
	/**
	 * Values handled by tick: 1 idle, 2 restart, 3 engineer prompt, 4 exit, 5 help, 7 licence
	 * prompt, 8 reset, 9 setup, 10 uninstall.
	 */
	protected int state = 1;
	/**
	 * Above zero while startApp runs; the worker is started before the decrement, so it sleeps in
	 * run until isReady sees zero.
	 */
	protected int startCount = 0;
	private boolean paused;

	
	protected AbstractMIDlet() {
		helpBuilder = new HelpText(); 
	}
	
	/**
	 * A locked app refuses a conditional destroy. Clearing worker makes the running loop in run
	 * stop, because that loop only continues while worker is its own thread.
	 */
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		if (!unconditional && locked)
			throw new MIDletStateChangeException();
		shutdownStores();
		worker = null;
	}

	/**
	 * Each step has its own try, so a failure while rewriting the licence bytes or saving state
	 * still lets the stores close.
	 */
	protected void shutdownStores() {
		try {
			randomizeEngineerData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			saveState();
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeAllStores();
	}

	/**
	 * Rewrites bytes from offset 40 on in the shared licenceData array itself, so the in-memory
	 * copy changes too, then saves the whole array as record 1 of the engineer store.
	 */
	private void randomizeEngineerData() throws Exception {
		if (licenceData != null) {
			// Randomise engineer data from offset 40 onwards
			Random random = new Random();
			int index = 40; 
			while (index < licenceData.length) {
				int i = random.nextInt();
				licenceData[index] = (byte)(i % 2 == 0 ? 0 : i);
				// The step is the magnitude of i modulo 8, from 0 to 7; for example, i = -13 gives
				// a step of 5, and a step of 0 rewrites the same byte on the next pass.
				index += i<0?-i%8:i%8;
			}
			writeRecord(engineerStoreName, 1, licenceData);
			Log.logBytes("Engineer data to RS", licenceData);
		}
	}

	protected void onInit() throws Exception {}
	protected void saveState() throws Exception {}

	/**
	 * Registers the store by name so getStore, writeRecord and closeAllStores can find it;
	 * reopening a name replaces its map entry.
	 */
	protected RecordStore openStore(String name, boolean create) throws RecordStoreException {
		RecordStore RS = RecordStore.openRecordStore(name, create);
		recordStores.put(name, RS);
		return RS;
	}

	protected byte[] readRecord(String name, int index) throws RecordStoreException {
		RecordStore RS = getStore(name);
		if (RS == null)
			throw new RecordStoreNotOpenException(""+name+" not yet open");
		else
			return RS.getRecord(index);
	}

	/**
	 * Writes nothing when the store was not opened through openStore. Record IDs start at 1, so on
	 * an empty store a write to index 3 first adds placeholders 1, 2 and 3 and then overwrites
	 * record 3.
	 */
	protected void writeRecord(String name, int index, byte[] data) throws RecordStoreException {
		RecordStore RS = getStore(name);
		if (RS != null)
			try {
				// pad the store with placeholder records up to index
				while (RS.getNextRecordID() <= index)
					RS.addRecord(new byte[1], 0, 1);
				// overwrite the record
				RS.setRecord(index, data, 0, data.length);
			} catch (RecordStoreException e) {
				throw e;
			}
	}

	protected void resetSettings() {}

	protected RecordStore getStore(String name) {
		return (RecordStore) recordStores.get(name);
	}

	protected void closeAllStores() {
		for (Enumeration e = recordStores.keys(); e.hasMoreElements();)
			closeStore((String) e.nextElement());
	}

	/**
	 * Close errors are ignored and the entry is removed anyway, so a failed close is not retried.
	 */
	protected void closeStore(String name) {
		RecordStore RS = getStore(name);
		if (RS != null) {
			try {
				RS.closeRecordStore();
			} catch (Exception e) {}
			recordStores.remove(name);
		}
	}

	/**
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	protected void startApp() throws MIDletStateChangeException {
		
		startCount++;
        // A fresh vector on every start drops notices that were queued but never shown in the
        // previous run.
        pendingMessages = new Vector();

		// Restore old state
		byte[] data = null;
		try {
			// If opening or reading fails, data stays null and loadLicenceData builds a new
			// record.
			RecordStore RS = openStore(engineerStoreName, true);
			try {
				data = RS.getRecord(1);
			} catch (RecordStoreException e) {}	
		} catch (RecordStoreException e) {}
		
		this.licenceData = loadLicenceData(data);

		// Determine licence status 
        this.daysLeft = (int) readLong(licenceData, 29, 2) - (int)(System.currentTimeMillis()/ 86400000L);
        String message = null;
        if (daysLeft <= 0) {
        	// With daysLeft at -1, isExpired is false because of the three-day grace, so the user
        	// is told a key is needed but the app keeps running.
        	if (!isExpired())
        		message = "You must enter a licence key to continue using this application.";
	        else
	        	message = "This application will not work until you have entered your licence key.";
        }
        else if (daysLeft < 7) {
        	message = "This application will stop working in "+daysLeft+" day"+(daysLeft == 1?".":"s.");
        }
        else if (!isLicensed()) {
        	message = unlicencedMessage();
        }
        if (message != null) {
        	queueMessage("Information", message+licenceHint());
        }
        
        // Construct UI if necessary
		if (mainScreen == null) {
			mainScreen = createMainScreen();
			mainScreen.setCommandListener(this);
		}
		paused = false;
		(worker = new Thread(this)).start();
		startCount--;
	}
	
	public boolean isReady() {
		return startCount == 0;
	}

	/**
	 * Also expired once three or more days are past the expiry: daysLeft -3 gives true, -2 gives
	 * false. Byte 35 is read signed, so flag values 128 to 255 count as not licensed.
	 */
	public final boolean isExpired() {
			// Unlicensed installs stop working 93 days after the build date
			if (getLicenceData()[35] <= 0 && System.currentTimeMillis() > AboutScreen.getBuildDate().getTime() + 8035200000L)
				return true;
            return daysLeft + 3 <= 0;		
	}
	
    
	protected final boolean isLicensed() {
		// The non-short-circuit & evaluates isExpired even when the flag byte already fails.
		return getLicenceData()[35] > 0 & !isExpired();
	}
	
	protected String unlicencedMessage() {
		return "This application is not yet licenced. Functionality may be restricted.";
	}
	
    private String licenceHint() {
		return "\nPlease use the Licence command to enter your licence key.\n" +
		"Licence keys can be obtained from "+getShopUrl();
	}

	protected String getShopUrl() {
		return "http://vendor.example/shop.html";
	}
	
    /**
     * Given null, this creates a new 100-byte record; otherwise it upgrades older layouts step by
     * step. Either way it stores the result in licenceData as well as returning it.
     */
    protected byte[] loadLicenceData(byte[] data) {
	
		if (data == null) {
			data = new byte[100];
			// Set format marker
			writeLong(118, data, 0, 1);
			// Set engineer data version to 2
			writeLong(2, data, 1, 2);
			
			// Creation timestamp
			writeLong(System.currentTimeMillis(), data, 3, 8);

			// Set initial expiry
			setExpiry(getMaxDays(), data);
			
			// Set a stamp for the phone code 
			writeDeviceStamp(data);

		}
		else {
			
			int version = (int) readLong(data, 0, 1);
			if (version != 118)
				version = 0;
			else {
				version = (int) readLong(data, 1, 2);
				if (version > 2) // data from a newer version
					version = 0;
			}
			
			// The loop runs the migration steps in order from the stored version: a record at
			// version 1 runs only case 1, while an unrecognised one runs case 0 and then case 1.
			while (version < 2) {
			
				switch (version++) {

					case 0:
						// Shift old data up past the version bytes
						System.arraycopy(data, 0, data, 3, data.length - 3);
						
						// Add version stamp
						writeLong(118, data, 0, 1);

						// Clear expiry
						writeLong(0, data, 29, 2);
						break;
					case 1:
						writeLong(0, data, 32, 8);
						
						// Clear the uninstall code
						writeLong(0, data, 31, 4);
						// Flag as licensed if the remaining days exceed the maximum
						int expiry = 0;
						// Uses whatever daysLeft currently holds, since startApp only computes it
						// after this method returns; with the default getMaxDays of
						// Integer.MAX_VALUE, the flag is always 0.
						if (daysLeft > getMaxDays())
							expiry = 1;
						writeLong(expiry, data, 35, 1);
						
				}
			}
			// Set engineer data version to 2
			writeLong(2, data, 1, 2);
		}
		licenceData = data;
		return data;
	}

	protected byte[] getLicenceData() {
		return licenceData;
	}

	/**
	 * Passed to setExpiry when a record is created, so a positive value is an absolute day number
	 * and zero or less is an offset from today.
	 */
	protected int getMaxDays() {
		return Integer.MAX_VALUE;
	}
    
    /**
     * A value of zero or less is an offset from today: 0 expires today, and -30 gives today plus
     * 30. Only the low 16 bits are stored, so Integer.MAX_VALUE is written as 65535 while daysLeft
     * keeps the full value until the next start.
     */
    private void setExpiry(int expiry, byte[] data) {
		final int today = (int)(System.currentTimeMillis()/ 86400000L);
		if (expiry <= 0) {
			// expiry specified as offset in days from today
			expiry = today + -expiry;
		}	
		writeLong(expiry, data, 29, 2);
		daysLeft = expiry - today;
    }
    
    public void showScreen(Displayable displayable) {
		// Null means "go back": pop the current entry, then show the one now on top and restore
		// its help items; with nothing left, show a "Please wait" placeholder form.
		if (displayable == null) {
			if (!screenStack.empty()) {
				Object[] nav = (Object[]) screenStack.pop();
				if (!screenStack.empty()) {
					nav = (Object[]) screenStack.peek();
					displayable = (Displayable)nav[0]; // Pick next screen off stack
					helpItems = (Vector)nav[1];
				}
			}
			if (displayable == null) {
				displayable = new Form(getTitle());
				StringItem line = new StringItem(null, "Please wait ...");
				((Form) displayable).append(line);
			}
		} else {
			Object[] nav = new Object[] {displayable, helpItems};
			screenStack.push(nav);
		}
		currentScreen = displayable;
		Display.getDisplay(this).setCurrent(displayable);
    }

    protected abstract Displayable createMainScreen();

	/**
	 * Stores are closed and saved as on destroy; the worker keeps running, but tick only sleeps
	 * while paused is set.
	 */
	protected void pauseApp() {
		shutdownStores();
		paused = true;
	}

	public boolean isPaused() {
		return paused;
	}
	
	/**
	 * Called from the worker in state 2; startApp starts a new worker, so the calling thread
	 * leaves its loop afterwards.
	 */
	protected void restart() throws MIDletStateChangeException {
		pauseApp();
		mainScreen = null;
		startApp();
	}

	/**
	 * Runs on the display's event thread, which also builds the shown screen's command menu, so
	 * screen and menu changes are serialized.
	 */
	public void showHome() {
		Display.getDisplay(this).callSerially(new Runnable() {
			public void run() {
				screenStack = new Stack();
				showScreen(mainScreen);
				buildMenu();
			}
		});
	}

	/**
	 * Licence commands are removed before being re-added so they are not duplicated. Exit is
	 * removed and then shown again, which in a choice list moves it to the end.
	 */
	protected void buildMenu() {
			setLicenceCommands(false);
			setHelpContent("Main Help");
			if (locked) {
				showCommand(unlockCommand);
		    	hideCommand(exitCommand);
		    } else {
		    	setLicenceCommands(true);

		    	hideCommand(exitCommand);
		    	showCommand(exitCommand);
		    }
	}

	/**
	 * With a choice list, the command is matched by label and only the first match is deleted;
	 * helpItems is not updated.
	 */
	protected void hideCommand(Command command) {
		if (choice != null) {
			for (int i = 0; i < choice.size(); i++)
				if (choice.getString(i).equals(command.getLabel())) {
					choice.delete(i);
					return;
				}
		} else
			mainScreen.removeCommand(command);
	}

	/**
	 * Also records the command in helpItems, so showHelp includes its help text.
	 */
	protected void showCommand(Command command) {
		if (choice != null)
			choice.append(command.getLabel(), null);
		else
			mainScreen.addCommand(command);
		helpItems.addElement(command);
	}

	protected void setLicenceCommands(boolean on) {
		if (!on) {
			hideCommand(aboutCommand);
			hideCommand(licenceCommand);
			hideCommand(uninstallCommand);
		} else {
			showCommand(aboutCommand);
			// The Licence command is offered when unlicensed or under seven days remain; otherwise
			// Uninstall is offered instead.
			if (!this.isLicensed() || daysLeft < 7)
				showCommand(licenceCommand);
			else
				showCommand(uninstallCommand);
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		// Any command on the open dialog becomes the dialog's answer and goes no further.
		if (displayable == pendingDialog) {
			selectedCommand = command;
			pendingDialog = null;
			return;
		} else {

			String cmdLabel = command.getLabel();
			// OK and SELECT in a choice-based menu act on the selected entry's label, which is why
			// showCommand appends command labels to the choice.
			if (command == okCommand || command == List.SELECT_COMMAND)
				cmdLabel = choice.getString(choice.getSelectedIndex());
			if (!dispatchCommand(cmdLabel))
				;
		}
	}
	
	/**
	 * Most labels only set a state for the worker's next tick, because the dialogs those states
	 * open block until answered and must not run on the display thread.
	 */
	protected boolean dispatchCommand(String label) {
		boolean handled = true;

		if (label.equals("About"))
			getAboutScreen().show(this);
		else if (label.equals("Back"))
			showScreen(null); // Pop screen
		else if (label.equals("Debug"))
			onDebug();
		else if (label.equals("Help"))
			showHelp();
		else if (label.equals("Exit"))
			setState(4);
		else if (label.equals("Licence"))
			setState(7);
		else if (label.equals("Uninstall Licence"))
			setState(10);
		else if (label.equals("Reset to defaults"))
			setState(8);
		else if (label.equals("Setup"))
			setState(9);
		else
			handled = false;
		return handled;
	}

	protected void setState(int state) {
		this.state = state;
	}
    
	/**
	 * The first tick after startup has settled is followed by showHome once. Any throwable is
	 * shown as an alert and the state returns to idle, so the loop keeps going.
	 */
	public void run() {
		boolean showHome = true;
		while (worker == Thread.currentThread()) {
			try {
				// Check that MIDlet state has settled
				if (!isReady())
					Thread.sleep(100);
				else {
					tick(1000);
					if (showHome) {
						showHome();
						showHome = false;
					}
				}
			} catch (Throwable e) {
				showAlertOver(AlertType.ERROR, e.toString(), Alert.FOREVER, mainScreen);
				e.printStackTrace();
				setState(1);
			}
		}
	}
    
	protected void tick(long delta) throws Throwable {
		
		// A replaced worker does nothing, so only the current thread acts on state.
		if (worker != Thread.currentThread())
			return;
		
		if (isPaused()) {
			Thread.sleep(delta);
			return;
		}

		switch (this.state) {
			
			case 1: // idle
				// Display pending messages
				if (pendingMessages.size() > 0) {
					// Each message goes through showForm and blocks until dismissed, so queued
					// messages appear one after another, each updating the interaction time at
					// bytes 20-27.
					while (pendingMessages.size() > 0) {
						showContent(pendingMessages.elementAt(0));
						pendingMessages.removeElementAt(0);
						// Stamp Engineer data with last user interaction
						writeLong(System.currentTimeMillis(), getLicenceData(), 20, 8);
					}
					setState(1);
				}
				
				if (isTrial())
	    			throw new Exception("trial version?");
	    		else if ((int) readLong(getLicenceData(), 31, 4) != 0)
			    	setState(10);
			    else if (this.isExpired())
	    			setState(7);
	    			    	
				Thread.sleep(delta);
				break;

	        case 2: // restart
				// Set before restart so the new worker starts in idle.
				setState(1);
				// Recreate UI on signal
				restart();
	        	break;

			case 3: // engineer mode
				promptForCode("Engineer Mode", "Code");
				break;
				
			case 4: // exit
				// destroyApp(false) throws while locked; the exception is swallowed and the app
				// stays in idle.
				if (askConfirm(null, "Exit "+getTitle()+"?")) {
					try {
						destroyApp(false);
						notifyDestroyed();
					} catch (MIDletStateChangeException e) {}
				}
				setState(1);
				break;

			case 5: // help
				String text = helpBuilder.getHelpText(helpItems);
				showForm("Help", new Item[] { new StringItem(null, text) });
				setState(1);
				break;
				
	        case 7: // licence prompt
	        	// restart on success
	        	if (promptForCode("Licence", "Licence Key"))
	        		setState(2);
	        	break;

	        case 8: // reset
	        	// Confirm reset
				if (askConfirm("Reset to defaults", "Do you want to reset all settings?")) {
					resetSettings();
					// Nulling the main screen makes restart rebuild it from the reset settings.
					mainScreen = null;
					setState(2);
				}
				else 
					setState(1);
				break;
				
			case 9: // setup
				prepareSetup();
				showHome();
				setState(1);
				break;
				
	        case 10: // uninstall licence
	        	uninstallLicence();
	        	break;
		}
	}

	protected void prepareSetup() {
		// Subclass hook
	}
	
	/**
	 * Prompt for confirmation code
	 * @return return true if code is OK
	 */
	private boolean promptForCode(String title, String label) { 
		boolean ok = false;
		try {
			// Constraint 0 is TextField.ANY, allowing up to 64 characters of any kind.
			TextField field = new TextField(label, "", 64, 0);
			Command[] cmds = new Command[] { backCommand, exitCommand };
			String phoneCode = ""+getPhoneCode();
			StringItem codeItem = new StringItem("Phone Code ", prefixPhoneCode(phoneCode));
			
			StringItem whoItem = new StringItem(getTitle(), null);
			Command cmd = showDialog(title, new Item[] { field, whoItem, codeItem }, cmds);
			if (cmd == backCommand) {
				setState(1);
        	} else if (cmd == exitCommand) {
				try {
					destroyApp(true);
					notifyDestroyed();
				} catch (MIDletStateChangeException e) {}
        	}
			else {
        		// Empty input is not an error: the method returns false and goes home. Any
        		// exception, including one from handleEngineerInput, shows the invalid-entry
        		// warning instead.
        		String code = field.getString();
        		if (code.length() > 0) {
	        		// Handle engineer commands
	        		handleEngineerInput(phoneCode, code);
	        		ok = true;
	        		showInfo(title, label+" OK");
        		} 
        		showHome();
				setState(1);
        	}
        	
		} catch(Exception e) {
			Log.logError(e);
			showForm(title, 
					new Item[] { new StringItem(null, "Invalid "+label+"!\n"), 
					new StringItem(null, "WARNING Invalid entries may damage the application") });
			setState(1);
		}
		return ok;
	}
    
	/**
	 * When licensed with no pending code, this asks for confirmation and then creates a new device
	 * stamp and derives an uninstall code from the resulting phone code. It stores the code at
	 * 31-34, expires the licence today and clears the flag. Any nonzero code is then shown with
	 * the phone code.
	 */
	private void uninstallLicence() {
		int code = (int) readLong(getLicenceData(), 31, 4);
	    if (code == 0 && this.isLicensed()) {
	    	if (!askConfirm("Uninstall Licence", 
		    	"WARNING - This will uninstall the licence and disable "+getTitle()+", confirm?")) {
		    		setState(1);
		    		return;
		    }
	    	byte[] data = getLicenceData();
	    	
	    	// Uninstall licence by expiring it today and storing a new uninstall code
		    phoneCode = 0;
		    writeDeviceStamp(data);
		   
	    	code = computeUnlockCode(getPhoneCode());
			writeLong(code, data, 31, 4);
		    	setExpiry(0, data);
		    	getLicenceData()[35] = 0;
	    }
	    if (code != 0) {
	    	// Show new reset code
	    	String title = "Licence Removed";
			StringItem codeItem = new StringItem("Uninstall Code", ""+code);
			String phoneCode = ""+getPhoneCode();
			StringItem phoneNumber = new StringItem("Phone Code", prefixPhoneCode(phoneCode));
			StringItem whoItem = new StringItem(getTitle(), null);
			Command[] cmds = new Command[] { licenceCommand, exitCommand };
			Command cmd = showDialog(title, new Item[] { whoItem, phoneNumber, codeItem }, cmds);
			if (cmd == licenceCommand) {
	        	setState(7);
	        } else if (cmd == exitCommand) {
				try {
					destroyApp(true);
					notifyDestroyed();
				} catch(MIDletStateChangeException e) {}
	        }
	    }
	}

	/** Derive the uninstall code from the phone code */
	private int computeUnlockCode(int deviceStamp) {
		return CodeVerifier.makeCode(deviceStamp, getSimpleName());
	}

	/**
	 * Entering the key sequence *1111# switches into Engineer mode
	 */
	public void matchKey(int keyCode) {

		// MIDP key codes for '*', '1' and '#' equal their character values. A mismatch restarts
		// from the beginning: "*1*" does not count its second '*' as a new start, while "*1111#"
		// sets state 3.
		if (engineerCode.charAt(codeIndex) == keyCode) {
			codeIndex++;
			if (codeIndex == engineerCode.length()) {
				setState(3);
				codeIndex = 0;
			}
		} else { // Reset on mis-match
			codeIndex = 0;
		}
	}
	
	/**
	 * Input is lowercased first. Fewer than two characters makes the array access throw. For the
	 * logging prefix, the rest is parsed as an integer, so "gpj2101" gives 2101 % 1000 = 101 and
	 * toggles logging.
	 */
	protected void handleEngineerInput(String phoneCode, String code) throws Exception {
		String lowerCode = code.toLowerCase();
		char[] chars = lowerCode.toCharArray();
		int pos = 4;
		int done = 0;
		// A "gpj" prefix followed by a number ending in 101 toggles logging
		if (chars[pos - 3] == 'p') {
			pos--;
			pos--;
			if (chars[pos] == 'j') {
				pos -= 3;
				pos++;
				if (chars[pos] == 'g') {
					switch (Integer.parseInt(lowerCode.substring(3)) % 1000) {
						case 101:
							Log.enabled = !Log.enabled;
							return;
						default:
							break;
					}
				}
			}
		}
		if (done == 1)
			return;
		String engineerCode = checkCode(phoneCode, lowerCode);
		// The last character of checkCode's result is dropped; the default "Not Supported" becomes
		// "Not Supporte", which runEngineerAction rejects as an invalid code.
		runEngineerAction(engineerCode.substring(0, engineerCode.length()-1));
	}
	
	protected void runEngineerAction(String code) throws Exception {
		if (licenceData == null)
			throw new Exception("Missing Engineer RS");
		
		else if (code.equals("d")) { // wipe and reload engineer data
			closeStore(engineerStoreName);
			RecordStore.deleteRecordStore(engineerStoreName);
			licenceData = loadLicenceData(null);
			
		} else if (code.equals("s")) {
			// randomise and save engineer data
			randomizeEngineerData();
			
		} else if (code.startsWith("v")) { // view HEX
			// Two hex digits give the offset and one gives the length: "1f4" shows 4 bytes from
			// offset 31.
			code = code.substring("v".length());
			int index = Integer.parseInt(code.substring(0, 2), 16);
			int length = Integer.parseInt(code.substring(2, 3), 16);
			StringBuffer hex = new StringBuffer();
			for (int i = index; i < index + length; i++) {
				int b = licenceData[i] & 0xff;
				hex.append((b < 16?" 0":" ") + Integer.toHexString(b));
				}
			showForm("Engineer View", new Item[] {
					new StringItem(Integer.toHexString(index), hex.toString()) });
			
		} else if (code.startsWith("w")) { // set value
			// Two hex digits give the offset, followed by hex byte pairs: "2300ff" writes 0x00 at
			// 35 and 0xff at 36. Changes stay in memory until the next save of the engineer data.
			code = code.substring("w".length());
			int index = Integer.parseInt(code.substring(0, 2), 16);
			for (int i = 2; i < code.length(); i += 2) {
				String hexByte = code.substring(i);
				if (hexByte.length() > 2)
					hexByte = hexByte.substring(0, 2);
				int b = Integer.parseInt(hexByte, 16);
				licenceData[index++] = (byte) b;
			}
		} else if (code.startsWith("l")) { // licence application
			int expiry;
			// A bare "l" uses day 32767 as an absolute expiry; digits after it go to setExpiry, so
			// "l0" expires today.
			if (code.equals("l"))
				expiry = Short.MAX_VALUE;
			else
				expiry = Integer.parseInt(code.substring("w".length())); 
			
			// Mark as licensed and set the expiry
			writeLong(0, licenceData, 31, 4);
			writeLong(1, licenceData, 35, 1);
			setExpiry(expiry, licenceData);
		} else if (code.equals("ul")) { // uninstall licence application
			uninstallLicence();
		} else {
			throw new Exception("Invalid code");
		}
	}
	
	/** Store a random stamp from which the phone code is derived */
	private void writeDeviceStamp(byte[] data) {
		// Four bytes at offset 16, from which getPhoneCode derives the code shown to the user.
		writeLong(this.hashCode() + new Random().nextInt(), data, 16, 4);
	}

	protected int getPhoneCode() {
		if (phoneCode == 0) {
			int digest = (int) readLong(getLicenceData(), 16, 4);
			// The remainder limits the magnitude to six digits; a result of 0 is recomputed on
			// every call.
			phoneCode = CodeVerifier.scramble(digest, 6) % 999999;
		}
		return phoneCode;
	}
	
	private String prefixPhoneCode(String phoneCode) {
		// For example, 42 is shown as "142"; handleEngineerInput receives the value without the
		// leading 1.
		return "1"+phoneCode;
	}
	
	// Subclasses translate an entered key into an engineer action
	protected String checkCode(String phoneNumber, String engineerCode) throws Exception {
		return "Not Supported";
	}

	private void onDebug() {
    }
	
	/**
	 * A new Vector is created, so screen stack entries keep the previous one.
	 */
	protected void setHelpContent(Object content) {
		(helpItems = new Vector()).addElement(content);
	}
	
	/**
	 * Display help screen listing each item with help context
	 */
	public void showHelp() {
		// Help texts are joined for each item that has one; with none, the "Main Help" text is
		// used. The alert does not block the caller.
		StringBuffer helpText = new StringBuffer();
		// Add help for each item on the list
		for (int i = 0; i < helpItems.size(); i++) {
			String text = helpBuilder.getHelpText(helpItems.elementAt(i));
			if (text != null) {
				helpText.append(text + "\n\n");
			}
		}
		if (helpText.length() == 0)
			helpText.append(helpBuilder.getHelpText("Main Help"));
		showAlert(AlertType.INFO, helpText.toString(), Alert.FOREVER);
	}

	 protected void showInfo(String title, String text) {
		showForm(title, new Item[] { new StringItem(null, text) });
	 }
	
	protected void showForm(String title, Item[] items) {
		showDialog(title, items, null);
	}

	/**
	 * Polls every 500 ms until a command handler clears pendingDialog. An interrupt also ends the
	 * wait, with a null result unless a command arrived first.
	 */
	protected Command showDialog(String title, Item[] items, Command[] commands) {
		pendingDialog = new ActionForm(this, title, items, this);
		selectedCommand = null;
		pendingDialog.addCommands(commands);
		final ActionForm dialog = pendingDialog;
		// Queued like showHome, so a home screen change queued before it cannot cover it.
		Display.getDisplay(this).callSerially(new Runnable() {
			public void run() {
				dialog.showOn();
			}
		});
		while(true) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				pendingDialog = null;
			}
			if (pendingDialog == null)
				break;
		}
		return selectedCommand;
	}

    protected boolean askConfirm(String title, String question) {
    	// Only confirmCommand counts as yes; noCommand or an interrupted wait gives false.
    	return showDialog(title, new Item[] { new StringItem(null, question) }, new Command[] { noCommand }) == confirmCommand;
	}

	/**
	 * Notification that the user has submitted their answers.
	 * @see CommandHandler#handleCommand(Displayable d, Item[] items, Command cmd)
	 */
	public boolean handleCommand(Displayable d, Item[] items, Command cmd)
	{
		boolean showNext = false;
		if (d == pendingDialog) {
			selectedCommand = cmd;
			pendingDialog = null;
		}
		return showNext;
	}

	public void showAlert(AlertType type, Object text, int seconds) {
		showAlertOver(type, text, seconds, null);
	}

	public void showAlertOver(AlertType type, Object text, int seconds, Displayable d) {
		showAlertOn(Display.getDisplay(this), type, text, seconds, d);
	}

	/**
	 * A timeout of 0 keeps the Alert's default. With d given, the display moves to d once the
	 * alert is dismissed.
	 */
	public static void showAlertOn(Display display, AlertType type, Object text, int seconds, Displayable d) {
		String message = null;
		if (text instanceof Exception) {
			message = ((Exception) text).toString();
			if (type == AlertType.ERROR)
				;
		}
		if (message == null || message.length() == 0)
			message = text.toString();
		Alert alert = new Alert(null, message, null, type);
		if (seconds != 0)
			alert.setTimeout(seconds);
		if (d == null)
			display.setCurrent(alert);
		else
			display.setCurrent(alert, d);
	}
	
	/**
	 * A Vector shows each element in turn. An Object[] is a title followed by items, and any
	 * non-Item is wrapped as text, which matches the {key, message} pairs from queueMessage.
	 */
	protected void showContent(Object pendingMessage) {
		if (pendingMessage == null)
			return;
		else if (pendingMessage instanceof Vector) {
			for (int i = 0; i < ((Vector)pendingMessage).size(); i++) {
				showContent(((Vector)pendingMessage).elementAt(i));
			}
			return;
		}
		
        String title = null;
        Item[] items = null;
        if (pendingMessage instanceof Object[]) {
			Object[] tuple = (Object[])pendingMessage;
			title = (String)tuple[0];
			items = new Item[tuple.length - 1];
			for (int j = 1; j < tuple.length; j++) {
				Object o = tuple[j];
				if (!(o instanceof Item))
					o = new StringItem(null, o.toString());
				items[j-1] = (Item)o;
			}
		} else
			items = new Item[] { new StringItem(null, pendingMessage.toString()) };
        showForm(title, items);
	}
	
	protected String getSubtitle() {
		return null;
	}

	public String getTitle() {
		return getSimpleName();
    }
	
	public String getSimpleName() {
		return Strings.splitCamelCase(classSimpleName(getClass()));
	}

	/**
	 * "uk.co.zenleza.midp.watch.AlarmClock" gives "AlarmClock".
	 */
	public static String classSimpleName(Class clazz) {
		String theName = clazz.getName();
		return theName.substring(theName.lastIndexOf('.') + 1);
	}
	
	/**
	 * If createImage throws, nothing is cached and a later call tries again.
	 */
	public static Image loadImage(String path) throws Exception {
		if (imageCache == null)
			imageCache = new Hashtable();
		Image image = (Image) imageCache.get(path);
		if (image == null) {
			image = Image.createImage(path);
			imageCache.put(path, image);
		}
		return image;
	}

	protected abstract AboutScreen getAboutScreen();

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public final boolean isTrial() { 
		return false;
	}

	/**
	 * Little-endian and truncating: writing 0x1234 in 2 bytes at 29 stores 0x34 at 29 and 0x12 at
	 * 30, and higher bytes are discarded.
	 */
	public static void writeLong(long value, byte[] data, int offset, int bytes) {
		for (int i = 0; i < bytes; i++) {
			data[offset++] = (byte) (value & 0xFF);
			value >>>= 8;
		}
	}

	/**
	 * Bytes are read unsigned, so a 2-byte value is between 0 and 65535 and round-trips with
	 * writeLong.
	 */
	public static long readLong(byte[] data, int offset, int bytes) {
		long value = 0L;
		for (int i = 0; i < bytes; i++)
			value += (long) (data[offset++] & 0xFF) << (8 * i);
		return value;
	}

	public static int getMidpVersion() {
		int midpVersion = 2;
		// Any "1.0" in the profile list reports MIDP 1; everything else reports 2.
		if (System.getProperty("microedition.profiles").indexOf("1.0") > -1)
			midpVersion = 1;
		return midpVersion;
	}
	    
	protected void queueMessage(String key, Object message) {
		// The key becomes the form title when tick's idle state shows the message.
		pendingMessages.addElement(new Object[] { key, message });
	}
}
