/*
 * Reads an SD card recording status reply: whether a card is inserted, its total and free sizes as
 * integers, and three further flags, each true only for "1". Reset is not extended here, so after
 * a parse failure the failing field and all later ones keep their earlier values, or defaults on a
 * new object.
 */
package com.mg.p2pmaster;

import org.dom4j.Document;
import org.dom4j.Element;

public class XmlAck_RecordStorageStatus extends XmlAckBase {
	public boolean SDCardInserted;
	public int SDTotalSize;
	public int SDFreeSize;
	public boolean SupportSDRecord;
	public boolean ScheduleRecording;
	public boolean AlarmRecording;
	
	public int Parse(String xmlAck) {
		super.Parse(xmlAck);
		try {
			Document doc = ParseXml(xmlAck);
			Element Result = doc.getRootElement();
			
			this.SDCardInserted =  Result.elementText("SDCardInserted").compareTo("1") == 0; 
			// The sizes go through parseInt, so a value above Integer.MAX_VALUE throws and ends
			// the parse at that field.
			this.SDTotalSize = Integer.parseInt(Result.elementText("SDTotalSize"));
			this.SDFreeSize = Integer.parseInt(Result.elementText("SDFreeSize"));
			this.SupportSDRecord =  Result.elementText("SupportSDRecord").compareTo("1") == 0; 
			this.ScheduleRecording =  Result.elementText("ScheduleRecording").compareTo("1") == 0; 
			this.AlarmRecording =  Result.elementText("AlarmRecording").compareTo("1") == 0; 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}
}
