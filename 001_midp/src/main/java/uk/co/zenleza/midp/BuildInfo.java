package uk.co.zenleza.midp;

/** 
 * Build information. 
 */
public class BuildInfo
{
	/** <b>yyyymmdd</b> format. */
	public static final int buildDate = Integer.parseInt("20060323");

	/** Build number. */
	public static final int buildNumber = Integer.parseInt("1524");
}
