/*
 * Shows a device's recording-storage settings and memory-card status as a preference screen. When
 * the device comes online the page requests RecordStorage.xml for the editable settings and
 * RecordStorageStatus.xml for card and recording state. It then polls the status every 5 seconds:
 * a Timer tick posts a message to a Handler, which sends the request. Each reply is parsed and
 * copied into the default SharedPreferences, and the screen reads its values from there. The
 * settings reply also rebuilds the screen, and onSave sends the four editable values back in a
 * SetRecordStorage.xml query.
 */
package com.mg.p2pmaster;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class DevStorageConfigPage extends DevConfigPage {

	/**
	 * Holds the polling timer while the device is online; it is null before the first online event
	 * and after going offline or being destroyed.
	 */
	Timer mRefreshStatusTimer = null;
	/**
	 * Created with the page, so it is bound to the constructing thread's Looper; the Timer thread
	 * never calls onRefreshStatusTimer directly, only through this handler.
	 */
	RefreshStatusTimerHandler mRefreshStatusHandler = new RefreshStatusTimerHandler(); 	

	/**
	 * Runs for each timer tick; if the device is offline the request is skipped, so a tick already
	 * queued when the device drops sends nothing.
	 */
	void onRefreshStatusTimer()
	{
		if( IsOnline() ) {
			submitAjax("RecordStorageStatus.xml");
		}
	}	
	
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        setTitle(R.string.storage_config);
    }
	
	@Override
	protected void onDevOnline() {
		super.onDevOnline();
		submitAjax("RecordStorage.xml");
		submitAjax("RecordStorageStatus.xml");
		// Cancels any earlier timer first, so a repeated online event leaves a single timer
		// polling instead of two.
		if( mRefreshStatusTimer != null ) //kill refresh status timer
		{
			mRefreshStatusTimer.cancel();
			mRefreshStatusTimer = null;
		}
		mRefreshStatusTimer	= new Timer();	
		// Ticks start with no delay and repeat every 5000 ms; run executes on the Timer's own
		// thread, so it only posts an empty message.
		mRefreshStatusTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				mRefreshStatusHandler.sendMessage(msg);
			}	
		}, 0,5000);		
	}
	
	@Override
	protected void onDevOffline() {
		super.onDevOffline();
		// Stops polling when the device goes offline; the next online event starts a new timer.
		if( mRefreshStatusTimer != null ) //kill refresh status timer
		{
			mRefreshStatusTimer.cancel();
			mRefreshStatusTimer = null;
		}		
	}

	
	@Override
	void onAjaxAck(String ajaxUrl, String xml) {
		// GetUri drops a leading slash and anything after the three-letter extension, so
		// "SetRecordStorage.xml?ReservedSpace=..." becomes "SetRecordStorage.xml". That name
		// matches neither branch, so the save reply is ignored.
		String uri = HttpTool.GetUri(ajaxUrl);
		
		if( uri.compareToIgnoreCase("RecordStorage.xml")==0 ) {
			OnAjaxAck_RecordStorage(xml);
		}
		else if( uri.compareToIgnoreCase("RecordStorageStatus.xml")==0 ) {
			OnAjaxAck_RecordStorageStatus(xml);
		}
	}
	
	void OnAjaxAck_RecordStorage(String xml) {	
		XmlAck_RecordStorage cfg = new XmlAck_RecordStorage();
		cfg.Parse(xml);
		
		// Remembered for updateUI, which enables the Save control only when the device reports
		// that it can be configured.
		mCanConfig = cfg.CanConfig;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);				
		SharedPreferences.Editor ini = prefs.edit();
		
		// The two numbers are stored as strings because the editable text rows hold strings under
		// the same keys, and onSave reads them back with getString.
		ini.putString("StorageDev", cfg.StorageDev);
		ini.putString("ReservedSpace", String.valueOf(cfg.ReservedSpace));
		ini.putString("FileSwitchMinute", String.valueOf(cfg.FileSwitchMinute));
		ini.putBoolean("RecycleStorage", cfg.RecycleStorage);
		ini.putBoolean("OfflineRecord", cfg.OfflineRecord);
		ini.apply();
		
		// Rebuilding puts the new values on screen; the status rows come from whatever an earlier
		// status reply stored.
		createPreferenceHierarchy();		
		updateUI();
	}
	
	/**
	 * Unlike the settings reply, this one never builds the screen; updateUI returns at once until
	 * the first RecordStorage reply has created it.
	 */
	void OnAjaxAck_RecordStorageStatus(String xml) {	
		XmlAck_RecordStorageStatus cfg = new XmlAck_RecordStorageStatus();
		cfg.Parse(xml);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);				
		SharedPreferences.Editor ini = prefs.edit();
		
		ini.putBoolean("SDCardInserted", cfg.SDCardInserted);
		// Sizes are stored as int counts that GetStorageSpaceDesc reads as KB.
		ini.putInt("SDTotalSize", cfg.SDTotalSize);
		ini.putInt("SDFreeSize", cfg.SDFreeSize);
		ini.putBoolean("SupportSDRecord", cfg.SupportSDRecord);
		ini.putBoolean("ScheduleRecording", cfg.ScheduleRecording);
		ini.putBoolean("AlarmRecording", cfg.AlarmRecording);
		ini.apply();
		
		updateUI();
	}	
	
	/**
	 * Builds one flat screen: five read-only status rows, two numeric text fields and two
	 * switches. The keys of the editable rows equal the stored keys, so user edits land where
	 * onSave reads them.
	 */
	void createPreferenceHierarchy() {        
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        PreferenceScreen category = root;
        SharedPreferences ini = PreferenceManager.getDefaultSharedPreferences(this);
        
        //status 
        EditTextPreference statusEdit = new EditTextPreference(this);
        statusEdit.setKey("status");
        statusEdit.setTitle(R.string.status);
        statusEdit.setSummary(ini.getBoolean("SDCardInserted", false)? R.string.inserted:R.string.none);
     	category.addPreference(statusEdit);
     	setReadOnly(statusEdit);
     	
        //total
        EditTextPreference totalSpaceEdit = new EditTextPreference(this);
        totalSpaceEdit.setKey("TotalSpace");
        totalSpaceEdit.setTitle(R.string.total_size);
        // Until a status reply has stored the size, the summary stays blank rather than showing 0.
        if( ini.contains("SDTotalSize") ) {
			int SDTotalSize = ini.getInt("SDTotalSize", 0);
			totalSpaceEdit.setSummary(GetStorageSpaceDesc(SDTotalSize));
		}        
     	category.addPreference(totalSpaceEdit);
     	setReadOnly(totalSpaceEdit);

     	//free
        EditTextPreference freeSpaceEdit = new EditTextPreference(this);
        freeSpaceEdit.setKey("FreeSpace");
        freeSpaceEdit.setTitle(R.string.free_size);
        if( ini.contains("SDFreeSize") ) {
			int SDFreeSize = ini.getInt("SDFreeSize", 0);
			freeSpaceEdit.setSummary(GetStorageSpaceDesc(SDFreeSize));
		}  
     	category.addPreference(freeSpaceEdit);
     	setReadOnly(freeSpaceEdit);

        //scheduleRecord
        EditTextPreference scheduleRecordEdit = new EditTextPreference(this);
        scheduleRecordEdit.setKey("ScheduleRecord");
        scheduleRecordEdit.setTitle(R.string.schedule_record_status);
        if( ini.contains("ScheduleRecording") ) {
			boolean recording = ini.getBoolean("ScheduleRecording", false);
			scheduleRecordEdit.setSummary( (!recording)?R.string.idle:R.string.recording );
		}
     	category.addPreference(scheduleRecordEdit);
     	setReadOnly(scheduleRecordEdit);
     	
        //alarmRecord
        EditTextPreference alarmRecordEdit = new EditTextPreference(this);
        alarmRecordEdit.setKey("AlarmRecord");
        alarmRecordEdit.setTitle(R.string.alarm_record_status);
        if( ini.contains("AlarmRecording") ) {
			boolean recording = ini.getBoolean("AlarmRecording", false);
			alarmRecordEdit.setSummary( (!recording)?R.string.idle:R.string.recording );
		}
     	category.addPreference(alarmRecordEdit);
     	setReadOnly(alarmRecordEdit);
     	
     	//reserved space
        EditTextPreference reservedSpaceEdit = new EditTextPreference(this);
        reservedSpaceEdit.setKey("ReservedSpace"); 
        reservedSpaceEdit.setTitle(R.string.reserved_space); 
        reservedSpaceEdit.setDialogTitle(R.string.reserved_space);
        reservedSpaceEdit.setSummary(ini.getString("ReservedSpace", ""));
        category.addPreference(reservedSpaceEdit);
        // Brings up the number keyboard for this field.
        reservedSpaceEdit.getEditText().setRawInputType(InputType.TYPE_CLASS_NUMBER);  
        
        //FileSwitchMinute
        EditTextPreference fileSwitchMinuteEdit = new EditTextPreference(this);
        fileSwitchMinuteEdit.setKey("FileSwitchMinute"); 
        fileSwitchMinuteEdit.setTitle(R.string.file_switch_minute); 
        fileSwitchMinuteEdit.setDialogTitle(R.string.file_switch_minute);
        fileSwitchMinuteEdit.setSummary(ini.getString("FileSwitchMinute", ""));
        category.addPreference(fileSwitchMinuteEdit);
        fileSwitchMinuteEdit.getEditText().setRawInputType(InputType.TYPE_CLASS_NUMBER);        
        
        //RecycleStorage
        SwitchPreference recycleSwitch = new SwitchPreference(this);
        recycleSwitch.setKey("RecycleStorage"); 
        recycleSwitch.setTitle(R.string.recycle_record); 
        recycleSwitch.setChecked(ini.getBoolean("RecycleStorage", false));
        category.addPreference(recycleSwitch);

        //OfflineRecord
        SwitchPreference offlineSwitch = new SwitchPreference(this);
        offlineSwitch.setKey("OfflineRecord"); 
        offlineSwitch.setTitle(R.string.offline_record); 
        offlineSwitch.setChecked(ini.getBoolean("OfflineRecord", false));
        category.addPreference(offlineSwitch);
        
        // The screen must be set first, because updateUI looks up the rows by key on the current
        // screen.
        setPreferenceScreen(root);
        addChangeListener("ReservedSpace");
        addChangeListener("FileSwitchMinute");
        updateUI();
	}
	
	/**
	 * Formats a size given in KB. Integer division truncates, so 0 gives "0", 512 gives "512 KB",
	 * 1536 gives "1 MB", and 3145728 gives "3072 MB(3.00 GB)".
	 */
	String GetStorageSpaceDesc(int spaceKB) {
		String ret;
		
		if( spaceKB == 0 ) {
			ret = "0";
		} else if( spaceKB < 1024 ) {
			ret = String.format("%d KB", spaceKB);
		} else if( spaceKB >= 1024 && spaceKB< 1024*1024 ) {
			ret = String.format("%d MB", spaceKB/1024);
		} else {
			double GB = (double)spaceKB/1024.00/1024.00;
			ret = String.format("%d MB(%.2f GB)", spaceKB/1024, GB);
		}
		
		return ret;	
	}

	@Override
	protected void onDestroy() {
		// Stops the timer before the page goes, so ticks do not keep posting requests for a
		// destroyed page.
		if( mRefreshStatusTimer != null ) //kill timer
		{
			mRefreshStatusTimer.cancel();
			mRefreshStatusTimer = null;
		}
		super.onDestroy();
	}

	@Override
	void updateUI() {
		// No screen until the first RecordStorage reply; the stored status is shown when it comes.
		if( findPreference("status") == null ) {
			return;
		}
		SharedPreferences ini = PreferenceManager.getDefaultSharedPreferences(this);
     	// The card status is always refreshed, showing "none" when nothing has been stored yet;
     	// the other status rows change only once their keys exist.
     	findPreference("status").setSummary(ini.getBoolean("SDCardInserted", false)?R.string.inserted:R.string.none);	

		if( ini.contains("SDTotalSize") ) {
			int SDTotalSize = ini.getInt("SDTotalSize", 0);
			findPreference("TotalSpace").setSummary(GetStorageSpaceDesc(SDTotalSize));
		}
		if( ini.contains("SDFreeSize") ) {
			int SDFreeSize = ini.getInt("SDFreeSize", 0);
			findPreference("FreeSpace").setSummary(GetStorageSpaceDesc(SDFreeSize));
		}
		if( ini.contains("ScheduleRecording") ) {
			boolean recording = ini.getBoolean("ScheduleRecording", false);
			findPreference("ScheduleRecord").setSummary( (!recording)?R.string.idle:R.string.recording );
		}	
		if( ini.contains("AlarmRecording") ) {
			boolean recording = ini.getBoolean("AlarmRecording", false);
			findPreference("AlarmRecord").setSummary( (!recording)?R.string.idle:R.string.recording );
		}
		
		findPreference("ReservedSpace").setSummary(ini.getString("ReservedSpace", ""));	
		findPreference("FileSwitchMinute").setSummary(ini.getString("FileSwitchMinute", ""));	
		if( mSave != null ) {
			mSave.setEnabled( mCanConfig );
		}
	}

	@Override
	void onSave() {
		// Example: ReservedSpace "500", FileSwitchMinute "30", recycle on and offline off give
		// "SetRecordStorage.xml?ReservedSpace=500&FileSwitchMinute=30&RecycleStorage=1&OfflineRecord=0".
		// Switches are sent as 1 or 0. If any step throws, the trace is printed and nothing is
		// sent.
		try {
			SharedPreferences ini = PreferenceManager.getDefaultSharedPreferences(this);			
			StringBuilder param = new StringBuilder();
			
			param.append("ReservedSpace="); //ReservedSpace
			param.append(HttpTool.encodeURIComponent( ini.getString("ReservedSpace", "") ));	
			param.append("&FileSwitchMinute="); //FileSwitchMinute
			param.append(HttpTool.encodeURIComponent( ini.getString("FileSwitchMinute", "") ));				
			param.append("&RecycleStorage="); //RecycleStorage
			param.append(ini.getBoolean("RecycleStorage", false) ? "1" : "0");
			param.append("&OfflineRecord="); //OfflineRecord
			param.append(ini.getBoolean("OfflineRecord", false) ? "1" : "0");	

			String cmd = "SetRecordStorage.xml?" + param.toString();
			Log.w(TAG, cmd);
			submitAjax(cmd);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An inner class, so each message it handles calls back into the page that owns it.
	 */
	class RefreshStatusTimerHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			
			onRefreshStatusTimer();
		}
	}
}
