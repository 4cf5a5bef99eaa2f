/*
 * Java side of a native device search: the static block loads the native libraries, and the native
 * methods run the search and return its results.
 */
package com.mg.p2pmaster;

public class SearchDev {
	private int mThisPtr;
	
	public boolean isValid(){
		return mThisPtr != 0;
	}
	
	public native int initialize();
	public native void finality();
	public native int process();
	public native String getDevInfo(int idx);
	public native int getDevCount();
	public native int getVersion();
	
	static {
		System.loadLibrary("IOTCAPIs");
		System.loadLibrary("RDTAPIs");
		System.loadLibrary("master");
	} 
}
