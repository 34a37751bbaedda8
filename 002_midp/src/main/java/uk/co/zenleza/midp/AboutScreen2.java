package uk.co.zenleza.midp;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class AboutScreen2 extends AboutScreen {
	
	/**
	 * Declared final so subclasses keep this logo, body and website host.
	 */
	protected final void addContent(Form f) {  	    
  	addLogo(f, "/images/islogob.png", "/images/islogobBW.png", "Example Software");
	}
	
	protected final void addBody(Form f) {
		f.append(new StringItem(null, "\nCopyright (c) 2005 Example Software Ltd. All rights reserved.\n"));
	}
  
	public final String getWebsiteHost() {
		return "examplesoftware.example";
	}
}
