/*
 * The Java side of a native device list: the first use of the class loads three native libraries,
 * and nearly every method runs in native code. Two static helpers build the local folder and
 * title-image path for a device.
 */
package com.mg.p2pmaster;

public class DevListMan
{
	/**
	 * A TUTK UID names its folder as is; otherwise "cam1" with port "80" gives
	 * <root>/P2PMaster/ipcam/cam1(80).
	 */
	public static String getDeviceHomeDirectory(String addr,String port)
	{
		String rootFolder=MainActivity.getRootPath()+"/P2PMaster";
		String devFolder;
		if(DevConnect.IsTutkUID(addr))
			devFolder=addr;
		else
			devFolder=String.format("%s(%s)",addr,port);
		String filepath=String.format("%s/ipcam/%s",rootFolder,devFolder);
		return filepath;
	}

	public static String getDeviceTitlePath(String addr,String port)
	{
		String filepath=getDeviceHomeDirectory(addr,port)+"/title.jpg";
		return filepath;
	}


	/**
	 * Passed to initialize so that the native side can report list changes as a text string.
	 */
	static public interface ICallBack
	{
		public void onDevListChanged(String szInfo);
	}

	static 
	{
		// Runs once, when the class is initialized, and a missing library raises
		// UnsatisfiedLinkError there.
		System.loadLibrary("IOTCAPIs");
		System.loadLibrary("RDTAPIs");
		System.loadLibrary("master");
	}
	
	public native int   initialize(DevListMan.ICallBack  cb);
	public native void  finality();

	public native int   Load(String path);
	public native int   Save();
	
	public native int   Process();
	public native int   Start();
	public native int   Stop();

	public native int GetDevCount();
	public native String GetDevInfo(int idx);

	public native int AddDev(String  param);
	public native int MoveUp(int idx);
	public native int MoveDown(int idx);
	public native int MoveDev(int src,int dst);
	public native int EditDev(int idx,String param);
	public native int DeleteDev(int idx);

	public native int Play(int dev, Object surface);        
	public native int Pause(int idx);
	
    public  native int      StartAudioCapture();
    public  native boolean  IsAudioCaptureRunning();
    public  native int      StopAudioCapture();    
    public  native int      OnAudioCapture(byte[] PCM8Data);

	/**
	 * No Java code in this class assigns mThisPtr, so the result depends only on what the native
	 * side stores.
	 */
	public boolean isValid()
	{
		return (mThisPtr!=0);
	}

	private int mThisPtr;
}
