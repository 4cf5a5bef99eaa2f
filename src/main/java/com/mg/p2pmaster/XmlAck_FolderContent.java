/*
 * Browses a device folder page by page through callbacks. OpenPath empties the item list, fires
 * EmptyContent and asks the IFolderContentCB to submit a FolderContent.xml request for page 0 with
 * 20 items per page. The owner passes each reply to Parse, which appends the items, fires
 * NewItemReady when any arrived, and requests the next page until the last one. GotoParentFolder
 * opens the folder above m_curPath. With m_pcb unset, no events fire and no requests go out.
 */
package com.mg.p2pmaster;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;

public class XmlAck_FolderContent extends XmlAckBase
{
	static String TAG = "XmlAck_FolderContent";
	static String FOLDER_ROOT_PATH = "/";
	public String Folder;
	public int TotalItemCount;
	public int PageItemCount;
	public int PageIndex;
	public int PageCount;
	public String m_curPath;
	/**
	 * Receives both the events and the outgoing requests; FireEvent and SubmitAjaxRequest do
	 * nothing while it is null.
	 */
	public IFolderContentCB m_pcb = null;

	public static void Test()
	{
		String s = XmlAck_FolderContent.GetUpperFolder("/sd/folder/filename/");
		Log.w(TAG,s);		
	}
	/**
	 * Cuts at the last '/' or '\' that is not the final character. "/sd/folder/filename/" gives
	 * "/sd/folder", and a top-level folder such as "/sd" gives the root path.
	 */
	static String GetUpperFolder(String filePath)
	{
		char ch = 0;
		int len = filePath.length();
		for(int i = len - 1; i >= 0; i--){
			ch = filePath.charAt(i);
			if(ch == '/' || ch == '\\' ) //windows, linux, unix
			{
				// A trailing separator is skipped, so a string with no separator, or whose only
				// separator is its last character, comes back unchanged.
				if(i != len-1){
					filePath = (i == 0) ? FOLDER_ROOT_PATH : filePath.subSequence(0, i).toString();
					break;
				}
			}
		}
		return filePath;
	}

	public void GotoParentFolder()
	{
		if(m_curPath != GetRootPath())
		{
			String path = GetUpperFolder(m_curPath);
			OpenPath(path);
		}
	}
	public void OpenPath(String path)
	{
		EmptyItemList();
		FireEvent(eFolderContentEvent.eFolderContentEvent_EmptyContent);
		m_curPath = path;
		// These locals shadow the fields of the same names, so the request always asks for page 0
		// with 20 items and leaves the fields untouched.
		int PageItemCount = 20;
		int PageIndex = 0;
		String url = String.format("/FolderContent.xml?Folder=%s&PageItemCount=%d&PageIndex=%d",
				HttpTool.encodeURIComponent(m_curPath),PageItemCount,PageIndex);
		this.SubmitAjaxRequest(url);
	}
	String GetRootPath()
	{
		return FOLDER_ROOT_PATH;
	}
	boolean IsRootFolder()
	{
		return m_curPath == FOLDER_ROOT_PATH;
	}
	public String GetCurPath()
	{
		return m_curPath;
	}

	ArrayList<tagFolderContentItem> m_lstItem  = new ArrayList<tagFolderContentItem>();

	public int Parse(String xmlAck)
	{
		// super.Parse fills Success and CanConfig; the same text is then parsed a second time to
		// read the folder fields.
		super.Parse(xmlAck);
		try {
			Document doc = ParseXml(xmlAck);
			Element Result = doc.getRootElement();
			this.Folder = Result.elementText("Folder");
			// A missing or non-numeric count makes parseInt throw NumberFormatException. The catch
			// then skips both the items and the next-page request.
			this.TotalItemCount = Integer.parseInt(Result.elementText("TotalItemCount"));
			this.PageItemCount = Integer.parseInt(Result.elementText("PageItemCount"));
			this.PageIndex = Integer.parseInt(Result.elementText("PageIndex"));
			this.PageCount = Integer.parseInt(Result.elementText("PageCount"));
			Element Items = Result.element("Items");
			boolean changed = false;
			// Items are appended rather than replacing earlier ones, so the list gathers every
			// page received since the last OpenPath.
			for (Iterator<Element> it = Items.elementIterator("Item"); it.hasNext();) {
				Element e = it.next();
				tagFolderContentItem item = new tagFolderContentItem();
				item.m_name = e.elementText("Name");
				item.m_type = e.elementText("Type");
				item.m_size = Long.parseLong(e.elementText("Size"));
				item.m_time = e.elementText("Time");
				m_lstItem.add(item);
				changed = true;
			}
			if(changed){
				FireEvent(eFolderContentEvent.eFolderContentEvent_NewItemReady);
			}
			// request the next page if there is one
			if(this.PageIndex < this.PageCount-1)
			{
				// This increments the field, so PageIndex holds the requested page number until
				// that page's reply is parsed.
				PageIndex += 1;
				int PageItemCount = 20;
				String url = String.format("/FolderContent.xml?Folder=%s&PageItemCount=%d&PageIndex=%d",
						HttpTool.encodeURIComponent(m_curPath),PageItemCount,PageIndex);
				this.SubmitAjaxRequest(url);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}
	void FireEvent(eFolderContentEvent evt)
	{
		if(m_pcb!=null){
			m_pcb.OnFolderContentEvent(evt);
		}
	}
	void SubmitAjaxRequest(String ajaxUrl)
	{
		if(m_pcb!=null){
			m_pcb.OnSubmitAjaxRequest(ajaxUrl);
		}
	}
	void EmptyItemList(){
		m_lstItem.clear();
	}
	public interface IFolderContentCB
	{
		void OnFolderContentEvent(eFolderContentEvent evt);
		int OnSubmitAjaxRequest(String ajaxUrl);
	}

}
