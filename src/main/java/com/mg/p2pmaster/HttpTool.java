/*
 * Provides string helpers for the page requests. GetUri pulls the page name out of a request
 * string, encodeURIComponent percent-encodes a value for a query, and Test logs sample encodings.
 */
package com.mg.p2pmaster;

import android.util.Log;

public class HttpTool {
	
	static String TAG = "HttpTool";
	
	/**
	 * Takes the text up to three characters past the first dot and drops one leading slash or
	 * backslash, so "/wifi.xml?x=1" gives "wifi.xml". With no dot it returns "". Fewer than three
	 * characters after the dot make substring throw.
	 */
	static String GetUri(String url)
	{
		String uri="";
		int pos = url.indexOf('.');
		
		if( pos != -1 ) {
			int end = pos+4;
			int start = 0;
			
			char ch = url.charAt(0);
			if( ch=='/' || ch=='\\' )
				start = 1;
			uri = url.substring(start, end);
		}
		
		return uri;
	}

	/**
	 * Letters, digits and -~!*()_'. pass through unchanged. Every other byte of the UTF-8 text
	 * becomes % plus its value in hex, so "a b&" gives "a%20b%26". An empty string is returned as is.
	 */
	public static String encodeURIComponent(String value) {  
		// A null value throws here.
		if( value.isEmpty() ) {
			return value;
		}
		
	    StringBuilder encode = new StringBuilder();  
	    String directChars = "-~!*()_'.";  
	    
	    byte[] bytes = value.getBytes(java.nio.charset.Charset.forName("UTF-8"));
	    for (int i=0, len=bytes.length; i<len; ++i) {  
	    	// Masking with 0xFF turns each signed byte into 0 to 255, so a UTF-8 byte 0xC3 encodes
	    	// as "%C3" and not as a negative number.
	    	char ch = (char)(bytes[i] & 0xFF);
	    	
			boolean isNumber = (ch>='0' && ch<='9');
			boolean isABC = (ch>='a' && ch<='z') | (ch>='A' && ch<='Z'); 
			boolean isTeSu = directChars.indexOf(ch) != -1;
	    	
	        if ( isNumber | isABC | isTeSu ) {
	            encode.append(ch);  
	        } else {
	        	encode.append( String.format("%%%02X", (int)ch ));
	        }  
	    }  
	    
	    value = encode.toString();
	    
	    return value;  
	}  
	
	/**
	 * Logs four sample encodings as warnings; for instance "~!@#$%^&*()_+" gives
	 * "~!%40%23%24%25%5E%26*()_%2B".
	 */
	public static void Test() {
		try {
			String encode = encodeURIComponent("`1234567890-=");
			Log.w(TAG, encode);
			encode = encodeURIComponent("~!@#$%^&*()_+");
			Log.w(TAG, encode);		
			encode = encodeURIComponent("{}:\"|<>?");
			Log.w(TAG, encode);	
			encode = encodeURIComponent("[];'\\,./");
			Log.w(TAG, encode);				
		}
		catch( Exception e ) {
			e.printStackTrace();
		}

	}
}
