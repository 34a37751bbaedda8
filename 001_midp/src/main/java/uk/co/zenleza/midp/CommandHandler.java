package uk.co.zenleza.midp;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

/**
 * Defines an interface for handling commands in different contexts.
 */
public interface CommandHandler
{
	/**
	 * @return <code>true</code> if form should stay on display, or 
	 * <code>false</code> if it should revert to previous form.
	 */
	public boolean handleCommand(Displayable disp, Item[] items, Command c);
}
