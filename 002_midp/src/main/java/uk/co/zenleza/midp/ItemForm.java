package uk.co.zenleza.midp;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

/**
 	A Form with commands added to the commandTarget,
 	used for displaying a single content screen.
*/
public class ItemForm extends Form implements CommandListener {  
  
	/**
	 * Shared with AbstractMIDlet, so this command reaches the handler like any other.
	 */
	private static Command defaultCommand = AbstractMIDlet.acceptCommand; 

	private static Command clearCommand = new Command("Clear", Command.CANCEL, 1); 

	private AbstractMIDlet midlet;

	private Item[] items;
	
	private CommandHandler handler;

	public ItemForm(AbstractMIDlet midlet, String title, Item[] items, CommandHandler handler) {
		super(title);        
		this.midlet = midlet;
		this.handler = handler;
		this.items = items;
		for(int i = 0; i < items.length; i++) {
			append(items[i]);
		}
		addCommand(defaultCommand);
		setCommandListener(this);
	}
	
	public void addCommands(Command[] commands) {
		if(commands != null) {
			for(int i = 0; i < commands.length; i++) {
				addCommand(commands[i]);
			}
		}
	}
	
	public void returnToMidlet() {
		midlet.showScreen(this);
	}

	// remove any items
	public void clearItems() {
		int size;
		// Deletes from the end so each index stays valid as the form shrinks; an empty form skips
		// the loop.
		while((size = size()) > 0)
			delete(size - 1);
	}

	public void commandAction(Command c, Displayable d) {
		if(c == AbstractMIDlet.helpCommand)
	    midlet.showHelp();
		else {
		  // A false return from the handler asks the midlet to show a null screen and clears the
		  // form's items; a true return keeps the form, items and all.
		  if(!handler.handleCommand(this, items, c)) {
			  midlet.showScreen(null);
			  clearItems();
		  }
		}
	}
}
