/*
 * Passes its first argument to verify as the key string and its second as the code.
 */
package uk.co.zenleza.midp;

public abstract class IslMIDlet extends AbstractMIDlet
{
	protected final String checkCode(String code, String codeStr)
		throws Exception
	{
		CodeDecoder codeCheck
			= new CodeDecoder();
		return codeCheck.verify(getSubtitle(), code, codeStr);
	}
}
