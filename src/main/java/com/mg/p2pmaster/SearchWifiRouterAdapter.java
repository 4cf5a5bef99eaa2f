/*
 * Backs a ListView with a list of tagWifiRouter entries and draws each entry as a
 * SearchWifiRouterItemView. The second constructor keeps the caller's list reference, so when the
 * owner refills that same list and calls notifyDataSetChanged, getCount and getView see the new
 * contents. Rows are recycled: a passed-in convertView is reused and only refreshed through
 * updateView.
 */
package com.mg.p2pmaster;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

final class SearchWifiRouterAdapter extends BaseAdapter{

	private Context mContext;
	private ArrayList<tagWifiRouter> wifiRouters;
	
	/**
	 * With this constructor wifiRouters stays null, and getView returns null for every position.
	 */
	public SearchWifiRouterAdapter(Context context) {
		this.mContext = context;
	}
	public SearchWifiRouterAdapter(Context context, ArrayList<tagWifiRouter> wifiRouters) {
		 this.mContext=context;
		 this.wifiRouters=wifiRouters;
	}
	@Override
	public int getCount() {
		return wifiRouters.size();
	}

	@Override
	public Object getItem(int position) {
		return wifiRouters.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so an id names a slot in the list rather than a
		// particular router.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 tagWifiRouter router=null;
		 SearchWifiRouterItemView appView = null;
		 if(wifiRouters==null) return null;
		 
		 // Every view handed back as convertView was created by this adapter, which is why the
		 // else branch can cast it to SearchWifiRouterItemView.
		 if (convertView == null) {
			 appView = new SearchWifiRouterItemView(this.mContext);
			 router = wifiRouters.get(position);
			 appView.updateView(router);
	            convertView = appView;
	     } 
		 else 
		 {
			 ((SearchWifiRouterItemView) convertView).updateView(wifiRouters.get(position));
	     }
		 return convertView;
	}
}
