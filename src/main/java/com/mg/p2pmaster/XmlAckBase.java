/*
 * Base for parsers of a device's XML replies. Parse resets the flags, then reads Success and
 * CanConfig from the root element; each is true only when its text is exactly "1". Subclasses call
 * super.Parse and then parse the same text again with ParseXml to read their own fields. Any parse
 * error is printed and caught, and Parse returns 0 in every case.
 */
package com.mg.p2pmaster;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class XmlAckBase {

	public boolean Success = false;
	public boolean CanConfig =false;

	public XmlAckBase() {
		Reset();
	}
	void Reset() {
		Success = false;
		CanConfig = false;
	}
	// parses an ack with external entities disabled
	static Document ParseXml(String xml) throws DocumentException {
		SAXReader reader = new SAXReader();
		// If the reader rejects either feature, the error is printed and parsing continues with
		// the reader's default settings.
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException ex) {
			ex.printStackTrace();
		}
		return reader.read(new StringReader(xml));
	}
	public int Parse(String xmlAck) {
		Reset();
		try {
			Document doc = ParseXml(xmlAck);
			Element Result = doc.getRootElement();
			
			// A missing Success element makes elementText return null and this line throw. The
			// catch absorbs it, so Success stays false and CanConfig is never read.
			this.Success =  Result.elementText("Success").compareTo("1") == 0; 
			String sCanConfig = Result.elementText("CanConfig");
			if(sCanConfig!=null){
				this.CanConfig =  sCanConfig.compareTo("1") == 0; 
			}else{
				this.CanConfig =  false; 
			}			
		} catch (Exception ex) {
				ex.printStackTrace();
		}
		return 0;
	}
}
