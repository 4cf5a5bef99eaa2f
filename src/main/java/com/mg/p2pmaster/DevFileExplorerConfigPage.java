/*
 * An Android activity that lists one folder on a remote device and lets the user open subfolders
 * or play .avi files. onCreate reads the "path" extra (default "/sd") and registers the page as a
 * listener on the shared connection's message manager. It then hands the path to an
 * XmlAck_FolderContent whose callback is this page, so its requests go out through
 * OnSubmitAjaxRequest and the device. Replies arrive in onMsg, and matching FolderContent.xml
 * replies go back to that parser, whose events rebuild the rows. The listener is removed in
 * onDestroy.
 */
package com.mg.p2pmaster;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

 // configuration page
public class DevFileExplorerConfigPage   extends Activity implements DevConnect.ICallBack,XmlAck_FolderContent.IFolderContentCB
{
	static    String   TAG="";

	/**
	 * Starts as "/sd" and is replaced in onCreate when the launching intent carries a "path"
	 * extra.
	 */
	String   mPath;
	/**
	 * Copied from the static DevConfigActivity.mDevIdx when the activity is built, then passed to
	 * LiveVideoActivity as "idx".
	 */
	int      mIdx;
	DevWifiConfigPage   mDevWifiConfigPage;       
	/**
	 * Null until onCreate takes the shared connection from DevConfigActivity, so onDestroy relies
	 * on onCreate having run.
	 */
	DevConnect mDevConnect;

	
	public DevFileExplorerConfigPage()
	{
		super();
		mPath="/sd";
		mIdx=DevConfigActivity.mDevIdx;
		mDevWifiConfigPage=DevWifiConfigPage.gDevWifiConfigPage;
		mDevConnect=null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_wifi_router_item);

		// Extras are null when the page is started with none, and then the default path is kept.
		Bundle extras=getIntent().getExtras();		
		if(extras!=null && extras.containsKey("path"))
			mPath=extras.getString("path");
		setTitle(mPath);

		mDevConnect=DevConfigActivity.mDevConnect;
		// Registered before OpenPath is called, so the reply to the first request already has a
		// listener.
		mDevConnect.mMsgMan.AddAjaxListener(this);

		mListView = (ListView) findViewById(R.id.listview);
		mArrFolderContentItem=new ArrayList<tagFolderContentItem>();		
		// The adapter shares this list object, so syncFolderContent changes it in place and only
		// has to notify the adapter.
		mFolderContentAdapter =new FolderItemAdapter(this,mArrFolderContentItem);		
		mListView.setAdapter(mFolderContentAdapter);
		mListView.setOnItemClickListener(this.lvLis);  

		m_folderContent=new XmlAck_FolderContent();
		// The callback must be set before OpenPath so that requests and events from the first load
		// reach this page.
		m_folderContent.m_pcb=this;
		m_folderContent.OpenPath(mPath);

		return;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Only logs the new orientation and changes nothing on screen.
		try
		{
			super.onConfigurationChanged(newConfig);           
			if (this.getResources().getConfiguration().orientation   ==   Configuration.ORIENTATION_LANDSCAPE)
			{
				Log.v(TAG, "onConfigurationChanged_ORIENTATION_LANDSCAPE");
			}
			else   if   ( this.getResources().getConfiguration().orientation ==   Configuration.ORIENTATION_PORTRAIT )
			{
				Log.v(TAG, "onConfigurationChanged_ORIENTATION_PORTRAIT");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();			
		}
		return;
	}

	@Override
	public void onDestroy()
	{	
		this.mDevConnect.mMsgMan.RemoveAjaxListener(this);
		super.onDestroy();
	}

	protected int submitAjax(String req)
	{
		Log.w(TAG,"request=" + req);
		// Returns the connection's SubmitAjax result unchanged, and OnSubmitAjaxRequest hands it
		// back to the parser.
		int ret=this.mDevConnect.SubmitAjax(req);
		return ret;
	}

