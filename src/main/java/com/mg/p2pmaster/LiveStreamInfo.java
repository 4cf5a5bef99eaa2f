package com.mg.p2pmaster;

/**
 * Holds one parsed stream description. parse must run before any getter, since every getter reads
 * mTextProtocol and it stays null until then.
 */
public class LiveStreamInfo {
	protected TextProtocol mTextProtocol;
	
	//StreamInfo=11
	//dev0_stream0_enable=1
	//dev0_stream0_name=live
	//dev0_stream1_enable=1
	//dev0_stream1_name=sub
	// devcount: indicate how many devices
	// devN_streamK_enable: indicate enable or not
	// devN_streamK_encoder: indicate encoder,such as H.264,MJPEG
	// devN_streamK_name: indicate stream name,such as live,sub
	// devN_streamK_url: indicate live streamming url
	public int parse(String info){
		// A fresh TextProtocol per call, so no keys from an earlier parse carry over.
		mTextProtocol = new TextProtocol();
		mTextProtocol.Parse(info);
		
		// Always returns 0, whatever the input.
		return 0;
	}
	
	public int getDevCount(){
		return mTextProtocol.GetInt("devcount");
	}
	
	// id :index of device
	public int getDevStreamCount(int id){
		// Counts from stream 0 up to the first empty name, so streams must be numbered without
		// gaps. With names "live" and "sub" this gives 2. With only stream0 and stream2 it gives
		// 1.
		int cnt = 0;
		while(true){
			String nameKey = String.format("dev%d_stream%d_name", id,cnt);
			String nameValue = mTextProtocol.GetString(nameKey);
			if( nameValue.isEmpty() )
				break;
			++cnt;
		}
		
		return cnt;
	}
	
	public String getDevEncoder(int id){
		// The encoder of stream 0 alone decides the device's type.
		String keyValue = String.format("dev%d_stream0_encoder", id);
		String encoder = mTextProtocol.GetString(keyValue);
		return encoder;
	}
	
	public boolean isMjpegDev(int id){
		// Case-insensitive, so "MJPEG" and "mjpeg" both match.
		return getDevEncoder(id).compareToIgnoreCase("mjpeg") == 0;
	}
	
	public boolean isH264Dev(int id){
		return getDevEncoder(id).compareToIgnoreCase("h.264") == 0;
	}
	
	public String getDevStreamName(int id, int streamId){
		String keyValue = String.format("dev%d_stream%d_name", id,streamId);
		String value = mTextProtocol.GetString(keyValue);
		return value;
	}
	
	public String getDevStreamUrl(int id, int streamId){
		String keyValue = String.format("dev%d_stream%d_url", id,streamId);
		String value = mTextProtocol.GetString(keyValue);
		return value;
	}
}
