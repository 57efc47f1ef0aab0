/*
 * Shows each string of a fixed array as a black 16sp text row, reusing the recycled view when it
 * is already a TextView.
 */
package org.mivano.android.marsclock;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class StringsAdapter extends ObjectAdapter<String> {

	public StringsAdapter(final String[] entries) {
		super(entries);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// A recycled view of any other type is ignored and a new TextView is made.
		final TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
		tv.setTextSize(16);
		tv.setPadding(5, 5, 5, 5);
		tv.setTextColor(Color.BLACK);
		tv.setText(getItem(position));
		return tv;
	}

}
