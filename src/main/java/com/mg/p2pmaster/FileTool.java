/*
 * Returns the part of a file name from its last dot on, dot included.
 */
package com.mg.p2pmaster;

public class FileTool {
	/**
	 * "a.avi" gives ".avi"; a name without a dot gives "".
	 */
	public static String getFileExt(String name)
	{
		int pos = name.lastIndexOf('.');
		return pos == -1 ? "" : name.substring(pos);
	}
}
