/*
 * Looks up help in a static table keyed by label, turning a Command into its label first. A found
 * entry is prefixed with the key and a colon; otherwise null is returned.
 */
package uk.co.zenleza.midp;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;

/**
 * A class for presenting user help.  
 * This implementation provides a hard-coded list of help items.
 */
public class HelpText
{
	protected static Hashtable helpTexts;
	
	static 
	{
		helpTexts = new Hashtable();
		helpTexts.put("Main Help", "Main application menu.");		
		helpTexts.put("About", "About this application.");
		helpTexts.put("Licence", "License the application.");
		helpTexts.put("Uninstall Licence", 
			"Remove the software licence from this phone, to re-use on another.");
	}
	
	public String getHelpText(Object id)
	{
		if (id instanceof Command)
		{
			id = ((Command)id).getLabel();
		}
		String helpText = (String)helpTexts.get(id);
		if (helpText != null)
		{
			// For example, "About" gives "About: About this application."
			helpText = id + ": " + helpText;
		}
		return helpText;
	}
}
