/*
 * Java side of a native device connection. It loads three native libraries and declares native
 * methods for connecting, ajax requests, live and recorded playback, PTZ, LED, mirror, audio and
 * talk. Incoming native messages go to a fan-out manager: DevConfigActivity registers mMsgMan as
 * the native callback, and each page adds itself as a listener so every message reaches all open
 * pages. It also checks whether a string is a 20-character letters-and-digits UID.
 */
package com.mg.p2pmaster;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DevConnect {
	
	static final String TAG = "DevConnect";
	public DevConnectMsgMan mMsgMan = new DevConnectMsgMan();
	
	static{
		// The libraries load when the class is first used, before any native method can be called.
		System.loadLibrary("IOTCAPIs");
		System.loadLibrary("RDTAPIs");
		System.loadLibrary("master");
	}

	public interface ICallBack {
		public void onMsg(String msg);
	}
	
	public class DevConnectMsgMan implements ICallBack{
		
		/**
		 * Listeners are called in the order they were added; one added twice receives each message
		 * twice.
		 */
		List<ICallBack> mAjaxListenerList = new ArrayList<ICallBack>();

		@Override
		public void onMsg(String msg) {
			// An exception from any listener is caught and printed, which also skips the remaining
			// listeners for that message.
			try{
				Log.w(TAG, msg);
				int nc = mAjaxListenerList.size();
				for(int i = 0; i < nc; i++){
					ICallBack obj = mAjaxListenerList.get(i);
					obj.onMsg(msg);
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		
		public void AddAjaxListener(ICallBack obj){
			mAjaxListenerList.add(obj);
		}
		
		public void RemoveAjaxListener(ICallBack obj){
			mAjaxListenerList.remove(obj);
		}
	}
	
	public static boolean IsTutkUID(String addr){
		
		// For example, a 20-character string of letters and digits passes, while null, 19
		// characters or any character such as '-' fails.
		if(addr==null ||  addr.length()!=20){
			return false;
		}
		
		int len = addr.length();
		for(int i =0; i < len; i++){
			char ch = addr.charAt(i);
			boolean islower = ch>='a' && ch <= 'z';
			boolean isupper = ch>='A' && ch <= 'Z';
			boolean isnumber = ch>='0' && ch <= '9';
			if(islower || isupper || isnumber){
				continue;
			}
			return false;
		}
		
		return true;
	}
	
	/**
	 * -1 marks that no native object is held; isValid tests against it.
	 */
	private int mThisPtr = -1;
	
	public boolean isValid(){
		return mThisPtr!=-1;
	}
	
	/**
	 * initialize takes the device index; DevConfigActivity calls it before SetCB.
	 */
	public native int 	initialize(int idx);
	public native void 	finality();
	public native String GetLastError();
	
	public native int	SetCB(ICallBack cb);
	
	public native int	Disconnect();
	public native int	ReConnect();
	
	public native int 	SubmitAjax(String ajaxUrl);
	
	public native int 	SetLiveMode();
	public native int 	SetStreamUrl(String url);
	
	public native String	GetLiveStreamInfo(); 
	public native String	GetCurLiveStream();
	public native String	GetBpsInfo();

	public native int		SetLightMode(int mode);
	public native int		GetLightMode();
	
	public native int		SetLed(boolean on, boolean auto);
	public native boolean	IsLedOn();
	public native boolean	IsLedAutoMode();
	
	public native int		SetMirror(boolean hmirror, boolean vmirror);
	public native boolean	IsHMirror();
	public native boolean	IsVMirror();
	
	public native int		RequestStartTalk();
	public native int		RequestStopTalk();
	public native String	GetTalkStatus();
	
	public native int		MovePtz(String ptzCmd);
	public native int		SetPtzSpeed(int speed);
	public native int		GetPtzSpeed();
	
	public native int		Snap(String saveFileName);	
	
	public native String	GetVideoSize();
	public native String	GetVideoColor();
	public native int		SetVideoColor(String str);
	
	public native int		SetBps(String bps);
	
	public native int		EnableAudio(boolean enable);
	public native boolean	IsAudioEnabled();
	
	public native byte[]	GetAudio();
	
	//vod
	public native int 	Play();
	public native int	Pause();
	public native int	Seek(double pos);
	public native	boolean IsAuthAction(String action);

	public native String GetVodProgressInfo();
}
