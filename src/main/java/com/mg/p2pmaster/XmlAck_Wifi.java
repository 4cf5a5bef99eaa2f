/*
 * Reads a device's Wi-Fi client settings from its XML reply. The base constructor and base Parse
 * both call this class's Reset, so each Parse starts every field at false, 0 or an empty string
 * before the base flags and these fields are read. The first element that fails stops the rest,
 * leaving them at those reset values.
 */
package com.mg.p2pmaster;

import org.dom4j.Document;
import org.dom4j.Element;

public class XmlAck_Wifi extends XmlAckBase {
	public boolean Enable;
	public int ScanTime;
	public String Mac;
	public String Ssid;
	public String Channel;
	public boolean ShowChannel;
	public String AccessPoint;
	public boolean Connected;
	public String AuthMode;
	public String EncrypType;
	public String Password;

	/**
	 * The base constructor calls this before this class's own field initialization, which changes
	 * nothing here because these fields declare no initial values.
	 */
	public void Reset() {
		super.Reset();
		this.Enable= false;
		this.ScanTime= 0;
		this.Mac= "";
		this.Ssid= "";
		this.Channel= "";
		this.ShowChannel= false;
		this.AccessPoint= "";
		this.Connected= false;
		this.AuthMode= "";
		this.EncrypType= "";
		this.Password= "";
	}

	public int Parse(String xmlAck) {
		super.Parse(xmlAck);
		try {
			Document doc = ParseXml(xmlAck);
			Element Result = doc.getRootElement();

			this.Enable =  Result.elementText("Enable").compareTo("1") == 0; 
			this.ScanTime = Integer.parseInt(Result.elementText("ScanTime"));
			// Text fields become null when their element is absent, because elementText returns
			// null and that null overwrites the reset value.
			this.Mac =  Result.elementText("Mac");
			this.Ssid =  Result.elementText("Ssid");
			this.Channel =  Result.elementText("Channel");
			this.ShowChannel =  Result.elementText("ShowChannel").compareTo("1") == 0; 
			this.AccessPoint =  Result.elementText("AccessPoint");
			this.Connected =  Result.elementText("Connected").compareTo("1") == 0; 
			this.AuthMode =  Result.elementText("AuthMode");
			this.EncrypType =  Result.elementText("EncrypType");
			this.Password =  Result.elementText("Password");
		} catch (Exception ex) {
				ex.printStackTrace();
		}
		return 0;
	}
}
