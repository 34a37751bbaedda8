/*
 * Builds a Form describing the running MIDlet, shows it, and can return to the screen that was
 * showing before it. show saves the Display and its current screen, then fills a new Form through
 * a fixed sequence of hooks: addContent, addHeader, addExtras, addBody and addWebsite. Subclasses
 * supply the content, the body and the website host. addLogo reads the Display saved by show, so
 * it only works when called from within that sequence. The Back command returns to the saved
 * screen and is attached only when there was one.
 */
package uk.co.zenleza.midp;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

public abstract class AboutScreen
				implements CommandListener
{
	private Command backCommand = new Command("Back",Command.BACK,1);
	private Display display;
	private Displayable previousScreen;

	public String getTitle()
	{
		return "About";
	}
	//------------------------------------------------------------------------
	protected void show(AbstractMIDlet midlet)
	{
		// Save active display and previous screen
		display = Display.getDisplay(midlet);
		// previousScreen is null when nothing was current yet, and that decides below whether Back
		// is offered.
		previousScreen = display.getCurrent();

		// Create about form using template method pattern
		Form about = new Form(getTitle());
		// The order of these calls is the order of the items on the form: subclass content first,
		// then the name and version line, optional extras, the body, and the website line last.
		addContent(about);
		addHeader(midlet,about);
		addExtras(about);
		addBody(about);
		addWebsite(about);

		// Add a back command if this screen isn't the top level
		if (previousScreen != null)
		{
			about.addCommand(backCommand);
			about.setCommandListener(this);
		}

		display.setCurrent(about);
	}

	//------------------------------------------------------------------------
	protected abstract void addContent(Form about);

	//------------------------------------------------------------------------
	protected void addLogo(Form about, String colorLogoImage, String monochromeLogoImage, String altText)
	{
		// Insert logo only if the target device has more than two colours
		if (display.numColors() > 2)
		{
			// A display with more than two colours but isColor() false, such as greyscale, gets
			// the monochrome image.
			String logoName = display.isColor() ? colorLogoImage : monochromeLogoImage;
			try
			{
				// Loads through the shared image cache; any load failure skips the logo quietly
				// through the empty catch.
				Image logo = AbstractMIDlet.loadImage(logoName);
				about.append(new ImageItem("",logo,ImageItem.LAYOUT_CENTER|ImageItem.LAYOUT_NEWLINE_BEFORE|ImageItem.LAYOUT_NEWLINE_AFTER,altText));
			}
			catch (Exception e)
			{
			}
		}
	}

	//------------------------------------------------------------------------
	protected void addHeader(AbstractMIDlet midlet,Form about)
	{
	 	// Add application name and version
		String appName = midlet.getAppProperty("MIDlet-Name");
		String version = midlet.getAppProperty("MIDlet-Version");
		// Builds "Name Ver: x (ClassName)" and drops the class name when it matches the app name
		// ignoring case, e.g. name "Clock", version "1.2" and class Clock give "Clock Ver: 1.2 ".
		String simpleClassname = AbstractMIDlet.getSimpleName(midlet.getClass());
		about.append(new StringItem(
				(appName != null ? appName : "") +" "+
				(version != null ? ("Ver: "+version) : "") +" "+
				(simpleClassname.toUpperCase().equals(appName.toUpperCase()) ? "" : ("("+simpleClassname+")")),null));
	}

	//------------------------------------------------------------------------
	protected void addExtras(Form about)
	{
	}

	//------------------------------------------------------------------------
	protected abstract void addBody(Form about);

	//------------------------------------------------------------------------
	private void addWebsite(Form about)
	{
		// Add website
		about.append(new StringItem(null,"http://"+getWebsiteHost()));
	}

	//------------------------------------------------------------------------
	public abstract String getWebsiteHost();

	//------------------------------------------------------------------------
	public void commandAction(Command c,Displayable d)
	{
		// Any other command is ignored; display is null only if show has not run.
		if (c == backCommand && display != null)
			display.setCurrent(previousScreen);
	}
}
