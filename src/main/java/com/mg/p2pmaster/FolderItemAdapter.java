/*
 * Feeds a list of folder content items to a list view, with one FolderItemView per row. The list
 * is kept by reference, so changes to it show on the next redraw.
 */
package com.mg.p2pmaster;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

final class FolderItemAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<tagFolderContentItem> mFolderContentItems;
	
	public FolderItemAdapter(Context context, ArrayList<tagFolderContentItem> folderContentItems) {
		super();
		this.mContext = context;

		this.mFolderContentItems = folderContentItems;
	}

	/**
	 * Leaves the list null, so getCount reports 0 and no row is drawn.
	 */
	public FolderItemAdapter(Context context) {
		super();
		this.mContext = context;
	}
	
	@Override
	public int getCount() {
		if ( null == mFolderContentItems ) {
			return 0;
		}
		int nc = mFolderContentItems.size();
		return nc;
	}

	@Override
	public Object getItem(int position) {
		// There is no null check, so this must only be called for positions below getCount.
		return mFolderContentItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		FolderItemView appView;
		
		// Returns null when there is no list; with a count of 0 the list view does not ask for
		// rows.
		if ( null == mFolderContentItems ) {
			return view;
		}
		
		// A recycled row is refilled instead of rebuilt; the cast requires every recycled view to
		// be a FolderItemView from this adapter.
		if (convertView == null) {
			appView = new FolderItemView(mContext);
			appView.updateView(mFolderContentItems.get(position));

			view = appView;
		} 
		else {
			appView = (FolderItemView) convertView;
			
			appView.updateView(mFolderContentItems.get(position));
			
			view = convertView;			
		}
		
		return view;
	}
}
