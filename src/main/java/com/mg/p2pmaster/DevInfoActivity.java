/*
 * An activity that adds or edits one device entry, with its address, port, user and password. The
 * launching intent's "idx" extra chooses the mode: -1 adds a device, and any other value loads
 * that entry from DevListMan and splits it with TextProtocol into the fields. Save writes the
 * fields back in the same key=value form through AddDev or EditDev. Two menu items, search and QR
 * scan, start activities for a result that fill in the address.
 */
package com.mg.p2pmaster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zxing.activity.CaptureActivity;

public class DevInfoActivity extends SherlockActivity
{
	static String TAG="";

	protected MainActivity  mMainActivity;
	protected DevListMan    mDevListMan;
	protected int           mIdx;
	protected final int     mRequestSearchDev;
	protected final int     mRequestScanQRCode;

	protected TextView  m_addr;
	protected TextView  m_port;
	protected TextView  m_user;
	protected TextView  m_password;

	protected MenuItem mSearch;
	protected MenuItem mScanQRCode;
	protected MenuItem mSave;


	public DevInfoActivity()
	{
		super();
		// Assumes MainActivity.gMainActivity is already set when this activity is built, because
		// the device list manager is taken from it here.
		mMainActivity=MainActivity.gMainActivity;
		mDevListMan=mMainActivity.mDevListMan;
		// -1 marks a new device, and only onCreate overwrites it with an index when editing.
		mIdx=-1;
		// The two request codes tell apart the results that come back in onActivityResult.
		mRequestSearchDev=10;
		mRequestScanQRCode=11;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dev_info);

		m_addr=(TextView)findViewById(R.id.addr);
		m_port=(TextView)findViewById(R.id.port);
		m_user=(TextView)findViewById(R.id.user);
		m_password=(TextView)findViewById(R.id.password);

		m_addr.setHint(R.string.addr_comment);

		Bundle extras=getIntent().getExtras();
		// The caller must pass extras; if "idx" is missing, getInt returns 0 and the page edits
		// entry 0.
		int idx=extras.getInt("idx");
		if(idx==-1)
		{
			this.setTitle(R.string.ADD_DEV);
		}
		else
		{
			this.setTitle(R.string.EDIT);

			mIdx=idx;
			// The stored entry uses the same addr/port/user/password keys that Save writes, so the
			// load and the save round-trip.
			String devInfo=mDevListMan.GetDevInfo(idx);

			TextProtocol tp=new TextProtocol();
			tp.Parse(devInfo);

			String addr=tp.GetString("addr");
			String port=tp.GetString("port");
			String user=tp.GetString("user");
			String password=tp.GetString("password");
			m_addr.setText(addr);
			m_port.setText(port);
			m_user.setText(user);
			m_password.setText(password);
		}
		return;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{		
		mSearch=menu.add(R.string.search);
		mSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT|MenuItem.SHOW_AS_ACTION_ALWAYS);

		mScanQRCode=menu.add(R.string.scan_QRCode);
		mScanQRCode.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT|MenuItem.SHOW_AS_ACTION_ALWAYS);

		mSave=menu.add(R.string.save);
		mSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Menu items are matched by identity with the objects created in onCreateOptionsMenu.
		if(mSave==item)
		{
			TextView  addr=(TextView)findViewById(R.id.addr);
			String szAddr=addr.getText().toString();
			// Only the address is required, and the port, user and password may be left empty.
			if(szAddr==null || szAddr.isEmpty())
			{
				Toast.makeText(this,R.string.invalid_addr,Toast.LENGTH_SHORT).show();

			}
			else
			{
				TextView  port=(TextView)findViewById(R.id.port);
				TextView  user=(TextView)findViewById(R.id.user);
				TextView  password=(TextView)findViewById(R.id.password);

				// For example, addr "cam1", port "80", user "admin" and an empty password give
				// "addr=cam1\r\nport=80\r\nuser=admin\r\npassword=\r\n".
				String param=String.format("addr=%s\r\n"+
						"port=%s\r\n"+
						"user=%s\r\n"+
						"password=%s\r\n",addr.getText(),port.getText(),user.getText(),password.getText());
				int ret;
				if(mIdx==-1)
				{
					ret=mDevListMan.AddDev(param);
				}
				else
				{
					ret=mDevListMan.EditDev(mIdx,param);
				}

				// Only a return of 0 closes the page, and any other value keeps the entered fields
				// on screen with a message.
				if(ret==0)
				{
					finish();
				}
				else
				{//fail
					Toast.makeText(this,"Fail operation,device maybe exists already.",2000).show();
				}				
			}
		}
		else if(mSearch==item)
		{//search for devices
			Intent intent=new Intent(); 
			intent.setClass(this,SearchDevActivity.class);
			startActivityForResult(intent,mRequestSearchDev);		
		}
		else if(mScanQRCode==item)
		{
			Intent openCameraIntent = new Intent(this,CaptureActivity.class);
			startActivityForResult(openCameraIntent, this.mRequestScanQRCode);
		}
		else
		{
			Log.d("","cancel");
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent Data)
	{
		// Any result other than RESULT_OK, such as the user backing out, leaves the fields as they
		// were.
		switch(resultCode)
		{  
		case Activity.RESULT_OK:
		{
			if(requestCode==mRequestSearchDev)
			{
				// The search result fills both address and port, while a QR scan puts its "result"
				// text into the address only.
				Bundle  bundle=Data.getExtras();
				String addr=bundle.getString("addr");
				String port=bundle.getString("port");
				m_addr.setText(addr);
				m_port.setText(port);		
			}
			else if(requestCode==mRequestScanQRCode)
			{				
				Bundle bundle = Data.getExtras();  
				String scanResult = bundle.getString("result");  
				m_addr.setText(scanResult);				
			}
			break;
		} 
		default:
		{		
			break;
		}
		}
		return;
	}
}
