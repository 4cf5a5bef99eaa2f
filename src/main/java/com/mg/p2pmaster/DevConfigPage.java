/*
 * Base activity for the device settings pages. onCreate takes the shared connection and device
 * index from DevConfigActivity and subscribes to the connection's message manager. It then reports
 * the device state through onDevOnline or onDevOffline and checks it once a second, calling those
 * hooks again only when the state changes. Ajax replies arrive in onMsg and are passed to
 * onAjaxAck. Subclasses override onAjaxAck, updateUI and onSave, and the save menu item triggers
 * onSave.
 */
package com.mg.p2pmaster;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.util.Log;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Timer;
import java.util.TimerTask;

public class DevConfigPage extends SherlockPreferenceActivity implements DevConnect.ICallBack{
	
	static String TAG = "DevConfigPage";
	Timer mDetectDevStatusTimer = null;
	public int mDevIdx = -1;
	public DevConnect mDevConnect = null; 
    /**
     * The field initialiser reads the main activity's static instance, so that activity must exist
     * before any page is created.
     */
    protected DevListMan mDevListMan = MainActivity.gMainActivity.mDevListMan;
    protected MenuItem mSave;
    
    boolean mDevOnline = false;
    boolean mCanConfig = false;
    
    public boolean IsOnline(){
   		return mDevOnline;
    }
    
    /**
     * Returning true lets the new value be stored; the refresh is posted 10 ms later so updateUI
     * reads the stored value rather than the old one.
     */
    Preference.OnPreferenceChangeListener mUpdateUIListener = new Preference.OnPreferenceChangeListener(){
		@Override
		public boolean onPreferenceChange(Preference preference, Object newVal) {
			Message mDelayMsg = new Message();
			myUpdateUIHandler.sendMessageDelayed(mDelayMsg,  10);
			return true;				   
		}
	};
    
    /**
     * Created during construction on the UI thread, so updateUI runs there.
     */
    Handler myUpdateUIHandler = new DelayHandler();
    class DelayHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
        	updateUI();
        }
    };
    
    void updateUI(){
    }
    
    /**
     * Throws if the key is not on the current screen, so call this only after the screen is built.
     */
    void addChangeListener( String itemKey){
		findPreference(itemKey).setOnPreferenceChangeListener(mUpdateUIListener);
	}

    protected void onDevOnline(){
    }
    
    protected void onDevOffline(){
    }
   
    protected int submitAjax(String req){
    	int ret = mDevConnect.SubmitAjax(req);
    	return ret;
    }
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DevConfigActivity must already have run onCreate, or the connection is null here.
        mDevConnect = DevConfigActivity.mDevConnect; 
        mDevIdx = DevConfigActivity.mDevIdx;
    	// The page is registered before onDevOnline runs, because subclasses send requests from
    	// that hook.
    	mDevConnect.mMsgMan.AddAjaxListener(this);
    	
	    boolean valid = mDevConnect.isValid();
	    Log.w (TAG, "valid=" + valid);
	      
	    String devInfo = mDevListMan.GetDevInfo(mDevIdx);
	    TextProtocol tp = new TextProtocol();
	    tp.Parse(devInfo);
        
        // Status comes from the device list entry; only eDeviceStatus_Online counts as online.
        if(tp.GetString("status").compareTo("eDeviceStatus_Online")==0){
        	mDevOnline = true;
        	onDevOnline();
        }
        else{
        	mDevOnline = false;
        	onDevOffline();
        }
        
        // check the device status once a second
        Handler mDetectDevStatusTimerHandler = new Handler(){
    	    @Override
    	    public void handleMessage(Message msg){
    	        super.handleMessage(msg);
    	        checkDevOnlineStatus();
    	    }
    	};
        mDetectDevStatusTimer = new Timer();
        TimerTask mDetectDevStatusTimerTask = new TimerTask() { 
                    @Override 
                    public void run() { 
                        Message msg = new Message();
                        mDetectDevStatusTimerHandler.sendMessage(msg);
                       } 
        }; 
        // The first tick fires at once, then every 1000 ms until onDestroy cancels the timer.
        mDetectDevStatusTimer.schedule(mDetectDevStatusTimerTask, 0, 1000);
    }    
     
    @Override
    protected void onDestroy() {
    	// The page stops the timer and unsubscribes before it is destroyed, so no tick or reply
    	// reaches a finished page.
    	mDetectDevStatusTimer.cancel();        
    	mDevConnect.mMsgMan.RemoveAjaxListener(this);
    	super.onDestroy();
    }
    
    @Override
    public void onMsg(String msgText) {
    	Log.w(TAG, msgText);
    	TextProtocol tp = new TextProtocol();
    	tp.Parse(msgText);
    	// Messages whose cmd is not ajax are only logged.
    	if(tp.GetString("cmd").compareTo("ajax")==0){
    		String ajaxUrl = tp.GetString("ajaxUrl");
    		String xml = tp.GetString("ajaxAckXml");
    		onAjaxAck(ajaxUrl, xml);
    	}
    }
        
    void onAjaxAck(String ajaxUrl, String xml){
    	Log.w(TAG, "ajax url=" + ajaxUrl);
    	Log.w(TAG, "ajax xml=" + xml);
    }
    
    void setReadOnly(String item){
    	setReadOnly(findPreference(item));
    }
    
    void setReadOnly(Preference item){
    	item.setEnabled(false);
        item.setSelectable(false );
        // Not persistent, so the display-only value is never written back to shared preferences.
        item.setPersistent(false);
        item.setShouldDisableView(false);
    }
       
    void checkDevOnlineStatus(){
    	// checking device status periodically
        String devInfo = mDevListMan.GetDevInfo(mDevIdx);
        TextProtocol tp = new TextProtocol();
        tp.Parse(devInfo);
	    
        boolean online = tp.GetString("status").compareTo("eDeviceStatus_Online")==0;  
        // The hooks fire only on a transition, so a page stays in one state until the status
        // changes.
        if(mDevOnline != online){
        	mDevOnline = online;
	        Log.w(TAG, "mDevOnline=" +mDevOnline);
	        if(mDevOnline){
	        	onDevOnline();
	        }
	        else{
	        	onDevOffline();
	        }
        }
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        if ( mSave == item ){
        	onSave();
        }
        // Returns true for every item, marking the selection as handled.
        return true;
    }
    
    void onSave(){
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	mSave = menu.add(R.string.save);
        mSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The item starts disabled until a reply sets mCanConfig and updateUI enables it.
        mSave.setEnabled(mCanConfig);
        return true;
    }
}
