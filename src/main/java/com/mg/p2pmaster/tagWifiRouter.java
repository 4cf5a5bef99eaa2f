/*
 * Public-field holder for one router entry; unset fields stay null, zero or false.
 */
package com.mg.p2pmaster;

class tagWifiRouter
{
	public String Ssid;
	public String Mac;
	public int Channel;
	public String ExtCH;
	public String Auth;
	public String Encrypt;
	public int Signal;
	public boolean SupportWPS;
};
