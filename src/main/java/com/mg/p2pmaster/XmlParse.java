package com.mg.p2pmaster;

/**
 * Base class for parsing xml commands
 * and acks.
 * */
public class XmlParse {
	/**
	 * Does nothing here; subclasses supply the parsing by overriding this method.
	 */
	public void Parse(String xml) { };
}
