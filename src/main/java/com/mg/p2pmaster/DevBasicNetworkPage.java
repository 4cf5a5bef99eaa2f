/*
 * Shows and edits a device's wired network settings as a preference screen. When the device comes
 * online the page requests wire.xml. The reply is parsed and copied into the default shared
 * preferences, and the screen is rebuilt from them with change listeners that refresh summaries
 * and enabled states. Saving reads the same preferences back and sends them as a setwire.xml query
 * string, so the shared preferences carry the values from the device reply to the editors and then
 * to the save request.
 */
package com.mg.p2pmaster;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;

public class DevBasicNetworkPage extends DevConfigPage {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.basic_net_config);
	}

	@Override 
	protected void onDevOnline(){
		super.onDevOnline();
		// The settings are fetched again each time the device comes online; the screen is only
		// built once the reply reaches onAjaxWireAck.
		submitAjax("wire.xml");
	}
	
	@Override 
	protected void onDevOffline(){
		super.onDevOffline();
	}
	
	/**
	 * Editor keys match the keys written in onAjaxWireAck, so each EditTextPreference shows the
	 * stored string; the method runs again on every reply and replaces the previous screen.
	 */
	PreferenceScreen createPreferenceHierarchy() {
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        PreferenceScreen category = root;
        
        //讀取裝置資訊
        SharedPreferences ini = PreferenceManager.getDefaultSharedPreferences(this);
     
        {//port
            EditTextPreference edit = new EditTextPreference(this);
            edit.setKey("port");
            edit.setTitle(R.string.port);
            edit.setDialogTitle(R.string.port);
            category.addPreference(edit);
        }
        
        {//dhcp
			// The switch is set from the stored flag, which defaults to off before any reply has
			// been stored.
			boolean dhcp = ini.getBoolean("dhcp", false);
            SwitchPreference type = new SwitchPreference(this);
            type.setKey("dhcp");
            type.setTitle(R.string.dhcp);
            type.setChecked(dhcp);
            category.addPreference(type);
        }
        
        {//ip
        	EditTextPreference edit = new EditTextPreference(this);
        	edit.setKey("ip");
        	edit.setDialogTitle("IP");
        	edit.setTitle("IP");
        	category.addPreference(edit);    
        	
        }
        
        {//SubnetMask
            EditTextPreference edit = new EditTextPreference(this);
            edit.setKey("netmask");
            edit.setTitle(R.string.netmask);
            edit.setDialogTitle(R.string.netmask);
            category.addPreference(edit);
        }
        {//Gateway
            EditTextPreference edit = new EditTextPreference(this);
            edit.setKey("gateway");
            edit.setTitle(R.string.gateway);
            edit.setDialogTitle(R.string.gateway);
            category.addPreference(edit);
        }

        {
			EditTextPreference edit = new EditTextPreference(this);
			edit.setKey("dns0");
			edit.setTitle(R.string.primary_dns);
			edit.setDialogTitle(R.string.primary_dns);
			category.addPreference(edit);
        }
        {//dns1
            EditTextPreference edit = new EditTextPreference(this);
            edit.setKey("dns1");
            edit.setTitle(R.string.second_dns);
            edit.setDialogTitle(R.string.second_dns);
            category.addPreference(edit);
        }

        {//mac
            EditTextPreference edit = new EditTextPreference(this);
            edit.setDialogTitle("MAC");
            edit.setTitle("MAC");
            edit.setKey("mac");
            // MAC and status are display-only: their text is in the summary, and setReadOnly
            // disables them and stops them being persisted.
            edit.setSummary(ini.getString("mac", ""));
            setReadOnly(edit);
            category.addPreference(edit);
        }
        
        {//status
        	EditTextPreference edit = new EditTextPreference(this);
            edit.setKey("status");
            edit.setTitle(R.string.status);
            edit.setDialogTitle(R.string.status);
            // Status shows the cable-connected flag stored from the reply, not the page's own
            // online state.
            edit.setSummary(ini.getBoolean("online", false)? R.string.online : R.string.offline);
            setReadOnly(edit);
            category.addPreference(edit);
        }
        // updateUI must run after setPreferenceScreen because it looks items up with
        // findPreference on the current screen.
        setPreferenceScreen(root);
        updateUI();
        return root;
    }

	@Override  
	void onAjaxAck(String ajaxUrl, String xml) {
		// The result of HttpTool.GetUri is compared with the two known names; any other reply is
		// ignored.
		String uri = HttpTool.GetUri(ajaxUrl);
		if(uri.compareTo("wire.xml")==0){
			onAjaxWireAck(xml);
		}
		else if(uri.compareTo("setwire.xml")==0){
			onAjaxSetWireAck(xml);
		}
	}
	
	void onAjaxWireAck(String xml){
  	  XmlAck_Wire cfg = new XmlAck_Wire();
  	  cfg.Parse(xml);
  	  // mCanConfig later decides, in updateUI and onCreateOptionsMenu, whether the save item is
  	  // enabled.
  	  mCanConfig = cfg.CanConfig;
  	  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
  	  SharedPreferences.Editor ini = prefs.edit();
	  {	
		  // The port is stored as a string because EditTextPreference reads and writes strings.
		  ini.putString("port", String.valueOf(cfg.port));
		  ini.putString("ip", cfg.ip);
		  ini.putString("dns0", cfg.Dns0);
		  ini.putString("dns1", cfg.Dns1);
		  ini.putString("mac", cfg.Mac);
		  ini.putString("gateway", cfg.Gateway);
		  ini.putString("netmask", cfg.SubnetMask);
		  // Any style other than exactly dhcp is stored as static.
		  ini.putBoolean("dhcp", cfg.Style.compareTo("dhcp")==0);
		  ini.putBoolean("online", cfg.CableConnect);
		  // apply updates the in-memory values at once, so the rebuild below already sees the new
		  // values.
		  ini.apply();
	  }
	  createPreferenceHierarchy();
	  // Listeners are attached after the rebuild because findPreference needs the new screen; MAC
	  // and status get none.
	  addChangeListener("port");
	  addChangeListener("dhcp");
	  addChangeListener("ip");
	  addChangeListener("netmask");
	  addChangeListener("gateway");
	  addChangeListener("dns0");
	  addChangeListener("dns1");
	}
	
	@Override
    void updateUI(){
		// Summaries come from the stored values, which the delayed change listener reads after the
		// new value has been saved.
		SharedPreferences ini = PreferenceManager.getDefaultSharedPreferences(this);
		findPreference("port").setSummary(ini.getString("port", ""));			
		findPreference("dhcp").setSummary(ini.getBoolean("dhcp", false)?R.string.dhcp:R.string.static_ip);			
		findPreference("ip").setSummary(ini.getString("ip", ""));			
		findPreference("netmask").setSummary(ini.getString("netmask", ""));		
		findPreference("gateway").setSummary(ini.getString("gateway", ""));		
		findPreference("dns0").setSummary(ini.getString("dns0", ""));		
		findPreference("dns1").setSummary(ini.getString("dns1", ""));		
		findPreference("ip").setSummary(ini.getString("ip", ""));
        
		// With DHCP on, the ip, netmask, gateway and DNS editors are disabled; the port stays
		// editable.
		boolean dhcp = ini.getBoolean("dhcp", false); 
		findPreference("ip").setEnabled(!dhcp);
		findPreference("netmask").setEnabled(!dhcp);
		findPreference("gateway").setEnabled(!dhcp);
		findPreference("dns0").setEnabled(!dhcp);
		findPreference("dns1").setEnabled(!dhcp);
		// mSave exists only once the options menu has been created, which can happen after the
		// first reply.
		if(mSave!=null){
			mSave.setEnabled(mCanConfig);
		}
	}
		
	@Override
	void onSave(){
		SharedPreferences ini = PreferenceManager.getDefaultSharedPreferences(this);
		final StringBuilder param = new StringBuilder();
	    
		param.append("IP_Style=");
		// IP_Style is sent as dhcp or static, the reverse of the mapping in onAjaxWireAck.
		param.append( ini.getBoolean("dhcp", false) ? "dhcp" : "static");
		
		param.append("&ip=");
		// Each value is URL-encoded so characters such as & or = in user input cannot break the
		// query.
		param.append(HttpTool.encodeURIComponent(ini.getString("ip", "")));
		
		param.append("&SubnetMask=");
		param.append(HttpTool.encodeURIComponent(ini.getString("netmask", "")));
		
		param.append("&gateway=");
		param.append(HttpTool.encodeURIComponent(ini.getString("gateway", "")));
		
		param.append("&dns0=");
		param.append(HttpTool.encodeURIComponent(ini.getString("dns0", "")));

		param.append("&dns1=");
		param.append(HttpTool.encodeURIComponent(ini.getString("dns1", "")));

		param.append("&port=");
		param.append(HttpTool.encodeURIComponent(ini.getString("port", "")));
		
		String cmd = "setwire.xml?" + param.toString();
		Log.w(TAG, cmd);
		submitAjax(cmd);
	}
	
	void onAjaxSetWireAck(String xml){
	}
}
