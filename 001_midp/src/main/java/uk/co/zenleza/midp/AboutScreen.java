package uk.co.zenleza.midp;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

public abstract class AboutScreen implements CommandListener
{
	/** Cached build date. */
	private static Date aboutDate;

	private Command backCommand = new Command("Back", Command.BACK, 1);

	private Display display;
	private Displayable previousScreen;

	public String getTitle()
	{
		return "About";
	}

	protected void show(AbstractMIDlet midlet)
	{
		display = Display.getDisplay(midlet);
		previousScreen = display.getCurrent();

		Form aboutForm = new Form(getTitle());
		addContent(aboutForm);
		addHeader(midlet, aboutForm);
		addExtras(aboutForm);
		addFooter(aboutForm);
		addWebsite(aboutForm);

		if (previousScreen != null)
		{
			aboutForm.addCommand(backCommand);
			aboutForm.setCommandListener(this);
		}
		display.setCurrent(aboutForm);
	}

	/** Add any main items required. */
	protected abstract void addContent(Form aboutForm);

	/**
	 * Add an image to the form if the device supports it.
	 */
	protected void addImage(Form aboutForm, String file, String altFile,
		String description)
	{
		// only displayable where more than two colours are available
		if (display.numColors() > 2)
		{
			String imgFile
				= display.isColor() ? file : altFile;

			try
			{
				Image img = AbstractMIDlet.loadImage(imgFile);
				aboutForm.append(
					new ImageItem("", img, ImageItem.LAYOUT_CENTER
						| ImageItem.LAYOUT_NEWLINE_BEFORE
						| ImageItem.LAYOUT_NEWLINE_AFTER, description));
			}
			catch (Exception e)
			{
			}
		}
	}

	/** Add app version/name/build stamp etc. */
	protected void addHeader(AbstractMIDlet midlet, Form aboutForm)
	{
		String midletName = midlet.getAppProperty("MIDlet-Name");
		String midletVersion = midlet.getAppProperty("MIDlet-Version");
		String className = AbstractMIDlet.classSimpleName(midlet.getClass());

		String build = Integer.toString(BuildInfo.buildNumber);
		while (build.length() < 4)
		{
			build = "0" + build;
		}

		StringBuffer buildStamp = new StringBuffer(BuildInfo.buildDate + " "
			+ build);
		buildStamp.insert(4, '-');
		buildStamp.insert(7, '-');
		buildStamp.insert(13, ':');
		aboutForm
			.append(new StringItem((midletName != null ? midletName : "")
				+ " "
				+ (midletVersion != null ? ("v" + midletVersion) : "")
				+ "\n"
				+ (className.toUpperCase().equals(midletName.toUpperCase())
					? "" : "(" + className + ")"), buildStamp.toString()));
	}

	/**
	 * Add any extra information like credits etc.
	 * Defaults to blank.
	 */
	protected void addExtras(Form aboutForm)
	{
	}

	/** Add any footer information like copyright etc. */
	protected abstract void addFooter(Form aboutForm);

	/** Add a link to the website. */
	private void addWebsite(Form aboutForm)
	{
		aboutForm.append(new StringItem(null, "http://" + getWebsite()));
	}

	/** @return the website to browse to. */
	public abstract String getWebsite();

	public void commandAction(Command c, Displayable s)
	{
		if (c == backCommand && display != null)
		{
			display.setCurrent(previousScreen);
		}
	}

	/** 
	 * @return the build date held in BuildInfo.
	 */
	public static Date getBuildDate()
	{
		if (aboutDate == null)
		{
			// convert yyyymmdd number to date object
			int yyyymmdd = BuildInfo.buildDate;
			int year = yyyymmdd / 10000;
			yyyymmdd -= (year * 10000);
			int month = yyyymmdd / 100;
			yyyymmdd -= (month * 100);
			int day = yyyymmdd;

			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month - 1);
			calendar.set(Calendar.DATE, day);
			calendar.set(Calendar.HOUR_OF_DAY, 00);
			calendar.set(Calendar.MINUTE, 00);
			calendar.set(Calendar.SECOND, 00);
			calendar.set(Calendar.MILLISECOND, 00);
			aboutDate = calendar.getTime();
		}

		return aboutDate;
	}
}
