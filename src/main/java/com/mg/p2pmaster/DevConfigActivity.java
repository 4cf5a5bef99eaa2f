/*
 * Top-level settings menu for one device. It reads the device index from the launching intent,
 * opens a DevConnect for it and lists entries that launch the connection info, wired network,
 * Wi-Fi, storage and SD file pages. The index and the connection are kept in static fields because
 * the sub-pages read them in their own onCreate.
 */
package com.mg.p2pmaster;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class DevConfigActivity extends PreferenceActivity {
	/**
	 * These are static so the sub-page activities can read them; -1 means no device has been
	 * chosen. Each new launch overwrites both.
	 */
	public static int mDevIdx = -1;
	public static DevConnect mDevConnect = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry extras with idx; a missing key reads as 0.
		mDevIdx = bundle.getInt("idx");
		mDevConnect = new DevConnect(); 
		mDevConnect.initialize(mDevIdx);
		// The connection's own message manager is set as its callback, so pages subscribe with
		// AddAjaxListener rather than to the connection.
		mDevConnect.SetCB(mDevConnect.mMsgMan);
		setPreferenceScreen(createPreferenceHierarchy());
	}
	
	@SuppressWarnings("deprecation")
	private PreferenceScreen createPreferenceHierarchy() {
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

		// Intent show device info
        {
            Intent intent = new Intent();
            // Only the info page receives the index by intent; the other pages take it from
            // mDevIdx.
            intent.putExtra("idx", mDevIdx);
        	intent.setClass(this, DevInfoActivity.class);
        	// Each entry is a nested PreferenceScreen holding an intent, so tapping it starts that
        	// activity.
        	PreferenceScreen p = getPreferenceManager().createPreferenceScreen(this);
        	p.setIntent(intent);
            p.setTitle(R.string.connect_info);
            root.addPreference(p);                
        }
        
        // Intent show basic network configuration 
        {
            Intent intent = new Intent();
        	intent.setClass(this, DevBasicNetworkPage.class);
        	PreferenceScreen p = getPreferenceManager().createPreferenceScreen(this);
        	p.setIntent(intent);
            p.setTitle(R.string.basic_net_config);
            root.addPreference(p);                
        }
        
        // Intent show Wifi configuration 
        {
        	Intent intent = new Intent();
        	intent.setClass(this, DevWifiConfigPage.class);
        	PreferenceScreen p = getPreferenceManager().createPreferenceScreen(this);
        	p.setIntent(intent);
            p.setTitle(R.string.wifi_config);
            root.addPreference(p);                
        }
        
        // Intent show Storage configuration  
        {
        	Intent intent = new Intent();
        	intent.setClass(this, DevStorageConfigPage.class);
        	PreferenceScreen p = getPreferenceManager().createPreferenceScreen(this);
        	p.setIntent(intent);
            p.setTitle(R.string.storage_config);
            root.addPreference(p);                
        }

        // Intent show SD file explorer 
        {
        	Intent intent = new Intent();
        	intent.setClass(this, DevFileExplorerConfigPage.class );
        	PreferenceScreen p = getPreferenceManager().createPreferenceScreen(this);
        	p.setIntent(intent);
            p.setTitle(R.string.sd_file_explorer);
            root.addPreference(p);                
        }
        
        return root;
    }
}
