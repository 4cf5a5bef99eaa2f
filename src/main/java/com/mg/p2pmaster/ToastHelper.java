/*
 * Shows toasts through one shared static Toast and cancels any toast still on screen before making
 * the next, so rapid calls replace messages instead of queueing them. Both overloads follow the
 * same steps; one takes a string resource id and the other plain text.
 */
package com.mg.p2pmaster;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
	private static Toast gToast = null;
	public static void showMessage(Context context,int resourceId,int showTime){
		if(null != gToast){
			gToast.cancel();
			gToast=null;
		}

		gToast = Toast.makeText(context, resourceId, showTime);
		gToast.show();
	}
	public static void showMessage(Context context,String text,int showTime){
		if(null != gToast){
			gToast.cancel();
			gToast=null;
		}
		gToast = Toast.makeText(context, text, showTime);
		gToast.show();
	}

}
