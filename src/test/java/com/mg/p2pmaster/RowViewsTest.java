/*
 * Inflates a folder row and a search row inside a bare activity and checks the text each one shows
 * for its item.
 */
package com.mg.p2pmaster;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** List rows inflated from the app's own resources and filled. */
@RunWith(RobolectricTestRunner.class)
public class RowViewsTest {

	@Test
	public void folderAndSearchRowsShowTheirItem() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FolderItemView row = new FolderItemView(activity);
		tagFolderContentItem item = new tagFolderContentItem();
		item.m_name = "clip.avi";
		item.m_type = "file";
		item.m_size = 1536;
		row.updateView(item);
		// The name gets a leading space; 1536 bytes show as 1.5 KB with two decimals, formatted in
		// the default locale.
		assertEquals(" clip.avi", ((TextView) row.findViewById(R.id.text_title)).getText().toString());
		assertEquals(String.format("%.2f KB", 1.5), ((TextView) row.findViewById(R.id.text_detail)).getText().toString());
		item.m_type = "Folder";
		row.updateView(item);
		// A Folder item shows its type in place of a size.
		assertEquals("Folder", ((TextView) row.findViewById(R.id.text_detail)).getText().toString());

		SearchDevItemView searchRow = new SearchDevItemView(activity);
		SearchDevInfo info = new SearchDevInfo();
		info.mIP = "127.0.0.1";
		info.mPort = "8081";
		info.mHasAdd = true;
		searchRow.updateView(info);
		TextView text = (TextView) searchRow.findViewById(R.id.text_addr_port);
		assertEquals("127.0.0.1:8081", text.getText().toString());
		// A device that is already added gets this text colour.
		assertEquals(0xff888888, text.getCurrentTextColor());
	}
}
