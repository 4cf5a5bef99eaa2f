package com.mg.p2pmaster;

import java.io.StringReader;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class XmlAck_Wire extends XmlAckBase
{

	public boolean CableConnect;
	public String Mac;
	public String Style;
	public String ip;
	public String SubnetMask;
	public String Gateway;
	public String Dns0;
	public String Dns1;
	public int port;

	public void Reset()
	{
		super.Reset();
		
		CableConnect = false;
		Mac = "";
		Style = "";
		ip = "";
		SubnetMask = "";
		Gateway = "";
		Dns0 = "";
		Dns1 = "";
		port = 0;
	}
	
	/**
	 * Always returns 0, even when parsing fails. A missing element or a non-numeric Port throws,
	 * the error is only printed, and parsing stops there. Fields set before that keep their new
	 * values and the rest keep their old ones. CableConnect is true only for exactly "1".
	 */
	public int Parse(String xmlAck)
	{
		super.Parse(xmlAck);
		
		// parse the xml packet
		try
		{
			// external entities and DTDs are not resolved
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Element Result = reader.read(new StringReader(xmlAck)).getRootElement();

			// "<Result>"
			// 	"<CableConnect>" 0 or 1 "</CableConnect>"
			// 	"<Mac>" string "</Mac>"
			// 	"<IP>"
			// 		"<IP>" "</IP>"
			// 		"<Style>" "</Style>"
			// 		"<SubnetMask>" "</SubnetMask>"
			// 		"<Gateway>" "</Gateway>"
			// 	"</IP>"
			// 	"<DNS>"
			// 		"<Dns0>" "</Dns0>"
			// 		"<Dns1>" "</Dns1>"
			// 	"</DNS>"
			// 	"<Port>" "</Port>"
			// "</Result>"

			CableConnect = (Result.elementText("CableConnect").compareTo("1") == 0);
			Mac = Result.elementText("Mac");
			
			Element IP = Result.element("IP");
			// The address is read from an IP child nested inside the IP element.
			ip = IP.elementText("IP");
			Style = IP.elementText("Style");
			SubnetMask = IP.elementText("SubnetMask");
			Gateway = IP.elementText("Gateway");
			
			Element DNS = Result.element("DNS");
			Dns0 = DNS.elementText("Dns0");
			Dns1 = DNS.elementText("Dns1");
			
			port = Integer.parseInt(Result.elementText("Port"));
		}
        catch(Exception e)
        {
        	e.printStackTrace();
        }
		
		return 0;
	}
	
}
