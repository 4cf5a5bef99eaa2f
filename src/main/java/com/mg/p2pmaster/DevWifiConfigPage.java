/*
 * Shows and edits a device's Wi-Fi client settings. When the device comes online the page requests
 * wifi.xml and stores the reply in the default SharedPreferences. It then builds a screen with an
 * on/off switch, a password field, a row that opens SearchWifiRouterPage to pick a router, and a
 * read-only MAC row. A picked router returns through onActivityResult, which stores its SSID,
 * channel, and derived auth and encryption. onSave sends all of these with the password as a
 * setwifi.xml query.
 */
package com.mg.p2pmaster;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.util.Log;

public class DevWifiConfigPage extends DevConfigPage {

	/**
	 * Set to the page in onCreate and cleared in onDestroy, so it stays non-null only while the
	 * page exists.
	 */
	public static DevWifiConfigPage gDevWifiConfigPage = null; 
	/**
	 * Passed to the scan page as the ScanTime extra; it keeps 8 until a wifi.xml reply replaces
	 * it.
	 */
	int mScanTime = 8;
	tagWifiRouter mRouter = new tagWifiRouter();
	
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
		setTitle(R.string.wifi_config);
		gDevWifiConfigPage = this;
    }
	
	@Override
	protected void onDevOnline() {
		super.onDevOnline();
		submitAjax("wifi.xml");
	}
	
	@Override
	protected void onDevOffline() {
		super.onDevOffline();
	}

	@Override
	void onAjaxAck(String ajaxUrl, String xml) {
		String uri = HttpTool.GetUri(ajaxUrl);
		
		// The match is case-sensitive here. The setwifi.xml reply is recognised but nothing is
		// done with it.
		if( uri.compareTo("wifi.xml")==0 ) {
			onAjaxWifiAck(xml);
		}
		else if( uri.compareTo("setwifi.xml")==0 ) {
			
		}
	}
	
	void onAjaxWifiAck(String xml) {
		XmlAck_Wifi cfg = new XmlAck_Wifi();
		cfg.Parse(xml);
		
		mCanConfig = cfg.CanConfig;
		mScanTime = cfg.ScanTime;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);				
		SharedPreferences.Editor ini = prefs.edit();
		
		ini.putBoolean("Enable", cfg.Enable);
		ini.putString("Mac", cfg.Mac);
		ini.putString("Ssid", cfg.Ssid);
		ini.putString("Channel", cfg.Channel);
		ini.putBoolean("ShowChannel", cfg.ShowChannel);
		
		ini.putString("AccessPoint", cfg.AccessPoint);
		ini.putBoolean("Connected", cfg.Connected);
		ini.putString("AuthMode", cfg.AuthMode);
		ini.putString("EncrypType", cfg.EncrypType);
		ini.putString("Password", cfg.Password);		
		ini.apply();
		
		// Change listeners are added only after the screen with these keys has been set.
		createPreferenceHierarchy();
		addChangeListener("Enable");
		addChangeListener("Password");	
	}
	
	void createPreferenceHierarchy() {
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        PreferenceScreen category = root;
        SharedPreferences ini = PreferenceManager.getDefaultSharedPreferences(this);  
        boolean Enable = ini.getBoolean("Enable", false);
        
        //Type
        SwitchPreference type = new SwitchPreference(this);
     	type.setKey("Enable");
     	type.setTitle("WIFI");
     	type.setChecked(Enable);
     	category.addPreference(type);
     	
     	//wifi password
 		EditTextPreference passwordEdit = new EditTextPreference(this);
 		passwordEdit.setKey("Password"); 
     	passwordEdit.setTitle(R.string.password); 
     	passwordEdit.setDialogTitle(R.string.password);
     	category.addPreference(passwordEdit);
     	// Masks the typed password.
     	passwordEdit.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
     	
     	//SSID
        PreferenceScreen scanItem = getPreferenceManager().createPreferenceScreen(this);
        Intent intent = new Intent();
        intent.setClass(this, SearchWifiRouterPage.class);
 		intent.putExtra("ScanTime", mScanTime);
 		scanItem.setIntent(intent);
 		scanItem.setTitle(R.string.scan_wifi_router);
 		category.addPreference(scanItem);
 		scanItem.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
 		      @Override
 		      public boolean onPreferenceClick( Preference preference )
 		      {
 		    	  startActivityForResult( preference.getIntent(), 1234 );
 		          return true;
 		      }
 		});
 	        
        //MAC
 		EditTextPreference macEdit = new EditTextPreference(this);
 		macEdit.setDialogTitle("MAC");
		macEdit.setTitle("MAC");
		macEdit.setKey("Mac");
		macEdit.setSummary(ini.getString("Mac", ""));
		setReadOnly(macEdit);
		category.addPreference(macEdit); 		
        
        setPreferenceScreen(root);
		updateUI();		
	}

	@Override
	void updateUI() {
		SharedPreferences ini = PreferenceManager.getDefaultSharedPreferences(this);        
     	// The switch's summary shows the SSID, so picking a router updates the row right away.
     	findPreference("Enable").setSummary(ini.getString("Ssid", ""));		
		if( mSave != null ) {
			mSave.setEnabled( mCanConfig );
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only resultCode is checked, not the request code. If there are no extras, getString on
		// the null bundle throws, the exception is caught and nothing is stored; a missing int
		// extra reads as 0.
		switch (resultCode) 
        {///接收activity传回的参数
		     case android.app.Activity.RESULT_OK:
		    	 try {
		    		 Bundle bundle = intent.getExtras();
		    		 mRouter.Ssid = bundle.getString("Ssid");
		    		 mRouter.Channel = bundle.getInt("Channel");
		    		 mRouter.Encrypt = bundle.getString("Encrypt");
		    		 mRouter.Auth = bundle.getString("Auth");
		    		 mRouter.Signal = bundle.getInt("Signal");
		    		 mRouter.ExtCH = bundle.getString("ExtCH");
		    		 mRouter.Mac = bundle.getString("Mac");
		    		 mRouter.SupportWPS = bundle.getBoolean("SupportWPS");
		    		 
				     SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);				
				     SharedPreferences.Editor ini = prefs.edit();
				 
				     ini.putString("Ssid", mRouter.Ssid);
				     // The channel is stored as a string, matching how the wifi.xml reply stores
				     // it and how onSave reads it.
				     ini.putString("Channel", String.valueOf(mRouter.Channel));				 
				     // SetAuth writes AuthMode and EncrypType through its own editor; this editor
				     // then applies only Ssid and Channel.
				     SetAuth(mRouter.Auth);			 
				     ini.apply();

				     updateUI();
		    	 }
		    	 catch(Exception e) {
		    		 e.printStackTrace();
		    	 }
		         break;
		     default:
		          break;
		}
	}

	@Override
	protected void onDestroy() {
		gDevWifiConfigPage = null;
		super.onDestroy();
	}

	/**
	 * Derives the auth mode and encryption type from the scanned auth text. WEP wins first and
	 * NONE second; both leave the encryption type empty. Otherwise the mode is WPA2PSK if present,
	 * else WPAPSK, and the type is AES if present, else TKIP. So "WPAPSKWPA2PSK/TKIPAES" gives
	 * WPA2PSK and AES, and "OPEN/NONE" gives NONE and "". A null argument throws.
	 */
	void SetAuth(String auth) {
		String AuthMode = "";
		String EncrypType = "";
		int posWep =  auth.indexOf("WEP");
		int posNone = auth.indexOf("NONE");
		if( posWep != -1 ) {
			AuthMode = "WEP";
		}
		else if (posNone != -1) {
			AuthMode = "NONE";
		}
		else {
			int posWpa2psk = auth.indexOf("WPA2PSK");
			if( posWpa2psk != -1 ) {
				AuthMode = "WPA2PSK";
			}
			else {
				AuthMode = "WPAPSK";
			}
			int posAES = auth.indexOf("AES");
			if( posAES != -1 ) {
				EncrypType = "AES";
			}
			else {
				EncrypType = "TKIP";
			}
		}
		
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);				
	    SharedPreferences.Editor ini = prefs.edit();
	    ini.putString("AuthMode", AuthMode);
	    ini.putString("EncrypType", EncrypType);
	    ini.apply();
	}
	
	@Override
	void onSave() {
		try {
			SharedPreferences ini = PreferenceManager.getDefaultSharedPreferences(this);			
			StringBuilder param = new StringBuilder();
			
			// The switch is sent as 1 or 0; every text value is percent-encoded, so an SSID "my
			// net" goes out as "my%20net".
			param.append("enable="); //wifi enable
			param.append(ini.getBoolean("Enable", false)?"1":"0" );	
			param.append("&ssid="); //ssid
			param.append(HttpTool.encodeURIComponent( ini.getString("Ssid", "") ));	
			param.append("&channel="); //channel
			param.append(HttpTool.encodeURIComponent( ini.getString("Channel", "") ));	
			param.append("&AuthMode="); //AuthMode
			param.append(HttpTool.encodeURIComponent( ini.getString("AuthMode", "") ));	
			param.append("&EncrypType="); //encryp
			param.append(HttpTool.encodeURIComponent( ini.getString("EncrypType", "") ));	
			param.append("&wifi_password="); //神奇，wifi密码的参数名称为wifi_password
			param.append(HttpTool.encodeURIComponent( ini.getString("Password", "") ));				

			String cmd = "setwifi.xml?" + param.toString();
			// the command carries the wifi password, so only the page name is logged
			Log.w(TAG, "setwifi.xml");
			submitAjax(cmd );
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
