/*
 * Plays a device's live or recorded (VOD) video full-screen and gives touch controls for it.
 * onCreate opens a DevConnect for the chosen device, starts live or VOD playback and builds popup
 * panes, and surfaceCreated hands the rendering surface to the shared DevListMan. Device events
 * reach onMsg through the DevConnect callback and usually end in updateUI, which pulls fresh state
 * from the device into the pane widgets. Audio from the device is queued into a background
 * AudioThread. Snapshots come back as BMP files that are converted to JPG. preClose tears
 * everything down and can safely run more than once, because it nulls each resource after
 * releasing it.
 */
package com.mg.p2pmaster;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own surface callback, click and touch listener, and DevConnect callback.
 * That is why one onClick dispatches on view id for every button in every pane.
 */
public class LiveVideoActivity extends SherlockActivity implements SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener, DevConnect.ICallBack {
	static String TAG="LiveVideoActivity";
	/**
	 * Set at the end of onCreate and cleared in preClose, so it is non-null only while a session
	 * is open and playing.
	 */
	public static LiveVideoActivity gLiveVideoActivity=null;
	DevConnect mDevConnect;	
	AudioThread mAudioThread;
	/**
	 * Resolution of the VOD slider: the position is stored as a fraction of 10000. For example,
	 * 2500 means a quarter of the way through.
	 */
	protected final int SEEK_BAR_MAX_VALUE = 10000;
	/**
	 * Base ids for the context menus. Each menu numbers its items consecutively from its base, and
	 * onContextItemSelected tests the bases from highest to lowest with >=, so it depends on the
	 * bases staying in ascending order.
	 */
	protected final int START_ID_PTZ_SPEED = 10;
	protected final int START_ID_LED = 20;
	protected final int START_ID_VIDEO_STREAM = 30;
	protected final int START_ID_VIDEO_EFFECT = 40;
	protected final int START_ID_LIGHT_MODE = 50;

	/**
	 * Talk state the app keeps for itself. updateUI compares it with the device's reported talk
	 * status to detect the Requesting-to-Speaking and Requesting-to-failed transitions.
	 */
	eTalkStatus m_eTalkStatus = eTalkStatus.None;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	
	boolean mTalk=false;
	/**
	 * True only when starting a talk session turned device audio on by itself. OnMicrophone then
	 * turns audio off again when the talk ends, unless the user has pressed the audio button in
	 * the meantime, which clears this flag.
	 */
	boolean mAutoMuteAfterTalk;
	/**
	 * Read when the activity object is constructed, so MainActivity.gMainActivity must already
	 * exist by then.
	 */
	private DevListMan mDevListMan = MainActivity.gMainActivity.mDevListMan;
	PopupWindow mTopPane;
	PopupWindow mBottomPane;
	PopupWindow mColorPane;
	/**
	 * Index of the device in the device list. It comes from the "idx" intent extra and is passed
	 * to DevConnect and DevListMan.
	 */
	int mIdx=0;		
	/**
	 * Stream URL chosen from the stream menu while the connection is being re-established. It is
	 * applied and cleared by onMsg once eRtspMsg_LiveStreamInfoReady arrives, and it stays empty
	 * at all other times.
	 */
	String m_streamUrlSave="";
	Timer	mTimer=null;
	boolean mHasMovedPtzCurrentTouch=false;
	/**
	 * Set after a drag that moved the PTZ, so the click the surface fires on finger-up does not
	 * toggle the panes.
	 */
	boolean mSkipOneClick=false;
	boolean mVod=false;	
	/**
	 * True while the user drags the VOD slider, so periodic progress updates do not move the thumb
	 * under the finger.
	 */
	boolean m_vodSliderTracking=false;
	/**
	 * Set from onMsg when the device reports end of file. The VOD timer thread reads it and closes
	 * the activity.
	 */
	boolean mVodFinished=false;
	SeekBar mVodSeekBar=null;
	Timer	mVodTimer=null;
	
