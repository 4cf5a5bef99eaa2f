/*
 * A list row view that inflates devlist_item once and adds it as its only child. updateView then
 * fills the image and three text lines from a DevInfo each time the row is bound.
 */
package com.mg.p2pmaster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class DevItemView extends LinearLayout
{
	public DevItemView(Context context)
	{
		super(context);
		mContext = context;
		initialize(context);
	}  

	public void initialize(Context context) 
	{
		mContext = context;  		
		// Inflated with no parent and attached by addView below, so the layout's own root becomes
		// the child of this LinearLayout.
		View view = LayoutInflater.from(mContext).inflate(R.layout.devlist_item,null);
		mImageView = (ImageView) view.findViewById(R.id.images_id);

		text_id = (TextView) view.findViewById(R.id.text_id);
		text_id.getPaint().setFakeBoldText(true);

		text_info = (TextView) view.findViewById(R.id.text_info);
		text_info.setTextColor(Color.GRAY);

		text_url = (TextView) view.findViewById(R.id.text_url);
		addView(view);  
		return;
	}  

	public void updateView(DevInfo devInfo) 
	{  
		String pathName=devInfo.getImage();

		// decodeFile returns null when the file is missing or cannot be decoded; the launcher icon
		// is shown then, and the image is decoded again on every update.
		Bitmap bm=BitmapFactory.decodeFile(pathName);
		if(bm==null)
		{
			Log.w("","fail load titlePath:"+pathName);
			mImageView.setImageResource(com.mg.p2pmaster.R.drawable.ic_launcher);
		}
		else
		{
			mImageView.setImageBitmap(bm);
		}
		text_id.setText(devInfo.getText_id());  
		text_info.setText(devInfo.getText_infos());  
		text_url.setText(devInfo.getText_url());  	 
		return;
	}  

	private ImageView mImageView;  
	private TextView text_id;  
	private TextView text_info;  
	private TextView text_url;  
	private Context mContext;  
}
