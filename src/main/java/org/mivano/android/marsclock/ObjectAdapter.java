/*
 * Base list adapter that keeps items in a List and tells attached views to refresh after each
 * change made through it; subclasses only supply getView. replace either swaps an existing item in
 * place or appends a new one, and getList exposes the backing list itself.
 */
package org.mivano.android.marsclock;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.mivano.android.marsclock.util.Utils;

abstract class ObjectAdapter<T> extends BaseAdapter {

	private final List<T> contents;

	ObjectAdapter() {
		this(new ArrayList<T>());
	}

	ObjectAdapter(final T[] entries) {
		this(Utils.toList(entries));
	}

	private ObjectAdapter(final List<T> contents) {
		this.contents = contents;
	}

	private void add(final T value) {
		contents.add(value);
		notifyDataSetChanged();
	}

	public void replace(final T previous, final T value) {
		// A null or absent previous item means the value is new. For example, replace(null, x)
		// appends x, while replace(a, b) with a at index 2 overwrites index 2. indexOf matches by
		// equals and takes the first match.
		final int position = previous == null ? -1 : contents.indexOf(previous);
		if (position >= 0) {
			contents.set(position, value);
			notifyDataSetChanged();
		} else {
			add(value);
		}
	}

	@Override
	public int getCount() {
		return contents.size();
	}

	@Override
	public T getItem(final int position) {
		return contents.get(position);
	}

	/**
	 * Returns the live list, so direct edits change the adapter's contents without calling
	 * notifyDataSetChanged.
	 */
	List<T> getList() {
		return contents;
	}

	@Override
	public long getItemId(final int position) {
		// Ids are positions, so an item's id changes when it moves.
		return position;
	}

	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);
}