	boolean isVod() {
		return mVod;
	}
	boolean isLive() {
		return !mVod;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try
		{
			requestWindowFeature((long) Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.live_video);
			Bundle bundle = getIntent().getExtras();
			mIdx = bundle.getInt("idx");
			String url=null;
			// A "url" extra selects VOD playback of that URL. Without it, the device's live stream
			// is played.
			if(bundle.containsKey("url")) {
				url=bundle.getString("url");
			}

			mDevConnect=new DevConnect();
			mDevConnect.initialize(mIdx);
			mDevConnect.SetCB(this);
			
			if(url==null)
			{
				mVod=false;
				mDevConnect.SetLiveMode();
				mDevConnect.Play();
			}
			else
			{
				mVod=true;
				mDevConnect.SetStreamUrl(url);
				// This Handler is created inside onCreate, so it is bound to the UI thread's
				// looper. The timer task posts to it so that slider updates run on the UI thread,
				// not on the Timer thread.
				Handler mVodTimerHandler = new Handler() {
		            public void handleMessage(Message msg) {
		                super.handleMessage(msg);
		                // Progress is only queried while the bottom pane, which holds the slider,
		                // is visible.
		                if(mBottomPane!=null && mBottomPane.isShowing())
		                {
		                	updateVodSlider();
		                }
		            }
		        };
		        // Fires immediately and then every 500 ms, until onDestroy cancels it.
		        mVodTimer = new java.util.Timer();
		        mVodTimer.schedule( 
		        	new TimerTask() {
		        		@Override
		        		public void run() {
		        			if(mVodFinished){
		        				Log.w(TAG,"detect vod finish,exit vod UI");
		        				finish();
		        			}
		        			else
		        			{
			                	// The message id is not examined by the handler above; any message
			                	// triggers a slider refresh.
			                	int what = HANDLER_ID.ID_PROCESS_SEARCH_DEV.ordinal();
			          	        Message msg = mVodTimerHandler.obtainMessage( what );
			          	        mVodTimerHandler.sendMessage( msg );
		        			}
		        		}
		        }, 0, 500 );
			}

			// The top pane (mirror/PTZ) and the color pane exist only in live mode. Code that
			// touches them elsewhere must therefore allow them to be null in VOD mode.
			if(isLive()) {
				createTopPane();
				createColorPane();
			}
			// The bottom pane is built in both modes, from a different layout for each, and must
			// exist before updateUI runs, because updateUI looks up widgets inside it.
			createBottomPane();
			// Requests a snapshot to the fixed title path. onSnapAck recognises that path and
			// turns the result into the device's thumbnail instead of a user snapshot.
			snapAsTitlePicture();
			updateUI();
			// Raises the priority of the calling thread.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO); 
			super.onCreate(savedInstanceState);
			mSurfaceView = (SurfaceView) this.findViewById(R.id.live_video);
			SurfaceHolder holder = mSurfaceView.getHolder();
			holder.addCallback(this);
			mSurfaceView.setOnClickListener(this);
			mSurfaceView.setOnTouchListener(this);			
			// Published only after every setup step succeeded. An exception earlier in onCreate
			// leaves it null.
			gLiveVideoActivity=this;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		try
		{
			Log.w(TAG,"###############################################onDestroy");
			// Stops the progress timer before teardown, so its task cannot query a DevConnect that
			// preClose is about to null.
			if(isVod())
			{
				mVodTimer.cancel();
				mVodTimer=null;
			}
			// preClose may already have run from surfaceDestroyed. Its null checks make a second
			// call do nothing.
			preClose();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		super.onDestroy();
	}
		
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.w(TAG,"surfaceChanged");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			Log.w(TAG,"surfaceCreated");
			Surface s=mSurfaceView.getHolder().getSurface();
			// Starts rendering for this device into the new surface. Playback output has nowhere
			// to go until this callback arrives.
			mDevListMan.Play(mIdx, s);
			mSurfaceHolder=holder;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try
		{
			Log.w(TAG,"surfaceDestroyed");						
			// Losing the surface ends the whole session, and the activity closes instead of
			// waiting for a new surface.
			preClose();
			finish();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		try
		{
		    int itemId=v.getId();
			if (itemId == R.id.hmirror) {
				OnHMirror();
			}
			else if (itemId == R.id.vmirror) {
				OnVMirror();
			}
			else if (itemId == R.id.htour) {
				OnHTour();
			}
			else if (itemId == R.id.vtour) {
				OnVTour();
			}
			else if (itemId == R.id.snap) {
				OnSnap();
			}
			else if (itemId == R.id.audio) {
				// A manual audio toggle overrides the automatic one, so ending a talk will not
				// mute audio the user chose to keep.
				mAutoMuteAfterTalk=false;
				this.OnAudio();
				ToastHelper.showMessage(this,mDevConnect.IsAudioEnabled()?R.string.audio_on:R.string.audio_off,Toast.LENGTH_SHORT);
			}
			else if (itemId == R.id.microphone) {
				OnMicrophone();
				ToastHelper.showMessage(this,mTalk?R.string.request_talk:R.string.stop_talk,Toast.LENGTH_SHORT);
			}
			else if (itemId == R.id.ptz_speed||
					itemId == R.id.led||
					itemId == R.id.video_stream||
					itemId == R.id.video_effect||
					itemId == R.id.light_mode)
			{
				// These buttons sit inside popup panes, while the context menus were registered on
				// the activity's own views with the same ids. The lookup here goes through the
				// activity, and the menu opens only when such a view is found.
				View vThis=this.findViewById(itemId);
				if(vThis!=null)
				{
					vThis.showContextMenu();
				}
			}
			else if (itemId == R.id.color) {
				OnVideoColor();
			}
			else if (itemId == R.id.reset_color) {
				OnResetColor();
			}
			else if (itemId == R.id.live_video) {
					// Tapping the surface cycles the panes. The first tap after a PTZ drag is
					// swallowed. Otherwise an open color pane closes, open control panes close,
					// or, when nothing is open, the top and bottom panes open across the full
					// width of the video.
					if(mSkipOneClick)
					{					
						Log.w(TAG,"skip one click");
						mSkipOneClick=false;
					}
					else if(mColorPane!=null&&mColorPane.isShowing())
					{
						mColorPane.dismiss();
					}
					else if(mBottomPane.isShowing())
					{
						if(mTopPane!=null)
							mTopPane.dismiss();
						mBottomPane.dismiss();
					}
					else
					{
						if(mTopPane!=null)
						{
							mTopPane.setWidth(mSurfaceView.getWidth());
							mTopPane.showAtLocation(mSurfaceView, Gravity.TOP, 0, 0);
						}
						// Refreshes the slider before showing the pane, so it does not appear with
						// a stale position until the next 500 ms tick.
						if(isVod())
							updateVodSlider();
						mBottomPane.setWidth(mSurfaceView.getWidth());
						mBottomPane.showAtLocation(mSurfaceView, Gravity.BOTTOM, 0, 0);
					}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	protected SeekBar.OnSeekBarChangeListener mColorSeekBarHandler = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		// Color changes are sent only when a drag ends, never while it is in progress. All four
		// values are sent together, read from the sliders at that moment.
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

			try {
				View v=mColorPane.getContentView();
				int brightness=((SeekBar)v.findViewById(R.id.brightness)).getProgress();
				int contrast=((SeekBar)v.findViewById(R.id.contrast)).getProgress();
				int hue=((SeekBar)v.findViewById(R.id.hue)).getProgress();
				int saturation=((SeekBar)v.findViewById(R.id.saturation)).getProgress();
				// One "key=value\r\n" line per setting. For example, brightness 100 with the
				// others at 128 gives
				// "brightness=100\r\ncontrast=128\r\nhue=128\r\nsaturation=128\r\n".
				String param=String.format("brightness=%d\r\n", brightness)+
							String.format("contrast=%d\r\n", contrast)+
							String.format("hue=%d\r\n", hue)+
							String.format("saturation=%d\r\n", saturation);
				mDevConnect.SetVideoColor(param);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	protected SeekBar.OnSeekBarChangeListener mVodSeekBarHandler = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			Log.w(TAG,"vod onStartTrackingTouch");
			m_vodSliderTracking=true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Log.w(TAG,"vod onStopTrackingTouch");

			try {
				// The flag set in onStartTrackingTouch guards against a stop without a matching
				// start, so seeking happens only for a real drag.
				if(m_vodSliderTracking)
				{
					m_vodSliderTracking=false;				
					String vodInfo=mDevConnect.GetVodProgressInfo();
					TextProtocol tp=new TextProtocol();
					tp.Parse(vodInfo);
					int totalDuration=tp.GetInt("totalDuration");
					// Slider position as a fraction of its maximum. For example, 5000 of 10000
					// gives 0.5.
					double percent=mVodSeekBar.getProgress()*1.0/mVodSeekBar.getMax();
					// Durations from the device are divided by 90000 to get seconds. A
					// totalDuration of 5400000 is 60 s, so 0.5 of it seeks to 30 s.
					double second=totalDuration*1.0*percent/90000.0;
					Log.w(TAG,"seek to second="+second);
					mDevConnect.Seek(second);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};	
	
	protected void createColorPane() {
		try
		{
			if(mColorPane==null)
			{
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				mColorPane = new PopupWindow(this);
			
				View popView = layoutInflater.inflate(R.layout.color_pane, null);
				mColorPane.setContentView(popView);
				
				// Fixed pixel height. The width is set each time the pane is shown, in
				// OnVideoColor, as half the video width.
				mColorPane.setHeight(280);
				mColorPane.dismiss();

				View v=mColorPane.getContentView();
				Button btn=(Button)v.findViewById(R.id.reset_color);
				btn.setText(R.string.reset_color);
				btn.setOnClickListener(this);
				SeekBar sb=(SeekBar)v.findViewById(R.id.brightness);
				sb.setOnSeekBarChangeListener(mColorSeekBarHandler);
				sb=(SeekBar)v.findViewById(R.id.contrast);
				sb.setOnSeekBarChangeListener(mColorSeekBarHandler);
				sb=(SeekBar)v.findViewById(R.id.hue);
				sb.setOnSeekBarChangeListener(mColorSeekBarHandler);
				sb=(SeekBar)v.findViewById(R.id.saturation);
				sb.setOnSeekBarChangeListener(mColorSeekBarHandler);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	protected void createTopPane() {
		if(mTopPane==null)
		{
			try
			{
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				mTopPane = new PopupWindow(this);
			
				View popView = layoutInflater.inflate(R.layout.top_pane, null);
				mTopPane.setContentView(popView);
				
				// Gives the initial width. onClick resets it to the video width before each
				// showing, because the view may not have been laid out yet at this point.
				View v = this.findViewById(R.id.live_video);
				mTopPane.setWidth(v.getWidth());
				mTopPane.setHeight(64);

			    popView.setBackgroundColor(Color.BLACK);
			    popView.getBackground().setAlpha(50);
			    popView.findViewById(R.id.hmirror).setOnClickListener(this);
				popView.findViewById(R.id.vmirror).setOnClickListener(this);
			    popView.findViewById(R.id.htour).setOnClickListener(this);
			    popView.findViewById(R.id.vtour).setOnClickListener(this);
			    v=popView.findViewById(R.id.ptz_speed);
			    v.setOnClickListener(this);
			    Button btn=(Button)v;
			    btn.setText(R.string.ptz_speed);
			    v = this.findViewById(R.id.ptz_speed);

			    // Context menus are registered on the activity's view with this id, not on the
			    // popup button. onClick relies on this when it calls showContextMenu through the
			    // activity.
			    this.registerForContextMenu(v);
			    mTopPane.dismiss();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	protected void createBottomPane() {
		if(mBottomPane==null)
		{
			try
			{
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				mBottomPane = new PopupWindow(this);
			
				// The VOD layout omits the live-only controls. This is why their listeners below
				// are wired only in live mode.
				View popView = layoutInflater.inflate(isLive()?R.layout.bottom_pane:R.layout.bottom_pane_vod, null);
				mBottomPane.setContentView(popView);
				
				View v = this.findViewById(R.id.live_video);
				if(mTopPane!=null)
					mTopPane.setWidth(v.getWidth());
				mBottomPane.setHeight(64);

			    popView.setBackgroundColor(Color.BLACK);
			    popView.getBackground().setAlpha(50);
			    // The microphone button exists only in the live layout.
			    if(isLive())
			    	popView.findViewById(R.id.microphone).setOnClickListener(this);
			    popView.findViewById(R.id.audio).setOnClickListener(this);
			    popView.findViewById(R.id.snap).setOnClickListener(this);
			    if(isLive())
			    {
				    popView.findViewById(R.id.led).setOnClickListener(this);
				    v=this.findViewById(R.id.led);
				    this.registerForContextMenu(v);
	
				    popView.findViewById(R.id.video_stream).setOnClickListener(this);
				    v=this.findViewById(R.id.video_stream);
				    this.registerForContextMenu(v);
				    
				    v=popView.findViewById(R.id.video_effect);
				    v.setOnClickListener(this);
				    Button btn=(Button)v;
				    String text=getString(R.string.video_effect);
				    btn.setText(text);
				    v=this.findViewById(R.id.video_effect);
				    this.registerForContextMenu(v);
	
				    popView.findViewById(R.id.light_mode).setOnClickListener(this);
				    v=this.findViewById(R.id.light_mode);
				    this.registerForContextMenu(v);

				    v=popView.findViewById(R.id.color);
				    v.setOnClickListener(this);
				    btn=(Button)v;
				    btn.setText(R.string.video_color);
				    v=this.findViewById(R.id.color);
				    this.registerForContextMenu(v);
			    }

			    // Both layouts are expected to contain this slider. In live mode it is configured
			    // but never refreshed, because updateVodSlider runs only for VOD.
			    mVodSeekBar=(SeekBar)mBottomPane.getContentView().findViewById(R.id.seek);
			    mVodSeekBar.setMax(SEEK_BAR_MAX_VALUE);
			    mVodSeekBar.setOnSeekBarChangeListener(mVodSeekBarHandler);
			    
			    mBottomPane.dismiss();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				Log.v("Himi", "onConfigurationChanged_ORIENTATION_LANDSCAPE");
			else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				Log.v("Himi", "onConfigurationChanged_ORIENTATION_PORTRAIT");
		} catch (Exception e) {
		}
	}

	protected void OnHMirror()
	{
		// Mirroring is set as a pair, so each toggle reads both current flags and flips only one
		// of them.
		boolean hmirror=mDevConnect.IsHMirror();
		boolean vmirror=mDevConnect.IsVMirror();
		mDevConnect.SetMirror(!hmirror, vmirror);
	}
	protected void OnVMirror()
	{
		boolean hmirror=mDevConnect.IsHMirror();
		boolean vmirror=mDevConnect.IsVMirror();
		mDevConnect.SetMirror(hmirror, !vmirror);
	}
	
	protected void OnHTour()
	{
		MovePtz("leftright");
	}
	
	protected void OnVTour()
	{
		MovePtz("updown");
	}
	
	protected void OnSnap()
	{
		try
		{
			if(!canSnap())
			{
				ToastHelper.showMessage(this, R.string.need_insert_sd,Toast.LENGTH_LONG);
				return ;
			}
			String filepath="",param="";
			// Colons are replaced by underscores in the time part because the result becomes a
			// file name. The device writes the BMP, and onSnapAck later converts it to JPG.
			SimpleDateFormat   sdf   =   new   SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
			String tm=sdf.format(new Date());
			filepath   =   String.format("%s/P2PMaster/snap/%s.bmp",MainActivity.getRootPath(),tm);
			param = String.format("filepath=%s\r\n",filepath);
			ToastHelper.showMessage(this, R.string.start_snap, Toast.LENGTH_SHORT);
			mDevConnect.Snap(param);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	protected void OnAudio()
	{
		try
		{
			// Toggles from the device's current audio state, not from whether the playback thread
			// exists. Enabling starts the thread that plays queued PCM, and disabling stops it and
			// releases its AudioTrack.
			boolean enable=!mDevConnect.IsAudioEnabled();
			this.mDevConnect.EnableAudio(enable);		
			if(enable)
			{
				// The null check keeps a second enable from starting a second playback thread.
				if(mAudioThread==null)
				{
					mAudioThread=new AudioThread();
					mAudioThread.start();
				}
			}
			else
			{
				stopAudioThread();
			}
			updateUI();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	protected void stopAudioThread()
	{
		if(mAudioThread!=null)
		{
			mAudioThread.stopThread();
			mAudioThread=null;
		}
	}
	
	protected void OnMicrophone()
	{
		try {
			// Pressing again while a request is pending counts as stopping. The device is told to
			// stop even if talking never started.
			mTalk= !mTalk;
			if (mTalk) {
				m_eTalkStatus = eTalkStatus.Requesting;
				mDevConnect.RequestStartTalk();
			} else {
				mDevConnect.RequestStopTalk();
				// Local audio capture was started only when the device confirmed Speaking, so it
				// is stopped only in that state.
				if(m_eTalkStatus == eTalkStatus.Speaking)
					{
						MainActivity.gMainActivity.requestStopAudioCapture();
						m_eTalkStatus = eTalkStatus.None;
					}
				// Reverts the audio that updateUI switched on automatically when the talk started,
				// leaving audio as it was before the talk.
				if(mAutoMuteAfterTalk)
				{
					mAutoMuteAfterTalk=false;
					if(mDevConnect.IsAudioEnabled())
						this.OnAudio();
				}
				
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void OnVideoColor()
	{
		try
		{
			// Reachable only from the color button, which is wired only in live mode, so both
			// panes exist here. They are hidden because the color pane opens at the same bottom
			// edge.
			mTopPane.dismiss();
			mBottomPane.dismiss();
			
			
			mColorPane.setWidth(mSurfaceView.getWidth()/2);
			mColorPane.showAtLocation(mSurfaceView, Gravity.BOTTOM, 0, 0);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	protected void OnResetColor()
	{
		try
		{			
				// 128 is near the middle of the 0–255 range that updateUI gives each color slider.
				int brightness=128;
				int contrast=128;
				int hue=128;
				int saturation=128;
				String param=String.format("brightness=%d\r\n", brightness)+
							String.format("contrast=%d\r\n", contrast)+
							String.format("hue=%d\r\n", hue)+
							String.format("saturation=%d\r\n", saturation);
				mDevConnect.SetVideoColor(param);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Absolute difference, used for the drag threshold.
	 */
	float ABS(float a,float b)
	{
		return a>b?a-b:b-a;
	}
	float mSaveX=0,mSaveY=0;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(isLive())
		{
			float x = event.getX();
		        float y = event.getY();
		        int action=event.getAction();
		        switch(action)
		        {
		        // Each gesture starts fresh: the touch-down point becomes the reference for
		        // measuring the drag.
		        case MotionEvent.ACTION_DOWN:
		            mSaveX = x;
		            mSaveY = y;
		            mHasMovedPtzCurrentTouch=false;
		            break;
		        // A drag that moved the PTZ must be followed by "stop", or the device keeps
		        // turning. mSkipOneClick keeps the matching click from toggling the panes.
		        case MotionEvent.ACTION_UP:
		        	{
		        		if(mHasMovedPtzCurrentTouch)
		        		{
		        			MovePtz("stop");
		        			mHasMovedPtzCurrentTouch=false;
		        			mSkipOneClick=true;
		        		}
		        	}
		            break;
		        case MotionEvent.ACTION_MOVE:
		        	{
		        		if(!mHasMovedPtzCurrentTouch)
		        		{
			        		// Only the first movement of 10 px or more in a gesture sends a
			        		// direction. After that, the flag blocks further commands until
			        		// finger-up. Horizontal movement is checked first. For example, a move
			        		// of 15 px right and 12 px down sends only "left", because the finger
			        		// moved to a larger x.
			        		float deltaX=ABS(mSaveX,x),deltaY=ABS(mSaveY,y);
			        		float delta=10;
			        		if(deltaX>=delta)
			        		{
			        			if(mSaveX<x)
			        			{
			        				MovePtz("left");
			        				mHasMovedPtzCurrentTouch=true;
			        			}
			        			else
			        			{
			        				MovePtz("right");
			        				mHasMovedPtzCurrentTouch=true;
			        			}
			        		}
			        		else if(deltaY>=delta)
			        		{
			        			if(mSaveY<y)
			        			{
			        				MovePtz("up");
			        				mHasMovedPtzCurrentTouch=true;
			        			}
			        			else
			        			{
			        				MovePtz("down");
			        				mHasMovedPtzCurrentTouch=true;
			        			}
			        		}
		        		}
		        	}
		            
		            break;
	        	}
		}
		return super.onTouchEvent(event);
	}

	void MovePtz(String dir)
	{
		Log.w(TAG,"MovePtz,dir="+dir);
		mDevConnect.MovePtz(dir);
	}

	
	@Override  
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Each menu marks the device's current setting with "(*)" by comparing its index with the
		// item index.
		int id=v.getId();
		if(id==R.id.ptz_speed)
		{
			int [] arr={R.string.SLOWEST,R.string.SLOW,R.string.NORMAL,R.string.FAST,R.string.FASTEST};
			int curIdx=mDevConnect.GetPtzSpeed();
			// The device's speed is 1-based and menu items are 0-based. Speed 3 becomes index 2,
			// which marks NORMAL. onContextItemSelected adds 1 back.
			curIdx--;
			for(int i=0;i<arr.length;i++)
			{
				String title=getText(arr[i]).toString();
				if(i==curIdx)
					title+="(*)";
				menu.add(0, START_ID_PTZ_SPEED+i, i, title);  
			}
		}
		else if(id==R.id.led)
		{
			int [] arr={R.string.AUTO_MODE,R.string.ON,R.string.OFF};
			// Auto mode takes precedence over on/off, matching the order in which
			// onContextItemSelected decodes index 0 as auto.
			int curIdx=0;
			if(mDevConnect.IsLedAutoMode())
				curIdx=0;
			else if(mDevConnect.IsLedOn())
				curIdx=1;
			else
				curIdx=2;
			for(int i=0;i<arr.length;i++)
			{
				String title=getText(arr[i]).toString();
				if(i==curIdx)
					title+="(*)";
				menu.add(0, START_ID_LED+i, i, title);  
			}
		}
		else if(id==R.id.video_stream)
		{
			// Only streams of H.264 devices are listed, numbered consecutively across devices.
			// onContextItemSelected repeats the same walk so that a menu index maps back to the
			// same stream.
			String info=mDevConnect.GetLiveStreamInfo();
			String curUrl=mDevConnect.GetCurLiveStream();
			LiveStreamInfo si=new LiveStreamInfo();
			si.parse(info);
			int idx=0,devCount=si.getDevCount();
			for(int devIdx=0;devIdx<devCount;devIdx++)
			{
				if(!si.isH264Dev(devIdx))
					continue;
				int streamCount=si.getDevStreamCount(devIdx);
				for(int streamIdx=0;streamIdx<streamCount;streamIdx++)
				{
					String name=si.getDevStreamName(devIdx,streamIdx),url=si.getDevStreamUrl(devIdx,streamIdx);
					// The current stream is marked by exact URL match.
					String title=String.format("%s%s",name,curUrl.compareTo(url)==0?"(*)":"");
					menu.add(0, START_ID_VIDEO_STREAM+idx, idx, title);  
					idx++;
				}
			}
		}
		else if(id==R.id.video_effect)
		{
			String bpsInfo=mDevConnect.GetBpsInfo();
			Log.w(TAG,"bpsInfo="+bpsInfo);
			int [] arr={R.string.BEST_QUALITY,R.string.BETTER_QUALITY,R.string.NORMAL_QUALITY,R.string.SMOOTH,R.string.BEST_SMOOTH};
			TextProtocol tp=new TextProtocol();
			tp.Parse(bpsInfo);
			// The marked item is the position of the device's current bitrate name in its own
			// comma-separated list. If the name is absent, curIdx stays -1 and nothing is marked.
			String curBpsName=tp.GetString("curBpsName");
			String bpsNameList=tp.GetString("bpsNameList");
			String[] szArr=bpsNameList.split(",");
			int curIdx=-1;
			for(int i=0;i<szArr.length;i++)
			{
				if(szArr[i].compareTo(curBpsName)==0)
				{
					curIdx=i;
					break;
				}
			}
			for(int i=0;i<arr.length;i++)
			{
				String title=getText(arr[i]).toString();
				if(i==curIdx)
					title+="(*)";
				menu.add(0, START_ID_VIDEO_EFFECT+i, i, title);  
			}
		}
		else if(id==R.id.light_mode)
		{
			int [] arr={R.string.OUTDOOR,R.string.HZ50,R.string.HZ60};
			int curIdx=0;
			int mode=mDevConnect.GetLightMode();
			// Values other than 50 or 60 keep index 0, the outdoor entry.
			if(mode==50)
				curIdx=1;
			else if(mode==60)
				curIdx=2;
			for(int i=0;i<arr.length;i++)
			{
				String title=getText(arr[i]).toString();
				if(i==curIdx)
					title+="(*)";
				menu.add(0, START_ID_LIGHT_MODE+i, i, title);  
			}
		}
	}
	
	public boolean onContextItemSelected(MenuItem item) {
		int id=item.getItemId();
		// Bases are tested highest first, so each id lands in the range whose base it last passed.
		// For example, id 32 fails 50 and 40 and is decoded as stream item 2.
		if(id>=START_ID_LIGHT_MODE)
		{
			int idx=id-START_ID_LIGHT_MODE;
			int mode=0;
			if(idx==1)
				mode=50;
			else if(idx==2)
				mode=60;
			mDevConnect.SetLightMode(mode);
		}
		else if(id>=START_ID_VIDEO_EFFECT)
		{
			// Menu indexes 0–4 map in order to these bitrate names sent to the device.
			int idx=id-START_ID_VIDEO_EFFECT;
			if(idx>=0&&idx<=4)
			{
				String [] arr={"max","big","normal","small","min"};
				this.mDevConnect.SetBps(arr[idx]);
			}
		}
		else if(id>=START_ID_VIDEO_STREAM)
		{
			int idx=id-START_ID_VIDEO_STREAM;
			// Repeats the filtering walk from onCreateContextMenu to find the URL for the chosen
			// index. The new URL is not applied here: it is saved, the connection is dropped, and
			// onMsg applies it once the device reports that stream info is ready again.
			String info=mDevConnect.GetLiveStreamInfo();
			LiveStreamInfo si=new LiveStreamInfo();
			si.parse(info);
			int idx2=0,devCount=si.getDevCount();
			for(int devIdx=0;devIdx<devCount;devIdx++)
			{
				if(!si.isH264Dev(devIdx))
					continue;
				int streamCount=si.getDevStreamCount(devIdx);
				for(int streamIdx=0;streamIdx<streamCount;streamIdx++)
				{
					String url=si.getDevStreamUrl(devIdx,streamIdx);
					if(idx==idx2)
					{
						m_streamUrlSave=url;
						this.mDevConnect.Disconnect();
						this.updateUI();
						return true;
					}
					idx2++;
				}
			}
		}
		else if(id>=START_ID_LED)
		{
			int idx=id-START_ID_LED;
			boolean autoMode,ledOn=false;
			// Index 0 is auto mode, index 1 is on, and index 2 is off (neither auto nor on).
			if(idx==0)
				autoMode=true;
			else
				autoMode=false;
			if(idx==1)
				ledOn=true;
			mDevConnect.SetLed(ledOn, autoMode);
		}
		else if(id>=START_ID_PTZ_SPEED)
		{
			int idx=id-START_ID_PTZ_SPEED;
			// Menu index 0–4 becomes speed 1–5, the inverse of the decrement in
			// onCreateContextMenu.
			int speed=idx+1;
			mDevConnect.SetPtzSpeed(speed);
		}
		return true;
	};

	@Override
	public void onMsg(String msgText) {
		try
		{
			TextProtocol tp=new TextProtocol();
			tp.Parse(msgText);
			String msg=tp.GetString("msg");
			Log.w(TAG,"apk get msgText="+msgText+",msg="+msg);

			// Messages are text-protocol records with a "msg" field. Snapshot acks and end-of-file
			// are handled on their own, and every other message triggers a UI refresh.
			if(msg.compareTo("snapAck")==0)
			{
				int error=tp.GetInt("error");
				String filepath=tp.GetString("filepath");
				this.onSnapAck(error, filepath);
			}
			else if(msg.compareTo("eRtspMsg_VodEndOfFile")==0)
			{
				this.mVodFinished=true;
			}
			else
			{
				// Completes a stream switch started from the stream menu. The saved URL is applied
				// once and then cleared, so later ready messages leave the stream alone.
				if(!m_streamUrlSave.isEmpty()&&msg.compareTo("eRtspMsg_LiveStreamInfoReady")==0)
				{
					this.mDevConnect.SetStreamUrl(m_streamUrlSave);
					m_streamUrlSave="";
				}
				// Takes a new thumbnail each time the device starts working, for example after a
				// reconnect.
				if(msg.compareTo("eRtspMsg_StartWorking")==0)
				{
						snapAsTitlePicture();
				}
				updateUI();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	protected void updateUI()
	{
		try
		{
			String devInfo=mDevListMan.GetDevInfo(mIdx);
			TextProtocol tp=new TextProtocol();
			tp.Parse(devInfo);
			String status=tp.GetString("status");
			View progress=this.findViewById(R.id.progress);
			// While the device is not online, the spinner shows and every control is disabled.
			// Most ids belong to only one pane, and ids absent from the current layout are ignored
			// by enableCtrl.
			if(status.compareTo("eDeviceStatus_Online")!=0)
			{
				progress.setVisibility(View.VISIBLE);
				boolean enable=false;
				this.enableCtrl(R.id.hmirror, enable);
				this.enableCtrl(R.id.vmirror, enable);
				this.enableCtrl(R.id.htour, enable);
				this.enableCtrl(R.id.vtour, enable);
				this.enableCtrl(R.id.ptz_speed, enable);
				this.enableCtrl(R.id.snap, enable);
				this.enableCtrl(R.id.audio, enable);
				this.enableCtrl(R.id.microphone, enable);
				this.enableCtrl(R.id.led, enable);
				this.enableCtrl(R.id.video_stream, enable);
				this.enableCtrl(R.id.video_effect, enable);
				this.enableCtrl(R.id.light_mode, enable);
				this.enableCtrl(R.id.color, enable);
				this.enableCtrl(R.id.brightness, enable);
				this.enableCtrl(R.id.contrast, enable);
				this.enableCtrl(R.id.hue, enable);
				this.enableCtrl(R.id.saturation, enable);
			}
			else
			{
				progress.setVisibility(View.INVISIBLE);
				// Configuration controls follow the device's "videocfg" permission and movement
				// controls follow "ptz". Snapshot, audio and microphone are always enabled once
				// the device is online.
				boolean enable=mDevConnect.IsAuthAction("videocfg");
				this.enableCtrl(R.id.hmirror, enable);
				this.enableCtrl(R.id.vmirror, enable);
				if(isLive())
				{
					this.enableCtrl(R.id.led, enable);
					this.enableCtrl(R.id.video_stream, enable);
					this.enableCtrl(R.id.video_effect, enable);
					this.enableCtrl(R.id.light_mode, enable);
					this.enableCtrl(R.id.color, enable);
					this.enableCtrl(R.id.brightness, enable);
					this.enableCtrl(R.id.contrast, enable);
					this.enableCtrl(R.id.hue, enable);
					this.enableCtrl(R.id.saturation, enable);
				}
	
				enable=mDevConnect.IsAuthAction("ptz");
				this.enableCtrl(R.id.htour, enable);
				this.enableCtrl(R.id.vtour, enable);
				this.enableCtrl(R.id.ptz_speed, enable);
				
				enable=true;
				this.enableCtrl(R.id.snap, enable);
				this.enableCtrl(R.id.audio, enable);
				if(isLive())
					this.enableCtrl(R.id.microphone, enable);
				
				if(isLive())
				{
					boolean value=mDevConnect.IsHMirror();
					this.checkCtrl(R.id.hmirror, value);
				    value=mDevConnect.IsVMirror();
				    this.checkCtrl(R.id.vmirror, value);
				}
			    
			    // The audio button shows as pressed while the playback thread exists, not
			    // according to the device's audio flag.
			    boolean check=mAudioThread!=null;
			    this.checkCtrl(R.id.audio, check);
			    if(isLive())
			    {
				    check=mTalk;
				    this.checkCtrl(R.id.microphone, check);
	
				    // Live only: the LED icon, resolution label, light-mode label and color
				    // sliders are re-read from the device on every refresh.
				    ImageButton btn=(ImageButton)mBottomPane.getContentView().findViewById(R.id.led);
				    boolean on=mDevConnect.IsLedOn();
				    btn.setImageResource(on?R.drawable.led_on:R.drawable.led_off);
				    
				    String szVideo=mDevConnect.GetVideoSize();
				    TextProtocol tp1=new TextProtocol();
				    tp1.Parse(szVideo);
				    // Resolutions without a known name show as "-".
				    int w=tp1.GetInt("width"),h=tp1.GetInt("height");
				    String desc=getVideoSizeDesc(w,h);
				    Button btn1=(Button)mBottomPane.getContentView().findViewById(R.id.video_stream);
				    btn1.setText(desc);
				    
				    int freq=mDevConnect.GetLightMode();
				    int resId=R.string.OUTDOOR;
				    if(freq==50)
				    	resId=R.string.HZ50;
				    else if(freq==60)
				    	resId=R.string.HZ60;
				    Button btn2=(Button)mBottomPane.getContentView().findViewById(R.id.light_mode);
				    btn2.setText(resId);				 
				    
				    String param=mDevConnect.GetVideoColor();
				    TextProtocol tp2=new TextProtocol();
				    tp2.Parse(param);
				    int brightness=tp2.GetInt("brightness");
				    int contrast=tp2.GetInt("contrast");
				    int hue=tp2.GetInt("hue");
				    int saturation=tp2.GetInt("saturation");
				    SeekBar seekbar;
				    String title;
				    View v=mColorPane.getContentView();
				    TextView tv;
				    
				    title=String.format("%s(%d)",getString(R.string.brightness),brightness);
				    tv=(TextView)v.findViewById(R.id.text_brightness);
				    tv.setText(title);
				    seekbar=(SeekBar)v.findViewById(R.id.brightness);
				    // Sliders run 0–255. Setting progress from code does not send anything to the
				    // device, because the color listener acts only in onStopTrackingTouch.
				    seekbar.setMax(255);
				    seekbar.setProgress(brightness);		
				    
				    title=String.format("%s(%d)",getString(R.string.contrast),contrast);
				    tv=(TextView)v.findViewById(R.id.text_contrast);
				    tv.setText(title);
				    seekbar=(SeekBar)v.findViewById(R.id.contrast);
				    seekbar.setMax(255);
				    seekbar.setProgress(contrast);		
				    
				    title=String.format("%s(%d)",getString(R.string.hue),hue);
				    tv=(TextView)v.findViewById(R.id.text_hue);
				    tv.setText(title);
				    seekbar=(SeekBar)v.findViewById(R.id.hue);
				    seekbar.setMax(255);
				    seekbar.setProgress(hue);		
				    
				    title=String.format("%s(%d)",getString(R.string.saturation),saturation);
				    tv=(TextView)v.findViewById(R.id.text_saturation);
				    tv.setText(title);
				    seekbar=(SeekBar)v.findViewById(R.id.saturation);
				    seekbar.setMax(255);
				    seekbar.setProgress(saturation);		
				    			    
				    
				    // The status before this refresh is kept so that the one-time actions below
				    // fire only on the transition out of Requesting.
				    eTalkStatus statusSave = m_eTalkStatus;
					String status1=mDevConnect.GetTalkStatus();
					Log.w(TAG,"talk status="+status1);			
					// While the device still reports Requesting, the local state is left
					// unchanged.
					if(status1.compareTo("eSpeakStatus_Requesting")!=0)
					{
				       	if(status1.compareTo("eSpeakStatus_Speaking")==0)
						{
				       		m_eTalkStatus = eTalkStatus.Speaking;

				       		// Confirmation of a talk request: local capture starts, and if audio
				       		// was off it is switched on, with mAutoMuteAfterTalk noting that
				       		// OnMicrophone must switch it off again.
				       		if(statusSave == eTalkStatus.Requesting)
				       		{
				       			ToastHelper.showMessage(this, R.string.start_talk, Toast.LENGTH_LONG);
								MainActivity.gMainActivity.requestStartAudioCapture();
								if(!mDevConnect.IsAudioEnabled())
								{
									mAutoMuteAfterTalk=true;
									this.OnAudio();
								}
					       	}
						}
						else
						{
							// Any status other than Requesting or Speaking counts as no talk. It
							// is reported as a failure only if a request was pending.
							m_eTalkStatus = eTalkStatus.None;
							if(statusSave == eTalkStatus.Requesting)
								ToastHelper.showMessage(this, R.string.request_talk_fail, Toast.LENGTH_LONG);
						}
					}
			    }
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Searches the top, bottom and color panes in that order and enables only the first view found
	 * with the id. An id found in no pane is ignored.
	 */
	protected void enableCtrl(int resId,boolean enabled) {
		try
		{
			View v;
			if(mTopPane!=null)
			{
				View pane=mTopPane.getContentView();
				if(pane!=null)
				{
					v=pane.findViewById(resId);
					if(v!=null)
					{
						v.setEnabled(enabled);
						return ;
					}
				}
			}
			
			{
				View pane=mBottomPane.getContentView();
				if(pane!=null)
				{
					v=pane.findViewById(resId);
					if(v!=null)
					{
						v.setEnabled(enabled);
						return;
					}
				}
			}
			if(mColorPane!=null)
			{
				View pane=mColorPane.getContentView();
				if(pane!=null)
				{
					v=pane.findViewById(resId);
					if(v!=null)
					{
						v.setEnabled(enabled);
						return;
					}
				}
			}
		    
	    }
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the checked state by tinting the button background green, fully opaque when checked
	 * and fully transparent otherwise. Only the top and bottom panes are searched, and the
	 * background must be a StateListDrawable, or the cast fails and the exception is caught.
	 */
	protected void checkCtrl(int resId,boolean check) {
		if(mBottomPane!=null)
		{
			try
			{
				View v=null;
				
				if(mTopPane!=null)
					v=mTopPane.getContentView().findViewById(resId);
				if(v==null)
					v=mBottomPane.getContentView().findViewById(resId);
				if(v==null)
					Log.w(TAG,"no find control id="+resId);
				else
				{
					StateListDrawable  drwBackgroundSend = (StateListDrawable )v.getBackground();    
				    int a = check?255:0, r = 0, g = 255, b = 0;     
				    PorterDuffColorFilter tintGreen = new PorterDuffColorFilter(Color.argb(a, r, g, b), PorterDuff.Mode.SRC_ATOP);         
				    drwBackgroundSend.setColorFilter(tintGreen); 
				}
		    }
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Maps exact pixel sizes to short labels: 640×480 gives "VGA", and any other size gives "-".
	 */
	String getVideoSizeDesc(int w,int h)
	{
		String desc="-";
		if(w==1280&&h==720)
			desc="720P";
		else if(w==640&&h==480)
			desc="VGA";
		else if(w==320&&h==240)
			desc="QVGA";
		else if(w==160&&h==120)
			desc="QQVGA";
		return desc;
	}
	
	/**
	 * Plays device audio. Process adds PCM buffers to a list, and run removes them in arrival
	 * order and writes them to an AudioTrack. Both sides lock the thread object, so the list is
	 * never touched by two threads at once.
	 */
	private class AudioThread extends Thread
	{
        private AudioTrack mAudioTrack = null;
        private boolean mExitThread=false;
        /**
         * FIFO of PCM buffers waiting to be played. It grows without limit if buffers arrive
         * faster than they are played.
         */
        public List<byte[]> mAudioList=new ArrayList<byte[]>();
        
        public AudioThread()
        {
        	super();
        	initAudioTrack();
    		mExitThread=false; 
        }
        public void addAudio(byte[] pcm) {
            synchronized (this) {
            		mAudioList.add(pcm);     
            }
        }
        int initAudioTrack() {
            if (mAudioTrack == null) {
            		// 8000 Hz, mono, 16-bit PCM in streaming mode, with the smallest buffer the
            		// platform allows. The track is created only if that size comes back positive.
            		int mMinBufSize = AudioTrack.getMinBufferSize(8000,
            	            AudioFormat.CHANNEL_CONFIGURATION_MONO,
            	            AudioFormat.ENCODING_PCM_16BIT);
                if (mMinBufSize > 0) {
                    mAudioTrack = new AudioTrack(
                            AudioManager.STREAM_MUSIC, 8000,
                            AudioFormat.CHANNEL_CONFIGURATION_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            mMinBufSize,
                            AudioTrack.MODE_STREAM);
                    mAudioTrack.play();
                }
            }
            return 0;
        }
    public void stopThread(){	
    	{
    		// Asks run to leave its loop, then busy-waits in 1 ms steps until the thread has
    		// ended. Only after that is the track released, so a write in progress never meets a
    		// released track.
    		mExitThread=true; 
   		Log.d(TAG,"wait audio thread to exit#begin");
		while(AudioThread.this.isAlive())
		{
			try
			{
				Thread.sleep(1);
			}
			catch(Exception e)
			{
			}
		}
		if(mAudioTrack!=null)
		{
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack=null;
		}
		Log.d(TAG,"wait audio thread to exit#end");
    	}
    }
	/**
	 * Polls the queue. When it is empty, run sleeps 1 ms and checks the exit flag again, so
	 * stopThread is honoured within a few milliseconds even with no audio arriving.
	 */
	public void run()
	{
		while(true)
		{
			if(mExitThread)
				break;
			byte[] pcm=null;
			// The lock is held only while a buffer is removed. The blocking write below runs
			// outside it, so addAudio is not held up by playback.
			synchronized(this)
			{
				if(!mAudioList.isEmpty())
				{
					pcm=mAudioList.remove(0);
				}
			}
			if(pcm==null)
			{
				try
				{
					Thread.sleep(1);
				}
				catch(Exception e)
				{
				}
				continue;
			}
			int len=pcm.length;
			mAudioTrack.write(pcm, 0, len);
		}		
	}
	}
	
	
	/**
	 * Returns 0 on success and -1 on failure. If the BMP cannot be decoded, bmp is null and the
	 * compress call throws inside the try, so that case also returns -1. The JPG uses quality 80.
	 */
	protected static int convertBmp2JpgFile(String bmpFilePath,String jpgFilePath) 
	{   
		int ret=0;
	
		Bitmap bmp = BitmapFactory.decodeFile(bmpFilePath);
		File file = new  File(jpgFilePath); 
		
		try (FileOutputStream   fos   =   new   FileOutputStream(file))
		{   
		     bmp.compress(Bitmap.CompressFormat.JPEG,   80,   fos);   
		} 
		catch   (Exception   e)   
		{   
			Log.w(TAG,"fail to save file");
			e.printStackTrace();
			ret=-1;
		} 
		
		return ret;
	}     
	/**
	 * Fixed location for thumbnail snapshots. onSnapAck tells thumbnails apart from user snapshots
	 * by comparing against this exact string.
	 */
	String getTitlePicturePath()
	{                 
		String titlePath   = String.format("%s/P2PMaster/title.bmp",MainActivity.getRootPath());
		return titlePath;
	}
	/**
	 * error is the device's result, where 0 means the BMP was written. A failed conversion changes
	 * it to -1. The BMP is deleted once conversion has been tried, whether or not it succeeded.
	 */
	protected void onSnapAck(int error,String filepath)
	{
		try
		{
			// Decided from the original .bmp path, before the extension is swapped to .jpg.
			boolean titlePicture=(filepath.compareTo(getTitlePicturePath()))==0;
			String jpgFilePath=filepath.replace(".bmp", ".jpg");
			if(error==0)
			{
				int ret=convertBmp2JpgFile(filepath, jpgFilePath);
				if(ret!=0)
					error=-1;
				File delFile=new File(filepath);
		        if(delFile.exists())
		        {
		        	delFile.delete();
		        }
			}
			
			// Thumbnail results are never shown to the user, and a failed thumbnail is silently
			// dropped.
			if(titlePicture)
			{
				if(error==0)
					onSnapTitlePictureAck(jpgFilePath);
			}
			else
			{
				String text;
				if(error==0)
				{
					text=String.format("%s %s",getString(R.string.snap_success),jpgFilePath);
				}
				else
				{
					text=getString(R.string.snap_fail);
				}
				if(text!=null&&text.length()>0)
					ToastHelper.showMessage(this,text,Toast.LENGTH_SHORT);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Each call moves at most one audio buffer from the device into the playback queue. While no
	 * playback thread exists, the device's audio is not read at all.
	 */
	public int Process() {
		if(mAudioThread!=null)
		{
			byte[] audio=mDevConnect.GetAudio();
			if(audio!=null)
			{
				mAudioThread.addAudio(audio);
			}
		}
		return 0;
	}
	
	/**
	 * Does nothing when MainActivity reports no SD card.
	 */
	void snapAsTitlePicture()
	{
		if(canSnap())
		{
			try
			{
				String filepath="",param="";
				filepath   =   getTitlePicturePath();
				param = String.format("filepath=%s\r\n",filepath);
				mDevConnect.Snap(param);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}	
	
	
	/**
	 * Moves the converted thumbnail into the device's own folder, found from its addr and port and
	 * created if missing, as title.jpg. The device list is then reloaded so it shows the new
	 * picture.
	 */
	void onSnapTitlePictureAck(String jpgFilePath)
	{
		try
		{
			Log.w("","移到当前设备的文件夹下面并通知刷新devlist");
			
			TextProtocol tp;
			String devInfo;
			String addr=null,port=null;
			devInfo=this.mDevListMan.GetDevInfo(mIdx);
			tp = new TextProtocol();
			tp.Parse(devInfo);
			addr = tp.GetString("addr");
			port = tp.GetString("port");
			String titlePath=DevListMan.getDeviceHomeDirectory(addr, port);
			
	         File newpath   =   new   File(titlePath);
		     if(!newpath.exists())
		    	 newpath.mkdirs();
			File oldFile=new File(jpgFilePath);
			File fnew=new File(titlePath+"/title.jpg");
			oldFile.renameTo(fnew);
			MainActivity.gMainActivity.ReloadDevList();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	void preClose()
	{
		try
		{
			// Ends a talk session first, because OnMicrophone needs mDevConnect, which is released
			// further down.
			if(mTalk)
				 OnMicrophone();
			this.gLiveVideoActivity=null;
			
			// Each resource is released and then nulled, so a second call from onDestroy after
			// surfaceDestroyed skips what has already been done.
			if(mDevListMan!=null)
			{
				mDevListMan.Pause(mIdx);
				mDevListMan=null;
			}
			
			if(mDevConnect!=null)
			{
				this.mDevConnect.SetLiveMode();
				this.mDevConnect.Pause();
				// The callback is removed before finality, so no onMsg arrives for a connection
				// that is being released.
				this.mDevConnect.SetCB(null);
				this.mDevConnect.finality();
				this.mDevConnect=null;
			}
			
			// Runs after the device connection is gone, so Process can no longer feed the queue.
			// The thread may still be draining buffers already queued.
			stopAudioThread();
			
			if(this.mTopPane!=null)
			{
				this.mTopPane.dismiss();
				this.mTopPane=null;
			}
			if(mBottomPane!=null)
			{
				mBottomPane.dismiss();
				mBottomPane=null;
			}
			
			if(this.mColorPane!=null)
			{
				this.mColorPane.dismiss();
				this.mColorPane=null;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	boolean canSnap()
	{
		return MainActivity.isSDInserted();
	}
	/**
	 * Reads current and total duration from the device. The thumb moves only when the user is not
	 * dragging it, but the time label is always updated. A total of 0 gives position 0 instead of
	 * dividing by zero.
	 */
	void updateVodSlider()
	{
		try
		{
			String vodInfo=mDevConnect.GetVodProgressInfo();
			TextProtocol tp=new TextProtocol();
			tp.Parse(vodInfo);
			int curDuration=tp.GetInt("curDuration");
			int totalDuration=tp.GetInt("totalDuration");
			if(!m_vodSliderTracking)
			{
				double percent;
				if(totalDuration==0)
					percent=0;
				else
					percent=1.0*curDuration/totalDuration;
				if(mVodSeekBar!=null)
					mVodSeekBar.setProgress((int)(SEEK_BAR_MAX_VALUE*percent));
			}
			// Same 90000 divisor as in seeking, with integer division. For example, 2700000
			// becomes 30 s.
			int curSecond=curDuration/90000;
			int totalSecond=totalDuration/90000;
			updateVodTimeLabel(curSecond,totalSecond);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Splits both values into hours, minutes and seconds. The hour field is shown for both values
	 * only when the total is at least one hour. For example, 75 of 600 gives "01:15/10:00", and
	 * 3725 of 4000 gives "01:02:05/01:06:40".
	 */
	String Second2Str(int seconds,int totalSeconds)
	{
		String text;
		
		int nHour,nMin,nSecond; 
		nHour=seconds/3600;
		nMin=seconds%3600/60;
		nSecond=(seconds)%60;
		
		int nHourTotal,nMinTotal,nSecondTotal;
		nHourTotal=totalSeconds/3600;
		nMinTotal=totalSeconds%3600/60;
		nSecondTotal=totalSeconds%60;
		
		if(totalSeconds>=3600)
			text = String.format("%02d:%02d:%02d/%02d:%02d:%02d",nHour,nMin,nSecond,nHourTotal,nMinTotal,nSecondTotal);
		else
			text = String.format("%02d:%02d/%02d:%02d",nMin,nSecond,nMinTotal,nSecondTotal);
		return text;
	}
	/**
	 * The label sits in the bottom pane. This is called only from updateVodSlider, which runs only
	 * in VOD mode, while the pane exists.
	 */
	void updateVodTimeLabel(int curSecond,int totalSecond)
	{
		String szTime=Second2Str(curSecond, totalSecond);
		TextView view=(TextView)this.mBottomPane.getContentView().findViewById(R.id.textProgress);
		view.setText(szTime);
	}
}
