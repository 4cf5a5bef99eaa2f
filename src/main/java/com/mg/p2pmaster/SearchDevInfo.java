/*
 * Plain record for one found device: address, port and added flag.
 */
package com.mg.p2pmaster;

final class SearchDevInfo {
	public String mIP;
	public String mPort;
	public boolean mHasAdd;
}
