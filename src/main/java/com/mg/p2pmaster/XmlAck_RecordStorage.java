/*
 * Reads a device's recording-storage settings from its XML reply after the base flags: the storage
 * device name, two integers, and two flags that are true only for "1". This class adds nothing to
 * Reset, so when an element fails, it and every later field keep whatever values they held before
 * the call.
 */
package com.mg.p2pmaster;

import org.dom4j.Document;
import org.dom4j.Element;

public class XmlAck_RecordStorage extends XmlAckBase {
	public String StorageDev;
	public int ReservedSpace;
	public int FileSwitchMinute;
	public boolean RecycleStorage;
	public boolean OfflineRecord;
	
	public int Parse(String xmlAck) {
		super.Parse(xmlAck);
		try {
			Document doc = ParseXml(xmlAck);
			Element Result = doc.getRootElement();
			this.StorageDev =  Result.elementText("StorageDev");	
			this.ReservedSpace = Integer.parseInt(Result.elementText("ReservedSpace"));
			this.FileSwitchMinute = Integer.parseInt(Result.elementText("FileSwitchMinute"));
			this.RecycleStorage =  Result.elementText("RecycleStorage").compareTo("1") == 0; 
			this.OfflineRecord =  Result.elementText("OfflineRecord").compareTo("1") == 0; 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}
}
