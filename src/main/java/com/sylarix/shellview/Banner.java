package com.sylarix.shellview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The bottom banner; the view given to setOnSizeChangedListener takes the banner's height
 * whenever the banner's size changes, so the top panel matches it.
 */
public class Banner extends ImageView {

	private View sizeChangedListener;

	public Banner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChangedListener(View view) {
		sizeChangedListener = view;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// With no listener view set, only the banner itself resizes.
		if (sizeChangedListener != null) {
			// The listener view must already have layout params, so it has to be in a layout.
			// setLayoutParams then asks for a new layout at the banner's height.
			ViewGroup.LayoutParams params = sizeChangedListener.getLayoutParams();
			params.height = h;
			sizeChangedListener.setLayoutParams(params);
		}
	}
}
