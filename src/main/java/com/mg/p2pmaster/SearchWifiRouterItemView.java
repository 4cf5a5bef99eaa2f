/*
 * Builds one list row by inflating the search_devlist_item layout into this LinearLayout and
 * keeping its image and text views. updateView then rewrites those views for a given router. The
 * constructor runs initialize, so updateView can be called on any constructed instance.
 */
package com.mg.p2pmaster;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class SearchWifiRouterItemView extends LinearLayout{

	private ImageView mImageView;
	private TextView mTextView;
	private Context mContext;
	
	public SearchWifiRouterItemView(Context context)
	{
		super(context);
		mContext=context;
		initialize(context);
	}
	
	public void initialize(Context c)
	{
		mContext = c;
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.search_devlist_item, null);

		mImageView = (ImageView) view.findViewById(R.id.images_id);
		mTextView = (TextView) view.findViewById(R.id.text_addr_port);
		// Fake bold is set on the Paint once here, so every later setText keeps the bold look.
		mTextView.getPaint().setFakeBoldText(true);
		this.addView(view);
	}
	public void updateView(tagWifiRouter router) {
	
		mImageView.setImageResource(R.drawable.wifi);
        // A router with Ssid "Home" and Signal 72 reads "Home: Signal 72%"; the doubled %% in the
        // format yields a literal percent sign.
        mTextView.setText(router.Ssid + ":" + String.format(" Signal %d%%",router.Signal));
        mTextView.setTextColor(Color.GREEN);
		
	}
}
