package com.mg.p2pmaster;

import android.view.View;

/**
 * Picks a width and height within measure specs that keep width/height equal to the ratio, for
 * example 16/9.
 */
public class ViewAspectRatioMeasurer {
	
     private double aspectRatio;
     /**
      * These stay null until measure runs, and the getters throw until then.
      */
     private Integer measuredWidth = null;
     private Integer measuredHeight = null;
     public ViewAspectRatioMeasurer(double aspectRatio) {
         this.aspectRatio = aspectRatio;
     }

     /**
      * Call this during {@link View#onMeasure(int, int)} to set up the measurements with a fixed
      * aspect ratio.
      * @param widthMeasureSpec the width measure spec to be given to {@code measure} method of this
      *                         object.
      * @param heightMeasureSpec the height measure spec to be given to {@code measure} method of
      *                          this object.
      */
     public void measure(int widthMeasureSpec, int heightMeasureSpec) {
         measure(widthMeasureSpec, heightMeasureSpec, aspectRatio);
     }

     public void measure(int widthMeasureSpec, int heightMeasureSpec,double aspectRatio) {
         int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
         // UNSPECIFIED is treated as unbounded, so min() below always picks the ratio-derived
         // size.
         int widthSize = (widthMode == View.MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE : View.MeasureSpec.getSize(widthMeasureSpec);
         int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
         int heightSize = (heightMode == View.MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE : View.MeasureSpec.getSize(heightMeasureSpec);

         // When both sizes are exact, the ratio is ignored.
         if (heightMode == View.MeasureSpec.EXACTLY && widthMode == View.MeasureSpec.EXACTLY) {
             measuredWidth = widthSize;
             measuredHeight = heightSize;
         } else if (heightMode == View.MeasureSpec.EXACTLY) {
             // The width is derived from the exact height but capped by the width limit. Height is
             // then recomputed, so a cap shrinks it. Height 900 at 16/9 with width limit 1000
             // gives 1000x562.
             measuredWidth = (int)Math.min(widthSize, heightSize * aspectRatio);
             measuredHeight = (int)(measuredWidth / aspectRatio);
         } else if (widthMode == View.MeasureSpec.EXACTLY) {
             // Width 1280 at 16/9 gives height 720. Casts truncate, so 1000/1.777 becomes 562.
             measuredHeight = (int)Math.min(heightSize, widthSize / aspectRatio);
             measuredWidth = (int)(measuredHeight * aspectRatio);
         } else {
             //Neither the width nor the height is EXACTLY
             if (widthSize > heightSize * aspectRatio) {
             	measuredHeight = heightSize;
                 measuredWidth = (int)(measuredHeight * aspectRatio);
             } else {
                 measuredWidth = widthSize;
                 measuredHeight = (int) (measuredWidth / aspectRatio);
             }
         }
     }

     /**
      * Returns the measured width.
      * Make sure that this is only called after {@link #measure(int, int)} is called.
      * @return the measured width for this measurer.
      * @throws IllegalStateException if {@link #measure(int, int)} was not called yet.
      */
     public int getMeasuredWidth() {
         if(measuredWidth == null) {
             throw new IllegalStateException("You need to run measure() before trying to get " +
                     "measured dimensions");
         } else {
             return measuredWidth;
         }
     }

     /**
      * Returns the measured height.
      * Make sure that this is only called after {@link #measure(int, int)} is called.
      * @return the measured height for this measurer.
      * @throws IllegalStateException if {@link #measure(int, int)} was not called yet.
      */
     public int getMeasuredHeight() {
         if(measuredHeight == null) {
             throw new IllegalStateException("You need to run measure() before trying to get " +
                     "measured dimensions");
         } else {
             return measuredHeight;
         }
     }
 }
