/*
 * Holds the pairs of the latest text given to Parse, for string and integer lookups.
 */
package com.mg.p2pmaster;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads "key=value" lines ended by CRLF, as the native SDK and DevInfoActivity write them. A value
 * runs to the end of its line, so it may hold '=' or a lone LF.
 */
public class TextProtocol {
	private Map<String,String> mValues = new HashMap<String, String>();

	public void Parse(String text)
	{
		// Clearing first means keys of an earlier text never survive a later Parse.
		mValues.clear();
		if( text == null )
			return;
		for( String line : text.split("\r\n") ){
			int pos = line.indexOf('=');
			// Splitting at the first '=' leaves any later ones in the value; lines with no key are
			// dropped, and a repeated key keeps its last value.
			if( pos > 0 )
				mValues.put(line.substring(0, pos), line.substring(pos + 1));
		}
	}

	/**
	 * A missing key gives "".
	 */
	public String GetString(String key)
	{
		String value = mValues.get(key);
		return value == null ? "" : value;
	}

	/**
	 * A missing or non-numeric value gives 0.
	 */
	public int GetInt(String key)
	{
		try{
			return Integer.parseInt(GetString(key).trim());
		}catch(NumberFormatException e){
			return 0;
		}
	}
}
