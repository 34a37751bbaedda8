package uk.co.zenleza.midp;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;

public class HelpTexts
{
	protected static Hashtable helpTexts = new Hashtable();

	static
	{
		helpTexts.put("Main Help", "Main application menu.");
		helpTexts.put("About", "About this application.");
	}

	// returns textual description corresponding to object,
	// which can be a Command, String, etc
	// Returns null if none found in table
	//------------------------------------------------------------------------
	public String describe(Object object)
	{
		if (object instanceof Command)
			object = ((Command)object).getLabel();
		String desc = (String)helpTexts.get(object);

		// Automatically prefix command with object read from table
		if (desc != null)
			desc = object + ": " + desc;

		return desc;
	}
}
