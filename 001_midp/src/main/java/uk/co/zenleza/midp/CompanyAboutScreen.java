package uk.co.zenleza.midp;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class CompanyAboutScreen extends AboutScreen
{
	protected final void addContent(Form aboutForm)
	{
		// Greyscale screens get the black-and-white logo; nothing is added on two-colour screens
		// or when the image fails to load.
		addImage(
			aboutForm,
			"/images/islogob.png",
			"/images/islogobBW.png",
			"Acme Apps");
	}

	protected final void addFooter(Form aboutForm)
	{
		aboutForm.append(new StringItem(null, "\nCopyright (c) 2006 "
			+ "Acme Apps. All rights reserved.\n"));

	}

	public final String getWebsite()
	{
		return "acme-apps.example";
	}
}
