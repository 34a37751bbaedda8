package uk.co.zenleza.midp;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

/** 
  CommandHandler used by ItemForm objects. 
*/
public interface CommandHandler {

	/** called by ItemForm.
			@return true if form is to remain as Display screen*/
	boolean handleCommand(Displayable form, Item[] items, Command c);
}
