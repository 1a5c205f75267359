// Stand-in for it.sephiroth.android.library.widget.HorizontalVariableListView: a horizontal,
// scrolling row of its adapter's views, rebuilt whenever the adapter's data changes.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class HorizontalVariableListView extends HorizontalScrollView {

	private final LinearLayout mRow;
	private ListAdapter mAdapter;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};

	public HorizontalVariableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mRow = new LinearLayout(context);
		mRow.setOrientation(LinearLayout.HORIZONTAL);
		addView(mRow);
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		mRow.removeAllViews();
		fill();
	}

	/**
	 * Builds a view for every item at once, however many there are, while the library's list
	 * creates and recycles views only for the items on screen.
	 */
	private void fill() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			// The view already in place is offered back to the adapter for reuse.
			View old = i < mRow.getChildCount() ? mRow.getChildAt(i) : null;
			View child = mAdapter.getView(i, old, mRow);
			if (child != old) {
				if (old != null) {
					mRow.removeViewAt(i);
				}
				mRow.addView(child, i);
			}
		}
		if (mRow.getChildCount() > count) {
			mRow.removeViews(count, mRow.getChildCount() - count);
		}
	}
}
