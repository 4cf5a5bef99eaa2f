/*
 * Main screen that lists the devices kept by DevListMan, which loads them from devlist.ini under
 * external storage. A Timer fires every 1 ms and posts a message to a handler on the UI thread.
 * That handler calls DevListMan.Process, passes captured microphone audio to
 * DevListMan.OnAudioCapture, and drives LiveVideoActivity.Process. DevListMan reports changes
 * through onDevListChanged, which rebuilds the list rows from each device's TextProtocol text.
 * Microphone capture runs on a reference-counted background thread. onDestroy stops the audio,
 * cancels the timer and calls finality, in that order.
 */
package com.mg.p2pmaster;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements DevListMan.ICallBack{
	/**
	 * Set in onCreate and cleared in onDestroy; the delete dialog reaches DevListMan through it.
	 */
	public static MainActivity gMainActivity = null;
	
	static String TAG = "";
	
	private ArrayList<DevInfo> mDevInfos;
	private DevAdapter devAdapter;
	private Context mContext;
	private ListView listView;
	
	protected MenuItem mAddDev;
	
	protected boolean mIsExit;

	public Handler mListHandler = null;
	
	Timer mTimer = null;
	int mIdx = 0;
	int mItemStartIdx = 0;
	
	public DevListMan mDevListMan;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		gMainActivity = this;
		Log.i(TAG,String.format("MainActivity#onCreate,threadId=%d",Thread.currentThread().getId()));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// initDevList runs before mDevListMan is created, so its first ReloadDevList returns early
		// and the list starts empty until onDevListChanged fires.
		Test();
		
        initDevList();
        
        mDevListMan = new DevListMan();
        mDevListMan.initialize(this);
        
        final String iniFile = getRootPath()+"/P2PMaster/devlist.ini";
        mDevListMan.Load(iniFile);
        
        // Created on the UI thread, so it can show dialogs; a delete happens only when the user
        // presses OK, while Cancel does nothing.
        mListHandler = new Handler(){
        	@Override
    		public void handleMessage(Message msg) {
    			super.handleMessage(msg);

    			switch (msg.what)
    			{
    			// LIST_DELETE_ITEM asks to confirm a delete; arg1 holds the list position.
    			case DevAdapter.LIST_DELETE_ITEM:
    				final int position = msg.arg1;
    				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
    				builder.setIcon(R.drawable.ic_launcher);
    				builder.setTitle(R.string.confirm_delete);
    				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
    				{
    					@Override
    					public void onClick(DialogInterface dialog, int which) 
    					{
    						gMainActivity.mDevListMan.DeleteDev(position);
    					}
    				});
    				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
    				{
    					@Override
    					public void onClick(DialogInterface dialog, int which) 
    					{
    					}
    				}); 

    				AlertDialog mAlertDialog = builder.create();
    				mAlertDialog.show(); 
    				break;
    			}    			
    		}
        };
        
        // The TimerTask runs on the Timer's own thread; sending through this handler makes every
        // DevListMan and LiveVideoActivity call run on the UI thread. Exceptions are caught per
        // tick, so one failing tick does not stop later ones.
        Handler mTimerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try
				{
					super.handleMessage(msg);
					
					// Nothing is processed until DevListMan reports valid, so ticks before a
					// successful initialize do nothing.
					if( mDevListMan.isValid() ){
						mDevListMan.Process();
						
						if( mAudioCaptureThread != null ){
							// Drains the whole capture queue each tick, forwarding chunks in the
							// order they were recorded; getAudio returns null once the queue is
							// empty.
							while(true){
								byte[] pcmData = mAudioCaptureThread.getAudio();
								if( pcmData == null )
									break;
								mDevListMan.OnAudioCapture(pcmData);
							}
						}
						
						if( LiveVideoActivity.gLiveVideoActivity != null ){
							LiveVideoActivity.gLiveVideoActivity.Process();
						}
					}
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
        };
        
		mTimer = new Timer();
		
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The counter only tags the message; handleMessage never reads msg.what.
				mIdx++;
				Message msg = new Message();
				msg.what = mIdx;

				mTimerHandler.sendMessage(msg);
			}
		}, 0, 1);
		
		// Without mounted storage the ini file path above cannot be read, so the user is warned.
		if( !isSDInserted() )
        {
        	ToastHelper.showMessage(this, R.string.sd_comment, Toast.LENGTH_LONG);
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mAddDev = menu.add(R.string.ADD_DEV);
		mAddDev.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}
	
	/**
	 * idx is the device's list position; DevConfigActivity receives it as the "idx" extra.
	 */
	public void editDevInfo(int idx){
		Intent intent = new Intent(); 
		intent.putExtra("idx",idx);
		intent.setClass(this,DevConfigActivity.class);   
		startActivity(intent);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if( item == mAddDev ){
			Intent intent = new Intent(); 
			// An idx of -1 tells DevInfoActivity that a new device is being added rather than an
			// existing one edited.
			intent.putExtra("idx",-1);
			
			intent.setClass(this,DevInfoActivity.class);   
			startActivity(intent);   
		}
		return true;
    }
	
    public void onConfigurationChanged(Configuration newConfig) { 
    	try
    	{
	        super.onConfigurationChanged(newConfig);
	        if (this.getResources().getConfiguration().orientation 
	                == Configuration.ORIENTATION_LANDSCAPE) {
	        	Log.v("Himi", "onConfigurationChanged_ORIENTATION_LANDSCAPE");
	        }else if (this.getResources().getConfiguration().orientation 
	                == Configuration.ORIENTATION_PORTRAIT){
	        	Log.v("Himi", "onConfigurationChanged_ORIENTATION_PORTRAIT");
	        }
    	}catch(Exception ex)
    	{
    		
    	}
    }
    
    public void onPause() {
		Log.w(TAG, "p2pmaster#onPause");
		super.onPause();
	}
    
    public void onDestroy(){
    	stopAudioCaptureThread();
    	
    	// Stopping audio first means no new chunks are queued; cancelling the timer before
    	// finality keeps ticks from calling Process after DevListMan is shut down.
    	mTimer.cancel();
    	mDevListMan.finality();
    	gMainActivity = null;
    	
    	super.onDestroy();
    }
    
    private void initDevList(){
        mContext = this;

		listView = (ListView) findViewById(R.id.listView);
		
		mDevInfos = new ArrayList<DevInfo>();
		ReloadDevList();
		
		devAdapter = new DevAdapter(mContext, mDevInfos);
		listView.setAdapter(devAdapter);
		listView.setOnItemLongClickListener(devListItemLongPress);
		listView.setOnItemClickListener(devListItemClick);
	}
    
    public void ReloadDevList(){
    	Log.w(TAG, "ReloadDevList");
    	// Guards the call from initDevList, which runs while mDevListMan is still null.
    	if( mDevListMan == null || false == mDevListMan.isValid() )
    		return;
    	
    	mDevInfos.clear();
		    
		int nc = mDevListMan.GetDevCount();
		Log.d(TAG,"dev count="+nc);
		for( int i=0;i<nc;++i ){
			String devInfo = mDevListMan.GetDevInfo(i);
			
			TextProtocol tp = new TextProtocol();
			tp.Parse(devInfo);
			
			String addr = tp.GetString("addr");
			String port = tp.GetString("port");
			String user = tp.GetString("user");
			String status = tp.GetString("status");
			String error = tp.GetString("error");
			// A device stuck in the unknown status with an invalid user/password error shows the
			// wrong-password text; any other case is mapped by getDeviceStatusDesc.
			if( status.compareTo("eDeviceStatus_Unknown") == 0
					&& error.compareTo("eSdkError_InvalidUserPassword") == 0 )
			{
				status = getString(R.string.wrong_user_password);
			}else{
				status = getDeviceStatusDesc(tp.GetString("status"));
			}
			
			DevInfo ai = new DevInfo();
			String sz = DevListMan.getDeviceTitlePath(addr, port);
			ai.setImage(sz);
			sz = String.format("%s:%s", addr,port);
			ai.setText_id(sz);
			ai.setText_infos(user);
			ai.setText_url(status);
			mDevInfos.add(ai);
		}
		
		devAdapter.notifyDataSetChanged();
    }

	/*  callback from DevListMan */
	@Override
	public void onDevListChanged(String msg) {
		Log.w(TAG, "MainActivity get onDevListChanged msg="+msg);
		
		ReloadDevList();
	}
	
    private AdapterView.OnItemClickListener devListItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The list position is used as the DevListMan index, which holds because ReloadDevList
			// adds rows in DevListMan order.
			int idx = position;
			Intent intent = new Intent(); 
			intent.putExtra("idx",idx);
			intent.setClass(MainActivity.this,LiveVideoActivity.class);   
			startActivity(intent);   
		}
	};
	
	private AdapterView.OnItemLongClickListener devListItemLongPress = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			Log.d(TAG,"long press,pos="+position+",id="+id);
			
			return true;
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back does not close the screen at once: the first press arms mIsExit, and a second press
		// within 2 s leaves.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			ret = false;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	public void exit() {
		if (!mIsExit) {
			mIsExit = true;
			Toast.makeText(getApplicationContext(),
					R.string.click_again_exit_app, Toast.LENGTH_SHORT).show();
			// reset the exit flag after 2s
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			// The second press sends the user to the home screen and then ends the whole process.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			System.exit(0);
		}
	}

	static class MyHandler extends Handler {
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
		}
	}

	/**
	 * Any delayed message clears mIsExit, so a back press more than 2 s after the first starts the
	 * countdown again.
	 */
	MyHandler mHandler = new MyHandler(this)
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mIsExit = false;
		}
	};
	
	/**
	 * Maps the status string to a resource; anything not matched, including an empty string, shows
	 * the unknown-status text.
	 */
	protected String getDeviceStatusDesc(String status){
		int resId = R.string.eDeviceStatus_Unknown;
		if( status.compareTo("eDeviceStatus_Connecting") == 0 ){
			resId = R.string.eDeviceStatus_Connecting;
		}else if( status.compareTo("eDeviceStatus_ConnectOK") == 0 ){
			resId = R.string.eDeviceStatus_ConnectOK;
		}else if( status.compareTo("eDeviceStatus_ConnectFail") == 0 ){
			resId = R.string.eDeviceStatus_ConnectFail;
		}else if( status.compareTo("eDeviceStatus_Online") == 0 ){
			resId = R.string.eDeviceStatus_Online;
		}
		
		String sz = getString(resId);
		
		return sz;
	}

	protected void Test(){
	}
	
	// inner class
	private class AudioCaptureThread extends Thread {
		public AudioRecord mAudioRecorder = null;
		private volatile boolean mExitThread = false;
		public List<byte[]> mAudioList = new ArrayList<byte[]>();
		
		public AudioCaptureThread() {
			// At 8000 Hz, 16-bit mono, each 640-byte read in run holds 320 samples, that is 40 ms
			// of audio.
			int theFrq = 8000;
			int theAudioFormat = AudioFormat.ENCODING_PCM_16BIT;

			int nMinBufSize = AudioRecord.getMinBufferSize(theFrq,
					AudioFormat.CHANNEL_IN_MONO, theAudioFormat);// bytewise

			mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
					theFrq, AudioFormat.CHANNEL_IN_MONO, theAudioFormat,
					nMinBufSize);

			// Recording starts in the constructor, before start() is called, so the recorder is
			// already running when run begins reading.
			mAudioRecorder.startRecording();
			mExitThread = false;
		}
		
		protected byte[] getAudio(){
			byte[] pcmData = null;
			
			// Locks the thread object, the same lock run holds while adding, so the queue is never
			// read and written at once.
			synchronized(this){
				if( !mAudioList.isEmpty() ){
					pcmData = mAudioList.remove(0);
				}
			}
			
			return pcmData;
		}

		public void stopThread() {
			mExitThread = true;
			Log.d(TAG,"wait audio thread to exit#begin");
			// Waits in 1 ms sleeps until run has left its loop; the recorder is released only
			// after that, so run never reads a released AudioRecord.
			while (this.isAlive()) {
				try {
					Thread.sleep(1);
				} catch (Exception e) {
				}
			}
			
			if( mAudioRecorder!=null ){
				mAudioRecorder.stop();
				mAudioRecorder.release();
				mAudioRecorder = null;
			}
			
			Log.d(TAG,"wait audio thread to exit#end");
		}

		public void run() {
			Log.d("", "AudioCaptureThread.run");

			byte[] buffer = new byte[640];
			int nLen = buffer.length;
			int ret;
			while (!mExitThread) {
				ret = mAudioRecorder.read(buffer, 0, nLen);
				if( ret > 0 ){
					synchronized(this){
						// A full read is cloned because buffer is reused by the next read; a short
						// read of ret bytes is copied to an array of exactly ret bytes.
						if( ret == nLen ){
							// queue a copy, the buffer is reused by the next read
							mAudioList.add(buffer.clone());
						}else{
							byte[] otherBuffer = new byte[ret];
							System.arraycopy(buffer, 0, otherBuffer, 0, ret);
							mAudioList.add(otherBuffer);
						}
					}
				}else{
					// A read of zero or an error code is logged and followed by a 1 ms pause
					// before the next try.
					Log.w("", "fail read,ret="+ret);
					try {
						Thread.sleep(1);
					} catch (Exception e) {
					}
				}
			}
		}
	}
	
	AudioCaptureThread mAudioCaptureThread;
	/**
	 * Number of callers that want capture; the thread exists while the count is above zero.
	 */
	protected int mAudioCaptureRefCount = 0;
	protected void stopAudioCaptureThread() {
		if (mAudioCaptureThread != null) {
			Log.w(TAG, "stop audio capture");
			mAudioCaptureThread.stopThread();
			mAudioCaptureThread = null;
		}
	}
	
	public void requestStartAudioCapture(){
		// Counts each request, e.g. two requests raise it to 2, and only the first one creates the
		// thread.
		++mAudioCaptureRefCount;
		if( mAudioCaptureRefCount>0 && mAudioCaptureThread==null ){
			Log.w(TAG, "start audio capture");
			mAudioCaptureThread = new AudioCaptureThread();
			mAudioCaptureThread.start();
		}
	}

	public void requestStopAudioCapture(){
		// With the count at 2, one stop leaves capture running; the second brings it to 0 and
		// stops the thread, while a count below 0 is only logged.
		--mAudioCaptureRefCount;
		if( mAudioCaptureRefCount < 0 ){
			Log.w(TAG, "invalid mAudioCaptureRefCount="+mAudioCaptureRefCount);
		}else if( mAudioCaptureRefCount == 0 ){
			stopAudioCaptureThread();
		}
	}
	
	
	public static String getRootPath(){
		return Environment.getExternalStorageDirectory().getPath();
	}
	public static boolean isSDInserted()
	{
		String sdcard = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(sdcard);
	}
}
