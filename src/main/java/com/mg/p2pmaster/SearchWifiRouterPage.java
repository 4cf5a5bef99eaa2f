/*
 * Lets the user pick a Wi-Fi router seen by a device and returns its details to the calling
 * activity. onCreate registers for messages on the shared DevConnect, asks the device to scan with
 * searchwifi.xml, and starts a one-shot timer. After ScanTime seconds the timer posts to
 * mTimerHandler, which requests GetWifiRouterList.xml. Replies arrive in onMsg, are routed by URI
 * in onAjaxAck, and the list reply refills mWifiRouters before the adapter is notified. A tap on a
 * row returns that router's fields and finishes; onDestroy unregisters and cancels any pending
 * timer.
 */
package com.mg.p2pmaster;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SearchWifiRouterPage extends Activity implements DevConnect.ICallBack {
	static String TAG = "";
	int mIdx = 0;
	/**
	 * Read from a static of DevWifiConfigPage when this activity is constructed; onCreate
	 * dereferences it, so that page's instance must exist before this activity starts.
	 */
	DevWifiConfigPage mDevWifiConfigPage = DevWifiConfigPage.gDevWifiConfigPage;
	DevConnect mDevConnect = null;
	private ArrayList<tagWifiRouter> mWifiRouters;
	/**
	 * Seconds to wait between the scan request and the list request. The 8 is replaced in onCreate
	 * by the ScanTime Intent extra, which becomes 0 if the extras bundle lacks that key.
	 */
	int mScanTime = 8;
	ListView mListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_wifi_router_item);
		setTitle("Wifi Routers");
		mScanTime = this.getIntent().getExtras().getInt("ScanTime");
		mDevConnect = mDevWifiConfigPage.mDevConnect;
		mDevConnect.mMsgMan.AddAjaxListener(this);
		mListView = (ListView) findViewById(R.id.listview);
		mWifiRouters = new ArrayList<tagWifiRouter>();
		wifiRouterAdapter = new SearchWifiRouterAdapter(this,
				mWifiRouters);
		mListView.setAdapter(wifiRouterAdapter);
		mListView.setOnItemClickListener(lvLis);

		submitAjax("searchwifi.xml");
		
		// fetch the router list once the device has had time to scan
		mTimer = new Timer();
		// The TimerTask runs on the Timer's own thread, so it only posts an empty message, and the
		// list request is sent from mTimerHandler on the main thread.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				mTimerHandler.sendMessage(msg);
			}
		}, (mScanTime * 1000));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				Log.v(TAG, "onConfigurationChanged_ORIENTATION_LANDSCAPE");
			} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				Log.v(TAG, "onConfigurationChanged_ORIENTATION_PORTRAIT");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	Timer mTimer = null;
	/**
	 * Cancels and drops the one-shot timer before requesting the list, so onDestroy later finds
	 * nothing to cancel.
	 */
	final Handler mTimerHandler = new Handler() {
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			submitAjax("GetWifiRouterList.xml");
		}
	};

	@Override
	public void onDestroy() {
		
		// Unregistering here stops further onMsg calls from reaching the adapter of a finished
		// activity.
		mDevConnect.mMsgMan.RemoveAjaxListener(this);
		
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		
		super.onDestroy();
	}

	// send ajax request
	protected int submitAjax(String req) {
		int ret = mDevConnect.SubmitAjax(req);
		return ret;
	}

	private SearchWifiRouterAdapter wifiRouterAdapter;

	private AdapterView.OnItemClickListener lvLis = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The clicked position indexes mWifiRouters directly, because the adapter shows that
			// same list in the same order.
			tagWifiRouter item = mWifiRouters.get(position);
			Intent intent = new Intent();

			intent.putExtra("Ssid", item.Ssid);
			intent.putExtra("Channel", item.Channel);
			intent.putExtra("Encrypt", item.Encrypt);
			intent.putExtra("Auth", item.Auth);
			intent.putExtra("Signal", item.Signal);
			intent.putExtra("ExtCH", item.ExtCH);
			intent.putExtra("Mac", item.Mac);
			intent.putExtra("SupportWPS", item.SupportWPS);

			// The caller reads these extras, keyed by field name, in onActivityResult with
			// RESULT_OK.
			setResult(RESULT_OK, intent);
			SearchWifiRouterPage.this.finish();
		}
	};

	@Override
	public void onMsg(String msgText) {
		Log.w(TAG, msgText);

		TextProtocol tp = new TextProtocol();
		tp.Parse(msgText);

		// Only messages whose cmd is "ajax" carry a reply URL and its XML body; all others are
		// logged and ignored.
		if (tp.GetString("cmd").compareTo("ajax") == 0) {
			String ajaxUrl = tp.GetString("ajaxUrl");
			String xml = tp.GetString("ajaxAckXml");
			onAjaxAck(ajaxUrl, xml);
		}
	}

	void onAjaxAck(String ajaxUrl, String xml) {
		// The reply URL is reduced by HttpTool.GetUri before it is matched against the two request
		// names, ignoring case.
		String uri = HttpTool.GetUri(ajaxUrl);
		if (uri.compareToIgnoreCase("searchwifi.xml") == 0) {
			// the scan request ack needs no handling
		} else if (uri.compareToIgnoreCase("GetWifiRouterList.xml") == 0) {
			Log.w(TAG, "todo:parse wifi router list info");
			onAjaxGetWifiRouterListAck(xml);
		}
	}

	void onAjaxGetWifiRouterListAck(String xml) {
		XmlAck_WifiRouterList info = new XmlAck_WifiRouterList();
		info.Parse(xml);
		
		// The list is cleared and refilled in place rather than replaced, because the adapter
		// holds this same ArrayList object.
		mWifiRouters.clear();
		int nc = info.GetItemCount();
		for (int i = 0; i < nc; i++) {
			mWifiRouters.add(info.GetRouter(i));
		}
		wifiRouterAdapter.notifyDataSetChanged();
	}

}
