package com.norvivo.expenses.camera2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

/**
 * A {@link TextureView} that can be adjusted to a specified aspect ratio.
 */
public class AutoFitTextureView extends TextureView {
	public AutoFitTextureView(Context context) {
		this(context, null);
	}
	
	public AutoFitTextureView(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}
	
	public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
	}
	
	/**
	 * Zero in either ratio field means no ratio is set, and onMeasure then fills the whole
	 * available area.
	 */
	private int mRatioWidth=0;
	private int mRatioHeight=0;
	
	/**
	 * Sets the aspect ratio for this view. The size of the view will be measured based on the ratio
	 * calculated from the parameters. Note that the actual sizes of parameters don't matter, that
	 * is, calling setAspectRatio(2,3) and setAspectRatio(4,6) make the same result.
	 *
	 * @param width Relative horizontal size
	 * @param height Relative vertical size
	 */
	public void setAspectRatio(int width, int height) {
		// Zero is accepted and clears the ratio; only negative values are rejected.
		if(width < 0 || height < 0) {
			throw new IllegalArgumentException("Size cannot be negative.");
		}
		mRatioWidth=width;
		mRatioHeight=height;
		// Forces onMeasure to run again so the new ratio takes effect.
		requestLayout();
	}
	
	@Override
	protected void  onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		// Do the normal measuring first, then work out our correct size.
		super.onMeasure(widthMeasureSpec,heightMeasureSpec);
		
		int width=View.MeasureSpec.getSize(widthMeasureSpec);
		int height=View.MeasureSpec.getSize(heightMeasureSpec);
		
		// Example: with a 4:3 ratio in 1080x1920, 4*1920/3 = 2560 > 1080, so the width limits the
		// view and it measures 1080x810.
		if(mRatioWidth==0 || mRatioHeight==0 ) {
			// If ratios haven't been set - use the full available area.
			setMeasuredDimension(width,height);
		} else {
			// Work out what will fit on the screen.
			if(width < ((mRatioWidth*height)/mRatioHeight)) {
				// limited by width - screen is too narrow
				setMeasuredDimension(width, (width*mRatioHeight)/(mRatioWidth));
			} else {
				// limited by height - screen is too wide
				setMeasuredDimension(((height*mRatioWidth)/mRatioHeight),height);
			}
		}
	}

}
