/*
 * Turns a router-list XML reply into tagWifiRouter entries, one per Router child of RouterList,
 * read back by index through GetItemCount and GetRouter. Entries are appended in document order. A
 * bad entry stops the loop but keeps the entries already added.
 */
package com.mg.p2pmaster;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class XmlAck_WifiRouterList extends XmlAckBase {

	public static String TAG = "XmlAck_WifiRouterList";
	
	/**
	 * idx must be below GetItemCount, or the ArrayList throws IndexOutOfBoundsException.
	 */
	public  tagWifiRouter GetRouter(int idx){
		return m_lstRouter.get(idx);
	}
	
	List<tagWifiRouter> m_lstRouter=new ArrayList<tagWifiRouter>();
	
	public XmlAck_WifiRouterList(){
		
	}
	public int GetItemCount(){
		return this.m_lstRouter.size();
	}
	/**
	 * Each call appends to m_lstRouter without clearing it; SearchWifiRouterPage creates a fresh
	 * instance for every reply.
	 */
	public int Parse(String xmlAck) {
		super.Parse(xmlAck);
		try {
			Document doc = ParseXml(xmlAck);
			Element Result = doc.getRootElement();
			// A missing RouterList leaves this null, so the loop header throws and the reply
			// yields no routers.
			Element RouterList = Result.element("RouterList");
			for (Iterator it = RouterList.elementIterator("Router"); it.hasNext();) {
				Element Router = (Element) it.next();
				tagWifiRouter item = new tagWifiRouter();
				item.Ssid = Router.elementText("Ssid");
				item.Channel = Integer.parseInt(Router.elementText("Channel"));
				item.Auth = Router.elementText("Auth");
				item.Encrypt = Router.elementText("Encrypt");
				item.ExtCH = Router.elementText("ExtCH");
				item.Mac = Router.elementText("Mac");
				item.Signal = Integer.parseInt(Router.elementText("Signal"));
				// SupportWPS is true only for the text "1"; a missing element throws here and ends
				// the loop.
				item.SupportWPS = Router.elementText("SupportWPS").compareTo("1") == 0;
				m_lstRouter.add(item);
			}

		} catch (Exception ex) {
				ex.printStackTrace();
		}

		return 0;
	}
}
