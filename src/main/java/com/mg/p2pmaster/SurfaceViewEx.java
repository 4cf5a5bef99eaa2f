/*
 * Sizes a SurfaceView to a fixed 16:9 shape within whatever space the parent offers, handing the
 * arithmetic to ViewAspectRatioMeasurer on every measure pass.
 */
package com.mg.p2pmaster;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewEx extends SurfaceView {

	public SurfaceViewEx(Context context) {
		super(context);
	}
    public SurfaceViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	
   	 double VIEW_ASPECT_RATIO = 16D/9;
   
        // Example: an exact width of 1280 with an at-most height of 1000 gives a height of
        // min(1000, 1280/(16/9)) = 720 and a width of 720 × 16/9 = 1280.
        final ViewAspectRatioMeasurer varm = new ViewAspectRatioMeasurer(VIEW_ASPECT_RATIO);
        varm.measure(widthMeasureSpec, heightMeasureSpec);
        int w = varm.getMeasuredWidth();
        int h = varm.getMeasuredHeight();
        setMeasuredDimension(w,h);
   }
    
}
