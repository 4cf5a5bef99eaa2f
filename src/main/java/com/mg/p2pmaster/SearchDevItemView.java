/*
 * Row view for a search result: initialize inflates the row layout into this LinearLayout and
 * keeps its image and text views, which updateView then fills per device.
 */
package com.mg.p2pmaster;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class SearchDevItemView extends LinearLayout {
	private Context mContext;
	private	ImageView mImageView;
	private TextView mTextView;
	
	public SearchDevItemView(Context context){
		super(context);
		mContext = context;
		initialize(context);
	}
	public void initialize(Context c){
		mContext = c;
		
		View view = LayoutInflater.from(mContext).inflate(R.layout.search_devlist_item, null);
		mImageView = (ImageView)view.findViewById(R.id.images_id);
		mTextView = (TextView)view.findViewById(R.id.text_addr_port);
		mTextView.getPaint().setFakeBoldText(true);
		
		addView(view);
	}
	
	public void updateView(SearchDevInfo ai){
		mImageView.setImageResource(R.drawable.ic_launcher); 
		mTextView.setText(ai.mIP+":"+ai.mPort);
		
		// Added devices get a different text color from new ones, marking the rows
		// SearchDevActivity will refuse.
		if( ai.mHasAdd )
			mTextView.setTextColor(0xff888888);
		else
			mTextView.setTextColor(0xffff0000);
	}
	
}