	@Override
	public void onMsg(String msgText) 
	{
		Log.w(TAG,msgText);
		TextProtocol tp=new TextProtocol();
		tp.Parse(msgText);
		// Only messages whose cmd is "ajax" are handled, and any other message is ignored.
		if(tp.GetString("cmd").compareTo("ajax")==0)
		{
			String ajaxUrl=tp.GetString("ajaxUrl");
			String xml=tp.GetString("ajaxAckXml");
			onAjaxAck(ajaxUrl,xml);
		}
		return;
	}

	void onAjaxAck(String ajaxUrl,String xml)
	{
		// The URI part of the reply URL is compared without regard to case, so other ajax replies
		// on the shared connection are dropped here.
		if(HttpTool.GetUri(ajaxUrl).compareToIgnoreCase("FolderContent.xml")==0)
		{
			UrlTool tool=new UrlTool();
			tool.Parse(ajaxUrl);
			String Folder=tool.getParam("Folder");
			if(Folder!=null)
			{
				// Every open folder page listens on the same message manager. Replies are handled
				// only when the Folder parameter exactly matches this page's path, encoded as sent.
				if(Folder.compareTo(HttpTool.encodeURIComponent(mPath))==0)
				{
					this.m_folderContent.Parse(xml);
				}
			}
		}
		return;
	}

	@Override
	public void OnFolderContentEvent(eFolderContentEvent evt)
	{
		// Any event, whatever its type, ends in a full rebuild of the rows from the parser's list.
		if(evt==eFolderContentEvent.eFolderContentEvent_EmptyContent)
		{
			mArrFolderContentItem.clear();
		}
		this.syncFolderContent();
		return;
	}

	@Override
	public int OnSubmitAjaxRequest(String ajaxUrl)
	{
		int ret=this.submitAjax(ajaxUrl);
		return ret;
	}

	void syncFolderContent()
	{
		// m_lstItem holds every page parsed so far, so the rows are rebuilt from it.
		mArrFolderContentItem.clear();
		int nc=m_folderContent.m_lstItem.size();
		for(int i=0;i<nc;i++)
		{
			tagFolderContentItem item=m_folderContent.m_lstItem.get(i);
			mArrFolderContentItem.add(item);
		}
		// Without this call the ListView keeps showing the old rows.
		mFolderContentAdapter.notifyDataSetChanged();
		return;
	}

	private AdapterView.OnItemClickListener	lvLis = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id)
		{
			// position indexes the same list the adapter shows, so it always names the tapped row.
			tagFolderContentItem item=mArrFolderContentItem.get(position);
			// For example, current path "/sd" and item "DCIM" give "/sd/DCIM".
			String path=m_folderContent.GetCurPath()+"/"+item.m_name;
			// A folder opens a new instance of this page, so each level is its own activity and
			// Back returns to the parent folder.
			if(item.isFolder())
			{
				Intent intent=new Intent();
				intent.putExtra("path",path);
				intent.setClass(DevFileExplorerConfigPage.this,DevFileExplorerConfigPage.class);
				startActivity(intent);
			}
			else
			{
				String ext=FileTool.getFileExt(item.m_name);
				Log.w(TAG,"ext="+ext);
				// The extension is compared with ".avi", including the dot and ignoring case; any
				// other file does nothing when tapped.
				if(ext.compareToIgnoreCase(".avi")==0)
				{
					Intent intent=new Intent();
					intent.putExtra("idx",mIdx);
					intent.putExtra("url",path);
					intent.setClass(DevFileExplorerConfigPage.this,LiveVideoActivity.class);
					startActivity(intent);
				}
			}
			return;
		}	
	};
	ListView mListView;
	private   FolderItemAdapter mFolderContentAdapter;             
	private   ArrayList<tagFolderContentItem> mArrFolderContentItem; 	
	XmlAck_FolderContent   m_folderContent;
}
