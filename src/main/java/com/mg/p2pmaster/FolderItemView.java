/*
 * Draws one row of a folder listing: an icon, the item name in bold green, and a detail line. The
 * layout is inflated once in the constructor, and updateView only refills its three child views,
 * so one instance can be reused for different items.
 */
package com.mg.p2pmaster;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class FolderItemView extends LinearLayout {
	private ImageView mImageView;
	private TextView mTextView;
    private TextView mDetailText;
    private Context mContext;
    
	public FolderItemView(Context context) {
		super(context);
		mContext = context;
		initialize(context);
	}

	public void initialize(Context context) {
		mContext = context;
		// Inflates with no parent and adds the result as a child of this layout, keeping the three
		// looked-up views for updateView.
		View view = LayoutInflater.from(mContext).inflate(R.layout.folder_content_item, null);
		
		mImageView = (ImageView) view.findViewById(R.id.images_id);
		mTextView = (TextView) view.findViewById(R.id.text_title);
		mDetailText = (TextView) view.findViewById(R.id.text_detail);
		mTextView.getPaint().setFakeBoldText(true);// 加粗
		
		addView(view);
	}

	/**
	 * A folder gets the folder icon and label. A file whose name contains ".avi" anywhere gets the
	 * avi icon; the check is case-sensitive, so ".AVI" does not match. Any other file gets the
	 * launcher icon.
	 */
	public void updateView(tagFolderContentItem item) {
		
		String m_type = item.m_type;
		
		mTextView.setText(String.format(" %s", item.m_name ) );
		
		if( item.isFolder() ) {
			mImageView.setImageResource(R.drawable.folder);
			mDetailText.setText(R.string.folder);
		}
		else {
			mDetailText.setText(GetFileSizeDesc( item.m_size));
			if( item.m_name.indexOf(".avi") != -1 ) {
				mImageView.setImageResource(R.drawable.avi);
			}
			else {
				mImageView.setImageResource(R.drawable.ic_launcher);
			}
		}

		mTextView.setTextColor(Color.GREEN);
	}
	
	/**
	 * Size is in bytes. For example, 500 gives "500 Bytes", 1536 gives "1.50 KB" and 3145728 gives
	 * "3.00 MB"; there is no larger unit. String.format uses the default locale, so the decimal
	 * mark may be a comma.
	 */
	String GetFileSizeDesc(long Size) {
		String desc;
		
		//Bytes, KB, MB
		if( Size < 1024 ) {
			desc = String.format("%d Bytes", Size);
		}
		else if (Size < 1024*1024){ //KB
			desc = String.format("%.2f KB", (Size*1.0)/1024.0);
		}
		else { //MB
			desc = String.format("%.2f MB", (Size*1.0)/1048576.0);
		}
		return desc;
	}
}
