/*
 * Builds a form from a fixed array of items, adds the shared confirm command and listens for its
 * own commands. The help command opens the midlet's help; every other command goes to the handler.
 * When the handler returns false, the midlet is asked to show a null screen and the form is
 * emptied.
 */
package uk.co.zenleza.midp;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

/**
 * A generic form that can be handled by CommandHandlers.
 */
public class ActionForm extends Form implements CommandListener
{
	private static Command defaultCommand = AbstractMIDlet.confirmCommand;
	private static Command clearCommand = new Command("Clear", Command.CANCEL, 1);

	private AbstractMIDlet midlet;
	private Item[] items;
	private CommandHandler handler;

	/**
	 * @param items the items to put on the form.
	 * @param handler the handler to invoke when a command is activated.
	 */
	public ActionForm(AbstractMIDlet midlet, String title, Item[] items,
		CommandHandler handler)
	{
		super(title);

		this.midlet = midlet;
		this.handler = handler;
		this.items = items;

		for (int i = 0; i < items.length; i++)
		{
			append(items[i]);
		}

		addCommand(defaultCommand);
		setCommandListener(this);
	}

	public void addCommands(Command[] commands)
	{
		if (commands != null)
		{
			for (int i = 0; i < commands.length; i++)
			{
				addCommand(commands[i]);
			}
		}
	}

	public void showOn()
	{
		midlet.showScreen(this);
	}

	public void commandAction(Command c, Displayable s)
	{
		if (c == AbstractMIDlet.helpCommand)
		{
			midlet.showHelp();
		}
		else
		{
			// The handler returns false when the form should not stay on display, so the screen is
			// switched away and all items are removed before any reuse.
			if (!handler.handleCommand(this, items, c))
			{
				midlet.showScreen(null);
				clearItems();
			}
		}
	}

	public void clearItems()
	{
		int size;
		// Deletes from the last index down, reading size again on each pass until none are left.
		while ((size = size()) > 0)
		{
			delete(size - 1);
		}
	}
}
