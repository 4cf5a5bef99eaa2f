/*
 * Feeds a list view with one row per device record in the supplied list, building a DevItemView
 * for each row or reusing one. Each row has an edit button that calls the main activity directly.
 * It also has a delete button that posts a message to the main activity's list handler, so the
 * deletion itself is handled there. Both buttons read their row index from their tag, and the tag
 * is refreshed whenever a view is reused.
 */
package com.mg.p2pmaster;

import android.content.Context;
import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.ArrayList;

final class DevAdapter extends BaseAdapter {
	/**
	 * Message code posted for a delete request; the receiving handler finds the row index in arg1.
	 */
	public static final int LIST_DELETE_ITEM = 0;
	
	private Context mContext;
	private ArrayList<DevInfo> devInfos;
	
	/**
	 * With this constructor the list stays null, so getView returns null for every row.
	 */
	public DevAdapter(Context c){
		mContext = c;
	}
	
	/**
	 * Keeps a reference to the caller's list rather than a copy, so changes the caller makes show
	 * on the next redraw.
	 */
	public DevAdapter(Context c, ArrayList<DevInfo> devInfos){
		mContext = c;
		this.devInfos = devInfos;
	}

	@Override
	public int getCount() {
		return devInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return devInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView( final int position, View convertView, ViewGroup parent) {
	    View view = null;
	    if(this.devInfos == null){
            return null;
	    }
	    // A row and its listeners are built only when there is no view to recycle; the listeners
	    // then stay with that view for its lifetime.
	    if (convertView == null) {
            DevItemView appView = new DevItemView(mContext);
            appView.updateView(devInfos.get(position));
            view = appView;

            //編輯裝置資訊
            Button btn = (Button)view.findViewById(R.id.btnEdit);
            // Keeping the buttons unfocusable lets the row itself still receive clicks in the
            // list.
            btn.setFocusable(false);
            btn.getBackground().setAlpha(10);
            btn.setTextColor(Color.GREEN);
            // the row position is kept in the tag so recycled views act on the right item
            btn.setTag(position);
            btn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    MainActivity.gMainActivity.editDevInfo((Integer) v.getTag());
                }
            });

            //刪除裝置資訊
            btn = (Button)view.findViewById(R.id.btnDelete);
            btn.setFocusable(false);
            btn.getBackground().setAlpha(10);
            btn.setTextColor(Color.RED);
            btn.setTag(position);
            btn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Deletion is sent as a message with the row index in arg1 instead of a direct
                    // call, so the list handler decides how to remove it.
                    final Message msg = new Message();
                    msg.what = LIST_DELETE_ITEM;
                    msg.arg1 = (Integer) v.getTag();
                    MainActivity.gMainActivity.mListHandler.sendMessage(msg);
                }
            });
        }
	    else{
        	DevItemView appView = (DevItemView)convertView;
	        appView.updateView(devInfos.get(position));
	        // A recycled view keeps its old listeners, so only the tags are updated to point at
	        // the new position.
	        appView.findViewById(R.id.btnEdit).setTag(position);
	        appView.findViewById(R.id.btnDelete).setTag(position);
        	view = appView;
        }
	    return view;
	}
}
