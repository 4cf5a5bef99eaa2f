/*
 * Screen that searches for devices through SearchDev and lists the results. A Timer posts a
 * message every 10 ms; the UI-thread handler calls process and rebuilds the list only when
 * getVersion changes. Each result is parsed from TextProtocol text into a SearchDevInfo. Picking a
 * device that is not yet added returns its addr and port to the caller and closes the screen.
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SearchDevActivity extends Activity {
	static String TAG = "";
	
	SearchDev mSearchDev;
	
	ListView mListView;
	private ArrayList<SearchDevInfo> mSearchDevInfos; 
	private SearchDevAdapter searchDevAdapter;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.search_dev_act);
        
        setTitle(R.string.search);
		
        mSearchDev = new SearchDev();
        mSearchDev.initialize();
        
        mListView = (ListView) findViewById(R.id.listview);
        mSearchDevInfos = new ArrayList<SearchDevInfo>();
		searchDevAdapter = new SearchDevAdapter(this,mSearchDevInfos);
		mListView.setAdapter(searchDevAdapter);
		mListView.setOnItemClickListener(lvLis);
		
        Handler mTimerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try
				{
					super.handleMessage(msg);
						
					// The timer sends the enum ordinal as msg.what, and values()[what] turns it
					// back into the enum, so both sides must use the same HANDLER_ID.
					HANDLER_ID id = HANDLER_ID.values()[msg.what];
					switch( id ){
					case ID_PROCESS_SEARCH_DEV:
						if( mSearchDev.isValid() ){
							// Comparing the version before and after process avoids rebuilding the
							// list on ticks where the search found nothing new.
							int verSave =  mSearchDev.getVersion();
							
							mSearchDev.process();
							
							int verNew =  mSearchDev.getVersion();
							if( verNew != verSave ){
								Log.w(TAG,"device list changed");
								int devCount = mSearchDev.getDevCount();
								Log.d(TAG,"devCount="+devCount);
								
								mSearchDevInfos.clear();
								
								int existedCount = 0;
								for( int i=0;i<devCount;++i ){
									String devInfo = mSearchDev.getDevInfo(i);
									Log.d(TAG,"devinfo["+i+"]="+devInfo);
									
									TextProtocol tp = new TextProtocol();
									tp.Parse(devInfo);
									
									SearchDevInfo sdi = new SearchDevInfo();
									sdi.mIP = tp.GetString("ip");
									sdi.mPort = tp.GetString("port");
									// hasAdd equal to 1 marks a device that is already in the
									// device list; any other value, or none, counts as new.
									sdi.mHasAdd = tp.GetInt("hasAdd")==1;
									mSearchDevInfos.add(sdi);
									if( sdi.mHasAdd )
										++existedCount;
								}
								
								searchDevAdapter.notifyDataSetChanged();
								String title = getString(R.string.search);
								// Shows new over total, e.g. 5 found with 2 already added gives
								// "(3/5)".
								title += " (" + (devCount-existedCount) + "/" + devCount + ")";
								setTitle(title);
							}
						}
						break;
					}
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
        };
        
		mTimerSearchDev = new Timer();
		mTimerSearchDev.schedule(new TimerTask() {
			@Override
			public void run() {
				int what = HANDLER_ID.ID_PROCESS_SEARCH_DEV.ordinal();
				// obtainMessage binds the message to mTimerHandler, so the posting happens from
				// the Timer thread but handling runs on the UI thread.
				Message msg = mTimerHandler.obtainMessage(what);

				mTimerHandler.sendMessage(msg);
			}
		}, 0, 10);
	}
	
	public void onConfigurationChanged(Configuration newConfig) { 
    	try
    	{
	        super.onConfigurationChanged(newConfig);
	        if (this.getResources().getConfiguration().orientation 
	                == Configuration.ORIENTATION_LANDSCAPE) {
	        	Log.v(TAG, "onConfigurationChanged_ORIENTATION_LANDSCAPE");
	        }else if (this.getResources().getConfiguration().orientation 
	                == Configuration.ORIENTATION_PORTRAIT){
	        	Log.v(TAG, "onConfigurationChanged_ORIENTATION_PORTRAIT");
	        }
    	}catch(Exception ex)
    	{
    		
    	}
    }
	
	Timer mTimerSearchDev = null;
	int mIdx = 0;
	
	public void onDestroy() {
		// The timer is cancelled before finality, so no tick calls process after the native search
		// is shut down.
		mTimerSearchDev.cancel();
		mSearchDev.finality();
		
		super.onDestroy();
	}
	
	 private AdapterView.OnItemClickListener lvLis = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SearchDevInfo sdi = mSearchDevInfos.get(position);
				// Already-added devices are refused with a toast; others become the activity
				// result under the "addr" and "port" extras.
				if( sdi.mHasAdd ){
					Toast.makeText(SearchDevActivity.this,R.string.device_exists_already,1000).show();
				}else{
					Intent intent = new Intent(); 
					intent.putExtra("addr",sdi.mIP);
					intent.putExtra("port",sdi.mPort);
					setResult(RESULT_OK, intent);
					finish();  
				}
			}
		};
}
