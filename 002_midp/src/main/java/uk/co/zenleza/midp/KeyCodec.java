package uk.co.zenleza.midp;

import java.util.Vector;

public class KeyCodec {
	
  /* Generate character map for encoder table */
    protected static final Vector charTable = new Vector();
    static {
        String table = "adgjmptwbehknqux";
        for(int i = 0; i < table.length(); i++) {
        	charTable.addElement(new Character(table.charAt(i)));
        }
    }
    
	/** This converts a 6 char string to a 6 char string, in a 
		way which encodes the original. Checks that the key is the 
		correct length.
		
		Each char: described by a 4bit int in range 0 to 15.
		Key char codes are offset by 7 * position, mod 16.
	*/
	protected static char[] encodeKey(String key) throws Exception {
		if(key.length() != 6)
			throw new Exception("Key incorrect length");

		char[] chars = key.toCharArray();
		// Each char code plus 7 times its position, mod 16, picks a table entry; e.g. '0' (48) at
		// position 1 gives 55 % 16 = 7.
		for(int i = 0; i < 6; i++) 
			chars[i] = tableChar((chars[i] + (i * 7)) % 16);

		return chars;
	}
  
  /**
	 * Generate a 2 char code which matches the key
	 * Purely an integrity check, not a decryption key.
	 */
	protected static char[] makeCode(String s) {
		int a = -1;
		for(int i = 0; i < s.length(); i++) {
			int b = s.charAt(i);
			a -= b; 
		}
		if(a < 0) a = -a;
		if(a == 0) a = 123;
		// Forces a above 15 so the upper nibble can be non-zero; e.g. 1 becomes 15, then 225.
		while(a <= 15)
			a = a * 15;
		int hex1 = a & 0Xf;
		int hex2 = a & 0Xf0;
		// Only the low 8 bits of a are used, so both indexes stay within 0..15.
		return new char[]{ tableChar(hex1), tableChar(hex2 >>> 4) }; 
	}
  
  /**
	 * Sum of the string's character codes
	 */
	protected static int checksum(String s)	{
		int a = 0;
		for(int i = 0; i < s.length(); i++)	{
			int b = s.charAt(i);
			a += b; 
		}
		return a;
	}
  
    /**
     * index must be 0..15, or elementAt throws.
     */
    protected static char tableChar(int index) {
    	return ((Character)charTable.elementAt(index)).charValue();
    }
}
