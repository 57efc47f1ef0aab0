/*
 * A ListView that measures itself tall enough to show every row instead of scrolling, for use
 * inside a scrolling parent.
 */
package org.mivano.android.marsclock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class NonScrollListView extends ListView {

	public NonScrollListView(final Context context) {
		super(context);
	}

	public NonScrollListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public NonScrollListView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// An AT_MOST spec with a very large bound lets the list measure all of its rows; the bound
		// is shifted right by two because MeasureSpec keeps its top two bits for the mode.
		final int heightSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, heightSpec);
		final ViewGroup.LayoutParams params = getLayoutParams();
		// Storing the measured height in the layout params keeps the view at full height on later
		// layout passes.
		params.height = getMeasuredHeight();
	}

}
